/*
 * Button whose label and action switch between view and add, depending on whether the application
 * server holds instructions of the shown customer for this screen's dialog code. Screens call
 * hasUserInstruction() to refresh it. From their own listener they call showManualInfo(),
 * viewAndEdit() or add(). Each dialog reads the instructions anew from the server and shows them
 * one per paragraph; on OK it stores the paragraphs back through the server. After every dialog
 * the button state is refreshed from the server.
 */
package obvatia.swing.button;

import obvatia.bl.customer.Customer;
import obvatia.proxy.ProxyAppServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Button of the user instructions of a customer for a screen (the dialog code). Its action tells whether
 * the customer shown has instructions (INSTRUCTION_EXITING: they are viewed and edited) or not
 * (INSTRUCTION_NONE_EXITING: one is added); the screen listens to the button and asks getAction().
 */
public class JABSUserInstructionButton extends JABSButton {

	/**
	 * Joins instructions into the dialog text with a blank line. The OK handler splits on blank
	 * lines, so each paragraph comes back as one instruction.
	 */
	private static final String INSTRUCTION_SEPARATOR = "\n\n";

	/**
	 * Declared before the two actions, because field initialisers run in textual order and theirs
	 * read it.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("StandardButtons_Res");

	/** the customer shown has instructions for the screen */
	public final Action INSTRUCTION_EXITING = new InstructionAction(res.getString("btnUserInstructions"));
	/** the customer shown has no instructions for the screen */
	public final Action INSTRUCTION_NONE_EXITING = new InstructionAction(res.getString("btnAddUserInstruction"));

	private Frame parentFrame;
	private String dialogCode;

	public JABSUserInstructionButton(Frame parentFrame, String dialogCode) {
		// Starts in the no-instructions state until hasUserInstruction() is called. setAction
		// copies the action's text and tooltip onto the button.
		super();
		this.parentFrame = parentFrame;
		this.dialogCode = dialogCode;
		setAction(INSTRUCTION_NONE_EXITING);
	}

	/**
	 * Whether the customer has instructions for the screen; the button's action is set accordingly.
	 */
	public boolean hasUserInstruction(Customer customer) {
		boolean has = !getInstructions(customer).isEmpty();
		// setAction takes the enabled state from the action, so the button's own state is saved
		// and put back, again through the overrides of setEnabled.
		boolean enabled = isEnabled();
		setAction(has ? INSTRUCTION_EXITING : INSTRUCTION_NONE_EXITING);
		setEnabled(enabled);
		return has;
	}

	/**
	 * Shows the instructions of the customer for the screen (nothing when it has none).
	 */
	public void showManualInfo(Customer customer) {
		ArrayList instructions = getInstructions(customer);
		if (instructions.isEmpty()) {
			return;
		}
		showDialog(customer, instructions, false);
	}

	/**
	 * Shows the instructions of the customer for the screen; they may be changed.
	 */
	public void viewAndEdit(Customer customer) {
		showDialog(customer, getInstructions(customer), true);
	}

	/**
	 * Adds an instruction for the customer and the screen.
	 *
	 * @return whether one was added
	 */
	public boolean add(Customer customer) {
		ArrayList instructions = getInstructions(customer);
		int before = instructions.size();
		// The dialog starts empty. The result compares counts read from the server before and
		// after, so Cancel, a failed store or an unchanged count gives false.
		showDialog(customer, new ArrayList(), true);
		return getInstructions(customer).size() > before;
	}

