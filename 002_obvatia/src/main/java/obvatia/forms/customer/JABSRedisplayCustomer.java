/*
 * Shows a customer as number and name and looks up that customer's user instructions for one
 * screen code on the application server. setCustomer fills the text, remembers the customer so the
 * next call can tell a change, and then chooses the background colour and whether to open the
 * instructions dialog. The dialog is built lazily and reused until disposeInstructionsScreen or
 * createDialog throws it away. The frame, the modal flag and the screen code stored by the
 * constructor or createDialog are reused whenever the dialog has to be rebuilt.
 */
package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSRedisplayField;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Read-only field that shows the number and name of a customer (an inactive customer in the
 * disabled colour). When the field knows the screen it is on, the user instructions of the
 * customer for that screen give it the user-info background and are shown in an instructions
 * screen whenever another customer is shown, or on request.
 */
public class JABSRedisplayCustomer extends JABSRedisplayField {

	/**
	 * Owner of the instructions dialog, reused when showInstructions rebuilds it.
	 */
	private Frame parentFrame;

	/**
	 * Screen code used when a caller passes no screen code of its own.
	 */
	private String dialogCode;

	private boolean modal = false;

	/**
	 * Null until the first instructions are shown and again after disposeInstructionsScreen.
	 */
	private JDialog instructionsDialog;

	private JTextArea txtInstructions;

	private Customer previousCustomer;

	public JABSRedisplayCustomer() {
		super();
	}

	/**
	 * @param parentFrame the window over which the instructions screen is shown
	 * @param dialogCode the screen whose user instructions are shown
	 */
	public JABSRedisplayCustomer(Frame parentFrame, String dialogCode) {
		this();
		this.parentFrame = parentFrame;
		this.dialogCode = dialogCode;
	}

	/**
	 * Shows the customer; its instructions for the screen are shown when it is another customer
	 * than the previous one.
	 */
	public void setCustomer(Customer customer) {
		this.setCustomer(customer, null, true, true);
	}

	/**
	 * Shows the customer; with showInstructions its instructions for the screen of the field are
	 * shown when it is another customer than the previous one.
	 */
	public void setCustomer(Customer customer, boolean showInstructions) {
		this.setCustomer(customer, null, showInstructions, true);
	}

	/**
	 * Shows the customer.
	 *
	 * @param screenCode the screen whose instructions count; null for the screen of the field
	 * @param showInstructions whether the instructions screen is shown for a customer with instructions
	 * @param onlyOnCustomerChange whether it is shown only when the customer is another than the previous one
	 */
	public void setCustomer(Customer customer, String screenCode, boolean showInstructions, boolean onlyOnCustomerChange) {
		// A null customer or no previous customer always counts as a change. Otherwise only the
		// IDs are compared, so showing customer ID 7 after customer ID 7 is no change, even if it
		// is another object.
		boolean changed = customer == null || this.previousCustomer == null || this.previousCustomer.getID() != customer.getID();
		if (customer == null) {
			this.clearField();
		} else {
			this.setText(String.valueOf(customer.getNumber()), customer.getName(), !customer.isActive());
			this.setPersistenObjectID(customer.getID());
		}
		// Stored even when null, so the customer after a cleared field counts as changed.
		this.previousCustomer = customer;

		// The instructions are looked up on every call, also for an unchanged customer, because
		// the colour depends on them.
		ArrayList instructions = this.getInstructions(customer, screenCode);
		this.setBackground(instructions.isEmpty() ? UIManager.getColor("TextField.inactiveBackground") : ABSSettings.COLOR_USERINFO);
		// Without instructions an open dialog is closed, so it never shows the texts of the
		// previous customer.
		if (instructions.isEmpty()) {
			this.disposeInstructionsScreen();
		} else if (showInstructions && (changed || !onlyOnCustomerChange)) {
			this.showInstructions(customer, instructions);
		}
	}

	/**
	 * The customer shown last; null after resetPreviousCustomer.
	 */
	public Customer getPreviousCustomer() {
		return this.previousCustomer;
	}

	/**
	 * The next customer shown counts as another customer.
	 */
	public void resetPreviousCustomer() {
		// The field text stays; only the change detection is reset.
		this.previousCustomer = null;
	}

