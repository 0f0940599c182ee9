package obvatia.forms.customer;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.util.Locale;

/**
 * Base for the customer form that caches system settings and plant module flags in fields, so the
 * form can read them without calling the app server again. Fields named fixed… or is…Fixed hold
 * the negation of isSettingUsedAsDefault, so true means the value is locked rather than a default
 * the user may change. The default… and isDefaultValue fields keep the raw result, where true
 * means "used as default".
 */
public abstract class JCustomerBasic extends JCustomerInner
{

	protected transient ABSResourceBundle res;
	protected boolean hasContractPO;	
	protected boolean useLinenSmoothener;// Linen smoothening
	protected int settingDefaultReduceFactor; // Default reduce factor system setting
	protected boolean fixedSettingDefaultReduceFactor; // Is this fixed
	
	// CUSTOMER MODULE SETTINGS - START
	protected boolean fixedSettingSoilCount; //Soil count : Fixed setting of system settings
	protected boolean settingSoilCount; // Soil count : setting
	protected boolean fixedSettingConsignment; //Consignment
	
	protected boolean fixedRepairRented; // REPAIRRENTED
	protected boolean fixedRepairCog; // REPAIRCOG	
	protected boolean fixedChargeWashFirstIssue; // CHARGEWASHFIRSTISSUE	
	protected boolean fixedSettingChargeResidualValue; // CHARGE RESIDUAL VALUE
	
	protected boolean settingCodeGarmentsUniquely; // CODE GARMENTS UNIQUELY
	protected boolean settingSwingSuitDelivery; // SWING SUIT DELIVERY
	protected boolean fixedCodeGarmentsUniquely; //Is this fixed
	protected boolean fixedSwingSuitDelivery; //Is this fixed	
	protected boolean fixedOutscanConfirmWearerChange; //Is this fixed	
	
	protected int settingRepairRented; // REPAIRRENTED
	protected int settingRepairCog; // REPAIRCOG
	protected boolean settingChargeWashFirstIssue; // CHARGEWASHFIRSTISSUE
	protected int settingReturnGarments; // RETURNGARMENTS
	protected int settingDaysNoPrepCharge; // DAYSNOPREPCHARGE
	protected boolean fixedSettingDaysNoPrepCharge; // this is fixed from sys setting
	protected QualityGrade qualityGradePriority1; //quality grade with priority = 1
	protected CommunicationMethod defCommunicationMethod; //def. communication method
	
	protected int settingReturnLinen; // RETURNLINEN
	protected int settingStandardQtyDefinition; // STANDARDQTYDEFINITION
	protected boolean settingCorrectShortages; // CORRECTSHORTAGES
	protected boolean settingCorrectOverDeliveries; // CORRECTOVERDELIVERIES

	protected double settingMinimumInvoiceAmount;
	protected double settingCreditLimit;
	protected int settingSendStatement;
	protected int settingFinanceChargePutOn;
	protected int settingDelinquentAfter;
	protected int settingFinanceChargeDays;
	protected boolean fixedSettingFinanceChargeDays;
	protected int settingBillingTab; // BILLINGTAB
	
	protected int settingRentSpecification; // Rent specifications.
	protected int settingEmblemSpecification; // defaulting the remark for emblems

		
	protected boolean setting1;
	protected boolean setting2;
	protected boolean setting3;
	protected boolean setting4;
	protected boolean setting5;
	protected boolean setting6;
	protected boolean setting7;
	
	protected boolean useModuleKua; // module KUA
	protected boolean useModuleKnt; //module KNT
	
	protected boolean hasWashRoom; //module washroom

	protected boolean hasAssistedSorting; // module assisted sorting
	protected boolean useMasterAccountManagement;//module master account management
	
	protected int chainPerGeneralPriceListSystemSetting; //chain per general price list
	protected boolean settingUsesBundles; // USES BUNDLE
	protected boolean fixedSettingUsesBundles; // this is fixed
	protected boolean settingBulkDelivery; //DEFAULT BULK DELIVERY
	protected boolean fixedSettingBulkDelivery; // this is fixed
	protected boolean fixedSettingFlagRatedTypeCharge; //Is Flag rated type charge fixed
	
	protected boolean hasAmtSort;
	protected boolean hasSortingSystem;
	protected boolean hasImageCare;
	protected boolean hasEasyCare;
	protected int settingScansOnDelNote;
	protected boolean settingScansOnDelNoteFixed;
	
	// WEB - INTERNET
	protected boolean useLvmInternet; // is lvm internet used
	protected boolean useBklInternet; // is bkl internet used
	protected boolean useWearerWeb; // is wearer web used
	protected boolean usePwbInternet;
	protected boolean useShipmentCheckScan; // is Shipment check scan used
	protected int settingDefaultCustomerNr;
	protected int settingInvoiceMethod;
	protected boolean fixedSettingInvoiceMethod;
	protected int settingDefPartialInvDelSalesNote; // Default Partial invoice/Deliverynote
	protected boolean isFixedDefPartialInvDelSalesNote; //Default Partial invoice/deliverynote fixed
	protected boolean hasWEBORDERSUPERVISORAPPROVAL;
	
	protected boolean settingWearerGarmentsBudget;
	protected boolean hasCGPWorkspots;
	
