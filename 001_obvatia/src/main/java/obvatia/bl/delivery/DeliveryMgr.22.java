package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDProduct;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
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
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private transient IPDProduct pdProduct;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDDepartment pdDepartment;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDRoute pdRoute;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDRouteControl pdRouteControl;

	private transient IPDPlantProcess pdPlantProcess;

	/**
	 * Walks the circulating inventory in date order and returns the date (as
	 * long) at which the quantity turns negative, or -999 if it never does.
	 */
	public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA,
			DTONumber typeOfActionDTO, int typeOfFieldChecked, Boolean sampleItem) throws ServerArchipelException {
		Date adjustmentDate = ABSUtil.fromLongToDate(lAdjustmentDate);
		Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);

		Date date = null;
		// Returned unchanged when no date is found to go negative.
		long wrongDate = -999;
		int circQty = 0;
		int circQtyFree = 0;
		DeliveryVariations dv = null;
		RentalQuantityAdjustment rqa = null;
		Iterator it = null;
		Object obj = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(trans, distributionPointID, productID, sizeDefinitionID, finishingMethodID, typeOfFieldChecked);
			ArrayList rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(trans, distributionPointID, productID, sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);
			ArrayList circInv = new ArrayList();
			circInv.addAll(rqaList);
			circInv.addAll(deliveryVars);
			// Action number 2 with an ID edits an existing adjustment in place, so the check sees
			// the new quantity and date instead of adding a second entry; otherwise a new
			// adjustment or delivery variation is added.
			if (typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2 && rqaList != null && rqaList.size() > 0) {
				for (Object rqaCRT : circInv) {
					if (rqaCRT instanceof RentalQuantityAdjustment && ((RentalQuantityAdjustment) rqaCRT).getID() == typeOfActionDTO.getID()) {
						((RentalQuantityAdjustment) rqaCRT).setQuantity(qty);
						((RentalQuantityAdjustment) rqaCRT).setAdjustmentDate(adjustmentDate);
					}
				}
			} else if (isRQA) {
				rqa = new RentalQuantityAdjustment();
				rqa.setAdjustmentDate(adjustmentDate);
				rqa.setQuantity(qty);
				// A null sampleItem counts as a charged quantity.
				rqa.setSampleItem(sampleItem != null ? sampleItem : false);
				circInv.add(rqa);
			} else {
				dv = new DeliveryVariations();
				dv.setChargeStartDate(adjustmentDate);
				dv.setDeliveryDate(deliveryDate);
				dv.setReasonCode(new ReasonCode());
				dv.getReasonCode().setSampleIssue(sampleItem != null ? sampleItem : false);
				dv.setAmount(qty);
				circInv.add(dv);
			}
			// The walk needs date order; within one date larger quantities come first, so
			// additions are summed before removals and a same-day drop is less likely to show a
			// false deficit.
			Collections.sort(circInv, new MyCircInvDateComparator());
			it = circInv.iterator();
			long sumAmount = 0;
			long sumAmountFree = 0;

			boolean qtyNegativeForPreviousDate = false;
			Date previousDate = null;
			while (it.hasNext() && !qtyNegativeForPreviousDate) {
				obj = it.next();
				// Each entry adds to only one of the two totals, so both are reset per entry.
				circQty = 0;
				circQtyFree = 0;
				if (obj instanceof RentalQuantityAdjustment) {
					rqa = (RentalQuantityAdjustment) obj;
					date = rqa.getAdjustmentDate();
					if (!rqa.isSampleItem()) {
						circQty = rqa.getQuantity();
					} else {
						circQtyFree = rqa.getQuantity();
					}
				} else {
					dv = (DeliveryVariations) obj;
					date = (dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate());
					// The pending entry is built with a ReasonCode, so its sample flag always
					// decides; a stored variation counts as free only when the caller passed a
					// sampleItem, otherwise it goes to the charged total.
					if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue() && sampleItem != null) {
						if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue()) {
							circQtyFree = dv.getAmount();
						}
					} else {
						circQty = dv.getAmount();
					}
				}
				// The check runs on arrival of the next entry, so a total that is negative only
				// partway through a date's entries is not reported; only a deficit still standing
				// when the date changes counts.
				qtyNegativeForPreviousDate = (sumAmount < 0 && previousDate != null && ABSUtil.compareSQLDates(previousDate, date) != 0);
				// Free quantities may cover a shortfall in charged ones: charged -3 with free +5
				// passes here, while charged -3 with free +2 gives -1 and fails.
				qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (sumAmountFree + sumAmount < 0 && previousDate != null && ABSUtil.compareSQLDates(previousDate, date) != 0);
				if (!qtyNegativeForPreviousDate) {
					// previousDate stays null for entries dated before the reference date
					// (adjustment date for an RQA, delivery date otherwise), so history before it
					// is summed but never reported; only a deficit on or after the reference date
					// yields a date.
					previousDate = ABSUtil.compareSQLDates((isRQA ? adjustmentDate : deliveryDate), date) <= 0 ? date : null;
					sumAmount += circQty;
					sumAmountFree += circQtyFree;
					if (previousDate != null) {
						// From the reference date on, a negative total stops the walk at once,
						// even if a later entry on the same date would have brought it back.
						qtyNegativeForPreviousDate = (sumAmount < 0);
						qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (sumAmountFree + sumAmount < 0);
					}
				}
			}
			if (qtyNegativeForPreviousDate && previousDate != null) {
				wrongDate = ABSUtil.fromDateToLong(previousDate);
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return wrongDate;
	}

	/**
	 * @param plantId
	 *            The ID of the Plant. If it is negative, the plant of the
	 *            current business unit is used.
	 * @return the ID of the log process job
	 */
	public long processScrutiny(long[] stopIds, long plantId, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException {
		Transaction trans = null;

		long abslogprocessjobId = 0;

		// A negative plantId selects the plant of the session's current business unit.
		if (plantId < 0) {
			plantId = getSession().getCurrentBusinessUnit().getPlant().getID();
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			abslogprocessjobId = pdPlantProcess.processScrutiny(trans, stopIds, plantId, plantProcessId, dialogId, fromProcess);
		} finally {
			try {
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return abslogprocessjobId;
	}

	public void addDeliveryVariationsToExistingPackingNote(CallbackObject pl, ArrayList dvList, long customerNumber, long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			// POSSIBLE LOG FILES
			ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());

			long absLogProcessJobPartID = -1;
			long absLogProcessJobID = -1;
			int settingLogDestination = -1;
			ScheduledProcessLogFile logProcessing = null;

			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

			long systemUser_ID = (getSession().getSysUserProfile() != null) ? getSession().getSysUserProfile().getID() : -1;
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("AddDeliveryVariationsToExistingPackingNote", getSession().getCurrentBusinessUnit().getPlant()
					.getID(), workstationID, systemUser_ID);

			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
			try {
				logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0, absLogProcessJobID, settingLogDestination, null);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// If creating the log file failed, logProcessing is still null here.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

			// POSSIBLE LOG FILES ENDS
			proxyPL.setNoOfUnitsBar(dvList.size());
			Iterator it = dvList.iterator();
			DeliveryVariations dv = null;
			while (it.hasNext()) {
				// dvList holds Long IDs of delivery variations, one processed per entry.
				dv = new DeliveryVariations(((Long) it.next()).longValue());
				pdDeliveryVariations.load(trans, dv);
				long noteNumber = 0;
				String message = "";
				long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, dv.getDistributionPoint().getID());
				BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(trans, customerID, dv.getProduct().getID());
				boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
				long internalBUID = 0;

				if (hasInternalCalc) {
					BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(trans, processingBU.getID(), customerID, dv.getProduct().getID());
					internalBUID = internalProcessingBU.getID();

				}

				// Without an active standard delivery line the variation is not added; its
				// add-to-existing flag is cleared and stored so it is not picked up again.
				if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(trans, customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv
						.getDistributionPoint().getID(), dv.getDeliveryDate())) {
					dv.setAddToExistingPN(false);
					pdDeliveryVariations.store(trans, dv);
					message = getResourceBundle().getString("msgNotAdded");
				} else {
					long pnID = pdDeliveryVariations.getPNForAddToExisting(trans, dv.getDistributionPoint().getID(), processingBU.getID(), internalBUID, dv.getDeliveryDate());
					// A result of 0 means no packing note matched the distribution point, business
					// units and delivery date.
					if (pnID == 0) {
						dv.setAddToExistingPN(false);
						pdDeliveryVariations.store(trans, dv);
						message = resDV.getString("msgNoPackingNoteFound");
					} else {
						PackingNote pn = new PackingNote(pnID);
						pdPackingNote.load(trans, pn);
						// The note gets all its current lines before the variation is added to it.
						ArrayList pnlLines = pdPackingNoteLine.loadAll(trans, pn.getID());
						pn.setAllPackingNoteLines(pnlLines);
						ArrayList dvToAdd = new ArrayList();
						dvToAdd.add(Long.valueOf(dv.getID()));
						new PackingNoteGenerator(getSession()).addToDeliveryNote(trans, pn, dvToAdd, true);
						noteNumber = pn.getNoteNumber();
						message = resDV.getString("msgNoteNumber") + " - " + noteNumber;
					}
				}

				// Each variation gets one progress and log line with customer, product, size,
				// date, optional reference and the outcome.
				showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber") + " - " + customerNumber + "/" + resDV.getString("msgProductCode") + " - " + dv.getProduct().getCode()
						+ "/" + resDV.getString("msgSizeDefinition") + " - " + dv.getSizeDefinition().getCode() + "/" + resDV.getString("msgDeliveryDate1") + " - " + dv.getDeliveryDate() + "/"
						+ (dv.getReference() != null ? (resDV.getString("msgReference") + " - " + dv.getReference()) : "") + "/" + message + "\r\n");
				proxyPL.incrementBar();

			}
			// All variations share one transaction; a ServerArchipelException in any of them rolls
			// back the whole batch, including flags already cleared.
			trans.commit();
		} catch (ServerArchipelException e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Ends the progress display even when processing failed.
				proxyPL.endProcess(getSession());
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}

		// Writing to the log is skipped when there is no log file; an IO failure is only logged
		// and does not stop the caller.
		if (fw != null) {
			try {
				addToLog(fw, message, 1);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	protected void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {

		// Priority -1 is passed when the caller gives none; showMessage uses 1.
		addToLog(fw, message, -1);
	}

	protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
		if (logger.isInfoEnabled()) {
			logger.info(message);
		}
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDepartment.findNotDeliveredDepartmentsOnDay(trans, dayNo, customerID, deliveryPointID);

		} catch (Exception e) {
			// On failure the exception goes to the handler and null is returned if the handler
			// does not rethrow.
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	private static class MyCircInvDateComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			Date date1, date2;
			int qty1, qty2;
			if (o1 instanceof RentalQuantityAdjustment) {
				RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment) o1;
				date1 = rqa1.getAdjustmentDate();
				qty1 = rqa1.getQuantity();
			} else {
				DeliveryVariations dv1 = (DeliveryVariations) o1;
				// A variation's date is its charge start date, falling back to the delivery date;
				// this must match the date taken in the walk or the sort order and the date test
				// disagree.
				date1 = dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate();
				qty1 = dv1.getAmount();
			}
			if (o2 instanceof RentalQuantityAdjustment) {
				RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment) o2;
				date2 = rqa2.getAdjustmentDate();
				qty2 = rqa2.getQuantity();
			} else {
				DeliveryVariations dv2 = (DeliveryVariations) o2;
				date2 = dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate();
				qty2 = dv2.getAmount();
			}
			if (date1.before(date2)) {
				return -1;
			}
			if (date2.before(date1)) {
				return 1;
			}
			// Sorts descending by quantity within a date: quantities 5 and -2 on one day give 5
			// first.
			return (int) Math.signum(qty2 - qty1);
		}
	}

	public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException {
		Transaction trans = null;
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean bOk = pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(trans, customerID, deliveryDate, other);
			return bOk;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
			// The load comes after the update so the amount is added to the stored row, and both
			// changes commit together.
			pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(trans, deliveryDate, deliverySchemeID, deliveryVariationsID);
			DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
			pdDeliveryVariations.load(trans, dv);
			// amountToAdd may be negative to reduce the amount.
			dv.setAmount(dv.getAmount() + amountToAdd);
			pdDeliveryVariations.store(trans, dv);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException {
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdBusinessUnit.checkBUForUserGroup(trans, processBU, internalBU);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;

	}

	public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRoute.getRouteByRouteStop(trans, routeStopID);
		} finally {
			// Released only if obtaining the transaction succeeded.
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.loadAllDeliveryBoxesForDeliveryNote(trans, packingNoteID, boxNumber, conditions);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.getNextBoxLabelNumber(trans, packingNoteID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getRouteControlCollectWorkstationForPackingScreenSortBox(trans, cgpSortBox);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.isStoreSortBox(trans, cgpSortBox);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

}
