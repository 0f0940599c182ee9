/*
 * Swing dialog that moves garment stock from one stockroom location to another, either through
 * filters or through a quick scan list. On the selections tab the user picks a source location,
 * product and size ranges, grade, unique-stock and customer options and a destination; the
 * products tab shows matching stock quantities and scanned unique items. validateAndStartProcess
 * hands all of this to a MoveStockWithinStockroomThread, as a test run from the OK button or as
 * the real move from the Move button. On the quick scan tab only a source location and reason code
 * are chosen, items are scanned into a list, and validateAndStartProcessQuickScan starts a
 * MoveStockWithinStockroomQuickScanThread. Combo changes cascade through the action and refresh
 * methods, which keep the IDs last loaded in prev fields so a list reloads only when its key
 * changes. setCallParameters must run after initializeMainPanel and presets and locks the source
 * when the form opens for a known location or reservation.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.ABSSelectionDialog;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.forms.scan.JReturnToStock;
import obvatia.models.garment.MoveStockWithinStockroomScannedItemsTableModel;
import obvatia.models.product.AreaComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.IScanListener;
import obvatia.scan.IScanRFIDListener;
import obvatia.scan.JIDCodeFieldSingleRead;
import obvatia.scan.JIDCodeLabel;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.table.TableModelConstraintException;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSoundsProvider;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Besides being a dialog, the form is its own listener: actionPerformed serves the scan-reset
 * timer created in paintSouthPanel, and the two scan interfaces receive barcode and RFID reads
 * from txtIDCode, both of which end in scanPerformed.
 */
