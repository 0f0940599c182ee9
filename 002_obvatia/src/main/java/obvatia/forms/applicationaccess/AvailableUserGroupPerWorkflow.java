/*
 * Picks which user groups belong to a workflow. The available side holds one UserGroupPerWorkflow
 * per user group read from the server, and the selected side is the parent table panel's rows that
 * are not flagged for deletion. Each row carries only a user group ID, so the single grid column
 * shows the name through the static getGroupName cache. That cache reads all user groups once and
 * answers every later lookup. The header shows the code and description of the workflow set as
 * parent object.
 */
package obvatia.forms.applicationaccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSAvailableOptions;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

/**
 * Chooses the user groups that may run a workflow: all user groups on the left, those of the
 * workflow on the right. A row of a workflow carries the ID of its user group.
 */
public class AvailableUserGroupPerWorkflow extends JABSAvailableOptions {

	private static final long serialVersionUID = 1L;

	/** names of the user groups by ID, read once */
	private static Map<Long, String> groupNames;

	private transient ABSResourceBundle res;

	private JLabel lblWorkflow;
	private JABSRedisplayField txtWorkflow;

	public AvailableUserGroupPerWorkflow(int accessLevel, JABSTablePanel tablePanel) {
		super(accessLevel, tablePanel);
		super.setTitleForm(res.getString("titleAvailableUserGroups"));
	}

	/** The name of the user group of the ID (read from the server the first time). */
	static synchronized String getGroupName(long userGroupID) {
		// Synchronized so that two first calls don't both fill the map. The map is shared by every
		// form and table model and is never reloaded, so user groups created later have no name
		// here. If the read fails, the map stays empty but non-null, so later calls don't retry
		// and return null; an unknown ID also returns null.
		if (groupNames == null) {
			groupNames = new HashMap<Long, String>();
			try {
				for (Object o : ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(new SelectionCriteria(), UserGroup.class)) {
					groupNames.put(Long.valueOf(((UserGroup) o).getID()), ((UserGroup) o).getGroupName());
				}
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
			}
		}
		return groupNames.get(Long.valueOf(userGroupID));
	}

	@Override
	protected IABSTableModel initTableModel() {
		return new UserGroupPerWorkflowTableModel();
	}

	@Override
	public ArrayList getInitialCollectionAvailable() {
		ArrayList all = new ArrayList();
		try {
			for (Object o : ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(new SelectionCriteria(), UserGroup.class)) {
				// Only the user group ID is carried, and the name is looked up at display time. A
				// failed read is logged, and the groups collected so far are returned, possibly
				// none.
				all.add(new UserGroupPerWorkflow(((UserGroup) o).getID()));
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}
		return all;
	}

	@Override
	public ArrayList getCollectionSelected() {
		ArrayList selectedArray = new ArrayList();
		Iterator it = parentTablePanel.getTableModel().getDataArray().iterator();
		while (it.hasNext()) {
			UserGroupPerWorkflow ugwf = (UserGroupPerWorkflow) it.next();
			// rows flagged 'D' are to be deleted
			if (ugwf.getDbFlag() != 'D') {
				selectedArray.add(ugwf);
			}
		}
		return selectedArray;
	}

	@Override
	public PersistentObject selectedObject2TableObject(PersistentObject po) {
		// Rows chosen on the available side are already UserGroupPerWorkflow objects, so they go
		// into the table unchanged.
		return (UserGroupPerWorkflow) po;
	}

	@Override
	public void fillHeaderPanelControls() {
		// Cleared first so that a missing parent workflow leaves the field empty instead of
		// showing the previous one.
		txtWorkflow.setText("");
		Workflow workflow = (Workflow) super.getParentObject();
		if (workflow != null) {
			txtWorkflow.setText(workflow.getCode(), workflow.getDescription());
		}
	}

	@Override
	protected void createHeaderPanel() {
		// The bundle is loaded here, before the label below reads its text from it.
		res = ABSResourceBundle.getBundle("Workflow_Res");
		headerPanel = new ABSGridBagPanel();
		lblWorkflow = new JLabel(res.getString("lblWorkflow"));
		txtWorkflow = new JABSRedisplayField();
		txtWorkflow.setPreferredSize(ABSGridBagPanel.LONG_2_FIELD);
		lblWorkflow.setLabelFor(txtWorkflow);
		// Called only after txtWorkflow exists, because fillHeaderPanelControls writes to it.
		fillHeaderPanelControls();
		((ABSGridBagPanel) headerPanel).addComponent(lblWorkflow, 1, 1);
		((ABSGridBagPanel) headerPanel).addComponent(txtWorkflow, 1, 2);
	}

	/** Rows: the name of the user group. */
	public static class UserGroupPerWorkflowTableModel extends ABSPOChildTableModel {

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Workflow_Res");

		public int getColumnCount() {
			return 1;
		}

		public String getColumnName(int column) {
			return res.getString("grdUserGroup");
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		protected Object getValueAtColumn(obvatia.bl.IPOChild row, int column) {
			UserGroupPerWorkflow o = (UserGroupPerWorkflow) row;
			// A null row gives an empty cell; otherwise the name comes from the shared cache,
			// which gives null for an ID it doesn't know.
			return o == null ? null : getGroupName(o.getID());
		}
	}
}
