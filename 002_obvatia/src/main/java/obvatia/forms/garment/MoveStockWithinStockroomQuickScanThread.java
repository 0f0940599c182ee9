/*
 * Runs the quick-scan move on its own thread while a progress dialog shows what the server
 * reports. The constructor, run on the caller's thread, opens the dialog and starts a callback
 * thread for it. run() then makes one server call and turns every item the server returns as not
 * moved into a warning line. A failure closes the dialog and shows an error; a cancel is left to
 * the dialog.
 */
package obvatia.forms.garment;

import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Moves the quick scanned unique items to the from location (StockRoomMgr
 * moveStockWithinStockroomProcessQuickScan) away from the event thread; the items the server did
 * not move are listed in the progress dialog.
 */
public class MoveStockWithinStockroomQuickScanThread extends Thread {

	/**
	 * Supplies the dialog title and the resource bundle for the error message.
	 */
	private MoveStockWithinStockroomForm form;
	private JGenerationProgress progressDlg;

	private long fromStockRoomLocationID;
	private long reasonCodeID;
	private ArrayList uniqueItemsIds;
	/**
	 * Passed unchanged to the server call.
	 */
	private boolean isFromLocTypeService;

	/**
	 * Shows the progress dialog and starts its callback thread before run(), so progress reported by
	 * the server has a receiver.
	 */
	public MoveStockWithinStockroomQuickScanThread(MoveStockWithinStockroomForm form, long fromStockRoomLocationID,
			long reasonCodeID, ArrayList uniqueItemsIds, boolean isFromLocTypeService) throws Exception {
		this.form = form;
		this.fromStockRoomLocationID = fromStockRoomLocationID;
		this.reasonCodeID = reasonCodeID;
		this.uniqueItemsIds = uniqueItemsIds;
		this.isFromLocTypeService = isFromLocTypeService;

		progressDlg = new JGenerationProgress(form.getTitle(), false, true, true);
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		// Named after this thread's hash code, so each run gets its own callback object.
		CallbackObject callbackObj = new CallbackObject(String.valueOf(this.hashCode()));
		progressDlg.setCallbackObject(callbackObj);
		new CallbackThread(progressDlg, callbackObj).start();
	}

	public void run() {
		try {
			ArrayList notMoved = ProxyAppServer.getInstance().getStockRoomMgr().moveStockWithinStockroomProcessQuickScan(
					progressDlg.getCallbackObject(), fromStockRoomLocationID, reasonCodeID, uniqueItemsIds,
					isFromLocTypeService);
			if (notMoved != null) {
				for (Iterator it = notMoved.iterator(); it.hasNext();) {
					// Each item not moved becomes one warning line, shown as its string value.
					progressDlg.setWarningMessage(String.valueOf(it.next()));
				}
			}
		} catch (ProcessCancelledException ex) {
			// cancelled by the user: the dialog tells so
		} catch (Exception ex) {
			// The dialog is closed before the error is shown, so the error dialog is not hidden
			// behind it.
			progressDlg.dispose();
			ExceptionHandler.handleWithDialog(ex, form.res.getString("msgError"));
		}
	}
}
