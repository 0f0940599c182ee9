/*
 * Edits one ContractCustomer row: a form with the customer, the contract period and the purchase
 * order sits above a PONumbersTable of the contract's purchase orders for this row.
 * mapObjectToScreen fills the fields and points the table at the row. mapScreenToObject writes the
 * fields back and, under a contract with no ID yet, hands the table's new rows to that contract's
 * list. validateObject checks the period against the parent JContract. load, create, store and
 * remove go through the contract manager, and create also stores the table rows still flagged 'I'.
 * A listener on the table model reloads the stored row, so the purchase order fields follow
 * changes made through the table.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The link of a customer to a contract: the customer, the period the contract applies to the
 * customer and the purchase order of the customer (number, value, start and expiration date).
 * Its parent presentation object is the contract screen (JContract); the period must lie within
 * the contract's sign and end date. Below it the purchase orders of the contract given to this
 * contract customer (PONumbersTable). Loaded and saved through the contract manager.
 */
public class JContractCustomer extends JABSPresentationObject {

    /**
     * Bundle "Contract_Res", read once in jbInitFields; every label and message of this screen
     * comes from it.
     */
    private transient ABSResourceBundle resC;

    private JABSCustomerSearchField customerSearchField;
    private JABSDateField dfStartDate;
    private JABSDateField dfEndDate;
    private JABSStringTextField txtPONumber;
    private JABSRealTextField txtPOValue;
    private JABSDateField dfPOStartDate;
    private JABSDateField dfExpirationDate;
    private PONumbersTable poNumbersTable;

    /**
     * The fields are built before the first blank ContractCustomer is made current.
     */
    public JContractCustomer() {
        super();
        jbInitFields();
        setCurrentObject(new ContractCustomer());
    }

    /**
     * Same order as the no-argument constructor: fields first, then a blank ContractCustomer as
     * the current object.
     */
    public JContractCustomer(DataEntryFormIC dataEntryFormIC) {
        super(dataEntryFormIC);
        jbInitFields();
        setCurrentObject(new ContractCustomer());
    }

    /** The contract screen this link belongs to, if any. */
    private JContract getContractScreen() {
        // Null when there is no parent or it is another kind of screen. Callers then skip the
        // contract: mapScreenToObject leaves the contract ID as it is, validateObject skips the
        // period bounds, and getContract returns null.
        return getParentPresObj() instanceof JContract ? (JContract) getParentPresObj() : null;
    }

