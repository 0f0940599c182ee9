/*
 * A modal dialog with one text field, prefilled with the current location or left empty when that
 * is null. Ok trims the text, refuses an empty value, passes the database name and the new
 * location to owner.updateBackupLocation and closes. Cancel disposes and the window's close button
 * hides the dialog; neither of them calls the owner.
 */
package obvatia.forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks the DBA tool for the folder on the database server where backups (exports) of the
 * database are written and read; the DBA tool stores it.
 */
public class DlgSetBackupLocation extends JDialog
{
	public DlgSetBackupLocation(JDialog parent, final DlgDBATool owner, final String dbName, String actualBackupLocation)
	{
		super(parent, "Set Backup Location", true);
		final JTextField txtLocation = new JTextField(actualBackupLocation == null ? "" : actualBackupLocation, 30);
		JPanel fields = new JPanel(new GridLayout(0, 1, 3, 3));
		fields.add(new JLabel("Backup location of " + dbName + " (a folder on the database server)"));
		fields.add(txtLocation);
		JButton btnOk = new JButton("Ok");
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String location = txtLocation.getText().trim();
				if (location.length() == 0)
				{
					JOptionPane.showMessageDialog(DlgSetBackupLocation.this, "Enter the backup location.", getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Only a non-empty, trimmed location reaches the owner; for example, "  /backup "
				// is stored as "/backup".
				owner.updateBackupLocation(dbName, location);
				dispose();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		// Blocks until the dialog is closed, because it is modal.
		setVisible(true);
	}
}
