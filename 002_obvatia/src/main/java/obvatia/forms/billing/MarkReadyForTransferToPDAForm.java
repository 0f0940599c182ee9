/*
 * Marks route controls ready for the transfer to the driver's hand-held through the hooks of
 * RouteControlsMarkDialog. isToMark admits pocket PC status 0 or 3, and mark sets status 4 on
 * them. The title and message resource keys choose the dialog texts.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.util.ABSProcessListener;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Marks route controls ready for the transfer to the hand-held of the driver (pocket PC status 4);
 * route controls already transferred, imported or completed keep their status.
 */
public class MarkReadyForTransferToPDAForm extends RouteControlsMarkDialog {

    private static final int NOT_EXPORTED = 0;
    private static final int NOT_READY_FOR_TRANSFER = 3;
    private static final int READY_FOR_TRANSFER = 4;

    public MarkReadyForTransferToPDAForm(Frame frame, RouteStatusControlTable routeStatusControlTable, ArrayList routeControls, ABSProcessListener listener) {
        super(frame, routeStatusControlTable, routeControls, listener, "titleMarkReadyForTransferToPDA", "msgMarkReadyForTransferToPDA");
    }

    protected boolean isToMark(RouteControl rc) {
        // Statuses 0 and 3 qualify. Any other status, 4 included, is left as it is, so a route
        // control that is already ready is not marked again.
        return rc.getPocketPCStatus() == NOT_EXPORTED || rc.getPocketPCStatus() == NOT_READY_FOR_TRANSFER;
    }

    protected void mark(RouteControl rc) {
        rc.setPocketPCStatus(READY_FOR_TRANSFER);
    }
}
