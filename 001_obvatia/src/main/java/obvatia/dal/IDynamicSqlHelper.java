/*
 * Maps grid columns to table columns, by index or by property name; the two override arrays let an
 * implementation add table columns or mark grid columns that share one.
 */
package obvatia.dal;

/**
 * What the dynamic SQL of a grid needs from the delegate that runs it: the column of each grid
 * column index (for sorting) and the extra columns that some grid columns need.
 */
public interface IDynamicSqlHelper
{
	public String getDBColumnNameByIndex(int index);

	public String getDBColumnByProperty(String property);

	/**
	 * Rows {grid column index, ..., "table column"}: the table column is selected when one of the
	 * grid columns is visible.
	 */
	public Object[][] getAdditionalColumnsByRowNumOverride();

	/**
	 * Pairs of grid column indexes that show the same table column.
	 */
	public int[][] getDuplicateColumnsByRowNumOverride();
}
