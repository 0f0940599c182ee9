package obvatia.forms;

import obvatia.util.ExceptionHandler;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens the default mail program of the system with a new mail to an address.
 */
public class EmailHelper {

	private EmailHelper() {
	}

	/**
	 * Opens a new mail to the address (an empty mail when the address is empty).
	 */
	public static void launchDefaultMail(String address) {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				ExceptionHandler.addToLog("No mail program to open for " + address);
				return;
			}
			if (address == null || address.trim().length() == 0) {
				Desktop.getDesktop().mail();
			} else {
				Desktop.getDesktop().mail(new URI("mailto", address.trim(), null));
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
