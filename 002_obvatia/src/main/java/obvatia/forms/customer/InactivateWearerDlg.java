/*
 * Builds a message panel and a row of answer buttons. The constructor then shows the modal dialog
 * itself and returns only after the dialog is disposed. Each button stores its constant in answer
 * before disposing, while the close box disposes without storing, so getAnswer gives the final
 * choice once the constructor has returned.
 */
package obvatia.forms.customer;

import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks what happens to the work orders of a wearer that is inactivated: the dialog is modal and
 * shown by the constructor; getAnswer then tells the choice: 1 inactivate and keep the work
 * orders, 2 inactivate and cancel the new work orders, 3 do not inactivate. The new work orders
 * cannot be cancelled while work orders are in progress or picking lists are printed.
 */
public class InactivateWearerDlg extends JDialog {

    /**
     * These are the values getAnswer returns; createButton wires each button to one of them.
     */
    public static final int KEEP_WORK_ORDERS = 1;
    public static final int CANCEL_WORK_ORDERS = 2;
    public static final int DO_NOT_INACTIVATE = 3;

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("InactivateWearer_Res");

    /** Closing the window is the same as not inactivating. */
    private int answer = DO_NOT_INACTIVATE;

    public InactivateWearerDlg(Frame owner, boolean inProgressWO, boolean pickedWO) {
        // true makes the dialog modal, which is what makes setVisible in the constructor block
        // until a choice is made.
        super(owner, true);
        setTitle(res.getString("title"));
        // Closing the window disposes it without setting answer, so the initial DO_NOT_INACTIVATE
        // stays.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        jbInit(inProgressWO, pickedWO);
        // pack and positioning must come before setVisible, since setVisible blocks for a modal
        // dialog.
        pack();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private void jbInit(boolean inProgressWO, boolean pickedWO) {
        JPanel messages = new JPanel(new BorderLayout(5, 5));
        messages.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The open work orders message is always at the top; the in-progress and printed picking
        // list notes take the centre and bottom only when their flag is set.
        messages.add(new JLabel(res.getString("msgOpenWorkOrders")), BorderLayout.NORTH);
        if (inProgressWO) {
            messages.add(new JLabel(res.getString("msgInProgressWorkOrders")), BorderLayout.CENTER);
        }
        if (pickedWO) {
            messages.add(new JLabel(res.getString("msgPickListPrinted")), BorderLayout.SOUTH);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(createButton(res.getString("btnKeepWorkOrders"), KEEP_WORK_ORDERS));
        JButton btnCancelWorkOrders = createButton(res.getString("btnCancelWorkOrders"), CANCEL_WORK_ORDERS);
        // Either flag disables it, so with work orders in progress, picking lists printed, or
        // both, only keep and do-not-inactivate remain.
        btnCancelWorkOrders.setEnabled(!inProgressWO && !pickedWO);
        buttons.add(btnCancelWorkOrders);
        buttons.add(createButton(res.getString("btnDoNotInactivate"), DO_NOT_INACTIVATE));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(messages, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private JButton createButton(String text, final int buttonAnswer) {
        JButton button = new JButton(text);
        // The listener stores the button's value before dispose, so getAnswer sees it once the
        // blocked setVisible returns.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                answer = buttonAnswer;
                dispose();
            }
        });
        return button;
    }

    /** 1 keep the work orders, 2 cancel the new work orders, 3 do not inactivate the wearer. */
    public int getAnswer() {
        return answer;
    }
}
