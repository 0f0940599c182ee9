/*
 * A modal flag dialog, built on JFlagListPane, that holds up the scan until the user accepts or
 * rejects it. showFlags fills the shared list, plays a sound and opens the dialog. Because the
 * dialog is modal, setVisible(true) returns only after it is hidden, so isAccepted can be read
 * right after showFlags. getScanFlags then filters the flags last shown against the options list.
 */
package obvatia.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Shows the flags of the scanned item that must be confirmed; the user accepts the scan with them or
 * refuses it. The flags shown are the scan flags recorded with the scan (those whose options remove them
 * are left out).
 */
public class JConfirmFlagPane extends JFlagListPane {

	/**
	 * Starts true and is set to true again by each showFlags. Closing the window without a button
	 * therefore counts as accepted.
	 */
	private boolean accepted = true;
	private boolean outscanScreen;
	private JButton btnAccept;
	private JButton btnReject;

	public JConfirmFlagPane(Frame parent, ArrayList showFlagsOptions, ArrayList flagSounds) {
		super(parent, showFlagsOptions, flagSounds, true);
		btnAccept = new JButton(res.getString("btnAccept"));
		btnReject = new JButton(res.getString("btnReject"));
		btnAccept.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = true;
				setVisible(false);
			}
		});
		btnReject.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accepted = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
		buttons.add(btnAccept);
		buttons.add(btnReject);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter accepts, which is the default answer.
		getRootPane().setDefaultButton(btnAccept);
		pack();
	}

	/**
	 * On the outscan screens refusing is not offered: the flags are only acknowledged.
	 */
	public void setOutscanScreen(boolean outscanScreen) {
		this.outscanScreen = outscanScreen;
		// With Reject hidden, the only ways out are Accept or closing the window, and both keep
		// accepted true.
		btnReject.setVisible(!outscanScreen);
	}

	/**
	 * Shows the flags and waits for the answer; without flags the scan counts as accepted.
	 */
	public void showFlags(ArrayList flags) {
		accepted = true;
		// With no flags the method returns at once without opening the dialog, and accepted stays
		// true.
		if (!fillFlags(flags)) {
			return;
		}
		playFlagSound();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * @return the flags shown, without those whose options for the dialog remove them at the scan
	 */
	public ArrayList getScanFlags() {
		ArrayList scanFlags = new ArrayList();
		if (flags == null) {
			return scanFlags;
		}
		for (Iterator it = flags.iterator(); it.hasNext();) {
			Flag flag = (Flag) it.next();
			// indexOf relies on Flag equality with the entries of the options list. A flag with no
			// matching options entry is kept.
			int index = showFlagsOptions == null ? -1 : showFlagsOptions.indexOf(flag);
			FlagOptions fo = index == -1 ? null : (FlagOptions) showFlagsOptions.get(index);
			if (fo == null || !fo.isRemove()) {
				scanFlags.add(flag);
			}
		}
		return scanFlags;
	}
}
