/*
 * Runs a server-side CSV export of the given packing note ids on its own thread while a progress
 * dialog is shown. The constructor already opens the dialog and starts the callback thread that
 * feeds it from the shared callback object. The export itself begins only when start() is called
 * on this thread. processStarted and processFinished are the dialog's listener hooks and do
 * nothing here.
 */
package obvatia.forms.delivery;

import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;

import java.util.ArrayList;

/**
 * Exports the delivery notes (keys, Long) with their lines to CSV on the server, with a progress
 * dialog. Callers that want to react override processStarted and processFinished.
 */
public class ExportDeliveryNotesThread extends Thread implements ABSProcessListener {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainDeliveryNotes_Res");

  private ArrayList packingNoteIDs;
  private JGenerationProgress progressDlg;

  public ExportDeliveryNotesThread(ArrayList packingNoteIDs) {
    // As a daemon thread, a running export does not keep the application alive on exit.
    setDaemon(true);
    this.packingNoteIDs = packingNoteIDs;
    progressDlg = new JGenerationProgress(res.getString("titleExportDeliveryNotes"), false, true, true);
    progressDlg.setSize(600, 300);
    progressDlg.setVisible(true);
    progressDlg.addABSProcessListener(this);
    // The callback object is named after this thread's hash code and is shared by the dialog and
    // the callback thread.
    CallbackObject callbackObj = new CallbackObject("" + hashCode());
    progressDlg.setCallbackObject(callbackObj);
    CallbackThread callbackThread = new CallbackThread(progressDlg, callbackObj);
    callbackThread.start();
  }

  public void run() {
    try {
      // Progress comes through the callback object, which ends the process (processFinished).
      ProxyAppServer.getInstance().getDeliveryMgr().exportDeliveryNotesToCSV(progressDlg.getCallbackObject(), packingNoteIDs);
    } catch (Exception ex) {
      // On failure the dialog is closed before the error is shown.
      progressDlg.dispose();
      ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_export_note"));
    }
  }

  public void processStarted() {
  }

  public void processFinished() {
  }
}
