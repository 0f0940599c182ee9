/*
 * Replaces the base model's single row list with objectList and a list of view indexes. Every
 * change alters objectList or a child's database flag and then calls updateVisibleRows, which
 * rebuilds visibleIndexes and fires a full data change. The row numbers the table sees are
 * positions in visibleIndexes, so getObjectAt, updateObject and removeRow translate through that
 * list. The overrides here never touch the inherited dataArray or deletedObjects. Constraints are
 * checked against the shown rows only.
 */
package obvatia.swing.table;

import obvatia.bl.IPOChild;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Child table model whose rows may be inactive (for instance order lines that are fulfilled): while only
 * the active rows are shown the others are hidden. All children, hidden and deleted ones too, are kept in
 * objectList (so saving the parent keeps them); visibleIndexes holds the index in objectList of each row
 * shown.
 */
public abstract class ABSPOActiveChildTableModel extends ABSPOChildTableModel implements IABSActiveRowTableModel {

	/** all children, in their order */
	protected ArrayList objectList = new ArrayList();

	/** for each row shown, the index (Integer) of its child in objectList */
	protected ArrayList visibleIndexes = new ArrayList();

	/**
	 * When false, every child not flagged deleted is shown. When true, a child must also pass
	 * checkAllActive, unless it is changed and keepChangedRows holds.
	 */
	protected boolean showOnlyActive = false;

	/** a child changed and not yet saved stays shown while only the active rows are shown */
	protected boolean keepChangedRows = true;

	/**
	 * Whether the child is active.
	 */
	protected abstract boolean checkAllActive(Object obj);

	public boolean isRowActive(int row) {
		Object obj = this.getObjectAt(row);
		// A row outside the shown range is reported inactive rather than failing.
		return obj != null && this.checkAllActive(obj);
	}

	public boolean isShowOnlyActive() {
		return this.showOnlyActive;
	}

	/**
	 * Shows only the active rows (true) or all rows; changed rows stay shown.
	 */
	public void setShowOnlyActive(boolean showOnlyActive) {
		this.setShowOnlyActive(showOnlyActive, true);
	}

	/**
	 * @param keepChangedRows whether children changed and not yet saved stay shown when inactive
	 */
	public void setShowOnlyActive(boolean showOnlyActive, boolean keepChangedRows) {
		this.showOnlyActive = showOnlyActive;
		this.keepChangedRows = keepChangedRows;
		this.updateVisibleRows();
	}

	/**
	 * Works out the rows shown from objectList (deleted children are never shown).
	 */
	public void updateVisibleRows() {
		// The whole objectList is walked on every rebuild, so the cost grows with the number of
		// hidden children as well.
		this.visibleIndexes = new ArrayList();
		int index = 0;
		for (Iterator it = this.objectList.iterator(); it.hasNext(); index++) {
			Object obj = it.next();
			// Objects that are not IPOChild get a blank flag, so they never count as deleted or
			// changed. While showOnlyActive is set, they are shown only if they pass the active
			// test.
			char flag = obj instanceof IPOChild ? ((IPOChild) obj).getDbFlag() : ' ';
			if (flag == 'D') {
				continue;
			}
			boolean changed = flag == 'I' || flag == 'U';
			// Example: with showOnlyActive and keepChangedRows both true, an inactive child
			// flagged 'U' is shown, an inactive unflagged child is hidden, and an active child is
			// shown whatever its flag.
			if (!this.showOnlyActive || this.checkAllActive(obj) || (this.keepChangedRows && changed)) {
				this.visibleIndexes.add(Integer.valueOf(index));
			}
		}
		// A full data change is fired because rows may appear or vanish anywhere in the list.
		this.fireTableDataChanged();
	}

	// ********** rows **********

	@Override
	public int getRowCount() {
		return this.visibleIndexes.size();
	}

	@Override
	public Object getObjectAt(int row) {
		if (row < 0 || row >= this.visibleIndexes.size()) {
			return null;
		}
		// Example: with visibleIndexes [0, 3, 4], view row 2 reads objectList.get(4).
		return this.objectList.get(((Integer) this.visibleIndexes.get(row)).intValue());
	}

	@Override
	public int getIndexOf(long id) {
		// Only shown rows are searched, so the ID of a hidden child gives -1.
		for (int row = 0; row < this.getRowCount(); row++) {
			if (this.getRowID(row) == id) {
				return row;
			}
		}
		return -1;
	}

	@Override
	public int getIndexOf(Object obj) {
		for (int row = 0; row < this.getRowCount(); row++) {
			if (this.getObjectAt(row).equals(obj)) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * All children: shown, hidden and deleted.
	 */
	@Override
	public ArrayList getDataArray() {
		return this.objectList;
	}

	@Override
	public void setDataArray(ArrayList data) {
		// The caller's list is copied, so later adds and removes here do not change it. The edit
		// marker is reset before the view is rebuilt.
		this.objectList = data == null ? new ArrayList() : new ArrayList(data);
		this.isAnythingEdited = false;
		this.updateVisibleRows();
	}

	@Override
	public void addObject(Object obj) {
		// The constraint check runs before any flag or list change, so a
		// TableModelConstraintException leaves the child and objectList untouched.
		this.checkConstraintsOk(obj, -1);
		if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() != 'U') {
			((IPOChild) obj).setDbFlag('I');
		}
		this.objectList.add(obj);
		this.isAnythingEdited = true;
		// A child flagged 'U' keeps that flag; any other flag, 'D' included, becomes 'I'.
		this.updateVisibleRows();
	}

	@Override
	public void updateObject(int row, Object obj, boolean fire) {
		this.checkConstraintsOk(obj, row);
		// A child flagged 'I' keeps that flag so it is still saved as new; every other child
		// becomes 'U'.
		if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() != 'I') {
			((IPOChild) obj).setDbFlag('U');
		}
		// The object replaces the child behind the view row. Visible rows are not recomputed, so a
		// child that turns inactive stays shown until updateVisibleRows runs.
		this.objectList.set(((Integer) this.visibleIndexes.get(row)).intValue(), obj);
		this.isAnythingEdited = true;
		if (fire) {
			this.fireTableRowsUpdated(row, row);
		}
	}

	@Override
	public void removeRow(int row) {
		Object obj = this.getObjectAt(row);
		if (obj == null) {
			return;
		}
		// a child never saved simply goes; a saved one is deleted with the parent
		if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() != 'I') {
			((IPOChild) obj).setDbFlag('D');
		} else {
			// The removal uses the objectList index looked up through the current visibleIndexes,
			// which is why it happens before updateVisibleRows renumbers the view.
			this.objectList.remove(((Integer) this.visibleIndexes.get(row)).intValue());
		}
		this.isAnythingEdited = true;
		this.updateVisibleRows();
	}

	@Override
	public void removeAllRows() {
		// All children are dropped, deleted ones included, so getDataArray then returns nothing.
		// isAnythingEdited keeps its value.
		this.objectList = new ArrayList();
		this.updateVisibleRows();
	}

	@Override
	protected void checkConstraintsOk(Object po, int withoutRow) throws TableModelConstraintException {
		// Constraints see only the shown rows, and withoutRow is a view row, the same numbering
		// that updateObject receives.
		ArrayList shown = new ArrayList();
		for (int row = 0; row < this.getRowCount(); row++) {
			shown.add(this.getObjectAt(row));
		}
		for (Iterator it = this.constraints.iterator(); it.hasNext();) {
			((TableModelConstraint) it.next()).checkConstraint(po, shown, withoutRow);
		}
	}
}
