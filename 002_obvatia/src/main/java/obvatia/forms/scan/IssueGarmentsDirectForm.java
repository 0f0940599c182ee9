package obvatia.forms.scan;

import java.awt.Frame;

/**
 * Base of the forms that issue garments directly (not from stock); the presentation skips the
 * delivery date validation for them.
 */
public abstract class IssueGarmentsDirectForm extends IssueGarmentsForm {

	public IssueGarmentsDirectForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
	}
}
