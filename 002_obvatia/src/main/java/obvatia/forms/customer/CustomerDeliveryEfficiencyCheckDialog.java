/*
 * Builds a modeless form over a CustomerEfficiencyCheck object that the caller supplies, fills the
 * four inputs from it and, on OK, writes them back into that same object before creating or
 * updating it on the server. Editing needs that object to exist with a positive ID, access level 0
 * and a mode other than 3; otherwise every input and OK are disabled and only Cancel closes the
 * form. A read-only line with the last check's date and efficiency is added only when a last check
 * date is set.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.CustomerEfficiencyCheck;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The delivery efficiency check of a customer: whether the plant process checks it, over how
 * many weeks, the efficiency (percent) below which it is reported and to which e-mail address,
 * and the result of the last check. Saved at once for a saved customer.
 */
public class CustomerDeliveryEfficiencyCheckDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");

    /**
     * Changed in place by actionOk: the fields are copied before the server call, so after a
     * failed save the object already holds the edited values.
     */
    private final CustomerEfficiencyCheck check;
    private final JABSPresentationObject parentScreen;
    private final JABSCheckBox cbActive = new JABSCheckBox();
    private final JABSSpinField sfPeriodWeeks = new JABSSpinField();
    private final JABSRealTextField txtMinimumEfficiency = new JABSRealTextField(6, 2);
    private final JABSStringTextField txtEmailAddress = new JABSStringTextField(60);

    public CustomerDeliveryEfficiencyCheckDialog(int accessLevel, JABSPresentationObject parentScreen, Frame owner,
            CustomerEfficiencyCheck check, int mode) {
        super(owner, false);
        this.check = check;
        this.parentScreen = parentScreen;
        setTitle(res.getString("btnDeliveryEfficiencyCheck_Text"));
        // The weeks spinner accepts 1 to 52.
        sfPeriodWeeks.setMinMaxValues(1, 52);

        // A null check gives an empty, read-only form, so actionOk, which uses check without a
        // null test, cannot be reached through the disabled OK button.
        boolean editable = check != null && check.getID() > 0 && accessLevel == 0 && mode != 3;
        if (check != null) {
            cbActive.setSelected(check.isActive());
            // A stored period of 0 or less is shown as 1, the spinner's lower bound, so a stored 0
            // appears as 1 and is saved as 1 on OK.
            sfPeriodWeeks.setNumberValue(check.getPeriodWeeks() > 0 ? check.getPeriodWeeks() : 1);
            txtMinimumEfficiency.setValue(check.getMinimumEfficiency());
            txtEmailAddress.setText(check.getEmailAddress());
        }
        cbActive.setEnabled(editable);
        sfPeriodWeeks.setEnabled(editable);
        txtMinimumEfficiency.setEnabled(editable);
        txtEmailAddress.setEnabled(editable);

        ABSGridBagPanel panel = new ABSGridBagPanel();
        // The row counter grows only after the second column of each pair, so each label and its
        // input share one grid row.
        int line = 1;
        panel.addComponent(new JLabel(res.getString("lblEfficiencyCheckActive")), line, 1);
        panel.addComponent(cbActive, line++, 2);
        panel.addComponent(new JLabel(res.getString("lblEfficiencyPeriodWeeks")), line, 1);
        panel.addComponent(sfPeriodWeeks, line++, 2);
        panel.addComponent(new JLabel(res.getString("lblMinimumEfficiency")), line, 1);
        panel.addComponent(txtMinimumEfficiency, line++, 2);
        panel.addComponent(new JLabel(res.getString("lblEfficiencyEmailAddress")), line, 1);
        panel.addComponent(txtEmailAddress, line++, 2, 3, 1);
        if (check != null && check.getLastCheckDate() != null) {
            panel.addComponent(new JLabel(res.getString("lblLastEfficiencyCheck")), line, 1);
            // The date is followed by two spaces, the efficiency and " %".
            panel.addComponent(new JLabel(ABSUtil.getABSDateFormatted(null, check.getLastCheckDate()) + "  "
                    + check.getLastEfficiency() + " %"), line++, 2, 3, 1);
        }

        JButton btnOk = new JButton(res.getString("btnOK"));
        btnOk.setEnabled(editable);
        btnOk.addActionListener(e -> actionOk());
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    public void actionDestroy() {
    }

    /** Saves the check: a customer's first check is created, later ones are updated. */
    private void actionOk() {
        check.setActive(cbActive.isSelected());
        check.setPeriodWeeks(sfPeriodWeeks.getIntValue());
        check.setMinimumEfficiency(txtMinimumEfficiency.getValue());
        check.setEmailAddress(txtEmailAddress.getText());
        try {
            // A null timestamp marks a check never stored, which is created; otherwise it is
            // updated.
            if (check.getTimestamp() == null) {
                ProxyAppServer.getInstance().getCustomerMgr().genericCreate(check);
            } else {
                ProxyAppServer.getInstance().getCustomerMgr().genericUpdate(check);
            }
            // Disposing only after the server call succeeds keeps the dialog open with its values
            // when saving fails.
            dispose();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }
}
