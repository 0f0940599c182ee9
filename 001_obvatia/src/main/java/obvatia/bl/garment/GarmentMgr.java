/*
 * Server facade for the garment screens, registered as a Spring service behind a class-based
 * scoped proxy. Every public method follows one pattern: take a Transaction for the caller's
 * session from the TransactionManager singleton and call one or more persistence delegates, the
 * inherited garmentService or a helper built per call. A method that writes then commits, and
 * every method releases the transaction in finally. On failure, writing methods roll back and pass
 * the exception to ExceptionHandlerServer.handle. If handle returns, the method returns a neutral
 * value: null, 0, 0.0 or false. Read methods never commit. Some methods have no catch and let the
 * exception reach the client. The purchase request methods open no transaction here at all.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import obvatia.bl.GenericManager;
import java.util.List;
import java.sql.Types;
import java.sql.Timestamp;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.RemoteDataContainer;
import obvatia.util.ITableRowHelper;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.bl.session.AppServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.EmployeeFunctionAuth;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Product;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDTreatmentTypePerBU;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.garment.IPDStockroomsPerReasonCode;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDPurchaseOrderApproval;
import obvatia.dal.garment.IPDSoundConfiguration;
import obvatia.dal.garment.IPDGarmentBatchScan;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.delivery.Status;
import obvatia.callback.CallbackObject;
import obvatia.bl.POUpdateInfo;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDPurchaseOrderLineDetail;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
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
import obvatia.dal.garment.IPDBackOrderWOL;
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
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.customer.CustomerRanking;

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

	/**
	 * Persistence delegates, one per table family, used only through their interfaces; transient,
	 * so Java serialization of the manager leaves them out.
	 */
	private transient IPDLabelLayout pdLabelLayout;
	private transient IPDLocker pdLocker;
	private transient IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private transient IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
	private transient IPDWearerFunction pdWearerFunction;
	private transient IPDFlag pdFlag;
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
	private transient IPDCustomer pdCustomer;
	private transient IPDWearerEmployment pdWearerEmployment;
	private transient IPDWearerInventory pdWearerInventory;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDWorkOrderLine pdWorkOrderLine;
	private transient IPDGarmentBatchScan pdGarmentBatchScan;
	private transient IPDSoundConfiguration pdSoundConfiguration;
	private transient IPDPurchaseOrderApproval pdPurchaseOrderApproval;
	private transient IPDGarmentSalesHistory pdGarmentSalesHistory;
	private transient IPDGarmentDispenser pdGarmentDispenser;
	private transient IPDGDTransaction pdGDTransaction;
	private transient IPDPickList pdPickList;
	private transient IPDBackOrderWOL pdBackOrderWOL;
	private transient IPDEmblemTemplate pdEmblemTemplate;
	private transient IPDStockroomsPerReasonCode pdStockroomsPerReasonCode;
	private transient IPDSortBatchContents pdSortBatchContents;
	private transient IPDTreatmentTypePerBU pdTreatmentTypePerBU;
	private transient IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;
	private transient IPDProductConversionCPL pdProductConversionCPL;

	/**
	 * Creates one reason-code/dialog link; the create and the commit share the transaction, so a
	 * failure leaves no row behind.
	 */
	public void addReasonCodeDialogs(ReasonCodeDialogs reasonCodeDialogs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdReasonCodeDialogs.create(trans, reasonCodeDialogs);
			trans.commit();
		} catch (Exception ex) {
			// trans stays null when getTransaction itself fails, so there is nothing to roll back;
			// every method below guards its rollback the same way.
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(ex);
		} finally {
			// Runs after a commit, after a rollback and when an exception escapes the handler, so
			// each call hands its transaction back to the TransactionManager once.
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns the ID reported by the delegate's create, but only after the commit succeeds; after
	 * a handled failure the insert is rolled back and the caller gets 0 instead of an ID.
	 */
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

	/**
	 * The approval logic lives in garmentService; this overload applies no authorization check,
	 * while the four-argument approvePurchaseOrder checks the employee's function first and then
	 * calls the same service method.
	 */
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

	/**
	 * Approves, sends and confirms an internal purchase order (with the confirm date it carries).
	 */
	public void approveInternalPurchaseOrder(PurchaseOrderHeader purchaseOrderHeader) throws ServerArchipelException {
		// The service runs all its steps on this one transaction, so a failure in sending or
		// confirming also undoes the approval.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.approveInternalPurchaseOrder(trans, purchaseOrderHeader);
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

	/**
	 * Read-only: there is no commit or rollback, only the release; null after a handled failure.
	 */
	public PurchaseOrderHeader.UpdateInfo getPurchaseOrderUpdateInfo(long purchaseOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderHeader.getPurchaseOrderUpdateInfo(trans, purchaseOrderID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Commits and rolls back like a writing method, so anything the delegate writes during the
	 * check is kept or undone as a whole; returns the delegate's list for the given headers, or
	 * null after a handled failure.
	 */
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

	/**
	 * The service's checks for one product conversion ID run on this transaction; the commit keeps
	 * what they write, and an exception they raise undoes all of it.
	 */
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

	/**
	 * A handled failure also returns 0, the same value as a wearer without work orders.
	 */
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

	/**
	 * The deletion goes through garmentService rather than a delegate's remove, so any related
	 * rows the service clears share this transaction and roll back with it.
	 */
	public void deleteProductConversion(long productConversionId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.deleteProductConversion(trans, productConversionId);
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

	/**
	 * Removes the line by ID only; the header is neither loaded nor locked, unlike
	 * deleteWorkOrderLine, which also returns the order's update info.
	 */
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

	/**
	 * Removes one employment through the service; deleteWearerEmploymentAndWearer is the variant
	 * that also takes the wearer.
	 */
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

	/**
	 * Removes the whole order by ID in one commit; no update info comes back to the client.
	 */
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

	/**
	 * Read-only lookup; false both when no such flag exists and after a handled failure.
	 */
	public boolean existsAutomaticFlagForUnique(int automaticFlag, long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemFlag.existsAutomaticFlagForUnique(trans, automaticFlag, uniqueItemID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Looks for open orders that match employment, product, size and finishing method together;
	 * false after a handled failure.
	 */
	public boolean existsOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.existsOpenWorkOrders(trans, wearerEmploymentID, productID, sizeID, finMethID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns the service's long for the given line; 0 after a handled failure.
	 */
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

	/**
	 * Passes all six keys to the work order line delegate and returns whatever object it finds,
	 * typed only as PersistentObject; null after a handled failure.
	 */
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

	/**
	 * generateTruckLoadFromRouteStatusControl calls the same delegate method with a fixed order
	 * type and then loads each ID returned.
	 */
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

	/**
	 * Plain criteria search over purchase order lines; null after a handled failure.
	 */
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

	/**
	 * Typed list of the requisitions that match the conditions; null after a handled failure.
	 */
	public ArrayList<PurchaseRequisition> getAllPurchaseRequisitions(SelectionCriteria conditions) throws ServerArchipelException {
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

	/**
	 * No catch block: an exception from the delegate reaches the client unchanged, and only the
	 * release in finally runs. The callback object goes to the delegate together with the
	 * transaction and the criteria.
	 */
	public ArrayList getAllWearerEmploymentsForSearchField(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerEmployment.getCollectionForSearchField(pl, trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Same shape as the employment search: no catch, and the status, origin and garment-type
	 * filters go straight to the delegate.
	 */
	public ArrayList getAllWorkOrdersForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins, int typeOfGarments) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins, typeOfGarments);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * No catch, so exceptions reach the caller; the rows come back as DTOs for the sales notes
	 * grid.
	 */
	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getAllWorkordersForMaintainSalesNotes(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * No catch; both flags pass unchanged to the delegate, which applies the business unit check
	 * and the inventory loading.
	 */
	public ArrayList getAllWearersForExtendedSearch(SelectionCriteria sc, boolean checkBusinessUnitPerUserGroup, boolean loadInventories) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerEmployment.getAllWearersForExtendedSearch(trans, sc, checkBusinessUnitPerUserGroup, loadInventories);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Unlike getAllWearerEmploymentsForSearchField, failures are handled here and give null.
	 */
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

	/**
	 * Handled like getAllWearerEmployments: null after a failure.
	 */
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

	/**
	 * Back order quantity of one work order line; a handled failure gives 0, the same as no back
	 * order.
	 */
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

	/**
	 * Default priority for an order type, asked for separately for replacement orders; null after
	 * a handled failure.
	 */
	public OrderPriority getDefaultPriority(OrderPriority.OrderType orderType, boolean forReplacement) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdOrderPriority.getDefaultPriority(trans, orderType, forReplacement);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returned typed as PersistentObject; null after a handled failure.
	 */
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

	/**
	 * Asks pdWearer for the customer's first free wearer number; a handled failure returns 0.
	 */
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

	/**
	 * Takes no arguments; the delegate alone decides which reason code comes back.
	 */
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

	/**
	 * Goes through garmentService rather than pdFlag; null after a handled failure.
	 */
	public Flag getFlagForAutomaticFlagID(long autoFlagID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getFlagForAutomaticFlagID(trans, autoFlagID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * This method and the next two are read-only helpers on pdWorkOrder for one work order ID;
	 * each returns null after a handled failure.
	 */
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

	public ArrayList getReplacedItemsForWorkOrder(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getReplacedItemsForWorkOrder(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getIssuedItemsForWorkOrder(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getIssuedItemsForWorkOrder(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Issues a set of items to an existing work order. It adds or raises one line per product,
	 * size and grade group, then marks every item as issued by that order, all in one transaction.
	 */
	public void pushItemsToWorkOrder(long workOrderID, ArrayList items) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The order is loaded first because the line delegate receives the loaded order, not
			// only its ID.
			WorkOrder wo = new WorkOrder(workOrderID);
			pdWorkOrder.load(trans, wo);
			// number of items per product, size and grade
			java.util.LinkedHashMap<String, long[]> counts = new java.util.LinkedHashMap<String, long[]>();
			for (Object o : items) {
				// Each entry must be a long[]: element 0 goes to updateItemIssuedByWorkOrder
				// below, and elements 1 to 3 form the group key; another type or a shorter array
				// raises an exception that rolls everything back.
				long[] item = (long[]) o;
				// Items {501, 10, 3, 2} and {502, 10, 3, 2} share the key "10/3/2": the first puts
				// {10, 3, 2, 1}, and the second raises the count in slot 3 to 2.
				String key = item[1] + "/" + item[2] + "/" + item[3];
				long[] count = counts.get(key);
				if (count == null) {
					counts.put(key, new long[] {item[1], item[2], item[3], 1});
				} else {
					count[3]++;
				}
			}
			for (long[] count : counts.values()) {
				// One call per group, with the group's count narrowed to int as the quantity; the
				// remaining arguments are the same fixed values for every group. Three items of
				// which two share a key give two calls, with quantities 2 and 1.
				pdWorkOrderLine.createOrUpdateWOLForPushOrder(trans, wo, (int) count[3], count[0], count[1], -1, count[2], true, -1);
			}
			// A second pass, after all lines exist, records the order on each item; it runs once
			// per item, not once per group.
			for (Object o : items) {
				pdWorkOrder.updateItemIssuedByWorkOrder(trans, ((long[]) o)[0], workOrderID);
			}
			// One commit for the lines and the items together: a failure on any item also undoes
			// the line changes.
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

	/**
	 * Writes one semicolon-separated text file per work order into the export directory setting
	 * read through AppServer, and marks each order as exported; all marks commit together at the
	 * end.
	 */
	public void exportWorkOrdersToAxapta(ArrayList workOrders) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Read once for the whole list; every file goes into this directory.
			String exportDir = AppServer.getStringSettingValue("EXPDIRAXAPTA");
			for (Object o : workOrders) {
				// Each order is reloaded by ID, so the file shows the stored order and its lines
				// rather than the client's copy.
				WorkOrder wo = new WorkOrder(((WorkOrder) o).getID());
				pdWorkOrder.load(trans, wo);
				// The name is "WO" plus the order number, so order 1234 gives WO1234.txt;
				// FileWriter without the append flag replaces an existing file of that name.
				java.io.File file = new java.io.File(exportDir, "WO" + wo.getWorkOrderNumber() + ".txt");
				// try-with-resources closes, and so flushes, the writer before the order is marked
				// exported.
				try (java.io.PrintWriter out = new java.io.PrintWriter(new java.io.FileWriter(file))) {
					// header: work order, Axapta sales order, customer, needed date; then one row per line
					out.println("H;" + wo.getWorkOrderNumber() + ";" + (wo.getAxaptaVKONr() != null ? wo.getAxaptaVKONr() : "") + ";"
							+ (wo.getCustomer() != null ? String.valueOf(wo.getCustomer().getNumber()) : "") + ";"
							+ (wo.getNeededDate() != null ? wo.getNeededDate().toString() : ""));
					// Each missing header value prints as an empty field, so the field count stays
					// fixed: order 1234 of customer 55 with neither a further order reference nor
					// a needed date gives H;1234;;55;. A null line list writes the header alone.
					if (wo.getAllWorkOrderLines() != null) {
						for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
							// One row per line: L, product code, size code, ordered quantity, for
							// example L;P100;M;4, with empty fields for a missing product or size.
							out.println("L;" + (wol.getProduct() != null ? wol.getProduct().getCode() : "") + ";"
									+ (wol.getSizeDefinition() != null ? wol.getSizeDefinition().getCode() : "") + ";"
									+ wol.getQuantityOrdered());
						}
					}
				}
				// Marked on the transaction only: if a later order fails, the rollback removes
				// every mark made in this call, while the files already written stay in the
				// directory.
				pdWorkOrder.updateWorkOrderExported(trans, wo.getID());
			}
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

	/**
	 * The IDs come as one string that the delegate interprets; null after a handled failure.
	 */
	public ArrayList getLinesBeforeCancelWorkOrder(String IDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getLinesBeforeCancelWorkOrder(trans, IDs);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The delegate's maximum wearer number for the customer; 0 after a handled failure.
	 */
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

	/**
	 * All five keys pass unchanged to the delegate; getOrderedQtyByReservation below is the
	 * reservation-based variant with the same shape, and both return 0 after a handled failure.
	 */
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

	/**
	 * Takes the inventories that may generate a work order and returns the delegate's map; null
	 * after a handled failure.
	 */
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

	/**
	 * The four keys pass through to the product list delegate; false both for no match and after a
	 * handled failure.
	 */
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

	/**
	 * The three product conversion lookups pass their keys and checkDate straight to
	 * pdProductConversion and return null after a handled failure.
	 */
	public ProductConversionSize getProductConversionForIssueSubstitute(long crtWorkOrderLineID, int checkDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductConversion.getProductConversionForIssueSubstitute(trans, crtWorkOrderLineID, checkDate);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ProductConversion getProductConversionForMoveWearer(long customerID, long productID, int checkDate, boolean checkSource) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductConversion.getProductConversionForMoveWearer(trans, customerID, productID, checkDate, checkSource);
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

	/**
	 * Quality grade by priority, from garmentService; null after a handled failure.
	 */
	public QualityGrade getQualityGradeForPriority(int priority) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getQualityGradeForPriority(trans, priority);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * One delegate call for the whole ID list returns a single quantity; 0 after a handled
	 * failure.
	 */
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

	/**
	 * The sales order amounts below come from garmentService, one call each; a handled failure
	 * gives 0.0, the same as an order with no amount.
	 */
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

	/**
	 * The start date comes back as a String, as the delegate produces it; null after a handled
	 * failure.
	 */
	public String getStartDateForUniqueItemAutomaticFlag(int automaticFlagID, long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItemFlag.getStartDateForUniqueItemAutomaticFlag(trans, automaticFlagID, uniqueItemID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns the order the delegate builds by the split, after the commit; a failure rolls back
	 * the whole split and returns null.
	 */
	public WorkOrder splitWorkOrder(WorkOrder workOrder, String remark, Date neededDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrder result = pdWorkOrder.splitWorkOrder(trans, workOrder, remark, neededDate);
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

	/**
	 * No catch: an exception reaches the caller after the release.
	 */
	public ArrayList getAggregatedPurchaseRequisitions(long stockRoomID, long supplierID, int level) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseRequisition.getAggregatedPurchaseRequisitions(trans, stockRoomID, supplierID, level);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		/**
		 * No catch; returns the delegate's collection for one work order.
		 */
		public ArrayList getPurchaseOrderLinesForWorkOrder(long workOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderHeader.getWorkOrderCollection(trans, workOrderID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		public void sendPurchaseOrders(ArrayList purchaseOrders, boolean isResend, String exportPath) throws ServerArchipelException {
		// A null or empty list returns before any transaction is taken.
		if (purchaseOrders == null || purchaseOrders.isEmpty()) {
			return;
		}
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The second argument is passed as null; isResend and the export path go to the
			// service unchanged.
			garmentService.sendPurchaseOrdersByFile(trans, null, purchaseOrders, isResend, exportPath);
			// No catch: a failure skips this commit and propagates to the caller, while finally
			// still releases the transaction.
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		/**
		 * No catch; the back order record of one work order line comes straight from
		 * pdBackOrderWOL.
		 */
		public BackOrderWOL getBackOrderWOL(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBackOrderWOL.getBackOrderWOL(trans, workOrderLineID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Split records of one work order; null after a handled failure.
	 */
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

	/**
	 * The object built from the ID is filled in place by load and returned as it is; the
	 * single-object getters below follow the same pattern.
	 */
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

	/**
	 * Minimal inventory data for issuing, by employment, product and size, through garmentService.
	 */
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

	/**
	 * Single inventory by ID, loaded into the object built from it.
	 */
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

	/**
	 * Overload that looks the inventory up by employment, product and size rather than by
	 * inventory ID.
	 */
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

	/**
	 * Only the ID of the matching inventory row; 0 after a handled failure.
	 */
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

	/**
	 * The same build-then-load pattern, for a work order and then a single line.
	 */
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

	/**
	 * The delegate's Date is turned into a long with ABSUtil.fromDateToLong before it goes back to
	 * the client; 0 after a handled failure.
	 */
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

	/**
	 * Status of one order; null after a handled failure.
	 */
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

	/**
	 * False both for an active supplier and after a handled failure.
	 */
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

	/**
	 * Read-only; false both for an order not fully picked and after a handled failure.
	 */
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

	/**
	 * Both pick list checks return false after a handled failure, the same as a negative answer.
	 */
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

	/**
	 * A check that still commits and rolls back like a writing method; the three booleans tell the
	 * delegate which links to look at.
	 */
	public boolean linkedToPurchReqOrPurchOrder(long woID, long lineID, boolean checkPRLink, boolean checkPOLink, boolean checkBoth) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean result = pdWorkOrderLine.linkedToPurchReqOrPurchOrder(trans, woID, lineID, checkPRLink, checkPOLink, checkBoth);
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

	/**
	 * garmentService recalculates the reservations on this one transaction, and they commit
	 * together; determineAvailability makes the same call with directIssue fixed to false.
	 */
	public void recalculateReservations(CallbackObject callbackObject, ArrayList woList, boolean directIssue, String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.recalculateReservations(trans, callbackObject, woList, directIssue, dialogCode);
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

	/**
	 * Three updateIssueAtWorkstation overloads: this one passes the order and the release flag,
	 * the next passes concurCheck and updateForAC, and the last passes only the order ID.
	 */
	public void updateIssueAtWorkstation(WorkOrder lastWorkOrder, boolean release) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.updateIssueAtWorkstation(trans, lastWorkOrder, release);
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

	public void updateIssueAtWorkstation(WorkOrder workOrder, boolean concurCheck, boolean updateForAC) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.updateIssueAtWorkstation(trans, workOrder, concurCheck, updateForAC);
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

	/**
	 * Stores an existing reason-code/dialog link; addReasonCodeDialogs creates one.
	 */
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

	/**
	 * A full store of the order the client sends; a failure rolls back, so no partial store
	 * remains.
	 */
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

	/**
	 * Stores one line and commits; unlike addWorkOrderLine and deleteWorkOrderLine, it returns no
	 * update info for the order.
	 */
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

	/**
	 * Cancelling goes through garmentService together with the directIssue flag; all its changes
	 * commit or roll back together.
	 */
	public void updateWorkOrderStatusToCancel(long currentID, boolean directIssue) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.updateWorkOrderStatusToCancel(trans, currentID, directIssue);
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

	/**
	 * One delegate create for the wearer; whatever it writes commits together, and the new ID
	 * comes back, or 0 after a handled failure.
	 */
	public long addWearerAndLocker(Wearer wearer) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long result = pdWearer.create(trans, wearer);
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

	public void updateWearerAndLocker(Wearer wearer, boolean cancelWorkOrders, boolean releaseLockers) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the service stores the wearer, its employments and lockers, and commits
			garmentService.updateWearerAndLockerOnTrans(trans, wearer, true, true, cancelWorkOrders, releaseLockers, false);
		} catch (Exception ex) {
			// This method neither commits nor rolls back: both are left to the service, and the
			// catch only passes the failure to the handler.
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The false argument is fixed for this call; the service removes the employment and the wearer
	 * on one transaction.
	 */
	public void deleteWearerEmploymentAndWearer(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.deleteWearerEmploymentAndWearer(trans, id, false);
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

	/**
	 * Uses loadInfo, the same wearer load that getDetailWearerEmployment and
	 * getWearerEmploymentToIssue run.
	 */
	public Wearer getWearerInfo(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Wearer wearer = new Wearer(id);
			pdWearer.loadInfo(trans, wearer);
			return wearer;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WearerEmployment getDetailWearerEmployment(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerEmployment we = new WearerEmployment(id);
			// The employment is loaded first because it supplies the wearer object that the next
			// steps fill.
			pdWearerEmployment.load(trans, we);
			// the wearer screen shows the wearer with all its employments, inventories and prices
			pdWearer.loadInfo(trans, we.getWearer());
			// Replaces the loaded customer with the delegate's minimal customer record by the same
			// ID; a missing wearer or customer raises NullPointerException, which the catch turns
			// into a null result.
			we.getWearer().setCustomer(pdCustomer.getCustomerMinimalInfo(trans, we.getWearer().getCustomer().getID()));
			// All employments of the wearer are loaded again as separate objects and set on the
			// wearer.
			we.getWearer().setWearerEmployments(pdWearerEmployment.loadEveryting(trans, we.getWearer().getID()));
			return we;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * A plain load of the employment, without the wearer details that getDetailWearerEmployment
	 * adds.
	 */
	public WearerEmployment getWearerEmploymentForMovingUniqueItems(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerEmployment we = new WearerEmployment(id);
			pdWearerEmployment.load(trans, we);
			return we;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * loadRelatedInfo instead of load; the delegate decides what related data it fills.
	 */
	public WearerEmployment getWearerEmploymentRelatedInfo(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerEmployment we = new WearerEmployment(id);
			pdWearerEmployment.loadRelatedInfo(trans, we);
			return we;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Fills and returns the caller's own object rather than a new one, so the caller's reference
	 * sees the loaded values.
	 */
	public WearerEmployment getWearerEmploymentWithoutWearerInventories(WearerEmployment we) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWearerEmployment.loadWithoutWearerInventories(trans, we);
			return we;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * All modifications of one line, by line ID; null after a handled failure.
	 */
	public ArrayList getWorkOrderLineModifications(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.loadAllModifications(trans, workOrderLineID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * loadDetailsForIssue fills the order for issuing; the five-argument overload further down
	 * also passes purchase order keys.
	 */
	public WorkOrder getWorkOrderForIssue(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrder wo = new WorkOrder(id);
			pdWorkOrder.loadDetailsForIssue(trans, wo);
			return wo;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * A plain load, returned typed as PersistentObject.
	 */
	public PersistentObject getWorkOrderForSales(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrder wo = new WorkOrder(id);
			pdWorkOrder.load(trans, wo);
			return wo;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Stores the whole order with pdWorkOrder.store and commits, as the one-argument
	 * updateWorkOrder does.
	 */
	public void updateWorkOrder(WorkOrder wo, boolean shouldRecalculateEDD, boolean shouldRecalculateISD) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.store(trans, wo);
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

	public void updateWorkOrderAndProcessingStockRoom(WorkOrder wo, boolean updateProcessingStockRoom) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.store(trans, wo);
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

	public void updateWorkOrderForChangedProcessingStockRoom(WorkOrder wo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.store(trans, wo);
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

	/**
	 * Passes the order ID and the release flag to the delegate's ID-based variant.
	 */
	public void updateIssueAtWorkstation(long workOrderID, boolean release, boolean fromPDA) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdWorkOrder.updateIssueAtWorkstation(trans, workOrderID, release);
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

	public ArrayList getPickListsForWorkOrder(long workOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getPickListsForWorkOrder(trans, workOrderID, null);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * The criteria and the pool flag go to the delegate's status-control query.
	 */
	public ArrayList getAllWorkOrdersForStatusControl(SelectionCriteria sc, boolean getPoolWorkOrders, String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getCollectionForStatusControl(trans, sc, getPoolWorkOrders);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * No transaction and no catch here, so any exception reaches the caller directly.
	 */
	public ArrayList getAllSelectableFlagsForDialog(short flagType, String dialogCode, boolean active, boolean subSelect) throws ServerArchipelException {
		// the flag delegate opens its own connection for this lookup
		return pdFlag.getAllSelectableFlagsForDialog(flagType, dialogCode, active, subSelect);
	}

	public POUpdateInfo deleteWorkOrderLine(long id, boolean shouldUpdateEDDOnWO) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrderLine line = new WorkOrderLine(id);
			// Loaded before the removal so that the line's work order is still known once the row
			// is gone.
			pdWorkOrderLine.loadInfo(trans, line);
			pdWorkOrderLine.remove(trans, id);
			// the work order's update info goes back to the client, so it can keep its version
			POUpdateInfo info = (line.getWorkOrder() != null) ? pdWorkOrder.lockAndGetUpdateInfo(trans, line.getWorkOrder()) : null;
			// A line without a work order commits with a null result, the same value a handled
			// failure returns.
			trans.commit();
			return info;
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

	/**
	 * Creates the line. The result holds the new line's ID and, when the line belongs to a work
	 * order, the work order's update info.
	 */
	public ArrayList addWorkOrderLine(PersistentObject po, boolean shouldUpdateEDDOnWO) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A po that is not a WorkOrderLine raises ClassCastException, which the catch turns
			// into null.
			WorkOrderLine line = (WorkOrderLine) po;
			long id = pdWorkOrderLine.create(trans, line);
			ArrayList result = new ArrayList(2);
			result.add(Long.valueOf(id));
			if (line.getWorkOrder() != null) {
				result.add(pdWorkOrder.lockAndGetUpdateInfo(trans, line.getWorkOrder()));
			}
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

	/**
	 * The emblem discount, transport cost and VAT also take the plant ID; VAT comes from the work
	 * order delegate rather than garmentService.
	 */
	public double getSalesOrderLinesEmblemTotalDiscount(long woID, int plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getSalesOrderLinesEmblemTotalDiscount(trans, woID, plantID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public double getSalesOrderTransportCosts(long woID, int plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return garmentService.getSalesOrderTransportCosts(trans, woID, plantID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public double getSalesOrderTotalVAT(long woID, int plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getSalesOrderTotalVAT(trans, woID, plantID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0.0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getInfoCollection(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getInfoCollection(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Issue data for one inventory row by ID; null after a handled failure.
	 */
	public WearerInventory getWearerInvInfoToIssue(long wearerInventoryID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.getWearerInvInfoToIssue(trans, wearerInventoryID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Asks for the customer's employments with a dispenser, with the two further filters passed as
	 * null; true only for a non-empty list, so null and empty both give false.
	 */
	public boolean existsEmploymentsWithGarmentDispenser(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(trans, customerID, null, null);
			return employments != null && !employments.isEmpty();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Loads the employment, then wearer info for the wearer it points to; a missing wearer raises
	 * an exception that the catch turns into null.
	 */
	public WearerEmployment getWearerEmploymentToIssue(long wearerEmploymentID, long date) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerEmployment we = new WearerEmployment(wearerEmploymentID);
			pdWearerEmployment.load(trans, we);
			// the issue screen shows the wearer and checks whether it is a pool's dummy wearer
			pdWearer.loadInfo(trans, we.getWearer());
			return we;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * A plain load of the wearer function by ID.
	 */
	public WearerFunction getWearerFunctionInventoryAndPrice(long wearerFunctionID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerFunction wf = new WearerFunction(wearerFunctionID);
			pdWearerFunction.load(trans, wf);
			return wf;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}


	public void updateWOLwithNewStartRentDate(ArrayList allWorkOrderLines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// only the start rent date: the lines the order's store just wrote are newer than the screen's copies
			for (Object o : allWorkOrderLines) {
				WorkOrderLine wol = (WorkOrderLine) o;
				// Lines with an ID of 0 or less are skipped, so only stored lines get the update.
				if (wol.getID() > 0)
					pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "STARTRENTDATE", wol.getID(), wol.getStartRentDate(), Types.DATE);
			}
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

	/**
	 * Each line is stored in full, not only its tax codes; one commit covers the whole list, so
	 * one failing line leaves none changed.
	 */
	public void updatePurchaseOrderLineTaxeCodes(ArrayList purchaseOrderLines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			for (Object o : purchaseOrderLines) {
				pdPurchaseOrderLine.store(trans, (PurchaseOrderLine) o);
			}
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

	public void savePurchaseOrderLineDetails(ArrayList purchaseOrderLines) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			for (Object o : purchaseOrderLines) {
				PurchaseOrderLine pol = (PurchaseOrderLine) o;
				if (pol.getAllPurchaseOrderLineDetail() == null) {
					continue;
				}
				for (Object d : pol.getAllPurchaseOrderLineDetail()) {
					PurchaseOrderLineDetail detail = (PurchaseOrderLineDetail) d;
					if (detail.getDbFlag() == 'I') {
						pdPurchaseOrderLineDetail.create(trans, detail);
					} else if (detail.getDbFlag() == 'D') {
						pdPurchaseOrderLineDetail.remove(trans, detail.getID());
					} else if (detail.getDbFlag() == 'U') {
						pdPurchaseOrderLineDetail.store(trans, detail);
					}
				}
			}
			// One commit for all lines: a failing detail also undoes the details handled before
			// it.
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

	public CustomerGarmentDispenser getCustomerGarmentDispenserNoErrorMessage(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			// Filters on the customer; the numeric arguments are the same pair that
			// updateWorkOrdersPickingPool passes for its condition.
			sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
			ArrayList list = pdCustomerGarmentDispenser.getCollection(trans, sc);
			// No match gives null with no error; several matches give only the first row the
			// delegate returns.
			return (list == null || list.isEmpty()) ? null : (CustomerGarmentDispenser) list.get(0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Collection getDialogsForNewReasonCode(long reasonCodeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasonCodeDialogs.getDialogsForNewReasonCode(trans, reasonCodeID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Both reason code updates take no arguments; the delegate chooses the rows, and each call
	 * commits on its own.
	 */
	public void updateReasonsAdjustLossToN() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdReasonCode.updateReasonsAdjustLossToN(trans);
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

	public void updateReasonsAdjustReturnedToN() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdReasonCode.updateReasonsAdjustReturnedToN(trans);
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

	public PersistentObject getLocker(String bank, String locker, long customerID, long deliveryPointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Finds the ID by bank, locker and delivery point; an ID of 0 or less gives null
			// without a second query.
			long lockerID = pdLocker.getLockerID(trans, bank, locker, deliveryPointID);
			Locker obj = null;
			if (lockerID > 0) {
				obj = new Locker(lockerID);
				pdLocker.loadInfo(trans, obj);
			}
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

	public WearerEmployment getConnectedWearerEmp(long lockerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Same two-step shape: the ID of the employment connected to the locker, then loadInfo
			// only when that ID is above 0.
			long weID = pdLocker.getConnectedWearerEmploymentID(trans, lockerID);
			WearerEmployment we = null;
			if (weID > 0) {
				we = new WearerEmployment(weID);
				pdWearerEmployment.loadInfo(trans, we);
			}
			return we;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * One customer-wide check; false after a handled failure.
	 */
	public boolean areMultipleWearersOnSameBankLocker(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLocker.areMultipleWearersOnSameBankLocker(trans, customerID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns a short; 0 after a handled failure.
	 */
	public short getMaxSequenceOrderPriority(OrderPriority.OrderType orderType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdOrderPriority.getMaxSequenceNumber(trans, orderType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Returns the delegate's default layout for the label type.
	 */
	public LabelLayout getLabelLayoutForReceiveOnStock(int labelType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdLabelLayout.getDefaultLabelLayout(trans, labelType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Interface type of the customer's dispenser as an int; 0 after a handled failure.
	 */
	public int getGarmentDispenserInterfaceTypeForCustomer(long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerGarmentDispenser.getCGDInterfaceType(trans, customerID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Makes the purchase orders of the purchase requests, grouped per supplier and customer; the
	 * generator runs in a transaction of its own.
	 */
	public ArrayList createPurchaseOrders(ArrayList selectedPurchaseRequests, int prio) throws ServerArchipelException {
		// A new generator per call; no transaction is opened in this class, and exceptions pass to
		// the caller unhandled.
		return new PurchaseRequestGenerator().createPurchaseOrders(selectedPurchaseRequests, prio);
	}

	/**
	 * Generates the purchase requests of a stock room after the options chosen (see
	 * PurchaseRequestGenerator); the progress goes to the callback object.
	 */
	public boolean generatePurchaseRequests(CallbackObject pl, StockRoom stockRoom, boolean isQtyBasedOnMinStock, boolean isQtyBasedOnDirectWO,
			long customerID, long fromWorkOrderNo, long toWorkOrderNo, String referenceNumber, Date fromNeededDate, Supplier supplier,
			ArrayList productGroups, int productCategory, Object objectAccordingToProductCategory, boolean isWearerIndividualWO,
			boolean isSalesWO, boolean isPoolWO, CustomerRanking customerRanking, int purchaseType, boolean useProductConsumptionRanking)
			throws ServerArchipelException {
		// All nineteen arguments pass unchanged to a new generator; no transaction or catch here.
		return new PurchaseRequestGenerator().generatePurchaseRequests(pl, stockRoom, isQtyBasedOnMinStock, isQtyBasedOnDirectWO,
				customerID, fromWorkOrderNo, toWorkOrderNo, referenceNumber, fromNeededDate, supplier, productGroups, productCategory,
				objectAccordingToProductCategory, isWearerIndividualWO, isSalesWO, isPoolWO, customerRanking, purchaseType,
				useProductConsumptionRanking);
	}

	/**
	 * Gives a purchase request another supplier (product); its quantity to order is calculated again.
	 */
	public void changePurchaseRequestSupplier(PurchaseRequest purchaseRequest, SupplierProduct supplierProduct) throws ServerArchipelException {
		// Runs on a new generator; no transaction or catch here.
		new PurchaseRequestGenerator().changePurchaseRequestSupplier(purchaseRequest, supplierProduct);
	}

	/**
	 * The supplier products of the criteria, the preferred supplier (the default one of the
	 * stock definition of the item) marked.
	 */
	public ArrayList getSupplierProductsPreferedFilled(SelectionCriteria sc, StockRoom stockRoom, Customer customer, Product product,
			SizeDefinition sizeDefinition) throws ServerArchipelException {
		// The arguments pass unchanged to a new generator; no transaction is opened here.
		return new PurchaseRequestGenerator().getSupplierProductsPreferedFilled(sc, stockRoom, customer, product, sizeDefinition);
	}

	/**
	 * With the approval rule per employee, an order is approved unless the function of the
 * employee has an authorization of level 0 for purchase orders (a function without one passes, as
 * ApproveOrderHeaderForm lets it pass) or the employee has no function (the window stores the
 * approver's function with the approval); the text returned is empty on approval.
	 */
	public String approvePurchaseOrder(PurchaseOrderHeader purchaseOrderHeader, Employee employee, EmployeeFunctionAuth employeeFunctionAuth) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			String errorMessage = "";
			// The checks run in order: an authorization of level 0 refuses even an employee who
			// has a function, and a null authorization with a function present leads to approval.
			// A null employee, when reached, raises NullPointerException, which is handled into a
			// null result.
			if (employeeFunctionAuth != null && employeeFunctionAuth.getAuthorizationLevel() == 0) {
				errorMessage = getResourceBundle("ServerMessages_Res").getString("msgPOAuthNotAllowed");
			} else if (employee.getEmployeeFunction() == null) {
				errorMessage = getResourceBundle("ServerMessages_Res").getString("msgPOEmployeeWithoutFunction");
			} else {
				garmentService.approvePurchaseOrder(trans, purchaseOrderHeader);
			}
			// Commits on a refusal too, when nothing was written. Callers tell three outcomes
			// apart: message text, empty text, or null after a handled failure.
			trans.commit();
			return errorMessage;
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

	/**
	 * Removes the wearer function; a customer with a garment dispenser gets a transaction that
 * tells the dispenser of the removal.
	 */
	public void deleteWearerFunctionWithGDTransaction(long id, long customerID, boolean usesGarmentDispenser) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WearerFunction wearerFunction = new WearerFunction(id);
			// Loaded before the removal so that the function's codes are still at hand for the
			// dispenser transaction.
			pdWearerFunction.loadInfo(trans, wearerFunction);
			pdWearerFunction.remove(trans, id);
			if (usesGarmentDispenser) {
				// type 42 tells the garment dispenser that the function is gone
				GDTransaction gdt = new GDTransaction();
				// Business unit from the session; the customer is set by ID only, without loading
				// it.
				gdt.setBusinessUnit(getSession().getCurrentBusinessUnit());
				gdt.setCustomer(new Customer(customerID));
				gdt.setGdTransactionType(42);
				gdt.setCreationDate(new Timestamp(System.currentTimeMillis()));
				// The status ID is looked up by AppServer for the session's locale.
				gdt.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "10", getSession().getLocale())));
				// The export code wins when present; a null or empty export code falls back to the
				// function's own code.
				if (wearerFunction.getExportGDCode() != null && !wearerFunction.getExportGDCode().equals("")) {
					gdt.setFunctionCode(wearerFunction.getExportGDCode());
				} else {
					gdt.setFunctionCode(wearerFunction.getCode());
				}
				// Created on the same transaction as the removal, so both commit or roll back
				// together.
				pdGDTransaction.create(trans, gdt);
			}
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

	/**
	 * The availability of the work orders: their stock reservations are made again for the
 * quantities still to fill.
	 */
	public void determineAvailability(CallbackObject callbackObject, ArrayList workorders, String dialogCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			garmentService.recalculateReservations(trans, callbackObject, workorders, false, dialogCode);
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

	/**
	 * Asks the sales history delegate; false after a handled failure.
	 */
	public boolean existsAtLeastOneInvoice(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGarmentSalesHistory.existsAtLeastOneInvoice(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Exports the pick lists of the work orders to the lean lift; the result code tells the
 * client whether the file was created (10) or appended (11), or why it failed (1 to 4).
	 */
	public int exportGarmentPickList(long[] selIDs, boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A helper built per call with the session; this method does not commit, and a handled
			// failure returns 3, inside the failure range given above.
			return new LeanLiftProcedures(getSession()).exportGarmentPickList(trans, selIDs, hasKARDEXSHUTTLE);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 3;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void generatePOForPickedOrders(CallbackObject callbackObject, ArrayList workOrders, String callingDlg) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A generator built per call with the session runs on this transaction, so its changes
			// commit or roll back together.
			new GeneratePOForAmeripride(getSession()).generatePOForPickedOrders(trans, callbackObject, workOrders, callingDlg);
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

	/**
	 * The truck load of the routes: pick lists are made for the sales orders of the routes that
 * have none yet, and the pick lists to print for the routes are returned.
	 */
	public ArrayList generateTruckLoadFromRouteStatusControl(CallbackObject callbackObject, ArrayList routeControlIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the sales orders of the routes get their pick lists (in a transaction of the generator)
			ArrayList workOrderIDs = pdWorkOrder.getAllOrdersToPrintForRouteStatusControls(trans, routeControlIDs, 6);
			ArrayList workOrders = new ArrayList();
			if (workOrderIDs != null) {
				// Each returned ID is loaded as a full order before its pick list state is
				// checked.
				for (Object woID : workOrderIDs) {
					WorkOrder wo = new WorkOrder(((Long) woID).longValue());
					pdWorkOrder.load(trans, wo);
					// Orders whose pick list is already printed are left out, so only the others
					// reach the generator.
					if (!wo.isPickListPrinted()) {
						workOrders.add(wo);
					}
				}
			}
			// Progress is reported as one unit: the bar advances once after the pick lists are
			// read, and endProcess closes it for the session.
			ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			if (!workOrders.isEmpty()) {
				// Skipped when every order already has a printed pick list.
				new PickListGenerator(getSession()).processWOForPickList(workOrders);
			}
			// Read only after the generator has run; this method itself commits nothing.
			ArrayList pickLists = pdPickList.getAllPickListsToPrintForRouteStatusControls(trans, routeControlIDs);
			proxyPL.incrementBar();
			proxyPL.endProcess(getSession());
			return pickLists;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getAllReasonCodesDeliveryVariations(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the filter on the product list of the customer is the one the reason code delegate knows
			String[][] names = { { "filterForPLPCCustomer", "customer_id" }, { "filterForPLPCProduct", "product_id" },
					{ "filterForPLPCSize", "sizedefinition_id" }, { "filterForPLPCFinishingMethod", "finishingmethod_id" } };
			// Each client-side filter name that is present is removed and added again under its
			// column name with the same value: filterForPLPCCustomer with value 812 becomes a
			// customer_id condition on 812. Absent names are skipped, and the caller's criteria
			// object is changed in place.
			for (int i = 0; i < names.length; i++) {
				SelectionCriteria.ConditionObject co = sc.get_removeCondition(names[i][0]);
				if (co != null) {
					sc.addCondition(names[i][1], 1, co.value, 9);
				}
			}
			return pdReasonCode.getCollection(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Takes no criteria; the delegate chooses the reason codes.
	 */
	public ArrayList getAllReasonCodesForPLPCPerReasonCode() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasonCode.getCollectionForPLPCPerReasonCode(trans);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getAllTreatmentsAndCharacteristicsForTreatmentScan(String treatmentTypeIDs, Boolean onlyActive) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The business unit ID comes from the session, not from the caller.
			return pdTreatmentTypePerBU.getAllTreatmentsAndCharacteristicsForTreatmentScan(trans, getSession().getCurrentBusinessUnit().getID(), treatmentTypeIDs, onlyActive);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Authorization of one employee for an order type; the four-argument approvePurchaseOrder
	 * checks the level of such an object.
	 */
	public EmployeeFunctionAuth getAuthPerEmplOrderType(long employeeID, int orderType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderApproval.getAuthPerEmplOrderType(trans, employeeID, orderType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Flag getAutomaticFlag(int autoFlagType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Uses the plant of the session's current business unit.
			return AppServer.getInstance().getAutoFlag(trans, autoFlagType, getSession().getCurrentBusinessUnit().getPlant().getID());
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public int getBackOrderExecutionProcessingLevelForWO(long currentID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// a line linked to a requisition (1) or to a purchase order waiting for approval (3) decides;
			// otherwise a line linked to an approved purchase order (2)
			WorkOrder wo = new WorkOrder(currentID);
			pdWorkOrder.load(trans, wo);
			BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
			// Starts at 0 and can only rise to 2; level values other than 1, 2 and 3 leave it
			// unchanged.
			int result = 0;
			if (wo.getAllWorkOrderLines() != null) {
				for (Object line : wo.getAllWorkOrderLines()) {
					WorkOrderLine wol = (WorkOrderLine) line;
					// Each line is checked before its emblems. Lines with levels 0 and 2 followed
					// by an emblem with 3 return 3 at once; levels 2 and 0 with no 1 or 3 anywhere
					// give 2, and all 0 gives 0.
					int level = backOrderProcessing.getBackOrderExecutionProcessingLevelForWorkOrderLine(trans, wol.getID());
					if (level == 1 || level == 3) {
						return level;
					}
					if (level == 2) {
						result = 2;
					}
					if (wol.getAllEmblems() != null) {
						for (Object emblem : wol.getAllEmblems()) {
							level = backOrderProcessing.getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(trans, ((WorkOrderLineEmblem) emblem).getID());
							if (level == 1 || level == 3) {
								return level;
							}
							if (level == 2) {
								result = 2;
							}
						}
					}
				}
			}
			return result;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public int getBackOrderExecutionProcessingLevelForWorkOrderLine(WorkOrderLine line) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A new BackOrderProcessing per call, given only the line's ID; the emblem variant
			// below works the same way.
			return new BackOrderProcessing().getBackOrderExecutionProcessingLevelForWorkOrderLine(trans, line.getID());
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public int getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(WorkOrderLineEmblem wole) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new BackOrderProcessing().getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(trans, wole.getID());
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public Collection getDetailsWorkOrders(SelectionCriteria sc, boolean onlyApproved, int tabNr) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasAxapta = false;
			try {
				// The module check has its own try: a failure there is only logged and the flag
				// stays false, so the query still runs.
				hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			return pdWorkOrder.dynamicGetCollection(trans, sc, onlyApproved, hasAxapta, tabNr);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Dispensers connected to one wearer; null after a handled failure.
	 */
	public ArrayList getGarmentDispensersConnectedToWearer(long wearerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGarmentDispenser.getGarmentDispensersConnectedToWearer(trans, wearerID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Found through the batch scan delegate by unique item ID.
	 */
	public GarmentBatch getLastOpenBatchForItem(long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGarmentBatchScan.getLastOpenBatchForItem(trans, uniqueItemID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Delegates to getNoOfNotAddedProducts by function, wearer and employment number; 0 after a
	 * handled failure.
	 */
	public int getNoOfNotAddedStdInventories(long wfID, long wearerID, int employmentNo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerInventory.getNoOfNotAddedProducts(trans, wfID, wearerID, employmentNo);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Counts the scans of one batch for one scan type; 0 after a handled failure.
	 */
	public int getNumberOfScans(long currentGarmentBatchID, int scanType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGarmentBatchScan.getNumberOfScans(trans, currentGarmentBatchID, scanType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Outstanding orders for a customer, product and size, with customerSelection passed through.
	 */
	public ArrayList getOutstandingWorkOrders(long custID, long sourceProductID, int sizeID, int customerSelection) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getOutstandingWorkOrders(trans, custID, sourceProductID, sizeID, customerSelection);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList getPickListsForWorkOrders(ArrayList woList) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// reservations of a work order can be made again as long as none of its pick lists is active
			for (Object o : woList) {
				WorkOrder wo = (WorkOrder) o;
				// Only a null result enables recalculation, so an empty string counts as active.
				// The same list object is returned, with its orders changed in place.
				String activePickLists = pdPickList.getActivePickListNumbers(trans, wo.getID());
				wo.setActivePickListNumbers(activePickLists);
				wo.setRecalculateReservations(activePickLists == null);
			}
			return woList;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public AggSupplierPriceTerms getPriceTermForPurchaseRequisition(int priceTermsLevel, long priceTermsParentID, int quantity, int quantityDirectIssue, int prewash, int codeUniquely) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All six price-term arguments pass unchanged to the delegate.
			return pdAggSupplierPriceTerms.getPriceTermForPurchaseRequisition(trans, priceTermsLevel, priceTermsParentID, quantity, quantityDirectIssue, prewash, codeUniquely);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Registers the search result under a fixed name, which destroyPurchaseOrderSRCDataContainer
 * uses to remove it again.
	 */
	public DTORemoteDataContainerInfo getPurchaseOrderSRCDataContainer(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList purchaseOrders = pdPurchaseOrderHeader.getCollectionForSearchField(pl, trans, sc);
			// row: ID, number, supplier number and name, customer name, stock room code, order date,
			// requested date, status, type
			ITableRowHelper tableRowHelper = new ITableRowHelper() {
				// Maps one header to a row of ten cells; a missing supplier, customer or stock
				// room leaves its cells null, and the status cell is null when no description
				// exists for the session's language.
				public ArrayList mapObjectToRow(Object object) {
					PurchaseOrderHeader poh = (PurchaseOrderHeader) object;
					ArrayList row = new ArrayList();
					row.add(Long.valueOf(poh.getID()));
					row.add(Long.valueOf(poh.getPurchaseOrderNumber()));
					row.add(poh.getSupplier() != null ? Integer.valueOf(poh.getSupplier().getSupplierNumber()) : null);
					row.add(poh.getSupplier() != null ? poh.getSupplier().getName() : null);
					row.add(poh.getCustomer() != null ? poh.getCustomer().getName() : null);
					row.add(poh.getStockRoom() != null ? poh.getStockRoom().getCode() : null);
					row.add(poh.getOrderDate());
					row.add(poh.getRequestedDate());
					// the status description comes in the session's language (getCollectionForSearchField)
					row.add(poh.getStatus() != null && poh.getStatus().getDescription(getSession().getCurrentLanguage()) != null
							? poh.getStatus().getDescription(getSession().getCurrentLanguage()).getDescription() : null);
					row.add(Integer.valueOf(poh.getPurchaseorderType()));
					return row;
				}
			};
			// The false argument is passed to the container as it is; rows are built through the
			// helper above.
			RemoteDataContainer purchaseOrderSearchDataContainer = new RemoteDataContainer(purchaseOrders, tableRowHelper, false);
			AppServer.registerRemoteDataContainer("purchaseOrderSearchDataContainer", purchaseOrderSearchDataContainer);
			return purchaseOrderSearchDataContainer.getDTORemoteDataContainerInfo("purchaseOrderSearchDataContainer");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ReasonCodeDialogs getReasonCodeDialogs(long idDialog, long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The key is the pair of reason code and dialog; the argument order is dialog ID first
			// and reason code ID second.
			ReasonCodeDialogs reasonCodeDialogs = new ReasonCodeDialogs();
			reasonCodeDialogs.setReasonCode(new ReasonCode(id));
			reasonCodeDialogs.setDialogs(new Dialogs(idDialog));
			pdReasonCodeDialogs.load(trans, reasonCodeDialogs);
			return reasonCodeDialogs;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public SortBatchContents getSortBatchContentsForOutscan(long uniqueItemID, int sortingType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSortBatchContents.getSortBatchContentsForOutscan(trans, uniqueItemID, sortingType);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Overload that also narrows by customer and wearerConsNumber; both variants return null after
	 * a handled failure.
	 */
	public SortBatchContents getSortBatchContentsForOutscan(long uniqueItemID, int sortingType, long customerID, long wearerConsNumber) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSortBatchContents.getSortBatchContentsForOutscan(trans, uniqueItemID, sortingType, customerID, wearerConsNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Sound for an event category and name; null after a handled failure.
	 */
	public SoundConfiguration getSoundConfigurationForEvent(String eventCategory, String eventName) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSoundConfiguration.getSoundConfigurationForEvent(trans, eventCategory, eventName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public WorkOrder getWorkOrderForIssue(long woID, boolean linked, long purchaseOrderLineID, long poID, int poReceiveOption) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			WorkOrder wo = new WorkOrder(woID);
			// Also passes linked, the purchase order line and header IDs and the receive option to
			// the issue load.
			pdWorkOrder.loadDetailsForIssue(trans, wo, linked, purchaseOrderLineID, poID, poReceiveOption);
			return wo;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean hasWorkOrderSubstitutes(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.hasSubstitutes(trans, woID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isGDImportRelevant(long custID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerGarmentDispenser.isGDImportRelevant(trans, custID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isPLPCTheOnlyRowActive(ProductListPerCustomer plpc, boolean dateRanged) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Hands the delegate the raw connection of the transaction instead of the transaction
			// object.
			return pdProductListPerCustomer.isPLPCTheOnlyRowActive(trans.getConnection(), plpc, dateRanged);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList loadAllForPCCPLGrid(long productConversionId, int customerSelection, long customerId, long productId, long startDate, int status) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A probe object carries the filter: IDs of 0 or less become null, so customerId 0
			// leaves the customer unset, and the start date is converted from the client's long.
			ProductConversion productConversion = new ProductConversion(productConversionId);
			productConversion.setCustomerSelection(customerSelection);
			productConversion.setCustomer(customerId > 0 ? new Customer(customerId) : null);
			productConversion.setSourceProduct(productId > 0 ? new Product(productId) : null);
			productConversion.setStartDate(ABSUtil.fromLongToDate(startDate));
			productConversion.setStatus(status);
			return pdProductConversionCPL.loadAllForPCCPLGrid(trans, productConversion);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Stock rooms per reason code with their business units, by reason code ID.
	 */
	public ArrayList loadAllWithBU(long rcID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockroomsPerReasonCode.loadAllWithBU(trans, rcID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Replacement and renewal of the selected garments; in a test run nothing is kept.
	 */
	public ArrayList replacementRenewalWithPhasedDelivery(CallbackObject callbackObject, long customerID, ArrayList selections, boolean test, String customerReference, long orderedDate, long requestedDate, ReasonCode reasonCode, int deliverFrom, boolean customerOwned, boolean customerRelated, int activateFlag, String remark, boolean printWorkOrders, String callingDialog, long stockroomID, boolean isExpressOrder, boolean allowPhasedDelivery, long priority, long workOrderReferenceNumberID, BusinessUnit bu, ReasonCode reasonCodeFreeOfCharge) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Dates arrive as longs and are converted; the trailing fixed arguments, including
			// ABSUtil.getABSMaxDate, are the same on every call.
			ArrayList workOrders = new ReplacementRenewalProcedure(getSession()).replaceSelectionsOnTrans(callbackObject, trans, test, customerID, selections,
					printWorkOrders, customerReference, ABSUtil.fromLongToDate(orderedDate), ABSUtil.fromLongToDate(requestedDate), reasonCode, deliverFrom,
					customerOwned, customerRelated, activateFlag, remark, isExpressOrder, callingDialog, stockroomID, -1L, allowPhasedDelivery, bu,
					false, 0, priority, workOrderReferenceNumberID, ABSUtil.getABSMaxDate(), reasonCodeFreeOfCharge);
			// A test run rolls back everything the procedure wrote but still returns its list of
			// work orders.
			if (test) {
				trans.rollback();
			} else {
				trans.commit();
			}
			return workOrders;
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

	public void sendEmailWearerCredentials(ArrayList wearers) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the mail settings are those of the plant of the session
			WEBUser webUser = new WEBUser();
			// The WEBUser is built only to carry the plant and is not stored here.
			webUser.setPlant(getSession().getCurrentBusinessUnit().getPlant());
			for (Object o : wearers) {
				// Each wearer is reloaded by ID, so the address and password sent are the stored
				// ones.
				Wearer wearer = new Wearer(((Wearer) o).getID());
				pdWearer.loadInfo(trans, wearer);
				// Wearers with a null or empty address are skipped. Nothing commits, and a failure
				// ends the loop, while mails already sent stay sent.
				if (wearer.getEmailAddress() != null && !wearer.getEmailAddress().equals("")) {
					customerService.sendEmail(trans, wearer.getEmailAddress(), wearer.getPassword(), webUser, -1);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateEmblemTemplatesForProduct(long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the emblem templates that use the product are stored again, with the changed product
			ArrayList emblemTemplates = pdEmblemTemplate.getEmblemTemplatesForProduct(trans, productID);
			// Each template is stored again as loaded; a null list raises an exception that is
			// handled after a rollback.
			for (Object emblemTemplate : emblemTemplates) {
				pdEmblemTemplate.store(trans, (EmblemTemplate) emblemTemplate);
			}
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

	public void updatePickListPrinted(long woID, boolean emblemPickList, boolean printed) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The flag picks the column, EMBLEMPICKLISTPRINTED or PICKLISTPRINTED, and printed
			// becomes "Y" or "N"; a printed emblem list sets EMBLEMPICKLISTPRINTED to "Y".
			pdWorkOrder.updateColumn(trans, "WORKORDER", emblemPickList ? "EMBLEMPICKLISTPRINTED" : "PICKLISTPRINTED", woID, printed ? "Y" : "N", Types.VARCHAR);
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

	public void updatePurchaseOrderLineDetailsForNewPO(long poID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// each line of a new order gets its one detail with the quantities of the line
			PurchaseOrderHeader poh = new PurchaseOrderHeader(poID);
			pdPurchaseOrderHeader.loadInfo(trans, poh);
			// The header, lines and details are read fresh by order ID and line ID, not taken from
			// the client.
			ArrayList<PurchaseOrderLine> lines = pdPurchaseOrderLine.loadAll(trans, poID);
			if (lines != null) {
				for (PurchaseOrderLine pol : lines) {
					ArrayList<PurchaseOrderLineDetail> details = pdPurchaseOrderLineDetail.loadAll(trans, pol.getID());
					// No detail yet: one is created with the line's ordered and cancelled
					// quantities, linked to the header's customer, or to none when the header has
					// no customer.
					if (details == null || details.isEmpty()) {
						PurchaseOrderLineDetail pold = new PurchaseOrderLineDetail();
						pold.setPurchaseOrderLine(pol);
						pold.setCustomerLink(poh.getCustomer() != null ? new CustomerLink(poh.getCustomer().getID()) : null);
						pold.setQuantityOrdered(pol.getQuantityOrdered());
						pold.setQuantityCancelled(pol.getQuantityCancelled());
						pdPurchaseOrderLineDetail.create(trans, pold);
					} else if (details.size() == 1) {
						PurchaseOrderLineDetail pold = details.get(0);
						pold.setQuantityOrdered(pol.getQuantityOrdered());
						pold.setQuantityCancelled(pol.getQuantityCancelled());
						pdPurchaseOrderLineDetail.store(trans, pold);
					}
				}
			}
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

	public void updateWOLwithNewReasonCode(ArrayList allWorkOrderLines, long reasonCodeID1, long reasonCodeID2) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// the lines that had the previous reason code of the work order get the new one
			for (Object o : allWorkOrderLines) {
				WorkOrderLine wol = (WorkOrderLine) o;
				// Only stored lines whose reason code is absent or equal to reasonCodeID1 change:
				// with 11 and 12 given, lines on 11 or on none move to 12, and lines on 15 stay.
				if (wol.getID() > 0 && (wol.getReasonCode() == null || wol.getReasonCode().getID() == reasonCodeID1)) {
					pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "REASONCODE_ID", wol.getID(), Long.valueOf(reasonCodeID2), Types.NUMERIC);
				}
			}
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

	public void updateWorkOrderTransportCostAndWeight(long woID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Weight and transport cost are both computed first, the cost with the plant of the
			// session's business unit, and then written in one delegate call.
			double weight = garmentService.getSalesOrderLinesWeight(trans, woID);
			double transportCost = garmentService.getSalesOrderTransportCosts(trans, woID, getSession().getCurrentBusinessUnit().getPlant().getID());
			// the delegate commits the update
			pdWorkOrder.updateWorkOrderTransportCostAndWeight(trans, woID, weight, transportCost);
		} catch (Exception ex) {
			// There is no rollback here; the catch only passes the failure to the handler.
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public void updateWorkOrdersPickingPool(ArrayList addedToPickingPool, int added) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			for (Object o : addedToPickingPool) {
				SelectionCriteria sc = new SelectionCriteria();
				// One criteria object and one delegate update per work order; added goes unchanged
				// to each call.
				sc.addCondition("WORKORDER_ID", 1, Long.valueOf(((WorkOrder) o).getID()), 9);
				pdWorkOrder.updateWorkOrdersPickingPool(trans, sc, added);
			}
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

	public boolean generatesReplenishmentWO(long purchaseOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// approving the order puts what its lines order beyond the back orders on replenishment
			ArrayList<PurchaseOrderLine> lines = pdPurchaseOrderLine.getPurchaseOrderLineForPOH(trans, purchaseOrderID);
			if (lines != null) {
				for (PurchaseOrderLine pol : lines) {
					// Returns true at the first detail that generates an adjustment, without
					// looking further; false when no line or detail does, and after a handled
					// failure.
					List<PurchaseOrderLineDetail> details = pdPurchaseOrderLineDetail.getPolDetailForAdjustingOnWORepl(trans, pol.getID());
					if (details != null) {
						for (PurchaseOrderLineDetail pold : details) {
							if (pdPurchaseOrderLineDetail.generatesAdjustmentOnWORepl(trans, pold.getID())) {
								return true;
							}
						}
					}
				}
			}
			return false;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Removes the container registered under the fixed name by getPurchaseOrderSRCDataContainer;
	 * no transaction is opened.
	 */
	public void destroyPurchaseOrderSRCDataContainer() throws ServerArchipelException {
		AppServer.destroyRemoteDataContainer("purchaseOrderSearchDataContainer");
	}

	/**
	 * The last four methods have no catch: exceptions reach the caller, and finally still releases
	 * the transaction.
	 */
	public ArrayList checkForEmbroideryLettering(ArrayList IDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearerEmployment.checkForEmbroideryLettering(trans, IDs);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsInProgressWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.existsInProgressWorkOrdersForWearer(trans, wearerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getNewWorkOrdersForWearer(long wearerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getNewWorkOrdersForWearer(trans, wearerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public int getNoOfUniqueGarmentsPerWearer(long wearerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWearer.getNoOfUniqueGarmentsPerWearer(trans, wearerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