	/**
	 * Shows the instructions of the customer for the screen on request.
	 */
	public void showManualInfo(Customer customer) {
		// Always uses the field's own screen code and ignores the previous customer, so the dialog
		// opens every time there are texts.
		ArrayList instructions = this.getInstructions(customer, null);
		if (!instructions.isEmpty()) {
			this.showInstructions(customer, instructions);
		}
	}

	/**
	 * Creates the instructions screen over the window for the screen given.
	 */
	public void createDialog(Frame parentFrame, boolean modal, String dialogCode) {
		// Any existing dialog is disposed first, so only one instructions dialog ever exists for
		// the field.
		this.disposeInstructionsScreen();
		this.parentFrame = parentFrame;
		this.modal = modal;
		this.dialogCode = dialogCode;
		// With modal true, setVisible in showInstructions blocks the caller until the user closes
		// the dialog.
		this.instructionsDialog = new JDialog(parentFrame, modal);
		this.txtInstructions = new JTextArea();
		this.txtInstructions.setEditable(false);
		this.txtInstructions.setLineWrap(true);
		this.txtInstructions.setWrapStyleWord(true);
		this.instructionsDialog.getContentPane().add(new JScrollPane(this.txtInstructions), BorderLayout.CENTER);
		this.instructionsDialog.setSize(500, 300);
		this.instructionsDialog.setLocationRelativeTo(parentFrame);
	}

	/**
	 * Closes the instructions screen.
	 */
	public void disposeInstructionsScreen() {
		if (this.instructionsDialog != null) {
			this.instructionsDialog.dispose();
			this.instructionsDialog = null;
			this.txtInstructions = null;
		}
	}

	@Override
	public void clearField() {
		super.clearField();
		this.setForeground(UIManager.getColor("TextField.foreground"));
	}

	private void showInstructions(Customer customer, ArrayList instructions) {
		// Rebuilt from the stored frame, modal flag and screen code when none exists or it was
		// disposed.
		if (this.instructionsDialog == null) {
			this.createDialog(this.parentFrame, this.modal, this.dialogCode);
		}
		StringBuffer sb = new StringBuffer();
		for (Iterator it = instructions.iterator(); it.hasNext();) {
			// The texts are joined with one blank line between them, so ["A", "B"] becomes "A", an
			// empty line, then "B".
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append((String) it.next());
		}
		// Title is the number and the name, with an empty name when it is null.
		this.instructionsDialog.setTitle(customer.getNumber() + " " + (customer.getName() == null ? "" : customer.getName()));
		this.txtInstructions.setText(sb.toString());
		// Scrolls back to the start so a long text is not shown from its end.
		this.txtInstructions.setCaretPosition(0);
		this.instructionsDialog.setVisible(true);
		this.instructionsDialog.toFront();
	}

	/**
	 * The texts of the user instructions of the customer for the screen; none when the field knows
	 * no screen.
	 */
	private ArrayList getInstructions(Customer customer, String screenCode) {
		ArrayList texts = new ArrayList();
		// A screen code passed by the caller wins over the field's own.
		String code = screenCode != null ? screenCode : this.dialogCode;
		// No server call is made for a null customer, an ID of 0 or below, or when no screen code
		// is known; the empty list then counts as having no instructions.
		if (customer == null || customer.getID() <= 0 || code == null) {
			return texts;
		}
		try {
			HashMap hm = ProxyAppServer.getInstance().getApplicationAccessMgr().getInstructionsPerScreen(customer.getID(), code, false);
			// The server result is a map keyed by the customer ID as a Long; a missing map or
			// entry gives no texts.
			ArrayList zipped = hm == null ? null : (ArrayList) hm.get(Long.valueOf(customer.getID()));
			if (zipped != null) {
				for (Iterator it = zipped.iterator(); it.hasNext();) {
					// the first character of a stored instruction is no part of its text
					texts.add(ABSUtil.unzipString((byte[]) it.next()).substring(1));
				}
			}
		} catch (Exception ex) {
			// The failure goes to the handler, and the texts decoded before it are still returned.
			ExceptionHandler.handle(ex);
		}
		return texts;
	}
}