	// password complexity system setting
	protected int passwordComplexitySysSetting;
	protected int minPassLengthSysSetting;
	protected int defaultPasswordExpiration;
	protected boolean isDefaultValue, isDefaultValue2;
	protected boolean hasCUSTOMERBONUS, hasDownPayments; // cust bonus module
	protected boolean settingVatNumberObligated;
	protected boolean useDepositStock;
	protected boolean settingOutscanConfirmWearerChange;
	protected boolean settingShowReasonCodeOutscan;
	protected boolean fixedShowReasonCodeOutscan;
	protected boolean settingFlagRatedTypeCharge;
	protected boolean useSortingSystemDVT;
	protected boolean settingInscanBasedForecast;
	protected boolean fixedSettingInscanBasedForecast;
	protected boolean settingChargeResidualValue;
	protected int settingConsignmentNoteLevel;
	protected boolean fixedSettingConsignmentNoteLevel;
	protected boolean alternateSorting;//ALTERNATE SORTING 
	
	protected boolean sysSettingSuppressPrintingDelNotes;
	protected boolean sysSettingSuppressPrintingDelNotesFixed;
	protected boolean sysSettingSuppressPrintingDelNotesBatch;
	protected boolean sysSettingSuppressPrintingDelNotesBatchFixed;
	protected int settingSuppressColDelNoteLinen;
	protected int settingOptimizedLoadPackingDoc;
	protected boolean fixedSettingOptimizedLoadPackingDoc;
	protected boolean useFakt;

	protected int settingOneTimeCharge; // ONETIMECHARGE
	protected boolean isSettingOneTimeChargeAsDefault;
	protected boolean settingChargeLossCharge; // CHARGE LOSS CHARGE
	protected boolean settingDepreciationLossCharge;

// Loads the system settings and module flags used by the customer form.
protected void retrieveSystemSettings()
{
    hasRAS = false;
    try
    {
    	hasRAS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "RAS");
    }
    catch (Exception e) {
    	hasRAS = false;
    	ExceptionHandler.handleWithLogOnly(e, "");
    }
    
	try
	{
		hasBusinessIntelligence = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUSINESSINTELLIGENCE");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, e.getMessage());
	}
	
