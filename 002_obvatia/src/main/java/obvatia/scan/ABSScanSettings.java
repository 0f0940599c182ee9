/*
 * Holds static-only settings for the scan screens. These are fixed colours, fonts and sizes, plus
 * a list of unique ID configurations that is fetched from the application server on first use and
 * then cached for the life of the class. getGenerationConfiguration takes that list and picks the
 * configuration that generates ID codes.
 */
package obvatia.scan;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Colours, fonts and sizes of the scan screens, and the unique ID configurations the scans are checked
 * against (read once from the server).
 */
public class ABSScanSettings {

	public static final Color COLOR_OK = new Color(0, 153, 0);
	public static final Color COLOR_ERROR = new Color(204, 0, 0);
	public static final Color COLOR_FOREGROUND = Color.black;
	public static final Color COLOR_ISSUE_0 = new Color(255, 255, 153);

	public static final Font IDCODE_FONT = new Font("Dialog", Font.BOLD, 20);
	public static final Font MESSAGE_FONT = new Font("Dialog", Font.BOLD, 16);
	public static final Font BUTTON_FONT = new Font("Dialog", Font.BOLD, 12);
	public static final Font COM_LABEL_FONT = new Font("Dialog", Font.PLAIN, 11);
	public static final Font OPTIONPANE_FONT = new Font("Dialog", Font.BOLD, 16);

	public static final Dimension IDCODE_DIMENSION = new Dimension(250, 30);
	public static final Dimension IDCODE_DIMENSION_1 = new Dimension(180, 30);
	public static final Dimension TODO_DIMENSION = new Dimension(120, 30);

	/**
	 * Stays null until the first successful load. A failed load leaves it null, so the next call
	 * tries again.
	 */
	private static ArrayList uniqueIdConfigurations;

	/**
	 * Private, so the class is used only through its static members.
	 */
	private ABSScanSettings() {
	}

	/**
	 * The unique ID configurations (read from the server the first time).
	 */
	public static synchronized ArrayList getUniqueIdConfigurations() {
		// The method is synchronized, so concurrent first calls load the list only once.
		if (uniqueIdConfigurations == null) {
			try {
				uniqueIdConfigurations = ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(new SelectionCriteria(),
						UniqueIdConfiguration.class);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
				// On failure the error is handled and the caller gets an empty list. That list is
				// not cached.
				return new ArrayList();
			}
		}
		return uniqueIdConfigurations;
	}

	/**
	 * The configuration new ID codes are generated with: the first that generates codes, null if none.
	 */
	public static UniqueIdConfiguration getGenerationConfiguration(ArrayList configurations) {
		if (configurations == null) {
			return null;
		}
		// The first configuration in list order with generation on wins, even if later ones also
		// generate.
		for (Iterator it = configurations.iterator(); it.hasNext();) {
			UniqueIdConfiguration c = (UniqueIdConfiguration) it.next();
			if (c.isGenerateIDCodes()) {
				return c;
			}
		}
		return null;
	}
}
