/*
 * Lays out panels built with `ABSGridBagPanel` without a window and checks the sizes the layout
 * hands out. `layOut` stands in for window validation by laying out each container before its
 * children. The tests cover a huge-sized table in a tab, the rows an address panel uses, a
 * fixed-width field in a too-narrow panel, and rows filled BOTH beside a tall tab area. Each test
 * touches the settings singleton before building components.
 */
package obvatia.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

import obvatia.forms.GenericAddressPanel;

/** The screens' grid panels: areas sized with the huge sizes keep room for rows, an address keeps to its lines. */
class ABSGridBagPanelTest {

	/** lays the tree out as a window's validation does (there is no window without a display) */
	private static void layOut(java.awt.Container c) {
		// The parent is laid out first, so each child already has its size when it lays out its
		// own children.
		c.doLayout();
		for (java.awt.Component x : c.getComponents())
			if (x instanceof java.awt.Container)
				layOut((java.awt.Container) x);
	}

	@Test
	void aTablePanelSizedHugeInATabOfAPanelAtTheTopOfItsTabShowsSeveralRows() {
		// as the product's general tab: its tables in tabs below the fields, the panel at the top of its tab
		ABSSettings.getInstance();
		// A table panel needs a model and a data entry dialog. This one gets a code and
		// description model and no dialog, since only its size matters.
		JABSTablePanel table = new JABSTablePanel(false, 0) {
			@Override
			protected obvatia.swing.table.IABSTableModel initTableModel() {
				return new obvatia.swing.table.ABSCodeDescriptionTableModel();
			}

			@Override
			protected DataEntryFormIC createDataEntryDialog() {
				return null;
			}
		};
		table.setPreferredSize(ABSGridBagPanel.HUGE_3_FIELD);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Finishing methods", table);
		ABSGridBagPanel general = new ABSGridBagPanel();
		general.addComponent(new JLabel("Long description"), 1, 1);
		// The tab pane starts at row 2, column 1 and spans 8 columns and 2 rows, filling its cells
		// both ways.
		general.addFilledComponent(tabs, 2, 1, 8, 2, GridBagConstraints.BOTH);
		JPanel tab = new JPanel(new BorderLayout());
		// At NORTH the panel gets only its preferred height, so the check shows what the huge size
		// alone gives the table.
		tab.add(general, BorderLayout.NORTH);
		tab.setSize(1000, 700);
		layOut(tab);

		int rowHeight = table.getTable().getRowHeight();
		// The table's parent, its viewport, must be at least three rows high.
		assertTrue(table.getTable().getParent().getHeight() >= 3 * rowHeight, "grid " + table.getTable().getParent().getHeight() + " px high");
	}

	@Test
	void anAddressTakesThreeLinesOfThePanelAndABillingAddressTwo() {
		// the customer's general tab puts the country three lines below the start of the mail address
		ABSSettings.getInstance();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		GenericAddressPanel mail = new GenericAddressPanel(null);
		// Returns the next free row: the mail address starts at row 1 and takes three lines (1 + 3
		// = 4). The billing address starts at 4 and takes two (4 + 2 = 6).
		assertEquals(4, mail.setComponentsOnPanel(panel, 1, 1, 4));
		GenericAddressPanel billing = new GenericAddressPanel(null, true);
		assertEquals(6, billing.setComponentsOnPanel(panel, 4, 1, 4));
		// zip code, city, state and county on the last line of the address
		java.awt.Container lastLine = mail.txtZipCode.getParent();
		assertTrue(mail.txtState.getParent() == lastLine && mail.txtCounty.getParent() == lastLine && mail.txtCity.getParent() == lastLine);
	}

	@Test
	void aReadOnlyFieldKeepsItsWidthInAPanelNarrowerThanItsLayout() {
		// as the purchase requisition dialog: label and read-only value, the dialog narrower than the fields want
		ABSSettings.getInstance();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		JABSRedisplayField qty = new JABSRedisplayField();
		qty.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
		panel.addComponent(new JLabel("Qty requested"), 1, 1, 1, 1);
		panel.addComponent(qty, 1, 2, 1, 1);
		panel.addComponent(new JLabel("Min order qty"), 1, 4, 1, 1);
		panel.addComponent(new JABSRedisplayField(), 1, 5, 1, 1);
		// 120 px is narrower than the two labels and two fields want, yet the sized field must
		// keep its `SHORT_FIELD` width.
		panel.setSize(120, 100);
		layOut(panel);
		assertEquals(ABSGridBagPanel.SHORT_FIELD.width, qty.getWidth());
	}

	@Test
	void aTitleAndOneLineFilledBothKeepTheirHeightAndTheTabsBelowTakeTheRest() {
		// as the OR pack status control: "Date selection" title and its options filled BOTH, the tabs 15 rows
		ABSSettings.getInstance();
		ABSGridBagPanel panel = new ABSGridBagPanel();
		JABSFaddingLabel title = new JABSFaddingLabel();
		title.setText("Date selection");
		JPanel options = new JPanel();
		options.add(new JLabel("From"));
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Packs", new JPanel());
		// Rows 1 and 2 hold one line each and row 3 spans 15, all filled BOTH and nine columns
		// wide.
		panel.addFilledComponent(title, 1, 1, 9, 1, GridBagConstraints.BOTH);
		panel.addFilledComponent(options, 2, 1, 9, 1, GridBagConstraints.BOTH);
		panel.addFilledComponent(tabs, 3, 1, 9, 15, GridBagConstraints.BOTH);
		panel.setSize(1000, 800);
		layOut(panel);
		assertEquals(title.getPreferredSize().height, title.getHeight());
		assertEquals(options.getPreferredSize().height, options.getHeight());
		// Of the 800 px, title and options keep their preferred heights and the tabs must take
		// more than 600.
		assertTrue(tabs.getHeight() > 600, "tabs " + tabs.getHeight() + " px high");

		// a grid of one row filled BOTH (the sales notes' table in its tab) still takes the height
		ABSGridBagPanel tab = new ABSGridBagPanel();
		JLabel label = new JLabel("Stock room");
		tab.addFilledComponent(label, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL);
		javax.swing.JScrollPane grid = new javax.swing.JScrollPane(new javax.swing.JTable(3, 2));
		// A label on row 1 filled horizontally, and the grid on row 2 spanning four columns but
		// one row. The grid must still take more than 400 of the 500 px.
		tab.addFilledComponent(grid, 2, 1, 4, 1, GridBagConstraints.BOTH);
		tab.setSize(600, 500);
		layOut(tab);
		assertTrue(grid.getHeight() > 400, "grid " + grid.getHeight() + " px high");
	}
}
