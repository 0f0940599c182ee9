/*
 * Modal dialog that asks for a user name and password to approve a weight deviation. After the
 * blocking show returns, callers read getOptionPressed and getSystemUser_ID. Approve encrypts the
 * password and asks the application server to verify the user. On success it stores the returned
 * user ID and hides the dialog; on failure it keeps the dialog open with an error. Reject and the
 * window close button both record OPTION_REJECT and hide the dialog.
 */
package obvatia.ts.containerscan;

import obvatia.exceptions.InvalidSysUserException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.ts.ActionTS;
import obvatia.ts.ButtonTS;
import obvatia.ts.PasswordFieldTS;
import obvatia.ts.TextFieldTS;
import obvatia.util.ABSCripto;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class DialogConfirmWeightDeviation extends JDialog {

    private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSAppContainerShippingScan_Res");
    private JLabel warningLabel;
    private JLabel enterDataLabel;
    private JLabel userLabel;
    private JLabel passwordLabel;
    private JLabel errorLabel;
    private JLabel imageLabel;

    private ButtonTS btnApprove;
    private ButtonTS btnReject;
    private PasswordFieldTS passwordField;
    private TextFieldTS userField;

    /**
     * Starts at -1 and becomes OPTION_APPROVE or OPTION_REJECT. A failed approve leaves the dialog
     * open, so once the modal show returns, OPTION_APPROVE implies that verification succeeded.
     */
    private int optionPressed;
    /**
     * Long.MIN_VALUE means no verified user. It is reset to that value whenever verification
     * throws.
     */
    private long systemUser_ID;

    public static final int OPTION_APPROVE = 1;
    public static final int OPTION_REJECT = 2;

    /**
     * initFields must run before jbInit, which lays out the components it creates. jbInit also
     * packs, so the size is known when the dialog is centered on the frame.
     */
    public DialogConfirmWeightDeviation(Frame f) {
        super(f);
        initFields();
        jbInit();
        setTitle(res.getString("confirmWeightDialogTitle"));
        setLocationRelativeTo(f);
    }

    public void initFields() {
        optionPressed = -1;
        systemUser_ID = Long.MIN_VALUE;

        errorLabel = new JLabel();
        errorLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        // A single space rather than empty text gives the label a line of height when packed, so
        // the layout keeps room for the error message.
        errorLabel.setText(" ");

        ImageIcon icon = null;
        // If the icon resource cannot be loaded, the exception is logged and the image label is
        // left without an icon.
        try {
            icon = new ImageIcon(this.getClass().getResource("/obvatia/ts/icons/Warning.gif"));
        } catch (Exception ex) {
            ExceptionHandler.addToLog("Resource Warning.gif not found.");
        }

        imageLabel = new JLabel();
        imageLabel.setIcon(icon);
        imageLabel.setText("");

        warningLabel = new JLabel(res.getString("confirmWeightDialogWarning"));
        warningLabel.setFont(new Font("Dialog", Font.BOLD, 16));

        enterDataLabel = new JLabel(res.getString("confirmWeightDialogEnterData"));
        enterDataLabel.setFont(new Font("Dialog", Font.PLAIN, 14));

        userLabel = new JLabel(res.getString("user"));
        userLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        passwordLabel = new JLabel(res.getString("password"));
        passwordLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        userField = new TextFieldTS();
        userField.setPreferredSize(new Dimension(150,27));
        passwordField = new PasswordFieldTS();
        passwordField.setPreferredSize(new Dimension(150,27));

        btnApprove = new ButtonTS();
        btnReject = new ButtonTS();

        Dimension buttonDimension = new Dimension(130, 40);
        btnApprove.setPreferredSize(buttonDimension);
        btnApprove.setMinimumSize(buttonDimension);
        btnApprove.setMaximumSize(buttonDimension);

        btnApprove.setVerticalTextPosition(SwingConstants.CENTER);
        btnApprove.setHorizontalTextPosition(SwingConstants.RIGHT);

        btnReject.setVerticalTextPosition(SwingConstants.CENTER);
        btnReject.setHorizontalTextPosition(SwingConstants.RIGHT);
        btnReject.setPreferredSize(buttonDimension);
        btnReject.setMinimumSize(buttonDimension);
        btnReject.setMaximumSize(buttonDimension);

        btnApprove.setAction(new ActionApprove(res.getString("approve")));
        btnReject.setAction(new ActionReject(res.getString("reject")));
    }

    private void jbInit() {
        // Rows start at 1 and advance through row++ on the last component placed in each row. The
        // user and password rows are indented by a 20-pixel strut, with glue at the right.
        ABSGridBagPanel panel = new ABSGridBagPanel(new Insets(8, 8, 5, 5));

        int row = 1;

        panel.addComponent(Box.createVerticalStrut(3), row++, 1, 4, 1);

        panel.addComponent(imageLabel, row, 1, 1, 1);
        panel.addFilledComponent(warningLabel, row++, 2, 4, 1, GridBagConstraints.HORIZONTAL);

        panel.addFilledComponent(enterDataLabel, row++, 2, 4, 1, GridBagConstraints.HORIZONTAL);

        panel.addComponent(Box.createHorizontalStrut(20), row, 2, 1, 1);
        panel.addFilledComponent(userLabel, row, 3, 1, 1, GridBagConstraints.HORIZONTAL);
        panel.addComponent(userField, row, 4, 1, 1);
        panel.addComponent(Box.createHorizontalGlue(), row++, 5, 1, 1);

        panel.addComponent(Box.createHorizontalStrut(20), row, 2, 1, 1);
        panel.addComponent(passwordLabel, row, 3, 1, 1);
        panel.addAnchoredComponent(passwordField, row, 4, 1, 1, GridBagConstraints.WEST);
        panel.addComponent(Box.createHorizontalGlue(), row++, 5, 1, 1);

        Box box = Box.createHorizontalBox();
        box.add(Box.createHorizontalGlue());
        box.add(btnApprove);
        box.add(Box.createHorizontalStrut(10));
        box.add(btnReject);
        box.add(Box.createHorizontalGlue());

        panel.addFilledComponent(errorLabel, row++, 1, 5, 1, GridBagConstraints.HORIZONTAL);
        panel.addFilledComponent(box, row++, 1, 5, 1, GridBagConstraints.HORIZONTAL);

        panel.addFilledComponent(Box.createVerticalStrut(2), row++, 1, 5, 1, GridBagConstraints.BOTH);

        getContentPane().add(panel);

        // Modal, so setVisible(true) blocks the caller until approve, reject or close hides the
        // dialog.
        setModal(true);
        pack();
    }

    /**
     * Closing the window counts as a rejection. super then applies the default close handling.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            optionPressed = DialogConfirmWeightDeviation.OPTION_REJECT;
            setVisible(false);
        }

        super.processWindowEvent(e);
    }

    public void actionApprove() {
        try {
            // The password characters are turned into a String and encrypted before they are sent.
            // The server returns the ID of the verified user.
            systemUser_ID = ProxyAppServer.getInstance().getAppServerMgr().verifyIfUserExists(userField.getText(),
                    ABSCripto.encryptPassword(String.valueOf(passwordField.getPassword())),
                    true, true);

        } catch (Exception e) {
            // A wrong user or password shows red text and leaves the dialog open for another try.
            // Any other error goes to an error dialog and also leaves it open.
            systemUser_ID = Long.MIN_VALUE;
            if (e instanceof InvalidSysUserException) {
                errorLabel.setText(res.getString("error.wronguser"));
                errorLabel.setForeground(Color.RED);
                return;
            }
            ExceptionHandler.handleWithDialog(e, res.getString("error"));
            return;
        }

        // Clears any earlier error text before hiding, which ends the caller's modal wait.
        errorLabel.setText(" ");
        setVisible(false);
    }

    public int getOptionPressed() {
        return optionPressed;
    }

    public long getSystemUser_ID() {
        return systemUser_ID;
    }

    private class ActionApprove extends ActionTS {

        ActionApprove(String description) {
            super(description, 0, "/obvatia/ts/icons/Yes.gif");
        }

        public void actionPerformed(ActionEvent e) {
            // Recorded before verification, so it stays OPTION_APPROVE while the user retries
            // after a failure.
            optionPressed = DialogConfirmWeightDeviation.OPTION_APPROVE;
            actionApprove();
        }
    }

    private class ActionReject extends ActionTS {

        ActionReject(String description) {
            super(description, 0, "/obvatia/ts/icons/Cancel.gif");
        }

        public void actionPerformed(ActionEvent e) {
            optionPressed = DialogConfirmWeightDeviation.OPTION_REJECT;
            setVisible(false);
        }
    }

}
