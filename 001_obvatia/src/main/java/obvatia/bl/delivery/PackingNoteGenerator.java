package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds packing notes for the session's current business unit. The constructor reads every plant
 * setting and module flag once, so later changes to them are not seen by an existing instance.
 */
public class PackingNoteGenerator extends MethodObject {
  protected Logger logger = Logger.getLogger(this.getClass());
  ABSResourceBundle res;
  private static final String TAB = "\t";
  private static final String BLANK = " ";

  private Session session;
  private Status genPackingNoteStatus;
  private Status prePackingNoteStatus;
  private DeliveryService deliveryService;

  private IPDCustomer pdCustomer;
  private IPDDepartment pdDepartment;
  private IPDDistributionPoint pdDistributionPoint;

  private IPDNonBusinessDay pdNonBusinessDay;
  private IPDStandardDelivery pdStandardDelivery;
  private IPDStandardDeliveryLine pdStandardDeliveryLine;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  private IPDDeliveryVariations pdDeliveryVariations;
  private IPDPackingNote pdPackingNote;
  private IPDPackingNoteLine pdPackingNoteLine;
  private IPDPlantDepartment pdPlantDepartment;
  private IPDRoute pdRoute;
  private IPDRouteStop pdRouteStop;
  private IPDStop pdStop;
  private IPDRouteControl pdRouteControl;
  private IPDStockCountScheduleDist pdStockCountScheduleDist;
  private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
  private IPDProductConversion pdProductConversion;
  private IPDDeliveryPoint pdDeliveryPoint;
  private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
  private IPDProduct pdProduct;
  private IPDSizeDefinition pdSizeDefinition;
  private IPDFinishingMethod pdFinishingMethod;
  private IPDLanguage pdLanguage;
  private IPDCustomerWashPrice pdCustomerWashPrice;
  private IPDPlantProductSettings pdPlantProductSettings;
  private IPDTransportArticle pdTransportArticle;
  private IPDBusinessUnit pdBusinessUnit;
  private IPDReasonCode pdReasonCode;

  private IPDPackContents pdPackContent;

  private boolean createRouteControl;
  private boolean settlementActive;
  /**
   * Stays false unless DELIVERYVARIATIONSPLIT is exactly 1.
   */
  private boolean rentalqtyadjsplitup = false;
  private boolean delVarForBundleRounding;
  private boolean hasOrderBasedSortingModule;
  private boolean hasUniqueBundles;
  private boolean hasFillPercentage;
  private boolean hasLoadOptimiser;
  private boolean hasLINENDELIVERYSTABILIZER;
  private boolean createPnlLinePerDelScheme;
  private int fillDeliveredAmount;
  private int srcNoDelivery;
  int settingForcePickingFromStock;
  private boolean hasAutoReplDiff;
  private boolean hasROUTEOPTTCS;
  private boolean createDelVarForRQA;
  private boolean allowDuplicteCPL;
  private int settingALWAYSCONSIDERDELSTOPCPL;
  private boolean isAllowDelvarWithoutRQA;
  private boolean isAllowDNLinesWithoutRQA;
  private int ssDeliveryVarReason;

  // this flag is true when the generator has been called
  // from the delivery var form
  private boolean isCalledFromDeliveryVarForm = false;

  IPDStraightEvenReturn pdStraightEvenReturn;

  private boolean hasPackers;
  PlantDepartment defPlantDepart = null;
  HashMap hashDistribPoint = new HashMap();

  private boolean hasInternalcalc;
  private boolean hasORS;
  private boolean hasBM2Excess;
  private boolean hasFixedDeliveryAdjustCirc;
  private boolean hasBagTags;
  private boolean hasExtraBags;
  private boolean hasRelatedLoanBilling;

  private IPDBagTag pdBagTag;
  private IPDStay pdStay;

  private ArrayList dvToBeUpdated;

  private boolean hasScrutinyModule;
  private boolean hasCustomerPackingNote;
  private boolean hasPhaseInOutPlpcModule;

  int shortageOverdelivery;
  boolean forCompanyLLG;
  private int settingProductTransportArticles;
  private long starSizeID;
  private int settingAlwaysDeliverManualDV;
  boolean generatePrePackingNotes;

  /**
   * Kept in a mutable holder and reached only through the two accessors below.
   */
  private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();

  private boolean hasSDLTemporaryStop() {
    return hasSDLTemporaryStop.getValue();
  }

  private void foundSDLTemporaryStop(boolean b) {
    hasSDLTemporaryStop.setValue(b);
  }

  protected boolean isRouteObligated;
	protected BillingService billingService;

