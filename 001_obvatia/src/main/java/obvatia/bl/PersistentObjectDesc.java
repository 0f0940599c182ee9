/*
 * Keeps an entity's texts per language in a list that addDescription holds to one entry per
 * language ID, by looking up the language before adding. The setAllDescriptions overloads replace
 * the whole list as given, turn null into an empty list and do not remove duplicates. Lookup and
 * replacement both go through getDescription(Language), so they share the same matching rule.
 */
package obvatia.bl;

import obvatia.bl.customer.Language;

import java.util.ArrayList;

/**
 * An entity that carries a description per language (the rows of its _DESC table), beside the
 * description of its own row.
 */
public class PersistentObjectDesc extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();
	/** The description of the entity's own row (the one not bound to a language). */
	private String description;

	public PersistentObjectDesc()
	{
	}

	public PersistentObjectDesc(long id)
	{
		super(id);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getAllDescriptions()
	{
		return allDescriptions;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setAllDescriptions(ArrayList allDescriptions)
	{
		// An ArrayList passed in is kept, not copied, so later changes to it show here. Null
		// becomes an empty list, so getDescription never meets a null list.
		this.allDescriptions = (allDescriptions == null) ? new ArrayList<DescriptionObject>() : allDescriptions;
	}

	/** As setAllDescriptions(ArrayList), with the descriptions of any list (copied). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setAllDescriptions(java.util.List allDescriptions)
	{
		// Unlike the ArrayList overload, this one copies any list into a new ArrayList before
		// keeping it.
		setAllDescriptions(allDescriptions == null ? null : new ArrayList(allDescriptions));
	}

	/**
	 * Keeps the description given for the language as the only one (made for display: never
	 * stored).
	 */
	public void setAllDescriptions(Language language, String description)
	{
		ArrayList<DescriptionObject> descriptions = new ArrayList<DescriptionObject>();
		descriptions.add(new DescriptionObject('X', language, description));
		setAllDescriptions(descriptions);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The description in the given language, or null when there is none.
	 */
	public DescriptionObject getDescription(Language language)
	{
		// Matching is by language ID, so a different Language instance with the same ID finds the
		// entry; entries without a language are skipped.
		if (language == null)
			return null;
		for (DescriptionObject d : allDescriptions)
		{
			if (d.getLanguage() != null && d.getLanguage().getID() == language.getID())
				return d;
		}
		return null;
	}

	/**
	 * Adds the description, replacing the one of the same language.
	 */
	public void addDescription(DescriptionObject description)
	{
		if (description == null)
			return;
		// A description without a language is never matched here, so each such description is
		// simply added, one more every time.
		DescriptionObject old = getDescription(description.getLanguage());
		if (old != null)
			allDescriptions.remove(old);
		allDescriptions.add(description);
	}
}
