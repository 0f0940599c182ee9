package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Computes where and when a scanned unique item is planned to go back out, writes route, date and
 * route stop onto its UniqueItemRoute, and returns the planned out route stop, or null when none
 * could be determined.
 */
public class ScanProceduresHelper extends GenericScanProcedures {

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

}
