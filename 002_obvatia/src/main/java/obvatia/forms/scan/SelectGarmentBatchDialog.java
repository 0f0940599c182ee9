/*
 * Lets the user pick a garment batch from a modal list. showSelectionDialog clears the last
 * choice, fills the inner BatchTable from the garment manager, and blocks in setVisible until the
 * dialog closes. It then returns the batch held in selectedBatch. OK and a double click both go
 * through actionOK, which closes the dialog only when a row is selected; Cancel clears the choice
 * before closing.
 */
package obvatia.forms.scan;

import obvatia.bl.garment.GarmentBatch;
import obvatia.models.scan.GarmentBatchTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Chooses the open garment batch (not yet completed) the workstation sorts into.
 */
public class SelectGarmentBatchDialog extends JDialog {

	/** Status of a completed garment batch. */
	private static final int STATUS_COMPLETED = 4;

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("OutscanForm_Res");

	private final BatchTable batchTable;

	/**
	 * Set by actionOK and cleared by Cancel; read by showSelectionDialog once the modal dialog has
	 * closed.
	 */
	private GarmentBatch selectedBatch;

	/**
	 * @param scanType the scan the batch is chosen for (1: outscan)
	 */
	public SelectGarmentBatchDialog(Frame owner, int accessLevel, int scanType) {
		// Modal, so setVisible(true) in showSelectionDialog does not return until the dialog is
		// disposed or hidden.
		super(owner, true);
		setTitle(res.getString("TitleGarmentBatch"));
		batchTable = new BatchTable();
		batchTable.setAccessLevel(accessLevel);
		batchTable.getTable().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click picks the row the same way as OK.
				if (e.getClickCount() == 2) {
					actionOK();
				}
			}
		});

		JABSOKButton btnOK = new JABSOKButton();
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionOK();
			}
		});
		JABSCancelButton btnCancel = new JABSCancelButton();
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cleared before closing so the caller gets null.
				selectedBatch = null;
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnOK);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(batchTable, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(500, 400));
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Shows the open garment batches and returns the one chosen, null when none was chosen.
	 */
	public GarmentBatch showSelectionDialog() {
		// Reset so that a batch picked during an earlier showing is not returned again.
		selectedBatch = null;
		batchTable.populate();
		// Blocks here until actionOK or Cancel closes the dialog; closing the window also ends the
		// wait, with the choice still null.
		setVisible(true);
		return selectedBatch;
	}

	private void actionOK() {
		selectedBatch = (GarmentBatch) batchTable.getSelectedObject();
		// With no row selected the dialog stays open and nothing happens.
		if (selectedBatch != null) {
			dispose();
		}
	}

	/**
	 * The open garment batches.
	 */
	private class BatchTable extends JABSTablePanel {

		BatchTable() {
			super(false, 0);
			// No tool bar: batches are only picked here, never edited.
			setNoToolBar();
		}

		public Collection getCollection(SelectionCriteria conditions) throws Exception {
			// The criteria passed in are ignored; every fill asks for the batches by a single
			// condition on BATCHSTATUS against STATUS_COMPLETED.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("BATCHSTATUS", 6, Integer.valueOf(STATUS_COMPLETED), 9);
			return ProxyAppServer.getInstance().getGarmentMgr().genericGetAll(sc, GarmentBatch.class);
		}

		protected IABSTableModel initTableModel() {
			return new GarmentBatchTableModel();
		}

		protected TableColumnModel initTableColumnModel() {
			TableColumnModel tcm = new DefaultTableColumnModel();
			tcm.addColumn(new TableColumn(0, 120));
			tcm.addColumn(new TableColumn(1, 120));
			tcm.addColumn(new TableColumn(2, 80));
			return tcm;
		}

		protected DataEntryFormIC createDataEntryDialog() throws Exception {
			return null;
		}
	}
}
