/*
 * Lets an entity with a code and a description be shown by its code and by its text in a chosen
 * language.
 */
package obvatia.bl;

import obvatia.bl.customer.Language;

/**
 * An entity shown by its code and its description in the user's language (a row of
 * JABSAvailableOptions).
 */
public interface IPOCodeMLDescription
{
	public String getCode();

	public DescriptionObject getDescription(Language language);
}
