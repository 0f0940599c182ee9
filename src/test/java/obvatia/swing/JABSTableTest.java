/*
 * Checks JABSTable's multi-column sorting, the row conversions between view and model, the jump to
 * an editable column, and typing search. It also checks JABSTablePanel's title, counter and
 * footer, and the starting mode of a JDataEntryPanel. table() builds a four-row product and
 * quantity grid with sorting allowed, using mixed-case names. Criteria set by updateSortCriterias
 * take effect only once sort() is called. panel() builds a code/description panel, optionally with
 * a footer panel of its own.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

/** The client's grid: header clicks sort by one column or more, and typing finds a row in the first sort column. */
class JABSTableTest {

	private static JABSTable table() {
		ABSSettings.getInstance();
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "Kitchen towel", 40 }, { "Apron", 12 }, { "bath towel", 40 }, { "apron", 3 } },
				new Object[] { "Product", "Qty" }) {
			@Override
			public Class<?> getColumnClass(int column) {
				return column == 0 ? String.class : Integer.class;
			}
		};
		JABSTable table = new JABSTable(model);
		table.setSortingAllowed(true);
		return table;
	}

	/**
	 * Flattens the view into "product qty;" per row, so a whole order is compared in one
	 * assertion.
	 */
	private static String rows(JABSTable table) {
		StringBuilder s = new StringBuilder();
		for (int row = 0; row < table.getRowCount(); row++)
			s.append(table.getValueAt(row, 0)).append(' ').append(table.getValueAt(row, 1)).append(';');
		return s.toString();
	}

	@Test
	void headerClicksCycleAscendingDescendingAndOffWithFurtherColumnsAppended() {
		JABSTable table = table();
		// The quantity becomes the first key, ascending, and returns true. The product then joins
		// as a second key.
		assertTrue(table.updateSortCriterias(1, false));
		assertTrue(table.updateSortCriterias(0, true));
		table.sort();
		// Trace: quantities ascend 3, 12, 40, 40. The tie at 40 puts "bath towel" before "Kitchen
		// towel", so the product key ignores case.
		assertEquals("apron 3;Apron 12;bath towel 40;Kitchen towel 40;", rows(table));
		// Model row 0 (Kitchen towel 40) sits at view row 3, view row 1 is model row 1 (Apron 12),
		// and view row 4 is past the end, giving -1.
		assertEquals(3, table.convertModelRowToViewRow(0));
		assertEquals(1, table.convertViewRowToModelRow(1));
		assertEquals(-1, table.convertViewRowToModelRow(4));

		// A second click on the quantity turns it descending: 40, 40, 12, 3, with the product
		// still breaking the tie.
		assertTrue(table.updateSortCriterias(1, false));
		table.sort();
		assertEquals("bath towel 40;Kitchen towel 40;Apron 12;apron 3;", rows(table));

		// a third click takes the quantity out: the product alone sorts
		assertFalse(table.updateSortCriterias(1, false));
		table.sort();
		assertEquals("0", table.getSortedColumnsSpecification());
		// Sorted by product alone, the two aprons and bath towel come first, leaving Kitchen towel
		// last at row 3.
		assertEquals("Kitchen towel", table.getValueAt(3, 0));
	}

	@Test
	void aSelectedRowOfASortedGridJumpsToAnEditableColumnOfItsOwnRecord() {
		ABSSettings.getInstance();
		// the quantity is editable on the apron's line only
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "Towel", 40 }, { "Apron", 12 } }, new Object[] { "Product", "Qty" }) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 1 && "Apron".equals(getValueAt(row, 0));
			}
		};
		JABSTable table = new JABSTable(model);
		table.setSortingAllowed(true);
		table.setCanChangeColumnOnEditing(true);
		table.updateSortCriterias(0, false);
		// Sorting moves Apron to view row 0. The editable check must therefore use the record
		// behind the view row, not model row 0.
		table.sort();
		assertEquals("Apron", table.getValueAt(0, 0));
		table.setColumnSelectionInterval(0, 0);
		table.setRowSelectionInterval(0, 0);
		// Column 0 was selected first, but with column changing on, selecting the row moves the
		// selection to column 1, the row's only editable cell.
		assertEquals(1, table.getSelectedColumn());
	}

	/** A code/description grid panel as the screens build theirs; a footer of its own when asked. */
	private static JABSTablePanel panel(final boolean ownFooter) {
		ABSSettings.getInstance();
		return new JABSTablePanel(false, 0) {
			@Override
			protected obvatia.swing.table.IABSTableModel initTableModel() {
				return new obvatia.swing.table.ABSCodeDescriptionTableModel();
			}

			@Override
			protected DataEntryFormIC createDataEntryDialog() {
				return null;
			}

			@Override
			protected void createFooterPanel() {
				if (ownFooter) {
					// footerPanel is a protected field assigned directly. Its one F2 button is the
					// screen's own footer row.
					footerPanel = new ABSGridBagPanel();
					((ABSGridBagPanel) footerPanel).addComponent(new javax.swing.JButton("F2"), 1, 1);
				} else {
					super.createFooterPanel();
				}
			}
		};
	}

	@Test
	void aPanelShowsItsTitleOnceWithTheCounterAndTheLabelBelowTheHeaderOnlyForItsOwnTextOrAHiddenTitle() {
		// a tab's grid ("Wearers"): one line with the title and the number of rows
		JABSTablePanel wearers = panel(false);
		wearers.setTitle("Wearers");
		// The number in brackets is the row count, 0 for the empty model.
		assertEquals("Wearers (0)", wearers.titleLabel.getText());
		assertFalse(wearers.innerTitleLabel.isVisible());
		// the title hidden (a tab names the grid): the counter line below the header panel carries it
		wearers.setTitleVisible(false);
		assertTrue(wearers.innerTitleLabel.isVisible());
		assertEquals("Wearers (0)", wearers.innerTitleLabel.getText());

		// the customer dashboard: its own text below the header panel, no counter, no title
		JABSTablePanel dashboard = panel(false);
		dashboard.setTitle("Customers");
		dashboard.setInnerFaddingLabelText("Dashboard");
		// With the counter off, the inner label shows only its own text.
		dashboard.showCounterOnInnerTitleLabel(false);
		assertEquals("Customers", dashboard.titleLabel.getText());
		assertEquals("Dashboard", dashboard.innerTitleLabel.getText());
		// one label only (the scan grids): the title line alone
		dashboard.setOneFaddingLabel();
		assertFalse(dashboard.innerTitleLabel.isVisible());
		assertEquals("Customers", dashboard.titleLabel.getText());
	}

	@Test
	void aPanelNotYetInAWindowHasNoParentFrameAndItsOwnFooterIsBuiltWithIt() {
		// screens (the customer dashboard) read a null frame as "still being built" and load nothing then
		JABSTablePanel own = panel(true);
		// The panel has been added to no window, so it finds no frame.
		assertEquals(null, own.getParentFrame());
		assertTrue(own.footerPanel instanceof ABSGridBagPanel);
		assertTrue(javax.swing.SwingUtilities.isDescendingFrom(own.footerPanel, own));
		// the footer line of the columns goes above the screen's own footer row
		own.addFooter();
		// The columns' footer is placed inside footerPanel, whether that panel is the screen's own
		// or the default one.
		assertEquals(own.footerPanel, own.footer.getParent());

		JABSTablePanel plain = panel(false);
		plain.addFooter();
		assertEquals(plain.footerPanel, plain.footer.getParent());
		plain.removeFooter();
		// removeFooter takes the footer out again and leaves footerPanel empty.
		assertEquals(0, plain.footerPanel.getComponentCount());
	}

	@Test
	void typingFindsTheNextRowStartingWithItInTheFirstSortColumn() {
		JABSTable table = table();
		table.setSearchMode(JABSTable.SIMPLE_SEARCH);
		// Before any sort there is no first sort column, so nothing is found.
		assertEquals(-1, table.simpleSearch("a"));
		table.updateSortCriterias(0, false);
		table.sort();
		assertEquals(0, table.simpleSearch("A"));
		assertEquals(1, table.simpleSearch("a"));
		// "BA" finds bath towel at row 2, so matching ignores case.
		assertEquals(2, table.simpleSearch("BA"));
		// "towel" begins no product name; it occurs only inside names, so the search gives -1.
		assertEquals(-1, table.simpleSearch("towel"));
	}

	@Test
	void aFormStartsBrowsingWithItsRecordPanelSoItsKeyFieldsLoadUntilARecordIsAdded() {
		// the first-commit forms (CustomerForm, CleanroomBatchForm) load on a key field's Enter only in mode 3
		ABSSettings.getInstance();
		JDataEntryPanel<obvatia.bl.PersistentObject> form = new JDataEntryPanel<obvatia.bl.PersistentObject>(0, null, "Batch", 15) {
			@Override
			protected JABSPresentationObjectGeneric<obvatia.bl.PersistentObject> createPresentationObject() {
				return new JABSPresentationObjectGeneric<obvatia.bl.PersistentObject>();
			}

			// The focus and enabling hooks do nothing, so the form can be built without real key
			// fields.
			public void firstKeyFieldGetFocus() {
			}

			public void enableKeyFields() {
			}

			public void firstModifiableFieldGetFocus() {
			}
		};
		// The form starts in mode 3, inquiry, with Add enabled and Save not.
		assertEquals(3, form.getMode());
		assertTrue(form.getPresentationObject().isInquiryMode());
		assertTrue(form.btnAdd.isEnabled());
		assertFalse(form.btnSave.isEnabled());
		// Mode 1 is add mode. actionCancel then takes the form back to inquiry.
		form.setMode(1);
		assertTrue(form.getPresentationObject().isAddMode());
		form.actionCancel();
		assertTrue(form.getPresentationObject().isInquiryMode());
	}
}
