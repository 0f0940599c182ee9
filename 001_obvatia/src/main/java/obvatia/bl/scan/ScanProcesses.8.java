package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class ScanProcesses extends ScanProceduresHelper {

    /**
     * Processes the inscan of a unique item. Items that are contents of an OR pack
     * are registered on the pack instead.
     *
     * @throws ServerArchipelException
     */
    public void processInScan(
            Transaction trans,
            UniqueItem uniqueItem,
            ArrayList scanFlags,
            boolean accept,
            BusinessUnit delBU,
            Timestamp importedTimestamp,
            boolean importPoolInscan,
            boolean fromOutscanSortBatch,
            CleanroomBatch cleanroomBatch,
            String container,
            double productWeight
    ) throws ServerArchipelException {
        // This hash map is used to collect the fields that need to be updated in UNIQUEITEM table.
        HashMap uniqueItemUpdatableFields = new HashMap();
        // The full inscan runs only when the item is not pool type 3 and is not registered as
        // contents of an OR pack. Otherwise the else branch registers the scan on the pack, bumps
        // WashesTotal and commits the transaction itself.
        if (uniqueItem.getPoolItem() != 3 && (pdProductORPack.isORPackContents(trans, uniqueItem.getID()) == null)) {
            long webServiceTransactionID = -1;
            // this will indicate whether the session is dealing with routes
            boolean scanByRoute = isScanByRoute();
            char countWashesAt = getCountWashesAt();
            int inscanAllowHourInterval = getInscanAllowHourInterval();
            long ragStatusID = AppServer.getInstance().getStatusID("UI", "40", session.getLocale());
            // A rag reissue needs three things: the previous status is the UI "40" status, the
            // item was previously scanned, and the session-level reissue flag is set. In that case
            // the stay history below is left untouched.
            boolean reissueRag = (uniqueItem.getPrevStatus() != null) && (uniqueItem.getPrevStatus().getID() == ragStatusID) && reissue;

            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            Date today = new Date(timestamp.getTime());
            // For an imported pool inscan, the imported moment replaces "now" everywhere the
            // timestamp and today's date are used. It therefore also drives plan lookups, loan
            // return dates and the scan time.
            if (importPoolInscan) {
                timestamp = importedTimestamp;
                today = new Date(importedTimestamp.getTime());
            }

            // get automatic flag on Max # of Wash cycles/Factor etc
            Flag flagMaxWashes = getAutomaticFlag(trans, 1);
            // load fixed info
            UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(trans, uifi);
            uniqueItem.setUniqueItemFixedInfo(uifi);

            Customer customer = uniqueItem.getCustomer();
            ProductListPerCustomer plpc = null;
            if (customer != null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, today, uniqueItem, -1, false, true);
                customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
            }

            DistributionPoint initialdip = null;
            if (uniqueItem instanceof obvatia.bl.scan.UniqueItemPool) {
                initialdip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
            }

            boolean completeCheckConfirm = false;
            if (plantProcess == null && !importPoolInscan && scanFlags != null) {
                for (Iterator it = scanFlags.iterator(); it.hasNext();) {
                    ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
                    if (!sf.isIncludeInCompletnessCheck()) {
                        if ("Y".equals(sf.getFlagResponse())) {
                            completeCheckConfirm = true;
                        }
                    }
                }
            }

            uniqueItem.setLastInScanDate(timestamp);
            uniqueItemUpdatableFields.put("LastInScanDate", (Timestamp) timestamp);

            uniqueItem.setLastScanDate(timestamp);
            uniqueItemUpdatableFields.put("LastScanDate", (Timestamp) timestamp);

            // m_inscanDate is set on first use and kept for later items. Stay, status and
            // rent-stop dates then share one inscan date even across midnight.
            if (m_inscanDate == null) {
                m_inscanDate = new Date(Calendar.getInstance().getTime().getTime());
            }

            long stayID = AppServer.getInstance().getStayID(1, 30, session.getLocale());

            // The current stay is copied to PrevStay before the new stay is set. The wash-count
            // test below compares that previous stay against stayID.
            if (!(reissueRag)) {
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItemUpdatableFields.put("PrevStay_ID", (Long) uniqueItem.getPrevStay().getID());

                uniqueItem.setStayChangeDate(new Timestamp(m_inscanDate.getTime()));
                uniqueItemUpdatableFields.put("StayChangeDate", (Timestamp) new Timestamp(m_inscanDate.getTime()));
                uniqueItem.setStay(new Stay(stayID));
                uniqueItemUpdatableFields.put("Stay_ID", (Long) stayID);
            }

            // Washes are counted here when counting happens at inscan ('I'). With counting at
            // outscan ('O'), they are counted here only when an hour interval is configured, the
            // previous stay already equals the target stay, and the item was not first issued on
            // the inscan date. In that case the item came back without a matching outscan.
            if (countWashesAt == 'I'
                    || (countWashesAt == 'O' && inscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID && ABSUtil.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0)) {
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                uniqueItemUpdatableFields.put("WashesTotal", (long) uniqueItem.getWashesTotal());
                // max (#Wash cycles + factors) reached: add the automatic flag if not already there
                int maxWashes = getMaxWashes(trans, uniqueItem, plpc);
                // A maxWashes of 0 means no limit. The flag is added once; contains() relies on
                // UniqueItemFlag equality to avoid duplicates.
                if ((maxWashes <= uniqueItem.getWashesTotal()) && maxWashes != 0) {
                    if (flagMaxWashes != null) {
                        UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, new Date(System.currentTimeMillis()), "");
                        uif.setDbFlag('I');
                        if (uniqueItem.getAllUniqueItemFlags() == null) {
                            uniqueItem.setAllUniqueItemFlags(new ArrayList());
                        }
                        if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                            uniqueItem.getAllUniqueItemFlags().add(uif);
                        }
                    }
                }
            }

            int bringInCircAtInscan = AppServer.getInstance().getIntSettingValue(
                    plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "BRINGINCIRCATINSCAN");
            // An item in status "30" is brought into circulation (status "20") at inscan only when
            // the plant setting BRINGINCIRCATINSCAN is 0.
            if (uniqueItem.getStatus().equals(getStatus("30")) && bringInCircAtInscan == 0) {
                uniqueItem.setPrevStatus(uniqueItem.getStatus());
                uniqueItemUpdatableFields.put("PrevStatus_id", (Long) uniqueItem.getPrevStatus().getID());

                uniqueItem.setStatus(getStatus("20"));
                uniqueItemUpdatableFields.put("Status_ID", (Long) uniqueItem.getStatus().getID());

                // The previous status must be captured before the status is overwritten, as the
                // code does above.
                uniqueItem.setStatusChangeDate(new Timestamp(m_inscanDate.getTime()));
                uniqueItemUpdatableFields.put("StatusChangeDate", (Timestamp) uniqueItem.getStatusChangeDate());

                if (accept) {
                    // create an OutTransaction AssignedInCirculation
                    putAssignedInCirculation(trans, uniqueItem, today,
                            plantProcess == null ? timestamp : importedTimestamp,
                            AppServer.getInstance().getTransactionTypeID(
                                    "26",
                                    session.getLocale()),
                            m_inscanDate);
                }

                uniqueItem.setStartRentFrom(1);
                uniqueItemUpdatableFields.put("StartRentFrom", (Integer) uniqueItem.getStartRentFrom());
                if ((uniqueItem.getUniqueItemFixedInfo() != null)
                        && (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null)
                        && (isReplacementWorkOrder(trans, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID()))) {
                    pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(trans, -1, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, true);
                }
                // This runs even when the work order is not a replacement, unlike the update call
                // just above.
                if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
                    pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(trans, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, -1, false);
                }
            }

            // Any failure while adding the replacement-note flag is logged and swallowed, so the
            // inscan continues without it.
            try {
                Flag flagShowOnRepl = AppServer.getInstance().getAutoFlag(trans,
                        20,
                        ((session != null) && (session.getCurrentBusinessUnit() != null) && (session.getCurrentBusinessUnit().getPlant() != null)) ? session.getCurrentBusinessUnit().getPlant().getID() : -1);

                String freeText = pdUniqueItemFlag.getFreeTextReplacementFlagFutureDate(trans, uniqueItem.getID());
                if ((flagShowOnRepl != null) && (freeText != null)) {
                    ArrayList allflags = new ArrayList();
                    UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagShowOnRepl.getID());
                    uniqueItemFlag.setCode(flagShowOnRepl.getCode());
                    uniqueItemFlag.setAllDescriptions(flagShowOnRepl.getAllDescriptions());
                    uniqueItemFlag.setStartDate(new Date(System.currentTimeMillis()));
                    uniqueItemFlag.setSystemUserID(session.getSysUserProfile().getID());
                    uniqueItemFlag.setTimestamp(new Timestamp(System.currentTimeMillis()));
                    uniqueItemFlag.setUniqueItemID(uniqueItem.getID());
                    uniqueItemFlag.setDbFlag('I');
                    uniqueItemFlag.setFreeText(freeText);
                    allflags.add(uniqueItemFlag);
                    pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), allflags);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            if (uniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
                // washes current issue counter
                if (countWashesAt == 'I'
                        || (countWashesAt == 'O' && inscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID && (ABSUtil.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0))) {
                    uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
                }
                uinp.setDepositStockLocation("");

            }
            // unrelated loan
            if (uniqueItem.getUnrelatedLoan() != null) {
                // is part of unrelated LOAN, increment number "returned" at scanDate !
                UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
                pdUnrelatedLoan.loadInfo(trans, unrelatedLoan);
                unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
                unrelatedLoan.setReturnDate(today);
                pdUnrelatedLoan.storeInfo(trans, unrelatedLoan);
                uniqueItem.setUnrelatedLoan(null);
                uniqueItemUpdatableFields.put("UnrelatedLoan_ID", null);
            }

            // issue
            long transactionTypeID = AppServer
                    .getInstance()
                    .getTransactionTypeID(
                            accept ? reissueRag ? "27" : "1" : "0",
                            session.getLocale());

            Scan scan = null;
            if (plantProcess == null) {
                scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
                scan.setIssueDate(uifi.getLastIssueDate());
                scan.setReasonCode(null);
            } else {
                scan = uniqueItem.makeScan(null, transactionTypeID);
                scan.setBusinessUnit(delBU);
                // A plant-process scan is stamped 2000 ms after the imported time, which orders it
                // after records created at that imported moment.
                scan.setScanTimestamp(new Timestamp(importedTimestamp.getTime() + 2000));
                scan.setIssueDate(uifi.getLastIssueDate());
                scan.setReasonCode(null);
                if (scanMode == 3) {
                    scan.setQualityGrade(null);
                }
            }
            if (m_bIsSetInscanDate) {
                // With a manually set inscan date, the offset is the negative day count between
                // that date and the scan moment.
                scan.setScanDateOffset(ABSUtil.getNegDaysBetween(m_inscanDate, new Date(timestamp.getTime())));
            } else {
                scan.setScanDateOffset(0);
            }
            if (reissueRag) {
                scan.setReasonCode(null);
            }
            scan.setDaysLate(0);
            if (uniqueItem.getUniqueItemRoute() != null) {
                scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
            }
            // These overrides run after the plant-process stamp, so they take precedence over it:
            // fromOutscanSortBatch wins over importPoolInscan.
            if (importPoolInscan) {
                scan.setScanTimestamp(timestamp);
            }
            if (fromOutscanSortBatch) {
                // 1 hour 58 minutes earlier
                scan.setScanTimestamp(new Timestamp(timestamp.getTime() - 7080000L));
            }
            if (scanMode == 1 || scanMode == 3 || scanMode == 5) {
                scan.setBatchnumber(batchnumber);
            }

            if (scanMode == 2) {
                scan.setBatchnumber(currentGarmentBatch.getGarmentBatchNumber() + "");
            }

            if (scanMode == 4 && cleanroomBatch != null) {
                scan.setBatchnumber(cleanroomBatch.getCleanRoomBatchNumber() + "");
            }
            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uip = (UniqueItemPool) uniqueItem;
                if (uip.getDistributionPoint() != null) {
                    uip.setLastDistributionPointLink(new DistributionPointLink(uip.getDistributionPoint().getID()));
                }
                // The distribution point is saved as the last link before it is cleared. Later
                // steps (on-site inventory, GD transaction) read the last link.
                uip.setDistributionPoint(null);
                // update unique items
                pdUniqueItemLoss.updateReturnedDateForInscan(trans, uip.getID(),
                        new Date(System.currentTimeMillis()));
            }

            if (accept) {
                if (plantProcess == null) {
                    boolean skipDVCreation = false;
                    // For general pool dispensers using general pool ordering, no delivery
                    // variation is created if an issue scan already exists for the item.
                    if (uniqueItem instanceof UniqueItemPool) {
                        // avoid creation of several delivery variations for general pool garment dispensers
                        UniqueItemPool uip = (UniqueItemPool) uniqueItem;
                        DistributionPoint dp = uip.getLastDistributionPoint();
                        if (dp != null) {
                            pdDistributionPoint.loadRelatedInfo(trans, dp);
                            long custID = 0;
                            if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null) {
                                custID = dp.getDepartment().getCustomer().getID();
                            }

                            GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, custID, dp.getDeliveryPoint().getID());
                            // This dereferences dp's department and customer directly, even though
                            // custID above tolerates them being missing.
                            if ((gd != null) && (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, dp.getDepartment().getCustomer().getID()))) {
                                CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(custID);
                                pdCustomerGarmentDispenser.load(trans, customerGarmentDispenser);
                                if ((customerGarmentDispenser.getGeneralPoolOrdering() == 1) && (pdScan.ExistsIssueScanPool(trans, uniqueItem.getID()))) {
                                    skipDVCreation = true;
                                }
                            }
                        }
                    }
                    if (!skipDVCreation) {
                        createDeliveryVariation(trans, uniqueItem, plpc, initialdip, false, null);
                    }
                }

                updateUniqueItemRouteInfoForInscan(trans, uniqueItem, scanByRoute);
                // The route update must run first, because it sets the planned delivery date that
                // is stored here.
                uniqueItemUpdatableFields.put("PlannedDeliveryDate", (Date) uniqueItem.getPlannedDeliveryDate());
                uniqueItem.setUniqueBundle(null);
                uniqueItemUpdatableFields.put("CURRENTUNIQUEBUNDLE_ID", null);
                // Mode 5 sets the batch number on the scan, but the item stores "" here. Mode 5
                // writes its batch number later through updateBatchNumber.
                if (scanMode == 1 || scanMode == 3) {
                    uniqueItem.setBatchNumber(batchnumber);
                } else {
                    if (scanMode == 2) {
                        uniqueItem.setBatchNumber(currentGarmentBatch.getGarmentBatchNumber() + "");
                    } else {
                        uniqueItem.setBatchNumber("");
                    }
                }
                uniqueItemUpdatableFields.put("BATCHNUMBER", (String) uniqueItem.getBatchNumber());

                // change owning BU if 'or servicing'
                if ((uniqueItem.getBusinessUnit() != null)
                        && (uniqueItem.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID())
                        && (session.getCurrentBusinessUnit().isOrServicingBU())
                        && (!AppServer.getInstance().hasModule(
                                session.getCurrentBusinessUnit().getPlant().getCode(),
                                "INTERNALCALC") || uniqueItem.getProduct().getOrPackContentsAllowed() != 0)) {
                    uniqueItem.setBusinessUnit(session.getCurrentBusinessUnit());
                    uniqueItemUpdatableFields.put("BUSINESSUNIT_ID", uniqueItem.getBusinessUnit().getID());
                }
                // Queued column updates are flushed only on accept. When the inscan is not
                // accepted, the collected changes are not written to UNIQUEITEM.
                try {
                    helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                // This returns -1 unless accepted. The later updateScanID call links the
                // web-service transaction to the scan ID only after the scan exists.
                webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1);

                if (uniqueItem instanceof UniqueItemNonPool) {
                    pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool) uniqueItem);
                }

                // create delivery scan at batch inscan
                if (useBatchInscan && session.getWorkstation() != null && session.getWorkstation().isCreateDelScanAtInscan() && (uniqueItem instanceof UniqueItemNonPool)) {
                    UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
                    DeliveryScan ds = new DeliveryScan();
                    ds.setBusinessUnit(uniqueItem.getBusinessUnit());
                    ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
                    ds.setScanTimeStamp(timestamp);
                    ds.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
                    ds.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
                    ds.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));
                    if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
                    } else if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
                    } else if (uinp.getWearerEmployment().getLocker() != null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
                    }
                    // Delivery point precedence: the wearer employment's own point, then the
                    // dispenser's, then the locker's, and finally the distribution point's point.
                    if (ds.getDeliveryPointLink() == null) {
                        ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));
                    }
                    ds.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                    ds.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
                    ds.setFinishingMethod(uniqueItem.getFinishingMethod());
                    if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                        ds.setRouteControl((RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutDate()));
                    }
                    ds.setFromStock(false);
                    ds.setPreviousStay(uniqueItem.getPrevStay());
                    ds.setPlantDepartment(new PlantDepartment(plantDepID));
                    ds.setChargeWashing(true);
                    ds.setLocker(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                    if (fromOutscanSortBatch) {
                        ds.setScanTimeStamp(scan.getScanTimestamp());
                    }
                    if (scanMode == 1 || scanMode == 3) {
                        ds.setBatchnumber(batchnumber);
                    }
                    ds.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(trans, ds.getCustomerLink().getID(), ds.getProductLink().getID(), ds.getBusinessUnit().getID()));
                    ds.setScanStation(session.getWorkstationCode());
                    pdDeliveryScan.create(trans, ds);
                }
            }
            // ADDING FLAGS FROM DIALOG
            if (plantProcess == null && !importPoolInscan) {
                // link flags from user interface entry
                updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("InScan")
                );
            }
            // update/insert flags
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
            if (plantProcess == null) {
                // add flags to scan
                scan.setAllFlags(scanFlags);
            }
            // The scan must be created before updateScanID, and before the cleanroom content that
            // references it in mode 5.
            pdScan.create(trans, scan);

            pdWebServiceTransaction.updateScanID(
                    trans,
                    webServiceTransactionID,
                    scan.getID());

            boolean recOnSiteInv = AppServer
                    .getInstance()
                    .getBooleanSettingValue(
                    	plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(),
                        "RECORDONSITEINVENTORY");

            if (recOnSiteInv) {
                DistributionPoint dip = null;
                Customer cust = null;
                if (uniqueItem instanceof UniqueItemPool) {
                    if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                        dip = new DistributionPoint(
                                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                        pdDistributionPoint.loadRelatedInfo(trans, dip);
                        // For pool items, the customer comes from the last distribution point's
                        // department. For non-pool items, it comes from the item itself.
                        cust = dip.getDepartment().getCustomer();
                    }
                } else if (uniqueItem instanceof UniqueItemNonPool) {
                    dip = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint();
                    cust = uniqueItem.getCustomer();
                }

                if (dip != null) {
                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                            trans,
                            m_inscanDate,
                            cust.getID(),
                            dip.getID(),
                            uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(),
                            uniqueItem.getFinishingMethod().getID(),
                            5,
                            null,
                            -1,
                            true,
                            uniqueItem);
                }
            }

            contractService.setTemporaryRentStopEndDate(trans, uniqueItem, m_inscanDate);

            // Quit Mat procedure
            procedureQuitMat(trans, uniqueItem);

            // Create sort batch contents
            if ((((useSortingSystem || hasSortingSupport) && isScanByRoute()))
                    && ((customer != null
                    && customer.isInscanBasedForecast())
                    || hasSortingSupport)
                    && outgoingRouteStop != null) {
                long sortBatchDefinitionID = 0;
                // A stop-specific sort batch definition takes precedence over the route's
                // definition. An ID of 0 or less means none was found.
                if (outgoingRouteStop.getSpecificSortBatchDefinition() != null) {
                    sortBatchDefinitionID = outgoingRouteStop.getSpecificSortBatchDefinition().getID();
                }
                if (outgoingRouteStop.getRoute() != null && sortBatchDefinitionID <= 0) {
                    if (outgoingRouteStop.getRoute().getSortBatchDefinition() != null) {
                        sortBatchDefinitionID = outgoingRouteStop.getRoute().getSortBatchDefinition().getID();
                    }
                }
                if (sortBatchDefinitionID > 0) {
                    SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(sortBatchDefinitionID);
                    pdSortBatchDefinition.loadInfo(trans, sortBatchDefinition);

                    Date sortBatchDate = uniqueItem.getUniqueItemRoute() != null ? uniqueItem.getUniqueItemRoute().getPlannedOutDate() : null;
                    SortBatch sortBatch = pdSortBatch.getSortBatchForInscan(trans, sortBatchDefinitionID, sortBatchDate);
                    if (sortBatch != null) {
                        sortBatch.setNumberOfGarmentsInscan(sortBatch.getNumberOfGarmentsInscan() + 1);
                        // Reset closingtime and outscantime.
                        sortBatch.setClosingTime(null);
                        sortBatch.setOutscanTime(null);
                        pdSortBatch.store(trans, sortBatch);
                    } else {
                        sortBatch = new SortBatch();
                        sortBatch.setPlant(session.getCurrentBusinessUnit().getPlant());
                        sortBatch.setStatus(0);
                        sortBatch.setDay(sortBatchDefinition.getDay());
                        sortBatch.setBatchNumber(sortBatchDefinition.getBatchNumber());
                        sortBatch.setDescription(sortBatchDefinition.getDescription());
                        sortBatch.setSharedBufferRail(sortBatchDefinition.isSharedBufferRail());
                        sortBatch.setByPasssorting(sortBatchDefinition.isByPasssorting());
                        sortBatch.setBatchDate(sortBatchDate);
                        sortBatch.setNumberOfGarmentsInscan(1);
                        sortBatch.setClosingTime(null);
                        sortBatch.setOutscanTime(null);
                        sortBatch.setColor(sortBatchDefinition.getColor());
                        sortBatch.setSortBatchDefinition(sortBatchDefinition);
                        sortBatch.setID(pdSortBatch.create(trans, sortBatch));
                    }
                    SortBatchContents sortBatchContents = pdSortBatchContents.getSortBatchContentsForInscan(trans, sortBatch.getID(), uniqueItem.getID());
                    if (sortBatchContents != null) {
                        sortBatchContents.setRouteStop(outgoingRouteStop);
                        sortBatchContents.setExpectationLevel(2);
                        sortBatchContents.setLastScanTime(timestamp);
                        sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());
                        pdSortBatchContents.store(trans, sortBatchContents);
                    } else {
                        sortBatchContents = new SortBatchContents();
                        sortBatchContents.setSortBatch(sortBatch);
                        sortBatchContents.setIdCode(uniqueItem.getPrimaryID());
                        sortBatchContents.setRouteStop(outgoingRouteStop);
                        sortBatchContents.setCustomer(customer);
                        sortBatchContents.setSortString(determineSortString(trans, customer, uniqueItem, outgoingRouteStop));
                        sortBatchContents.setSequenceNumber(pdSortBatchContents.getNextSequenceNumber(trans, sortBatch.getID()));
                        sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());
                        sortBatchContents.setExpectationLevel(2);
                        sortBatchContents.setLastScanTime(timestamp);
                        sortBatchContents.setUniqueItemID(uniqueItem.getID());
                        sortBatchContents.setWearer(uniqueItem instanceof UniqueItemNonPool ? ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() : null);
                        sortBatchContents.setPosition(0);
                        pdSortBatchContents.create(trans, sortBatchContents);
                    }
                }
            }
            // batch job
            if (useBatchJob
                    && uniqueItem instanceof UniqueItemNonPool
                    && session.getCurrentBatchJob() != null
                    && !AppServer.getInstance().isBatchJobLockedByAnotherSession(session.getCurrentBatchJob(), session)) {
                // reload to be sure
                pdBatchJob.load(trans, session.getCurrentBatchJob());
                // Status 3 is treated as closed: the item is only logged and not added to the
                // batch job.
                if (session.getCurrentBatchJob().getStatus() != 3) {
                    Department dep = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();
                    long id = 0;
                    try {
                        id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(session.getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(dep.getID()));
                    } catch (ExhaustedResultSetException e) {
                    }
                    BatchJobContent bjc = new BatchJobContent();

                    if (id <= 0) {
                        bjc.setBatchJob(session.getCurrentBatchJob());
                        bjc.setDepartment(dep);
                        bjc.setBulk(false);

                        Date currentDate = new Date(System.currentTimeMillis());
                        Date delDate = uniqueItem.getPlannedDeliveryDate();
                        Date startDate = m_inscanDate;

                        // From an outscan sort batch, the stored planned date is ignored and the
                        // next delivery is searched from tomorrow.
                        if (fromOutscanSortBatch) {
                            startDate = ABSUtil.getDatePlusDays(currentDate, 1);
                            delDate = null;
                        }
                        if (delDate == null) {
                            delDate = contractService.getNextDeliveryDateWithRouteStop(trans,
                                    startDate, dep.getCustomer().getID(),
                                    dep.getID(), 0, true,
                                    ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint()
                                    .getDeliveryPoint()
                                    .getID());
                        }
                        bjc.setPlannedDeliveryDate(delDate);
                        bjc.setStatus(1);
                        id = pdBatchJobContent.create(trans, bjc);
                    }
                    dep.setBatchJobContentID(id);
                    if (useWsp
                            && session.getCurrentBatchJob() != null
                            && session.getCurrentBatchJob().getWorkstation() == null) {
                        if (session.getWorkstation() != null) {
                            session.getCurrentBatchJob().setWorkstation(session.getWorkstation());
                        }
                        pdBatchJob.store(trans, session.getCurrentBatchJob());
                    }

                } else {
                    ExceptionHandlerServer
                            .addToLog(
                                    "current batch job "
                                    + session.getCurrentBatchJob().getBatchnumber()
                                    + " has status closed, please check it ! ",
                                    2);
                }
            }
            // garment batch scan
            if (scanMode == 2) {
                // An ID of -1 marks an unsaved sort, which must exist before the scan can
                // reference it.
                if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
                    pdGarmentBatchSort.create(trans, currentGarmentBatch.getCurrentGarmentBatchSort());
                }

                GarmentBatchScan gbsc = new GarmentBatchScan(-1L);
                gbsc.setGarmentBatch(currentGarmentBatch);
                gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
                gbsc.setUniqueItem(uniqueItem);
                gbsc.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
                gbsc.setScanType(0);
                pdGarmentBatchScan.create(trans, gbsc);

                // The garment batch keeps the earliest planned delivery date of its items.
                if (ABSUtil.compareSQLDates(currentGarmentBatch.getDeliveryDate(), uniqueItem.getPlannedDeliveryDate()) > 0) {
                    pdGarmentBatch.load(trans, currentGarmentBatch);
                    currentGarmentBatch.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
                    pdGarmentBatch.store(trans, currentGarmentBatch);
                }
            }
            // update status on or pack if linked
            pdUniqueItem.updateORPackStatus(trans, uniqueItem);
            // set the distribution point on pool items
            if (uniqueItem instanceof obvatia.bl.scan.UniqueItemPool) {
                if (uniqueItem.getLastDistributionPoint() != null) {
                    pdUniqueItem.updateDistributionPointForPoolItems(trans, uniqueItem.getID(), uniqueItem.getLastDistributionPoint().getID());

                    // create GDTransaction for general pool garment dispensers
                    if (uniqueItem.getRelatedCustomer() == null) {
                        DistributionPoint dp = uniqueItem.getLastDistributionPoint();
                        pdDistributionPoint.loadRelatedInfo(trans, dp);

                        // Get the garment dispenser based on the delivery points.
                        GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                        if ((gd != null) && (pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, dp.getDepartment().getCustomer().getID()))) {

                            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(dp.getDepartment().getCustomer().getID());
                            pdCustomerGarmentDispenser.loadInfo(trans, cgd);

                            // Interface 6 dispensers get no GD transaction.
                            if (cgd.getInterfaceI() != 6) {
                                // Get the gd transactionstatus from the business layer
                                long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
                                Timestamp now = new Timestamp(System.currentTimeMillis());
                                GDTransaction gdTransaction = new GDTransaction();
                                gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                                gdTransaction.setGdTransactionType(21);
                                gdTransaction.setCreationDate(now);
                                gdTransaction.setStatus(new Status(gdTransactionStatusID));
                                gdTransaction.setGarmentDispenserCode(gd.getCode());
                                gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                                gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSUtil.fromTimestampToDate(now) : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                                gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                                gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                                gdTransaction.setNumberOfWashings(0);
                                gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                                gdTransaction.setChangesPerWeek(0);
                                gdTransaction.setPersonalizedItem(false);
                                gdTransaction.setCredit(0);
                                gdTransaction.setCustomerOwned(false);
                                // Creates a new gd transaction
                                pdGDTransaction.create(trans, gdTransaction);
                            }

                        }

                    }

                }
            }

            if (cleanroomBatch != null) {
                CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();
                cleanroomBatchContent.setCleanroomBatch(cleanroomBatch);
                cleanroomBatchContent.setUniqueItem(uniqueItem);
                cleanroomBatchContent.setScanningWorkstation(session.getWorkstation());
                pdCleanroomBatchContent.create(trans, cleanroomBatchContent);
            }

            if (scanMode == 5) {
                // sync cleanroom batch with inscan
                pdUniqueItem.updateBatchNumber(trans, uniqueItem.getID(), Long.parseLong(batchnumber));

                CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();

                long cleanroomBatchId = pdCleanroomBatch.getCleanroomBatchID(trans, Long.parseLong(batchnumber));
                CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
                cleanroomBatchContent.setCleanroomBatch(cb);
                cleanroomBatchContent.setUniqueItem(uniqueItem);
                cleanroomBatchContent.setScanningWorkstation(session.getWorkstation());
                cleanroomBatchContent.setInscanRecord(scan);

                CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
                // This assumes the item has a route record, and -1 stands for no planned outgoing
                // route.
                long delRouteId = uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null ? -1 : uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID();
                crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomerID(trans, uniqueItem.getDistributionPointID(), cleanroomBatchId, delRouteId, uniqueItem.getPlannedDeliveryDate());
                if (crbcust == null) {
                    // create it on the fly
                    crbcust = createCleanroomBatchCustomerRecord(trans, uniqueItem, cleanroomBatchId, uniqueItem.getPlannedDeliveryDate(), delRouteId);
                }

                cleanroomBatchContent.setProductWeight(productWeight);
                cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
                cleanroomBatchContent.setCustomerContainer(container);
                pdCleanroomBatchContent.create(trans, cleanroomBatchContent);
            }

            // The session-level reissue flag is cleared after every full inscan, so a rag reissue
            // applies to one item only.
            reissue = false;

        } else {
            registerInscanORPack(trans, uniqueItem, 1);
            // The increment is computed into the update map only, so the in-memory uniqueItem
            // keeps its old WashesTotal.
            uniqueItemUpdatableFields.put("WashesTotal", (long) (uniqueItem.getWashesTotal() + 1));
            helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
            // This branch commits inside the method, while the main branch leaves committing to
            // the caller.
            trans.commit();
        }


    }


}
