/*
 * A modal dialog showing the owner name, an editable combo of preset user names and a password
 * field. Ok accepts any non-blank name, whether listed or typed; Cancel and the close button
 * answer as cancelled. Both paths go through answer, which passes the result to
 * owner.setSelectedUserNameAndPassword, the same callback DlgLogin uses when it has no SYSDBA box,
 * and then disposes.
 */
package obvatia.forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the DBA tool for the sorting system user to create beside the owner of the application's
 * tables (one of the sorting systems' users, or a name typed in) and its password.
 */
public class DlgSortingUser extends JDialog
{
	private DlgDBATool owner;
	/**
	 * These are preset choices; because the combo is editable, any typed name is accepted as well.
	 */
	private JComboBox cmbUser = new JComboBox(new String[] { "SORTINGSYSTEM", "DVT", "KANNEGIESSER", "AMT" });
	private JPasswordField txtPassword = new JPasswordField(15);

	public DlgSortingUser(JDialog parent, DlgDBATool owner, String ownerName)
	{
		super(parent, "Create Sorting System User", true);
		this.owner = owner;
		cmbUser.setEditable(true);
		JPanel fields = new JPanel(new GridLayout(0, 2, 3, 3));
		fields.add(new JLabel("Owner"));
		// The owner name is for display only and is not passed back.
		fields.add(new JLabel(ownerName));
		fields.add(new JLabel("Sorting system user"));
		fields.add(cmbUser);
		fields.add(new JLabel("Password"));
		fields.add(txtPassword);
		JButton btnOk = new JButton("Ok");
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// For an editable combo, getSelectedItem returns the typed text, so this check
				// covers typed names too.
				Object user = cmbUser.getSelectedItem();
				if (user == null || user.toString().trim().length() == 0)
				{
					JOptionPane.showMessageDialog(DlgSortingUser.this, "Enter the user name.", getTitle(), JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The name is trimmed, and the password is taken as typed, possibly empty.
				answer(false, user.toString().trim(), new String(txtPassword.getPassword()));
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				answer(true, null, null);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter()
		{
			public void windowClosing(java.awt.event.WindowEvent e)
			{
				answer(true, null, null);
			}
		});
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private void answer(boolean cancel, String name, String pwd)
	{
		owner.setSelectedUserNameAndPassword(cancel, name, pwd);
		dispose();
	}
}
