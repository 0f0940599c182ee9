package obvatia.bl.scan;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures {
  public ScanProceduresHelper(Session s, PlantProcess pr, Transaction trans) throws ServerArchipelException {
    super(s, pr, trans);
  }

  public void buildFlagListForReturnToStock(Transaction trans, UniqueItem ui) throws ServerArchipelException {
    buildFlagsList(trans, ui, flagOptionsPerDialog.get("ReturnToStock"));
  }

  public void buildFlagListForInscan(Transaction trans, UniqueItem ui) throws ServerArchipelException {
    buildFlagsList(trans, ui, flagOptionsPerDialog.get("InScan"));
  }

  protected void determineAndFillRoute(Transaction trans, UniqueItem uniqueItem, boolean importPoolInscan, Date scanDate, ProductListPerCustomer plpc) throws ServerArchipelException, ScanException {
    DeliveryPoint delPoint = null;
    // The delivery point is taken from the first one found: the wearer employment itself, then its
    // garment dispenser, then its locker.
    if (uniqueItem instanceof UniqueItemNonPool) {
      // get the directly related object
      WearerEmployment wEmp = new WearerEmployment(((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID());
      pdWearerEmployment.load(trans, wEmp);
      if (wEmp.getDeliveryPoint() != null) {
        delPoint = wEmp.getDeliveryPoint();
      }
      else if (wEmp.getGarmentDispenser() != null) {
        delPoint = wEmp.getGarmentDispenser().getDeliveryPoint();
      }
      else if (wEmp.getLocker() != null) {
        delPoint = wEmp.getLocker().getDeliveryPoint();
      }
    }
    else if (uniqueItem instanceof UniqueItemPool && ((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
      DistributionPoint dip = ((UniqueItemPool)uniqueItem).getDistributionPoint();
      delPoint = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDeliveryPoint();
    }

    uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));

    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    java.sql.Date startDate;
    if (m_inscanDate == null) {
      Date utilDate = Calendar.getInstance().getTime();
      startDate = new java.sql.Date(utilDate.getTime());
    }
    else {
      startDate = m_inscanDate;
    }
    // A batch job run with CHANGESCANDATE at 0, or a product list with delayed even exchange set
    // to 8, dates the in route one day before today, overriding any inscan date.
    if (modifyDateForBatchJob() || (plpc != null && plpc.getDelayedEvenExchange() == 8)) {
      startDate = ABSUtil.getDatePlusDays(today, -1);
    }
    // An imported pool inscan always uses the scan date itself, ignoring the computed start date;
    // the same rule applies to the planned out route below.
    RouteStop rs = fillInRoute(trans, uniqueItem, importPoolInscan ? new java.sql.Date(scanDate.getTime()) : startDate);
    // load the complete route stop info
    if (rs != null) {
      pdRouteStop.loadInfo(trans, rs);
    }
    // Here startDate is reset from m_inscanDate, so the yesterday shift applied above affects only
    // the in route; with the batch job on and an inscan date before today, the planned out route
    // starts from today instead.
    if (useBatchJob && ABSUtil.compareSQLDates(m_inscanDate, today) < 0) {
      startDate = today;
    }
    else {
      startDate = m_inscanDate;
    }
    outgoingRouteStop = fillPlannedOutRoute(trans, uniqueItem, rs, uniqueItem.getCustomer(), importPoolInscan ? new java.sql.Date(scanDate.getTime()) : startDate, plpc);
    // Pool items get a fresh route object that keeps only the planned out date, so the last in
    // route and date filled above are dropped for them.
    if (uniqueItem instanceof UniqueItemPool) {
      UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
      uir.setPlannedOutDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
      uniqueItem.setUniqueItemRoute(uir);
    }
    // controleer dat er een route aan sorteerbatchdefinities gekoppeld is
    if (useSortingSystem && isScanByRoute()) {
      if (uniqueItem.getCustomer() != null && pdCustomer.isCustomerInscanBasedForecast(trans, uniqueItem.getCustomer().getID())) {
        if (outgoingRouteStop != null) {
          pdRouteStop.loadInfo(trans, outgoingRouteStop);
          pdRoute.loadInfo(trans, outgoingRouteStop.getRoute());
          if (outgoingRouteStop.getSpecificSortBatchDefinition() == null
              && outgoingRouteStop.getRoute().getSortBatchDefinition() == null) {
            throw new ScanException(res.getString("msgRouteStopSortBatchDefinition"));
          }
        }
      }
    }
  }

  /**
   * True only when the batch job is used and the plant setting CHANGESCANDATE is 0; a failure to
   * read the setting is logged and treated as 0.
   */
  protected boolean modifyDateForBatchJob() {
    int changeScanDate = 0;
    try {
      changeScanDate = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CHANGESCANDATE");
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
      changeScanDate = 0;
    }
    if (useBatchJob) {
      if (changeScanDate == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills the last in route and date of the unique item, based on its customer and
   * delivery point, for today (or yesterday when the batch job date applies).
   * 
   * @param trans
   * @param ui
   * @return the last in route stop, or null when there is no customer
   * @throws ServerArchipelException
   */
  protected RouteStop fillInRoute(Transaction trans, UniqueItem ui) throws ServerArchipelException {
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    if (modifyDateForBatchJob()) {
      today = ABSUtil.getDatePlusDays(today, -1);
    }
    return fillInRoute(trans, ui, null, today);
  }

  protected RouteStop fillInRoute(Transaction trans, UniqueItem ui, java.sql.Date sqlDate) throws ServerArchipelException {
    return fillInRoute(trans, ui, null, sqlDate);
  }

  protected RouteStop fillInRoute(Transaction trans, UniqueItem ui, Customer customer) throws ServerArchipelException {
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    if (modifyDateForBatchJob()) {
      today = ABSUtil.getDatePlusDays(today, -1);
    }
    return fillInRoute(trans, ui, customer, today);
  }

  /**
   * A null customer falls back to the item's customer; with neither, nothing is filled and null is
   * returned. A missing delivery point is passed on as -1.
   */
  protected RouteStop fillInRoute(Transaction trans, UniqueItem ui, Customer customer, java.sql.Date sqlDate) throws ServerArchipelException {
    if (customer == null) {
      customer = ui.getCustomer();
    }
    if (customer == null) {
      return null;
    }
    DeliveryPoint dp = null;
    if (ui instanceof UniqueItemNonPool) {
      dp = ((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint();
    }
    else if (ui instanceof UniqueItemPool) {
      if (((UniqueItemPool)ui).getDistributionPoint() != null) {
        DistributionPoint dip = new DistributionPoint(((UniqueItemPool)ui).getDistributionPoint().getID());
        if (dip != null) {
          pdDistributionPoint.loadInfo(trans, dip);
          dp = dip.getDeliveryPoint();
        }
      }
    }
    long routePlantID = 0;
    // When the item belongs to another business unit and the current one is a servicing unit, the
    // route is looked up in the current plant, unless INTERNALCALC is enabled and the product has
    // an pack contents allowed value of 0; otherwise the plant of the item's own business unit is
    // used.
    if(ui.getBusinessUnit() != null && ui.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID() && session.getCurrentBusinessUnit().isOrServicingBU()
        && (!AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") || ui.getProduct().getOrPackContentsAllowed() != 0))
    {
      Plant routePlant = session.getCurrentBusinessUnit().getPlant();
      routePlantID = routePlant.getID();
    }
    else
    {
      routePlantID = pdPlant.getPlantForBusinessUnit(trans, ui.getBusinessUnit().getID()); 
    }
    
    // The result holds, in order, the last in route, its date and its route stop.
    ArrayList al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customer.getID(), sqlDate, ui.getProduct().getTypeOfMerchandise(), dp != null ? dp.getID() : -1L, false, routePlantID);
    Route lastInRoute = (Route)al.get(0);
    java.sql.Date lastInDate = (java.sql.Date)al.get(1);
    RouteStop routeStop = (RouteStop)al.get(2);

    // This writes to the item's existing route object, so it must be set before the call.
    ui.getUniqueItemRoute().setLastInRoute(lastInRoute);
    ui.getUniqueItemRoute().setLastInDate(lastInDate);

    return routeStop;
  }

  protected RouteStop fillPlannedOutRoute(Transaction trans, UniqueItem ui, RouteStop inRouteStop) throws ServerArchipelException {
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    return fillPlannedOutRoute(trans, ui, inRouteStop, null, today, null);
  }

  protected RouteStop fillPlannedOutRoute(Transaction trans, UniqueItem ui, RouteStop inRouteStop, java.sql.Date sqlDate) throws ServerArchipelException {
    return fillPlannedOutRoute(trans, ui, inRouteStop, null, sqlDate, null);
  }

  protected RouteStop fillPlannedOutRoute(Transaction trans, UniqueItem ui, RouteStop inRouteStop, Customer customer) throws ServerArchipelException {
    java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
    return fillPlannedOutRoute(trans, ui, inRouteStop, customer, today, null);
  }

  // no extra days added to the planned out date
  protected RouteStop fillPlannedOutRoute(Transaction trans, UniqueItem ui, RouteStop inRouteStop, Customer customer, java.sql.Date sqlDate, ProductListPerCustomer plpc) throws ServerArchipelException {
    return fillPlannedOutRoute(trans, ui, inRouteStop, customer, sqlDate, plpc, 0);
  }

}
