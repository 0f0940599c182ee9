package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Helper class which contains some internal methods used more than once by the
 * other classes
 */
public class ScanProceduresHelper extends GenericScanProcedures {

    /**
     * Gets a UniqueItem object which is identified by ID code, and it is related to 
     * a list of route controls.
     *
     * @param trans current transaction
     * @param businessUnitID the corresponding business unit (work station) of the current scan operation
     * @param IDCode the ID code
     * @param routeControls_ a list of route controls related to this delivery operation
     * @param isSubstituteMode if this flag is set and the RouteControl for OutScan is null,
     * then it seraches for a corresponding active Delivery in any RouteControl which has substitute truck
     * @param isMultiRead shows if we are in multiread mode or not
     * @return the proxy unique item
     * @exception ServerArchipelException server exception
     * @exception ScanException scanning exception
     */
    protected UniqueItem getUniqueItemForOutScanBulkPutUpByRoute(Transaction trans, long businessUnitID, String IDCode, ArrayList routeControls_, boolean isSubstituteMode, boolean isMultiRead) throws ServerArchipelException, ScanException {
        // The current date is used as the reference date for the per-customer product list lookup
        // below.
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        Customer customer = null;
        ProductListPerCustomer plpc = null;
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);
        if (uniqueItem.getRelatedCustomer() != null)
            customer = uniqueItem.getRelatedCustomer();
        // Pool item type 2 can never be out-scanned this way. In multiread mode the message also
        // names product, size and finishing method, because the operator cannot tell which of
        // several tags failed.
        if (uniqueItem.getPoolItem() == 2) {
            if (!isMultiRead)
                throw new ScanException(res.getString("msgPoolItem"));
            else {
                pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                throw new ScanException(res.getString("msgPoolItem") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
            }
        }
        // Status and stay must be loaded before the stay number is tested below.
        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        pdStay.loadInfo(trans, uniqueItem.getStay());
        // we do cooling checking only if we are in Stock
        if (uniqueItem.getLastOutScanDate() != null &&
                uniqueItem.getStay().getStayNr() == 20) {
            // check if the configured hour interval has passed since the last out scan
            if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), new java.util.Date()) < outscanAllowHourInterval) {
                ScanException exception = null;
                if (!isMultiRead)
                    exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
                else {
                    pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                    exception = new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                }
                throw exception;
            } else {
                // the product must have an active put-up setting of the expected type in this plant
                pdProduct.loadInfo(trans, uniqueItem.getProduct());
                Product p = pdProduct.getProductFabricInfo(trans, uniqueItem.getProduct().getID(), session.getCurrentLanguage().getID());
                uniqueItem.getProduct().setColor(p.getColor());
                PlantProductSettings plantSettings = pdPlantProductSettings.findPlantProductSettingsForProduct(trans, uniqueItem.getProduct().getID(), session.getCurrentBusinessUnit().getPlant().getID());
                // The product is accepted only if the current plant has an active setting with
                // put-up type 4. A missing setting is treated the same as a wrong one.
                if (plantSettings == null || plantSettings.getPutUpType() != 4 || !plantSettings.isActive()) {
                    if (!isMultiRead)
                        throw new ScanException(res.getString("msgWrongPutupType"));
                    else {
                        pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                        throw new ScanException(res.getString("msgWrongPutupType") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                    }
                }
                // check if this item is uniquely coded.....
                if (customer != null) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true, false);
                    // If no product list entry exists for the customer, the scan is accepted. It
                    // is rejected only when an entry exists and says the item is not coded
                    // uniquely.
                    if (plpc != null && !plpc.isCodeUniquely()) {
                        if (!isMultiRead)
                            throw new ScanException(res.getString("errorUniqueCoded"));
                        else {
                            pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                            throw new ScanException(res.getString("errorUniqueCoded") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                        }
                    }
                }
            }
        }// end if check cooling period and check coded unique item

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // Any failure to load the route info is swallowed and replaced by an empty route with ID
        // 0. After this step, getUniqueItemRoute() is never null, which the code below depends on.
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueItem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
        }
        if (uniqueItem.getUniqueItemRoute() == null)
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));

        // When no customer is linked, -1 is passed so the delivery is matched by product and size
        // only.
        ActiveStockDelivery activeStock = pdActiveStockDelivery.getDeliveryByProductSizeRoute(trans, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer != null ? customer.getID() : -1, routeControls_);
        // Same customer not planned on selected route. Automatic searches entire list of routes for delivery. If not found check for "substitute" route/routecontrol. 
        int systemSettingBULKPUTUPEXTRASCANS = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "BULKPUTUPEXTRASCANS");
        // The substitute lookup runs only when exactly one route control is selected and the item
        // has no related customer. That is the case in substitute mode, or in multiread mode when
        // the plant setting BULKPUTUPEXTRASCANS is 0.
        if (activeStock == null && (isSubstituteMode || (isMultiRead && systemSettingBULKPUTUPEXTRASCANS == 0)) && routeControls_ !=null && routeControls_.size() == 1 && uniqueItem.getRelatedCustomer() == null) {
            activeStock = pdActiveStockDelivery.getActiveStockForSubstitute(trans, (Long) routeControls_.get(0));
        }
        if (activeStock != null) {
            RouteControl rc = activeStock.getRouteControl();
            pdRouteControl.loadInfo(trans, rc);
            pdRoute.loadInfo(trans, rc.getRoute());
            // to verify if the invoices are generating. If so, alert the user
            if (rc.getInvoicesGenStatus() == 2) {
                throw new ScanException(res.getString("errorInvoiceGeneration") + rc.getRoute().getRouteNumber() + " " + rc.getRoute().getDescription() + " - " + rc.getDrivingDate().toString() + ". " + res.getString("errorTryAgainLater"));
            }
            uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(rc.getDrivingDate());
            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
            ((UniqueItemPool) uniqueItem).setActiveStockDeliveryID(activeStock.getID());
            // set also the field "planned_depot_code" for outgoing scan
            if (rc.getRoute().getDepot() != null) {
                String depotCode = (String) HelperService.getObjectByCode(trans, "depot", "code", 1, new String[]{"depot_id"}, new Object[] {rc.getRoute().getDepot().getID()});
                rc.getRoute().getDepot().setCode(depotCode);
            }
            // next we will get the route data for the last in
            if (customer != null) {
                // -1 means no specific delivery point, and it is used whenever the item has no
                // distribution point.
                long delPoint = -1;
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getDistributionPoint().getID());
                    if (dip != null) {
                        pdDistributionPoint.loadInfo(trans, dip);
                        delPoint = dip.getDeliveryPoint().getID();
                    }
                }
                long routePlantID = pdPlant.getPlantForBusinessUnit(trans, uniqueItem.getBusinessUnit().getID());
                ArrayList al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customer.getID(), rc.getDrivingDate(), uniqueItem.getProduct().getTypeOfMerchandise(), delPoint, false, routePlantID);
                // The list is read positionally: route, date, route stop. This assumes the query
                // always returns all three entries.
                Route lastInRoute = (Route) al.get(0);
                java.sql.Date lastInDate = (java.sql.Date) al.get(1);
                RouteStop routeStop = (RouteStop) al.get(2);
                Stop stop = pdStop.getStopForCustomerForRoute(trans, customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), delPoint);
                uniqueItem.getUniqueItemRoute().setLastInRoute(lastInRoute);
                uniqueItem.getUniqueItemRoute().setLastInDate(lastInDate);
                uniqueItem.getUniqueItemRoute().setPlannedOutRS(routeStop);
                uniqueItem.getUniqueItemRoute().setPlannedOutStop(stop);
            }
        } else { // if there is no available stock delivery, so we have to know if the selected route is related to the customer of the POU
            if (isMultiRead && customer != null) {
                // Only the first selected route control is checked. This path assumes
                // routeControls_ is not empty in multiread mode.
                RouteControl rc = new RouteControl(((Long) routeControls_.get(0)).longValue());
                pdRouteControl.loadInfo(trans, rc);
                long delPoint = -1;
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getDistributionPoint().getID());
                    if (dip != null) {
                        pdDistributionPoint.loadInfo(trans, dip);
                        delPoint = dip.getDeliveryPoint().getID();
                    }
                }
                // The stop lookup here deliberately ignores the delivery point (-1) and only
                // checks that the customer is planned on the route at all. The delPoint computed
                // above is not used.
                Stop stop = pdStop.getStopForCustomerForRoute(trans, customer.getID(), rc.getRoute().getID(), rc.getDrivingDate(), -1);
                if (stop == null) {
                    pdUniqueItem.loadSizeDescription(trans, uniqueItem);
                    throw new ScanException(res.getString("errorRouteNotDefinedForCustomer") + " " + res.getString(" proxyPL_Message91") + " " + uniqueItem.getProduct().getCode() + " " + res.getString(" proxyPL_Message95") + " " + uniqueItem.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + uniqueItem.getFinishingMethod().getCode());
                }
            }
            // Without a matching delivery, all planned-out fields are cleared and the active stock
            // delivery ID is set to -1. This keeps values loaded earlier from being carried into
            // the scan.
            uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(null);
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
            ((UniqueItemPool) uniqueItem).setActiveStockDeliveryID(-1);
            uniqueItem.getUniqueItemRoute().setPlannedOutRS(null);
            uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
            if (customer != null) {
                long distribPointID = ((UniqueItemPool) uniqueItem).getDistributionPoint() != null ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1;
                // The packing instructions are stored in the repair remark field so they are shown
                // to the operator.
                String instructions = pdStandardDeliveryLine.getPackingInstructionsForProduct(trans, distribPointID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customer.getID());
                uniqueItem.setRemarkForRepairPointer(instructions);
            }
        }
        return uniqueItem;
    }

    /**
     * Method which gets a proxy unique item which holds the information necessary
     * for full load outgoing scan
     *
     * @param trans transaction object
     * @param IDCode ID code of the item
     * @return the proxy unique item
     * @exception ServerArchipelException server exception
     * @exception ScanException scan exception
     */
    protected UniqueItem getUniqueItemForFullLoad(Transaction trans, String IDCode) throws ServerArchipelException, ScanException {
        // The ID code is a fixed-width label: plant 0-3, product 3-15, size 15-22, quantity 22-25,
        // route number 25-29, driving date 29-35 as ddMMyy. Each field is padded with '*', which
        // is stripped before use. A code shorter than 35 characters fails in substring with an
        // unchecked exception, not a ScanException.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

        // The item is a transient proxy with ID -1 and is never loaded from the database. Every
        // field the full load scan needs is filled from the parsed ID code below.
        UniqueItem uniqueItem = new UniqueItemPool(-1);
        uniqueItem.setUniqueItemRoute(new UniqueItemRoute(-1));
        // validate the plant
        String plantCode = IDCode.substring(
                0, 3).replaceAll("\\*", "");
        // The plant comparison ignores case. A label printed for another plant is rejected before
        // any lookup is done.
        if (!plantCode.equalsIgnoreCase(session.getCurrentBusinessUnit().getPlant().getCode())) {
            throw new ScanException(res.getString("errorDifferentPlant") + " "  + plantCode + ".");
        }
        String productCode = IDCode.substring(
                3, 15).replaceAll("\\*", "");
        String sizeCode = IDCode.substring(
                15, 22).replaceAll("\\*", "");
        String quantityString = IDCode.substring(
                22, 25).replaceAll("\\*", "");
        String routeNumberString = IDCode.substring(
                25, 29).replaceAll("\\*", "");
        String dateString = IDCode.substring(
                29, 35).replaceAll("\\*", "");

        long productID_ = -1;
        long sizeID = -1;
        long routeID = -1;
        int quantity = -1;
        int routeNumber = -1;
        java.sql.Date drivingDate = null;
        RouteControl rc = null;
        // look up the product id by its code
        try {
            productID_ = HelperService.getIDByCode(trans, "product", "code", "product_id", productCode);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoProduct1") + " " + productCode + " " + res.getString("errorNoProduct2") + ".");
        }
        try {
            sizeID = HelperService.getIDByCode(trans, "sizedefinition", "code", "sizedefinition_id", sizeCode);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoSize1") + " " + sizeCode + " " + res.getString("errorNoSize2") + ".");
        }
        try {
            // Padding is removed first, so "*12" parses as 12. An empty or non-numeric field
            // becomes errQuantity.
            quantity = Integer.parseInt(quantityString);
        } catch (Exception e) {
            throw new ScanException(res.getString("errQuantity"));
        }
        try {
            routeNumber = Integer.parseInt(routeNumberString);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoRoute"));
        }
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range value such as "320124"
            // rolls over into the next month instead of failing. The two-digit year is resolved
            // relative to the current date.
            Date date = dateFormat.parse(dateString);
            drivingDate = new java.sql.Date(date.getTime());
        } catch (Exception e) {
            throw new ScanException(res.getString("errorDateFormat"));
        }
        try {
            // The route is resolved by number, driving date and current plant together, so the
            // same route number can map to different route IDs on different days.
            routeID = pdRoute.getRouteIDByDateAndPlant(trans, routeNumber, drivingDate, session.getCurrentBusinessUnit().getPlant().getID());
        } catch (Exception e) {
            throw new ScanException(res.getString("errorNoRoute"));
        }
        // get the route control for this route and driving date
        try {
            rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, drivingDate);
        } catch (Exception e) {
            throw new ScanException(res.getString("errorRouteControl1") + " " + routeNumber + " " + res.getString("errorRouteControl2") + " " + ABSUtil.getABSDateFormatted(session.getLocale(), drivingDate));
        }
        // The lookup may return null without throwing. Both outcomes produce the same message,
        // because rc is dereferenced below.
        if (rc == null) {
            throw new ScanException(res.getString("errorRouteControl1") + " " + routeNumber + " " + res.getString("errorRouteControl2") + " " + ABSUtil.getABSDateFormatted(session.getLocale(), drivingDate));
        }
        // look up the route description
        String routeDescription = null;
        // A missing route description is not fatal. The exception is only handed to the handler,
        // and the description stays null on the item.
        try {
            routeDescription = (String) HelperService.getObjectByCode(trans, "route", "description", 1, new String[]{"route_id"}, new Object[] {routeID});
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        // set the route control to the object
        uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(rc);
        uniqueItem.getUniqueItemRoute().setPlannedOutDate(drivingDate);
        uniqueItem.getUniqueItemRoute().setPlannedOutRoute(rc.getRoute());
        // Product and size objects carry only their IDs here. Code and description are set
        // separately below, and the description goes into the ABCCode field, which
        // fromUniqueItemToScanInfoForFullLoad reads back as the product description.
        uniqueItem.setProduct(new Product(productID_));
        uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
        // The quantity from the label is stored in the washes total field.
        uniqueItem.setWashesTotal(quantity);

        // get product and size descriptions
        String prodDescription = pdProduct.getDescription(trans, uniqueItem.getProduct().getID(), session.getCurrentLanguage().getID());
        uniqueItem.getProduct().setABCCode(prodDescription);
        uniqueItem.getProduct().setCode(productCode);
        String sizeDescription = pdSizeDefinition.getDescription(trans, uniqueItem.getSizeDefinition().getID(), session.getCurrentLanguage().getID());
        uniqueItem.getSizeDefinition().setDescription(sizeDescription);
        uniqueItem.getSizeDefinition().setCode(sizeCode);
        // set route description for this stop
        uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setDescription(routeDescription);
        uniqueItem.getUniqueItemRoute().getPlannedOutRoute().setRouteNumber(routeNumber);

        return uniqueItem;
    } // end getUniqueItemForFullLoad

    /**
     * Map the proxy unique item information to proxy unique item scan information
     * (as it was extracted from ID code) used in full load outscan
     *
     * @param ui the proxy unique item
     * @param uisi proxy object which holds the scan information
     * @exception ServerArchipelException server exception
     */
    protected void fromUniqueItemToScanInfoForFullLoad(UniqueItem ui, UniqueItemScanInfo uisi) throws ServerArchipelException {
        // product information
        uisi.setId(ui.getID());
        uisi.setProductID(ui.getProduct().getID());
        uisi.setProductCode(ui.getProduct().getCode());
        uisi.setProductDescription(ui.getProduct().getABCCode());
        uisi.setSizeID(ui.getSizeDefinition().getID());
        uisi.setSizeCodeCrSticker(ui.getSizeDefinition().getCode());
        uisi.setSizeDescription(ui.getSizeDefinition().getDescription());
        uisi.setWashes(ui.getWashesTotal());
        // For items built by getUniqueItemForFullLoad, the planned out route control, route and
        // date are always set, so the chained getters below do not see null.
        if (ui.getUniqueItemRoute() != null) {
            uisi.setPlannedOutDate(ui.getUniqueItemRoute().getPlannedOutDate());
            uisi.setPlannedOutRouteControlID(ui.getUniqueItemRoute().getPlannedOutRouteControl().getID());
            uisi.setPlannedOutRouteID(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
            uisi.setPlannedOutRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
            uisi.setPlannedOutRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
            // The date is converted to the application's day-of-week numbering and then back to
            // Java's numbering. The second number is the one used to index dayDesc.
            int dayNo = ABSUtil.getABSDayOfWeek(ui.getUniqueItemRoute().getPlannedOutDate());
            dayNo = ABSUtil.fromABSToJavaDayOfWeek(dayNo);
            uisi.setPlannedOutDayOfWeek(dayDesc[dayNo]);
        }
    }
}
