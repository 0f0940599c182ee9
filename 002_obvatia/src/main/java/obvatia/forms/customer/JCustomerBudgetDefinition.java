/*
 * Swing form for viewing and editing one customer budget definition, shown under a Customer parent
 * object. jbInit first calls initialize, which loads the resource bundle, asks the server which
 * modules the current plant has and builds the controls; it then lays the controls out in a header
 * plus a tabbed pane. mapObjectToScreen and mapScreenToObject copy data between the definition and
 * the controls, validateObject checks the dates and asks the server about overlaps, and load,
 * store and create hand the object to the customer manager. The module flags set in initialize are
 * shared state: they decide which controls are visible, whether a budget unit is required, how the
 * usage flags are saved and whether the invoice line type tab exists.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerBudgetPrice;
import obvatia.bl.customer.NoBudgetDepartment;
import obvatia.bl.garment.BudgetUnit;
import obvatia.forms.garment.BudgetUnitComboBox;
import obvatia.forms.garment.JABSPriceField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Presentation class for CustomerBudgetDefinition.
 */
public class JCustomerBudgetDefinition extends JABSPresentationObject {

    /**
     * Resource bundle for labels and messages; it must be set before a BudgetTypeBtnGroup is
     * built, because that constructor reads it.
     */
    private ABSResourceBundle res;
    private JLabel lblCustomer;
    private JABSRedisplayCustomer txtCustomer;
    private JLabel lblCode;
    private JABSStringTextField txtCode;
    private JLabel lblDescription;
    private JABSStringTextField txtDescription;
    private JLabel lblBudgetUnit;
    private BudgetUnitComboBox cmbBudgetUnit;
    private JLabel lblStartDate;
    private JABSDateField dfStartDate;
    private JLabel lblEndDate;
    private JABSDateField dfEndDate;
    private JABSFaddingLabel lblGeneral;
    private JLabel lblBudgetType;
    private ABSRBBtnGroup rbBudgetType;
    private JLabel lblPriceFee;
    private JABSPriceField sfPriceFee;
    private JLabel lblUsedFor;
    private JABSCheckBox cbUsedForInvoicing;
    private JABSCheckBox cbUsedForReporting;
    private JTabbedPane tabbedPane;
    private ABSGridBagPanel panelGeneral;
    /**
     * Child table of no-budget departments, shown on its own tab; its rows are written back in
     * mapScreenToObject.
     */
    private NoBudgetDepartmentTable noBudgetDepartmentTable;
    /**
     * Only created, filled and added as a tab when hasBudgetControlAndWebPortalBI is true;
     * otherwise it stays null.
     */
    private InvoiceLineTypeBudgetChildTable invoiceLineTypeChildTable;
    /**
     * Module flag read in initialize; it stays false if the server lookup throws.
     */
    private boolean hasTextileControlling;
    /**
     * Module flag read in initialize; together with hasTextileControlling it turns on the budget
     * type listener, the usage check boxes and the optional budget unit.
     */
    private boolean hasBudgetMGMInvoiceing;

    /**
     * True only when the plant has both the BUDGETCONTROL and WEBPORTALBI modules.
     */
    private boolean hasBudgetControlAndWebPortalBI;

    /**
     * Creates a new JCustomerBudgetDefinition object.
     */
    public JCustomerBudgetDefinition() {
        // Starts with an empty definition so the form has a current object before anything is
        // loaded.
        setCurrentObject(new CustomerBudgetDefinition());
    }

