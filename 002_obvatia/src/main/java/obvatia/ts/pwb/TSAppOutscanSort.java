/*
 * Starts the outscan sort program: main prepares the program from its arguments, builds the frame
 * with its four screens and shows the batch selection first. The constructor sets the title and
 * initializes PWBSettings with the outscan dialog type before any screen is created. It then
 * registers each screen under its number.
 */
package obvatia.ts.pwb;

import obvatia.ts.MainApplicationTS1;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

/**
 * Station program that sorts batches out: a batch is chosen on the batch selection (screen 6), its items
 * are scanned out to their client delivery notes on the outscan screen (screen 0, in the scan mode chosen
 * with the batch), items without an ID code are counted on the count screen (screen 3), and the batch is
 * ended through the quit batch dialog, which returns to the batch selection. Screen 2 is the client
 * selection used by both.
 */
public class TSAppOutscanSort extends MainApplicationTS1 {

	private static final long serialVersionUID = 1L;

	/** The scan dialog type of outscan (flags shown and sounds). */
	public static final int DIALOG_OUTSCAN = 20;

	public static final int SCREEN_OUTSCAN = 0;
	public static final int SCREEN_SELECT_CLIENT = 2;
	/**
	 * Takes the number ActionCount uses for its count screen, so both refer to the same screen.
	 */
	public static final int SCREEN_COUNT = ActionCount.SCREEN_COUNT;
	public static final int SCREEN_SELECT_BATCH = 6;

	public static void main(String[] args) {
		try {
			// initialize runs before the constructor, and complete runs after all screens are
			// added and before the first one is shown.
			initialize(args);
			TSAppOutscanSort tsApp = new TSAppOutscanSort();
			tsApp.complete();
			tsApp.showScreen(SCREEN_SELECT_BATCH);
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Application cannot be started.");
			// Any failure during start-up is printed, shown in a dialog and ends the program with
			// exit code 0.
			System.exit(0);
		}
	}

	public TSAppOutscanSort() throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");
		setTitle(res.getString("Outscan_Sort_Batches"));

		PWBSettings.initialize(DIALOG_OUTSCAN);

		// The batch selection is given the outscan and count screen numbers it can move on to.
		addScreen(new ScreenSelectBatch(SCREEN_OUTSCAN, SCREEN_COUNT), SCREEN_SELECT_BATCH);
		addScreen(new ScreenOutscan(ScreenOutscan.MODE_OUTSCANSORT, this), SCREEN_OUTSCAN);
		addScreen(new CountProductsScreen(ActionQuit.hasPaterNoster()), SCREEN_COUNT);
		addScreen(new ScreenSelectClient(), SCREEN_SELECT_CLIENT);
	}
}
