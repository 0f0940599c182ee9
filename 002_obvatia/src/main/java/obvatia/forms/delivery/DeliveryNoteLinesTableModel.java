/*
 * Table model over PackingNoteLine rows. Each column number maps to a resource key for its header
 * and to one value of the line, and only the two delivered quantities can be written back. A write
 * updates the line, marks it for update unless it is still waiting to be inserted, and redraws the
 * row.
 */
package obvatia.forms.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

/**
 * The lines of a delivery note (correction ticket, bag tag screen): article and size, finishing
 * method, the delivered quantity (and the delivered quantity of customer owned goods), which the
 * user may change while the table may be changed, the ordered quantity and the balance.
 */
public class DeliveryNoteLinesTableModel extends ABSPOTableModel {

	public static final int COL_PRODUCTCODE = 0;
	public static final int COL_PRODUCTDESCRIPTION = 1;
	public static final int COL_SIZECODE = 2;
	public static final int COL_SIZEDESCRIPTION = 3;
	public static final int COL_FINISHINGMETHOD = 4;
	public static final int COL_FINISHINGMETHOD_DESC = 5;
	public static final int COL_DELIVEREDAMOUNT = 6;
	public static final int COL_STANDARDAMOUNT = 7;
	public static final int COL_BALANCE = 8;
	public static final int COL_DELIVEREDCOGQTY = 9;

	/**
	 * Header keys in the same order as the COL_ numbers, so COLUMN_KEYS[COL_BALANCE] is the key of
	 * the balance header. The column count is the length of this array.
	 */
	private static final String[] COLUMN_KEYS = {"colProductCode", "colProductDescription", "colSize", "colSizeDescription", "colFinishingMethod",
			"colFinishingMethodDescription", "colDelivered", "colOrdered", "colBalance", "colDeliveredCOG"};

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("CorrectionTicket_Res");

	/** The table showing the lines; its access level decides whether quantities may be changed. */
	private JABSTablePanel tablePanel;

	public DeliveryNoteLinesTableModel(JABSTablePanel tablePanel) {
		this.tablePanel = tablePanel;
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		// Columns 6 to 9 hold quantities; the lower columns hold text.
		return column >= COL_DELIVEREDAMOUNT ? Integer.class : String.class;
	}

	public boolean isCellEditable(int row, int column) {
		// Checked cell by cell, so a change to the table's access level takes effect at once.
		return tablePanel.getAccessLevel() == 0 && (column == COL_DELIVEREDAMOUNT || column == COL_DELIVEREDCOGQTY);
	}

	public void setValueAt(Object value, int row, int column) {
		PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
		// A value that is not a Number, such as null, is ignored and the line stays as it was.
		if (pnl == null || !(value instanceof Number)) {
			return;
		}
		if (column == COL_DELIVEREDAMOUNT) {
			pnl.setDeliveredAmount(((Number) value).intValue());
		} else if (column == COL_DELIVEREDCOGQTY) {
			pnl.setDeliveredCogQty(((Number) value).intValue());
		} else {
			return;
		}
		// A line flagged 'I' keeps that flag, so it is still inserted rather than updated; any
		// other line becomes 'U'.
		if (pnl.getDbFlag() != 'I') {
			pnl.setDbFlag('U');
		}
		// The whole row is redrawn, so the balance column shows the new difference.
		fireTableRowsUpdated(row, row);
	}

	private static String description(obvatia.bl.PersistentObjectDesc po) {
		if (po == null) {
			return null;
		}
		// Uses the description in the current language, falling back to the object's default
		// description when there is none.
		DescriptionObject d = po.getDescription(ABSSettings.getCurrentLanguage());
		return d == null ? po.getDescription() : d.getDescription();
	}

	public Object getValueAt(int row, int column) {
		PackingNoteLine pnl = (PackingNoteLine) getObjectAt(row);
		if (pnl == null) {
			return null;
		}
		switch (column) {
		case COL_PRODUCTCODE:
			return pnl.getProduct() == null ? null : pnl.getProduct().getCode();
		case COL_PRODUCTDESCRIPTION:
			return description(pnl.getProduct());
		case COL_SIZECODE:
			return pnl.getSizeDefinition() == null ? null : pnl.getSizeDefinition().getCode();
		case COL_SIZEDESCRIPTION:
			return description(pnl.getSizeDefinition());
		case COL_FINISHINGMETHOD:
			return pnl.getFinishingMethod() == null ? null : pnl.getFinishingMethod().getCode();
		case COL_FINISHINGMETHOD_DESC:
			return description(pnl.getFinishingMethod());
		case COL_DELIVEREDAMOUNT:
			return Integer.valueOf(pnl.getDeliveredAmount());
		case COL_STANDARDAMOUNT:
			return Integer.valueOf(pnl.getStandardAmount());
		case COL_BALANCE:
			// Delivered minus ordered: 12 delivered against 10 ordered shows 2, and 8 against 10
			// shows -2.
			return Integer.valueOf(pnl.getDeliveredAmount() - pnl.getStandardAmount());
		default:
			// The default branch serves column 9, the delivered quantity of customer owned goods.
			return Integer.valueOf(pnl.getDeliveredCogQty());
		}
	}
}
