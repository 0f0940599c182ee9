/*
 * Runs the checkpoint scan screen. After each scanned garment ID it fills read-only fields with
 * the item's customer, department, wearer or consumption point, counts, product, status, last stay
 * and contract end, refreshes a scan history table, and enables the item actions that fit that
 * item. The constructor runs initialize, which reads the module flags and creates the components,
 * then jbInit, which lays them out, then adds toolbar buttons, reads settings and opens the COM
 * ports. The overridden scan callbacks scanStart, validateUniqueItem, actionIDCodeScanned and
 * scanEnd share the base panel's uniqueItemScanInfo, prevIDCode and countInfo. Replacement goes
 * from actionReplace to GenerateWorkOrderForm, and startReplace builds one ReplacementRenewal and
 * runs ReplaceThread, which scans the item again when the server finishes.
 */
package obvatia.forms.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.garment.Wearer;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.customer.JCustomerInner;
import obvatia.forms.garment.GenerateWorkOrderForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JScanButton;
import obvatia.scan.JSortInfo;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SoundPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.sql.Date;
import java.text.DateFormatSymbols;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Some components exist only when a module or setting flag is on: processing BU, variable charges
 * and the quality test controls. The code either tests the same flag before using them or reaches
 * them only through buttons that are created under that flag.
 */
public final class CheckPointScanForm extends JGenericScanPanel {
	private ABSResourceBundle res = ABSResourceBundle.getBundle("CheckPointScan_Res");

	private JABSFaddingLabel[] titleGroup;

	private JABSRedisplayField txtCustomerOwned;

	private JLabel lblProcessingBU;
	private JABSRedisplayField txtProcessingBU;

	private JLabel lblCustomer;
	private JABSRedisplayCustomer txtCustomer;

	private JLabel lblDepartment;
	private JABSRedisplayField txtDepartment;

	private JLabel lblWearerConsPoint;
	private JABSRedisplayField txtWearerConsPoint;

	private JLabel lblInsurance;
	private JABSRedisplayField txtInsurance;

	private JDialog returnToStockDialog;
	private JReturnToStock jReturnToStock;

	private JLabel lblWashes;
	private JABSRedisplayField txtWashes;

	private JLabel lblRepairs;
	private JABSRedisplayField txtRepairs;

	private JLabel lblInUse;

	private JABSRedisplayField txtInUse;

	private JLabel lblWeeks;

	private JLabel lblProduct;

	private JABSRedisplayField txtProduct;

	private JLabel lblStatus;

	private JABSRedisplayField txtStatus;

	private JLabel lblLastStay;

	private JABSRedisplayField txtLastStay;

	private JLabel lblEndOfContract;
	private JABSRedisplayDate txtEndOfContract;

	private JABSTablePanel scanHistoryTable;
	private ScanHistoryTableModel scanHistoryTableModel;

	private JLabel lblDayTotal;
	private JABSRedisplayField txtDayTotal;

	private JScanButton btnPutFlag;
	private JScanButton btnReplace;
	private JScanButton btnRepairPointer;
	private JScanPrintButton btnReprintLabel;
	private JScanButton btnRewash;
	private JScanButton btnResValue;
	private JScanButton btnRag;
	private JScanButton btnTest;
	/**
	 * Whether quality test mode is on. SetQualityTestTypeAction flips it, and
	 * SelectQualityTestTypeAction does nothing while it is false.
	 */
	private boolean buttonTestOn = false;
	private JScanButton btnPrevious;
	private JScanButton btnNext;

	private JTextPane txtQualityTestType;

	private ArrayList qualityTestTypes;
	private ArrayList qualityTestTypesPerBU;
	private QualityTestType defaultQualityTestType;
	/**
	 * Position in the list that getQualityTestType reads, which is the business unit's types if it
	 * has any and otherwise all active types; -1 means no type is shown.
	 */
	private int index = -1;
	/**
	 * Size of the list that getQualityTestType reads. It stays -1 when quality tests are off or
	 * loading failed, which keeps Previous and Next disabled and skips the default-type search.
	 */
	private int noOfQualityTests = -1;
	/**
	 * Taken from the SCANBYROUTE setting; when true, each scan shows the item's planned out route
	 * in the message area.
	 */
	private boolean scanByRoute = false;
	/**
	 * Background of the customer-owned marker before any red highlight; each scan and each clear
	 * restore it.
	 */
	private Color defaultBkColor;
	/**
	 * Weekday names for the default locale, indexed 1 to 7 as DateFormatSymbols returns them, with
	 * index 0 empty.
	 */
	private String[] dayDesc;
	private boolean useProductQualityTest;
	/**
	 * Kept so that a new replace disposes the previous work order dialog and actionDestroy
	 * disposes the last one.
	 */
	GenerateWorkOrderForm dialogGenerateWorkOrder;
	private JScanButton btnVariableCharges;
	/**
	 * Set from the VARIABLESERVICES module of the current plant; btnVariableCharges exists only
	 * when this is true.
	 */
	private boolean hasVariableServices;
	private JSortInfo txtSortingSystem;
	/**
	 * Set from the SORTINGSUPPORT module; together with hasGarmentBatchSort it decides whether the
	 * sorting column is laid out and filled.
	 */
	private boolean hasSortingSupport;
	private boolean hasGarmentBatchSort;
	/**
	 * Set from the EASYCARE module; it only switches the label of the insurance field.
	 */
	private boolean hasEasyCare;
	/**
	 * True when the company short name equals the BNL customer code, ignoring case; replace then
	 * also requires isAllowToReplaceInActivePLPC on the item.
	 */
	private boolean isBNL;


