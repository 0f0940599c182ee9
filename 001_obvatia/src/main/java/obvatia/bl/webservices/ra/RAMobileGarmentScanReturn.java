/*
 * Imports mobile garment scan-return transactions into the database, one item at a time inside the
 * caller's transaction. For each incoming item it builds a route transaction, looks up the unique
 * item by its scanned code and, if found, saves the route transaction, moves the item to a
 * returned status and stay, adds an automatic flag, records a scan and adjusts the wearer
 * inventory. The per-item steps share the item object, so their order matters: the database update
 * reads the old status and stay before the in-memory copy is changed, and the scan record reads
 * the changed copy. One ScanProcedures instance is created per batch and reused for every item.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.HelperService;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

public class RAMobileGarmentScanReturn extends RouteAssistantMobileBasicWS {

	public RAMobileGarmentScanReturn(Session session, Plant plant, RALogFile raLog) throws ServerArchipelException {
		super(session, plant, raLog);
	}

	public void processAllGarmentScanReturnTransactions(Transaction trans, List<TransactionDTO> allScanReturnItemsTrans)
			throws Exception {

		if (allScanReturnItemsTrans != null && !allScanReturnItemsTrans.isEmpty()) {
			writeMessage("Start Processing Garment Scan Return Transactions", 2);
			// The try wraps the whole loop, so the first exception that escapes an item stops all
			// remaining items. It is logged and rethrown, so the caller sees the failure.
			try {
				ScanProcedures scanProcedures = new ScanProcedures(session, trans);
				for (TransactionDTO scanRetItemTrans : allScanReturnItemsTrans) {
					RouteTransaction rt = new RouteTransaction();
					// Each item gets its own import time, used as both the imported and the
					// approval timestamp.
					Timestamp nowTS = new Timestamp(System.currentTimeMillis());
					rt.setRouteTransactionType(new RouteTransactionType(804L));
					rt.setRouteControl(new RouteControl(scanRetItemTrans.getRouteID().longValue()));
					rt.setMobileDevice(mobileDevice);
					rt.setStop(new Stop(scanRetItemTrans.getStopID().longValue()));
					rt.setWearer(new Wearer(scanRetItemTrans.getWearerID().longValue()));
					rt.setWearerInventory(new WearerInventory(scanRetItemTrans.getWearerInvID().longValue()));
					rt.setCreationSystemUserID(scanRetItemTrans.getCreationSystemUserID());
					rt.setPdaCreationTimestamp(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()));
					rt.setImportedTimestamp(nowTS);
					rt.setDeviceTransaction_ID(scanRetItemTrans.getTransactionDtoID());
					// A null or non-positive reason code leaves the reason unset rather than
					// pointing to a missing record.
					if (scanRetItemTrans.getReasonCodeID() != null && scanRetItemTrans.getReasonCodeID() > 0)
						rt.setReasonCode(new ReasonCode(scanRetItemTrans.getReasonCodeID().longValue()));
					if (scanRetItemTrans.getString1() != null)
						rt.setStringValue1(scanRetItemTrans.getString1());
					// The device sends epoch milliseconds. These are turned into a date, which
					// later sets the flag date and the scan's year, week and day number.
					if (scanRetItemTrans.getLongDate1() != null)
						rt.setDateValue1(ABSUtil.fromTimestampToDate(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getLongDate1())));

					// Imported returns are stored as already approved by the importing user, with
					// process status 0 and no error message.
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(trans.getSysUserID());
					rt.setProcessStatus(0);
					rt.setSystemUserID(scanRetItemTrans.getCreationSystemUserID());
					rt.setProcessErrorMessage(null);
					// The same ScanProcedures instance from above is passed to every item in the
					// batch.
					createRouteTransAndProcessUniqueItemAndWearerInv(trans, rt, scanRetItemTrans, scanProcedures);
				}
			} catch (Exception ex) {
				writeError("Error occurred while processing Scan Return Transactions", ex);
				throw ex;
			}
			writeMessage("End Processing Garment Scan Return Transactions", 2);
		} else
			writeMessage("No Garment Scan Return Items Transactions found to import!", 1);
	}

	private void createRouteTransAndProcessUniqueItemAndWearerInv(Transaction trans, RouteTransaction rt, TransactionDTO scanRetItemTrans,
			ScanProcedures scanProcedures) throws ServerArchipelException {
		// The item is looked up in the current business unit by the scanned code in string1. If
		// nothing matches, the item is skipped entirely and not even the route transaction is
		// written.
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), scanRetItemTrans.getString1());
		if (ui != null) {
			// This must run before the scan is built, because the scan takes the quality grade
			// from the fixed info and copies the stay data.
			loadUIDetails(trans, ui);
			createRouteTransBasedOnUI(trans, rt, scanRetItemTrans, ui);
			updateUniqueItemForReturnItem(trans, rt, scanRetItemTrans, ui);
			createScanForReturnedItem(trans, rt, scanRetItemTrans, ui);
			createOrUpdateWearerInventory(trans, scanRetItemTrans, scanProcedures, ui);
		}
	}

	private void createRouteTransBasedOnUI(Transaction trans, RouteTransaction rt, TransactionDTO scanRetItemTrans, UniqueItem ui) {
		try {
			// numberValue1 carries the unique item ID, linking the route transaction to the
			// returned garment.
			rt.setNumberValue1(ui.getID());
			// A failed create is only logged, so the item update, flag and scan still go ahead for
			// this item.
			pdRouteTransaction.create(trans, rt);
		} catch (Exception ex) {
			writeError("Error occurred while updating RouteTransaction for transaction SCAN_GARMENT_RETURNED for UI " + scanRetItemTrans.getString1(),
					ex);
		}
	}

	private void loadUIDetails(Transaction trans, UniqueItem ui) throws ServerArchipelException {
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(ui.getID());
		ui.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		pdUniqueItemFixedInfo.loadInfo(trans, ui.getUniqueItemFixedInfo());
		pdStay.loadInfo(trans, ui.getStay());
	}

	private void createOrUpdateWearerInventory(Transaction trans, TransactionDTO scanRetItemTrans, ScanProcedures scanProcedures, UniqueItem ui)
			throws ServerArchipelException {
		Date currentDate = new Date(System.currentTimeMillis());
		// Only non-pool items that already have a wearer inventory are adjusted. Pool items and
		// items without inventory are left unchanged.
		if ((ui instanceof UniqueItemNonPool) && (((UniqueItemNonPool) ui).getWearerInventory() != null)) {
			// The customer link ID is read from the STOP row of the transaction's stop.
			long custID = HelperService.getIDByCode(trans, "STOP", "STOP_ID", "CUSTOMER_LINK_ID", scanRetItemTrans.getStopID());
			// The product list entry is matched by today's date, customer, product, size and
			// finishing method, with -1 standing for an item without a finishing method.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(trans, currentDate, custID, ui
					.getProduct().getID(), ui.getSizeDefinition().getID(), (ui.getFinishingMethod() == null) ? -1 : ui.getFinishingMethod().getID());
			scanProcedures.createOrUpdateWearerInventory(trans, ui, plpc, 2, currentDate);
		}
	}

	private Timestamp updateUniqueItemForReturnItem(Transaction trans, RouteTransaction rt, TransactionDTO scanRetItemTrans, UniqueItem ui)
			throws ServerArchipelException {
		Timestamp creationTm = ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp());
		// If the item was scanned after this device event, its newer state is kept. Neither the
		// database row nor the in-memory object is moved to the returned status and stay.
		if (!pdScan.existsLaterScan(trans, ui.getID(), ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()))) {
			// The database update runs first because it reads the current status and stay as the
			// previous values. The object update then overwrites them.
			updateUiDBInfo(trans, ui, creationTm);
			updateUIObjectInfo(trans, scanRetItemTrans, ui, creationTm);
		}
		// The flag is added whether or not the state update ran. A result of -1 means no flag is
		// configured for this event, so flagging is skipped.
		long flagID = pdAutomaticFlag.getFlagIDForEventType(trans, 26);
		if (flagID != -1) {
			long time = System.currentTimeMillis();
			// The flag date is the device date if one was sent, otherwise today.
			pdUniqueItemFlag.addUniqueItemFlagRA(trans, ui.getID(), flagID, rt.getDateValue1() != null ? rt.getDateValue1() : new Date(time), ""); //$NON-NLS-1$
		}
		return creationTm;
	}

	private void updateUIObjectInfo(Transaction trans, TransactionDTO scanRetItemTrans, UniqueItem ui, Timestamp creationTm)
			throws ServerArchipelException {
		// The previous status and stay are saved before being replaced, matching the columns
		// written in updateUiDBInfo.
		ui.setPrevStatus(ui.getStatus());
		ui.setStatus(new Status(AppServer.getInstance().getStatusID("UI", "70", session.getLocale())));
		ui.setStatusChangeDate(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()));
		ui.setPrevStay(ui.getStay());
		ui.setStay(new Stay(pdStay.getStayID(trans, 1, 29)));
		ui.setStayChangeDate(creationTm);
		ui.setLastScanDate(creationTm);
	}

	private void updateUiDBInfo(Transaction trans, UniqueItem ui, Timestamp creationTm) throws ServerArchipelException {
		HashMap<String, Object> uniqueItemUpdatableFields = new HashMap<>();
		uniqueItemUpdatableFields.put("prevstatus_id", ui.getStatus().getID());
		// The status and stay IDs are resolved the same way as in updateUIObjectInfo, so the
		// stored row and the object agree.
		uniqueItemUpdatableFields.put("status_id", AppServer.getInstance().getStatusID("UI", "70", session.getLocale()));
		uniqueItemUpdatableFields.put("statuschangedate", creationTm);
		uniqueItemUpdatableFields.put("prevstay_id", ui.getStay().getID());
		uniqueItemUpdatableFields.put("stay_id", pdStay.getStayID(trans, 1, 29));
		uniqueItemUpdatableFields.put("staychangedate", creationTm);
		uniqueItemUpdatableFields.put("lastscandate", creationTm);
		uniqueItemUpdatableFields.put("systemuser_id", session.getSysUserProfile().getID());
		// The row timestamp is the server time, while the status, stay and last-scan dates use the
		// device creation time.
		uniqueItemUpdatableFields.put("timestamp", new Timestamp(System.currentTimeMillis()));
		helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", ui.getID(), uniqueItemUpdatableFields);
	}

	private void createScanForReturnedItem(Transaction trans, RouteTransaction rt, TransactionDTO scanRetItemTrans, UniqueItem ui)
			throws ServerArchipelException {
		Scan scan = new Scan();
		scan.setBusinessUnit(ui.getBusinessUnit());
		scan.setPrimaryID(ui.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
		scan.setScanTimestamp(ABSUtil.fromLongToTimestamp(scanRetItemTrans.getCreationTimestamp()));
		scan.setSecondaryID(ui.getSecondaryID());
		long custID = HelperService.getIDByCode(trans, "STOP", "STOP_ID", "CUSTOMER_LINK_ID", scanRetItemTrans.getStopID());
		scan.setCustomerLink(new CustomerLink(custID));
		// 2: non-pool item linked to a wearer, 1: pool item linked to a distribution point
		if (ui.getPoolItem() == 2) {
			long wearEmpID = ((UniqueItemNonPool) ui).getWearerEmployment().getID();
			scan.setWearerEmploymentLink(new WearerEmploymentLink(wearEmpID));
		} else if (ui.getPoolItem() == 1)
			scan.setDistributionPointLink(new DistributionPointLink(ui.getDistributionPointID()));
		scan.setProductLink(new ProductLink(ui.getProduct().getID()));
		scan.setSizeDefinitionLink(new SizeDefinitionLink(ui.getSizeDefinition().getID()));
		// These values come from the in-memory item. When updateUIObjectInfo ran, they are the new
		// returned status and stay; when a later scan blocked it, they are the loaded values.
		scan.setStay(ui.getStay());
		scan.setPrevStay(ui.getPrevStay());
		scan.getPrevStay().setTimestamp(ui.getPrevStay().getTimestamp());
		String wsCode = "";
		// A failed workstation lookup is logged as a message, and the scan is saved with an empty
		// station code.
		try {
			wsCode = pdMobileDevice.getWorkstationCodeForMobileDevice(trans, scanRetItemTrans.getStopDtoID(), mobileDevice.getCode());
		} catch (Exception e) {
			writeMessage("Could not get workstation for " + mobileDevice.getCode(), 1);
		}
		scan.setScanStation(wsCode);
		scan.setStatus(ui.getStatus());
		scan.setIssueDate(null);
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("18", session.getLocale());
		scan.setTransactionType(new TransactionType(transactionTypeID));
		scan.setDaysLate(0);
		if (scanRetItemTrans.getReasonCodeID() != null && scanRetItemTrans.getReasonCodeID() > 0)
			scan.setReasonCode(new ReasonCode(scanRetItemTrans.getReasonCodeID().longValue()));
		// The route ID is resolved from the ROUTECONTROL row referenced by the route transaction.
		long routeID = HelperService.getIDByCode(trans, "ROUTECONTROL", "ROUTECONTROL_ID", "ROUTE_ID", rt.getRouteControl().getID());
		scan.setRoute(new Route(routeID));
		scan.setCustomerOwned(ui.isCustomerOwned());
		scan.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
		// Year, week and day number all come from the device date in dateValue1, not from the scan
		// timestamp.
		scan.setYear(ABSUtil.getYearNumberOfWeek(rt.getDateValue1()));
		scan.setWeek(ABSUtil.getWeekNumber(rt.getDateValue1()));
		scan.setDayNo(ABSUtil.getABSDayOfWeek(rt.getDateValue1()));
		try {
			// A failed scan insert is logged and not rethrown, so the wearer inventory update
			// still runs for this item.
			pdScan.create(trans, scan);
		} catch (Exception ex) {
			writeError("Error occurred while creating scan record for SCAN_GARMENT_RETURNED transaction for UI " + ui.getPrimaryID(), ex);
		}
	}

}
