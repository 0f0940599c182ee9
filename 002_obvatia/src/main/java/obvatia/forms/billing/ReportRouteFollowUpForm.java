/*
 * Opens the route-controls report dialog for the route follow-up report; the constructor only
 * hands its parent the report file name and the title resource key.
 */
package obvatia.forms.billing;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * The follow-up report of route controls: per route the progress of its stops (delivered, not
 * delivered, in progress) and the amounts collected.
 */
public class ReportRouteFollowUpForm extends RouteControlsReportDialog {

    public static final String followUpRPT = "RouteFollowUp.rpt";

    public ReportRouteFollowUpForm(Frame frame, ArrayList routeControls) {
        super(frame, routeControls, followUpRPT, "titleRouteFollowUp");
    }
}
