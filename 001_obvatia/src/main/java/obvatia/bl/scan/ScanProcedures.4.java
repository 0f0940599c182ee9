package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * ScanProcedures contains all procedures to create scan records based on scan
 * transactions for unique items and pools. These procedures create the scan
 * record and update the unique item and pool records based on the scanned
 * transaction.
 */
public class ScanProcedures extends ScanProcesses {

    public ArrayList issuePoolItem(Transaction t, boolean createUI, boolean issueFromStock, long workOrderID, long customerId,
            long productID, long sizeDefID, long finMethodID, long reasonCodeID,
            long gradeID, long issuedGradeID, String primaryID, long codeLabelLayoutID, long nameLabelLayoutID,
            ArrayList emblems, Date endDateFullRent, boolean customerOwned, boolean isRelatedCustomer, BusinessUnit bu, Supplier supplier, long codeLabelPrinterID, long nameLabelPrinterID,
            long poolUniqueItemID, boolean fromPurchasesOrder, PurchaseOrderLine pol, boolean leaseItem,
            double replacePrice, boolean markExitFlagMissingEmblem, Date markExitFlagDateMissingEmblem,
            String markExitFlagRemarkMissingEmblem, int quantity, WorkOrderLine wol, DistributionPoint dp, boolean willBeSold, String companySerial) throws Exception {

        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Date date = new java.sql.Date(System.currentTimeMillis());
        Status status = new Status(AppServer.getInstance().getStatusID("UI", "20", session.getLocale()));
        Stay stay = new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale()));
        long prevGradeID = -1;
        long prevStockRoomlocationID = -1;
        long prevStockRoomloc = -1;
        boolean prevCustomerOwned = customerOwned;
        long clWebServiceTransID = -1;
        Scan scan;
        UniqueItem pool;

        if (!issueFromStock && poolUniqueItemID != -1) {
            //get the unique item
            pool = new UniqueItemPool(poolUniqueItemID);
            pdUniqueItem.load(t, pool);

            if (pol != null && pol.getID() > 0) {
                pdPurchaseOrderLine.load(t, pol);

            }
            Stay prevstay = pool.getStay();
            //set fields of the unique item based on the scanned information found in the scan transaction
            //of the scan device
            pool.setPrevStatus(pool.getStatus());
            pool.setPrevStay(pool.getStay());
            pool.setStatus(status);
            pool.setStatusChangeDate(ts);

            if (companySerial != null) {
                pool.setSecondaryID(companySerial);
            }

            if (pool.getStay() == null || pool.getStay().getID() != stay.getID()) {
                pool.setStayChangeDate(ts);
            }
            pool.setStay(stay);
            pool.setFinishingMethod(new FinishingMethod(finMethodID));
            pool.setPoolItem(1);
            prevCustomerOwned = pool.isCustomerOwned();
            pool.setCustomerOwned(customerOwned);

            if (customerId != -1) {
                long masterAccId = HelperService.getIDByCode(t, "customer", "customer_id", "masteraccount_id", new Long(customerId));
                int customerType = (int) HelperService.getIDByCode(t, "customer", "customer_id", "customerrelated", new Long(customerId));
                if (masterAccId != customerId && customerType == 3) {
                    pool.setRelatedCustomer(new MasterAccount(masterAccId));
                } else {
                    pool.setRelatedCustomer(new Customer(customerId));
                }
            } else {
                pool.setRelatedCustomer(null);
            }
            pool.setDeliveryFromStock(false);
            pool.setStartRentFrom(1);

            //update the fixed info 
            if (pool.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
                pool.getUniqueItemFixedInfo().setFirstIssueDate(date);
            }
            pool.getUniqueItemFixedInfo().setLastIssueDate(date);
            pool.getUniqueItemFixedInfo().setNumberOfIssues(pool.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
            pool.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
            prevGradeID = pool.getUniqueItemFixedInfo().getQualityGrade().getID();
            pool.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(issuedGradeID));
            pool.getUniqueItemFixedInfo().setIssuedByWorkOrder(new WorkOrder(workOrderID));
            pool.getUniqueItemFixedInfo().setReasonCode(new ReasonCode(reasonCodeID));
            // update the days in stock
            pool.getUniqueItemFixedInfo().setDaysInStockPrevious(pool.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
                    + ABSUtil.getNoDaysInBetween(pool.getUniqueItemFixedInfo().getLastOnStockDate(), date));
            pool.getUniqueItemFixedInfo().setTemporaryID(false);

            prevStockRoomlocationID = pool.getUniqueItemFixedInfo().getStockRoomLocation() != null ? pool.getUniqueItemFixedInfo().getStockRoomLocation().getID() : 0;

            if (prevStockRoomlocationID > 0) {
                prevStockRoomloc = HelperService.getIDByCode(t, "StockRoomLocation", "StockRoomLocation_id", "StockRoom_ID", prevStockRoomlocationID);
            }
            //the unique item is now out of stock, so set stockroomlocation to null
            pool.getUniqueItemFixedInfo().setStockRoomLocation(null);
            pool.getUniqueItemFixedInfo().setLossChargeInvoiceLine(new InvoiceLineProduct(0L));
            pool.getUniqueItemFixedInfo().setLossChargeDate(null);

            // lease item
            if (leaseItem) {
                if (pool.getLeaseWeeks() == null) {
                    pool.setLeaseWeeks(0);
                    pool.setReplacementPrice(replacePrice);
                    pool.setResidualValueAmount(replacePrice);
                    pool.setResidualValue(100.0);
                }
            } else {
                pool.setResidualValue(0.0);
            }
            ((UniqueItemPool) pool).setDistributionPoint(dp);
            //take the purchase price and count the item as received on the purchase order line
            if (pol != null && pol.getID() > 0 && !issueFromStock) {
                pool.getUniqueItemFixedInfo().setPurchasePrice(pol.getPurchasePrice());
                if (pol.getQuantityReceived() < pol.getQuantityOrdered()) {
                    pol.setQuantityReceived(pol.getQuantityReceived() + 1);
                    pdPurchaseOrderLine.store(t, pol);
                }
            }
            //save the unique item
            pdUniqueItem.store(t, pool);

            clWebServiceTransID = pdUniqueItem.createWebServiceTransaction(t, pool, "U", -1);

            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("22", session.getLocale());
            //create scan record
            scan = pool.makeScan(session.toUserSession(), transactionTypeID);
            scan.setPrevStay(prevstay);

        } else {
            //else if non existing pool - new pool item is added to the system

            //create the unique item
            pool = new UniqueItemPool(-1);
            pool.setBusinessUnit(bu);
            pool.setPrimaryID(primaryID);
            if (scanService.isAssignIDCodeToSecondary(t, pool.getBusinessUnit().getID(), 1, pool.getPrimaryID())) {
                pool.setSecondaryID(pool.getPrimaryID());
            }
            if (companySerial != null) {
                pool.setSecondaryID(companySerial);
            }
            pool.setIdCodeSequenceNumber(1);

            pool.setStatus(status);
            pool.setStatusChangeDate(ts);
            pool.setStay(stay);
            pool.setStayChangeDate(ts);
            pool.setLastScanDate(ts);
            pool.setItemInfoUpdateDate(date);
            pool.setProduct(new Product(productID));
            pool.setSizeDefinition(new SizeDefinition(sizeDefID));
            pool.setFinishingMethod(new FinishingMethod(finMethodID));
            pool.setPoolItem(1);
            pool.setCustomerOwned(customerOwned);
            if (customerId != -1) {
                long masterAccId = HelperService.getIDByCode(t, "customer", "customer_id", "masteraccount_id", customerId);
                int customerType = (int) HelperService.getIDByCode(t, "customer", "customer_id", "customerrelated", customerId);
                if (masterAccId != customerId && customerType == 3) {
                    pool.setRelatedCustomer(new MasterAccount(masterAccId));
                } else {
                    pool.setRelatedCustomer(new Customer(customerId));
                }
            } else {
                pool.setRelatedCustomer(null);
            }
            pool.setDeliveryFromStock(false);
            pool.setStartRentFrom(1);

            //set the purchase date, first issue date, last issue date
            //get and set supplier and purchase price from the purchase order line
            UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo();
            fixedInfo.setPurchaseDate(date);
            fixedInfo.setFirstIssueDate(date);
            fixedInfo.setLastIssueDate(date);
            fixedInfo.setNumberOfIssues(1);
            fixedInfo.setEndDateFullRent(endDateFullRent);
            fixedInfo.setQualityGrade(new QualityGrade(issuedGradeID));
            if (!fromPurchasesOrder) {
                fixedInfo.setSupplier(supplier);
                fixedInfo.setCurrency(supplier.getCurrency());
                if (pool.getID() == -1) {
                    fixedInfo.setPurchasePrice(0.0);
                }
            } else {
                fixedInfo.setSupplier(pol != null && pol.getPurchaseOrderHeader() != null ? pol.getPurchaseOrderHeader().getSupplier() : supplier);
                fixedInfo.setCurrency(pol != null && pol.getPurchaseOrderHeader() != null ? pol.getPurchaseOrderHeader().getCurrency() : supplier.getCurrency());
                fixedInfo.setPurchasePrice(pol != null ? pol.getPurchasePrice() : 0.0);
            }
            fixedInfo.setIssuedByWorkOrder(new WorkOrder(workOrderID));
            fixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
            pool.setUniqueItemFixedInfo(fixedInfo);

            // lease item
            if (leaseItem) {
                pool.setLeaseWeeks(0);
                pool.setReplacementPrice(replacePrice);
                pool.setResidualValueAmount(replacePrice);
                pool.setResidualValue(100.0);
            } else {
                pool.setResidualValue(0.0);
            }

            ((UniqueItemPool) pool).setDistributionPoint(dp);
            //save the unique item and get its new id
            long uniqueItemID = pdUniqueItem.create(t, pool);
            if (pool.getSecondaryID() != null && !pool.getSecondaryID().equals("")) {
                pdUniqueItem.addSecondaryID(t, uniqueItemID, pool.getSecondaryID(), pool.getPrimaryID(), pool.getBusinessUnit().getID());
            }
            //generate web service transaction
            clWebServiceTransID = pdUniqueItem.createWebServiceTransaction(t, pool, "A", -1);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("20", session.getLocale());
            //create scan record
            scan = pool.makeScan(session.toUserSession(), transactionTypeID);
        }

        //add the automatic missing emblem flag
        if (markExitFlagMissingEmblem) {
            Flag missingEmblemFlag = getAutomaticFlag(t, 11);
            if (missingEmblemFlag != null) {
                UniqueItemFlag clFlag = new UniqueItemFlag(missingEmblemFlag, markExitFlagDateMissingEmblem,
                        markExitFlagRemarkMissingEmblem);
                clFlag.setDbFlag('I');
                if (pool.getAllUniqueItemFlags() == null) {
                    pool.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                }
                pool.getAllUniqueItemFlags().add(clFlag);
                pdUniqueItemFlag.storeAll(t, pool.getID(), pool.getAllUniqueItemFlags());
            }
        }

        //create the scan record
        pdScan.create(t, scan);

        //link the web service transaction to the scan
        pdWebServiceTransaction.updateScanID(t, clWebServiceTransID, scan.getID());

        IssueHistory ih = pool.makeIssueHistory(session.toUserSession(), date, gradeID,
                (pool.getRelatedCustomer() == null));
        if (fromPurchasesOrder && pol != null) {
            ih.setStockRoom(pol.getPurchaseOrderHeader().getStockRoom());
        }
        ih.setDistributionPoint(dp);
        ih.setWorkOrder(workOrderID != -1 ? new WorkOrder(workOrderID) : null);
        if (ih.getCustomer() != null) {
            ih.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(t, ih.getCustomer().getID(), ih.getProduct().getID(), true, false));
        }
        if (issueFromStock && workOrderID != -1) {
            //get stockroom id from work order 

            long stockroomID = pdWorkOrder.getProcessingStockroom(t, workOrderID);
            if (stockroomID > 0) {
                ih.setStockRoom(new StockRoom(stockroomID));
            } else {
                ih.setStockRoom(null);
            }

        }
        if (issueFromStock) {
            ih.setOriginalGrade(pool.getUniqueItemFixedInfo() != null ? pool.getUniqueItemFixedInfo().getQualityGrade() : null);
            ih.setStockRoomLocation(null);
            ih.setFromNonUniqueStock(poolUniqueItemID == -1 ? true : false);
        } else if (poolUniqueItemID != -1) {

            StockReservationPerGrade srg = null;
            try {
                srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(t, prevStockRoomloc, pool.getProduct().getID(),
                        pool.getSizeDefinition().getID(), pool.isCustomerOwned(), isRelatedCustomer
                        ? customerId : -1, pool.getUniqueItemFixedInfo().getQualityGrade().getID());
            } catch (ServerArchipelException sae) {
                ExceptionHandlerServer.handleWithLogOnly(sae, "ERR-issueNonPoolUniqueItem-srg:" + sae.getMessage());
            }

            ih.setOriginalStockDefPerItem(srg != null ? srg.getStockDefinitionPerItem() : null);
            ih.setOriginalGrade(prevGradeID > 0 ? new QualityGrade(prevGradeID) : null);
            ih.setOriginalStockDefPerItem(null);
            ih.setStockRoomLocation(prevStockRoomlocationID > 0 ? new StockRoomLocation(prevStockRoomlocationID) : null);
            ih.setFromNonUniqueStock(false);

        }

        pdIssueHistory.create(t, ih);

        updateUIEmblems(t, emblems, pool, new Product(productID), ih, customerId == -1 ? null : new Customer(customerId),
                null, null, new ReasonCode(reasonCodeID), ih.getIssueStatus(), quantity, 1, wol.getID());

        if (willBeSold) {

            if (dp == null) {
                dp = pdDistributionPoint.getFirstDistributionPointOfCustomer(t, pool.getCustomer().getID());
            }

            // 1 when the item was customer owned before, otherwise 0
            int salesStatus = 0;
            if (prevCustomerOwned) {
                salesStatus = 1;
            }
            createGarmentSalesHistory(t, pool, pool.getCustomer(), dp != null ? dp.getDepartment() : null, dp, null, pool.getProduct(), pool.getSizeDefinition(),
                    new QualityGrade(gradeID), customerId != -1, 1, 0.0,
                    fromPurchasesOrder ? pol.getPurchaseOrderHeader().getStockRoom() : issueFromStock ? ih.getStockRoom() : null,
                    wol, salesStatus, new ReasonCode(reasonCodeID));
        }
        ArrayList uiPo = new ArrayList();
        uiPo.add(pool);
        if (codeLabelPrinterID != -1
                && codeLabelLayoutID != -1) {
            IPrintQueue pq = applicationAccessService.createPrinterQueueRecord(t, pool, 1, codeLabelPrinterID, codeLabelLayoutID, 1, date, 0, false);
            uiPo.add(pq);
        }
        if (customerId > 0) {
            //look up the garment dispenser codes for the customer, product, size and grade
            GDTransaction gdtCheck = pdGDTransaction.loadCodesForGDTransaction(t, customerId, productID, sizeDefID, issuedGradeID);
            if (gdtCheck != null) {
                String gdCode = pdGarmentDispenser.getFirstGarmentDispenserCode(t, customerId, true);
                if (gdCode == null) {
                    //log the missing garment dispenser

                    ABSResourceBundle res = ABSResourceBundle.getBundle("GarmentDispenser_Res");
                    ExceptionHandlerServer.addToLog(res.getString("msgNoGarmentDispenser") + " "
                            + gdtCheck.getCustomer().getNumber());
                } else {
                    //generate garment dispenser transaction 
                    GDTransaction gdTransaction = contractService.createGDTransaction(20, new Customer(customerId),
                            gdtCheck.getProductCode(), gdtCheck.getSizeCode(), null, null);
                    gdTransaction.setBusinessUnit(pool.getBusinessUnit());
                    gdTransaction.setGarmentDispenserCode(gdCode);
                    gdTransaction.setPrimaryID(pool.getPrimaryID());
                    gdTransaction.setSecondaryID(pool.getSecondaryID());
                    gdTransaction.setLastIssueDate(pool.getUniqueItemFixedInfo().getLastIssueDate());
                    gdTransaction.setGradeCode(gdtCheck.getGradeCode());
                    gdTransaction.setNumberOfWashings(pool.getWashesTotal());
                    gdTransaction.setCustomerOwned(pool.isCustomerOwned());
                    pdGDTransaction.create(t, gdTransaction);
                }
            }
        }
        return uiPo;
    }

}
