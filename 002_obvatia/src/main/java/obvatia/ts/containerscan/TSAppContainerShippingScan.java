/*
 * Starts the container shipping station with ScreenContainerScan as its only screen.
 */
package obvatia.ts.containerscan;

import obvatia.ts.MainApplicationTS1;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Station program that ships containers: a container (cart) is scanned and weighed, the packing notes
 * loaded in it are scanned, and the container is processed.
 */
public class TSAppContainerShippingScan extends MainApplicationTS1 {

	public static void main(String[] args) {
		try {
			// initialize runs before the application is constructed, so it must come first.
			initialize(args);
			TSAppContainerShippingScan tsApp = new TSAppContainerShippingScan();
			tsApp.complete();
			// Screen 0 is the ScreenContainerScan added under that index in the constructor.
			tsApp.showScreen(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Application cannot be started.");
			// When startup fails, the error is printed and shown in a dialog, then the process
			// exits with status 0.
			System.exit(0);
		}
	}

	public TSAppContainerShippingScan() throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppContainerShippingScan_Res");
		setTitle(res.getString("TitleContainerShippingScan"));
		addScreen(new ScreenContainerScan(this), 0);
	}
}
