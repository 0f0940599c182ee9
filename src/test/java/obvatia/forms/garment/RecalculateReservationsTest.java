/*
 * Runs one of the work order status control table's two background threads on an approved order
 * while a second thread calls the progress dialog's endProcess at once. It then checks that the
 * order's grid row carries a reservation time stamp. pollTheEndOf does the shared work for both
 * tests, and row finds an order on the grid by id. The order comes from PickListTest's private
 * approvedOrder helper, whose wearer number argument keeps the two tests' orders apart.
 */
package obvatia.forms.garment;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.JGenerationProgress;

/**
 * Work order status control, Recalculate reservations and Det availability (WorkOrdersStatusControlTable.RecalculateThread,
 * DetermineAvailabilityThread): when the server's process ends, processFinished refreshes the grid, which then shows what
 * the server stored.
 */
class RecalculateReservationsTest {

	/**
	 * The poll reads the end that the server reports before it has committed and answered (as CallbackThread does):
	 * the grid shows the order's reservation time stamp that the recalculation stored.
	 */
	@Test
	void theGridShowsTheRecalculatedOrderWhenTheServerProcessEnds() throws Exception {
		pollTheEndOf("RecalculateThread", 43101L);
	}

	/** As Recalculate, Det availability: the grid shows the order's reservation time stamp that the server stored. */
	@Test
	void theGridShowsTheOrderOfDetAvailabilityWhenTheServerProcessEnds() throws Exception {
		pollTheEndOf("DetermineAvailabilityThread", 43102L);
	}

	/** Runs the screen's thread of the server process on an approved order while the poll reads the process's end at once. */
	private static void pollTheEndOf(String threadClass, long wearerNumber) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		// approvedOrder is a private static helper of another test class, reached by reflection
		// and invoked with a null target.
		Method approvedOrder = Class.forName("obvatia.bl.garment.PickListTest").getDeclaredMethod("approvedOrder", ProxyAppServer.class, long.class);
		approvedOrder.setAccessible(true);
		WorkOrder order = (WorkOrder) approvedOrder.invoke(null, proxy, wearerNumber);
		ABSSettings.getInstance();
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		WorkOrdersStatusControlTable[] table = new WorkOrdersStatusControlTable[1];
		// The screen and its table are built and filled on the event thread, and the table comes
		// out through the one-element array.
		SwingUtilities.invokeAndWait(() -> {
			try {
				JWorkOrderStatusControl screen = new JWorkOrderStatusControl();
				Field allGarments = JWorkOrderStatusControl.class.getDeclaredField("allGarmTable");
				allGarments.setAccessible(true);
				table[0] = (WorkOrdersStatusControlTable) allGarments.get(screen);
				// no main window here to count the rows in its status bar
				table[0].setDisplayCounterInStatusBar(false);
				// the Reservation timestamp column shown
				table[0].getTable().addColumn(new TableColumn(77));
				// the Garments tab of the order's stock room (PickListTest's)
				StockRoom stockRoom = new StockRoom(20501);
				stockRoom.setCode("SR20501");
				table[0].populate(true, true, true, false, false, null, stockRoom, false, false, table[0].getRetrieveDataOption());
			}
			catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		WorkOrder shown = row(table[0], order.getID());
		ArrayList orders = new ArrayList();
		orders.add(shown);
		// newInstance below passes the table and the order list, so the first declared constructor
		// of either thread class must take exactly those two.
		Constructor<?> start = Class.forName("obvatia.forms.garment.WorkOrdersStatusControlTable$" + threadClass).getDeclaredConstructors()[0];
		start.setAccessible(true);
		Thread thread = (Thread) start.newInstance(table[0], orders);
		Field progress = thread.getClass().getDeclaredField("progressDlg");
		progress.setAccessible(true);
		// The thread's own progressDlg is read before start, so the poll calls endProcess on that
		// same dialog.
		JGenerationProgress progressDlg = (JGenerationProgress) progress.get(thread);
		try {
			thread.start();
			// endProcess runs on its own thread right after start, so it reads the process's end
			// while the server is still working, which is the race the test covers.
			Thread poll = new Thread(progressDlg::endProcess);
			poll.start();
			// Waits at most 30 seconds, and join returns quietly on timeout; the empty
			// invokeAndWait then lets queued refreshes of the grid run before the row is read
			// again.
			poll.join(30000);
			SwingUtilities.invokeAndWait(() -> {
			});
			// The row is looked up again because processFinished refreshes the grid, and the time
			// stamp must be set on the object the grid now holds.
			assertNotNull(row(table[0], order.getID()).getReservationTimestamp());
		}
		finally {
			// Joins the worker before the dialog is disposed, so a thread still running after a
			// failed assertion gets up to 30 seconds to end.
			thread.join(30000);
			SwingUtilities.invokeLater(progressDlg::dispose);
		}
	}

	/** The order as the grid holds it. */
	private static WorkOrder row(WorkOrdersStatusControlTable table, long id) {
		for (int i = 0; i < table.getTableModel().getRowCount(); i++) {
			WorkOrder wo = (WorkOrder) table.getTableModel().getObjectAt(i);
			if (wo.getID() == id)
				return wo;
		}
		throw new AssertionError("the order is not on the grid");
	}
}
