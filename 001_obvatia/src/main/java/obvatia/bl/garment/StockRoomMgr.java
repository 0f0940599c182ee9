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

/**
 * Service facade over the stock-room data-access objects. Each method takes a transaction from the
 * session, delegates to one data-access call and releases the transaction in finally, so a pooled
 * transaction is never held past a single call.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {

    /**
     * Data-access collaborators. They are transient, so they are not part of any serialized form
     * of this manager.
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

    public void storeAllStockRoomsServicingBU(long parentID, ArrayList stockrooms) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdStockRoomServicingBU.storeAll(trans, parentID, stockrooms);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            trans.commit();
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList getAllBusinessUnits(long stockroomID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomServicingBU.loadAllBU(trans, stockroomID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // Null signals a failure that ExceptionHandlerServer has already handled. It is not an
            // empty result.
            return null;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Object caching is switched on for this transaction before the lookup, so objects
            // loaded repeatedly during the location search are shared within the call.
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
     * Default counts unique items only, the same as passing alsoNonUnique = false.
     */
    public long getUsedVolum(long stockroomLocationID) throws ServerArchipelException {
        return getUsedVolum(stockroomLocationID, false);
    }

    public long getUsedVolum(long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStockRoomLocation.getUsedVolum(trans, stockroomLocationID, alsoNonUnique);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // 0 is returned on a handled failure. Callers cannot tell it from a location that
            // really uses no volume.
            return 0L;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Default hides zero-quantity rows, the same as passing showZeroQty = false.
     */
    public ArrayList getAllProductsPerStockRoomLocation(long stockroomLocationID) throws ServerArchipelException {
        return getAllProductsPerStockRoomLocation(stockroomLocationID, false);
    }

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
     * Removes the quantity row identified by both the grade reservation and the location. Both IDs
     * are needed to pick one row.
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
     * A null SelectionCriteria means no extra filtering is passed down.
     */
    public ArrayList getWorkOrderReservationsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException {
        return getWorkOrderReservationsPerStock(stockDefinitionPerItemID, null);
    }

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

    public boolean existItemsInStock(long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.existItemsInStock(trans, productID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On a handled failure this reports true ("items exist") rather than false. Callers
            // therefore see the same answer as when stock is present.
            return true;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public boolean existStandardLocations(long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProduct.existStandardLocations(trans, productID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // As above, a failure is reported as true, so an unknown state reads as "standard
            // locations exist".
            return true;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList getReservationsPerWorkOrderLine(long workOrderLineID, boolean billToCustomerRelated, long customerID, long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // No catch here. Any exception reaches the caller unchanged, unlike most methods in
            // this class. Whether non-unique stock is stored per location comes from the
            // stock-room service setting, not from the caller.
            return pdWorkOrderLine.getReservationsPerWorkOrderLine(trans, workOrderLineID, billToCustomerRelated, customerID,
                    stockRoomService.isStoreNonUniquePerLocation(), productID, sizeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getAvailableUniqueStockQuantity(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Also lets exceptions propagate. Whether reservations and modified items affect the
            // count is decided by the two boolean flags passed straight through.
            return pdStockQuantity.getAvailableStockQuantity(trans, stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID, qtyWithModifications, subtractReserved);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList<PrintQueue> receiveItemIntoStock(boolean forUnique, boolean isGenerate, String primaryID, long uniqueItemID, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID, ArrayList stockRoomLocations, ArrayList quantities, boolean isTemporaryID, Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, long stockTransferLineID, boolean undoPickAndReturnToStock) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            QualityGrade quality = new QualityGrade(qualityGradeID);
            pdQualityGrade.loadInfo(trans, quality);
            // transaction type depends on the grade: new, used or defect item
            String transType = "10";
            if (!quality.isNewGarment() && !quality.isDefectItem()) {
                transType = "401";
            } else if (quality.isDefectItem()) {
                transType = "402";
            }
            // Undoing a pick overrides every grade-based type. A returned item is booked as 412
            // whatever its grade.
            if (undoPickAndReturnToStock) {
                transType = "412";
            }
            // The literal arguments fix this entry point's behaviour for the shared receive
            // routine. The caller cannot choose them, only the values passed in above.
            return stockRoomService.receiveItemIntoStock(trans, forUnique, isGenerate, primaryID, uniqueItemID, stockRoomID, productID, sizeDefinitionID, qualityGradeID, ageInWeeks, noOfWashes, reasonCodeID, customerOwned, customerRelatedID, stockRoomLocations, quantities, isTemporaryID, modification1, modification2, modification3, labelLayout, stockTransferHeaderID, isUpdatingTransferStock,
                    null, true, 0L, 0L, 0.0, transType, 0L, false, lotNumber, stockTransferLineID, null,
                    null, true);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.rollback();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Receives every unique item of a push order one at a time, each through receiveItemIntoStock
     * with its own transaction. A later failure therefore does not undo items already received.
     */
    public ArrayList receiveItemsFromPushOrder(ArrayList<UniqueItem> items, long stockRoomID) throws ServerArchipelException {
        ArrayList pqList = new ArrayList();
        try {
            for (UniqueItem ui : items) {
                // Each unique item goes to exactly one location with quantity 1. The two lists are
                // parallel, so index 0 of locations pairs with index 0 of quantities.
                ArrayList locations = new ArrayList();
                locations.add(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
                ArrayList quantities = new ArrayList();
                quantities.add(1);
                // The default SDO push reason is used unless the item's fixed info carries its own
                // reason code, which then wins.
                long reasonCodeID = getDefaultReasonForSDOPush();
                if (ui.getUniqueItemFixedInfo() != null) {
                    if (ui.getUniqueItemFixedInfo().getReasonCode() != null) {
                        reasonCodeID = ui.getUniqueItemFixedInfo().getReasonCode().getID();
                    }
                }
                // -1 marks "no transfer header". It applies both when the item has no stock
                // transfer link and when the link has no header.
                long sthID = (ui.getStockTransferUniqueItem() != null) ? ((ui.getStockTransferUniqueItem().getStockTransferHeader() != null) ? ui.getStockTransferUniqueItem().getStockTransferHeader().getID() : -1) : -1;
                // isUpdatingTransferStock is true only when a transfer header exists, matching
                // sthID above. The customer and transfer-line arguments likewise fall back to -1
                // when the related object is absent.
                ArrayList pqReceived = receiveItemIntoStock(true, false, ui.getPrimaryID(), ui.getID(), stockRoomID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getUniqueItemFixedInfo().getQualityGrade().getID(), ui.getUniqueItemFixedInfo().getNoOfWeeksTotal(), ui.getWashesTotal(), reasonCodeID, ui.isCustomerOwned(), (ui.getDTORelatedCustomer() != null ? ui.getDTORelatedCustomer().getID() : -1), locations, quantities, false, ui.getModification((short) 1), ui.getModification((short) 2), ui.getModification((short) 3), null, sthID, ((ui.getStockTransferUniqueItem() != null) ? ((ui.getStockTransferUniqueItem().getStockTransferHeader() != null) ? true : false) : false), null,
                        ((ui.getStockTransferUniqueItem() != null) ? ((ui.getStockTransferUniqueItem().getStockTransferLine() != null) ? ui.getStockTransferUniqueItem().getStockTransferLine().getID() : -1) : -1), false);
                // A null result is skipped, so pqList only gathers print-queue entries from
                // receipts that returned one.
                if (pqReceived != null) {
                    pqList.addAll(pqReceived);
                }
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
        return pqList;
    }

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

    public void destroySearchLocationDataContainer() {
        // The container name must match the one used when the search-location container was
        // registered, or nothing is destroyed.
        AppServer.destroyRemoteDataContainer("searchLocationRemoteDataContainer");
    }

    /**
     * Returns reservations across grades per location. priorityGrade, the alternative-size flag
     * and the unfinished size are passed through unchanged to steer which grades and sizes are
     * included.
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
}
