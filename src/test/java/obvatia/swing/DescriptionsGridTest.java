/*
 * Checks JABSDescriptionsGrid, the grid of one description per language. It checks that a short
 * grid and a long grid keep the same language at each index even when rows are left empty. It also
 * checks that a stored description shows its language's name, and how the columns are headed. The
 * tests set the current and configured languages on ABSSettings and restore both in a finally
 * block, so other tests find the settings as before.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;

/**
 * The product screen's Foreign descriptions tab (JProduct.mapScreenToObject) pairs the rows of its short and long
 * descriptions grids by index: the i-th rows must be of the same language, also where one of the two is left empty.
 */
class DescriptionsGridTest {

	/**
	 * The language gets a name because the grid's first column shows that name, as the
	 * stored-description test asserts.
	 */
	private static Language language(long id, String description) {
		Language language = new Language(id);
		language.setDescription(description);
		return language;
	}

	@Test
	void theShortAndLongGridsPairRowByRowByLanguage() {
		ABSSettings.getInstance();
		Language current = ABSSettings.getCurrentLanguage();
		java.util.Collection configured = ABSSettings.getAllConfiguredLanguages();
		Language en = language(1, "English"), nl = language(2, "Nederlands"), de = language(3, "Deutsch");
		ABSSettings.setCurrentLanguage(en);
		ArrayList languages = new ArrayList();
		languages.add(en);
		languages.add(nl);
		languages.add(de);
		ABSSettings.setAllConfiguredLanguagesForMenu(languages);
		try {
			JABSDescriptionsGrid shortGrid = new JABSDescriptionsGrid();
			JABSDescriptionsGrid longGrid = new JABSDescriptionsGrid();
			// as typed: a DE short description (NL left empty), an NL long description (DE left empty)
			shortGrid.getTable().getModel().setValueAt("Laken", 1, 1);
			longGrid.getTable().getModel().setValueAt("Laken lang", 0, 1);

			DescriptionObject[] descriptions = shortGrid.getDescriptionVector();
			DescriptionObject[] longDescriptions = longGrid.getDescriptionVector();
			// Equal lengths are checked first, so the loop compares every pair of rows and runs
			// past neither array.
			assertEquals(descriptions.length, longDescriptions.length);
			for (int i = 0; i < descriptions.length; i++)
				assertEquals(descriptions[i].getLanguage(), longDescriptions[i].getLanguage());
		} finally {
			ABSSettings.setCurrentLanguage(current);
			ABSSettings.setAllConfiguredLanguagesForMenu(configured);
		}
	}

	/** A description read back from the database (its language by ID only) shows under its language's name. */
	@Test
	void aStoredDescriptionShowsItsLanguage() {
		ABSSettings.getInstance();
		Language current = ABSSettings.getCurrentLanguage();
		java.util.Collection configured = ABSSettings.getAllConfiguredLanguages();
		ABSSettings.setCurrentLanguage(language(1, "English"));
		ArrayList languages = new ArrayList();
		languages.add(ABSSettings.getCurrentLanguage());
		languages.add(language(2, "Nederlands"));
		ABSSettings.setAllConfiguredLanguagesForMenu(languages);
		try {
			JABSDescriptionsGrid grid = new JABSDescriptionsGrid();
			ArrayList stored = new ArrayList();
			// The stored description's language carries only ID 2 and no name. The name
			// "Nederlands" can come only from the configured language with that ID.
			stored.add(new DescriptionObject(' ', new Language(2), "Laken"));
			grid.setAllDescriptions(stored);
			assertEquals("Nederlands", grid.getTable().getModel().getValueAt(0, 0));
			assertEquals("Laken", grid.getTable().getModel().getValueAt(0, 1));
		} finally {
			ABSSettings.setCurrentLanguage(current);
			ABSSettings.setAllConfiguredLanguagesForMenu(configured);
		}
	}

	/** The grid's columns are headed by their names, not A and B. */
	@Test
	void theColumnsAreNamed() {
		ABSSettings.getInstance();
		JABSDescriptionsGrid grid = new JABSDescriptionsGrid();
		// The headings are the names "Language" and "Description" rather than column letters.
		assertEquals("Language", grid.getTable().getColumnName(0));
		assertEquals("Description", grid.getTable().getColumnName(1));
	}
}
