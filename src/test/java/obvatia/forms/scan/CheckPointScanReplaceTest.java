package obvatia.forms.scan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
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
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ScanEvent;

/** Checkpoint scan (CheckPointScanForm): the Replace button of a scanned garment. */
class CheckPointScanReplaceTest {

	/** A garment without a replacement work order, scanned: Replace is offered. */
	@Test
	void aScannedGarmentWithoutReplacementOffersReplace() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen needs a display");
		CheckPointScanForm form = scanned(12512);
		assertTrue(replace(form).isEnabled());
	}

	/** The checkpoint scan screen, shown, with the garment (of the Return to stock tests' wearer line) scanned. */
	private static CheckPointScanForm scanned(long id) throws Exception {
		ProxyAppServer proxy = RunningServer.admin();
		try (Connection con = RunningServer.database(); Statement st = con.createStatement()) {
			Method garment = ReturnToStockProgressTest.class.getDeclaredMethod("garment", Statement.class, long.class);
			garment.setAccessible(true);
			garment.invoke(null, st, id);
		}
		obvatia.swing.ABSSettings.getInstance();
		obvatia.swing.ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		obvatia.swing.ABSSettings.setWorkstationSettings((obvatia.bl.applicationaccess.Workstation) proxy.getApplicationAccessMgr().genericLoad(1,
				obvatia.bl.applicationaccess.Workstation.class));
		CheckPointScanForm[] form = new CheckPointScanForm[1];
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
				throw new IllegalStateException(e);
			}
		});
		form[0].scanPerformed(new ScanEvent("00000" + id, true, ""));
		scanEnded(form[0]);
		return form[0];
	}

	private static JButton replace(CheckPointScanForm form) throws Exception {
		Field replace = CheckPointScanForm.class.getDeclaredField("btnReplace");
		replace.setAccessible(true);
		return (JButton) replace.get(form);
	}

	/** The scan's buttons are set when its message time has passed (the screen's timer, then scanEnd). */
	private static void scanEnded(CheckPointScanForm form) throws Exception {
		Field timer = obvatia.scan.JGenericScanPanel.class.getDeclaredField("timer");
		timer.setAccessible(true);
		Thread.sleep(200);
		for (int i = 0; i < 100 && ((javax.swing.Timer) timer.get(form)).isRunning(); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
