/*
 * Fills a one-column combo box with email status descriptions taken from EmailStatus. The factory
 * loads the description of every code, and refreshCmbEmailStatusForMaintainInvoiceHeader later
 * replaces the rows with the choices for one invoice header. The rows are the description strings
 * themselves, so selection and lookup go by text, not by status code.
 */
package obvatia.forms.customer;

import obvatia.swing.JABSComboBox;
import obvatia.swing.table.ABSPOTableModel;

import java.util.ArrayList;

/**
 * Combo box of the email statuses of an invoice; its items are the descriptions of the
 * statuses (see EmailStatus).
 */
public class EmailStatusComboBox extends JABSComboBox {

	private EmailStatusComboModel cmbModel;

	private EmailStatusComboBox(EmailStatusComboModel cmbModel) {
		super(cmbModel);
		this.cmbModel = cmbModel;
	}

	/** A box holding every status. */
	public static EmailStatusComboBox createEmailStatusComboBox() {
		EmailStatusComboBox cmb = new EmailStatusComboBox(new EmailStatusComboModel());
		// Descriptions are added in the order getAllEmailStatusCodes returns the codes, so that
		// order is the order of the items.
		ArrayList descriptions = new ArrayList();
		int[] codes = EmailStatus.getAllEmailStatusCodes();
		for (int i = 0; i < codes.length; i++) {
			descriptions.add(EmailStatus.getEmailStatusDescriptionFromCode(codes[i]));
		}
		cmb.cmbModel.setDataArray(descriptions);
		return cmb;
	}

	/**
	 * The statuses an invoice header can be set to: not to be emailed and to be emailed (for
	 * emailing again), besides its current status, which is selected.
	 */
	public void refreshCmbEmailStatusForMaintainInvoiceHeader(int currentEmailStatus) {
		ArrayList descriptions = new ArrayList();
		descriptions.add(EmailStatus.getEmailStatusDescriptionFromCode(EmailStatus.NOT_TO_SEND));
		descriptions.add(EmailStatus.getEmailStatusDescriptionFromCode(EmailStatus.TO_SEND));
		String current = EmailStatus.getEmailStatusDescriptionFromCode(currentEmailStatus);
		// The current status is appended only when it is not null and not one of the two. For
		// example, current TO_SEND gives just two rows with the second selected, while any other
		// status adds a third row.
		if (current != null && !descriptions.contains(current)) {
			descriptions.add(current);
		}
		cmbModel.setDataArray(descriptions);
		// When the current code has no description, the selection is set to null.
		setSelectedItem(current);
	}

	/** Rows of the box: the description of a status. */
	static class EmailStatusComboModel extends ABSPOTableModel {

		public int getColumnCount() {
			return 1;
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		public Object getValueAt(int row, int column) {
			// The single column shows the row object, which is the description string itself.
			return getObjectAt(row);
		}
	}
}
