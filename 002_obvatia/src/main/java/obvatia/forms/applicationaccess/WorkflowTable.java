/*
 * Table panel of all workflows, fetched through the plant manager, with deletes sent straight to
 * the server by ID. Opening a row shows an 800 by 650 dialog hosting a JWorkflow, where a workflow
 * and its steps are maintained.
 */
package obvatia.forms.applicationaccess;

import obvatia.bl.applicationaccess.Workflow;
import obvatia.models.POCodeMLDescriptionTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.Frame;
import java.util.Collection;

/**
 * The workflows (menu item Workflow); each is kept in the window of JWorkflow, with its steps.
 */
public class WorkflowTable extends JABSTablePanel {

	/**
	 * Assigned only after the superclass constructor returns, so nothing called from that
	 * constructor may read it; the anonymous model loads its own bundle for that reason.
	 */
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Workflow_Res");

	public WorkflowTable(Frame parent) {
		super();
		setTitle(res.getString("lblWorkflow"));
		populate();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		return ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, Workflow.class);
	}

	public void deleteRecord(long id) throws Exception {
		ProxyAppServer.getInstance().getPlantMgr().genericDelete(id, Workflow.class);
	}

	protected IABSTableModel initTableModel() {
		// built from the superclass constructor, before the field initializers
		return new POCodeMLDescriptionTableModel(false) {
			private transient ABSResourceBundle columnRes = ABSResourceBundle.getBundle("Workflow_Res");

			public String getColumnName(int column) {
				// Column 0 gets the code heading; every other column index gets the description
				// heading.
				return columnRes.getString(column == 0 ? "lblCode_Text" : "colDescription");
			}
		};
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		JDataEntryDialog dialog = new JDataEntryDialog(getAccessLevel(), tableModel, true) {
			protected JABSPresentationObjectGeneric createPresentationObject() {
				return new JWorkflow();
			}
		};
		dialog.setTitleForm(res.getString("lblWorkflow"));
		dialog.setSize(800, 650);
		return dialog;
	}
}
