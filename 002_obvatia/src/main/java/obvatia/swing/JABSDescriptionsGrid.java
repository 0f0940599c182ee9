/*
 * Backs a two-column table with a list of DescriptionObjects, one row for each configured language
 * other than the current one, in configured order. setAllDescriptions fills the rows with the
 * given objects themselves, so edits in the grid change the caller's objects. setValueAt writes
 * typed text into a row and flags it. getAllDescriptions returns the rows worth storing, and
 * getDescriptionVector returns all rows in order.
 */
package obvatia.swing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Grid of the descriptions of an object in the configured languages (other than the user's): a row per
 * language, the description editable. New descriptions are flagged for insert, changed ones for update.
 */
public class JABSDescriptionsGrid extends JPanel {

	protected ArrayList<DescriptionObject> rows = new ArrayList<DescriptionObject>();

	/**
	 * Zero or less means typed text is not cut.
	 */
	protected int descriptionLength = 0;

	protected DescriptionsModel model = new DescriptionsModel();

	/**
	 * Declared after model, so the table is built on the model and not on null.
	 */
	protected JTable table = new JTable(this.model);

	protected class DescriptionsModel extends AbstractTableModel {

		private ABSResourceBundle res = ABSResourceBundle.getBundle("StandardFields_Res");

		@Override
		public String getColumnName(int column) {
			return this.res.getString(column == 0 ? "lblLanguage" : "lblDescription");
		}

		public int getRowCount() {
			return JABSDescriptionsGrid.this.rows.size();
		}

		public int getColumnCount() {
			return 2;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the description column, and only while the grid is enabled.
			return column == 1 && JABSDescriptionsGrid.this.isEnabled();
		}

		public Object getValueAt(int row, int column) {
			DescriptionObject d = JABSDescriptionsGrid.this.rows.get(row);
			if (column == 0) {
				return d.getLanguage() == null ? "" : d.getLanguage().getDescription();
			}
			return d.getDescription();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			String text = value == null ? "" : value.toString();
			if (JABSDescriptionsGrid.this.descriptionLength > 0 && text.length() > JABSDescriptionsGrid.this.descriptionLength) {
				// With a length of 5, "abcdefg" is stored as "abcde".
				text = text.substring(0, JABSDescriptionsGrid.this.descriptionLength);
			}
			DescriptionObject d = JABSDescriptionsGrid.this.rows.get(row);
			d.setDescription(text);
			// A row never stored keeps 'I'; any other becomes 'U'.
			if (d.getDbFlag() != 'I') {
				d.setDbFlag('U');
			}
			this.fireTableCellUpdated(row, column);
		}
	}

	public JABSDescriptionsGrid() {
		super(new BorderLayout());
		this.add(new JScrollPane(this.table), BorderLayout.CENTER);
		// Builds a row per language at once, so empty rows show before any descriptions are set.
		this.setAllDescriptions(null);
	}

	/**
	 * Shows the descriptions; every configured language other than the user's gets a row (empty when
	 * the object has no description in it).
	 */
	public void setAllDescriptions(ArrayList descriptions) {
		// A new list replaces the rows, so arrays taken earlier from getDescriptionVector keep the
		// old objects.
		this.rows = new ArrayList<DescriptionObject>();
		for (Iterator it = ABSSettings.getAllConfiguredLanguages().iterator(); it.hasNext();) {
			Language lang = (Language) it.next();
			if (lang.equals(ABSSettings.getCurrentLanguage())) {
				continue;
			}
			DescriptionObject found = null;
			if (descriptions != null) {
				// No break: when two descriptions share a language, the last one is used.
				for (Iterator d = descriptions.iterator(); d.hasNext();) {
					DescriptionObject desc = (DescriptionObject) d.next();
					if (lang.equals(desc.getLanguage())) {
						found = desc;
						// a stored description knows its language by ID only: the row shows the configured one's name
						found.setLanguage(lang);
					}
				}
			}
			// An empty row flagged 'I' stands for a language with no description yet.
			this.rows.add(found != null ? found : new DescriptionObject('I', lang, ""));
		}
		this.model.fireTableDataChanged();
	}

	/**
	 * The descriptions typed (rows left empty and never stored are left out).
	 */
	public ArrayList getAllDescriptions() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < this.rows.size(); i++) {
			DescriptionObject d = this.rows.get(i);
			// A row that was already stored is returned even when its text is empty.
			if (d.getDbFlag() == 'I' && (d.getDescription() == null || d.getDescription().length() == 0)) {
				continue;
			}
			result.add(d);
		}
		return result;
	}

	/**
	 * Every row, one per language in the order of the configured languages (empty ones too), so that two grids
	 * of the same object (short and long descriptions) pair row by row.
	 */
	public DescriptionObject[] getDescriptionVector() {
		return (DescriptionObject[]) this.rows.toArray(new DescriptionObject[this.rows.size()]);
	}

	public void setDescriptionLength(int descriptionLength) {
		this.descriptionLength = descriptionLength;
	}

	public JTable getTable() {
		return this.table;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		this.table.setEnabled(enabled);
	}
}
