/*
 * Combo box backed by a CustomerRankingComboModel that is only ever created empty, through the
 * factory method.
 */
package obvatia.forms.customer;

import obvatia.models.customer.CustomerRankingComboModel;
import obvatia.swing.JABSComboBox;


/**
 * Combo box of the customer rankings (rows: CustomerRankingComboModel, which the customer screen
 * fills).
 */
public class CustomerRankingComboBox extends JABSComboBox {

    private CustomerRankingComboModel cmbModel;

    /**
     * Private, so instances come only from createEmptyComboBox; the model is kept in cmbModel as
     * well as passed to the superclass.
     */
    private CustomerRankingComboBox(CustomerRankingComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; the caller fills it (setModelData). */
    public static CustomerRankingComboBox createEmptyComboBox() {
        return new CustomerRankingComboBox(new CustomerRankingComboModel());
    }
}
