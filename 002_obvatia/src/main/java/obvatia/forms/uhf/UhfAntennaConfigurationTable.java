/*
 * Shows and edits the antenna rows of the reader configuration on the parent screen. The rows come
 * from the configuration's own list, either through getCollection or through populate, and changes
 * to a row go through UhfAntennaConfigurationDialog, which edits unstored antennas in place.
 * CountingTableModel adds a column with the number of tags each antenna saw, read from
 * TagReportDataPool. A Swing timer repaints the table every second while counting is on, so the
 * numbers follow the reads.
 */
package obvatia.forms.uhf;

import obvatia.bl.PersistentObject;
import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.comm.TagReportDataPool;
import obvatia.models.uhf.UhfAntennaConfigurationTableModel;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSPresentationObjectGeneric;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.JDataEntryDialog;
import obvatia.swing.table.IABSTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Timer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The antennas of a UHF reader configuration (part of the reader screen): number, active, cable
 * loss, transmit power and receive sensitivity; while tags are counted also the number of tags
 * each antenna saw. The rows are the configuration's own list, saved with it.
 */
public class UhfAntennaConfigurationTable extends JABSTablePanel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("UhfAntennaConfiguration_Res");

	/** Refreshes the tag counts while they are shown. */
	private Timer countTimer;

	public UhfAntennaConfigurationTable(JUhfReaderConfiguration parent) {
		super(false, 111);
		if (res == null) {
			res = ABSResourceBundle.getBundle("UhfAntennaConfiguration_Res");
		}
		setTitle(res.getString("titleAntennas"));
		setParentPresentationObject((JABSPresentationObjectGeneric) parent);
		setAccessLevel(parent.getAccessLevel());
		setDelFromDatabase(false);
		// The timer is created stopped; only setDoCountTagsInTable(true) starts it, and each tick
		// repaints so the count column is read again.
		countTimer = new Timer(1000, e -> getTable().repaint());
	}

	/** The antennas of the configuration shown. */
	public Collection getCollection(SelectionCriteria conditions) throws Exception {
		UhfReaderConfiguration conf = (UhfReaderConfiguration) getParentObject();
		// No configuration or no antenna list gives an empty table instead of an error; otherwise
		// the configuration's own collection is returned, not a copy.
		if (conf == null || conf.getAllUhfAntennaConfiguration() == null) {
			return new ArrayList();
		}
		return conf.getAllUhfAntennaConfiguration();
	}

	/** Shows the antennas of the configuration. */
	public void populate(UhfReaderConfiguration conf) {
		// The model gets a new list, so adding or removing rows in the table does not change the
		// configuration's list, while the antenna objects themselves are shared with it.
		getTableModel().setDataArray(conf == null || conf.getAllUhfAntennaConfiguration() == null ? new ArrayList()
				: new ArrayList(conf.getAllUhfAntennaConfiguration()));
		displayCounter();
	}

	/** Shows (or stops showing) how many tags each antenna saw. */
	public void setDoCountTagsInTable(boolean doCount) {
		((CountingTableModel) getTableModel()).doCount = doCount;
		if (doCount) {
			countTimer.start();
		} else {
			countTimer.stop();
		}
		// Repainting at once clears or fills the count column without waiting for the next tick.
		getTable().repaint();
	}

	/** Lets the rows be changed (or not). */
	public void enableModifyButton(boolean enable) {
		if (btnModify != null) {
			btnModify.setEnabled(enable);
		}
	}

	/** Closes the antenna window if it is open; false when it refuses to close. */
	public boolean actionCloseDataEntryDialog() {
		// Only a visible antenna window is asked to close; in every other case closing may go on.
		if (dataEntryDialog instanceof JDataEntryDialog && dataEntryDialog.isVisible()) {
			return ((JDataEntryDialog) dataEntryDialog).actionClose();
		}
		return true;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return new UhfAntennaConfigurationDialog(getAccessLevel(), getTableModel());
	}

	protected IABSTableModel initTableModel() {
		return new CountingTableModel();
	}

	protected TableColumnModel initTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		// Seven columns, model columns 0 to 6, each 90 pixels wide.
		for (int i = 0; i < 7; i++) {
			tcm.addColumn(new TableColumn(i, 90));
		}
		return tcm;
	}

	/** Changes and shows an antenna. */
	private class UhfAntennaConfigurationDialog extends JDataEntryDialog {

		UhfAntennaConfigurationDialog(int accessLevel, IABSTableModel model) throws Exception {
			super(accessLevel, model, true);
			setTitleForm(res.getString("titleAntennas"));
		}

		protected JABSPresentationObject createPresentationObject() {
			// An antenna not stored yet (as the reader's discovery lists them) is the row itself, and it is
			// saved with its reader configuration; a stored one is read and written as the screen does.
			return new JUhfAntennaConfiguration() {

				public PersistentObject load(long oID) throws Exception {
					if (oID <= 0) {
						return (PersistentObject) UhfAntennaConfigurationTable.this.getSelectedObject();
					}
					return super.load(oID);
				}

				public void store() throws Exception {
					if (getCurrentObject().getID() > 0) {
						super.store();
					}
				}
			};
		}
	}

	/** The antenna columns and the number of tags the antenna saw (while counting). */
	static class CountingTableModel extends UhfAntennaConfigurationTableModel {

		boolean doCount;

		private transient ABSResourceBundle resCount = ABSResourceBundle.getBundle("UhfAntennaConfiguration_Res");

		public int getColumnCount() {
			// The tag count is one extra column after the inherited ones, at index
			// super.getColumnCount().
			return super.getColumnCount() + 1;
		}

		public String getColumnName(int column) {
			return column < super.getColumnCount() ? super.getColumnName(column) : resCount.getString("colTagCount");
		}

		public Class getColumnClass(int column) {
			return column < super.getColumnCount() ? super.getColumnClass(column) : Integer.class;
		}

		public Object getValueAt(int row, int column) {
			if (column < super.getColumnCount()) {
				return super.getValueAt(row, column);
			}
			UhfAntennaConfiguration a = (UhfAntennaConfiguration) getObjectAt(row);
			// Without counting, or for a missing row, the cell stays empty.
			if (!doCount || a == null) {
				return null;
			}
			// Counts are looked up by antenna number in the shared pool, so two rows with the same
			// number show the same count.
			return Integer.valueOf(TagReportDataPool.getInstance().getNumberOfTags(a.getAntennaNumber()));
		}
	}
}
