/*
 * Holds a language record with its code, description, legacy code and flags, and derives a
 * java.util.Locale from the code.
 */
package obvatia.bl.customer;

import java.util.Locale;
import obvatia.bl.PersistentObject;

public class Language extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Also the source of getLocale, so its form, such as "de_DE", "de-DE" or "de", decides the
	 * locale.
	 */
	private String code;
	private boolean translateDescription;
	private String description;
	private String legacyLanguageCode;
	private boolean useForSystemUser;
	/**
	 * Not reset by fillDefaultValues, so it stays null on a language filled that way.
	 */
	private String regularExpressionAlphaNumeric;

	public Language()
	{
	}

	public Language(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public boolean isTranslateDescription()
	{
		return translateDescription;
	}

	public void setTranslateDescription(boolean translateDescription)
	{
		this.translateDescription = translateDescription;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getLegacyLanguageCode()
	{
		return legacyLanguageCode;
	}

	public void setLegacyLanguageCode(String legacyLanguageCode)
	{
		this.legacyLanguageCode = legacyLanguageCode;
	}

	public boolean isUseForSystemUser()
	{
		return useForSystemUser;
	}

	public void setUseForSystemUser(boolean useForSystemUser)
	{
		this.useForSystemUser = useForSystemUser;
	}

	public String getRegularExpressionAlphaNumeric()
	{
		return regularExpressionAlphaNumeric;
	}

	public void setRegularExpressionAlphaNumeric(String regularExpressionAlphaNumeric)
	{
		this.regularExpressionAlphaNumeric = regularExpressionAlphaNumeric;
	}

	/**
	 * Empty texts instead of nulls, for a language that is stored before it is filled in.
	 */
	public void fillDefaultValues()
	{
		code = "";
		description = "";
		legacyLanguageCode = "";
		translateDescription = false;
		useForSystemUser = false;
	}

	/**
	 * The locale of the code: "DE_DE" is German in Germany, "EN" English.
	 */
	public Locale getLocale()
	{
		// A null or blank code falls back to the JVM default locale instead of failing.
		if (code == null || code.trim().length() == 0)
			return Locale.getDefault();
		// Splits on underscore or hyphen and uses at most the first two parts, lower-casing the
		// language and upper-casing the country: "en-us" gives en_US, "DE_DE_X" gives de_DE, "fr"
		// gives fr.
		String[] parts = code.trim().split("[_-]");
		if (parts.length >= 2)
			return new Locale(parts[0].toLowerCase(), parts[1].toUpperCase());
		return new Locale(parts[0].toLowerCase());
	}
}
