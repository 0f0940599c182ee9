/*
 * Checks that the grid panel's Duplicate button calls openDialogFromExistingRow with mode 4. An
 * anonymous panel with only that button records the mode it receives in a one-element array. A
 * captured local must be effectively final, so the array is used instead of a plain int.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The grid's Duplicate opens the selected row as the screens expect it (openDialogFromExistingRow with mode 4): the product
 * list per customer hands the row's line there to the window, which loads it for the copy.
 */
class DuplicateButtonTest {

	@Test
	void duplicateOpensTheSelectedRowInModeFour() {
		ABSSettings.getInstance();
		final int[] opened = { 0 };
		JABSTablePanel panel = new JABSTablePanel(false, JABSTablePanel.BTN_DUPLICATE) {
			@Override
			protected obvatia.swing.table.IABSTableModel initTableModel() {
				return new obvatia.swing.table.ABSCodeDescriptionTableModel();
			}

			@Override
			protected DataEntryFormIC createDataEntryDialog() {
				return null;
			}

			@Override
			protected void openDialogFromExistingRow(int mode) {
				opened[0] = mode;
			}
		};
		// The button is enabled by hand, because doClick on a disabled button fires no action.
		panel.getButtonForOption(JABSTablePanel.BTN_DUPLICATE).setEnabled(true);
		panel.getButtonForOption(JABSTablePanel.BTN_DUPLICATE).doClick();
		assertEquals(4, opened[0]);
	}
}
