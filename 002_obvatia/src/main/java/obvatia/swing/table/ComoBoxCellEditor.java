/*
 * Wraps a combo box as a cell editor: the combo box is both the editor component and the source of
 * the result, and editing starts after one click.
 */
package obvatia.swing.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Cell editor with a combo box: it opens on the value of the cell, and the item selected is the
 * value edited.
 */
public class ComoBoxCellEditor extends DefaultCellEditor {

	public ComoBoxCellEditor(JComboBox comboBox) {
		super(comboBox);
		this.setClickCountToStart(1);
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JComboBox comboBox = (JComboBox) this.getComponent();
		// The cell's value is selected on every edit, so the box never shows the previous cell's
		// choice.
		comboBox.setSelectedItem(value);
		return comboBox;
	}

	public Object getCellEditorValue() {
		return ((JComboBox) this.getComponent()).getSelectedItem();
	}
}
