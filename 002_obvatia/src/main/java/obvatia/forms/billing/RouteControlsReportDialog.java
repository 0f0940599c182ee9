/*
 * Base of report dialogs over chosen route controls. The subclass gives the report file and title
 * key, and the dialog offers a preview check box. OK stores the route control IDs on the server as
 * report parameters, then runs the report with the returned run ID and the current language code.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.forms.ABSSelectionDialog;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A report over route controls chosen in the route status control: the route controls go to the
 * report as report parameters; it is previewed, or printed.
 */
abstract class RouteControlsReportDialog extends ABSSelectionDialog {

    /**
     * Filled by initializeMainPanel; the constructor reads it right after super(frame), and an
     * initializer here would run later and replace it.
     */
    ABSResourceBundle res;

    private ArrayList routeControls;
    private String reportName;
    private JABSCheckBox cbPreview;

    RouteControlsReportDialog(Frame frame, ArrayList routeControls, String reportName, String titleKey) {
        super(frame);
        this.routeControls = routeControls;
        this.reportName = reportName;
        setTitle(res.getString(titleKey));
    }

    public void initializeMainPanel() throws Exception {
        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        cbPreview = new JABSCheckBox(res.getString("cbPreview"));
        // Preview is the default; clearing it sends the report straight to printing.
        cbPreview.setSelected(true);
        mainPanel.addComponent(cbPreview, 1, 1);
    }

    public boolean actionOk() {
        try {
            ArrayList parameters = new ArrayList();
            for (Iterator it = routeControls.iterator(); it.hasNext();) {
                // One parameter per route control, holding its ID.
                parameters.add(new ReportParam(((RouteControl) it.next()).getID()));
            }
            if (parameters.isEmpty()) {
                // No route controls means no report, yet OK still counts as done.
                return true;
            }
            ReportEngineNew ren = new ReportEngineNew(reportName);
            // The server stores the IDs and returns a run ID; the report receives only that run
            // ID, not the route controls themselves.
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters)));
            ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
            if (cbPreview.isSelected()) {
                PrintingEngineManager.getInstance().printPreview(ren);
            } else {
                PrintingEngineManager.getInstance().print(ren, PrintInvoiceReportNew.PRINT);
            }
            return true;
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            // False tells the dialog base that OK failed.
            return false;
        }
    }
}
