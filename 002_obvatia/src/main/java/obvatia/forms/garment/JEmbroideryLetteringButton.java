/*
 * Holds three embroidery lettering lines for a wearer's employment and edits them in a modal
 * dialog that the button opens. The lines live in this button's fields. The dialog copies them
 * into text fields, and OK writes them back, marking the parent presentation object changed only
 * when a line differs. The wearer and the employment number only label the dialog.
 */
package obvatia.forms.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The embroidery lettering of a wearer's employment (three lines): the button opens a dialog
 * where the lines are typed; a change changes the wearer.
 */
public class JEmbroideryLetteringButton extends JABSButton {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	private JABSPresentationObject parent;
	private Wearer wearer;
	private Customer customer;
	/**
	 * Shown in parentheses in the dialog header only when above 0.
	 */
	private short employmentNumber;
	private String letteringLine1;
	private String letteringLine2;
	private String letteringLine3;
	private JDialog dialog;

	public JEmbroideryLetteringButton(JABSPresentationObject parent) {
		super();
		this.parent = parent;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openDialog();
			}
		});
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setEmploymentNumber(short employmentNumber) {
		this.employmentNumber = employmentNumber;
	}

	public String getLetteringLine1() {
		return letteringLine1;
	}

	public void setLetteringLine1(String letteringLine1) {
		this.letteringLine1 = letteringLine1;
	}

	public String getLetteringLine2() {
		return letteringLine2;
	}

	public void setLetteringLine2(String letteringLine2) {
		this.letteringLine2 = letteringLine2;
	}

	public String getLetteringLine3() {
		return letteringLine3;
	}

	public void setLetteringLine3(String letteringLine3) {
		this.letteringLine3 = letteringLine3;
	}

	/** Closes the dialog, if open. */
	public void disposeDialog() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	private void openDialog() {
		// Any dialog still open is disposed first, so at most one exists at a time.
		disposeDialog();
		// The dialog is application modal, so setVisible at the end blocks until OK or cancel
		// disposes it.
		dialog = new JDialog(SwingUtilities.getWindowAncestor(this), getText(), java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		final JABSStringTextField[] lines = new JABSStringTextField[3];
		// Snapshot of the lines at opening, used only to fill the text fields.
		String[] values = {letteringLine1, letteringLine2, letteringLine3};
		ABSGridBagPanel p = new ABSGridBagPanel();
		int row = 1;
		// The wearer header takes row 1 when present, which moves the three lettering rows down by
		// one.
		if (wearer != null) {
			p.addFilledComponent(new JLabel(wearer.getWearerNumber() + " " + (wearer.getFullName() == null ? "" : wearer.getFullName())
					+ (employmentNumber > 0 ? " (" + employmentNumber + ")" : "")), row++, 1, 2, 1, 2);
		}
		for (int i = 0; i < 3; i++) {
			lines[i] = new JABSStringTextField();
			// Each line holds at most 40 characters.
			lines[i].setNoOfChars(40);
			lines[i].setPreferredSize(ABSGridBagPanel.LONG_FIELD);
			lines[i].setText(values[i]);
			// The text fields are editable only when the button itself is enabled.
			lines[i].setEnabled(isEnabled());
			p.addFilledComponent(new JLabel(res.getString("lblLetteringLine" + (i + 1))), row, 1, 1, 1, 2);
			p.addFilledComponent(lines[i], row++, 2, 1, 1, 2);
		}
		JButton ok = new JButton(res.getString("btnOk"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String l1 = lines[0].getText(), l2 = lines[1].getText(), l3 = lines[2].getText();
				// same treats null and "" as equal, so pressing OK on null lines that are still
				// empty is not a change.
				boolean changed = !same(l1, letteringLine1) || !same(l2, letteringLine2) || !same(l3, letteringLine3);
				// The lines are stored as read from the fields even when nothing changed.
				letteringLine1 = l1;
				letteringLine2 = l2;
				letteringLine3 = l3;
				if (changed && parent != null) {
					parent.setSomethingChanged(true);
				}
				disposeDialog();
			}
		});
		JButton cancel = new JButton(res.getString("btnCancel"));
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel keeps the earlier lines and only closes the dialog.
				disposeDialog();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(p, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}

	/**
	 * Null counts as the empty string on both sides.
	 */
	private static boolean same(String a, String b) {
		String x = a == null ? "" : a;
		String y = b == null ? "" : b;
		return x.equals(y);
	}
}
