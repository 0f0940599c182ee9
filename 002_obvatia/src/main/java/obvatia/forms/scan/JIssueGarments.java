package obvatia.forms.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineOrigin;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Modification;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.exceptions.NoDataFoundException;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSDateFieldDelivery;
import obvatia.forms.garment.JABSPrintWOButton;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ScanEvent;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JABSTextArea;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.button.JABSThreeDotsRemarkButton;
import obvatia.swing.calendar.DateChangeEvent;
import obvatia.swing.calendar.DateChangeListener;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Base screen for issuing garments. It listens to row selection in the table so that the details
 * block follows the selected line. The ABSProcessListener callbacks are empty at this level.
 */
public class JIssueGarments 
	extends JABSPresentationObject 
    implements ListSelectionListener, ABSProcessListener 
    {

	//-------------------------------------------------------------------------------
	// Instance Fields 
	//-------------------------------------------------------------------------------
	protected transient ABSResourceBundle res;
	
	/**
	 * Size of the three parallel field arrays (modifications, emblem counts, emblems) and of
	 * allModifications. Every loop over those arrays runs to this count, so the arrays and the
	 * loops must change together.
	 */
	protected static final int NO_REQUIRED_FIELDS = 3;
	
	protected static final String NEW_LINE = "\r\n";
	
	// constants for values of btnGroupDeliveryType
	protected static final int DELIVERY_STOCKROOM = 1;
	/**
	 * DELIVERY_STOCKROOM and DELIVERY_OUTSCAN are the option values of DeliveryTypeRBGroup.
	 * layoutDetailsPanel also uses them to fetch the matching radio buttons.
	 */
	protected static final int DELIVERY_OUTSCAN = 2;
	

	// header fields
	protected JLabel lblCustomer; 
	/**
	 * Its anonymous subclass in createHeaderPanel pushes a newly chosen customer to the delivery
	 * date field before the selection is stored.
	 */
	public JABSCustomerSearchField srfCustomer;
	
	protected JLabel lblDeliveryDate; 
	protected JABSDateFieldDelivery dfDeliveryDate;
    
	protected JLabel lblWearer; 
	protected JABSWearerEmploymentSearchField srfWearerEmployment;

	protected PanelRedisplayWearer panelRedisplayWearer;
	
	protected JLabel lblRouteStop;
	/**
	 * txtRoute and txtStop are created only when scanByRoute is true and stay null otherwise,
	 * which is why route code checks them for null first.
	 */
	protected JABSRedisplayField txtRoute;
	protected JABSRedisplayField txtStop;

	protected JLabel lblRemark; 
	protected JABSTextArea txtRemark;
	
	/**
	 * Stays null unless a subclass's createTablePanel assigns it. jbInit skips the table listener
	 * and the table layout in that case.
	 */
	protected JABSTablePanel tablePanel;
	
	// details fields
	protected JABSFaddingLabel titleDetails;
	
	protected JLabel lblProductSize; 
	protected JABSRedisplayField txtProduct;
	protected JABSRedisplayField txtSizeDefinition;
	
	protected JLabel lblReasonCode; 
	protected ReasonCodeComboBox cmbReasonCode;
	
	protected JLabel lblSequence;
	protected JABSRedisplayField txtSequence;
	
	/**
	 * Radio group whose values are DELIVERY_STOCKROOM and DELIVERY_OUTSCAN. A change to it shows
	 * or hides the at-delivery start-rent option through MyPropertyChangeListener.
	 */
	protected ABSRBBtnGroup btnGroupDeliveryType;

	protected JLabel lblQualityGrade; 
	protected QualityGradeComboBox cmbQualityGrade;
	
	protected JLabel lblStartRent;
	protected JABSOptionsComboBox cmbStartRent;
	
	protected JLabel lblStartDateRent;
	protected JABSDateField dfStartDateRent;
	protected JABSRedisplayField txtStartDateDescription;
	
	protected JLabel lblEndDateRent;
	protected JABSDateField dfEndDateRent;
	protected JABSRedisplayField txtEndDateDescription;
	
	protected JABSCheckBox cbCustomerRelated;
	
	protected JLabel lblRequiredModifications;
	/**
	 * Filled from allModifications by displayModifications, one field per slot.
	 */
	protected JABSRedisplayField [] txtRequiredModifications; // IMO: 3 fields

	protected JLabel lblRequiredEmblems;
	protected JShowEmblemsButton btnShowEmblems;
	protected JABSRedisplayField [] txtNoRequiredEmblems;
	protected JABSRedisplayField [] txtRequiredEmblems;

	
	/**
	 * Holds FromStockRBGroup.NON_UNIQUE_STOCK (1) or UNIQUE_STOCK (2). The choice decides between
	 * the unique-stock lookup and the new-code checks in doValidateIDCode_ForStock, and whether
	 * the assign panel is scan-only.
	 */
	protected ABSRBBtnGroup btnGroupFromStock;
	
	protected JInfoButton btnInfo;

	protected JLabel lblWorkOrderReferenceNumber;
	protected JABSRedisplayField txtWorkOrderReferenceNumber;
	
	// Others
	protected MyAssignIDCodesPanel panelAssignIDCode;
	/**
	 * Set when a different customer is chosen. When true, MyDateListener asks for the processing
	 * business unit of the route on each new delivery date.
	 */
	protected boolean isCurrentBUProcessingBUForCust;
	/**
	 * Static, so it is shared by all instances; -1 means the setting has not been read yet.
	 * StartRentRBGroup.createComboBox reads the settings itself while the value is still -1 and
	 * copies the static flags otherwise.
	 */
	protected static int defaultStartRent = -1;
	/**
	 * Read from SECONDARYIDCODE, 0 if the read fails. In the ID-code checks, 1 asks for a
	 * secondary ID only when the wearer has a garment dispenser, and 2 always asks when the item
	 * has none.
	 */
	protected int settingSecondaryIDCode;
	protected boolean editableRentEndDate;
	protected boolean scanByRoute;
	protected boolean stockDelivery; // from system setting STOCKROOMDELIVERY
	/**
	 * enableItemDetails keeps btnGroupDeliveryType disabled while this is true.
	 */
	protected boolean stockDeliveryFixed; // true if the default is NOT fixed 
	protected boolean fromUniqueStock; // from system setting FROMUNIQUESTOCK
	/**
	 * enableItemDetails keeps btnGroupFromStock disabled while this is true.
	 */
	protected boolean fromUniqueStockFixed; // true if the default is NOT fixed 
	/**
	 * Read from ALLOWISSUECONVPRODUCT, 1 if the read fails. At 0 the converted-product check is
	 * skipped; at 1 checkForProductConversion asks the user; any other value refuses the issue
	 * with an error.
	 */
	protected int allowIssueConvProduct;
	protected ArrayList garmentDeliveryDays;	
	/**
	 * Fallback date set into the delivery field when it is cleared. It is reset to today on each
	 * customer selection, and validateDeliveryDate can set it to null.
	 */
	protected Date minDeliveryDate = new Date(System.currentTimeMillis());
	/**
	 * Chooses doValidateIDCode_Direct over the stock path, and setDirect hides the stock-source
	 * buttons when it is true.
	 */
	protected boolean direct;
	/**
	 * When true, a passively recorded unique item is also checked for available unique stock in
	 * its stock room before issue.
	 */
	protected boolean useWInv;
	protected Customer customer;
	protected WearerEmployment wearerEmployment;
	protected ProductListPerCustomer productListPerCustomer;
	protected ResidualValueScheme residualValueScheme;
	protected QualityGrade requiredGrade;

	/**
	 * Unique item found by the last ID-code validation. doValidateQuantity and each validator set
	 * it to null first; getStockTypeFromStockReservations and doProcessAssign read it afterwards.
	 */
	protected UniqueItemNonPool ui;
	/**
	 * Cleared before each validateIDCode call and filled by addSecondaryID only when the secondary
	 * code is to be inserted later.
	 */
	protected String secondaryIDCode;
	/**
	 * Business unit passed to the scan manager when it checks whether an ID code already exists.
	 */
	protected long processBusinessUnitID;
	protected WearerInventory wearerInventory;
	/**
	 * Holds NO_REQUIRED_FIELDS slots. A null slot means no modification; fillModifications fills
	 * every slot with an empty Modification.
	 */
	protected Modification allModifications[]; // IMO: three elements
	
	protected ArrayList emblemTemplateLines;
	
	protected ChangeIDCode changeIDCodeform;
 	
	/**
	 * The selected table row cast to WorkOrderLine, or null when nothing is selected.
	 */
	protected WorkOrderLine crtWorkOrderLine; 
	
	// for unique label
	protected boolean isPrinterDefinedPerWorkStation; 
	protected LabelLayout codeLabelLayout;
	protected LabelLayout nameLabelLayout;
	/**
	 * Set to true by valueChanged when a different row ID is selected; valueChanged never sets it
	 * back to false.
	 */
	protected boolean newLineSelected = false;
	private long previousSelectedRowId = -1;
	
	protected boolean autoFlagMissingEmblemDefined;
	
	protected JButton btnSubstitute;
	
	protected boolean allowSubstitute; 
	
	protected int  allowChangeIssueSubtitute;
	
	/**
	 * Created on first use in actionSubstitute and reused. enableItemDetails and
	 * clearSubstituteProductSize set it back to null, so the next substitution builds a fresh
	 * dialog.
	 */
	SelectSubstituteProductDlg substituteDlg;
	SubstituteProduct substituteProduct;
	SubstituteSize  substituteSize;
	/**
	 * True after setSubstituteProductSize. While it is true, the max-inventory conversion check
	 * and the stock check look at the substitute product instead of the line's product.
	 */
	protected boolean substitute;
	
	protected boolean isConversion;
	
	protected boolean bIsUseWorkOrderPicking; //PICKINGFROMWORKORDER	
	
	/**
	 * Set to this in initializeSomeDefaults. The validators test it against JWOIssueGarments to
	 * skip the max-inventory question for replacements.
	 */
	protected JABSPresentationObject absPresentationObject;

	protected boolean canChangeStartRent = false;

	// unique issue form in advanced picking
	private boolean uniqueIssueForm = false;

	/**
	 * Static start-rent option flags loaded by initializeDefaultStartRent. StartRentRBGroup and
	 * setDefaultOptionVisible_StartRent use them to show options.
	 */
	static boolean isSTARTRENT1TODAY;
	static boolean isSTARTRENT2ATDELIVERY;
	static boolean isSTARTRENT3INUSE;
	static boolean isSTARTRENT4FUTUREDATE;
	static boolean isSTARTRENT5PASTDATE;
	
	protected IssueSubstituteDecisionDlg dlgIssueSubstitute;
	
	protected boolean hasEMBROIDERY;
	
	protected boolean moduleFixedWoReference;
	
	protected JScrollPane scrollPane;
	
	protected transient MyPropertyChangeListener myPropertyChangeListener;
	
	/**
	 * Gate for the deferred "ID code does not exist" message. The message is posted with
	 * invokeLater, so clearing this flag in doValidateIDCode before the event runs suppresses it.
	 */
	protected boolean displayErrorForValidateIDCode_ForStock = true;
	/**
	 * Set by the NoDataFoundException handler of doValidateIDCode_ForStock and cleared by
	 * doValidateIDCode once it has switched to non-unique stock.
	 */
	protected boolean IDCodeNotFound = false;
	
	// needed to check if the wearer inventory updated in other thread
	protected boolean isWearerChanged = true;	
	
	// substituteFromSubstituteDlg: indicates if substitution decided from the SelectSubstituteProductDlg
	// i.e. if the ID code exists in the substitute dialog GridPanel
	private boolean substituteFromSubstProdDlg = false;  
	
	protected boolean hasADVANCEDPICKING;
	/**
	 * Read from CONFIRMPICKNOSCAN. At 1 the stock source follows the pick list, only items with
	 * status code 10 are accepted, and doProcessAssign compares the issue with the pick list. At
	 * 0, items without status code 25 need a confirmation.
	 */
	protected int confirmPickNoScan;
	/**
	 * -1 means no limit. Otherwise doValidateQuantity rejects any quantity above it; the value
	 * comes from the pick-list origin.
	 */
	protected int maxQtyAllowed = -1;
	/**
	 * Pick-list line of the parent form's pick-list origin, loaded once in mapObjectToItemDetails
	 * while it is still null.
	 */
	protected PickListLine pll;
	/**
	 * Values of 0 or less mean no pick-list origin. It is taken from the parent form the first
	 * time a row is mapped.
	 */
	protected long pickListLineOriginID;
	/**
	 * Mismatch code set by doProcessAssign: 0 means none, 1 to 7 each mark one kind of grade or
	 * stock-type difference from the pick list.
	 */
	protected int reference = 0; 
	/**
	 * Grade that doProcessAssign compares with the pick-list reservation's grade when a unique
	 * item was scanned.
	 */
	protected QualityGrade originalQualityGrade = null;
	
	/**
	 * Size shown for the issue. setIssuedSize takes it from the pick-list reservation or from the
	 * work order line.
	 */
	protected SizeDefinition issuedSize = null;
	
	boolean isWorkOrderLineLinkedToPickList = false;
	
	/**
	 * Read from DETERMINESTARTRENT, 0 by default. At 1, refreshRentDates keeps the start date
	 * disabled for future and past start options.
	 */
	protected int determineStartRent;
	
	protected ABSRBBtnGroup rbChipItems;
	
	/**
	 * Static and shared, so the last chip choice made in any instance becomes the initial
	 * selection of groups created later.
	 */
	protected static int DEFAULTCHIPNOWORLATER = 1;
	
	/**
	 * Read in layoutDetailsPanel. At 0 the chip radio buttons are never added, and
	 * initializeSomeDefaults and setScanOrGenerate skip their setup.
	 */
	protected int allowChipNowLater;
	
	protected boolean fixedAllowChipNowLater;
	
	/**
	 * Pending quantity from the pick-list origin, used as the assign panel's default quantity for
	 * non-unique issues.
	 */
	protected int ploDefaultQty = -1;

	protected JABSThreeDotsRemarkButton btnThreeDotsRemark;
	
	protected boolean allowEditRemark;
	
	/**
	 * Read from ISSUEWORKORDERPRINT. At 1, CompletedWOOptionPaneWithDeliveryNote can add a
	 * combined print-and-delivery-note button.
	 */
	protected int issueWorkOrderPrint;

	protected boolean isRouteObligated = false;
	
	/**
	 * Last date accepted by validateDeliveryDate, or null when validation failed.
	 * fillRouteStopInfoForDate skips the server call when the date is unchanged and a route or
	 * stop is already shown.
	 */
	protected Date prevDeliveryDate = null;

	/**
	 * prevDummyDate remembers the last raw date picked, so the warningMessageShown flag is reset
	 * only when the date really changes. This shows the not-visited warning once per date.
	 */
	private Date prevDummyDate;

	private boolean warningMessageShown;

	/**
	 * Lets the customer field re-query the processing business unit only when the customer ID
	 * differs from the last one.
	 */
	private long prevCustID;

	/**
	 * Set once the listeners are attached, so that reinitialize does not add a second copy of each
	 * listener.
	 */
	private boolean listenersAdded;
	

	//-------------------------------------------------------------------------------
	// Constructors
	//-------------------------------------------------------------------------------

	public JIssueGarments() {
		// Defaults to a screen that uses wearer inventory and has no parent form.
		this(true);
	}

	public JIssueGarments(boolean useWinv) {
		this(useWinv, null);
	}


	public JIssueGarments(boolean useWInv, DataEntryFormIC parent) {
		// After super returns, the components used below and in initializeSomeDefaults must
		// already exist, or these calls throw a NullPointerException.
		super(2, 0, parent);
		this.useWInv = useWInv;
		// True when the server returns auto flag 11 for the current plant. -1 is passed as the
		// plant ID when there is no current business unit or plant.
		autoFlagMissingEmblemDefined = ProxyAppServer.getInstance().getAutoFlag(11, 
				ABSSettings.getCurrentBusinessUnit() != null && ABSSettings.getCurrentBusinessUnit().getPlant() != null 
				? ABSSettings.getCurrentBusinessUnit().getPlant().getID() : -1) != null;
		
		// Set to 0 before the read so that a failed read leaves 0 instead of an earlier value.
		determineStartRent = 0;
		try {
			determineStartRent = ProxyAppServer.getInstance().getIntegerSettingValue("DETERMINESTARTRENT");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}		
		
		try {
			// Any failure, including a missing current business unit, leaves embroidery switched
			// off.
			hasEMBROIDERY = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EMBROIDERYLETTERING");
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			hasEMBROIDERY = false;
		}
		initializeSomeDefaults();		
	}
	
	/**
	 * Loads the default start-rent option and the flags for which start-rent options are allowed,
	 * then falls back to option 1 when the configured default is an option that is switched off.
	 */
	protected void initializeDefaultStartRent()
	{
		try {
			// If the read fails, the default becomes 1 and the failure is only logged.
			defaultStartRent = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTSTARTRENT");
		} catch (Exception ex) {
			defaultStartRent = 1;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}

		try {
			// All these reads share one try block, so a failure part-way leaves the later flags at
			// their previous values; only editableRentEndDate is reset.
			editableRentEndDate = ProxyAppServer.getInstance().getBooleanSettingValue("EDITABLERENTENDDATE");
			isSTARTRENT1TODAY = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT1TODAY");
			isSTARTRENT2ATDELIVERY = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT2ATDELIVERY");
			isSTARTRENT3INUSE = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT3INUSE");
			isSTARTRENT4FUTUREDATE = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT4FUTUREDATE");
			isSTARTRENT5PASTDATE = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT5PASTDATE");
			confirmPickNoScan = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMPICKNOSCAN");
		} catch (Exception ex) {
			editableRentEndDate = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}

		// Example: DEFAULTSTARTRENT 4 with STARTRENT4FUTUREDATE false becomes 1. Option 1 itself
		// is kept even when STARTRENT1TODAY is false.
		if( (defaultStartRent == 2 && !isSTARTRENT2ATDELIVERY) 
				|| (defaultStartRent == 3 && !isSTARTRENT3INUSE)
				|| (defaultStartRent == 4 && !isSTARTRENT4FUTUREDATE)
				|| (defaultStartRent == 5 && !isSTARTRENT5PASTDATE)
			)
		{
			defaultStartRent = 1;
		}
	}


	/**
	 * Runs from the constructor and again from reinitialize(). The listeners are added to the
	 * components only on the first run.
	 */
	protected void initializeSomeDefaults()
	{
		// The listeners are attached only on the first run.
		if (!listenersAdded) {
			dfDeliveryDate.addDateChangeListener(new MyDateListener());
			myPropertyChangeListener = new MyPropertyChangeListener();
			btnGroupFromStock.addPropertyChangeListener(myPropertyChangeListener);
			btnGroupDeliveryType.addPropertyChangeListener(myPropertyChangeListener);
			dfEndDateRent.addDateChangeListener(new MyRentDatesListener());
		}
		// The wearer search field starts disabled here; this method does not enable it.
		srfWearerEmployment.setEnabled(false);
		
		initializeDefaultStartRent();
				
		isPrinterDefinedPerWorkStation = ProxyAppServer.getInstance().getApplicationAccessHelperMgr().isAnyPrinterDefinedPerWorkStation(ABSSettings.getWorkstationSettings().getID());
		 
		try {
			settingSecondaryIDCode = ProxyAppServer.getInstance().getIntegerSettingValue("SECONDARYIDCODE");
		} catch (Exception ex) {
			settingSecondaryIDCode = 0;
			ExceptionHandler.handleWithLogOnly(ex, "Error when retrieving system setting SECONDARYIDCODE ");
		}		
		
		txtStartDateDescription.setVisible(false);
		txtEndDateDescription.setVisible(false);

		// add listener to cmbStartRent
		if (!listenersAdded) {
			cmbStartRent.addActionListener(new MyStartRentListener());

			dfStartDateRent.addDateChangeListener(new MyRentDatesListener());
			listenersAdded = true;
		}
		
		// The chip-now and chip-later buttons are offered only when the business unit has both a
		// code-generating primary ID configuration and a non-generating secondary one.
		if (allowChipNowLater > 0) {
			ArrayList<UniqueIdConfiguration> listPrimaryConfig = null;
			ArrayList<UniqueIdConfiguration> listSecondaryConfig = null;
			try {
				SelectionCriteria sc = new SelectionCriteria();
				// The first query asks for primary configurations with generateIDCodes "Y" for the
				// current business unit; the second asks for non-primary ones with "N".
				sc.addCondition("primaryID", 1, true, 9);
				sc.addCondition("packageType", 1, 1, 9);
				sc.addCondition("type", 1, 1, 9);
				sc.addCondition("generateIDCodes", 1, "Y", 9);
				sc.addCondition("businessUnit", 1, ABSSettings.getCurrentBusinessUnit().getID(), 9);
				listPrimaryConfig = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);

				sc = new SelectionCriteria();
				sc.addCondition("primaryID", 1, false, 9);
				sc.addCondition("packageType", 1, 1, 9);
				sc.addCondition("type", 1, 2, 9);
				sc.addCondition("generateIDCodes", 1, "N", 9);
				sc.addCondition("businessUnit", 1, ABSSettings.getCurrentBusinessUnit().getID(), 9);
				listSecondaryConfig = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
			// If a query failed, its list stays null and both buttons are hidden; the same happens
			// when either list is empty.
			rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setVisible((listPrimaryConfig != null && listSecondaryConfig != null) && (listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0));
			rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setVisible((listPrimaryConfig != null && listSecondaryConfig != null) && (listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0));
			// When ALLOWCHIPNOWLATER is not used as a default, the buttons are locked on its
			// value. Otherwise they are enabled and the current selection is kept.
			if (rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).isVisible() && fixedAllowChipNowLater) {
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setEnabled(false);
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setEnabled(false);
				rbChipItems.setSelectedValue(allowChipNowLater);
			} else if (rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).isVisible()) {
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setEnabled(true);
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setEnabled(true);
			}
		}
		
		// set initial route
		prevDeliveryDate = null;
		this.absPresentationObject = this;
	
	} // end of initializeSomeDefaults



	/**
	 * In direct mode both stock-source buttons are hidden and non-unique stock is forced, because
	 * direct issues do not use the unique-stock lookup.
	 */
	public void setDirect(boolean direct)
	{
		this.direct = direct;
		btnGroupFromStock.getRBButton(FromStockRBGroup.NON_UNIQUE_STOCK).setVisible(!direct);
		btnGroupFromStock.getRBButton(FromStockRBGroup.UNIQUE_STOCK).setVisible(!direct);
		if( direct )
		{
			btnGroupFromStock.setSelectedValue(FromStockRBGroup.NON_UNIQUE_STOCK);
		}
		btnSubstitute.setVisible(true);
	}
	
	/**
	 * Uses the pick-list reservation's size when issuing from non-unique stock against a pick
	 * list; otherwise uses the work order line's size. When neither applies, the previous value
	 * stays.
	 */
	protected void setIssuedSize() {
		if (btnGroupFromStock.getSelectedValue() == FromStockRBGroup.NON_UNIQUE_STOCK && pickListLineOriginID > 0
				&& pll != null)
			issuedSize = pll.getStockReservationPerGrade()
					.getStockDefinitionPerItem().getSizeDefinition();
		else if(crtWorkOrderLine != null) {
			issuedSize = crtWorkOrderLine.getSizeDefinition();
		}
	}

	/**
	 * Handles one final selection event per change and ignores the events sent while the selection
	 * is still adjusting.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		try {
			if( e.getValueIsAdjusting() ) 
			{
				return;
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			long currentSelectedRowId = -1;
			
			Object gridSelectedObject = tablePanel.getSelectedObject();
	    	
			if (gridSelectedObject != null) 
			{ 
				if(gridSelectedObject instanceof WorkOrderLine)
		    	{
					currentSelectedRowId = ((WorkOrderLine)gridSelectedObject).getID();
		    	}
				else if (gridSelectedObject instanceof WearerInventory)
		    	{
					currentSelectedRowId = ((WearerInventory)gridSelectedObject).getID();
		    	}
		    	else 
		    	{
		    		// Rows of any other type show an error dialog, but the selection is still
		    		// passed on to mapObjectToItemDetails below.
		    		Exception ex = new ClassCastException(gridSelectedObject.getClass() + " cannot be cast to " + WearerInventory.class + " or " + WorkOrderLine.class);
		    		ExceptionHandler.handleWithDialog(ex, "Record Type of \"" + tablePanel.getTitle() + "\" table is not treated.");
		    	}
			}	
			
			// The selection counts as a new line only when a real row ID differs from the last
			// one, so reselecting the same row leaves the remembered ID as it is.
			if ((currentSelectedRowId != -1) && (currentSelectedRowId != previousSelectedRowId)) 
			{
			    newLineSelected = true;
			    previousSelectedRowId = currentSelectedRowId;
			} 
			mapObjectToItemDetails(tablePanel.getSelectedObject());	
		}
		catch( Exception ex )
		{
			ExceptionHandler.handleWithDialog(ex, res.getString("Error_"));
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
	}

	
	/**
	 * Returns only the table's button for option 32.
	 */
	public ArrayList getToolBarButtons()
    {
		ArrayList buttons = new ArrayList();
		buttons.add(tablePanel.getButtonForOption(32));
    	return buttons;
    }	

	/**
	 * create, remove and store do nothing at this level.
	 */
	public void create() throws Exception
	{
	}
	
	public void remove() throws Exception
	{
	}

	public void store() throws Exception
	{
	}
    
	/**
	 * Closes the assign panel's COM ports and disposes any substitute dialogs that were opened.
	 */
	public void actionDestroy()
	{
		super.actionDestroy();
		
		panelAssignIDCode.closeCOMPorts();
		if (substituteDlg != null)
			substituteDlg.dispose();
		if (dlgIssueSubstitute != null)
			dlgIssueSubstitute.dispose();
	}

    public JPanel getCOMDevicesPanel()
    {
    	return panelAssignIDCode.getCOMDevicesPanel();
    }

    public void showCOMDevicesPanel(boolean visible)
    {
      	panelAssignIDCode.showCOMDevicesPanel(visible);
    }

	/**
	 * Whatever the argument, the item details are disabled; only an explicit
	 * enableItemDetails(true) makes them editable again.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		enableItemDetails(false);
	}
	
	/**
	 * Stores the selected work order line, enables substitution only while part of the order is
	 * still open, and on the first mapped row loads the pick-list line and its default and maximum
	 * quantities from the parent form.
	 */
	protected void mapObjectToItemDetails(Object obj) throws Exception
	{
		if (obj == null) {
			crtWorkOrderLine = null;
			return;
		}

		crtWorkOrderLine = (WorkOrderLine) obj;
		
		// Example: ordered 5, filled 3, cancelled 1, substituted 1 gives 5 >= 5, so the substitute
		// button is disabled.
		if (crtWorkOrderLine.getQuantityFilled()
				+ crtWorkOrderLine.getQuantityCancelled()
				+ crtWorkOrderLine.getQuantitySubstitute() >= crtWorkOrderLine
				.getQuantityOrdered()) {
			btnSubstitute.setEnabled(false);
		} else {
			btnSubstitute.setEnabled(true);
		}

		PickListLineOrigin plo;

		// The pick-list origin is taken only from IssuePoolGarmentsDirectForm or IssueGarmentsForm
		// parents; any other parent leaves the ID at 0 or less.
		if (pickListLineOriginID <= 0) {
			plo = (getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListLineOrigin
					: (getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListLineOrigin
							: null;
					if (plo != null)
						pickListLineOriginID = plo.getID();
		}

		// pll is loaded only while it is null, so later rows reuse the first line loaded.
		if (pickListLineOriginID > 0 && pll == null) {
			pll = new PickListLine();
			pll = (getParentDataEntryForm() instanceof IssuePoolGarmentsDirectForm) ? ((IssuePoolGarmentsDirectForm) getParentDataEntryForm()).pickListLineOrigin
					.getPickListLine()
					: (getParentDataEntryForm() instanceof IssueGarmentsForm) ? ((IssueGarmentsForm) getParentDataEntryForm()).pickListLineOrigin
							.getPickListLine()
							: null;
					// With CONFIRMPICKNOSCAN 1, a line that is not coded uniquely is locked to
					// non-unique stock. Otherwise the selection follows the pick list: stock type
					// 1 gives non-unique, any other type gives unique.
					if (confirmPickNoScan == 1) {
						if (!crtWorkOrderLine.isCodeUniquely()) {
							btnGroupFromStock
							.setSelectedValue(FromStockRBGroup.NON_UNIQUE_STOCK);
							btnGroupFromStock.setEnabled(false);
						} else {
							btnGroupFromStock
									.setSelectedValue((pll.getStockType() == 1) ? FromStockRBGroup.NON_UNIQUE_STOCK
											: FromStockRBGroup.UNIQUE_STOCK);
							btnGroupFromStock.setEnabled(true);
						}
					}

			// The pending quantity becomes the assign panel's default, and the origin's maximum
			// caps the quantity in doValidateQuantity.
			PickListLineOrigin ploTemp = getDefaultQuantity(pickListLineOriginID);
			ploDefaultQty = ploTemp.getPendingQty();
			maxQtyAllowed = ploTemp.getMaxQtyAllowed();

			panelAssignIDCode.setDefaultQuantity(ploTemp.getPendingQty());
		}

		setIssuedSize();
	} //mapObjectToItemDetails

	// one stock type for each requested item
	protected ArrayList getStockTypeFromStockReservations(ArrayList stockReservations)
	{
		ArrayList stockType = new ArrayList();
		if( stockReservations != null && stockReservations.size() > 0 )
		{
			// one entry for each non unique item ordered in the reservation
			Iterator itRes = stockReservations.iterator();
			while( itRes.hasNext() )
			{
				StockReservationPerGrade srpg = (StockReservationPerGrade)itRes.next();
				// Each non-unique unit ordered in a reservation adds one entry; customer owned
				// wins over customer related.
				for(int i=0; i < srpg.getQtyNonUniqueOrdered(); i++ )
				{
					// 1 = non unique, 2 = customer related, 3 = customer owned
					int stockTypeInt = 1;
					if( srpg.getStockDefinitionPerItem().isCustomerOwned() )
					{
						stockTypeInt = 3;							
					}
					else if( srpg.getStockDefinitionPerItem().getCustomer() != null )
					{
						stockTypeInt = 2;
					}

					stockType.add(stockTypeInt);
				} 
			}
		}
		// fill up the remaining quantity based on the unique item or, if not unique, on the plpc
		int alreadyFilled = stockType.size();
		 
		// With a scanned unique item, its own ownership decides the type; without one, only the
		// product list line's customer-related flag can raise it to 2.
		int stockTypeInt = 1;
		if( ui != null )
		{
			if( ui.isCustomerOwned() )
			{
				stockTypeInt = 3;
			}
			else if( ui.getRelatedCustomer() != null )
			{
				stockTypeInt = 2;
			}
		}
		else if( productListPerCustomer != null && productListPerCustomer.isCustomerRelated() )
		{
			stockTypeInt = 2;
		}
		
		// Example: reservations give 3 entries and the quantity is 5, so 2 more are added. With no
		// reservations and quantity 0, Math.max still adds one entry. When reservations already
		// exceed the quantity, nothing is added.
		for(int i=alreadyFilled; i < Math.max(1, panelAssignIDCode.getQuantity()); i++)
		{
			stockType.add(stockTypeInt);
		}
		return stockType;
	}

	/**
	 * Empties every details field, the modification and emblem rows, the assign panel's ID code
	 * and quantity, and the info text, and hides both rent descriptions.
	 */
	protected void clearAll()
	{
		txtProduct.setText(null);
		txtSizeDefinition.setText(null);
		cmbReasonCode.setSelectedItem(null);
		txtSequence.setText(null);  
		cmbQualityGrade.setSelectedItem(null);
		cmbStartRent.setSelectedOption(-1);
		dfStartDateRent.setDate(null);
		dfEndDateRent.setDate(null);
		cbCustomerRelated.setSelected(false);
		for(int i=0; i < NO_REQUIRED_FIELDS; i++)
		{
			txtRequiredModifications[i].setText(null);
			txtNoRequiredEmblems[i].setText(null);
			txtRequiredEmblems[i].setText(null);
		}
		
		btnShowEmblems.setEmblemTemplateLines(null);
		
		panelAssignIDCode.clearIDCode();
		panelAssignIDCode.txtQuantity.setText("");  
		
		txtStartDateDescription.setVisible(false);
		txtEndDateDescription.setVisible(false);

		btnInfo.setTextToDisplay(null);
		
	}

	/**
	 * Determines if this product is supplied on a unique basis
	 * (<code>false</code> if <code>productListPerCustomer == null</code>)
	 */
	protected boolean isCodeUniquely() 
	{
		if( productListPerCustomer == null )
		{
			return false;
		}
		return productListPerCustomer.isCodeUniquely();
	}

	/**
	 * Enables or disables the details, then resets all substitute and conversion state and the
	 * product and size colours, so every call drops any chosen substitute.
	 */
	protected void enableItemDetails(boolean enabled)
	{
		// The chip buttons can be edited only when ALLOWCHIPNOWLATER is used as a default.
		rbChipItems.setEnabled(!fixedAllowChipNowLater && enabled);
		
		cmbReasonCode.setEnabled(enabled);   
		cmbQualityGrade.setEnabled(enabled); 
		dfEndDateRent.setEnabled( enabled && editableRentEndDate );
		cbCustomerRelated.setEnabled(enabled);
		btnGroupFromStock.setEnabled(enabled && !fromUniqueStockFixed);
		btnGroupDeliveryType.setEnabled(enabled && !stockDeliveryFixed);
		panelAssignIDCode.setEnabled(enabled); 
	
		if( productListPerCustomer != null )
		{
			if( isCodeUniquely() )
			{
				// A unique-coded product re-enables the stock-source choice unless it is fixed by
				// the setting.
				if( ! fromUniqueStockFixed )
				{
					btnGroupFromStock.setEnabled(enabled);
				}
				
				if( ! direct )
				{
					// When issuing from unique stock, the assign panel accepts scans only.
					panelAssignIDCode.setScanModeOnly(btnGroupFromStock.getSelectedValue() == FromStockRBGroup.UNIQUE_STOCK);
				}
			}
			else // NOT unique
			{
				if( ! direct )
				{
					// A product that is not coded uniquely resets the stock source to the
					// FROMUNIQUESTOCK default, discarding the user's earlier choice.
					btnGroupFromStock.setSelectedValue(fromUniqueStock ? FromStockRBGroup.UNIQUE_STOCK : FromStockRBGroup.NON_UNIQUE_STOCK);
				}
			}
		}
		
		btnSubstitute.setBackground(btnGroupFromStock.getBackground());
		
		substitute = false; 
		isConversion = false;
		substituteFromSubstProdDlg = false;
		substituteProduct = null;
		substituteSize = null;
		substituteDlg = null;
		
		
		txtProduct.setBackground(txtRemark.getBackground());
		txtProduct.setDisabledTextColor(txtRemark.getDisabledTextColor());
		txtSizeDefinition.setBackground(txtRemark.getBackground());
		txtSizeDefinition.setDisabledTextColor(txtRemark.getDisabledTextColor());
	}
    

	/**
	 * Loads the resource bundle and settings first, because createHeaderPanel, createDetailsPanel
	 * and layoutDetailsPanel read them while building. It then builds the panels, lays them out in
	 * one grid and puts that grid in the centre.
	 */
	protected void jbInit()
	{
		res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		moduleFixedWoReference =false;
		
		try 
		{
			// Any failure to read the module, including no current business unit, leaves the
			// fixed-reference module off.
			moduleFixedWoReference = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDWOREFERENCE");
	    } catch (Exception e) { 
		   moduleFixedWoReference = false;
	    }
		
		stockDeliveryFixed = false;

		try {
			scanByRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
		} catch (Exception ex) {
			scanByRoute = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}
		
		
		try {
			isRouteObligated = ProxyAppServer.getInstance()
					.getBooleanSettingValue("ROUTEOBLIGATED");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			isRouteObligated = false;
		}
		try {
			stockDelivery = ProxyAppServer.getInstance().getBooleanSettingValue("STOCKROOMDELIVERY");
			// The delivery type is fixed when STOCKROOMDELIVERY is not used as a default.
			stockDeliveryFixed = ! ProxyAppServer.getInstance().isSettingUsedAsDefault("STOCKROOMDELIVERY");
		} catch (Exception ex) {
			stockDeliveryFixed = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}
		
		try {
			allowIssueConvProduct = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWISSUECONVPRODUCT");
		} catch (Exception ex) {
			allowIssueConvProduct = 1;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}
		
		try {
			
			hasADVANCEDPICKING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPICKING");
		} catch (Exception ex) {
			hasADVANCEDPICKING = false;
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}
		
		try {

			// The remark can be edited only when ISSUEWOALLOWEDITREMARK is exactly 1;
			// createHeaderPanel adds the edit button only then.
			allowEditRemark = (ProxyAppServer.getInstance().getIntegerSettingValue("ISSUEWOALLOWEDITREMARK") == 1);
		} catch (Exception ex) {
			allowEditRemark = false;
			ExceptionHandler.handle(ex);
		}
		
		try {
			
			issueWorkOrderPrint = ProxyAppServer.getInstance().getIntegerSettingValue("ISSUEWORKORDERPRINT");
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}		
		
		createHeaderPanel();
		createTablePanel();
		
		if(tablePanel != null) {
			tablePanel.setNoToolBar();
			// Row selection in the table drives valueChanged, and from there the details block.
			tablePanel.getTable().getSelectionModel().addListSelectionListener(this);
		}
		
	
		createDetailsPanel();
			
		// LAYOUT
		ABSGridBagPanel gridBagPanel = new ABSGridBagPanel();
		
		int lineNo = layoutHeaderPanel(gridBagPanel);
		
		// Leaves one empty grid row between the header and the table.
		lineNo++;  // in order to leave empty line
		
		if(tablePanel != null) {
			// The table spans 12 columns and 4 rows under the header.
			gridBagPanel.addFilledComponent(tablePanel, lineNo, 1, 12, 4, 1);	
		}
		
		lineNo = layoutDetailsPanel(gridBagPanel, lineNo);
		btnGroupDeliveryType.setEnabled(stockDeliveryFixed);
		
		setLayout(new BorderLayout());
		add(gridBagPanel, BorderLayout.CENTER);
		
	} // end of jbInit

	protected void createHeaderPanel()
	{
		lblCustomer	= new JLabel();
		lblCustomer.setText(res.getString("lblCustomer_Text"));
		// Re-queries only when the customer ID differs from the last one. It passes the customer
		// to the delivery date field and works out whether the current business unit processes for
		// this customer; a failed query counts as false. The selection is always stored at the
		// end.
		srfCustomer = new JABSCustomerSearchField() {
			@Override
			public void setPersistentObject(PersistentObject po) {
				Customer customer = (Customer) po;
				if (customer != null && prevCustID != customer.getID()) {
					prevCustID = customer.getID();
				
					dfDeliveryDate.setCustomerID(customer.getID());
					try {
						isCurrentBUProcessingBUForCust = ProxyAppServer.getInstance().getCustomerMgr().isCurrentBUAnInternalProcessingBUForCustomer(customer.getID(), ABSSettings.getCurrentBusinessUnit().getID());
					} catch (Exception e) {
						isCurrentBUProcessingBUForCust = false;
					}
				}
				super.setPersistentObject(po);
			}
		};
		srfCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		srfCustomer.setFilterCustActivitiesInternalOrProcessBU_ID(ABSSettings.getCurrentBusinessUnit().getID());
		
		lblCustomer.setLabelFor(srfCustomer);
		srfCustomer.getAccessibleContext().setAccessibleName(lblCustomer.getText());
		
		lblWearer= new JLabel();
		lblWearer.setText(res.getString("lblWearer_Text"));
		// Marks the wearer as changed when one is first chosen or a different ID is chosen. It
		// also narrows the delivery date field to the wearer's distribution point and department;
		// when the department is known, stop checking is turned off.
		srfWearerEmployment = new JABSWearerEmploymentSearchField() {
			@Override
			public void setPersistentObject(PersistentObject po) {
				if ((srfWearerEmployment.getPersistentObject() == null && po != null)
						|| (po != null && srfWearerEmployment
								.getPersistentObject().getID() != po.getID())) {
					isWearerChanged = true;
				}
				WearerEmployment wearerEmployment = (WearerEmployment) po;
				if (wearerEmployment != null
						&& wearerEmployment.getDistributionPoint() != null) {
					dfDeliveryDate.setDistributionPointID(wearerEmployment
							.getDistributionPoint().getID());
					if (wearerEmployment.getDistributionPoint()
							.getDepartment() != null) {
						dfDeliveryDate.setDepartmentID(wearerEmployment
								.getDistributionPoint().getDepartment().getID());
						dfDeliveryDate.setCheckStops(false);
					}
				}
				super.setPersistentObject(po);
			}
		};
		srfWearerEmployment.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
		srfWearerEmployment.setNotNull(true);
		srfWearerEmployment.setDummyForPoolFilterFor(false);

		lblWearer.setLabelFor(srfWearerEmployment);
		srfWearerEmployment.getAccessibleContext().setAccessibleName(lblWearer.getText());

		lblDeliveryDate = new JLabel();
		lblDeliveryDate.setText(res.getString("lblDeliveryDate_Text"));  
		dfDeliveryDate = new JABSDateFieldDelivery();
		dfDeliveryDate.setGarmentVisitDaysOnly(true);
		// The delivery date field checks stops only when ROUTEOBLIGATED is set.
		dfDeliveryDate.setCheckStops(isRouteObligated);
		dfDeliveryDate.setOnlyDepartmentDays(true);
		lblDeliveryDate.setLabelFor(dfDeliveryDate);

		panelRedisplayWearer = new PanelRedisplayWearer(); 

		if(scanByRoute)
		{
			lblRouteStop = new JLabel();
			lblRouteStop.setText(res.getString(" lblRouteStop_Text"));  

			txtRoute = new JABSRedisplayField();
			txtRoute.setHorizontalAlignment(SwingConstants.RIGHT);
			txtRoute.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

			txtStop = new JABSRedisplayField();
			txtStop.setHorizontalAlignment(SwingConstants.RIGHT);
			txtStop.setPreferredSize(ABSGridBagPanel.TINY_FIELD);
		}
		
		lblRemark = new JLabel();
		lblRemark.setText(res.getString("lblRemark_Text"));
		// Only setEnabled(false) is passed through, so once disabled the remark area cannot be
		// enabled again through setEnabled. Edits go through the remark button instead.
		txtRemark = new JABSTextArea(10,20)
		{
			public void setEnabled(boolean enabled)
			{
				if( !enabled )
				{
					super.setEnabled(enabled);
				}
			}
		};
		txtRemark.setEnabled(false);
		txtRemark.setPreferredSize(new Dimension(250, 38));
		
		lblWorkOrderReferenceNumber = new JLabel();
		lblWorkOrderReferenceNumber.setText(res.getString("lblWorkOrderReferenceNumber_Text"));
		txtWorkOrderReferenceNumber = new JABSRedisplayField();
		txtWorkOrderReferenceNumber.setPreferredSize(ABSGridBagPanel.SHORT_5_FIELD);
		lblWorkOrderReferenceNumber.setLabelFor(txtWorkOrderReferenceNumber);
		
		// With remark editing allowed, the button opens a dialog on the current work order's
		// remark. When the dialog reports a change, the new remark is written back and the field
		// is rebuilt.
		if (allowEditRemark) {
			btnThreeDotsRemark = new JABSThreeDotsRemarkButton(
					new java.awt.Frame(), this);
			btnThreeDotsRemark.setPreferredSize(new Dimension(19, 19));

			btnThreeDotsRemark.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					WorkOrder wo = (WorkOrder) getCurrentObject();
					btnThreeDotsRemark.setRemarkText(wo.getRemark());
					btnThreeDotsRemark.openDialog();
					if (!btnThreeDotsRemark.isNeedsUpdate())
						return;
					wo.setRemark(btnThreeDotsRemark.getRemarkText());
					fillRemarkField(wo);

				}
			});
		}
	}

	// overridden in subclasses to create the table panel
	protected void createTablePanel()
	{
	}

	// overridden in subclasses to lay out the header; returns the last used line
	protected int layoutHeaderPanel(ABSGridBagPanel gridBagPanel)
	{
		return 1;
		
	}	
	
 
	/**
	 * Builds every details control. It also reads the stock-source, substitute and
	 * change-substitute settings here, before initializePanelAssignIDCode creates the assign
	 * panel.
	 */
	protected void createDetailsPanel()
	{
		// DETAILS PANEL 
		titleDetails = new JABSFaddingLabel();  
		titleDetails.setText(res.getString("titleDetails_Text"));
		
		lblProductSize = new JLabel();
		lblProductSize.setText(res.getString("lblProductSize_Text"));
		
		txtProduct = new JABSRedisplayField();
		txtSizeDefinition = new JABSRedisplayField();

		lblReasonCode = new JLabel();
		lblReasonCode.setText(res.getString("lblReasonCode_Text"));
		// The reason code list is chosen from the direct flag at build time; a later setDirect
		// call does not rebuild it.
		cmbReasonCode = ReasonCodeComboBox.createComboBoxForIssue(direct ? "IssueGarmentsDirect" : "IssueGarmentsFromStock");
		cmbReasonCode.setNotNull(true);
		lblReasonCode.setLabelFor(cmbReasonCode);
		
		lblSequence = new JLabel();
		lblSequence.setText(res.getString("lblSequence_Text"));
		txtSequence = new JABSRedisplayField();
		txtSequence.setPreferredSize(ABSGridBagPanel.TINY_FIELD);

		btnGroupDeliveryType = new DeliveryTypeRBGroup().createABSRBBtnGroup();
		btnGroupDeliveryType.setSelectedValue(DELIVERY_STOCKROOM);
		
		lblQualityGrade = new JLabel();
		lblQualityGrade.setText(res.getString("lblQualityGrade_Text"));
		cmbQualityGrade	= QualityGradeComboBox.createComboBox(); 
		cmbQualityGrade.setNotNull(true);
		lblQualityGrade.setLabelFor(cmbQualityGrade);
		
		lblStartRent  = new JLabel();
		lblStartRent.setText(res.getString("lblStartRent_Text"));
		// The combo's visible options and default come from StartRentRBGroup.createComboBox, which
		// uses the static start-rent flags.
		cmbStartRent = new StartRentRBGroup(this).createComboBox();
		cmbStartRent.setNotNull(true);
		lblStartRent.setLabelFor(cmbStartRent);
				
		lblStartDateRent = new JLabel();
		lblStartDateRent.setText(res.getString("lblStartDateRent_Text")); 
		dfStartDateRent = new JABSDateField();
		lblStartDateRent.setLabelFor(dfStartDateRent);
		txtStartDateDescription = new JABSRedisplayField(); 		
	
		lblEndDateRent = new JLabel();
		lblEndDateRent.setText(res.getString("lblEndDateRent_Text"));    
		dfEndDateRent = new JABSDateField();
		dfEndDateRent.setEndDateField();  // a property that indicates that is end date for some start date
		lblEndDateRent.setLabelFor(dfEndDateRent);
		txtEndDateDescription = new JABSRedisplayField(); 

		cbCustomerRelated = new JABSCheckBox();
		cbCustomerRelated.setText(res.getString("cbCustomerRelated_Text"));

		lblRequiredModifications = new JLabel();
		lblRequiredModifications.setText(res.getString("lblRequiredModifications_Text"));
		txtRequiredModifications = new JABSRedisplayField[NO_REQUIRED_FIELDS];
		for(int i=0; i < NO_REQUIRED_FIELDS; i++)
		{
			txtRequiredModifications[i] = new JABSRedisplayField(); 
		}
		
		lblRequiredEmblems = new JLabel(); 
		lblRequiredEmblems.setText(res.getString("lblRequiredEmblems_Text"));
		btnShowEmblems = new JShowEmblemsButton(this);
		btnShowEmblems.setText(res.getString("btnShowEmblems_Text")); 
		txtNoRequiredEmblems = new JABSRedisplayField[NO_REQUIRED_FIELDS];
		txtRequiredEmblems = new JABSRedisplayField[NO_REQUIRED_FIELDS];
		for(int i=0; i < NO_REQUIRED_FIELDS; i++)
		{
			txtNoRequiredEmblems[i] = new JABSRedisplayField();
			txtNoRequiredEmblems[i].setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);
			txtRequiredEmblems[i] = new JABSRedisplayField();
		}

		btnGroupFromStock = new FromStockRBGroup().createABSRBBtnGroup();

		try {
			// If the read fails, fromUniqueStock and fromUniqueStockFixed stay false, so
			// non-unique stock is selected and the choice is editable.
			fromUniqueStock = ProxyAppServer.getInstance().getBooleanSettingValue("FROMUNIQUESTOCK");
			fromUniqueStockFixed = ! ProxyAppServer.getInstance().isSettingUsedAsDefault("FROMUNIQUESTOCK");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}        
		btnGroupFromStock.setSelectedValue(fromUniqueStock ? FromStockRBGroup.UNIQUE_STOCK : FromStockRBGroup.NON_UNIQUE_STOCK);

		try {
			allowSubstitute = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWSUBSTITUTES");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}
		
		try {
			allowChangeIssueSubtitute = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHANGEISSUESUBST");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
		}
		
		btnSubstitute = new  JButton();
		btnSubstitute.setText(res.getString("btnSubstitute"));
		
		btnSubstitute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionSubstitute();
			}
		});
		
		btnInfo = new JInfoButton(this);		
		btnInfo.setVisible(false);
	
		// The chip group starts on the shared static default, and its listener writes every new
		// choice back to that default.
		rbChipItems = new ChipItemsRBBtnGroup().createABSRBBtnGroup();
		rbChipItems.setSelectedValue(DEFAULTCHIPNOWORLATER);
		rbChipItems.addPropertyChangeListener(new ChipItemsChangeListener());

		initializePanelAssignIDCode();
	}
	

	/**
	 * Overridable so that subclasses can supply their own assign panel.
	 */
	protected void initializePanelAssignIDCode() {
		// Panel: The panel with the buttons at the bottom		
		panelAssignIDCode = new MyAssignIDCodesPanel(getParentDataEntryForm());
	}
	
	/**
	 * Places the details controls in the grid below the table. The modification and emblem columns
	 * are laid beside the quality grade rows, and the index of the last row used is returned.
	 */
	protected int layoutDetailsPanel(ABSGridBagPanel gridBagPanel, int lineNo)
	{
		
		int modLineNo = 1;
		// Leaves space between the table and the details title.
		lineNo += 4;  // in order to have space between table sample and item details 

	    gridBagPanel.addFilledComponent(titleDetails, lineNo, 1, 12, 1, 2);

		lineNo += 1; 
		gridBagPanel.addComponent(lblProductSize, lineNo, 1 );
		gridBagPanel.addFilledComponent(txtProduct, lineNo, 2, 4, 1, 2);
		gridBagPanel.addFilledComponent(txtSizeDefinition, lineNo, 6, 2,  1, 2);
		gridBagPanel.addComponent(btnGroupDeliveryType.getRBButton(DELIVERY_STOCKROOM), lineNo, 8, 4, 1);

		lineNo += 1;
		gridBagPanel.addComponent(lblReasonCode, lineNo, 1 );
		gridBagPanel.addFilledComponent(cmbReasonCode, lineNo, 2, 4, 1, 2);
		gridBagPanel.addComponent(lblSequence,  lineNo, 6);
		gridBagPanel.addAnchoredComponent(txtSequence, lineNo, 7, 13);
		gridBagPanel.addComponent(btnGroupDeliveryType.getRBButton(DELIVERY_OUTSCAN), lineNo, 8, 4, 1);

		lineNo += 1;
		gridBagPanel.addComponent(lblQualityGrade, lineNo, 1 );
		gridBagPanel.addFilledComponent(cmbQualityGrade, lineNo, 2, 3, 1, 2);
		// Remembers this row so that the modification and emblem columns can start level with the
		// quality grade.
		modLineNo = lineNo;  // for the modifications and emblems columns

		lineNo += 1;   
		gridBagPanel.addComponent(lblStartRent, lineNo, 1);
		gridBagPanel.addFilledComponent(cmbStartRent, lineNo, 2, 3, 1, 2);

		lineNo += 1;
		gridBagPanel.addComponent(lblStartDateRent, lineNo, 1); 
		gridBagPanel.addComponent(dfStartDateRent, lineNo, 2);
		gridBagPanel.addFilledComponent(txtStartDateDescription, lineNo, 3, 2, 1, 2);  // free of charge 
			
		lineNo += 1;
		gridBagPanel.addComponent(lblEndDateRent, lineNo, 1);
		gridBagPanel.addComponent(dfEndDateRent, lineNo, 2 ); 
		gridBagPanel.addFilledComponent(txtEndDateDescription, lineNo, 3, 2, 1, 2);  // will be sold 
		
		lineNo += 1;
		// The post-increment places the checkbox on this row and moves the stock-source panel to
		// the next one.
		gridBagPanel.addComponent(cbCustomerRelated, lineNo++, 2, 2, 1);

		
		JPanel smallPanel = new JPanel();																	
		smallPanel.setLayout(new BoxLayout(smallPanel, BoxLayout.PAGE_AXIS));																											
		smallPanel.add(btnGroupFromStock.getRBButton(FromStockRBGroup.NON_UNIQUE_STOCK));		
		smallPanel.add(btnGroupFromStock.getRBButton(FromStockRBGroup.UNIQUE_STOCK));
		
		try {
			// allowChipNowLater gets its value here, so it is 0 until layout has run;
			// initializeSomeDefaults and setScanOrGenerate depend on this read.
			allowChipNowLater = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCHIPNOWLATER");
			fixedAllowChipNowLater = ! ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWCHIPNOWLATER");

		} catch (Exception e) {
			allowChipNowLater = 0;
			ExceptionHandler.handle(e);
		}
		if (allowChipNowLater > 0) {
			smallPanel.add(rbChipItems.getRBButton(
					ChipItemsRBBtnGroup.CHIPITEMS));
			smallPanel.add(rbChipItems.getRBButton(
					ChipItemsRBBtnGroup.NOTCHIPITEMS));
		}

		gridBagPanel.addComponent(smallPanel, lineNo, 2);
	
		lineNo = modLineNo;
			

		gridBagPanel.addComponent(lblRequiredModifications, lineNo, 5, 3, 1);
		// Without substitutes, the emblem label and button take the right-hand columns. With
		// substitutes, the label is dropped and the substitute button takes its place.
		if (!allowSubstitute) {
			gridBagPanel.addComponent(lblRequiredEmblems, lineNo, 8, 2, 1);
			gridBagPanel.addFilledComponent(btnShowEmblems, lineNo, 10, 2, 1,
					2);

		} else {
			gridBagPanel.addFilledComponent(btnShowEmblems, lineNo, 8, 2, 1,
					2);
			gridBagPanel.addFilledComponent(btnSubstitute, lineNo, 10, 2, 1,
					2);
		}
		
		// One row per slot: a modification, an emblem count and an emblem.
		for(int i=0; i < NO_REQUIRED_FIELDS; i++)
		{
			lineNo += 1;
			gridBagPanel.addFilledComponent(txtRequiredModifications[i], lineNo, 5, 3, 1, 2);
			gridBagPanel.addFilledComponent(txtNoRequiredEmblems[i], lineNo, 8, 2);
			gridBagPanel.addFilledComponent(txtRequiredEmblems[i], lineNo, 9, 3, 1, 2);
		}
		
		lineNo += 1;	
		
		
		gridBagPanel.addAnchoredComponent(btnInfo,  lineNo, 1, 1, 2, 16);
				
		// Panel: The panel with the buttons at the bottom		
		gridBagPanel.addAnchoredComponent(panelAssignIDCode, lineNo, 4, 8, 3, 13);
		
		return lineNo;
	}
	
	
	/**
	 * Shows the free of charge description when the reason code is free of charge.
	 * See also doValidateIDCode(...)
	 */
	protected void displayFreeOfCharge(ReasonCode rc)
	{
		// The free-of-charge text is shown only for reason codes with inventory trigger 5. The
		// ID-code validators read this visibility to apply the free-of-charge limit.
		txtStartDateDescription.setVisible(rc != null && rc.getInventoryTrigger() == 5 );
		txtStartDateDescription.setText(res.getString("txtStartDateDescription_Text"));
		revalidate();
	}

	
	protected boolean canMakeSubstitute(ReasonCode rc)
	{
		return canMakeSubstitute(rc, true);
	}
	
	/**
	 * A product is substitutable when the wearer has no garment dispenser, the trigger is not 9
	 * and the product list line is not automatic sales. When asked, there must also be no product
	 * conversion for moving the wearer.
	 */
	protected boolean canMakeSubstitute(ReasonCode rc, boolean checkProductCOnversion)
	{
		// A null reason code never allows a substitute.
		if (rc == null) return false;

		boolean  isSubstitutable =  (wearerEmployment.getGarmentDispenser() == null) && 						   
				(rc.getInventoryTrigger() != 9) &&
				(productListPerCustomer == null || !productListPerCustomer.isAutomaticSales())
				;
		
		ProductConversion pc = null;
		
		try {
			pc = ProxyAppServer.getInstance().getGarmentMgr().getProductConversionForMoveWearer(customer.getID(), 
				wearerInventory.getProduct().getID(), 2, true);
			
			// If the conversion lookup throws, the exception is ignored and the result rests on
			// the first three conditions only.
			isSubstitutable = checkProductCOnversion ? isSubstitutable && (pc == null) : isSubstitutable;
		} 
		catch (Exception e) {
			// do nothing
		}
		
		if (! isSubstitutable) {
			// A product that cannot be substituted also loses any substitute chosen earlier.
			clearSubstituteProductSize();
		}
		
		return isSubstitutable;
	}
	
	/**
	 * Shows the "will be sold" description when the reason code or the product triggers automatic sales.
	 * See also doValidateIDCode(...)
	 */
	protected void displayItemWillBeSold(ReasonCode rc)
	{
		// && binds before ||, so the text shows when the reason code has trigger 9, or when the
		// product list line is automatic sales.
		txtEndDateDescription.setVisible( rc != null && rc.getInventoryTrigger() == 9 || productListPerCustomer != null && productListPerCustomer.isAutomaticSales() );
		txtEndDateDescription.setText(res.getString("txtEndDateDescription_Text"));
		txtEndDateDescription.setBackground(Color.blue);
		txtEndDateDescription.setDisabledTextColor(Color.white);		

		// The button is enabled first and disabled again only for a non-null reason code that
		// cannot be substituted.
		btnSubstitute.setEnabled(true);
		
		if(rc != null && ! canMakeSubstitute(rc) ) {
			btnSubstitute.setEnabled(false);
		}
		
		revalidate();
	}

	/**
	 * End date is the start date plus the residual value scheme's calculation weeks. For example,
	 * 52 weeks gives a date 364 days after the start. Without a start date, line or scheme, the
	 * end date is cleared.
	 */
	protected void fillEndDateRent()
	{
		if( dfStartDateRent.getSQLDate() != null 
				&& productListPerCustomer != null 
				&& productListPerCustomer.getResidualValueScheme() != null
				)
		{
			dfEndDateRent.setDate(ABSUtil.getDatePlusWeeks(
					dfStartDateRent.getSQLDate(), productListPerCustomer.getResidualValueScheme().getCalculationWeeks()
					));
		}
		else
		{
			dfEndDateRent.setDate(null);
		}
	}
	
	/**
	 * Shows code and description for each slot, with a null description when none exists in the
	 * current language. Empty slots are cleared.
	 */
	protected void displayModifications()
	{
		for(int i = 0; i < NO_REQUIRED_FIELDS; i++)
		{
			if( allModifications[i] == null )
			{
				txtRequiredModifications[i].setText(null);
			}
			else
			{
				DescriptionObject dObj = null;
				dObj = allModifications[i].getDescription(ABSSettings.getCurrentLanguage());
				txtRequiredModifications[i].setText(allModifications[i].getCode(), (dObj == null ? null: dObj.getDescription()));
			}
		} 
	}

	protected void displayModificationsVisible(boolean visible)
	{
		lblRequiredModifications.setVisible(visible);
		for(int i=0; i < NO_REQUIRED_FIELDS; i++)
		{
			txtRequiredModifications[i].setVisible(visible);
		}
	}

	/**
	 * Fills every slot with a new empty Modification, so oneModificationExist returns true
	 * afterwards.
	 */
	protected void fillModifications()
	{
		allModifications = new Modification[NO_REQUIRED_FIELDS];
		for(int i = 0; i < NO_REQUIRED_FIELDS; i++)
		{
			allModifications[i] = new Modification();
		}
	}
	
	/*
	 * From customer.customerRelated - set only disabled
	 * and productListPerCustomer.customerRelated - and enabled or disabled
	 */
	protected void fillCustomerRelated()
	{
		if( customer == null || productListPerCustomer == null )
		{ 		
		}
		else
		{
			if( customer.getCustomerRelated() == 0 )
			{
				cbCustomerRelated.setSelected(txtEndDateDescription.isVisible());
				cbCustomerRelated.setEnabled(false);
			}
			else
			{
				cbCustomerRelated.setSelected(productListPerCustomer.isCustomerRelated());
				cbCustomerRelated.setEnabled(true);
				
				// sold
				if (txtEndDateDescription.isVisible()
						|| productListPerCustomer.getBillingMethod() == 5) {
					cbCustomerRelated.setSelected(true);
					cbCustomerRelated.setEnabled(false);
				}
			}
		}
	}


	

	/**
	 * Called when the customer has no delivery days; it clears the details and the customer so
	 * that nothing can be issued.
	 */
	protected void actionNotFoundGarmentDeliveryDays()
	{
		clearAll();
		
		customer = null;
		srfCustomer.setPersistentObject(null);
	}
	

	protected void getInfoAfterSelectingCustomer()
	{
		try
		{
			// Delivery days are requested with type 2. When the list is null or empty, a warning
			// is shown and the customer is dropped.
			garmentDeliveryDays = ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(
					srfCustomer.getSelectedCustomer().getID(), 2
					);
			
			if( garmentDeliveryDays == null || garmentDeliveryDays.size() == 0 )
			{
				JOptionPane.showMessageDialog(getParentFrame(), res.getString("No_Garment_delivery"), 
						res.getString("Error1"), JOptionPane.WARNING_MESSAGE);

				actionNotFoundGarmentDeliveryDays();
				return;
			}
			
			minDeliveryDate = new Date(System.currentTimeMillis());
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleWithDialog(ex, res.getString("Error_"));
		}
	}

	/**
	 * Hook that does nothing at this level.
	 */
	protected void getInfoAfterSelectingDate(Date newDate) throws Exception
	{
		
	}
	
	/**
	 * Refreshes route and stop for the chosen delivery date. It works only with a customer, a
	 * wearer employment with a wearer, and scanByRoute on.
	 */
	protected void fillRouteStopInfoForDate(Date newDate) throws Exception
	{
		Customer customer = srfCustomer.getSelectedCustomer();

		if (customer == null) {
			return;
		}

		if(wearerEmployment == null) {
			return;
		}

		Long wearerID = (wearerEmployment.getWearer() != null) ? wearerEmployment.getWearer().getID() : -1;
		
		if (!(scanByRoute && wearerID != -1))
		{
			return;
		}
			
		// Skips the server call when the date equals the last validated date and a route or stop
		// is already shown.
		if (ABSUtil.compareSQLDates(prevDeliveryDate, newDate) == 0 && 
				(txtRoute != null && !txtRoute.getText().isEmpty() || 
				txtStop != null && !txtStop.getText().isEmpty())) {
			return;
		}
		
		Date prevABSDate = null;
		
		// The lookup starts from newDate, because prevABSDate is always null at this point; the
		// department is -1 when the distribution point or department is missing.
		DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = 
				ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDateWithRouteStopFromWearer(	
				ABSUtil.fromDateToLong(prevABSDate == null ? newDate : prevABSDate), 
				srfCustomer.getSelectedCustomer().getID(),
				(wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null ? 
				wearerEmployment.getDistributionPoint().getDepartment().getID() : -1), 
				2, true, 
				wearerID, -1, true);
		
		fillEndDateRent();

		// When the server plans a different date from the chosen one, the route and stop are
		// cleared instead of showing the plan for another day.
		if (dtoDeliveryDateWithRouteStop.getLplannedOutDate() != ABSUtil.fromDateToLong(newDate)) {
			txtRoute.setText(null);
			txtStop.setText(null);
			txtRoute.setPersistenObjectID(-1);
			txtStop.setPersistenObjectID(-1);
			return;
		}
		
		// A route number is shown only for a route ID above -1, and a stop number only when it is
		// positive; otherwise the fields get an empty string.
		txtRoute.setText("" + (dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() > -1 ? dtoDeliveryDateWithRouteStop.getPlannedOutRouteNumber() : ""));
		txtRoute.setPersistenObjectID(dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() > -1 ? dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() : -1); 
		
		txtStop.setPersistenObjectID(dtoDeliveryDateWithRouteStop.getPlannedOutStopID());
		txtStop.setText("" + (dtoDeliveryDateWithRouteStop.getPlannedOutStopNumber() > 0  ? dtoDeliveryDateWithRouteStop.getPlannedOutStopNumber() : ""));

		// A route ID of 0 or less is logged with the customer, wearer and business unit so that
		// the missing route stop can be traced.
		if (dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() <= 0) {
			ExceptionHandler.addToLog(
							"Cannot determine route stop within procedure " +
							"determinedeldateroutesoil for customerID/wearerID/buID: " +  
							srfCustomer.getSelectedCustomer().getID() + " / " + 
							wearerEmployment.getWearer().getID() + " / " + 
							ABSSettings.getCurrentBusinessUnit().getID());
		}
		
	}
	
	 
	protected Date getNextCustomerDate(long customerID, long wearerID, long plpcID)
	{
		return getNextCustomerDate(customerID, wearerID, plpcID, -1);
	}
	
	
	/**
	 * Returns the next garment delivery date from today. Without a wearer or without route
	 * scanning it uses the customer's plan; otherwise it uses the wearer's route plan and also
	 * fills route and stop. It returns null when no date is planned or when an error was reported
	 * in a dialog.
	 */
	protected Date getNextCustomerDate(long customerID, long wearerID, long plpcID, long departmentID)
	{ 
		try
		{
			Date today = new Date(System.currentTimeMillis());
			if( scanByRoute )
			{
				// The old route and stop are cleared first, so a failed lookup does not leave
				// values from an earlier date.
				txtRoute.setText(null);
				txtStop.setText(null);
				txtRoute.setPersistenObjectID(-1);
				txtStop.setPersistenObjectID(-1); 
			}

			if ((wearerID == -1) || (!scanByRoute)) {
				// normal processing without wearer and stop
				
				return ABSUtil.fromLongToDate(
						ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDate(
								ABSUtil.fromDateToLong(today), 
								customerID, 
								-1, 
								2, 
								true));
			} else {
				//using wearer and stop
				DTODeliveryDateWithRouteStop dtoDeliveryDateWithRouteStop = 
						ProxyAppServer.getInstance().getContractMgr().getNextDeliveryDateWithRouteStopFromWearer(
								ABSUtil.fromDateToLong(today), 
								customerID, 
								departmentID, 
								2, true, 
								wearerID,  -1, true);
				
						
				if (srfCustomer.getSelectedCustomer() != null)
				{
					fillEndDateRent();
					if( scanByRoute )
					{
						txtRoute.setText("" + (dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() > -1 ? dtoDeliveryDateWithRouteStop.getPlannedOutRouteNumber() : ""));
						txtRoute.setPersistenObjectID(dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() > -1 ? dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() : -1);
						txtStop.setPersistenObjectID(dtoDeliveryDateWithRouteStop.getPlannedOutStopID());
						txtStop.setText("" + (dtoDeliveryDateWithRouteStop.getPlannedOutStopNumber() > 0  ? dtoDeliveryDateWithRouteStop.getPlannedOutStopNumber() : ""));

						if (dtoDeliveryDateWithRouteStop.getPlannedOutRouteID() <= 0) {
							ExceptionHandler.addToLog(
											"Cannot determine route stop within procedure " +
											"determinedeldateroutesoil for customerID/wearerID/buID: " +  
											customerID + " / " + 
											wearerID + " / " + 
											ABSSettings.getCurrentBusinessUnit().getID());				}
					}
				}
								
				// A planned date of 0 means no delivery is planned, and null is returned.
				if (dtoDeliveryDateWithRouteStop.getLplannedOutDate() == 0) {
					return null;
				} else {
					return ABSUtil.fromLongToDate(dtoDeliveryDateWithRouteStop.getLplannedOutDate());
				}
			}


		}
		catch(Exception e)
		{
			e.printStackTrace();
			ExceptionHandler.handle(e);
			JOptionPane.showMessageDialog(this, res.getString("msgCannotDet") + "\n" + e.getLocalizedMessage(), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
		}
		return null; // In case of errors
	} 
	
	protected RouteStop getNextRouteStopForCustomer(long customerID, Date date)
	{
		return null;
	}
	
	/**
	 * Assign panel whose validation and scan hooks forward to the outer screen's methods, so that
	 * subclasses of the screen decide how quantities and codes are checked.
	 */
	public class MyAssignIDCodesPanel extends AssignIDCodesPanel
	{
		MyAssignIDCodesPanel(DataEntryFormIC dataEntryFormIC)
		{
			super(true, dataEntryFormIC);
		}
		
		/**
		 * Validates the quantity and shows a MsgDlg if validation fails
		 * Validation: quantity >= 1 
		 * @return true if the quantity is OK
		 */
		protected boolean validateQuantity(long quantity)
		{
			return doValidateQuantity(quantity);
		}

		/**
		 * Validates the idCode and shows a MsgDlg if validation fails
		 * Validation: ID code not exists in existing unique items 
		 * @return true if the ID code is OK
		 */
		protected boolean validateIDCode(ScanEvent e)
		{
			// Cleared before every validation so that a secondary code from an earlier scan cannot
			// be carried over.
			secondaryIDCode = null;
			return doValidateIDCode(e);
		}
		
		/**
		 * Runs the assign checks and moves the focus back to the ID code or quantity field
		 */
		protected boolean processAssign()
		{
			try
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				if( !doProcessAssign() )
				{
					return false;
				}
				
				if (txtIDCode.isEnabled())
				{
					txtIDCode.requestFocus();
				}
				else
				{
					txtQuantity.requestFocus();
				}
				return true;
			}
			finally
			{
				setCursor(Cursor.getDefaultCursor());
			}
		}
		
		public void setTCPIP(boolean buseTCPIP) {
			useTCPIP = buseTCPIP;
		}
			
		public void actionsAfterScanPerformed()
		{
			actionsAfterScanPerformedForIssueGarments();
		}
		
    	protected boolean isUHFSingleRead()
    	{		
    		return JIssueGarments.this.isUHFSingleRead();
    	}
    	
    	protected boolean isCheckChipCodeUnicity()
    	{
    		return JIssueGarments.this.isCheckChipCodeUnicity();
    	}

		public void setScanOrGenerate(int i){
			rbScanOrGenerate.setSelectedValue(i);
		}
		
		/**
		 * Selects option 1 for unique stock, where the ID code field also gets focus, and option 2
		 * otherwise. It then repeats the chip-button setup of initializeSomeDefaults.
		 */
		public void setScanOrGenerate() {
			if (btnGroupFromStock != null) {
				if  (btnGroupFromStock.getSelectedValue() == FromStockRBGroup.UNIQUE_STOCK) {
					this.rbScanOrGenerate.setSelectedValue(1);
					if (panelAssignIDCode != null && panelAssignIDCode.txtIDCode != null) {
						panelAssignIDCode.txtIDCode.requestFocus();
					}								
				} else {
					this.rbScanOrGenerate.setSelectedValue(2);
				}
			}
			
			if (allowChipNowLater>0 && panelAssignIDCode != null) {
				ArrayList<UniqueIdConfiguration> listPrimaryConfig = null;
				ArrayList<UniqueIdConfiguration> listSecondaryConfig = null;
				try {
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("primaryID", 1, true, 9);
					sc.addCondition("packageType", 1, 1, 9);
					sc.addCondition("type", 1, 1, 9);
					sc.addCondition("generateIDCodes", 1, "Y", 9);
					sc.addCondition("businessUnit", 1, ABSSettings.getCurrentBusinessUnit().getID(), 9);
					listPrimaryConfig = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);

					sc = new SelectionCriteria();
					sc.addCondition("primaryID", 1, false, 9);
					sc.addCondition("packageType", 1, 1, 9);
					sc.addCondition("type", 1, 2, 9);
					sc.addCondition("generateIDCodes", 1, "N", 9);
					sc.addCondition("businessUnit", 1, ABSSettings.getCurrentBusinessUnit().getID(), 9);
					listSecondaryConfig = ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
				} catch (Exception e) {
					ExceptionHandler.handle(e);
				}
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setVisible((listPrimaryConfig != null && listSecondaryConfig != null) && (listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0));
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setVisible((listPrimaryConfig != null && listSecondaryConfig != null) && (listPrimaryConfig.size() > 0 && listSecondaryConfig.size() > 0));

				if (rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).isVisible() && fixedAllowChipNowLater) {
					rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setEnabled(false);
					rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setEnabled(false);
					rbChipItems.setSelectedValue(allowChipNowLater);
				}
				else if (rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).isVisible() && !fixedAllowChipNowLater) {
					rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setEnabled(true);
					rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setEnabled(true);
					rbChipItems.setSelectedValue(allowChipNowLater);
				}
				// For non-unique stock, both scan-or-generate buttons are locked on option 2. The
				// default quantity is the pick-list pending quantity, or else ordered minus
				// filled; for example 6 ordered and 2 filled gives 4.
				if (!btnGroupFromStock.isVisible() || btnGroupFromStock.isVisible() && btnGroupFromStock.getSelectedValue() == FromStockRBGroup.NON_UNIQUE_STOCK) {
					panelAssignIDCode.rbScanOrGenerate.getRBButton(1).setEnabled(false);
					panelAssignIDCode.rbScanOrGenerate.getRBButton(2).setEnabled(false);
					panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);
					if (pickListLineOriginID > 0)
						panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
					else
						if  (crtWorkOrderLine != null) 
						panelAssignIDCode.setDefaultQuantity(crtWorkOrderLine.getQuantityOrdered()- crtWorkOrderLine.getQuantityFilled());
				}
			}
			else
			{
				// Without ALLOWCHIPNOWLATER the chip buttons are hidden.
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.CHIPITEMS).setVisible(false);
				rbChipItems.getRBButton(ChipItemsRBBtnGroup.NOTCHIPITEMS).setVisible(false);

			}
		}


	}
	
	protected boolean isUHFSingleRead()
	{
		// Only the first UHF reader configuration is checked.
		return ABSSettings.getUhfReaderConfiguration(0) != null; //only first reader is taken as reference
	}

	protected boolean isCheckChipCodeUnicity()
	{
		// Chip code uniqueness is not checked at this level; subclasses can override this.
		return false;
	}
	
	/**
	 * Asks for confirmation when the quantity exceeds the maximum inventory
	 * or the maximum free of charge quantity of the wearer
	 * @return true if the quantity may be issued
	 */
	protected boolean checkForMaxQtyForNotReplacement(long quantity)
	{
		try
		{
			// Example: circulating 4, substitutes 1, quantity 2 and maximum 5 gives 4 - 1 + 2 = 5
			// <= 5, so no question is asked. Trigger 5 skips the inventory limit and checks the
			// free-of-charge limit instead.
			if( cmbReasonCode.getSelectedItem() == null
					|| ((ReasonCode)cmbReasonCode.getSelectedItem()).getInventoryTrigger() == 6
					|| (wearerInventory.getCircInventory() - wearerInventory.getNumberOfSubstitutes() + quantity <= wearerInventory.getMaxInventory()
							|| ((ReasonCode)cmbReasonCode.getSelectedItem()).getInventoryTrigger() == 5)
					&& (wearerInventory.getFreeOfChargerQty() + quantity <= wearerInventory.getMaxFreeOfCharge()
							|| ((ReasonCode)cmbReasonCode.getSelectedItem()).getInventoryTrigger() != 5) )
			{
				return true;
			}
			
			// The excess in the message does not subtract substitutes: circulating 5, quantity 2
			// and maximum 5 shows 2.
			String message = ((ReasonCode)cmbReasonCode.getSelectedItem()).getInventoryTrigger() != 5
					? res.getString("When_issuing_this") + quantity + res.getString("_the_maximum")
						+ (wearerInventory.getCircInventory() + quantity - wearerInventory.getMaxInventory())
						+ res.getString("_Are_you_sure_")
					: res.getString("When_issuing_this") + quantity + res.getString("_the_maximum_free")
						+ (wearerInventory.getFreeOfChargerQty() + quantity - wearerInventory.getMaxFreeOfCharge())
						+ res.getString("_Are_you_sure_");
			int option = JOptionPane.showConfirmDialog(this, message, res.getString("Question"), 
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if( option == JOptionPane.YES_OPTION )
			{
				return true;
			}
			return false;
		}
		catch(HeadlessException e)
		{
			// Without a display the question cannot be asked, so the quantity is accepted.
			return true;
		}
	}
	
	/**
	 * Runs the quantity checks in order: at least 1, product conversion, maximum inventory, then
	 * the pick-list maximum. It stops at the first failure.
	 */
	protected boolean doValidateQuantity(long quantity)
	{
		// can not be 0 or lower
		if( quantity < 1 )
		{
			JOptionPane.showMessageDialog(this, res.getString("Quantity_shound_be_at"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Clears any unique item from an earlier scan, because a typed quantity is a non-unique
		// issue.
		ui = null;
		
		if( allowIssueConvProduct != 0 && productListPerCustomer != null 
				&& ! checkForProductConversion(productListPerCustomer) )
		{
			return false;
		}
		
	
		if( !checkForMaxQtyForNotReplacement(quantity) )
		{
			return false;
		}
		
		if( (maxQtyAllowed >= 0) && ( quantity > maxQtyAllowed ) )
		{
			JOptionPane.showMessageDialog(this, res.getString("msgQtyMoreThanPicked"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			return false;		
		}
		return true;
	}	
	
	/**
	 * Checks if a new garment with the scanned idCode can be issued and 
	 * shows a MsgDlg if validation fails
	 * Validation: a row must be selected, the ID code configuration must be valid
	 * and the ID code must not exist yet in the unique items
	 * @return true if the ID code is OK
	 */ 
	protected boolean doValidateIDCodeConsideredNew(ScanEvent e) throws Exception
	{
		
		if( wearerInventory == null )
		{
			JOptionPane.showMessageDialog(this, res.getString("msgNo_row_selected_"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			return false;
		} 
		
		boolean isRag = ProxyAppServer.getInstance().getScanMgr().isRag(e.getIDCode());
		
		// A code the scan manager reports as rag needs a primary configuration. Any other code
		// needs a non-generating primary configuration or an allowed secondary one.
		if ((!isRag && !panelAssignIDCode.isPrimaryNOTGenerationConfigurationOk() && !isAllowSecondaryConfigurationForScanning()) || 
				(isRag && !panelAssignIDCode.isPrimaryConfigurationOk()))
		{
			panelAssignIDCode.showErrorPanel();
			JOptionPane.showMessageDialog(this, res.getString("ID_Code_2"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			panelAssignIDCode.showNormalPanel();
			return false;
			
		}
				
		if( ProxyAppServer.getInstance().getScanMgr().existsUniqueItem(processBusinessUnitID, e.getIDCode(), false))
		{
			panelAssignIDCode.showErrorPanel();
			JOptionPane.showMessageDialog(this, res.getString("ID_Code_already"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			panelAssignIDCode.showNormalPanel();
			return false;
		}
	
		return true;
	}
	
	/**
	 * Checks if garment with the idCode scanned can be Issued 
	 * Validation Issued from stock:
	 * 		if IDCode exists in Unique items for (customer, debtor, masteraccount, commoncustomer, othercustomer)
	 * Validation Issued directly
	 * 		if IDCode not exists in Unique items consider NEW
	 * Shows a MsgDlg if validation fails
	 * @return true if the ID code is OK
	 */ 
	protected boolean doValidateIDCode(ScanEvent e)
	{
		if( direct )
		{
			return doValidateIDCode_Direct(e); 	 
		} 
		boolean existingCodeOK = doValidateIDCode_ForStock(e);
		
		// the ID code was not found in unique stock: switch to non unique stock and accept it
		if (! existingCodeOK && IDCodeNotFound) {
			displayErrorForValidateIDCode_ForStock = false;
			IDCodeNotFound = false;
			btnGroupFromStock
			.setSelectedValue(FromStockRBGroup.NON_UNIQUE_STOCK);
			return true;
		}
		
		return existingCodeOK;
	}
	/**
	 * A secondary configuration may be scanned only with the ASSIGNCHIP module, ALLOWCHIPNOWLATER
	 * at 0, and a valid secondary generation configuration in the assign panel. A failed module
	 * check counts as absent.
	 */
	protected boolean isAllowSecondaryConfigurationForScanning() {
		
		boolean assignChipModule = false;
		try {
			assignChipModule = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ASSIGNCHIP");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
			assignChipModule = false;
		}
		return assignChipModule && allowChipNowLater==0 && panelAssignIDCode.isSecondaryGenerationConfigurationOk();
	}

	/**
	 * Checks a scanned code for issue from stock. For unique stock it looks the item up across the
	 * customer's related accounts and applies picking, secondary-ID and stock-room checks;
	 * otherwise it treats the code as new. Both paths then check phase-out, free-of-charge and
	 * maximum inventory.
	 */
	protected boolean doValidateIDCode_ForStock(ScanEvent e) 
	{
		
		try
		{
			// Cleared first so that a failed scan leaves no item behind for doProcessAssign.
			ui = null;
			if( !e.isScanOk() )
			{
				return false;
			}
			
			if( allowIssueConvProduct != 0 && productListPerCustomer != null 
					&& ! checkForProductConversion(productListPerCustomer) )
			{
				return false;
			}
			if( !direct && btnGroupFromStock.getSelectedValue() != FromStockRBGroup.NON_UNIQUE_STOCK ) 
			{
				// A code whose configuration type is 2 is looked up with the third-from-last flag
				// false, others with it true.
				boolean isChipCode = ProxyAppServer.getInstance().getScanMgr().getIDCodeConfigurationTypeForProduct(e.getIDCode(), processBusinessUnitID) == 2;
				ui = ProxyAppServer.getInstance().getScanMgr().getUniqueItemFromUniqueStock(e.getIDCode(),
						customer.getID(), customer.getDebtor().getID(), customer.getMasterAccount().getID(), customer.getCommonCustomer() != null ? customer.getCommonCustomer().getID() : -1,
								customer.getOtherCustomer() != null ? customer.getOtherCustomer().getID() : -1, !isChipCode, false);
				
				boolean isRegisterPickingFromStock = false;
				if (ui.getUniqueItemFixedInfo().getStockRoomLocation() != null)
					isRegisterPickingFromStock = ui.getUniqueItemFixedInfo()
							.getStockRoomLocation().getStockRoom()
							.isRegisterPickingFromStock();
				// For a stock room that registers picking: with CONFIRMPICKNOSCAN 0, an item
				// without status code 25 needs a confirmation. With 1, an item without status code
				// 10 is refused.
				if (isRegisterPickingFromStock && confirmPickNoScan == 0 && !ui.getStatus().getCode().equals("25"))
				{
					int option = JOptionPane.showConfirmDialog(this, res.getString("msgGarmentNotPicked"), res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (option != JOptionPane.YES_OPTION) return false;
				}
				if (isRegisterPickingFromStock && confirmPickNoScan == 1 && !ui.getStatus().getCode().equals("10"))
				{
					JOptionPane.showMessageDialog(this, res.getString("ID_Code_not_on_stock"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
				// Subclass hook that can reject an item that matches no open line; the item is
				// then dropped.
				if( ! foundLine(ui))
				{
					ui = null;
					return false;
				}
				
				// Prompts for a secondary ID when the item has none and SECONDARYIDCODE requires
				// one. A dialog result below 1 refuses the scan.
				if (ABSUtil.isEmpty(ui.getSecondaryID())
						&& (
						((settingSecondaryIDCode == 1)
						&& (wearerInventory != null) && (wearerInventory.getWearerEmployment() != null) && (wearerInventory.getWearerEmployment().getGarmentDispenser() != null))
						|| (settingSecondaryIDCode == 2)
						)
						) {
					
					if (addSecondaryID(ui,false) < 1) return false;
				}
			 
				// A passively recorded product must have a stock-room location. With wearer
				// inventory in use, a stock room showing no free unique stock needs a
				// confirmation.
				if( ui.getProduct().isRecordPassiveStock() )
				{
					if( ui.getUniqueItemFixedInfo().getStockRoomLocation() == null )
					{
						JOptionPane.showMessageDialog(panelAssignIDCode, res.getString("msgStockRoomL"),
								res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
					
					if( useWInv )
					{ 
						StockRoomLocation srl = (StockRoomLocation)ProxyAppServer.getInstance().getStockRoomMgr().genericLoad(
								ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), StockRoomLocation.class);
						if( ProxyAppServer.getInstance().getStockRoomMgr().getAvailableUniqueStockQuantity(srl.getStockRoom().getID(),
								ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getUniqueItemFixedInfo().getQualityGrade().getID(),
								ui.isCustomerOwned(), ui.getRelatedCustomer() == null ? -1 : ui.getRelatedCustomer().getID(), 
								( ! ui.isStockWithStandardSize() ), true)
								<= 0)
						{
							int option = JOptionPane.showConfirmDialog(this, res.getString("msgReservedStock"), res.getString("Question"),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
							if( option != JOptionPane.YES_OPTION )
							{
								return false;
							}
						}
					}
				}
			}
			else  // From stock and NOT unique stock
			{
				// On non-unique stock the code must be new: a row must be selected unless this is
				// the unique issue form, an ID configuration must fit, and the code must not exist
				// yet.
				if( !uniqueIssueForm && wearerInventory == null ) 
				{
					JOptionPane.showMessageDialog(this, res.getString("msgNo_row_selected_"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					return false;
				}	
				// checks for required generation configurations
				if (!panelAssignIDCode.isPrimaryNOTGenerationConfigurationOk() && !isAllowSecondaryConfigurationForScanning())
				{
					panelAssignIDCode.showErrorPanel();
					JOptionPane.showMessageDialog(this, res.getString("ID_Code_2"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					panelAssignIDCode.showNormalPanel();
					return false;
					
				}

				if( ProxyAppServer.getInstance().getScanMgr().existsUniqueItem(processBusinessUnitID, e.getIDCode(), false))
				{
					panelAssignIDCode.showErrorPanel();
					JOptionPane.showMessageDialog(this, res.getString("ID_Code_already"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					panelAssignIDCode.showNormalPanel();
					return false;
				}
			}
						
			// The maximum-inventory question is skipped when a JWOIssueGarments replacement has
			// started or its work order is a replacement.
			boolean skipCheckMaxInventory = absPresentationObject instanceof JWOIssueGarments
					&& ((JWOIssueGarments) absPresentationObject)
							.isReplaceStarted();
			boolean isReplacementWO = absPresentationObject instanceof JWOIssueGarments
					&& (((JWOIssueGarments) absPresentationObject)
							.getCurrentObject() instanceof WorkOrder)
					&& ((WorkOrder) ((JWOIssueGarments) absPresentationObject)
							.getCurrentObject()).isReplacement();
			
			// A conversion found for the issued product (or the chosen substitute) only skips the
			// maximum-inventory question. Lookup failures are ignored.
			ProductConversion pc = null;

			try {
				long prod_id = ui != null ? ui.getProduct().getID()
						: wearerInventory.getProduct().getID();
				prod_id = substitute && substituteProduct != null ? substituteProduct
						.getProduct().getID() : prod_id;
				// check if it exists a phasing out
				pc = ProxyAppServer
						.getInstance()
						.getGarmentMgr()
						.getProductConversionForMoveWearer(customer.getID(),
								prod_id,
								0,
								false);
				skipCheckMaxInventory = pc != null ? true
						: skipCheckMaxInventory;
			} catch (Exception e1) {
			}
			// The phase-out check that blocks the issue uses the work order's conversion when a
			// work order is known; otherwise it uses the conversion for moving the wearer.
			try {
				long prod_id = -1;
				Object gridSelectedObject = tablePanel.getSelectedObject();
				if (gridSelectedObject != null) {
					if (gridSelectedObject instanceof WorkOrderLine) {
						prod_id = ((WorkOrderLine) gridSelectedObject)
								.getProduct().getID();
					} else if (gridSelectedObject instanceof WearerInventory) {
						prod_id = ((WearerInventory) gridSelectedObject)
								.getProduct().getID();
					}
				}
				
				prod_id = ui != null ? ui.getProduct().getID()
						: prod_id;
				
				long workorder_id = -1;
				// Work order screens supply the work order ID; for other screens it stays -1.
				if (this instanceof JWOIssueGarments)
					workorder_id = ((WorkOrder) (((JWOIssueGarments) this)
							.getWorkOrderSearchField().getPersistentObject()))
							.getID();

				if (this instanceof JIssueWorkOrder)
					workorder_id = ((WorkOrder) (((JIssueWorkOrder) this)
							.getWorkOrderSearchField().getPersistentObject()))
							.getID();
				
				// check if it exists a phasing out
				if (workorder_id > 0) {
					pc = ProxyAppServer
							.getInstance()
							.getGarmentMgr()
							.getProductConversionWO(customer.getID(),
									prod_id, workorder_id);
				} else {
				
				pc = ProxyAppServer
						.getInstance()
						.getGarmentMgr()
						.getProductConversionForMoveWearer(customer.getID(),
								prod_id, 2,
								true);
				}
				// A phased-out product is refused, the not-found message is re-armed, and any
				// substitute is cleared.
				if ( pc != null ) {
					JOptionPane.showMessageDialog(getPresentation(),
							res.getString("msgPhasedOutNotIssue"),
							res.getString("Error1"),
							JOptionPane.ERROR_MESSAGE);
					displayErrorForValidateIDCode_ForStock = true;
					clearSubstituteProductSize();
					return false;

				}
			} catch (Exception e1) {
			}

			// For free-of-charge issues only the free-of-charge limit is checked, and the
			// maximum-inventory question below is not reached.
			if( !uniqueIssueForm && txtStartDateDescription.isVisible() ) // free of charge
			{
				if( wearerInventory.getFreeOfChargerQty() >= wearerInventory.getMaxFreeOfCharge() )
				{
					int option = JOptionPane.showConfirmDialog(this, res.getString("Maximum_free"), 
							res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					return option == JOptionPane.YES_OPTION;
				}
				return true;
			}
			
			// more than probably maxInventory (if constraint)
			if( !uniqueIssueForm && (wearerInventory.getCircInventory() - wearerInventory.getNumberOfSubstitutes()) >= wearerInventory.getMaxInventory() 
					&& !skipCheckMaxInventory // priority to new and completed scanning to replace with seconds or to replace change item
					&& !isReplacementWO) // workOrder is replacement
			{
				int option = JOptionPane.showConfirmDialog(this, res.getString("Maximum_inventory_is"), 
							res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				return option == JOptionPane.YES_OPTION;
			}
			return true;
			
		}
		catch(NoDataFoundException ex)
		{
			panelAssignIDCode.showErrorPanel();
			IDCodeNotFound = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (displayErrorForValidateIDCode_ForStock) {
						JOptionPane.showMessageDialog(getPresentation(), res
								.getString("ID_Code_does_not"), res
								.getString("Error1"), JOptionPane.ERROR_MESSAGE);
						displayErrorForValidateIDCode_ForStock = true;
					}
				}
			});
			panelAssignIDCode.showNormalPanel();
			return false;
		}
		catch(ScanException ex)
		{
			panelAssignIDCode.showErrorPanel();
			JOptionPane.showMessageDialog(this, ex.getMessage(), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			panelAssignIDCode.showNormalPanel();
			return false;
		}
		catch( Exception ex )
		{
			try {
				boolean overAll = ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
				
				boolean hasCentralStockRoom = ProxyAppServer.getInstance().hasModule(
						ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
				
				if( (isUniqueIssueForm() && !overAll) || overAll || hasCentralStockRoom ) {
					ABSResourceBundle resPersistence = ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res");
					
					if(ex.getMessage().contains(resPersistence.getString("msgConnectedBU"))){
						return true;
					}
				}
			} catch (Exception e1) {}
			
			ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));
			return false;
		}
		
	} // end of doValidateIDCode_ForStock

	// to extend-overwrite
	protected boolean foundLine(UniqueItem ui)
	{
		return true;
	}

	protected JABSPresentationObject getPresentation()
	{
		return this;
	}

	// issuing directly all gars are new
	protected boolean doValidateIDCode_Direct(ScanEvent e)
	{
		try
		{ 
			
			ProductConversion pc = null;
			
			pc = null;

			try {
				long prod_id = wearerInventory.getProduct()
						.getID();
				pc =ProxyAppServer
						.getInstance()
						.getGarmentMgr()
						.getProductConversionForMoveWearer(customer.getID(),
								prod_id, 2,
								true);
				// A conversion for moving the wearer blocks the direct issue. Lookup errors are
				// ignored.
				if (pc != null) {
					JOptionPane.showMessageDialog(this,
							res.getString("msgPhasedOutNotIssue"),
							res.getString("Error1"),
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
			} catch (Exception e1) {
			}
			
			if( allowIssueConvProduct != 0 
					&& productListPerCustomer != null 
					&& ! checkForProductConversion(productListPerCustomer) )
			{ 
				return false;
			}
			ui = null;
			
            if( !e.isScanOk() )
            {
                return false;
            }
                        			
			boolean normalDirectIssue = true;
        	 
			if (allowSubstitute) // system Setting
       		{
				
				// Searching first for possible substitute of the idCode
	       		try
	       		{
					// Each branch that finds the item returns before the checks below, so a found
					// item never reaches the max-inventory question.
					ui = ProxyAppServer.getInstance().getScanMgr().getUniqueItemFromUniqueStock(e.getIDCode(),
							customer.getID(), customer.getDebtor().getID(), customer.getMasterAccount().getID(), customer.getCommonCustomer() != null ? customer.getCommonCustomer().getID() : -1,
									customer.getOtherCustomer() != null ? customer.getOtherCustomer().getID() : -1, false, false);
					// the ID code was found in unique stock, so this is not a normal direct issue
					normalDirectIssue = false;
					if( ! foundLine(ui) )
					{
						return false;
					}
					if (ABSUtil.isEmpty(ui.getSecondaryID())
							&& (
							((settingSecondaryIDCode == 1)
							&& (wearerInventory != null) && (wearerInventory.getWearerEmployment() != null) && (wearerInventory.getWearerEmployment().getGarmentDispenser() != null))
							|| (settingSecondaryIDCode == 2)
							)
							) {
						if (addSecondaryID(ui,false) < 1) 
							return false;
					}
					return doValidateIDCodeConsideredNew(e);
	       		}
	       		catch(NoDataFoundException ex)
	       		{
	       			// valid from substituteDlg: IDCode exists in substitute dialog (as generated)
	       			
	       			if (substitute && substituteFromSubstProdDlg)
	       			{
	       				panelAssignIDCode.showErrorPanel();
	       				SwingUtilities.invokeLater(new Runnable() {
	    					public void run() {
	    						if (displayErrorForValidateIDCode_ForStock) {
	    							JOptionPane.showMessageDialog(
	    									getPresentation(), res
	    											.getString("ID_Code_does_not"),
	    									res.getString("Error1"),
	    									JOptionPane.ERROR_MESSAGE);
	    							displayErrorForValidateIDCode_ForStock = true;
	    						}
	    					}
	    				});
	    				panelAssignIDCode.showNormalPanel();
	       				return false;
	       			}
	       		}
                
       		}
			
			if( ui !=  null && ABSUtil.isEmpty(ui.getSecondaryID())
				&& ((
					((settingSecondaryIDCode == 1)
						&& (wearerInventory != null) && (wearerInventory.getWearerEmployment() != null) && (wearerInventory.getWearerEmployment().getGarmentDispenser() != null))
						|| (settingSecondaryIDCode == 2)
						)
				)
			   ) {
				
				UniqueItemNonPool uinp = new UniqueItemNonPool(ui.getID());
				uinp.setPrimaryID(e.getIDCode());
				uinp.setBusinessUnit(ui.getBusinessUnit());
				if (addSecondaryID(uinp,false) < 1) 
					return false;
			} 
			if (normalDirectIssue && !doValidateIDCodeConsideredNew(e)) {
				return false;
			}
			
			// With no unique item and a secondary ID required, the dialog is opened with
			// insertLater true, so a new item carries the scanned primary code and the code is
			// stored in secondaryIDCode.
			if (ui == null
					&& ((
					((settingSecondaryIDCode == 1)
						&& (wearerInventory != null) && (wearerInventory.getWearerEmployment() != null) && (wearerInventory.getWearerEmployment().getGarmentDispenser() != null))
						|| (settingSecondaryIDCode == 2)
						)
				)) {
				if (addSecondaryID(ui,true) < 1) 
					return false;
			}
			
			boolean skipCheckMaxInventory = absPresentationObject instanceof JWOIssueGarments
					&& ((JWOIssueGarments) absPresentationObject)
							.isReplaceStarted();
			boolean isReplacementWO = absPresentationObject instanceof JWOIssueGarments
					&& (((JWOIssueGarments) absPresentationObject)
							.getCurrentObject() instanceof WorkOrder)
					&& ((WorkOrder) ((JWOIssueGarments) absPresentationObject)
							.getCurrentObject()).isReplacement();
			try {
				long prod_id = ui != null ? ui.getProduct().getID()
						: wearerInventory.getProduct().getID();
				prod_id = substitute && substituteProduct != null ? substituteProduct
						.getProduct().getID() : prod_id;
				// check if it exists a phasing out
				pc = ProxyAppServer
						.getInstance()
						.getGarmentMgr()
						.getProductConversionForMoveWearer(customer.getID(),
								prod_id,
								0,
								false);
				skipCheckMaxInventory = pc != null ? true
						: skipCheckMaxInventory;
			} catch (Exception e1) {
			}
			
			// For free-of-charge issues only the free-of-charge limit is checked; the unique issue
			// form skips it.
			if( txtStartDateDescription.isVisible() ) // free of charge 
			{
				if( !uniqueIssueForm && wearerInventory.getFreeOfChargerQty() >= wearerInventory.getMaxFreeOfCharge() )
				{
					int option = JOptionPane.showConfirmDialog(this, res.getString("Maximum_free"), 
							res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					return option == JOptionPane.YES_OPTION;
				}
				return true;
			}

			// more than maxInventory (if constraint)
			if( !uniqueIssueForm && (wearerInventory.getCircInventory() - wearerInventory.getNumberOfSubstitutes()) >= wearerInventory.getMaxInventory()
					&& !skipCheckMaxInventory // priority to new and completed scanning to replace with seconds or to replace change item
					&& !isReplacementWO) // workOrder is replacement  
			{
				int option = JOptionPane.showConfirmDialog(this, res.getString("Maximum_inventory_is"), 
							res.getString("Question"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				return option == JOptionPane.YES_OPTION;
			}

			return true;				
		}
		catch(ScanException ex)
		{
			panelAssignIDCode.showErrorPanel();
            ABSResourceBundle res1 = ABSResourceBundle.getBundle("ServerMessages_Res");
            // On the unique issue form, the server's not-accepted message is replaced by this
            // screen's direct-issue text.
            JOptionPane.showMessageDialog(this, uniqueIssueForm && ex.getMessage().contains(res1.getString("msgGarm_not_accepted0")) ? res.getString("ID_Code_already_direct") : ex.getMessage(), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			panelAssignIDCode.showNormalPanel();
			return false;
		} 
		catch( Exception ex )
		{
			
			try {
				boolean overAll = ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
				
				boolean hasCentralStockRoom = ProxyAppServer.getInstance().hasModule(
						ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
				
				if((isUniqueIssueForm() && !overAll) || overAll || hasCentralStockRoom) {
			  		
					ABSResourceBundle resPersistence = ABSResourceBundle.getBundle("PersistenceDelegateMessages_Res");  		
		    		if(ex.getMessage().contains(resPersistence.getString("msgConnectedBU"))) {
		    			return true;
		    		}
				}
			} catch (Exception e1) {
			}
	
        	ABSResourceBundle res1 = ABSResourceBundle.getBundle("ServerMessages_Res");
        	
            // Only the unique-item-not-found server message accepts the code; every other error is
            // shown and refuses it.
            if(! ex.getMessage().equals(res1.getString("msgUINotFoundInDB"))){
            	
	            JOptionPane.showMessageDialog(this, ex.getMessage(), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
	            return false;
            }
            
			return true;
		}
	}
	
	/**
	 * Checks if at least one modification exist
	 * @return boolean
	 */
	protected boolean oneModificationExist()
	{
		for(int i = 0 ; i < NO_REQUIRED_FIELDS; i++)
		{
			if( allModifications[i] != null )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Last checks before assigning: the start-rent date must match the chosen option. With
	 * CONFIRMPICKNOSCAN 1 and a pick list, differences in grade or stock type between the issue
	 * and the pick list must be confirmed.
	 */
	protected boolean doProcessAssign()
	{
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Date today = new Date(System.currentTimeMillis());
			Date newDate = dfStartDateRent.getSQLDate();
			if( cmbStartRent.getSelectedOption() == StartRentRBGroup.FUTURE_DATE )
			{
				// A future start must not be before today. The date is reset to today, the end
				// date is recalculated and not allowed before the entered date, and the user must
				// try again.
				if( ABSUtil.compareSQLDates(today, newDate) > 0 )
				{
					JOptionPane.showMessageDialog(dfStartDateRent, res.getString("Date_should_be1") + ABSUtil.getDefaultDateFormat().format(today), 
							res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					
					dfStartDateRent.setDate(today);
					
					fillEndDateRent();
					if( ABSUtil.compareSQLDates(dfEndDateRent.getSQLDate(), newDate) < 0 )
					{
						dfEndDateRent.setDate(newDate);
					}

					dfStartDateRent.requestFocus();
					return false;
				}
			}
			else if( cmbStartRent.getSelectedOption() == StartRentRBGroup.PAST_DATE )
			{
				// A past start must not be after today; the same reset and recalculation follow.
				if( ABSUtil.compareSQLDates(today, newDate) < 0 )
				{
					JOptionPane.showMessageDialog(dfStartDateRent, res.getString("Date_should_be3") + " " + ABSUtil.getDefaultDateFormat().format(today), 
							res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					
					dfStartDateRent.setDate(today);
					
					fillEndDateRent();
					if( ABSUtil.compareSQLDates(dfEndDateRent.getSQLDate(), newDate) < 0 )
					{
						dfEndDateRent.setDate(newDate);
					}
					
					dfStartDateRent.requestFocus();
					return false;
				}
			}
			reference = 0;
			// Without CONFIRMPICKNOSCAN 1, the pick-list comparison is skipped and the assign goes
			// ahead.
			if( !(confirmPickNoScan == 1) )
				return true;
			if ( pickListLineOriginID > 0 && pll != null )
			{
				String message = "";
				// For a scanned unique item: a grade different from the reservation sets reference
				// 1. Otherwise a non-unique pick sets 4. A pick with stock type 2 and existing
				// modifications sets 5, and a pick with stock type 3 and no modifications sets 6.
				if ( ui != null && ui.getUniqueItemFixedInfo() != null)
				{
					if( originalQualityGrade != null && originalQualityGrade.getID() != pll.getStockReservationPerGrade().getQualityGrade().getID() )
					{
						message = res.getString("msgPickedGrade") +" "+ originalQualityGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + " " +  pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections"); 
						reference = 1;
					}
					else if( pll.getStockType() == 1)
					{
						message = res.getString("msgPickedStockType") + " (unique) " + res.getString("msgDoNotMatchStockType") + " (not unique) " + "." + "\n" + res.getString("msgStockCorrections");
						reference = 4;
					}
					else
					{
						try
						{
							long numModif = ProxyAppServer.getInstance().getScanMgr().getNoOfExistingModifications(ui.getID());
							if( pll.getStockType() == 2 && numModif >= 1 )
							{
								message = res.getString("msgPickedStockType") + " " + res.getString("msgStoreModification") + 
								" " + res.getString("msgDoNotMatchStockType") + " " + res.getString("msgStoreStandardSize") + 
								".\n" + res.getString("msgStockCorrections");
								reference = 5;
							}
							if( pll.getStockType() == 3 && numModif <= 0 )
							{
								message = res.getString("msgPickedStockType") + " " + res.getString("msgStoreStandardSize") + 
								" " + res.getString("msgDoNotMatchStockType") + " " + res.getString("msgStoreModification") + 
								".\n" + res.getString("msgStockCorrections");
								reference = 6;
							}
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleWithDialog(ex, ex.getMessage());
						}
							
					}
				}
				else
				{
					if( btnGroupFromStock.getSelectedValue() == FromStockRBGroup.NON_UNIQUE_STOCK )
					{
						// The grade being issued is the selected one, or the line's requested
						// grade when none is selected.
						QualityGrade requestedGrade = cmbQualityGrade != null && ((QualityGrade)cmbQualityGrade.getSelectedItem()) != null ? ((QualityGrade)cmbQualityGrade.getSelectedItem()) : crtWorkOrderLine.getRequestedGrade();
						int option = JOptionPane.showOptionDialog(this, res.getString("msgGrade") + " " +
								(pll.getStockReservationPerGrade() != null && pll.getStockReservationPerGrade().getQualityGrade() != null ? pll.getStockReservationPerGrade().getQualityGrade().getCode() : " ") + " " +
										res.getString("msgIssuingGrade") + " " + requestedGrade.getCode() + res.getString("msgSure"), res
								.getString("Question"), JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE, null,
								null, null);
						// showOptionDialog returns 1 for the No button here, which stops the
						// assign.
						if (option == 1)
							return false;

					    // A non-unique pick with a different grade sets reference 7. A unique or
					    // customer-related pick sets 2 for the same grade and 3 for a different
					    // grade.
					    if( pll != null && pll.getStockType() == 1 )
            			{
            				// nu pll and nu selected + different grade
            				if( pll.getStockReservationPerGrade().getQualityGrade().getID() != requestedGrade.getID() )
            				{
            					message = res.getString("msgPickedGrade") +" "+ requestedGrade.getCode() + " " + res.getString("msgDoNotMatchGrade") + 
								" " +  pll.getStockReservationPerGrade().getQualityGrade().getCode() + ".\n" + res.getString("msgStockCorrections"); 								
								reference = 7;
            				}
            			}
					    if( pll != null  ) 
						{
							if(  pll.getStockType() > 1  ) // pick Unique or cust.rel.
							{
								if( pll.getStockReservationPerGrade().getQualityGrade().getID() == requestedGrade.getID() )
								{
									// we pick unique but issue nonunique of the same requested grade
									message = new StringBuilder().append(res.getString("msgPickedStockType")).append(" (not unique) ").append(res.getString("msgDoNotMatchStockType")).append(" (unique) " ).append(".").append("\n").append(res.getString("msgStockCorrections")).toString();
									reference = 2;
								}							
								else 
								{
									// we pick unique but issue nonunique FROM DIFFERENT grade
									message = new StringBuilder().append(res.getString("msgPickedGrade")).append(" ").append(
									requestedGrade.getCode()).append(" ").append(res.getString("msgAndStockType")).append(" (not unique) ").append(res.getString("msgDoNotMatchGrade")).append(" ").append(
									pll.getStockReservationPerGrade().getQualityGrade().getCode()).append(" ").append(res.getString("msgAndStockType")).append(" (unique) ").append(".").append("\n").append(res.getString("msgStockCorrections")).toString();
									reference = 3;
							    }
							}
						}
					}
				}
				if ( reference > 0)
				{
					int option = JOptionPane.showOptionDialog(this, message, res
						.getString("Question"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null,
						null, null);
					// Only the No button (1) stops the assign; Yes or closing the dialog lets it
					// go ahead.
					if (option != 1) return true;
					return false;
				}
			}
		}
		finally
		{
			setCursor(Cursor.getDefaultCursor());
		}
		
		return true;
	}

	
	//ABSProcessListener
	public void processFinished()
	{
		
	}

	public void processStarted()
	{
		
	}
    
    /**
     * Option model for the start-rent combo. Values 1 to 5 are the start options and 0 is the N/A
     * entry, which is always hidden.
     */
    public static class StartRentRBGroup extends ABSRBBtnGroupModel 
    {
    	ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
    	
    	final static int ISSUED_DATE = 1;
    	final static int AT_DELIVERY = 2;
    	final static int IN_USE = 3; 
    	final static int FUTURE_DATE = 4;
    	final static int PAST_DATE = 5;
    	
    	boolean add1ByDefault = false; 
    	boolean isSTARTRENT1TODAYa;
    	boolean isSTARTRENT2ATDELIVERYa;
    	boolean isSTARTRENT3INUSEa;
    	boolean isSTARTRENT4FUTUREDATEa;
    	boolean isSTARTRENT5PASTDATEa;
    	
    	int defaultStartRentCmb = 1; 
    	
    	public StartRentRBGroup() 
    	{
    		initOptAndValues();
    	}
    	 
		protected void initOptAndValues() {
			optionValues = new int[6];
			optionText = new String[6];

			optionValues[0] = ISSUED_DATE;
			optionText[0] = res.getString("DayOfIssue"); 
			optionValues[1] = AT_DELIVERY;
			optionText[1] = res.getString("At_Delivery");
			optionValues[2] = IN_USE;
			optionText[2] = res.getString("In_Use");  
			optionValues[3] = FUTURE_DATE;
			optionText[3] = res.getString("Future_date");
			optionValues[4] = PAST_DATE;
			optionText[4] = res.getString("Past_date");
			
			optionValues[5] = 0;
			optionText[5] = res.getString("lblNA");
		}

    	
    	public StartRentRBGroup(JComponent parent) 
    	{
    		this(parent, false);
    	}
    	    	
    	/**
    	 * add1ByDefault keeps the issue-date option visible even when STARTRENT1TODAY is off.
    	 */
    	public StartRentRBGroup(JComponent parent, boolean add1ByDefault) 
    	{
    		this.add1ByDefault = add1ByDefault;
    		initOptAndValues();
		}
       	
		/**
		 * Uses the statics once defaultStartRent is loaded. Otherwise it reads the settings itself
		 * and applies the same fallback to the issue date for a default that is switched off. If
		 * the read fails, the combo keeps default 1 and hides every option that the failed read
		 * left false.
		 */
		public JABSOptionsComboBox createComboBox()
    	{   
    		JABSOptionsComboBox cmb = super.createComboBox();

    		try 
    		{
    			if( defaultStartRent != -1 )
    			{
    				defaultStartRentCmb = defaultStartRent;
    				isSTARTRENT1TODAYa = isSTARTRENT1TODAY;
    				isSTARTRENT2ATDELIVERYa = isSTARTRENT2ATDELIVERY;
    				isSTARTRENT3INUSEa = isSTARTRENT3INUSE;
    				isSTARTRENT4FUTUREDATEa = isSTARTRENT4FUTUREDATE;
    				isSTARTRENT5PASTDATEa = isSTARTRENT5PASTDATE;
    			}
        		else
        		{
        			defaultStartRentCmb = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTSTARTRENT");
        			isSTARTRENT1TODAYa = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT1TODAY");
        			isSTARTRENT2ATDELIVERYa = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT2ATDELIVERY");
        			isSTARTRENT3INUSEa = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT3INUSE");
        			isSTARTRENT4FUTUREDATEa = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT4FUTUREDATE");
        			isSTARTRENT5PASTDATEa = ProxyAppServer.getInstance().getBooleanSettingValue("STARTRENT5PASTDATE");
        			
        			if( (defaultStartRentCmb == AT_DELIVERY && !isSTARTRENT2ATDELIVERYa) 
        					|| (defaultStartRentCmb == IN_USE && !isSTARTRENT3INUSEa)
        					|| (defaultStartRentCmb == FUTURE_DATE && !isSTARTRENT4FUTUREDATEa)
        					|| (defaultStartRentCmb == PAST_DATE && !isSTARTRENT5PASTDATEa)
        				)
        			{
        				defaultStartRentCmb = ISSUED_DATE; 
        			}
        		}
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, res.getString("Error1"));
			}

    		cmb.setOptionVisible(0, false);
    		
    		cmb.setOptionVisible(StartRentRBGroup.ISSUED_DATE, isSTARTRENT1TODAYa || add1ByDefault);
    		cmb.setOptionVisible(StartRentRBGroup.AT_DELIVERY, isSTARTRENT2ATDELIVERYa);
    		cmb.setOptionVisible(StartRentRBGroup.IN_USE, isSTARTRENT3INUSEa);

    		cmb.setOptionVisible(StartRentRBGroup.FUTURE_DATE, isSTARTRENT4FUTUREDATEa);
    		cmb.setOptionVisible(StartRentRBGroup.PAST_DATE, isSTARTRENT5PASTDATEa);
    		cmb.setDefaultOptionValue(defaultStartRentCmb);
    		
    		return cmb;
    		
    	}	
    }
    
	/**
	 * Sets option visibility from the static flags alone; unlike createComboBox, it never forces
	 * the issue-date option visible.
	 */
	protected void setDefaultOptionVisible_StartRent() 
	{ 
        cmbStartRent.setOptionVisible(0, false);
        cmbStartRent.setOptionVisible(StartRentRBGroup.ISSUED_DATE, isSTARTRENT1TODAY);
		cmbStartRent.setOptionVisible(StartRentRBGroup.AT_DELIVERY, isSTARTRENT2ATDELIVERY);
		cmbStartRent.setOptionVisible(StartRentRBGroup.IN_USE, isSTARTRENT3INUSE);

		cmbStartRent.setOptionVisible(StartRentRBGroup.FUTURE_DATE, isSTARTRENT4FUTUREDATE);
		cmbStartRent.setOptionVisible(StartRentRBGroup.PAST_DATE, isSTARTRENT5PASTDATE);
	}    
    
    
    private static class DeliveryTypeRBGroup extends ABSRBBtnGroupModel 
    {
    	ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
    	
    	public DeliveryTypeRBGroup() 
    	{
        	optionValues = new int[2];
        	optionText = new String[2];

        	optionValues[0] = DELIVERY_STOCKROOM;
        	optionText[0] = res.getString("Direct_Stockroom");

        	optionValues[1] = DELIVERY_OUTSCAN;
        	optionText[1] = res.getString("Outscan_Later");
    	}
    }
    

    private static class FromStockRBGroup extends ABSRBBtnGroupModel 
    {
    	ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
    	
    	private static final int NON_UNIQUE_STOCK = 1;
    	private static final int UNIQUE_STOCK = 2;
    	
    	public FromStockRBGroup() 
    	{
        	optionValues = new int[2];
        	optionText = new String[2];

        	optionValues[0] = NON_UNIQUE_STOCK;
        	optionText[0] = res.getString("From_NOT_Unique_Stock");

        	optionValues[1] =  UNIQUE_STOCK;
        	optionText[1] = res.getString("From_Unique_Stock");
    	}
    }

    /**
     * Any change of start-rent option re-applies the date rules in refreshRentDates.
     */
    protected class MyStartRentListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			refreshRentDates();
		}
	}
    
	/** Validates the new delivery date and refreshes the route and stop information
	 */
	protected class MyDateListener implements DateChangeListener
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		
		public JIssueGarments getOuterClassInstance()
		{
			return JIssueGarments.this;
		}
		  
		public void dateChanged(DateChangeEvent ev)
		{
			if( getOuterClassInstance().getParentDataEntryForm() instanceof IssueGarmentsDirectForm )
			{
				return;
			}
			
			try
			{
				Calendar cal = (Calendar)ev.getNewValue();
				if(cal != null)
				{
					Date newD = new Date(((Calendar)ev.getNewValue()).getTime().getTime());
					// The not-visited warning is re-armed only when a different date is chosen.
					if (ABSUtil.compareSQLDates(prevDummyDate, newD) != 0) {
						warningMessageShown = false;
					}
					prevDummyDate = newD;
					if(isCurrentBUProcessingBUForCust) {
						setProcessingBUForDf(newD);
					}
					fillRouteStopInfoForDate(newD);
                    Date newDate = validateDeliveryDate(newD);
                    // An invalid date leaves prevDeliveryDate null, so the next route refresh is
                    // not skipped.
                    prevDeliveryDate = newDate;
					
				}
				else
				{
					// A cleared date gets an error and falls back to minDeliveryDate, which
					// validateDeliveryDate may have set to null.
					JOptionPane.showMessageDialog(dfDeliveryDate, res.getString("Date_should_be1") + ABSUtil.getDefaultDateFormat().format(minDeliveryDate), 
							res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
					dfDeliveryDate.setDate(minDeliveryDate);
				}
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));
			}
		}
	}
	
    /**
     * Returns the date when it is usable and null after showing why not: it must not be in the
     * past, the shown route must exist on that date, and with route scanning a day with no visit
     * or move-in gets one warning.
     */
    protected Date validateDeliveryDate(Date validatingDate) throws Exception{
    	
    	Date today = new Date(System.currentTimeMillis());

		if (ABSUtil.compareSQLDates(validatingDate, today) < 0) {
			JOptionPane.showMessageDialog(dfDeliveryDate, res.getString("msgInvalidDeliveryDate01") +
					ABSUtil.getABSDateFormatted(Locale.getDefault(), validatingDate) +
					res.getString("msgInvalidDeliveryDate02a"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			return null;
		}  
		
		long validRouteID = 0;
		
		String rn = txtRoute != null ? txtRoute.getText() : null;

		// Only a non-blank route number other than "0" is checked; a non-numeric one makes
		// parseInt throw to the caller.
		if (rn != null && !rn.trim().isEmpty() && !rn.equals("0")) {
			validRouteID = ProxyAppServer.getInstance().getDeliveryMgr()
					.getRouteIDByDateAndPlant(Integer.parseInt(rn),
							ABSUtil.fromDateToLong(validatingDate), -1);
			
		}

		if (validRouteID == -1) {
			JOptionPane.showMessageDialog(dfDeliveryDate,
					res.getString("msgInvalidDeliveryDate01")
							+ ABSUtil.getABSDateFormatted(Locale.getDefault(),
									validatingDate)
							+ res.getString("msgInvalidDeliveryDate02b")
							+ (txtRoute != null ? txtRoute.getText() : "")
							+ res.getString("msgInvalidDeliveryDate03"),
					res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// customer not visited check
		Customer cust = srfCustomer.getSelectedCustomer();
		if (cust != null) {
			boolean isCustomerVisited = true;
			String warningMsg = "";
			try {
				if(!dfDeliveryDate.isDeliveryAndVisitDay(validatingDate) && 
						!dfDeliveryDate.isDayWithMoveIn(validatingDate)){
					isCustomerVisited = false;
					warningMsg = res.getString("msgInvalidDeliveryDate01") +
							ABSUtil.getABSDateFormatted(Locale.getDefault(),
							validatingDate) +
							res.getString("msgInvalidDeliveryDate02d");
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				isCustomerVisited = false;
				warningMsg = e.getLocalizedMessage();
			}
			// Without route scanning the visit check does not refuse the date. With it, the
			// warning and refusal happen only on the first try for this date, so choosing the same
			// date again is accepted.
			if (!isCustomerVisited && scanByRoute && !warningMessageShown) {
				JOptionPane.showMessageDialog(dfDeliveryDate, warningMsg,
						res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
				// handle at least the case with minDeliveryDate
				warningMessageShown = true;
				// minDeliveryDate is dropped when it is not a delivery, visit or move-in day
				// either, so it is not offered as the fallback.
				try {
					if(!dfDeliveryDate.isDeliveryAndVisitDay(minDeliveryDate) && 
							!dfDeliveryDate.isDayWithMoveIn(minDeliveryDate)){
						minDeliveryDate = null;
					}
				} catch (Exception e) {
					minDeliveryDate = null;
					ExceptionHandler.handle(e);
				}
				return null;
			}
		}
    	return validatingDate;
    }

	/**
	 * Passes the processing business unit of the shown route to the date field. Without a route
	 * ID, or on an error, the field keeps its current business unit.
	 */
	public void setProcessingBUForDf(Date newD) {
		long routeId = txtRoute != null ? txtRoute.getPersistenObjectID() : -1;
		long buID;
		try {
			buID = routeId != -1 ? ProxyAppServer.getInstance().getDeliveryMgr()
					.getBusinessUnitIDForRouteCustomerAndDrivingDate(routeId, srfCustomer.getSelectedCustomer().getID(), 
							ABSUtil.fromDateToLong(newD)) : -1;
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			buID = -1;
		}
		if(buID != -1) {
			dfDeliveryDate.setProcessingBusinessUnitID(buID);
		}
	}

	/**
	 * Applies the date rules of each start-rent option. At delivery and in use leave both dates
	 * empty and optional. Issue date fixes the start at today. Future and past dates clear both
	 * and make them required.
	 */
	protected void refreshRentDates()
	{
		switch( cmbStartRent.getSelectedOption() )
		{
			case StartRentRBGroup.AT_DELIVERY:
			{
				dfStartDateRent.setEnabled(false);
				dfStartDateRent.setNotNull(false);
				dfStartDateRent.setDate(null);

				dfEndDateRent.setEnabled(false);
				dfEndDateRent.setNotNull(false);
				dfEndDateRent.setDate(null);
				
				break;
			}
			case StartRentRBGroup.PAST_DATE:
			{
				// start rent date is the same as delivery date, unless settings allow one to determine it
				dfStartDateRent.setEnabled(determineStartRent != 1);
				dfStartDateRent.setNotNull(true);
				dfStartDateRent.setDate(null);
								
				dfEndDateRent.setEnabled( editableRentEndDate);
				dfEndDateRent.setNotNull(true);
				dfEndDateRent.setDate(null);
				break;
			}
			case StartRentRBGroup.FUTURE_DATE:
			{	
				// start rent date is the same as delivery date, unless settings allow one to determine it
				dfStartDateRent.setEnabled(determineStartRent != 1);
				dfStartDateRent.setNotNull(true);
				dfStartDateRent.setDate(null);
				dfStartDateRent.grabFocus();
				
				dfEndDateRent.setEnabled( editableRentEndDate);
				dfEndDateRent.setNotNull(true);
				dfEndDateRent.setDate(null);
				break;
			}
			case StartRentRBGroup.IN_USE:
			{
				dfStartDateRent.setEnabled(false);
				dfStartDateRent.setNotNull(false);
				dfStartDateRent.setDate(null);
				
				dfEndDateRent.setEnabled(false);
				dfEndDateRent.setNotNull( false);
				dfEndDateRent.setDate(null);
				break;
			}
			case StartRentRBGroup.ISSUED_DATE:
			{
				
				dfStartDateRent.setEnabled(false );
				dfStartDateRent.setNotNull( true);
				
				dfEndDateRent.setEnabled( editableRentEndDate);
				dfEndDateRent.setNotNull( true);

				dfStartDateRent.setDate(new Date(System.currentTimeMillis()));
				break;
			}
			default:
				break;
		}
	}
    
	/**
	 * Keeps the rent end date on or after the start. A new start recalculates the end and lifts it
	 * to the start when needed; an end before the start is refused and reset to the start.
	 */
	protected class MyRentDatesListener implements DateChangeListener
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
		
		public void dateChanged(DateChangeEvent ev)
		{
			try
			{
				Calendar cal = (Calendar)ev.getNewValue();
				Date newDate = null;
				if(cal != null)
				{
					newDate = new Date(((Calendar)ev.getNewValue()).getTime().getTime());
				}	
				if( ev.getSource() == dfStartDateRent )
				{
					fillEndDateRent();
					if( ABSUtil.compareSQLDates(dfEndDateRent.getSQLDate(), newDate) < 0 )
					{
						dfEndDateRent.setDate(newDate);
					}
				}
				else if( ev.getSource() == dfEndDateRent )
				{									
					if( ABSUtil.compareSQLDates(dfStartDateRent.getSQLDate(), newDate) > 0 )
					{
						JOptionPane.showMessageDialog(dfEndDateRent, res.getString("End_Rent_Date_should"), 
								res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
						dfEndDateRent.setDate(dfStartDateRent.getSQLDate());
					}
				}
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleWithDialog(ex, res.getString("Error1"));
			}
		}
	}
	
	/**
	 * Reacts to the stock-source and delivery-type radio groups. The local constants equal
	 * FromStockRBGroup's values.
	 */
	protected class MyPropertyChangeListener implements PropertyChangeListener
	{
		private static final int NON_UNIQUE_STOCK = 1;
		private static final int UNIQUE_STOCK = 2;
		
		public void propertyChange(PropertyChangeEvent evt)
		{
			if( evt.getPropertyName() != "selectedValue" )
			{
				return;
			}
			if( evt.getSource() == btnGroupFromStock )
			{
				// Chip codes are checked for uniqueness only when non-unique stock is offered and
				// selected.
				getAssignIDCodesPanel().setCheckChipCodeUnicity(btnGroupFromStock.getRBButton(NON_UNIQUE_STOCK).isVisible() 
						&& btnGroupFromStock.getSelectedValue() == NON_UNIQUE_STOCK);
				setIssuedSize();
				if( issuedSize != null )
				{
					if( issuedSize.getDescription(ABSSettings.getCurrentLanguage()) != null )
					{
						txtSizeDefinition.setText(issuedSize.getCode(), 
								issuedSize.getDescription(ABSSettings.getCurrentLanguage()).getDescription());
					}
					else
					{
						txtSizeDefinition.setText(issuedSize.getCode());
					}
				}
				// With a multi-read scanner and a UHF multi reader, the assign button shows assign
				// for non-unique stock and scan for unique stock.
				if( ABSSettings.getWorkstationSettings().isMultiReadScannerAttached() 
						&& MultiReadScanPanel.existsUHFMultiReader() )
				{
					switch( btnGroupFromStock.getSelectedValue() )
					{
						case NON_UNIQUE_STOCK:
							panelAssignIDCode.btnAssign.setText(res.getString("btnAssign"));
							panelAssignIDCode.btnAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
							break;
						case UNIQUE_STOCK:
							panelAssignIDCode.btnAssign.setText(res.getString("btnScan"));
							panelAssignIDCode.btnAssign.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/OutscanPool.gif"));
							break;
						default:
							break;
					}
				}
			}
			if( evt.getSource() == btnGroupFromStock && !direct )
			{
				actionFromStock();
			}
			else if( evt.getSource() == btnGroupDeliveryType )
			{
				// The at-delivery start option is offered only for uniquely coded products and
				// only when STARTRENT2ATDELIVERY is on.
				cmbStartRent.setOptionVisible(StartRentRBGroup.AT_DELIVERY, 
						isSTARTRENT2ATDELIVERY && productListPerCustomer != null && isCodeUniquely());
			}
			// Non-unique issues switch the assign panel to option 2 and default the quantity to
			// the pick-list pending quantity, or else to ordered minus filled minus cancelled; for
			// example 10 - 4 - 1 = 5.
			if( evt.getSource() == btnGroupFromStock 
					&& (!btnGroupFromStock.isVisible() 
							|| btnGroupFromStock.isVisible() && btnGroupFromStock.getSelectedValue() == NON_UNIQUE_STOCK) )
			{
				panelAssignIDCode.rbScanOrGenerate.setSelectedValue(2);
				if( pickListLineOriginID > 0 )
				{
					panelAssignIDCode.setDefaultQuantity(ploDefaultQty);
				}
				else if( crtWorkOrderLine != null )
				{
					panelAssignIDCode.setDefaultQuantity(crtWorkOrderLine.getQuantityOrdered() 
							- crtWorkOrderLine.getQuantityFilled() 
							- crtWorkOrderLine.getQuantityCancelled());
				}
			}
		}
	}
	
	/**
	 * Reuses the open dialog until enableItemDetails or clearSubstituteProductSize drops it.
	 */
	public void actionSubstitute()
	{
		if( substituteDlg == null )
		{
			substituteDlg = new SelectSubstituteProductDlg(getParentFrame(), this, wearerInventory);
		}
		substituteDlg.setVisible(true);
	}
	
	/**
	 * Shows the substitute product and size in red and marks the issue as a substitute. The flag
	 * records whether the choice came from the substitute product dialog, which
	 * doValidateIDCode_Direct checks.
	 */
	public void setSubstituteProductSize(SubstituteProduct sp, SubstituteSize ss, boolean calledFromSubstituteProductDlg)
	{
		substituteProduct = sp;
		substituteSize = ss;
		btnSubstitute.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		txtProduct.setText(sp.getProduct().getCode(), 
				sp.getProduct().getDescription(ABSSettings.getCurrentLanguage()) == null ? "" 
						: sp.getProduct().getDescription(ABSSettings.getCurrentLanguage()).getDescription());
		txtProduct.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		txtSizeDefinition.setText(ss.getSize().getCode());
		txtSizeDefinition.setBackground(ABSStyleProperties.NEW_RED_COLOR);
		substitute = true;
		substituteFromSubstProdDlg = calledFromSubstituteProductDlg;
	}
	
	public void setSubstituteProductSize(SubstituteProduct sp, SubstituteSize ss)
	{
		setSubstituteProductSize(sp, ss, false);
	}
	
	/**
	 * Restores the wearer inventory's product and size and their normal colours, and clears every
	 * substitute field.
	 */
	public void clearSubstituteProductSize()
	{
		substituteProduct = null;
		substituteSize = null;
		btnSubstitute.setBackground(btnGroupFromStock.getBackground());
		DescriptionObject dObj = wearerInventory != null 
				? wearerInventory.getProduct().getDescription(ABSSettings.getCurrentLanguage()) : null;
		txtProduct.setBackground(txtRemark.getBackground());
		txtProduct.setDisabledTextColor(txtRemark.getDisabledTextColor());
		txtProduct.setText(wearerInventory != null ? wearerInventory.getProduct().getCode() : null, 
				dObj == null ? null : dObj.getDescription());
		txtSizeDefinition.setBackground(txtRemark.getBackground());
		txtSizeDefinition.setDisabledTextColor(txtRemark.getDisabledTextColor());
		txtSizeDefinition.setText(wearerInventory != null ? wearerInventory.getSizeDefinition().getCode() : null);
		substituteDlg = null;
		substitute = false;
		substituteFromSubstProdDlg = false;
	}
	
	/**
	 * Looks up the substitute's product list line for the delivery date. For billing method 5, the
	 * price of type 3 is found through the screen's current product list line and set on the
	 * substitute's line.
	 */
	protected ProductListPerCustomer determinePLPCForSubstitute() throws Exception
	{
		ProductListPerCustomer plpc = ProxyAppServer.getInstance().getScanMgr().getProductListPerCustomer(customer.getID(), 
				substituteProduct.getProduct().getID(), substituteSize.getSize().getID(), 0, 
				ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
		if( plpc != null && plpc.getBillingMethod() == 5 )
		{
			GenericPrice genericPrice = ProxyAppServer.getInstance().getContractMgr().findPrice(3, productListPerCustomer, 
					ABSUtil.fromDateToLong(dfDeliveryDate.getSQLDate()));
			plpc.setCurrentPrice(3, genericPrice);
		}
		return plpc;
	}
	
	/**
	 * Resets the customer memory and re-reads the defaults; the guard in initializeSomeDefaults
	 * keeps listeners from being added twice.
	 */
	@Override
	public void reinitialize()
	{
		super.reinitialize();
		srfCustomer.resetPreviousCustomer();
		initializeSomeDefaults();
	}
	
	@Override
	public void repopulateCombos()
	{
		cmbReasonCode.populateForIssue();
		cmbQualityGrade.refresh();
	}
	
	/**
	 * Checks if there is enough non unique stock for the quantity to issue
	 * and asks or informs the user when there is not
	 * @return true if the quantity may be issued
	 */
	public boolean isNUQtyEnoughOnStock(long quantity)
	{
		try
		{
			ABSResourceBundle res2 = ABSResourceBundle.getBundle("IssuePoolItem_Res");
			boolean valueISSUENOTAVAILABLEALLOWED = ProxyAppServer.getInstance().getBooleanSettingValue("ISSUENOTAVAILABLEALLOWED");
			boolean isDefaultISSUENOTAVAILABLEALLOWED = ProxyAppServer.getInstance().isSettingUsedAsDefault("ISSUENOTAVAILABLEALLOWED");
			boolean settingUseStockRoomPriority = ProxyAppServer.getInstance().getBooleanSettingValue("USESTOCKROOMPRIORITY");
			if( valueISSUENOTAVAILABLEALLOWED && !isDefaultISSUENOTAVAILABLEALLOWED )
			{
				return true;
			}
			// 9 is the grade priority used when it is not set below; a related customer narrows
			// the stock to that customer.
			int priorityGrade = 9;
			long customerID = -1;
			long productID = -1;
			SizeDefinition sizeDefinition = null;
			long unfinishedSizeID = -1;
			if( substituteProduct == null )
			{
				if( customer != null && customer.getRelatedCustomer() != null )
				{
					customerID = customer.getRelatedCustomer().getID();
				}
				priorityGrade = ((QualityGrade)cmbQualityGrade.getSelectedItem()).getPriority();
				productID = crtWorkOrderLine.getProduct().getID();
				sizeDefinition = issuedSize;
				if( sizeDefinition.getUnfinishedSizeDefinition() != null )
				{
					unfinishedSizeID = sizeDefinition.getUnfinishedSizeDefinition().getID();
				}
			}
			else
			{
				priorityGrade = substituteSize.getQualityGrade().getPriority();
				productID = substituteProduct.getProduct().getID();
				sizeDefinition = substituteSize.getSize();
			}
			long stockroomId = -1;
			if( settingUseStockRoomPriority )
			{
				if( this instanceof JWOIssueGarments )
				{
					WorkOrder wo = (WorkOrder)((JWOIssueGarments)this).getWorkOrderSearchField().getPersistentObject();
					stockroomId = wo.getProcessingStockRoom().getID();
				}
				if( this instanceof JIssueWorkOrder )
				{
					WorkOrder wo = (WorkOrder)((JIssueWorkOrder)this).getWorkOrderSearchField().getPersistentObject();
					stockroomId = wo.getProcessingStockRoom().getID();
				}
			}
			long qtyOnStock = ProxyAppServer.getInstance().getStockRoomMgr().getNUQuantityOnStock(productID, 
					sizeDefinition.getID(), customerID, priorityGrade, unfinishedSizeID, true, stockroomId);
			if( qtyOnStock >= quantity )
			{
				return true;
			}
			// Example: 3 on stock and 5 requested with a non-default false setting shows the error
			// and refuses the issue.
			if( !valueISSUENOTAVAILABLEALLOWED && !isDefaultISSUENOTAVAILABLEALLOWED )
			{
				JOptionPane.showMessageDialog(this, 
						res2.getString("msgThereAreOnly") + " " + qtyOnStock + " " + res2.getString("msgItemsAvOnStock") 
						+ res2.getString("msgItIsNotAll"), res2.getString("msgError"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String[] options = new String[3];
			options[0] = res2.getString("btnYes");
			options[1] = res2.getString("btnNo");
			options[2] = res2.getString("btnCancel");
			int answer = JOptionPane.showOptionDialog(this, 
					res2.getString("msgThereAreOnly") + " " + qtyOnStock + " " + res2.getString("msgItemsAvOnStock") 
					+ res2.getString("msgDoyouwanttocontinue"), res2.getString("msgWarning2"), 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, 
					ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Warning.gif"), options, 
					valueISSUENOTAVAILABLEALLOWED ? options[0] : options[1]);
			// Only Yes continues; No, Cancel or closing the dialog refuses the issue.
			if( answer != JOptionPane.YES_OPTION )
			{
				return false;
			}
			return true;
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Checks that the quantity to issue does not exceed the picked quantity
	 * when picking is registered for stock delivery
	 */
	protected boolean checkPickedQuantity(int quantity, WorkOrder crtWorkOrder, QualityGrade grade)
	{
		if( pickListLineOriginID > 0 && pll != null && pll.getPickList().getPickListType() == 2 )
		{
			return true;
		}
		if( crtWorkOrder != null && crtWorkOrder.getProcessingStockRoom() != null 
				&& crtWorkOrder.getProcessingStockRoom().isRegisterPickingForStockDeliver() 
				&& crtWorkOrder.getDeliverFrom() == 2 )
		{
			int qtyPLLPicked = 0;
			int qtyPLOPicked = 0;
			try
			{
				ArrayList qtyList = ProxyAppServer.getInstance().getStockRoomMgr()
						.getPickedQuantitiesForStockDelivery(crtWorkOrderLine.getID(), grade.getID());
				// When the server returns nothing, both counts stay 0 and the check passes,
				// because the picked quantity must be above 0 to refuse.
				if( qtyList != null && qtyList.size() > 0 )
				{
					qtyPLLPicked = (Integer)qtyList.get(0);
					qtyPLOPicked = (Integer)qtyList.get(1);
				}
			}
			catch(Exception e)
			{
				ExceptionHandler.handleWithLogOnly(e, e.getMessage());
				qtyPLLPicked = 0;
				qtyPLOPicked = 0;
			}
			if( quantity + qtyPLOPicked > qtyPLLPicked && qtyPLLPicked > 0 )
			{
				JOptionPane.showMessageDialog(this, 
						res.getString("msgThe_EnteredQtyShip2") 
						+ (qtyPLLPicked - qtyPLOPicked > 0 ? ": " + String.valueOf(qtyPLLPicked - qtyPLOPicked) : ""), 
						res.getString("msgError1"), JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
	
	protected void setUniqueIssueForm(boolean uniqueIssueForm)
	{
		this.uniqueIssueForm = uniqueIssueForm;
	}
	
	protected boolean isUniqueIssueForm()
	{
		return uniqueIssueForm;
	}
	
	/**
	 * Choices offered when a grade differs: keep it, change it, or do not issue.
	 */
	protected static class IssueGradeRBGroup extends ABSRBBtnGroupModel 
    {
    	ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");
    	
        public static final int KEEP_THE_GRADE = 1;
        public static final int CHANGE_THE_GRADE = 2;
        public static final int NOT_ISSUE = 3;
        
    	public IssueGradeRBGroup() 
    	{
        	optionValues = new int[3];
        	optionText = new String[3];

        	optionValues[0] = KEEP_THE_GRADE;
        	optionText[0] = res.getString("msgKeepTheGrade");

        	optionValues[1] = CHANGE_THE_GRADE;
        	optionText[1] = res.getString("msgChangeTheGrade");
        	
        	optionValues[2] = NOT_ISSUE;
        	optionText[2] = res.getString("msgNotIssue");
    	}
    }
	
	/**
	 * This method is called when a new garment/code is scanned
	 * and the final set up is done on the assign panel
	 */
	protected void actionsAfterScanPerformedForIssueGarments()
	{
		
	}
	
    public void bringToFrontInstructionsScreenDialog()
    {
    	if (srfCustomer != null)
    	{
            srfCustomer.bringToFrontInstructionsScreenDialog();
    	}
    }

    
	/**
	 * Unique stock makes the assign panel accept scans only.
	 */
	public void actionFromStock() {
		panelAssignIDCode
				.setScanModeOnly(btnGroupFromStock.getSelectedValue() == FromStockRBGroup.UNIQUE_STOCK);
	}

	
	/**
	 * Returns true when no converted product list line exists. Otherwise a value of 1 asks, with
	 * No preselected, and any other value refuses with an error; a failed lookup counts as no
	 * conversion.
	 */
	protected boolean checkForProductConversion(ProductListPerCustomer plpc)
	{
		boolean existsConvertedPlpc = false;
		
		try 
		{
			ProductListPerCustomer destPlpc = ProxyAppServer.getInstance().getContractMgr().existsConvertedPlpc(
					plpc.getID());
			existsConvertedPlpc =  destPlpc != null;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handle(ex);
		}			

		if (existsConvertedPlpc) 
		{ 
			if (allowIssueConvProduct == 1)
			{
				Object[] options = { res.getString("btnYes"), res.getString("btnNo") };
				int option = JOptionPane.showOptionDialog(this, res.getString("msgWarningProductConverted"), res.getString("Question"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
				return option == JOptionPane.YES_OPTION;
			}
			else
			{
				JOptionPane.showMessageDialog(this, res.getString("msgErrorProductConverted"), res.getString("Error1"), JOptionPane.ERROR_MESSAGE);		
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the non-primary ID configurations of the business unit, or null after an error
	 * dialog.
	 */
	public ArrayList getUniqueIdSecConfigurations(long buID) {

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("packageType", 1, 1, 9);
		sc.addCondition("businessUnit", 1, buID, 9);
		sc.addCondition("primaryID", 1, false, 9);
		try {
			return ProxyAppServer.getInstance().getConfigurationMgr().getAllUniqueIdConfigurations(sc);
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgFailed_to_retrieveS"));
			return null;
		}
	}

	/**
	 * Opens the AddSecondaryIDCode dialog
	 * @param uiForAdd
	 * @param insertLater
	 * @return the action of the dialog (SecondaryID added when OK button clicked)
	 */
	public int addSecondaryID(UniqueItem uiForAdd, boolean insertLater)
	 {
		 AddSecondaryIDCode addSecondaryIDCodeForm = null;
		 try
		 {
			 try {
				 panelAssignIDCode.closeCOMPorts();
			 } catch (Exception e) {
				 ExceptionHandler.handleWithDialog(e, res.getString("msgCannot_close_comports"));
			 }

			 // With no item and insertLater true, a new item is built from the scanned primary
			 // code in the current business unit.
			 if (uiForAdd == null && insertLater) {
				uiForAdd = new UniqueItemNonPool();
				uiForAdd.setPrimaryID(panelAssignIDCode.txtIDCode.getText());
				uiForAdd.setBusinessUnit(ABSSettings.getCurrentBusinessUnit());
			}
			addSecondaryIDCodeForm = new AddSecondaryIDCode(getParentFrame(), this,
					getUniqueIdSecConfigurations(uiForAdd.getBusinessUnit().getID()), uiForAdd,
					null, insertLater) {
				@Override
				public void setTitle(String title) {
					super.setTitle(res.getString("titleScanSecIDCode"));
				}
				@Override
				protected void enablePrintNewCodeLabel() {
					super.enablePrintNewCodeLabel();
					// The new-code label option is switched off and hidden in this dialog.
					cbPrintNewCodeLabel.setSelected(false);
					cbPrintNewCodeLabel.setVisible(false);
				}

			};
			int ret = addSecondaryIDCodeForm.getAction();
			secondaryIDCode = insertLater ? addSecondaryIDCodeForm.txtIDCode.getText() : null;

			return ret;
		}
		catch(Exception e)
		{
			ExceptionHandler.handleWithDialog(e, res.getString("msgErrorAddSecondaryID") + e.getMessage());
		}
		finally
		{
			try {
				 panelAssignIDCode.openCOMPorts();	
				 if (addSecondaryIDCodeForm != null)
					addSecondaryIDCodeForm.dispose();
			 } catch (Exception ex) {
				 ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_open_comports_"));
			 }
		}
		return 0;
	}
	 
	/**
	 * Calculate the default quantity for stockReservation and pickListLine
	 * and max quantity allowed 
	 * @param plloId
	 * @return
	 */
	protected PickListLineOrigin getDefaultQuantity(long plloId)
	{
		int ret = crtWorkOrderLine.getQuantityTODO();
		PickListLineOrigin plo = new PickListLineOrigin(-1);
		if ( plloId <= 0 )
		{
			plo.setPendingQty(ret);
			return plo;
		}
		
		maxQtyAllowed = -1;
		try 
		{
			plo = ProxyAppServer.getInstance().getStockRoomMgr()
					.getDefaultIssueQty(plloId);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleWithDialog(e, e.getMessage());
		}

		return plo;
	}
	
	/**
	 * Update Remark Field when
	 * Workorder has changed.
	 */
	public void fillRemarkField(WorkOrder wo) {

		if (wo == null || txtRemark == null)
			return;		

		// A missing work order remark becomes a single space; the wearer's remark, when present,
		// follows after a CRLF.
		txtRemark.setText((wo.getRemark() != null ? wo.getRemark() : " ")
				+ ((wo.getWearerEmployment() != null && wo.getWearerEmployment()
						.getWearer().getRemark() != null) ? "\r\n"
						+ wo.getWearerEmployment().getWearer().getRemark() : ""));
	}	
	
	public boolean existsDeliveryScans(long workOrderID) {

		try {
			// An error is reported and counts as no delivery scans.
			return ProxyAppServer.getInstance().getDeliveryMgr()
					.existsDeliveryScans(workOrderID);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return false;
	}

	public JABSTablePanel getWorkOrderTablePanel() {
		return tablePanel;
	}


	public MyAssignIDCodesPanel getAssignIDCodesPanel() {
		return panelAssignIDCode;
	}
	
	/**
	 * Chip-now and chip-later options, with values 1 and 2.
	 */
	private class ChipItemsRBBtnGroup extends ABSRBBtnGroupModel {

		ABSResourceBundle res = ABSResourceBundle.getBundle("IssuePoolItem_Res");
		public final static int CHIPITEMS = 1;
		public final static int NOTCHIPITEMS = 2;

		public ChipItemsRBBtnGroup() {
			optionValues = new int[2];
			optionText = new String[2];
			
			optionValues[0] = CHIPITEMS;
			optionText[0] = res.getString("rbChip_Items_Now");
			
			optionValues[1] = NOTCHIPITEMS;
			optionText[1] = res.getString("rbChip_Items_Later");
		}

	}
	
	private class ChipItemsChangeListener implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Stores every new chip choice in the shared static default.
			if (evt.getSource() == rbChipItems) {
				DEFAULTCHIPNOWORLATER = rbChipItems.getSelectedValue();
			}
		}

	}

	public void setTxtRemark(JABSTextArea txtRemark) {
		this.txtRemark = txtRemark;
	}

	public JABSTextArea getTxtRemark() {
		return txtRemark;
	}

	/**
	 * True when every mandatory field of the screen that is shown and enabled is filled; else the
	 * user is told which one is empty and it gets the focus.
	 */
	protected boolean checkNotNullFields() {
		Component empty = findEmptyNotNullField(this);
		if (empty == null) {
			return true;
		}
		String name = ((ABSDataEntryField) empty).getFieldName();
		if (name == null) {
			// the field's label (setLabelFor) or the name the screen gave it
			name = empty.getAccessibleContext().getAccessibleName();
		}
		JOptionPane.showMessageDialog(this, res.getString("msgFieldNotFilled") + (name != null ? " " + name : ""),
				res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		empty.requestFocusInWindow();
		return false;
	}

	/**
	 * Searches in component order, depth first, and returns the first shown, enabled mandatory
	 * field that is still empty, or null.
	 */
	private static Component findEmptyNotNullField(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof ABSDataEntryField && c.isShowing() && c.isEnabled()
					&& ((ABSDataEntryField) c).isNotNull() && !((ABSDataEntryField) c).isFilled()) {
				return c;
			}
			if (c instanceof Container) {
				Component found = findEmptyNotNullField((Container) c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Modal message after completing a work order, offering OK or printing the work order. The
	 * constructor shows it, so it returns only after the dialog closes.
	 */
	protected class CompletedWOOptionPane extends JDialog {
		private JLabel lblMessage;
		private JABSOKButton btnOk;
		private JABSPrintWOButton btnPrint;
		
	public CompletedWOOptionPane(Frame parentFrame, String message,
			String title, WorkOrder workOrder) {
		super(parentFrame, title, true);
		setModal(true);
        ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
        setIconImage(iconlogo.getImage());		
		btnOk = new JABSOKButton(false);
			btnOk.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				CompletedWOOptionPane.this.dispose();
			}
		});
		btnPrint = new JABSPrintWOButton(true) {
			@Override
			public void actionPrintWO() {
				super.actionPrintWO();
				CompletedWOOptionPane.this.dispose();
			}
		};
		lblMessage = new JLabel(message);
		JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		textPanel.add(lblMessage);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(btnOk);
		buttonPanel.add(btnPrint);
		btnPrint.setWorkOrder(workOrder);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(textPanel, BorderLayout.NORTH);
		getContentPane().add(buttonPanel, BorderLayout.CENTER);
		validate();
		pack();
		setResizable(false);
		setLocationRelativeTo(parentFrame);
		setVisible(true);
    	}
	}
	
    // Option pane with delivery note print actions
    
	public class CompletedWOOptionPaneWithDeliveryNote extends JDialog {
		private JABSOKButton btnOk;
		private JABSPrintWOButton btnPrint;
		private JABSPrintWOButton btnPrintWOAndGenerateOrPrintDelNote;
		private JABSButton btnPrintDelNote;
		private JLabel lblMessage;
		private boolean makeDeliveryNote;
	
		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

		private MakeDeliveryNoteDialog makeDialog;

		public MakeDeliveryNoteDialog getMakeDialog() {
			return makeDialog;
		}

		public CompletedWOOptionPaneWithDeliveryNote(final WorkOrder crtWorkOrder,
			int issueWorkOrderPrint, final Frame parentFrame, String message,
			String title, String dialogNameForReport) {
			super(parentFrame, title, false);
			setModal(true);
	        ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
	        setIconImage(iconlogo.getImage());		
			btnOk = new JABSOKButton(false);
				btnOk.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					Runnable doWorkRunnable = new Runnable() {

						@Override
						public void run() {
							CompletedWOOptionPaneWithDeliveryNote.this.dispose();
						}
					};
					SwingUtilities.invokeLater(doWorkRunnable);
				}
			});
			btnPrint = new JABSPrintWOButton(true) {
				@Override
				public void actionPrintWO() {
					super.actionPrintWO();
					CompletedWOOptionPaneWithDeliveryNote.this.dispose();
				}
			};
			btnPrint.setDialogNameForReport(dialogNameForReport);
			btnPrint.setWorkOrder(crtWorkOrder);			
			lblMessage = new JLabel(message);
			getContentPane().setLayout(new BorderLayout());
			JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			textPanel.add(lblMessage);
			getContentPane().add(textPanel, BorderLayout.NORTH);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(btnOk);
			buttonPanel.add(btnPrint);
			
			// The delivery note button appears only when the work order has delivery scans and a
			// wearer employment.
			if (existsDeliveryScans(crtWorkOrder.getID())
					&& crtWorkOrder.getWearerEmployment() != null) {
				btnPrintDelNote = new JABSButton(true);
				btnPrintDelNote.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/printinvoice.gif"));
				// A customer that suppresses batch note printing, or workstation setting 2, labels
				// the button as generating the note instead of printing it.
				if (crtWorkOrder.getCustomer().isSuppressPrintDelNoteBatch() || 
 ABSSettings.getWorkstationSettings().
						getDelNotePrintAndProcessing() == 2 ){
					btnPrintDelNote.setText(res.getString("btnGenDelNote"));
				} else {
					btnPrintDelNote.setText(res.getString("btnPrintDelNote"));
				}
				btnPrintDelNote.setABSText();
				btnPrintDelNote.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						makeDeliveryNote = true;
						Runnable doWorkRunnable = new Runnable() {

							@Override
							public void run() {
								setVisible(false);
								dispose();
							}
						};
						// The dialog is hidden and disposed through invokeLater, while the
						// delivery note dialog is opened straight away.
						SwingUtilities.invokeLater(doWorkRunnable);						
						makeDeliveryNoteAction(crtWorkOrder, parentFrame);
					}
				});
				buttonPanel.add(btnPrintDelNote);

				// The combined print button needs ISSUEWORKORDERPRINT 1 and a workstation delivery
				// note setting other than 4.
				if (issueWorkOrderPrint == 1 && ABSSettings.getWorkstationSettings().
						getDelNotePrintAndProcessing() != 4) {
					btnPrintWOAndGenerateOrPrintDelNote = new JABSPrintWOButton(
							true) {
						@Override
						public void actionPrintWO() {
							super.actionPrintWO();
							makeDeliveryNote = true;
							Runnable doWorkRunnable = new Runnable() {
								@Override
								public void run() {
									setVisible(false);
								}
							};
							SwingUtilities.invokeLater(doWorkRunnable);
							makeDeliveryNoteAction(crtWorkOrder, parentFrame);								
							CompletedWOOptionPaneWithDeliveryNote.this.dispose();
						}
					};
					btnPrintWOAndGenerateOrPrintDelNote.setIcon(ABSIconProvider
							.getInstance().getImageIcon(
									"/obvatia/icons/printinvoice.gif"));
					btnPrintWOAndGenerateOrPrintDelNote.setText(
							ABSSettings.getWorkstationSettings().
							getDelNotePrintAndProcessing() == 2 ?
							res.getString("printWOAndGenerateDelNote") : 
							res.getString("printWOAndDelNote"));
					btnPrintWOAndGenerateOrPrintDelNote.setABSText();
					btnPrintWOAndGenerateOrPrintDelNote.setWorkOrder(crtWorkOrder);		
					buttonPanel.add(btnPrintWOAndGenerateOrPrintDelNote);
				}
			}

			getContentPane().add(buttonPanel, BorderLayout.CENTER);
			validate();
			pack();
			setResizable(false);
			setLocationRelativeTo(parentFrame);
			setVisible(true);
		}

		public void setMakeDeliveryNote(boolean makeDeliveryNote) {
			this.makeDeliveryNote = makeDeliveryNote;
		}

		public boolean isMakeDeliveryNote() {
			return makeDeliveryNote;
		}

		// To print a delivery note for workOrder, starting from the
		// customer, department and distribution point of the WearerEmployment
		protected void makeDeliveryNoteAction(WorkOrder workOrder,
				java.awt.Frame f) {
			ABSResourceBundle res3 = ABSResourceBundle
					.getBundle("BatchDeliveryNote_Res");
			makeDialog = new MakeDeliveryNoteDialog(f, null);
			makeDialog.setTitle(res3.getString("titleFaddingLabel_Text"));
			makeDialog.setWithRoute(false);
			ArrayList customers = new ArrayList();
			customers.add(workOrder.getWearerEmployment().getWearer()
					.getCustomer().makeCustomerLink());
			ArrayList departments = new ArrayList();
			departments.add(workOrder.getWearerEmployment()
					.getDistributionPoint().getDepartment()
					.makeDepartmentLink());
			ArrayList distributionPoints = new ArrayList();
			distributionPoints.add(workOrder.getWearerEmployment()
					.getDistributionPoint().makeDistributionPointLink());
			ArrayList routecontrols = new ArrayList();
			routecontrols.add(new RouteControl(-1));
			makeDialog.setRedisplayFields(routecontrols, customers,
					departments, distributionPoints, null);
			makeDialog.setWorkOrder(workOrder);
			makeDialog.pack();
			makeDialog.setResizable(false);
			makeDialog.setLocationRelativeTo(f);
			makeDialog.setVisible(true);
		}
	}

}
