/*
 * Follows the same pattern as the all-services thread. The constructor runs on the caller's
 * thread, opens the progress window centred on the frame, registers the optional listener and
 * starts a CallbackThread for a new CallbackObject. run passes the delivery notes, the
 * one-invoice-for-all flag, the current business unit, the invoice date as a long, the calling
 * dialog, the tab number and the debtor to the billing manager. Only when the server reports
 * success and printing was asked for are the invoices of those notes fetched and printed;
 * endProcess runs in every case.
 */
package obvatia.forms.billing;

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

import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Background job that makes the direct invoices of delivery notes on the server (one invoice for all
 * notes or one per note) with a progress window, then prints the invoices made when asked. The
 * listener (the screen) learns of the start and the end.
 */
public class GenerateDirectInvoicesFromDeliveryNoteThread extends Thread {

    /**
     * The same list is passed to the generation call and to the lookup of the invoices to print.
     */
    private ArrayList deliveryNotes;
    private boolean oneInvoiceForAll;
    private Date invoiceDate;
    private String calledFromDialog;
    private int tabNr;
    private long debtorID;
    private boolean printInvoices;
    private JGenerationProgress progressDlg;

    public GenerateDirectInvoicesFromDeliveryNoteThread(ABSProcessListener listener, Frame frame, ArrayList deliveryNotes,
            boolean oneInvoiceForAll, Date invoiceDate, String calledFromDialog, int tabNr, long debtorID, boolean printInvoices)
            throws RemoteException {
        this.deliveryNotes = deliveryNotes;
        this.oneInvoiceForAll = oneInvoiceForAll;
        this.invoiceDate = invoiceDate;
        this.calledFromDialog = calledFromDialog;
        this.tabNr = tabNr;
        this.debtorID = debtorID;
        this.printInvoices = printInvoices;
        ABSResourceBundle res = ABSResourceBundle.getBundle("GenerateDirectInvoices_Res");
        progressDlg = new JGenerationProgress(res.getString("titleGenerateDirectInvoices"), true, true, true);
        progressDlg.setSize(600, 300);
        progressDlg.setLocationRelativeTo(frame);
        if (listener != null) {
            progressDlg.addABSProcessListener(listener);
        }
        progressDlg.setVisible(true);
        CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
        progressDlg.setCallbackObject(callbackObj);
        new CallbackThread(progressDlg, callbackObj).start();
    }

    public void run() {
        progressDlg.startProcess();
        try {
            boolean generated = ProxyAppServer.getInstance().getBillingMgr().generateDirectEUInvoicesForDeliveryNotes(
                    progressDlg.getCallbackObject(), oneInvoiceForAll, ABSSettings.getCurrentBusinessUnit(), deliveryNotes,
                    ABSUtil.fromDateToLong(invoiceDate), calledFromDialog, tabNr, debtorID);
            // A false result, or printInvoices off, skips printing entirely; the invoices are
            // looked up again by the delivery note list, not taken from the generation call.
            if (generated && printInvoices) {
                ArrayList invoices = ProxyAppServer.getInstance().getBillingMgr().getInvoicesToPrintForDeliveryNotes(deliveryNotes);
                if (invoices != null && !invoices.isEmpty()) {
                    PrintInvoiceReportNew pir = new PrintInvoiceReportNew(calledFromDialog, false);
                    pir.printInvoiceRpt(new ReportEngineNew(null), invoices, ABSSettings.getCurrentLanguage().getCode(), false, true);
                }
            }
        } catch (ProcessCancelledException e) {
            // cancelled by the user in the progress window
        } catch (Exception ex) {
            // Failures are logged and shown inside the progress window; a cancellation by the user
            // is swallowed without a message.
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            progressDlg.setErrorMessage(ex.getMessage());
        } finally {
            // Ends the progress process whether generation succeeded, was cancelled or failed.
            progressDlg.endProcess();
        }
    }
}
