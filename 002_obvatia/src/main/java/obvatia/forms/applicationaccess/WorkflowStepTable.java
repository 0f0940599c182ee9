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
		}

		protected JABSPresentationObjectGeneric createPresentationObject() {
			return new JWorkflowStep() {
				public WorkflowStep load(long id) throws Exception {
					return (WorkflowStep) WorkflowStepTable.this.getSelectedObject();
				}
			};
		}

		public boolean actionAdd() {
			setMode(1);
			WorkflowStep step = new WorkflowStep();
			step.setActive(true);
			step.setSequenceNumber(WorkflowStepTable.this.getTableModel().getRowCount() + 1);
			absPresentationObject.displayObject(step);
			absPresentationObject.setFocusOnFirstField();
			return true;
		}

		public boolean actionOpen(int recordMode, JABSTablePanel tablePanel) {
			boolean result = super.actionOpen(recordMode, tablePanel);
			if (recordMode == 1) {
				actionAdd();
			}
			return result;
		}
	}
}
