/*
 * Combo box over ContractPurchaseOrder rows. The static factory creates the model and hands the
 * same instance to both the superclass and the field. Each refresh method asks the customer
 * manager for a list and replaces the model's data; when the call fails, the box is emptied and
 * the error goes to ExceptionHandler. The model's columns are the order number, the start date and
 * the expiration date.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Combo box of purchase orders of contracts: number, start and expiration date. It starts empty;
 * the refresh methods load the purchase orders of a contract customer, of a product line of a
 * customer in a period, or of an invoice line.
 */
public class ContractPurchaseOrderComboBox extends JABSComboBox {

    private ContractPurchaseOrderComboModel cmbModel;

    /**
     * The constructor is private, so the box can only be made through createEmptyComboBox, which
     * keeps cmbModel the same model that the superclass shows.
     */
    private ContractPurchaseOrderComboBox(ContractPurchaseOrderComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /** @param nullAllowed whether no purchase order may be chosen */
    public static ContractPurchaseOrderComboBox createEmptyComboBox(boolean nullAllowed) {
        ContractPurchaseOrderComboModel cmbModel = new ContractPurchaseOrderComboModel();
        // The model decides whether no purchase order may be chosen; the box starts with no rows.
        cmbModel.setNullAllowed(nullAllowed);
        return new ContractPurchaseOrderComboBox(cmbModel);
    }

    /** The purchase orders the contract customer is linked to. */
    public void refreshComboForContractCustomer(ContractCustomer contractCustomer) {
        // A null or unsaved contract customer (ID 0 or less) empties the box without a server
        // call.
        if (contractCustomer == null || contractCustomer.getID() <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            setData(ProxyAppServer.getInstance().getCustomerMgr().getContractPurchaseOrdersForContractCustomerID(contractCustomer.getID()));
        } catch (Exception ex) {
            // Rows from an earlier load are cleared, so after a failure the box never keeps
            // showing another customer's orders.
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * The purchase orders of the customer's contracts valid in the period for the product, size and
     * finishing method and the consumption point (-1: any).
     */
    public void refresh(long customerID, long productID, Date startDate, Date endDate, long distributionPointID, long sizeDefinitionID,
            long finishingMethodID) {
        try {
            // The dates are converted with ABSUtil.fromDateToLong before they are sent, and the ID
            // arguments are passed unchanged.
            setData(ProxyAppServer.getInstance().getCustomerMgr().getContractPurchaseOrdersForCustomer(customerID, productID,
                    ABSUtil.fromDateToLong(startDate), ABSUtil.fromDateToLong(endDate), distributionPointID, sizeDefinitionID,
                    finishingMethodID));
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** The purchase orders of the customer valid on the invoice date for the product and invoice line type. */
    public void refreshForInvoice(long customerID, long productID, java.util.Date invoiceDate, int invoiceLineType) {
        try {
            // The invoice date is a java.util.Date and goes through the same conversion to a long.
            setData(ProxyAppServer.getInstance().getCustomerMgr().getContractPurchaseOrdersForInvoice(customerID, productID,
                    ABSUtil.fromDateToLong(invoiceDate), invoiceLineType));
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    private void setData(ArrayList list) {
        // A null result becomes an empty list; any other list is passed on as it is, not copied.
        cmbModel.setDataArray(list == null ? new ArrayList() : list);
    }

    /** Rows of the box: number, start and expiration date of a purchase order. */
    static class ContractPurchaseOrderComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 3;
        }

        public Class getColumnClass(int column) {
            // Column 0 is the order number; columns 1 and 2 are dates.
            return column == 0 ? String.class : Date.class;
        }

        public Object getValueAt(int row, int column) {
            Object o = getObjectAt(row);
            // A null row, or a row that is not a ContractPurchaseOrder, gives null in every
            // column.
            if (!(o instanceof ContractPurchaseOrder)) {
                return null;
            }
            ContractPurchaseOrder cpo = (ContractPurchaseOrder) o;
            switch (column) {
            case 0:
                return cpo.getPurchaseOrderNumber();
            case 1:
                return cpo.getStartDate();
            // Column 2, like any index above it, gives the expiration date.
            default:
                return cpo.getExpirationDate();
            }
        }
    }
}
