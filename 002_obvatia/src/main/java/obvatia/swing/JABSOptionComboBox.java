/*
 * Shows table cells whose value is a persistent object or a numeric ID as the description of the
 * matching option in a combo box. The renderer holds the combo box it was given and scans that
 * box's current items each time a cell is painted. Items added to or removed from the box later
 * are reflected in the next repaint. Values that match no option fall through unchanged to the
 * default table renderer.
 */
package obvatia.swing;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.swing.table.IABSComboBoxModel;

/**
 * A combo box of options that are persistent objects (statuses, types, ...); its cell renderer
 * shows a table value (the object or its ID) as the option's description.
 */
public class JABSOptionComboBox extends JABSComboBox {

	private static final long serialVersionUID = 1L;

	public JABSOptionComboBox(IABSComboBoxModel model) {
		super(model);
	}

	/**
	 * Renders a cell whose value is one of the options of the combo box, or the ID of one, as the
	 * description of that option; other values are shown as they are.
	 */
	public static class OptionCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * May be null, in which case every value is rendered as it is.
		 */
		private final JComboBox combo;

		public OptionCellRenderer(JComboBox combo) {
			this.combo = combo;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// The value is replaced by its text before the default renderer sets it, so the
			// default renderer still handles colours, focus and selection.
			return super.getTableCellRendererComponent(table, textOf(value), isSelected, hasFocus, row, column);
		}

		private Object textOf(Object value) {
			// Long.MIN_VALUE marks a value that carries no ID: a PersistentObject gives its ID and
			// a Number its long value, while a String or null gives the marker. For example, an
			// Integer 3 gives ID 3, and an option whose ID is itself Long.MIN_VALUE can never be
			// matched.
			long id = value instanceof PersistentObject ? ((PersistentObject) value).getID() : value instanceof Number ? ((Number) value).longValue() : Long.MIN_VALUE;
			if (id == Long.MIN_VALUE || combo == null) {
				return value;
			}
			// This is a linear scan in item order, and the first option with the same ID wins.
			for (int i = 0; i < combo.getItemCount(); i++) {
				Object option = combo.getItemAt(i);
				if (option instanceof PersistentObject && ((PersistentObject) option).getID() == id) {
					// For ID 3, an option of ID 3 that is a PersistentObjectDesc shows its
					// description; any other PersistentObject shows its toString.
					return option instanceof PersistentObjectDesc ? ((PersistentObjectDesc) option).getDescription() : option.toString();
				}
			}
			// An ID that no option has, for example one removed from the box, is shown as the raw
			// value.
			return value;
		}
	}
}
