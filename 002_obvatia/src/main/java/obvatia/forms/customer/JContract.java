/*
 * Entry screen for one contract. jbInitFields builds the header fields once and places
 * ContractCustomersTable under them. mapObjectToScreen and mapScreenToObject copy between the
 * fields and a Contract, and validateObject checks the mandatory fields and the order of the start
 * and end dates before saving. create saves the contract first, because the customers and purchase
 * orders collected while it was new need its ID; store and remove pass the whole object or its ID
 * to the contract manager. getContractSignDate and getContractEndDate prefer what is typed on the
 * screen over the loaded object.
 */
package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractPurchaseOrder;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The header of a contract: code, description, master agreement, owner and its dates (signed,
 * start, end, termination), and below it the customers of the contract (ContractCustomersTable).
 * Loaded and saved through the contract manager. The child screens (the customers of the contract,
 * their purchase orders) read the sign and end date from here to check their own periods.
 */
public class JContract extends JABSPresentationObject {

    /**
     * Loaded in jbInitFields, so labels and messages are only available after it has run.
     */
    private transient ABSResourceBundle resC;

    private JABSStringTextField txtCode;
    private JABSStringTextField txtDescription;
    private JABSStringTextField txtMasterAgreement;
    private JABSStringTextField txtOwner;
    private JABSDateField dfSignDate;
    private JABSDateField dfStartDate;
    private JABSDateField dfEndDate;
    private JABSDateField dfTerminationDate;
    private ContractCustomersTable contractCustomersTable;

    public JContract() {
        super();
        // The fields must exist before the new empty Contract is mapped onto the screen.
        jbInitFields();
        setCurrentObject(new Contract());
    }

    public JContract(DataEntryFormIC dataEntryFormIC) {
        super(dataEntryFormIC);
        jbInitFields();
        setCurrentObject(new Contract());
    }

    /** The date the contract was signed, as shown on the screen. */
    public Date getContractSignDate() {
        // The typed date wins; the object's date is used only when the field is empty or does not
        // exist yet.
        Date d = dfSignDate == null ? null : dfSignDate.getSQLDate();
        if (d == null && getCurrentObject() != null) {
            d = ((Contract) getCurrentObject()).getSignDate();
        }
        return d;
    }

    /** The end date of the contract, as shown on the screen; a contract without one runs on (the ABS max date). */
    public Date getContractEndDate() {
        Date d = dfEndDate == null ? null : dfEndDate.getSQLDate();
        if (d == null && getCurrentObject() != null) {
            d = ((Contract) getCurrentObject()).getEndDate();
        }
        // Never returns null: a missing end date becomes ABSUtil's maximum date, so child screens
        // can compare against it without a null check.
        return d == null ? ABSUtil.getABSMaxDate() : d;
    }

