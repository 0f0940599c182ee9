/*
 * Dialog that replaces the SFTP password stored on a business unit after checking the current
 * password and a repeated new one. The bundle is fetched through getRes on first use, because the
 * field-building code needs labels before this class's fields are set. On OK the new value goes to
 * the server as a single column update. Only after that succeeds is it copied into the business
 * unit object the caller passed in.
 */
package obvatia.forms.billing;

import obvatia.bl.plant.BusinessUnit;
import obvatia.forms.ABSSelectionDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPasswordField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Frame;
import java.sql.Types;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Changes the SFTP password of a business unit: the current password, then the new one twice. The
 * new password is written to the business unit at once.
 */
public class ChangeSFTPPasswordDlg extends ABSSelectionDialog {

	private static final long serialVersionUID = 1L;

	private transient ABSResourceBundle res;

	private BusinessUnit businessUnit;

	// built in initializeMainPanel, which runs in the super constructor: no initializers here
	private JABSPasswordField txtOldPassword;
	private JABSPasswordField txtNewPassword;
	private JABSPasswordField txtConfirmPassword;

	public ChangeSFTPPasswordDlg(Frame frame, BusinessUnit businessUnit) {
		super(frame, false, true, "");
		this.businessUnit = businessUnit;
		// Sized after super returns, so the fields built during construction are laid out.
		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Lazy because initializeMainPanel runs before the field could be assigned; a transient field
	 * that comes back null is simply loaded again.
	 */
	private ABSResourceBundle getRes() {
		if (res == null) {
			res = ABSResourceBundle.getBundle("ChangeSFTPPasswordDlg_Res");
		}
		return res;
	}

	public void initializeMainPanel() throws Exception {
		txtOldPassword = new JABSPasswordField();
		txtOldPassword.setNoOfChars(40);
		// The current password field is not marked not-null, because an unset stored password is
		// matched by an empty entry.
		txtOldPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtNewPassword = new JABSPasswordField();
		txtNewPassword.setNoOfChars(40);
		txtNewPassword.setNotNull(true);
		txtNewPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		txtConfirmPassword = new JABSPasswordField();
		txtConfirmPassword.setNoOfChars(40);
		txtConfirmPassword.setNotNull(true);
		txtConfirmPassword.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
		JLabel lblOldPassword = new JLabel(getRes().getString("lblOldPassword"));
		lblOldPassword.setLabelFor(txtOldPassword);
		JLabel lblNewPassword = new JLabel(getRes().getString("lblNewPassword"));
		lblNewPassword.setLabelFor(txtNewPassword);
		JLabel lblConfirmPassword = new JLabel(getRes().getString("lblConfirmPassword"));
		lblConfirmPassword.setLabelFor(txtConfirmPassword);
		mainPanel.addComponent(lblOldPassword, 1, 1);
		mainPanel.addComponent(txtOldPassword, 1, 2);
		mainPanel.addComponent(lblNewPassword, 2, 1);
		mainPanel.addComponent(txtNewPassword, 2, 2);
		mainPanel.addComponent(lblConfirmPassword, 3, 1);
		mainPanel.addComponent(txtConfirmPassword, 3, 2);
	}

	/**
	 * Checks the current password and the repeated new one, then stores the new password of the
	 * business unit; false keeps the dialog open.
	 */
	public boolean actionOk() {
		// A stored null password counts as empty, so an empty current-password entry passes the
		// check.
		String current = businessUnit.getSftpPassword() == null ? "" : businessUnit.getSftpPassword();
		if (!current.equals(txtOldPassword.getText())) {
			JOptionPane.showMessageDialog(this, getRes().getString("msgWrongOldPassword"), getTitle(), JOptionPane.ERROR_MESSAGE);
			txtOldPassword.requestFocus();
			return false;
		}
		String newPassword = txtNewPassword.getText();
		// Checked before the confirmation, so an empty new password is rejected even when both
		// fields match.
		if (newPassword.length() == 0) {
			JOptionPane.showMessageDialog(this, getRes().getString("msgNewPasswordEmpty"), getTitle(), JOptionPane.ERROR_MESSAGE);
			txtNewPassword.requestFocus();
			return false;
		}
		if (!newPassword.equals(txtConfirmPassword.getText())) {
			JOptionPane.showMessageDialog(this, getRes().getString("msgPasswordsDiffer"), getTitle(), JOptionPane.ERROR_MESSAGE);
			txtConfirmPassword.requestFocus();
			return false;
		}
		try {
			// Writes only the SFTPPASSWORD column of this business unit's row, as a VARCHAR.
			ProxyAppServer.getInstance().getBillingMgr().updateColumn("BUSINESSUNIT", "SFTPPASSWORD", businessUnit.getID(), newPassword, Types.VARCHAR);
			// Updated only after the server call succeeds; on failure the object keeps its old
			// password.
			businessUnit.setSftpPassword(newPassword);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
		return true;
	}
}
