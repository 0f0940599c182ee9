/*
 * Shows the current weighing ticket in the header. mapObjectToScreen writes the ticket's number,
 * customer, date, status code and transfer mark into labels that otherwise stay empty. The
 * constructor calls it only for a non-null object, and a null ticket passed to it later blanks
 * every field.
 */
package obvatia.ts.weighing;

import obvatia.bl.delivery.WeighingTicket;
import obvatia.ts.HeaderPanelTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;

import java.awt.GridLayout;

import javax.swing.JLabel;

/**
 * Header of the weighing ticket program: number, customer, weighing date and status of the ticket, and
 * whether it is a transfer.
 */
public class WeighingTicketInfo extends HeaderPanelTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSWeighing_Res");

	private JLabel txtTicketNumber = new JLabel();
	private JLabel txtCustomer = new JLabel();
	private JLabel txtWeighingDate = new JLabel();
	private JLabel txtStatus = new JLabel();
	private JLabel lblTransfer = new JLabel();

	public WeighingTicketInfo(TSAppWeighingTicket tsApp, Object dataObject) {
		super(tsApp, dataObject);
		// Cells fill in the order they are added: five captions on the top row and five values
		// below. The fifth caption is an empty label, so the transfer mark sits alone beneath it.
		setLayout(new GridLayout(2, 5, 12, 4));
		add(label(res.getString("lblTicketNumber")));
		add(label(res.getString("lblCustomer")));
		add(label(res.getString("lblWeighingDate")));
		add(label(res.getString("lblStatus")));
		add(new JLabel());
		add(field(txtTicketNumber));
		add(field(txtCustomer));
		add(field(txtWeighingDate));
		add(field(txtStatus));
		add(field(lblTransfer));
		if (dataObject != null) {
			mapObjectToScreen(dataObject);
		}
	}

	private JLabel label(String text) {
		JLabel label = new JLabel(text);
		label.setFont(TSSettings.BUTTON_FONT);
		return label;
	}

	private JLabel field(JLabel label) {
		label.setFont(TSSettings.TEXT_FIELD_FONT);
		return label;
	}

	@Override
	public void mapObjectToScreen(Object dataObject) {
		// The superclass gets the same object before the labels are filled.
		super.mapObjectToScreen(dataObject);
		WeighingTicket wt = (WeighingTicket) dataObject;
		if (wt == null) {
			txtTicketNumber.setText("");
			txtCustomer.setText("");
			txtWeighingDate.setText("");
			txtStatus.setText("");
			setTransfer(false);
			return;
		}
		// A ticket number of 0 shows blank, so a ticket without a stored number has no number in
		// the header. The customer shows as number and name, e.g. "300 " followed by the name.
		txtTicketNumber.setText(wt.getTicketNumber() == 0 ? "" : String.valueOf(wt.getTicketNumber()));
		txtCustomer.setText(wt.getCustomer() == null ? "" : wt.getCustomer().getNumber() + " " + wt.getCustomer().getName());
		txtWeighingDate.setText(wt.getWeighingDate() == null ? "" : wt.getWeighingDate().toString());
		// Only the status code is shown, not a description.
		txtStatus.setText(wt.getStatus() == null ? "" : wt.getStatus().getCode());
		setTransfer(wt.isTransfer());
	}

	/**
	 * Shows whether the ticket is a transfer.
	 */
	public void setTransfer(boolean transfer) {
		lblTransfer.setText(transfer ? res.getString("lblTransfer") : "");
	}
}
