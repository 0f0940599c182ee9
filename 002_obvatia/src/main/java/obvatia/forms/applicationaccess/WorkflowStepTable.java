/*
 * Table panel of one workflow's steps, each edited in a modal dialog that hosts a JWorkflowStep.
 * Steps exist only in the table model until the workflow is stored. getCollection returns the
 * model rows, deletes are not sent to the database, and the dialog's load returns the selected row
 * instead of reading by ID. A new step is numbered one past the highest sequence number in the
 * table.
 */
package obvatia.forms.applicationaccess;

import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.models.applicationaccess.WorkflowStepTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The steps of the workflow shown in JWorkflow; they are kept in the workflow and stored with it,
 * each edited in the window of a step (JWorkflowStep).
 */
public class WorkflowStepTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	private final JWorkflow parent;

	public WorkflowStepTable(JWorkflow parent) {
		super(false, BTN_ADD | BTN_MODIFY | BTN_DELETE);
		this.parent = parent;
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
		setParentPresentationObject(parent);
	}

	/** The steps are set by the workflow screen. */
	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return getTableModel().getDataArray();
	}

	protected IABSTableModel initTableModel() {
		return new WorkflowStepTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 60));
		tcm.addColumn(new TableColumn(1, 200));
		tcm.addColumn(new TableColumn(2, 120));
		tcm.addColumn(new TableColumn(3, 60));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new WorkflowStepDialog(getAccessLevel(), tableModel);
	}

	/** Window of a step; the step is taken from the row (it is stored with the workflow). */
	private class WorkflowStepDialog extends JDataEntryDialog {

		private static final long serialVersionUID = 1L;

		WorkflowStepDialog(int accessLevel, IABSTableModel tableModel) {
			super(accessLevel, tableModel, true, true);
			setTitleForm(ABSResourceBundle.getBundle("Workflow_Res").getString("titleWorkflowStep"));
			// wide enough for the text of a step (the layout shrinks every field when it does not fit)
			setSize(900, 600);
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JWorkflowStep() {
				public WorkflowStep load(long id) throws Exception {
					// The ID is ignored: the step being edited is the selected row object, which
					// may not be stored yet.
					return (WorkflowStep) WorkflowStepTable.this.getSelectedObject();
				}
			};
		}

		public boolean actionAdd() {
			// Mode 1 is the same value actionOpen treats as adding a record.
			setMode(1);
			// the workflow knows the highest number of its steps: the new one comes after it
			int max = 0;
			// Example: rows numbered 10, 20 and 30 give max 30 and a new step numbered 31; an
			// empty table gives 1.
			for (Object row : WorkflowStepTable.this.getTableModel().getDataArray()) {
				max = Math.max(max, ((WorkflowStep) row).getSequenceNumber());
			}
			// The maximum reaches the parent only when it is a Workflow; the new step's number is
			// computed from the rows either way.
			if (getParentObject() instanceof obvatia.bl.applicationaccess.Workflow) {
				((obvatia.bl.applicationaccess.Workflow) getParentObject()).setMaxDisplaySequenceNumber(max);
			}
			WorkflowStep step = new WorkflowStep();
			step.setActive(true);
			step.setSequenceNumber(max + 1);
			absPresentationObject.displayObject(step);
			absPresentationObject.setFocusOnFirstField();
			return true;
		}

		public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
			if (recordMode == 1) {
				// the window is modal: the new step gets its defaults once it shows
				javax.swing.SwingUtilities.invokeLater(this::actionAdd);
			}
			// The defaults set by the deferred actionAdd overwrite whatever super.actionOpen
			// displayed for the new record.
			return super.actionOpen(recordMode, tablePanel);
		}
	}
}
