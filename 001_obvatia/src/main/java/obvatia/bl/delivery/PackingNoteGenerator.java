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
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import java.util.Collections;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.AmountPerDay;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.customer.CustomerCode;
import java.text.MessageFormat;
import java.util.Comparator;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.HelperService;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.product.PlantProductSettings;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.product.PackContents;
import obvatia.bl.garment.Stay;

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

  /**
   * Key used to skip a route stop already seen for the same customer in one route control;
   * equality is on the route stop ID and the customer ID together.
   */
  public class UniqueRouteStop {
    private long ID;
    private long customerID;

    public UniqueRouteStop(long ID, long customerID) {
      this.ID = ID;
      this.customerID = customerID;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      } else if (!(obj instanceof UniqueRouteStop)) {
        return false;
      } else {
        UniqueRouteStop r = (UniqueRouteStop) obj;
        return (this.ID == r.ID && this.customerID == r.customerID);
      }
    }

    @Override
    public int hashCode() {
      return ("" + ID + customerID).hashCode();
    }
  }

  /**
   * Generate packing notes for route control list for deliveries based on route + stop
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param deliveryDate
   * @param routeControls
   * @param minPackingDepartmentCode
   * @param maxPackingDepartmentCode
   * @param productionDate
   * @param packDeadlineDate
   * @param skipDepartments
   * @throws ServerArchipelException
   */
  public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                   Date deliveryDate, ArrayList routeControls, String minPackingDepartmentCode,
                                   String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate,
                                   boolean skipDepartments, String dialogCode,
                                   int ssRestrictGeneratePN) throws ServerArchipelException {

    Transaction trans = null;
    BusinessUnit processBU = new BusinessUnit(businessUnitID);
    ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePackingNotes", session);
    // Returns before the lock, the transaction and the progress window, so nothing needs releasing
    // on empty input.
    if (routeControls == null || routeControls.size() == 0) {
      return;
    }

    dvToBeUpdated = new ArrayList();

    try {

      //Lock BU sequences to generate packing notes
      PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");

      // Show the progress window
      proxyPL.startProcess();

      // -- Write the selections --
      writePNSelections(proxyPL, plantID, businessUnitID, deliveryDate, routeControls, minPackingDepartmentCode,
                        maxPackingDepartmentCode, productionDate, packDeadlineDate, skipDepartments);

      //Get the transaction and initialize the services
      trans = TransactionManager.getInstance("BATCH").getTransaction(session);
      processBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, businessUnitID);

      genPackingNoteStatus = deliveryService.getStatus(trans, "PN", "10");
      if (generatePrePackingNotes) {
        prePackingNoteStatus = deliveryService.getStatus(trans, "PN", "60");
      }

      pdPackingNote.setBtCreatedPerCust(new Hashtable());

      int noOfRouteStops = 0;
      // First pass: loads routes and counts route stops so the progress bar total is known before
      // any work; skipped route controls add nothing to the count.
      for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
        RouteControl routeControl = (RouteControl) it.next();
        if (routeControl.getRoute() == null) {
          pdRouteControl.loadInfo(trans, routeControl);
        }

        pdRoute.loadInfo(trans, routeControl.getRoute());
        
        // These two skip conditions must stay the same as the warnings in the second loop, since
        // skipped controls keep no route stops and would otherwise hit a null list there.
        if (routeControl.getInvoicesGenStatus() == 3
            || (hasScrutinyModule && routeControl.getScrutinyStatus() == 10)) {
          continue;
        }

        routeControl.getRoute().setAllRouteStops(pdRouteStop.getRouteStopsAtCustomersToDeliver(trans, routeControl, (routeControl.getRoute().getPutUpReportPerCustomer() == 1)));
        if (routeControl.getRoute().getAllRouteStops() != null) {
          noOfRouteStops += routeControl.getRoute().getAllRouteStops().size();
        }
        routeControl.getRoute().setAllInactiveStops(pdStop.getInactiveStopsForInactiveCustomers(trans, routeControl, (routeControl.getRoute().getPutUpReportPerCustomer() == 1)));
      }
      proxyPL.setNoOfUnitsBar(noOfRouteStops);

      // Second pass: each route control is committed on its own after its packing status is
      // updated, so a later failure does not undo earlier route controls.
      for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
        RouteControl routeControl = (RouteControl) it.next();
        proxyPL.setMessage(res.getString("Process_Route_Control") + " " + (routeControl.getRoute().getRouteNumber()));
        Date pnProductionDate = productionDate;
        Date pnProductionDateCalc = productionDate;
        int packDay = -1;
        // Only without an explicit production date is it derived per route control; this reloads
        // the route control, and the route object is saved and put back so the route stops loaded
        // in the first pass are kept.
        if (productionDate == null) {
          Route r = routeControl.getRoute();
          pdRouteControl.loadInfo(trans, routeControl);
          routeControl.setRoute(r);
          pnProductionDate = routeControl.getDrivingDate();
          packDay = (routeControl.getPackingDay() != null) ? (int) routeControl.getPackingDay().getID() : -1;
          // Move the production date back to the packing day before the driving date;
          // if that day is already past, the driving date is used
          if (packDay > 0) {
            int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
            if (packDay < drivingDay) {
              pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay);
            } else if (packDay > drivingDay) {
              pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay - 7);
            }
            // If the computed packing date is before today, production falls back to the driving
            // date rather than a past day.
            if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()), pnProductionDate) > 0) {
              pnProductionDate = routeControl.getDrivingDate();
            }
          }
          pnProductionDateCalc = pnProductionDate;
        }

        if (routeControl.getInvoicesGenStatus() == 3) {
          proxyPL.setWarningMessage("\t" + res.getString("Invoices_are_already"));
          continue;
        }
        
        if (hasScrutinyModule && routeControl.getScrutinyStatus() == 10) {
          proxyPL.setWarningMessage("\t" + res.getString("ScrutinyStatus_not_started"));
          continue;
        } 
                
        if (routeControl.getRoute().getAllRouteStops() == null || routeControl.getRoute().getAllRouteStops().size() == 0) {
          proxyPL.setWarningMessage("\t" + res.getString("No_data_found_"));
          continue;
        }

        // Inactive stops get their per-department records updated first. Each is committed
        // separately, and an error on one stop is logged and does not stop the rest.
        Iterator itInner = routeControl.getRoute().getAllInactiveStops().iterator();
        while (itInner.hasNext()) {

          Stop stop = (Stop) itInner.next();
          try {
            if (stop.getID() > 0) {
              pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(trans, stop.getCustomer().getID(), routeControl.getDrivingDate(), stop.getID(), (stop.getRouteStop() != null ? stop.getRouteStop().getDeliveryPoint() : null), routeControl.getPlant().getID(), minPackingDepartmentCode, maxPackingDepartmentCode);
              trans.commit();
            }
          } catch (ProcessCancelledException pce) {
            throw pce;
          } catch (SeqNextValFailure snvfe) {
            throw snvfe;
          } catch (Exception ex) {

            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));

          }
          // The bar is also advanced for inactive stops, which the first-pass total does not
          // count, so the bar can pass its total.
          proxyPL.incrementBar();
        }

        Set alreadyProcessedRouteStopSet = new HashSet();

        itInner = routeControl.getRoute().getAllRouteStops().iterator();
        while (itInner.hasNext()) {
          RouteStop rs = (RouteStop) itInner.next();
          UniqueRouteStop urs = new UniqueRouteStop(rs.getID(), rs.getCustomer().getID());
          // A route stop can be listed more than once for the same customer; only the first is
          // processed.
          if (alreadyProcessedRouteStopSet.contains(urs)) {
            continue;
          }
          alreadyProcessedRouteStopSet.add(urs);
          proxyPL.setMessage(res.getString("Route_Stop") + " " + (rs == null ? "" : String.valueOf(rs.getStopNumber())) + " " + res.getString("Customer") + " " + (rs == null ? "" : ("" + rs.getCustomer().getNumber())));
          // The production date is reset for each route stop, because a move-out stop below may
          // overwrite it with a date from another route control.
          pnProductionDate = pnProductionDateCalc;
          try {
            Stop stop = new Stop(rs.getStopID());
            // A stop ID above zero means the stop already exists and is loaded. Otherwise a new
            // contact stop with status 0 is created from the route stop and gets the ID returned
            // by create.
            if (stop.getID() > 0) {
              pdStop.loadInfo(trans, stop);
              pdRouteControl.loadInfo(trans, stop.getRouteControl());
            } else {
              stop.setRouteControl(routeControl);
              stop.setRouteStop(rs);
              stop.setCustomer(rs.getCustomer());
              stop.setStatus(0);
              stop.setStopNumber(rs.getStopNumber());
              stop.setHasContact(true);
              stop.setID(pdStop.create(trans, stop));
            }

            // Records are only updated for stops that are not in status 1, 2 or 4, have services
            // other than 1 and, with scrutiny, have scrutiny status 10 or 30; the branches below
            // warn for the same cases.
            if (stop.getStatus() != 1 && stop.getStatus() != 4 && stop.getStatus() != 2 && stop.getServices() != 1
                && (!hasScrutinyModule || (stop.getScrutinyStatus() == 10 || stop.getScrutinyStatus() == 30))) {
              pdStraightEvenReturn.updateRecordsForStopPerPlantDepartment(trans, stop.getCustomer().getID(), routeControl.getDrivingDate(), stop.getID(), (stop.getDeliveryPoint() != null ? stop.getDeliveryPoint() : null), routeControl.getPlant().getID(), minPackingDepartmentCode, maxPackingDepartmentCode);
              trans.commit();
            }

            // Get the prod date from the routeControl that is associated with the MoveOut stop
            if (productionDate == null && stop.getStatus() == 3 && stop.getMoveOutStop() != null) {
              pdRouteControl.loadInfo(trans, stop.getMoveOutStop().getRouteControl());
              pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
              packDay = (stop.getMoveOutStop().getRouteControl().getPackingDay() != null) ? (int) stop.getMoveOutStop().getRouteControl().getPackingDay().getID() : -1;
              if (packDay > 0) {
                int drivingDay = ABSUtil.getABSDayOfWeek(pnProductionDate);
                if (packDay < drivingDay) {
                  pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay);
                } else if (packDay > drivingDay) {
                  pnProductionDate = ABSUtil.getDatePlusDays(pnProductionDate, packDay - drivingDay - 7);
                }
                if (ABSUtil.compareSQLDates(new java.util.Date(System.currentTimeMillis()), pnProductionDate) > 0) {
                  pnProductionDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
                }
              }
            }

            // The branch order sets which warning wins when a stop matches more than one
            // condition; only the last two branches produce packing notes.
            if (stop.getStatus() == 1) {
              proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_2"));
            } else if (stop.getStatus() == 4) {
              proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_3"));
            } else if (stop.getStatus() == 2) {
              try {
                pdStop.loadInfo(trans, stop.getMoveToStop());
                pdRouteStop.loadInfo(trans, stop.getMoveToStop().getRouteStop());
                pdRoute.loadInfo(trans, stop.getMoveToStop().getRouteStop().getRoute());
                pdRouteControl.loadInfo(trans, stop.getMoveToStop().getRouteControl());
                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " " + stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription() + " " + res.getString("Generate_Packing_5") + " " + ABSUtil.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
              } catch (Exception sqe) {
                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_7"));
              }
            } else if (stop.getServices() == 1) {
              proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_Services_1"));
            } else if (hasScrutinyModule && (stop.getScrutinyStatus() != 10 && stop.getScrutinyStatus() != 30)) {

              // A customer number of zero or less means the short info is not loaded yet, and the
              // warning needs the number.
              if (stop.getCustomer() != null && stop.getCustomer().getNumber() <= 0) {
                pdCustomer.loadCustomerShortInfo(trans, stop.getCustomer());
              }
              String stopScrutStatus = "";
              switch (stop.getScrutinyStatus()) {
              case 11:
                  stopScrutStatus="Not Checked";
                  break;
              case 20:
                  stopScrutStatus="Not Approved (Soil receiving). ";
                  break;
              case 21:
                  stopScrutStatus="Not Approved (Delivery variation).";
                  break;
              default:{}
              }
              proxyPL.setWarningMessage("\t\t" + res.getString("Stop") + " " + stop.getStopNumber() + " " + res.getString(" proxyPL_Message59") + " " + stop.getCustomer().getNumber()
                                              + " " + res.getString("Generate_Packing_Scrutiny_2") + stopScrutStatus);

            } else if (stop.getStatus() == 3) {
              stop.setMoveOutStop(pdStop.getMoveOutStop(trans, stop.getID()));
              if (stop.getMoveOutStop() == null) {
                pdCustomer.loadCustomerShortInfo(trans, stop.getCustomer());
                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_6") + " " + stop.getStopNumber() + " " + stop.getCustomer().getName());
              } else {
                pdRouteControl.loadInfo(trans, stop.getMoveOutStop().getRouteControl());
                processCustomer(proxyPL, trans, rs.getCustomer(), routeControl, routeControl.getRoute(), rs, stop, processBU,
                                stop.getMoveOutStop().getRouteControl().getDrivingDate(), routeControl.getPackingDeadline(),
                                pnProductionDate, false, skipDepartments, false, minPackingDepartmentCode,
                                maxPackingDepartmentCode, -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(),false,ssRestrictGeneratePN);
              }
            } else {
              processCustomer(proxyPL, trans, rs.getCustomer(), routeControl, routeControl.getRoute(), rs, stop, processBU,
                              routeControl.getDrivingDate(), routeControl.getPackingDeadline(), pnProductionDate,
                              false, skipDepartments, false, minPackingDepartmentCode, maxPackingDepartmentCode,
                              -1L, -1L, -1L, -1L, true, routeControl.getDrivingDate(),false,ssRestrictGeneratePN);
            }
            // Runs after every stop, including warned ones, so a contact stop left without packing
            // notes is removed.
            checkAndDeleteStopIfNoPN(trans, stop);
          } catch (ProcessCancelledException pce) {
            throw pce;
          } catch (SeqNextValFailure snvfe) {
            throw snvfe;
          } catch (Exception ex) {

            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));

          }
          proxyPL.incrementBar();
        }
        pdRouteControl.updateRouteControlPackingStatus(trans, routeControl);
        trans.commit();
      }

      // Extra-bag tags are made per customer only after all route controls, from the bag tags
      // gathered in the table reset before the loop; each tag's packing note is reloaded first.
      if (hasBagTags && hasExtraBags) {
        Hashtable hs = pdPackingNote.getBtCreatedPerCust();
        if (hs != null && hs.size() > 0) {
          ArrayList BTperCustomer = new ArrayList();
          ArrayList PNperCustomer;
          for (Iterator it = hs.keySet().iterator(); it.hasNext(); ) {
            Long i = (Long) it.next();
            BTperCustomer = (ArrayList) hs.get(i);
            PNperCustomer = new ArrayList();

            for (int j = 0; j < BTperCustomer.size(); j++) {
              PackingNote pn = ((BagTag) BTperCustomer.get(j)).getPackingNote();
              pdPackingNote.load(trans, pn);
              PNperCustomer.add(pn);
            }
            createExtraBagsBT(trans, PNperCustomer, processBU.getID());
          }
        }
      }
      // Commit all the changes
      trans.commit();

    } catch (ProcessCancelledException e) {
      // Only cancellation rolls back, and only what was not yet committed; a sequence failure is
      // swallowed silently and other errors are only reported.
      if (trans != null)
        trans.rollback();
    } catch (SeqNextValFailure snvfe) {
    } catch (Exception ex) {
      proxyPL.setErrorMessage(res.getString("Error_") + " " + ex.getMessage());
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));

    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
      if(proxyPL != null) proxyPL.endProcess(session);
      PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
      // Runs even after a failure or cancellation, on whatever records were collected before it.
      updateProcessedDVNotOnPN(dvToBeUpdated);
    }
  }

  /**
   * Check if packing notes exist for the stop and customer. If not, the stop is deleted.
   */
  private void checkAndDeleteStopIfNoPN(Transaction trans, Stop stop) {
    // Errors are only logged, so a failed cleanup never stops packing-note generation.
    try {
      // Only contact stops whose route stop has type 4 and that have a customer, route control and
      // route are checked.
      if (stop != null && stop.isHasContact() && stop.getRouteStop() != null && stop.getRouteStop().getStopType() == 4 && stop.getRouteStop().getCustomer() != null && stop.getRouteControl() != null && stop.getRouteControl().getRoute() != null) {
        // Check if no Packing Notes exists for that specific stop contact stop. If none, remove the stop as well
        if (!pdPackingNote.arePackingNotesForCustomerRouteDate(trans, (stop.getRouteStop().getCustomer() != null ? stop.getRouteStop().getCustomer().getID() : -1L), stop.getRouteControl().getRoute().getID(), stop.getRouteControl().getDrivingDate(), true)) {
          pdStop.remove(trans, stop.getID());
          trans.commit();
        }
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
  }

  /**
   *
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param distributionPoints
   * @param deliveryDate
   * @param productionDate
   * @param packDeadlineDate
   * @return
   */
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate) throws ServerArchipelException {
    // Same as the next overload with isCalledFromDeliveryVarForm set to false.
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, false);
  }

  /**
   *
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param distributionPoints
   * @param deliveryDate
   * @param productionDate
   * @param packDeadlineDate
   * @param isCalledFromDeliveryVarForm
   * @return
   */
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate,boolean isCalledFromDeliveryVarForm) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, false, -1);
  }

  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA,
                                        int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null);
  }

  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA,
                                        int ssRestrictGeneratePN) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, ssRestrictGeneratePN);
  }

  /**
   * Generate packing notes for distribution points
   *
   * @param pl Progress listener
   * @param plantID
   * @param businessUnitID
   * @param distributionPoints
   * @param deliveryDate
   * @param productionDate
   * @param packDeadlineDate
   * @param dialogCode
   * @param isCalledFromPDA
   * @return
   */
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                        ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode,
                                        boolean isCalledFromPDA,int ssRestrictGeneratePN) throws ServerArchipelException {
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, null, null);
  }

  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints, Date deliveryDate, Date productionDate,
                                        Time packDeadlineDate, boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA, int deliveriesType, String reference,int ssRestrictGeneratePN,
                                        String pnRemark, String dnRemark) throws ServerArchipelException {
    // Passes 0 as generatePackingNotesForRouteInProgress.
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, isCalledFromPDA, deliveriesType, reference, ssRestrictGeneratePN, 0, pnRemark, dnRemark);
  }

  // Delegates to the full overload with "" and "ZZZZZZZZZZ" as the last two arguments
  public ArrayList generatePackingNotes(CallbackObject pl, long plantID, 
    long businessUnitID, ArrayList distributionPoints,
    Date deliveryDate, Date productionDate, java.sql.Time packDeadlineDate, 
    boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA,
    int deliveriesType, String reference, 
    int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
    String pnRemark, String dnRemark) throws ServerArchipelException
  {
    // The last two arguments are fixed: an empty string and a ten-character run of 'Z'. Callers of
    // this overload cannot choose them, so any caller needing other values must call the full
    // overload directly.
    return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, 
      deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm,
      dialogCode, isCalledFromPDA, deliveriesType, reference, 
      ssRestrictGeneratePN, generatePackingNotesForRouteInProgress,
      pnRemark, dnRemark, 
      "", "ZZZZZZZZZZ");
   }


    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
                                          ArrayList distributionPoints, Date deliveryDate,
                                          Date productionDate, Time packDeadlineDate,
                                          boolean isCalledFromDeliveryVarForm, String dialogCode, boolean isCalledFromPDA,
                                          int deliveriesType, String reference,
                                          int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress,
                                          String pnRemark, String dnRemark,String minPackingDepartmentCode, String maxPackingDepartmentCode) throws ServerArchipelException
    {
        if(distributionPoints == null){

            return null;

        }

        // Keeps the flag on the instance for the rest of the run; the remark-preserving branch
        // below reads the parameter directly.
        this.isCalledFromDeliveryVarForm = isCalledFromDeliveryVarForm;
        // Fresh per run; whatever collects here is passed to updateProcessedDVNotOnPN in the
        // finally block, so it runs even when generation fails.
        dvToBeUpdated = new ArrayList();

        Transaction trans = null;
        BusinessUnit processBU = new BusinessUnit(businessUnitID);

        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        if(pl != null)
        {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePackingNotes", session, true);
        }

        ArrayList arrayPackNotes = new ArrayList();
        // Resets the per-customer bag tag map before the loop, so the extra-bags step at the end
        // sees only bag tags created by this run.
        pdPackingNote.setBtCreatedPerCust(new Hashtable());

        try
        {
            // The delivery note sequence of the current business unit is locked for the whole run
            // and unlocked in the finally block, including on early return and on failure.
            PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            if(proxyPL != null)
            {
                proxyPL.startProcess();
            }
            trans = TransactionManager.getInstance("BATCH").getTransaction(session);
            genPackingNoteStatus = deliveryService.getStatus(trans, "PN", "10");
            if (generatePrePackingNotes )
              {
                prePackingNoteStatus = deliveryService.getStatus(trans, "PN", "60");
              }

            // An empty list returns null without a warning when there is no progress listener;
            // with one, the warning is shown first.
            if(distributionPoints.isEmpty() && proxyPL != null)
            {
                proxyPL.setWarningMessage(res.getString("No_departements/distributionPoints_active"));

                return null;
            }

            ArrayList helperDates = new ArrayList();

            boolean firstDeliveryOfWeek = true;
            boolean lastDeliveryOfWeek = true;

            if(proxyPL != null)
            {
                proxyPL.setNoOfUnitsBar(distributionPoints.size());
            }


            if (generatePrePackingNotes  )
                {
                   // Uses pl directly, not proxyPL, so this line needs a listener whenever
                   // pre-packing notes are requested.
                   pl.setMessage(res.getString("GeneratePrePackingNotes"));
                }

            // Looked up once per run from the session's plant, not from processBU.
            defPlantDepart =
                pdPlantDepartment.getDefaultPlantDepartment(trans,
                                                            session.getCurrentBusinessUnit().
                                                            getPlant().getID());

            for(Iterator it = distributionPoints.iterator(); it.hasNext();)
            {
                DistributionPoint dPoint = (DistributionPoint)it.next();

                // loadInfo reloads the distribution point from storage and would overwrite remarks
                // edited in the form, so the four remark values are saved first and written back
                // after the load.
                if(isCalledFromDeliveryVarForm)
                {
                    //save remarks
                    String txtRemarkOnPN = dPoint.getRemarkOnPackingNote();
                    Date dateRemarkPN = dPoint.getPackRemarkEndDate();
                    String txtRemarkOnDN = dPoint.getRemarkOnDeliveryNote();
                    Date dateRemarkDN = dPoint.getDeliverRemarkEndDate();
                    pdDistributionPoint.loadInfo(trans, dPoint);
                    dPoint.setRemarkOnPackingNote(txtRemarkOnPN);
                    dPoint.setPackRemarkEndDate(dateRemarkPN);
                    dPoint.setRemarkOnDeliveryNote(txtRemarkOnDN);
                    dPoint.setDeliverRemarkEndDate(dateRemarkDN);
                }
                else
                {
                    pdDistributionPoint.loadInfo(trans, dPoint);
                }
                pdDepartment.loadInfo(trans, dPoint.getDepartment());
                pdCustomer.loadInfo(trans, dPoint.getDepartment().getCustomer());
                pdLanguage.loadInfo(trans,
                                    dPoint.getDepartment().getCustomer().
                                    getLanguage());

                if(proxyPL != null)
                {
                    proxyPL.setMessage(res.getString("Processing_Customer") + " " +
                                       dPoint.getDepartment().getCustomer().getNumber());
                }

                obvatia.bl.delivery.PackingNote bulkPackingNote = null;

                // Bulk-delivery customers are skipped unless the department is excluded from bulk
                // delivery. This happens only with a listener; without one the point is processed
                // normally.
                if(dPoint.getDepartment().getCustomer().isBulkDelivery() &&
                   !dPoint.getDepartment().isExcludeFromBulkDelivery() && proxyPL != null)
                {
                    proxyPL.setErrorMessage("\t" + res.getString("msgBulkDelivery"));

                    continue;
                }


                StandardDelivery stdDelivery =
                    (StandardDelivery)pdStandardDelivery.getDeliveryStandard(trans,
                                                                             dPoint.getID(), (byte)1, true);
                // A distribution point with no standard delivery is skipped silently; the progress
                // bar is not advanced for it.
                if(stdDelivery == null)
                {
                    continue;
                }
                stdDelivery.setDistributionPoint(dPoint);
                boolean depOK = true;

                if(!depOK && proxyPL != null)
                {
                    proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": Not delivered");
                    continue;
                }
                NonBusinessDay nbd =
                    pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                    stdDelivery.getDistributionPoint().getDepartment(),
                    deliveryDate);
                // The department counts as open on a day with no non-business record, or one whose
                // close status is 3.
                depOK = nbd == null || nbd.getCloseStatus() == 3;
                // For customers with standard quantity definition 2, a closed day that moves
                // deliveries to another date is accepted when that moved date is open. nbd is
                // non-null here because depOK is false.
                if(!depOK &&
                   stdDelivery.getDistributionPoint().getDepartment().
                   getCustomer().getStandardQtyDefinition() == 2 && nbd.getMoveDays()!=0)
                {
                    NonBusinessDay nbdMove =
                        pdNonBusinessDay.getDepartmentNonBusinessDay(trans,
                        stdDelivery.getDistributionPoint().getDepartment(),
                        nbd.getMovedDate());
                    depOK = nbdMove == null ||
                            nbdMove.getCloseStatus() == 3;
                }
                if(depOK)
                {
                    if(dPoint.getDepartment().getCustomer().
                       getStandardQtyDefinition() == 2)
                    {
                        // Helper dates are rebuilt only for definition 2. Otherwise the value left
                        // from an earlier distribution point in this loop carries over.
                        helperDates =
                                buildHelperDatesPerDepartment(trans, deliveryDate,
                                                              stdDelivery.getDistributionPoint().getDepartment(),
                                                              nbd, pdNonBusinessDay);
                    }

                    firstDeliveryOfWeek =
                            isFirstDeliveryOfWeek(trans, deliveryDate,
                                                  stdDelivery.getDistributionPoint().getDepartment());

                    lastDeliveryOfWeek =
                            isLastDeliveryOfWeek(trans, deliveryDate,
                                                 stdDelivery.getDistributionPoint().getDepartment());


                    long customerID =
                            dPoint.getDepartment().getCustomer().getID();
                    long deliveryPointID =
                            dPoint.getDeliveryPoint().getID();

                    RouteStop rs = null;

                    int day = ABSUtil.getABSDayOfWeek(deliveryDate);
                    int week = ABSUtil.getWeekNumber(deliveryDate);
                    int year = ABSUtil.getYearNumberOfWeek(deliveryDate);
                    ArrayList delSchemes =
                            pdCustomerDeliveryScheme.
                            getCustomerDeliverySchemeForDay(trans,
                                                            customerID, day,
                                                            true);
                    // Only schemes whose frequency and week offset make this ISO-style week a
                    // delivery week are tried. The first scheme that gives a route stop wins.
                    if(delSchemes != null && delSchemes.size() > 0)
                    {
                        for(Iterator itDeliverySchemes =
                            delSchemes.iterator();
                            itDeliverySchemes.hasNext(); )
                        {
                            DeliveryScheme ds =
                                (DeliveryScheme)itDeliverySchemes.next();

                            if(DeliverySchemeProcedures.
                               isWeekDeliveryWeek(year, week,
                                                  ds.getFrequency(),
                                                  ds.getOffsetWeek()))
                            {
                                rs = pdRouteStop.
                                     getRouteStopForCustomerForDate(trans, customerID, deliveryDate, deliveryPointID, processBU.getID());

                                // No route stop for the specific delivery point falls back to the
                                // customer-wide entry stored under delivery point -2.
                                if(rs == null) // fall back to delivery point -2
                                {
                                    rs = pdRouteStop.
                                         getRouteStopForCustomerForDate(trans, customerID, deliveryDate, -2L, processBU.getID());
                                }
                                if(rs != null)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    Route route = (rs)==null ? null : rs.getRoute();

                    RouteControl routeControl = null;
                    if(route != null)
                    {
                        routeControl = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
                    }
                    // A route control for the delivery date is created only when
                    // createRouteControl is set; otherwise the code falls back to looking up an
                    // existing stop.
                    if(route != null && routeControl == null && createRouteControl)
                    {
                        routeControl = createNewRouteControl(trans, route, deliveryDate);
                    }

                    Stop stop = null;
                    if(routeControl != null)
                    {
                        stop =
                                billingService.getStopForRouteControlAndCustomer(trans,
                                dPoint.getDepartment().getCustomer(), routeControl, rs,
                                routeControl.getDrivingDate());
                    }
                    else
                    {
                        stop = pdStop.getStopForCustomerForDate(trans, dPoint.getDepartment().getCustomer().getID(), deliveryDate, false, dPoint.getDeliveryPoint().getID(), processBU.getID());
                        if(stop==null && isRouteObligated && proxyPL!=null){
                            pdDeliveryPoint.loadInfo(trans,dPoint.getDeliveryPoint());
                            proxyPL.setErrorMessage(res.getString("msgErrRouteDelPointDate1")+" "+dPoint.getDeliveryPoint().getCode()+" "+res.getString("msgErrRouteDelPointDate2"));
                        }
                        // An existing stop supplies route and route control, and rs is cleared so
                        // processing is driven by the stop rather than a route stop.
                        if(stop != null)
                        {
                            pdRouteControl.loadInfo(trans, stop.getRouteControl());
                            pdRoute.loadInfo(trans, stop.getRouteControl().getRoute());
                            routeControl = stop.getRouteControl();
                            route = routeControl.getRoute();
                            rs = null;
                        }
                    }

                    ArrayList movedInStops =
                            pdStop.getAllMoveInStops(trans, dPoint.getDepartment().getCustomer().getID(), deliveryDate);
                    // The stop already chosen is removed from the moved-in list so the same stop
                    // is not processed twice below.
                    if(movedInStops != null && stop != null && movedInStops.contains(stop))
                    {
                        movedInStops.remove(stop);
                    }



                    // 0 skips this check. 1 skips the department while a route is in progress. 2
                    // only warns and still generates.
                    if(generatePackingNotesForRouteInProgress!=0) {
                        boolean continueWithNextDept = false;
                        ArrayList arCustomers = new ArrayList();
                        arCustomers.add(Long.valueOf(customerID));
                        ArrayList routeControls = null;
                        try {
                        // A failure reading route controls is logged only and treated as no route
                        // controls, so generation continues.
                        routeControls = pdPackingNote.getRouteControlForSelectedDeliveryDate(trans, deliveryDate, arCustomers);
                        }
                        catch(Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e,"");
                            routeControls=null;
                        }
                        if(routeControls!=null && routeControls.size()>0) {
                            java.util.Iterator itRouteControls = routeControls.iterator();
                            RouteControl rc;
                            while(itRouteControls.hasNext()) {
                                rc = (RouteControl)itRouteControls.next();
                                if(rc==null) continue;
                                // Pocket PC status 2 or soil count status 3 always blocks the
                                // department, whatever the setting. These lines call proxyPL and
                                // route without null checks, unlike the warning for setting 2.
                                if(rc.getPocketPCStatus()==2 ||
                                    rc.getSoilcountstatus()==3) {
                                    proxyPL.setErrorMessage(res.getString("No_packing_note_for_cust")+" "+dPoint.getDepartment().getCustomer().getNumber()+res.getString("department")+" "+dPoint.getDepartment().getNumber()+res.getString("cons_point")+" "+dPoint.getDistributionPointNumber()+" "+res.getString("can_be_generated")+" "+route.getRouteNumber());
                                    continueWithNextDept=true;
                                    break;
                                }
                                if((rc.getPocketPCStatus()==1 ||
                                    rc.getPocketPCStatus()==3 ||
                                    rc.getPackingstatus()!=1 || rc.getSoilcountstatus()==2)) {
                                    if(generatePackingNotesForRouteInProgress==2) {
                                        proxyPL.setWarningMessage(res.getString("Route") + " " + (route!=null?route.getRouteNumber():"") + " "+res.getString("is_in_progress")+" "+res.getString("Packing_notes_for_cust")+" "+(dPoint.getDepartment().getCustomer()!=null?dPoint.getDepartment().getCustomer().getNumber():"")+res.getString("department")+" "+dPoint.getDepartment().getNumber()+res.getString("cons_point")+" "+dPoint.getDistributionPointNumber()+" "+res.getString("will_be_created"));
                                    }
                                    else if(generatePackingNotesForRouteInProgress==1) {
                                        proxyPL.setWarningMessage(res.getString("Route")+" "+route.getRouteNumber()+" "+res.getString("is_in_progress")+" "+res.getString("Packing_notes_for_cust")+" "+dPoint.getDepartment().getCustomer().getNumber()+res.getString("department")+" "+dPoint.getDepartment().getNumber()+res.getString("cons_point")+" "+dPoint.getDistributionPointNumber()+" "+res.getString("will_not_be_created"));
                                        continueWithNextDept=true;
                                    }
                                }
                            }
                            if(continueWithNextDept==true) continue;
                        }
                    }



                    try
                    {
                        // Stop status 0, or no stop at all, is the normal generation path.
                        // Statuses 1 and 4 only warn, 2 reports where the stop was moved to, and 3
                        // generates using the moved-out stop's driving date.
                        if(stop == null || stop.getStatus() == 0)
                        {
                            ArrayList resArray =
                                processStandardDelivery(proxyPL, trans,
                                stdDelivery, routeControl, route, rs, stop,
                                processBU, deliveryDate, packDeadlineDate,
                                productionDate, false, helperDates,
                                firstDeliveryOfWeek, lastDeliveryOfWeek,minPackingDepartmentCode, maxPackingDepartmentCode,
                                bulkPackingNote,false,null, isCalledFromPDA, deliveriesType, reference,
                                ssRestrictGeneratePN, pnRemark ,dnRemark );

                            if(resArray != null)
                            {
                                arrayPackNotes.addAll(resArray);
                            }
                        }
                        else if(stop.getStatus() == 1 &&
                                proxyPL != null)
                        {
                            proxyPL.setWarningMessage("\t\t" +
                                    res.getString("Generate_Packing_2"));
                        }
                        else if(stop.getStatus() == 4 &&
                                proxyPL != null)
                        {
                            proxyPL.setWarningMessage("\t\t" +
                                    res.getString("Generate_Packing_3"));
                        }
                        else if(stop.getStatus() == 2)
                        {
                            if(proxyPL != null)
                            {
                                proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " " +
                                                          stop.getMoveToStop().getRouteControl().getRoute().
                                                          getRouteNumber() + " " +
                                                          stop.getMoveToStop().getRouteControl().getRoute().getDescription() +
                                                          " " + res.getString("Generate_Packing_5") + " " +
                                                          ABSUtil.getDefaultDateFormat().
                                                          format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
                            }
                        }
                        else if(stop.getStatus() == 3)
                        {
                            stop.setMoveOutStop(pdStop.getMoveOutStop(trans,
                                    stop.getID()));
                            pdRouteControl.loadInfo(trans,
                                                    stop.getMoveOutStop().
                                                    getRouteControl());

                            ArrayList resArray =
                                    processStandardDelivery(proxyPL, trans,
                                    stdDelivery, routeControl, route, rs, stop,
                                    processBU, stop.getMoveOutStop().
                                    getRouteControl().getDrivingDate(),
                                    packDeadlineDate, productionDate, false,
                                    helperDates, firstDeliveryOfWeek,
                                    lastDeliveryOfWeek,minPackingDepartmentCode, maxPackingDepartmentCode,
                                    bulkPackingNote,false,null,
                                    isCalledFromPDA,deliveriesType,reference,
                                    ssRestrictGeneratePN, pnRemark ,dnRemark );

                            if(resArray != null)
                            {
                                arrayPackNotes.addAll(resArray);
                            }
                        }
                        if(movedInStops != null)
                        {
                            for(Iterator itStops = movedInStops.iterator();
                                itStops.hasNext(); )
                            {
                                stop = (Stop)itStops.next();
                                // A moved-in stop is used when either side has no delivery point,
                                // or when the IDs match. Each one is processed on the driving date
                                // of its own moved-out stop.
                                if(stop.getDeliveryPoint() == null ||
                                        dPoint.getDeliveryPoint() == null ||
                                        stop.getDeliveryPoint().getID() ==
                                        dPoint.getDeliveryPoint().getID()) {
                                    pdRouteControl.loadInfo(trans,
                                            stop.getRouteControl());
                                    stop.setMoveOutStop(pdStop.
                                            getMoveOutStop(trans, stop.getID()));
                                    pdRouteControl.loadInfo(trans,
                                            stop.getMoveOutStop().getRouteControl());

                                    ArrayList resArray =
                                            processStandardDelivery(proxyPL, trans,
                                            stdDelivery, stop.getRouteControl(),
                                            stop.getRouteControl().getRoute(),
                                            stop.getRouteStop(), stop,
                                            processBU, stop.getMoveOutStop().
                                            getRouteControl().getDrivingDate(),
                                            packDeadlineDate,
                                            productionDate, false, helperDates,
                                            firstDeliveryOfWeek,
                                            lastDeliveryOfWeek,minPackingDepartmentCode, maxPackingDepartmentCode,
                                            bulkPackingNote,false,null,
                                            isCalledFromPDA,deliveriesType,reference,
                                            ssRestrictGeneratePN, pnRemark ,dnRemark );

                                    if(resArray != null)
                                    {
                                        arrayPackNotes.addAll(resArray);
                                    }
                                }
                            }
                        }
                    }
                    catch(ProcessCancelledException pce)
                    {
                        throw pce;
                    }
                    catch(SeqNextValFailure snvfe)
                    {
                        throw snvfe;
                    }
                    catch(Exception ex)
                    {
                        if(proxyPL != null)
                        {
                            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
                        }
                        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                    }

                    // Called after every open department, even when generation failed, with the
                    // last stop assigned. After the moved-in loop this may be a moved-in stop
                    // rather than the main one.
                    this.checkAndDeleteStopIfNoPN(trans, stop);
                }
                else
                {
                    if(proxyPL != null)
                    {
                        proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " +
                                           stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": " +
                                           (nbd.getCloseStatus() == 1 ?
                                            res.getString("Closed") :
                                            nbd.getCloseStatus() == 2 ?
                                            res.getString("Closed_for_delivery") :
                                            res.getString("Closed_including_rent_stop")));
                    }

                }

                if(proxyPL != null)
                {
                    proxyPL.incrementBar();
                }
            }


            // Extra bag tags are built per customer only when both bag tags and extra bags are
            // enabled. Each packing note is reloaded before use.
            if(hasBagTags && hasExtraBags)
            {
               Hashtable hs = pdPackingNote.getBtCreatedPerCust();
               if (hs != null && hs.size()>0)
                 {
                   ArrayList BTperCustomer = new ArrayList();
                   Iterator it1 = hs.keySet().iterator();
                   while (it1.hasNext())
                    {
                    Long i = (Long) it1.next();
                    BTperCustomer = (ArrayList) hs.get(i);

                    ArrayList PNperCustomer = new ArrayList();

                    for(int j=0; j<BTperCustomer.size(); j++)
                      {
                         PackingNote pn = ((BagTag)BTperCustomer.get(j)).getPackingNote();
                         pdPackingNote.load(trans,pn);
                         PNperCustomer.add(pn);
                      }
                    createExtraBagsBT(trans,PNperCustomer,processBU.getID ());
                    }
                   }

                 // The only explicit commit is inside this branch. Without bag tags and extra
                 // bags, the transaction is released in finally with no commit here.
                 trans.commit();
               }


            return arrayPackNotes;

        }
        catch(ProcessCancelledException pce)
        {
            if(trans != null)
            {
                trans.rollback();
            }
            return null;
        }
        catch(SeqNextValFailure snvfe)
        {

        }
        catch(Exception ex)
        {
            if(proxyPL != null)
            {
                proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        }

        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
            if(proxyPL != null)
            {
                proxyPL.endProcess(session);
            }
            PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(),"SEQ_DELIVERYNOTE");
            updateProcessedDVNotOnPN(dvToBeUpdated);
            // Assigns only the parameter, which shadows the field of the same name; the field set
            // earlier stays as it was after the call.
            if(isCalledFromDeliveryVarForm)
              isCalledFromDeliveryVarForm=false;

        }
        return null;
    }

    
    public void generatePackingNotes( CallbackObject pl,
            									int selectionType,	
            									int sortingType, 
            									long plantID,
            									long businessUnitID,
            									Date deliveryDate, 
            									boolean skipDepartments, 
            									boolean stdDelOnly,
            									String minDepotCode, 
            									String maxDepotCode, 
            									int minRouteNumber,
            									int maxRouteNumber,
            									long minCustomerNumber, 
            									long maxCustomerNumber, 
            									long minDepartmentCode, 
            									long maxDepartmentCode,
            									long minDistributionPointNo,
            									long maxDistributionPointNo,
            									String minPackingDepartmentCode,
            									String maxPackingDepartmentCode,
            									Date productionDate, 
            									Time packDeadlineDate,
            									boolean includeHolidayUsageFactor
            									) throws ServerArchipelException
    {
    	
    	// This delegates with no dialog code and -1 for ssRestrictGeneratePN.
    	generatePackingNotes(  pl, selectionType, sortingType, plantID,businessUnitID,
    			deliveryDate,skipDepartments, stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber,
    			maxRouteNumber,minCustomerNumber, maxCustomerNumber, minDepartmentCode, maxDepartmentCode,
    			 minDistributionPointNo, maxDistributionPointNo, minPackingDepartmentCode, maxPackingDepartmentCode,
    			productionDate,packDeadlineDate,includeHolidayUsageFactor,null,-1);
    	
    }

    
    public void generatePackingNotes( CallbackObject pl,
            									int selectionType,	
            									int sortingType, 
            									long plantID,
            									long businessUnitID,
            									Date deliveryDate, 
            									boolean skipDepartments, 
            									boolean stdDelOnly,
            									String minDepotCode, 
            									String maxDepotCode, 
            									int minRouteNumber,
            									int maxRouteNumber,
            									long minCustomerNumber, 
            									long maxCustomerNumber, 
            									long minDepartmentCode, 
            									long maxDepartmentCode,
            									long minDistributionPointNo,
            									long maxDistributionPointNo,
            									String minPackingDepartmentCode,
            									String maxPackingDepartmentCode,
            									Date productionDate, 
            									Time packDeadlineDate,
            									boolean includeHolidayUsageFactor,
            									String dialogCode,
            									int ssRestrictGeneratePN
            									) throws ServerArchipelException
    {
        // This flag is recomputed on every call from the plant setting, so a previous run's value
        // never carries over.
        createRouteControl = false;
    	int val = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
    	// Route controls are created on the fly only when the plant setting ROUTECONTROLCREATION
    	// is 2 or 4. Any other value leaves customers without a route control to the route-less
    	// lookup.
    	createRouteControl = ((val == 2)||(val == 4));
    	
    	// This list is collected during the run and handed to updateProcessedDVNotOnPN in the
    	// finally block.
    	dvToBeUpdated = new ArrayList();
    	
        Transaction trans = null;
        ArrayList routeStops = null;
        BusinessUnit processBU=new BusinessUnit(businessUnitID);
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,dialogCode,"GeneratePackingNotes",session, true);
        // A fresh per-customer table of created bag tags is set for each run. It is read back
        // after the loop to add extra bag tags.
        pdPackingNote.setBtCreatedPerCust(new Hashtable());
        
        try {
            //=== Lock the delivery note Sequence Number ===//
        	 PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
            //=== === //
        	 
        	//=== Initalise the ProxyProgressListener ===//
            proxyPL.startProcess();
            
            //=== Write out the parameters selected to the info telop ===//
            writePNSelections( proxyPL, selectionType, sortingType, deliveryDate, skipDepartments,
            							stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, 
            							minCustomerNumber, maxCustomerNumber, minDepartmentCode, maxDepartmentCode, 
            							minDistributionPointNo,	maxDistributionPointNo,	minPackingDepartmentCode,
            							maxPackingDepartmentCode,	productionDate, packDeadlineDate); 
            //=== === //
            
            //=== Get a Transaction ===//
            trans = TransactionManager.getInstance().getTransaction( session);
            
            //=== Get the Packing Note Status Objects from the databse ===//
            genPackingNoteStatus = deliveryService.getStatus( trans, "PN", "10");
            // The pre-packing status (PN 60) is fetched only when pre-packing notes are requested,
            // otherwise prePackingNoteStatus keeps its previous value.
            if( generatePrePackingNotes)
            {
                prePackingNoteStatus = deliveryService.getStatus( trans, "PN", "60");
            }
            //=== === //
            
            //=== Get a list of RouteStop Object with Customer Objects subject to the selection criteria ===//
            routeStops = buildCustomerRouteStopMap( proxyPL, trans, selectionType, deliveryDate, plantID, businessUnitID,
                    							minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, 
                    							minCustomerNumber, maxCustomerNumber );

            //=== === //
           

            if( routeStops == null || routeStops.isEmpty() ) {
            	// An empty or null selection only gives a warning. The empty transaction is then
            	// released without a commit.
            	proxyPL.setWarningMessage( res.getString("No_data_found"));
            }
            else {
            
            //=== Sort the ArrayList of Customers depending on the sorting type ===//
            Collections.sort( routeStops, new MyCustomerComparatorOnRoute(sortingType));
            //=== === //

            
            //=== Initalise the maximum value of the progress bar ===//
            proxyPL.setNoOfUnitsBar( routeStops.size() );
            //=== === //
            
            //=== Iterate through the RouteStop List ===//
            Iterator itRouteStops = routeStops.iterator();
            
            // -1 serves as "no customer yet", so the first customer always writes a message. This
            // assumes real customer numbers are never -1.
            long prevCustomerNumber = -1;
            
            while( itRouteStops.hasNext()) {
                RouteStop rs = ( RouteStop )itRouteStops.next();
                
                Customer cust = rs.getCustomer();
                
                // A route stop whose ID is the negated customer ID stands for a customer with no
                // real route stop, so it is dropped and the customer is handled through the
                // route-less path below.
                if(rs.getID()==-cust.getID())rs = null;
                
                Route route = (rs==null)?null:rs.getRoute();

                //=== Write RouteStop-Customer info to the telop ===//
                if( sortingType == 3 ) {
                    // When sorting by customer (type 3), consecutive route stops of one customer
                    // produce a single progress message.
                    if( prevCustomerNumber != cust.getNumber()) {
                        proxyPL.setMessage(  res.getString("Processing_Customer") + " " + cust.getNumber());
                    	prevCustomerNumber = cust.getNumber();
                    }
                } else { 
                    proxyPL.setMessage( res.getString("Processing_Route") + " " + (route==null?"":String.valueOf( route.getRouteNumber() )) +
                            " " + res.getString("Route_Stop1") + " " + (rs==null?"":String.valueOf( rs.getStopNumber() )) +
                            " " + res.getString("Customer") + " " + cust.getNumber() );
                }
                //=== === //

                RouteControl routeControl = null;
                //=== Get the approriate RouteControl for the Route and deliveryDate ===//
                if( route!= null )
                routeControl = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans,route.getID(), deliveryDate );
                //=== === //
                
                //=== Create RouteControl if none already exists ===//
                if( route != null && routeControl == null && createRouteControl ) {
                    // A route control is only created for a real route. Customers without a route
                    // stop never get one here.
                    routeControl = createNewRouteControl( trans, route, deliveryDate);
                }
                //=== === //
                
                //=== Check if there is a matching Stop object for the RouteControl and Customer ===//
                Stop stop = null;
                // With a route control, billingService resolves the stop and also checks whether
                // the customer's stop was moved off this route.
                if( routeControl!= null ) {
                    //=== Check for moved stop or not on the correct route
                    stop = billingService.getStopForRouteControlAndCustomer( trans, cust, routeControl, rs);
                } else {
                    // With no route control for the route stop, the customer's stop for the date
                    // is looked up directly. If one is found, its route control and route replace
                    // the ones from the route stop, and rs is cleared so it cannot point at a
                    // different route.
                    stop = pdStop.getStopForCustomerForDate( trans, cust.getID(), deliveryDate);
                    if(stop !=null){
                    	      // The stop's route control and its route must be loaded before
                    	      // getRoute() and getDrivingDate() below return usable values.
                    	      pdRouteControl.loadInfo(trans,stop.getRouteControl());
                    	      pdRoute.loadInfo(trans,stop.getRouteControl().getRoute());
                    	      routeControl=stop.getRouteControl();
                    	      route=routeControl.getRoute();
                    	      rs=null;
                    }
                }
                
                //=== For moves-in we may need to produce more than one record from one DV ===//
                ArrayList movedInStops = pdStop.getAllMoveInStops(trans, cust.getID(), deliveryDate);//note this may not contain the 'stop' found above!
                // The move-in list may or may not hold the stop found above. If it does, that stop
                // is removed so the same stop is never processed twice.
                if(movedInStops !=null && stop !=null && movedInStops.contains(stop))movedInStops.remove(stop);
                
                //=== create the Packing Notes ===//
                try {                	
                    // A null stop or status 0 means an ordinary delivery. If the customer has
                    // move-in stops, one packing note is made for each of them instead, and the
                    // stop found above is not processed itself.
                    if( stop == null || stop.getStatus()==0) {
                    	//note this is a normal mover-in or a normal customer on the route....
                        if(movedInStops !=null && movedInStops.size() > 0){
                        	// Each move-in stop needs its own route control and its move-out stop
                        	// loaded before processCustomer can read their routes and dates.
                        	Iterator itStops = movedInStops.iterator();
                        	while(itStops.hasNext()){
                        		stop = ( Stop )itStops.next();
                        		pdRouteControl.loadInfo(trans,stop.getRouteControl());
                        		stop.setMoveOutStop(pdStop.getMoveOutStop(trans, stop.getID()));
                        		pdRouteControl.loadInfo(trans,stop.getMoveOutStop().getRouteControl());
                        		// For a move-in, the driving date passed on is taken from the
                        		// move-out stop's route control rather than deliveryDate.
                        		// deliveryDate is still passed separately as the last date
                        		// argument.
                        		processCustomer( proxyPL, trans, cust, stop.getRouteControl(), stop.getRouteControl().getRoute(), stop.getRouteStop(), stop, processBU, 
                            			 stop.getMoveOutStop().getRouteControl().getDrivingDate(),  
                            			packDeadlineDate, productionDate, stdDelOnly, skipDepartments, ( sortingType == 3 ), 
                            			minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, 
                            			minDistributionPointNo,	maxDistributionPointNo,	true, deliveryDate, includeHolidayUsageFactor,ssRestrictGeneratePN);
                        		
                        	}
                        }else{
                        	processCustomer( proxyPL, trans, cust, routeControl, route, rs, stop, processBU, 
                        					deliveryDate,  packDeadlineDate, productionDate, stdDelOnly, skipDepartments, ( sortingType == 3 ), 
                        									minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, 
                        									minDistributionPointNo,	maxDistributionPointNo,	true, deliveryDate,includeHolidayUsageFactor,ssRestrictGeneratePN);
                        }
                    } 
                    else if( stop.getStatus() == 1) {
                        // Status 1 only writes a warning. No packing note is created for this
                        // stop.
                        proxyPL.setWarningMessage( "\t\t"+res.getString( "Generate_Packing_2"));
                    } 
                    else if( stop.getStatus() == 4) {
                    	// Status 4 likewise only writes a warning.
                    	proxyPL.setWarningMessage( "\t\t"+res.getString( "Generate_Packing_3"));
                    } 
                    else if( stop.getStatus() == 2) {
                        // Status 2 means the stop was moved elsewhere. The target stop, route
                        // stop, route and route control are loaded only so the warning can name
                        // the target route and its driving date. No packing note is created.
                        pdStop.loadInfo( trans, stop.getMoveToStop());
                        pdRouteStop.loadInfo( trans, stop.getMoveToStop().getRouteStop());
                        pdRoute.loadInfo( trans, stop.getMoveToStop().getRouteStop().getRoute());
                        pdRouteControl.loadInfo( trans, stop.getMoveToStop().getRouteControl());
                        proxyPL.setWarningMessage( "\t\t"+res.getString( "Generate_Packing_4") + " " + 
                                stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription() +
                                " " + res.getString( "Generate_Packing_5") + " " + 
                                ABSUtil.getDefaultDateFormat().format( stop.getMoveToStop().getRouteControl().getDrivingDate()));
                    } 
                    else if( stop.getStatus() == 3) {
                    	// Status 3 processes the customer on the current route, but the move-out
                    	// stop's driving date is used as the driving date.
                    	stop.setMoveOutStop(pdStop.getMoveOutStop( trans, stop.getID()));
        				pdRouteControl.loadInfo( trans, stop.getMoveOutStop().getRouteControl());
        				processCustomer( proxyPL, trans, cust, routeControl, route, rs, stop, processBU, 
            								stop.getMoveOutStop().getRouteControl().getDrivingDate(),  
            								packDeadlineDate, productionDate, stdDelOnly, skipDepartments, ( sortingType == 3 ), 
            									minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode, maxDepartmentCode, 
            									minDistributionPointNo,	maxDistributionPointNo,	true, deliveryDate, includeHolidayUsageFactor,ssRestrictGeneratePN);
                    }
                    

                    // This runs after every status branch, including the warning-only ones. Note
                    // that stop may now be the last move-in stop from the loop above.
                    checkAndDeleteStopIfNoPN(trans, stop);
                }                
                catch( ProcessCancelledException pce) {
                    // A cancel must leave the per-customer loop so the outer handler can roll
                    // back.
                    throw pce;
                } 
                catch( SeqNextValFailure snvfe) {
                    // A sequence failure is also rethrown, so the whole run stops instead of
                    // skipping only this customer.
                    throw snvfe;
                } catch( Exception ex) {
                    // Any other error is reported and logged for this customer only, and the loop
                    // goes on with the next one.
                    proxyPL.setErrorMessage( res.getString("Error_") + ex.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly( ex, res.getString("Generate_packing1"));
                } 
                //=== === //
                
                //=== Increment the bar regardless of success/failure ===//
                proxyPL.incrementBar();
            } 
            //=== === //
            
            //*=== Add Extra Bag tags to Packing Notes ===*//
            if(hasBagTags && hasExtraBags){
            	// Extra bag tags are added only when both flags are set. These flags are fields
            	// not reset at the start of this method, so they keep the values left by the
            	// processing.
            	Hashtable hs=pdPackingNote.getBtCreatedPerCust();
            	if(hs!=null && hs.size()>0){
                	ArrayList BTperCustomer=new ArrayList();
                	Iterator it=hs.keySet().iterator();
                    while(it.hasNext()) {	
                    	Long i=(Long)it.next();
                    	BTperCustomer=(ArrayList)hs.get(i);
                    	ArrayList PNperCustomer=new ArrayList();
                    	PackingNote pn;
                    	for(int j=0;j<BTperCustomer.size();j++){
                    		pn=((BagTag)BTperCustomer.get(j)).getPackingNote();
                    		// Each bag tag's packing note is reloaded in this transaction before
                    		// it is grouped for createExtraBagsBT.
                    		pdPackingNote.load(trans,pn);
                    		PNperCustomer.add(pn);
                    	}
                    	createExtraBagsBT(trans,PNperCustomer,processBU.getID());
                    }
            	}
            }
            // The single commit for all packing notes comes after the extra bag tags, so a cancel
            // before this point rolls everything back. Route controls committed earlier are the
            // exception.
            trans.commit();
        } 
            
        } catch( ProcessCancelledException pce) {
            // trans may be null if the cancel came before the transaction was obtained.
            if( trans != null) {
            	trans.rollback();
            }
        } 
        catch( SeqNextValFailure snvfe) {
            
        } 
        catch( Exception ex) {
            // Any other failure is only reported and logged. There is no explicit rollback, and
            // the transaction is just released.
            proxyPL.setErrorMessage( res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly( ex, res.getString("Generate_packing1"));
        } 
        finally {
            // This runs on every path, including empty selection and errors. releaseTransaction
            // may receive null if getting the transaction failed.
            TransactionManager.getInstance().releaseTransaction( trans);
            
            if( proxyPL != null) {
            	proxyPL.endProcess( session);
            }
            
            // The sequence lock taken at the start is released on every path. This must stay in
            // finally, or a failed run would leave SEQ_DELIVERYNOTE locked.
            PlantMgr.unlockBUSequence( session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
        	// This runs even after a cancel or an error, outside the released transaction, using
        	// whatever was collected in dvToBeUpdated up to that point.
        	updateProcessedDVNotOnPN(dvToBeUpdated);
        }
    }

   

    
    /**
     * Static helper method to create a RouteControl for the plant of the session's current
     * business unit, with packing status 2, and commit it.
     * 
     * @param session
     * @param pdRouteControl
     * @param trans
     * @param route
     * @param deliveryDate
     * @return RouteControl
     * @throws ServerArchipelException
     */
    public static RouteControl createNewRouteControl( Session session, IPDRouteControl pdRouteControl, Transaction trans, Route route, Date deliveryDate) throws ServerArchipelException
    {
    	
    	// This defaults to the session's plant (plant null), packing status 2, and a commit right
    	// after creation.
    	return createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate,null,2,true);
    }

    
    /**
     * Static helper method to create a RouteControl.
     * 
     * Items set:
     * 
     * 		Plant ---------------------------------------- given plant, or plant of the current business unit
     * 		Driving date --------------------------------- delivery date
     * 		Original driving date ------------------------ delivery date
     * 		Route ---------------------------------------- Route
     * 		Driver --------------------------------------- from Route
     * 		Truck ---------------------------------------- from Route
     * 		Packing day ---------------------------------- from Route
     * 		Packing deadline ----------------------------- from route
     * 		Loading dock --------------------------------- from route
     * 		Start time ----------------------------------- null
     * 		Return date ---------------------------------- null
     * 		Return Time ---------------------------------- null
     * 		Packing Note generation ---------------------- set to 1
     * 		Scrutiny status ------------------------------ set to 10
     * 		Packing status ------------------------------- given packing status
     * 		Settlement status ---------------------------- set to 1
     * 		Soilcount status ----------------------------- set to 1
     * 		Route list  printed -------------------------- set to false
     * 		Soil ticket printed -------------------------- set to false
     * 		Invoices generation status ------------------- set to 1
     * 		Total charges pre-billed --------------------- set to 0.0
     * 		Total charge minus adjustment ---------------- set to 0.0
     * 		Total charge plus adjustment ----------------- set to 0.0
     * 		Total charge undelivered --------------------- set to 0.0
     * 		Total charge paid this amount ---------------- set to 0.0
     * 		Total C.O.D pre-billed ----------------------- set to 0.0
     * 		Total C.O.D minus adjustment ----------------- set to 0.0
     * 		Total C.O.D plus adjustment  ----------------- set to 0.0
     * 		Total C.O.D undelivered ---------------------- set to 0.0
     * 		Total C.O.D paid this amount ----------------- set to 0.0
     * 		Total C.O.D delayed payment ------------------ set to 0.0
     * 		Total cash collected ------------------------- set to 0.0
     * 		voucherAmount -------------------------------- set to 0.0
     * 		revcOverageAmount ---------------------------- set to 0.0
     * 		Total Charges Collection --------------------- set to 0.0
     * 
     * Once the RouteControl is built it is saved to the database, and committed if requested.
     * 
     * @param session
     * @param pdRouteControl
     * @param trans
     * @param route
     * @param deliveryDate
     * @param plant
     * @param packingstatus
     * @param shouldCommit
     * @return RouteControl
     * @throws ServerArchipelException
     */
    public static RouteControl createNewRouteControl( Session session, IPDRouteControl pdRouteControl, 
    		Transaction trans, Route route, Date deliveryDate,Plant plant,int packingstatus,boolean shouldCommit) throws ServerArchipelException
    {
   
        // -1 marks an unsaved route control. pdRouteControl.create persists it.
        RouteControl routeControl = new RouteControl(-1L);

        // An explicitly given plant wins. Otherwise the plant of the session's current business
        // unit is used, which may differ from the business unit being processed.
        if(plant !=null){
				routeControl.setPlant(plant);
		}else{
				routeControl.setPlant(session.getCurrentBusinessUnit().getPlant());
		}
        
        routeControl.setDrivingDate( deliveryDate);
        routeControl.setRoute( route );
        // The original driving date starts equal to the driving date, so a later change of driving
        // date can be compared against it.
        routeControl.setOriginalDrivingDate( deliveryDate);
        routeControl.setPackingstatus(packingstatus);
        routeControl.setSettlementstatus( 1);
        routeControl.setSoilcountstatus( 1);
        routeControl.setInvoicesGenStatus( 1);
        routeControl.setSoilTicketPrinted( false );
        routeControl.setRouteListPrinted( false );
        // Driver, packing day, deadline, loading dock and truck are copied from the route as it is
        // now. Later changes to the route are not reflected.
        routeControl.setDriver( route.getDriver() );
        routeControl.setPackingDay( route.getPackingDay() );
        routeControl.setPackingDeadline( route.getPackingDeadLine() );
        routeControl.setLoadingDock( route.getLoadingDock() );
        routeControl.setStartTime( null);
        routeControl.setReturnDate( null );
        routeControl.setReturnTime( null );
        routeControl.setTotalChargePreBilled( 0.0 );
        routeControl.setTotalChargeMinusAdj( 0.0 );
        routeControl.setTotalChargePlusAdj( 0.0 );
        routeControl.setTotalChargeUndelivered( 0.0 );
        routeControl.setTotalChargePayThisAmnt( 0.0 );
        routeControl.setTotalCodPreBilled( 0.0 );
        routeControl.setTotalCodMinusAdj( 0.0 );
        routeControl.setTotalCodPlusAdj( 0.0 );
        routeControl.setTotalCodUndelivered( 0.0 );
        routeControl.setTotalCodPayThisAmnt( 0.0 );
        routeControl.setTotalCodDelayed( 0.0 );
        routeControl.setTotalCashCollected( 0.0 );
        routeControl.setVoucherAmount( 0.0);
        routeControl.setOverageAmount( 0.0 );
        routeControl.setTotalChargeCollections( 0.0 );
        routeControl.setTruck( route.getTruck() );
        routeControl.setScrutinyStatus( 10);
        routeControl.setPackingNoteGeneration( 1);
        
        pdRouteControl.create( trans, routeControl);
        // The private overload used by generatePackingNotes always passes true here, so each route
        // control created during the run commits the shared transaction at once. A later rollback
        // then cannot undo that route control or anything written before it.
        if(shouldCommit)trans.commit();
        
        return routeControl;
    }

    
    private RouteControl createNewRouteControl(Transaction trans, Route route, Date deliveryDate) 
                                                                throws ServerArchipelException {
        // This delegates with this instance's session and route control DAO, using the committing
        // defaults of the five-argument overload.
        return createNewRouteControl(session, pdRouteControl, trans, route, deliveryDate);
        
    }

	public class MaxCartException extends RuntimeException {
		public MaxCartException(String message) {
			super(message);
		}
	}

	private void processCustomer(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		RouteControl routeControl,
		Route route,
		RouteStop rs,
		Stop stop,
		BusinessUnit processBU,
		Date deliveryDate,
		Time packDeadlineDate,
		Date productionDate,
		boolean stdDelOnly,
		boolean skipDepartments,
		boolean truckPosSort,
		String minPackingDepartmentCode,
		String maxPackingDepartmentCode,
		long minDepartmentCode,
		long maxDepartmentCode,
		long minDistributionPointNo,
		long maxDistributionPointNo,
		boolean checkDeliveryPoint,
		Date bulkDeliveryDate,
		boolean includeHolidayUsageFactor,
		int ssRestrictGeneratePN)
		throws ServerArchipelException {
		try {
			ArrayList generatePackNotes = null;
	
			pdCustomer.loadInfo(trans, customer);
			pdLanguage.loadInfo(trans, customer.getLanguage());
			
			DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures(); 
			// The visit check runs only when there is no route stop or it has a positive ID, and
			// no stop with a positive ID was passed in. With a known stop the customer is taken as
			// visited. An unvisited customer ends up in the ServerArchipelException handler below:
			// the error is logged and the transaction is rolled back.
			if ((rs == null || rs.getID() > 0) && (stop == null || stop.getID() <= 0) &&
				!deliverySchemeProcedures.isCustomerVisited(trans, deliveryDate, customer.getID(), false))
				throw new ServerArchipelException("Customer is not visited on this date !", "");

			// load info of second-level objects
			if (rs != null && rs.getID() > 0)
				pdRouteStop.loadInfo(trans, rs);
			// Without a route stop, a stop or the stop's delivery point, filtering by delivery
			// point is switched off. This keeps the stop.getDeliveryPoint() call below from
			// running on a null stop.
			if (rs == null || stop == null || stop.getDeliveryPoint() == null)
				checkDeliveryPoint = false;

			PackingNote bulkPackingNote = null;
			if (customer.isBulkDelivery()) {
				bulkPackingNote = 
				    createBulkPackingNote(proxyPL, trans, customer, processBU,
					 bulkDeliveryDate, packDeadlineDate, productionDate,
 					 routeControl, route, rs, stop);

			}
			int allowNonBulkDepDelVar = 0;
			try {
			    // A missing setting, or any failure reading it, falls back to 0. The failure is
			    // only logged.
			    Integer settingVal = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWNONBULKDEPDELVAR");
			    allowNonBulkDepDelVar = (settingVal != null) ? settingVal.intValue() : 0;
			} catch  (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				allowNonBulkDepDelVar = 0;
			}
			ArrayList standardDeliveries = pdStandardDelivery.getStandardDeliveries(trans, customer.getID(),
					deliveryDate, false, minPackingDepartmentCode, maxPackingDepartmentCode, minDepartmentCode,
					 maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, truckPosSort, 
					 checkDeliveryPoint ? ((stop.getDeliveryPoint() != null ? stop.getDeliveryPoint().getID() : -1)) : -1, true,  allowNonBulkDepDelVar);

			// No matching standard deliveries ends this customer with a warning, before any
			// bulk-only work beyond the bulk note.
			if (standardDeliveries == null || standardDeliveries.size() == 0) {
				proxyPL.setWarningMessage(
					"\t" + res.getString("No_data_found_1"));
				return;
			}

			Department lastDepartment = null;
			ArrayList helperDates = null;	
			boolean depOK = false;
			boolean firstDeliveryOfWeek = true;
			boolean lastDeliveryOfWeek = true;

			proxyPL.setNoOfSubunitsBar(standardDeliveries.size());
			Iterator it = standardDeliveries.iterator();
			while (it.hasNext()) {
				StandardDelivery stdDelivery = (StandardDelivery) it.next();
				stdDelivery.getDistributionPoint().getDepartment().setCustomer(customer);

				if (stdDelivery.getNumberOfTransportArticles() <= 0)
					stdDelivery.setNumberOfTransportArticles((byte) 1);

				// check dep's non business days
				if (lastDepartment == null || 
					!lastDepartment.equals(stdDelivery.getDistributionPoint().getDepartment())) {
					lastDepartment = stdDelivery.getDistributionPoint().getDepartment() ;

					NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(trans, stdDelivery.getDistributionPoint().getDepartment(), deliveryDate);
					// No non-business day, or one with close status 3, counts as open. Every other
					// status closes the department. The else branch below names statuses 1 and 2
					// and treats any other closed status as closed including rent stop.
					depOK = (nbd == null) || (nbd.getCloseStatus() == 3);
					// If non business day is found, then also the moved day should be taken into account as well
					if (!depOK && (stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2) &&
						(nbd.getMoveDays() != 0)) {
						NonBusinessDay nbdMove = pdNonBusinessDay.getDepartmentNonBusinessDay(trans, stdDelivery.getDistributionPoint().getDepartment(), nbd.getMovedDate() );
						depOK = (nbdMove == null) || (nbdMove.getCloseStatus() == 3);
					} 
					if (depOK) {

						// stock count
						if (skipDepartments) {
							ArrayList resultTwoElem =
								pdStockCountScheduleDist.isDepartmentPackedOnDay_IsStockCountFound(
									trans, stdDelivery.getDistributionPoint().getID(),
									ABSUtil.getABSDayOfWeek(productionDate), productionDate);
							// The first element says whether a stock count schedule applies to
							// this distribution point on the production date. The second element,
							// when present, becomes depOK. If only one element comes back for a
							// counted department, the department is skipped.
							boolean depCounted = (Boolean) resultTwoElem.get(0);
							if (depCounted) {
								if (resultTwoElem.size() == 2)
									depOK = (Boolean) resultTwoElem.get(1);
								else
									depOK = false;
								if (!depOK)
									proxyPL.setMessage(
										"\t"
											+ res.getString("Processing_Department")
											+ " "
											+ stdDelivery.getDistributionPoint().getDepartment().getNumber()
											+ ": "
											+ res.getString("Stock_Count_not"));
							}
						}

						// helper dates for quantity
						if (customer.getStandardQtyDefinition() == 2) {
							helperDates = buildHelperDatesPerDepartment
								(trans, deliveryDate,
								 stdDelivery.getDistributionPoint().getDepartment(),
								 nbd, pdNonBusinessDay);
						}
						firstDeliveryOfWeek =
							isFirstDeliveryOfWeek(
								trans,
								deliveryDate,
								stdDelivery.getDistributionPoint().getDepartment());
						lastDeliveryOfWeek =
							isLastDeliveryOfWeek(
								trans,
								deliveryDate,
								stdDelivery.getDistributionPoint().getDepartment());
					} else // closed
						proxyPL.setMessage(
							"\t"
								+ res.getString("Processing_Department")
								+ " "
								+ stdDelivery.getDistributionPoint().getDepartment().getNumber()
								+ ": "
								+ ((nbd.getCloseStatus() == 1)
									? res.getString("Closed")
									: (nbd.getCloseStatus() == 2
										? res.getString("Closed_for_delivery")
										: res.getString(
											"Closed_including_rent_stop"))));
				} // end if last department

				// Skipped deliveries still advance the bar, so it reaches the size set before the
				// loop.
				if (!depOK) {
					proxyPL.incrementSubUnitsBar();
					continue;
				}

				// Each call replaces the previous result. After the loop, generatePackNotes holds
				// only the notes from the last processed standard delivery, or null if none was
				// processed.
				generatePackNotes = 
				processStandardDelivery(
					proxyPL,
					trans,
					stdDelivery,
					routeControl,
					route,
					rs,
					stop,
					processBU,
					deliveryDate,
					packDeadlineDate,
					productionDate,
					stdDelOnly,
					helperDates,
					firstDeliveryOfWeek,
					lastDeliveryOfWeek,
					minPackingDepartmentCode,
					maxPackingDepartmentCode,
					bulkPackingNote, 
					includeHolidayUsageFactor,
					ssRestrictGeneratePN);

				proxyPL.incrementSubUnitsBar();
			} // end loop standard deliveries
			
			// The SRC no-delivery pass runs only when srcNoDelivery is 1, hasAutoReplDiff is off
			// and the customer has exactly one distribution point.
			if (srcNoDelivery == 1 && !hasAutoReplDiff && pdDistributionPoint.getNoDistrPointsPerCustomer(trans, customer.getID(), true) == 1) {
				proxyPL.setMessage(res.getString("Processing_SRC_NO_Delivery"));
				
				// get all plpc
				ArrayList plpcList = pdProductListPerCustomer.getAllActiveProductListPerCustomerPerDate(trans, customer.getID(), deliveryDate, processBU.getID());

				// check already processed products
				if (plpcList != null && plpcList.size() > 0)
					if (generatePackNotes != null && generatePackNotes.size() > 0) 
						deleteAlreadyProcessedPLPC(plpcList, generatePackNotes);
				
				// invoice plpcs if needed
				if (plpcList != null && plpcList.size() > 0) {
					Iterator plpcIt = plpcList.iterator();
					boolean lineCreated = false;
					boolean invoiceWhenNoSoilCount = true;
					while (plpcIt.hasNext()) {
						ProductListPerCustomer plpc = (ProductListPerCustomer) plpcIt.next();
						plpc.setCustomer(customer);

						// only src methods 2 and 3 are processed here
						if (plpc.getSrcMethod() != 3 && plpc.getSrcMethod() != 2)
							continue;
			
						// Reset for every product, so a skip caused by one product does not carry
						// over to the next.
						invoiceWhenNoSoilCount = true;

						proxyPL.setMessage("\t"
							+ res.getString("Product_Code")
							+ " "
							+ plpc.getProduct().getCode()
							+ ", "
							+ res.getString("Size")
							+ " "
							+ plpc.getSizeDefinition().getCode()
							+ ", "
							+ res.getString("Finishing_Method") 
							+ " " + plpc.getFinishingMethod().getCode() + ", " + res.getString("SrcMethod") + " " + plpc.getSrcMethod());
						
						// skip the product if a generated packing note already delivers it
						if (generatePackNotes != null && generatePackNotes.size() > 0) {
							Iterator packIt = generatePackNotes.iterator(); 
							while (packIt.hasNext()) {
								PackingNote pn = (PackingNote) packIt.next();
								ArrayList pnLines = pn.getAllPackingNoteLines();
								if (pnLines != null && pnLines.size() > 0) {
									Iterator pnLineIt = pnLines.iterator();
									while (pnLineIt.hasNext()) {
										PackingNoteLine pnl = (PackingNoteLine) pnLineIt.next();
										// A line matches only on the same product, size and
										// finishing method, and only if it has a delivered or
										// auto-replacement quantity. Lines with both at zero do
										// not block invoicing.
										if (pnl.getProduct().getID() == plpc.getProduct().getID() &&
											pnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID() &&
											pnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID() &&
											(pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)) {
											// The matched line is removed from the list being
											// iterated. Every matching line in every generated
											// note is visited, not just the first match.
											pnLineIt.remove();
											invoiceWhenNoSoilCount = false; 
											proxyPL.setMessage("\t" + res.getString("product_skipped") + res.getString("because_a_packing")+ " : " + pn.getNoteNumber());
										}
									}
								}
							}
						}
						
						if (invoiceWhenNoSoilCount) {
							// process plpc
							generatePackNotes = 
								processPLPC(proxyPL, trans, null, routeControl, route, rs, stop, processBU, 
									deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
									firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode, maxPackingDepartmentCode,
									bulkPackingNote, includeHolidayUsageFactor, plpc);
	
							if (generatePackNotes != null && generatePackNotes.size() > 0) {
								lineCreated = true;
							}
						}
					}
					// The message is shown when no product produced a packing note, including when
					// every product was skipped or had an SRC method other than 2 or 3.
					if (!lineCreated)
						proxyPL.setMessage(res.getString("_No_products_to_be"));
				} else {
					proxyPL.setMessage(res.getString("_No_products_to_be"));
				}
				
			}
			
		} catch (ProcessCancelledException pce) {
			// Cancellation and sequence failures are rethrown so they stop the whole run. Other
			// failures are logged and rolled back, and this method returns normally.
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		} catch (ServerArchipelException sae) {
			proxyPL.setErrorMessage(
				"\t" + res.getString("Error_") + sae.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));
			trans.rollback();
		} catch (MaxCartException ex) {
			// The error is reported only when a load optimiser is configured. The rollback happens
			// either way.
			if (hasLoadOptimiser) {
				proxyPL.setErrorMessage("\t"+ res.getString("Unexpected_Error_")+" "+ex.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
			}
			trans.rollback();
		} catch (Exception ex) {
			proxyPL.setErrorMessage("\t"+ res.getString("Unexpected_Error_")+ex.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
			trans.rollback();
		}
	}

 // end processCustomer

	/**
	 * Finds a not invoiced bulk packing note for the customer's bulk distribution point
	 * and the delivery date. If not found, then creates a new PackingNote for the default
	 * plant department.
	 * @return packing note or null, if a packing note is already found
	 */
	private PackingNote createBulkPackingNote(
		ProxyCallbackProgressListener proxyPL,
		Transaction trans,
		Customer customer,
		BusinessUnit processBU,
		Date deliveryDate,
		Time packDeadlineDate,
		Date productionDate,
		RouteControl routeControl,
		Route route,
		RouteStop rs,
		Stop stop)
		throws ServerArchipelException {
		// find department
		long depID = pdDepartment.getBulkDepartmentOfCustomer(trans, customer.getID());
		// -1 means the customer has no bulk department. This aborts the customer through the
		// caller's ServerArchipelException handler.
		if (depID == -1)
			throw new ServerArchipelException(res.getString("msgNoBulkDepartment"));

		// find distribution point
		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, depID);
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(trans, dip);
		pdDistributionPoint.loadRelatedInfo(trans, dip);
		pdLanguage.loadInfo(trans, dip.getDepartment().getCustomer().getLanguage());

		// An existing not-invoiced note is returned as is. Route and stop fields are left
		// untouched, so all bulk products go on that one note.
		PackingNote packNote =
			pdPackingNote.getNotInvoicedPackingNote(trans, dip.getID(), deliveryDate, 6);

		// return the packingnote if presented earlier to reuse them for all products
		if (packNote != null) {
			proxyPL.setMessage("\t" + res.getString("_Reuse_bulk_packing_note") + " " + packNote.getNoteNumber());
			return packNote;
		}

		// The default plant department is cached in a field. Later calls reuse the first one
		// loaded, even if the current business unit changes.
		if (defPlantDepart == null)
			defPlantDepart =
				pdPlantDepartment.getDefaultPlantDepartment(
					trans,
					session.getCurrentBusinessUnit().getPlant().getID());
		PlantDepartment pd = defPlantDepart;
			
		// do not generate new packingnote, if there is already a static packingnote
		if (pdPackingNote.isPackingNoteFound(trans, dip.getID(), deliveryDate, 6, pd.getID(), -1))
			return null;
			
		// set other info
		packNote = 
			setFieldsForPackingNote(
				trans, 
				processBU,
				deliveryDate, 
				packDeadlineDate, 
				productionDate, 
				dip,
				pd);
		
		if (generatePrePackingNotes) {
			int standardDeliveryLinenReduction = pdStandardDelivery.getLinenReduction(trans, dipID, 1);
			computeStatusAndReduceFactorForPrePackingNotes(trans, packNote, customer.getLinenReduceFactor(), standardDeliveryLinenReduction);
			
		}

		// Find route, route control and stop on the delivery date for the customer.
		if (stop == null) {
			// If no route stop is found for the delivery point, the lookup is retried with -2 in
			// its place.
			rs = pdRouteStop.getRouteStopForCustomerForDate(trans, customer.getID(), deliveryDate, dip.getDeliveryPoint().getID(), processBU.getID());
			if (rs == null) 
				rs = pdRouteStop.getRouteStopForCustomerForDate(trans, customer.getID(), deliveryDate, -2, processBU.getID());
			route = rs == null ? null : rs.getRoute();
			routeControl = null;
			if (route != null)
				routeControl =
					(RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), deliveryDate);
			stop = null;
			// With a route control, the stop comes from the billing service. Otherwise it comes
			// from the customer's stop for the date, and route and route control are then derived
			// from that stop.
			if (routeControl != null) {
				stop =
					billingService.getStopForRouteControlAndCustomer(trans, customer, routeControl, rs);
			} else {
				// find stop for customer
				stop = pdStop.getStopForCustomerForDate(trans, customer.getID(), deliveryDate);
				if (stop != null) {
					pdRouteControl.loadInfo(trans, stop.getRouteControl());
					pdRoute.loadInfo(trans, stop.getRouteControl().getRoute());
					routeControl = stop.getRouteControl();
					route = routeControl.getRoute();
				}
			}
		}

		// A stop passed in by the caller skips the lookup above and is loaded here. The note gets
		// its route, route control and stop number from the stop's own route control, not from the
		// route parameters.
		if (stop != null) {
			pdStop.loadInfo(trans, stop);
			pdRouteControl.loadInfo(trans, stop.getRouteControl());
			pdRoute.loadInfo(trans, stop.getRouteControl().getRoute());
			packNote.setRoute(stop.getRouteControl().getRoute());
			packNote.setRouteControl(stop.getRouteControl());
			packNote.setStop(stop);
			packNote.setStopNumber(stop.getStopNumber());
		}
		return packNote;
	}

 // end createBulkPackingNote

	private PackingNote setFieldsForPackingNote(
			Transaction trans,
			BusinessUnit processBU,
			Date deliveryDate, 
			Time packDeadlineDate, 
			Date productionDate, 
			DistributionPoint dip,
			PlantDepartment pd)
			throws ServerArchipelException {
		
		TransportArticle ta =
			new TransportArticle(
				AppServer.getInstance().getDefaultForTable(
					trans,
					"TRANSPORTARTICLE",
					session.getLocale()));

		PackingNote packNote = new PackingNote();
		// Note number 0 marks the note as not yet numbered. Origin is 14 when customer packing
		// notes are enabled, otherwise 6.
		packNote.setNoteNumber(0);
		packNote.setProductionDate(productionDate);
		packNote.setDeliveryDate(deliveryDate);
		packNote.setEndDateForUse(deliveryDate);
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(genPackingNoteStatus);
		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());
		packNote.setPlantDepartment(pd);
		packNote.setTransportArticle(ta);
		packNote.setEmployee(null);
		packNote.setProcessBU(processBU);
		packNote.setInvoiceBU(processBU);
		packNote.setInternalProcessingBU(processBU);
		packNote.setDeadline(packDeadlineDate);
		packNote.setRemark(dip.getRemarkOnDeliveryNote(deliveryDate));
		packNote.setPnRemark(dip.getRemarkOnPackingNote(deliveryDate));
		packNote.setCleanReturn(false);
		packNote.setOccupancy((short) 100);
		packNote.setSequenceNumber((byte) 1);
		packNote.setOrigin(hasCustomerPackingNote ? 14 : 6);
		packNote.setConsignmentNoteID(-1);
		packNote.setStraightEvenReturn(false);
		// route, routecontrol and stop are set by the caller

		return packNote;
	}

	
	/**
	 * Processes a single product list entry without a standard delivery.
	 */
	private ArrayList processPLPC(
			ProxyCallbackProgressListener proxyPL,
			Transaction trans,
			StandardDelivery stdDelivery,
			RouteControl routeControl,
			Route route,
			RouteStop rs,
			Stop stop,
			BusinessUnit processBU,
			Date deliveryDate,
			Time packDeadlineDate,
			Date productionDate,
			boolean stdDelOnly,
			ArrayList helperDates,
			boolean firstDeliveryOfWeek,
			boolean lastDeliveryOfWeek,
			String minPackingDepartmentCode,
			String maxPackingDepartmentCode,
			PackingNote bulkPackingNote, 
			boolean includeHolidayUsageFactor,
			ProductListPerCustomer plpc) throws Exception {
		// Runs the standard-delivery path with no standard delivery, passing the product list
		// entry instead and -1 for the generation restriction.
		return processStandardDelivery(proxyPL, trans, null, routeControl, route, rs, 
				stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, 
				helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode,
				maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor, plpc, false, 1, null, -1, null, null);		
	}

		
	private ArrayList processStandardDelivery(
			ProxyCallbackProgressListener proxyPL,
			Transaction trans,
			StandardDelivery stdDelivery,
			RouteControl routeControl,
			Route route,
			RouteStop rs,
			Stop stop,
			BusinessUnit processBU,
			Date deliveryDate,
			Time packDeadlineDate,
			Date productionDate,
			boolean stdDelOnly,
			ArrayList helperDates,
			boolean firstDeliveryOfWeek,
			boolean lastDeliveryOfWeek,
			String minPackingDepartmentCode,
			String maxPackingDepartmentCode,
			PackingNote bulkPackingNote, 
			boolean includeHolidayUsageFactor,
			int ssRestrictGeneratePN)
			throws Exception
		{
			// Same path with no product list entry; the restriction value from the caller is
			// passed through.
			return processStandardDelivery(proxyPL, trans, stdDelivery, routeControl, route, rs, 
					stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, 
					helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, minPackingDepartmentCode,
					maxPackingDepartmentCode, bulkPackingNote, includeHolidayUsageFactor, null, false, 1, null, ssRestrictGeneratePN, null, null);
		}

	
	private ArrayList processStandardDelivery( ProxyCallbackProgressListener proxyPL,
											   Transaction trans,
											   StandardDelivery stdDelivery,
											   RouteControl routeControl,
											   Route route,
											   RouteStop rs,
											   Stop stop,
											   BusinessUnit processBU,
											   Date deliveryDate,
											   Time packDeadlineDate,
											   Date productionDate,
											   boolean stdDelOnly,
											   ArrayList helperDates,
											   boolean firstDeliveryOfWeek,
											   boolean lastDeliveryOfWeek,
											   String minPackingDepartmentCode,
											   String maxPackingDepartmentCode,
		         					   PackingNote bulkPackingNote,
		         					   boolean includeHolidayUsageFactor,
		         					   ProductListPerCustomer plpc,
		         					   boolean isCalledFromPDA,
		         					   int deliveriesType,
		         					   String reference,
		         					   int ssRestrictGeneratePN,
		         					   String pnRemark,
		         					   String dnRemark
											 )throws Exception
	{
		try{
	
			ArrayList generatePackNotes = new ArrayList();
			
			ArrayList stdDelLines = null;
			ArrayList delVarLines = null;
			DistributionPoint distributionPoint = null;
			DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
			
			if( plpc == null && stdDelivery != null)
			{
				// 1. lock standard delivery
				
				POUpdateInfo poUpdateInfo=null;
				
				if( isCalledFromPDA)//retry while the record is locked by another transaction
				{
					boolean lockOk=false;
					int tryIdx=1;
				
					// In the PDA path the lock is tried at most five times (tryIdx 1 to 5) with
					// NOWAIT, sleeping one second after each busy or deadlock failure. That is
					// about five seconds before giving up with a null result.
					while(!lockOk && tryIdx<6)
					{
						try
						{
							poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo( trans, stdDelivery, "NOWAIT");
							lockOk=true;
						}
						catch( ResourceBusyException ex)
						{
						    ExceptionHandlerServer.addToLog("ResourceBusyException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
					        try 
					        {
								Thread.sleep(1000);
					        } catch (InterruptedException e) {}
						}
						catch( DeadlockException ex)
						{
						    ExceptionHandlerServer.addToLog(" DeadlockException - standard delivery line can not be locked - other process is started on del standard id = " + stdDelivery.getID());
						    try 
					        {
								Thread.sleep(1000);
					        } catch (InterruptedException e) {}
						}
						catch( Exception ex)
						{
							// Any error other than busy or deadlock is not retried. The
							// transaction is rolled back and the error propagates.
							trans.rollback();
							throw ex;
						}
						tryIdx ++;
					}
			        
				    // After five failed attempts the method logs the failure and returns null, not
				    // an empty list. Callers must handle a null result.
				    if( !lockOk)
				    {
					    ExceptionHandlerServer.addToLog(res.getString("Generate_Packing") + " error when locking standard delivery record " + "id = " + stdDelivery.getID() );
					    trans.rollback();
					    return null;
				    }
				}
				else
				{
					poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo( trans, stdDelivery);
				}
				// The update info from the lock is copied onto the standard delivery so a later
				// store of it passes the optimistic timestamp check.
				stdDelivery.setSystemUserID(poUpdateInfo.getSystemUserID());
				stdDelivery.setTimestamp(poUpdateInfo.getTimestamp());
	
				// 2. load standard delivery lines 
				if (deliveriesType!=2)
				  stdDelLines = pdStandardDeliveryLine.loadAllActive( trans,
						                                                  stdDelivery.getID(),
						                                                  deliveryDate, 
						                                                  (rs != null && rs.getCustomer() != null ? rs.getCustomer().getID() : -1),
						                                                  true,
						                                                  true);
				
				if (!stdDelOnly){
					// 3. lock delivery variations and load delivery variation lines
					Date dvDate;
					
					// For a stop with status 3 that was moved out, variations are looked up on the
					// later of the two driving dates: the moved-out stop's date or this stop's
					// date. In every other case the delivery date is used.
					if(stop != null && 
							stop.getStatus() == 3 && 
							stop.getMoveOutStop() != null && 
							stop.getMoveOutStop().getRouteControl() != null && 
							stop.getMoveOutStop().getRouteControl().getDrivingDate() != null &&
							stop.getRouteControl() != null && 
							stop.getRouteControl().getDrivingDate() != null
					){
						if(ABSUtil.compareSQLDates(stop.getMoveOutStop().getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) < 0){
							dvDate = stop.getRouteControl().getDrivingDate();
						}
						else{
							dvDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
						}
					}
					else{
						dvDate = deliveryDate;
					}
					
					delVarLines = pdDeliveryVariations.lockNotProcessedDeliveryVariations( trans,
					                                                                       stdDelivery.getDistributionPoint().getID(),
					                                                                       dvDate,
					                                                                       reference,
					                                                                       (isCalledFromDeliveryVarForm || !hasInternalcalc)?false:true);
					// Mark the delivery variations outstanding and mark them processed if there is no active PLPC for the date or nothing outstanding
					Iterator delVarsIT = delVarLines.iterator();
					while(delVarsIT.hasNext()){
						DeliveryVariations dv = (DeliveryVariations)delVarsIT.next();
						
						boolean processOutstandingDV = false;
						boolean itRemoved = false;
						
						// A variation with origin 3 and billing method of 0 or less is dropped
						// from this run and reported as an error. This happens only when it has no
						// product conversion CPL and does not update the rent quantity, and only
						// if variations without a rental quantity adjustment are not allowed.
						if (dv.getProductConversionCPL() == null && !isAllowDelvarWithoutRQA && !dv.isUpdateRentQty() &&  dv.getOrigin() == 3 && dv.getBillingMethod() <= 0){
							delVarsIT.remove();
							itRemoved = true;
							proxyPL.setErrorMessage(res.getString("msgErrDVWithoutRQA") + " " 
									+ res.getString("msgProductCode") + " " + dv.getProduct().getCode() + ", " 
									+ res.getString("msgSizeCode") + " " + dv.getSizeDefinition().getCode() + ", " 
									+ res.getString("msgFinMethod") + " " + dv.getFinishingMethod().getCode());	
						}
						// With this setting on, a variation blocked by a temporary delivery stop
						// on the delivery date is moved to the customer's next delivery date after
						// that day and is left off this packing note.
						if(settingALWAYSCONSIDERDELSTOPCPL == 1){
							Date newDeliveryDate = null;
							boolean hasDeliveryStop = deliveryService.existsTemporaryDeliveryStop(
									trans, 
									deliveryDate, 
									stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
									stdDelivery.getDistributionPoint().getID(), 
									dv.getProduct().getID(), 
									dv.getSizeDefinition().getID(), 
									dv.getFinishingMethod().getID());
							
							if(hasDeliveryStop){
								newDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(
										trans, 
										ABSUtil.getDatePlusDays(deliveryDate, 1), 
										stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
										stdDelivery.getDistributionPoint().getDepartment().getID(), 
										dv.getProduct().getTypeOfMerchandise(), 
										false);	
								
								dv.setDeliveryDate(newDeliveryDate);
								try{
									pdDeliveryVariations.store(trans, dv);
								}
								catch(UniqueConstrainedException e){
									// a delivery variation already exists for the new date: merge the amounts into it
									DeliveryVariations duplicateDV = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, 
											stdDelivery.getDistributionPoint().getID(), 
											dv.getProduct().getID(),
											dv.getSizeDefinition().getID(),
											dv.getFinishingMethod().getID(),
											-1,
											false,
											newDeliveryDate,
											dv.getOrigin(),
											dv.getCauseNote() == null ? -1 : dv.getCauseNote().getID(),
											dv.isUpdateRentQty(),
											-1,
											null,
											dv.getWebOrderLine() != null ? dv.getWebOrderLine().getID() : -1,
											dv.getID(),
											dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1,
											dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1 
									);
									
									if(duplicateDV != null){
										duplicateDV.setAmount(duplicateDV.getAmount() + dv.getAmount());
										pdDeliveryVariations.store(trans, duplicateDV);
										pdDeliveryVariations.remove(trans, dv.getID());
									}
									
								}
								
								// itRemoved guards against calling Iterator.remove twice for the
								// same element, which would throw IllegalStateException.
								if(!itRemoved){
									delVarsIT.remove();
									itRemoved = true;
								}	
								
							}
						}
						ProductListPerCustomer plpcForDVCheck = new ProductListPerCustomer();
						plpcForDVCheck.setCustomer(new Customer(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()));
						plpcForDVCheck.setProduct(new Product(dv.getProduct().getID()));
						plpcForDVCheck.setSizeDefinition(new SizeDefinition(dv.getSizeDefinition().getID()));
						plpcForDVCheck.setFinishingMethod(new FinishingMethod(dv.getFinishingMethod().getID()));
						int plpcCheck = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpcForDVCheck, true, true, deliveryDate);
						
						// 1 and 3 from the PLPC check: the customer has the article, but not active on
						// the date (else branch); other values are handled here.
						if (plpcCheck != 1  && plpcCheck != 3){
							if(pdStandardDeliveryLine.checkActiveSDLForPNGeneration(trans, 
									stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
									dv.getProduct().getID(), 
									dv.getSizeDefinition().getID(), 
									dv.getFinishingMethod().getID(), 
									stdDelivery.getDistributionPoint().getID(), 
									deliveryDate)){//do not create outstanding in this case
								// An active standard delivery line for the same article makes the
								// variation stay in the list unchanged. It is not flagged
								// outstanding here.
								continue;
							}
							
							DTOProductConversion dtopc = null;
							try{
								 dtopc = pdProductConversion.getProductConversionDTO(trans, stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
										  dv.getProduct().getID(), true, 1, stdDelivery.getDistributionPoint().getID());
							}
							catch(Exception e){//ignore it, no product conversion
								dtopc = null;
							}
							if (settingALWAYSCONSIDERDELSTOPCPL == 1 || dtopc != null){
								// Only negative rent-updating variations, or variations with
								// origin 1, are kept for processing. Both also require a positive
								// rent amount for the customer article at this distribution point.
								// All others are marked processed, queued in dvToBeUpdated and
								// removed from this run.
								processOutstandingDV = dv.getAmount() < 0 && dv.isUpdateRentQty() || (dv.getOrigin() == 1);
								
								processOutstandingDV = processOutstandingDV && pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, 
										stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
										dv.getProduct().getID(), 
										dv.getSizeDefinition().getID(), 
										dv.getFinishingMethod().getID(), 
										ABSUtil.getABSMaxDate(), 
										stdDelivery.getDistributionPoint().getID(), 
										-1,
										false) > 0;
								
								dv.setOutstanding(true);
								
								if (!processOutstandingDV){
									//no need to process it
									dv.setProcessed(true);
									dvToBeUpdated.add(String.valueOf(dv.getID()));
									if (!itRemoved){
										delVarsIT.remove();
										itRemoved=true;
									}
										
									if(settingALWAYSCONSIDERDELSTOPCPL == 1)
										proxyPL.setErrorMessage("\t" + res.getString("msgDVCust") + " " +
												stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber() + ", " +
												res.getString("tproxyPL_Message14") + dv.getProduct().getCode() + res.getString("msg_Size") + 
												dv.getSizeDefinition().getCode() + res.getString("_Finishing_Method_") + dv.getFinishingMethod().getCode() + "," +
												res.getString("Date") + ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate) + " " + res.getString("msgNotAdded")
										);
									
								}
							}
						}
						else{
							//there is no active PLPC for this date
							processOutstandingDV = dv.getAmount() < 0 && dv.isUpdateRentQty() || (dv.getOrigin() == 1);
							
							processOutstandingDV = processOutstandingDV && pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, 
									stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
									dv.getProduct().getID(), 
									dv.getSizeDefinition().getID(), 
									dv.getFinishingMethod().getID(), 
									ABSUtil.getABSMaxDate(), 
									stdDelivery.getDistributionPoint().getID(), 
									-1,
									false) > 0;
							
							dv.setOutstanding(true);
							
							if (!processOutstandingDV){
								//no need to process it
								dv.setProcessed(true);
								dvToBeUpdated.add(String.valueOf(dv.getID()));
								if (!itRemoved){
									delVarsIT.remove();
									itRemoved=true;
								}
								
								proxyPL.setMessage("Delivery variation for customer " + 
										stdDelivery.getDistributionPoint().getDepartment().getCustomer().getNumber() +
										", product " + dv.getProduct().getCode() + 
										", size " + dv.getSizeDefinition().getCode() +
										", finishing method " + dv.getFinishingMethod().getCode() + 
										", date " + ABSUtil.getABSDateFormatted(session.getLocale(), deliveryDate) + 
										" is not added on the packingnote because the PLPC is not active.");
								
							}
						}
					}
				}
			}
			else
			{
				//need to set the distribution point because we don't have a std. delivery record
				if(hashDistribPoint != null && hashDistribPoint.containsKey(plpc.getCustomer().getID()))
				{
					distributionPoint = (DistributionPoint)hashDistribPoint.get(plpc.getCustomer().getID());	
				}
				else
				{
					distributionPoint = pdDistributionPoint.getFirstActiveDistrbutionPoints(trans, plpc.getCustomer().getID());
					if(distributionPoint.getDepartment() != null)
					{
						distributionPoint.getDepartment().setCustomer(plpc.getCustomer()); 
					}
					hashDistribPoint.put(plpc.getCustomer().getID(), distributionPoint);
				}
				if(distributionPoint.getDepartment() != null)
				{
					distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
				}
			}			
			
			boolean hasSomethingToGenerateOn = false;
			if(ssRestrictGeneratePN == 1)
			{
				// With the restriction setting on, a packing note is only made if some standard
				// delivery line has a positive daily amount, or some variation has origin 1, 2, 3
				// or 6. This loop expects stdDelLines to be loaded.
				zzhasgo:for(Object sdl: stdDelLines)
				{
						if( ((StandardDeliveryLine) sdl).getAllAmounts() != null && ((StandardDeliveryLine) sdl).getAllAmounts().size() > 0)
						{
							for(Object amt:((StandardDeliveryLine) sdl).getAllAmounts())
							{
								if(((AmountPerDay) amt).getAmount() > 0)
								{
									hasSomethingToGenerateOn = true;
									break zzhasgo;
								}
							}
						}
				}
				if(!hasSomethingToGenerateOn && delVarLines != null && delVarLines.size() > 0)
				{
					for(Object line: delVarLines)
					{
					   int origin = ((DeliveryVariations) line).getOrigin();
					   if( origin == 1 ||
						    origin == 2 ||
						    origin == 3  ||
						    origin == 6 )
						{
						   hasSomethingToGenerateOn = true;
						}
					}
				}
			}
			if(ssRestrictGeneratePN == 1 && !hasSomethingToGenerateOn)
			{
				ArrayList stdDeliveryInfo = pdStandardDelivery.getInfoForLog(trans, stdDelivery.getID());
				
				proxyPL.setMessage( res.getString("msgRestrictGeneratePNNoPNCreated1") + " " + (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(0) : "")
						             + " " + res.getString("msgRestrictGeneratePNNoPNCreated2") + " " + (stdDeliveryInfo != null && stdDeliveryInfo.size() > 0 ? stdDeliveryInfo.get(1) : "")
						             + " " + res.getString("msgRestrictGeneratePNNoPNCreated3")
				);
				// An empty list, not null, means the restriction setting stopped generation. Null
				// means an error or a lock failure.
				return generatePackNotes;
			}
			boolean atleastOnePlanDepartmentProcessed = false;
			if (stdDelivery != null && stdDelivery.getPlantDepartment() != null)
			{
				pdPlantDepartment.loadInfo(trans, stdDelivery.getPlantDepartment());
				boolean packNoteFound = pdPackingNote.isPackingNoteFound(trans, stdDelivery.getDistributionPoint().getID(),deliveryDate, 0,stdDelivery.getPlantDepartment().getID(),bulkPackingNote == null ? -1 : bulkPackingNote.getID());
				// If a packing note already exists for this distribution point, date and
				// department, the standard lines are not passed on again, so only variations are
				// added.
				if(packNoteFound)
					stdDelLines = null;
				// Packing is generated only when the department code lies within the given minimum
				// and maximum codes, inclusive on both ends.
				if ((ABSUtil.compareStrings(minPackingDepartmentCode ,stdDelivery.getPlantDepartment().getCode())<=0)&&
					(ABSUtil.compareStrings(maxPackingDepartmentCode, stdDelivery.getPlantDepartment().getCode()) >= 0))
				{
					generatePackNotes.addAll(createPackingNote( proxyPL,
							  								trans,
							  								stdDelivery,
							  								routeControl,
							  								route,
							  								rs,
							  								stop,
							  								processBU,
							  								deliveryDate,
							  								packDeadlineDate,
							  								productionDate,
							  								stdDelOnly,
							  								helperDates,
							  								firstDeliveryOfWeek,
							  								lastDeliveryOfWeek,
							  								stdDelivery.getPlantDepartment(),
							  								stdDelLines,
							  								delVarLines,
							  								packNoteFound,
							  								bulkPackingNote,
							  								includeHolidayUsageFactor,
							  								deliveriesType,
							  								pnRemark,
							  								dnRemark
							  								)
						            		);
					atleastOnePlanDepartmentProcessed = true;
				}
				if( !atleastOnePlanDepartmentProcessed)
				{
					proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
				}
			}
			else
			{
				ArrayList plantDepartments = getAllPlantDepartments( trans, stdDelLines, delVarLines);
				
				
				//	 Generate packing notes per plant department
				Iterator it = plantDepartments.iterator();
				while( it.hasNext())
				{
					PlantDepartment pd = (PlantDepartment) it.next();
					
					pdPlantDepartment.load(trans, pd, false);
					boolean packNoteFound = false;
					PackingNote pn = null;
					if( plpc == null)
					{
						packNoteFound = pdPackingNote.isPackingNoteFound(trans, stdDelivery != null ? stdDelivery.getDistributionPoint().getID() :
												distributionPoint.getID(),deliveryDate, 0,pd.getID(),bulkPackingNote == null ? -1 : bulkPackingNote.getID());
					}
					else
					{
						// The PLPC line counts as straight exchange when it is straight even
						// exchange or has put-up type 2, 4 or 5.
						boolean pnStr = plpc.isStraightEvenExchange() || plpc.getSpecificPutUpType() == 2 || plpc.getSpecificPutUpType() == 4 || plpc.getSpecificPutUpType() == 5;
						pn  = pdPackingNote.getPackingNoteFound(trans, stdDelivery != null ? stdDelivery.getDistributionPoint().getID() :
							distributionPoint.getID(),deliveryDate, 0,pd.getID(), pnStr);
						packNoteFound = pn != null;
					}
					ArrayList myStdDelLines = new ArrayList();
					ArrayList myDelVarLines = new ArrayList();
					
					//	set the deliveries for the plant department
					fillPlantDepartmentLines( pd, stdDelLines, delVarLines, myStdDelLines, myDelVarLines);
					if(plpc != null && packNoteFound)
					{
						PackingNote packNote = null;
						PackingNote packNoteStr = null;
						
						// An existing packing note and its counterpart are paired: one normal, one
						// straight even return. Only the existing note is used as stored, and the
						// missing one is a copy with no lines. Only the lines of the pre-existing
						// note's kind are stored.
						if(pn.isStraightEvenReturn())
						{
							packNote = (PackingNote)pn.makeCopy();
							packNote.setStraightEvenReturn(false);
							packNote.setAllPackingNoteLines(new ArrayList());
							packNoteStr = pn;
						}
						else 
						{
							packNote = pn;
							packNoteStr = (PackingNote)pn.makeCopy();
							packNoteStr.setStraightEvenReturn(true);
							packNoteStr.setAllPackingNoteLines(new ArrayList());
						}
						addLinesToPackingNote(proxyPL, trans, packNote, packNoteStr, null, null, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : true, helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor, plpc, settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1, deliveriesType);
						if( !pn.isStraightEvenReturn())
							pdPackingNoteLine.storeAll(trans, packNote.getID(), pn.getAllPackingNoteLines());
						else pdPackingNoteLine.storeAll(trans, packNoteStr.getID(), packNoteStr.getAllPackingNoteLines());
						atleastOnePlanDepartmentProcessed = true;
						//close transaction
						trans.commit();
					}
					else
					{
						if(packNoteFound)
							myStdDelLines = null;
						if ((ABSUtil.compareStrings(minPackingDepartmentCode ,pd.getCode())<=0)&&
								(ABSUtil.compareStrings(maxPackingDepartmentCode, pd.getCode()) >= 0))
						{
							generatePackNotes.addAll(createPackingNote( proxyPL,
									trans,
									stdDelivery,
									routeControl,
									route,
									rs,
									stop,
									processBU,
									deliveryDate,
									packDeadlineDate,
									productionDate,
									stdDelOnly,
									helperDates,
									firstDeliveryOfWeek,
									lastDeliveryOfWeek,
									pd,
									myStdDelLines,
									myDelVarLines,
									packNoteFound,
									bulkPackingNote,
									includeHolidayUsageFactor,
		                                plpc,
		                                distributionPoint,
		                                deliveriesType,
		                                pnRemark,
		                                dnRemark
									) 
							);
							atleastOnePlanDepartmentProcessed = true;
						}
					}
				}
				if( !atleastOnePlanDepartmentProcessed)
				{
					proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
				}
				// Collect the product groups of the standard delivery lines
				ArrayList productGroups = new ArrayList();
				if( stdDelLines != null && stdDelLines.size() != 0)
				{
					it = stdDelLines.iterator();
					while( it.hasNext())
					{
						StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
						if(!productGroups.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup()))
							productGroups.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
					}
				}
	
				// Collect the product groups of the delivery variation lines
				if( delVarLines != null && delVarLines.size() != 0)
				{
					it = delVarLines.iterator();
					while( it.hasNext())
					{
						DeliveryVariations dv = (DeliveryVariations) it.next();
						if(!productGroups.contains(dv.getProduct().getProductGroup()))
							productGroups.add(dv.getProduct().getProductGroup());
					}
				}
				// The product group summary uses stdDelivery without a null check, so it runs only
				// when stdDelivery is present or the list stays empty.
				if( productGroups != null && productGroups.size() != 0)
				{
					if( proxyPL != null)
						proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + 
						                      stdDelivery.getDistributionPoint().getDepartment().getNumber() + " " +
						                      res.getString("_Consumption_Point") + " " + stdDelivery.getDistributionPoint().getDistributionPointNumber() +
						                      ": " + res.getString("msgPNGen1"));
					it = productGroups.iterator();
					while( it.hasNext())
					{
						ProductGroup pg = (ProductGroup) it.next();
						if( proxyPL != null)
							proxyPL.setWarningMessage("\t\t" + pg.getCode() + " " + pg.getDescription( session.getCurrentLanguage()));
					}
				}
			}
			return generatePackNotes;
		
		}
		catch( ProcessCancelledException pce)
		{		
			// dvToBeUpdated collects the IDs of delivery variations marked processed during this
			// call. It is cleared on every failure path so the caller does not mark variations
			// processed when their packing notes were not generated.
			dvToBeUpdated.clear();
			throw pce;
		}
		catch( SeqNextValFailure snvfe){
			
			// The work done so far is committed before the sequence failure is reported and
			// rethrown, so the rollback in finally has nothing left to undo.
			trans.commit();	
			if( proxyPL != null)
				proxyPL.setErrorMessage(res.getString("Error_Maximum"));
			throw snvfe;
		}
		catch( ServerArchipelException sae)
		{
			if( proxyPL != null && stdDelivery != null && stdDelivery.getDistributionPoint() != null)
				proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + 
				                      (stdDelivery.getDistributionPoint().getDepartment() != null?stdDelivery.getDistributionPoint().getDepartment().getNumber() : "" )
				                   + " " + res.getString("_Consumption_Point") + " " + 
		                          stdDelivery.getDistributionPoint().getDistributionPointNumber());
			if( proxyPL != null)
				proxyPL.setErrorMessage	("\t\t" + res.getString("Error") + sae.getMessage());
			ExceptionHandlerServer.handleWithLogOnly( sae, res.getString("Generate_Packing"));
			trans.rollback();
			dvToBeUpdated.clear();
			
			return null;
		}catch (MaxCartException ex) {
			dvToBeUpdated.clear();
			throw ex;
		}
		catch( Exception ex)
		{
			if( proxyPL != null)
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " " + ex.getMessage());
			dvToBeUpdated.clear();
			throw ex;
		}
		finally{
			// Every exit from processStandardDelivery rolls the transaction back here, including a
			// normal return. Work that has to persist must be committed before returning, as in
			// the PLPC branch that commits after storing lines and the SeqNextValFailure handler
			// that commits before rethrowing.
			trans.rollback();
		}
	}

	/**
	 * Either line list may be null and is then skipped.
	 */
	private ArrayList getAllPlantDepartments(Transaction trans, ArrayList stdDelLines, ArrayList delVarLines) throws Exception {
		ArrayList plantDepartments = new ArrayList();
		if (stdDelLines != null) {
			for (Iterator it=stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				PlantDepartment pd = sdl.getProductListPerDistrPoint().getProduct().getProductGroup().getPlantDepartment();
				// Each department is added once, in the order it is first met across standard
				// lines and then variation lines.
				if (pd != null && plantDepartments.contains(pd) == false) 
					plantDepartments.add(pd);
			}
		}
		if (delVarLines != null) {
			for (Iterator it=delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = (DeliveryVariations) it.next();
				PlantDepartment pd = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd != null && plantDepartments.contains(pd) == false)
					plantDepartments.add(pd);
			}
		}
		// no department found on any line: fall back to the plant's default department
		if (plantDepartments == null || plantDepartments.size() == 0) {
			// The default department is looked up only once per generator and cached in
			// defPlantDepart for later calls.
			if(defPlantDepart==null)
				defPlantDepart=pdPlantDepartment.getDefaultPlantDepartment(trans, session.getCurrentBusinessUnit().getPlant().getID());
			// The returned list is never empty: it holds either the distinct departments found on
			// the lines or just the default.
			plantDepartments.add(defPlantDepart);
		}
		return plantDepartments;
	}

	
	/**
	 * Moves the lines that belong to pd out of stdDelLines and delVarLines into myStdDelLines and
	 * myDelVarLines.
	 */
	private void fillPlantDepartmentLines(PlantDepartment pd, ArrayList stdDelLines, ArrayList delVarLines, ArrayList myStdDelLines, ArrayList myDelVarLines) {
		if (stdDelLines != null) {
			for (Iterator it=stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				PlantDepartment pd1 = sdl.getProductListPerDistrPoint().getProduct().getProductGroup().getPlantDepartment();
				// Lines match by ID rather than by object identity, and lines with no department
				// never match here.
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myStdDelLines.add(sdl);
					// Remove each matched line from the caller's list, so lines already claimed by
					// a department are not handed to the next one, and what is left after all
					// departments have been handled is the set with no matching department.
					it.remove();
				}
			}
		}
		if (delVarLines != null) {
			for (Iterator it=delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = (DeliveryVariations) it.next();
				PlantDepartment pd1 = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myDelVarLines.add(dv);
					it.remove();
				}
			}
		}
	}

	
	private ArrayList createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, StandardDelivery stdDelivery, RouteControl routeControl, Route route, RouteStop rs, 
			Stop stop, BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate, Date productionDate, boolean stdDelOnly, ArrayList helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, 
			PlantDepartment plantDepartment, ArrayList stdDelLines, ArrayList delVarLines, boolean packNoteFound, PackingNote bulkPackingNote, boolean includeHolidayUsageFactor, int deliveriesType, String pnRemark,String dnRemark) throws Exception {
		// delegates to the full overload, passing null for the two extra arguments
		return createPackingNote(proxyPL,trans, stdDelivery, routeControl, route, rs, stop, processBU, deliveryDate, packDeadlineDate, productionDate, stdDelOnly, helperDates,
				firstDeliveryOfWeek, lastDeliveryOfWeek, plantDepartment, stdDelLines, delVarLines, packNoteFound, bulkPackingNote, includeHolidayUsageFactor, null, null, deliveriesType, pnRemark,dnRemark);
	}

	
	// returns -1 when the packing note has no line list
	private int getToBeDeliveredAmount(PackingNote packNote) {
		if(packNote.getAllPackingNoteLines()==null)
			return -1;
		int tobeDelSum=0;
		// With an empty line list the sum is 0, which differs from the -1 returned when there is
		// no list at all.
		for(Iterator it=packNote.getAllPackingNoteLines().iterator(); it.hasNext();) {
	      PackingNoteLine pnl=(PackingNoteLine) it.next();
	      tobeDelSum+=pnl.getToBeDeliveredAmount();
		} 
		return tobeDelSum;
	}

//	***************************************************************************
//	INNER TYPES
//	***************************************************************************

	public static class HelperDay
	{
		public Date date;
		public int closeStatus;

		HelperDay(Date date, int closeStatus)
		{
			this.date = date;
			this.closeStatus = closeStatus;
		}
	}

	@SuppressWarnings({ "MagicNumber", "AssignmentToForLoopParameter", "BooleanMethodIsAlwaysInverted", "AssignmentToMethodParameter" })
	private ArrayList createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, StandardDelivery stdDelivery,
		RouteControl routeControl, Route route, RouteStop rs, Stop stop,
		BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate,
		Date productionDate, boolean stdDelOnly, ArrayList helperDates,
		boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
		PlantDepartment plantDepartment, ArrayList stdDelLines, ArrayList delVarLines, boolean packNoteFound,
		PackingNote bulkPackingNote, boolean includeHolidayUsageFactor,
		ProductListPerCustomer plpc, DistributionPoint distributionPoint,
		int deliveriesType, String pnRemark, String dnRemark) throws Exception
	{
		// Only the result of the company check is computed; it is not stored or used, so this line
		// has no effect on the generated packing notes.
		CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

		ArrayList generatePackNotes = new ArrayList();
		// Starts at -1 and is never updated in this method, so the department message below is
		// written whenever the department number differs from -1.
		long prevDepartmentID = -1L;

		// no product list per customer when a packing note was already found
		if(packNoteFound){
			plpc = null;
		}

		boolean writeLogMessageForDepartment = false;
		writeLogMessageForDepartment = (prevDepartmentID !=(stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() :
		distributionPoint.getDepartment().getNumber()));
		if(proxyPL != null) {
			if(writeLogMessageForDepartment) {
				proxyPL.setMessage("\t" + res.getString("Processing_department") + " " +
					(stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() :
						distributionPoint.getDepartment().getNumber()) + " " + res.getString("_Consumption_Point") + " " +
					(stdDelivery != null ? stdDelivery.getDistributionPoint().getDistributionPointNumber() :
						distributionPoint.getDistributionPointNumber()) + " " + res.getString("msgPNGen2")
					+ " " + plantDepartment.getCode());
			}
		}

		// A stop with services equal to 1 is not linked: the route data is dropped and the note is
		// generated without a route, route control, route stop or stop.
		boolean linkToStop = ((stop != null) ? stop.getServices() != 1 : true);
		if(!linkToStop){
			routeControl = null;
			route = null;
			rs = null;
			stop = null;
			if(proxyPL != null) {
				proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_Services_2"));
			}
		}

		// the packing note data is filled
		PackingNote packNote = new PackingNote();
		packNote.setNoteNumber(0);
		packNote.setProductionDate(productionDate);

		// Only a stop with status 3 that has a route control takes the driving date of the route
		// control as delivery date; otherwise the requested delivery date is kept.
		if(stop != null && stop.getStatus() == 3 &&
			routeControl != null)
		{
			packNote.setDeliveryDate(routeControl.getDrivingDate());
		}
		else
		{
			packNote.setDeliveryDate(deliveryDate);
		}

		// When the standard quantity is defined until the next delivery day,
		// the end date for use is the date of the last helper day.
		packNote.setEndDateForUse(deliveryDate);

		// The second clause needs distributionPoint to be set whenever plpc is set; it is only
		// reached when stdDelivery is present.
		if(stdDelivery != null && (stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2 ||
			(plpc != null && distributionPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)))
		{
			// Takes the last helper day as end date for use, so helperDates must not be empty when
			// the standard quantity definition is 2.
			HelperDay helperDay = (HelperDay)helperDates.get(helperDates.size() - 1);
			packNote.setEndDateForUse(helperDay.date);
		}
		// Save the original date of the packing note, as the delivery date
		// of a packing note can be moved during the generation process.
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(genPackingNoteStatus);
		packNote.setDistributionPoint((stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint);
		packNote.setDeliveryPoint(stdDelivery != null ? stdDelivery.getDistributionPoint().getDeliveryPoint() :
			distributionPoint.getDeliveryPoint());
		packNote.setPlantDepartment(plantDepartment);
		packNote.setTransportArticle((stdDelivery != null) ? stdDelivery.
			getTransportArticle() : pdTransportArticle.
				getDefaultTransportArticle(trans));
		packNote.setEmployee(null);
		// Set the processing BU
		packNote.setProcessBU(processBU);
		// The invoice BU defaults to the processing BU
		packNote.setInvoiceBU(processBU);
		// Check if the customer has its own invoice BU
		BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(trans, packNote.getDistributionPoint().getDepartment().getCustomer().getID(), -1);
		if(invBU != null)
		{
			// Set the invoice BU
			packNote.setInvoiceBU(invBU);
		}

		// The internal processing BU is only set when the internal calculation is enabled
		packNote.setInternalProcessingBU(hasInternalcalc ? processBU : null);
		packNote.setRoute(route);
		packNote.setRouteControl(routeControl);
		packNote.setDeadline(packDeadlineDate);
		// Use the given remarks, or the remarks of the distribution point when none are given
		DistributionPoint dipForRemark = (stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint;
		packNote.setRemark(dnRemark == null ? dipForRemark.getRemarkOnDeliveryNote(deliveryDate) : dnRemark);
		packNote.setPnRemark(pnRemark == null ? dipForRemark.getRemarkOnPackingNote(deliveryDate) : pnRemark);

		// reset the clean return flag
		packNote.setCleanReturn(false);
		// fill the occupancy, sequence number, origin, straight even return and
		// stop number.
		packNote.setOccupancy((stdDelivery != null) ? stdDelivery.getDistributionPoint().getDepartment().
			getOccupancy() :
			distributionPoint.getDepartment().getOccupancy());
		// Set the sequence number
		packNote.setSequenceNumber(stdDelivery != null ? stdDelivery.getSequenceNumber() : (byte) 0);
		// Set the origin
		packNote.setOrigin(0);
		// no consignment note
		packNote.setConsignmentNoteID(-1);
		// this is not the straight even return note
		packNote.setStraightEvenReturn(false);
		// Set the stop and stopnumber when available
		packNote.setStop(stop);
		// Set the stopnumber based on the stop or routestop
		if(stop != null) {
			packNote.setStopNumber(stop.getStopNumber());
		} else {
			packNote.setStopNumber(rs == null ? 0 : rs.getStopNumber());
		}
		// Set the combined transport Nr
		packNote.setCombinedTransportationNr(stdDelivery != null ? stdDelivery.getCombinedTransportationNr()
			: -999);

		if(generatePrePackingNotes) {
			// Get the linen reduction of the standard delivery
			int standardDeliveryLinenReduction = stdDelivery != null ? stdDelivery.getLinenReduction() :
				pdStandardDelivery.getLinenReduction(trans, distributionPoint.getID(), 1);
			// Get the customer linen reduce factor
			int customerLinenReduceFactor = 0;
			if(stdDelivery != null)
			{
				customerLinenReduceFactor = stdDelivery.getDistributionPoint().getDepartment().
					getCustomer().getLinenReduceFactor();
			}
			else if(plpc != null)
			{
				customerLinenReduceFactor = distributionPoint.getDepartment().
					getCustomer().getLinenReduceFactor();
			}

			computeStatusAndReduceFactorForPrePackingNotes(trans,packNote,customerLinenReduceFactor,standardDeliveryLinenReduction);
		}

		// Copy of the packing note for the straight even return lines
		PackingNote packNoteStr = (PackingNote)packNote.makeCopy();
		packNoteStr.setStraightEvenReturn(true);

		// Reset the packing note lines (no lines added yet)
		packNoteStr.setAllPackingNoteLines(new ArrayList());

		// Add the lines to the packing notes
		ArrayList processedDelVars = addLinesToPackingNote(proxyPL, trans, packNote, packNoteStr,
			stdDelLines, delVarLines,
			stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : true,
			helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor,
			plpc, settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1, deliveriesType);

		boolean pnCreated = false;
		boolean pnToCancel = false;
		boolean pnNoRouteToMatch = false;

		// In case the deliveries are based on stops, check if the delivery points of the std delivery and
		// the stop are matching. Otherwise, remove the delivery lines and raise as message on the ProxyPL
		if(!ABSUtil.isEmpty(processedDelVars) && stdDelivery != null && stdDelivery.getDistributionPoint().getDeliveryPoint() != null)
		{
			long stdDeliveryPointID = stdDelivery.getDistributionPoint().getDeliveryPoint().getID();
			if((stop != null && stop.getDeliveryPoint() != null && (stop.getDeliveryPoint().getID() != stdDeliveryPointID)) ||
				(rs != null && rs.getDeliveryPoint() != null && (rs.getDeliveryPoint().getID() != stdDeliveryPointID)))
			{
				pnNoRouteToMatch = true;
				// Stop and std delivery don't have the same delivery point => remove lines
				ABSUtil.removeAll(processedDelVars);
				ABSUtil.removeAll(packNote.getAllPackingNoteLines());
				ABSUtil.removeAll(packNoteStr.getAllPackingNoteLines());
			}
		}

		// With the adjust circulation for fixed deliveries, the packing note
		// is cancelled when there are no products to be delivered
		if(hasFixedDeliveryAdjustCirc)
		{
			if(packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0)
			{
				// The note is marked for cancellation when its lines have a total to-be-delivered
				// amount of 0; an empty note is not marked.
				pnToCancel = (getToBeDeliveredAmount(packNote) == 0);
			}
		}

		// both the straight even return note and the other note have lines
		boolean bothPNHaveLines = (packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0)
			&& (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0 && !pnToCancel);

		// Split up the delivery variations into non-straight-even-return delivery variations
		// and straight-even-return delivery variations
		ArrayList delVarsSER = new ArrayList();
		Iterator itDelVarsSER = processedDelVars.iterator();
		while(bothPNHaveLines && itDelVarsSER.hasNext())
		{
			DeliveryVariations dvSER = (DeliveryVariations)itDelVarsSER.next();
			Iterator itPNLinesSER = packNoteStr.getAllPackingNoteLines().iterator();
			while(itPNLinesSER.hasNext())
			{
				PackingNoteLine pnLineSER = (PackingNoteLine)itPNLinesSER.next();
				// A variation moves to the straight even return list only when it already has a
				// database ID and its product, size and finishing method match a line on that
				// note.
				if(dvSER.getID() > 0 && pnLineSER.getProduct().getID() ==
					dvSER.getProduct().getID() &&
					pnLineSER.getSizeDefinition().getID() ==
					dvSER.getSizeDefinition().getID() &&
					pnLineSER.getFinishingMethod().getID() ==
					dvSER.getFinishingMethod().getID())
				{
					delVarsSER.add(dvSER);
					// After a match this removes the current variation, but the inner loop keeps
					// checking further lines against it; a second match would call remove again on
					// the same element.
					itDelVarsSER.remove();
				}
			}
		}

		// Save the straight even return note, only if
		// there are lines on it
		if(packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0)
		{
			pnCreated = true;
			// The flag passed after the number of transport articles is true when the other note
			// has no lines, so this save is the final one.
			generatePackNotes.addAll(savePackingNote(proxyPL, trans, packNoteStr, routeControl, rs,
				(bothPNHaveLines ? delVarsSER : processedDelVars),
				// number of transport articles
				(int) (stdDelivery != null ? stdDelivery.
					getNumberOfTransportArticles() : 1),
				// true when the other packing note has no lines
				(packNote.getAllPackingNoteLines() == null ||
					packNote.getAllPackingNoteLines() != null &&
					packNote.getAllPackingNoteLines().size() == 0),
				bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false));

			// Only store the last packing date here when no other
			// packing note is saved afterwards
			if(packNote.getAllPackingNoteLines() == null || (packNote.getAllPackingNoteLines() != null &&
				packNote.getAllPackingNoteLines().size() == 0))
			{
				if(stdDelivery != null)
				{
					stdDelivery.setLastPackingDate(deliveryDate);
					pdStandardDelivery.storeInfo(trans, stdDelivery);
				}
				// Each saved note is committed separately, so a failure later in this method does
				// not undo notes already saved.
				trans.commit();
			}
		}

		// Now create a packing note for this packNote object
		// In case there are no lines available don't save this one !
		if(packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0 && !pnToCancel)
		{
			pnCreated = true;
			generatePackNotes.addAll(savePackingNote(proxyPL, trans, packNote, routeControl, rs, processedDelVars,
				(int) (stdDelivery != null ? stdDelivery.getNumberOfTransportArticles() : 1),
				true, bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false));

			// Store the last package date
			if(stdDelivery != null)
			{
				stdDelivery.setLastPackingDate(deliveryDate);
				pdStandardDelivery.storeInfo(trans, stdDelivery);
			}
			trans.commit();
		}

		// With internal calculation, move the production date back by the service days,
		// skipping non business days and weekends
		if(hasORS && hasInternalcalc && deliveryDate != null)
		{
			// The note ID from the save above is used; when no note was saved this ID may not
			// refer to a stored note.
			int serviceDays = pdPackingNote.getServiceDaysForPackingNoteProdDate(trans, packNote.getID());
			if(serviceDays > 0)
			{
				Date newProductionDate = ABSUtil.getDatePlusDays(deliveryDate, -serviceDays);
				Date currentDate = new Date(System.currentTimeMillis());
				// days to decrease
				int daysToDecrease = 0;
				Date dateCheck = newProductionDate;
				// Counts the non business days of the plant, customer and department and the
				// weekend days (6 and 7) from the first computed production date up to the
				// delivery date. For example, delivery on Monday with 2 service days starts on
				// Saturday; Saturday and Sunday count as 2, so the date moves back 2 more days to
				// Thursday.
				while(ABSUtil.compareSQLDates(dateCheck, deliveryDate) <= 0)
				{
					if(pdNonBusinessDay.isNonBusinessDay(trans, 1, packNote.getPlantDepartment().getPlant().getID(), dateCheck) ||
						pdNonBusinessDay.isNonBusinessDay(trans, 2, packNote.getCustomer().getID(), dateCheck) ||
						pdNonBusinessDay.isNonBusinessDay(trans, 3, packNote.getDepartment().getID(), dateCheck) ||
						ABSUtil.getABSDayOfWeek(dateCheck) == 6 ||
						ABSUtil.getABSDayOfWeek(dateCheck) == 7)
					{
						daysToDecrease++;
					}
					dateCheck = ABSUtil.getDatePlusDays(dateCheck, 1);
				}
				newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -daysToDecrease);
				// Moving back can end on a weekend: Saturday moves back to Friday, and Sunday
				// moves back 2 days to Friday.
				if(ABSUtil.getABSDayOfWeek(newProductionDate) == 6)
				{
					newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -1);
				}
				if(ABSUtil.getABSDayOfWeek(newProductionDate) == 7)
				{
					newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -2);
				}

				// Set back the production date to the current date if the production date is before current date
				if(ABSUtil.compareSQLDates(newProductionDate, new java.sql.Date(System.currentTimeMillis())) < 0)
				{
					newProductionDate = currentDate;
				}

				packNote.setProductionDate(newProductionDate);
				pdPackingNote.updatePNProductionDate(trans, packNote.getID(), newProductionDate);
				trans.commit();
				// Write the information message to the PL
				if(proxyPL != null)
				{
					proxyPL.setWarningMessage(res.getString("msgChangeProductionDate") + " " + newProductionDate);
				}
			}
		}

		if(processedDelVars != null && processedDelVars.size() != 0)
		{
			boolean found = false;
			Iterator itDelVars = processedDelVars.iterator();
			// Check if there is a delivery variations line which doesn't
			// have the processed flag to true, create a cancel packing note
			while(itDelVars.hasNext() && !found)
			{
				DeliveryVariations delVars = (DeliveryVariations)itDelVars.next();
				// Any variation that is not only processed means a cancel packing note is needed.
				if(!delVars.isOnlyProcessed())
				{
					found = true;
				}
			}
			if(found ||	pnToCancel)
			{
				pnCreated = true;
				// PackNote must be recreated
				packNote.setNoteNumber(0);
				// The cancel note reuses the same packNote object with status PN 40, sequence
				// number 2 and a new note number.
				packNote.setStatus(new Status(AppServer.
					getInstance().getStatusID("PN", "40", session.getLocale())));
				packNote.setSequenceNumber((byte) 2);
				pdPackingNote.create(trans, packNote);
				if(proxyPL != null)
				{
					proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") +
						" " + packNote.getNoteNumber());
				}
			}

			itDelVars = processedDelVars.iterator();
			// Variations are only linked while packNote has a database ID; with ID -1 none of them
			// are updated.
			while(itDelVars.hasNext() && packNote.getID() != -1)
			{
				// Set proper delivery variations to chosen processed
				DeliveryVariations delVars = (DeliveryVariations)itDelVars.next();

				if(delVars.isOnlyProcessed())
				{
					delVars.setPackingNote(null);
					delVars.setProcessed(true);
					if(proxyPL != null)
					{
						proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " " +
							delVars.getProduct().getCode() + " " +
							res.getString("having") + res.getString("msgSPSize") +
							" " + delVars.getSizeDefinition().getCode() + " " +
							res.getString("and") + res.getString("Finishing_Method") +
							" " + delVars.getFinishingMethod().getCode() + " " +
							res.getString("not_active_counted_and_processed"));

					}
				}
				// New variations (ID -1) are created with this note as their cause note; existing
				// ones are linked to the note as their packing note.
				if(delVars.getID() == -1)
				{
					delVars.setCauseNote(packNote);

					try
					{
						pdDeliveryVariations.create(trans, delVars);

					}
					catch(UniqueConstrainedException ex)
					{
						// On a unique index conflict the existing variation is looked up with the
						// same key values and the amount is added to it; if none is found, the
						// original exception is thrown again.
						DeliveryVariations delVarTemp =
							pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
								delVars.getDistributionPoint().getID(),
								delVars.getProduct().getID(),
								delVars.getSizeDefinition().getID(),
								delVars.getFinishingMethod().getID(),
								delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1,
								delVars.isProcessed(),
								delVars.getDeliveryDate(),
								delVars.getOrigin(),
								delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1,
								delVars.isUpdateRentQty(),
								delVars.getSoilCountSubType(),
								delVars.getReference(),
								delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(),
								delVars.getID(),
								delVars.getReasonCode() != null ? delVars.getReasonCode().getID() : -1,
								delVars.getAdjustmentReason() != null ? delVars.getAdjustmentReason().getID() : -1
								);

						if(delVarTemp != null)
						{
							// Add the difference to the totals
							delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
							pdDeliveryVariations.storeInfo(trans, delVarTemp);
							// Skips to the next variation once the amount has been added to the
							// existing record.
							continue;
						}
						else
						{
							throw ex;
						}
					}
				}
				else
				{
					delVars.setPackingNote(packNote);
					pdDeliveryVariations.storeInfo(trans, delVars);
				}
			}

			// One commit covers the cancel note and all variation updates above.
			trans.commit();
		}

		if(!pnCreated){
			String messageStr = "\t\t"+ res.getString("_No_products_to_be");
			if(pnNoRouteToMatch){
				messageStr += " " + res.getString("msgStopDeliveryPointNotMatch");
			}
			else if(packNoteFound){
				// Looks up the packing note that already exists for this distribution point, date,
				// plant department and bulk note, so its number can be shown in the message.
				PackingNote packingNote = pdPackingNote.getPackingNote(trans, (stdDelivery != null ? stdDelivery.getDistributionPoint().getID() : distributionPoint.getID()),deliveryDate,0,plantDepartment != null ? plantDepartment.getID() : -1,bulkPackingNote != null ? bulkPackingNote.getID() : -1);
				if(packingNote == null){
					messageStr += " " + res.getString("because_a_packing");
				} else {
					String pattern = res.getString("because_a_packing_note_number");
					MessageFormat messageFormat = new MessageFormat("");
					messageFormat.applyPattern(pattern);
					String message = messageFormat.format(new String[]{String.valueOf(packingNote.getNoteNumber())});
					messageStr += " " + message;
					// When the existing note was moved, both its original and its current delivery
					// date are added to the message.
					if(ABSUtil.compareSQLDates(packingNote.getOriginalDate(),packingNote.getDeliveryDate()) != 0)
					{
						pattern = res.getString("msgDeliveryDateChanged");
						messageFormat = new MessageFormat("");
						messageFormat.applyPattern(pattern);
						message = messageFormat.format(new String[]{String.valueOf(packingNote.getOriginalDate()),String.valueOf(packingNote.getDeliveryDate())});
						messageStr += " " + message;
					}
				}
			}
			if(proxyPL != null){
				proxyPL.setMessage(messageStr);
			}
		}

		return generatePackNotes;
	}

    public static class MyLoadOptimizerDeliveryVariationsComparator implements Comparator
    {
        public int compare(Object obj1, Object obj2)
        {
            DeliveryVariations dv1=(DeliveryVariations)obj1;
            DeliveryVariations dv2=(DeliveryVariations)obj2;
            if(dv1!=null && dv2!=null)
            {
                // The product of the two amounts is negative only when the signs differ, so a
                // negative amount sorts before a positive one. A zero amount never counts as a
                // sign difference.
                if(dv1.getAmount()*dv2.getAmount()<0) //different signs
                {
                    if(dv1.getAmount()<0 && dv2.getAmount()>0)
                        return -1;
                    else
                        return 1;
                }
                else if((dv1.getReasonCode()!=null && !dv1.getReasonCode().equals(dv2.getReasonCode())) || dv1.getOrigin()!=dv2.getOrigin()) //reason code with inventory trigger 11 or origin 1 always first
                {
                    // Once the signs match, a reason code with inventory trigger 11 or origin 1
                    // sorts first. The test looks only at dv1, so when neither or both qualify the
                    // result depends on argument order and the ordering is not symmetric.
                    if((dv1.getReasonCode()!=null && dv1.getReasonCode().getInventoryTrigger()==11) || dv1.getOrigin()==1)
                        return -1;
                    else
                        return 1;
                }
                else
                    return 0;
            }
            else
                return 0;
        }
    }

	/**
	 * Returns the newly created packing notes, plus the bulk packing note when it is created here.
	 * Delivery variations that get written or merged are removed from processedDelVars, so the
	 * caller's list is changed.
	 */
	private ArrayList savePackingNote(ProxyCallbackProgressListener proxyPL,
																	  Transaction trans,
                                                                      PackingNote packNote,
                                                                      RouteControl routeControl,
                                                                      RouteStop rs,
                                                                      ArrayList processedDelVars,
                                                                      int noOfCopies,
																	  boolean connectAllDelvars,
																	  PackingNote bulkPackingNote,
																	  boolean isGeneratingZeroLines) throws ServerArchipelException
	{
        ArrayList generatePackNotes = new ArrayList();

        /*
            If it is not called from Delivery Var Form and the packing note has nothing to deliver,
            skip it when such a packing note exists already.
         */
        if (!isCalledFromDeliveryVarForm && isGeneratingZeroLines && getToBeDeliveredAmount(packNote) == 0)
        {
            if (pdPackingNote.isPackingNoteFound(trans, packNote.getDistributionPoint().getID(),
                                                 packNote.getDeliveryDate(), packNote.getOrigin(),
                                                 packNote.getPlantDepartment().getID(),
                                                 packNote.getBulkPackingNoteID()))
            {
                return generatePackNotes;
            }
        }

		if(routeControl!=null)
        {
			// A route control without a driver inherits the route's driver before it is saved.
			if(routeControl.getDriver()==null && rs.getRoute()!=null)
			{
				routeControl.setDriver(rs.getRoute().getDriver());
			}
            // Packing status 2 is set on the object and also written directly for an existing
            // route control. An ID of -1 means the route control has not been stored yet.
            routeControl.setPackingstatus(2);
            if(routeControl.getID()==-1)
            {
                pdRouteControl.create(trans, routeControl);
            }
            else
                pdRouteControl.updateRouteControlPackingStatus(trans, routeControl.getID(),2);
        }
        ArrayList packingNotes=new ArrayList();
		// This same condition guards the copying of lines to the bulk note further down, so the
		// two checks must stay identical.
		if(bulkPackingNote!=null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery())
		{
            if(bulkPackingNote.getID()==-1)
            {
                // Note number 0 is set before create, which assigns the number shown in the
                // progress message.
                bulkPackingNote.setNoteNumber(0);
                pdPackingNote.create(trans,bulkPackingNote);
                pdPackingNote.setBulkPackingNote(trans,bulkPackingNote.getID());
                if(proxyPL!=null)
                {
                    proxyPL.setMessage("\t" + res.getString("_Create_bulk_packing_note") + " " + bulkPackingNote.getNoteNumber() );
                    proxyPL.addProcessedObject(bulkPackingNote.createVO());
                }
                generatePackNotes.add(bulkPackingNote);
            }
            else
            {
                // An existing bulk note is locked so that concurrent runs merge their line amounts
                // into it one at a time.
                pdPackingNote.lockAndGetUpdateInfo(trans,bulkPackingNote);
            }

            // When the bulk note has origin 6, the individual note gets the cancelled status "40"
            // and only the bulk note carries the quantities.
            if(bulkPackingNote.getOrigin()==6)
            {
                packNote.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "40", session.getLocale())));
                packNote.getStatus().setCode("40");
            }


            // This must be set before the notes are created, so each stored note points to its
            // bulk note.
            packNote.setBulkPackingNoteID(bulkPackingNote.getID());
		}

		// check for load optimizer
        // otherwise it will still save the packing note as normal
        // also load optimizer will not work for bulk circuit
        // in case of customer ANG or SHL - use old version of code
        if(hasLoadOptimiser && bulkPackingNote==null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking())
        {
            boolean isCustomerANG=false;
            boolean isCustomerSHL=false;

            String customerCode=AppServer.getInstance().getDatabaseCode();
            if(customerCode!=null)
            {
                if("ANG".equalsIgnoreCase(customerCode))
                    isCustomerANG=true;

                if("SHL".equalsIgnoreCase(customerCode))
                    isCustomerSHL=true;
            }

            if(isCustomerANG || isCustomerSHL)
                packingNotes.addAll(old_splitPackingNotesToCarts(trans, packNote));
            else
                packingNotes.addAll(splitPackingNotesToCarts(trans, packNote));
        }
        else
            packingNotes.add(packNote);

        Iterator it=packingNotes.iterator();

        while(it.hasNext())
        {
            PackingNote pn=(PackingNote)it.next();
            // Only the first line's product decides the invoice and internal processing business
            // units. A note without lines fails here.
            PackingNoteLine pnl=pn.getAllPackingNoteLines().get(0);
            BusinessUnit invBU=pdProduct.getInvoiceBusinessUnit(trans, pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
            if(invBU!=null)
                pn.setInvoiceBU(invBU);

            // internal processing business unit of the product, if one is set up
            BusinessUnit internalBU=pdProduct.getInternalProcessingBusinessUnitForProduct(trans, pn.getProcessBU().getID(), pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
            if(internalBU!=null)
                pn.setInternalProcessingBU(internalBU);

            long statusCancelled = AppServer.getInstance().getStatusID("PN", "40", session.getLocale());

            // Each copy stores the same object again. Resetting the note number and taking a fresh
            // ID from create gives every copy its own note, but the list then holds the same
            // instance noOfCopies times.
            for (int i=0;i<noOfCopies;i++)
            {
                pn.setNoteNumber(0);

                // Fixed Delivery with nothing to deliver: the packing note is created with the cancelled status

                if(hasFixedDeliveryAdjustCirc && getToBeDeliveredAmount(pn)==0)
                {
                    pn.setStatus(new Status(statusCancelled));
                    pn.setSequenceNumber((byte)2);
                }

                pn.setID(pdPackingNote.create(trans,pn));

                if(proxyPL!=null)
                {
                    if (pn.getStatus().getID() == statusCancelled)
                    {
                        proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + pn.getNoteNumber());
                    }
                    else
                    {
                        proxyPL.setMessage("\t\t" + res.getString("_Create_packing_note") + " " + pn.getNoteNumber());
                    }
                    proxyPL.addProcessedObject(pn.createVO());
                }
                generatePackNotes.add(pn);
            }
        }

		if(bulkPackingNote!=null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery())
		{
			Iterator itLines=packNote.getAllPackingNoteLines().iterator();
			while(itLines.hasNext())
			{
				PackingNoteLine pnline=(PackingNoteLine)itLines.next();
				int savToBeDelivered=pnline.getToBeDeliveredAmount();
				int savStandard=pnline.getStandardAmount();
				int savVarAmount=pnline.getVariationAmount();
				// The line objects of packNote are reused and moved onto the bulk note. An ID of
				// -1 makes create insert them as new rows, and after this loop packNote's lines
				// point to the bulk note.
				pnline.setID(-1);
				pnline.setPackingNote(bulkPackingNote);
				// Quantities are scaled by the copy count. For example, 5 to deliver with 3 copies
				// gives 15 on the bulk line.
				pnline.setToBeDeliveredAmount(savToBeDelivered*noOfCopies);
				pnline.setVariationAmount(savVarAmount*noOfCopies);
				pnline.setStandardAmount(savStandard*noOfCopies);

				// Delivery, placement and replacement data belong to the individual notes and are
				// cleared on the bulk line.
				pnline.setDeliveredAmount(0);
				pnline.setDeliveredCogQty(0);

				pnline.setLocation(null);
				pnline.setRemarkForPackingInstructions(null);
				pnline.setAutoReplacementQty(0);
				pnline.setReplacementQty(0);
				pnline.setReplacementLossQty(0);
				pnline.setUpdateRentQty(0);

				pnline.setOrigin(1);

				try
				{
					pdPackingNoteLine.create(trans,pnline,false);
				}
				catch(UniqueConstrainedException uce)
				{
					// A bulk line for the same product, size and finishing method already exists,
					// so the scaled amounts are passed to it instead of creating a new line.
					pdPackingNoteLine.updateBulkPackingNoteLine(trans, bulkPackingNote.getID(),pnline.getProduct().getID(),
                                                                pnline.getSizeDefinition().getID(),
                                                                pnline.getFinishingMethod().getID(),
                                                                savToBeDelivered*noOfCopies,
                                                                savVarAmount*noOfCopies,
                                                                savStandard*noOfCopies);
				}
			}
		}

		// Load optimiser branch. Only stored, fully processable variations (ID > 0 and not
		// only-processed) are distributed over the split cart notes. They are returned to
		// processedDelVars afterwards.
		if(hasLoadOptimiser && bulkPackingNote==null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking())
		{
			// splitting off the stored delivery variations that are not only processed
			ArrayList delVarsSplit=new ArrayList();
			Iterator itDelVarsSplit=processedDelVars.iterator();
			while(itDelVarsSplit.hasNext())
			{
				DeliveryVariations delVars=(DeliveryVariations)itDelVarsSplit.next();
				if(delVars.getID()>0 && !delVars.isOnlyProcessed())
				{
					delVarsSplit.add(delVars);
					itDelVarsSplit.remove();
				}
			}

				// make all delivered amounts to zero
				if(packingNotes.size()>0)
				{
					Iterator itPN=packingNotes.iterator();
					while(itPN.hasNext())
					{
						PackingNote pn=(PackingNote)itPN.next();
						Iterator itLines=pn.getAllPackingNoteLines().iterator();
						while(itLines.hasNext())
						{
							PackingNoteLine pnl=(PackingNoteLine)itLines.next();
							// DeliveredAmountNoPickup is used as a scratch counter for filling
							// lines. It starts at zero here and is reset again after distribution.
							pnl.setDeliveredAmountNoPickup(0);
						}
					}
				}

				// main part
				/*
				Main idea is:
				1. sort delivery variations as following
				 - negative amounts before positive ones
				 - then reason code with inventory trigger 11 or origin 1 first
				 2. for each delivery variations
				 a. find packing note line  where product,size,finishing is same and delivered < to be delivered
						if found than
                           1. attach delivery to packing note
						  2. increase delivered amount
                        3. delivery variations is linked to packing note
                    b. if the amount does not fit, a supplementary delivery variation fills up the line
				  3. afterwards all of them are processed together with the ones that were not split off
				 */

				// Delivery Variations check the packing notes for related quantities
				// without taking the pickup quantities into account.

				Collections.sort(delVarsSplit,new MyLoadOptimizerDeliveryVariationsComparator());

				// 2 for each delivery variations
				if(delVarsSplit.size()>0)
				{
					Iterator itDelVars=delVarsSplit.iterator();
					while(itDelVars.hasNext())
					{
						DeliveryVariations delVars=(DeliveryVariations)itDelVars.next();
						boolean delVarLinked=false;
						// find packing note line

						if(packingNotes.size()>0)
						{
							Iterator itPN=packingNotes.iterator();
							// The search over notes stops once the variation fits completely. A
							// split part does not stop it, so the remainder goes on to later
							// matching lines.
							while(itPN.hasNext() && !delVarLinked)
							{
								PackingNote pn=(PackingNote)itPN.next();
								Iterator itLines=pn.getAllPackingNoteLines().iterator();
								while(itLines.hasNext())
								{
									PackingNoteLine pnl=(PackingNoteLine)itLines.next();
									if(delVars.getProduct().getID()==pnl.getProduct().getID()
										 && delVars.getSizeDefinition().getID()==pnl.getSizeDefinition().getID()
										 && delVars.getFinishingMethod().getID()==pnl.getFinishingMethod().getID()
										 && pnl.getToBeDeliveredAmount()>pnl.getDeliveredAmountNoPickup()
										 )
									{
										// with related loan billing, a positive variation that is no count correction
										// does not start from a negative delivered amount

										if(hasRelatedLoanBilling && delVars.getAmount()>0 && delVars.getOrigin()!=1
                                            && (delVars.getReasonCode()==null || delVars.getReasonCode().getInventoryTrigger()!=11) && pnl.getDeliveredAmountNoPickup()<0)
											pnl.setDeliveredAmountNoPickup(0);
										
										// For example, with 10 to deliver, 7 already filled and a
										// variation of 5, the 5 does not fit. A supplementary
										// variation of 3 is created and linked, and the original
										// drops to 2 and looks for another line.
										if(pnl.getToBeDeliveredAmount()>=pnl.getDeliveredAmountNoPickup()+delVars.getAmount())
										{
											delVars.setPackingNote(pn);
											pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+delVars.getAmount());
											pdDeliveryVariations.store(trans,delVars);
											delVarLinked=true;
										}
										else
										{
											// create new delvars suplimentary to fill in packing note
											DeliveryVariations dvSupplimentary=(DeliveryVariations)delVars.makeCopy();
											dvSupplimentary.setID(-1);
											dvSupplimentary.setAmount(pnl.getToBeDeliveredAmount()-pnl.getDeliveredAmountNoPickup());
                                            dvSupplimentary.setPackingNote(pn);
											pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup()+dvSupplimentary.getAmount());
                                            delVars.setAmount(delVars.getAmount()-dvSupplimentary.getAmount());
                                            pdDeliveryVariations.create(trans,dvSupplimentary);
											// A remainder that finds no line keeps its old packing
											// note link and is handled in the general loop below.
											delVarLinked=false;
										}
									}
								}
							}
						}
					}
				}
            //reset the delivered amounts to 0 again
            if(packingNotes.size()>0)
            {
                Iterator itPN=packingNotes.iterator();
                while(itPN.hasNext())
                {
                    PackingNote pn=(PackingNote)itPN.next();
                    Iterator itLines=pn.getAllPackingNoteLines().iterator();
                    while(itLines.hasNext())
                    {
                        PackingNoteLine pnl=(PackingNoteLine)itLines.next();
                                    pnl.setDeliveredAmountNoPickup(0);
                    }
                }
            }

			// delvarsplit goes back to the processedDelVars
			processedDelVars.addAll(delVarsSplit);
			if(packingNotes!=null && packingNotes.size()>0)
			{
				// Checks the stored split variations against the cart notes after distribution.
				pdDeliveryVariations.verifyIfAnySplitedDvISNotMatching(trans,packingNotes);
			}
		}

        Iterator itDelVars=processedDelVars.iterator();



        while(itDelVars.hasNext())
        {
            DeliveryVariations delVars=(DeliveryVariations)itDelVars.next();
			// Only-processed variations are marked processed without a packing note and kept in
			// the list.
			if(delVars.isOnlyProcessed())
			{
				delVars.setPackingNote(null);
				delVars.setProcessed(true);
				if(proxyPL!=null)
					proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " " + delVars.getProduct().getCode() + " " + res.getString("having") + res.getString("msgSPSize") + " " + delVars.getSizeDefinition().getCode() + " "
                                         + res.getString("and") + res.getString("Finishing_Method") + " " + delVars.getFinishingMethod().getCode() + " " + res.getString("not_active_counted_and_processed"));
				pdDeliveryVariations.storeInfo(trans,delVars);
			}
			else
			{
				if(delVars.getID()==-1)
				{
                    // A new variation is written only when packNote caused it or when all
                    // variations are to be connected. Otherwise it stays in the list for a later
                    // note.
                    if(delVars.getCauseNote().equals(packNote) || connectAllDelvars)
					{
                        // The cause note is replaced by the matching generated note before insert,
                        // and this value is also part of the unique key.
                        delVars.setCauseNote(getMatchingPackingNote(delVars, packingNotes));
                        try
                        {
                            pdDeliveryVariations.create(trans,delVars);
                        }
                        catch (UniqueConstrainedException ex)
                        {
                            //look up the existing delivery variation with the same unique key
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                delVars.getDistributionPoint().getID(),
                                delVars.getProduct().getID(),
                                delVars.getSizeDefinition().getID(),
                                delVars.getFinishingMethod().getID(),
                                (delVars.getPackingNote()!=null) ? delVars.getPackingNote().getID() : -1,
                                delVars.isProcessed(),
                                delVars.getDeliveryDate(),
                                delVars.getOrigin(),
                                (delVars.getCauseNote()!=null) ? delVars.getCauseNote().getID() : -1,
                                delVars.isUpdateRentQty(),
                                delVars.getSoilCountSubType(),
                                delVars.getReference(),
                                delVars.getWebOrderLine()==null ? -1 : delVars.getWebOrderLine().getID(),
                                delVars.getID(),
                                (delVars.getReasonCode()!=null) ? delVars.getReasonCode().getID() : -1,
                                (delVars.getAdjustmentReason()!=null) ? delVars.getAdjustmentReason().getID() : -1);

                            // An insert that collides with no existing row is rethrown, which
                            // aborts the whole save.
                            if (delVarTemp == null)
                            {
                                throw ex;
                            }

                            //add the amount to the existing delivery variation
                            delVarTemp.setAmount(delVarTemp.getAmount()+delVars.getAmount());
                            pdDeliveryVariations.storeInfo(trans,delVarTemp);
                        }
                        itDelVars.remove();
					}
				}
				else
				{
                    // Stored variations are written when they have no stored note, when they
                    // belong to this note, or when connectAllDelvars is set.
                    if((delVars.getPackingNote()==null || delVars.getPackingNote().getID()==-1 || delVars.getPackingNote().equals(packNote)) || connectAllDelvars)
					{
                        // In case of Load Optimizer customer, delivery variation should already be linked to packing note set by user.
                        if(!hasLoadOptimiser
                                || bulkPackingNote!=null
                                    || !packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()
                                        || delVars.getPackingNote()==null
                                            || delVars.getPackingNote().getID()==-1)
                        {
                            delVars.setPackingNote(getMatchingPackingNote(delVars, packingNotes));
                            try
                            {
                                pdDeliveryVariations.store(trans,delVars);
                            }
                            catch (UniqueConstrainedException ex)
                            {
                                //look up the existing delivery variation with the same unique key
                                DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                    delVars.getDistributionPoint().getID(),
                                    delVars.getProduct().getID(),
                                    delVars.getSizeDefinition().getID(),
                                    delVars.getFinishingMethod().getID(),
                                    (delVars.getPackingNote()!=null) ? delVars.getPackingNote().getID() : -1,
                                    delVars.isProcessed(),
                                    delVars.getDeliveryDate(),
                                    delVars.getOrigin(),
                                    (delVars.getCauseNote()!=null) ? delVars.getCauseNote().getID() : -1,
                                    delVars.isUpdateRentQty(),
                                    delVars.getSoilCountSubType(),
                                    delVars.getReference(),
                                    delVars.getWebOrderLine()==null ? -1 : delVars.getWebOrderLine().getID(),
                                    delVars.getID(),
                                    (delVars.getReasonCode()!=null) ? delVars.getReasonCode().getID() : -1,
                                    (delVars.getAdjustmentReason()!=null) ? delVars.getAdjustmentReason().getID() : -1);

                                if (delVarTemp == null)
                                {
                                    throw ex;
                                }

                                //add the amount to the existing delivery variation and remove this one
                                delVarTemp.setAmount(delVarTemp.getAmount()+delVars.getAmount());
                                pdDeliveryVariations.storeInfo(trans,delVarTemp);
                                // After its amount has been merged into the row with the same key,
                                // the stored duplicate is deleted.
                                pdDeliveryVariations.remove(trans,delVars.getID());
                            }
                        }
                        // This is removed from the list even when the load optimiser check skipped
                        // the store.
                        itDelVars.remove();
					}
				}
			}
        }
		return generatePackNotes;

	}

    /*
        Builds the reversing temporary loan delivery variation: negated amount, delivered at the end date,
        caused by the packing note of the original one.
     */
    public DeliveryVariations fillDeliveryVariationsForTemporaryLoan(DeliveryVariations delVars)
    {
        // makeCopy carries over all remaining fields. Only the ones listed here differ from the
        // original.
        DeliveryVariations tempLoanDelVars = (DeliveryVariations) delVars.makeCopy();
        tempLoanDelVars.setID(-1);
        // For example, a loan of 20 gives a return of -20 on the end date, which cancels out the
        // loan quantity in the rent.
        tempLoanDelVars.setAmount(delVars.getAmount() * -1);
        tempLoanDelVars.setDeliveryDate(delVars.getEndDate());
        tempLoanDelVars.setUpdateRentQty(true);
        tempLoanDelVars.setPackingNote(null);
        // The new variation has no packing note yet. It is caused by the note the original was
        // delivered on, which may be null.
        tempLoanDelVars.setCauseNote(delVars.getPackingNote());
        tempLoanDelVars.setProcessed(false);
        tempLoanDelVars.setEndDate(null);
        return tempLoanDelVars;
    }

	private static class Old_MySequenceComparator implements Comparator<PackingNoteLine> {
		@Override
		public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
			int val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
			if (val != 0) {
				return val;
			}
			// Ties in packing sequence are broken by how full the line would make a cart, highest
			// first. Example: 30 of max 40 is 75%.
			int perc1 = (int) Math.round((pnl1.getToBeDeliveredAmount() * 100)
					/ (double) pnl1.getProduct().getMaxCartQty());
			int perc2 = (int) Math.round((pnl2.getToBeDeliveredAmount() * 100)
					/ (double) pnl2.getProduct().getMaxCartQty());
			return -compareNumbers(perc1, perc2); // desc
		}
	}

	private static class MyPNSequenceComparator implements Comparator<PackingNote> {
		@Override
		public int compare(PackingNote pn1, PackingNote pn2) {
			// Assumes every note has at least one line; the first line's packing sequence decides
			// the order.
			PackingNoteLine pnl1 = pn1.getAllPackingNoteLines().get(0);
			PackingNoteLine pnl2 = pn2.getAllPackingNoteLines().get(0);
			return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
		}
	}

	private static class MyLoadOptimizerComparator implements Comparator<PackingNoteLine> {
		@Override
		public int compare(PackingNoteLine o1, PackingNoteLine o2) {
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			int val = compareNumbers(prod1.getPackingGroup(), prod2.getPackingGroup());
			if (val != 0) {
				return val;
			}
			val = compareNumbers(prod1.getPackingProductType(), prod2.getPackingProductType());
			if (val != 0) {
				return val;
			}
			val = compareNumbers(prod1.getPackingSequence(), prod2.getPackingSequence());
			if (val != 0) {
				return val;
			}
			// A larger max cart quantity sorts first.
			val = compareNumbers(prod1.getMaxCartQty(), prod2.getMaxCartQty());
			if (val != 0) {
				return val * -1;
			}
			return prod1.getCode().compareTo(prod2.getCode());
		}
	}

	private ArrayList old_splitPackingNotesToCarts(Transaction trans, PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		PackingNote pn0 = old_makePackingNote(trans, packNote, 0);
		// add billing lines with product max cart qty = 0 (void notes)
		pn0 = addProductsWithZeroMaxCartQty(trans, pn0, packNote);
		Iterator it = packNote.getAllPackingNoteLines().iterator();
		while (it.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine) it.next();
			if (pnl.getProduct().getMaxCartQty() == 0) {
				pdProduct.loadInfo(trans, pnl.getProduct());
				throw new MaxCartException("Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
			}
			// A max cart quantity of 0 is rejected by the exception above before this division.
			int noOfNotes = pnl.getToBeDeliveredAmount() / pnl.getProduct().getMaxCartQty(); // integer division!
			int stdQty = pnl.getStandardAmount();
			int updateRentQtyOrg = pnl.getUpdateRentQty();
			int restToBeDelivered = pnl.getToBeDeliveredAmount() - (pnl.getProduct().getMaxCartQty() * noOfNotes);
			for (int i = 0; i < noOfNotes; i++) {
				PackingNote pn = (PackingNote) packNote.makeCopy();
				pn.setAllPackingNoteLines(new ArrayList());
				pn.setAllPNContainers(packNote.getAllPNContainers());
				PackingNoteLine pnl1 = (PackingNoteLine) pnl.makeCopy();
				pnl1.setToBeDeliveredAmount(pnl.getProduct().getMaxCartQty());
				if (pnl1.getDeliveredAmount() > 0) {
					pnl1.setDeliveredAmount(pnl.getProduct().getMaxCartQty());
				}
				if (pnl1.getDeliveredCogQty() > 0) {
					pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
				}
				if (stdQty > 0) {
					// pnl1's to-be-delivered amount equals the max cart quantity here, so standard
					// is spread over the full carts first.
					if (pnl1.getToBeDeliveredAmount() <= stdQty) { // pnl1.toBeDeliveredAmount = pnl.product.max_cart_qty
						pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
						stdQty -= pnl1.getStandardAmount();
					} else {
						pnl1.setStandardAmount(stdQty);
						stdQty = 0;
					}
				} else {
					pnl1.setStandardAmount(0);
				}
				pnl1.setVariationAmount(pnl.getProduct().getMaxCartQty() - pnl1.getStandardAmount());
				// update rent qty
				if (i < noOfNotes - 1) {
					pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
				} else { // laatste pakbon
					if (restToBeDelivered > 0) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else {
						pnl1.setUpdateRentQty(updateRentQtyOrg);
					}
				}
				if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
					updateRentQtyOrg -= pnl1.getUpdateRentQty();
				} else {
					updateRentQtyOrg = 0;
				}
				pnl1.setStockCountQty(0);
				pnl1.setNormStockLevel(0);
				pnl1.setPrevDeliveredQty(0);
				pnl1.setPrevStandardQty(0);
				// Only the first split line keeps the replacement quantity.
				if (i > 0) {
					pnl1.setReplacementQty(0);
				}
				pn.getAllPackingNoteLines().add(pnl1);
				packNotes.add(pn);
			}
			// The remaining standard amount goes back to the rest line only when some is left;
			// otherwise the line keeps its original value.
			pnl.setToBeDeliveredAmount(restToBeDelivered);
			if (stdQty > 0) {
				pnl.setStandardAmount(stdQty);
			}
			pnl.setUpdateRentQty(updateRentQtyOrg);
			if (pnl.getToBeDeliveredAmount() == 0) {
				it.remove();
			}
		}
		// rest
		Collections.sort(packNote.getAllPackingNoteLines(), new Old_MySequenceComparator());
		// The loop ends only when old_makePackingNote removes the lines it places from packNote.
		while (packNote.getAllPackingNoteLines().isEmpty() == false) {
			PackingNoteLine pnl = packNote.getAllPackingNoteLines().get(0);
			PackingNote pn = old_makePackingNote(trans, packNote, pnl.getPackingSequence());
			packNotes.add(pn);
		}
		if (packNotes.size() > 0) {
			Collections.sort(packNotes, new MyPNSequenceComparator());
		}
		// add void note with zero max cart qty
		if (pn0 != null) {
			packNotes.add(pn0);
		}
		return packNotes;
	}

	private ArrayList splitPackingNotesToCarts(Transaction trans, PackingNote packNote) throws ServerArchipelException {
		ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
		int loadsSequenceNr = 1;
		// add billing lines with product max cart qty = 0 (void notes)
		PackingNote pn0 = makePackingNoteNotonCart(trans, packNote);
		// pb/pp op groep
		Iterator it;
		int noOfNotes = 0;
		int stdQty = 0;
		int restToBeDelivered = 0;
		int variationAmount = 0;
		int updateRentQtyOrg = 0;
		int maxFillQty = 0;
		PackingNoteLine pnl;
		PackingNote pn;
		PackingNoteLine pnl1;
		// The transport article's max fill percentage as a fraction, e.g. 80 becomes 0.8.
		double maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage() / 100.0;
		int prevRejects;
		int prevShortages;
		// The order is packing group, product type, sequence, max cart quantity in descending
		// order, then code; the grouping loop and the base/supplement break rely on this order.
		Collections.sort(packNote.getAllPackingNoteLines(), new MyLoadOptimizerComparator());
		it = packNote.getAllPackingNoteLines().iterator();
		int packGroup = -1;
		PackingNote packNoteTemp = null;
		ArrayList<PackingNote> packingNotesPerGroup = new ArrayList<PackingNote>();
		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();
			// Lines are already sorted by packing group, so a change of group starts a new
			// per-group note; each group is split into carts on its own.
			if (pnl.getProduct().getPackingGroup() != packGroup) {
				packNoteTemp = (PackingNote) packNote.makeCopy();
				packGroup = pnl.getProduct().getPackingGroup();
				packingNotesPerGroup.add(packNoteTemp);
			}
			packNoteTemp.addPackingNoteLine(pnl);
		}
		for (int j = 0; j < packingNotesPerGroup.size(); j++) {
			ArrayList<PackingNote> packNotesGroup = new ArrayList<PackingNote>();
			PackingNote packNoteGroup = packingNotesPerGroup.get(j);
			it = packNoteGroup.getAllPackingNoteLines().iterator();
			boolean hasBaseProduct = false;
			while (it.hasNext()) {
				pnl = (PackingNoteLine) it.next();
				// Lines are sorted by packing product type within the group, so once a type 1
				// (base) line is seen, the first type 2 (supplement) line ends the full-cart pass;
				// supplements are only used to top up carts afterwards.
				if (hasBaseProduct == false && pnl.getProduct().getPackingProductType() == 1) {
					hasBaseProduct = true;
				}
				if (pnl.getProduct().getPackingProductType() == 2 && hasBaseProduct) {
					break;
				}
				// we eerst over de pb heen lopen en dan pas de pp
				double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup
						.getTransportArticle().getVolumeFactor();
				// With a base product in the group the cart capacity is cut to the transport
				// article's max fill percentage. Example: max cart 40, volume factor 1.0, fill 80%
				// gives 32 per cart.
				double aux = (double) pnl.getProduct().getMaxCartQty() * volumeFactor
						* (hasBaseProduct ? maxFillPerc : 1);
				// Truncation rounds the fill quantity down so a cart never exceeds its fill limit;
				// a positive value below 1 is raised to 1 so the division below never divides by
				// zero for a non-zero capacity.
				maxFillQty = (int) aux; // truncatie
				if (maxFillQty == 0 && aux > 0) {
					maxFillQty = 1;
				}
				// Number of full carts = amount / (maxFillQty * bundleQty), truncated; the
				// remainder goes to restToBeDelivered. Example: 100 to deliver, maxFillQty 12,
				// bundleQty 2 gives 4 full carts of 24 and a rest of 4.
				noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty()); // integer division!
				restToBeDelivered = pnl.getToBeDeliveredAmount() % (maxFillQty * pnl.getBundleQty());
				stdQty = pnl.getStandardAmount();
				updateRentQtyOrg = pnl.getUpdateRentQty();
				variationAmount = pnl.getVariationAmount();
				prevRejects = pnl.getNoChargePrevRejected();
				prevShortages = pnl.getNoChargePrevShortage();
				for (int i = 0; i < noOfNotes; i++) {
					pn = (PackingNote) packNoteGroup.makeCopy();
					pn.setAllPackingNoteLines(new ArrayList());
					pn.setAllPNContainers(packNote.getAllPNContainers());
					pnl1 = (PackingNoteLine) pnl.makeCopy();
					pnl1.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
					// The delivered-excluding-excess and sold quantities are moved from the source
					// line to the cart line, up to the cart amount, so the totals over all split
					// lines stay equal to the original.
					pnl1.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl1.getToBeDeliveredAmount() ? pnl1
							.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
					pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl1.getDeliveredExclExcessQty());
					pnl1.setQtySold(pnl.getQtySold() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount()
							: pnl.getQtySold());
					pnl.setQtySold(pnl.getQtySold() - pnl1.getQtySold());
					// Heavy soil, replacement and replacement loss quantities go only to the first
					// cart line, because the source is cleared right after the first copy.
					pnl1.setHeavySoilQty(pnl.getHeavySoilQty());
					pnl.setHeavySoilQty(0);
					pnl.setReplacementQty(0);
					pnl.setReplacementLossQty(0);
					if (pnl1.getDeliveredAmount() > 0) {
						pnl1.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
					}
					if (pnl1.getDeliveredCogQty() > 0) {
						pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
					}
					if (stdQty > 0) {
						if (pnl1.getToBeDeliveredAmount() <= stdQty) {
							pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
							stdQty -= pnl1.getStandardAmount();
						} else {
							pnl1.setStandardAmount(stdQty);
							stdQty = 0;
						}
					} else {
						pnl1.setStandardAmount(0);
					}
					// variation
					if (variationAmount > 0 && pnl1.getStandardAmount() < pnl1.getToBeDeliveredAmount()) {
						if (pnl1.getToBeDeliveredAmount() <= variationAmount + pnl1.getStandardAmount()) {
							pnl1.setVariationAmount(pnl1.getToBeDeliveredAmount() - pnl1.getStandardAmount());
							variationAmount -= pnl1.getVariationAmount();
						} else {
							pnl1.setVariationAmount(variationAmount);
							variationAmount = 0;
						}
					} else {
						pnl1.setVariationAmount(0);
					}
					// prevRejects
					if (prevRejects > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevRejects) {
							pnl1.setNoChargePrevRejected(pnl1.getToBeDeliveredAmount());
							prevRejects -= pnl1.getNoChargePrevRejected();
						} else {
							pnl1.setNoChargePrevRejected(prevRejects);
							prevRejects = 0;
						}
					} else {
						pnl1.setNoChargePrevRejected(0);
					}
					// prevShortages
					if (prevShortages > 0) {
						if (pnl1.getToBeDeliveredAmount() <= prevShortages) {
							pnl1.setNoChargePrevShortage(pnl1.getToBeDeliveredAmount());
							prevShortages -= pnl1.getNoChargePrevShortage();
						} else {
							pnl1.setNoChargePrevShortage(prevShortages);
							prevShortages = 0;
						}
					} else {
						pnl1.setNoChargePrevShortage(0);
					}
					// update rent qty
					if (i < noOfNotes - 1) {
						pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
					} else { // laatste pakbon
						if (restToBeDelivered > 0) {
							pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
						} else {
							pnl1.setUpdateRentQty(updateRentQtyOrg);
						}
					}
					if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
						updateRentQtyOrg -= pnl1.getUpdateRentQty();
					} else {
						updateRentQtyOrg = 0;
					}
					pnl1.setStockCountQty(0);
					pnl1.setNormStockLevel(0);
					pnl1.setPrevDeliveredQty(0);
					pnl1.setPrevStandardQty(0);
					if (pnl1.getToBeDeliveredAmount() != 0) {
						pn.getAllPackingNoteLines().add(pnl1);
					}
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
						pn.setPackingNoteReportType((short) 1);
					pn.setLoadSequenceNr(loadsSequenceNr++);
					if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0)
						packNotesGroup.add(pn);
				}
				// The source line keeps only the undistributed remainder and counters; a line that
				// is fully distributed is removed so the rest pass skips it.
				pnl.setToBeDeliveredAmount(restToBeDelivered);
				pnl.setStandardAmount(stdQty);
				pnl.setVariationAmount(variationAmount);
				pnl.setUpdateRentQty(updateRentQtyOrg);
				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);
				if (pnl.getToBeDeliveredAmount() == 0) {
					it.remove();
				}
			}
			// rest
			Collections.sort(packNoteGroup.getAllPackingNoteLines(), new MySequenceComparator(packNoteGroup));
			// zolang nog niet alles verdeeld is ...
			while (packNoteGroup.getAllPackingNoteLines().isEmpty() == false) {
				pnl = packNoteGroup.getAllPackingNoteLines().get(0);
				// Supplement rests are not given new carts here; the loop stops and they go to the
				// top-up pass below.
				if (pnl.getProduct().getPackingProductType() == 2) {
					break; // kijken of restanten bij bestaande pakbonnen passen die al over hun max vullingsgraad heen raken bij supplementen hoort 100%
				}
				pn = makePackingNote(trans, packNoteGroup, true);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
						pn.setPackingNoteReportType((short) 1);
					pn.setLoadSequenceNr(loadsSequenceNr++);
					packNotesGroup.add(pn);
				}
			}
			Iterator itRest = packNoteGroup.getAllPackingNoteLines().iterator();
			int percBase = 0;
			int percSupp = 0;
			int newPerc = 0;
			// Reversed so the remaining lines are tried first against the most recently made
			// notes; reversed back after the top-up pass to restore load order.
			Collections.reverse(packNotesGroup);
			while (itRest.hasNext()) {
				pnl = (PackingNoteLine) itRest.next();
				Iterator itNotes = packNotesGroup.iterator();
				while (itNotes.hasNext() && pnl.getToBeDeliveredAmount() > 0) {
					PackingNote pnn = (PackingNote) itNotes.next();
					// zoek naar de eerste pakbon waar restant pasbaar is
					Iterator itNoteLines = pnn.getAllPackingNoteLines().iterator();
					boolean toBeFilled = false;
					double toFillPerc = 100.0;
					newPerc = 0;
					percBase = 0;
					percSupp = 0;
					while (itNoteLines.hasNext()) {
						PackingNoteLine noteLine = (PackingNoteLine) itNoteLines.next();
						double volumeFactor = noteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1 : pnn
								.getTransportArticle().getVolumeFactor();
						double fillPerc = volumeFactor * pnn.getTransportArticle().getMaxFillPercentage() / 100.0;
						if (noteLine.getProduct().getPackingProductType() == 1) {
							// Base fill percent is measured against the capacity reduced by the
							// max fill percentage. Example: 16 of 40 with volume 1.0 and fill 80%
							// is round(16*100/32) = 50.
							percBase += Math
									.round((noteLine.getToBeDeliveredAmount() / (double) noteLine.getBundleQty()) * 100.0
											/ ((double) noteLine.getProduct().getMaxCartQty() * fillPerc));
						} else {
							percSupp += Math.round((noteLine.getToBeDeliveredAmount() / (double) noteLine.getBundleQty())
									* 100.0 / ((double) noteLine.getProduct().getMaxCartQty() * volumeFactor));
						}
					}
					// A supplement may fill up to 100% of the cart: the base percent is scaled
					// back by the max fill percentage and the existing supplement percent is
					// subtracted. Example: fill 80, percBase 50, percSupp 10 gives 100 - 40 - 10 =
					// 50. A base line may only fill to 100% of its already reduced capacity.
					if (pnl.getProduct().getPackingProductType() == 2) {
						newPerc = 100 - (int) Math.round(((double) pnn.getTransportArticle().getMaxFillPercentage() * percBase)
								/ 100.0) - percSupp;
					} else {
						newPerc = 100 - percBase;
					}
					if (newPerc > 0) {
						toBeFilled = true;
						double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 : packNoteGroup
								.getTransportArticle().getVolumeFactor();
						maxFillQty = (int) ((double) pnl.getProduct().getMaxCartQty() * volumeFactor * newPerc / 100.0);
						PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
						prevRejects = pnl2.getNoChargePrevRejected();
						prevShortages = pnl2.getNoChargePrevShortage();
						pnl2.setHeavySoilQty(pnl.getHeavySoilQty());
						pnl.setHeavySoilQty(0);
						// The top-up is capped at what remains, rounded down to whole bundles.
						if (maxFillQty * pnl.getBundleQty() > pnl.getToBeDeliveredAmount()) {
							maxFillQty = pnl.getToBeDeliveredAmount() / pnl.getBundleQty();
						}
						pnl2.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
						pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2
								.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
						pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());
						pnl2.setQtySold(pnl.getQtySold() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount()
								: pnl.getQtySold());
						pnl.setQtySold(pnl.getQtySold() - pnl2.getQtySold());
						if (pnl2.getDeliveredAmount() > 0) {
							pnl2.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
						}
						if (pnl2.getDeliveredCogQty() > 0) {
							pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
						}
						// standard
						if (pnl2.getStandardAmount() > 0) {
							if (pnl2.getToBeDeliveredAmount() <= pnl2.getStandardAmount()) {
								pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							}
						} else {
							pnl2.setStandardAmount(0);
						}
						// prevRejects
						if (prevRejects > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
								pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
								prevRejects -= pnl2.getNoChargePrevRejected();
							} else {
								pnl2.setNoChargePrevRejected(prevRejects);
								prevRejects = 0;
							}
						} else {
							pnl2.setNoChargePrevRejected(0);
						}
						// prevShortages
						if (prevShortages > 0) {
							if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
								pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
								prevShortages -= pnl2.getNoChargePrevShortage();
							} else {
								pnl2.setNoChargePrevShortage(prevShortages);
								prevShortages = 0;
							}
						} else {
							pnl2.setNoChargePrevShortage(0);
						}
						// variation: kijken of er nog wat over is geweest van die in de volgende pakbon (reeks)
						pnl2.setVariationAmount((pnl2.getToBeDeliveredAmount() <= pnl.getVariationAmount()) ? pnl2
								.getToBeDeliveredAmount() : pnl.getVariationAmount());
						// The variation is capped so standard + variation never exceeds the line's
						// delivered amount.
						if (pnl2.getStandardAmount() + pnl2.getVariationAmount() > pnl2.getToBeDeliveredAmount()) {
							pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						}
						pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
						pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
						pnl.setNoChargePrevRejected(prevRejects);
						pnl.setNoChargePrevShortage(prevShortages);
						if (pnl2.getToBeDeliveredAmount() != 0) {
							pnn.addPackingNoteLine(pnl2);
						}
					} // newperc > 0
				} // while tobedelivered>0
				if (pnl.getToBeDeliveredAmount() == 0) {
					itRest.remove();
				}
			} // itRest
			Collections.reverse(packNotesGroup);
			// zolang nog niet alles verdeeld is ...
			while (packNoteGroup.getAllPackingNoteLines().isEmpty() == false) {
				pnl = packNoteGroup.getAllPackingNoteLines().get(0);
				pn = makePackingNote(trans, packNoteGroup, false);
				if (pn != null) {
					if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1)
						pn.setPackingNoteReportType((short) 1);
					pn.setLoadSequenceNr(loadsSequenceNr++);
					packNotesGroup.add(pn);
				}
			}
			packNotes.addAll(packNotesGroup);
		} // j
		if (pn0 != null) {
			pn0.setLoadSequenceNr(loadsSequenceNr++);
			packNotes.add(pn0);
		}
		return packNotes;
	}

	/**
	 * Muta din packNote intr-un packing note nou liniile cu secventa data, pana
	 * cand CRT-ul este umplut. Intoarce null daca nu a fost mutata nicio linie.
	 */
	private PackingNote old_makePackingNote(Transaction trans, PackingNote packNote, int sequence)
			throws ServerArchipelException {

		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList<>());
		pn.setAllPNContainers(packNote.getAllPNContainers());

		int currentPercentage = 0;

		Iterator it = packNote.getAllPackingNoteLines().iterator();
		PackingNoteLine pnl;
		while (it.hasNext()) {

			pnl = (PackingNoteLine) it.next();

			if (pnl.getPackingSequence() == sequence) {

				// Sequence 0 means no sequence, so the whole line moves and no capacity limit
				// applies.
				if (sequence != 0) {
					if (pnl.getProduct().getMaxCartQty() == 0) {
						// produsul nu are o cantitate maxima per CRT
						pdProduct.loadInfo(trans, pnl.getProduct());
						// A sequenced line whose product has a max cart quantity of 0 cannot be
						// sized, so generation stops with this exception.
						throw new MaxCartException(
								"Product " + pnl.getProduct().getCode() + ": Max Cart Quantity is 0 !");
					} else {
						// The quantity as a rounded whole percentage of one CRT. Example: 7 of 20
						// gives 35. Lines are taken only while the running sum stays at or under
						// 100.
						int newPerc = (int) Math
								.round((pnl.getToBeDeliveredAmount() * 100) / (double) pnl.getProduct().getMaxCartQty());

						// sunt spatiu de mai mult produs ?
						if (newPerc + currentPercentage <= 100) {
							if (pnl.getDeliveredAmount() > 0) {
								// Only a nonzero delivered amount is replaced by the planned
								// amount, so 0 stays 0.
								pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());
							}
							if (pnl.getDeliveredCogQty() > 0) {
								pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
							}
							pnl.setVariationAmount(pnl.getToBeDeliveredAmount() - pnl.getStandardAmount());

							// copie produsul in packing
							pn.getAllPackingNoteLines().add(pnl);
							// il sterg din desfasurator
							it.remove();

							// actualizez procent
							currentPercentage += newPerc;

							// CRT a fost umplut
							if (currentPercentage == 100) {
								return pn;
							}
						} else {
							// continua lucrul in CRT-ul urmator
							return pn;
						}
					}
				} else {
					// fara secventa: linia se muta fara calcul de procent
					pn.getAllPackingNoteLines().add(pnl);
					// il sterg din desfasurator
					it.remove();
				}
			}
		}
		// nu mai sunt produse
		if (pn.getAllPackingNoteLines().isEmpty()) {
			return null;
		} else {
			return pn;
		}
	}

	/**
	 * Muta (sau imparte) liniile din packNote intr-un packing note nou, pana cand
	 * articolul de transport este umplut. Intoarce null daca nu a fost mutata nicio
	 * linie.
	 */
	private PackingNote makePackingNote(Transaction trans, PackingNote packNote, boolean onlyBase)
			throws ServerArchipelException {

		PackingNote pn = (PackingNote) packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList<>());
		pn.setAllPNContainers(packNote.getAllPNContainers());

		double currentPercentage = 0;

		Iterator it = packNote.getAllPackingNoteLines().iterator();
		PackingNoteLine prevPnl = null;
		PackingNoteLine pnl = null;
		PackingNoteLine pnl2 = null;
		boolean isBase = false;
		boolean overfill;

		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();

			if (pnl.getProduct().getPackingProductType() == 1) {
				isBase = true;
			} else if (onlyBase) {
				// With onlyBase, a non-base line is swapped for the line held back earlier, so
				// only that postponed line is retried. If nothing was held back, the note is
				// returned as it stands.
				pnl = prevPnl;
				prevPnl = null;
				if (pnl == null) {
					return pn;
				}
			}
			// Work is done on a copy. The source line pnl is only trimmed or removed once the copy
			// is accepted, so a line that is skipped stays whole for the next note.
			pnl2 = (PackingNoteLine) pnl.makeCopy();
			pnl2.setVariationAmount(pnl.getVariationAmount());

			int prevRejects = pnl2.getNoChargePrevRejected();
			int prevShortages = pnl2.getNoChargePrevShortage();

			// Heavy soil quantity is cleared on the source line for every line visited, whether or
			// not it is moved.
			pnl.setHeavySoilQty(0);

			double newPerc = 0;

			double aux;
			double volumeFactor;
			double fillPerc;
			int maxFillPerc;
			int maxFillQty;
			int noOfNotes;

			// factorul de volum al articolului de transport (1 daca linia il ignora)
			volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1.0
					: packNote.getTransportArticle().getVolumeFactor();
			// aflam procentual cat de mult articolul de transport este umplut de
			// procentual produs
			fillPerc = volumeFactor * packNote.getTransportArticle().getMaxFillPercentage() / 100d;

			// procentul ocupat de cantitatea asta din acest produs
			newPerc = ((double) pnl.getToBeDeliveredAmount() / pnl.getBundleQty() * 100)
					/ (pnl.getProduct().getMaxCartQty()
							* ((pnl.getProduct().getPackingProductType() == 1) ? fillPerc
									: volumeFactor));
			maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage();
			aux = pnl.getProduct().getMaxCartQty() * volumeFactor * maxFillPerc;
			maxFillQty = (int) aux;

			// The int cast truncates a fraction such as 0.4 to 0. Forcing it to 1 keeps noOfNotes
			// from dividing by zero when there is some capacity.
			if (maxFillQty == 0 && aux > 0) {
				maxFillQty = 1;
			}
			// Integer division gives how many full loads the line fills; 0 means it fits in less
			// than one load. Example: 250 to deliver, maxFillQty 20, bundle 10 gives 250 / 200 =
			// 1. A zero maxCartQty or bundleQty makes the divisor 0 and throws
			// ArithmeticException.
			noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
			if (isBase && pnl.getProduct().getPackingProductType() == 2) {
				// procentul curent se raporteaza la procentul maxim de umplere
				// al articolului de transport
				currentPercentage = (packNote.getTransportArticle().getMaxFillPercentage() * currentPercentage) / 100;
				isBase = false;
			}
			overfill = false;
			if (newPerc > 100) {

				// procentual in CRT
				newPerc = 100 - currentPercentage;

				// Whole units that fit in the space left, truncated toward zero. Only full bundles
				// are moved.
				int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor
						/ 100);
				int noOfBundles = qtyToFit / pnl.getBundleQty();
				if (noOfBundles <= 0) {
					// continua lucrul in CRT-ul urmator
					continue;
				} else {
					int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

					pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
					// Overfill means the remaining space was taken exactly in full bundles.
					// Otherwise newPerc is scaled down to the quantity really moved.
					overfill = (qtyToFit == qtyToBeDelivered);
					// actualizez procentul
					if (!overfill) {
						if (qtyToFit != 0) {
							newPerc = newPerc * qtyToBeDelivered / qtyToFit;
						}
					}
				}
			}

			// sunt spatiu de mai mult produs ?
			if (newPerc > 0 && newPerc + currentPercentage <= 100) {
				if (pnl2.getDeliveredAmount() > 0) {
					pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
				}
				if (pnl.getDeliveredCogQty() > 0) {
					pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
				}

				// copie produsul in packing
				pn.getAllPackingNoteLines().add(pnl2);

				// The copy takes the whole remaining quantity, so the source line is removed.
				// Otherwise the source keeps the remainder.
				if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
					if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					} else {
						pnl2.setVariationAmount(pnl.getVariationAmount());
					}

					// il sterg din desfasurator
					it.remove();
				} else {

					// The standard amount is split first. The copy takes up to its delivered
					// quantity and the source keeps the rest in stdQty.
					int stdQty = pnl.getStandardAmount();

					if (stdQty > 0) {

						if (pnl2.getToBeDeliveredAmount() <= stdQty) {
							pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
							stdQty -= pnl2.getStandardAmount();
						} else {
							pnl2.setStandardAmount(stdQty);
							pnl.setStandardAmount(0);
							stdQty = 0;
						}
					} else {
						pnl2.setStandardAmount(0);
					}
					// The copy's variation is the part of its quantity above its standard share,
					// capped at the source's variation. The source keeps the difference.
					if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
						pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
					} else {
						pnl2.setVariationAmount(pnl.getVariationAmount());
					}

					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
					pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
					pnl.setStandardAmount(stdQty);
				}

				// Free-of-charge previous rejects are handed to the copy up to its quantity, and
				// the leftover stays on the source below.
				if (prevRejects > 0) {
					if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
						pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
						prevRejects -= pnl2.getNoChargePrevRejected();
					} else {
						pnl2.setNoChargePrevRejected(prevRejects);
						prevRejects = 0;
					}
				} else {
					pnl2.setNoChargePrevRejected(0);
				}

				if (prevShortages > 0) {
					if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
						pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
						prevShortages -= pnl2.getNoChargePrevShortage();
					} else {
						pnl2.setNoChargePrevShortage(prevShortages);
						prevShortages = 0;
					}
				} else {
					pnl2.setNoChargePrevShortage(0);
				}

				// actualizez procent
				currentPercentage += newPerc;

				pnl.setNoChargePrevRejected(prevRejects);
				pnl.setNoChargePrevShortage(prevShortages);

				// CRT a fost umplut
				if (currentPercentage == 100) {
					return pn;
				}
			} else if ((newPerc > 0) && (newPerc + currentPercentage) > 100) {

				// procentual in CRT
				newPerc = 100 - currentPercentage;

				int qtyToFit = (int) (pnl.getProduct().getMaxCartQty() * pnl.getBundleQty() * newPerc * volumeFactor
						/ 100);
				// A line that only partly fits and would not fill even one full load is held back
				// in prevPnl while more lines follow, so that a smaller line can take the space
				// instead of splitting this one.
				if ((qtyToFit < pnl.getToBeDeliveredAmount()) && (noOfNotes == 0 && it.hasNext()) ) {
					// amanam linia si incercam urmatoarea comanda
					prevPnl = pnl;
					continue;
				}
				int noOfBundles = qtyToFit / pnl.getBundleQty();
				if (noOfBundles <= 0) {
					// continua lucrul in CRT-ul urmator
					continue;
				} else {
					int qtyToBeDelivered = noOfBundles * pnl.getBundleQty();

					pnl2.setToBeDeliveredAmount(qtyToBeDelivered);
					overfill = (qtyToFit == qtyToBeDelivered);

					if (pnl2.getDeliveredAmount() > 0) {
						pnl2.setDeliveredAmount(pnl2.getToBeDeliveredAmount());
					}
					if (pnl.getDeliveredCogQty() > 0) {
						pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
					}

					// copie produsul in packing
					pn.getAllPackingNoteLines().add(pnl2);

					if (pnl.getToBeDeliveredAmount() <= pnl2.getToBeDeliveredAmount()) {
						if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
							pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						} else {
							pnl2.setVariationAmount(pnl.getVariationAmount());
						}

						// il sterg din desfasurator
						it.remove();
					} else {

						int stdQty = pnl.getStandardAmount();

						if (stdQty > 0) {

							if (pnl2.getToBeDeliveredAmount() <= stdQty) {
								pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
								stdQty -= pnl2.getStandardAmount();
							} else {
								pnl2.setStandardAmount(stdQty);
								pnl.setStandardAmount(0);
								stdQty = 0;
							}
						} else {
							pnl2.setStandardAmount(0);
						}
						if (pnl2.getToBeDeliveredAmount() <= (pnl.getVariationAmount() + pnl2.getStandardAmount())) {
							pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
						} else {
							pnl2.setVariationAmount(pnl.getVariationAmount());
						}

						pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
						pnl.setVariationAmount(pnl.getVariationAmount() - pnl2.getVariationAmount());
						pnl.setStandardAmount(stdQty);
					}

					if (prevRejects > 0) {
						if (pnl2.getToBeDeliveredAmount() <= prevRejects) {
							pnl2.setNoChargePrevRejected(pnl2.getToBeDeliveredAmount());
							prevRejects -= pnl2.getNoChargePrevRejected();
						} else {
							pnl2.setNoChargePrevRejected(prevRejects);
							prevRejects = 0;
						}
					} else {
						pnl2.setNoChargePrevRejected(0);
					}

					if (prevShortages > 0) {
						if (pnl2.getToBeDeliveredAmount() <= prevShortages) {
							pnl2.setNoChargePrevShortage(pnl2.getToBeDeliveredAmount());
							prevShortages -= pnl2.getNoChargePrevShortage();
						} else {
							pnl2.setNoChargePrevShortage(prevShortages);
							prevShortages = 0;
						}
					} else {
						pnl2.setNoChargePrevShortage(0);
					}

					pnl.setNoChargePrevRejected(prevRejects);
					pnl.setNoChargePrevShortage(prevShortages);
					// Delivered-excluding-excess is split the same way: the copy gets at most its
					// quantity and the source keeps the rest. Only this branch does this split.
					pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount()
							? pnl2.getToBeDeliveredAmount()
							: pnl.getDeliveredExclExcessQty());
					pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());

					// actualizez procent
					if (!overfill && qtyToFit != 0) {
						// Without overfill, the added percentage is scaled by moved/fitted. With
						// an exact fit the load is treated as full, so the note is closed.
						currentPercentage += newPerc * qtyToBeDelivered / qtyToFit;
					} else {
						currentPercentage = 100;
					}

					// CRT a fost umplut
					if (currentPercentage == 100) {
						return pn;
					}
				}
			}
		}
		// nu mai sunt produse
		if (pn.getAllPackingNoteLines().isEmpty()) {
			return null;
		} else {
			return pn;
		}
	}

	/**
	 * Moves every line whose product has a max cart quantity of 0 into pn0, creating pn0 from
	 * packNote when it is null. Those lines cannot be sized by percentage. Returns null if nothing
	 * was collected.
	 */
	private PackingNote addProductsWithZeroMaxCartQty(Transaction trans, PackingNote pn0, PackingNote packNote) {

		if (pn0 == null) {
			pn0 = (PackingNote) packNote.makeCopy();
			pn0.setAllPackingNoteLines(new ArrayList<>());
			pn0.setAllPNContainers(packNote.getAllPNContainers());
		}

		Iterator it = packNote.getAllPackingNoteLines().iterator();
		PackingNoteLine pnl;
		while (it.hasNext()) {
			pnl = (PackingNoteLine) it.next();
			if (pnl.getProduct().getMaxCartQty() == 0) {
				// copie produsul in packing
				pn0.getAllPackingNoteLines().add(pnl);
				// il sterg din desfasurator
				it.remove();
			}
		}
		if (pn0.getAllPackingNoteLines().isEmpty()) {
			return null;
		} else {
			return pn0;
		}
	}

	/**
	 * Cerceteaza in arrayList si intoarce packing note-ul cu acelasi
	 * FinishingMethod,SizeDefinition si Product (daca exista altfel intoarce
	 * primul)
	 */
	private PackingNote getMatchingPackingNote(DeliveryVariations delVars, ArrayList notes) {

		// An empty list gives null. Any non-empty list always yields a note.
		if (notes.size() == 0) {
			return null;
		}

		// caut dupa acelasi produs
		Iterator it = notes.iterator();
		Iterator itLines;
		PackingNote pn;
		PackingNoteLine pnl;
		while (it.hasNext()) {
			pn = (PackingNote) it.next();
			itLines = pn.getAllPackingNoteLines().iterator();
			while (itLines.hasNext()) {
				pnl = (PackingNoteLine) itLines.next();
				// A match needs product, size definition and finishing method IDs to be equal. The
				// first matching note wins, and when nothing matches the first note is returned.
				if (delVars.getProduct().getID() == pnl.getProduct().getID()
						&& delVars.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
						&& delVars.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
					return pn;
				}

			}
		}
		return (PackingNote) notes.get(0);
	}

	/**
	 * Cerceteaza in arrayList si intoarce linia de packing note cu acelasi
	 * FinishingMethod,SizeDefinition si Product da null in caz ca nu o gaseste.
	 */
	private PackingNoteLine getMatchingPackingNoteLine(DeliveryVariations delVars, ArrayList notes) {

		// Returns the first line matching on product, size and finishing IDs. A null or empty
		// list, or no match, gives null.
		if (notes == null || notes.size() == 0) {
			return null;
		}

		// caut dupa acelasi produs
		Iterator it = notes.iterator();
		Iterator itLines;
		PackingNoteLine pnl;
		PackingNote pn;
		while (it.hasNext()) {
			pn = (PackingNote) it.next();
			if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
				itLines = pn.getAllPackingNoteLines().iterator();
				while (itLines.hasNext()) {
					pnl = (PackingNoteLine) itLines.next();
					if (delVars.getProduct().getID() == pnl.getProduct().getID()
							&& delVars.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
							&& delVars.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {
						return pnl;
					}

				}
			}
		}
		return null;
	}

	private ArrayList addLinesToPackingNote(ProxyCallbackProgressListener pl, Transaction trans,
			PackingNote packingNote, PackingNote packingNoteStr, ArrayList stdDelLines, ArrayList delVarLines,
			boolean generateZeroLines, ArrayList helperDates, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
			boolean includeHolidayUsageFactor, int deliveriesType)
			throws ServerArchipelException {
		// Passes null and -1L for the two extra arguments of the fuller overload.
		return addLinesToPackingNote(pl, trans, packingNote, packingNoteStr, stdDelLines, delVarLines,
				generateZeroLines, helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor,
				null, -1L, deliveriesType);
	}

	
	/**
	 * Builds packing note lines from standard delivery lines, then from the remaining delivery
	 * variations, then for plpcCreator. Returns every delivery variation processed. stdDelLines is
	 * emptied and delVarLines is filtered as a side effect.
	 */
	private ArrayList addLinesToPackingNote(ProxyCallbackProgressListener pl, Transaction trans, PackingNote packingNote,
			PackingNote packingNoteStr,
			ArrayList stdDelLines, ArrayList delVarLines, boolean generateZeroLines, ArrayList helperDates,
			boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, boolean includeHolidayUsageFactor,
			ProductListPerCustomer plpcCreator, long stdDeliveryID, int deliveriesType) throws ServerArchipelException{
		
		ArrayList processedDelVars = new ArrayList();
		PackingNoteLinePerDelScheme pnlds = null;
		PnLinePerDelSchemeNonSee	pnldsNonSee = null;
		
		boolean statusMovedIn = false;
		
		HashMap shouldIgnorePLPC = new HashMap();
		HashMap shouldIgnorePLPCforDV = new HashMap();
		
		if (packingNote.getStop() != null && packingNote.getStop().getStatus() == 3) {
			statusMovedIn = true;
		}
			
		logger.debug("-addLinesToPackingNote. stdDelLines="+ stdDelLines);
		
		if (stdDelLines != null) {
			// The list is consumed from the front, and the merge loop below also removes every
			// later line with the same product, size and finishing method, so each product
			// combination yields one packing note line and the caller's list is empty afterwards.
			while(stdDelLines.size() > 0) {
				StandardDeliveryLine stdDelHistLine = (StandardDeliveryLine)stdDelLines.get(0);
				stdDelLines.remove(0);
				
				logger.debug("--addLinesToPackingNote.stdDelHistLine.getTemporaryDeliveryStops()=" + stdDelHistLine.getTemporaryDeliveryStops());
					
				// An ignored line records its customer product list ID with the temporary-stop
				// flag, so cleanDVForStoppedSDL can later drop delivery variations for that
				// product. A later active line for the same ID removes the entry again, which
				// means the last line seen for an ID decides.
				if (shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
					logger.debug("---addLinesToPackingNote.shouldIgnoreSDL=" + stdDelHistLine);
					shouldIgnorePLPC.put(new Long(stdDelHistLine.getProductListPerCustomerID()), hasSDLTemporaryStop());
					continue;
				} else {
					if (shouldIgnorePLPC.containsKey(stdDelHistLine.getProductListPerCustomerID()) &&
								!shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
						shouldIgnorePLPC.remove(new Long(stdDelHistLine.getProductListPerCustomerID()));
					}
				}
				
				PackingNoteLine packNoteLine = new PackingNoteLine();
				packNoteLine.setDetPlantProductSettings(false);
				packNoteLine.setProduct(stdDelHistLine.getProductListPerDistrPoint().getProduct());
				packNoteLine.setSizeDefinition(stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition());
				packNoteLine.setFinishingMethod(stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
				packNoteLine.setLocation(stdDelHistLine.getLocation());
				packNoteLine.setRemarkForPackingInstructions(stdDelHistLine.getRemarkForPackingInstructions());
				// Plant-specific product settings are loaded for the distribution point before the
				// cart quantity and amounts are set.
				packNoteLine = pdPackingNoteLine.getProductPlantSettings(trans, packNoteLine, packingNote.getDistributionPoint().getID());
				
				setMaxCartQty(trans, packNoteLine, packingNote);
				
				ProductListPerCustomer plpc = stdDelHistLine.getProductListPerCustomer();
				// When the stop has status 3, the amounts and the weekday use the original date
				// instead of the current delivery date.
				final java.sql.Date dataDelivery = statusMovedIn ? 
						packingNote.getOriginalDate(): packingNote.getDeliveryDate();
				
				boolean delSchemeOk = calculateStdAmounts(trans, packNoteLine, stdDelHistLine,
						dataDelivery,
						packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
				
				int totalAmount = packNoteLine.getStandardAmount();
				
				int dayNR = ABSUtil.getABSDayOfWeek(dataDelivery);
				createPackingNoteLineDetails(packNoteLine, stdDelHistLine, dayNR);
				
				if (hasROUTEOPTTCS) {
					packNoteLine.addStandardDeliveryLine(stdDelHistLine);
				}
				
				// Straight even exchange lines get one scheme record per standard line, with
				// delivered and to-be-delivered set to that line's amount and flagged 'I' for
				// insert.
				if (plpc.isStraightEvenExchange()) {
					pnlds = new PackingNoteLinePerDelScheme();
					pnlds.setPackingNoteLine(packNoteLine);
					pnlds.setDeliveryScheme(stdDelHistLine.getDeliveryScheme());
					pnlds.setStartDate(stdDelHistLine.getDateActive());
					pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
					pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
					pnlds.setDbFlag('I');
					packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
				} else if (createPnlLinePerDelScheme) {
					// A line without a delivery scheme gets no non-exchange scheme record, and
					// only a log entry is written.
					if (stdDelHistLine.getDeliveryScheme()==null) {
						ExceptionHandlerServer.addToLog("PnLinePerDelSchemeNonSee not created because DeliveryScheme is null");
					} else {	
						pnldsNonSee = new PnLinePerDelSchemeNonSee();
						pnldsNonSee.setPackingNoteLine(packNoteLine);
						pnldsNonSee.setDeliveryScheme(stdDelHistLine.getDeliveryScheme());
						pnldsNonSee.setStartDate(stdDelHistLine.getDateActive());
						pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
						pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
						pnldsNonSee.setDbFlag('I');
						packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
					}
				}
				
				// Merge the remaining standard lines for the same product, size and finishing method into this line
				Iterator it = stdDelLines.iterator();
				while(it.hasNext()) {
					StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
					
					if (
							(sdl.getProductListPerDistrPoint().getProduct().getID() == stdDelHistLine.getProductListPerDistrPoint().getProduct().getID() && 
							sdl.getProductListPerDistrPoint().getSizeDefinition().getID() == stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition().getID() && 
							sdl.getProductListPerDistrPoint().getFinishingMethod().getID() == stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod().getID()) 
					) {
							if (shouldIgnoreSDL(sdl, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
								shouldIgnorePLPC.put(new Long(stdDelHistLine.getProductListPerCustomerID()), hasSDLTemporaryStop());
								logger.debug("----addLinesToPackingNote shouldIgnoreSDL=" + stdDelHistLine);
							} else {
								if (packNoteLine.getLocation() == null) {
									packNoteLine.setLocation(sdl.getLocation());
								}
								if (packNoteLine.getRemarkForPackingInstructions() == null) {
									packNoteLine.setRemarkForPackingInstructions(sdl.getRemarkForPackingInstructions());
								}
								// calculateStdAmounts leaves its result in the line's standard
								// amount, so it is reset before each merged line and the result is
								// added to totalAmount; the line only gets the combined total at
								// the end. For example, two schemes giving 12 and 8 set the final
								// standard amount to 20.
								packNoteLine.setStandardAmount(0);
								boolean delSchemeOk1 = calculateStdAmounts(trans, packNoteLine, sdl, dataDelivery,
										packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
								// A zero line is allowed when any of the merged lines has a valid
								// delivery scheme.
								delSchemeOk = delSchemeOk || delSchemeOk1;
								totalAmount += packNoteLine.getStandardAmount();
								
								createPackingNoteLineDetails(packNoteLine, sdl, dayNR);
								if (hasROUTEOPTTCS) {
									packNoteLine.addStandardDeliveryLine(sdl);
								};
								if (plpc.isStraightEvenExchange()) {
									pnlds = new PackingNoteLinePerDelScheme();
									pnlds.setPackingNoteLine(packNoteLine);
									pnlds.setDeliveryScheme(sdl.getDeliveryScheme());
									pnlds.setStartDate(sdl.getDateActive());
									// The per-scheme record takes the amount of this one merged
									// line only, not the running total.
									pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
									pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
									pnlds.setDbFlag('I');
									packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
								} else if (createPnlLinePerDelScheme) {
									pnldsNonSee = new PnLinePerDelSchemeNonSee();
									pnldsNonSee.setPackingNoteLine(packNoteLine);
									pnldsNonSee.setDeliveryScheme(sdl.getDeliveryScheme());
									pnldsNonSee.setStartDate(sdl.getDateActive());
									pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
									pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
									pnldsNonSee.setDbFlag('I');
									packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
								}
							}
							// Merged lines are removed whether they were ignored or used, so a
							// stopped duplicate is never processed again as a line of its own.
							it.remove();
					}
				}
				
				packNoteLine.setStandardAmount(totalAmount);
				// When packers exist and the call comes from the delivery variation form, put-up
				// type 3 is forced. Otherwise it comes from the customer product list.
				if (hasPackers && isCalledFromDeliveryVarForm){
					packNoteLine.setPutUpType(3);
				} else {
					packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, plpc, packNoteLine.getProduct().getID()));
				}
				
				// Straight even exchange, or put-up types 2, 4 and 5, go to packingNoteStr.
				// Everything else goes to packingNote.
				final PackingNote pn = (
						plpc.isStraightEvenExchange() ||
								packNoteLine.getPutUpType() == 2 ||
								packNoteLine.getPutUpType() == 4 ||
								packNoteLine.getPutUpType() == 5)
					? packingNoteStr 
					: packingNote;
				
				// Delivery variations are filtered again for each line because shouldIgnorePLPC
				// grows as lines are read. The result replaces the list that later lines and the
				// variation-only pass use.
				delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPC, delVarLines, packingNote, stdDeliveryID);
				
				// The RQA is read before the line is added so that the stand reduction check can
				// compare it with the value after the add.
				final int previousRQA = getRQA(trans, packNoteLine, pn);
				
				ArrayList currProcessedDelVars = addLineToPackNote(pl, trans, 
						pn, 
						packNoteLine, 
						delVarLines, 
						(delSchemeOk && generateZeroLines), 
						stdDelHistLine.getProductListPerDistrPoint().getRentalQuantity(), 
						firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, false);
				
				checkAndProcessStandReductionForPNL(pl, trans, packNoteLine, pn, previousRQA);
				
				if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
					processedDelVars.addAll(currProcessedDelVars);
					logger.debug("------addLinesToPackingNote processedDelVars="+ processedDelVars);
					
					// Add a delivery scheme line for each processed variation of origin 3 that has a delivery scheme
					Iterator ite = processedDelVars.iterator();
					while (ite.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations)ite.next();
						
						// Only variations of origin 3 with a delivery scheme count. A reason code
						// is accepted when it is absent or when its inventory trigger is not 11.
						if (
								dv.getOrigin() == 3 
								&& (
										(dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11)
											||
										dv.getReasonCode() == null
								)
								&& dv.getDeliveryScheme() != null
						) {
							pnlds = new PackingNoteLinePerDelScheme();
							pnlds.setPackingNoteLine(packNoteLine);
							pnlds.setDeliveryScheme(dv.getDeliveryScheme());
							pnlds.setStartDate(dv.getDeliveryDate());
							pnlds.setDeliveredQty(dv.getAmount());
							pnlds.setToBeDeliveredQty(dv.getAmount());
							pnlds.setDbFlag('I');
							
							logger.debug("---.addLinesToPackingNote dv=" + dv);
							packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);									
						}
					}
				}
				
				checkCOGandSetDelCOGQty(trans, packNoteLine, plpc);
				
			}
		}
		
		// After the standard lines, the delivery variations left over get lines of their own. This
		// part runs only if at least one of them is not a rent quantity update or has an amount of
		// zero or more.
		if (delVarLines != null && delVarLines.size() > 0) {
			//Check if there are rentals to create lines for
			boolean delVarLinesAvailable = false;
			for (Object dv : delVarLines){
				if (!((DeliveryVariations)dv).isUpdateRentQty() || ((DeliveryVariations)dv).getAmount() >= 0){
					delVarLinesAvailable = true;
					break;
				}
			}
			if (delVarLinesAvailable) {
				DeliveryVariations delVarLine = null;
				PackingNoteLine packNoteLine = null;
				ProductListPerCustomer plpc = null;
				
				// With the setting at 1, stopped lines are looked up again for the whole customer,
				// so that variations of stopped products are dropped even when the caller passed
				// no standard lines for them.
				if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
					ArrayList stdDelLinesForStoppedDV = pdStandardDeliveryLine.loadAllActive(trans, stdDeliveryID, packingNote.getDeliveryDate(), packingNote.getCustomer().getID(), true, true );
	
					if (stdDelLinesForStoppedDV != null && stdDelLinesForStoppedDV.size() > 0) {
						Iterator itStoppedDV = stdDelLinesForStoppedDV.iterator();
						
						while (itStoppedDV.hasNext()) {
							StandardDeliveryLine stdDelHistLineStoppedDV = (StandardDeliveryLine)itStoppedDV.next();
							
							if (shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
								logger.debug("--- deliveryVar only.  addLinesToPackingNote.shouldIgnoreSDL=" + stdDelHistLineStoppedDV);
								shouldIgnorePLPCforDV.put(new Long(stdDelHistLineStoppedDV.getProductListPerCustomerID()), hasSDLTemporaryStop());
								continue;
							} else {
								if (shouldIgnorePLPCforDV.containsKey(stdDelHistLineStoppedDV.getProductListPerCustomerID()) &&
											!shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
									shouldIgnorePLPCforDV.remove(new Long(stdDelHistLineStoppedDV.getProductListPerCustomerID()));
								}
							}
						}
					}
					
					delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
				}
				
				logger.debug("-.addLinesToPackingNote.delVarLines="+ delVarLines);
				
				String reference = null;
				// The loop does not remove the head itself. It relies on addLineToPackNote or
				// cleanDVForStoppedSDL taking variations out of delVarLines, and the loop ends
				// only when the list is empty.
				while (delVarLines.size() > 0) {
					delVarLine = (DeliveryVariations)delVarLines.get(0);
					
					packNoteLine = new PackingNoteLine();
					packNoteLine.setDetPlantProductSettings(false);
					packNoteLine.setProduct(delVarLine.getProduct());
					packNoteLine.setSizeDefinition(delVarLine.getSizeDefinition());
					packNoteLine.setFinishingMethod(delVarLine.getFinishingMethod());
					packNoteLine.setLocation(null);
					packNoteLine.setRemarkForPackingInstructions(null);
					packNoteLine = pdPackingNoteLine.getProductPlantSettings(trans, packNoteLine, packingNote.getDistributionPoint().getID());
					
					setMaxCartQty(trans, packNoteLine, packingNote);
					
					packNoteLine.setStandardAmount(0);
					packNoteLine.setDeliveredAmount(0);
					packNoteLine.setReasonCode(delVarLine.getReasonCode());
					
					reference = delVarLine.getReference();

					// plpc may be null here, which is why the straight even exchange check below
					// is guarded.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
							packingNote.getDeliveryDate(),
							packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), 
							packNoteLine.getProduct().getID(), 
							packNoteLine.getSizeDefinition().getID(),
			        		packNoteLine.getFinishingMethod().getID());
					
					logger.debug("-.addLinesToPackingNote.plpc="+ plpc);

					if (hasPackers && isCalledFromDeliveryVarForm){
						packNoteLine.setPutUpType(3);
					} else {
						packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, plpc, packNoteLine.getProduct().getID()));
					}

					final PackingNote pn = ((plpc != null && plpc.isStraightEvenExchange()) || 
							packNoteLine.getPutUpType() == 2 ||
							packNoteLine.getPutUpType() == 4 ||
							packNoteLine.getPutUpType() == 5)
						? packingNoteStr 
						: packingNote;

					delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
					
					final int previousRQA = getRQA(trans, packNoteLine, pn);
					ArrayList currProcessedDelVars = addLineToPackNote(pl, trans,
							pn, 
							packNoteLine, 
							delVarLines, 
							generateZeroLines, 
							getAllRentalQtyFromAllPLPDForPLPC(trans, plpc), 
							firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, true);
					
					checkAndProcessStandReductionForPNL(pl, trans, packNoteLine, pn, previousRQA);
					
					if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
						processedDelVars.addAll(currProcessedDelVars);
						
						logger.debug("--.addLinesToPackingNoteprocessedDelVars="+ processedDelVars);

						// Add a delivery scheme line for each processed variation of origin 3 that has a delivery scheme
						Iterator ite = processedDelVars.iterator();
						while (ite.hasNext()) {
							DeliveryVariations dv = (DeliveryVariations)ite.next();
							
							if (
									dv.getOrigin() == 3 
									&& (
											(dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11)
												||
											dv.getReasonCode() == null
									)
									&& dv.getDeliveryScheme() != null
							) {
								pnlds = new PackingNoteLinePerDelScheme();
								pnlds.setPackingNoteLine(packNoteLine);
								pnlds.setDeliveryScheme(dv.getDeliveryScheme());
								pnlds.setStartDate(dv.getDeliveryDate());
								pnlds.setDeliveredQty(dv.getAmount());
								pnlds.setToBeDeliveredQty(dv.getAmount());
								pnlds.setDbFlag('I');
								
								logger.debug("---.addLinesToPackingNote dv=" + dv);
								packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);									
							}
						}
					}
				}
			}
		}
		
		
		// Add a line for the product of plpcCreator
		if (plpcCreator != null) {
			DeliveryVariations delVarLine = null;
			
			PackingNoteLine packNoteLine = null;
			packNoteLine = new PackingNoteLine();
			packNoteLine.setDetPlantProductSettings(false);
			packNoteLine.setProduct(plpcCreator.getProduct());
			packNoteLine.setSizeDefinition(plpcCreator.getSizeDefinition());
			packNoteLine.setFinishingMethod(plpcCreator.getFinishingMethod());
			packNoteLine.setLocation(null);
			packNoteLine.setRemarkForPackingInstructions(null);
			packNoteLine = pdPackingNoteLine.getProductPlantSettings(trans, packNoteLine, packingNote.getDistributionPoint().getID());
			
			setMaxCartQty(trans, packNoteLine, packingNote);
			
			packNoteLine.setStandardAmount(0);
			packNoteLine.setDeliveredAmount(0);

			if (hasPackers && isCalledFromDeliveryVarForm){
				packNoteLine.setPutUpType(3);
			} else {
				packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, plpcCreator, packNoteLine.getProduct().getID()));
			}
			
			// This is the same routing as above, written with the condition negated.
			final PackingNote pn = (!plpcCreator.isStraightEvenExchange() && 
					packNoteLine.getPutUpType() != 2 &&
					packNoteLine.getPutUpType() != 4 && 
					packNoteLine.getPutUpType() != 5)
				? packingNote
				: packingNoteStr;

			delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
			
			final int previousRQA = getRQA(trans, packNoteLine, pn);
			ArrayList currProcessedDelVars = addLineToPackNote(pl, trans,
					pn, 
					packNoteLine, 
					delVarLines, 
					generateZeroLines, 
					getAllRentalQtyFromAllPLPDForPLPC(trans, plpcCreator), 
					firstDeliveryOfWeek, lastDeliveryOfWeek, plpcCreator, true);
			
			checkAndProcessStandReductionForPNL(pl, trans, packNoteLine, pn, previousRQA);
			
			if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
				processedDelVars.addAll(currProcessedDelVars);
			}
			
		};
		
		
		
		logger.debug("----.addLinesToPackingNote processedDelVars="+ processedDelVars);
		return processedDelVars;
	}

  private ArrayList cleanDVForStoppedSDL (Transaction trans, HashMap shouldIgnorePLPC,
      ArrayList delVarLines, PackingNote packingNote, long stdDeliveryID) {

    if(delVarLines == null || delVarLines.size() == 0 ) {
      return delVarLines;
    }

    // Filtering happens only when the setting equals 1; any other value returns the lines
    // unchanged.
    if(settingALWAYSCONSIDERDELSTOPCPL == 1) {

      try {
        ArrayList<ProductListPerCustomer> plpcList   = new ArrayList<>();
        ProductListPerCustomer plpc                  = null;

        Stop packingNoteStop = packingNote.getStop();
        boolean existsManualRouteStop = false;
        // A manual stop for the route stop is only looked up when the packing note has a stop with
        // a route stop and a route control; otherwise it stays false.
        if (packingNoteStop != null && packingNoteStop.getRouteStop()!= null && packingNote.getRouteControl() != null)
          existsManualRouteStop = pdStop.existsManualStopForRouteStop(trans, packingNoteStop.getRouteStop().getID(), packingNote.getRouteControl().getID());
        // A manual stop is a stop with no route stop, or one whose route stop has a manual stop,
        // and whose status is 0 or 3; when it holds, the temporary-stop map is not consulted.
        boolean hasPackingNoteManualStop =
            (packingNoteStop != null
                    && (packingNoteStop.getRouteStop() ==null || existsManualRouteStop)
                    && (packingNoteStop.getStatus() == 0
                       || packingNoteStop.getStatus() == 3));

        Iterator itDVStop = delVarLines.iterator();
        while(itDVStop.hasNext()) {
          DeliveryVariations dv = (DeliveryVariations) itDVStop.next();

          plpc = null;
          // Lines of the same product, size and finishing method reuse one loaded PLPC instead of
          // querying again; a PLPC whose size is the star size matches any size.
          for(ProductListPerCustomer plpcIter : plpcList) {
            if(plpcIter.getProduct().getID() == dv.getProduct().getID() &&
                (plpcIter.getSizeDefinition().getID() == dv.getSizeDefinition().getID() || plpcIter.getSizeDefinition().getID() == starSizeID) &&
                plpcIter.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
              plpc = plpcIter;
              break;
            }
          }

          if(plpc == null) {
                // A null result is not cached, so a line without a PLPC is looked up again for
                // each later line with the same keys.
                plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans,
                    packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(),
                    dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc != null) {
              plpcList.add(plpc);

            }
          } //if(plpc == null)

            logger.debug("-----.addLinesToPackingNote settingALWAYSCONSIDERDELSTOPCPL=" +
                settingALWAYSCONSIDERDELSTOPCPL);

          boolean ignorePLPC = false;
          // disregard the stops on PLPC, if the packing note has a manual stop
          if (! hasPackingNoteManualStop) {
            // With no PLPC the map is probed with -1; no entry for a key leaves the line kept
            // unless the SDL check below removes it.
            Boolean hasSDLTemporaryStop = (Boolean) shouldIgnorePLPC.get(plpc != null ? plpc.getID(): -1L);
            if (hasSDLTemporaryStop != null) {
                ignorePLPC = hasSDLTemporaryStop.booleanValue();
            }
          }

          // A line is dropped when its PLPC is flagged as temporarily stopped or the standard
          // delivery line is only inactive on the original date.
          if(
              ignorePLPC ||
              pdStandardDeliveryLine.isSDLOnlyNotActive(trans, stdDeliveryID, dv, packingNote.getOriginalDate()) ) {

            logger.debug("------.addLinesToPackingNote remove dv=" + dv);
            // Removing through the iterator keeps the loop valid; the caller's list is changed in
            // place and returned.
            itDVStop.remove();
          }
        } // while(itDVStop.hasNext())
      }
      catch (ServerArchipelException sae) {
        // A failure only gets logged, so lines already removed stay removed and the rest are kept
        // unfiltered.
        ExceptionHandlerServer.addToLogOnly(sae.getMessage());
      }
    }

    return delVarLines;
  }

  public int getAllRentalQtyFromAllPLPDForPLPC (
      Transaction trans, ProductListPerCustomer plpc) throws ServerArchipelException {
    ArrayList plpds = null;
    int rentQty     = 0;

    // A PLPC without product, size or finishing method counts as no rental, not as an error.
    if (plpc == null || plpc.getProduct() == null || plpc.getSizeDefinition()== null || plpc.getFinishingMethod() == null )   {
      return 0;
    }

    plpds = pdProductListPerDistributionPoint.getAllPLPDP(trans, plpc.getCustomerID(),
      plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());

    if (plpds != null) {
      for (Iterator it = plpds.iterator(); it.hasNext();) {
        ProductListPerDistributionPoint plpdp = (ProductListPerDistributionPoint) it.next();

        // The result is the sum of rental quantities over every distribution point of the customer
        // with the same product, size and finishing method.
        rentQty += plpdp.getRentalQuantity();
      }
    }
    return rentQty;
  }

  private boolean hasPackers() {
    boolean hasPackers = false;
    try {
      hasPackers =
          AppServer.getInstance().
              hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PACKERS");
    }
    catch (Exception ex) {
      // Any failure reading the plant or its modules is treated as no packers module.
      hasPackers = false;
    }
    return hasPackers;
  }

  private boolean shouldIgnoreSDL(StandardDeliveryLine stdDelHistLine,
      Date deliveryDate, Date originalDeliveryDate, boolean stopMovedIn) throws ServerArchipelException {

    // The flag is reset first so it only reports a temporary stop found by this call.
    foundSDLTemporaryStop(false);

    // A year-week, week or date stop on the delivery date ignores the line and sets the flag; the
    // scheme checks below never set it.
    if(stdDelHistLine.hasYearWeekStop(deliveryDate) ||
        stdDelHistLine.hasWeekStop(deliveryDate) ||
        stdDelHistLine.hasDateStop(deliveryDate)) {
        foundSDLTemporaryStop(true);
        return true;
    }

    DeliverySchemeProcedures deliverySchemeFactory = new DeliverySchemeProcedures();
    // if the stop was moved -> check on the original day, if the SDL is active
    if(stdDelHistLine.getDeliveryScheme() != null) {
      // When the stop was moved in, the weekday and scheme activity are checked on the original
      // date, not the delivery date.
      if(!isSDLDelivered(stdDelHistLine.getAllAmounts(),
            ABSUtil.getABSDayOfWeek(stopMovedIn ? originalDeliveryDate : deliveryDate ))) {
        return true;
      }
      else if(!DeliverySchemeProcedures.isDeliverySchemeActive(
              stdDelHistLine.getDeliveryScheme(),
              stopMovedIn ? originalDeliveryDate : deliveryDate)) {
        return true;
      }
    }

    return false;
  }

  private ArrayList addLineToPackNote(ProxyCallbackProgressListener pl, Transaction trans, PackingNote packNote,
                                      PackingNoteLine packNoteLine, ArrayList delVarLines,
                                      boolean generateZeroLines,
                                      int rentalAmount,
                                      boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
                                      ProductListPerCustomer plpc, boolean fromDelivVariations)
      throws ServerArchipelException {
      // Same as the full overload with its last argument passed as null.
      return addLineToPackNote(pl, trans, packNote, packNoteLine, delVarLines,
                               generateZeroLines,
                               rentalAmount,
                               firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, fromDelivVariations, null);
  }

	private ArrayList addLineToPackNote(ProxyCallbackProgressListener pl, Transaction trans, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations, String reference)
		throws ServerArchipelException
	{
		this.shortageOverdelivery = 0;
		boolean delAmountFixedDelAdjustCirc = false;
		ProductListPerDistributionPoint plpd = null;
		if (this.hasFixedDeliveryAdjustCirc)
		{
			plpd = this.pdProductListPerDistributionPoint.getPLPD(trans, packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
			delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
		}
		ArrayList processedDelVars = this.calculateReplaceShortageRejectedAmount(packNote, packNoteLine, delVarLines, delAmountFixedDelAdjustCirc);
		processedDelVars.addAll(this.calculateDeliveredAmount(trans, packNote, packNoteLine, delVarLines, plpc));
		// No-charge amounts for earlier rejects and shortages are delivered on top of the
		// calculated amount.
		packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());

		int autoReplaceAmount = 0;
		int soilAmount = this.calculateSoilAmount(processedDelVars);
		int heavyAndCleanAmount = this.calculateHeavyAndCleanAmount(processedDelVars);
		int correctLoansAmount = this.calculateAmountForLoanCorrection(processedDelVars);

		try
		{
			// Without a valid product list the line is not delivered; codes are loaded only so the
			// warning can show them.
			if (plpc == null)
			{
				if (!fromDelivVariations)
				{
					if (packNoteLine.getProduct().getCode() == null || packNoteLine.getProduct().getCode().equals(""))
					{
						this.pdProduct.loadInfo(trans, packNoteLine.getProduct());
					}
					if (packNoteLine.getSizeDefinition().getCode() == null || packNoteLine.getSizeDefinition().getCode().equals(""))
					{
						this.pdSizeDefinition.loadInfo(trans, packNoteLine.getSizeDefinition());
					}
					if (packNoteLine.getFinishingMethod().getCode() == null || packNoteLine.getFinishingMethod().getCode().equals(""))
					{
						this.pdFinishingMethod.loadInfo(trans, packNoteLine.getFinishingMethod());
					}
					if (pl != null)
					{
						pl.setWarningMessage("\t\t" + this.res.getString("No_valid_Product_List") + " " + packNoteLine.getProduct().getCode() + " " + this.res.getString("_Size_Definition_") + " " + packNoteLine.getSizeDefinition().getCode() + " " + this.res.getString("_Finishing_Method_") + " " + packNoteLine.getFinishingMethod().getCode());
					}
				}

				// Soil counted for a product no longer on the list is booked as returned on the
				// old list entry, and only soil count variations of subtype 1 are returned, marked
				// as processed only.
				if (soilAmount != 0)
				{
					ProductListPerCustomer oldPLPC = this.pdProductListPerCustomer.getOldProductListPerCustomer(trans, packNote.getDeliveryDate(), packNote.getDistributionPoint().getDepartment().getCustomer().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
					if (oldPLPC != null)
					{
						this.pdProductListPerCustomer.lockAndGetUpdateInfo(trans, oldPLPC);
						oldPLPC.setQuantityReturned(oldPLPC.getQuantityReturned() + soilAmount);
						this.pdProductListPerCustomer.storeInfo(trans, oldPLPC);
						ArrayList result = new ArrayList<>();
						for (Iterator it = processedDelVars.iterator(); it.hasNext();)
						{
							DeliveryVariations delVar = (DeliveryVariations) it.next();
							if (delVar.getOrigin() == 1 && delVar.getSoilCountSubType() == 1)
							{
								delVar.setOnlyProcessed(true);
								result.add(delVar);
							}
						}
						return result;
					}
					else if (pl != null && !fromDelivVariations)
					{
						pl.setWarningMessage("\t\t\t" + this.res.getString("No_Old_Product_List"));
					}
				}

				// Lines built from delivery variations go on without a product list; other lines
				// stop here with nothing processed.
				if (!fromDelivVariations) return new ArrayList<>();
			}

			this.createDelVarForRQA = false;
			boolean allUpdateRentQtyAndNegative = false;
			// This flag only matters when there is no soil, loan correction or heavy-and-clean
			// amount: it records whether every variation is a rent quantity update of zero or
			// less.
			if ((soilAmount + correctLoansAmount + heavyAndCleanAmount) == 0)
			{
				Iterator it = processedDelVars.iterator();
				allUpdateRentQtyAndNegative = true;
				while (it.hasNext() && allUpdateRentQtyAndNegative)
				{
					DeliveryVariations dv = (DeliveryVariations) it.next();
					if (!(dv.isUpdateRentQty() && dv.getAmount() <= 0))
					{
						allUpdateRentQtyAndNegative = false;
					}
				}
			}
			int processedDelVarsBefSize = processedDelVars.size();

			int addToVarAmount = 0;
			if (this.rentalqtyadjsplitup && !this.settlementActive)
			{
				addToVarAmount = plpc != null ? this.processRentalQuantityAdjustmentsSplitUp(trans, soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc, delAmountFixedDelAdjustCirc) : 0;
			}
			else
			{
				addToVarAmount = plpc != null ? this.processRentalQuantityAdjustments(trans, soilAmount + correctLoansAmount + heavyAndCleanAmount, packNote, packNoteLine, processedDelVars, plpc, delAmountFixedDelAdjustCirc): 0;
			}
			int calculatedDeliveredAmount = 0;
			// Only when a manual amount is set (-999 means none) and delivery falls short of
			// standard plus manual, the line is raised to that total; the old delivered amount
			// minus extra delivery is kept so the shortfall can be booked as a variation below.
			if (this.hasRelatedLoanBilling && packNoteLine.getManualAmount() != -999 && this.settingAlwaysDeliverManualDV == 1 && packNoteLine.getDeliveredAmount() < packNoteLine.getStandardAmount() + packNoteLine.getManualAmount())
			{
				calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getExtraDelivery();
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount());
			}
			// With fixed delivery and circulation adjustment, delivery is reset to the standard
			// amount plus any positive extra delivery, and calculatedDeliveredAmount becomes the
			// offset from standard, so a negative value means less than standard was due.
			if (delAmountFixedDelAdjustCirc)
			{
				if (calculatedDeliveredAmount == 0)
				{
					calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount();
				}
				else
				{
					calculatedDeliveredAmount -= packNoteLine.getStandardAmount();
				}
				packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + (packNoteLine.getExtraDelivery() > 0 ? packNoteLine.getExtraDelivery() : 0));
			}
			// An outstanding amount means nothing is delivered or due on this line.
			if (this.isOutstandingAmount(processedDelVars))
			{
				packNoteLine.setDeliveredAmount(0);
				packNoteLine.setToBeDeliveredAmount(0);
			}

			// Auto replacement applies for frequencies 0 and 1 always, 2 only on the first and 3
			// only on the last delivery of the week.
			if (plpc != null && plpc.getSrcMethod() != 0 && (plpc.getSrcFrequency() == 0 || plpc.getSrcFrequency() == 1 || plpc.getSrcFrequency() == 2 && firstDeliveryOfWeek || plpc.getSrcFrequency() == 3 && lastDeliveryOfWeek))
			{
				switch (plpc.getSrcMethod())
				{
					case 1:
						// Percentage of soil count, rounded up: 15% of 13 soiled gives 1.95, so 2.
						autoReplaceAmount = (int) ABSUtil.roundUp(plpc.getSrcPercentageSoilCount() * soilAmount / 100.0f);
						break;
					case 2:
						autoReplaceAmount = (int) ABSUtil.roundUp(plpc.getSrcPercentageInventory() * rentalAmount / 100.0f);
						break;
					case 3:
						autoReplaceAmount = plpc.getSrcQuantity();
						break;
				}
			}
			packNoteLine.setAutoReplacementQty(autoReplaceAmount);

			int delAmount = packNoteLine.getDeliveredAmount();
			// Replacement quantity is added to the delivery only when the product list says so; it
			// is always recorded on the line.
			if (plpc != null && plpc.isDeliverReplaceQty())
			{
				delAmount += autoReplaceAmount;
			}

			int notMultipleAmount = delAmount;
			int roundedAmount = 0;
			boolean createVar = true;

			if (delAmount > 0)
			{
				int stdPackAmount = packNoteLine.getBundleQty();
				if (stdPackAmount > 1 && packNote.getDistributionPoint().getDepartment().isStandardPackAmount())
				{
					// Rounds up to a whole bundle: with bundle size 10 and 23 wanted, 30 is
					// delivered and roundedAmount is 23 - 30 = -7.
					delAmount = (int) ABSUtil.getMultipleOfBiggerThan(stdPackAmount, delAmount);
				}
				roundedAmount = notMultipleAmount - delAmount;
				createVar = this.delVarForBundleRounding;
				if (calculatedDeliveredAmount < 0)
				{
					// A negative offset from fixed delivery always produces a variation; if
					// rounding variations are on it is added to the rounding difference, otherwise
					// it replaces it.
					roundedAmount = createVar ? roundedAmount + calculatedDeliveredAmount : calculatedDeliveredAmount;
					createVar = true;
					// Anyway create a delivery variation for the difference.
				}
			}
			else if (delAmount < 0)
			{
				// When the negative amount equals what the rental quantity adjustment already
				// covers, no further rounding variation is needed.
				if (delAmount != addToVarAmount)
				{
					roundedAmount = delAmount;
					if (calculatedDeliveredAmount != 0)
					{
						roundedAmount = calculatedDeliveredAmount;
						if (roundedAmount > 0)
						{
							createVar = false;
						}
					}
					if (delAmountFixedDelAdjustCirc)
					{
						delAmount = packNoteLine.getStandardAmount();
					}
				}
			}

			boolean pnlNeedsToBeAdded = false;
			// The line is kept only if no variations were dropped, or some remain, or every
			// dropped one was a negative rent quantity update; it must also be forced by the
			// product list, be an allowed zero line with no negative no-charge amounts, or have a
			// positive amount.
			if ((processedDelVarsBefSize <= processedDelVars.size() || (processedDelVarsBefSize > processedDelVars.size() && (processedDelVars.size() > 0 || allUpdateRentQtyAndNegative))) && ((plpc != null && plpc.isCreatePackingNote()) || (generateZeroLines && delAmount >= 0 && packNoteLine.getNoChargePrevRejected() >= 0 && packNoteLine.getNoChargePrevShortage() >= 0) || delAmount > 0))
			{
				packNoteLine.setDeliveredAmount(delAmount);
				packNoteLine.setToBeDeliveredAmount(delAmount);
				packNoteLine.setVariationAmount(notMultipleAmount - packNoteLine.getStandardAmount());
				pnlNeedsToBeAdded = true;
			}

			// Order a variation for bundle size rounding.
			// If variation is caused by rounding differences, no additional variations will be generated (variations can only be generated from delivery variations entries): so make a new entry.
			if (roundedAmount != 0 && createVar && (soilAmount + correctLoansAmount + addToVarAmount + heavyAndCleanAmount > 0 || addToVarAmount == 0) && !this.createDelVarForRQA)
			{
				DeliveryVariations delVars = new DeliveryVariations();
				delVars.setID(-1L);
				delVars.setAmount(roundedAmount);
				delVars.setCauseNote(packNote);
				delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
				delVars.setDistributionPoint(packNote.getDistributionPoint());
				delVars.setProduct(packNoteLine.getProduct());
				delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
				delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
				delVars.setFixedAmount(false);
				delVars.setOrigin(4);
				delVars.setPackingNote(null);
				delVars.setProcessed(false);
				if (packNoteLine.getReference() == null)
				{
					delVars.setReference(reference);
				}
				else
				{
					delVars.setReference(packNoteLine.getReference());
				}
				delVars.setReasonCode(packNoteLine.getReasonCode());

				processedDelVars.add(delVars);
			}
			else if (delAmount < 0)
			{
				int processedAmount = 0;
				int unprocessedAmount = 0;

				for (Iterator<DeliveryVariations> processedDeliveryVariationsIterator = processedDelVars.iterator(); processedDeliveryVariationsIterator.hasNext();)
				{
					DeliveryVariations processedDeliveryVariations = processedDeliveryVariationsIterator.next();
					if (processedDeliveryVariations.isProcessed())
					{
						processedAmount += processedDeliveryVariations.getAmount();
					}
					else
					{
						unprocessedAmount += processedDeliveryVariations.getAmount();
					}
				}

				// Processed amounts minus unprocessed ones give the quantity still to carry
				// forward; it is spread over cloned negative variations below, and any variation
				// still reached after it hits zero is left out.
				int toBeProcessed = processedAmount - unprocessedAmount;
				ArrayList<DeliveryVariations> preservedDeliveryVariations = new ArrayList<>();
				for (Iterator<DeliveryVariations> processedDeliveryVariationsIterator = processedDelVars.iterator(); processedDeliveryVariationsIterator.hasNext();)
				{
					DeliveryVariations processedDeliveryVariations = processedDeliveryVariationsIterator.next();
					if (this.hasRelatedLoanBilling && !processedDeliveryVariations.isUpdateRentQty() && processedDeliveryVariations.getOrigin() != 1 && processedDeliveryVariations.getAmount() < 0 && toBeProcessed != 0)
					{
						// The copy gets a new ID of -1 and origin 4 so it is stored as a new
						// unprocessed variation for the next day, leaving the processed original
						// as it is.
						DeliveryVariations processedDeliveryVariationsClone = (DeliveryVariations) processedDeliveryVariations.makeCopy();
						processedDeliveryVariationsClone.setID(-1L);
						processedDeliveryVariationsClone.setCauseNote(packNote);
						processedDeliveryVariationsClone.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
						processedDeliveryVariationsClone.setFixedAmount(false);
						processedDeliveryVariationsClone.setOrigin(4);
						processedDeliveryVariationsClone.setPackingNote(null);
						processedDeliveryVariationsClone.setProcessed(false);
						if (processedDeliveryVariationsClone.getReference() == null)
						{
							processedDeliveryVariationsClone.setReference(reference);
						}

						// Amounts are negative here, so a larger toBeProcessed means less remains
						// than this clone holds; the clone is cut to the remainder. Example:
						// toBeProcessed -3, clone -5 gives a clone of -3 and nothing left.
						if (toBeProcessed > processedDeliveryVariationsClone.getAmount())
						{
							processedDeliveryVariationsClone.setAmount(toBeProcessed);
							toBeProcessed = 0;
						}
						else
						{
							toBeProcessed -= processedDeliveryVariationsClone.getAmount();
						}

						preservedDeliveryVariations.add(processedDeliveryVariationsClone);
					}
				}

				processedDelVars.addAll(preservedDeliveryVariations);
			}

			// Rental quantity adjustment for fixed delivery
			if (delAmountFixedDelAdjustCirc)
			{
				int M_SoilCount = 0;
				int M_OutstandingLoans = 0;
				int M_ShortageOverDelivery = 0;
				long delVarId = -1;
				// Only variations already stored (positive ID) count; the last stored ID is passed
				// on.
				for (DeliveryVariations delVar : (ArrayList<DeliveryVariations>) processedDelVars)
				{
					if (delVar.getID() > 0)
					{
						if (delVar.getOrigin() == 1 || (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11))
						{
							M_SoilCount += delVar.getAmount();
						}
						if (delVar.getAmount() < 0 && (delVar.getReasonCode() == null || delVar.getReasonCode().getInventoryTrigger() != 11))
						{
							M_OutstandingLoans += -delVar.getAmount();
						}
						if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty())
						{
							M_ShortageOverDelivery = delVar.getAmount();
						}
						delVarId = delVar.getID();
					}
				}
				// Loans set against the soil count can never exceed it, so the quantity passed on,
				// soil count minus loans, is never negative.
				if (M_OutstandingLoans > M_SoilCount)
				{
					M_OutstandingLoans = M_SoilCount;
				}
				this.processRQAFixedDelivery(trans, pl, packNote, packNoteLine, M_SoilCount - M_OutstandingLoans, plpd, delVarId);
			}

			packNoteLine.getProduct().setRecordPassiveStock(this.pdProduct.isRecordPassiveStock(trans, packNoteLine.getProduct().getID()));
			// This setting decides which lines keep a pre-filled delivered amount; 0 clears unique
			// pool items and stock-picked passive stock merchandise.
			if (this.fillDeliveredAmount == 0)
			{
				if (packNoteLine.getProduct().isUniquePoolItem() || (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && this.settingForcePickingFromStock == 1))
				{
					packNoteLine.setDeliveredAmount(0);
				}

			}
			else if (this.fillDeliveredAmount == 1)
			{
				if (packNoteLine.getProduct().isUniquePoolItem())
				{
					if (plpc != null)
					{
						if (plpc.isCodeUniquely())
						{
							packNoteLine.setDeliveredAmount(0);
						}
						else
						{
							packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
							//don't deliver 0 amount:
							packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() <= 0 && packNote.getOrigin() != 3 ? 0 : packNoteLine.getDeliveredAmount());
						}
					}
				}
				else if (packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() && this.settingForcePickingFromStock == 1)
				{
					packNoteLine.setDeliveredAmount(0);
				}
			}
			else if (this.fillDeliveredAmount == 2)
			{
				packNoteLine.setDeliveredAmount(0);
			}
			else if (this.fillDeliveredAmount == 3)
			{
				if (packNoteLine.getProduct().isUniquePoolItem())
				{
					packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
				}
				if (packNoteLine.getProduct().isPack())
				{
					packNoteLine.setDeliveredAmount(0);
				}
			}

			// Other delivered qty:
			if (this.hasOrderBasedSortingModule)
			{
				if (packNoteLine.getProduct().getTypeOfMerchandise() == 2)
				{
					// The plant department code is compared in upper case, so its case does not
					// matter.
					if (packNote.getPlantDepartment().getCode().toUpperCase().equals("METRIC"))
					{
						packNoteLine.setDeliveredAmount(0);
					}
				}
			}

			if ((this.fillDeliveredAmount == 0 || this.fillDeliveredAmount == 1) && this.hasUniqueBundles && packNoteLine.getProduct().isUniquePoolItem() && (packNoteLine.getProduct().isPack() || packNoteLine.getProduct().getPackingAmount() > 1))
			{
				packNoteLine.setDeliveredAmount(0);
			}

			this.checkCOGandSetDelCOGQty(trans, packNoteLine, plpc);

			if (pnlNeedsToBeAdded)
			{
				this.addOrChangeExistingPNL(packNote, packNoteLine);
			}
			else if (processedDelVars.size() > 0)
			{
				for (Object delVarRS : processedDelVars)
				{
					DeliveryVariations delVar = (DeliveryVariations) delVarRS;
					if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2 || delVar.getSoilCountSubType() == 3))
					{
						delVar.setPackingNote(null);
					}
				}
			}

			return processedDelVars;
		}

		catch (ProcessCancelledException pce)
		{
			throw pce;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex, this.res.getString("Packing_note"), this.session);
		}
		// Reached only after the handler returns from another exception; callers then get null,
		// not a list.
		return null;
	}

	/**
	 * Processes the rental quantity adjustments among the open delivery variations
	 * of a packing note line and returns the total adjusted rental quantity.
	 * @throws ServerArchipelException 
	 */
	public int processRentalQuantityAdjustments(Transaction trans
										   , int soilAmount
										   , PackingNote packNote
										   , PackingNoteLine packNoteLine
										   , ArrayList processedDelVars //open delivery variations
										   , ProductListPerCustomer plpc
										   , boolean delAmountFixedDelAdjustCirc) throws ServerArchipelException 
	{
		// Keep track of the DeliveryVariations with the same reasoncode, and with
		// the same adjustment reason
		
		if (processedDelVars == null || processedDelVars.size() == 0)
			return 0;
		
		int rentalQuantityAmount = 0;
		ReasonCode negReasonCode = null;
		ReasonCode negAdjustmentReasonCode = null;
		String negReference = null;
		ReasonCode posReasonCode = null;
		ReasonCode posAdjustmentReasonCode = null;
		String posReference = null;
		int posAmount = 0;
		Date chargeStartDate = null;
		PlantDepartment pd = null;
		
		// Without LLG the open variations are first put into the order of
		// MyNegativeRQADeliveryVariationsComparator; the first-found negative and largest-first
		// positive picks below depend on that order.
		if (!forCompanyLLG)
			Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
		
		Iterator it = processedDelVars.iterator();
		DeliveryVariations delVarFound = null;
		ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<DeliveryVariations>();
		ArrayList negDelVars = new ArrayList();
		while (it.hasNext())
		{
			DeliveryVariations delVar = (DeliveryVariations) it.next();

			// Variations that do not update the rental quantity, are added to an existing packing
			// note, or are non-negative while related loan billing exists take no part in the
			// adjustment total.
			if (!delVar.isUpdateRentQty() || delVar.isAddToExistingPN()
				|| (hasRelatedLoanBilling && delVar.getAmount() >= 0))
			{
				// Not a rental quantity adjustment: keep soil count variations
				// (origin 1) and variations with inventory trigger 11 apart
				if (delVar.getOrigin() == 1
					|| (delVar.getReasonCode() != null
						&& delVar.getReasonCode().getInventoryTrigger() == 11))
					soilCountDelVars.add(delVar);
				continue;
			}
			// Net adjustment over all qualifying variations, e.g. -5, -3 and +2 give -6; a net of
			// zero returns 0 before anything is stored.
			rentalQuantityAmount += delVar.getAmount();
			
			if (delVar.getAmount() < 0)
			{
				negDelVars.add(delVar);
				if (negAdjustmentReasonCode == null)
				{
					// Take the first adjustmentReason for the complete delivery variation
					negAdjustmentReasonCode = delVar.getAdjustmentReason();
					negReasonCode = delVar.getReasonCode();
					negReference = delVar.getReference();
					delVarFound = delVar;
				}
				if (delVar.getChargeStartDate() != null)
					chargeStartDate =
						ABSUtil.getMaxDateAcceptNull(
							chargeStartDate,
							delVar.getChargeStartDate());
			}

			// Only the first positive variation is taken, because posAdjustmentReasonCode stays
			// null only until then; delVarFound then points to it even when a negative was found
			// earlier.
			if (posAdjustmentReasonCode == null
				&& delVar.getAmount() > 0
				&& posAmount < delVar.getAmount())
			{
				posAdjustmentReasonCode = delVar.getAdjustmentReason();
				posReasonCode = delVar.getReasonCode();
				posReference = delVar.getReference();
				posAmount = delVar.getAmount();
				delVarFound = delVar;
			}

			if (pd == null && delVar.getPlantDepartment() != null)
				pd = delVar.getPlantDepartment();
		}
		if (rentalQuantityAmount == 0)
			return 0;
		
		int addToVarAmount = 0;
		int quantity = 0;
		DeliveryVariations delVars = new DeliveryVariations();

		if(rentalQuantityAmount < 0)
		{
			
			// With nothing soiled and a soil count method in use, the adjustments leave the list
			// and their total is taken off the delivered amount, e.g. delivered 10 and removed -4
			// gives 14.
			if(soilAmount == 0 && plpc.getSoilCountMethod()>0)
			{
				int qtyRemoved = 0;
				Iterator it1 = processedDelVars.iterator();
				while (it1.hasNext())
				{
					DeliveryVariations delVar = (DeliveryVariations) it1.next();			
								
					// Remove the rental quantity adjustments, except soil count
					// variations of sub type 1, 4 or 5
					if ((delVar.getOrigin() == 1
						&& (delVar.getSoilCountSubType() == 1
							|| delVar.getSoilCountSubType() == 4
							|| delVar.getSoilCountSubType() == 5))
							|| !delVar.isUpdateRentQty()
							|| delVar.isAddToExistingPN()
							|| (hasRelatedLoanBilling && delVar.getAmount() >= 0))
						continue;
	
					qtyRemoved += delVar.getAmount();
					// Removes through the iterator, so processedDelVars can be changed while it is
					// walked.
					it1.remove();
				}
				packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount()-qtyRemoved);
				rentalQuantityAmount -= qtyRemoved;
				// The COG quantity follows the delivered amount only when it was already positive.
				if (packNoteLine.getDeliveredCogQty() > 0)
					packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
				
				// If the removed variations made up the whole net adjustment, the removed total is
				// returned and nothing is stored.
				if (rentalQuantityAmount==0) return qtyRemoved;
			}
			if(soilAmount == 0 && plpc.getSoilCountMethod()==0)
				quantity = rentalQuantityAmount;
			else if(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage()>= 0)
			{
				addToVarAmount = soilAmount + rentalQuantityAmount
				+ packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
				quantity = rentalQuantityAmount;
				packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount
					 + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
			}
			else if ((soilAmount > rentalQuantityAmount && rentalQuantityAmount >= 0) ||
				(soilAmount+rentalQuantityAmount > 0 && rentalQuantityAmount<0))
			{
				quantity = rentalQuantityAmount;
				packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount
					+ packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
			} else // negative adjustment exceeds the soil amount: register the remainder as new variations
			{
				// The negative adjustment exceeds what is soiled, so only the soil amount is taken
				// now and the rest is carried to a variation delivered one day after the packing
				// note.
				quantity = -soilAmount;	// take the soil amount
				
				if (!hasRelatedLoanBilling)
				{
					delVars.setID(-1);
					// Holds the rest, e.g. soil 3, adjustment -7, no previous rejects or shortages
					// give -4.
					delVars.setAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
					delVars.setCauseNote(packNote);
					delVars.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
					delVars.setDistributionPoint(packNote.getDistributionPoint());
					delVars.setProduct(packNoteLine.getProduct());
					delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
					delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
					delVars.setFixedAmount(false);
					delVars.setOrigin(4);
					delVars.setPackingNote(null);
					delVars.setProcessed(false);
					delVars.setReference(negReference);
					delVars.setReasonCode(negReasonCode);
					delVars.setAdjustmentReason(negAdjustmentReasonCode);
					// The new variation updates the rental quantity only when the first negative
					// variation carried an adjustment reason.
					delVars.setUpdateRentQty((negAdjustmentReasonCode != null));
					delVars.setChargeStartDate(chargeStartDate);
					delVars.setPlantDepartment(pd);
					processedDelVars.add(delVars);
				} else
				{
					// Offset the soil amount against the negative adjustments one by one
					Iterator it2 = negDelVars.iterator();
					// The soil amount is used up against the negative variations in list order;
					// qty holds what is left for the next one.
					int qty = soilAmount;
					DeliveryVariations delVar;
					DeliveryVariations delVarNew;
					ReasonCode adjustmentReasonCode = null;
					ReasonCode reasonCode = null;
					int minNegAmount = 0;
					while (it2.hasNext())
					{
						delVar = (DeliveryVariations) it2.next();
						delVarNew = (DeliveryVariations) delVar.makeCopy();
						delVarNew.setID(-1);
						// Reset for each variation, so every copy keeps only its own charge start
						// date.
						chargeStartDate = null;
						if (delVar.getChargeStartDate() != null)
							chargeStartDate =
								ABSUtil.getMaxDateAcceptNull(
									chargeStartDate,
									delVar.getChargeStartDate());
						delVarNew.setAmount(qty+delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
						delVarNew.setCauseNote(packNote);
						delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(packNote.getDeliveryDate(), 1));
						delVarNew.setFixedAmount(false);
						delVarNew.setOrigin(4);
						delVarNew.setPackingNote(null);
						reasonCode = delVar.getReasonCode();
						adjustmentReasonCode = delVar.getAdjustmentReason();
						minNegAmount = delVar.getAmount();
						delVarNew.setReasonCode(reasonCode);
						delVarNew.setAdjustmentReason(adjustmentReasonCode);
						delVarNew.setProcessed(false);
						delVarNew.setUpdateRentQty(adjustmentReasonCode != null);
						delVarNew.setChargeStartDate(chargeStartDate);
						// Only copies still negative after the offset are added, e.g. qty 3
						// against -2 gives +1 and no copy, leaving qty 1 for the next.
						if (delVarNew.getAmount() < 0)
						{
							reasonCode = null;
							adjustmentReasonCode = null;
							minNegAmount = 0;
							processedDelVars.add(delVarNew);
						}
						if (qty+delVar.getAmount()<=0)
							qty = 0;// the next negative adjustment is offset in full
						else
							qty = qty+delVar.getAmount();
					}
				}
				// Marks that negative adjustments led to new delivery variations.
				createDelVarForRQA = true;
			}
		} 
		else if(rentalQuantityAmount > 0)
		{
			addToVarAmount = rentalQuantityAmount;
			// Without settlement the positive adjustment is kept on the packing note line instead
			// of as a stored adjustment.
			if (!settlementActive)
			{
				packNoteLine.setUpdateRentQty(rentalQuantityAmount);
				packNoteLine.setAdjustmentReason(posAdjustmentReasonCode);
			}
			quantity = rentalQuantityAmount;
		}
		
		long plpdpID;
		plpdpID = pdProductListPerDistributionPoint.getPLPDPID(trans, 
			packNote.getDistributionPoint().getID(), 
			packNoteLine.getProduct().getID(), 
			packNoteLine.getSizeDefinition().getID(), 
			packNoteLine.getFinishingMethod().getID());
		// -1 means no product list entry exists yet for this distribution point, product, size and
		// finishing method.
		if (plpdpID == -1)
		{
			// No PLPDP exists yet for this product: create one, together with
			// its standard delivery lines
			ProductListPerDistributionPoint plpdp =
				new ProductListPerDistributionPoint();
			plpdp.setProduct(packNoteLine.getProduct());
			plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
			plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
			plpdp.setDistributionPoint(packNote.getDistributionPoint());
			plpdp.setOrderingMethod((byte) 2);
			plpdp.setHolydayUsageFactor(100);

			// The new entry goes after the highest count sequence of the distribution point; the
			// value is narrowed to short.
			int seq =
				pdProductListPerDistributionPoint
					.getMaxSequenceForDistributionPoint(
					trans,
					packNote.getDistributionPoint().getID())
					+ 1;
			plpdp.setCountSequence((short) seq);

			pdProductListPerDistributionPoint.create(trans, plpdp);
			plpdpID = plpdp.getID();

			// The product list entry must be created first, since its ID is needed for the
			// standard delivery lines.
			pdStandardDeliveryLine.createNotExistingSDL(
				trans,
				plpdpID,
				packNoteLine.getProduct().getID(),
				packNoteLine.getSizeDefinition().getID(),
				packNoteLine.getFinishingMethod().getID());
		}
		// A negative quantity goes through computeRentalQuantityAdjustments; zero or positive is
		// stored directly, and only when settlement is active.
		if (quantity < 0)
			computeRentalQuantityAdjustments(
				trans, 
				packNote,
				packNoteLine,
				processedDelVars,
				delAmountFixedDelAdjustCirc,
				soilCountDelVars, 
				plpdpID,
				false);
		else if (quantity >= 0)
		{
			if (settlementActive)
			{
				RentalQuantityAdjustment rentalQtyAdjustment =
					new RentalQuantityAdjustment();
				rentalQtyAdjustment.setProductListPerDistributionPoint(
					new ProductListPerDistributionPoint(plpdpID));
				rentalQtyAdjustment.setAdjustmentDate(
					new java.sql.Date(System.currentTimeMillis()));
				rentalQtyAdjustment.setQuantity(quantity);
				if (rentalQuantityAmount < 0)
				{
					rentalQtyAdjustment.setReasonCode(negAdjustmentReasonCode);
					rentalQtyAdjustment.setRemark(negReference);
				}
				else
				{
					rentalQtyAdjustment.setReasonCode(posAdjustmentReasonCode);
					rentalQtyAdjustment.setRemark(posReference);
				}
				rentalQtyAdjustment.setDeliveryVariation(delVarFound);
				// A positive ID means a matching adjustment already exists; the quantity is added
				// to it instead of creating a second record.
				long rqaID = pdRentalQuantityAdjustment.getUnique(trans, rentalQtyAdjustment);
				if (rqaID > 0)
				{
					rentalQtyAdjustment.setID(rqaID);
					pdRentalQuantityAdjustment.loadInfo(trans, rentalQtyAdjustment);
					rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
					rentalQtyAdjustment.setDeliveryVariation(delVarFound);
					if (rentalQuantityAmount < 0)
						rentalQtyAdjustment.setRemark(negReference);
					else
						rentalQtyAdjustment.setRemark(posReference);
					pdRentalQuantityAdjustment.storeInfo(trans, rentalQtyAdjustment);
				} else
				{
					rqaID = pdRentalQuantityAdjustment.create(trans, rentalQtyAdjustment);
				}
				// The line collects the IDs of every adjustment it touched, whether new or
				// updated.
				if (packNoteLine.getRqaIDS() == null)
					packNoteLine.setRqaIDS(new ArrayList());
				packNoteLine.getRqaIDS().add(Long.valueOf(rqaID));
			}
		}
		// Returns the net adjustment left after any soil count removal above.
		return rentalQuantityAmount;
	}

	/**
	 * @return total rental quantity adjustment for the experienced delivery
	 *         variations
	 */
	public int processRentalQuantityAdjustmentsSplitUp(
			Transaction trans,
			int soilAmount,
			PackingNote packNote,
			PackingNoteLine packNoteLine,
			ArrayList processedDelVars,
			ProductListPerCustomer plpc,
			boolean delAmountFixedDelAdjustCirc) throws ServerArchipelException {

		if (processedDelVars == null || processedDelVars.size() == 0) return 0;

		// Sorting first fixes which negative and positive variation supplies the reason code and
		// reference, since the first one found is kept.
		Collections.sort(
				processedDelVars,
				new MyNegativeRQADeliveryVariationsComparator());

		int negrentalQuantityAmount = 0;
		int posrentalQuantityAmount = 0;
		ReasonCode negReasonCode = null;
		String negReference = null;
		ReasonCode posReasonCode = null;
		ReasonCode dvRC = null;
		String posReference = null;
		Date chargeStartDate = null;

		// From all the delivery variations we want to get the one with the
		// adjustment reason and amount for rental quantity adjustments.
		Iterator it = processedDelVars.iterator();
		DeliveryVariations delVarFound = null;
		ArrayList negDelVars = new ArrayList();
		ArrayList soilCountDelVars = new ArrayList();
		while (it.hasNext()) {
			DeliveryVariations delVar = (DeliveryVariations) it.next();
			if (delVar.isUpdateRentQty()) {
				if (delVar.getAmount() < 0) {
					negrentalQuantityAmount = negrentalQuantityAmount + delVar.getAmount();
				}
				if (delVar.getAmount() > 0) {
					posrentalQuantityAmount = posrentalQuantityAmount + delVar.getAmount();
				}
				if (delVar.getAmount() < 0) {
					if (negReasonCode == null) {
						negReasonCode = delVar.getAdjustmentReason();
						negReference = delVar.getReference();
						delVarFound = delVar;
					}
					if (delVar.getChargeStartDate() != null) {
						chargeStartDate = ABSUtil.getMaxDateAcceptNull(
								chargeStartDate,
								delVar.getChargeStartDate());
					}
					negDelVars.add(delVar);
				}
				if (posReasonCode == null) {
					if (delVar.getAmount() > 0) {
						posReasonCode = delVar.getAdjustmentReason();
						posReference = delVar.getReference();
						delVarFound = delVar;
						dvRC = delVar.getReasonCode();
					}
				}
			} else {
				if (delVar.getAmount() > 0 && (delVar.getOrigin() == 1 || (delVar
						.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11))) {
					soilCountDelVars.add(delVar);
				}
			}
		}

		// If no negative or positive rental quantity amount, then there are no
		// related rental quantity adjustments. This might be the case for
		// processedDelVars with only delivery variations generated by soil
		// count.
		if (negrentalQuantityAmount == 0 && posrentalQuantityAmount == 0)
			return 0;

		int quantity = 0;

		// -----------------------------------------------------------------------------
		// Step 1: Generate the negative delivery variation if there is one.
		// -----------------------------------------------------------------------------
		if (negrentalQuantityAmount < 0) {

			// If this plpc has a soil count method, then the delivery
			// variations resulting from soil count will be considered. But if
			// the packingnoteLine is not processed by soil count, then we have
			// to skip the delivery variations related to soil count.
			if (soilAmount == 0) {
				if (plpc.getSoilCountMethod() > 0) {

					int qtyRemoved = 0;
					Iterator it1 = processedDelVars.iterator();
					while (it1.hasNext()) {
						DeliveryVariations delVar = (DeliveryVariations) it1.next();
						// Soil count variations of these subtypes are kept even when this line was
						// not soil counted.
						if (delVar.getOrigin() == 1
								&& (delVar.getSoilCountSubType() == 1
										|| delVar.getSoilCountSubType() == 4
										|| delVar.getSoilCountSubType() == 5)) {
							continue;
						}
						if (!delVar.isUpdateRentQty()) continue;
						// Variations already added to an existing packing note are left in the
						// list and not removed from the delivered amount.
						if (delVar.isAddToExistingPN()) continue;
						if (delVar.getAmount() < 0) {
							qtyRemoved = qtyRemoved + delVar.getAmount();
							it1.remove();
						}
					}

					// qtyRemoved is negative, so this raises the delivered amount by the removed
					// negative variations.
					packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount()
							- qtyRemoved);
					negrentalQuantityAmount = negrentalQuantityAmount - qtyRemoved;
				}
			}

			// The net result adds the soil amount, the negative rental change and the uncharged
			// previous rejected and shortage quantities; e.g. soil 10, change -4 and 1 rejected
			// gives 7, which becomes the variation amount.
			int newDelVar = soilAmount + negrentalQuantityAmount
					+ packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
			if (newDelVar >= 0) {
				quantity = negrentalQuantityAmount;
				packNoteLine.setVariationAmount(newDelVar);
			} else {

				// When the negative change exceeds what was soiled, only the soil amount is booked
				// now and the rest is carried to new variations for the next day.
				quantity = -soilAmount;

				// Carry the remaining negative amounts over to new delivery
				// variations for the day after the delivery date.
				Iterator it2 = negDelVars.iterator();

				// qty holds the soil quantity still available to offset; each old negative
				// variation consumes it, and the remainder never drops below zero.
				int qty = soilAmount;
				while (it2.hasNext()) {
					DeliveryVariations delVar = (DeliveryVariations) it2.next();

					DeliveryVariations delVarNew = (DeliveryVariations) delVar.makeCopy();
					delVarNew.setID(-1);

					// The charge start date is reset per variation so each carried copy keeps only
					// its own date.
					chargeStartDate = null;
					if (delVar.getChargeStartDate() != null) {
						chargeStartDate = ABSUtil.getMaxDateAcceptNull(
								chargeStartDate,
								delVar.getChargeStartDate());
					}

					// Include the not charged previous rejected and shortage
					// quantities.
					delVarNew.setAmount(qty + delVar.getAmount()
							+ packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
					delVarNew.setCauseNote(packNote);
					delVarNew.setDeliveryDate(ABSUtil.getDatePlusDays(
							packNote.getDeliveryDate(),
							1));
					delVarNew.setFixedAmount(false);
					delVarNew.setOrigin(4);
					delVarNew.setPackingNote(null);
					delVarNew.setProcessed(false);
					delVarNew.setChargeStartDate(chargeStartDate);
					// Only a still-negative carried amount is added to processedDelVars, so fully
					// offset variations produce no follow-up.
					if (delVarNew.getAmount() < 0) {
						processedDelVars.add(delVarNew);
					}
					if (qty + delVar.getAmount() <= 0) {
						qty = 0;
					} else {
						qty = qty + delVar.getAmount();
					}
				}

				createDelVarForRQA = true;

				// newDelVar is negative here, so this increases the delivered
				// amount.
				packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - newDelVar);

			}

			// The delivered amount is never below zero.
			if (packNoteLine.getDeliveredAmount() < 0) {
				packNoteLine.setDeliveredAmount(0);
			}

			// The COG quantity follows the delivered amount only when one was already set.
			if (packNoteLine.getDeliveredCogQty() > 0) {
				packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
			}

			// 1. Get the plpdp for the packing note
			long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(
					trans,
					packNote.getDistributionPoint().getID(),
					packNoteLine.getProduct().getID(),
					packNoteLine.getSizeDefinition().getID(),
					packNoteLine.getFinishingMethod().getID());
			// Create the plpdp if it doesn't exist yet.
			if (plpdpID == -1) {
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
				plpdp.setProduct(packNoteLine.getProduct());
				plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
				plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
				plpdp.setDistributionPoint(packNote.getDistributionPoint());
				plpdp.setOrderingMethod((byte) 2);
				plpdp.setHolydayUsageFactor(100);
				int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
						trans,
						packNote.getDistributionPoint().getID());
				plpdp.setCountSequence((short) (seq + 1));
				pdProductListPerDistributionPoint.create(trans, plpdp);
				plpdpID = plpdp.getID();
				pdStandardDeliveryLine.createNotExistingSDL(
						trans,
						plpdpID,
						packNoteLine.getProduct().getID(),
						packNoteLine.getSizeDefinition().getID(),
						packNoteLine.getFinishingMethod().getID());

			}

			// 2. Create the rental quantity adjustments for the current
			// delivery variations.
			computeRentalQuantityAdjustments(
					trans,
					packNote,
					packNoteLine,
					processedDelVars,
					delAmountFixedDelAdjustCirc,
					soilCountDelVars,
					plpdpID,
					true);

		}

		// -----------------------------------------------------------------------------
		// Step 2: Generate the positive delivery variation if there is one.
		// -----------------------------------------------------------------------------
		if (posrentalQuantityAmount > 0) {
			packNoteLine.setUpdateRentQty(posrentalQuantityAmount);

			// Set adjusmentreason deliveryvariations with positive amount.
			packNoteLine.setAdjustmentReason(posReasonCode);

			// Delivery variations for phase in/out products get their rental
			// quantity adjustments directly.
			if (ssDeliveryVarReason != 0 && hasPhaseInOutPlpcModule) {
				long reasonCodePhaseOutID = -1;

				try {
					reasonCodePhaseOutID = HelperService.getIDByCode(
							trans,
							"REASONCODE",
							"PHASEINOUTPRODUCTS",
							"REASONCODE_ID",
							String.valueOf("Y"));
				} catch (ExhaustedResultSetException ex) {
					ExceptionHandlerServer.addToLogOnly(res.getString("msgWarningNoReasonCodePhaseInoutProductToProcessRqa"));

				}

				if (posReasonCode != null && posReasonCode.getID() == reasonCodePhaseOutID || (dvRC != null && dvRC.getID() == reasonCodePhaseOutID)) {

					long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(
							trans,
							packNote.getDistributionPoint().getID(),
							packNoteLine.getProduct().getID(),
							packNoteLine.getSizeDefinition().getID(),
							packNoteLine.getFinishingMethod().getID());

					// Create the plpdp if it doesn't exist yet.
					if (plpdpID == -1) {
						ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
						plpdp.setProduct(packNoteLine.getProduct());
						plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
						plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
						plpdp.setDistributionPoint(packNote.getDistributionPoint());
						plpdp.setOrderingMethod((byte) 2);
						plpdp.setHolydayUsageFactor(100);
						int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
								trans,
								packNote.getDistributionPoint().getID());
						plpdp.setCountSequence((short) (seq + 1));
						pdProductListPerDistributionPoint.create(trans, plpdp);
						plpdpID = plpdp.getID();
						pdStandardDeliveryLine.createNotExistingSDL(
								trans,
								plpdpID,
								packNoteLine.getProduct().getID(),
								packNoteLine.getSizeDefinition().getID(),
								packNoteLine.getFinishingMethod().getID());

					}

					Iterator iter = processedDelVars.iterator();
					while (iter.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations) iter.next();
						if (dv.getReasonCode() != null && dv.getReasonCode().getID() == reasonCodePhaseOutID) {
							createRentalQuantityAdjustment(
									trans,
									plpdpID,
									dv.getAmount(),
									dv.getAdjustmentReason(),
									dv.getReference(),
									dv.getID(),
									dv.getAdjustmentReason() != null
											? dv.getAdjustmentReason().isSampleIssue()
											: false,
									dv.getChargeStartDate(),
									packNote.getDeliveryDate(),
									packNoteLine,
									dv.getOrigin(),
									packNote.getDeliveryDate(),
									packNote.getDeliveryDate(),
									delAmountFixedDelAdjustCirc,
									rentalqtyadjsplitup,
									true,
									0);
						}
					}

				}

			}
		}
		// The result is the net of negative and positive rental changes, not the quantity actually
		// booked.
		return negrentalQuantityAmount + posrentalQuantityAmount;
	}

	/**
	 * Matches the positive soil count delivery variations against the negative
	 * rental quantity delivery variations and creates rental quantity
	 * adjustments for the matched quantities.
	 */
	private void computeRentalQuantityAdjustments(
			Transaction trans,
			PackingNote packNote,
			PackingNoteLine packNoteLine,
			ArrayList processedDelVars,
			boolean delAmountFixedDelAdjustCirc,
			ArrayList<DeliveryVariations> soilCountDelVars,
			long plpdpID,
			boolean rentalqtyadjsplitup) throws ServerArchipelException {

		int scIdx = 0;
		int dvIdx = 0;
		int scQty = 0;
		int dvQty = 0;
		int mQty = 0;
		int alReadyProcessedQuantities = 0;
		boolean soilRead = false;
		boolean dvRead = false;
		DeliveryVariations soilCountDelVar = null;
		DeliveryVariations dv = null;

		ArrayList<DeliveryVariations> onlyPozitiveDelVars = new ArrayList();
		// Sum of the negative soil count amounts.
		int soilnegative = 0;
		for (DeliveryVariations delVar : soilCountDelVars) {
			if (delVar.getAmount() < 0) {
				soilnegative += delVar.getAmount();
			} else {
				// The phase in/out adjustments are matched by reason code against either the
				// positive adjustment reason or the delivery variation's own reason code;
				// reasonCodePhaseOutID stays -1 when the lookup fails, so only IDs of -1 would
				// match then.
				onlyPozitiveDelVars.add(delVar);
			}
		}

		ArrayList<DeliveryVariations> delVarsForUpdRQA = new ArrayList();
		Iterator<DeliveryVariations> it = processedDelVars.iterator();
		while (it.hasNext()) {
			DeliveryVariations d1 = it.next();
			if (d1.getOrigin() == 1
					|| (d1.isUpdateRentQty() && d1.getAmount() < 0 && !d1.isAddToExistingPN())) {
				delVarsForUpdRQA.add(d1);
			}
		}

		soilCountDelVars = onlyPozitiveDelVars;

		while (scIdx < soilCountDelVars.size() && dvIdx < delVarsForUpdRQA.size()) {

			if (!soilRead) {// once read, it waits for a delivery variation linked to it.
				soilCountDelVar = soilCountDelVars.get(scIdx);
				scQty = soilCountDelVar.getAmount();
				soilRead = true;

				// Offset the negative soil amounts against the positive ones.
				if (soilnegative < 0) {
					soilnegative +=scQty;
					scQty=soilnegative;
				}
				// The last soil record is processed even when the netted amount stays negative,
				// because no later record remains to absorb it.
				if (soilnegative < 0 && scIdx < soilCountDelVars.size() - 1) {
					continue;
				}

			}

			if (!dvRead) {
				dv = delVarsForUpdRQA.get(dvIdx);
				// Skip the delivery variations that must not be processed here.
				while ((!dv.isUpdateRentQty() || dv.getID() <= 0 || (hasRelatedLoanBilling && dv.getAmount() >= 0))
						&& dvIdx < delVarsForUpdRQA.size()) {

					dvIdx++;
					if (dvIdx < delVarsForUpdRQA.size() && soilCountDelVar.getProduct().getID() == dv.getProduct().getID() && soilCountDelVar.getSizeDefinition().getID() == dv.getSizeDefinition().getID()
							&& soilCountDelVar.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
						dv = delVarsForUpdRQA.get(dvIdx);
					}
				}
				// Running out of delivery variations ends all matching, even when soil quantities
				// remain.
				if (dvIdx == delVarsForUpdRQA.size()) {// no delivery variations left to process.
					return;
				}
				dvRead = true;
				dvQty = dv.getAmount();
			}

			// Both quantities are negative or the soil quantity is positive, so mQty takes the
			// smaller magnitude: dvQty = -3 and scQty = 5 gives mQty = -3; dvQty = -8 and scQty =
			// 5 gives mQty = -5.
			if (dvQty >= -scQty) {
				mQty = dvQty;
			} else {
				mQty = -scQty;
			}
			boolean dvAdjustmentLLG = forCompanyLLG
					&& dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() == 2;

			createRentalQuantityAdjustment(
					trans,
					plpdpID,
					mQty,
					dv.getAdjustmentReason(),
					dv.getReference(),
					dv.getID(),
					dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().isSampleIssue() : false,
					dv.getChargeStartDate(),
					soilCountDelVar.getOrigin() == 3
							? soilCountDelVar.getDeliveryDate()
							: soilCountDelVar.getSoilCountDate(),
					packNoteLine,
					dv.getOrigin(),
					dvAdjustmentLLG ? packNote.getDeliveryDate() : dv.getDeliveryDate(),
					dv.getDeliveryDate(),
					delAmountFixedDelAdjustCirc,
					rentalqtyadjsplitup,
					false,
					alReadyProcessedQuantities);

			alReadyProcessedQuantities += mQty;

			// The soil record is used up when the matched quantity equals its full remaining
			// amount; otherwise scQty keeps the remainder, e.g. scQty 5 with mQty -3 leaves 2.
			if (mQty == -scQty) {
				// soil count record is completely handled, read the next one.
				scIdx++;
				soilRead = false;
			} else {
				// the soil count record has a remaining quantity that waits for
				// the next delivery variation.
				scQty += mQty;
			}

			// The delivery variation is used up when it was matched fully; otherwise dvQty keeps
			// the rest, e.g. dvQty -8 with mQty -5 leaves -3 for the next soil record.
			if (mQty == dvQty) {
				dvIdx++;
				dvRead = false;
			} else {
				dvQty -= mQty;
			}
		}
	}

	/**
	 * Creates a rental quantity adjustment or adds the quantity to an existing
	 * one.
	 * 
	 * @param alReadyProcessedQuantities quantity already processed for the
	 *        current packing note line
	 */
	private void createRentalQuantityAdjustment(
			Transaction trans,
			long plpdpID,
			int quantity,
			ReasonCode reasonCode,
			String reference,
			long delVarID,
			boolean sampleItem,
			Date chargeStartDate,
			Date soilCountDate,
			PackingNoteLine packNoteLine,
			int origin,
			Date deliveryDate,
			Date originalDeliveryDate,
			boolean delAmountFixedDelAdjustCirc,
			boolean rentalqtyadjsplitup,
			boolean phaseInLinenORS,
			int alReadyProcessedQuantities) throws ServerArchipelException {

		// A zero quantity would store an adjustment that changes nothing, so none is created and
		// no ID is recorded.
		if (quantity == 0) {
			return;// because there will be no rentalquantityadjustments for zero quantities
		}

		// Set the adjustment date to the soilcount date if present or else the current date,
		// or charge start date if that is later.
		boolean dvAdjustmentLLG = forCompanyLLG && reasonCode != null && reasonCode.getInventoryTrigger() == 2;

		Date currentDate = new Date(System.currentTimeMillis());

		Date adjustmentDate = null;
		// In split-up mode the adjustment date is today; otherwise a charge start date later than
		// the soil count or current date wins.
		if (rentalqtyadjsplitup) {
			adjustmentDate = currentDate;
		} else {
			if (chargeStartDate == null) {
				if (origin == 3 || dvAdjustmentLLG) {
					adjustmentDate = deliveryDate;
				} else if (soilCountDate == null) {
					adjustmentDate = currentDate;
				} else {
					adjustmentDate = soilCountDate;
				}
			} else {
				if (soilCountDate == null) {
					adjustmentDate = ABSUtil.getMaxDateAcceptNull(currentDate, chargeStartDate);
				} else {
					adjustmentDate = ABSUtil.getMaxDateAcceptNull(soilCountDate, chargeStartDate);
				}
			}
		}

		RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
		rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
		rentalQtyAdjustment.setAdjustmentDate(phaseInLinenORS ? deliveryDate : adjustmentDate);
		rentalQtyAdjustment.setQuantity(quantity);
		rentalQtyAdjustment.setReasonCode(reasonCode);
		rentalQtyAdjustment.setRemark(reference);
		// Reason codes with inventory trigger 3 mark loan adjustments (origin 2), which are capped
		// by the customer's loan rent amount below.
		rentalQtyAdjustment.setOrigin(reasonCode != null && reasonCode.getInventoryTrigger() == 3
				? 2
				: 0);
		rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
		rentalQtyAdjustment.setSampleItem(sampleItem);
		// A matching existing adjustment is updated instead of creating a duplicate.
		long rqaID = pdRentalQuantityAdjustment.getUnique(trans, rentalQtyAdjustment);

		int totalLoanRQAs = 0;
		if (rentalQtyAdjustment.getOrigin() == 2) {

			pdProductListPerDistributionPoint.loadInfo(trans, rentalQtyAdjustment.getProductListPerDistributionPoint());
			
			long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(
					trans,
					rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			totalLoanRQAs = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(
					trans,
					customerID,
					rentalQtyAdjustment.getProductListPerDistributionPoint().getProduct().getID(),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getSizeDefinition().getID(),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getFinishingMethod().getID(),
					rentalqtyadjsplitup ? currentDate
							: ABSUtil.getMaxDateAcceptNull(
									chargeStartDate != null ? chargeStartDate : originalDeliveryDate,
									adjustmentDate),
					rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID(),
					2, false);
		}

		if (rqaID > 0) {
			rentalQtyAdjustment.setID(rqaID);
			pdRentalQuantityAdjustment.loadInfo(trans, rentalQtyAdjustment);
			// delVarsID and reference must be updated
			rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
			rentalQtyAdjustment.setRemark(reference);

			// A negative loan adjustment may not take the loan total below zero after quantities
			// already processed; the original quantity is appended to the remark and the amount is
			// capped.
			if (rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0
					&& ((totalLoanRQAs + rentalQtyAdjustment.getQuantity() - alReadyProcessedQuantities) < 0)) {

				// remark must be incremented with the following quantity ";(negativequantity)
				// quantity must be set in the current number increased with totalLoanRQAs*-1;

				rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + String.valueOf(rentalQtyAdjustment.getQuantity()));

				rentalQtyAdjustment.setQuantity(rentalQtyAdjustment.getQuantity() + (totalLoanRQAs * -1));

			} else {

				// The quantity is added to the existing one; the adjustment date stays as stored.
				rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
				// the rental quantity adjustment already exists, so its
				// adjustment date is deliberately not updated.
			}
			pdRentalQuantityAdjustment.storeInfo(trans, rentalQtyAdjustment);

		} else {

			// A new negative loan adjustment is limited to the loan total, e.g. loan total 3 and
			// quantity -5 gives -3 with ";-5" in the remark.
			if (totalLoanRQAs != 0
					&& rentalQtyAdjustment.getOrigin() == 2 &&
					rentalQtyAdjustment.getQuantity() < 0
					&& totalLoanRQAs + rentalQtyAdjustment.getQuantity() < 0) {

				rentalQtyAdjustment.setRemark(
						(rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "")
								+ ";" + String.valueOf(rentalQtyAdjustment.getQuantity()));

				rentalQtyAdjustment.setQuantity(totalLoanRQAs * -1);

			}

			rqaID = pdRentalQuantityAdjustment.create(trans, rentalQtyAdjustment);

		}
		// Every created or updated adjustment ID is recorded on the packing note line.
		if (packNoteLine.getRqaIDS() == null) {
			packNoteLine.setRqaIDS(new ArrayList());
		}
		packNoteLine.getRqaIDS().add(rqaID);
	}

    /** Calculate the standard amounts */
    private boolean calculateStdAmounts(Transaction trans, PackingNoteLine packNoteLine, StandardDeliveryLine stdDelHistory,
                                        Date deliveryDate, Department department, ArrayList helperDates, boolean includeHolidayUsageFactor,
                                        ProductListPerCustomer plpc)
            throws ServerArchipelException {

        if (stdDelHistory.getDeliveryScheme() == null) {
            // no delivery scheme: no standard amount
            packNoteLine.setStandardAmount(0);
            return true;
        }


        int dayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        // Standard quantity definition 1 uses only the delivery day's amount. Any other definition
        // adds up the amounts for every day in helperDates.
        if(department.getCustomer().getStandardQtyDefinition() == 1) {
            int stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), dayNo);
            if(includeHolidayUsageFactor) {
                // The percentage factors round up. For example, 7 with a holiday usage factor of
                // 50 gives 3.5, which becomes 4.
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint()
                        .getHolydayUsageFactor() / 100D);
            }

            if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) {
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * department.getOccupancy() / 100D);
            }

            // The fill percentage defaults to 100. A customer-specific value comes first, then the
            // plant product setting. If the plant lookup fails, the failure is only logged and the
            // default is kept.
            if(hasFillPercentage) {
                long fillPercentage = 100;

                if(plpc != null && plpc.getSpecificFillPercentage() != null) {
                    fillPercentage = plpc.getSpecificFillPercentage().intValue();
                } else {
                    PlantProductSettings pps = null;

                    if(plpc != null) {
                        try { 
                            pps = pdPlantProductSettings.
                                    getUnique(trans, session.getCurrentBusinessUnit().getPlant().getID(),
                                            plpc.getProduct().getID());
                        } catch(Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                        }
                    }
                    
                    if (pps != null && pps.getFillPercentage() != null) {
                        fillPercentage = pps.getFillPercentage().intValue();
                    }
                }

                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * fillPercentage / 100D);
            }

            packNoteLine.setStandardAmount(stdDelAmount);
            return true;
        }

        int totalAmount = 0; 

        Iterator it = helperDates.iterator();
        while(it.hasNext()) {
            HelperDay hd = (HelperDay) it.next();

            int stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), ABSUtil
                    .getABSDayOfWeek(hd.date));

            // Close status 2 applies the holiday factor, and close status 1 forces zero. A
            // status-0 day equal to the delivery date gets the factor only when
            // includeHolidayUsageFactor is set.
            if(hd.closeStatus == 2) {
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint()
                        .getHolydayUsageFactor() / 100D);
            }
            
            if(hd.closeStatus == 1) {
                stdDelAmount = 0; // no standamount
            } 

            if(includeHolidayUsageFactor && ABSUtil.compareSQLDates(deliveryDate, hd.date) == 0 &&
                    hd.closeStatus == 0) {
                stdDelAmount = (int) ABSUtil.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint()
                        .getHolydayUsageFactor() / 100D);
            }

            totalAmount += stdDelAmount;
        }

        // In the multi-day path, occupancy scales the summed total, not each day separately, and
        // no fill percentage is applied.
        if(stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated() != false) {
            totalAmount = (int) ABSUtil.roundUp((double) totalAmount * department.getOccupancy() / 100D);
        }
        packNoteLine.setStandardAmount(totalAmount);

        return true;
    }

    /**
     * This returns the first amount whose day number matches. It returns 0 when the list is empty,
     * null, or has no entry for that day.
     */
    private int getStdAmountPerDay(ArrayList amountsPerDay, int dayNo) {
        int stdDelAmount = 0;
        if(amountsPerDay == null || amountsPerDay.size() == 0) {
            return stdDelAmount;
        }

        Iterator it = amountsPerDay.iterator();
        while(it.hasNext()) {
            AmountPerDay amountPerDay = (AmountPerDay) it.next();
            if(amountPerDay.getDayNumber() == dayNo) {
                stdDelAmount = amountPerDay.getAmount();
                break;
            }
        }

        return stdDelAmount;
    }

    /**
     * This reports whether any entry exists for the day, even one with an amount of zero.
     */
    private boolean isSDLDelivered(ArrayList amountsPerDay, int dayNo) {
        if(amountsPerDay == null || amountsPerDay.size() == 0) {
            return false;
        }

        Iterator it = amountsPerDay.iterator();
        while(it.hasNext()) {
            AmountPerDay amountPerDay = (AmountPerDay) it.next();
            if(amountPerDay.getDayNumber() == dayNo) {
                return true;
            }
        }

        return false;
    }

    /** calculate Replacement Loss, Shortage, Rejected
     * 
     */
    private ArrayList calculateReplaceShortageRejectedAmount(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList toProcessDelVars,
                                                             boolean delAmountFixedDelAdjustCirc) {
        ArrayList processedDelVars = new ArrayList();
        
        if (toProcessDelVars == null || toProcessDelVars.size() == 0) {
            return processedDelVars;
        }

        Product product = packNoteLine.getProduct();
        SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
        FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
        int replaceAmount = 0; 
        int shortageAmount = 0; 
        int rejectedAmount = 0; 
        int replaceLossAmount = 0; 

        Iterator it = toProcessDelVars.iterator();
        while(it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();

            // only origin 7, origin 1 with subtype 2 or 3, and (when adjusting circulation) origin 5 without rent update
            if (!(delVar.getOrigin() == 7) && 
                   !(delVar.getOrigin() == 1 &&
                     (delVar.getSoilCountSubType() == 2 ||
                      delVar.getSoilCountSubType() == 3)) &&
                  (!delAmountFixedDelAdjustCirc || !(delVar.getOrigin() == 5
                        && !delVar.isUpdateRentQty()))) {
                continue;
            }

            // check product, sizedef, finishingmethod
            if(!delVar.getProduct().equals(product) || !delVar.getSizeDefinition().equals(sizeDefinition) || 
                    !delVar.getFinishingMethod().equals(finishingMethod)) {
                continue;
            }

            // Origin 7 with subtype 0 counts as a replacement. This test is separate from the
            // chain below, which handles subtype 6 and the other origins.
            if(delVar.getOrigin() == 7 && 
                    delVar.getSoilCountSubType() == 0) {
                replaceAmount = replaceAmount + delVar.getAmount();
            }

            // replacement loss
            if(delVar.getOrigin() == 7 && 
                    delVar.getSoilCountSubType() == 6) {
                replaceLossAmount = replaceLossAmount + delVar.getAmount();
            } else if (delVar.getOrigin() == 1 &&
                    delVar.getSoilCountSubType() == 2) {
                shortageAmount = shortageAmount + delVar.getAmount();
            } else if (delVar.getOrigin() == 1 &&
                    delVar.getSoilCountSubType() == 3) {
                rejectedAmount = rejectedAmount + delVar.getAmount();
            } else if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()) {
                // This adds to a field on the object, so it accumulates across every line handled
                // by this generator. It is not stored on the line.
                shortageOverdelivery += delVar.getAmount();
            }

            // Origin-7 variations with subtypes other than 0 and 6 are still removed and marked
            // processed here, even though they add to no quantity.
            it.remove();
            delVar.setPackingNote(packNote);
            delVar.setProcessed(true);
            processedDelVars.add(delVar);
        }

        packNoteLine.setReplacementQty(replaceAmount);
        packNoteLine.setReplacementLossQty(replaceLossAmount);
        packNoteLine.setNoChargePrevShortage(shortageAmount);
        packNoteLine.setNoChargePrevRejected(rejectedAmount);

        return processedDelVars;
    }

    /** calculate soil amount
     */
    private int calculateSoilAmount(ArrayList processedDelVars) {
        if (processedDelVars == null || processedDelVars.size() == 0) {
            return 0;
        }
        int soilAmount = 0;

        Iterator it = processedDelVars.iterator();
        while(it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();

            // Only origin 1 with subtype 0 or 1 counts as soil. The input is the list of
            // already-processed variations.
            if (delVar.getOrigin() == 1 && 
                    (delVar.getSoilCountSubType() == 1 || 
                            delVar.getSoilCountSubType() == 0)) {
                soilAmount = soilAmount + delVar.getAmount();
            }
        }

        return soilAmount;

    }

    /** calculate the amount of the variations whose reason code triggers a 'loan on correction'
     *
     */
    private int calculateAmountForLoanCorrection(ArrayList processedDelVars) {
        if (processedDelVars == null || processedDelVars.size() == 0) {
            return 0;
        }
        int soilAmount = 0;

        Iterator it = processedDelVars.iterator();
        while(it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();

            // Inventory trigger 11 marks a loan correction. Variations without a reason code are
            // ignored.
            if (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11) {
                soilAmount = soilAmount + delVar.getAmount();
            }
        }

        return soilAmount;

    }

    /** Deliver (delivered amount) 
     */
    private ArrayList calculateDeliveredAmount(Transaction trans, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList toProcessDelVars, 
            ProductListPerCustomer plpc)
            throws ServerArchipelException {
        ArrayList processedDelVars = new ArrayList();

        // data of packingNoteLine
        Product product = packNoteLine.getProduct();
        SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
        FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
        boolean delAmountFixedDelAdjustCirc = false;
        ProductListPerDistributionPoint plpd = null;

        // The per-distribution-point lookup is done only when this setting is enabled. Adjusting
        // circulation applies only when getAdjustCircInventory returns 1.
        if (hasFixedDeliveryAdjustCirc) {
            plpd = pdProductListPerDistributionPoint.getPLPD(trans, packNote.getDistributionPoint().getID(), product.getID(), 
                    sizeDefinition.getID(), finishingMethod.getID());
            if(plpd == null || plpd.getAdjustCircInventory() != 1) {
                delAmountFixedDelAdjustCirc = false;
            } else {
                delAmountFixedDelAdjustCirc = true; 
            }
        }

        if(toProcessDelVars != null && !toProcessDelVars.isEmpty()) {
            // Sorting groups the variations for the product run that follows. The comparator's
            // order depends on the LLG setting.
            Collections.sort(toProcessDelVars, new MyAmountDeliveryVariationsComparator(forCompanyLLG));
        }

        int varAmount = 0;
        int manualAmount = 0;
        ReasonCode reasonCode = null;
        String reference = null;
        int loanAmount = 0;
        boolean hasManualDV = false;

        // find first instance
        DeliveryVariations delVar = null;
        boolean found = false;
        Iterator it = null;

        // This search skips origin-7 variations, because those are replacements handled by
        // calculateReplaceShortageRejectedAmount. It stops at the first variation that matches the
        // line's product, size and finishing method. The iterator is left positioned just after
        // that variation.
        if (toProcessDelVars != null && toProcessDelVars.size() != 0) {
            it = toProcessDelVars.iterator();
            while (it.hasNext() && !found) {
                delVar = (DeliveryVariations) it.next();
                if(!(delVar.getOrigin() == 7)) {
                    found = delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sizeDefinition) && 
                        delVar.getFinishingMethod().equals(finishingMethod);
                }
            }
        }

        // If nothing matches, the standard amount is delivered unchanged and no variation is
        // consumed.
        if(!found) {
            // no variation, set delivered amount equal to standard amount
            packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount());
            return processedDelVars;
        }

        int stockCountQty = 0;
        int normStockLevel = 0;
        int prevDeliveredQty = 0;
        int prevStandardQty = 0;
        // fixed amount: dont process standardamount for following dv's
        boolean fixedAmount = delVar.isFixedAmount();
        // The first matching variation decides the fixed-amount mode for the whole line. The
        // standard amount is cleared so that it is not added to the delivered total.
        if(fixedAmount) {
            packNoteLine.setStandardAmount(0);
        }

        boolean toBeSold = false;
        if (delVar.getReasonCode() == null) {
            toBeSold = false;
        } else {
            toBeSold = (delVar.getReasonCode().getInventoryTrigger() == 9);
        }

        // remove from list of toProcess variatiosn
        it.remove();

        // for linen ordering method use  only
        int[] prevAmounts = new int[2];
        java.sql.Date prevLinenOrderingMethodDate = null;

        if (hasLINENDELIVERYSTABILIZER && packNote.getCustomer().getLinenOrderingMethod() == 1 &&
                !delVar.isFixedAmount() && delVar.getStockCountDate() != null) {
            // recalculate calculation over-/under delivery from previous stock-count
            prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(trans, packNote.getDistributionPoint().getID(), 
                    product.getID(), sizeDefinition.getID(), finishingMethod.getID(),
                    delVar.getStockCountDate());
            // A null result is replaced by zeros, so the branch that skips the correction is
            // taken.
            if(prevAmounts == null) {
                prevAmounts = new int[2];
            }

            prevLinenOrderingMethodDate = delVar.getStockCountDate();
            // A reason code is taken only from a variation that makes the running total negative.
            // The last such variation wins.
            if (delVar.getReasonCode() != null && delVar.getAmount() + varAmount < 0 && 
                    // negative delivered amount
                    delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }

            prevStandardQty = prevAmounts[0];
            prevDeliveredQty = prevAmounts[1];
            // If either previous quantity is zero, the amount is summed as usual and no
            // stock-count correction is made.
            if(prevStandardQty == 0 || prevDeliveredQty == 0) {
                // no restock uit recente stockcounting, gewoon optellen op
                varAmount += delVar.getAmount();
            } else {
                // recalculation restock op stockcount
                varAmount = varAmount + delVar.getAmount() +  prevStandardQty - prevDeliveredQty;
            }

            stockCountQty += delVar.getStockCountQty();
            normStockLevel = delVar.getNormStockLevel();
        } else {
            if (delVar.getReasonCode() != null && delVar.getAmount() + varAmount < 0 && 
                    // negative delivered amount
                    delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }
            // Without the stabilizer, the first variation's amount is assigned directly. It is the
            // first one read, so the running amount is still zero at this point.
            varAmount = delVar.getAmount();

            if (hasBM2Excess && delVar.getAmount() > 0) {
                if (plpc != null && plpc.getChargeExcess() != 0) {
                    boolean customerFreeOfCharge = pdCustomer.getCustomerReturnCleanPerPLPC(trans, plpc.getID());
                    if ((delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge()) ||
                            ((delVar.getOrigin() == 1)
                                    && (delVar.getSoilCountSubType() == 5)
                                    && customerFreeOfCharge)) {
                        packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
                    }
                }
            }

            if (delVar.getOrigin() == 1 &&
                    delVar.getSoilCountSubType() == 4) {
                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
            }

            if(delVar.getOrigin() == 3 && delVar.getAmount() > 0 &&
                    (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() != 11
                     || (delVar.getReasonCode() == null))
                    ) {
                manualAmount += delVar.getAmount();
                hasManualDV = true;
            }

            // The second test, "not trigger 11", already covers trigger 3. In effect, any origin-3
            // variation with a reason code other than trigger 11 adds to the extra delivery.
            if(delVar.getOrigin() == 3 && (delVar.getAmount() != 0)
                    && (delVar.getReasonCode() != null) &&
                    (delVar.getReasonCode().getInventoryTrigger() == 3
                     || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                loanAmount += delVar.getAmount();
                packNoteLine.setExtraDelivery(loanAmount);
            }
        }

        packNoteLine.setReasonCode(reasonCode);
        packNoteLine.setReference(reference);
        delVar.setPackingNote(packNote);
        delVar.setProcessed(true);
        processedDelVars.add(delVar);

        // add the following variations of the same product while the amount stays positive
        boolean finish = false;
        // The loop continues only while the running total stays above zero. With a standard amount
        // of 10 and variations of -6 and -5, the second variation brings the total to -1, and the
        // loop stops before a third variation is read. A fixed amount leaves the standard amount
        // out of the total.
        int amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
        // Iteration carries on from where the first-instance search stopped. The list was sorted
        // beforehand, so variations for the same product, size and finishing method are expected
        // to be next to each other. The first different one ends the run.
        while (it.hasNext() && !finish && amount > 0) {
            delVar = (DeliveryVariations) it.next();

            if(delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sizeDefinition) && 
                    delVar.getFinishingMethod().equals(finishingMethod)) {
                if (!(delVar.getOrigin() == 7)) {
                    // A fixed-amount variation that is neither origin 3 nor origin 6 is only
                    // marked processed and stored. Its amount is not added, and it is not returned
                    // in the processed list.
                    if (delVar.isFixedAmount() && 
                            !(delVar.getOrigin() == 3) &&
                            !(delVar.getOrigin() == 6)){
                        // mark variation as processed, but not process it now.
                        try {
                            delVar.setProcessed(true);
                            pdDeliveryVariations.store(trans, delVar);
                        } catch(ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        }
                    } else {
                        delVar.setProcessed(true);
                        
                        if (hasLINENDELIVERYSTABILIZER && packNote.getCustomer().getLinenOrderingMethod() ==
                                1 && !delVar.isFixedAmount()
                                && delVar.getStockCountDate() != null) {
                            // recalculate calculation over-/under delivery from previous stock-count
                            
                            if (ABSUtil.compareSQLDates(prevLinenOrderingMethodDate, delVar.getStockCountDate()) != 0) {
                                prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(trans, packNote.getDistributionPoint().getID(), 
                                        product.getID(), sizeDefinition.getID(), finishingMethod.getID(),
                                        delVar.getStockCountDate());
                                if(prevAmounts == null) {
                                    prevAmounts = new int[2];
                                }

                                prevLinenOrderingMethodDate = delVar.getStockCountDate();
                            }


                            prevStandardQty = prevAmounts[0];
                            prevDeliveredQty = prevAmounts[1];

                            if(prevStandardQty == 0 || prevDeliveredQty == 0) {
                                if (delVar.getReasonCode() != null && 
                                        delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }

                                // no restock uit recente stockcounting, gewoon optellen op
                                varAmount += delVar.getAmount();
                            } else {
                                if (delVar.getReasonCode() != null && 
                                        delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }
                                // recalculation restock op stockcount
                                varAmount = varAmount + delVar.getAmount() + 
                                    prevStandardQty - prevDeliveredQty;
                            }

                            stockCountQty += delVar.getStockCountQty();
                            normStockLevel = delVar.getNormStockLevel();

                            delVar.setPackingNote(packNote);
                            processedDelVars.add(delVar);
                        } else {
                            int newVariationAmount = delVar.getAmount() + varAmount;
                            int calculatedDeliveredAmount = 0;

                            int deliveredAmount = fixedAmount ? newVariationAmount : 
                                newVariationAmount + packNoteLine.getStandardAmount();

                            // With related loan billing, the extra delivery is subtracted only
                            // while the delivered amount is below the standard amount plus the
                            // manual amount.
                            if(this.hasRelatedLoanBilling && manualAmount != 0 && deliveredAmount <
                                    packNoteLine.getStandardAmount() + manualAmount) {
                                calculatedDeliveredAmount = deliveredAmount - packNoteLine.getExtraDelivery();
                            }


                            // When fixed delivery adjusts circulation, a result below the standard
                            // amount also counts as a shortfall. In that case the variation's
                            // reason code is taken even though the total is not negative.
                            if (delAmountFixedDelAdjustCirc) { 
                                if(calculatedDeliveredAmount == 0) {
                                    calculatedDeliveredAmount = deliveredAmount - packNoteLine.getStandardAmount();
                                } else {
                                    calculatedDeliveredAmount = calculatedDeliveredAmount - packNoteLine.getStandardAmount();
                                }
                                // a delivered amount below the standard amount also takes the reason code
                                if (delVar.getReasonCode() != null && ((delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) || (calculatedDeliveredAmount < 0))) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }
                            } else {
                                if (delVar.getReasonCode() != null && 
                                        delVar.getAmount() + varAmount < 0 && 
                                        // negative delivered amount
                                        delVar.getAmount() < varAmount) {
                                    reasonCode = delVar.getReasonCode();
                                    reference = delVar.getReference();
                                }
                            }
                            delVar.setPackingNote(packNote);
                            varAmount += delVar.getAmount();
                            processedDelVars.add(delVar);


                            if (hasBM2Excess && delVar.getAmount() > 0) {
                                if (plpc != null && plpc.getChargeExcess() != 0) {
                                    boolean customerFreeOfCharge = pdCustomer.getCustomerReturnCleanPerPLPC(trans, plpc.getID());
                                    if ((delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge()) ||
                                            ((delVar.getOrigin() == 1)
                                                    && (delVar.getSoilCountSubType() == 5)
                                                    && customerFreeOfCharge)) {
                                      
                                        packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty()
                                                + delVar.getAmount());
                                    }
                                }
                            }

                            if (delVar.getOrigin() == 1 &&
                                    delVar.getSoilCountSubType() == 4) {
                                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
                            }

                            if(delVar.getOrigin() == 3 && 
                                    delVar.getAmount() > 0 && (delVar.getReasonCode() != null && 
                                            delVar.getReasonCode().getInventoryTrigger() != 11
                                            || (delVar.getReasonCode() == null))) {
                                manualAmount += delVar.getAmount();
                                hasManualDV = true;
                            }

                            if(delVar.getOrigin() == 3 && 
                                    (delVar.getAmount() != 0)  && (delVar.getReasonCode() != null)
                                    && (delVar.getReasonCode().getInventoryTrigger() == 3
                                        || delVar.getReasonCode().getInventoryTrigger() != 11
                                        )) {
                               
                                loanAmount += delVar.getAmount();
                                packNoteLine.setExtraDelivery(loanAmount);
                            }
                        }       
                    }
                    packNoteLine.setReasonCode(reasonCode);
                    packNoteLine.setReference(reference);
                    
                    // remove from list of toProcess variations
                    it.remove();
                }
            } else {
                // other product reached: stop
                finish = true;
            }

            // The total is recomputed after every variation, and the loop condition reads this
            // value. The same value is written as the delivered amount at the end, so it can be
            // zero or negative.
            amount = fixedAmount ? varAmount : varAmount + packNoteLine.getStandardAmount();
        }

        // The manual amount is written only when at least one origin-3 manual variation was
        // counted.
        if(this.hasRelatedLoanBilling && hasManualDV) {
            packNoteLine.setManualAmount(manualAmount);
        }

        packNoteLine.setDeliveredAmount(amount);
        // The whole delivered amount counts as sold when the first variation's reason code has
        // inventory trigger 9, or when the product's merchandise type is 3.
        packNoteLine.setQtySold(toBeSold || packNoteLine.getProduct().getTypeOfMerchandise() == 3 ? packNoteLine.getDeliveredAmount() : 0);
        packNoteLine.setStockCountQty(stockCountQty);
        packNoteLine.setNormStockLevel(normStockLevel);
        packNoteLine.setPrevDeliveredQty(prevDeliveredQty);
        packNoteLine.setPrevStandardQty(prevStandardQty);
        // case BM2 without charge excess: the whole delivered amount counts as delivered excluding excess
        if(hasBM2Excess && plpc != null && plpc.getChargeExcess() == 0 ) {
            packNoteLine.setDeliveredExclExcessQty(amount);
        }

        return processedDelVars;
    }

    /**
     * Writes the chosen selection and sorting criteria to the progress listener, one message per
     * criterion, so the run log shows which filters produced the notes. Unknown selection or
     * sorting types write no line for that part.
     */
    private void writePNSelections(ProxyCallbackProgressListener pl, int selectionType, int sortingType, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate) {
        switch (selectionType) {
        case 1 :
            pl.setMessage(res.getString("Selection_on_Date"));
            break;
        case 2 :
            pl.setMessage(res.getString("Selection_on_Route"));
            break;
        case 3 :
            pl.setMessage(res.getString("Selection_on_Customer"));
            break;
        }

        switch (sortingType) {
        case 1 :
            pl.setMessage(res.getString("Sort_Notes_on_Route"));
            break;
        case 2 :
            pl.setMessage(res.getString("Sort_Notes_on"));
            break;
        case 3 :
            pl.setMessage(res.getString("Sort_Notes_on1"));
            break;
        }


        // The date is printed twice: once in the locale's medium format, then as weekday name and
        // week number.
        pl.setMessage(res.getString("Delivery_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(deliveryDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));

        if (skipDepartments)
            pl.setMessage(res.getString("Skip_departments_if"));
        if (stdDelOnly)
            pl.setMessage(res.getString("Process_Standard"));

        switch (selectionType) {
        case 2 :
            pl.setMessage(res.getString("From_depot")+"\t"+minDepotCode+"\t"+" to "+"\t"+maxDepotCode);
            // The route range only means something inside one depot, so it is logged only when the
            // depot range is a single depot or no start depot is given.
            if (minDepotCode == null || minDepotCode.equals(maxDepotCode))
                pl.setMessage(res.getString("From_route")+"\t"+minRouteNumber+"\t"+" to "+"\t"+maxRouteNumber);
            break;
        case 3 :
            pl.setMessage(res.getString("From_customer")+"\t"+minCustomerNumber+"\t"+" to "+"\t"+maxCustomerNumber);
            // Each narrower range is logged only when the wider one is a single value. Departments
            // are shown only for a single customer, and distribution points only for a single
            // department.
            if (minCustomerNumber == maxCustomerNumber) {
                pl.setMessage(res.getString("From_department")+"\t"+minDepartmentCode+"\t"+" to "+"\t"+maxDepartmentCode);
                if (minDepartmentCode == maxDepartmentCode) {
                    pl.setMessage(res.getString("From_distribution")+"\t"+minDistributionPointNo+"\t"+" to "+"\t"+maxDistributionPointNo);
                }
            }
            break;
        }

        pl.setMessage(res.getString("From_packing")+"\t"+minPackingDepartmentCode +"\t"+" to "+"\t"+maxPackingDepartmentCode);

        pl.setMessage(res.getString("Production_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(productionDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));

        pl.setMessage(res.getString("Packing_deadline")+"\t"+packDeadlineDate);

        if (generatePrePackingNotes)
            pl.setMessage(res.getString("GeneratePrePackingNotes"));

    }

    /**
     * Variant for runs driven by route controls. A null list counts as zero controls, and null
     * dates or deadlines are left out of the log.
     */
    private void writePNSelections(ProxyCallbackProgressListener proxyPL, long plantID, long businessUnitID, Date selectionDate, ArrayList routeControls, String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packingDeadline, boolean skipDepartmentsIfQtysAreZero) {
        int noOfRouteControls = routeControls == null ? 0 : routeControls.size();
        proxyPL.setMessage(""+noOfRouteControls+" "+res.getString("Route_Controls"));
        if (selectionDate != null) {
            proxyPL.setMessage(res.getString("Delivery_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectionDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(selectionDate));
        }
        proxyPL.setMessage(res.getString("From_packing")+"\t"+minPackingDepartmentCode +"\t"+" to "+"\t"+maxPackingDepartmentCode);
        if (productionDate != null) {
            proxyPL.setMessage(res.getString("Production_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(productionDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
        }
        if (packingDeadline != null)
            proxyPL.setMessage(res.getString("Packing_deadline")+"\t"+packingDeadline);
        if (skipDepartmentsIfQtysAreZero)
            proxyPL.setMessage(res.getString("Skip_departments_if"));
        if (generatePrePackingNotes)
            proxyPL.setMessage(res.getString("GeneratePrePackingNotes"));
    }

    /**
     * Returns one RouteStop per customer to deliver. For selection types 2 and 3, customers found
     * without a route stop get a placeholder stop whose ID is the negated customer ID.
     * MyCustomerComparatorOnRoute relies on that ID to tell placeholders apart. For type 1 the DAL
     * result is returned as is and may be null.
     */
    private ArrayList buildCustomerRouteStopMap(ProxyCallbackProgressListener pl, Transaction trans, int selectionType, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber) throws ServerArchipelException {
        ArrayList customerRouteStopMap = null;

        pl.setMessage(res.getString("Find_customers"));
        ArrayList<Customer> customers = null;

        switch (selectionType) {
        case 1 :
            customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(trans, deliveryDate, plantID, businessUnitID, null, null, -1, -1);
            break;
        case 2 :
            customers = pdCustomer.getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(trans, deliveryDate, plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
            customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(trans, deliveryDate, plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
            // Replaced by an empty list so that the placeholder stops can still be added when no
            // real stops exist.
            if (customerRouteStopMap == null)
                customerRouteStopMap = new ArrayList();
            if (customers != null) {
                for (Iterator it=customers.iterator(); it.hasNext(); ) {
                    Customer customer = (Customer)it.next();
                    // This prevents a second entry for a customer who already has a real stop. The
                    // lookup is a linear scan, so the cost grows with customers times stops.
                    if (!isCustomerContained(customer, customerRouteStopMap)) {
                        RouteStop dummyRS = new RouteStop(-customer.getID());
                        dummyRS.setCustomer(customer);
                        customerRouteStopMap.add(dummyRS);
                    }
                }
            }
            break;
        case 3 :
            customers = pdCustomer.getAllActiveCustomersProcessedByBU(trans, deliveryDate, businessUnitID, minCustomerNumber, maxCustomerNumber, plantID, true);
            customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(trans, deliveryDate, plantID, businessUnitID, minCustomerNumber, maxCustomerNumber);
            if (customerRouteStopMap == null)
                customerRouteStopMap = new ArrayList();
            if (customers != null) {
                for (Iterator it=customers.iterator(); it.hasNext(); ) {
                    Customer customer = (Customer)it.next();
                    if (!isCustomerContained(customer, customerRouteStopMap)) {
                        RouteStop dummyRS = new RouteStop(-customer.getID());
                        dummyRS.setCustomer(customer);
                        customerRouteStopMap.add(dummyRS);
                    }
                }
            }
            break;
        }
        return customerRouteStopMap;
    }

    /**
     * Matches on customer ID only, so any stop for that customer counts, whether real or
     * placeholder.
     */
    private boolean isCustomerContained(Customer customer, ArrayList customerRouteStopMap) {
        for (Iterator it=customerRouteStopMap.iterator(); it.hasNext(); ) {
            RouteStop rs = (RouteStop)it.next();
            if (rs.getCustomer().getID() == customer.getID())
                return true;
        }
        return false;
    }

    /**
     * Checks the earlier days of the same ABS week. For example, with day number 4 it looks at
     * offsets -3, -2 and -1. If any of those is a delivery day, this date is not the first
     * delivery of the week.
     */
    private boolean isFirstDeliveryOfWeek(Transaction trans, Date deliveryDate, Department department) throws ServerArchipelException {
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for (int i = 1; i < currDayNo; i++) {
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i - currDayNo);
            if (isDelivery(trans, prevDate, department))
                return false;
        }
        return true;
     }

    /**
     * Mirror of isFirstDeliveryOfWeek for the later days of the week. With day number 4 it looks
     * at offsets +1, +2 and +3.
     */
    private boolean isLastDeliveryOfWeek(Transaction trans, Date deliveryDate, Department department) throws ServerArchipelException {
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for (int i = currDayNo+1; i <= 7; i++) {
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i - currDayNo);
            if (isDelivery(trans, prevDate, department))
                return false;
        }
        return true;
    }

    private boolean isDelivery(Transaction trans, Date date, Department department) throws ServerArchipelException {
        // A close status of 0 on the department means none is set there, so the customer's status
        // is used instead.
        int depCloseStatus = pdNonBusinessDay.getCloseStatusForDepartment(trans, department.getID(), date);
        if (depCloseStatus == 0)
            depCloseStatus = pdNonBusinessDay.getCloseStatusForCustomer(trans, department.getCustomer().getID(), date);

        // For customers whose standard quantity definition is 2, a date that received a moved
        // delivery counts as well as the regular weekdays. For other customers only the regular
        // weekdays count. In both cases close statuses 1, 2 and 4 block delivery.
        if (department.getCustomer().getStandardQtyDefinition() == 2) {
            if ( depCloseStatus != 1  &&
                 depCloseStatus != 2  &&
                 depCloseStatus != 4 &&
                (department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date)) ||
                 pdNonBusinessDay.isDateAMovedDeliveryDate(trans, department, date)) )
                return true;
        } else {
            if ( department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date)) &&
                 depCloseStatus != 1  &&
                 depCloseStatus != 2  &&
                 depCloseStatus != 4)
                return true;
        }
        return false;
    }

    /**
     * Lists the days from the (possibly moved) delivery date up to, but not including, the next
     * delivery day, each with its close status. The first date is always included, even when it is
     * closed.
     */
    public static ArrayList buildHelperDatesPerDepartment(Transaction trans, Date deliveryDate, Department department, NonBusinessDay nbd, IPDNonBusinessDay pdNonBusinessDay) throws ServerArchipelException {
        ArrayList helperDates = new ArrayList();
        Date nextDate = deliveryDate;
        int depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
        // move days if necessary
        if (nbd != null && nbd.getMoveDays() != 0) {
            nextDate = ABSUtil.getDatePlusDays(deliveryDate, nbd.getMoveDays());
            // After a move, the close status is read again for the new date, because the original
            // record belongs to the old date.
            nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(trans, department, nextDate);
            depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
        }

        // keep going forward until the next delivery day is found
        boolean nextDelDayFound = false;
        // The loop only ends when a later date qualifies. A date qualifies either as a regular
        // delivery weekday that is not closed with status 1, 2 or 4, or as a moved delivery date
        // on a non-delivery weekday under the same status rule.
        while (!nextDelDayFound) {
            helperDates.add(new HelperDay(nextDate, depCloseStatus));
            nextDate = ABSUtil.getDatePlusDays(nextDate, 1);
            int dayNo = ABSUtil.getABSDayOfWeek(nextDate);
            NonBusinessDay nbd1 = pdNonBusinessDay.getDepartmentNonBusinessDay(trans, department, nextDate);
            depCloseStatus = nbd1 == null ? 0 : nbd1.getCloseStatus();
            nextDelDayFound = department.isDeliveredOn(dayNo) &&
                              depCloseStatus != 1  &&
                              depCloseStatus != 2  &&
                              depCloseStatus != 4;
            if (!department.isDeliveredOn(dayNo) &&
                depCloseStatus != 1  &&
                depCloseStatus != 2  &&
                depCloseStatus != 4)
                nextDelDayFound = pdNonBusinessDay.isDateAMovedDeliveryDate(trans, department, nextDate);
        }

        return helperDates;
    }

    /**
     * For merchandise types 1 and 2 the whole delivered amount becomes the COG quantity in two
     * cases. The first is billing method 4 with COG-only washes 3. The second is billing method 3,
     * price usage 3 and COG-only washes 1 when the only wash price is the COG one. Otherwise the
     * COG quantity is left unchanged.
     */
    private void checkCOGandSetDelCOGQty(Transaction trans, PackingNoteLine pnl, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (plpc != null &&
              (pnl.getProduct().getTypeOfMerchandise() == 1 ||
               pnl.getProduct().getTypeOfMerchandise() == 2))
        {
            if (plpc.getBillingMethod() == 4 &&
                plpc.getChargeWashesOnlyForCOG() == 3)
            {
                pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
            }
            else if (plpc.getBillingMethod() == 3 &&
                     plpc.getPriceUsage() == 3 &&
                     plpc.getChargeWashesOnlyForCOG() == 1 &&
                     pdCustomerWashPrice.isOnlyCOGWashPrice(trans, plpc.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()))
            {
                pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
            }
        }
    }

    private static class MyCustomerComparatorOnRoute implements Comparator<RouteStop> {

        private int selectionType;

        MyCustomerComparatorOnRoute(int selectionType) {
            this.selectionType = selectionType;
        }

        /**
         * The ±2 results mark a placeholder against a real stop and are never negated. For type 2
         * every other result is reversed, but placeholders still sort after real stops.
         */
        public int compare(RouteStop o1, RouteStop o2) {
            int compValue = compareObjectsAsc(o1, o2);
            if (selectionType == 2 && compValue != 2 && compValue != -2)
                compValue = compValue * -1;
            return compValue;
        }

        private int compareObjectsAsc(RouteStop rs1, RouteStop rs2) {
            Customer cust1 = rs1.getCustomer();
            Customer cust2 = rs2.getCustomer();

            // A stop whose ID is the negated customer ID is a placeholder from
            // buildCustomerRouteStopMap and is treated as having no stop at all.
            if (rs1.getID() == -cust1.getID())
                rs1 = null;
            if (rs2.getID() == -cust2.getID())
                rs2 = null;
            // Sorting by customer selection ignores routes entirely and orders by customer number.
            if (selectionType == 3)
                return compareNumbers(cust1.getNumber(), cust2.getNumber());

            if (rs1 == null && rs2 != null)
                return 2;
            if (rs1 != null && rs2 == null)
                return -2;
            if (rs1 == null && rs2 == null)
                return compareNumbers(cust1.getNumber(), cust2.getNumber());

            int compValue = 0;
            // A stop without a route sorts before one with a route. Ties fall through to the stop
            // number, then the customer number.
            if (rs1 != null && rs1.getRoute() == null && rs2 != null && rs2.getRoute() != null)
                compValue = -1;
            else if (rs1 != null && rs1.getRoute() != null && rs2 != null && rs2.getRoute() == null)
                compValue = 1;
            else if (rs1 != null && rs1.getRoute() == null && rs2 != null && rs2.getRoute() == null)
                compValue = 0;
            else
                compValue = compareNumbers(rs1.getRoute().getRouteNumber(), rs2.getRoute().getRouteNumber());

            if (compValue != 0)
                return compValue;
            compValue = compareNumbers(rs1.getStopNumber(), rs2.getStopNumber());

            if (compValue != 0)
                return compValue;
            return compareNumbers(cust1.getNumber(), cust2.getNumber());
        }
    }

    private static class MySequenceComparator implements Comparator<PackingNoteLine> {

        private PackingNote packNoteGroup;

        MySequenceComparator(PackingNote packNoteGroup) {
            this.packNoteGroup = packNoteGroup;
        }

        /**
         * Lines are ordered by packing product type, then by packing sequence, then by how full
         * they make a cart, fullest first.
         */
        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            int val = compareNumbers(pnl1.getProduct().getPackingProductType(), pnl2.getProduct().getPackingProductType());
            if (val != 0)
                return val;
            val = compareNumbers(pnl1.getProduct().getPackingSequence(), pnl2.getProduct().getPackingSequence());
            if (val != 0)
                return val;
            else {
                boolean baseProduct = pnl1.getProduct().getPackingProductType() == 1;
                double volumeFactor1 = pnl1.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();
                double volumeFactor2 = pnl2.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();

                // Only base products (type 1) are scaled by the transport article. For example, a
                // volume factor of 1.0 and a maximum fill of 80 give 0.8. Then 40 units in bundles
                // of 1 with a maximum cart quantity of 50 give 40*100/(50*0.8) = 100 percent.
                double fillPerc1 = (baseProduct?volumeFactor1*packNoteGroup.getTransportArticle().getMaxFillPercentage()/100.0:1.0);
                double fillPerc2 = (baseProduct?volumeFactor2*packNoteGroup.getTransportArticle().getMaxFillPercentage()/100.0:1.0);
                int perc1 = (int)Math.round(((double)(pnl1.getToBeDeliveredAmount()/pnl1.getBundleQty()*100)/(pnl1.getProduct().getMaxCartQty()*fillPerc1)));
                int perc2 = (int)Math.round(((double)(pnl2.getToBeDeliveredAmount()/pnl2.getBundleQty()*100)/(pnl2.getProduct().getMaxCartQty()*fillPerc2)));
                return -compareNumbers(perc1, perc2);
            }
        }
    }

    /**
     * Compares explicitly rather than subtracting, which avoids overflow on large long values.
     */
    private static int compareNumbers(long n1, long n2) {
        if (n1 == n2) return 0;
        else if (n1 < n2) return -1;
        else return 1;
    }

    /**
     * Convenience overload that passes false as the final flag to the four-argument version.
     */
    public ArrayList addToDeliveryNote(Transaction trans, PackingNote pn, ArrayList delVarID) throws ServerArchipelException {
        return addToDeliveryNote(trans, pn, delVarID, false);
    }

    /** Method to add delivery variations to packing note, if packing note has lines for delivery 
     * variation product/size/finishingmethod. 
     * If packing note line for the delivery variation does not exist, a new line is formed
     * with values for that delivery variation.
     * @param pn PackingNote
     * @return ArrayList
     *
     */
    public ArrayList addToDeliveryNote(Transaction trans, PackingNote pn, ArrayList delVarID,boolean isToBeDeliveredForAddToPN ) throws ServerArchipelException
    {
        // The iterator is taken before the null check below, so a null delVarID throws here
        // instead of returning null; any exception in the loop rolls back the transaction and the
        // method returns null.
        Iterator itDelVar = delVarID.iterator();
        ArrayList delVarReturned = new ArrayList();

        // Null means nothing was applied: a null packing note or an empty id list gives null, not
        // an empty list.
        if(pn == null || delVarID == null || delVarID.size() == 0)
            return null;

        // Holds the variations that already formed a new line in this call. A later variation with
        // the same distribution point, product, size and finishing method is then not given a
        // second line; its amount is not added to the first line either.
        ArrayList verifDelVar = new ArrayList();

        try
        {
            while(itDelVar.hasNext())
            {
                long idDV = ((Long)itDelVar.next()).longValue();
                DeliveryVariations delVars = new DeliveryVariations(idDV);
                pdDeliveryVariations.loadInfo(trans, delVars);


                ArrayList pns = new ArrayList();
                pns.add(pn);
                // The note is passed as a one-element list because the matcher searches a list of
                // packing notes; this looks only among lines already in memory on the note.
                PackingNoteLine pnl = getMatchingPackingNoteLine(delVars,pns );
                long pnlID=0;
                // Only a stored note (id > 0) can be searched in the database; for an unsaved note
                // a missing line in memory always leads to a new line.
                if (pnl == null && pn.getID() > 0)
                {
                    try
                    {
                        pnlID = pdPackingNoteLine.getPackingNoteLine(trans,pn.getID(),
                                    delVars.getProduct().getID(),
                                    delVars.getSizeDefinition().getID(),
                                    delVars.getFinishingMethod().getID());
                        if (pnlID > 0)
                        {
                           pnl= new PackingNoteLine(pnlID);
                           pnl.setProduct(delVars.getProduct());
                           pnl.setSizeDefinition(delVars.getSizeDefinition());
                           pnl.setFinishingMethod(delVars.getFinishingMethod());
                           pnl.setID(pnlID);
                           pdPackingNoteLine.loadInfo(trans, pnl);
                        }

                    }
                    catch(Exception ex)
                    {
                        // A failed lookup is only logged, so it is handled like "no line found"
                        // and a new line may be created.
                        ExceptionHandlerServer.handleWithLogOnly(ex,ex.getMessage());
                    }
                }
                if(pnl != null)
                {
                    pnl.setProduct(delVars.getProduct());
                    pnl.setSizeDefinition(delVars.getSizeDefinition());
                    pnl.setFinishingMethod(delVars.getFinishingMethod());
                    // pnlID stays 0 when the line was found in memory, so its own id is kept.
                    if (pnlID > 0)
                    {
                        pnl.setID(pnlID);
                    }
                    pdPackingNoteLine.loadInfo(trans,pnl);

                    //set quantity
                    if(isToBeDeliveredForAddToPN){
                        // Adding to a planned delivery raises the to-be-delivered amount;
                        // otherwise the amount goes to delivered, below. Both paths raise the
                        // variation amount.
                        pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() + delVars.getAmount());

                        // Pack contents are looked up as of the note's delivery date. A null
                        // result means the product is not handled as a pack here.
                        ArrayList contents = pdPackContent.getAggregateContent(trans, pnl.getProduct().getID(),pn.getDeliveryDate());

                        if (contents != null){
                            //Must set product pack contents
                            pnl.getProduct().setAllPackContents(contents);
                            pnl.getProduct().setPack(true);
                            for(final Iterator it = contents.iterator();it.hasNext();)
                            {
                                PackContents packContent = (PackContents)it.next();
                                // Existing content rows are never updated; only missing components
                                // are created, so repeated calls do not duplicate them.
                                if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(trans,pnl.getID(),
                                    packContent.getProduct().getID(),
                                    packContent.getSizeDefinition().getID(),
                                    packContent.getFinishingMethod().getID()))
                                {
                                    pdPackingNoteLine.createPackingNoteLineContents(trans,
                                            pnl,
                                            packContent.getProduct().getID(),
                                            packContent.getSizeDefinition().getID(),
                                            packContent.getFinishingMethod().getID(),
                                            packContent.getAmount() + delVars.getAmount());
                                }
                            }
                        }
                    }else{
                        pnl.setDeliveredAmount(pnl.getDeliveredAmount() + delVars.getAmount());
                    }

                    pnl.setVariationAmount(pnl.getVariationAmount() + delVars.getAmount());

                    // A variation that updates rent quantity adds to the line's rent-update total.
                    // One that does not replaces the line's adjustment reason, so the last such
                    // variation processed sets it.
                    if(delVars.isUpdateRentQty())//Check if the delivery variation update rental qty or not.
                    {
                        pnl.setUpdateRentQty(pnl.getUpdateRentQty() + delVars.getAmount());
                    }
                    else
                    {
                        pnl.setAdjustmentReason(delVars.getAdjustmentReason());
                    }

                    //set connection to packingnote

                    pnl.setPackingNote(pn);
                    pdPackingNoteLine.store(trans,pnl);

                    // One line may be hit by several variations; it is returned once.
                    if(!delVarReturned.contains(pnl))
                        delVarReturned.add(pnl);
                    
                }
                else
                {
                    //Negative delivery variation cannot form a new line - fail
                    if(delVars.getAmount() < 0)
                        throw new ServerArchipelException(res.getString("msgAddToExistingMinusDV"));

                    //Check  isDelVar can be added to the same packing note line
                    Iterator itList = verifDelVar.iterator();
                    boolean foundDelVar = false;
                    while(itList.hasNext() && !foundDelVar)
                    {
                        DeliveryVariations delVarList = (DeliveryVariations)itList.next();
                        if(delVarList.getDistributionPoint().getID() == delVars.getDistributionPoint().getID()
                           && delVarList.getProduct().getID() == delVars.getProduct().getID()
                           && delVarList.getSizeDefinition().getID() == delVars.getSizeDefinition().getID()
                           && delVarList.getFinishingMethod().getID() == delVars.getFinishingMethod().getID())
                        {
                            foundDelVar = true;
                        }
                    }
                    //If not found, create new packing note line
                    if(!foundDelVar)
                    {
                        int amount = delVars.getAmount();
                        int minQty = 0;
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
                                                                        trans,
                                                                        pn.getDeliveryDate(),
                                                                        pn.getDistributionPoint().getDepartment().getCustomer().getID(),
                                                                        delVars.getProduct().getID(),
                                                                        delVars.getSizeDefinition().getID(),
                                                                        delVars.getFinishingMethod().getID());

                         //Get min delivery quantity - check if exist any rental prodct list for corrent customer and get min delivery qty
                         if (plpc!=null && plpc.getBillingMethod()== 2  )
                         {
                            if (plpc.getMinimumQuantity()>0)
                            {
                            // get use the mimimum if it exists

                                minQty=plpc.getMinimumQuantity();
                            }else //if there is no minimum= then calculate from minturnarround
                            {
                                int newRentalAmount = pdRentalQuantityAdjustment.getRentAmountForCustomerAndProduct(
                                                                trans,
                                                                delVars.getDistributionPoint().getDepartment().getCustomer().getID(),
                                                                delVars.getProduct().getID(),
                                                                delVars.getSizeDefinition().getID(),
                                                                delVars.getFinishingMethod().getID(), pn.getDeliveryDate());
                                // The minimum is a percentage of the current rental amount,
                                // rounded up. Example: turnaround 15 and rental amount 42 give
                                // 6.3, so minQty is 7.
                                minQty=(int)ABSUtil.roundUp(plpc.getMinimumTurnAround()* newRentalAmount/100.0);
                            }

                         }

                         // if has minimum bigger than amount- then amount = minimum
                       if (minQty!=0 &&  minQty>amount)
                       {
                           amount=minQty;
                       }

                        PackingNoteLine packNoteLine = new PackingNoteLine();
                        packNoteLine.setDetPlantProductSettings(false);
                        packNoteLine.setProduct(delVars.getProduct());
                        packNoteLine.setSizeDefinition(delVars.getSizeDefinition());
                         packNoteLine.setFinishingMethod(delVars.getFinishingMethod());
                        packNoteLine.setLocation(null);
                        packNoteLine.setRemarkForPackingInstructions(null);
                        packNoteLine.setPackingNote(new PackingNote(pn.getID()));
                        // Fills plant settings such as bundle size and location for this
                        // distribution point. The returned object replaces the local one, so later
                        // settings must go on the returned line.
                        packNoteLine = pdPackingNoteLine.getProductPlantSettings( trans,
                                                              packNoteLine,
                                                              pn.getDistributionPoint().getID());
                       // Sets the line's max cart quantity for the note.
                       setMaxCartQty(trans,packNoteLine,pn);

                        int stdPackAmount = packNoteLine.getBundleQty();

                        // Rounds up to a whole number of standard packs, only when the bundle size
                        // exceeds 1 and the department uses standard pack amounts. Example: bundle
                        // 10 and amount 23 give 30, given that the helper returns the next
                        // multiple at or above the amount.
                        if(stdPackAmount>1)
	                        if(pn.getDistributionPoint().getDepartment().isStandardPackAmount())
			                    // Set X multiple of quantity to bee packed bigger than quantity (not current to be delivered)
                                   amount = (int) ABSUtil.getMultipleOfBiggerThan(stdPackAmount, amount);

                        if(isToBeDeliveredForAddToPN){
                            // The amounts are added to whatever the plant-settings lookup left on
                            // the line.
                            packNoteLine.setToBeDeliveredAmount(amount + packNoteLine.getToBeDeliveredAmount());
                        }else
                            packNoteLine.setDeliveredAmount(amount + packNoteLine.getDeliveredAmount());
                        packNoteLine.setVariationAmount( amount + packNoteLine.getVariationAmount() );

                        // The line is added to the result before create assigns its id. If
                        // equality depends on the id, the contains check runs on an unsaved line.
                        if(!delVarReturned.contains(packNoteLine))
                            delVarReturned.add(packNoteLine);

                        // The id must be set before the pack contents below, because content rows
                        // are keyed by the line id.
                        long pnlId = pdPackingNoteLine.create(trans,packNoteLine);
                        packNoteLine.setID(pnlId);

                        if(isToBeDeliveredForAddToPN){
                            ArrayList contents = pdPackContent.getAggregateContent(trans, packNoteLine.getProduct().getID(),pn.getDeliveryDate());
                            if (contents != null){
                                //Must set product pack contents
                                packNoteLine.getProduct().setAllPackContents(contents);
                                packNoteLine.getProduct().setPack(true);
                                for(final Iterator it = contents.iterator();it.hasNext();)
                                {
                                    PackContents packContent = (PackContents)it.next();
                                    if(!pdPackingNoteLine.existsPackingNoteLineContentForPNL(trans,packNoteLine.getID(),
                                        packContent.getProduct().getID(),
                                        packContent.getSizeDefinition().getID(),
                                        packContent.getFinishingMethod().getID()))
                                    {
                                        pdPackingNoteLine.createPackingNoteLineContents(trans,
                                                packNoteLine,
                                                packContent.getProduct().getID(),
                                                packContent.getSizeDefinition().getID(),
                                                packContent.getFinishingMethod().getID(),
                                                packContent.getAmount());
                                    }
                                }
                            }

                        }
                        verifDelVar.add(delVars);
                    }
                }
                try
                {
                    //Set new packingnote in delivery variation
                    if (pn.getID() > 0)
                    {
                            // An unsaved note (id <= 0) is not linked, so the variation is stored
                            // as processed with no packing note.
                            delVars.setPackingNote(pn);
                    }

                    delVars.setProcessed(true);

                    //check if already exist
                    DeliveryVariations delVarsExist = new DeliveryVariations();
                    // The copy is used as the key for the unique lookup. If a matching row exists,
                    // the copy's amount is increased and stored, and the processed variation is
                    // deleted, so one row holds the merged amount.
                    delVarsExist = (DeliveryVariations) delVars.makeCopy();
                    long idExist = -1;
                    int dvAmount = 0;

                    try
                    {
                        // A failed lookup is only logged and idExist stays -1, so the variation is
                        // stored as it is.
                        idExist=pdDeliveryVariations.getUnique(trans,delVarsExist);
                    }
                    catch(Exception ex)
                    {
                            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }

                    //if it exists merge the amounts, otherwise store delivery variation
                    if (idExist > 0)
                    {
                        delVarsExist.setAmount(delVarsExist.getAmount() + delVars.getAmount());
                        pdDeliveryVariations.store(trans, delVarsExist);
                        pdDeliveryVariations.remove(trans, delVars.getID());
                    }
                    else
                        pdDeliveryVariations.store(trans,delVars);

                    try
                    {
                        // Total across existing variations matching the copy; a failed query
                        // leaves 0, which skips the correction below.
                        dvAmount = pdDeliveryVariations.getExistenDeliveryVariationsTotalAmount(trans,delVarsExist);
                    }
                    catch(Exception ex)
                    {
                        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }

                    //Prevent negative amount in delivery variations
                    if(dvAmount < 0)
                    {
                        delVars.setProcessed(false);
                        delVars.setCauseNote(delVars.getPackingNote());

                        delVars.setDeliveryDate(ABSUtil.getDatePlusDays(delVars.getPackingNote().getDeliveryDate(),1));
                        delVars.setPackingNote(null);
                        delVars.setAmount(dvAmount);
                        delVars.setOrigin(4);
                        delVars.setReference(null);
                        // Id -1 makes create insert a new row instead of reusing the processed
                        // one.
                        delVars.setID(-1L);
                        try{
                            pdDeliveryVariations.create(trans, delVars);
                        }catch(UniqueConstrainedException ex){
                            // On a unique clash the existing row with the same key fields is found
                            // and the negative amount is added to it. If no such row is found, the
                            // clash is thrown again.
                            DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                                                                                                delVars.getDistributionPoint().getID(),
                                                                                                                delVars.getProduct().getID(),
                                                                                                                delVars.getSizeDefinition().getID(),
                                                                                                                delVars.getFinishingMethod().getID(),
                                                                                                                (delVars.getPackingNote()!= null ? delVars.getPackingNote().getID() : -1L),
                                                                                                                delVars.isProcessed(),
                                                                                                                delVars.getDeliveryDate(),
                                                                                                                delVars.getOrigin(),
                                                                                                                (delVars.getCauseNote()!= null?delVars.getCauseNote().getID():-1L),
                                                                                                                delVars.isUpdateRentQty(),
                                                                                                                delVars.getSoilCountSubType(),
                                                                                                                delVars.getReference(),
                                                                                                                (delVars.getWebOrderLine()==null) ? -1L:delVars.getWebOrderLine().getID(),
                                                                                                                delVars.getID(),
                                                                                                                (delVars.getReasonCode()!= null ? delVars.getReasonCode().getID() : -1L),
                                                                                                                (delVars.getAdjustmentReason()!= null ? delVars.getAdjustmentReason().getID() : -1L));
                            if(delVarTemp != null){
                                delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
                                pdDeliveryVariations.storeInfo(trans, delVarTemp);
                            }else
                                throw ex;
                        }
                    }

                }
                catch(Exception ex)
                {
                    // Only the message is kept, so the rollback handler below sees a plain
                    // Exception.
                    throw new Exception(ex.getMessage());
                }
            }
            // All variations commit together, or none do.
            trans.commit();
            return delVarReturned;
        }
        catch(Exception ex)
        {
            trans.rollback();
            ExceptionHandlerServer.handle(ex);
            return null;
        }

    }

    /**
	 * Method that creates packing note line details from standard delivery lines details
	 * @param packNoteLine PackingNoteLine
	 * @param sdl StandardDeliveryLine
	 * @param dayNR int
	 */
	private void createPackingNoteLineDetails(PackingNoteLine packNoteLine,StandardDeliveryLine sdl, int dayNR){
		// Details for the given day number; a null or empty list leaves the line unchanged.
		ArrayList details = sdl.getAllAmountsDetails(dayNR);
        if(details != null && details.size() > 0){
            ArrayList pnldls = new ArrayList();
            int itemNRIndex = 0;

            for (final Iterator itDetails = details.iterator();itDetails.hasNext();)
            {
                StandardDeliveryAmntDetails stdAmtDet = (StandardDeliveryAmntDetails) itDetails.next();
                PackingNoteLineDetails pnld = new PackingNoteLineDetails();

                //Set item number, need to be checked if it already exists,
                //if it does get the grates number(how many same
                if(allowDuplicteCPL){
                    //if first item, find out does this product allready exists in pnl
                    if(itemNRIndex == 0 && packNoteLine.getPackingNoteLineDetails() != null)
                        itemNRIndex = isItemDuplicated(packNoteLine.getPackingNoteLineDetails(),stdAmtDet.getItemNumber());
                }
                // Example: existing details end at item 5 and the first new item number is 1,
                // which is already there; new items 1 and 2 become 6 and 7.
                pnld.setItemNumber(stdAmtDet.getItemNumber() + itemNRIndex);
                pnld.setQuantity(stdAmtDet.getQuantity());
				pnld.setInstructions(stdAmtDet.getInstructions());
				pnldls.add(pnld);
			}
            if (packNoteLine.getPackingNoteLineDetails() != null)
                packNoteLine.getPackingNoteLineDetails().addAll(pnldls);
            else
                packNoteLine.setPackingNoteLineDetails(pnldls);
		}
	}

    /** Helper method that checks if item is duplicated in PackingNoteLineDetails,
     * and type of duplication
     * @param details ArrayList
     * @param itemNR int
     * @return int
     *
     */
    private int isItemDuplicated(ArrayList details, int itemNR){

        for (final Iterator itDetails = details.iterator();itDetails.hasNext();){
         PackingNoteLineDetails pnlAmtDet = (PackingNoteLineDetails) itDetails.next();
         if(pnlAmtDet.getItemNumber() == itemNR){
             //item number matches - return the item number of the last item in details
             return ((PackingNoteLineDetails)details.get(details.size() -1)).getItemNumber();
         }
        }
        // 0 means no clash, so item numbers stay as given.
        return 0;
    }

    private PackingNote makePackingNoteNotonCart(Transaction trans, PackingNote packNote) throws ServerArchipelException
  {
      // The copy shares the container list with the source note, but gets its own list of lines.
      PackingNote pn = (PackingNote)packNote.makeCopy();
      pn.setAllPackingNoteLines(new ArrayList());
      pn.setAllPNContainers(packNote.getAllPNContainers());
      // lines that do not go on a cart are moved to the new packing note
      for (final Iterator it=packNote.getAllPackingNoteLines().iterator();it.hasNext();)
      {
          PackingNoteLine pnl=(PackingNoteLine)it.next();
          // Lines with no cart capacity, no packing group, or nothing to deliver are moved, not
          // copied: it.remove takes them off the source note, so packNote changes in place.
          if(pnl.getProduct().getMaxCartQty()==0 || pnl.getProduct().getPackingGroup()==0
                  || pnl.getToBeDeliveredAmount()<=0)
          {
              pn.getAllPackingNoteLines().add(pnl);
              it.remove();
          }
      }
       // Null means every line stays on the cart note.
       if(pn.getAllPackingNoteLines().isEmpty())
           return null;
      return pn;

  }

  //return false if RQA was not created, because there was no reason code for circulation corretion
  private boolean processRQAFixedDelivery (Transaction trans, ProxyCallbackProgressListener pl,PackingNote packNote, PackingNoteLine packNoteLine, int amount, ProductListPerDistributionPoint plpd, long delVarID) throws ServerArchipelException
{
    boolean rqaCreated = true;
  // if circulation==standard amount, do not make RQA
    if(packNoteLine.getStandardAmount() - amount != 0)
    {
    //Make SCorrect for Fixed DElivery
        ReasonCode rc = pdReasonCode.getFixedDeliveryAdjustCircRC(trans);
        // Without the fixed-delivery reason code no adjustment can be made; the user gets a
        // warning and the method returns false.
        if(rc==null)
        {
            // Send warning to user - No RQA created
            rqaCreated=false;
            pl.setWarningMessage("\t"+res.getString("No_RQA_Created"));
        }else{
            RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
            rentalQtyAdjustment.setProductListPerDistributionPoint(plpd);
            rentalQtyAdjustment.setAdjustmentDate(packNote.getDeliveryDate()) ;
            rentalQtyAdjustment.setQuantity(packNoteLine.getStandardAmount() - amount);
            rentalQtyAdjustment.setRemark("0");
            rentalQtyAdjustment.setOrigin(0);
            rentalQtyAdjustment.setSampleItem(true);
            rentalQtyAdjustment.setReasonCode(rc);
            rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
            try
            {
                // An existing adjustment with the same unique key gets this quantity added to it
                // rather than a duplicate row.
                long rqaID = pdRentalQuantityAdjustment.getUnique(trans,rentalQtyAdjustment);

                if(rqaID > 0)// there exist already, do not create, just update quantity
                {
                    int quantity = rentalQtyAdjustment.getQuantity();

                    rentalQtyAdjustment.setID(rqaID);

                    // loadInfo replaces the object's quantity with the stored one, so the new
                    // quantity is saved first.
                    pdRentalQuantityAdjustment.loadInfo(trans, rentalQtyAdjustment);
                    rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
                    pdRentalQuantityAdjustment.storeInfo(trans,rentalQtyAdjustment);

                }else
                {
                    DeliveryVariations deliveryVariations = rentalQtyAdjustment.getDeliveryVariation();
                    // A negative variation id means there is no real variation, so the link is
                    // cleared before insert.
                    if(deliveryVariations!=null && deliveryVariations.getID() <0)
                        rentalQtyAdjustment.setDeliveryVariation(null);
                    rqaID = pdRentalQuantityAdjustment.create(trans, rentalQtyAdjustment);
                }

                // The list is replaced, so the line keeps only this adjustment's id.
                packNoteLine.setRqaIDS(new ArrayList(1));
                packNoteLine.getRqaIDS().add(Long.valueOf(rqaID));

                rqaCreated=true;
            }
            catch (Exception e)
            {
                // A failure is only logged and rqaCreated stays true, so the caller cannot tell it
                // apart from success.
                ExceptionHandlerServer.handleWithLogOnly(e,e.getMessage());
            }
            }
        }
    //to be delivered = standard (+ manual amount for related loan billing) + shortage/overdelivery

    if ( hasRelatedLoanBilling &&  packNoteLine.getManualAmount()>0)
    {
        packNoteLine.setToBeDeliveredAmount(packNoteLine.getStandardAmount()+packNoteLine.getManualAmount()+shortageOverdelivery);
        packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount()+packNoteLine.getManualAmount()+shortageOverdelivery);
    }else
    {
        packNoteLine.setToBeDeliveredAmount(packNoteLine.getStandardAmount()+shortageOverdelivery);
        packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount()+shortageOverdelivery);
    }
    // With no standard and nothing to deliver, any variation on the line is cleared.
    if(packNoteLine.getStandardAmount()==0 && packNoteLine.getToBeDeliveredAmount()==0)
        packNoteLine.setVariationAmount(0);

    return rqaCreated;

}

	/*  Create bags only in case when we have one packing note minimum */
	private ArrayList createExtraBagsBT(Transaction trans, ArrayList PNperCustomer, long processBUId) 
	throws ServerArchipelException
	{
		ArrayList res = new ArrayList();
		int noRegularBags = 0;
		
		PackingNote lastGeneratedPN = new PackingNote();
		long lastPNId = 0;
		long noExtraBags = 0;

		if(PNperCustomer == null || PNperCustomer.size() == 0) return null;

		Iterator it = PNperCustomer.iterator();

		while (it.hasNext()){
			PackingNote pn = (PackingNote)it.next();
			// Each packing note counts as one regular bag; the count feeds the extra-bag lookup
			// below.
			noRegularBags++;
			
			// Extra bags attach to the packing note with the highest ID, the last one created.
			if(lastPNId < pn.getID()){
				lastPNId = pn.getID();
				lastGeneratedPN = pn;
			}

			noExtraBags += pdPackingNoteLine.getExtraBagsQty(trans, pn.getID()); 
		}
		
		try {
			
			noExtraBags += pdPackingNote.getNumberOfExtraBags(trans, processBUId, noRegularBags);
			
			for(int i = 1; i <= noExtraBags; i++) {
				BagTag bagTag = new BagTag();
				// Extra bag tags take the packing note number followed by a percent sign as their
				// primary ID.
				bagTag.setPrimaryID(lastGeneratedPN.getNoteNumber() + "%");
				bagTag.setDistributionPoint(lastGeneratedPN.getDistributionPoint());
				bagTag.setPackingNote(lastGeneratedPN);
				bagTag.setStay(new Stay(pdStay.getStayID(trans, 6, 10)));
				bagTag.setStatus(0);
				bagTag.setUnexpected(false);
				bagTag.setExtraBag(true);
				bagTag.setPriority(0);
				bagTag.setDeliveryDate(lastGeneratedPN.getDeliveryDate());
				bagTag.setID(pdBagTag.create(trans, bagTag));	
				res.add(bagTag);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		
		return res;
		
	}

	/**
	 * Updates the processed delivery variations that are not on a packing note, in a transaction of its own.
	 *
	 */
	private void updateProcessedDVNotOnPN(ArrayList idArray)throws ServerArchipelException {
		// Null or empty input returns without opening a transaction.
		if (idArray == null) return;
		if (idArray.size() == 0)return;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(session);
			pdDeliveryVariations.updateProcessedDVNotOnPN(trans, idArray);
			// Commits on its own, separate from the caller's transaction.
			trans.commit();
		}catch(Exception e){
			// The transaction may be null if obtaining it failed, so rollback is guarded.
			if(trans!=null)trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	private int calculateHeavyAndCleanAmount(ArrayList processedDelVars) {
		int soilAmount = 0;

		if (processedDelVars == null || processedDelVars.size() == 0) return soilAmount;

		DeliveryVariations delVar;

		Iterator it = processedDelVars.iterator();

		while (it.hasNext()) {
			delVar = (DeliveryVariations) it.next();

			// Sums only amounts with origin 1 and soil count subtype 4 or 5.
			if (delVar.getOrigin()==1 && (delVar.getSoilCountSubType()==4 || delVar.getSoilCountSubType()==5)) {
				soilAmount += delVar.getAmount();
			}
		}

		return soilAmount;
	}

	public static class MyProcessDeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		private boolean hasRelatedLoanBilling;
		
		public MyProcessDeliveryVariationsComparator (boolean hasRelatedLoanBilling) {
			super();
			this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		}
		
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {


			// A product of opposite signs means exactly one amount is negative; negative
			// variations sort first. Two zero amounts, or one zero, fall through to the later
			// rules.
			if (dv1.getAmount() * dv2.getAmount()<0) {
				return (dv1.getAmount()< 0 && dv2.getAmount()>0)?-1:1;
			} else if (this.hasRelatedLoanBilling &&  
						dv1.getOrigin() != dv2.getOrigin()  &&
						(
							(dv1.getOrigin() == 3 && 
 							 	(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11 
 						 		|| dv1.getReasonCode() == null ))
 							||
 							( 
 								dv2.getOrigin() == 3 && 
 								 	(dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 11  
 							 		|| dv2.getReasonCode() == null )
 							)
 					 )  
					  ) {
				return dv1.getOrigin() == 3 && 
					 	(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11
				 		|| dv1.getReasonCode() == null )?-1:1;
			} else if (dv1.isUpdateRentQty() != dv2.isUpdateRentQty()) {
				return (dv1.isUpdateRentQty())?-1:1;
			} else if (dv1.getEndDate() == null && dv2.getEndDate() != null) {
				return 1;
			} else if (dv1.getEndDate() != null && dv2.getEndDate() == null) {
				return -1;
			} else if (!dv1.getDeliveryDate().equals(dv2.getDeliveryDate())) {
				return dv1.getDeliveryDate().compareTo(dv2.getDeliveryDate());
			} else if (dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() != null) {
				return 1;
			} else if (dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() == null) {
				return -1;
			} else if (dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() == null) {
				return 0;
			} else {
				return dv1.getAdjustmentReason().getCode().compareTo(dv2.getAdjustmentReason().getCode());
			}

		}
	}

	
	private boolean isOutstandingAmount(ArrayList processedDelVars) {
		boolean result = false;
		if (processedDelVars == null || processedDelVars.size() <= 0) return result;

		DeliveryVariations delVar;
		Iterator it = processedDelVars.iterator();
		while (it.hasNext()) {
			delVar = (DeliveryVariations) it.next();
			if (delVar.isOutstanding()) {
				result = true;
				break;
			}
		}
		return result;
	}

	
	private int getRQA( Transaction  trans, PackingNoteLine packingNoteLine, PackingNote packingNote) throws ServerArchipelException {
		// The rent quantity is looked up only for company SMG when neither RQA-bypass setting is
		// on; every other case gives 0.
		if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA) return 0;
		if (!CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) return 0; 
		if (packingNoteLine == null || packingNote == null) return 0;
			
		return pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, packingNote.getCustomer().getID(), packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getID(), 0, false, false);
	}

	
	
	private void checkAndProcessStandReductionForPNL(ProxyCallbackProgressListener  proxyPL, Transaction  trans, PackingNoteLine packingNoteLine, PackingNote packingNote, int previousRQA  ) throws ServerArchipelException {
		if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA) return;
		if (!CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) return;
		if (packingNoteLine == null || packingNote == null) return;
		
			
		// Only lines that had a positive rent quantity before processing are checked; they are
		// zeroed when it has dropped to 0 or below and the line still delivers something.
		if (previousRQA>0) {
			int currentRQA = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, packingNote.getCustomer().getID(), packingNoteLine.getProduct().getID(), packingNoteLine.getSizeDefinition().getID(), packingNoteLine.getFinishingMethod().getID(), packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getID(), 0, false, false);
			
			if (currentRQA <=0 && (packingNoteLine.getDeliveredAmount()>0 || packingNoteLine.getToBeDeliveredAmount()>0)) {
				// In this case we don't have anymore circulating items in customer inventory hence we reduce this quantity to be 0 on the PNL line.
				proxyPL.setErrorMessage(res.getString("msgCircInvBecomesZero")+" "+res.getString("msgProductCode")+" "+packingNoteLine.getProduct().getCode()+", "+res.getString("msgSizeCode")+" "+packingNoteLine.getSizeDefinition().getCode()+", "+res.getString("msgFinMethod")+" "+packingNoteLine.getFinishingMethod().getCode()+"\n"+res.getString("msgNoItemsDelivered")); 
				packingNoteLine.setToBeDeliveredAmount(0);
				packingNoteLine.setDeliveredAmount(0);
				packingNoteLine.setStandardAmount(0);
				packingNoteLine.setVariationAmount(0);
			} 
		}  
		
	}

	
	public static class MyNegativeRQADeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			// Returns -1 whenever any of these holds, even if the mirrored case below would also
			// hold, so the order depends on which variation comes first and is not symmetric.
			if ((dv1.getReasonCode() != null && dv2.getReasonCode() == null) ||
					(dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()) ||
					(dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() == 3) ||
					(dv1.getReasonCode() != null && dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 3 && !dv1.getReasonCode().isSampleIssue())) {
				return -1;
			} else if ((dv1.getReasonCode() == null && dv2.getReasonCode() != null) ||
					(!dv1.isUpdateRentQty() && dv2.isUpdateRentQty()) ||
					(dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() == 3) ||
					(dv1.getReasonCode() != null && dv2.getReasonCode() != null && dv1.getReasonCode().isSampleIssue() && !dv2.getReasonCode().isSampleIssue())) {
				return 1;
			} else {
				return 0;
			}

		}
	}

	
	public static class MyAmountDeliveryVariationsComparator implements Comparator<DeliveryVariations> {

		boolean forLLG = false;
		
		public MyAmountDeliveryVariationsComparator(boolean forLLG) {
			this.forLLG = forLLG;
		}
		
		// Only variations of the same product, size and finishing method are ordered
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			if (!(dv1.getProduct().equals(dv2.getProduct()) && dv1.getSizeDefinition().equals(dv2.getSizeDefinition()) && dv1.getFinishingMethod().equals(dv2.getFinishingMethod()))) {
				return 0;
			}
			// For LLG, two negative amounts are ordered by processing priority alone, lower first;
			// a positive non-origin-1 variation with a reason code whose trigger is not 11 always
			// sorts later.
			if (forLLG) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
					return Integer.valueOf(dv1.getProcessingPrio()).compareTo(Integer.valueOf(dv2.getProcessingPrio()));
				} else if (dv1.getAmount() > 0 && dv1.getOrigin() != 1 && dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11) {
					return 1;
				}
			}
			// Larger amount sorts first; for example 5 before 2. Between two negatives the
			// rent-quantity-updating one goes first, otherwise the first argument goes after.
			if (dv1.getAmount() > dv2.getAmount()) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
					return (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty())?-1:1;
				}
				return -1;
			} else if (dv1.getAmount() < dv2.getAmount()) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
					return (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty())?-1:1;
				}
				return 1;
			} else {
				return 0;
			}

		}
	}

	
	/**
	 * MustHave: 
	 * 1.Call always addOrChangeExistingPNL after you are sure that deliveredamount>0 or toBeDelivered>0 
	 * 2.You should not populate PNL.actualDelivery (do not populate pnl.actualDelivery=pnl.toBeDelivered)
	 */
	public void addOrChangeExistingPNL(PackingNote pn, PackingNoteLine pnl) {
		
		boolean pnlFound = false;
		if(pn != null && pn.getAllPackingNoteLines() != null) {
			Iterator it = pn.getAllPackingNoteLines().iterator();
			while (it.hasNext()) {
				PackingNoteLine packingNoteLine = (PackingNoteLine)it.next();
				// Lines match on product, size and finishing method IDs; every matching line is
				// added to, not just the first.
				if ( packingNoteLine.getProduct().getID() == pnl.getProduct().getID() 
					&& packingNoteLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID() 
					&&  packingNoteLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()){
					// A line still marked for insert keeps 'I' so it is inserted, not updated.
					if (packingNoteLine.getDbFlag() != 'I') packingNoteLine.setDbFlag('U');
					packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + pnl.getDeliveredAmount());
					packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() + pnl.getToBeDeliveredAmount());
					// The actual delivery grows by the to-be-delivered amount of the added line.
					packingNoteLine.setActualDelivery(packingNoteLine.getActualDelivery() + pnl.getToBeDeliveredAmount());
					packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() + pnl.getVariationAmount());
					pnlFound = true;
				}
			}
		}
		if (!pnlFound) {
			pnl.setDbFlag('I');
			pnl.setPackingNote(pn);
			// If pn is null and no line matched, the next line throws.
			if(pn!=null && pn.getAllPackingNoteLines() == null) {
				pn.setAllPackingNoteLines(new ArrayList());
			}
			pn.getAllPackingNoteLines().add(pnl);
		}
		
	}

	
	
	public void deleteAlreadyProcessedPLPC(ArrayList plpcList, ArrayList generatePackNotes) {
		Iterator plpcIt = plpcList.iterator();
		plpcLoop:
		while(plpcIt.hasNext()) {
			ProductListPerCustomer plpc = (ProductListPerCustomer)plpcIt.next();
			Iterator packIt = generatePackNotes.iterator();
			while(packIt.hasNext()) {
				PackingNote pn = (PackingNote)packIt.next();
				ArrayList pnLines = pn.getAllPackingNoteLines();
				if(pnLines != null && pnLines.size() > 0) {
					Iterator pnLineIt = pnLines.iterator();
					while(pnLineIt.hasNext()) {
						PackingNoteLine pnl = (PackingNoteLine)pnLineIt.next();
						// A customer product entry is dropped once any packing note line for the
						// same product, size and finishing method has a delivered or
						// auto-replacement quantity other than zero.
						if(pnl.getProduct().getID() == plpc.getProduct().getID() && pnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID() && pnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID() && (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)){
							plpcIt.remove();
							// the entry is gone, so it can't be removed a second time
							continue plpcLoop;
						}
					}
				}
			}
		}
	}

	
	
	 
	public boolean isGeneratePrePackingNotes() {
		return generatePrePackingNotes;
	}

	public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
		this.generatePrePackingNotes = generatePrePackingNotes;
	}

	
	private void computeStatusAndReduceFactorForPrePackingNotes(Transaction trans,PackingNote pn, int customerLinenReduceFactor, int standardDeliveryLinenReduction ) {
		
		// Nothing changes unless pre-packing notes are wanted and the reduce factor is positive.
		if(generatePrePackingNotes && customerLinenReduceFactor > 0) {
			pn.setStatus(prePackingNoteStatus);	
			//Only for Standard Delivery Linen Reduction 0 or 1:
			//customerLinenReduceFactor values below 4 are set as they are,
			//values above 4 are set to 4, except 6 when Standard Delivery Linen Reduction is 0,
			//which leaves the reduction factor of the packing note unchanged.
			if(standardDeliveryLinenReduction == 0 || standardDeliveryLinenReduction == 1) {
				// A factor of exactly 4 leaves the note's reduce factor unchanged. Example: factor
				// 5 with standard reduction 1 becomes 4; factor 6 with standard reduction 0 stays
				// unchanged.
				if(customerLinenReduceFactor < 4) {
					pn.setReduceFactor(customerLinenReduceFactor);
				} else if(customerLinenReduceFactor > 4 && ! (customerLinenReduceFactor == 6 && standardDeliveryLinenReduction == 0)) {
					pn.setReduceFactor(4);
				}
			}
		}
		
	}

	/**
	 * Loads the maximum cart quantity info for the packing note line when the Load-Optimiser is in use
	 * and the customer uses auto load packing.
	 */
	private void setMaxCartQty(Transaction trans, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException{
		if (hasLoadOptimiser) {

			if (pn.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking() ) {
				pdPackingNoteLine.loadInfoRelatedToMaxCartQty(trans, pnl, pn, settingProductTransportArticles);
			}

		}
	}
  }