    /**
     * Maps data from the given PersistentObject to the GUI controls. If a control has to be mapped to
     * an attribute of another PersistentObject then this method has to be
     * overridden.
     *
     * @param po PersistentObject
     */
    protected void mapObjectToScreen(PersistentObject po) {
        // Fills every control from the definition and its Customer parent, then sets which
        // controls are enabled or required from the mode, access level and module flags.
        CustomerBudgetDefinition budgetDefinition = (CustomerBudgetDefinition) po;
        Customer parent = (Customer) getParentObject();

        txtCustomer.setCustomer(parent);
        txtCode.setText(budgetDefinition.getCode());
        txtDescription.setText(budgetDefinition.getDescription());
        if (getMode() == 1) {
            dfStartDate.setDate(new Date(System.currentTimeMillis()));
        }
        if (getMode() == 1) {
            dfStartDate.setDate(new Date(Calendar.getInstance().getTime().getTime()));
        } else {
            dfStartDate.setDate(budgetDefinition.getStartDate());
        }
        dfEndDate.setDate(budgetDefinition.getEndDate());

        // With no parent, -1 is passed so the combo box is still refreshed rather than skipped.
        long parentId = (parent == null ? -1 : parent.getID());
        cmbBudgetUnit.refreshForCustomerBudgetUnits(parentId);

        rbBudgetType.setSelectedValue(budgetDefinition.getBudgetType());
        // Without either invoicing-related module the budget type listener is never attached, so
        // the unit is always required and editable except in mode 3 or at access level 1. With a
        // module, the radio button at index 0 (occupancy) decides both.
        if (!hasBudgetMGMInvoiceing && !hasTextileControlling) {
            cmbBudgetUnit.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
            cmbBudgetUnit.setNotNull(true);
        } else {
            cmbBudgetUnit.setEnabled(rbBudgetType.getRBButton(0).isSelected());
            cmbBudgetUnit.setNotNull(rbBudgetType.getRBButton(0).isSelected());
        }
        // Runs after the refresh above, so the stored unit can be matched against the newly loaded
        // items.
        cmbBudgetUnit.setSelectedItem(budgetDefinition.getBudgetUnit());

        // Price decimals follow the customer's currency; with no parent or no currency the field
        // keeps its current setting.
        if ((getParentObject() != null) && (((Customer) getParentObject()).getCurrency() != null)) {
            sfPriceFee.setFractionDigits(((Customer) getParentObject()).getCurrency().getDecimals());
        }
        sfPriceFee.refresh();
        cbUsedForInvoicing.setSelected(budgetDefinition.isUsedForInvoicing());
        cbUsedForReporting.setSelected(budgetDefinition.isUsedForReporting());
        // Runs after both boxes are set, so the rule that at least one usage stays selected also
        // applies to loaded data.
        updateCheckBoxes();

        // In mode 1 the department rows are fetched with a query on the parent customer ID and
        // this definition's ID. In every other mode the departments already held by the definition
        // are shown.
        if (getMode() == 1) {
            SelectionCriteria sc = new SelectionCriteria();
            if (getParentObject() != null) {
                sc.addCondition("customer_id", 1, Long.valueOf(((Customer) getParentObject()).getID()), 9);
            }
            sc.addCondition("customerbudgetdefinition_id", 1, Long.valueOf(budgetDefinition.getID()), 9);
            noBudgetDepartmentTable.populate(sc);
        } else {
            noBudgetDepartmentTable.getTableModel().setDataArray(budgetDefinition.getAllNoBudgetDepartments());
        }

        // The guard is needed because the child table is null when the modules are missing.
        if (hasBudgetControlAndWebPortalBI) {
            invoiceLineTypeChildTable.populate(budgetDefinition.getAllCustomerBudgetLineTypes());
        }
    }

