package obvatia.bl.scan;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import obvatia.bl.GenericManager;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.pwb.Batch;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDResidualValueHistory;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerRagReason;
import obvatia.dal.scan.IPDMultiReadScanBatchContents;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDTreatmentScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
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

	private transient ScanService scanService;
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

	@Override
	public boolean attachMaxXXWashesFlag(long uiID, int inscanOrUpdateFromMulti) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			boolean result = scanProcedures.attachMaxXXWashesFlag(uiID, inscanOrUpdateFromMulti);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.calculateResidualValueActualWeeksInUse(trans, rvs, ui, replacementPrice, rvh, loadResidualValueHistory);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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
			if (treatmentScanID <= 0) {
				return null;
			}
			TreatmentScan treatmentScan = new TreatmentScan(treatmentScanID);
			pdTreatmentScan.load(trans, treatmentScan);
			return treatmentScan;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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
			pdWearerInventory.load(trans, wi);
			return pdWorkOrder.getAllWorkOrdersForMoveUniqueItems(trans, destEmploymentID, wi.getProduct().getID(), wi.getSizeDefinition().getID(), destFinMethodID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAndRefreshUniqueItemFlagsPerDialog(long uiID, int scanType) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getAndRefreshUniqueItemFlagsPerDialog(uiID, scanType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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
			return pdBagTag.getBagTagScanInfo(trans, pInput);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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

	@Override
	public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getFlagSoundsForDialog(trans, scantype);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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

	@Override
	public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getShowFlagsPerDialog(scanType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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

	@Override
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getUniqueItemFromUniqueStock(trans, IDCode, customerID, billToCustomerID, masterAccountID, commonCustomerID, otherCustomerID, checkRag, isSales);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getUniqueItemInfoForScan(trans, IDCode, scanType);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode, int scanType, long pickListID, long customerID) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			return scanProcedures.getUniqueItemInfoForScan(trans, IDCode, scanType, pickListID, customerID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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

	@Override
	public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			ArrayList result = scanProcedures.processOutScanBundleOnDeliveryNote(trans, customerID, pnl, statusChanged);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, long treatmentDate) throws ServerArchipelException, ScanException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			scanProcedures.processTreatmentScan(trans, uiID, accept, scanFlags, registeredTreatments, batchNumber, ABSUtil.fromLongToDate(treatmentDate));
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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

	@Override
	public void returnToStockUniqueItem(UniqueItem uniqueitem, SizeDefinition prevSize, double enteredPercentage, double calculatedPercentage, int normLifeTime, QualityGrade prevQuality, ArrayList scanFlags, boolean createWearerGarmBudgetTrans, ProductListPerCustomer plpc, int action, long replacementWorkOrderID, int residualValueHistoryTransactionType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			scanProcedures.returnToStockUniqueItem(trans, uniqueitem, prevSize, enteredPercentage, calculatedPercentage, normLifeTime, prevQuality, scanFlags, createWearerGarmBudgetTrans, plpc, action, replacementWorkOrderID, residualValueHistoryTransactionType);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void storeWashCycleNumber(long batchID, String washCycleNumber) throws ServerArchipelException, SQLException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdCleanroomBatch.storeWashCycleNumber(trans, batchID, washCycleNumber);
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			String result = pdBatchJobContent.useAtAnotherWorkstation(trans, id);
			trans.commit();
			return result;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			ArrayList result = scanProcedures.processScan(trans, uiID, scanFlags, scanType, accept, cleanroomBatchNumber, ABSUtil.fromLongToDate(inscanDate), qualityTestType_ID, pickListID, -1, -1, ABSUtil.fromLongToDate(outscanDate), outgoingRouteID, ABSUtil.fromLongToDate(outgoingRouteDate), outgoingStopID, cleanroomBatch, customerContainer, productWeight);
			trans.commit();
			return result;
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
		ragNonUniqueItem(nonUniqueItems, productID, sizeID, customerID, customerDefBUID, wearerEmploymentID, distributionPointID, calculatedPercentage, enteredPercentage, reasonCode, ragReason, customerRelated, normLifeTime, emblems, createWearerGarmBudgetTrans, action);
	}

	@Override
	public void returnToStockNonUniqueItem(ArrayList nonUniqueItems, long productID, long sizeID, long customerID, long customerDefBUID, long wearerEmploymentID, long distributionPointID, double calculatedPercentage, double enteredPercentage, ReasonCode reasonCode, long qualityID, boolean customerRelated, int normLifeTime, long stockRoomID, ArrayList locations, ArrayList emblems, boolean createWearerGarmBudgetTrans, int action) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
		returnToStockNonUniqueItem(nonUniqueItems, productID, sizeID, customerID, customerDefBUID, wearerEmploymentID, distributionPointID, calculatedPercentage, enteredPercentage, reasonCode, qualityID, customerRelated, normLifeTime, stockRoomID, locations, emblems, createWearerGarmBudgetTrans, action);
	}

	@Override
	public boolean uniqueItemExists(String idCode, long businessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			return pdCleanroomBatch.getMaxBatchNumber(trans) + 1;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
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
			return pdCleanroomBatch.getCleanroomBatchContent(trans, batch.getID()).size();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public Collection getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCleanroomBatch.getCollection(trans, sc);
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
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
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
			return pdCustomerRagReason.getCollection(trans, sc);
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
			scanService.updateUniqueItemAndStockInfo(trans, uniqueItem);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
