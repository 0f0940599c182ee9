package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Loads, once per instance, the system settings and plant modules that drive invoice generation.
 * Subclasses read the protected fields and do not query settings again, so a setting changed after
 * construction does not take effect until a new generator is built.
 */
public class AbstractInvoiceGenerator extends MethodObject
{
	protected ABSResourceBundle res;
	protected Session session;

	protected int DEBUG_LEVEL = 0;

	protected String taxDefinition;     // from system settings table

	protected boolean zeroLines;        //whether to include zero amount lines on invoice, from system settings table
	protected boolean deliveryDaysUS;   // system setting DELIVERYDAYS_US
	protected int creditSqueezeType;    // whether (and how) credit image doubling or double care change is calculated in credit squeeze
	protected int fillARTransactionDateSysSetting;
	protected boolean noRentOnDeliveryStop = false;
	protected boolean useLegalNameBillTo = true;  // system setting, when calculating customer names
	protected boolean useLegalNameDelTo = true;  // system setting, when calculating customer names
	protected boolean onlyMinAmountInvoice = false;
	protected boolean deleteZeroLines;

	protected boolean useTurnoverGroup;   // Set in the db table SYSTEMSETTINGS

	protected boolean creditSqueezeToAR = false;  // system settings
	protected boolean recOnSiteInventory;         // system settings
	protected boolean sqOnWearerLevel = false;
	protected int roundTotalAmntInvoice = 0;
	protected boolean setPricePerChange = false;
	protected int weightDecimals = 1;
	protected int weeksWarnLossCharge = 0;
	protected int warnLossPeriod = 0;

	
	protected boolean bFinalizeZeroAmount = false;                     //whether to finalize whole invoice if amount is 0
	protected boolean exportProteus;                    // does plant use this module
	protected boolean hasUnderUse;
	protected boolean hasModuleWashChangesPerWeek;
	boolean hasModuleCorrectionsInvoicesInAdvance;
	protected boolean hasVariableServices;

	protected StatusQuoScheduledProcess sqProcess = null;

	protected int acceptGiroFormat;  //whether to create accept giro documents (for direct debit), 0=no
	protected InvoiceFinalization invoiceFinalization;   //helps in accept giro processing on invoice level


	protected boolean invoiceCollapseModels;  // system settings table
	protected int invoiceInsuranceMethod;     // method for calculating charge for insurance (garment based or product based, charging whole invoice)
	protected boolean forCompanySTE;          // is configuration depending on company STE
	protected boolean isCustomerBNL;
	protected boolean forCompanyWMU;
	protected boolean forCompanyARW;
	protected boolean forCompanyLLG;
	protected boolean forCompanySGS;
	protected boolean forCompanySMG;
	protected int invoicePriceDeterminationMethod;  // system setting

	protected DeliverySchemeProcedures deliverySchemesProcedures;

	protected boolean ssCogEnabled = false;

	protected boolean ssChargeWashChangesWeek = false;

	protected boolean checkInvoicedBU;  // data in the db table SYSTEMSETTING
	protected boolean isNETPRICEONINVOICE;   // if invoice will be printed/exported with charge prices including position prices from CPL
	protected boolean hasBDE;
	protected boolean hasModuleMasterAccountManagement;

	protected int underUseMethod; //Logic to be used to calculate charge for underuse
	protected boolean hasInvoiceSubscriptions;
	protected boolean hasRENTBASEDONMAX;
	protected boolean isInvoiceFuturePrice;
	protected int invoiceInactiveCustomer;

	protected Logger logger = Logger.getLogger(this.getClass());

	private boolean fillCluster = false;
	private boolean recordPassiveTruckStock;
	private long soldFromTruckStockID;
	private long soldFromStockID;
	protected boolean hasImageCare = false;
	protected int clusterSelection;
	protected static int settingLogDestination;
	
	protected boolean specialChargeDelPerPieceRent;

	protected boolean hasLoadOptimizer = false;

