/*
 * Shows application server clusters from the inherited row list, one AppServerCluster per row.
 * Headers come from the bundle keys in COLUMN_KEYS, and classes come from the parallel
 * COLUMN_CLASSES array.
 */
package obvatia.models.applicationaccess;

import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * Clusters of application servers: code, description, type and master server.
 */
public class AppServerClusterTableModel extends ABSPOTableModel {

	protected transient ABSResourceBundle res = ABSResourceBundle.getBundle("AppServerCluster_Res");

	private static final String[] COLUMN_KEYS = {"colCode", "colDescription", "colType", "colMasterServer"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, Integer.class, String.class};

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
		AppServerCluster o = (AppServerCluster) getObjectAt(row);
		if (o == null) {
			return null;
		}
		switch (column) {
		case 0:
			return o.getCode();
		case 1:
			return o.getDescription();
		case 2:
			// The type stays a raw number, boxed to match the Integer column class.
			return Integer.valueOf(o.getType());
		case 3:
			// A cluster without a master server shows an empty cell instead of throwing on the
			// missing server.
			return o.getMasterApplicationServer() == null ? null : o.getMasterApplicationServer().getServerName();
		default:
			return null;
		}
	}
}
