package obvatia.bl.scan;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.Transaction;
import obvatia.util.ABSUtil;
import java.util.Date;

/**
 * Maps a UniqueItem onto a UniqueItemScanInfo for the scan screens; only the info object is
 * written and nothing is saved through trans here.
 */
public class ScanProceduresHelper extends GenericScanProcedures {

	/**
	 * Fill a unique item scan info object with info about a unique item. (No DB update!)
	 */
    public void fromUniqueItemToScanInfo(Transaction trans, UniqueItem ui, UniqueItemScanInfo uisi, boolean outscan) {
        uisi.setId(ui.getID());
        uisi.setPrimaryID(ui.getPrimaryID());
        uisi.setCustomerOwned(ui.isCustomerOwned());
        uisi.setExpirationDate(ui.getExpirationDate());
        if (ui.getCustomer() != null && ui.getCustomer().getCodeLabelLayout() != null) {
            uisi.setLabelLayoutID(ui.getCustomer().getCodeLabelLayout().getID());
        } else {
            uisi.setLabelLayoutID(-1L);
        }
        if (ui.getCustomer() != null) {
            uisi.setCustomerID(ui.getCustomer().getID());
            uisi.setCustomerNumber(ui.getCustomer().getNumber());
            uisi.setCustomerName(ui.getCustomer().getName());

            if (ui.getCustomer().getDefaultBU() != null) {
                uisi.setCustomerDefaultBUID(ui.getCustomer().getDefaultBU().getID());
            }

            uisi.setVariableServices(ui.getCustomer().getVariableServices());

            if (ui.getDepartment() != null) {
                uisi.setDepartmentID(ui.getDepartment().getID());
                uisi.setDepartmentNumber(ui.getDepartment().getNumber());
                uisi.setDepartmentDescription(ui.getDepartment().getDescription());
                uisi.setDistributionPointID(ui.getDistributionPointID());
            } else {
                uisi.setDepartmentID(-1L);
            }
        } else {
            uisi.setCustomerID(-1L);
            uisi.setDepartmentID(-1L);
        }
        if (ui instanceof UniqueItemNonPool) {
            uisi.setPoolItem(false);
            // Non-pool items assume a wearer employment with a wearer and a distribution point;
            // any of these being null throws here.
            uisi.setWearerConsNumber(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getWearerNumber());
            uisi.setWearerConsDescription(((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getFullName());
            uisi.setWearerConsID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getID());

            if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
                uisi.setWearerEmploymentDelPointID(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint()
                        .getID());
            }

            if (ui.getFinishingMethod() != null) {
                uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            }
            uisi.setExtraFreeItem(((UniqueItemNonPool) ui).isFreeExtraGarment());
        } else {
            // Any item that is not UniqueItemNonPool is cast to UniqueItemPool, so a third subtype
            // would fail with a ClassCastException.
            uisi.setPoolItem(true);
            if (((UniqueItemPool) ui).getDistributionPoint() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getDistributionPoint().getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getDistributionPoint().getDescription());
                uisi.setWearerConsID(((UniqueItemPool) ui).getDistributionPoint().getID());
            } else if (((UniqueItemPool) ui).getLastDistributionPointLink() != null) {
                uisi.setWearerConsNumber(((UniqueItemPool) ui).getLastDistributionPointLink()
                        .getDistributionPointNumber());
                uisi.setWearerConsDescription(((UniqueItemPool) ui).getLastDistributionPointLink().getDescription());
            } else {
                uisi.setWearerConsNumber(-1L);
            }

            if (((UniqueItemPool) ui).getRelatedCustomer() != null) {
                uisi.setRelatedCustomerID(((UniqueItemPool) ui).getRelatedCustomer().getID());
                uisi.setRelatedCustomerNumber(((UniqueItemPool) ui).getRelatedCustomer().getNumber());
                uisi.setRelatedCustomerName(((UniqueItemPool) ui).getRelatedCustomer().getName());
            }
        }
        uisi.setPoolItemValue(ui.getPoolItem());

