/*
 * Describes the 53-column grid of delivery variations as parallel arrays indexed by column
 * position, and turns server objects into rows in that same order. COLUMN_KEYS fixes both the
 * order and the row length. The instance arrays give, per index, visibility, width, value class,
 * editability and sort order, and toRow fills the cells by the same indices. Adding or moving a
 * column means changing COLUMN_KEYS, every per-column array and toRow together.
 */
package static_objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.util.ABSResourceBundle;

/**
 * The columns of the grid of the delivery variations (DeliveryVariationsChildTable): a row is a
 * list with one value per column, in this order. Columns that hold IDs and internal values are
 * never shown; product, size, delivery date and quantity are always shown; quantity and reference
 * can be edited, the quantity must be filled.
 */
public class DeliveryVariationsColumnsConstants {

	/**
	 * Position in this array is the column index: 0 is the variation's ID, 10 the quantity, 52 the
	 * last column. Each key is also looked up in DeliveryVariations_Res as the column header.
	 */
	private static final String[] COLUMN_KEYS = {
			"colDVID",
			"colDVProductID",
			"colDVSizeID",
			"colDVFinishingMethodID",
			"colDVProcessed",
			"colDVProductCode",
			"colDVProductDescription",
			"colDVSizeCode",
			"colDVFinishingMethodCode",
			"colDVDeliveryDate",
			"colDVAmount",
			"colDVFixedAmount",
			"colDVOrigin",
			"colDVReference",
			"colDVPackingNote",
			"colDVUpdateRentQty",
			"colDVCustomer",
			"colDVDepartment",
			"colDVConsumptionPoint",
			"colDVAddToExisting",
			"colDVEndDate",
			"colDVPackingSequence",
			"colDVSizeSequence",
			"colDVWebOrderNumber",
			"PlantDepartmentCode",
			"colDVOldPlantDepartment",
			"colDVChargeStartDate",
			"colDVSoilCountDate",
			"colDVSoilCountSubType",
			"colDVAvgDeliveredQty",
			"colDVDelOnPN",
			"colDVNetQty",
			"colDVCountSequence",
			"colDVCauseNote",
			"colDVReasonCode",
			"colDVReasonCodeID",
			"colDVPlantOfWorkstation",
			"colDVAdjustmentReasonID",
			"colDVApprovalStatus",
			"colDVAdjustmentReason",
			"colDVUser",
			"colDVTimestamp",
			"colDVOriginalAmount",
			"colDVMultipleLines",
			"colDVPrice",
			"colDVInventoryTrigger",
			"colDVRentQtyAdjustment",
			"colDVAddToExistingPN",
			"colDVProductConversion",
			"colDVProductConversionStatus",
			"PlantDepartmentDescr",
			"scrutinyStatus",
			"lblAmount"};

	/** columns shown whatever the user's column settings */
	public final int[] ALLWAYS_VISIBLE_COLUMNS = {5, 7, 9, 10};

	/** columns never shown (IDs and values the screen uses internally) */
	public final int[] NO_VISIBLE_COLUMNS = {0, 1, 2, 3, 22, 32, 35, 36, 37, 38, 42, 43, 45, 46, 47, 48, 49};

	/** columns that must be filled */
	public final int[] MANDATORY_COLUMNS = {10};

	/**
	 * One minimum width per column, 53 entries in column order, with 0 for most columns that are
	 * never shown.
	 */
	public final int[] MINIMUM_WIDTH = {0, 0, 0, 0, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 0, 40, 40, 40, 40, 40, 40, 40, 40, 40, 0, 40, 40, 0, 40, 0, 0, 40, 40, 40, 0, 0, 40, 0, 0, 0, 0, 0, 40, 40, 40};

	/**
	 * One preferred width per column. The wider entries of 150 go to product description (6),
	 * customer (16) and plant department description (50).
	 */
	public final int[] PREFERRED_WIDTH = {0, 0, 0, 0, 80, 80, 150, 80, 80, 80, 80, 80, 80, 80, 80, 80, 150, 80, 80, 80, 80, 80, 0, 80, 80, 80, 80, 80, 80, 80, 80, 80, 0, 80, 80, 0, 80, 0, 0, 80, 80, 80, 0, 0, 80, 0, 0, 0, 0, 0, 150, 80, 80};

