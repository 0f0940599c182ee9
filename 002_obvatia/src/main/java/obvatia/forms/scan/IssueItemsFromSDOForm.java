/*
 * Wraps a JIssueItemsStockDelivery in a data-entry panel. The constructor sets the title,
 * createPresentationObject makes the screen with this form passed in, and setWorkOrder hands the
 * work order to that screen. actionExit hides the dialog window or closes the main frame tab.
 * There are no serial ports to close on exit, unlike the garment issue forms.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.WorkOrder;
import obvatia.forms.MainFrame;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSResourceBundle;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Issues the items prepared for the lines of a stock delivery work order (SDO); the presentation
 * is a JIssueItemsStockDelivery.
 */
public class IssueItemsFromSDOForm extends JDataEntryPanel {

	private transient ABSResourceBundle resForm = ABSResourceBundle.getBundle("IssueNonPoolItem_Res");

	/**
	 * Chooses how actionExit leaves: true hides the window that contains the form, false closes
	 * the main frame tab.
	 */
	protected boolean openedAsDialog;

	public IssueItemsFromSDOForm(Frame frame) {
		this(frame, false);
	}

	public IssueItemsFromSDOForm(Frame frame, boolean openedAsDialog) {
		super(0, frame, "", false);
		this.openedAsDialog = openedAsDialog;
		setTitle(resForm.getString("titleIssueItemsFromSDO"));
	}

	@Override
	protected JABSPresentationObject createPresentationObject() {
		JIssueItemsStockDelivery presentation = new JIssueItemsStockDelivery(this);
		presentation.setParentPresentationObject(this);
		return presentation;
	}

	public void setWorkOrder(WorkOrder wo) {
		((JIssueItemsStockDelivery) absPresentationObject).setWorkOrder(wo);
	}

	/**
	 * The issue is finished (or stopped): a form opened as a dialog hides its window, a form
	 * opened from the menu closes its tab.
	 */
	public void actionExit(boolean stopIssue) {
		if (openedAsDialog) {
			Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null) {
				// No window is found when the form has not been added to one, and then nothing is
				// hidden.
				w.setVisible(false);
			}
		} else if (getParentFrame() instanceof MainFrame) {
			((MainFrame) getParentFrame()).closeTab();
		}
	}

	public void actionExit() {
		actionExit(false);
	}

	@Override
	protected void actionEnterPressed() {
	}

	public void firstKeyFieldGetFocus() {
	}

	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
	}
}
