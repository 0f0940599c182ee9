/*
 * Keeps an IABSComboBoxModel whose items are Integer option values, taken from the optionValues
 * array of an ABSRBBtnGroupModel. The selected item is read and written as an int, and any
 * non-Integer selection counts as none. setOptionVisible rebuilds the combo's data from the full
 * option list, keeping the values currently shown plus or minus the one changed, so the model's
 * order is kept. clearField either empties the selection or picks a default value when one is set.
 */
package obvatia.swing;

import obvatia.swing.table.IABSComboBoxModel;

import java.util.ArrayList;

/**
 * Combo box of the options of an ABSRBBtnGroupModel (each option a value and a text); the selected
 * option is read and set by its value. Options can be hidden and shown again.
 */
public class JABSOptionsComboBox extends JABSComboBox {

	protected ABSRBBtnGroupModel optionsModel;

	/**
	 * While this stays NONE, clearField leaves the box without a selection; any other value is
	 * selected on clear.
	 */
	protected int defaultOptionValue = ABSRBBtnGroup.NONE;

	public JABSOptionsComboBox(ABSRBBtnGroupModel optionsModel, IABSComboBoxModel model) {
		super(model);
		this.optionsModel = optionsModel;
	}

	/**
	 * The options stay in the order of their values (a position is the option's place in the model),
	 * not sorted by their texts.
	 */
	@Override
	protected boolean isSortingByDefault() {
		return false;
	}

	/**
	 * Value of the selected option, -1 if none.
	 */
	public int getSelectedOption() {
		Object selected = this.getSelectedItem();
		// A null selection or a non-Integer item returns NONE.
		return selected instanceof Integer ? ((Integer) selected).intValue() : ABSRBBtnGroup.NONE;
	}

	/**
	 * The selected option (the same as getSelectedOption).
	 */
	public int getCurrentOption() {
		return this.getSelectedOption();
	}

	public int getDefaultOptionValue() {
		return this.defaultOptionValue;
	}

	public boolean isOptionVisible(int value) {
		// Checks the values currently in the combo's data array, not the option model, so a hidden
		// option reports false.
		return ((IABSComboBoxModel) this.getModel()).getDataArray().contains(Integer.valueOf(value));
	}

	public void setSelectedOption(int value) {
		// Selecting a hidden value has no matching item in the data array.
		this.setSelectedItem(Integer.valueOf(value));
	}

	public void setSelectedNullItem() {
		this.setSelectedItem(null);
	}

	/**
	 * The option selected when the field is cleared.
	 */
	public void setDefaultOptionValue(int value) {
		this.defaultOptionValue = value;
	}

	@Override
	public void clearField() {
		if (this.defaultOptionValue == ABSRBBtnGroup.NONE) {
			super.clearField();
		} else {
			this.setSelectedOption(this.defaultOptionValue);
		}
	}

	/**
	 * Shows or hides the option with the value; the options keep the order of the model.
	 */
	public void setOptionVisible(int value, boolean visible) {
		IABSComboBoxModel model = (IABSComboBoxModel) this.getModel();
		// A copy of the current data, used both to detect a change and to decide which other
		// options stay shown.
		ArrayList data = new ArrayList(model.getDataArray());
		Integer v = Integer.valueOf(value);
		// Nothing is rebuilt when the option is already in the requested state, so the selection
		// and listeners are left untouched.
		if (visible == data.contains(v)) {
			return;
		}
		Object selected = this.getSelectedItem();
		ArrayList newData = new ArrayList();
		for (int i = 0; i < this.optionsModel.optionValues.length; i++) {
			Integer option = Integer.valueOf(this.optionsModel.optionValues[i]);
			// The changed value follows the visible flag and every other value stays as it was.
			// For example, with values {1,2,3} and [1,3] shown, showing 2 gives [1,2,3] in model
			// order.
			if (option.equals(v) ? visible : data.contains(option)) {
				newData.add(option);
			}
		}
		model.setDataArray(newData);
		// The old selection is put back after the data is replaced, because setDataArray may drop
		// it.
		if (selected != null && newData.contains(selected)) {
			this.setSelectedItem(selected);
		} else if (selected != null) {
			// When the selected option was the one hidden, the selection is cleared so that no
			// hidden value stays selected.
			this.setSelectedItem(null);
		}
	}
}
