/*
 * Answers per cell, not per column, which class that cell's value has.
 */
package obvatia.swing.table;

/**
 * Table model whose cells of one column may hold values of different classes.
 */
public interface IABSDynTableModel {

	public Class getCellClass(int row, int column);
}
