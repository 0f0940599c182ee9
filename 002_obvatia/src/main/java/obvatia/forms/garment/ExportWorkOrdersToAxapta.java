/*
 * A daemon thread that sends the given work orders to the garment manager's Axapta export while a
 * wait cursor shows on the status control table. On success it queues a grid refresh on the Swing
 * event thread; on failure it shows the error with the msgError text. In both cases the cursor is
 * reset in finally.
 */
package obvatia.forms.garment;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Cursor;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Exports the work orders selected in the work order status control to Axapta, off the event
 * thread; the grid is read again afterwards so the exported flags show.
 */
public class ExportWorkOrdersToAxapta extends Thread {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WorkOrderStatusControl_Res");

	private WorkOrdersStatusControlTable table;
	private ArrayList workOrders;

	public ExportWorkOrdersToAxapta(WorkOrdersStatusControlTable table, ArrayList workOrders) {
		// A daemon thread does not keep the JVM running when the application exits.
		setDaemon(true);
		this.table = table;
		this.workOrders = workOrders;
	}

	@Override
	public void run() {
		try {
			table.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			ProxyAppServer.getInstance().getGarmentMgr().exportWorkOrdersToAxapta(workOrders);
			// The grid is a Swing component, so its refresh is queued on the event thread rather
			// than run here.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					table.actionRefreshGrid();
				}
			});
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, res.getString("msgError"));
		} finally {
			table.setCursor(Cursor.getDefaultCursor());
		}
	}
}
