/*
 * Fills a combo box with the active cost specifications of one customer, showing code and
 * description. The box starts empty from createEmptyComboBox, and each refresh(customerID) call
 * replaces its rows with a fresh read through the customer manager.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the active cost specifications of a customer: code and description, loaded
 * through the customer manager by refresh(customerID).
 */
public class CustomerCostSpecificationComboBox extends JABSComboBox {

    private final CostSpecificationComboModel cmbModel;

    /**
     * Private so that createEmptyComboBox is the only way to get a box; the same model goes to
     * super and to the field.
     */
    private CustomerCostSpecificationComboBox(CostSpecificationComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** An empty box; refresh(customerID) fills it. */
    public static CustomerCostSpecificationComboBox createEmptyComboBox() {
        return new CustomerCostSpecificationComboBox(new CostSpecificationComboModel());
    }

    /** Loads the active cost specifications of the customer (none for an id of 0 or less). */
    public void refresh(long customerID) {
        // An ID of 0 or less empties the box without a server call.
        if (customerID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Two conditions: the specification must be linked to this customer and its ACTIVE
            // value must be "Y".
            sc.addCondition("CUSTOMER_LINK_ID", 1, Long.valueOf(customerID), 9);
            sc.addCondition("ACTIVE", 1, "Y", 9);
            ArrayList all = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, CustomerCostSpecification.class);
            cmbModel.setDataArray(all == null ? new ArrayList() : all);
        } catch (Exception ex) {
            // On failure the box is emptied before the error is reported, so no rows from an
            // earlier customer remain.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Rows of the box: code and description of a cost specification. */
    static class CostSpecificationComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            CustomerCostSpecification ccs = (CustomerCostSpecification) getObjectAt(row);
            if (ccs == null) {
                return null;
            }
            // Any column other than 0 shows the description.
            return column == 0 ? ccs.getCode() : ccs.getDescription();
        }
    }
}
