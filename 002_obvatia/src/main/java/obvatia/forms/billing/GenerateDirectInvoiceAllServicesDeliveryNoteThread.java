/*
 * The constructor does the window setup on the calling thread. It stores the arguments, uses the
 * current business unit when none is given, opens the progress window, registers the listener with
 * it and starts a CallbackThread bound to a new CallbackObject. run then asks the billing manager
 * for the invoices with that callback object, prints them when any came back, and ends the
 * progress process in every case. The constructor therefore has to finish before start is called,
 * and the progress window is used by both threads.
 */
package obvatia.forms.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.awt.Component;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Background job that makes the direct invoice of all services of one customer up to the delivery
 * date (the customer's invoice frequency, the invoice business unit of the note, and the route
 * control, route stop and stop of the delivery), with a progress window, then prints it. The
 * listener (the screen) learns of the start and the end.
 */
public class GenerateDirectInvoiceAllServicesDeliveryNoteThread extends Thread {

    private String calledFromDialog;
    private long customerNumber;
    private InvoiceFrequency invoiceFrequency;
    private Date deliveryDate;
    private BusinessUnit invoiceBU;
    private RouteControl routeControl;
    private RouteStop routeStop;
    private Stop stop;
    private JGenerationProgress progressDlg;

    public GenerateDirectInvoiceAllServicesDeliveryNoteThread(ABSProcessListener listener, String calledFromDialog, long customerNumber,
            InvoiceFrequency invoiceFrequency, Date deliveryDate, BusinessUnit invoiceBU, RouteControl routeControl, RouteStop routeStop,
            Stop stop) throws RemoteException {
        this.calledFromDialog = calledFromDialog;
        this.customerNumber = customerNumber;
        this.invoiceFrequency = invoiceFrequency;
        this.deliveryDate = deliveryDate;
        // A null business unit is replaced by the one currently selected in the settings.
        this.invoiceBU = invoiceBU != null ? invoiceBU : ABSSettings.getCurrentBusinessUnit();
        this.routeControl = routeControl;
        this.routeStop = routeStop;
        this.stop = stop;
        ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateDirectInvoices_Res");
        progressDlg = new JGenerationProgress(res.getString("titleGenerateDirectInvoices"), true, true, true);
        progressDlg.setSize(600, 300);
        // The window is centred on the listener only when the listener is itself a component;
        // otherwise it is centred on the screen.
        progressDlg.setLocationRelativeTo(listener instanceof Component ? (Component) listener : null);
        if (listener != null) {
            progressDlg.addABSProcessListener(listener);
        }
        progressDlg.setVisible(true);
        // The callback object is named by this thread's hash code written as text.
        CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
        progressDlg.setCallbackObject(callbackObj);
        new CallbackThread(progressDlg, callbackObj).start();
    }

    public void run() {
        progressDlg.startProcess();
        try {
            // Converted once and passed for several of the date arguments below.
            long date = ABSUtil.fromDateToLong(deliveryDate);
            // the customer alone, up to and invoiced on the delivery date
            ArrayList invoices = ProxyAppServer.getInstance().getBillingMgr().generateInvoices(progressDlg.getCallbackObject(), invoiceBU,
                    null, invoiceFrequency, customerNumber, customerNumber, false, date, 0L, date, date, false, 0L, 0L, false, false, 0,
                    false, 0L, 0L, false, false, false, Boolean.FALSE, false, calledFromDialog, false, false, true, routeControl,
                    routeStop, stop, 0L);
            // A null or empty result prints nothing; the progress process is still ended in
            // finally.
            if (invoices != null && !invoices.isEmpty()) {
                PrintInvoiceReportNew pir = new PrintInvoiceReportNew(calledFromDialog, false);
                pir.printInvoiceRpt(new ReportEngineNew(null), invoices, ABSSettings.getCurrentLanguage().getCode(), false, true);
            }
        } catch (ProcessCancelledException e) {
            // cancelled by the user in the progress window
        } catch (Exception ex) {
            // Other failures are only logged and are shown as the error message of the progress
            // window, not in a separate dialog.
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            progressDlg.setErrorMessage(ex.getMessage());
        } finally {
            // Runs on success, cancellation and failure alike.
            progressDlg.endProcess();
        }
    }
}