	// One try covers everything up to line 331. The first exception skips every later read in this
	// block, shows a single dialog, and leaves those fields at their earlier values. The reads
	// after line 339 run regardless.
	try
	{
		isRestockDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("RESTOCKFEEDEFAULT");
		isGeneralPrepChargeDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("GENERALPREPCHARGEDEFAULT");
		restockFeeValue = ProxyAppServer.getInstance().getBooleanSettingValue("RESTOCKFEEDEFAULT");
		generalPrepChargeValue = ProxyAppServer.getInstance().getBooleanSettingValue("GENERALPREPCHARGEDEFAULT");
		
        // Consignment has only a fixed flag here; the setting value itself is not read.
        fixedSettingConsignment = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CONSIGNMENTNOTE");
        // SOIL COUNT
        fixedSettingSoilCount = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SOILCOUNT"); //Soil count : Fixed setting of system settings
		settingSoilCount = ProxyAppServer.getInstance().getBooleanSettingValue("SOILCOUNT");
		
		settingCodeGarmentsUniquely = ProxyAppServer.getInstance().getBooleanSettingValue("CODEGARMENTSUNIQUELY");
		fixedCodeGarmentsUniquely = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CODEGARMENTSUNIQUELY");
			
		settingSwingSuitDelivery = ProxyAppServer.getInstance().getBooleanSettingValue("SWINGSUITDELIVERY");
		fixedSwingSuitDelivery = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SWINGSUITDELIVERY");
			
		settingRepairRented = ProxyAppServer.getInstance().getIntegerSettingValue("REPAIRRENTED");
		fixedRepairRented = !ProxyAppServer.getInstance().isSettingUsedAsDefault("REPAIRRENTED");
		
		settingRepairCog = ProxyAppServer.getInstance().getIntegerSettingValue("REPAIRCOG");
		fixedRepairCog = !ProxyAppServer.getInstance().isSettingUsedAsDefault("REPAIRCOG");
		
		settingChargeWashFirstIssue = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGEWASHFIRSTISSUE");
        fixedChargeWashFirstIssue = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGEWASHFIRSTISSUE");
		
		settingReturnGarments = ProxyAppServer.getInstance().getIntegerSettingValue("RETURNGARMENTS");
        settingDaysNoPrepCharge = ProxyAppServer.getInstance().getIntegerSettingValue("DAYSNOPREPCHARGE");
		fixedSettingDaysNoPrepCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DAYSNOPREPCHARGE");
		
		settingReturnLinen = ProxyAppServer.getInstance().getIntegerSettingValue("RETURNLINEN");
		settingStandardQtyDefinition = ProxyAppServer.getInstance().getIntegerSettingValue("STANDARDQTYDEFINITION"); 
		
		settingCorrectShortages = ProxyAppServer.getInstance().getBooleanSettingValue("CORRECTSHORTAGES");
        settingCorrectOverDeliveries = ProxyAppServer.getInstance().getBooleanSettingValue("CORRECTOVERDELIVERIES");
        isCorrectOverdeliveriesFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CORRECTOVERDELIVERIES");
        isCorrectShortageFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CORRECTSHORTAGES");
        isStandardQtyFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("STANDARDQTYDEFINITION"); 
        settingMinimumInvoiceAmount = ProxyAppServer.getInstance().getFloatSettingValue("MINIMUMINVOICEAMOUNT").doubleValue();
        settingSendStatement = ProxyAppServer.getInstance().getIntegerSettingValue("SENDSTATEMENT");
		
		settingFinanceChargeDays = ProxyAppServer.getInstance().getIntegerSettingValue("FINANCECHARGEDAYS");
		fixedSettingFinanceChargeDays  = !ProxyAppServer.getInstance().isSettingUsedAsDefault("FINANCECHARGEDAYS");
        
		settingFinanceChargePutOn = ProxyAppServer.getInstance().getIntegerSettingValue("FINANCECHARGEPUTON");
        settingDelinquentAfter = ProxyAppServer.getInstance().getIntegerSettingValue("DELINQUENTAFTER");
        // round up to a multiple of 15
        while(settingDelinquentAfter%15 != 0) settingDelinquentAfter++;
        settingCreditLimit = ProxyAppServer.getInstance().getFloatSettingValue("CREDITLIMIT").doubleValue();
        settingRentSpecification = ProxyAppServer.getInstance().getIntegerSettingValue("GARMENTRENTSPECIFICATION");
        settingEmblemSpecification = ProxyAppServer.getInstance().getIntegerSettingValue("PREPEMBLEMSPECIFICATION");
        
        setting1 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION1");
        setting2 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION2");
        setting3 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION3");
        setting4 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION4");
        setting5 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION5");
        setting6 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION6");
        setting7 = ProxyAppServer.getInstance().getBooleanSettingValue("RENTSPECIFICATION7");
		
		settingUsesBundles = ProxyAppServer.getInstance().getBooleanSettingValue("USEBUNDLES");	
        fixedSettingUsesBundles = !ProxyAppServer.getInstance().isSettingUsedAsDefault("USEBUNDLES");
         
        settingBulkDelivery = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTBULKDELIVERY");
        fixedSettingBulkDelivery = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTBULKDELIVERY");

        settingScansOnDelNote = ProxyAppServer.getInstance().getIntegerSettingValue("SHOWONDELIVERYNOTE");
        settingScansOnDelNoteFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SHOWONDELIVERYNOTE");
                		
		// DEFAULTCUSTOMERNR is read again on line 509 in its own try, so the value is still loaded
		// when this block fails earlier.
		settingDefaultCustomerNr = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTCUSTOMERNR");		

		settingInvoiceMethod = ProxyAppServer.getInstance().getIntegerSettingValue("INVOICEMETHOD");
		fixedSettingInvoiceMethod = !ProxyAppServer.getInstance().isSettingUsedAsDefault("INVOICEMETHOD");
		
		settingVatNumberObligated = ProxyAppServer.getInstance().getBooleanSettingValue("VATNUMBEROBLIGATED");

		settingOutscanConfirmWearerChange = ProxyAppServer.getInstance().getBooleanSettingValue("OUTSCANCONFIRMWEARERCHNG");
		fixedOutscanConfirmWearerChange = !ProxyAppServer.getInstance().isSettingUsedAsDefault("OUTSCANCONFIRMWEARERCHNG");

		settingShowReasonCodeOutscan = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWREASONCODEOUTSCAN");
		fixedShowReasonCodeOutscan = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SHOWREASONCODEOUTSCAN");
		
		settingFlagRatedTypeCharge = ProxyAppServer.getInstance().getBooleanSettingValue("FLATRATEDTYPECHARGE");
		fixedSettingFlagRatedTypeCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("FLATRATEDTYPECHARGE");		
		
		settingConsignmentNoteLevel = ProxyAppServer.getInstance().getIntegerSettingValue("CONSIGNMENTNOTELEVEL");
		fixedSettingConsignmentNoteLevel = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CONSIGNMENTNOTELEVEL");
 		
		// useSortingSystemDVT is read here with whatever value it has when the method starts,
		// because it is only assigned on line 890. While it is false, the two INSCANBASEDFORECAST
		// fields keep their previous values.
		if (useSortingSystemDVT)
		{
			settingInscanBasedForecast = ProxyAppServer.getInstance().getBooleanSettingValue("INSCANBASEDFORECAST");
			fixedSettingInscanBasedForecast  = !ProxyAppServer.getInstance().isSettingUsedAsDefault("INSCANBASEDFORECAST");			
		}
		
	    settingChargeResidualValue = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGERESIDUALVALUE");
	    fixedSettingChargeResidualValue = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGERESIDUALVALUE");

	    settingChargeLossCharge = ProxyAppServer.getInstance().getBooleanSettingValue("CHARGELOSSCHARGE");
	    fixedSettingChargeLossCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSCHARGE");
		
	    settingDepreciationLossCharge = ProxyAppServer.getInstance().getBooleanSettingValue("DEPRECIATIONLOSSCHARGE");
	    fixedSettingDepreciationLossCharge = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEPRECIATIONLOSSCHARGE");
	    
	    alternateSorting = ProxyAppServer.getInstance().getBooleanSettingValue("ALTERNATESORTING");

	    settingAllowAutomaticSales = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWAUTOMATICSALES");
	    fixedSettingAllowAutomaticSales = !ProxyAppServer.getInstance().isSettingUsedAsDefault("ALLOWAUTOMATICSALES");

	    settingCogAllowOnlyPlpcExt = ProxyAppServer.getInstance().getIntegerSettingValue("COGALLOWEDONLYPLPCEXT");
	    fixedSettingCogAllowOnlyPlpcExt = !ProxyAppServer.getInstance().isSettingUsedAsDefault("COGALLOWEDONLYPLPCEXT");

	    // Local only: it decides whether the COG price table ID is looked up on lines 308–321 and
	    // is not kept.
	    String settingCogPriceTablecode = ProxyAppServer.getInstance().getStringSettingValue("COGPRICETABLECODE");
	   
	    settingWearerGarmentsBudget = ProxyAppServer.getInstance().getBooleanSettingValue("USEWEARERGARMENTSBUDGET");
	    isWearerGarmentsBudgetFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("USEWEARERGARMENTSBUDGET");
	    
	    settingInactivateCustomer = ProxyAppServer.getInstance().getIntegerSettingValue("INACTIVATECUSTOMER");

	    bankInstitution = ProxyAppServer.getInstance().getBooleanSettingValue("BANKINSTITUTION");
	    
	    bankAccountObligated = ProxyAppServer.getInstance().getIntegerSettingValue("BANKACCOUNTOBLIGATED");
	    SEPAAuthorization = ProxyAppServer.getInstance().getIntegerSettingValue("SEPAAUTHORIZATION");
	    signatureRequired = ProxyAppServer.getInstance().getBooleanSettingValue("SIGNATUREREQUIRED");
	    fixedSignatureRequired = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SIGNATUREREQUIRED");
	    
	    settingContractUsage = ProxyAppServer.getInstance().getIntegerSettingValue("CONTRACTUSAGE");
	    fixedSettingContractUsage = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CONTRACTUSAGE");
	    
	    settingDebtorChange = ProxyAppServer.getInstance().getIntegerSettingValue("DEBTORCHANGE");
	    settingAragingMethod = ProxyAppServer.getInstance().getIntegerSettingValue("ARAGINGMETHOD");
	    // Only the integer 1 counts as an internal business unit; every other value gives false.
	    settingInternalBU = ProxyAppServer.getInstance().getIntegerSettingValue("INTERNALBUSINESSUNIT") == 1;
		
	    // Not negated, so true here means the default is in use, unlike the fixed… flags.
	    defaultSettingWebWorkOrderReservation = ProxyAppServer.getInstance().isSettingUsedAsDefault("WEBWORKORDERRESERVATION");
	    settingWebWorkOrderReservation = ProxyAppServer.getInstance().getIntegerSettingValue("WEBWORKORDERRESERVATION");

	    settlementActive =  ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
			
		// Cleared first so that a missing or empty COGPRICETABLECODE leaves it false without any
		// lookup.
		priceCogTableDefined = false;
		if(settingCogPriceTablecode != null && !settingCogPriceTablecode.equals(""))
		{
			// Reset before the lookup so that a failed lookup, which is only logged, leaves 0 and
			// the check below gives false.
			cogGenPriceID = 0L;
			try
			{	
				// GENERALPRICELIST_ID
				cogGenPriceID = ProxyAppServer.getInstance().getHelperMgr().
					getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE", settingCogPriceTablecode, "PRICETYPE", Integer.valueOf(1));
			}
			catch (Exception e) {
				ExceptionHandler.addToLog("cog priceID not found");
			}
			// Only a positive GENERALPRICELIST_ID counts as defined; 0 covers both "not found" and
			// a failed lookup.
			priceCogTableDefined = cogGenPriceID > 0L;
		}						
		isSettingOneTimeChargeAsDefault = ProxyAppServer.getInstance().isSettingUsedAsDefault("ONETIMECHARGE");
		settingOneTimeCharge = ProxyAppServer.getInstance().getIntegerSettingValue("ONETIMECHARGE");
		ssALLOWCUSTLOCKERSHARING = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWCUSTLOCKERSHARING");
		defaultSettingReturnRentMaxWeeks  = ProxyAppServer.getInstance().isSettingUsedAsDefault("RETURNRENTMAXWEEKS");
		settingReturnRentMaxWeeks  = ProxyAppServer.getInstance().getIntegerSettingValue("RETURNRENTMAXWEEKS");
		defaultSettingMinRentMaxWeeks  = ProxyAppServer.getInstance().isSettingUsedAsDefault("MINRENTMAXWEEKS");
		settingMinRentMaxWeeks  = ProxyAppServer.getInstance().getIntegerSettingValue("MINRENTMAXWEEKS");
		settingPREWASHFORGARMENTS  = ProxyAppServer.getInstance().getIntegerSettingValue("PREWASHFORGARMENTS");
		defaultPREWASHFORGARMENTS  = ProxyAppServer.getInstance().isSettingUsedAsDefault("PREWASHFORGARMENTS");
		ssCombineLockerGD = ProxyAppServer.getInstance().getIntegerSettingValue("COMBINELOCKERGD");
			
	}
	catch (Exception e)
	{
		// This single dialog stands for any failure in the block above, whichever setting caused
		// it.
		ExceptionHandler.handleWithDialog(e, res.getString("msgErrorSystemSettings"));
	}

