package obvatia.forms;

import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Wraps an e-mail text field and a button that opens the default mail application for the typed
 * address. It is not itself a component: callers place its two controls through
 * setComponentsOnPanel.
 */
public final class GenericEmailAddressPanel {

    private JABSButton btnLaunchEmail;
    private ABSResourceBundle res;

    //Email address text field
    private JABSStringTextField txtEmailAddress;

    /**
     * Default constructor
     */
    public GenericEmailAddressPanel() {
        // Any failure while building the controls goes to ExceptionHandler, so a caller still gets
        // an instance, possibly with unset fields.
        try {
            jbInit();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Class initialization
     */
    private void jbInit() throws Exception {
        // set the resource
        if (res == null) {
            // The bundle is loaded only once; it is needed before the tooltip is set below and
            // later by the validation dialogs.
            res = ABSResourceBundle.getBundle("Buttons_Res");
        }

        // add the text field of the e-mail
        txtEmailAddress = new JABSStringTextField();
        // The field accepts at most 300 characters.
        txtEmailAddress.setNoOfChars(300);
        txtEmailAddress.setPreferredSize(ABSGridBagPanel.LONG_FIELD);

        // add the button to launch the email application
        btnLaunchEmail = new JABSButton();
        btnLaunchEmail.setPreferredSize(ABSGridBagPanel.TINY_3_FIELD);

        btnLaunchEmail.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/mail.png"));
        btnLaunchEmail.setToolTipText(res.getString("btnLaunchEmailApp"));
        // The address is read when the button is clicked, not when the listener is registered, so
        // later edits are picked up.
        btnLaunchEmail.addActionListener(ev -> EmailHelper.launchDefaultMail(txtEmailAddress.getText()));
        // The button starts disabled and is enabled only by enableBtnOpenEmailClient once the
        // field holds a valid address.
        btnLaunchEmail.setEnabled(false);
        // Every property change on the field re-evaluates the button state, so the button follows
        // setEmailAddress as well as typing.
        txtEmailAddress.addPropertyChangeListener(ev -> emailListener());
    }

    /**
     * Add the email panel to a panel.
     *
     * @param parentPanel - the panel in which the email panel will be add
     * @param row the row
     * @param col - the column
     */
    public void setComponentsOnPanel(ABSGridBagPanel parentPanel, int row, int col) {
        FlowLayout panelLayout = new FlowLayout(FlowLayout.LEFT);
        // A horizontal gap of zero keeps the button right against the text field.
        panelLayout.setHgap(0);

        JPanel textfieldAndButtonPanel = new JPanel(panelLayout);
        textfieldAndButtonPanel.add(txtEmailAddress);
        textfieldAndButtonPanel.add(btnLaunchEmail);

        // Both controls occupy a single grid cell and stretch horizontally as one unit.
        parentPanel.addFilledComponent(textfieldAndButtonPanel, row, col, 1, 1, GridBagConstraints.HORIZONTAL);
    }

    /**
     * Add the email panel to a panel.
     *
     * @param parentPanel - the panel in which the email panel will be add
     * @param row the row
     * @param col - the column
     * @param width - the width of the panel
     * @param widthText - the width of the text
     */
    public void setComponentsOnPanel(
            ABSGridBagPanel parentPanel, int row, int col, int width, int widthText) {
        ABSGridBagPanel panel = new ABSGridBagPanel();
        panel.addFilledComponent(txtEmailAddress, 1, 1, widthText, 1, GridBagConstraints.HORIZONTAL);
        // The button is placed in the column just after the span of the text field; for example,
        // widthText 3 fills columns 1 to 3 and puts the button in column 4.
        panel.addComponent(btnLaunchEmail, 1, widthText + 1);
        parentPanel.addFilledComponent(panel, row, col, width, 1, GridBagConstraints.HORIZONTAL);
    }

    /**
     * Enables the email-button if the following conditions are satisfied:<br>
     * - The text of the email textfield is filled(i.e. is not null and the length of the text is not 0);<br>
     * - It is a valid email address.
     */
    public void enableBtnOpenEmailClient() {
        // Null and empty text are tested before isValidEmail is called, so the validator never
        // receives null from this path.
        boolean isEmailFilledAndValid = getEmailAddress() != null && getEmailAddress().length() > 0
                && ABSUtil.isValidEmail(getEmailAddress());

        btnLaunchEmail.setEnabled(isEmailFilledAndValid);
    }

    /**
     * Enables or disables the e-mail button when a change is made in the e-mail text box.
     */
    private void emailListener() {
        enableBtnOpenEmailClient();
    }

    /**
     * @return the email address
     */
    public String getEmailAddress() {
        return txtEmailAddress.getText();
    }

    /**
     * Set the email address in the email text box
     */
    public void setEmailAddress(String email) {
        txtEmailAddress.setText(email);
    }

    /**
     * @return the text box that contains the email address
     */
    public JABSStringTextField getTxtEmailAddress() {
        return txtEmailAddress;
    }

    /**
     * Set the text box that contain the email address
     */
    public void setTxtEmailAddress(JABSStringTextField txtEmailAddress) {
        // Replacing the field does not move the listeners or the layout to the new one; the button
        // action and the listener still work with whichever field is current.
        this.txtEmailAddress = txtEmailAddress;
    }

    /**
     * Validates an email address. If the value provided in the txtEmailAddress is not a valid email address, an error message is shown
     *
     * @return true if it is a valid email address
     */
    public boolean validateEmailAddress(java.awt.Component component) {
        // Unlike enableBtnOpenEmailClient, this passes the text straight to isValidEmail without a
        // null or empty check, and it shows a dialog on failure.
        if (!ABSUtil.isValidEmail(getEmailAddress())) {
            JOptionPane.showMessageDialog(component, res.getString("msgRetype_email"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Check if the email is not null and the length of the text is not 0
     *
     * @return true is the email is filled
     */
    public boolean isEmailAddressFilled(java.awt.Component component) {
        // Text made only of whitespace counts as not filled, because it is trimmed before the
        // comparison.
        if (getEmailAddress() == null || "".equalsIgnoreCase(getEmailAddress().trim())) {
            JOptionPane.showMessageDialog(component, res.getString("msgNoEmail"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }
}
