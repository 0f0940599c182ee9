/*
 * Resolves a short count code to a product, size and finishing method for one customer. It follows
 * the same flow as the client selection: set the customer, client and code; then either take an
 * exact match from getPSFMForExactMatchingShortCode, or fill the list with
 * refreshAllPSFMStartingWithShortCode and show the modal dialog. Two labels above the list show
 * the chosen client and, in red, the flags passed to setFlags. getSelectedObject returns the pick,
 * or null after Cancel.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.DTOSelectClient;
import obvatia.bl.pwb.DTOSelectProductSizeFinMethod;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Chooses the product, size and finishing method of a count code at the sort device: the one whose
 * short code is the code scanned, or one of those of the customer whose short code starts with it. The
 * client and its flags are shown above the list.
 */
public class DialogSelectProductSizeFinMethodSortDevice extends JDialog {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");
	private Customer customer;
	/**
	 * Kept for display only; the server lookups use the customer ID, not the client.
	 */
	private DTOSelectClient client;
	private String shortCode;
	private JLabel lblClient = new JLabel(" ");
	private JLabel lblFlags = new JLabel(" ");
	private DefaultListModel listModel = new DefaultListModel();
	private JList lstPSFM = new JList(listModel);
	/**
	 * Set by OK from the list selection and cleared by Cancel and by a refresh.
	 */
	private DTOSelectProductSizeFinMethod selectedObject;

	public DialogSelectProductSizeFinMethodSortDevice(MainApplicationTS1 parent) {
		super(parent, true);
		setTitle(res.getString("titleSelectProduct"));
		lblClient.setFont(TSSettings.TEXT_FIELD_FONT);
		lblFlags.setFont(TSSettings.TEXT_FIELD_FONT);
		// Flags are shown in red so they stand out above the list.
		lblFlags.setForeground(Color.RED);
		lstPSFM.setFont(TSSettings.TEXT_FIELD_FONT);
		lstPSFM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstPSFM.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				DTOSelectProductSizeFinMethod p = (DTOSelectProductSizeFinMethod) value;
				// Example: product "SH" "Shirt" with finishing method "F1" "Folded" gives "SH
				// Shirt  F1 Folded"; null descriptions become empty text, but the codes are
				// printed as they are.
				String text = p.getProductCode() + " " + (p.getProductDescription() == null ? "" : p.getProductDescription())
						+ "  " + p.getFinishingMethodCode() + " "
						+ (p.getFinishingMethodDescription() == null ? "" : p.getFinishingMethodDescription());
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		JScrollPane scroll = new JScrollPane(lstPSFM);
		scroll.setPreferredSize(new Dimension(600, 400));
		ButtonTS btnOk = new ButtonTS();
		btnOk.setText(res.getString("btnOk"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK with no row selected gives null, the same as Cancel.
				selectedObject = (DTOSelectProductSizeFinMethod) lstPSFM.getSelectedValue();
				setVisible(false);
			}
		});
		ButtonTS btnCancel = new ButtonTS();
		btnCancel.setText(res.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedObject = null;
				setVisible(false);
			}
		});
		// Two stacked rows put the client label above the flags label.
		JPanel north = new JPanel(new GridLayout(2, 1));
		north.add(lblClient);
		north.add(lblFlags);
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		ABSTSApplication.centerApplication(this);
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setClient(DTOSelectClient client) {
		// Setting the client also blanks the flags label, so call setFlags after setClient or the
		// flags are lost.
		this.client = client;
		// Example: client 12 Smith shows "12 Smith"; null shows a single space.
		lblClient.setText(client == null ? " " : client.getClientNumber() + " " + client.getClientName());
		lblFlags.setText(" ");
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	/**
	 * Shows the flags (of the client).
	 */
	public void setFlags(ArrayList flags) {
		// Example: flags A "Torn" and B without a description give "A Torn, B "; the comma goes
		// only between entries.
		StringBuilder sb = new StringBuilder();
		if (flags != null) {
			for (Iterator it = flags.iterator(); it.hasNext();) {
				// Every element must be a Flag; anything else fails this cast.
				Flag f = (Flag) it.next();
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(f.getCode()).append(' ').append(f.getDescription() == null ? "" : f.getDescription());
			}
		}
		// A null or empty list shows a single space, clearing what an earlier client showed.
		lblFlags.setText(sb.length() == 0 ? " " : sb.toString());
	}

	/**
	 * @return the product, size and finishing method of the customer whose short code is the short code;
	 *         null for none
	 */
	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode() {
		try {
			// Only the customer ID and the code are sent; the client set here is not part of the
			// lookup.
			return ProxyAppServer.getInstance().getPWBMgr().getPSFMForExactMatchingShortCode(customerID(), shortCode);
		} catch (Exception ex) {
			// Errors are only logged, so null means either no match or a failed call.
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			return null;
		}
	}

	/**
	 * Lists those of the customer whose short code starts with the short code.
	 */
	public void refreshAllPSFMStartingWithShortCode() {
		listModel.clear();
		// The previous choice is dropped with the list, so getSelectedObject cannot return an
		// entry of an earlier search.
		selectedObject = null;
		try {
			ArrayList list = ProxyAppServer.getInstance().getPWBMgr().getAllPSFMForShortCode(customerID(), shortCode);
			if (list != null) {
				for (Iterator it = list.iterator(); it.hasNext();) {
					listModel.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			// A failed list load is shown to the user; the list stays empty.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		if (!listModel.isEmpty()) {
			// The first entry is preselected so OK picks it directly.
			lstPSFM.setSelectedIndex(0);
		}
	}

	/**
	 * @return the choice; null when the dialog was cancelled
	 */
	public DTOSelectProductSizeFinMethod getSelectedObject() {
		return selectedObject;
	}

	private long customerID() {
		// -1 stands for no customer.
		return customer == null ? -1 : customer.getID();
	}
}