	/**
	 * Settings in the first try block share one handler: a ServerArchipelException from any read
	 * skips all the reads after it. Those fields keep their Java defaults (false or 0), apart from
	 * the few given explicit values. Later settings each have their own try, so one failure does
	 * not affect the others.
	 */
	public PackingNoteGenerator(Session session) {
		// Forces DEBUG on this class's logger whatever the logging configuration says, so every
		// instance logs at debug level.
		logger.setLevel(Level.DEBUG);
		this.session = session;
		try {
			// The message bundle follows the session language. If this lookup throws, res stays
			// null for the rest of the constructor.
			res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(session
					.getCurrentLanguage().getCode()));

			// Set to false before the read so that a failed read leaves settlement turned off.
			settlementActive = false;
			settlementActive = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
			// Set to -1 so that a failed read matches none of the values tested below.
			int val = -1;
			val = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
			// Route control is created only for setting values 2 and 4. For example 1, 3 or -1
			// give false.
			createRouteControl = (((val == 2) || (val == 4)) ? true : false);
			val = -1;
			val = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARIATIONSPLIT");
			// Only the value 1 enables the split. Any other value, or a failed read, leaves it
			// false.
			rentalqtyadjsplitup = (val == 1) ? true : false;
			delVarForBundleRounding = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING");
			settingForcePickingFromStock = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");

			// Module checks use the plant code, while setting reads use the plant object.
			hasOrderBasedSortingModule = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
			hasUniqueBundles = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");

			hasFillPercentage = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "FILLPERCENTAGE");
			hasLoadOptimiser = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
			hasLINENDELIVERYSTABILIZER = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "LINENDELIVERYSTABILIZER");
			createPnlLinePerDelScheme = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "CREATEPNLINEPERDELSCHEME");
			fillDeliveredAmount = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "FILLDELIVEREDAMOUNT");
			srcNoDelivery = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "SRCNODELIVERY");
			hasAutoReplDiff = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "AUTOREPLACEDIFFERENCE");
			hasROUTEOPTTCS = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEOPTTCS");
			allowDuplicteCPL = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ALLOWDUPLICATECPL");

			// Runs inside the shared try, so a failure here also skips every setting read after it
			// in this block.
			hasPackers = hasPackers();

			settingALWAYSCONSIDERDELSTOPCPL = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
			hasInternalcalc = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
			hasORS = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
			hasBM2Excess = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
			hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDDELIVERYADJUSTCIRC");
			hasBagTags = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
			hasExtraBags = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "EXTRABAGS");
			hasRelatedLoanBilling = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");

			hasScrutinyModule = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");
			hasCustomerPackingNote = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERPACKINGNOTE");
			hasPhaseInOutPlpcModule = AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(), "PHASEINOUTPLPC");

			starSizeID = pdSizeDefinition.getSizeStarID();
			// Has its own try so that a failing database-code lookup cannot stop the constructor.
			// It falls back to false.
			try {
				String customerCode = AppServer.getInstance().getDatabaseCode();
				// The comparison is exact and case-sensitive. A null code leaves the flag false.
				if (customerCode != null && customerCode.equals("LLG"))
					forCompanyLLG = true;
			} catch (Exception e) {
				forCompanyLLG = false;
			}
		} catch (ServerArchipelException ex) {
			// Logs the error and does not rethrow, so the constructor always completes. The object
			// may then run with default settings.
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing"));
		}

		// Defaults to not obligated. Any exception, not only ServerArchipelException, is caught
		// and logged.
		isRouteObligated = false;
		try {
			isRouteObligated = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
		} catch (Exception ex) {
			isRouteObligated = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		// A failed read keeps the int default of 0.
		try {
			settingAlwaysDeliverManualDV = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ALWAYSDELIVERMANUALDV");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		// Defaults to true, so delivery variations are allowed without a rental quantity
		// adjustment unless the setting says otherwise. The catch sets true again because the read
		// may fail after the first assignment.
		isAllowDelvarWithoutRQA = true;
		try {
			isAllowDelvarWithoutRQA = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ALLOWDELVARWITHOUTRQA");
		} catch (Exception ex) {
			isAllowDelvarWithoutRQA = true;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		// Same permissive default as above, applied to delivery note lines without a rental
		// quantity adjustment.
		isAllowDNLinesWithoutRQA = true;
		try {
			isAllowDNLinesWithoutRQA = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "ALLOWDNLINESWITHOUTRQA");
		} catch (Exception ex) {
			isAllowDNLinesWithoutRQA = true;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		// 0 is used when the reason-code setting is missing or cannot be read.
		ssDeliveryVarReason = 0;
		try {
			ssDeliveryVarReason = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARREASONCODE");
		} catch (Exception ex) {
			ssDeliveryVarReason = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		try {
			// Only ServerArchipelException is caught here. Any other exception would leave the
			// constructor.
			settingProductTransportArticles = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "PRODUCTTRANSPORTARTICLES");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
  }
