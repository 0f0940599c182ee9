package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@org.springframework.context.annotation.Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDDeliveryScheme pdDeliveryScheme;
    private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private transient IPDWeighingTicketLine pdWeighingTicketLine;
    private transient IPDCustomer pdCustomer;
    private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
    private transient IPDUnrelatedLoan pdUnrelatedLoan;
    private transient IPDRoute pdRoute;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDStop pdStop;

    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdWeighingTicketLine.create(trans, obj);
            // The commit comes before loadInfo and the export, so the line is stored even if
            // reloading or the CSV export fails afterwards.
            trans.commit();
            pdWeighingTicketLine.loadInfo(trans, obj);
            // Export is skipped when the path is null or empty. Added lines are marked "+".
            if (exportPath != null && !exportPath.equals(""))
                new ExportWeighingLinesToCSV(getSession(), exportPath).addLine(trans, "+", obj.getID());
            return obj;
        }
        finally
        {
                // releaseTransaction is called without a null check here, unlike most methods
                // below, so it is also reached when getTransaction threw.
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delegates with a null path, so no CSV export happens.
     */
    public java.sql.Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj) throws ServerArchipelException
        {
            return updateWeighingTicketLineRetTimestamp(obj, null);
        }

    public java.sql.Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
        {
            Transaction trans = null;
            try
            {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                pdWeighingTicketLine.store(trans, obj);
                trans.commit();
                pdWeighingTicketLine.loadInfo(trans, obj);
                // Export is skipped when the path is null or empty. Updated lines are marked "*",
                // and the returned timestamp is the one reloaded after the commit.
                if (exportPath != null && !exportPath.equals(""))
                    new ExportWeighingLinesToCSV(getSession(), exportPath).addLine(trans, "*", obj.getID());
                return obj.getTimestamp();
            }
            finally
            {
                    TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException
            {
                // The "-" export line is written before the removal, with no transaction, so it is
                // written even if the removal then fails.
                if (exportPath != null && !exportPath.equals(""))
                    new ExportWeighingLinesToCSV(getSession(), exportPath).addLine(null, "-", id);
                deleteWeighingTicketLine(id);
            }

        public void deleteWeighingTicketLine(long id) throws ServerArchipelException
            {
                // No transaction is passed, so the removal does not share a transaction with the
                // export above.
                pdWeighingTicketLine.remove(id);
            }

    public java.util.ArrayList getFutureAdjustments(long pnDistributionPointID, long pnProductID, long pnSizeDefinitionID, long pnFinishingMethodID, int pnPopulateShowOption) throws ServerArchipelException
    {
        return pdDeliveryVariations.getFutureAdjustments(pnDistributionPointID, pnProductID, pnSizeDefinitionID, pnFinishingMethodID, pnPopulateShowOption);
    }

    public java.util.ArrayList getAllUnrelatedLoans(long customerID, boolean pbIsPendingOnly, long lfromdate, String txt) throws ServerArchipelException
    {
        Date pdDate = ABSUtil.fromLongToDate(lfromdate);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdUnrelatedLoan.getCollection(trans, customerID, pbIsPendingOnly, pdDate, txt);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void saveAllUnrelatedLoans(java.util.ArrayList pdUnrelatedLoans) throws ServerArchipelException
    {
        Transaction trans = null;
        // A null list returns before any transaction is opened. An empty list still opens and
        // commits one.
        if (pdUnrelatedLoans == null)
            return; // nothing to save
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for(java.util.Iterator<UnrelatedLoan> it = pdUnrelatedLoans.iterator(); it.hasNext();)
            {
                UnrelatedLoan ul = it.next();
                pdUnrelatedLoan.storeInfo(trans, ul);
            }
            // All loans are committed together after the loop, so they are stored in a single
            // transaction.
            trans.commit();
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesFromRouteControls(trans, sc);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException
    {
        Transaction trans = null;
        java.sql.Date drivingDate = ABSUtil.fromLongToDate(pnDrivingDate);
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForCustomerForDay(trans, customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, drivingDate);
        }
        finally
        {
                if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Get all Delivery Schemes and associated routes for the customer screen
     * @param dayID driving day
     * @param dScheme delivery scheme to get the routes for
     * @return list of delivery schemes and routes, empty when dScheme is null
     * @throws ServerArchipelException
     */
    public java.util.ArrayList getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme) throws ServerArchipelException
    {
        // A null scheme returns an empty list without opening a transaction.
        if(dScheme == null)
        {
            return new ArrayList<RouteStop>();
        }

        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(trans, dayID, dScheme);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID) throws ServerArchipelException
    {
            return getAllRoutesForDay(dayID, null);
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, String isActive) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDay(trans, dayID, isActive);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive) throws ServerArchipelException
    {
        // -999 is passed on as the notByOwnerFlagID.
        return getAllRoutesForDay(dayID, pnPlantID, psIsActive, -999);
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive, long notByOwnerFlagID) throws ServerArchipelException
    {
        // notByOwnerFlagID is converted with fromLongToDate and passed on as a date, so the value
        // is used as a date.
        java.sql.Date pdDate = ABSUtil.fromLongToDate(notByOwnerFlagID);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDay(trans, dayID, pnPlantID, psIsActive, pdDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive, boolean sortByDriverProgram) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDay(trans, dayID, pnPlantID, psIsActive, sortByDriverProgram);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserId, String psIsActive) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDayAndSystemUser(trans, dayID, sysUserId, psIsActive);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long activeDate) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.getAllActiveRoutesForTSPWB(trans, dayID, customerID, activeDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long activeDate) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.getAllActiveRoutesForTS(trans, plantID, dayID, customerID, activeDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long pnPlantID, String psIsActive, long notByOwnerFlagID, String districtFrom, String districtTo, long routeManagerFrom, long routeManagerTo) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDayDistrictRouteManager(trans, dayID, pnPlantID, psIsActive, ABSUtil.fromLongToDate(notByOwnerFlagID), districtFrom, districtTo, routeManagerFrom, routeManagerTo);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesValidForDay(long dayID, long plantID, String psIsActive, long ldrivingdate)throws ServerArchipelException
    {
        Transaction trans = null;
        Date drivingdate = ABSUtil.fromLongToDate(ldrivingdate);
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesValidForDay(trans, dayID, plantID, psIsActive, drivingdate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForCombo(long pnPlantID, String psIsActive, boolean pbDistinctRouteNumbers) throws ServerArchipelException
    {
        // Neither branch opens a transaction.
        if (!pbDistinctRouteNumbers)
            return pdRoute.getAllRoutesForCombo(pnPlantID, psIsActive);
        else
            return pdRoute.getAllUniqueRoutesForCombo(pnPlantID, psIsActive);
    }

    public java.util.ArrayList getAllActiveCustomersForRoute(long lRouteID, long clearedPricesOrdersOwnerShipFlagID, long pnLongDrivingDate)throws ServerArchipelException
    {
        java.sql.Date pnDrivingDate = ABSUtil.fromLongToDate(pnLongDrivingDate);
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllActiveCustomersForRoute(trans, lRouteID, clearedPricesOrdersOwnerShipFlagID, pnDrivingDate);
        }
        finally
        {
            if (trans!=null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber)throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The transaction is opened and released but not passed to the route lookup.
            return pdRoute.getFirstRouteForCustomer(plantID, customerID, deliveryPointID, dayNumber);
        }
        finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public RouteStop getRouteStopForCustomerForDate(long customerID, long pnDateStop, long deliveryPointID) throws ServerArchipelException
    {
        Date dateStop = ABSUtil.fromLongToDate(pnDateStop);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // -1 is passed as the last argument of the lookup.
            return deliveryService.getRouteStopForCustomerForDate(trans, customerID, dateStop, deliveryPointID, -1l);
            
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public RouteStop getRouteStopForCustomerForRoute_WithSetOutgoingRoute(long pnUnitIDScannedParam, long customerID, long routeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Runs on the same transaction as the lookup below. It is never committed here, so
            // whether the change persists depends on how the transaction is released.
            try{
                ScanProcedures sp = new ScanProcedures(getSession(),trans);
                sp.setOutgoingRouteAsPlannedOutRoute(pnUnitIDScannedParam);
            }catch(Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            return pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Passing a null date is the only difference from the dated overload below.
            return pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID,null);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long longActiveDate) throws ServerArchipelException
    {
        Date activeDate = ABSUtil.fromLongToDate(longActiveDate);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID, activeDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    /**
     * Performs the complete deletion of a Route stop
     * Restrictions:
        The stop cannot be deleted while an active stop exists for it.
        When routes are obligated and the customer has no other stop on the driving day, the stop cannot be deleted
        if the customer has garment delivery days and no other stop with garment delivery days.
        When routes are obligated, the Delivery Schemes of the stop are collected and, if the customer has no other stop
        on the driving day, deleted.
        Afterwards Customer Delivery Schemes without RouteStop for the driving day are removed and the delivery days cleaned.
     *
     * @param pnRouteStopID ID of the RouteStop
     * @throws ServerArchipelException
     */
    public void deleteRouteStop(long pnRouteStopID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // This check runs before anything is read or changed. A stop with an active stop
            // aborts the whole deletion, and the catch below turns that into a WarningException.
            if (pdStop.existsActiveStop(trans,pnRouteStopID))
                throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in") + getResourceBundle().getString("msgfor_a_future_date"));
            // The ROUTEOBLIGATED setting decides whether the garment-day check, scheme deletion
            // and scheme cleanup run at all.
            boolean isRouteObligated = AppServer.getBooleanSettingValue("ROUTEOBLIGATED");
            RouteStop rs = new RouteStop(pnRouteStopID);
            pdRouteStop.loadInfo(trans, rs);
            // The route is loaded only for its driving day. The stop count and the cleanup both
            // need that day ID, so this load must stay after the RouteStop load and before those
            // calls.
            pdRoute.loadInfo(trans, rs.getRoute()); //only load to get driving day

            // The count is compared with >= 1, so "other stops" holds whenever the query reports
            // at least one stop for this customer and driving day. That flag controls both the
            // garment-day restriction and whether schemes are deleted.
            boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(trans, rs.getCustomer().getID(), rs.getRoute().getDrivingDay().getID()) >= 1;

            // Seeded with "-1" so the ID list is never empty even when no schemes are found; each
            // scheme adds ",<id>", so schemes 12 and 15 give "-1,12,15". This string is what the
            // later cleanup is given.
            StringBuilder result = new StringBuilder("-1");//seed value

            if (isRouteObligated)
            {
                if (!otherStops)
                {
                    // Delivery days of type 2 are only checked when routes are obligated and the
                    // customer has no other stop that day. If any exist, the deletion is allowed
                    // only while another stop still carries garment delivery days.
                    boolean storeEDI = (pdCustomer.getAllDeliveryDays(trans, rs.getCustomer().getID(), 2).size() > 0);
                    if (storeEDI)
                    {
                        //Check whether customer still has other routestops that have garment delivery days
                        boolean otherStopsWithDays = pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(trans, rs.getCustomer().getID(), pnRouteStopID);
                        if (!otherStopsWithDays)
                            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other"));
                    }
                }
                //Get schemes
                java.util.ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(trans, rs.getID());
                if (deliverySchemesPerStop != null)
                {
                    for(java.util.Iterator it = deliverySchemesPerStop.iterator();it.hasNext();)
                    {
                        DeliverySchemesPerStop dsps = (DeliverySchemesPerStop)it.next();
                        //Create list
                        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{",", dsps.getDeliveryscheme().getID() + ""});
                        //And delete the delivery scheme if the customer has no other stop
                        if (!otherStops)
                            deliveryService.deleteDeliveryScheme(trans, rs.getCustomer().getID(), dsps.getDeliveryscheme().getID(), dsps.getDay().getID(), rs.getDeliveryPoint() == null ? -1 : rs.getDeliveryPoint().getID(), false);
                    }
                }
            }
            String sCustomerSchemeIDs = result.toString();
            // A NoDataFoundException on removal is swallowed, so a stop that is already gone does
            // not stop the cleanup and commit.
            try
            {
                pdRouteStop.remove(trans, pnRouteStopID);
            }
            catch(NoDataFoundException nde)
            {// nothing left to remove
            }
            //Cleanup
            if (isRouteObligated)
                pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(trans, rs.getCustomer().getID(), rs.getRoute().getDrivingDay().getID(), sCustomerSchemeIDs);//Cleanup
            // Runs whether or not routes are obligated, and always after the removal.
            pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(trans, rs.getCustomer().getID());//Cleanup

            trans.commit();
        }catch (Exception ex)
        {
            ExceptionHandlerServer.addToLog(ex.getMessage());
            if (trans != null) trans.rollback();
            throw new WarningException(ex.getMessage(),ex.getMessage());
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public java.util.ArrayList getAllRouteStops(long routeID) throws ServerArchipelException
    {
        return pdRouteStop.loadAll(routeID);
    }

    public java.util.ArrayList getAllRouteStops(long routeID, boolean excludeDeactivated) throws ServerArchipelException
    {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.loadAll(trans, routeID, excludeDeactivated);
        }
        finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getFutureRouteStops(RouteStop rs) throws ServerArchipelException
    {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.getFutureStops(trans, rs);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateAllRouteStops(long routeID, java.util.ArrayList routeStops) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteStop.storeAll(trans, routeID, routeStops);
            trans.commit();
        }
        catch(ServerArchipelException sae)
        {
            ExceptionHandlerServer.handle(sae);
            if (trans != null) trans.rollback();
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * isAllowedStopNumber returns whether the stop number of the given RouteStop is allowed in the given period.
     * @param rs RouteStop for which a check is needed
     * @param ldateactive date at which the stop should become active
     * @param ldateinactive date at which the stop should become inactive
     * @param checkCustomer whether the customer is part of the check
     * @return boolean true if the RouteStop can be created or updated or the check failed, false otherwise
     * @throws ServerArchipelException
     */
    public boolean isAllowedStopNumber(RouteStop rs, long ldateactive, long ldateinactive, boolean checkCustomer) throws ServerArchipelException
    {
        Date dateactive = ABSUtil.fromLongToDate(ldateactive);
        Date dateinactive = ABSUtil.fromLongToDate(ldateinactive);
        Transaction trans = null;
        boolean allowed = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allowed = pdRouteStop.isAllowedStopNumber(trans, rs, dateactive, dateinactive,checkCustomer);
        }catch (ServerArchipelException sae)
        {
            ExceptionHandlerServer.handle(sae);
        }finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return allowed;
    }

    public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.hasRouteStopsForCustomerAndRoute(trans, customerID, routeID);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllSortBatchDefinitionsContents(long lBatchID) throws ServerArchipelException
    {
        return pdRouteStop.getAllSortBatchDefinitionsContents(lBatchID);
    }


    public java.util.ArrayList getContentsPerSortBatch(long lSortBatchDefinitionID) throws ServerArchipelException
    {
        return pdRouteStop.getContentsPerSortBatch(lSortBatchDefinitionID);
    }

    public java.util.ArrayList getAllSoilCountRoutesFromRouteControls(long ldate, long plantid, String isactive)throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantid, isactive);
    }

    public java.util.ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID) throws ServerArchipelException
    {
        ArrayList infoRoute = null;
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.getFirstRouteForGarmentsFromToday(trans, customerID, deliveryPointID);
        }finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