        // Business unit, plant, product, parent product, size definition, status and stay are
        // dereferenced without null checks and must be present.
        uisi.setPlantID(ui.getBusinessUnit().getPlant().getID());

        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        DescriptionObject dObj = ui.getProduct().getDescription(session.getCurrentLanguage());
        uisi.setProductDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setParentProductCode(ui.getProduct().getParentProduct().getCode());
        DescriptionObject dObjParentDesc = ui.getProduct().getParentProduct().getDescription(session.getCurrentLanguage());
        uisi.setParentProductDescription(dObjParentDesc == null ? "" : dObjParentDesc.getDescription());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setImageID((ui.getProduct().getImage() == null) ? -1L : ui.getProduct().getImage().getID());

        // The finishing method ID is set again here because the non-pool branch above only covers
        // non-pool items; pool items get it only from this block.
        if (ui.getFinishingMethod() != null) {
            uisi.setFinishingMethodID(ui.getFinishingMethod().getID());
            uisi.setFinishingMethodCode(ui.getFinishingMethod().getCode());
            dObj = ui.getFinishingMethod().getDescription(session.getCurrentLanguage());
            uisi.setFinishingMethodDescr(dObj == null ? "" : dObj.getDescription());
        }

        dObj = ui.getStatus().getDescription(session.getCurrentLanguage());
        uisi.setStatusDescription(dObj == null ? "" : dObj.getDescription());

        uisi.setStayNr(ui.getStay().getStayNr());
        dObj = ui.getStay().getDescription(session.getCurrentLanguage());
        uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
        uisi.setStayChangeDate(ui.getStayChangeDate());

        uisi.setFlags(ui.getAllUniqueItemFlags());

        // Defaults to false and becomes true only when both a planned and a last out route exist
        // with the same ID.
        uisi.setEqualOutRoute(false);
        if (ui.getUniqueItemRoute() != null) {
            if (ui.getUniqueItemRoute().getLastInRoute() != null) {
                uisi.setInRouteID(ui.getUniqueItemRoute().getLastInRoute().getID());
                uisi.setInRouteNumber(ui.getUniqueItemRoute().getLastInRoute().getRouteNumber());
                uisi.setInRouteDescription(ui.getUniqueItemRoute().getLastInRoute().getDescription());

                if (ui.getUniqueItemRoute().getLastInRoute().getDrivingDay() != null) {
                    uisi.setInRouteDrivingDay((int) ui.getUniqueItemRoute().getLastInRoute().getDrivingDay().getID());
                }
            }

            if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
                uisi.setPlannedOutStopID(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1L : ui
                        .getUniqueItemRoute().getPlannedOutStop().getID());
                uisi.setPlannedOutStopNr(ui.getUniqueItemRoute().getPlannedOutStop() == null ? -1 : ui
                        .getUniqueItemRoute().getPlannedOutStop().getStopNumber());
                uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
                uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());

                if (ui.getUniqueItemRoute().getPlannedOutDate() != null) {
                    // The weekday name is shown only when the planned out date is at most 6 days
                    // from now, so it cannot name two different dates; a later date leaves the day
                    // of week unset while the date itself is still stored.
                    if (ABSUtil.getNoDaysInBetween(new Date(), ui.getUniqueItemRoute().getPlannedOutDate()) <= 6) {
                        int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
                        // The day-of-week value is converted from the ABS numbering to the Java
                        // numbering before it is used as an index into dayDesc.
                        dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
                        uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
                    }
                }

                uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
            }

            if (ui.getUniqueItemRoute().getLastOutRoute() != null) {
                uisi.setOutRouteID(ui.getUniqueItemRoute().getLastOutRoute().getID());
                uisi.setOutStopID(ui.getUniqueItemRoute().getLastOutStop() == null ? -1L : ui.getUniqueItemRoute()
                        .getLastOutStop().getID());
                uisi.setOutRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
                uisi.setOutRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
                uisi.setOutRouteDate(ui.getUniqueItemRoute().getLastOutDate());

                // Unlike the planned date, the last out date has no null check and no 6-day limit;
                // a last out route without a last out date depends on how getABSDayOfWeek handles
                // null.
                int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getLastOutDate());
                dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
                uisi.setOutRouteDayOfWeek(dayDesc[dayNo]);

                if (ui.getUniqueItemRoute().getPlannedOutRoute() != null) {
                    uisi.setEqualOutRoute(ui.getUniqueItemRoute().getPlannedOutRoute().getID() == ui
                            .getUniqueItemRoute().getLastOutRoute().getID());
                }

                // Takes the stop number of the first stop in the last out route, not the stop the
                // item was delivered to; an empty or null stop list leaves it unset.
                if (ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null
                        && ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0) {
                    uisi.setOutRouteStopNr(((RouteStop) ui.getUniqueItemRoute().getLastOutRoute().getAllRouteStops()
                            .get(0)).getStopNumber());
                }
            }
        }
        if (outscan) {

            if (ui.getCustomer() != null)
                uisi.setOutScanConfirmWearerChng(ui.getCustomer().isOutscanconfirmwearerchng());

            // With useBatchJob set, the item is cast to UniqueItemNonPool unconditionally, so
            // out-scanning a pool item in batch-job mode throws a ClassCastException.
            if (useBatchJob) {
                // Store department information
                uisi.setBatchJobContentID(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().getBatchJobContentID());
                uisi.setClosedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().isClosedBatchJobContent());
                uisi.setReleasedBatchJobContent(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().isReleasedBatchJobContent());
                uisi.setDepartmentOnAnotherWS(((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint()
                        .getDepartment().getDepartmentOnAnotherWS());

                if (((UniqueItemNonPool) ui).getReplacementWorkOrderLine() != null)
                    uisi.setReplacementWorkOrderID(((UniqueItemNonPool) ui).getReplacementWorkOrderLine().getID());
            }

            // Loss charge data is read from two sources: the wearer inventory when present, and
            // the fixed item info for every non-pool item.
            if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerInventory() != null) {
                uisi.setLossChargeDate(((UniqueItemNonPool) ui).getWearerInventory().getLossChargeDate());
                InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getWearerInventory().getLossChargeInvoiceLine();
                if (ilp != null) {
                    uisi.setLossChargeInvoicelineID(ilp.getID());
                }
            }
            if (ui instanceof UniqueItemNonPool) {
                // getUniqueItemFixedInfo is not null-checked here, although the reason-code block
                // further down does check it.
                uisi.setLossChargeDateUniqueItem(((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeDate());
                InvoiceLineProduct ilp = ((UniqueItemNonPool) ui).getUniqueItemFixedInfo().getLossChargeInvoiceLine();
                if (ilp != null) {
                    uisi.setLossChargeUniqueInvoicelineID(ilp.getID());
                }
            }
            // The sorting system string is worked out only for out-scans and is the only step in
            // this method that receives trans.
            calculateSortingSystemString(trans, ui, uisi);
        }

        uisi.setAllowToReplaceInActivePLPC(ui.isAllowToReplaceInActivePLPC());
        uisi.setExpirationDays(ui.getExpirationDays());
        uisi.setWashes(ui.getWashesTotal());
        uisi.setRepairPointers(ui.getAllRepairPointers());

        if (ui.getBusinessUnit() != null)
            uisi.setBusinessUnitID(ui.getBusinessUnit().getID());

        uisi.setDeliveryFromStock(ui.isDeliveryFromStock());

        if (ui.getUniqueItemFixedInfo() != null && ui.getUniqueItemFixedInfo().getReasonCode() != null) {
            uisi.setReasonCode(ui.getUniqueItemFixedInfo().getReasonCode().getCode());
            DescriptionObject reasonCodeDescription = ui.getUniqueItemFixedInfo().getReasonCode()
                    .getDescription(session.getCurrentLanguage());
            String reasonCodeDescriptionString = "";
            // Falls back to the reason code's own description when none exists for the session
            // language, while other descriptions fall back to an empty string.
            if (reasonCodeDescription != null)
                reasonCodeDescriptionString = reasonCodeDescription.getDescription();
            else
                reasonCodeDescriptionString = ui.getUniqueItemFixedInfo().getReasonCode().getDescription();
            uisi.setReasonCodeDescription(reasonCodeDescriptionString);
        }
        
        // Both customer-level out-scan options are copied only when a customer is linked;
        // otherwise the info object keeps whatever value it held before.
        if(ui.getCustomer()!= null)
        	uisi.setShowReasonCodeOutscan(ui.getCustomer().isShowReasonCodeOutscan());
    }
}
