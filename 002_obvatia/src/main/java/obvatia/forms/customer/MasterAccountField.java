/*
 * Holds a customer's master account setting in its own fields and shows it as one line of text.
 * refreshText builds that text from the resource key of the chosen value plus the master account's
 * number and name. openDialog builds a modal dialog afresh from those fields each time. OK
 * validates, copies every control back into the fields, refreshes the text, marks the owning
 * customer screen changed and calls actionClose. Cancel leaves the fields as they were. Access
 * rights and setEnabledModify decide whether the dialog can change anything, and the owner is used
 * to stop a customer becoming its own master account.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAccount;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSExternalField;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The master account setting of a customer, shown as text and changed in a dialog: whether the
 * customer has no master account (1), is its own master account (2) or belongs to another
 * customer's master account (3, the master account chosen in the dialog), with the association
 * type, the relation to the master account and what it takes over from it (price lists,
 * product restriction, other contracts and price lists allowed). The customer screen maps these
 * to the customer (useMasterAccount, masterAccount, associationType, ...).
 */
public class MasterAccountField extends JABSExternalField {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MasterAccount_Res");

    private final JCustomerBasic owner;
    /**
     * Starts at 1 (no master account), which is also the value setValue falls back to.
     */
    private int value = 1;
    private int associationType;
    private int masterAccountRelation;
    private MasterAccount masterAccount;
    private boolean inheritMAPriceList;
    private boolean restrictOnMAProducts;
    private boolean allowOtherContracts;
    private boolean allowOtherPriceList;
    private boolean enabledModify = true;
    private Integer accessRight;

    public MasterAccountField(JCustomerBasic owner) {
        super();
        this.owner = owner;
        refreshText();
    }

