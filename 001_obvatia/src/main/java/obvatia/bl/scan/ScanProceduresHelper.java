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
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import java.util.Iterator;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PlantProductSettings;
import obvatia.util.SelectionCriteria;
import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import java.sql.Timestamp;
import obvatia.bl.HelperService;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.Collections;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import obvatia.bl.garment.Wearer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.product.PackContents;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.billing.Stop;
import obvatia.bl.product.SizeDefinition;
import java.text.SimpleDateFormat;
import obvatia.util.ABSResourceBundle;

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


	/**
	 * A null customer is resolved from the item, then from the last distribution point of a pool
	 * item. A null date means today; noDays of 0 falls back to 7 days.
	 */
	protected RouteStop fillPlannedOutRoute(Transaction trans, UniqueItem uniqueItem, RouteStop inRouteStop, 
			Customer customer, java.sql.Date date, ProductListPerCustomer plpc, int noDays) throws ServerArchipelException{
				if (customer!=null){
					pdCustomer.loadCustReturnGarmentAndLinen(trans, customer);
				}
				
				DeliveryPoint delPoint = null;
				DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
				if (uniqueItem instanceof UniqueItemPool){
					if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
						delPoint = ((UniqueItemPool)uniqueItem).getDistributionPoint().getDeliveryPoint();
					}
				}
				else if (uniqueItem instanceof UniqueItemNonPool){
					delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();     
				}
					
				// Customer resolution order matters: an explicitly passed customer wins, then the
				// item's own customer, and only then the department behind the last distribution
				// point.
				if (customer == null)
				{
					customer = uniqueItem.getCustomer();
				}
				if (customer == null && uniqueItem instanceof UniqueItemPool && uniqueItem.getLastDistributionPoint() != null){
					DistributionPoint dip = ((UniqueItemPool)uniqueItem).getLastDistributionPoint();
					pdDistributionPoint.loadRelatedInfo(trans, dip);
					pdDistributionPoint.loadDepartmentInfo(trans, dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(trans, dep);
					customer = dep.getCustomer();
					pdCustomer.load(trans, customer);
				}
				
				// Without a customer no return rule can be read, so nothing on the item route is
				// changed.
				if (customer==null){
					return null;
				}
				
				java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
				
				if (date==null){
					date = today;
				}
				// Type of merchandise 2 selects the garment rule and garment delivery days; every
				// other type uses the linen rule.
				boolean garment = (uniqueItem.getProduct().getTypeOfMerchandise() == 2 ? true : false);
				int returnGarm = customer.getReturnGarments();
				int returnLinen = customer.getReturnLinen();
				
				if (garment){
					// The start date moves one day ahead unless the customer's rule is 8, so rule
					// 8 may find a delivery on the scan date itself.
					if (customer.getReturnGarments() != 8 ){
						date = ABSUtil.getDatePlusDays(date, 1);
					}
					// Rule 7 needs a delivery scheme on the product list; without one it degrades
					// to rule 1, which in turn is treated as rule 8. The customer object itself
					// keeps the stored value.
					if (returnGarm == 7 && (plpc == null || plpc.getDeeDeliveryScheme() == null)){
						returnGarm = 1;
					}
					if (returnGarm == 1){
						returnGarm=8;
					}
				}
				else {
					if (customer.getReturnLinen() != 8 ){
						date = ABSUtil.getDatePlusDays(date, 1);
					}
					if (returnLinen == 7 && (plpc == null || plpc.getDeeDeliveryScheme() == null)){
						returnLinen = 1;
					}
					if (returnLinen == 1){
						returnLinen=8;
					}
				}
				
				RouteStop returnRS = null;
				Plant routePlant = uniqueItem.getBusinessUnit() == null ? null : uniqueItem.getBusinessUnit().getPlant();
				// When the item belongs to another business unit and the current one services it,
				// routes are looked up in the current plant, unless the INTERNALCALC module is
				// active and the product allows no pack contents.
				if (uniqueItem.getBusinessUnit() != null && uniqueItem.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID()
					&& session.getCurrentBusinessUnit().isOrServicingBU() && 
					(!AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") || 
							uniqueItem.getProduct().getOrPackContentsAllowed() != 0) ) {
					routePlant = session.getCurrentBusinessUnit().getPlant();
				}
				
				// Falls back to the current plant so the route stop lookups in rules 7 and 8
				// always get a plant.
				if (routePlant == null)
					{
					routePlant = session.getCurrentBusinessUnit().getPlant();
					}
				
				// Set first so every rule that does not pick its own stop leaves the incoming stop
				// as the planned out stop.
				uniqueItem.getUniqueItemRoute().setPlannedOutRS(inRouteStop);
				int returnProduct = garment ? returnGarm : returnLinen;
				switch (returnProduct) {
				case 2 : 
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if (date==null){
						fillInRoute(trans, uniqueItem, customer);
						date = uniqueItem.getUniqueItemRoute().getLastInDate();
					}
					// When the planned date reaches the day the incoming stop becomes inactive and
					// a moved stop exists, the route switches to the moved stop and the date is
					// pushed to its active date if later. Rules 3 to 6 and the default repeat this
					// check.
					if (date!=null){
						// Example: last in on the 3rd with noDays 0 plans the item out on the
						// 10th.
						date = ABSUtil.getDatePlusDays(date, (noDays == 0 ? 7 : noDays));
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS != null && returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
					}
					break;
				case 3 : 
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if (date!=null){
						date = ABSUtil.getDatePlusWeeks(date, 1);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS != null && returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
					}
					break;
				// Rule 4 prefers the stop on the return route of the incoming stop, matched by
				// delivery point when one is known, else by customer and date.
				case 4 : {
					RouteStop outRouteStop = null;
					if (inRouteStop != null){
						if (delPoint != null){
							outRouteStop = pdRouteStop.getRouteStopForCustRouteDelPoint(trans, customer.getID(), 
									inRouteStop.getReturnRoute().getID(), delPoint.getID());
						}
						else {
							outRouteStop = pdRouteStop.getRouteStopForCustomerForRoute(trans, customer.getID(), 
									inRouteStop.getReturnRoute().getID(), date);
						}
					}
					if (inRouteStop != null && outRouteStop != null){
						// The return route's driving day is converted to a Java Calendar day of
						// week before it is used in the calendar below.
						int dayNo = ABSUtil.fromABSToJavaDayOfWeek((int) inRouteStop.getReturnRoute().getDrivingDay().getID());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(inRouteStop.getReturnRoute());
						uniqueItem.getUniqueItemRoute().setPlannedOutRS(outRouteStop);
						ArrayList deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(trans, outRouteStop.getID());
						if (deliverySchemes != null && deliverySchemes.size() > 0){
							//search week by week for the first delivery day after today that fits one of the schemes
							date = new java.sql.Date(System.currentTimeMillis());
							// This loop only ends by returning, so it stops only when some scheme
							// has a matching week whose driving day falls after today.
							while (true){
								Iterator it = deliverySchemes.iterator();
								while (it.hasNext()){
									DeliveryScheme ds = (DeliveryScheme) it.next();
									int year = ABSUtil.getYearNumberOfWeek(date);
									int week = ABSUtil.getWeekNumber(date);
									if (DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
										Calendar cal = Calendar.getInstance();
										cal.set(Calendar.YEAR, year);
										cal.set(Calendar.WEEK_OF_YEAR, week);
										cal.set(Calendar.DAY_OF_WEEK, dayNo);
										// Strictly after today: a driving day equal to today is
										// skipped and the search continues with the next week.
										if (ABSUtil.compareSQLDates(cal.getTime(), today) > 0){
											uniqueItem.getUniqueItemRoute().setPlannedOutDate(new java.sql.Date(cal.getTime().getTime()));
											return outRouteStop;
										}
									}
								}
								date = ABSUtil.getDatePlusWeeks(date, 1);
							}
						}
						// Reached only when the return route stop has no delivery schemes; the
						// date is then the one from the rule 4 start, plus one week.
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
						date = ABSUtil.getDatePlusWeeks(date, 1);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							uniqueItem.getUniqueItemRoute().setPlannedOutRS(returnRS);
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
						break;
					}
					// Without an incoming stop or a matching return route stop, rule 4 behaves
					// like rule 2.
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if (date!=null){
						date = ABSUtil.getDatePlusDays(date, (noDays == 0 ? 7 : noDays));
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS != null && returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
					}
					break;
				}
				case 5 : 
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if (date!=null){
						date = ABSUtil.getDatePlusWeeks(date, 2);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS != null && returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
					}
					break;
				case 6 : 
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if (date!=null){
						date = ABSUtil.getDatePlusWeeks(date, 4);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS != null && returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
					}
					break;
				case 7 : 
					// plpc is not null here, because rule 7 without a delivery scheme was already
					// turned into rule 8.
					date = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), 
							(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), customer.getID(), plpc, uniqueItem.getProduct().getTypeOfMerchandise()); 
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
					// When the scheme gives no date, route and route stop keep their earlier
					// values and the method returns null.
					if (date!=null){
						
						RouteStop rs = deliverySchemeProcedures.getRouteStopForCustomer(trans, date, 
								customer.getID(), delPoint == null ? -1 : delPoint.getID(), 
								(plantProcess == null ? routePlant : plantProcess.getPlant()), 0); 

						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rs == null ? null : rs.getRoute());
						uniqueItem.getUniqueItemRoute().setPlannedOutRS(rs == null ? null : rs);
					}
					break;
				case 8 : 
					// Delivery days are loaded lazily only when the customer holds none; kind 2 is
					// garments, 1 is linen.
					if (garment && (customer.getGarmentDeliveryDays() == null || customer.getGarmentDeliveryDays().size() == 0))
					{
						customer.setGarmentDeliveryDays(pdCustomer.loadDeliveryDays(trans, customer.getID(), 2)); 
					}
					if (!garment && (customer.getLinenDeliveryDays() == null || customer.getLinenDeliveryDays().size() == 0))
					{
						customer.setLinenDeliveryDays(pdCustomer.loadDeliveryDays(trans, customer.getID(), 1));
					}
	
					//If no delivery days, no more calculations can be made -> return null
					if (garment && (customer.getGarmentDeliveryDays() == null || customer.getGarmentDeliveryDays().size() == 0))
					{
						return null;
					}
					if (!garment && (customer.getLinenDeliveryDays() == null || customer.getLinenDeliveryDays().size() == 0))
					{
						return null;
					}
					int count = 0;
					java.sql.Date firstFoundDate = null;
					// Without any route stop for this customer and delivery point in the plant,
					// only the next delivery date is recorded and the search loop is skipped.
					boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(trans, customer.getID(), delPoint == null ? -1 : delPoint.getID()
							, (plantProcess==null ? routePlant.getID() : plantProcess.getPlant().getID())) != 0;
					if (hasStops == false){
						firstFoundDate = deliverySchemeProcedures.getNextDeliveryDate(trans, date, customer.getID(), -1, uniqueItem.getProduct().getTypeOfMerchandise(), false);
					}
					// Tries up to 365 consecutive delivery dates, stepping one day past each found
					// date, until one has a route stop for the customer.
					while (count < 365 && hasStops == true){
						date = deliverySchemeProcedures.getNextDeliveryDate(trans, date, customer.getID(), -1, uniqueItem.getProduct().getTypeOfMerchandise(), false);
						// The first candidate is kept so that, if no stop is found, the item still
						// gets a planned date without a route.
						if (count == 0){
							firstFoundDate = date;
						}
						RouteStop rs = deliverySchemeProcedures.getRouteStopForCustomer(trans, date, customer.getID(), delPoint == null ? -1 : delPoint.getID(), 
								(plantProcess==null ? routePlant : plantProcess.getPlant()), 0);

						if (rs != null){
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rs.getRoute());
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
							uniqueItem.getUniqueItemRoute().setPlannedOutRS(rs);
							return rs;
						}
						
						date = ABSUtil.getDatePlusDays(date, 1);
						count ++;
					}
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(firstFoundDate);
					uniqueItem.getUniqueItemRoute().setPlannedOutRS(null);
					return null;
				default:
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
					date = uniqueItem.getUniqueItemRoute().getLastInDate();
					if (date!=null){
						date = ABSUtil.getDatePlusWeeks(date, 1);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(date);
						returnRS = inRouteStop;
						if (returnRS != null && returnRS.getInactiveDate().compareTo(date)<=0 && returnRS.getMovedRouteStop() != null){
							pdRouteStop.loadInfo(trans, returnRS.getMovedRouteStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(returnRS.getMovedRouteStop().getRoute());
							if (returnRS.getMovedRouteStop().getActiveDate().compareTo(date)>0){
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(returnRS.getMovedRouteStop().getActiveDate());
							}
							returnRS = returnRS.getMovedRouteStop();
						}
					}
					break;
				}		
				return returnRS;
			}

    /**
     * Loads an item for outscan and rejects it unless its status is 20 or 30, then fills in the
     * stay, customer, product, route and, if missing, the planned delivery date.
     */
    public UniqueItem getUniqueItemForOutLineScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        Customer customer = null;

        pdStatus.loadInfo(trans, uniqueItem.getStatus());

        // check status unique item (must be status 20 or 30)
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());

        if (uniqueItem.getPrevStay() != null) {
            pdStay.loadInfo(trans, uniqueItem.getPrevStay());
        }

        // The customer is resolved from the first source present: the current distribution point,
        // then the last distribution point link, then the related customer; non-pool items use
        // their own customer.
        boolean pool = false;
        if (uniqueItem instanceof UniqueItemPool) {
            pool = true;
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
                // set customer
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
            } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                // The link only carries an ID, so the full distribution point is loaded and its
                // number, department and customer are copied back onto the link for display.
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                pdDistributionPoint.loadRelatedInfo(trans, dip);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                dept.setDepartmentNumber(dip.getDepartment().getNumber());
                dept.setDescription(dip.getDepartment().getDescription());
                // set customer
                customer = dip.getDepartment().getCustomer();
                CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                cust.setName(dip.getDepartment().getCustomer().getName());
                dept.setCustomerLink(cust);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
            } else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
                // load customer
                customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
                customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
                ((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
            } else {
                customer = null;
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
            }
            customer = uniqueItem.getCustomer();
        }


        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // Any failure while loading the route is ignored, leaving the item with an empty route
        // object.
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            if (uir.getPlannedOutRoute() != null) {
                pdRoute.loadInfo(trans, uir.getPlannedOutRoute());
            }
        } catch (Exception e) {
        }

        uniqueItem.setUniqueItemRoute(uir);

        // Only items without a planned delivery date get one, and only when a customer is known.
        // Delivery days are loaded with type 2 for garments and type 1 for linen, and the linen
        // lookup uses uniqueItem.getCustomer() rather than the resolved customer.
        if (uniqueItem.getPlannedDeliveryDate() == null && customer != null) {

            customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 2));
            customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 1));

            DeliveryPoint delPoint = null;
            if (uniqueItem instanceof UniqueItemNonPool) {
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                    delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
                }
            } else if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null
                        && ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint() != null) {
                    delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
                }
            }

            RouteStop rs = fillInRoute(trans, uniqueItem, customer);
            // Pool items still get fillInRoute, but no planned out route or delivery date.
            if (!pool) {
                fillPlannedOutRoute(trans, uniqueItem, rs, customer);

                uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            }
        }

        // The flag options come from the "OutScan" dialog entry; the rewash method below uses
        // "RewashScan".
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;

    }

    public UniqueItem getUniqueItemForRewashScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true,
                AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), true);

        int deliveryDetermination = getDeliveryDetermination();
        Date scanDate = new Date();

        // Rewash resolves the customer the same way as the outscan lookup, but it also sets the
        // washing process and can use a different delivery-date rule.
        Customer customer = null;

        pdStatus.loadInfo(trans, uniqueItem.getStatus());

        // check status unique item (must be status 20 or 30)
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());
        if (uniqueItem.getPrevStay() != null) {
            pdStay.loadInfo(trans, uniqueItem.getPrevStay());
        }

        boolean pool = false;
        if (uniqueItem instanceof UniqueItemPool) {
            pool = true;
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
                // set customer
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();

            } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                pdDistributionPoint.loadRelatedInfo(trans, dip);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                dept.setDepartmentNumber(dip.getDepartment().getNumber());
                dept.setDescription(dip.getDepartment().getDescription());
                // set customer
                customer = dip.getDepartment().getCustomer();
                CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                cust.setName(dip.getDepartment().getCustomer().getName());
                dept.setCustomerLink(cust);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
            } else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
                // load customer
                customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
                customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
                ((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
            } else {
                customer = null;
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
            }
            customer = uniqueItem.getCustomer();
        }

        // Get WearerInventory for outscan.
        WearerInventory wi = null;
        // The wearer inventory is looked up only for non-pool items with an employment, and a
        // missing finishing method is passed as 0.
        if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
            wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? 0L : uniqueItem.getFinishingMethod().getID());
        }
        // perform automatic actions (if any)
        checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, null);

        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        ProductListPerCustomer plpc = null;

        if (customer != null) {
            // Contents of an OR pack are priced by the pack's product, size and finishing method,
            // not by the item's own, so the pack lookup is tried first.
            UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            if (uniqueORPack != null) {
                pdUniqueORPack.load(trans, uniqueORPack);
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
                        customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
                        uniqueORPack.getFinishingMethod().getID());
            } else if (uniqueItem.getPoolItem() == 3) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
                        uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
            } else {
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem);
            }

            // For pool flag 3 the business unit is replaced by the processing unit for the product
            // group, and this must happen before the plant product settings lookup below, which
            // reads the plant from the business unit.
            if (uniqueItem.getPoolItem() == 3) {
                BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                pdBusinessUnit.load(trans, bu);
                uniqueItem.setBusinessUnit(bu);
            }
            // The washing process comes from the customer product list first; if there is none, it
            // comes from the plant settings when multi-plant mode is on, wash processes of type 1
            // exist and the settings name a process, and otherwise from the product.
            if (plpc != null && plpc.getWashProcess() != null) {
                uniqueItem.setWashingProcess(plpc.getWashProcess());
            } else {
                SelectionCriteria scWP = new SelectionCriteria();
                scWP.addCondition("type", 1, Integer.valueOf(1), 9);
                ArrayList washingProcesses = pdWashingProcess.getCollection(scWP);
                PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(trans, uniqueItem.getProduct().getID(),
                        uniqueItem.getBusinessUnit().getPlant().getID());
                if (useMultiPlantSetting) {
                    if (washingProcesses != null && washingProcesses.size() > 0) {
                        if (pps != null) {
                            if (pps.getWashProcess() != null) {
                                uniqueItem.setWashingProcess(pps.getWashProcess());
                            } else {
                                uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                            }
                        } else {
                            uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                        }
                    } else {
                        uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                    }
                } else {
                    uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                }
            }
            // The delayed even exchange flag is copied to the customer only when a product list
            // entry was found; otherwise the customer keeps its current value.
            if (plpc != null) {
                customer.setReturnGarments(plpc.getDelayedEvenExchange());
            }
        } else {
            // Without a customer there is no product list to consult, so the product's own washing
            // process is used.
            uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
        }
        // Every branch above has set a washing process by now, so its details can be loaded in one
        // place.
        pdWashingProcess.loadInfo(trans, uniqueItem.getWashingProcess());

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // A missing or unreadable route record is swallowed on purpose: the item keeps an empty
        // UniqueItemRoute and the date logic below treats it as having no planned route.
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            if (uir.getPlannedOutRoute() != null) {
                pdRoute.loadInfo(trans, uir.getPlannedOutRoute());
            }
        } catch (Exception e) {
        }

        uniqueItem.setUniqueItemRoute(uir);

        // Unlike the outscan lookup, pool items get no planned delivery date here at all, and the
        // delivery days are only loaded when a date still has to be found.
        if (!pool && uniqueItem.getPlannedDeliveryDate() == null && customer != null) {

            customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(),
                    2));
            customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans,
                    uniqueItem.getCustomer().getID(), 1));

            DeliveryPoint delPoint = null;
            if (uniqueItem instanceof UniqueItemNonPool) {
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                    delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
                }
            } else if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null
                        && ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint() != null) {
                    delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
                }
            }
            if (!pool) {
                // With delivery determination 0 the route stop and planned out route are derived
                // directly, the same way as in the outscan lookup.
                if (deliveryDetermination == 0) {
                    RouteStop rs = fillInRoute(trans, uniqueItem, customer);
                    fillPlannedOutRoute(trans, uniqueItem, rs, customer);
                } else {
                    // reuse the last out date when it is still today or later, otherwise determine it anew
                    java.sql.Date lastOutDate = uir.getLastOutDate();
                    java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

                    // For example, if the last out date is tomorrow and nothing is planned yet,
                    // the last out date, stop and route are copied over; if the last out date is
                    // yesterday, a new date is determined from the scan date.
                    if (uir.getPlannedOutDate() == null && lastOutDate != null
                            && ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {
                        // uniqueItem.getUniqueItemRoute() is the same uir object set above, so
                        // these setters update the route that gets read afterwards.
                        uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                        uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
                        uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                        if (uir.getPlannedOutRoute() != null) {
                            pdRoute.loadInfo(trans, uir.getPlannedOutRoute());
                        }
                    } else {
                        determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
                    }
                }

                // The planned delivery date always mirrors the route's planned out date, which may
                // still be null if no date could be determined.
                uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            }
        }

        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("RewashScan"));

        return uniqueItem;
    }

    /**
     * The delivery point is taken from the employment first, then the garment dispenser, then the
     * locker.
     */
    public void fillInRouteAndPlannedOutRoute(Transaction trans, UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        WearerEmployment wearerEmployment = uniqueItemNonPool.getWearerEmployment();
        DeliveryPoint delPoint = null;
        if (wearerEmployment.getDeliveryPoint() != null) {
            delPoint = wearerEmployment.getDeliveryPoint();
        } else if (wearerEmployment.getGarmentDispenser() != null) {
            delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
        } else if (wearerEmployment.getLocker() != null) {
            delPoint = wearerEmployment.getLocker().getDeliveryPoint();
        }
        ArrayList routeStops = null;

        if (uniqueItemNonPool.getCustomer() != null) {
            uniqueItemNonPool.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans,
                    uniqueItemNonPool.getCustomer().getID(), 2));
            uniqueItemNonPool.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans,
                    uniqueItemNonPool.getCustomer().getID(), 1));
        }

        // The item always starts with a fresh route object, so any route it carried before is
        // discarded.
        uniqueItemNonPool.setUniqueItemRoute(new UniqueItemRoute(uniqueItemNonPool.getID()));
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        java.sql.Date startDate = m_inscanDate;
        // The inbound route search starts one day before the inscan date when
        // modifyDateForBatchJob() is true.
        if (modifyDateForBatchJob()) {
            startDate = ABSUtil.getDatePlusDays(startDate, -1);
        }

        RouteStop rs = fillInRoute(trans, uniqueItemNonPool, uniqueItemNonPool.getCustomer(), startDate);
        // The outbound search starts from the inscan date, but if the batch job is used and the
        // inscan date is already past, it starts from today instead; for example, an inscan date
        // of yesterday with useBatchJob set gives today.
        startDate = m_inscanDate;
        if (useBatchJob && ABSUtil.compareSQLDates(m_inscanDate, today) < 0) {
            startDate = today;
        }
        fillPlannedOutRoute(trans, uniqueItemNonPool, rs, uniqueItemNonPool.getCustomer(), startDate, null);

        uniqueItemNonPool.setPlannedDeliveryDate(uniqueItemNonPool.getUniqueItemRoute().getPlannedOutDate());
    }

    public void fillPlannedDeliveryDate(Transaction trans, UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        // the next delivery date is always calculated from the inscan date
        java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, m_inscanDate,
                uniqueItemNonPool.getCustomer().getID(), uniqueItemNonPool.getDepartment().getID(), 0, true);
        uniqueItemNonPool.setPlannedDeliveryDate(firstDeliveryDate);

    }

    /**
     * Same as the overload below, with no reason code.
     */
    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, java.sql.Date referenceDate)
            throws ServerArchipelException {
        return determineResidualValue(trans, ui, null, referenceDate);

    }

    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, ReasonCode reasonCode,
                                            java.sql.Date referenceDate) throws ServerArchipelException {
        // Without a customer a default list is returned, in the order 0, 0.0 and null, which
        // matches the three-element shape the callers read.
        if (ui.getCustomer() == null) {
            ArrayList arrayListToReturn = new ArrayList();
            arrayListToReturn.add(Integer.valueOf(0));
            arrayListToReturn.add(Double.valueOf(0.0));
            arrayListToReturn.add(null);
            return arrayListToReturn;
        }
        ProductListPerCustomer plpc = null;
        // The product list lookup falls back in four steps: reference date with the finishing
        // method, reference date with any finishing method (-1), then with no date with the
        // finishing method, then with no date and any finishing method. The finishing-method steps
        // are skipped when it is null.
        try {
            if(ui.getFinishingMethod() != null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, ui.getCustomer().getID(),
                    ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
            }
            if (plpc == null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, ui.getCustomer().getID(),
                    ui.getProduct().getID(), ui.getSizeDefinition().getID(), -1L);
            }
            if (plpc == null) {
                if(ui.getFinishingMethod() != null) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, null, ui.getCustomer().getID(),
                        ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
                }
                if (plpc == null) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, null, ui.getCustomer().getID(),
                        ui.getProduct().getID(), ui.getSizeDefinition().getID(), -1L);
                }
            }
        } catch (Exception e) {
            // A failed lookup is only reported; the calculation continues with whatever plpc was
            // found, which may be null.
            ExceptionHandlerServer.handle(e);
        }

        return determineResidualValue(trans, ui, referenceDate, plpc, reasonCode);
    }

    public ArrayList determineResidualValue(Transaction trans, long customerID, long productID, long sizeDefinitionID,
                                            long finishingMethodID, java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
        // Delegates with -1 as the extra ID argument.
        return determineResidualValue(trans, customerID, productID, sizeDefinitionID, finishingMethodID, -1L, issueDate, referenceDate);

    }

    /** Responsible for determining the ResidualValue
     */
    public ArrayList determineResidualValue(Transaction trans, long customerID, long productID, long sizeDefinitionID,
    long finishingMethodID, long reasonCodeID, java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
        ProductListPerCustomer plpc = null;
        ResidualValueScheme rvs = null;
        try {
            boolean isBNL = CustomerCode.BNL.getCode().
            equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            // A finishing method of -1 means none is given. In that case the finishing-specific
            // lookup is skipped and only the generic line, looked up with -1, is tried.
            if (finishingMethodID != -1) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, customerID, productID, sizeDefinitionID, finishingMethodID);
            }
            // This also runs when the finishing-specific lookup finds nothing, so a line without a
            // finishing method acts as the fallback.
            if (plpc == null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, customerID, productID, sizeDefinitionID, -1);
            }
            if (plpc != null) {

                // Only the BNL company uses a scheme tied to a reason code. Elsewhere, and when no
                // reason code is given (-1), the product line's own scheme is used.
                if (isBNL && reasonCodeID != -1) {
                    rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(trans, plpc.getID(), reasonCodeID);
                }
                if (rvs == null) {
                    rvs = plpc.getResidualValueScheme();
                }
                pdResidualValueScheme.load(trans, rvs);
                // The two zero arguments mean no previous days in circulation and no washes are
                // counted for this lookup.
                ArrayList ret = rvs.determineResidualValue(issueDate, 0, referenceDate, 0);
                // The product line is only appended when the scheme returned a list.
                if (ret != null) {
                    ret.add(plpc);
                }
                return ret;
            } else { // no plpc
                ArrayList arrayListToReturn = new ArrayList();
                arrayListToReturn.add(Integer.valueOf(0));
                arrayListToReturn.add(Double.valueOf(0.0));
                arrayListToReturn.add(null);
                return arrayListToReturn;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc) throws ServerArchipelException {
        return determineResidualValue(trans, ui, referenceDate, plpc, null);
    }

    /**
     * This variant works from a loaded unique item, using its previous days in circulation, last
     * issue date and total washes. It always ends with plpc as the last element. When plpc is null
     * or an exception is handled, it returns [0, 0.0, plpc].
     */
    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc, ReasonCode reasonCode) throws ServerArchipelException {
        ResidualValueScheme rvs = null;
        try {

            boolean isBNL = CustomerCode.BNL.getCode().
            equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            if (plpc != null) {
                // Only BNL with a reason code may override the product line's scheme. Without a
                // match, the code falls back to the product line's scheme.
                if (isBNL && reasonCode != null) {
                    rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(trans, plpc.getID(), reasonCode.getID());
                }
                if (rvs == null) {
                    rvs = plpc.getResidualValueScheme();
                }

                // When neither source yields a scheme, a fresh default scheme is used and not
                // loaded, so the calculation still runs instead of failing on null.
                if (rvs == null) {
                    rvs = new ResidualValueScheme();
                } else {
                    pdResidualValueScheme.load(trans, rvs);
                }
                ArrayList ret = rvs.determineResidualValue(referenceDate, ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getWashesTotal());
                ret.add(plpc);
                return ret;

            }
        } catch (Exception e) {
            // The handled exception falls through to the zero result below rather than returning
            // null, unlike the ID-based variant.
            ExceptionHandlerServer.handle(e);
        }
        ArrayList arrayListToReturn = new ArrayList();
        arrayListToReturn.add(Integer.valueOf(0));
        arrayListToReturn.add(Double.valueOf(0.0));
        arrayListToReturn.add(plpc);
        return arrayListToReturn;
    }

    /** Get the unique item for storage scan.
     * @throws obvatia.exceptions.ServerArchipelException
     * @throws ScanException
     * @return uniqueItem
     */
    protected UniqueItem getUniqueItemForStorageScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        boolean matInscanRequired = isMatInscanRequired();
        UniqueItem uniqueItem = null;

        try {
            // The last argument is true, as in the active stock out scan.
            uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        } catch (ServerArchipelException e) {
            // A lookup failure whose message contains the connected business unit text still
            // records the scan. The item is reloaded by ID code alone, its last scan date is
            // stamped, a scan with transaction type "98" is created and the transaction is
            // committed. After that, the original exception is rethrown so the caller still sees
            // the failure.
            if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {
                long id = pdUniqueItem.getUniqueItemID(trans, IDCode, false);
                uniqueItem = new UniqueItemPool(id);
                pdUniqueItem.loadInfo(trans, uniqueItem);
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(trans, uif);
                uniqueItem.setUniqueItemFixedInfo(uif);

                UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                // A missing or unreadable route is not an error here. The item simply carries no
                // route, and the scan is stored without one.
                try {
                    pdUniqueItemRoute.loadInfo(trans, uir, false);
                    uniqueItem.setUniqueItemRoute(uir);
                    if (uir.getLastInRoute() != null) {
                        pdRoute.loadInfo(trans, uir.getLastInRoute());
                    }
                } catch (Exception e2) {
                    uniqueItem.setUniqueItemRoute(null);
                }
                uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
                pdUniqueItem.storeInfo(trans, uniqueItem);


                Scan scan = new Scan();
                scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
                scan.setBusinessUnit(uniqueItem.getBusinessUnit());


                scan.setPrimaryID(uniqueItem.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                scan.setSecondaryID(uniqueItem.getSecondaryID());
                if (uniqueItem.getRelatedCustomer() != null) {
                    scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
                }
                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                scan.setStay(uniqueItem.getStay());
                scan.setPrevStay(uniqueItem.getPrevStay());
                scan.setScanStation(session.getWorkstationCode());
                scan.setStatus(uniqueItem.getStatus());
                scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                scan.setTransactionType(new TransactionType(AppServer.getInstance().getTransactionTypeID("98", session.getLocale())));
                if (uniqueItem.getUniqueItemRoute() != null) {
                    scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
                }
                scan.setCustomerOwned(uniqueItem.isCustomerOwned());

                scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());

                Date today = new Date(System.currentTimeMillis());
                scan.setYear(ABSUtil.getYearNumberOfWeek(today));
                scan.setWeek(ABSUtil.getWeekNumber(today));
                scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
                pdScan.create(trans, scan);

                // The commit must come before the rethrow, or the recorded scan would be lost with
                // the failure.
                trans.commit();

            }
            throw e;
        }

        // Pool item value 2 and non-pool items cannot go into storage.
        if (uniqueItem.getPoolItem() == 2 || uniqueItem instanceof UniqueItemNonPool) {
            throw new ScanException(res.getString("msgPoolItem"));
        }
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        if (!uniqueItem.getProduct().isStoreActiveStockLocation()) {
            throw new ScanException(res.getString("msgProductActiveStockLocation"));
        }


        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        // Only items with status "20" or "30" are accepted for storage.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }


        pdStay.loadInfo(trans, uniqueItem.getStay());
        // This rejects a repeat storage scan of an item that already has an active stock location
        // and whose stay changed less than the configured number of hours ago. The exception
        // carries the current location so the caller can show where the item is. For example, with
        // an interval of 24 and a change 5 hours ago, the scan is rejected.
        if (uniqueItem.getActiveStockLocation() != null &&
        uniqueItem.getStayChangeDate() != null && ABSUtil.getNoHoursInBetween(uniqueItem.getStayChangeDate(), new Date()) < inscanAllowHourInterval) {
            ScanException se = new ScanException(res.getString("msgID_Code_was_scanned") +
            inscanAllowHourInterval + res.getString("msghours_before_"));
            pdActiveStockLocation.loadInfo(trans, uniqueItem.getActiveStockLocation());
            se.setActiveStockLocation(uniqueItem.getActiveStockLocation());
            throw se;

        }

        // When a mat inscan is required, items whose stay number lies from 20 to 29 inclusive are
        // refused.
        if (matInscanRequired) {
            pdStay.loadInfo(trans, uniqueItem.getStay());
            if (uniqueItem.getStay().getStayNr() >= 20 && uniqueItem.getStay().getStayNr() <= 29) {
                throw new ScanException(res.getString("msgMatInscanRequired"));
            }
        }


        // Items tied to a customer need an active standard delivery for their product and size.
        // The first returned line becomes the current one. No list at all yields msgQuitMat.
        if (uniqueItem.getRelatedCustomer() != null) {


            // These fields are kept on the helper. The location methods below read
            // allStandardDeliveries, so this scan must run before them.
            allStandardDeliveries = pdStandardDeliveryLine.getAllActiveForStorageScan(trans, uniqueItem.getRelatedCustomer().getID(),
            uniqueItem.getProduct().getID(),
            uniqueItem.getSizeDefinition().getID());

            currentSdl = (allStandardDeliveries == null ? null : (StandardDeliveryLine) (allStandardDeliveries.get(0)));

            if (currentSdl == null) {
                //nothing found, error message
                throw new ScanException(res.getString("msgQuitMat"));
            }

        }
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());

        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);

            uniqueItem.setUniqueItemRoute(uir);
            if (uir.getLastInRoute() != null) {
                pdRoute.loadInfo(trans, uir.getLastInRoute());
            }
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }

        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
        // some flags might have to be added specifically for the storage scan
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("CheckPointScan"));


        return uniqueItem;

    }

    /**
     * Asks for a free location with enough space. The filter is built from the deliveries found by
     * the last storage scan. A missing item after a reconnect tells the user to scan again.
     */
    public ActiveStockLocation determineActiveStockLocation(Transaction trans, long uiID) throws ServerArchipelException, ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + (AppServer.getInstance().getHostName()) +
            ":" + (AppServer.getInstance().getPortNumber()) + "." + " " + res.getString("msgScanAgain"));
        }

        // get the delivery schemes and the days
        long customerID = 0;
        if (currentUniqueItem.getRelatedCustomer() != null) {
            customerID = currentUniqueItem.getRelatedCustomer().getID();
        }

        int width = 0;
        int length = 0;


        // A width or length that cannot be parsed as an integer stays 0.
        try {
            width = Integer.parseInt(currentUniqueItem.getSizeDefinition().getWidth());
        } catch (Exception e) {
        }
        try {
            length = Integer.parseInt(currentUniqueItem.getSizeDefinition().getLength());
        } catch (Exception e) {
        }
        // These build SQL-style lists such as "(5,7)" and "(1,3,3)". Day numbers are not
        // deduplicated. Each string stays empty when nothing was added, and the lookup receives
        // that empty string.
        String schemesIn = "";
        String daysIn = "";
        if (this.allStandardDeliveries != null) {
            Iterator it = this.allStandardDeliveries.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if (schemesIn.equals("")) {
                        schemesIn = "(";
                    }
                    if (!schemesIn.equals("(")) {
                        schemesIn = schemesIn + ",";
                    }
                    schemesIn = schemesIn + sdl.getID();
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();
                    if (daysIn.equals("")) {
                        daysIn = "(";
                    }
                    if (!daysIn.equals("(")) {
                        daysIn = daysIn + ",";
                    }
                    daysIn = daysIn + am.getDayNumber();
                }
            }
            if (!schemesIn.equals("")) {
                schemesIn = schemesIn + ")";
            }
            if (!daysIn.equals("")) {
                daysIn = daysIn + ")";
            }
        }

        // filter on the availability of a location with enough space
        return pdActiveStockLocation.getAvailableActiveStockLocation(trans, session.getCurrentBusinessUnit().getID(),
        customerID, currentUniqueItem.getProduct().getID(),
        currentUniqueItem.getSizeDefinition().getID(),
        width, length, schemesIn, daysIn);


    }

    /**
     * Returns true when the location accepts at least one of the item's delivery schemes and at
     * least one of its days. A location with no schemes or no days places no limit on that part.
     */
    public boolean checkActiveStockLocationDeliverySchemeAndDay(Transaction trans, long uiID, ActiveStockLocation asl) throws ServerArchipelException, ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + (AppServer.getInstance().getHostName()) +
            ":" + (AppServer.getInstance().getPortNumber()) + "." + " " + res.getString("msgScanAgain"));
        }

        // get the delivery schemes and the days
        ArrayList deliverySchemes = null;
        ArrayList days = null;
        if (this.allStandardDeliveries != null) {
            Iterator it = this.allStandardDeliveries.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if (deliverySchemes == null) {
                        deliverySchemes = new ArrayList();
                    }
                    deliverySchemes.add(sdl.getDeliveryScheme());
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();

                    if (days == null) {
                        days = new ArrayList();
                    }
                    // Days are deduplicated through Day equality on the day number.
                    if (!days.contains(new Day(am.getDayNumber()))) {
                        days.add(new Day(am.getDayNumber()));
                    }
                }
            }
        }

        // check the delivery Scheme
        if (asl.getAllDelSchemes() != null && asl.getAllDelSchemes().size() > 0 && deliverySchemes == null) {
            return false;
        }
        if (asl.getAllDelSchemes() != null && asl.getAllDelSchemes().size() > 0) {
            Iterator it = asl.getAllDelSchemes().iterator();
            boolean find = false;
            while (it.hasNext() && !find) {
                DeliveryScheme ds = (DeliveryScheme) it.next();
                if (deliverySchemes.contains(ds)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        // check also days
        if (asl.getAllDays() != null && asl.getAllDays().size() > 0 && days == null) {
            return false;
        }
        if (asl.getAllDays() != null && asl.getAllDays().size() > 0) {
            Iterator it = asl.getAllDays().iterator();
            boolean find = false;
            while (it.hasNext() && !find) {
                Day day = (Day) it.next();
                if (days.contains(day)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        return true;

    }

    /** Get the unique item for active stock out scan.
     * @throws obvatia.exceptions.ServerArchipelException
     * @throws ScanException
     * @return uniqueItem
     */
    protected UniqueItem getUniqueItemForActiveStockOutScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        // When a delivery detail is active, only its own unique ID may be scanned.
        if (activeStockDeliveryDetail != null && !activeStockDeliveryDetail.getUniqueID().equals(IDCode)) {
            throw new ScanException(res.getString("msgWrongActiveOutscanIDCode"));
        }


        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (uniqueItem.getPoolItem() == 2) {
            throw new ScanException(res.getString("msgPoolItem"));
        }

        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            // Status "10" gets its own message; any other status outside "20" or "30" gets the
            // generic one.
            if (uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            }

            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());
        // This blocks a second outscan of an item in stay 20 within the configured number of hours
        // after its last outscan.
        if (uniqueItem.getLastOutScanDate() != null &&
        uniqueItem.getStay().getStayNr() == 20 &&
        ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
            ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") +
            " " + (outscanAllowHourInterval) + " " +
            res.getString("msghours_before_"));
            throw exception;
        }

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
        uniqueItem.setAllUniqueItemFlags(allFlags);
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        int maxWashes = getMaxWashes(trans, uniqueItem, null);
        // 'O' means the wash is counted at outscan, so this scan adds one. For example, with
        // maxWashes 50 and 50 washes, 50 < 51 rejects the scan. A maxWashes of 0 disables the
        // limit.
        if ((countWashesAt == 'O' || (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20))
        && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        }
        // When the first check passes, the else branch still rejects in any mode once the total
        // plus one exceeds maxWashes.
        if (countWashesAt != 'O' && maxWashes > 0 && (maxWashes < uniqueItem.getWashesTotal())) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        } else if (maxWashes > 0 && (maxWashes < uniqueItem.getWashesTotal() + 1)) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        }

        if (activeStockLocation != null) {
            if (uniqueItem.getActiveStockLocation() == null) {
                throw new ScanException(res.getString("msgNoActiveStockLocation"));
            }

            // Naming the item's actual section and location lets the operator find the correct
            // place.
            if (uniqueItem.getActiveStockLocation().getID() != activeStockLocation.getID()) {

                pdActiveStockLocation.loadInfo(trans, uniqueItem.getActiveStockLocation());

                throw new ScanException(res.getString("msgWrongActiveStockLocation") + " " + uniqueItem.getActiveStockLocation().getSection() +
                " " + uniqueItem.getActiveStockLocation().getLocation());
            }
        }
        // The product and size must match the active stock delivery being picked.
        if (uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID()) {
            throw new ScanException(res.getString("msgWrongProduct"));
        }
        if (uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID()) {
            throw new ScanException(res.getString("msgWrongSize"));
        }

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }
        // A placeholder route with ID 0 keeps the route non-null for the code after this scan.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uir = new UniqueItemRoute(0L);
            uniqueItem.setUniqueItemRoute(uir);
        }

        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;

    }

		/** Clears the active stock location of the item; when an item ID is given, an active stock delivery
		 * detail is also created for it.*/
		public void expectedItemNotFoundOnActiveStock(Transaction trans, long uniqueItemID, String primaryID) throws ServerArchipelException {
			
				UniqueItem ui = null;
				
				// A non-positive ID means the item is looked up by its code instead, and in that
				// case no delivery detail is created.
				if(uniqueItemID <=0)
				{
					ui = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), primaryID,false);
				}
				else
				{
					ui = new UniqueItemPool(uniqueItemID);
					 pdUniqueItem.loadInfo(trans, ui);
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(activeStockDelivery);
					asdd.setUniqueID(ui.getPrimaryID());
					
					// The location is copied into the detail before the item's location is cleared
					// further down, so this order must be kept or the detail would record no
					// location.
					asdd.setActiveStockLocation(ui.getActiveStockLocation());
					
					
					asdd.setDetailInfo(2);
					pdActiveStockDeliveryDetail.create(trans, asdd);
					
				}
			
				// The location is cleared on both paths, and the item is always stored afterwards.
				ui.setActiveStockLocation(null);
				
				pdUniqueItem.storeInfo(trans, ui);

			}

	
	// used for outscan per route (outscans, pickups)
	protected UniqueItem getUniqueItemForOutScanPerRoute(Transaction trans,long businessUnitID, String IDCode) throws ServerArchipelException, ScanException
	{

		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		char countWashesAt = getCountWashesAt();
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans,businessUnitID,IDCode, true );	
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		
		
		if(uniqueItem.getPoolItem() == 2)
			throw new ScanException(res.getString("msgPoolItem"));
			
		pdStatus.loadInfo(trans, uniqueItem.getStatus());					
		if( !((uniqueItem.getStatus().equals(getStatus("20")) || uniqueItem.getStatus().equals(getStatus("30")))) )
		{	
			if( uniqueItem.getStatus().equals(getStatus("10")) )
				throw new ScanException(res.getString("msgItem_is_stock"));
			else 
				throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		// Repeat outscans are rejected only at stay 20, and only while the hours since the last
		// outscan are below the interval. For example, with an interval of 24 and a last outscan
		// 10 hours ago, the scan is rejected; after 24 hours it is accepted.
		if(uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20 && 
				ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval)
		{
			ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval+ " " + res.getString("msghours_before_"));
			
			throw exception;
		}
		
		ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
		uniqueItem.setAllUniqueItemFlags(allFlags);
		
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
			
		int maxWashes = this.getMaxWashes(trans, uniqueItem, null);
		
		// A maxWashes of 0 or less disables all wash checks. In every branch, once washesTotal has
		// reached maxWashes the scan is rejected. For example, with maxWashes 50 and washesTotal
		// 50, the test 50 < 51 fails the scan.
		if ((countWashesAt=='O' || (countWashesAt=='I' && outscanAllowHourInterval>0 && uniqueItem.getStay().getStayNr() == 20)) && maxWashes>0  && maxWashes < (uniqueItem.getWashesTotal()+1))
		{
			ScanException exception = new ScanException(res.getString("msgScan_not_accepted1"));				
			throw exception;
		}
		else if
			 (countWashesAt!='O' && maxWashes>0 && maxWashes < uniqueItem.getWashesTotal())
		{
			ScanException exception = new ScanException(res.getString("msgScan_not_accepted1"));				
			throw exception;
		}
		else if(maxWashes>0 && maxWashes < (uniqueItem.getWashesTotal()+1))
		{
			ScanException exception = new ScanException(res.getString("msgScan_not_accepted1"));				
			throw exception;
		}
		else
		{
			// Any item tied to a related customer is refused for this outscan, after its customer
			// number is loaded for the message.
			if(uniqueItem.getRelatedCustomer() != null)
			{
				uniqueItem.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans,uniqueItem.getRelatedCustomer().getID()));
				
				
				ScanException exception = new ScanException(res.getString("msgCustomerSpecific") + " " + uniqueItem.getRelatedCustomer().getNumber()+ "," + res.getString("msgCustomerSpecific2"));
				throw exception;
				
			}
				
		
			// On a normal route outscan the item must match the delivery's product and size.
			// Otherwise only put-up type 4 is accepted.
			if(normalOutscanPerRoute)
			{
				if(uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID())
					throw new ScanException(res.getString("msgWrongProduct") + res.getString("msgWrongProduct2"));
				
				if(uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID())
					throw new ScanException(res.getString("msgWrongSize") + res.getString("msgWrongSize2"));
			}
			else if(uniqueItem.getProduct().getPutUpType() != 4)
				throw new ScanException(res.getString("msgWrongPutupType"));
			
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			try{
			pdUniqueItemRoute.loadInfo(trans, uir, false);
			uniqueItem.setUniqueItemRoute(uir);
			} catch (Exception e) {uniqueItem.setUniqueItemRoute(null);}
			if(uniqueItem.getUniqueItemRoute() == null)
			{
				uir = new UniqueItemRoute(0);
				uniqueItem.setUniqueItemRoute(uir);
			}
			
			
			
			// prepares flags list
			buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
			return uniqueItem;
		}
	}

	
