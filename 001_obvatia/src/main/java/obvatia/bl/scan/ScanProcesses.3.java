package obvatia.bl.scan;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScanProcesses extends ScanProceduresHelper {

    /**
     * Creates cleanroombatchcustomer record
     *
     * @throws ServerArchipelException
     */
    private CleanroomBatchCustomer createCleanroomBatchCustomerRecord(Transaction trans,
                                                                      UniqueItem uniqueItem, long cleanroomBatchId,
                                                                      Date deliveryDate, long delRouteId) throws ServerArchipelException {
        CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
        // set fields
        crbcust.setDistributionPoint(new DistributionPoint(uniqueItem.getDistributionPointID()));
        crbcust.setDeliveryDate(deliveryDate);
        crbcust.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
        // -1 means no delivery route, so the record is saved without one.
        if (delRouteId != -1) {
            crbcust.setDeliveryRoute(new Route(delRouteId));
        }
        // save in db
        pdCleanroomBatchCust.create(trans, crbcust);

        return crbcust;
    }

    /**
     * while selling (rondrit) we must set stop in uniqueItemRoute depending on
     * last delivery route where UI existed
     *
     * @throws ServerArchipelException
     */
    private void setStopForUniqueItemRoute(Transaction trans, UniqueItem uniqueItem)
            throws ServerArchipelException {
        // With no route info or no last out route the stop stays null, so an existing route always
        // ends up with a cleared stop in that case.
        Stop stop = null;
        // get stop for delivery pointID for out delivery route last customer and deliveryroute
        long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(trans, uniqueItem.getDistributionPointID());
        // select from previous delivery methods and use same route; if route null then no stop can be fond either
        if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
            stop = pdStop.getStopForCustomerForRoute(trans, uniqueItem.getCustomer().getID(), uniqueItem.getUniqueItemRoute().getLastOutRoute().getID()
                    , uniqueItem.getUniqueItemRoute().getLastOutDate(), deliveryPointID);
        }
        if (stop != null)
        {
            uniqueItem.getUniqueItemRoute().setLastOutStop(stop);
        } else if (uniqueItem.getUniqueItemRoute() != null) {
            uniqueItem.getUniqueItemRoute().setLastOutStop(null);
        }
    }

    /**
     * Every non-null route in the map's value order overwrites the result and the last out route,
     * so the last non-null value wins; with no non-null values the result stays -1 and the last
     * out route is left as it was. The value order is the map's own, so which route is last
     * depends on the map type passed in.
     */
    private long getDeliveryRouteForCleanroomBatch(UniqueItem uniqueItem, Map<Date, Long> routeAndDate) {
        long routeDeliveryID = -1;
        // get LastOut data
        Collection<Long> ccBatches = routeAndDate.values();
        for (Long routeID : ccBatches) {
            if (routeID != null) {
                routeDeliveryID = routeID.longValue();
                // set also lastoutroute
                if (uniqueItem.getUniqueItemRoute() != null) {
                    uniqueItem.getUniqueItemRoute().setLastOutRoute(
                            new Route(routeID.longValue()));
                }
            }
        }
        return routeDeliveryID;
    }

    /**
     * Only the first key the map yields is used and also stored as last out date; an empty map
     * returns null and leaves the last out date untouched.
     */
    private Date getDeliveryDateForCleanroomBatch(UniqueItem uniqueItem, Map<Date, Long> routeAndDate) {
        Date deliveryDate = null;
        // set also lastout date
        Iterator iterator = routeAndDate.keySet().iterator();
        if (iterator.hasNext()) {
            deliveryDate = (Date) iterator.next();
            if (uniqueItem.getUniqueItemRoute() != null) {
                uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
            }
        }
        return deliveryDate;
    }

    /* Cache of delivery point codes by delivery point link id */
    private HashMap<Long, String> htDelPointCodes = new HashMap<Long, String>();

    /**
     * A missing code is stored as "", so a lookup that returned null is cached and not queried
     * again.
     */
    private String retrieveDeliveryPointCode(Transaction trans, long deliveryPointLinkId) throws ServerArchipelException {
        Long key = deliveryPointLinkId;
        String code = htDelPointCodes.get(key);
        if (code == null) {
            // The id is a long concatenated into the SQL text, so only digits and a sign can enter
            // the statement.
            code = (String) pdDeliveryPoint.selectOneColumnGeneric(trans, "SELECT d.code FROM deliverypoint_link d WHERE d.deliverypoint_link_id = "
                    + deliveryPointLinkId + " ");
            if (code == null) code = "";
            htDelPointCodes.put(key, code);
        }
        return code;
    }

    /* Cache of distribution point numbers by distribution point link id */
    private HashMap<Long, Long> htDistribPointNumbers = new HashMap<Long, Long>();

    /**
     * A missing number is cached as -1, so callers see -1 for an unknown distribution point and
     * the query runs once per id.
     */
    private long retrieveDistribPointNumber(Transaction trans, long distributionPointId) throws ServerArchipelException {
        Long key = distributionPointId;
        Long number = htDistribPointNumbers.get(key);
        if (number == null) {
            BigDecimal bigNr = (BigDecimal) pdDistributionPoint
                    .selectOneColumnGeneric(
                            trans,
                            " SELECT d.distributionpointnumber FROM distributionpoint_link d WHERE d.distributionpoint_link_id = "
                                    + distributionPointId + " ");
            // The column arrives as BigDecimal; longValue drops any fraction, e.g. 12.7 becomes
            // 12.
            number = bigNr == null ? null : bigNr.longValue();
            if (number == null) number = -1L;
            htDistribPointNumbers.put(key, number);
        }
        return number;
    }

    /**
     * same as other function but with a given packing note id
     *
     * @param pnID <> -1
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans, long uiID,
                                                                 ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException {
        // Transaction type "2" and line update true are fixed; timestamp, date, import dp and fm
        // stay null.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, "2", true, null, null, null, null, pnID);
    }

    /**
     * same as other function: transaction type "2", updates the packingnoteline,
     * packing note taken from the packing note line
     *
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException {
        // Passes -1 as pnID, so the packing note id is taken from pnl, which must then have its
        // packing note set.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, "2", true, null, null, null, null, -1);
    }

    /**
     * same as other function but with given transaction type and packingnoteline update flag,
     * packing note taken from the packing note line
     *
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, String transactionType,
                                                                 boolean updatePackingNoteLine) throws ServerArchipelException, ScanException {
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionType, updatePackingNoteLine, null,
                null, null, null, -1);
    }

    /**
     * same as other function: set timestamp, current date, import dp and import fm to reduce dal calls;
     * put-up type is not set
     *
     * @throws ServerArchipelException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, String transactionType,
                                                                 boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
                                                                 DistributionPoint importDP, FinishingMethod importFM, long pnID) throws ServerArchipelException, ScanException {

        // Put-up type flag is passed as false.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionType, updatePackingNoteLine, timestamp, currentDate,
                importDP, importFM, pnID, false);

    }

    /**
     * This retrieves the current packingnote, loads it from db if it is not current, and then starts processoutscan
     *
     * @throws ServerArchipelException
     * @throws ScanException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans,
                                                                 long uiID, ArrayList scanFlags, boolean accept, long customerID,
                                                                 PackingNoteLine pnl, boolean statusChanged, String transactionType,
                                                                 boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
                                                                 DistributionPoint importDP, FinishingMethod importFM, long pnID, boolean setPutUpType) throws ServerArchipelException, ScanException {

        // use the given packing note id, otherwise the one of the packing note line
        long id = pnID != -1 ? pnID : pnl.getPackingNote().getID();
        PackingNote pn = scanService.getScanProcedures().getCurrentPackingNote(id);
        if (pn == null) {
            pn = new PackingNote(id);
            pdPackingNote.load(trans, pn);
            addPN(pn);
        }
        // The line is repointed to the shared instance, so status changes below and in the final
        // overload act on the registered note, not on a separate copy.
        pnl.setPackingNote(pn);

        // set also status
        if (statusChanged) {
            // Status "20" for type "PN" is looked up for the session locale; pn and the line's
            // packing note are the same object here, so both setters write the same status.
            Status st = new Status(AppServer.getInstance().getStatusID("PN", "20", session.getLocale()));
            pn.setStatus(st);
            pnl.getPackingNote().setStatus(st);
        }

        // Hands over the resolved PackingNote object instead of an id; pnID and the line's note
        // are not read again past this point.
        return processOutScanOnDeliveryNote(trans, uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionType, updatePackingNoteLine,
                timestamp, currentDate, importDP, importFM, pn, setPutUpType);
    }

}
