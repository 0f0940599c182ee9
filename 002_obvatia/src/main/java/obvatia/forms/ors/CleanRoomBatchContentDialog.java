/*
 * Shows one cleanroom batch in a data-entry dialog: the dialog creates a BatchCountContent screen,
 * which loads the batch by ID, writes its number into a header field and then fills a count-line
 * table below it. The table finds its batch through the parent link set while the screen is built,
 * so that link must exist before populate runs. The dialog's access level is handed to the table
 * each time a batch is shown.
 */
package obvatia.forms.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;

import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * Window of the counted content of a cleanroom batch, opened from the cleanroom batch status
 * control for the batch of the row: its count lines (CleanroomBatchCountContentTable), each
 * corrected in JCleanroomBatchCountContent.
 */
public class CleanRoomBatchContentDialog extends JDataEntryDialog {

	private static final long serialVersionUID = 1L;

	public CleanRoomBatchContentDialog(int accessLevel, IABSTableModel tableModel, boolean modal) {
		super(accessLevel, tableModel, modal);
		setTitleForm(ABSResourceBundle.getBundle("CleanroomBatch_Res").getString("titleCountContent"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new BatchCountContent();
	}

	/**
	 * The batch number and the count lines of the batch.
	 */
	private static class BatchCountContent extends JABSPresentationObjectGeneric<CleanroomBatch> {

		private static final long serialVersionUID = 1L;

		private JABSRedisplayField txtBatchNumber;
		private CleanroomBatchCountContentTable countContentTable;

		/**
		 * Builds the header row, with the label in column 1 and the batch number in column 2, and
		 * puts the count table in the centre so that it takes the remaining space.
		 */
		protected void jbInit() {
			ABSResourceBundle res = ABSResourceBundle.getBundle("CleanroomBatch_Res");
			JLabel lblBatchNumber = new JLabel(res.getString("lblBatchNumber"));
			txtBatchNumber = new JABSRedisplayField();
			txtBatchNumber.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
			lblBatchNumber.setLabelFor(txtBatchNumber);
			countContentTable = new CleanroomBatchCountContentTable();
			// Links the table to this screen; the table's getCollection reads the batch through
			// this link and returns an empty list when it finds none.
			countContentTable.setParentPresentationObject(this);

			ABSGridBagPanel headerPanel = new ABSGridBagPanel();
			headerPanel.addComponent(lblBatchNumber, 1, 1);
			headerPanel.addComponent(txtBatchNumber, 1, 2);
			setLayout(new BorderLayout());
			add(headerPanel, BorderLayout.NORTH);
			add(countContentTable, BorderLayout.CENTER);
		}

		/**
		 * Loads the full batch by its ID from the server; the cast relies on genericLoad returning
		 * a CleanroomBatch when asked for that class.
		 */
		public CleanroomBatch load(long id) throws Exception {
			return (CleanroomBatch) ProxyAppServer.getInstance().getOrsMgr().genericLoad(id, CleanroomBatch.class);
		}

		protected void mapObjectToScreen(CleanroomBatch po) {
			// With no batch, the header field and the table keep whatever they showed before.
			if (po == null) {
				return;
			}
			txtBatchNumber.setText(String.valueOf(po.getCleanRoomBatchNumber()));
			// The access level is set before populate so that the table is filled under the
			// dialog's current access level.
			countContentTable.setAccessLevel(getAccessLevel());
			countContentTable.populate();
		}
	}
}