/**
 * Checks if a scanned item code can be placed on the given stock room location
 * and returns a result code describing the outcome
 * @param trans
 * @param IDCode
 * @return
 * @throws Exception
 */
	public CheckUniqueItemValue checkIDCodeForCorrectionUnique(Transaction trans, String IDCode, long productID, long sizeID, long gradeID, int stockType, long stockRoomLocationID) throws Exception
	{
		UniqueItem uniqueItem = null;		
		CheckUniqueItemValue checkUniqueItemValue = new CheckUniqueItemValue();
		try {
			uniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(),IDCode, true );
			checkUniqueItemValue.setID(uniqueItem.getID());
		} catch(ServerArchipelException e)
		{
			// The failure is classified by searching the exception text for localized messages, so
			// the result depends on those message texts. The result is 3 for a connected business
			// unit, 2 for rag, and 1 for anything else.
			if(e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0)
			{
				checkUniqueItemValue.setValue(3);
			}
			else if(e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0)
			{
				checkUniqueItemValue.setValue(2);
			}
			else
			{
				checkUniqueItemValue.setValue(1);
			}
			return checkUniqueItemValue;
		}
		
		pdStatus.loadInfo(trans, uniqueItem.getStatus());					
		// Only items in status "10" can be corrected. Any other status returns 4 before fixed info
		// is loaded.
		if( !(uniqueItem.getStatus().equals(getStatus("10"))) )
		{	
			checkUniqueItemValue.setValue(4);
			return checkUniqueItemValue;
		}
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		
		if(uniqueItem.getProduct().getID() != productID || uniqueItem.getSizeDefinition().getID() != sizeID
				|| uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID() != gradeID)
		{
			checkUniqueItemValue.setValue(5);
			return checkUniqueItemValue;
			
		}
		
		// The result is 6 when the item does not fit the stock type. Type 1 needs no related
		// customer, and every other type needs one. Type 2 also refuses customer-owned items, and
		// type 3 requires them.
		if((stockType == 1 && uniqueItem.getRelatedCustomer() != null) || 
				(stockType != 1 && uniqueItem.getRelatedCustomer() == null) || 
				(stockType == 2 && uniqueItem.isCustomerOwned()) || 
				(stockType == 3 && !uniqueItem.isCustomerOwned()))
		{
			checkUniqueItemValue.setValue(6);
			return checkUniqueItemValue;
			
		}
		
		currentStockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		pdStockRoomLocation.loadInfo(trans, currentStockRoomLocation);
		pdStockRoom.loadInfo(trans, currentStockRoomLocation.getStockRoom());
		
		
		
		// The result is 0 when the item is already on the requested location, so no search for
		// free locations is done.
		if(currentStockRoomLocation!=null && currentStockRoomLocation.getID() == stockRoomLocationID)
		{
			checkUniqueItemValue.setValue(0);
			return checkUniqueItemValue;
		}
		
		
		stockRoomLocation = new StockRoomLocation(stockRoomLocationID);
		pdStockRoomLocation.loadInfo(trans, stockRoomLocation);
		
		StockRoom stockRoom = stockRoomLocation.getStockRoom();
		pdStockRoom.loadInfo(trans, stockRoom);
		
		
		
		SelectionCriteria sc = new SelectionCriteria();
		// The first query uses the standard-location criteria (true). The second, built below,
		// repeats the same filters for overflow locations (false). Standard results come first in
		// the combined list.
		sc.addCondition("standardVSOverflow", 1, true, 9);
		sc.addCondition("stockRoomID", 1, stockRoom.getID(), 9);
		if(stockRoom.isVolumeCheck())
			sc.addCondition("volumeCheck", 1, null, 9);
		
		sc.addCondition("productID", 1, productID, 9);
		sc.addCondition("sizeDefinitionID", 1, sizeID, 9);
		
		if(uniqueItem.getRelatedCustomer() != null)
			sc.addCondition("customerRelatedID", 1, uniqueItem.getRelatedCustomer().getID(), 9);
		
		sc.addCondition("customerOwned", 1, uniqueItem.isCustomerOwned(), 9);
		sc.addCondition("isGradeNew", 1, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment(), 9);
		
		
		ArrayList availableLocations = pdStockRoomLocation.getAvailableLocations(trans,sc,false);
		
		sc = new SelectionCriteria();
		sc.addCondition("standardVSOverflow", 1, false, 9);
		sc.addCondition("stockRoomID", 1, stockRoom.getID(), 9);
		if(stockRoom.isVolumeCheck())
			sc.addCondition("volumeCheck", 1, null, 9);
		
		sc.addCondition("productID", 1, productID, 9);
		sc.addCondition("sizeDefinitionID", 1, sizeID, 9);
		
		if(uniqueItem.getRelatedCustomer() != null)
			sc.addCondition("customerRelatedID", 1, uniqueItem.getRelatedCustomer().getID(), 9);
		
		sc.addCondition("customerOwned", 1, uniqueItem.isCustomerOwned(), 9);
		
		sc.addCondition("isGradeNew", 1, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment(), 9);
		
		
		// The standard query may return null, so a list is created before the overflow results are
		// appended.
		if(availableLocations == null)
		{
			availableLocations = new ArrayList();
		}
		availableLocations.addAll(pdStockRoomLocation.getAvailableLocations(trans,sc,false));
		
		Iterator it = availableLocations.iterator();
		while(it.hasNext())
		{
			StockRoomLocation srl = (StockRoomLocation)it.next();
			// The result is 8 when the requested location is among the available ones. If it is
			// not found in either query, the result is 7.
			if(srl.getID() == stockRoomLocationID)
			{
				checkUniqueItemValue.setValue(8);
				return checkUniqueItemValue;
			}
		}		
				
		checkUniqueItemValue.setValue(7);
		return checkUniqueItemValue;
		
		
	}

	
	public ArrayList mixArrays(ArrayList allUniqueItemsToRag,ArrayList allNonUniqueItemsToRag)
	{
		ArrayList mixedItems;
		// The result is null only when both inputs are null or empty. When one side is empty, the
		// other list itself is returned unsorted. Only a real mix is copied and sorted with the
		// rag item comparator.
		if(allUniqueItemsToRag == null || allUniqueItemsToRag.size() <= 0)
		{
			return allNonUniqueItemsToRag;
		}else
		{
			if(allNonUniqueItemsToRag== null || allNonUniqueItemsToRag.size() <= 0)
			{
				return allUniqueItemsToRag;
			}else{
				mixedItems = new ArrayList();
				
				
				mixedItems.addAll(allUniqueItemsToRag);
				mixedItems.addAll(allNonUniqueItemsToRag);
				
				Collections.sort(mixedItems,new GenericScanProcedures.MyRagItemsComparator());
				
				return mixedItems;
			}
			
		}
		
			
	}

	protected UniqueItem getUniqueItemForUniqueBundles(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		
		boolean isMultiScan = false;
		// With a multi-read scanner attached, the full-bundle check below is skipped.
		if(hasUniqueBundlesMultiRead && session.getWorkstation() != null &&session.getWorkstation().isMultiReadScannerAttached())
			isMultiScan = true;
				
		
		// A single-read scan into a bundle that already holds its maximum quantity is refused
		// before the item is looked up.
		if(!isMultiScan && currentUniqueBundle != null && currentUniqueBundle.getQuantity() == currentUniqueBundle.getMaxQuantity())
			throw new ScanException(res.getString("msgBundleCompleted"));
		
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
	
		
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Only items in status "20" can go into a bundle, and pool types 2 and 3 are refused.
		if(!uniqueItem.getStatus().equals(getStatus("20")))
			throw new ScanException(res.getString("msgItem_is_not_in"));
		
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		if(uniqueItem.getPoolItem() == 2)
			throw new ScanException(res.getString("msgPoolItem"));
		
		if(uniqueItem.getPoolItem() == 3)
			throw new ScanException(res.getString("msgORPack"));
		
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		
		if(uniqueItem.getUniqueBundle() != null)
		{
			// When the interval is 0, an item already in a bundle is refused until that bundle has
			// a delivery note number. Otherwise it is refused only while fewer hours than the
			// interval have passed since its bundle scan.
			if(outscanAllowHourInterval == 0)
			{
				pdUniqueBundle.loadInfo(trans,uniqueItem.getUniqueBundle());
				if(uniqueItem.getUniqueBundle().getDeliveryNoteNumber() <= 0)
					throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
			}else
			{
				long id = 0;
				try {
					id = HelperService.getIDByCode(trans, "UNIQUEBUNDLEITEMLINK","UNIQUEBUNDLEITEMLINK_ID", "UNIQUEBUNDLE_ID", uniqueItem.getUniqueBundle().getID(), "UNIQUEITEM_LINK_ID", uniqueItem.getID());
					UniqueBundleItemLink ubil = new UniqueBundleItemLink(id);
					pdUniqueBundleItemLink.loadInfo(trans,ubil);
					if(ABSUtil.getNoHoursInBetween(ubil.getBundleScanDate(),new Date(System.currentTimeMillis())) < outscanAllowHourInterval)
						throw new ScanException(res.getString("msgItemAlreadyScannedBundle"));
					
				} catch (ExhaustedResultSetException e) {}
				
			}
		}
		
		
		
		pdProduct.loadInfo(trans,uniqueItem.getProduct());
		
		
		if(uniqueItem.getProduct().isPack())
			throw new ScanException(res.getString("msgProductPack"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getProduct().getID() != uniqueItem.getProduct().getID())
			throw new ScanException(res.getString("msgProductBundle"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getSizeDefinition().getID() != uniqueItem.getSizeDefinition().getID())
			throw new ScanException(res.getString("msgSizeBundle"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getFinishingMethod() != null && uniqueItem.getFinishingMethod() != null
				&& currentUniqueBundle.getFinishingMethod().getID() != uniqueItem.getFinishingMethod().getID())
			throw new ScanException(res.getString("msgFinishingMethodBundle"));
		
		if(currentUniqueBundle != null && currentUniqueBundle.getCustomer() == null && uniqueItem.getRelatedCustomer() != null)
			throw new ScanException(res.getString("msgBundleRelatedCustomer"));
		
		// A bundle with a customer must not mix items that have a related customer with general
		// items. The new item is compared against every item already in the bundle.
		if(currentUniqueBundle != null && currentUniqueBundle.getCustomer() != null)
		{
			if(uniqueItem.getRelatedCustomer() != null)
			{
				// check if there is also an item with the general customer
				ArrayList uniques = currentUniqueBundle.getAllUniqueItems();
				Iterator it = uniques.iterator();
				boolean foundGeneral = false;
				while(it.hasNext()&& !foundGeneral)
				{
					UniqueItem ui = (UniqueItem)it.next();
					if(ui.getRelatedCustomer() == null)
						foundGeneral = true;
				}
				
				if(foundGeneral)
					throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));
			}else
			{
				// check if there is also an item with a customer
				ArrayList uniques = currentUniqueBundle.getAllUniqueItems();
				Iterator it = uniques.iterator();
				boolean foundCustomer = false;
				while(it.hasNext()&& !foundCustomer)
				{
					UniqueItem ui = (UniqueItem)it.next();
					if(ui.getRelatedCustomer() != null)
						foundCustomer = true;
				}
				
				if(foundCustomer)
				throw new ScanException(res.getString("msgBundleMixGeneralCustomer"));
			}
				
		}
		
		if(currentUniqueBundle != null && currentUniqueBundle.getCustomer() != null)
		{
			
			// A customer item must belong to the bundle's customer.
			if(uniqueItem.getRelatedCustomer() != null)
			{
				Customer customer = pdCustomer.getCustomerRelatedInfo(trans, currentUniqueBundle.getCustomer().getID());
				if(customer.getID() != uniqueItem.getRelatedCustomer().getID())
					throw new ScanException(res.getString("msgBundleRelatedCustomer2"));
			}
		}
		
		
		char countWashesAt = this.getCountWashesAt();
		
		int maxWashes = this.getMaxWashes(trans, uniqueItem, null);
		
		// Wash limits are checked here only when the treatment check is off.
		if(getUseTreatmentCheck() == 0)
		{
			
		
			if ((countWashesAt=='O' || (countWashesAt=='I' && outscanAllowHourInterval>0 && uniqueItem.getStay().getStayNr() == 20)) && maxWashes>0  && maxWashes < (uniqueItem.getWashesTotal()+1))
				
				throw new ScanException(res.getString("msgScan_not_accepted1"));
			
			else if
				 (countWashesAt!='O' && maxWashes>0 && maxWashes < uniqueItem.getWashesTotal())
					throw new ScanException(res.getString("msgScan_not_accepted1"));
				
				else if(maxWashes>0 && maxWashes < (uniqueItem.getWashesTotal()+1))
					throw new ScanException(res.getString("msgScan_not_accepted1"));
		}
		
		pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
		if(uniqueItem.getFinishingMethod() != null)
			pdFinishingMethod.loadInfo(trans,uniqueItem.getFinishingMethod());
		// Size, finishing method and product group are loaded only after all checks pass, so a
		// refused scan does no extra loads.
		pdProductGroup.loadInfo(trans,uniqueItem.getProduct().getProductGroup());
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
		
	}

    
    /**
     * Copies a unique item into scan info for deposit stock scans. IDs start at -1 so a missing
     * customer, department, related customer or finishing method reads as -1 rather than an old
     * value.
     */
    protected void fromUniqueItemToDepositStockScanInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi){
        uisi.setId(ui.getID());
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1);
        
        if (ui.getRelatedCustomer() != null) uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
        
        // Non-pool items take customer and department from the item itself and the wearer from its
        // wearer employment. Pool items take them from the current distribution point or, failing
        // that, from the last one.
        if (ui instanceof UniqueItemNonPool){
            if (ui.getCustomer() != null){
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }
            if (ui.getDepartment() != null){
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }
            uisi.setPoolItem(false);
            // The wearer employment and its wearer are read without a null check, so a non-pool
            // item must have both loaded.
            uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
            if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null) uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
            uisi.setDepositStockLocation(((UniqueItemNonPool) ui).getDepositStockLocation());
        }else if (ui instanceof UniqueItemPool){
            Customer cust = null;
            if (((UniqueItemPool) ui).getDistributionPoint() != null){
                uisi.setDepartmentID(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getID());
                uisi.setDepartmentNumber(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getNumber());
                uisi.setDepartmentDescription(((UniqueItemPool) ui).getDistributionPoint().getDepartment().getDescription());
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
                // Loading the department and customer is best effort: an exception is ignored, and
                // cust stays null, leaving the customer ID at -1 and the name and number unset.
                try{
                    pdDepartment.loadInfo(trans, ((UniqueItemPool) ui).getDistributionPoint().getDepartment());
                    cust = ((UniqueItemPool) ui).getDistributionPoint().getDepartment().getCustomer();
                    pdCustomer.loadInfo(trans, cust);
                }catch(Exception e){}
            }else if (((UniqueItemPool) ui).getLastDistributionPoint() != null){
                // A fresh DistributionPoint is built from the last distribution point's ID and
                // loaded here, so the shown number, description and department come from this load
                // rather than from the item's own reference.
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) ui).getLastDistributionPoint().getID());
                if (dip != null){
                    Department dep = null;
                    // Any failure while loading the distribution point, department or customer is
                    // swallowed; the department fields below are still read from dep, and the
                    // customer stays unset if that load did not complete.
                    try{
                        pdDistributionPoint.loadInfo(trans, dip);
                        pdDistributionPoint.loadDepartmentInfo(trans, dip);
                        dep = dip.getDepartment();
                        pdDepartment.load(trans, dep);
                        cust = dep.getCustomer();
                        pdCustomer.loadInfo(trans, cust);
                    }catch(Exception e){ }
                    uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                    uisi.setWearerConsDescription(dip.getDescription());
                    uisi.setDepartmentID(dep.getID());
                    uisi.setDepartmentNumber(dep.getNumber());
                    uisi.setDepartmentDescription(dep.getDescription());
                }
            }
            uisi.setPoolItem(true);
            if (cust != null){
                uisi.setCustomerName(cust.getName());
                uisi.setCustomerNumber(cust.getNumber());
                uisi.setCustomerID(cust.getID());
            }
            // The deposit stock location for a pool item comes from the current business unit, not
            // from the item; if that lookup throws, the location is set to null.
            try{
                uisi.setDepositStockLocation(pdBusinessUnit.getDepositStockLocationForBU(trans, session.getCurrentBusinessUnit().getID()));
            }catch (Exception ex){
                uisi.setDepositStockLocation(null);
            }
        }
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        
        if (ui.getFinishingMethod() != null) uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" :dObj.getDescription());
        uisi.setStayNr(ui.getStay().getStayNr());
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" :dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());
        uisi.setFlags(ui.getAllUniqueItemFlags());
        uisi.setWashes(ui.getWashesTotal());
        uisi.setRepairs(ui.getRepairsTotal());
        uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
    }

    
    /**
     *@param trans transaction object.
     *@param IDCode primary or secondary ID Code.
     *@param customerID customer to which the Unique Item should be sold.
     *@param billToCustomerID bill to customer to which the Unique Item should be sold.
     *@param masterAccountID master customer to which the Unique Item should be sold.
     *@return UniqueItemNonPool object for the item to be sold.
     */
    public UniqueItemNonPool getUniqueItemToSale(Transaction trans, String IDCode, long customerID, long billToCustomerID, long masterAccountID) throws ServerArchipelException, ScanException{
        
        UniqueItem ui = getUniqueItemByIDCode(trans,session.getCurrentBusinessUnit().getID(),IDCode,true);
        /*
        - check UniqueItem stock status = stock (10)
        - if customer owned => not allowed
        - if lease weeks not set => not allowed
        - if related customer is set, it must be the customer, bill to customer or master account
        */
        pdStatus.loadInfo(trans,ui.getStatus());
        // Status "10" is the only status accepted for a sale; any other status is rejected before
        // the item is wrapped as non-pool.
        if (!ui.getStatus().equals(getStatus("10"))){
            throw new ScanException(res.getString("msgSaleNotOnStock"));
        }
        UniqueItemNonPool uniqueItem=new UniqueItemNonPool(ui);
        if (uniqueItem.isCustomerOwned()){
            throw new ScanException(res.getString("msgSaleCustomerOwned"));
        }
        if (uniqueItem.getLeaseWeeks()==null){
            throw new ScanException(res.getString("msgSaleLease"));
        }
        // A related customer, when set, must match one of the three given IDs: customer, bill-to
        // customer or master account. An item with no related customer passes this check.
        if (uniqueItem.getRelatedCustomer() != null && uniqueItem.getRelatedCustomer().getID()!= customerID && uniqueItem.getRelatedCustomer().getID()!= billToCustomerID && uniqueItem.getRelatedCustomer().getID()!= masterAccountID){
            throw new ScanException(res.getString("msgSaleRelated"));
        }
        
        //get fixed info which is needed for sorting
        
        uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
        pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
        if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null){
            pdQualityGrade.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        }
        if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
            pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
        }
        
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
        // also append all modifications of the item
        uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, uniqueItem.getID()));
        // The item is registered through addUI only after every check and load has succeeded, and
        // the same object is returned to the caller.
        addUI(uniqueItem);
        return uniqueItem;
    }

    
    /**
     * Accepts an item for a return credit only when its status is "50" and its product and size
     * match the given IDs. When the item records an issuing work order, it must be the given work
     * order; with none recorded, the work order is not checked.
     */
    public UniqueItem getUniqueItemForReturnCreditItems(Transaction trans, String IDCode,long productID, long sizeID, long workorderID) throws ServerArchipelException, ScanException{
        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), IDCode, true);
        //get fixed info which is needed for the sales note check
        UniqueItemFixedInfo uif=new UniqueItemFixedInfo(uniqueItem.getID());
        // Fixed info is loaded first because the sales note check below reads the issuing work
        // order from it.
        pdUniqueItemFixedInfo.load(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        pdStatus.loadInfo(trans,uniqueItem.getStatus());
        if(!uniqueItem.getStatus().equals(getStatus("50"))){
            throw new ScanException(res.getString("msgItem_is_not_sold"));
        }
        if (uniqueItem.getProduct().getID()!=productID){
            throw new ScanException(res.getString("msgDifferentProduct"));
        }
        if (uniqueItem.getSizeDefinition().getID()!=sizeID){
            throw new ScanException(res.getString("msgDifferentSize"));
        }
        if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null && uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID()!=workorderID){
            throw new ScanException(res.getString("msgDifferentSalesNote"));
        }
        
        return uniqueItem;
    }

    
    /**
     *@param trans transaction object.
     *@param businessUnitID ID of current business unit.
     *@param IDCode ID of the uniqueItem.
     *@return UniqueItem to be moved.
     */
    protected UniqueItem getUniqueItemForMoveGarment(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif=new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        // The move is refused unless the item is non-pool and customer owned. A pool flag of 1 is
        // rejected even when the object is a UniqueItemNonPool.
        if(uniqueItem.getPoolItem()==1 || !(uniqueItem instanceof UniqueItemNonPool)){
            throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemShoulBeNonPool"));
            
        }
        if(!uniqueItem.isCustomerOwned()){
            throw new ScanException(res.getString("msgScan_not_accepted0") + "\n" + res.getString("msgItemNotCustomerOwned"));
        }
        // The related data is loaded only after both checks pass, so a rejected scan triggers no
        // extra loads.
        pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
        pdProduct.loadInfo(trans,uniqueItem.getProduct());
        pdStatus.loadInfo(trans,uniqueItem.getStatus());
        pdStay.loadInfo(trans, uniqueItem.getStay());
        return uniqueItem;
    }

    
    
    /**
     * Copies a unique item into scan info for picking. Fixed info must already be set, since it is
     * read without a null check; a missing quality grade leaves sorting info 1 null.
     */
    protected void fromUniqueItemToPickingScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi){
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
        uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());
        if(ui.getUniqueItemFixedInfo().getQualityGrade() != null){
            dObj = ui.getUniqueItemFixedInfo().getQualityGrade().getDescription(session.getCurrentLanguage());
            uisi.setSortingInfo1(dObj == null ? "" : dObj.getDescription());
        }else{
            uisi.setSortingInfo1(null);
        }
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());
        uisi.setFlags(ui.getAllUniqueItemFlags());
    }

   
    
    
    
    /**
     * Copies a unique item into scan info for chip assignment. A pool item with no current
     * distribution point falls back to the last customer, department and distribution point; with
     * no last distribution point the wearer number is -1.
     */
    protected void fromUnqiueItemToAssignChipScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi){
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1);
        
        if (ui.getRelatedCustomer() != null) uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
        
        if (ui instanceof UniqueItemNonPool){
            if (ui.getCustomer() != null){
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
            }
            if (ui.getDepartment() != null){
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }
            uisi.setPoolItem(false);
            uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
        }else{
            // Every item that is not UniqueItemNonPool is cast to UniqueItemPool here, so any
            // other subtype of UniqueItem would fail this cast.
            if (((UniqueItemPool) ui).getDistributionPoint() != null){
                if (ui.getCustomer() != null){
                    uisi.setCustomerID(ui.getCustomer().getID());
                    uisi.setCustomerNumber(ui.getCustomer().getNumber());
                    uisi.setCustomerName(ui.getCustomer().getName());
                }
                if (ui.getDepartment() != null){
                    uisi.setDepartmentID(ui.getDepartment().getID());
                    uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getDepartment().getDescription());
                }
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
            }
            else{
                if (ui.getLastCustomer() != null){
                    uisi.setCustomerID(ui.getLastCustomer().getID());
                    uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
                    uisi.setCustomerName(ui.getLastCustomer().getName());
                }
                if (ui.getLastDepartment() != null){
                    uisi.setDepartmentID(ui.getLastDepartment().getID());
                    uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
                    uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
                }
                if (((UniqueItemPool) ui).getLastDistributionPoint() != null){
                    uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPoint().getDistributionPointNumber());
                    uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPoint().getDescription());
                }else{
                uisi.setWearerConsNumber(-1);
                }
                
            }
            uisi.setPoolItem(true);
        }
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
        uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());
        
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" :dObj.getDescription());
        
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" :dObj.getDescription());
        uisi.setStayNr(ui.getStay().getStayNr());
        uisi.setStayChangeDate(ui.getStayChangeDate());
        // Fixed info may be absent on this path. When the item has an issuing work order, that
        // work order fills the replacement work order ID, and its number, as text, goes into
        // sorting info 1; otherwise the ID is -1 and the sorting info is null.
        if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null){
            uisi.setReplacementWorkOrderID(ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID());
            uisi.setSortingInfo1(""+ui.getUniqueItemFixedInfo().getIssuedByWorkOrder().getWorkOrderNumber());
        }
        else{
            uisi.setReplacementWorkOrderID(-1);
            uisi.setSortingInfo1(null);
        }
        
    }

    
    /**
     * Fills scan info for assemble or pack scans, for pool and non-pool items alike. Treatment
     * fields are set only when the extra-info row carries a treatment type ID at index 4; codes,
     * colour and description at 1 to 3 are copied only then, so a row with a null ID leaves all
     * treatment fields untouched.
     */
    protected void fromUniqueItemToAssembleORPackScanInfo(Transaction trans, String IDCode, UniqueItem ui, UniqueItemScanInfo uisi, int scanType) throws ServerArchipelException{//pool or not pool
        uisi.setId(ui.getID());
        uisi.setPrimaryID(IDCode);
        
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        
        uisi.setStatusID(ui.getStatus().getID());
        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" :dObj.getDescription());
        // additional info: stock expiration date, treatment type code, color, description and ID
        ArrayList additionalInfo =  pdUniqueItem.getUniqueItemInfoORSForScan(trans, IDCode, scanType);
        // The lookup may return null or an empty list; in both cases the stock expiration date and
        // treatment fields keep whatever the caller already had in uisi.
        if (additionalInfo != null && !additionalInfo.isEmpty()){
            uisi.setStockExpirationDate((java.sql.Date)additionalInfo.get(0));
            if (additionalInfo.get(4) != null){
                uisi.setTreatmentTypeCode((String)additionalInfo.get(1));
                uisi.setTreatmentTypeColor((String)additionalInfo.get(2));
                uisi.setTreatmentTypeDescription((String)additionalInfo.get(3));
                uisi.setTreatmentTypeID((Long)additionalInfo.get(4));
            }
        }
        uisi.setPoolItemValue(ui.getPoolItem());
        uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
        uisi.setStayID(ui.getStay().getID());
        if (ui.getPrevStay() != null) uisi.setPrevStayID(ui.getPrevStay().getID());
        
        if (ui.getSizeDefinition() != null){
            uisi.setSizeID(ui.getSizeDefinition().getID());
        }
        if (ui.getFinishingMethod() != null){
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        }
        uisi.setExpirationDate(ui.getExpirationDate());
    }

	
	/**
	 * Fills the treatment scan info from a unique item; customer, department, related customer and
	 * finishing method IDs start at -1, meaning "none", and are only overwritten when a link
	 * exists.
	 */
	protected void fromUnqiueItemToTreatmentScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi){
		uisi.setId(ui.getID()); 
		uisi.setPrimaryID(IDCode); 
		uisi.setCustomerID(-1L);
		uisi.setDepartmentID(-1L);
		uisi.setRelatedCustomerID(-1L);
		uisi.setFinishingMethodID(-1L);
		if (ui.getRelatedCustomer()!=null)
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());
		if (ui instanceof UniqueItemNonPool){
			// -- For items in customer...
			if (ui.getCustomer()!=null){
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
			} 
			if (ui.getDepartment()!=null){
				uisi.setDepartmentID(ui.getDepartment().getID()); 
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
			}
			uisi.setPoolItem(false);
			// Non-pool items read the wearer through the wearer employment without a null check,
			// so a non-pool item must always have an employment with a wearer here or this throws.
			uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
			uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
		}else{
			// Anything that is not a UniqueItemNonPool is cast to UniqueItemPool, so a third
			// UniqueItem subtype would fail with a ClassCastException at this point.
			if (((UniqueItemPool)ui).getDistributionPoint()!=null) {
				if (ui.getCustomer()!=null){
					uisi.setCustomerID(ui.getCustomer().getID());
					uisi.setCustomerNumber(ui.getCustomer().getNumber());
					uisi.setCustomerName(ui.getCustomer().getName());
				}
	
				if (ui.getDepartment()!=null){
					uisi.setDepartmentID(ui.getDepartment().getID()); 
					uisi.setDepartmentNumber(ui.getDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				}
			}else{
				// -- For items in stay, lastcustomer/department link can be filled !!
				if (ui.getLastCustomer()!=null){
					uisi.setCustomerID(ui.getLastCustomer().getID());
					uisi.setCustomerNumber(ui.getLastCustomer().getNumber());
					uisi.setCustomerName(ui.getLastCustomer().getName());
				}
				if (ui.getLastDepartment()!=null){
					uisi.setDepartmentID(ui.getLastDepartment().getID()); 
					uisi.setDepartmentNumber(ui.getLastDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getLastDepartment().getDescription());
				}
			}
			uisi.setPoolItem(true);
		}
		if (ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop()==null? -1L : ui.getUniqueItemRoute().getPlannedOutStop().getID());
			uisi.setOutRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
			String str = ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
			if (str==null) str = "";
			uisi.setPlannedOutRouteDescription(str);
			// Reset to empty first so a planned date more than six days away, or no date at all,
			// shows no weekday.
			uisi.setPlannedOutDayOfWeek("");
			// -- Check if days diff <=6, if yes then fill in day of week info..
			if (ui.getUniqueItemRoute().getPlannedOutDate()!=null && 
				ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6){
				int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
				// The ABS weekday number is converted to Java's numbering because dayDesc is
				// indexed that way.
				dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
				uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
			}
		}

		// Product, size, status and stay are dereferenced without checks, so each must be set on
		// every scanned item.
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj==null? "" : dObj.getDescription()); 
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode()); 
		dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
		uisi.setSizeDescription(dObj==null? "" : dObj.getDescription());		
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj==null? "" :dObj.getDescription());
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj==null? "" :dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr()); 
		uisi.setStayChangeDate(ui.getStayChangeDate());
		if (ui.getWashingProcess()!=null){
			uisi.setSortingInfo1(ui.getWashingProcess().getCode());
			dObj = ui.getWashingProcess().getDescription(session.getCurrentLanguage());
			uisi.setSortingInfo2(dObj==null? "" :dObj.getDescription());
		}
		uisi.setFlags(ui.getAllUniqueItemFlags());
	}

	
	/** Fills a scan information object from a unique item
	 */
	protected void fromUniqueItemToRewashScanInfo(UniqueItem ui, UniqueItemScanInfo uisi){
		uisi.setId(ui.getID());
		if (ui instanceof UniqueItemPool){
			uisi.setPoolItem(true);
			if (((UniqueItemPool)ui).getDistributionPoint()!=null){
				DistributionPoint dip = ((UniqueItemPool)ui).getDistributionPoint(); 
				// The customer is taken through the distribution point's department, so a
				// distribution point must always have a department with a customer.
				uisi.setCustomerID(dip.getDepartment().getCustomer().getID());
				uisi.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
				uisi.setCustomerName(dip.getDepartment().getCustomer().getName());
				uisi.setDepartmentID(dip.getDepartment().getID()); 
				uisi.setDepartmentNumber(dip.getDepartment().getNumber());
				uisi.setDepartmentDescription(dip.getDepartment().getDescription());
				uisi.setWearerConsNumber(dip.getDistributionPointNumber());
				uisi.setWearerConsDescription(dip.getDescription());
			}else if (((UniqueItemPool)ui).getLastDistributionPointLink()!=null){
				DistributionPointLink dip = ((UniqueItemPool)ui).getLastDistributionPointLink(); 
				uisi.setCustomerID(dip.getDepartmentLink().getCustomerLink().getID());
				uisi.setCustomerNumber(dip.getDepartmentLink().getCustomerLink().getCustomerNumber());
				uisi.setCustomerName(dip.getDepartmentLink().getCustomerLink().getName());
				uisi.setDepartmentID(dip.getDepartmentLink().getID()); 
				uisi.setDepartmentNumber(dip.getDepartmentLink().getDepartmentNumber());
				uisi.setDepartmentDescription(dip.getDepartmentLink().getDescription());
				uisi.setWearerConsNumber(dip.getDistributionPointNumber());
				uisi.setWearerConsDescription(dip.getDescription());
			}else{
				if (ui.getRelatedCustomer()!=null){
					uisi.setCustomerID(ui.getRelatedCustomer().getID());
					uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
					uisi.setCustomerName(ui.getRelatedCustomer().getName());
				}else
					uisi.setCustomerID(-1L);
				uisi.setDepartmentID(-1L);
				uisi.setWearerConsNumber(-1L);
			}
		}else if (ui instanceof UniqueItemNonPool){
			if (ui.getCustomer()!=null){
				uisi.setCustomerID(ui.getCustomer().getID());
				uisi.setCustomerNumber(ui.getCustomer().getNumber());
				uisi.setCustomerName(ui.getCustomer().getName());
				if (ui.getDepartment()!=null){
					uisi.setDepartmentID(ui.getDepartment().getID());
					uisi.setDepartmentNumber(ui.getDepartment().getNumber());
					uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				}else
					uisi.setDepartmentID(-1L);
			}else{
				uisi.setCustomerID(-1L);
				uisi.setDepartmentID(-1L);
			}
		}
		// Pool flag and wearer/consumer fields are set again after the branch above; for pool
		// items this repeats the distribution point lookup, so both places must be kept in step.
		if (ui instanceof UniqueItemNonPool){
			uisi.setPoolItem(false);
			if (((UniqueItemNonPool)ui).getWearerEmployment()!=null && ((UniqueItemNonPool)ui).getWearerEmployment().getWearer()!=null){
				uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
				uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
			}
			// Finishing method is read without a null check here, unlike the bundle variant, so
			// non-pool items reaching rewash must have one.
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());			
		}else{
			uisi.setPoolItem(true);
			if (((UniqueItemPool)ui).getDistributionPoint()!=null){
				uisi.setWearerConsNumber(((UniqueItemPool)ui).getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool)ui).getDistributionPoint().getDescription());
			}else if (((UniqueItemPool)ui).getLastDistributionPointLink()!=null){
				uisi.setWearerConsNumber(((UniqueItemPool)ui).getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(((UniqueItemPool)ui).getLastDistributionPointLink().getDescription());
			}else
				uisi.setWearerConsNumber(-1L);
			if (((UniqueItemPool)ui).getRelatedCustomer()!=null)
				uisi.setRelatedCustomerID(((UniqueItemPool)ui).getRelatedCustomer().getID()); 
		}
		uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj==null? "" : dObj.getDescription()); 
		uisi.setSizeID(ui.getSizeDefinition().getID());	
		uisi.setImageID(ui.getProduct().getImage()==null? -1L : ui.getProduct().getImage().getID()); 
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj==null? "" :dObj.getDescription());
		uisi.setStayNr(ui.getStay().getStayNr()); 
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj==null? "" :dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());	
		uisi.setFlags(ui.getAllUniqueItemFlags());
		// Stays false unless both a last out route and a planned out route exist and share the
		// same ID.
		uisi.setEqualOutRoute(false);
		if (ui.getUniqueItemRoute()!=null) {
			if (ui.getUniqueItemRoute().getLastInRoute()!=null){
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());			
			}
			if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop()==null? -1L : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
				if (ui.getUniqueItemRoute().getPlannedOutDate()!=null && 
							ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6){ 
						if (ui.getUniqueItemRoute().getPlannedOutDate()!=null){ 
							int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
							dayNo =  ABSUtil.fromABSToJavaDayOfWeek(dayNo);
							
							uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
						}
					}
			}
			if (ui.getUniqueItemRoute().getLastOutRoute()!=null){
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop()==null? -1L : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());
				if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null)
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID()==ui.getUniqueItemRoute().getLastOutRoute().getID());
			}		
		}
		// Plant was already read through the business unit above without a check, so this guard
		// cannot prevent a null business unit from failing earlier.
		if (ui.getBusinessUnit()!=null) uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
	}

	
	
	protected void fromUniqueItemToUniqueBundleScanInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException{
		uisi.setId(ui.getID());
		if (ui.getRelatedCustomer()!=null){
			// -- To get the correct number..
			ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans, ui.getRelatedCustomer().getID()));
			uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID()); 
			uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
			uisi.setCustomerName(ui.getRelatedCustomer().getName());
		}
		else
			uisi.setRelatedCustomerID(-1L);
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj==null? "" : dObj.getDescription());
		uisi.setSizeID(ui.getSizeDefinition().getID());	
		// Size code is right-padded to 6 characters before the description so sorting text lines
		// up, e.g. code "M" becomes "M     " followed by a space and the description.
		uisi.setSortingInfo1(ABSUtil.rightPad(ui.getSizeDefinition().getCode(),6,' ') + " " + 
				 (ui.getSizeDefinition().getDescription(session.getCurrentLanguage())==null? "" : 
					 ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription()));
		if (ui.getFinishingMethod()!=null){
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());	
			uisi.setSortingInfo2(
				ABSUtil.rightPad(ui.getFinishingMethod().getCode(),6,' ') + " " +
				(ui.getFinishingMethod().getDescription(session.getCurrentLanguage())==null? "" : 
									ui.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription()));
		}else
			uisi.setFinishingMethodID(-1L);
		uisi.setFlags(ui.getAllUniqueItemFlags());
		uisi.setPoolItemValue(ui.getPoolItem());
		uisi.setStayID(ui.getStay().getID()); 
		// -1 means the item is not in a unique bundle yet.
		uisi.setCurrentUniqueBundleID(ui.getUniqueBundle()==null? -1L : ui.getUniqueBundle().getID());
		// The product null check comes after getProduct() has already been dereferenced, so a null
		// product fails earlier; only the product group may really be null here.
		if (ui.getProduct()!=null && ui.getProduct().getProductGroup()!=null)
			uisi.setAllowBundleSort(ui.getProduct().getProductGroup().isAllowBundleSort());
		uisi.setPoolItem(ui instanceof UniqueItemPool);
		if (ui.getBusinessUnit()!=null && ui.getBusinessUnit().getPlant()!=null)
			 uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
	}

    // Copies the details of a unique item into a checkpoint scan info object.
    protected void fromUniqueItemToCheckPointScanInfo(Transaction trans,UniqueItem ui, UniqueItemScanInfo uisi) {
        uisi.setId(ui.getID());


        if (ui.getCustomer() != null && ui.getCustomer().getCodeLabelLayout() != null)
            uisi.setLabelLayoutID(ui.getCustomer().getCodeLabelLayout().getID());
        else
            uisi.setLabelLayoutID(-1);

        // Every ID defaults to -1 before the branches, so an item without a customer, department,
        // related customer or finishing method still carries -1.
        uisi.setCustomerID(-1);
        uisi.setDepartmentID(-1);
        uisi.setRelatedCustomerID(-1);
        uisi.setFinishingMethodID(-1);

        if (ui.getRelatedCustomer() != null)
            uisi.setRelatedCustomerID(ui.getRelatedCustomer().getID());

        // Non-pool items take customer and department straight from the item. Every other item is
        // cast to UniqueItemPool, so any UniqueItem that is not a UniqueItemNonPool must be a
        // UniqueItemPool or the cast throws ClassCastException.
        if (ui instanceof UniqueItemNonPool) {
            if( ui.getCustomer() != null ) {
                uisi.setCustomerID(ui.getCustomer().getID());
                uisi.setCustomerNumber(ui.getCustomer().getNumber());
                uisi.setCustomerName(ui.getCustomer().getName());
                uisi.setVariableServices(ui.getCustomer().getVariableServices());
            }

            if( ui.getDepartment() != null ) {
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
            }

            uisi.setPoolItem(false);
            if( ((UniqueItemNonPool)ui).getWearerEmployment() != null &&
                    ((UniqueItemNonPool)ui).getWearerEmployment().getWearer() != null ) {
                uisi.setWearerConsNumber(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getWearerNumber());
                uisi.setWearerConsDescription(((UniqueItemNonPool)ui).getWearerEmployment().getWearer().getFullName());
            }

            if(((UniqueItemNonPool)ui).getReplacementWorkOrderLine()!=null){
                uisi.setReplacementWorkOrderID(((UniqueItemNonPool)ui).getReplacementWorkOrderLine().getID());
            }
            if( ((UniqueItemNonPool)ui).getWearerEmployment() != null &&
                    ((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint() != null )
                uisi.setWearerConsID(((UniqueItemNonPool)ui).getWearerEmployment().getDistributionPoint().getID());
            if( ((UniqueItemNonPool)ui).getWearerEmployment() != null &&
                    ((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint()!= null)
                uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool)ui).getWearerEmployment().getDeliveryPoint().getID());

        }
        else {
            Department dep = null;
            Customer cust = null;
            // A pool item has no customer of its own. The customer is reached through its current
            // distribution point, or else its last one. If neither exists, the customer fields
            // keep their -1 or empty defaults.
            if( ((UniqueItemPool)ui).getDistributionPoint() != null ) {
                // This branch expects the distribution point to always have a department, because
                // getDepartment() is dereferenced without a check.
                uisi.setDepartmentID(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getID());
                uisi.setDepartmentNumber(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getNumber());
                uisi.setDepartmentDescription(((UniqueItemPool)ui).getDistributionPoint().getDepartment().getDescription());
                uisi.setWearerConsNumber(((UniqueItemPool)ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool)ui).getDistributionPoint().getDescription());

                // Any failure while loading department or customer is swallowed. cust then stays
                // null or partly loaded, and the customer fields below are set only if cust is
                // non-null.
                try {
                    pdDepartment.loadInfo(trans,((UniqueItemPool)ui).getDistributionPoint().getDepartment());
                    cust = ((UniqueItemPool)ui).getDistributionPoint().getDepartment().getCustomer();
                    pdCustomer.loadInfo(trans,cust);
                } catch(Exception e) {}

            }
            else if( ((UniqueItemPool)ui).getLastDistributionPoint() != null )	{
                // Only the ID of the last distribution point is taken. Its number, description and
                // department come from the loads below, so they must run before the fields are
                // read.
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool)ui).getLastDistributionPoint().getID());
                if (dip != null) {

                    try {
                        pdDistributionPoint.loadInfo(trans,dip);
                        pdDistributionPoint.loadDepartmentInfo(trans,dip);
                        dep = dip.getDepartment();
                        pdDepartment.load(trans,dep);
                        cust = dep.getCustomer();
                        pdCustomer.loadInfo(trans,cust);
                    } catch(Exception e) {}

                    uisi.setWearerConsNumber(dip.getDistributionPointNumber());
                    uisi.setWearerConsDescription(dip.getDescription());

                    uisi.setDepartmentID(dep.getID());
                    uisi.setDepartmentNumber(dep.getNumber());
                    uisi.setDepartmentDescription(dep.getDescription());
                }
            }
            uisi.setPoolItem(true);
            // Customer fields of a pool item are copied only when a customer was resolved above.
            if( cust != null ) {
                uisi.setCustomerName(cust.getName());
                uisi.setCustomerNumber(cust.getNumber());
                uisi.setCustomerID(cust.getID());
                uisi.setVariableServices(cust.getVariableServices());
            }

        }

        if(ui.getBusinessUnit() != null && ui.getBusinessUnit().getPlant() != null) {
            uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());
        }

        DescriptionObject dObj = null;

        if( ui.getProduct() != null ) {
            uisi.setProductID(ui.getProduct().getID());
            uisi.setProductCode(ui.getProduct().getCode());
            // Descriptions use the session language. If there is no translation, the field gets ""
            // instead of null.
            dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
            uisi.setProductDescription((dObj == null)?"":dObj.getDescription());

            uisi.setImageID(ui.getProduct().getImage() == null ? -1 : ui.getProduct().getImage().getID());
        }
        if( ui.getSizeDefinition() != null ) {
            uisi.setSizeID(ui.getSizeDefinition().getID());
        }

        if( ui.getFinishingMethod() != null ) {
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
        }

        if( ui.getStatus() != null ) {
            dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
            uisi.setStatusDescription((dObj == null)?"":dObj.getDescription());
        }
        if( ui.getStay() != null ) {
            uisi.setStayNr(ui.getStay().getStayNr());
            dObj = ui.getStay().getDescription(session.getCurrentLanguage());
            uisi.setStayDescription((dObj == null)?"":dObj.getDescription());
        }

        uisi.setStayChangeDate(ui.getStayChangeDate());
        uisi.setFlags(ui.getAllUniqueItemFlags());

        // This method always sets this flag to false.
        uisi.setEqualOutRoute(false);

        if ( ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
            uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
            uisi.setPlannedOutStopID((ui.getUniqueItemRoute().getPlannedOutStop() == null)? -1: ui.getUniqueItemRoute().getPlannedOutStop().getID());
            uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
            String str = ui.getUniqueItemRoute().getPlannedOutRoute().getDescription();
            if ( str == null)
                str = "";
            uisi.setPlannedOutRouteDescription(str);

            // The day name stays "" unless a planned out date exists and
            // ABSUtil.getNoDaysInBetween(now, date) is at most 6. The ABS day number is mapped to
            // the Java day of week before it indexes dayDesc.
            uisi.setPlannedOutDayOfWeek("");
            if (ui.getUniqueItemRoute().getPlannedOutDate() != null) {
                if (ABSUtil.getNoDaysInBetween(new Date(),ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
                    int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
// transform the ABS day of week to the Java day of week
                    dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
                    uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
                }
            }

        }

        uisi.setWashes(ui.getWashesTotal());
        uisi.setRepairs(ui.getRepairsTotal());

        if (ui instanceof UniqueItemNonPool) {
            if(ui.getFinishingMethod()!=null){
                uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            }
            if (ui.getCustomer() != null)
                uisi.setGarmentInsurance(ui.getCustomer().getGarmentInsurance());
        }
        else {
            // for pool items, garment insurance is taken from the last customer
            if (ui.getLastCustomer()!=null) {
                try {
                    // If the lookup fails, the error is only logged and garment insurance is left
                    // unset.
                    Customer cust = pdCustomer.getCustomerMinimalInfo(trans,ui.getLastCustomer().getID());
                    uisi.setGarmentInsurance(cust.getGarmentInsurance());
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, " ");
                }
            }
        }

        if(ui.getUniqueItemFixedInfo()!=null){
            uisi.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
        }

        uisi.setCustomerOwned(ui.isCustomerOwned());

        if(ui.getUniqueItemFixedInfo()!=null){
            // Age is days in circulation before the previous issue, plus days since the last
            // issue, divided by 7 with integer division and made non-negative. For example, 10 +
            // 25 = 35 days gives 5 weeks, and 10 + 30 = 40 days also gives 5.
            uisi.setAgeInWeeks(Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() +
                ABSUtil.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(),new java.sql.Date(System.currentTimeMillis())))/7));
        }
        if (ui.getBusinessUnit() != null)
            uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
        // These lookups read uisi.getBusinessUnitID(), so they must stay after the business unit
        // ID is set above. If either lookup throws, both flags become false.
        try {
            uisi.setHasRepairAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(trans, 3, uisi.getBusinessUnitID()));
            uisi.setHasRewashAutoFlagForCheckpointScan(pdAutomaticFlag.hasAutoFlagForCheckpointScan(trans, 19, uisi.getBusinessUnitID()));
        } catch (Exception ex) {
            uisi.setHasRepairAutoFlagForCheckpointScan(false);
            uisi.setHasRewashAutoFlagForCheckpointScan(false);
        }
        uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
    }

	/**
	 * Fill a unique item scan info object with info about a unique item. (No DB update!)
	 */
    public void fromUniqueItemToScanInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi, boolean outscan) {
        uisi.setId(ui.getID());
        uisi.setPrimaryID(ui.getPrimaryID());
        uisi.setCustomerOwned(ui.isCustomerOwned());
        uisi.setExpirationDate(ui.getExpirationDate());
        if (ui.getCustomer() != null && ui.getCustomer().getCodeLabelLayout() != null) {
            uisi.setLabelLayoutID(ui.getCustomer().getCodeLabelLayout().getID());
        } else {
            uisi.setLabelLayoutID(-1L);
        }
        if (ui.getCustomer() != null) {
            uisi.setCustomerID(ui.getCustomer().getID());
            uisi.setCustomerNumber(ui.getCustomer().getNumber());
            uisi.setCustomerName(ui.getCustomer().getName());

            if (ui.getCustomer().getDefaultBU() != null) {
                uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
            }

            uisi.setVariableServices(ui.getCustomer().getVariableServices());

            if (ui.getDepartment() != null) {
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
                uisi.setDistributionPointID(ui.getDistributionPointID());
            } else {
                uisi.setDepartmentID(-1L);
            }
        } else {
            uisi.setCustomerID(-1L);
            uisi.setDepartmentID(-1L);
        }
        if (ui instanceof UniqueItemNonPool) {
            uisi.setPoolItem(false);
            // Non-pool items assume a wearer employment with a wearer and a distribution point;
            // any of these being null throws here.
            uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
            uisi.setWearerConsID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getID());

            if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
                uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint()
                        .getID());
            }

            if (ui.getFinishingMethod() != null) {
                uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            }
            uisi.setExtraFreeItem(((UniqueItemNonPool) ui).isFreeExtraGarment());
        } else {
            // Any item that is not UniqueItemNonPool is cast to UniqueItemPool, so a third subtype
            // would fail with a ClassCastException.
            uisi.setPoolItem(true);
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
                uisi.setWearerConsID(((UniqueItemPool) ui).getDistributionPoint().getID());
            } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPointLink()
                        .getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPointLink().getDescription());
            } else {
                uisi.setWearerConsNumber(-1L);
            }

            if (((UniqueItemPool) ui).getRelatedCustomer() != null) {
                uisi.setRelatedCustomerID(((UniqueItemPool) ui).getRelatedCustomer().getID());
                uisi.setRelatedCustomerNumber(((UniqueItemPool) ui).getRelatedCustomer().getNumber());
                uisi.setRelatedCustomerName(((UniqueItemPool) ui).getRelatedCustomer().getName());
            }
        }
        uisi.setPoolItemValue(ui.getPoolItem());

        // Business unit, plant, product, parent product, size definition, status and stay are
        // dereferenced without null checks and must be present.
        uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());

        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setParentProductCode(ui.getProduct().getParentProduct().getCode());
        DescriptionObject dObjParentDesc = ui.getProduct().getParentProduct().getDescription(session.getCurrentLanguage());
        uisi.setParentProductDescription(dObjParentDesc == null ? "" : dObjParentDesc.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setImageID((ui.getProduct().getImage() == null) ? -1L : ui.getProduct().getImage().getID());

        // The finishing method ID is set again here because the non-pool branch above only covers
        // non-pool items; pool items get it only from this block.
        if (ui.getFinishingMethod() != null) {
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
            dObj = ui.getFinishingMethod().getDescription(session.getCurrentLanguage());
            uisi.setFinishingMethodDescr(dObj == null ? "" : dObj.getDescription());
        }

        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

        uisi.setStayNr(ui.getStay().getStayNr());
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());

        uisi.setFlags(ui.getAllUniqueItemFlags());

        // Defaults to false and becomes true only when both a planned and a last out route exist
        // with the same ID.
        uisi.setEqualOutRoute(false);
        if (ui.getUniqueItemRoute() != null) {
            if (ui.getUniqueItemRoute().getLastInRoute() != null) {
                uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
                uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
                uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());

                if (ui.getUniqueItemRoute().getLastInRoute().getDrivingDay() != null) {
                    uisi.setInRouteDrivingDay((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
                }
            }

            if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
                uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1L : ui
                        .getUniqueItemRoute().getPlannedOutStop().getID());
                uisi.setPlannedOutStopNr(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui
                        .getUniqueItemRoute().getPlannedOutStop().getStopNumber());
                uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());

                if (ui.getUniqueItemRoute().getPlannedOutDate() != null) {
                    // The weekday name is shown only when the planned out date is at most 6 days
                    // from now, so it cannot name two different dates; a later date leaves the day
                    // of week unset while the date itself is still stored.
                    if (ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
                        int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
                        // The day-of-week value is converted from the ABS numbering to the Java
                        // numbering before it is used as an index into dayDesc.
                        dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
                        uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
                    }
                }

                uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
            }

            if (ui.getUniqueItemRoute().getLastOutRoute() != null) {
                uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
                uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1L : ui.getUniqueItemRoute()
                        .getLastOutStop().getID());
                uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
                uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());

                // Unlike the planned date, the last out date has no null check and no 6-day limit;
                // a last out route without a last out date depends on how getABSDayOfWeek handles
                // null.
                int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getLastOutDate());
                dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
                uisi.setOutRouteDayOfWeek(dayDesc[dayNo]);

                if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                    uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui
                            .getUniqueItemRoute().getLastOutRoute().getID());
                }

                // Takes the stop number of the first stop in the last out route, not the stop the
                // item was delivered to; an empty or null stop list leaves it unset.
                if (ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null
                        && ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0) {
                    uisi.setOutRouteStopNr(((RouteStop) ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops()
                            .get(0)).getStopNumber());
                }
            }
        }
        if (outscan) {

            if (ui.getCustomer() != null)
                uisi.setOutScanConfirmWearerChng(ui.getCustomer().isOutscanconfirmwearerchng());

            // With useBatchJob set, the item is cast to UniqueItemNonPool unconditionally, so
            // out-scanning a pool item in batch-job mode throws a ClassCastException.
            if (useBatchJob) {
                // Store department information
                uisi.setBatchJobContentID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().getBatchJobContentID());
                uisi.setClosedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().isClosedBatchJobContent());
                uisi.setReleasedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().isReleasedBatchJobContent());
                uisi.setDepartmentOnAnotherWS(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().getDepartmentOnAnotherWS());

                if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null)
                    uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
            }

            // Loss charge data is read from two sources: the wearer inventory when present, and
            // the fixed item info for every non-pool item.
            if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
                uisi.setLossChargeDate(((UniqueItemNonPool) ui).getWearerInventory().getLossChargeDate());
                InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getWearerInventory().getLossChargeInvoiceLine();
                if (ilp != null) {
                    uisi.setLossChargeInvoicelineID(ilp.getID());
                }
            }
            if (ui instanceof UniqueItemNonPool) {
                // getUniqueItemFixedInfo is not null-checked here, although the reason-code block
                // further down does check it.
                uisi.setLossChargeDateUniqueItem(((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeDate());
                InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeInvoiceLine();
                if (ilp != null) {
                    uisi.setLossChargeUniqueInvoicelineID(ilp.getID());
                }
            }
            // The sorting system string is worked out only for out-scans and is the only step in
            // this method that receives trans.
            calculateSortingSystemString(trans, ui, uisi);
        }

        uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
        uisi.setExpirationDays(ui.getExpirationDays());
        uisi.setWashes(ui.getWashesTotal());
        uisi.setRepairPointers(ui.getAllRepairPointers());

        if (ui.getBusinessUnit() != null)
            uisi.setBusinessUnitID(ui.getBusinessUnit().getID());

        uisi.setDeliveryFromStock(ui.isDeliveryFromStock());

        if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getReasonCode() != null) {
            uisi.setReasonCode(ui.getUniqueItemFixedInfo().getReasonCode().getCode());
            DescriptionObject reasonCodeDescription = ui.getUniqueItemFixedInfo().getReasonCode()
                    .getDescription(session.getCurrentLanguage());
            String reasonCodeDescriptionString = "";
            // Falls back to the reason code's own description when none exists for the session
            // language, while other descriptions fall back to an empty string.
            if (reasonCodeDescription != null)
                reasonCodeDescriptionString = reasonCodeDescription.getDescription();
            else
                reasonCodeDescriptionString = ui.getUniqueItemFixedInfo().getReasonCode().getDescription();
            uisi.setReasonCodeDescription(reasonCodeDescriptionString);
        }
        
        // Both customer-level out-scan options are copied only when a customer is linked;
        // otherwise the info object keeps whatever value it held before.
        if(ui.getCustomer()!= null)
        	uisi.setShowReasonCodeOutscan(ui.getCustomer().isShowReasonCodeOutscan());
    }

	/*
	 * Copies the data of a unique item into the scan info used by the repair scan
	 */
	protected void fromUniqueItemToRepairScanInfo(UniqueItem ui, UniqueItemScanInfo uisi)
	{
		uisi.setId(ui.getID());
		// -1 marks "no label layout" when the customer or its layout is missing.
		if(ui.getCustomer()!=null && ui.getCustomer().getCodeLabelLayout()!=null)
			uisi.setLabelLayoutID(ui.getCustomer().getCodeLabelLayout().getID()); 
		else 
			uisi.setLabelLayoutID(-1L);
		if(ui instanceof UniqueItemNonPool)
		{
			uisi.setPoolItem(false);
			UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool)ui;
			uisi.setLastWearerConsDescription(false);
			if(uniqueItemNonPool.getWearerEmployment()!=null)
			{
				uisi.setWearerConsNumber(uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber());
				uisi.setWearerConsDescription(uniqueItemNonPool.getWearerEmployment().getWearer().getFullName());
				uisi.setCustomerID(uniqueItemNonPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemNonPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemNonPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemNonPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemNonPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemNonPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemNonPool.getDepartment().getDescription());
			}
			else if(uniqueItemNonPool.getLastWearerEmploymentLink()!=null)
			{
				// Marks that the wearer shown is the previous one, since the item has no current
				// wearer employment.
				uisi.setLastWearerConsDescription(true);
				uisi.setWearerConsNumber(uniqueItemNonPool.getLastWearerEmploymentLink().getWearerNumber());
				uisi.setWearerConsDescription(uniqueItemNonPool.getLastWearerEmploymentLink().getWearerName());
				uisi.setCustomerID(uniqueItemNonPool.getLastCustomer().getID());
				uisi.setVariableServices(uniqueItemNonPool.getLastCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemNonPool.getLastCustomer().getNumber());
				uisi.setCustomerName(uniqueItemNonPool.getLastCustomer().getName());
				uisi.setDepartmentID(uniqueItemNonPool.getLastDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemNonPool.getLastDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemNonPool.getLastDepartment().getDescription());
			}
			if(uniqueItemNonPool.getReplacementWorkOrderLine()!=null) 
				uisi.setReplacementWorkOrderID(uniqueItemNonPool.getReplacementWorkOrderLine().getID());
		}
		else
		{
			uisi.setPoolItem(true);
			uisi.setLastWearerConsDescription(false);
			UniqueItemPool uniqueItemPool = (UniqueItemPool)ui;
			if(uniqueItemPool.getDistributionPoint()!=null)
			{
				uisi.setWearerConsNumber(uniqueItemPool.getDistributionPoint().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getDistributionPoint().getDescription());
				uisi.setCustomerID(uniqueItemPool.getCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getDepartment().getDescription());
			}
			else if(uniqueItemPool.getLastDistributionPointLink()!=null)
			{
				uisi.setWearerConsNumber(uniqueItemPool.getLastDistributionPointLink().getDistributionPointNumber());
				uisi.setWearerConsDescription(uniqueItemPool.getLastDistributionPointLink().getDescription());
				uisi.setCustomerID(uniqueItemPool.getLastCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getLastCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getLastCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getLastCustomer().getName());
				uisi.setDepartmentID(uniqueItemPool.getLastDepartment().getID());
				uisi.setDepartmentNumber(uniqueItemPool.getLastDepartment().getNumber());
				uisi.setDepartmentDescription(uniqueItemPool.getLastDepartment().getDescription());
			}
			else if(uniqueItemPool.getRelatedCustomer()!=null){
				// Only a related customer is known, so the wearer or distribution point and the
				// department are filled with 0, -1 or null.
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
				uisi.setCustomerID(uniqueItemPool.getRelatedCustomer().getID());
				uisi.setVariableServices(uniqueItemPool.getRelatedCustomer().getVariableServices());
				uisi.setCustomerNumber(uniqueItemPool.getRelatedCustomer().getNumber());
				uisi.setCustomerName(uniqueItemPool.getRelatedCustomer().getName());
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
			}
			else 
			{
				uisi.setCustomerID(-1);
				uisi.setCustomerNumber(0);
				uisi.setCustomerName(null);
				uisi.setDepartmentID(-1);
				uisi.setDepartmentNumber(0);
				uisi.setDepartmentDescription(null);
				uisi.setWearerConsNumber(0);
				uisi.setWearerConsDescription(null);
			}
			if(uniqueItemPool.getRelatedCustomer()!=null) uisi.setRelatedCustomerID(uniqueItemPool.getRelatedCustomer().getID());
			else uisi.setRelatedCustomerID(-1);
		}
		uisi.setProductID(ui.getProduct().getID());
		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		// A missing description in the session language becomes an empty string rather than null.
		uisi.setProductDescription(dObj==null ? "" : dObj.getDescription());
		uisi.setImageID(ui.getProduct().getImage()==null ? -1 : ui.getProduct().getImage().getID());
		uisi.setProductORPackContentsAllowed(ui.getProduct().getOrPackContentsAllowed()!=0);
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj==null ? "" :  dObj.getDescription());
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj==null ? "" :  dObj.getDescription());
		uisi.setStayChangeDate(ui.getStayChangeDate());
		uisi.setFlags(ui.getAllUniqueItemFlags());
		uisi.setEqualOutRoute(false);
		uisi.setRepairPointers(ui.getAllRepairPointers());
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setCustomerOwned(ui.isCustomerOwned());
		if(ui.getFinishingMethod()!=null)
		{
			uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
			if(ui.getFinishingMethod().getDescription(session.getCurrentLanguage())!=null)
				uisi.setFinishingMethodDescr(ui.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
		}
		// Age is whole weeks: days in circulation before the previous issue plus days since the
		// last issue, divided by 7 with integer division and then made non-negative. Example: 40
		// prior days plus 23 days since issue gives 63 / 7 = 9 weeks.
		uisi.setAgeInWeeks(Math.abs((ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + 
				              ABSUtil.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), new java.sql.Date(System.currentTimeMillis())))/7));
		uisi.setWashes(ui.getWashesTotal());
		if(ui.getUniqueItemRoute()!=null)
		{
			if(ui.getUniqueItemRoute().getLastInRoute()!=null)
			{
				uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
				uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
				uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());
			}
			if(ui.getUniqueItemRoute().getPlannedOutRoute()!=null)
			{
				uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
				uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop()==null ? -1 : ui.getUniqueItemRoute().getPlannedOutStop().getID());
				uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
				uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
				// The day of week is only filled in when the planned out date is at most 6 days
				// from now, so it names a single day within the coming week. A later date leaves
				// the field unset.
				if(ui.getUniqueItemRoute().getPlannedOutDate()!=null && 	
					ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate())<=6)
				{		
					if(ui.getUniqueItemRoute().getPlannedOutDate()!=null)
					{
						int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
						// The day number is converted to the Java day-of-week numbering before it
						// is used, because dayDesc is indexed that way. Skipping this conversion
						// would pick the wrong day name or index out of range.
						dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
						uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
					}
				}
			}
			if(ui.getUniqueItemRoute().getLastOutRoute()!=null)
			{
				uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
				uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop()==null ? -1 : ui.getUniqueItemRoute().getLastOutStop().getID());
				uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
				uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
				// Equal out route only becomes true when both a planned and a last out route exist
				// with the same ID. It was reset to false earlier, so any other case stays false.
				if(ui.getUniqueItemRoute().getPlannedOutRoute()!=null)
					uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID()==ui.getUniqueItemRoute().getLastOutRoute().getID());
			}
		}
		uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
		if(ui.getBusinessUnit()!=null) uisi.setBusinessUnitID(ui.getBusinessUnit().getID());
	}

	public UniqueItem getUniqueItemForPickingScan(Transaction trans, long businessUnitID, String IDCode, long pickListID) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Picking only accepts items whose status code is "10". Any other status rejects the scan.
		if (!uniqueItem.getStatus().getCode().equals("10")) {
			throw new ScanException(res.getString("msgPickListScanNotOnStock"));
		}
		
		// Only the count of modifications is used here. A single placeholder modification with
		// sequence 1 stands in for "has modifications", so the list size is 1 or null, never the
		// real count.
		int noOfModifications = pdUniqueItem.getNumberOfModifications(trans, uniqueItem.getID(), true);
		if(noOfModifications > 0){
			ArrayList uiModifications = new ArrayList();
			UniqueItemModification uim = null;
			
			uim =new UniqueItemModification();
			uim.setSequenceNumber((short) 1);
			uiModifications.add(uim);
			uniqueItem.setAllUniqueItemModifications(uiModifications);
		}
		else{
			uniqueItem.setAllUniqueItemModifications(null);
		}
		boolean hasModifications = uniqueItem.getAllUniqueItemModifications()!=null && uniqueItem.getAllUniqueItemModifications().size()>0;
		// Stock type 3 selects the modified stock and 2 the unmodified stock when looking up the
		// requested pick list line. The item must match the kind the line asks for.
		int stockType = (hasModifications ? 3 : 2); //only modified or not-modified
		
		PickListLine pll = pdPickListLine.getRequestedPickListLineForUniqueItem(trans, pickListID, uniqueItem.getID(), stockType, false);
		boolean isRequested = pll!=null;
		if (!isRequested) {
			throw new ScanException(res.getString("msgPickListScanProductNotRequested"));
		}

		// get uniqueitemfixedinfo for stockroomlocation
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		// -1 means "no stock room location". The line location lookup then runs with -1, and the
		// scan is rejected when that finds nothing.
		long stockRoomLocationID = -1;
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			stockRoomLocationID=uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		}
		
		boolean hasPickListLocation = false;
		PickListLineLocation pllo = null;
		if(pll!=null)
			pllo = pdPickListLineLocation.getUnique(trans, pll.getID(), stockRoomLocationID, false);
		hasPickListLocation = pllo!=null;
		if (!hasPickListLocation) {
			throw new ScanException(res.getString("msgPickListScanNotSameStockLocation") + " " + res.getString("msgScanNotAcccepted"));
		}
		pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
		pdQualityGrade.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
		if (uniqueItem instanceof UniqueItemNonPool) {
			if (((UniqueItemNonPool)uniqueItem).getWearerEmployment()!=null) pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("PickingScan"));
		return uniqueItem;
	}

	
	
	protected UniqueItem getUniqueItemForTreatmentScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true);
		pdStatus.loadInfo(trans, uniqueItem.getStatus());

		// Treatment only accepts status codes "20" and "30". The error shows the status
		// description in the session language, falling back to the raw code when there is none.
		if (!(uniqueItem.getStatus().getCode().equals("20") || uniqueItem.getStatus().getCode().equals("30"))) {
			String statusDesc = uniqueItem.getStatus().getCode();
			if(uniqueItem.getStatus().getDescription(session.getCurrentLanguage())!=null)
				if(uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription()!=null)
					statusDesc = uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
			throw new ScanException(res.getString("msgStatusIs") + " " + statusDesc);
		}
		// A pool item value of 0 is rejected with the "still stock" message. Only items with a
		// non-zero value pass to treatment.
		if(uniqueItem.getPoolItem()==0) throw new ScanException(res.getString("msgItemStillStock"));
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		if (uniqueItem instanceof UniqueItemNonPool) {
			// Unlike the picking scan, there is no null check on wearer employment here. A
			// non-pool item without one reaches loadRelatedInfo with null.
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		} else {
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool)uniqueItem).getDistributionPoint());
			} else {
				if (uniqueItem.getLastDistributionPoint() != null) {
					pdDistributionPoint.loadRelatedInfo(trans, uniqueItem.getLastDistributionPoint());
				}
			}
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		ProductListPerCustomer plpc = null;
		if(uniqueItem.getCustomer()!=null)
		   plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem.getCustomer().getID(), 
				   																	uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
					uniqueItem.getFinishingMethod()==null ? -1 : uniqueItem.getFinishingMethod().getID());
		
		// A customer-specific washing process from the product list for today takes precedence
		// over the product default when present.
		if(plpc!=null && plpc.getWashProcess()!=null) uniqueItem.setWashingProcess(plpc.getWashProcess());
	    else uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
		
		// Pool items always use the product's washing process. This overrides any washing process
		// from the customer's product list chosen just above.
		if(uniqueItem instanceof UniqueItemPool)
			uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
		pdWashingProcess.loadInfo(trans, uniqueItem.getWashingProcess());
		
		if(uniqueItem.getCustomer()!=null)
		{
			// Delivery days are loaded per kind, 2 for garments and 1 for linen, before route
			// determination runs.
			uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 2));
			uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 1));
		}

		// plpc may be null here, when there is no customer or no matching product list entry. The
		// route is then determined without it.
		determineAndFillRoute(trans, uniqueItem, true, new Date(), plpc);
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("TreatmentScan"));
		return uniqueItem;
	}

	/**
	 * fill the unique item object attributes for dismouting
	 * @param isCustomerRelated  indicating where or not the new 
	 *   customerRelated field has to be filled (set to true for
	 *   normal dismouting functionality, set to false for 
	 *   disconnecting uniqueitems from an wearer employment)
	 */
	protected void fillUniqueItemForDismounting(
		UniqueItem uniqueitem,
		WorkOrder workOrder,
		boolean isCustomerRelated) throws ServerArchipelException {
		//fill the unique item attributes
		Timestamp tsCurrentDateTime = new Timestamp(System.currentTimeMillis());
		// Read before the pool marker is cleared further down, because the distribution point
		// handling at the end depends on the original value.
		boolean pool = uniqueitem.getPoolItem() == 1;
		// Previous status and stay are captured before they are overwritten so the history keeps
		// where the item came from.
		uniqueitem.setPrevStatus(uniqueitem.getStatus());
		uniqueitem.setStatus(getStatus("10"));
		uniqueitem.setStatusChangeDate(tsCurrentDateTime);
		uniqueitem.setPrevStay(uniqueitem.getStay());
		uniqueitem.setStayChangeDate(tsCurrentDateTime);
		uniqueitem.setStay(new Stay(AppServer.getInstance().getStayID(
				1,
				10,
				session.getLocale())));
		uniqueitem.setPlannedDeliveryDate(null);
		uniqueitem.setLastInScanDate(null);
		uniqueitem.setLastOutScanDate(null);
		uniqueitem.setLastScanDate(tsCurrentDateTime);
		uniqueitem.setPoolItem(0);
		boolean allowCommonCustomer = false;

		// Common customer relation is allowed only with the BDE or BUSINESSINTELLIGENCE module on
		// the current plant, or for database code AMM.
		allowCommonCustomer =
			AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"BDE")
				|| AppServer.getInstance().hasModule(
					session.getCurrentBusinessUnit().getPlant().getCode(),
					"BUSINESSINTELLIGENCE")|| AppServer.getInstance().getDatabaseCode().equals("AMM");
		// The related customer is recomputed from its relation kind: 0 clears it, 1 takes the work
		// order customer, 2 the debtor, 3 the master account, 4 the common customer when allowed,
		// 5 the other customer; any other value, or kind 4 without permission, keeps the current
		// value.
		if (isCustomerRelated && uniqueitem.getRelatedCustomer() != null) {
			switch (uniqueitem.getRelatedCustomer().getCustomerRelated()) {
				case 0 :
					uniqueitem.setRelatedCustomer(null);
					break;
				case 1 :
					uniqueitem.setRelatedCustomer(workOrder.getCustomer());
					break;
				case 2 :
					uniqueitem.setRelatedCustomer(
						uniqueitem.getCustomer().getDebtor());
					break;
				case 3 :
					uniqueitem.setRelatedCustomer(
						uniqueitem.getCustomer().getMasterAccount());
					break;
				case 4 :
					if (allowCommonCustomer) {
						uniqueitem.setRelatedCustomer(
							uniqueitem.getCustomer().getCommonCustomer());
					}
					break;
				case 5 :
					uniqueitem.setRelatedCustomer(
						uniqueitem.getCustomer().getOtherCustomer());
					break;
				default :
					break;
			}
		}
		uniqueitem.setDeliveryFromStock(false);
		// Pool items remember the distribution point they were dismounted from and are detached
		// from it.
		if (pool && workOrder.getDistributionPoint() != null && uniqueitem instanceof UniqueItemPool )
				{
			((UniqueItemPool) uniqueitem).setLastDistributionPointLink(
				new DistributionPointLink(
					workOrder.getDistributionPoint().getID()));
			((UniqueItemPool) uniqueitem).setDistributionPoint(null);
		}
		
		uniqueitem.setLastWearerEmploymentLink(null);
		// A lease of zero weeks is stored as no lease at all.
		if (uniqueitem.getLeaseWeeks() != null
			&& uniqueitem.getLeaseWeeks().intValue() == 0) {
			uniqueitem.setLeaseWeeks(null);
		}
		uniqueitem.setSubstituteProduct(null);
		uniqueitem.setSubstituteSizeDefinition(null);
		uniqueitem.setSubstituteWorkOrderLine(null);

		// update the business unit (if needed) using the stockroom of the originating unique item
		if (uniqueitem.getProduct().isRecordPassiveStock() &&
			AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID() &&
			(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) &&
			(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom() != null)) {
				uniqueitem.setBusinessUnit(uniqueitem.getUniqueItemFixedInfo().
					getStockRoomLocation().getStockRoom().getManagedByBU());
		} else {
			uniqueitem.setBusinessUnit(session.getCurrentBusinessUnit());
		}

	}

	protected Scan fillScanForDismounting(
		UniqueItem uniqueitem,
		WorkOrder workOrder,
		long transactionTypeID) throws ServerArchipelException {
		//fill scan object attributes
		Scan scan = uniqueitem.makeScan(session.toUserSession(), transactionTypeID);
		scan.setIssueDate(null);
		scan.setDaysLate(0);
		// The customer link is only set when the full chain from distribution point to customer
		// exists; otherwise the scan keeps whatever makeScan filled in.
		if (workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null )
		{
			scan.setCustomerLink(new CustomerLink(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
		}
		scan.setWearerEmploymentLink(null);
		if (workOrder.getDistributionPoint() != null) { scan.setDistributionPointLink(
			new DistributionPointLink(
				workOrder.getDistributionPoint().getID()));
						}
		scan.setReasonCode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
		scan.setQualityGrade(
			uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
		scan.setRoute(null);
		return scan;
	}

	
	protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismounting(Transaction trans
		,
		UniqueItem uniqueitem,
		WorkOrder workOrder,
		BusinessUnit oldBusinessUnit, int normLifeTime)
		throws ServerArchipelException {
		// Null is returned when the item has no customer, so callers must handle a missing history
		// row.
		OutOfCirculationHistory och = null;
		Timestamp tsCurrentDateTime = new Timestamp(System.currentTimeMillis());
		java.sql.Date currentDate =
			new java.sql.Date(System.currentTimeMillis());
		if (uniqueitem.getCustomer() != null) {
			och = new OutOfCirculationHistory();
			och.setProcessBusinessUnit(session.getCurrentBusinessUnit());
			och.setForBusinessUnit(oldBusinessUnit);

			och.setInvoicedBusinessUnit(
				pdProduct.getInvoiceBusinessUnit(
					trans,
					uniqueitem.getCustomer().getID(),
					uniqueitem.getProduct().getID()));
			och.setUniqueItem(uniqueitem);
			och.setOutOfCircDate(tsCurrentDateTime);
			och.setInCircDate(
				uniqueitem.getUniqueItemFixedInfo().getFirstIssueDate());
			och.setReasonCode(
				uniqueitem.getUniqueItemFixedInfo().getReasonCode());
			och.setQuantity(1);
			Calendar calendar = Calendar.getInstance();
			och.setOutOfCircYear(
				ABSUtil.getYearNumberOfWeek(calendar.getTime()));
			
			och.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
			// convert the java day of week into the abs day of week
			och.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
			// Days in circulation are rounded to whole weeks, e.g. 10 days gives 10/7 = 1.43, so 1
			// week, and 11 days gives 1.57, so 2 weeks.
			och.setWeeksInUsePrevIssue(
				(int) ABSUtil.round(
					uniqueitem
						.getUniqueItemFixedInfo()
						.getDaysInCircPrevIssue()
						/ 7.0,
					0));
			och.setWeeksInUseThisIssue(
				(int) ABSUtil.round(
					ABSUtil.getDaysBetween(
						uniqueitem
							.getUniqueItemFixedInfo()
							.getLastIssueDate(),
						currentDate)
						/ 7.0,
					0));
			och.setNormLifeTime(normLifeTime);
			och.setEndDateFullRent(
				uniqueitem.getUniqueItemFixedInfo().getEndDateFullRent());
			// percentages start at 0
			och.setTheoreticalPercentage(0);
			och.setEnteredPercentage(0);
			och.setToBeChargePercentage(0);
			och.setRagReason(null);
			if (workOrder.getDistributionPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint() != null && workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null )
			{
				och.setCustomer(
								new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
			}
			// reasoncode is chargeresidualvalue 
			if (uniqueitem
				.getUniqueItemFixedInfo()
				.getReasonCode()
				.isChargeResidualValue()
				&& (uniqueitem.getCustomer() != null)
						&& uniqueitem.getCustomer().isChargeResidualValue()) {
				och.setStatus(0);
			} else {
				och.setStatus(1);
			}


			och.setWearerEmployment(null);
			och.setDistributionPoint(workOrder.getDistributionPoint());
			och.setInvoiceNumber(0L);
			och.setProduct(uniqueitem.getProduct());
			och.setSizeDefinition(uniqueitem.getSizeDefinition());
			och.setWorkstationCode(session.getWorkstationCode());
			och.setCustomerOwned(uniqueitem.isCustomerOwned());
			och.setCustomerRelated(uniqueitem.getRelatedCustomer() != null);
			och.setQualityGrade(
				uniqueitem.getUniqueItemFixedInfo().getQualityGrade());
			och.setCurrency(null);
			if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
			{
				och.setStockRoom(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
				och.setRowCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode());
				och.setLocationCode(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
			}
			och.setChargeType(1);
			och.setPrimaryID(uniqueitem.getPrimaryID());
			// The packing note ID depends on the customer's returned-to-stock setting: -999 when
			// items go back to stock, -1 otherwise; it stays unset without a customer.
			if (och.getCustomer() != null) {
				och.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, och.getCustomer().getID()));
				if (och.getCustomer().isReturnedToStockItems()) {
					och.setPackingNoteID(-999L);
				}else {
					och.setPackingNoteID(-1L);
				}
			}
		}
		return och;
	}

	 /**
     * fill the out of circulation history for a dismounting scan
     * of an non unique order line item.
     * 
     * @param trans             database connection
     * @param workOrder         input workorder
     * @param workOrderLine     input workorder line to be returned
     * @param normLifeTime      norm life time
     * @param reasonCode        reason code for dismounting
     * @param qualityGradeID    quality grade for dismounted garment
     * @param stockRoomLocation stockroomlocation for dismounted garment
     * @param quantity          quantity to be returned
     */
    protected OutOfCirculationHistory fillOutOfCirculationHistoryForDismountingNU(Transaction trans,
        WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, ReasonCode reasonCode, long qualityGradeID,
        StockRoomLocation stockRoomLocation, int quantity) throws ServerArchipelException
    {
        OutOfCirculationHistory och = null;
        Timestamp tsCurrentDateTime = new Timestamp(System.currentTimeMillis());
        {
            och = new OutOfCirculationHistory();
            och.setProcessBusinessUnit(session.getCurrentBusinessUnit());
            // The business unit the history is kept for is the customer's default unit here,
            // whereas the unique item variant takes the caller's old unit.
            och.setForBusinessUnit((workOrder.getCustomer() != null) ? workOrder.getCustomer().getDefaultBU() : null);

            // The work order customer must be present here; unlike the for-business-unit line
            // above, this call does not check for null.
            och.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, workOrder.getCustomer().getID(),
                workOrderLine.getProduct().getID()));
            och.setUniqueItem(null);
            och.setOutOfCircDate(tsCurrentDateTime);
            och.setInCircDate(null);
            och.setReasonCode(reasonCode);
            och.setQuantity(quantity);
            Calendar calendar = Calendar.getInstance();
            och.setOutOfCircYear(ABSUtil.getYearNumberOfWeek(calendar.getTime()));
            och.setOutOfCircWeek(ABSUtil.getWeekNumber(calendar.getTime()));
            // convert the java day of week into the abs day of week
            och.setOutOfCircDay(ABSUtil.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)));
            // Non-unique lines have no issue history, so usage weeks, first issue date, end of
            // full rent and primary ID stay empty or zero.
            och.setWeeksInUsePrevIssue(0);
            och.setWeeksInUseThisIssue(0);
            och.setNormLifeTime(normLifeTime);
            och.setEndDateFullRent(null);
            // percentages start at 0
            och.setTheoreticalPercentage(0);
            och.setEnteredPercentage(0);
            och.setToBeChargePercentage(0);
            och.setRagReason(null);
            if (workOrder.getDistributionPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint() != null &&
                    workOrder.getDistributionPoint().getDeliveryPoint().getCustomer() != null)
            {
                och.setCustomer(new Customer(workOrder.getDistributionPoint().getDeliveryPoint().getCustomer().getID()));
            }
            // reasoncode is chargeresidualvalue
            if (reasonCode.isChargeResidualValue() && 
                workOrder.getCustomer() != null && 
                workOrder.getCustomer().isChargeResidualValue())
            {
                och.setStatus(0);
            } else
            {
                och.setStatus(1);
            }
            och.setWearerEmployment(null);
            och.setDistributionPoint(workOrder.getDistributionPoint());
            och.setInvoiceNumber(0L);
            och.setProduct(workOrderLine.getProduct());
            och.setSizeDefinition(workOrderLine.getSizeDefinition());
            och.setWorkstationCode(session.getWorkstationCode());
            och.setCustomerOwned(workOrder.isCustomerOwned());
            och.setCustomerRelated(workOrder.isBillToCustomerRelated());
            och.setQualityGrade(new QualityGrade(qualityGradeID));
            och.setCurrency(null);
            // set stockroom location information
            if (stockRoomLocation != null)
            {
                och.setStockRoom(stockRoomLocation.getStockRoom());
                och.setRowCode(stockRoomLocation.getRowCode());
                och.setLocationCode(stockRoomLocation.getLocationCode());
            }
            och.setChargeType(1);
            och.setPrimaryID(null);
            if (och.getCustomer() != null) {
                // Scan settings are loaded for the work order customer but stored on the delivery
                // point customer object, and that object's returned-to-stock setting picks the
                // packing note ID.
                och.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(trans, workOrder.getCustomer().getID()));
                if (och.getCustomer().isReturnedToStockItems())
                {
                    och.setPackingNoteID(-999L);
                } else
                {
                    och.setPackingNoteID(-1L);
                }
            }
        }
        return och;
    }

	public UniqueItem getUniqueItemForInScan(
		Transaction trans,
		UniqueItem ui, ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
		// Overload without business unit or ID code: -1 and an empty code are passed along with
		// the item and log.
		return getUniqueItemForInScan(trans, -1L, "", ui, log, false, null);
	}

	protected UniqueItem getUniqueItemForInScan(
		Transaction trans,
		long businessUnitID,
		String IDCode,
		UniqueItem ui,
		ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
		// The passed item and log are not forwarded; nulls go in their place.
		return getUniqueItemForInScan(trans, businessUnitID, IDCode, null, null, false, null);
	}

    private void checkoutAutomaticFlagReturnToStockDecreaseMaxInv(
        Transaction trans, UniqueItem uniqueItem, 
        WearerInventory uiWearerInventory, boolean considerProcessRun,
        ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        
        // Skipped when a plant process is running and the caller asked for that check, and when
        // the item has no wearer inventory; in both cases no flag is added and nothing is
        // committed.
        if (considerProcessRun == true && plantProcess != null) {
            return;
        }
        if (uiWearerInventory == null) {
            return;
        }

        Flag flagDecreaseMax = getAutomaticFlag(trans, 7);
        // Only non-pool items carry the free extra garment marker; every other item type is
        // treated as not free.
        Boolean uinpFreeExtraItem = (uniqueItem instanceof UniqueItemNonPool) ? Boolean.valueOf(((UniqueItemNonPool) uniqueItem).isFreeExtraGarment()) : Boolean.FALSE;
        // determine to be returned amounts
        if (uiWearerInventory.getQtyToBeReturnedDecreaseMax() > 0 && uinpFreeExtraItem.booleanValue() == false
                || uiWearerInventory.getQtyToBeReturnedDecreaseFree() > 0 && uinpFreeExtraItem.booleanValue() == true)
        {
            // if there is already a flag of replacement, don't add flag again
            boolean flagReplacementExists = pdUniqueItemFlag.existsAutomaticFlagForUnique(trans, 4, uniqueItem.getID());
            // Automatic flag 4 already on the item takes precedence, so the decrease-max flag and
            // the inventory update are both skipped to avoid a double return request.
            if (!flagReplacementExists) {
                // Automatic flag 7 must be configured; without it the scan fails instead of
                // silently dropping the return-to-stock request.
                if (flagDecreaseMax == null) {
                    throw new ScanException(res.getString("msgAutomaticFlagDecreaseMaxInv"));
                }
                UniqueItemFlag uiflag = new UniqueItemFlag(flagDecreaseMax.getID());
                uiflag.setFlagType((short) 1);
                uiflag.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                uiflag.setDbFlag('I');
                ArrayList flags = new ArrayList();
                flags.add(uiflag);
                // The flag store, the inventory decrement and the commit form one unit; a unique
                // constraint clash only logs a warning and rolls the whole unit back, so the
                // inventory is not decremented without its flag.
                try {
                    pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), flags);
                    pdWearerInventory.updateWearerInventoryForOutscan(trans,
                        uiWearerInventory.getID(), false, uinpFreeExtraItem);
                    trans.commit();
                } catch (UniqueConstrainedException e) {
                    writeWarningMessage(
                        uniqueItem.getPrimaryID(),
                        0,
                        log);
                    trans.rollback();
                }
            }

        }
    }

  /**
   * Resolves and validates an item for inscan and loads the data later steps use; throws
   * ScanException when the item is rejected. When plantProcess is set the caller's ui is used
   * instead of a fresh lookup.
   */
  public UniqueItem getUniqueItemForInScan(Transaction trans, long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log, boolean importPoolInscan, Date scanDate) throws ServerArchipelException, ScanException{
    UniqueItem uniqueItem = null;
    int inscanAllowHourInterval = getInscanAllowHourInterval();
    boolean reissueragged = isReissueRaggedItem();
    UniqueORPack uniqueORPack = null;
    DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
    //Get the delyveryPointDetermination
    int deliveryDetermination = getDeliveryDetermination();
    if (plantProcess == null) {
      try {
        if(AppServer.getInstance().isScansExtraloggingEnabled()){
          ExceptionHandlerServer.addToLog("=====================================================================");
          ExceptionHandlerServer.addToLog(" BEFORE getUniqueItemByIDCodeCheckForORBU:  TIME: "+LocalDateTime.now().format(dateFormat));
        }
        
        uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true, false);
        
        if(AppServer.getInstance().isScansExtraloggingEnabled()){
          ExceptionHandlerServer.addToLog(" AFTER getUniqueItemByIDCodeCheckForORBU: "+uniqueItem.getPrimaryID()+
                                            " TIME: "+LocalDateTime.now().format(dateFormat));
        }
        
      }
      catch (ServerArchipelException e) {
        // For a pool import inscan the lookup error is rethrown unchanged, with no recovery or
        // reissue marking.
        if (!importPoolInscan) {
          // An item of a connected business unit is not scanned in here: a scan with transaction
          // type "98" is recorded and committed, then the original exception is still thrown.
          if(e.getMessage().indexOf(res.getString("msgConnectedBU"))>=0){
            long id = pdUniqueItem.getUniqueItemID(trans, IDCode, false);
            uniqueItem = new UniqueItemPool(id);
            pdUniqueItem.loadInfo(trans, uniqueItem);
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(trans, uif);
            uniqueItem.setUniqueItemFixedInfo(uif);
            UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
            // A route that cannot be loaded is not fatal; the item is stored without a route and
            // the scan gets no route.
            try {
              pdUniqueItemRoute.loadInfo(trans, uir, false);
              uniqueItem.setUniqueItemRoute(uir);
              if (uir.getLastInRoute() != null) {
                pdRoute.loadInfo(trans, uir.getLastInRoute());
              }
            }
            catch (Exception e2) {
              uniqueItem.setUniqueItemRoute(null);
            }
            uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
            pdUniqueItem.storeInfo(trans, uniqueItem);
            long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U",-1L);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("98", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setIssueDate(new java.sql.Date(System.currentTimeMillis()));
            scan.setDaysLate(0);
            if(uniqueItem.getUniqueItemRoute()!=null)
              scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
            pdScan.create(trans,scan);
            pdWebServiceTransaction.updateScanID(trans,webServiceTransactionID,scan.getID());
            // This commits the transaction before the rethrow below, so these writes persist even
            // though the inscan itself fails.
            trans.commit();
          }
          if(reissueragged){
            if(e.getMessage().indexOf(res.getString("msgItemIsRag"))>=0){
              RaggedItem rag = pdRaggedItem.getRaggedItem(trans, IDCode, businessUnitID);
              if(rag != null){
                currentRaggedItem = rag;
                if(rag.getRagReason().isAllowReIssue()){
                  // Appending "reissue" to the original message lets a caller tell a reissuable
                  // ragged item from a plain rejection; currentRaggedItem keeps the rag for that
                  // follow-up.
                  e.setOriginalMessage(e.getOriginalMessage().concat("reissue"));
                }
              }
            }
          }
        }
        // Every caught lookup error is rethrown, so past this point uniqueItem is never null.
        throw e;
      }
    }
    else
      uniqueItem = ui;
    if (uniqueItem instanceof UniqueItemNonPool) {
      String freeExtra = null;
      try {
        freeExtra = (String) HelperService.getObjectByCode(trans,
          "UNIQUEITEMNONPOOL", "FREEEXTRAGARMENT", 1, new String[] {"UNIQUEITEM_ID"}, new Object[] {Long.valueOf(uniqueItem.getID())});
      }
      catch (ExhaustedResultSetException e) {
        // No FREEEXTRAGARMENT row counts as "N", so the item is not a free extra garment.
        freeExtra = "N";
      }
      ( (UniqueItemNonPool) uniqueItem).setFreeExtraGarment("Y".equals(freeExtra));
    }

    // Check item
    if ( (importPoolInscan) && (uniqueItem.getPoolItem() != 1)) {
      throw new ScanException(res.getString("msgScan_not_accepted2"));
    }
    pdStatus.loadInfo(trans, uniqueItem.getStatus());
    // Only statuses "20", "30" and "70" may be scanned in, except packs (pool item 3), whose
    // statuses are checked in the pack block below.
    if (!(uniqueItem.getStatus().equals(getStatus("20"))) && !(uniqueItem.getStatus().equals(getStatus("30"))) &&
        !(uniqueItem.getStatus().equals(getStatus("70"))) && (uniqueItem.getPoolItem() != 3)) {
      throw new ScanException(res.getString("msgItem_is_not_in"));
    }
    pdStay.loadInfo(trans, uniqueItem.getStay());
    long ragStatusID = AppServer.getInstance().getStatusID("UI","40",session.getLocale());
    // A rag reissue applies only when the previous status is the "40" status of type "UI"; it then
    // skips the repeat-inscan and already-in checks below.
    boolean reissueRag = (uniqueItem.getPrevStatus()!=null && uniqueItem.getPrevStatus().getID()== ragStatusID)?reissue:false;

    // Reject a new inscan of the item within the allowed hour interval after its last inscan
    if (!reissueRag && uniqueItem.getStay().getStayNr() == 30 && uniqueItem.getLastInScanDate() != null) {
      if (scanDate == null) {
        scanDate = new Date();
      }
      // For example, with an interval of 4 and a last inscan 3 hours before scanDate, the scan is
      // rejected. A null scanDate is measured against now.
      if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate) < inscanAllowHourInterval) {
        throw new ScanException(res.getString("msgID_Code_was_scanned") +
                                inscanAllowHourInterval + res.getString("msghours_before_"));
      }
    }

    // Pack inscan
    if (uniqueItem.getPoolItem() == 3) {
      // A pack in status "50" must have a distribution point, else it was used but never
      // delivered.
      if (uniqueItem.getStatus().getCode().equals("50") && ( (UniqueItemPool) uniqueItem).getDistributionPoint() == null) {
        throw new ScanException(res.getString("msgPackIsUsedButNotDelivered"));
      }
      if (uniqueItem.getStatus().getCode().equals("30")) {
        ScanException se = new ScanException(res.getString("msgPack") + " " + uniqueItem.getPrimaryID() + " " +
                                             res.getString("msgHasStatus") + " " + (uniqueItem.getStatus().getDescription(session.getCurrentLanguage()) != null ? uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription() : ""));
        // Box number -999 marks this exception as a pack already in status "30".
        se.setBoxNumber( -999);
        throw se;
      }
      if (!uniqueItem.getStatus().getCode().equals("40") && !uniqueItem.getStatus().getCode().equals("50")) {
          ScanException se = new ScanException(res.getString("msgPack") + " " + uniqueItem.getPrimaryID() + " " +
                                             res.getString("msgHasStatus") + " " + (uniqueItem.getStatus().getDescription(session.getCurrentLanguage()) != null ? uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription() : ""));
          throw se;

      }
      if (uniqueItem.getStay().getStayNr() == 50) {
        throw new ScanException(res.getString("msgPackAlreadyScannedIn"));
      }
    }
    // End pack inscan

    // check the stay as well
    if (uniqueItem instanceof UniqueItemPool) {
      if (uniqueItem.getPrevStay() != null) {
        pdStay.loadInfo(trans, uniqueItem.getPrevStay());
      }
      // A pool item without a distribution point already in stay 30 is a double inscan, unless it
      // came from stay 35.
      if (!reissueRag && ( (UniqueItemPool) uniqueItem).getDistributionPoint() == null && uniqueItem.getStay().getStayNr() == 30 && (uniqueItem.getPrevStay() == null || uniqueItem
          .getPrevStay().getStayNr() != 35)) {
        throw new ScanException(res.getString("msgAlreadyScanIn"));
      }
      if ( ( (UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
        pdDistributionPoint.loadRelatedInfo(trans, ( (UniqueItemPool) uniqueItem).getDistributionPoint());
      }
    }
    else if (uniqueItem instanceof UniqueItemNonPool) {
      pdWearerEmployment.loadRelatedInfo(trans, ( (UniqueItemNonPool) uniqueItem).getWearerEmployment());
    }
    if (useBatchJob && useWsp && uniqueItem instanceof UniqueItemNonPool) {
      // A free batch job not bound to a workstation is tried first; the workstation's own one is
      // tried only when none is found and the session has none. An existing session batch job is
      // kept when both lookups return null.
      BatchJob bj = pdBatchJob.getFirstFreeBatchJob(trans, plantDepID, -1L);
      if (bj != null) {
        session.setCurrentBatchJob(bj);
      }
      if(bj == null && session.getCurrentBatchJob() ==null){
        bj = pdBatchJob.getFirstFreeBatchJob(trans, plantDepID, session.getWorkstation().getID());
        session.setCurrentBatchJob(bj);
      }
      if (session.getCurrentBatchJob() == null) {
        throw new ScanException(res.getString("msgNoBatchFound"));
      }
    }

    //check the plantdepartment of the customer/dept which is the same as the plantdepartment of the openend batchjob
    // plantdepartment should now be the same for the uniqueitem and the batch
    if (useBatchJob && uniqueItem instanceof UniqueItemNonPool && session.getCurrentBatchJob() != null) {
        PlantDepartment pd = session.getCurrentBatchJob().getPlantDepartment();
        Department dep = ( (UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
        // if department has a plantdepartment that is not the same as the plantdepartment of the batchjob
        if (dep.getPlantDepartment() != null && dep.getPlantDepartment().getID() != pd.getID()) {
          pdPlantDepartment.loadInfo(trans, dep.getPlantDepartment());
          throw new ScanException(res.getString("msgItemPlantDepartmentProcess") +
                                  " " + dep.getPlantDepartment().getCode() + " " +
                                  dep.getPlantDepartment().getDescription());
        }
        // if department has no plantdepartment, the customer's plantdepartment must be the same as the one of the batchjob
        else if (dep.getPlantDepartment() == null && dep.getCustomer().getPlantDepartment() != null &&
                 dep.getCustomer().getPlantDepartment().getID() != pd.getID()) {
          pdPlantDepartment.loadInfo(trans, dep.getCustomer().getPlantDepartment());
          throw new ScanException(res.getString("msgItemPlantDepartmentProcess") +
                                  " " + dep.getCustomer().getPlantDepartment().getCode() + " " +
                                  dep.getCustomer().getPlantDepartment().getDescription());
        }
        // if neither the department or customer has a plantdepartment set.
        else if (dep.getPlantDepartment() == null && dep.getCustomer().getPlantDepartment() == null) {
          throw new ScanException(res
                                  .getString("msgPlantDepartmentNotSet"));
        }
    }



    WearerInventory wi = null;
    if (uniqueItem instanceof UniqueItemNonPool) {
      // Without a finishing method, 0 is passed as its ID.
      wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
        ( (UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(),
        uniqueItem.getProduct().getID(),
        uniqueItem.getSizeDefinition().getID(),
        uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID());
    }
    checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem,
        wi, true, log);

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" BEFORE GET CUSTOMER DELIVERY DAYS:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    // load the default business unit, the delivery days and the batch sorting of the customer
    if(uniqueItem.getCustomer()!=null){
      uniqueItem.getCustomer().setDefaultBU(
        new BusinessUnit(HelperService.getIDByCode(trans,"CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
      uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans,uniqueItem.getCustomer().getID(),2));
      uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans,uniqueItem.getCustomer().getID(),1));
      // The value is kept as an int setting; 0 means the customer is not set for garment batch
      // sorting, as the scan mode checks below use it.
      uniqueItem.getCustomer().setGarmentBatchSorting((int)HelperService.getIDByCode(trans,"CUSTOMER", "CUSTOMER_ID", "GARMENTBATCHSORTING", Long.valueOf(uniqueItem.getCustomer().getID())));

    }

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" AFTER GET CUSTOMER DELIVERY DAYS:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    pdProduct.loadInfo(trans, uniqueItem.getProduct());
    pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" BEFORE DETERMINE PLPC:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    Product p = new Product();
    // This assumes the product always has a parent product; a null parent would throw here.
    p = pdProduct.getProductMinimalInfo(trans, uniqueItem.getProduct().getParentProduct().getID());
    uniqueItem.getProduct().setParentProduct(p);
    ProductListPerCustomer plpc = null;
    if(uniqueItem.getCustomer()!=null){
      if(uniqueItem.getPoolItem() == 3){
        long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
        // Packs use the product list looked up by product, size and finishing method, with -1 for
        // no finishing method; other items use the per-item lookup. Both use m_inscanDate, or
        // today when it is not set.
        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
            m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis()),
            uniqueItem.getCustomer().getID(),
            uniqueItem.getProduct().getID(),
            uniqueItem.getSizeDefinition().getID(),
            finishingMethodID);
      }
      else{
        plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans,
        m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis()),uniqueItem, -1, false,true);
      }

      uniqueItem.setPlpc(plpc);
      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" AFTER DETERMINE PLPC:  TIME: "+LocalDateTime.now().format(dateFormat));
      }

      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" BEFORE getProcessingBUByProductGroup+LOAD:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
      if(uniqueItem.getPoolItem() == 3){
        // A pack's business unit is replaced by the processing unit of its product group for this
        // customer, so the plant lookup below uses that unit.
        BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans,uniqueItem.getProduct().getID(),uniqueItem.getCustomer().getID());
        pdBusinessUnit.load(trans,bu);
        uniqueItem.setBusinessUnit(bu);
      }

      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" AFTER getProcessingBUByProductGroup+LOAD:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
    }
    // The washing process is taken in order from the customer's product list, then the plant's
    // product settings when multi-plant settings are used, then the product itself.
    if(plpc != null && plpc.getWashProcess() != null)
      uniqueItem.setWashingProcess(plpc.getWashProcess());
    else{
      // uniqueItem.getBusinessUnit() must be set with a plant here even when there is no customer.
      PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(trans,uniqueItem.getProduct().getID(),uniqueItem.getBusinessUnit().getPlant().getID());
      if(useMultiPlantSetting && pps != null && pps.getWashProcess() != null)
        uniqueItem.setWashingProcess(pps.getWashProcess());
      else
        uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
    }
    if(plpc != null && plpc.getDelayedEvenExchange() != 0)
      uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
    pdWashingProcess.loadInfo(trans, uniqueItem.getWashingProcess());

    // get image of model if necessary
    if (plantProcess == null) {
      if (uniqueItem.getProduct().getImage() == null && uniqueItem.getProduct().isModel()) {
        pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
        // A model without its own image shows the image of its parent product.
        uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
      }
    }


    // use the inscan date, or the current date when it is not set
    scanDate = m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis());

    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" BEFORE determineAndFillRoute/determineDeliveryDateInscan:  TIME: "+LocalDateTime.now().format(dateFormat));
    }

    // uniqueORPack is always null here, so the route or delivery date is always determined. A
    // deliveryDetermination other than 0 or 1 fills neither.
    if ( uniqueORPack == null ||
        !uniqueItem.getStatus().getCode().equals("20") && !uniqueItem.getStatus().getCode().equals("30")
        ) {
      if(deliveryDetermination == 0)
        determineAndFillRoute(trans, uniqueItem, importPoolInscan, scanDate, plpc);
      else if(deliveryDetermination == 1)
        determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
    }
    if(AppServer.getInstance().isScansExtraloggingEnabled()){
      ExceptionHandlerServer.addToLog(" AFTER determineAndFillRoute/determineDeliveryDateInscan:  TIME: "+LocalDateTime.now().format(dateFormat));
    }
    if(plantProcess == null && ! importPoolInscan){
      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" BEFORE buildFlagsList:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
      buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("InScan"));
      if(AppServer.getInstance().isScansExtraloggingEnabled()){
        ExceptionHandlerServer.addToLog(" AFTER buildFlagsList:  TIME: "+LocalDateTime.now().format(dateFormat));
      }
    }

    // a customer set for garment batch sorting is only accepted in the batch sorting scan mode
    if (scanMode != BATCH_MODE_GARMENTSORT &&uniqueItem.getCustomer()!= null && uniqueItem.getCustomer().getGarmentBatchSorting()!=0 && uniqueItem instanceof UniqueItemNonPool) {
        throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
    }


    // Scan mode 2 casts the item to UniqueItemNonPool before checking for a pool item, so a pool
    // item here fails on the cast instead of with msgUniqueItemPool. The current garment batch
    // must be set.
    if (scanMode == BATCH_MODE_GARMENTSORT){
      // check whether the item is already scanned in for a batch and find or create its box in the current batch

      if(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint()!=null)
      pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());

      //check if unique item is already scanned in this batch

      int box = pdGarmentBatchScan.isUniqueItemScannedIn(trans, currentGarmentBatch.getID(), uniqueItem.getID(), 0);
      // A box number above 0 means the item is already in this batch; the box goes with the
      // exception so the caller can show it.
      if (box > 0) {
        ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn"));
        se.setBoxNumber(box);
        throw se;
      }

      //check if unique item is already scanned in another batch
      int batchNum = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(trans, currentGarmentBatch.getID(), uniqueItem.getID());
      if (batchNum > 0)
        throw new ScanException(res.getString("msgGarmentScannedInOtherBatch1") +
                                " " + batchNum + " " +
                                res.getString("msgGarmentScannedInOtherBatch3"));

      // the customer must be set for garment batch sorting
      if(uniqueItem.getCustomer()!=null && uniqueItem.getCustomer().getGarmentBatchSorting() == 0)
        throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));

      if(uniqueItem.getPoolItem() == 1)
        throw new ScanException(res.getString("msgUniqueItemPool"));

      // find the box of the current batch for the customer and the sort string of the item
      String sortingString = getSortStringForUI( (UniqueItemNonPool)uniqueItem );
      if (sortingString != null) {
        // Boxes are matched on batch, customer and sort string; the first match is reused.
        ArrayList boxes = new ArrayList();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("garmentbatch", 1, Long.valueOf(currentGarmentBatch.getID()), 9);
        sc.addCondition("customer", 1, Long.valueOf(uniqueItem.getCustomer().getID()), 9);
        sc.addCondition("sortString", 1, sortingString, 9);
        boxes = pdGarmentBatchSort.getCollection(sc);
        if (boxes.size() == 0) {

          //							if there is no box yet and the maximum number of boxes has been reached, throw exception,
          //							else create a new garment batch sort which links to this garment batch
          int noOfBoxes = pdGarmentBatch.getNumberOfBoxesInBatch(trans, currentGarmentBatch.getID());
          // A missing or unreadable MAXGARMENTBATCHSORT counts as 0, so no new box can be created.
          int maxGarmentBatchSort = 0;
          try {
           maxGarmentBatchSort = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant() , "MAXGARMENTBATCHSORT");
          }
          catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting MAXGARMENTBATCHSORT");
            maxGarmentBatchSort = 0;
          }
          // For example, a maximum of 10 with 10 boxes already in the batch rejects the scan.
          if (noOfBoxes >= maxGarmentBatchSort)
            throw new ScanException(res.getString("msgMaxNumberOfBoxesReached"));

          // ID -1 marks a new box that is only set on the batch here and not stored by this
          // method.
          GarmentBatchSort gbs = new GarmentBatchSort( -1L);
          gbs.setGarmentBatch(currentGarmentBatch);
          gbs.setCustomerLink(new CustomerLink( ( (UniqueItemNonPool) uniqueItem).getCustomer().getID()));
          gbs.setSortString(sortingString);
          gbs.setGarmentBatchSorting( ( (UniqueItemNonPool) uniqueItem).getCustomer().getGarmentBatchSorting());
          currentGarmentBatch.setCurrentGarmentBatchSort(gbs);

        }
        else {
          //							use the existing box of the current garment batch
          currentGarmentBatch.setCurrentGarmentBatchSort( (GarmentBatchSort) boxes.get(0));
        }
      }
      else {
          
        throw new ScanException("SortingString for item can not be determined!");
      }
    }

    return uniqueItem;
  }

	/**
	 * easy overload if unique item is already known
	 */
	public UniqueItem getUniqueItemForOutScan( final Transaction trans, final UniqueItem ui, ScheduledProcessLogFile log )
            throws ServerArchipelException, ScanException
	{
		// ui must not be null, nor its business unit; its ID and primary ID are read from it and
		// the item itself is passed on.
		return getUniqueItemForOutScan(
                        trans,
			ui.getBusinessUnit().getID(),
			ui.getPrimaryID(),
			ui, log);
	}

	
	
	/**
	 * Used when UniqueItem not known for incomming or outgoing scan
	 */
	protected UniqueItem getUniqueItemForOutScan(final Transaction trans, final long businessUnitID, final String IDCode) 
            throws ServerArchipelException, ScanException
	{
        		
             // No known item and no log are passed here, only the business unit and ID code.
             return getUniqueItemForOutScan(
			trans, businessUnitID, IDCode, null, null);
		
	}

    /**
     * Loads and checks a unique item for out scan. When plantProcess is null, the item is looked
     * up by IDCode and ui is ignored. Otherwise ui is used as given, and most rejections become
     * warnings written to log. Returns the item with its route, sorting, flag and batch data
     * loaded.
     */
    protected UniqueItem getUniqueItemForOutScan(Transaction trans, long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        char countWashesAt = getCountWashesAt();

        // Scanning by route applies only when plantProcess is null. Within a plant process the
        // outgoing route is never calculated.
        boolean scanByRoute = (plantProcess == null ? isScanByRoute() : false);

        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-YYYY HH:mm:ss.SSS");
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        UniqueItem uniqueItem;
        if (plantProcess == null) {
            // Only this branch loads the fixed info. An item passed in through ui must already
            // carry whatever fixed info the caller needs.
            uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), true);
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(trans, uif);
            uniqueItem.setUniqueItemFixedInfo(uif);
        } else {
            uniqueItem = ui;
        }

        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        //item must have status 20 or 30
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            if (uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            } else {
                throw new ScanException(res.getString("msgItem_is_not_in"));
            }
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());

        //recently out scanned check
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20) {
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan route info start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
            pdUniqueItem.loadInfo(trans, uniqueItem);
            pdBusinessUnit.loadInfo(trans, uniqueItem.getBusinessUnit());
            //load UniqueItemRoute, if any
            UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
            // A failure while loading the route is swallowed and the route is cleared. The
            // rejection message then has no route text but is still raised.
            try {
                pdUniqueItemRoute.loadInfo(trans, uir, false);
                if (uir.getLastOutRoute() != null)
                    pdRoute.loadInfo(trans, uir.getLastOutRoute());
                uniqueItem.setUniqueItemRoute(uir);
            } catch (Exception routeException) {
                uniqueItem.setUniqueItemRoute(null);
            }

            //load route info
            UniqueItemScanInfo routeScanInfo = new UniqueItemScanInfo();
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                routeScanInfo.setOutRouteID(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
                routeScanInfo.setOutStopID(uniqueItem.getUniqueItemRoute().getLastOutStop() == null ? -1 : uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
                routeScanInfo.setOutRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                routeScanInfo.setOutRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
                routeScanInfo.setOutRouteDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
            }

            // An item without an out route (ID 0, or -1) has no route, which leaves routeInfo empty.
            Route outgoneRoute = (routeScanInfo.getOutRouteID() <= 0 ? null : new Route(routeScanInfo.getOutRouteID()));
            if (outgoneRoute != null) {
                outgoneRoute.setRouteNumber(routeScanInfo.getOutRouteNumber());
                outgoneRoute.setDescription(routeScanInfo.getOutRouteDescription());
            }

            String routeInfo = "";
            if (outgoneRoute != null)
                routeInfo = outgoneRoute.getRouteNumber() + " " + outgoneRoute.getDescription();

            String boxMessage = null;
            int boxNo = 0;
            // In garment batch mode, if the item is already in a box of the current batch, the box
            // number goes into both the message and the exception.
            if (scanMode == BATCH_MODE_GARMENTSORT) {
                int box = pdGarmentBatchScan.isUniqueItemScannedIn(trans, this.currentGarmentBatch.getID(), uniqueItem.getID(), 1);
                if (box > 0) {
                    boxMessage = res.getString("msgScan_not_accepted5") + " " + box + ".";
                    boxNo = box;
                }
            }
            // The exception is built before the hour test so that sorting details can be attached
            // to it. It is thrown only if that test fails.
            ScanException exception = new ScanException((boxMessage == null ? "" : boxMessage) + " " + res.getString("msgID_Code_was_scanned") + " " +
                    outscanAllowHourInterval + " " + res.getString("msghours_before_") + "\n" + routeInfo);
            exception.setBoxNumber(boxNo);

            //tries to establish the suggested box for sorting, but ONLY when NOT in pallet scanner
            if (plantProcess == null && uniqueItem.getPoolItem() == 2) {
                UniqueItemScanInfo uisi = null;
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

                WearerInventory wi = null;
                if (uniqueItem instanceof UniqueItemNonPool) {
                    wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                    if (wi != null)
                        ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
                }

                pdProduct.loadInfo(trans, uniqueItem.getProduct());
                pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                // the item was loaded again above: its status, stay and parent product are read for the screen
                pdStatus.loadInfo(trans, uniqueItem.getStatus());
                pdStay.loadInfo(trans, uniqueItem.getStay());
                uniqueItem.getProduct().setParentProduct(pdProduct.getProductMinimalInfo(trans, uniqueItem.getProduct().getParentProduct().getID()));

                uisi = new UniqueItemScanInfo();
                this.fromUniqueItemToScanInfo(trans, uniqueItem, uisi, true);
                this.setSortingInfo(trans, uniqueItem, uisi, businessUnitID);
                // The size definition is loaded only when its code is missing, so that the sticker
                // size code below is filled.
                if (uniqueItem.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getCode() == null) {
                    pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
                }

                if (uniqueItem.getSizeDefinition() != null) {
                    uisi.setSizeCodeCrSticker(uniqueItem.getSizeDefinition().getCode());
                    if (uniqueItem.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null)
                        uisi.setSizeDescription(uniqueItem.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
                }

                exception.setUiScanInfo(uisi);
                exception.setHoursIntervalException(true);

                // calculate the sorting string for each item if digisort system itself
                if (this.isUseDigisort() && pdWorkstation.isSortingSystemAtached(this.session.getWorkstation().getID())) {
                    if (uniqueItem.getCustomer().getOutScanSort() > 1) {
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null) {
                            pdLocker.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                        }
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null) {
                            pdGarmentDispenser.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
                        }
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null) {
                            pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
                        }
                    }
                    if (this.useBatchJob && session.getCurrentBatchJob() != null) {
                        buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScanSortBatch"));
                    } else {
                        buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
                    }
                    this.calculateSortingSystemString(trans, uniqueItem, uisi);
                    exception.setSortingString(uisi.getSortingSystemString());
                }
            }

            // Whole hours since the last out scan are compared with the allowed interval. For
            // example, with an interval of 24 and a last out scan 5 hours ago, 5 < 24 and the item
            // is rejected. After 24 or more hours it passes.
            if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
                throw exception;
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan route info end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        }

        // In a normal scan only pool-item value 2 may be scanned out. Values 1, 0 and 3 each
        // append their own reason to the message. A plant process instead loads non-pool details,
        // and the casts that follow assume a non-pool item.
        if (plantProcess == null) {
            if (uniqueItem.getPoolItem() != 2) {
                String message = res.getString("msgScan_not_accepted0") + "\n";
                if (uniqueItem.getPoolItem() == 1)
                    message = message.concat(res.getString("msgScan_not_accepted"));
                else if (uniqueItem.getPoolItem() == 0)
                    message = message.concat(res.getString("msgItem_is_stock"));
                else if (uniqueItem.getPoolItem() == 3)
                    message = message.concat(res.getString("msgORPack"));
                throw new ScanException(message);
            }
        } else {
            pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
        }

        pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

        // In batch-job mode the department's plant department takes precedence over the
        // customer's. The item is rejected if the one that applies differs from the session's
        // plant department, or if neither is set.
        if ((this.useBatchJob) && (session.getCurrentBatchJob() != null)) {
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan batchJob start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
            Department dep = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();

            if ((dep.getPlantDepartment() != null) && (dep.getPlantDepartment().getID() != session.getCurrentPlantDepartmentID())) {
                pdPlantDepartment.loadInfo(trans, dep.getPlantDepartment());
                throw new ScanException(res.getString("msgItemPlantDepartmentProcess") + " " + dep.getPlantDepartment().getCode() + " " +
                        dep.getPlantDepartment().getDescription());
            }
            if ((dep.getPlantDepartment() == null) && (dep.getCustomer().getPlantDepartment() != null) && (dep.getCustomer().getPlantDepartment().getID() != session.getCurrentPlantDepartmentID())) {
                pdPlantDepartment.loadInfo(trans, dep.getCustomer().getPlantDepartment());
                throw new ScanException(res.getString("msgItemPlantDepartmentProcess") + " " + dep.getCustomer().getPlantDepartment().getCode() + " " +
                        dep.getCustomer().getPlantDepartment().getDescription());
            }
            if ((dep.getPlantDepartment() == null) && (dep.getCustomer().getPlantDepartment() == null)) {
                throw new ScanException(res.getString("msgPlantDepartmentNotSet"));
            }
            // Finds the batch job content for this batch job and department. If there is no row,
            // the content ID is set to 0, and the department records the other workstation using
            // it, if there is one.
            try {
                long id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", session.getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID", dep.getID());
                dep.setBatchJobContentID(id);
                BatchJobContent bjc = new BatchJobContent(id);
                pdBatchJobContent.loadInfo(trans, bjc);
                // Content status 4 marks the department's content as closed and status 3 as
                // released.
                if (bjc.getStatus() == 4) {
                    dep.setClosedBatchJobContent(true);
                }
                if (bjc.getStatus() == 3) {
                    dep.setReleasedBatchJobContent(true);
                }
            } catch (ExhaustedResultSetException e) {
                String ws = pdBatchJobContent.useAtAnotherWorkstation(trans, dep.getID());
                if (ws != null) {
                    dep.setDepartmentOnAnotherWS(ws);
                }
                dep.setBatchJobContentID(0L);
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan batchJob end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        }
        //load sorting related info if not in pallet scanner
        if (plantProcess == null && uniqueItem.getCustomer() != null) {
            // These loads are needed only when the customer sorts out scans at a level above 1,
            // and only outside a plant process.
            if (uniqueItem.getCustomer().getOutScanSort() > 1) {
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null) {
                    pdLocker.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                }
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
                }
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null) {
                    pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
                }
                if (uniqueItem.getCustomer().getServiceTeam() != null) {
                    pdServiceTeam.loadInfo(trans, uniqueItem.getCustomer().getServiceTeam());
                }
                if (uniqueItem.getFinishingMethod() != null) {
                    pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                }
            }
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan flag start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));

        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool) {
            // When the item has a substitute product, inventory is looked up by the substitute
            // product and size instead of its own. The finishing method is the same in both cases.
            if (uniqueItem.getSubstituteProduct() == null) {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
            } else {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getSubstituteProduct().getID(),
                        uniqueItem.getSubstituteSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
            }
            if (wi != null)
                ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
        }

        // Automatic flags are fetched by type. The return-to-stock and decrease-max check runs
        // before the item's flags are loaded, so any flag it sets is seen by the checks below.
        Flag flagReplacement = this.getAutomaticFlag(trans, 4);
        Flag flagSubstitute = this.getAutomaticFlag(trans, 12);
        Flag flagDecreaseMax = this.getAutomaticFlag(trans, 7);
        this.checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, log);

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
        // The replacement and decrease-max flags block the scan only when a wearer inventory was
        // found. The substitute flag blocks it regardless. Within a plant process each one writes
        // a warning instead of throwing.
        if (wi != null) {
            if (flagReplacement != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagReplacement.getID()))) {
                if (plantProcess == null) {
                    throw new ScanException(res.getString("msgScanNotAcceptedReplWI"));
                } else {
                    writeWarningMessage(uniqueItem.getPrimaryID(), 1, log);
                }
            }
            if (flagDecreaseMax != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagDecreaseMax.getID()))) {
                if (plantProcess == null) {
                    throw new ScanException(res.getString("msgScanNotAcceptedDecreaseMaxInv"));
                } else {
                    writeWarningMessage(uniqueItem.getPrimaryID(), 0, log);
                }
            }
        }
        if (flagSubstitute != null && allFlags.contains(new UniqueItemFlag(flagSubstitute.getID()))) {
            if (plantProcess == null) {
                throw new ScanException(res.getString("msgScanNotAcceptedSubstitute"));
            } else {
                writeWarningMessage(uniqueItem.getPrimaryID(), 2, log);
            }
        }

        Flag flagAutoDecreaseMax = this.getAutomaticFlag(trans, 16);
        if (flagAutoDecreaseMax != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagAutoDecreaseMax.getID()))) {
            if (plantProcess == null) {
                throw new ScanException(res.getString("msgScanNotAcceptedDecreaseMaxInv"));
            } else {
                writeWarningMessage(uniqueItem.getPrimaryID(), 0, log);
            }
        }

        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan flag end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));


        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        // The parent product is replaced with a freshly loaded minimal version by ID.
        Product p = pdProduct.getProductMinimalInfo(trans, uniqueItem.getProduct().getParentProduct().getID());
        uniqueItem.getProduct().setParentProduct(p);

        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());

        int maxWashes = this.getMaxWashes(trans, uniqueItem, null);
        // Wash limits apply only when the treatment check is 0, and a maxWashes of 0 means no
        // limit. Counting this scan as one more wash, an item with maxWashes 50 and washesTotal 50
        // is rejected because 50 < 51.
        if (this.getUseTreatmentCheck() == 0) {
            if ((countWashesAt == 'O' ||
                    (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20))
                    && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
            if (countWashesAt != 'O' && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal()) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
            if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan calculate outgoing route start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        if (scanByRoute) {
            this.calculateOutgoingRoute(trans, uniqueItem);
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan calculate outgoing route end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        if (plantProcess == null) {
            if ((this.useBatchJob) && (session.getCurrentBatchJob() != null)) {
                buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScanSortBatch"));
            } else {
                buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
            }
        }

        // Loads further item details before printing and the batch checks that follow.
        pdUniqueItem.loadDetailsForBNL(trans, uniqueItem);

        // Expiration days come from the product and finishing method pair, and only matter for the
        // printed sticker.
        if (usePrintCrSticker) {
            if (uniqueItem.getFinishingMethod() != null) {
                //set expiration days for product and finishing method for printout
                uniqueItem.setExpirationDays(pdProductFinishingMethod.getExpirationDays(trans, uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID()));
            }
        }

        // With the no-delivery-reasons module, any delivery scan with such a reason for the batch
        // job's plant department blocks the out scan.
        if (hasModuleNODELIVERYREASONS) {
            //forbid the out scan if delivery scans with a no delivery reason exist for this item
            if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getPlantDepartment() != null) {
                long countScannedToday = pdDeliveryScan.getDeliveryScanCountForNoDeliveryReason(trans, uniqueItem.getID(), session.getCurrentBatchJob().getPlantDepartment().getID());
                if (countScannedToday > 0) {
                    throw new ScanException(res.getString("msgScanNotAcceptedNoDelivery"));
                }
            }
        }

        // The garment batch sorting setting is reread from the customer row here, so the checks
        // below use the stored value.
        uniqueItem.getCustomer().setGarmentBatchSorting((int) HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "GARMENTBATCHSORTING", uniqueItem.getCustomer().getID()));
        //outside batch mode, forbid scanning of items of customers set for garment batch sorting
        if (scanMode != BATCH_MODE_GARMENTSORT && uniqueItem.getCustomer().getGarmentBatchSorting() != 0) {
            throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
        }
        // In garment batch mode an item is rejected if it is already in a box of this batch, if it
        // is a pool item (value 1), or if it is already scanned in another batch.
        if (scanMode == BATCH_MODE_GARMENTSORT) {
            int box = pdGarmentBatchScan.isUniqueItemScannedIn(trans, this.currentGarmentBatch.getID(), uniqueItem.getID(), 1);
            if (box > 0) {
                ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn1") + " " + box + res.getString("msgGarmentAlreadyScanIn2"));
                se.setBoxNumber(box);
                throw se;
            }
            if (uniqueItem.getCustomer() != null) {
                if (uniqueItem.getCustomer().getGarmentBatchSorting() == 0) {
                    throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));
                }
            }
            if (uniqueItem.getPoolItem() == 1) {
                throw new ScanException(res.getString("msgUniqueItemPool"));
            }
            int anotherBatchNo = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(trans, this.currentGarmentBatch.getID(), uniqueItem.getID());
            if (anotherBatchNo > 0) {
                throw new ScanException(res.getString("msgGarmentScannedInOtherBatch1") + " " + anotherBatchNo + " " + res.getString("msgGarmentScannedInOtherBatch2"));
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan setting sort string start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
            //determine the box - find a box with same sorting string for same customer in the same garment batch. If such exists reuse it, otherwise create a new one
            ArrayList boxes = new ArrayList();
            String sortingString = this.getSortStringForUI((UniqueItemNonPool) uniqueItem);
            // A box is chosen by sort string, so an item without one cannot be placed in a box.
            if (sortingString == null) {
                throw new ScanException("SortingString for item can not be determined!");
            }
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentbatch", 1, this.currentGarmentBatch.getID(), 9);
            sc.addCondition("customer", 1, uniqueItem.getCustomer().getID(), 9);
            sc.addCondition("sortString", 1, sortingString, 9);
            boxes = pdGarmentBatchSort.getCollection(sc);
            // If no box in this batch has the same customer and sort string, a new sort with ID -1
            // and the batch's next box number is set as current but not saved here. Otherwise the
            // first match is reused.
            if (boxes.size() == 0) {
                GarmentBatchSort gbs = new GarmentBatchSort(-1L);
                gbs.setGarmentBatch(this.currentGarmentBatch);
                gbs.setCustomerLink(new CustomerLink(((UniqueItemNonPool) uniqueItem).getCustomer().getID()));
                gbs.setSortString(sortingString);
                gbs.setGarmentBatchSorting(((UniqueItemNonPool) uniqueItem).getCustomer().getGarmentBatchSorting());
                gbs.setBoxNumber(pdGarmentBatch.getNextBoxNumberForBatch(trans, this.currentGarmentBatch.getID()));
                this.currentGarmentBatch.setCurrentGarmentBatchSort(gbs);
            } else {
                this.currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort) boxes.get(0));
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan setting sort string end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan stop: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));

        return uniqueItem;
    }

	//
	// ********************************************************************
	// Helper procedure for the CHECK POINT Scan
	// ********************************************************************
	//
	protected UniqueItem getUniqueItemForCheckPointScan(Transaction trans, long businessUnitID
			, String IDCode) throws ServerArchipelException, ScanException
	{
		
		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true);
		
		int deliveryDetermination = getDeliveryDetermination();
		// Load the info for uniqueitem
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Item should have status 20=IN STOCK or 30=DAMAGED - PENDING or Loss
		if (!uniqueItem.getStatus().equals(getStatus("20")) 
				&& !uniqueItem.getStatus().equals(getStatus("30"))
				&& !uniqueItem.getStatus().equals(getStatus("70")) && uniqueItem.getPoolItem() != 3) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " " + 
					uniqueItem.getStatus().getFactoryDescription());
		}
		if (uniqueItem instanceof UniqueItemPool) {
			// A pool item without a current distribution point whose stay number is 30 is taken to
			// be already scanned in.
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() == null 
				&& uniqueItem.getStay().getStayNr() == 30) {
				throw new ScanException(res.getString("msgAlreadyScanIn"));
			}
			
			
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, 
						((UniqueItemPool)uniqueItem).getDistributionPoint());
			} else {
				//Pool: without a current Distribution Point, load information about the Last Distribution Point and 
				// its Department.
				if (((UniqueItemPool)uniqueItem).getLastDistributionPoint() != null) {
					// The last distribution point and its department are loaded and set as the
					// current one, so later steps see a distribution point for pool items that
					// have none.
					DistributionPoint dip = ((UniqueItemPool)uniqueItem).getLastDistributionPoint();
					pdDistributionPoint.loadRelatedInfo(trans, dip);
					pdDistributionPoint.loadDepartmentInfo(trans, dip);
					Department dep = dip.getDepartment();
					pdDepartment.load(trans, dep);
					dip.setDepartment(dep);
					((UniqueItemPool)uniqueItem).setDistributionPoint(dip);
				}
			}
		} else {
			if (uniqueItem instanceof UniqueItemNonPool) {
				pdWearerEmployment.loadRelatedInfo(trans,
						((UniqueItemNonPool)uniqueItem).getWearerEmployment());
			}
		}

		
		if (uniqueItem.getPoolItem() == 3) {						
			
			// A pack is assumed to be a UniqueItemPool here; status 50 with no current
			// distribution point means it was used but never delivered.
			if (uniqueItem.getStatus().getCode().equals("50") && ((UniqueItemPool)uniqueItem).getDistributionPoint() == null){
				throw new ScanException(res.getString("msgPackIsUsedButNotDelivered"));
			}
			
			if (!uniqueItem.getStatus().getCode().equals("40") && !uniqueItem.getStatus().getCode().equals("50")){
				throw new ScanException(res.getString("msgStatusOfPackIs") + 
						(uniqueItem.getStatus().getDescription(session.getCurrentLanguage())!=null?uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription():""));
			}
			if (uniqueItem.getStay().getStayNr() == 50) {
				throw new ScanException(res.getString("msgPackAlreadyScannedIn"));
			}   
		}

		WearerInventory wi = null;
		if (uniqueItem instanceof UniqueItemNonPool) {
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
					((UniqueItemNonPool)uniqueItem).getWearerEmployment().getID(),
					uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
					uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID());
		}
		
		// Handle the flags "Return to stock when on name"
		// and Decrease Maximum Inventory.
		checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, null);
		
		//Load the Stay for uniqueItem
		pdStay.loadInfo(trans, uniqueItem.getStay());
		//Load Fixed info for uniqueItem
		uniqueItem.setUniqueItemFixedInfo(
				new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
		//Load the Properties of Product
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		// A model product without its own image shows its parent product's image.
		if (uniqueItem.getProduct().getImage() == null 
				&& uniqueItem.getProduct().isModel()) {
			pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
			uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
		}

		// load UniqueItemRoute:
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		// Failures while loading the route are swallowed, so the item continues with an empty
		// UniqueItemRoute and no planned out route.
		try {
			pdUniqueItemRoute.loadInfo(trans,uniqueItem.getUniqueItemRoute(),false);
			
			// Load Planned Out Route info:
			if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
				pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
			}
		} catch (Exception e){}
		
		// This list is never filled in this method.
		ArrayList routeStops = null;
		if (uniqueItem.getCustomer() != null) {
			uniqueItem.getCustomer().setGarmentDeliveryDays(
					pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 
							2));
			uniqueItem.getCustomer().setLinenDeliveryDays(
					pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 
							1));
			// Packs are reassigned to the business unit that processes their product group for
			// this customer.
			if (uniqueItem.getPoolItem() == 3){
				BusinessUnit bu = this.pdProduct.getProcessingBUByProductGroup(trans,uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
				this.pdBusinessUnit.load(trans, bu);
				uniqueItem.setBusinessUnit(bu);
			}
			
		}

		// Make Instance of UniqueItemRoute if null
		if (uniqueItem.getUniqueItemRoute() == null) {
			//UniqueItemRoute does not exist yet!
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		}

		
		// if deliveryDetermination is 0=BASIC (with routing) then always 
		// refresh Planned out route of uniqueitem here based on newly entered scan info
		if (deliveryDetermination == 0) {
			// With delivery determination 0, the planned out route is refreshed from the current
			// scan info before the empty-route check below.
			fillInRoute(trans, uniqueItem);
		} 	
		
		
		ProductListPerCustomer plpc = null;
		
		if (uniqueItem.getCustomer() != null){
			// The finishing method is dereferenced without a null check here, unlike the wearer
			// inventory lookup above, which passes 0 when it is null.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
					uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
					uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		}
		
		Date scanDate = new Date();
		
		// A non-zero delayed even exchange on the product list overrides the customer's return
		// garments value for this item.
		if (plpc != null) {
			if (plpc.getDelayedEvenExchange() != 0)
				uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
		}
		
		// Only resolve a planned out route when none was loaded or filled in above; a route
		// already present is kept as is.
		if (uniqueItem.getUniqueItemRoute() == null || 
				uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
			//****************************************************************
			//** with tour list	-> Resolve planned out date and planned out route/stop
			//****************************************************************
			if (deliveryDetermination == 0) {
				determineAndFillRoute(trans, uniqueItem, false, scanDate, plpc );
			} else if (deliveryDetermination == 1) {
				//check first in-scan after an out-scan or out-scan after 
				//an in-scan for an item with Name On
				java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
				java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis()); 
				// Reuse the last out-scan's date, stop and route only when no planned out date
				// exists yet and that last out date is today or later; otherwise a fresh delivery
				// date is determined.
				if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null 
						&& lastOutDate != null
						&& ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
					uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
					if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
						pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
					}
				} else {
					determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
				}
			}
			
		}
		// Non-pool items without a planned delivery date take the planned out date of their route.
		if (!(uniqueItem instanceof UniqueItemPool)){
			if (uniqueItem.getPlannedDeliveryDate() == null && uniqueItem.getUniqueItemRoute() != null){
				uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
			}
		}
		//Fill out list of flags valid for the current scanning dialog
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("CheckPointScan"));
		
		// Must run last so the BNL details are added to the fully loaded item.
		pdUniqueItem.loadDetailsForBNL(trans, uniqueItem);
	    	
		return uniqueItem;
	}

	//
	// ********************************************************************
	// Helper function for the DEPOSIT STOCK Scan
	// ********************************************************************
	protected UniqueItem getUniqueItemForDepositStockScan(Transaction trans, long businessUnitID
	, String IDCode) throws ServerArchipelException, ScanException
	{
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
		
		// Load the info for uniqueitem
		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Item should have status 20=IN STOCK
		if (uniqueItem instanceof UniqueItemNonPool 
			&& !uniqueItem.getStatus().equals(getStatus("20"))) {
			throw new ScanException(res.getString("msgUniqueItemIs") + " " + 
				uniqueItem.getStatus().getFactoryDescription());
		}
		// Plant setting: 0 allows only personal items, 1 also accepts pool items that have an OR
		// pack and a BU deposit location.
		int ssAllowDepositStockPool = 
				AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
						"ALLOWDEPOSITSTOCKPOOL");
		
		// Normal Deposit stock
		if (ssAllowDepositStockPool == 0) {
			if (!(uniqueItem instanceof UniqueItemNonPool)) {
				throw new ScanException(res.getString("msgUniqueItemNotPers"));
			}
			pdWearerEmployment.loadRelatedInfo(trans,
				((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		} 
		// Deposit stock that also accepts pool items
		if (ssAllowDepositStockPool == 1) {
			if (uniqueItem instanceof UniqueItemNonPool) {
				pdWearerEmployment.loadRelatedInfo(trans,
					((UniqueItemNonPool)uniqueItem).getWearerEmployment());
			} else {
				//controleren of de Pool Garmenten een OR Pack hebben
				if (!pdProductORPack.existsORPackForUniqueItem(trans, uniqueItem.getID())) {
					throw new ScanException(res.getString("msgORUniqueItemNotPers"));
				}
				//controleren of er een Deposit Stock Location voor de BU bestaat
				String depositStockLocation = pdBusinessUnit.getDepositStockLocationForBU(trans, 
												session.getCurrentBusinessUnit().getID());
				if (depositStockLocation == null) {
					throw new ScanException(res.getString("msgBUDepositLocationNotDef"));
				}
			}
		}
		//Nakijken of deze KLANT deposit stock wel toelaat
		if (uniqueItem instanceof UniqueItemNonPool 
			&& !((UniqueItemNonPool)uniqueItem).getWearerEmployment().getWearer().
			getCustomer().isDepositStockAllowed()) {
			throw new ScanException(res.getString("msgCustNotAllowDepSt"));
		}
		//Nakijken of het produkt wel toelaat om op deposit stock te zetten
		if (uniqueItem instanceof UniqueItemNonPool) {
			ProductListPerCustomer plpc = null;
			try {
				plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, 
						new java.sql.Date(System.currentTimeMillis()),
						uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
						uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
			} catch (Exception ex) {
				throw new ScanException(res.getString("msgPLPCNotF"));
			}
			if (plpc == null) {
				throw new ScanException(res.getString("msgPLPCNotF"));
			}			
			if (!plpc.isDepositStockAllowed()) {
				throw new ScanException(res.getString("msgProdNotAllowDepSt"));
			}
			((UniqueItemNonPool)uniqueItem).setDepositStockLocation(plpc.getDepositStockLocation());
		}
		
		//Get DISTRIBUTION POINT info for uniqueItem
		if (uniqueItem.getPoolItem() == 1){
			if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, 
						((UniqueItemPool)uniqueItem).getDistributionPoint());
				//Load Department info for DistributionPoint
				pdDistributionPoint.loadDepartmentInfo(trans, 
						((UniqueItemPool)uniqueItem).getDistributionPoint());				
			}else{
					// A new DistributionPoint with the same ID is loaded, so the loaded fields
					// other than the department are not copied onto the item's own last
					// distribution point.
					DistributionPoint dip = null;
					if (((UniqueItemPool)uniqueItem).getLastDistributionPoint() != null) {
						dip = new DistributionPoint(
								((UniqueItemPool)uniqueItem).getLastDistributionPoint().getID());	
					}
					if (dip != null){
						pdDistributionPoint.loadInfo(trans, dip);
						//Load Department info for DistributionPoint
						pdDistributionPoint.loadDepartmentInfo(trans, dip);
						Department dep = dip.getDepartment();
						//Fill out other fields for department
						pdDepartment.load(trans, dep);
						//Add Department to DistributionPoint
						((UniqueItemPool)uniqueItem).getLastDistributionPoint().setDepartment(dep);
					}
				}
		}
		//Load the Stay for uniqueItem
		pdStay.loadInfo(trans, uniqueItem.getStay());
		//Load Fixed info for uniqueItem
		uniqueItem.setUniqueItemFixedInfo(
				new UniqueItemFixedInfo(uniqueItem.getID()));
		pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
		//Load the Properties of Product
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		
		// load UniqueItemRoute:
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		// Route load failures are swallowed; the item keeps an empty UniqueItemRoute.
		try {
			pdUniqueItemRoute.loadInfo(trans,uniqueItem.getUniqueItemRoute(),false);
		} catch (Exception e){}
		
		//Fill out list of flags valid for the current scanning dialog
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("DepositStockScan"));
		
		return uniqueItem;
	}

	//
	// ********************************************************************
	// Helper function for the LATE SCAN dialog
	// ********************************************************************
	protected UniqueItem getUniqueItemForLateScan(Transaction trans, long businessUnitID,
			String IDCode) throws ServerArchipelException, ScanException
	{
		boolean scanByRoute = isScanByRoute();
		
		UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);

		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Item should have status 20=IN STOCK
		if (!uniqueItem.getStatus().equals(getStatus("20"))) {
			throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		// Only Pack and NonePool goods are allowed
		
		if (uniqueItem.getPoolItem() == 1){
			throw new ScanException(res.getString("msgScan_not_accepted"));
		}
		
		pdWearerEmployment.loadRelatedInfo(trans,
				((UniqueItemNonPool)uniqueItem).getWearerEmployment());
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		
		if (scanByRoute) {
			UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
			// On a load failure the route is dropped and recreated with ID 0 further down.
			try {
				pdUniqueItemRoute.loadInfo(trans, uir, false);
				uniqueItem.setUniqueItemRoute(uir);
			} catch (Exception e) {
				uniqueItem.setUniqueItemRoute(null);
			}
	
			//Get (1) Last Outgoing Date and (2) Last Outgoing Route of the UniqueItem
			//which we'll scan out now
			// ******************************************************************************************
			// ********************** Here is determined WHERE the uniqueItems are going next ***********
			// *********** 1) Last OUTGOING ROUTE		2) Last OUTGOING ROUTE DATE ********************
			// ******************************************************************************************
			DeliveryPoint delPoint = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint();
			ArrayList infoRoute = null;
			// Errors are only passed to the exception handler; the scan then continues as if the
			// tour list were empty.
			try {
				infoRoute = deliveryService.getFirstRouteForGarmentsFromToday(trans,
					uniqueItem.getCustomer().getID(), (delPoint == null) ? -1 : delPoint.getID());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			Route outgoingRoute;
			java.sql.Date routeDate;
			// The result holds the first RouteStop at index 0 and its java.sql.Date at index 1.
			if (infoRoute != null) {
				RouteStop rs = (RouteStop)infoRoute.get(0);
				outgoingRoute = rs.getRoute();
				routeDate = (java.sql.Date)infoRoute.get(1);
			}
			else {
				//tour list is empty
				outgoingRoute = null;
				// With no tour found, the last out route is cleared and the last out date becomes
				// today.
				routeDate = new java.sql.Date(System.currentTimeMillis());
			}
			
			// *******************************************************************************************
			// UPDATE : last route date
			// *******************************************************************************************
			if (uniqueItem.getUniqueItemRoute() == null){
				// Created with ID 0 rather than the item ID when no route could be loaded.
				uir = new UniqueItemRoute(0);
				uniqueItem.setUniqueItemRoute(uir);
			}
			uniqueItem.getUniqueItemRoute().setLastOutRoute(outgoingRoute);
			uniqueItem.getUniqueItemRoute().setLastOutDate(routeDate); 
		} 
		
		//Fill out list of flags valid for the current scanning dialog
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}

    /* ===========================================================================================================================
    *  REPAIR
    * =========================================================================================================================== */

    public UniqueItem getUniqueItemForRepairScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        Customer customer = null;
        int deliveryDetermination = getDeliveryDetermination();
        Date scanDate = new Date();

        // get repair flag.
        Flag flagRepair = getAutomaticFlag(trans, 3);

        //get databasestatus over all unique garmentID's
        boolean overAllUnique = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
        String currentPlant = session.getCurrentBusinessUnit().getPlant().getCode();
        // -1 is passed when the current plant has no internal processing business unit.
        long internalBusinessUnitID = AppServer.getInstance().checkForInternalProcessingBU(currentPlant) ? session.getCurrentBusinessUnit().getID() : -1;

        //Does the current Plant have the Central Stock module? Find out and send it to the method to get the right unique item
        boolean hasCentralStock = false;
        // If the module lookup fails, the plant is treated as having no central stock. The error
        // is only logged so the scan can go on.
        try {
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } catch (Exception ex) {
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // get unique item
        UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, overAllUnique, false, false, -1, false, null, internalBusinessUnitID, hasCentralStock, !overAllUnique);

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // get stay
        pdStay.loadInfo(trans, uniqueItem.getStay());

        // get status
        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        // Only items in status 20 or 30 can be scanned for repair. Any other status stops the scan
        // before any customer data is loaded.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in1"));
        }

        // get customer
        if (uniqueItem instanceof UniqueItemPool) {
            // get customer
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
            } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                // get customer
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                pdDistributionPoint.loadRelatedInfo(trans, dip);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());

                DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                dept.setDepartmentNumber(dip.getDepartment().getNumber());
                dept.setDescription(dip.getDepartment().getDescription());

                CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                cust.setName(dip.getDepartment().getCustomer().getName());

                dept.setCustomerLink(cust);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                customer = new Customer(cust.getID());
                customer.setNumber(cust.getCustomerNumber());
                customer.setName(cust.getName());
            } else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
                Customer cust = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
                pdCustomer.loadInfo(trans, cust);
                customer = cust;
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            // get customer
            boolean pool = false;

            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() != null) {
                    Wearer wearer = new Wearer(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getID());
                    pool = wearer.isDummyForPool();
                    customer = wearer.getCustomer();
                }

                // A customer found through the wearer comes first. The item's own customer is used
                // only when the wearer gave none.
                if (customer == null)
                    customer = ((UniqueItemNonPool) uniqueItem).getCustomer();
            }

            // also handled if no wearerEmployment is filled
            if (((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink() != null) {
                // Pool dummy wearers keep no last wearer employment link. It is cleared rather
                // than loaded.
                if (pool) {
                    ((UniqueItemNonPool) uniqueItem).setLastWearerEmploymentLink(null);
                } else {
                    pdWearerEmploymentLink.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink());
                    DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().getID());

                    pdDistributionPoint.loadRelatedInfo(trans, dip);
                    ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
                    ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDescription(dip.getDescription());

                    DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                    dept.setDepartmentNumber(dip.getDepartment().getNumber());
                    dept.setDescription(dip.getDepartment().getDescription());

                    CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                    cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                    cust.setName(dip.getDepartment().getCustomer().getName());

                    dept.setCustomerLink(cust);
                    ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(dept);

                    // A customer found through the wearer employment is kept. The one derived from
                    // the last link only fills the gap.
                    if (customer == null) {
                        customer = new Customer(cust.getID());
                        customer.setNumber(cust.getCustomerNumber());
                        customer.setName(cust.getName());
                    }
                }
            }

            //check if reparation is allowed in case the Customer is known.
            if (customer != null) {
                // Customer-owned items are checked against CHARGEREPAIRCOG, other items against
                // CHARGEREPAIRS. Only a positive result allows the repair. When no customer could
                // be found, the check is skipped and the repair goes ahead.
                boolean chargeRepair = false;
                if (uniqueItem.isCustomerOwned()) {
                    //CHARGEREPAIRCOG;
                    chargeRepair = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRCOG", customer.getID()) > 0;
                } else {
                    //CHARGEREPAIRS;
                    chargeRepair = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRS", customer.getID()) > 0;
                }

                if (!chargeRepair) {
                    throw new ScanException(res.getString("msgRepairNotAllowed"));
                }
            }
        }

        //Get the wearerinventory (KVD)
        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool) {
            // A missing finishing method is passed as 0 so the lookup still runs.
            wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
                    ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(),
                    uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID());
        }

        //Automatic Flagscan Repair that also decreases the maximum inventory value at the wearerinventory level
        checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, null);


        // get product
        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        //fill the finishingmethod info
        if(uniqueItem.getFinishingMethod() != null) {
            pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
        }

        // A model without its own image borrows the parent product's image. The parent is loaded
        // first so the image reference is filled.
        if (uniqueItem.getProduct().getImage() == null) {
            if (uniqueItem.getProduct().isModel()) {
                pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
                uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
            }
       }

        //Check the UniqueItemORPack relation to find the good productListPerCustomer because if it is an or-product the product of the garment is probably different
        // than the product on the "pakbon".
        ProductListPerCustomer plpc = null;
        // The product list is looked up only when a customer is known. For an OR-pack the pack's
        // product, size and finishing method are used, because the garment itself may carry a
        // different product than the delivery note.
        if (customer != null) {
            UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            if (uniqueORPack != null) {
                pdUniqueORPack.load(trans, uniqueORPack);
                plpc = pdProductListPerCustomer.getProductListPerCustomer(
                        trans,
                        new java.sql.Date(System.currentTimeMillis()),
                        customer.getID(),
                        uniqueORPack.getProduct().getID(),
                        uniqueORPack.getSizeDefinition().getID(),
                        uniqueORPack.getFinishingMethod().getID());
            } else {
                //Pool item type 3: use the product list of the item's own customer
                if (uniqueItem.getPoolItem() == 3) {
                    // Pool item type 3 uses the item's own customer, not the customer derived
                    // above.
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem.getCustomer().getID(),
                            uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem);
                }
            }

            //Pool item type 3: take the processing business unit from the product group
            if (uniqueItem.getPoolItem() == 3) {
                // For pool item type 3 the business unit is replaced by the processing unit of the
                // product group for that customer.
                BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                pdBusinessUnit.load(trans, bu);

                uniqueItem.setBusinessUnit(bu);
            }

            if (plpc != null) {
                // The customer's return-garments setting follows the product list's delayed even
                // exchange value for this item.
                customer.setReturnGarments(plpc.getDelayedEvenExchange());
            }
        }

        //Get delivery data from the WearerEmployment or the DistributionPoint
        if (customer != null) {

            DeliveryPoint delPoint = null;
            if (uniqueItem instanceof UniqueItemNonPool) {
                // Non-pool items always deliver through the wearer employment. Pool items deliver
                // through their current distribution point, or have no delivery point.
                delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
            } else if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
                } else {
                    delPoint = null;
                }
            }

            // Fill the uniqueItemRoute with known information
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));

            // Any failure while loading the stored route is ignored. The route then stays as
            // freshly created, with no planned out route, so the determination below runs.
            try {
                pdUniqueItemRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute(), false);

                if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                    pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
                }
            } catch (Exception e) {
                // A failed load is ignored; the uniqueItemRoute stays as created above.
            }

            // A new route is worked out only when no planned out route was stored.
            if (uniqueItem.getUniqueItemRoute() == null || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
                // look for the correct route and put it in the uniqueItemRoute
                if (deliveryDetermination == 0) {   // calculate for this unique item
                    // Delivery determination 0 computes the route stop for this single item from
                    // the customer.
                    RouteStop rs = this.fillInRoute(trans, uniqueItem, customer);
                    this.fillPlannedOutRoute(trans, uniqueItem, rs, customer);
                } else {            // local determination
                    java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
                    java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
                    // The last out date is reused only if it is today or later and no planned date
                    // exists yet. For example, a last out date of tomorrow becomes the planned out
                    // date, with the last stop and route.
                    if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null &&
                            lastOutDate != null &&
                            ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {

                        // Set the plannedOut to the previous outdate on this ItemRoute
                        uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                        uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
                        uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());

                        // Load planned Route for Display
                        if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                            pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
                        }
                    } else {
                        // Otherwise the delivery date is derived from the scan time and the
                        // product list, which may be null.
                        determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
                    }
                }
            }
        }


        // Set the flag selection per scan-mode,
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("RepairScan"));

        // Repair pointers are loaded only when the product has an image and a repair flag is
        // configured.
        if (uniqueItem.getProduct().getImage() != null) {
            if (flagRepair != null) {
                pdImage.load(trans, uniqueItem.getProduct().getImage());
                uniqueItem.setAllRepairPointers(pdUniqueItem.getRepairPointers(trans, uniqueItem.getID(), flagRepair.getID()));
            }
        }

        // exclude repair flag from the flag list
        if (flagRepair != null) {
            // Only the first matching repair flag is removed from the list shown to the user.
            ArrayList flags = uniqueItem.getAllUniqueItemFlags();
            Flag flag = null;
            if (flags != null && flags.size() > 0) {
                for (Iterator it = flags.iterator(); it.hasNext(); ) {
                    flag = (Flag) it.next();
                    if (flag.equals(flagRepair)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        // Runs last so the details reflect everything set on the item above.
        pdUniqueItem.loadDetailsForBNL(trans, uniqueItem);

        return uniqueItem;
    }

    /* ===========================================================================================================================
*  POOLOUTSCAN
* =========================================================================================================================== */
    protected UniqueItem getUniqueItemForPoolOutScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        // No scan date given: the current time is used later, and only if there is a previous
        // outscan to compare against.
        return getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode, null);
    }

    protected UniqueItem getUniqueItemForPoolOutScan(Transaction trans, long businessUnitID, String IDCode, Date scanDate) throws ServerArchipelException, ScanException {
        // -1 as customer ID is handed on to the item lookup as the default.
        return getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode, scanDate, -1);
    }

    public UniqueItem getUniqueItemForPoolOutScan(Transaction trans, long businessUnitID, String IDCode, Date scanDate, long customerID) throws ServerArchipelException, ScanException {

        String currentPlant = session.getCurrentBusinessUnit().getPlant().getCode();
        long internalBusinessUnitID = AppServer.getInstance().checkForInternalProcessingBU(currentPlant) ? session.getCurrentBusinessUnit().getID() : -1;

        //Does the current Plant have the Central Stock module? Find out and send it to the method to get the right unique item
        boolean hasCentralStock = false;
        try {
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } catch (Exception ex) {
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // get unique item
        UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, false, false, false, customerID, false, null, internalBusinessUnitID, hasCentralStock, true);

        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        char countWashesAt = getCountWashesAt();

        // Only pool items of type 1 can be scanned out here. Anything else is rejected before
        // further loading.
        if (uniqueItem.getPoolItem() != 1) {
            throw new ScanException(res.getString("msgScan_not_accepted2"));
        }


        // Get fixed Info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // get status
        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        // As with repair, only status 20 or 30 may be scanned out.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        // get stay
        pdStay.loadInfo(trans, uniqueItem.getStay());

        // check that the last outscan is not within the allowed hour interval
        if (uniqueItem.getLastOutScanDate() != null) {
            if (scanDate == null) {
                scanDate = new Date();
            }
            // Whole hours between the last outscan and this one must reach the interval. For
            // example, with an interval of 12 an item scanned out 5 hours ago is refused.
            if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), scanDate) < outscanAllowHourInterval) {
                throw new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
            }
        }

        // get distribution point
        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
            pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
            DistributionPoint dp = ((UniqueItemPool) uniqueItem).getDistributionPoint();
            ((UniqueItemPool) uniqueItem).setDistributionPoint(dp);
        } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
            DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(trans, dip);
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
        }

        // get product
        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        // Check if the wash count at the outscan is requested and maxwashes are defined.
        int maxWashes = getMaxWashes(trans, uniqueItem, null);
        // This outscan would add one wash. With maxWashes 50 and 50 washes done, 50 < 51, so the
        // scan is refused. A maxWashes of 0 or less means no limit.
        if (((getUseTreatmentCheck() == 0 && countWashesAt == 'O') ||
                (countWashesAt == 'I' && outscanAllowHourInterval > 0
                        && uniqueItem.getStay().getStayNr() == 20)) &&
                maxWashes > 0
                && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted3"));
        }
        //If it is a IN-parameter; the washes will be checked even through the treatment check is not turned on
        if (countWashesAt != 'O' && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal()) {
            throw new ScanException(res.getString("msgScan_not_accepted3"));
        }

        if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted3"));
        }

        // bundle check, can only scan out when the bundle is already scanned out.
        if (uniqueItem.getUniqueBundle() != null) {
            UniqueBundle ub = uniqueItem.getUniqueBundle();
            pdUniqueBundle.loadInfo(trans, ub);
            // A bundled item may leave only after its bundle has an outscan date.
            if (ub.getOutscanDate() == null) {
                throw new ScanException(res.getString("msgScanViaBundle") + " " + ub.getPrimaryID() + "," + res.getString("msgScanViaBundle2"));
            }
        }

        // Set the flag selection per scan-mode
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

    public UniqueItem getUniqueItemForORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, false, true, true);
	// An item that is itself the contents of another pack cannot be scanned as a pack; the message
	// names the enclosing pack's primary ID.
	UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID());
	if (uniqueORPack != null) {
	    throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
	}
	ProductORPack productOrPack = pdProductORPack.getProductOrPack(trans, uniqueItem.getID());
	Status status = new Status();
	status.setStatusType("OR");
	status.setCode("30");
	pdStatus.loadByUniqueIndex(trans, status);

	pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
	if (uniqueItem.getFinishingMethod() != null) {
	    pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
	}
	pdStatus.loadInfo(trans, uniqueItem.getStatus());

	// Sterile packs (flag 1) pass with status 30, or with status 40 when no packing note with a
	// non-zero number exists for them. Non-sterile packs (flag 0) pass only with status 20. Any
	// other sterile value skips the status check entirely.
	if (productOrPack.getSterile() == 1) {
	    if (uniqueItem.getStatus().getCode().equals("40")) {
		PackingNote pn = pdUniqueItem.getPackingNoteForUniqueItem(trans, uniqueItem.getID());
		// A packing note with number 0 counts as no note, so a status 40 pack without a real note
		// number may still be scanned.
		if (pn != null && pn.getNoteNumber() != 0) {
		    throw new ScanException(res.getString("msgPackAlreadyScannedOut") + " " + Long.valueOf(pn.getNoteNumber()).toString() + ". \n" + res.getString("msgPackScanNotAllowed"));
		}
	    } else if (!uniqueItem.getStatus().getCode().equals("30")) {
		throw new ScanException(res.getString("msgStatusOfPack") + uniqueItem.getStatus().getFactoryDescription() + ". \n" + res.getString("msgPackScanNotAllowed"));
	    }
	} else if (productOrPack.getSterile() == 0) {
	    if (!uniqueItem.getStatus().getCode().equals("20")) {
		throw new ScanException(res.getString("msgStatusOfPack") + uniqueItem.getStatus().getFactoryDescription() + ". \n" + res.getString("msgPackScanNotAllowed"));
	    }
	}

	// The cool-down check runs after the status checks, so a pack with a wrong status is reported
	// by status rather than as not cooled down.
	if (!pdProductORPack.isORPackCooledDown(trans, uniqueItem.getID())) {
	    throw new ScanException(res.getString("msgPackNotCooledDown"));
	}

	UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());

	pdUniqueItemFixedInfo.loadInfo(trans, uif);
	uniqueItem.setUniqueItemFixedInfo(uif);

	this.buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
	return uniqueItem;
    }

    public UniqueItem getUniqueItemForTSORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, false, true, true);
	if (uniqueItem.getPoolItem() != 3) {
	    // Only items whose pool type is 3 may be scanned here; anything else is rejected before
	    // the business unit or status is looked at.
	    throw new ServerArchipelException(res.getString("msgItemNotPack"));
	}
	if (uniqueItem.getBusinessUnit().getID() != businessUnitID)
		throw new ServerArchipelException(res.getString("msgDifferentBU") + " " + uniqueItem.getBusinessUnit().getCode());
	 

	Status status = new Status(uniqueItem.getStatus().getID());
	pdStatus.loadInfo(trans, status);
	String status_descr = "";
	 // The status description is only used in the error text; when the current language has no
	 // description the message ends with an empty string.
	 status_descr= status.getDescription(session.getCurrentLanguage()) != null ? status.getDescription(session.getCurrentLanguage()).getDescription() : "";
	
	// The comparison is by status ID, so the code "20" of type "OR" is resolved to its ID through
	// AppServer for the session locale.
	if (uniqueItem.getStatus().getID() != AppServer.getInstance().getStatusID("OR", "20", session.getLocale())) {
	    throw new ServerArchipelException(res.getString("msgPackStatus") + " " + status_descr);
	} 
	return uniqueItem;
    }

    
    public UniqueItem getUniqueItemForCRBLORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, false, true, true);
	UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID());
	if (uniqueORPack != null) {
	    throw new ScanException(res.getString("msgIsContentOfPack") + uniqueORPack.getPrimaryID());
	}

	Status status = new Status();
	status.setStatusType("OR");
	status.setCode("30");
	pdStatus.loadByUniqueIndex(trans, status);

	UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());

	pdUniqueItemFixedInfo.loadInfo(trans, uif);
	uniqueItem.setUniqueItemFixedInfo(uif);

	this.buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));

	return uniqueItem;

    }

    public UniqueBundle getUniqueBundleForPoolOutScan(Transaction trans, long businessUnitID, String IDCode, long customerID) throws ServerArchipelException, ScanException {
	uniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(trans, businessUnitID, IDCode);
	if (uniqueBundle.getOutscanDate() != null) {
	    throw new ScanException(res.getString("msgBundleScannedAlready"));
	}
	if (uniqueBundle.getCustomer() != null) {
	    Customer customer=pdCustomer.getCustomerRelatedInfo(trans, uniqueBundle.getCustomer().getID());
	    Customer customerRelatedForCustomerOnDeliveryNote=pdCustomer.getCustomerRelatedInfo(trans, customerID);

	    // The bundle is rejected only when all conditions hold: its customer's related customer is
	    // known and differs from the scanning customer, the bundle customer differs from the
	    // scanning customer, and the delivery note customer's related customer is known and
	    // differs from the bundle customer. A null related customer on either side lets the bundle
	    // through.
	    if(customer!=null && customer.getID()!=customerID &&  
		    (uniqueBundle.getCustomer().getID() != customerID && customerID != customer.getID()) && 
		    (customerRelatedForCustomerOnDeliveryNote!=null && customerRelatedForCustomerOnDeliveryNote.getID()!=uniqueBundle.getCustomer().getID())){
		throw new ScanException(res.getString("msgBundleCustomer") + " " + uniqueBundle.getCustomer().getNumber() + " !");
	    }
	}

	// -1 stands for "no finishing method" in the product list lookup.
	long finishingMethodID = -1;
	if (uniqueBundle.getFinishingMethod() != null) {
	    finishingMethodID = uniqueBundle.getFinishingMethod().getID();
	}

	// The contract product list is checked as of today's date; a bundle whose product, size and
	// finishing method are not listed for the customer is refused.
	ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), customerID,
		uniqueBundle.getProduct().getID(), uniqueBundle.getSizeDefinition().getID(), finishingMethodID);
	if (plpc == null) {
	    // For company code "LAV" the exception carries an empty message.
	    throw new ScanException(companyCode.equals("LAV") ? "" : res.getString("msgBundleContractProductSize"));
	}

	return uniqueBundle;
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(Transaction trans, String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException, ScanException {
	return getUniqueItemFromUniqueStock(trans, IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales, -1);
    }

    public UniqueItemNonPool getUniqueItemFromUniqueStock(Transaction trans, String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin) throws ServerArchipelException, ScanException {

	UniqueItem ui = this.getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), IDCode,
		checkRag, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
	pdStatus.loadInfo(trans, ui.getStatus());

	// Work order origins 8 and 9 allow items that are already picked (status 25) as well as status
	// 10, and they also skip the picking location check further down.
	boolean acceptPicked = (workOrderOrigin == 8 || workOrderOrigin == 9);

	boolean isRegisterPickingFromStock = false;

	if (!isSales && acceptPicked) {
	    if (ui.getStatus().equals(getStatus("25"))) {

		//ok

	    } else if (ui.getStatus().equals(getStatus("10"))) {

		//ok

	    } else {
		throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
	    }
	}
	// If the CONFIRMPICKNOSCAN setting cannot be read, it defaults to 0, and only the error is
	// logged.
	int confirmPickNoScan = 0;
	try {
	    confirmPickNoScan = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
	    confirmPickNoScan = 0;
	}

	UniqueItemNonPool uniqueItem = new UniqueItemNonPool(ui);
	uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
	pdUniqueItemFixedInfo.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo());
	if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
	    pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
	    pdStockRoom.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom());
	    isRegisterPickingFromStock = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().isRegisterPickingFromStock();
	}

	//Unless the item has status 10, it is only accepted from a stock room that registers picking from stock and when picking is confirmed by scan
	if ((!isRegisterPickingFromStock || confirmPickNoScan == 1) && !ui.getStatus().equals(getStatus("10"))) {
	    throw new ScanException(res.getString("msgGarm_not_accepted0") + " " + ui.getStatus().getFactoryDescription());
	}

	//if garment
	if (uniqueItem.isCustomerOwned() && uniqueItem.getWearerEmployment() != null) {
	    pdWearerEmployment.loadRelatedInfo(trans, uniqueItem.getWearerEmployment());
	    if (uniqueItem.getCustomer().getID() != customerID &&
		    uniqueItem.getCustomer().getID() != billToCustomerID &&
		    uniqueItem.getCustomer().getID() != masterAccountID &&
		    uniqueItem.getCustomer().getID() != commonCustomerID &&
		    uniqueItem.getCustomer().getID() != otherCustomerID) {
		throw new ScanException(res.getString("msgOwnedByAnotherCustomer"));
	    }
	}
	if (uniqueItem.getRelatedCustomer() != null) {
	    pdCustomer.loadInfo(trans, uniqueItem.getRelatedCustomer());
	    if (uniqueItem.getRelatedCustomer().getID() != customerID &&
		    uniqueItem.getRelatedCustomer().getID() != billToCustomerID &&
		    uniqueItem.getRelatedCustomer().getID() != masterAccountID &&
		    uniqueItem.getRelatedCustomer().getID() != commonCustomerID &&
		    uniqueItem.getRelatedCustomer().getID() != otherCustomerID) {
		throw new ScanException(res.getString("msgRelatedToAnotherCustomer"));
	    }
	}

	if (uniqueItem.getUniqueItemFixedInfo().getQualityGrade() != null) {
	    pdQualityGrade.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
	}
	if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
	    pdLocationType.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType());

	    // The location type must be loaded first, because isPickingLocation depends on it.
	    if (!acceptPicked && !uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationType().isPickingLocation()) {
		throw new ScanException(res.getString("msgNonPickingLoaction"));
	    }
	}
	pdProduct.loadInfo(trans, uniqueItem.getProduct());
	pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
	uniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, uniqueItem.getID()));

	// The item is registered through addUI only after all acceptance checks have passed.
	addUI(uniqueItem);

	// SECONDARYIDCODE 1 requires a secondary ID range only for items whose wearer has a garment
	// dispenser, while 2 requires one for every item. If the setting cannot be read, it falls back
	// to 0 and no range is required.
	int settingSecondaryIDCode = 0;
	try {
	    settingSecondaryIDCode = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SECONDARYIDCODE");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieving SystemSetting SECONDARYIDCODE");
	    settingSecondaryIDCode = 0;
	}
	SelectionCriteria sc = new SelectionCriteria();
	long buID = uniqueItem.getBusinessUnit().getID();
	// This looks up secondary, non-primary ID configurations for package type 1 in the item's own
	// business unit.
	sc.addCondition("packageType", 1, 1, 9);
	sc.addCondition("businessUnit", 1, buID, 9);
	sc.addCondition("primaryID", 1, false, 9);
	ArrayList secIDConfiguration = pdUniqueIdConfiguration.getCollection(sc);
	if ((secIDConfiguration == null) || (secIDConfiguration.size() == 0)) {
	    if (settingSecondaryIDCode == 1 && (uniqueItem != null) && (uniqueItem.getWearerEmployment() != null) && (uniqueItem.getWearerEmployment().getGarmentDispenser() != null)) {
		throw new ScanException(res.getString("msgError_NO_IDCODE_RANGE_SECONDARY"));
	    }
	    if (settingSecondaryIDCode == 2) {
		throw new ScanException(res.getString("msgError_NO_IDCODE_RANGE_SECONDARY"));
	    }
	}
	return uniqueItem;
    }

    protected UniqueItem getUniqueItemForRepairPointer(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	// Repair pointers are kept under the automatic flag of type 3. Without that flag there is
	// nothing to attach them to, so the scan is refused before the item is even looked up.
	Flag flagRepair = getAutomaticFlag(trans, 3);
	if (flagRepair == null) {
	    throw new ScanException(res.getString("msgAuto_flag_for_repair"));
	}
	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
	pdStatus.loadInfo(trans, uniqueItem.getStatus());
	// Only items with status 20 or 30 count as "in"; every other status is refused.
	if (!uniqueItem.getStatus().equals(this.getStatus("20"))
		&& !uniqueItem.getStatus().equals(this.getStatus("30"))) {
	    throw new ScanException(res.getString("msgItem_is_not_in"));
	}
	pdProduct.loadInfo(trans, uniqueItem.getProduct());
	// A model product with no image of its own borrows its parent's image. That image is copied
	// onto the loaded product object.
	if (uniqueItem.getProduct().getImage() == null
		&& uniqueItem.getProduct().isModel()) {
	    pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
	    uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
	}
	if (uniqueItem.getProduct().getImage() == null) {
	    throw new ScanException(res.getString("msgNo_image_available_"));
	}
	// Any failure while loading the image is reported the same way as a missing image.
	try {
	    pdImage.load(trans, uniqueItem.getProduct().getImage());
	} catch (Exception e) {
	    throw new ScanException(res.getString("msgNo_image_available_"));
	}

	uniqueItem.setAllRepairPointers(pdUniqueItem.getRepairPointers(trans, uniqueItem.getID(), flagRepair.getID()));
	return uniqueItem;
    }

    protected UniqueItem getUniqueItemForPutFlag(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

	UniqueItem uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
	pdStatus.loadInfo(trans, uniqueItem.getStatus());
	if (!uniqueItem.getStatus().equals(this.getStatus("20"))
		&& !uniqueItem.getStatus().equals(this.getStatus("30"))) {
	    throw new ScanException(res.getString("msgItem_is_not_in"));
	}

	return uniqueItem;

    }

    /**
     * These overloads fill in the defaults: -1 for the pick list and customer, no route controls,
     * and false for the final flag.
     */
    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, -1L);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType, long pickListID) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, -1L);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType, long pickListID, long customerID) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, customerID, null);
    }

    public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType, long pickListID, long customerID, ArrayList routeControls) throws ServerArchipelException, ScanException {
	return getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, customerID, routeControls, false);
    }

	public UniqueItemScanInfo getUniqueItemInfoForScan(Transaction trans, String IDCode, int scanType,
			long pickListID, long customerID, ArrayList routeControls, boolean isSubstituteMode) throws
			ServerArchipelException, ScanException {

		try {
			UniqueItem ui = null;
			// Types 11, 45 and 46 resolve the item through the pool-out lookup and register it
			// with addUI; every other type uses the generic lookup.
			if (scanType == 11 ||
				scanType == 45 ||
				scanType == 46) {
				ui = getUniqueItemForPoolOutScan(trans, session.getCurrentBusinessUnit().getID(), IDCode, null, customerID);
				addUI(ui);
			} else  if (scanType == 39 || scanType == 50) {
				// Only types 39 and 50 pass the caller's route controls and substitute mode
				// through; all other types get null and false.
				ui = getUniqueItemForScan(trans, IDCode, session.getCurrentBusinessUnit().getID(), scanType, pickListID, routeControls, isSubstituteMode);
			}
			else {
				ui = getUniqueItemForScan(trans, IDCode, session.getCurrentBusinessUnit().getID(), scanType, pickListID, null, false);
			}
			UniqueItemScanInfo uisi = new UniqueItemScanInfo();
			if (scanType == 3) {
				fromUniqueItemToRepairScanInfo(ui, uisi);
			}
			else if (scanType == 4) {
				fromUniqueItemToRewashScanInfo(ui, uisi);
			}
			else if (scanType == 6) {
				fromUniqueItemToCheckPointScanInfo(trans, ui, uisi);
			}
			else if (scanType == 17) {
				fromUniqueItemToUniqueBundleScanInfo(trans, ui, uisi);
			}
			else if (scanType == 18) {
				fromUniqueItemToDepositStockScanInfo(trans, ui, uisi);
			}
			else if (scanType == 24) {
				// Types 24, 28 to 30, 32, 33, 40, 41, 42 and 44 return right after their own
				// mapping, so none of the business unit, residual value, primary id or sorting
				// steps below apply to them.
				fromUniqueItemToPickingScanInfo(IDCode, ui, uisi);
				return uisi;
			}
			else if (scanType == 25) {
				fromUnqiueItemToTreatmentScanInfo(IDCode, ui, uisi);
			}
			else if (scanType == 26) {
				fromUnqiueItemToAssignChipScanInfo(IDCode, ui, uisi);
			}
			else if (scanType == 28 ||
					 scanType == 29 ||
					 scanType == 32 ||
					 scanType == 30) {
				fromUniqueItemToAssembleORPackScanInfo(trans, IDCode, ui, uisi, scanType);
				return uisi;
			}
			else if (scanType == 33) {
				fromUniqueItemToItemForIssueBagContentsInfo(trans, IDCode, ui, uisi, scanType);
				return uisi;
			}
			else if (scanType == 40) {
				fromUniqueItemToScanInfoForFullLoad(ui, uisi);
				return uisi;
			}
			else if (scanType == 41) {
				fromUniqueItemToCGPScanInfo(IDCode, ui, uisi);
				return uisi;
			}
			else if (scanType == 42) {
				fromUniqueItemToCGPScanInfo(IDCode, ui, uisi);
				return uisi;
			}
			else if (scanType == 44) {
				fromUniqueItemToCGPMancoScanInfo(IDCode, ui, uisi);
				return uisi;
			} else
			if (scanType == 49) {
				// Scan type 49 fills only the assembly date and id, skipping the general mapping,
				// but still runs the business unit, residual value and size steps below.
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(trans, ui.getID()));
				uisi.setId(ui.getID());
			} else {
				// The reason code is loaded before the general mapping, presumably so that mapping
				// sees its filled fields; it is skipped when the fixed info or its reason code is
				// null.
				if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getReasonCode() != null) {
					pdReasonCode.loadInfo(trans, ui.getUniqueItemFixedInfo().getReasonCode());
				}
				fromUniqueItemToScanInfo(trans, ui, uisi,
										 (scanType == 2) || (scanType == 22));
				if (scanType == 43) {
					uisi.setFlags(null);
				}
			}
			// Internal and invoice business units are resolved for the listed scan types, and for
			// type 11 unless the pool item value is 3 or OR pack contents are allowed.
			if (IScanTypes.CHECK_INTERNAL_BUSINESSUNIT.contains(scanType) ||
				(scanType == 11 && uisi.getPoolItemValue() != 3 && !
				 uisi.isProductORPackContentsAllowed())) {
				BusinessUnit intBU = null;
				BusinessUnit invBU = null;
				ArrayList buList = null;
				// For a general pool item with no related customer the lookup returns processing,
				// internal and invoice units in that order; otherwise it returns internal then
				// invoice. A non-null list is assumed to hold all expected entries.
				if (uisi.getPoolItemValue() == 1 && ui.getRelatedCustomer() == null) {
					buList = pdCustomerActivities.getAllBUForGeneralPoolItem(trans, customerID,
						uisi.getProductID(), uisi.getBusinessUnitID());
					if (buList != null) {
						BusinessUnit procBu = (BusinessUnit) buList.get(0);
						uisi.setBusinessUnitID(procBu.getID());
						uisi.setProcessingBUCode(procBu.getCode());
						uisi.setProcessingBUDescription(procBu.getDescription());
						intBU = (BusinessUnit) buList.get(1);
						invBU = (BusinessUnit) buList.get(2);
					}
				} else {
					buList = pdCustomerActivities.getInternalAndInvBUForProduct(trans,
						uisi.getCustomerID(), uisi.getProductID(), uisi.getBusinessUnitID());
					if (buList != null) {
						intBU = (BusinessUnit) buList.get(0);
						invBU = (BusinessUnit) buList.get(1);
					}
				}
				if (intBU != null) {
					uisi.setInternalBUID(intBU.getID());
					uisi.setInternalBUCode(intBU.getCode());
					uisi.setInternalBUDescription(intBU.getDescription());
				} else
				if (!IScanTypes.CHECK_INTERNAL_BUSINESSUNIT.contains(scanType)) {
					uisi.setInternalBUID(session.getCurrentBusinessUnit().getID());
					uisi.setInternalBUCode(session.getCurrentBusinessUnit().getCode());
					uisi.setInternalBUDescription(session.getCurrentBusinessUnit().
												  getDescription());
				}
				if (invBU != null) {
					uisi.setInvoiceBUID(invBU.getID());
					uisi.setInvoiceBUCode(invBU.getCode());
					uisi.setInvoiceBUDescription(invBU.getDescription());
				} else
				if (!IScanTypes.CHECK_INTERNAL_BUSINESSUNIT.contains(scanType)) {
					uisi.setInvoiceBUID(session.getCurrentBusinessUnit().getID());
					uisi.setInvoiceBUCode(session.getCurrentBusinessUnit().getCode());
					uisi.setInvoiceBUDescription(session.getCurrentBusinessUnit().
												 getDescription());
				}
			}
			// Fills the processing unit code and description from the unit id when no earlier step
			// set them; an id of 0 or less skips the lookup.
			if (uisi.getProcessingBUCode() == null && uisi.getBusinessUnitID() > 0) {
				BusinessUnit  bb = pdBusinessUnit.getBusinessUnitCodeAndDesc(trans, uisi.getBusinessUnitID());
				uisi.setProcessingBUCode(bb.getCode());
				uisi.setProcessingBUDescription(bb.getDescription());
			}
			uisi.setResidualValue(ui.getResidualValue());
			uisi.setResidualValueAmount(ui.getResidualValueAmount());
			uisi.setPrimaryID(IDCode);

			// Types 1 and 4 show sorting info according to the plant setting INSCANDISPLAYAREA; if
			// reading it fails, the error is logged and 0 is used, giving the washing process
			// display.
			if (scanType == 1 || scanType == 4) {
				int settingInscanDisplayArea = 0;
				try {
					settingInscanDisplayArea = AppServer.getInstance().getIntSettingValue(
						session.getCurrentBusinessUnit().getPlant(), "INSCANDISPLAYAREA");
				} catch (Exception ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting changescandate");
					settingInscanDisplayArea = 0;
				}
				if (settingInscanDisplayArea == 0) {
					uisi.setSortingInfo(0);
					uisi.setSortInfoColor(ui.getWashingProcess().getColor());
					uisi.setSortingInfo1(ui.getWashingProcess().getCode());
					if (ui.getWashingProcess().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setSortingInfo2(ui.getWashingProcess().getDescription(session.getCurrentLanguage()).
											 getDescription());
					}
					uisi.setStoreActiveStockLocation(ui.getProduct().isStoreActiveStockLocation());
				} else if (scanMode == BATCH_MODE_GARMENTSORT)
                    uisi.setSortInfoColor(ui.getWashingProcess().getColor());
                else if(ui instanceof UniqueItemNonPool && ((UniqueItemNonPool)ui).getWearerEmployment().getLocker() != null){
                    uisi.setSortingInfo1(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
					uisi.setSortingInfo2(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
					uisi.setLockerID(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getID());
                }else{
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                // The finishing method is loaded only when its code is still null, so an already
                // loaded method is not fetched again.
                if (ui.getFinishingMethod() != null) {
					if (ui.getFinishingMethod().getCode() == null) {
						pdFinishingMethod.loadInfo(trans, ui.getFinishingMethod());
					}
					uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
					if (ui.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setFinishingMethodDescr(ui.getFinishingMethod().
													 getDescription(session.getCurrentLanguage()).getDescription());
					} else {
						uisi.setFinishingMethodDescr("");
					}
				}
				uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
				uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
				if (isUseImageViewer()) {
					uisi.setNumberOfImages(pdUniqueItemImage.getNumberOfImages(trans, ui.getID()));
				}
				uisi.setStatusID(ui.getStatus().getID());
				uisi.setStatusDescription(ui.getStatus().getDescription());
			} else if (scanType == 2 || scanType == 22 ||
					   scanType == 39 || scanType ==
					   50) {
				uisi.setLastOutscanDate(ui.getLastOutScanDate());
				setSortingInfo(trans, ui, uisi, session.getCurrentBusinessUnit().getID());
				if (ui.getFinishingMethod() != null && ui.getFinishingMethod().getCode() == null) {
					pdFinishingMethod.loadInfo(trans, ui.getFinishingMethod());
				}
				// Unlike the types 1 and 4 branch, this branch reads the finishing method without
				// a null check.
				uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
				if (ui.getFinishingMethod().getDescription(session.getCurrentLanguage()) != null) {
					uisi.setFinishingMethodDescr(ui.getFinishingMethod().
												 getDescription(session.getCurrentLanguage()).getDescription());
				} else {
					uisi.setFinishingMethodDescr("");
				}
				TransportArticle ta = pdStandardDelivery.getTransportArticleForOutscanScreen(trans, ui.getID());
				if (ta != null) {
					uisi.setMatLabel(ta.getCode());
					uisi.setTransportArticleDesc(ta.getDescription(session.getCurrentLanguage()).
												 getDescription());
				}
				uisi.setExpirationDays(ui.getExpirationDays());
				if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null) {
					pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
				}
				if (ui.getSizeDefinition() != null) {
					uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
					if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setSizeDescription(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).
												getDescription());
					}
				}
				if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool)ui).getWearerEmployment() != null && ((UniqueItemNonPool)ui).getWearerEmployment().getLocker() != null) {
					uisi.setBankCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getBank());
					uisi.setLockerCrSticker(((UniqueItemNonPool)ui).getWearerEmployment().getLocker().getLocker());
				}
				uisi.setProcessingBUCode(ui.getBusinessUnit().getCode());
				uisi.setProcessingBUDescription(ui.getBusinessUnit().getDescription());
			}
			if (scanType == 14) {
				if (ui.getRelatedCustomer() != null) {
                    ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans, ui.getRelatedCustomer().getID()));
                    uisi.setCustomerNumber(ui.getRelatedCustomer().getNumber());
					uisi.setCustomerName(ui.getRelatedCustomer().getName());
				}
				uisi.setSortingInfo1("");
				uisi.setSortingInfo2("");

				if (currentSdl != null && currentSdl.getDeliveryScheme() != null) {
					uisi.setSortingInfo1(currentSdl.getDeliveryScheme().getCode());
					if (currentSdl.getDeliveryScheme().getDescription(session.getCurrentLanguage()) != null) {
						uisi.setSortingInfo2(currentSdl.getDeliveryScheme().getDescription(session.getCurrentLanguage()).getDescription());
					}
				}

				// For type 14 the size definition fills several display fields: its code goes to
				// department, its width to sort colour, its length to the sorting system string
				// and its id to the out route id.
				uisi.setDepartmentDescription(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null) {
					uisi.setWearerConsDescription(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
				}else{
					uisi.setWearerConsDescription("");
				}
				uisi.setSortInfoColor(ui.getSizeDefinition().getWidth());
				uisi.setSortingsystemString(ui.getSizeDefinition().getLength());
				if(ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastInRoute() != null){
					// The out route number is the id of the driving day of the item's last
					// in-route, or 0 when there is no route.
					uisi.setOutRouteNumber((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
				}else{
					uisi.setOutRouteNumber(0);
				}
				uisi.setOutRouteID(ui.getSizeDefinition().getID());
			}

			// The mat label for type 15 is filled only when the company name equals the HUE
			// customer code.
			if(scanType == 15 && companyName.equals(CustomerCode.HUE.getCode())){
				uisi.setMatLabel(getMatLabel(trans, ui));
			}

			if (scanType == 27) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				uisi.setOutRouteDate(pdUniqueORPack.getORAssemblyDate(trans, ui.getID()));
			}

			if (scanType == 1) {
				// For type 1 with batch inscan or garment batch sort and a positive max batch
				// weight, the weight comes from the product size; 0 falls back to the product's
				// theoretical weight.
				if ((useBatchInscan || hasGarmentBatchSort) && getInscanMaxBatchWeight() > 0) {
					double weight = pdProductSize.getWeightOfProductSize(trans,
						ui.getProduct().getID(), ui.getSizeDefinition().getID());
					if (weight == 0) {
						weight = ui.getProduct().getTheoreticalWeight();
					}
					uisi.setProductWeight(weight);
				}
			}

			// In scan mode 5, for pool item value 2, the weight is tried in order: customer soil
			// weight, then product size weight, then theoretical weight, each used only when the
			// one before it is 0.
			if ((scanType == 1 || scanType == 2) && scanMode == BATCH_MODE_CLEANROOMBATCHES
				&& ui.getPoolItem() == 2) {
				double weight = pdProductListPerCustomer.getSoilWeight(trans, ui.getCustomer().getID(),
					ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
				if (weight == 0) {
					weight = pdProductSize.getWeightOfProductSize(trans, ui.getProduct().getID(), ui.getSizeDefinition().getID());
				}
				if (weight == 0) {
					weight = ui.getProduct().getTheoreticalWeight();
				}
				uisi.setProductWeight(weight);
			}

			// A size code that is still an empty string is filled from the size definition,
			// loading it first when its code is not yet known; a null size code is left as it is.
			if (ui.getSizeDefinition() != null && ui.getSizeDefinition().getCode() == null && ("").equals(uisi.getSizeCodeCrSticker())) {
				pdSizeDefinition.loadInfo(trans, ui.getSizeDefinition());
			}
			if (ui.getSizeDefinition() != null && ("").equals(uisi.getSizeCodeCrSticker())) {
				uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
				if (ui.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null) {
					uisi.setSizeDescription(ui.getSizeDefinition().getDescription(session.getCurrentLanguage()).
											getDescription());
				}
			}
			if(scanType == 39 || scanType == 50){
				if(ui.getUniqueItemRoute().getPlannedOutRoute() != null){
					uisi.setPlannedOutRouteColor(ui.getUniqueItemRoute().getPlannedOutRoute().getColor());
					if(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot() != null){
						uisi.setDepotCode(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getCode());
						uisi.setDepotDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDepot().getDescription());
					}
				}

				DescriptionObject desc = ui.getProduct().getColor().getDescription(session.getCurrentLanguage());
				if(desc != null){
					uisi.setProductColor(desc.getDescription());
				}

				// Types 39 and 50 cast the item to UniqueItemPool, so both expect a pool item
				// here.
				uisi.setActiveStockDeliveryID(((UniqueItemPool)ui).getActiveStockDeliveryID());

				if(ui.getUniqueItemRoute().getPlannedOutRouteControl() !=null) {
					uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
				}

				if(ui.getUniqueItemRoute().getPlannedOutDate() != null) {
					// The planned out date is turned into the project's weekday number and then
					// into the Java weekday number, which indexes dayDesc.
					int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
					dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
					uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
				}
				uisi.setRemarkForPackingInstructions(ui.getRemarkForRepairPointer());
				// Clears the batch number on the item after the scan info is built.
				ui.setBatchNumber(null);
			}
			return uisi;
		} catch (ScanException se) {
			throw se;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	/**
	 * These overloads fill in defaults: pick list id -1, no route controls and no substitute mode.
	 */
	public UniqueItem getUniqueItemForScan(Transaction trans, String IDCode, long businessUnitID, int scantype
										   ) throws ServerArchipelException, ScanException {
		return getUniqueItemForScan(trans, IDCode, businessUnitID, scantype, -1);
	}

	public UniqueItem getUniqueItemForScan(Transaction trans, String IDCode, long businessUnitID, int scantype,
										   long pickListID) throws ServerArchipelException, ScanException {
		return getUniqueItemForScan(trans, IDCode, businessUnitID, scantype, pickListID, null);
	}

	public UniqueItem getUniqueItemForScan(Transaction trans, String IDCode, long businessUnitID, int scantype,
										   long pickListID, ArrayList routeControls) throws ServerArchipelException,
										   ScanException {
		return getUniqueItemForScan(trans, IDCode, businessUnitID, scantype, pickListID, routeControls, false);
	}

	/**
	 * Picks the lookup for the scan type. Unknown types throw IllegalArgumentException, which the
	 * generic catch hands to the server handler, so the caller receives null rather than the
	 * exception.
	 */
	public UniqueItem getUniqueItemForScan (Transaction trans, String IDCode, long businessUnitID, int scantype, long pickListID, ArrayList routeControls, boolean isSubstituteMode) throws ServerArchipelException, ScanException
	{
		UniqueItem ui = null;
		try {
			switch (scantype) {
				case 1:
					ui = getUniqueItemForInScan (trans, businessUnitID, IDCode, null, null, false, null);  
					break;
				case 2:
					ui = getUniqueItemForOutScan (trans, businessUnitID, IDCode);
					break;
				case 3:
					ui = getUniqueItemForRepairScan(trans, businessUnitID, IDCode);
					break;
				case 4:
					ui = getUniqueItemForRewashScan(trans, businessUnitID, IDCode);
					break;
				case 5:
					ui = getUniqueItemForLateScan(trans, businessUnitID, IDCode);
					break;
				case 6:
					ui = getUniqueItemForCheckPointScan(trans, businessUnitID, IDCode);
					break;
				case 10:
					ui = getUniqueItemForRepairPointer(trans, businessUnitID, IDCode);
					break;
				case 12:
					ui = getUniqueItemForPutFlag(trans, businessUnitID, IDCode);
					break;
				case 14:
					ui = getUniqueItemForStorageScan(trans, businessUnitID, IDCode);
					break;


				case 15:
					ui = getUniqueItemForActiveStockOutScan(trans, businessUnitID, IDCode);
					break;
				case 16:
					ui = getUniqueItemForOutScanPerRoute(trans, businessUnitID, IDCode);
					break;
				case 17:
					ui = getUniqueItemForUniqueBundles(trans, businessUnitID, IDCode);
					break;
				case 18:
					ui = getUniqueItemForDepositStockScan(trans, businessUnitID, IDCode);
					break;
				case 22:
					ui = getUniqueItemForOutScan(trans, businessUnitID, IDCode);
					break;
				case 23:
					ui = getUniqueItemForMoveGarment(trans, businessUnitID, IDCode);
					break;

				case 24:
					ui = getUniqueItemForPickingScan(trans, businessUnitID, IDCode, pickListID);
					break;
				case 25:
					ui = getUniqueItemForTreatmentScan(trans, businessUnitID, IDCode);
					break;
				case 26:
					ui = getUniqueItemAssignChipScan(trans, businessUnitID, IDCode);
					break;
				case 27:
					ui = getUniqueItemForORPackScan(trans, businessUnitID, IDCode);
					break;
                // Types 28, 29, 31 and 32 share the plain assemble lookup; type 30 adds the
                // contents check before a quick assemble.
                case 28:
				case 29:
                case 31:
                case 32:
                    ui = getUniqueItemForAssembleORPackScan(trans, businessUnitID, IDCode);
					break;
				case 30:
                    ui = getUniqueItemForQuickAssembleORPackScanFirst(trans, businessUnitID, IDCode);
					break;
				case 33:
					ui = getUniqueItemForIssueBagContents(trans, businessUnitID, IDCode);
                    break;
                case 39:
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode,routeControls, isSubstituteMode);
                    break;
				case 40:
					ui = getUniqueItemForFullLoad(trans, IDCode);
					break;
				case 41:
					ui = getUniqueItemForCGPSoilReceivingScan(trans, businessUnitID, IDCode);
					break;
				case 42:
					ui = getUniqueItemForCGPCleanSortScan(trans, businessUnitID, IDCode);
					break;
                case 43:
					ui = getUniqueItemForOutScan(trans, businessUnitID, IDCode);
					break;
                case 44:
					ui = getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode);
                    break;
                case 45:
					ui = getUniqueItemForOutScan(trans, businessUnitID, IDCode);
					break;
                case 46:
					ui = getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode);
					break;
				case 48:
					ui = getUniqueItemForCRBLORPackScan(trans, businessUnitID, IDCode);
					break;
				case 49:
					ui = getUniqueItemForTSORPackScan(trans, businessUnitID, IDCode);
					break;
                case 50:
                    // Same lookup as type 39, with the extra trailing flag set to true.
                    ui = getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode,routeControls, isSubstituteMode, true);
                    break;
				default:
					throw new IllegalArgumentException ("Scan Type " + scantype + " not known !!!");
			}
			// The item is added to the scanned list only after the pack holding it passes the
			// status check; a failed check throws the pack-status exception.
			if (isValidStatusPackContainingScannedItem(trans, ui, IDCode)) {
				addUI(ui);
				return ui;
			} else {
				throw  scanExceptionScannedContainingUIPackStatus;
			}
		} catch (ScanException e) {
			ScanException se = e;
			// A ScanException other than the pack-status one is replaced by the pack-status
			// exception when the item's containing pack fails the status check, so that reason
			// takes priority over the one from the lookup.
			if (se != scanExceptionScannedContainingUIPackStatus && !isValidStatusPackContainingScannedItem(trans, ui, IDCode) ) {
				se = scanExceptionScannedContainingUIPackStatus;
			}
			// Any item cached under this IDCode by the failed lookup is dropped from the session
			// list, so a rejected scan leaves no entry behind.
			if (getCurrentUniqueItem(IDCode) != null )removeUI(getCurrentUniqueItem(IDCode).getID());
			throw se;
		}catch (Exception e) {ExceptionHandlerServer.handle(e); return null;}
	}

	private boolean isValidStatusPackContainingScannedItem(Transaction trans, UniqueItem scannedUI, String IDCode) {
		try {
			// With no item returned, the ID falls back to the one cached for the IDCode, or -1
			// when nothing is cached.
			return pdUniqueORPack.validateUIStatusIfUIIsPackContent(trans, (scannedUI == null ? (getCurrentUniqueItem(IDCode) != null? getCurrentUniqueItem(IDCode).getID(): -1L) : scannedUI.getID()));
		} catch (Exception ex) {
			// Any error during validation counts as an invalid status, so a failing check rejects
			// the scan instead of letting it through.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
		return false;
	}

	/**
	 * It checks if the contents of the pack are uniquely coded or lotnumber required: if it is the scan is not allowed !
	 */
	protected UniqueItem getUniqueItemForQuickAssembleORPackScanFirst(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getUniqueItemForAssembleORPackScan(trans, businessUnitID, IDCode);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productID", 1, Long.valueOf(uniqueItem.getProduct().getID()), 9);
		sc.addCondition("uniqueItemID", 1, Long.valueOf(uniqueItem.getID()), 9);
		ArrayList contents = pdPackContents.getCollectionForAssembleOrPack(trans, sc);
		if (contents != null && contents.size() > 0) {
			Iterator it = contents.iterator();
			PackContents pc = null;
			while (it.hasNext()) {
				pc = (PackContents) it.next();
				if (pc.isUniquelyCoded() || pc.getProduct().isLotNumberRequired()) {
					throw new ServerArchipelException(res.getString("msgUniqueContentsOrLotNumber"), res.getString("msgUniqueContentsOrLotNumber"));
				}
			}
		}
		return uniqueItem;
	}

	protected UniqueItem getUniqueItemForAssembleORPackScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

		UniqueItem uniqueItem = null;
		uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, false);
		// The product is loaded here because the quick-assemble check reads product flags from the
		// pack contents.
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		return uniqueItem;
	}

	public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(Transaction trans, String IDCode, UniqueItemScanInfo uisiFirst, int scanType, boolean sameIDCode) throws ServerArchipelException, ScanException {
        try {
			// When the same IDCode is scanned again, no new lookup is done and the item passed on
			// is null.
			UniqueItem ui = (sameIDCode ? null : getUniqueItemForScan(trans, IDCode, session.getCurrentBusinessUnit().getID(), scanType));

			UniqueItemScanInfo uisi = new UniqueItemScanInfo();

			// Only scan type 31 produces scan info. Any other type returns null, after the lookup
			// above has already run.
			if (scanType != 31) {
                return null;
			}
            fromUniqueItemToQuickAssembleORPackScanInfo (trans, IDCode, ui, uisiFirst, uisi, scanType, sameIDCode);
			return uisi;
        } catch (ScanException se) { throw se;
        } catch (Exception e) {ExceptionHandlerServer.handle(e); return null; }
	}

	protected UniqueItem getUniqueItemAssignChipScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
	 
		 
		UniqueItem uniqueItem = null;
        uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Only items whose status code is "20" or "30" may have a chip assigned. The error shows
		// the status description in the session language and falls back to the raw code.
		if (!uniqueItem.getStatus().getCode().equals("20") && !uniqueItem.getStatus().getCode().equals("30")) {
			String statusDesc = uniqueItem.getStatus().getCode();
			if (uniqueItem.getStatus().getDescription(session.getCurrentLanguage()) != null && uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription() != null) {
				statusDesc = uniqueItem.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
			}
			throw new ScanException(res.getString("msgStatusIs")+" "+ statusDesc);
		}

        // reject items whose primary and secondary IDs do not fit the configured assign-chip mode
		int mode = 0;
		// A failure to read the mode is handled and mode stays 0, and mode 0 skips both ID checks
		// below.
		try {
			mode = pdUniqueIdConfiguration.getModeForAssignChipScan(trans, session.getCurrentBusinessUnit().getID(), 1);
		} catch (Exception e) {ExceptionHandlerServer.handle(e);}
		// Mode 1 requires a secondary ID equal to the primary one. Mode 2 only rejects a secondary
		// ID that is present and differs, so a missing secondary ID passes.
		if ((mode == 1 && (uniqueItem.getSecondaryID() == null || !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID())))
				|| (mode == 2 && uniqueItem.getSecondaryID() != null && !uniqueItem.getPrimaryID().equals(uniqueItem.getSecondaryID()))) {
				throw new ScanException(res.getString("msgAlreadyHaveDifferentPrimaryID"));
		}
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		if (uif.getIssuedByWorkOrder() != null) {
			pdWorkOrder.loadInfo(trans, uif.getIssuedByWorkOrder());
		}
		uniqueItem.setUniqueItemFixedInfo(uif);
		if (uniqueItem instanceof UniqueItemNonPool) {
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		} else if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
		}else if (uniqueItem.getLastDistributionPoint() != null){
			pdDistributionPoint.loadRelatedInfo(trans, uniqueItem.getLastDistributionPoint());
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		addUI(uniqueItem);
		return uniqueItem;

	 
	}

    /**
	 * Relinks the outstanding delivery scans of the given route control to the
	 * route controls of the planned out routes of their unique items.
	 */
    public void relinkOutStandingDelScans(Transaction trans, RouteControl rc) throws ServerArchipelException
	{
        try {
            ArrayList scans = pdDeliveryScan.getOutstandingRecordsForRouteControl(trans, rc.getID());
            // A null or empty result means there is nothing to relink.
            if (scans == null || scans.size() == 0) return;
            Iterator it = scans.iterator();
            DeliveryScan ds = null;
            long prevCustID = -1;
            java.sql.Date date = new java.sql.Date(System.currentTimeMillis());
			Route lastInRoute = null;
			java.sql.Date lastInDate = null;
			RouteStop routeStop = null;
            ArrayList routeStops = null;
            ArrayList allRouteStops = null;
            long prevDipID = -1;
            UniqueItem uniqueItem = null;
			ArrayList garmDelDays = null;
			ArrayList linenDelDays = null;
			ArrayList outRouteControls = null;
            ProductListPerCustomer plpc = null;
			while (it.hasNext()) {
				ds = (DeliveryScan) it.next();
				// Delivery days, garment route stops and, for scans without a route stop, the last
				// in-route are fetched only when the customer changes. The loop therefore relies
				// on scans being grouped by customer.
				if (prevCustID == -1 || prevCustID != ds.getCustomerLink().getID()) {
					garmDelDays = pdCustomer.getAllDeliveryDays(trans, ds.getCustomerLink().getID(), 2);
					linenDelDays = pdCustomer.getAllDeliveryDays(trans, ds.getCustomerLink().getID(), 1);
					routeStops = pdRouteStop.getRouteStopForCustomerForGarments(trans, ds.getCustomerLink().getID(), -2);
					if (ds.getRouteStop() == null) {
						ArrayList al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer (trans, ds.getCustomerLink().getID(), date, ds.getProductLink().getProduct().getTypeOfMerchandise(), ds.getDeliveryPointLink().getID());
						lastInRoute = (Route) al.get(0);
						lastInDate = (java.sql.Date) al.get(1);
						routeStop = (RouteStop) al.get(2);
					}
					prevCustID = ds.getCustomerLink().getID();
				}
				// The delivery-point route stops are merged with the customer-wide list fetched
				// above, so the customer block must run first.
				if (prevDipID == -1 || prevDipID != ds.getDeliveryPointLink().getID()) {
					allRouteStops = pdRouteStop.getRouteStopForCustomerForGarments(trans, ds.getCustomerLink().getID(), ds.getDeliveryPointLink().getID());
					allRouteStops.addAll(routeStops);
					prevDipID = ds.getDeliveryPointLink().getID();
				}
                uniqueItem = new UniqueItemNonPool (ds.getUniqueItemLink().getID());
				pdUniqueItem.loadInfo(trans, uniqueItem);
				if (uniqueItem.getBusinessUnit() != null) {
					long plantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, uniqueItem.getBusinessUnit().getID());
					uniqueItem.getBusinessUnit().setPlant(new Plant(plantID));
				}

				// Only items whose pool flag is 2 are relinked; all other scans keep their route
				// control untouched.
				if (uniqueItem.getPoolItem() != 2) {
					continue;
				}
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo (uniqueItem.getID());
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				uniqueItem.setUniqueItemFixedInfo(uif);
				UniqueItemRoute uir = new UniqueItemRoute (uniqueItem.getID());
				try {
					pdUniqueItemRoute.loadInfo(trans, uir, false);
					// Scans without a route stop use the customer's last in-route from the lookup;
					// the others use the route and driving date of the given route control.
					if (ds.getRouteStop() == null){ 						
						uir.setLastInRoute(lastInRoute);
						uir.setLastInDate(lastInDate);
					}else{
						uir.setLastInRoute(ds.getRouteControl().getRoute());
						uir.setLastInDate(rc.getDrivingDate());
					}
					uniqueItem.setUniqueItemRoute(uir);
					if (uir.getLastInRoute() != null ) {
						pdRoute.loadInfo(trans, uir.getLastInRoute());
					}
				} catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
				}
				pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);

				pdWearerEmployment.loadRelatedInfo(trans,((UniqueItemNonPool) uniqueItem).getWearerEmployment());
				((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().setID(ds.getDeliveryPointLink().getID());

				if (uniqueItem.getCustomer() != null) {
					uniqueItem.getCustomer().setGarmentDeliveryDays(garmDelDays);
					uniqueItem.getCustomer().setLinenDeliveryDays(linenDelDays);
				}
                 
				// plpc is only reassigned when a customer is present, so an item without a
				// customer keeps the previous item's value.
				if (uniqueItem.getCustomer() != null)
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, rc.getDrivingDate(), uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(),uniqueItem.getFinishingMethod().getID());

				if (plpc != null) {
					if (plpc.getDelayedEvenExchange() != 0) {
						uniqueItem.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
					}
				}
				if (ds.getRouteStop() != null) pdRouteStop.loadInfo(trans, ds.getRouteStop());
                fillPlannedOutRoute(trans, (UniqueItemNonPool) uniqueItem, ds.getRouteStop() == null? routeStop:ds.getRouteStop(), uniqueItem.getCustomer(), rc.getDrivingDate(), plpc);
				if (uniqueItem.getUniqueItemRoute() == null) continue;
				if (outRouteControls == null) outRouteControls = new ArrayList();
				boolean found = false;
				RouteControl rco = null;

				Iterator itr = outRouteControls.iterator();
				// Reuses a route control already collected for the same planned out date and
				// route. This list is never added to, so every scan that reaches here goes through
				// creation.
				while (itr.hasNext() && !found) {
					rco = (RouteControl) itr.next();
                    if(ABSUtil.compareSQLDates(rco.getDrivingDate(),uniqueItem.getUniqueItemRoute().getPlannedOutDate()) == 0 && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() == rco.getRoute().getID()) {
						found = true;
					}
				}
				if (found) { ds.setRouteControl(rco); }
				if (!found) {
					// A route control is created only when both the planned out route and date are
					// set; otherwise the scan is unlinked by setting its route control to null.
					if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
							   Plant routePlant = null;
							   // A route plant is only resolved when internal processing is
							   // checked, and then from the cached plant if its ID is positive, or
							   // else by a lookup.
							   if (checkForInternalProcessingBU && uniqueItem.getPoolItem() != 3) {
								   if (uniqueItem.getBusinessUnit().getPlant() != null && uniqueItem.getBusinessUnit().getPlant().getID() > 0) {
										routePlant = uniqueItem.getBusinessUnit().getPlant();
								   }else{
									   long idPlant = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
 									   routePlant = new Plant(idPlant);
								   }
								}

								createRouteControl(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute(), uniqueItem.getUniqueItemRoute().getPlannedOutDate(), routePlant);

						   // The route control is read back after creation so the scan links to
						   // the stored record for that route and date.
						   ds.setRouteControl((RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutDate()));

					} else ds.setRouteControl(null);
				}
				// Only the route-control link of the scan is written back.
				pdDeliveryScan.updateRouteControlOnly(trans, ds);
			}
		} catch(Exception e) {ExceptionHandlerServer.handleWithLogOnly(e, "Error");}
	}

  protected void fromUniqueItemToQuickAssembleORPackScanInfo(Transaction trans, String IDCode, UniqueItem ui, UniqueItemScanInfo uisiFirst, UniqueItemScanInfo uisiLast, int scanType, boolean sameIDCode) throws ServerArchipelException {
    // When the scanned ID code is the same as the first one, the details of the first scan are
    // copied instead of being read from the item again. The first scan info must then be filled
    // already.
    if (!sameIDCode){
		  uisiLast.setId(ui.getID());
		  uisiLast.setPrimaryID(IDCode);
		  uisiLast.setProductID(ui.getProduct().getID());
		  uisiLast.setProductCode(ui.getProduct().getCode());
		  DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		  // A missing description in the session language becomes an empty string instead of null.
		  uisiLast.setProductDescription( (dObj == null) ? "" : dObj.getDescription());
                  dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		  uisiLast.setStatusDescription( (dObj == null) ? "" : dObj.getDescription());
		  uisiLast.setPoolItemValue(ui.getPoolItem());
		  uisiLast.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
    } else {
                  uisiLast.setId(uisiFirst.getId());
		  uisiLast.setPrimaryID(IDCode);
		  uisiLast.setProductID(uisiFirst.getProductID());
		  uisiLast.setProductCode(uisiFirst.getProductCode());
		  uisiLast.setProductDescription(uisiFirst.getProductDescription());
		  uisiLast.setStatusDescription(uisiFirst.getStatusDescription());
		  uisiLast.setPoolItemValue(uisiFirst.getPoolItemValue());
		  uisiLast.setProductVolumeUnits(uisiFirst.getProductVolumeUnits());

          }

		  // Any extra information is read by position: expiration date, then treatment type code,
		  // color, description and ID. A non-empty list must therefore hold at least five entries
		  // in that order. A null or empty list leaves these fields unset.
		  ArrayList additionalInfo = pdUniqueItem.getUniqueItemInfoORSForQuickAssembleScan(trans, IDCode, uisiFirst);
		  if (additionalInfo != null && !additionalInfo.isEmpty()){
			uisiLast.setStockExpirationDate( (java.sql.Date) additionalInfo.get(0));
			uisiLast.setTreatmentTypeCode( (String) additionalInfo.get(1));
			uisiLast.setTreatmentTypeColor( (String) additionalInfo.get(2));
			uisiLast.setTreatmentTypeDescription( (String) additionalInfo.get(3));
			uisiLast.setTreatmentTypeID( (Long) additionalInfo.get(4));
		  }
  }

  protected UniqueItem getUniqueItemForIssueBagContents(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException{
		// The returned item is a placeholder with ID -1. It is never loaded from the database.
		// When a wearer is found, its search name goes into the batch number and its ID into the
		// residual value. The bag-contents info step reads them back from those fields.
		UniqueItem uniqueItem = new UniqueItemNonPool(-1L);
                Wearer w = pdWearer.validateItemForIssueBagContentsScan(trans, res, IDCode);
                if (w != null) {
                  uniqueItem.setBatchNumber(w.getSearchName());
                  uniqueItem.setResidualValue(w.getID());
                }
		return uniqueItem;
  }

  protected void fromUniqueItemToItemForIssueBagContentsInfo(Transaction trans, String IDCode, UniqueItem ui, UniqueItemScanInfo uisi,
                                                int scanType) throws ServerArchipelException {
	  uisi.setId(ui.getID());
          uisi.setPrimaryID(IDCode);
          // Here the batch number holds the wearer's search name set while fetching the item for
          // issue bag contents.
          uisi.setBankCrSticker(ui.getBatchNumber());
          uisi.setResidualValue(ui.getResidualValue());
  }

  public UniqueItem getUniqueItemForStockInventory(Transaction trans, long businessUnitID, String IDCode, long stockRoomLocationID) throws ServerArchipelException, ScanException{
    UniqueItem uniqueItem =  getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
    long srlInspectID = -1;
    pdStatus.loadInfo(trans, uniqueItem.getStatus());
    pdStay.loadInfo(trans, uniqueItem.getStay());
    // The item is rejected only when the status check and the stay check both fail. Either one
    // passing is enough.
    if (!uniqueItem.getStatus().getCode().equals("10") && !uniqueItem.getStay().getCode().equals(10)){
      throw new ScanException(res.getString("msgUniqueItemNotStock") + ". \n" + res.getString("msgStatus_") + ": " + uniqueItem.getStatus().getFactoryDescription() + ", " + res.getString("msgStay") + ": " + uniqueItem.getStay().getFactoryDescription());
    }
    UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
    pdUniqueItemFixedInfo.loadInfo(trans, uif);
    uniqueItem.setUniqueItemFixedInfo(uif);

    pdStockRoomLocation.loadInfo(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
    // Every stock room must have an INSPECT/INSPECT location. If the lookup returns zero or less
    // the scan is rejected, even when the item is already in the scanned location.
    srlInspectID =  pdStockRoomLocation.getStockRoomLocationID(trans, uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), "INSPECT", "INSPECT");
    if (srlInspectID <= 0){
      throw new ScanException(res.getString("msgLocationInspect"));
    }
    if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null){
      boolean sameLocation = (stockRoomLocationID == uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID());
      // An item found in a different location is accepted only when that location was
      // inventory-checked less than 90 days ago. A missing check date, or one 90 or more days
      // back, rejects the scan and names the row and location code. For example, on a scan day of
      // the 100th day, a check on day 10 or earlier rejects, and day 11 passes.
      if (!sameLocation){
              java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
              if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck() == null ||
                 (ABSUtil.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck(),ABSUtil.getDatePlusDays(today,-90)) <= 0)){
                 ScanException scanEx = new ScanException(res.getString("msgItemsBelongsToSrl") + ": " + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode() + "/" + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode());
                 throw scanEx;
              } 
             //Case inventory date
             uniqueItem.setStockTransferUniqueItem(new StockTransferUniqueItem());
             uniqueItem.getStockTransferUniqueItem().setPrimaryId(res.getString("msgInventoryDate") + " " + uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck());
      }
    }

    pdQualityGrade.loadInfo(trans,uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
    pdProduct.loadInfo(trans,uniqueItem.getProduct());
    pdSizeDefinition.loadInfo(trans,uniqueItem.getSizeDefinition());
    return uniqueItem;
  }

  public void determineDeliveryDateInscan(Transaction trans, UniqueItem uniqueItem, Date scanDate, ProductListPerCustomer plpc) throws ServerArchipelException, ScanException {
       java.sql.Date currentDate = new java.sql.Date(scanDate.getTime());
       pdBusinessUnit.loadInfoForPrintQueue(trans,uniqueItem.getBusinessUnit());
       long plantID = uniqueItem.getBusinessUnit().getPlant().getID();
       long customerId = -1;
       // Customer is taken in order: the item's own customer, then for pool items the last
       // customer, then the department customer of the current or last distribution point. Each
       // later source is used only while customerId is still below zero.
       if (uniqueItem.getCustomer() != null){
         customerId = uniqueItem.getCustomer().getID();
       } else if ( uniqueItem instanceof UniqueItemPool){
         customerId = ((UniqueItemPool)uniqueItem).getLastCustomer() != null ? ((UniqueItemPool)uniqueItem).getLastCustomer().getID() : -1;
       }
       long delpointId = -1;
       long depId = -1;
       // Non-pool items take their delivery point from the wearer employment. Pool items use the
       // current distribution point if set, otherwise the last one, and also fill in the
       // department.
       if ( uniqueItem instanceof UniqueItemNonPool ){
         delpointId = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
       } else if ( uniqueItem instanceof UniqueItemPool){
         if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null){
           DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID());
           if (dip != null){
             pdDistributionPoint.loadInfo(trans, dip);
             delpointId = dip.getDeliveryPoint().getID();
             depId = dip.getDepartment().getID();
             pdDepartment.loadInfo(trans, dip.getDepartment());
             if (customerId < 0){
               customerId = dip.getDepartment().getCustomer().getID();
             }
           }
	 } else if (((UniqueItemPool)uniqueItem).getLastDistributionPoint()!= null){
           DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPoint().getID());
           if (dip != null){
             pdDistributionPoint.loadInfo(trans, dip);
             delpointId = dip.getDeliveryPoint().getID();
             pdDistributionPoint.loadDepartmentInfo(trans,dip );
             depId = dip.getDepartment().getID();
             pdDepartment.loadInfo(trans, dip.getDepartment());
             if (customerId < 0){
               customerId = dip.getDepartment().getCustomer().getID();
             }
           }
         }
       }
       // Without a customer from the item, its last customer or a distribution point's department,
       // no delivery date can be set, so the item is left unchanged.
       if (customerId < 0){
         return;
       }

       // The item's own department takes precedence over the one found through the distribution
       // point.
       long departmentId = uniqueItem.getDepartment() != null ? uniqueItem.getDepartment().getID() : depId;
       // An item that is the contents of an OR pack is routed by the pack: the plant switches to
       // the processing business unit found for the product and customer, and the product list is
       // looked up with the pack's product, size and finishing method rather than the item's own.
       UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true, false);
       if (uniqueORPack != null){
         pdUniqueORPack.load(trans, uniqueORPack);
         BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), customerId);
         pdBusinessUnit.loadInfoForPrintQueue(trans,bu);
         plantID = bu.getPlant().getID();
       }
       // A product list passed in by the caller is used as is. Only a null one is looked up. Pool
       // item value 3 uses the item's customer directly, so that customer must not be null on that
       // path.
       if (plpc == null){
	 if (uniqueORPack != null){
           plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, customerId, uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID(), -1, false, true);
         } else if (uniqueItem.getPoolItem() == 3) {
           plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
         } else {
          plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, currentDate, uniqueItem);
	 }
       }
       if (plpc == null){
	throw new ScanException(res.getString("msgNoPLPC"));
       }
       int typeOfMerch = 0;
       if (plpc.getProduct() != null){
         typeOfMerch =  plpc.getProduct().getTypeOfMerchandise();
       }
       // A type of merchandise of zero on the list's product is treated as unknown and read again
       // by product ID, using the item's product when the list has none.
       if (typeOfMerch == 0){
         typeOfMerch = pdProduct.getTypeOfMerchandise(trans, plpc.getProduct() != null ? plpc.getProduct().getID() : uniqueItem.getProduct().getID());
       }

       long plpcId = plpc.getID();
       long distributionpointId = uniqueItem.getDistributionPointID();
       String addToLog = "N";
	UniqueItemRoute uniqueitemroute = new UniqueItemRoute();
	if ( uniqueItem instanceof UniqueItemNonPool ){
         uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans,
   	    			                plantID,
                                            customerId,
                                            delpointId,
                                            departmentId,
                                            typeOfMerch,
                                            currentDate,
                                            plpcId,
                                            distributionpointId,
                                            addToLog);
       } else if ( uniqueItem instanceof UniqueItemPool && (plpc.getDelayedEvenExchange() > 0) ){
   	    // Pool items get a route only when their product list entry has a delayed even exchange
   	    // above zero. Otherwise the route stays a fresh empty UniqueItemRoute, and the copies
   	    // below set the item's route fields from that empty object.
   	    uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans,
   	    			                plantID,
                                            customerId,
                                            delpointId,
                                            departmentId,
                                            typeOfMerch,
                                            currentDate,
                                            plpcId,
                                            distributionpointId,
                                            addToLog,
                                            true);
            // A planned out date earlier than the scan date gets a second lookup, this time
            // starting from that planned out date instead of the scan date.
            if (ABSUtil.compareSQLDates(uniqueitemroute.getPlannedOutDate(), currentDate) < 0){
                   uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans,
   	    			                plantID,
                                            customerId,
                                            delpointId,
                                            departmentId,
                                            typeOfMerch,
                                            uniqueitemroute.getPlannedOutDate(),
                                            plpcId,
                                            distributionpointId,
                                            addToLog,
                                            true);
            }
       }
       // Without a stored route the item gets a new route under its own ID. With one, it is
       // reloaded first so the fields not copied below keep their stored values. A
       // NoDataFoundException leaves the route as it was.
       if (uniqueItem.getUniqueItemRoute() == null){
		uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
       }else {
            try {
              pdUniqueItemRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute(), false);
            }catch(NoDataFoundException e){}
       }
	uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
	uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
	uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
	uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
	uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
	uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
	uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
        if ( uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() > 0){
           pdRoute.load(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
        }
	uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
 }

 /**
  * Overloads default substitute mode to false, then the last flag to false.
  */
 protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(Transaction trans, long businessUnitID, String IDCode, ArrayList routeControls) throws ServerArchipelException, ScanException {
     return getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode, routeControls, false);
 }

 protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(Transaction trans, long businessUnitID, String IDCode, ArrayList routeControls, boolean isSubstituteMode) throws ServerArchipelException, ScanException {
     return getUniqueItemForOutScanBulkPutUpByRoute(trans, businessUnitID, IDCode, routeControls, isSubstituteMode, false);
 }

    /**
     * Gets a UniqueItem object which is identified by ID code, and it is related to 
     * a list of route controls.
     *
     * @param trans current transaction
     * @param businessUnitID the corresponding business unit (work station) of the current scan operation
     * @param IDCode the ID code
     * @param routeControls_ a list of route controls related to this delivery operation
     * @param isSubstituteMode if this flag is set and the RouteControl for OutScan is null,
     * then it seraches for a corresponding active Delivery in any RouteControl which has substitute truck
     * @param isMultiRead shows if we are in multiread mode or not
     * @return the proxy unique item
     * @exception ServerArchipelException server exception
     * @exception ScanException scanning exception
     */
    protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(Transaction trans, long businessUnitID, String IDCode, ArrayList routeControls_, boolean isSubstituteMode, boolean isMultiRead) throws ServerArchipelException, ScanException {
        // The current date is used as the reference date for the per-customer product list lookup
        // below.
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        Customer customer = null;
        ProductListPerCustomer plpc = null;
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (uniqueItem.getRelatedCustomer() != null)
            customer = uniqueItem.getRelatedCustomer();
        // Pool item type 2 can never be out-scanned this way. In multiread mode the message also
        // names product, size and finishing method, because the operator cannot tell which of
        // several tags failed.
        if (uniqueItem.getPoolItem() == 2) {
            if (!isMultiRead)
                throw new ScanException(res.getString("msgPoolItem"));
            else {
                pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                throw new ScanException(res.getString("msgPoolItem") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
            }
        }
        // Status and stay must be loaded before the stay number is tested below.
        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        pdStay.loadInfo(trans, uniqueItem.getStay());
        // we do cooling checking only if we are in Stock
        if (uniqueItem.getLastOutScanDate() != null &&
                uniqueItem.getStay().getStayNr() == 20) {
            // check if the configured hour interval has passed since the last out scan
            if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new java.util.Date()) < outscanAllowHourInterval) {
                ScanException exception = null;
                if (!isMultiRead)
                    exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
                else {
                    pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                    exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                }
                throw exception;
            } else {
                // the product must have an active put-up setting of the expected type in this plant
                pdProduct.loadInfo(trans, uniqueItem.getProduct());
                Product p = pdProduct.getProductFabricInfo(trans, uniqueItem.getProduct().getID(), session.getCurrentLanguage().getID());
                uniqueItem.getProduct().setColor(p.getColor());
                PlantProductSettings plantSettings = pdPlantProductSettings.findPlantProductSettingsForProduct(trans, uniqueItem.getProduct().getID(), session.getCurrentBusinessUnit().getPlant().getID());
                // The product is accepted only if the current plant has an active setting with
                // put-up type 4. A missing setting is treated the same as a wrong one.
                if (plantSettings == null || plantSettings.getPutUpType() != 4 || !plantSettings.isActive()) {
                    if (!isMultiRead)
                        throw new ScanException(res.getString("msgWrongPutupType"));
                    else {
                        pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                        throw new ScanException(res.getString("msgWrongPutupType") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                    }
                }
                // check if this item is uniquely coded.....
                if (customer != null) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true, false);
                    // If no product list entry exists for the customer, the scan is accepted. It
                    // is rejected only when an entry exists and says the item is not coded
                    // uniquely.
                    if (plpc != null && !plpc.isCodeUniquely()) {
                        if (!isMultiRead)
                            throw new ScanException(res.getString("errorUniqueCoded"));
                        else {
                            pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                            throw new ScanException(res.getString("errorUniqueCoded") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                        }
                    }
                }
            }
        }// end if check cooling period and check coded unique item

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // Any failure to load the route info is swallowed and replaced by an empty route with ID
        // 0. After this step, getUniqueItemRoute() is never null, which the code below depends on.
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
        }
        if (uniqueItem.getUniqueItemRoute() == null)
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));

        // When no customer is linked, -1 is passed so the delivery is matched by product and size
        // only.
        ActiveStockDelivery activeStock = pdActiveStockDelivery.getDeliveryByProductSizeRoute(trans, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer != null ? customer.getID() : -1, routeControls_);
        // Same customer not planned on selected route. Automatic searches entire list of routes for delivery. If not found check for "substitute" route/routecontrol. 
        int systemSettingBULKPUTUPEXTRASCANS = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "BULKPUTUPEXTRASCANS");
        // The substitute lookup runs only when exactly one route control is selected and the item
        // has no related customer. That is the case in substitute mode, or in multiread mode when
        // the plant setting BULKPUTUPEXTRASCANS is 0.
        if (activeStock == null && (isSubstituteMode || (isMultiRead && systemSettingBULKPUTUPEXTRASCANS == 0)) && routeControls_ !=null && routeControls_.size() == 1 && uniqueItem.getRelatedCustomer() == null) {
            activeStock = pdActiveStockDelivery.getActiveStockForSubstitute(trans, (Long) routeControls_.get(0));
        }
        if (activeStock != null) {
            RouteControl rc = activeStock.getRouteControl();
            pdRouteControl.loadInfo(trans, rc);
            pdRoute.loadInfo(trans, rc.getRoute());
            // to verify if the invoices are generating. If so, alert the user
            if (rc.getInvoicesGenStatus() == 2) {
                throw new ScanException(res.getString("errorInvoiceGeneration") + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription() + " - " + rc.getDrivingDate().toString() + ". " + res.getString("errorTryAgainLater"));
            }
            uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(rc.getDrivingDate());
            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
            ((UniqueItemPool) uniqueItem).setActiveStockDeliveryID(activeStock.getID());
            // set also the field "planned_depot_code" for outgoing scan
            if (rc.getRoute().getDepot() != null) {
                String depotCode = (String) HelperService.getObjectByCode(trans, "depot", "code", 1, new String[]{"depot_id"}, new Object[] {rc.getRoute().getDepot().getID()});
                rc.getRoute().getDepot().setCode(depotCode);
            }
            // next we will get the route data for the last in
            if (customer != null) {
                // -1 means no specific delivery point, and it is used whenever the item has no
                // distribution point.
                long delPoint = -1;
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getDistributionPoint().getID());
                    if (dip != null) {
                        pdDistributionPoint.loadInfo(trans, dip);
                        delPoint = dip.getDeliveryPoint().getID();
                    }
                }
                long routePlantID = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
                ArrayList al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customer.getID(), rc.getDrivingDate(), uniqueItem.getProduct().getTypeOfMerchandise(), delPoint, false, routePlantID);
                // The list is read positionally: route, date, route stop. This assumes the query
                // always returns all three entries.
                Route lastInRoute = (Route) al.get(0);
                java.sql.Date lastInDate = (java.sql.Date) al.get(1);
                RouteStop routeStop = (RouteStop) al.get(2);
                Stop stop = pdStop.getStopForCustomerForRoute(trans, customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), delPoint);
                uniqueItem.getUniqueItemRoute().setLastInRoute(lastInRoute);
                uniqueItem.getUniqueItemRoute().setLastInDate(lastInDate);
                uniqueItem.getUniqueItemRoute().setPlannedOutRS(routeStop);
                uniqueItem.getUniqueItemRoute().setPlannedOutStop(stop);
            }
        } else { // if there is no available stock delivery, so we have to know if the selected route is related to the customer of the POU
            if (isMultiRead && customer != null) {
                // Only the first selected route control is checked. This path assumes
                // routeControls_ is not empty in multiread mode.
                RouteControl rc = new RouteControl(((Long) routeControls_.get(0)).longValue());
                pdRouteControl.loadInfo(trans, rc);
                long delPoint = -1;
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getDistributionPoint().getID());
                    if (dip != null) {
                        pdDistributionPoint.loadInfo(trans, dip);
                        delPoint = dip.getDeliveryPoint().getID();
                    }
                }
                // The stop lookup here deliberately ignores the delivery point (-1) and only
                // checks that the customer is planned on the route at all. The delPoint computed
                // above is not used.
                Stop stop = pdStop.getStopForCustomerForRoute(trans, customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), -1);
                if (stop == null) {
                    pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                    throw new ScanException(res.getString("errorRouteNotDefinedForCustomer") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                }
            }
            // Without a matching delivery, all planned-out fields are cleared and the active stock
            // delivery ID is set to -1. This keeps values loaded earlier from being carried into
            // the scan.
            uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(null);
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
            ((UniqueItemPool) uniqueItem).setActiveStockDeliveryID(-1);
            uniqueItem.getUniqueItemRoute().setPlannedOutRS(null);
            uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
            if (customer != null) {
                long distribPointID = ((UniqueItemPool) uniqueItem).getDistributionPoint() != null ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1;
                // The packing instructions are stored in the repair remark field so they are shown
                // to the operator.
                String instructions = pdStandardDeliveryLine.getPackingInstructionsForProduct(trans, distribPointID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer.getID());
                uniqueItem.setRemarkForRepairPointer(instructions);
            }
        }
        return uniqueItem;
    }

    /**
     * Method which gets a proxy unique item which holds the information necessary
     * for full load outgoing scan
     *
     * @param trans transaction object
     * @param IDCode ID code of the item
     * @return the proxy unique item
     * @exception ServerArchipelException server exception
     * @exception ScanException scan exception
     */
    protected UniqueItem getUniqueItemForFullLoad(Transaction trans, String IDCode) throws ServerArchipelException, ScanException {
        // The ID code is a fixed-width label: plant 0-3, product 3-15, size 15-22, quantity 22-25,
        // route number 25-29, driving date 29-35 as ddMMyy. Each field is padded with '*', which
        // is stripped before use. A code shorter than 35 characters fails in substring with an
        // unchecked exception, not a ScanException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

        // The item is a transient proxy with ID -1 and is never loaded from the database. Every
        // field the full load scan needs is filled from the parsed ID code below.
        UniqueItem uniqueItem = new UniqueItemPool(-1);
        uniqueItem.setUniqueItemRoute(new UniqueItemRoute(-1));
        // validate the plant
        String plantCode = IDCode.substring(
                0, 3).replaceAll("\\*", "");
        // The plant comparison ignores case. A label printed for another plant is rejected before
        // any lookup is done.
        if (!plantCode.equalsIgnoreCase(session.getCurrentBusinessUnit().getPlant().getCode())) {
            throw new ScanException(res.getString("errorDifferentPlant") + " "  + plantCode + ".");
        }
        String productCode = IDCode.substring(
                3, 15).replaceAll("\\*", "");
        String sizeCode = IDCode.substring(
                15, 22).replaceAll("\\*", "");
        String quantityString = IDCode.substring(
                22, 25).replaceAll("\\*", "");
        String routeNumberString = IDCode.substring(
                25, 29).replaceAll("\\*", "");
        String dateString = IDCode.substring(
                29, 35).replaceAll("\\*", "");

        long productID_ = -1;
        long sizeID = -1;
        long routeID = -1;
        int quantity = -1;
        int routeNumber = -1;
        java.sql.Date drivingDate = null;
        RouteControl rc = null;
        // look up the product id by its code
        try {
            productID_ = HelperService.getIDByCode(trans, "product", "code", "product_id", productCode);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoProduct1") + " " + productCode + " " + res.getString("errorNoProduct2") + ".");
        }
        try {
            sizeID = HelperService.getIDByCode(trans, "sizedefinition", "code", "sizedefinition_id", sizeCode);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoSize1") + " " + sizeCode + " " + res.getString("errorNoSize2") + ".");
        }
        try {
            // Padding is removed first, so "*12" parses as 12. An empty or non-numeric field
            // becomes errQuantity.
            quantity = Integer.parseInt(quantityString);
        } catch (Exception e) {
            throw new ScanException(res.getString("errQuantity"));
        }
        try {
            routeNumber = Integer.parseInt(routeNumberString);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoRoute"));
        }
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range value such as "320124"
            // rolls over into the next month instead of failing. The two-digit year is resolved
            // relative to the current date.
            Date date = dateFormat.parse(dateString);
            drivingDate = new java.sql.Date(date.getTime());
        } catch (Exception e) {
            throw new ScanException(res.getString("errorDateFormat"));
        }
        try {
            // The route is resolved by number, driving date and current plant together, so the
            // same route number can map to different route IDs on different days.
            routeID = pdRoute.getRouteIDByDateAndPlant(trans, routeNumber, drivingDate, session.getCurrentBusinessUnit().getPlant().getID());
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoRoute"));
        }
        // get the route control for this route and driving date
        try {
            rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, drivingDate);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorRouteControl1") + " " + routeNumber + " " + res.getString("errorRouteControl2") + " " + ABSUtil.getABSDateFormatted(session.getLocale(), drivingDate));
        }
        // The lookup may return null without throwing. Both outcomes produce the same message,
        // because rc is dereferenced below.
        if (rc == null) {
            throw new ScanException(res.getString("errorRouteControl1") + " " + routeNumber + " " + res.getString("errorRouteControl2") + " " + ABSUtil.getABSDateFormatted(session.getLocale(), drivingDate));
        }
        // look up the route description
        String routeDescription = null;
        // A missing route description is not fatal. The exception is only handed to the handler,
        // and the description stays null on the item.
        try {
            routeDescription = (String) HelperService.getObjectByCode(trans, "route", "description", 1, new String[]{"route_id"}, new Object[] {routeID});
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        // set the route control to the object
        uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
        uniqueItem.getUniqueItemRoute().setPlannedOutDate(drivingDate);
        uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
        // Product and size objects carry only their IDs here. Code and description are set
        // separately below, and the description goes into the ABCCode field, which
        // fromUniqueItemToScanInfoForFullLoad reads back as the product description.
        uniqueItem.setProduct(new Product(productID_));
        uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
        // The quantity from the label is stored in the washes total field.
        uniqueItem.setWashesTotal(quantity);

        // get product and size descriptions
        String prodDescription = pdProduct.getDescription(trans, uniqueItem.getProduct().getID(), session.getCurrentLanguage().getID());
        uniqueItem.getProduct().setABCCode(prodDescription);
        uniqueItem.getProduct().setCode(productCode);
        String sizeDescription = pdSizeDefinition.getDescription(trans, uniqueItem.getSizeDefinition().getID(), session.getCurrentLanguage().getID());
        uniqueItem.getSizeDefinition().setDescription(sizeDescription);
        uniqueItem.getSizeDefinition().setCode(sizeCode);
        // set route description for this stop
        uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setDescription(routeDescription);
        uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setRouteNumber(routeNumber);

        return uniqueItem;
    }

 // end getUniqueItemForFullLoad

    /**
     * Map the proxy unique item information to proxy unique item scan information
     * (as it was extracted from ID code) used in full load outscan
     *
     * @param ui the proxy unique item
     * @param uisi proxy object which holds the scan information
     * @exception ServerArchipelException server exception
     */
    protected void fromUniqueItemToScanInfoForFullLoad(UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException {
        // product information
        uisi.setId(ui.getID());
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        uisi.setProductDescription(ui.getProduct().getABCCode());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        uisi.setSizeDescription(ui.getSizeDefinition().getDescription());
        uisi.setWashes(ui.getWashesTotal());
        // For items built by getUniqueItemForFullLoad, the planned out route control, route and
        // date are always set, so the chained getters below do not see null.
        if (ui.getUniqueItemRoute() != null) {
            uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
            uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
            uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
            uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
            uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
            // The date is converted to the application's day-of-week numbering and then back to
            // Java's numbering. The second number is the one used to index dayDesc.
            int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
            dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
            uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
        }
    }

	
	public UniqueItem getUniqueItemForCGPSoilReceivingScan(Transaction trans, long businessUnitID, String IDCode) 
			throws ServerArchipelException, ScanException {

		UniqueItem uniqueItem = null;
		int inscanAllowHourInterval = getInscanAllowHourInterval();
		int deliveryDetermination = getDeliveryDetermination();
		
		try {
			uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, true);
		} catch (ServerArchipelException e) {
			// The lookup failure is told apart only by matching localized message text, so
			// renaming or retranslating "msgConnectedBU" or "msgItemIsRag" changes which branch
			// runs.
			if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {  // a new garment has been detected and must be inscanned
				long id = pdUniqueItem.getUniqueItemID(trans, IDCode, false);
				
				uniqueItem = new UniqueItemPool(id);
				pdUniqueItem.loadInfo(trans, uniqueItem);
				
				UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
				pdUniqueItemFixedInfo.loadInfo(trans, uif);
				uniqueItem.setUniqueItemFixedInfo(uif);
				
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try {
					pdUniqueItemRoute.loadInfo(trans, uir, false);   // UniqueItem may be pool- or non-pool
					uniqueItem.setUniqueItemRoute(uir);					
					if (uir.getLastInRoute() != null) {
						pdRoute.loadInfo(trans, uir.getLastInRoute());
					}
				} catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
				}
					
				// update unique item last scandate and create webservice-transaction and scan(basic)!!
				uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
				pdUniqueItem.storeInfo(trans, uniqueItem);
				// -1L is passed as the scan ID because the scan is created later and linked
				// afterwards.
				long webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1L);
				long transactionTypeID = AppServer.getInstance().getTransactionTypeID("98", session.getLocale());
				Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
				scan.setIssueDate(new java.sql.Date(System.currentTimeMillis()));
				scan.setDaysLate(0);
				if (uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
				}
				pdScan.create(trans, scan);
				// The web-service transaction is created before the scan exists, so its scan ID
				// can only be filled in after pdScan.create has assigned one.
				pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());
				
				// Commits mid-method so the new item, its web-service transaction and the basic
				// scan persist even if a later check in this method throws; then control falls
				// through to rethrow the original exception, so the caller still gets an error.
				trans.commit();
			} else if (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0) {
				ABSResourceBundle resCGP = null;
				resCGP = ABSResourceBundle.getBundle("TSCGP_Res");
				throw new ScanException(resCGP.getString("msgItemIsRag"));
			}
			// Every catch path ends by throwing: a new-item inscan still reports the original
			// exception after committing, and any unmatched message is rethrown unchanged.
			throw e;
		}

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		// Only items in status "20" or "30" may be soil-received, unless getPoolItem() is 3, which
		// bypasses the status rule.
		if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")) &&
				uniqueItem.getPoolItem() != 3) {
			throw new ScanException(res.getString("msgItem_is_not_in"));
		}
		
		pdStay.loadInfo(trans, uniqueItem.getStay());
		// Rejects a repeat inscan within the allowed window: with an interval of 4 hours, an item
		// inscanned 3 hours ago with stay 30 is refused, one inscanned 5 hours ago is accepted.
		if (uniqueItem.getStay().getStayNr() == 30 && uniqueItem.getLastInScanDate() != null	// item is already inscanned
				&& ABSUtil.getNoHoursInBetween(uniqueItem.getLastInScanDate(), new Date()) < inscanAllowHourInterval) {
			throw new ScanException(res.getString("msgID_Code_was_scanned")+" "+inscanAllowHourInterval+" "+res.getString("msghours_before_"));
		}
		
		if (uniqueItem instanceof UniqueItemPool) {
			if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
			}
		} else if (uniqueItem instanceof UniqueItemNonPool) {
			// ONLY for non-pool -> uniqueItem.wearerEmployment
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		WearerInventory wi = null;
		if (uniqueItem instanceof UniqueItemNonPool) {
			// The wearer inventory is looked up only for non-pool items; pool items pass null to
			// the checkout below. A missing finishing method is matched as ID 0.
			wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, 
					((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(), 
					uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? 0L : uniqueItem.getFinishingMethod().getID());
		}
		checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, false, null);			

		if (uniqueItem.getCustomer() != null) {
			// The default business unit is read straight from the CUSTOMER row by customer ID and
			// replaces whatever default was on the customer object.
			uniqueItem.getCustomer().setDefaultBU(new BusinessUnit(HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
		}
		
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());

		// get product-list-per-customer to know more about production articles
		ProductListPerCustomer plpc = null;
		if (uniqueItem.getCustomer() != null) {
			// The product list is matched on today's date; without a customer plpc stays null and
			// the route or delivery-date step receives null.
			plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), 
					uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : 0L);
		}

		Date scanDate = null;
		if (deliveryDetermination == 1) {
			// With delivery determination 1, a preset inscan date takes precedence over the
			// current date; for any other mode scanDate stays null.
			scanDate = m_inscanDate != null ? m_inscanDate : new java.sql.Date(System.currentTimeMillis());
		}

		// determine the route, or for a non-pool item the delivery date
		if (deliveryDetermination == 0) {
			determineAndFillRoute(trans, uniqueItem, false, scanDate, plpc);
		} else	if (deliveryDetermination == 1 &&
				uniqueItem instanceof UniqueItemNonPool) {
			determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
		}

		// needed for automatic calculation of sortinginfo, e.g. city / color.
		if (uniqueItem.getCustomer() != null) {
			// Loaded last because fromUniqueItemToCGPScanInfo takes the city from this visit
			// address as the sort color.
			uniqueItem.getCustomer().setVisitAddress(pdCustomer.getVisitAddress(trans, uniqueItem.getCustomer().getID()));
		}
		
		// Soil receiving builds its flags from the "InScan" dialog options; the clean-sort scan
		// uses "OutScan".
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("InScan"));
		return uniqueItem;
	}

	
	
	/**
	 * Loads a unique item for clean sorting. Unlike soil receiving, no status, stay or time-window
	 * checks are made and nothing is stored.
	 */
	public UniqueItem getUniqueItemForCGPCleanSortScan(Transaction trans, long businessUnitID, String IDCode) 
			throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = null;
	
		try {
			// Whether the ID code lookup spans all business units follows the database setting.
			uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
		} catch (ServerArchipelException e) {
			if (e.getMessage().indexOf(res.getString("msgItemIsRag")) >= 0) {
				ABSResourceBundle resCGP = null;
				resCGP = ABSResourceBundle.getBundle("TSCGP_Res");
				throw new ScanException(resCGP.getString("msgItemIsRag"));
			}
			throw e;
		}
			
		pdUniqueItem.loadInfo(trans, uniqueItem);
		
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);
		
		UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
		try {
			pdUniqueItemRoute.loadInfo(trans, uir, false);   // UniqueItem may be pool- or non-pool
			uniqueItem.setUniqueItemRoute(uir);
		} catch (Exception e) {
			uniqueItem.setUniqueItemRoute(null);
		}

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		if (uniqueItem instanceof UniqueItemNonPool) {
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}
	
		// needed for automatic calculation of sortinginfo, e.g. city / color.
		if (uniqueItem.getCustomer() != null) {
			uniqueItem.getCustomer().setVisitAddress(pdCustomer.getVisitAddress(trans, uniqueItem.getCustomer().getID()));
		}
		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
		pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
					
		// Clean sort is treated as an outscan for flag purposes.
		buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
		
		return uniqueItem;
	}

		
	
	
	/**
	 * Copies the loaded item into the scan-info result. A missing customer or department is
	 * reported as ID -1, and missing descriptions as empty strings.
	 */
	protected void fromUniqueItemToCGPScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);

		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
		
		uisi.setSizeID(ui.getSizeDefinition().getID());
		uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
		
		dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
		uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());
		
		uisi.setStatusID(ui.getStatus().getID());
		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

		uisi.setStayID(ui.getStay().getID());
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
		
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		// retrieve customer data
		if (ui.getCustomer() != null) {
			uisi.setCustomerID(ui.getCustomer().getID());
			uisi.setCustomerNumber(ui.getCustomer().getNumber());
			uisi.setCustomerName(ui.getCustomer().getName());
			uisi.setSortingInfo(ui.getCustomer().getCgpSeal());
			if (ui.getCustomer().getDefaultBU() != null) {
				uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
			}
			if (ui.getCustomer().getVisitAddress() != null && ui.getCustomer().getVisitAddress().getCity() != null) {
				uisi.setSortInfoColor(ui.getCustomer().getVisitAddress().getCity());
			}

			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				uisi.setDistributionPointID(ui.getDistributionPointID());
			} else {
				uisi.setDepartmentID(-1L);
			}
		} else {
			uisi.setCustomerID(-1L);
			uisi.setDepartmentID(-1L);
		}	
		
		if (ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
			uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
			uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1L:ui.getUniqueItemRoute().getPlannedOutStop().getID());
			// A missing planned stop gives -1 for both stop ID and stop number while the route
			// fields are still filled.
			uisi.setPlannedOutStopNr(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1: ui.getUniqueItemRoute().getPlannedOutStop().getStopNumber());
			uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
			uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
			// The weekday name is filled only when the planned out date is at most 6 days from
			// now, so it names a day within the coming week; later dates get only the date itself.
			if (ui.getUniqueItemRoute().getPlannedOutDate() != null && ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
				int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
				// Converts the day number to the Java numbering because dayDesc is indexed that
				// way.
				dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
				uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
			}
			uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());		
		}
		
		uisi.setFlags(ui.getAllUniqueItemFlags());
	}

	
	/**
	 * Loads an item for the manco scan; it fails if the item was outscanned with stay 20 within
	 * the outscan hour interval.
	 */
	public UniqueItem getUniqueItemForCGPMancoScan(Transaction trans, long businessUnitID, String IDCode) 
						throws ServerArchipelException, ScanException {
		
		int outscanAllowHourInterval = getOutscanAllowHourInterval();

		UniqueItem uniqueItem = getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, false, false);

		// With an interval of 2 hours, an item outscanned 1 hour ago with stay 20 is refused;
		// items in any other stay pass regardless of time.
		if (uniqueItem.getLastOutScanDate() != null && 
						uniqueItem.getStay().getStayNr() == 20 &&
				ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {

			ABSResourceBundle resCGP = null;
			resCGP = ABSResourceBundle.getBundle("TSCGP_Res");
			throw(new ScanException(resCGP.getString("msgItemAlreadyScannedOut")));
		}
			
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(trans, uif);
		uniqueItem.setUniqueItemFixedInfo(uif);

		pdStatus.loadInfo(trans, uniqueItem.getStatus());
		pdStay.loadInfo(trans, uniqueItem.getStay());
		
		if (uniqueItem instanceof UniqueItemPool) {
			if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
				pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
			}
		} else if (uniqueItem instanceof UniqueItemNonPool) {
			// ONLY for non-pool -> uniqueItem.wearerEmployment
			pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
		}

		pdProduct.loadInfo(trans, uniqueItem.getProduct());
		
		return uniqueItem;
	}

	
	/**
	 * Reduced scan-info mapping for the manco scan: no size code, status or stay IDs, route or
	 * flags are copied.
	 */
	protected void fromUniqueItemToCGPMancoScanInfo(String IDCode, UniqueItem ui, UniqueItemScanInfo uisi) {
		uisi.setId(ui.getID());
		uisi.setPrimaryID(IDCode);

		uisi.setProductCode(ui.getProduct().getCode());
		DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
		uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
		uisi.setProductVolumeUnits(ui.getProduct().getVolumeUnits());
		
		uisi.setSizeID(ui.getSizeDefinition().getID());
		
		dObj = ui.getSizeDefinition().getDescription(session.getCurrentLanguage());
		uisi.setSizeDescription(dObj == null ? "" : dObj.getDescription());

		dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());
		
		dObj = ui.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
		
		uisi.setStayChangeDate(ui.getStayChangeDate());
		
		// retrieve customer data
		if (ui.getCustomer() != null) {
			uisi.setCustomerID(ui.getCustomer().getID());
			uisi.setCustomerNumber(ui.getCustomer().getNumber());
			uisi.setCustomerName(ui.getCustomer().getName());
			uisi.setSortingInfo(ui.getCustomer().getCgpSeal());
			if (ui.getCustomer().getDefaultBU() != null) {
				uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
			}
			if (ui.getCustomer().getVisitAddress() != null && ui.getCustomer().getVisitAddress().getCity() != null) {
				uisi.setSortInfoColor(ui.getCustomer().getVisitAddress().getCity());
			}

			if (ui.getDepartment() != null) {
				uisi.setDepartmentID(ui.getDepartment().getID());
				uisi.setDepartmentNumber(ui.getDepartment().getNumber());
				uisi.setDepartmentDescription(ui.getDepartment().getDescription());
				uisi.setDistributionPointID(ui.getDistributionPointID());
			} else {
				uisi.setDepartmentID(-1L);
			}
		} else {
			uisi.setCustomerID(-1L);
			uisi.setDepartmentID(-1L);
		}	
	}
}
