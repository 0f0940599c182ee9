/*
 * Modal confirmation dialog for undoing the rag of one ragged item. It lists the item's ID code,
 * product and size, customer and rag reason. On OK it asks the scan manager to undo the rag. The
 * constructor builds the dialog and shows it, so it does not return until the dialog closes. On
 * success a message is shown and the dialog closes; on failure the error is shown and the dialog
 * stays open.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.RaggedItem;
import obvatia.forms.ABSSimpleDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Undoes the rag of a garment shown on the maintain unique item screen: after the user confirms,
 * the ragged garment becomes a unique item again (back with its wearer or distribution point).
 * The dialog is modal and shows itself when it is made.
 */
public class UniqueItemsUndoRagForm extends ABSSimpleDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UndoRag_Res");

	private RaggedItem raggedItem;

	public UniqueItemsUndoRagForm(Frame owner, RaggedItem raggedItem) {
		super(owner);
		// Modal is set before the setVisible call at the end, so constructing the dialog blocks
		// the caller until it is closed.
		setModal(true);
		this.raggedItem = raggedItem;
		// raggedItem must not be null; it is read here while building the dialog and again on OK.
		setTitle(res.getString("titleUndoRag") + " " + raggedItem.getPrimaryID());

		ABSGridBagPanel panel = new ABSGridBagPanel();
		// lineNo is the grid row. Each label goes on the current row, and the value beside it
		// moves lineNo on to the next row.
		int lineNo = 1;
		panel.addComponent(new JLabel(res.getString("lblPrimaryID")), lineNo, 1);
		panel.addComponent(new JLabel(raggedItem.getPrimaryID()), lineNo++, 2);
		panel.addComponent(new JLabel(res.getString("lblProduct")), lineNo, 1);
		// Product code and size code are joined by a space, and either part is left out when it is
		// missing. A product with no size gives just its code, and a missing product with a size
		// gives a leading space before the size code.
		panel.addComponent(new JLabel((raggedItem.getProduct() != null ? raggedItem.getProduct().getCode() : "")
				+ (raggedItem.getSizeDefinition() != null ? " " + raggedItem.getSizeDefinition().getCode() : "")), lineNo++, 2);
		panel.addComponent(new JLabel(res.getString("lblCustomer")), lineNo, 1);
		panel.addComponent(new JLabel(raggedItem.getCustomer() != null ? raggedItem.getCustomer().getNumber() + " "
				+ raggedItem.getCustomer().getName() : ""), lineNo++, 2);
		panel.addComponent(new JLabel(res.getString("lblRagReason")), lineNo, 1);
		panel.addComponent(new JLabel(raggedItem.getRagReason() != null ? raggedItem.getRagReason().getCode() : ""), lineNo++, 2);
		// The confirmation text goes on the last row, after the four label-and-value rows.
		panel.addComponent(new JLabel(res.getString("msgConfirmUndoRag")), lineNo, 1, 2, 1);

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		// OK is inserted at position 0, ahead of whatever the inherited button panel already
		// holds.
		buttonPanel.add(btnOK, 0);
		getContentPane().add(panel, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(owner);
		// The dialog shows itself from the constructor, and because it is modal this call returns
		// only when it closes.
		setVisible(true);
	}

	private void actionOK() {
		try {
			ProxyAppServer.getInstance().getScanMgr().undoRag(raggedItem);
			JOptionPane.showMessageDialog(this, res.getString("msgRagUndone"), res.getString("titleUndoRag"),
					JOptionPane.INFORMATION_MESSAGE);
			actionClose();
		} catch (Exception e) {
			// After a failure the dialog is not closed, so the user can try again or leave.
			ExceptionHandler.handleWithDialog(e, res.getString("msgCannotUndoRag"));
		}
	}
}
