/*
 * Data-entry panel built around a JSoilCountEntryPerConsPoint, which it creates when the base
 * class asks for its presentation object. Callers preselect values through setCustomer and
 * setDepartment. Each puts a value into the presentation's field and then runs the same action the
 * presentation runs for that field. Both need the presentation to exist already.
 */
package obvatia.forms.billing;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JDataEntryPanel;

import java.awt.Frame;

/**
 * The soil count entry per consumption point (JSoilCountEntryPerConsPoint), opened from the menu or
 * from a cleanroom batch with its customer and consumption point chosen beforehand.
 */
public class SoilCountEntryPerConsPointForm extends JDataEntryPanel {

	protected JSoilCountEntryPerConsPoint presentation;

	public SoilCountEntryPerConsPointForm(Frame f) {
		// Without the standard data-entry buttons unless asked for.
		this(f, false);
	}

	/**
	 * @param withButtons the form shows the standard buttons of a data-entry panel
	 */
	public SoilCountEntryPerConsPointForm(Frame f, boolean withButtons) {
		super(0, f, "", withButtons);
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		presentation = new JSoilCountEntryPerConsPoint();
		return presentation;
	}

	public JSoilCountEntryPerConsPoint getPresentation() {
		return presentation;
	}

	/** Chooses the customer, as if the user had picked it in the customer field. */
	public void setCustomer(Customer customer) {
		presentation.srfCustomer.setPersistentObject(customer);
		// Runs the selection action by hand, because setting the field's object alone does not run
		// it.
		presentation.actionCustomerSelected();
	}

	/** Chooses the department of the customer and in it the consumption point given (-1: none). */
	public void setDepartment(Department department, long distributionPointID) {
		presentation.cmbDepartment.setSelectedItem(department);
		presentation.actionDepartmentSelected(distributionPointID);
	}

	public void firstKeyFieldGetFocus() {
		if (presentation != null) {
			// Focus goes to whichever component the presentation chooses for the current mode;
			// before the presentation exists nothing happens.
			presentation.getFocusedComponent(getMode()).requestFocus();
		}
	}

	/**
	 * Left empty: this panel has no key fields to enable.
	 */
	public void enableKeyFields() {
	}

	public void firstModifiableFieldGetFocus() {
		// The first modifiable field is the same component the key-field focus picks.
		firstKeyFieldGetFocus();
	}
}
