/*
 * Fills a combo box with the customers linked to one contract whose link period meets a given date
 * range. refreshForActiveContractCustomerForCPOID finds the contract through the purchase order
 * and hands over to refreshForContract. That method fetches the contract's customer links from the
 * contract manager, filters them with overlaps and drops repeats. Any error empties the box and
 * goes to ExceptionHandler.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Combo box of the customers linked to a contract: number and name. Used to bind a contract
 * purchase order to a single customer; refreshForActiveContractCustomerForCPOID fills it with the
 * customers whose link to the contract of the purchase order overlaps the period of the order.
 */
public class ContractCustomerComboBox extends JABSComboBox {

    private final ContractCustomerComboModel cmbModel;

    public ContractCustomerComboBox() {
        this(new ContractCustomerComboModel());
    }

    private ContractCustomerComboBox(ContractCustomerComboModel cmbModel) {
        super(cmbModel);
        this.cmbModel = cmbModel;
    }

    /**
     * The customers of the contract of the purchase order whose link is active some time between
     * start and end (dates as longs; 0 for no bound).
     */
    public void refreshForActiveContractCustomerForCPOID(long contractPurchaseOrderID, long startDate, long endDate) {
        try {
            // An ID of zero or below skips the server; without an order or contract, -1 is passed
            // on and the box ends up empty.
            ContractPurchaseOrder cpo = contractPurchaseOrderID <= 0 ? null
                    : (ContractPurchaseOrder) ProxyAppServer.getInstance().getContractMgr().getContractPurchaseOrder(contractPurchaseOrderID);
            Contract contract = cpo == null ? null : cpo.getContract();
            refreshForContract(contract == null ? -1 : contract.getID(), startDate, endDate);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    /** The customers linked to the contract some time between start and end (0 for no bound). */
    public void refreshForContract(long contractID, long startDate, long endDate) {
        if (contractID <= 0) {
            cmbModel.setDataArray(new ArrayList());
            return;
        }
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Selects links by contract ID only; the dates are checked below in overlaps.
            sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contractID), 9);
            ArrayList links = ProxyAppServer.getInstance().getContractMgr().getContractInUseByCustomers(sc);
            ArrayList customers = new ArrayList();
            for (int i = 0; links != null && i < links.size(); i++) {
                ContractCustomer cc = (ContractCustomer) links.get(i);
                // A link without a customer is skipped, and contains drops a customer already
                // added from an earlier link, by the equality Customer defines.
                if (cc.getCustomer() == null || !overlaps(cc, startDate, endDate) || customers.contains(cc.getCustomer())) {
                    continue;
                }
                customers.add(cc.getCustomer());
            }
            cmbModel.setDataArray(customers);
        } catch (Exception ex) {
            cmbModel.removeAllRows();
            ExceptionHandler.handle(ex);
        }
    }

    private static boolean overlaps(ContractCustomer cc, long startDate, long endDate) {
        Date linkStart = cc.getStartDateCustomerContract();
        Date linkEnd = cc.getEndDateCustomerContract();
        // Both tests treat a zero bound or a null link date as open. A link from 1 to 31 March
        // stays for a range starting 15 March and is dropped for a range starting 1 April, because
        // it ends before that; a link starting exactly on the end bound still counts.
        if (endDate > 0 && linkStart != null && linkStart.getTime() > endDate) {
            return false;
        }
        return !(startDate > 0 && linkEnd != null && linkEnd.getTime() < startDate);
    }

    /** Rows of the box: number and name of a customer. */
    static class ContractCustomerComboModel extends ABSPOTableModel {

        public int getColumnCount() {
            return 2;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Customer c = (Customer) getObjectAt(row);
            if (c == null) {
                return null;
            }
            // The number is turned into text to match the String class of both columns.
            return column == 0 ? String.valueOf(c.getNumber()) : c.getName();
        }
    }
}
