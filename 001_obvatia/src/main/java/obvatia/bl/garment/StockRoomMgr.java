package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDBackOrderAllocationWOL;
import obvatia.dal.garment.IPDInternalSupplyChain;
import obvatia.dal.garment.IPDOOSAction;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDPOLineConfirmation;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDPickListLineLocation;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPurchaseOrderApproval;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDPurchaseOrderLineDetail;
import obvatia.dal.garment.IPDPurchaseOrderStockTransaction;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStandardLocationPerProduct;
import obvatia.dal.garment.IPDStandardLocationPerSize;
import obvatia.dal.garment.IPDStockDefinitionPerItem;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDStockTransferHeader;
import obvatia.dal.garment.IPDStockValueAvgpp;
import obvatia.dal.garment.IPDStockValueFifo;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblemReservation;
import obvatia.dal.garment.IPDWorkOrderLinePreparation;
import obvatia.dal.garment.IPDWorkOrderLineReservation;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSupplier;
import obvatia.dal.product.IPDSupplierProduct;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDOutOfStockHistory;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadDirectIssuePoolBatchContents;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.Iterator;
import obvatia.bl.HelperService;
import obvatia.dto.DTOPrintQueue;
import obvatia.util.ABSUtil;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.exceptions.PickListLockedException;
import obvatia.util.ABSResourceBundle;
import java.util.MissingResourceException;
import obvatia.dto.DTONumber;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ExportPOKardexShuttle;
import obvatia.exceptions.StockRoomLockedException;
import obvatia.exceptions.UniqueOptimizedPickListException;
import obvatia.bl.customer.Country;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Supplier;
import obvatia.dal.garment.GeneratePurchaseOrdersFromPurchaseRequisitions;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.PurchaseRequisitionProcessing;
import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.delivery.Truck;
import obvatia.dal.garment.LinkPurchaseRequisitionsToReplenishmentPOProcessing;
import obvatia.dal.garment.SelectPurchaseRequisitionAlternativeSupplierProcessing;
import obvatia.dal.garment.SelectPurchaseRequisitionAlternativeSupplierProductProcessing;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import java.util.Collections;

