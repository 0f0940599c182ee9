/*
 * Moves one or more unique garment items from a source wearer employment to another wearer
 * employment, possibly at another customer. The constructor reloads the source employment and the
 * inventory of the first item from the application server, then fills the read-only source fields.
 * Action and item listeners keep the destination fields, the finishing method choice and the flag
 * choice in step with what the user selects. actionOk checks the input and asks a series of
 * questions about inventory limits, customer ownership and pending work orders. It then hands all
 * answers to a worker thread that runs the server-side move behind a progress dialog and
 * repopulates the caller's garments table.
 */
package obvatia.forms.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.FlagComboBox;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Takes its layout from the base selection dialog and listens to its own search fields and check
 * boxes, so a single actionPerformed and a single itemStateChanged route events by their source
 * component.
 */
public class MoveUniqueItemsDialog extends ABSSelectionDialog implements ActionListener, ItemListener {

    private ABSResourceBundle res;
    private JLabel lblCustomerFrom;
    private JABSRedisplayField txtCustomerFrom;
    private JLabel lblWempFrom;
    private JABSRedisplayField txtWearerFrom;
    private JABSRedisplayField txtEmpFrom;
    private JLabel lblDepartmentFrom;
    private JABSRedisplayField txtDepartmentFrom;
    private JLabel lblInfoFrom;
    private JABSRedisplayField txtFunctionFrom;
    private JABSRedisplayField txtBankLockerFrom;
    private JLabel lblUniqueItems;
    private JABSRedisplayField txtUniqueItems;
    private JLabel lblProduct;
    private JABSRedisplayField txtProduct;
    private JLabel lblSizeDefinition;
    private JABSRedisplayField txtSizeDefinition;
    private JLabel lblFinishingMethod;
    private JABSRedisplayField txtFinishingMethod;
    private JABSFaddingLabel titleMoveTo;
    private JLabel lblCustomerTo;
    private JABSCustomerSearchField srfCustomerTo;
    private JLabel lblWempTo;
    private JABSWearerEmploymentSearchField srfWearerTo;
    private JABSRedisplayField txtEmpTo;
    private JLabel lblDepartmentTo;
    private JABSRedisplayField txtDepartmentTo;
    private JLabel lblInfoTo;
    private JABSRedisplayField txtFunctionTo;
    private JABSRedisplayField txtBankLockerTo;
    private JLabel lblFinishingMethodTo;
    private JABSCheckBox cbChangeTo;
    private FinishingMethodComboBox cmbFinishingMethod;
    private JLabel lblCustomerOwnedTo;
    private JABSCheckBox cbChangeToCOG;
    private JLabel lblReasonCode;
    private ReasonCodeComboBox cmbReasonCode;
    private JLabel lblUniqueItemsTo;
    private JABSCheckBox cbPutFlag;
    private FlagComboBox cmbFlag;
    private JGenerationProgress progressDlg;
    private GarmentPerWearerTable garmentsTable;
    /**
     * Not read or written by any method shown here.
     */
    private Wearer wearer;
    private WearerEmployment wearerEmploymentFrom;
    /**
     * Inventory line of the first selected item; fillDefaults and every product, size and
     * finishing method lookup in actionOk take it as the inventory that all selected items share.
     */
    private WearerInventory wearerInventoryFrom;
    /**
     * Raw list of UniqueItemNonPool objects supplied by the caller; null when the default
     * constructor is used, in which case the source fields stay empty.
     */
    private ArrayList uniqueItems;
    /**
     * Customer ID for which the finishing method combo was last loaded; -1 means never, so the
     * first real customer always triggers a load in actionChangeTo.
     */
    private long prevCustID = -1;
    /**
     * Source customer's ID, set by fillDefaults and compared in actionPerformed to decide whether
     * a lone finishing method should be preselected.
     */
    private long fromCustID = -1;
    /**
     * Read in initializeMainPanel to choose which dialog codes the flag combo offers; 0 when the
     * setting cannot be read.
     */
    private int settingMoveWearerAllowedFlags;

    /**
     * Opens over the main frame with no source data, so fillDefaults is skipped and every source
     * field stays blank.
     */
    public MoveUniqueItemsDialog() {
        this(MainFrame.getInstance(), null, null, null);
    }