	public CheckPointScanForm(Frame f) throws Exception {
		super(f, 6);

		// initialize must run before jbInit, because jbInit places the components that initialize
		// creates and branches on the flags it reads.
		initialize();
	    jbInit();

		addToToolBar(btnPutFlag);
		addToToolBar(btnReplace);
		addToToolBar(btnRepairPointer);
		addToToolBar(btnReprintLabel);
		addToToolBar(btnRewash);
		addToToolBar(btnResValue);
		addToToolBar(btnRag);
		// btnTest is created only when useProductQualityTest was true during initialize, so the
		// same test guards adding it.
		if(useProductQualityTest)
		addToToolBar(btnTest);
		
		// If the setting cannot be read, scanByRoute stays false, so no route is shown, and the
		// message area names the setting that failed.
		try {
			scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
		} catch (Exception ex) {
			txtMessageArea.setText(res.getString("txtMessageArea_Text") + "SCANBYROUTE" + res.getString("txtMessageArea_Text1"));
			ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
		}

		// No item has been scanned yet, so these actions start disabled; scanEnd enables them to
		// match each item.
		btnPutFlag.setEnabled(false);
		btnReplace.setEnabled(false);
		btnRepairPointer.setEnabled(false);
		btnRewash.setEnabled(false);
		btnResValue.setEnabled(false);
		btnRag.setEnabled(false);
		if(useProductQualityTest){
		btnPrevious.setEnabled(false);
		btnNext.setEnabled(false);

		// The business unit's own test types win: the list of all active types is loaded only when
		// the unit has none, and noOfQualityTests follows whichever list getQualityTestType will
		// read.
		qualityTestTypes = null;
		qualityTestTypesPerBU = null;
		defaultQualityTestType = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("businessUnit_ID", 1, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);
			qualityTestTypesPerBU = ProxyAppServer.getInstance().getProductMgr().genericGetAll(sc, QualityTestTypePerBU.class);
			if (qualityTestTypesPerBU.size() == 0) {
				qualityTestTypes = ProxyAppServer.getInstance().getProductMgr().loadAllActiveQualityTestTypesAvailable();
				noOfQualityTests = qualityTestTypes.size();
			} else {
				noOfQualityTests = qualityTestTypesPerBU.size();
			}
			defaultQualityTestType = ProxyAppServer.getInstance().getProductMgr().getDefaultQualityTestType();
		} catch (Exception ex) {
			// After a failure the lists can stay null and noOfQualityTests can stay -1, which
			// leaves Previous and Next disabled.
			ExceptionHandler.handle(ex);
		}
		}
		
		// select day total
		txtDayTotal.setText("" + countInfo.getDayTotal());
		// The day total is shown before any scan and refreshed after each scan.
		dayDesc = new DateFormatSymbols().getWeekdays();
		
		//openComport
		openComports();

	}
	
	/**
	 * Maps the item's insurance code to the option text of the customer screen's insurance combo
	 * model, so both screens show the same wording for a code.
	 */
	protected String getGarmentInsuranceDesc(int garmentInsurance) {
		return (new JCustomerInner.GarmentInsuranceComboModel()).getOptionText(garmentInsurance);
	}

	/**
	 * Puts the customer-owned marker in its own grid panel, at cell 1,1, next to the ID code
	 * field.
	 */
	@Override
	protected Component getComponentNextToIdCode() {
		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(txtCustomerOwned, 1, 1);
		return panel;
	}

  /**
   * Creates the customer-owned marker and saves its untouched background in defaultBkColor before
   * any scan can turn it red. White disabled text is set so the marker text stays readable on the
   * red background.
   */
  @Override
