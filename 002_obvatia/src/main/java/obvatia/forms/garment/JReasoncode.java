/*
 * Swing edit panel for one ReasonCode record. jbInit first calls initialize, which reads plant
 * module flags and server settings, builds the controls and leaves some of them null when their
 * module or setting is off; it then lays the controls out in tabs. mapObjectToScreen copies a
 * ReasonCode into the controls, and mapScreenToObject copies them back. Item listeners keep the
 * selected-index fields (triggerSelected, levelSelected, billingTriggerSelected) current, and
 * mapScreenToObject turns those fields into stored values. validateObject checks the combination
 * of choices, and create, store, remove and load go through the garment manager of ProxyAppServer.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.ExtStockTransType;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.models.garment.ReasoncodeTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSDescriptionsGrid;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class JReasoncode extends JABSPresentationObject {

	/**
	 * Bundle "ReasonCode_Res", loaded at the start of initialize; every label, tab title and error
	 * message on this panel is read from it, so it must be set before any component is built.
	 */
	ABSResourceBundle res;
	private JLabel lblCode;
	private JABSStringTextField txtCode;
	private JLabel lblDescription;
	private JABSDescriptionField txtDescription;
	private JLabel lblReasonGroup;
	private JABSStringTextField txtReasonGroup;
	
	private JLabel lblSortAddress;
	private JABSStringTextField txtSortAddress;
	/**
	 * Read in jbInit rather than initialize, from module "SORTINGSYSTEM"; when false the
	 * sort-address label and field are built but never laid out.
	 */
	private boolean hasSortingSystem;

	/**
	 * From setting "SETTLEMENTACTIVE", and left true if reading it fails. When true the panel has
	 * separate inventory and billing tabs and builds the billing controls; when false those
	 * controls stay null, which is why every billing access is guarded by this flag.
	 */
	private boolean settlementActive;
	protected JTabbedPane tab;
	protected JABSDescriptionsGrid descriptionsGrid;
	private JABSFaddingLabel titleInventory;
	private JLabel lblSelectable;
	private JABSCheckBox cbReasonForInventoryAdj;
	/**
	 * Re-entry guard for ChangeListenerInventory: setSelectedPage can change selections that fire
	 * property events again, and the flag stops the handler from running recursively.
	 */
	private boolean preventReEnterFromInventoryCombo;
	private JABSCheckBox cbLinenReason;
	private JABSCheckBox cbGarmentReason;

	private JABSCheckBox cbInternetSelectable;
	private JABSCheckBox cbOrPAckReason;
	private JABSCheckBox cbForResidentialServices;

	private JABSFaddingLabel lblTriggersF;
	private JLabel lblTriggers;
	private ButtonGroup buttonGroupTriggers;
	/**
	 * One radio per entry of ReasoncodeTableModel's trigger list; the array index is the value
	 * stored as the reason code's inventory trigger.
	 */
	private JABSRadioButton[] rbTriggers;
	/**
	 * Extra member of the trigger ButtonGroup that is never laid out; it is not in rbTriggers, so
	 * selecting it leaves triggerSelected unchanged.
	 */
	private JABSRadioButton rbTriggerDummy;
	private JLabel lblGarmOrdering;
	private JLabel lblSettlement;
	private JLabel lblForSpecialOrder;
	/**
	 * Index of the trigger radio selected last, kept by RBItemListenerTriggers; mapScreenToObject
	 * stores it as the inventory trigger when inventory adjustment is ticked, and stores 0
	 * otherwise.
	 */
	private int triggerSelected;
    
    private JABSFaddingLabel lblInvoiceCategory;
    /**
     * Group of four invoice-category radios (buttons 0 to 3) used when isCustomerBNL is true and
     * settlement is off; its selected value is saved as the invoice category.
     */
    private ABSRBBtnGroup rbInvoiceCategory;

	private JLabel lblReasonFor;
	private JABSFaddingLabel lblReasonForF;
	private JABSCheckBox cbFirstIssue;
	private JABSCheckBox cbAllowPrepCharges;
	private JABSCheckBox cbProcessLostItems;
	private JABSCheckBox cbCalculateRentOnStock;
	private JABSCheckBox cbPhaseInOutProducts;
	private JABSCheckBox cbCorrectDeliveryHistory;
	private JABSCheckBox cbStockReplenishment;
	private JABSFaddingLabel titleBilling;
	private JABSCheckBox cbReasonForBillingAdj;
	private boolean preventReEnterFromBillingCheckbox;
	private JLabel lblLevel;
	private ButtonGroup buttonGroupLevel;
	/**
	 * Two-entry level array: index 0 is the invoice-header level, which maps to stored invoice
	 * adjustment 1, and index 1 is the invoice-line level, which maps to 2.
	 */
	private JABSRadioButton[] rbLevel;
	/**
	 * Hidden third member of the level group, not laid out but given the level listener.
	 */
	private JABSRadioButton rbLevelDummy;
	/**
	 * 0 for header level and 1 for line level, set by RBItemListenerLevel; mapScreenToObject saves
	 * it as invoice adjustment 1 or 2.
	 */
	private int levelSelected;
	private JLabel lblBillingTriggers;
	private ButtonGroup buttonGroupBillingTriggers;
	private JABSRadioButton[] rbBillingTriggers;
	private JABSRadioButton rbBillingTriggerDummy;
	/**
	 * Index 0 to 3 of the selected billing trigger, saved as the reason code's cancel-invoice
	 * value when the level is header.
	 */
	private int billingTriggerSelected;
	private JABSCheckBox cbAffectsCurrentInvoice;
	private JABSCheckBox cbAffectsNextInvoice;
	private JABSCheckBox cbExportToHandHeld;

	private JABSCheckBox cbChargeResidualValue;
	
	private ButtonGroup buttonGroupChargeEasyCare;
	/**
	 * Pair of radios in their own group: index 0 saves charge-residual-insurance 1 (when residual
	 * value is also ticked), and index 1 saves 0.
	 */
	private JABSRadioButton[] rbChargeEasyCare;
	
	private JABSCheckBox cbChargeRestockingFee;
	private JABSCheckBox cbReasonMakeCOGUniqueItem; 
	
	private JABSCheckBox cbCustomerUndelivered; 

	private JABSCheckBox cbServiceTruck;
	private JABSCheckBox cbExcludeExcessCharge;
	/**
	 * Setting "INSCANCUSTOWNEDBUTTON", default true on failure; with useBatchJob it decides
	 * whether the COG-unique-item checkbox is laid out.
	 */
	private boolean isINSCANCUSTOWNEDBUTTON;
	/**
	 * True when setting PROCESSLOSSINSETTLEMENT is above 0 or WEEKSLOSSGRACEPERIOD is non-zero; it
	 * places the process-lost-items checkbox and ties its enabled state to the garment checkbox.
	 */
	private boolean isVisibleProcessListItems;
	private boolean useBatchJob;
	/**
	 * True when the database code equals CustomerCode.BNL ignoring case; together with no
	 * settlement it turns on the invoice-category radios.
	 */
	private boolean isCustomerBNL;
    
	/* Modules */
	private boolean hasROUTEASSISTANTmodule;
	private boolean hasRouteAssistantEU;
	private boolean hasPOSPLITmodule;
	private boolean hasCorrectionDeliveryHistory;
    
	private JABSCheckBox cbSampleIssue;
	private JABSCheckBox cbRegisterPhysical;
    
	private JABSFaddingLabel lblExtStock;
	/**
	 * Built when module HTSSTOCKTRANSACTIONS is present and settlement is off, and null otherwise;
	 * mapObjectToScreen reaches it through cbRegisterPhysical's visibility, which uses the same
	 * condition.
	 */
	ExtStockTransTypeComboBox cmbExtStockTransType;
	private JLabel lblExtStockTransType;
	private boolean hasSAMPLEmodule;
	private boolean hasHTSSTOCKTRANSACTIONSmodule;

	private JABSCheckBox cbDriverSales; 
	private boolean isDriverSales;
    
	private boolean hasRentOnStock;
	private boolean recordPassiveTruckStock;
	
	private boolean isModuleORS;
	
	private boolean hasScrutiny;
	private boolean hasCentralStock;
	private JABSFaddingLabel lblStockroom;
	
	private JABSCheckBox cbDefaultReasonForLabeling;
	private JABSCheckBox cbDefaultReasonUndoReceivePO;
	private JABSCheckBox cbDefaultReceiveSDOPush;
	
	/**
	 * Table of dialogs per reason code; mapObjectToScreen fills it by mode, and create and store
	 * save it after the record itself.
	 */
	private DialogsPerReasonCodeTable dialogsTable;
	/**
	 * Stockroom-per-business-unit table, built when module CENTRALSTOCK is present and null
	 * otherwise.
	 */
	private ReasoncodeStockPerBUTable stockTable;

	private boolean hasBM2Excess;
	private boolean hasFIXEDDELIVERYADJUSTCIRC;
	private boolean hasStockInventoryScan;	
	private JABSCheckBox cbFixedDeliveryAdjustCirc;
	private JABSCheckBox cbStockInventoryTransaction;
	/**
	 * The reason code that already holds the fixed-delivery circulation-adjust flag, fetched in
	 * load or on demand in checkFixedDeliveryReasonCode; another record may not take the flag
	 * while this is set.
	 */
	private ReasonCode fixedDeliveryRC;
	
	boolean hasPWBBASIS;
	private JABSCheckBox cbMainOrder;

	private JABSCheckBox cbExcludeScrutinyCheck;
	private boolean hasBKLINTERMAINORDERS;
	/**
	 * Integer setting ACTIVATEMAINORDER; the main-order checkbox is laid out, mapped and enabled
	 * when this equals 1 and module BKLINTERNETMAINORDERS is present.
	 */
	private int ssACTIVATEMAINORDER;
	private JABSCheckBox cbChargeEmblem;
	
	private JABSFaddingLabel lblMiscellaneous;
	
	private JLabel lblPurchaseOrderPriority;
	/**
	 * Built when module POSPLIT or ADVANCEDPURCHASING is present and null otherwise;
	 * validateObject requires a selection whenever it exists.
	 */
	protected OrderPriorityComboBox cmbPurchaseOrderPriority;

	private JABSCheckBox cbCancelORPackDelNote;
    private JABSCheckBox cbPLPCSupplierForExternalOrder;
    
    private boolean hasEasyCare;
    private boolean isAUS;
    
    private boolean hasPhaseInOutPLPC;
    private boolean hasAdvancedPurchasing;
    private boolean hasProductConversionWizard;
    private JABSCheckBox cbAdjustLoss;
    private JABSCheckBox cbAdjustReturned;

	/**
	 * Creates new form reason code panel
	 */
	public JReasoncode() {
		// Starts from an empty ReasonCode so getCurrentObject is never null for the listeners.
		// addListeners dereferences controls that initialize creates, so jbInit must already have
		// run when this body executes.
		setCurrentObject(new ReasonCode());
		addListeners();
	}
	
    /**
     * Initialize listeners
     */
	protected void addListeners() {
		// One enabler instance is shared by several checkboxes. A PropertyChangeListener on a
		// Swing component fires for any bound property change, not just selection, so enabling or
		// relabelling a box also recomputes the dependent states.
		InventoryCheckboxEnabler inventoryCheckboxEnabler = new InventoryCheckboxEnabler();
		cbReasonForInventoryAdj.addPropertyChangeListener(new ChangeListenerInventory());
		cbLinenReason.addPropertyChangeListener(inventoryCheckboxEnabler);
		cbGarmentReason.addPropertyChangeListener(inventoryCheckboxEnabler);
		cbInternetSelectable.addPropertyChangeListener(inventoryCheckboxEnabler);

		RBItemListenerTriggers rbItemListenerTriggers = new RBItemListenerTriggers();
		for (int i=0; i<ReasoncodeTableModel.getTriggerLength(); i++) {
            if(i!=7 && i!=8) { // Triggers 7 and 8 get no listener
                rbTriggers[i].addItemListener(rbItemListenerTriggers);
            }
		}
		// The dummy shares the trigger listener, but the listener's index search never matches it,
		// so the stored trigger is kept when it is selected.
		rbTriggerDummy.addItemListener(rbItemListenerTriggers);
		
		cbFirstIssue.addPropertyChangeListener(inventoryCheckboxEnabler);
		cbAllowPrepCharges.addPropertyChangeListener(inventoryCheckboxEnabler);
		cbChargeResidualValue.addPropertyChangeListener(inventoryCheckboxEnabler);
		cbChargeRestockingFee.addPropertyChangeListener(inventoryCheckboxEnabler);

		// The billing controls exist when settlement is active, so their listeners are attached
		// inside this branch.
		if (settlementActive) {
			cbReasonForBillingAdj.addPropertyChangeListener(new ChangeListenerInventory());
			RBItemListenerLevel rbItemListenerLevel = new RBItemListenerLevel();
			rbLevel[0].addItemListener(rbItemListenerLevel);
			rbLevel[1].addItemListener(rbItemListenerLevel);
			rbLevelDummy.addItemListener(rbItemListenerLevel);

			RBItemListenerBillingTriggers rbItemListenerBillingTriggers = new RBItemListenerBillingTriggers();
			for (int j=0; j<getBillingTriggersLength(); j++) {
				rbBillingTriggers[j].addItemListener(rbItemListenerBillingTriggers);
			}
			rbBillingTriggerDummy.addItemListener(rbItemListenerBillingTriggers);

            BillingCheckboxEnabler billingCheckboxEnabler = new BillingCheckboxEnabler();
            cbAffectsCurrentInvoice.addPropertyChangeListener(billingCheckboxEnabler);
            cbAffectsNextInvoice.addPropertyChangeListener(billingCheckboxEnabler);
            // cbAdjustLoss and cbAdjustReturned are created when a route-assistant module is
            // present, so they are wired under the same condition.
            if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
                cbAdjustLoss.addPropertyChangeListener(billingCheckboxEnabler);
                cbAdjustReturned.addPropertyChangeListener(billingCheckboxEnabler);
            }
		}	
		
		// The box is visible when FIXEDDELIVERYADJUSTCIRC is present and settlement is off. Its
		// action listener undoes a tick when checkFixedDeliveryReasonCode finds another reason
		// code that already holds the flag.
		if (cbFixedDeliveryAdjustCirc.isVisible()) {
			cbFixedDeliveryAdjustCirc.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					if (cbFixedDeliveryAdjustCirc.isSelected() && !checkFixedDeliveryReasonCode()) {
						cbFixedDeliveryAdjustCirc.setSelected(false);
					}
				}
			});
			cbSampleIssue.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Same rule as in mapObjectToScreen: the fixed-delivery box is usable when
					// trigger 3 is not selected and sample issue is ticked.
					cbFixedDeliveryAdjustCirc.setEnabled(!rbTriggers[3].isSelected() && cbSampleIssue.isSelected());
				}
			});
		}

	    if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
			cbExportToHandHeld.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Unticking export-to-handheld clears both adjust flags. It then re-runs
					// enableSecondPage so they are disabled too, since that method enables them
					// only when export is ticked; enableSecondPage returns at once without
					// settlement, and the null check covers the missing billing box.
					if (!cbExportToHandHeld.isSelected()) {
						cbAdjustLoss.setSelected(false);
						cbAdjustReturned.setSelected(false);
					}
					enableSecondPage(cbReasonForBillingAdj != null && cbReasonForBillingAdj.isSelected());
				}
			});
	    }

	}
	
	/**
	 * Abstract method which maps the object into the screen fields
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		ReasonCode rc = (ReasonCode) po;
		// In mode 1 the invoice category on the object is reset to 0 before anything is shown, so
		// the radios start on the first value.
		if (getMode() == 1)
		    rc.setInvoiceCategory(0);
		txtCode.setText(rc.getCode());
		txtDescription.setDescriptionObject(rc.getDescription(ABSSettings.getCurrentLanguage()));
		
		boolean firstPageActive = false;
		
		// The inventory page is active when any of the four selectable flags is set or the record
		// has no database ID yet (ID 0 or below). Example: saved ID 42 with no flags and invoice
		// adjustment 2 gives inventory off and billing on.
		if (rc.isGarmentReason() || rc.isLinenReason() || rc.isPackReason() || rc.isResidentialReason() || rc.getID()<=0) {
			firstPageActive = true;
		}
		// setSelectedPage runs before the checkbox is ticked. Without settlement it disables the
		// inventory checkbox, which stays ticked from initialize.
		setSelectedPage(firstPageActive);
		cbReasonForInventoryAdj.setSelected(firstPageActive);
		
		cbLinenReason.setSelected(rc.isLinenReason());
		cbGarmentReason.setSelected(rc.isGarmentReason());
		cbInternetSelectable.setSelected(rc.isInternetSelectable());

		// ORS
		if (isModuleORS) {
			cbOrPAckReason.setSelected(rc.isPackReason());
			cbCancelORPackDelNote.setSelected(rc.isCancelORPackDelNote());
		}
		
		if (hasPWBBASIS) cbForResidentialServices.setSelected(rc.isResidentialReason());
		try {
		    // The stored trigger is the array index; selecting it fires RBItemListenerTriggers, so
		    // triggerSelected follows the loaded record. A negative value or one past the array
		    // end lands in the catch.
		    rbTriggers[rc.getInventoryTrigger()].setSelected(true);
		}
		catch (Exception ex) {
			// Stored trigger is out of range, fall back to the first one
			rbTriggers[0].setSelected(true);
		}
		cbFirstIssue.setSelected(rc.isFirstIssue());
		cbAllowPrepCharges.setSelected(rc.isAllowPrepCharges());
		cbChargeResidualValue.setSelected(rc.isChargeResidualValue());
		cbChargeRestockingFee.setSelected(rc.isChargeRestockingFee());
		cbReasonMakeCOGUniqueItem.setSelected(rc.isReasonMakeCOGUniqueItem());
		cbDefaultReasonForLabeling.setSelected(rc.isDefaultReasonForLabeling());
		// Once a record is the default for labeling the box is locked, except in mode 4. Otherwise
		// it is re-enabled unless the access level is 1.
		if(rc.isDefaultReasonForLabeling() && getMode()!=4) {
			cbDefaultReasonForLabeling.setEnabled(false);
		}
		else if (getAccessLevel() != 1)
			cbDefaultReasonForLabeling.setEnabled(true);
		cbDefaultReasonUndoReceivePO.setSelected(rc.isDefaultReasonUndoReceivePO());
		// The undo-receive and SDO-push defaults follow a similar rule: a ticked default cannot be
		// unticked here except in modes 1 and 4.
		cbDefaultReasonUndoReceivePO.setEnabled(!rc.isDefaultReasonUndoReceivePO() || getMode()==1 || getMode()==4 );
		cbDefaultReceiveSDOPush.setSelected(rc.isDefaultReceiveSDOPush());
		cbDefaultReceiveSDOPush.setEnabled(!rc.isDefaultReceiveSDOPush() || getMode()==1 || getMode()==4 );
		cbPhaseInOutProducts.setSelected(rc.isPhaseInOutProducts());
		cbCorrectDeliveryHistory.setSelected(rc.isCorrectDeliveryHistory());
		cbStockReplenishment.setSelected(rc.isStockReplenishmentReason());
		cbProcessLostItems.setSelected(rc.isProcessLostItems());
		// Process-lost-items is usable when the garment box is ticked; InventoryCheckboxEnabler
		// applies the same rule on later changes.
		if (isVisibleProcessListItems)
			cbProcessLostItems.setEnabled(cbGarmentReason.isSelected());

		// Any non-zero invoice adjustment means the billing page is active. 1 selects header level
		// and uses cancel-invoice as the billing trigger index; 2 selects line level with its
		// current and next invoice flags.
		boolean secondPageActive = rc.getInvoiceAdjustment() != 0;
		if (settlementActive) cbReasonForBillingAdj.setSelected(secondPageActive);
		if (settlementActive) {
			if (secondPageActive) {
				switch (rc.getInvoiceAdjustment()) {
				case 1:
					rbLevel[0].setSelected(true);
					try {
					    // A cancel-invoice value outside 0 to 3 is printed and leaves the trigger
					    // selection as it was; setSelectedPage may already have defaulted trigger
					    // 0.
					    rbBillingTriggers[rc.getCancelInvoice()].setSelected(true);
					} catch (java.lang.IndexOutOfBoundsException ex) {
						ex.printStackTrace();
					}
					break;
				case 2:
					rbLevel[1].setSelected(true);
					cbAffectsCurrentInvoice.setSelected(rc.isAffectCurrentInvoice());
					cbAffectsNextInvoice.setSelected(rc.isAffectNextInvoice());
					if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
					    cbAdjustLoss.setSelected(rc.isAdjustLoss());
                        cbAdjustReturned.setSelected(rc.isAdjustReturned());
					}
					break;
				default:
					// Any other non-zero adjustment value falls back to header level.
					if (cbReasonForBillingAdj.isSelected()) { rbLevel[0].setSelected(true); }
					break;
				}
			}
		}
		cbExportToHandHeld.setSelected(rc.isExportToHandHeld());

		// The invoice-category radios are in use for BNL without settlement; in every other setup
		// the group is shown at value 0 and is never saved.
		if (isCustomerBNL && !settlementActive) {
			rbInvoiceCategory.setEnabled(cbChargeResidualValue.isSelected());
        	rbInvoiceCategory.setSelectedValue(rc.getInvoiceCategory());
        } else rbInvoiceCategory.setSelectedValue(0);

		// The main field gets the description for the current language, and the grid receives the
		// list getForeignDescriptions returns for that language.
		ArrayList foreignDesc = (ArrayList) rc.getForeignDescriptions(ABSSettings.getCurrentLanguage());
		descriptionsGrid.setAllDescriptions(foreignDesc);
		
		// The guard matches the one under which cbCustomerUndelivered is created, since it is null
		// otherwise.
		if ((hasROUTEASSISTANTmodule || hasRouteAssistantEU) && !settlementActive) cbCustomerUndelivered.setSelected(rc.isCustomerUndelivered());

		// The pages are enabled after every box is set, because their rules read current
		// selections, for example residual value for the easy-care radios and garment for
		// COG-unique-item.
		enableFirstPage(firstPageActive);
		enableSecondPage(secondPageActive);
		
		// In mode 1 the easy-care radios are not set from the object; enableFirstPage has already
		// picked radio 0 if neither was selected.
		if (getMode() != 1){
			if (rc.getChargeResidualInsurance() == 1){
				rbChargeEasyCare[0].setSelected(true); 
            } else {
				rbChargeEasyCare[1].setSelected(true);
			}
		}
			
		// Visibility was fixed in initialize from module and setting flags, so it stands in for
		// those flags here.
		if (cbSampleIssue.isVisible()) cbSampleIssue.setSelected(rc.isSampleIssue());
		
		if (cbRegisterPhysical.isVisible()) {
			cbRegisterPhysical.setSelected(rc.isRegPhysicalStockTrans());
			cmbExtStockTransType.setSelectedItem(rc.getExtStockTransType());
		}
		
		txtReasonGroup.setText(rc.getReasonGroup());
		txtSortAddress.setText(rc.getSortAddress());
		if (cbDriverSales.isVisible()) cbDriverSales.setSelected(rc.isDriverSales());
		
		if (cbCalculateRentOnStock.isVisible()){
		    // Modes 1 and 6 always show rent-on-stock unticked, whatever the object holds.
		    if (getMode()!=1 && getMode()!=6) cbCalculateRentOnStock.setSelected(rc.isCalculateRentOnStock());
		    else cbCalculateRentOnStock.setSelected(false);
		}
		
		if (cbServiceTruck.isVisible()) {
			cbServiceTruck.setEnabled(cbReasonForInventoryAdj.isSelected());
			cbServiceTruck.setSelected(rc.isServiceTruck());
		}
		if (cbExcludeExcessCharge.isVisible()){
			cbExcludeExcessCharge.setSelected(rc.isExcludeExcessCharge());
		}
		
		if (cbFixedDeliveryAdjustCirc.isVisible()) {
			// The stored circulation-adjust flag is shown only in modes 2 and 3; in any other mode
			// the box starts unticked.
			cbFixedDeliveryAdjustCirc.setSelected(getMode()==2 || getMode()==3 ? rc.isAdjustCircFromFixedDelivery() : false);
			cbFixedDeliveryAdjustCirc.setEnabled(rc.getInventoryTrigger() != 3 && rc.isSampleIssue());
		}
		
	    if (hasCentralStock) {
            // The table is cleared first so a failed load leaves it empty rather than showing the
            // previous record's stockrooms; the failure goes to ExceptionHandler.
            stockTable.clearTable();
            ArrayList stockrooms = null;
            try {
	            stockrooms = ProxyAppServer.getInstance().getGarmentMgr().loadAllWithBU(rc.getID());
	            stockTable.populate(stockrooms);
            } catch(Exception e) {
            	ExceptionHandler.handle(e);
            }
	    }
	    
	    if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1){
	    	cbMainOrder.setSelected(rc.isReasonForMainOrder());
			// Main order is usable when web-selectable is ticked, the same rule the
			// cbInternetSelectable action listener enforces.
			cbMainOrder.setEnabled(rc.isInternetSelectable());
	    }
	    // The dialogs table is refilled with flag false in modes 2 and 3 and true in modes 1 and
	    // 4; other modes leave it empty, and a population failure is silently ignored.
	    dialogsTable.clearTable();
		try {
			if (2 == getMode() || 3 == getMode()) {
				dialogsTable.populate(rc,false);
			}	
			else if (1 == getMode() || 4 == getMode()) {
				dialogsTable.populate(rc,true);
	    	}
	    }catch(Exception e) {
		}
	    if (hasStockInventoryScan) cbStockInventoryTransaction.setSelected(rc.isStockInventoryTransaction());
	    
	    if (hasScrutiny && !settlementActive) cbExcludeScrutinyCheck.setSelected(rc.isExcludeScrutinyCheck());
		cbChargeEmblem.setSelected(rc.isChargeEmblem());
		
	    if(hasPOSPLITmodule || hasAdvancedPurchasing) {
	    	 // The selection is cleared first. Mode 1 refreshes the list with flag true and picks
	    	 // the default priority; mode 2 refreshes with false; outside mode 1 a new
	    	 // OrderPriority carrying just the stored ID is passed to setSelectedItem.
	    	 cmbPurchaseOrderPriority.setSelectedItem(null);
	         
	    	 if(getMode() == 1) {
	    		 cmbPurchaseOrderPriority.refreshForOrderType(OrderPriority.OrderType.PURCHASEORDER, true);
	    		 cmbPurchaseOrderPriority.selectDefaultPriority(OrderPriority.OrderType.PURCHASEORDER);
	    	 }
	    	 
	    	 if(getMode() == 2) {
	    		 cmbPurchaseOrderPriority.refreshForOrderType(OrderPriority.OrderType.PURCHASEORDER, false);
	    	 }
	    	 
	    	 if(rc.getPurchaseOrderPriority()!=null && getMode()!=1){
	    		 OrderPriority op = new OrderPriority(rc.getPurchaseOrderPriority().getID());
	    		 cmbPurchaseOrderPriority.setSelectedItem(op);
	    	 }
	    	 // The combo background takes the hex colour of the selected priority; with nothing
	    	 // selected the colour is left unchanged.
	    	 if(cmbPurchaseOrderPriority != null && cmbPurchaseOrderPriority.getSelectedItem() != null) {
	            cmbPurchaseOrderPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue(((OrderPriority)cmbPurchaseOrderPriority.getSelectedItem()).getPriorityColor()));
	    	 }
 	    }
        
	    if(settlementActive && isAUS) cbPLPCSupplierForExternalOrder.setSelected(rc.isReasonForAPO());
	    
        // Unlike the level-2 branch above, this sets both adjust flags whatever the invoice
        // adjustment is.
        if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
            cbAdjustLoss.setSelected(rc.isAdjustLoss());
            cbAdjustReturned.setSelected(rc.isAdjustReturned());
        }
	}

	/**
	 * Abstract method which maps the screen fields into the object
	 */
	protected void mapScreenToObject(PersistentObject po) {
		ReasonCode rc = (ReasonCode) po;
		if(getMode()==1) {
			// In mode 1 the object gets its default values first, so fields that this panel does
			// not write still hold defaults.
			rc.fillDefaultValues();
		}

		// NOTES: Linen/Garment reason
		rc.setLinenReason(cbLinenReason.isSelected());
		rc.setGarmentReason(cbGarmentReason.isSelected());
		
		rc.setInternetSelectable(cbInternetSelectable.isSelected());
		
		// NOTES: ORS
		if (isModuleORS) rc.setPackReason(cbOrPAckReason.isSelected());
		
		if (hasPWBBASIS) rc.setResidentialReason(cbForResidentialServices.isSelected());

		// NOTES: Reason for
		rc.setFirstIssue(cbFirstIssue.isSelected());
		rc.setAllowPrepCharges(cbAllowPrepCharges.isSelected());
		rc.setChargeResidualValue(cbChargeResidualValue.isSelected());
		rc.setChargeRestockingFee(cbChargeRestockingFee.isSelected());
		
		// NOTES: Trigger
		rc.setInventoryTrigger(cbReasonForInventoryAdj.isSelected() ? triggerSelected : 0);
		
		// Billing
		rc.setInvoiceAdjustment(0);
		if (settlementActive && cbReasonForBillingAdj.isSelected()) {
			if (levelSelected == 0) {
				rc.setInvoiceAdjustment(1);
				rc.setCancelInvoice(billingTriggerSelected);
			} else {
				rc.setInvoiceAdjustment(2);
				rc.setAffectCurrentInvoice(cbAffectsCurrentInvoice.isSelected());
				rc.setAffectNextInvoice(cbAffectsNextInvoice.isSelected());
				if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
				    rc.setAdjustLoss(cbAdjustLoss.isSelected());
				    rc.setAdjustReturned(cbAdjustReturned.isSelected());
				}
			}
		}
		
		// NOTES: ROUTE ASSISTANT
		rc.setExportToHandHeld(cbExportToHandHeld.isSelected());

		rc.setCode(txtCode.getText());
		// All grid descriptions are set first and then the main field's description is added, in
		// that order.
		rc.setAllDescriptions(descriptionsGrid.getAllDescriptions());
		rc.addDescription(txtDescription.getDescriptionObject());
		
		rc.setReasonMakeCOGUniqueItem(cbReasonMakeCOGUniqueItem.isSelected());
		
		rc.setDefaultReasonForLabeling(cbDefaultReasonForLabeling.isSelected());
		rc.setDefaultReasonUndoReceivePO(cbDefaultReasonUndoReceivePO.isSelected());
		rc.setDefaultReceiveSDOPush(cbDefaultReceiveSDOPush.isSelected());
		rc.setProcessLostItems(cbProcessLostItems.isSelected());

		if (isCustomerBNL && !settlementActive) rc.setInvoiceCategory(rbInvoiceCategory.getSelectedValue());

		// The null check is needed because the box exists when a route-assistant module is present
		// and settlement is off.
		if (cbCustomerUndelivered != null) rc.setCustomerUndelivered(cbCustomerUndelivered.isSelected());
		
		// A hidden control saves false, so a flag stored earlier is cleared when its control is
		// not shown; rent-on-stock below is the exception and keeps its old value when hidden.
		if (cbSampleIssue.isVisible()) rc.setSampleIssue(cbSampleIssue.isSelected());  
		else rc.setSampleIssue(false);
		
		if (cbRegisterPhysical.isVisible()) {
			rc.setRegPhysicalStockTrans(cbRegisterPhysical.isSelected());
			rc.setExtStockTransType((ExtStockTransType) cmbExtStockTransType.getSelectedItem());
		} else {
			rc.setRegPhysicalStockTrans(false);
			rc.setExtStockTransType(null);
		}	
		
		rc.setReasonGroup(txtReasonGroup.getText());
		rc.setSortAddress(txtSortAddress.getText());
		if (cbDriverSales.isVisible()) rc.setDriverSales(cbDriverSales.isSelected());	
		else rc.setDriverSales(false);
	
		if (cbCalculateRentOnStock.isVisible()) rc.setCalculateRentOnStock(cbCalculateRentOnStock.isSelected());	
		
		if (cbServiceTruck.isVisible()) rc.setServiceTruck(cbServiceTruck.isSelected());
		else rc.setServiceTruck(false);
		if (cbExcludeExcessCharge.isVisible()) rc.setExcludeExcessCharge(cbExcludeExcessCharge.isSelected());
		else rc.setExcludeExcessCharge(false);
		
		// The stockroom rows are taken straight from the table model's data array.
		if (hasCentralStock) rc.setStockRoomsPerReasonCode(stockTable.getTableModel().getDataArray());
		
		if (cbFixedDeliveryAdjustCirc.isVisible()) rc.setAdjustCircFromFixedDelivery(cbFixedDeliveryAdjustCirc.isSelected());
		if (hasStockInventoryScan) rc.setStockInventoryTransaction(cbStockInventoryTransaction.isSelected());
		
		// When the scrutiny box is not in use, the flag is cleared in modes 1 and 4 and left
		// unchanged in other modes.
		if (hasScrutiny && !settlementActive) rc.setExcludeScrutinyCheck(cbExcludeScrutinyCheck.isSelected());
		else if( getMode() == 1 || getMode() == 4 )
			rc.setExcludeScrutinyCheck(false);
		
		if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) rc.setReasonForMainOrder(cbMainOrder.isSelected());
		rc.setCancelORPackDelNote(cbCancelORPackDelNote.isSelected());
		// NOTES: Phase in/out
		rc.setPhaseInOutProducts(cbPhaseInOutProducts.isSelected());
		
		rc.setCorrectDeliveryHistory(cbCorrectDeliveryHistory.isSelected());
		rc.setStockReplenishmentReason(cbStockReplenishment.isSelected());
		rc.setChargeEmblem(cbChargeEmblem.isSelected());
		
		if(hasPOSPLITmodule || hasAdvancedPurchasing) {
        	// A new OrderPriority holding just the selected ID is stored; with nothing selected
        	// the existing priority is kept.
        	if (cmbPurchaseOrderPriority.getSelectedItem() != null) {
        		OrderPriority op = new OrderPriority();
        		op.setID(((OrderPriority)cmbPurchaseOrderPriority.getSelectedItem()).getID());
        		rc.setPurchaseOrderPriority(op);
        	}
        }
		
        if( settlementActive && isAUS)  rc.setReasonForAPO(cbPLPCSupplierForExternalOrder.isSelected());
        
        if (hasEasyCare) {
			// Insurance 1 needs both radio 0 and residual value ticked. Example: radio 0 selected
			// but residual value unticked saves 0.
			if (rbChargeEasyCare[0].isSelected() && cbChargeResidualValue.isSelected()){
				rc.setChargeResidualInsurance(1);
            } else {
				rc.setChargeResidualInsurance(0);
			}
        }
	}

	/**
	 * Method which validates this object
	 * @return boolean true if validation OK, otherwise false
	 */
	protected boolean validateObject() {
		// This check runs before the base validation; the combo is null when neither
		// purchase-order module is present, so the check is skipped then.
		if (cmbPurchaseOrderPriority != null && cmbPurchaseOrderPriority.getSelectedItem() == null) { 
			JOptionPane.showMessageDialog(this, res.getString("lblPurchaseOrderPriority") + " " 
					+ res.getString("msgshould_be_filled"), res.getString("Error"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		if (!super.validateObject()) return false;
		// An inventory-adjustment reason needs linen or garment, or else, by module: neither ORS
		// nor PWBBASIS gives an error; PWBBASIS alone needs residential; ORS with PWBBASIS needs
		// residential or pack; ORS alone needs pack.
		if (cbReasonForInventoryAdj.isSelected() && !cbLinenReason.isSelected() && !cbGarmentReason.isSelected()) { 
			if (!isModuleORS) {
				if (!hasPWBBASIS) {
					JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
       				return false;
				} else if (!cbForResidentialServices.isSelected()) {
					JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be_pwbBasis"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
       				return false;
				}
			} else if (hasPWBBASIS) {					
				if (!cbForResidentialServices.isSelected() && !cbOrPAckReason.isSelected()) { 
					JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be_ors_pwbBasis"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
					return false;
				} 				   					 
			} else if(!cbOrPAckReason.isSelected()) { 
						JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be_ors"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
						return false;
				}
		}
		// NOTES: If inventory adjustment has been selected, level must be Invoice Line
		if (cbReasonForInventoryAdj.isSelected() && settlementActive && cbReasonForBillingAdj.isSelected() && rbLevel!= null && rbLevel[1]!=null && !rbLevel[1].isSelected()) {
				JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be1"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;
		}
		// NOTES: If Billing adjustment has been selected, level must be defined
		if (settlementActive && cbReasonForBillingAdj.isSelected()) {
			if (!rbLevel[0].isSelected() && !rbLevel[1].isSelected()) {
				JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be2"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return false;				
			}
		}
		// At least one adjustment kind must be chosen. Without settlement the inventory box is
		// forced ticked in initialize, so this passes there unless it was unticked.
		if ((!settlementActive && !cbReasonForInventoryAdj.isSelected()) || 
		    (settlementActive && !cbReasonForInventoryAdj.isSelected() && !cbReasonForBillingAdj.isSelected())) {
			JOptionPane.showMessageDialog(this, res.getString("Reason_code_cannot_be3"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return false;	
		}
		if (hasPhaseInOutPLPC) {
		    if (cbPhaseInOutProducts.isSelected()) {
		        // With PHASEINOUTPLPC, a phase-in/out reason needs trigger 1 or 2 and must be both
		        // linen and pack, since either one unticked gives the error.
		        if ( !rbTriggers[1].isSelected() && !rbTriggers[2].isSelected())	{
               	 String msg = res.getString("msgReasonCodePhaseInMustUpdateRQA") + "\n" +
                 res.getString("msgPleaseSelect");
               	 JOptionPane.showMessageDialog(this, msg , res.getString("Error"), JOptionPane.ERROR_MESSAGE);	
               	 return false; 	
		        } else if (!cbLinenReason.isSelected() || !cbOrPAckReason.isSelected())	{
		            JOptionPane.showMessageDialog(this, res.getString("msgReasonCodePhaseInMustBeAppliedLinenORS") , res.getString("Error"), JOptionPane.ERROR_MESSAGE);	
                    return false; 	
		        }	
            }
		}
		// The stock-replenishment rules read the current ReasonCode object, not the controls, so
		// they see whatever values that object holds at the time of the call.
		if (hasAdvancedPurchasing) return validateForStockReplenishment();
		
		return true;
	}

	private boolean validateForStockReplenishment(){
		
		// A stock-replenishment reason must stand alone. The checks run in order (web-selectable,
		// handheld export, non-zero trigger, invoice adjustment, invoice category, then any other
		// action flag), and the first failure shows its own message and returns false.
		ReasonCode rc = (ReasonCode) getCurrentObject();
		
		if(rc.isStockReplenishmentReason() && rc.isInternetSelectable()) {
			JOptionPane.showMessageDialog(this, res.getString("msgStockReplenishmentWeb"),
                    res.getString("Error"),JOptionPane.ERROR_MESSAGE);	
            return false; 	
		} else if(rc.isStockReplenishmentReason() && rc.isExportToHandHeld()) {
			JOptionPane.showMessageDialog(this, res.getString("msgStockReplenishmentExportHandHeld"),
                    res.getString("Error"),JOptionPane.ERROR_MESSAGE);	
            return false; 	
		} else if(rc.isStockReplenishmentReason() && rc.getInventoryTrigger() != 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgStockReplenishmentInventoryTrigger"),
                    res.getString("Error"),JOptionPane.ERROR_MESSAGE);	
            return false; 	
		} else if(rc.isStockReplenishmentReason() && rc.getInvoiceAdjustment() != 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgStockReplenishmentInvoiceAdjustment"),
                    res.getString("Error"),JOptionPane.ERROR_MESSAGE);	
            return false; 	
		} else if(rc.isStockReplenishmentReason() && rc.getInvoiceCategory() != 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgStockReplenishmentInvoiceCategory"),
                    res.getString("Error"),JOptionPane.ERROR_MESSAGE);	
            return false; 	
		} else {
			// The adjustment-is-zero term always holds here, because the branch before it returned
			// for any non-zero value. Example: replenishment plus charge-emblem fails with the
			// other-action message.
			boolean checkStockReplenishment = rc.isStockReplenishmentReason() && rc.getInvoiceAdjustment() == 0 &&
					 (rc.isPhaseInOutProducts() 
					 || rc.isAllowPrepCharges() 
					 || rc.isFirstIssue() 
					 || rc.isChargeResidualValue()
					 || rc.isChargeRestockingFee() 
					 || rc.isReasonMakeCOGUniqueItem() 
					 || rc.isProcessLostItems() 
					 || rc.isCustomerUndelivered() 
					 || rc.isSampleIssue() 
					 || rc.isRegPhysicalStockTrans() 
					 || rc.isDriverSales()
					 || rc.isCalculateRentOnStock() 
					 || rc.isServiceTruck() 
					 || rc.isPackReason() 
					 || rc.isDefaultReasonForLabeling() 
					 || rc.isDefaultReasonUndoReceivePO() 
					 || rc.isDefaultReceiveSDOPush() 
					 || rc.isExcludeExcessCharge()
					 || rc.isAdjustCircFromFixedDelivery() 
					 || rc.isStockInventoryTransaction() 
					 || rc.isResidentialReason()  
					 || rc.isReasonForMainOrder() 
					 || rc.isExcludeScrutinyCheck() 
					 || rc.isChargeEmblem() 
					 || rc.isCancelORPackDelNote() 
					 || rc.isReasonForAPO()
					 || rc.getChargeResidualInsurance() != 0
					 );

			 if(checkStockReplenishment) {
					JOptionPane.showMessageDialog(this, res.getString("msgStockReplenishmentOtherAction"),
		                    res.getString("Error"),JOptionPane.ERROR_MESSAGE);	
		            return false; 	
			 }
			 
		}
		  return true;
	}
	public PersistentObject load(long id) throws Exception {
		// The record is loaded by ID. With FIXEDDELIVERYADJUSTCIRC the reason code holding the
		// circulation flag is cached at the same time for checkFixedDeliveryReasonCode.
		PersistentObject po = ProxyAppServer.getInstance().getGarmentMgr().genericLoad(id, ReasonCode.class);
		if (hasFIXEDDELIVERYADJUSTCIRC) fixedDeliveryRC = ProxyAppServer.getInstance().getGarmentMgr().getFixedDeliveryAdjustCircRC();
		return po;
	}

	/**
	 * Method which stores this object in the database
	 * @throws Exception Exception message
	 */
	public void store() throws Exception {

		ReasonCode rc = (ReasonCode) getCurrentObject();
		
		// When a route-assistant module is present and an adjust flag is ticked, the matching
		// server reset runs before genericUpdate, so this record's own flag is written after the
		// reset.
		if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
			if (cbAdjustLoss.isSelected())     ProxyAppServer.getInstance().getGarmentMgr().updateReasonsAdjustLossToN();
			if (cbAdjustReturned.isSelected()) ProxyAppServer.getInstance().getGarmentMgr().updateReasonsAdjustReturnedToN();
		}
		
		ProxyAppServer.getInstance().getGarmentMgr().genericUpdate(rc);
		// Dialogs are saved after the record, keyed by its ID.
		dialogsTable.actionSave(rc.getID());
	}


	/**
	 * Method which creates this object in the database
	 * @throws Exception Exception message
	 */
	public void create() throws Exception {
		PersistentObject po = getCurrentObject();
		// The server returns the new ID, and it is set on the object before the dialogs are saved,
		// because they are stored against it.
		po.setID(ProxyAppServer.getInstance().getGarmentMgr().genericCreate(po));
		dialogsTable.saveReasonCodeDialogs((ReasonCode)po);
	}

	/**
	 * Removes this bean from the database
	 */
	public void remove() throws Exception {
		// Deletes by the current object's ID and class.
		ProxyAppServer.getInstance().getGarmentMgr().genericDelete(getCurrentObject().getID(), ReasonCode.class);
	}
	
	 /**
	  * Action listener target of the priority combo: it repaints the combo in the selected
	  * priority's hex colour and leaves it unchanged when nothing is selected.
	  */
	 protected void setPriorityBgColor() { 
	        if(cmbPurchaseOrderPriority.getSelectedItem()!=null) {
	            cmbPurchaseOrderPriority.setBackGroundColor(ABSUtil.getColorFromHexaValue(((OrderPriority)cmbPurchaseOrderPriority.getSelectedItem()).getPriorityColor()));
	        }
	    }
    
	/**
	 * Reads the module and setting flags and creates the panel components.
	 */
	protected void initialize() {
		// Each module check uses the plant code of the current business unit. A failed check
		// leaves its flag false, and most failures are logged. Later component creation depends on
		// these flags, so they are read first.
		res = ABSResourceBundle.getBundle("ReasonCode_Res");
		hasROUTEASSISTANTmodule = false;
		try {			
			// True if either ROUTEASSISTANT or ROUTEASSISTANTANDROID is present; together with
			// hasRouteAssistantEU it gates the handheld and adjust controls.
			hasROUTEASSISTANTmodule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") ||
					                  ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
		}
		catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasROUTEASSISTANTmodule = false;
		}

		hasRouteAssistantEU = false;
		// Unlike the other checks, a failure here is swallowed without logging.
		try {			
			hasRouteAssistantEU = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU");
		}
		catch (Exception ex) {
		}
		
		hasSAMPLEmodule = false;
		try {			
			hasSAMPLEmodule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SAMPLE");
		}
		catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasSAMPLEmodule = false;
		}
		
		hasHTSSTOCKTRANSACTIONSmodule = false;
		try {			
			hasHTSSTOCKTRANSACTIONSmodule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "HTSSTOCKTRANSACTIONS");
		}
		catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasHTSSTOCKTRANSACTIONSmodule = false;
		}
		
		isDriverSales = false;
		try {			
			isDriverSales = ProxyAppServer.getInstance().getBooleanSettingValue("DRIVERSALES");
		}
		catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");
			isDriverSales = false;
		}
		
		hasRentOnStock = false;
		try {
			hasRentOnStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RENTONSTOCK");			
		}
		catch (Exception ex) { ExceptionHandler.handleWithLogOnly(ex, ""); }
		
		recordPassiveTruckStock = false;		
		try {			
			recordPassiveTruckStock = ProxyAppServer.getInstance().getBooleanSettingValue("RECORDPASSIVETRUCKSTOCK");
		} catch (Exception e) { ExceptionHandler.handle(e); }
		
		isModuleORS = false;		
		try {			
			isModuleORS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasScrutiny = false;
		try {
			hasScrutiny = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }

		hasPWBBASIS = false;
		try {
			hasPWBBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasBKLINTERMAINORDERS = false;
		try {
			hasBKLINTERMAINORDERS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNETMAINORDERS");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		ssACTIVATEMAINORDER = 0;
		try {			
			ssACTIVATEMAINORDER = ProxyAppServer.getInstance().getIntegerSettingValue("ACTIVATEMAINORDER");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasPOSPLITmodule = false; 
		try {            
			hasPOSPLITmodule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSPLIT");   
	    } catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasEasyCare = false;
		try {
			hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
		} catch (Exception ex) { ExceptionHandler.handleWithLogOnly(ex, "Cannot check module EASYCARE"); }
		
	        // Compares the company short name with CustomerCode.AUS ignoring case; a failure
	        // leaves the field at its default false.
	        try {isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getConfigurationMgr().getCompanyShortName());
	        } catch (Exception e) { ExceptionHandler.handle(e);}
	        
		hasPhaseInOutPLPC = false;
		try {
		    hasPhaseInOutPLPC = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PHASEINOUTPLPC");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasCorrectionDeliveryHistory = false; 
		try {            
		    hasCorrectionDeliveryHistory = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CORRECTIONDELIVERYHISTORY");   
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
				
		hasProductConversionWizard = false; 
		try {            
		    hasProductConversionWizard = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRODUCTCONVERSIONWIZARD");   
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasAdvancedPurchasing = false; 
		try {            
		    hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");   
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		lblCode = new JLabel();
		lblCode.setText(res.getString("lblCode_Text"));
		txtCode = new JABSStringTextField();
		txtCode.setNotNull(true);
		txtCode.setUppercase(true);
		
		// The code is required, forced to upper case and limited to 6 characters.
		txtCode.setNoOfChars(6);
		txtCode.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		lblCode.setLabelFor(txtCode);
		
		cbExportToHandHeld = new JABSCheckBox();
		cbExportToHandHeld.setText(res.getString("cbExportToHandHeld"));
		cbExportToHandHeld.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbExportToHandHeld.setVisible(hasROUTEASSISTANTmodule || hasRouteAssistantEU);
		
		lblDescription = new JLabel();
		lblDescription.setText(res.getString("lblDescription_Text"));
		txtDescription = new JABSDescriptionField();
		txtDescription.setNoOfChars(30);
		txtDescription.setNotNull(true);
		txtDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblDescription.setLabelFor(txtDescription);
		
		lblReasonGroup = new JLabel();
		lblReasonGroup.setText(res.getString("lblReasonGroup_Text"));
		txtReasonGroup = new JABSDescriptionField();
		txtReasonGroup.setNotNull(false);
		txtReasonGroup.setNoOfChars(20);
		txtReasonGroup.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblReasonGroup.setLabelFor(txtReasonGroup);
		
		lblSortAddress = new JLabel();
		lblSortAddress.setText(res.getString("lblSortAddress_Text"));
		txtSortAddress = new JABSDescriptionField();
		txtSortAddress.setNotNull(false);
		txtSortAddress.setNoOfChars(6);
		txtSortAddress.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
		lblSortAddress.setLabelFor(txtSortAddress);
		
		// Default true before the read, so a failed read gives the settlement layout. It is read
		// before the controls whose labels, visibility or existence depend on it.
		settlementActive = true;
		try {
			settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
		} catch (Exception e) { ExceptionHandler.handle(e); }
		
		isINSCANCUSTOWNEDBUTTON=true;
	        try {
				isINSCANCUSTOWNEDBUTTON = ProxyAppServer.getInstance().getBooleanSettingValue("INSCANCUSTOWNEDBUTTON");
			} catch (Exception e) { ExceptionHandler.handle(e); }

	        useBatchJob = false;
		try {
			useBatchJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
		} catch (Exception e) { ExceptionHandler.handle(e); }
		
		// Not in a try block, so a failure here propagates out of initialize.
		isVisibleProcessListItems=(ProxyAppServer.getInstance().getIntegerSettingValue("PROCESSLOSSINSETTLEMENT")>0 || ProxyAppServer.getInstance().getIntegerSettingValue("WEEKSLOSSGRACEPERIOD")!=0);

		isCustomerBNL = false;
		try {
		    isCustomerBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
		} catch (Exception e) { ExceptionHandler.handle(e); }
		
	    tab = new JTabbedPane();
		
		// Inventory adjustment
		titleInventory = new JABSFaddingLabel();
		titleInventory.setText(res.getString("Inventory_Adjustment"));
		lblSelectable = new JLabel();
		lblSelectable.setText(res.getString("lblSelectable_Text"));
		cbReasonForInventoryAdj = new JABSCheckBox();
		cbReasonForInventoryAdj.setText(res.getString("Reason_for_Inventory"));
		cbReasonForInventoryAdj.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbLinenReason = new JABSCheckBox();
		cbLinenReason.setText(res.getString("cbLinenReason_Text"));
		cbLinenReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbGarmentReason = new JABSCheckBox();
		cbGarmentReason.setText(res.getString("cbGarmentReason_Text"));
		cbGarmentReason.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		cbInternetSelectable = new JABSCheckBox();
		cbInternetSelectable.setText(res.getString("cbWebSelectable"));
		cbInternetSelectable.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// With main orders active, clearing web-selectable also clears main order, and main order
		// is enabled when web-selectable is ticked.
		cbInternetSelectable.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
					if (!cbInternetSelectable.isSelected()) cbMainOrder.setSelected(false);
					cbMainOrder.setEnabled(cbInternetSelectable.isSelected());
				}
			}
		});

		// ORS
		cbOrPAckReason = new JABSCheckBox();
		cbOrPAckReason.setText(res.getString("cbOrPackReason_Text"));
		cbOrPAckReason.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		// Any click on pack reason clears cancel-pack-delivery-note and enables it when pack is
		// ticked, then re-applies the phase-in/out availability rule.
		cbOrPAckReason.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cbCancelORPackDelNote.setSelected(false);
				cbCancelORPackDelNote.setEnabled(cbOrPAckReason.isSelected());
				enableAndSelectCbPhaseInOutProducts();
			}
		});
				
		cbForResidentialServices = new JABSCheckBox();
		cbForResidentialServices.setText(res.getString("cbForResidential"));
		cbForResidentialServices.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	    
		lblTriggers = new JLabel();
		lblTriggers.setText(res.getString("Triggers"));
		lblTriggersF = new JABSFaddingLabel();
		lblTriggersF.setText(res.getString("Triggers"));

		// One radio per trigger text from the table model, all in one group with the dummy, so
		// that selecting the dummy can deselect every visible trigger.
		rbTriggers = new JABSRadioButton[ReasoncodeTableModel.getTriggerLength()];
		buttonGroupTriggers = new ButtonGroup();
		for (int i=0; i<ReasoncodeTableModel.getTriggerLength(); i++) {
            rbTriggers[i] = new JABSRadioButton();
			rbTriggers[i].setText(ReasoncodeTableModel.getTrigger(i));
			buttonGroupTriggers.add(rbTriggers[i]);
		}
		rbTriggerDummy = new JABSRadioButton();
		buttonGroupTriggers.add(rbTriggerDummy);

		lblGarmOrdering = new JLabel();
		lblGarmOrdering.setText(res.getString("lblGarmOrdering"));

		lblSettlement = new JLabel();
		lblSettlement.setText(res.getString("lblSettlement"));

		lblForSpecialOrder = new JLabel();
		lblForSpecialOrder.setText(res.getString("lblForSpecialOrder"));

		lblInvoiceCategory = new JABSFaddingLabel();
		lblInvoiceCategory.setText(res.getString("lblInvoiceCategory"));
		rbInvoiceCategory = ReasoncodeTableModel.createInvoiceCategoryRBGroupModel().createABSRBBtnGroup();	

		lblReasonFor = new JLabel();
		lblReasonFor.setText(res.getString("lblReasonFor_Text"));
		lblReasonForF = new JABSFaddingLabel();
		lblReasonForF.setText(res.getString("lblReasonFor_Text"));
		cbFirstIssue = new JABSCheckBox();
		cbFirstIssue.setText(res.getString("cbFirstIssue_Text"));
		cbFirstIssue.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbAllowPrepCharges = new JABSCheckBox();
		cbAllowPrepCharges.setText(res.getString("cbAllowPrepCharges_Text"));
		cbAllowPrepCharges.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbChargeResidualValue = new JABSCheckBox();
		// The residual-value label uses one of two resource keys depending on settlement.
		cbChargeResidualValue.setText(res.getString(settlementActive ? "cbChargeResidualValue" : "cbChargeResidualValue2"));
		cbChargeResidualValue.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		// The easy-care pair has its own group, so its selection is independent of the trigger and
		// level groups.
		buttonGroupChargeEasyCare = new ButtonGroup();			
		rbChargeEasyCare = new JABSRadioButton[2];
		rbChargeEasyCare[0] = new JABSRadioButton();
		rbChargeEasyCare[0].setText(res.getString("lblChargeForEasyCare"));
		buttonGroupChargeEasyCare.add(rbChargeEasyCare[0]);
		rbChargeEasyCare[1] = new JABSRadioButton();
		rbChargeEasyCare[1].setText(res.getString("lblNotChargeForEasyCare"));
		buttonGroupChargeEasyCare.add(rbChargeEasyCare[1]);


		cbChargeRestockingFee = new JABSCheckBox();
		cbChargeRestockingFee.setText(res.getString("cbChargeRestFee"));
		cbChargeRestockingFee.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		cbReasonMakeCOGUniqueItem = new JABSCheckBox();
		cbReasonMakeCOGUniqueItem.setText(res.getString("cbReasonMakeCOGUniqueItem"));
		
		cbDefaultReasonForLabeling=new JABSCheckBox();
		cbDefaultReasonForLabeling.setText(res.getString("cbDefaultReasonForLabeling"));
		
		cbDefaultReasonUndoReceivePO=new JABSCheckBox();
		cbDefaultReasonUndoReceivePO.setText(res.getString("cbDefaultForUndo"));
		
		cbDefaultReceiveSDOPush=new JABSCheckBox();
		cbDefaultReceiveSDOPush.setText(res.getString("cbDefaultForPush"));
		
		
		cbProcessLostItems = new JABSCheckBox();
		cbProcessLostItems.setText(res.getString("cbProcessLostItems"));
		
		// Created with a route-assistant module and no settlement; it stays null otherwise, hence
		// the null checks where it is read.
		if (!settlementActive && (hasROUTEASSISTANTmodule || hasRouteAssistantEU)) {
	    	cbCustomerUndelivered = new JABSCheckBox();
	    	cbCustomerUndelivered.setText(res.getString("cbCustomerUndelivered"));
		}
		
		cbCalculateRentOnStock = new JABSCheckBox();
		cbCalculateRentOnStock.setText(res.getString("cbCalculateRentOnStock"));
		cbCalculateRentOnStock.setVisible(hasRentOnStock);
		cbServiceTruck = new JABSCheckBox();
		cbServiceTruck.setText(res.getString("cbServiceTruck"));
		// Shown when RECORDPASSIVETRUCKSTOCK is set and settlement is off.
		cbServiceTruck.setVisible(recordPassiveTruckStock && !settlementActive);
		cbServiceTruck.setEnabled(true);
		
		hasBM2Excess = false;
		try {
			hasBM2Excess = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		hasFIXEDDELIVERYADJUSTCIRC = false;
		try {
			hasFIXEDDELIVERYADJUSTCIRC = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDDELIVERYADJUSTCIRC");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		cbExcludeExcessCharge = new JABSCheckBox();
		cbExcludeExcessCharge.setText(res.getString("cbExcludeExcessCharge"));
		cbExcludeExcessCharge.setVisible(hasBM2Excess && !settlementActive);
		cbExcludeExcessCharge.setEnabled(true);
		
		cbFixedDeliveryAdjustCirc = new JABSCheckBox();
		cbFixedDeliveryAdjustCirc.setText(res.getString("cbFixedDeliveryAdjustCirc"));
		cbFixedDeliveryAdjustCirc.setVisible(hasFIXEDDELIVERYADJUSTCIRC && !settlementActive);
		cbFixedDeliveryAdjustCirc.setEnabled(true);

		hasStockInventoryScan = false;
		try {
			hasStockInventoryScan = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "STOCKINVENTORYSCAN");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		
		// Created when STOCKINVENTORYSCAN is present; every later use is guarded by
		// hasStockInventoryScan.
		if (hasStockInventoryScan) {
			cbStockInventoryTransaction = new JABSCheckBox();
			cbStockInventoryTransaction.setText(res.getString("cbStockInventoryTransaction"));
			cbStockInventoryTransaction.setVisible(hasStockInventoryScan);
			cbStockInventoryTransaction.setEnabled(true);
		}
		
		descriptionsGrid = new JABSDescriptionsGrid();

		// Billing adjustment
		if (settlementActive) {
		// The billing tab controls: a header/line level group with a hidden dummy, four billing
		// trigger radios in their own group with a dummy, and the current/next invoice boxes.
		titleBilling = new JABSFaddingLabel();
		titleBilling.setText(res.getString("Billing_Adjustment"));
		cbReasonForBillingAdj = new JABSCheckBox();
		cbReasonForBillingAdj.setText(res.getString("Reason_for_Billing"));
		cbReasonForBillingAdj.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		lblLevel = new JLabel();
		lblLevel.setText(res.getString("Level"));
		buttonGroupLevel = new ButtonGroup();
		rbLevel = new JABSRadioButton[2];
		rbLevel[0] = new JABSRadioButton();
		rbLevel[0].setText(res.getString("Invoice_Header_Unable"));
		buttonGroupLevel.add(rbLevel[0]);
		rbLevel[1] = new JABSRadioButton();
		rbLevel[1].setText(res.getString("Invoice_Line_Billing"));
		buttonGroupLevel.add(rbLevel[1]);
		rbLevelDummy = new JABSRadioButton();
		buttonGroupLevel.add(rbLevelDummy);
		lblBillingTriggers = new JLabel();
		lblBillingTriggers.setText(res.getString("Triggers"));
		buttonGroupBillingTriggers = new ButtonGroup();
		rbBillingTriggers = new JABSRadioButton[getBillingTriggersLength()];
		for (int j=0; j<getBillingTriggersLength(); j++) {
			rbBillingTriggers[j] = new JABSRadioButton();
			rbBillingTriggers[j].setText(getBillingTriggers(j));
			buttonGroupBillingTriggers.add(rbBillingTriggers[j]);
		}		
		rbBillingTriggerDummy = new JABSRadioButton();
		buttonGroupBillingTriggers.add(rbBillingTriggerDummy);
		cbAffectsCurrentInvoice = new JABSCheckBox();
		cbAffectsCurrentInvoice.setText(res.getString("Affects_Current"));
		cbAffectsCurrentInvoice.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbAffectsNextInvoice = new JABSCheckBox();
		cbAffectsNextInvoice.setText(res.getString("Affects_Next_Invoices"));
		cbAffectsNextInvoice.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		preventReEnterFromBillingCheckbox = false;
		preventReEnterFromInventoryCombo  = false;
		}
		// Without settlement the inventory box is hidden and forced ticked, so every reason is an
		// inventory reason and the trigger is always saved.
		cbReasonForInventoryAdj.setVisible(settlementActive);
		if (!settlementActive) cbReasonForInventoryAdj.setSelected(true);
		
		cbMainOrder = new JABSCheckBox();
		cbMainOrder.setText(res.getString("cbMainOrder"));
		
		// Created with SCRUTINY and no settlement; the same condition guards every use.
		if(hasScrutiny && !settlementActive) {
			cbExcludeScrutinyCheck = new JABSCheckBox();
			cbExcludeScrutinyCheck.setText(res.getString("cbExcludeScrutinyCheck"));
		}
		// External Stock Adjustment - Registration of physical stock transactions
		lblExtStock = new JABSFaddingLabel();
		lblExtStock.setText(res.getString("External_Stock_Adjustment"));
		
		cbSampleIssue = new JABSCheckBox();
		cbSampleIssue.setText(res.getString("cbSampleIssue"));
		cbSampleIssue.setVisible(!settlementActive);
		
		cbRegisterPhysical = new JABSCheckBox();
		cbRegisterPhysical.setText(res.getString("cbRegisterPhysical"));
		cbRegisterPhysical.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cbRegisterPhysical.setVisible(hasHTSSTOCKTRANSACTIONSmodule && !settlementActive);
		// The transaction-type label and combo are created under the same condition that makes
		// cbRegisterPhysical visible.
		if (hasHTSSTOCKTRANSACTIONSmodule && !settlementActive) {
		
			lblExtStockTransType = new JLabel();
			lblExtStockTransType.setText(res.getString("Reason_for_Transaction"));
			cmbExtStockTransType = ExtStockTransTypeComboBox.createComboBox();
			lblExtStockTransType.setLabelFor(cmbExtStockTransType);
			cmbExtStockTransType.setNotNull(false);
			cmbExtStockTransType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);			
		}	
		
		cbDriverSales = new JABSCheckBox();
		cbDriverSales.setText(res.getString("cbDriverSales"));
		cbDriverSales.setVisible(isDriverSales && !settlementActive);
		
		hasCentralStock = false;
		try {
			hasCentralStock = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
		} catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
		if (hasCentralStock) {
		 	lblStockroom = new JABSFaddingLabel();
	    	lblStockroom.setText(res.getString("lblStockroom_Text"));
			stockTable = new ReasoncodeStockPerBUTable(this);
		}
		
		dialogsTable = new DialogsPerReasonCodeTable(this);	
		
        cbChargeEmblem = new JABSCheckBox();
        cbChargeEmblem.setText(res.getString("cbChargeEmblem"));
		
        cbCancelORPackDelNote = new JABSCheckBox();
        cbCancelORPackDelNote.setText(res.getString("cbCancelORPackDelNote"));

        cbPhaseInOutProducts = new JABSCheckBox();
        cbPhaseInOutProducts.setText(res.getString("cbPhaseInOutProducts"));
        // With CORRECTIONDELIVERYHISTORY and no settlement, unticking phase-in/out also unticks
        // and disables correct-delivery-history, which depends on it.
        cbPhaseInOutProducts.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent s) {
                if (hasCorrectionDeliveryHistory && !settlementActive) {
                    if (!cbPhaseInOutProducts.isSelected()) cbCorrectDeliveryHistory.setSelected(false);
                    cbCorrectDeliveryHistory.setEnabled(cbPhaseInOutProducts.isSelected());
                }
            }
            });

        cbCorrectDeliveryHistory = new JABSCheckBox();
        cbCorrectDeliveryHistory.setText(res.getString("cbCorrectDeliveryHistory"));
        // Ticking correct-delivery-history re-applies the phase-in/out availability rule to the
        // box it depends on.
        cbCorrectDeliveryHistory.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { 
            if (cbCorrectDeliveryHistory.isSelected()) enableAndSelectCbPhaseInOutProducts();
            } 
        });
        
        cbStockReplenishment = new JABSCheckBox();
        cbStockReplenishment.setText(res.getString("lblStockReplenishment"));
        // Ticking stock replenishment is checked at once and undone on failure; the check reads
        // the current object, not the other controls.
        cbStockReplenishment.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent event) {
    			if (cbStockReplenishment.isSelected() && !validateForStockReplenishment()) {
    				cbStockReplenishment.setSelected(false);
    			}
    		}
        });
        
        lblMiscellaneous = new JABSFaddingLabel();
		lblMiscellaneous.setText(res.getString("lblMiscellaneous"));
        
        if(hasPOSPLITmodule || hasAdvancedPurchasing) {
            lblPurchaseOrderPriority = new JLabel();
            lblPurchaseOrderPriority.setText(res.getString("lblPurchaseOrderPriority"));
			// The combo starts empty, is filled for purchase-order priorities and marked required,
			// and repaints itself in the priority colour on every selection.
			cmbPurchaseOrderPriority = OrderPriorityComboBox.createComboBoxEmptyCombobox();
			cmbPurchaseOrderPriority.setPreferredSize(ABSGridBagPanel.MEDIUM_4_FIELD);
			cmbPurchaseOrderPriority.refreshForOrderType(OrderPriority.OrderType.PURCHASEORDER,true);
			cmbPurchaseOrderPriority.setNotNull(true); 
			cmbPurchaseOrderPriority.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setPriorityBgColor();
				}
            });
            
            lblPurchaseOrderPriority.setLabelFor(cmbPurchaseOrderPriority);
            
       }
        // Created when settlement is on and the company is AUS; the settlement layout places it
        // under isAUS, which is set under the same condition.
        if(settlementActive && isAUS) {
            cbPLPCSupplierForExternalOrder =new JABSCheckBox();
            cbPLPCSupplierForExternalOrder.setText(res.getString("cbPLPCSupplierForExternalOrder"));
		}
         
		if(hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
            cbAdjustLoss = new JABSCheckBox();
            cbAdjustLoss.setText(res.getString("cbAdjustLoss"));
            cbAdjustReturned = new JABSCheckBox();
            cbAdjustReturned.setText(res.getString("cbAdjustReturned"));
        }

	}
	
	class RBItemListenerTriggers implements ItemListener {
        /**
         * Deselection events are ignored, and the source is matched against the trigger array so
         * the index is stored. Example: clicking rbTriggers[5] sets triggerSelected to 5.
         */
        public void itemStateChanged(ItemEvent ie) {
            if(ie.getStateChange() != ItemEvent.SELECTED) return;
            for(int i = 0; i < ReasoncodeTableModel.getTriggerLength(); i++)
                if(ie.getSource() == rbTriggers[i])
                    triggerSelected = i;

        }

    }
		
	/**
	 * Builds the inventory tab. Without settlement, rows grow from idx, and below the reason-for
	 * section two counters, idx for column 2 and idxForRightCol for column 4, each advance only
	 * when their optional control is placed. With settlement the grid uses mostly fixed rows.
	 */
	protected ABSGridBagPanel jbInitInventoryAdjustmentReasonTab()
		{
			// Inventory adjustment
			ABSGridBagPanel inventoryPanel = new ABSGridBagPanel(new Insets(2, 2, 2, 2));
			int idx = 1;
			if (!settlementActive) {
	            
				// For BNL the invoice-category heading and its four radios fill column 4 beside
				// the first four rows.
				if (isCustomerBNL) {
					inventoryPanel.addFilledComponent(lblExtStock, idx, 1, 3, 1, 2);
					inventoryPanel.addFilledComponent(lblInvoiceCategory, idx, 4, 1, 1, 2);
		        } else inventoryPanel.addFilledComponent(titleInventory, idx, 1, 4, 1, 2);
				
				idx++;
				inventoryPanel.addComponent(cbReasonForInventoryAdj, idx, 2);
				if (isCustomerBNL) inventoryPanel.addComponent(rbInvoiceCategory.getRBButton(0), idx, 4);								
				
				idx++;
				inventoryPanel.addComponent(lblSelectable, idx, 1);
				if (isCustomerBNL) inventoryPanel.addComponent(rbInvoiceCategory.getRBButton(1), idx, 4);
				
				idx++;
				inventoryPanel.addComponent(cbLinenReason, idx, 2);				
				if(isModuleORS) inventoryPanel.addComponent(cbOrPAckReason, idx, 3); // ORS				
				if (isCustomerBNL) inventoryPanel.addComponent(rbInvoiceCategory.getRBButton(2), idx, 4);
				
				idx++;
				inventoryPanel.addComponent(cbGarmentReason, idx, 2);		
				if(hasPWBBASIS) inventoryPanel.addComponent(cbForResidentialServices, idx, 3);
				if (isCustomerBNL) inventoryPanel.addComponent(rbInvoiceCategory.getRBButton(3), idx, 4);
				
				idx++;
				inventoryPanel.addComponent(cbInternetSelectable, idx, 2);
				
				idx++;
				inventoryPanel.addFilledComponent(lblTriggersF, idx, 1, 4, 1, 2);
				
				idx++;
				inventoryPanel.addComponent(rbTriggers[0], idx, 2, 3, 1);				
				
				idx++;
	 		    inventoryPanel.addComponent(lblGarmOrdering, idx, 1);	    
				inventoryPanel.addComponent(rbTriggers[5], idx, 2);	 		
		        inventoryPanel.addComponent(lblForSpecialOrder, idx, 3);
				inventoryPanel.addComponent(rbTriggers[1], idx, 4);	
				
				idx++;
				inventoryPanel.addComponent(rbTriggers[6], idx, 2);	
				inventoryPanel.addComponent(rbTriggers[2], idx, 4);	 
				
				idx++;
				inventoryPanel.addComponent(rbTriggers[9], idx, 2);
				inventoryPanel.addComponent(rbTriggers[3], idx, 4);
				
				// Trigger 11 takes the row below triggers 9 and 3, in column 4.
				inventoryPanel.addComponent(rbTriggers[11], ++idx, 4);
				
				idx++;		
				inventoryPanel.addFilledComponent(lblReasonForF, idx, 1, 4, 1, 2);
				
				idx++;
				inventoryPanel.addComponent(cbFirstIssue, idx, 2);
				inventoryPanel.addComponent(cbChargeRestockingFee, idx, 4);
							
				idx++; 
	
				// Both counters start on the same row so the two columns line up at the top.
				int idxForRightCol = idx;
				
				//column 1              
				inventoryPanel.addComponent(cbAllowPrepCharges, idx++, 2);
				if(isINSCANCUSTOWNEDBUTTON || useBatchJob)
				inventoryPanel.addComponent(cbReasonMakeCOGUniqueItem, idxForRightCol++, 4); //Column 2
                
				inventoryPanel.addComponent(cbChargeResidualValue, idx++, 2, 2, 1); //Column 1
               
                inventoryPanel.addComponent(cbDefaultReasonForLabeling, idx++, 2);
				if (isVisibleProcessListItems) 
		        inventoryPanel.addComponent(cbProcessLostItems, idxForRightCol++, 4); //Column 2
                 
				inventoryPanel.addComponent(cbDefaultReasonUndoReceivePO, idx++, 2);
				if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) inventoryPanel.addComponent(cbCustomerUndelivered, idxForRightCol++, 4); //Column 2
				
				
                inventoryPanel.addComponent(cbDefaultReceiveSDOPush, idx++, 2);
				
				inventoryPanel.addComponent(cbSampleIssue, idxForRightCol++, 4); 
							
				if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) 
				inventoryPanel.addComponent(cbMainOrder, idx++, 2);	
				
				// ORS
				if(isModuleORS) inventoryPanel.addComponent(cbCancelORPackDelNote, idx++, 2);												
	
				if(isDriverSales) inventoryPanel.addComponent(cbDriverSales, idxForRightCol++, 4);
				if(hasRentOnStock) inventoryPanel.addComponent(cbCalculateRentOnStock, idxForRightCol++, 4);
				if(cbServiceTruck.isVisible()) inventoryPanel.addComponent(cbServiceTruck, idxForRightCol++, 4);
				if(cbExcludeExcessCharge.isVisible()) inventoryPanel.addComponent(cbExcludeExcessCharge, idxForRightCol++, 4);
				if(cbFixedDeliveryAdjustCirc.isVisible()) inventoryPanel.addComponent(cbFixedDeliveryAdjustCirc, idxForRightCol++, 4);
				if(hasStockInventoryScan) inventoryPanel.addComponent(cbStockInventoryTransaction, idxForRightCol++, 4);
				
				if( hasScrutiny && !settlementActive )
					inventoryPanel.addComponent( cbExcludeScrutinyCheck, idxForRightCol++, 4 );
				
				
				inventoryPanel.addComponent(cbChargeEmblem, idxForRightCol++, 4);
				
				if (isModuleORS) inventoryPanel.addComponent(cbCancelORPackDelNote, idxForRightCol++, 4);
				// Phase in/out and Product Conversion
				if(hasPhaseInOutPLPC || hasProductConversionWizard) inventoryPanel.addComponent(cbPhaseInOutProducts, idxForRightCol++, 4);
				if(hasCorrectionDeliveryHistory) inventoryPanel.addComponent(cbCorrectDeliveryHistory, idxForRightCol++, 4);
				if(hasAdvancedPurchasing) inventoryPanel.addComponent(cbStockReplenishment, idxForRightCol++, 4);
				
				if(hasPOSPLITmodule || hasAdvancedPurchasing){
					// The miscellaneous section starts below whichever column is longer. Example:
					// idx 20 and idxForRightCol 24 place the heading on row 24 and the priority
					// combo on row 25.
					if(idx < idxForRightCol) idx=idxForRightCol;
					inventoryPanel.addFilledComponent(lblMiscellaneous, idx++, 1, 6, 1, 2);
					inventoryPanel.addComponent(lblPurchaseOrderPriority, idx, 1);				
					inventoryPanel.addComponent(cmbPurchaseOrderPriority, idx++, 2, 5, 3);
				}
	
			} else {
				// The settlement layout puts triggers in columns 2 and 3 under garment-ordering
				// and settlement headings, at fixed rows 6 to 12.
				inventoryPanel.addFilledComponent(titleInventory, 1, 1, 4, 1, 2);
				inventoryPanel.addComponent(cbReasonForInventoryAdj, 2, 2);
				
				inventoryPanel.addComponent(lblSelectable, 3, 1);
				inventoryPanel.addComponent(cbLinenReason, 3, 2);
				inventoryPanel.addComponent(cbGarmentReason, 4, 2);
				if(isModuleORS) inventoryPanel.addComponent(cbOrPAckReason, 3, 3); 
				if(hasPWBBASIS) inventoryPanel.addComponent(cbForResidentialServices, 4, 3);
				idx++;
				inventoryPanel.addComponent(lblTriggers, 6, 1);
				
				inventoryPanel.addComponent(rbTriggers[0], 6, 2);	 			    				
	 			inventoryPanel.addComponent(lblGarmOrdering, 7, 2);	   
	 			inventoryPanel.addComponent(lblSettlement, 7, 3);
	 			
	 			inventoryPanel.addComponent(rbTriggers[5], 8, 2);	 		
				inventoryPanel.addComponent(rbTriggers[1], 8, 3);	 
				
				inventoryPanel.addComponent(rbTriggers[6], 9, 2);	
				inventoryPanel.addComponent(rbTriggers[2], 9, 3);	 
				
				inventoryPanel.addComponent(rbTriggers[9], 10, 2);
				inventoryPanel.addComponent(rbTriggers[3], 10, 3);
				
				inventoryPanel.addComponent(rbTriggers[10], 11, 3);
				
				inventoryPanel.addComponent(rbTriggers[4], 12, 3);
								
				inventoryPanel.addComponent(lblReasonFor, 15, 1);
	
				inventoryPanel.addComponent(cbFirstIssue, 15, 2); 
				inventoryPanel.addComponent(cbChargeResidualValue, 15, 3, 2, 1);
				
				// The easy-care panel takes row 16 and one blank row is skipped, so prep and
				// restocking charges go to row 18; without EASYCARE they use row 16.
				idx=16;
				if (hasEasyCare) {
					ABSGridBagPanel panelEasyCare = new ABSGridBagPanel(new Insets(2, 2, 2, 2));
					panelEasyCare.addComponent(rbChargeEasyCare[0], 0, 1);
					panelEasyCare.addComponent(rbChargeEasyCare[1], 1, 1);
					inventoryPanel.addAnchoredComponent(panelEasyCare, idx++, 3, 10);
					idx++;
				}
				inventoryPanel.addComponent(cbAllowPrepCharges, idx, 2);
				inventoryPanel.addComponent(cbChargeRestockingFee, idx, 3);
				idx++;
				
				// Both columns restart at row 19: column 3 holds lost items, web-selectable, main
				// order and related boxes, and column 2 the defaults and the other boxes.
				idx=19;
				if(isVisibleProcessListItems) inventoryPanel.addComponent(cbProcessLostItems, idx++, 3);
						inventoryPanel.addComponent(cbInternetSelectable, idx++, 3);   
		                
						if(hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) inventoryPanel.addComponent(cbMainOrder, idx++, 3);
		               if(isAUS) inventoryPanel.addComponent(cbPLPCSupplierForExternalOrder, ++idx, 3); 
					   inventoryPanel.addComponent(cbChargeEmblem, idx++, 3);
						idx=19;
	
				if (isINSCANCUSTOWNEDBUTTON || useBatchJob) 	inventoryPanel.addComponent(cbReasonMakeCOGUniqueItem, idx++, 2);
				if(hasRentOnStock) inventoryPanel.addComponent(cbCalculateRentOnStock, idx++, 2);
				inventoryPanel.addComponent(cbDefaultReasonForLabeling, idx++, 2);
				inventoryPanel.addComponent(cbDefaultReasonUndoReceivePO, idx++, 2);
				inventoryPanel.addComponent(cbDefaultReceiveSDOPush, idx++, 2);
				
				if(hasStockInventoryScan) inventoryPanel.addComponent(cbStockInventoryTransaction, idx++, 2);
				inventoryPanel.addComponent(cbChargeEmblem, idx++, 2); 
				// ORS
				if(isModuleORS) inventoryPanel.addComponent(cbCancelORPackDelNote, idx++, 2);
				if(hasPhaseInOutPLPC || hasProductConversionWizard) inventoryPanel.addComponent(cbPhaseInOutProducts, idx++, 4);
				if(hasAdvancedPurchasing) inventoryPanel.addComponent(cbStockReplenishment, idx++, 4);
						idx++;
				if(hasPOSPLITmodule || hasAdvancedPurchasing) {
					inventoryPanel.addFilledComponent(lblMiscellaneous, idx++, 1, 6, 1, 2);
					inventoryPanel.addComponent(lblPurchaseOrderPriority, idx, 1);				
					inventoryPanel.addComponent(cmbPurchaseOrderPriority, idx++, 2, 5, 1);
				}
			}
			return inventoryPanel;
		}

	/**
	* Main method initializing panel components.
	*/
	protected void jbInit() {
	  // initialize must run first, because every component placed below is created there.
	  initialize();
		
	  ABSGridBagPanel gridBagPanel = new ABSGridBagPanel(new Insets(2, 2, 2, 2));
	  gridBagPanel.addComponent(lblCode, 1, 1);
	  gridBagPanel.addComponent(txtCode, 1, 2);
	  gridBagPanel.addComponent(cbExportToHandHeld, 1, 3);
	  gridBagPanel.addComponent(lblDescription, 2, 1);
	  gridBagPanel.addComponent(txtDescription, 2, 2, 3, 1);
	  gridBagPanel.addComponent(lblReasonGroup, 1, 4);
	  gridBagPanel.addComponent(txtReasonGroup, 1, 5);
	  
	  hasSortingSystem = false;
		try {			
			// The sorting-system flag is read here, and the sort-address pair goes to row 2 beside
			// the description when it is set.
			hasSortingSystem = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM");
		}
		catch (Exception e) { ExceptionHandler.handleWithLogOnly(e,e.getMessage()); }
	  if (hasSortingSystem) {
		  gridBagPanel.addComponent(lblSortAddress, 2, 4);
		  gridBagPanel.addComponent(txtSortAddress, 2, 5);
	  }

	  /**
	   * NOTES: Inventory adjustment
       */
	  ABSGridBagPanel inventoryPanel = jbInitInventoryAdjustmentReasonTab();
	  
	  /**
       * NOTES: Billing adjustment
	   */
	  ABSGridBagPanel billingPanel = null;
	  // Billing rows: header level on row 3, the four billing triggers on rows 4 to 7 (4+j), line
	  // level on row 9, and its invoice boxes on rows 10 and 11, plus rows 12 and 13 with a
	  // route-assistant module.
	  if (settlementActive) {
		  billingPanel = new ABSGridBagPanel();		  
		  billingPanel.addFilledComponent(titleBilling, 1, 1, 4, 1, 2);
		  billingPanel.addComponent(cbReasonForBillingAdj, 2, 2, 3, 1);
		
		  billingPanel.addComponent(lblLevel, 3, 1);
		  billingPanel.addComponent(rbLevel[0], 3, 2, 3, 1);
		  billingPanel.addComponent(lblBillingTriggers, 4, 2, 1, 1);
		  for (int j=0; j<rbBillingTriggers.length; j++) {
			  billingPanel.addComponent(rbBillingTriggers[j], 4+j, 3, 2, 1);
		  }
		  billingPanel.addComponent(rbLevel[1], 9, 2, 3, 1);
		  billingPanel.addComponent(cbAffectsCurrentInvoice, 10, 3, 2, 1);
		  billingPanel.addComponent(cbAffectsNextInvoice, 11, 3, 2, 1);
		  
		  if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
	          billingPanel.addComponent(cbAdjustLoss, 12, 3, 2, 1);
	          billingPanel.addComponent(cbAdjustReturned, 13, 3, 2, 1);
		  }

	  }
	  
	  JPanel panelForPage1 = new JPanel(new BorderLayout());
	  panelForPage1.add(inventoryPanel, BorderLayout.NORTH);

	  JPanel panelForPage2 = null;
	  // The first tab is titled inventory adjustment with settlement and general without it.
	  tab.addTab(settlementActive ? res.getString("Inventory_Adjustment") : res.getString("General"), panelForPage1);
	  if (settlementActive) {
		  panelForPage2 = new JPanel(new BorderLayout());
		  panelForPage2.add(billingPanel, BorderLayout.NORTH);
		  tab.addTab(res.getString("Billing_Adjustment"), panelForPage2);
	  }

	  // The foreign-descriptions tab is added when more than one language is configured.
	  if (ABSSettings.getAllConfiguredLanguages().size() > 1) {
	      tab.add(res.getString("Foreign_Descriptions"), descriptionsGrid);
	  }
	  
	  JPanel panelForPage3 = null;
	  ABSGridBagPanel externalStockPanel = null;
	  // The external-stock tab is built when its combo exists, that is with HTSSTOCKTRANSACTIONS
	  // and no settlement.
	  if (!settlementActive && hasHTSSTOCKTRANSACTIONSmodule) {			
			
			externalStockPanel = new ABSGridBagPanel(new Insets(0, 2, 0, 2));
			externalStockPanel.addFilledComponent(lblExtStock, 1, 1, 3, 1, 2);
			externalStockPanel.addComponent(lblExtStockTransType, 2, 2);
			externalStockPanel.addComponent(cmbExtStockTransType,2,3);
			cmbExtStockTransType.refreshLocations();
			externalStockPanel.addComponent(cbRegisterPhysical, 3, 2);
			
			panelForPage3 = new JPanel(new BorderLayout());
			panelForPage3.add(externalStockPanel, BorderLayout.NORTH);
			tab.addTab(res.getString("External_Stock_Adjustment"), panelForPage3);
			
	  }
	  
	  // The dialogs tab is added in every setup.
	  tab.addTab(res.getString("Dialogs"), dialogsTable);
	  
	  ABSGridBagPanel stockroomPanel = null;
	  if (hasCentralStock) {
      	  stockroomPanel = new ABSGridBagPanel();			
	      stockroomPanel.addFilledComponent(lblStockroom, 1, 2, 2, 1, 2);
	      JPanel panelForPage4 = new JPanel(new BorderLayout());
	      panelForPage4.add(stockTable);
	      panelForPage4.add(stockroomPanel, BorderLayout.NORTH);
	      tab.addTab(res.getString("StockRoomsPerBU"), panelForPage4);
	  }
	  
	  // The tab pane sits on row 4 of the header grid, below the code and description rows.
	  gridBagPanel.addFilledComponent(tab, 4, 1, 5, 4, 1);

	  setLayout(new BorderLayout());
	  add(gridBagPanel, BorderLayout.CENTER);
	}


	void setSelectedPage(boolean firstPageSelected) {
		// Without settlement the inventory page is forced active and its checkbox is disabled,
		// since nothing else can be chosen.
		if (!settlementActive) {
			firstPageSelected = true;
			cbReasonForInventoryAdj.setEnabled(false);
		}
		if (settlementActive) {
			// With inventory off and no level chosen, header level is picked so the billing page
			// has a valid level. Then, with header level or inventory active and the triggers
			// enabled, billing trigger 0 is picked if none of the four is selected.
			if (!firstPageSelected && !rbLevel[0].isSelected() && !rbLevel[1].isSelected()) {
				rbLevel[0].setSelected(true);
			}
			if ((rbLevel[0].isSelected() || firstPageSelected) && rbBillingTriggers[0].isEnabled()) {
				if (!rbBillingTriggers[0].isSelected() && !rbBillingTriggers[1].isSelected() && !rbBillingTriggers[2].isSelected() && !rbBillingTriggers[3].isSelected())	
					rbBillingTriggers[0].setSelected(true);
			}
		}
	}

	/**
	 * Enables or disables the inventory adjustment panel
	 * @param enable boolean that enables or disables this panel
	 */
	private void enableFirstPage(boolean enable)
	{
		// Applies one enabled state to the inventory controls. A few boxes follow their own rules:
		// cancel-pack-delivery-note stays usable when it or pack is ticked, and COG-unique-item is
		// forced off unless garment is ticked.
		int i;

		titleInventory.setEnabled(enable);
		lblSelectable.setEnabled(enable);
		cbLinenReason.setEnabled(enable);
		cbGarmentReason.setEnabled(enable);
		cbInternetSelectable.setEnabled(enable);
		if(isModuleORS) {
			cbOrPAckReason.setEnabled(enable);
			cbCancelORPackDelNote.setEnabled(cbCancelORPackDelNote.isSelected() || cbOrPAckReason.isSelected());
		}			
		if (hasPWBBASIS) cbForResidentialServices.setEnabled(enable);
		lblTriggers.setEnabled(enable);
		for (i=0; i<rbTriggers.length; i++) {
			rbTriggers[i].setEnabled(enable);
		}
		lblReasonFor.setEnabled(enable);
		cbFirstIssue.setEnabled(enable);
		cbAllowPrepCharges.setEnabled(enable);
		cbChargeResidualValue.setEnabled(enable);
		// The easy-care radios follow residual value, not the enable argument, and radio 0 is
		// selected when neither is, so a charge choice always exists.
		rbChargeEasyCare[0].setEnabled(cbChargeResidualValue.isSelected());
		rbChargeEasyCare[1].setEnabled(cbChargeResidualValue.isSelected());  
		
		if (!rbChargeEasyCare[0].isSelected() && !rbChargeEasyCare[1].isSelected()){ 
			rbChargeEasyCare[0].setSelected(true);
		}		
		
		cbChargeRestockingFee.setEnabled(enable);
		cbReasonMakeCOGUniqueItem.setEnabled(enable);
		if(!cbGarmentReason.isSelected()) {
			cbReasonMakeCOGUniqueItem.setEnabled(false);
		}
        if(settlementActive && isAUS) cbPLPCSupplierForExternalOrder.setEnabled(enable);
        
        /**
         * Phase in/out is available for linen and ORS reasons, and also for garment reasons
         * with the Product Conversion Wizard
         */
        if(hasProductConversionWizard) {    
            // With the product conversion wizard a garment reason also allows phase-in/out; with
            // PHASEINOUTPLPC alone, linen or pack is required. Without either module the box's
            // enabled state is left unchanged.
            cbPhaseInOutProducts.setEnabled(enable && ((cbOrPAckReason.isSelected() || cbLinenReason.isSelected() || cbGarmentReason.isSelected())));            
        } else if (hasPhaseInOutPLPC) {
            cbPhaseInOutProducts.setEnabled(enable && ((cbOrPAckReason.isSelected() || cbLinenReason.isSelected())));
        }        
		
	}

	/**
	 * Enables or disables the billing adjustment panel
	 * @param enable boolean that enables or disables this panel
	 */	
	private void enableSecondPage(boolean enable) {
		// Without settlement the billing controls are null, so the method returns at once.
		if (!settlementActive) return;

		int i;

		titleBilling.setEnabled(enable);
		lblLevel.setEnabled(enable);
		for (i=0; i<rbLevel.length; i++) {
			rbLevel[i].setEnabled(enable);
		}
		enableInvoiceHeader(enable);

		// The line-level boxes are usable when the page is enabled and line level is selected; the
		// adjust boxes additionally need export-to-handheld ticked.
		boolean enableInvoiceLine = true;
		if (!rbLevel[1].isSelected()) {
			enableInvoiceLine = false;
		}
		if (!enable) {
			enableInvoiceLine = false;
		}
		cbAffectsCurrentInvoice.setEnabled(enableInvoiceLine);
		cbAffectsNextInvoice.setEnabled(enableInvoiceLine);
		
		if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
		    cbAdjustLoss.setEnabled(enableInvoiceLine && cbExportToHandHeld.isSelected());
		    cbAdjustReturned.setEnabled(enableInvoiceLine && cbExportToHandHeld.isSelected());
		}
		
	}

	private void enableInvoiceHeader(boolean enable) {
		int i;
		// The billing triggers are usable when header level is selected and the page is enabled.
		// When both inventory and billing are ticked, header level is disabled as well, matching
		// the validateObject rule that such a reason must be line level.
		boolean enableInvoiceHeader = true;
		if (!rbLevel[0].isSelected()) {
			enableInvoiceHeader = false;
		}
		if (cbReasonForInventoryAdj.isSelected() && cbReasonForBillingAdj.isSelected()) {
			enableInvoiceHeader = false;
			rbLevel[0].setEnabled(false);
		}
		if (!enable) {
			enableInvoiceHeader = false;
		}
		lblBillingTriggers.setEnabled(enableInvoiceHeader);
		for (i=0; i<rbBillingTriggers.length; i++) {
			rbBillingTriggers[i].setEnabled(enableInvoiceHeader);
		}
	}
	

	/**
	 * Fixed at four, matching cases 0 to 3 of getBillingTriggers, the array size, and the
	 * four-index check in setSelectedPage.
	 */
	private int getBillingTriggersLength() {return 4;}
	
	/**
	 * Gets the billing triggers list
	 * @param i int index of the billing trigger
	 * @return String the billing trigger string
	 */
	private String getBillingTriggers(int i) {
		// Maps a trigger index to its resource text; any index outside 0 to 3 throws a
		// RuntimeException.
		switch (i) {		
		case 0: return res.getString("billingTriggers_None");
		case 1: return res.getString("billingTriggers_Inv1");
		case 2: return res.getString("billingTriggers_Inv2");
		case 3: return res.getString("billingTriggers_Inv3");
		}
		throw new RuntimeException("");
		
	}

	/**
	 * Inner class used as a listener for check box which checks if inventory reason was clicked or not 
	 */
	class ChangeListenerInventory implements PropertyChangeListener {       
		/**
		 * Attached to both the inventory and billing checkboxes, but it always passes the
		 * inventory box's state to setSelectedPage. The guard flag is set around that call so the
		 * events it fires do not re-enter.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			if (settlementActive && !preventReEnterFromInventoryCombo) {
				preventReEnterFromInventoryCombo = true;
				setSelectedPage(cbReasonForInventoryAdj.isSelected());
				preventReEnterFromBillingCheckbox = true;
				preventReEnterFromInventoryCombo = false;
			}			
		}		
    }
	
	/**
	 * Inner class used as a listener for the inventory check boxes
	 */
	class InventoryCheckboxEnabler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			// Recomputes the boxes that depend on garment and residual value. COG-unique-item also
			// requires the garment box to be enabled, so a disabled inventory page keeps it off.
			cbReasonMakeCOGUniqueItem.setEnabled(cbGarmentReason.isEnabled() && cbGarmentReason.isSelected());
			if (isVisibleProcessListItems) cbProcessLostItems.setEnabled(cbGarmentReason.isSelected());
			if (isCustomerBNL && !settlementActive) rbInvoiceCategory.setEnabled(cbChargeResidualValue.isSelected());
			rbChargeEasyCare[0].setEnabled(cbChargeResidualValue.isSelected());
			rbChargeEasyCare[1].setEnabled(cbChargeResidualValue.isSelected());
		}
	}
	
	/**
	 * Inner class used as a listener for radio button which checks which level was selected
	 */
	class RBItemListenerLevel implements ItemListener {		
        public void itemStateChanged(ItemEvent ie) {
        	if (ie.getStateChange() != ItemEvent.SELECTED) return;
			// Header sets level 0 and refreshes the trigger and page states; any other source sets
			// level 1. Example: clicking line level sets levelSelected 1 and disables the billing
			// triggers.
			if (ie.getSource() == rbLevel[0]) { // header
				levelSelected = 0;
				rbLevel[1].setSelected(false);
				enableInvoiceHeader(rbLevel[0].isSelected());
				enableSecondPage(rbLevel[0].isSelected());
			} else { // line
				levelSelected = 1;

				rbLevel[0].setSelected(false);
				enableInvoiceHeader(rbLevel[0].isSelected());
				enableSecondPage(rbLevel[1].isSelected());
			}			
		}			
    }

	/**
	 * Inner class used as a listener for radio button which checks which trigger was selected
	 */
	class RBItemListenerBillingTriggers implements ItemListener {		
		public void itemStateChanged(ItemEvent ie) {
			// Deselection events are ignored; the source's index in rbBillingTriggers becomes
			// billingTriggerSelected, and the dummy matches no index.
			if (ie.getStateChange() != ItemEvent.SELECTED) return;
			for (int i=0; i<getBillingTriggersLength(); i++) {
				if (ie.getSource() == rbBillingTriggers[i]) billingTriggerSelected = i;
			}
		}
	}	
	
	/**
	 * Inner class used as a listener for billing check boxes (current and next invoice)
	 */
	class BillingCheckboxEnabler implements PropertyChangeListener {		
		public void propertyChange(PropertyChangeEvent event) {
			// Residual value is disabled when both current and next invoice are ticked.
			// Adjust-loss is usable when next is unticked, and adjust-returned when exactly one of
			// current and next is ticked (current alone or next alone, not neither or both).
			cbChargeResidualValue.setEnabled(!(cbAffectsCurrentInvoice.isSelected() && cbAffectsNextInvoice.isSelected()));
			
			if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) {
				cbAdjustLoss.setEnabled(!cbAffectsNextInvoice.isSelected());					
				cbAdjustReturned.setEnabled(!(!cbAffectsCurrentInvoice.isSelected() && !cbAffectsNextInvoice.isSelected() ||
						cbAffectsCurrentInvoice.isSelected() && cbAffectsNextInvoice.isSelected()));					
			}
		}		
    }

	/**
	 * Builds an external-stock panel with the inventory controls on fixed rows; the optional boxes
	 * fill column 4 from row 13 downward, one row each when their flag is set.
	 */
	protected ABSGridBagPanel jbInitExternalStockAdjustmentReason()
	{		
		ABSGridBagPanel externalStockPanel = new ABSGridBagPanel(new Insets(0, 2, 0, 2));				
		externalStockPanel.addComponent(cbReasonForInventoryAdj, 2, 2);
		externalStockPanel.addComponent(lblSelectable, 3, 1);
		externalStockPanel.addComponent(cbLinenReason, 3, 2);
		externalStockPanel.addComponent(cbGarmentReason, 4, 2);
		externalStockPanel.addComponent(cbInternetSelectable, 5, 2);
				
		if (isCustomerBNL) {
		    externalStockPanel.addFilledComponent(lblInvoiceCategory, 1, 4, 1, 1, 2);
		    externalStockPanel.addComponent(rbInvoiceCategory.getRBButton(0), 2, 4);
		    externalStockPanel.addComponent(rbInvoiceCategory.getRBButton(1), 3, 4);
		    externalStockPanel.addComponent(rbInvoiceCategory.getRBButton(2), 4, 4);		    
		    externalStockPanel.addComponent(rbInvoiceCategory.getRBButton(3), 5, 4);		    
		}	        
		
		externalStockPanel.addFilledComponent(lblTriggersF, 6, 1, 4, 1, 2);		        
		
		externalStockPanel.addComponent(rbTriggers[0], 7, 2, 3, 1);				
		
		externalStockPanel.addComponent(lblGarmOrdering, 8, 1);	   
		externalStockPanel.addComponent(rbTriggers[5], 8, 2);	 		
        externalStockPanel.addComponent(lblForSpecialOrder, 8, 3);
		externalStockPanel.addComponent(rbTriggers[1], 8, 4);	
		
		externalStockPanel.addComponent(rbTriggers[6], 9, 2);	
		externalStockPanel.addComponent(rbTriggers[2], 9, 4);	 
		
		externalStockPanel.addComponent(rbTriggers[9], 10, 2);
		externalStockPanel.addComponent(rbTriggers[3], 10, 4);


		externalStockPanel.addFilledComponent(lblReasonForF, 11, 1, 4, 1, 2);
		externalStockPanel.addComponent(cbFirstIssue, 12, 2);
		externalStockPanel.addComponent(cbAllowPrepCharges, 13, 2);
		externalStockPanel.addComponent(cbChargeResidualValue, 14, 2, 2, 1);
		externalStockPanel.addComponent(cbChargeRestockingFee, 12, 4);
		
		int line = 13;
		if (isINSCANCUSTOWNEDBUTTON || useBatchJob) externalStockPanel.addComponent(cbReasonMakeCOGUniqueItem, line++, 4);
		if (isVisibleProcessListItems) externalStockPanel.addComponent(cbProcessLostItems, line++, 4);
	    if (hasROUTEASSISTANTmodule || hasRouteAssistantEU) externalStockPanel.addComponent(cbCustomerUndelivered, line++, 4);
		if (hasSAMPLEmodule) externalStockPanel.addComponent(cbSampleIssue, line++, 4);

		return externalStockPanel;
	}
	
	/** 
	 * Check if the Reason Code selected is allowed for the Fixed Delivery
	 */
	private boolean checkFixedDeliveryReasonCode() {
		ReasonCode rc = (ReasonCode) getCurrentObject();
		// In mode 1 the holder of the fixed-delivery flag has not been loaded by load, so it is
		// fetched here; a failed fetch leaves it null, which allows the tick.
		if (getMode()==1 && fixedDeliveryRC == null) {
			try {
				fixedDeliveryRC = ProxyAppServer.getInstance().getGarmentMgr().getFixedDeliveryAdjustCircRC();
			}
			catch (Exception e) { fixedDeliveryRC = null; }
		}
		// The tick is refused when another record, with a different ID, already holds the flag;
		// the message names that record's code.
		if (fixedDeliveryRC != null && cbFixedDeliveryAdjustCirc.isSelected() && fixedDeliveryRC.getID() != rc.getID()) {					
			JOptionPane.showMessageDialog(this, res.getString("Reason_code_fixedDelivery1") + " " + fixedDeliveryRC.getCode() + " " + res.getString("Reason_code_fixedDelivery2"),
       		      			  			  res.getString("Error"), JOptionPane.ERROR_MESSAGE);
       		return false;
    	}	
		return true;	
	}
	
 	private void enableAndSelectCbPhaseInOutProducts() {
        // When both modules are present, the product-conversion-wizard rule applies instead of the
        // phase-in/out rule.
        if (hasPhaseInOutPLPC || hasProductConversionWizard) {
            if (hasProductConversionWizard) {
                enableAndSelectCbPhaseInOutProductsForPCW();
            } else if (hasPhaseInOutPLPC) {
                enableAndSelectCbPhaseInOutProductsForPhase();
            }
        }
    }
	
    private void enableAndSelectCbPhaseInOutProductsForPhase() {
        // Linen or pack makes the box usable at access level 0 outside mode 3; with neither ticked
        // it is disabled and cleared, so a stale tick cannot be saved.
        if (cbLinenReason.isSelected() || cbOrPAckReason.isSelected()) {
            cbPhaseInOutProducts.setEnabled(getAccessLevel() == 0 && getMode() != 3);
        } else {
            if (!cbLinenReason.isSelected() && !cbOrPAckReason.isSelected()) {
                cbPhaseInOutProducts.setEnabled(false); 
                cbPhaseInOutProducts.setSelected(false);
            }
        }
    }

    private void enableAndSelectCbPhaseInOutProductsForPCW() {
        // Same as the phase-in/out rule, but a garment reason also qualifies.
        if (cbLinenReason.isSelected() || cbOrPAckReason.isSelected() || cbGarmentReason.isSelected()) {
            cbPhaseInOutProducts.setEnabled(getAccessLevel() == 0 && getMode() != 3);
        } else {
            if (!cbLinenReason.isSelected() && !cbOrPAckReason.isSelected() && !cbGarmentReason.isSelected()) {
                cbPhaseInOutProducts.setEnabled(false); 
                cbPhaseInOutProducts.setSelected(false);
            }
        }         
    }
    
}
