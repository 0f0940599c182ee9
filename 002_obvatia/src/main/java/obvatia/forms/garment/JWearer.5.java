package obvatia.forms.garment;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSLabel;
import obvatia.swing.JABSNumberTextField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSRemarkExternalField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * Wearer maintenance form: a header grid of wearer fields, up to five employment tabs over an
 * inventory table, and a row of function-key buttons that depends on installed modules and
 * settings.
 */
public class JWearer
    extends JABSPresentationObject
    implements ABSProcessListener
{

    private class ActionBuyOutLease
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionBuyOutLease();
        }

    }

    private class ActionShowWorkOrders
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionShowWorkOrders();
        }

    }

    private class ActionGenerateWorkOrders
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionGenerateWorkOrders();
        }

    }

    private class ActionShowGarments
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionShowGarments();
        }

    }

    private class ActionShowAllGarments
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionShowAllGarments();
        }

    }

    private class ActionWebSettings
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionWebSettings();
        }

    }

    private class ActionBudgetInfo
        extends AbstractAction
    {

        public void actionPerformed(ActionEvent actionevent)
        {
            actionBudgetInfo();
        }

    }

    protected void initialize()
    {
        // A failed module lookup silently counts as no embroidery module, so the form still opens.
        try {
            hasEMBROIDERY = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EMBROIDERYLETTERING");
        } catch(Exception ex) {
            hasEMBROIDERY = false;
        }
        // Defaults to false if the lookup fails; the failure is reported but the form keeps
        // building.
        boolean hasLCTTRANSACTIONS = false;
        try {
            hasLCTTRANSACTIONS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LCTTRANSACTIONS");
        } catch(Exception ex) {
            ExceptionHandler.handle(ex);
        }
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel lblCustomer = new JLabel();
        lblCustomer.setText(res.getString("lblCustomer_Text"));
        txtCustomer = new JABSRedisplayField();
        txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        lblCustomer.setLabelFor(txtCustomer);
        JLabel lblWearerNumber = new JLabel();
        lblWearerNumber.setText(res.getString("lblWearerNumber_Text"));
        txtWearerNumber = new JABSNumberTextField();
        txtWearerNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        // Wearer numbers allow 15 digits with the transaction module and 12 without; the width is
        // fixed when the form is built.
        txtWearerNumber.setNoOfChars(hasLCTTRANSACTIONS ? 15 : 12);
        txtWearerNumber.setNotNull(true);
        txtWearerNumber.setPositive(true);
        lblWearerNumber.setLabelFor(txtWearerNumber);
        txtWearerNumber.addFocusListener(new JWearer$1(this));
        txtWearerNumber.addKeyListener(new JWearer$2(this));
        txtWearerNumber.addActionListener(new JWearer$3(this));
        JLabel lblCustomerEmployeeNumber = new JLabel();
        lblCustomerEmployeeNumber.setText(res.getString("lblCustomerEmployeeNumber_Text"));
        txtCustomerEmployeeNumber = new JABSStringTextField();
        txtCustomerEmployeeNumber.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtCustomerEmployeeNumber.setNoOfChars(10);
        lblCustomerEmployeeNumber.setLabelFor(txtCustomerEmployeeNumber);
        JLabel lblFullName = new JLabel();
        lblFullName.setText(res.getString("lblFullName_Text"));
        txtFullName = new JABSStringTextField();
        txtFullName.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        txtFullName.setNotNull(true);
        txtFullName.setNoOfChars(40);
        txtFullName.getDocument().addDocumentListener(new JWearer$4(this));
        lblFullName.setLabelFor(txtFullName);
        JLabel lblSearchName = new JLabel();
        lblSearchName.setText(res.getString("lblSearchName_Text"));
        txtSearchName = new JABSStringTextField();
        txtSearchName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtSearchName.setNotNull(true);
        txtSearchName.setNoOfChars(20);
        txtSearchName.setUppercase(true);
        lblSearchName.setLabelFor(txtSearchName);
        JLabel lblEmblemName = new JLabel();
        lblEmblemName.setText(res.getString("lblEmblemName_Text"));
        txtEmblemName = new JABSStringTextField();
        txtEmblemName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtEmblemName.setNoOfChars(40);
        lblEmblemName.setLabelFor(txtEmblemName);
        JLabel lblFirstName = new JLabel();
        lblFirstName.setText(res.getString("lblFirstName_Text"));
        txtFirstName = new JABSStringTextField();
        txtFirstName.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        txtFirstName.setNoOfChars(24);
        txtFirstName.getDocument().addDocumentListener(new JWearer$5(this));
        lblFirstName.setLabelFor(txtFirstName);
        JLabel lblDateActive = new JLabel();
        lblDateActive.setText(res.getString("lblDateActive_Text"));
        dfDateActive = new JABSDateField();
        dfDateActive.setNotNull(true);
        lblDateActive.setLabelFor(dfDateActive);
        dfDateActive.addDateChangeListener(new JWearer$6(this));
        JLabel lblDateInactive = new JLabel();
        lblDateInactive.setText(res.getString("lblDateInactive_Text"));
        dfDateInactive = new JABSDateField();
        dfDateInactive.setNotNull(true);
        // Marks this as the end of a date range, paired with the active date above it.
        dfDateInactive.setEndDateField();
        lblDateInactive.setLabelFor(dfDateInactive);
        dfDateInactive.addDateChangeListener(new JWearer$7(this));
        btnGroupSex = (new SexRBBtnGroup(this)).createABSRBBtnGroup();
        cbDummyForPool = new JABSCheckBox();
        cbDummyForPool.setText(res.getString("cbDummyForPool_Text"));
        cbDummyForPool.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
        cbDummyForPool.addActionListener(new JWearer$8(this));
        JLabel lblFlag = new JLabel();
        lblFlag.setText(res.getString("lblFlag_Text"));
        this.cmbFlag = FlagComboBox.createComboBox();
        // The flag choices are loaded from the "Wearer" list before the listener is attached, so
        // loading does not fire it.
        this.cmbFlag.refresh(1, "Wearer", true);
        this.cmbFlag.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        this.cmbFlag.addActionListener(new JWearer$9(this));
        lblFlag.setLabelFor(this.cmbFlag);
        dfFlagStartDate = new JABSDateField();
        // The flag start date begins empty, and disableFlag() runs straight after so it cannot be
        // edited until a flag is chosen.
        dfFlagStartDate.setDate(null);
        disableFlag();
        JLabel lblRemark = new JLabel();
        lblRemark.setText(res.getString("lblRemark_Text"));
        txtRemark = new JWearer$10(this, this);
        txtRemark.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtRemark.setNoOfCharsMax(300);
        lblRemark.setLabelFor(txtRemark);
        lblLastName = new JABSLabel();
        lblLastName.setText(res.getString("lblLastName"));
        // This label stands for txtFullName, which acts as the last-name field in the split-name
        // layout.
        lblLastName.setLabelFor(txtFullName);
        JABSLabel lblEmblemOption = new JABSLabel();
        lblEmblemOption.setText(res.getString("lblEmblemOption"));
        cmbEmblemOption = (new EmblemOptionComboModel()).createComboBox();
        cmbEmblemOption.addItemListener(new JWearer$11(this));
        lblEmblemOption.setLabelFor(cmbEmblemOption);
        JABSLabel lblPreview = new JABSLabel();
        lblPreview.setText(res.getString("lblPreview"));
        ABSGridBagPanel wearerPanel = new ABSGridBagPanel();
        wearerPanel.addFilledComponent(lblCustomer, 1, 1, 1, 1, 2);
        wearerPanel.addFilledComponent(txtCustomer, 1, 2, 3, 1, 2);
        wearerPanel.addFilledComponent(lblWearerNumber, 2, 1, 1, 1, 2);
        wearerPanel.addFilledComponent(txtWearerNumber, 2, 2, 1, 1, 2);
        wearerPanel.addFilledComponent(lblCustomerEmployeeNumber, 2, 3, 1, 1, 2);
        wearerPanel.addFilledComponent(txtCustomerEmployeeNumber, 2, 4, 1, 1, 2);
        // Definition 0 shows one full-name field with a free emblem name; any other value shows
        // first and last name side by side, plus the emblem option combo and a preview. Both
        // layouts add the same text fields, so the code that reads them does not depend on the
        // layout.
        if(ssWearerNameDefinition == 0) {
            wearerPanel.addFilledComponent(lblFullName, 3, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFullName, 3, 2, 3, 1, 2);
            wearerPanel.addFilledComponent(lblSearchName, 4, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtSearchName, 4, 2, 2, 1, 2);
            wearerPanel.addFilledComponent(lblEmblemName, 5, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtEmblemName, 5, 2, 2, 1, 2);
            // In the single-name layout the first name sits below its label in column 4, next to
            // the search and emblem rows.
            wearerPanel.addFilledComponent(lblFirstName, 4, 4, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFirstName, 5, 4, 1, 1, 2);
        } else {
            wearerPanel.addFilledComponent(lblFirstName, 3, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFirstName, 3, 2, 1, 1, 2);
            wearerPanel.addFilledComponent(lblLastName, 3, 3, 1, 1, 2);
            wearerPanel.addFilledComponent(txtFullName, 3, 4, 1, 1, 2);
            wearerPanel.addFilledComponent(lblSearchName, 4, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtSearchName, 4, 2, 3, 1, 2);
            wearerPanel.addFilledComponent(lblEmblemOption, 5, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(cmbEmblemOption, 5, 2, 3, 1, 2);
            wearerPanel.addFilledComponent(lblPreview, 6, 1, 1, 1, 2);
            wearerPanel.addFilledComponent(txtEmblemName, 6, 2, 3, 1, 2);
        }
        // Columns 5 to 8 are shared by both layouts, so rows 1 to 5 there must stay clear of the
        // name fields placed in columns 1 to 4.
        wearerPanel.addFilledComponent(lblDateActive, 1, 5, 1, 1, 2);
        wearerPanel.addComponent(dfDateActive, 1, 6, 1, 1);
        wearerPanel.addComponent(lblDateInactive, 2, 5, 1, 1);
        wearerPanel.addComponent(dfDateInactive, 2, 6, 1, 1);
        wearerPanel.addFilledComponent(btnGroupSex.getRBButton(1), 1, 8, 1, 1, 2);
        wearerPanel.addFilledComponent(btnGroupSex.getRBButton(2), 2, 8, 1, 1, 2);
        wearerPanel.addFilledComponent(cbDummyForPool, 3, 6, 3, 1, 2);
        wearerPanel.addFilledComponent(lblFlag, 4, 5, 1, 1, 2);
        wearerPanel.addFilledComponent(this.cmbFlag, 4, 6, 2, 1, 2);
        wearerPanel.addComponent(dfFlagStartDate, 4, 8, 1, 1);
        wearerPanel.addFilledComponent(lblRemark, 5, 5, 1, 1, 2);
        wearerPanel.addFilledComponent(txtRemark, 5, 6, 3, 1, 2);
        panel.add(wearerPanel, "North");
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        // Five employment panels are created up front, numbered 0 to 4, but only the first is
        // shown as a tab; the rest stay in this list until they are needed.
        panels = new ArrayList(5);
        removedPanels = new ArrayList(5);
        EmploymentPanel ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(0);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(1);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(2);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(3);
        panels.add(ePanel);
        ePanel = new EmploymentPanel(this);
        ePanel.setNoOfTab(4);
        panels.add(ePanel);
        employmentPanel = new JTabbedPane();
        // `no` is the 1-based count of visible employment tabs, so panels.get(no - 1) is the panel
        // for the last visible tab.
        no = 1;
        employmentPanel.addTab(res.getString("Employment_1"), (EmploymentPanel)panels.get(no - 1));
        emplID = new ArrayList(5);
        employmentList = new ArrayList(5);
        inventoryList = new HashMap(5);
        stdInventoryList = new HashMap(5);
        lockerList = new ArrayList(5);
        // The change listener is added after the first tab, so adding that tab fires no change
        // event.
        employmentPanel.addChangeListener(new JWearer$12(this));
        centerPanel.add(employmentPanel, "North");
        wearerInventoryTable = new JWearer$13(this, this);
        wearerInventoryTable.getTableModel().addTableModelListener(new JWearer$14(this));
        centerPanel.add(wearerInventoryTable, "Center");
        panel.add(centerPanel, "Center");
        southPanel = new JPanel();
        southPanel.setLayout(new FlowLayout(0));
        // If the stock-room module lookup fails, hasStockRoom keeps its earlier value, which is
        // false unless it was set before; the work-order buttons follow that value.
        try {
            hasStockRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
        btnShowAllGarments = new JABSButton();
        // Key code 114 is F3; the caption shows the key name and the input map binds it, so the
        // shortcut works anywhere in the focused window (input map 2 is WHEN_IN_FOCUSED_WINDOW).
        btnShowAllGarments.setText(KeyEvent.getKeyText(114) + ": " + res.getString("btnShowAllGarments_Text"));
        AbstractAction action = new ActionShowAllGarments();
        // Bound on key release (the third argument is true), so holding the key does not repeat
        // the action. The action's class name serves as the shared key in the input and action
        // maps.
        btnShowAllGarments.getInputMap(2).put(KeyStroke.getKeyStroke(114, 0, true), action.getClass().getName());
        btnShowAllGarments.getActionMap().put(action.getClass().getName(), action);
        btnShowAllGarments.addActionListener(action);
        southPanel.add(btnShowAllGarments);
        btnShowGarments = new JABSButton();
        btnShowGarments.setText(KeyEvent.getKeyText(115) + ": " + res.getString("btnShowGarments_Text"));
        action = new ActionShowGarments();
        btnShowGarments.getInputMap(2).put(KeyStroke.getKeyStroke(115, 0, true), action.getClass().getName());
        btnShowGarments.getActionMap().put(action.getClass().getName(), action);
        btnShowGarments.addActionListener(action);
        southPanel.add(btnShowGarments);
        // These buttons are always created so the fields are never null, but they are added and
        // bound only with the stock-room module; F6 and F7 stay inactive without it.
        btnShowInsetOrders = new JABSButton();
        if(hasStockRoom) {
            btnShowInsetOrders.setText(KeyEvent.getKeyText(117) + ": " + res.getString("btnShowInsetOrders_Text"));
            action = new ActionShowWorkOrders();
            btnShowInsetOrders.getInputMap(2).put(KeyStroke.getKeyStroke(117, 0, true), action.getClass().getName());
            btnShowInsetOrders.getActionMap().put(action.getClass().getName(), action);
            btnShowInsetOrders.addActionListener(action);
            southPanel.add(btnShowInsetOrders);
        }
        btnGenerateInsetOrder = new JABSButton();
        if(hasStockRoom) {
            action = new ActionGenerateWorkOrders();
            btnGenerateInsetOrder.setText(KeyEvent.getKeyText(118) + ": " + res.getString("btnGenerateInsetOrder_Text"));
            btnGenerateInsetOrder.getInputMap(2).put(KeyStroke.getKeyStroke(118, 0, true), action.getClass().getName());
            btnGenerateInsetOrder.getActionMap().put(action.getClass().getName(), action);
            btnGenerateInsetOrder.addActionListener(action);
            southPanel.add(btnGenerateInsetOrder);
        }
        // Both values default to false, so a failed lookup hides the buy-out button; in that case
        // btnBuyOutLease stays null.
        boolean settingBill5Lease = false;
        boolean enableLeaseBuyBack = false;
        try {
            settingBill5Lease = ProxyAppServer.getInstance().getBooleanSettingValue("BILL5LEASE");
            enableLeaseBuyBack = ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isEnableLeaseBuyBack();
        } catch(Exception e) {
            ExceptionHandler.handle(e);
        }
        // Lease buy-out (F8) needs both the system setting and the user group's permission.
        if(settingBill5Lease && enableLeaseBuyBack) {
            btnBuyOutLease = new JABSButton();
            action = new ActionBuyOutLease();
            btnBuyOutLease.setText(KeyEvent.getKeyText(119) + ": " + res.getString("btnBuyOutLease_Text"));
            btnBuyOutLease.getInputMap(2).put(KeyStroke.getKeyStroke(119, 0, true), action.getClass().getName());
            btnBuyOutLease.getActionMap().put(action.getClass().getName(), action);
            btnBuyOutLease.addActionListener(action);
            southPanel.add(btnBuyOutLease);
        }
        // The budget (F9) and web-settings (F10) buttons show the key in their captions, but no
        // key binding is registered for them, so only a click triggers them.
        if(hasWearerGarmentsBudget) {
            btnBudgetInfo = new JABSButton();
            btnBudgetInfo.setText(KeyEvent.getKeyText(120) + ": " + res.getString("btnBudgetInfo"));
            actionBudget = new ActionBudgetInfo();
            btnBudgetInfo.addActionListener(actionBudget);
            southPanel.add(btnBudgetInfo);
        }
        // The web-settings button needs both internet use and wearer web to be enabled; these
        // flags and hasWearerGarmentsBudget must be set before initialize() runs to have any
        // effect.
        if(useBklInternet && useWearerWeb) {
            btnWebSettings = new JABSButton();
            btnWebSettings.setText(KeyEvent.getKeyText(121) + ": " + res.getString("btnWebSettings"));
            actionWebSettings = new ActionWebSettings();
            btnWebSettings.addActionListener(actionWebSettings);
            southPanel.add(btnWebSettings);
        }
        panel.add(southPanel, "South");
        setLayout(new BorderLayout());
        add(panel, "Center");
    }

    /*
     * Builds the emblem name from first and last name according to the
     * selected emblem option; option 7 leaves the emblem name untouched.
     */
    private void calculateEmblem()
    {
        // The emblem name is derived only when emblem naming is enabled and the option combo
        // exists; otherwise it is cleared, so a stale emblem never survives a change of setting.
        if(ssEmblemNameDefinition != 0 && cmbEmblemOption != null) {
            // Option 7 returns before any assignment, keeping whatever the user typed by hand in
            // the emblem field.
            if(cmbEmblemOption.getSelectedOption() == 7)
                return;
            // Derivation applies only when first and last name are separate fields (definition 1);
            // with a single full-name field the emblem is left as it is.
            if(ssWearerNameDefinition == 1) {
                switch(cmbEmblemOption.getSelectedOption()) {
                case 1:
                    txtEmblemName.setText(txtFirstName.getText());
                    break;

                case 2:
                    txtEmblemName.setText(txtFullName.getText());
                    break;

                case 3:
                    txtEmblemName.setText(txtFirstName.getText() + " " + txtFullName.getText());
                    break;

                case 4:
                    txtEmblemName.setText(txtFullName.getText() + " " + txtFirstName.getText());
                    break;

                case 5:
                    // An empty first name would make substring(0, 1) throw, so the emblem is then
                    // left unchanged; "Anna" and "Smith" give "A Smith".
                    if(txtFirstName.getText().length() > 0)
                        txtEmblemName.setText(txtFirstName.getText().substring(0, 1) + " " + txtFullName.getText());
                    break;

                case 6:
                    // Needs a first name; an empty last name yields a trailing space, e.g. "Anna"
                    // and "" give "Anna ".
                    if(txtFirstName.getText().length() > 0)
                        txtEmblemName.setText(txtFirstName.getText() + " " + (txtFullName.getText().length() > 0 ? txtFullName.getText().substring(0, 1) : ""));
                    break;

                // Any option outside 1 to 7 clears the emblem rather than keeping an old value.
                default:
                    txtEmblemName.setText("");
                    break;
                }
            }
        } else {
            txtEmblemName.setText("");
        }
    }

    ABSResourceBundle res;
    private FlagComboBox cmbFlag;
    private JABSDateField dfFlagStartDate;
    private JABSRemarkExternalField txtRemark;
    private ABSRBBtnGroup btnGroupSex;
    private JABSButton btnBuyOutLease;
    private JABSButton btnGenerateInsetOrder;
    private JABSButton btnShowInsetOrders;
    private JABSButton btnShowGarments;
    private JABSButton btnShowAllGarments;
    private JPanel southPanel;
    private JABSStringTextField txtEmblemName;
    private JABSStringTextField txtSearchName;
    private JABSStringTextField txtCustomerEmployeeNumber;
    public JABSStringTextField txtFullName;
    private JABSStringTextField txtFirstName;
    public JABSDateField dfDateInactive;
    public JABSNumberTextField txtWearerNumber;
    private JABSRedisplayField txtCustomer;
    public JABSDateField dfDateActive;
    private JABSCheckBox cbDummyForPool;
    private ArrayList emplID;
    protected ArrayList employmentList;
    private HashMap inventoryList;
    private HashMap<String, ArrayList<?>> stdInventoryList;
    private ArrayList lockerList;
    protected WearerInventoryTable wearerInventoryTable;
    private int no = 1;
    protected JTabbedPane employmentPanel;
    private boolean hasEMBROIDERY;
    protected ArrayList panels;
    private ArrayList removedPanels;
    boolean hasStockRoom;
    boolean hasWearerGarmentsBudget;
    private JABSButton btnBudgetInfo;
    private JABSButton btnWebSettings;
    private boolean useBklInternet;
    private boolean useWearerWeb;
    AbstractAction actionBudget;
    AbstractAction actionWebSettings;
    private int ssWearerNameDefinition;
    private int ssEmblemNameDefinition;
    private JABSLabel lblLastName;
    private JABSOptionsComboBox cmbEmblemOption;

}
