/*
 * Turns a grid's SelectionCriteria into ROWNUM-paged SQL text. The visible-column flags, merged
 * over groups of duplicate grid columns, decide which names from
 * IDynamicSqlHelper.getDBColumnNameByIndex join the select list. The signed sort indexes become
 * the order by, and a count select or a row load changes the outer shape. The overrides are
 * thread-local and are read back through the helper on the calling thread, so they must be set on
 * that thread before prepareDynamicSql runs; they stay in place until they are set again.
 */
package obvatia.dal;

import obvatia.util.SelectionCriteria;

import java.util.List;


/**
 * Builds the SQL of the grids that load their rows page by page: the fixed columns, the extra
 * columns that the visible grid columns need, the sort order the user chose and the row range.
 * Overrides set for one query hold for the calling thread only, since the delegates are shared.
 */
public class PersistenceDelegateHelper
{
	/**
	 * One field for all threads, unlike the overrides: the constructor sets it and every
	 * setAdditionalColumnsByRowNumOverride call replaces it.
	 */
	private Class<?> callerClass;

	/**
	 * Per thread. Each row lists Number grid column indexes and ends with the SQL column text that
	 * the select list gets when one of those indexes is visible or sorted by.
	 */
	private final ThreadLocal<Object[][]> additionalColumnsOverride = new ThreadLocal<Object[][]>();
	/**
	 * Per thread. Groups of grid column indexes that show the same table column; a group is
	 * visible as a whole when any of its members is.
	 */
	private final ThreadLocal<int[][]> duplicateColumnsOverride = new ThreadLocal<int[][]>();

	public PersistenceDelegateHelper(Class<?> callerClass)
	{
		this.callerClass = callerClass;
	}

	public Class<?> getCallerClass()
	{
		return callerClass;
	}

	public void setAdditionalColumnsByRowNumOverride(Object[][] additionalColumns, Class<?> callerClass)
	{
		this.callerClass = callerClass;
		additionalColumnsOverride.set(additionalColumns);
	}

	public Object[][] getAdditionalColumnsByRowNumOverride()
	{
		return additionalColumnsOverride.get();
	}

	public void setDuplicateColumnsByRowNumOverride(int[][] duplicateColumns)
	{
		duplicateColumnsOverride.set(duplicateColumns);
	}

	public int[][] getDuplicateColumnsByRowNumOverride()
	{
		return duplicateColumnsOverride.get();
	}

	/**
	 * Flags of the grid columns 0..nrCols-1 that are visible. No visible-column list means every
	 * column is visible; a column that shows the same table column as a visible one is visible too.
	 */
	public boolean[] getVisibleColumns(SelectionCriteria sc, int nrCols)
	{
		return getVisibleColumns(sc, nrCols, getDuplicateColumnsByRowNumOverride());
	}

	public static boolean[] getVisibleColumns(SelectionCriteria sc, int nrCols, int[][] duplicateColumns)
	{
		boolean[] columns = new boolean[nrCols];
		List<Integer> visible = (sc == null) ? null : sc.getVisibleColumns();
		// A null or empty list counts as all visible, so a null sc flags every column.
		boolean all = (visible == null || visible.isEmpty());
		for (int i = 0; i < nrCols; i++)
			columns[i] = all || visible.contains(i);
		if (duplicateColumns != null)
		{
			// Example: group {2, 5}, visible [5], nrCols 6: any becomes true from column 5, so
			// column 2 is set too. Members at nrCols or above are ignored.
			for (int[] pair : duplicateColumns)
			{
				boolean any = false;
				for (int c : pair)
					any |= (c < nrCols && columns[c]);
				for (int c : pair)
					if (c < nrCols)
						columns[c] = any;
			}
		}
		return columns;
	}

	/**
	 * The visible columns as the comma separated list the grids send ("" when all are visible).
	 */
	public static String getVisibleColumns(SelectionCriteria sc)
	{
		List<Integer> visible = (sc == null) ? null : sc.getVisibleColumns();
		// An empty list also yields "" because the loop appends nothing. Example: [0, 3, 7] gives
		// "0,3,7".
		if (visible == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (Integer i : visible)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append(i);
		}
		return sb.toString();
	}

	/**
	 * Flags of the grid columns 0..nrCols-1 that the rows are sorted by.
	 */
	public static boolean[] getOrderedColumns(SelectionCriteria sc, int nrCols)
	{
		boolean[] columns = new boolean[nrCols];
		for (int c : getOrderedColumnIndexes(sc))
		{
			// Goes back from a signed 1-based index to a 0-based one: -3 and 3 both flag column 2.
			// Indexes outside 0..nrCols-1 are dropped.
			int idx = Math.abs(c) - 1;
			if (idx >= 0 && idx < nrCols)
				columns[idx] = true;
		}
		return columns;
	}

