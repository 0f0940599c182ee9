/*
 * Every public method that reaches the database gets a transaction for the session, works through
 * the pd stores, ScanService or the session's ScanProcedures, commits when it changes data and
 * releases the transaction in finally. ScanProcedures objects are kept per session in a static
 * map, so state set by one call (inscan date, scan mode, current garment batch, active stock
 * delivery) holds for the session's later calls. Dates cross the interface as longs and become
 * java.sql.Date through ABSUtil.fromLongToDate. Lookups do not commit; a few methods hand
 * SQLException or ScanException to ExceptionHandlerServer instead of throwing it.
 */
package obvatia.bl.scan;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import obvatia.bl.GenericManager;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.pwb.Batch;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDGarmentBatch;
import obvatia.dal.garment.IPDGarmentBatchScan;
import obvatia.dal.garment.IPDGarmentBatchSort;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.ors.IPDCart;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchContent;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDTreatmentType;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.scan.IPDActiveStockDelivery;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerRagReason;
import obvatia.dal.scan.IPDInternalValueHistory;
import obvatia.dal.scan.IPDMultiReadScanBatch;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDTransactionType;
import obvatia.dal.scan.IPDTreatmentScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dal.uhf.IPDUHFReaderStatus;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The scan services of the application server: each call opens a transaction, runs the scan
 * procedures in it and commits what they changed.
 */