	protected int inAdvancePriceDate;
	protected int clientInvoicedBasedOn;

	protected boolean hasSERVICECOSTS = false;
	protected boolean hasWeekStatistics;
	protected boolean hasModuleCUSTOMERAUDITREPORTS; 
	protected boolean hasModuleDIRECTINVOICEALLSERVICES;
	protected boolean hasModulePWBBASIS;
	protected boolean hasModuleFAKT;
	private boolean hasExportInvoicesSMG;
	protected boolean hasCappedClientInvoices;
	protected boolean hasResidentialFlatRate;
	protected int settingEmblemsOnSalesNote;
	protected boolean hasTrade;
	protected boolean settlementActive;
	protected boolean hasPWBBasis;
	protected boolean hasPWBRent;
	protected boolean hasBM2Excess;
	protected boolean hasRELATEDLOANBILLING;
	protected boolean hasHeavySoil;
	protected boolean hasTextileControlling;
	protected boolean hasBUDGETMGMTINVOICING;
	protected boolean databasecodeURM;
	protected int ssSpcChargePerDelNot;
	protected boolean hasRouteAssistant;
	protected boolean hasContractPO;
	protected boolean minimumInvoiceAmtPDA;
	protected int bm2TemporaryStopRentSetting;
	protected boolean isRouteObligated;
	protected int invoiceInactiveCPLProducts;
	protected int lossForPoolMethod;
	protected int bm3RentBasedOnRQA;

	protected boolean hasEasyCare = false;
	protected boolean hasCustomerInsurancePriceProduct;
	protected boolean hasFreeCleanChange;
	
	protected boolean hasResidualValueHistory;
	
	protected boolean hasMinResidualValueAmount;
	
	protected boolean settingStoreTestInvoiceJob;
	
	protected int coefficientCalculationSS = 0;


