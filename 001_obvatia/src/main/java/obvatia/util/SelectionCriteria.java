/*
 * Holds an ordered list of filter conditions plus column numbers and a row range, and lets callers
 * add, find, replace and remove conditions by field. Every field lookup compares names ignoring
 * case. The order of the conditions is kept throughout because values are bound in that order.
 * Criteria can be merged with concatWithSC, compared, and deep-copied through serialization, so
 * any condition value must be Serializable for makeCopy to work.
 */
package obvatia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The filter a screen hands to the server: a list of conditions (field, relational operator,
 * value, boolean operator), the columns the screen shows and orders by, and the range of rows
 * it wants. The persistence delegates turn the conditions into their WHERE clause
 * (PersistenceDelegate.getSQLWhere) and bind the values in the order of the conditions
 * (doBindVariables).
 */
public class SelectionCriteria implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One condition: field relOperator value, joined to the conditions before it by boolOperator. */
	public static class ConditionObject implements Serializable {
		private static final long serialVersionUID = 1L;

		public String field;
		public int relOperator;
		public Object value;
		public int boolOperator;

		public ConditionObject() {
		}

		public ConditionObject(String field, int relOperator, Object value, int boolOperator) {
			this.field = field;
			this.relOperator = relOperator;
			this.value = value;
			this.boolOperator = boolOperator;
		}

		/**
		 * Compares all four fields, with the value compared by its own equals; removeCondition,
		 * compareSelectionCriteria and list equality all depend on this.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof ConditionObject))
				return false;
			ConditionObject co = (ConditionObject) o;
			return relOperator == co.relOperator && boolOperator == co.boolOperator && Objects.equals(field, co.field) && Objects.equals(value, co.value);
		}

		@Override
		public int hashCode() {
			return Objects.hash(field, relOperator, value, boolOperator);
		}

		@Override
		public String toString() {
			return field + " " + relOperator + " " + value + " " + boolOperator;
		}
	}

	/**
	 * The order is significant; getConditions hands out this list itself, so changes a caller
	 * makes to it change the criteria.
	 */
	private ArrayList<ConditionObject> conditions = new ArrayList<ConditionObject>();
	private ArrayList<Integer> visibleColumns = new ArrayList<Integer>();
	private ArrayList<Integer> orderedColumns = new ArrayList<Integer>();
	/**
	 * Both rows start at 0, which by the getter's rule means every row.
	 */
	private long beginRow = 0L;
	private long endRow = 0L;
	/** The name of the selection, shown on the reports printed with it. */
	private String name;

	public SelectionCriteria() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Adds a condition after the others. */
	public void addCondition(String field, int relOperator, Object value, int boolOperator) {
		conditions.add(new ConditionObject(field, relOperator, value, boolOperator));
	}

	/** Adds "field relOperator value" joined with AND. */
	public void addCondition(String field, int relOperator, int value) {
		addCondition(field, relOperator, Integer.valueOf(value), 9);
	}

	/** Adds the condition after the others. */
	public void addCondition(ConditionObject co) {
		conditions.add(co);
	}

	/** Adds a condition after removing every condition on the same field. */
	public void addConditionWithDeletePrevious(String field, int relOperator, Object value, int boolOperator) {
		removeConditionOnField(field);
		addCondition(field, relOperator, value, boolOperator);
	}

	/** Adds "field = value" joined with AND. */
	public void addEqualCondition(String field, Object value) {
		addCondition(field, 1, value, 9);
	}

	/** Removes the condition (the object itself or an equal one); null does nothing. */
	public void removeCondition(ConditionObject co) {
		if (co == null)
			return;
		// Looks for the exact object first, so that when two equal conditions exist the one passed
		// in is removed; for example, passing the second of two "a = 1" conditions removes the
		// second, not the first.
		for (Iterator<ConditionObject> it = conditions.iterator(); it.hasNext();) {
			if (it.next() == co) {
				it.remove();
				return;
			}
		}
		// Reached only when the object itself is not in the list; this removes the first equal
		// condition, or nothing when there is none.
		conditions.remove(co);
	}

	/** Removes the first condition equal to the one given. */
	public void removeCondition(String field, int relOperator, Object value, int boolOperator) {
		// Only the first equal condition goes, so a duplicate stays.
		conditions.remove(new ConditionObject(field, relOperator, value, boolOperator));
	}

	/** Takes the first condition on the field out of the criteria and returns it (null if there is none). */
	public ConditionObject get_removeCondition(String field) {
		ConditionObject co = getConditionForField(field);
		// When the field has no condition, co is null and removeCondition returns at once.
		removeCondition(co);
		return co;
	}

	/** Removes every condition on the field (names compared ignoring case). */
	public void removeConditionOnField(String field) {
		// Removing through the iterator avoids the ConcurrentModificationException that
		// list.remove would cause inside the loop.
		for (Iterator<ConditionObject> it = conditions.iterator(); it.hasNext();) {
			if (sameField(it.next().field, field))
				it.remove();
		}
	}

	private static boolean sameField(String f1, String f2) {
		// A null field name matches only another null name.
		return f1 == null ? f2 == null : f1.equalsIgnoreCase(f2);
	}

	/** The first condition on the field (names compared ignoring case), or null. */
	public ConditionObject getConditionForField(String field) {
		for (ConditionObject co : conditions)
			if (sameField(co.field, field))
				return co;
		return null;
	}

	/** Every condition on the field, in their order. */
	public List<ConditionObject> getConditionsForField(String field) {
		ArrayList<ConditionObject> result = new ArrayList<ConditionObject>();
		for (ConditionObject co : conditions)
			if (sameField(co.field, field))
				result.add(co);
		return result;
	}

	public ArrayList<ConditionObject> getConditions() {
		return conditions;
	}

	public int getNoConditions() {
		return conditions.size();
	}

	public String getField(int index) {
		return conditions.get(index).field;
	}

	public int getRelOperator(int index) {
		return conditions.get(index).relOperator;
	}

	public Object getValue(int index) {
		return conditions.get(index).value;
	}

	/**
	 * The number of values the conditions bind: none for a condition without value (is null,
	 * is not null), one for each element of a list value, one for any other value.
	 */
	public int getNoOfConditionsUsedToBindVariables() {
		// For example, conditions with values null, a three-element list and "x" give 0 + 3 + 1 =
		// 4; an empty list counts 0.
		int n = 0;
		for (ConditionObject co : conditions) {
			if (co.value == null)
				continue;
			if (co.value instanceof Collection)
				n += ((Collection<?>) co.value).size();
			else
				n++;
		}
		return n;
	}

	/** Removes every condition (the columns and the row range stay). */
	public void resetConditions() {
		conditions.clear();
	}

	/**
	 * Adds the conditions of sc after the own ones and returns this criteria; with
	 * replaceExisting a condition of sc first removes the own conditions on its field.
	 */
	public SelectionCriteria concatWithSC(SelectionCriteria sc, boolean replaceExisting) {
		// With sc == this, the loop below would add to the same list it iterates and throw
		// ConcurrentModificationException.
		if (sc == null || sc == this)
			return this;
		// All removals happen before any condition is added, so several conditions of sc on one
		// field are all kept; with two "date" conditions in sc, both end up in the result.
		if (replaceExisting)
			for (ConditionObject co : sc.conditions)
				removeConditionOnField(co.field);
		for (ConditionObject co : sc.conditions)
			conditions.add(new ConditionObject(co.field, co.relOperator, co.value, co.boolOperator));
		return this;
	}

	public SelectionCriteria concatWithSC(SelectionCriteria sc) {
		return concatWithSC(sc, false);
	}

	/** Whether both criteria hold the same conditions in the same order (two nulls are equal). */
	public static boolean compareSelectionCriteria(SelectionCriteria sc1, SelectionCriteria sc2) {
		if (sc1 == null || sc2 == null)
			return sc1 == sc2;
		// Only the conditions are compared; columns, rows and name are ignored, unlike equals.
		return sc1.conditions.equals(sc2.conditions);
	}

	/** A deep copy (values included). */
	public Object makeCopy() {
		// Every field goes through Java serialization, the name included; a value that is not
		// Serializable throws NotSerializableException, which comes back as IllegalStateException.
		// The result has to be cast by the caller.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			oos.close();
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			return ois.readObject();
		}
		catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("SelectionCriteria could not be copied", e);
		}
	}

	/** The numbers of the columns the screen shows. */
	public ArrayList<Integer> getVisibleColumns() {
		return visibleColumns;
	}

	public void setVisibleColumns(ArrayList<Integer> visibleColumns) {
		// A null list is replaced by an empty one so the getter never returns null; a non-null
		// list is kept as given, not copied.
		this.visibleColumns = visibleColumns == null ? new ArrayList<Integer>() : visibleColumns;
	}

	/** The numbers of the columns the screen orders by. */
	public ArrayList<Integer> getOrderedColumns() {
		return orderedColumns;
	}

	public void setOrderedColumns(ArrayList<Integer> orderedColumns) {
		this.orderedColumns = orderedColumns == null ? new ArrayList<Integer>() : orderedColumns;
	}

	/** The first row of the page wanted (0: every row). */
	public long getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(long beginRow) {
		this.beginRow = beginRow;
	}

	/** The last row of the page wanted. */
	public long getEndRow() {
		return endRow;
	}

	public void setEndRow(long endRow) {
		this.endRow = endRow;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SelectionCriteria))
			return false;
		SelectionCriteria sc = (SelectionCriteria) o;
		// The name is not part of equality, and hashCode uses the same fields, so the two stay
		// consistent.
		return conditions.equals(sc.conditions) && visibleColumns.equals(sc.visibleColumns) && orderedColumns.equals(sc.orderedColumns) && beginRow == sc.beginRow && endRow == sc.endRow;
	}

	@Override
	public int hashCode() {
		return Objects.hash(conditions, visibleColumns, orderedColumns, beginRow, endRow);
	}

	@Override
	public String toString() {
		// Only the conditions appear in the text.
		return "SelectionCriteria" + conditions;
	}
}