	// Set false first so that a failed module check leaves point of sale off rather than at its
	// earlier value.
	usePointOfSale = false;
	try
	{
		usePointOfSale = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POINTOFSALE");
	}
	catch (Exception e)
	{
		ExceptionHandler.handle(e);
	}
	
	try
	{
		// On when either the ROUTEASSISTANT or the ROUTEASSISTANTANDROID module is present. If the
		// first returns true, the second is not queried.
		useRouteAssistant = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") || 
        	ProxyAppServer.getInstance().
        		hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
	}
	catch (Exception e){
		ExceptionHandler.handle(e);
	}

	try
	{
		hasRouteAssistantEU = ProxyAppServer.getInstance().
	    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTEU");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, e.getMessage());
	}
  	
	try
	{
		hasRouteAssitantPDS = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTPDS");
	}
	catch (Exception e){
		ExceptionHandler.handle(e);
	}
	
	try
	{
		hasRouteAssistantSoilScan = ProxyAppServer.getInstance().
	    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTSOILSCAN");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, e.getMessage());
	}	  	
	
	// Both start at safe values, so the US check below can run even when this try fails.
	isCustomerCodeBDE = false;
	taxdefinition = "";
	try {
		isCustomerCodeBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
		taxdefinition = ProxyAppServer.getInstance().getStringSettingValue(
		"TAXDEFINITION");
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
	// Case-insensitive, so "us" also counts. This line is outside the try and runs after a failure
	// too, using the "" set on line 389.
	isTaxDefinitionUS = taxdefinition.equalsIgnoreCase("US");
	
	try
	{
		hasLinenDeliveryStabilizer = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LINENDELIVERYSTABILIZER");
		// The ordering method is read only when the module is present. Without the module, the
		// fields keep their earlier values.
		if(hasLinenDeliveryStabilizer)
		{
			linenOrderingMethodDefault = ProxyAppServer.getInstance().getIntegerSettingValue("LINENDELIVERYSTABILIZER");
		
			linenOrderingMethodFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("LINENDELIVERYSTABILIZER");
		}
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "LINENDELIVERYSTABILIZER");
		// Fallback after a failure: method 0, not fixed.
		linenOrderingMethodDefault = 0;
		linenOrderingMethodFixed = false;		
	}
	
