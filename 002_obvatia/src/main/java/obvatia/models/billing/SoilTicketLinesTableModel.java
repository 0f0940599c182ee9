/*
 * Backs an editable grid of SoilLine rows, some of which are SoilCountLine objects with extra
 * counts. getValueAt derives totals and weights from the stored counts through count and
 * totalCounted, which treat NOT_SET as zero. setValueAt writes typed cells back into the line,
 * marks the model edited and flags the line for update. The constructor decides whether columns 12
 * to 14 can be typed in, and the weight and container fields only hold values for the caller.
 */
package obvatia.models.billing;

import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilLine;
import obvatia.dto.DTODouble;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;

import java.util.Iterator;

/**
 * The lines of a soil count or soil ticket: the product (1 to 3, 9), the count typed now (4) and
 * the total counted (5), the abused items typed now (6) and in total (7), the soil weight (8), the
 * other counts, and the difference between the count and the customer's count (16). Per
 * consumption point the rejects, shortages and customer counts (12 to 14) can be typed too.
 * -999 in a count marks a count that is not set.
 */
public class SoilTicketLinesTableModel extends ABSPOTableModel {

	private static final ABSResourceBundle res = ABSResourceBundle.getBundle("SoilCountEntry_Res");

	/**
	 * Marks a count that has not been typed. count turns it into 0 for totals, and column 4 shows
	 * it as an empty cell.
	 */
	public static final int NOT_SET = -999;

	private static final String[] COLUMN_KEYS = {"colProductGroup", "colProductCode", "colSize", "colProductDescription",
			"colCount", "colTotalCounted", "colAbused", "colTotalAbused", "colSoilWeight", "colFinishingMethod",
			"colLightFrame", "colConverted", "colRejected", "colShortage", "colCustomerCount", "colHeavySoil", "colDifference"};

	private static final Class[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class,
			Integer.class, Integer.class, Integer.class, Integer.class, Double.class, String.class,
			Integer.class, Integer.class, Long.class, Long.class, Integer.class, Integer.class, Integer.class};

	/** model columns where rejects, shortages and customer counts are typed; -1 when not typed */
	public int colEditRejected = -1;
	/**
	 * At -1 these never match a real column, so isCellEditable and setValueAt ignore them until
	 * the constructor sets them.
	 */
	public int colEditShortage = -1;
	public int colEditCustomer = -1;

	/** maximum (getNumber) and current (getNumber2) weight of the cleanroom batch; null without batch */
	private DTODouble maxAndCurrentWeight;

	/** the customer container the counted items go into */
	private String customerContainer;

	/**
	 * With true, the rejected, shortage and customer count columns (12, 13, 14) become editable.
	 * With false they stay read-only.
	 */
	public SoilTicketLinesTableModel(boolean forSoilCountPerConsPoint) {
		if (forSoilCountPerConsPoint) {
			colEditRejected = 12;
			colEditShortage = 13;
			colEditCustomer = 14;
		}
	}

	public void setMaxAndCurrentWeight(DTODouble maxAndCurrentWeight) {
		this.maxAndCurrentWeight = maxAndCurrentWeight;
	}

	public DTODouble getMaxAndCurrentWeight() {
		return maxAndCurrentWeight;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	/** The soil weight of the items typed (counted) and not yet processed. */
	public double getWeightForItemsCountedAndNotProcessed() {
		// Sums only the count typed now, not the total counted. For example, lines with counts 4
		// and NOT_SET and a soil weight of 1.5 give 4 × 1.5 = 6.0.
		double weight = 0;
		for (Iterator it = dataArray.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof SoilCountLine) {
				SoilCountLine scl = (SoilCountLine) o;
				// Skips untyped counts and lines without the product link that holds the soil
				// weight, so neither adds weight.
				if (scl.getCounted() != NOT_SET && scl.getPlpc() != null) {
					weight += scl.getCounted() * scl.getPlpc().getSoilWeight();
				}
			}
		}
		return weight;
	}

	/**
	 * Turns NOT_SET into 0 and leaves every other value as it is, including negative values.
	 */
	private static int count(int value) {
		return value == NOT_SET ? 0 : value;
	}

	/**
	 * Adds the keypad, light frame and converted counts. For example, 10, NOT_SET and 2 give 10 +
	 * 0 + 2 = 12.
	 */
	private static int totalCounted(SoilLine sl) {
		return count(sl.getCountKeyPad()) + count(sl.getCountLightFrame()) + count(sl.getCountConverted());
	}

	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	public String getColumnName(int column) {
		return res.getString(COLUMN_KEYS[column]);
	}

