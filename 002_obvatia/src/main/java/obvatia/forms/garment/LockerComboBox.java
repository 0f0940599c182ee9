/*
 * Fills a combo box with the lockers of one bank, taken from the lockers BankComboBox loads for a
 * customer and delivery point and kept only when free for the wearer. The refresh overloads all
 * end in the seven-argument one, which rebuilds the rows sorted and without duplicates and then
 * selects the current locker. When the box is editable, getSelectedCode prefers the typed text,
 * and setAllowOnlyDigits can restrict that text.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Locker;
import obvatia.models.garment.LockerComboModel;
import obvatia.swing.JABSComboBox;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Combo box of the lockers of a bank of a customer: the free lockers and those of the wearer.
 * prevBank is the bank the lockers were last loaded for. Without locker management any locker
 * can be typed (only digits, when the setting says so).
 */
public class LockerComboBox extends JABSComboBox {

	/** The bank the lockers were last loaded for. */
	public String prevBank;

	/**
	 * Kept as the exact type so rows can be read and replaced without casting.
	 */
	private LockerComboModel cmbModel;

	private LockerComboBox(LockerComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
		setRenderer(new LockerComboBoxRenderer());
	}

	public static LockerComboBox createComboBox() {
		return new LockerComboBox(new LockerComboModel());
	}

	public void refresh(long customerID, String bank, boolean freeInput, long deliveryPointID) {
		// A wearer ID of -1 and no current locker, so only lockers that pass BankComboBox.isFree
		// for -1 are listed.
		refresh(customerID, bank, -1, freeInput, deliveryPointID, null, false);
	}

	public void refresh(long customerID, String bank, long wearerID, boolean freeInput, long deliveryPointID, String currentLocker) {
		refresh(customerID, bank, wearerID, freeInput, deliveryPointID, currentLocker, false);
	}

	/**
	 * @param currentLocker the locker shown now, kept in the rows
	 * @param sortCustomer the lockers belong to the sort customer of the customer
	 */
	public void refresh(long customerID, String bank, long wearerID, boolean freeInput, long deliveryPointID, String currentLocker,
			boolean sortCustomer) {
		setEditable(freeInput);
		prevBank = bank;
		// The TreeSet removes duplicates and sorts as strings, so "12" comes before "3".
		TreeSet<String> lockers = new TreeSet<String>();
		for (Iterator it = BankComboBox.getLockers(customerID, deliveryPointID).iterator(); it.hasNext();) {
			Locker l = (Locker) it.next();
			// Lockers of other banks, lockers without a number and lockers that are not free for
			// the wearer are left out; a null bank lists nothing.
			if (bank != null && bank.equals(l.getBank()) && l.getLocker() != null && BankComboBox.isFree(l, wearerID)) {
				lockers.add(l.getLocker());
			}
		}
		if (currentLocker != null && currentLocker.length() > 0) {
			// The locker the wearer has now is always listed, even when it is not free.
			lockers.add(currentLocker);
		}
		cmbModel.setDataArray(new ArrayList(lockers));
		if (currentLocker != null) {
			setSelectedItem(currentLocker);
		}
	}

	/** Shows the locker given even when it is not among the lockers (the locker a wearer has). */
	public void refreshAndSelectExtraObj(String locker) {
		// The locker is added at the end, after the sorted rows, and only when it is not listed
		// yet.
		if (locker != null && cmbModel.getIndexOf(locker) < 0) {
			ArrayList rows = new ArrayList(cmbModel.getDataArray());
			rows.add(locker);
			cmbModel.setDataArray(rows);
		}
		setSelectedItem(locker);
	}

	/** Only digits can be typed as locker. */
	public void setAllowOnlyDigits() {
		if (getEditor().getEditorComponent() instanceof javax.swing.text.JTextComponent) {
			((javax.swing.text.JTextComponent) getEditor().getEditorComponent()).setDocument(new PlainDocument() {
				public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
					// A string with any non-digit is rejected whole, so pasting "12a" inserts
					// nothing.
					if (str != null && str.chars().allMatch(Character::isDigit)) {
						super.insertString(offs, str, a);
					}
				}
			});
		}
	}

	/** The locker chosen or typed. */
	public String getSelectedCode() {
		// When editable, typed text wins over the selected row and is trimmed, so " 7 " gives "7";
		// blank text falls back to the selected item.
		if (isEditable() && getEditor().getItem() != null && getEditor().getItem().toString().trim().length() > 0) {
			return getEditor().getItem().toString().trim();
		}
		return getSelectedItem() == null ? null : getSelectedItem().toString();
	}

	/** Shows the lockers, in the colour set (for a locker that is not available any more). */
	public static class LockerComboBoxRenderer extends DefaultListCellRenderer {

		/**
		 * Null means the normal background.
		 */
		private Color color;

		public void setColor(Color color) {
			this.color = color;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Selected rows keep the selection colour, so the highlight stays visible.
			if (color != null && !isSelected) {
				c.setBackground(color);
			}
			return c;
		}
	}
}
