/*
 * Table panel of the user groups attached to a workflow screen; it offers only Add, which opens
 * AvailableUserGroupPerWorkflow to pick groups. Rows live only in the table model and are never
 * fetched here. getCollection returns the model's own rows, so a refresh keeps what the workflow
 * screen put in through populate.
 */
package obvatia.forms.applicationaccess;

import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.SelectionCriteria;

/**
 * The user groups that may run the workflow of JWorkflow; chosen in AvailableUserGroupPerWorkflow
 * and stored with the workflow. A row carries the ID of its user group.
 */
public class UserGroupPerWorkflowTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	private final JWorkflow parent;

	public UserGroupPerWorkflowTable(JWorkflow parent) {
		super(false, BTN_ADD);
		this.parent = parent;
		setAccessLevel(parent.getAccessLevel());
		// Removing a row only drops it from the model; the workflow is what gets stored with its
		// groups.
		setDelFromDatabase(false);
		setParentPresentationObject(parent);
	}

	/** The user groups are set by the workflow screen. */
	/** Shows the rows of the workflow (none when null). */
	public void populate(java.util.ArrayList rows) {
		populateRows(rows);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return getTableModel().getDataArray();
	}

	protected IABSTableModel initTableModel() {
		return new AvailableUserGroupPerWorkflow.UserGroupPerWorkflowTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 250));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new AvailableUserGroupPerWorkflow(getAccessLevel(), this);
	}
}