	/**
	 * The texts of the active instructions of the customer for the screen.
	 */
	private ArrayList getInstructions(Customer customer) {
		ArrayList texts = new ArrayList();
		// No server call is made for a null customer, an ID of 0 or less, or a missing dialog
		// code.
		if (customer == null || customer.getID() <= 0 || dialogCode == null) {
			return texts;
		}
		try {
			HashMap hm = ProxyAppServer.getInstance().getApplicationAccessMgr().getInstructionsPerScreen(customer.getID(), dialogCode, false);
			// The map is keyed by the customer ID as a Long. Each entry is a byte array to unzip.
			ArrayList zipped = hm == null ? null : (ArrayList) hm.get(Long.valueOf(customer.getID()));
			if (zipped != null) {
				for (Iterator it = zipped.iterator(); it.hasNext();) {
					// the first character of a stored instruction is no part of its text
					texts.add(ABSUtil.unzipString((byte[]) it.next()).substring(1));
				}
			}
		} catch (Exception ex) {
			// A failure is handled here and the texts read so far are returned, so callers get a
			// possibly short list and never an exception.
			ExceptionHandler.handle(ex);
		}
		return texts;
	}

	/**
	 * The instructions dialog; when editable, OK stores the text (one instruction per paragraph) for
	 * the customer and the screen, in place of those it had.
	 */
	private void showDialog(final Customer customer, ArrayList instructions, boolean editable) {
		final JDialog dialog = new JDialog(parentFrame, true);
		// customer must not be null, because its number goes into the title. A missing name leaves
		// only the number.
		dialog.setTitle(customer.getNumber() + " " + (customer.getName() == null ? "" : customer.getName()));
		final JTextArea txtInstructions = new JTextArea();
		txtInstructions.setLineWrap(true);
		txtInstructions.setWrapStyleWord(true);
		txtInstructions.setEditable(editable);
		StringBuffer sb = new StringBuffer();
		// Example: ["a", "b"] is shown as "a", a blank line, then "b".
		for (Iterator it = instructions.iterator(); it.hasNext();) {
			if (sb.length() > 0) {
				sb.append(INSTRUCTION_SEPARATOR);
			}
			sb.append((String) it.next());
		}
		txtInstructions.setText(sb.toString());
		// The caret goes to the start, so the dialog opens scrolled to the first instruction.
		txtInstructions.setCaretPosition(0);
		JPanel buttons = new JPanel(new GridLayout(1, editable ? 2 : 1, 5, 5));
		if (editable) {
			JButton btnOk = new JABSOKButton();
			btnOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ArrayList texts = new ArrayList();
					// Splits at two line breaks with only whitespace between them. "a\n  \nb\nc"
					// gives "a" and "b\nc", since a single line break stays inside an instruction.
					// Blank parts are dropped and the rest are trimmed.
					String[] parts = txtInstructions.getText().split("\\n\\s*\\n");
					for (int i = 0; i < parts.length; i++) {
						if (parts[i].trim().length() > 0) {
							texts.add(parts[i].trim());
						}
					}
					// The dialog closes only when storing succeeds. On failure the error is shown
					// and the text stays for another try.
					try {
						ProxyAppServer.getInstance().getApplicationAccessMgr().storeInstructionsPerScreen(customer.getID(),
								dialogCode, texts);
						dialog.dispose();
					} catch (Exception ex) {
						ExceptionHandler.handleWithDialog(ex, ex.getMessage());
					}
				}
			});
			buttons.add(btnOk);
		}
		JButton btnCancel = new JABSCancelButton();
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buttons.add(btnCancel);
		dialog.getContentPane().add(new JScrollPane(txtInstructions), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(500, 300);
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
		// Runs after the modal dialog has closed and re-reads the server, so the button label
		// follows what was stored.
		hasUserInstruction(customer);
	}

	/**
	 * The action of the button in each state; what is done is up to the screen's listener.
	 */
	private static class InstructionAction extends AbstractAction {

		/**
		 * The name doubles as the tooltip.
		 */
		InstructionAction(String text) {
			super(text);
			putValue(SHORT_DESCRIPTION, text);
		}

		/**
		 * Empty on purpose: the button still fires its own action listeners, where the screen does
		 * the work.
		 */
		public void actionPerformed(ActionEvent e) {
		}
	}
}
