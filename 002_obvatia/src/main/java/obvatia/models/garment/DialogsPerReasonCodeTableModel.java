/*
 * Maps each ReasonCodeDialogs link to a five-entry row list when rows are populated or added. The
 * table columns read a reordered view of that list through ROW_INDEX, and setValueAt writes
 * through the same mapping, so an edit of the selectable column lands at list position 3. Objects
 * that are not ReasonCodeDialogs are stored as they are, so they must already be such lists for
 * the getters to work.
 */
package obvatia.models.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.garment.ReasonCodeDialogs;
import obvatia.swing.table.ABSEditableTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Grid of the dialogs linked to a reason code. Each ReasonCodeDialogs becomes a row list:
 * 0 link ID, 1 dialog ID, 2 dialog code, 3 selectable flag, 4 dialog description.
 * Columns: 0 code, 1 selectable (the only editable one), 2 description, 3 dialog ID.
 */
public class DialogsPerReasonCodeTableModel extends ABSEditableTableModel {

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ReasonCode_Res");

	/** position in the row list of each column */
	private static final int[] ROW_INDEX = { 2, 3, 4, 1 };

	public DialogsPerReasonCodeTableModel() {
		super();
	}

	@Override
	public void populate(Collection objects) {
		ArrayList rows = new ArrayList();
		if (objects != null) {
			for (Iterator it = objects.iterator(); it.hasNext();) {
				Object obj = it.next();
				rows.add(obj instanceof ReasonCodeDialogs ? this.mapObjectToRow((ReasonCodeDialogs) obj) : obj);
			}
		}
		this.setDataArray(rows);
	}

	@Override
	public void addObject(Object obj) {
		super.addObject(obj instanceof ReasonCodeDialogs ? this.mapObjectToRow((ReasonCodeDialogs) obj) : obj);
	}

	private ArrayList mapObjectToRow(ReasonCodeDialogs rcd) {
		ArrayList row = new ArrayList();
		Dialogs d = rcd.getDialogs();
		DescriptionObject desc = d == null ? null : d.getFirstDescription();
		row.add(Long.valueOf(rcd.getID()));
		// A link without a dialog gets 0 as its dialog ID, and null as its code and description.
		row.add(Long.valueOf(d == null ? 0 : d.getID()));
		row.add(d == null ? null : d.getCode());
		row.add(Boolean.valueOf(rcd.isSelectable()));
		row.add(desc == null ? null : desc.getDescription());
		return row;
	}

	@Override
	public long getRowID(int row) {
		ArrayList values = (ArrayList) this.getObjectAt(row);
		// Reads position 0, the link ID, and gives 0 for a missing row.
		return values == null ? 0 : ((Long) values.get(0)).longValue();
	}

	@Override
	public int getColumnCount() {
		return 4;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return res.getString("lblCode_Text");
		case 1:
			return res.getString("lblSelectable_Text");
		case 2:
			return res.getString("lblDescription_Text");
		case 3:
			return res.getString("Dialogs");
		default:
			return null;
		}
	}

	@Override
	public Class getColumnClass(int column) {
		switch (column) {
		case 1:
			return Boolean.class;
		case 3:
			return Long.class;
		default:
			return String.class;
		}
	}

	@Override
	public String getColumnProperty(int column) {
		return null;
	}

	@Override
	public boolean isColumnSuposeToShow(int column) {
		return true;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return super.getValueAt(row, ROW_INDEX[column]);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		super.setValueAt(value, row, ROW_INDEX[column]);
	}
}
