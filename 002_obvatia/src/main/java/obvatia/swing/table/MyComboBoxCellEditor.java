/*
 * Behaves as ComoBoxCellEditor; only the constructor narrows the component to a JABSComboBox.
 */
package obvatia.swing.table;

import obvatia.swing.JABSComboBox;

/**
 * Cell editor with a JABSComboBox (see ComoBoxCellEditor).
 */
public class MyComboBoxCellEditor extends ComoBoxCellEditor {

	public MyComboBoxCellEditor(JABSComboBox comboBox) {
		super(comboBox);
	}
}
