/*
 * Builds check-box editors through the factory, which centres the box before handing it to the
 * protected constructor.
 */
package obvatia.swing.table;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * Cell editor for yes/no cells: a centred check box that changes with one click.
 */
public class BooleanCellEditor extends DefaultCellEditor {

	protected BooleanCellEditor(JCheckBox checkBox) {
		super(checkBox);
		// One click starts editing, so the same click toggles the box.
		this.setClickCountToStart(1);
	}

	public static BooleanCellEditor createBooleanCellEditor() {
		JCheckBox checkBox = new JCheckBox();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		return new BooleanCellEditor(checkBox);
	}
}
