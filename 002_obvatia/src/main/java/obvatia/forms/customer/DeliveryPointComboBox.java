/*
 * Combo box of one customer's delivery points, loaded through the customer manager with criteria
 * on customer and, optionally, the active flag. The loaded fields remember which customer and
 * filter the rows belong to, so a repeated refresh can keep the rows and the current choice.
 * refreshMainCustDelPoint loads points of a different kind and clears that memory.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.DeliveryPoint;
import obvatia.models.customer.DeliveryPointComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Combo box of the delivery points of one customer. The box starts empty; refresh loads the
 * points of the customer given.
 */
public class DeliveryPointComboBox extends JABSComboBox {

    private DeliveryPointComboModel cmbModel;

    /** The customer whose delivery points are shown; -1 when none. */
    private long customerID = -1;

    /** Whether refresh(customerID) loads only the active delivery points. */
    private boolean onlyActive;

    /** The customer whose points the box shows, and whether only the active ones. */
    private long loadedCustomerID = -1;
    private boolean loadedOnlyActive;

    /**
     * Key passed to isOptimisedRefreshFor to decide whether a reload for the same customer may be
     * skipped.
     */
    private static final int REFRESH_CUSTOMER = 1;

    public DeliveryPointComboBox(DeliveryPointComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    public static DeliveryPointComboBox createComboBox() {
        return createComboBox(false);
    }

    /** @param onlyActive refresh(customerID) then loads only the active delivery points */
    public static DeliveryPointComboBox createComboBox(boolean onlyActive) {
        DeliveryPointComboBox cmb = new DeliveryPointComboBox(new DeliveryPointComboModel());
        cmb.onlyActive = onlyActive;
        return cmb;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void refresh(long customerID) {
        refresh(customerID, onlyActive);
    }

    /** Loads the delivery points of the customer; none for an id of -1 or less. */
    public void refresh(long customerID, boolean onlyActive) {
        // the points of the same customer are not loaded again (as FinishingMethodComboBox does), so the
        // point chosen stays: JDeliveryNote refreshes the box again after its distribution point chose one
        if (isOptimisedRefreshFor(REFRESH_CUSTOMER) && this.loadedCustomerID == customerID && this.loadedOnlyActive == onlyActive
                && customerID > 0 && cmbModel.getRowCount() > 0) {
            // Example: after refresh(42, false), a second refresh(42, false) returns here and the
            // chosen point stays; refresh(42, true) or refresh(7, false) loads again.
            return;
        }
        // All three fields are set before loading, even if the load fails. An empty box then fails
        // the row count check, so the next refresh of the same customer loads again.
        this.customerID = customerID;
        this.loadedCustomerID = customerID;
        this.loadedOnlyActive = onlyActive;
        // Zero and negative ids both empty the box without calling the server.
        if (customerID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Restricts to the customer's points; ACTIVE = "Y" is added below only when onlyActive
            // is set.
            sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
            if (onlyActive) {
                sc.addCondition("ACTIVE", 1, "Y", 9);
            }
            ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, DeliveryPoint.class);
            // A null result becomes an empty list, so the model never holds null.
            cmbModel.setDataArray(list == null ? new ArrayList() : list);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** Loads the main customer's delivery point that the delivery point is connected to. */
    public void refreshMainCustDelPoint(long deliveryPointID) {
        // Clears the loaded customer so the next refresh(customerID) reloads instead of keeping
        // these points; customerID itself is left unchanged.
        this.loadedCustomerID = -1;
        try {
            ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getMainCustomerDeliveryPoints(deliveryPointID);
            cmbModel.setDataArray(list == null ? new ArrayList() : list);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }
}
