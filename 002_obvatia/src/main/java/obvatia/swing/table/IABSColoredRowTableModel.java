/*
 * One query per row index, returning the colour for the row's text.
 */
package obvatia.swing.table;

import java.awt.Color;

/**
 * Table model that gives a row its own font colour.
 */
public interface IABSColoredRowTableModel {

	public Color getForegroundColorForRow(int row);
}
