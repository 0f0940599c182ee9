/*
 * A modal credential dialog with two modes chosen in the constructor. newUser adds a confirm field
 * that is checked against the password. showConnectAs adds the SYSDBA box and decides which owner
 * callback receives the answer. OK goes through ok, which validates before answering; Cancel and
 * the close button answer as cancelled with a null name and password. Every path ends in answer,
 * which calls the owner once and disposes.
 */
package obvatia.forms;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the DBA tool for a user name and password: of a user to create (newUser: the password is
 * typed twice), or of the administrator who logs on to a database (showConnectAs: whether the
 * administrator connects with the database's administrator rights). The answer goes back to the
 * DBA tool; cancelled, without name and password.
 */
public class DlgLogin extends JDialog
{
	private DlgDBATool owner;
	private boolean newUser;
	private boolean showConnectAs;
	private JTextField txtName = new JTextField(15);
	private JPasswordField txtPassword = new JPasswordField(15);
	private JPasswordField txtConfirm = new JPasswordField(15);
	/**
	 * Ticked by default and read only when showConnectAs is set.
	 */
	private JCheckBox chkConnectAs = new JCheckBox("Connect as SYSDBA", true);

	public DlgLogin(JDialog parent, DlgDBATool owner, String title, String okText, String cancelText, boolean newUser, boolean showConnectAs)
	{
		super(parent, title, true);
		this.owner = owner;
		this.newUser = newUser;
		this.showConnectAs = showConnectAs;
		JPanel fields = new JPanel(new GridLayout(0, 2, 3, 3));
		fields.add(new JLabel("User name"));
		fields.add(txtName);
		fields.add(new JLabel("Password"));
		fields.add(txtPassword);
		if (newUser)
		{
			fields.add(new JLabel("Confirm password"));
			fields.add(txtConfirm);
		}
		if (showConnectAs)
		{
			fields.add(new JLabel(""));
			fields.add(chkConnectAs);
		}
		JButton btnOk = new JButton(okText);
		btnOk.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ok();
			}
		});
		JButton btnCancel = new JButton(cancelText);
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
		// Pressing Enter in any field triggers OK.
		getRootPane().setDefaultButton(btnOk);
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

	private void ok()
	{
		// The name is trimmed, but the password is kept as typed, spaces included.
		String name = txtName.getText().trim();
		String pwd = new String(txtPassword.getPassword());
		// Only the name is required; an empty password is accepted.
		if (name.length() == 0)
		{
			JOptionPane.showMessageDialog(this, "Enter the user name.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The confirmation is compared only for a new user; for example, "abc" and "abd" keep the
		// dialog open with an error.
		if (newUser && !pwd.equals(new String(txtConfirm.getPassword())))
		{
			JOptionPane.showMessageDialog(this, "The passwords differ.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		answer(false, name, pwd);
	}

	private void answer(boolean cancel, String name, String pwd)
	{
		// With showConnectAs the answer goes to setDBAUserNameAndPassword together with the box
		// state, and showConnectAs is always true on that path. Otherwise
		// setSelectedUserNameAndPassword gets only the name and password.
		if (showConnectAs)
			owner.setDBAUserNameAndPassword(cancel, name, pwd, showConnectAs, chkConnectAs.isSelected());
		else
			owner.setSelectedUserNameAndPassword(cancel, name, pwd);
		dispose();
	}
}
