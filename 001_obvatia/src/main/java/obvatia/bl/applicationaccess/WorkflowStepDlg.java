/*
 * Persistent part of a workflow step that refers to one Dialogs record, which is read and set
 * through its accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class WorkflowStepDlg extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkflowStepDlg() {
		super();
	}

	public WorkflowStepDlg(long id) {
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