    /** Runs once, from the constructors (the base constructor may call jbInit before the fields exist). */
    private void jbInitFields() {
        // A second call returns at once, because the fields already exist.
        if (txtCode != null) {
            return;
        }
        resC = ABSResourceBundle.getBundle("Contract_Res");
        txtCode = new JABSStringTextField(20);
        txtCode.setNotNull(true);
        txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtDescription = new JABSStringTextField(80);
        txtDescription.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        txtMasterAgreement = new JABSStringTextField(40);
        txtMasterAgreement.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
        txtOwner = new JABSStringTextField(40);
        txtOwner.setPreferredSize(ABSGridBagPanel.MEDIUM_3_FIELD);
        dfSignDate = new JABSDateField();
        dfSignDate.setNotNull(true);
        dfStartDate = new JABSDateField();
        dfStartDate.setNotNull(true);
        dfEndDate = new JABSDateField();
        dfTerminationDate = new JABSDateField();

        ABSGridBagPanel panel = new ABSGridBagPanel();
        // Each label goes in column 1 and its field in column 2 of the same row; the row counter
        // rises only after the field is placed.
        int row = 1;
        panel.addComponent(new JLabel(resC.getString("lblContract")), row, 1);
        panel.addComponent(txtCode, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblDescription")), row, 1);
        panel.addComponent(txtDescription, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblMasterAgreement")), row, 1);
        panel.addComponent(txtMasterAgreement, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblContractOwner")), row, 1);
        panel.addComponent(txtOwner, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblSignDate")), row, 1);
        panel.addComponent(dfSignDate, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblStartDate")), row, 1);
        panel.addComponent(dfStartDate, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblEndDate")), row, 1);
        panel.addComponent(dfEndDate, row++, 2);
        panel.addComponent(new JLabel(resC.getString("lblTerminationDate")), row, 1);
        // The last row does not increment, as nothing follows it.
        panel.addComponent(dfTerminationDate, row, 2);
        // The table is given this screen so it can reach the contract it belongs to.
        contractCustomersTable = new ContractCustomersTable(this);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.NORTH);
        add(contractCustomersTable, BorderLayout.CENTER);
    }

    protected void mapObjectToScreen(PersistentObject po) {
        Contract c = (Contract) po;
        if (c == null) {
            return;
        }
        txtCode.setText(c.getCode());
        // the description is kept per language (CONTRACT_DESC): the one of the user's language
        DescriptionObject description = c.getDescription(ABSSettings.getCurrentLanguage());
        txtDescription.setText(description != null ? description.getDescription() : c.getDescription());
        // The master agreement is shown by its code only.
        txtMasterAgreement.setText(c.getMasterAgreement() == null ? null : c.getMasterAgreement().getCode());
        txtOwner.setText(c.getOwner());
        dfSignDate.setDate(c.getSignDate());
        dfStartDate.setDate(c.getStartDate());
        dfEndDate.setDate(c.getEndDate());
        dfTerminationDate.setDate(c.getTerminationDate());
        // The code can be typed only when the mode is 1 or 4 and is locked in every other mode.
        txtCode.setEditable(getMode() == 1 || getMode() == 4);
        // The customers table follows the screen's access level.
        contractCustomersTable.setAccessLevel(getAccessLevel());
        // Only a saved contract (ID above 0) loads its customers from the server; a new one starts
        // with an empty table.
        if (c.getID() > 0) {
            contractCustomersTable.populate((SelectionCriteria) null);
        } else {
            contractCustomersTable.clearTable();
        }
    }

    protected void mapScreenToObject(PersistentObject po) {
        Contract c = (Contract) po;
        c.setCode(txtCode.getText());
        c.setDescription(txtDescription.getText());
        // A blank description is stored only as the plain text, and no language entry is added for
        // it.
        if (txtDescription.getText() != null && txtDescription.getText().trim().length() > 0) {
            c.addDescription(new DescriptionObject('U', ABSSettings.getCurrentLanguage(), txtDescription.getText()));
        }
        Contract masterAgreement = null;
        // Only the trimmed code is set on a new Contract, so the master agreement is referred to
        // by code; a blank field clears it.
        if (txtMasterAgreement.getText() != null && !txtMasterAgreement.getText().trim().isEmpty()) {
            masterAgreement = new Contract();
            masterAgreement.setCode(txtMasterAgreement.getText().trim());
        }
        c.setMasterAgreement(masterAgreement);
        c.setOwner(txtOwner.getText());
        c.setSignDate(dfSignDate.getSQLDate());
        c.setStartDate(dfStartDate.getSQLDate());
        c.setEndDate(dfEndDate.getSQLDate());
        c.setTerminationDate(dfTerminationDate.getSQLDate());
    }

    /** The code and the sign and start dates must be filled; the end may not lie before the start. */
    protected boolean validateObject() {
        // A code of only spaces counts as empty.
        if (txtCode.getText() == null || txtCode.getText().trim().length() == 0 || dfSignDate.getSQLDate() == null
                || dfStartDate.getSQLDate() == null) {
            JOptionPane.showMessageDialog(this, resC.getString("msgFillMandatoryFields"), resC.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Checked only when an end date is given; an end date equal to the start passes.
        if (dfEndDate.getSQLDate() != null && ABSUtil.compareSQLDates(dfEndDate.getSQLDate(), dfStartDate.getSQLDate()) < 0) {
            JOptionPane.showMessageDialog(this, resC.getString("msgEndBeforeStart"), resC.getString("msgError"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public PersistentObject load(long id) throws Exception {
        return ProxyAppServer.getInstance().getContractMgr().getContract(id);
    }

    /** The customers added while the contract was new are kept flagged in its table (JDataEntryDialog), their purchase orders in its list (JContractCustomer): stored with it. */
    public void create() throws Exception {
        Contract c = (Contract) getCurrentObject();
        // The contract is created first because its new ID is needed by the customers and purchase
        // orders below.
        c.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(c));
        for (Object o : contractCustomersTable.getTableModel().getDataArray()) {
            ContractCustomer cc = (ContractCustomer) o;
            // Only customers flagged 'I' are created. Their flag is then reset to a blank, so a
            // later call does not create them twice.
            if (cc.getDbFlag() == 'I') {
                cc.setContractID(c.getID());
                cc.setID(ProxyAppServer.getInstance().getContractMgr().genericCreate(cc));
                cc.setDbFlag(' ');
            }
        }
        // Every purchase order in the list is created against this contract, and the list is
        // emptied afterwards so none is added again.
        if (c.getContractPurchaseOrderList() != null) {
            for (Object o : c.getContractPurchaseOrderList()) {
                ContractPurchaseOrder po = (ContractPurchaseOrder) o;
                po.setContract(c);
                po.setID(ProxyAppServer.getInstance().getContractMgr().addContractPurchaseOrder(po));
                po.setDbFlag(' ');
            }
            c.getContractPurchaseOrderList().clear();
        }
    }

    public void store() throws Exception {
        // The whole current object is sent; the customer rows are not saved here.
        ProxyAppServer.getInstance().getContractMgr().genericUpdate(getCurrentObject());
    }

    public void remove() throws Exception {
        // The contract is deleted by its ID and class.
        ProxyAppServer.getInstance().getContractMgr().genericDelete(getCurrentObject().getID(), Contract.class);
    }
}
