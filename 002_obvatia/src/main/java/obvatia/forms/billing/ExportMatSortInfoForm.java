/*
 * A RouteControlsMarkDialog for which this class supplies the filter and the marking step:
 * isToMark picks the route controls to change, and mark stamps each one with the current date as
 * its export date. The package-private constructor lets subclasses keep this behaviour under
 * another title key.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.util.ABSProcessListener;

import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;

/**
 * Releases the mat sort information of route controls to the mat sorting interface: the route
 * controls get the export date of today. Route controls still being packed (packing status 1) are
 * left out.
 */
public class ExportMatSortInfoForm extends RouteControlsMarkDialog {

    public ExportMatSortInfoForm(Frame frame, RouteStatusControlTable routeStatusControlTable, ArrayList routeControls, ABSProcessListener listener) {
        this(frame, routeStatusControlTable, routeControls, listener, "titleExportMatSortInfo");
    }

    ExportMatSortInfoForm(Frame frame, RouteStatusControlTable routeStatusControlTable, ArrayList routeControls, ABSProcessListener listener, String titleKey) {
        super(frame, routeStatusControlTable, routeControls, listener, titleKey, "msgExportMatSortInfo");
    }

    protected boolean isToMark(RouteControl rc) {
        return rc.getPackingstatus() != 1;
    }

    protected void mark(RouteControl rc) {
        // Built from the current millisecond value, so the time of day is carried in the date
        // object as well.
        rc.setExportDate(new Date(System.currentTimeMillis()));
    }
}
