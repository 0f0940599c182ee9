/*
 * Modal dialog with two wrapping text areas, filled with the proposed invoice comment and internal
 * remark, and one OK button that only hides it. getInvoiceComment builds the dialog and waits on
 * setVisible until OK is pressed or the window is closed. It then reads both areas and disposes
 * the dialog; because the dialog is modal, the reads happen only after the user is done.
 */
package obvatia.forms.billing;

import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Asks the comment printed on a credit invoice and the internal remark stored with it. For a
 * consolidated (parent) invoice it tells that the invoices it holds are credited as well.
 */
public class CreditInvoiceCommentDialog extends JDialog {

    private ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");

    private JTextArea txtInvoiceComment;
    private JTextArea txtInternalRemark;

    private CreditInvoiceCommentDialog(Frame owner, String invoiceComment, String internalRemark, boolean isParentInvoice) {
        super(owner, true);
        setTitle(res.getString("titleCreditInvoiceComment"));
        txtInvoiceComment = new JTextArea(invoiceComment, 3, 40);
        txtInvoiceComment.setLineWrap(true);
        txtInternalRemark = new JTextArea(internalRemark, 3, 40);
        txtInternalRemark.setLineWrap(true);

        // One column, with rows added in order; the parent invoice notice, when present, is the
        // first row, which is why the preferred height below grows from 300 to 330.
        JPanel fields = new JPanel(new GridLayout(0, 1, 0, 4));
        if (isParentInvoice) {
            fields.add(new JLabel(res.getString("msgChildInvoicesCredited")));
        }
        fields.add(new JLabel(res.getString("lblInvoiceComment")));
        fields.add(new JScrollPane(txtInvoiceComment));
        fields.add(new JLabel(res.getString("lblInternalRemark")));
        fields.add(new JScrollPane(txtInternalRemark));

        JButton btnOk = new JButton(res.getString("btnOk"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog; that ends the modal wait in getInvoiceComment, which
                // still reads the text areas and disposes the dialog afterwards.
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(480, isParentInvoice ? 330 : 300));
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog with the texts proposed and returns the invoice comment and the internal
     * remark (in this order) as the user left them.
     */
    public static ArrayList getInvoiceComment(Frame owner, String invoiceComment, String internalRemark, boolean isParentInvoice) {
        CreditInvoiceCommentDialog dlg = new CreditInvoiceCommentDialog(owner, invoiceComment, internalRemark, isParentInvoice);
        dlg.setVisible(true);
        ArrayList comments = new ArrayList();
        // With the default hide on close, closing the window instead of pressing OK returns the
        // same texts, so the result does not tell the two apart.
        comments.add(dlg.txtInvoiceComment.getText());
        comments.add(dlg.txtInternalRemark.getText());
        dlg.dispose();
        return comments;
    }
}
