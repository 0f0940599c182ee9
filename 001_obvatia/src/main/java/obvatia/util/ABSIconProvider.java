/*
 * Loads images from the class path relative to this class and caches them per path in one shared
 * instance, so each resource is read at most once. getImage goes through getImageIcon, which is
 * synchronized, so concurrent callers share one map under one lock.
 */
package obvatia.util;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/** The icons and images of the programs, read once from the class path (for instance "/obvatia/icons/Ok.gif"). */
public class ABSIconProvider {

	private static final Logger log = Logger.getLogger(ABSIconProvider.class);
	private static final ABSIconProvider instance = new ABSIconProvider();

	private final HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

	private ABSIconProvider() {
	}

	public static ABSIconProvider getInstance() {
		return instance;
	}

	/** The icon of the resource path, or null when the class path does not hold it. */
	public synchronized ImageIcon getImageIcon(String path) {
		// The check uses containsKey rather than testing get for null. A path that was missing is
		// cached as null, so it is not looked up or warned about again.
		if (icons.containsKey(path))
			return icons.get(path);
		// A path starting with a slash is read from the root of the class path; one without it is
		// read relative to the package of this class.
		URL url = ABSIconProvider.class.getResource(path);
		ImageIcon icon = url == null ? null : new ImageIcon(url);
		if (icon == null)
			log.warn("Icon not found: " + path);
		icons.put(path, icon);
		return icon;
	}

	/** The image of the resource path, or null when the class path does not hold it. */
	public Image getImage(String path) {
		ImageIcon icon = getImageIcon(path);
		return icon == null ? null : icon.getImage();
	}
}
