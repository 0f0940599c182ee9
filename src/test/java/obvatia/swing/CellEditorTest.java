/*
 * Checks that the number and real cell editors replace a cell's value with what is typed, whether
 * editing began with a click or with typing. table() builds a one-row grid with a text column and
 * a value column, and sets the editor on column 1. clickAndType replays the calls the grid makes
 * on a mouse press: isCellEditable, prepareEditor, then shouldSelectCell. It then types, stops the
 * edit and returns the editor's value. Each test builds its own grid and editor, so no state is
 * shared.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

import org.junit.jupiter.api.Test;

import obvatia.swing.table.NumberCellEditor;
import obvatia.swing.table.RealCellEditor;

/** The grids' number editors: typing into a cell replaces its value, however its editing started. */
class CellEditorTest {

	/** a count grid as the soil count entry's: a quantity column with a number editor */
	private static JABSTable table(Object value, TableCellEditor editor) {
		ABSSettings.getInstance();
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "Towel", value } }, new Object[] { "Product", "Qty" }) {
			@Override
			public Class<?> getColumnClass(int column) {
				// The value column's class follows the value passed in. An Integer 0 gives an
				// Integer column for the number editor, and a Double 0 gives a Double column for
				// the real editor.
				return column == 0 ? String.class : value.getClass();
			}
		};
		JABSTable table = new JABSTable(model);
		table.setCellEditor(1, editor);
		return table;
	}

	private static MouseEvent press(JABSTable table, int clicks) {
		// This is a left-button press at (5,5). Its click count is what isCellEditable compares
		// with the editor's count of clicks needed to start.
		return new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, clicks, false, MouseEvent.BUTTON1);
	}

	/**
	 * Edits the quantity as a click does: the table prepares the editor, the press goes on to the field
	 * (the caret lands left of the value), then the table asks the editor whether to select the cell.
	 */
	private static Object clickAndType(JABSTable table, TableCellEditor editor, int clicks, String typed) {
		MouseEvent e = press(table, clicks);
		assertTrue(editor.isCellEditable(e));
		JTextField field = (JTextField) table.prepareEditor(editor, 0, 1);
		// The caret goes to 0 with no selection. Unless shouldSelectCell selects the text, typing
		// "7" here would land in front of the "0" and give "70" instead of 7.
		field.setCaretPosition(0);
		editor.shouldSelectCell(e);
		field.replaceSelection(typed);
		// stopCellEditing must return true, meaning the typed text was accepted. Only then is
		// getCellEditorValue read.
		assertTrue(editor.stopCellEditing());
		return editor.getCellEditorValue();
	}

	@Test
	void aNumberTypedIntoACountCellReplacesTheZeroThere() {
		NumberCellEditor editor = NumberCellEditor.createNumberCellEditor(7, false, null, 999999L, true);
		JABSTable table = table(Integer.valueOf(0), editor);
		// Trace: the cell holds 0, a double click starts editing, and "7" replaces the selected
		// "0", so the editor returns Integer 7.
		assertEquals(Integer.valueOf(7), clickAndType(table, editor, 2, "7"));

		// started by typing: the table selects the value as it prepares the editor
		JTextField field = (JTextField) table.prepareEditor(editor, 0, 1);
		// stopCellEditing is not called here; the value is read from the editor while the edit is
		// still open.
		field.replaceSelection("12");
		assertEquals(Integer.valueOf(12), editor.getCellEditorValue());
	}

	@Test
	void aNumberCellStartsEditingOnADoubleClickUnlessTheScreenAsksForOne() {
		// a single click selects the cell (the screens set one click where they want it, as the delivery note lines do)
		NumberCellEditor editor = NumberCellEditor.createNumberCellEditor(5, true);
		JABSTable table = table(Integer.valueOf(0), editor);
		// A one-click press is refused until setClickCountToStart(1) below lowers the count this
		// editor needs.
		assertFalse(editor.isCellEditable(press(table, 1)));
		editor.setClickCountToStart(1);
		assertEquals(Integer.valueOf(3), clickAndType(table, editor, 1, "3"));
	}

	@Test
	void anAmountTypedIntoARealCellReplacesTheAmountThere() {
		RealCellEditor editor = RealCellEditor.createRealCellEditor(5, 2);
		JABSTable table = table(Double.valueOf(0), editor);
		// The real editor starts on one click as built. The typed 4 comes back as Double 4.0,
		// replacing the 0.0 in the cell.
		assertEquals(Double.valueOf(4), clickAndType(table, editor, 1, "4"));
	}
}
