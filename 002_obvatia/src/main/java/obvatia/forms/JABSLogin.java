/*
 * Logs a user on to the application server from a modal dialog, then sets the session's language,
 * locale and business unit. The constructor builds the fields, fills in the last user and shows
 * the dialog. It blocks until actionOK hides the dialog or actionCancel ends the program. actionOK
 * either finishes the login, records a pending ChangePasswordException, or reports the failure and
 * leaves the dialog open for another try. Callers read the outcome afterwards through getUserName,
 * which rethrows a recorded exception, and through getSelectedBusinessUnit.
 */
package obvatia.forms;

import obvatia.bl.customer.Language;
import obvatia.swing.ABSSettings;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The login dialog of the client. It logs the user on to the server at the workstation; a wrong user
 * or password is refused with the message of the main frame and the dialog stays open. A password that
 * must be changed ends the dialog, and getUserName() throws the ChangePasswordException. After the login
 * the user picks the business unit to work in (when there are several). Cancel ends the client.
 */
public class JABSLogin extends JDialog {

	/**
	 * Texts of the dialog and of the business unit prompt, shared by all instances.
	 */
	private static ABSResourceBundle res = ABSResourceBundle.getBundle("Login_Res");

	/** user name field; static, so that the main frame reads it after a ChangePasswordException */
	public static JTextField txtUserName = new JTextField(15);

	protected JPasswordField txtPassword = new JPasswordField(15);

	protected JABSOKButton btnOK = new JABSOKButton();

	protected JABSCancelButton btnCancel = new JABSCancelButton();

	/**
	 * Name read from LastUserProperties when the dialog opens; it is only used to fill the user
	 * name field.
	 */
	protected String lastUser;

	protected String userName;

	protected BusinessUnit selectedBusinessUnit;

	/**
	 * Set only when the server asks for a new password; while it is non-null, getUserName throws
	 * instead of returning a name.
	 */
	protected ChangePasswordException changePasswordException;

	protected boolean onlySysAdmin;

	protected boolean isConversion;

	protected int portClient;

	protected boolean checkChangePassword;

	protected String stationNumber;

	protected int loginMode;

	protected LDAPSettings ldapSettings;

	/**
	 * Shows the dialog (modal) and returns once the user is logged on or must change the password.
	 */
	public JABSLogin(Frame owner, boolean onlySysAdmin, boolean isConversion, int portClient, boolean checkChangePassword, String stationNumber,
			int loginMode, LDAPSettings ldapSettings) {
		super(owner, res.getString("titleLogin"), true);
		this.onlySysAdmin = onlySysAdmin;
		this.isConversion = isConversion;
		this.portClient = portClient;
		this.checkChangePassword = checkChangePassword;
		this.stationNumber = stationNumber;
		this.loginMode = loginMode;
		this.ldapSettings = ldapSettings;
		// The fields must exist and the last user must be filled in before pack sizes the window.
		// setVisible comes last because, the dialog being modal, it returns only once the dialog
		// is hidden again.
		this.jbInit();
		this.restoreLastUser();
		this.pack();
		this.setLocationRelativeTo(owner);
		this.setVisible(true);
	}

