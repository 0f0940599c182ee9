/*
 * Builds the from-stock variant of the garment issue form: it sets its own title and supplies a
 * JWIIssueGarments in non-direct mode, linked back to this form as its parent.
 */
package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues garments of a wearer from stock, without a work order (dialog IssueGarmentsFromStock):
 * the presentation is a JWIIssueGarments.
 */
public class IssueGarmentsFromStockForm extends IssueGarmentsForm {

	public IssueGarmentsFromStockForm(Frame frame) {
		this(frame, false);
	}

	public IssueGarmentsFromStockForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(ABSResourceBundle.getBundle("IssueNonPoolItem_Res").getString("titleIssue2"));
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		JWIIssueGarments presentation = new JWIIssueGarments(false);
		// Unlike the direct form, populateFields is not called again, because the fields were
		// already built for this mode.
		presentation.setDirect(false);
		presentation.setParentPresentationObject(this);
		return presentation;
	}
}
