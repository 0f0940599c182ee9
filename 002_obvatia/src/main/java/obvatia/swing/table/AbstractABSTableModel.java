/*
 * Supplies the two column headers of a code-and-description table from the CodeMLDescription_Res
 * bundle; everything else comes from ABSCodeMLDescriptionTableModel.
 */
package obvatia.swing.table;

import obvatia.util.ABSResourceBundle;

/**
 * Base of the table models made in place (as an anonymous subclass) for rows shown by their code and
 * their description in the user's language, with the column names of the code and description columns.
 */
public abstract class AbstractABSTableModel extends ABSCodeMLDescriptionTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CodeMLDescription_Res");

	public String getColumnName(int column) {
		// Column 0 is the code and column 1 the description; any other index gets null.
		switch (column) {
		case 0:
			return res.getString("lblCode");
		case 1:
			return res.getString("lblDescription");
		default:
			return null;
		}
	}
}
