/*
 * Holds one language's description of an entity together with the store flag inherited from
 * PersistentObject.
 */
package obvatia.bl;

import obvatia.bl.customer.Language;

/**
 * The description of an entity in one language. The flag given at construction tells the
 * description delegate what to do with it on store ('D' deletes it, 'X' marks a description made
 * only for display, which is never stored).
 */
public class DescriptionObject extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Language language;
	private String description;

	/**
	 * Sets no flag and leaves language and description null, for filling through the setters.
	 */
	public DescriptionObject()
	{
	}

	public DescriptionObject(char dbFlag, Language language, String description)
	{
		setDbFlag(dbFlag);
		this.language = language;
		this.description = description;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		// Never returns null, so callers may concatenate or display the result without a null
		// check.
		return (description == null) ? "" : description;
	}
}