    /**
     * Maps data from the GUI controls to the given PersistentObject. If a control has to be mapped to
     * an attribute of another PersistentObject then this method has to be
     * overridden.
     *
     * @param po PersistentObject
     */
    protected void mapScreenToObject(PersistentObject po) {
        // Copies the controls back into the definition and marks each no-budget department row for
        // the persistence layer.
        CustomerBudgetDefinition budgetDefinition = (CustomerBudgetDefinition) po;

        // The customer comes from the redisplay field's previous customer, not from the parent
        // object.
        budgetDefinition.setCustomer(txtCustomer.getPreviousCustomer());
        budgetDefinition.setCode(txtCode.getText());
        budgetDefinition.setDescription(txtDescription.getText());
        budgetDefinition.setBudgetUnit((BudgetUnit) cmbBudgetUnit.getSelectedItem());
        budgetDefinition.setStartDate(dfStartDate.getSQLDate());
        // An empty end date is saved as ABSUtil.getABSMaxDate(), so the budget has no end.
        if (dfEndDate.getSQLDate() == null) {
            budgetDefinition.setEndDate(ABSUtil.getABSMaxDate());
        } else {
            budgetDefinition.setEndDate(dfEndDate.getSQLDate());
        }
        budgetDefinition.setBudgetType(rbBudgetType.getSelectedValue());
        // Check box values are only used when the boxes were visible; otherwise they are ignored
        // and fixed values are written.
        if (hasTextileControlling || hasBudgetMGMInvoiceing) {
            budgetDefinition.setUsedForInvoicing(cbUsedForInvoicing.isSelected());
            budgetDefinition.setUsedForReporting(cbUsedForReporting.isSelected());
        } else {
            // without an invoicing module the budget is used for reporting only
            budgetDefinition.setUsedForInvoicing(false);
            budgetDefinition.setUsedForReporting(true);
        }
        // Saves both the whole price list and the price the field treats as current.
        budgetDefinition.setPrices(sfPriceFee.getAllPrices());
        budgetDefinition.setCurrentPrice((CustomerBudgetPrice) sfPriceFee.getActualPrice());

        ArrayList<NoBudgetDepartment> departments = new ArrayList<NoBudgetDepartment>();
        ArrayList<NoBudgetDepartment> updatedDepartments = new ArrayList<NoBudgetDepartment>();
        departments = noBudgetDepartmentTable.getTableModel().getDataArray();
        for (NoBudgetDepartment nbd : departments) {
            // A row marked in-budget that belongs to a stored definition (ID > 0) is flagged 'D'.
            // A row not in budget is relinked to a new CustomerBudgetDefinition carrying this ID
            // and flagged 'I' when the mode is 4 or it has no stored definition. For example, an
            // out-of-budget row whose definition ID is 0 gets flagged 'I'. Other rows, and null
            // rows, are added unchanged.
            if ((nbd != null) && (nbd.isInBudget()) && (nbd.getCustomerBudgetDefinition() != null) && (nbd.getCustomerBudgetDefinition().getID() > 0)) {
                nbd.setDbFlag('D');
            } else if ((nbd != null) && (nbd.isInBudget() == false) && ((getMode() == 4) || (nbd.getCustomerBudgetDefinition() == null) || (nbd.getCustomerBudgetDefinition().getID() <= 0))) {
                nbd.setCustomerBudgetDefinition(new CustomerBudgetDefinition(budgetDefinition.getID()));
                nbd.setDbFlag('I');
            }
            updatedDepartments.add(nbd);
        }
        // Replaces the definition's list with every row from the table, flagged or not.
        budgetDefinition.setAllNoBudgetDepartments(updatedDepartments);
    }

