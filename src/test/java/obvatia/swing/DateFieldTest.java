/*
 * Checks how JABSDateField reads a date typed over the one it shows. Before each test the default
 * locale is set to US, so dates show as month/day/year. field() builds a field holding 2026-12-13
 * with its caret at a given position. backspaceAndType deletes everything before the caret, types
 * at the start and fires the field's action as Enter does. The saved locale is restored after each
 * test, because Locale.setDefault changes it for the whole JVM.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The date field: a date typed over the one shown is read as the year the field then shows. */
class DateFieldTest {

	/**
	 * The default locale in force before the test, put back by restoreLocale.
	 */
	private Locale locale;

	@BeforeEach
	void usLocale() {
		this.locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterEach
	void restoreLocale() {
		Locale.setDefault(this.locale);
	}

	/** a field holding 12/13/2026, the caret put at the position given as a click does */
	private static JABSDateField field(int caret) {
		JABSDateField field = new JABSDateField();
		field.setDate(java.sql.Date.valueOf("2026-12-13"));
		field.setCaretPosition(caret);
		return field;
	}

	/** backspaces everything left of the caret, types the text and presses Enter */
	private static void backspaceAndType(JABSDateField field, String typed) throws Exception {
		// Removes characters 0 up to the caret. With the caret at 10 in "12/13/2026" that is the
		// whole text; with the caret at 8 the "26" at the end stays.
		field.getDocument().remove(0, field.getCaretPosition());
		field.setCaretPosition(0);
		field.replaceSelection(typed);
		field.postActionEvent();
	}

	@Test
	void aDateTypedOverTheDateShownIsReadInTheYearTheFieldShows() throws Exception {
		JABSDateField field = field(10);
		assertEquals("12/13/2026", field.getText());
		backspaceAndType(field, "12/21/26");
		assertEquals(java.sql.Date.valueOf("2026-12-21"), field.getSQLDate());
		assertEquals("12/21/2026", field.getText());

		// a click inside the year leaves its last digits behind the typed date: the year read shows
		field = field(8);
		backspaceAndType(field, "12/21/26");
		// Trace: caret 8 leaves "26", so after typing the text reads "12/21/2626" and the field
		// takes year 2626.
		assertEquals(java.sql.Date.valueOf("2626-12-21"), field.getSQLDate());
		assertEquals("12/21/2626", field.getText());

		// a text that is no date puts the last date back
		field = field(10);
		// There is no 41st day, so the field keeps 2026-12-13 and shows it again.
		backspaceAndType(field, "12/41/26");
		assertEquals(java.sql.Date.valueOf("2026-12-13"), field.getSQLDate());
		assertEquals("12/13/2026", field.getText());
	}

	/** Enter or leaving the field on the date shown, untouched, is no change of the screen's record. */
	@Test
	void aDateReadBackAsShownIsNoChangeOfTheScreensRecord() {
		JABSPresentationObject screen = new JABSPresentationObject();
		JABSDateField field = field(10);
		// The screen watches the components added to it for changes to its record.
		screen.addComponent(field);
		// Enter is fired with no edit at all, on the date exactly as shown.
		field.postActionEvent();
		assertFalse(screen.isSomethingChanged());
	}
}
