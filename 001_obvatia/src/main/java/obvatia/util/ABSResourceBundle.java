/*
 * Wraps a ResourceBundle together with its base name and locale so the wrapper can be serialized.
 * The bundle field is transient, and getString loads it again from the name and locale when it is
 * null after deserialization. Both getBundle factories load at once, so a missing bundle fails
 * when it is made and not at the first getString.
 */
package obvatia.util;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of a screen or a part of the program: the bundle X_Res is read from
 * X_Res.properties (and X_Res_de.properties, ... for the languages) in the class path. A
 * bundle keeps only its name and locale when it is serialized and is read again on first use.
 */
public class ABSResourceBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String baseName;
	private final Locale locale;
	/**
	 * Null after deserialization; getString fills it in again before the first lookup.
	 */
	private transient ResourceBundle bundle;

	private ABSResourceBundle(String baseName, Locale locale, ResourceBundle bundle) {
		this.baseName = baseName;
		this.locale = locale;
		this.bundle = bundle;
	}

	/** The bundle in the default locale; throws MissingResourceException when it does not exist. */
	public static ABSResourceBundle getBundle(String baseName) {
		return getBundle(baseName, Locale.getDefault());
	}

	/** The bundle in the given locale; throws MissingResourceException when it does not exist. */
	public static ABSResourceBundle getBundle(String baseName, Locale locale) {
		// A null locale falls back to the default, and that resolved locale is the one stored, so
		// a later reload uses the same language.
		Locale l = locale == null ? Locale.getDefault() : locale;
		return new ABSResourceBundle(baseName, l, load(baseName, l));
	}

	private static ResourceBundle load(String baseName, Locale locale) {
		// The thread's context class loader is tried first, so bundles visible only to that loader
		// are found. Without one, the loader of this class is used.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null)
			cl = ABSResourceBundle.class.getClassLoader();
		return ResourceBundle.getBundle(baseName, locale, cl);
	}

	/** The text of the key; throws MissingResourceException when the bundle does not hold it. */
	public String getString(String key) {
		// After deserialization the bundle is loaded on the first lookup, so a bundle that is
		// missing by then fails here with MissingResourceException.
		if (bundle == null)
			bundle = load(baseName, locale);
		return bundle.getString(key);
	}
}
