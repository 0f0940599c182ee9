/*
 * Shows and edits the packing remark of one standard delivery line in a modal dialog built
 * entirely in the constructor. The caller shows it, and setVisible blocks until OK or Cancel
 * disposes it. OK writes the text area back to the line only when the text differs, and then sets
 * the static isChanged flag. That flag is shared by every instance and is never reset here. Cancel
 * disposes the dialog without touching the line.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.swing.JABSTextArea;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * The packing instructions of a standard delivery line (its remark for packing). OK puts the text
 * in the line and marks the instructions changed (isChanged, cleared when the line is saved).
 */
public class JStandardDeliveryInstructions extends JDialog {

    /** Whether instructions were changed since the line was saved last. */
    public static boolean isChanged = false;

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("StandardDelivery_Res");
    private transient ABSResourceBundle resButtons = ABSResourceBundle.getBundle("Buttons_Res");

    private StandardDeliveryLine line;
    private JABSTextArea txtInstructions;

    public JStandardDeliveryInstructions(Frame owner, StandardDeliveryLine line, boolean editable) {
        super(owner, true);
        this.line = line;
        setTitle(res.getString("titlePackingInstructions"));

        txtInstructions = new JABSTextArea(8, 40);
        txtInstructions.setLineWrap(true);
        txtInstructions.setWrapStyleWord(true);
        txtInstructions.setText(line.getRemarkForPackingInstructions());
        // Read-only mode also disables OK below, so the only way out is Cancel and the line is
        // never modified.
        txtInstructions.setEditable(editable);

        JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
        btnOK.setEnabled(editable);
        btnOK.addActionListener(e -> actionOK());
        JButton btnCancel = new JButton(resButtons.getString("btn_Cancel"));
        btnCancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOK);
        buttons.add(btnCancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(txtInstructions), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setPreferredSize(new Dimension(450, 250));
        pack();
        setLocationRelativeTo(owner);
    }

    private void actionOK() {
        String text = txtInstructions.getText();
        String old = line.getRemarkForPackingInstructions();
        // The comparison is null-safe. An old null remark against an empty text counts as a
        // change, so OK on an untouched empty area sets the remark to "" and raises isChanged.
        // Equal text leaves both the line and the flag alone.
        if (text == null ? old != null : !text.equals(old)) {
            line.setRemarkForPackingInstructions(text);
            isChanged = true;
        }
        dispose();
    }
}
