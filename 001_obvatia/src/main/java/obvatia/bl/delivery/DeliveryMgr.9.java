package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ITableRowHelper;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private transient IPDConsignmentNote pdConsignmentNote;
    private transient IPDWeighingTicket pdWeighingTicket;
    private transient IPDWeighingTicketLine pdWeighingTicketLine;
    private transient IPDStop pdStop;

    @Override
    public ArrayList generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        ArrayList notes = new ArrayList();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ArrayList notesGenCons;
        try {
            Route route = new Route(routeID);
            proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Stops are turned into route stops that keep the stop number, customer and, when set,
            // the delivery point.
            ArrayList routeStopList = (ArrayList) fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(trans, routeID, deliveryDate));

            // With no stops for the route on this date, the method returns null rather than an
            // empty list, and the finally block still releases the transaction and ends progress.
            if (routeStopList == null || routeStopList.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("No_Customer_Found_"));
                return null;
            }
            // The progress bar gets one unit per stop and is advanced after each stop's commit.
            proxyPL.setNoOfUnitsBar(routeStopList.size());

            Iterator<RouteStop> it = routeStopList.iterator();

            while (it.hasNext()) {
                RouteStop routeStop = it.next();

                // The -1 and null arguments are passed the same way for every stop on the route;
                // only the customer and the route stop change.
                notesGenCons = (ArrayList) deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, deliveryDate, routeStop.getCustomer(), route, routeStop, -1, -1, null, null, externalOrderNumber, false);
                if (notesGenCons != null) {
                    notes.addAll(notesGenCons);
                }
                // Committing inside the loop makes each stop's notes durable on their own, so a
                // failure on a later stop rolls back only the work since the last commit; notes
                // already committed for earlier stops stay in the database even though the method
                // then returns null.
                trans.commit();
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            // On any failure the caller gets null rather than a partial list, so a null result
            // does not mean nothing was written for the route.
            notes = null;
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e, "", "", false, true, getSession(), null);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
        return notes;
    }

    /**
     * Expects a non-null list: a null stop list throws in the for-each loop, and that exception is
     * caught by the caller's generic handler.
     */
    private ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stopList) {
        ArrayList<RouteStop> routeStopList = new ArrayList<RouteStop>();
        for (Stop stop : stopList) {
            RouteStop routeStop = new RouteStop();
            routeStop.setStopNumber(stop.getStopNumber());
            routeStop.setCustomer(stop.getCustomer());
            // The delivery point is copied only when the stop has one, so the route stop keeps
            // whatever default it was created with otherwise.
            if (stop.getDeliveryPoint() != null) {
                routeStop.setDeliveryPoint(stop.getDeliveryPoint());
            }
            routeStopList.add(routeStop);
        }
        return routeStopList;
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a route and a
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param routeID route of the consignment notes
     * @return collection of ConsignmentNotes for a given delivery date and
     * route
     */
    @Override
    public ArrayList getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID) throws ServerArchipelException {
        // Null bounds are passed through, so the business unit range is handled by the data layer;
        // no range is applied here.
        return getConsignmentNotesForRouteAndDate(ldeliveryDate, routeID, null, null);
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a route and a
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param routeID route of the consignment notes
     * @param minBU business unit from which BU on
     * @param maxBU business unit to which BU
     * @return collection of ConsignmentNotes for a given delivery date, route
     * and business unit range
     */
    @Override
    public ArrayList getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdConsignmentNote.getConsignmentNotesForRouteAndDate(trans, deliveryDate, routeID, minBU, maxBU);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a customer and
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param customerID customer of the consignment notes
     * @return collection of ConsignmentNotes for a given delivery date and
     * customer
     */
    @Override
    public ArrayList getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID) throws ServerArchipelException {
        // Null bounds are passed through, so the business unit range is handled by the data layer;
        // no range is applied here.
        return getConsignmentNotesForCustomerAndDate(ldeliveryDate, customerID, null, null);
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a customer and
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param customerID customer of the consignment notes
     * @param minBU business unit from which BU on
     * @param maxBU business unit to which BU
     * @return collection of ConsignmentNotes for a given delivery date,
     * customer and business unit range
     */
    @Override
    public ArrayList getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(trans, deliveryDate, customerID, minBU, maxBU);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @brief Add a WeighingTicket to the DB and returns the ID of the
     * WeighingTicket
     * @return The ID of the WeighingTicket just inserted
     */
    @Override
    public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException {
        Transaction trans = null;
        try {
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            trans = TransactionManager.getInstance().getTransaction(getSession());
            WeighingTicket wt = obj;

            boolean chargeSoilWeightOnDeliveryDate = AppServer.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");
            // Only applied when the setting is on, the ticket is a soil ticket and no delivery
            // date was given; an explicit delivery date is never overwritten.
            if (chargeSoilWeightOnDeliveryDate && wt.isSoilTicket() && wt.getDeliveryDate() == null) // soil ticket
            {
                // The search for the next delivery date starts the day after weighing, so a ticket
                // weighed on the 10th is charged on the customer's first delivery day from the
                // 11th onward.
                wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(wt.getWeighingDate(), 1), wt.getCustomer().getID(), -1, 1, true));
            }
            // The same object is passed in and changed, so the caller's ticket also carries the
            // computed delivery date.
            long id = pdWeighingTicket.create(trans, obj);
            trans.commit();
            return id;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @param pl is the callback object which the method should report to
     * @param sc is the selection criteria which will be used in the search
     * @return returns an ArrayList (associated with SelectionCriteria object)
     * containing all WeighingTicket objects matching the search criteria
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllWeighingTicketsForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingTicket.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins);
        } finally {
            // The transaction is released only when one was obtained.
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * @param weighingTicketID
     * @return boolean indicating if the weighing ticket with given ID is a
     * transfer ticket
     * @throws ServerArchipelException
     */
    @Override
    public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingTicket.isTransferTicket(trans, weighingTicketID);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public DTORemoteDataContainerInfo getWeighingTicketSRCDataContainer(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        ITableRowHelper tableRowHelper = new WeighingTicketSRCTableRowHelper(getSession().getCurrentLanguage());
        RemoteDataContainer weighingTicketSearchDataContainer = new RemoteDataContainer(getAllWeighingTicketsForSearchField(pl, sc, possibleStatuses, possibleOrigins), tableRowHelper, false);
        // The container is registered under a fixed name, so a new search replaces the earlier one
        // under that key; destroyWeighingTicketSRCDataContainer removes it by the same name.
        AppServer.registerRemoteDataContainer("weighingTicketSearchDataContainer", weighingTicketSearchDataContainer);
        return weighingTicketSearchDataContainer.getDTORemoteDataContainerInfo("weighingTicketSearchDataContainer");
    }

    @Override
    public void destroyWeighingTicketSRCDataContainer() {
        AppServer.destroyRemoteDataContainer("weighingTicketSearchDataContainer");
    }

    @Override
    public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException {
        // This query runs without a transaction from this manager.
        return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
    }

    /**
     * The goal of this method is to remove weighing tickets en masse.
     *
     * @param progress
     * @param soil
     * @param clean
     * @param processed
     * @param inProgress
     * @param cancelled
     * @param ldate
     * @throws ServerArchipelException
     */
    @Override
    public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        ArrayList weighingTickets = null;
        int deleted = 0;
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up2"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : "") + " " + (clean ? getResourceBundle().getString(" proxyPL_Message40") : "") + (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " " + (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " " + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date);
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // With both soil and clean selected, or neither, no soil condition is added. This
            // criteria object is built here but not passed to the clean-up query, which receives
            // the flags directly.
            if (soil && !clean) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            }
            if (!soil && clean) {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try {
                weighingTickets = (ArrayList) pdWeighingTicket.getCollectionForCleanUp(trans, soil, clean, processed, inProgress, cancelled, date);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                // The finally block calls endProcess again after this early return, so the
                // listener receives endProcess twice on this path.
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            if (weighingTickets == null || weighingTickets.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                // The finally block also ends the process, so on an empty selection endProcess is
                // called twice.
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            WeighingTicket wt = null;
            Iterator it = weighingTickets.iterator();
            while (it.hasNext()) {
                wt = (WeighingTicket) it.next();
                // Each ticket is removed in the shared transaction and is committed only at the
                // end, or on a cancel or an error.
                pdWeighingTicket.remove(trans, wt.getID());
                deleted++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message42"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage2"));
            if (trans != null) {
                // A user cancel keeps the tickets deleted so far: the transaction is committed,
                // not rolled back, and the deleted count reported is the number actually removed
                // before the cancel.
                trans.commit();
            }
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            if (trans != null) {
                // This commit runs on every exit once a transaction exists, including the early
                // returns for a failed lookup or an empty result and the generic exception path,
                // so any removals already done are committed even after an error.
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * The goal of this method is to cancel selected weighing tickets en masse
     * directly.
     *
     * @param progress
     * @param soil
     * @param lminDate
     * @param lmaxDate
     * @param minCustomerNr
     * @param maxCustomerNr
     * @param minTicketNr
     * @param maxTicketNr
     * @param onlyZeroWeights
     * @throws ServerArchipelException
     */
    @Override
    public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        ArrayList weighingTickets = null;
        int cancelled = 0;

        try {
            proxyPL.startProcess();
            proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Cancel"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")) + (onlyZeroWeights ? getResourceBundle().getString(" proxyPL_Message47") : ""));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // Exactly one of soil or clean tickets is cancelled per run; there is no option to
            // cover both kinds at once.
            if (soil) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            } else {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            // The bounds use two operator codes on the same field, which together limit date,
            // ticket number and customer number to the given ranges.
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, Long.valueOf(minTicketNr), 9);
            sc.addCondition("ticketNumber", 5, Long.valueOf(maxTicketNr), 9);
            sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNr), 9);
            sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNr), 9);

            trans = TransactionManager.getInstance().getTransaction(getSession());
            long status_id = 0;
            try {
                // The status ID is resolved before any ticket is loaded; if it cannot be found,
                // nothing is changed and the process ends early.
                status_id = HelperService.getIDByCode(trans, "STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40"); // status CANCELLED
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
                // The finally block calls endProcess again after this return, so the listener
                // receives endProcess twice on this path.
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }

            try {
                weighingTickets = (ArrayList) pdWeighingTicket.getCollectionForCancel(trans, sc, onlyZeroWeights);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            if (weighingTickets == null || weighingTickets.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                // The finally block also ends the process, so on an empty selection endProcess is
                // called twice.
                proxyPL.endProcess(getSession());
                return;
            }

            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            WeighingTicket wt = null;
            Iterator it = weighingTickets.iterator();
            while (it.hasNext()) {
                wt = (WeighingTicket) it.next();
                // Setting the status and storing the ticket cancels it; tickets stay in the
                // database, unlike clean-up, which removes them.
                wt.setStatus(new Status(status_id));
                pdWeighingTicket.store(trans, wt);
                cancelled++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString(" proxyPL_Message48"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("proxyPL_Message141"));
            if (trans != null) {
                // As with clean-up, cancelling the process keeps the tickets already set to the
                // cancelled status; the count in the message matches what was stored.
                trans.commit();
            }
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            if (trans != null) {
                // Runs on every exit with an open transaction, so tickets stored before an
                // unexpected exception are still committed rather than rolled back.
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * The goal of this method is to reprint selected weighing tickets en masse
     * directly.
     *
     * @param progress
     * @param soil
     * @param lminDate
     * @param lmaxDate
     * @param minCustomerNr
     * @param maxCustomerNr
     * @param minTicketNr
     * @param maxTicketNr
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr) throws ServerArchipelException {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        ArrayList weighingTickets = null;
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_reprint"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            if (soil) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            } else {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, Long.valueOf(minTicketNr), 9);
            sc.addCondition("ticketNumber", 5, Long.valueOf(maxTicketNr), 9);
            sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNr), 9);
            sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNr), 9);
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try {
                weighingTickets = (ArrayList) pdWeighingTicket.getCollectionForReprint(trans, sc);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                ExceptionHandlerServer.handle(e);
                // The finally block still releases the transaction on this early return.
                // Reprinting only reads data, so nothing is committed.
                return null;
            }
        } catch (ProcessCancelledException e) {
            // cancelled by the user: return what has been loaded so far
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return weighingTickets;
    }

    /**
     * @brief processes a single weighingticket within its own transaction
     * @param wt the weighing ticket to process
     * @throws ServerArchipelException
     */
    @Override
    public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The ticket's processing and the commit share one transaction; on failure it is
            // rolled back and the error goes to the handler instead of being rethrown here.
            deliveryService.processWeighingTicketWithinTrans(trans, wt);
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException {
        // An empty or null array returns before any transaction is opened.
        if (weighingTicketIds == null || weighingTicketIds.length == 0) {
            return;
        }
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            WeighingTicket wt = null;
            // All tickets are processed in a single transaction, so one failure rolls back every
            // ticket in the batch, unlike processWeighingTicket, which handles one ticket per
            // transaction.
            for (int i = 0; i < weighingTicketIds.length; i++) {
                wt = new WeighingTicket(weighingTicketIds[i]);
                deliveryService.processWeighingTicketWithinTrans(trans, wt);
            }
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllWeighingTicketLines(SelectionCriteria sc) throws ServerArchipelException {
        // This overload always returns null and ignores the criteria.
        return null;
    }

    @Override
    public ArrayList getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException {
        // Lines are loaded by ticket ID without a transaction from this manager.
        return pdWeighingTicketLine.loadAll(weighingTicketID);
    }

    @Override
    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine obj) throws ServerArchipelException {
        return addWeighingTicketLineRetObj(obj, null);
    }


}
