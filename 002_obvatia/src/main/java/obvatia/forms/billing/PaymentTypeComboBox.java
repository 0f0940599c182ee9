/*
 * Shows the payment methods of JCustomerInner.PaymentMethodRBBtnGroup in a combo box, through a
 * table model that wraps the same options model. Unlike LossChargeTriggerComboBox it does not call
 * setNotNull.
 */
package obvatia.forms.billing;

import obvatia.forms.customer.JCustomerInner;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSOptionsComboBox;

/**
 * Combo box of the payment methods of an invoice (the customer's payment methods 1 and 2); the
 * screens select by index, the index being the method less one.
 */
public class PaymentTypeComboBox extends JABSOptionsComboBox {

    public PaymentTypeComboBox() {
        this(new JCustomerInner.PaymentMethodRBBtnGroup());
    }

    private PaymentTypeComboBox(ABSRBBtnGroupModel optionsModel) {
        super(optionsModel, new ABSRBBtnGroupModel.MyTableModel(optionsModel));
    }
}