    @Override
    protected boolean validateObject() {
        // The local date check runs first, so the server is only asked when the start is not after
        // the end.
        if (!checkStartAndEndDate()) {
            return false;
        }

        CustomerBudgetDefinition cbd = (CustomerBudgetDefinition) getCurrentObject();
        //behavioral rules to check if (start or end) date is changed then check overlapping
        if ((dfEndDate.getSQLDate() != cbd.getEndDate()) || (dfStartDate.getSQLDate() != cbd.getStartDate())) {
            try {
                // Both dates are converted to long values before the server checks this
                // definition's ID against that period.
                if (ProxyAppServer.getInstance().getCustomerMgr().overlapCustomerBudgetInvLineType(cbd.getID(), ABSUtil.fromDateToLong(dfStartDate.getSQLDate()), ABSUtil.fromDateToLong(dfEndDate.getSQLDate()))) {
                    JOptionPane.showMessageDialog(this, res.getString("msgBudgetInvLineTypeOverlaps"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } catch (Exception e) {
                // A server failure is only reported, and validation goes on to the superclass
                // check instead of failing.
                obvatia.util.ExceptionHandler.handle(e);
            }
        }

        return super.validateObject();
    }

    /**
     * If an end date is set, it must not be before the start date.
     *
     * @return true if start date is smaller or equal than end date otherwise false
     */
    public boolean checkStartAndEndDate() {
        // The bundle is loaded on demand because this public method can be called before
        // initialize has set it.
        if (res == null) {
            res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");
        }
        // An empty end date always passes. Otherwise a start that compares greater than the end,
        // for example one day later, shows an error and returns false; equal dates pass.
        if ((dfEndDate.getSQLDate() != null) && (ABSUtil.compareSQLDates(dfStartDate.getSQLDate(), dfEndDate.getSQLDate()) > 0)) {
            JOptionPane.showMessageDialog(this, res.getString("EndDateSmallerThanStartDate"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * @see obvatia.swing.JABSPresentationObject#load(long)
     */
    @Override
    public PersistentObject load(long oID) {
        try {
            // Any exception is passed to the ExceptionHandler and null is returned instead of a
            // definition.
            return ProxyAppServer.getInstance().getCustomerMgr().genericLoad(oID, CustomerBudgetDefinition.class);
        } catch (Exception e) {
            obvatia.util.ExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * @see obvatia.swing.JABSPresentationObject#store()
     */
    @Override
    public void store() {
        try {
            // Failures are handled here and not rethrown, so callers are not told that the update
            // failed.
            ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(getCurrentObject());
        } catch (Exception e) {
            obvatia.util.ExceptionHandler.handle(e);
        }

    }

    /**
     * Creates the objects in the persistence mechanism. It is responsible to build the correct
     * connections to the persistent parent for example a CustomerContactPerson object always
     * belongs to a certain customer, so the new record has to be correctly assigned to its persistent
     * parents.
     *
     * @throws Exception
     */
    @Override
    public void create() throws Exception {
        // Unlike store, exceptions propagate to the caller. The ID returned by the server is
        // written back so later stores and child rows can use it.
        CustomerBudgetDefinition po = (CustomerBudgetDefinition) getCurrentObject();
        po.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(po));
    }

    /**
     * Removes the objects from the persistence mechanism. It is responsible to build the correct
     * connections to the persistent parent for example a CustomerContactPerson object always
     * belongs to a certain customer, so the new record has to be correctly removed its persistent
     * parents.
     */
    public void remove() {
        // Only implemented in specific cases
    }

    protected void initialize() {
        // Must be first: every label below and the BudgetTypeBtnGroup constructor read this
        // bundle.
        res = ABSResourceBundle.getBundle("CustomerBudgetDefinition_Res");
        try {
            // Each module lookup has its own try, so a failure leaves only that flag false and the
            // next lookup still runs.
            hasTextileControlling = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "TEXTILECONTROLLING");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        try {
            hasBudgetMGMInvoiceing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETMGMTINVOICING");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

        // Read before the controls are built, because the child table below is only created when
        // this is true.
        hasBudgetControlAndWebPortalBI = hasBudgetControlModuleAndWebPortalBI();

        lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer"));
        txtCustomer = new JABSRedisplayCustomer();
        txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblCustomer.setLabelFor(txtCustomer);

        lblCode = new JLabel();
        lblCode.setText(res.getString("lblCode"));
        txtCode = new JABSStringTextField();
        txtCode.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtCode.setNotNull(Boolean.TRUE);
        txtCode.setUppercase(Boolean.TRUE);
        // Codes are limited to six characters and stored in upper case; the description below
        // allows thirty.
        txtCode.setNoOfChars(6);
        lblCode.setLabelFor(txtCode);

        lblDescription = new JLabel();
        lblDescription.setText(res.getString("lblDescription"));
        txtDescription = new JABSStringTextField();
        txtDescription.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtDescription.setNotNull(Boolean.TRUE);
        txtDescription.setNoOfChars(30);
        lblDescription.setLabelFor(txtDescription);

        lblBudgetUnit = new JLabel();
        lblBudgetUnit.setText(res.getString("lblBudgetUnit"));
        cmbBudgetUnit = BudgetUnitComboBox.createEmptyComboBox();
        cmbBudgetUnit.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
        lblBudgetUnit.setLabelFor(cmbBudgetUnit);

        lblStartDate = new JLabel();
        lblStartDate.setText(res.getString("lblStartDate"));
        dfStartDate = new JABSDateField();
        dfStartDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        dfStartDate.setNotNull(Boolean.TRUE);
        lblStartDate.setLabelFor(dfStartDate);

        lblEndDate = new JLabel();
        lblEndDate.setText(res.getString("lblEndDate"));
        dfEndDate = new JABSDateField();
        dfEndDate.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblEndDate.setLabelFor(dfEndDate);

        lblBudgetType = new JLabel();
        lblBudgetType.setText(res.getString("lblBudgetType"));
        // Option 0 is occupancy and option 1 is fixed amount, as defined in BudgetTypeBtnGroup.
        rbBudgetType = new BudgetTypeBtnGroup().createABSRBBtnGroup();
        if (hasBudgetMGMInvoiceing || hasTextileControlling) {
            rbBudgetType.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    // Fixed amount clears the unit and makes it optional and read-only. Occupancy
                    // makes it required again, editable except in mode 3 or at access level 1.
                    if (rbBudgetType.getRBButton(1).isSelected()) { // customer budget is based on fixed amount
                        cmbBudgetUnit.setNotNull(false);
                        cmbBudgetUnit.setSelectedItem(null);
                        cmbBudgetUnit.setEnabled(false);
                    } else { //customer budget is based on occupancy
                        cmbBudgetUnit.setNotNull(true);
                        cmbBudgetUnit.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
                    }
                }
            });
        }
        lblGeneral = new JABSFaddingLabel();
        lblGeneral.setText(res.getString("lblGeneral"));

        lblPriceFee = new JLabel();
        lblPriceFee.setText(res.getString("lblPriceFee"));
        sfPriceFee = new JABSPriceField(this);
        sfPriceFee.setPriceType("CUSTOMERBUDGETPRICE");

        lblUsedFor = new JLabel();
        lblUsedFor.setText(res.getString("lblUsedFor"));

        cbUsedForInvoicing = new JABSCheckBox(res.getString("lblInvoicing"));
        cbUsedForInvoicing.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        // Both usage boxes call updateCheckBoxes on every click, so a box can never be left empty
        // by the user.
        cbUsedForInvoicing.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateCheckBoxes();
            }
        });
        // The usage label and boxes are hidden without either module, matching mapScreenToObject,
        // which then ignores them.
        cbUsedForInvoicing.setVisible(hasBudgetMGMInvoiceing || hasTextileControlling);
        lblUsedFor.setVisible(hasBudgetMGMInvoiceing || hasTextileControlling);

        cbUsedForReporting = new JABSCheckBox(res.getString("lblReporting"));
        cbUsedForReporting.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbUsedForReporting.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateCheckBoxes();
            }
        });
        cbUsedForReporting.setVisible(hasBudgetMGMInvoiceing || hasTextileControlling);

        tabbedPane = new JTabbedPane();
        // Built with the parent frame, while the invoice line type table below is built with this
        // form.
        noBudgetDepartmentTable = new NoBudgetDepartmentTable(getParentFrame());
        if (hasBudgetControlAndWebPortalBI) {
            invoiceLineTypeChildTable = new InvoiceLineTypeBudgetChildTable(this);
        }
    }