	public AbstractInvoiceGenerator(Session session) throws ServerArchipelException
	{
		this.session = session;
		res = ABSResourceBundle.getBundle(
			"InvoiceGenerator_Res",
			ABSUtil.getLocale(
				session.getCurrentLanguage().getCode()));


		DEBUG_LEVEL = getIntSystemSetting("DEBUG_LEVEL");
		
		taxDefinition = getStringSystemSetting("TAXDEFINITION");
		// ZEROAMOUNTINVOICELINES is read twice. Value 3 excludes zero lines and value 2 deletes
		// them, so 2 gives zeroLines true and deleteZeroLines true together, while 3 gives false
		// and false. Any other value keeps zero lines without deleting them.
		zeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;
		bFinalizeZeroAmount = getBooleanSystemSetting("FINALIZEZEROAMTINVOICES");
		deliveryDaysUS = getBooleanSystemSetting("DELIVERYDAYS_US");
		sqOnWearerLevel = getBooleanSystemSetting("SQONWEARERLEVEL");
		useLegalNameBillTo = getBooleanSystemSetting("USELEGALNAMEBILLTO");
		useLegalNameDelTo = getBooleanSystemSetting("USELEGALNAMEDELTO");
	    creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
		fillARTransactionDateSysSetting = getIntSystemSetting("FILLARTRANSACTIONDATE");
		creditSqueezeToAR = getBooleanSystemSetting("CREDITSQUEEZETOAR");
		noRentOnDeliveryStop = getBooleanSystemSetting("NORENTONDELIEVERYSTOP");
		onlyMinAmountInvoice = getBooleanSystemSetting("ONLYMINAMOUNTINVOICE");
		recOnSiteInventory = getBooleanSystemSetting("RECORDONSITEINVENTORY");
        // This uses the same setting as zeroLines. Keep both fields in step if the meaning of the
        // values changes.
        deleteZeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") == 2;
		useTurnoverGroup = getBooleanSystemSetting("USETURNOVERGROUP");
		roundTotalAmntInvoice = getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
		setPricePerChange = getBooleanSystemSetting("SETPRICEPERCHANGE");
		weightDecimals = getIntSystemSetting("WEIGHTDECIMALSMANUALINPUT");
		invoiceCollapseModels = getBooleanSystemSetting("INVCOLLAPSEMODELS");
		invoiceInsuranceMethod = getIntSystemSetting("INVOICEINSURANCEMETHOD");
		isInvoiceFuturePrice = getBooleanSystemSetting("INVOICEFUTUREPRICE");
		invoiceInactiveCustomer = getIntSystemSetting("INVOICEINACTIVECUSTOMER");
		inAdvancePriceDate = getIntSystemSetting("INADVANCEPRICEDATE");
		clientInvoicedBasedOn = getIntSystemSetting("CLIENTINVOICEDBASEDON");
		settingEmblemsOnSalesNote = getIntSystemSetting("EMBLEMSONSALESNOTE");
		bm3RentBasedOnRQA = getIntSystemSetting("BM3RENTBASEDONRQA");
		     
		// insurance method not set, default to 1
		if (invoiceInsuranceMethod == 0)
		{
			invoiceInsuranceMethod = 1;
		}
		weeksWarnLossCharge = getIntSystemSetting("WEEKSWARNLOSSCHARGE");
		warnLossPeriod = getIntSystemSetting("WARNLOSSPERIOD");
		invoicePriceDeterminationMethod = getIntSystemSetting("INVPRICEDETERMMETHOD");
		underUseMethod = getIntSystemSetting("UNDERUSEMETHOD");

		// Set an object with the procedures to be used to calculate delivery counters (if any)
		deliverySchemesProcedures = new DeliverySchemeProcedures();
		
		invoiceInactiveCPLProducts = getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");
		lossForPoolMethod = getIntSystemSetting("LOSSFORPOOLMETHOD");
		coefficientCalculationSS = getIntSystemSetting("COEFFICIENTCALCULATION");


		try {
			checkInvoicedBU =
					AppServer.getInstance().getBooleanSettingValue(
						session.getCurrentBusinessUnit().getPlant(),
						"CHECKINVOICEBUSINESSUNIT");
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(
				ex,
				res.getString("Invoice_Generator"),
				res.getString("Error _getting") + " " +
					"CHECKINVOICEBUSINESSUNIT" + " " +
					res.getString("systemsetting_"),
				false,
				true,
				session,
				null);

			// If the setting cannot be read, this falls back to true, not false, so the business
			// unit check stays on. The failure is reported through the exception handler before
			// the fallback is applied.
			checkInvoicedBU = true;
		}
		isNETPRICEONINVOICE = getBooleanSystemSetting("NETPRICEONINVOICE");

		// This is a static field and is overwritten by every construction. Generators for
		// different plants in the same JVM therefore share the value from the most recently built
		// one.
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(
			session.getCurrentBusinessUnit().getPlant()
		);

		try {
		    hasUnderUse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "UNDERUSE");
		} catch (Exception ex) {
		    hasUnderUse = false;
		}

		try {
            hasModuleWashChangesPerWeek = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WASHCHANGESPERWEEK");
        } catch (Exception ex) {
            hasModuleWashChangesPerWeek = false;
        }

		try {
            hasModuleMasterAccountManagement = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MASTERACCOUNTMANAGEMENT");
        } catch (Exception ex) {
            hasModuleMasterAccountManagement = false;
        }

		try {
            hasModuleCorrectionsInvoicesInAdvance = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CORRECTIONSINVOICESINADVANCE");
        } catch (Exception ex) {
            hasModuleCorrectionsInvoicesInAdvance = false;
        }

		try {
            hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
        } catch (Exception ex) {
            hasVariableServices = false;
        }

		try {
		    exportProteus = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTPROTEUS");
		} catch (Exception ex) {
		    exportProteus = false;
		}

		sqProcess = new StatusQuoScheduledProcess(session);