    private void jbInitFields() {
        // The fields already exist, so a second call builds nothing; the components and the table
        // listener are added once per instance.
        if (customerSearchField != null) {
            return;
        }
        resC = ABSResourceBundle.getBundle("Contract_Res");
        customerSearchField = new JABSCustomerSearchField();
        customerSearchField.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        dfStartDate = new JABSDateField();
        dfStartDate.setNotNull(true);
        dfEndDate = new JABSDateField();
        txtPONumber = new JABSStringTextField(30);
        txtPONumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtPOValue = new JABSRealTextField(9, 2);
        txtPOValue.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
        dfPOStartDate = new JABSDateField();
        dfExpirationDate = new JABSDateField();

        ABSGridBagPanel panel = new ABSGridBagPanel();
        // Each label goes in column 1 and its field in column 2. The row only advances on the
        // field's line, so each pair shares a row. The last pair does not advance, because nothing
        // follows it.
        int row = 1;
        panel.addComponent(new JLabel(resC.getString("lblCustomer")), row, 1);
        panel.addComponent(customerSearchField, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblStartDate")), row, 1);
        panel.addComponent(dfStartDate, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblEndDate")), row, 1);
        panel.addComponent(dfEndDate, row++, 2);
        panel.addComponent(new JLabel(resC.getString("colPONumber")), row, 1);
        panel.addComponent(txtPONumber, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblValue")), row, 1);
        panel.addComponent(txtPOValue, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblPOStartDate")), row, 1);
        panel.addComponent(dfPOStartDate, row++, 2);
        panel.addComponent(new JLabel(resC.getString("colExpirationDate")), row, 1);
        panel.addComponent(dfExpirationDate, row, 2);
        // The table is given this screen, through which it can reach the row and its contract.
        poNumbersTable = new PONumbersTable(this);
        // a purchase order given or ended in the table is kept on this link's row: the fields show it again
        poNumbersTable.getTableModel().addTableModelListener(e -> refreshPurchaseOrderFields());
        // The form takes its preferred height at the top, and the table fills the rest.
        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);
        add(poNumbersTable, BorderLayout.CENTER);
    }

    protected void mapObjectToScreen(PersistentObject po) {
        ContractCustomer cc = (ContractCustomer) po;
        // With no object the fields keep whatever they showed before.
        if (cc == null) {
            return;
        }
        if (cc.getCustomer() != null) {
            customerSearchField.setPersistentObject(cc.getCustomer());
        } else {
            customerSearchField.clearField();
        }
        dfStartDate.setDate(cc.getStartDateCustomerContract());
        dfEndDate.setDate(cc.getEndDateCustomerContract());
        txtPONumber.setText(cc.getPurchaseOrderNumber());
        txtPOValue.setValue(cc.getPOValue());
        dfPOStartDate.setDate(cc.getPOStartDate());
        dfExpirationDate.setDate(cc.getExpirationDate());
        // The customer can be chosen only in modes 1 and 4; in any other mode the link keeps its
        // customer.
        customerSearchField.setEnabled(getMode() == 1 || getMode() == 4);
        // the purchase orders given to the customer show the contract of the parent screen (JPurchaseOrderToCustomer)
        if (getContract() != null) {
            cc.setContract(getContract());
        }
        // The table always receives the row, but it reloads from the server only for a stored row
        // (ID above 0). A new row's table keeps the purchase orders added to it so far.
        poNumbersTable.setContractCustomer(cc);
        if (cc.getID() > 0) {
            poNumbersTable.populate((SelectionCriteria) null);
        }
    }

    protected void mapScreenToObject(PersistentObject po) {
        ContractCustomer cc = (ContractCustomer) po;
        // With no customer selected, the link gets a null customer and customer ID 0, which
        // validateObject rejects.
        Customer customer = customerSearchField.getSelectedCustomer();
        cc.setCustomer(customer);
        cc.setCustomerID(customer == null ? 0 : customer.getID());
        JContract contractScreen = getContractScreen();
        // The contract ID comes from the parent screen's object; without a JContract parent, the
        // ID already on the row stays.
        if (contractScreen != null && contractScreen.getObject() != null) {
            cc.setContractID(contractScreen.getObject().getID());
        }
        cc.setStartDateCustomerContract(dfStartDate.getSQLDate());
        cc.setEndDateCustomerContract(dfEndDate.getSQLDate());
        cc.setPurchaseOrderNumber(txtPONumber.getText());
        cc.setPOValue(txtPOValue.getValue());
        cc.setPOStartDate(dfPOStartDate.getSQLDate());
        cc.setExpirationDate(dfExpirationDate.getSQLDate());
        // under a new contract the purchase orders added here are stored with the contract (JContract.create)
        Contract contract = getContract();
        // Only a contract not yet stored (ID 0 or below) collects the rows here; the list is
        // created on first use.
        if (contract != null && contract.getID() <= 0) {
            if (contract.getContractPurchaseOrderList() == null) {
                contract.setContractPurchaseOrderList(new ArrayList());
            }
            for (Object o : poNumbersTable.getTableModel().getDataArray()) {
                // Only rows flagged 'I' are taken. The check compares object identity, so running
                // the mapping twice adds each row once; a distinct but equal row object would
                // still be added.
                if (((ContractPurchaseOrder) o).getDbFlag() == 'I' && contract.getContractPurchaseOrderList().stream().noneMatch(x -> x == o)) {
                    contract.getContractPurchaseOrderList().add(o);
                }
            }
        }
    }

    /**
     * A customer and start date are needed; the end may not lie before the start, and the period
     * must lie within the contract's sign and end date.
     */
    protected boolean validateObject() {
        // The checks run in order, and the first failure shows its message and returns false. With
        // an end date before the start, "msgEndBeforeStart" is shown even when the start also lies
        // before the sign date.
        if (customerSearchField.getSelectedCustomer() == null || dfStartDate.getSQLDate() == null) {
            return error("msgFillMandatoryFields");
        }
        // An empty end date skips this check and the later check against the contract end.
        if (dfEndDate.getSQLDate() != null && ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), dfStartDate.getSQLDate()) < 0) {
            return error("msgEndBeforeStart");
        }
        JContract contractScreen = getContractScreen();
        if (contractScreen != null) {
            // A start one day before the contract's sign date fails. A missing sign date or end
            // date on the contract leaves that side open.
            if (contractScreen.getContractSignDate() != null
                    && ABSUtil.compareSQLDates(dfStartDate.getSQLDate(), contractScreen.getContractSignDate()) < 0) {
                return error("msgPeriodOutsideContract");
            }
            if (contractScreen.getContractEndDate() != null && dfEndDate.getSQLDate() != null
                    && ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), contractScreen.getContractEndDate()) > 0) {
                return error("msgPeriodOutsideContract");
            }
        }
        return true;
    }

    /**
     * Always returns false, so a check can end with return error(key).
     */
    private boolean error(String key) {
        JOptionPane.showMessageDialog(this, resC.getString(key), resC.getString("msgError"), JOptionPane.ERROR_MESSAGE);
        return false;
    }

    public PersistentObject load(long id) throws Exception {
        // Reads the row by ID as a ContractCustomer through the contract manager's generic load.
        return ProxyAppServer.getInstance().getContractMgr().genericLoad(id, ContractCustomer.class);
    }

    /** The purchase orders added while the link was new are kept flagged in its table (JContractPurchaseOrder): stored with it. */
    public void create() throws Exception {
        ContractCustomer cc = (ContractCustomer) getCurrentObject();
        // The link is created first and its new ID is set on it. The purchase orders are then
        // added one by one under the parent's contract.
        cc.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(cc));
        for (Object o : poNumbersTable.getTableModel().getDataArray()) {
            ContractPurchaseOrder po = (ContractPurchaseOrder) o;
            if (po.getDbFlag() == 'I') {
                po.setContract(getContract());
                po.setID(ProxyAppServer.getInstance().getContractMgr().addContractPurchaseOrder(po));
                // Clearing the 'I' flag keeps a later create or mapScreenToObject from adding the
                // same row again.
                po.setDbFlag(' ');
            }
        }
    }

    public void store() throws Exception {
        ProxyAppServer.getInstance().getContractMgr().genericUpdate(getCurrentObject());
    }

    public void remove() throws Exception {
        // Deletes by the ID of the current object.
        ProxyAppServer.getInstance().getContractMgr().genericDelete(getCurrentObject().getID(), ContractCustomer.class);
    }

    /** The purchase order and end date of the stored link, as the PO numbers table changed them. */
    private void refreshPurchaseOrderFields() {
        ContractCustomer cc = (ContractCustomer) getCurrentObject();
        // A new row (ID 0 or below), or none at all, has nothing stored to reload.
        if (cc == null || cc.getID() <= 0) {
            return;
        }
        try {
            // Only the purchase order fields, the end date and the timestamp are copied from the
            // stored row. Any other unsaved edits on the screen stay.
            ContractCustomer stored = (ContractCustomer) load(cc.getID());
            cc.setPurchaseOrderNumber(stored.getPurchaseOrderNumber());
            cc.setPOValue(stored.getPOValue());
            cc.setPOStartDate(stored.getPOStartDate());
            cc.setExpirationDate(stored.getExpirationDate());
            cc.setEndDateCustomerContract(stored.getEndDateCustomerContract());
            cc.setTimestamp(stored.getTimestamp());
            txtPONumber.setText(cc.getPurchaseOrderNumber());
            txtPOValue.setValue(cc.getPOValue());
            dfPOStartDate.setDate(cc.getPOStartDate());
            dfExpirationDate.setDate(cc.getExpirationDate());
            dfEndDate.setDate(cc.getEndDateCustomerContract());
        } catch (Exception ex) {
            // On failure the handler reports it, and the fields and the object keep their earlier
            // values.
            ExceptionHandler.handle(ex);
        }
    }

    /** The contract of the parent screen. */
    public Contract getContract() {
        // Null when the screen has no JContract parent; otherwise the parent's current object,
        // cast to Contract.
        JContract contractScreen = getContractScreen();
        return contractScreen == null ? null : (Contract) contractScreen.getObject();
    }
}
