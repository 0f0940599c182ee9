/*
 * Selection dialog with three check boxes (invoices, soil tickets, preview) that acts on a list of
 * route controls. Unless print-only mode is set, actionOk first has the billing manager make the
 * ticked documents under a progress window. It then fetches and prints the invoices and the soil
 * tickets that are ticked. The route status table is refreshed in every outcome, and
 * doPrintSoilTickets can also be used on its own.
 */
package obvatia.forms.billing;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.forms.ABSSelectionDialog;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The delivery documents of route controls: the invoices of their stops (in stop order) and their
 * soil tickets. Invoices and soil tickets not made yet are made first; in print only mode (a reprint) the
 * documents are only printed.
 */
public class GenerateRCInvoicesForm extends ABSSelectionDialog {

    /**
     * Report file the report engine opens in doPrintSoilTickets.
     */
    public static final String soilTicketRPT = "SoilTicket.rpt";

    /**
     * Assigned in initializeMainPanel; every text of the dialog is read from it.
     */
    ABSResourceBundle res;

    private ArrayList routeControls;
    private RouteStatusControlTable routeStatusControlTable;
    private boolean printOnlyMode;

    private JABSCheckBox cbInvoices;
    private JABSCheckBox cbSoilTickets;
    private JABSCheckBox cbPreview;

    public GenerateRCInvoicesForm(Frame frame, ArrayList routeControls, RouteStatusControlTable routeStatusControlTable) {
        super(frame);
        this.routeControls = routeControls;
        this.routeStatusControlTable = routeStatusControlTable;
        setTitle(res.getString("titleGenerateDelDocs"));
    }

    /**
     * Invoices and soil tickets start ticked and preview unticked, so a plain OK makes and prints
     * both straight to the printer.
     */
    public void initializeMainPanel() throws Exception {
        res = ABSResourceBundle.getBundle("RouteStatusControl_Res");
        cbInvoices = new JABSCheckBox(res.getString("cbInvoices"));
        cbInvoices.setSelected(true);
        cbSoilTickets = new JABSCheckBox(res.getString("cbSoilTickets"));
        cbSoilTickets.setSelected(true);
        cbPreview = new JABSCheckBox(res.getString("cbPreview"));
        mainPanel.addComponent(cbInvoices, 1, 1);
        mainPanel.addComponent(cbSoilTickets, 2, 1);
        mainPanel.addComponent(cbPreview, 3, 1);
    }

    /** The documents are only printed again, nothing is made. */
    public void setPrintOnlyMode() {
        // Skips the generation step in actionOk; printing still follows the check boxes.
        printOnlyMode = true;
        setTitle(res.getString("btnReprintDelDocs_Text"));
    }

    public boolean actionOk() {
        try {
            // Generation runs only when at least one document type is ticked and print-only mode
            // is off; with neither box ticked, actionOk prints nothing and only refreshes the
            // table.
            if ((cbInvoices.isSelected() || cbSoilTickets.isSelected()) && !printOnlyMode) {
                // the server's messages of the run (a route control not put up, no customer visited...) are shown
                JGenerationProgress progressDlg = new JGenerationProgress(res.getString("titleGenerateDelDocs"), false, true, true);
                progressDlg.setSize(600, 300);
                progressDlg.setVisible(true);
                progressDlg.setCallbackObject(new CallbackObject(String.valueOf(hashCode())));
                new CallbackThread(progressDlg, progressDlg.getCallbackObject()).start();
                // The two check boxes decide which of invoices and soil tickets the server makes
                // for these route controls.
                ProxyAppServer.getInstance().getBillingMgr().generateRCInvoices(progressDlg.getCallbackObject(), 1, routeControls,
                        cbInvoices.isSelected(), cbSoilTickets.isSelected(), false, false, ABSSettings.getCurrentOpenedForm());
            }
            if (cbInvoices.isSelected()) {
                // Invoices are fetched for the route controls whether or not they were just made,
                // so in print-only mode the existing invoices are printed again.
                ArrayList invoices = ProxyAppServer.getInstance().getBillingMgr().getInvoicesToPrintForRouteControls(routeControls, true);
                if (invoices != null && !invoices.isEmpty()) {
                    PrintInvoiceReportNew pir = new PrintInvoiceReportNew(ABSSettings.getCurrentOpenedForm(), cbPreview.isSelected());
                    pir.printInvoiceRpt(new ReportEngineNew(null), invoices, ABSSettings.getCurrentLanguage().getCode(), false, true);
                }
            }
            if (cbSoilTickets.isSelected()) {
                // The owner is passed only when it is a Frame, otherwise null.
                doPrintSoilTickets(getOwner() instanceof Frame ? (Frame) getOwner() : null, routeControls, cbPreview.isSelected());
            }
        } catch (Exception e) {
            // Returns false after the failure is reported; the steps after the failing one are
            // skipped.
            ExceptionHandler.handle(e);
            return false;
        } finally {
            // Refreshes the table on success and on failure, so the results of a run that failed
            // partway are shown too.
            routeStatusControlTable.refreshAll();
        }
        return true;
    }

    /** Prints (or previews) the soil tickets of the route controls. */
    public static void doPrintSoilTickets(Frame frame, ArrayList routeControls, boolean preview) {
        try {
            // When no soil tickets are found, nothing is printed and no report is opened.
            ArrayList ids = ProxyAppServer.getInstance().getBillingMgr().getSoilTicketIDsForRouteControls(routeControls);
            if (ids == null || ids.isEmpty()) {
                return;
            }
            ArrayList parameters = new ArrayList();
            for (Iterator it = ids.iterator(); it.hasNext();) {
                // Each ID becomes a ReportParam; createReportParams turns the list into the run ID
                // that the report gets as PARAM_REPORT_RUN_ID.
                parameters.add(new ReportParam(((Number) it.next()).longValue()));
            }
            ReportEngineNew ren = new ReportEngineNew(soilTicketRPT);
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters)));
            ren.setParameter("{?PARAM_LANGUAGECODE}", ABSSettings.getCurrentLanguage().getCode());
            if (preview) {
                PrintingEngineManager.getInstance().printPreview(ren);
            } else {
                PrintingEngineManager.getInstance().print(ren, PrintInvoiceReportNew.PRINT);
            }
        } catch (Exception e) {
            // Failures here are reported but not rethrown, so actionOk still returns true after a
            // failed soil ticket print.
            ExceptionHandler.handle(e);
        }
    }
}
