/*
 * Two-column string model over the objects that getObjectAt returns. Column 0 holds a code and
 * column 1 a description.
 */
package obvatia.swing.table;

import obvatia.bl.IPOCodeMLDescription;
import obvatia.bl.PersistentObjectDesc;

import java.lang.reflect.Method;

/**
 * Combo box (and table) model of entities shown by their code and description: column 0 the code (the
 * entity's getCode()), column 1 the description.
 */
public class ABSCodeDescriptionTableModel extends ABSPOTableModel {

	public int getColumnCount() {
		return 2;
	}

	public Class getColumnClass(int column) {
		return String.class;
	}

	public Object getValueAt(int row, int column) {
		Object obj = getObjectAt(row);
		// A row without an object shows empty in both columns.
		if (obj == null) {
			return null;
		}
		return column == 0 ? getCode(obj) : getDescription(obj);
	}

	/**
	 * The description of the entity.
	 */
	protected String getDescription(Object obj) {
		// Objects that are not a PersistentObjectDesc fall back to toString().
		return obj instanceof PersistentObjectDesc ? ((PersistentObjectDesc) obj).getDescription() : obj.toString();
	}

	/**
	 * The code of the entity; null when it has none.
	 */
	protected static String getCode(Object obj) {
		// Other objects are asked through reflection for a public no-argument getCode(). A missing
		// method, or one that throws, gives null. A code that is not a string is turned into text.
		if (obj instanceof IPOCodeMLDescription) {
			return ((IPOCodeMLDescription) obj).getCode();
		}
		try {
			Method m = obj.getClass().getMethod("getCode");
			Object code = m.invoke(obj);
			return code == null ? null : code.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
