package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.delivery.Status;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseRequisition;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReasonCodeDialogs;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The garment manager: the server side of the client's garment screens (wearers and their
 * employments and inventory, work orders and sales orders, purchase orders and requisitions,
 * reason codes, flags). Each method takes a transaction from the session, runs the persistence
 * delegates or the garment service on it, commits when it changes data, and releases the
 * transaction in finally.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class GarmentMgr extends GenericManager implements IGarmentMgr {

	private transient IPDOrderPriority pdOrderPriority;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private transient IPDPurchaseOrderLine pdPurchaseOrderLine;
	private transient IPDPurchaseRequisition pdPurchaseRequisition;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDReasonCodeDialogs pdReasonCodeDialogs;
	private transient IPDUniqueItemFlag pdUniqueItemFlag;
	private transient IPDWearer pdWearer;
	private transient IPDWearerEmployment pdWearerEmployment;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDWorkOrderLine pdWorkOrderLine;

	public void addReasonCodeDialogs(ReasonCodeDialogs reasonCodeDialogs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long addWorkOrder(WorkOrder workOrder) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long result = pdWorkOrder.create(trans, workOrder);
			trans.commit();
			return result;
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.approvePurchaseOrder(trans, purchaseOrderHeader);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList checkIfExistsPOLWithoutTaxCodes(ArrayList purchaseOrderHeaderList) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = pdPurchaseOrderHeader.checkIfExistsPOLWithoutTaxCodes(trans, purchaseOrderHeaderList);
			trans.commit();
			return result;
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void checksForPhaseInProductsThatAreNotGarments(long pcID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.checksForPhaseInProductsThatAreNotGarments(trans, pcID);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.countWorkOrdersOnWearer(trans, wearerID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void deletePurchaseOrderLine(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPurchaseOrderLine.remove(trans, id);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void deleteWearerEmployment(long idRemoved) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.deleteWearerEmployment(trans, idRemoved);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void deleteWorkOrder(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.remove(trans, id);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean existsAutomaticFlagForUnique(int int0, long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemFlag.existsAutomaticFlagForUnique(trans, int0, uniqueItemID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean existsOpenWorkOrders(long iD, long iD1, long iD2, long iD3) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.existsOpenWorkOrders(trans, iD, iD1, iD2, iD3);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long existsPOL(PurchaseOrderLine currentPOL) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.existsPOL(trans, currentPOL);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public PersistentObject findSalesEmployee(long salesEmployeeID, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int salesEmployeeNo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.findSalesEmployee(trans, salesEmployeeID, customerID, productID, sizeDefinitionID, finishingMethodID, salesEmployeeNo);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getAllOrdersToPrintForRouteStatusControls(ArrayList routeControlIDs, int orderType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getAllOrdersToPrintForRouteStatusControls(trans, routeControlIDs, orderType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getAllPurchaseOrderLines(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLine.getCollection(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Collection getAllPurchaseRequisitions(SelectionCriteria conditions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseRequisition.getAllPurchaseRequisitions(trans, conditions);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getAllWearerEmployments(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerEmployment.getCollection(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getAllWorkOrders(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getCollection(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getBackOrderQtyForWOL(long lineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.getBackOrderQtyForWOL(trans, lineID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderType0, boolean boolean1) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdOrderPriority.getDefaultPriority(trans, orderType0, boolean1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public PersistentObject getDetailedPurchaseRequisition(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseRequisition.getDetailedPurchaseRequisition(trans, id);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getFirstFreeWearerNumber(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearer.getFirstFreeWearerNumber(trans, customerID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasonCode.getFixedDeliveryAdjustCircRC(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Flag getFlagForAutomaticFlagID(long long0) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getFlagForAutomaticFlagID(trans, long0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getInfoAboutReplacementWO(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getInfoAboutReplacementWO(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getLinesBeforeCancelWorkOrder(String string0) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getLinesBeforeCancelWorkOrder(trans, string0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getMaxWearerNumber(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearer.getMaxWearerNumber(trans, customerID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getOrderedQty(long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getOrderedQty(trans, productId, sizeDefinitionId, srOrBuId, qgPriority, uiId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getOrderedQtyByReservation(long productId, long sizeDefinitionId, long stockroomId, int qualityGradePriority, long uniqueItemId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getOrderedQtyByReservation(trans, productId, sizeDefinitionId, stockroomId, qualityGradePriority, uniqueItemId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public HashMap getOrderedQtyForWearerInventory(ArrayList newWearerInventoriesValidToGenerateWorkOrder) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.getOrderedQtyForWearerInventory(trans, newWearerInventoriesValidToGenerateWorkOrder);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean getPLPCCustomerRelated(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getPLPCCustomerRelated(trans, customerID, productID, sizeID, finishingMethodID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ProductConversionSize getProductConversionForIssueSubstitute(long crtWorkOrderLineID, int int1) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductConversion.getProductConversionForIssueSubstitute(trans, crtWorkOrderLineID, int1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ProductConversion getProductConversionForMoveWearer(long iD, long iD1, int int2, boolean boolean3) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductConversion.getProductConversionForMoveWearer(trans, iD, iD1, int2, boolean3);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ProductConversion getProductConversionWO(long customerID, long prod_id, long workorder_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductConversion.getProductConversionWO(trans, customerID, prod_id, workorder_id);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public QualityGrade getQualityGradeForPriority(int int0) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getQualityGradeForPriority(trans, int0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getQuantityFilledForWO(ArrayList woIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getQuantityFilledForWO(trans, woIDs);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public double getSalesOrderLinesEmblemTotalAmount(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getSalesOrderLinesEmblemTotalAmount(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public double getSalesOrderLinesTotalAmount(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getSalesOrderLinesTotalAmount(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public double getSalesOrderLinesTotalDiscount(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getSalesOrderLinesTotalDiscount(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public double getSalesOrderLinesWeight(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getSalesOrderLinesWeight(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Date getStartDateForUniqueItemAutomaticFlag(int int0, long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemFlag.getStartDateForUniqueItemAutomaticFlag(trans, int0, uniqueItemID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getWOSplitPerWorkOrder(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getWOSplitPerWorkOrder(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WearerEmployment getWearerEmployment(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerEmployment obj = new WearerEmployment(id);
			pdWearerEmployment.load(trans, obj);
			return obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WearerInventory getWearerInvMinInfoToIssue(long wearerEmploymentID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getWearerInvMinInfoToIssue(trans, wearerEmploymentID, productID, sizeDefinitionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WearerInventory getWearerInventory(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerInventory obj = new WearerInventory(id);
			pdWearerInventory.load(trans, obj);
			return obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WearerInventory getWearerInventory(long wearerEmploymentID, long productID, long crtWoSizeDefinitionID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.getWearerInventory(trans, wearerEmploymentID, productID, crtWoSizeDefinitionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getWearerInventoryID(long weID, long productID, long sizeDefinitionID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.getWearerInventoryID(trans, weID, productID, sizeDefinitionID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WorkOrder getWorkOrder(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrder obj = new WorkOrder(id);
			pdWorkOrder.load(trans, obj);
			return obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WorkOrderLine getWorkOrderLine(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrderLine obj = new WorkOrderLine(id);
			pdWorkOrderLine.load(trans, obj);
			return obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public long getWorkOrderNeededDate(long crtWorkOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return ABSUtil.fromDateToLong(pdWorkOrder.getWorkOrderNeededDate(trans, crtWorkOrderLineID));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0L;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Status getWorkOrderStatus(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getWorkOrderStatus(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isSupplierInactive(long purchaseOrderHeaderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderHeader.isSupplierInactive(trans, purchaseOrderHeaderID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isWorkOrderCompletelyPicked(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.isWorkOrderCompletelyPicked(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isWorkOrderOnPicklist(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.isWorkOrderOnPicklist(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean linkedToPurchReqOrPurchOrder(long woID, long lineID, boolean boolean2, boolean boolean3, boolean boolean4) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean result = pdWorkOrderLine.linkedToPurchReqOrPurchOrder(trans, woID, lineID, boolean2, boolean3, boolean4);
			trans.commit();
			return result;
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean pickListCreatedForWorkOrder(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.pickListCreatedForWorkOrder(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void recalculateReservations(CallbackObject callbackObject, ArrayList woList, boolean boolean2, String string3) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.recalculateReservations(trans, callbackObject, woList, boolean2, string3);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateIssueAtWorkstation(WorkOrder lastWorkOrder, boolean boolean1) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.updateIssueAtWorkstation(trans, lastWorkOrder, boolean1);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateReasonCodeDialogs(ReasonCodeDialogs reasonCodeDialogs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdReasonCodeDialogs.store(trans, reasonCodeDialogs);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateWorkOrder(WorkOrder workOrder) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.store(trans, workOrder);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateWorkOrderLine(WorkOrderLine workOrderLine) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrderLine.store(trans, workOrderLine);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateWorkOrderPrinted(WorkOrder wo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.updateWorkOrderPrinted(trans, wo);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateWorkOrderStatusToCancel(long currentID, boolean boolean1) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.updateWorkOrderStatusToCancel(trans, currentID, boolean1);
			trans.commit();
		} catch (Exception ex) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
}
