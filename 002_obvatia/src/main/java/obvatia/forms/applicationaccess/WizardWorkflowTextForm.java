/*
 * Read-only wizard page that displays the text of a workflow text step. The panel has no key or
 * modifiable fields, so its focus and enable hooks do nothing. The nested presentation object does
 * all the work, redrawing the editor pane whenever the current step is set.
 */
package obvatia.forms.applicationaccess;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import obvatia.bl.applicationaccess.WorkflowStepText;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

/**
 * Screen of a text step of a workflow: the wizard puts the text of the step (in the user's
 * language) in it; a text starting with an HTML tag is shown as HTML.
 */
public class WizardWorkflowTextForm extends JDataEntryPanel<WorkflowStepText> {

	private static final long serialVersionUID = 1L;

	public WizardWorkflowTextForm(Frame f) {
		super(0, f, ABSResourceBundle.getBundle("Workflow_Res").getString("titleWizardWorkflowText"), false);
	}

	protected JABSPresentationObjectGeneric<WorkflowStepText> createPresentationObject() {
		return new TextPresentation();
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}

	/** Shows the text of the step. */
	static class TextPresentation extends JABSPresentationObjectGeneric<WorkflowStepText> {

		private static final long serialVersionUID = 1L;

		private final JEditorPane txtText = new JEditorPane();

		TextPresentation() {
			super();
			txtText.setEditable(false);
			setLayout(new BorderLayout());
			add(new JScrollPane(txtText), BorderLayout.CENTER);
		}

		/**
		 * Redraws right after storing the step, so setting the step alone updates the screen.
		 */
		public void setCurrentObject(WorkflowStepText currentObject) {
			super.setCurrentObject(currentObject);
			mapObjectToScreen(currentObject);
		}

		protected void mapObjectToScreen(WorkflowStepText po) {
			// A null step or text shows as empty plain text. HTML detection ignores leading blanks
			// and case: "  <HTML><body>" is rendered as HTML, while "Hello <b>" is shown as plain
			// text.
			String text = po == null || po.getText() == null ? "" : po.getText();
			txtText.setContentType(text.trim().toLowerCase().startsWith("<html") ? "text/html" : "text/plain");
			txtText.setText(text);
			// Scrolls back to the top after the text is replaced.
			txtText.setCaretPosition(0);
		}
	}
}
