/*
 * Marks route controls ready for the sorting transfer through the two hooks of
 * RouteControlsMarkDialog. isToMark lets only sorting status 0 through, and mark sets status 1 on
 * those route controls. The title and message resource keys passed to the base dialog choose its
 * texts.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.util.ABSProcessListener;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Marks route controls ready for the synchronisation with the route based sorting system
 * (sorting status 1); route controls the sorting system already has keep their status.
 */
public class MarkReadyForTransferToMetricForm extends RouteControlsMarkDialog {

    private static final int READY_FOR_SORTING = 1;

    public MarkReadyForTransferToMetricForm(Frame frame, RouteStatusControlTable routeStatusControlTable, ArrayList routeControls, ABSProcessListener listener) {
        super(frame, routeStatusControlTable, routeControls, listener, "titleMarkReadyForTransferToMetric", "msgMarkReadyForTransferToMetric");
    }

    protected boolean isToMark(RouteControl rc) {
        // Only status 0 qualifies, so a route control already at 1 or any other status keeps its
        // value.
        return rc.getSortingStatus() == 0;
    }

    protected void mark(RouteControl rc) {
        rc.setSortingStatus(READY_FOR_SORTING);
    }
}
