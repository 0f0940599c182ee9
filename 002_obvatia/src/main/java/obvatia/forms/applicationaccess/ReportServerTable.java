/*
 * Read-only table panel of report servers fetched from the application server. The constructor
 * sets the title, links selection changes to enableDisableActions and loads every row through
 * getCollection with empty criteria. The five column-model indices line up with the nested model's
 * COLUMN_KEYS and COLUMN_CLASSES. createDataEntryDialog returns null, so no edit dialog is
 * offered.
 */
package obvatia.forms.applicationaccess;

import java.util.Collection;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import obvatia.bl.applicationaccess.ReportServer;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

/**
 * The report servers: host, ports, cluster and whether they are active.
 */
public class ReportServerTable extends JABSTablePanel {

	private static final long serialVersionUID = 1L;

	public ReportServerTable() {
		// The panel offers only the print button.
		super(false, BTN_PRINT);
		setTitle(ABSResourceBundle.getBundle("SystemInformation_Res").getString("titleReportServers"));
		getTable().getSelectionModel().addListSelectionListener(e -> {
			// Buttons are refreshed only once a selection change has settled, not for each
			// intermediate event of a drag.
			if (!e.getValueIsAdjusting()) {
				enableDisableActions();
			}
		});
		populate(new SelectionCriteria());
	}

	/** Switches the actions of the table on or off for the selected report server. */
	protected void enableDisableActions() {
		refreshButtons();
	}

	public Collection getCollection(SelectionCriteria sc) throws Exception {
		// A null criteria object is replaced with an empty one, which fetches all report servers.
		return ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc == null ? new SelectionCriteria() : sc, ReportServer.class);
	}

	protected IABSTableModel initTableModel() {
		return new ReportServerTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		// Model index i here must match column i in getValueAt and in the two arrays of the table
		// model; the second number is the column width.
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 150));
		tcm.addColumn(new TableColumn(1, 60));
		tcm.addColumn(new TableColumn(2, 60));
		tcm.addColumn(new TableColumn(3, 120));
		tcm.addColumn(new TableColumn(4, 50));
		return tcm;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		// the report servers are only shown
		return null;
	}

	static class ReportServerTableModel extends ABSPOTableModel {

		/**
		 * COLUMN_KEYS and COLUMN_CLASSES are parallel arrays: the entry at index i gives the
		 * resource key and the class of column i.
		 */
		private static final String[] COLUMN_KEYS = {"colHostName", "colPortNumber", "colRmiPortNumber", "colReportServerCluster", "colActive"};

		private static final Class[] COLUMN_CLASSES = {String.class, Integer.class, Integer.class, String.class, Boolean.class};

		protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("SystemInformation_Res");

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
			// With no object at the row, every column of that row is null.
			ReportServer o = (ReportServer) getObjectAt(row);
			if (o == null) {
				return null;
			}
			switch (column) {
			case 0:
				return o.getHostName();
			case 1:
				// Ports are boxed as Integer to match COLUMN_CLASSES.
				return Integer.valueOf(o.getPortNumber());
			case 2:
				return Integer.valueOf(o.getRmiPortNumber());
			case 3:
				// The cluster is shown by its ID as text, or null when the server has no cluster.
				return o.getReportServerCluster() == null ? null : String.valueOf(o.getReportServerCluster().getID());
			case 4:
				return Boolean.valueOf(o.isActive());
			default:
				return null;
			}
		}
	}
}
