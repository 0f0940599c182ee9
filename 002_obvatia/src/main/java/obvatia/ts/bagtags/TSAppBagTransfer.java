/*
 * Entry point of the bag transfer station: main initializes the program, builds the frame, shows
 * it through complete and then opens screen 0.
 */
package obvatia.ts.bagtags;

import obvatia.bl.scan.BagTagScanInfo;
import obvatia.ts.MainApplicationTS1;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Station program that confirms the transfer of bags: each bag tag scanned is confirmed for the delivery
 * date chosen, and the consignment notes made are printed (or e-mailed).
 */
public class TSAppBagTransfer extends MainApplicationTS1 {

	/** the bag tag scanned last */
	public static BagTagScanInfo bagTagScanInfo;

	public static void main(String[] args) {
		try {
			initialize(args);
			TSAppBagTransfer tsApp = new TSAppBagTransfer();
			tsApp.complete();
			tsApp.showScreen(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Application cannot be started.");
			System.exit(0);
		}
	}

	public TSAppBagTransfer() throws Exception {
		// The window title comes from the TSAppBagTransfer_Res bundle. The only screen,
		// ScreenConfirmBagTransfer, is added with 0, the same number that main passes to
		// showScreen.
		ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppBagTransfer_Res");
		setTitle(res.getString("TitleBagTransfer"));
		addScreen(new ScreenConfirmBagTransfer(this), 0);
	}
}
