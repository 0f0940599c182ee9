/*
 * Builds a non-modal dialog that shows a user's pending contact counts, with a button that opens
 * the contact manager. The counters are paired by position with three resource keys: the first
 * with in progress, the second with follow up needed, the third with open only. Both buttons
 * dispose the dialog; the open button then asks the main window's instance for the contact
 * manager. A null user shows an empty name in the title label.
 */
package obvatia.forms;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown at login when the user has pending contacts: the numbers in progress, needing a follow up and
 * open, and a button that opens the contact manager.
 */
public class ContactManagerPendingContactFrame extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactManager_Res");

	public ContactManagerPendingContactFrame(Frame owner, SysUserProfile user, ArrayList<Integer> counters) {
		super(owner, false);
		this.setTitle(this.res.getString("titleContacts"));
		JPanel info = new JPanel(new GridLayout(0, 2, 10, 4));
		info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		String[] keys = { "In_Progress_at", "Follow_up_Needed_at", "Show_Open_Only" };
		// The loop stops at the shorter of the two lists: two counters show two rows and the third
		// key is skipped, while a fourth counter would be ignored.
		for (int i = 0; i < keys.length && i < counters.size(); i++) {
			info.add(new JLabel(this.res.getString(keys[i])));
			// String.valueOf prints a null counter as "null" rather than failing.
			info.add(new JLabel(String.valueOf(counters.get(i))));
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JABSButton btnOpen = new JABSButton(this.res.getString("titleContacts"));
		btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ContactManagerPendingContactFrame.this.dispose();
				MainFrame.getInstance().actionContactManager();
			}
		});
		JABSCancelButton btnClose = new JABSCancelButton();
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ContactManagerPendingContactFrame.this.dispose();
			}
		});
		buttons.add(btnOpen);
		buttons.add(btnClose);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(new JABSFaddingLabel(user == null ? "" : user.getFullName()), BorderLayout.NORTH);
		this.getContentPane().add(info, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		this.pack();
		// Centred over the owner; with a null owner, Swing centres it on the screen.
		this.setLocationRelativeTo(owner);
	}
}
