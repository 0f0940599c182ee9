/*
 * Opens the route-controls report dialog for the soil reasonability report; the subclass supplies
 * just the report file and title key, and the parent builds the parameters and prints.
 */
package obvatia.forms.billing;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * The soil reasonability report of route controls whose soil count is done: per customer the
 * counted soil compared with the deliveries.
 */
public class ReportSoilReasonability extends RouteControlsReportDialog {

    public static final String reasonabilityRPT = "SoilReasonability.rpt";

    public ReportSoilReasonability(Frame frame, ArrayList routeControls) {
        super(frame, routeControls, reasonabilityRPT, "titleSoilReasonability");
    }
}
