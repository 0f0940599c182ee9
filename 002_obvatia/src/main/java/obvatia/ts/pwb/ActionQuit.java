/*
 * F10 action that ends the batch of the scan panel. It opens the quit batch dialog with the panel
 * and with whether a paternoster device is configured on the workstation. When no batch is
 * selected, it goes straight to screen 6.
 */
package obvatia.ts.pwb;

import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.swing.ABSSettings;
import obvatia.ts.ActionTS;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ends the batch of the scan screen: the quit batch dialog.
 */
public class ActionQuit extends ActionTS {

	private PWBGenericScanPanel screen;

	public ActionQuit(PWBGenericScanPanel screen, String description) {
		super(description, KeyEvent.VK_F10, "/obvatia/ts/icons/Cancel.gif");
		this.screen = screen;
	}

	public void actionPerformed(ActionEvent e) {
		// Without a batch there is nothing to quit, so the frame just moves on to screen 6.
		if (PWBSettings.batch == null) {
			screen.getTSParent().showScreen(6);
			return;
		}
		// The scan panel fills the third argument and the count screen slot stays null;
		// CountProductsScreen calls the dialog the other way round.
		QuitBatchDialog dlg = new QuitBatchDialog(screen.getTSParent(), null, screen, hasPaterNoster());
		dlg.setVisible(true);
	}

	/**
	 * @return whether a paternoster (serial device SRT of brand PNTechnico) is attached to the workstation
	 */
	static boolean hasPaterNoster() {
		// The workstation's serial port settings are searched for the device. A null list counts
		// as no paternoster.
		ArrayList comportConfigurations = ABSSettings.getWorkstationSettings().getComportConfigurations();
		if (comportConfigurations == null) {
			return false;
		}
		for (Iterator it = comportConfigurations.iterator(); it.hasNext();) {
			ComportConfiguration cc = (ComportConfiguration) it.next();
			// Both the device type and the brand must match. The first match ends the search.
			if ("SRT".equals(cc.getSerialDevice().getDevicetype()) && "PNTechnico".equals(cc.getSerialDevice().getBrandtype())) {
				return true;
			}
		}
		return false;
	}
}
