/*
 * Base of confirm dialogs that change the status of the chosen route controls. The constructor
 * shows the question with the number chosen. On OK, each route control the subclass accepts in
 * isToMark gets its status from mark and is updated through the billing manager. The listener
 * brackets the work, and the route status control table is refreshed afterwards, also after a
 * failure.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.forms.ABSSelectionDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Marks the route controls chosen in the route status control for a transfer (to the hand-helds
 * of the drivers, to a sorting system): each route control that may be marked gets its new status
 * and is stored; the listener hears when the job starts and ends, and the route status control
 * shows the route controls again.
 */
abstract class RouteControlsMarkDialog extends ABSSelectionDialog {

    /**
     * The constructor reads this right after super(frame), so the bundle must come from
     * initializeMainPanel; an initializer here would run only after super(frame) and replace it.
     */
    ABSResourceBundle res;

    protected RouteStatusControlTable routeStatusControlTable;
    protected ArrayList routeControls;
    protected ABSProcessListener listener;

    RouteControlsMarkDialog(Frame frame, RouteStatusControlTable routeStatusControlTable, ArrayList routeControls, ABSProcessListener listener,
            String titleKey, String questionKey) {
        super(frame);
        this.routeStatusControlTable = routeStatusControlTable;
        this.routeControls = routeControls;
        this.listener = listener;
        setTitle(res.getString(titleKey));
        // The count covers all chosen route controls, including those isToMark will skip.
        mainPanel.addComponent(new JLabel(res.getString(questionKey) + " (" + routeControls.size() + ")"), 1, 1);
        pack();
    }

    public void initializeMainPanel() throws Exception {
        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
    }

    /** True when the route control may be marked. */
    protected abstract boolean isToMark(RouteControl rc);

    /** Sets the new status of the route control. */
    protected abstract void mark(RouteControl rc);

    public boolean actionOk() {
        int marked = 0;
        if (listener != null) {
            listener.processStarted();
        }
        try {
            for (Iterator it = routeControls.iterator(); it.hasNext();) {
                RouteControl rc = (RouteControl) it.next();
                if (!isToMark(rc)) {
                    continue;
                }
                // A failure stops the loop at that route control; those updated before it stay
                // updated.
                mark(rc);
                ProxyAppServer.getInstance().getBillingMgr().updateRouteControl(rc);
                marked++;
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        } finally {
            // Runs after success and failure alike, so the listener always hears the end and the
            // table shows the stored statuses.
            if (listener != null) {
                listener.processFinished();
            }
            routeStatusControlTable.refreshAll();
        }
        // Reports how many were updated; for example, 5 chosen, 3 accepted and the second update
        // failing gives 1.
        JOptionPane.showMessageDialog(this, res.getString("msgRoutesMarked") + " " + marked);
        // OK always reports success, even after an error.
        return true;
    }
}
