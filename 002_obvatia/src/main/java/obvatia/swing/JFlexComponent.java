/*
 * Builds a grid of labelled input fields from the DialogFlexFields of an object, which it reaches
 * by reflection, and later copies the entered values back into those same DialogFlexFields. The
 * flexFields and fields lists run in parallel: entry i of one belongs to entry i of the other.
 * Both lists are replaced on every mapObjectToScreen, so mapScreenToObject and validateObject
 * always act on the object shown last. Validation stops at the first mandatory characteristic
 * without a value, shows its description in a dialog and moves the focus to its field.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.FlexObject;
import obvatia.bl.garment.Characteristic;
import obvatia.bl.garment.CharacteristicPredefValue;
import obvatia.util.ExceptionHandler;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The flex fields of a screen (module FLEXFIELDS): one field per characteristic of the object's
 * DialogFlexFields (getAllDialogFlexFields of the object shown), by the characteristic's data type:
 * 1 number, 2 text, 3 date, 5 one of the characteristic's predefined values.
 */
public class JFlexComponent {

	/**
	 * Used both as the prefix of the panel name and as the title of the validation message.
	 */
	private final String dialogName;
	/**
	 * The parent of the validation message dialog.
	 */
	private final Component owner;
	private ABSGridBagPanel panel;
	/**
	 * Parallel to fields: both lists always have the same order and are filled together.
	 */
	private List<DialogFlexFields> flexFields = new ArrayList<DialogFlexFields>();
	private List<JComponent> fields = new ArrayList<JComponent>();

	public JFlexComponent(String dialogName, Component owner) {
		this.dialogName = dialogName;
		this.owner = owner;
	}

	/**
	 * The panel the fields are put on (filled by mapObjectToScreen).
	 */
	public JPanel initialize() {
		this.panel = new ABSGridBagPanel();
		this.panel.setName(this.dialogName + "FlexFields");
		return this.panel;
	}

	/**
	 * Shows the flex fields of the object.
	 */
	public void mapObjectToScreen(Object object) {
		this.flexFields = this.getFlexFields(object);
		this.fields = new ArrayList<JComponent>();
		// Creates the panel when initialize was not called first.
		if (this.panel == null) {
			this.initialize();
		}
		this.panel.removeAll();
		// Rows start at 1, with the description in column 1 and the field in column 2, anchored
		// west and not stretched.
		int row = 1;
		for (DialogFlexFields dff : this.flexFields) {
			Characteristic c = dff.getCharacteristic();
			JComponent field = this.createField(c, dff.getFlexObject());
			this.fields.add(field);
			this.panel.addComponent(new JLabel(c.getDescription()), row, 1);
			this.panel.addComponent(field, row++, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE);
		}
		this.panel.revalidate();
		this.panel.repaint();
	}

	/**
	 * Puts the values of the fields into the object's flex fields.
	 */
	public void mapScreenToObject(Object object) {
		// The loop is bounded by both lists, so a size mismatch is never indexed past its end.
		for (int i = 0; i < this.flexFields.size() && i < this.fields.size(); i++) {
			DialogFlexFields dff = this.flexFields.get(i);
			// A characteristic with no stored value gets a new FlexObject that carries the
			// characteristic's data type.
			if (dff.getFlexObject() == null) {
				dff.setFlexObject(new FlexObject());
				dff.getFlexObject().setDatatype(dff.getCharacteristic().getDatatype());
			}
			dff.getFlexObject().setValue(this.getFieldValue(this.fields.get(i)));
			// A flag of 'I' is kept as it is; any other flag becomes 'U'.
			if (dff.getDbFlag() != 'I') {
				dff.setDbFlag('U');
			}
		}
	}

	/**
	 * false (with a message) when a mandatory characteristic has no value.
	 */
	public boolean validateObject() {
		for (int i = 0; i < this.flexFields.size() && i < this.fields.size(); i++) {
			Characteristic c = this.flexFields.get(i).getCharacteristic();
			Object value = this.getFieldValue(this.fields.get(i));
			// A number field always gives a Double and so never counts as missing; the empty first
			// entry of a choice list gives null and does count as missing.
			if (c.isMandatory() && (value == null || "".equals(value))) {
				JOptionPane.showMessageDialog(this.owner, c.getDescription(), this.dialogName, JOptionPane.ERROR_MESSAGE);
				this.fields.get(i).requestFocus();
				return false;
			}
		}
		return true;
	}

	private List<DialogFlexFields> getFlexFields(Object object) {
		List<DialogFlexFields> list = new ArrayList<DialogFlexFields>();
		// A null object gives an empty list, and so an empty panel.
		if (object == null) {
			return list;
		}
		try {
			// An object without this public method makes the call throw; the error is reported and
			// the list stays empty.
			Method m = object.getClass().getMethod("getAllDialogFlexFields");
			List all = (List) m.invoke(object);
			if (all != null) {
				for (Object o : all) {
					// A list element of another type throws here; the error is reported and only
					// the elements before it are kept.
					list.add((DialogFlexFields) o);
				}
			}
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return list;
	}

	private JComponent createField(Characteristic c, FlexObject fo) {
		Object value = fo == null ? null : fo.getValue();
		// Type 2, and any type not listed, falls through to a text field.
		switch (c.getDatatype()) {
		case 1:
			JFlexRealTextField real = new JFlexRealTextField(c, c.getLength());
			real.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
			if (value != null) {
				// A stored number value must be a Number.
				real.setValue(((Number) value).doubleValue());
			}
			return real;
		case 3:
			JABSDateField date = new JABSDateField();
			date.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
			date.setDate((java.util.Date) value);
			return date;
		case 5:
			JComboBox combo = new JComboBox();
			// The null first entry lets the choice stay empty.
			combo.addItem(null);
			ArrayList values = c.getCharacteristicsPredefValues();
			for (int i = 0; values != null && i < values.size(); i++) {
				combo.addItem(values.get(i));
			}
			// Only a predefined value with a positive ID is selected; anything else leaves the
			// empty entry selected.
			combo.setSelectedItem(value instanceof CharacteristicPredefValue && ((CharacteristicPredefValue) value).getID() > 0 ? value : null);
			combo.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			return combo;
		default:
			JABSStringTextField text = new JABSStringTextField();
			// A length of 0 or less sets no character limit.
			if (c.getLength() > 0) {
				text.setNoOfChars(c.getLength());
			}
			text.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			text.setText(value == null ? null : value.toString());
			return text;
		}
	}

	private Object getFieldValue(JComponent field) {
		if (field instanceof JFlexRealTextField) {
			return Double.valueOf(((JFlexRealTextField) field).getValue());
		}
		if (field instanceof JABSDateField) {
			return ((JABSDateField) field).getSQLDate();
		}
		if (field instanceof JComboBox) {
			return ((JComboBox) field).getSelectedItem();
		}
		// Any other field is taken to be a string field, matching the default branch of
		// createField.
		return ((JABSStringTextField) field).getText();
	}
}
