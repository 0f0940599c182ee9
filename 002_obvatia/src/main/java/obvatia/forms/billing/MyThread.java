/*
 * Runs the EDIFakt export of one customer's invoices in the background, with a progress dialog.
 * The constructor opens the dialog at the form and starts a CallbackThread that watches a callback
 * object, all before this thread itself is started. run loads the master account to get its EDI
 * method and passes that callback object to the billing manager's export, so progress reaches the
 * dialog. A cancel ends the run silently, and any other error is logged, put into the dialog and
 * the dialog's process is ended.
 */
package obvatia.forms.billing;

import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.sql.Date;

/**
 * Background job of EdiFaktExportForm: exports the invoices of the customer (as debtor) of the
 * period to EDIFakt, by the EDI method of the customer's master account, with a progress window.
 */
class MyThread extends Thread {

    private long customerNo;
    private long masterAccntID;
    private Date fromDate;
    private Date toDate;
    private JGenerationProgress progressDlg;

    MyThread(EdiFaktExportForm form, long customerNo, long masterAccntID, Date fromDate, Date toDate) {
        this.customerNo = customerNo;
        this.masterAccntID = masterAccntID;
        this.fromDate = fromDate;
        this.toDate = toDate;
        ABSResourceBundle res = ABSResourceBundle.getBundle("EdiFaktExportForm_Res");
        progressDlg = new JGenerationProgress(res.getString("titleEdiFaktExport"), true, true, true);
        progressDlg.setSize(600, 300);
        progressDlg.setLocationRelativeTo(form);
        progressDlg.setVisible(true);
        // The callback object is named by this thread's hash code as a string, which ties it to
        // this thread instance.
        CallbackObject callbackObj = new CallbackObject(this.hashCode() + "");
        progressDlg.setCallbackObject(callbackObj);
        // The callback listener runs before the export starts, so the dialog already receives
        // messages from the first server callback.
        new CallbackThread(progressDlg, callbackObj).start();
    }

    public void run() {
        try {
            Customer masterAccount = ProxyAppServer.getInstance().getCustomerMgr().getCustomerMinimalInfo(masterAccntID);
            // customerNo is passed as both customer arguments and the other pairs run from 0 to
            // Long.MAX_VALUE, so only the customer number narrows the export, together with the
            // period. The dates are converted to long with ABSUtil.fromDateToLong.
            ProxyAppServer.getInstance().getBillingMgr().exportInvoicesToEDIFaktOIO(progressDlg.getCallbackObject(), false,
                    masterAccount.getEdiMethod(), obvatia.util.ABSUtil.fromDateToLong(fromDate), obvatia.util.ABSUtil.fromDateToLong(toDate),
                    customerNo, customerNo, 0, Long.MAX_VALUE, 0, Long.MAX_VALUE, null, null);
        } catch (ProcessCancelledException e) {
            // A cancelled run returns without logging anything or setting an error message.
            return;
        } catch (Exception ex) {
            // The exception message is both logged and shown in the dialog before its process is
            // ended.
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            progressDlg.setErrorMessage(ex.getMessage());
            progressDlg.endProcess();
        }
    }
}
