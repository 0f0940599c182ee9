/*
 * Offers the two loss charge triggers, last delivery and last soil scan, in a combo box. The
 * options model holds parallel arrays of values and their texts, and the base box shows them
 * through a table model that wraps that same options model.
 */
package obvatia.forms.billing;

import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.util.ABSResourceBundle;

/**
 * Combo box of what starts the days after which lost pool items are charged (the customer's loss
 * charge trigger, system setting LOSSFORPOOLTRIGGER); the screens select by index, the index being
 * the trigger value.
 */
public class LossChargeTriggerComboBox extends JABSOptionsComboBox {

    private LossChargeTriggerComboBox(LossChargeTriggerModel optionsModel) {
        super(optionsModel, new ABSRBBtnGroupModel.MyTableModel(optionsModel));
        // setNotNull(true) is set here, which PaymentTypeComboBox does not do.
        setNotNull(true);
    }

    /** A box with every trigger. */
    public static LossChargeTriggerComboBox createComboBox() {
        return new LossChargeTriggerComboBox(new LossChargeTriggerModel());
    }

    /** The triggers: the last delivery of the item to the customer, or its last soil scan. */
    static class LossChargeTriggerModel extends ABSRBBtnGroupModel {

        private static final ABSResourceBundle res = ABSResourceBundle.getBundle("LossChargeTrigger_Res");

        LossChargeTriggerModel() {
            // The values equal their indexes, 0 for last delivery and 1 for last soil scan, which
            // is why selecting by index selects by trigger value.
            optionValues = new int[] { 0, 1 };
            optionText = new String[] { res.getString("optLastDelivery"), res.getString("optLastSoilScan") };
        }
    }
}
