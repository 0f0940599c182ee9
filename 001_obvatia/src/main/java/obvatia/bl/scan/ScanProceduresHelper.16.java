package obvatia.bl.scan;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Builds the unique item for the repair and pool outscan dialogs: loads it, checks it may be
 * scanned, then fills in customer, route and flag data for display.
 */
public class ScanProceduresHelper extends GenericScanProcedures {
    /* ===========================================================================================================================
    *  REPAIR
    * =========================================================================================================================== */

    public UniqueItem getUniqueItemForRepairScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {

        Customer customer = null;
        int deliveryDetermination = getDeliveryDetermination();
        Date scanDate = new Date();

        // get repair flag.
        Flag flagRepair = getAutomaticFlag(trans, 3);

        //get databasestatus over all unique garmentID's
        boolean overAllUnique = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
        String currentPlant = session.getCurrentBusinessUnit().getPlant().getCode();
        // -1 is passed when the current plant has no internal processing business unit.
        long internalBusinessUnitID = AppServer.getInstance().checkForInternalProcessingBU(currentPlant) ? session.getCurrentBusinessUnit().getID() : -1;

        //Does the current Plant have the Central Stock module? Find out and send it to the method to get the right unique item
        boolean hasCentralStock = false;
        // If the module lookup fails, the plant is treated as having no central stock. The error
        // is only logged so the scan can go on.
        try {
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } catch (Exception ex) {
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // get unique item
        UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, overAllUnique, false, false, -1, false, null, internalBusinessUnitID, hasCentralStock, !overAllUnique);

        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // get stay
        pdStay.loadInfo(trans, uniqueItem.getStay());

        // get status
        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        // Only items in status 20 or 30 can be scanned for repair. Any other status stops the scan
        // before any customer data is loaded.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in1"));
        }

