/*
 * One query per row and column, returning the colour behind that cell.
 */
package obvatia.swing.table;

import java.awt.Color;

/**
 * Table model that gives a cell its own background colour.
 */
public interface IABSBackColourCellTableModel {

	public Color getBackgroundColorForRowColumn(int row, int column);
}
