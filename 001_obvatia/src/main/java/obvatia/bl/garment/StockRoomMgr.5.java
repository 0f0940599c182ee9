package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.garment.IPDPickList;
import obvatia.dal.garment.IPDPickListLine;
import obvatia.dal.garment.IPDPickListLineOrigin;
import obvatia.dal.garment.IPDPickListLineLocation;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.PickListLockedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class StockRoomMgr extends GenericManager implements IStockRoomMgr {
    private transient IPDStockRoom pdStockRoom;
    private transient IPDStockRoomLocation pdStockRoomLocation;
    private transient IPDStockQuantity pdStockQuantity;
    private transient IPDReceiveInStockHistory pdReceiveInStockHistory;
    private transient IPDSupplier pdSupplier;
    private transient IPDStockTransaction pdStockTransaction;
    private transient IPDPickList pdPickList;
    private transient IPDPickListLine pdPickListLine;
    private transient IPDPickListLineOrigin pdPickListLineOrigin;
    private transient IPDPickListLineLocation pdPickListLineLocation;
    private transient IPDWorkOrder pdWorkOrder;


    @Override
    public void lockPickListForWorkStation(long pickListID) throws PickListLockedException, ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Loads the pick list with the flag true. A lock held by this same workstation passes
            // through untouched, so calling this again from the owning workstation does nothing
            // and does not fail.
            PickList pl = pdPickList.getPickListForPickingScan(trans, pickListID, true);
            long workstationID = getSession().getWorkstation().getID();
            // The list is refused only when another workstation holds it. A null holder means
            // free, and a matching ID means this workstation already owns it.
            if (pl.getinprocessatWorkstation() != null && pl.getinprocessatWorkstation().getID() != workstationID) {
                ABSResourceBundle res = null;
                String errMsg = "";
                try {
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
                // Thrown before any store, so a refused lock writes nothing. The finally block
                // still releases the transaction.
                throw new PickListLockedException(errMsg);
            }
            // The lock is stamped only when the list is free. A repeat call from the owner keeps
            // the original start time and does not commit.
            if (pl.getinprocessatWorkstation() == null) {
                // loadInfo fills in the object before it is stored, so the store writes the loaded
                // fields together with the new holder.
                pdPickList.loadInfo(trans, pl);
                pl.setinprocessatWorkstation(getSession().getWorkstation());
                // java.sql.Date is used for the start stamp, so it is the moment of locking taken
                // from the current clock.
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
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Only the ID is set here; loadInfo fills in the fields that are then checked and
            // stored.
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
        ArrayList<StockValueDTO> valuesDTO = new ArrayList<StockValueDTO>();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for (int i = 0; i < prodList.size(); i++) {
                ArrayList<ProductSizeQuality> oneElemProdList = new ArrayList<ProductSizeQuality>();
                // Every element of prodList must be a ProductSizeQuality, or the cast fails and
                // the list built so far is returned after the handler.
                oneElemProdList.add((ProductSizeQuality) prodList.get(i));
                StockValueDTO stockValue = pdStockRoom.getProductValue(trans, oneElemProdList, defaultSupplierID);
                valuesDTO.add(stockValue);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On failure the values gathered before the error are returned, so the result may be
            // shorter than prodList.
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

    @Override
    public StockRoom getStockRoomHighestPriorityForBU(long buID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Uses stockRoomService, not one of the pd fields declared in this class.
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

    @Override
    public ArrayList getAllConfirmPickedItems(long pickListId) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList lst = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The flag true is the same one processCompletePicking passes when it reads these
            // lines.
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


    @Override
    public void processWOForPickList(ArrayList workOrders) throws ServerArchipelException {
        // Work orders are handed to a new PickListGenerator bound to this session. No transaction
        // is opened here.
        PickListGenerator pickListGenerator = new PickListGenerator(getSession());
        pickListGenerator.processWOForPickList(workOrders);
    }


    @Override
    public ArrayList getAllPickListsToPrintForRouteStatusControls(ArrayList routeControlIds) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            data = pdPickList.getAllPickListsToPrintForRouteStatusControls(trans, routeControlIds);
        } finally {
            // The release is not guarded against null, unlike the methods above; it runs even when
            // getTransaction itself failed.
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    @Override
    public boolean allPickListOrdersProcessed(ArrayList originList, ArrayList stockRoomList) throws ServerArchipelException {
        Transaction trans = null;
        int noPickList = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            noPickList = pdPickList.getAllPickListOrdersProcessed(trans, originList, stockRoomList);
            // True means the query counted no unprocessed pick list orders. An error also returns
            // false, the same as "not all processed".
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
     * The whole confirmation runs in one transaction and commits only after ScanProcedures
     * succeeds. The last argument false marks this as a single scan, not part of a
     * complete-picking run.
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
            // Rethrown with only the message, so the original stack trace and cause are dropped.
            // The transaction is released without a commit.
            throw new ScanException(e.getMessage());
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public void processCompletePicking(long pickListID, long pickListLineID, int quantity, boolean pickedWithDifferences) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            PickListGenerator plg = new PickListGenerator(getSession());
            // The generator finishes the line first. After that, every remaining open location is
            // confirmed for its outstanding quantity in the same transaction.
            plg.processCompletePicking(trans, pickListID, pickListLineID, false);
            ScanProcedures sp = new ScanProcedures(getSession(), trans);
            PickListLine line = null;
            ArrayList cpiLines = pdPickListLineLocation.getCollectionForConfirmPickedItems(trans, pickListID, true);
            Iterator iterCPI = cpiLines.iterator();
            while (iterCPI.hasNext()) {
                ConfirmPickedItems cpi = (ConfirmPickedItems) iterCPI.next();
                // Both objects are reloaded so the checks below read current quantities and flags
                // inside this transaction.
                pdPickListLineLocation.load(trans, cpi.getPickListLineLocation());
                pdPickListLine.load(trans, cpi.getPickListLine());
                //skip pick with differences
                if (cpi.getPickListLine().isPickWithDiff())
                    continue;
                // Locations with nothing to pick and nothing picked are skipped, so no
                // zero-quantity confirmation is written.
                if (cpi.getPickListLineLocation().getQtyToPick() == 0 && cpi.getPickListLineLocation().getQtyPicked() == 0)
                    continue;
                // The quantity confirmed is what is still open. For example, 10 to pick with 4
                // picked confirms 6. No ID code is passed, and true marks this as part of complete
                // picking. pickWithDiff is always false at this point because of the skip above.
                sp.processConfirmPicking(trans, cpi.getPickListLine().isPickWithDiff(), String.valueOf(""), cpi.getPickListLineLocation().getQtyToPick() - cpi.getPickListLineLocation().getQtyPicked(),
                        pickListID, cpi.getPickListLine().getID(), cpi.getPickListLineLocation().getID(), true);
            }

            // One commit covers the generator step and all confirmations. Any exception goes to
            // the handler without a commit, so nothing is kept. The quantity and
            // pickedWithDifferences arguments are not used.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    @Override
    public int getAllStockQuantityPerLocation(long stockRoomLocationID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // -1L is passed as the second filter of the lower layer, as this method takes only a
            // location.
            return pdStockQuantity.getAllStockQuantityPerLocation(trans, stockRoomLocationID, -1L);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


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

    @Override
    public int getSumQtyPickedForStockDelivery(long workOrderLineID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Sums the picked quantity over pick list lines whose origin is this work order line.
            // The origin type must match the work order's origin, so links to other kinds of base
            // line with the same ID are not counted.
            String sql = " SELECT SUM(PLL.QTYPICKED) QTYPICKED " +
                    " FROM PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER WO " +
                    " WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
                    " AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID " +
                    " AND WO.WORKORDER_ID = WOL.WORKORDER_ID " +
                    " AND PLO.BASELINETYPE = WO.ORIGIN ";
            SelectionCriteria sc = new SelectionCriteria();
            // Restricts the sum to the one work order line. The numeric arguments are operator and
            // type codes of SelectionCriteria.
            sc.addCondition("WOL.WORKORDERLINE_ID", 1, Long.valueOf(workOrderLineID), 9);
            // SUM yields null when no lines match; toInt with default 0 turns that into 0.
            int qty = ABSUtil.toInt(pdStockRoomLocation.selectOneColumnGeneric(trans, sql, sc), 0);
            return qty;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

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

    @Override
    public String getStockroomPassword(long stockRoomID) throws ServerArchipelException {
        Transaction trans = null;
        // An empty string is the result when the handler returns after an error.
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
        PickList obj = new PickList(id);
        pdPickList.load(obj);
        return obj;
    }


    @Override
    public boolean isSalesNoteFromTruckLoad(long workOrderID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrder.isSalesNoteFromTruckLoad(trans, workOrderID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // A handled error reads as "not from a truck load".
            return false;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public boolean isLotReceived(long businessUnitID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdReceiveInStockHistory.isLotReceived(trans, businessUnitID, productID, sizeDefinitionID, lotNumber);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // A handled error reads as "not received".
            return false;
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }
    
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

    @Override
    public ArrayList getAllStockRoomsServicedByBUForCustomerProduct(long customer_id, long product_id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList stockrooms = pdStockRoom.getAllStockRoomsServicedByBUForCustomerProduct(trans, customer_id, product_id);
            return stockrooms;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On error null is returned, not an empty list.
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

}
