/*
 * Static helpers that open the desktop mail program through java.awt.Desktop with a mailto URI.
 * Both first check that the platform supports the mail action, and they only write to the log when
 * it does not. Any other failure goes to ExceptionHandler. The three-argument form adds a query of
 * subject and body, each one only when it is not empty, joined by &.
 */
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
				// The address is trimmed, so surrounding spaces never reach the URI.
				Desktop.getDesktop().mail(new URI("mailto", address.trim(), null));
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * Opens a new mail to the address with the subject and the body.
	 */
	public static void launchDefaultMail(String address, String subject, String body) {
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				ExceptionHandler.addToLog("No mail program to open for " + address);
				return;
			}
			StringBuilder query = new StringBuilder();
			if (subject != null && subject.length() > 0) {
				query.append("subject=").append(subject);
			}
			if (body != null && body.length() > 0) {
				query.append(query.length() > 0 ? "&" : "").append("body=").append(body);
			}
			// The three-argument URI constructor quotes characters that are not legal in a URI, so
			// spaces in the subject or body get encoded. For example, address a@b with subject Hi
			// and no body gives the scheme-specific part a@b?subject=Hi, and a null address gives
			// just the query.
			Desktop.getDesktop().mail(new URI("mailto", (address == null ? "" : address.trim()) + (query.length() > 0 ? "?" + query : ""), null));
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