	/**
	 * The sort order as signed 1-based grid column indexes (negative: descending), from the
	 * criteria's ordered columns: a column number n >= 0 sorts ascending, -(n + 1) descending.
	 */
	private static int[] getOrderedColumnIndexes(SelectionCriteria sc)
	{
		List<Integer> ordered = (sc == null) ? null : sc.getOrderedColumns();
		if (ordered == null)
			return new int[0];
		int[] r = new int[ordered.size()];
		for (int k = 0; k < r.length; k++)
		{
			int v = ordered.get(k);
			// The shift is needed because 0 has no sign: criteria [0, -3] become [1, -3], that is
			// column 0 ascending and column 2 descending.
			r[k] = (v >= 0) ? v + 1 : v;
		}
		return r;
	}

	/**
	 * Flags of the rows of additionalColumns whose table column is needed because one of their
	 * grid columns is visible or sorted by.
	 */
	public static boolean[] getVisibleAdditionalColumns(SelectionCriteria sc, Object[][] additionalColumns)
	{
		if (additionalColumns == null)
			return new boolean[0];
		boolean[] result = new boolean[additionalColumns.length];
		List<Integer> visible = (sc == null) ? null : sc.getVisibleColumns();
		boolean all = (visible == null || visible.isEmpty());
		int[] ordered = getOrderedColumnIndexes(sc);
		for (int r = 0; r < additionalColumns.length; r++)
		{
			Object[] row = additionalColumns[r];
			// The last entry is the SQL text, not an index, so it is skipped. A row holding only
			// that entry never becomes needed, even when all columns are visible.
			for (int k = 0; k < row.length - 1; k++)
			{
				int col = ((Number) row[k]).intValue();
				if (all || visible.contains(col))
					result[r] = true;
				// The sort indexes are signed and 1-based: a row for grid column 4 is needed when
				// ordered holds 5 or -5, even if column 4 is hidden.
				for (int o : ordered)
					if (Math.abs(o) - 1 == col)
						result[r] = true;
			}
		}
		return result;
	}

	public String prepareDynamicSql(SelectionCriteria sc, String sqlFromWhere, String fixedColumns, String idColumn, IDynamicSqlHelper helper)
	{
		return prepareDynamicSql(sc, sqlFromWhere, fixedColumns, idColumn, helper, null, null);
	}

	/**
	 * select [hint] fixed columns, the needed extra columns, the visible grid columns, then sqlFromWhere
	 * (its FROM and WHERE part), sorted by the user's columns and the key, cut to the criteria's row range. For a count
	 * select, the number of distinct keys.
	 */
	public String prepareDynamicSql(SelectionCriteria sc, String sqlFromWhere, String fixedColumns, String idColumn, IDynamicSqlHelper helper,
			String groupBy, String sqlHint)
	{
		// A count select returns before any override is read, and gets no order by and no row
		// range.
		if (PersistenceDelegate.isCountSelect(sc))
			return "select " + ((sqlHint != null) ? sqlHint + " " : "") + "count(distinct " + idColumn + ") " + sqlFromWhere;

		StringBuilder sql = new StringBuilder("select ");
		if (sqlHint != null)
			sql.append(sqlHint).append(" ");
		sql.append(fixedColumns);
		// Read through the helper, not this object, on the calling thread. With no override set,
		// getVisibleAdditionalColumns gives an empty array and no extra column is added.
		Object[][] additional = helper.getAdditionalColumnsByRowNumOverride();
		boolean[] visibleAdditional = getVisibleAdditionalColumns(sc, additional);
		for (int r = 0; r < visibleAdditional.length; r++)
		{
			if (visibleAdditional[r])
				sql.append(", ").append(additional[r][additional[r].length - 1]);
		}
		// every visible grid column in index order, after the fixed and the additional columns: the
		// delegates read them so (a delegate whose fixed columns hold a grid column takes it out of the
		// visible columns or names no column for it); of duplicate grid columns with the same SQL, the first
		List<Integer> shown = (sc == null) ? null : sc.getVisibleColumns();
		int[][] duplicates = helper.getDuplicateColumnsByRowNumOverride();
		// How many grid indexes to scan: 512 when every column is visible, otherwise one past the
		// highest index named by the visible list or a duplicate group. Example: visible [1, 4]
		// with duplicates {{4, 9}} gives 10, and column 9 turns visible through its group.
		int nrCols = (shown == null || shown.isEmpty()) ? 512 : 0;
		if (shown != null)
			for (Integer c : shown)
				nrCols = Math.max(nrCols, c + 1);
		if (duplicates != null)
			for (int[] pair : duplicates)
				for (int c : pair)
					nrCols = Math.max(nrCols, c + 1);
		boolean[] visible = getVisibleColumns(sc, nrCols, duplicates);
		for (int i = 0; i < nrCols; i++)
		{
			String col = visible[i] ? helper.getDBColumnNameByIndex(i) : null;
			// Null or blank names are skipped, and isShownBefore keeps one SQL column from
			// appearing twice. Example: group {2, 5} with both indexes mapped to the same name
			// adds that name only for index 2.
			if (col != null && !col.trim().equals("") && !isShownBefore(i, col, duplicates, visible, helper))
				sql.append(", ").append(col);
		}
		sql.append(" ").append(sqlFromWhere);
		if (groupBy != null)
			sql.append(" group by ").append(groupBy);
		// The key always comes last, so rows that tie on the user's columns keep one fixed order
		// from page to page.
		sql.append(" order by ").append(getOrderBy(sc, helper, idColumn, null));
		// The row range wraps the whole sorted query, so ROWNUM counts rows after sorting.
		return addRowRange(sc, sql.toString());
	}

