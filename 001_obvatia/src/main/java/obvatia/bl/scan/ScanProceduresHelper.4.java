package obvatia.bl.scan;

import obvatia.bl.AmountPerDay;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ScanProceduresHelper extends GenericScanProcedures {

    /** Responsible for determining the ResidualValue
     */
    public ArrayList determineResidualValue(Transaction trans, long customerID, long productID, long sizeDefinitionID,
    long finishingMethodID, long reasonCodeID, java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
        ProductListPerCustomer plpc = null;
        ResidualValueScheme rvs = null;
        try {
            boolean isBNL = CustomerCode.BNL.getCode().
            equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            // A finishing method of -1 means none is given. In that case the finishing-specific
            // lookup is skipped and only the generic line, looked up with -1, is tried.
            if (finishingMethodID != -1) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, customerID, productID, sizeDefinitionID, finishingMethodID);
            }
            // This also runs when the finishing-specific lookup finds nothing, so a line without a
            // finishing method acts as the fallback.
            if (plpc == null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, customerID, productID, sizeDefinitionID, -1);
            }
            if (plpc != null) {

                // Only the BNL company uses a scheme tied to a reason code. Elsewhere, and when no
                // reason code is given (-1), the product line's own scheme is used.
                if (isBNL && reasonCodeID != -1) {
                    rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(trans, plpc.getID(), reasonCodeID);
                }
                if (rvs == null) {
                    rvs = plpc.getResidualValueScheme();
                }
                pdResidualValueScheme.load(trans, rvs);
                // The two zero arguments mean no previous days in circulation and no washes are
                // counted for this lookup.
                ArrayList ret = rvs.determineResidualValue(issueDate, 0, referenceDate, 0);
                // The product line is only appended when the scheme returned a list.
                if (ret != null) {
                    ret.add(plpc);
                }
                return ret;
            } else { // no plpc
                ArrayList arrayListToReturn = new ArrayList();
                arrayListToReturn.add(Integer.valueOf(0));
                arrayListToReturn.add(Double.valueOf(0.0));
                arrayListToReturn.add(null);
                return arrayListToReturn;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc) throws ServerArchipelException {
        return determineResidualValue(trans, ui, referenceDate, plpc, null);
    }

    /**
     * This variant works from a loaded unique item, using its previous days in circulation, last
     * issue date and total washes. It always ends with plpc as the last element. When plpc is null
     * or an exception is handled, it returns [0, 0.0, plpc].
     */
    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, java.sql.Date referenceDate, ProductListPerCustomer plpc, ReasonCode reasonCode) throws ServerArchipelException {
        ResidualValueScheme rvs = null;
        try {

            boolean isBNL = CustomerCode.BNL.getCode().
            equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
            if (plpc != null) {
                // Only BNL with a reason code may override the product line's scheme. Without a
                // match, the code falls back to the product line's scheme.
                if (isBNL && reasonCode != null) {
                    rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(trans, plpc.getID(), reasonCode.getID());
                }
                if (rvs == null) {
                    rvs = plpc.getResidualValueScheme();
                }

                // When neither source yields a scheme, a fresh default scheme is used and not
                // loaded, so the calculation still runs instead of failing on null.
                if (rvs == null) {
                    rvs = new ResidualValueScheme();
                } else {
                    pdResidualValueScheme.load(trans, rvs);
                }
                ArrayList ret = rvs.determineResidualValue(referenceDate, ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate(), ui.getWashesTotal());
                ret.add(plpc);
                return ret;

            }
        } catch (Exception e) {
            // The handled exception falls through to the zero result below rather than returning
            // null, unlike the ID-based variant.
            ExceptionHandlerServer.handle(e);
        }
        ArrayList arrayListToReturn = new ArrayList();
        arrayListToReturn.add(Integer.valueOf(0));
        arrayListToReturn.add(Double.valueOf(0.0));
        arrayListToReturn.add(plpc);
        return arrayListToReturn;
    }

    /** Get the unique item for storage scan.
     * @throws obvatia.exceptions.ServerArchipelException
     * @throws ScanException
     * @return uniqueItem
     */
    protected UniqueItem getUniqueItemForStorageScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        boolean matInscanRequired = isMatInscanRequired();
        UniqueItem uniqueItem = null;

        try {
            // The last argument is true, as in the active stock out scan.
            uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        } catch (ServerArchipelException e) {
            // A lookup failure whose message contains the connected business unit text still
            // records the scan. The item is reloaded by ID code alone, its last scan date is
            // stamped, a scan with transaction type "98" is created and the transaction is
            // committed. After that, the original exception is rethrown so the caller still sees
            // the failure.
            if (e.getMessage().indexOf(res.getString("msgConnectedBU")) >= 0) {
                long id = pdUniqueItem.getUniqueItemID(trans, IDCode, false);
                uniqueItem = new UniqueItemPool(id);
                pdUniqueItem.loadInfo(trans, uniqueItem);
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(trans, uif);
                uniqueItem.setUniqueItemFixedInfo(uif);

                UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                // A missing or unreadable route is not an error here. The item simply carries no
                // route, and the scan is stored without one.
                try {
                    pdUniqueItemRoute.loadInfo(trans, uir, false);
                    uniqueItem.setUniqueItemRoute(uir);
                    if (uir.getLastInRoute() != null) {
                        pdRoute.loadInfo(trans, uir.getLastInRoute());
                    }
                } catch (Exception e2) {
                    uniqueItem.setUniqueItemRoute(null);
                }
                uniqueItem.setLastScanDate(new Timestamp(System.currentTimeMillis()));
                pdUniqueItem.storeInfo(trans, uniqueItem);


                Scan scan = new Scan();
                scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()));
                scan.setBusinessUnit(uniqueItem.getBusinessUnit());


                scan.setPrimaryID(uniqueItem.getPrimaryID());
                scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                scan.setSecondaryID(uniqueItem.getSecondaryID());
                if (uniqueItem.getRelatedCustomer() != null) {
                    scan.setCustomerLink(new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
                }
                scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                scan.setStay(uniqueItem.getStay());
                scan.setPrevStay(uniqueItem.getPrevStay());
                scan.setScanStation(session.getWorkstationCode());
                scan.setStatus(uniqueItem.getStatus());
                scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
                scan.setTransactionType(new TransactionType(AppServer.getInstance().getTransactionTypeID("98", session.getLocale())));
                if (uniqueItem.getUniqueItemRoute() != null) {
                    scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
                }
                scan.setCustomerOwned(uniqueItem.isCustomerOwned());

                scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());

                Date today = new Date(System.currentTimeMillis());
                scan.setYear(ABSUtil.getYearNumberOfWeek(today));
                scan.setWeek(ABSUtil.getWeekNumber(today));
                scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
                pdScan.create(trans, scan);

                // The commit must come before the rethrow, or the recorded scan would be lost with
                // the failure.
                trans.commit();

            }
            throw e;
        }

        // Pool item value 2 and non-pool items cannot go into storage.
        if (uniqueItem.getPoolItem() == 2 || uniqueItem instanceof UniqueItemNonPool) {
            throw new ScanException(res.getString("msgPoolItem"));
        }
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        if (!uniqueItem.getProduct().isStoreActiveStockLocation()) {
            throw new ScanException(res.getString("msgProductActiveStockLocation"));
        }


        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        // Only items with status "20" or "30" are accepted for storage.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }


        pdStay.loadInfo(trans, uniqueItem.getStay());
        // This rejects a repeat storage scan of an item that already has an active stock location
        // and whose stay changed less than the configured number of hours ago. The exception
        // carries the current location so the caller can show where the item is. For example, with
        // an interval of 24 and a change 5 hours ago, the scan is rejected.
        if (uniqueItem.getActiveStockLocation() != null &&
        uniqueItem.getStayChangeDate() != null && ABSUtil.getNoHoursInBetween(uniqueItem.getStayChangeDate(), new Date()) < inscanAllowHourInterval) {
            ScanException se = new ScanException(res.getString("msgID_Code_was_scanned") +
            inscanAllowHourInterval + res.getString("msghours_before_"));
            pdActiveStockLocation.loadInfo(trans, uniqueItem.getActiveStockLocation());
            se.setActiveStockLocation(uniqueItem.getActiveStockLocation());
            throw se;

        }

        // When a mat inscan is required, items whose stay number lies from 20 to 29 inclusive are
        // refused.
        if (matInscanRequired) {
            pdStay.loadInfo(trans, uniqueItem.getStay());
            if (uniqueItem.getStay().getStayNr() >= 20 && uniqueItem.getStay().getStayNr() <= 29) {
                throw new ScanException(res.getString("msgMatInscanRequired"));
            }
        }


        // Items tied to a customer need an active standard delivery for their product and size.
        // The first returned line becomes the current one. No list at all yields msgQuitMat.
        if (uniqueItem.getRelatedCustomer() != null) {


            // These fields are kept on the helper. The location methods below read
            // allStandardDeliveries, so this scan must run before them.
            allStandardDeliveries = pdStandardDeliveryLine.getAllActiveForStorageScan(trans, uniqueItem.getRelatedCustomer().getID(),
            uniqueItem.getProduct().getID(),
            uniqueItem.getSizeDefinition().getID());

            currentSdl = (allStandardDeliveries == null ? null : (StandardDeliveryLine) (allStandardDeliveries.get(0)));

            if (currentSdl == null) {
                //nothing found, error message
                throw new ScanException(res.getString("msgQuitMat"));
            }

        }
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());

        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);

            uniqueItem.setUniqueItemRoute(uir);
            if (uir.getLastInRoute() != null) {
                pdRoute.loadInfo(trans, uir.getLastInRoute());
            }
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }

        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
        // some flags might have to be added specifically for the storage scan
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("CheckPointScan"));


        return uniqueItem;

    }

    /**
     * Asks for a free location with enough space. The filter is built from the deliveries found by
     * the last storage scan. A missing item after a reconnect tells the user to scan again.
     */
    public ActiveStockLocation determineActiveStockLocation(Transaction trans, long uiID) throws ServerArchipelException, ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + (AppServer.getInstance().getHostName()) +
            ":" + (AppServer.getInstance().getPortNumber()) + "." + " " + res.getString("msgScanAgain"));
        }

        // get the delivery schemes and the days
        long customerID = 0;
        if (currentUniqueItem.getRelatedCustomer() != null) {
            customerID = currentUniqueItem.getRelatedCustomer().getID();
        }

        int width = 0;
        int length = 0;


        // A width or length that cannot be parsed as an integer stays 0.
        try {
            width = Integer.parseInt(currentUniqueItem.getSizeDefinition().getWidth());
        } catch (Exception e) {
        }
        try {
            length = Integer.parseInt(currentUniqueItem.getSizeDefinition().getLength());
        } catch (Exception e) {
        }
        // These build SQL-style lists such as "(5,7)" and "(1,3,3)". Day numbers are not
        // deduplicated. Each string stays empty when nothing was added, and the lookup receives
        // that empty string.
        String schemesIn = "";
        String daysIn = "";
        if (this.allStandardDeliveries != null) {
            Iterator it = this.allStandardDeliveries.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if (schemesIn.equals("")) {
                        schemesIn = "(";
                    }
                    if (!schemesIn.equals("(")) {
                        schemesIn = schemesIn + ",";
                    }
                    schemesIn = schemesIn + sdl.getID();
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();
                    if (daysIn.equals("")) {
                        daysIn = "(";
                    }
                    if (!daysIn.equals("(")) {
                        daysIn = daysIn + ",";
                    }
                    daysIn = daysIn + am.getDayNumber();
                }
            }
            if (!schemesIn.equals("")) {
                schemesIn = schemesIn + ")";
            }
            if (!daysIn.equals("")) {
                daysIn = daysIn + ")";
            }
        }

        // filter on the availability of a location with enough space
        return pdActiveStockLocation.getAvailableActiveStockLocation(trans, session.getCurrentBusinessUnit().getID(),
        customerID, currentUniqueItem.getProduct().getID(),
        currentUniqueItem.getSizeDefinition().getID(),
        width, length, schemesIn, daysIn);


    }

    /**
     * Returns true when the location accepts at least one of the item's delivery schemes and at
     * least one of its days. A location with no schemes or no days places no limit on that part.
     */
    public boolean checkActiveStockLocationDeliverySchemeAndDay(Transaction trans, long uiID, ActiveStockLocation asl) throws ServerArchipelException, ScanException {
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + (AppServer.getInstance().getHostName()) +
            ":" + (AppServer.getInstance().getPortNumber()) + "." + " " + res.getString("msgScanAgain"));
        }

        // get the delivery schemes and the days
        ArrayList deliverySchemes = null;
        ArrayList days = null;
        if (this.allStandardDeliveries != null) {
            Iterator it = this.allStandardDeliveries.iterator();
            while (it.hasNext()) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                if (sdl.getDeliveryScheme() != null) {
                    if (deliverySchemes == null) {
                        deliverySchemes = new ArrayList();
                    }
                    deliverySchemes.add(sdl.getDeliveryScheme());
                }
                Iterator it2 = sdl.getAllAmounts().iterator();
                while (it2.hasNext()) {
                    AmountPerDay am = (AmountPerDay) it2.next();

                    if (days == null) {
                        days = new ArrayList();
                    }
                    // Days are deduplicated through Day equality on the day number.
                    if (!days.contains(new Day(am.getDayNumber()))) {
                        days.add(new Day(am.getDayNumber()));
                    }
                }
            }
        }

        // check the delivery Scheme
        if (asl.getAllDelSchemes() != null && asl.getAllDelSchemes().size() > 0 && deliverySchemes == null) {
            return false;
        }
        if (asl.getAllDelSchemes() != null && asl.getAllDelSchemes().size() > 0) {
            Iterator it = asl.getAllDelSchemes().iterator();
            boolean find = false;
            while (it.hasNext() && !find) {
                DeliveryScheme ds = (DeliveryScheme) it.next();
                if (deliverySchemes.contains(ds)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        // check also days
        if (asl.getAllDays() != null && asl.getAllDays().size() > 0 && days == null) {
            return false;
        }
        if (asl.getAllDays() != null && asl.getAllDays().size() > 0) {
            Iterator it = asl.getAllDays().iterator();
            boolean find = false;
            while (it.hasNext() && !find) {
                Day day = (Day) it.next();
                if (days.contains(day)) {
                    find = true;
                }
            }
            if (!find) {
                return false;
            }
        }
        return true;

    }

    /** Get the unique item for active stock out scan.
     * @throws obvatia.exceptions.ServerArchipelException
     * @throws ScanException
     * @return uniqueItem
     */
    protected UniqueItem getUniqueItemForActiveStockOutScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        // When a delivery detail is active, only its own unique ID may be scanned.
        if (activeStockDeliveryDetail != null && !activeStockDeliveryDetail.getUniqueID().equals(IDCode)) {
            throw new ScanException(res.getString("msgWrongActiveOutscanIDCode"));
        }


        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (uniqueItem.getPoolItem() == 2) {
            throw new ScanException(res.getString("msgPoolItem"));
        }

        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            // Status "10" gets its own message; any other status outside "20" or "30" gets the
            // generic one.
            if (uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            }

            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());
        // This blocks a second outscan of an item in stay 20 within the configured number of hours
        // after its last outscan.
        if (uniqueItem.getLastOutScanDate() != null &&
        uniqueItem.getStay().getStayNr() == 20 &&
        ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
            ScanException exception = new ScanException(res.getString("msgID_Code_was_scanned") +
            " " + (outscanAllowHourInterval) + " " +
            res.getString("msghours_before_"));
            throw exception;
        }

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
        uniqueItem.setAllUniqueItemFlags(allFlags);
        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        int maxWashes = getMaxWashes(trans, uniqueItem, null);
        // 'O' means the wash is counted at outscan, so this scan adds one. For example, with
        // maxWashes 50 and 50 washes, 50 < 51 rejects the scan. A maxWashes of 0 disables the
        // limit.
        if ((countWashesAt == 'O' || (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20))
        && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        }
        // When the first check passes, the else branch still rejects in any mode once the total
        // plus one exceeds maxWashes.
        if (countWashesAt != 'O' && maxWashes > 0 && (maxWashes < uniqueItem.getWashesTotal())) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        } else if (maxWashes > 0 && (maxWashes < uniqueItem.getWashesTotal() + 1)) {
            throw new ScanException(res.getString("msgScan_not_accepted1"));
        }

        if (activeStockLocation != null) {
            if (uniqueItem.getActiveStockLocation() == null) {
                throw new ScanException(res.getString("msgNoActiveStockLocation"));
            }

            // Naming the item's actual section and location lets the operator find the correct
            // place.
            if (uniqueItem.getActiveStockLocation().getID() != activeStockLocation.getID()) {

                pdActiveStockLocation.loadInfo(trans, uniqueItem.getActiveStockLocation());

                throw new ScanException(res.getString("msgWrongActiveStockLocation") + " " + uniqueItem.getActiveStockLocation().getSection() +
                " " + uniqueItem.getActiveStockLocation().getLocation());
            }
        }
        // The product and size must match the active stock delivery being picked.
        if (uniqueItem.getProduct().getID() != activeStockDelivery.getProduct().getID()) {
            throw new ScanException(res.getString("msgWrongProduct"));
        }
        if (uniqueItem.getSizeDefinition().getID() != activeStockDelivery.getSizeDefinition().getID()) {
            throw new ScanException(res.getString("msgWrongSize"));
        }

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(null);
        }
        // A placeholder route with ID 0 keeps the route non-null for the code after this scan.
        if (uniqueItem.getUniqueItemRoute() == null) {
            uir = new UniqueItemRoute(0L);
            uniqueItem.setUniqueItemRoute(uir);
        }

        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;

    }
}
