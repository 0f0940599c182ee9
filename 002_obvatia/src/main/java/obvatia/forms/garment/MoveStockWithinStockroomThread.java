/*
 * Runs a stock move within a stock room on its own thread so the event thread stays free. The
 * constructor copies every selection of the form into fields, shows a progress dialog and starts
 * the callback thread that feeds the dialog. The caller must then call start(), and run() passes
 * the fields to the server's move process along with the dialog's callback object. The form is
 * used only for its title and its resource bundle.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.callback.CallbackObject;
import obvatia.callback.CallbackThread;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;
import obvatia.util.JGenerationProgress;
import obvatia.util.ProcessCancelledException;

import java.util.ArrayList;

/**
 * Moves the selected stock of one stock room location to another (StockRoomMgr
 * moveStockWithinStockroomProcess) away from the event thread; the progress dialog shows the
 * messages of the move, of a test run as well.
 */
public class MoveStockWithinStockroomThread extends Thread {

	private MoveStockWithinStockroomForm form;
	private JGenerationProgress progressDlg;

	/**
	 * The selections below are copied once in the constructor and read only by run(), so later
	 * changes on the form do not affect a move already started.
	 */
	private long fromStockRoomLocationID;
	private boolean moveCompletely;
	private String minProductCode;
	private String maxProductCode;
	private String minSizeCode;
	private String maxSizeCode;
	private int stockGradeType;
	private int stockType;
	private boolean stockCustomerRelated;
	private boolean stockCustomerOwned;
	private boolean generalStock;
	private long stockRelatedCustomerID;
	private long toLocationTypeID;
	private long toStockRoomLocationID;
	private boolean overflowLocation;
	private boolean changeGrade;
	private QualityGrade newQualityGrade;
	private long reasonCodeID;
	private boolean testOnly;
	private ArrayList uniqueItemsIds;
	private ArrayList nonUniqueItems;
	private boolean isFromLocTypeService;
	private boolean isToLocTypeService;

	/**
	 * Shows the progress dialog and starts its callback thread before run(), so progress reported by
	 * the server has a receiver.
	 */
	public MoveStockWithinStockroomThread(MoveStockWithinStockroomForm form, long fromStockRoomLocationID,
			boolean moveCompletely, String minProductCode, String maxProductCode, String minSizeCode,
			String maxSizeCode, int stockGradeType, int stockType, boolean stockCustomerRelated,
			boolean stockCustomerOwned, boolean generalStock, long stockRelatedCustomerID, long toLocationTypeID,
			long toStockRoomLocationID, boolean overflowLocation, boolean changeGrade, QualityGrade newQualityGrade,
			long reasonCodeID, boolean testOnly, ArrayList uniqueItemsIds, ArrayList nonUniqueItems,
			boolean isFromLocTypeService, boolean isToLocTypeService) throws Exception {
		this.form = form;
		this.fromStockRoomLocationID = fromStockRoomLocationID;
		this.moveCompletely = moveCompletely;
		this.minProductCode = minProductCode;
		this.maxProductCode = maxProductCode;
		this.minSizeCode = minSizeCode;
		this.maxSizeCode = maxSizeCode;
		this.stockGradeType = stockGradeType;
		this.stockType = stockType;
		this.stockCustomerRelated = stockCustomerRelated;
		this.stockCustomerOwned = stockCustomerOwned;
		this.generalStock = generalStock;
		this.stockRelatedCustomerID = stockRelatedCustomerID;
		this.toLocationTypeID = toLocationTypeID;
		this.toStockRoomLocationID = toStockRoomLocationID;
		this.overflowLocation = overflowLocation;
		this.changeGrade = changeGrade;
		this.newQualityGrade = newQualityGrade;
		this.reasonCodeID = reasonCodeID;
		this.testOnly = testOnly;
		this.uniqueItemsIds = uniqueItemsIds;
		this.nonUniqueItems = nonUniqueItems;
		this.isFromLocTypeService = isFromLocTypeService;
		this.isToLocTypeService = isToLocTypeService;

		// A test run adds the test-run label to the dialog title, so the user can tell a test from
		// a real move.
		progressDlg = new JGenerationProgress(form.getTitle() + (testOnly ? " - " + form.res.getString("btnTestRun") : ""),
				false, true, true);
		progressDlg.setSize(600, 300);
		progressDlg.setVisible(true);
		// The callback object is named after this thread's hash code, so each move gets its own
		// channel for progress messages.
		CallbackObject callbackObj = new CallbackObject(String.valueOf(this.hashCode()));
		progressDlg.setCallbackObject(callbackObj);
		// The dialog must already have its callback object before this thread starts, because the
		// callback thread is bound to both.
		new CallbackThread(progressDlg, callbackObj).start();
	}

	public void run() {
		try {
			// The form keeps whether it was opened from the check-in monitor to itself; a move
			// started here is logged as an ordinary one.
			ProxyAppServer.getInstance().getStockRoomMgr().moveStockWithinStockroomProcess(
					progressDlg.getCallbackObject(), fromStockRoomLocationID, moveCompletely, minProductCode,
					maxProductCode, minSizeCode, maxSizeCode, stockGradeType, stockType, stockCustomerRelated,
					stockCustomerOwned, generalStock, stockRelatedCustomerID, toLocationTypeID, toStockRoomLocationID,
					overflowLocation, changeGrade, newQualityGrade, reasonCodeID, testOnly, uniqueItemsIds,
					nonUniqueItems, isFromLocTypeService, isToLocTypeService, false);
		} catch (ProcessCancelledException ex) {
			// cancelled by the user: the dialog tells so
		} catch (Exception ex) {
			progressDlg.dispose();
			ExceptionHandler.handleWithDialog(ex, form.res.getString("msgError"));
		}
	}
}
