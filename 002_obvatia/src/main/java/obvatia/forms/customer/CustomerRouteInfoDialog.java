/*
 * Non-modal dialog over a JCustomerBasic screen. It reads the route description from the screen's
 * current customer when it is built. On OK it writes a changed text back to that customer and
 * flags the screen as changed; nothing is saved here.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Edits the route description of the customer shown in the parent: the directions the driver
 * gets for its stops. OK puts the description on the customer and marks the parent changed; the
 * customer is saved with the parent. Read only while the parent only shows the customer.
 */
public class CustomerRouteInfoDialog extends JDialog {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private JCustomerBasic parent;

    private JABSTextArea txtRouteDescription;
    private JButton btnOK;
    private JButton btnCancel;

    public CustomerRouteInfoDialog(Frame owner, JCustomerBasic parent) {
        super(owner, false);
        this.parent = parent;
        setTitle(res.getString("btnRouteDescription_Text"));
        jbInit();
        fillFromCustomer();
        // Editing is allowed unless the parent's mode is 3 or its access level is 1; the text area
        // and OK both follow that.
        boolean editable = parent.getMode() != 3 && parent.getAccessLevel() != 1;
        txtRouteDescription.setEditable(editable);
        btnOK.setEnabled(editable);
        setSize(500, 300);
        setLocationRelativeTo(owner);
    }

    private void jbInit() {
        txtRouteDescription = new JABSTextArea(8, 40);
        txtRouteDescription.setLineWrap(true);
        txtRouteDescription.setWrapStyleWord(true);

        // The OK label comes from Swing's option pane resources, the Cancel label from the
        // application's button bundle.
        btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> actionOK());
        btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        // Cancel only hides the dialog; typed text is not applied.
        btnCancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(txtRouteDescription), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private void fillFromCustomer() {
        Customer cust = (Customer) parent.getCurrentObject();
        // A null customer or null route info shows an empty area.
        CustomerRouteInfo info = cust == null ? null : cust.getCustomerRouteInfo();
        txtRouteDescription.setText(info == null ? null : info.getRouteDescription());
    }

    /** Puts the route description on the customer; the parent saves it with the customer. */
    protected void actionOK() {
        Customer cust = (Customer) parent.getCurrentObject();
        if (cust != null) {
            CustomerRouteInfo info = cust.getCustomerRouteInfo();
            String text = txtRouteDescription.getText();
            String old = info == null ? null : info.getRouteDescription();
            // Null and empty count as equal, so with no route info and an empty area nothing is
            // created and the parent is not marked changed; only a real change goes on.
            if (!(text == null ? "" : text).equals(old == null ? "" : old)) {
                if (info == null) {
                    // Route info is created only when the text differs from the empty old value;
                    // it is linked to the customer by ID.
                    info = new CustomerRouteInfo(cust.getID());
                    cust.setCustomerRouteInfo(info);
                }
                info.setRouteDescription(text);
                parent.setSomethingChanged(true);
            }
        }
        // The dialog is hidden, not disposed, in every case, including a null customer.
        setVisible(false);
    }
}
