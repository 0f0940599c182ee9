package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BatchJobContent;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDProduct pdProduct;
	private transient IPDCustomer pdCustomer;
	private transient IPDDepartment pdDepartment;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDBatchJobContent pdBatchJobContent;

	public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate, long ltoDeliveryDate,
			long lfromCreationDate, long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity,
			int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5,
			boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10, int action,
			boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental)
			throws ServerArchipelException {

		// The long arguments are converted to SQL dates before use. The log lines below call
		// toString on each of them.
		Date fromDeliveryDate = ABSUtil.fromLongToDate(lfromDeliveryDate);
		Date toDeliveryDate = ABSUtil.fromLongToDate(ltoDeliveryDate);
		Date fromCreationDate = ABSUtil.fromLongToDate(lfromCreationDate);
		Date toCreationDate = ABSUtil.fromLongToDate(ltoCreationDate);
		// start process
		Transaction trans = null;
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(
				progress, "CleanUpDeliveryVariations", "CleanUpDeliveryVariations", this.getSession(), true);
		int nrRecords = 0;
		try {
			// Start logging
			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis())
					+ " " + getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up1"));
			proxyPL.setMessage(" ");
			if (onlyCurrentBUForDataHistory) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
			}
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " "
					+ fromDeliveryDate.toString() + " "
					+ getResourceBundle().getString("proxyPL_Message5")+ " " + toDeliveryDate.toString());
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " "
					+ fromCreationDate.toString() + " "
					+ getResourceBundle().getString("proxyPL_Message5")+ " " + toCreationDate.toString());
			// A bound of -1 means the customer range is open. It is shown as 0 or 999999999.
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120")+ " "
					+ String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo)+ " "
					+ getResourceBundle().getString("proxyPL_Message5") + " " + String.valueOf(maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
					+ (onlyCurrentBUForCustomer ? " "+ getResourceBundle().getString("proxyPL_Message155") : ""));
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121")+ " " + String.valueOf(minDepartmentCode)
			+ " " +getResourceBundle().getString("proxyPL_Message5") + " " + String.valueOf(maxDepartmentCode));
			// A bound of -1 means the distribution point range is open. It is shown as 0 or
			// 999999.
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122")+ " " + String.valueOf((minDistributionPointNo == -1 ? 0
					: minDistributionPointNo))+ " " 
					+ getResourceBundle().getString("proxyPL_Message5")+ " "+ String.valueOf((maxDistributionPointNo == -1 ? 999999
							: maxDistributionPointNo)));
			// Status, quantity and type are logged as 1, 2, or any other value. Each block below
			// maps its choice to one message key.
			if (status == 1)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
			else if (status == 2)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
			else
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
			if (quantity == 1)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
			else if (quantity == 2)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
			else
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
			if (type == 1)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
			else if (type == 2)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
			else
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));

			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132")+ 
					" "
							+ (origin1 ? getResourceBundle().getString("proxyPL_Message133")
									: "")
									+ " "
									+ (origin2 ? getResourceBundle().getString("proxyPL_Message134")
											: "")
											+ " "
											+ (origin3 ? getResourceBundle().getString("proxyPL_Message135")
													: "") + (origin4 ? getResourceBundle().getString("packingnote") : "")
															+ " " + (origin5 ? getResourceBundle().getString("deliverynote") : "") + " "
															+ (origin6 ? getResourceBundle().getString("electronic_order") : "")
															+ (origin7 ? getResourceBundle().getString("replacement") : "") + " "
															+ (origin8 ? getResourceBundle().getString("settlement") : "") + " "
															+ (origin9 ? getResourceBundle().getString("lblShortage") : "") + " "
															+ (origin10 ? getResourceBundle().getString("lblRejected") : ""));
			// line
			StringBuilder result = new StringBuilder("-");
			// Builds a run of 110 dashes, used as a separator in the log.
			while (result.length() < 110) {
				ABSUtil.concatenateStringsToStringBuilder(result, "-");
			}
			String line = result.toString();
			proxyPL.setMessage(line);
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
			proxyPL.setMessage(line);
			// execute the correction
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// first get the delivery variations
			ArrayList listDV = pdDeliveryVariations.getCleanUpCollection(trans, fromDeliveryDate, toDeliveryDate,
					fromCreationDate, toCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode,
					minDistributionPointNo, maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3,
					origin4, origin5, origin6, origin7, origin8, origin9, origin10, onlyCurrentBUForDataHistory,
					onlyCurrentBUForCustomer);
			// A null list skips processing and also skips the closing summary lines.
			if (listDV != null) {
				// now process each delivery variation
				Iterator it = listDV.iterator();
				while (it.hasNext()) {
					long dvID = ((Long) it.next()).longValue();
					// Loads the full variation, then its distribution point, department, customer
					// and product. This order is needed because each step reads an object filled
					// in by the step before it.
					DeliveryVariations dv = new DeliveryVariations(dvID);
					pdDeliveryVariations.load(trans, dv);
					// Variations flagged to update the rent quantity are skipped when rental is
					// excluded. They are not counted in nrRecords, but the closing total uses
					// listDV.size(), so that total still includes them.
					if ((excludeRental) && (dv.isUpdateRentQty())) {
						continue;
					}
					pdDistributionPoint.loadInfo(trans, dv.getDistributionPoint());
					pdDepartment.loadInfo(trans, dv.getDistributionPoint().getDepartment());
					pdCustomer.loadInfo(trans, dv.getDistributionPoint().getDepartment().getCustomer());
					pdProduct.loadInfo(trans, dv.getProduct());

					// log the record
					String customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer()
							.getNumber());
					// Pads the customer number to 9 characters so the log columns line up. Longer
					// values are left as they are.
					while (customerNr.length() < 9) {
						customerNr = " " + customerNr;
					}
					String dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());
					while (dpNr.length() < 6) {
						dpNr = " " + dpNr;
					}

					String amount = String.valueOf(dv.getAmount());
					while (amount.length() < 6) {
						amount = " " + amount;
					}

					// Action 1 marks each variation as processed and keeps it. Any other action
					// value deletes it. Both paths count it in nrRecords and log it.
					if (action == 1) {
						dv.setProcessed(true);
						// Storing with processed set to true can collide with the unique index of
						// an already-processed row for the same key. In that case this amount is
						// added onto that existing row.
						try {
							pdDeliveryVariations.store(trans, dv);
						} catch (UniqueConstrainedException ex) {
							// update existing dv
							DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
									trans, dv.getDistributionPoint().getID(), dv.getProduct().getID(),
									dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
									(dv.getPackingNote() != null ? dv.getPackingNote().getID() : -1),
									dv.isProcessed(), dv.getDeliveryDate(), dv.getOrigin(),
									(dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1),
									dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(),
									(dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID()), dv.getID(),
									(dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1),
									(dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1));
							// No matching row means the unique-constraint failure has another
							// cause, so it is rethrown to the outer handler.
							if (delVarTemp == null) {
								// unknown error
								throw ex;
							} else {
								// set the new amount
								delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
								// Only the merged row is written. The variation itself is neither
								// stored nor removed in this branch.
								pdDeliveryVariations.storeInfo(trans, delVarTemp);
							}
						}
					} else {
						pdDeliveryVariations.remove(trans, dv.getID());
					}
					nrRecords++;
					proxyPL.setMessage(dv.getDeliveryDate() + "   " + dv.getTimestamp() + " "
							+ ABSUtil.LeftPad(String.valueOf(customerNr), 12)
							+ "   "
							+ ABSUtil.LeftPad(String
									.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6) + "     "
							+ ABSUtil.LeftPad(String.valueOf(dpNr), 6) + "  "
							+ ABSUtil.LeftPad(dv.getProduct().getCode(), 12) + "   "
							+ ABSUtil.LeftPad(String.valueOf(amount), 8));

				}
				proxyPL.setMessage(line);
				proxyPL.setMessage(listDV.size() + " " + getResourceBundle().getString(" proxyPL_Message37"));
			}
		} catch (ProcessCancelledException pce) {
			// On cancel, the work done so far is committed, not rolled back. The finally block
			// runs after this return and calls commit on the same transaction a second time.
			proxyPL.setCancelledMessage(nrRecords + " "
					+ getResourceBundle().getString("proxyPL_CancelledMessage100"));
			if (trans != null) {
				trans.commit();
			}
			return;
		} catch (Exception e) {
			// Other failures are passed to the handler here. The finally block still commits
			// whatever was written before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				trans.commit();
			}
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(this.getSession());
		}
	}

	/**
	 * Runs and commits the delivery note processing in its own transaction. It then re-reads the
	 * packing note to check its status.
	 */
	public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.deliveryService.processDeliveryNote(trans, null, pn, plant, correctionTicket, onSiteInventory);
			trans.commit();
			try {
				PackingNote pnProcessed = this.getPackingNote(pn.getID());
				// After the commit, the note is expected to have status code "30". If not, this is
				// logged, the code waits one second and reads once more, and it only logs again if
				// the status is still wrong.
				if(pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")){
					ExceptionHandlerServer.addToLog("packing note "+pnProcessed.getNoteNumber() + " has not a corect status "+pnProcessed.getStatus().getCode()+" delay and reload !!!");
					try{
						Thread.sleep(1000); //wait 1 sec
					}catch(InterruptedException ie){
						//ignore exception
					}
					pnProcessed = this.getPackingNote(pn.getID());
					if(pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")){
						ExceptionHandlerServer.addToLog("packing note after second try still not ok !!! note = "+pnProcessed.getNoteNumber()+" status "+pnProcessed.getStatus().getCode());
					}
				}
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}				
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, 
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, 
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {
		// Only the dialog code "BatchDeliveryNote", matched regardless of case, sets the batch
		// flag. A null dialog code leaves it false.
		boolean fromBatchDeliveryNote = false;
		if (dialogCode != null) {
			fromBatchDeliveryNote = "BatchDeliveryNote"
					.equalsIgnoreCase(dialogCode);
		}
		return generateDeliveryNotesFromDeliveryScans(progress, employeeID,
				routeControls, customers, departments, distributionPoints,
				ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
				fromBatchDeliveryNote, false, processingBusinessUnitId,
				dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, 
				deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, 
				deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli);
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, String dialogCode) throws ServerArchipelException {
		// Fills defaults for the remaining parameters: no business unit or plant department (-1),
		// no delivery point maps, date selection mode 1, packing notes finalized, a null reference
		// date, and 1 colli.
		return generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers,
				departments, distributionPoints, ldeliveryDate, plantDepartmentID,
				deliveryScans, bjc, fromBatchDeliveryNote, false, -1, dialogCode, -1, -1, null, 1, true, 0, 
				ABSUtil.fromDateToLong(null), null, 1);
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU) throws ServerArchipelException {
		return generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
				distributionPoints, ldeliveryDate, plantDepartmentID,
				deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, dialogCode, processBU, true);		
	}


	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU, boolean finalizePackingNotes) throws ServerArchipelException {

		return generateDeliveryNotesFromDeliveryScans(progress, employeeID,
				routeControls, customers, departments, distributionPoints,
				ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
				fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode,
				-1, -1, null, 1, finalizePackingNotes, 0, ABSUtil.fromDateToLong(null), null, 1);

	}
	/**
	 * Every public overload ends here. The delivery service and the batch job status updates share
	 * one transaction.
	 */
	private ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, 
			long internalBusinessUnitId, long internalPlantDepartmentId, 
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {

		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate); 
		Date deliveryScansReferenceDate = ABSUtil.fromLongToDate(deliveryScansReferenceDateL); 
		
		ArrayList errors = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					this.getSession());

			errors = this.deliveryService.generateDeliveryNotesFromDeliveryScans(trans, progress, employeeID,
					routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID,
					deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, 
					internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, 
					deliveryDateSelectionMode, finalizePackingNotes,
					plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
			// The batch job content is marked status 4 only when it is persisted (ID > 0) and
			// generation returned no errors.
			if (bjc != null && bjc.getID() > 0
					&& (errors == null || errors.size() == 0)) {
				// update the status of the batch job content
				bjc.setStatus(4);
				pdBatchJobContent.updateColumn(trans, "BATCHJOBCONTENT",
						"STATUS",
						bjc.getID(),
						4,
						2);
				// The parent batch job is set to status 3 once no other batch job content remains,
				// unless it already has status 3.
				if (bjc.getBatchJob() != null
						&& bjc.getBatchJob().getStatus() != 3) {
					if (!this.pdBatchJobContent.hasAnotherBatchJobContent(trans,
							bjc.getBatchJob().getID())) {
						this.pdBatchJobContent.updateColumn(trans, "BATCHJOB",
								"STATUS",
								bjc.getBatchJob().getID(),
								3,
								2);
					}
				}
			}
			trans.commit();
        } catch (Exception e) {
            // Any failure rolls back the generated notes together with the status updates. A null
            // error list is then returned.
            if (trans != null)
                trans.rollback();
            ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return errors;
	}
}
