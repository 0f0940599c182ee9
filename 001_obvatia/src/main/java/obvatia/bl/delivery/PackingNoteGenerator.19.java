package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.delivery.IPDRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class PackingNoteGenerator extends MethodObject {
    ABSResourceBundle res;
    private IPDCustomer pdCustomer;
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDRoute pdRoute;

    private IPDCustomerWashPrice pdCustomerWashPrice;

    boolean generatePrePackingNotes;


    /**
     * Writes the chosen selection and sorting criteria to the progress listener, one message per
     * criterion, so the run log shows which filters produced the notes. Unknown selection or
     * sorting types write no line for that part.
     */
    private void writePNSelections(ProxyCallbackProgressListener pl, int selectionType, int sortingType, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate) {
        switch (selectionType) {
        case 1 :
            pl.setMessage(res.getString("Selection_on_Date"));
            break;
        case 2 :
            pl.setMessage(res.getString("Selection_on_Route"));
            break;
        case 3 :
            pl.setMessage(res.getString("Selection_on_Customer"));
            break;
        }

        switch (sortingType) {
        case 1 :
            pl.setMessage(res.getString("Sort_Notes_on_Route"));
            break;
        case 2 :
            pl.setMessage(res.getString("Sort_Notes_on"));
            break;
        case 3 :
            pl.setMessage(res.getString("Sort_Notes_on1"));
            break;
        }


        // The date is printed twice: once in the locale's medium format, then as weekday name and
        // week number.
        pl.setMessage(res.getString("Delivery_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(deliveryDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));

        if (skipDepartments)
            pl.setMessage(res.getString("Skip_departments_if"));
        if (stdDelOnly)
            pl.setMessage(res.getString("Process_Standard"));

        switch (selectionType) {
        case 2 :
            pl.setMessage(res.getString("From_depot")+"\t"+minDepotCode+"\t"+" to "+"\t"+maxDepotCode);
            // The route range only means something inside one depot, so it is logged only when the
            // depot range is a single depot or no start depot is given.
            if (minDepotCode == null || minDepotCode.equals(maxDepotCode))
                pl.setMessage(res.getString("From_route")+"\t"+minRouteNumber+"\t"+" to "+"\t"+maxRouteNumber);
            break;
        case 3 :
            pl.setMessage(res.getString("From_customer")+"\t"+minCustomerNumber+"\t"+" to "+"\t"+maxCustomerNumber);
            // Each narrower range is logged only when the wider one is a single value. Departments
            // are shown only for a single customer, and distribution points only for a single
            // department.
            if (minCustomerNumber == maxCustomerNumber) {
                pl.setMessage(res.getString("From_department")+"\t"+minDepartmentCode+"\t"+" to "+"\t"+maxDepartmentCode);
                if (minDepartmentCode == maxDepartmentCode) {
                    pl.setMessage(res.getString("From_distribution")+"\t"+minDistributionPointNo+"\t"+" to "+"\t"+maxDistributionPointNo);
                }
            }
            break;
        }

        pl.setMessage(res.getString("From_packing")+"\t"+minPackingDepartmentCode +"\t"+" to "+"\t"+maxPackingDepartmentCode);

        pl.setMessage(res.getString("Production_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(productionDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));

        pl.setMessage(res.getString("Packing_deadline")+"\t"+packDeadlineDate);

        if (generatePrePackingNotes)
            pl.setMessage(res.getString("GeneratePrePackingNotes"));

    }

    /**
     * Variant for runs driven by route controls. A null list counts as zero controls, and null
     * dates or deadlines are left out of the log.
     */
    private void writePNSelections(ProxyCallbackProgressListener proxyPL, long plantID, long businessUnitID, Date selectionDate, ArrayList routeControls, String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packingDeadline, boolean skipDepartmentsIfQtysAreZero) {
        int noOfRouteControls = routeControls == null ? 0 : routeControls.size();
        proxyPL.setMessage(""+noOfRouteControls+" "+res.getString("Route_Controls"));
        if (selectionDate != null) {
            proxyPL.setMessage(res.getString("Delivery_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectionDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(selectionDate));
        }
        proxyPL.setMessage(res.getString("From_packing")+"\t"+minPackingDepartmentCode +"\t"+" to "+"\t"+maxPackingDepartmentCode);
        if (productionDate != null) {
            proxyPL.setMessage(res.getString("Production_date")+"\t"+ DateFormat.getDateInstance(DateFormat.MEDIUM).format(productionDate)+" "+ new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
        }
        if (packingDeadline != null)
            proxyPL.setMessage(res.getString("Packing_deadline")+"\t"+packingDeadline);
        if (skipDepartmentsIfQtysAreZero)
            proxyPL.setMessage(res.getString("Skip_departments_if"));
        if (generatePrePackingNotes)
            proxyPL.setMessage(res.getString("GeneratePrePackingNotes"));
    }

    /**
     * Returns one RouteStop per customer to deliver. For selection types 2 and 3, customers found
     * without a route stop get a placeholder stop whose ID is the negated customer ID.
     * MyCustomerComparatorOnRoute relies on that ID to tell placeholders apart. For type 1 the DAL
     * result is returned as is and may be null.
     */
    private ArrayList buildCustomerRouteStopMap(ProxyCallbackProgressListener pl, Transaction trans, int selectionType, Date deliveryDate, long plantID, long businessUnitID, String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber) throws ServerArchipelException {
        ArrayList customerRouteStopMap = null;

        pl.setMessage(res.getString("Find_customers"));
        ArrayList<Customer> customers = null;

        switch (selectionType) {
        case 1 :
            customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(trans, deliveryDate, plantID, businessUnitID, null, null, -1, -1);
            break;
        case 2 :
            customers = pdCustomer.getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(trans, deliveryDate, plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
            customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(trans, deliveryDate, plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
            // Replaced by an empty list so that the placeholder stops can still be added when no
            // real stops exist.
            if (customerRouteStopMap == null)
                customerRouteStopMap = new ArrayList();
            if (customers != null) {
                for (Iterator it=customers.iterator(); it.hasNext(); ) {
                    Customer customer = (Customer)it.next();
                    // This prevents a second entry for a customer who already has a real stop. The
                    // lookup is a linear scan, so the cost grows with customers times stops.
                    if (!isCustomerContained(customer, customerRouteStopMap)) {
                        RouteStop dummyRS = new RouteStop(-customer.getID());
                        dummyRS.setCustomer(customer);
                        customerRouteStopMap.add(dummyRS);
                    }
                }
            }
            break;
        case 3 :
            customers = pdCustomer.getAllActiveCustomersProcessedByBU(trans, deliveryDate, businessUnitID, minCustomerNumber, maxCustomerNumber, plantID, true);
            customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(trans, deliveryDate, plantID, businessUnitID, minCustomerNumber, maxCustomerNumber);
            if (customerRouteStopMap == null)
                customerRouteStopMap = new ArrayList();
            if (customers != null) {
                for (Iterator it=customers.iterator(); it.hasNext(); ) {
                    Customer customer = (Customer)it.next();
                    if (!isCustomerContained(customer, customerRouteStopMap)) {
                        RouteStop dummyRS = new RouteStop(-customer.getID());
                        dummyRS.setCustomer(customer);
                        customerRouteStopMap.add(dummyRS);
                    }
                }
            }
            break;
        }
        return customerRouteStopMap;
    }

    /**
     * Matches on customer ID only, so any stop for that customer counts, whether real or
     * placeholder.
     */
    private boolean isCustomerContained(Customer customer, ArrayList customerRouteStopMap) {
        for (Iterator it=customerRouteStopMap.iterator(); it.hasNext(); ) {
            RouteStop rs = (RouteStop)it.next();
            if (rs.getCustomer().getID() == customer.getID())
                return true;
        }
        return false;
    }

    /**
     * Checks the earlier days of the same ABS week. For example, with day number 4 it looks at
     * offsets -3, -2 and -1. If any of those is a delivery day, this date is not the first
     * delivery of the week.
     */
    private boolean isFirstDeliveryOfWeek(Transaction trans, Date deliveryDate, Department department) throws ServerArchipelException {
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for (int i = 1; i < currDayNo; i++) {
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i - currDayNo);
            if (isDelivery(trans, prevDate, department))
                return false;
        }
        return true;
     }

    /**
     * Mirror of isFirstDeliveryOfWeek for the later days of the week. With day number 4 it looks
     * at offsets +1, +2 and +3.
     */
    private boolean isLastDeliveryOfWeek(Transaction trans, Date deliveryDate, Department department) throws ServerArchipelException {
        int currDayNo = ABSUtil.getABSDayOfWeek(deliveryDate);
        for (int i = currDayNo+1; i <= 7; i++) {
            Date prevDate = ABSUtil.getDatePlusDays(deliveryDate, i - currDayNo);
            if (isDelivery(trans, prevDate, department))
                return false;
        }
        return true;
    }

    private boolean isDelivery(Transaction trans, Date date, Department department) throws ServerArchipelException {
        // A close status of 0 on the department means none is set there, so the customer's status
        // is used instead.
        int depCloseStatus = pdNonBusinessDay.getCloseStatusForDepartment(trans, department.getID(), date);
        if (depCloseStatus == 0)
            depCloseStatus = pdNonBusinessDay.getCloseStatusForCustomer(trans, department.getCustomer().getID(), date);

        // For customers whose standard quantity definition is 2, a date that received a moved
        // delivery counts as well as the regular weekdays. For other customers only the regular
        // weekdays count. In both cases close statuses 1, 2 and 4 block delivery.
        if (department.getCustomer().getStandardQtyDefinition() == 2) {
            if ( depCloseStatus != 1  &&
                 depCloseStatus != 2  &&
                 depCloseStatus != 4 &&
                (department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date)) ||
                 pdNonBusinessDay.isDateAMovedDeliveryDate(trans, department, date)) )
                return true;
        } else {
            if ( department.isDeliveredOn(ABSUtil.getABSDayOfWeek(date)) &&
                 depCloseStatus != 1  &&
                 depCloseStatus != 2  &&
                 depCloseStatus != 4)
                return true;
        }
        return false;
    }

    /**
     * Lists the days from the (possibly moved) delivery date up to, but not including, the next
     * delivery day, each with its close status. The first date is always included, even when it is
     * closed.
     */
    public static ArrayList buildHelperDatesPerDepartment(Transaction trans, Date deliveryDate, Department department, NonBusinessDay nbd, IPDNonBusinessDay pdNonBusinessDay) throws ServerArchipelException {
        ArrayList helperDates = new ArrayList();
        Date nextDate = deliveryDate;
        int depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
        // move days if necessary
        if (nbd != null && nbd.getMoveDays() != 0) {
            nextDate = ABSUtil.getDatePlusDays(deliveryDate, nbd.getMoveDays());
            // After a move, the close status is read again for the new date, because the original
            // record belongs to the old date.
            nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(trans, department, nextDate);
            depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
        }

        // keep going forward until the next delivery day is found
        boolean nextDelDayFound = false;
        // The loop only ends when a later date qualifies. A date qualifies either as a regular
        // delivery weekday that is not closed with status 1, 2 or 4, or as a moved delivery date
        // on a non-delivery weekday under the same status rule.
        while (!nextDelDayFound) {
            helperDates.add(new HelperDay(nextDate, depCloseStatus));
            nextDate = ABSUtil.getDatePlusDays(nextDate, 1);
            int dayNo = ABSUtil.getABSDayOfWeek(nextDate);
            NonBusinessDay nbd1 = pdNonBusinessDay.getDepartmentNonBusinessDay(trans, department, nextDate);
            depCloseStatus = nbd1 == null ? 0 : nbd1.getCloseStatus();
            nextDelDayFound = department.isDeliveredOn(dayNo) &&
                              depCloseStatus != 1  &&
                              depCloseStatus != 2  &&
                              depCloseStatus != 4;
            if (!department.isDeliveredOn(dayNo) &&
                depCloseStatus != 1  &&
                depCloseStatus != 2  &&
                depCloseStatus != 4)
                nextDelDayFound = pdNonBusinessDay.isDateAMovedDeliveryDate(trans, department, nextDate);
        }

        return helperDates;
    }

    /**
     * For merchandise types 1 and 2 the whole delivered amount becomes the COG quantity in two
     * cases. The first is billing method 4 with COG-only washes 3. The second is billing method 3,
     * price usage 3 and COG-only washes 1 when the only wash price is the COG one. Otherwise the
     * COG quantity is left unchanged.
     */
    private void checkCOGandSetDelCOGQty(Transaction trans, PackingNoteLine pnl, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (plpc != null &&
              (pnl.getProduct().getTypeOfMerchandise() == 1 ||
               pnl.getProduct().getTypeOfMerchandise() == 2))
        {
            if (plpc.getBillingMethod() == 4 &&
                plpc.getChargeWashesOnlyForCOG() == 3)
            {
                pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
            }
            else if (plpc.getBillingMethod() == 3 &&
                     plpc.getPriceUsage() == 3 &&
                     plpc.getChargeWashesOnlyForCOG() == 1 &&
                     pdCustomerWashPrice.isOnlyCOGWashPrice(trans, plpc.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID()))
            {
                pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
            }
        }
    }

    public static class HelperDay {
        public Date date;
        public int closeStatus;
        HelperDay(Date date, int closeStatus) {
            this.date  = date;
            this.closeStatus = closeStatus;
        }
    }

    private static class MyCustomerComparatorOnRoute implements Comparator<RouteStop> {

        private int selectionType;

        MyCustomerComparatorOnRoute(int selectionType) {
            this.selectionType = selectionType;
        }

        /**
         * The ±2 results mark a placeholder against a real stop and are never negated. For type 2
         * every other result is reversed, but placeholders still sort after real stops.
         */
        public int compare(RouteStop o1, RouteStop o2) {
            int compValue = compareObjectsAsc(o1, o2);
            if (selectionType == 2 && compValue != 2 && compValue != -2)
                compValue = compValue * -1;
            return compValue;
        }

        private int compareObjectsAsc(RouteStop rs1, RouteStop rs2) {
            Customer cust1 = rs1.getCustomer();
            Customer cust2 = rs2.getCustomer();

            // A stop whose ID is the negated customer ID is a placeholder from
            // buildCustomerRouteStopMap and is treated as having no stop at all.
            if (rs1.getID() == -cust1.getID())
                rs1 = null;
            if (rs2.getID() == -cust2.getID())
                rs2 = null;
            // Sorting by customer selection ignores routes entirely and orders by customer number.
            if (selectionType == 3)
                return compareNumbers(cust1.getNumber(), cust2.getNumber());

            if (rs1 == null && rs2 != null)
                return 2;
            if (rs1 != null && rs2 == null)
                return -2;
            if (rs1 == null && rs2 == null)
                return compareNumbers(cust1.getNumber(), cust2.getNumber());

            int compValue = 0;
            // A stop without a route sorts before one with a route. Ties fall through to the stop
            // number, then the customer number.
            if (rs1 != null && rs1.getRoute() == null && rs2 != null && rs2.getRoute() != null)
                compValue = -1;
            else if (rs1 != null && rs1.getRoute() != null && rs2 != null && rs2.getRoute() == null)
                compValue = 1;
            else if (rs1 != null && rs1.getRoute() == null && rs2 != null && rs2.getRoute() == null)
                compValue = 0;
            else
                compValue = compareNumbers(rs1.getRoute().getRouteNumber(), rs2.getRoute().getRouteNumber());

            if (compValue != 0)
                return compValue;
            compValue = compareNumbers(rs1.getStopNumber(), rs2.getStopNumber());

            if (compValue != 0)
                return compValue;
            return compareNumbers(cust1.getNumber(), cust2.getNumber());
        }
    }

    private static class Old_MySequenceComparator implements Comparator<PackingNoteLine> {

        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            int val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
            if (val != 0)
                return val;
            else {
                int perc1 = (int)Math.round(((double)(pnl1.getToBeDeliveredAmount()*100)/pnl1.getProduct().getMaxCartQty()));
                int perc2 = (int)Math.round(((double)(pnl2.getToBeDeliveredAmount()*100)/pnl2.getProduct().getMaxCartQty()));
                return -compareNumbers(perc1, perc2);
            }
        }
    }

    private static class MySequenceComparator implements Comparator<PackingNoteLine> {

        private PackingNote packNoteGroup;

        MySequenceComparator(PackingNote packNoteGroup) {
            this.packNoteGroup = packNoteGroup;
        }

        /**
         * Lines are ordered by packing product type, then by packing sequence, then by how full
         * they make a cart, fullest first.
         */
        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            int val = compareNumbers(pnl1.getProduct().getPackingProductType(), pnl2.getProduct().getPackingProductType());
            if (val != 0)
                return val;
            val = compareNumbers(pnl1.getProduct().getPackingSequence(), pnl2.getProduct().getPackingSequence());
            if (val != 0)
                return val;
            else {
                boolean baseProduct = pnl1.getProduct().getPackingProductType() == 1;
                double volumeFactor1 = pnl1.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();
                double volumeFactor2 = pnl2.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();

                // Only base products (type 1) are scaled by the transport article. For example, a
                // volume factor of 1.0 and a maximum fill of 80 give 0.8. Then 40 units in bundles
                // of 1 with a maximum cart quantity of 50 give 40*100/(50*0.8) = 100 percent.
                double fillPerc1 = (baseProduct?volumeFactor1*packNoteGroup.getTransportArticle().getMaxFillPercentage()/100.0:1.0);
                double fillPerc2 = (baseProduct?volumeFactor2*packNoteGroup.getTransportArticle().getMaxFillPercentage()/100.0:1.0);
                int perc1 = (int)Math.round(((double)(pnl1.getToBeDeliveredAmount()/pnl1.getBundleQty()*100)/(pnl1.getProduct().getMaxCartQty()*fillPerc1)));
                int perc2 = (int)Math.round(((double)(pnl2.getToBeDeliveredAmount()/pnl2.getBundleQty()*100)/(pnl2.getProduct().getMaxCartQty()*fillPerc2)));
                return -compareNumbers(perc1, perc2);
            }
        }
    }

    private static class MyPNSequenceComparator implements Comparator<PackingNote> {
        public int compare(PackingNote pn1, PackingNote pn2) {
            // Orders notes by the packing sequence of their first line, so every note must have at
            // least one line.
            PackingNoteLine pnl1 = (PackingNoteLine)pn1.getAllPackingNoteLines().get(0);
            PackingNoteLine pnl2 = (PackingNoteLine)pn2.getAllPackingNoteLines().get(0);
            return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
        }
    }

    /**
     * Compares explicitly rather than subtracting, which avoids overflow on large long values.
     */
    private static int compareNumbers(long n1, long n2) {
        if (n1 == n2) return 0;
        else if (n1 < n2) return -1;
        else return 1;
    }

    /**
     * Convenience overload that passes false as the final flag to the four-argument version.
     */
    public ArrayList addToDeliveryNote(Transaction trans, PackingNote pn, ArrayList delVarID) throws ServerArchipelException {
        ArrayList pnIDs = addToDeliveryNote(trans, pn, delVarID, false);
        return pnIDs;
    }
}
