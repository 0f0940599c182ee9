/*
 * Edits one web user of the customers' web site. The base dialog builds the JWebUser presentation.
 * Its jbInit lays out the fields. mapObjectToScreen fills them, applying defaults to a new user
 * and remembering the password as loaded. On save, validateObject checks the login name and, only
 * when the password changed, the password rules from the server settings. mapScreenToObject then
 * copies the fields back and adds the business unit's plant, and create, store, load and remove
 * call the customer manager on the server.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.customer.Language;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPasswordField;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Adds, changes and shows one user of the customers' web site: login name, password, e-mail,
 * language, welcome message, whether the user is active or may only read, what the user may see
 * (garments, other products, sales items) and when the password expires. A new or changed password
 * must meet the rules of the system settings PASSWORDCOMPLEXITY and MINPASSWLENGTH.
 */
public class WebUserDialog extends JDataEntryDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("WebUser_Res");

    private WebUserTable webUserTable;

    public WebUserDialog(WebUserTable webUserTable, int accessLevel, IABSTableModel tableModel) throws Exception {
        super(accessLevel, tableModel, true);
        this.webUserTable = webUserTable;
        setSize(520, 460);
        setTitleForm(res.getString("Title"));
    }

    protected JABSPresentationObject createPresentationObject() {
        return new JWebUser(this);
    }

    /** The fields of one web user. */
    class JWebUser extends JABSPresentationObject {

        /**
         * These fields have no initializers because jbInit runs from the base constructor. An
         * initializer, even = null, would run after it and wipe out the components it made.
         */
        private transient ABSResourceBundle resWU;
        private JABSStringTextField txtLoginName;
        private JABSPasswordField txtPassword;
        private JABSStringTextField txtEmail;
        private LanguageComboBox cmbLanguage;
        private JABSStringTextField txtWelcomeMessage;
        private JABSCheckBox cbActive;
        private JABSCheckBox cbReadOnly;
        private JABSCheckBox cbAccessGarments;
        private JABSCheckBox cbAccessNonGarments;
        private JABSCheckBox cbAccessSalesItems;
        private JABSCheckBox cbAllowSales;
        private JABSCheckBox cbChangePasswordNextLogin;
        private JABSSpinField spPasswordExpiresDays;
        /**
         * The password as shown by the last mapObjectToScreen; validateObject compares the typed
         * password with it to see whether it changed.
         */
        private String passwordLoaded;

        JWebUser(WebUserDialog dialog) {
            super(dialog);
            // Starts with an empty web user, so there is an object to map before a load.
            setCurrentObject(new WEBUser());
        }

        /** Runs from the base constructor, before the field initializers of this class. */
        protected void jbInit() {
            resWU = ABSResourceBundle.getBundle("WebUser_Res");
            txtLoginName = new JABSStringTextField(30);
            txtLoginName.setNotNull(true);
            txtLoginName.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            txtPassword = new JABSPasswordField();
            txtPassword.setNotNull(true);
            txtPassword.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
            txtEmail = new JABSStringTextField(80);
            txtEmail.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
            cmbLanguage = LanguageComboBox.createComboBox(true);
            cmbLanguage.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
            txtWelcomeMessage = new JABSStringTextField(200);
            txtWelcomeMessage.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
            cbActive = new JABSCheckBox(resWU.getString("colActive"));
            cbReadOnly = new JABSCheckBox(resWU.getString("colReadOnly"));
            cbAccessGarments = new JABSCheckBox(resWU.getString("cbAccessGarments"));
            cbAccessNonGarments = new JABSCheckBox(resWU.getString("cbAccessNonGarments"));
            cbAccessSalesItems = new JABSCheckBox(resWU.getString("cbAccessSalesItems"));
            cbAllowSales = new JABSCheckBox(resWU.getString("cbAllowSales"));
            cbChangePasswordNextLogin = new JABSCheckBox(resWU.getString("cbChangePasswordNextLogin"));
            spPasswordExpiresDays = new JABSSpinField();
            // The expiry can be set from 0 to 9999 days.
            spPasswordExpiresDays.setMinMaxValues(0, 9999);

            ABSGridBagPanel panel = new ABSGridBagPanel();
            // Labels go in column 1 and fields in column 2 of the same row, and row moves on after
            // each field. Each check box gets a row of its own in column 2.
            int row = 1;
            panel.addComponent(new JLabel(resWU.getString("colLoginName")), row, 1);
            panel.addComponent(txtLoginName, row++, 2);
            panel.addComponent(new JLabel(resWU.getString("lblPassword")), row, 1);
            panel.addComponent(txtPassword, row++, 2);
            panel.addComponent(new JLabel(resWU.getString("colEmailAddress")), row, 1);
            panel.addComponent(txtEmail, row++, 2);
            panel.addComponent(new JLabel(resWU.getString("colLanguage")), row, 1);
            panel.addComponent(cmbLanguage, row++, 2);
            panel.addComponent(new JLabel(resWU.getString("lblWelcomeMessage")), row, 1);
            panel.addComponent(txtWelcomeMessage, row++, 2);
            panel.addComponent(cbActive, row++, 2);
            panel.addComponent(cbReadOnly, row++, 2);
            panel.addComponent(cbAccessGarments, row++, 2);
            panel.addComponent(cbAccessNonGarments, row++, 2);
            panel.addComponent(cbAccessSalesItems, row++, 2);
            panel.addComponent(cbAllowSales, row++, 2);
            panel.addComponent(cbChangePasswordNextLogin, row++, 2);
            panel.addComponent(new JLabel(resWU.getString("lblPasswordExpiresDays")), row, 1);
            panel.addComponent(spPasswordExpiresDays, row, 2);
            setLayout(new BorderLayout());
            add(panel, BorderLayout.CENTER);
        }

        protected void mapObjectToScreen(PersistentObject po) {
            WEBUser wu = (WEBUser) po;
            if (wu == null) {
                // A null object is replaced by an empty web user made current, so
                // mapScreenToObject later has an object to fill.
                wu = new WEBUser();
                setCurrentObject(wu);
            }
            // a new web user (the table's Add gives an empty one) starts with the dialog's defaults
            if (wu.getID() <= 0 && wu.getLanguage() == null) {
                wu.setActive(true);
                wu.setLanguage(ABSSettings.getCurrentLanguage());
                // The expiry in days comes from the server setting DEFAULTPASSWEXPIRATION.
                wu.setPasswordExpiresDays(ProxyAppServer.getInstance().getIntegerSettingValue("DEFAULTPASSWEXPIRATION"));
            }
            // Recorded before the fields are filled, so it matches what the password field shows.
            passwordLoaded = wu.getPassword();
            txtLoginName.setText(wu.getLoginName());
            txtPassword.setText(wu.getPassword());
            txtEmail.setText(wu.getEmailAddress());
            cmbLanguage.setSelectedItem(wu.getLanguage());
            txtWelcomeMessage.setText(wu.getWelcomeMessage());
            cbActive.setSelected(wu.isActive());
            cbReadOnly.setSelected(wu.isReadOnly());
            cbAccessGarments.setSelected(wu.isAccessGarments());
            cbAccessNonGarments.setSelected(wu.isAccessNonGarments());
            cbAccessSalesItems.setSelected(wu.isAccessSalesItems());
            cbAllowSales.setSelected(wu.isAllowSales());
            cbChangePasswordNextLogin.setSelected(wu.isChangePasswordNextLogin());
            spPasswordExpiresDays.setIntValue(wu.getPasswordExpiresDays());
        }

        protected void mapScreenToObject(PersistentObject po) {
            WEBUser wu = (WEBUser) po;
            wu.setLoginName(txtLoginName.getText());
            wu.setPassword(txtPassword.getText());
            wu.setEmailAddress(txtEmail.getText());
            // The language object selected in the combo box goes on the user as it is.
            wu.setLanguage((Language) cmbLanguage.getSelectedItem());
            wu.setWelcomeMessage(txtWelcomeMessage.getText());
            wu.setActive(cbActive.isSelected());
            wu.setReadOnly(cbReadOnly.isSelected());
            wu.setAccessGarments(cbAccessGarments.isSelected());
            wu.setAccessNonGarments(cbAccessNonGarments.isSelected());
            wu.setAccessSalesItems(cbAccessSalesItems.isSelected());
            wu.setAllowSales(cbAllowSales.isSelected());
            wu.setChangePasswordNextLogin(cbChangePasswordNextLogin.isSelected());
            wu.setPasswordExpiresDays(spPasswordExpiresDays.getIntValue());
            // A plant is set only when the user has none and a business unit is current; a user's
            // existing plant is kept.
            if (wu.getPlant() == null && ABSSettings.getCurrentBusinessUnit() != null) {
                wu.setPlant(ABSSettings.getCurrentBusinessUnit().getPlant());
            }
        }

        /** The login name must be filled; a new or changed password must meet the password rules. */
        protected boolean validateObject() {
            // A missing or blank login name is rejected with a warning, and focus goes to the
            // field.
            if (txtLoginName.getText() == null || txtLoginName.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this, resWU.getString("colLoginName") + " " + resWU.getString("msgShouldBeFilled"),
                        resWU.getString("msgError"), JOptionPane.WARNING_MESSAGE);
                txtLoginName.requestFocus();
                return false;
            }
            String password = txtPassword.getText();
            // An unchanged password skips the rule check, so editing only the e-mail of an
            // existing user needs no password check.
            if (password == null || !password.equals(passwordLoaded)) {
                int complexity = ProxyAppServer.getInstance().getIntegerSettingValue("PASSWORDCOMPLEXITY");
                int minLength = ProxyAppServer.getInstance().getIntegerSettingValue("MINPASSWLENGTH");
                // The user's own validatePassword gets the old and new password, the complexity
                // and minimum length from the server settings, and the login name. It returns 0
                // when the password is accepted and an error code otherwise.
                int result = ((WEBUser) getCurrentObject()).validatePassword(passwordLoaded, password, complexity, minLength,
                        txtLoginName.getText(), false);
                if (result != 0) {
                    JOptionPane.showMessageDialog(this, passwordMessage(result), resWU.getString("msgError_password"),
                            JOptionPane.ERROR_MESSAGE);
                    txtPassword.requestFocus();
                    return false;
                }
            }
            return true;
        }

        private String passwordMessage(int result) {
            // Turns the error code into its message; any code not listed gets the general message
            // for an invalid new password.
            switch (result) {
            case 1:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_OLD_INVALID");
            case 20:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_MIN_LENGTH");
            case 100:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_MS_MIN_LEN");
            case 101:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_MS_UP_LOW_CASE");
            case 102:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_MS_ONE_NR_ONE_ALPHA");
            case 103:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_MS_LOGINNAME");
            default:
                return resWU.getString("msgErrorVALIDATEPASS_ERR_NEW_INVALID");
            }
        }

        public PersistentObject load(long id) throws Exception {
            return ProxyAppServer.getInstance().getCustomerMgr().genericLoad(id, WEBUser.class);
        }

        public void create() throws Exception {
            WEBUser wu = (WEBUser) getCurrentObject();
            // The server gives the new user's ID, which is set on the object so that later stores
            // and removes use it.
            wu.setID(ProxyAppServer.getInstance().getCustomerMgr().genericCreate(wu));
        }

        public void store() throws Exception {
            ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(getCurrentObject());
        }

        public void remove() throws Exception {
            // Deletes by ID and class, so the user must have an ID from create or load.
            ProxyAppServer.getInstance().getCustomerMgr().genericDelete(getCurrentObject().getID(), WEBUser.class);
        }
    }
}