	private void jbInit() {
		// Closing through the window frame is sent to actionCancel by the listener below instead
		// of just hiding the dialog, so the client ends rather than going on without a login.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				JABSLogin.this.actionCancel();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				// With a restored user name the cursor starts in the password field; with an empty
				// field it stays in the user name.
				if (txtUserName.getText().length() > 0) {
					JABSLogin.this.txtPassword.requestFocusInWindow();
				}
			}
		});
		JPanel fields = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 8, 4, 8);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		fields.add(new JLabel(res.getString("lblUser_Name")), gbc);
		gbc.gridx = 1;
		fields.add(txtUserName, gbc);
		gbc.gridx = 0;
		gbc.gridy = 1;
		fields.add(new JLabel(res.getString("lblPassword")), gbc);
		gbc.gridx = 1;
		fields.add(this.txtPassword, gbc);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(this.btnOK);
		buttons.add(this.btnCancel);
		// One listener serves both the OK button and Enter in the password field; Enter in the
		// user name field only moves on to the password.
		ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSLogin.this.actionOK();
			}
		};
		this.btnOK.addActionListener(ok);
		this.txtPassword.addActionListener(ok);
		txtUserName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSLogin.this.txtPassword.requestFocusInWindow();
			}
		});
		this.btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JABSLogin.this.actionCancel();
			}
		});
		this.getRootPane().setDefaultButton(this.btnOK);
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(fields, BorderLayout.CENTER);
		this.getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Puts the user of the last login into the user name field.
	 */
	protected void restoreLastUser() {
		this.lastUser = LastUserProperties.getUserName();
		// A null from LastUserProperties shows as an empty field, so windowOpened leaves the focus
		// on the user name.
		txtUserName.setText(this.lastUser == null ? "" : this.lastUser);
	}

	protected void actionOK() {
		// The name is trimmed and upper-cased before it is sent and saved, so " clerk " logs on
		// and is remembered as "CLERK".
		String user = txtUserName.getText().trim().toUpperCase();
		String password = new String(this.txtPassword.getPassword());
		try {
			// The password is passed only in the form ABSCripto.encryptPassword gives it. An
			// exception from this call skips every step below, so nothing is saved for a refused
			// login.
			ProxyAppServer.getInstance().login(user, ABSCripto.encryptPassword(password), this.onlySysAdmin, this.stationNumber, this.portClient, this.isConversion, false, false,
					this.checkChangePassword);
			ExceptionHandler.setUserName(ProxyAppServer.getInstance().getUserName());
			// The last user is stored only after the server accepted the login, so a refused name
			// is never offered next time.
			LastUserProperties.setUserName(user);
			this.userName = ProxyAppServer.getInstance().getUserName();
			// the user's language for the menu, the screens and the server's texts, as the stations take it
			Language language = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(
					ProxyAppServer.getInstance().getSysUserProfile().getLanguage().getID(), Language.class);
			ABSSettings.setCurrentLanguageForMenu(language);
			// the languages allowed for the system user, kept whole as the stations keep them (the screens' foreign descriptions)
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("useforsystemuser", 1, "Y", 9);
			ABSSettings.setAllConfiguredLanguagesForMenu(ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Language.class));
			// The JVM default locale follows the user's language, which affects formatting in the
			// whole client from here on.
			java.util.Locale.setDefault(language.getLocale());
			ProxyAppServer.getInstance().setCurrentLanguage(ABSSettings.getCurrentLanguage());
			// The business unit is chosen before the dialog is hidden, so the caller has it as
			// soon as the constructor returns. An exception here is caught below and keeps the
			// dialog open.
			this.selectBusinessUnit();
			this.setVisible(false);
		} catch (ChangePasswordException cpe) {
			this.changePasswordException = cpe;
			// Hiding ends the modal wait in the constructor; the caller then meets the exception
			// through getUserName.
			this.setVisible(false);
		} catch (InvalidSysUserException invalidUser) {
			ExceptionHandler.handleWithDialog(invalidUser, ABSResourceBundle.getBundle("MainFrame_Res").getString("msgInvalidUserPass"), this);
			// Only a refused user or password empties the password field; other failures keep what
			// was typed.
			this.txtPassword.setText("");
			this.txtPassword.requestFocusInWindow();
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, ABSResourceBundle.getBundle("MainFrame_Res").getString("msgInvalidUserPass"), this);
		}
	}

	/**
	 * The business unit to work in: the only one, or the one the user picks.
	 */
	protected void selectBusinessUnit() throws Exception {
		ArrayList units = ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerSystemUser();
		// No units from the server leaves selectedBusinessUnit null; a single unit is taken
		// without asking.
		if (units == null || units.isEmpty()) {
			return;
		}
		if (units.size() == 1) {
			this.selectedBusinessUnit = (BusinessUnit) units.get(0);
			return;
		}
		Object choice = JOptionPane.showInputDialog(this, res.getString("lblBusinessUnit"), res.getString("titleLogin"), JOptionPane.QUESTION_MESSAGE, null,
				units.toArray(), units.get(0));
		// Closing the choice box gives null, which falls back to the first unit, so with several
		// units one is always chosen.
		this.selectedBusinessUnit = (BusinessUnit) (choice == null ? units.get(0) : choice);
	}

	protected void actionCancel() {
		this.dispose();
		// Cancel ends the whole JVM, not just the dialog, so no result ever reaches the caller.
		System.exit(0);
	}

	/**
	 * The user logged on; throws when the password must be changed first.
	 */
	public String getUserName() throws ChangePasswordException {
		// The exception recorded by actionOK is thrown on every call; userName stays null in that
		// case anyway.
		if (this.changePasswordException != null) {
			throw this.changePasswordException;
		}
		return this.userName;
	}

	public BusinessUnit getSelectedBusinessUnit() {
		return this.selectedBusinessUnit;
	}
}
