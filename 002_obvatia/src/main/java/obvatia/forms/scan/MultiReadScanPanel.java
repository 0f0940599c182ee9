/*
 * Holds the check for whether this workstation can do a UHF multi-read.
 */
package obvatia.forms.scan;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;

import javax.swing.JPanel;

/**
 * The panel of the multi-read scan in a screen of its own.
 */
public class MultiReadScanPanel extends JPanel {

	/**
	 * Whether the workstation reads by UHF: the plant has the UHFREADER module and a UHF reader
	 * is configured for the workstation.
	 */
	public static boolean existsUHFMultiReader() {
		boolean hasUHFReader = false;
		try {
			hasUHFReader = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "UHFREADER");
		} catch (Exception e) {
			// A failure while checking the module is reported and counts as no module, so the
			// result is false.
			ExceptionHandler.handle(e);
		}
		// The reader configuration is looked up only when the plant has the module.
		return hasUHFReader && ABSSettings.getUhfReaderConfiguration(1) != null;
	}
}
