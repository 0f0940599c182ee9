/*
 * One query per row index, returning the colour to paint behind it.
 */
package obvatia.swing.table;

import java.awt.Color;

/**
 * Table model that gives a row its own background colour.
 */
public interface IABSBackColoredRowTableModel {

	public Color getBackgroundColorForRow(int row);
}
