/*
 * A non-modal window that totals, for one bulk delivery note, the lines of all its bin notes.
 * repopulateTable reads the bins through the delivery manager and then each bin's lines. It groups
 * the lines by product, size definition and finishing method and adds up the standard and
 * delivered amounts per group. Each row is an array holding the group's first line, used for the
 * text columns, and its two sums. Closing by button or window frame clears the rows and hides the
 * window without disposing it.
 */
package obvatia.forms.delivery;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

/**
 * The totals of a bulk delivery note: per article, size and finishing method what its bin notes
 * hold (ordered and delivered), over all bins.
 */
public class BulkDeliveryOverviewDialog extends JDialog {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");

	private JBulkDeliveryNote bulkDeliveryNoteScreen;
	private PackingNote packingnote;
	private TotalsTableModel tableModel = new TotalsTableModel();

	public BulkDeliveryOverviewDialog(Frame owner, JBulkDeliveryNote bulkDeliveryNoteScreen, PackingNote bulkNote) {
		super(owner, false);
		this.bulkDeliveryNoteScreen = bulkDeliveryNoteScreen;
		this.packingnote = bulkNote;
		setTitle(res.getString("titleTotals") + " " + bulkNote.getNoteNumber());
		// The frame's close button goes through actionClose instead, so every close clears the
		// rows.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) {
				actionClose();
			}
		});
		JButton btnClose = new JButton(res.getString("btnClose"));
		btnClose.addActionListener(e -> actionClose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(new JABSTable(tableModel)), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(700, 450);
		setLocationRelativeTo(owner);
		repopulateTable();
	}

	/** The bulk note whose totals are shown. */
	public PackingNote getPackingnote() {
		return packingnote;
	}

	/** Adds up the lines of the bin notes again. */
	public void repopulateTable() {
		// Insertion order is kept, so rows appear in the order their group was first met.
		LinkedHashMap<String, long[]> totals = new LinkedHashMap<String, long[]>();
		LinkedHashMap<String, PackingNoteLine> firstLines = new LinkedHashMap<String, PackingNoteLine>();
		try {
			SelectionCriteria scBins = new SelectionCriteria();
			scBins.addCondition("bulkpackingnote", 1, Long.valueOf(packingnote.getID()), 9);
			for (Iterator it = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(scBins, PackingNote.class).iterator(); it.hasNext();) {
				PackingNote bin = (PackingNote) it.next();
				// A note with the bulk note's own ID is skipped, so its lines are not counted as a
				// bin.
				if (bin.getID() == packingnote.getID()) {
					continue;
				}
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("packingnote_id", 1, Long.valueOf(bin.getID()), 9);
				for (Iterator lit = ProxyAppServer.getInstance().getDeliveryMgr().genericGetAll(sc, PackingNoteLine.class).iterator(); lit.hasNext();) {
					PackingNoteLine pnl = (PackingNoteLine) lit.next();
					// Groups by the IDs of product, size definition and finishing method, with 0
					// for a missing one. Product 12, size 3 and no finishing method give the key
					// "12/3/0", and all such lines add into one row.
					String key = (pnl.getProduct() == null ? 0 : pnl.getProduct().getID()) + "/" + (pnl.getSizeDefinition() == null ? 0 : pnl.getSizeDefinition().getID())
							+ "/" + (pnl.getFinishingMethod() == null ? 0 : pnl.getFinishingMethod().getID());
					long[] sum = totals.get(key);
					if (sum == null) {
						// The group's first line is kept only for its product, size and finishing
						// method texts; later lines of the group only add to the sums.
						sum = new long[2];
						totals.put(key, sum);
						firstLines.put(key, pnl);
					}
					// Index 0 sums the standard amounts shown as ordered, and index 1 the
					// delivered amounts. For example, two lines of 5 and 7 ordered give 12.
					sum[0] += pnl.getStandardAmount();
					sum[1] += pnl.getDeliveredAmount();
				}
			}
		} catch (Exception ex) {
			// After a failure, the groups added up so far are still shown.
			ExceptionHandler.handle(ex);
		}
		ArrayList rows = new ArrayList();
		for (String key : totals.keySet()) {
			rows.add(new Object[] {firstLines.get(key), totals.get(key)});
		}
		tableModel.setDataArray(rows);
	}

	/** Closes the overview; true when it is closed. */
	public boolean actionClose() {
		actionDestroy();
		setVisible(false);
		return true;
	}

	/** Forgets the totals. */
	public void actionDestroy() {
		tableModel.removeAllRows();
	}

	/** Rows: article, size, finishing method, ordered and delivered over all bins. */
	static class TotalsTableModel extends ABSPOTableModel {

		private transient ABSResourceBundle res = ABSResourceBundle.getBundle("BulkDeliveryNote_Res");
		private static final String[] COLUMN_KEYS = {"colProduct", "colSize", "colFinishingMethod", "colOrdered", "colDelivered"};

		public int getColumnCount() {
			return COLUMN_KEYS.length;
		}

		public String getColumnName(int column) {
			return res.getString(COLUMN_KEYS[column]);
		}

		public Class getColumnClass(int column) {
			return column >= 3 ? Long.class : String.class;
		}

		/**
		 * Rows are arrays, not persistent objects, so the row index serves as ID.
		 */
		public long getRowID(int row) {
			return row;
		}

		public Object getValueAt(int row, int column) {
			// Each row is {first PackingNoteLine, long[] {ordered, delivered}}, as built in
			// repopulateTable.
			Object[] r = (Object[]) getObjectAt(row);
			if (r == null) {
				return null;
			}
			PackingNoteLine pnl = (PackingNoteLine) r[0];
			long[] sum = (long[]) r[1];
			switch (column) {
			case 0:
				return pnl.getProduct() == null ? null : pnl.getProduct().getCode() + " " + pnl.getProduct().getDescription();
			case 1:
				return pnl.getSizeDefinition() == null ? null : pnl.getSizeDefinition().getCode();
			case 2:
				return pnl.getFinishingMethod() == null ? null : pnl.getFinishingMethod().getCode();
			case 3:
				return Long.valueOf(sum[0]);
			default:
				return Long.valueOf(sum[1]);
			}
		}
	}
}
