/*
 * Places a JABSDatePick above OK and Cancel and records in ok which one closed the dialog. OK is
 * enabled only while a date is picked. getSelectedDate gives the picked date only after OK,
 * otherwise null.
 */
package obvatia.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog around a JABSDatePick: the date picked is confirmed with OK.
 */
public class JABSDatePickerDialogWrapper extends JDialog {

	private JABSDatePick datePick;
	private boolean ok;

	public JABSDatePickerDialogWrapper(Frame owner, boolean modal) {
		super(owner, modal);
		// Starts with today picked, so OK is enabled at once.
		datePick = new JABSDatePick(new Date());
		final JButton btnOk = new JButton("OK");
		JButton btnCancel = new JButton(javax.swing.UIManager.getString("OptionPane.cancelButtonText"));
		btnOk.setEnabled(datePick.getSelectedDate() != null);
		datePick.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				btnOk.setEnabled(datePick.getSelectedDate() != null);
			}
		});
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = true;
				setVisible(false);
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(datePick, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void setMinDate(Date minDate) {
		datePick.setMinDate(minDate);
	}

	public void setSelectedDate(Date date) {
		datePick.setSelectedDate(date);
	}

	/**
	 * Shows the dialog (and waits, when modal).
	 */
	public void showDialog() {
		// Reset before showing, so closing the window by its frame counts as cancel.
		ok = false;
		pack();
		setLocationRelativeTo(getOwner());
		// When modal this blocks until a button hides the dialog, so isOk can be read right after.
		setVisible(true);
	}

	public boolean isOk() {
		return ok;
	}

	public java.sql.Date getSelectedDate() {
		return ok ? datePick.getSelectedDate() : null;
	}
}
