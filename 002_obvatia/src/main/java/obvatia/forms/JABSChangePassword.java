/*
 * Modal dialog that changes a user's password on the application server and then logs the user on
 * with the new one. OK first checks that the new and confirmation fields match. It then sends the
 * old and new passwords to changePassword, logs on with the encrypted new password, records the
 * user name the server reports and hides the dialog. A server error shows an error dialog and
 * leaves this one open for another try. Cancel clears the result and hides the dialog. Callers
 * show the dialog, which blocks because it is modal, then read getUserName.
 */
package obvatia.forms;

import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialog in which the user changes the password (when the server asks for it at login, or from the
 * File menu). After the change the user is logged on with the new password; getUserName() is null when
 * the user cancelled.
 */
public class JABSChangePassword extends JDialog {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("Login_Res");

	protected String userName;

	/**
	 * Starts null and is set only after a successful change and logon, so closing the window with
	 * its close box also reads as cancelled.
	 */
	protected String loggedOnUser;

	/**
	 * Passed unchanged to the logon call after the change.
	 */
	protected int portClient;

	/** why the password must be changed (the type of the ChangePasswordException), 0 when asked by the user */
	protected int changeType;

	protected JPasswordField txtOldPassword = new JPasswordField(15);
	protected JPasswordField txtNewPassword = new JPasswordField(15);
	protected JPasswordField txtConfirmPassword = new JPasswordField(15);

	public JABSChangePassword(Frame owner, boolean modal, String userName, String userFullName, int portClient, int changeType) {
		super(owner, res.getString("titleChangePassword"), true);
		this.userName = userName;
		this.portClient = portClient;
		this.changeType = changeType;
		JPanel fields = new JPanel(new GridLayout(0, 2, 8, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields.add(new JLabel(res.getString("lblUser_Name")));
		fields.add(new JLabel(userFullName == null ? userName : userName + " (" + userFullName + ")"));
		fields.add(new JLabel(res.getString("lblOldPassword")));
		fields.add(this.txtOldPassword);
		fields.add(new JLabel(res.getString("lblNewPassword")));
		fields.add(this.txtNewPassword);
		fields.add(new JLabel(res.getString("lblConfirmPassword")));
		fields.add(this.txtConfirmPassword);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JABSOKButton btnOk = new JABSOKButton();
		JABSCancelButton btnCancel = new JABSCancelButton();
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSChangePassword.this.actionOK();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSChangePassword.this.loggedOnUser = null;
				JABSChangePassword.this.setVisible(false);
			}
		});
		buttons.add(btnOk);
		buttons.add(btnCancel);
		this.getRootPane().setDefaultButton(btnOk);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(fields, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Changes the password on the server and logs the user on with it.
	 */
	protected void actionOK() {
		char[] newPassword = this.txtNewPassword.getPassword();
		// Compared as char arrays. On a mismatch the server is not contacted, and the dialog stays
		// open with the fields as typed.
		if (!Arrays.equals(newPassword, this.txtConfirmPassword.getPassword())) {
			JOptionPane.showMessageDialog(this, res.getString("msgPasswordsDiffer"), this.getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		String oldPwd = new String(this.txtOldPassword.getPassword());
		String newPwd = new String(newPassword);
		try {
			ProxyAppServer.getInstance().getAppServerMgr().changePassword(this.userName, oldPwd, newPwd);
			// The logon must come after the change because it uses the new password. It sends the
			// encrypted form, while changePassword received the plain text.
			ProxyAppServer.getInstance().login(this.userName, ABSCripto.encryptPassword(newPwd), false, MainFrame.getStationNumber(), this.portClient, false, false,
					false, true);
			// Both ExceptionHandler and the result take the user name as the server reports it
			// after logon, not the name that was passed in.
			ExceptionHandler.setUserName(ProxyAppServer.getInstance().getUserName());
			this.loggedOnUser = ProxyAppServer.getInstance().getUserName();
			this.setVisible(false);
		} catch (Exception ex) {
			// If changePassword succeeded but the logon failed, the password is already changed on
			// the server while the dialog stays open and loggedOnUser is not set here.
			ExceptionHandler.handleWithDialog(ex, this.getTitle(), this);
		}
	}

	/**
	 * The user logged on with the new password, null when cancelled.
	 */
	public String getUserName() {
		return this.loggedOnUser;
	}
}
