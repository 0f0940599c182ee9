/*
 * Modal dialog that asks how an internal purchase order is approved. Because it is modal, the
 * caller's setVisible(true) blocks until OK or Cancel hides the dialog, and the caller then reads
 * getSelectedAnswer and getConfirmDeliveryDate. Choosing "completely finished" needs a confirmed
 * delivery date, which starts as the requested date or today. Choosing "approve only" disables the
 * date field.
 */
package obvatia.forms.garment;

import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks how an internal purchase order is approved: approved only (answer 2), or approved and
 * completely finished at once with the confirmed delivery date (answer 1, the requested
 * delivery date proposed). Cancel gives answer 0.
 */
public class ApproveInternalOrderForm extends JDialog {

	public static final int CANCELLED = 0;
	public static final int COMPLETELY_FINISHED = 1;
	public static final int APPROVE_ONLY = 2;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res");

	private final JRadioButton rbCompletelyFinished;
	private final JRadioButton rbApproveOnly;
	private final JABSDateField dfConfirmDeliveryDate = new JABSDateField();
	/**
	 * Starts as CANCELLED, so closing the window without pressing a button leaves the answer at 0.
	 */
	private int selectedAnswer = CANCELLED;

	public ApproveInternalOrderForm(Frame owner, String title, Date requestedDeliveryDate) {
		super(owner, title, true);
		if (res == null) {
			res = ABSResourceBundle.getBundle("PurchaseOrder_Res");
		}
		rbCompletelyFinished = new JRadioButton(res.getString("rbApproveCompletelyFinished"));
		rbApproveOnly = new JRadioButton(res.getString("rbApproveOnly"));
		ButtonGroup group = new ButtonGroup();
		group.add(rbCompletelyFinished);
		group.add(rbApproveOnly);
		// "Completely finished" is preselected, so the date field starts enabled to match it.
		rbCompletelyFinished.setSelected(true);
		// Without a requested date, today's date is proposed, built from the current time in
		// milliseconds.
		dfConfirmDeliveryDate.setDate(requestedDeliveryDate != null ? requestedDeliveryDate : new Date(System.currentTimeMillis()));
		// One listener on both radio buttons keeps the date field enabled only while "completely
		// finished" is selected.
		ActionListener enabler = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dfConfirmDeliveryDate.setEnabled(rbCompletelyFinished.isSelected());
			}
		};
		rbCompletelyFinished.addActionListener(enabler);
		rbApproveOnly.addActionListener(enabler);

		ABSGridBagPanel p = new ABSGridBagPanel();
		// Each radio button spans two columns; the date label and field share the row between
		// them, so the date sits under the option it belongs to.
		p.addFilledComponent(rbCompletelyFinished, 1, 1, 2, 1, 2);
		JLabel lblDate = new JLabel(res.getString("lblConfirmDeliveryDate"));
		lblDate.setLabelFor(dfConfirmDeliveryDate);
		p.addFilledComponent(lblDate, 2, 1, 1, 1, 2);
		p.addFilledComponent(dfConfirmDeliveryDate, 2, 2, 1, 1, 2);
		p.addFilledComponent(rbApproveOnly, 3, 1, 2, 1, 2);

		JABSButton btnOk = new JABSButton();
		btnOk.setText(res.getString("btnOk"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOk();
			}
		});
		JABSButton btnCancel = new JABSButton();
		btnCancel.setText(res.getString("btnCancel"));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectedAnswer = CANCELLED;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	private void actionOk() {
		if (rbCompletelyFinished.isSelected()) {
			// An empty date keeps the dialog open with an error and leaves the answer unchanged.
			if (dfConfirmDeliveryDate.getSQLDate() == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgConfirmDeliveryDateMissing"), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			selectedAnswer = COMPLETELY_FINISHED;
		} else {
			selectedAnswer = APPROVE_ONLY;
		}
		// Hiding the dialog returns control to the caller that is waiting on the modal setVisible.
		setVisible(false);
	}

	/** 1 completely finished, 2 approved only, 0 cancelled. */
	public int getSelectedAnswer() {
		return selectedAnswer;
	}

	/** The confirmed delivery date (answer 1). */
	public Date getConfirmDeliveryDate() {
		return dfConfirmDeliveryDate.getSQLDate();
	}
}
