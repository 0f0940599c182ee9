/*
 * Serves as the base for the route assistant mobile web services. It checks a mobile device login
 * by loading the plant, the device and its employee, and it opens a per-request log file. It reads
 * the plant's module licences and system settings into fields that the getters expose. A caller
 * either builds it with the session alone and then calls validateRequest, or uses the
 * three-argument constructor, which loads settings for a known plant and log file; settings fields
 * keep their defaults until one of these has run. The shared fields raLog and debugLevel decide
 * whether the write methods log anything. It also has helpers that turn times into clock values,
 * check the references of a wearer inventory transaction, build SQL ID lists and pick a tax type
 * for loss lines.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.StraightEvenReturnProcessing;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactCategory;
import obvatia.dal.applicationaccess.IPDContactCause;
import obvatia.dal.applicationaccess.IPDContactResolution;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.dal.customer.IPDContract;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDPredefinedContactNotes;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainerType;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RouteAssistantMobileBasicWS extends MethodObject {

	/**
	 * Assigned at the end of the first constructor; fillSystemSettings reads its current business
	 * unit's plant for the ACTIVATEREPLACEMENTFLAG setting.
	 */
	protected Session session;
	protected ContractService contractService;
	/**
	 * These data access fields are only read in this class: pdPlant, pdCountry, pdMobileDevice and
	 * pdEmployee must be non-null before validateRequest, and pdTaxDefinition and
	 * pdInvoiceLineType before getTaxTypeForLoss on the US tax path.
	 */
	protected IPDPlant pdPlant;
	protected IPDCountry pdCountry;
	protected IPDMobileDevice pdMobileDevice;
	protected IPDEmployee pdEmployee;
	protected IPDRouteControl pdRouteControl;
	protected IPDStop pdStop;
	protected IPDSysUserProfile pdSYSUser;
	protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDCustomer pdCustomer;
	protected IPDRouteStop pdRouteStop;
	protected IPDRoute pdRoute;
	protected IPDReasonCode pdReasonCode;
	protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDStraightEvenReturn pdStraightEvenReturn;
	protected IPDCustomerSurveyType pdCustomerSurveyType;
	protected IPDARTransaction pdARTransaction;
	protected IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	protected IPDSafetyCheckHistory pdSafetyCheckHistory;
	protected IPDPackingNote pdPackingNote;
	protected IPDTruck pdTruck;
	/**
	 * Built by the first constructor from the session; the straight even return processor receives
	 * this same DeliverySchemeProcedures instance.
	 */
	protected DeliverySchemeProcedures deliverySchemesProcedures;
	protected StraightEvenReturnProcessing straightEvenReturnProcessing;
	protected SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDInvoiceLineAdjust pdInvoiceLineAdjust;
	protected IPDContainerType pdContainerType;
	protected IPDContactCategory pdContactCategory;
	protected IPDContactCause pdContactCause;
	protected IPDContactResolution pdContactResolution;
	protected IPDContactPersonFunction pdContactPersonFunction;
	protected IPDPredefinedContactNotes pdPredefinedContactNotes;
	protected IPDPackingNoteContainer pdPackingNoteContainer;
	protected IPDDeliveryPoint pdDeliveryPoint;
	protected IPDContainer pdContainer;
	protected IPDContainerScan pdContainerScan;
	protected IPDRouteTransaction pdRouteTransaction;
	protected IPDRouteTransactionType pdRouteTransactionType;
	protected IPDContactPerson pdContactPerson;
	protected IPDContact pdContact;
	protected IPDWearer pdWearer;
	protected IPDRouteTransTypeReasonCode pdRouteTransactionTypeReasonCode;
	protected IPDDepartment pdDepartment;
	protected IPDWearerFunction pdWearerFunction;
	protected IPDLocker pdLocker;
	protected IPDProduct pdProduct;
	protected IPDFinishingMethod pdFinishingMethod;
	protected IPDSizeDefinition pdSizeDefinition;
	protected IPDProductSize pdProductSize;
	protected IPDEmblemTemplate pdEmblemTemplate;
	protected IPDStandardInventory pdStandardInventory;
	protected IPDFlag pdFlag;
	protected IPDUniqueItem pdUniqueItem;
	protected IPDUniqueItemNonPool pdUniqueItemNonPool;
	protected IPDContract pdContract;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	protected IPDCostCenter pdCostCenter;
	protected IPDDistributionPoint pdDistributionPoint;
	protected IPDUniqueItemFlag pdUniqueItemFlag;
	protected IPDWearerEmployment pdWearerEmployment;
	protected IPDOrderPriority pdOrderPriority;
	protected IPDSysUserProfile pdSysUserProfile;
	protected IPDInvoiceLineType pdInvoiceLineType;
	protected IPDTaxDefinition pdTaxDefinition;
	protected IPDTaxGroup pdTaxGroup;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDAutomaticFlag pdAutomaticFlag;
	protected IPDStay pdStay;
	protected IPDScan pdScan;
	protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	protected IPDStatus pdStatus;
	protected IPDWorkOrder pdWorkOrder;
	protected IPDNonUniqueItem pdNonUniqueItem;
	
	
	protected static final String SPACE = " ";
	protected static final String EMPTY = "";
	/**
	 * Null until validateRequest loads it from the plant code or initLogFilePlantAndSettings sets
	 * it.
	 */
	protected Plant plant;				
	protected String plantCode;
	/**
	 * Loaded in validateRequest from the plant ID and device code; the employee lookup uses its
	 * ID.
	 */
	protected MobileDevice mobileDevice;
	protected String mobileDeviceCode;	
	protected String username;
	protected String laundryCode;
	protected String versionPDA;
	/**
	 * The employee linked to the mobile device, loaded in validateRequest after the log file is
	 * created.
	 */
	protected Employee emp;
	/**
	 * Built by initLocaleFormats in the constructor, with a dot decimal separator whatever the JVM
	 * locale is.
	 */
	public DecimalFormat floatFormat;
	/**
	 * No fraction digits and the default HALF_EVEN rounding, so 2.5 prints as "2" and 3.5 as "4".
	 */
	public DecimalFormat integerFormat = new DecimalFormat("###0");
	/**
	 * Licence flags, each set from AppServer.hasModule for the plant in fillSystemSettings; they
	 * stay false until that runs.
	 */
	protected boolean hasModuleContract;
	protected boolean hasModuleContact;
	protected boolean hasWISBasisModule;
	protected boolean hasRASModule;
	protected boolean hasNavigationModule;
	protected boolean hasSoilCountLoss;
	protected boolean hasBKLModuleActive;
	protected boolean hasKNTModuleActive;
	protected boolean hasRAAndroidModule;
	protected boolean hasRAGarmentModule;
	protected boolean hasRAContainerModule;
	protected boolean hasSoilScanModule;
	protected boolean hasReliefDriver;
	protected boolean hasUhfReaderModule;
	/**
	 * Setting-backed fields: when a read fails, fillSystemSettings logs the failure and keeps
	 * either the default given here or the value set just before the read.
	 */
	protected int syncTimer = 0;
	protected int defaultWearerNr = 0;
	protected int stopOrderChange = 0; // 0= no stop order grouping, 1= by stop order number, 2= by stop order type and number
	protected boolean autoSyncStop;
	protected boolean autoSyncRoute;
	/**
	 * True only when the PDAGARMENTORDER setting and the garment module licence are both present.
	 */
	protected boolean garmentOrdering;
	protected boolean voiceRecord;
	protected boolean editDelQty;
	/**
	 * True only when garmentOrdering and the RASHOWWORKORDERS setting are both true.
	 */
	protected boolean showWorkOrders;
	protected boolean settlementAdjDelQty;
	protected boolean settlementActive;
	protected boolean selectDrivingDate;
	protected boolean wearerinvprice;
	protected boolean bAllowInvoiceAdjust;
	protected boolean bVoiceRecording;
	protected boolean bPDADeliverPickUp;
	protected boolean quitContract;
	protected boolean tempStop;
	protected boolean soilCountLoss;
	protected float soilDeviationPercentage;
	protected boolean[] billingMethod; // 0= flatrate drent, 1= base on min & max, 2= circulating inventory, 3= piece rent
	/**
	 * Filled from the numeric EXPORTCHARSET setting through ABSUtil.getCharsetForSystemSetting.
	 */
	protected String charsetName = "";
	protected boolean isSOILCOUNTINSTREVENEXCH;
	protected int aragingmethod = 1; //0= due date method, 1= transaction date method, 2= service date method
	protected int productSelect = 0; //0= select product based on history, 1= select product for which wearer has an inventory

	protected int maxWearersPDA = 0; // maximum number of wearers that will be sent to PDA
	protected int showWoForLastXDays = 0; //read work order for the last x days
	protected SimpleDateFormat sdftLogUS = new SimpleDateFormat("dd-MM-yyyy");
	protected SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
	protected SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	/**
	 * Null until createLogFile or setRaLog assigns it; while it is null every write method is a
	 * no-op.
	 */
	protected RALogFile raLog;
	protected ABSResourceBundle res;
	protected String pdaSettingsPassword;
	protected int showRememberMeCredentials;
	/**
	 * Threshold for writeMessage(String, int): a message is written only when its level is at or
	 * below this value.
	 */
	protected int debugLevel;
	/**
	 * Either 0 or the RASCANTRANSPORTITEMS value, which is always above 1 when fillSystemSettings
	 * sets it.
	 */
	protected int unloadActive;
	protected boolean useRouteCheckInScreen; // whether to use the route checkin screen on route synch
	/**
	 * Set true by fillSystemSettings only under KNT, container recording active,
	 * RACONTAINERRECORDING equal to 1 and the container module.
	 */
	protected boolean scanContainerActive;
	protected int settingActivateReplacementFlag;
	protected int lockerNumberNumeric;
	protected boolean noSignatureButton;
	protected int captureGPS;
	protected int googleMapsNagivation;
	protected boolean containerRecordingActive;
	protected BillingService billingService;
	protected HelperService helperService;
	protected int weeksWarnLossCharge;
	/**
	 * True only when the TAXDEFINITION setting equals "US" exactly; getTaxTypeForLoss branches on
	 * it.
	 */
	protected boolean taxDefinitionUS;
	protected boolean updateSTRAIGHTEVENRETURNSTATUS;
	
	public RouteAssistantMobileBasicWS(Session session) throws ServerArchipelException {
		try {
			// The resource bundle supplies the "Error_setting" prefix that fillSystemSettings and
			// getDebugLevel use in their log lines.
			if(this.res == null) {
				// The locale pairs the session language code in lower case with the JVM's default
				// country.
				this.res = ABSResourceBundle.getBundle("RouteAssistantWebServices_Res",
						new Locale(
								session.getCurrentLanguage().getCode().toLowerCase(),
								Locale.getDefault().getCountry()));
			}
			
			//init financial logic classes
			this.initLocaleFormats();
			this.deliverySchemesProcedures = new DeliverySchemeProcedures();
			// Shares the DeliverySchemeProcedures built just above, so both objects work on one
			// instance.
			this.straightEvenReturnProcessing = new StraightEvenReturnProcessing(session, this.deliverySchemesProcedures);
			this.settlementAndSoilCountProcessing = new SettlementAndSoilCountProcessing(session);
			// Assigned after the helper objects, which take the session argument directly rather
			// than this field.
			this.session = session;
		}
		catch (RuntimeException re) {
			// Runtime exceptions propagate unchanged; only checked exceptions go to writeError
			// below.
			throw re;
		}
		catch(Exception e) {
			// Checked exceptions are not rethrown, so construction completes and any field after
			// the failing step keeps its default.
			this.writeError(e.getMessage(), e);
		}
	}
	
	
	/**
	 * Use this constructor when the plant and log file are already known: settings are loaded at
	 * once and validateRequest is not needed to fill them.
	 */
	public RouteAssistantMobileBasicWS(Session session, Plant plant, RALogFile raLogFile) throws ServerArchipelException {
		this(session);
		
		// Sets plant, debug level and log before the settings are read, so setting errors reach
		// this log.
		this.initLogFilePlantAndSettings(plant, raLogFile);
	}
	
	
	
	/**
	 * Reads every licence flag and plant setting into fields. Each setting has its own try block,
	 * so a missing or malformed setting is logged and skipped while the others still load. Call
	 * this only after raLog is set, or the errors are lost.
	 */
	public void fillSystemSettings(Plant plant) throws ServerArchipelException {
		
		// The laundry code is the application server's database code; if reading it fails, the
		// field keeps its earlier value.
		try {
			this.laundryCode = AppServer.getInstance().getDatabaseCode();
		}catch (Exception e) {
			this.writeError("Laundry code " + this.laundryCode, e);
		}
		
		// These licence lookups are outside any try block, so an exception here ends the method
		// before any setting below is read.
		this.hasModuleContract = AppServer.getInstance().hasModule(plant.getCode() , "ROUTEASSISTANTCONTRACT"); //Contract module
		this.hasSoilCountLoss = AppServer.getInstance().hasModule(plant.getCode() , "SOILCOUNTLOSS");
		this.hasModuleContact = AppServer.getInstance().hasModule(plant.getCode() , "CONTACTMANAGER");
		this.hasWISBasisModule = AppServer.getInstance().hasModule(plant.getCode() , "WISBASIS"); 
		this.hasRASModule = AppServer.getInstance().hasModule(plant.getCode() , "RAS");
		this.hasNavigationModule = AppServer.getInstance().hasModule(plant.getCode() , "ROUTEASSISTANTNAVIGATION");
		this.hasBKLModuleActive = AppServer.getInstance().hasModule(plant.getCode() , "BKLBASIS");
		this.hasKNTModuleActive = AppServer.getInstance().hasModule(plant.getCode() , "KNT");
		this.hasRAAndroidModule = AppServer.getInstance().hasModule(plant.getCode(), "ROUTEASSISTANTANDROID"); //has Android licence
		this.hasRAGarmentModule = AppServer.getInstance().hasModule(plant.getCode(), "ROUTEASSISTANTGARMENT");
		this.hasRAContainerModule = AppServer.getInstance().hasModule(plant.getCode(), "ROUTEASSISTANTCONTAINER");
		this.hasSoilScanModule = AppServer.getInstance().hasModule(plant.getCode(), "ROUTEASSISTANTSOILSCAN");
		this.hasReliefDriver = AppServer.getInstance().hasModule(plant.getCode(), "RELIEFDRIVER");
		this.hasUhfReaderModule = AppServer.getInstance().hasModule(plant.getCode(), "UHFREADER");
		
		// Reset before the read so that a failed read leaves 0, not a value from an earlier call.
		this.syncTimer = 0;
		try {	this.syncTimer = AppServer.getInstance().getIntSettingValue(plant, "PDASYNCINTERVAL");}
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting")+ " " +"PDASYNCINTERVAL");
			this.syncTimer = 0;
		}
		
		this.autoSyncStop = false;
		try {this.autoSyncStop = AppServer.getInstance().getBooleanSettingValue(plant, "PDAAUTOSYNCSTOP");}
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting") + " " +"PDAAUTOSYNCSTOP");
			this.autoSyncStop = false;
		}
		
		this.autoSyncRoute = false;
		try {this.autoSyncRoute = AppServer.getInstance().getBooleanSettingValue(plant, "PDAAUTOSYNCROUTE");}
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting") + " " +"PDAAUTOSYNCROUTE");
			this.autoSyncRoute = false;
		}
		
		boolean pdaGarmentOrderSS = false;
		try {pdaGarmentOrderSS = AppServer.getInstance().getBooleanSettingValue(plant, "PDAGARMENTORDER");}
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting") + " " +"PDAGARMENTORDER");
			pdaGarmentOrderSS = false;
		}
		// Garment ordering needs both the setting and the licence; for example, setting true
		// without ROUTEASSISTANTGARMENT gives false.
		this.garmentOrdering = pdaGarmentOrderSS && this.hasRAGarmentModule;
		
		this.voiceRecord = false;
			try {this.voiceRecord = AppServer.getInstance().getBooleanSettingValue(plant, "PDAVOICERECORDING");}
			catch(Exception ex) {
				this.writeError(res.getString("Error_setting") + " " +"PDAVOICERECORDING");
				this.voiceRecord = false;
			}
			
		// No reset before this read, so a failure keeps the field's current value (0 on first
		// use).
		try {this.defaultWearerNr = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTWEARERNR");} 
		catch(Exception ex) {this.writeError(res.getString("Error_setting")+ " " +"DEFAULTWEARERNR");}
		
		this.editDelQty = false;
		try {this.editDelQty = AppServer.getInstance().getBooleanSettingValue(plant, "PDAEDITDELIVERQTY");} 
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting") + "PDAEDITDELIVERQTY");
			this.editDelQty = false;
			try {this.editDelQty = AppServer.getInstance().getBooleanSettingValue(plant, "PDAEDITDELIVERQTY ");} //retry with a trailing space in the setting code
			catch(Exception ex1) {
				this.writeError(res.getString("Error_setting") + " " + "PDAEDITDELIVERQTY");
				this.editDelQty = false;
			}
		}
		
		try {this.isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(plant, "SOILCOUNTINSTREVENEXCH");} 
		catch(Exception e) {
			this.writeError(res.getString("Error_setting") + "SOILCOUNTINSTREVENEXCH");
			this.isSOILCOUNTINSTREVENEXCH = false;
		}
		
		// The numeric code is converted to a charset name right after; 0 is passed on when the
		// setting cannot be read.
		int chset = 0;
		try {chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");}
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting") + " " +"EXPORTCHARSET");
			chset = 0;
		}
		
		this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		
		// Defaults to 1, the transaction date method according to the field's comment, when
		// ARAGINGMETHOD cannot be read.
		this.aragingmethod = 1;
		try {this.aragingmethod = AppServer.getInstance().getIntSettingValue(plant, "ARAGINGMETHOD");}
		catch(Exception ex) {
			this.writeError(res.getString("Error_setting") +" "+ "ARAGINGMETHOD");
		}
		
		// A new four-slot array is created on every call; each slot is read only when the contract
		// module is licensed, and a failed read leaves that slot false.
		this.billingMethod = new boolean[4];
		// Without the ROUTEASSISTANTCONTRACT licence all four billing methods stay false, whatever
		// the settings hold.
		if(hasModuleContract) {
			this.billingMethod[0] = false;
			try {this.billingMethod[0] = AppServer.getInstance().getBooleanSettingValue(plant, "BILL1FLATRATEDRENT");}
			catch(Exception e) {
				this.writeError(res.getString("Error_setting")+ " " + "BILL1FLATRATEDRENT");
			}
			
			this.billingMethod[1] = false;
			try {this.billingMethod[1] = AppServer.getInstance().getBooleanSettingValue(plant, "BILL2RENTBASEDONMIN");}
			catch(Exception e) {
				this.writeError(res.getString("Error_setting") + " " + "BILL2RENTBASEDONMIN");
			}
			
			this.billingMethod[2] = false;
			try {this.billingMethod[2] = AppServer.getInstance().getBooleanSettingValue(plant, "BILL3CIRCULATINGINV");}
			catch(Exception e) {
				this.writeError(res.getString("Error_setting") + " " + "BILL3CIRCULATINGINV");
			}
			
			this.billingMethod[3] = false;
			try {this.billingMethod[3] = AppServer.getInstance().getBooleanSettingValue(plant, "BILL4PIECERENTONLY");}
			catch(Exception e) {
				this.writeError(res.getString("Error_setting")+ " " + "BILL4PIECERENTONLY");
			}
		}
		else
			for(int i=0;i<4;i++)
				this.billingMethod[i] = false;
		
		this.settlementAdjDelQty = false;
		try {this.settlementAdjDelQty = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTADJDELIVERQTY");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "SETTLEMENTADJDELIVERQTY");}
		
		this.settlementActive = false;
		try {this.settlementActive = AppServer.getInstance().getBooleanSettingValue(plant, "SETTLEMENTACTIVE");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "SETTLEMENTACTIVE");}

		
		try {this.wearerinvprice = AppServer.getInstance().getBooleanSettingValue(plant, "WEARERINVENTPRICE");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "WEARERINVENTPRICE");}
		
		try {this.bAllowInvoiceAdjust = AppServer.getInstance().getBooleanSettingValue(plant, "PDAINVOICEADJUST");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " "+ "PDAINVOICEADJUST");}
		
		try {this.bVoiceRecording = AppServer.getInstance().getBooleanSettingValue(plant, "PDAVOICERECORDING");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "PDAVOICERECORDING");}
		
		// Worked case: STOPORDERCHANGE 2 with STOPNRIMPORTANT true gives 1; if STOPNRIMPORTANT
		// fails to read, the catch leaves the 2 that was already assigned.
		this.stopOrderChange = 0;
		try {
			this.stopOrderChange = AppServer.getInstance().getIntSettingValue(plant, "STOPORDERCHANGE");
			// STOPNRIMPORTANT is read only when the first value is 2, so for 0 or 1 its value does
			// not matter.
			if((this.stopOrderChange== 2) &&
					(AppServer.getInstance().getBooleanSettingValue(plant, "STOPNRIMPORTANT"))) { //stops with different #nrs will not be merged to 1 stop
				this.stopOrderChange= 1;
			}
		} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "STOPORDERCHANGE");}
		
		try {this.bPDADeliverPickUp = AppServer.getInstance().getBooleanSettingValue(plant, "PDADELIVERPICKUP");}
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "PDADELIVERPICKUP");} 
		
		try {this.quitContract = AppServer.getInstance().getBooleanSettingValue(plant, "PDAALLOWQUITCONTRACT");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "PDAALLOWQUITCONTRACT");}
			
		try {this.tempStop = AppServer.getInstance().getBooleanSettingValue(plant, "PDAALLOWTEMPSTOP");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "PDAALLOWTEMPSTOP");}
		
		try {this.productSelect = AppServer.getInstance().getIntSettingValue(plant, "PDAPRODUCTSELECT");}
		catch(Exception ex) {this.writeError(res.getString("Error_setting")+ " " +"PDAPRODUCTSELECT");}
		
		// SOILCOUNTLOSS is read only under the matching licence; without it the flag is forced to
		// false.
		try{
			if(this.hasSoilCountLoss)
				this.soilCountLoss = AppServer.getInstance().getBooleanSettingValue(plant, "SOILCOUNTLOSS");
			else
				this.soilCountLoss = false;
		} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "SOILCOUNTLOSS");}
					
		
		//PDA Password for changing Settings
		try{this.pdaSettingsPassword = AppServer.getInstance().getStringSettingValue(plant, "PDASETTINGSPASSWORD");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "PDASETTINGSPASSWORD");}		
		
		try {this.showRememberMeCredentials = AppServer.getInstance().getIntSettingValue(plant, "SHOWREMEMBERMECREDENTIALS");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "SHOWREMEMBERMECREDENTIALS");}		
		
		// These two numeric settings are local and feed only the unload and scan-container
		// decisions below; each stays 0 if it cannot be read.
		int rasScanTransportItems = 0;
		this.containerRecordingActive = false;
		try {rasScanTransportItems = AppServer.getInstance().getIntSettingValue(plant, "RASCANTRANSPORTITEMS");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "RASCANTRANSPORTITEMS");}
		int rasContainerRecording = 0;
		try {rasContainerRecording = AppServer.getInstance().getIntSettingValue(plant, "RACONTAINERRECORDING");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "RACONTAINERRECORDING");}
		try {this.containerRecordingActive = AppServer.getInstance().getBooleanSettingValue(plant, "CONTAINERRECORDINGACTIVE");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "CONTAINERRECORDINGACTIVE");}
		
		// Unload mode needs the KNT licence, container recording active, more than one transport
		// item, RACONTAINERRECORDING 0 and the container licence; for example,
		// RASCANTRANSPORTITEMS 3 makes unloadActive 3.
		if(this.hasKNTModuleActive && //UNLOAD KNT
			this.containerRecordingActive &&
			rasScanTransportItems > 1 &&
			rasContainerRecording == 0 && hasRAContainerModule) {
				// The field is only assigned here, never reset, so when the conditions fail it
				// keeps its earlier value.
				this.unloadActive = rasScanTransportItems;
		}
		
		// Requires RACONTAINERRECORDING 1, so within one call this branch and the unload branch
		// above never both apply.
		if(this.hasKNTModuleActive && //SCAN CONTAINER KNT
			this.containerRecordingActive && rasContainerRecording == 1 &&
			hasRAContainerModule) { 
			this.scanContainerActive = true;
		}
		
		
		this.useRouteCheckInScreen = false;
		try {this.useRouteCheckInScreen = AppServer.getInstance().getBooleanSettingValue(plant, "USEROUTECHECKINSCREEN");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "USEROUTECHECKINSCREEN");}
		
		//value of 0 = do not send any wearers to PDA
		//value of -1 = send all wearers to PDA, no limit
		try {this.maxWearersPDA = AppServer.getInstance().getIntSettingValue(plant, "MAXWEARERSPDA");} 
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "MAXWEARERSPDA");}
		
		// Defaults to 1 when the setting cannot be read.
		this.settingActivateReplacementFlag = 1;
		// This setting is read for the plant of the session's current business unit, not for the
		// plant argument.
		try {this.settingActivateReplacementFlag = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "ACTIVATEREPLACEMENTFLAG");
		} catch(Exception ex) {this.writeError(this.res.getString("Error_setting")+ " " + "ACTIVATEREPLACEMENTFLAG");}
		
		try {this.lockerNumberNumeric = AppServer.getInstance().getIntSettingValue(plant, "LOCKERNUMBERNUMERIC");}
		catch(Exception e) {this.writeError(res.getString("Error_setting")+ " " + "LOCKERNUMBERNUMERIC");}
		
		
		this.noSignatureButton = false;
		try {	this.noSignatureButton = AppServer.getInstance().getBooleanSettingValue(plant, "PDANOSIGNATUREBUTTON");}
		catch(Exception e) {
			this.noSignatureButton = false;
			this.writeError(res.getString("Error_setting") + " " + "PDANOSIGNATUREBUTTON");
		}
		
		try {	this.captureGPS = AppServer.getInstance().getIntSettingValue(plant, "CAPTUREGPSLOCATION");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "CAPTUREGPSLOCATION");}
		
		try {this.googleMapsNagivation = AppServer.getInstance().getIntSettingValue(plant, "GOOGLEMAPSNAVIGATION");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "GOOGLEMAPSNAVIGATION");}
		
		try {this.weeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(plant, "WEEKSWARNLOSSCHARGE");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "WEEKSWARNLOSSCHARGE");}		
		
		
		
		// A null setting value throws on equals, which the catch turns into a logged error with
		// the flag left false.
		this.taxDefinitionUS = false;
		try {this.taxDefinitionUS = ((AppServer.getInstance().getStringSettingValue(plant, "TAXDEFINITION")).equals("US"));}
		catch(Exception ex) {this.writeError(this.res.getString("Error_setting")+ " " + "TAXDEFINITION");}
			
		this.selectDrivingDate = false;
		try {	this.selectDrivingDate = AppServer.getInstance().getBooleanSettingValue(plant, "PDASELECTDRIVINGDATE");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "PDASELECTDRIVINGDATE");}
		
		// The setting is held locally and combined with garmentOrdering, so RASHOWWORKORDERS alone
		// cannot enable work orders.
		boolean showWorkOrdersSS = false;
		try {showWorkOrdersSS = AppServer.getInstance().getBooleanSettingValue(plant, "RASHOWWORKORDERS");}
		catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "RASHOWWORKORDERS");}
		this.showWorkOrders = this.garmentOrdering && showWorkOrdersSS;
		
		// The day window is read only when work orders are shown; otherwise showWoForLastXDays
		// keeps its current value.
		if (showWorkOrders) {
			try {this.showWoForLastXDays = AppServer.getInstance().getIntSettingValue(plant, "RASHOWWOFORLASTXDAYS");}
			catch(Exception e) {this.writeError(res.getString("Error_setting") + " " + "RASHOWWOFORLASTXDAYS");}
		}
	}
	

	public boolean getModuleNav() {
		return hasNavigationModule;
	}
	
	public boolean getPDADelPickUp() {
		return this.bPDADeliverPickUp;
	}
	
	public int getStopOrderChange() {
		return this.stopOrderChange;
	}
	
	public String getLaundryCode() {
		return this.laundryCode;
	}
	
	
	
	/**
	 * Combined value from fillSystemSettings: the PDAGARMENTORDER setting and the garment licence
	 * together.
	 */
	public boolean getGarmentOrdering() {
		return this.garmentOrdering;
	}
	
	
	public boolean getSettlementAdjDelQty() {
		return this.settlementAdjDelQty;
	}
	
	
	public boolean getSettlementActive() {
		return this.settlementActive;
	}
	
	public boolean getWearerinvprice() {
		return this.wearerinvprice;
	}
	public boolean getAllowInvoiceAdjust() {
		return this.bAllowInvoiceAdjust;
	}
	public int getDefaultWearerNr() {
		return this.defaultWearerNr;
	}

	public boolean getVoiceRecording() {
		return this.bVoiceRecording;
	}
	
	public int getSyncTimer() {
		return this.syncTimer;
	}
	
	public boolean getAutoSyncStop() {
		return this.autoSyncStop;
	}
	
	public boolean getAutoSyncRoute() {
		return this.autoSyncRoute;
	}
	
	
	public boolean getEditDelQty() {
		return this.editDelQty;
	}
	
	
	public boolean getContactManager() {
		return this.hasModuleContact;
	}
	
	public boolean getRASModule() {
		return this.hasRASModule;
	}
	
	public boolean getWISBasisModule() {
		return this.hasWISBasisModule;
	}

	public boolean getQuitContract() {
		return this.quitContract;
	}
	
	public boolean getTempStop() {
		return this.tempStop;
	}
	
	
	public boolean getSoilCountLoss() {
		return this.soilCountLoss;
	}
	
	public float getSoilDeviationPercentage() {
		return this.soilDeviationPercentage;
	}
	
	public int getProductSelect() {
		return this.productSelect;
	}

	
	/**
	 * Reflects the ROUTEASSISTANTCONTRACT licence, which also decides whether billingMethod is
	 * read from settings.
	 */
	public boolean hasModuleContract() {
		return this.hasModuleContract;
	}



	public int getLockerNumberNumeric() {
		return this.lockerNumberNumeric;
	}
	
	
	
	/**
	 * @return the hasRAGarmentModule
	 */
	public boolean hasRAGarmentModule() {
		return hasRAGarmentModule;
	}


	/**
	 * @return the hasRAContainerModule
	 */
	public boolean hasRAContainerModule() {
		return hasRAContainerModule;
	}


	public boolean getPDANoSignatureButton() {
		return this.noSignatureButton;
	}
	
	
	
	/**
	 * @return the selectDrivingDate
	 */
	public boolean isSelectDrivingDate() {
		return selectDrivingDate;
	}
	/**
	 * @param selectDrivingDate the selectDrivingDate to set
	 */
	public void setSelectDrivingDate(boolean selectDrivingDate) {
		this.selectDrivingDate = selectDrivingDate;
	}
	
	
	
	/**
	 * Validates the login of a mobile device: loads plant, mobile device and employee,
	 * opens the log file and reads the system settings.
	 * 
	 * @throws ServerArchipelException
	 * @throws WebServicesException
	 *             with the login error code when the request is not valid
	 */
	public void validateRequest(Transaction trans, String plantCode, String pdaCode, String username, String webServiceFunctionName
			) throws ServerArchipelException, WebServicesException {

		// Each ID starts at -1 so the catch block can tell how far the lookups got and pick the
		// matching login error code.
		long mobileDeviceID = -1;
		long plantID = -1;
		long employeeID = -1;

		try {			
			// This WebServicesException is also caught below, which is why the catch block tests
			// the username again to keep ERR_LOGIN_001 instead of 999.
			if (username == null || username.equals(""))
				throw new WebServicesException("ERR_LOGIN_001"); // Invalid username
			
			//get the plant with the corresponding code
			plantID = HelperService.getIDByCode(trans, "PLANT", "CODE", "PLANT_ID",  plantCode); 
			plant = new Plant(plantID);
			pdPlant.load(trans, plant);
			//load plant country
			pdCountry.loadInfo(trans, plant.getCountry());
			// The debug level is set before the log file exists, so writeMessage calls with a
			// level can be filtered once logging starts.
			this.debugLevel = getDebugLevel(plant);
			
			// The device is looked up by its code within the plant just loaded, so the same code
			// in another plant does not match.
			mobileDeviceID = HelperService.getIDByCode(trans, "MOBILEDEVICE",  "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(),"CODE", pdaCode);
			this.mobileDevice =  new MobileDevice(mobileDeviceID);
			pdMobileDevice.loadInfo(trans, mobileDevice);
			
			
			// The log file is created only after the plant and device are known; errors raised
			// before this point are dropped unless a log was set earlier.
			createLogFile(plant, pdaCode, username, "Create log file", session, "RouteAssistantAndroid", webServiceFunctionName);
			
			// The employee is found by plant and by the mobile device ID, which ties the login to
			// the employee assigned to that device.
			employeeID = HelperService.getIDByCode(trans, "EMPLOYEE", "EMPLOYEE_ID", "PLANT_ID", this.plant.getID(), "MOBILEDEVICE_ID", mobileDeviceID);
			this.emp = new Employee(employeeID); 
			pdEmployee.loadInfo(trans, this.emp);
			
			// Settings are read only after the log exists, so setting errors are written to it.
			fillSystemSettings(plant);
			
			// The licence check comes after the settings, because fillSystemSettings is what sets
			// hasRAAndroidModule.
			if(!this.hasRAAndroidModule){
				throw new Exception("ERR_LOGIN_011");
			}
		
		} catch (Exception ex) {
			
			// Every failure, including the ones turned into login codes, is first written with its
			// stack trace.
			writeError("Error dowloading data from ABSSolute ! " + ex.getMessage(), ex);
			if (username == null || username.equals(""))
				throw new WebServicesException("ERR_LOGIN_001"); // Invalid username
			// Which ID is still -1 shows where the lookup stopped. For example, a plant that loads
			// but a device lookup that fails gives ERR_LOGIN_003; a missing employee gives
			// ERR_LOGIN_004.
			if (plantID == -1) {
				writeMessage("No plants found for plant code = " + plantCode);
				throw new WebServicesException("ERR_LOGIN_002"); // Invalid plant code
			} else if (mobileDeviceID == -1) {
				writeMessage("No mobile device found for mobile device code = " + pdaCode);
				throw new WebServicesException("ERR_LOGIN_003"); // MobileDevice not exists
			} else if (employeeID == -1) {
				writeMessage("No employee defined for mobile device code = " + pdaCode);
				throw new WebServicesException("ERR_LOGIN_004");// MobileDevice does not have any employee attached to
			} else if("ERR_LOGIN_011".equals(ex.getMessage())) {
				writeMessage("Module Route Assistant Android not licensed for plant " + pdaCode);
				throw new WebServicesException("ERR_LOGIN_011"); //Module Route Assistant Android not licensed for plant
			}
			// Any other failure, such as a load error after all IDs are resolved, becomes the
			// generic code 999.
			throw new WebServicesException("999"); // Generic Error (it can be all the situation except from 001-004)
		}
	}
	
	
	/**********************************************************************************************************************/
	/* 																LOG FILE    													  */
	/**********************************************************************************************************************/
	
	public RALogFile createLogFile(Plant plant, String pdaCode, String username, String msg, Session session, String calledFromDialog, String webServiceFunctionName) {
		// Creates the log only once; later calls return the existing instance and ignore their
		// arguments.
		if (this.raLog == null) {
			try {	
				this.raLog = new RALogFile(plant, pdaCode, username, session, calledFromDialog, webServiceFunctionName);
			} catch (Exception ex) {
				// If creation fails, only msg goes to the server log and raLog stays null, so the
				// write methods do nothing afterwards.
				ExceptionHandlerServer.addToLogOnly(msg);
			}
		}
		return this.raLog;
	}
	
	
	/**
	 * Always written at level 1, with no debug-level filter.
	 */
	public void writeMessage(String s) {
		if(this.raLog != null)  
			this.raLog.write(s,1);
	}
	
	
	/**
	 * Example: with debugLevel 2, a call with debug 3 is skipped and a call with debug 1 is
	 * written; either way it is written at level 1.
	 */
	public void writeMessage(String s, int debug){
		if (this.debugLevel >= debug) {
			if(this.raLog != null) 
				this.raLog.write(s,1);
		}
	}
	
	public void writeWarning(String s) {
		if(this.raLog != null) 
			this.raLog.write(s,2);
	}
	
	public void writeError(String s) {
		if(this.raLog != null) 
			this.raLog.write(s,3);
	}
	
	/**
	 * The message and the stack trace are written as two separate level 3 entries.
	 */
	public void writeError(String s, Exception ex) {
		if(this.raLog != null) {
			this.raLog.write(s, 3);
		}
		if(ex != null && this.raLog != null) {
			// This is only the starting capacity; ByteArrayOutputStream grows if a trace is
			// longer.
			int BUFFERSIZE = 1024*1024; //1M
			ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFERSIZE);
			PrintStream ps = new PrintStream(os, true);
			// The trace is rendered into the buffer and written as one string using the platform's
			// default charset.
			ex.printStackTrace(ps); 
			this.raLog.write(os.toString(), 3);
		}
	}
	
	/**
	 * Written at level 5 whatever debugLevel is.
	 */
	public void writeDebug(String s){
		if(this.raLog != null) 
			this.raLog.write(s,5);
	}
	
	
	/**********************************************************************************************************************/
	/* 																OTHER      														  */
	/**********************************************************************************************************************/
	
	public void initLocaleFormats() {
        // Fixed symbols make the output independent of the default locale, for example a German
        // JVM still prints "1.50", not "1,50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(','); 
        
        // At least two and at most three fraction digits: 1.5 gives "1.50" and 3.14159 gives
        // "3.142". The pattern has no grouping comma, so 12345.6 prints as "12345.60".
        this.floatFormat = new DecimalFormat("###0.00#", otherSymbols); // allow max 3 digits after comma
        this.floatFormat.setRoundingMode(RoundingMode.HALF_UP);
    }
	
	/**
	 * Returns 0 when DEBUG_LEVEL cannot be read, which keeps only level 0 messages in
	 * writeMessage(String, int).
	 */
	protected int getDebugLevel(Plant plant) {
		int debug_level = 0;
		
		try {	debug_level = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
		} catch (Exception ex) {writeError(res.getString("Error_setting") + " " +"DEBUG_LEVEL");
			debug_level = 0;
		}
		
		return debug_level;
	}
	
	public void setPdaSettingsPassword(String pdaSettingsPassword){
		this.pdaSettingsPassword = pdaSettingsPassword;
	}
	
	public String getPdaSettingsPassword(){
		return this.pdaSettingsPassword;
	}
	
	public void setShowRememberMeCredentials(int showRememberMeCredentials){
		this.showRememberMeCredentials = showRememberMeCredentials;
	}
	
	public int getShowRememberMeCredentials(){
		return this.showRememberMeCredentials;
	}
	
	public int getUnloadActive(){
		return this.unloadActive;
	}
	
	public boolean getScanContanerActive(){
		return this.scanContainerActive;
	}
	
	/**
	 * Keeps only the hour and minute: a timestamp at 14:37:52 becomes a Time of 14:37:00. Because
	 * only HH:mm is parsed, the date part falls to the epoch day in the default time zone. Returns
	 * null if parsing fails.
	 */
	public static Time getTimeValue(long longValueTime) {
		Timestamp ts = ABSUtil.fromLongToTimestamp(longValueTime);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		try {
			// Formatting and then parsing "HH:mm" is what drops the seconds and the date.
			Date date = timeFormat.parse(timeFormat.format(ts));
			return new Time(date.getTime());
		} catch (Exception ex) {
			return null;
		}
	}
	
	
	/**
	 * Checks that the department, function and locker referenced by the transaction still belong
	 * to the customer. It returns an empty string when all checks pass, or the message of the
	 * first one that fails. A reference of 0 or less is not checked.
	 */
	public String checkValidEditWearerInvTrans(Transaction trans, RouteTransaction invTrans, Customer cust) {
		String msgError = "Error on checking if valid Edit Wearer Transaction";
		// NumberValue8 holds a department ID. The lookup reads that department's customer ID, and
		// a mismatch means it no longer belongs here. For example, department 42 owned by customer
		// 7 and checked against customer 9 returns the department message.
		if(invTrans.getNumberValue8() > 0) {
			try {
				// If this lookup throws, msgError still holds the generic text, because the
				// department message is set only after the lookup succeeds.
				long custID = HelperService.getIDByCode(trans, "DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getNumberValue8());
				msgError = "Department ID " + invTrans.getNumberValue8() + " does not exist any longer for customer " + cust.getNumber(); 
		    	
				// Unlike the two checks below, this catch also turns runtime exceptions into the
				// message instead of rethrowing them.
				if(custID != cust.getID()) return msgError;
			} catch (Exception ex) {
				this.writeMessage(msgError);
				return msgError;
			}
			
		}
		// NumberValue10 holds a wearer function ID; its message is set before the lookup, so a
		// lookup failure returns the specific text.
		if(invTrans.getNumberValue10() > 0) {
			try {
				msgError = "Function ID " + invTrans.getNumberValue10() + " does not exist any longer for customer " + cust.getNumber(); 
		    	long custID = HelperService.getIDByCode(trans, "WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getNumberValue10()); 
		    	if(custID != cust.getID()) return msgError;
			}
			catch (RuntimeException re) {
				throw re;
			}
			catch (Exception ex) {
				this.writeMessage(msgError);
				return msgError;
			}
		}
		// DoubleValue2 holds a locker ID stored as a double and is truncated to long, so 15.0 is
		// looked up as 15.
		if(invTrans.getDoubleValue2() > 0) {
			try {
				msgError = "Locker ID " + (long)invTrans.getDoubleValue2() + " does not exist any longer for customer " + cust.getNumber(); 
				// This last check returns directly on both outcomes, so when a locker is present
				// the final return below is not reached.
				long custID = HelperService.getIDByCode(trans, "LOCKER", "LOCKER_ID", "CUSTOMER_ID", (long)invTrans.getDoubleValue2());
				if(custID != cust.getID())
					return msgError;
				else
					return "";
				
			}
			catch (RuntimeException re) {
				throw re;
			}
			catch (Exception ex) {
				this.writeMessage(msgError);
				return msgError;
			}
		}
		// An empty string means every present reference passed.
		return "";
	}
	
	
	public boolean hasSoilScanModule() {
		return this.hasSoilScanModule;
	}


	public void setCaptureGPS(int captureGPS) {
		this.captureGPS = captureGPS;
	}


	public int getCaptureGPS() {
		return this.captureGPS;
	}


	public void setGoogleMapsNagivation(int googleMapsNagivation) {
		this.googleMapsNagivation = googleMapsNagivation;
	}


	public int getGoogleMapsNagivation() {
		return this.googleMapsNagivation;
	}
	
	/**
	 * Returns "Y" or "N" rather than a boolean, for callers that send the flag as text.
	 */
	public String hasReliefDriver() {
		return (this.hasReliefDriver)?"Y":"N";
	}
	
	
	public boolean hasUhfReaderModule() {
		return hasUhfReaderModule;
	}

	
	/**
	 * Builds an SQL IN list of customer IDs, for example IDs 12, 15 and 40 give "(12, 15, 40)". A
	 * null or empty list gives "".
	 */
	protected String getCustListStringFromAllRoutesToDownload(List<Customer> customerList) {
		if(customerList !=null
				&&customerList.size()>=1){
			StringBuilder customerIDs = new StringBuilder("(");

			Iterator<Customer> it = customerList.iterator();
			int index = 1;
			while(it.hasNext()){
				Customer cust = it.next();
				// The running index spots the last element, which gets ")" instead of ", ".
				ABSUtil.concatenateStringsToStringBuilder(customerIDs, cust.getID()+(index==customerList.size()?")":", ") );
				index++;
			}
			return customerIDs.toString();
		}
			     return "";
	}
	
	
	/**
	 * Works the same way as the customer version, for stop IDs: one stop with ID 8 gives "(8)".
	 */
	protected String getStopListStringFromAllRoutesToDownload(List<Stop> stopList) {
		if(stopList !=null
				&&stopList.size()>=1){
			StringBuilder stopIDs = new StringBuilder("(");

			Iterator<Stop> it = stopList.iterator();
			int index = 1;
			while(it.hasNext()){
				Stop stop = it.next();
				ABSUtil.concatenateStringsToStringBuilder(stopIDs,stop.getID()+(index==stopList.size()?")":", ") );
				index++;
			}
			return stopIDs.toString();
		}
			     return "";
	}
	
	
	/**
	 * @return the raLog
	 */
	public RALogFile getRaLog() {
		return raLog;
	}


	/**
	 * @param raLog
	 *            the raLog to set
	 */
	public void setRaLog(RALogFile raLog) {
		this.raLog = raLog;
	}
	
	/**
	 * @return the plant
	 */
	public Plant getPlant() {
		return plant;
	}
	
	/**
	 * @param plant
	 *            the plant to set
	 */
	public void setPlant(Plant plant) {
		this.plant = plant;
	}
	
	
	/**
	 * The order matters: the debug level and log are set before fillSystemSettings, so setting
	 * errors are logged and filtered correctly.
	 */
	protected void initLogFilePlantAndSettings(Plant plant, RALogFile raLogFile) throws ServerArchipelException {
		this.setPlant(plant);
		this.debugLevel =  this.getDebugLevel(plant);
		this.setRaLog(raLogFile);
		this.fillSystemSettings(plant);
	}
	
	
	public int getWeeksWarnLossCharge() {
		return weeksWarnLossCharge;
	}


	/**
	 * @return the mobileDevice
	 */
	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	/**
	 * @param mobileDevice the mobileDevice to set
	 */
	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}
	
	/**
	 * Returns 0 unless the plant uses US tax definition and no tax group is suppressed for the
	 * customer's state. In that case it returns the tax type of invoice line type 9. Needs the
	 * stop's customer and its states to be loaded.
	 */
	protected int getTaxTypeForLoss(Transaction trans, Stop stop) throws ServerArchipelException {
		int lossNotApplicable = 0;
		if (this.taxDefinitionUS) {  //US
			//Check if line Type Loss is part of a Tax Group and if yes, then there must be a percentage (Tax Group definition) defined for the customer in the field States/Provinces
			//If not then it will NOT be invoiced and if yes, it will be invoiced
			 
			States states = stop.getCustomer().getStates();

			// Tax groups to suppress are looked up for the customer's state or province.
			ArrayList<TaxGroup> suppressPerTaxGroup = this.pdTaxDefinition.getTaxGroupsToSuppress(trans, states);
			//when tax groups are suppressed for the state, loss is not applicable
			if (suppressPerTaxGroup == null || suppressPerTaxGroup.isEmpty()) {
				// A null or empty suppression list selects the tax type stored for line type ID 9;
				// any suppressed group leaves 0.
				lossNotApplicable = this.pdInvoiceLineType.getTaxType(trans, 9L);
			}
		}
		return lossNotApplicable;
	}


	/**
	 * @return the showWorkOrders
	 */
	public boolean isShowWorkOrders() {
		return showWorkOrders;
	}


	/**
	 * @return the showWoForLastXDays
	 */
	public int getShowWoForLastXDays() {
		return showWoForLastXDays;
	}
}
