/*
 * Drives the checkpoint scan screen on a real display and reads its private Replace button.
 * scanned inserts a garment through ReturnToStockProgressTest's private fixture methods, reached
 * by reflection, then shows the screen in a frame, scans the garment and waits in scanEnded until
 * the screen has set its buttons. The second test builds the screen's private replace thread by
 * reflection, starts it, and calls endProcess on that thread's progress window from a thread of
 * its own before reading the button again. Each garment id may be passed to scanned only once,
 * because the fixture inserts its rows without looking for them first.
 */
package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ScanEvent;
import obvatia.util.JGenerationProgress;

/**
 * Checkpoint scan, Replace (CheckPointScanForm.startReplace): the replace thread's processFinished scans the garment
 * again, so that the screen shows its replacement work order.
 */
class CheckPointScanReplaceTest {

	/** A garment without a replacement work order, scanned: Replace is offered. */
	@Test
	void aScannedGarmentWithoutReplacementOffersReplace() throws Exception {
		// On a headless machine the assumption aborts the test, so it is reported as skipped
		// rather than failed.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		// The scan code is "00000" plus the id, so 12512 scans as 0000012512, which is the
		// PRIMARYID the fixture writes for that garment.
		CheckPointScanForm form = scanned(12512);
		assertTrue(replace(form).isEnabled());
	}

	/**
	 * processFinished, run when the poll reads the process's end, which the server reports before it has committed and
	 * answered: the garment scanned again has its replacement work order (Replace greyed).
	 */
	@Test
	void aReplacementEndedBeforeTheServerAnsweredShowsTheGarmentWithItsWorkOrder() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		// A one-element array, like the one in scanned, so that the form can be referenced where
		// only effectively final locals are allowed.
		CheckPointScanForm[] form = { scanned(12511) };
		// Loads the garment again from the server after the scan, to build the selection that is
		// handed to the replace thread.
		UniqueItem ui = proxy.getScanMgr().getUniqueItemForReturnToStock("0000012511");
		// selection is private in the other test class, so it is looked up by its parameter types
		// and opened with setAccessible before it is invoked statically.
		Method selection = ReturnToStockProgressTest.class.getDeclaredMethod("selection", UniqueItem.class);
		selection.setAccessible(true);
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		// Takes whichever constructor reflection lists first, so the arguments below must match it
		// in number, order and type; primitives are passed boxed and unboxed by newInstance.
		Constructor<?> replaceThread = Class.forName("obvatia.forms.scan.CheckPointScanForm$ReplaceThread").getDeclaredConstructors()[0];
		replaceThread.setAccessible(true);
		Thread thread = (Thread) replaceThread.newInstance(form[0], selection.invoke(null, ui), 9401L, false, "", today, today, null, 1, false, false, 0,
				false, "", -1L, false, -1L, -1L, new BusinessUnit(1));
		// The progress window is created by the thread itself, so the test reads it from the
		// private field instead of passing one in.
		Field progress = thread.getClass().getDeclaredField("progressDlg");
		progress.setAccessible(true);
		JGenerationProgress progressDlg = (JGenerationProgress) progress.get(thread);
		// The replace thread is started before endProcess is called, so the end can arrive while
		// the thread is still waiting for the server's answer.
		thread.start();
		// the poll reads the end the server reports before its commit and answer (as CallbackThread does)
		Thread poll = new Thread(progressDlg::endProcess);
		poll.start();
		// The wait is bounded at 30 seconds, so an endProcess that hangs lets the test go on to
		// the assertion instead of blocking the run.
		poll.join(30000);
		// The rescan done by processFinished starts the message timer again, so the test has to
		// wait for it before reading the button.
		scanEnded(form[0]);
		try {
			assertFalse(replace(form[0]).isEnabled());
		}
		finally {
			// The window is disposed on the event thread, and from finally, so it closes even when
			// the assertion fails.
			SwingUtilities.invokeLater(progressDlg::dispose);
		}
	}

	/** The checkpoint scan screen, shown, with the garment (of the Return to stock tests' wearer line) scanned. */
	private static CheckPointScanForm scanned(long id) throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		// Statement and connection are closed as soon as the rows are in, before the server is
		// asked to read them.
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			Method garment = ReturnToStockProgressTest.class.getDeclaredMethod("garment", Statement.class, long.class);
			garment.setAccessible(true);
			garment.invoke(null, st, id);
		}
		// getInstance runs before the setters, so the settings object exists when the business
		// unit and workstation (id 1 of each, loaded from the server) are stored in it.
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		CheckPointScanForm[] form = new CheckPointScanForm[1];
		// The form is built and shown on the event thread; invokeAndWait returns only after the
		// frame is visible.
		SwingUtilities.invokeAndWait(() -> {
			try {
				form[0] = new CheckPointScanForm(null);
				// shown, as the scan places its flag window above the screen
				javax.swing.JFrame frame = new javax.swing.JFrame();
				frame.add(form[0]);
				frame.setSize(1000, 700);
				frame.setVisible(true);
			}
			catch (Exception e) {
				// A Runnable cannot throw checked exceptions, so construction failures are
				// rethrown unchecked and reach the test through invokeAndWait.
				throw new IllegalStateException(e);
			}
		});
		// The scan is reported from the test thread.
		form[0].scanPerformed(new ScanEvent("00000" + id, true, ""));
		// The buttons are only set after the message time has passed, so the form is returned only
		// once scanEnded has waited for it.
		scanEnded(form[0]);
		return form[0];
	}

	private static JButton replace(CheckPointScanForm form) throws Exception {
		// btnReplace is private, so it is read by reflection; each call returns the form's current
		// button.
		Field replace = CheckPointScanForm.class.getDeclaredField("btnReplace");
		replace.setAccessible(true);
		return (JButton) replace.get(form);
	}

	/** The scan's buttons are set when its message time has passed (the screen's timer, then scanEnd). */
	private static void scanEnded(CheckPointScanForm form) throws Exception {
		// timer is declared in JGenericScanPanel, the class whose field is looked up, and it is
		// read from the given form.
		Field timer = obvatia.scan.JGenericScanPanel.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// The first pause gives a timer started by the scan time to be running before the loop
		// checks it.
		Thread.sleep(200);
		// Polls at most 100 times at 100 ms, so the wait ends after about 10 seconds even if the
		// timer never stops.
		for (int i = 0; i < 100 && ((javax.swing.Timer) timer.get(form)).isRunning(); i++)
			Thread.sleep(100);
		// An empty task run with invokeAndWait returns only after every event queued before it,
		// including the timer's scanEnd, has been handled.
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