	public Class getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	/**
	 * Columns 4 and 6 are editable on every row, even a plain SoilLine. The per-consumption-point
	 * columns are editable only when the constructor set them.
	 */
	public boolean isCellEditable(int row, int column) {
		return column == 4 || column == 6 || column == colEditRejected || column == colEditShortage || column == colEditCustomer;
	}

	public Object getValueAt(int row, int column) {
		SoilLine sl = (SoilLine) getObjectAt(row);
		if (sl == null) {
			return null;
		}
		SoilCountLine scl = sl instanceof SoilCountLine ? (SoilCountLine) sl : null;
		switch (column) {
		case 0:
			return sl.getProduct() == null || sl.getProduct().getProductGroup() == null ? null : sl.getProduct().getProductGroup().getCode();
		case 1:
			return sl.getProduct() == null ? null : sl.getProduct().getCode();
		case 2:
			return sl.getSizeDefinition() == null ? null : sl.getSizeDefinition().getCode();
		case 3:
			return sl.getProduct() == null ? null : sl.getProduct().getDescription();
		case 4:
			// An untyped count shows empty instead of -999.
			return sl.getCounted() == NOT_SET ? null : Integer.valueOf(sl.getCounted());
		case 5:
			return Integer.valueOf(totalCounted(sl));
		case 6:
			// Zero abused items show as an empty cell, which matches setValueAt storing 0 when the
			// cell is cleared.
			return sl.getAbused() == 0 ? null : Integer.valueOf(sl.getAbused());
		case 7:
			return Integer.valueOf(count(sl.getCountAbused()));
		case 8:
			// Total counted times the soil weight of the product link. For example, a total of 12
			// with a soil weight of 0.5 gives 6.0. A plain SoilLine shows no weight.
			return scl == null || scl.getPlpc() == null ? null : Double.valueOf(totalCounted(sl) * scl.getPlpc().getSoilWeight());
		case 9:
			return sl.getFinishingMethod() == null ? null : sl.getFinishingMethod().getDescription();
		case 10:
			return Integer.valueOf(count(sl.getCountLightFrame()));
		case 11:
			return Integer.valueOf(count(sl.getCountConverted()));
		case 12:
			return scl == null ? null : Long.valueOf(scl.getCountRejected());
		case 13:
			return scl == null ? null : Long.valueOf(scl.getCountShortage());
		case 14:
			return scl == null ? null : Integer.valueOf(scl.getCountCustomer());
		case 15:
			return Integer.valueOf(count(sl.getCountHeavySoil()));
		case 16:
			// Count minus the customer's count. For example, a total of 12 against a customer
			// count of 15 gives -3.
			return scl == null ? null : Integer.valueOf(totalCounted(sl) - scl.getCountCustomer());
		default:
			return null;
		}
	}

	public void setValueAt(Object value, int row, int column) {
		// Fires a row update, so the table repaints the row after each typed value.
		setValueAt(value, row, column, true);
	}

	/**
	 * Sets a typed value: the count (4), the abused items (6) or, per consumption point, the
	 * rejects, shortages and customer count; null clears a typed count.
	 */
	public void setValueAt(Object value, int row, int column, boolean fire) {
		SoilLine sl = (SoilLine) getObjectAt(row);
		if (sl == null) {
			return;
		}
		// Any Number is cut to an int, and a value that is not a Number fails the cast. Null
		// becomes 0, except in column 4.
		int v = value == null ? 0 : ((Number) value).intValue();
		if (column == 4) {
			// Clearing the count stores NOT_SET, so the cell shows empty again and the line adds
			// nothing to the totals or to the typed weight.
			sl.setCounted(value == null ? NOT_SET : v);
		} else if (column == 6) {
			sl.setAbused(v);
		} else if (sl instanceof SoilCountLine && column == colEditRejected) {
			((SoilCountLine) sl).setCountRejected(v);
		} else if (sl instanceof SoilCountLine && column == colEditShortage) {
			((SoilCountLine) sl).setCountShortage(v);
		} else if (sl instanceof SoilCountLine && column == colEditCustomer) {
			((SoilCountLine) sl).setCountCustomer(v);
		} else {
			// Other columns are left as they are, and the model is not marked edited.
			return;
		}
		// Set only after a value was actually stored, so read-only columns never mark the model as
		// changed.
		isAnythingEdited = true;
		// a stored line is changed (the server stores only the lines so flagged)
		if (sl.getDbFlag() != 'I') {
			// A line flagged 'I' keeps that flag, so a line that has not been stored yet stays an
			// insert instead of becoming an update.
			sl.setDbFlag('U');
		}
		// With fire false the caller can set several values and refresh the table once.
		if (fire) {
			fireTableRowsUpdated(row, row);
		}
	}
}