    /** 1 no master account, 2 own master account, 3 belongs to the master account of getMasterAccount. */
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        // Out-of-range values are clamped to 1, so 0 and 4 both become "no master account". The
        // stored master account is kept.
        this.value = value < 1 || value > 3 ? 1 : value;
        refreshText();
    }

    public MasterAccount getMasterAccount() {
        return masterAccount;
    }

    public void setMasterAccount(MasterAccount masterAccount) {
        // This does not change value; the account appears in the text only while value is 3.
        this.masterAccount = masterAccount;
        refreshText();
    }

    public int getAssociationType() {
        return associationType;
    }

    public void setAssociationType(int associationType) {
        // These setters do not refresh the text, since the text shows only the value and the
        // account.
        this.associationType = associationType;
    }

    public int getMasterAccountRelation() {
        return masterAccountRelation;
    }

    public void setMasterAccountRelation(int masterAccountRelation) {
        this.masterAccountRelation = masterAccountRelation;
    }

    public boolean isInheritMAPriceList() {
        return inheritMAPriceList;
    }

    public void setInheritMaPriceList(boolean inheritMAPriceList) {
        this.inheritMAPriceList = inheritMAPriceList;
    }

    public boolean isRestrictOnMAProducts() {
        return restrictOnMAProducts;
    }

    public void setRestrictOnMAProducts(boolean restrictOnMAProducts) {
        this.restrictOnMAProducts = restrictOnMAProducts;
    }

    public boolean isAllowOtherContracts() {
        return allowOtherContracts;
    }

    public void setAllowOtherContracts(boolean allowOtherContracts) {
        this.allowOtherContracts = allowOtherContracts;
    }

    public boolean isAllowOtherPriceList() {
        return allowOtherPriceList;
    }

    public void setAllowOtherPriceList(boolean allowOtherPriceList) {
        this.allowOtherPriceList = allowOtherPriceList;
    }

    /** Whether the setting may be changed in the dialog (else it is shown only). */
    public void setEnabledModify(boolean enabledModify) {
        this.enabledModify = enabledModify;
    }

    public boolean isEnabledModify() {
        return enabledModify;
    }

    /** The right of the user on the field: 2 hides it, 1 shows it read only. */
    public void setAccessRights(Integer accessRight) {
        this.accessRight = accessRight;
        // Right 1 turns modification off. A later call with another right does not turn it back
        // on; only setEnabledModify does.
        if (accessRight != null && accessRight.intValue() == 1) {
            enabledModify = false;
        }
    }

    public void setVisible(boolean aFlag) {
        // With right 2 the field stays hidden whatever the caller asks.
        super.setVisible(aFlag && (accessRight == null || accessRight.intValue() != 2));
    }

    private void refreshText() {
        // res is transient, so after deserialization it is null. The text is then left unchanged
        // instead of failing.
        if (res == null) {
            return;
        }
        String text = res.getString("optUseMasterAccount" + value);
        if (value == 3 && masterAccount != null) {
            // For example, value 3 with number 1200 and no name gives the optUseMasterAccount3
            // text followed by ": 1200". With a name, a space and the name follow.
            text += ": " + masterAccount.getNumber() + (masterAccount.getName() == null ? "" : " " + masterAccount.getName());
        }
        setText(text);
    }

    /** The dialog in which the setting is changed; OK takes it over, then actionClose runs. */
    public void openDialog() {
        final JDialog dlg = new JDialog(getParentFrame(), res.getString("titleMasterAccount"), true);
        // Changes need both the modify flag and the field being enabled. Otherwise every control
        // and OK are disabled and the dialog only displays.
        final boolean editable = enabledModify && isEnabled();
        final JRadioButton[] rb = new JRadioButton[3];
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < 3; i++) {
            rb[i] = new JRadioButton(res.getString("optUseMasterAccount" + (i + 1)));
            // Radio button i stands for value i + 1, so exactly the current value is preselected.
            rb[i].setSelected(value == i + 1);
            rb[i].setEnabled(editable);
            group.add(rb[i]);
        }
        final JABSCustomerSearchField srfMaster = new JABSCustomerSearchField();
        srfMaster.setFilterForMasterAccount(true);
        srfMaster.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
        if (masterAccount != null) {
            srfMaster.setPersistentObject(masterAccount);
        }
        // The spinners accept 0 to 99. A stored association type or relation outside that range
        // makes the SpinnerNumberModel constructor throw IllegalArgumentException before the
        // dialog opens.
        final JSpinner spAssociation = new JSpinner(new SpinnerNumberModel(associationType, 0, 99, 1));
        final JSpinner spRelation = new JSpinner(new SpinnerNumberModel(masterAccountRelation, 0, 99, 1));
        final JABSCheckBox cbInherit = new JABSCheckBox(res.getString("cbInheritMAPriceList"));
        cbInherit.setSelected(inheritMAPriceList);
        final JABSCheckBox cbRestrict = new JABSCheckBox(res.getString("cbRestrictOnMAProducts"));
        cbRestrict.setSelected(restrictOnMAProducts);
        final JABSCheckBox cbOtherContracts = new JABSCheckBox(res.getString("cbAllowOtherContracts"));
        cbOtherContracts.setSelected(allowOtherContracts);
        final JABSCheckBox cbOtherPriceLists = new JABSCheckBox(res.getString("cbAllowOtherPriceLists"));
        cbOtherPriceLists.setSelected(allowOtherPriceList);
        for (javax.swing.JComponent c : new javax.swing.JComponent[] {srfMaster, spAssociation, spRelation, cbInherit, cbRestrict, cbOtherContracts,
                cbOtherPriceLists}) {
            c.setEnabled(editable);
        }

        ABSGridBagPanel panel = new ABSGridBagPanel();
        int row = 1;
        for (int i = 0; i < 3; i++) {
            panel.addComponent(rb[i], row++, 1, 2, 1);
        }
        panel.addComponent(new JLabel(res.getString("lblMasterAccount")), row, 1);
        panel.addComponent(srfMaster, row++, 2);
        panel.addComponent(new JLabel(res.getString("lblAssociationType")), row, 1);
        panel.addComponent(spAssociation, row++, 2);
        panel.addComponent(new JLabel(res.getString("lblMasterAccountRelation")), row, 1);
        panel.addComponent(spRelation, row++, 2);
        panel.addComponent(cbInherit, row++, 2);
        panel.addComponent(cbRestrict, row++, 2);
        panel.addComponent(cbOtherContracts, row++, 2);
        panel.addComponent(cbOtherPriceLists, row, 2);

        final JLabel lblError = new JLabel(" ");
        JButton btnOk = new JButton(res.getString("btnOk"));
        btnOk.setEnabled(editable);
        btnOk.addActionListener(e -> {
            // The selected button decides the value, checked from 3 down. With neither 3 nor 2
            // selected the value is 1.
            int chosen = rb[2].isSelected() ? 3 : rb[1].isSelected() ? 2 : 1;
            Customer master = srfMaster.getSelectedCustomer();
            // Validation errors go to the label and return early, leaving the dialog open and
            // every field unchanged.
            if (chosen == 3 && master == null) {
                lblError.setText(res.getString("msgChooseMasterAccount"));
                return;
            }
            // The check compares IDs with the customer shown on the owning screen. Without an
            // owner or a current object, it is skipped.
            if (chosen == 3 && owner != null && owner.getCurrentObject() != null && master.getID() == owner.getCurrentObject().getID()) {
                lblError.setText(res.getString("msgNotOwnMasterAccount"));
                return;
            }
            value = chosen;
            if (chosen == 3) {
                // A chosen customer that is not already a MasterAccount is wrapped in a new one
                // with its ID, number and name, so the field holds a MasterAccount either way.
                MasterAccount ma = master instanceof MasterAccount ? (MasterAccount) master : new MasterAccount(master.getID());
                ma.setNumber(master.getNumber());
                ma.setName(master.getName());
                masterAccount = ma;
            } else {
                masterAccount = null;
            }
            // The spinner and check box values are taken over for every choice, not just for 3.
            associationType = ((Number) spAssociation.getValue()).intValue();
            masterAccountRelation = ((Number) spRelation.getValue()).intValue();
            inheritMAPriceList = cbInherit.isSelected();
            restrictOnMAProducts = cbRestrict.isSelected();
            allowOtherContracts = cbOtherContracts.isSelected();
            allowOtherPriceList = cbOtherPriceLists.isSelected();
            refreshText();
            if (owner != null) {
                owner.setSomethingChanged(true);
            }
            // The dialog is closed before actionClose runs, so checks there already see the new
            // setting.
            dlg.dispose();
            actionClose();
        });
        JButton btnCancel = new JButton(res.getString("btnCancel"));
        btnCancel.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(lblError);
        buttons.add(btnOk);
        buttons.add(btnCancel);
        dlg.getContentPane().setLayout(new BorderLayout());
        dlg.getContentPane().add(panel, BorderLayout.CENTER);
        dlg.getContentPane().add(buttons, BorderLayout.SOUTH);
        dlg.pack();
        dlg.setLocationRelativeTo(getParentFrame());
        // Modal: this call blocks until OK or Cancel disposes the dialog.
        dlg.setVisible(true);
    }

    /** Runs after the dialog took over a new setting; the customer screen adds its checks. */
    public void actionClose() {
    }
}
