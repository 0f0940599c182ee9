package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service()
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS )
public class DeliveryMgr extends GenericManager implements IDeliveryMgr{
	private transient IPDPackingNote pdPackingNote = null;
	private transient IPDPackingNoteLine pdPackingNoteLine = null;
	private transient IPDDeliveryVariations pdDeliveryVariations = null;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine = null;
	private transient IPDProduct pdProduct = null;
	private transient IPDCustomer pdCustomer = null;
	private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop=null;
	private transient IPDRouteStop pdRouteStop = null;
	private transient IPDStraightEvenReturn pdStraightEvenReturn = null;
	private transient IPDRouteControl pdRouteControl = null;
	private transient IPDProductListPerCustomer pdProductListPerCustomer = null;
	private transient IPDPackContents pdPackContent = null;
	private transient IPDPlantDepartment pdPlantDepartment=null;

	/**
	 * Creates a correction packing note with status code 20 of type PN and fills the defaults that
	 * are not set. Returns the new ID, or 0 when a ServerArchipelException causes a rollback.
	 */
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNote pn = (PackingNote) obj;
			pn.setStatus(deliveryService.getStatus(trans, "PN", "20")); 
			
			if (getSession().getWorkstation().getPlantDepartment() != null) {
				pn.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
			}else{				
				// Without a workstation department, the first department of the current plant is
				// used. When the plant holds none in memory, they are loaded from the database,
				// and that list must not be empty.
				ArrayList<PlantDepartment> deps = getSession().getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
				if (deps == null || deps.isEmpty()) {
					long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
					deps = pdPlantDepartment.loadAll(trans, plantID);			
				}
				pn.setPlantDepartment((PlantDepartment)deps.get(0));			
			}
			if (pn.getProcessBU() == null) {
				pn.setProcessBU(getSession().getCurrentBusinessUnit());
			}
			if (pn.getProcessBU().getPlant() == null){
				// Look up the plant of the process business unit when it is missing.
				long idPlant = HelperService.getIDByCode(trans, "BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
				pn.getProcessBU().setPlant(new Plant(idPlant));
			}
			if (hasInternalCalcAndOverallUniqueID && pn.getInternalProcessingBU() == null){
				pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
			}
			// The invoice business unit is only derived when there is no corrected note number or
			// no invoice BU. It comes from the product of the first line, so the first line
			// decides for the whole note. A note without lines falls back to the current business
			// unit.
			if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU()==null){
				PackingNoteLine pnl;
				if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0){
					pnl = (PackingNoteLine)pn.getAllPackingNoteLines().get(0);
					Product product = pnl.getProduct();
					pn.setInvoiceBU(
							pdProduct.getInvoiceBusinessUnit(trans, pn.getCustomer().getID(), product.getID(), hasInternalCalcAndOverallUniqueID));
					
					ArrayList contents;
					for (Iterator it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
						pnl = (PackingNoteLine) it.next();
						// A failure to load pack contents for one line is handled and skipped.
						// That line keeps its product as it was, and the other lines and the note
						// creation still go ahead.
						try {
							contents = pdPackContent.getAggregateContent(trans, pnl.getProduct().getID(), pn.getDeliveryDate());
							if (contents != null) {
								pnl.getProduct().setAllPackContents(contents);
								pnl.getProduct().setPack(true);
							}

						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex, "", "", false, true, getSession(), null);
						}
					}		
				}else {
							pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
				}
			}
			pn.setTransportArticle(new TransportArticle(AppServer.getInstance().getDefaultForTable(trans,
					"TRANSPORTARTICLE", getSession().getLocale())));
			// The distribution point must be set, because its delivery point is read here without
			// a null check. The route stop lookup below depends on this value.
			pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
			pn.setSequenceNumber((byte)1);
			pn.setOccupancy((short)100);
			pn.setCleanReturn(false);
			pn.setOrigin(3);
			pn.setOriginalDate(pn.getDeliveryDate());
			pn.setEndDateForUse(pn.getDeliveryDate());
			pn.setProductionDate(pn.getDeliveryDate());
			RouteStop routeStop = null;
			DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
			RouteControl rc=null;
			// Finding the route, route control and stop is best effort. Any failure here is
			// handled and the note is still created, possibly without a route, with rc left null.
			try {
				routeStop=deliverySchemesProcedures.getRouteStopForCustomer(trans,pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDeliveryPoint().getID(), pn.getProcessBU().getPlant(), 0L);
				if (routeStop != null) {
					pn.setRoute(routeStop.getRoute());							
					rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, pn.getRoute().getID(), pn.getDeliveryDate());
					if (rc != null) {
						deliveryService.determineAndFillStop(trans, null , pn, rc, false);	
					}
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, "", "", false, true, getSession(), null);
			}
			long id = pdPackingNote.create(trans, obj);	
			
			// rc can still be null at this point, when no route stop or route control was found.
			// It is passed to the update as it is.
			pdRouteControl.updateRouteControlPackingStatus(trans, rc);
			trans.commit();
			return id;
		} catch (ServerArchipelException e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}

		}
	}
	
	/**
	 * Cancels the note through DeliveryNoteProcessing, using the ID of status code 40 of type PN.
	 * On any exception the work is rolled back and the error is handled, not thrown.
	 */
	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Status status=deliveryService.getStatus(trans,"PN", "40");
			DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(this.getSession(),trans); 
			deliveryNoteProcessing.cancelPackingNote(trans,null,pn,status.getID(), false);		
			
			trans.commit();
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return;
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routestop_id)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (PersistentObject) pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(trans, customerID,
					dayID, routestop_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getPackingNotesForRouteControls(ArrayList routes, String minPlantDep, String maxPlantDep,
			boolean fromGeneration) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (ArrayList) pdPackingNote.getPackingNotesForRouteControls(trans, routes, minPlantDep, maxPlantDep,
					fromGeneration);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when loading fails, because the exception is handled and st has not been
	 * assigned yet.
	 */
	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException {
		Transaction trans = null;
		Stop st = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			st = (Stop) pdStraightEvenReturn.getStopMinInfo(trans, stopID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return st;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return st;
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControl, false);
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, boolean onlySoilCounted)
			throws ServerArchipelException {
		// A stop_id and distributionPoint_id of -1 are passed to mean no filter on stop or
		// distribution point.
		return getAllDeliveriesAndPickUps(routeControl, onlySoilCounted, -1L, -1L);
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted)
			throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, -1L, -1L);
	}
	
	/**
	 * Get all deliveries and pick up information for the routecontrol.
	 * 
	 * @param routeControl
	 * @param onlySoilCounted
	 *            true for only the packing notes with soil
	 * @param stop_id
	 *            id of the stop by which the resultset should be filtered
	 * @param distributionPoint_id
	 *            id of the distributionPoint by which the resultset should be filtered
	 * @return ArrayList
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, boolean onlySoilCounted, long stop_id, long distributionPoint_id)
	throws ServerArchipelException{
		
		// A single route control is wrapped in a one-element RouteControlsArray, so there is only
		// one implementation to serve both cases.
		ArrayList data = new ArrayList(1);
		data.add(routeControl);
		RouteControlsArray routeControls = new RouteControlsArray(data);
		return getAllDeliveriesAndPickUps(routeControls,onlySoilCounted,stop_id, distributionPoint_id);
	}

	/**
	 * Get all deliveries and pick up information for all routecontrols in the routeControls.
	 * 
	 * @param routeControls
	 * @param onlySoilCounted
	 *            true for only the packing notes with soil
	 * @param stop_id
	 *            id of the stop by which the resultset should be filtered
	 * @param distributionPoint_id
	 *            id of the distributionPoint by which the resultset should be filtered
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id)
			throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.getAllDeliveriesAndPickUps(trans, routeControls, onlySoilCounted, stop_id, distributionPoint_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id,
			boolean checkOnPLPCEndDate) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.getAllDeliveriesAndPickUps(trans, routeControls, onlySoilCounted, stop_id, distributionPoint_id,
					checkOnPLPCEndDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * ldate is converted to a java.sql.Date before the transaction is opened. It is used as the
	 * invoice date of the pick-up query, and 0 is returned on failure.
	 */
	public long getQtyToPick(long custID, long stopID, long productID, long sizeDefID, long finMethodID, long ldate)
			throws ServerArchipelException {
		Transaction trans = null;
		Date invoiceDate = ABSUtil.fromLongToDate(ldate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStraightEvenReturn.getQtyToPick(trans, custID, stopID, productID, sizeDefID, finMethodID, invoiceDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControl,allDeliveriesAndPickUps);
	}

	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
	}

	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		ArrayList data = new ArrayList(1);
		data.add(routeControl);
		RouteControlsArray rca = new RouteControlsArray(data); 		
		processDeliveriesAndPickUps(rca,allDeliveriesAndPickUps);
		
	}

	public void processDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.processDeliveriesAndPickUps(trans, routeControls, allDeliveriesAndPickUps);
			trans.commit();
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), this.getResourceBundle().getString(
					"Packingnote_is_locked"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateStraightEvenReturnRecords(RouteControl rc) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
				new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateStraightEvenReturnRecords(rc);
	}

	public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}

	public int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID,
			long sizeID, long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException {
		// Returns how many units exceed the weekly free-of-charge allowance for one product, size
		// and finishing. Outstanding delivery variations, packing note lines and orderedQty are
		// summed over the calendar week of the delivery date. Example: free 10, variations 4,
		// lines 3, ordered 5 gives 12, so 2 is returned; a sum of 10 or less returns 0.
		int amDV;
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date startDate = ABSUtil.getDateFirstDayOfWeek(deliveryDate);
			Date endDate = ABSUtil.getDateLastDayOfWeek(deliveryDate);
			int qtyFreeOfCharge = 0;
			int freeFrequency = 0;
			int splitinvoices = pdCustomer.getCustomerSplitInvoices(trans, customerID);
			// A split-invoices value of 2 takes the free quantity from the standard delivery line
			// of the distribution point; every other value takes it from the product list per
			// customer. When neither record exists, both values stay 0 and the result is 0.
			if (splitinvoices == 2) {
				StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(trans, distributionPointID,
						productID, sizeID, finishingID, deliveryDate);
				if (sdl != null) {
					qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
					freeFrequency = sdl.getFreeQtyFrequency();
				}
			} else {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, deliveryDate,
						customerID, productID, sizeID, finishingID);
				if (plpc != null) {
					qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
					freeFrequency = plpc.getFreeQtyFrequency();
				}
			}
			// The excess is only counted when a free quantity is set and no free frequency is set.
			// Any other combination returns 0 without querying variations or lines.
			if (qtyFreeOfCharge != 0 && freeFrequency == 0) {
				// The id is handed to the variation query together with the week range, so the
				// count can treat that variation record apart from the others.
				amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(trans, customerID, productID,
						sizeID, finishingID, startDate, endDate, id);
				int amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(trans, customerID, productID, sizeID,
						finishingID, startDate, endDate);
				if (amDV + amPNL + orderedQty <= qtyFreeOfCharge)
					return 0;
				return amDV + amPNL + orderedQty - qtyFreeOfCharge;
			} else
				return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void cleanUpPickUpQuantities(CallbackObject progress, long lfromPickUpDate, long ltoPickUpDate, long minCustomerNo,
			long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo,
			long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress, lfromPickUpDate, ltoPickUpDate, minCustomerNo,
				maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo, statusCode, action);

	}

	/**
	 * By default this does not restrict the result to schemes active today or in the future.
	 */
	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active) throws ServerArchipelException {
		return geAllDeliverySchemesPerStop(customerID,active,false);
	}
	
	/**
	 * Unlike most read methods here, exceptions are not handled and pass on to the caller. The
	 * transaction is still released.
	 */
	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(trans, customerID, active, activeTodayAndFuture);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}


	/**
	 * 	Checks whether the route stop is defined for the customer or for another customer.
	 * @throws ServerArchipelException 
	 * 	 
	 */
	public int isRouteStopDefined(long customerID, long routeID,int stopNumber, long deliveryPointID, long endDateL) throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateL);
		
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A result of -1 means the route and stop number are not defined for this customer. In
			// that case only the check for another customer can separate result 1 from result 0.
			long id=pdRouteStop.isRouteStopDefinedForCustomer(trans, customerID,routeID,stopNumber);
			if (id!=-1){
				RouteStop rs=new RouteStop(id);
				pdRouteStop.loadInfo(trans, rs);
				boolean isActiveAtEndDate=false;
				if (rs.isActive()){
					// The end date counts as active when it lies on or after the active date and
					// strictly before the inactive date. It is only checked for an active route
					// stop; an inactive one returns 5 straight away.
					isActiveAtEndDate=(ABSUtil.compareSQLDates(rs.getActiveDate(), endDate)<=0)&&
									(ABSUtil.compareSQLDates(endDate, rs.getInactiveDate())<0);
					// When either side has a delivery point, both must have one with the same ID
					// to reach 2 or 4. A delivery point on only one side, or two different ones,
					// returns 3 whatever the active state.
					if ((deliveryPointID!=-1)||(rs.getDeliveryPoint()!=null)){
						if ((deliveryPointID!=-1)&&(rs.getDeliveryPoint()!=null)&&(rs.getDeliveryPoint().getID()==deliveryPointID))
							return (isActiveAtEndDate)?4:2; //same delivery point on this routestop
						else return 3; //delivery point is different on this routestop
					}else{
						return (isActiveAtEndDate)?4:2; //there is no deliverypoint defined. only active state to check
					}
				}else return 5; //route stop is inactive
			}else if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(trans, customerID, routeID,stopNumber))
				return 1; //routestop is defined for another customer
			else{ 
				return 0; //routestop is not defined
			}							
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method calls the IPDRouteStop-method isRouteStopDefinedForRoute()
	 * @param routeID
	 */
	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteStop.isRouteStopDefinedForRoute(trans, routeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
