package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Soil count and soil ticket processing: builds the delivery variations for soil counts
 * and soil tickets, sets their delivery dates and creates or stores them.
 */
public class SettlementAndSoilCountProcessing
        extends MethodObject {

    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    private Session session;
    private ContractService contractService;
    IPDRoute pdRoute;
    IPDCustomer pdCustomer;
    IPDDistributionPoint pdDistributionPoint;
    IPDDeliveryVariations pdDeliveryVariations;
    IPDProduct pdProduct;
    IPDPlant pdPlant;
    IPDDeliveryScheme pdDeliveryScheme;
    IPDProductListPerCustomer pdProductListPerCustomer;
    IPDCustomerActivities pdCustomerActivities;
    IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    IPDUniqueItemRoute pdUniqueItemRoute;
    IPDPlantDepartment pdPlantDepartment;
    IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    IPDStandardDeliveryLine pdStandardDeliveryLine;
    IPDCleanroomBatch pdCleanroomBatch;
    private boolean setNotExitForNotVistingDate;
    private int soilCountCheckDelScheme;

    protected DeliveryVariations writeDeliveryVariationsSoilCount(Transaction trans,
            SoilHeader soilHeaderParam,
            SoilLine soilLine,
            long routeID, long sizeStarID, int qtySoil,
            int qtyAbused,
            java.sql.Date drivingDate,
            boolean futureDeliveryDate,
            boolean fromRouteAssistant, int qtyLoss, int ssDelVarDateDetermination,
            long cleanroomBatchID) throws Exception {

        java.sql.Date date = null;
        String errorMessage = "";
        DeliveryVariations dvSoilCountCopy = new DeliveryVariations();
        try {
            java.sql.Date actualDate = new java.sql.Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            DeliveryVariations dvSoilCount = new DeliveryVariations();
            DeliveryVariations dvReplacement = new DeliveryVariations();
            long customerID = -1;
            long deliveryPointID = -1;
            long dipID = -1;
            long departmentID = -1;

            String reference = null;
            java.sql.Date soilCountDate = null;
            java.sql.Date lastInRouteDate = null;
            Route lastInRoute = null;
            boolean hasInternalCalc = false;
            DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
            // A failure reading the module is handled, and internal calculation then stays off.
            try {
                hasInternalCalc = AppServer.getInstance().hasModule(this.session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            // Tickets use the customer's last distribution point of its last department.
            // Department and delivery point stay at -1, and no last route is looked up. So ticket
            // branches below use today or the invoice date, never lastInRouteDate.
            if (soilHeaderParam instanceof SoilTicket) {
                customerID = ((SoilTicket) soilHeaderParam).getCustomer().getID();
                dipID = this.pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
                reference = String.valueOf(((SoilTicket) soilHeaderParam).getSoilTicketNumber());
                soilCountDate = ((SoilTicket) soilHeaderParam).getInvoiceDate();
            }

            long plantID = -1;
            long filterOnDeliverySchemeIdFromCpl = -1L;
            if (soilHeaderParam instanceof SoilCount) {
                dipID = ((SoilCount) soilHeaderParam).getDistributionPoint().getID();
                customerID = this.pdDistributionPoint.getCustomerOfDistributionPoint(trans, dipID);
                if (((SoilCount) soilHeaderParam).getDistributionPoint().getDepartment() == null) {
                    this.pdDistributionPoint.loadInfo(trans, ((SoilCount) soilHeaderParam).getDistributionPoint());
                }
                departmentID = ((SoilCount) soilHeaderParam).getDistributionPoint().getDepartment().getID();
                reference = ((SoilCount) soilHeaderParam).getBatchNumber();
                soilCountDate = soilHeaderParam.getCountDate();
                // deliveryPointID is filled here only when the delivery point had to be loaded.
                // The check further down also fills it when the delivery point was already
                // present.
                if (((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint() == null) {
                    this.pdDistributionPoint.loadInfo(trans, ((SoilCount) soilHeaderParam).getDistributionPoint());
                    deliveryPointID = ((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint().getID();
                }
                if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                    this.pdProduct.loadInfo(trans, soilLine.getProduct());
                }
                boolean isVisited = false;
                // A failure while deciding the visit is only logged. isVisited then stays false,
                // so the last delivery date is used.
                try {
                    isVisited = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(trans, soilCountDate, customerID, true);

                    // In date mode 0 a visit only counts when the count date's weekday is one of
                    // the customer's visit days. An empty or null day list leaves the visited flag
                    // as returned.
                    if (ssDelVarDateDetermination == 0) {
                        ArrayList custDays = this.pdCustomer.getVisitDaysOfCustomer(trans, customerID, departmentID, soilLine.getProduct().getTypeOfMerchandise());
                        if (isVisited) {
                            if (custDays != null) {
                                if (custDays.size() > 0) {
                                    int visitDay = ABSUtil.getABSDayOfWeek(soilCountDate);
                                    if (!custDays.contains(visitDay)) {
                                        isVisited = false;
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
                }
                // If the count date was not a visit, the header's last delivery date is used
                // instead, when there is one. Every later lookup keyed on soilCountDate, including
                // the last-in-route search, uses the replaced date.
                if (!isVisited) {
                    if (soilHeaderParam.getLastDeliveryDate() != null) {
                        soilCountDate = soilHeaderParam.getLastDeliveryDate();
                    }
                }

                // With internal calculation, the plant comes from the business unit that processes
                // the product for this customer. Without it, the plant comes from the header's
                // process business unit. If no processing business unit is found, plantID stays
                // -1.
                if (hasInternalCalc) {
                    BusinessUnit productProcessBU = this.pdCustomerActivities.getProductProcessingBUforInternal(trans, customerID, soilLine.getProduct().getID());
                    if (productProcessBU != null) {
                        plantID = productProcessBU.getPlant().getID();
                    }
                } else {
                    plantID = this.pdPlant.getPlantForBusinessUnit(trans, soilHeaderParam.getProcessBusinessUnit().getID());
                }

                // For delayed even exchange methods that return merchandise on a scheme, the route
                // and next-date lookups are limited to the customer's highest-frequency delivery
                // scheme. Otherwise the filter stays at -1.
                if (ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(soilLine.getDelayedEvenExchange())) {
                    filterOnDeliverySchemeIdFromCpl = this.pdProductListPerCustomer.getHighestFreqDeliverySchemeIdFromSdl(trans, customerID, dipID, soilCountDate, soilLine.getProduct().getID(),
                            soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                }

                if (((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint() != null) {
                    deliveryPointID = ((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint().getID();
                }

                // The result holds the last route at index 0 and that route's date at index 1.
                ArrayList al = this.pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, soilCountDate, soilLine.getProduct().getTypeOfMerchandise(),
                        deliveryPointID, false, plantID, true, filterOnDeliverySchemeIdFromCpl);
                lastInRoute = (Route) al.get(0);
                lastInRouteDate = (java.sql.Date) al.get(1);

                // For soil count lines a non-empty product list location replaces the batch number
                // as the reference.
                if (soilLine instanceof SoilCountLine) {
                    SoilCountLine scl = (SoilCountLine) soilLine;
                    if (scl.getPlpc() != null) {
                        if (scl.getPlpc().getLocation() != null && scl.getPlpc().getLocation().length() > 0) {
                            reference = scl.getPlpc().getLocation();
                        }
                    }
                }
            }

            int maxDayNumber = -1;
            int actualDayNumber = -1;
            int dayNumber = ABSUtil.getABSDayOfWeek(soilCountDate);

            dvSoilCount.setDistributionPoint(new DistributionPoint(dipID));
            dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
            dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvSoilCount.setOrigin(1);
            dvSoilCount.setSoilCountSubType(1);
            dvSoilCount.setFixedAmount(false);
            dvSoilCount.setProcessed(false);
            dvSoilCount.setPackingNote(null);
            dvSoilCount.setCauseNote(null);
            dvSoilCount.setUpdateRentQty(false);
            dvSoilCount.setAdjustmentReason(null);
            dvSoilCount.setDeliveryDate(actualDate);
            dvSoilCount.setReference(reference);
            // A cleanroom batch number replaces any other reference on the soil count row. The
            // replacement row keeps the earlier reference.
            if (cleanroomBatchID > 0) {
                dvSoilCount.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
                dvSoilCount.setReference(String.valueOf(this.pdCleanroomBatch.getNumber(trans, cleanroomBatchID)));
            }
            PlantDepartment plantDep = null;
            // Plant department order of preference: the customer-product department when internal
            // calculation is on and the call comes from the route assistant, then the plant's
            // default department for the route assistant, otherwise the workstation's department.
            if (hasInternalCalc && fromRouteAssistant) {
                plantDep = this.pdCustomerActivities.getCustProductPlantDepartForInternal(trans, soilLine.getProduct().getID(), customerID);
            }
            if (plantDep == null) {
                if (fromRouteAssistant) {
                    plantDep = this.pdPlantDepartment.getDefaultPlantDepartment(trans, plantID);
                } else {
                    plantDep = this.session.getWorkstation().getPlantDepartment();
                }
            }
            dvSoilCount.setPlantDepartment(plantDep);
            dvSoilCount.setOldPlantDepartment(plantDep);

            // Only soil counts carry their count date. soilCountDate may already have been
            // replaced by the last delivery date, so the header value is read again here.
            if (soilHeaderParam instanceof SoilCount) {
                dvSoilCount.setSoilCountDate(soilHeaderParam.getCountDate());
            }

            dvReplacement.setDistributionPoint(new DistributionPoint(dipID));
            dvReplacement.setProduct(new Product(soilLine.getProduct().getID()));
            dvReplacement.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvReplacement.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvReplacement.setOrigin(7);
            dvReplacement.setFixedAmount(false);
            dvReplacement.setProcessed(false);
            dvReplacement.setPackingNote(null);
            dvReplacement.setCauseNote(null);
            dvReplacement.setUpdateRentQty(false);
            dvReplacement.setAdjustmentReason(null);
            dvReplacement.setDeliveryDate(actualDate);
            dvReplacement.setReference(reference);
            dvReplacement.setPlantDepartment(plantDep);

            // Deliverydate
            if (ssDelVarDateDetermination == 1) {
                ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans,
                        soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                        soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                // If no product list entry exists for the exact size, the entry for the star size
                // is tried.
                if (plpc == null) {
                    plpc = this.pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans,
                            soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                            soilLine.getProduct().getID(), sizeStarID, soilLine.getFinishingMethod().getID());
                }

                // get the plantID via the customer product list:
                long paramPlantID = this.pdCustomerActivities.getPlantIDForProcessingBUForPLPC(trans, plpc.getID());

                UniqueItemRoute uir = this.pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, paramPlantID,
                        customerID, deliveryPointID, departmentID, soilLine.getProduct().getTypeOfMerchandise(), soilCountDate,
                        plpc != null ? plpc.getID() : -1, dipID, "N", true);

                if (ABSUtil.compareSQLDates(uir.getPlannedOutDate(), actualDate) < 0) {
                    uir = this.pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, paramPlantID, customerID, deliveryPointID, departmentID,
                            soilLine.getProduct().getTypeOfMerchandise(), uir.getPlannedOutDate(),
                            plpc != null ? plpc.getID() : -1, dipID, "N", true);
                }
                dvSoilCount.setDeliveryDate(uir.getPlannedOutDate());
            } else {
                int soilLineDelayedExchange = soilLine.getDelayedEvenExchange();
                switch (soilLineDelayedExchange) {
                    case 0:
                        dvSoilCount.setDeliveryDate(actualDate);
                        break;
                    case 1:
                    case 8:
                        if (soilHeaderParam instanceof SoilTicket) {
                            dvSoilCount.setDeliveryDate(actualDate);
                        }
                        if (soilHeaderParam instanceof SoilCount) {
                            // Method 1 starts the search for the next delivery date one day after
                            // the last in-route date. Method 8 starts on that date itself, so a
                            // delivery on the same day can be chosen.
                            try {
                                lastInRouteDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(lastInRouteDate, soilLine.getDelayedEvenExchange() == 1 ? 1 : 0),
                                        customerID, departmentID, soilLine.getProduct().getTypeOfMerchandise(), true, filterOnDeliverySchemeIdFromCpl);
                            } catch (Exception ex) {
                                // When the setting allows it, a failed next-date lookup is logged
                                // and the last in-route date is kept, or today if there is none.
                                // Otherwise the exception ends the line.
                                if (setNotExitForNotVistingDate) {
                                    ExceptionHandlerServer.addToLogOnly("lastVisitDate not use the next del date, for reason : " + ex.getMessage());
                                    if (lastInRouteDate == null) {
                                        lastInRouteDate = actualDate;
                                    }
                                } else {
                                    throw ex;
                                }
                            }
                            if (lastInRouteDate == null) {
                                lastInRouteDate = actualDate;
                            }
                            dvSoilCount.setDeliveryDate(lastInRouteDate);
                        }
                        break;
                    case 2:
                        if (soilHeaderParam instanceof SoilTicket) {
                            dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(soilCountDate, 7));
                        }
                        if (soilHeaderParam instanceof SoilCount) {
                            // For method 2 with a scheme filter, the next delivery of that scheme
                            // after the last in-route date is used. If the lookup fails it is
                            // logged and today is used. Without a filter the date is simply one
                            // week after the last in-route date.
                            if (filterOnDeliverySchemeIdFromCpl > 0) {
                                java.sql.Date nextVisitDate = actualDate;
                                try {
                                    nextVisitDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(lastInRouteDate, 1),
                                            customerID, departmentID, soilLine.getProduct().getTypeOfMerchandise(),
                                            true, filterOnDeliverySchemeIdFromCpl);
                                } catch (Exception ex) {
                                    ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
                                }
                                dvSoilCount.setDeliveryDate(nextVisitDate);
                            } else {
                                dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(lastInRouteDate, 7));
                            }
                        }
                        break;

                    case 3:
                        Product product = dvSoilCount.getProduct();
                        this.pdProduct.loadInfo(trans, product);
                        errorMessage = "\t\t" + res.getString("msgCompleteSoilTicket_12") + " ";
                        ArrayList customerDeliveryDays = this.pdCustomer.getAllDeliveryDays(trans, customerID, product.getTypeOfMerchandise());
                        Iterator it = customerDeliveryDays.iterator();
                        while (it.hasNext()) {
                            Day day = (Day) it.next();
                            if (day.getID() > maxDayNumber) {
                                maxDayNumber = (int) day.getID();
                            }
                            // Finds the latest delivery day before the count weekday, and also the
                            // latest delivery day overall. For example, with days 2 and 5 and a
                            // count on day 4: day 2 is before it, so the date is that week's day 2
                            // plus 14 days. With a count on day 1, no earlier day exists, so the
                            // date is that week's day 5 plus 7 days.
                            if (day.getID() < dayNumber) {
                                if (actualDayNumber <= day.getID()) {
                                    actualDayNumber = (int) day.getID();
                                }
                            }
                        }
                        if (actualDayNumber < dayNumber && actualDayNumber > -1) {
                            cal.setTime(soilCountDate);
                            cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(actualDayNumber));
                            dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 14));
                        } else {
                            cal.setTime(soilCountDate);
                            cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(maxDayNumber));
                            dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 7));
                        }
                        break;

                    case 4:
                        // Route ID -999 with no last route means no route could be determined. The
                        // error names the delivery point and scheme codes. When those codes cannot
                        // be read, a garment line (type 2) without garment delivery days raises
                        // its own error first.
                        if (routeID == -999L && lastInRoute == null) {
                            Customer customer = new Customer(customerID);
                            this.pdCustomer.loadInfo(trans, customer);

                            String deliverySchemeCode = null;
                            String deliveryPointCode = null;
                            try {
                                deliverySchemeCode = (String) HelperService.getObjectByCode(trans, "deliveryscheme", "code", 1, new String[]{"deliveryscheme_id"}, new Object[]{filterOnDeliverySchemeIdFromCpl});
                                deliveryPointCode = (String) HelperService.getObjectByCode(trans, "deliverypoint", "code", 1, new String[]{"deliverypoint_id"}, new Object[]{deliveryPointID});
                            } catch (ExhaustedResultSetException e) {
                                if (filterOnDeliverySchemeIdFromCpl < 0) {
                                    if (soilLine.getProduct().getTypeOfMerchandise() == 2) {
                                        if (!this.pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(trans, customerID, 2)) {
                                            String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                                            throw new ServerArchipelException(msg);
                                        }
                                    }
                                }
                            }

                            if (soilLine.getProduct().getTypeOfMerchandise() == 2) {
                                if (!this.pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(trans, customerID, 2)) {
                                    String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                                    throw new ServerArchipelException(msg);
                                }
                            }
                            String msg = res.getString("msgCompleteSoilTicket_16") + " " + customer.getNumber()
                                    + " " + "/" + " " + soilHeaderParam.getCountDate();
                            msg = msg + ".\n" + res.getString("msgCompleteSoilTicket_17_1") + " " + deliveryPointCode
                                    + " " + res.getString("msgCompleteSoilTicket_17_2") + " " + deliverySchemeCode + " "
                                    + res.getString("msgCompleteSoilTicket_17_3");
                            String msg2 = msg + (plantID > 0 ? " PlantID=" + plantID : "");
                            throw new ServerArchipelException(msg, msg2);
                        }

                        // A last route found earlier takes precedence over the route ID passed in.
                        if (lastInRoute != null) {
                            routeID = lastInRoute.getID();
                        }

                        java.sql.Date nextDeliveryDate = this.pdDeliveryScheme.getDeliveryDateExchangeMethod4(trans, routeID,
                                customerID, deliveryPointID, soilHeaderParam instanceof SoilCount ? lastInRouteDate : soilCountDate,
                                cal, filterOnDeliverySchemeIdFromCpl);
                        // If the computed date is before both today and the count date, it is
                        // computed again starting from the count date instead of the last in-route
                        // date.
                        if (ABSUtil.compareSQLDates(nextDeliveryDate, actualDate) < 0 && ABSUtil.compareSQLDates(nextDeliveryDate, soilCountDate) < 0) {
                            nextDeliveryDate = this.pdDeliveryScheme.getDeliveryDateExchangeMethod4(trans, routeID,
                                    customerID, deliveryPointID, soilCountDate, cal, filterOnDeliverySchemeIdFromCpl);
                        }

                        dvSoilCount.setDeliveryDate(nextDeliveryDate);
                        break;

                    case 5:
                        dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(soilCountDate, 14));
                        break;

                    case 6:
                        dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(soilCountDate, 28));
                        break;

                    case 7:
                        ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                                soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                        if (plpc == null) {
                            plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                                    soilLine.getProduct().getID(), sizeStarID, soilLine.getFinishingMethod().getID());
                        }
                        // Method 7 uses the delayed even exchange scheme from the customer product
                        // list. The DELIVERYDAYS_US setting chooses between the plant-based and
                        // the department-based date lookups. For counts, the plant-based lookup
                        // starts today and the department-based one starts on the count date. For
                        // tickets, both start on the driving date.
                        if (plpc != null && plpc.getDeeDeliveryScheme() != null) {
                            if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                                this.pdProduct.loadInfo(trans, soilLine.getProduct());
                            }
                            boolean deliveryDaysUS = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "DELIVERYDAYS_US");
                            java.sql.Date deliveryDate = null;
                            if (deliveryDaysUS) {
                                deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), getActualBusinessUnit().getPlant(), customerID, plpc,
                                        soilLine.getProduct().getTypeOfMerchandise(),
                                        soilHeaderParam instanceof SoilCount ? actualDate : drivingDate);
                            } else {
                                deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(trans, plpc.getDeeDeliveryScheme(), customerID,
                                        soilLine.getProduct().getTypeOfMerchandise(),
                                        soilHeaderParam instanceof SoilCount ? soilCountDate : drivingDate, departmentID);
                            }
                            if (deliveryDate != null) {
                                dvSoilCount.setDeliveryDate(deliveryDate);
                            } else {
                                // If no date is found, only merchandise type 3 tries again with no
                                // merchandise type. Other types leave the date unset here, which
                                // is handled by the fallback after the switch.
                                if (soilLine.getProduct().getTypeOfMerchandise() == 3) {
                                    if (deliveryDaysUS) {
                                        deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), getActualBusinessUnit().getPlant(), customerID, plpc,
                                                -1, actualDate);
                                    } else {
                                        deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(trans, plpc.getDeeDeliveryScheme(), customerID, -1, soilCountDate, departmentID);
                                    }
                                    dvSoilCount.setDeliveryDate(deliveryDate);
                                }
                            }
                        } else {
                            if (soilHeaderParam instanceof SoilTicket) {
                                dvSoilCount.setDeliveryDate(actualDate);
                            }
                            if (soilHeaderParam instanceof SoilCount) {
                                dvSoilCount.setDeliveryDate(lastInRouteDate);
                            }
                        }
                        break;
                }
            }

            // A future date is required for soil counts. A date on or before today is replaced by
            // the next delivery date with a route stop, searched from tomorrow onward. This runs
            // after the exchange method switch, so it overrides any past date that switch
            // produced.
            if (futureDeliveryDate && soilHeaderParam instanceof SoilCount) {
                if (ABSUtil.compareSQLDates(dvSoilCount.getDeliveryDate(), actualDate) <= 0) {
                    SoilCount soilCount = (SoilCount) soilHeaderParam;
                    java.sql.Date deldate = this.contractService.getNextDeliveryDateWithRouteStop(trans, ABSUtil.getDatePlusDays(actualDate, 1),
                            soilCount.getDistributionPoint().getDepartment().getCustomer().getID(),
                            soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID());
                    dvSoilCount.setDeliveryDate(deldate);
                }
            }

            // Fallback when no branch produced a date. For example, method 7 returns null for a
            // merchandise type other than 3, and methods 1 and 8 do not apply to other header
            // kinds. Tickets get today and counts get the last in-route date.
            if (dvSoilCount.getDeliveryDate() == null) {
                if (soilHeaderParam instanceof SoilTicket) {
                    dvSoilCount.setDeliveryDate(actualDate);
                }
                if (soilHeaderParam instanceof SoilCount) {
                    dvSoilCount.setDeliveryDate(lastInRouteDate);
                }
            }

            // If the setting cannot be read it is treated as 0, so the delivery scheme check is
            // skipped rather than the whole line failing.
            try {
                soilCountCheckDelScheme = AppServer.getInstance().getIntSettingValue(this.getActualBusinessUnit().getPlant(), "SOILCOUNTCHECKDELSCHEME");
            } catch (Exception exception) {
                ExceptionHandlerServer.handleWithLogOnly(exception, "Error getting system setting SOILCOUNTCHECKDELSCHEME");
                soilCountCheckDelScheme = 0;
            }

            // With the setting at 1, the date is moved once more to the next delivery day of the
            // standard delivery line's scheme. This only happens when both a scheme and a customer
            // product list entry are found.
            if (soilCountCheckDelScheme == 1) {
                java.sql.Date deliveryDate = dvSoilCount.getDeliveryDate();
                long productID = dvSoilCount.getProduct().getID();
                long sizeDefinitionID = dvSoilCount.getSizeDefinition().getID();
                long finishingMethodID = dvSoilCount.getFinishingMethod().getID();
                long distributionPointID = dvSoilCount.getDistributionPoint().getID();

                DeliveryScheme deliveryScheme = this.pdStandardDeliveryLine.getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(trans, productID, sizeDefinitionID, finishingMethodID, distributionPointID);
                ProductListPerCustomer productListPerCustomer = this.pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID);

                if (deliveryScheme != null && productListPerCustomer != null) {
                    deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, deliveryScheme, dvSoilCount.getPlantDepartment().getPlant(), customerID,
                            productListPerCustomer, this.pdProduct.getTypeOfMerchandise(trans, productID), deliveryDate);
                    dvSoilCount.setDeliveryDate(deliveryDate);
                }
            }

            // The replacement row takes the final soil count delivery date. Any later change to
            // dvSoilCount's date must come before this line, or the two rows will disagree.
            dvReplacement.setDeliveryDate(dvSoilCount.getDeliveryDate());
            int ssAlwaysConsiderDelStopCPL = AppServer.getInstance().getIntSettingValue(this.getActualBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            // With setting value 2, a temporary delivery stop on the final delivery date marks
            // both rows as processed. They are still created.
            if (ssAlwaysConsiderDelStopCPL == 2) {
                boolean hasTempDeliveryStop = this.pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(trans, dvSoilCount.getProduct().getID(),
                        dvSoilCount.getSizeDefinition().getID(), dvSoilCount.getFinishingMethod().getID(), dvSoilCount.getDistributionPoint().getID(), dvSoilCount.getDeliveryDate());
                if (hasTempDeliveryStop) {
                    dvSoilCount.setProcessed(true);
                    dvReplacement.setProcessed(true);
                }
            }

            // A soil count row is only written when an exchange method is set and the soil
            // quantity is non-zero. Method 0 still decides a delivery date, but no soil count row
            // is created, only the copy that is returned.
            if (soilLine.getDelayedEvenExchange() != 0
                && qtySoil != 0) {
                dvSoilCount.setAmount(qtySoil);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_13") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvSoilCount);
                    this.pdDeliveryVariations.create(trans, dvSoilCount, false);
                } catch (UniqueConstrainedException ex) {
                    // On a duplicate key the existing row is looked up and its ID adopted, so the
                    // following store updates that row instead of inserting a second one. The old
                    // plant department is then read back from the stored row so the update does
                    // not overwrite it with the department chosen here.
                    int amountS = dvSoilCount.getAmount();
                    long idDelS = this.pdDeliveryVariations.getUnique(trans, dvSoilCount);
                    dvSoilCount.setID(idDelS);
                    int newDvSoilCountAmount = dvSoilCount.getAmount() + amountS;
                    dvSoilCount.setAmount(newDvSoilCountAmount);
                    // An old plant department ID of 0 is taken to mean none is stored, so the
                    // field is cleared rather than pointing at a department with ID 0.
                    long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS",
                            "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", idDelS);
                    if (oldPlantDepID == 0) {
                        dvSoilCount.setOldPlantDepartment(null);
                    } else {
                        dvSoilCount.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
                    }
                    this.pdDeliveryVariations.store(trans, dvSoilCount);
                }
            }

            // The copy is taken after the soil count row is written and before the shortage and
            // rejected blocks reuse the same object. The caller therefore gets the soil count
            // variation with its amount and delivery date as first created or merged, not the
            // later sub type 2 or 3 values.
            dvSoilCountCopy = (DeliveryVariations) dvSoilCount.makeCopy();

            // Shortage, rejected, abused and loss rows are skipped for the star size. A line
            // already at the star size gets none of these rows, even when its typed quantities are
            // non-zero.
            if (soilLine.getShortageTyped() != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvSoilCount.setAmount(soilLine.getShortageTyped());
                // The shortage and rejected rows reuse dvSoilCount and differ only by amount and
                // sub type: 1 is the soil count, 2 the shortage, 3 the rejected row. If create
                // fails with a unique-key conflict, the row is merged into an existing one with
                // the same key.
                dvSoilCount.setSoilCountSubType(2);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_13_2") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvSoilCount);
                    this.pdDeliveryVariations.create(trans, dvSoilCount, false);
                } catch (UniqueConstrainedException ex) {
                    // Same merge rule as for the soil count row: adopt the existing row's ID, keep
                    // its stored old plant department, and store with the combined amount.
                    int amountR = dvSoilCount.getAmount();
                    long id = this.pdDeliveryVariations.getUnique(trans, dvSoilCount);
                    dvSoilCount.setID(id);
                    long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS",
                            "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", id);
                    if (oldPlantDepID == 0) {
                        dvSoilCount.setOldPlantDepartment(null);
                    } else {
                        dvSoilCount.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
                    }
                    dvSoilCount.setAmount(dvSoilCount.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvSoilCount);
                }
            }

            if (soilLine.getRejectedTyped() != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvSoilCount.setAmount(soilLine.getRejectedTyped());
                dvSoilCount.setSoilCountSubType(3);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_13_3") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvSoilCount);
                    this.pdDeliveryVariations.create(trans, dvSoilCount, false);
                } catch (UniqueConstrainedException ex) {
                    int amountR = dvSoilCount.getAmount();
                    long id = this.pdDeliveryVariations.getUnique(trans, dvSoilCount);
                    dvSoilCount.setID(id);
                    long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS",
                            "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", id);
                    if (oldPlantDepID == 0) {
                        dvSoilCount.setOldPlantDepartment(null);
                    } else {
                        dvSoilCount.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
                    }
                    dvSoilCount.setAmount(dvSoilCount.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvSoilCount);
                }
            }

            if (qtyAbused != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyAbused);
                // Replacement rows have origin 7. Sub type 0 marks the abused quantity and sub
                // type 6 the loss quantity. Both share dvReplacement, so the loss block overwrites
                // the abused amount after it has been written.
                dvReplacement.setSoilCountSubType(0);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_14_1") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvReplacement);
                    this.pdDeliveryVariations.create(trans, dvReplacement, false);
                } catch (UniqueConstrainedException ex) {
                    // The replacement variation never sets an old plant department, so the merge
                    // only adopts the existing ID and combines the amount.
                    int amountR = dvReplacement.getAmount();
                    long idDelR = this.pdDeliveryVariations.getUnique(trans, dvReplacement);
                    dvReplacement.setID(idDelR);
                    dvReplacement.setAmount(dvReplacement.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvReplacement);
                }
            }

            // Loss quantities only produce a row for soil tickets. For soil counts, qtyLoss is
            // ignored.
            if (soilHeaderParam instanceof SoilTicket && qtyLoss != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyLoss);
                dvReplacement.setSoilCountSubType(6);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_14_2") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvReplacement);
                    this.pdDeliveryVariations.create(trans, dvReplacement, false);
                } catch (UniqueConstrainedException ex) {
                    int amountR = dvReplacement.getAmount();
                    long idDelR = this.pdDeliveryVariations.getUnique(trans, dvReplacement);
                    dvReplacement.setID(idDelR);
                    dvReplacement.setAmount(dvReplacement.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvReplacement);
                }
            }

            return dvSoilCountCopy;

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
            throw e;
        }
    }
}