public class MoveStockWithinStockroomForm extends ABSSelectionDialog implements ActionListener, IScanListener,
		IScanRFIDListener {

	/**
	 * Both constructors, initializeMainPanel and paintSouthPanel load the bundle when it is still
	 * null, so whichever of them runs first sets it and the others reuse it.
	 */
	ABSResourceBundle res;

	static final int COLS = 8; //Number of columns used in inner main panel
	static final int TYPE_NONEDIT = 1; //Stock inventory table non-editable
	static final int TYPE_EDIT = 2; //Stock inventory table editable
	/**
	 * Compared with equals in checkGradeSelection, so the match is case sensitive, unlike the
	 * SERVICE checks elsewhere, which use equalsIgnoreCase.
	 */
	static final String LOCATIONTYPE_CODE_DEFECT = "DEFECT";
	// Tab panel
	private JTabbedPane tabPanel;

	/**
	 * Separate from the inherited btnOk, which runs a test on the first two tabs and deletes rows
	 * on the quick scan tab; this button starts the real move and closes the form when the move
	 * thread has been started.
	 */
	protected JABSOKButton btnMove; // Move button

	// Selections panel components
	private JABSFaddingLabel lblStockroomSelection;

	private JLabel lblFromStockroom;
	private StockRoomComboBox cmbFromStockroom;
	private JLabel lblFromLocationType;
	private LocationTypeComboBox cmbFromLocationType;
	private JLabel lblFromLocation;
	private StockRoomLocationComboBox cmbFromLocation;
	/**
	 * When ticked, products are forced to all, the inventory table becomes read-only, scanning is
	 * switched off and no item lists are sent to the move thread.
	 */
	private JABSCheckBox cbMoveCompletely; // Check to move all merchandise within a location
	private JABSFaddingLabel lblProductSelection;
	private JLabel lblFromProduct;
	private JLabel lblToProduct;
	private ProductComboBox cmbFromProduct;
	private ProductComboBox cmbToProduct;
	private JABSCheckBox cbAllProducts; // check to select all products
	private JLabel lblFromSize;
	private JLabel lblToSize;
	private SizeDefinitionComboBox cmbFromSize;
	private SizeDefinitionComboBox cmbToSize;
	private JABSCheckBox cbAllSizes; // check to select all sizes
	private JLabel lblStock;
	/**
	 * Values 1 to 4 are read with getSelectedValue and passed unchanged to the server;
	 * setCallParameters picks 1 for a new-garment grade, 4 for a defect grade, 2 for any other
	 * grade and 3 when there is no reservation.
	 */
	private ABSRBBtnGroup btnGroupStockGrade; // Stock grade selection
	/**
	 * Values 1 to 3; option 1 makes the inventory table read-only and option 2 switches scanning
	 * off, as checked in checkTableAllowEditing and checkIDCodeScanningAllowed.
	 */
	private ABSRBBtnGroup btnGroupUniqueStock; // All, unique items only, non unique items only

	private JABSCheckBox cbFromCustomerRelated; //check stock related to a customer
	private JABSCheckBox cbFromCustomerOwned; //check stock owned by a customer
	private JABSCustomerSearchField srfFromCustomer; //Customer related to stock or owned by

	private JABSFaddingLabel lblDestinationSelection;
	private JLabel lblToLocationType;
	private LocationTypeComboBox cmbToLocationType;
	private JLabel lblToLocation;
	private StockRoomLocationComboBox cmbToLocation;
	private JABSCheckBox cbOverflow; // check to move items to overflow location
	private JABSCheckBox cbChangeGrade; // check to change merchandise grade
	private JLabel lblToGrade;
	private QualityGradeComboBox cmbToGrade; // Target quality grade
	private JABSCheckBox cbGeneralStock; // Move as general stock

	private JABSFaddingLabel lblMiscellaneousSelection;
	private JLabel lblReasonCode;
	private ReasonCodeComboBox cmbReasonCode; // Reason Code

	/**
	 * Its rows are StockQuantity objects; qtyCounted values entered by the user feed
	 * buildNonUniqueItemsList, and scanPerformed1 raises qtyScanned on the matching row.
	 */
	private MoveStockWithinStockroomStockInventoryTable stockInventoryTable; // Non-unique items lookup table
	/**
	 * Holds UniqueItem rows added by scanPerformed1; when it is empty, buildUniqueItemsIdList asks
	 * the server for matching items instead.
	 */
	private MoveStockWithinStockroomScannedItemsTable scannedItemsTable; // Scanned unique items table

	private JABSFaddingLabel lblStockroomSelectionQuickScan;

	private JLabel lblFromStockroomQuickScan;
	private StockRoomComboBox cmbFromStockroomQuickScan;
	private JLabel lblFromLocationTypeQuickScan;
	private LocationTypeComboBox cmbFromLocationTypeQuickScan;
	private JLabel lblFromLocationQuickScan;
	private StockRoomLocationComboBox cmbFromLocationQuickScan;
	private JLabel lblReasonCodeQuickScan;
	private ReasonCodeComboBox cmbReasonCodeQuickScan; // Reason Code

	/**
	 * Filled by scanPerformed2; its rows are the only items the quick scan move sends, and
	 * actionCancel refuses to close the form while it has rows.
	 */
	private MoveStockWithinStockroomQuickScannedItemsTable quickScannedItemsTable; // Scanned unique items table
	/**
	 * The three fields ending in 2 are the quick scan tab's own cache keys, kept apart from the
	 * selections tab's keys so a reload on one tab does not mark the other tab's lists as current.
	 */
	private long prevStockIDLocationType2; // Keeps the the previous selected stockRoomID (used in lookup for LocationTypes)
	private long prevStockIDLocation2; // Keeps the the previous selected stockRoomID (used in lookup for Location) Quick scan
	private long prevLocationTypeIDLocation2; // Keeps the the previous selected locationTypeID (used in lookup for Location) Quick scan

	private JPanel scanPanel; //JIDCode panel
	private JABSFaddingLabel lblLastScanInfo;
	protected JIDCodeLabel lblScanIDCode;
	protected JIDCodeFieldSingleRead txtIDCode;
	/**
	 * Passed to txtIDCode in paintSouthPanel just before the configurations read from the server
	 * replace it.
	 */
	private ArrayList configurations; //all configurations for unique IDs

	/**
	 * Set only by setCallParameters; while it is non-null, checkGradeSelection leaves the grade
	 * option alone, and scanPerformed2 passes it to the server with each quick scan.
	 */
	private StockReservationPerGrade p_srg = null; // StockReservationPerGrade used for creating this form
	/**
	 * When non-null, setSelectionsTabEnabledProducts keeps the from stockroom, location type,
	 * location and customer options disabled, because setCallParameters fixed them from this
	 * location.
	 */
	private StockRoomLocation p_srl; // StockRoomLocation used for creating this form
	/**
	 * Sent to the server with each quick scan, and makes setCallParameters lock the product, size,
	 * grade and unique-stock controls and copy the source into the quick scan tab.
	 */
	private boolean calledFromCheckInMonitor; // True if called from the check-in monitor

	/**
	 * Read from the ALLOWGRADECHANGEUPONMOVE setting; when false the change grade box never gets a
	 * listener and fillDefaults and setSelectionsTabEnabledProducts keep it disabled.
	 */
	private boolean allowGradeChange; // Use system setting to determine if the grade change check is enabled
	/**
	 * Loaded in fillDefaults and selected again by refreshGrade each time that runs while the
	 * grade combo is enabled.
	 */
	private QualityGrade defaultQualityGrade; // Will be preselected in the grade drop down

	/**
	 * These cache keys start at 0 while the no-selection key is -1, so the first refresh after
	 * opening always reloads; for example refreshLocationType with no stockroom selected compares
	 * -1 with 0 and loads the list.
	 */
	private long prevStockIDLocationType; // Keeps the the previous selected stockRoomID (used in lookup for LocationTypes)
	private long prevStockIDLocation; // Keeps the the previous selected stockRoomID (used in lookup for Location)
	private long prevLocationTypeIDLocation; // Keeps the the previous selected locationTypeID (used in lookup for Location)
	private long prevStockLocationIDProduct; // Keeps the the previous selected stockRoomLocationID (used in lookup for products)
	private long prevLocationIDSize; // Keeps the the previous selected stockRoomLocationID (used in lookup for Sizes)
	private long prevProductIDSize; // Keeps the the previous selected productID (used in lookup for Sizes)
	private long prevStockIDToLocationType; // Keeps the the previous selected stockRoomID (used in lookup for to LocationTypes)
	private long prevGradeProductID; // Keeps the the previous selected productID (used in lookup for Grades)

	// Scan-release variables
	private Color savIDColor;
	/**
	 * True while a scan is being handled; the timer callback does not clear the ID field while it
	 * is set, and the scan's finally block resets it.
	 */
	private boolean processing = false;
	/**
	 * Created in paintSouthPanel; each handled scan starts it, and when it fires actionPerformed
	 * stops it and clears the ID field, so the green or red scan feedback stays visible for the
	 * configured delay.
	 */
	private Timer timer;

	/**
	 * Distinct product IDs of the rows last loaded into the inventory table; refreshToLocation
	 * passes them to restrict the destination list. Null until populateStockInventoryTable first
	 * runs.
	 */
	private ArrayList selectedProductIDs = null;

	private boolean stockInventoryTablePopulated = false;
	/**
	 * ID the volume figures were last computed for; starting at -1 makes the first selected
	 * destination trigger a computation.
	 */
	private long prevToLocationID = -1;
	/**
	 * Volume budget of the destination: its capacity, the volume already used there and the volume
	 * of items scanned in this session. A scan is refused when the session total plus the new item
	 * exceeds capacity minus used volume.
	 */
	private long mMaxVolume = 0;
	private long mUsedVolume = 0;
	private long mTotalVolume = 0;

	/**
	 * Two separate locks on the selections tab: scanning clears the first after a unique item is
	 * accepted, setSelectionsTabDisabledProducts clears the second; the tab counts as enabled only
	 * while both are true.
	 */
	private boolean selectionsTabEnabledScanning = true;
	private boolean selectionsTabEnabledProducts = true;
	/**
	 * Enabled states of the product, size and grade combos, saved when the tab is first locked so
	 * that unlocking restores them instead of enabling every combo.
	 */
	private boolean cmbFromProductEnabledOld = true;
	private boolean cmbToProductEnabledOld = true;
	private boolean cmbFromSizeEnabledOld = true;
	private boolean cmbToSizeEnabledOld = true;
	private boolean cmbToGradeEnabledOld = false;

	/**
	 * Guards the mutual calls between refreshToLocation and populateStockInventoryTable; while it
	 * is true the latter does not call back into refreshToLocation.
	 */
	private boolean populateToLocation = false;
	
	private JLabel lblFromArea; //From area
	private JLabel lblToArea; //To area
	private JLabel lblFromAreaQuickScan; //From area quick scan
	/**
	 * The three area combos are only created when USESTOCKROOMLOCATIONAREA is 1, so they stay null
	 * otherwise and the code checks the setting before using them.
	 */
	AreaComboBox cmbFromArea; //from area combo
	AreaComboBox cmbToArea; // to area combo
	AreaComboBox cmbFromAreaQuickScan;//from area combo quick scan
	/**
	 * Value 1 switches the area filters on; when the setting cannot be read, initializeMainPanel
	 * falls back to 0.
	 */
	private int useStockRoomLocationArea; // get info from System setting
	/**
	 * Above 0 the general stock box is shown; exactly 1 makes validateAndStartProcess ask for
	 * confirmation before customer stock is moved as general stock. Falls back to 0 when
	 * unreadable.
	 */
	private int allowChangeToLaundryStock;
	private Font prevFont = (Font) UIManager.get("Label.font"); // font when the form opened, put back on close

	// Constructor
	public MoveStockWithinStockroomForm(Frame f) {
		super(f);
		if(res == null) {
			res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");
		}
		setTitle(res.getString("titleMoveStock"));
		// Both presets start cleared, so the form opens without a fixed source until
		// setCallParameters sets them.
		p_srg = null;
		p_srl = null;
	}

	// Constructor accepting a parent panel
	public MoveStockWithinStockroomForm(Frame f, JABSTablePanel parentPanel) throws Exception {
		super(f);
		if(res == null) {
			res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");
		}
		setTitle(res.getString("titleMoveStock"));
	}

	/**
	 * When either end of the move has a location type with code SERVICE, ignoring case, the reason
	 * codes are loaded for service trucks; otherwise the general list is loaded. Runs after
	 * location type changes on either side, since the list depends on both.
	 */
	private void refreshReasonCodeCombo() {
		LocationType fromLocType = (LocationType)cmbFromLocationType.getSelectedItem();
		LocationType toLocType = (LocationType)cmbToLocationType.getSelectedItem();
		if((fromLocType != null && fromLocType.getCode().equalsIgnoreCase("SERVICE")) ||
				(toLocType != null && toLocType.getCode().equalsIgnoreCase("SERVICE"))) {
			cmbReasonCode.refreshForServiceTruck(true);
		} else {
			cmbReasonCode.refresh(null);
		}
	}

	/**
	 * Quick scan counterpart: that tab has no destination type, so only the source location type
	 * decides which reason code list is loaded.
	 */
	private void refreshReasonCodeCombo2() {
		LocationType fromLocType = (LocationType)cmbFromLocationTypeQuickScan.getSelectedItem();
		if(fromLocType != null && fromLocType.getCode().equalsIgnoreCase("SERVICE")) {
			cmbReasonCodeQuickScan.refreshForServiceTruck(true);
		} else {
			cmbReasonCodeQuickScan.refresh(null);
		}
	}

	// Set search parameters
	public void setCallParameters(StockRoomLocation srl, StockReservationPerGrade srg, boolean loadSelection,
			boolean calledFromCheckInMonitor) {
		// Uses the combos built by initializeMainPanel, so it must run after it. Each preset value
		// is selected; if the combo's list lacks it, refreshExtraObject adds it and it is selected
		// again. The source controls are then disabled so the user mainly chooses the destination.
		p_srg = srg;
		p_srl = srl;
		this.calledFromCheckInMonitor = calledFromCheckInMonitor;

		setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.gif")); //$NON-NLS-N$
		if(this.p_srg != null && this.p_srg.getStockDefinitionPerItem() != null) {
			try {
				// The reservation's item definition is reloaded from the server so that product,
				// size, customer and owned flag read below come from a full object; on failure the
				// error is only logged and the existing object is kept.
				this.p_srg.setStockDefinitionPerItem((StockDefinitionPerItem)ProxyAppServer.getInstance().getStockRoomMgr()
						.genericLoad(this.p_srg.getStockDefinitionPerItem().getID(), StockDefinitionPerItem.class));
			} catch(Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "");
			}
		}

		if(p_srl != null) {
			cmbFromStockroom.setSelectedItem(p_srl.getStockRoom());
			if(cmbFromStockroom.getSelectedItem() == null) {
				cmbFromStockroom.refreshExtraObject(p_srl.getStockRoom());
				cmbFromStockroom.setSelectedItem(p_srl.getStockRoom());
			}
		}
		// The stockroom is locked even when no location was passed.
		cmbFromStockroom.setEnabled(false);

		// Runs the stockroom cascade so location types and areas are loaded for the preset
		// stockroom before the values below are selected from them.
		actionStockRoomSelection();
		
		// With areas on, both the from and the to area start at the location's area, and only the
		// from area is locked.
		if (useStockRoomLocationArea == 1) {
			if (p_srl != null){
				cmbFromArea.setSelectedItem(p_srl.getAreaCode());
				if(cmbFromArea.getSelectedItem() == null) {
						cmbFromArea.refreshExtraObject(p_srl.getAreaCode());
						cmbFromArea.setSelectedItem(p_srl.getAreaCode());
				}
				cmbToArea.setSelectedItem(p_srl.getAreaCode());
				if(cmbToArea.getSelectedItem() == null) {
					cmbToArea.refreshExtraObject(p_srl.getAreaCode());
					cmbToArea.setSelectedItem(p_srl.getAreaCode());
			}
			}
			cmbFromArea.setEnabled(false);
		}
		
		if(p_srl != null) {
			cmbFromLocationType.setSelectedItem(p_srl.getLocationType());
			if(cmbFromLocationType.getSelectedItem() == null) {
				cmbFromLocationType.refreshExtraObject(p_srl.getLocationType());
				cmbFromLocationType.setSelectedItem(p_srl.getLocationType());
			}
			// Reason codes depend on the from location type, so they are reloaded once it is set.
			refreshReasonCodeCombo();
		}
		cmbFromLocationType.setEnabled(false);
		// Loads the from locations for the stockroom and type before the preset location is
		// selected from that list.
		actionLocationTypeSelection();
		cmbFromLocation.setSelectedItem(p_srl);
		if(cmbFromLocation.getSelectedItem() == null) {
			cmbFromLocation.refreshExtraObject(p_srl);
			cmbFromLocation.setSelectedItem(p_srl);
		}
		cmbFromLocation.setEnabled(false);

		// A product in the reservation narrows both ends of the product range to that product;
		// otherwise all products is ticked and the product combos are disabled and cleared.
		if(p_srg != null && p_srg.getStockDefinitionPerItem().getProduct() != null) {
			Product product = p_srg.getStockDefinitionPerItem().getProduct();
			cbAllProducts.setSelected(false);
			setProductSelectionEnabled(true);
			cmbFromProduct.setSelectedItem(product);
			if(cmbFromProduct.getSelectedItem() == null) {
				cmbFromProduct.refreshExtraObject(product);
				cmbFromProduct.setSelectedItem(product);
			}
			cmbToProduct.setSelectedItem(product);
			if(cmbToProduct.getSelectedItem() == null) {
				cmbToProduct.refreshExtraObject(product);
				cmbToProduct.setSelectedItem(product);
			}
			actionProductSelection();
		} else {
			cbAllProducts.setSelected(true);
			setProductSelectionEnabled(false);
		}
		// A size is preset only with one product at both ends, because refreshSizes lists sizes
		// for a single product only in that case.
		if(p_srg != null && p_srg.getStockDefinitionPerItem().getSizeDefinition() != null && !cbAllProducts.isSelected()
				&& cmbFromProduct.getSelectedItem() != null && cmbToProduct.getSelectedItem() != null
				&& cmbFromProduct.getSelectedItem().equals(cmbToProduct.getSelectedItem())) {

			cbAllSizes.setSelected(false);
			setSizeSelectionEnabled(true);
			SizeDefinition size = p_srg.getStockDefinitionPerItem().getSizeDefinition();
			cmbFromSize.setSelectedItem(size);
			if(cmbFromSize.getSelectedItem() == null) {
				cmbFromSize.refreshExtraObject(size);
				cmbFromSize.setSelectedItem(size);
			}
			cmbToSize.setSelectedItem(size);
			if(cmbToSize.getSelectedItem() == null) {
				cmbToSize.refreshExtraObject(size);
				cmbToSize.setSelectedItem(size);
			}
		}
		// Grade option from the reservation's quality grade: new garment gives 1, defect gives 4,
		// anything else 2; without a reservation the option is 3.
		if(p_srg != null) {
			if(p_srg.getQualityGrade().isNewGarment()) {
				btnGroupStockGrade.setSelectedValue(1);
			} else if(p_srg.getQualityGrade().isDefectItem()) {
				btnGroupStockGrade.setSelectedValue(4);
			} else {
				btnGroupStockGrade.setSelectedValue(2);
			}
		} else {
			btnGroupStockGrade.setSelectedValue(3);
		}

		// Without a reservation the customer options are free; with one they mirror the
		// reservation's customer and customer-owned flag and are locked, and the customer field
		// shows that customer.
		if(p_srg == null) {
			cbFromCustomerRelated.setSelected(false);
			cbFromCustomerRelated.setEnabled(true);
			cbFromCustomerOwned.setSelected(false);
			cbFromCustomerOwned.setEnabled(true);
			srfFromCustomer.clearField();
			srfFromCustomer.setEnabled(false);
		} else {
			if(p_srg.getStockDefinitionPerItem().getCustomer() == null) {
				cbFromCustomerRelated.setSelected(false);
			} else {
				cbFromCustomerRelated.setSelected(true);
			}
			cbFromCustomerRelated.setEnabled(false);
			cbFromCustomerOwned.setSelected(p_srg.getStockDefinitionPerItem().isCustomerOwned());
			cbFromCustomerOwned.setEnabled(false);
			srfFromCustomer.setPersistentObject(p_srg.getStockDefinitionPerItem().getCustomer());
			srfFromCustomer.setEnabled(false);
		}

		// The destination starts at the same location type as the source, and
		// actionToLocationTypeSelection then loads the matching destination locations.
		if(p_srl != null) {
			cmbToLocationType.setSelectedItem(p_srl.getLocationType());
			if(cmbToLocationType.getSelectedItem() == null) {
				cmbToLocationType.refreshExtraObject(p_srl.getLocationType());
				cmbToLocationType.setSelectedItem(p_srl.getLocationType());
			}
			actionToLocationTypeSelection();
		}
		
		// A call from the check-in monitor additionally locks the filter controls and copies the
		// source into the quick scan tab.
		if (calledFromCheckInMonitor){
			enableDisableScreenForCheckInMonitor(srl, srg);
		}

	}
	
 	/**
 	 * Locks the product, size and option controls, preselects the unique-stock option from the
 	 * stock quantity of this reservation at this location, and copies the source stockroom, area,
 	 * type and location into the quick scan tab. srg must not be null, as its ID is read without a
 	 * check.
 	 */
 	protected void enableDisableScreenForCheckInMonitor(StockRoomLocation srl, StockReservationPerGrade srg) {
 		cbMoveCompletely.setEnabled(false);
		cmbFromProduct.setEnabled(false);
		cmbToProduct.setEnabled(false);
		cbAllProducts.setEnabled(false);
		cmbFromSize.setEnabled(false);
		cmbToSize.setEnabled(false);
		cbAllSizes.setEnabled(false);
		btnGroupStockGrade.setEnabled(false);
		btnGroupUniqueStock.setEnabled(false);
		
		//Compute StockRoomQuantity and preselect the unique stock option
		SelectionCriteria sc = new SelectionCriteria();
		// The criteria select the StockQuantity for this reservation and location, with -1 when no
		// location was given. If no row comes back, get(0) throws, the error is reported and sq
		// stays null, so no option is preselected.
		sc.addCondition("stockReservationPerGrade", 1, Long.valueOf(srg.getID()), 9);
		sc.addCondition("stockRoomLocation", 1, Long.valueOf((srl != null) ? srl.getID() : -1L), 9);
		StockQuantity sq = null;
		try {
			sq = (StockQuantity)ProxyAppServer.getInstance().getStockRoomMgr().genericGetAll(sc, StockQuantity.class).get(0);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		// The three checks run in order and a later match overrides an earlier one; for example
		// unique 3, unique with modifications 0 and non-unique 5 satisfies the second check
		// (option 2) and then the third, ending on option 3.
		if (sq != null && (sq.getQtyUnique() > 0 || sq.getQtyUniqueWithModifications() > 0) && sq.getQtyNonUnique() == 0 ) {
			btnGroupUniqueStock.setSelectedValue(1);
		}
		if (sq != null && (sq.getQtyUnique() == 0 || sq.getQtyUniqueWithModifications() == 0)  && sq.getQtyNonUnique() > 0 ) {
			btnGroupUniqueStock.setSelectedValue(2);
		}
		if (sq != null && (sq.getQtyUnique() > 0 || sq.getQtyUniqueWithModifications() > 0) && sq.getQtyNonUnique() > 0 ) {
			btnGroupUniqueStock.setSelectedValue(3);
		}

		// The quick scan source controls are locked only when a location was passed; their values
		// are copied below either way.
		if (srl != null) {//check if we already have the selected strockroomLocation
			cmbFromStockroomQuickScan.setEnabled(false);
			if (useStockRoomLocationArea == 1) {
				cmbFromAreaQuickScan.setEnabled(false);
			}
			cmbFromLocationTypeQuickScan.setEnabled(false);
			cmbFromLocationQuickScan.setEnabled(false);
		}
		// Each selection is followed by the matching quick scan refresh so the next combo's list
		// exists before its value is set; the area is set after actionStockRoomSelection2 has
		// loaded the areas.
		cmbFromStockroomQuickScan.setSelectedItem(cmbFromStockroom.getObjectSelected());
		actionStockRoomSelection2();
		if (useStockRoomLocationArea == 1) {
			cmbFromAreaQuickScan.setSelectedItem(cmbFromArea.getObjectSelected());
		}
		cmbFromLocationTypeQuickScan.setSelectedItem(cmbFromLocationType.getObjectSelected());
		actionLocationTypeSelection2();
		cmbFromLocationQuickScan.setSelectedItem(cmbFromLocation.getObjectSelected());
		
 	}

 	// On the quick scan tab the OK button removes the selected scanned rows
	@Override
	public void actionOkPressed() {
		// Tab index 2 is the quick scan tab; this and the other index checks depend on the tab
		// order set in initializeMainPanel.
		int i;
		if(tabPanel.getSelectedIndex() == 2) {
			int[] selectedRows = quickScannedItemsTable.getTable().getSelectedRows();
			// Rows are removed from the highest selected index down so that removing one does not
			// shift the rows still to be removed; each view index is converted to a model index
			// because the table can be sorted. Selected view rows 1 and 4 are removed as 4, then
			// 1.
			for(i = selectedRows.length - 1; i >= 0; i--) {
				int row = quickScannedItemsTable.getTable().convertViewRowToModelRow(selectedRows[i]);
				((MoveStockWithinStockroomScannedItemsTableModel)quickScannedItemsTable.getTableModel()).removeRow(row);
			}
		} else {
			super.actionOkPressed();
		}
	}

	/**
	 * Test run from the inherited OK button: the thread is started with testOnly true and false is
	 * returned, whereas actionMovePressed closes the form only when true comes back.
	 */
	public boolean actionOk() {
		return validateAndStartProcess(true); //test run
	}

	// Validate all input data and start MoveStockWithinStockroomThread
	public boolean validateAndStartProcess(boolean testOnly) {
		// Collects every selection into local values, with -1 or null meaning no restriction, and
		// starts MoveStockWithinStockroomThread. Returns true only when the thread was started for
		// a real move; test runs and every failure return false.
		MoveStockWithinStockroomThread moveStockTask;
		long fromStockRoomLocationID = -1;
		boolean moveCompletely = false;
		String minProductCode = null;
		String maxProductCode = null;
		String minSizeCode = null;
		String maxSizeCode = null;
		int stockGradeType = btnGroupStockGrade.getSelectedValue();
		int stockType = btnGroupUniqueStock.getSelectedValue();
		boolean stockCustomerRelated = false;
		boolean stockCustomerOwned = false;
		long stockRelatedCustomerID = -1;
		long toLocationTypeID = -1;
		long toStockRoomLocationID = -1;
		boolean overflowLocation = false;
		boolean changeGrade = false;
		QualityGrade newQualityGrade = null;
		long reasonCodeID = -1;
		boolean isFromLocTypeService = false;
		boolean isToLocTypeService = false;
		ArrayList uniqueItemsIds = null;
		ArrayList nonUniqueItems = null;
		boolean bGeneralStock = false; 
		// Validate user input
		String errMsg = validateNeededSelectionsForScan(false);
		if(errMsg != null) {
			JOptionPane.showMessageDialog(this, errMsg, res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The cast cannot meet a null selection here because validation has already rejected a
		// missing from or to location.
		fromStockRoomLocationID = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getID();
		moveCompletely = cbMoveCompletely.isSelected();
		// Product and size ranges are sent as codes, and only when all is unticked and both ends
		// are chosen; otherwise null is sent for both ends.
		if(!cbAllProducts.isSelected() && cmbFromProduct.getSelectedItem() != null
				&& cmbToProduct.getSelectedItem() != null) {
			minProductCode = ((Product)cmbFromProduct.getSelectedItem()).getCode();
			maxProductCode = ((Product)cmbToProduct.getSelectedItem()).getCode();
		}
		if(!cbAllSizes.isSelected() && cmbFromSize.getSelectedItem() != null && cmbToSize.getSelectedItem() != null) {
			minSizeCode = ((SizeDefinition)cmbFromSize.getSelectedItem()).getCode();
			maxSizeCode = ((SizeDefinition)cmbToSize.getSelectedItem()).getCode();
		}
		stockCustomerRelated = cbFromCustomerRelated.isSelected();
		stockCustomerOwned = cbFromCustomerOwned.isSelected();
		// The customer ID is sent only when a customer option is ticked and a customer is chosen;
		// otherwise it stays -1.
		if((cbFromCustomerOwned.isSelected() || cbFromCustomerRelated.isSelected()) &&
				srfFromCustomer.getSelectedCustomer() != null) {
			stockRelatedCustomerID = srfFromCustomer.getSelectedCustomer().getID();
		}
		toStockRoomLocationID = ((StockRoomLocation)cmbToLocation.getSelectedItem()).getID();
		overflowLocation = cbOverflow.isSelected();
		changeGrade = cbChangeGrade.isSelected();
		if(changeGrade && cmbToGrade.getSelectedItem() != null) {
			newQualityGrade = (QualityGrade)cmbToGrade.getSelectedItem();
		}
		bGeneralStock = cbGeneralStock.isSelected();
		
		// The reason code is checked here, after reading the other values;
		// validateNeededSelectionsForScan does not check it, so scanning works before a reason is
		// chosen.
		if(cmbReasonCode.getSelectedItem() == null)	{
			errMsg = res.getString("msgSelectFirstReasonCode");
			JOptionPane.showMessageDialog(this, errMsg, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Only when the setting is 1: moving customer-related or customer-owned stock as general
		// stock needs a yes from the user, and any other answer aborts without starting anything.
		if (allowChangeToLaundryStock == 1) {
			if(cbGeneralStock.isSelected() && (stockCustomerRelated || stockCustomerOwned) ){
				if(JOptionPane.showConfirmDialog(this, res.getString("msgChangePropertyOfCustomer"),
					res.getString("msgWarning"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
					return false;
				}
			}
		}
		
		reasonCodeID = ((ReasonCode)cmbReasonCode.getSelectedItem()).getID();

		// With move completely both lists stay null; otherwise each builder returns null when it
		// finds nothing.
		uniqueItemsIds = (moveCompletely) ? null : buildUniqueItemsIdList();
		nonUniqueItems = (moveCompletely) ? null : buildNonUniqueItemsList();

		// The thread is told whether either end is a SERVICE location type, compared ignoring
		// case, the same test refreshReasonCodeCombo uses.
		LocationType locType = (LocationType)cmbFromLocationType.getSelectedItem();
		if(locType != null) {
			isFromLocTypeService = locType.getCode().equalsIgnoreCase("SERVICE");
		}
		locType = (LocationType)cmbToLocationType.getSelectedItem();
		if(locType != null) {
			isToLocTypeService = locType.getCode().equalsIgnoreCase("SERVICE");
		}

		try {
			moveStockTask = new MoveStockWithinStockroomThread(this, fromStockRoomLocationID, moveCompletely,
					minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, stockType,
					stockCustomerRelated, stockCustomerOwned, bGeneralStock, stockRelatedCustomerID, toLocationTypeID,
					toStockRoomLocationID, overflowLocation, changeGrade, newQualityGrade, reasonCodeID, testOnly,
					uniqueItemsIds, nonUniqueItems, isFromLocTypeService, isToLocTypeService);
			moveStockTask.start();
			// The thread is only started here; its outcome is not awaited before returning.
			return (!testOnly);
		} catch(Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Quick scan move: needs a source location and a reason code, then sends the distinct IDs of
	 * the scanned items. Returns true once the thread has started, so actionMovePressed closes the
	 * form.
	 */
	public boolean validateAndStartProcessQuickScan() {
		MoveStockWithinStockroomQuickScanThread moveStockQuickScanTask;
		String errMsg = null;
		// A missing location switches to the quick scan tab and focuses the location combo before
		// the error is shown.
		if(cmbFromLocationQuickScan.getSelectedItem() == null) {
			tabPanel.setSelectedIndex(2);
			cmbFromLocationQuickScan.grabFocus();
			errMsg = res.getString("msgSelectFirstFromLocation") + " " + res.getString("msgNotAccepted");
		}
		if(errMsg != null) {
			JOptionPane.showMessageDialog(this, errMsg, res.getString("msgError"),
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		long fromStockRoomLocationID = ((StockRoomLocation)cmbFromLocationQuickScan.getSelectedItem()).getID();

		if(cmbReasonCodeQuickScan.getSelectedItem() == null)	{
			errMsg = res.getString("msgSelectFirstReasonCode");
			JOptionPane.showMessageDialog(this, errMsg, res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			return false;
		}

		long reasonCodeID = ((ReasonCode)cmbReasonCodeQuickScan.getSelectedItem()).getID();

		ArrayList uniqueItemsIds = new ArrayList();
		UniqueItem ui;
		Iterator it;
		ArrayList data = quickScannedItemsTable.getTableModel().getDataArray();
		if(data != null && data.size() > 0) {
			it = data.iterator();
			ui = null;
			while(it.hasNext()) {
				ui = (UniqueItem)it.next();
				// Duplicates are skipped; the long ID is boxed to a Long for contains, so equal
				// IDs match.
				if(!uniqueItemsIds.contains(ui.getID())) {
					uniqueItemsIds.add(Long.valueOf(ui.getID()));
				}
			}
		}

		boolean isFromLocTypeService = false;
		LocationType locType = (LocationType)cmbFromLocationTypeQuickScan.getSelectedItem();
		if(locType != null) {
			isFromLocTypeService = locType.getCode().equalsIgnoreCase("SERVICE");
		}

		try {
			moveStockQuickScanTask = new MoveStockWithinStockroomQuickScanThread(this, fromStockRoomLocationID,
					reasonCodeID, uniqueItemsIds, isFromLocTypeService);
			moveStockQuickScanTask.start();
			return true;
		} catch(Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}

	/**
	 * Turns entered counts into a move list: each inventory row with qtyCounted above 0 becomes a
	 * new StockReservationPerGrade carrying only the row's reservation ID and the count as
	 * qtyNonUniqueOrdered. Counts 3, null and 0 give one entry ordering 3. Returns null instead of
	 * an empty list.
	 */
	private ArrayList buildNonUniqueItemsList() {
		ArrayList ids = new ArrayList();
		Iterator it;
		ArrayList data = stockInventoryTable.getTableModel().getDataArray();
		if(data != null && data.size() > 0) {
			it = data.iterator();
			StockReservationPerGrade srg = null;
			StockQuantity sq = null;
			while(it.hasNext()) {
				sq  = (StockQuantity)it.next();
				if(sq.getQtyCounted() != null && sq.getQtyCounted() > 0) {
					srg = new StockReservationPerGrade(sq.getStockReservationPerGrade().getID());
					srg.setQtyNonUniqueOrdered(sq.getQtyCounted());
					ids.add(srg);
				}
			}
		}

		return (ids.size() > 0) ? ids : null;
	}

	/**
	 * Returns the distinct IDs of scanned unique items. When none were scanned and either a
	 * product range without move completely or all products is chosen, it asks the server for
	 * unique items matching the current filters instead. Returns null when no ID is found.
	 */
	private ArrayList<Long> buildUniqueItemsIdList() {
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<UniqueItem> data;
		Iterator<UniqueItem> it;
		UniqueItem ui;
		boolean customerRelatedStock;
		boolean customerOwnedStock;
		long customerID;
		long minStockroomID;
		String minSizeCode;
		String maxSizeCode;
		long fromLocationID;
		try {
			data = scannedItemsTable.getTableModel().getDataArray();
			if(data != null && data.size() > 0) {
				it = data.iterator();
				ui = null;
				while(it.hasNext()) {
					ui = it.next();
					if(!ids.contains(ui.getID())) {
						ids.add(Long.valueOf(ui.getID()));
					}
				}
			} else {
				// Reached only with an empty scanned table; the server query uses the same
				// location, product, size, grade, customer and stockroom filters as the inventory
				// table.
				if((!cbMoveCompletely.isSelected() && !cbAllProducts.isSelected()
						&& cmbFromProduct.getSelectedItem() != null && cmbToProduct.getSelectedItem() != null)
						|| cbAllProducts.isSelected()) {

					minSizeCode = null;
					maxSizeCode = null;
					customerRelatedStock = cbFromCustomerRelated.isSelected();
					customerOwnedStock = cbFromCustomerOwned.isSelected();
					customerID = -1;
					if(srfFromCustomer.getSelectedCustomer() != null) {
						customerID = srfFromCustomer.getSelectedCustomer().getID();
					}
					minStockroomID = -1;
					if(cmbFromStockroom.getSelectedItem() != null) {
						minStockroomID = ((StockRoom)cmbFromStockroom.getSelectedItem()).getID();
					}
					fromLocationID = -1;
					if (cmbFromLocation.getSelectedItem() != null) {
						fromLocationID = ((StockRoomLocation) cmbFromLocation.getSelectedItem()).getID();
					}
					if(!cbAllSizes.isSelected() && cmbFromSize.getSelectedItem() != null
							&& cmbToSize.getSelectedItem() != null) {
						minSizeCode = ((SizeDefinition)cmbFromSize.getSelectedItem()).getCode();
						maxSizeCode = ((SizeDefinition)cmbToSize.getSelectedItem()).getCode();
					}
					// Product codes come straight from the combos; ticking all products through
					// its box runs setProductSelectionEnabled(false), which clears both combos, so
					// null codes are sent in that case.
					data = ProxyAppServer.getInstance().getStockRoomMgr().getInfoForMoveStockWithinStockRoom(
							fromLocationID,
							(cmbFromProduct.getSelectedItem() != null) ? ((Product)cmbFromProduct.getSelectedItem()).getCode() : null,
							(cmbToProduct.getSelectedItem() != null) ? ((Product)cmbToProduct.getSelectedItem()).getCode() : null,
							minSizeCode, maxSizeCode, btnGroupStockGrade.getSelectedValue(), customerRelatedStock,
							customerOwnedStock, customerID, null, minStockroomID);
					if(data != null && data.size() > 0) {
						it = data.iterator();
						ui = null;
						while(it.hasNext()) {
							ui = it.next();
							if(!ids.contains(ui.getID())) {
								ids.add(Long.valueOf(ui.getID()));
							}
						}
					}
				}
			}
		} catch(ServerArchipelException e) {
			// A server failure is only logged; the IDs gathered so far are returned, which at that
			// point means null.
			ExceptionHandler.addToLog(ABSUtil.getPrintStackTrace(0, -1));
		}

		return (ids.isEmpty()) ? null : ids;
	}

	/**
	 * Tab 2 runs the quick scan move, any other tab the full move. On success the label font saved
	 * when the form opened is restored, the main frame button is unmarked if the form came from
	 * the menu, and the form closes.
	 */
	public void actionMovePressed() {
		boolean validateAndStartProcess;
		if(tabPanel.getSelectedIndex() != 2) {
			validateAndStartProcess = validateAndStartProcess(false);
		} else {
			validateAndStartProcess = validateAndStartProcessQuickScan();
		}
		if(validateAndStartProcess) {
			ABSSettings.setFont(prevFont);
			if(isFormOpenedFromMenu()) {
				MainFrame.getInstance().markButtonSelected(false);
			}
			dispose();
		}
	}

	// Refresh the products based on the selected from stock room location
	private void refreshProducts() {
		// -1 stands for no location. Both product combos are reloaded only when the location ID
		// differs from the one last loaded, and they always receive the same list.
		long slID = -1;
		if(cmbFromLocation.getSelectedItem() != null) {
			slID = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getID();
		}
		if(slID != prevStockLocationIDProduct) {
			cmbFromProduct.refreshForStockRoomLocation(slID);
			cmbToProduct.refreshForStockRoomLocation(slID);
			prevStockLocationIDProduct = slID;
		}
	}

	// Refresh the sizes based on the selected from stock room location and from products
	private void refreshSizes() {
		// Sizes are loaded per location and, only when one product is chosen at both ends, per
		// that product; otherwise the product ID is -1. The pair is cached, so an unchanged
		// location and product skips the reload.
		long slID = -1;
		if(cmbFromLocation.getSelectedItem() != null) {
			slID = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getID();
		}
		long prodID = -1;
		if(cmbFromProduct.getSelectedItem() != null && cmbToProduct.getSelectedItem() != null
				&& cmbFromProduct.getSelectedItem().equals(cmbToProduct.getSelectedItem())) {
			prodID = ((Product)cmbFromProduct.getSelectedItem()).getID();
		}
		if(slID != prevLocationIDSize || prodID != prevProductIDSize) {
			cmbFromSize.refreshForStockLocation(slID, prodID);
			cmbToSize.refreshForStockLocation(slID, prodID);
			prevLocationIDSize = slID;
			prevProductIDSize = prodID;
		}
	}

	// Refresh the from location types based on the selected from stockroom
	private void refreshLocationType() {
		// Reloads the from location types only when the stockroom changes; reason codes are
		// refreshed every time because they also depend on the destination type.
		long sID = -1;
		if(cmbFromStockroom.getSelectedItem() != null) {
			sID = ((StockRoom) cmbFromStockroom.getSelectedItem()).getID();
		}
		if(sID != prevStockIDLocationType) {
			cmbFromLocationType.refreshLocationTypesPerStockRoom(sID);
			prevStockIDLocationType = sID;
		}
		refreshReasonCodeCombo();
	}

	// Refresh the from location types based on the selected from stockroom (quick scan)
	private void refreshLocationType2() {
		// The quick scan list is loaded with the extra code INSPECT, which the selections tab does
		// not pass; the quick scan locations are refreshed afterwards because they depend on the
		// type.
		long sID = -1;
		if(cmbFromStockroomQuickScan.getSelectedItem() != null) {
			sID = ((StockRoom) cmbFromStockroomQuickScan.getSelectedItem()).getID();
		}
		if(sID !=prevStockIDLocationType2) {
			cmbFromLocationTypeQuickScan.refreshLocationTypesPerStockRoom(sID, "INSPECT");
			prevStockIDLocationType2 = sID;
		}
		refreshReasonCodeCombo2();
		refreshLocation2();
	}

	// Refresh the to location types based on the selected from stockroom
	private void refreshToLocationType() {
		// Destination location types are listed for the source stockroom; the form has no separate
		// destination stockroom combo.
		long sID = -1;
		if(cmbFromStockroom.getSelectedItem() != null) {
			sID = ((StockRoom) cmbFromStockroom.getSelectedItem()).getID();
		}
		if(sID != prevStockIDToLocationType) {
			cmbToLocationType.refreshLocationTypesPerStockRoom(sID);
			prevStockIDToLocationType = sID;
		}
		refreshReasonCodeCombo();
	}

	// Refresh the from locations based on the selected stockroom and location type
	private void refreshLocation() {
		// Both a stockroom and a location type are needed. If either is missing the list is
		// emptied, the cache reset and actionLocationSelection still runs, so dependent controls
		// follow the empty selection.
		long sID = -1;
		if(cmbFromStockroom.getSelectedItem() != null) {
			sID = ((StockRoom)cmbFromStockroom.getSelectedItem()).getID();
		}
		long ltID = -1;
		if(cmbFromLocationType.getSelectedItem() != null) {
			ltID = ((LocationType)cmbFromLocationType.getSelectedItem()).getID();
		}
		
		String area = null;
		if (useStockRoomLocationArea == 1){
			if(cmbFromArea.getSelectedItem() != null) {
				area = (String) cmbFromArea.getSelectedItem();
			}
		}
		
		if(sID == -1 || ltID == -1) { // No stock room/location type selected
			cmbFromLocation.refreshLocations(-1L);
			prevStockIDLocation = -1;
			prevLocationTypeIDLocation = -1;
			actionLocationSelection();
			return;
		}
		// The area is not part of the cache key. The area listener resets the cache, so a change
		// of area reloads the list.
		if(sID != prevStockIDLocation || ltID != prevLocationTypeIDLocation) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockRoom", 1, Long.valueOf(sID), 9);
			sc.addCondition("locationType", 1, Long.valueOf(ltID), 9);
			// The area is added as an extra condition only when areas are on and one is selected.
			if (useStockRoomLocationArea == 1 && area != null){
				sc.addCondition("sl.areacode", 1, cmbFromArea.getSelectedItem(), 9);
			}
			cmbFromLocation.refreshLocations(sc);
			prevStockIDLocation = sID;
			prevLocationTypeIDLocation = ltID;
		}
		// Runs even when the list was not reloaded, so move-completely and destination state
		// always follow the current from location.
		actionLocationSelection();
	}

	// Refresh the from locations based on the selected stockroom and location type (quick scan)
	private void refreshLocation2() {
		// Same as refreshLocation for the quick scan tab, except that nothing dependent is
		// refreshed afterwards.
		long sID = -1;
		if(cmbFromStockroomQuickScan.getSelectedItem() != null) {
			sID = ((StockRoom)cmbFromStockroomQuickScan.getSelectedItem()).getID();
		}
		long ltID = -1;
		if(cmbFromLocationTypeQuickScan.getSelectedItem() != null) {
			ltID = ((LocationType)cmbFromLocationTypeQuickScan.getSelectedItem()).getID();
		}
		String area = null;
		if (useStockRoomLocationArea == 1){
			if(cmbFromAreaQuickScan.getSelectedItem() != null) {
				area = (String)cmbFromAreaQuickScan.getSelectedItem();
			}
		}
		if(sID == -1 || ltID == -1) { // No stock room/location type selected
			cmbFromLocationQuickScan.refreshLocations(-1L);
			prevStockIDLocation2 = -1;
			prevLocationTypeIDLocation2 = -1;
			return;
		}
		if(sID != prevStockIDLocation2 || ltID != prevLocationTypeIDLocation2) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockRoom", 1, Long.valueOf(sID), 9);
			sc.addCondition("locationType", 1, Long.valueOf(ltID), 9);
			if (useStockRoomLocationArea == 1 && area != null){
				sc.addCondition("sl.areacode", 1, cmbFromAreaQuickScan.getSelectedItem(), 9);
			}
			cmbFromLocationQuickScan.refreshLocations(sc);
			prevStockIDLocation2 = sID;
			prevLocationTypeIDLocation2 = ltID;
		}
	}

	// Refresh the to locations based on the selected stockroom
	private void refreshToLocation() {
		// Gathers stockroom, source location, destination type, area, overflow, customer and size,
		// first reloads the inventory table so selectedProductIDs match the filters, then asks for
		// destination locations suited to those products and customer settings.
		long sID = -1;
		if(cmbFromStockroom.getSelectedItem() != null) {
			sID = ((StockRoom)cmbFromStockroom.getSelectedItem()).getID();
		}
		long slID = -1;
		if(cmbFromLocation.getSelectedItem() != null) {
			slID = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getID();
		}
		long ltID = -1;
		if(cmbToLocationType.getSelectedItem() != null) {
			ltID = ((LocationType)cmbToLocationType.getSelectedItem()).getID();
		}
		String area = null;
		if (useStockRoomLocationArea == 1){
			if(cmbToArea.getSelectedItem() != null) {
				area = (String) cmbToArea.getSelectedItem();
			}
		}
		// Without a stockroom or destination type the list is emptied and the volume figures keep
		// their previous values.
		if(sID == -1 || ltID == -1) { // No stock room/location type selected
			cmbToLocation.refreshLocations(-1L);
			return;
		}
		boolean overflow = cbOverflow.isSelected();
		long relatedCustomerID = -1;
		if(srfFromCustomer.getSelectedCustomer() != null) {
			relatedCustomerID = srfFromCustomer.getSelectedCustomer().getID();
		}
		StockRoomLocation oldLocation = (StockRoomLocation)cmbToLocation.getSelectedItem();
		// The flag stops populateStockInventoryTable from calling back into this method, which
		// would otherwise recurse endlessly.
		populateToLocation = true;
		populateStockInventoryTable();
		populateToLocation = false;
		// A size ID is sent only when the same size is selected at both ends; otherwise -1.
		long selectedSizeID = -1;
		if(cmbFromSize.getSelectedItem() != null && cmbToSize.getSelectedItem() != null
				&& cmbFromSize.getSelectedItem().equals(cmbToSize.getSelectedItem())) {
			selectedSizeID = ((SizeDefinition)cmbFromSize.getSelectedItem()).getID();
		}
		cmbToLocation.refreshLocationsForMoveStockWithinStockRoom(sID, ltID, area, overflow, slID,
				selectedProductIDs, cbFromCustomerRelated.isSelected(), cbFromCustomerOwned.isSelected(), relatedCustomerID,
				selectedSizeID);
		// The previous destination is selected again after the reload, so a filter change does not
		// drop the user's choice by itself.
		if(oldLocation != null) {
			cmbToLocation.setSelectedItem(oldLocation);
		}
		// Volume figures are recomputed when the destination has changed.
		actionToLocationSelection();
	}

	// Check maximum available volume for the selected to location
	private void actionToLocationSelection() {
		//Compute volume of locations
		boolean locationChanged = false;
		// Only a changed destination triggers a recompute; clearing the selection keeps the old
		// figures. On a change the capacity comes from the location, the used volume from the
		// server, and the session total restarts at 0. Capacity 100 and used 60 leave 40, so after
		// items of 25 and 10 an item of 10 is refused, as 45 exceeds 40.
		if(cmbToLocation.getSelectedItem() != null) {
			locationChanged = (((StockRoomLocation)cmbToLocation.getSelectedItem()).getID() != prevToLocationID);
		}
		if(locationChanged) {
			mMaxVolume = ((StockRoomLocation)cmbToLocation.getSelectedItem()).getVolume();
			try {
				mUsedVolume = ProxyAppServer.getInstance().getStockRoomMgr().
						getUsedVolum(((StockRoomLocation)cmbToLocation.getSelectedItem()).getID(), true);
			} catch(Exception ex) {
				// If the server call fails, the used volume of the previous location stays in
				// mUsedVolume.
				ExceptionHandler.handle(ex);
			}
			mTotalVolume = 0;
			prevToLocationID = ((StockRoomLocation)cmbToLocation.getSelectedItem()).getID();
		}
	}

	// Disable/enable the customer search field based on the customer options (related, owned)
	private void actionCustomerRelatedSelection() {
		// Clears and disables the customer field first, then enables it when either customer
		// option is ticked. Both options set filter -1 with extra criteria on customerRelated;
		// related only sets filter 1 and owned only filter 0, both without extra criteria. The
		// destination list is refreshed afterwards because it depends on the customer.
		srfFromCustomer.setEnabled(false);
		srfFromCustomer.clearField();
		if(cbFromCustomerOwned.isSelected() || cbFromCustomerRelated.isSelected()) {
			srfFromCustomer.setEnabled(true);
			srfFromCustomer.setFilterForCustomerRelated(1);
			if(cbFromCustomerOwned.isSelected() && cbFromCustomerRelated.isSelected()) {
				srfFromCustomer.setFilterForCustomerRelated(-1);
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("customerRelated", 4, Integer.valueOf(0), 9);
				sc.addCondition("customerRelated", 5, Integer.valueOf(1), 9);
				srfFromCustomer.setAdditionalSelectionCriteria(sc);
			} else {
				srfFromCustomer.setAdditionalSelectionCriteria(null);
				if(cbFromCustomerRelated.isSelected() && !cbFromCustomerOwned.isSelected()) {
					srfFromCustomer.setFilterForCustomerRelated(1);
				} else {
					srfFromCustomer.setFilterForCustomerRelated(0);
				}
			}
		}
		
		refreshToLocation();
	}

	// Change grade select/unselect
	private void actionChangeGradeSelection() {
		// Ticking enables the target grade and reloads its list; unticking clears and disables it,
		// so no grade is sent.
		if(cbChangeGrade.isSelected()) {
			cmbToGrade.setEnabled(true);
			refreshGrade();
		} else {
			cmbToGrade.clearField();
			cmbToGrade.setEnabled(false);
		}
	}

	// Refresh QualityGrade list upon all parameters are set to allow changing Grade
	private void refreshGrade() {
		// With one product at both ends the list depends on that product's defect-category flag:
		// the full list if set, new and used only if not. With a range or no product the full list
		// is loaded once and marked by -1. prevGradeProductID avoids reloading for the same
		// product; its start value 0 makes the first range case reload.
		if(cmbFromProduct.getSelectedItem() != null && cmbToProduct.getSelectedItem() != null
				&& ((Product)cmbFromProduct.getSelectedItem()).getID() == ((Product)cmbToProduct.getSelectedItem()).getID()) {
			if(prevGradeProductID != ((Product)cmbFromProduct.getSelectedItem()).getID()) {
				if(((Product)cmbFromProduct.getSelectedItem()).isUseGradeCategoryDefect()) {
					cmbToGrade.refresh();
				} else {
					cmbToGrade.refreshOnlyForNewAndUsed();
				}
				prevGradeProductID = ((Product)cmbFromProduct.getSelectedItem()).getID();
			}
		} else {
			if(prevGradeProductID != -1) {
				cmbToGrade.refresh();
				prevGradeProductID = -1;
			}
		}
		// The default grade is selected after every call while the combo is enabled, replacing an
		// earlier choice.
		if(cmbToGrade.isEnabled() && defaultQualityGrade != null) {
			cmbToGrade.setSelectedItem(defaultQualityGrade);
		}
	}

	// Set customer related when customer owned is set
	private void actionCustomerOwnedSelection() {
		// Customer-owned stock also counts as customer related, so ticking owned ticks and locks
		// related; unticking owned unlocks related without unticking it.
		if(cbFromCustomerOwned.isSelected()) {
			cbFromCustomerRelated.setSelected(true);
			cbFromCustomerRelated.setEnabled(false);
		} else {
			cbFromCustomerRelated.setEnabled(true);
		}
		actionCustomerRelatedSelection();
		refreshToLocation();
	}

	// Refresh to locations upon from location selection
	private void actionLocationSelection() {
		// A new from location resets products to all and refreshes the destination list.
		actionMoveCompletelySelection();
		refreshToLocation();
	}

	// Refresh location types upon from stockroom selection
	private void actionStockRoomSelection() {
		// The from stockroom drives both location type lists and both area lists.
		refreshLocationType();
		refreshToLocationType();
		refreshArea();
	}

	// Refresh location types upon from stockroom selection (quick scan)
	private void actionStockRoomSelection2() {
		refreshLocationType2();
		refreshLocation2();
		refreshAreaQuickScan();
	}

	// Refresh to locations based on location type selected
	private void actionToLocationTypeSelection() {
		refreshToLocation();
		refreshReasonCodeCombo();
	}

	// Refresh locations upon from location type selection
	private void actionLocationTypeSelection() {
		refreshLocation();
		checkGradeSelection();
		refreshReasonCodeCombo();
	}

	// Refresh locations upon from location type selection (quick scan)
	private void actionLocationTypeSelection2() {
		refreshLocation2();
		refreshReasonCodeCombo2();
	}

	// Preselect the defect grade when the from location type is a defect location
	private void checkGradeSelection() {
		// Only without a preset reservation: a from location type with code DEFECT, compared case
		// sensitively, selects stock grade option 4. Does nothing while the grade group is still
		// null.
		if(p_srg==null && btnGroupStockGrade != null && cmbFromLocationType.getSelectedItem()!=null) {
			String locationTypeCode = ((LocationType)cmbFromLocationType.getSelectedItem()).getCode();
			if(locationTypeCode != null && locationTypeCode.equals(MoveStockWithinStockroomForm.LOCATIONTYPE_CODE_DEFECT)) {	
				btnGroupStockGrade.setSelectedValue(4);
			}
		}
	}
	
	// Refresh to locations upon overflow selection
	private void actionOverflowSelection() {
		refreshToLocation();
	}

	// Refresh products upon move completely selection
	private void actionMoveCompletelySelection() {
		// Every change of from location or move completely resets products to all; while move
		// completely is ticked the all box stays locked, so the whole location is selected.
		cbAllProducts.setSelected(true);
		setProductSelectionEnabled(false);
		if(cbMoveCompletely.isSelected()) {
			cbAllProducts.setEnabled(false);
		} else {
			cbAllProducts.setEnabled(true);
		}
		checkTableAllowEditing();
		checkIDCodeScanningAllowed();
	}

	// Check if scanning unique items is allowed
	private void checkIDCodeScanningAllowed() {
		// Scanning is off with move completely or unique option 2; switching it off also clears
		// any ID typed so far.
		boolean scanningAllowed = (cbMoveCompletely.isSelected() || btnGroupUniqueStock.getSelectedValue() == 2) ? false : true;
		if(!scanningAllowed) {
			clearIDCode();
			txtIDCode.setEnabled(false);
		} else {
			txtIDCode.setEnabled(true);
		}
	}

	// Select all products option
	private void actionProductSelection() {
		// A product change resets sizes to all and locks that box; the box is unlocked only with
		// the same product at both ends, since sizes are listed per single product. Ends with a
		// destination refresh.
		cbAllSizes.setSelected(true);
		cbAllSizes.setEnabled(false);
		setSizeSelectionEnabled(false);
		// The grade list depends on the product, so it is rebuilt when grade change is available.
		if(cbChangeGrade.isEnabled()) {
			actionChangeGradeSelection();
		}
		if(cmbFromProduct.getSelectedItem() != null && cmbToProduct.getSelectedItem() != null) {
			Product p1 = (Product)cmbFromProduct.getSelectedItem();
			Product p2 = (Product)cmbToProduct.getSelectedItem();
			if(p1.equals(p2)) {
				cbAllSizes.setEnabled(true);
			}
		}
		refreshToLocation();
	}

	// Initialize main panel
	public void initializeMainPanel() {
		if(res == null) {
			res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");
		}

		try
		{
			// Three system settings are read before any widget is built because the widgets and
			// layout depend on them; each falls back to off when it cannot be read, and the
			// failure is only logged.
			allowGradeChange = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWGRADECHANGEUPONMOVE");
		}
		catch(Exception e)
		{
			ExceptionHandler.handleWithLogOnly(
							e,
							res.getString("msgErrSysSetting")
								+ " " + "ALLOWGRADECHANGEUPONMOVE");
			allowGradeChange = false;
		}
		try
		{
			useStockRoomLocationArea = ProxyAppServer.getInstance().getIntegerSettingValue("USESTOCKROOMLOCATIONAREA");
		}
		catch(Exception e)
		{
			ExceptionHandler.handleWithLogOnly(
							e,
							res.getString("msgErrSysSetting")
								+ " " + "USESTOCKROOMLOCATIONAREA");
			useStockRoomLocationArea = 0;
		}
		
		try {
			allowChangeToLaundryStock = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGETOLAUNDRYSTOCK");
		 } catch(Exception e) {
			 ExceptionHandler.handleWithLogOnly(e, res.getString("msgErrSysSetting") + " "
			 + "ALLOWCHANGETOLAUNDRYSTOCK");
			 allowChangeToLaundryStock = 0;
		 }

		// Selections panel components
		lblStockroomSelection = new JABSFaddingLabel();
		lblStockroomSelection.setText(res.getString("lblStockroomSelection_Text"));

		lblFromStockroom = new JLabel();
		lblFromStockroom.setText(res.getString("lblFromStockroom_Text"));

		cmbFromStockroom = StockRoomComboBox.createComboBox();
		cmbFromStockroom.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromStockroom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionStockRoomSelection();
			}
		});
		
		// Area widgets are built only when areas are on; the layout code below skips their rows
		// otherwise.
		if (useStockRoomLocationArea == 1){
			lblFromArea = new JLabel();
			lblFromArea.setText(res.getString("lblFromArea_Text"));
			lblToArea = new JLabel();
			lblToArea.setText(res.getString("lblToArea_Text"));
			
			cmbFromArea = AreaComboBox.createComboBox();
			cmbFromArea.removeAllItems();
			cmbFromArea.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbFromArea.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// The area is not part of refreshLocation's cache key, so the cache is
							// reset here to force a reload.
							prevStockIDLocation = -1;
							refreshLocation();
						}
			});
			
			cmbToArea = AreaComboBox.createComboBox();
			cmbToArea.removeAllItems();
			cmbToArea.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbToArea.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refreshToLocation();
				}
			});
		}
		
		lblFromLocationType = new JLabel();
		lblFromLocationType.setText(res.getString("lblFromLocationType_Text"));

		cmbFromLocationType = LocationTypeComboBox.createComboBox();
		cmbFromLocationType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromLocationType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLocationTypeSelection();
			}
		});

		lblFromLocation = new JLabel();
		lblFromLocation.setText(res.getString("lblFromLocation_Text"));

		cmbFromLocation = StockRoomLocationComboBox.createComboBox();
		cmbFromLocation.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				actionLocationSelection();
			}
		});

		cbMoveCompletely = new JABSCheckBox();
		cbMoveCompletely.setText(res.getString("cbMoveCompletely_Text"));
		cbMoveCompletely.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				actionMoveCompletelySelection();
			}
		});

		lblProductSelection = new JABSFaddingLabel();
		lblProductSelection.setText(res.getString("lblProductSelection_Text"));

		lblFromProduct = new JLabel();
		lblFromProduct.setText(res.getString("lblFromProduct_Text"));
		cmbFromProduct = ProductComboBox.createComboBox();
		cmbFromProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromProduct.getAccessibleContext().setAccessibleName(res.getString("lblFromProduct_Text"));
		cmbFromProduct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionProductSelection();
			}
		});

		lblToProduct = new JLabel();
		lblToProduct.setText(res.getString("lblTo"));
		cmbToProduct = ProductComboBox.createComboBox();
		cmbToProduct.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbToProduct.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionProductSelection();
			}
		});
		linkFromToField(cmbFromProduct, cmbToProduct);

		cbAllProducts = new JABSCheckBox();
		cbAllProducts.setText(res.getString("cbAll_Text"));
		cbAllProducts.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Ticking all disables and clears the product range; unticking enables it and
				// spans it from the first to the last product.
				setProductSelectionEnabled(!cbAllProducts.isSelected());
			}
		});

		lblFromSize = new JLabel();
		lblFromSize.setText(res.getString("lblFromSize_Text"));
		cmbFromSize = SizeDefinitionComboBox.createComboBox();
		cmbFromSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromSize.setNotNull(false);

		lblToSize = new JLabel();
		lblToSize.setText(res.getString("lblTo"));
		cmbToSize = SizeDefinitionComboBox.createComboBox();
		cmbToSize.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbToSize.setNotNull(false);
		linkFromToField(cmbFromSize, cmbToSize);

		cbAllSizes = new JABSCheckBox();
		cbAllSizes.setText(res.getString("cbAll_Text"));
		cbAllSizes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The size range changes which destinations fit, so the destination list is
				// refreshed.
				setSizeSelectionEnabled(!cbAllSizes.isSelected());
				refreshToLocation();
			}
		});

		lblStock = new JLabel();
		lblStock.setText(res.getString("lblStock_Text"));

		// Both groups are built by helper classes; only the unique-stock group gets a listener
		// here, which rechecks scanning and table editing.
		btnGroupStockGrade = new StockGradeRBBtnGroup(this).createABSRBBtnGroup();
		btnGroupUniqueStock = new StockUniqueRBBtnGroup(this).createABSRBBtnGroup();
		btnGroupUniqueStock.addPropertyChangeListener(new MyRBChangeListener());

		cbFromCustomerRelated = new JABSCheckBox();
		cbFromCustomerRelated.setText(res.getString("cbFromCustomerRelated"));
		cbFromCustomerRelated.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCustomerRelatedSelection();
				// After a customer option changes, general stock is unticked and made available
				// only if some customer option is ticked.
				actionSelectDeselectGeneralStock();
			}
		});

		cbFromCustomerOwned = new JABSCheckBox();
		cbFromCustomerOwned.setText(res.getString("cbFromCustomerOwned"));
		cbFromCustomerOwned.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCustomerOwnedSelection();
				actionSelectDeselectGeneralStock();
			}
		});

		srfFromCustomer = new JABSCustomerSearchField();
		srfFromCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfFromCustomer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshToLocation();
			}
		});

		lblDestinationSelection = new JABSFaddingLabel();
		lblDestinationSelection.setText(res.getString("lblDestinationSelection_Text"));

		lblToLocationType = new JLabel();
		lblToLocationType.setText(res.getString("lblToLocationType_Text"));

		cmbToLocationType = LocationTypeComboBox.createComboBox();
		cmbToLocationType.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbToLocationType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionToLocationTypeSelection();
			}
		});

		cbOverflow = new JABSCheckBox();
		cbOverflow.setText(res.getString("cbOverfolow_Text"));
		cbOverflow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOverflowSelection();
			}
		});

		lblToLocation = new JLabel();
		lblToLocation.setText(res.getString("lblToLocation_Text"));
		cmbToLocation = StockRoomLocationComboBox.createComboBox();
		cmbToLocation.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbToLocation.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionToLocationSelection();
			}
		});

		cbChangeGrade = new JABSCheckBox();
		cbChangeGrade.setText(res.getString("cbChangeGrade_Text"));
		// Without the grade-change setting the box gets no listener, and fillDefaults disables it.
		if(allowGradeChange) {
			cbChangeGrade.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					actionChangeGradeSelection();
				}
			});
		}

		lblToGrade = new JLabel();
		lblToGrade.setText(res.getString("lblToGrade_Text"));
		cmbToGrade = QualityGradeComboBox.createComboBox();
		cmbToGrade.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		
		cbGeneralStock = new JABSCheckBox();
		cbGeneralStock.setText(res.getString("cbGeneralStock"));
		// Shown only when ALLOWCHANGETOLAUNDRYSTOCK is above 0, and disabled until a customer
		// option is ticked.
		cbGeneralStock.setVisible(allowChangeToLaundryStock > 0);
		cbGeneralStock.setEnabled(false);
		cbGeneralStock.setSelected(false);
		
		
		lblMiscellaneousSelection = new JABSFaddingLabel();
		lblMiscellaneousSelection.setText(res.getString("lblMiscellaneousSelection_Text"));

		lblReasonCode = new JLabel();
		lblReasonCode.setText(res.getString("lblReasonCode_Text"));
		// Both reason combos are created for the MoveStockWithinStockroom context.
		cmbReasonCode = ReasonCodeComboBox.createComboBox(true, "MoveStockWithinStockroom");
		lblReasonCode.setLabelFor(cmbReasonCode);
		cmbReasonCode.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		// Quick scan selection panel components
		lblStockroomSelectionQuickScan = new JABSFaddingLabel();
		lblStockroomSelectionQuickScan.setText(res.getString("lblStockroomSelection_Text2"));

		lblFromStockroomQuickScan = new JLabel();
		lblFromStockroomQuickScan.setText(res.getString("lblFromStockroom_Text"));

		cmbFromStockroomQuickScan = StockRoomComboBox.createComboBox();
		cmbFromStockroomQuickScan.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromStockroomQuickScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionStockRoomSelection2();
			}
		});
		
		if (useStockRoomLocationArea == 1){
			lblFromAreaQuickScan = new JLabel();
			lblFromAreaQuickScan.setText(res.getString("lblFromArea_Text"));
			
			cmbFromAreaQuickScan = AreaComboBox.createComboBox();
			cmbFromAreaQuickScan.removeAllItems();
			cmbFromAreaQuickScan.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			cmbFromAreaQuickScan.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							prevStockIDLocation2 = -1;
							refreshLocation2();
						}
			});
			
		}

		lblFromLocationTypeQuickScan = new JLabel();
		lblFromLocationTypeQuickScan.setText(res.getString("lblFromLocationType_Text"));

		cmbFromLocationTypeQuickScan = LocationTypeComboBox.createComboBox();
		cmbFromLocationTypeQuickScan.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		cmbFromLocationTypeQuickScan.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLocationTypeSelection2();
			}
		});

		lblFromLocationQuickScan = new JLabel();
		lblFromLocationQuickScan.setText(res.getString("lblFromLocation_Text"));

		cmbFromLocationQuickScan = StockRoomLocationComboBox.createComboBox();
		cmbFromLocationQuickScan.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

		lblReasonCodeQuickScan = new JLabel();
		lblReasonCodeQuickScan.setText(res.getString("lblReasonCode_Text"));

		cmbReasonCodeQuickScan = ReasonCodeComboBox.createComboBox(true, "MoveStockWithinStockroom");
		lblReasonCodeQuickScan.setLabelFor(cmbReasonCodeQuickScan);
		cmbReasonCodeQuickScan.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		// Starts with no reason, so the user must pick one; validateAndStartProcessQuickScan
		// rejects a null choice.
		cmbReasonCodeQuickScan.setSelectedItem(null);

		quickScannedItemsTable = new MoveStockWithinStockroomQuickScannedItemsTable();
		quickScannedItemsTable.setPreferredSize(new Dimension(400, 150));

		// Selection panel
		ABSGridBagPanel panelSelections = new ABSGridBagPanel();
		// Rows are counted as widgets are added so that the optional area rows leave no gaps.
		int row = 1;
		panelSelections.addFilledComponent(lblStockroomSelection, row, 1, COLS, 1, 2);
		row++;
		
		panelSelections.addComponent(lblFromStockroom, row, 1, 1, 1);
		panelSelections.addComponent(cmbFromStockroom, row, 2, 2, 1);
		row++;
		if (useStockRoomLocationArea == 1){
			panelSelections.addComponent(lblFromArea, row, 1, 1, 1);
			panelSelections.addComponent(cmbFromArea, row, 2, 2, 1);
			row++;
		}
		
		panelSelections.addComponent(lblFromLocationType, row, 1, 1, 1);
		panelSelections.addComponent(cmbFromLocationType, row, 2, 2, 1);
		row++;
		panelSelections.addComponent(lblFromLocation, row, 1, 1, 1);
		panelSelections.addComponent(cmbFromLocation, row, 2, 2, 1);
		panelSelections.addComponent(cbMoveCompletely, row, 5, 2, 1);
		row++;
		panelSelections.addFilledComponent(lblProductSelection, row, 1, COLS, 1, 2);
		row++;
		panelSelections.addComponent(lblFromProduct, row, 1, 1, 1);
		panelSelections.addComponent(cmbFromProduct, row, 2, 2, 1);
		panelSelections.addComponent(lblToProduct, row, 4, 1, 1);
		panelSelections.addComponent(cmbToProduct, row, 5, 3, 1);
		panelSelections.addComponent(cbAllProducts, row, 8, 1, 1);
		row++;
		panelSelections.addComponent(lblFromSize, row, 1, 1, 1);
		panelSelections.addComponent(cmbFromSize, row, 2, 2, 1);
		panelSelections.addComponent(lblToSize, row, 4, 1, 1);
		panelSelections.addComponent(cmbToSize, row, 5, 3, 1);
		panelSelections.addComponent(cbAllSizes, row, 8, 1, 1);
		row++;
		panelSelections.addComponent(lblStock, row, 1, 1, 1);
		panelSelections.addComponent(btnGroupStockGrade.getRBButton(1), row, 2, 1, 1);
		panelSelections.addComponent(btnGroupStockGrade.getRBButton(2), row, 3, 1, 1);
		panelSelections.addComponent(btnGroupStockGrade.getRBButton(3), row, 5, 1, 1);
		panelSelections.addComponent(btnGroupStockGrade.getRBButton(4), row, 7, 1, 1);
		row++;
		panelSelections.addComponent(btnGroupUniqueStock.getRBButton(1), row, 2, 1, 1);
		panelSelections.addComponent(btnGroupUniqueStock.getRBButton(2), row, 3, 1, 1);
		panelSelections.addComponent(btnGroupUniqueStock.getRBButton(3), row, 5, 1, 1);
		row++;
		panelSelections.addComponent(cbFromCustomerRelated, row, 2, 1, 1);
		panelSelections.addComponent(cbFromCustomerOwned, row, 3, 2, 1);
		panelSelections.addComponent(srfFromCustomer, row, 5, 3, 1);
		row++;
		panelSelections.addFilledComponent(lblDestinationSelection, row, 1, COLS, 1, 2);
		row++;
		if (useStockRoomLocationArea == 1 ){
			panelSelections.addComponent(lblToArea, row, 1, 1, 1);
			panelSelections.addComponent(cmbToArea, row, 2, 2, 1);
			row++;
		}
		panelSelections.addComponent(lblToLocationType, row, 1, 1, 1);
		panelSelections.addComponent(cmbToLocationType, row, 2, 2, 1);
		panelSelections.addComponent(cbOverflow, row, 5, 2, 1);
		row++;
		panelSelections.addComponent(lblToLocation, row, 1, 1, 1);
		panelSelections.addComponent(cmbToLocation, row, 2, 2, 1);
		panelSelections.addComponent(cbChangeGrade, row, 5, 2, 1);
		row++;
		panelSelections.addComponent(lblToGrade, row, 1, 1, 1);
		panelSelections.addComponent(cmbToGrade, row, 2, 2, 1);
		panelSelections.addComponent(cbGeneralStock, row, 5, 2, 1);
		row++;
		panelSelections.addFilledComponent(lblMiscellaneousSelection, row, 1, COLS, 1, 2);
		row++;
		panelSelections.addComponent(lblReasonCode, row, 1, 1, 1);
		panelSelections.addComponent(cmbReasonCode, row, 2, 2, 1);
		row++;

		// MAXROW is the first unused row: 17 without areas and 19 with both area rows. It sizes
		// the products panel and the tab pane.
		int MAXROW = row;

		// Quick scan panel
		ABSGridBagPanel panelQuickScanMove = new ABSGridBagPanel();
		row = 1;
		panelQuickScanMove.addFilledComponent(lblStockroomSelectionQuickScan, row, 1, COLS, 1, 2);
		row++;
		panelQuickScanMove.addComponent(lblFromStockroomQuickScan, row, 1, 1, 1);
		panelQuickScanMove.addComponent(cmbFromStockroomQuickScan, row, 2, 2, 1);
		row++;
		if (useStockRoomLocationArea == 1){
			panelQuickScanMove.addComponent(lblFromAreaQuickScan, row, 1, 1, 1);
			panelQuickScanMove.addComponent(cmbFromAreaQuickScan, row, 2, 2, 1);
			row++;
		}
		panelQuickScanMove.addComponent(lblFromLocationTypeQuickScan, row, 1, 1, 1);
		panelQuickScanMove.addComponent(cmbFromLocationTypeQuickScan, row, 2, 2, 1);
		row++;
		panelQuickScanMove.addComponent(lblFromLocationQuickScan, row, 1, 1, 1);
		panelQuickScanMove.addComponent(cmbFromLocationQuickScan, row, 2, 2, 1);
		row++;
		panelQuickScanMove.addComponent(lblReasonCodeQuickScan, row, 1, 1, 1);
		panelQuickScanMove.addComponent(cmbReasonCodeQuickScan, row, 2, 2, 1);
		row++;
		panelQuickScanMove.addFilledComponent(quickScannedItemsTable, row, 1, COLS, 7, 1);

		// Products panel
		ABSGridBagPanel panelProducts = new ABSGridBagPanel();
		stockInventoryTable = new MoveStockWithinStockroomStockInventoryTable(this);
		stockInventoryTable.setPreferredSize(new Dimension(400, 150));
		scannedItemsTable = new MoveStockWithinStockroomScannedItemsTable() {
		};
		scannedItemsTable.setPreferredSize(new Dimension(400, 150));

		// The products panel gives the inventory table MAXROW-7 rows and the scanned items table
		// the last 7; with MAXROW 17 that is rows 1 to 10 and rows 11 to 17.
		panelProducts.addFilledComponent(stockInventoryTable, 1, 1, COLS, MAXROW-7, 1);
		panelProducts.addFilledComponent(scannedItemsTable, 1 + MAXROW - 7, 1, COLS, 7, 1);

		// Tab panel
		tabPanel = new JTabbedPane();
		// Tab order sets the indices used across the class: 0 selections, 1 products to move, 2
		// quick scan.
		tabPanel.addTab(res.getString("tabSelections"), panelSelections);
		tabPanel.addTab(res.getString("tabProductsToMove"), panelProducts);
		tabPanel.addTab(res.getString("tabQuickScanMove"), panelQuickScanMove);
		tabPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Switching tabs relabels the OK button and, on the products tab, reloads the
				// inventory table.
				refreshPanel();
			}
		});

		// Inner main panel
		mainPanel = new ABSGridBagPanel();
		row = 1;
		// The tab pane spans all MAXROW rows; fillDefaults, called last, needs every widget
		// created above.
		mainPanel.addFilledComponent(tabPanel, row, 1, COLS, MAXROW, 1);
		row += MAXROW;

		// Default values
		fillDefaults();
	}

	private boolean isShowLastTwoColumns() {
		return false;
	}

	protected void paintSouthPanel() {
		if(res == null) {
			res = ABSResourceBundle.getBundle("MoveStockWithinStockroomForm_Res");
		}

		lblLastScanInfo = new JABSFaddingLabel();
		lblLastScanInfo.setText(res.getString("lblLastScanInfo_Text"));

		// Create JIDCode components

		lblScanIDCode = new JIDCodeLabel();
		lblScanIDCode.setText(res.getString("txtScan_ID_Code")); //$NON-NLS-N$
		// The two flags tell the field whether this workstation has an IP address and a UHF reader
		// configuration.
		txtIDCode = new JIDCodeFieldSingleRead(
				ABSSettings.getWorkstationSettings().getIPAddress() != null,
				ABSSettings.getUhfReaderConfiguration(0) != null);
		txtIDCode.setShowErrorMsg(false); //Don't show JOptionPane if exception occurs!
		txtIDCode.setPreferredSize(ABSScanSettings.IDCODE_DIMENSION);
		txtIDCode.setUniqueIdConfigurations(configurations);
		// The server's unique ID configurations for the current business unit replace the list set
		// just above; on failure the earlier list stays.
		try {
			txtIDCode.setUniqueIdConfigurations(ProxyAppServer.getInstance().getConfigurationMgrHelper().
					getAllUniqueIdConfigurations(ABSSettings.getCurrentBusinessUnit().getID(), 1));
		} catch(Exception ex) {
			ExceptionHandler.handle(ex);
		}

		txtIDCode.addScanListener(this);
		txtIDCode.addScanRFIDListener(this);
		// Scanner ports and RFID are opened as soon as the field exists; dispose closes them.
		openComPorts();
		if(txtIDCode.getCOMDevicesPanel() != null) {
			titleFaddingLabel.add(txtIDCode.getCOMDevicesPanel(), BorderLayout.EAST);
		}
		JPanel scanPanel1 = new JPanel();
		scanPanel1.setOpaque(false);
		scanPanel1.add(lblScanIDCode);
		scanPanel1.add(txtIDCode);
		scanPanel = new JPanel();
		scanPanel.setLayout(new BorderLayout());
		scanPanel.add(scanPanel1, BorderLayout.WEST);
		// Saved so clearIDCode can restore the panel colour after green or red feedback.
		savIDColor = scanPanel.getBackground();

		btnMove = new JABSOKButton(false);
		btnMove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionMovePressed();
			}
		});

		btnMove.setPreferredSize(new Dimension(100, 35));
		btnOk.setPreferredSize(new Dimension(100, 35));
		btnCancel.setPreferredSize(new Dimension(100, 35));
		// btnOk starts as the test-run button; refreshPanel relabels it when the tab changes.
		btnOk.setText(res.getString("btnTestRun"));
		btnMove.setText(res.getString("btnMove"));

		southPanel = new JPanel(new BorderLayout());

		ABSGridBagPanel panel = new ABSGridBagPanel();
		int row = 1;
		panel.addFilledComponent(lblLastScanInfo, row, 1, COLS, 1, 2);
		row++;
		panel.addFilledComponent(scanPanel, row, 1, COLS/2, 2, 2);
		panel.addFilledComponent(btnMove, row, 5, 1, 2, 0);
		panel.addFilledComponent(btnOk, row, 6, 1, 2, 2);
		panel.addFilledComponent(btnCancel, row, 7, 1, 2, 2);
		row += 2;
		this.southPanel.add(panel);

		int scanMessageTime;
		try {
			// SCANMESSAGETIME is the delay in milliseconds before the scan field is reset, 800
			// when unreadable; the form itself receives the timer events.
			scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
		} catch(Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
			scanMessageTime = 800;
		}
		this.timer = new Timer(scanMessageTime, this);
	}

	@Override
	public void actionCancel() {
		// Closing is refused while quick scan rows remain; the user must move or delete them
		// first.
		if(quickScannedItemsTable.getTableModel().getRowCount() > 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgItemsToBeMoved"),
					res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		} else {
			super.actionCancel();
		}
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Window closing goes through actionCancel so the same check applies; other window events
		// are not acted on here.
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			actionCancel();
		}
	}

	// Default values for combo/radio boxes and table
	private void fillDefaults() {
		// Both stockroom combos list the stockrooms managed by the current user's group.
		cmbFromStockroom.refreshManagedBuForUserGroup(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID());
		cmbFromStockroomQuickScan.refreshManagedBuForUserGroup(ProxyAppServer.getInstance().getSysUserProfile().
				getUserGroup().getID());
		// Defaults go through the same action methods the listeners use so dependent controls
		// follow: grade and unique options 3, customer widgets set up, then scanning, table
		// editing and grade change state.
		actionStockRoomSelection();
		btnGroupStockGrade.setSelectedValue(3);
		btnGroupUniqueStock.setSelectedValue(3);
		actionCustomerOwnedSelection();
		checkIDCodeScanningAllowed();
		checkTableAllowEditing();
		cbChangeGrade.setSelected(false);
		cbChangeGrade.setEnabled(allowGradeChange);
		actionChangeGradeSelection();
		try {
			// Loaded after actionChangeGradeSelection, which leaves the grade empty because change
			// grade is unticked; refreshGrade applies it once change grade is ticked.
			defaultQualityGrade = cmbToGrade.getQualityGradeForHighPriority(true, false);
		} catch(Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
			defaultQualityGrade = null;
		}
	}

	// Check if editing the lookup table is allowed
	private void checkTableAllowEditing() {
		// Editable unless unique option 1 is chosen or move completely is ticked.
		stockInventoryTable.setEditable(!(btnGroupUniqueStock.getSelectedValue() == 1)
				&& !cbMoveCompletely.isSelected());
	}

	// Set products enable/disable
	private void setProductSelectionEnabled(boolean enabled) {
		// Enabling refreshes the product list and spans it from first to last entry; disabling
		// clears both ends. Either way sizes, grade and destinations follow through
		// actionProductSelection.
		cmbFromProduct.setEnabled(enabled);
		cmbToProduct.setEnabled(enabled);
		if(enabled) {
			refreshProducts();
			cmbFromProduct.setSelectedIndex(0);
			cmbToProduct.setSelectedIndex(cmbToProduct.getModel().getSize() - 1);
		} else {
			cmbFromProduct.setSelectedItem(null);
			cmbToProduct.setSelectedItem(null);
		}
		actionProductSelection();
	}

	// Set sizes enable/disable
	private void setSizeSelectionEnabled(boolean enabled) {
		// Sizes can only be enabled with one product at both ends; otherwise both stay blank even
		// though enabled. With one product the list is refreshed and spans first to last size.
		if(!enabled) {
			cmbFromSize.clearField();
			cmbToSize.clearField();
		}
		cmbFromSize.setEnabled(enabled);
		cmbToSize.setEnabled(enabled);
		if(enabled) {
			if(cmbFromProduct.getSelectedItem() == null || cmbToProduct.getSelectedItem() == null
					|| !cmbFromProduct.getSelectedItem().equals(cmbToProduct.getSelectedItem())) {
				cmbFromSize.setSelectedItem(null);
				cmbToSize.setSelectedItem(null);
				cmbFromSize.clearField();
				cmbToSize.clearField();
				return;
			}
			refreshSizes();
			cmbFromSize.setSelectedIndex(0);
			cmbToSize.setSelectedIndex(cmbToSize.getModel().getSize() - 1);
		}
	}

	public void closeComPorts() {
		// Nothing is open before paintSouthPanel has built the field.
		if(txtIDCode != null) {
			txtIDCode.closeComPorts();
			txtIDCode.closeRFID();
		}
	}

	public void openComPorts() {
		// Failures are printed and logged but do not stop the form from opening.
		if(txtIDCode != null) {
			try {
				txtIDCode.openComPorts();
				txtIDCode.openRFID(ABSSettings.getUhfReaderConfiguration(0));
			} catch(Exception ex) {
				ex.printStackTrace();
				ExceptionHandler.handleWithLogOnly(ex, "");
			}
		}
	}

	@Override
	public void dispose() {
		// Ports and RFID are closed before the window is released.
		closeComPorts();
		super.dispose();
	}

	// Display/enable button captions based on selected tab panel
	private void refreshPanel() {
		// Tabs 0 and 1 show the test-run button and tab 1 also reloads the inventory table. Tab 2
		// turns the button into delete and binds the Delete key release to actionOkPressed, which
		// removes selected rows there; returning to another tab removes that key binding.
		switch(tabPanel.getSelectedIndex()) {
			case 0:
				btnOk.setText(res.getString("btnTestRun"));
				btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
				btnOk.setToolTipText(null);
				btnOk.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
						KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
				break;
			case 1:
				btnOk.setText(res.getString("btnTestRun"));
				btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
				btnOk.setToolTipText(null);
				btnOk.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(
						KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
				populateStockInventoryTable();
				break;
			case 2:
				btnOk.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Delete.gif"));
				btnOk.setText(res.getString("btnDelete"));
				btnOk.setToolTipText(res.getString("tooltipDelete"));
				btnOk.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
						KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true), "del");
				btnOk.getActionMap().put("del", new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						actionOkPressed();
					}
				});
				break;
			default:
				break;
		}
	}

	// Populate lookup table upon move all selection
	private void populateStockInventoryTable() {
		// Reloads the inventory table with the same filters as the move, -1 or null meaning no
		// restriction, then collects the distinct product IDs of its rows into selectedProductIDs.
		// Unless called from refreshToLocation, it then refreshes the destination list, which
		// depends on those IDs.
		long stockRoomLocationID = -1;
		if(cmbFromLocation.getSelectedItem() != null) {
			stockRoomLocationID = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getID();
		}
		String minProductCode = null;
		String maxProductCode = null;
		if(!cbAllProducts.isSelected() && cmbFromProduct.getSelectedItem() != null
				&& cmbToProduct.getSelectedItem() != null) {
			minProductCode = ((Product)cmbFromProduct.getSelectedItem()).getCode();
			maxProductCode = ((Product)cmbToProduct.getSelectedItem()).getCode();
		}
		String minSizeCode = null;
		String maxSizeCode = null;
		if(!cbAllSizes.isSelected() && cmbFromSize.getSelectedItem() != null && cmbToSize.getSelectedItem() != null) {
			minSizeCode = ((SizeDefinition)cmbFromSize.getSelectedItem()).getCode();
			maxSizeCode = ((SizeDefinition)cmbToSize.getSelectedItem()).getCode();
		}
		int stockGradeType = btnGroupStockGrade.getSelectedValue();
		boolean customerRelatedStock = cbFromCustomerRelated.isSelected();
		boolean customerOwnedStock = cbFromCustomerOwned.isSelected();
		long customerID = -1;
		if(srfFromCustomer.getSelectedCustomer() != null) {
			customerID = srfFromCustomer.getSelectedCustomer().getID();
		}
		stockInventoryTable.populateFromSelections(stockRoomLocationID, minProductCode, maxProductCode, minSizeCode,
				maxSizeCode, stockGradeType, customerRelatedStock, customerOwnedStock, customerID);
		stockInventoryTablePopulated = true;
		selectedProductIDs = new ArrayList();
		Iterator it;
		ArrayList data = stockInventoryTable.getTableModel().getDataArray();
		if(data != null && data.size() > 0) {
			it = data.iterator();
			StockQuantity sq = null;
			Long prodID = null;
			while(it.hasNext()) {
				sq  = (StockQuantity)it.next();
				// Each row's product is reached through its reservation and item definition; a
				// product is listed once however many sizes or grades it has.
				prodID = Long.valueOf(sq.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().getID());
				if(!selectedProductIDs.contains(prodID)) {
					selectedProductIDs.add(prodID);
				}
			}
		}
		if(!populateToLocation) {
			refreshToLocation();
		}
	}

	// Check if there are any missing selections when scanning
	private String validateNeededSelectionsForScan() {
		// Scan variant: each message gets the not-accepted suffix.
		return validateNeededSelectionsForScan(true);
	}

	/**
	 * Checks in a fixed order and reports only the first failure: from location, to location,
	 * customer when a customer option is ticked, product range, size range, target grade. Each
	 * failure opens tab 0 and focuses the field concerned; the grade message never gets the
	 * suffix.
	 */
	private String validateNeededSelectionsForScan(boolean forScanning) {
		if(cmbFromLocation.getSelectedItem() == null) {
			tabPanel.setSelectedIndex(0);
			cmbFromLocation.grabFocus();
			return res.getString("msgSelectFirstFromLocation") + ((forScanning) ? " "
					+ res.getString("msgNotAccepted") : "");
		}
		if(cmbToLocation.getSelectedItem() == null) {
			tabPanel.setSelectedIndex(0);
			cmbToLocation.grabFocus();
			return res.getString("msgSelectFirstToLocation") + ((forScanning) ? " "
					+ res.getString("msgNotAccepted") : "");
		}
		if(srfFromCustomer.getSelectedCustomer() == null && (cbFromCustomerOwned.isSelected() ||
				cbFromCustomerRelated.isSelected())) {
			tabPanel.setSelectedIndex(0);
			srfFromCustomer.grabFocus();
			return res.getString("msgSelectFirstCustomer") + ((forScanning) ? " " + res.getString("msgNotAccepted") : "");
		}
		if(!cbAllProducts.isSelected() && (cmbFromProduct.getSelectedItem() == null
				|| cmbToProduct.getSelectedItem() == null)) {
			tabPanel.setSelectedIndex(0);
			if(cmbFromProduct.getSelectedItem() == null) {
				cmbFromProduct.grabFocus();
			} else {
				cmbToProduct.grabFocus();
			}
			return res.getString("msgSelectFirstProduct") + ((forScanning) ? " " + res.getString("msgNotAccepted") : "");
		}
		if(!cbAllSizes.isSelected() && (cmbFromSize.getSelectedItem() == null
				|| cmbToSize.getSelectedItem() == null)) {
			tabPanel.setSelectedIndex(0);
			if(cmbFromSize.getSelectedItem() == null) {
				cmbFromSize.grabFocus();
			} else {
				cmbToSize.grabFocus();
			}
			return res.getString("msgSelectFirstSize") + ((forScanning) ? " " + res.getString("msgNotAccepted") : "");
		}
		if(cbChangeGrade.isSelected() && cmbToGrade.getSelectedItem() == null) {
			tabPanel.setSelectedIndex(0);
			cmbToGrade.grabFocus();
			return res.getString("msgSelectFirstGrade");
		}

		return null;
	}

	@Override
	public void scanRFIDPerformed(ScanEvent event) {
		// RFID reads take the same path as barcode scans.
		scanPerformed(event);
	}

	@Override
	public synchronized void scanPerformed(ScanEvent se) {
		// The tab shown at scan time decides whether the item goes into the products-tab flow or
		// into the quick scan list.
		if(tabPanel.getSelectedIndex() != 2) {
			scanPerformed1(se);
		} else {
			scanPerformed2(se);
		}
	}

	/**
	 * Full scan: validates the selections, asks the server for the item under all current filters,
	 * checks the destination's free volume, then counts the item in the inventory table and lists
	 * it in the scanned table. processing and the read-only field hold off the next scan until the
	 * timer or the finally block clears them.
	 */
	public synchronized void scanPerformed1(ScanEvent se) {
		boolean scanOk = false;
		long fromStockRoomID = -1;
		try	{
			boolean messageGiven = false;
			this.processing = true;
			txtIDCode.setEditable(false);
			scanOk = se.isScanOk();
			UniqueItem ui = null;
			try	{
				String errMsg = validateNeededSelectionsForScan();
				if(errMsg != null) {
					// Validation failures are thrown as ScanException so they share the
					// not-accepted dialog below.
					throw new ScanException(errMsg);
				}

				long toStockRoomID = ((StockRoomLocation)cmbToLocation.getSelectedItem()).getStockRoom().getID();
				long toStockRoomLocationID = ((StockRoomLocation)cmbToLocation.getSelectedItem()).getID();
				long stockRelatedCustomerID = -1;
				if((cbFromCustomerOwned.isSelected() || cbFromCustomerRelated.isSelected()) &&
						srfFromCustomer.getSelectedCustomer() != null) {
					stockRelatedCustomerID = srfFromCustomer.getSelectedCustomer().getID();
				}
				String minProductCode = null;
				String maxProductCode = null;
				if(!cbAllProducts.isSelected() && cmbFromProduct.getSelectedItem() != null
						&& cmbToProduct.getSelectedItem() != null) {
					minProductCode = ((Product)cmbFromProduct.getSelectedItem()).getCode();
					maxProductCode = ((Product)cmbToProduct.getSelectedItem()).getCode();
				}
				String minSizeCode = null;
				String maxSizeCode = null;
				if(!cbAllSizes.isSelected() && cmbFromSize.getSelectedItem() != null
						&& cmbToSize.getSelectedItem() != null) {
					minSizeCode = ((SizeDefinition)cmbFromSize.getSelectedItem()).getCode();
					maxSizeCode = ((SizeDefinition)cmbToSize.getSelectedItem()).getCode();
				}
				int stockGradeType = btnGroupStockGrade.getSelectedValue();
				boolean stockCustomerRelated = cbFromCustomerRelated.isSelected();
				boolean stockCustomerOwned = cbFromCustomerOwned.isSelected();
				boolean overflowLocation = cbOverflow.isSelected();
				boolean changeGrade = cbChangeGrade.isSelected();
				QualityGrade qualityGrade = (changeGrade) ? (QualityGrade)cmbToGrade.getSelectedItem() : null;

				// Get UniqueItem BO from the server
				fromStockRoomID = ((StockRoom)cmbFromStockroom.getSelectedItem()).getID();
				long fromStockRoomLocationID = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getID();
				String fromStockRoomLocationRowCode = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getRowCode();
				String fromStockRoomLocationLocationCode = ((StockRoomLocation)cmbFromLocation.getSelectedItem()).getLocationCode();

				ui = (UniqueItem)ProxyAppServer.getInstance().getScanMgr().getUniqueItemForMoveStockWithinStockRoom(
						this.txtIDCode.getText(), fromStockRoomID, fromStockRoomLocationID, fromStockRoomLocationRowCode,
						fromStockRoomLocationLocationCode, toStockRoomID, toStockRoomLocationID, minProductCode,
						maxProductCode, minSizeCode, maxSizeCode, stockGradeType, stockCustomerRelated,
						stockCustomerOwned, stockRelatedCustomerID, overflowLocation, changeGrade, qualityGrade);
				// Volume check against the figures kept by actionToLocationSelection.
				if(mTotalVolume + ui.getProduct().getVolumeUnits() > mMaxVolume - mUsedVolume) {
					throw new ScanException(res.getString("msgOverVolume") + " " +
							res.getString("msgNotAccepted"));
				}
			} catch(ScanException e) {
				// messageGiven stops the scanner's own error from being shown a second time below.
				scanOk = false;
				messageGiven = true;
				JOptionPane.showMessageDialog(this, e.getMessage(), res.getString("msgScanNotAccepted"),
						JOptionPane.ERROR_MESSAGE);
			} catch(Exception ex) {
				// Any other failure plays the error sound, shows a dialog and drops the item.
				errorScan();
				ExceptionHandler.handleWithDialog(ex, "");
				ui = null;
			}

			if(ui == null) {
				scanOk = false;
			}
			if(scanOk) {
				// An empty inventory table is filled first so the scan has rows to count against.
				if(this.stockInventoryTable.getTableModel().getRowCount() <= 0) {
					populateStockInventoryTable();
				}
				StockQuantity line = null;
				boolean found = false;
				int maxRows = this.stockInventoryTable.getTableModel().getRowCount();
				int row;
				// Only the first row matching product, size and grade is counted. An item with no
				// grade matches any grade, so it lands on the first row with its product and size.
				// If no row matches, the item is still added to the scanned table.
				for(row = 0; !found && row < maxRows; row++) {
					line = (StockQuantity)this.stockInventoryTable.getTableModel().getObjectAt(row);
					if(line != null) {
						if((ui.getUniqueItemFixedInfo().getQualityGrade() == null ||
								(ui.getUniqueItemFixedInfo().getQualityGrade() != null && (
								ui.getUniqueItemFixedInfo().getQualityGrade().getID() ==
								line.getStockReservationPerGrade().getQualityGrade().getID()))
								) &&
								ui.getProduct().getID() ==
								line.getStockReservationPerGrade().getStockDefinitionPerItem().getProduct().getID() &&
								ui.getSizeDefinition().getID() ==
								line.getStockReservationPerGrade().getStockDefinitionPerItem().getSizeDefinition().getID()) {
							found = true;
							if(line.getQtyScanned() == null) {
								line.setQtyScanned(1L);
							} else {
								line.setQtyScanned(line.getQtyScanned() + 1L);
							}
							this.stockInventoryTable.getTable().setRowSelectionInterval(row, row);

							try {
								this.stockInventoryTable.getTableModel().updateObject(row, line);
							} catch(TableModelConstraintException tmex) {
								ExceptionHandler.handle(tmex);
							}
						}
					}
				}

				try {
					this.scannedItemsTable.getTableModel().addObject(ui);
					ListSelectionModel selectionModel = scannedItemsTable.getTable().getSelectionModel();
					selectionModel.clearSelection();
					// Row 0 is selected before re-sorting; the loop below finds the new item by ID
					// in the model and selects its view row, so the latest scan is highlighted.
					this.scannedItemsTable.getTable().setRowSelectionInterval(0, 0);
					this.scannedItemsTable.getTable().setSortingAllowed(false);
					this.scannedItemsTable.getTable().setSortingAllowed(true);
					int column = this.scannedItemsTable.getTable().convertColumnIndexToView(0);
					if(column >= 0) {
						// The table is re-sorted on whichever view column shows model column 0,
						// only when that column is visible.
						this.scannedItemsTable.getTable().updateSortCriterias(column, false);
						this.scannedItemsTable.getTable().sort();
					}
					int nrRows = this.scannedItemsTable.getTableModel().getRowCount();
					row = 0;
					UniqueItem lineUi = null;
					for(int i = 0; i < nrRows; i++) {
						lineUi = (UniqueItem)this.scannedItemsTable.getTableModel().getObjectAt(i);
						if(lineUi.getID() == ui.getID()) {
							row = i;
							break;
						}
					}
					row = this.scannedItemsTable.getTable().convertModelRowToViewRow(row);
					this.scannedItemsTable.getTable().setRowSelectionInterval(row, row);
				} catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}
				// The item's volume counts toward the session total, and the first accepted scan
				// locks the selections tab so the filters used for scanning cannot change.
				mTotalVolume += ui.getProduct().getVolumeUnits();
				setSelectionsTabDisabledScanning();

				// The sticker receives the ID of the chosen destination location.
				printStockReceptionSticker(ui, fromStockRoomID, ((PersistentObject)cmbToLocation.getSelectedItem()).getID());

				okScan();
			} else {
				errorScan();
				// A scanner-side failure shows the event's own error message unless a dialog was
				// already shown.
				if(!se.isScanOk() && !messageGiven) {
					JOptionPane.showMessageDialog(this, se.getErrorMessage(), res.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
				}
			}

			// The timer clears the field later; if an exception returns before this line, the
			// finally block clears it at once because no timer is running.
			if (timer != null) {
				timer.start();
			}
		} catch(Exception ex) {
			ExceptionHandler.handle(ex, "");
			return;
		} finally {
			this.processing = false;
			// Clears immediately only when no timer is pending.
			if(timer != null && !timer.isRunning()) {
				clearIDCode();
			}
		}
	}

	/**
	 * Quick scan: needs only a source location, asks the server for the item with the check-in
	 * monitor flag and the preset reservation, and adds it to the quick scan list once. No filter
	 * or volume checks are made here.
	 */
	public synchronized void scanPerformed2(ScanEvent se) {
		boolean scanOk = false;
		long fromStockRoomID = -1;
		try	{
			boolean messageGiven = false;
			this.processing = true;
			txtIDCode.setEditable(false);
			scanOk = se.isScanOk();
			UniqueItem ui = null;
			try	{
				String errMsg = null;
				if(cmbFromLocationQuickScan.getSelectedItem() == null) {
					cmbFromLocationQuickScan.grabFocus();
					errMsg = res.getString("msgSelectFirstFromLocation") + " " + res.getString("msgNotAccepted");
				}
				if(errMsg != null) {
					throw new ScanException(errMsg);
				}

				// Get UniqueItem BO from the server
				fromStockRoomID = ((StockRoom)cmbFromStockroomQuickScan.getSelectedItem()).getID();
				long fromStockRoomLocationID = ((StockRoomLocation)cmbFromLocationQuickScan.getSelectedItem()).getID();
				String fromStockRoomLocationRowCode = ((StockRoomLocation)cmbFromLocationQuickScan.getSelectedItem()).getRowCode();
				String fromStockRoomLocationLocationCode = ((StockRoomLocation)cmbFromLocationQuickScan.
						getSelectedItem()).getLocationCode();

				ui = (UniqueItem)ProxyAppServer.getInstance().getScanMgr().getUniqueItemForMoveStockWithinStockRoom(
						this.txtIDCode.getText(), fromStockRoomID, fromStockRoomLocationID, fromStockRoomLocationRowCode,
						fromStockRoomLocationLocationCode, calledFromCheckInMonitor, p_srg);
			} catch(ScanException e) {
				scanOk = false;
				messageGiven = true;
				JOptionPane.showMessageDialog(this, e.getMessage(), res.getString("msgScanNotAccepted"),
						JOptionPane.ERROR_MESSAGE);
			} catch(Exception ex) {
				errorScan();
				ExceptionHandler.handleWithDialog(ex, "");
				ui = null;
			}

			if(ui == null) {
				scanOk = false;
			}
			if(scanOk) {
				try {
					// Special-size products need confirmation; answering no returns before the
					// timer starts, so the finally block clears the field straight away.
					if(ui.getProduct().isSpecialSize()){
						int answer = JOptionPane.showConfirmDialog(this, res.getString("msgSpecialSize"), res.getString("msgWarning"),
								JOptionPane.YES_NO_OPTION);
						if(JOptionPane.NO_OPTION == answer){
							return;
						}
					}
					int row = 0;
					boolean alreadyScanned = false;
					UniqueItem lineUi = null;
					// An ID already in the list is reported and not added again.
					for(int i = 0; i < this.quickScannedItemsTable.getTableModel().getRowCount(); i++) {
						lineUi = (UniqueItem)this.quickScannedItemsTable.getTableModel().getObjectAt(i);
						if(lineUi.getID() == ui.getID()) {
							alreadyScanned = true;
							break;
						}
					}
					if(alreadyScanned) {
						JOptionPane.showMessageDialog(this, res.getString("msgIDAlreadyScanned"),
								res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
					} else {
						this.quickScannedItemsTable.getTableModel().addObject(ui);
						ListSelectionModel selectionModel = quickScannedItemsTable.getTable().getSelectionModel();
						selectionModel.clearSelection();
						this.quickScannedItemsTable.getTable().setRowSelectionInterval(0, 0);
						this.quickScannedItemsTable.getTable().setSortingAllowed(false);
						this.quickScannedItemsTable.getTable().setSortingAllowed(true);
						int column = this.quickScannedItemsTable.getTable().convertColumnIndexToView(0);
						if(column >= 0) {
							this.quickScannedItemsTable.getTable().updateSortCriterias(column, false);
							this.quickScannedItemsTable.getTable().sort();
						}
						int nrRows = this.quickScannedItemsTable.getTableModel().getRowCount();
						row = 0;
						for(int i = 0; i < nrRows; i++) {
							lineUi = (UniqueItem)this.quickScannedItemsTable.getTableModel().getObjectAt(i);
							if(lineUi.getID() == ui.getID()) {
								row = i;
								break;
							}
						}
						row = this.quickScannedItemsTable.getTable().convertModelRowToViewRow(row);
						this.quickScannedItemsTable.getTable().setRowSelectionInterval(row, row);
					}
				} catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}

				printStockReceptionSticker(ui, fromStockRoomID, ui.getLastDeliveryNoteNumber());

				okScan();
			} else {
				errorScan();
				if(!se.isScanOk() && !messageGiven) {
					JOptionPane.showMessageDialog(this, se.getErrorMessage(), res.getString("msgError"),
							JOptionPane.ERROR_MESSAGE);
				}
			}

			if (timer != null) {
				timer.start();
			}
		} catch(Exception ex) {
			ExceptionHandler.handle(ex, "");
			return;
		} finally {
			this.processing = false;
			if(timer != null && !timer.isRunning()) {
				clearIDCode();
			}
		}
	}

	/**
	 * Red panel and error sound; clearIDCode restores the colour later.
	 */
	private void errorScan() {
		SoundPlayer.playSound(ABSSoundsProvider.getInstance().getErrorScanningSound());
		scanPanel.setBackground(ABSScanSettings.COLOR_ERROR);
	}

	/**
	 * Green panel and success sound until the timer resets the field.
	 */
	private void okScan() {
		SoundPlayer.playSound(ABSSoundsProvider.getInstance().getGoodScanningSound());
		scanPanel.setBackground(ABSScanSettings.COLOR_OK);
	}

	/**
	 * Resets scan feedback: field editable and empty, colour restored, focus back in the field and
	 * signal lights switched off.
	 */
	private void clearIDCode() {
		txtIDCode.setEditable(true);
		scanPanel.setBackground(this.savIDColor);
		txtIDCode.setText("");
		txtIDCode.requestFocus();
		ABSSettings.sendEventSignalLightScanALLOff();
	}

	@Override
	public synchronized void actionPerformed(ActionEvent e) {
		// Swing timers repeat by default, so it is stopped on its first tick. The field is cleared
		// unless a scan is being handled, in which case the scan's finally block clears it because
		// the timer is no longer running.
		if(e.getSource() == this.timer) {
			if(timer.isRunning()) {
				this.timer.stop();
			}
			if(!this.processing) {
				clearIDCode();
			}
		}
	}

	/**
	 * The tab counts as enabled only while neither scanning nor the products tab has locked it.
	 */
	public boolean isSelectionsTabEnabled() {
		return (isSelectionsTabEnabledScanning() && isSelectionsTabEnabledProducts());
	}

	public boolean isSelectionsTabEnabledScanning() {
		return this.selectionsTabEnabledScanning;
	}

	/**
	 * Locks first and clears the flag afterwards, because setSelectionsTabDisabled saves enabled
	 * states only while both flags are still true.
	 */
	public void setSelectionsTabDisabledScanning() {
		setSelectionsTabDisabled();
		this.selectionsTabEnabledScanning = false;
	}

	public boolean isSelectionsTabEnabledProducts() {
		return this.selectionsTabEnabledProducts;
	}

	public void setSelectionsTabDisabledProducts() {
		setSelectionsTabDisabled();
		this.selectionsTabEnabledProducts = false;
	}

	public void setSelectionsTabEnabledProducts() {
		// Does nothing once a unique item has been scanned, so scans keep the tab locked. Source
		// controls and customer options reopen only when the form was not opened for a preset
		// location; product, size and grade combos return to their saved states.
		if(!this.selectionsTabEnabledScanning) {
			return;
		}
		if(p_srl == null) {
			cmbFromStockroom.setEnabled(true);
			cmbFromLocationType.setEnabled(true);
			cmbFromLocation.setEnabled(true);
		}
		cbMoveCompletely.setEnabled(true);
		cbAllProducts.setEnabled(true);
		cmbFromProduct.setEnabled(this.cmbFromProductEnabledOld);
		cmbToProduct.setEnabled(this.cmbToProductEnabledOld);
		cbAllSizes.setEnabled(true);
		cmbFromSize.setEnabled(this.cmbFromSizeEnabledOld);
		cmbToSize.setEnabled(this.cmbToSizeEnabledOld);
		btnGroupStockGrade.getRBButton(1).setEnabled(true);
		btnGroupStockGrade.getRBButton(2).setEnabled(true);
		btnGroupStockGrade.getRBButton(3).setEnabled(true);
		btnGroupStockGrade.getRBButton(4).setEnabled(true);
		btnGroupUniqueStock.getRBButton(1).setEnabled(true);
		btnGroupUniqueStock.getRBButton(2).setEnabled(true);
		btnGroupUniqueStock.getRBButton(3).setEnabled(true);
		if(p_srl == null) {
			cbFromCustomerOwned.setEnabled(true);
			cbFromCustomerRelated.setEnabled(true);
			srfFromCustomer.setEnabled(srfFromCustomer.getSelectedCustomer() != null && (cbFromCustomerOwned.isSelected()
					|| cbFromCustomerRelated.isSelected()));
		}
		cmbToLocationType.setEnabled(true);
		cmbToLocation.setEnabled(true);
		cbOverflow.setEnabled(true);
		cbChangeGrade.setEnabled(allowGradeChange);
		cmbToGrade.setEnabled(this.cmbToGradeEnabledOld);
		this.selectionsTabEnabledProducts = true;
	}

	private void setSelectionsTabDisabled() {
		// Only the first lock saves the enabled states; a second lock would otherwise save the
		// already disabled states and unlocking could not restore them.
		if(this.selectionsTabEnabledScanning && this.selectionsTabEnabledProducts) {
			cmbFromStockroom.setEnabled(false);
			cmbFromLocationType.setEnabled(false);
			cmbFromLocation.setEnabled(false);
			cbMoveCompletely.setEnabled(false);
			this.cmbFromProductEnabledOld = cmbFromProduct.isEnabled();
			this.cmbToProductEnabledOld = cmbToProduct.isEnabled();
			this.cmbFromSizeEnabledOld = cmbFromSize.isEnabled();
			this.cmbToSizeEnabledOld = cmbToSize.isEnabled();
			cbAllProducts.setEnabled(false);
			cmbFromProduct.setEnabled(false);
			cmbToProduct.setEnabled(false);
			cbAllSizes.setEnabled(false);
			cmbFromSize.setEnabled(false);
			cmbToSize.setEnabled(false);
			btnGroupStockGrade.getRBButton(1).setEnabled(false);
			btnGroupStockGrade.getRBButton(2).setEnabled(false);
			btnGroupStockGrade.getRBButton(3).setEnabled(false);
			btnGroupStockGrade.getRBButton(4).setEnabled(false);
			btnGroupUniqueStock.getRBButton(1).setEnabled(false);
			btnGroupUniqueStock.getRBButton(2).setEnabled(false);
			btnGroupUniqueStock.getRBButton(3).setEnabled(false);
			cbFromCustomerOwned.setEnabled(false);
			cbFromCustomerRelated.setEnabled(false);
			srfFromCustomer.setEnabled(false);
			cmbToLocationType.setEnabled(false);
			cmbToLocation.setEnabled(false);
			cbOverflow.setEnabled(false);
			cbChangeGrade.setEnabled(false);
			cmbToGradeEnabledOld = cmbToGrade.isEnabled();
			cmbToGrade.setEnabled(false);
		}
	}

	// Retrieves indicator to print - stickers are being relocated
	private void printStockReceptionSticker(UniqueItem ui, long fromStockRoomID,
			long stockRoomLocationWhereToPutTheItem) throws Exception {
		// Retrieve types of stickers to print
		boolean hasPRINTSTOCKRECEPTIONSTICKERS = false;
		// Stickers are printed only when the plant has the PRINTSTOCKRECEPTIONSTICKERS module; a
		// failed module check counts as not active.
		try {
			hasPRINTSTOCKRECEPTIONSTICKERS = ProxyAppServer.getInstance().hasModule(ABSSettings.
					getCurrentBusinessUnit().getPlant().getCode(), "PRINTSTOCKRECEPTIONSTICKERS");
		} catch(Exception ex) {
			hasPRINTSTOCKRECEPTIONSTICKERS = false;
		}
		ArrayList stockLabels = null;
		try {
			// Auto-print settings are read per source stockroom for the MoveStockWithinStockroom
			// context; a failure is reported and leaves nothing to print.
			stockLabels = ProxyAppServer.getInstance().getStockRoomMgr().getAutoPrintPerStockroom(fromStockRoomID,
					"MoveStockWithinStockroom");
		} catch(Exception ex) {
			stockLabels = null;
			ExceptionHandler.handle(ex);
		}
		// Print page per selection
		boolean isAutoPrint = false;
		if(hasPRINTSTOCKRECEPTIONSTICKERS) {// Print stickers only if module is activated
			if(stockLabels != null && stockLabels.size() > 0) {
				Iterator itL = stockLabels.iterator();
				// Each label whose new flag equals the item's new-garment grade overwrites
				// isAutoPrint with its flag for the product's merchandise type (1 general, 2
				// garments, 3 emblems, 4 sales; other types leave it unchanged), so the last
				// matching label decides. Two matching labels with garments true then false give
				// false for a type 2 product.
				while(itL.hasNext()) {
					StockLabels sl = (StockLabels)itL.next();
					// An item without a grade matches no label.
					if(ui.getUniqueItemFixedInfo().getQualityGrade() != null
							&& sl.isNew() == ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
						switch(ui.getProduct().getTypeOfMerchandise()) {
							case 1:
								isAutoPrint = sl.isGeneral();
								break;
							case 2:
								isAutoPrint = sl.isGarments();
								break;
							case 3:
								isAutoPrint = sl.isEmblems();
								break;
							case 4:
								isAutoPrint = sl.isSales();
								break;
							default:
								break;
						}
					}
				}
			}
			if(isAutoPrint) {
				// A location ID of 0 or less is passed as null.
				JReturnToStock.printStockReceptionSticker(true, ui, "MoveStockWithinStockroom",
						(stockRoomLocationWhereToPutTheItem > 0) ? Long.valueOf(stockRoomLocationWhereToPutTheItem) : null);
			}
		}
	}
	
	// Refresh the from area based on the selected stockroom
	private void refreshArea() {
		// Both area lists come from the source stockroom, as the destination has no stockroom
		// combo of its own.
		if (useStockRoomLocationArea != 0) {
			if(this.cmbFromStockroom.getSelectedItem() != null) {
				cmbFromArea.refreshForStockroomLocation(((StockRoom)this.cmbFromStockroom.getSelectedItem()).getID());
				cmbToArea.refreshForStockroomLocation(((StockRoom)this.cmbFromStockroom.getSelectedItem()).getID());
			}	
		}
		
	}
	
	// Refresh the from area based on the selected stockroom (QUICK SCAN)
	private void refreshAreaQuickScan() {
		// Quick scan counterpart, loading only the from area.
		if (useStockRoomLocationArea != 0) {
			if(this.cmbFromStockroomQuickScan.getSelectedItem() != null) {
				cmbFromAreaQuickScan.refreshForStockroomLocation(((StockRoom)this.cmbFromStockroomQuickScan.getSelectedItem()).getID());
			}
			}
	}
	
	private void actionSelectDeselectGeneralStock() {
		// Every customer option change unticks general stock; the box stays usable only while a
		// customer option is ticked.
		cbGeneralStock.setSelected(false);
		cbGeneralStock.setEnabled(true);
		if (!cbFromCustomerOwned.isSelected() && !cbFromCustomerRelated.isSelected()){
			cbGeneralStock.setSelected(false);
			cbGeneralStock.setEnabled(false);
		}
	}

	// Re-checks scanning and table editing when the unique stock selection changes
	private class MyRBChangeListener implements PropertyChangeListener {
		/**
		 * Runs on every property change event from the unique-stock group, rechecking scanning and
		 * table editing.
		 */
		public void propertyChange(PropertyChangeEvent evt) {
			checkIDCodeScanningAllowed();
			checkTableAllowEditing();
		}
	}

}