	/**
	 * The value class of each column must match what toRow stores. Examples: 9 holds
	 * java.sql.Date, 10 Integer, 41 Timestamp, and 44 Double for the price.
	 */
	public final Class[] CLASS_TYPES = {Long.class, Long.class, Long.class, Long.class, Boolean.class, String.class, String.class, String.class, String.class, java.sql.Date.class, Integer.class, Boolean.class, String.class, String.class, Long.class, Boolean.class, String.class, String.class, String.class, String.class, java.sql.Date.class, Integer.class, Integer.class, Long.class, String.class, String.class, java.sql.Date.class, java.sql.Date.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Long.class, String.class, Long.class, Boolean.class, Long.class, String.class, String.class, String.class, java.sql.Timestamp.class, Integer.class, Boolean.class, Double.class, Integer.class, Object.class, Boolean.class, Object.class, Integer.class, String.class, String.class, Double.class};

	/** columns that can be edited in the grid: quantity and reference */
	public final int[] EDITABLE_COLUMNS = {10, 13};

	/** first sorted by delivery date, then product and size */
	public final int[] INITIAL_SORT_COLUMNS = {9, 5, 7};

	/** The headers of the columns in the user's language. */
	public String[] getColumnNames() {
		// The bundle is loaded on every call, and the headers come back in column order.
		ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
		String[] names = new String[COLUMN_KEYS.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = res.getString(COLUMN_KEYS[i]);
		}
		return names;
	}

	/**
	 * The rows of the grid for the delivery variations the server returns: one list of column
	 * values a variation, in the order of the columns; rows that already are lists stay as they are.
	 */
	public static ArrayList toRows(Collection variations) {
		// A null collection gives null, not an empty list.
		if (variations == null) {
			return null;
		}
		// The bundle is loaded once and shared by all rows for the origin and scrutiny texts.
		ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
		ArrayList rows = new ArrayList(variations.size());
		for (Iterator it = variations.iterator(); it.hasNext();) {
			Object o = it.next();
			// Items that are not DeliveryVariations pass through unchanged, so the result keeps
			// the input's size and order.
			rows.add(o instanceof DeliveryVariations ? toRow((DeliveryVariations) o, res) : o);
		}
		return rows;
	}

