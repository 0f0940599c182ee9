/*
 * Holds one persistent record that links a workflow step report to a Dialogs value through a plain
 * getter and setter.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WorkflowStepRpt extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkflowStepRpt() {
		super();
	}

	public WorkflowStepRpt(long id) {
		this();
		setID(id);
	}

	private Dialogs dialog;

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

}
