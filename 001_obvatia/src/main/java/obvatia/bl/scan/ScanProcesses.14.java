package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class ScanProcesses extends ScanProceduresHelper {

   /**
    * Dispatches one scan of a unique item by its scan type code. Codes 3, 14, 23, 25 and 26 do
    * nothing, and an unknown code throws IllegalArgumentException. The returned list holds print
    * queues only for type 15 and is empty for every other type.
    */
   public ArrayList processScan(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, Date inscanDate, long qualityTestType_ID, long pickListID, long employeeID, long washingProcessID, Date outscanDate, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId, CleanroomBatch cleanroomBatch, String customerContainer, double productWeight) throws ServerArchipelException, ScanException {
        ArrayList toReturnPrintQueues = new ArrayList();
        try {
            UniqueItem currentUniqueItem = null;

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog("START PROCESS SCAN: " + uiID + " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dtf));
            }
            currentUniqueItem = getCurrentUniqueItem(uiID);
            // A missing item after a session reconnect means the cached scan state went to another
            // server. The user is told to scan again instead of the scan being silently ignored.
            if (currentUniqueItem == null && session.isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
            }
            // With no cached item and no reconnect, the scan is dropped and an empty list is
            // returned.
            if (currentUniqueItem == null) {
                return toReturnPrintQueues;
            }

            // All flags are loaded before dispatch, so every process method sees the item's stored
            // flags rather than only the ones sent with this scan.
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            currentUniqueItem.setAllUniqueItemFlags(allFlags);

            switch (scantype) {
                case 1:
                    // The inscan date is set only for the duration of this in-scan. It is then
                    // reset to the current date so that later scans in the same session do not
                    // inherit a date picked by the user.
                    setInscanDate(inscanDate);
                    processInScan(trans, currentUniqueItem, scanFlags, accept, cleanroomBatch, customerContainer, productWeight);
                    setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
                    break;
                case 2:
                    processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, cleanroomBatchNumber, 2, outgoingRouteID, outgoingRouteDate, outgoingStopId, customerContainer, productWeight);
                    break;
                case 6:
                    processCheckPointScan(trans, currentUniqueItem, scanFlags, accept, qualityTestType_ID);
                    break;
                case 3:
                    // No processing for this scan type here.
                    break;
                case 4:
                    processRewashScan(trans, currentUniqueItem, scanFlags, accept, employeeID, washingProcessID);
                    break;
                case 25:
                    break;
                case 14:
                    break;
                case 5:
                    processLateScan(trans, currentUniqueItem, scanFlags, accept);
                    break;
                case 16:
                    // Types 16, 15, 39 and 40 cast to UniqueItemPool, so a non-pool item under
                    // these codes fails with ClassCastException.
                    processOutScanPerRoute(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                    break;
                case 15:
                    toReturnPrintQueues = processActiveStockOutScan(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                    break;
                case 26:
                    break;
                case 23:
                    break;
                case 10:
                    processRepairPointers(trans, uiID, scanFlags);
                    break;
                case 17:
                    processBundleSortScan(trans, currentUniqueItem, scanFlags, accept);
                    break;
                case 18:
                    processDepositStockScan(trans, currentUniqueItem, scanFlags, accept);
                    break;
                case 22:
                    processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, null, outscanDate, 22);
                    break;
                case 24:
                    processPickingScan(trans, currentUniqueItem, scanFlags, accept, pickListID);
                    break;
                case 39:
                    processOutscanBulkPutUpByRoute(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                    break;
                case 40:
                    processOutscanFullLoad(trans, (UniqueItemPool) currentUniqueItem);
                    break;
                default:
                    throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
            }
            // Types 15, 14, 18, 26 and 25 keep the item in the cached set, while every other type
            // removes it after processing.
            if (scantype != 15 && scantype != 14 && scantype != 18 && scantype != 26 && scantype != 25) {
                removeUI(currentUniqueItem);
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog("END PROCESS SCAN: " + currentUniqueItem.getPrimaryID() + " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dtf));
                ExceptionHandlerServer.addToLog("=====================================================================");
            }

        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }

        return toReturnPrintQueues;
    }

    /**
     * Alleen voor Holiday Logistics
     */
    public UniqueItemRoute processScanforHolidayLogistics(Transaction trans, long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, Date inscanDate, String primaryID) throws ServerArchipelException, ScanException {
        // The -1 and null values below stand for "not given" in the shared process methods. Only
        // the check point scan reads the quality test type.
        long qualityTestType_ID = -1;//wordt alleen gebruikt als de scantype Check Point is
        long pickListID = -1;
        long employeeID = -1;
        long washingProcessID = -1;
        Date outscanDate = null;
        long outgoingRouteID = -1;
        Date outgoingRouteDate = null;
        long outgoingStopId = -1;

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        // Unlike processScan, an item missing from the cache is looked up by its primary ID in the
        // current business unit. If that lookup also finds nothing, the next statement fails on
        // null.
        if (currentUniqueItem == null) {
            currentUniqueItem = getUniqueItemByIDCode(trans, session.getCurrentBusinessUnit().getID(), primaryID, false, true, false);

            if (currentUniqueItem instanceof UniqueItemNonPool) {
                pdUniqueItemNonPool.load(trans, (UniqueItemNonPool) currentUniqueItem);
            }

        }
        // The item is reloaded for this scan type, so the instance found above only supplies the
        // primary ID. Dispatch then works on the freshly loaded item.
        currentUniqueItem = getUniqueItemForScan(trans, currentUniqueItem.getPrimaryID(), session.getCurrentBusinessUnit().getID(), scantype, -1);

        // A route record is attached and loaded when absent, because the method returns the item's
        // route to the caller.
        if (currentUniqueItem != null && currentUniqueItem.getUniqueItemRoute() == null) {
            currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(currentUniqueItem.getID()));
            pdUniqueItemRoute.load(trans, currentUniqueItem.getUniqueItemRoute());
        }

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
        if (allFlags != null) {
            currentUniqueItem.setAllUniqueItemFlags(allFlags);
        }

        switch (scantype) {
            case 1:
                setInscanDate(inscanDate);
                processInScan(trans, currentUniqueItem, scanFlags, accept, null, null, 0.0);
                setInscanDate(new Date(Calendar.getInstance().getTime().getTime()));
                break;
            case 2:
                processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, cleanroomBatchNumber, 2, outgoingRouteID, outgoingRouteDate, outgoingStopId, null, 0.0);
                break;
            case 6:
                processCheckPointScan(trans, currentUniqueItem, scanFlags, accept, qualityTestType_ID);
                break;
            case 3:
                // No processing for this scan type here.
                break;
            case 4:
                processRewashScan(trans, currentUniqueItem, scanFlags, accept, employeeID, washingProcessID);
                break;
            case 25:
                break;
            case 14:
                break;
            case 5:
                processLateScan(trans, currentUniqueItem, scanFlags, accept);
                break;
            case 16:
                processOutScanPerRoute(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                break;
            case 15:
                // Here the print queues from the active stock out scan are discarded, because this
                // method returns only the route.
                processActiveStockOutScan(trans, (UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
                break;
            case 26:
                break;
            case 23:
                break;
            case 10:
                processRepairPointers(trans, uiID, scanFlags);
                break;
            case 18:
                processDepositStockScan(trans, currentUniqueItem, scanFlags, accept);
                break;
            case 22:
                processOutScan(trans, currentUniqueItem, scanFlags, accept, false, 0L, null, outscanDate, 22);
                break;
            case 24:
                processPickingScan(trans, currentUniqueItem, scanFlags, accept, pickListID);
                break;

            // Types 17, 39 and 40, which processScan accepts, fall through to the unknown-type
            // exception here.
            default:
                throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
        }
        if (scantype != 15 && scantype != 14 && scantype != 18 && scantype != 26 && scantype != 25) {
            removeUI(currentUniqueItem);
        }
        if (currentUniqueItem != null) {
            return currentUniqueItem.getUniqueItemRoute();
        } else {
            return null;
        }
    }

    /**
     * Records a stock correction for the cached item under transaction type "84" with the given
     * reason. Optionally it also moves the item to the stock room location held in the
     * stockRoomLocation field.
     */
    public void processStockCorrectionUnique(Transaction trans, long uiID, boolean changeLocation, ReasonCode reason) throws Exception {

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        // With no cached item and no reconnect, this line throws NullPointerException.
        currentUniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));

        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("84", session.getLocale());
        Scan scan = currentUniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        scan.setReasonCode(reason);

        currentUniqueItem.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(trans, currentUniqueItem.getID()));
        if (changeLocation) {
            // The new location is set before the copy is taken. The copy then gets
            // currentStockRoomLocation back, so that the stock update receives both the old and
            // the new state.
            currentUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(stockRoomLocation);

            // Copy with the previous location so the stock info can be moved from old to new.
            UniqueItem oldUniqueItem = (UniqueItem) currentUniqueItem.makeCopy();
            oldUniqueItem.setAllUniqueItemModifications(currentUniqueItem.getAllUniqueItemModifications());
            oldUniqueItem.setUniqueItemFixedInfo((UniqueItemFixedInfo) currentUniqueItem.getUniqueItemFixedInfo().makeCopy());
            oldUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(currentStockRoomLocation);
            stockRoomService.updateStockInfoForUniqueItem(trans, oldUniqueItem, currentUniqueItem, transactionTypeID, reason, true);
        }

        // The scan is stamped one second ahead. This is presumably so it sorts after any scan the
        // stock info update created in the same moment.
        scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000L));
        pdScan.create(trans, scan);
        pdUniqueItem.storeInfo(trans, currentUniqueItem);
        // Fixed info is written only when the location changed, because only then was it modified.
        if (changeLocation) {
            pdUniqueItemFixedInfo.storeInfo(trans, currentUniqueItem.getUniqueItemFixedInfo());
        }
    }

    /**
     * Puts the item in active stock at the given location. This sets stay 34, logs a type "7" scan
     * with the check point flag options, and commits the transaction itself.
     */
    public void processStorageScan(Transaction trans, long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {

        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        Timestamp currentDate = new Timestamp(System.currentTimeMillis());
        Stay stay = new Stay(AppServer.getInstance().getStayID(1, 34, session.getLocale()));
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("7", session.getLocale());
        currentUniqueItem.setActiveStockLocation(activeStockLocation);
        currentUniqueItem.setLastScanDate(currentDate);
        // The previous stay has to be saved before the stay is overwritten, since the scan record
        // below copies both values.
        currentUniqueItem.setPrevStay(currentUniqueItem.getStay());
        currentUniqueItem.setStay(stay);
        currentUniqueItem.setStayChangeDate(currentDate);

        pdUniqueItem.store(trans, currentUniqueItem);
        // Storing the item clears any planned outgoing route and date, so the item is not picked
        // up by a later route outscan.
        if (currentUniqueItem.getUniqueItemRoute() != null) {
            currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
            currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
            pdUniqueItemRoute.store(trans, currentUniqueItem.getUniqueItemRoute());
        }

        updateFlagsList(currentUniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
        pdUniqueItemFlag.storeAll(trans, currentUniqueItem.getID(), currentUniqueItem.getAllUniqueItemFlags());

        Scan scan = new Scan();
        scan.setScanTimestamp(currentDate);
        scan.setBusinessUnit(currentUniqueItem.getBusinessUnit());
        scan.setPrimaryID(currentUniqueItem.getPrimaryID());
        scan.setUniqueItemLink(new UniqueItemLink(currentUniqueItem.getID()));
        scan.setSecondaryID(currentUniqueItem.getSecondaryID());
        if (currentUniqueItem.getRelatedCustomer() != null) {
            scan.setCustomerLink(new CustomerLink(currentUniqueItem.getRelatedCustomer().getID()));
        }
        scan.setProductLink(new ProductLink(currentUniqueItem.getProduct().getID()));
        scan.setSizeDefinitionLink(new SizeDefinitionLink(currentUniqueItem.getSizeDefinition().getID()));
        scan.setStay(currentUniqueItem.getStay());
        scan.setPrevStay(currentUniqueItem.getPrevStay());
        scan.setScanStation(session.getWorkstationCode());
        scan.setStatus(currentUniqueItem.getStatus());
        scan.setIssueDate(currentUniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setTransactionType(new TransactionType(transactionTypeID));

        if (currentUniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute(currentUniqueItem.getUniqueItemRoute().getLastInRoute());
        }
        scan.setCustomerOwned(currentUniqueItem.isCustomerOwned());
        scan.setQualityGrade(currentUniqueItem.getUniqueItemFixedInfo().getQualityGrade());
        // Year, week and day come from the same instant, so the three agree. The year is the year
        // of the week, which near new year can differ from the calendar year.
        java.util.Date today = new java.util.Date(System.currentTimeMillis());
        scan.setYear(ABSUtil.getYearNumberOfWeek(today));
        scan.setWeek(ABSUtil.getWeekNumber(today));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(today));

        scan.setAllFlags(scanFlags);

        pdScan.create(trans, scan);

        // This runs after the scan is created and before the commit, so its work is part of the
        // same transaction.
        procedureQuitMat(trans, currentUniqueItem);

        trans.commit();
    }

    /**
     * Records a treatment scan. An accepted scan stores the item state and writes one scan row per
     * registered treatment, or a single row when there are none. A rejected scan only logs a type
     * "0" scan with the flags and changes no item data.
     */
    public void processTreatmentScan(Transaction trans, long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber, Date treatmentDate) throws ServerArchipelException, ScanException {
        UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
        if (uniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        boolean scanByRoute = isScanByRoute();

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        if (accept) {
            // For company code "POS", an item already in stay 20 keeps its stay. Every other item
            // moves to stay 38, with the old stay saved as the previous stay.
            if (!companyCode.equals("POS") || uniqueItem.getStay().getID() != AppServer.getInstance().getStayID(1, 20, session.getLocale())) {
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 38, session.getLocale())));
                uniqueItem.setStayChangeDate(timestamp);
            }
            uniqueItem.setLastScanDate(timestamp);

            pdUniqueItem.storeInfo(trans, uniqueItem);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("63", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setQualityTestType(null);
            scan.setReasonCode(null);

            // Pool items record the last customer and distribution point, and the scan carries no
            // customer link when there is no last customer. Non-pool items have their deposit
            // stock location cleared.
            if (uniqueItem instanceof UniqueItemPool) {
                scan.setCustomerLink(null);
                DistributionPointLink distributionPoint = ((UniqueItemPool) uniqueItem).getLastDistributionPointLink();
                Customer customer = ((UniqueItemPool) uniqueItem).getLastCustomer();
                if (customer != null) {
                    scan.setCustomerLink(new CustomerLink(customer.getID()));
                }
                scan.setDistributionPointLink(distributionPoint);
            } else {
                ((UniqueItemNonPool) uniqueItem).setDepositStockLocation("");
                pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) uniqueItem);
            }

            if (uniqueItem.getUniqueItemRoute() != null) {
                scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
            }
            // The route row is keyed by the item ID before the create-or-store, so an in-scan
            // route is written for this item even if it was built without that ID.
            if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
                uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());

            }
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("TreatmentScan"));
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            scan.setAllFlags(scanFlags);
            scan.setBatchnumber(batchNumber);
            if (registeredTreatments != null && registeredTreatments.size() > 0) {
                TreatmentScan ts = null;
                ArrayList toBeRemoved = new ArrayList();
                // The same Scan object is reused for each treatment. Each create assigns a fresh
                // ID, and each TreatmentScan is linked to the scan as it stood at that moment.
                for (Iterator it = registeredTreatments.iterator(); it.hasNext();) {
                    ts = (TreatmentScan) it.next();
                    scan.setTreatmentType(ts.getTreatmentType());
                    scan.setID(pdScan.create(trans, scan));
                    ts.setScan(scan);
                    pdTreatmentScan.create(trans, ts);
                    toBeRemoved.add(Long.valueOf(ts.getTreatmentType().getID()));
                }
                // Flags tied to the treatment types just recorded are removed. For example,
                // treatments of types 5 and 9 remove the flags for 5 and 9.
                pdUniqueItemFlag.removeForTreatmentTypeIDs(trans, uiID, toBeRemoved);
            } else {
                scan.setTreatmentType(null);
                scan.setID(pdScan.create(trans, scan));
            }

        } else {
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("TreatmentScan"));
            scan.setAllFlags(scanFlags);
            pdScan.create(trans, scan);
        }

    }

}
