/*
 * Shows the clients of one customer, found by customer number, and hands the choice back to the
 * screen that opened it. Before showing it, the caller sets the calling screen, its mode and the
 * customer number. setCustomerNumber loads the customer and then its clients. The OK button and a
 * typed client number both end in selectClient. selectClient reloads the client from the server,
 * stores it with the customer in PWBSettings and shows the calling screen with genLabel.
 */
package obvatia.ts.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.Client;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.IMainApplicationTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.DefaultListCellRenderer;
import javax.swing.event.ChangeEvent;

/**
 * Choice of the client (resident) of a customer that a new label is made for. The calling screen passes
 * its number and mode and the customer number; the client chosen becomes PWBSettings.client and the calling
 * screen is shown again with genLabel set, Cancel shows it again without.
 */
public class ScreenSelectClient extends JPanel implements IScreenTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	private IMainApplicationTS mainAppTS;
	private int screenNumber;
	private int mode;

	/**
	 * Where Cancel and selectClient return to; both are 0 until the setters are called.
	 */
	private int callingScreen;
	private int callingScreenMode;
	/**
	 * Customer found by the last setCustomerNumber, or null if none was found; selectClient copies
	 * it into PWBSettings.customer.
	 */
	private Customer customer;

	private final DefaultListModel clients = new DefaultListModel();
	private final JList lstClients = new JList(clients);
	private final JLabel lblCustomer = new JLabel();

	public ScreenSelectClient() {
		super(new BorderLayout());
		lblCustomer.setFont(TSSettings.BUTTON_BIG_FONT);
		lstClients.setFont(TSSettings.TEXT_FIELD_FONT);
		lstClients.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstClients.setCellRenderer(new DefaultListCellRenderer() {
			public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Client c = (Client) value;
				// Each row shows the client number and the name.
				return super.getListCellRendererComponent(list, c.getClientNumber() + "  " + c.getName(), index, isSelected, cellHasFocus);
			}
		});

		ButtonTS btnOk = button(UIManager.getString("OptionPane.okButtonText"), "/obvatia/ts/icons/Ok.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK with nothing selected does nothing.
				if (lstClients.getSelectedIndex() >= 0) {
					selectClient((Client) clients.get(lstClients.getSelectedIndex()));
				}
			}
		});
		ButtonTS btnCancel = button(res.getString("btnCancel_Text"), "/obvatia/ts/icons/Cancel.gif", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel returns without parameters and leaves PWBSettings untouched.
				mainAppTS.showScreen(callingScreen, callingScreenMode);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 6));
		buttons.add(btnOk);
		buttons.add(btnCancel);

		add(lblCustomer, BorderLayout.NORTH);
		add(new JScrollPane(lstClients), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	private ButtonTS button(String text, String icon, ActionListener listener) {
		ButtonTS button = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		button.setText(text);
		button.setIconResource(icon);
		button.setPreferredSize(new Dimension(180, 50));
		button.addActionListener(listener);
		return button;
	}

	public void setCallingScreen(int callingScreen) {
		this.callingScreen = callingScreen;
	}

	public void setCallingScreenMode(int callingScreenMode) {
		this.callingScreenMode = callingScreenMode;
	}

	/**
	 * Widens the int to long and delegates.
	 */
	public void setCustomerNumber(int customerNumber) {
		setCustomerNumber((long) customerNumber);
	}

	/**
	 * Lists the clients of the customer with that number.
	 */
	public void setCustomerNumber(long customerNumber) {
		// Cleared first, so an unknown number or a failed call leaves an empty list, no customer
		// and a blank label.
		clients.clear();
		customer = null;
		lblCustomer.setText("");
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("number", 1, Long.valueOf(customerNumber), 9);
			ArrayList customers = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Customer.class);
			if (customers == null || customers.isEmpty()) {
				return;
			}
			// Only the first customer returned is used.
			customer = (Customer) customers.get(0);
			lblCustomer.setText(customer.getNumber() + " " + customer.getName());
			sc = new SelectionCriteria();
			// Clients are selected by the customer's internal ID, not by the number typed.
			sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
			ArrayList list = ProxyAppServer.getInstance().getPWBMgr().getClientCollectionForCombo(sc);
			if (list != null) {
				for (Iterator it = list.iterator(); it.hasNext();) {
					clients.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	/**
	 * The client number typed on the keypad chooses the client.
	 */
	public void keypadTextEntered(String keypadText) {
		long number;
		try {
			// Surrounding spaces are trimmed, so "  42 " selects client 42; text that is not a
			// number is ignored silently.
			number = Long.parseLong(keypadText.trim());
		} catch (NumberFormatException nfe) {
			return;
		}
		for (int i = 0; i < clients.size(); i++) {
			Client c = (Client) clients.get(i);
			// The first client with that number in the list is chosen.
			if (c.getClientNumber() == number) {
				selectClient(c);
				return;
			}
		}
		OptionPaneTS.showMessageDialog(this, res.getString("msgClientNotFound"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
	}

	private void selectClient(Client c) {
		try {
			// The client is reloaded by ID instead of using the list object; if this fails,
			// PWBSettings keeps its old client and customer and this screen stays shown.
			PWBSettings.client = (Client) ProxyAppServer.getInstance().getPWBMgr().getClient(c.getID());
			PWBSettings.customer = customer;
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			return;
		}
		HashMap params = new HashMap();
		// The calling screen receives genLabel = TRUE; Cancel sends no parameters.
		params.put("genLabel", Boolean.TRUE);
		mainAppTS.showScreen(callingScreen, callingScreenMode, params);
	}

	public void setTSParent(IMainApplicationTS mainAppTS) {
		this.mainAppTS = mainAppTS;
	}

	public IMainApplicationTS getTSParent() {
		return mainAppTS;
	}

	public void setScreenNumber(int screenNumber) {
		this.screenNumber = screenNumber;
	}

	public String getTitle() {
		return res.getString("titleSelectClient");
	}

	public Box getToolBar() {
		return null;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Only the selection is cleared; the list keeps the last customer's clients until
	 * setCustomerNumber is called again.
	 */
	public void setInitialMode() {
		lstClients.clearSelection();
	}

	public void addKeyadNumeric(KeypadNumeric keypad) {
		keypad.setType(KeypadNumeric.TYPE_INTEGER);
	}

	public void removeKeyadNumeric(KeypadNumeric keypad) {
	}

	public void stateChanged(ChangeEvent e) {
	}

	public void close() {
	}
}
