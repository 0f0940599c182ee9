/*
 * Modal dialog with two read-only tables on tabs: the missing products and the incomplete notes of
 * PWBSettings.batch and PWBSettings.presortNumber. The constructor builds the tables, fills them
 * once through refresh, packs and centers the dialog. refresh clears both tables first, so any
 * early return or error leaves them empty. Each server row loses its first value, an ID, and the
 * rest fills the columns in order.
 */
package obvatia.ts.pwb;

import obvatia.ABSTSApplication;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Completeness of the batch worked on (and its presort number): the products still missing to complete
 * the client delivery notes, and the notes that are not complete, with the items late, delayed or in
 * rewash.
 */
public class CompletenessDialog extends JDialog {

	/**
	 * Used for the column headers as well as for the texts, so the headers are read from the same
	 * bundle.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	/**
	 * Filled only by refresh; jbInit must create these models before refresh runs, which the
	 * constructor keeps.
	 */
	private DefaultTableModel missingProductsModel;
	private DefaultTableModel incompleteNotesModel;

	public CompletenessDialog(JFrame parent) {
		// Modal, so setVisible returns only when the close button disposes the dialog.
		super(parent, true);
		setTitle(res.getString("titleCompleteness"));
		jbInit();
		// Filled before pack, so the window is sized with the data already in place.
		refresh();
		pack();
		ABSTSApplication.centerApplication(this);
	}

	private void jbInit() {
		// columns of the rows of getDataForCompletnessCheckOutscanSort (the first, an ID, is not shown)
		missingProductsModel = createModel(new String[] {"colProduct", "colProductDescription", "colSize",
				"colFinishingMethod", "colMissing", "colLate", "colDelayed", "colSpecialScans", "colRewash", "colTotal"});
		// The rows of the second list also start with an ID, which is not shown.
		incompleteNotesModel = createModel(new String[] {"colDeliveryNote", "colCustomer", "colClient", "colMissing",
				"colLate", "colDelayed", "colRewash", "colTotal"});

		JTabbedPane tabs = new JTabbedPane();
		tabs.setFont(TSSettings.BUTTON_FONT);
		tabs.addTab(res.getString("tabMissingProducts"), createTable(missingProductsModel));
		tabs.addTab(res.getString("tabIncompleteNotes"), createTable(incompleteNotesModel));

		ButtonTS btnClose = new ButtonTS();
		btnClose.setText(res.getString("btnClose"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new BorderLayout());
		buttons.add(btnClose, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabs, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Turns each resource key into a column header, and the overridden isCellEditable keeps every
	 * cell read-only.
	 */
	private DefaultTableModel createModel(String[] keys) {
		String[] names = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			names[i] = res.getString(keys[i]);
		}
		return new DefaultTableModel(names, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
	}

	private JScrollPane createTable(DefaultTableModel model) {
		JTable table = new JTable(model);
		table.setFont(TSSettings.TEXT_FIELD_FONT);
		// Rows of 28 pixels, in a 900 x 450 area, so each line can be read and touched on the
		// screen.
		table.setRowHeight(28);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(900, 450));
		return scroll;
	}

	/**
	 * Reads the completeness of the batch again.
	 */
	public void refresh() {
		// Both tables are emptied first, so a second call does not add the rows twice.
		missingProductsModel.setRowCount(0);
		incompleteNotesModel.setRowCount(0);
		if (PWBSettings.batch == null) {
			return;
		}
		try {
			ArrayList data = ProxyAppServer.getInstance().getPWBMgr().getDataForCompletnessCheckOutscanSort(
					PWBSettings.batch.getID(), -1, PWBSettings.presortNumber);
			// A null result leaves both tables empty.
			if (data == null) {
				return;
			}
			// Element 0 fills the missing products and element 1 the incomplete notes. A shorter
			// result leaves the matching table empty.
			addRows(missingProductsModel, data.size() > 0 ? (ArrayList) data.get(0) : null);
			addRows(incompleteNotesModel, data.size() > 1 ? (ArrayList) data.get(1) : null);
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}
	}

	/**
	 * Adds each row without its first value and without any values beyond the table's columns. A
	 * null list adds nothing.
	 */
	private static void addRows(DefaultTableModel model, ArrayList rows) {
		if (rows == null) {
			return;
		}
		for (Iterator it = rows.iterator(); it.hasNext();) {
			// Example: a row of 12 values for the 10 missing product columns gives subList(1, 11),
			// values 1 to 10. A row of 5 values gives subList(1, 5), four values, and
			// DefaultTableModel leaves the cells after them empty.
			ArrayList row = (ArrayList) it.next();
			// the first column is the ID of the line or note
			model.addRow(row.subList(1, Math.min(row.size(), model.getColumnCount() + 1)).toArray());
		}
	}
}
