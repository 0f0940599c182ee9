package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Scan bookkeeping for unique items: in-scan or OR-pack registration, accepted late out-scans and
 * repair scans, each written through the caller's transaction.
 */
public class ScanProcesses extends ScanProceduresHelper {

    /**
     * Shorthand for an in-scan with no web order line and no scan station. With wol null the
     * on-site inventory reason passed below is 5 rather than 13.
     */
    protected void registerInscanORPack(Transaction trans, UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
        registerInscanORPack(trans, uniqueItem, scanType, null, null);
    }

    protected void registerInscanORPack(Transaction trans, UniqueItem uniqueItem, int scanType, WebOrderLine wol, String scanStation) throws ServerArchipelException {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        Date today = new Date(System.currentTimeMillis());
        // Default for scan types not listed in the switch. Such types keep transaction type "1"
        // and a null scanStay, so a non-pool-3 item would be stored with a null stay.
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("1", session.getLocale());
        Stay stayOR = new Stay(AppServer.getInstance().getStayID(3, 50, session.getLocale()));
        Stay scanStay = null;
        // hh is the 12-hour clock with no AM/PM marker, so these log times are ambiguous across
        // noon.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" ITEM SCANNED registerInscanORPack  TIME: " + dateFormat.format(new java.util.Date(System.currentTimeMillis())));
        }
        // scan type decides the transaction type and the stay the item moves to
        switch (scanType) {
            case 1:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("1", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 30, session.getLocale()));
                break;
            case 6:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("6", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 33, session.getLocale()));
                break;
            case 4:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("4", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 31, session.getLocale()));
                break;
            case 3:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("3", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 32, session.getLocale()));
                break;
            case 18:
                // Scan type 18 maps to transaction type "62", not "18". Type 27 maps to "650" and
                // shares stay (1, 30) with type 1.
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("62", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 37, session.getLocale()));
                break;
            case 27:
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("650", session.getLocale());
                scanStay = new Stay(AppServer.getInstance().getStayID(1, 30, session.getLocale()));
                break;
        }
        // The current distribution point is moved into the last-distribution-point link and then
        // cleared before storing. If there is no current one, the previously recorded last one is
        // used as the source for customer and inventory.
        DistributionPoint lastDP = ((UniqueItemPool) uniqueItem).getDistributionPoint();
        if (lastDP != null) {
            ((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(lastDP.getID()));
        } else {
            lastDP = ((UniqueItemPool) uniqueItem).getLastDistributionPoint();
        }

        // The previous status must be captured before the status is overwritten. The
        // delivery-variation check further down reads it.
        uniqueItem.setPrevStatus(uniqueItem.getStatus());
        // Pool item 3 goes to status OR/50 and the OR stay. Every other item goes to status 20 and
        // the stay picked by the scan type.
        if (uniqueItem.getPoolItem() == 3) {
            Status used = new Status();
            used.setStatusType("OR");
            used.setCode("50");
            pdStatus.loadByUniqueIndex(trans, used);
            uniqueItem.setStatus(used);
            uniqueItem.setStay(stayOR);
        } else {
            uniqueItem.setStatus(getStatus("20"));
            uniqueItem.setStay(scanStay);
        }
        uniqueItem.setStatusChangeDate(new Timestamp(m_inscanDate.getTime()));
        // This runs after setStay, so the previous stay becomes the new stay rather than the one
        // held before the scan.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(new Timestamp(m_inscanDate.getTime()));
        uniqueItem.setLastInScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        ((UniqueItemPool) uniqueItem).setDistributionPoint(null);
        UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uifi);
        uniqueItem.setUniqueItemFixedInfo(uifi);

        // The item is stored before the price-list lookup and the scan record, so those later
        // steps see the updated item within the same transaction.
        pdUniqueItem.store(trans, uniqueItem);

        Customer customer = null;
        if (lastDP != null) {
            pdDistributionPoint.loadRelatedInfo(trans, lastDP);
            customer = lastDP.getDepartment().getCustomer();
        }

        ProductListPerCustomer plpc = uniqueItem.getPlpc();
        UniqueORPack uniqueORPack = null;

        // A customer, and therefore a product list per customer, is only resolved when a
        // distribution point is known. Otherwise plpc stays whatever the item already carried.
        if (customer != null) {
            uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" BEFORE LOAD PLPC(scanprocess):  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
            if (uniqueORPack != null) {
                pdUniqueORPack.load(trans, uniqueORPack);
                // -1 is passed when there is no finishing method.
                long finishingMethodID = uniqueORPack.getFinishingMethod() != null ? uniqueORPack.getFinishingMethod().getID() : -1;
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
                        customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), finishingMethodID);
            } else {
                long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
                if (uniqueItem.getPoolItem() == 3) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID);
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, -1, false, true);
                }
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" AFTER LOAD PLPC(scanprocess):  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
        }

        // A null plantProcess means an interactive session. Only then are delivery variations
        // created, and the scan records the user session.
        if (plantProcess == null)
        {
            if (uniqueORPack == null) {
                if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                    ExceptionHandlerServer.addToLog(" BEFORE LOAD UNIQUE OR PACK(scanprocess):  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                }
                // The OR-pack lookup is repeated only if the customer branch did not already load
                // it.
                uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
                if (uniqueORPack != null) {
                    pdUniqueORPack.load(trans, uniqueORPack);
                }
                if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                    ExceptionHandlerServer.addToLog(" AFTER LOAD UNIQUE OR PACK(scanprocess): " + uniqueItem.getPrimaryID() + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
                }
            }

            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" BEFORE CREATE DELIVERY VAR: " + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }
            // Both conditions are checked independently. A pool-3 item inside an OR pack with
            // status 40 can therefore get two delivery variations.
            if (uniqueORPack != null && uniqueORPack.getStatus().getCode().equals("40")) {
                createDeliveryVariation(trans, uniqueItem, plpc, lastDP, true, wol);
            }
            // A pool-3 item whose status was 50 or 60 before this scan gets no variation from this
            // check.
            if (uniqueItem.getPoolItem() == 3 && !uniqueItem.getPrevStatus().getCode().equals("50") && !uniqueItem.getPrevStatus().getCode().equals("60")) {
                createDeliveryVariation(trans, uniqueItem, plpc, lastDP, true, wol);
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled()) {
                ExceptionHandlerServer.addToLog(" AFTER CREATE DELIVERY VAR: " + " TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
            }

        }
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" BEFORE CREATION OF SCAN RECORD  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
        Scan scan = null;
        if (plantProcess == null)
        {
            scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        } else {
            scan = uniqueItem.makeScan(null, transactionTypeID);
        }
        scan.setIssueDate(today);
        scan.setReasonCode(null);
        // With an explicit in-scan date, the offset is the negative day gap to now. For example,
        // an in-scan date three days back gives -3.
        if (m_bIsSetInscanDate) {
            scan.setScanDateOffset(ABSUtil.getNegDaysBetween(m_inscanDate, new Date(timestamp.getTime())));
        } else {
            scan.setScanDateOffset(0);
        }
        scan.setDaysLate(0);
        if (uniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
        }
        scan.setScanTimestamp(timestamp);
        // Scan type 27 records the item's customer and the scan station, and clears the issue date
        // and quality grade. It needs uniqueItem.getCustomer() to be non-null.
        if (scanType == 27) {
            scan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
            scan.setScanStation(scanStation);
            scan.setIssueDate(null);
            scan.setQualityGrade(null);
        }
        pdScan.create(trans, scan);
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" AFTER CREATION OF SCAN RECORD  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
        // decrease stock in distribution point.
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" BEFORE DECREASE ON SITE INVENTORY  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
        // The setting is read from the session's plant when interactive and from the process plant
        // otherwise. customer is non-null here whenever lastDP is, because both come from the same
        // branch above.
        boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "RECORDONSITEINVENTORY");
        if (recOnSiteInv && lastDP != null) {
            long finishingMethodID = uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1;
            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, m_inscanDate, customer.getID(), lastDP.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, wol == null ? 5 : 13, null, -1);
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" AFTER DECREASE ON SITE INVENTORY  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }

        // The OR-pack status update is skipped only for a type-1 scan whose stay equals stay (1,
        // 20). Type 1 sets stay (1, 30), so the skip can only apply to the pool-3 path.
        if (scanType != 1 || uniqueItem.getStay().getID() != AppServer.getInstance().getStayID(1, 20, session.getLocale())) {
            pdUniqueItem.updateORPackStatus(trans, uniqueItem);
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled()) {
            ExceptionHandlerServer.addToLog(" END registerInscanORPack:  TIME: " + dateFormat.format(new Date(System.currentTimeMillis())));
        }
    }

    /**
     * Writes a late out-scan with transaction type "5" into stay (1, 36). It does nothing unless
     * accept is true.
     */
    public void processLateScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept) throws ServerArchipelException {
        if (!accept) {
            return;
        }
        boolean scanByRoute = isScanByRoute();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uifi);
        uniqueItem.setUniqueItemFixedInfo(uifi);

        uniqueItem.setLastOutScanDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 36, session.getLocale())));

        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("5", session.getLocale());
        Scan scan = null;
        scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
        scan.setStay(uniqueItem.getStay());
        // The issue date comes from the fixed info loaded just above, which is why that load must
        // come first.
        scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setDaysLate(0);
        scan.setQualityGrade(null);
        scan.setReasonCode(null);
        if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
        }
        pdUniqueItem.storeInfo(trans, uniqueItem);
        if (scanByRoute) {
            // A route ID of 0 marks a route not yet persisted. It takes the item's ID and is
            // created; otherwise it is updated. When scanning by route, the item must have a
            // route, or this throws.
            if (uniqueItem.getUniqueItemRoute().getID() == 0) {
                uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
            } else {
                pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
            }
        }
        // Flags are merged using the "OutScan" dialog options and stored before the same list is
        // attached to the scan record.
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
        pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
        scan.setAllFlags(scanFlags);
        pdScan.create(trans, scan);

    }

    /**
     * Defaults for the two extra flags of the full overload, whose meaning is defined there.
     */
    public void processRepairScan(Transaction trans, long uiID, ArrayList scanFlags, ArrayList repairs, boolean accept) throws ServerArchipelException, ScanException {
        processRepairScan(trans, uiID, scanFlags, repairs, accept, false, true);
    }

}
