/*
 * Shows the sort sessions one per row and reacts to a single selection. When a row is chosen, the
 * batch of its LTXSortSession is written to the static PWBSettings.batch and its ID is passed to
 * setCurrentSession, an empty hook that subclasses override. Column names come from the resource
 * bundle by key, through an anonymous ABSPOTableModel.
 */
package obvatia.ts.pwb;

import obvatia.bl.pwb.LTXSortSession;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.ts.ScreenTableTS;
import obvatia.util.ABSResourceBundle;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The sort sessions of the sorting station: batch, customer and the locations used and unused. The
 * session selected becomes the current session of the screen (setCurrentSession), its batch the
 * station's batch (PWBSettings.batch).
 */
public class SortSessionTable extends ScreenTableTS {

	private static ABSResourceBundle res = ABSResourceBundle.getBundle("TSSortDeviceScan_Res");

	public SortSessionTable() {
		super(true);
		getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTable().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Ignores the events sent while the selection is still changing, so each choice is
				// handled once.
				if (e.getValueIsAdjusting()) {
					return;
				}
				int row = getTable().getSelectedRow();
				// A cleared selection gives row -1; nothing happens then, and the last batch and
				// session stay as they were.
				Object session = row < 0 ? null : tableModel.getObjectAt(row);
				if (session != null) {
					// the batch of the session chosen is the batch the station scans to
					PWBSettings.batch = ((LTXSortSession) session).getBatch();
					// Called after the batch is set, so an overriding method already sees the new
					// batch in PWBSettings.
					setCurrentSession(((LTXSortSession) session).getID());
				}
			}
		});
	}

	/**
	 * The session with the ID was selected.
	 */
	protected void setCurrentSession(long currentSessionID) {
	}

	protected IABSTableModel createTableModel() {
		return new ABSPOTableModel() {
			private final String[] keys = {"colBatch", "colCustomer", "colUsed", "colUnused"};

			public int getColumnCount() {
				return keys.length;
			}

			public String getColumnName(int column) {
				return res.getString(keys[column]);
			}

			public Object getValueAt(int row, int column) {
				LTXSortSession s = (LTXSortSession) getObjectAt(row);
				if (s == null) {
					return null;
				}
				switch (column) {
				case 0:
					return s.getBatch() == null ? null : s.getBatch().getBatchCode();
				case 1:
					// For example, customer number 1042 named Central gives "1042 Central"; a
					// session without a customer gives null.
					return s.getCustomer() == null ? null : s.getCustomer().getNumber() + " " + s.getCustomer().getName();
				case 2:
					return String.valueOf(s.getUsed());
				case 3:
					return String.valueOf(s.getUnused());
				default:
					return null;
				}
			}
		};
	}

	protected TableColumnModel createTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		tcm.addColumn(new TableColumn(0, 120));
		tcm.addColumn(new TableColumn(1, 250));
		tcm.addColumn(new TableColumn(2, 80));
		tcm.addColumn(new TableColumn(3, 80));
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			// Headers are looked up by each column's model index, so the widths 120, 250, 80 and
			// 80 belong to batch, customer, used and unused.
			tcm.getColumn(i).setHeaderValue(tableModel.getColumnName(tcm.getColumn(i).getModelIndex()));
		}
		return tcm;
	}
}
