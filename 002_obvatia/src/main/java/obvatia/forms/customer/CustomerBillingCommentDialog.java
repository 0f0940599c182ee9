/*
 * Edits one of two billing comments of the parent's current customer, picked by type: the
 * statement comment for TYPE_STATEMENT and the invoice comment for any other value. The fields are
 * filled from the customer when the dialog is built and again on Cancel. Listeners on the text and
 * both dates set somethingModified whenever a value changes. OK writes the fields back only after
 * a change, creating the comment when the customer has none, then marks the parent changed and
 * hides the dialog. Nothing is saved here, and the dialog is hidden, not disposed, so it can be
 * shown again.
 */
package obvatia.forms.customer;

import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.customer.Customer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits the comment printed on the invoices (type 1) or on the statements (type 2) of the
 * customer shown in the parent: its text and the period it is printed in. OK puts the comment
 * on the customer and marks the parent changed; the customer is saved with the parent.
 */
public class CustomerBillingCommentDialog extends JDialog {

    public static final int TYPE_INVOICE = 1;
    /**
     * Only this value is tested; every other type is treated as the invoice comment.
     */
    public static final int TYPE_STATEMENT = 2;

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    private transient ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private JCustomerBasic parent;
    /**
     * Fixed for the dialog's life; it picks the title, the comment read in getComment and the
     * setter used in actionOK.
     */
    private int type;

    private JABSTextArea txtComment;
    private JABSDateField dfStartDate;
    private JABSDateField dfEndDate;
    private JButton btnOK;
    private JButton btnCancel;

    /** Edits made since the dialog was filled that OK has not applied yet. */
    private boolean somethingModified;

    public CustomerBillingCommentDialog(Frame owner, JCustomerBasic parent, int type) {
        super(owner, false);
        this.parent = parent;
        this.type = type;
        setTitle(type == TYPE_STATEMENT ? res.getString("btnCommentOnStatement_Text") : res.getString("btnCommentOnInvoice_Text"));
        jbInit();
        // Filling must follow jbInit because the fields and their listeners have to exist first.
        fillFromCustomer();
        setSize(500, 300);
        setLocationRelativeTo(owner);
    }

    private void jbInit() {
        txtComment = new JABSTextArea(6, 40);
        txtComment.setLineWrap(true);
        txtComment.setWrapStyleWord(true);
        dfStartDate = new JABSDateField();
        dfEndDate = new JABSDateField();

        JPanel fields = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Row 0 holds the start date and row 1 the end date. Row 2 holds the comment text, which
        // spans both columns and takes all the extra space.
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridy = 0;
        fields.add(new JLabel(resPLPC.getString("lblStartDate_Text")), c);
        c.gridx = 1;
        dfStartDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        fields.add(dfStartDate, c);
        c.gridx = 0;
        c.gridy = 1;
        fields.add(new JLabel(resPLPC.getString("lblEndDate_Text")), c);
        c.gridx = 1;
        dfEndDate.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
        fields.add(dfEndDate, c);
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        fields.add(new JScrollPane(txtComment), c);

        btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.addActionListener(e -> actionOK());
        btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        btnCancel.addActionListener(e -> actionCancel());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // Any document change sets the flag, including the setText done in fillFromCustomer, which
        // is why that method clears the flag afterwards.
        txtComment.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                somethingModified = true;
            }

            public void removeUpdate(DocumentEvent e) {
                somethingModified = true;
            }

            public void changedUpdate(DocumentEvent e) {
                somethingModified = true;
            }
        });
        // Only changes of the "date" property count as edits of the dates.
        dfStartDate.addPropertyChangeListener("date", evt -> somethingModified = true);
        dfEndDate.addPropertyChangeListener("date", evt -> somethingModified = true);
    }

    private Customer getCustomer() {
        return (Customer) parent.getCurrentObject();
    }

    private CustomerBillingComment getComment(Customer cust) {
        return type == TYPE_STATEMENT ? cust.getStatementComment() : cust.getInvoiceComment();
    }

    private void fillFromCustomer() {
        Customer cust = getCustomer();
        // Without a customer or a comment, all three fields are cleared.
        CustomerBillingComment comment = cust == null ? null : getComment(cust);
        txtComment.setText(comment == null ? null : comment.getDescription());
        dfStartDate.setDate(comment == null ? null : comment.getStartDate());
        dfEndDate.setDate(comment == null ? null : comment.getEndDate());
        // Cleared last, after setText and setDate have fired the listeners, so filling alone never
        // counts as an edit.
        somethingModified = false;
    }

    /** Puts the comment on the customer; the parent saves it with the customer. */
    protected void actionOK() {
        Customer cust = getCustomer();
        // Without a change, OK writes nothing and does not mark the parent; it only hides the
        // dialog.
        if (cust != null && somethingModified) {
            CustomerBillingComment comment = getComment(cust);
            if (comment == null) {
                // The new comment is built for the customer's id and reaches the customer only
                // through the setter below.
                comment = new CustomerBillingComment(cust.getID());
            }
            comment.setDescription(txtComment.getText());
            comment.setStartDate(dfStartDate.getSQLDate());
            comment.setEndDate(dfEndDate.getSQLDate());
            if (type == TYPE_STATEMENT) {
                cust.setStatementComment(comment);
            } else {
                cust.setInvoiceComment(comment);
            }
            // Marking the parent changed lets the parent's save carry the comment along with the
            // customer.
            parent.setSomethingChanged(true);
        }
        // The flag is cleared even when there was no customer to write to.
        somethingModified = false;
        setVisible(false);
    }

    protected void actionCancel() {
        // Cancel discards edits by reloading from the customer, so reopening shows the stored
        // comment.
        fillFromCustomer();
        setVisible(false);
    }

    public boolean isSomethingModified() {
        return somethingModified;
    }

    /** Shows the comment read only. */
    public void setAccessDisabled() {
        // OK is disabled but Cancel stays usable, so the dialog can still be closed.
        txtComment.setEditable(false);
        dfStartDate.setEnabled(false);
        dfEndDate.setEnabled(false);
        btnOK.setEnabled(false);
    }
}
