/*
 * Builds the mat storage station's outscan dialog under a throwaway owner frame, after loading the
 * workstation and business unit records with ID 1 into the static settings. It then presses F10
 * Close and checks that the dialog is disposed. A recursive search finds the button by its text
 * anywhere in the content pane.
 */
package obvatia.ts.mat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import obvatia.bl.RunningServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSSettings;

/** The mat storage station's Outscan from storage window (OutscanDialog). */
class OutscanDialogTest {

	/**
	 * Searches nested containers depth first and returns the first JScanButton whose text equals
	 * text exactly, or null when none matches.
	 */
	private static JScanButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof JScanButton && text.equals(((JScanButton) c).getText()))
				return (JScanButton) c;
			if (c instanceof Container) {
				JScanButton found = button((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	void f10CloseClosesTheWindow() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		ProxyAppServer proxy = RunningServer.admin();
		// the settings and the workstation that the station reads at its start
		ABSSettings.getInstance();
		ABSSettings.setWorkstationSettings((Workstation) proxy.getApplicationAccessMgr().genericLoad(1, Workstation.class));
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) proxy.getPlantMgr().genericLoad(1, BusinessUnit.class));
		JFrame owner = new JFrame();
		try {
			OutscanDialog dialog = new OutscanDialog(owner, null, 1);
			assertTrue(dialog.isDisplayable());
			// If no button has exactly this text, button returns null and doClick throws a
			// NullPointerException, which fails the test.
			button(dialog.getContentPane(), "F10 Close").doClick();
			assertFalse(dialog.isDisplayable());
		} finally {
			// Disposing the owner in finally releases the frame even when an assertion fails.
			owner.dispose();
		}
	}
}
