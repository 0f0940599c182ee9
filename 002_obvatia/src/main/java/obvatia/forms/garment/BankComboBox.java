/*
 * Combo box of bank names built from a customer's lockers. refresh reads the lockers through
 * getLockers and keeps each bank once, sorted, when it has a locker that isFree for the wearer, or
 * every bank when allBanks is set; it then puts the banks in the model. refreshAndSelectExtraObj
 * can add a bank that is outside that list. When the box is editable, getSelectedCode prefers a
 * typed bank over the selected one.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Locker;
import obvatia.models.garment.BankComboModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSComboBox;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box of the banks (cupboards) of lockers of a customer (of one delivery point, when one
 * is given): the banks with a free locker, or with the locker of the wearer. Without locker
 * management any bank can be typed.
 */
public class BankComboBox extends JABSComboBox {

	private BankComboModel cmbModel;

	private BankComboBox(BankComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
		setRenderer(new BankComboBoxRenderer());
	}

	/**
	 * The constructor is private, so boxes come from this factory and the box and its cmbModel
	 * field always share one BankComboModel.
	 */
	public static BankComboBox createComboBox() {
		return new BankComboBox(new BankComboModel());
	}

	public void refresh(long customerID, boolean freeInput, long deliveryPointID) {
		// Without a wearer (-1), only lockers that no employment uses count as free.
		refresh(customerID, -1, freeInput, deliveryPointID, false);
	}

	public void refresh(long customerID, long wearerID, boolean freeInput, long deliveryPointID) {
		refresh(customerID, wearerID, freeInput, deliveryPointID, false);
	}

	/**
	 * @param wearerID the wearer whose own lockers count as free (-1 none)
	 * @param freeInput any bank can be typed (no locker management)
	 * @param deliveryPointID only the lockers of the delivery point (0 or less: all)
	 * @param allBanks all banks, also those without a free locker
	 */
	public void refresh(long customerID, long wearerID, boolean freeInput, long deliveryPointID, boolean allBanks) {
		setEditable(freeInput);
		// The TreeSet removes duplicate bank names and sorts them; lockers in banks B, A and B
		// give A, B.
		TreeSet<String> banks = new TreeSet<String>();
		for (Iterator it = getLockers(customerID, deliveryPointID).iterator(); it.hasNext();) {
			Locker l = (Locker) it.next();
			// Lockers without a bank are skipped, even when allBanks is set.
			if (l.getBank() == null) {
				continue;
			}
			if (allBanks || isFree(l, wearerID)) {
				banks.add(l.getBank());
			}
		}
		cmbModel.setDataArray(new ArrayList(banks));
	}

	/** The lockers of the customer (of the delivery point). */
	static ArrayList getLockers(long customerID, long deliveryPointID) {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
		// A delivery point id of 0 or less adds no condition, so all of the customer's lockers are
		// read.
		if (deliveryPointID > 0) {
			sc.addCondition("DELIVERYPOINT_ID", 1, Long.valueOf(deliveryPointID), 9);
		}
		try {
			ArrayList lockers = ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, Locker.class);
			return lockers != null ? lockers : new ArrayList();
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			return new ArrayList();
		}
	}

	/** A locker is free when no employment uses it, or one of the wearer. */
	static boolean isFree(Locker l, long wearerID) {
		// A locker whose employment has id 0 or less is free; a locker used by wearer 7 counts as
		// free only when wearerID is 7.
		return l.getConnectedWearerEmp() == null || l.getConnectedWearerEmp().getID() <= 0
				|| (wearerID > 0 && l.getConnectedWearerEmp().getWearer() != null && l.getConnectedWearerEmp().getWearer().getID() == wearerID);
	}

	/** Shows the bank given even when it is not among the banks (the bank a wearer has). */
	public void refreshAndSelectExtraObj(String bank) {
		// The bank is added only when it is missing, so repeated calls do not duplicate it; a null
		// bank only clears the selection.
		if (bank != null && cmbModel.getIndexOf(bank) < 0) {
			ArrayList rows = new ArrayList(cmbModel.getDataArray());
			rows.add(bank);
			cmbModel.setDataArray(rows);
		}
		setSelectedItem(bank);
	}

	/** The bank chosen or typed. */
	public String getSelectedCode() {
		// Typed text, trimmed, wins over the list selection; blank text falls back to the selected
		// item.
		if (isEditable() && getEditor().getItem() != null && getEditor().getItem().toString().trim().length() > 0) {
			return getEditor().getItem().toString().trim();
		}
		return getSelectedItem() == null ? null : getSelectedItem().toString();
	}

	/** Shows the banks, in the colour set (for a bank that is not available any more). */
	public static class BankComboBoxRenderer extends DefaultListCellRenderer {

		private Color color;

		public void setColor(Color color) {
			this.color = color;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The colour applies only to unselected items; a null colour keeps the default look.
			if (color != null && !isSelected) {
				c.setBackground(color);
			}
			return c;
		}
	}
}
