/*
 * Opens a small non-modal dialog to start a new cleanroom batch. It shows the workstation's
 * current batch number, unless opened at start-up, and proposes the next number from the scan
 * manager. On OK the entered number, trimmed, is stored in the settings as the cleanroom batch;
 * Cancel closes without change.
 */
package obvatia.forms.scan;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Starts a new cleanroom batch of the outscan: the next batch number is proposed and becomes the
 * batch the stickers are printed for.
 */
public class NewBatchForm extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanForm_Res");

	private JABSRedisplayField txtCurrentBatch;
	private JABSStringTextField txtNewBatch;

	/**
	 * @param fromInit true when the outscan opens it as it starts (no batch yet)
	 */
	public NewBatchForm(Frame owner, boolean fromInit) throws Exception {
		// Non-modal: the constructor returns once the dialog is built, and showing it does not
		// block the caller.
		super(owner, false);
		setTitle(res.getString("btnNewBatch"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		txtCurrentBatch = new JABSRedisplayField();
		txtCurrentBatch.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		// At start-up there is no current batch to show, so the field stays empty.
		txtCurrentBatch.setText(fromInit ? "" : ABSSettings.getCleanroomBatchNumber());
		txtNewBatch = new JABSStringTextField(20);
		txtNewBatch.setPreferredSize(ABSGridBagPanel.SHORT_3_FIELD);
		// The constructor throws if this server call fails; the number is only proposed and may be
		// changed before OK.
		txtNewBatch.setText(String.valueOf(ProxyAppServer.getInstance().getScanMgr().getNextCleanroomBatchNumber()));

		ABSGridBagPanel panel = new ABSGridBagPanel();
		panel.addComponent(new JLabel(res.getString("lblCurrentBatch")), 1, 1);
		panel.addComponent(txtCurrentBatch, 1, 2);
		panel.addComponent(new JLabel(res.getString("lblNewBatch")), 2, 1);
		panel.addComponent(txtNewBatch, 2, 2);

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		JABSCancelButton btnCancel = new JABSCancelButton();
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel stores nothing.
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * The number entered becomes the cleanroom batch of the workstation.
	 */
	private void actionOK() {
		// A null text counts as empty; an entry of "  42 " is stored as "42".
		String batch = txtNewBatch.getText() == null ? "" : txtNewBatch.getText().trim();
		// Blank input keeps the dialog open with focus back on the field and stores nothing.
		if (batch.length() == 0) {
			txtNewBatch.requestFocus();
			return;
		}
		ABSSettings.setCleanroomBatchNumber(batch);
		dispose();
	}
}
