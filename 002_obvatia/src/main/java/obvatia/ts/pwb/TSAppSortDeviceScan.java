/*
 * Starts the sort device program: main prepares it from its arguments, builds the frame and shows
 * screen 0 first. The constructor only sets the title and registers the three screens under their
 * numbers.
 */
package obvatia.ts.pwb;

import obvatia.ts.MainApplicationTS1;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Station program of the sort device: the items of the current sort session are scanned to their
 * locations (screen 0); a new session is started on screen 13, and the client of a new label is chosen
 * on screen 2.
 */
public class TSAppSortDeviceScan extends MainApplicationTS1 {

	public static void main(String[] args) {
		try {
			initialize(args);
			TSAppSortDeviceScan tsApp = new TSAppSortDeviceScan();
			tsApp.complete();
			tsApp.showScreen(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Application cannot be started.");
			// A start-up failure is printed, shown in a dialog and ends the program.
			System.exit(0);
		}
	}

	public TSAppSortDeviceScan() throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");
		setTitle(res.getString("TitleSortDeviceScan"));
		addScreen(new ScreenSortDeviceScan(), 0);
		addScreen(new ScreenSelectClient(), 2);
		addScreen(new ScreenSortDeviceScanNewSession(), 13);
	}
}