    /**
     * Reloads the source employment and the first item's inventory from the server rather than
     * trusting the passed objects, so the displayed data is current.
     */
    public MoveUniqueItemsDialog(Frame f, WearerEmployment weFrom, GarmentPerWearerTable garmentsTable, ArrayList uniqueItems) {
        super(f);
        this.setTitle(res.getString("titleMoveUniqueItems_Text"));
        this.garmentsTable = garmentsTable;
        this.wearerEmploymentFrom = weFrom;
        this.uniqueItems = uniqueItems;
        // These listeners attach to components built in initializeMainPanel, so that method must
        // have run before this point or the fields are still null.
        srfCustomerTo.addActionListener(this);
        srfWearerTo.addActionListener(this);
        cbChangeTo.addItemListener(this);
        cbPutFlag.addItemListener(this);
        try {
            if (weFrom != null) {
                // Replaces the caller's employment with a server copy prepared for this move;
                // fillDefaults reads wearer, department, function and locker data from this copy.
                this.wearerEmploymentFrom = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmploymentForMovingUniqueItems(weFrom.getID());
            }
            if (uniqueItems != null && uniqueItems.size() > 0) {
                // Only the first item's inventory is loaded; the dialog treats all selected items
                // as coming from that one inventory line.
                wearerInventoryFrom = ProxyAppServer.getInstance().getGarmentMgr().getWearerInventory(((UniqueItemNonPool) uniqueItems.get(0)).getWearerInventory().getID());
            }
            if (wearerEmploymentFrom != null) {
                fillDefaults();
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Error"));

        }
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * Fills the read-only source section and primes the destination section with the source
     * customer, so a move inside the same customer needs only a wearer choice.
     */
    private void fillDefaults() {
        Customer cust = wearerEmploymentFrom.getWearer().getCustomer();
        // The finishing method option starts unchecked and locked; actionPerformed enables it once
        // a destination customer is chosen.
        cbChangeTo.setSelected(false);
        cbChangeTo.setEnabled(false);
        cmbFinishingMethod.setEnabled(false);
        cmbFlag.setEnabled(false);
        fromCustID = cust.getID();
        
        txtCustomerFrom.setText("" + cust.getNumber(), cust.getName());
        txtWearerFrom.setText("" + wearerEmploymentFrom.getWearer().getWearerNumber(), wearerEmploymentFrom.getWearer().getFullName());
        txtEmpFrom.setText("" + wearerEmploymentFrom.getSequenceNumber());
        txtDepartmentFrom.setText("" + wearerEmploymentFrom.getDistributionPoint().getDepartment().getNumber(), wearerEmploymentFrom.getDistributionPoint().getDepartment().getDescription());

        // Function and locker fields are optional on the employment, so each is filled only when
        // present and otherwise keeps its empty default.
        if (wearerEmploymentFrom.getWearerFunction() != null) {
            txtFunctionFrom.setText(wearerEmploymentFrom.getWearerFunction().getCode(), wearerEmploymentFrom.getWearerFunction().getDescription());
        }
        // Locker, garment dispenser and delivery point are tried in that order and the first one
        // present is shown, with the label text switched to match it.
        if (wearerEmploymentFrom.getLocker() != null) {
            lblInfoFrom.setText(res.getString("Function_Bank_Locker"));
            txtBankLockerFrom.setText(wearerEmploymentFrom.getLocker().getBank(), wearerEmploymentFrom.getLocker().getLocker());
        } else if (wearerEmploymentFrom.getGarmentDispenser() != null) {
            lblInfoFrom.setText(res.getString("Function_GarmentDispenser"));
            txtBankLockerFrom.setText(wearerEmploymentFrom.getGarmentDispenser().getCode(), wearerEmploymentFrom.getGarmentDispenser().getDescription());
        } else if (wearerEmploymentFrom.getDeliveryPoint() != null) {
            lblInfoFrom.setText(res.getString("Function_DeliveryPoint"));
            txtBankLockerFrom.setText(wearerEmploymentFrom.getDeliveryPoint().getCode(), wearerEmploymentFrom.getDeliveryPoint().getDescription());
        }
        // Several items show the translated "multiple" text; a single item shows its own primary
        // ID.
        if (uniqueItems != null && uniqueItems.size() > 1) {
            txtUniqueItems.setText(res.getString("multiple"));
        } else {
            UniqueItemNonPool ui = (UniqueItemNonPool) uniqueItems.get(0);
            txtUniqueItems.setText(ui.getPrimaryID());
        }
        // Product, size and finishing method come from the source inventory, and their
        // descriptions are read in the current user language.
        txtProduct.setText(wearerInventoryFrom.getProduct().getCode(), wearerInventoryFrom.getProduct().getDescription(ABSSettings.getCurrentLanguage()) + "");
        txtSizeDefinition.setText(wearerInventoryFrom.getSizeDefinition().getCode(), wearerInventoryFrom.getSizeDefinition().getDescription(ABSSettings.getCurrentLanguage()) + "");
        txtFinishingMethod.setText(wearerInventoryFrom.getFinishingMethod().getCode(), wearerInventoryFrom.getFinishingMethod().getDescription(ABSSettings.getCurrentLanguage()) + "");
        // Presets the destination customer to the source customer and unlocks wearer selection
        // filtered to that customer.
        srfCustomerTo.setPersistentObject(cust);
        this.setWearerEmploymentSelectionEnabled(srfCustomerTo.getPersistentObject() != null);
        

    }

    /**
     * Builds every component of the dialog and lays them out in a five-column grid: labels in
     * column 1, values spanning columns 2 to 5.
     */
    public void initializeMainPanel() throws Exception {
        try {
            // A missing or unreadable setting is logged and treated as 0, so the flag combo still
            // gets a list.
            settingMoveWearerAllowedFlags = ProxyAppServer.getInstance().getIntegerSettingValue("MOVEWEARERALLOWEDFLAGS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            settingMoveWearerAllowedFlags = 0;
        }   
        // The resource bundle is created here, so every res lookup in this class depends on this
        // method having run first.
        res = ABSResourceBundle.getBundle("MoveUniqueItemsForm_Res");
        lblCustomerFrom = new JLabel(res.getString("lblCustomerFrom_Text"));
        txtCustomerFrom = new JABSRedisplayField();

        lblWempFrom = new JLabel(res.getString("Wearer_Employment"));
        txtWearerFrom = new JABSRedisplayField();
        txtWearerFrom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        txtEmpFrom = new JABSRedisplayField();
        txtEmpFrom.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

        lblDepartmentFrom = new JLabel(res.getString("Department"));
        txtDepartmentFrom = new JABSRedisplayField();

        lblInfoFrom = new JLabel(res.getString("Function_Bank_Locker"));
        txtFunctionFrom = new JABSRedisplayField();
        txtFunctionFrom.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        txtBankLockerFrom = new JABSRedisplayField();
        txtBankLockerFrom.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

        lblUniqueItems = new JLabel(res.getString("lblUniqueItems"));
        txtUniqueItems = new JABSRedisplayField();

        lblProduct = new JLabel(res.getString("Product"));
        txtProduct = new JABSRedisplayField();

        lblSizeDefinition = new JLabel(res.getString("Size"));
        txtSizeDefinition = new JABSRedisplayField();

        lblFinishingMethod = new JLabel(res.getString("Finishing_Method"));
        txtFinishingMethod = new JABSRedisplayField();

        titleMoveTo = new JABSFaddingLabel();
        titleMoveTo.setText(res.getString("titleMoveTo_Text"));

        lblCustomerTo = new JLabel(res.getString("lblCustomerTo_Text"));
        srfCustomerTo = new JABSCustomerSearchField();
        // Destination customers are limited to active ones within the current business unit.
        srfCustomerTo.setFilterForActive(true);
        srfCustomerTo.setFilterForBusinessUnit(true);


        lblWempTo = new JLabel(res.getString("Wearer_Employment"));
        srfWearerTo = new JABSWearerEmploymentSearchField();
        srfWearerTo.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        srfWearerTo.setFilterForActive(true);
        lblWempTo.setLabelFor(srfWearerTo);

        txtEmpTo = new JABSRedisplayField();
        txtEmpTo.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

        lblDepartmentTo = new JLabel(res.getString("Department"));
        txtDepartmentTo = new JABSRedisplayField();

        lblInfoTo = new JLabel(res.getString("Function_GarmentDispenser"));
        txtFunctionTo = new JABSRedisplayField();
        txtFunctionTo.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
        txtBankLockerTo = new JABSRedisplayField();
        txtBankLockerTo.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

        lblFinishingMethodTo = new JLabel(res.getString("Finishing_Method"));
        cbChangeTo = new JABSCheckBox(res.getString("Change_to"));
        cmbFinishingMethod = FinishingMethodComboBox.createComboBox();
        cmbFinishingMethod.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        lblFinishingMethodTo.setLabelFor(cmbFinishingMethod);
        
        lblCustomerOwnedTo = new JLabel(res.getString("Customer_Owned"));
        cbChangeToCOG = new JABSCheckBox(res.getString("Change_to_COG"));
        
        lblReasonCode = new JLabel(res.getString("Reason_Code"));
        // The reason code list is restricted to codes for the "Wearer" context.
        cmbReasonCode = ReasonCodeComboBox.createComboBoxForGarment("Wearer");
        lblReasonCode.setLabelFor(cmbReasonCode);
        
        lblUniqueItemsTo = new JLabel(res.getString("Unique_Items"));
        cbPutFlag = new JABSCheckBox(res.getString("Put_Flag"));
        cmbFlag = FlagComboBox.createComboBox();
        
        // Candidate dialog codes for the flag list; the setting picks the first, the second or
        // both.
        ArrayList dialogCodes = new ArrayList();
        dialogCodes.add("GarmentsPerWearer");
        dialogCodes.add("UniqueItem");
        
        
        // Setting 0 offers only GarmentsPerWearer flags, 1 only UniqueItem flags, 2 both; any
        // other value leaves the flag combo without a refresh.
        if (settingMoveWearerAllowedFlags == 0)
            cmbFlag.refresh(1, (String) dialogCodes.get(0), true);
        else if (settingMoveWearerAllowedFlags == 1)
            cmbFlag.refresh(1, (String) dialogCodes.get(1), true);
        else if (settingMoveWearerAllowedFlags == 2)    
            cmbFlag.refresh(1, dialogCodes, true);
        
        
        

        // Each row holds a label and its value fields; two fields sharing a row split the
        // remaining columns with equal horizontal weight 0.5.
        mainPanel = new ABSGridBagPanel();
        int row = 1;
        mainPanel.addComponent(lblCustomerFrom, row, 1);
        mainPanel.addFilledComponent(txtCustomerFrom, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblWempFrom, row, 1);
        mainPanel.addComponent(txtWearerFrom, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        mainPanel.addComponent(txtEmpFrom, row, 5, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        row++;
        mainPanel.addComponent(lblDepartmentFrom, row, 1);
        mainPanel.addFilledComponent(txtDepartmentFrom, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblInfoFrom, row, 1);
        mainPanel.addComponent(txtFunctionFrom, row, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        mainPanel.addComponent(txtBankLockerFrom, row, 4, 2, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        row++;
        mainPanel.addComponent(lblUniqueItems, row, 1);
        mainPanel.addFilledComponent(txtUniqueItems, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblProduct, row, 1);
        mainPanel.addFilledComponent(txtProduct, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblSizeDefinition, row, 1);
        mainPanel.addFilledComponent(txtSizeDefinition, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblFinishingMethod, row, 1);
        mainPanel.addFilledComponent(txtFinishingMethod, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        // Section heading spanning all five columns separates the source block above from the
        // destination block below.
        mainPanel.addFilledComponent(titleMoveTo, row, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblCustomerTo, row, 1);
        mainPanel.addFilledComponent(srfCustomerTo, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblWempTo, row, 1);
        mainPanel.addComponent(srfWearerTo, row, 2, 3, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        mainPanel.addComponent(txtEmpTo, row, 5, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        row++;
        mainPanel.addComponent(lblDepartmentTo, row, 1);
        mainPanel.addFilledComponent(txtDepartmentTo, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        mainPanel.addComponent(lblInfoTo, row, 1);
        mainPanel.addComponent(txtFunctionTo, row, 2, 2, 1, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        mainPanel.addComponent(txtBankLockerTo, row, 4, 2, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
        row++;
        mainPanel.addComponent(lblFinishingMethodTo, row, 1);
        mainPanel.addComponent(cbChangeTo, row, 2);
        mainPanel.addFilledComponent(cmbFinishingMethod, row, 3, 3, 1, GridBagConstraints.HORIZONTAL);
        row++;
        
        mainPanel.addComponent(lblCustomerOwnedTo, row, 1);
        mainPanel.addComponent(cbChangeToCOG, row, 2, 2, 1);
        // Empty spacer in column 4 with a spin field's width keeps the customer-owned row aligned
        // with the rows around it.
        JLabel dummyT = new JLabel("       ");
        dummyT.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);
        mainPanel.addComponent(dummyT, row, 4);
        row++;
        
        mainPanel.addComponent(lblReasonCode, row, 1);
        mainPanel.addFilledComponent(cmbReasonCode, row, 2, 4, 1, GridBagConstraints.HORIZONTAL);
        row++;
        
        mainPanel.addComponent(lblUniqueItemsTo, row, 1);
        mainPanel.addComponent(cbPutFlag, row, 2);
        mainPanel.addFilledComponent(cmbFlag, row, 3, 3, 1, GridBagConstraints.HORIZONTAL);
        row++;
        // Resets the destination info label to the locker text; actionWearerEmployment switches it
        // when a destination employment is chosen.
        lblInfoTo.setText(res.getString("Function_Bank_Locker"));

    }

    /**
     * Validates the choices in a fixed order, stopping with false at the first failed check, and
     * gathers the user's answers into flags for the move. Checks come before questions, so a
     * blocking error never follows a question the user already answered. It returns true once the
     * worker thread has started, without waiting for the move to finish.
     */
    public boolean actionOk() {
        // Collects item IDs for the server calls and counts free extra garments, because
        // circulating and free-of-charge stock have separate limits.
        ArrayList ids = new ArrayList();
        Iterator it = uniqueItems.iterator();
        UniqueItemNonPool uinp = new UniqueItemNonPool();
        int freeOfChargeQty = 0;
        while (it.hasNext()) {
            uinp = (UniqueItemNonPool) it.next();
            ids.add(uinp.getID());
            if (uinp.isFreeExtraGarment()) {
                freeOfChargeQty += 1;
            }
        }
        int noOfItemsToBeMoved = uniqueItems.size();
        // Splits the move into circulating and free quantities; for example 5 items with 2 free
        // extras give circInventoryQty 3 and freeOfChargeQty 2.
        int circInventoryQty = noOfItemsToBeMoved - freeOfChargeQty;
        boolean increaseMaxInventory = false;
        boolean inactivateSourceWearerInventory = false;
        boolean reduceMaxInvetory = false;
        WearerInventory destWearerInventory = null;
        FinishingMethod destFinishingMethod = null;
        long reasonCodeID = -1;
        long flagID = -1;
        ArrayList pendingWO = null;

        try {
            if (!srfCustomerTo.isFilled()) {
                JOptionPane.showMessageDialog(this, res.getString("Customer_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!srfWearerTo.isFilled()) {
                JOptionPane.showMessageDialog(this, res.getString("Wearer_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (cbChangeTo.isSelected() && !cmbFinishingMethod.isFilled()) {
                JOptionPane.showMessageDialog(this, res.getString("Finishing_Method1"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
             if (!cmbReasonCode.isFilled()) {
                JOptionPane.showMessageDialog(this, res.getString("Reason_Code_should_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
             else
                reasonCodeID = ((ReasonCode)cmbReasonCode.getSelectedItem()).getID();
            
            if (cbPutFlag.isSelected() && !cmbFlag.isFilled()) {
                JOptionPane.showMessageDialog(this, res.getString("Flag_should_be_filled"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            
            // The flag ID stays -1 unless the flag box is ticked and a flag is chosen, telling the
            // server not to attach a flag.
            flagID = -1;
            if (cbPutFlag.isSelected() && cmbFlag.isFilled()){
                flagID = ((Flag)cmbFlag.getSelectedItem()).getID();
            }

            // Moving items to the employment they already belong to is refused.
            if (srfWearerTo.getPersistentObject().getID() == wearerEmploymentFrom.getID()) {
                JOptionPane.showMessageDialog(this, res.getString("You_should_select_a"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Looks for an existing inventory line at the destination employment with the same
            // product and size; null means the server will have to create one.
            destWearerInventory = ProxyAppServer.getInstance().getGarmentMgr().getWearerInventory(srfWearerTo.getPersistentObject().getID(), wearerInventoryFrom.getProduct().getID(), wearerInventoryFrom.getSizeDefinition().getID());

            if (cbChangeTo.isSelected()) {
                destFinishingMethod = (FinishingMethod) cmbFinishingMethod.getSelectedItem();
            }

            // An existing destination line must use the effective finishing method: the newly
            // chosen one when "change to" is ticked, otherwise the source's own. For example, a
            // destination line on method 7 with no change and a source on method 3 is rejected.
            if (((destFinishingMethod != null && destWearerInventory != null) && destWearerInventory.getFinishingMethod().getID() != destFinishingMethod.getID()) || ((destFinishingMethod == null && destWearerInventory != null) && destWearerInventory.getFinishingMethod().getID() != wearerInventoryFrom.getFinishingMethod().getID())) {
                JOptionPane.showMessageDialog(this, res.getString("msgAnotherWearerInventory"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Without a destination inventory line, the destination customer needs a product list
            // entry valid today for the product, size and effective finishing method, or the move
            // is refused.
            if (destWearerInventory == null) {
                ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(srfCustomerTo.getSelectedCustomer().getID(),
                        wearerInventoryFrom.getProduct().getID(),
                        wearerInventoryFrom.getSizeDefinition().getID(),
                        destFinishingMethod == null ? wearerInventoryFrom.getFinishingMethod().getID() : destFinishingMethod.getID(),
                        ABSUtil.fromDateToLong(new Date(Calendar.getInstance().getTime().getTime())));
                if (plpc == null) {
                    JOptionPane.showMessageDialog(this, res.getString("msgNoPlpc"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            // A move across customers needs the server to confirm that the items may go to the
            // chosen customer.
            if (wearerEmploymentFrom.getWearer().getCustomer().getID() != srfCustomerTo.getSelectedCustomer().getID()) {
                boolean b = ProxyAppServer.getInstance().getScanMgr().checkRelatedCustomerForMoveUniqueItems(ids, srfCustomerTo.getSelectedCustomer().getID());
                if (!b) {
                    JOptionPane.showMessageDialog(this, res.getString("msgRelatedCustomer"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            
            // For a cross-customer move, the loop stops at the first customer-owned item and one
            // confirmation covers all of them; declining cancels the whole move.
            if (wearerEmploymentFrom.getWearer().getCustomer().getID() != srfCustomerTo.getSelectedCustomer().getID()) {
	            it = uniqueItems.iterator();
	            boolean ask = false;
	            while (!ask && it.hasNext()) {
	                ask = ((UniqueItemNonPool)it.next()).isCustomerOwned();
	            }
	            if (ask) {
	            	int answer = JOptionPane.showConfirmDialog(this, res.getString("askGarmentCustomerOwned"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
					if (answer != JOptionPane.YES_OPTION) {
						return false;
					} 
	            }
            }
            
            // Asks whether to raise the destination limits when either count would overflow; for
            // example circ 4 plus 3 moved against max 6 gives 7, which is above 6. Answering no
            // still allows the move.
            if (destWearerInventory != null && (destWearerInventory.getCircInventory() + circInventoryQty > destWearerInventory.getMaxInventory() || destWearerInventory.getFreeOfChargerQty() + freeOfChargeQty > destWearerInventory.getMaxFreeOfCharge())) {
                int answer = JOptionPane.showConfirmDialog(this, res.getString("askMaxInventory"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                    increaseMaxInventory = true;
                }
            }
            // When the move empties the source line (circ 3 plus free 2 minus 5 moved gives 0),
            // the user may make it inactive, but is asked only when no open work orders exist for
            // the destination employment, product, size and finishing method.
            if (wearerInventoryFrom.getCircInventory() + wearerInventoryFrom.getFreeOfChargerQty() - noOfItemsToBeMoved <= 0) {
                boolean b = ProxyAppServer.getInstance().getGarmentMgr().existsOpenWorkOrders(srfWearerTo.getPersistentObject().getID(),
                        wearerInventoryFrom.getProduct().getID(),
                        wearerInventoryFrom.getSizeDefinition().getID(),
                        destFinishingMethod == null ? wearerInventoryFrom.getFinishingMethod().getID() : destFinishingMethod.getID());
                if (!b) {
                    int answer = JOptionPane.showConfirmDialog(this, res.getString("askInactivateCircInventory"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                    if (answer == JOptionPane.YES_OPTION) {
                        inactivateSourceWearerInventory = true;
                    }
                }
            }
            // Offers to lower the source limits when the remaining stock would be under them; for
            // example circ 3 minus 3 moved gives 0, which is below max 6.
            if (wearerInventoryFrom.getCircInventory() - circInventoryQty < wearerInventoryFrom.getMaxInventory() || wearerInventoryFrom.getFreeOfChargerQty() - freeOfChargeQty < wearerInventoryFrom.getMaxFreeOfCharge()) {
                int answer = JOptionPane.showConfirmDialog(this, res.getString("askReduceMaxInventory"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
                if (answer == JOptionPane.YES_OPTION) {
                    reduceMaxInvetory = true;
                }
            }
            
            // Pending work orders are passed on to the move unless the user declines
            // or some of them are held by another business unit.
            pendingWO = ProxyAppServer.getInstance().getScanMgr().getAllWorkOrdersForMoveUniqueItems(wearerInventoryFrom.getID(), 
                                        srfWearerTo.getPersistentObject().getID(), destFinishingMethod == null ? wearerInventoryFrom.getFinishingMethod().getID() : destFinishingMethod.getID());
            // An empty or null list of pending work orders skips this whole block and passes the
            // list through unchanged.
            if (pendingWO != null && pendingWO.size() > 0) {
                
                ArrayList<WorkOrderLine> notAcceptedWOL = this.getNotAcceptedWOForCancelling(pendingWO);
                
                // A non-empty list means at least one order belongs to a stock room managed by
                // another business unit, and this forces the decline path.
                boolean existWoNotAcceptedForCancelling = (notAcceptedWOL != null && !notAcceptedWOL.isEmpty())?true:false;
                
                // Short-circuit: when such orders exist the question is never shown. Closing the
                // question box returns neither yes nor no, so the orders are still carried over.
                if (existWoNotAcceptedForCancelling || JOptionPane.showConfirmDialog(this, res.getString("msgTherearepending"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    if (existWoNotAcceptedForCancelling){
                        // The error names the stock room of the first blocked line, or is blank
                        // when that chain is incomplete.
                        String srCode = notAcceptedWOL.get(0) != null && notAcceptedWOL.get(0).getWorkOrder() != null && notAcceptedWOL.get(0).getWorkOrder().getProcessingStockRoom() != null ? notAcceptedWOL.get(0).getWorkOrder().getProcessingStockRoom().getCode() : "";
                        JOptionPane.showMessageDialog(this, res.getString("msgTherearepending11") + " " + srCode + " " + res.getString("msgTherearepending12"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                    // Declined pending quantities still count against the destination limit; for
                    // example circ 2 plus 3 moved plus 2 ordered gives 7, which is above max 6 and
                    // forces a raise without asking.
                    if (destWearerInventory != null) {
                        int qtyOrdered = 0;
                        Iterator<WorkOrderLine> itWO = pendingWO.iterator();
                        WorkOrderLine wolp = null;
                        while (itWO.hasNext()) {
                            wolp = itWO.next();
                            qtyOrdered += wolp.getQuantityPendingOrder();
                        }

                        if (destWearerInventory.getCircInventory() + noOfItemsToBeMoved + qtyOrdered > destWearerInventory.getMaxInventory()) {
                            increaseMaxInventory = true;
                        }
                      }
                    // Clearing the list tells the server not to carry pending work orders over to
                    // the destination.
                    pendingWO = null;
                }
            }
            // A new destination line cannot be created if the product has conversions for the
            // destination customer; either lookup returning a conversion stops the move with its
            // own message.
            if (destWearerInventory == null) {
                ProductConversion pc_from_convInThePast = ProxyAppServer.getInstance().getGarmentMgr().getProductConversionForMoveWearer(
                        srfCustomerTo.getSelectedCustomer().getID(),
                        wearerInventoryFrom.getProduct().getID(),
                        2, true);
                if (pc_from_convInThePast != null) {
                    JOptionPane.showMessageDialog(this, res.getString("msgProductConvertedNotPossibleToMove"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                ProductConversion pc_to = ProxyAppServer.getInstance().getGarmentMgr().getProductConversionForMoveWearer(
                        srfCustomerTo.getSelectedCustomer().getID(),
                        wearerInventoryFrom.getProduct().getID(),
                        0, true);
                if (pc_to != null) {
                    JOptionPane.showMessageDialog(this, res.getString("msgNoWIandProductConversion"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
            return false;
        }
        
        // Flag checks run after all questions and before the thread starts, so a failure here
        // discards the answers already given.
        if (!validateFlagAttached(uniqueItems)) {
            return false;
        }


        try {
            // The effective finishing method and a -1 destination inventory ID (none exists yet)
            // are resolved here so the thread receives plain values only.
            new MyThread(ids, wearerInventoryFrom.getID(),
                    srfCustomerTo.getSelectedCustomer().getID(),
                    srfWearerTo.getPersistentObject().getID(),
                    destFinishingMethod == null ? wearerInventoryFrom.getFinishingMethod().getID() : destFinishingMethod.getID(),
                    destWearerInventory != null ? destWearerInventory.getID() : -1,
                    increaseMaxInventory,
                    reduceMaxInvetory,
                    inactivateSourceWearerInventory, 
                    cbChangeToCOG.isSelected(),
                    reasonCodeID,
                    flagID, pendingWO).start();
            return true;
        } catch (Exception ex) {
            // A failure while starting the thread or opening the progress dialog is only logged
            // and leaves the dialog open.
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
            return false;
        }
    }
    
    
    /**
     * Returns the pending lines whose processing stock room is managed by a business unit other
     * than the current one. Lines are collected only when the WORKORDERACCESSRIGHTS setting is at
     * least 1, so with 0 the result is always empty. Lines lacking a work order, stock room or
     * managing unit are never collected.
     */
    private ArrayList<WorkOrderLine> getNotAcceptedWOForCancelling(ArrayList<WorkOrderLine> pendingWO){
        ArrayList<WorkOrderLine> notAcceptedWOL = new ArrayList<WorkOrderLine>();
        if (pendingWO == null)
            return notAcceptedWOL;
        
        int woAccessRights = ProxyAppServer.getInstance().getIntegerSettingValue("WORKORDERACCESSRIGHTS");
        
        Iterator<WorkOrderLine> itWO = pendingWO.iterator();
        WorkOrderLine wolp = null;
        while (itWO.hasNext()) {
            wolp = itWO.next();
            if (wolp.getWorkOrder() != null && wolp.getWorkOrder().getProcessingStockRoom() != null && wolp.getWorkOrder().getProcessingStockRoom().getManagedByBU() != null){
                // A work order managed by another business unit cannot be cancelled here
                if (wolp.getWorkOrder().getProcessingStockRoom().getManagedByBU().getID() != ABSSettings.getCurrentBusinessUnit().getID() && woAccessRights >= 1){
                    notAcceptedWOL.add(wolp);
                }
            }
        }
        
        return notAcceptedWOL;
    
    }

    /**
     * Refreshes the destination detail fields from the chosen employment, reloading it from the
     * server because the search field's object may lack department, function and locker data.
     */
    private void actionWearerEmployment() {
        try {
            WearerEmployment wemp = (WearerEmployment) srfWearerTo.getPersistentObject();
            // No selection clears the destination fields so they cannot show a previous
            // employment.
            if (wemp == null) {
                txtEmpTo.setText(null);
                txtDepartmentTo.setText(null);
                txtFunctionTo.setText(null);
                txtBankLockerTo.setText(null);
            } else {
                wemp = ProxyAppServer.getInstance().getGarmentMgr().getWearerEmployment(wemp.getID());
                txtEmpTo.setText("" + wemp.getSequenceNumber());
                txtDepartmentTo.setText("" + wemp.getDistributionPoint().getDepartment().getNumber(), wemp.getDistributionPoint().getDepartment().getDescription());
                if (wemp.getWearerFunction() != null) {
                    txtFunctionTo.setText(wemp.getWearerFunction().getCode(), wemp.getWearerFunction().getDescription());
                } else {
                    txtFunctionTo.setText(null);
                }
                if (wemp.getLocker() != null) {
                    lblInfoTo.setText(res.getString("Function_Bank_Locker"));
                    txtBankLockerTo.setText(wemp.getLocker().getBank(), wemp.getLocker().getLocker());
                } else if (wemp.getGarmentDispenser() != null) {
                    lblInfoTo.setText(res.getString("Function_GarmentDispenser"));
                    txtBankLockerTo.setText(wemp.getGarmentDispenser().getCode(), wemp.getGarmentDispenser().getDescription());
                } else if (wemp.getDeliveryPoint() != null) {
                    lblInfoTo.setText(res.getString("Function_DeliveryPoint"));
                    txtBankLockerTo.setText(wemp.getDeliveryPoint().getCode(), wemp.getDeliveryPoint().getDescription());
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithDialog(ex, res.getString("Error"));
        }
    }

    /**
     * Disabling also clears the wearer choice, and enabling narrows the wearer search to the
     * selected customer. Either way the destination details are redisplayed afterwards.
     */
    private void setWearerEmploymentSelectionEnabled(boolean enabled) {
        if (!enabled) {
            srfWearerTo.clearField();
        }
        srfWearerTo.setEnabled(enabled);
        if (enabled && srfCustomerTo.getSelectedCustomer() != null) {
            srfWearerTo.setCustomerToFilterFor(srfCustomerTo.getSelectedCustomer());
        } else {
            srfWearerTo.setCustomerToFilterFor(null);
        }
        actionWearerEmployment();
    }

    /**
     * Dispatches by source component because both search fields share this listener.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == srfWearerTo) {
            actionWearerEmployment();
        } else if (e.getSource() == srfCustomerTo) {
            // A new destination customer resets wearer selection, reloads finishing methods if the
            // customer changed, and re-decides the finishing method and customer-owned options.
            setWearerEmploymentSelectionEnabled(srfCustomerTo.getPersistentObject() != null);
            cbChangeTo.setEnabled(srfCustomerTo.getPersistentObject() != null);
            actionChangeTo();
            // When the destination is a different customer that allows exactly one finishing
            // method, that method is preselected and "change to" is ticked; otherwise the option
            // is unticked.
            if (((POCodeMLDescriptionTableModel) cmbFinishingMethod.getModel()).getDataArray().size() == 1 && srfCustomerTo.getSelectedCustomer() != null && fromCustID != srfCustomerTo.getSelectedCustomer().getID()) {
                cbChangeTo.setSelected(true);
                cmbFinishingMethod.setSelectedItem(cmbFinishingMethod.getItemAt(0));
            } else {
                cbChangeTo.setSelected(false);
            }
            
            if (srfCustomerTo.getSelectedCustomer() != null) {
            	// Customer-owned conversion is offered only when the destination customer's
            	// related-customer value is non-zero; the box is unticked after every customer
            	// change.
            	cbChangeToCOG.setEnabled(srfCustomerTo.getSelectedCustomer().getCustomerRelated() != 0);
            } else {
            	cbChangeToCOG.setEnabled(false);
            }
            cbChangeToCOG.setSelected(false);
        }
    }

    /**
     * Loads the finishing methods valid for the destination customer with the source product and
     * size, and skips the server call when the same customer is selected again.
     */
    private void actionChangeTo() {
        if (srfCustomerTo.getSelectedCustomer() != null && prevCustID != srfCustomerTo.getSelectedCustomer().getID()) {
            cmbFinishingMethod.refreshCheckSize(srfCustomerTo.getSelectedCustomer().getID(), wearerInventoryFrom.getProduct().getID(), wearerInventoryFrom.getSizeDefinition().getID(), false);
            prevCustID = srfCustomerTo.getSelectedCustomer().getID();
        }
    }

    /**
     * Ticking a box enables its combo; unticking also clears the selection, so actionOk sees the
     * combo as unfilled and sends no method or flag.
     */
    @Override
    public void itemStateChanged(ItemEvent ie) {
        if (ie.getSource() == cbChangeTo) {
            cmbFinishingMethod.setEnabled(ie.getStateChange() == ItemEvent.SELECTED);
            if (ie.getStateChange() == ItemEvent.DESELECTED) {
                cmbFinishingMethod.setSelectedItem(null);
            }
        }
        
        if (ie.getSource() == cbPutFlag) {
            cmbFlag.setEnabled(ie.getStateChange() == ItemEvent.SELECTED);
            if (ie.getStateChange() == ItemEvent.DESELECTED) {
                cmbFlag.setSelectedItem(null);
            }
        }
    }

    /**
     * Background worker that holds the decisions gathered by actionOk and runs the server move off
     * the dialog, reporting progress through the shared progressDlg field.
     */
    private class MyThread extends Thread implements ABSProcessListener {

        ABSResourceBundle res = ABSResourceBundle.getBundle("MoveUniqueItemsForm_Res");
        ArrayList ids;
        long sourceWearerInventoryID;
        long destCustomerID;
        long destEmploymentID;
        long destFinMethodID;
        /**
         * -1 when no destination inventory line exists and the server must create one.
         */
        long destWearerInventoryID;
        boolean increaseMaxInventory;
        boolean reduceMaxInvetory;    
        boolean inactivateSourceWearerInventory;
        boolean makeCustomerOwned;
        long reasonCodeID;
        long flagID;
        /**
         * Pending work orders to carry over; null when the user declined or some belonged to
         * another business unit.
         */
        ArrayList pendingWO;

        MyThread(ArrayList ids, long sourceWearerInventoryID, long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseDestMaxInventory, boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive, boolean makeCustomerOwned, long reasonCodeID, long flagID, ArrayList pendingWO) throws RemoteException {
            this.ids = ids;
            this.sourceWearerInventoryID = sourceWearerInventoryID;
            this.destCustomerID = destCustomerID;
            this.destEmploymentID = destEmploymentID;
            this.destFinMethodID = destFinMethodID;
            this.destWearerInventoryID = destWearerInventoryID;           
            this.increaseMaxInventory = increaseDestMaxInventory;
            this.reduceMaxInvetory = decreaseSourceMaxInventory;
            this.inactivateSourceWearerInventory = makeSourceInventoryInactive;
            this.makeCustomerOwned = makeCustomerOwned;
            this.reasonCodeID = reasonCodeID;
            this.flagID = flagID;
            this.pendingWO = pendingWO;

            // The progress dialog is opened before the thread starts, because run passes its
            // callback object to the server.
            progressDlg = new JGenerationProgress(res.getString("titleMoveUniqueItems_Text"), false, true, true);
            progressDlg.setSize(600, 300);
            progressDlg.setVisible(true);
            progressDlg.addABSProcessListener(this);
            // The callback object is named after this thread's hash code, and a separate
            // CallbackThread relays server callbacks from it to the progress dialog.
            CallbackObject callbackObj = new CallbackObject("" + this.hashCode());
            progressDlg.setCallbackObject(callbackObj);
            CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
            callbackThread.start();
        }

        public void processFinished() {
        }

        public void processStarted() {
        }

        /**
         * On success the garments table is repopulated and the progress dialog is left open; on
         * failure the progress dialog is closed and the error shown.
         */
        @Override
        public void run() {
            try {
                ProxyAppServer.getInstance().getScanMgr().moveUniqueItems(progressDlg.getCallbackObject(), ids, sourceWearerInventoryID, destCustomerID, destEmploymentID, destFinMethodID, destWearerInventoryID, increaseMaxInventory, reduceMaxInvetory, inactivateSourceWearerInventory, makeCustomerOwned, reasonCodeID, flagID, pendingWO);
                refreshGarmentsTable();
            } catch (Exception ex) {
                progressDlg.dispose();
                ExceptionHandler.handleWithDialog(ex, res.getString("Canot_move"));
            }

        }
    }

    /**
     * Collects the flags of the given unique items and lets the base dialog
     * validate their attachment.
     * 
     * @param uniqueItems the list of UniqueItemNonPool objects as ArrayList
     * @return false if the list is empty, the validation fails or an error occurs
     */
    private boolean validateFlagAttached(ArrayList uniqueItems) {
        // Collects the flags of every item in the source wearer's current employment, which the
        // base dialog then checks in one call.
        ArrayList items = new ArrayList();
        try {
            if (uniqueItems == null || uniqueItems.size() <= 0) {
                return false;
            }
            Iterator it = uniqueItems.iterator();
            while (it.hasNext()) {
                UniqueItemNonPool ui = ((UniqueItemNonPool) it.next());
                // Each item is queried on its own with the source wearer, the employment sequence
                // number and the item's inventory line.
                items.addAll(ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsFlagsPerWearer(wearerEmploymentFrom.getWearer().getID(), wearerEmploymentFrom.getSequenceNumber(), ui.getWearerInventory(), ui.getID()));
            }
            return super.validateFlagAttached(items, res);
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("Error"));
            return false;
        }
    }
    
    /**
     * Does nothing when the dialog was opened without a garments table; errors are only logged
     * because this also runs from the worker thread after the move.
     */
    public void refreshGarmentsTable() {
        try {
            if (garmentsTable != null) {
                garmentsTable.populate();
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
        }

    }
}
