package obvatia.bl.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Date;

public class ScanProceduresHelper extends GenericScanProcedures {

    /**
     * Loads an item for outscan and rejects it unless its status is 20 or 30, then fills in the
     * stay, customer, product, route and, if missing, the planned delivery date.
     */
    public UniqueItem getUniqueItemForOutLineScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true);
        Customer customer = null;

        pdStatus.loadInfo(trans, uniqueItem.getStatus());

        // check status unique item (must be status 20 or 30)
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());

        if (uniqueItem.getPrevStay() != null) {
            pdStay.loadInfo(trans, uniqueItem.getPrevStay());
        }

        // The customer is resolved from the first source present: the current distribution point,
        // then the last distribution point link, then the related customer; non-pool items use
        // their own customer.
        boolean pool = false;
        if (uniqueItem instanceof UniqueItemPool) {
            pool = true;
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
                // set customer
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
            } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                // The link only carries an ID, so the full distribution point is loaded and its
                // number, department and customer are copied back onto the link for display.
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                pdDistributionPoint.loadRelatedInfo(trans, dip);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                dept.setDepartmentNumber(dip.getDepartment().getNumber());
                dept.setDescription(dip.getDepartment().getDescription());
                // set customer
                customer = dip.getDepartment().getCustomer();
                CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                cust.setName(dip.getDepartment().getCustomer().getName());
                dept.setCustomerLink(cust);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
            } else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
                // load customer
                customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
                customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
                ((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
            } else {
                customer = null;
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
            }
            customer = uniqueItem.getCustomer();
        }


        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // Any failure while loading the route is ignored, leaving the item with an empty route
        // object.
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            if (uir.getPlannedOutRoute() != null) {
                pdRoute.loadInfo(trans, uir.getPlannedOutRoute());
            }
        } catch (Exception e) {
        }

        uniqueItem.setUniqueItemRoute(uir);

        // Only items without a planned delivery date get one, and only when a customer is known.
        // Delivery days are loaded with type 2 for garments and type 1 for linen, and the linen
        // lookup uses uniqueItem.getCustomer() rather than the resolved customer.
        if (uniqueItem.getPlannedDeliveryDate() == null && customer != null) {

            customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 2));
            customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, uniqueItem.getCustomer().getID(), 1));

            DeliveryPoint delPoint = null;
            if (uniqueItem instanceof UniqueItemNonPool) {
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                    delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
                }
            } else if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null
                        && ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint() != null) {
                    delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
                }
            }

            RouteStop rs = fillInRoute(trans, uniqueItem, customer);
            // Pool items still get fillInRoute, but no planned out route or delivery date.
            if (!pool) {
                fillPlannedOutRoute(trans, uniqueItem, rs, customer);

                uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            }
        }

        // The flag options come from the "OutScan" dialog entry; the rewash method below uses
        // "RewashScan".
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));

        return uniqueItem;

    }

    public UniqueItem getUniqueItemForRewashScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        UniqueItem uniqueItem = getUniqueItemByIDCode(trans, businessUnitID, IDCode, true,
                AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID(), true);

        int deliveryDetermination = getDeliveryDetermination();
        Date scanDate = new Date();

        // Rewash resolves the customer the same way as the outscan lookup, but it also sets the
        // washing process and can use a different delivery-date rule.
        Customer customer = null;

        pdStatus.loadInfo(trans, uniqueItem.getStatus());

        // check status unique item (must be status 20 or 30)
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        pdStay.loadInfo(trans, uniqueItem.getStay());
        if (uniqueItem.getPrevStay() != null) {
            pdStay.loadInfo(trans, uniqueItem.getPrevStay());
        }

        boolean pool = false;
        if (uniqueItem instanceof UniqueItemPool) {
            pool = true;
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
                // set customer
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();

            } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                pdDistributionPoint.loadRelatedInfo(trans, dip);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                dept.setDepartmentNumber(dip.getDepartment().getNumber());
                dept.setDescription(dip.getDepartment().getDescription());
                // set customer
                customer = dip.getDepartment().getCustomer();
                CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                cust.setName(dip.getDepartment().getCustomer().getName());
                dept.setCustomerLink(cust);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
            } else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
                // load customer
                customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
                customer = pdCustomer.getCustomerMinimalInfo(trans, customer.getID());
                ((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
            } else {
                customer = null;
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());
            }
            customer = uniqueItem.getCustomer();
        }

        // Get WearerInventory for outscan.
        WearerInventory wi = null;
        // The wearer inventory is looked up only for non-pool items with an employment, and a
        // missing finishing method is passed as 0.
        if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
            wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null ? 0L : uniqueItem.getFinishingMethod().getID());
        }
        // perform automatic actions (if any)
        checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, null);

        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        ProductListPerCustomer plpc = null;

        if (customer != null) {
            // Contents of an OR pack are priced by the pack's product, size and finishing method,
            // not by the item's own, so the pack lookup is tried first.
            UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            if (uniqueORPack != null) {
                pdUniqueORPack.load(trans, uniqueORPack);
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
                        customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
                        uniqueORPack.getFinishingMethod().getID());
            } else if (uniqueItem.getPoolItem() == 3) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()),
                        uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
            } else {
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem);
            }

            // For pool flag 3 the business unit is replaced by the processing unit for the product
            // group, and this must happen before the plant product settings lookup below, which
            // reads the plant from the business unit.
            if (uniqueItem.getPoolItem() == 3) {
                BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                pdBusinessUnit.load(trans, bu);
                uniqueItem.setBusinessUnit(bu);
            }
            // The washing process comes from the customer product list first; if there is none, it
            // comes from the plant settings when multi-plant mode is on, wash processes of type 1
            // exist and the settings name a process, and otherwise from the product.
            if (plpc != null && plpc.getWashProcess() != null) {
                uniqueItem.setWashingProcess(plpc.getWashProcess());
            } else {
                SelectionCriteria scWP = new SelectionCriteria();
                scWP.addCondition("type", 1, Integer.valueOf(1), 9);
                ArrayList washingProcesses = pdWashingProcess.getCollection(scWP);
                PlantProductSettings pps = pdPlantProductSettings.findPlantProductSettingsForProduct(trans, uniqueItem.getProduct().getID(),
                        uniqueItem.getBusinessUnit().getPlant().getID());
                if (useMultiPlantSetting) {
                    if (washingProcesses != null && washingProcesses.size() > 0) {
                        if (pps != null) {
                            if (pps.getWashProcess() != null) {
                                uniqueItem.setWashingProcess(pps.getWashProcess());
                            } else {
                                uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                            }
                        } else {
                            uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                        }
                    } else {
                        uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                    }
                } else {
                    uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
                }
            }
            // The delayed even exchange flag is copied to the customer only when a product list
            // entry was found; otherwise the customer keeps its current value.
            if (plpc != null) {
                customer.setReturnGarments(plpc.getDelayedEvenExchange());
            }
        } else {
            // Without a customer there is no product list to consult, so the product's own washing
            // process is used.
            uniqueItem.setWashingProcess(uniqueItem.getProduct().getWashingProcess());
        }
        // Every branch above has set a washing process by now, so its details can be loaded in one
        // place.
        pdWashingProcess.loadInfo(trans, uniqueItem.getWashingProcess());

        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
        // A missing or unreadable route record is swallowed on purpose: the item keeps an empty
        // UniqueItemRoute and the date logic below treats it as having no planned route.
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            if (uir.getPlannedOutRoute() != null) {
                pdRoute.loadInfo(trans, uir.getPlannedOutRoute());
            }
        } catch (Exception e) {
        }

        uniqueItem.setUniqueItemRoute(uir);

        // Unlike the outscan lookup, pool items get no planned delivery date here at all, and the
        // delivery days are only loaded when a date still has to be found.
        if (!pool && uniqueItem.getPlannedDeliveryDate() == null && customer != null) {

            customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(),
                    2));
            customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans,
                    uniqueItem.getCustomer().getID(), 1));

            DeliveryPoint delPoint = null;
            if (uniqueItem instanceof UniqueItemNonPool) {
                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                    delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
                }
            } else if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null
                        && ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint() != null) {
                    delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
                }
            }
            if (!pool) {
                // With delivery determination 0 the route stop and planned out route are derived
                // directly, the same way as in the outscan lookup.
                if (deliveryDetermination == 0) {
                    RouteStop rs = fillInRoute(trans, uniqueItem, customer);
                    fillPlannedOutRoute(trans, uniqueItem, rs, customer);
                } else {
                    // reuse the last out date when it is still today or later, otherwise determine it anew
                    java.sql.Date lastOutDate = uir.getLastOutDate();
                    java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());

                    // For example, if the last out date is tomorrow and nothing is planned yet,
                    // the last out date, stop and route are copied over; if the last out date is
                    // yesterday, a new date is determined from the scan date.
                    if (uir.getPlannedOutDate() == null && lastOutDate != null
                            && ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {
                        // uniqueItem.getUniqueItemRoute() is the same uir object set above, so
                        // these setters update the route that gets read afterwards.
                        uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                        uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
                        uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                        if (uir.getPlannedOutRoute() != null) {
                            pdRoute.loadInfo(trans, uir.getPlannedOutRoute());
                        }
                    } else {
                        determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
                    }
                }

                // The planned delivery date always mirrors the route's planned out date, which may
                // still be null if no date could be determined.
                uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            }
        }

        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("RewashScan"));

        return uniqueItem;
    }

    /**
     * The delivery point is taken from the employment first, then the garment dispenser, then the
     * locker.
     */
    public void fillInRouteAndPlannedOutRoute(Transaction trans, UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        WearerEmployment wearerEmployment = uniqueItemNonPool.getWearerEmployment();
        DeliveryPoint delPoint = null;
        if (wearerEmployment.getDeliveryPoint() != null) {
            delPoint = wearerEmployment.getDeliveryPoint();
        } else if (wearerEmployment.getGarmentDispenser() != null) {
            delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
        } else if (wearerEmployment.getLocker() != null) {
            delPoint = wearerEmployment.getLocker().getDeliveryPoint();
        }
        ArrayList routeStops = null;

        if (uniqueItemNonPool.getCustomer() != null) {
            uniqueItemNonPool.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans,
                    uniqueItemNonPool.getCustomer().getID(), 2));
            uniqueItemNonPool.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans,
                    uniqueItemNonPool.getCustomer().getID(), 1));
        }

        // The item always starts with a fresh route object, so any route it carried before is
        // discarded.
        uniqueItemNonPool.setUniqueItemRoute(new UniqueItemRoute(uniqueItemNonPool.getID()));
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        java.sql.Date startDate = m_inscanDate;
        // The inbound route search starts one day before the inscan date when
        // modifyDateForBatchJob() is true.
        if (modifyDateForBatchJob()) {
            startDate = ABSUtil.getDatePlusDays(startDate, -1);
        }

        RouteStop rs = fillInRoute(trans, uniqueItemNonPool, uniqueItemNonPool.getCustomer(), startDate);
        // The outbound search starts from the inscan date, but if the batch job is used and the
        // inscan date is already past, it starts from today instead; for example, an inscan date
        // of yesterday with useBatchJob set gives today.
        startDate = m_inscanDate;
        if (useBatchJob && ABSUtil.compareSQLDates(m_inscanDate, today) < 0) {
            startDate = today;
        }
        fillPlannedOutRoute(trans, uniqueItemNonPool, rs, uniqueItemNonPool.getCustomer(), startDate, null);

        uniqueItemNonPool.setPlannedDeliveryDate(uniqueItemNonPool.getUniqueItemRoute().getPlannedOutDate());
    }

    public void fillPlannedDeliveryDate(Transaction trans, UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        // the next delivery date is always calculated from the inscan date
        java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(trans, m_inscanDate,
                uniqueItemNonPool.getCustomer().getID(), uniqueItemNonPool.getDepartment().getID(), 0, true);
        uniqueItemNonPool.setPlannedDeliveryDate(firstDeliveryDate);

    }

    /**
     * Same as the overload below, with no reason code.
     */
    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, java.sql.Date referenceDate)
            throws ServerArchipelException {
        return determineResidualValue(trans, ui, null, referenceDate);

    }

    public ArrayList determineResidualValue(Transaction trans, UniqueItem ui, ReasonCode reasonCode,
                                            java.sql.Date referenceDate) throws ServerArchipelException {
        // Without a customer a default list is returned, in the order 0, 0.0 and null, which
        // matches the three-element shape the callers read.
        if (ui.getCustomer() == null) {
            ArrayList arrayListToReturn = new ArrayList();
            arrayListToReturn.add(Integer.valueOf(0));
            arrayListToReturn.add(Double.valueOf(0.0));
            arrayListToReturn.add(null);
            return arrayListToReturn;
        }
        ProductListPerCustomer plpc = null;
        // The product list lookup falls back in four steps: reference date with the finishing
        // method, reference date with any finishing method (-1), then with no date with the
        // finishing method, then with no date and any finishing method. The finishing-method steps
        // are skipped when it is null.
        try {
            if(ui.getFinishingMethod() != null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, ui.getCustomer().getID(),
                    ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
            }
            if (plpc == null) {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, referenceDate, ui.getCustomer().getID(),
                    ui.getProduct().getID(), ui.getSizeDefinition().getID(), -1L);
            }
            if (plpc == null) {
                if(ui.getFinishingMethod() != null) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, null, ui.getCustomer().getID(),
                        ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
                }
                if (plpc == null) {
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, null, ui.getCustomer().getID(),
                        ui.getProduct().getID(), ui.getSizeDefinition().getID(), -1L);
                }
            }
        } catch (Exception e) {
            // A failed lookup is only reported; the calculation continues with whatever plpc was
            // found, which may be null.
            ExceptionHandlerServer.handle(e);
        }

        return determineResidualValue(trans, ui, referenceDate, plpc, reasonCode);
    }

    public ArrayList determineResidualValue(Transaction trans, long customerID, long productID, long sizeDefinitionID,
                                            long finishingMethodID, java.sql.Date issueDate, java.sql.Date referenceDate) throws ServerArchipelException {
        // Delegates with -1 as the extra ID argument.
        return determineResidualValue(trans, customerID, productID, sizeDefinitionID, finishingMethodID, -1L, issueDate, referenceDate);

    }
}
