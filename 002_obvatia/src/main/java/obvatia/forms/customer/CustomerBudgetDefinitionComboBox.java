/*
 * A combo box of a customer's budget definitions, built on the shared code and description model.
 * refresh asks the customer manager for the definitions. It passes the period as long values only
 * when onlyForPeriod is set, and 0 for both bounds otherwise. parentPlpc is only stored and
 * returned for callers; refresh does not read it. An id of zero or less, a null result and a
 * failed call all leave the box empty.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSCodeDescriptionTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Combo box of the budget definitions of a customer (code and description). refresh loads those of a
 * customer, all of them or only those that overlap a period (the period of a product list per
 * customer, whose budget definition is chosen here).
 */
public class CustomerBudgetDefinitionComboBox extends JABSComboBox {

    private ABSCodeDescriptionTableModel cmbModel;

    /** The product list per customer the budget definition is chosen for. */
    private ProductListPerCustomer parentPlpc;

    private CustomerBudgetDefinitionComboBox(ABSCodeDescriptionTableModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** @param nullAllowed whether no budget definition may be chosen */
    public static CustomerBudgetDefinitionComboBox createComboBox(boolean nullAllowed) {
        ABSCodeDescriptionTableModel cmbModel = new ABSCodeDescriptionTableModel();
        // Whether the model allows no choice is fixed before the box is built around it.
        cmbModel.setNullAllowed(nullAllowed);
        return new CustomerBudgetDefinitionComboBox(cmbModel);
    }

    public void setParentPlpc(ProductListPerCustomer parentPlpc) {
        this.parentPlpc = parentPlpc;
    }

    public ProductListPerCustomer getParentPlpc() {
        return parentPlpc;
    }

    /**
     * Loads the budget definitions of the customer; with onlyForPeriod only those that overlap the
     * period from startDate to endDate (a null date is open).
     */
    public void refresh(long customerID, Date startDate, Date endDate, boolean onlyForPeriod) {
        // No server call is made for an id of zero or less.
        if (customerID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            // Both dates are converted only with onlyForPeriod; otherwise the manager receives 0
            // for both bounds whatever dates were given.
            ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getCustomerBudgetDefsForCust(customerID,
                    onlyForPeriod ? ABSUtil.fromDateToLong(startDate) : 0, onlyForPeriod ? ABSUtil.fromDateToLong(endDate) : 0);
            cmbModel.setDataArray(list == null ? new ArrayList() : list);
        } catch (Exception ex) {
            // Removing the rows keeps the definitions of an earlier customer or period from
            // staying in the box after a failed load.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }
}
