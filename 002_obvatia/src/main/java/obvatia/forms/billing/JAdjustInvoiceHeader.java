/*
 * Shows an invoice's number, date, customer and total above a table of its lines. The edited lines
 * stay in the table model until store copies them into the invoice and sends it to the billing
 * manager. lastDummyID is handed out through getNextDummyID and starts again at zero each time an
 * invoice is shown. The total field is recomputed from the table rows both after a single line
 * change and after the server returns recomputed lines. Both paths mark the form as changed, and
 * store clears that mark.
 */
package obvatia.forms.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRedisplayDate;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;

/**
 * Adjusts the lines of an invoice before it is stored: the lines are changed in the invoice lines
 * table (JInvoiceLine windows) and kept in memory, new lines with negative dummy IDs. With
 * automatic recalculation the server recomputes the invoice (taxes and special charges) after each
 * line, and the table shows the recomputed lines; otherwise only the total is updated. Saving
 * stores the invoice with its lines.
 */
public class JAdjustInvoiceHeader extends JABSPresentationObject {

	private ABSResourceBundle res;

	private JABSRedisplayField txtInvoiceNumber;
	private JABSRedisplayDate txtInvoiceDate;
	private JABSRedisplayField txtCustomer;
	private JABSRealRedisplayField txtTotalAmount;
	private JABSCheckBox cbAutoRecalculate;
	private InvoiceLineTable invoiceLineTable;

	/** the last dummy ID given to a new line */
	private int lastDummyID = 0;

	public JAdjustInvoiceHeader() {
		super();
	}

	public JAdjustInvoiceHeader(DataEntryFormIC parentDataEntryForm) {
		super(parentDataEntryForm);
	}

	protected void jbInit() {
		res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
		txtInvoiceNumber = new JABSRedisplayField();
		txtInvoiceNumber.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		txtInvoiceDate = new JABSRedisplayDate();
		txtInvoiceDate.setPreferredSize(ABSGridBagPanel.DATE_FIELD);
		txtCustomer = new JABSRedisplayField();
		txtCustomer.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtTotalAmount = new JABSRealRedisplayField(14, 2);
		txtTotalAmount.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		cbAutoRecalculate = new JABSCheckBox();
		cbAutoRecalculate.setText(res.getString("cbAutoRecalculate"));
		// Set once while the form is built and not reset when another invoice is loaded, so the
		// user's last choice carries over between invoices.
		cbAutoRecalculate.setSelected(true);

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("colInvoiceNumber")), 1, 1);
		panel.addComponent(txtInvoiceNumber, 1, 2);
		panel.addComponent(new JLabel(res.getString("colInvoiceDate")), 1, 3);
		panel.addComponent(txtInvoiceDate, 1, 4);
		panel.addComponent(new JLabel(res.getString("colCustomerName")), 2, 1);
		panel.addComponent(txtCustomer, 2, 2, 3, 1);
		panel.addComponent(new JLabel(res.getString("lblAmount_Text")), 3, 1);
		panel.addComponent(txtTotalAmount, 3, 2);
		panel.addComponent(cbAutoRecalculate, 3, 3, 2, 1);

		invoiceLineTable = new InvoiceLineTable(this);
		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(invoiceLineTable, BorderLayout.CENTER);
	}

	/** True when the server recomputes taxes and special charges after each changed line. */
	public boolean autoRecalculateTaxesAndSpecialCharges() {
		return cbAutoRecalculate.isSelected();
	}

	/** A new dummy ID (negative) for a line not stored yet. */
	public int getNextDummyID() {
		// Pre-decrement makes the first ID -1, then -2 and so on, so new lines of one invoice
		// never share an ID and never get zero.
		return --lastDummyID;
	}

	public PersistentObject load(long id) throws Exception {
		return ProxyAppServer.getInstance().getBillingMgr().getInvoiceHeader(id);
	}

	protected void mapObjectToScreen(PersistentObject po) {
		InvoiceHeader ih = (InvoiceHeader) po;
		// Dummy IDs start again for every invoice shown, so each invoice's first new line is -1.
		lastDummyID = 0;
		if (ih == null) {
			clearAllFields();
			// The cast selects the invoice overload of populate for the null argument.
			invoiceLineTable.populate((InvoiceHeader) null);
			return;
		}
		txtInvoiceNumber.setText(String.valueOf(ih.getInvoiceNumber()));
		txtInvoiceDate.setDate(ih.getInvoiceDate());
		txtCustomer.setText(ih.getCustomer() == null ? "" : ih.getCustomer().getNumber() + " " + ih.getCustomer().getName());
		// On load the total shown is the invoice's pay-this amount; after any line change it
		// becomes the sum of the line amounts.
		txtTotalAmount.setValue(ih.getPayThisAmount());
		invoiceLineTable.populate(ih);
	}

	/** Shows the lines of the invoice as the server recomputed them. */
	public void populateLineTable(ArrayList lines) {
		// Needs a current invoice. The server's lines replace the invoice's list before the table
		// is refilled from the invoice, so the table shows the recomputed lines.
		InvoiceHeader ih = (InvoiceHeader) getCurrentObject();
		ih.setInvoiceLines(lines);
		invoiceLineTable.populate(ih);
		txtTotalAmount.setValue(sumOfLines());
		setSomethingChanged(true);
	}

	/** Shows the total after a line was changed (its new amount given). */
	public void refreshAfterChangingLines(double changedLineAmount) {
		// The total is summed again over every row of the table. Example: rows of 10.00, 5.50 and
		// -2.00 show 13.50.
		txtTotalAmount.setValue(sumOfLines());
		setSomethingChanged(true);
	}

	/**
	 * Adds the amount of each row; a missing data array gives 0.
	 */
	private double sumOfLines() {
		double sum = 0;
		ArrayList lines = invoiceLineTable.getTableModel().getDataArray();
		if (lines != null) {
			for (Iterator it = lines.iterator(); it.hasNext();) {
				sum += ((InvoiceLine) it.next()).getAmount();
			}
		}
		return sum;
	}

	/**
	 * Copies the table rows into the invoice, including new lines that still carry dummy IDs.
	 */
	protected void mapScreenToObject(PersistentObject po) {
		((InvoiceHeader) po).setInvoiceLines(invoiceLineTable.getTableModel().getDataArray());
	}

	/** Stores the invoice with its adjusted lines. */
	public void store() throws Exception {
		InvoiceHeader ih = (InvoiceHeader) getCurrentObject();
		// Lines are copied into the invoice first, because the table model holds the edits and the
		// invoice does not.
		mapScreenToObject(ih);
		ProxyAppServer.getInstance().getBillingMgr().updateInvoiceHeader(ih);
		// Cleared only after the server call returns; if updateInvoiceHeader throws, the form
		// stays marked as changed.
		setSomethingChanged(false);
	}

	public JABSTablePanel getTableForCounter() {
		return invoiceLineTable;
	}
}