	/** Whether a visible grid column before index i that duplicates it shows the same SQL col. */
	private static boolean isShownBefore(int i, String col, int[][] duplicates, boolean[] visible, IDynamicSqlHelper helper)
	{
		if (duplicates != null)
			for (int[] pair : duplicates)
				if (java.util.Arrays.stream(pair).anyMatch(c -> c == i))
					for (int c : pair)
						if (c < i && visible[c] && col.equals(helper.getDBColumnNameByIndex(c)))
							return true;
		return false;
	}

	/**
	 * As prepareDynamicSql, but the sorted columns are named by the aliases C<index> given to the
	 * grid columns in the select list, so the order holds for computed columns too.
	 */
	public String prepareDynamicSqlWithOrderByAliases(SelectionCriteria sc, String sqlFromWhere, String fixedColumns, String idColumn,
			String groupBy, String sqlHint, int nrCols, IDynamicSqlHelper helper)
	{
		if (PersistenceDelegate.isCountSelect(sc))
			return "select " + ((sqlHint != null) ? sqlHint + " " : "") + "count(distinct " + idColumn + ") " + sqlFromWhere;

		// Only the given nrCols indexes are scanned, and the additional-column override is not
		// used here.
		boolean[] visible = getVisibleColumns(sc, nrCols, helper.getDuplicateColumnsByRowNumOverride());
		StringBuilder sql = new StringBuilder("select ");
		if (sqlHint != null)
			sql.append(sqlHint).append(" ");
		sql.append(fixedColumns);
		for (int i = 0; i < nrCols; i++)
		{
			if (!visible[i])
				continue;
			String col = helper.getDBColumnNameByIndex(i);
			// Each visible column gets the alias C<index>; for example, index 3 adds ", T.QTY C3".
			// Duplicate grid columns appear once per alias.
			if (col != null && !col.equals(""))
				sql.append(", ").append(col).append(" C").append(i);
		}
		sql.append(" ").append(sqlFromWhere);
		if (groupBy != null)
			sql.append(" group by ").append(groupBy);
		// Passing the flags makes getOrderBy use aliases, so a sort on a hidden column is dropped
		// rather than naming an alias absent from the select list.
		sql.append(" order by ").append(getOrderBy(sc, helper, idColumn, visible));
		return addRowRange(sc, sql.toString());
	}

	/**
	 * Joins each sorted column with asc or desc and a comma, then the key. Example: criteria order
	 * [0, -3], with columns 0 and 2 named NAME and QTY, gives "NAME asc, QTY desc, ID"; with
	 * aliases and both columns visible it gives "C0 asc, C2 desc, ID". With no sort columns the
	 * order is the key alone.
	 */
	private static String getOrderBy(SelectionCriteria sc, IDynamicSqlHelper helper, String idColumn, boolean[] aliased)
	{
		StringBuilder order = new StringBuilder();
		for (int c : getOrderedColumnIndexes(sc))
		{
			int idx = Math.abs(c) - 1;
			String col;
			if (aliased != null)
				col = (idx >= 0 && idx < aliased.length && aliased[idx]) ? "C" + idx : null;
			else
				col = helper.getDBColumnNameByIndex(idx);
			if (col == null || col.equals(""))
				continue;
			order.append(col).append((c < 0) ? " desc" : " asc").append(", ");
		}
		order.append(idColumn);
		return order.toString();
	}

	/**
	 * Rows beginRow..endRow (1-based) of the sorted query, with ROWNUM; the two bounds are bound
	 * by PersistenceDelegate.doBindRowLoadVariables.
	 */
	private static String addRowRange(SelectionCriteria sc, String sql)
	{
		if (!PersistenceDelegate.isRowLoad(sc))
			return sql;
		// ROWNUM is assigned before sorting at each query level, so it is taken on the already
		// sorted inner query. The first placeholder is the upper bound and the second the lower:
		// rows 51..100 bind 100, then 51.
		return "select * from (select ROWLOAD_Q.*, rownum ROWLOAD_RN from (" + sql + ") ROWLOAD_Q where rownum <= ?) where ROWLOAD_RN >= ?";
	}
}