	private static ArrayList toRow(DeliveryVariations dv, ABSResourceBundle res) {
		// Any cell not set below stays null, e.g. without a product, columns 1, 5, 6 and 21 are
		// null.
		Object[] v = new Object[COLUMN_KEYS.length];
		v[0] = Long.valueOf(dv.getID());
		if (dv.getProduct() != null) {
			v[1] = Long.valueOf(dv.getProduct().getID());
			v[5] = dv.getProduct().getCode();
			v[6] = dv.getProduct().getShortDescription();
			v[21] = Integer.valueOf(dv.getProduct().getPackingSequence());
		}
		if (dv.getSizeDefinition() != null) {
			v[2] = Long.valueOf(dv.getSizeDefinition().getID());
			v[7] = dv.getSizeDefinition().getCode();
		}
		if (dv.getFinishingMethod() != null) {
			v[3] = Long.valueOf(dv.getFinishingMethod().getID());
			v[8] = dv.getFinishingMethod().getCode();
		}
		v[4] = Boolean.valueOf(dv.isProcessed());
		v[9] = dv.getDeliveryDate();
		v[10] = Integer.valueOf(dv.getAmount());
		v[11] = Boolean.valueOf(dv.isFixedAmount());
		v[12] = originText(dv, res);
		v[13] = dv.getReference();
		if (dv.getPackingNote() != null) {
			v[14] = Long.valueOf(dv.getPackingNote().getNoteNumber());
		}
		v[15] = Boolean.valueOf(dv.isUpdateRentQty());
		DistributionPoint dp = dv.getDistributionPoint();
		if (dp != null) {
			// Combined cells are number, a space, then the description, with a missing description
			// as "". Department 12 without a description gives "12 ". The customer cell is filled
			// only when the distribution point, its department and that department's customer all
			// exist.
			v[18] = dp.getDistributionPointNumber() + " " + (dp.getDescription() == null ? "" : dp.getDescription());
			if (dp.getDepartment() != null) {
				v[17] = dp.getDepartment().getNumber() + " " + (dp.getDepartment().getDescription() == null ? "" : dp.getDepartment().getDescription());
				if (dp.getDepartment().getCustomer() != null) {
					v[16] = dp.getDepartment().getCustomer().getNumber() + " " + (dp.getDepartment().getCustomer().getName() == null ? "" : dp.getDepartment().getCustomer().getName());
				}
			}
		}
		v[20] = dv.getEndDate();
		if (dv.getPlantDepartment() != null) {
			v[24] = dv.getPlantDepartment().getCode();
		}
		if (dv.getOldPlantDepartment() != null) {
			v[25] = dv.getOldPlantDepartment().getCode();
		}
		v[26] = dv.getChargeStartDate();
		v[27] = dv.getSoilCountDate();
		v[28] = Integer.valueOf(dv.getSoilCountSubType());
		v[29] = Integer.valueOf(dv.getAvgDeliveredQty());
		v[30] = Integer.valueOf(dv.getDelOnPNL());
		// The cast to int drops any fractional part of the net quantity, so 7.9 would become 7.
		v[31] = Integer.valueOf((int) dv.getNetQty());
		v[32] = Integer.valueOf(dv.getCountSequence());
		if (dv.getCauseNote() != null) {
			v[33] = Long.valueOf(dv.getCauseNote().getNoteNumber());
		}
		if (dv.getReasonCode() != null) {
			v[34] = dv.getReasonCode().getCode();
			v[35] = Long.valueOf(dv.getReasonCode().getID());
		}
		v[36] = Boolean.valueOf(dv.getSamePlantAsPlantDepartmentFromWorkstation());
		if (dv.getAdjustmentReason() != null) {
			v[37] = Long.valueOf(dv.getAdjustmentReason().getID());
			v[39] = dv.getAdjustmentReason().getCode();
			v[45] = Integer.valueOf(dv.getAdjustmentReason().getInventoryTrigger());
		}
		// The scrutiny status goes to column 38 as text, and column 51 below gets the same text.
		v[38] = scrutinyText(dv.getScrutinyStatus(), res);
		v[41] = dv.getTimestamp();
		v[42] = Integer.valueOf(dv.getOriginalAmount());
		v[43] = Boolean.valueOf(dv.isMultipleDVLines());
		v[44] = dv.getPrice();
		v[46] = Integer.valueOf(dv.getRqaDTO());
		v[47] = Boolean.valueOf(dv.isAddToExistingPN());
		if (dv.getProductConversionCPL() != null) {
			v[48] = Long.valueOf(dv.getProductConversionCPL().getID());
			if (dv.getProductConversionCPL().getProductConversion() != null) {
				v[49] = Integer.valueOf(dv.getProductConversionCPL().getProductConversion().getStatus());
			}
		}
		if (dv.getPlantDepartment() != null) {
			v[50] = dv.getPlantDepartment().getDescription();
		}
		v[51] = v[38];
		// The row is copied into a list of all 53 cells, in column order.
		ArrayList row = new ArrayList(v.length);
		for (int i = 0; i < v.length; i++) {
			row.add(v[i]);
		}
		return row;
	}

	/** the origin as the screen shows it (and reads it back) */
	private static String originText(DeliveryVariations dv, ABSResourceBundle res) {
		// Codes 1 to 8 map to texts from the bundle; any other code gives "".
		switch (dv.getOrigin()) {
		case 1:
			return res.getString("Soil_Count");
		case 2:
			return res.getString("Stock_Count");
		case 3:
			return res.getString("Manual");
		case 4:
			return res.getString("Packing_Note");
		case 5:
			return res.getString("Delivery_Note");
		case 6:
			return res.getString("Electronic_Order");
		case 7:
			// Origin 7 depends on the soil count subtype: 0 gives "Replacement_abuse" and any
			// other value "Replacement_loss".
			return res.getString(dv.getSoilCountSubType() == 0 ? "Replacement_abuse" : "Replacement_loss");
		case 8:
			return res.getString("Settlement");
		default:
			return "";
		}
	}

	/** the scrutiny status as the screen shows it (10, 11, 21, 30), null for none */
	private static String scrutinyText(int status, ABSResourceBundle res) {
		switch (status) {
		case 10:
			return res.getString("statusNotApplicable");
		case 11:
			return res.getString("statusNotChecked");
		case 21:
			return res.getString("statusNotApproved");
		case 30:
			return res.getString("statusApproved");
		default:
			// Statuses other than 10, 11, 21 and 30 leave the cell empty.
			return null;
		}
	}
}
