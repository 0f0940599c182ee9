/*
 * Shows the wearer functions of one customer as code and description rows. The box starts empty.
 * refresh(customerID) records the customer, asks the garment manager for all WearerFunction
 * objects matching that CUSTOMER_ID, and replaces the model's rows.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.WearerFunction;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the wearer functions of a customer: code and description.
 */
public class WearerFunctionComboBox extends JABSComboBox {

    /**
     * The model given to the superclass, kept so refresh can replace its rows.
     */
    private WearerFunctionComboModel cmbModel;

    private WearerFunctionComboBox(WearerFunctionComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** The customer whose functions are shown; -1 when none. */
    private long customerID = -1;

    /** A box without rows; refresh(customerID) fills it. */
    public static WearerFunctionComboBox createComboBox() {
        return new WearerFunctionComboBox(new WearerFunctionComboModel());
    }

    /**
     * Only records the ID; the rows change only through refresh.
     */
    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getCustomerID() {
        return customerID;
    }

    /** The wearer functions of the customer; none for an id of -1 or less. A failed load clears the rows. */
    public void refresh(long customerID) {
        // The ID is recorded even when it is 0 or negative, and such an ID empties the box without
        // a server call.
        this.customerID = customerID;
        if (customerID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
        try {
            cmbModel.setDataArray(ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, WearerFunction.class));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // After a failure the box is emptied, so it never keeps the functions of the customer
            // shown before.
            cmbModel.setDataArray(new ArrayList());
        }
    }

    /** Rows of the box. */
    static class WearerFunctionComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            WearerFunction obj = (WearerFunction) getObjectAt(row);
            if (obj == null) {
                return null;
            }
            switch (column) {
            case 0:
                return obj.getCode();
            case 1:
                return obj.getDescription();
            default:
                return null;
            }
        }
    }
}
