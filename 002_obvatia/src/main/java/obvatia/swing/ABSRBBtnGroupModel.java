package obvatia.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The options of a group of radio buttons: a value and a text each (optionValues[i] is shown with
 * optionText[i]). It makes the group, and a table cell renderer that shows the text of a value; a table
 * column whose class is a subclass shows its values that way.
 */
public class ABSRBBtnGroupModel {

	protected int[] optionValues = new int[0];

	protected String[] optionText = new String[0];

	public ABSRBBtnGroupModel() {
	}

	public ABSRBBtnGroup createABSRBBtnGroup() {
		return new ABSRBBtnGroup(this);
	}

	public int getNoOfOptions() {
		return this.optionValues.length;
	}

	/**
	 * The text of the option with the value, "" if none.
	 */
	public String getOptionText(int value) {
		for (int i = 0; i < this.optionValues.length; i++) {
			if (this.optionValues[i] == value) {
				return this.optionText[i];
			}
		}
		return "";
	}

	public TableCellRenderer createTableCellRenderer() {
		return new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Object text = value instanceof Number ? ABSRBBtnGroupModel.this.getOptionText(((Number) value).intValue()) : value;
				return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
			}
		};
	}
}
