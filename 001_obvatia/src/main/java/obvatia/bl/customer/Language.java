package obvatia.bl.customer;

import java.util.Locale;
import obvatia.bl.PersistentObject;

public class Language extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private boolean translateDescription;
	private String description;
	private String legacyLanguageCode;
	private boolean useForSystemUser;
	private Locale locale;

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

	public Locale getLocale()
	{
		return locale;
	}
}
