/*
 * Shows the business units of a workflow in a five-column grid whose rows are
 * BusinessUnitPerWorkflow objects handed in by the workflow screen through populate. Adding rows
 * opens AvailableBusinessUnitPerWorkflow with this panel. getCollection gives back whatever the
 * model holds now instead of reading from the server, so the workflow screen owns loading and
 * saving.
 */
package obvatia.forms.applicationaccess;

import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOChildTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The business units the workflow of JWorkflow is offered in; chosen in
 * AvailableBusinessUnitPerWorkflow and stored with the workflow.
 */
public class BusinessUnitPerWorkflowTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	private final JWorkflow parent;

	public BusinessUnitPerWorkflowTable(JWorkflow parent) {
		super(false, BTN_ADD);
		this.parent = parent;
		// Takes its access level from the workflow screen, which must therefore exist before this
		// panel is built.
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
		setParentPresentationObject(parent);
	}

	/** The business units are set by the workflow screen. */
	/** Shows the rows of the workflow (none when null). */
	public void populate(java.util.ArrayList rows) {
		populateRows(rows);
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// The criteria are ignored, and the rows come from the model as last populated.
		return getTableModel().getDataArray();
	}

	protected IABSTableModel initTableModel() {
		return new BusinessUnitPerWorkflowTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Five columns to match the five keys of the model: column i uses model index i with width
		// 80, except the description at index 4, which gets 200.
		for (int i = 0; i < 5; i++) {
			tcm.addColumn(new TableColumn(i, i == 4 ? 200 : 80));
		}
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new AvailableBusinessUnitPerWorkflow(getAccessLevel(), this);
	}

	/** Rows: plant, division, region, code and description of the business unit; rows to delete are left out. */
	static class BusinessUnitPerWorkflowTableModel extends ABSPOChildTableModel {

		private static final String[] COLUMN_KEYS = {"grdPlant", "grdDivision", "grdRegion", "grdID", "grdDescription"};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("Workflow_Res");

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return String.class;
		}

		protected Object getValueAtColumn(obvatia.bl.IPOChild row, int column) {
			BusinessUnitPerWorkflow o = (BusinessUnitPerWorkflow) row;
			if (o == null) {
				return null;
			}
			switch (column) {
			case 0:
				// Plant, division and region may be unset, and their cell is then empty instead of
				// failing on the missing object. Column indexes outside 0 to 4 also give null.
				return o.getPlant() == null ? null : o.getPlant().getCode();
			case 1:
				return o.getDivision() == null ? null : o.getDivision().getCode();
			case 2:
				return o.getRegion() == null ? null : o.getRegion().getCode();
			case 3:
				return o.getCode();
			case 4:
				return o.getDescription();
			default:
				return null;
			}
		}
	}
}
