/*
 * Splits incoming children by database flag: children flagged 'D' go to deletedObjects, and the
 * rest become the table rows held by the base class. getDataArray joins the two lists again, so
 * one save can insert, update and delete. addObject, updateObject and removeRow check the
 * registered constraints and set flags before they delegate. synchroniseWithModel makes the rows
 * match a wanted collection, comparing objects with equals.
 */
package obvatia.swing.table;

import obvatia.bl.IPOChild;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Table model for the children of a persistent object. Changes are kept as database flags on the
 * children ('I' new, 'U' changed, 'D' deleted); deleted children leave the rows but stay in the data
 * array so that saving the parent removes them.
 */
public abstract class ABSPOChildTableModel extends ABSPOTableModel {

	/**
	 * Children removed from the rows that are still flagged for deletion; getDataArray appends
	 * them after the rows.
	 */
	protected ArrayList deletedObjects = new ArrayList();

	/**
	 * The TableModelConstraint instances run in the order they were added, and the first one that
	 * throws stops the operation.
	 */
	protected ArrayList constraints = new ArrayList();

	/**
	 * Value of the column for the child.
	 */
	protected abstract Object getValueAtColumn(IPOChild poChild, int col);

	public Object getValueAt(int row, int col) {
		IPOChild poChild = (IPOChild) this.getObjectAt(row);
		if (poChild == null) {
			return null;
		}
		// getValueAtColumn is only called with a real child; a row out of range gives null without
		// calling it.
		return this.getValueAtColumn(poChild, col);
	}

	/**
	 * The shown children followed by the deleted ones.
	 */
	@Override
	public ArrayList getDataArray() {
		// A new list is built on each call, so changing the result does not change the rows.
		ArrayList all = new ArrayList(this.dataArray);
		all.addAll(this.deletedObjects);
		return all;
	}

	@Override
	public void setDataArray(ArrayList data) {
		ArrayList shown = new ArrayList();
		// The previous deleted list is replaced, so deletions not saved before a reload are
		// forgotten.
		this.deletedObjects = new ArrayList();
		if (data != null) {
			for (Iterator it = data.iterator(); it.hasNext();) {
				Object obj = it.next();
				if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() == 'D') {
					this.deletedObjects.add(obj);
				} else {
					shown.add(obj);
				}
			}
		}
		super.setDataArray(shown);
	}

	public void addTableModelConstraint(TableModelConstraint constraint) {
		this.constraints.add(constraint);
	}

	/**
	 * Checks every constraint of the model for the object against the rows (without the row given, -1 for none).
	 */
	protected void checkConstraintsOk(Object po, int withoutRow) throws TableModelConstraintException {
		for (Iterator it = this.constraints.iterator(); it.hasNext();) {
			((TableModelConstraint) it.next()).checkConstraint(po, this.dataArray, withoutRow);
		}
	}

	@Override
	public void addObject(Object obj) {
		// A failed constraint throws before the flag or the rows change.
		this.checkConstraintsOk(obj, -1);
		if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() != 'U') {
			((IPOChild) obj).setDbFlag('I');
		}
		super.addObject(obj);
	}

	@Override
	public void updateObject(int row, Object obj, boolean fire) {
		this.checkConstraintsOk(obj, row);
		// A child flagged 'I' keeps that flag so it is still saved as new.
		if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() != 'I') {
			((IPOChild) obj).setDbFlag('U');
		}
		super.updateObject(row, obj, fire);
	}

	@Override
	public void removeRow(int row) {
		// A non-IPOChild object, like a child flagged 'I', simply leaves the rows without being
		// tracked.
		Object obj = this.getObjectAt(row);
		// a child never saved simply goes; a saved one is deleted with the parent
		if (obj instanceof IPOChild && ((IPOChild) obj).getDbFlag() != 'I') {
			((IPOChild) obj).setDbFlag('D');
			this.deletedObjects.add(obj);
		}
		super.removeRow(row);
	}

	@Override
	public void removeAllRows() {
		// Pending deletions are forgotten along with the rows.
		this.deletedObjects = new ArrayList();
		super.removeAllRows();
	}

	/**
	 * Makes the rows equal to the objects given: children no longer there are deleted, new ones are
	 * inserted (after the constraints are checked).
	 */
	public void synchroniseWithModel(Collection objects) throws TableModelConstraintException {
		ArrayList wanted = objects == null ? new ArrayList() : new ArrayList(objects);
		// Rows are walked from the end so that removing one does not shift the indexes still to
		// visit. Example: with rows [a, b, c] and wanted [a], c is removed at index 2 and then b
		// at index 1.
		for (int row = this.dataArray.size() - 1; row >= 0; row--) {
			if (!wanted.contains(this.dataArray.get(row))) {
				this.removeRow(row);
			}
		}
		for (Iterator it = wanted.iterator(); it.hasNext();) {
			Object obj = it.next();
			if (!this.dataArray.contains(obj)) {
				// A child deleted earlier and wanted again is taken back from deletedObjects and
				// flagged 'U', so it is saved as an update rather than an insert. Anything else
				// goes through addObject.
				if (this.deletedObjects.remove(obj) && obj instanceof IPOChild) {
					this.checkConstraintsOk(obj, -1);
					((IPOChild) obj).setDbFlag('U');
					// Added to dataArray directly, bypassing addObject, so its flag is not reset
					// to 'I'.
					this.dataArray.add(obj);
					this.fireTableDataChanged();
				} else {
					this.addObject(obj);
				}
			}
		}
	}
}