        // get customer
        if (uniqueItem instanceof UniqueItemPool) {
            // get customer
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
            } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                // get customer
                DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                pdDistributionPoint.loadRelatedInfo(trans, dip);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());

                DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                dept.setDepartmentNumber(dip.getDepartment().getNumber());
                dept.setDescription(dip.getDepartment().getDescription());

                CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                cust.setName(dip.getDepartment().getCustomer().getName());

                dept.setCustomerLink(cust);
                ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                customer = new Customer(cust.getID());
                customer.setNumber(cust.getCustomerNumber());
                customer.setName(cust.getName());
            } else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
                Customer cust = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
                pdCustomer.loadInfo(trans, cust);
                customer = cust;
            }
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            // get customer
            boolean pool = false;

            if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(trans, ((UniqueItemNonPool) uniqueItem).getWearerEmployment());

                if (((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() != null) {
                    Wearer wearer = new Wearer(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getID());
                    pool = wearer.isDummyForPool();
                    customer = wearer.getCustomer();
                }

                // A customer found through the wearer comes first. The item's own customer is used
                // only when the wearer gave none.
                if (customer == null)
                    customer = ((UniqueItemNonPool) uniqueItem).getCustomer();
            }

            // also handled if no wearerEmployment is filled
            if (((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink() != null) {
                // Pool dummy wearers keep no last wearer employment link. It is cleared rather
                // than loaded.
                if (pool) {
                    ((UniqueItemNonPool) uniqueItem).setLastWearerEmploymentLink(null);
                } else {
                    pdWearerEmploymentLink.loadInfo(trans, ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink());
                    DistributionPoint dip = new DistributionPoint(((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().getID());

                    pdDistributionPoint.loadRelatedInfo(trans, dip);
                    ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDistributionPointNumber(dip.getDistributionPointNumber());
                    ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDescription(dip.getDescription());

                    DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                    dept.setDepartmentNumber(dip.getDepartment().getNumber());
                    dept.setDescription(dip.getDepartment().getDescription());

                    CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                    cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                    cust.setName(dip.getDepartment().getCustomer().getName());

                    dept.setCustomerLink(cust);
                    ((UniqueItemNonPool) uniqueItem).getLastWearerEmploymentLink().getDistributionPoint().setDepartmentLink(dept);

                    // A customer found through the wearer employment is kept. The one derived from
                    // the last link only fills the gap.
                    if (customer == null) {
                        customer = new Customer(cust.getID());
                        customer.setNumber(cust.getCustomerNumber());
                        customer.setName(cust.getName());
                    }
                }
            }

            //check if reparation is allowed in case the Customer is known.
            if (customer != null) {
                // Customer-owned items are checked against CHARGEREPAIRCOG, other items against
                // CHARGEREPAIRS. Only a positive result allows the repair. When no customer could
                // be found, the check is skipped and the repair goes ahead.
                boolean chargeRepair = false;
                if (uniqueItem.isCustomerOwned()) {
                    //CHARGEREPAIRCOG;
                    chargeRepair = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRCOG", customer.getID()) > 0;
                } else {
                    //CHARGEREPAIRS;
                    chargeRepair = HelperService.getIDByCode(trans, "CUSTOMER", "CUSTOMER_ID", "CHARGEREPAIRS", customer.getID()) > 0;
                }

                if (!chargeRepair) {
                    throw new ScanException(res.getString("msgRepairNotAllowed"));
                }
            }
        }

        //Get the wearerinventory (KVD)
        WearerInventory wi = null;
        if (uniqueItem instanceof UniqueItemNonPool) {
            // A missing finishing method is passed as 0 so the lookup still runs.
            wi = pdWearerInventory.loadInfoOutscanWearerInventory(trans,
                    ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID(),
                    uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(),
                    uniqueItem.getFinishingMethod() == null ? 0 : uniqueItem.getFinishingMethod().getID());
        }

        //Automatic Flagscan Repair that also decreases the maximum inventory value at the wearerinventory level
        checkoutAutomaticFlagReturnToStockDecreaseMaxInv(trans, uniqueItem, wi, true, null);


        // get product
        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        //fill the finishingmethod info
        if(uniqueItem.getFinishingMethod() != null) {
            pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
        }

        // A model without its own image borrows the parent product's image. The parent is loaded
        // first so the image reference is filled.
        if (uniqueItem.getProduct().getImage() == null) {
            if (uniqueItem.getProduct().isModel()) {
                pdProduct.loadInfo(trans, uniqueItem.getProduct().getParentProduct());
                uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
            }
       }

        //Check the UniqueItemORPack relation to find the good productListPerCustomer because if it is an or-product the product of the garment is probably different
        // than the product on the "pakbon".
        ProductListPerCustomer plpc = null;
        // The product list is looked up only when a customer is known. For an OR-pack the pack's
        // product, size and finishing method are used, because the garment itself may carry a
        // different product than the delivery note.
        if (customer != null) {
            UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            if (uniqueORPack != null) {
                pdUniqueORPack.load(trans, uniqueORPack);
                plpc = pdProductListPerCustomer.getProductListPerCustomer(
                        trans,
                        new java.sql.Date(System.currentTimeMillis()),
                        customer.getID(),
                        uniqueORPack.getProduct().getID(),
                        uniqueORPack.getSizeDefinition().getID(),
                        uniqueORPack.getFinishingMethod().getID());
            } else {
                //Pool item type 3: use the product list of the item's own customer
                if (uniqueItem.getPoolItem() == 3) {
                    // Pool item type 3 uses the item's own customer, not the customer derived
                    // above.
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem.getCustomer().getID(),
                            uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                } else {
                    plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(trans, new java.sql.Date(System.currentTimeMillis()), uniqueItem);
                }
            }

            //Pool item type 3: take the processing business unit from the product group
            if (uniqueItem.getPoolItem() == 3) {
                // For pool item type 3 the business unit is replaced by the processing unit of the
                // product group for that customer.
                BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                pdBusinessUnit.load(trans, bu);

                uniqueItem.setBusinessUnit(bu);
            }

            if (plpc != null) {
                // The customer's return-garments setting follows the product list's delayed even
                // exchange value for this item.
                customer.setReturnGarments(plpc.getDelayedEvenExchange());
            }
        }

        //Get delivery data from the WearerEmployment or the DistributionPoint
        if (customer != null) {

            DeliveryPoint delPoint = null;
            if (uniqueItem instanceof UniqueItemNonPool) {
                // Non-pool items always deliver through the wearer employment. Pool items deliver
                // through their current distribution point, or have no delivery point.
                delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();
            } else if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    delPoint = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint();
                } else {
                    delPoint = null;
                }
            }

            // Fill the uniqueItemRoute with known information
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
            uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));

            // Any failure while loading the stored route is ignored. The route then stays as
            // freshly created, with no planned out route, so the determination below runs.
            try {
                pdUniqueItemRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute(), false);

                if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                    pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
                }
            } catch (Exception e) {
                // A failed load is ignored; the uniqueItemRoute stays as created above.
            }

            // A new route is worked out only when no planned out route was stored.
            if (uniqueItem.getUniqueItemRoute() == null || uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
                // look for the correct route and put it in the uniqueItemRoute
                if (deliveryDetermination == 0) {   // calculate for this unique item
                    // Delivery determination 0 computes the route stop for this single item from
                    // the customer.
                    RouteStop rs = this.fillInRoute(trans, uniqueItem, customer);
                    this.fillPlannedOutRoute(trans, uniqueItem, rs, customer);
                } else {            // local determination
                    java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
                    java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
                    // The last out date is reused only if it is today or later and no planned date
                    // exists yet. For example, a last out date of tomorrow becomes the planned out
                    // date, with the last stop and route.
                    if (uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null &&
                            lastOutDate != null &&
                            ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0) {

                        // Set the plannedOut to the previous outdate on this ItemRoute
                        uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                        uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
                        uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());

                        // Load planned Route for Display
                        if (uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
                            pdRoute.loadInfo(trans, uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
                        }
                    } else {
                        // Otherwise the delivery date is derived from the scan time and the
                        // product list, which may be null.
                        determineDeliveryDateInscan(trans, uniqueItem, scanDate, plpc);
                    }
                }
            }
        }


        // Set the flag selection per scan-mode,
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("RepairScan"));

        // Repair pointers are loaded only when the product has an image and a repair flag is
        // configured.
        if (uniqueItem.getProduct().getImage() != null) {
            if (flagRepair != null) {
                pdImage.load(trans, uniqueItem.getProduct().getImage());
                uniqueItem.setAllRepairPointers(pdUniqueItem.getRepairPointers(trans, uniqueItem.getID(), flagRepair.getID()));
            }
        }

        // exclude repair flag from the flag list
        if (flagRepair != null) {
            // Only the first matching repair flag is removed from the list shown to the user.
            ArrayList flags = uniqueItem.getAllUniqueItemFlags();
            Flag flag = null;
            if (flags != null && flags.size() > 0) {
                for (Iterator it = flags.iterator(); it.hasNext(); ) {
                    flag = (Flag) it.next();
                    if (flag.equals(flagRepair)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        // Runs last so the details reflect everything set on the item above.
        pdUniqueItem.loadDetailsForBNL(trans, uniqueItem);

        return uniqueItem;
    }

    /* ===========================================================================================================================
*  POOLOUTSCAN
* =========================================================================================================================== */
    protected UniqueItem getUniqueItemForPoolOutScan(Transaction trans, long businessUnitID, String IDCode) throws ServerArchipelException, ScanException {
        // No scan date given: the current time is used later, and only if there is a previous
        // outscan to compare against.
        return getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode, null);
    }

    protected UniqueItem getUniqueItemForPoolOutScan(Transaction trans, long businessUnitID, String IDCode, Date scanDate) throws ServerArchipelException, ScanException {
        // -1 as customer ID is handed on to the item lookup as the default.
        return getUniqueItemForPoolOutScan(trans, businessUnitID, IDCode, scanDate, -1);
    }

    public UniqueItem getUniqueItemForPoolOutScan(Transaction trans, long businessUnitID, String IDCode, Date scanDate, long customerID) throws ServerArchipelException, ScanException {

        String currentPlant = session.getCurrentBusinessUnit().getPlant().getCode();
        long internalBusinessUnitID = AppServer.getInstance().checkForInternalProcessingBU(currentPlant) ? session.getCurrentBusinessUnit().getID() : -1;

        //Does the current Plant have the Central Stock module? Find out and send it to the method to get the right unique item
        boolean hasCentralStock = false;
        try {
            hasCentralStock = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CENTRALSTOCK");
        } catch (Exception ex) {
            hasCentralStock = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // get unique item
        UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(trans, businessUnitID, IDCode, true, false, false, false, customerID, false, null, internalBusinessUnitID, hasCentralStock, true);

        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        char countWashesAt = getCountWashesAt();

        // Only pool items of type 1 can be scanned out here. Anything else is rejected before
        // further loading.
        if (uniqueItem.getPoolItem() != 1) {
            throw new ScanException(res.getString("msgScan_not_accepted2"));
        }


        // Get fixed Info
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        uniqueItem.setUniqueItemFixedInfo(uif);

        // get status
        pdStatus.loadInfo(trans, uniqueItem.getStatus());
        // As with repair, only status 20 or 30 may be scanned out.
        if (!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30"))) {
            throw new ScanException(res.getString("msgItem_is_not_in"));
        }

        // get stay
        pdStay.loadInfo(trans, uniqueItem.getStay());

        // check that the last outscan is not within the allowed hour interval
        if (uniqueItem.getLastOutScanDate() != null) {
            if (scanDate == null) {
                scanDate = new Date();
            }
            // Whole hours between the last outscan and this one must reach the interval. For
            // example, with an interval of 12 an item scanned out 5 hours ago is refused.
            if (ABSUtil.getNoHoursInBetween(uniqueItem.getLastOutScanDate(), scanDate) < outscanAllowHourInterval) {
                throw new ScanException(res.getString("msgID_Code_was_scanned") + " " + outscanAllowHourInterval + " " + res.getString("msghours_before_"));
            }
        }

        // get distribution point
        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
            pdDistributionPoint.loadRelatedInfo(trans, ((UniqueItemPool) uniqueItem).getDistributionPoint());
            DistributionPoint dp = ((UniqueItemPool) uniqueItem).getDistributionPoint();
            ((UniqueItemPool) uniqueItem).setDistributionPoint(dp);
        } else if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
            DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
            pdDistributionPoint.loadRelatedInfo(trans, dip);
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
            ((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
        }

        // get product
        pdProduct.loadInfo(trans, uniqueItem.getProduct());

        // Check if the wash count at the outscan is requested and maxwashes are defined.
        int maxWashes = getMaxWashes(trans, uniqueItem, null);
        // This outscan would add one wash. With maxWashes 50 and 50 washes done, 50 < 51, so the
        // scan is refused. A maxWashes of 0 or less means no limit.
        if (((getUseTreatmentCheck() == 0 && countWashesAt == 'O') ||
                (countWashesAt == 'I' && outscanAllowHourInterval > 0
                        && uniqueItem.getStay().getStayNr() == 20)) &&
                maxWashes > 0
                && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted3"));
        }
        //If it is a IN-parameter; the washes will be checked even through the treatment check is not turned on
        if (countWashesAt != 'O' && maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal()) {
            throw new ScanException(res.getString("msgScan_not_accepted3"));
        }

        if (maxWashes > 0 && maxWashes < uniqueItem.getWashesTotal() + 1) {
            throw new ScanException(res.getString("msgScan_not_accepted3"));
        }

        // bundle check, can only scan out when the bundle is already scanned out.
        if (uniqueItem.getUniqueBundle() != null) {
            UniqueBundle ub = uniqueItem.getUniqueBundle();
            pdUniqueBundle.loadInfo(trans, ub);
            // A bundled item may leave only after its bundle has an outscan date.
            if (ub.getOutscanDate() == null) {
                throw new ScanException(res.getString("msgScanViaBundle") + " " + ub.getPrimaryID() + "," + res.getString("msgScanViaBundle2"));
            }
        }

        // Set the flag selection per scan-mode
        buildFlagsList(trans, uniqueItem, flagOptionsPerDialog.get("OutScan"));
        return uniqueItem;
    }

}
