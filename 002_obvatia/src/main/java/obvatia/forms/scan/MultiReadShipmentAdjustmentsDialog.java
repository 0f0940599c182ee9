/*
 * Lets the user adjust the delivered quantities of packing note lines after a multi-read shipment
 * and save them. The table is built with this dialog as its owner and filled at once. Save stays
 * off until the table calls setEnabledSaveButton. The dialog is modal, so showDialog returns only
 * once it is closed; the caller then reads isShouldClearMainScreen to decide whether to clear its
 * screen.
 */
package obvatia.forms.scan;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * After a multi-read shipment scan the delivered quantities of the packing note lines can be
 * adjusted here before the main screen is cleared.
 */
@SuppressWarnings("serial")
public class MultiReadShipmentAdjustmentsDialog extends JDialog {

	private ABSResourceBundle res = ABSResourceBundle.getBundle("MultiReadShipment_Res");

	private MultiReadShipmentAdjustmentsTable adjustmentsTable;

	private JABSButton btnSave;
	private JABSButton btnClose;

	/** The adjustments were saved: the scan screen starts again empty. */
	private boolean shouldClearMainScreen;

	public MultiReadShipmentAdjustmentsDialog(PackingNote packingNote, List<PackingNote> childNotes) {
		super(MainFrame.getInstance());
		setTitle(res.getString("titleAdjustDeliveredQuantities"));
		ImageIcon iconlogo = ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/abslogo.png");
		setIconImage(iconlogo.getImage());

		// The table gets this dialog so it can switch Save on after an edit.
		adjustmentsTable = new MultiReadShipmentAdjustmentsTable(this, packingNote, childNotes);
		adjustmentsTable.populate();

		btnSave = new JABSButton(res.getString("btnSave"));
		// Off until something is changed.
		btnSave.setEnabled(false);
		btnSave.addActionListener(ev -> actionSave());
		btnClose = new JABSButton(res.getString("btnClose"));
		// Closing without saving leaves shouldClearMainScreen false.
		btnClose.addActionListener(ev -> dispose());

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(btnSave);
		buttonPanel.add(btnClose);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(adjustmentsTable, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Modal, so setVisible in showDialog blocks until dispose is called.
		setModal(true);
		setPreferredSize(new Dimension(1000, 600));
		pack();
		setLocationRelativeTo(MainFrame.getInstance());
	}

	/** Shows the dialog; returns when it is closed. */
	public void showDialog() {
		setVisible(true);
	}

	/** A change in the table allows saving. */
	public void setEnabledSaveButton(boolean enabled) {
		btnSave.setEnabled(enabled);
	}

	public boolean isShouldClearMainScreen() {
		return shouldClearMainScreen;
	}

	/**
	 * Stores the adjusted lines and closes the dialog.
	 */
	private void actionSave() {
		try {
			// Every line in the table is sent, changed or not, with one server call each.
			for (Iterator it = adjustmentsTable.getTableModel().getDataArray().iterator(); it.hasNext();) {
				ProxyAppServer.getInstance().getDeliveryMgr().updatePackingNoteLine((PackingNoteLine) it.next());
			}
			// Set only when all updates have gone through.
			shouldClearMainScreen = true;
			dispose();
		} catch (Exception e) {
			// On a failure the flag stays false and the dialog stays open, so the user can try
			// again or close it.
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotSaveAdjustments"));
		}
	}
}