protected void initControls() {
	super.initControls();
	
	// Customer owned
	txtCustomerOwned = new JABSRedisplayField();
	defaultBkColor = txtCustomerOwned.getBackground();
	txtCustomerOwned.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
	txtCustomerOwned.setFont(new Font(ABSSettings.getABSFontName(), Font.BOLD, 12));
	txtCustomerOwned.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
	txtCustomerOwned.setDisabledTextColor(Color.WHITE);
  }
  
  /**
   * Fills the screen from one scan result. Each linked field is cleared first and then set only
   * when the item has that link, where -1, or 0 for the customer number, means none. This keeps
   * values of the previous item from lingering: for example, an item with wearer/cons number -1
   * leaves that field empty.
   */
  @Override
  protected void actionIDCodeScanned(UniqueItemScanInfo uniqueItemScanInfo) throws Exception {

	  // The marker is reset on every scan and turns red only for customer-owned items.
	  txtCustomerOwned.setText("");
	  txtCustomerOwned.setBackground(defaultBkColor);
		if (uniqueItemScanInfo.isCustomerOwned()) {
			txtCustomerOwned.setText(res.getString("custOwned"));
			txtCustomerOwned.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		}
 


		// With scan-by-route on and a planned route whose number is not -1, the message shows the
		// route number, its description and the planned day. In every other case the default scan
		// text is shown.
		if (scanByRoute) {
			if (uniqueItemScanInfo.getPlannedOutRouteNumber() != -1) {
				txtMessageArea.setText(res.getString("txtMessageArea_Text") + " " + uniqueItemScanInfo.getPlannedOutRouteNumber() + " " + uniqueItemScanInfo.getPlannedOutRouteDescription()
					+ " " + uniqueItemScanInfo.getPlannedOutDayOfWeek());
			} else {
				txtMessageArea.setText(res.getString("txtMessageArea_Text2"));
			}			
		} else {
			txtMessageArea.setText(res.getString("txtMessageArea_Text2"));
		}


		txtCustomer.setText("");
		txtDepartment.setText("");
		txtWearerConsPoint.setText("");
		txtInsurance.setText("");

		// The customer is built from the scan info fields without a server load, and stays null
		// when the customer number is 0 or below.
		Customer customer = null;
		if ( uniqueItemScanInfo.getCustomerNumber() > 0) {
			customer = new Customer(uniqueItemScanInfo.getCustomerID());
			customer.setNumber(uniqueItemScanInfo.getCustomerNumber());
			customer.setName(uniqueItemScanInfo.getCustomerName());
			customer.setVariableServices(uniqueItemScanInfo.getVariableServices());
			// The button is enabled when the customer's variable services value is non-zero. It is
			// left as it was when the item has no customer.
			if(hasVariableServices)
			if(customer.getVariableServices() != 0){
				btnVariableCharges.setEnabled(true);
			}else{
				btnVariableCharges.setEnabled(false);
			}
		}
		// txtProcessingBU exists only under this same condition, so the test must stay here.
		if( hasInternalcalcAndOverallUnique() ){
			txtProcessingBU.setText(uniqueItemScanInfo.getProcessingBUCode(), uniqueItemScanInfo.getProcessingBUDescription());
		}
		txtCustomer.setCustomer(customer);
		if (uniqueItemScanInfo.getDepartmentID() != -1) {
			txtDepartment.setText(""+uniqueItemScanInfo.getDepartmentNumber(), uniqueItemScanInfo.getDepartmentDescription());
		}

		if (!uniqueItemScanInfo.isPoolItem()) {
			lblWearerConsPoint.setText(res.getString("lblWearerConsPoint_Text"));
		} else {
			lblWearerConsPoint.setText(res.getString("lblWearerConsPoint_Text1"));
		}
		// A wearer/cons number of -1 leaves the field cleared, while the label above already tells
		// a wearer from a pool item's consumption point.
		if (uniqueItemScanInfo.getWearerConsNumber() != -1) {
			txtWearerConsPoint.setText(""+uniqueItemScanInfo.getWearerConsNumber(), uniqueItemScanInfo.getWearerConsDescription());
		}

		// The insurance text is shown only for items linked to a customer.
		if (uniqueItemScanInfo.getCustomerID() != -1) {
			txtInsurance.setText(getGarmentInsuranceDesc(uniqueItemScanInfo.getGarmentInsurance()));
		}

		txtWashes.setText(""+uniqueItemScanInfo.getWashes());
		txtRepairs.setText(""+uniqueItemScanInfo.getRepairs());
		txtInUse.setText(""+uniqueItemScanInfo.getAgeInWeeks());
		txtProduct.setText(uniqueItemScanInfo.getProductCode(), uniqueItemScanInfo.getProductDescription());
		txtStatus.setText(uniqueItemScanInfo.getStatusDescription());
		txtLastStay.setText(uniqueItemScanInfo.getStayDescription());
		txtEndOfContract.setDate(uniqueItemScanInfo.getEndDateFullRent());

		// refresh day total
		txtDayTotal.setText("" + countInfo.getDayTotal());
		
		// Sorting Support
		if(hasSortingSupport ||hasGarmentBatchSort){
			// The sorting field is reset to the panel background with no text, so a batch from the
			// previous item does not remain when none is found now.
			txtSortingSystem.setBackground(getBackground());
			txtSortingSystem.setText(null);
			// Garment batch sort takes precedence: when both modules are on, only the last open
			// garment batch number is shown, with no sort batch color and no sound.
			if(hasGarmentBatchSort){
				GarmentBatch gb = ProxyAppServer.getInstance().getGarmentMgr().getLastOpenBatchForItem(uniqueItemScanInfo.getId());
				if(gb != null){
					txtSortingSystem.setText(gb.getGarmentBatchNumber()+"");
					txtSortingSystem.setForeground(Color.BLACK);
				}
			}else
			if (hasSortingSupport) {
				// For sorting support the field takes the sort batch's color and number. The sound
				// configured for the Sort event of that batch number is played when one exists.
				SortBatchContents sortBatchContents = ProxyAppServer.getInstance().getGarmentMgr().getSortBatchContentsForOutscan(uniqueItemScanInfo.getId(), 6);
				if (sortBatchContents != null) {
					txtSortingSystem.setBackground(sortBatchContents.getSortBatch().getColor());
					txtSortingSystem.setText(sortBatchContents.getSortBatch().getBatchNumber()+"");
					SoundConfiguration soundConfig = ProxyAppServer.getInstance().getGarmentMgr().getSoundConfigurationForEvent("Sort", sortBatchContents.getSortBatch().getBatchNumber()+"");
					if (soundConfig != null) {
						SoundPlayer.playSound(soundConfig.getSound(),true);
					}
				}
			}
		}

	}

	/**
	 * Always returns true; the only way to reject an item here is an exception thrown by the base
	 * business unit check.
	 */
	@Override
	protected boolean validateUniqueItem(UniqueItemScanInfo newUniqueItemScanInfo) throws Exception {
		super.validateCurrentBusinessUnit(newUniqueItemScanInfo);
		return true;
	}

	/**
	 * Disables every item action, reprint included, so none can run while a new scan is under way;
	 * scanEnd turns them on again for the new item.
	 */
	@Override
	protected void scanStart() {
		btnPutFlag.setEnabled(false);
		btnReplace.setEnabled(false);
		btnRepairPointer.setEnabled(false);
		btnReprintLabel.setEnabled(false);
		btnRewash.setEnabled(false);
		btnResValue.setEnabled(false);
		btnRag.setEnabled(false);
		if(useProductQualityTest)
		btnTest.setEnabled(false);
	}

	/**
	 * When the scan produced no item, the buttons stay disabled from scanStart. The history table
	 * is repopulated either way, and it shows an empty list when uniqueItemScanInfo is null.
	 */
	@Override
	protected void scanEnd() {
		if (uniqueItemScanInfo != null) {
			btnPutFlag.setEnabled(true);
			btnReplace.setEnabled(true);
			// Repair is offered when the item has an image or carries the repair auto flag for
			// checkpoint scan.
			btnRepairPointer.setEnabled(uniqueItemScanInfo.isHasImage() || uniqueItemScanInfo.hasRepairAutoFlagForCheckpointScan());
			btnReprintLabel.setEnabled(true);
			btnRewash.setEnabled(uniqueItemScanInfo.hasRewashAutoFlagForCheckpointScan());
			// Residual value needs an item that is not customer owned and is linked to a customer:
			// a non-pool item through its customer ID, a pool item through its related customer
			// ID. For example, a non-pool item with customer ID -1 gets no button.
			btnResValue.setEnabled(!uniqueItemScanInfo.isCustomerOwned() && ((!uniqueItemScanInfo.isPoolItem() && uniqueItemScanInfo.getCustomerID() != -1)
															|| (uniqueItemScanInfo.isPoolItem() && uniqueItemScanInfo.getRelatedCustomerID() != -1)));
			btnRag.setEnabled(true);
			// This overrides the earlier true. Replace needs a non-pool item, which matters
			// because actionReplace casts to UniqueItemNonPool. It also needs a customer and no
			// existing replacement work order, and for BNL, isAllowToReplaceInActivePLPC.
			btnReplace.setEnabled(!uniqueItemScanInfo.isPoolItem() 
									&& uniqueItemScanInfo.getCustomerID() != -1 
									&& uniqueItemScanInfo.getReplacementWorkOrderID() == -1
									&& (!isBNL || uniqueItemScanInfo.isAllowToReplaceInActivePLPC()));
			if(useProductQualityTest)
			btnTest.setEnabled(true);

			
		}
		if (scanHistoryTable != null) {
			scanHistoryTable.populate();
		}
	}
  
  /**
   * Reads the plant-level module flags for the current business unit first, because the components
   * created below and the layout in jbInit depend on them. A failed check is reported and leaves
   * its flag false; for garment batch sort the failure is only logged.
   */
  private void initialize() {
	  	// The quality test controls, here and in jbInit, are created only when this is true.
	  	useProductQualityTest = false;
		hasVariableServices = false;
		try{
			hasVariableServices = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}
		
		try{
			hasSortingSupport = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSUPPORT");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}
		
		try {
			isBNL = (CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName()));
		} catch (Exception ex) {
			isBNL = false;
			ExceptionHandler.handle(ex);
		}
		
		try{
			hasGarmentBatchSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "GARMENTBATCHSORT");
		}catch(Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "Error");
		}
		
		try{
			hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant() .getCode(),  "EASYCARE");
		}catch(Exception e){
			ExceptionHandler.handle(e);
		}

		// Five section titles; jbInit places index 1 on the item header row, 2 and 3 on the lower
		// header row, and 4 over the sorting column.
		titleGroup = new JABSFaddingLabel[5];
		for (int i=0; i<5; i++) titleGroup[i] = new JABSFaddingLabel();
		titleGroup[0].setText(res.getString("title0"));
		titleGroup[1].setText(res.getString("title1"));
		titleGroup[2].setText(res.getString("title2"));
		titleGroup[3].setText(res.getString("title3"));
		titleGroup[4].setText(res.getString("title4"));
		// The processing BU label and field are created only with this feature; jbInit and
		// actionIDCodeScanned test the same condition before they touch them.
		if( hasInternalcalcAndOverallUnique() ){
			lblProcessingBU = new JLabel();
			lblProcessingBU.setText(res.getString("lblProcessingBU_Text"));
			txtProcessingBU = new JABSRedisplayField();
		}
		lblCustomer = new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		// The customer field gets the dialog code that UniqueItem derives from this panel's
		// dialogType.
		txtCustomer = new JABSRedisplayCustomer(parentFrame, UniqueItem.getDialogCodeForScanType(dialogType));
		txtCustomer.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblDepartment = new JLabel();
		lblDepartment.setText(res.getString("lblDepartment_Text"));
		lblDepartment.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		txtDepartment = new JABSRedisplayField();
		txtDepartment.setPreferredSize(ABSGridBagPanel.SHORT_4_FIELD);

		lblWearerConsPoint = new JLabel();
		lblWearerConsPoint.setText(res.getString("lblWearerConsPoint_Text"));
		txtWearerConsPoint = new JABSRedisplayField();
		txtWearerConsPoint.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblInsurance = new JLabel();
		// With the EASYCARE module, the same insurance field gets the EasyCare label.
		if (!hasEasyCare) {
			lblInsurance.setText(res.getString("lblInsurance_Text"));
		} else {
			lblInsurance.setText(res.getString("lblEasyCare_Text"));
		}
		txtInsurance = new JABSRedisplayField();
		txtInsurance.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblWashes = new JLabel();
		lblWashes.setText(res.getString("lblWashes"));
		txtWashes = new JABSRedisplayField();
		txtWashes.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		txtWashes.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

		lblRepairs = new JLabel();
		lblRepairs.setText(res.getString("lblRepairs"));
		txtRepairs = new JABSRedisplayField();
		txtRepairs.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		txtRepairs.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

		lblInUse = new JLabel();
		lblInUse.setText(res.getString("lblInUse"));
		txtInUse = new JABSRedisplayField();
		txtInUse.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		txtInUse.setPreferredSize(ABSGridBagPanel.SPIN_FIELD);

		lblWeeks = new JLabel();
		lblWeeks.setText(res.getString("lblWeeks"));

		lblProduct = new JLabel();
		lblProduct.setText(res.getString("lblProduct_Text"));
		txtProduct = new JABSRedisplayField();

		lblStatus = new JLabel();
		lblStatus.setText(res.getString("lblStatus_Text"));
		txtStatus = new JABSRedisplayField();
		txtStatus.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblLastStay = new JLabel();
		lblLastStay.setText(res.getString("lblLastStay_Text"));
		txtLastStay = new JABSRedisplayField();
		txtLastStay.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		lblEndOfContract = new JLabel();
		lblEndOfContract.setText(res.getString("lblEndOfContract_Text"));
		lblEndOfContract.setHorizontalTextPosition( javax.swing.SwingConstants.RIGHT );
		txtEndOfContract = new JABSRedisplayDate(javax.swing.SwingConstants.RIGHT);
		txtEndOfContract.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		// The history panel keeps a reference to this form so that it can read the current
		// uniqueItemScanInfo when it populates.
		scanHistoryTable = new ScanHistoryTablePanel(this);

		lblDayTotal = new JLabel();
		lblDayTotal.setText(res.getString("lblDayTotal_Text"));
		txtDayTotal = new JABSRedisplayField();
		txtDayTotal.setHorizontalAlignment( javax.swing.SwingConstants.RIGHT );
		txtDayTotal.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);

		btnPutFlag = new JScanButton(114, res.getString("btnPut_Flag"), new JGenericScanPanel.PutFlagAction());
		btnPutFlag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/placeflag.gif"));
		btnReplace = new JScanButton(115, res.getString("btnReplace"), new JGenericScanPanel.ReplaceAction());
		btnReplace.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/replaceitem.gif"));
		btnRepairPointer = new JScanButton(116, res.getString("btnRepair_Pointer"), new JGenericScanPanel.RepairAction(false));
		btnRepairPointer.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/repairpointer.gif"));
		btnReprintLabel = new JScanPrintButton(117, res.getString("btnReprint_Label"), new JGenericScanPanel.ReprintAction());
		// Rewash and rag use this class's own actions; the other buttons use actions of the base
		// scan panel.
		btnRewash = new JScanButton(118, res.getString("btnRewash"), new RewashAction());
		btnRewash.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/rewash.gif"));
		btnResValue = new JScanButton(119, res.getString("btnResValue"), new JGenericScanPanel.ResidualValueAction());
		btnResValue.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/residualvaluescheme.gif"));
		btnRag = new JScanButton(120, res.getString("btnRag"), new RagAction());
		btnRag.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/rag.gif"));
