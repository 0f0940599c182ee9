/*
 * One query per row index; implementers decide what makes a row active.
 */
package obvatia.swing.table;

/**
 * Table model whose rows may be inactive (shown greyed).
 */
public interface IABSActiveRowTableModel {

	public boolean isRowActive(int row);
}
