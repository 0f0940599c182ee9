/*
 * Takes a customer number from the keypad, looks the customer up on the application server and
 * starts a WeighingTicket for it. The ticket is handed to the TSAppWeighingTicket parent with
 * setDataObject before screen 2 is displayed, so the next screen finds it already set. setTSParent
 * must run first, since both keypad input and setInitialMode use the parent.
 */
package obvatia.ts.weighing;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

/**
 * First screen of the weighing ticket program: the customer number typed on the keypad starts a new ticket
 * for that customer, weighed today, which the second screen takes the weights for.
 */
public class Screen1 extends JPanel implements IScreenTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSWeighing_Res");

	private TSAppWeighingTicket tsApp;
	private int screenNumber;
	private int mode;

	public Screen1() {
		super(new BorderLayout());
		JLabel lblCustomer = new JLabel(res.getString("lblEnterCustomer"));
		lblCustomer.setFont(TSSettings.BUTTON_BIG_FONT);
		lblCustomer.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		add(lblCustomer, BorderLayout.NORTH);
	}

	public void keypadTextEntered(String keypadText) {
		long number;
		try {
			// Any text that is not a whole number, such as "12a" or an empty entry, is reported as
			// an unknown customer without asking the server.
			number = Long.parseLong(keypadText.trim());
		} catch (NumberFormatException nfe) {
			OptionPaneTS.showMessageDialog(this, res.getString("msgUnknownCustomer"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("customernumber", 1, number, 9);
			ArrayList customers = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Customer.class);
			// No match, or a null result, gives the same unknown customer message; with several
			// matches the first one is used.
			if (customers == null || customers.isEmpty()) {
				OptionPaneTS.showMessageDialog(this, res.getString("msgUnknownCustomer"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			WeighingTicket wt = new WeighingTicket();
			wt.setCustomer((Customer) customers.get(0));
			// Whether this is a soil ticket comes from the program, not from this screen.
			wt.setSoilTicket(tsApp.isSoilTicket());
			// The weighing date is today, taken from the current time of this station.
			wt.setWeighingDate(new java.sql.Date(System.currentTimeMillis()));
			// Processing and invoicing business unit are both the current one.
			wt.setProcessBU(ABSSettings.getCurrentBusinessUnit());
			wt.setInvoiceBU(ABSSettings.getCurrentBusinessUnit());
			// a new ticket is in progress (status 20) until it is processed
			wt.setStatus(ProxyAppServer.getInstance().getDeliveryMgr().getStatus("WN", "20"));
			tsApp.setDataObject(wt);
			tsApp.displayScreen(2);
		} catch (Exception ex) {
			// Any server failure shows its message; no ticket is handed on and screen 2 is not
			// shown.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	public void setTSParent(IMainApplicationTS mainAppTS) {
		// The cast requires the parent to be a TSAppWeighingTicket.
		tsApp = (TSAppWeighingTicket) mainAppTS;
	}

	public IMainApplicationTS getTSParent() {
		return tsApp;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}

	public String getTitle() {
		return null;
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setInitialMode() {
		tsApp.setInfoHeaderToTransfer(false);
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
		// The keypad is set to whole numbers, to match the parse in keypadTextEntered.
		keypad.setType(KeypadNumeric.TYPE_INTEGER);
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
	}
}