if(useProductQualityTest){
		btnTest = new JScanButton(120, res.getString("btnTest"), new SetQualityTestTypeAction());
		btnTest.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/On.gif"));
		// The two buttons share one action class, which moves the index by -1 or by 1.
		btnPrevious = new JScanButton(37, res.getString("btnPrevious_Text"), new SelectQualityTestTypeAction(-1));
		btnPrevious.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/prior.gif"));
		btnPrevious.setText(res.getString("btnPrevious_Text"));
		btnNext = new JScanButton(39, res.getString("btnNext_Text"), new SelectQualityTestTypeAction(1));
		btnNext.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/next.gif"));
		btnNext.setText(res.getString("btnNext_Text"));
		
		txtQualityTestType = new JTextPane();
		txtQualityTestType.setEditable(false);
		txtQualityTestType.setFont(ABSScanSettings.MESSAGE_FONT);
		// center text
		SimpleAttributeSet set = new SimpleAttributeSet(txtMessageArea.getCharacterAttributes());
		StyleConstants.setAlignment(set, StyleConstants.ALIGN_CENTER);
		StyleConstants.setBold(set, true);
		StyleConstants.setFontFamily(set, ABSScanSettings.MESSAGE_FONT.getFamily());
		StyleConstants.setFontSize(set, ABSScanSettings.MESSAGE_FONT.getSize());
		StyleConstants.setSpaceAbove(set, 10f);
		txtQualityTestType.setParagraphAttributes(set, true);
		
		// Yellow background for the quality test type.
		txtQualityTestType.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
}

		// Always created; jbInit lays it out and actionIDCodeScanned fills it only when a sorting
		// module is on.
		txtSortingSystem = new JSortInfo();
		txtSortingSystem.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);

		// Starts disabled; a scan of an item whose customer has non-zero variable services enables
		// it.
		if(hasVariableServices){
			btnVariableCharges = new JScanButton(123, res.getString("btnVariableCharges"), new VariableChargesAction());
			btnVariableCharges.setEnabled(false);
		}
	}

  /**
   * Rows are counted by lineNo, which grows even when an optional row adds nothing, so that row is
   * left empty. Column 1 holds labels, columns 2 and 3 hold values, columns 4 to 6 hold counts and
   * column 7 holds sorting info.
   */
  private void jbInit(){
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		int lineNo = 1;
		gridBagPanel.addFilledComponent(titlePreviousScan, lineNo, 1, 3, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addFilledComponent(titleGroup[1], lineNo, 4, 3, 1, GridBagConstraints.HORIZONTAL);
		if(hasSortingSupport || hasGarmentBatchSort)
		gridBagPanel.addFilledComponent(titleGroup[4], lineNo, 7, 1, 1,  GridBagConstraints.HORIZONTAL);

		lineNo++;
		// With the processing BU row, washes sit on that row; otherwise the test below puts them
		// on the customer row, so washes are placed exactly once.
		if( hasInternalcalcAndOverallUnique() ){
			gridBagPanel.addComponent(lblProcessingBU, lineNo, 1);
			txtProcessingBU.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			gridBagPanel.addFilledComponent(txtProcessingBU, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
			gridBagPanel.addFilledComponent(lblWashes, lineNo, 4, 1, 1,  GridBagConstraints.BOTH);
			gridBagPanel.addFilledComponent(txtWashes, lineNo, 5, 1, 1,  GridBagConstraints.BOTH);
		}

		lineNo++;
		gridBagPanel.addComponent(lblCustomer, lineNo, 1);
		gridBagPanel.addFilledComponent(txtCustomer, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);

		
		if(!hasInternalcalcAndOverallUnique()){
			gridBagPanel.addFilledComponent(lblWashes, lineNo, 4, 1, 1,  GridBagConstraints.BOTH);
			gridBagPanel.addFilledComponent(txtWashes, lineNo, 5, 1, 1,  GridBagConstraints.BOTH);
		}
		if(hasSortingSupport || hasGarmentBatchSort)
		gridBagPanel.addFilledComponent(txtSortingSystem, lineNo, 7, 1, 4,  GridBagConstraints.BOTH);
		lineNo++;
		gridBagPanel.addComponent(lblDepartment, lineNo, 1);
		gridBagPanel.addFilledComponent(txtDepartment, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);

		gridBagPanel.addFilledComponent(lblRepairs, lineNo, 4, 1, 1,  GridBagConstraints.BOTH);
		gridBagPanel.addFilledComponent(txtRepairs, lineNo, 5, 1, 1,  GridBagConstraints.BOTH);

		lineNo++;
		gridBagPanel.addComponent(lblWearerConsPoint, lineNo, 1);
		gridBagPanel.addFilledComponent(txtWearerConsPoint, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);

		gridBagPanel.addFilledComponent(lblInUse, lineNo, 4, 1, 1,  GridBagConstraints.BOTH);
		gridBagPanel.addComponent(txtInUse, lineNo, 5);
		gridBagPanel.addComponent(lblWeeks, lineNo, 6);
		
		lineNo++;
		gridBagPanel.addComponent(lblInsurance, lineNo, 1);
		gridBagPanel.addFilledComponent(txtInsurance, lineNo, 2, 1, 1, GridBagConstraints.HORIZONTAL);

		lineNo++;
		gridBagPanel.addFilledComponent(titleGroup[2], lineNo, 1, 3, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addFilledComponent(titleGroup[3], lineNo, 4, 4, 1, GridBagConstraints.HORIZONTAL);

		lineNo++;
		gridBagPanel.addComponent(lblProduct, lineNo, 1);
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		gridBagPanel.addComponent(lblDayTotal, lineNo, 4);
		gridBagPanel.addComponent(txtDayTotal, lineNo, 5);

		lineNo++;
		gridBagPanel.addComponent(lblStatus, lineNo, 1);
		gridBagPanel.addFilledComponent(txtStatus, lineNo, 2, 1, 1, GridBagConstraints.HORIZONTAL);

		gridBagPanel.addFilledComponent(lblEndOfContract, lineNo, 3, 1, 1, GridBagConstraints.HORIZONTAL);
		// The history table spans columns 4 to 7 and three rows, starting at the status row.
		gridBagPanel.addFilledComponent(scanHistoryTable, lineNo, 4, 4, 3, GridBagConstraints.HORIZONTAL);

		lineNo++;
		// The last-stay row gets vertical weight 1.0 with a north anchor, so spare height collects
		// there and the fields above keep their natural size.
		gridBagPanel.addComponent(lblLastStay, lineNo, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
		gridBagPanel.addComponent(txtLastStay, lineNo, 2, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0.5, 1.0);
		gridBagPanel.addComponent(txtEndOfContract, lineNo, 3, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 0.5, 1.0);

		lineNo++;
		// btnVariableCharges exists only with that module, so its row is filled only then.
		if (hasVariableServices) {
			gridBagPanel.addComponent(btnVariableCharges, lineNo, 1, 2, 1, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 2, 1.0);
		}

		lineNo++;
		// t1 is always added below the grid and stays empty when quality tests are off.
		ABSGridBagPanel t1= new ABSGridBagPanel();
if(useProductQualityTest){		
		t1.addComponent(btnPrevious, 1, 1, 1, 1);
		t1.addFilledComponent(txtQualityTestType, 1, 2, 2, 1, GridBagConstraints.HORIZONTAL);
		t1.addFilledComponent(btnNext, 1, 4, 1, 1, GridBagConstraints.HORIZONTAL);
}
		// Putting innerPanel at NORTH keeps the whole form at its preferred height at the top of
		// the content panel.
		contentPanel.setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BorderLayout());
		innerPanel.add(gridBagPanel,BorderLayout.CENTER);
		innerPanel.add(t1,BorderLayout.SOUTH);
		contentPanel.add(innerPanel,BorderLayout.NORTH);
	}

	/**
	 * Closes the dialogs this form opened and the customer field's instructions screen, then lets
	 * the base panel finish. returnToStockDialog is set to null so that a second call skips it.
	 */
	@Override
	public boolean actionDestroy() {
		if (jReturnToStock != null) jReturnToStock.actionDestroy();
		if (returnToStockDialog != null) {
			returnToStockDialog.dispose();
			returnToStockDialog = null;
		}
		if (dialogGenerateWorkOrder != null){
			dialogGenerateWorkOrder.dispose();
		}
		txtCustomer.disposeInstructionsScreen();
		if (scanHistoryTable != null) scanHistoryTable.actionDestroy();
		return super.actionDestroy();
	}



	/**
	 * Loads the full item, disposes any earlier work order dialog and opens GenerateWorkOrderForm
	 * for a replacement of the item for its wearer. The casts to UniqueItemNonPool rely on scanEnd
	 * enabling replace only for non-pool items. The button stays disabled until the next scan
	 * ends.
	 */
	@Override
	public void actionReplace() {
		try {
			btnReplace.setEnabled(false);
			UniqueItem uniqueItem = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(uniqueItemScanInfo.getId());
			Customer customer = uniqueItem.getCustomer();

			Wearer wearer = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer();


					try {
					if (dialogGenerateWorkOrder != null) {
						dialogGenerateWorkOrder.dispose();
					}

					// inventories stays null when the item has no wearer inventory; otherwise it
					// holds just that one inventory.
					ArrayList inventories = null;
					if (((UniqueItemNonPool)uniqueItem).getWearerInventory() != null) {
						inventories = new ArrayList();
						inventories.add(((UniqueItemNonPool)uniqueItem).getWearerInventory());
					}


					boolean generateFreeInventory = false;
					boolean freeInventory = false;
					boolean allowFreeInventorySetting = false; 
					int allowReplaceFreeInventorySetting = 0;
					boolean isDefaultAllowReplaceFreeInventorySetting = false;
					// A setting that cannot be read counts as off.
					try {
						allowFreeInventorySetting = (Boolean) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWFREEINVENTORY");
						
					} catch (Exception ex) {
						allowFreeInventorySetting = false;
					}    
					// If ALLOWREPLACEFREEINVENTORY cannot be read, its value becomes 0, which
					// turns free inventory off below.
					try {
						allowReplaceFreeInventorySetting = (Integer) ProxyAppServer.getInstance().getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY");
						isDefaultAllowReplaceFreeInventorySetting  = ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWREPLACEFREEINVENTORY");					
					} catch (Exception ex) {
						allowReplaceFreeInventorySetting = 0;
						isDefaultAllowReplaceFreeInventorySetting = true;
					}
					// Free inventory applies only to a free extra garment when ALLOWFREEINVENTORY
					// is on and ALLOWREPLACEFREEINVENTORY is 1, and generation is preselected only
					// when that value is the default. With 1 taken from the default, both flags
					// are true; with 1 set explicitly, only freeInventory is true; with 0, both
					// are false.
					if(allowFreeInventorySetting && ((UniqueItemNonPool)uniqueItem).isFreeExtraGarment()){
						if (allowReplaceFreeInventorySetting == 1) {
							freeInventory = true;
							
							if (isDefaultAllowReplaceFreeInventorySetting) {
								generateFreeInventory = true;
							} else {
								generateFreeInventory = false;
							}

						}
					}

					dialogGenerateWorkOrder = new GenerateWorkOrderForm(MainFrame.getInstance(), null, null, true, generateFreeInventory, freeInventory,
							false, false, null, inventories, false, null, false, null, true, false, true, true);
					// The item's business unit is passed on only with the internal calc feature
					// and when the item has one.
					if( hasInternalcalcAndOverallUnique() && uniqueItem.getBusinessUnit() != null ){
							dialogGenerateWorkOrder.setBusinessUnitID(uniqueItem.getBusinessUnit().getID());
					}
					dialogGenerateWorkOrder.setReplacementRenewal(this, uniqueItem, customer, wearer);

					dialogGenerateWorkOrder.setAttributesForRequestedDate(((UniqueItemNonPool)uniqueItem).getWearerEmployment());

				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}




		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Wraps the item in a single ReplacementRenewal that carries its wearer employment, product,
	 * size, finishing method and unique ID, with the ordered date as the start date. It then runs
	 * ReplaceThread for the item's customer with test set to false. The item must be non-pool,
	 * because it is cast to UniqueItemNonPool.
	 */
	public void startReplace(UniqueItem uniqueItem, String customerReference, Date orderedDate, Date requestedDate, ReasonCode reasonCode, int deliverFrom, boolean  customerOwned, boolean  customerRelated,
								int activateFlag, boolean printWorkOrders, String remark, long stockroomID, boolean isExpressOrder,
								long priorityID, long workOrderReferenceNumberID) {
		try {
			ArrayList selections = new ArrayList();
			UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
			ReplacementRenewal rr = new ReplacementRenewal();
			rr.setWearerEmployment(uinp.getWearerEmployment());
			rr.setEmploymentNr(uinp.getWearerEmployment().getSequenceNumber());
			rr.setProduct(uinp.getProduct());
			rr.setSize(uinp.getSizeDefinition());
			rr.setFinishingMethod(uinp.getFinishingMethod());
			rr.setStartDate(orderedDate);
			// -1 stands for no wearer inventory.
			rr.setWearerInventoryId(uinp.getWearerInventory() != null ? uinp.getWearerInventory().getID() : -1);
			rr.addUniqueID(uinp.getID());
			selections.add(rr);

			// The ReplaceThread constructor opens the progress window on the calling thread,
			// before start hands the work to the server.
			new ReplaceThread(this, selections, uinp.getCustomer().getID(), false, customerReference, orderedDate, requestedDate, reasonCode, deliverFrom, customerOwned, customerRelated, activateFlag,
				 printWorkOrders, remark, stockroomID, isExpressOrder, priorityID, workOrderReferenceNumberID,uniqueItem.getBusinessUnit()).start();
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Returns null after reporting when the server call fails; RagAction stops on null.
	 */
	public PersistentObject load(long id) {
		PersistentObject po = null;
		try {
			po = ProxyAppServer.getInstance().getScanMgr().getUniqueItem(id);
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		return po;
	}

	/**
	 * Keeps the day total through the base clear, and brings back the default background of the
	 * customer-owned marker.
	 */
	@Override
	protected void clearAllFields(JPanel panel) {
		String dayTotal = txtDayTotal.getText();
		super.clearAllFields(panel);
		txtDayTotal.setText(dayTotal);
		txtCustomerOwned.setBackground(defaultBkColor);
	}

  	/**
  	 * Scans the item again only when the ragged item is the one scanned last, comparing primary
  	 * IDs without regard to case, so the screen shows its new state; other items are ignored.
  	 */
  	public void itemRagged(UniqueItem raggedItem) {
    	if(raggedItem != null && raggedItem.getPrimaryID().equalsIgnoreCase(prevIDCode)){
    		scanPerformed(new ScanEvent(raggedItem.getPrimaryID(),true,""));
    	}
  	}
	
  	


	/** Puts the rewash flag (automatic flag 19) on the item scanned. */
	private class RewashAction extends javax.swing.AbstractAction {
		/**
		 * Does nothing before the first item is scanned. When the server has no flag for that
		 * automatic ID, the pane still opens, with an empty list.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (uniqueItemScanInfo == null) {
				return;
			}
			try {
				ArrayList flagList = new ArrayList();
				obvatia.bl.garment.Flag flag = ProxyAppServer.getInstance().getGarmentMgr().getFlagForAutomaticFlagID(19L);
				if (flag != null) {
					flagList.add(flag);
				}
				obvatia.scan.JFlagPane flagPane = new obvatia.scan.JFlagPane(parentFrame, flagList, false);
				flagPane.setLocationRelativeTo(parentFrame);
				flagPane.showSelectFlags(uniqueItemScanInfo.getId());
			} catch (Exception ex) {
				processException(ex);
			}
		}
	}

	/** Rags the item scanned through the return to stock screen, which tells itemRagged. */
	private class RagAction extends javax.swing.AbstractAction {
		/**
		 * The form's COM ports are closed before the modal dialog and reopened in finally, even on
		 * failure, so both screens never hold them at once. The return to stock panel's own ports
		 * are closed after the dialog returns.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (uniqueItemScanInfo == null) {
				return;
			}
			try {
				UniqueItem uniqueItem = (UniqueItem) load(uniqueItemScanInfo.getId());
				if (uniqueItem == null) {
					return;
				}
				closeComports();
				final JDialog ragDialog = new JDialog(parentFrame, res.getString("btnRag"), true);
				ReturnToStockForm returnToStockForm = new ReturnToStockForm(parentFrame);
				JReturnToStock jReturnToStock = (JReturnToStock) returnToStockForm.getPresentationObject();
				jReturnToStock.setParentDialog(ragDialog);
				jReturnToStock.setScanParentPanel(CheckPointScanForm.this);
				ragDialog.getContentPane().setLayout(new BorderLayout());
				ragDialog.getContentPane().add(jReturnToStock, BorderLayout.CENTER);
				// The dialog opens only when the return to stock panel accepts the item; otherwise
				// nothing is shown, but the ports are still handled.
				if (jReturnToStock.setUniqueItemFromMaintainUnique(uniqueItem)) {
					returnToStockForm.showFlags(uniqueItem.getAllUniqueItemFlags());
					ragDialog.pack();
					ragDialog.setLocationRelativeTo(parentFrame);
					ragDialog.setVisible(true);
				}
				jReturnToStock.closeCOMPorts();
			} catch (Exception ex) {
				processException(ex);
			} finally {
				try {
					openComports();
				} catch (Exception ex) {
					ExceptionHandler.handle(ex);
				}
			}
		}
	}

	/** Switches the quality test on or off; the test type shown is the default one. */
	private class SetQualityTestTypeAction extends javax.swing.AbstractAction {
		/**
		 * Turning the test on selects the position of the default type, or 0 when it is missing;
		 * turning it off clears the selection. For example, with 3 types and the default at
		 * position 2, index is 2; with no default the loop is skipped and index is 0. Previous and
		 * Next need more than one type.
		 */
		public void actionPerformed(java.awt.event.ActionEvent e) {
			buttonTestOn = !buttonTestOn;
			btnPrevious.setEnabled(buttonTestOn && noOfQualityTests > 1);
			btnNext.setEnabled(buttonTestOn && noOfQualityTests > 1);
			if (buttonTestOn) {
				index = -1;
				// When the default appears more than once, the last match wins.
				for (int i = 0; i < noOfQualityTests && defaultQualityTestType != null; i++) {
					if (getQualityTestType(i) != null && getQualityTestType(i).getID() == defaultQualityTestType.getID()) {
						index = i;
					}
				}
				if (index < 0 && noOfQualityTests > 0) {
					index = 0;
				}
			} else {
				index = -1;
			}
			showQualityTestType();
		}
	}

	/** Shows the previous (-1) or next (1) quality test type. */
	private class SelectQualityTestTypeAction extends javax.swing.AbstractAction {
		private final int step;

		SelectQualityTestTypeAction(int step) {
			this.step = step;
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
			if (!buttonTestOn || noOfQualityTests <= 0) {
				return;
			}
			// Adding the count before the modulo keeps the index from going negative: with 3
			// types, index 0 and step -1 give (0 - 1 + 3) % 3 = 2, and index 2 and step 1 give 0.
			index = (index + step + noOfQualityTests) % noOfQualityTests;
			showQualityTestType();
		}
	}

	/** The quality test type at the position, from the types of the business unit when it has some. */
	private QualityTestType getQualityTestType(int i) {
		// The caller must pass a position below noOfQualityTests, which is the size of the list
		// read here.
		if (qualityTestTypesPerBU != null && qualityTestTypesPerBU.size() > 0) {
			return ((QualityTestTypePerBU) qualityTestTypesPerBU.get(i)).getQualityTestType();
		}
		return (QualityTestType) qualityTestTypes.get(i);
	}

	/**
	 * Shows the code of the selected type, or empty text when index is -1 or the entry has no
	 * type.
	 */
	private void showQualityTestType() {
		QualityTestType qtt = index >= 0 ? getQualityTestType(index) : null;
		if (qtt == null) {
			txtQualityTestType.setText("");
		} else {
			txtQualityTestType.setText(qtt.getCode());
		}
	}

	/** The scans of the item scanned last, the newest first. */
	private static class ScanHistoryTablePanel extends JABSTablePanel {
		private final CheckPointScanForm form;

		ScanHistoryTablePanel(CheckPointScanForm form) {
			super(false, 0);
			this.form = form;
			setNoToolBar();
			setSelectFirstLineAfterPopulate(false);
			setPreferredSize(new java.awt.Dimension(400, 120));
		}

		/**
		 * Ignores the passed conditions and loads every scan linked to the current item, sorted
		 * with newer timestamps first because o2 is compared to o1. It returns an empty list when
		 * no item is scanned, so the table is cleared after a failed scan.
		 */
		public java.util.Collection getCollection(SelectionCriteria conditions) throws Exception {
			if (form == null || form.uniqueItemScanInfo == null) {
				return new ArrayList();
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("uniqueItemLink", 1, Long.valueOf(form.uniqueItemScanInfo.getId()), 9);
			ArrayList scans = ProxyAppServer.getInstance().getScanMgr().genericGetAll(sc, obvatia.bl.scan.Scan.class);
			java.util.Collections.sort(scans, new java.util.Comparator() {
				public int compare(Object o1, Object o2) {
					return ((obvatia.bl.scan.Scan) o2).getScanTimestamp().compareTo(((obvatia.bl.scan.Scan) o1).getScanTimestamp());
				}
			});
			return scans;
		}

		protected obvatia.swing.table.IABSTableModel initTableModel() {
			return new ScanHistoryTableModel();
		}

		/**
		 * The three widths follow the model's columns by index: time, transaction and station.
		 */
		protected javax.swing.table.TableColumnModel initTableColumnModel() {
			javax.swing.table.TableColumnModel tcm = new javax.swing.table.DefaultTableColumnModel();
			tcm.addColumn(new javax.swing.table.TableColumn(0, 130));
			tcm.addColumn(new javax.swing.table.TableColumn(1, 150));
			tcm.addColumn(new javax.swing.table.TableColumn(2, 100));
			return tcm;
		}

		/**
		 * No entry dialog is offered for the scan history.
		 */
		protected obvatia.swing.DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}

	/** Scans of an item: time, transaction and station. */
	private static class ScanHistoryTableModel extends obvatia.swing.table.ABSPOTableModel {
		/**
		 * Column headings come from the same bundle as the form.
		 */
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CheckPointScan_Res");

		private static final String[] COLUMN_KEYS = {"colScanTimestamp", "colTransactionType", "colScanStation"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			// Only the time column is typed as Timestamp; the transaction and station columns are
			// strings.
			return column == 0 ? java.sql.Timestamp.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			obvatia.bl.scan.Scan o = (obvatia.bl.scan.Scan) getObjectAt(row);
			if (o == null) {
				return null;
			}
			switch (column) {
			case 0:
				return o.getScanTimestamp();
			case 1:
				// A scan without a transaction type shows an empty cell.
				return o.getTransactionType() == null ? null : o.getTransactionType().getFactoryDescription();
			case 2:
				return o.getScanStation();
			default:
				return null;
			}
		}
	}

	/** Makes the replacement work order of the item on the server, with a progress window. */
	private static class ReplaceThread extends Thread implements obvatia.util.ABSProcessListener {
		private final CheckPointScanForm form;
		private final ArrayList selections;
		private final long customerID;
		private final boolean test;
		private final String customerReference;
		private final Date orderedDate;
		private final Date requestedDate;
		private final ReasonCode reasonCode;
		private final int deliverFrom;
		private final boolean customerOwned;
		private final boolean customerRelated;
		private final int activateFlag;
		private final boolean printWorkOrders;
		private final String remark;
		private final long stockroomID;
		private final boolean isExpressOrder;
		private final long priorityID;
		private final long workOrderReferenceNumberID;
		private final obvatia.bl.plant.BusinessUnit bu;
		private final obvatia.util.JGenerationProgress progressDlg;
		private ArrayList workorders;

		ReplaceThread(CheckPointScanForm form, ArrayList selections, long customerID, boolean test, String customerReference, Date orderedDate,
				Date requestedDate, ReasonCode reasonCode, int deliverFrom, boolean customerOwned, boolean customerRelated, int activateFlag,
				boolean printWorkOrders, String remark, long stockroomID, boolean isExpressOrder, long priorityID,
				long workOrderReferenceNumberID, obvatia.bl.plant.BusinessUnit bu) {
			super();
			// As a daemon thread it does not keep the JVM running on its own.
			setDaemon(true);
			this.form = form;
			this.selections = selections;
			this.customerID = customerID;
			this.test = test;
			this.customerReference = customerReference;
			this.orderedDate = orderedDate;
			this.requestedDate = requestedDate;
			this.reasonCode = reasonCode;
			this.deliverFrom = deliverFrom;
			this.customerOwned = customerOwned;
			this.customerRelated = customerRelated;
			this.activateFlag = activateFlag;
			this.printWorkOrders = printWorkOrders;
			this.remark = remark;
			this.stockroomID = stockroomID;
			this.isExpressOrder = isExpressOrder;
			this.priorityID = priorityID;
			this.workOrderReferenceNumberID = workOrderReferenceNumberID;
			this.bu = bu;
			// the progress window and its callback exist before run() hands the callback to the server
			progressDlg = new obvatia.util.JGenerationProgress(form.res.getString("btnReplace"), false, true, true);
			progressDlg.setSize(600, 300);
			progressDlg.setVisible(true);
			progressDlg.addABSProcessListener(this);
			// The callback object is keyed by this thread's hash code and is given both to the
			// progress window and to a CallbackThread started here.
			obvatia.callback.CallbackObject callbackObj = new obvatia.callback.CallbackObject("" + hashCode());
			progressDlg.setCallbackObject(callbackObj);
			new obvatia.callback.CallbackThread(progressDlg, callbackObj).start();
		}

		/**
		 * On failure the progress window is closed and the error shown; workorders then stays
		 * null.
		 */
		public void run() {
			try {
				workorders = ProxyAppServer.getInstance().getGarmentMgr().replacementRenewalWithPhasedDelivery(progressDlg.getCallbackObject(),
						customerID, selections, test, customerReference, obvatia.util.ABSUtil.fromDateToLong(orderedDate),
						obvatia.util.ABSUtil.fromDateToLong(requestedDate), reasonCode, deliverFrom, customerOwned, customerRelated, activateFlag,
						remark, false, "CheckPointScan", stockroomID, isExpressOrder, false, priorityID, workOrderReferenceNumberID, bu, null);
			} catch (Exception ex) {
				progressDlg.dispose();
				ExceptionHandler.handle(ex);
			}
		}

		public void processStarted() {
		}

		public void processFinished() {
			// the poll can learn of the process's end before the server has committed and answered: wait for the answer
			try {
				join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the calling thread can still see it.
				Thread.currentThread().interrupt();
			}
			// the item is scanned again, so the screen shows its replacement work order
			if (form.prevIDCode != null) {
				form.scanPerformed(new ScanEvent(form.prevIDCode, true, ""));
			}
			// Printing runs on its own thread so that this callback does not wait for it. join
			// also makes the workorders assigned in run visible here.
			if (printWorkOrders) {
				new Thread() {
					public void run() {
						GenerateWorkOrderForm.printWorkOrders(workorders);
					}
				}.start();
			}
		}
	}
}
