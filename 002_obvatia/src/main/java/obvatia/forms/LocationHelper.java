/*
 * Opens the system browser on a public map search for a free-text query, and only logs when no
 * browser can be driven.
 */
package obvatia.forms;

import obvatia.util.ExceptionHandler;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Shows an address (or "latitude,longitude") on a map in the browser.
 */
public class LocationHelper {

	private static final String MAP_SEARCH_URL = "https://www.openstreetmap.org/search?query=";

	private LocationHelper() {
	}

	public static void locateByAddress(String address) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// UTF-8 URL encoding keeps spaces and commas valid in the query; for example,
				// "48.2,16.3" becomes "48.2%2C16.3".
				Desktop.getDesktop().browse(new URI(MAP_SEARCH_URL + URLEncoder.encode(address, "UTF-8")));
			} else {
				ExceptionHandler.addToLog("No browser to show " + address);
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}
}