    /**
     * The second module is only checked when BUDGETCONTROL is present; any exception gives false,
     * so the extra tab is not shown.
     */
    private boolean hasBudgetControlModuleAndWebPortalBI() {
        try {
            boolean useBudgetControl = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETCONTROL");
            if (!useBudgetControl) {
                return false;
            }

            boolean hasWebPortalBiModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEBPORTALBI");
            return hasWebPortalBiModule;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps at least one usage selected and disables the box that is the only one selected, so it
     * can't be cleared. If neither is selected, invoicing is selected and locked. Boxes that may
     * be changed stay disabled in mode 3 or at access level 1.
     */
    public void updateCheckBoxes() {
        if (cbUsedForInvoicing.isSelected() == true) {
            if (cbUsedForReporting.isSelected() == true) {//both selected
                cbUsedForInvoicing.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
                cbUsedForReporting.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
            } else {
                /* the only selected usage cannot be deselected */
                cbUsedForInvoicing.setEnabled(false);
                cbUsedForReporting.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
            }
        } else {
            if (cbUsedForReporting.isSelected() == true) {
                cbUsedForInvoicing.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
                cbUsedForReporting.setEnabled(false);
            } else {
                /* at least one usage must be selected, default to invoicing */
                cbUsedForInvoicing.setSelected(true);
                cbUsedForInvoicing.setEnabled(false);
                cbUsedForReporting.setEnabled((getMode() != 3) && (getAccessLevel() != 1));
            }
        }
    }

    protected void jbInit() {
        // Must run before layout, because it creates every component placed below.
        initialize();

        ABSGridBagPanel panel = new ABSGridBagPanel();

        // Header rows: customer, code, description, and both dates on one row; the tabbed pane
        // goes on the row after them.
        int line = 1;
        panel.addComponent(lblCustomer, line, 1);
        panel.addFilledComponent(txtCustomer, line++, 2, 3, 1, 2);

        panel.addComponent(lblCode, line, 1);
        panel.addComponent(txtCode, line++, 2, 3, 1);

        panel.addComponent(lblDescription, line, 1);
        panel.addFilledComponent(txtDescription, line++, 2, 3, 1, 2);

        panel.addComponent(lblStartDate, line, 1);
        panel.addComponent(dfStartDate, line, 2);
        panel.addComponent(lblEndDate, line, 3);
        panel.addComponent(dfEndDate, line++, 4);

        int lineGeneral = 1;
        panelGeneral = new ABSGridBagPanel();
        panelGeneral.addFilledComponent(lblGeneral, lineGeneral++, 1, 5, 1, 2);

        panelGeneral.addComponent(lblBudgetType, lineGeneral, 1);
        // Radio buttons are placed by index, the same indices the listener and mapObjectToScreen
        // use for occupancy and fixed amount.
        panelGeneral.addComponent(rbBudgetType.getRBButton(0), lineGeneral, 2);
        panelGeneral.addComponent(rbBudgetType.getRBButton(1), lineGeneral++, 3);

        panelGeneral.addComponent(lblBudgetUnit, lineGeneral, 1);
        panelGeneral.addFilledComponent(cmbBudgetUnit, lineGeneral++, 2, 2, 1, 2);

        panelGeneral.addComponent(lblPriceFee, lineGeneral, 1);
        panelGeneral.addComponent(sfPriceFee, lineGeneral++, 2);

        panelGeneral.addComponent(lblUsedFor, lineGeneral, 1);
        panelGeneral.addComponent(cbUsedForInvoicing, lineGeneral++, 2);
        // The reporting box sits in the same column on the row under the invoicing box, next to no
        // label.
        panelGeneral.addComponent(cbUsedForReporting, lineGeneral, 2);

        JPanel panelForGeneralTab = new JPanel(new BorderLayout());
        // Placing the grid at NORTH keeps it at the top of the tab instead of stretching it.
        panelForGeneralTab.add(panelGeneral, BorderLayout.NORTH);
        tabbedPane.addTab(res.getString("tabGeneral"), panelForGeneralTab);

        tabbedPane.addTab(res.getString("tabDepartments"), noBudgetDepartmentTable);

        // The tab is only added when the child table was created in initialize.
        if (hasBudgetControlAndWebPortalBI) {
            tabbedPane.addTab(res.getString("tabInvoiceLineTypes"), invoiceLineTypeChildTable);
        }

        panel.addFilledComponent(tabbedPane, line, 1, 4, 2, 1);

        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    /**
     * Radio button model for the budget type. The int values at positions 0 and 1 are what is
     * stored as the definition's budget type.
     */
    public class BudgetTypeBtnGroup extends ABSRBBtnGroupModel {

        /**
         * As an inner class it reads the form's res, so it can only be built after initialize has
         * loaded the bundle.
         */
        BudgetTypeBtnGroup() {
            optionValues = new int[2];
            optionText = new String[2];

            optionValues[0] = 0;
            optionText[0] = res.getString("lblOccupancy");

            optionValues[1] = 1;
            optionText[1] = res.getString("lblFixedAmount");

        }
    }
}
