/*
 * Same filtering and marking as ExportMatSortInfoForm, reached through its package-private
 * constructor; only the title key differs.
 */
package obvatia.forms.billing;

import obvatia.util.ABSProcessListener;

import java.awt.Frame;
import java.util.ArrayList;

/**
 * Releases the mat sort information of route controls to the Positek mat sorting interface (as
 * ExportMatSortInfoForm).
 */
public class ExportMatSortInfoPositekForm extends ExportMatSortInfoForm {

    public ExportMatSortInfoPositekForm(Frame frame, RouteStatusControlTable routeStatusControlTable, ArrayList routeControls, ABSProcessListener listener) {
        super(frame, routeStatusControlTable, routeControls, listener, "titleExportMatSortInfoPositek");
    }
}
