/*
 * A single hook with no arguments or result, called on the master table.
 */
package obvatia.swing;

/**
 * The master table of a master/detail screen; it is told before its table sorts its rows.
 */
public interface IMasterTable {

	public void actionBeforeSort();
}
