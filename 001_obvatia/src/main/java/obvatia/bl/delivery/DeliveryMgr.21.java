package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	private transient IPDStatus pdStatus;

	private transient IPDPackingNote pdPackingNote;

	private transient IPDDeliveryVariations pdDeliveryVariations;

	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;

	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	private transient IPDWeighingTicket pdWeighingTicket;

	private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;

	private transient IPDStop pdStop;

	private transient IPDRouteControl pdRouteControl;

	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	private transient IPDShipmentType pdShipmentType;

	private transient IPDDeliveryTerm pdDeliveryTerm;

	private transient IPDBagTag pdBagTag;

	private transient IPDOrderDeadLine pdOrderDeadLine;



	// Marks every packing note of the route control as signed or unsigned in one committed
	// transaction; on failure nothing is committed and the error goes to the server exception
	// handler.
	@Override
	public void setPackingNotesForRouteToSigned(long routeControlID,
			boolean signed) throws ServerArchipelException {
		// Every method follows the same pattern: take a transaction from the session, call the
		// data layer, commit only after writes, and always release the transaction in finally.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			pdPackingNote.setPackingNotesForRouteToSigned(trans,
					routeControlID, signed);

			/**********   BEGIN COMMIT  ***********/
			trans.commit();
			/********** END COMMIT  ***********/
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	// The delivery date arrives as a long and is turned into a SQL date before the query.
	@Override
	public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate,
			ArrayList customers) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdPackingNote.getRouteControlForSelectedDeliveryDate(trans,
					ABSUtil.fromLongToDate(deliveryDate), customers);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public Stop getStopForCustomerForRoute(long customerID, long routeID,
			long drivingDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdStop.getStopForCustomerForRoute(trans, customerID, routeID,
					ABSUtil.fromLongToDate(drivingDate));
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getCollectionForSalesOrders(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getAllShipmentTypes(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getAllShipmentTypes(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdShipmentType.getCollection(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getAllDeliveryTerms(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getAllDeliveryTerms(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;	
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryTerm.getCollection(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(
			long customerID, long routeID, long dayId, int stopNr)
			throws ServerArchipelException {
		Transaction trans = null;	
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(trans, customerID, routeID, dayId, stopNr);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	// The SQL date from the data layer is turned back into a long for the caller.
	@Override
	public long getLastVisitedOnDate(long routeStopID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			java.sql.Date date = pdRouteControl.getLastVisitedOnDate(trans,
					routeStopID);
			return ABSUtil.fromDateToLong(date);

		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	@Override
	public PersistentObject getBagTag(String primaryId)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getBagTag(trans, primaryId);
		} finally {
			// Unlike the methods above, release runs without a null check, so it is reached with
			// null when getting the transaction fails.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Reports whether the BAGTAGS module is present; any error while asking the application server
	// counts as absent.
	private boolean hasBagTags() {
		boolean hasBagTags = false;
		try {
			hasBagTags = AppServer.getInstance().hasModule("BAGTAGS");
		} catch (Exception ex) {
			hasBagTags = false;
		}
		return hasBagTags;
	}
	
	// Reports whether the BAGTRANSFER module is present; any error counts as absent.
	private boolean hasBagTransfer() {
		boolean hasBagTransfer = false;
		try {
			hasBagTransfer = AppServer.getInstance().hasModule("BAGTRANSFER");
		} catch (Exception ex) {
			hasBagTransfer = false;
		}
		return hasBagTransfer;
	}

	// Moves the bag tags of one customer to a distribution point and returns how many were moved;
	// the count is only meaningful once the commit has succeeded.
	@Override
	public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			int moved = pdBagTag.moveBagTags(trans, fromCustomerId, toDistributionPointId);
			// Without this commit the moved bag tags would be lost when the transaction is
			// released.
			trans.commit();
			return moved;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllForBagTagStatusControl(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getAllForBagTagStatusControl(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException {
		// Starts as an empty bag tag, so a failure handled by the exception handler still returns
		// a non-null object rather than null.
		BagTag bagTag = new BagTag();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bagTag = (BagTag)pdBagTag.getBagTagDetail(trans, bagTagId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return bagTag;
	}
	
	@Override
	public ArrayList getCollectionForPrint(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getCollectionForPrint(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int getBundleSize(long customerID, long productID, long sizeID,
			long finMethID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getBundleSize(trans, customerID, productID, sizeID, finMethID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	@Override
	public boolean existsDeliveryDay(long customerID, long dayID, boolean other) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean bOk = pdCustomerDeliveryScheme.existsDeliveryDay(trans, customerID, dayID, other);
			return bOk;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getBagTagsForRouteControls(ArrayList routes,String minPlantDep,String maxPlantDep)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getBagTagsForRouteControls(trans, routes, minPlantDep, maxPlantDep);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// When the exception handler does not rethrow, callers get null instead of a list and
			// must check for it.
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getBagTagsForPackingNotes(trans, packingNoteIDs, fromGeneration);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	@Override
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getLastBagTagForPrint(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}
	
	@Override
	public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId, boolean isCorrectionForDeliveryNote)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The invoiced check goes to the packing notes when correcting a delivery note and to
			// the weighing tickets otherwise; the already-corrected check below always goes to the
			// weighing tickets, with the flag passed along.
			boolean isInvoiced = isCorrectionForDeliveryNote ? pdPackingNote.isNoteInvoiced(trans, correctedTicketId)
                    : pdWeighingTicket.isTicketInvoiced(trans, correctedTicketId);
			// Result codes: -1 means the corrected ticket is already invoiced, -2 means another
			// correction already exists, 0 means the correction may proceed. The invoiced check
			// wins when both apply.
			if(isInvoiced) return -1;
			boolean isAlreadyCorrected = pdWeighingTicket.isTicketAlreadyCorrected(trans, correctedTicketId, correctionTicketId, isCorrectionForDeliveryNote);
			if(!isAlreadyCorrected) return 0;
			return -2;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failure reports 0, the same code as "may proceed", unless the exception handler
			// rethrows.
			return 0;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}
	
	@Override
	public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean isInvoiced = pdPackingNote.isNoteInvoiced(trans, correctedNoteId);
			// Same codes as verifyCorrectedTicket: -1 invoiced, -2 already corrected, 0 free to
			// correct.
			if(isInvoiced) return -1;
			boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(trans, correctedNoteId, correctionNoteId);
			if(!isAlreadyCorrected) return 0;
			return -2;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	@Override
	public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStatus.getAllStatusesNotIncluded(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}
	
	@Override
	public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull,boolean filterProcessed)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(trans, sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}	

	@Override
	public Timestamp getOrderDeadLine(long plantID, long ldeliveryDate)throws ServerArchipelException{
		Transaction trans = null;
		// The date is converted before the transaction is opened, so a conversion failure is not
		// passed to the exception handler.
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdOrderDeadLine.getOrderDeadLine(trans, plantID, deliveryDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	@Override
	public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate,long customerID, long deliveryPointID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The route stop is found by the customer delivery scheme procedures, running inside
			// this manager's transaction.
			DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
			java.sql.Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);
			return deliverySchemesProcedures.getRouteStopForCustomer(trans, deliveryDate, customerID, deliveryPointID);			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Checks whether standard delivery lines exist for the given customer, route stop and driving
	// day between the previous and the new active date, both passed as longs.
	@Override
	public boolean existsDeliveryStandardLinesStartDate(long customerID,
			long routeStopID, long drivingDayID, long newActiveDate ,long prevDateActive)throws ServerArchipelException{
		Transaction trans = null;	
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(trans, customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate), ABSUtil.fromLongToDate(prevDateActive));
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	// Moves the start date of all matching standard delivery lines from the previous to the new
	// active date; the commit makes the change permanent.
	@Override
	public void updateAllDeliveryStandardLinesStartDate(long customerID,
			long routeStopID, long drivingDayID, long newActiveDate,long prevDateActive)throws ServerArchipelException{
		Transaction trans = null;	
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(trans, customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate),ABSUtil.fromLongToDate(prevDateActive));
			trans.commit();
		}finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	@Override
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException {
		// -1 for both day bounds is passed to the data layer as its no-window value.
		return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
	}

	// daysBefore and daysAfter are handed on unchanged to bound the route-control selection around
	// the date in the criteria.
	@Override
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList<RouteControl> rcList = pdRouteControl.getRouteControlForBagTransferStatusControl(trans, conditions, daysBefore, daysAfter);
			return rcList;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList consNote = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNote pn = null;
			// A packing note is processed here only when the scan names one (ID above zero) and
			// the workstation's delivery-note print-and-processing setting is 1 or 2; any other
			// setting just records the scan below.
			if ((bagTagInfo.getPackingNoteID() > 0)
					&& (getSession().getWorkstation().getDelNotePrintAndProcessing() == 1
					|| getSession().getWorkstation().getDelNotePrintAndProcessing() == 2)) {
				pn = new PackingNote(bagTagInfo.getPackingNoteID());
				pdPackingNote.loadPackingNoteStatus(trans, pn);
				// Only notes whose status code is "10" or "20" are processed; notes in any other
				// status are left as they are and the scan is still confirmed.
				if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")) {
					pn = deliveryService.processDeliveryNote(trans, null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
					// A consignment note is generated only for customers with a consignment note
					// level above zero, and only once no other packing note of that customer is
					// left incomplete, so the last scanned note of the set triggers it.
					if (pn.getCustomer().getConsignmentNoteLevel() > 0 && (!pdPackingNote.existOtherPNNotCompleted(trans, pn.getID(), null))) {
						consNote = deliveryService.generateConsignmentNoteForCustomer(trans, null, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1L, -1L, null, null, null, true);
					}
				}
			}
			// The scan is recorded after the note processing, in the same transaction, so one
			// commit covers both the processed note and the confirmed bag tag.
			pdBagTag.processScanConfirmBagTag(trans, bagTagInfo);
			trans.commit();
			return consNote;

		} catch (Exception e) {
			// On failure the consignment notes built so far are still returned, but the
			// transaction was never committed, so they may describe work that was not saved.
			ExceptionHandlerServer.handle(e);
			return consNote;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Approves the scrutiny of delivery variations for one distribution point and delivery date,
	// optionally only those with the given reference; errors go to the exception handler and
	// nothing is committed.
	@Override
	public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdDeliveryVariations.approveScrutiny(trans, dp, ABSUtil.fromLongToDate(deliveryDate), onlyWithReference, reference);

			trans.commit();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
