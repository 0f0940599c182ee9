/*
 * Shows a wearer's unique garments and puts the automatic flag for changed wearer data on the ones
 * the user keeps selected. The constructor builds the grid and fills it, then selects every row
 * once the window is laid out. OK reads the selected rows, maps each to its garment and stores the
 * garment's flags with the new flag added. The dialog is modal and never shows itself: the caller
 * shows it, waits until a button hides it, then asks isAttachedFlagOK.
 */
package obvatia.forms.garment;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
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
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The data of a wearer changed while the wearer has unique garments: the garments are shown
 * (of all employments, or only of the employments that changed) and the automatic flag for
 * changed wearer data is put on the garments the user selects (all, at first).
 */
public class FlagChangeWearerDataForm extends JDialog {

	/** the automatic flag for changed wearer data */
	private static final long AUTOMATIC_FLAG_CHANGED_WEARER_DATA = 21L;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

	private final Wearer wearer;
	/** the employments whose garments are shown; null: all employments of the wearer */
	private final ArrayList changedEmployments;

	private final GarmentsTable garmentsTable;

	/**
	 * Set to true only after the flag has been stored on every selected garment. Cancel, a missing
	 * flag or any exception leaves it false.
	 */
	private boolean attachedFlagOK = false;

	public FlagChangeWearerDataForm(Wearer wearer, ArrayList changedEmployments) {
		// Modal with no owner frame, so a caller's setVisible(true) blocks until OK or Cancel
		// hides the dialog.
		super((Frame) null, true);
		this.wearer = wearer;
		this.changedEmployments = changedEmployments;
		// The wearer's name is appended only when both the wearer and its full name are present,
		// e.g. "<message> - <full name>"; otherwise the title is the message alone.
		setTitle(res.getString("msgPutFlagUniqueItems") + (wearer != null && wearer.getFullName() != null ? " - " + wearer.getFullName() : ""));

		// Made only after wearer and changedEmployments are assigned, because the inner table's
		// getCollection reads both fields.
		garmentsTable = new GarmentsTable();

		JABSButton btnOk = new JABSButton(res.getString("lblFlag_Text"));
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionAttachFlag();
			}
		});
		JABSCancelButton btnCancel = new JABSCancelButton();
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				attachedFlagOK = false;
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(garmentsTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(700, 400));
		pack();
		setLocationRelativeTo(null);

		garmentsTable.populate();
		// The row count after populate decides whether all rows get selected; with no garments
		// nothing is selected and OK only shows a warning.
		int rows = garmentsTable.getTableModel().getRowCount();
		if (rows > 0) {
			// once the window is laid out: the grid then fills its visible part with empty rows, which
			// clears a selection made before
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					garmentsTable.getTable().setRowSelectionInterval(0, rows - 1);
				}
			});
		}
	}

	/**
	 * Whether the flag was put on the selected garments.
	 */
	public boolean isAttachedFlagOK() {
		return attachedFlagOK;
	}

	/**
	 * Puts the automatic flag for changed wearer data on each selected garment (beside the
	 * flags it has).
	 */
	private void actionAttachFlag() {
		// These are view indexes, so each one is converted to its model row before the garment is
		// read; without that a reordered view would flag the wrong garments.
		int[] rows = garmentsTable.getTable().getSelectedRows();
		if (rows == null || rows.length == 0) {
			JOptionPane.showMessageDialog(this, res.getString("msgPutFlagUniqueItems"), res.getString("Warning"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			// Looked up on every click. When there is no flag for the automatic ID, the dialog
			// closes as not flagged and shows no message.
			Flag flag = ProxyAppServer.getInstance().getGarmentMgr().getFlagForAutomaticFlagID(AUTOMATIC_FLAG_CHANGED_WEARER_DATA);
			if (flag == null) {
				attachedFlagOK = false;
				setVisible(false);
				return;
			}
			// One date for the whole batch, so every flagged garment gets the same date.
			java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
			// Each garment is stored in a call of its own. An exception stops the loop at that
			// garment: the garments before it keep the new flag, attachedFlagOK stays false and
			// the dialog stays open.
			for (int i = 0; i < rows.length; i++) {
				UniqueItem ui = (UniqueItem) garmentsTable.getTableModel().getObjectAt(garmentsTable.getTable().convertViewRowToModelRow(rows[i]));
				// The garment's current flags are read, the new one is appended and the whole list
				// is stored back, so the existing flags stay beside the new one. A null list
				// counts as no flags.
				ArrayList flags = ProxyAppServer.getInstance().getScanMgr().getAllUniqueItemFlags(ui.getID(), true);
				if (flags == null) {
					flags = new ArrayList();
				}
				flags.add(new UniqueItemFlag(flag, today, null));
				ProxyAppServer.getInstance().getScanMgr().storeAllUniqueItemFlags(ui.getID(), flags);
			}
			attachedFlagOK = true;
			setVisible(false);
		} catch (Exception e) {
			attachedFlagOK = false;
			ExceptionHandler.handle(e);
		}
	}

	/**
	 * The unique garments of the wearer (of the employments shown).
	 */
	private class GarmentsTable extends JABSTablePanel {

		GarmentsTable() {
			super(false, 0);
			setNoToolBar();
			// Multiple intervals, so the full preselection can be thinned out row by row before
			// OK.
			getTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			ArrayList garments = new ArrayList();
			// With no wearer, or a wearer whose ID is 0 or less, the table stays empty and the
			// server is not called.
			if (wearer == null || wearer.getID() <= 0) {
				return garments;
			}
			if (changedEmployments == null) {
				// With no list of changed employments, a single call is made with employment
				// number 0.
				ArrayList all = ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsPerWearer(wearer.getID(), (short) 0, null);
				if (all != null) {
					garments.addAll(all);
				}
				return garments;
			}
			// Otherwise one call is made per changed employment, and the results are appended in
			// list order. An empty list gives an empty table.
			for (Iterator it = changedEmployments.iterator(); it.hasNext();) {
				WearerEmployment we = (WearerEmployment) it.next();
				ArrayList perEmployment = ProxyAppServer.getInstance().getScanMgr().getUniqueGarmentsPerWearer(wearer.getID(),
						we.getSequenceNumber(), null);
				if (perEmployment != null) {
					garments.addAll(perEmployment);
				}
			}
			return garments;
		}

		protected IABSTableModel initTableModel() {
			return new GarmentsTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			// One width per column. Index i here is the model column i named by columnKeys, so
			// both arrays must keep four entries in the same order.
			int[] widths = {120, 90, 220, 60};
			for (int i = 0; i < widths.length; i++) {
				tcm.addColumn(new TableColumn(i, widths[i]));
			}
			return tcm;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			// No entry dialog is created from this table; it only lists garments for selection.
			return null;
		}
	}

	/**
	 * A garment: its ID code, product and size.
	 */
	private class GarmentsTableModel extends ABSPOTableModel {

		private final String[] columnKeys = {"colPrimaryID", "colProduct", "colDescription", "colSize"};

		public int getColumnCount() {
			return columnKeys.length;
		}

		public String getColumnName(int column) {
			// Headers come from the wearer resource bundle, using the keys in columnKeys.
			return res.getString(columnKeys[column]);
		}

		public Object getValueAt(int row, int column) {
			UniqueItem ui = (UniqueItem) getObjectAt(row);
			if (ui == null) {
				return null;
			}
			switch (column) {
			case 0:
				return ui.getPrimaryID();
			case 1:
				return ui.getProduct() != null ? ui.getProduct().getCode() : null;
			case 2:
				// The product description in the current language. The cell is null when the
				// product is missing or has no description in that language.
				return ui.getProduct() != null && ui.getProduct().getDescription(obvatia.swing.ABSSettings.getCurrentLanguage()) != null ? ui.getProduct().getDescription(obvatia.swing.ABSSettings.getCurrentLanguage()).getDescription() : null;
			case 3:
				return ui.getSizeDefinition() != null ? ui.getSizeDefinition().getCode() : null;
			default:
				return null;
			}
		}
	}
}