@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class ScanMgr extends GenericManager implements IScanMgr {

	/**
	 * Transient, so Java serialization of the manager leaves all these collaborators out.
	 */
	private transient ScanService scanService;
	private transient IPDActiveStockDelivery pdActiveStockDelivery;
	private transient IPDAutomaticFlag pdAutomaticFlag;
	private transient IPDBagTag pdBagTag;
	private transient IPDBatchJobContent pdBatchJobContent;
	private transient IPDCleanroomBatch pdCleanroomBatch;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDCustomerRagReason pdCustomerRagReason;
	private transient IPDLabelPrinter pdLabelPrinter;
	private transient IPDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDResidualValueHistory pdResidualValueHistory;
	private transient IPDScan pdScan;
	private transient IPDStop pdStop;
	private transient IPDTreatmentScan pdTreatmentScan;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemFlag pdUniqueItemFlag;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDWorkOrderLineReservation pdWorkOrderLineReservation;
	private transient IPDCleanroomBatchContent pdCleanroomBatchContent;
	private transient IPDTreatmentType pdTreatmentType;
	private transient IPDPlantDepartment pdPlantDepartment;
	private transient IPDCart pdCart;
	private transient IPDMultiReadScanBatch pdMultiReadScanBatch;
	private transient IPDUHFReaderStatus pdUhfReaderStatus;
	private transient IPDTransactionType pdTransactionType;
	private transient IPDGarmentBatch pdGarmentBatch;
	private transient IPDGarmentBatchScan pdGarmentBatchScan;
	private transient IPDGarmentBatchSort pdGarmentBatchSort;
	private transient IPDInternalValueHistory pdInternalValueHistory;
	private transient IPDRepairHistory pdRepairHistory;
	private transient IPDUniqueItemRoute pdUniqueItemRoute;
	private transient IPDRoute pdRoute;
	private transient IPDContainerScan pdContainerScan;
	private transient IPDUniqueItemEmblem pdUniqueItemEmblem;
	private transient IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private transient IPDUniqueItemNonPool pdUniqueItemNonPool;
	private transient IPDUniqueItemLoss pdUniqueItemLoss;
	private transient IPDStockRoomLocation pdStockRoomLocation;
	private transient IPDQualityGrade pdQualityGrade;
	private transient IPDWearerEmployment pdWearerEmployment;
	private transient IPDProduct pdProduct;

	/**
	 * Commits only after the procedures return; when they throw ScanException the commit is not
	 * reached and only the release in finally runs. The procedures object is the session's shared
	 * one, so it may carry state left by earlier calls.
	 */
	@Override
	public boolean attachMaxXXWashesFlag(long uiID, int inscanOrUpdateFromMulti) throws ServerArchipelException, ScanException {
		// Declared before the try so that finally can pass it to releaseTransaction even when
		// getTransaction throws and it is still null.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			boolean result = scanProcedures.attachMaxXXWashesFlag(uiID, inscanOrUpdateFromMulti);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Gives the procedures' result without committing, so anything they might write in this
	 * transaction is not committed by this call.
	 */
	@Override
	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			return scanProcedures.calculateResidualValueActualWeeksInUse(trans, rvs, ui, replacementPrice, rvh, loadResidualValueHistory);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Adds a secondary ID code to the garment (in the current business unit); the transactions
	 * of the garment carry it too.
	 */
	@Override
	public void addSecondaryID(UniqueItem uniqueItem, String newIDCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdUniqueItem.addSecondaryID(trans, uniqueItem.getID(), newIDCode, uniqueItem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID());
			trans.commit();
			// The caller's object takes the new code only after the commit has succeeded, so a
			// failed store leaves it showing the old code.
			uniqueItem.setSecondaryID(newIDCode);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Replaces the primary or the secondary ID code of the garment. A scan of transaction type 90
	 * records the old code and one of type 91 the new one.
	 */
	@Override
	public void changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The garment is looked up again by its current primary code in the session's business
			// unit; when it is not found there, no scans are made, but the code is still changed
			// by ID below.
			UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), uniqueItem.getPrimaryID());
			if (ui != null) {
				pdUniqueItem.load(trans, ui);
				// The first scan is created before changeUniqueItemIDCode runs, which is why it is
				// the one that carries the old code.
				pdScan.create(trans, ui.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("90", getSession().getLocale())));
			}
			pdUniqueItem.changeUniqueItemIDCode(trans, uniqueItem.getID(), newIDCode, isPrimary);
			if (ui != null) {
				if (isPrimary) {
					// The in-memory garment gets the new code before the second scan is made from
					// it.
					ui.setPrimaryID(newIDCode);
					// a temporary ID code replaced by a real one
					if (ui.getUniqueItemFixedInfo() != null) {
						// A separate fixed info object with the same ID is loaded, and it is
						// stored only when its temporary mark was set, so nothing is written for a
						// code that was permanent already.
						UniqueItemFixedInfo uif = new UniqueItemFixedInfo(ui.getUniqueItemFixedInfo().getID());
						pdUniqueItemFixedInfo.load(trans, uif);
						if (uif.isTemporaryID()) {
							uif.setTemporaryID(false);
							pdUniqueItemFixedInfo.store(trans, uif);
						}
					}
				} else {
					ui.setSecondaryID(newIDCode);
				}
				Scan scan = ui.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("91", getSession().getLocale()));
				// the scan of the new code comes after the one of the old code
				scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
				pdScan.create(trans, scan);
			}
			trans.commit();
			// As in addSecondaryID, the caller's object is changed only once the commit has gone
			// through.
			if (isPrimary) {
				uniqueItem.setPrimaryID(newIDCode);
			} else {
				uniqueItem.setSecondaryID(newIDCode);
			}
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The answer is given only after the commit succeeds; a failure in the check or the commit
	 * reaches the caller as an exception.
	 */
	@Override
	public boolean checkRelatedCustomerForMoveUniqueItems(ArrayList uniqueItems, long customerId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean result = pdUniqueItem.checkRelatedCustomerForMoveUniqueItems(trans, uniqueItems, customerId);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The date arrives as the long that ABSUtil.fromDateToLong produces and is turned back into a
	 * java.sql.Date before the count.
	 */
	@Override
	public long countUniqueItemFlagForQuitMat(long plantId, long date, long customerId, long wearerId, long businessUnitId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long result = pdUniqueItem.countUniqueItemFlagForQuitMat(trans, plantId, ABSUtil.fromLongToDate(date), customerId, wearerId, businessUnitId);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same date conversion as the count above; the flags created or updated for the customer are
	 * committed together.
	 */
	@Override
	public void createOrUpdateUniqueItemFlag(long customer_ID, long flagStartDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdUniqueItemFlag.createOrUpdateUniqueItemFlag(trans, customer_ID, ABSUtil.fromLongToDate(flagStartDate));
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			// One condition on the work order line; the store is asked only whether any
			// reservation matches, and nothing is written, so there is no commit.
			sc.addCondition("workOrderLineID", 1, workOrderLineID, 9);
			return pdWorkOrderLineReservation.existsWorkOrderlineReservation(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The treatment scan registered for the batch, or null when there is none.
	 */
	@Override
	public TreatmentScan findTreatmentScanForCleanroomBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long treatmentScanID = pdCleanroomBatch.findTreatmentScanForCleanroomBatch(trans, cleanroomBatch);
			// An ID of 0 or below means the batch has no treatment scan; null is returned without
			// loading anything.
			if (treatmentScanID <= 0) {
				return null;
			}
			TreatmentScan treatmentScan = new TreatmentScan(treatmentScanID);
			pdTreatmentScan.load(trans, treatmentScan);
			return treatmentScan;
		}
		catch (SQLException e) {
			// After the handler has dealt with the SQLException the method gives null, so, unless
			// the handler throws, the caller sees the same answer as for a batch without a
			// treatment scan.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Straight read through pdUniqueItemFlag; no commit.
	 */
	@Override
	public ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemFlag.getAllTreatmentTypesForUniqueItem(trans, uniqueItemID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The open work order lines of the destination employment for the product and size of the
	 * source wearer inventory, with the destination finishing method.
	 */
	@Override
	public ArrayList getAllWorkOrdersForMoveUniqueItems(long sourceWearerInventoryID, long destEmploymentID, long destFinMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerInventory wi = new WearerInventory(sourceWearerInventoryID);
			// The source inventory is loaded only for its product and size IDs, which are read
			// without null checks, so it must have both.
			pdWearerInventory.load(trans, wi);
			return pdWorkOrder.getAllWorkOrdersForMoveUniqueItems(trans, destEmploymentID, wi.getProduct().getID(), wi.getSizeDefinition().getID(), destFinMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Served by the session's procedures; the method does not commit.
	 */
	@Override
	public ArrayList getAndRefreshUniqueItemFlagsPerDialog(long uiID, int scanType) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			return scanProcedures.getAndRefreshUniqueItemFlagsPerDialog(uiID, scanType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only lookup of the assembled quantity; no commit.
	 */
	@Override
	public int getAssembledQtyForPNL(long pPNCCnContract) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteLine.getAssembledQtyForPNL(trans, pPNCCnContract);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public BagTagScanInfo getBagTagScanInfo(String pInput) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			BagTagScanInfo info = pdBagTag.getBagTagScanInfo(trans, pInput);
			// an unknown bag tag: the scan screen shows the message
			if (info == null) {
				// The same localized text from the resource bundle is passed as both texts of the
				// exception.
				String msg = getResourceBundle().getString("msgBagTagNotExist");
				throw new ServerArchipelException(msg, msg);
			}
			return info;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Lookup of one stack of the multi-read batch; no commit.
	 */
	@Override
	public List<MultiReadStackCheckStackContents> getBatchContentsForStackCheck(long batchId, int stackNr) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdMultiReadScanBatchContents.getBatchContentsForStackCheck(trans, batchId, stackNr);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only lookup by ID code across business units as pdUniqueItem decides; no commit.
	 */
	@Override
	public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getBusinessUnitInformationForUniqueItem(trans, idCode);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The layout is chosen by customer, plant and label type exactly as given; no commit.
	 */
	@Override
	public LabelLayout getConfiguredLabelLayout(long customerId, long plantId, int labelType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getConfiguredLabelLayout(trans, customerId, plantId, labelType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Both IDs go unchanged to pdLabelPrinter; no commit.
	 */
	@Override
	public LabelPrinter getConfiguredLabelPrinter(long id, long id2) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLabelPrinter.getConfiguredLabelPrinter(trans, id, id2);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only; the ID is handed unchanged to pdAutomaticFlag.
	 */
	@Override
	public long getFlagID_LinkedToAutomaticFlag(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(trans, id);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Unlike getShowFlagsPerDialog, this call passes the transaction to the procedures explicitly.
	 */
	@Override
	public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			return scanProcedures.getFlagSoundsForDialog(trans, scantype);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The three IDs go unchanged to pdCustomerActivities; no commit.
	 */
	@Override
	public BusinessUnit getInternalBUForProduct(long id, long id2, long id3) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getInternalBUForProduct(trans, id, id2, id3);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delegates to ScanService in this transaction without committing.
	 */
	@Override
	public int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return scanService.getNextSequenceWI(trans, wearerInventoryID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only count through pdUniqueItem.
	 */
	@Override
	public long getNoOfExistingModifications(long uniqueItemId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getNoOfExistingModifications(trans, uniqueItemId);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The issue bounds stay strings here and go to the store unconverted, unlike the long dates
	 * elsewhere in this class.
	 */
	@Override
	public long getNoOfScansPerCleanroomBatch(long plantId, String issueBegin, String issueEnd) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdScan.getNoOfScansPerCleanroomBatch(trans, plantId, issueBegin, issueEnd);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * primary true asks for the primary code, false for the secondary one.
	 */
	@Override
	public String getPrimaryOrSecondaryID(long lngIDuniqueItem, boolean primary) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueResidentialItem.getPrimaryOrSecondaryID(trans, lngIDuniqueItem, primary);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * useDate is handed to ScanService as the raw long, not converted here.
	 */
	@Override
	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long useDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return scanService.getProductListPerCustomer(trans, customerID, productID, sizeDefinitionID, finishingMethodID, useDate);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The four scans and counts queries that follow differ only in the store method; each takes
	 * the caller's criteria unchanged and does not commit.
	 */
	@Override
	public ArrayList getScansAndCountsPerRoute(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getScansAndCountsPerRoute(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getScansAndCountsPerRouteDate(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getScansAndCountsPerRouteDate(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getScansAndCountsPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getScansAndCountsPerCustomer(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getScansAndCountsPerDistributionPoint(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getScansAndCountsPerDistributionPoint(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Served by the session's procedures; the scan type picks the dialog.
	 */
	@Override
	public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			return scanProcedures.getShowFlagsPerDialog(scanType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only lookup through pdUniqueItem.
	 */
	@Override
	public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getSortAdressForUniqueItem(trans, uniqueItemId);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only; the wearer is identified by wearer ID plus employment sequence number.
	 */
	@Override
	public ArrayList getUniqueGarmentsFlagsPerWearer(long wearerID, short emplSeqNr, WearerInventory wi, long uiID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getUniqueGarmentsFlagsPerWearer(trans, wearerID, emplSeqNr, wi, uiID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same selection as the flags variant above, without the garment ID.
	 */
	@Override
	public ArrayList getUniqueGarmentsPerWearer(long wearerID, short emplSeqNr, WearerInventory wi) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getUniqueGarmentsPerWearer(trans, wearerID, emplSeqNr, wi);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only; no commit.
	 */
	@Override
	public ArrayList getUniqueGarmentsPerWePLPC(long productListPerCustomerId, long wearerId, long plantId, long businessUnitId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getUniqueGarmentsPerWePLPC(trans, productListPerCustomerId, wearerId, plantId, businessUnitId);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The five customer IDs and both switches go through unchanged; a refusal comes back as
	 * ScanException from the procedures.
	 */
	@Override
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			return scanProcedures.getUniqueItemFromUniqueStock(trans, IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Sets no inscan date, so the procedures keep whatever date an earlier call of this session
	 * set.
	 */
	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			return scanProcedures.getUniqueItemInfoForScan(trans, IDCode, scanType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Shorthand for the four-argument form with -1 as pickListID.
	 */
	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanDate) throws ServerArchipelException, ScanException {
		return getUniqueItemInfoForScan(IDCode, scanType, inscanDate, -1L);
	}

	/**
	 * The scan info of the item read on a scan screen; the inscan date chosen on the screen (0: today)
	 * is the date the item is checked for.
	 */
	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long inscanDate, long pickListID) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The date is stored on the session's shared procedures, so it stays in force for
			// later calls of the session that do not set it again.
			scanProcedures.setInscanDate(ABSUtil.fromLongToDate(inscanDate));
			return scanProcedures.getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only check; no commit.
	 */
	@Override
	public boolean hasDeliveryScansForPackingNote(long aPackingNoteOID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.hasDeliveryScansForPackingNote(trans, aPackingNoteOID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Read-only check by ID code; no commit.
	 */
	@Override
	public boolean isRag(String idCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.isRag(trans, idCode);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The pick list line IDs go to the store as the caller's list; no commit.
	 */
	@Override
	public boolean isWorkOrderLineLinkedToPickList(long xWorkOrderLineId, ArrayList xPickListLineIds) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.isWorkOrderLineLinkedToPickList(trans, xWorkOrderLineId, xPickListLineIds);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The procedures' result list is returned only after the commit succeeds.
	 */
	@Override
	public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			ArrayList result = scanProcedures.processOutScanBundleOnDeliveryNote(trans, customerID, pnl, statusChanged);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * An accepted treatment scan of an item that is outscanned first takes that outscan back (scan
	 * type 25, treatment), except at POS where a treated item stays outscanned; that gives 2 when the
	 * outscan is on a delivery note and stays there (the client warns).
	 */
	@Override
	public int processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, long treatmentDate) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			int result = 0;
			UniqueItem item = scanProcedures.getCurrentUniqueItem(uiID);
			// The undo runs first and in the same transaction, so the treatment scan that follows
			// sees the garment as no longer outscanned; if either step throws, the commit is not
			// reached.
			if (accept && item != null && item.getStay() != null && !"POS".equals(AppServer.getInstance().getCompanyShortName())
					&& item.getStay().getID() == AppServer.getInstance().getStayID(1, 20, getSession().getLocale()))
				result = scanProcedures.undoOutscanSortBatch(trans, item.getPrimaryID(), null, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), 0, false, 25);
			scanProcedures.processTreatmentScan(trans, uiID, accept, scanFlags, registeredTreatments, batchNumber, ABSUtil.fromLongToDate(treatmentDate));
			trans.commit();
			// Any undo result other than 2 is reported as 0, and a call with accept false always
			// gives 0.
			return result == 2 ? 2 : 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The pick up date is converted from its long form before the store is called; the change is
	 * committed.
	 */
	@Override
	public void quitScanBagTag(long pickUpDate, long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStop.quitScanBagTag(trans, ABSUtil.fromLongToDate(pickUpDate), workstationID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Removes the flags the store finds for the customer and commits.
	 */
	@Override
	public void removeUniqueItemFlag(long customer_ID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdUniqueItemFlag.removeUniqueItemFlag(trans, customer_ID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * All arguments go unchanged to the procedures, which get the transaction explicitly; the work
	 * is committed as a whole.
	 */
	@Override
	public void returnToStockUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, QualityGrade prevQuality, ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			scanProcedures.returnToStockUniqueItem(trans, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, prevQuality, scanFlags, createWearerGarmBudgetTrans, plpc, action, replacementWorkOrderID, residualValueHistoryTransactionType);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void storeWashCycleNumber(long batchID, String washCycleNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// If the store throws SQLException the commit is skipped, the handler gets the
			// exception and the method returns normally.
			pdCleanroomBatch.storeWashCycleNumber(trans, batchID, washCycleNumber);
			trans.commit();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The flags the item keeps (its active flags found in the list, by flag) stay as they are, the
	 * others come off, and the flags of the list the item has not yet are put on.
	 */
	@Override
	public void storeAllUniqueItemFlags(long uniqueItemID, ArrayList flags) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Current flags of the item; true selects the active ones, as getAllUniqueItemFlags
			// documents for its own flag argument.
			ArrayList<UniqueItemFlag> current = pdUniqueItemFlag.loadAll(trans, uniqueItemID, true);
			java.util.HashSet<Long> wanted = new java.util.HashSet<>();
			ArrayList<UniqueItemFlag> changes = new ArrayList<>();
			// Flags are compared by getID only, so list entries with the same ID count as one
			// wanted flag. A null list means no flag is wanted, and every current flag is then
			// deleted.
			if (flags != null) {
				for (Object o : flags) {
					UniqueItemFlag flag = (UniqueItemFlag) o;
					wanted.add(Long.valueOf(flag.getID()));
				}
			}
			java.util.HashSet<Long> present = new java.util.HashSet<>();
			if (current != null) {
				for (UniqueItemFlag flag : current) {
					present.add(Long.valueOf(flag.getID()));
					// A current flag missing from the wanted set is marked 'D'; it is tied to this
					// item first so that storeAll writes it against the right one.
					if (!wanted.contains(Long.valueOf(flag.getID()))) {
						flag.setUniqueItemID(uniqueItemID);
						flag.setDbFlag('D');
						changes.add(flag);
					}
				}
			}
			if (flags != null) {
				for (Object o : flags) {
					UniqueItemFlag flag = (UniqueItemFlag) o;
					// Only flags the item does not have yet are inserted ('I'), and one without a
					// start date gets today. Adding its ID to present at once keeps a duplicate in
					// the list from being inserted twice. Example: current {5, 7}, wanted {7, 9,
					// 9}: 5 is deleted, 9 inserted once, 7 not touched.
					if (!present.contains(Long.valueOf(flag.getID()))) {
						flag.setUniqueItemID(uniqueItemID);
						if (flag.getStartDate() == null)
							flag.setStartDate(new java.sql.Date(System.currentTimeMillis()));
						flag.setDbFlag('I');
						changes.add(flag);
						present.add(Long.valueOf(flag.getID()));
					}
				}
			}
			// storeAll receives only the changes; unchanged flags are not written.
			pdUniqueItemFlag.storeAll(trans, uniqueItemID, changes);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void processOfflineScan(CallbackObject callbackObject, ArrayList lines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All offline lines are processed in one transaction and committed together; the
			// callback object goes to the procedures with them.
			getScanProcedures(trans).processOfflineScan(trans, callbackObject, lines);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int treatmentCheckNeeded(int pDialogPressed, UniqueItemScanInfo pUISI) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The dialog code and scan info go to the procedures unchanged; nothing is committed.
			return scanProcedures.treatmentCheckNeeded(trans, pDialogPressed, pUISI);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updateStayStatus(long plantId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Works on the whole plant given, and commits.
			pdUniqueItem.updateStayStatus(trans, plantId);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public String useAtAnotherWorkstation(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The store's answer is returned only after the commit.
			String result = pdBatchJobContent.useAtAnotherWorkstation(trans, id);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Needs a session business unit with a plant; the plant ID is read without null checks.
	 */
	@Override
	public Flag getAutoFlag(int number) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the automatic flag of the given type in the plant of the session
			return AppServer.getInstance().getAutoFlag(trans, number, getSession().getCurrentBusinessUnit().getPlant().getID());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Note the order: uniqueItemExists takes the ID code before the business unit.
	 */
	@Override
	public boolean existsUniqueItem(long processBusinessUnitID, String idCode, boolean flag) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.uniqueItemExists(trans, idCode, processBusinessUnitID, flag);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment is read through ScanService in this transaction; no commit.
	 */
	@Override
	public UniqueItem getUniqueItem(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return scanService.getUniqueItemOnTrans(trans, id);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllUniqueItemFlags(long id, boolean flag) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// flag: only the active flags of the item
			return pdUniqueItemFlag.loadAll(trans, id, flag);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	/**
	 * The dates come as ABSUtil.fromDateToLong gives them; the scan runs without an employee or washing
	 * process of its own (-1).
	 */
	@Override
	public ArrayList processScan(long uiID, ArrayList scanFlags, int scanType, boolean accept, String cleanroomBatchNumber, long inscanDate, long qualityTestType_ID, long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate, long outgoingStopID, CleanroomBatch cleanroomBatch, String customerContainer, double productWeight) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The procedures' result is returned only after the commit succeeds.
			ArrayList result = scanProcedures.processScan(trans, uiID, scanFlags, scanType, accept, cleanroomBatchNumber, ABSUtil.fromLongToDate(inscanDate), qualityTestType_ID, pickListID, -1, -1, ABSUtil.fromLongToDate(outscanDate), outgoingRouteID, ABSUtil.fromLongToDate(outgoingRouteDate), outgoingStopID, cleanroomBatch, customerContainer, productWeight);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ActiveStockLocation determineActiveStockLocation(long uiID) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Lookup only; the location found is not stored by this call.
			return getScanProcedures(trans).determineActiveStockLocation(trans, uiID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** The storage scan commits its work itself. */
	@Override
	public void processStorageScan(long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// For that reason this method has no commit of its own; the release in finally still
			// runs.
			getScanProcedures(trans).processStorageScan(trans, uiID, scanFlags, activeStockLocation);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getActiveStockDeliveries(long routeControlID, int mode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Mode 2 takes the lines of the outscan per route; any other mode takes the lines for
			// active stock delivery.
			ArrayList lines = mode == 2 ? pdPackingNoteLine.getLinesForOutscanPerRoute(trans, routeControlID)
					: pdPackingNoteLine.getLinesForActiveStockDelivery(trans, routeControlID);
			ArrayList deliveries = new ArrayList();
			for (Object line : lines) {
				PackingNoteLine pnl = (PackingNoteLine) line;
				// the lines of outscan per route come without their consumption point
				Customer customer = pnl.getPackingNote().getDistributionPoint() == null ? null
						: pnl.getPackingNote().getDistributionPoint().getDepartment().getCustomer();
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
				sc.addCondition("PACKINGNOTELINE_ID", 1, Long.valueOf(pnl.getID()), 9);
				// Looks for a delivery row of this route control and packing note line, so that
				// calling again reuses the rows instead of creating duplicates.
				Object id = pdActiveStockDelivery.selectOneColumnGeneric(trans, "select ACTIVESTOCKDELIVERY_ID from ACTIVESTOCKDELIVERY where 1 = 1", sc);
				ActiveStockDelivery asd;
				// A line seen for the first time gets a new delivery row filled from the line, the
				// packing note's stop number and the session's business unit.
				if (id == null) {
					asd = new ActiveStockDelivery();
					asd.setRouteControl(new RouteControl(routeControlID));
					asd.setCustomer(customer);
					asd.setPackingNoteLine(pnl);
					asd.setProduct(pnl.getProduct());
					asd.setSizeDefinition(pnl.getSizeDefinition());
					asd.setFinishingMethod(pnl.getFinishingMethod());
					asd.setBusinessUnit(getSession().getCurrentBusinessUnit());
					asd.setStopNumber(pnl.getPackingNote().getStopNumber());
					pdActiveStockDelivery.create(trans, asd);
				}
				else {
					// The ID comes back as a Number whose exact type depends on the driver, hence
					// the longValue.
					asd = new ActiveStockDelivery(((Number) id).longValue());
					pdActiveStockDelivery.loadInfo(trans, asd);
				}
				// shown with the line's codes and descriptions
				asd.setCustomer(customer);
				asd.setPackingNoteLine(pnl);
				asd.setProduct(pnl.getProduct());
				asd.setSizeDefinition(pnl.getSizeDefinition());
				deliveries.add(asd);
			}
			// Commits because new delivery rows may have been created; when all rows existed,
			// nothing changed.
			trans.commit();
			return deliveries;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void setActiveStockOutscanDelivery(long activeStockDeliveryID, int mode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// Only sets state on the session's procedures: nothing is written and there is no
			// commit. The delivery and the per-route switch (true only for mode 2) stay in force
			// for the session's later outscans.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ActiveStockDelivery asd = new ActiveStockDelivery(activeStockDeliveryID);
			pdActiveStockDelivery.load(trans, asd);
			ScanProcedures scanProcedures = getScanProcedures(trans);
			scanProcedures.setActiveStockOutscanDelivery(asd, null, null);
			scanProcedures.setNormalModeOutscanPerRoute(mode == 2);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long packingNoteID, boolean setPutUpType) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// Besides the caller's values, fixed arguments go to the procedures: "2", true and
			// four nulls.
			HashMap<Long, ArrayList> result = scanProcedures.processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, "2", true, null, null, null, null, packingNoteID, setPutUpType);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void ragUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, RagReason ragReason, QualityGrade prevQuality, ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The two leading false values, null and -1 are fixed for this screen; the rest come
			// from the caller.
			scanProcedures.ragUniqueItem(trans, false, false, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, ragReason, prevQuality, scanFlags, null, -1, createWearerGarmBudgetTrans, plpc, action, replacementWorkOrderID, residualValueHistoryTransactionType);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void ragNonUniqueItem(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragReason, boolean customerRelated, int normLifeTime, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The procedures get a fixed false before createWearerGarmBudgetTrans; everything else
			// is taken from the caller.
			scanProcedures.ragNonUniqueItem(trans, nonUniqueItems, productID, sizeID, customerID, customerDefBUID, wearerEmploymentID, distributionPointID, calculatedPercentage, enteredPercentage, reasonCode, ragReason, customerRelated, normLifeTime, false, createWearerGarmBudgetTrans, action);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The client does not wait for this call; the work is the same as ragNonUniqueItem.
	 */
	@Override
	public void ragNonUniqueItemNoWait(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, RagReason ragReason, boolean customerRelated, int normLifeTime, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		// Runs the same work in this thread and returns when it is done.
		ragNonUniqueItem(nonUniqueItems, productID, sizeID, customerID, customerDefBUID, wearerEmploymentID, distributionPointID, calculatedPercentage, enteredPercentage, reasonCode, ragReason, customerRelated, normLifeTime, emblems, createWearerGarmBudgetTrans, action);
	}

	@Override
	public void returnToStockNonUniqueItem(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long qualityID, boolean customerRelated, int normLifeTime, long stockRoomID, ArrayList locations, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			scanProcedures.returnToStockNonUniqueItem(trans, nonUniqueItems, productID, sizeID, customerID, customerDefBUID, wearerEmploymentID, distributionPointID, calculatedPercentage, enteredPercentage, reasonCode, qualityID, customerRelated, normLifeTime, stockRoomID, locations, createWearerGarmBudgetTrans, action);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The client does not wait for this call; the work is the same as returnToStockNonUniqueItem.
	 */
	@Override
	public void returnToStockNonUniqueItemNoWait(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long qualityID, boolean customerRelated, int normLifeTime, long stockRoomID, ArrayList locations, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		// Same as ragNonUniqueItemNoWait: a direct call of the waiting variant.
		returnToStockNonUniqueItem(nonUniqueItems, productID, sizeID, customerID, customerDefBUID, wearerEmploymentID, distributionPointID, calculatedPercentage, enteredPercentage, reasonCode, qualityID, customerRelated, normLifeTime, stockRoomID, locations, emblems, createWearerGarmBudgetTrans, action);
	}

	@Override
	public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only check in the given business unit; no commit.
			return pdUniqueItem.uniqueItemExists(trans, idCode, businessUnitID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ContainerScanInfo getContainerInfoForScan(String idCode) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// Read-only; a refused container comes back as ScanException.
			return scanProcedures.getContainerInfoForScan(trans, idCode);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueBundle getUniqueBundleForPoolOutScan(String idCode, long customerID) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The bundle is looked up in the session's business unit for the given customer.
			return scanProcedures.getUniqueBundleForPoolOutScan(trans, getSession().getCurrentBusinessUnit().getID(), idCode, customerID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The automatic flag row of the event type, with the flag it links to.
	 */
	@Override
	public AutomaticFlag getAutomaticFlag(long eventType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// eventType must fit in an int, as the cast drops its higher bits; the plant is the
			// one of the session's business unit.
			return pdAutomaticFlag.getAutomaticFlagForEventType(trans, (int) eventType, getSession().getCurrentBusinessUnit().getPlant().getID());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueItem getUniqueItem(String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// Looks the code up in the session's business unit, with both switches passed on as
			// given.
			return scanProcedures.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), idCode, checkRag, isOverAllUniqueGarmentID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the unique item carries the flag of the automatic flag type.
	 */
	@Override
	public boolean hasAutoFlagDefined(long uniqueItemID, int automaticFlag) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Note the order: the store takes the automatic flag type before the garment ID.
			return pdUniqueItemFlag.existsAutomaticFlagForUnique(trans, automaticFlag, uniqueItemID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The automatic flag that puts the flag, or null when the flag is not an automatic one.
	 */
	@Override
	public AutomaticFlag getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only lookup by flag ID.
			return pdAutomaticFlag.getAutomaticFlagForFlagID(trans, flagID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void deleteContentsForBatch(long multiReadScanBatchID, ArrayList idCodes) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Works on the raw connection of the transaction; the commit of the transaction
			// follows.
			pdMultiReadScanBatchContents.deleteContentsForBatch(trans.getConnection(), multiReadScanBatchID, idCodes);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The number after the highest cleanroom batch number in use.
	 */
	@Override
	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The number is read, not reserved: no row is written. Example: highest number 1041
			// gives 1042.
			return pdCleanroomBatch.getMaxBatchNumber(trans) + 1;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// -1 is the answer after the handler has dealt with a SQLException.
			return -1;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int countCleanroomBatchContentsForBatch(CleanroomBatch batch) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Counts by loading the whole content list of the batch and taking its size.
			return pdCleanroomBatch.getCleanroomBatchContent(trans, batch.getID()).size();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList<CleanroomBatch> batches = pdCleanroomBatch.getCollection(trans, sc);
			// the batches come with ids only: their treatment type and plant department are shown by their codes
			for (CleanroomBatch batch : batches) {
				if (batch.getTreatmentType() != null)
					pdTreatmentType.loadInfo(trans, batch.getTreatmentType());
				// Departments with ID 0 or below are not loaded; treatment types are loaded
				// whenever present.
				if (batch.getPlantDepartment() != null && batch.getPlantDepartment().getID() > 0)
					pdPlantDepartment.loadInfo(trans, batch.getPlantDepartment());
			}
			return batches;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueItem getUniqueItem(String idCode, boolean checkRag) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// Same lookup as the three-argument form without the over-all-ID switch.
			return scanProcedures.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), idCode, checkRag);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllResidualValueHistorys(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; the criteria go to the store unchanged.
			return pdResidualValueHistory.getCollection(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public Collection getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; the criteria go to the store unchanged.
			return pdCustomerRagReason.getCollection(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void storeRagReasonsForCustomer(long customerID, java.util.List<Long> ragReasonIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCustomerRagReason.storeRagReasonsForCustomer(trans, customerID, ragReasonIDs);
			trans.commit();
		} catch (ServerArchipelException ex) {
			// Only this method rolls back explicitly, and only for ServerArchipelException; other
			// exceptions reach just the release in finally.
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getExpectedUniqueItems(long dateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSortBatch, String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The delivery date is converted from its long form; all other filters go to the store
			// unchanged.
			return pdUniqueItem.getExpectedUniqueItems(trans, ABSUtil.fromLongToDate(dateOfNextDelivery), customerID, departmentID, routeID, showAllInOutscanSortBatch, batchNumber, processingBusinessUnitID, processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID, plantDepartmentSelection, isGarmentBatchSort);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the business unit (the session's when null) has a secondary ID code range for ID
	 * codes of the type.
	 */
	@Override
	public boolean isSecondaryIdCodeConfigured(int type, BusinessUnit businessUnit) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long businessUnitID = (businessUnit != null) ? businessUnit.getID() : getSession().getCurrentBusinessUnit().getID();
			// ScanService takes the business unit first and the type second, the reverse of this
			// method's parameters.
			return scanService.isSecondaryIdCodeConfigured(trans, businessUnitID, type);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The type of the ID code configuration of the processing business unit that the ID code
	 * falls in (2 for chip codes), or -1.
	 */
	@Override
	public long getIDCodeConfigurationTypeForProduct(String idCode, long processBusinessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Again ScanService takes the business unit first, then the ID code.
			return scanService.getIDCodeConfigurationType(trans, processBusinessUnitID, idCode);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean existsIDCodeRangeMarkedForGenerateCodes(int type, long businessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only check; parameters are swapped into the business unit, type order.
			return scanService.existsIDCodeRangeMarkedForGenerateCodes(trans, businessUnitID, type);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public String generateIdCode(int number) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Commits so the code handed out is kept as used.
			String idCode = scanService.generateIdCode(trans, number);
			trans.commit();
			return idCode;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The garment and its stock information are updated together and committed as one.
			scanService.updateUniqueItemAndStockInfo(trans, uniqueItem);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ scan state of the session

	/**
	 * The scan procedures of each session: they keep the unique items, batch and scan mode the
	 * session's scans work on from one call to the next.
	 */
	private static final Map<Session, ScanProcedures> sessionScanProcedures = Collections.synchronizedMap(new WeakHashMap<Session, ScanProcedures>());

	/**
	 * Gives the session's procedures, creating them on the session's first call with that call's
	 * transaction; later calls reuse the same object with whatever state earlier calls left. The
	 * WeakHashMap holds its keys weakly, and the synchronized wrapper makes each single get and
	 * put atomic.
	 */
	private ScanProcedures getScanProcedures(Transaction trans) throws ServerArchipelException {
		Session session = getSession();
		ScanProcedures scanProcedures = sessionScanProcedures.get(session);
		if (scanProcedures == null) {
			scanProcedures = new ScanProcedures(session, trans);
			sessionScanProcedures.put(session, scanProcedures);
		}
		return scanProcedures;
	}

	// ------------------------------------------------------------------ cleanroom batches and treatments

	@Override
	public boolean hasClone(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CLONEDFROMBATCH_ID", 1, Long.valueOf(cleanroomBatch.getID()), 9);
			// Counts batches whose CLONEDFROMBATCH_ID is this batch; a null count reads as no
			// clone.
			Object count = pdCleanroomBatch.selectOneColumnGeneric(trans, "select count(*) from CLEANROOMBATCH where 1 = 1", sc);
			return count != null && ((Number) count).longValue() > 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A new open batch with the next batch number, made from the given one (same washing process,
	 * treatment, department, ...) and marked as its clone.
	 */
	@Override
	public void cloneBatch(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The original is loaded first so makeCopy copies its stored values, not whatever the
			// caller's object held.
			pdCleanroomBatch.load(trans, cleanroomBatch);
			CleanroomBatch clone = (CleanroomBatch) cleanroomBatch.makeCopy();
			createClone(trans, cleanroomBatch, clone);
			trans.commit();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stores the batch the user filled in from a rejected batch as that batch's clone and gives
	 * its ID.
	 */
	@Override
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch, CleanroomBatch currentObject) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Unlike cloneBatch, the caller's filled-in object itself is stored, not a copy of the
			// rejected batch; createClone overwrites its ID, number, status, creation data and
			// clears its closing, completion and rejection data.
			long id = createClone(trans, rejectedCleanroomBatch, currentObject);
			trans.commit();
			return id;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// -1 is the answer after the handler has dealt with a SQLException.
			return -1;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	private long createClone(Transaction trans, CleanroomBatch original, CleanroomBatch clone) throws ServerArchipelException, SQLException {
		// Resets all that belongs to the batch's life so far: ID 0, number = highest in use + 1,
		// status 0, a link to the original, the creating user, employee and workstation of this
		// session, and empty closing, completion, rejection, wash cycle and cart. Gives the ID
		// that create returns.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		clone.setID(0);
		clone.setCleanRoomBatchNumber(pdCleanroomBatch.getMaxBatchNumber(trans) + 1);
		clone.setBatchStatus(0);
		clone.setClonedFromBatch(new CleanroomBatch(original.getID()));
		clone.setCreationDate(now);
		clone.setCreationUser(getSession().getSysUserProfile().getID());
		clone.setCreationEmployee(getSession().getSysUserProfile().getEmployee());
		clone.setWorkstation(getSession().getWorkstation());
		clone.setClosingDate(null);
		clone.setCompletionDate(null);
		clone.setRejectedDate(null);
		clone.setRejectedEmployee(null);
		clone.setRejectionReasonCode(null);
		clone.setWashCycleNumber(null);
		clone.setInternalCart(null);
		return pdCleanroomBatch.create(trans, clone);
	}

	@Override
	public void closeCleanroomBatch(CleanroomBatch batch, int status, long closingTimestamp) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The closing time is the client's timestamp in milliseconds; user and workstation
			// come from the session, and orsService applies the status.
			batch.setClosingDate(new Timestamp(closingTimestamp));
			batch.setClosingUser(getSession().getSysUserProfile().getID());
			batch.setClosingWorkstation(getSession().getWorkstation());
			orsService.closeCleanroomBatch(trans, batch, status);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void completeCleanroomBatch(long cleanroomBatchID, int status, long completionTimestamp, String washCycleNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CleanroomBatch batch = new CleanroomBatch(cleanroomBatchID);
			pdCleanroomBatch.load(trans, batch);
			// Three writes in order: status, completion date, wash cycle number. If one throws
			// SQLException the commit is not reached, and the handler gets the exception while the
			// method returns normally.
			batch.setBatchStatus(status);
			batch.setCompletionDate(new Timestamp(completionTimestamp));
			batch.setCompletionUser(getSession().getSysUserProfile().getID());
			batch.setCompletionWorkstation(getSession().getWorkstation());
			pdCleanroomBatch.changeCleanroomBatchStatus(trans, batch);
			pdCleanroomBatch.setCompletionDate(trans, batch);
			pdCleanroomBatch.storeWashCycleNumber(trans, cleanroomBatchID, washCycleNumber);
			trans.commit();
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Rejects the batch (with the reason code the user chose): its garments get their washes back
	 * and a scan each, its carts are released.
	 */
	@Override
	public CleanroomBatch rejectCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Date and employee are set on the caller's object, which is returned, so the client
			// sees them without reloading.
			batch.setRejectedDate(new Timestamp(System.currentTimeMillis()));
			batch.setRejectedEmployee(getSession().getSysUserProfile().getEmployee());
			orsService.rejectAndUpdateCleanroomBatch(trans, batch, -1);
			trans.commit();
			return batch;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A new open batch of the plant department for treatment scans at the workstation.
	 */
	@Override
	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment currentPlantDepartment, Workstation workstationSettings, String remark, TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			CleanroomBatch batch = new CleanroomBatch();
			// A number above 0 from the caller is used as given; 0 or less takes highest + 1, e.g.
			// highest 300 gives 301.
			batch.setCleanRoomBatchNumber(cleanroomBatchNumber > 0 ? cleanroomBatchNumber : pdCleanroomBatch.getMaxBatchNumber(trans) + 1);
			batch.setBatchStatus(0);
			batch.setPlantDepartment(currentPlantDepartment);
			batch.setBusinessUnit(getSession().getCurrentBusinessUnit());
			batch.setWorkstation(workstationSettings);
			batch.setRemark(remark);
			batch.setTreatmentType(treatmentType);
			batch.setCreationDate(new Timestamp(System.currentTimeMillis()));
			batch.setCreationUser(getSession().getSysUserProfile().getID());
			batch.setCreationEmployee(getSession().getSysUserProfile().getEmployee());
			pdCleanroomBatch.create(trans, batch);
			trans.commit();
			return batch;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// null is the answer after the handler has dealt with a SQLException.
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The batch gets the treatment and each of its garments a treatment scan of it.
	 */
	@Override
	public void executeTreatmentOnCleanroomBatch(CleanroomBatch cleanroomBatch, TreatmentType treatmentType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The batch row gets only its treatment type column; the single TreatmentScan built
			// next is a template with today's date, from which createTreatmentScansForBatch makes
			// one scan per garment.
			pdCleanroomBatch.updateColumn(trans, "CLEANROOMBATCH", "TREATMENTTYPE_ID", cleanroomBatch.getID(), Long.valueOf(treatmentType.getID()));
			TreatmentScan treatment = new TreatmentScan();
			treatment.setTreatmentType(treatmentType);
			treatment.setTreatmentDate(new java.sql.Date(System.currentTimeMillis()));
			ArrayList treatments = new ArrayList();
			treatments.add(treatment);
			createTreatmentScansForBatch(trans, cleanroomBatch, treatments);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Keeps the characteristics document of the batch and, when the treatments are new, gives
	 * each garment of the batch a treatment scan of each registered treatment (with its
	 * characteristic values).
	 */
	@Override
	public void addTreatmentScanAndCharacteristics(CleanroomBatch cleanroomBatch, ArrayList registeredTreatments, boolean newTreatments) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The document file name is stored on every call; scans are made only when
			// newTreatments is true and at least one treatment is given.
			pdCleanroomBatch.changeTreatmentDocumentFileName(trans, cleanroomBatch, cleanroomBatch.getCharacteristicsFile());
			if (newTreatments && registeredTreatments != null && !registeredTreatments.isEmpty()) {
				createTreatmentScansForBatch(trans, cleanroomBatch, registeredTreatments);
			}
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A treatment scan (transaction type 63, with the batch number) of each treatment for each
	 * garment of the batch.
	 */
	private void createTreatmentScansForBatch(Transaction trans, CleanroomBatch cleanroomBatch, ArrayList treatments) throws ServerArchipelException {
		// Example: 3 garments and 2 treatments give 6 scans and 6 treatment scans, all in the
		// caller's transaction, which the caller commits.
		long transactionTypeID = AppServer.getInstance().getTransactionTypeID("63", getSession().getLocale());
		// Garments are listed by primary ID and looked up in the session's business unit; a code
		// not found there is skipped without error.
		List<String> primaryIDs = pdCleanroomBatchContent.getUniqueItemsForCleanroomBatch(trans, cleanroomBatch.getID());
		for (String primaryID : primaryIDs) {
			UniqueItem ui = pdUniqueItem.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), primaryID);
			if (ui == null) {
				continue;
			}
			pdUniqueItem.load(trans, ui);
			for (Object o : treatments) {
				TreatmentScan registered = (TreatmentScan) o;
				Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
				scan.setBatchnumber(String.valueOf(cleanroomBatch.getCleanRoomBatchNumber()));
				scan.setTreatmentType(registered.getTreatmentType());
				// create returns the new scan's ID, which is set on the scan so the TreatmentScan
				// made next refers to the stored row.
				scan.setID(pdScan.create(trans, scan));
				TreatmentScan ts = new TreatmentScan();
				ts.setScan(scan);
				ts.setTreatmentType(registered.getTreatmentType());
				// A treatment without a date gets today.
				ts.setTreatmentDate(registered.getTreatmentDate() != null ? registered.getTreatmentDate() : new java.sql.Date(System.currentTimeMillis()));
				ts.setNotes(registered.getNotes());
				if (registered.getAllTreatmentScanCharacteristics() != null) {
					ArrayList characteristics = new ArrayList();
					// Characteristic values are copied for each garment, so every TreatmentScan
					// stores objects of its own.
					for (Object c : registered.getAllTreatmentScanCharacteristics()) {
						characteristics.add(((PersistentObject) c).makeCopy());
					}
					ts.setAllTreatmentScanCharacteristics(characteristics);
				}
				pdTreatmentScan.create(trans, ts);
			}
		}
	}

	/**
	 * The active treatment types that can be given to a batch.
	 */
	@Override
	public List getActiveTreatmentTypesForBatch() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// An empty SelectionCriteria adds no condition; which types are offered is left to
			// getCollectionForCombo.
			return pdTreatmentType.getCollectionForCombo(trans, new SelectionCriteria());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int number) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdTreatmentScan.getAllTreatmentScansForMaintainTreatmentScan(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public Collection getCleanroomBatchContents(SelectionCriteria conditions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; the conditions go to the store unchanged.
			return pdCleanroomBatchContent.getCollectionForTreatmentBatchContent(trans, conditions);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The treatment scan with its scan and characteristic values.
	 */
	@Override
	public PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			TreatmentScan ts = new TreatmentScan(id);
			pdTreatmentScan.load(trans, ts);
			if (ts.getScan() != null) {
				// The scan is loaded into the object the treatment scan holds, so the caller gets
				// both in one object.
				pdScan.load(trans, ts.getScan());
			}
			return ts;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The cart gets the status of the code (cart status type "CA"); a cart that is loaded (30)
	 * joins the sterilization run.
	 */
	@Override
	public void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long statusID = AppServer.getInstance().getStatusID("CA", statusCode, getSession().getLocale());
			pdCart.updateColumn(trans, "CART", "STATUS_ID", cartID, Long.valueOf(statusID));
			// The run is linked only for status code 30 with a run ID above 0; any other code
			// changes the status alone.
			if ("30".equals(statusCode) && sterilizationRunID > 0) {
				pdCart.updateColumn(trans, "CART", "STERILIZATIONRUN_ID", cartID, Long.valueOf(sterilizationRunID));
			}
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ scan mode, bag tags

	@Override
	public void setScanMode(int batchMode, String currentBatchNo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Only sets state on the session's procedures; nothing is written and there is no
			// commit.
			getScanProcedures(trans).setScanMode(batchMode, currentBatchNo, null);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The bag tag scanned at the receive scan, for the pick up date (as ABSUtil.fromDateToLong
	 * gives it) and route.
	 */
	@Override
	public BagTagScanInfo getBagTagInfoForReceiveScan(String idCode, long pickUpDate, Route route) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return getScanProcedures(trans).getBagTagInfoForScan(trans, idCode, ABSUtil.fromLongToDate(pickUpDate), route);
		}
		catch (ScanException e) {
			// the refusal's own text is what the received bags screen shows
			throw new ServerArchipelException(e.getMessage(), e.getMessage());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void processBagTagReceiveScan(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The receive scan of the bag tag is committed as a whole after the procedures return.
			getScanProcedures(trans).processReceiveScanBagTag(trans, bagTagScanInfo);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * How many bags the workstation confirmed (status 2) on the date, as its confirming scan records them.
	 */
	@Override
	public int getNumberOfScannedBags(long workstationID, long scanDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(workstationID), 9);
			// Workstation and day conditions are added to a base query whose STATUS = 2 is fixed;
			// TRUNC compares the day without its time.
			sc.addCondition("TRUNC(TIMESTAMP)", 1, ABSUtil.fromLongToDate(scanDate), 9);
			Object count = pdBagTag.selectOneColumnGeneric(trans, "select count(*) from BAGTAG where STATUS = 2", sc);
			// A null count gives 0.
			return count == null ? 0 : ((Number) count).intValue();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ multi-read batches

	@Override
	public int deleteMultiReadBatchesConnectedTo(long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The number of deleted batches is returned only after the commit.
			int deleted = pdMultiReadScanBatch.deleteBatchesForWorkstation(trans, workstationID);
			trans.commit();
			return deleted;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int getVirtualNumberMultiRead(long multiReadScanBatchID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only count of the virtual contents; no commit.
			return pdMultiReadScanBatchContents.getNumberOfVirtualContents(trans, multiReadScanBatchID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllContentsForBatch(long multiReadScanBatchID, boolean showOnlyPool) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The contents loaded next are copied into a new ArrayList, the type the interface
			// returns; none of these lookups commits.
			return new ArrayList(pdMultiReadScanBatchContents.getBatchContentsForInscan(trans, multiReadScanBatchID, showOnlyPool));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllContentsForInscanContinuousBatch(long multiReadScanBatchID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ArrayList(pdMultiReadScanBatchContents.getBatchContentsForInscanContinuous(trans, multiReadScanBatchID));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllContentsForRewashContinuousBatch(long multiReadScanBatchID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ArrayList(pdMultiReadScanBatchContents.getBatchContentsForRewashContinuous(trans, multiReadScanBatchID));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllContentsForOutscanBatch(long multiReadScanBatchID, boolean showOnlyPool, boolean includeCustomers, boolean showOnlyTracking) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ArrayList(pdMultiReadScanBatchContents.getBatchContentsForOutscan(trans, multiReadScanBatchID, showOnlyPool, includeCustomers, showOnlyTracking));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllContentsForOutscanPoolBatch(long multiReadScanBatchID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ArrayList(pdMultiReadScanBatchContents.getBatchContentsForOutscanPool(trans, multiReadScanBatchID));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllContentsForOutscanPoolTrackingOnly(long uniqueItemBundleID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ArrayList(pdMultiReadScanBatchContents.getBatchContentsForOutscanPoolTrackingOnly(trans, uniqueItemBundleID));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int registerScannedTagsForMultiRead(int screenType, List idCodes, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, HashMap params, boolean isContainer) throws ServerArchipelException {
		// Shorthand that leaves the virtual bundles out (false).
		return registerScannedTagsForMultiRead(screenType, idCodes, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params, isContainer, false);
	}

	/**
	 * Registers the read tags in the sub-batch and has the database identify them: operation 1
	 * only identifies (the screen confirms later), 3 also processes them the way the screen type
	 * does it. With the virtual bundles shown, the database adds the garments of the read bundles
	 * to the batch. Gives the procedure's result (0, 1: no batch, 2: empty batch, 3: error).
	 */
	@Override
	public int registerScannedTagsForMultiRead(int screenType, List idCodes, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, HashMap params, boolean isContainer, boolean showVirtualBundles) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The codes are registered with a fixed 1 as the last argument, whatever
			// operationOnIDCodes says.
			pdMultiReadScanBatchContents.registerIDCodes(trans, multiReadScanBatchID, subBatchNumber, idCodes, 1);
			// Containers never get bundle contents added.
			if (showVirtualBundles && !isContainer) {
				pdMultiReadScanBatch.callMultiReadProcedure(trans, "ADDBUNDLECONTENTS", multiReadScanBatchID, screenType, operationOnIDCodes, params);
			}
			int result = pdMultiReadScanBatch.callMultiReadProcedure(trans, "PROCESSBATCH", multiReadScanBatchID, screenType, operationOnIDCodes, params);
			// Commits only on result 0; on any other result the registered codes and the
			// procedure's work stay uncommitted, and the caller gets the code to show.
			if (result == 0) {
				trans.commit();
			}
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Processes the batch the way the screen type does it (inscan, outscan, rag, ...), in the
	 * database; gives the procedure's result.
	 */
	@Override
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int operation, HashMap params) throws ServerArchipelException {
		// Runs in its own transaction through callMultiReadProcedure.
		return callMultiReadProcedure("PROCESSBATCH", multiReadScanBatchID, screenType, operation, params);
	}

	/**
	 * Processes a checked stack: the number of elements read and whether the stack was refused.
	 */
	@Override
	public int doStackCheckProcessing(long multiReadScanBatchID, int noOfScannedElements, int rejected) throws ServerArchipelException {
		HashMap params = new HashMap();
		// The count goes in params as text under QUANTITY; screen type 5 is fixed and rejected is
		// passed as the operation.
		params.put("QUANTITY", String.valueOf(noOfScannedElements));
		return callMultiReadProcedure("PROCESSSTACKCHECK", multiReadScanBatchID, 5, rejected, params);
	}

	/**
	 * The start up phase of the pool garments read at the outscan: their first outscan starts
	 * their use.
	 */
	@Override
	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException {
		// Fixed screen type 3, operation 0 and no parameters.
		return callMultiReadProcedure("PROCESSUPPHASE", multiReadScanBatchID, 3, 0, null);
	}

	@Override
	public void doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
		// Returns nothing; as in callMultiReadProcedure, the work is committed only when the
		// procedure gives 0.
		callMultiReadProcedure("COMPLETEBUNDLEOUTSCAN", multiReadScanBatchID, 3, 0, null);
	}

	@Override
	public void doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		// Same as the outscan variant, with screen type 2.
		callMultiReadProcedure("COMPLETEBUNDLERECEIVESCAN", multiReadScanBatchID, 2, 0, null);
	}

	/**
	 * Shared by the multi-read entry points: one transaction per procedure call, committed only
	 * when the result is 0.
	 */
	private int callMultiReadProcedure(String procedureName, long multiReadScanBatchID, int screenType, int operation, HashMap params) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			int result = pdMultiReadScanBatch.callMultiReadProcedure(trans, procedureName, multiReadScanBatchID, screenType, operation, params);
			if (result == 0) {
				trans.commit();
			}
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void updateStatusForAttendedUhfReaderConfiguration(long uhfReaderConfigurationID, int status) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The current status row of the reader configuration is found first and handed to
			// uhfService together with the new status.
			UHFReaderStatus readerStatus = pdUhfReaderStatus.findUHFReaderStatus(trans, uhfReaderConfigurationID);
			uhfService.updateStatusForUhfReaderConfiguration(trans, readerStatus, uhfReaderConfigurationID, status);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ look ups of the scan screens

	/**
	 * The garments that the completed work order replaces get the replacement flag, from the
	 * start of the rent the work order sets (startRentFrom, the start rent date as
	 * ABSUtil.fromDateToLong gives it).
	 */
	@Override
	public void activateReplacementFlagForAllOldItems(long workOrderID, int startRentFrom, long startRentDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Passes both the transaction and its connection, with fixed -1 and false values
			// besides the work order and the start rent settings.
			pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(trans, trans.getConnection(), -1, workOrderID, -1, false, startRentFrom,
					ABSUtil.fromLongToDate(startRentDate), false, false);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the customer has garments of the product, size and finishing method in deposit stock.
	 */
	@Override
	public boolean checkExistsUIDepositStock(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A count above 0 means yes.
			return pdUniqueItem.countUniqueItemsInDepositStock(trans, customerID, productID, sizeDefinitionID, finishingMethodID) > 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the route has an active stop for the customer's delivery point on the date (as
	 * ABSUtil.fromDateToLong gives it).
	 */
	@Override
	public boolean existsActiveStopInRsc(long routeId, long date, long customerId, long deliveryPointId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A stop ID above 0 means an active stop exists.
			return pdStop.getActiveStop(trans, routeId, ABSUtil.fromLongToDate(date), customerId, deliveryPointId) > 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The packing notes of the bulk that the packing note with the number belongs to; none when it
	 * belongs to no bulk.
	 */
	@Override
	public List findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long noteNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			List<PackingNote> children = new ArrayList<PackingNote>();
			// Three steps: find the note by number, find its bulk note, then load every child of
			// that bulk. Each early return gives the empty list, never null.
			PackingNote pn = pdPackingNote.getPackingNoteByNumber(trans, noteNumber);
			if (pn == null) {
				return children;
			}
			PackingNote bulk = pdPackingNote.getBulkPackingNoteForChild(trans, pn.getID());
			if (bulk == null) {
				return children;
			}
			List<Long> bulkIDs = new ArrayList<Long>();
			bulkIDs.add(Long.valueOf(bulk.getID()));
			for (Long childID : pdPackingNote.getChildNotesForBulkPackingNotes(trans, bulkIDs)) {
				PackingNote child = new PackingNote(childID.longValue());
				pdPackingNote.load(trans, child);
				children.add(child);
			}
			return children;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllTransactionsForWorkstation(long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; no commit.
			return pdTransactionType.getSpecialScansForWorkstation(trans, workstationID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The box of the garment batch the garment was sorted into at the outscan.
	 */
	@Override
	public int getBoxNumberInBatchForId(long garmentBatchID, long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The value isUniqueItemScannedIn returns is given directly as the box number.
			return pdGarmentBatchScan.isUniqueItemScannedIn(trans, garmentBatchID, uniqueItemID, 1);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the garment batch has a box of the customer already.
	 */
	@Override
	public boolean isCustomerScannedInBatch(long garmentBatchID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("GARMENTBATCH_ID", 1, Long.valueOf(garmentBatchID), 9);
			sc.addCondition("CUSTOMER_LINK_ID", 1, Long.valueOf(customerID), 9);
			// A null count reads as no box for the customer.
			Object count = pdGarmentBatchSort.selectOneColumnGeneric(trans, "select count(*) from GARMENTBATCHSORT where 1 = 1", sc);
			return count != null && ((Number) count).longValue() > 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment batch is complete (status 4): no garment is sorted into it any more.
	 */
	@Override
	public void setToCompletedGarmentBatch(long garmentBatchID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			GarmentBatch batch = new GarmentBatch(garmentBatchID);
			pdGarmentBatch.load(trans, batch);
			// Status 4 and no current sort box are stored; then the session's procedures leave
			// batch mode if this was their current garment batch.
			batch.setBatchStatus(4);
			batch.setCurrentGarmentBatchSort(null);
			pdGarmentBatch.store(trans, batch);
			releaseGarmentBatch(trans, garmentBatchID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The workstation stops sorting into the garment batch, which stays open: its current box is
	 * closed, and the session no longer works on the batch.
	 */
	@Override
	public void releaseWorkstationForGarmentBatch(long garmentBatchID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Clears only the current sort column, written as a NUMERIC null; the batch status is
			// not touched.
			pdGarmentBatch.updateColumn(trans, "GARMENTBATCH", "CURRENTGARMENTBATCHSORT_ID", garmentBatchID, null, java.sql.Types.NUMERIC);
			releaseGarmentBatch(trans, garmentBatchID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Affects only the calling session's procedures: other sessions working on the same batch keep
	 * their mode. Mode 0 with no batch number is what the session falls back to.
	 */
	private void releaseGarmentBatch(Transaction trans, long garmentBatchID) throws ServerArchipelException {
		ScanProcedures scanProcedures = getScanProcedures(trans);
		if (scanProcedures.getCurrentGarmentBatch() != null && scanProcedures.getCurrentGarmentBatch().getID() == garmentBatchID) {
			scanProcedures.setScanMode(0, null, null);
		}
	}

	/**
	 * How many garments were delivered on the packing note.
	 */
	@Override
	public long getCountUniqueItemForPackingNote(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Example: 12 garments from getCountUniqueItemPoolOrNonPool and 3 from
			// getCountUniqueItemORPack give 15.
			return pdUniqueItem.getCountUniqueItemPoolOrNonPool(trans, packingNoteID) + pdUniqueItem.getCountUniqueItemORPack(trans, packingNoteID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; the criteria go to the store unchanged.
			return pdInternalValueHistory.getLastInternalValueHistory(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The repairs registered for the garment in the business unit since the date (as
	 * ABSUtil.fromDateToLong gives it).
	 */
	@Override
	public ArrayList getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long fromDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("BUSINESSUNIT_ID", 1, Long.valueOf(businessUnitID), 9);
			sc.addCondition("UNIQUEITEM_ID", 1, Long.valueOf(uniqueItemID), 9);
			// The date is turned into a Timestamp with the same milliseconds, as REPAIRDATE is
			// compared as a timestamp.
			sc.addCondition("REPAIRDATE", 4, new Timestamp(ABSUtil.fromLongToDate(fromDate).getTime()), 9);
			return pdRepairHistory.getCollection(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The residual value of the garment on the date (as ABSUtil.fromDateToLong gives it) by the
	 * scheme of its contract line.
	 */
	@Override
	public ArrayList getResidualValueWithLinearDepreciation(UniqueItem uniqueItem, long referenceDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Served by the session's procedures with the reference date converted; no commit.
			return getScanProcedures(trans).determineResidualValue(trans, uniqueItem, ABSUtil.fromLongToDate(referenceDate));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueItemRoute getRouteItemInformation(long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The route object is built with the garment's ID as its own ID and loaded with false
			// as the store's switch.
			UniqueItemRoute uniqueItemRoute = new UniqueItemRoute(uniqueItemID);
			pdUniqueItemRoute.loadInfo(trans, uniqueItemRoute, false);
			return uniqueItemRoute;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; no commit.
			return pdRoute.getRouteNumberAndDescriptioForScanDisplay(trans, routeID, stopID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The packing notes of the container's shipping that are not delivered yet.
	 */
	@Override
	public ArrayList getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CONTAINER_ID", 1, Long.valueOf(containerID), 9);
			sc.addCondition("ACTUALDELIVERYDATE", 13, null, 9);
			// The container condition is combined with the delivery date condition; nothing is
			// written.
			return pdPackingNote.getCollection(trans, sc);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The container leaves with the packing notes: its outscan to the notes' distribution point
	 * (with the last note number), the weights of the shipping scan and the notes' link to the
	 * container.
	 */
	@Override
	public void processContainerForContainerShippingScan(ContainerScanInfo containerScanInfo, ArrayList packingNotes, long shippingDate, double realWeight, double calculatedWeight, long weightOverrideSystemUser_ID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// Read before any write, so a refused container stops the method before any packing
			// note is changed.
			scanProcedures.getContainerInfoForScan(trans, containerScanInfo.getContainerIDCode());
			long lastNoteNumber = -1;
			long distributionPointID = -1;
			java.sql.Date shipDate = ABSUtil.fromLongToDate(shippingDate);
			if (packingNotes != null) {
				for (Object o : packingNotes) {
					PackingNote pn = (PackingNote) o;
					pdPackingNote.updateColumn(trans, "PACKINGNOTE", "CONTAINER_ID", pn.getID(), Long.valueOf(containerScanInfo.getContainerID()));
					// the notes are delivered on the shipping date (the one chosen on the screen), at the customer's stop of that day
					if (shipDate != null) {
						pdPackingNote.updateColumn(trans, "PACKINGNOTE", "DELIVERYDATE", pn.getID(), shipDate);
						// A note without a delivery point looks for a stop with point 0.
						Stop stop = pdStop.getStopForContainerShippingScan(trans, pn.getCustomer().getID(), pn.getDeliveryPoint() != null ? pn.getDeliveryPoint().getID() : 0, shipDate);
						if (stop != null) {
							pdPackingNote.updateColumn(trans, "PACKINGNOTE", "STOP_ID", pn.getID(), Long.valueOf(stop.getID()));
							pdPackingNote.updateColumn(trans, "PACKINGNOTE", "STOPNUMBER", pn.getID(), Integer.valueOf(stop.getStopNumber()));
							pdPackingNote.updateColumn(trans, "PACKINGNOTE", "ROUTECONTROL_ID", pn.getID(), Long.valueOf(stop.getRouteControl().getID()));
							pdPackingNote.updateColumn(trans, "PACKINGNOTE", "ROUTE_ID", pn.getID(), Long.valueOf(stop.getRouteControl().getRoute().getID()));
						}
					}
					// The note with the highest number decides the values passed to the outscan:
					// notes 501 and 507 give 507 and the distribution point of note 507, or -1
					// when it has none. With no notes both stay -1.
					if (pn.getNoteNumber() > lastNoteNumber) {
						lastNoteNumber = pn.getNoteNumber();
						distributionPointID = pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1;
					}
				}
			}
			// the outscan commits the container's scan itself
			scanProcedures.processContainerScanForOutscan(trans, "2", lastNoteNumber, distributionPointID);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CONTAINER_ID", 1, Long.valueOf(containerScanInfo.getContainerID()), 9);
			// The weights go on the container's scan with the highest CONTAINERSCAN_ID.
			Object lastScanID = pdContainerScan.selectOneColumnGeneric(trans, "select max(CONTAINERSCAN_ID) from CONTAINERSCAN where 1 = 1", sc);
			if (lastScanID != null) {
				long scanID = ((Number) lastScanID).longValue();
				pdContainerScan.updateColumn(trans, "CONTAINERSCAN", "REALWEIGHT", scanID, Double.valueOf(realWeight), java.sql.Types.NUMERIC);
				pdContainerScan.updateColumn(trans, "CONTAINERSCAN", "CALCULATEDWEIGHT", scanID, Double.valueOf(calculatedWeight), java.sql.Types.NUMERIC);
				// The override user is written only for an ID above 0.
				if (weightOverrideSystemUser_ID > 0) {
					pdContainerScan.updateColumn(trans, "CONTAINERSCAN", "WEIGHTOVERRIDESYSTEMUSER_ID", scanID, Long.valueOf(weightOverrideSystemUser_ID), java.sql.Types.NUMERIC);
				}
			}
			trans.commit();
		}
		catch (ScanException e) {
			// A ScanException is handed to the handler and the method returns normally, without
			// reaching this method's commit.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getUniqueIemEmblemsToAttachET(long emblemTemplateID, long uniqueItemID, boolean onlyMissing) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; onlyMissing is passed on unchanged.
			return pdUniqueItemEmblem.getUniqueItemEmblemsToAttachForEmblemTemplate(trans, emblemTemplateID, uniqueItemID, onlyMissing);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getUniqueIemEmblemsToAttachWOL(long workOrderLineID, long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only lookup for the work order line.
			return pdUniqueItemEmblem.getUniqueItemEmblemsToAttachForWorkOrderLine(trans, workOrderLineID, uniqueItemID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the garment carries emblems that the emblem template (or else the work order line)
	 * does not have, so that they have to come off before it is issued.
	 */
	@Override
	public boolean shouldDetachEmblems(long uniqueItemID, long emblemTemplateID, long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The store gets both the template and the work order line and decides which one
			// applies.
			return pdUniqueItemEmblem.hasEmblemsNotIn(trans, uniqueItemID, emblemTemplateID, workOrderLineID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment with the ID code in the session's business unit, to be issued on a work order.
	 */
	@Override
	public UniqueItem getUniqueItemForIssue(String idCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Looked up in the session's business unit with rag checking on and the database's
			// over-all ID setting.
			return getScanProcedures(trans).getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), idCode, true,
					AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment with the ID code, with its fixed info and the flags it gets back in stock.
	 */
	@Override
	public UniqueItem getUniqueItemForReturnToStock(String primaryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// with the code of its status, which the return and the rag go by
			UniqueItem ui = scanProcedures.getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), primaryID, true,
					AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), true, false);
			if (ui != null) {
				// Fixed info is loaded by the garment's ID and attached before the flag list is
				// built from the garment.
				UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo(ui.getID());
				pdUniqueItemFixedInfo.load(trans, fixedInfo);
				ui.setUniqueItemFixedInfo(fixedInfo);
				// the wearer of the item is shown, and its flags taken over; its inventory line values it
				if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null)
					pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) ui).getWearerEmployment());
				if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null)
					pdWearerInventory.load(trans, ((UniqueItemNonPool) ui).getWearerInventory());
				scanProcedures.buildFlagListForReturnToStock(trans, ui);
			}
			return ui;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment with the ID code in the processing business unit (or else the internal one) for
	 * the completeness check of scans and counts.
	 */
	@Override
	public PersistentObject getUniqueItemInforForScansAndCounts(String idCode, long processingBusinessUnitID, long internalBusinessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			UniqueItem ui = scanProcedures.getUniqueItemByIDCode(trans, processingBusinessUnitID, idCode, false);
			// Example: a code not found in processing unit 10 is looked up in internal unit 20;
			// with internal ID 0 or below there is no second lookup and null comes back.
			if (ui == null && internalBusinessUnitID > 0) {
				ui = scanProcedures.getUniqueItemByIDCode(trans, internalBusinessUnitID, idCode, false);
			}
			return ui;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A garment whose outscan was refused (its customer refuses its delivery) is at the customer
	 * all the same: it gets the stay at the customer and a scan of the refusal.
	 */
	@Override
	public void handleUniqueItemAtCustomer(String idCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			UniqueItem ui = getScanProcedures(trans).getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), idCode, true);
			// An unknown code returns quietly, with no change and no commit.
			if (ui == null) {
				return;
			}
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long stayAtCustomerID = AppServer.getInstance().getStayID(1, 20, getSession().getLocale());
			// The stay changes only when it is not already the customer stay, so a repeat call
			// keeps the earlier previous stay and change date; the last scan date is set every
			// time.
			if (ui.getStay() == null || ui.getStay().getID() != stayAtCustomerID) {
				ui.setPrevStay(ui.getStay());
				ui.setStay(new Stay(stayAtCustomerID));
				ui.setStayChangeDate(now);
			}
			ui.setLastScanDate(now);
			pdUniqueItem.storeInfo(trans, ui);
			// The refusal scan uses the transaction type with code "0".
			Scan scan = ui.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("0", getSession().getLocale()));
			pdScan.create(trans, scan);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A result above 0 means such a garment exists.
			return pdUniqueItemNonPool.getOneUniqueItemNonPoolForReplacementWorkOrderLine(trans, workOrderLineID) > 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Whether the garment may be issued on the work order line as to the stock reservations: a
	 * line without reservations takes any garment, a line with reservations only garments of the
	 * stock they reserve (the product, size, grade and location of the garment).
	 */
	@Override
	public boolean isUniqueItemReservationOK(long uniqueItemID, long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria scLine = new SelectionCriteria();
			scLine.addCondition("WORKORDERLINE_ID", 1, Long.valueOf(workOrderLineID), 9);
			// A line without reservations accepts any garment.
			if (!pdWorkOrderLineReservation.existsWorkOrderlineReservation(trans, scLine)) {
				return true;
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("wor.WORKORDERLINE_ID", 1, Long.valueOf(workOrderLineID), 9);
			sc.addCondition("ui.UNIQUEITEM_ID", 1, Long.valueOf(uniqueItemID), 9);
			// Counts reservations of the line whose stock definition has the garment's product and
			// size and whose grade is the grade in the garment's fixed info; a null count reads as
			// not allowed.
			Object count = pdWorkOrderLineReservation.selectOneColumnGeneric(trans,
					"select count(*) from WORKORDERLINERESERVATION wor, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi, UNIQUEITEM ui, UNIQUEITEMFIXEDINFO uifi "
					+ "where wor.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID and srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID "
					+ "and uifi.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and sdi.PRODUCT_ID = ui.PRODUCT_ID and sdi.SIZEDEFINITION_ID = ui.SIZEDEFINITION_ID "
					+ "and srg.QUALITYGRADE_ID = uifi.QUALITYGRADE_ID", sc);
			return count != null && ((Number) count).longValue() > 0;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * A garment of the outscan sort batch goes back to be washed again: its outscan is undone as
	 * a rewash (scan type 4). Gives the result of the undo (1: the garment is not outscanned).
	 */
	@Override
	public int rewashFromOutscanSortBatch(String primaryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Fixed arguments for this screen: no second code, 0, true and scan type 4, with the
			// database's over-all ID setting.
			int result = getScanProcedures(trans).undoOutscanSortBatch(trans, primaryID, null, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), 0, true, 4);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Undoes the outscan of the garment (outScanNoDelivery 1: it is not delivered); gives 2 when
	 * the garment is on a packing note already.
	 */
	@Override
	public int undoOutscan(String primaryID, int outScanNoDelivery) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The undo result is returned only after the commit.
			int result = getScanProcedures(trans).undoOutscanSortBatch(trans, primaryID, outScanNoDelivery);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Undoes the rag of the garment: it becomes a (reissued) unique item again, with the ID of
	 * the ragged item, and the ragged item is removed.
	 */
	@Override
	public void undoRag(RaggedItem raggedItem) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = getScanProcedures(trans);
			// The ragged item is handed over through a field of the shared procedures and cleared
			// in an inner finally, so it never remains for the session's next call, even when the
			// restore throws.
			scanProcedures.currentRaggedItem = raggedItem;
			try {
				scanProcedures.createUniqueItemFromRag(trans);
			}
			finally {
				scanProcedures.currentRaggedItem = null;
			}
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ delivery notes, reports, stock and wearer moves

	/**
	 * The scan info of the garment scanned on the delivery note (scan type 11 garments, 27
	 * returns) for the customer.
	 */
	@Override
	public UniqueItemScanInfo validateDeliveryNote_UniqueItem(String idCode, Customer customer, PackingNote pn, int scanType) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// -1 stands as the pick list, and the customer's ID is passed, or -1 when there is no
			// customer.
			return getScanProcedures(trans).getUniqueItemInfoForScan(trans, idCode, scanType, -1, customer != null ? customer.getID() : -1);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * How the garment counts on the delivery note: whether it is charged (a garment the customer
	 * owns is not charged) and whether it adds to the customer owned quantity.
	 */
	@Override
	public ArrayList validateDeliveryNote(UniqueItemScanInfo uisi, Customer selectedCustomer, PackingNote pn, boolean isReturn) throws ServerArchipelException {
		// No transaction: the answer comes from the scan info alone. Element 0 is true when
		// charged, element 1 true for customer owned, so the two are always opposite; a customer
		// owned garment gives [false, true].
		ArrayList result = new ArrayList(2);
		boolean customerOwned = uisi.isCustomerOwned();
		result.add(Boolean.valueOf(!customerOwned));
		result.add(Boolean.valueOf(customerOwned));
		return result;
	}

	@Override
	public List calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters inputParameters) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read-only; the parameters object goes to the store unchanged.
			return pdUniqueItem.getUniqueItemsForReportMissingItems(trans, inputParameters);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment with the ID code, when it lies on stock in the stock room location it is moved
	 * from.
	 */
	@Override
	public UniqueItem getUniqueItemForMoveStockWithinStockRoom(String idCode, long fromStockRoomID, long fromStockRoomLocationID, String fromStockRoomLocationRowCode,
			String fromStockRoomLocationLocationCode, boolean calledFromCheckInMonitor, StockReservationPerGrade srg) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The simpler overload checks only the stock status and the source location; the
			// selection of the move is not checked here.
			return getUniqueItemOnLocation(trans, idCode, fromStockRoomID, fromStockRoomLocationID, fromStockRoomLocationRowCode, fromStockRoomLocationLocationCode);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The garment with the ID code, when it lies on stock in the location it is moved from and
	 * fits the selection of the move (product and size codes, new or used grade (1 new, 2 used),
	 * customer related or owned stock of the customer).
	 */
	@Override
	public UniqueItem getUniqueItemForMoveStockWithinStockRoom(String idCode, long fromStockRoomID, long fromStockRoomLocationID, String fromStockRoomLocationRowCode,
			String fromStockRoomLocationLocationCode, long toStockRoomID, long toStockRoomLocationID, String minProductCode, String maxProductCode, String minSizeCode,
			String maxSizeCode, int stockGradeType, boolean stockCustomerRelated, boolean stockCustomerOwned, long stockRelatedCustomerID, boolean overflowLocation,
			boolean changeGrade, QualityGrade qualityGrade) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			UniqueItem ui = getUniqueItemOnLocation(trans, idCode, fromStockRoomID, fromStockRoomLocationID, fromStockRoomLocationRowCode, fromStockRoomLocationLocationCode);
			String productCode = ui.getProduct() != null ? ui.getProduct().getCode() : null;
			String sizeCode = ui.getSizeDefinition() != null ? ui.getSizeDefinition().getCode() : null;
			// Both codes must lie within their bounds; see inRange.
			if (!inRange(productCode, minProductCode, maxProductCode) || !inRange(sizeCode, minSizeCode, maxSizeCode)) {
				throw new ScanException("Garment " + idCode + ": product or size is not in the selection of the move");
			}
			QualityGrade grade = ui.getUniqueItemFixedInfo().getQualityGrade();
			// Checked only when the garment has a grade and a grade type above 0 is asked: type 1
			// wants a new garment, any other type a used one. Type 2 with a new grade fails.
			if (grade != null && stockGradeType > 0) {
				pdQualityGrade.loadInfo(trans, grade);
				if ((stockGradeType == 1) != grade.isNewGarment()) {
					throw new ScanException("Garment " + idCode + ": its grade is not of the stock that is moved");
				}
			}
			// Owned and related must match the selection; with a customer ID above 0 the related
			// customer must be that one. Example: a garment related to customer 8, asked for 9, is
			// refused.
			if (ui.isCustomerOwned() != stockCustomerOwned || (stockCustomerRelated != (ui.getRelatedCustomer() != null))
					|| (stockRelatedCustomerID > 0 && (ui.getRelatedCustomer() == null || ui.getRelatedCustomer().getID() != stockRelatedCustomerID))) {
				throw new ScanException("Garment " + idCode + ": it is not of the customer stock that is moved");
			}
			return ui;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Bounds are inclusive and compared with String.compareTo, character by character; a null or
	 * empty bound is open. Example: "B3" lies within "B10" to "B30". A null code passes only when
	 * both bounds are open.
	 */
	private static boolean inRange(String code, String min, String max) {
		if (code == null) {
			return (min == null || min.length() == 0) && (max == null || max.length() == 0);
		}
		return (min == null || min.length() == 0 || code.compareTo(min) >= 0) && (max == null || max.length() == 0 || code.compareTo(max) <= 0);
	}

	private UniqueItem getUniqueItemOnLocation(Transaction trans, String idCode, long stockRoomID, long stockRoomLocationID, String rowCode, String locationCode)
			throws ServerArchipelException, ScanException {
		UniqueItem ui = getScanProcedures(trans).getUniqueItemByIDCode(trans, getSession().getCurrentBusinessUnit().getID(), idCode, true,
				AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID());
		if (ui == null) {
			throw new ScanException("Garment " + idCode + " not found");
		}
		UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo(ui.getID());
		pdUniqueItemFixedInfo.load(trans, fixedInfo);
		ui.setUniqueItemFixedInfo(fixedInfo);
		// Status "UI" "10" is the stock status this check requires; any other status, or none,
		// refuses the garment.
		if (ui.getStatus() == null || ui.getStatus().getID() != AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale())) {
			throw new ScanException("Garment " + idCode + " is not on stock");
		}
		StockRoomLocation location = fixedInfo.getStockRoomLocation();
		if (location != null) {
			pdStockRoomLocation.loadInfo(trans, location);
		}
		// On the location either by its ID, or by the same stock room with equal row and location
		// codes; a garment without a location never matches.
		boolean onLocation = location != null && (location.getID() == stockRoomLocationID
				|| (location.getStockRoom() != null && location.getStockRoom().getID() == stockRoomID && rowCode != null && rowCode.equals(location.getRowCode())
						&& locationCode != null && locationCode.equals(location.getLocationCode())));
		if (!onLocation) {
			throw new ScanException("Garment " + idCode + " is not in location " + rowCode + " " + locationCode);
		}
		return ui;
	}

	/**
	 * Moves the garments from the wearer inventory to another wearer employment (and finishing
	 * method): into the given wearer inventory, or a new one of the same product and size. The
	 * inventories' maximum quantities follow when asked; the source inventory is inactivated
	 * when asked; the garments become customer owned when asked, get a scan of the move with the
	 * reason code and the flag when one is given.
	 */
	@Override
	public void moveUniqueItems(CallbackObject callbackObject, ArrayList ids, long sourceWearerInventoryID, long destCustomerID, long destEmploymentID, long destFinMethodID,
			long destWearerInventoryID, boolean increaseMaxInventory, boolean reduceMaxInventory, boolean inactivateSourceWearerInventory, boolean makeCustomerOwned,
			long reasonCodeID, long flagID, ArrayList pendingWO) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			// One unit per garment plus one for the final step, so the bar ends after the
			// inventories and work orders are done.
			proxyPL.setNoOfUnitsBar(ids.size() + 1);
			WearerInventory source = new WearerInventory(sourceWearerInventoryID);
			pdWearerInventory.load(trans, source);
			WearerInventory dest;
			if (destWearerInventoryID > 0) {
				dest = new WearerInventory(destWearerInventoryID);
				pdWearerInventory.load(trans, dest);
			} else {
				// The new destination copies the source (product, size and the rest) with a new
				// employment and finishing method, maximum 0 and no end of activity.
				dest = (WearerInventory) source.makeCopy();
				dest.setID(0);
				dest.setWearerEmployment(new WearerEmployment(destEmploymentID));
				dest.setFinishingMethod(new FinishingMethod(destFinMethodID));
				dest.setMaxInventory(0);
				dest.setDateInActive(ABSUtil.getABSMaxDate());
				pdWearerInventory.create(trans, dest);
			}
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("84", getSession().getLocale());
			for (Object o : ids) {
				long uiID = ((Number) o).longValue();
				// Each garment's wearer inventory, employment and finishing method are rewritten
				// column by column.
				pdUniqueItem.updateColumn(trans, "UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uiID, "WEARERINVENTORY_ID", Long.valueOf(dest.getID()), java.sql.Types.NUMERIC);
				pdUniqueItem.updateColumn(trans, "UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uiID, "WEAREREMPLOYMENT_ID", Long.valueOf(destEmploymentID), java.sql.Types.NUMERIC);
				pdUniqueItem.updateColumn(trans, "UNIQUEITEM", "FINISHINGMETHOD_ID", uiID, Long.valueOf(destFinMethodID), java.sql.Types.NUMERIC);
				if (makeCustomerOwned) {
					pdUniqueItem.updateColumn(trans, "UNIQUEITEM", "CUSTOMEROWNED", uiID, Boolean.TRUE);
					pdUniqueItem.updateColumn(trans, "UNIQUEITEM", "RELATEDCUSTOMER_ID", uiID, Long.valueOf(destCustomerID), java.sql.Types.NUMERIC);
				}
				// Reloaded after the column updates, so the move scan is made from the new values.
				UniqueItem ui = scanService.getUniqueItemOnTrans(trans, uiID);
				Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
				scan.setReasonCode(reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null);
				scan.setScanTimestamp(now);
				pdScan.create(trans, scan);
				if (flagID > 0) {
					pdUniqueItemFlag.addUniqueItemFlagRA(trans, uiID, flagID, new java.sql.Date(now.getTime()), null);
				}
				proxyPL.incrementBar();
			}
			if (increaseMaxInventory) {
				// Example: maximum 2 plus 3 moved garments gives 5.
				dest.setMaxInventory(dest.getMaxInventory() + ids.size());
				pdWearerInventory.store(trans, dest);
			}
			if (reduceMaxInventory || inactivateSourceWearerInventory) {
				// Loaded again so the changes apply to its current stored values.
				pdWearerInventory.load(trans, source);
				if (reduceMaxInventory) {
					// Example: maximum 4, moving 6 garments gives 0, not -2.
					source.setMaxInventory(Math.max(0, source.getMaxInventory() - ids.size()));
				}
				if (inactivateSourceWearerInventory) {
					source.setDateInActive(new java.sql.Date(now.getTime()));
				}
				pdWearerInventory.store(trans, source);
			}
			// the work orders still open for the source inventory go with the garments
			if (pendingWO != null) {
				for (Object o : pendingWO) {
					// Pending entries may be persistent objects or plain numbers; either gives the
					// work order ID.
					long workOrderID = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
					pdWorkOrder.updateColumn(trans, "WORKORDER", "WEAREREMPLOYMENT_ID", workOrderID, Long.valueOf(destEmploymentID), java.sql.Types.NUMERIC);
				}
			}
			proxyPL.incrementBar();
			trans.commit();
			proxyPL.endProcess(getSession());
		}
		catch (ProcessCancelledException e) {
			// On cancellation the progress ends without a commit.
			proxyPL.endProcess(getSession());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The customer buys the garments of the contract line (of its wearers), or of the wearer
	 * inventories: they become customer owned garments of the customer.
	 */
	@Override
	public void buyOut(CallbackObject callbackObject, ProductListPerCustomer plpc, ArrayList wearerinventories) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			ArrayList<Long> inventoryIDs = new ArrayList<Long>();
			// The given inventories take precedence; the contract line is used only when no list
			// is given.
			if (wearerinventories != null) {
				for (Object o : wearerinventories) {
					inventoryIDs.add(Long.valueOf(((PersistentObject) o).getID()));
				}
			} else if (plpc != null) {
				inventoryIDs.addAll(pdUniqueItemLoss.getWearerInventoriesOfContractLine(trans, plpc.getID()));
			}
			proxyPL.setNoOfUnitsBar(inventoryIDs.size() + 1);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long transactionTypeID = AppServer.getInstance().getTransactionTypeID("84", getSession().getLocale());
			for (Long wiID : inventoryIDs) {
				WearerInventory wi = new WearerInventory(wiID.longValue());
				pdWearerInventory.load(trans, wi);
				// Related info is loaded so the wearer's customer can be read; it becomes the
				// related customer of each garment.
				pdWearerEmployment.loadRelatedInfo(trans, wi.getWearerEmployment());
				long customerID = wi.getWearerEmployment().getWearer().getCustomer().getID();
				for (Long uiID : pdUniqueItemLoss.getUniqueItemsOfWearerInventory(trans, wiID.longValue())) {
					pdUniqueItem.updateColumn(trans, "UNIQUEITEM", "CUSTOMEROWNED", uiID.longValue(), Boolean.TRUE);
					pdUniqueItem.updateColumn(trans, "UNIQUEITEM", "RELATEDCUSTOMER_ID", uiID.longValue(), Long.valueOf(customerID), java.sql.Types.NUMERIC);
					UniqueItem ui = scanService.getUniqueItemOnTrans(trans, uiID.longValue());
					Scan scan = ui.makeScan(getSession().toUserSession(), transactionTypeID);
					scan.setScanTimestamp(now);
					scan.setCustomerOwned(true);
					pdScan.create(trans, scan);
				}
				proxyPL.incrementBar();
			}
			trans.commit();
			// The last unit is counted after the commit, so the bar completes only once the buy
			// out is stored.
			proxyPL.incrementBar();
			proxyPL.endProcess(getSession());
		}
		catch (ProcessCancelledException e) {
			proxyPL.endProcess(getSession());
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// ------------------------------------------------------------------ issue of personal garments

	private static int toInt(Object value, int defaultValue) {
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	/**
	 * A persistent object gives its ID, a Number its value, anything else the default.
	 */
	private static long toLong(Object value, long defaultValue) {
		if (value instanceof PersistentObject) {
			return ((PersistentObject) value).getID();
		}
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	private ScanService.IssueRequest newIssueRequest(long deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID, boolean codeUniquely,
			long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate,
			boolean customerRelated, boolean issueFromStock, String primaryIdCode, long quantity, ArrayList confirmModifications, ArrayList confirmEmblems,
			long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate,
			String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList uiFlagMissingModifications,
			String secondaryIDCode, long stopID) {
		// Gathers the arguments shared by the personal issue entry points: dates become
		// java.sql.Date, startRentFrom (an Object from the client) becomes an int, 0 when it is
		// not a Number, and quantity is narrowed to int.
		ScanService.IssueRequest r = new ScanService.IssueRequest();
		r.deliveryDate = ABSUtil.fromLongToDate(deliveryDate);
		r.routeID = routeID;
		r.wearerInventoryID = wearerInventoryID;
		r.processBusinessUnitID = processBusinessUnitID;
		r.codeUniquely = codeUniquely;
		r.reasonCodeID = reasonCodeID;
		r.requiredGradeID = requiredGradeID;
		r.qualityGradeID = qualityGradeID;
		r.startRentFrom = toInt(startRentFrom, 0);
		r.startDateRent = ABSUtil.fromLongToDate(startDateRent);
		r.endDateRent = ABSUtil.fromLongToDate(endDateRent);
		r.flagStartDate = ABSUtil.fromLongToDate(flagStartDate);
		r.customerRelated = customerRelated;
		r.issueFromStock = issueFromStock;
		r.primaryIdCode = primaryIdCode;
		r.quantity = (int) quantity;
		r.modifications = confirmModifications;
		r.emblems = confirmEmblems;
		r.codeLabelLayoutID = codeLabelLayoutID;
		r.nameLabelLayoutID = nameLabelLayoutID;
		r.issueAsLeaseItem = issueAsLeaseItem;
		r.replacementPrice = replacementPrice;
		r.putMissingFlag = putMissingFlag;
		r.missingFlagDate = ABSUtil.fromLongToDate(missingFlagDate);
		r.missingFlagRemark = missingFlagRemark;
		r.substituteProduct = substituteProduct;
		r.substituteSize = substituteSize;
		r.uiFlagMissingModifications = uiFlagMissingModifications;
		r.secondaryIDCode = secondaryIDCode;
		r.stopID = stopID;
		return r;
	}

	/**
	 * One transaction per issue request, committed after ScanService's issue returns.
	 */
	private ArrayList issue(ScanService.IssueRequest request) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = scanService.issueNonPoolItem(trans, request);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Issues new garments (not from stock) to the wearer inventory; gives the IDs and label print
	 * queues.
	 */
	@Override
	public ArrayList issueNonPoolItemDirect(long deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID,
			long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate, boolean itemFreeOfCharge,
			boolean itemWillBeSold, boolean customerRelated, boolean issueFromStock, String primaryIdCode, long quantity, ArrayList confirmModifications,
			ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag,
			long missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList stockReservations,
			boolean issueDirectSubstituteAsFromStock, ArrayList uiFlagMissingModifications, long wearerEmploymentID, long customerID, long productListPerCustomerID,
			String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty) throws ServerArchipelException {
		// issueFromStock is set when either flag is true; direct issue and the wearer employment,
		// customer and contract line are then added.
		ScanService.IssueRequest r = newIssueRequest(deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, codeUniquely, reasonCodeID, requiredGradeID,
				qualityGradeID, startRentFrom, startDateRent, endDateRent, flagStartDate, customerRelated, issueFromStock || issueDirectSubstituteAsFromStock,
				primaryIdCode, quantity, confirmModifications, confirmEmblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem, replacementPrice,
				putMissingFlag, missingFlagDate, missingFlagRemark, substituteProduct, substituteSize, uiFlagMissingModifications, secondaryIDCode, stopID);
		r.issueDirect = true;
		r.itemFreeOfCharge = itemFreeOfCharge;
		r.itemWillBeSold = itemWillBeSold;
		r.wearerEmploymentID = wearerEmploymentID;
		r.customerID = customerID;
		r.productListPerCustomerID = productListPerCustomerID;
		r.dtoPhaseInQty = dtoPhaseInQty;
		return issue(r);
	}

	/**
	 * Issues garments from stock (unique stock when asked) to the wearer inventory.
	 */
	@Override
	public ArrayList issueNonPoolItemFromStock(long deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID, boolean codeUniquely, long reasonCodeID,
			long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent, long endDateRent, long flagStartDate, boolean itemFreeOfCharge,
			boolean itemWillBeSold, boolean customerRelated, boolean issueFromStock, boolean fromUniqueStock, ArrayList stockType, String primaryIdCode,
			long quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, ArrayList stockReservations,
			boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark,
			SubstituteProduct substituteProduct, SubstituteSize substituteSize, boolean updateUniqueItemProductSize, boolean issueDirectSubstituteAsFromStock,
			ArrayList uiFlagMissingModifications, long wearerEmploymentID, long customerID, long productListPerCustomerID, long stopID, DTONumber2 dtoPhaseInQty,
			String secondaryIDCode) throws ServerArchipelException {
		// From stock is fixed to true here, whatever issueFromStock says.
		ScanService.IssueRequest r = newIssueRequest(deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, codeUniquely, reasonCodeID, requiredGradeID,
				qualityGradeID, startRentFrom, startDateRent, endDateRent, flagStartDate, customerRelated, true, primaryIdCode, quantity, confirmModifications,
				confirmEmblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark,
				substituteProduct, substituteSize, uiFlagMissingModifications, secondaryIDCode, stopID);
		r.fromUniqueStock = fromUniqueStock;
		r.itemFreeOfCharge = itemFreeOfCharge;
		r.stockReservations = stockReservations;
		r.itemWillBeSold = itemWillBeSold;
		r.updateUniqueItemProductSize = updateUniqueItemProductSize;
		r.wearerEmploymentID = wearerEmploymentID;
		r.customerID = customerID;
		r.productListPerCustomerID = productListPerCustomerID;
		r.dtoPhaseInQty = dtoPhaseInQty;
		return issue(r);
	}

	/**
	 * Issues new garments (not from stock) on the work order line.
	 */
	@Override
	public ArrayList issueNonPoolItemDirectWO(long deliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, Object workOrderID, long wearerEmploymentID,
			long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent,
			long endDateRent, long flagStartDate, boolean startDateShown, boolean endDateShown, boolean customerRelated, boolean issueFromStock, String primaryIdCode,
			int quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO,
			boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark,
			SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList stockReservations, boolean issueDirectSubstituteAsFromStock,
			long uniqueItemToBeReplacedId, ArrayList uiFlagMissingModifications, int optionSelected, Object pickListID, long pickListOriginID, String secondaryIDCode,
			long stopID, DTONumber2 dtoPhaseInQty, Object referenceImmediateIssue) throws ServerArchipelException {
		ScanService.IssueRequest r = newIssueRequest(deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, codeUniquely, reasonCodeID, requiredGradeID,
				qualityGradeID, startRentFrom, startDateRent, endDateRent, flagStartDate, customerRelated, issueFromStock || issueDirectSubstituteAsFromStock,
				primaryIdCode, quantity, confirmModifications, confirmEmblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem, replacementPrice,
				putMissingFlag, missingFlagDate, missingFlagRemark, substituteProduct, substituteSize, uiFlagMissingModifications, secondaryIDCode, stopID);
		r.issueDirect = true;
		// workOrderID may be an object or a number; anything else becomes -1.
		r.workOrderID = toLong(workOrderID, -1);
		r.workOrderLineID = workOrderLineID;
		r.wearerEmploymentID = wearerEmploymentID;
		r.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO;
		r.uniqueItemToBeReplacedID = uniqueItemToBeReplacedId;
		r.optionSelected = optionSelected;
		r.dtoPhaseInQty = dtoPhaseInQty;
		return issue(r);
	}

	/**
	 * Issues garments from stock on the work order line.
	 */
	@Override
	public ArrayList issueNonPoolItemFromStockWO(long deliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, Object workOrderID, long wearerEmploymentID,
			long processBusinessUnitID, boolean codeUniquely, long reasonCodeID, long requiredGradeID, long qualityGradeID, Object startRentFrom, long startDateRent,
			long endDateRent, long flagStartDate, boolean startDateShown, boolean endDateShown, boolean customerRelated, boolean issueFromStock, boolean fromUniqueStock,
			ArrayList stockType, String primaryIdCode, int quantity, ArrayList confirmModifications, ArrayList confirmEmblems, long codeLabelLayoutID,
			long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag,
			long missingFlagDate, String missingFlagRemark, SubstituteProduct substituteProduct, SubstituteSize substituteSize, ArrayList stockReservations,
			boolean updateUniqueItemProductSize, boolean issueDirectSubstituteAsFromStock, int quantDirect, long uniqueItemToBeReplacedId,
			ArrayList uiFlagMissingModifications, int optionSelected, Object pickListID, long pickListOriginID, DTONumber2 dtoPhaseInQty, String secondaryIDCode,
			long stopID, boolean isWorkOrderLineLinkedToPickList, long purchaseOrderLineID, PickListLine pickListLine, int reference, Object referenceImmediateIssue)
			throws ServerArchipelException {
		ScanService.IssueRequest r = newIssueRequest(deliveryDate, routeID, wearerInventoryID, processBusinessUnitID, codeUniquely, reasonCodeID, requiredGradeID,
				qualityGradeID, startRentFrom, startDateRent, endDateRent, flagStartDate, customerRelated, true, primaryIdCode, quantity, confirmModifications,
				confirmEmblems, codeLabelLayoutID, nameLabelLayoutID, issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark,
				substituteProduct, substituteSize, uiFlagMissingModifications, secondaryIDCode, stopID);
		r.fromUniqueStock = fromUniqueStock;
		r.workOrderID = toLong(workOrderID, -1);
		r.stockReservations = stockReservations;
		r.workOrderLineID = workOrderLineID;
		r.wearerEmploymentID = wearerEmploymentID;
		r.calledFromReceiveItemsFromPO = calledFromReceiveItemsFromPO;
		r.updateUniqueItemProductSize = updateUniqueItemProductSize;
		r.uniqueItemToBeReplacedID = uniqueItemToBeReplacedId;
		r.optionSelected = optionSelected;
		r.dtoPhaseInQty = dtoPhaseInQty;
		// A purchase order line is attached only for an ID above 0.
		if (purchaseOrderLineID > 0) {
			r.purchaseOrderLine = new PurchaseOrderLine(purchaseOrderLineID);
		}
		return issue(r);
	}

	// ------------------------------------------------------------------ issue of pool garments, multi-read issue, shipment lists

	/**
	 * Issues pool garments on the work order line: the scanned garment, or the quantity (with
	 * generated ID codes); gives the status of the work order and the label print queues.
	 */
	@Override
	public ArrayList issuePoolItem(boolean isUniqueItem, boolean isDirectIssue, boolean generateIDCodes, int quantity, long workOrderID, long workOrderLineID,
			long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID,
			String idCode, long codeLabelLayoutID, long nameLabelLayoutID, ArrayList emblemTemplateLines, long endDateFullRent, boolean customerOwned,
			boolean customerRelated, long uniqueItemID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, boolean itemWillBeSold, ArrayList stockReservations, int quantityDirect,
			boolean fromUniqueStock, long pickListID, long pickListOriginID, boolean isWorkOrderLineLinkedToPickList, PickListLine pickListLine, int reference,
			long purchaseOrderLineID, Object distributionPoint, Object referenceImmediateIssue, int chipItemsOption) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A printer is looked up only for a layout ID above 0; otherwise -1.
			long codeLabelPrinterID = codeLabelLayoutID > 0 ? scanService.getConfiguredLabelPrinterID(trans, codeLabelLayoutID) : -1;
			long nameLabelPrinterID = nameLabelLayoutID > 0 ? scanService.getConfiguredLabelPrinterID(trans, nameLabelLayoutID) : -1;
			PurchaseOrderLine pol = purchaseOrderLineID > 0 ? new PurchaseOrderLine(purchaseOrderLineID) : null;
			WorkOrderLine wol = workOrderLineID > 0 ? new WorkOrderLine(workOrderLineID) : null;
			// a new garment takes an ID code that no garment has, whether or not its line is coded uniquely (as processIDCodes checks the codes read)
			if ((isDirectIssue || !fromUniqueStock) && !generateIDCodes && uniqueItemID <= 0
					&& scanService.uniqueItemExists(trans, idCode, getSession().getCurrentBusinessUnit().getID(), false)) {
				String msg = getResourceBundle().getString("IDCodeAlreadyExists") + " " + idCode;
				throw new ServerArchipelException(msg, msg);
			}
			// Generated codes issue max(1, quantity) garments, e.g. quantity 3 gives 3 and 0 gives
			// 1; a scanned code issues one.
			int count = generateIDCodes ? Math.max(1, quantity) : 1;
			ArrayList result = new ArrayList();
			for (int i = 0; i < count; i++) {
				// With generated codes, a new code is drawn for each garment inside the loop.
				ArrayList issued = getScanProcedures(trans).issuePoolItem(trans, isUniqueItem, isDirectIssue, workOrderID, customerID, productID, sizeDefinitionID,
					finishingMethodID, reasonCodeID, requestedQualityGradeID, issuedQualityGradeID, generateIDCodes ? scanService.generateIdCode(trans, 1) : idCode, codeLabelLayoutID,
					nameLabelLayoutID, emblemTemplateLines, ABSUtil.fromLongToDate(endDateFullRent), customerOwned, customerRelated,
					getSession().getCurrentBusinessUnit(), calledFromReceiveItemsFromPO ? null : pdProduct.getSupplierInfo(trans, productID),
					codeLabelPrinterID, nameLabelPrinterID, uniqueItemID, calledFromReceiveItemsFromPO, pol, issueAsLeaseItem, replacementPrice, putMissingFlag, ABSUtil.fromLongToDate(missingFlagDate),
					missingFlagRemark, quantity, wol, distributionPoint instanceof DistributionPoint ? (DistributionPoint) distributionPoint : null,
					itemWillBeSold);
				// the procedure answers the garment first, then its print queue
				result.addAll(issued.subList(1, issued.size()));
			}
			// garments issued from non-unique stock leave the stock of the reservations the screen chose
			if (!isDirectIssue && !fromUniqueStock && stockReservations != null) {
				ScanService.IssueRequest r = new ScanService.IssueRequest();
				r.stockReservations = stockReservations;
				r.reasonCodeID = reasonCodeID;
				r.workOrderID = workOrderID;
				r.workOrderLineID = workOrderLineID;
				scanService.takeFromNonUniqueStock(trans, r);
			}
			// the garments fill the work order line; the work order's status leads the answer, as the issue screens read it
			long statusID = -1L;
			// The line's filled quantity grows by count.
			if (workOrderLineID > 0 && workOrderID > 0) {
				pdWorkOrderLine.updateQuantityFilledAndCompletionDate(trans, workOrderLineID, count);
				WorkOrderLine line = new WorkOrderLine(workOrderLineID);
				pdWorkOrderLine.loadInfo(trans, line);
				// Reservations go once filled plus cancelled reach ordered, e.g. 4 filled + 1
				// cancelled of 5 ordered.
				if (line.getQuantityFilled() + line.getQuantityCancelled() >= line.getQuantityOrdered())
					pdWorkOrderLine.removeWorkOrderlineReservationsForWOL(trans, workOrderLineID);
				statusID = pdWorkOrder.updateWorkOrderStatus(trans, workOrderID);
			}
			// The status leads the answer at index 0, -1 when no work order line was updated.
			result.add(0, Long.valueOf(statusID));
			trans.commit();
			return result;
		}
		catch (ServerArchipelException e) {
			// A ServerArchipelException is passed on unchanged; any other exception goes to the
			// handler and the method gives null.
			throw e;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The ID codes read by the multi-read for the pool issue of the work order line: each is
	 * checked (a direct issue takes new codes, an issue from unique stock garments of the stock)
	 * and, when asked, the valid ones are issued one by one.
	 */
	@Override
	public ArrayList processIDCodes(long customerID, long workOrderID, long workOrderLineID, long productID, long sizeDefinitionID, long finishingMethodID,
			long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, Object emblemTemplateLines, long endDateFullRent, boolean itemWillBeSold,
			boolean customerOwned, boolean customerRelated, ArrayList idCodes, boolean isDirectIssue, boolean isUniqueStock, boolean validate, boolean process,
			PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long businessUnitID = getSession().getCurrentBusinessUnit().getID();
			ArrayList validated = new ArrayList();
			for (Object o : idCodes) {
				String idCode = (String) o;
				MultiReadDirectIssuePoolBatchContents line = new MultiReadDirectIssuePoolBatchContents();
				line.setIDCode(idCode);
				long uniqueItemID = -1;
				// A direct issue or an issue from non-unique stock needs a code that no garment
				// has; an issue from unique stock needs a pool garment on stock.
				if (isDirectIssue || !isUniqueStock) {
					line.setValidatedOK(!scanService.uniqueItemExists(trans, idCode, businessUnitID, false));
					if (!line.isValidatedOK()) {
						line.setErrorMessage("IDCodeAlreadyExists");
					}
				} else {
					UniqueItem ui = getScanProcedures(trans).getUniqueItemByIDCode(trans, businessUnitID, idCode, true);
					boolean onStock = ui != null && ui.getPoolItem() == 1 && ui.getStatus() != null
							&& ui.getStatus().getID() == AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale());
					line.setValidatedOK(onStock);
					if (!onStock) {
						line.setErrorMessage(ui == null ? "IDCodeNotFound" : "IDCodeNotOnStock");
					} else {
						uniqueItemID = ui.getID();
					}
				}
				if (process && line.isValidatedOK()) {
					getScanProcedures(trans).issuePoolItem(trans, true, isDirectIssue, workOrderID, customerID, productID, sizeDefinitionID, finishingMethodID,
							reasonCodeID, requestedQualityGradeID, issuedQualityGradeID, idCode, -1, -1,
							emblemTemplateLines instanceof ArrayList ? (ArrayList) emblemTemplateLines : null, ABSUtil.fromLongToDate(endDateFullRent),
							customerOwned, customerRelated, getSession().getCurrentBusinessUnit(),
							purchaseOrderLine != null ? null : pdProduct.getSupplierInfo(trans, productID), -1, -1, uniqueItemID, purchaseOrderLine != null,
							purchaseOrderLine, false, 0d, false, null, null, 1, workOrderLineID > 0 ? new WorkOrderLine(workOrderLineID) : null, null, itemWillBeSold);
				}
				validated.add(line);
			}
			// With process false nothing is issued and nothing committed, so a validation run
			// leaves no trace.
			if (process) {
				trans.commit();
			}
			return validated;
		}
		catch (ServerArchipelException e) {
			throw e;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The ID codes read by the multi-read for the issue from stock of personal garments on the
	 * work order line: each must be a garment on stock of the line's product and size; when asked,
	 * the valid ones are issued to the wearer inventory of the line.
	 */
	@Override
	public ArrayList processIDCodesIssueFromStock(ArrayList idCodes, long workOrderLineID, long workOrderID, long businessUnitID, long reasonCodeID,
			long issuedQualityGradeID, long requiredQualityGradeID, boolean customerRelated, int startRentFrom, boolean issueAsLeaseItem, Object startDateRent,
			Object endDateRent, boolean putMissingFlag, long codeLabelLayoutID, long nameLabelLayoutID, Object emblems, int optionSelected, Customer customer,
			int workOrderOrigin, boolean validate, boolean process) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
			pdWorkOrderLine.load(trans, wol);
			long wearerInventoryID = pdUniqueItemLoss.getWearerInventoryForWorkOrderLine(trans, workOrderLineID);
			long stockStatusID = AppServer.getInstance().getStatusID("UI", "10", getSession().getLocale());
			ArrayList validated = new ArrayList();
			for (Object o : idCodes) {
				String idCode = (String) o;
				MultiReadDirectIssuePoolBatchContents line = new MultiReadDirectIssuePoolBatchContents();
				line.setIDCode(idCode);
				UniqueItem ui = getScanProcedures(trans).getUniqueItemByIDCode(trans, businessUnitID, idCode, true);
				// The garment must be on stock with the line's product; the size must match only
				// when the line has one.
				boolean ok = ui != null && ui.getStatus() != null && ui.getStatus().getID() == stockStatusID && ui.getProduct() != null
						&& wol.getProduct() != null && ui.getProduct().getID() == wol.getProduct().getID()
						&& (wol.getSizeDefinition() == null || (ui.getSizeDefinition() != null && ui.getSizeDefinition().getID() == wol.getSizeDefinition().getID()));
				// A valid garment is refused when the line has no wearer inventory.
				if (ok && wearerInventoryID <= 0) {
					ok = false;
					line.setErrorMessage("NoWearerInventory");
				} else if (!ok) {
					line.setErrorMessage(ui == null ? "IDCodeNotFound" : "IDCodeNotForThisLine");
				}
				line.setValidatedOK(ok);
				if (process && ok) {
					ScanService.IssueRequest r = new ScanService.IssueRequest();
					r.issueDirect = false;
					r.issueFromStock = true;
					r.fromUniqueStock = true;
					r.codeUniquely = true;
					r.workOrderID = workOrderID;
					r.workOrderLineID = workOrderLineID;
					r.wearerInventoryID = wearerInventoryID;
					r.processBusinessUnitID = businessUnitID;
					r.reasonCodeID = reasonCodeID;
					r.qualityGradeID = issuedQualityGradeID;
					r.requiredGradeID = requiredQualityGradeID;
					r.customerRelated = customerRelated;
					r.startRentFrom = startRentFrom;
					// Dates arrive as objects; anything that is not a java.util.Date gives null.
					r.startDateRent = startDateRent instanceof java.util.Date ? new java.sql.Date(((java.util.Date) startDateRent).getTime()) : null;
					r.endDateRent = endDateRent instanceof java.util.Date ? new java.sql.Date(((java.util.Date) endDateRent).getTime()) : null;
					r.issueAsLeaseItem = issueAsLeaseItem;
					r.putMissingFlag = putMissingFlag;
					r.codeLabelLayoutID = codeLabelLayoutID;
					r.nameLabelLayoutID = nameLabelLayoutID;
					r.emblems = emblems instanceof ArrayList ? (ArrayList) emblems : null;
					r.optionSelected = optionSelected;
					r.customerID = customer != null ? customer.getID() : -1;
					r.primaryIdCode = idCode;
					r.quantity = 1;
					scanService.issueNonPoolItem(trans, r);
				}
				validated.add(line);
			}
			// As in processIDCodes, a validation run without process commits nothing.
			if (process) {
				trans.commit();
			}
			return validated;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The packing notes of a shipment list: made from the delivery scans of the shipment list's
	 * work orders the way the delivery notes are made from delivery scans; gives the errors.
	 */
	@Override
	public ArrayList generatePackingNoteFromShipmentList(CallbackObject callbackObject, long employeeID, ArrayList routeControls, ArrayList customers,
			ArrayList departments, ArrayList distributionPoints, long deliveryDate, long processingPlantDepartmentId, ArrayList deliveryScans, Object batchJobContent,
			String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, Object customerDeliveryPoints,
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, long deliveryScansReferenceDate,
			HashMap deliveryPointsPerCustomerAndRouteControlId, ArrayList woIDs, ArrayList shipmentListLineIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// dialogCode "BatchDeliveryNote" (case ignored) turns on the batch delivery note mode;
			// a batchJobContent or customerDeliveryPoints of the wrong type becomes null.
			boolean fromBatchDeliveryNote = "BatchDeliveryNote".equalsIgnoreCase(dialogCode);
			ArrayList errors = deliveryService.generateDeliveryNotesFromDeliveryScans(trans, callbackObject, employeeID, routeControls, customers, departments,
					distributionPoints, ABSUtil.fromLongToDate(deliveryDate), processingPlantDepartmentId, deliveryScans,
					batchJobContent instanceof BatchJobContent ? (BatchJobContent) batchJobContent : null, fromBatchDeliveryNote, false,
					processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId,
					customerDeliveryPoints instanceof HashMap ? (HashMap) customerDeliveryPoints : null, deliveryDateSelectionMode, finalizePackingNotes,
					plantDepartmentSelection, ABSUtil.fromLongToDate(deliveryScansReferenceDate), deliveryPointsPerCustomerAndRouteControlId, 1);
			trans.commit();
			return errors;
		}
		catch (ServerArchipelException e) {
			throw e;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