	try
	{
		sysSettingSuppressPrintingDelNotes =  ProxyAppServer.getInstance().getBooleanSettingValue("SUPPRESSPRINTDELNOTE");
		sysSettingSuppressPrintingDelNotesFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SUPPRESSPRINTDELNOTE");
			
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "SUPPRESSPRINTDELNOTE");
		sysSettingSuppressPrintingDelNotes = false;
		sysSettingSuppressPrintingDelNotesFixed = false;
	}
	
	try
	{
		sysSettingSuppressPrintingDelNotesBatch =  ProxyAppServer.getInstance().getBooleanSettingValue("SUPPRESSPRINTDELNOTEBATCH");
		sysSettingSuppressPrintingDelNotesBatchFixed = !ProxyAppServer.getInstance().isSettingUsedAsDefault("SUPPRESSPRINTDELNOTEBATCH");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "SUPPRESSPRINTDELNOTEBATCH");
		sysSettingSuppressPrintingDelNotesBatch = false;
		sysSettingSuppressPrintingDelNotesBatchFixed = false;
	}
	
	try
	{
		settingSuppressColDelNoteLinen = ProxyAppServer.getInstance().getIntegerSettingValue("SUPPRESSCOLDELNOTELINEN");
	}
	catch (Exception e){
		ExceptionHandler.handleWithLogOnly(e, "SUPPRESSCOLDELNOTELINEN");
		settingSuppressColDelNoteLinen = 0;
	}
	
	try
	{
		// Looks up the quality grade whose PRIORITY is 1. On failure, a dialog is shown and the
		// field is set to null, so readers must handle null.
		qualityGradePriority1 = new QualityGrade(ProxyAppServer.getInstance().getHelperMgr().getIDByCode("QUALITYGRADE","PRIORITY", "QUALITYGRADE_ID", Integer.valueOf(1)));
	}
	catch (Exception e){
		ExceptionHandler.handleWithDialog(e, res.getString("msgErrorQualityGrade"));
		qualityGradePriority1 = null;
	}
	
	try
	{
		// Default COMMUNICATIONMETHOD row for the default locale. On failure it becomes null, just
		// like the quality grade above.
		defCommunicationMethod = new CommunicationMethod(ProxyAppServer.getInstance().getAppServerMgr().getDefaultForTable("COMMUNICATIONMETHOD",Locale.getDefault()));
	}
	catch (Exception e){
		ExceptionHandler.handleWithDialog(e, res.getString("msgErrorDefComunnication"));
		defCommunicationMethod = null;
	}
	
	try{
		useModuleKua = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KUA");
	}catch (Exception e){ExceptionHandler.handle(e);}	 

	try{
		useModuleKnt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
	}catch (Exception e){ExceptionHandler.handle(e);}	 
 	
 	try{
 		hasAssistedSorting = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ASSISTEDSORTING");
 	}catch (Exception e){ExceptionHandler.handle(e);}
 	try{
 		hasSortingSystem = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM");
 	}catch (Exception e){ExceptionHandler.handle(e);}
 	try{
 		hasAmtSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AMTSORT");
 	}catch (Exception e){ExceptionHandler.handle(e);}
 	try{
 		hasImageCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "IMAGECARE");
 	}catch (Exception e){ExceptionHandler.handle(e);}
		
	try{
		hasEasyCare = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");
	}catch (Exception e){
		ExceptionHandler.handle(e);
		hasEasyCare = false;
	}
	
	try{
		useMasterAccountManagement = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MASTERACCOUNTMANAGEMENT");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
	
	// Starts at 0 and is set back to 0 on failure, so the caller never sees a leftover value.
	chainPerGeneralPriceListSystemSetting = 0;
	try{
		chainPerGeneralPriceListSystemSetting  = ProxyAppServer.getInstance().getIntegerSettingValue("CHAINPERGENERALPRICELIST");
	}catch (Exception e){
		ExceptionHandler.handle(e);
		chainPerGeneralPriceListSystemSetting = 0;
		}
	
	try{
		settingDefaultCustomerNr = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTCUSTOMERNR");
	}catch (Exception e){ExceptionHandler.handle(e);}

	// customer number range
	try{
		// Cast to Long: a value of another type throws, the exception is handled, and the field
		// keeps its previous value. The same applies to the max on line 517.
		defaultCustomerMin = (Long) ProxyAppServer.getInstance().getSettingValue("DEFAULTCUSTOMERMIN"); 
	}catch (Exception e){ExceptionHandler.handle(e);}
	try{
		defaultCustomerMax = (Long) ProxyAppServer.getInstance().getSettingValue("DEFAULTCUSTOMERMAX");
	}catch (Exception e){ExceptionHandler.handle(e);}		
	
	try{
		useInvoiceJob = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEJOBS");
	}catch (Exception e){ExceptionHandler.handle(e);}
	
	try{
		useInvoicePerActivity = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY");
	}catch (Exception e){ExceptionHandler.handle(e);}
	
	try{
		useCustomerBillingLog = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERBILLINGLOG");
	}catch (Exception e){ExceptionHandler.handle(e);}
	
	// Not inside a try, so an exception here leaves this method and skips every lookup after it.
	isInCanada = ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().getCode().equalsIgnoreCase("CA");
	
	hasBde = false;
	try{
		hasBde = ProxyAppServer.getInstance().
        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
	}catch (Exception ex){
		ExceptionHandler.handleWithLogOnly(ex, "");
		hasBde = false;
	}
	
	isCustomerCodeLLG = false;
	try {
		// Case-sensitive match on "LLG", unlike the case-insensitive BDE comparison on line 391.
		isCustomerCodeLLG = ProxyAppServer.getInstance().getCompanyShortName().equals("LLG");
	} catch (Exception e) {
		ExceptionHandler.handle(e);
	}
	// With the BDE module present, the COC definition is always 10 and the setting is not read.
	if (hasBde) {
		cocDefinition = 10;
	} else {
		try{
			cocDefinition = ProxyAppServer.getInstance().getIntegerSettingValue("COCDEFINITION");
			// Maps the setting to an internal code: 2 gives 20, and any other value, including 0,
			// gives 10. A failed read also gives 10.
			if(cocDefinition == 2) {
				cocDefinition = 20;
			} else {
				cocDefinition = 10; // default
			}
		}catch (Exception e){ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			cocDefinition = 10;}
	}
	
		hasContractPO = false;
		try{
			hasContractPO = ProxyAppServer.getInstance().
	        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasContractPO = false;
		}
		try{
			settingOutRegistration = ProxyAppServer.getInstance().getIntegerSettingValue("OUTREGISTRATION");
			// Note the space after "!": this is still the negated "used as default", so true means
			// fixed.
			settingOutRegistrationFixed = ! ProxyAppServer.getInstance().isSettingUsedAsDefault("OUTREGISTRATION");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
			settingOutRegistration = 0;
			settingOutRegistrationFixed = false;
		}
		
		hasEnvServices = false;
		try{
			hasEnvServices = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ENVIRONMENTALSERVICES");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasEnvServices = false;
		}
		hasScrutiny = false;
		try{
			hasScrutiny = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasScrutiny = false;
		}
		hasCleanroomBatches = false;
		try{
			hasCleanroomBatches = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CLEANROOMBATCHES");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			hasCleanroomBatches = false;
		}
		
		useWearerGarmentsBudget = false;
		try{
			useWearerGarmentsBudget = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERGARMENTSBUDGET");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			useWearerGarmentsBudget = false;
		}		
		customerNrEditable = false;
		try{
			customerNrEditable = ProxyAppServer.getInstance().getBooleanSettingValue("CUSTOMERNREDITABLE");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			customerNrEditable = false;	
		}			
		
		displayStreet2 = false;
		try{
			displayStreet2 = ProxyAppServer.getInstance().getBooleanSettingValue("DISPLAYSTREET2");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
			displayStreet2 = false;	
		}
						
		try{
			settingContractPeriod = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCONTRACTPERIOD");
		}catch (Exception ex){ 
			ExceptionHandler.handleWithLogOnly(ex, "");
		}		
		try{
			settingProlongationPeriod = ProxyAppServer.getInstance().getIntegerSettingValue("DEFPROLONGATIONPERIOD");
		}catch (Exception ex){ 
			ExceptionHandler.handleWithLogOnly(ex, "");
		}		
		try{
			settingCancelAdvancePeriod = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCANCELLATIONPERIOD");
		}catch (Exception ex){ 
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		try{
			settingSortBatchInterface = ProxyAppServer.getInstance().getIntegerSettingValue("SORTBATCHINTERFACE"); 
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		// customer remark length
		try{
			settingRemarkLength = ProxyAppServer.getInstance().getIntegerSettingValue("CUSTOMERREMARKLENGTH");
		}catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");			
		}
		
		// customer name length
		try{
			settingNameLength = ProxyAppServer.getInstance().getIntegerSettingValue("CUSTOMERNAMELENGTH");
		}catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "");			
		}
		
		try{
			hasWashRoom = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHROOM");
		}catch (Exception e){
			hasWashRoom = false;
			ExceptionHandler.handle(e);
		}

		hasZipSalesEmpl = false;
		try{
			hasZipSalesEmpl = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ZIPSALESEMPLOYEE");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		settingAllowDuplicateSalePers = false;
		try {
			settingAllowDuplicateSalePers = ProxyAppServer.getInstance()
					.getBooleanSettingValue("ALLOWDUPLSALESPERSONCUST");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "");
		}
	 
		
		try {
			useBklInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNET");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			useWearerWeb = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WEARERWEB");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			useLvmInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LVMINTERNET");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			usePwbInternet = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBINTERNET");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		try {
			useShipmentCheckScan = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SHIPMENTCHECKSCAN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		useModuleAvgBasedStd = false;
		try{
			useModuleAvgBasedStd = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AVERAGEBASEDSTANDARDS");
		}catch (Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		useMAG = false;
		try{
			useMAG = ProxyAppServer.getInstance().
		    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MAG");	    	
		}catch (Exception e){
			ExceptionHandler.handle(e);
			useMAG = false;
		}		
		
		hasExportDelNoteInfo = false;
		try{
			hasExportDelNoteInfo = ProxyAppServer.getInstance().
		    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTDELNOTEINFO");	    	
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasPrintTransportLabelsInAdv = false;
		try{
			hasPrintTransportLabelsInAdv = ProxyAppServer.getInstance().
		    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PRINTTRANSPORTLABELSINADV");	    	
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// Defaults to 1 when the setting cannot be read.
		defConfirmDeptChangeScan = 1;
		try{
			defConfirmDeptChangeScan = ProxyAppServer.getInstance().getIntegerSettingValue("DEFCONFIRMDEPTCHANGESCAN");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		try {
			hasCRM = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CRMINTERFACE");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		try{
			// Only for the BNL database code is the user group reloaded in full by its ID.
			// Otherwise the group stays as returned by the user profile. If the profile call
			// fails, userGroup keeps its previous value.
			bnl = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
			SysUserProfile sysUser = ProxyAppServer.getInstance().getSysUserProfile();
			userGroup = sysUser.getUserGroup();
			if (bnl){
				userGroup = (UserGroup)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(userGroup.getID(), UserGroup.class);
			}
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// Falls back to payment type 1. The fixed flag is read before the value, so when only the
		// value read fails, the flag is already set.
		defaultPaymentType = 1;
		try{
			fixedSettingDefaultPaymentType = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTPAYMENTTYPE");
	        defaultPaymentType = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTPAYMENTTYPE");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasPostalCode = false;
		try{
			hasPostalCode = ProxyAppServer.getInstance().
			    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "POSTALCODE");	    	
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		hasPhoneFaxValidation = false;
		try{
			hasPhoneFaxValidation = ProxyAppServer.getInstance().
			    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PHONEFAXVALIDATION");	    	
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		usePhoneFaxMask = 0;
		try{
			usePhoneFaxMask = ProxyAppServer.getInstance().getIntegerSettingValue("USEPHONEFAXMASK");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		phoneFaxLength = 0;
		try{
			phoneFaxLength = ProxyAppServer.getInstance().getIntegerSettingValue("PHONEFAXLENGTH");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		// Repeats the PHONEFAXVALIDATION check from line 791. This later result is the one that
		// stays.
		hasPhoneFaxValidation = false;
		try{
			hasPhoneFaxValidation = ProxyAppServer.getInstance().
			    	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PHONEFAXVALIDATION");	    	
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());		
		}
		
		useNationalPrefix = false;
		try{
			useNationalPrefix = ProxyAppServer.getInstance().getBooleanSettingValue("USENATIONALPREFIX");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		showPhoneMask = false;
		try{
			showPhoneMask = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWPHONEFAXMASK");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		vatNumberAutoFill = false;
		try{
			vatNumberAutoFill = ProxyAppServer.getInstance().getBooleanSettingValue("VATNUMBERAUTOFILL");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		postalCodeLookup = false;
		try{
			postalCodeLookup = ProxyAppServer.getInstance().getBooleanSettingValue("POSTALCODELOOKUP");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		clientInvoicedBasedOn = 0;
		try{
			clientInvoicedBasedOn = ProxyAppServer.getInstance().getIntegerSettingValue("CLIENTINVOICEDBASEDON");
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		try
		{
			statusIDTestInvoice = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN","1", Locale.getDefault());
		}catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		// Overwrites the value read on line 162. The flag is reset to false first, so a failure
		// here leaves it off even if the earlier read succeeded.
		hasBusinessIntelligence = false;
		try{
			hasBusinessIntelligence = ProxyAppServer.getInstance().
	        	hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUSINESSINTELLIGENCE");
        }
		catch (Exception e){
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		try
		{
			// Reallocation is on when the BUDGETCONTROL module has the value "REALLOCATE" (any
			// case), or when the separate BUDGETCONTROLREALLOCATE module is present.
			hasBudgetControlReallocate = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BUDGETCONTROL");
			if(hasBudgetControlReallocate)
			{
				String moduleValue = ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETCONTROL");
				
				if(!"REALLOCATE".equalsIgnoreCase(moduleValue))
				{
					// BUDGETCONTROL with any other value does not count as reallocating.
					hasBudgetControlReallocate = false;
				}
			}
			// Checked in every case, so the separate module can switch reallocation on even when
			// BUDGETCONTROL is absent or has a different value.
			hasBudgetControlReallocate = hasBudgetControlReallocate || ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETCONTROLREALLOCATE");
		}catch (Exception ex){
			// Unlike the module checks around it, a failure here shows a dialog instead of only
			// logging.
			ExceptionHandler.handleWithDialog(ex, "Error");			
		}
		

		try{
			// The comparison with "DVT" is case-sensitive, unlike the REALLOCATE check. On failure
			// the flag keeps its previous value.
			useSortingSystemDVT = ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM").equals("DVT");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}

		settingBillingTab = 0;
		try
		{
			settingBillingTab = ProxyAppServer.getInstance().getIntegerSettingValue("BILLINGTAB");
		}
		catch(Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasVariableServices = false;
		try{
			hasVariableServices = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasServiceCosts = false;
		try{
			hasServiceCosts = ProxyAppServer.getInstance().
			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SERVICECOSTS");
		}catch (Exception ex){
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		
		useDepositStock = false;
		try{
			useDepositStock = ProxyAppServer.getInstance().
				hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "DEPOSITSTOCK");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		// These two reads have no try of their own, so an exception leaves the method and every
		// lookup after them is skipped.
		settingOptimizedLoadPackingDoc = ProxyAppServer.getInstance().getIntegerSettingValue("OPTIMIZEDLOADPACKINGDOC");
		fixedSettingOptimizedLoadPackingDoc = !ProxyAppServer.getInstance().isSettingUsedAsDefault("OPTIMIZEDLOADPACKINGDOC");
		
		useTRADE = false;
		try {
			useTRADE = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"TRADE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			useTRADE = false;
		}
		
		useCustomerEfficiencyCheck = false;
		try {
			useCustomerEfficiencyCheck = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMEREFFICIENCYCHECK");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			useCustomerEfficiencyCheck = false;
		}
		
		hasORS = false;
		try {
			hasORS = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"ORS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			hasORS = false;
		}
		
		try{
			usePwbRent = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBRENT");
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		
		hasBM2Excess = false;
		try{
			hasBM2Excess = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BM2EXCESS");
		}catch (Exception e){ 
			ExceptionHandler.handle(e);
		}
		
		hasBagTag = false;
		try{
			hasBagTag = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
					"BAGTAGS");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
		hasSiccodes = false;
		try{
			hasSiccodes = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
					"SICCODES");
		}catch (Exception e){
			ExceptionHandler.handle(e);
		}
		
    	hasGarmentBatchSort = false;
    	try{
    		hasGarmentBatchSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"GARMENTBATCHSORT");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	hasRentBasedOnReturnWeeks = false;
    	try{
    		hasRentBasedOnReturnWeeks = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"RENTBASEDONRETURNWEEKS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}

    	try {
        	isFixedChargeLossUniquePoolDays = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSUNIQUEPOOLDAYS");
	    }
	    catch (Exception e) {
	        ExceptionHandler.handle(e);
	    }
	    try {
        	isFixedChargeLossForPoolItems = !ProxyAppServer.getInstance().isSettingUsedAsDefault("CHARGELOSSFORPOOLITEMS");
	    }
	    catch (Exception e) {
	        ExceptionHandler.handle(e);
	    }
    	hasCGPWorkspots = false;
    	try{
    		hasCGPWorkspots = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"CGPWORKSPOTS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	hasCUSTOMERBONUS = false;
    	try{
    		hasCUSTOMERBONUS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"CUSTOMERBONUS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	try{
    		passwordComplexitySysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("PASSWORDCOMPLEXITY");
    		minPassLengthSysSetting = ProxyAppServer.getInstance().getIntegerSettingValue("MINPASSWLENGTH");
    		defaultPasswordExpiration = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTPASSWEXPIRATION");
    		// Raw "used as default" value for the password expiration, not negated.
    		isDefaultValue = ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTPASSWEXPIRATION");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	try{
    		insuranceDefaultsSystemSetting = ProxyAppServer.getInstance().getIntegerSettingValue("INSURANCEDEFAULTS");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    		insuranceDefaultsSystemSetting = 0;
    	}
    	
    	try{
    		// FAKT and REPAIRSPECIFONINVOICE share one try. If the module check fails, the repair
    		// setting is not read either.
    		useFakt = ProxyAppServer.getInstance().
    			hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FAKT");
    		
    		ssRepairSpecifOnInvoice = ProxyAppServer.getInstance().getIntegerSettingValue("REPAIRSPECIFONINVOICE");
    		// Raw "used as default" for REPAIRSPECIFONINVOICE, paired with
    		// ssRepairSpecifOnInvoice.
    		isDefaultValue2 = ProxyAppServer.getInstance().isSettingUsedAsDefault("REPAIRSPECIFONINVOICE");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
    	hasWebPlannedData = false;
    	try{
    		hasWebPlannedData = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
    				"WEBPLANNEDDATA");
    	}catch (Exception e){
    		ExceptionHandler.handle(e);
    	}
    	
		try{
			hasResidualValueHistory = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
					"RESIDUALVALUEHISTORY");
		}catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		hasFlexFields = false;
		try{
			hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
		}catch (Exception ex){
			ExceptionHandler.handle(ex);
			hasFlexFields = false;
		}
		
		useLinenSmoothener = false;
		try {
			useLinenSmoothener = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LINENSMOOTHENER");
		}catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		// Starts at 0 so that a failed read leaves no factor.
		settingDefaultReduceFactor = 0;
		try{
			settingDefaultReduceFactor = ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTREDUCEFACTOR");
		}catch(Exception ex){
		ExceptionHandler.handle(ex);
		}
		
		// Outside any try. An exception here leaves the method, and the down-payment and later
		// lookups are not done.
		fixedSettingDefaultReduceFactor = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFAULTREDUCEFACTOR");
		
		try {
			hasDownPayments = ProxyAppServer.getInstance().hasModule(
					ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
					"DOWNPAYMENTS");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}	
		
		// Starts at 0. The fixed flag below has its own try, so it is still read when the value
		// read fails.
		settingDefPartialInvDelSalesNote = 0;
			try{
				settingDefPartialInvDelSalesNote = ProxyAppServer.getInstance().getIntegerSettingValue("DEFPARTIALINVDELSALESNOTE");
			}catch(Exception ex){
			ExceptionHandler.handle(ex);
			}
		    try {
	        	isFixedDefPartialInvDelSalesNote = !ProxyAppServer.getInstance().isSettingUsedAsDefault("DEFPARTIALINVDELSALESNOTE");
		    }
		    catch (Exception e) {
		        ExceptionHandler.handle(e);
		    }
		    
		    try{
	    		hasWEBORDERSUPERVISORAPPROVAL = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), 
	    				"WEBORDERSUPERVISORAPPROVAL");
			}catch (Exception e) {
				// Set false before logging, so a failed check always leaves web supervisor
				// approval off.
				hasWEBORDERSUPERVISORAPPROVAL = false;
				ExceptionHandler.handleWithLogOnly(e, "");
			}
}
 
 
}
