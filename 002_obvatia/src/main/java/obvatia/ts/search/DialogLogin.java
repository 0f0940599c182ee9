/*
 * Builds a modal login dialog and shows it from its own constructor, so the code that creates it
 * waits until the dialog is disposed. The dialog closes in only two ways: actionOK after a
 * successful login, or actionCancel, which also ends the program. The window close box is routed
 * to actionCancel as well. A failed login leaves the dialog open for another try. The user name
 * field starts with the last user saved by LastUserProperties, and a successful login saves the
 * new one.
 */
package obvatia.ts.search;

import obvatia.exceptions.InvalidSysUserException;
import obvatia.proxy.ProxyAppServer;
import obvatia.ts.ButtonTS;
import obvatia.ts.PasswordFieldTS;
import obvatia.ts.TSSettings;
import obvatia.ts.TextFieldTS;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Login of the touch-screen programs: shows the business unit and the workstation of the station number and
 * logs the user on to the application server. The constructor returns once the user is logged on; Cancel
 * ends the program.
 */
public class DialogLogin extends JDialog {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("Login_Res");

	/**
	 * Sent with the login together with portClient; it is also the caption of the workstation row.
	 */
	private final String stationNumber;
	private final int portClient;

	private TextFieldTS txtUserName;
	private PasswordFieldTS txtPassword;

	public DialogLogin(Frame parent, String stationNumber, int portClient, String businessUnit, String workstation) {
		super(parent, res.getString("titleLogin"), true);
		this.stationNumber = stationNumber;
		this.portClient = portClient;
		jbInit(businessUnit, workstation);
		pack();
		setLocationRelativeTo(parent);
		// On a modal dialog setVisible blocks until dispose, so this constructor returns only
		// after a successful login, and never after Cancel, which exits.
		setVisible(true);
	}

	private void jbInit(String businessUnit, String workstation) {
		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(6, 6, 6, 6);
		// gridx stays at its default RELATIVE, so each add in a row goes to the right of the one
		// before, and setting gridy starts the next row.
		c.anchor = GridBagConstraints.WEST;

		JLabel lblBusinessUnit = new JLabel(res.getString("lblBusinessUnit"));
		lblBusinessUnit.setFont(TSSettings.BUTTON_FONT);
		JLabel txtBusinessUnit = new JLabel(businessUnit);
		txtBusinessUnit.setFont(TSSettings.TEXT_FIELD_FONT);
		JLabel lblWorkstation = new JLabel(stationNumber);
		lblWorkstation.setFont(TSSettings.BUTTON_FONT);
		JLabel txtWorkstation = new JLabel(workstation);
		txtWorkstation.setFont(TSSettings.TEXT_FIELD_FONT);

		JLabel lblUserName = new JLabel(res.getString("lblUser_Name"));
		lblUserName.setFont(TSSettings.BUTTON_FONT);
		txtUserName = new TextFieldTS();
		txtUserName.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);
		String lastUser = LastUserProperties.getUserName();
		// No saved user gives an empty field rather than null text.
		txtUserName.setText(lastUser == null ? "" : lastUser);

		JLabel lblPassword = new JLabel(res.getString("lblPassword"));
		lblPassword.setFont(TSSettings.BUTTON_FONT);
		txtPassword = new PasswordFieldTS();
		txtPassword.setPreferredSize(TSSettings.MAX_TEXT_FIELD_SIZE);

		c.gridy = 0;
		fields.add(lblBusinessUnit, c);
		fields.add(txtBusinessUnit, c);
		c.gridy = 1;
		fields.add(lblWorkstation, c);
		fields.add(txtWorkstation, c);
		c.gridy = 2;
		fields.add(lblUserName, c);
		fields.add(txtUserName, c);
		c.gridy = 3;
		fields.add(lblPassword, c);
		fields.add(txtPassword, c);

		ButtonTS btnOK = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		btnOK.setText("OK");
		btnOK.setIconResource("/obvatia/ts/icons/Ok.gif");
		btnOK.setPreferredSize(new Dimension(150, 50));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		ButtonTS btnCancel = new ButtonTS(SwingConstants.RIGHT, SwingConstants.CENTER);
		btnCancel.setText(UIManager.getString("OptionPane.cancelButtonText"));
		btnCancel.setIconResource("/obvatia/ts/icons/Cancel.gif");
		btnCancel.setPreferredSize(new Dimension(150, 50));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionCancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 6));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		// Enter in the password field logs on
		txtPassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		// Enter in the user name moves on to the password instead of logging on.
		txtUserName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				txtPassword.requestFocusInWindow();
			}
		});
		// The close box does nothing by itself; the window listener below turns it into
		// actionCancel, so closing the window also exits the program.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionCancel();
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	private void actionOK() {
		// The name is trimmed and upper-cased, so " user1 " is sent and saved as "USER1"; the
		// password is taken exactly as typed.
		String user = txtUserName.getText().trim().toUpperCase();
		String password = new String(txtPassword.getPassword());
		try {
			// Only the encrypted password is passed to login.
			ProxyAppServer.getInstance().login(user, ABSCripto.encryptPassword(password), false, stationNumber, portClient, false, false, false, false, true);
			// The user name for error reports is taken from the server after login, not from the
			// field.
			ExceptionHandler.setUserName(ProxyAppServer.getInstance().getUserName());
			// Saved only after a successful login, as the default for the next login.
			LastUserProperties.setUserName(user);
			dispose();
		} catch (InvalidSysUserException invalidUser) {
			// A wrong user or password is caught before the general catch. The password is cleared
			// and focused for retyping, and the user name stays.
			ExceptionHandler.handleWithDialog(invalidUser, ABSResourceBundle.getBundle("MainFrame_Res").getString("msgInvalidUserPass"), this);
			txtPassword.setText("");
			txtPassword.requestFocusInWindow();
		} catch (Exception ex) {
			// Any other failure shows its message and leaves both fields as they are; the dialog
			// stays open.
			ExceptionHandler.handleWithDialog(ex, ex.getMessage(), this);
		}
	}

	private void actionCancel() {
		// Ends the whole program, not just the dialog, with exit code 0.
		dispose();
		System.exit(0);
	}
}