/**
 * Registered as a Spring service with a class-based scoped proxy, so collaborators receive a
 * generated subclass of this class that forwards each call to the scoped target instance rather
 * than a plain interface proxy.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {

    /**
     * Data-access objects, one per table family, through which most methods below reach the
     * database with the Transaction they pass in. They are marked transient, so Java serialization
     * of the manager skips them, and no method in this class assigns them.
     */
    private transient IPDStockRoom pdStockRoom;
    private transient IPDStockRoomServicingBU pdStockRoomServicingBU;
    private transient IPDStockRoomLocation pdStockRoomLocation;
    private transient IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private transient IPDStockQuantity pdStockQuantity;
    private transient IPDStockReservationPerGrade pdStockReservationPerGrade;
    private transient IPDWorkOrderLineReservation pdWorkOrderLineReservation;
    private transient IPDProduct pdProduct;
    private transient IPDWorkOrderLine pdWorkOrderLine;
    private transient IPDUniqueItem pdUniqueItem;
    private transient IPDReceiveInStockHistory pdReceiveInStockHistory;
    private transient IPDStandardLocationPerProduct pdStandardLocationPerProduct;
    private transient IPDStandardLocationPerSize pdStandardLocationPerSize;
    private transient IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private transient IPDPurchaseOrderLine pdPurchaseOrderLine;
    private transient IPDQualityGrade pdQualityGrade;
    private transient IPDIssueHistory pdIssueHistory;
    private transient IPDOutOfStockHistory pdOutOfStockHistory;
    private transient IPDStockValueFifo pdStockValueFifo;
    private transient IPDSupplier pdSupplier;
    private transient IPDStockTransaction pdStockTransaction;
    private transient IPDWearerEmployment pdWearerEmployment;
    private transient IPDWearerInventory pdWearerInventory;
    private transient IPDCustomer pdCustomer;
    private transient IPDStockValueAvgpp pdStockValueAvgpp;
    private transient IPDStockTransferHeader pdStockTransferHeader;
    private transient IPDSupplierProduct pdSupplierProduct;
    private transient IPDPickList pdPickList;
    private transient IPDPickListLine pdPickListLine;
    private transient IPDPickListLineOrigin pdPickListLineOrigin;
    private transient IPDPickListLineLocation pdPickListLineLocation;
    private transient IPDWorkOrder pdWorkOrder;
    private transient IPDWorkstation pdWorkstation;
    private transient IPDWorkOrderLineEmblemReservation pdWorkOrderLineEmblemReservation;
    private transient IPDReasonCode pdReasoncode;
    private transient IPDNonBusinessDay pdNonBusinessDay;
    private transient IPDInternalSupplyChain pdInternalSupplyChain;
    private transient IPDBackOrderAllocationWOL pdBackOrderAllocationWOL;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDOOSAction pdOOSAction;
    private transient IPDPurchaseOrderStockTransaction pdPurchaseOrderStockTransaction;
    private transient IPDEmployee pdEmployee;
    private transient IPDPurchaseOrderApproval pdPurchaseOrderApproval;
    private transient IPDOrderPriority pdOrderPriority;
    private transient IPDCountry pdCountry;
    private transient IPDPOLineConfirmation pdPOLineConfirmation;
    private transient IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
    private transient IPDTruck pdTruck;
    private transient IPDWorkOrderLinePreparation pdWorkOrderLinePreparation;

    /**
     * Saves the servicing business units of stockroom parentID in one transaction with a single
     * commit. A failure goes to ExceptionHandlerServer before the commit is reached, and the
     * finally block releases the transaction on both paths; its null check covers getTransaction
     * itself failing.
     */
    public void storeAllStockRoomsServicingBU(long parentID, ArrayList stockrooms) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdStockRoomServicingBU.storeAll(trans, parentID, stockrooms);
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Read-only lookup of the business units serviced by a stockroom, so nothing is committed.
     * Once the handler returns after a failure, the caller receives null instead of a list and
     * must treat null as a failed load.
     */
    public ArrayList getAllBusinessUnits(long stockroomID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomServicingBU.loadAllBU(trans, stockroomID);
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
     * Lists free stockroom locations matching sc; selectJustNeeded is passed through unchanged.
     * Null after a handled failure.
     */
    public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Object caching is switched on for this transaction before the query runs, so the
            // location query executes with the CacheManager.OBJECTS mode active; the transaction,
            // and with it this setting, is released in finally.
            trans.startCaching(CacheManager.OBJECTS);
            return pdStockRoomLocation.getAvailableLocations(trans, sc, selectJustNeeded);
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
     * Shorthand that counts unique items only, by passing alsoNonUnique=false to the two-argument
     * form.
     */
    public long getUsedVolum(long stockroomLocationID) throws ServerArchipelException {
        return getUsedVolum(stockroomLocationID, false);
    }

    /**
     * Returns the used volume of one location as computed by the data layer, including non-unique
     * stock when alsoNonUnique is true. A handled failure yields 0, which a caller cannot tell
     * apart from an empty location.
     */
    public long getUsedVolum(long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getUsedVolum(trans, stockroomLocationID, alsoNonUnique);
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
     * Defaults showZeroQty to false, so product rows whose quantity is zero are left out.
     */
    public ArrayList getAllProductsPerStockRoomLocation(long stockroomLocationID) throws ServerArchipelException {
        return getAllProductsPerStockRoomLocation(stockroomLocationID, false);
    }

    /**
     * Size breakdown of one product on one location. There is no catch block: any exception from
     * the lookup reaches the caller once the finally block has released the transaction.
     */
    public ArrayList getAllSizesPerStockRoomLocation(long stockroomLocationID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getAllSizesPerStockRoomLocation(trans, stockroomLocationID, productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * showZeroQty decides whether products with a zero quantity are listed. Returns null after a
     * handled failure.
     */
    public ArrayList getAllProductsPerStockRoomLocation(long stockroomLocationID, boolean showZeroQty) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getAllProductsPerStockRoomLocation(trans, stockroomLocationID, showZeroQty);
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
     * laundryOwned, customerRelatedID, sc and allProducts are all forwarded unchanged to the
     * stockroom query. Returns null after a handled failure.
     */
    public ArrayList getAllProductsPerStockRoom(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, boolean allProducts) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getAllProductsPerStockRoom(trans, stockroomID, laundryOwned, customerRelatedID, sc, allProducts);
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
     * Single-product counterpart of getAllProductsPerStockRoom using the same ownership filters;
     * null after a handled failure.
     */
    public PersistentObject getProductPerStockRoom(long stockroomID, boolean laundryOwned, long customerRelatedID, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getProductPerStockRoom(trans, stockroomID, laundryOwned, customerRelatedID, productID);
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
     * Size breakdown for the given stock definition items with perGrade forwarded unchanged; null
     * after a handled failure.
     */
    public ArrayList getAllSizesPerStockRoom(ArrayList stockDefinitionItems, boolean perGrade) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getAllSizesPerStockRoom(trans, stockDefinitionItems, perGrade);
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
     * Removes one stock quantity row keyed by reservation-per-grade and location. The commit is
     * issued from the finally block, before the release; on a failure a rollback precedes it and
     * the handler runs in between.
     */
    public void deleteStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdStockQuantity.remove(trans, stockReservationPerGradeID, stockRoomLocationID);
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Unique items behind one stock definition per item; null after a handled failure.
     */
    public ArrayList getUniqueItemsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockDefinitionPerItem.getUniqueItemsPerStock(trans, stockDefinitionPerItemID);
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
     * Unfiltered form: passes a null SelectionCriteria to the two-argument overload.
     */
    public ArrayList getWorkOrderReservationsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException {
        return getWorkOrderReservationsPerStock(stockDefinitionPerItemID, null);
    }

    /**
     * sc may be null, as the one-argument overload passes it; it is forwarded unchanged to the
     * data layer. Null after a handled failure.
     */
    public ArrayList getWorkOrderReservationsPerStock(long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockDefinitionPerItem.getWorkOrderReservationsPerStock(trans, stockDefinitionPerItemID, sc);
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
     * Takes the whole StockDefinitionPerItem object rather than its ID, unlike the two methods
     * above, and forwards transitIN unchanged. Null after a handled failure.
     */
    public ArrayList getWorkOrderReservationsPerStockTransitItems(StockDefinitionPerItem stockDefinitionPerItem, boolean transitIN) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockDefinitionPerItem.getWorkOrderReservationsPerStockTransitItems(trans, stockDefinitionPerItem, transitIN);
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
     * On a handled failure this answers true, the same answer as when items do exist, so a caller
     * that allows a change only on false is not let through by an error.
     */
    public boolean existItemsInStock(long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.existItemsInStock(trans, productID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return true;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Same failure rule as existItemsInStock: a handled error answers true, as if standard
     * locations existed.
     */
    public boolean existStandardLocations(long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.existStandardLocations(trans, productID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return true;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Besides the caller's filters it passes the store-non-unique-per-location setting read from
     * stockRoomService at call time. No catch, so exceptions propagate after the release.
     */
    public ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrderLine.getReservationsPerWorkOrderLine(trans, workOrderLineID, billToCustomerRelated, customerID,
                    stockRoomService.isStoreNonUniquePerLocation(), productID, sizeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Forwards every filter, including qtyWithModifications and subtractReserved, to
     * pdStockQuantity.getAvailableStockQuantity. Exceptions propagate after the release.
     */
    public int getAvailableUniqueStockQuantity(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockQuantity.getAvailableStockQuantity(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, subtractReserved);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Opens its own transaction, derives the stock transaction type from the quality grade, and
     * lets stockRoomService do the reception, which returns the labels to print. The literal
     * arguments in the service call fill service parameters that this entry point does not expose.
     */
    public ArrayList<PrintQueue> receiveItemIntoStock(boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, long stockTransferLineID, boolean undoPickAndReturnToStock) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Only the grade's new and defect flags are needed, so a shell QualityGrade holding
            // just the ID is filled by loadInfo before it is inspected.
            QualityGrade quality = new QualityGrade(qualityGradeID);
            pdQualityGrade.loadInfo(trans, quality);
            // transaction type depends on the grade: new, used or defect item
            String transType = "10";
            // Worked cases: a new, non-defect grade keeps "10"; a grade that is neither new nor
            // defect gets "401"; a defect grade gets "402", whether or not it is also new.
            if (!quality.isNewGarment() && !quality.isDefectItem()) {
                transType = "401";
            } else if (quality.isDefectItem()) {
                transType = "402";
            }
            // An undo-pick return replaces the grade-based type with "412" whatever the grade is.
            if (undoPickAndReturnToStock) {
                transType = "412";
            }
            // The service receives the open transaction, so every stock, history and print-queue
            // write it makes is committed together on the next line.
            ArrayList<PrintQueue> printQueues = stockRoomService.receiveItemIntoStock(trans, forUnique, isGenerate, primaryID, uniqueItemID, stockRoomID, productID, sizeDefinitionID, qualityGradeID, ageInWeeks, noOfWashes, reasonCodeID, customerOwned, customerRelatedID, stockRoomLocations, quantities, isTemporaryID, modification1, modification2, modification3, labelLayout, stockTransferHeaderID, isUpdatingTransferStock,
                    null, true, 0L, 0L, 0.0, transType, 0L, false, lotNumber, stockTransferLineID, null,
                    null, true);
            trans.commit();
            return printQueues;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.rollback();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Reached only when an exception was handled without being rethrown; the caller then gets
        // null instead of a print-queue list.
        return null;
    }

    /**
     * Receives each pushed unique item into stockRoomID one at a time through
     * receiveItemIntoStock, so each item has its own transaction and commit and an earlier item
     * stays received if a later one fails. The print queues returned for all items are
     * concatenated in item order.
     */
    public ArrayList receiveItemsFromPushOrder(ArrayList<UniqueItem> items, long stockRoomID) throws ServerArchipelException {
        ArrayList pqList = new ArrayList();
        try {
            for (UniqueItem ui : items) {
                // Each item goes to the location already recorded in its fixed info with quantity
                // 1, given as one-element parallel lists of locations and quantities.
                ArrayList locations = new ArrayList();
                locations.add(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
                ArrayList quantities = new ArrayList();
                quantities.add(1);
                // The reason code starts from the stockroom default for SDO pushes, looked up once
                // per item in its own short transaction, and is replaced by the item's own reason
                // code when the fixed info carries one.
                long reasonCodeID = getDefaultReasonForSDOPush();
                if (ui.getUniqueItemFixedInfo() != null) {
                    if (ui.getUniqueItemFixedInfo().getReasonCode() != null) {
                        reasonCodeID = ui.getUniqueItemFixedInfo().getReasonCode().getID();
                    }
                }
                // sthID is the transfer header ID when the item has a stock-transfer link with a
                // header, otherwise -1. The isUpdatingTransferStock argument below is true exactly
                // in that header case, and the transfer line ID falls back to -1 the same way.
                long sthID = (ui.getStockTransferUniqueItem() != null) ? ((ui.getStockTransferUniqueItem().getStockTransferHeader() != null) ? ui.getStockTransferUniqueItem().getStockTransferHeader().getID() : -1) : -1;
                // The related-customer ID falls back to -1 when the item has no related customer;
                // undoPickAndReturnToStock is false here, so the item's quality grade alone
                // decides the transaction type.
                ArrayList pqReceived = receiveItemIntoStock(true, false, ui.getPrimaryID(), ui.getID(), stockRoomID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getUniqueItemFixedInfo().getQualityGrade().getID(), ui.getUniqueItemFixedInfo().getNoOfWeeksTotal(), ui.getWashesTotal(), reasonCodeID, ui.isCustomerOwned(), (ui.getDTORelatedCustomer() != null ? ui.getDTORelatedCustomer().getID() : -1), locations, quantities, false, ui.getModification((short) 1), ui.getModification((short) 2), ui.getModification((short) 3), null, sthID, ((ui.getStockTransferUniqueItem() != null) ? ((ui.getStockTransferUniqueItem().getStockTransferHeader() != null) ? true : false) : false), null,
                        ((ui.getStockTransferUniqueItem() != null) ? ((ui.getStockTransferUniqueItem().getStockTransferLine() != null) ? ui.getStockTransferUniqueItem().getStockTransferLine().getID() : -1) : -1), false);
                // A null result, which receiveItemIntoStock yields after a handled failure, is
                // skipped, so one failed item leaves the labels of the others in the list.
                if (pqReceived != null) {
                    pqList.addAll(pqReceived);
                }
            }
        } catch (ServerArchipelException e) {
            // A ServerArchipelException from any item ends the loop; if the handler returns, the
            // labels gathered up to that point are still returned.
            ExceptionHandlerServer.handle(e);
        }
        return pqList;
    }

    /**
     * Location rows matching sc; null after a handled failure.
     */
    public ArrayList getAllStockRoomLocationRows(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getAllStockRoomLocationRows(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Removes the container that getSearchLocationDataContainer registers; both use the same fixed
     * key, so the pair only works while the names stay identical.
     */
    public void destroySearchLocationDataContainer() {
        AppServer.destroyRemoteDataContainer("searchLocationRemoteDataContainer");
    }

    /**
     * Uses the per-location variant of the data-layer query; priorityGrade, unfinishedSizeID,
     * hasAlternativeSize and workOrderLineID are forwarded unchanged. Null after a handled
     * failure.
     */
    public ArrayList getMixedStockReservationsPerGrade(long stockRoomID, long productID, long sizeID, boolean customerOwned, boolean customerRelated, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockReservationPerGrade.getMixedStockReservationsPerGradePerLocation(trans, stockRoomID, productID, sizeID, customerOwned, customerRelated, customerID, priorityGrade, unfinishedSizeID, hasAlternativeSize, workOrderLineID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	
	
	/**
	 * Non-unique quantity on stock for the given filters. Returns 0 when the lookup fails and the
	 * handler returns, the same value as an empty stock.
	 */
	public long getNUQuantityOnStock(long productID,
            long sizeID,
            long customerID,
            int priorityGrade,
            long unfinishedSizeID,
            boolean addAlternativeSizes,
            long stockroomId) throws ServerArchipelException{
		
    	Transaction trans = null;
		try{
            trans =  TransactionManager.getInstance().getTransaction(getSession());
            return pdStockReservationPerGrade.getNUQuantityOnStock(trans, productID, sizeID, customerID, priorityGrade, unfinishedSizeID, addAlternativeSizes, stockroomId);
	    }catch(Exception e){
            ExceptionHandlerServer.handle(e);
	    }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return 0 ;
	}

		
	
	/**
	 * Stockroom with higher priority for the given business unit and work order line, or null
	 * after a handled failure.
	 */
	public StockRoom getStockRoomWithHigherPriorityForWOL(long buID, long workOrderLineID)throws ServerArchipelException{
		
    	Transaction trans = null;
		try{
            trans =  TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getStockRoomWithHigherPriorityForWOL(trans, buID, workOrderLineID);
	    }catch(Exception e){
            ExceptionHandlerServer.handle(e);
	    }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return null;
	}

	
	/**
	 * Like getReservationsPerWorkOrderLine, it reads isStoreNonUniquePerLocation from
	 * stockRoomService and passes it alongside onlyNotUnique. Returns 0 after a handled failure.
	 */
	public long getActualStock(long stockRoomID, 
							  long productID,
							  long sizeDefinitionID,
							  long qualityGradeID,
							  boolean onlyNotUnique )throws ServerArchipelException{
		
    	Transaction trans = null;
		try{
            trans =  TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getActualStock(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, stockRoomService.isStoreNonUniquePerLocation(), onlyNotUnique);
	    }catch(Exception e){
            ExceptionHandlerServer.handle(e);
	    }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
	    }
	    return 0 ;		
	}

	
	/**
	 * No catch block, so an exception from the data layer reaches the caller after the release.
	 */
	public int getAvailableNUQuantityForWO(long workOrderLineID) throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getAvailableNUQuantityForWO (trans, workOrderLineID)	;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	/**
	 * Answers true when the available quantity from the data layer is zero or negative, and false
	 * when it is positive or when no row exists at all. Example: 0 gives true, 3 gives false, and
	 * a missing record (NoDataFoundException) gives false.
	 */
	public boolean stockReservationExists(long stockRoomID, 
										  long productID,
										  long sizeDefinitionID,
										  long qualityGradeID,
										  long relatedCustomerID,
										  boolean customerOwned,
										  boolean qtyWithModifications) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			// The inner try maps only the no-data case; any other exception leaves through the
			// outer finally after the release.
			try{ 
				int sumOfQtyRealMinusReserved = pdStockQuantity.getAvailableStockQuantityIfExists(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, true);
				if( sumOfQtyRealMinusReserved <=0 )return true;
			}catch(NoDataFoundException ndfe){
				return false;
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
		// Reached when the available quantity is above zero.
		return false;
	}

	/**
	 * Combo-box list of stockrooms that serve the given business unit; null after a handled
	 * failure.
	 */
	public ArrayList getAllStockRoomsServiceOneBUForCombo(BusinessUnit bu) throws ServerArchipelException{
		
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsServiceOneBUForCombo(trans, bu);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;
	}

	
	/**
	 * Stockrooms serviced by bu, with serviceEmblems and fromWorkOrder forwarded as filters; null
	 * after a handled failure.
	 */
	public ArrayList getAllStockRoomsServicedByBUForCombo(BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsServicedByBUForCombo(trans, bu, serviceEmblems, fromWorkOrder);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
		
	}

	
	
	/**
	 * Stockrooms managed by bu; getAllStockRoomsManagedByPlant calls the same data-layer query
	 * once per business unit. Null after a handled failure.
	 */
	public ArrayList getAllStockRoomsManagedByBU(BusinessUnit bu) throws ServerArchipelException{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsManagedByBU(trans, bu);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}

	/**
	 * User-only overload; the next overload adds a business-unit restriction. Null after a handled
	 * failure.
	 */
	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(long userID) throws ServerArchipelException
	{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsServicedByUserGroupForCombo(trans, userID);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}

	
	/**
	 * Stockrooms serviced by the user's group, narrowed to bu; null after a handled failure.
	 */
	public ArrayList getAllStockRoomsServicedByUserGroupForCombo(long userID, BusinessUnit bu) throws ServerArchipelException
	{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsServicedByUserGroupForCombo(trans, userID, bu);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}

	
	/**
	 * Stockrooms that bu either services or manages, for the given user; null after a handled
	 * failure.
	 */
	public ArrayList getAllStockRoomsServicedByOrManagedByBU(long userID, BusinessUnit bu) throws ServerArchipelException{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsServicedByOrManagedByBU(trans, userID, bu);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;				
	}

	/**
	 * Combo list for a user group narrowed to one stockroom ID; null after a handled failure.
	 */
	public ArrayList getAllStockRoomsServicedByUserGroupAndStockroomForCombo(long userID, long stockRoomID) throws ServerArchipelException
	{
		 Transaction trans = null;
		 try{
			 trans =  TransactionManager.getInstance().getTransaction(getSession());
			 return pdStockRoom.getAllStockRoomsServicedByUserGroupAndStockroomForCombo(trans, userID, stockRoomID);
		 } catch (Exception ex) {			     
			 ExceptionHandlerServer.handle(ex);
		 } finally {
			 TransactionManager.getInstance().releaseTransaction(trans);
		 }	
		 return null;		
	}

	
	
	
	/**
	 * Rechecks the already-selected locations against sc in a new read. Exceptions propagate after
	 * the release.
	 */
	public boolean areLocationsStillValid(SelectionCriteria sc, ArrayList alreadySelectedSRL) throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.areLocationsStillValid(trans, sc, alreadySelectedSRL)	;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
		
		
	}

	
	/**
	 * Here storeNonUniqueLoc comes from the caller, whereas getActualStock reads the same setting
	 * from stockRoomService. notEmptyOnly is forwarded; exceptions propagate.
	 */
	public ArrayList getSizesReserved(long stockRoomID, 
				  					  long productID, 
				  					  boolean customerOwned,
				  					  long customerID,
				  					  boolean storeNonUniqueLoc,
				  					  boolean notEmptyOnly)throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getSizesReserved(trans, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, notEmptyOnly);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	/**
	 * Same reserved-sizes query with an extra SelectionCriteria filter in front; exceptions
	 * propagate.
	 */
	public ArrayList getSizesReserved(SelectionCriteria sc,
									   long stockRoomID, 
	  					  			   long productID, 
	  					  			   boolean customerOwned,
	  					  			   long customerID,
				  					   boolean storeNonUniqueLoc,
				  					   boolean notEmptyOnly)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getSizesReserved(trans, sc, stockRoomID, productID, customerOwned, customerID, storeNonUniqueLoc, notEmptyOnly);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	
	}

	
	/**
	 * Checks one priority ID against the work order line's reservations; exceptions propagate
	 * after the release.
	 */
	public boolean isPriorityFound(long workOrderLineID, int priorityID) throws ServerArchipelException{
		
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.isPriorityFound(trans, workOrderLineID, priorityID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	/**
	 * Highest reserved priority of a work order line as an int from the data layer; exceptions
	 * propagate.
	 */
	public int getHighestPriorityReserved(long workOrderLineID) throws ServerArchipelException{

		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLine.getHighestPriorityReserved(trans, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
		
	}

	
	/**
	 * Stock on one standard location for a product and ownership filter; exceptions propagate.
	 */
	public long getActualStockPerStandardLocation(long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException{
	
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getActualStockPerStandardLocation(trans, stockRoomLocationID, productID, customerOwned, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	

	}

	

	/**
	 * Builds a short stock-type string for a location. When standard locations per product exist,
	 * the first one decides: not owned without a customer gives "", not owned with a customer
	 * gives "N" plus the customer ID, owned with a customer gives "Y" plus the ID, and owned
	 * without a customer gives "". Example: owned by customer 42 gives "Y42". Without standard
	 * locations the stockroom-level rule decides.
	 */
	public String getStockType(long stockRoomLocationID) throws ServerArchipelException {
		
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			// first check if there is a standard location per product
			ArrayList stdLocations = pdStandardLocationPerProduct.loadAll(trans, stockRoomLocationID);
			if ( stdLocations != null && stdLocations.size()>0) {
				// Only element 0 is consulted; further standard locations for the same stockroom
				// location do not affect the answer.
				StandardLocationPerProduct loc = (StandardLocationPerProduct) stdLocations.get(0);
				if (!loc.isCustomerOwned() && loc.getCustomer() == null)
					return "";
				else if (!loc.isCustomerOwned() && loc.getCustomer() != null)
					return "N"+String.valueOf(loc.getCustomer().getID());
				else if (loc.isCustomerOwned() && loc.getCustomer() != null)
					return "Y"+String.valueOf(loc.getCustomer().getID());
				else
					return "";
			} else {
				// get the type of stock allowed for the stockroom location
				return pdStockRoom.getStockType(trans, stockRoomLocationID);
			}
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	
	/**
	 * Removes one size entry of a standard location and commits at once; exceptions propagate
	 * after the release.
	 */
	public void deleteStandardLocationPerSize(long standardLocationPerProductID, long sizeID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			pdStandardLocationPerSize.remove(trans, standardLocationPerProductID, sizeID);
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	
	/**
	 * Standard locations of a stockroom for an ownership filter, with onlyEmpty forwarded;
	 * exceptions propagate.
	 */
	public ArrayList getAvailableStandardLocations(long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty) throws ServerArchipelException {
		
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAvailableStandardLocations(trans, stockRoomID, customerOwned, customerID, onlyEmpty);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	
	/**
	 * Applies pending changes by their DB flag: 'I' creates the record, 'D' removes it by ID, and
	 * any other flag is skipped. All changes share the one commit after the loop.
	 */
	public void storeAllStandardLocationsPerProduct(ArrayList locations) throws ServerArchipelException
	{
		Transaction trans = null;
		try{
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			Iterator it = locations.iterator();
			while (it.hasNext()) {
				StandardLocationPerProduct loc = (StandardLocationPerProduct) it.next();
				if (loc.getDbFlag() == 'I')
					pdStandardLocationPerProduct.create(trans, loc);
				else if (loc.getDbFlag() == 'D') {
					pdStandardLocationPerProduct.remove(trans, loc.getID());
				}
			}
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Unlinks a supplier from a stockroom and commits; exceptions propagate after the release.
	 */
	public void deleteStockRoomSupplier(long stockroomID, long supplierID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoom.removeSupplier(trans, stockroomID, supplierID);
			// finally commit
			trans.commit();
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	
	
	/**
	 * Returns the data layer's int verdict unchanged; the meaning of each value is decided there.
	 */
	public int canDeleteStockRoomSupplier(long stockRoomID, long supplierID) throws ServerArchipelException {
		// check whether the supplier can be deleted from the stockroom
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.canDeleteStockRoomSupplier(trans, stockRoomID, supplierID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	
	/**
	 * The service updates the items for supplierID inside this transaction, and one commit
	 * follows.
	 */
	public void updateStockDefinitionItems( long supplierID, ArrayList stockdefinitionItems) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.updateStockDefinitionItems(trans, supplierID, stockdefinitionItems);
			// finally commit
			trans.commit();
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	
	
	/**
	 * Suppliers defined for one product in one stockroom; exceptions propagate.
	 */
	public ArrayList getStockRoomSuppliersPerProduct(long stockRoomID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getStockRoomSuppliersPerProduct(trans, stockRoomID, productID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
		
	}

	
	/**
	 * Purchase orders for a stock definition per item and customer, with onlyInProgress forwarded;
	 * exceptions propagate.
	 */
	public ArrayList getStockRoomPurchaseOrders(long stockDefinitionPerItemID, long customerID, boolean onlyInProgress) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderHeader.getStockRoomCollection(trans, stockDefinitionPerItemID, customerID, onlyInProgress);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	
	
	/**
	 * Returns the IDs produced by the service after they are committed; if the service or the
	 * commit throws, the exception propagates and no list is returned.
	 */
	public ArrayList<Long> insertStockDefinitionPerItems(ArrayList stockdefinitions) throws ServerArchipelException
	{
		Transaction trans = null;
		ArrayList<Long> stockDefintionPerItemList= null;
		try {
			trans =  TransactionManager.getInstance().getTransaction(getSession());
			stockDefintionPerItemList = stockRoomService.insertStockDefinitionPerItems(trans, stockdefinitions);
			trans.commit();
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
		return stockDefintionPerItemList;
	}

	
	/**
	 * Opens no transaction; the data-access object's SelectionCriteria-only getCollection is
	 * called directly.
	 */
	public ArrayList<ReceiveInStockHistory> getAllReceiveInStockHistorys(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdReceiveInStockHistory.getCollection(sc);
	}

	/**
	 * Validates and/or receives the given ID codes into stock for a purchase order line.
	 * @param validate whether each ID code is validated first
	 * @param process whether the (valid) ID codes are received into stock
	 * @return the validation results, or null when an error occurred
	 * @throws ServerArchipelException
	 */
	public ArrayList receiveIdCodesIntoStockPO(boolean forUnique,
											   boolean isGenerate,
											   long stockRoomID,
											   long productID,
											   long sizeDefinitionID,
											   long qualityGradeID, 
											   long reasonCodeID,
											   boolean customerOwned,
											   long customerID,
											   ArrayList stockRoomLocations,
										 	   ArrayList quantities,
										 	   boolean isTemporaryID,
										 	   LabelLayout labelLayout,
										 	   long supplierID,
										 	   boolean recordPasiveStock,
										 	   long purchaseOrderID,
										 	   long lineID,
										 	   boolean isUpdatingTransferStock,
										 	   String lotNumber,
										 	   ArrayList<String> idCodesList, boolean validate, boolean process)throws ServerArchipelException{	
		
		// One validation entry is added per ID code, and only when validate is true; with validate
		// false the returned list is empty even though codes may have been received.
		ArrayList<MultiReadDirectIssuePoolBatchContents> validated = new ArrayList<MultiReadDirectIssuePoolBatchContents>();
		MultiReadDirectIssuePoolBatchContents validatedItem = null;
		Transaction trans = null;
		try {
			
	        trans =  TransactionManager.getInstance().getTransaction( getSession());
			// Read once before the loop: whether the purchase order line is unique, which the
			// transfer check uses for every code.
			boolean isPOLunique = pdPurchaseOrderLine.isPOlineUnique(trans, lineID);
			
			for(String IDCode : idCodesList){
				
				if(validate) {
					
					validatedItem = new MultiReadDirectIssuePoolBatchContents();
					validatedItem.setIDCode(IDCode);
					// A code passes the first check only when no unique item with that code exists
					// yet in the session's current business unit; otherwise it gets the error key
					// IDCodeAlreadyExists.
					validatedItem.setValidatedOK(!scanService.uniqueItemExists(trans,  IDCode,  getSession().getCurrentBusinessUnit().getID(), false));
					if(!validatedItem.isValidatedOK())
						validatedItem.setErrorMessage("IDCodeAlreadyExists");
					
					if (validatedItem.isValidatedOK()) {
						if(isUpdatingTransferStock){
							// For transfer updates a code that passed is checked again: it stays
							// valid when the line is not unique, or when the code belongs to the
							// transfer of purchaseOrderID; otherwise the error key becomes
							// IDCodeNotForThisPO.
							validatedItem.setValidatedOK(!isPOLunique || scanService.isValidForStockTransfer(trans, purchaseOrderID, IDCode));					
							if(!validatedItem.isValidatedOK())
								validatedItem.setErrorMessage("IDCodeNotForThisPO");
						}
					}
					validated.add(validatedItem);
				}
				
				// Receives the code when process is set and either validation is off or this code
				// passed it. Example: validate and process both true with a duplicate code gives a
				// failed entry and no reception; validate false and process true receives every
				// code.
				if (process && (!validate || ( validatedItem != null && validatedItem.isValidatedOK())) )	{	
					// Each code is received as one unique item with uniqueItemID -1 and isGenerate
					// false, whatever isGenerate the caller passed.
					stockRoomService.receiveItemIntoStockPO(trans, forUnique, false, IDCode, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, 
							reasonCodeID, customerOwned, customerID, stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, 
							recordPasiveStock, purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, null, false);
				}
			}
			// One commit covers every code in the list, so the receptions of this call are
			// committed together.
			trans.commit();
		
		} catch(Exception ex){
			// On any failure the whole call is rolled back and null is returned, so the caller
			// gets no per-code results at all.
			if(trans != null)trans.rollback();
            ExceptionHandlerServer.handle(ex);
			return null;
		}finally{
			if(trans != null)TransactionManager.getInstance().releaseTransaction(trans);
		}
		return validated;
	}

	

	/**
	 * Receives every ID code without validation, reports progress through pl and gathers the print
	 * queues the service returns. Work is committed in batches, so a failure late in the list
	 * leaves earlier batches committed while the current batch is rolled back in finally.
	 */
	public ArrayList receiveIdCodesIntoStockPO(CallbackObject pl, 
											   boolean forUnique,
											   boolean isGenerate,
											   long stockRoomID,
											   long productID,
											   long sizeDefinitionID,
											   long qualityGradeID, 
											   long reasonCodeID,
											   boolean customerOwned,
											   long customerID,
											   ArrayList stockRoomLocations,
										 	   ArrayList quantities,
										 	   boolean isTemporaryID,
										 	   LabelLayout labelLayout,
										 	   long supplierID,
										 	   boolean recordPasiveStock,
										 	   long purchaseOrderID,
										 	   long lineID,
										 	   boolean isUpdatingTransferStock,
										 	   String lotNumber,
										 	   ArrayList<String> idCodesList)throws ServerArchipelException{	
		
    	Transaction trans = null;		
    	ArrayList posToPrint = new ArrayList();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
            // The proxy wraps the client callback; the bar is sized to the number of codes and
            // advances once per received code.
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(idCodesList.size());
			int nrRec = 0; 
			ArrayList list = null;
			for(int i = 0; i < idCodesList.size(); i++){
				String IDCode = idCodesList.get(i);
				list = stockRoomService.receiveItemIntoStockPO(trans, forUnique, false, IDCode, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, 
						reasonCodeID, customerOwned, customerID, stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, 
						recordPasiveStock, purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, null, false);
				posToPrint.addAll(list);
				
				proxyPL.setMessage("IDcode " + IDCode);
                proxyPL.incrementBar();
                // commit in batches
                if(nrRec++ == 500) {
                	// Because the test uses post-increment, the first batch commit happens on the
                	// 501st code (nrRec was 500 before incrementing); nrRec then restarts at 0,
                	// and the next commit comes at the 1002nd code.
                	trans.commit();
                	nrRec = 0;
                }
			}
			// Final commit for the codes received after the last batch commit.
			trans.commit();
            proxyPL.setMessage(" Process finished successfully.  ");
            proxyPL.endProcess(getSession());
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failure discards every print queue gathered so far, including those of batches
			// already committed.
			posToPrint = null;
        } finally{
        	if(trans != null)
        		trans.rollback();
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
		return posToPrint;
	}

	/**
	 * Receives one item for a purchase order line in its own transaction, then converts each
	 * returned PrintQueue into a DTOPrintQueue for the client; any other entry in the result is
	 * copied as it is.
	 */
	public ArrayList receiveItemIntoStockPO(boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID,
			long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID,
			boolean customerOwned, long customerID, ArrayList stockRoomLocations, ArrayList quantities,
			boolean isTemporaryID, LabelLayout labelLayout, long supplierID, boolean recordPasiveStock,
			long purchaseOrderID, long lineID, boolean isUpdatingTransferStock, String lotNumber,
			String supplierDelNoteNumber) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList posToPrint = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			posToPrint = stockRoomService.receiveItemIntoStockPO(trans, forUnique, isGenerate, primaryID, uniqueItemID,
					stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerID,
					stockRoomLocations, quantities, isTemporaryID, labelLayout, supplierID, recordPasiveStock,
					purchaseOrderID, lineID, isUpdatingTransferStock, lotNumber, supplierDelNoteNumber);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Resetting posToPrint makes a failure return null and skips the conversion below.
			posToPrint = null;
		} finally {
			if (trans != null)
				trans.rollback();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// create dto objects
		ArrayList dtoPosToPrint = null;
		if (posToPrint != null) {
			dtoPosToPrint = new ArrayList(posToPrint.size());
			Object obj = null;
			Iterator it = posToPrint.iterator();
			PrintQueue pq = null;
			DTOPrintQueue dto = null;
			while (it.hasNext()) {
				obj = it.next();
				if (obj instanceof PrintQueue) {
					pq = (PrintQueue) obj;
					dto = new DTOPrintQueue();
					dto.setID(pq.getID());
					dto.setLabelPrinter(pq.getLabelPrinter());
					dto.setStationNumber(pq.getStationNumber());
					dto.setStringBufferToPrint(pq.getStringBufferToPrint());
					dto.setSystemUserID(pq.getSystemUserID());
					dto.setTimestamp(pq.getTimestamp());
					// Item-related fields are filled only when the queue entry has a unique item;
					// otherwise -1 IDs and a false new-garment flag are written, so those fields
					// hold defined values instead of being left unset.
					if (pq.getUniqueItem() != null) {
						dto.setUnqueItemId(pq.getUniqueItem().getID());
						// Each nested value falls back on its own: no product gives -1 for type of
						// merchandise, no fixed info or no grade gives false, and no customer
						// gives -1.
						dto.setProductTypeOfMerchandise(pq.getUniqueItem().getProduct() != null ? pq.getUniqueItem()
								.getProduct().getTypeOfMerchandise() : -1);
						dto.setQualityGradeNewGarment(pq.getUniqueItem().getUniqueItemFixedInfo() != null
								&& pq.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade() != null ? pq
								.getUniqueItem().getUniqueItemFixedInfo().getQualityGrade().isNewGarment() : false);
						dto.setUniqueItemCustomerId(
								pq.getUniqueItem().getCustomer() != null ? pq.getUniqueItem().getCustomer().getID()
										: -1);
						dto.setPrimaryID(pq.getUniqueItem().getPrimaryID());
					} else {
						dto.setUnqueItemId(-1);
						dto.setProductTypeOfMerchandise(-1);
						dto.setQualityGradeNewGarment(false);
						dto.setUniqueItemCustomerId(-1);
					}
					dtoPosToPrint.add(dto);
				} else {
					dtoPosToPrint.add(obj);
				}
			}
		}
		return dtoPosToPrint;
	}

	/**
	 * Single-customer form: calls the service once with the flag after addModif set to true and
	 * originWO fixed at -999. Exceptions propagate after the release.
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer,
			long prefferedStockroomID, boolean woForWearers) throws ServerArchipelException {

		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return stockRoomService.getAvailableStock(tr, customerID, customerOwned, productID, sizeDefinitionID,
					priority, onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID,
					-999, woForWearers);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Forwards to the full overload with originWO -999, where stock of a separate debtor or master
	 * account is added.
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID,
			boolean isBillToCustomer, long prefferedStockroomID,
			boolean woForWearers) throws ServerArchipelException {
		// linked version to master accounts != debtors
		return getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique,
				addModif, debtorOrMasterAccountID, isBillToCustomer, prefferedStockroomID, -999,
				woForWearers);
	}

	/**
	 * Sums available stock for the customer and, when a distinct linked account is given, for that
	 * account as well. The first service call passes true in the flag position where the second
	 * passes false.
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID,
			boolean isBillToCustomer, long prefferedStockroomID, int originWO,
			boolean woForWearers) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			long qty = stockRoomService.getAvailableStock(tr, customerID, customerOwned, productID, sizeDefinitionID,
					priority, onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID,
					originWO, woForWearers);
			// The second lookup runs only when both IDs are positive and differ. Example: customer
			// 10 with master account 20 gives qty(10) + qty(20); customer 10 with account 10, or
			// with account -1, gives qty(10) alone.
			if (customerID > 0 && debtorOrMasterAccountID > 0 && customerID != debtorOrMasterAccountID) {
				// linked version to master accounts != debtors
				qty += stockRoomService.getAvailableStock(tr, debtorOrMasterAccountID, customerOwned, productID,
						sizeDefinitionID, priority, onlyNonUnique, addModif, false, isBillToCustomer, prefferedStockroomID,
						originWO, woForWearers);
			}
			return qty;
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Location list for sc; null after a handled failure.
	 */
	public ArrayList getAllStockRoomLocationLocations(SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllStockRoomLocationLocations(tr, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return null;
	}

	/**
	 * Resolves a location from stockroom, row code and location code. Returns 0 after a handled
	 * failure, so callers see the same value for a failed lookup as for whatever 0 means to the
	 * data layer.
	 */
	public long getStockRoomLocationID(long stockRoomID, String rowCode, String locationCode)
			throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getStockRoomLocationID(tr, stockRoomID, rowCode, locationCode);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return 0;
	}

	/**
	 * Quantity on one location for the given product, size, grade and ownership; 0 after a handled
	 * failure.
	 */
	public int getStockQuantityPerLocation(long stockRoomLocationID, long productID, long sizeDefinitionID,
			long qualityGradeID, boolean customerOwned, long customerID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.getStockQuantityPerLocation(tr, stockRoomLocationID, productID, sizeDefinitionID,
					qualityGradeID, customerOwned, customerID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return 0;
	}

	/**
	 * customerOwned is a Boolean object and is forwarded as it is, along with hideScanned,
	 * excludeStockInventoryScan and useDTO. Null after a handled failure.
	 */
	public ArrayList getUniqueItemsForCorrection(long productID, long sizeID, long customerID,
			Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned,
			boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getUniqueItemsForCorrection(tr, productID, sizeID, customerID, customerOwned,
					qualityGradeID, stockRoomLocationID, hideScanned, excludeStockInventoryScan, useDTO,
					stockRoomId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return null;
	}

	/**
	 * Stock quantity rows offered for correction; null after a handled failure.
	 */
	public ArrayList getStockQuantitiesForCorrection(SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.getCollectionForCorrection(tr, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return null;
	}

	/**
	 * Null or empty input returns before any transaction is opened.
	 */
	public void correctStockQuantities(ArrayList changedStockQuantities) throws ServerArchipelException {
		if (changedStockQuantities == null || changedStockQuantities.size() <= 0)
			return;
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			StockQuantity stockQuantity;
			Iterator it = changedStockQuantities.iterator();
			while (it.hasNext()) {
				stockQuantity = (StockQuantity) it.next();
				// update the STOCKROOMLOCATION DATELASTINVCHECK
				pdStockRoomLocation.updateColumn(tr, "STOCKROOMLOCATION", "DATELASTINVCHECK", stockQuantity.getStockRoomLocation()
						.getID(), new java.sql.Date(System.currentTimeMillis()));
				// The quantity correction follows the date stamp for the same element, and a
				// location listed in several elements is stamped once per element; all elements
				// share the single commit after the loop.
				pdStockQuantity.correctStockQty(tr, stockQuantity);
			}
			tr.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Loads through stockRoomService; returns null after a handled failure.
	 */
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, long qualityGradeID) throws ServerArchipelException {
		Transaction tr = null;
		StockReservationPerGrade srg = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			srg = stockRoomService.getStockReservationPerGrade(tr, stockRoomID, productID, sizeDefinitionID,
					customerID, customerOwned, qualityGradeID);
			return srg;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			srg = null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return srg;
	}

	/**
	 * Latest activity date of a reservation-per-grade, taken from the reception, issue and
	 * out-of-stock histories and returned as a long.
	 */
	public long getLastChangedDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			Date maxReceiveDate = pdReceiveInStockHistory.getMaxReceiveDate(tr, stockReservationPerGrade);
			Date maxAssignDate = pdIssueHistory.getMaxAssignDate(tr, stockReservationPerGrade);
			Date maxOutOfStockDate = pdOutOfStockHistory.getMaxOutOfStockDate(tr, stockReservationPerGrade);
			// The nested comparisons pick whichever of the three dates compares greatest under
			// ABSUtil.compareSQLDates, with ties going to the date compared second. Example with
			// receive 3, assign 5 and out-of-stock 4: receive <= assign, assign > out-of-stock, so
			// the assign date is returned.
			if (ABSUtil.compareSQLDates(maxReceiveDate, maxAssignDate) <= 0)
				if (ABSUtil.compareSQLDates(maxAssignDate, maxOutOfStockDate) <= 0)
					return ABSUtil.fromDateToLong(maxOutOfStockDate);
				else
					return ABSUtil.fromDateToLong(maxAssignDate);
			else if (ABSUtil.compareSQLDates(maxReceiveDate, maxOutOfStockDate) <= 0)
				return ABSUtil.fromDateToLong(maxOutOfStockDate);
			else
				return ABSUtil.fromDateToLong(maxReceiveDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		// After a handled failure the result is whatever fromDateToLong returns for null.
		return ABSUtil.fromDateToLong(null);
	}

	/**
	 * Sums the QTYCOUNTED column of the STOCKQUANTITY rows of one reservation-per-grade; the
	 * condition is added with the codes 1 and 9 that this class also uses in
	 * getSumQtyPickedForStockDelivery, and the sum is cast to long. 0 after a handled failure.
	 */
	public long getSumOfQtyCounted(long stockReservationPerGradeID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockReservationPerGrade", 1, Long.valueOf(stockReservationPerGradeID), 9);
			return (long) pdStockQuantity.getSumAmount(tr, "A.QTYCOUNTED", "STOCKQUANTITY A", sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return 0;
	}

	/**
	 * Service-side correction of a reservation by qty at one location in one transaction with one
	 * commit; addToExistingQuantity is forwarded unchanged.
	 */
	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode,
			long stockRoomLocationID, boolean addToExistingQuantity) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.correctStockReservation(tr, srpg, qty, reasonCode, stockRoomLocationID,
					addToExistingQuantity);
			tr.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Same correction with an explicit correction date given as a long.
	 */
	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode,
			long stockRoomLocationID, boolean addToExistingQuantity, long correctionDate) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.correctStockReservation(tr, srpg, qty, reasonCode, stockRoomLocationID,
					addToExistingQuantity, correctionDate);
			tr.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * On a handled failure this answers true, as if another stock quantity existed for the
	 * reservation.
	 */
	public boolean existAnotherStockQuantityForReservation(StockQuantity stockQuantity) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.existAnotherStockQuantityForReservation(tr, stockQuantity);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return true;
	}

	/**
	 * On a handled failure this answers true, as if the location were a standard one.
	 */
	public boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardLocationPerProduct.isLocationDefinedAsStandard(tr, stockQuantity);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
		return true;
	}

	/**
	 * FIFO value summary per stockroom, customer and purchase number; exceptions propagate.
	 */
	public ArrayList getAllStockValueFifoGeneral(long stockroomID, long customerID, long purchaseNr,
			SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueFifo.getAllStockValueFifoGeneral(tr, stockroomID, customerID, purchaseNr, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * FIFO detail rows, with showEntireHistory forwarded; exceptions propagate.
	 */
	public ArrayList getAllStockValueFifoDetails(long stockRoomID, long productID, long sizeID, long customerID,
			boolean showEntireHistory, SelectionCriteria sc) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueFifo.getAllStockValueFifoDetails(tr, stockRoomID, productID, sizeID, customerID,
					showEntireHistory, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Loads by ID through the data-access object's own load; no transaction is opened here.
	 */
	public PersistentObject getStockValueFifo(long id) throws ServerArchipelException {
		StockValueFifo obj = new StockValueFifo(id);
		pdStockValueFifo.load(obj);
		return obj;
	}

	/**
	 * Stores through the data-access object's own store, again without a transaction opened here.
	 */
	public void updateStockValueFifo(StockValueFifo obj) throws ServerArchipelException {
		pdStockValueFifo.store(obj);
	}

	/**
	 * Moves newQty out of an existing FIFO value record into a new record with its own piece
	 * value. Example: quantity 10 and actual stock 7, split 3 at a new price, leaves the original
	 * at 7 and 4 and gives the new record 3 and 3.
	 */
	public void splitStockValueFifo(StockValueFifo svf, long newQty, double newPieceValue, String remark)
	throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			// update original svf -> qty + qtyactual
			svf.setQuantity(svf.getQuantity() - newQty);
			svf.setQtyActualStock(svf.getQtyActualStock() - newQty);
			pdStockValueFifo.store(tr, svf);
			// create new
			StockValueFifo svf2 = new StockValueFifo();
			svf2.setStockReservationPerGrade(svf.getStockReservationPerGrade());
			svf2.setTransactionDate(svf.getTransactionDate());
			svf2.setTransactionType(3);
			svf2.setOrigin(8);
			svf2.setPurchaseOrderNumber(svf.getPurchaseOrderNumber());
			svf2.setQuantity(newQty);
			svf2.setQtyActualStock(newQty);
			svf2.setPieceValue(newPieceValue);
			svf2.setRemark(remark);
			stockRoomService.createOrStoreStockValueFifo(tr,svf2);
			// The update of the original and the new record share one commit.
			tr.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Current FIFO stock value for a size range and stock type; exceptions propagate.
	 */
	public ArrayList getActualStockValueFifo(long stockRoomID, long productID, String minSize, String maxSize,
			int stockType, long customerID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueFifo.getActualStockValue(tr, stockRoomID, productID, minSize, maxSize, stockType,
					customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Revalues the stock matching the filters: the actual quantity per reservation is read first,
	 * the existing FIFO values are then updated, and finally one new record per reservation is
	 * written at newPieceValue.
	 */
	public void inventoryWriteOffStockValue(long stockRoomID, long productID, String minSize, String maxSize,
			int stockType, long customerID,	double newPieceValue, String remark) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			// get actual stock before write off
			ArrayList reservations = pdStockValueFifo.getStockReservationsPerGradeQty(tr, stockRoomID, productID, minSize, 
					maxSize, stockType,	customerID);
			// update actual stock value
			pdStockValueFifo.updateActualStockValue(tr, stockRoomID, productID, minSize, maxSize, stockType,
					customerID);
			// Each new record carries the actual quantity read before the update as both quantity
			// and actual stock, today's date, transaction type 3 and origin 7; the read comes
			// first because updateActualStockValue runs before these records are written.
			if (reservations != null) {
				Iterator it = reservations.iterator();
				StockValueFifo svf2;
				while (it.hasNext()) {
					StockValueFifo svf = (StockValueFifo) it.next();	
					svf2 = new StockValueFifo();
					svf2.setStockReservationPerGrade(svf.getStockReservationPerGrade());
					svf2.setTransactionDate(new java.sql.Date(System.currentTimeMillis()));
					svf2.setTransactionType(3);
					svf2.setOrigin(7);
					svf2.setQuantity(svf.getQtyActualStock());
					svf2.setQtyActualStock(svf.getQtyActualStock());
					svf2.setPieceValue(newPieceValue);
					svf2.setRemark(remark);
					pdStockValueFifo.create(tr, svf2);
				}
			}
			tr.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}		
	}

	/**
	 * Resolves the quality grade whose PRIORITY is 1 and asks for the default return stockroom for
	 * that grade, product and size. Exceptions propagate.
	 */
	public StockRoom getDefaultStockroomForReturnEmblem(long productID,
			long sizeID) throws ServerArchipelException {
		Transaction tr = null;
		try {
			tr = TransactionManager.getInstance().getTransaction(getSession());
			long qualitygradeID = HelperService.getIDByCode(tr, "QUALITYGRADE", "PRIORITY", "QUALITYGRADE_ID",
					Integer.valueOf(1));

			return pdStockRoom.getDefaultStockroomForReturnEmblem(tr, productID, sizeID, qualitygradeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(tr);
		}
	}

	/**
	 * Estimates the stock available to replace a non-pool item: it loads the customer and its
	 * three configured grades and the wearer employment, lets QualityGrade.determineDefaultGrade
	 * choose the grade, and uses that grade's priority in the stock query.
	 */
	public long getActualStockForReplace(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long customerID = -1;
			// load the quality grades of the customer
			Customer customer = uinp.getCustomer();
			// The grade objects are filled in place before determineDefaultGrade reads them; each
			// is skipped when the customer has none.
			pdCustomer.loadInfo(trans,customer);
			
			if (customer.getFirstDaysGrade() != null) pdQualityGrade.loadInfo(trans, customer.getFirstDaysGrade());
			if (customer.getFirstIssueGrade() != null) pdQualityGrade.loadInfo(trans, customer.getFirstIssueGrade());
			if (customer.getQualityGrade() != null) pdQualityGrade.loadInfo(trans, customer.getQualityGrade());
				
			WearerEmployment we = uinp.getWearerEmployment();
			pdWearerEmployment.load(trans, we);
				
			//determine grade
			QualityGrade grade = QualityGrade.determineDefaultGrade(uinp.getProduct().getID(),uinp.getSizeDefinition().getID(),customer,we,rc);
				
			// Priority stays 1 when no grade is determined.
			int priority = 1;
			if (grade != null) priority = grade.getPriority();
		
			// check whether the wearer inventory has modifications
			ArrayList modifications = pdWearerInventory.loadAllModifications(trans,uinp.getWearerInventory().getID());
			// The query uses customer -1 and not customer-owned, asks for modified stock only when
			// the wearer inventory has at least one modification, and passes preferred stockroom 0
			// and originWO -999.
			return stockRoomService.getAvailableStock(trans,customerID,false,uinp.getProduct().getID(),uinp.getSizeDefinition().getID(),priority,false,(modifications != null && modifications.size() > 0),true,false, 0, -999, true);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stock definition per item behind a location; exceptions propagate.
	 */
	public StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getSDIFromStockRoomLocation(trans, stockRoomLocationID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Locations with SPL data for sc; exceptions propagate.
	 */
	public ArrayList getAllStockRoomLocationWithSPL(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllStockRoomLocationWithSPL(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * moveStockProcess moves stock from one stockroomlocation to another stockroomlocation depending on the location and stock criteria below. 
	 * @param progress : progresscallback to update progressbar
	 * 
	 * Location criteria:   
	 * @param minStockroomID
	 * @param maxStockroomID
	 * @param minLocationID
	 * @param maxLocationID
	 * 
	 * Stock criteria:
	 * @param minProductCode
	 * @param maxProductCode
	 * @param minSizeCode
	 * @param maxSizeCode
	 * @param stockType
	 * @param stockGrade
	 * @param bStockCustRelated
	 * @param bStockCustOwned
	 * @param stockCustomerNo
	 * @param bOverflowLocation
	 * 
	 * Options:
	 * @param bChangeStockCustRelated
	 * @param bChangeStockCustOwned
	 * @param bGeneralStock
	 * @param changeCustomerNo
	 *  
	 * @param reasonCodeID
	 * @param testRun
	 * 
	 * @exception ServerArchipelException
	 */
	public void moveStockProcess(CallbackObject progress,long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID,  
								 String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, 
								 int stockType, int stockGrade, 
								 boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo,  
								 boolean bOverflowLocation,
								 boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, 
								 boolean bGeneralStock, long changeCustomerNo,
								 long reasonCodeID, boolean testRun) throws ServerArchipelException {
		// Runs the whole range-based move in a new MoveStockProcess given only the session; no
		// transaction is opened here.
		new MoveStockProcess(getSession()).moveStock(progress,minStockroomID,maxStockroomID,minLocationID,maxLocationID,  
											   minProductCode,maxProductCode,minSizeCode,maxSizeCode, 
											   stockType, stockGrade, 
											   bStockCustRelated, bStockCustOwned, stockCustomerNo,  
											   bOverflowLocation, 
											   bChangeStockCustRelated, bChangeStockCustOwned, 
											   bGeneralStock, changeCustomerNo,
											   reasonCodeID, testRun);
	}

	
	/**
	 * Checks for a reservation of the work order line on an alternative size; exceptions
	 * propagate.
	 */
	public boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineReservation.existsWorkOrderlineReservationForAlternativeSize(trans, sizeDefID, productID, stockType, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Generic existence check over reservations for sc; exceptions propagate.
	 */
	public boolean existsWorkOrderlineReservation(SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineReservation.existsWorkOrderlineReservation(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		
	/**
	 * Unlinks a location type from a stockroom and commits; exceptions propagate.
	 */
	public void deleteLocationTypeStockroom(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoom.removeLocationTypeStockroom(trans,stockRoomID,locationTypeID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	/**
	 * One stockroom location-type record; exceptions propagate.
	 */
	public PersistentObject getLocationTypeStockroom(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getLocationTypeStockroom(trans,stockRoomID,locationTypeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	/**
	 * Location types still available to add to a stockroom; exceptions propagate.
	 */
	public ArrayList getAvailableLocationTypesStockroom(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAvailableLocationTypesStockroom(trans, stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * insert chooses between creating and updating po under parentID, and stockStore is forwarded;
	 * the returned ID is captured before the commit and returned after it.
	 */
	public long insertUpdateLocationType(PersistentObject po,long parentID,boolean insert, boolean stockStore) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long id = pdStockRoom.insertUpdateLocationType(trans,po,parentID,insert, stockStore);
			trans.commit();
			return id;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * All location types linked to a stockroom; exceptions propagate.
	 */
	public ArrayList getAllLocationTypesStockroom(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllLocationTypesStockroom(trans,stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Whether the stockroom holds defect items; exceptions propagate.
	 */
	public boolean existDefectItemsInStock(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.existDefectItemsInStock(trans,stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Whether a location type can be removed from a stockroom; exceptions propagate.
	 */
	public boolean canDeleteStockRoomLocationType(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.canDeleteStockRoomLocationType(trans, stockRoomID, locationTypeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * The verdict is stored in a local before the commit, so the value survives to the return;
	 * exceptions propagate.
	 */
	public int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			final int result = pdStockRoomLocation.canDeleteStockRoomLocation(trans, stockRoomLocationID);
			trans.commit();
			return result;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Used volume of non-unique stock quantities on a location; exceptions propagate.
	 */
	public long getUsedVolumNonUniqueSQ(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getUsedVolumNonUniqueSQ(trans, stockRoomLocationID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Average-purchase-price summary per stockroom, customer and purchase number; exceptions
	 * propagate.
	 */
	public ArrayList getAllStockValueAvgppGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueAvgpp.getAllStockValueAvgppGeneral(trans, stockroomID, customerID, purchaseNr, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Detail rows for average-price valuation within an optional date range; exceptions propagate.
	 */
	public ArrayList getAllStockValueAvgppDetails(long stockRoomID, long productID, long sizeID, long customerID, long qualityGradeID, boolean showEntireHistory, long l_dateFrom, long l_dateTo, SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A date of 0 means no bound on that side and becomes null; other values are converted
			// with ABSUtil.fromLongToDate.
			Date df = (l_dateFrom != 0 ? ABSUtil.fromLongToDate(l_dateFrom) : null);
			Date dt = (l_dateTo != 0 ? ABSUtil.fromLongToDate(l_dateTo) : null);
			return pdStockValueAvgpp.getAllStockValueAvgppDetails(trans, stockRoomID, productID, sizeID, customerID, qualityGradeID, showEntireHistory, df, dt, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Loads by ID through the data-access object's own load, without a transaction opened here.
	 */
	public PersistentObject getStockValueAvgpp(long stockValueAvgppID) throws ServerArchipelException {
		StockValueAvgpp obj = new StockValueAvgpp(stockValueAvgppID);
		pdStockValueAvgpp.load(obj);
		return obj;
	}

	
	/**
	 * Current average-price values for one product, size, grade and customer; exceptions
	 * propagate.
	 */
	public ArrayList getActualStockValueAvgpp(long stockRoomID, long productID, long sizeID, long qualityGradeID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueAvgpp.getActualStockValueAvgpp(trans, stockRoomID, productID, sizeID, qualityGradeID, customerID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Average-price values across stockrooms; allSizes and allGrades are forwarded with the code
	 * ranges. Exceptions propagate.
	 */
	public ArrayList getAllStockroomsStockValueAvgpp(long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String sizeCodeFrom, String sizeCodeTo, String gradeCodeFrom, String gradeCodeTo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockValueAvgpp.getAllStockroomsStockValueAvgpp(trans, productID, customerID, stockType, allSizes, allGrades, sizeCodeFrom, sizeCodeTo, gradeCodeFrom, gradeCodeTo);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Target locations for a move inside one stockroom, excluding exceptingStockRoomLocationID;
	 * null after a handled failure.
	 */
	public ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(long stockroomID, long locationTypeID, String area, boolean overflowLocations, long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned, long relatedCustomerID, long selectedSizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllStockRoomLocationsForMoveStockWithinStockRoom(trans, stockroomID, locationTypeID, area, overflowLocations, exceptingStockRoomLocationID, productIDs, stockCustomerRelated, stockCustomerOwned, relatedCustomerID, selectedSizeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * Products on a source location that match the move filters; exceptions propagate.
	 */
	public ArrayList getAllProductsForMoveStockWithinStockroom(long stockRoomLocationID, String productCodeFrom, String productCodeTo, String sizeCodeFrom, String sizeCodeTo, int stockGradeType, boolean stockCustomerRelated, boolean stockCustomerOwned, long stockCustomerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getAllProductsForMoveStockWithinStockroom(trans, stockRoomLocationID, productCodeFrom, productCodeTo, sizeCodeFrom, sizeCodeTo, stockGradeType, stockCustomerRelated, stockCustomerOwned, stockCustomerID);	
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}

	
	/**
	 * moveStockWithinStockroomProcess moves stock from one stockroomlocation to another stockroomlocation depending on the location and criteria below. 
	 * @param progress : progresscallback to update progressbar
	 * 
	 * stockroomfilters
	 * @param fromStockRoomLocationID
	 * @param moveCompletely
	 * 
	 * productfilters
	 * @param productCodeFrom
	 * @param productCodeTo
	 * @param sizeCodeFrom
	 * @param sizeCodeTo
	 * 
	 * optionfilters
	 * @param gradeType
	 * @param stockTypeID
	 * @param stockCustomerRelated
	 * @param stockCustomerOwned
	 * @param bGeneralStock
	 * @param stockCustomerID
	 * @param toStockRoomLocationTypeID
	 * @param toStockRoomLocationID
	 * @param bOverflowLocations
	 * @param changeQualityGrade
	 * @param newQualityGrade
	 * @param reasonCodeID
	 * @param testRun
	 * @param uniqueItemIDs
	 * @param nonUniqueItems
	 * @param isFromLocTypeService
	 * @param isToLocTypeService
	 * @param calledFromCheckInMonitor
	 * 
	 * @exception ServerArchipelException
	 */
	public void moveStockWithinStockroomProcess(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely,
												String productCodeFrom, String productCodeTo, String sizeCodeFrom, String sizeCodeTo,
												int gradeType, int stockTypeID, boolean stockCustomerRelated, boolean stockCustomerOwned, 
												boolean bGeneralStock, long stockCustomerID, long toStockRoomLocationTypeID, long toStockRoomLocationID, boolean bOverflowLocations, 
												boolean changeQualityGrade, QualityGrade newQualityGrade, long reasonCodeID, boolean testRun,
												ArrayList uniqueItemIDs, ArrayList nonUniqueItems, boolean isFromLocTypeService, boolean isToLocTypeService, boolean calledFromCheckInMonitor) 
												throws ServerArchipelException {
		// Delegates the within-stockroom move, including optional grade changes and explicit item
		// lists, to MoveStockProcess.moveCWSStock; no transaction is opened here.
		new MoveStockProcess(getSession()).moveCWSStock(progress, fromStockRoomLocationID, moveCompletely, productCodeFrom, productCodeTo, 
				sizeCodeFrom, sizeCodeTo, gradeType, stockTypeID, stockCustomerRelated, stockCustomerOwned, bGeneralStock, stockCustomerID, 
				toStockRoomLocationTypeID, toStockRoomLocationID, bOverflowLocations, changeQualityGrade, newQualityGrade, reasonCodeID, testRun, 
				uniqueItemIDs, nonUniqueItems, isFromLocTypeService, isToLocTypeService, calledFromCheckInMonitor);
	}

	
	/**
	 * @see MoveStockProcess#moveStockQuickScan(CallbackObject, long, long, ArrayList, boolean)
	 */
	public ArrayList moveStockWithinStockroomProcessQuickScan(CallbackObject progress, long fromStockRoomLocationID, long reasonCodeID, ArrayList uniqueItemIDs, boolean isFromLocTypeService) 
	throws ServerArchipelException {
		// Quick-scan move of the listed unique items off one location; the result comes straight
		// from MoveStockProcess.
		return new MoveStockProcess(getSession()).moveStockQuickScan(progress, fromStockRoomLocationID, reasonCodeID, uniqueItemIDs, isFromLocTypeService);
	}

	
	/**
	 * Defaults locationOverflowPick to false.
	 */
	public ArrayList getAllLocationTypesPerStockroom(long stockRoomID) throws ServerArchipelException {
		return getAllLocationTypesPerStockroom(stockRoomID, false);
	}

	
	/**
	 * Location types of a stockroom, with locationOverflowPick forwarded; exceptions propagate.
	 */
	public ArrayList getAllLocationTypesPerStockroom(long stockRoomID, boolean locationOverflowPick) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllLocationTypesPerStockroom(trans, stockRoomID, locationOverflowPick);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Runs the average-price update through PriceAvgUpdates inside one transaction. No commit is
	 * issued here, so whether the changes are committed is left to that class, which receives
	 * canCommit.
	 */
	public void updateAvgPrices(CallbackObject pl, long businessUnitID, boolean allSizes, boolean allQuality, String sizeCodeFrom, String sizeCodeTo, String qualityCodeFrom, String qualityCodeTo, String productCode, long productID, long currencyID, String actualValue, String actualQty, int typeOfStockID, String customerName, long ownCustomerID, 
			                    String oldPieceValue, double newPieceValue, long reasonCodeID, String remark, boolean canCommit) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		// Progress reporting is optional: with a null callback no proxy is created and every
		// progress call below is skipped.
		if (pl != null) proxyPL = new ProxyCallbackProgressListener(pl);
		
		Transaction trans = null;
		try {
			if (proxyPL != null) proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new PriceAvgUpdates(getSession()).updatePrices(trans, proxyPL, businessUnitID, allSizes, 
										    allQuality,sizeCodeFrom, sizeCodeTo, qualityCodeFrom, qualityCodeTo,  
										    productCode, productID, currencyID, actualValue, actualQty, typeOfStockID, 
										    customerName, ownCustomerID, 
										    oldPieceValue, newPieceValue, reasonCodeID, remark, canCommit);
		} catch (Exception e) {
			// Failures are passed to handleWithLogOnly under the label "Update AVG prices" instead
			// of handle.
			ExceptionHandlerServer.handleWithLogOnly(e,"Update AVG prices");
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
			// The progress bar is closed from finally, so the client sees the process end on
			// success and on failure.
			if (proxyPL != null) proxyPL.endProcess(getSession());
		}
	}

	
	/**
	 * Stockrooms ordered by priority for bu, with justFirstRecord forwarded; exceptions propagate.
	 */
	public ArrayList getAllStockRoomsByPriorities(SelectionCriteria sc, BusinessUnit bu, boolean justFirstRecord) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			trans.commit();
			return pdStockRoom.getAllStockRoomsByPriorities(trans, sc, bu, justFirstRecord);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Looks up a transfer header by reference number in one stockroom; exceptions propagate.
	 */
	public StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockTransferHeader.verifyReferenceNrStockTransfer(trans, referenceNr,stockRoomId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Stockrooms linked to a range of plant numbers and the user; null after a handled failure.
	 */
	public ArrayList getAllStockRoomsLinkedToPlantAndUserForCombo(String plantNrFrom, String plantNrTo, long userID) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllStockRoomsLinkedToPlantAndUserForCombo(trans, plantNrFrom, plantNrTo, userID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Stockrooms of a plant for one type of merchandise; null after a handled failure.
	 */
	public ArrayList getAllStockRoomsLinkedToPlant(Plant plant, int typeOfMerchandise) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllStockRoomsLinkedToPlant(trans, plant, typeOfMerchandise);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Grid rows of products in stock; null after a handled failure.
	 */
	public ArrayList getProductsInStockForGrid(SelectionCriteria criteria) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockReservationPerGrade.getProductsInStockForGrid(trans, criteria);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Pick lists for a combo box; null after a handled failure.
	 */
	public ArrayList getAllPickListsForCombo(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList data = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			data = pdPickList.getCollectionForCombo(trans, sc);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			data = null;
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return data;
	}

	
	/**
	 * Defaults idAsParameter to true.
	 */
	public PickList getPickListForPickingScan(long pickListID) throws ServerArchipelException{
		return getPickListForPickingScan(pickListID, true);
	}

	
	/**
	 * Throws "No pick list found!" whenever no pick list was obtained, which includes a lookup
	 * failure that the handler did not rethrow.
	 */
	public PickList getPickListForPickingScan(long pickListID, boolean idAsParameter) throws ServerArchipelException{
		Transaction trans = null;
		PickList pl = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pl = pdPickList.getPickListForPickingScan(trans, pickListID, idAsParameter);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if(trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		if(pl == null) throw new ServerArchipelException("No pick list found!");
		
		return pl;
	}

    /**
     * Claims a pick list for the session's workstation. If another workstation holds it, a
     * PickListLockedException with a localized message is thrown; if no workstation holds it, this
     * workstation and the start time are stored and committed; if this workstation already holds
     * it, nothing changes.
     */
    @Override
    public void lockPickListForWorkStation(long pickListID) throws PickListLockedException, ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            PickList pl = pdPickList.getPickListForPickingScan(trans, pickListID, true);
            long workstationID = getSession().getWorkstation().getID();
            if (pl.getinprocessatWorkstation() != null && pl.getinprocessatWorkstation().getID() != workstationID) {
                ABSResourceBundle res = null;
                String errMsg = "";
                try {
                    // The message comes from the bundle for the session locale; when a key is
                    // missing there, the default bundle is used with the same layout.
                    res = ABSResourceBundle.getBundle("PickingScanForm_Res", getSession().getLocale());
                    errMsg = res.getString("PickList") + " " + pl.getPicklistNumber() + " "
                            + res.getString("PickListIsCurrentlyProcessed") + " "
                            + pl.getinprocessatWorkstation().getCode() + " "
                            + pl.getinprocessatWorkstation().getDescription() + "."
                            + " " + res.getString("ProcessingNotAllowed");
                } catch (MissingResourceException me) { // no translation
                    res = ABSResourceBundle.getBundle("PickingScanForm_Res");
                    errMsg = res.getString("PickList") + " " + pl.getPicklistNumber() + " "
                            + res.getString("PickListIsCurrentlyProcessed") + " "
                            + pl.getinprocessatWorkstation().getCode() + " "
                            + pl.getinprocessatWorkstation().getDescription() + "."
                            + " " + res.getString("ProcessingNotAllowed");
                }
                throw new PickListLockedException(errMsg);
            }
            if (pl.getinprocessatWorkstation() == null) {
                // The lock fields are set on the freshly loaded info and stored in the same
                // transaction that read them.
                pdPickList.loadInfo(trans, pl);
                pl.setinprocessatWorkstation(getSession().getWorkstation());
                pl.setInprocessStarted(new Date(System.currentTimeMillis()));
                pdPickList.store(trans, pl);
                trans.commit();
            }
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * @see IStockRoomMgr#releasePickList(long pickListID)
     */
    @Override
    public void releasePickList(long pickListID) throws ServerArchipelException {
        // Clears the lock fields whenever any workstation holds the list, without checking which
        // one; an unlocked list is left alone and no commit is made.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            PickList pl = new PickList(pickListID);
            pdPickList.loadInfo(trans, pl);
            if (pl.getinprocessatWorkstation() != null) {
                pl.setinprocessatWorkstation(null);
                pl.setInprocessStarted(null);
                pdPickList.store(trans, pl);
                trans.commit();
            }
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * @see IStockRoomMgr#getProductValue(ArrayList prodList, long defaultSupplierID)
     */

    @Override
    public StockValueDTO getProductValue(ArrayList prodList, long defaultSupplierID) throws ServerArchipelException {
        // Values the whole product list in one data-layer call and returns one DTO; null after a
        // handled failure.
        Transaction trans = null;
        StockValueDTO dto = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            dto = pdStockRoom.getProductValue(trans, prodList, defaultSupplierID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return dto;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return dto;
    }

    /**
     * @see IStockRoomMgr#getValuesForProducts(ArrayList prodList, long defaultSupplierID)
     */
    @Override
    public ArrayList<StockValueDTO> getValuesForProducts(ArrayList prodList, long defaultSupplierID) throws ServerArchipelException {
        // Values each product separately by wrapping it in a one-element list, so the result has
        // one DTO per input entry in the same order. Every element must be a ProductSizeQuality or
        // the cast fails; after a handled failure the DTOs built so far are returned.
        ArrayList<StockValueDTO> valuesDTO = new ArrayList<StockValueDTO>();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for (int i = 0; i < prodList.size(); i++) {
                ArrayList<ProductSizeQuality> oneElemProdList = new ArrayList<ProductSizeQuality>();
                oneElemProdList.add((ProductSizeQuality) prodList.get(i));
                StockValueDTO stockValue = pdStockRoom.getProductValue(trans, oneElemProdList, defaultSupplierID);
                valuesDTO.add(stockValue);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return valuesDTO;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return valuesDTO;
    }

    /**
     * @see IStockRoomMgr#getTransitInOut(long stockRoomID, long customerRelatedID,long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique,boolean defectItem)
     */
    @Override
    public long getTransitInOut(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in, int unique,
                                boolean defectItem) throws ServerArchipelException {
        // Transit quantity for the filters, with in and the int unique flag forwarded; 0 after a
        // handled failure.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getTransitInOut(trans, stockRoomID, customerRelatedID, productID, sizeID, qualityGradeID, newItem, in, unique, defectItem);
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
     * @see IStockRoomMgr#getPicked(long stockRoomID, long customerRelatedID,long productID, long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem)
     */
    @Override
    public long getPicked(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, int unique, boolean defectItem)
            throws ServerArchipelException {
        // Picked quantity for the filters; 0 after a handled failure.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getPicked(trans, stockRoomID, customerRelatedID, productID, sizeID, qualityGradeID, newItem, unique, defectItem);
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
     * @see IStockRoomMgr#getAllocations(long stockRoomID, long customerRelatedID,long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique,boolean defectItem)
     */

    @Override
    public long getAllocations(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique,
                               boolean defectItem) throws ServerArchipelException {
        // Allocated quantity for the filters; here unique is a boolean, unlike the int used by
        // getTransitInOut and getPicked. 0 after a handled failure.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getAllocations(trans, stockRoomID, customerRelatedID, productID, sizeID, qualityGradeID, newItem, unique, defectItem);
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
     * Delegates to stockRoomService; null after a handled failure.
     */
    @Override
    public StockRoom getStockRoomHighestPriorityForBU(long buID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return stockRoomService.getStockRoomHighestPriorityForBU(trans, buID);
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
     * The true flag is the same one processCompletePicking passes when it walks these rows. Null
     * after a handled failure.
     */
    @Override
    public ArrayList getAllConfirmPickedItems(long pickListId) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList lst = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            lst = pdPickListLineLocation.getCollectionForConfirmPickedItems(trans, pickListId, true);
            return lst;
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
     * Delegates to a new PickListGenerator bound to the session; no transaction is opened here.
     */
    @Override
    public void processWOForPickList(ArrayList workOrders) throws ServerArchipelException {
        PickListGenerator pickListGenerator = new PickListGenerator(getSession());
        pickListGenerator.processWOForPickList(workOrders);
    }

    /**
     * Pick lists to print for route status controls; exceptions propagate.
     */
    @Override
    public ArrayList getAllPickListsToPrintForRouteStatusControls(ArrayList routeControlIds) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdPickList.getAllPickListsToPrintForRouteStatusControls(trans, routeControlIds);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    /**
     * True exactly when the data layer counts zero pick lists; a positive count gives false, and
     * so does a handled failure.
     */
    @Override
    public boolean allPickListOrdersProcessed(ArrayList originList, ArrayList stockRoomList) throws ServerArchipelException {
        Transaction trans = null;
        int noPickList = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            noPickList = pdPickList.getAllPickListOrdersProcessed(trans, originList, stockRoomList);
            if (noPickList == 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Whether a record of the given table and link ID is the origin of a pick list line;
     * exceptions propagate.
     */
    @Override
    public boolean isPickListLineRelated(String table, long link_id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPickListLineOrigin.isPickListLineRelated(trans, table, link_id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Confirms one picked scan through ScanProcedures in one transaction. A ScanException is
     * rethrown as a new ScanException carrying only its message; other exceptions propagate
     * unchanged, and nothing is committed on either path.
     */
    @Override
    public void processConfirmPicking(boolean isPickedWithDifferences, String IDCode, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID)
            throws ServerArchipelException, ScanException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ScanProcedures sp = new ScanProcedures(getSession(), trans);
            sp.processConfirmPicking(trans, isPickedWithDifferences, IDCode, quantity, pickListID, pickListLineID, pickListLineLocationID, false);
            trans.commit();
        } catch (ScanException e) {
            throw new ScanException(e.getMessage());
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Completes a pick list through PickListGenerator, then confirms every still-open
     * confirm-picked row through ScanProcedures, all in one transaction with one commit.
     */
    @Override
    public void processCompletePicking(long pickListID, long pickListLineID, int quantity, boolean pickedWithDifferences) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            PickListGenerator plg = new PickListGenerator(getSession());
            plg.processCompletePicking(trans, pickListID, pickListLineID, false);
            ScanProcedures sp = new ScanProcedures(getSession(), trans);
            PickListLine line = null;
            ArrayList cpiLines = pdPickListLineLocation.getCollectionForConfirmPickedItems(trans, pickListID, true);
            Iterator iterCPI = cpiLines.iterator();
            while (iterCPI.hasNext()) {
                ConfirmPickedItems cpi = (ConfirmPickedItems) iterCPI.next();
                // Both the location and the line are reloaded into the row's objects before their
                // flags and quantities are read.
                pdPickListLineLocation.load(trans, cpi.getPickListLineLocation());
                pdPickListLine.load(trans, cpi.getPickListLine());
                //skip pick with differences
                if (cpi.getPickListLine().isPickWithDiff())
                    continue;
                // Rows with nothing to pick and nothing picked are skipped, as are lines picked
                // with differences, checked just above.
                if (cpi.getPickListLineLocation().getQtyToPick() == 0 && cpi.getPickListLineLocation().getQtyPicked() == 0)
                    continue;
                // Confirms the remaining quantity with an empty ID code and the final flag true.
                // Example: 5 to pick and 2 picked confirms 3. Since lines with differences were
                // skipped, the first argument is false here.
                sp.processConfirmPicking(trans, cpi.getPickListLine().isPickWithDiff(), String.valueOf(""), cpi.getPickListLineLocation().getQtyToPick() - cpi.getPickListLineLocation().getQtyPicked(),
                        pickListID, cpi.getPickListLine().getID(), cpi.getPickListLineLocation().getID(), true);
            }

            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Passes -1L as the second argument of the location total; exceptions propagate.
     */
    @Override
    public int getAllStockQuantityPerLocation(long stockRoomLocationID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdStockQuantity.getAllStockQuantityPerLocation(trans, stockRoomLocationID, -1L);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Locations of a stockroom tied to one truck; exceptions propagate.
     */
    @Override
    public ArrayList getStockRoomLocationTruck(long stockroomID, long truckID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getStockRoomLocationTruck(trans, stockroomID, truckID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delegates to stockRoomService; 0 after a handled failure.
     */
    @Override
    public long getSumQtyNonUnique(long stockReservationPerGradeID) throws ServerArchipelException {
        Transaction trans = null;
        long qty = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            qty = stockRoomService.getSumQtyNonUnique(trans, stockReservationPerGradeID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return qty;
    }

    /**
     * Status of a work order found by number, origin and stockroom; exceptions propagate.
     */
    @Override
    public Status getWOStatusPerNoOrigin(long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrder.getWOStatusPerNoOrigin(trans, workOrderNumber, origin, stockRoomID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Updates the non-unique quantity of a reservation-per-grade and commits; exceptions
     * propagate.
     */
    @Override
    public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdStockQuantity.updateQtyNONUniqueSQ(trans, stockReservationPerGradeID, quantity);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Supplier row for the apparel center; exceptions propagate.
     */
    @Override
    public StockRoomSupplier getSupplierForApparelCenter() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdSupplier.getSupplierForApparelCenter(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Location matching product, stockroom, size, ownership and newCode; exceptions propagate.
     */
    @Override
    public StockRoomLocation getStockRoomLocationsUI(long productID, long stockroomID, long sizeID, long customerRelatedID, boolean customerOwned, String newCode) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getStockRoomLocationsUI(trans, productID, stockroomID, sizeID, customerRelatedID, customerOwned, newCode);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Total quantity picked for one work order line through pick lists; exceptions propagate.
     */
    @Override
    public int getSumQtyPickedForStockDelivery(long workOrderLineID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Joins pick list lines to their origins and on to the work order line and order,
            // keeping origins whose base line type equals the order's origin; the line filter is
            // added through SelectionCriteria with the same codes 1 and 9 used in
            // getSumOfQtyCounted.
            String sql = " SELECT SUM(PLL.QTYPICKED) QTYPICKED " +
                    " FROM PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO " +
                    " WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
                    " AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID " +
                    " AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                    " AND PLO.BASELINETYPE = WO.ORIGIN ";
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("WOL.WORKORDERLINE_ID", 1, Long.valueOf(workOrderLineID), 9);
            // The single summed value is converted with ABSUtil.toInt with 0 as its second
            // argument; a line without picks makes the SUM return SQL NULL.
            return ABSUtil.toInt(pdStockRoomLocation.selectOneColumnGeneric(trans, sql, sc), 0);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Pick lists for moving the stops of one route control; exceptions propagate.
     */
    @Override
    public ArrayList getPickListsForMoveStops(long routeControlId) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdPickList.getPickListsForMoveStops(trans, routeControlId);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    /**
     * Stock transactions for the stock inquiry; exceptions propagate.
     */
    @Override
    public ArrayList getAllStockTransactionsForInquiryStock(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockTransaction.getCollectionForInquiryStock(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * One stock transaction for the stock inquiry; exceptions propagate.
     */
    @Override
    public StockTransaction getStockTransactionForInquiryStock(long stocktransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockTransaction.getStockTransactionForInquiryStock(trans, stocktransactionID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Starts from an empty string, so a handled failure returns "" rather than null.
     */
    @Override
    public String getStockroomPassword(long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        String passWord = "";
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            passWord = pdStockRoom.getStockroomPassword(trans, stockRoomID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return passWord;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return passWord;
    }

    /**
     * Picked quantities per grade for a work order line; exceptions propagate.
     */
    public ArrayList getPickedQuantitiesForStockDelivery(long workOrderLineID, long qualityGradeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPickListLine.getPickedQuantitiesForStockDelivery(trans, workOrderLineID, qualityGradeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getPickList(long id) throws ServerArchipelException {
        // Loads by ID through the data-access object's own load, without a transaction opened
        // here.
        PickList obj = new PickList(id);
        pdPickList.load(obj);
        return obj;
    }

    @Override
    public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException {
        // Answers false after a handled failure.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrder.isSalesNoteFromTruckLoad(trans, workOrderID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public boolean isLotReceived(long businessUnitID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
        // Answers false after a handled failure, the same as a lot not yet received.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdReceiveInStockHistory.isLotReceived(trans, businessUnitID, productID, sizeDefinitionID, lotNumber);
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
	 * Stockrooms of one plant for a type of merchandise; exceptions propagate.
	 */
	@Override
	public ArrayList getAllStockRoomsTOM(int typeOfMerchandise, long plantID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllStockRoomsTOM(trans, typeOfMerchandise, plantID);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * Stockrooms serviced for a customer and product; null after a handled failure.
     */
    @Override
    public ArrayList getAllStockRoomsServicedByBUForCustomerProduct(long customer_id, long product_id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoom.getAllStockRoomsServicedByBUForCustomerProduct(trans, customer_id, product_id);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	

	/**
	 * Resolves the product, size and finishing-method IDs from their codes, then runs the
	 * stockroom lookup with business unit -1. Any failure, including a code lookup, returns null.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, String productCode, String sizeCode, String finishingMethodCode, long reasonCodeID, boolean checkExistingPLPC) throws ServerArchipelException
	{
		StockRoom stockroom = null;

		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long productID = HelperService.getIDByCode(trans, "product", "product_id", 1, new String[] {"code"}, new String[] {productCode});
			long sizeID = HelperService.getIDByCode(trans, "sizedefinition"   , "sizedefinition_id"   , 1, new String[] {"code"}, new String[] {sizeCode});
			long finishingMethodID = HelperService.getIDByCode(trans, "finishingmethod", "finishingmethod_id", 1, new String[] {"code"}, new String[] {finishingMethodCode});
			stockroom = pdStockRoom.getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC, -1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle (ex);
			return null;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return stockroom;
	}

	
	/**
	 * ID-based lookup of the default stockroom; null after a handled failure.
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID, boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getDefaultStockroomForPLPC(trans, customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC, businessUnitID);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle (ex);
			return null;
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Answers false after a handled failure, the same as not servicing.
	 */
	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.isBUServicingStockroom(trans, stockRoomID, businessUnitID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return false;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Unlinks all products from a location and commits; a failure goes to the handler before the
	 * commit.
	 */
	public void disconnectProductsFromLocation(long stockRoomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoomLocation.disconnectProductsFromLocation(trans, stockRoomLocationID);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
		}
		finally{
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}					
	}

	
	/**
	 * Location search that also honours already-selected locations and the receiveItems flag; null
	 * after a handled failure.
	 */
	public ArrayList getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAvailableLocations(trans, sc, selectJustNeeded, alreadySelectedSRL, receiveItems);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Builds the location search result, wraps it for remote paging and registers it in AppServer
	 * under a fixed name; the client reads it through the returned info, and
	 * destroySearchLocationDataContainer removes it.
	 */
	public DTORemoteDataContainerInfo getSearchLocationDataContainer(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL, boolean receiveItems, boolean useStockRoomLocationArea) throws ServerArchipelException {
		// The row helper mode is 1 when the stockroom-location area column is wanted, otherwise 0.
		ITableRowHelper tableRowHelper = new SearchLocationTableRowHelper(useStockRoomLocationArea ? 1 : 0);
		// When getAvailableLocations fails and returns null, the container wraps that null list.
		RemoteDataContainer searchLocationRemoteDataContainer = new RemoteDataContainer(getAvailableLocations(sc, selectJustNeeded, alreadySelectedSRL, receiveItems), tableRowHelper, false); 
		AppServer.registerRemoteDataContainer("searchLocationRemoteDataContainer", searchLocationRemoteDataContainer);
		return searchLocationRemoteDataContainer.getDTORemoteDataContainerInfo("searchLocationRemoteDataContainer");
	}

	/**
	 * Answers true after a handled failure, as if the link existed.
	 */
	public boolean existsStockRoomServicingBU(long stockRoomID, long processBUID) throws ServerArchipelException {
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomServicingBU.existsStockRoomServicingBU(trans, stockRoomID, processBUID);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle (e);
			return true;
		} finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Updates existing items and, when a second list is given, inserts new ones, all under one
	 * commit; a null insert list means update only.
	 */
	public void storeStockDefinitionItems(long supplierID, ArrayList stockdefinitionItemsForUpdate, ArrayList stockdefinitionItemsForInsert) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomService.updateStockDefinitionItems(trans, supplierID, stockdefinitionItemsForUpdate);
			if (stockdefinitionItemsForInsert != null) {
				stockRoomService.insertStockDefinitionPerItems(trans, stockdefinitionItemsForInsert);
			}
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Packs three answers into one DTONumber: the ID holds the grade priority (1 when no grade is
	 * found), the number holds the count of modifications on the wearer inventory, and the name
	 * holds the finishing-method ID as text.
	 */
	public DTONumber getPriorityForActualStock(UniqueItemNonPool uinp, ReasonCode rc) throws ServerArchipelException {
		Transaction trans = null;		
		DTONumber dtoNumber = new DTONumber(-1);
		// The declared type is already UniqueItemNonPool, so this test fails only for null, which
		// returns the untouched DTONumber(-1).
		if (!(uinp instanceof UniqueItemNonPool)) return dtoNumber;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long customerID = -1;
			Customer customer = uinp.getCustomer();
			pdCustomer.loadInfo(trans, customer);
			if (customer.getFirstDaysGrade() != null) {
				pdQualityGrade.loadInfo(trans, customer.getFirstDaysGrade());
			}
			if (customer.getFirstIssueGrade() != null) {
				pdQualityGrade.loadInfo(trans, customer.getFirstIssueGrade());
			}
			if (customer.getQualityGrade() != null) {
				pdQualityGrade.loadInfo(trans, customer.getQualityGrade());
			}
			WearerEmployment we = uinp.getWearerEmployment();
			pdWearerEmployment.load(trans, we);
			QualityGrade grade = QualityGrade.determineDefaultGrade(uinp.getProduct().getID(), uinp.getSizeDefinition().getID(), customer, we, rc);
			int priority = 1;
			if (grade != null) priority = grade.getPriority();
			ArrayList allModifications = pdWearerInventory.loadAllModifications(trans, uinp.getWearerInventory().getID());
			long fmID = pdUniqueItem.getFinishingMethodForNonUniqueItem(trans, uinp.getID());
			dtoNumber.setID(priority);
			dtoNumber.setNumber(allModifications != null ? allModifications.size() : 0L);
			// The finishing-method ID is turned into text because the name field is a String.
			dtoNumber.setName(fmID + "");
		} finally	{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return dtoNumber;
	}

	/**
	 * Stock labels for new or used stock in a stockroom; null after a handled failure.
	 */
	public ArrayList getAllStockLabels(boolean isNew, long stockRoomID)throws ServerArchipelException {
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllStockLabels(trans, isNew, stockRoomID);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle (e);
			return null;
		} 
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void fillTable(boolean isNew, long stockRoomID) throws ServerArchipelException
	{
		// Delegates without a transaction opened here.
		pdStockRoom.fillTable(isNew, stockRoomID);
	}

	
	public void updateStockLabels(ArrayList stockLabels) throws ServerArchipelException
	{
		// Delegates without a transaction opened here.
		pdStockRoom.updateStockLabels(stockLabels);
	}

	/**
	 * Delegates without a transaction opened here.
	 */
	public ArrayList getEmptyStockLabels(boolean isNew, long stockRoomID)throws ServerArchipelException {
		return pdStockRoom.getEmptyStockLabels(isNew, stockRoomID);
	}

	
	/**
	 * Answers false after a handled failure, the same as no auto-print.
	 */
	public boolean isAutoPrintStockReceptionSticker(long stockRoomID, String dialogCode, int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.isAutoPrintStockReceptionSticker(trans, stockRoomID, dialogCode, typeOfMerchandise, isGradeNew);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return false;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Smallest customer link ID from the data layer; exceptions propagate.
	 */
	public long getMinCustomerLinkID() throws ServerArchipelException {
		 Transaction trans = null;
		 try {
		    trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getMinCustomerLinkID(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Stock quantities for sc; the null initial value is returned after a handled failure.
	 */
	public ArrayList getStockQuantities(SelectionCriteria sc) throws ServerArchipelException	{
		Transaction trans = null;
		ArrayList result = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdStockQuantity.dynamicGetCollection(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
	}
		return result;
	}

	
	/**
	 * Transfer header for a work order; null after a handled failure.
	 */
	public StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockTransferHeader.getStockTransferHeaderForWorkOrder(trans, workOrderID);
		} catch (Exception e)	{
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
	}
	}

	/**
	 * Answers false after a handled failure, the same as not defined.
	 */
	public boolean supplierProductDefined(long supplierID, long productID) throws ServerArchipelException	{
		Transaction trans = null;
		try	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.supplierProductDefined(trans, supplierID, productID);
		}catch (Exception ex){
			ExceptionHandlerServer.handle (ex);
			return false;
		}finally{
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Auto-print settings per stockroom and dialog; null after a handled failure.
	 */
	public ArrayList<StockLabels> getAutoPrintPerStockroom(long stockRoomID, String dialogCode) throws ServerArchipelException
	{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAutoPrintPerStockroom(trans, stockRoomID, dialogCode);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle (ex);
			return null;
		} finally {
			if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /**
     * Answers false after a handled failure.
     */
    public boolean isCustomerRelatedSetUpForWorkorder(long workorderID) throws ServerArchipelException
    {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdCustomer.isCustomerRelatedSetUpForWorkorder(trans, workorderID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle (ex);
            return false;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Suppliers for a stockroom combo; exceptions propagate.
     */
    public ArrayList getSupplierForCombo(long stockRoomID) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdSupplier.getSupplierForCombo(trans, stockRoomID);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Highest-priority stockroom read directly from pdStockRoom, whereas
     * getStockRoomHighestPriorityForBU goes through stockRoomService. Exceptions propagate.
     */
    public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(trans, businessUnitID);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Standard locations for a plant and a set of product IDs; exceptions propagate.
     */
    public ArrayList getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdStandardLocationPerProduct.getAllForPlantAndProduct(trans, plantId, productIds);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Answers false after a handled failure, the same as not all processed.
     */
    public boolean allPickListsProcessed(long stockroomId) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdPickList.getAllPickListsProcessed(trans, stockroomId);
    	}
        catch (Exception e)
    	{
        	ExceptionHandlerServer.handle(e);
        	return false;
    	}
        finally
        {
        	if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Same check with the forPDA flag forwarded; false after a handled failure.
     */
    public boolean allPickListsProcessed(long stockroomId, boolean forPDA) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdPickList.getAllPickListsProcessed(trans, stockroomId, forPDA);
    	}
        catch (Exception e)
    	{
        	ExceptionHandlerServer.handle(e);
        	return false;
    	}
        finally
        {
        	if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Location by stockroom, row code and location code as an object, unlike
     * getStockRoomLocationID; exceptions propagate.
     */
    public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException
    {
    	Transaction trans = null;
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdStockRoomLocation.getStockRoomLocation(trans, stockRoomID, rowCode, locationCode);
    	}
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Closes the inventory check of one location when nothing is left open: DATELASTINVCHECK is
     * stamped with today, committed, and true is returned. Only the location ID filters the two
     * item queries; the other arguments are not forwarded and -1 or fixed flags are used in their
     * place.
     */
    public boolean stockInventoryCloseLocation(long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID, boolean hideScanned) throws ServerArchipelException {
    	Transaction trans = null;
    	ArrayList allScans = null;
    	try	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		allScans = pdUniqueItem.getUniqueItemsForCorrection(trans, -1, -1, -1, false, -1, stockRoomLocationID, false, false, true, -1);
    		// The second query differs from the first only in hideScanned and
    		// excludeStockInventoryScan being true.
    		ArrayList onlyNotInventory = pdUniqueItem.getUniqueItemsForCorrection(trans, -1, -1, -1, false, -1, stockRoomLocationID, true, true, true, -1);
	    	// Example: 12 items with 0 left by the second query stamps the date; 12 items with 3
	    	// left skips it.
	    	if (allScans.size() == 0 || allScans.size() > 0 && onlyNotInventory.size() == 0) {//Everything is either in status inventory or valid or all was checked
	    		pdStockRoomLocation.updateColumn(trans, "STOCKROOMLOCATION", "DATELASTINVCHECK", stockRoomLocationID, new Date(System.currentTimeMillis()));
	   			trans.commit();
	    		return true;
	    	}
    	} catch (Exception e) {
    		ExceptionHandlerServer.handle(e);
    	} finally {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    	// Reached when items remain or after a handled failure; on the first path allScans is not
    	// empty, so the answer is false.
    	return (allScans.size() == 0);
    }

    
    /**
     * Runs the range move with bGeneralStock false, then closes the inventory of maxLocationID
     * only, discarding the boolean that closing returns.
     */
    public void moveStockProcessCloseInvenory(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned, long stockCustomerNo, boolean bOverflowLocation, boolean bChangeStockCustRelated, boolean bChangeStockCustOwned, long changeCustomerNo, long reasonCodeID, boolean testRun) throws ServerArchipelException
    {
    	moveStockProcess(progress, minStockroomID, maxStockroomID, minLocationID, maxLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockType, stockGrade, bStockCustRelated, bStockCustOwned, stockCustomerNo, bOverflowLocation, bChangeStockCustRelated, bChangeStockCustOwned, false, changeCustomerNo, reasonCodeID, testRun);
    	stockInventoryCloseLocation(-1, -1, -1, null, -1, maxLocationID, false);
	}

    
    /**
     * Runs the within-stockroom move with bGeneralStock and calledFromCheckInMonitor false, then
     * stamps today's inventory-check date on the source location in a separate transaction,
     * without the item checks that stockInventoryCloseLocation makes.
     */
    public void moveStockProcessCloseInvenory(CallbackObject progress, long fromStockRoomLocationID,
			boolean moveCompletely, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode,
			int stockGradeType, int stockType, boolean stockCustomerRelated,
			boolean stockCustomerOwned, long stockRelatedCustomerID, long toLocationTypeID, long toStockRoomLocationID,
			boolean overflowLocation, boolean changeGrade,
			QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, ArrayList stockList, ArrayList stockQuantityList, boolean isFromLocTypeService, boolean isToLocTypeService) throws ServerArchipelException
	{
    	moveStockWithinStockroomProcess(progress, fromStockRoomLocationID, moveCompletely, minProductCode, maxProductCode, 
    			minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated, stockCustomerOwned, false, stockRelatedCustomerID, 
				toLocationTypeID, toStockRoomLocationID, overflowLocation, changeGrade, newQualityGrade, reasonCodeID, testRun, 
				stockList, stockQuantityList, isFromLocTypeService, isToLocTypeService, false);
		Transaction trans = null;
    	try
    	{
			trans = TransactionManager.getInstance().getTransaction(getSession());
	   		pdStockRoomLocation.updateColumn(trans, "STOCKROOMLOCATION", "DATELASTINVCHECK", fromStockRoomLocationID, new Date(System.currentTimeMillis()));
	   		trans.commit();
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
	}

    
	/**
	 * Location that holds the unique item with the given code in a stockroom; exceptions
	 * propagate.
	 */
	public StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID, String uniqueIDCode) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getStockRoomLocationFromUniqueID(trans, stockRoomID, uniqueIDCode);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Reads the customer's DEFAULTBUSINESSUNIT_ID, then returns that business unit's
	 * highest-priority stockroom through stockRoomService; exceptions propagate.
	 */
	public StockRoom getStockRoomHighestPriorityForCustomerBU(long customerID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long buID = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(customerID));
			return stockRoomService.getStockRoomHighestPriorityForBU(trans, buID);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Area codes of locations matching sc; exceptions propagate.
	 */
	public ArrayList getAllAreasForStockRoomLocation(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getAllAreasForStockRoomLocation(trans, sc);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	
	/**
	 * Area codes of one stockroom; exceptions propagate.
	 */
	public ArrayList getStockRoomAreaCodes(long stockRoomID) 
	throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getStockRoomAreaCodes(trans, stockRoomID);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}

	
	/**
	 * A UniqueOptimizedPickListException from the data layer reaches the caller unchanged; no
	 * commit is issued here.
	 */
	public PickList generateUniqueOptimizedPickListFromPool(long businessunitId, long stockroomId, String areaCode, long mobileDeviceId) 
	throws UniqueOptimizedPickListException, ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.generateUniqueOptimizedPickListFromPool(trans, businessunitId, stockroomId, areaCode, mobileDeviceId);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}

	
	
	/**
	 * Pick lists for a dynamic SelectionCriteria; exceptions propagate.
	 */
	public ArrayList getDynamicPickListCollection(SelectionCriteria sc) 
	throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.dynamicGetCollection(trans,sc);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}

	
	
	
	/**
	 * Pick list data shown when assigning a mobile device; exceptions propagate.
	 */
	public ArrayList getPickListInfoForAssignPDA(long pickListID) throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getPickListInfoForAssignPDA(trans, pickListID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Records the device assignment and commits; exceptions propagate.
	 */
	public void updatePickListAfterAssignToPDA(long pickListID, long mobileDeviceID)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPickList.updatePickListAfterAssignToPDA(trans, pickListID, mobileDeviceID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	
	/**
	 * Updates a pick list after a cancel and commits; exceptions propagate.
	 */
	public void updatePickListAfterCancel(long pickListID)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPickList.updatePickListAfterCancel(trans, pickListID);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * release and updateTimestamp are forwarded, and one commit follows; exceptions propagate.
	 */
	public void updateInProcessAtWorkstation(PickList pickList, boolean release, boolean updateTimestamp)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdPickList.updateInProcessAtWorkstation(trans, pickList, release, updateTimestamp);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}

	
	/**
	 * Origins of all lines of one pick list; exceptions propagate.
	 */
	public ArrayList getAllPLLOriginForPickList(long plId)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickListLineOrigin.getAllPLLOriginForPickList(trans, plId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	

	/**
	 * Pick list line items from active stock; exceptions propagate.
	 */
	public ArrayList getPickListLinesItemsActiveStock(long pickListID)
	throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getPickListLinesItemsActiveStock(trans, pickListID);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Defaults areaCode to false.
	 */
	public ArrayList getPickListLinesItemsFromStock(long pickListID)
	throws ServerArchipelException{
		
		return getPickListLinesItemsFromStock(pickListID,false);
	}

	
	/**
	 * Pick list line items from stock, with areaCode forwarded; exceptions propagate.
	 */
	public ArrayList getPickListLinesItemsFromStock(long pickListID, boolean areaCode)
	throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getPickListLinesItemsFromStock(trans, pickListID,areaCode);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * Pick lists for a search field; exceptions propagate.
	 */
	public ArrayList<PickList> getCollectionForSearchField(SelectionCriteria sc) 
	throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getCollectionForSearchField(trans,sc);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	
	}

	
	/**
	 * Stock definition per item for the filters, with loadDetails forwarded; the null initial
	 * value is returned after a handled failure.
	 */
	public PersistentObject getStockDefinitionPerItem( long stockRoomID, 
			long productID, 
			long sizeID,
			boolean customerOwned,
			long customerID,
			boolean loadDetails ) 
	throws ServerArchipelException{
	
		Transaction trans = null;
		PersistentObject sdi = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			sdi = pdStockDefinitionPerItem.getStockDefinitionPerItem(
					trans, 
					stockRoomID, 
					productID, 
					sizeID,
					customerOwned,
					customerID,
					loadDetails );
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return sdi;
	}

	/**
	 * Exports the given purchase order number for the plant of the session's current business
	 * unit; the plant goes both to the constructor and to the export call. Returns -1 after a
	 * handled failure, and no commit is made here.
	 */
	public long exportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException{
		
		Transaction trans = null;
		
		try {
			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ExportPOKardexShuttle(getSession(),trans, getSession().getCurrentBusinessUnit().getPlant()).exportPurchaseOrders(getSession().getCurrentBusinessUnit().getPlant(), purchaseOrderNo);
			
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Answers false after a handled failure.
	 */
	public boolean existTransForExportKardexShuttle(long purchaseOrderID) throws ServerArchipelException{

		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.existTransForExportKardexShuttle(trans, purchaseOrderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	
	/**
	 * Checks which workstation holds the purchase-requisition generation lock of a stockroom and
	 * throws StockRoomLockedException when it is not the session's own workstation. No commit is
	 * made here.
	 */
	public void lockStockRoomForPRGeneration(long stockRoomID) 
	throws StockRoomLockedException, ServerArchipelException {
		
		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			long workstationID = getSession().getWorkstation().getID();
			StockRoom sr = new StockRoom(stockRoomID);
			// The stockroom info is loaded first only so its code can appear in the error message.
			pdStockRoom.loadInfo(trans, sr);			
			
			Workstation ws = pdStockRoom.getPRGenLockingWorkstation(trans, stockRoomID, workstationID);
			
			if (ws.getID() != workstationID){
				// The locking workstation is loaded only on the error path, to show its code and
				// description.
				pdWorkstation.loadInfo(trans, ws);
				// Locked by another workstation
				ABSResourceBundle res2 = null;
				String errMsg = "";
		    try{
		      // Same locale fallback as for pick lists: the default StockRoom_Res bundle is used
		      // when the locale bundle lacks a key.
		      res2 = ABSResourceBundle.getBundle("StockRoom_Res", getSession().getLocale());
		      errMsg = res2.getString("Stockroom")+" "+sr.getCode()+" "+res2.getString("StockRoomIsCurrentlyProcessed")+" "+ws.getCode()+" "+ws.getDescription()+"."+" "+res2.getString("ProcessingNotAllowed");
		    }
		    catch(MissingResourceException me){ 
		    	res2 = ABSResourceBundle.getBundle("StockRoom_Res");
		    	errMsg = res2.getString("Stockroom")+" "+sr.getCode()+" "+res2.getString("StockRoomIsCurrentlyProcessed")+" "+ws.getCode()+" "+ws.getDescription()+"."+" "+res2.getString("ProcessingNotAllowed");
		    }                
				throw new StockRoomLockedException(errMsg);
			}
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	
	/**
	 * Releases the generation lock of a stockroom and commits; exceptions propagate.
	 */
	public void releaseStockRoomForPRGeneration(long stockRoomID) 
	throws ServerArchipelException {

		Transaction trans = null;
		
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());		
			pdStockRoom.releaseStockRoomForPRGeneration(trans, stockRoomID);
			trans.commit();
		} finally {
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	
	/**
	 * Work order number behind a pick list; exceptions propagate.
	 */
	public long getWONumberForPL(long pickListId)throws ServerArchipelException{
		Transaction trans = null; 
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickList.getWONumberForPL(trans, pickListId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Pick list line origin carrying the default issue quantity; exceptions propagate.
	 */
	public PickListLineOrigin getDefaultIssueQty(long pickListLineOriginId)
	throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPickListLineOrigin.getDefaultIssueQty(trans, pickListLineOriginId);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Servicing link between one stockroom and one business unit; exceptions propagate.
	 */
	public StockRoomServicingBU loadSRBU( long stockRoomID, long buID )
	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomServicingBU.loadSRBU(trans, stockRoomID, buID);
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Applies a stock difference to one stock quantity and commits; exceptions propagate.
	 */
	public void updateStockDifference(StockQuantity stockQuantity,long difference)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockQuantity.updateStockDifference(trans,stockQuantity,difference);
			trans.commit();
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	/**
	 * Products per stockroom with supplier definitions; null after a handled failure.
	 */
	public ArrayList getProdPerStockRoomDefineSupp(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc, long productID, boolean allProducts)
	throws ServerArchipelException{
		Transaction trans = null;
		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getProdPerStockRoomDefineSupp(trans,stockroomID, laundryOwned, customerRelatedID, sc,  productID,allProducts);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Size breakdown per new, used and defect supplier stock; null after a handled failure.
	 */
	public ArrayList getAllSizesPerStockPerNewUsedDefSupp(ArrayList stockDefinitionItems)
	throws ServerArchipelException{
		Transaction trans = null;
		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllSizesPerStockPerNewUsedDefSupp(trans,stockDefinitionItems);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Supplier products for sc; null after a handled failure.
	 */
	public ArrayList getSupplierProduct(SelectionCriteria sc)
	throws ServerArchipelException{
		Transaction trans = null;		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplierProduct.getCollectionForSupplierType(trans,sc);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * The uniqueItemIDs argument is not forwarded; null is passed in that position. Null after a
	 * handled failure.
	 */
	public ArrayList getInfoForMoveStockWithinStockRoom(long fromLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, ArrayList uniqueItemIDs, long minStockroomID)
	throws ServerArchipelException{
		Transaction trans = null;		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueItem.getInfoForMoveStockWithinStockRoom(trans,fromLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, stockGradeType, customerRelatedStock, customerOwnedStock, relatedCustomerID, null, minStockroomID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Product description; null after a handled failure.
	 */
	public String getProductDescriptionForProduct(long productID) 
	throws ServerArchipelException{
		Transaction trans = null;
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProduct.getProductDescriptionForProduct(trans, productID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
		
	
	/**
	 * Chooses between two data-layer queries by whether the current plant has the
	 * ADVANCEDPURCHASING module; a failed module check is logged and counts as absent. Null after
	 * a handled failure.
	 */
	public ArrayList<StockroomOOSActions> getAllStockroomOOSActions(long stockRoomID) throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasADVANCEDPURCHASING = false;
			try{hasADVANCEDPURCHASING = AppServer.getInstance().hasModule( getSession().getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING"  );}
			catch(Exception ex){hasADVANCEDPURCHASING = false;
			  ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			if(hasADVANCEDPURCHASING){
				return pdStockRoom.getAllStockroomOOSActions(trans, stockRoomID);}
			else return pdStockRoom.getAllStockroomOOSActionsWithoutAdvancedPurchasing(trans, stockRoomID);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Empty out-of-stock action rows for a stockroom; null after a handled failure.
	 */
	public ArrayList getEmptyStockroomOOSActions(long stockRoomID)
	throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getEmptyStockroomOOSActions(trans, stockRoomID);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	/**
	 * Restrictions of one out-of-stock action; null after a handled failure.
	 */
	public ArrayList<OOSRestriction> getAllRestrictions(long actionID) 
	throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllRestrictions(trans, actionID);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	

	/**
	 * Saves the actions with addMode forwarded and commits; exceptions propagate.
	 */
	public void updateStockroomOOSActions(ArrayList stockOOSActions, boolean addMode) 
	throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockRoom.updateStockroomOOSActions(trans,stockOOSActions, addMode);
			trans.commit();
		} finally{
			if (trans != null){
				
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Saves the internal supply chains and commits; exceptions propagate.
	 */
	public void updateInternalSupplyChains(ArrayList iscList) 
	throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInternalSupplyChain.updateInternalSupplyChains(trans,iscList);
			trans.commit();
		} finally{
			if (trans != null){
				
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	
	/**
	 * The check is followed by a commit, so any writes made by checkOutOfService are kept; the
	 * result is returned after the release.
	 */
	public boolean checkOutOfService(long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID)
	throws ServerArchipelException{
		Transaction trans = null;
		boolean ret = false;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ret = pdStockReservationPerGrade.checkOutOfService(trans, stockRoomID, productID, sizeID, qualityGradeID, isRelatedCustomer, relatedCustomerID);
			trans.commit();
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return  ret;
	}

	/**
	 * Emblem reservations of one work order line emblem; null after a handled failure.
	 */
	public ArrayList getCollectionForEmblemReservation(long workOrderLineEmblem_ID) throws ServerArchipelException {
	
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineEmblemReservation.getCollectionForEmblemReservation(trans,workOrderLineEmblem_ID);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	/**
	 * Called once per item by receiveItemsFromPushOrder; exceptions propagate.
	 */
	public long getDefaultReasonForSDOPush() throws ServerArchipelException{
		Transaction trans = null;		
		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReasoncode.getDefaultReasonForSDOPush(trans);
			
		} finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}

	
	/**
	 * Suppliers and customers of a stockroom, with type forwarded; null after a handled failure.
	 */
	public ArrayList getSupplierAndCustomerForStockRoom(long stockroomID, int type)
	throws ServerArchipelException{
		Transaction trans = null;		
	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplier.getSupplierAndCustomerForStockRoom(trans,stockroomID, type);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	
	/**
	 * Non-business days of a stockroom for one year; null after a handled failure.
	 */
	public ArrayList getStockroomNonBusinessDaysCollection(long stockroomID, int year) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdNonBusinessDay.getStockroomCollection(trans,stockroomID, year);
		} catch (Exception ex){
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally{
			if (trans != null){
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		
	}

	
	/**
	 * Delegates without a transaction opened here.
	 */
	public void storeAllNonBusinessDaysForStockroom(ArrayList list) throws ServerArchipelException {
			pdNonBusinessDay.storeAll(list);
	}

	
	/**
	 * Adds up what can be picked for a customer-related work order line from its reservation rows
	 * and, when the ADVANCEDPURCHASING module is active, from back-order allocations. Exceptions
	 * propagate.
	 */
	public long getQuantityPickableForCustomerRelatedWOL(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID, boolean nonUnique) throws ServerArchipelException {
		Transaction trans = null;
		long availableStock = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList result = pdWorkOrderLine.getReservationsPerWorkOrderLine(trans,workOrderLineID,billToCustomerRelated,customerID,stockRoomService.isStoreNonUniquePerLocation(), productID, sizeID);
			
	        if (result!=null){
	        	if (result.size()>0){
	        		//sum the quantities of all reservations
					Iterator it = result.iterator();
		            while (it.hasNext()){
		            	ArrayList record = (ArrayList)it.next();
		            	// Each row is a list whose element 12 is always added and whose element 2
		            	// is added only when nonUnique is false. Example: element 2 = 3 and
		            	// element 12 = 5 adds 5 when nonUnique, 8 otherwise.
		            	availableStock+=nonUnique?(Long)record.get(12):((Long)record.get(2))+((Long)record.get(12));
		            }
	        	}
	        }
	        // A failed module check is logged and treated as no module.
	        boolean hasADVANCEDPURCHASING = false;
	        try{
	        	hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
	        }
	        catch(Exception ex) { hasADVANCEDPURCHASING=false; ExceptionHandlerServer.handleWithLogOnly(ex,""); }
	       	if(hasADVANCEDPURCHASING) {
	       		ArrayList<Long> allocatedQuantities = pdBackOrderAllocationWOL.getAllocatedQuantityForWOL(trans, workOrderLineID,nonUnique);
				if(allocatedQuantities!=null && allocatedQuantities.size()>0){
					// The allocation list adds element 0 only when nonUnique, elements 0 and 1
					// otherwise; a null or empty list adds nothing.
					availableStock+=nonUnique?allocatedQuantities.get(0):allocatedQuantities.get(0)+allocatedQuantities.get(1);
		        }
	       	}	
	        return availableStock;
		} 
		finally {
        	 TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/** Compute Quantity Pickable for Work Order Line **/
	public long getQuantityPickableForWOL(long wolID,long customerID,boolean customerOwned,long productID,long sizeDefinitionID,int priority,boolean onlyNonUnique,boolean addModif, long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException{
		// Starts from getAvailableStock, which opens its own transaction, so the stock figure and
		// the allocations below are read in two separate transactions.
		Transaction trans = null;
		long availableStock=0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			availableStock = getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique,addModif,debtorOrMasterAccountID,isBillToCustomer, prefferedStockroomID, woForWearers);
				
			//check if advanced purchasing module is on
			boolean hasADVANCEDPURCHASING = false;
	        try{
	        	hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
	        }
	        catch(Exception ex) { hasADVANCEDPURCHASING=false; ExceptionHandlerServer.handleWithLogOnly(ex,""); }
	       	if(hasADVANCEDPURCHASING) {
	       		// With the module on, the first two allocated quantities are subtracted whatever
	       		// onlyNonUnique is, though that flag is passed to the allocation query. Example:
	       		// 10 available with allocations 4 and 1 gives 5.
	       		ArrayList<Long> allocatedQuantities = pdBackOrderAllocationWOL.getAllocatedQuantityForWOL(trans, wolID,onlyNonUnique);
				if(allocatedQuantities!=null && allocatedQuantities.size()>0){
		        	//the quantity pickable is just the quantity minus the allocated quantity
					availableStock-=allocatedQuantities.get(0)+allocatedQuantities.get(1);
				}
	       	}	
	        	
	        return availableStock;
		} 
		finally {
        	 TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/** Get ALL STOCKROOMS  in a plant for a stock room manager **/
	@SuppressWarnings({ "rawtypes" })
	public ArrayList getAllStockRoomsManagedByPlant(long plant_id)
			throws ServerArchipelException {
		// Collects, for each business unit of the plant, the stockrooms that unit manages, in
		// business-unit order; units whose plant ID differs are skipped even if the query returned
		// them. Null after a handled failure.
		ArrayList stockrooms = new ArrayList();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			ArrayList dataArray = pdBusinessUnit.getAllBusinessUnitsOfPlant(
					trans, plant_id);
			Iterator it = dataArray.iterator();
			while (it.hasNext()) {
				BusinessUnit bu = (BusinessUnit) it.next();
				if (bu.getPlant().getID() == plant_id)
					stockrooms.addAll(pdStockRoom.getAllStockRoomsManagedByBU(
							trans, bu));
			}
			return stockrooms;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	
	/** Generate Purchase Request **/
	public void generatePurchaseRequisitions(CallbackObject pl,SelectionCriteria sc) throws ServerArchipelException{
		// Runs PurchaseRequisitionProcessing inside one transaction with pl as progress callback
		// and commits once; a failure goes to the handler before the commit.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PurchaseRequisitionProcessing prg = new PurchaseRequisitionProcessing();
			prg.generatePurchaseRequisitions(pl, trans, sc);
			
			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/** Get the Internal Supplier for a given StockRoom code **/
	public Supplier getInternalSupplierForStockroomCode(String stockroomCode) throws ServerArchipelException{
		// Internal supplier for a stockroom code; null after a handled failure.
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplier.getInternalSupplierForStockroomCode(trans, stockroomCode);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	
	/** Retrieves All OOSAction 's **/
	public ArrayList<OOSAction> getAllOOSActions() throws ServerArchipelException {
		// The module flag is passed to the data layer, which decides the action list from it; a
		// failed module check counts as absent. Null after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean hasADVANCEDPURCHASING = false;
	        try{
	        	hasADVANCEDPURCHASING = AppServer.getInstance().hasModule(getSession().getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
	        }
	        catch(Exception ex) { hasADVANCEDPURCHASING=false; ExceptionHandlerServer.handleWithLogOnly(ex,""); }
	       	return pdOOSAction.getAllOOSActions(trans,hasADVANCEDPURCHASING);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	//manual creation of purchase Requisition
	public void saveManualPurchaseRequisition(PurchaseRequisition pr,boolean isUpdate,boolean updatePricesForOtherUsers) throws ServerArchipelException{
		// Saves one manual requisition with the update and price flags forwarded, then commits.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PurchaseRequisitionProcessing prProcessing = new PurchaseRequisitionProcessing();
			prProcessing.saveManualPurchaseRequisition(trans,  pr, isUpdate,updatePricesForOtherUsers);

			trans.commit();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/** Delete Supply Chain for StockRoom and ItemMaster **/
	public void deleteInternalSupplyChains(long stockRoomID,long stockDefinitionPerItemID, int gradeCategory) throws ServerArchipelException{
		// Removes the supply chains of a stockroom, item and grade category and commits.
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInternalSupplyChain.deleteInternalSupplyChains(trans, stockRoomID, stockDefinitionPerItemID, gradeCategory);
			trans.commit();
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/** Retrieve All Suppliers for a Stockroom **/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getAllSuppliers(long stockroomID) throws ServerArchipelException{
		// Starts from an empty list; the assignment only happens when the query returns, so a
		// handled failure returns that empty list.
		ArrayList<StockRoomSupplier> stockRoomSuppliers = new ArrayList<StockRoomSupplier>();
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			stockRoomSuppliers = pdStockRoom.getAllSuppliers(trans,stockroomID);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return stockRoomSuppliers;
	}

	
	/**
	 * Describes a system user as "employee number | name" when an employee is linked, otherwise by
	 * the system user name from AppServer. Example: employee number 1234 gives "1234 | " followed
	 * by the name.
	 */
	public String getUserDescriptionForPurchaseOrderRepresentatives(long systemUserID) throws ServerArchipelException{
		String description=null;
		Employee employee = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		} catch (Exception e) {
			if (trans != null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	
	/**
	 * Finds the earliest reception timestamp of the purchase order and the user who posted it;
	 * returns "" when there is no reception or the user ID is negative, otherwise the same format
	 * as getUserDescriptionForPurchaseOrderRepresentatives.
	 */
	public String getFirstReceptionUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Timestamp transactionTimestamp = pdPurchaseOrderStockTransaction.getFirstReceptionTimestampForPO(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPurchaseOrderStockTransaction.getFirstReceptionSystemUserForPO(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	
	/**
	 * Same as the first-reception variant but with the latest reception timestamp and its user.
	 */
	public String getLastReceptionUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Timestamp transactionTimestamp = pdPurchaseOrderStockTransaction.getLastReceptionTimestampForPO(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPurchaseOrderStockTransaction.getLastReceptionSystemUserForPO(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	/**
	 * Starts from an empty list, which is returned after a handled failure.
	 */
	public List<DTOPurchaseOrderApproval> getPurchaseOrderApprovalCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException{
		List<DTOPurchaseOrderApproval> poApprovals = new ArrayList<DTOPurchaseOrderApproval>();
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			poApprovals = pdPurchaseOrderApproval.getPurchaseOrderApprovalCollectionForPO(trans,conditions);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return poApprovals;
	}

	
	/**
	 * Employee by number within the plant of a business unit, with checkActive forwarded; null
	 * after a handled failure.
	 */
	public Employee getEmployeeForNumberAndPlantOfBU(long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException{
		Transaction trans = null;
		Employee employee = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			employee = pdEmployee.getEmployeeForNumberAndPlantOfBU ( trans,  employeeNumber,  businessUnitID,  checkActive);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return employee;
	}

	
	/**
	 * Default order priority for a purchase order category; null after a handled failure.
	 */
	public OrderPriority getDefaultPriorityForPurchaseOrderCategory(int orderCategory) throws ServerArchipelException{
		Transaction trans = null;
		OrderPriority orderPriority = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			orderPriority = pdOrderPriority.getDefaultPriorityForPurchaseOrderCategory (trans, orderCategory);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return orderPriority;
	}

	
	/**
	 * Country of a stockroom; null after a handled failure.
	 */
	public Country getCountryForStockroom(long stockroomID) throws ServerArchipelException{
		Transaction trans = null;
		Country country = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			country = pdCountry.getCountryForStockroom (trans, stockroomID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return country;
	}

	
	/**
	 * Country of a customer; null after a handled failure.
	 */
	public Country getCountryOfCustomer(long customerID) throws ServerArchipelException{
		Transaction trans = null;
		Country country = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			country = pdCountry.getCountryOfCustomer (trans, customerID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return country;
	}

	
	/**
	 * Starts from an empty list, which is returned after a handled failure.
	 */
	public List<DTOPOLineConfimation> getPOLineConfimationsCollectionForPO(SelectionCriteria conditions) throws ServerArchipelException{
		List<DTOPOLineConfimation> poLineConfirmations = new ArrayList<DTOPOLineConfimation>();
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			poLineConfirmations = pdPOLineConfirmation.getPOLineConfimationsCollectionForPO(trans,conditions);
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return poLineConfirmations;
	}

	
	/**
	 * Earliest confirmation timestamp of a purchase order; null when none or after a handled
	 * failure.
	 */
	public Timestamp getFirstConfirmationDate(long purchaseOrderID)  throws ServerArchipelException{
		Transaction trans = null;
		Timestamp transactionTimestamp = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			transactionTimestamp = pdPOLineConfirmation.getFirstConfirmationDate(trans,purchaseOrderID);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return transactionTimestamp;
	}

	
	/**
	 * Same shape as the reception variants, driven by the first line confirmation and its user
	 * instead of the first reception.
	 */
	public String getFirstConfirmationUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Timestamp transactionTimestamp = pdPOLineConfirmation.getFirstConfirmationDate(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPOLineConfirmation.getFirstConfirmationSystemUser(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	
	/**
	 * Latest confirmation timestamp of a purchase order; null when none or after a handled
	 * failure.
	 */
	public  Timestamp getLastConfirmationDate(long purchaseOrderID)  throws ServerArchipelException{
		Transaction trans = null;
		Timestamp transactionTimestamp = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			transactionTimestamp = pdPOLineConfirmation.getLastConfirmationDate(trans,purchaseOrderID);
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return transactionTimestamp;
	}

	
	/**
	 * Same as the first-confirmation variant but with the latest confirmation and its user.
	 */
	public String getLastConfirmationUserDescriptionForPurchaseOrderRepresentatives(long purchaseOrderID) throws ServerArchipelException{
		String description="";
		Employee employee = null;
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Timestamp transactionTimestamp = pdPOLineConfirmation.getLastConfirmationDate(trans,purchaseOrderID);
			if(transactionTimestamp==null){
				return description;
			}
			long systemUserID = pdPOLineConfirmation.getLastConfirmationSystemUser(trans,purchaseOrderID,transactionTimestamp);
			if(systemUserID<0){
				return description;
			}
			employee = pdEmployee.getEmployeeForSystemUser(trans, systemUserID);
			if(employee!=null){
				description = employee.getEmployeeNumber() + " | "+ employee.getName();
			}
			else{
				description = AppServer.getInstance().getSysUserName(systemUserID);
			}
		}
		catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return description;
	}

	/**
	 * Builds purchase orders from requisitions in one transaction. The AUTOMPROCINTPO setting is
	 * read first, outside the transaction; a read failure is logged and leaves it at 0.
	 */
	public ArrayList<PurchaseOrderHeader> generatePurchaseOrdersFromPRequisions(ArrayList<PurchaseRequisition> preqList, boolean allowCombinationOfPurchaseCategories) throws ServerArchipelException{
		Transaction trans = null;
		ArrayList<PurchaseOrderHeader> result = new ArrayList<PurchaseOrderHeader>();
		int useAutomProcIntPO = 0;
		try {
			useAutomProcIntPO = AppServer.getIntSettingValue("AUTOMPROCINTPO");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			GeneratePurchaseOrdersFromPurchaseRequisitions prg = new GeneratePurchaseOrdersFromPurchaseRequisitions();
			PurchaseOrderProcessing purchaseOrderProcessing = new PurchaseOrderProcessing();
			result = prg.generatePurchaseOrdersFromPRequisions(trans, preqList, allowCombinationOfPurchaseCategories);
			// Only when the setting equals 2 and at least one order was generated is each order's
			// generated quantity difference put on replenishment, inside the same transaction
			// before the commit.
			if(useAutomProcIntPO==2 && result!=null && !result.isEmpty()) {
				//put the generated difference in purchase order quantity on replenishment
				// for all generated Purchase Orders
				for (PurchaseOrderHeader poh : result) {
					purchaseOrderProcessing.putGeneratedDiffPurchaseOrderQuantityOnReplenishment(trans,poh.getID());
				}
			}
			trans.commit();
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Returns result as it stood at the failure: the initial empty list, or the generated
			// orders if the failure came after generation.
			return result;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	/**
	 * Retrieves a collection of workorderlines which are linked to the
	 * precalculate quantities of the many-to-one purchase order.
	 * 
	 * @param polID
	 * @return
	 */
	public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long polID)
			throws ServerArchipelException {
		// Null after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrder.getWorkOrderLinesForAdvancedPurchasingPO(trans, polID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Detail rows of purchase order lines for sc; null after a handled failure.
	 */
	public ArrayList<PurchaseOrderLineDetail> getPurchaseOrderLineDetails(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLineDetail.getCollection(trans, sc);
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
	 * Trucks used as stock locations; null after a handled failure.
	 */
	public ArrayList<Truck> getTruckStockLocations(long stockId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdTruck.getTruckStockLocations(trans, stockId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method retrieves a collection of purchase order lines from a
	 * purchase order list so that they can be used in the checkin screen
	 * 
	 * @param purchaseOrderHeaderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long purchaseOrderHeaderID, boolean showIncomplete)
			throws ServerArchipelException {
		// After a handled failure the immutable Collections.emptyList() is returned, so callers
		// must not add to it.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLine.getCollectionForCheckInItemsFromPO(trans, purchaseOrderHeaderID, showIncomplete);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return Collections.emptyList();
	}

	/**
	 * This method retrieves a collection of purchase order lines from a
	 * purchase order list so that they can be used in the checkin screen :
	 * internal purchase order
	 * 
	 * @param purchaseOrderHeaderID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long purchaseOrderHeaderID,
																				 boolean showIncomplete) throws ServerArchipelException {
		// Internal-PO variant; the same immutable empty list is returned after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPurchaseOrderLine.getCollectionForCheckInItemsFromInternalPO(trans, purchaseOrderHeaderID,
					showIncomplete);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return Collections.emptyList();
	}

	/**
	 * Answers false after a handled failure, the same as having no check-in location.
	 */
	public boolean hasCheckInLocation(long stockroomID, int shipTo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.hasCheckInLocation(trans, stockroomID, shipTo);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Check-in monitor lines, with showCompletedLines forwarded; null after a handled failure.
	 */
	public ArrayList<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines,
			long stockroomLocationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockQuantity.getCheckinMonitorLines(trans, stockroomID, showCompletedLines, stockroomLocationID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will register the checking items boolean quantity
	 * (gt0)/quantity
	 * 
	 * @param stockroom
	 * @param checkinLocationForStockRoom
	 * @param lines
	 * @param reasonCodeID
	 * @param supplierDelNoteNumber
	 * @throws ServerArchipelException
	 */
	public boolean checkInItemsInStockFromPO(PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom,
			StockRoomLocation checkinLocationForStockRoom, List<DTOPurchaseOrderLine> lines, long reasonCodeID,
			long receiptNumber, String supplierDelNoteNumber) throws ServerArchipelException {
		// Returns the completed flag from CheckInItemsFromPOProcessing after the commit; false
		// after a handled failure, the same as not completed.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean completed = new CheckInItemsFromPOProcessing(getSession()).checkInItemsInStockFromPO(trans,
					purchaseOrderHeader, stockroom, checkinLocationForStockRoom, lines, reasonCodeID, receiptNumber,
					supplierDelNoteNumber);
			trans.commit();
			return completed;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will correct the checked in quantity that was wrong by
	 * posting a correction history line, modifying the PO and removing the
	 * quantity from stock.
	 * 
	 * @param reasonCodeID
	 * @throws ServerArchipelException
	 */
	public void correctCheckedInQuantities(StockRoom stockroom, StockRoomLocation checkinLocationForStockRoom,
			int typeOfMerchandise, long reasonCodeID, List<DTOCheckinMonitorCorrections> lines)
			throws ServerArchipelException {
		// Corrects checked-in quantities through CheckInItemsFromPOProcessing in one transaction
		// with one commit.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new CheckInItemsFromPOProcessing(getSession()).correctCheckedInQuantities(trans, stockroom,
					checkinLocationForStockRoom, typeOfMerchandise, reasonCodeID, lines);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * First branch : prepare newly checked in lines for the linked Work
	 * Orders
	 * 
	 * @param lines
	 * @throws ServerArchipelException
	 */
	public void prepareWOsBasedOnCheckedInQuantities(StockRoom stockroom,
													 StockRoomLocation checkinLocationForStockRoom, long purchaseOrderLineID,
													 long stockReservationPerGradeID, int typeOfMerchandise, List<DTOCheckinMonitorLinkedWOLines> lines)
			throws ServerArchipelException {
		// Prepares linked work orders through CheckInItemsFromPOProcessing in one transaction with
		// one commit.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new CheckInItemsFromPOProcessing(getSession()).prepareWOsBasedOnCheckedInQuantities(trans, stockroom,
					checkinLocationForStockRoom, purchaseOrderLineID, stockReservationPerGradeID, typeOfMerchandise,
					lines);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Second Branch : Put-Away under the main or selected stock location for
	 * stockroom the same quantity that has been checked in
	 * 
	 * @param stockroom
	 * @param checkinLocationForStockRoom
	 * @param stockReservationPerGradeID
	 * @param typeOfMerchandise
	 * @param reasonCodeID
	 * @param lines
	 * @throws ServerArchipelException
	 */
	public void putAwayItemsBasedOnCheckedInQuantities(StockRoom stockroom,
													   StockRoomLocation checkinLocationForStockRoom, long stockReservationPerGradeID, int typeOfMerchandise,
													   long reasonCodeID, List<DTOCheckinMonitorReplenishment> lines) throws ServerArchipelException {
		// Puts away checked-in stock through CheckInItemsFromPOProcessing in one transaction with
		// one commit.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new CheckInItemsFromPOProcessing(getSession()).putAwayItemsBasedOnCheckedInQuantities(trans, stockroom,
					checkinLocationForStockRoom, stockReservationPerGradeID, typeOfMerchandise, reasonCodeID, lines);
			trans.commit();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will retrieve the standard stockroom location corresponding
	 * to the given parameters.
	 * 
	 * @return
	 */
	public StockRoomLocation getStandardStockRoomLocation(long stockroomID, String locationTypeColumn)
			throws ServerArchipelException {
		// Null after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomLocation.getStandardStockRoomLocation(trans, stockroomID, locationTypeColumn);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Screen data for a stockroom; null after a handled failure.
	 */
	public ArrayList loadStockRoomForScreen(StockRoom stockRoom) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.loadStockRoomForScreen(trans, stockRoom);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Will retrieve all the purchase order numbers and additional needed
	 * informations for the checkin-in monitor
	 * 
	 * @param productID
	 * @param sizeDefinitionID
	 * @return
	 */
	public ArrayList<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID, long productID,
																			   long sizeDefinitionID, long qualityGradeID) throws ServerArchipelException {
		// A new empty list is returned after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory
					.getPurchaseOrderInformations(trans, stockroomLocationID, productID, sizeDefinitionID, qualityGradeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return new ArrayList<DTOPurchaseOrderInformation>();
	}

	/**
	 * Will retrieve all the linked lines for corrections that have to be
	 * displayed on the screen: Filtered based on displayable
	 * 
	 * @param stockroomLocationID
	 * @param purchaseOrderLineID
	 * @return
	 */
	public ArrayList<DTOCheckinMonitorCorrections> getCheckinHistoryLines(long stockroomLocationID,
																		  long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
			throws ServerArchipelException {
		// The data-layer call receives the fixed flags false and true after the reservation ID; a
		// new empty list is returned after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.getCheckinHistoryLines(trans, stockroomLocationID, purchaseOrderLineID,
					stockReservationPerGradeID, false, true, typeOfMerchandise);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return new ArrayList<DTOCheckinMonitorCorrections>();
	}

	/**
	 * Will compute the calculations for the WO grid and display on each line
	 * the corresponding informations: available qty / reservedInPreperation /
	 * reservedInWOs / toReserve
	 * 
	 * @param purchaseOrderLineID
	 * @return
	 */
	public ArrayList<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(long stockroomLocationID,
																		long purchaseOrderLineID, long stockReservationPerGradeID, int typeOfMerchandise)
			throws ServerArchipelException {
		// A new empty list is returned after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.getCheckinWOLines(trans, stockroomLocationID, purchaseOrderLineID,
					stockReservationPerGradeID, typeOfMerchandise);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return new ArrayList<DTOCheckinMonitorLinkedWOLines>();
	}

	/**
	 * get the lines qualified for the default put-away for the quantity of
	 * status 0 of the received history
	 * 
	 * @param stockroomLocationID
	 * @param stockReservationPerGradeID
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID,
																			long stockReservationPerGradeID) throws ServerArchipelException {
		// A new empty list is returned after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdReceiveInStockHistory.getCheckinPutAwayLines(trans, stockroomLocationID,
					stockReservationPerGradeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return new ArrayList<DTOCheckinMonitorReplenishment>();
	}

	/**
	 * Warning wearerID is optional
	 * 
	 * @param stockRoomID
	 * @param customerID
	 * @param wearerID
	 * @param productID
	 * @param businessUnitID
	 * @param lminimumFutureDate
	 * @param includePODeliveryTerms
	 * @param typeOfMerchandise
	 * @throws ServerArchipelException
	 * @return
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(long stockRoomID,
																							   long customerID, long wearerID, long productID, long businessUnitID,
																							   long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID, int prewash,
																							   int typeOfMerchandise) throws ServerArchipelException {
		// The helper receives prewash before departmentID. On a failure the transaction is rolled
		// back and null is returned.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return new ExpectedDeliveryDateHelper(getSession())
					.calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(trans, stockRoomID, customerID,
							wearerID, productID, businessUnitID, lminimumFutureDate, includePODeliveryTerms, prewash,
							departmentID, typeOfMerchandise);
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;

	}

	/**
	 * @param stockRoomID
	 * @param customerID
	 * @param wearerID
	 * @param businessUnitID
	 * @param lminimumFutureDate
	 * @param includePODeliveryTerms
	 * @param departmentID
	 * @param typeOfMerchandise
	 * @return
	 * @throws ServerArchipelException
	 */
	public DTOWorkOrderDelivery calculateExpectedDeliveryDateForExtendedCustomerService(long stockRoomID,
			long customerID, long wearerID, long businessUnitID,
			long lminimumFutureDate, boolean includePODeliveryTerms, long processingBusinessUnitID, int preWash, long departmentID,
			int typeOfMerchandise) throws ServerArchipelException {
		// Passes a trailing 0 to the helper after typeOfMerchandise; rolls back and returns null
		// on a failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ExpectedDeliveryDateHelper(getSession())
					.calculateExpectedDeliveryDateForExtendedCustomerService(trans, stockRoomID, customerID, wearerID,
							businessUnitID, lminimumFutureDate, includePODeliveryTerms, 
							processingBusinessUnitID, preWash, departmentID, typeOfMerchandise, 0);
		} catch (Exception e) {
			if (trans != null) 
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;

	}

	/**
	 * Product-level internal shipping date; rolls back and returns null on a failure.
	 */
	public DTOWorkOrderDelivery calculateInternalShippingDateForExtendedCustomerService(long stockRoomID,
			long customerID, long productID, long businessUnitID, long lminimumFutureDate, int prewash) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return new ExpectedDeliveryDateHelper(getSession())
					.calculateInternalShippingDateForExtendedCustomerServiceForProduct(trans, stockRoomID, customerID,
							productID, businessUnitID, lminimumFutureDate, prewash);
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * The helper's date is converted to a long; -999 is returned after a handled failure.
	 */
	public long computeWorkOrderExpectedDeliveryDate(WorkOrder wo) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return ABSUtil.fromDateToLong(new ExpectedDeliveryDateHelper(getSession()).computeWorkOrderExpectedDeliveryDate(trans, wo));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return -999;
	}

	/**
	 * Prepared quantity of a work order line, with true as the first flag; exceptions propagate.
	 */
	public int getQuantityPreparedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLinePreparation.getQuantityPrepared(trans, true, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Reserved quantity of a work order line; exceptions propagate.
	 */
	public int getQuantityReservedForWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdWorkOrderLineReservation.getQuantityReservedPerWOL(trans, workOrderLineID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Same query as getAllBusinessUnits, but exceptions propagate instead of being turned into
	 * null.
	 */
	public ArrayList getAllStockRoomServicingBUs(long stockRoomID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoomServicingBU.loadAllBU(trans, stockRoomID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

		/**
		 * Purchase-order split criterion types for an item type; exceptions propagate.
		 */
		public ArrayList getAllPOSplitCriterionTypes(long itemType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllPOSplitCriterionTypes(trans, itemType);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Reads the supplier IDs in a transaction, then after releasing it loads each Supplier through
	 * genericLoad in ID order; a null ID list gives an empty list.
	 */
	public ArrayList getInternalSupplyChainSuppliers(long parentID, int definitionLevel, int gradeCategory) throws ServerArchipelException {
		ArrayList<Long> ids = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ids = pdInternalSupplyChain.getInternalSupplyChain(trans, parentID, definitionLevel, gradeCategory);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		ArrayList suppliers = new ArrayList();
		if (ids != null) {
			for (Long id : ids) {
				suppliers.add(genericLoad(id.longValue(), obvatia.bl.product.Supplier.class));
			}
		}
		return suppliers;
	}

	/**
	 * Deletes the existing chains for the stockroom, item and grade category, then writes iscList,
	 * both under one commit, so the new set takes the place of the old one in a single step.
	 */
	public void replaceInternalSupplyChains(long stockRoomID, long stockDefinitionPerItemID, int gradeCategory, ArrayList iscList)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdInternalSupplyChain.deleteInternalSupplyChains(trans, stockRoomID, stockDefinitionPerItemID, gradeCategory);
			pdInternalSupplyChain.updateInternalSupplyChains(trans, iscList);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Delegates to stockRoomService; exceptions propagate.
	 */
	public String getInternalSupplyChainStockroomsAsString(StockReservationPerGrade srg)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return stockRoomService.getInternalSupplyChainStockroomsAsString(trans, srg);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Link many purchase requisition to a replenishment purchase order.
	 * 
	 * @param pl
	 * @param purchaseRequisitions
	 * @throws ServerArchipelException
	 */
	public void linkPurchaseRequisitionsToReplenishmentPO(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions)
			throws ServerArchipelException {
		// Links the requisitions through LinkPurchaseRequisitionsToReplenishmentPOProcessing with
		// pl as progress callback, then commits once.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			LinkPurchaseRequisitionsToReplenishmentPOProcessing process = new LinkPurchaseRequisitionsToReplenishmentPOProcessing();
			process.linkPurchaseRequisitionsToReplenishmentPO(pl, trans, purchaseRequisitions);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Sans Quality grade
	 * 
	 * @param productID
	 * @param stockroomID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<ProductPerStock> getAllSizesNotInStockForExistingProduct(long productID, long stockroomID)
			throws ServerArchipelException {
		// A new empty list is returned after a handled failure.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStockRoom.getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(trans, productID, stockroomID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return new ArrayList<ProductPerStock>();
	}

	/**
	 * Null after a handled failure.
	 */
	public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return stockRoomService.getProductDefaultSupplierForAdvancePurchasing(trans, businessUnitID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * Set alternative supplier for many purchase requisitions the default
	 * supplier can be the same as the alternative supplier.
	 * 
	 * @param pl
	 * @param purchaseRequisitions
	 * @param supplier
	 * @throws ServerArchipelException
	 */
	public void selectPurchaseRequisitionAlternativeSupplier(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions,
															 Supplier supplier) throws ServerArchipelException {
		// Applies the alternative supplier through its processing class with pl as progress
		// callback, then commits once.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectPurchaseRequisitionAlternativeSupplierProcessing process = new SelectPurchaseRequisitionAlternativeSupplierProcessing();
			process.selectPurchaseRequisitionAlternativeSupplier(pl, trans, purchaseRequisitions, supplier);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Null after a handled failure.
	 */
	public List<Supplier> getExternalSuppliersWithLinkedSupplierProducts(long stockroomID, long laundryProductID,
																		 long laundrySizeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdSupplier.getExternalSuppliersWithLinkedSupplierProducts(trans, stockroomID, laundryProductID, laundrySizeID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	/**
	 * 
	 * @param purchaseRequisition
	 * @param aggSupplierProductSizeID
	 * @throws ServerArchipelException
	 */
	public void selectPurchaseRequisitionAlternativeSupplierProduct(PurchaseRequisition purchaseRequisition,
																	long aggSupplierProductSizeID) throws ServerArchipelException {
		// Applies the chosen supplier product size through its processing class, then commits
		// once.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectPurchaseRequisitionAlternativeSupplierProductProcessing process = new SelectPurchaseRequisitionAlternativeSupplierProductProcessing();
			process.selectPurchaseRequisitionAlternativeSupplierProduct(trans, purchaseRequisition,
					aggSupplierProductSizeID);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
