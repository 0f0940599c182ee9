/*
 * Resolves a short count code to a client of one customer. The caller sets the customer and code
 * first. It then either asks getClientForExactMatchingShortCode for a single exact match, or fills
 * the list with refreshAllClientsStartingWithShortCode and shows the modal dialog. After the
 * dialog closes, getSelectedClient returns the choice. Both lookups go to the server with
 * customerID(), which is -1 when no customer was set.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.bl.customer.Customer;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Chooses the client of a count code at the sort device: the client whose short count code is the code
 * scanned, or one of the clients of the customer whose short code starts with it.
 */
public class DialogSelectClientSortDevice extends JDialog {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");
	private Customer customer;
	private String shortCode;
	private DefaultListModel listModel = new DefaultListModel();
	private JList lstClients = new JList(listModel);
	/**
	 * Written only by OK, Cancel and the refresh; OK with nothing selected also leaves it null.
	 */
	private DTOSelectClient selectedClient;

	public DialogSelectClientSortDevice(MainApplicationTS1 parent) {
		super(parent, true);
		setTitle(res.getString("titleSelectClient"));
		lstClients.setFont(TSSettings.TEXT_FIELD_FONT);
		// Single selection, because OK takes one client.
		lstClients.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstClients.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				DTOSelectClient c = (DTOSelectClient) value;
				// Example: code "7", client 12 Smith, department 2, room 101 gives "7  12 Smith  2
				// 101"; a null room adds nothing after the department.
				String text = c.getShortCountCode() + "  " + c.getClientNumber() + " " + c.getClientName() + "  "
						+ c.getDepartmentNo() + " " + (c.getRoomNo() == null ? "" : c.getRoomNo());
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		JScrollPane scroll = new JScrollPane(lstClients);
		scroll.setPreferredSize(new Dimension(600, 400));
		ButtonTS btnOk = new ButtonTS();
		btnOk.setText(res.getString("btnOk"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK takes whatever is selected; the refresh preselects the first row, so OK right
				// away returns the first client.
				selectedClient = (DTOSelectClient) lstClients.getSelectedValue();
				setVisible(false);
			}
		});
		ButtonTS btnCancel = new ButtonTS();
		btnCancel.setText(res.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel clears the choice, so a caller can tell a cancel from a pick by null.
				selectedClient = null;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		ABSTSApplication.centerApplication(this);
	}

	public void setCustomer(Customer customer) {
		// Must be set before either lookup; otherwise they run with customer ID -1.
		this.customer = customer;
	}

	public void setShortCode(String shortCode) {
		// The code both lookups match against; set it before calling them.
		this.shortCode = shortCode;
	}

	/**
	 * @return the client of the customer whose short count code is the short code; null for none
	 */
	public DTOSelectClient getClientForExactMatchingShortCode() {
		try {
			// The server decides the exact match; this method only forwards the customer ID and
			// the code.
			return ProxyAppServer.getInstance().getPWBMgr().getClientForExactMatchingShortCode(customerID(), shortCode);
		} catch (Exception ex) {
			// Errors are only logged, so null here means either no match or a failed call.
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}

	/**
	 * Lists the clients of the customer whose short code starts with the short code.
	 */
	public void refreshAllClientsStartingWithShortCode() {
		listModel.clear();
		// The old choice is cleared with the list, so a stale client is never returned after a new
		// search.
		selectedClient = null;
		try {
			// The boolean argument is passed through to the server unchanged.
			ArrayList clients = ProxyAppServer.getInstance().getPWBMgr().getAllClientsForShortCode(customerID(), shortCode, false);
			if (clients != null) {
				for (Iterator it = clients.iterator(); it.hasNext();) {
					listModel.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			// Unlike the exact lookup, a failed list load shows an error dialog.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		if (!listModel.isEmpty()) {
			// The first client is preselected so that OK or Enter can pick it without touching the
			// list.
			lstClients.setSelectedIndex(0);
		}
	}

	/**
	 * @return the client chosen; null when the dialog was cancelled
	 */
	public DTOSelectClient getSelectedClient() {
		return selectedClient;
	}

	private long customerID() {
		// -1 stands for no customer.
		return customer == null ? -1 : customer.getID();
	}
}
