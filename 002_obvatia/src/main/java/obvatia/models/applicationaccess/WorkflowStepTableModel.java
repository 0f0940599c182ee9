/*
 * Shows the steps of a workflow from the inherited row list. Column values are taken from each
 * WorkflowStep, and the step type number is turned into a translated label through TYPE_KEYS.
 * hasActiveSteps scans the same row list to tell callers whether any step is active.
 */
package obvatia.models.applicationaccess;

import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The steps of a workflow: step number, description, type (1 dialog, 2 text, 3 URL, 4 report) and
 * whether the step is active.
 */
public class WorkflowStepTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Workflow_Res");

	private static final String[] COLUMN_KEYS = {"lblStepNumber", "lblStepDescription", "lblType", "cbActive"};

	private static final Class[] COLUMN_CLASSES = {Integer.class, String.class, String.class, Boolean.class};

	/**
	 * Index 0 is null so that a type number is used directly as the index. For example, type 3
	 * picks lblUrl.
	 */
	private static final String[] TYPE_KEYS = {null, "lblDialog", "lblText", "lblUrl", "lblReport"};

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	public Object getValueAt(int row, int column) {
		WorkflowStep step = (WorkflowStep) getObjectAt(row);
		if (step == null) {
			return null;
		}
		switch (column) {
		case 0:
			return Integer.valueOf(step.getSequenceNumber());
		case 1:
			// the text in the user's language (also of a step not stored yet), else the one loaded
			obvatia.bl.DescriptionObject description = step.getDescription(obvatia.swing.ABSSettings.getCurrentLanguage());
			return description != null ? description.getDescription() : step.getDescription();
		case 2:
			int type = step.getStepType();
			// Type 0, a negative type or a type from 5 up has no label and shows as empty. Type 4
			// gives the lblReport text.
			return type > 0 && type < TYPE_KEYS.length ? res.getString(TYPE_KEYS[type]) : null;
		case 3:
			return Boolean.valueOf(step.isActive());
		default:
			return null;
		}
	}

	/**
	 * @return true when at least one step of the workflow is active
	 */
	public boolean hasActiveSteps() {
		ArrayList steps = getDataArray();
		// A model without data counts as having no active steps.
		if (steps == null) {
			return false;
		}
		// Stops at the first active step, so one active step is enough for true.
		for (Iterator it = steps.iterator(); it.hasNext();) {
			if (((WorkflowStep) it.next()).isActive()) {
				return true;
			}
		}
		return false;
	}
}
