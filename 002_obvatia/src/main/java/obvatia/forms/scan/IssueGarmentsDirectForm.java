/*
 * Builds the direct variant of the garment issue form: the constructor sets its title, and
 * createPresentationObject supplies the screen, a JWIIssueGarments switched to direct mode and
 * linked back to this form as its parent.
 */
package obvatia.forms.scan;

import obvatia.swing.JABSPresentationObject;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;

/**
 * Issues garments of a wearer directly (not from stock), without a work order (dialog
 * IssueGarmentsDirect): the presentation is a JWIIssueGarments; it skips the delivery date
 * validation for the direct forms. The work order forms extend it with their own presentation.
 */
public class IssueGarmentsDirectForm extends IssueGarmentsForm {

	public IssueGarmentsDirectForm(Frame frame) {
		this(frame, false);
	}

	public IssueGarmentsDirectForm(Frame frame, boolean openedAsDialog) {
		super(frame, openedAsDialog);
		setTitle(ABSResourceBundle.getBundle("IssueNonPoolItem_Res").getString("titleIssue1"));
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		JWIIssueGarments presentation = new JWIIssueGarments(true);
		// setDirect must run before populateFields below, which fills the fields again with the
		// direct mode already in place.
		presentation.setDirect(true);
		// the reason codes of this dialog (the presentation was built with those of the issue from stock)
		presentation.populateFields();
		presentation.setParentPresentationObject(this);
		return presentation;
	}
}