		// This is zero before the read and zero again on failure. Any exception from the read
		// leaves accept giro processing off, and invoiceFinalization stays null.
		acceptGiroFormat = 0;
		try
		{
			acceptGiroFormat = getIntSystemSetting("ACCEPTGIROFORMAT");
		}
		catch (Exception e1)
		{
			acceptGiroFormat = 0;
		}

		// invoiceFinalization is created only for a non-zero format. Code using it must check
		// acceptGiroFormat first or handle null.
		if (acceptGiroFormat != 0)
		{
			invoiceFinalization = new InvoiceFinalization(session);
		}

		// For company STE different settings are used

		forCompanySTE = false;

		try
		{
		    // The database code is fetched again for each company flag below. Each flag is false
		    // when the code is null or the fetch throws, so at most one company flag ends up true.
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("STE"))
		    {
		        forCompanySTE = true;
		    }
		}
		catch (Exception e)
		{
			forCompanySTE = false;
		}

		//************* BNL **************************
        isCustomerBNL = false;

        try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("BNL"))
		    {
		        isCustomerBNL = true;
		    }
		}
		catch (Exception e)
		{
			isCustomerBNL = false;
		}

		//***************** WMU ***************************
		forCompanyWMU = false;

		try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("WMU"))
		    {
		        forCompanyWMU = true;
		    }
		}
		catch (Exception e)
		{
			forCompanyWMU = false;
		}

		//************** ARW *******************************
		forCompanyARW = false;
		try
		{
		    String customerCode = AppServer.getInstance().getDatabaseCode();

		    if (customerCode != null &&
		        customerCode.equals("ARW"))
		    {
		        forCompanyARW = true;
		    }
		}
		catch (Exception e)
		{
			forCompanyARW = false;
		}

		//************** LLG ******************************
		forCompanyLLG = false;

		try
		{
			String customerCode = AppServer.getInstance().getDatabaseCode();

			if (customerCode != null && customerCode.equals("LLG"))
			{
				forCompanyLLG = true;
			}
		}
		catch (Exception e)
		{
			forCompanyLLG = false;
		}

		//************** SGS ******************************
		forCompanySGS = false;

		try
		{
			String customerCode = AppServer.getInstance().getDatabaseCode();

			if (customerCode != null && customerCode.equals("SGS"))
			{
				forCompanySGS = true;
			}
		}
		catch (Exception e)
		{
			forCompanySGS = false;
		}

		//*************** SMG****************************
		forCompanySMG = false;

		try
		{
			String customerCode = AppServer.getInstance().getDatabaseCode();

			if (customerCode != null && customerCode.equals("SMG"))
			{
				forCompanySMG = true;
			}
		}
		catch (Exception e)
		{
			forCompanySMG = false;
		}
		//************* END OF **********************************

		Plant plant = session.getCurrentBusinessUnit().getPlant();

		try {
			// This is true only when CHARGEWASHCOGCHG/WEEK is set and CHANGESWEEKRELATEDTOMAX
			// equals 2. On any exception the field keeps its initial false and the error is only
			// logged.
			this.ssCogEnabled = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK") &&
					AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

		try {
			this.ssChargeWashChangesWeek = AppServer.getInstance().getBooleanSettingValue(plant, "CHARGEWASHCHG/WEEK");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}

		try {
		    hasBDE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
		} catch (Exception ex) {
		    hasBDE = false;
		}

		try
        {
            hasInvoiceSubscriptions = AppServer.getInstance().hasInvoiceSubscriptions(
        		session.getCurrentBusinessUnit().getPlant().getCode());
        } catch (Exception ex) {
        	hasInvoiceSubscriptions = false;
        }

		try {
			hasRENTBASEDONMAX = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RENTBASEDONMAX");
		} catch (Exception ex) {
			hasRENTBASEDONMAX = false;
		}

		try {
			fillCluster = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FILLCLUSTER");
		} catch (Exception eFillCluster) {
			// On failure this falls back to false and only logs. The following settings use
			// ExceptionHandlerServer.handle instead, which reports beyond the log.
			fillCluster = false;
			ExceptionHandlerServer.handleWithLogOnly(eFillCluster, "Error finding SystemSetting fillCluster");
		}

		// This is preset to false so that a failed read leaves it false. The catch block does not
		// reset it.
		recordPassiveTruckStock = false;
		try {
			recordPassiveTruckStock = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"RECORDPASSIVETRUCKSTOCK");
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		// These transaction type IDs are looked up by code with no try block. A failure here
		// propagates out of the constructor, unlike the module checks.
		this.soldFromTruckStockID =
				AppServer.getInstance().getTransactionTypeID("450", session.getLocale());
		this.soldFromStockID =
				AppServer.getInstance().getTransactionTypeID("50", session.getLocale());

		try {
			this.hasImageCare = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"IMAGECARE");
		} catch (Exception e) {
			this.hasImageCare = false;
			ExceptionHandlerServer.handle(e);
		}

		try {
			this.hasEasyCare = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"EASYCARE");
		} catch (Exception e) {
			this.hasEasyCare = false;
			ExceptionHandlerServer.handle(e);
		}

		try {
			this.hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMERINSURANCEPRICEPRODUCT");
		} catch (Exception e) {
			this.hasCustomerInsurancePriceProduct = false;
			ExceptionHandlerServer.handle(e);
		}

		try {
			this.clusterSelection = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"CLUSTERSELECTION");
		} catch (Exception e) {
			// If the setting cannot be read, cluster selection falls back to 0.
			this.clusterSelection = 0;
			ExceptionHandlerServer.handle(e);
		}

		try {
            specialChargeDelPerPieceRent = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "SPECIALCHARGEDELPIECERENT" );
        } catch (Exception e) {
            this.specialChargeDelPerPieceRent = false;
            ExceptionHandlerServer.handle(e);
        }

		try {
			this.hasLoadOptimizer = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"LOADOPTIMIZER");
		} catch (Exception e) {
			this.hasLoadOptimizer = false;
			ExceptionHandlerServer.handle(e);
		}

		try
        {
            hasSERVICECOSTS = AppServer.getInstance().hasModule(
        		session.getCurrentBusinessUnit().getPlant().getCode(), "SERVICECOSTS");
        } catch (Exception ex) {
        	hasSERVICECOSTS = false;
        }

		try {
            hasWeekStatistics = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "WEEKSTATISTICS");
		} catch (Exception ex) {
		    hasWeekStatistics = false;
		}

		try {
			hasModuleCUSTOMERAUDITREPORTS =
				AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERAUDITREPORTS");
		} catch (Exception e) {
			hasModuleCUSTOMERAUDITREPORTS = false;
		}
		
		try {
			hasModuleFAKT =	AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FAKT");
		} catch (Exception e) {
			hasModuleFAKT = false;
		}

		try {
			hasModuleDIRECTINVOICEALLSERVICES =
				AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
		} catch (Exception e) {
			hasModuleDIRECTINVOICEALLSERVICES = false;
		}

		try {
			hasModulePWBBASIS =
				AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch (Exception e) {
			hasModulePWBBASIS = false;
		}
		
		hasExportInvoicesSMG = false;
		try {
			hasExportInvoicesSMG = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "EXPORTINVOICESSMG");
		} catch(Exception ex) {
			hasExportInvoicesSMG = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check EXPORTINVOICESSMG module!");
		}
		
		try {
			hasCappedClientInvoices = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			hasCappedClientInvoices = false;
		}
		
		try {
			// The field name and the module code differ. hasResidentialFlatRate reflects the
			// CLIENTCEILINGAMOUNT module.
			hasResidentialFlatRate = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			hasResidentialFlatRate = false;
		}
		
		settlementActive = getBooleanSystemSetting("SETTLEMENTACTIVE");
		
		try {
			hasTrade = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "TRADE");
		} catch(Exception ex) {
			hasTrade = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check TRADE module!");
		}
		
		try {
			hasTextileControlling = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "TEXTILECONTROLLING");
		} catch(Exception ex) {
			hasTextileControlling = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check TEXTILECONTROLLING module!");
		}
		
		try {
			hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETMGMTINVOICING");
		} catch(Exception ex) {
			hasBUDGETMGMTINVOICING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check BUDGETMGMTINVOICING module!");
		}
		
		// This runs after both checks. BUDGETMGMTINVOICING alone also enables textile controlling,
		// so the field no longer means the TEXTILECONTROLLING module only. Keep this line after
		// both reads.
		hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
		
		try {
			// This queries the same PWBBASIS module as hasModulePWBBASIS above. Both fields hold
			// the same result unless one check throws.
			hasPWBBasis = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch(Exception ex) {
			hasPWBBasis = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		
		try {
			hasPWBRent = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "PWBRENT");
		} catch(Exception ex) {
			hasPWBRent = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBRent module!");
		}
		
		try {
			hasBM2Excess = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
		} catch(Exception ex) {
			hasBM2Excess = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		try {
			hasRELATEDLOANBILLING = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
		} catch(Exception ex) {
			hasRELATEDLOANBILLING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		
		try {
			hasHeavySoil = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "HEAVYSOIL");
		} catch(Exception ex) {
			hasHeavySoil = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}	
		
		try {
			// Constant-first equals gives false for a null database code, without needing a
			// separate null check.
			databasecodeURM = "URM".equals(AppServer.getInstance().getDatabaseCode());
		} catch(Exception ex) {
			databasecodeURM = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check database code!");
		}	
		
		try {
			this.ssSpcChargePerDelNot = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "SPECCHARGEPRINTEDNOTE");
		} catch (Exception e) {
			this.ssSpcChargePerDelNot = 0;
			ExceptionHandlerServer.handle(e);
		}
		
		hasRouteAssistant = false;
		try {
			// This is true if either module is present. The check is not tied to the current
			// plant, unlike the other module checks.
			hasRouteAssistant = AppServer.getInstance().hasOneOfModules(
					"ROUTEASSISTANT", "ROUTEASSISTANTANDROID");
		} catch (Exception e) {
			hasRouteAssistant = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		minimumInvoiceAmtPDA = false;
		try {
			// Only the value 2 enables this. Any other value, or a read failure, leaves it false.
			minimumInvoiceAmtPDA = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), 
					"MINIMUMINVOICEAMTPDA")==2;
		} catch (Exception e) {
			minimumInvoiceAmtPDA = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		this.bm2TemporaryStopRentSetting = 0;
		try {
			bm2TemporaryStopRentSetting = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "BM2TEMPORARYSTOPRENT");
		} catch (Exception ex) {
			bm2TemporaryStopRentSetting = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		this.hasContractPO = false;
		try {
			this.hasContractPO = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
		} catch (Exception e) {
			this.hasContractPO = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try {
			isRouteObligated = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
		} catch (Exception ex) {
			isRouteObligated = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try {
			hasFreeCleanChange = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "FREECLEANCHANGE");
		} catch (Exception ex) {
			hasFreeCleanChange = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		try
		{
			hasResidualValueHistory = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RESIDUALVALUEHISTORY");
		}
		catch (Exception ex)
		{
			hasResidualValueHistory = false;
		}
		
		try
		{
			hasMinResidualValueAmount = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "MINRESIDUALVALUEAMOUNT");
		}
		catch (Exception ex)
		{
			hasMinResidualValueAmount = false;
		}
		
		try
		{
			settingStoreTestInvoiceJob = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"STORETESTINVINVOICEJOB");
		}
		catch (Exception ex)
		{
			settingStoreTestInvoiceJob = false;
		}

		// The level is set on the logger for the runtime class. Log4j loggers are shared per name,
		// so this affects every logger user of that class, not only this instance.
		logger.setLevel(Level.INFO);
	}

}
