/*
 * Holds the options as two parallel arrays, which start empty, and turns them into widgets: a
 * radio button group, a combo box backed by MyTableModel and a table cell renderer. All of them
 * look texts up through getOptionText, so a value that matches no option shows as "".
 */
package obvatia.swing;

import obvatia.swing.table.ABSPOTableModel;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The options of a group of radio buttons: a value and a text each (optionValues[i] is shown with
 * optionText[i]). It makes the group, and a table cell renderer that shows the text of a value; a table
 * column whose class is a subclass shows its values that way.
 */
public class ABSRBBtnGroupModel {

	/**
	 * Parallel with optionText: the text at index i belongs to the value at index i, so both
	 * arrays need the same length.
	 */
	protected int[] optionValues = new int[0];

	protected String[] optionText = new String[0];

	public ABSRBBtnGroupModel() {
	}

	/**
	 * Table model of the options: a row per option value, the text in its only column.
	 */
	public static class MyTableModel extends ABSPOTableModel {

		protected ABSRBBtnGroupModel optionsModel;

		public MyTableModel(ABSRBBtnGroupModel optionsModel) {
			this.optionsModel = optionsModel;
			ArrayList values = new ArrayList();
			for (int i = 0; i < optionsModel.optionValues.length; i++) {
				values.add(Integer.valueOf(optionsModel.optionValues[i]));
			}
			// Each row is one option value as an Integer, in array order.
			this.dataArray = values;
		}

		@Override
		public long getRowID(int row) {
			Object value = this.getObjectAt(row);
			// The row ID is the option value itself, or -1 for a row that is not an Integer.
			return value instanceof Integer ? ((Integer) value).longValue() : -1;
		}

		public int getColumnCount() {
			return 1;
		}

		@Override
		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			Object value = this.getObjectAt(row);
			// Looked up by value, so a row holding 2 shows the text of the option whose value is
			// 2.
			return value instanceof Integer ? this.optionsModel.getOptionText(((Integer) value).intValue()) : null;
		}
	}

	/**
	 * The combo box of the options.
	 */
	public static class MyComboBox extends JABSOptionsComboBox {

		public MyComboBox(ABSRBBtnGroupModel optionsModel, MyTableModel model) {
			super(optionsModel, model);
		}
	}

	/**
	 * A combo box of the options (instead of radio buttons); it may be left empty.
	 */
	public JABSOptionsComboBox createComboBox() {
		return this.createComboBox(true);
	}

	/**
	 * A combo box of the options; without nullAllowed an option must be chosen.
	 */
	public JABSOptionsComboBox createComboBox(boolean nullAllowed) {
		MyTableModel model = new MyTableModel(this);
		// Table model and combo box get the same choice, inverted for the combo box: nullAllowed
		// false makes it a mandatory field.
		model.setNullAllowed(nullAllowed);
		MyComboBox comboBox = new MyComboBox(this, model);
		comboBox.setNotNull(!nullAllowed);
		return comboBox;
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
		// The first match wins if a value occurs twice.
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
				// Numbers become option texts through intValue; other values, null and strings
				// included, are rendered unchanged.
				Object text = value instanceof Number ? ABSRBBtnGroupModel.this.getOptionText(((Number) value).intValue()) : value;
				return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
			}
		};
	}
}
