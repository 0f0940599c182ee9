package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject {
	// translated message bundle used with getString
	ABSResourceBundle res;

	private Session session;

	private Status genPackingNoteStatus;	
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDPackingNote pdPackingNote;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDRoute pdRoute;
	private IPDRouteStop pdRouteStop;
	private IPDStop pdStop;
	private IPDRouteControl pdRouteControl;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDLanguage pdLanguage;

	// when set, exceeded max cart errors are reported
	private boolean hasLoadOptimiser;

	private int srcNoDelivery;

	private boolean hasAutoReplDiff;
		
	PlantDepartment defPlantDepart = null;
	
	private boolean hasCustomerPackingNote;
	
	boolean generatePrePackingNotes; 

	protected BillingService billingService;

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
	} // end processCustomer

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
	} // end createBulkPackingNote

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

}
