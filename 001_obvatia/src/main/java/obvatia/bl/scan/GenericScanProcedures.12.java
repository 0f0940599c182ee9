package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.ors.IPDPLPCTreatmentCheckScheme;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.ors.IPDTreatmentCheckSchemeDetail;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class GenericScanProcedures extends MethodObject implements IGenericScanProcedures {

    protected ABSResourceBundle res;
    protected IPDUniqueItem pdUniqueItem;
    protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    protected IPDUniqueItemFlag pdUniqueItemFlag;
    protected IPDScan pdScan;
    protected IPDProduct pdProduct;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDRoute pdRoute;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDFlag pdFlag;
    protected IPDCustomer pdCustomer;
    protected IPDIssueHistory pdIssueHistory;
    protected IPDStop pdStop;
    protected IPDTreatmentCheckScheme pdTreatmentCheckScheme;
    protected IPDTreatmentCheckSchemeDetail pdTreatmentCheckSchemeDetail;
    protected IPDPlantProductSettings pdPlantProductSettings;
    protected IPDPLPCTreatmentCheckScheme pdPLPCTreatmentCheckScheme;
    protected IPDBagTag pdBagTag;
    protected IPDDay pdDay;
    protected Session session;
    protected Container currentContainer;

    public void putAssignedInCirculation(Transaction trans, UniqueItem uniqueItem, Date date, Timestamp time, long transactionTypeID, boolean offSet, Date inScanDate, boolean bDelayInCirc) throws ServerArchipelException {

        Scan scan = uniqueItem.makeScan(null, transactionTypeID);

        scan.setScanTimestamp(new Timestamp(time.getTime()));
        Date lTempDate = new Date(time.getTime());
        // Year, week and day are all taken from the scan time, not the issue date, so the three
        // stay consistent with each other.
        scan.setYear(ABSUtil.getYearNumberOfWeek(lTempDate));
        scan.setWeek(ABSUtil.getWeekNumber(lTempDate));
        scan.setDayNo(ABSUtil.getABSDayOfWeek(lTempDate));

        scan.setBusinessUnit(uniqueItem.getBusinessUnit());

        // a delayed circulation gets its own status
        if (bDelayInCirc) {
            scan.setStatus(getStatus("30"));
        } else {
            scan.setStatus(getStatus("20"));
        }

        scan.setIssueDate(date);
        scan.setDaysLate(0);

        scan.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
        scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());

        // The scan is created first, so its ID is available for the web service transaction
        // further down.
        pdScan.create(trans, scan);

        // The first issue date is set only once. Later issues update only the last issue date.
        if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) {
            // use the inscan date as first issue date
            uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(inScanDate);
        }
        uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(inScanDate);
        // A delayed circulation does not count as an issue, and it does not update the
        // in-circulation date in the issue history.
        if (!bDelayInCirc) {
            uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);
        }
        // For start-rent-from values 4 and 5 the end date of full rent is left as it was.
        if (uniqueItem.getStartRentFrom() != 4 && uniqueItem.getStartRentFrom() != 5) {
            uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(
                    pdProductListPerCustomer.getEndDateFullRent(trans, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 
                    uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()));
        }

        // The days since the item was last put on stock are added to the running total. Nothing is
        // added when the item was never on stock.
        if (uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate() != null) {
            uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(
                    uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious()
                    + ABSUtil.getDaysBetween(date,
                    uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate()));
        }

        // The fixed info is stored before the web service transaction is written for this scan.
        pdUniqueItemFixedInfo.storeInfo(trans, uniqueItem.getUniqueItemFixedInfo());
        pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", scan.getID());

        if (!bDelayInCirc) {
            pdIssueHistory.updateInCirculationDate(trans, uniqueItem.getID(), date);
        }
    }

    public int treatmentCheckNeeded(Transaction trans, UniqueItemScanInfo pUISI) throws ServerArchipelException {
        return treatmentCheckNeeded(trans, -1, pUISI);
    }

    public int treatmentCheckNeeded(Transaction trans, int pDialogPressed, UniqueItemScanInfo pUISI) throws ServerArchipelException {
        // This function check if a treatment check is needed for this uniqueitem. Check
        // if src article is a pool item. If pool item is related to a customer. A special check is needed
        // for this current relation. If relation does not exist, find standard.

        // pDialogPressed -1 means that there is no restrictive check on pDialogPressed.

        TreatmentCheckScheme lTreatmentCheckScheme = null;
        PlantProductSettings lPlantProductSettings = null;
        ProductListPerCustomer lPLPC = null;

        boolean isValisForNumberOfWashes = false;

        if (!pUISI.isPoolItem()) {
            lPLPC = (ProductListPerCustomer) pdProductListPerCustomer.getPLPCForNonPoolItem(trans, pUISI.getId(),
                    pUISI.getProductID(),
                    pUISI.getSizeID(),
                    pUISI.getFinishingMethodID());
        } else {
            if (pUISI.getRelatedCustomerID() > 0) {
                lPLPC = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
                        pUISI.getRelatedCustomerID(), pUISI.getProductID(), pUISI.getSizeID(), pUISI.getFinishingMethodID(), -1, false, true, false,
                        false);
            }
        }

        if (lPLPC != null) {
            lTreatmentCheckScheme = lPLPC.getTreatmentCheckScheme();
        }

        if (lTreatmentCheckScheme == null) {
            lPlantProductSettings = pdPlantProductSettings.getUnique(trans, pUISI.getPlantID(), pUISI.getProductID());
            if (lPlantProductSettings != null) {
                lTreatmentCheckScheme = lPlantProductSettings.getTreatmentCheckScheme();
            }
        }

        if (lTreatmentCheckScheme == null) {
            lTreatmentCheckScheme = pdProduct.getTreatmentCheckScheme(trans, pUISI.getProductID());
        }

        // A scheme is looked up first on the customer product list, then on the plant product
        // settings, then on the product. An ID of 0 counts as no scheme, and the method returns 0.
        if (lTreatmentCheckScheme != null) {
            if (lTreatmentCheckScheme.getID() != 0) {
                try {
                    pdTreatmentCheckScheme.load(trans, lTreatmentCheckScheme);
                } catch (Exception ex) {
                    if (ex instanceof NoDataFoundException) {
                        return 0; // scheme does not exist, nothing to write
                    }
                    ExceptionHandlerServer.handle(ex);
                }

                // The stored count does not yet include this wash, so it is raised by one before
                // checking which scheme details apply.
                int lHowMuchWashed = pdUniqueItem.getActualNumberOfWashes(trans, pUISI.getId());
                lHowMuchWashed++;

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("tcsd.treatmentcheckscheme_id", 1, Long.valueOf(lTreatmentCheckScheme.getID()), 9);
                ArrayList scs = pdTreatmentCheckSchemeDetail.getCollection(trans, sc);
                if (scs.isEmpty()) {
                    return 0; // scheme is empty, so nothing to write will be present
                }

                boolean addFlag = true;
                // With -1 every applicable detail may add a flag. Otherwise a flag is added only
                // when the count-washes-at setting matches the dialog: 'O' with 2 or 22, or 'I'
                // with 1. 'I' with 2 also qualifies when the item's previous stay is the one
                // returned for 1 and 20.
                if (pDialogPressed != -1) {
                    addFlag = false;
                    char countWashesAt = getCountWashesAt();
                    if (countWashesAt == 'O' && (pDialogPressed == 2
                            || pDialogPressed == 22)) {
                        addFlag = true;
                    }
                    if (countWashesAt == 'I' && pDialogPressed == 1) {
                        addFlag = true;
                    }
                    if (countWashesAt == 'I' && pDialogPressed == 2) {
                        long outscanID = AppServer.getInstance().getStayID(1, 20,
                                this.session.getLocale());
                        if (pUISI.getPrevStayID() == outscanID) {
                            addFlag = true;
                        }
                    }
                }
                boolean haveOneWithProhibitDelivery = false;
                Date sysDate = new Date(System.currentTimeMillis());
                Iterator it = scs.iterator();
                while (it.hasNext()) {
                    TreatmentCheckSchemeDetail lTcsd = (TreatmentCheckSchemeDetail) it.next();
                    if (lTcsd.isValidForNumberOfWashes(lHowMuchWashed)) {
                        isValisForNumberOfWashes = true;
                        boolean mayBeProcessed = true;

                        // Below 100% the check runs only on a share of the washes. The percentage
                        // builds up in a factor per detail and product list, and the check runs
                        // each time the factor reaches 1.0; 1.0 is then taken off. For example, at
                        // 25% the factor goes 0.25, 0.5, 0.75, 1.0, so the fourth wash is checked
                        // and the factor goes back to 0.0.
                        if (lTcsd.getCheckPercentage() < 100) // 100%
                        {
                            PLPCTreatmentCheckScheme lPlpcts = new PLPCTreatmentCheckScheme(lTcsd.getID());
                            lPlpcts.setProductListPerCustomer(lPLPC);

                            long lID = pdPLPCTreatmentCheckScheme.getUnique(trans, lPlpcts);
                            if (lID > 0) {
                                // Adds this percentage to the factor held on lPlpcts. The result
                                // is stored even when the check is skipped, so the count carries
                                // on to the next wash.
                                lPlpcts.setFactor(lPlpcts.getFactor() + ((double) lTcsd.getCheckPercentage() / (double) 100));
                                if (lPlpcts.getFactor() < 1.0) {
                                    mayBeProcessed = false;
                                } else {
                                    lPlpcts.setFactor(lPlpcts.getFactor() - 1.0);
                                }

                                pdPLPCTreatmentCheckScheme.store(trans, lPlpcts);
                            } else {
                                // No factor is stored yet for this detail, so it starts from this
                                // wash's share alone. At 100% or more the check runs right away
                                // and only the remainder is kept.
                                PLPCTreatmentCheckScheme p = new PLPCTreatmentCheckScheme(lTcsd.getID());
                                p.setProductListPerCustomer(new ProductListPerCustomer(lPLPC.getID()));
                                p.setFactor((double) lTcsd.getCheckPercentage() / (double) 100);
                                if (p.getFactor() < 1.0) {
                                    mayBeProcessed = false;
                                } else {
                                    p.setFactor(p.getFactor() - 1.0);
                                }

                                pdPLPCTreatmentCheckScheme.create(trans, p);
                            }
                        }

                        // The factor is updated even when addFlag is false, so washes keep
                        // counting toward the percentage whatever dialog was pressed.
                        if (mayBeProcessed && addFlag) {
                            UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(trans, pUISI.getId(), lTcsd.getFlag().getID());
                            // don't insert a flag if it already have and it is still active (start date <= today)
                            if (uif == null || ABSUtil.compareSQLDates(uif.getStartDate(), sysDate) > 0) {
                                uif = new UniqueItemFlag(lTcsd.getFlag().getID());
                                uif.setUniqueItemID(pUISI.getId());
                                uif.setStartDate(new Date(System.currentTimeMillis()));
                                uif.setFreeText(null);
                                uif.setTreatmentType(lTcsd.getTreatmentType());

                                pdUniqueItemFlag.create(trans, uif);

                                // Only flags created in this call count toward the
                                // prohibit-delivery result. Once one is found, the remaining flags
                                // are not loaded.
                                if (!haveOneWithProhibitDelivery) {
                                    Flag flag = new Flag(lTcsd.getFlag().getID());
                                    pdFlag.load(trans, flag);
                                    if (flag.isProhibitDelivery()) {
                                        haveOneWithProhibitDelivery = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // 0 means no detail applies to this wash count. 1 means at least one applies, even
                // if no flag was added. 2 means at least one newly added flag prohibits delivery.
                if (isValisForNumberOfWashes) {
                    if (haveOneWithProhibitDelivery) {
                        return 2;
                    } else {
                        return 1;
                    }
                } else {
                    return 0;
                }
            }
        }


        return 0;
    }

    public long createIssueHistory(Transaction trans, IssueHistory pHistory) throws ServerArchipelException {
        return pdIssueHistory.create(trans, pHistory);
    }

    public Container getCurrentContainer() {
        return currentContainer;
    }

    /*
     * Utility functions for inscan and outscan
     */
    public int getInscanBundle() throws ServerArchipelException {
        // Defaults to 1 unless the INSCANBUNDLE setting is read.
        int size = 1;

        try {
            size = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "INSCANBUNDLE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "INSCANBUNDLE" + " " + res.getString("systemsetting_"), false, true, session, null);
        }
        return size;
    }

    /*
     * Functions for scanning bag tags
     */
    public BagTagScanInfo getBagTagInfoForScan(Transaction trans, String pInput, Date pDate, Route route) throws ServerArchipelException, ScanException {

        try {
            BagTagScanInfo lBagTagScanInfo = pdBagTag.getBagTagScanInfo(trans, pInput);
            if (lBagTagScanInfo == null) {
                throw new ScanException(res.getString("msgBagTagNotExist")); // no match
            }
            
            // Items in stay 50 or 70 return null rather than throwing, so callers must treat null
            // as "not scannable" and not as "not found".
            if (lBagTagScanInfo.getStayNr() == 50 || lBagTagScanInfo.getStayNr() == 70) {
                return null; // this articles cannot be scanned
            }

            DistributionPoint dip = new DistributionPoint(lBagTagScanInfo.getDipID());
            pdDistributionPoint.load(trans, dip);
            
            lBagTagScanInfo.setPriority(pdCustomer.getCustomerSortingPriority(trans, lBagTagScanInfo.getCustomerID()));

            ArrayList stops = pdRoute.getRoutesInfoForBagTag(trans, lBagTagScanInfo.getCustomerID(),
                    pDate, route,
                    dip.getDeliveryPoint().getID());

            // The route lookup is read as a pair: entry 0 is the pickup stop and entry 1 is the
            // return stop. Either entry may be null.
            if (stops != null && stops.size() > 0) {
                Stop picukUpStop = (Stop) stops.get(0);
                Stop returnStop = (Stop) stops.get(1);

                lBagTagScanInfo.setPickUpDate(pDate);

                if (picukUpStop != null) {
                    lBagTagScanInfo.setPickUpStopID(picukUpStop.getID());
                    lBagTagScanInfo.setPikUpRouteID(picukUpStop.getRouteControl().getRoute().getID());
                }

                if (returnStop != null) {
                    lBagTagScanInfo.setBagTagStopID(returnStop.getID());
                    lBagTagScanInfo.setBagTagRouteControlID(returnStop.getRouteControl().getID());

                    lBagTagScanInfo.setRouteId(returnStop.getRouteControl().getRoute().getID());
                    // The route is loaded here because the stop only carries its ID. Number,
                    // description, colours and deadline are read after this load.
                    pdRoute.load(trans, returnStop.getRouteControl().getRoute());

                    lBagTagScanInfo.setRouteNumber(returnStop.getRouteControl().getRoute().getRouteNumber());
                    lBagTagScanInfo.setRouteDesc(returnStop.getRouteControl().getRoute().getDescription());
                    lBagTagScanInfo.setRouteColor(returnStop.getRouteControl().getRoute().getColor());
                    lBagTagScanInfo.setRouteTextColor(returnStop.getRouteControl().getRoute().getTextColor());
                    lBagTagScanInfo.setRoutePackingDeadLine(returnStop.getRouteControl().getRoute().getPackingDeadLine());

                    // The day name comes from the route control's driving date, in the session
                    // language.
                    Day dayRouteControl = new Day(ABSUtil.getABSDayOfWeek(returnStop.getRouteControl().getDrivingDate()));
                    pdDay.loadInfo(trans, dayRouteControl);
                    lBagTagScanInfo.setDay(dayRouteControl.getDescription(session.getCurrentLanguage()).getDescription());

                    lBagTagScanInfo.setBagTagPlannedDeliveryDate(returnStop.getRouteControl().getDrivingDate());
                }
            }

            return lBagTagScanInfo;
        } catch (ScanException se) {
            throw se;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        // Reached only when the exception handler does not throw.
        return null;
    }

    public void processReceiveScanBagTag(Transaction trans, BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {

        DistributionPoint dip = null;

        // No route control is known yet but a route is, so one is created for the planned delivery
        // date. Then the customer's stop on that route is looked up.
        if (bagTagScanInfo.getBagTagRouteControlID() <= 0 && bagTagScanInfo.getRouteId() > 0) {

            Route bagTagRoute = new Route(bagTagScanInfo.getRouteId());

            RouteControl rc = createRouteControl(trans, bagTagRoute, bagTagScanInfo.getBagTagPlannedDeliveryDate());
            if (rc != null) {
                bagTagScanInfo.setBagTagRouteControlID(rc.getID());

                dip = new DistributionPoint(bagTagScanInfo.getDipID());
                pdDistributionPoint.load(trans, dip);

                Stop stop = pdStop.getStopForCustomerForRoute(trans, bagTagScanInfo.getCustomerID(), bagTagScanInfo.getRouteId(),
                        bagTagScanInfo.getBagTagPlannedDeliveryDate(), dip.getDeliveryPoint().getID());

                if (stop != null) {
                    bagTagScanInfo.setBagTagStopID(stop.getID());
                }
            }
        }

        // A route control exists but no stop was found for it, so a new stop is created and its ID
        // stored on the scan info.
        if (bagTagScanInfo.getBagTagRouteControlID() > 0 && bagTagScanInfo.getBagTagStopID() <= 0) {

            Stop returnStop = new Stop();
            returnStop.setRouteControl(new RouteControl(bagTagScanInfo.getBagTagRouteControlID()));
            returnStop.setCustomer(new Customer(bagTagScanInfo.getCustomerID()));

            returnStop.setStatus(0);
            returnStop.setStopNumber(0);  // always 0
            if (dip != null) // the distribution point is only loaded when the route control was created above
            {
                returnStop.setDeliveryPoint(dip.getDeliveryPoint());
            }
            bagTagScanInfo.setBagTagStopID(pdStop.create(trans, returnStop));
        }

        pdBagTag.processReceiveScanBagTag(trans, bagTagScanInfo);
    }
}
