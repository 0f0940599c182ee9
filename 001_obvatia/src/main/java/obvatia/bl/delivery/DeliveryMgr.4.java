package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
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
	private transient IPDProduct pdProduct;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDDeliveryScan pdDeliveryScan;
	private transient IPDBatchJobContent pdBatchJobContent;
	private transient IPDUniqueItem pdUniqueItem;
	

	/**
	 * Deletes packing notes matching the status flags and delivery date, together with their
	 * delivery variations, scans and related records, reporting progress through the callback. The
	 * date arrives as a long and is converted first.
	 */
	@Override
	public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled,
			long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		Transaction trans = null;
		ArrayList packingNotes = null;
		SelectionCriteria sc = new SelectionCriteria();
		int deleted = 0;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " "
					+ getResourceBundle().getString(" proxyPL_Message1") + " "
					+ getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message31") + " " + (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " "
					+ (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " " + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);
			proxyPL.setMessage(" ");

			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A failure while selecting notes ends the run before anything is changed.
			try {
				packingNotes = pdPackingNote.getCollectionForCleanUp(trans, processed, inProgress, cancelled, deliveryDate,
						deleteBulk, deleteBin);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}
			// No matching notes is reported as a normal end, not an error.
			if (packingNotes == null || packingNotes.size() == 0) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
				proxyPL.endProcess(getSession());
				return;
			}
			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message115"));
			proxyPL.setMessage("--------------------------------------------------");
			Iterator it = packingNotes.iterator();

			ArrayList deliveryVariations = null;

			// -999 marks "no bulk group" here, both for the bulk ID on a note and for these two
			// trackers; a real ID of -999 would break the grouping.
			long processCancelledForBulkID = -999;
			long prevBulkID = -999;
			boolean commit = false;
			while (it.hasNext()) {
				PackingNote pn = (PackingNote) it.next();
				// A note commits on its own when it has no bulk parent (-999), or when it starts a
				// new bulk group; notes of one bulk group share one unit of work until the group
				// changes.
				commit = pn.getBulkPackingNoteID() == -999 || pn.getBulkPackingNoteID() != -999 && prevBulkID != -999
						&& prevBulkID != pn.getBulkPackingNoteID();
				// Closes the previous bulk group before touching the next one, so a cancel inside
				// a group never leaves an earlier group half committed.
				if (prevBulkID != -999 && commit)
					trans.commit();

				prevBulkID = pn.getBulkPackingNoteID();

				// After a cancel is raised while a bulk group is running, the rest of that group
				// is still cleaned up; the stop happens at the first note of a different group, so
				// a group is never split across the cancel.
				if (processCancelledForBulkID != -999 && pn.getBulkPackingNoteID() != processCancelledForBulkID) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message153"));
					throw new ProcessCancelledException();
				}
				// Notes with outstanding straight even return records are skipped and kept; they
				// do not count towards the deleted total.
				if (pdStraightEvenReturn.checkForOutstandingRecords(trans, pn.getID())) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber()
							+ " " + getResourceBundle().getString("proxyPL_Message144"));
					continue;
				}

				sc.resetConditions();
				sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);
				deliveryVariations = null;
				try {
					deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans, sc);
				} catch (Exception e) {
					try {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
					} catch (ProcessCancelledException pce) {
						// A cancel on a stand-alone note stops at once; within a bulk group it is
						// deferred by remembering the group ID, and the group is finished first.
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				if (deliveryVariations != null) {
					Iterator it1 = deliveryVariations.iterator();
					while (it1.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations) it1.next();
						// Detaches variations caused by this note so that the note can be deleted
						// without leaving a reference to it.
						dv.setCauseNote(null);
						try {
							pdDeliveryVariations.store(trans, dv, false);
						} catch (UniqueConstrainedException ex) {
							DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
									dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition()
											.getID(), dv.getFinishingMethod().getID(), dv.getPackingNote() != null ? dv
											.getPackingNote().getID() : -1, dv.isProcessed(), dv.getDeliveryDate(), dv
											.getOrigin(), dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1, dv
											.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(),
									dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID(), dv.getID(), dv
											.getReasonCode() != null ? dv.getReasonCode().getID() : -1, dv
											.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1);

							if (delVarTemp != null) {
								delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
								pdDeliveryVariations.storeInfo(trans, delVarTemp);
							} else
								throw ex;
						}
					}
				}
				sc.resetConditions();
				sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
				deliveryVariations = null;
				try {
					deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans, sc);
				} catch (Exception e) {
					try {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				if (deliveryVariations != null) {
					Iterator it1 = deliveryVariations.iterator();
					while (it1.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations) it1.next();
						// Rent quantity is updated from the variation before the variation itself
						// is removed, since the update reads it by ID.
						deliveryService.updateRQA(trans, dv.getID());
						//prvo updateaj rentqty pa onda brisi delvar
						pdDeliveryVariations.remove(trans, dv.getID());
					}
				}
				// Straight even return records are adjusted before the note row goes, while the
				// note ID can still be resolved.
				pdStraightEvenReturn.updateRecordsForDeletedPackingNote(trans, pn.getID());

				// Linked notes first lose their bulk parent reference, so removing this note does
				// not depend on the parent's state.
				if (pn.getBulkPackingNoteID() != -999)
					try {
						pdPackingNote.setToNullBulkPackingNote(trans, pn);
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				try {
					pdDeliveryScan.removeAllForPackingNote(trans, pn.getID());
				} catch (Exception e) {
					try {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				try {
					pdPackingNote.remove(trans, pn.getID(), false);
					deleted++;
					try {
						proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + pn.getDeliveryDate());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
				} catch (NoDataFoundException e) {
				} catch (Exception e) {
					try {
						proxyPL.setErrorMessage(getResourceBundle().getString("proxyPL_Message142") + " "
								+ pn.getNoteNumber() + " " + e.getMessage());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				if (commit)
					trans.commit();
			}
			// Commits the trailing bulk group, which the loop only commits when a new group
			// starts.
			trans.commit();
			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message36"));
		} catch (ProcessCancelledException pce) {
			// A cancel keeps the work done so far: it commits rather than rolls back, and reports
			// how many notes were deleted.
			if (trans != null)
				trans.commit();
			proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage1"));
			return;
		} catch (Exception e) {
			// Any other error rolls back everything since the last commit; groups committed
			// earlier stay deleted.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
	}

	public ArrayList<PackingNote> getAllPackingNotesForSearchField(CallbackObject pl, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getNextNoteNumber(trans, noteNumber, plantDepartmentID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	/**
	 * Returns the planned delivery date as a long, converted from the SQL date.
	 */
	@Override
	public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date date = pdBatchJobContent.getPlannedDeliveryDate(trans, batchID, departmentID, customerID);
			return ABSUtil.fromDateToLong(date);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date date = pdUniqueItem.getPlannedDeliveryDate(trans, uniqueItemID);

			return ABSUtil.fromDateToLong(date);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * The search result is registered under a fixed name, so a new search replaces the previous
	 * container of this session's server; destroy removes it by the same name.
	 */
	public DTORemoteDataContainerInfo getDeliveryNoteSRCDataContainer(CallbackObject pl, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		ITableRowHelper tableRowHelper = new DeliveryNoteSRCTableRowHelper(
				getSession().getCurrentLanguage());
		RemoteDataContainer deliveryNoteSearchDataContainer = new RemoteDataContainer(getAllPackingNotesForSearchField(pl,
				sc, possibleStatuses, possibleOrigins), tableRowHelper, false);
		AppServer.registerRemoteDataContainer("deliveryNoteSearchDataContainer", deliveryNoteSearchDataContainer);
		return deliveryNoteSearchDataContainer.getDTORemoteDataContainerInfo("deliveryNoteSearchDataContainer");
	}	

	public void destroyDeliveryNoteSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("deliveryNoteSearchDataContainer");
	}	

	/**
	 * Runs without a transaction from this manager, unlike the other lookups.
	 */
	public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException {
		return pdPackingNote.hasLines(idPackingNote);
	}
	
	/**
	 * Adds a line after checking that the packing note has not changed since it was read; a
	 * changed note is reported as locked. The line always gets put up type 1.
	 */
	public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		long id = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				pdPackingNote.checkTimestamp(trans, ((PackingNoteLine) obj).getPackingNote());
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(), 
					getResourceBundle().getString("Packingnote_is_locked"));
			}
			PackingNoteLine pnl = ((PackingNoteLine) obj);
			pnl.setPutUpType(1);
			pdProduct.loadInfo(trans, pnl.getProduct());
			deliveryService
					.createPackingNoteLinePerDeliveryScheme(trans, pnl, ((PackingNoteLine) obj).getPackingNote());
			deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(trans, pnl, ((PackingNoteLine) obj)
					.getPackingNote());

			// The returned ID is that of the line on this note, not the bulk copy.
			id = pdPackingNoteLine.create(trans, pnl);
			// For a note linked to a bulk note, the bulk note gets the same line: an existing line
			// for the same product and size has its delivered quantity updated, otherwise a copy
			// is created on the bulk note.
			if (pdPackingNote.isLinkedNote(trans, pnl.getPackingNote().getID())) {
				PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
				pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));
				long pnlID = pdPackingNoteLine.getPackingNoteLine(trans, pnl.getPackingNote().getBulkPackingNoteID(), pnl
						.getProduct().getID(), pnl.getSizeDefinition().getID());
				if (pnlID > 0) {
					pdPackingNoteLine.updateDeliveredQy(trans, pnl.getDeliveredCogQty() <= 0, pnl
							.getDeliveredAmount(), pnlID, true);
				} else {
					pdPackingNoteLine.create(trans, pnlCopy);
				}
			}
			// The line and its bulk copy are committed together; any failure rolls both back.
			trans.commit();
			return id;
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Stores a line only when the parent note's timestamp still matches; a mismatch is reported as
	 * a locked note.
	 */
	public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				pdPackingNote.checkTimestamp(trans, ((PackingNoteLine) obj).getPackingNote());
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(), 
					getResourceBundle().getString("Packingnote_is_locked"));
			}			
			pdPackingNoteLine.store(trans, (PackingNoteLine) obj);
			trans.commit();
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				pdPackingNote.checkTimestamp(trans, ((PackingNoteLine) obj).getPackingNote());
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(), 
					getResourceBundle().getString("Packingnote_is_locked"));
			}
			PackingNoteLine pnl = (PackingNoteLine) obj;
			PackingNote pn = pnl.getPackingNote();
			
		
			// With the customer packing note module, a note that belongs to a different bulk note
			// needs the full line loaded before removal, so the customer line can be adjusted from
			// its values afterwards.
			if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0
				&& pn.getBulkPackingNoteID() != pn.getID()) {
				pdPackingNoteLine.loadInfo(trans, pnl);
				// Loading the line may replace its packing note reference; the caller's note is
				// put back so the later update uses it.
				pnl.setPackingNote(pn);
				}
			pdPackingNoteLine.remove(trans, obj.getID());
			if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0
					&& pn.getBulkPackingNoteID() != pn.getID()) {	
				pdPackingNoteLine.updateCustomerPNline(trans, pnl);
			}
			trans.commit();

			
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	/**
	 * Errors are handled here and not rethrown; the caller then gets null instead of a list.
	 */
	public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID,
			int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate,
			int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU,
			boolean addRQA) throws ServerArchipelException {

		Transaction trans = null;
		ArrayList pnlList = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pnlList = this.deliveryService.addDeliveryNoteLinesForCounting(trans, packingNoteID, customerID,
					distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSUtil
							.fromLongToDate(deliveryDate), origin, processBusinessUnitID, internalProcBusinessUnitID,
					checkInvoiceBU, addRQA);
			trans.commit();
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return pnlList;
	}
		
	public int hasPackingNoteLineUniqueItems(long packingNoteLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteLine.hasPackingNoteLineUniqueItems(trans, packingNoteLineID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(trans, packingNoteLineID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	/**
	 * Returns whether other incomplete notes exist; found notes may be added to the given list.
	 */
	public boolean existOtherPNNotCompleted(long packingNoteID, ArrayList PNforConsignmentFound)  
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.existOtherPNNotCompleted(trans, packingNoteID, PNforConsignmentFound);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	/**
	 * Dates are passed as longs and converted to SQL dates before the lookup.
	 */
	public int getAllDeliveryVariationsProductSum(long date, long customer_id, long department_id, 
			long route_id, long product_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryVariations.getAllDeliveryVariationsProductSum(trans, ABSUtil
					.fromLongToDate(date), customer_id, department_id, route_id, product_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
}
