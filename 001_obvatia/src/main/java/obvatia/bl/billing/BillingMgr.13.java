package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

	private transient IPDRouteControl pdRouteControl;

	private transient IPDRouteStop pdRouteStop;

	private transient IPDInvoiceHeader pdInvoiceHeader;

	private transient IPDProductListPerCustomer pdProductListPerCustomer;

	private transient IPDSoilCount pdSoilCount;

	private transient IPDSoilCountLine pdSoilCountLine;

	private transient IPDDeliveryHistory pdDeliveryHistory;

	private transient IPDStop pdStop;

	private transient IPDStraightEvenReturn pdStraightEvenReturn;

	private transient IPDPackingNote pdPackingNote;

	private transient IPDDeliveryScan pdDeliveryScan;
	
	private transient IPDUniqueItemRoute pdUniqueItemRoute;

	private transient IPDContact pdContact;

	private transient IPDBusinessUnit pdBusinessUnit;

	private transient IPDProofOfVisitHistory pdProofOfVisitHistory;

	private transient IPDWorkOrder pdWorkOrder;

	private transient IPDBagTag pdBagTag;

	private transient IPDDeliveryVariations pdDeliveryVariations;

	private transient IPDClientDeliveryNote pdClientDeliveryNote;

	// ---------------------------------------------------------------------------------
	public long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord) throws ServerArchipelException {
		// Without either flag, the line is created through genericCreate and no transaction is
		// opened here.
		if (!createContactRecord && !createSoilCountRecord)
			return genericCreate(obj);

		Transaction trans = null;
		SoilCountLine scl = (SoilCountLine) obj;

		long id = -1;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A soil count header is only looked up or created when the line's header has no ID
			// yet.
			if (createSoilCountRecord && scl.getSoilCount().getID() <= 0) {
				SoilCount soilCount = scl.getSoilCount();
				long scID = pdSoilCount.getUnique(trans, soilCount);
				if (scID <= 0) {
					pdSoilCount.create(trans, soilCount);
				}
				soilCount.setID(scID);
				scl.setSoilCount(soilCount);
			}

			id = pdSoilCountLine.create(scl);
			scl.setID(id);

			if (createContactRecord) {
				int qty = scl.getCountKeyPad();

				// Get Business Unit
				BusinessUnit bu = getSession().getCurrentBusinessUnit();

				boolean hasCMgr = AppServer.getInstance().hasModule("CONTACTMANAGER");

				// The plant's language is saved before loadInfo and put back if loadInfo leaves it
				// null.
				Language lg = null;
				if (bu.getPlant() != null) {
					lg = bu.getPlant().getLanguage();
				}
				pdBusinessUnit.loadInfo(trans, bu);
				if (bu.getPlant().getLanguage() == null) {
					bu.getPlant().setLanguage(lg);
				}

				if (hasCMgr) {
					// A contact is only created when the business unit setting is 1 or 3. It is
					// also only created when no product list entry exists for the customer, count
					// date, product, size and finishing method.
					if (bu.getCreateContactCOG() == 1 || bu.getCreateContactCOG() == 3) {
						// The line is reloaded by its new ID within the same transaction, to get
						// the customer, product, size and finishing data that the lookup and
						// contact need.
						scl = pdSoilCountLine.getLineForContactManager(trans, id);
						// product list entry for the customer, count date and article
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, scl.getSoilCount().getCountDate(), scl.getSoilCount().getDistributionPoint().getDepartment().getCustomer().getID(), scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID(), -1, false);
						if (plpc == null) {

							billingService.createContactForSoilCount(trans, bu, scl.getSoilCount().getDistributionPoint(), scl.getSoilCount().getCountDate(), scl.getProduct().getCode(), scl.getSizeDefinition().getCode(), scl.getFinishingMethod().getCode(), qty, 0);
						}
					}
				}
			}

			trans.commit();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			if (trans != null)
				trans.rollback();
			return id;
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		return id;
	}

	// ---------------------------------------------------------------------------------
	public void updateRoutesReadyForMarkedTransfer(ArrayList routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All routes are updated in one transaction. Any exception propagates, and then
			// nothing is committed.
			Iterator it = routes.iterator();
			while (it.hasNext()) {
				RouteControl rc = (RouteControl) it.next();
				pdRouteControl.updateMarkTransfer(trans, rc.getID(), option, packingNoteObligated, rc.hasOnlyPickStops());
			}
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------
	public ArrayList moveStops(ArrayList stops, long ldestDate, Route destRoute, int originalRoutPackingStatus, long originalRCDrivingDate, long sourceStockroomLocID, long targetStockroomLocID) throws ServerArchipelException {
		Date destDate = ABSUtil.fromLongToDate(ldestDate);// convert to java.sql.Date for database
		Transaction trans = null;
		boolean hasWashRoom = false, hasPWBBasis = false;
		int sysSettingDeliveryDateDetermination = 0, ssDelVarDateDetermination = 0;
		boolean ssPWBScanByRoute = false;
		ArrayList pnIDs = new ArrayList();// packing notes to move
		ArrayList woIDs = new ArrayList();

		ArrayList idS = new ArrayList(2);

		// Module and setting lookups are made outside the transaction. If one fails, the error is
		// handled and the move goes on with the defaults above (false / 0).
		try {
			hasWashRoom = AppServer.getInstance().hasModule("WASHROOM");
			hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
			sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
			ssDelVarDateDetermination = AppServer.getIntSettingValue("DELVARDATEDETERMINATION");
			ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, destRoute.getID(), destDate);

			Iterator it = stops.iterator();
			RouteControl originalRC = null;
			while (it.hasNext()) {
				Stop stop = (Stop) it.next();
				// The source route control is taken from the first stop only. Its packing status
				// and driving date are reset from the caller's values, because the later packing
				// status checks read them.
				if (originalRC == null) {
					originalRC = stop.getRouteControl();
					originalRC.setPackingstatus(originalRoutPackingStatus);
					originalRC.setDrivingDate(ABSUtil.fromLongToDate(originalRCDrivingDate));
				}
				// The moved stop is copied onto the destination route control with status 3 and
				// stop number 0. The source stop gets status 2 and a link to the copy. Stop number
				// 0 lets autoOrderStops place the copy later.
				Stop newStop = (Stop) stop.makeCopy();
				newStop.setStatus(3);
				newStop.setRouteControl(rc);
				newStop.setStopNumber(0);
				newStop.setReasonCode(null);
				newStop.setEmailStatusCNTUsageRpt(0);

				// The copy must be created first, because its new ID is needed by every update
				// below.
				newStop.setID(pdStop.create(trans, newStop));
				stop.setMoveToStop(newStop);
				stop.setStatus(2);
				pdStop.store(trans, stop);

				//update records for straightevenreturn
				pdStraightEvenReturn.updateRecordsForMoveStop(trans, stop.getID(), newStop.getID());
				//update delivery history of the moved stop, returns the updated packing notes
				ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop(trans, stop.getID(), destDate);

				if (hasWashRoom) {
					//get all PackingNotes linked to the moved Stop to move them in the WashRoom
					pnIDs = pdPackingNote.getPackingNotesToMove(trans, stop.getID());
					//get all WorkOrders linked to the moved Stop
					woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(trans, stop.getRouteControl().getID(), stop.getID(), rc, newStop.getID());
				}
				pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(trans, stop.getID(), destDate);

				pdPackingNote.updatePackingNotesForMoveStop(trans, stop.getID(), newStop.getID(), rc, 0, destDate);

				pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stop.getID(), rc.getID());

				if (hasPWBBasis && ssPWBScanByRoute)
					pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(trans, stop.getID(), newStop.getID(), rc, 0, destDate);

				if (sysSettingDeliveryDateDetermination == 1) {
					pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stop.getID(), true, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate(), true);
					pdUniqueItemRoute.updateUniqueItemsForMoveStop(trans, stop.getID(), -1L, rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());

					if (packingNotesUpdated != null) {
						for (Long pnId : packingNotesUpdated) {
							pdUniqueItemRoute.updateUniqueItemsForMoveStop(trans, stop.getID(), pnId.longValue(), rc.getRoute().getID(), newStop.getID(), rc.getDrivingDate());
						}
					}
				}

				//update not processed delivery variations records
				if (ssDelVarDateDetermination == 1) {
					// Not processed delivery variations are only moved when the driving date
					// actually changes.
					if (ABSUtil.compareSQLDates(originalRC.getDrivingDate(), destDate) != 0)
						pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(trans, stop.getID(), destDate, originalRC.getDrivingDate());
				}
				if (AppServer.getInstance().hasModule("BAGTAGS"))
					pdBagTag.updateBagTagsForMoveStop(trans, stop, newStop);
			}

			boolean updateRouteControl = false;
			DTORouteControlPackingStatus dtoPackingStatus = pdRouteControl.updateRouteControlPackingStatus(trans, rc);
			// source route control had packing status 2 and the target fell back to 1 or -1 with nothing in progress or processed -> set target to 2
			if (originalRC != null && originalRC.getPackingstatus() == 2
					&& dtoPackingStatus != null
					&& (dtoPackingStatus.getPackingStatusAfterUpdate() == 1 || dtoPackingStatus.getPackingStatusAfterUpdate() == -1)
					&& ((dtoPackingStatus.getCountStatusInProgress() + dtoPackingStatus.getCountStatusProcessed()) == 0)) {
				pdRouteControl.updateColumn(trans, "ROUTECONTROL", "PACKINGSTATUS", rc.getID(), Integer.valueOf(2), 2);
			}
			if (originalRC != null) {
				pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, originalRC, false);
			}

			// The result always has two entries: index 0 holds packing note IDs and index 1 holds
			// work order data.
			idS.add(0, pnIDs);
			idS.add(1, woIDs);
			if (hasWashRoom) {
				if (idS != null && idS.size() > 0) {
					Iterator itWo = woIDs.iterator();
					while (itWo.hasNext()) {
						// Each work order entry is a list of [Long work order ID, Integer origin].
						ArrayList woData = (ArrayList) itWo.next();
						long woID = ((Long) woData.get(0)).longValue();
						int origin = ((Integer) woData.get(1)).intValue();

						billingService.processWorkOrderToMove(woID, origin, sourceStockroomLocID, targetStockroomLocID, false, destDate);
					}
					Iterator itPn = pnIDs.iterator();
					while (itPn.hasNext()) {
						long woID = ((Long) itPn.next()).longValue();

						// Packing notes are passed with origin 90 and the flag set to true, which
						// separates them from the work orders above.
						billingService.processWorkOrderToMove(woID, 90, sourceStockroomLocID, targetStockroomLocID, true, destDate);
					}
				}
			}
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return idS;
	}

	// ---------------------------------------------------------------------------------
	public void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			billingService.cancelStop(trans, stopID, reactivateStop);
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------
	public ArrayList cancelBringStopNoDelivery(ArrayList routeControlList, String msgStop, String msgForCustomer, String msg, int settingActionForBringStops) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList list = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			list = new ArrayList();
			boolean existStop;
			// get the BRING stops of the route controls
			ArrayList stopList = pdRouteStop.getStopsSatusBring(trans, routeControlList, settingActionForBringStops == 1);

			Iterator it = stopList.iterator();
			while (it.hasNext()) {
				Stop stop = (Stop) it.next();
				//check for linked WorkOrders and Packing Notes
				existStop = pdWorkOrder.existWorkOrdersAndPackNotesForCancelStop(trans, stop);
				// Stops that still have linked work orders or packing notes are left out of the
				// result.
				if (!existStop) {
					// setting 3: only write a warning
					if (settingActionForBringStops == 3) {
						String msgWarning = msgStop + " " + stop.getStopNumber() + " " + msgForCustomer + " " + stop.getCustomer().getNumber() + " " + msg;

						ExceptionHandlerServer.writeMessageToDatabase(2, getSession(), getSession().getSysUserProfile().getName(), msgWarning, null, null, null);
					}
					list.add(stop);
				}
			}
			// Setting 1 cancels and setting 2 deletes. cancelOrDeleteStop opens its own
			// transaction, and null is returned once it has run.
			if (settingActionForBringStops == 1 || settingActionForBringStops == 2) {
				if (list != null && list.size() > 0) {
					//CANCEL-DELETE
					cancelOrDeleteStop(list, settingActionForBringStops == 1 ? true : false);
					return null;
				}
			}
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return list;
	}

	// ---------------------------------------------------------------------------------
	public void cancelOrDeleteStop(ArrayList stopList, boolean cancelOrDelete) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			int sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
			boolean hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
			boolean ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");

			//update linked straight even return records
			pdStraightEvenReturn.updateRecordsForCancelStop(trans, stopList);

			//update linked packing notes
			pdPackingNote.updatePackingNotesForCancelStop(trans, stopList);

			//update delivery scans of the cancelled stops
			pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopList, -1L);

			if (hasPWBBasis && ssPWBScanByRoute)
				pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(trans, stopList);

			if (sysSettingDeliveryDateDetermination == 1) {
				pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopList, false, -1L, -1L, null, false);
			}

			//Update LinkedWorkOrders
			pdWorkOrder.updateWorkOrdersForCancelStop(trans, stopList);

			// true keeps the stops with status 1. false detaches contacts, invoice headers, proof
			// of visit and soil tickets, and then deletes the stops.
			if (cancelOrDelete)
				pdStop.updateStopsStatus(trans, stopList, 1);
			else {
				pdContact.updateContactForCancelStop(trans, stopList);
				pdInvoiceHeader.updateInvoiceHeaderForCancelStop(trans, stopList);
				pdProofOfVisitHistory.updateProofOfVisitForCancelStop(trans, stopList);

				//unlink soil tickets from the stops
				pdStop.unlinkFromStop(trans, stopList, "SOILTICKET");
				//deleteStop
				pdStop.removeStops(trans, stopList);
			}

			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------
	public void reactivateStop(long stopID, long ldrivingDate) throws ServerArchipelException {
		Date drivingDate = ABSUtil.fromLongToDate(ldrivingDate);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			Stop stop = new Stop(stopID);
			pdStop.loadInfo(trans, stop);

			// Status 0 makes the stop active again.
			stop.setStatus(0);

			pdStop.store(trans, stop);
			if (stop.getRouteStop() != null)
				pdRouteStop.loadInfo(trans, stop.getRouteStop());
			// The stop's customer, delivery point and plant (through the route control) must be
			// loaded before the straight even return records are rebuilt for the new driving date.
			pdRouteControl.loadInfo(trans, stop.getRouteControl());// needed by updateRecordsForStop
			pdStraightEvenReturn.updateRecordsForStop(trans, stop.getCustomer().getID(), drivingDate, stop.getID(), stop.getDeliveryPoint(), stop.getRouteControl().getPlant().getID());

			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------

	public void autoOrderStops(ArrayList stops) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// Stops are sorted by ascending stop number first, so numbered stops keep their
			// relative order and the merge below works on that order.
			Collections.sort(stops, new StopComparator());

			if (stops == null || stops.size() == 0)
				return;

			// Each stop with number 0 (for example one created by moveStops) is moved next to a
			// stop of the same customer. A later stop with the same customer and delivery point
			// wins over a customer-only match. Among those, the one closest after index i wins,
			// since a later hit in this downward scan overwrites found. Failing that, the last
			// stop of the same customer is used, because the customer-only branch only fires while
			// found is still 0.
			for (int i = 0; i < stops.size(); i++) {
				Stop stop1 = (Stop) stops.get(i);
				if (stop1.getStopNumber() == 0) {
					int found = 0;
					long dp1 = 0, dp2 = 0;
					if (stop1.getDeliveryPoint() != null)
						dp1 = stop1.getDeliveryPoint().getID();
					// Only stops after i are scanned, so found is always greater than i.
					for (int j = stops.size() - 1; j > i; j--) {
						Stop stop2 = (Stop) stops.get(j);
						if (stop2.getDeliveryPoint() != null)
							dp2 = stop2.getDeliveryPoint().getID();
						if (stop1.getCustomer().getID() == stop2.getCustomer().getID() && dp1 == dp2) {
							found = j + 1;
						}
						else if (stop1.getCustomer().getID() == stop2.getCustomer().getID() && found == 0) {
							found = j + 1;
						}
					}
					if (found > 0) {
						// The number -1 marks the stop as placed, so it is not picked up again
						// when the loop reaches it at its new position.
						stop1.setStopNumber(-1);
						// The stop is inserted before it is removed. Because found > i, removing
						// index i shifts the copy to found - 1, directly after the matched stop.
						stops.add(found, stop1);
						stops.remove(i);
						// Index i now holds the next stop, so i is stepped back to examine it.
						i--;
					}
				}
			}

			Iterator it = stops.iterator();
			int j = 0;
			while (it.hasNext()) {
				Stop stop = (Stop) it.next();
				// Stops are renumbered in steps of 5, with the first getting 1 instead of 0: 1, 5,
				// 10, 15. The gaps leave room to insert stops later without renumbering.
				stop.setStopNumber(Math.max(1, j * 5));
				pdStop.store(trans, stop);
				// Packing notes, client delivery notes and work orders carry their own copy of the
				// stop number, so they are updated together with the stop.
				pdPackingNote.updatePackingNotesForStopNumber(trans, stop.getID(), stop.getStopNumber());
				pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop.getID(), stop.getStopNumber());
				pdWorkOrder.updateWorkOrderForStopNumber(trans, stop.getID(), stop.getStopNumber());
				j++;
			}
			trans.commit();
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ---------------------------------------------------------------------------------

	private static class StopComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			Stop stop1 = (Stop) o1;
			Stop stop2 = (Stop) o2;
			if (stop1.getStopNumber() > stop2.getStopNumber()) {
				return 1;
			}
			else if (stop1.getStopNumber() < stop2.getStopNumber()) {
				return -1;
			}
			return 0;
		}
	}

	//---------------------------------------------------------------------------------
	public void swapStops(Stop stop1, Stop stop2) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Both numbers are read before either stop is changed, otherwise the second assignment
			// would copy the already overwritten value.
			int stopnr1 = stop1.getStopNumber();
			int stopnr2 = stop2.getStopNumber();
			stop1.setStopNumber(stopnr2);
			pdStop.store(trans, stop1);
			pdPackingNote.updatePackingNotesForStopNumber(trans, stop1.getID(), stopnr2);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop1.getID(), stopnr2);
			pdWorkOrder.updateWorkOrderForStopNumber(trans, stop1.getID(), stopnr2);
			stop2.setStopNumber(stopnr1);
			pdStop.store(trans, stop2);
			pdPackingNote.updatePackingNotesForStopNumber(trans, stop2.getID(), stopnr1);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop2.getID(), stopnr1);
			pdWorkOrder.updateWorkOrderForStopNumber(trans, stop2.getID(), stopnr1);
			trans.commit();
		}
		catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Stop_is_locked"));
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

}
