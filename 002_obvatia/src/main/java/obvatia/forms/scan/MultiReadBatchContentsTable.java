/*
 * Abstract table panel for the current multi-read batch. Subclasses override the font, row height
 * and column size hooks; the constructor reads the first three once to style the table, and
 * getColumnSize serves the column widths. The batch ID is set from outside and kept for
 * subclasses. getNoOfApprovedItems totals the quantities of the rows in the table model.
 */
package obvatia.forms.scan;

import obvatia.bl.scan.MultiReadInscanBatchContents;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSTablePanel;

import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;

/**
 * Base of the tables of the multi-read screen that show what was read in the current multi-read
 * batch. The screen gives the fonts, the row height and the column widths.
 */
public abstract class MultiReadBatchContentsTable extends JABSTablePanel {

	/** The batch whose contents are shown, -1 before the first batch is made. */
	protected long multiReadScanBatchID = -1;

	protected Frame parentFrame;

	public MultiReadBatchContentsTable(Frame f) {
		this(f, 0);
	}

	public MultiReadBatchContentsTable(Frame f, int currentConfig) {
		super(false, currentConfig);
		parentFrame = f;
		// Keeps the first row from being selected after each populate.
		setSelectFirstLineAfterPopulate(false);
		// These hooks are called from the superclass constructor, before the fields of a subclass
		// are initialised. Overrides must therefore not depend on such fields.
		if (getDefaultFont() != null) {
			table.setFont(getDefaultFont());
		}
		if (getHeaderFont() != null) {
			table.getTableHeader().setFont(getHeaderFont());
		}
		if (getRowHeight() > 0) {
			table.setRowHeight(getRowHeight());
		}
	}

	public void setMultiReadScanBatchID(long multiReadScanBatchID) {
		this.multiReadScanBatchID = multiReadScanBatchID;
	}

	public long getMultiReadScanBatchID() {
		return multiReadScanBatchID;
	}

	/** The font of the column headers, null for the default. */
	public Font getHeaderFont() {
		return null;
	}

	/** The font of the rows, null for the default. */
	public Font getDefaultFont() {
		return null;
	}

	/** The height of the rows, 0 for the default. */
	public int getRowHeight() {
		return 0;
	}

	/** The widths of the columns in their order, null for the defaults. */
	public ArrayList<Integer> getColumnSizes() {
		return null;
	}

	/**
	 * The width of the column from getColumnSizes, or the default width when none is given.
	 */
	protected int getColumnSize(int index, int defaultWidth) {
		ArrayList<Integer> sizes = getColumnSizes();
		// With sizes [120, null], index 0 gives 120. Index 1 gives the default because its entry
		// is null, and index 2 gives it because it is past the end.
		return (sizes != null && sizes.size() > index && sizes.get(index) != null) ? sizes.get(index).intValue() : defaultWidth;
	}

	public void setTitleFont(Font font) {
		titleLabel.setFont(font);
	}

	/**
	 * How many of the tags read were accepted: the sum of the quantities of the rows (per
	 * product and size); the tables of other rows count them their way.
	 */
	public long getNoOfApprovedItems() {
		long approved = 0;
		if (getTableModel().getDataArray() != null) {
			// A missing data array gives 0. Rows of any other type add nothing.
			for (Object row : getTableModel().getDataArray()) {
				if (row instanceof MultiReadInscanBatchContents) {
					approved += ((MultiReadInscanBatchContents) row).getQuantity();
				}
			}
		}
		return approved;
	}

	protected DataEntryFormIC createDataEntryDialog() throws Exception {
		return null;
	}
}
