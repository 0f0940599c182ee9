/*
 * Modal dialog that lists the repairs of one unique item. showRepairHistory fetches them for the
 * current business unit into the repairs field, and the inner table panel returns that list when
 * it populates. Only after that is the dialog made visible. The list is replaced on every call and
 * Exit only hides the dialog, so one instance can be reused for another item.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.models.scan.RepairHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSExitButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The repairs made on a unique item in the current business unit.
 */
public class JRepairHistory extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainUnique_Res");

	private final RepairTable repairTable;

	/**
	 * Shared with RepairTable.getCollection and replaced, not appended to, by each
	 * showRepairHistory call. It starts empty, so a populate before any fetch shows no rows.
	 */
	private ArrayList repairs = new ArrayList();

	public JRepairHistory(Frame owner) {
		super(owner, true);
		repairTable = new RepairTable();
		JABSExitButton btnExit = new JABSExitButton();
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Hides rather than disposes, so the same dialog and table can be shown again by
				// the next showRepairHistory.
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnExit);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(repairTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(800, 400));
		pack();
	}

	/**
	 * Shows the repairs of the item since the date (all of them when the date is null).
	 */
	public void showRepairHistory(UniqueItemScanInfo uisi, Date fromDate) {
		try {
			// A null fromDate becomes the application minimum date, so every repair qualifies. The
			// date goes to the server as a long.
			long from = ABSUtil.fromDateToLong(fromDate != null ? new java.sql.Date(fromDate.getTime()) : ABSUtil.getABSMinDate());
			repairs = ProxyAppServer.getInstance().getScanMgr().getRepairsForUniqueItem(ABSSettings.getCurrentBusinessUnit().getID(),
					uisi.getId(), from);
			// Must follow the assignment, because populate reads repairs through getCollection.
			repairTable.populate();
		} catch (Exception e) {
			// On failure the error is reported and the dialog stays hidden. If the fetch itself
			// threw, repairs and the table keep the previous contents.
			ExceptionHandler.handle(e);
			return;
		}
		setVisible(true);
	}

	/**
	 * The repairs read for the item.
	 */
	private class RepairTable extends JABSTablePanel {

		RepairTable() {
			super(false, 0);
			setNoToolBar();
			setTitle(res.getString("repairHistoryDlg_Title"));
		}

		/**
		 * Ignores the selection criteria and returns the list already fetched, so populating never
		 * calls the server.
		 */
		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			return repairs;
		}

		protected IABSTableModel initTableModel() {
			return new RepairHistoryTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// Model column indexes 0 to 5 with preferred widths in pixels. The indexes refer to
			// the columns of RepairHistoryTableModel.
			tcm.addColumn(new TableColumn(0, 130));
			tcm.addColumn(new TableColumn(1, 180));
			tcm.addColumn(new TableColumn(2, 60));
			tcm.addColumn(new TableColumn(3, 60));
			tcm.addColumn(new TableColumn(4, 80));
			tcm.addColumn(new TableColumn(5, 80));
			return tcm;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}
}
