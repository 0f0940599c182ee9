/*
 * Frame hosting a ContactTable built for the main window. refresh reloads the grid and brings the
 * window back, and closing always goes through actionClose.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import obvatia.forms.MainFrame;
import obvatia.util.ABSResourceBundle;

/**
 * The contact manager in a window of its own (opened from the main window): the contacts of the
 * user (ContactTable).
 */
public class ContactManagerForm extends JFrame {

	private static final long serialVersionUID = 1L;

	private final ContactTable contactTable;

	public ContactManagerForm() {
		setTitle(ABSResourceBundle.getBundle("MainFrame_Res").getString("titleContactManager"));
		contactTable = new ContactTable(MainFrame.getInstance());
		// The window manager's close is ignored so that the window listener can route it to
		// actionClose, letting the contact table refuse the close.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionClose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(contactTable, BorderLayout.CENTER);
		setPreferredSize(new Dimension(1000, 650));
		pack();
		setLocationRelativeTo(MainFrame.getInstance());
	}

	/** Reads the contacts again (the window is shown again). */
	public void refresh() {
		contactTable.actionRefreshGrid();
		// Restores a minimized window so the reloaded list is visible, then raises it.
		if (getState() == ICONIFIED) {
			setState(NORMAL);
		}
		toFront();
	}

	/** Closes the window when the contact list allows it. */
	public boolean actionClose() {
		// If the table's actionDestroy returns false, the frame stays open and false goes back to
		// the caller.
		if (!contactTable.actionDestroy()) {
			return false;
		}
		dispose();
		return true;
	}
}
