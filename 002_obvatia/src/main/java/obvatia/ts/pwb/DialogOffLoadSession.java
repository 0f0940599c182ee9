/*
 * Offloads one sort session in a modal dialog. showDialog asks for confirmation, has the server
 * offload the session of the batch, and prints the returned client delivery notes by their IDs. It
 * then shows the last scan in the top label and opens the list of locations the server still
 * reports for the session. The renderer turns each LTXSortSessionLocContents into one text line.
 * "Location emptied" sends the selected entries to the server and reloads the list through
 * refreshLocations, so the list always reflects the server's state rather than local edits.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.LTXSortSession;
import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.MainApplicationTS1;
import obvatia.ts.OptionPaneTS;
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Offloads a sort session of the sort device: the batch of the session is closed (when still open), the
 * client delivery notes of the session are made and printed, and the locations that still hold items are
 * listed; each location emptied is taken off the session.
 */
public class DialogOffLoadSession extends JDialog {

	/**
	 * Texts come from the sort device scan bundle, which DialogSelectClientSortDevice and
	 * DialogSelectProductSizeFinMethodSortDevice share.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");
	private MainApplicationTS1 parent;
	private JLabel lblCurrent = new JLabel(" ");
	private DefaultListModel listModel = new DefaultListModel();
	private JList lstLocations = new JList(listModel);
	/**
	 * Set by every showDialog call; refreshLocations reads its ID each time the list is reloaded.
	 */
	private LTXSortSession session;

	public DialogOffLoadSession(MainApplicationTS1 parent) {
		super(parent, true);
		this.parent = parent;
		setTitle(res.getString("titleOffLoadSession"));
		lblCurrent.setFont(TSSettings.TEXT_FIELD_FONT);
		lstLocations.setFont(TSSettings.TEXT_FIELD_FONT);
		lstLocations.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Every list element is an LTXSortSessionLocContents, because refreshLocations
				// adds only those; any other value would fail this cast.
				LTXSortSessionLocContents c = (LTXSortSessionLocContents) value;
				// Example: row A, position 3 with 5 items gives "A - 3 (5)"; a missing location
				// gives an empty prefix.
				String location = c.getLtxSortSessionLocation() == null ? ""
						: c.getLtxSortSessionLocation().getRowCode() + " - " + c.getLtxSortSessionLocation().getPositionCode()
								+ " (" + c.getLtxSortSessionLocation().getItemsInLocation() + ")";
				// Missing customer name, client or room each become empty text, so the two-space
				// separators still line up, e.g. "A - 3 (5)  Home  12 Smith  101".
				String text = location + "  " + (c.getCustomerName() == null ? "" : c.getCustomerName()) + "  "
						+ (c.getClient() == null ? "" : c.getClient().getClientNumber() + " " + c.getClient().getName()) + "  "
						+ (c.getRoom() == null ? "" : c.getRoom());
				// The built text, not the entry, is handed to the default renderer, so the
				// selection colours and font still come from it.
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		JScrollPane scroll = new JScrollPane(lstLocations);
		// The preferred size gives the list a fixed 700 by 400 area before pack() sizes the dialog
		// around it.
		scroll.setPreferredSize(new Dimension(700, 400));
		ButtonTS btnEmpty = new ButtonTS();
		btnEmpty.setText(res.getString("btnLocationEmptied"));
		btnEmpty.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionLocationsEmptied();
			}
		});
		ButtonTS btnClose = new ButtonTS();
		btnClose.setText(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Closing only hides the dialog, so the same instance with its list and label can
				// be shown again by the next showDialog.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnEmpty);
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(lblCurrent, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		// Centred after pack() so the centring uses the final size.
		ABSTSApplication.centerApplication(this);
	}

	/**
	 * Offloads the session after confirmation and shows the locations to empty.
	 *
	 * @param idCode the code scanned last (shown)
	 * @param uri the item scanned last (shown)
	 * @param rowPosition the location of the item scanned last (shown)
	 */
	public void showDialog(String idCode, LTXSortSession session, URIScanInfo uri, String rowPosition) {
		// The session is stored before the null check, so refreshLocations always works on the
		// session of the latest call.
		this.session = session;
		// Without a session or a batch, nothing is offloaded and the dialog is not shown.
		if (session == null || session.getBatch() == null) {
			return;
		}
		int answer = OptionPaneTS.showConfirmDialog(parent, res.getString("msgOffLoadSession"), res.getString("Warning"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Any answer other than Yes, including closing the confirmation, leaves the session
		// untouched.
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			// The batch ID and session ID together select what the server offloads; it returns the
			// created client delivery notes.
			ArrayList cdns = ProxyAppServer.getInstance().getPWBMgr().offLoadSessionForSortDeviceScan(
					session.getBatch().getID(), session.getID());
			// the offload gives the notes by their ids only (in box order): the print loads them by id
			ArrayList cdnIDs = new ArrayList();
			// A null result gives an empty ID list rather than an exception, and the print call
			// still runs.
			for (int i = 0; cdns != null && i < cdns.size(); i++)
				cdnIDs.add(Long.valueOf(((ClientDeliveryNote) cdns.get(i)).getID()));
			// The flags and the 0 are passed through unchanged to the print helper;
			// "SortDeviceScan" and the error title are its caller context.
			PrintClientDeliveryNoteUtil.printClientDeliveryNotes(session.getBatch().getID(), parent, "SortDeviceScan",
					res.getString("Error"), true, false, 0, cdnIDs);
		} catch (Exception ex) {
			// On a failed offload or print, the error is shown and the dialog is not opened, so no
			// location list appears for a half-finished offload.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
			return;
		}
		// Example: code "X1", a scan of client 12 Smith and position "A-3" give "X1  12 Smith
		// A-3"; an empty or null code gives a single space so the label keeps its line.
		lblCurrent.setText(idCode == null || idCode.length() == 0 ? " "
				: idCode + (uri == null ? "" : "  " + uri.getClientNumber() + " " + uri.getClientName())
						+ (rowPosition == null ? "" : "  " + rowPosition));
		refreshLocations();
		// The dialog is modal, so this call blocks until Close hides it.
		setVisible(true);
	}

	private void refreshLocations() {
		// The model is cleared first, so a failed server call leaves an empty list rather than
		// stale locations.
		listModel.clear();
		try {
			ArrayList<LTXSortSessionLocContents> locations = ProxyAppServer.getInstance().getPWBMgr()
					.offLoadGetLocationsForSortDeviceScan(session.getID());
			// A null answer is treated as no locations.
			if (locations != null) {
				for (Iterator<LTXSortSessionLocContents> it = locations.iterator(); it.hasNext();) {
					listModel.addElement(it.next());
				}
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	/**
	 * The locations selected were emptied: they are taken off the session.
	 */
	private void actionLocationsEmptied() {
		// With multiple selection allowed, several emptied locations can be sent in one call; no
		// selection does nothing.
		Object[] selected = lstLocations.getSelectedValues();
		if (selected.length == 0) {
			return;
		}
		// The selected entries are copied into an ArrayList because the server call takes a list.
		ArrayList list = new ArrayList();
		for (int i = 0; i < selected.length; i++) {
			list.add(selected[i]);
		}
		try {
			ProxyAppServer.getInstance().getPWBMgr().offLoadDeleteLocationForSortDeviceScan(list);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
		// The list is reloaded even after an error, so it shows what the server actually kept.
		refreshLocations();
	}
}
