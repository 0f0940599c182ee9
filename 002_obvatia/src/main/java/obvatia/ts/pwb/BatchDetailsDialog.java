/*
 * Modal dialog listing the presort batches of PWBSettings.batch in a read-only table. jbInit fills
 * the table from the server once, when the dialog is built. The dialog is then sized, centered on
 * its owner and closed by its single button.
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.PresortBatch;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog with the presort batches of the batch being closed (PWBSettings.batch): presort number,
 * delivery date, closed or not, and whether their residential delivery notes are made.
 */
public class BatchDetailsDialog extends JDialog {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSPWB_Res");

	public BatchDetailsDialog(Dialog owner) {
		// Modal, so the caller waits until the button disposes the dialog.
		super(owner, true);
		setTitle(res.getString("btnDetailsCloseBatch"));
		jbInit();
		pack();
		setLocationRelativeTo(owner);
	}

	private void jbInit() {
		// The four columns come from the resource bundle, and the overridden isCellEditable keeps
		// every cell read-only.
		DefaultTableModel model = new DefaultTableModel(new Object[] { res.getString("lblPresortNumber"), res.getString("lblDeliveryDate"),
				res.getString("lblClosePresort_Text"), res.getString("lblResidentialDelNotes") }, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		try {
			// Without a batch, details stays null and the table is shown empty.
			ArrayList details = PWBSettings.batch == null ? null : ProxyAppServer.getInstance().getPWBMgr().getPresortBatchDetails(PWBSettings.batch.getID());
			if (details != null) {
				for (Object o : details) {
					PresortBatch pb = (PresortBatch) o;
					// Example: a presort batch with rdnCreated 2 shows true in the last column,
					// one with 0 shows false.
					model.addRow(new Object[] { Integer.valueOf(pb.getPresortNumber()), pb.getDeliveryDate(), Boolean.valueOf(pb.isClosed()),
							Boolean.valueOf(pb.getRdnCreated() > 0) });
				}
			}
		} catch (Exception ex) {
			// On an error the exception is only handled, and the dialog still opens with the rows
			// added before it.
			ExceptionHandler.handle(ex);
		}
		JTable table = new JTable(model);
		table.setFont(TSSettings.TEXT_FIELD_FONT);
		// Rows of 30 pixels give each row enough room for touch.
		table.setRowHeight(30);
		JScrollPane scroll = new JScrollPane(table);
		// Together with pack in the constructor, this gives the table a 600 x 300 area.
		scroll.setPreferredSize(new Dimension(600, 300));

		// The only button closes the dialog with the cancel text; the dialog changes nothing.
		ButtonTS btnClose = new ButtonTS();
		btnClose.setText(res.getString("btnCancel_Text"));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttons.add(btnClose);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(scroll, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
	}
}
