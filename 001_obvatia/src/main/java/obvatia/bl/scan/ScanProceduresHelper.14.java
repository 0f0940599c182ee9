package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Out-scan validation for scanning procedures. A rejection is reported by throwing ScanException,
 * whose message is built from the resource bundle in res.
 */
public class ScanProceduresHelper extends GenericScanProcedures {


    /**
     * Loads and checks a unique item for out scan. When plantProcess is null, the item is looked
     * up by IDCode and ui is ignored. Otherwise ui is used as given, and most rejections become
     * warnings written to log. Returns the item with its route, sorting, flag and batch data
     * loaded.
     */
    protected UniqueItem getUniqueItemForOutScan(Transaction trans, long businessUnitID, String IDCode, UniqueItem ui, ScheduledProcessLogFile log) throws ServerArchipelException, ScanException {
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        char countWashesAt = getCountWashesAt();

        // Scanning by route applies only when plantProcess is null. Within a plant process the
        // outgoing route is never calculated.
        boolean scanByRoute = (plantProcess == null ? isScanByRoute() : false);

        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-YYYY HH:mm:ss.SSS");
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        UniqueItem uniqueItem;
        if (plantProcess == null) {
            // Only this branch loads the fixed info. An item passed in through ui must already
            // carry whatever fixed info the caller needs.
            uniqueItem = this.getUniqueItemByIDCode(trans, businessUnitID, IDCode, true, AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), true);
            UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
            pdUniqueItemFixedInfo.loadInfo(trans, uif);
            uniqueItem.setUniqueItemFixedInfo(uif);
        } else {
            uniqueItem = ui;
        }

        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        //item must have status 20 or 30
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            if (uniqueItem.getStatus().equals(getStatus("10"))) {
                throw new ScanException(res.getString("msgItem_is_stock"));
            } else {
                throw new ScanException(res.getString("msgItem_is_not_in"));
            }
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());

        //recently out scanned check
        if (uniqueItem.getLastOutScanDate() != null && uniqueItem.getStay().getStayNr() == 20) {
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan route info start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
            pdUniqueItem.loadInfo(trans, uniqueItem);
            pdBusinessUnit.loadInfo(trans, uniqueItem.getBusinessUnit());
            //load UniqueItemRoute, if any
            UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
            // A failure while loading the route is swallowed and the route is cleared. The
            // rejection message then has no route text but is still raised.
            try {
                pdUniqueItemRoute.loadInfo(trans, uir, false);
                if (uir.getLastOutRoute() != null)
                    pdRoute.loadInfo(trans, uir.getLastOutRoute());
                uniqueItem.setUniqueItemRoute(uir);
            } catch (Exception routeException) {
                uniqueItem.setUniqueItemRoute(null);
            }

            //load route info
            UniqueItemScanInfo routeScanInfo = new UniqueItemScanInfo();
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
                routeScanInfo.setOutRouteID(uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
                routeScanInfo.setOutStopID(uniqueItem.getUniqueItemRoute().getLastOutStop() == null ? -1 : uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
                routeScanInfo.setOutRouteNumber(uniqueItem.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                routeScanInfo.setOutRouteDescription(uniqueItem.getUniqueItemRoute().getLastOutRoute().getDescription());
                routeScanInfo.setOutRouteDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
            }

            // An out route ID of -1 is treated as no route, which leaves routeInfo empty.
            Route outgoneRoute = (routeScanInfo.getOutRouteID() == -1 ? null : new Route(routeScanInfo.getOutRouteID()));
            if (outgoneRoute != null) {
                outgoneRoute.setRouteNumber(routeScanInfo.getOutRouteNumber());
                outgoneRoute.setDescription(routeScanInfo.getOutRouteDescription());
            }

            String routeInfo = "";
            if (outgoneRoute != null)
                routeInfo = outgoneRoute.getRouteNumber() + " " + outgoneRoute.getDescription();

            String boxMessage = null;
            int boxNo = 0;
            // In garment batch mode, if the item is already in a box of the current batch, the box
            // number goes into both the message and the exception.
            if (scanMode == 2) {
                int box = pdGarmentBatchScan.isUniqueItemScannedIn(trans, this.currentGarmentBatch.getID(), uniqueItem.getID(), 1);
                if (box > 0) {
                    boxMessage = res.getString("msgScan_not_accepted5") + " " + box + ".";
                    boxNo = box;
                }
            }
            // The exception is built before the hour test so that sorting details can be attached
            // to it. It is thrown only if that test fails.
            ScanException exception = new ScanException((boxMessage == null ? "" : boxMessage) + " " + res.getString("msgID_Code_was_scanned") + " " +
                    outscanAllowHourInterval + " " + res.getString("msghours_before_") + "\n" + routeInfo);
            exception.setBoxNumber(boxNo);

            //tries to establish the suggested box for sorting, but ONLY when NOT in pallet scanner
            if (plantProcess == null && uniqueItem.getPoolItem() == 2) {
                UniqueItemScanInfo uisi = null;
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

                WearerInventory wi = null;
                if (uniqueItem instanceof UniqueItemNonPool) {
                    wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                    if (wi != null)
                        ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
                }

                pdProduct.loadInfo(trans, uniqueItem.getProduct());
                pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());

                uisi = new UniqueItemScanInfo();
                this.fromUniqueItemToScanInfo(trans, uniqueItem, uisi, true);
                this.setSortingInfo(trans, uniqueItem, uisi, businessUnitID);
                // The size definition is loaded only when its code is missing, so that the sticker
                // size code below is filled.
                if (uniqueItem.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getCode() == null) {
                    pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());
                }

                if (uniqueItem.getSizeDefinition() != null) {
                    uisi.setSizeCodeCrSticker(uniqueItem.getSizeDefinition().getCode());
                    if (uniqueItem.getSizeDefinition().getDescription(session.getCurrentLanguage()) != null)
                        uisi.setSizeDescription(uniqueItem.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription());
                }

                exception.setUiScanInfo(uisi);
                exception.setHoursIntervalException(true);

                // calculate the sorting string for each item if digisort system itself
                if (this.isUseDigisort() && pdWorkstation.isSortingSystemAtached(this.session.getWorkstation().getID())) {
                    if (uniqueItem.getCustomer().getOutScanSort() > 1) {
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null) {
                            pdLocker.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                        }
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null) {
                            pdGarmentDispenser.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
                        }
                        if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null) {
                            pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
                        }
                    }
                    if (this.useBatchJob && session.getCurrentBatchJob() != null) {
                        buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScanSortBatch"));
                    } else {
                        buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
                    }
                    this.calculateSortingSystemString(trans, uniqueItem, uisi);
                    exception.setSortingString(uisi.getSortingSystemString());
                }
            }

            // Whole hours since the last out scan are compared with the allowed interval. For
            // example, with an interval of 24 and a last out scan 5 hours ago, 5 < 24 and the item
            // is rejected. After 24 or more hours it passes.
            if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new Date()) < outscanAllowHourInterval) {
                throw exception;
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan route info end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        }

        // In a normal scan only pool-item value 2 may be scanned out. Values 1, 0 and 3 each
        // append their own reason to the message. A plant process instead loads non-pool details,
        // and the casts that follow assume a non-pool item.
        if (plantProcess == null) {
            if (uniqueItem.getPoolItem() != 2) {
                String message = res.getString("msgScan_not_accepted0") + "\n";
                if (uniqueItem.getPoolItem() == 1)
                    message = message.concat(res.getString("msgScan_not_accepted"));
                else if (uniqueItem.getPoolItem() == 0)
                    message = message.concat(res.getString("msgItem_is_stock"));
                else if (uniqueItem.getPoolItem() == 3)
                    message = message.concat(res.getString("msgORPack"));
                throw new ScanException(message);
            }
        } else {
            pdUniqueItemNonPool.loadInfo(trans, (UniqueItemNonPool) uniqueItem);
        }

        pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

        // In batch-job mode the department's plant department takes precedence over the
        // customer's. The item is rejected if the one that applies differs from the session's
        // plant department, or if neither is set.
        if ((this.useBatchJob) && (session.getCurrentBatchJob() != null)) {
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan batchJob start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
            Department dep = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();

            if ((dep.getPlantDepartment() != null) && (dep.getPlantDepartment().getID() != session.getCurrentPlantDepartmentID())) {
                pdPlantDepartment.loadInfo(trans, dep.getPlantDepartment());
                throw new ScanException(res.getString("msgItemPlantDepartmentProcess") + " " + dep.getPlantDepartment().getCode() + " " +
                        dep.getPlantDepartment().getDescription());
            }
            if ((dep.getPlantDepartment() == null) && (dep.getCustomer().getPlantDepartment() != null) && (dep.getCustomer().getPlantDepartment().getID() != session.getCurrentPlantDepartmentID())) {
                pdPlantDepartment.loadInfo(trans, dep.getCustomer().getPlantDepartment());
                throw new ScanException(res.getString("msgItemPlantDepartmentProcess") + " " + dep.getCustomer().getPlantDepartment().getCode() + " " +
                        dep.getCustomer().getPlantDepartment().getDescription());
            }
            if ((dep.getPlantDepartment() == null) && (dep.getCustomer().getPlantDepartment() == null)) {
                throw new ScanException(res.getString("msgPlantDepartmentNotSet"));
            }
            // Finds the batch job content for this batch job and department. If there is no row,
            // the content ID is set to 0, and the department records the other workstation using
            // it, if there is one.
            try {
                long id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", session.getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID", dep.getID());
                dep.setBatchJobContentID(id);
                BatchJobContent bjc = new BatchJobContent(id);
                pdBatchJobContent.loadInfo(trans, bjc);
                // Content status 4 marks the department's content as closed and status 3 as
                // released.
                if (bjc.getStatus() == 4) {
                    dep.setClosedBatchJobContent(true);
                }
                if (bjc.getStatus() == 3) {
                    dep.setReleasedBatchJobContent(true);
                }
            } catch (ExhaustedResultSetException e) {
                String ws = pdBatchJobContent.useAtAnotherWorkstation(trans, dep.getID());
                if (ws != null) {
                    dep.setDepartmentOnAnotherWS(ws);
                }
                dep.setBatchJobContentID(0L);
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan batchJob end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        }
        //load sorting related info if not in pallet scanner
        if (plantProcess == null && uniqueItem.getCustomer() != null) {
            // These loads are needed only when the customer sorts out scans at a level above 1,
            // and only outside a plant process.
            if (uniqueItem.getCustomer().getOutScanSort() > 1) {
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker() != null) {
                    pdLocker.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());
                }
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser() != null) {
                    pdGarmentDispenser.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getGarmentDispenser());
                }
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint() != null) {
                    pdDeliveryPoint.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint());
                }
                if (uniqueItem.getCustomer().getServiceTeam() != null) {
                    pdServiceTeam.loadInfo(trans, uniqueItem.getCustomer().getServiceTeam());
                }
                if (uniqueItem.getFinishingMethod() != null) {
                    pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                }
            }
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan flag start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));

        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool) {
            // When the item has a substitute product, inventory is looked up by the substitute
            // product and size instead of its own. The finishing method is the same in both cases.
            if (uniqueItem.getSubstituteProduct() == null) {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
            } else {
                wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(), uniqueItem.getSubstituteProduct().getID(),
                        uniqueItem.getSubstituteSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
            }
            if (wi != null)
                ((UniqueItemNonPool) uniqueItem).setWearerInventory(wi);
        }

        // Automatic flags are fetched by type. The return-to-stock and decrease-max check runs
        // before the item's flags are loaded, so any flag it sets is seen by the checks below.
        Flag flagReplacement = this.getAutomaticFlag(trans, 4);
        Flag flagSubstitute = this.getAutomaticFlag(trans, 12);
        Flag flagDecreaseMax = this.getAutomaticFlag(trans, 7);
        this.checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, log);

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uniqueItem.getID(), true);
        // The replacement and decrease-max flags block the scan only when a wearer inventory was
        // found. The substitute flag blocks it regardless. Within a plant process each one writes
        // a warning instead of throwing.
        if (wi != null) {
            if (flagReplacement != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagReplacement.getID()))) {
                if (plantProcess == null) {
                    throw new ScanException(res.getString("msgScanNotAcceptedReplWI"));
                } else {
                    writeWarningMessage(uniqueItem.getPrimaryID(), 1, log);
                }
            }
            if (flagDecreaseMax != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagDecreaseMax.getID()))) {
                if (plantProcess == null) {
                    throw new ScanException(res.getString("msgScanNotAcceptedDecreaseMaxInv"));
                } else {
                    writeWarningMessage(uniqueItem.getPrimaryID(), 0, log);
                }
            }
        }
        if (flagSubstitute != null && allFlags.contains(new UniqueItemFlag(flagSubstitute.getID()))) {
            if (plantProcess == null) {
                throw new ScanException(res.getString("msgScanNotAcceptedSubstitute"));
            } else {
                writeWarningMessage(uniqueItem.getPrimaryID(), 2, log);
            }
        }

        Flag flagAutoDecreaseMax = this.getAutomaticFlag(trans, 16);
        if (flagAutoDecreaseMax != null && allFlags != null && allFlags.contains(new UniqueItemFlag(flagAutoDecreaseMax.getID()))) {
            if (plantProcess == null) {
                throw new ScanException(res.getString("msgScanNotAcceptedDecreaseMaxInv"));
            } else {
                writeWarningMessage(uniqueItem.getPrimaryID(), 0, log);
            }
        }

        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan flag end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));


        pdProduct.loadInfo(trans, uniqueItem.getProduct());
        // The parent product is replaced with a freshly loaded minimal version by ID.
        Product p = pdProduct.getProductMinimalInfo(trans, uniqueItem.getProduct().getParentProduct().getID());
        uniqueItem.getProduct().setParentProduct(p);

        pdSizeDefinition.loadInfo(trans, uniqueItem.getSizeDefinition());

        int maxWashes = this.getMaxWashes(trans, uniqueItem, null);
        // Wash limits apply only when the treatment check is 0, and a maxWashes of 0 means no
        // limit. Counting this scan as one more wash, an item with maxWashes 50 and washesTotal 50
        // is rejected because 50 < 51.
        if (this.getUseTreatmentCheck() == 0) {
            if ((countWashesAt == 'O' ||
                    (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getStay().getStayNr() == 20))
                    && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
            if (countWashesAt != 'O' && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal()) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
            if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
                throw new ScanException(res.getString("msgScan_not_accepted1"));
            }
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan calculate outgoing route start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        if (scanByRoute) {
            this.calculateOutgoingRoute(trans, uniqueItem);
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan calculate outgoing route end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        if (plantProcess == null) {
            if ((this.useBatchJob) && (session.getCurrentBatchJob() != null)) {
                buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScanSortBatch"));
            } else {
                buildFlagsList(trans, uniqueItem, this.flagOptionsPerDialog.get("OutScan"));
            }
        }

        // Loads further item details before printing and the batch checks that follow.
        pdUniqueItem.loadDetailsForBNL(trans, uniqueItem);

        // Expiration days come from the product and finishing method pair, and only matter for the
        // printed sticker.
        if (usePrintCrSticker) {
            if (uniqueItem.getFinishingMethod() != null) {
                //set expiration days for product and finishing method for printout
                uniqueItem.setExpirationDays(pdProductFinishingMethod.getExpirationDays(trans, uniqueItem.getProduct().getID(), uniqueItem.getFinishingMethod().getID()));
            }
        }

        // With the no-delivery-reasons module, any delivery scan with such a reason for the batch
        // job's plant department blocks the out scan.
        if (hasModuleNODELIVERYREASONS) {
            //forbid the out scan if delivery scans with a no delivery reason exist for this item
            if (session.getCurrentBatchJob() != null && session.getCurrentBatchJob().getPlantDepartment() != null) {
                long countScannedToday = pdDeliveryScan.getDeliveryScanCountForNoDeliveryReason(trans, uniqueItem.getID(), session.getCurrentBatchJob().getPlantDepartment().getID());
                if (countScannedToday > 0) {
                    throw new ScanException(res.getString("msgScanNotAcceptedNoDelivery"));
                }
            }
        }

        // The garment batch sorting setting is reread from the customer row here, so the checks
        // below use the stored value.
        uniqueItem.getCustomer().setGarmentBatchSorting((int) HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "GARMENTBATCHSORTING", uniqueItem.getCustomer().getID()));
        //outside batch mode, forbid scanning of items of customers set for garment batch sorting
        if (scanMode != 2 && uniqueItem.getCustomer().getGarmentBatchSorting() != 0) {
            throw new ScanException(res.getString("msgCustomerSetForGarmentBatchSorting"));
        }
        // In garment batch mode an item is rejected if it is already in a box of this batch, if it
        // is a pool item (value 1), or if it is already scanned in another batch.
        if (scanMode == 2) {
            int box = pdGarmentBatchScan.isUniqueItemScannedIn(trans, this.currentGarmentBatch.getID(), uniqueItem.getID(), 1);
            if (box > 0) {
                ScanException se = new ScanException(res.getString("msgGarmentAlreadyScanIn1") + " " + box + res.getString("msgGarmentAlreadyScanIn2"));
                se.setBoxNumber(box);
                throw se;
            }
            if (uniqueItem.getCustomer() != null) {
                if (uniqueItem.getCustomer().getGarmentBatchSorting() == 0) {
                    throw new ScanException(res.getString("msgCustomerNotSetForGarmentBatchSorting"));
                }
            }
            if (uniqueItem.getPoolItem() == 1) {
                throw new ScanException(res.getString("msgUniqueItemPool"));
            }
            int anotherBatchNo = pdGarmentBatchScan.isUniqueItemScannedInAnotherBatch(trans, this.currentGarmentBatch.getID(), uniqueItem.getID());
            if (anotherBatchNo > 0) {
                throw new ScanException(res.getString("msgGarmentScannedInOtherBatch1") + " " + anotherBatchNo + " " + res.getString("msgGarmentScannedInOtherBatch2"));
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan setting sort string start: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
            //determine the box - find a box with same sorting string for same customer in the same garment batch. If such exists reuse it, otherwise create a new one
            ArrayList boxes = new ArrayList();
            String sortingString = this.getSortStringForUI((UniqueItemNonPool) uniqueItem);
            // A box is chosen by sort string, so an item without one cannot be placed in a box.
            if (sortingString == null) {
                throw new ScanException("SortingString for item can not be determined!");
            }
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("garmentbatch", 1, this.currentGarmentBatch.getID(), 9);
            sc.addCondition("customer", 1, uniqueItem.getCustomer().getID(), 9);
            sc.addCondition("sortString", 1, sortingString, 9);
            boxes = pdGarmentBatchSort.getCollection(sc);
            // If no box in this batch has the same customer and sort string, a new sort with ID -1
            // and the batch's next box number is set as current but not saved here. Otherwise the
            // first match is reused.
            if (boxes.size() == 0) {
                GarmentBatchSort gbs = new GarmentBatchSort(-1L);
                gbs.setGarmentBatch(this.currentGarmentBatch);
                gbs.setCustomerLink(new CustomerLink(((UniqueItemNonPool) uniqueItem).getCustomer().getID()));
                gbs.setSortString(sortingString);
                gbs.setGarmentBatchSorting(((UniqueItemNonPool) uniqueItem).getCustomer().getGarmentBatchSorting());
                gbs.setBoxNumber(pdGarmentBatch.getNextBoxNumberForBatch(trans, this.currentGarmentBatch.getID()));
                this.currentGarmentBatch.setCurrentGarmentBatchSort(gbs);
            } else {
                this.currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort) boxes.get(0));
            }
            if (AppServer.getInstance().isScansExtraloggingEnabled())
                ExceptionHandlerServer.addToLog("getUniqueItemForOutScan setting sort string end: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));
        }
        if (AppServer.getInstance().isScansExtraloggingEnabled())
            ExceptionHandlerServer.addToLog("getUniqueItemForOutScan stop: " + IDCode + " time: " + LocalDateTime.now().format(dateFormat));

        return uniqueItem;
    }

}
