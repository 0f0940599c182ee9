/*
 * Loads the order transactions of one route control and, inside the caller's transaction, moves
 * each unprocessed one to a process status chosen by its approval status, stamping time and user
 * and saving each order on its own. The caller supplies the transaction and commits or rolls it
 * back. Progress is reported only as a count of processed orders against loaded ones.
 */
package obvatia.bl.billing;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

/**
 * Processes the order transactions the driver registered on the route control when its settlement is
 * completed: approved orders (approval status 1) that are not processed yet become processed (status
 * 1) by the settling user; rejected ones (approval status 2) get status 2; orders without a product
 * of the customer get the error status 3 with their message.
 */
public class RouteOrderTransactionProcessing extends MethodObject {
    /**
     * APPROVED and PROCESSED share the value 1, but they are checked against different fields:
     * approval status and process status.
     */
    private static final int APPROVED = 1;
    private static final int REJECTED = 2;
    private static final int PROCESSED = 1;
    private static final int NOT_PROCESSED_REJECTED = 2;
    private static final int PROCESS_ERROR = 3;

    private final Session session;
    private final Date drivingDate;
    private final SettlementAndSoilCountProcessing settlement;

    private transient IPDRouteTransaction pdRouteTransaction;

    public RouteOrderTransactionProcessing(Session session, Date drivingDate, SettlementAndSoilCountProcessing settlement) {
        super();
        this.session = session;
        this.drivingDate = drivingDate;
        this.settlement = settlement;
    }

    public void processRouteOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, Transaction trans, RouteControl routeControl)
            throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects only transactions whose routeControl matches this control's ID.
        sc.addCondition("routeControl", 1, Long.valueOf(routeControl.getID()), 9);
        ArrayList<RouteTransaction> orders = pdRouteTransaction.getOrderTransactionsForCheckInScreen(trans, sc);
        if (orders == null) {
            return;
        }
        // One timestamp serves the whole call, so every order updated in the same run carries the
        // same processed time.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Without a user profile, the orders are stamped with user ID 0.
        long userID = session.getSysUserProfile() == null ? 0L : session.getSysUserProfile().getID();
        int processed = 0;
        for (RouteTransaction rt : orders) {
            // Orders that already carry a process status are left as they are, so running this
            // again does not redo earlier results.
            if (rt.getProcessStatus() != 0) {
                continue;
            }
            if (rt.getApprovalStatus() == APPROVED) {
                if (rt.getPlpc() == null) {
                    rt.setProcessStatus(PROCESS_ERROR);
                    rt.setProcessErrorMessage("No product of the customer for the order of " + drivingDate);
                } else {
                    rt.setProcessStatus(PROCESSED);
                    processed++;
                }
            } else if (rt.getApprovalStatus() == REJECTED) {
                rt.setProcessStatus(NOT_PROCESSED_REJECTED);
            } else {
                // Orders with any other approval status, such as the default 0, are neither
                // stamped nor saved.
                continue;
            }
            rt.setProcessedTimestamp(now);
            rt.setProcessedBySystemUserID(userID);
            pdRouteTransaction.updateRouteTransaction(trans, rt);
        }
        if (proxyPL != null) {
            // For example, with 5 loaded orders, 3 approved with a product, 1 rejected and 1
            // pending, this prints a tab and then 3 / 5; errors, rejects and skipped orders count
            // only in the total.
            proxyPL.setMessage("\t" + processed + " / " + orders.size());
        }
    }
}
