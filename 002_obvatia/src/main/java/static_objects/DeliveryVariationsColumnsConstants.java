package static_objects;

import obvatia.util.ABSResourceBundle;

/**
 * The columns of the grid of the delivery variations (DeliveryVariationsChildTable): a row is a
 * list with one value per column, in this order. Columns that hold IDs and internal values are
 * never shown; product, size, delivery date and quantity are always shown; quantity and reference
 * can be edited, the quantity must be filled.
 */
public class DeliveryVariationsColumnsConstants {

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

	public final int[] MINIMUM_WIDTH = {0, 0, 0, 0, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 0, 40, 40, 40, 40, 40, 40, 40, 40, 40, 0, 40, 40, 0, 40, 0, 0, 40, 40, 40, 0, 0, 40, 0, 0, 0, 0, 0, 40, 40, 40};

	public final int[] PREFERRED_WIDTH = {0, 0, 0, 0, 80, 80, 150, 80, 80, 80, 80, 80, 80, 80, 80, 80, 150, 80, 80, 80, 80, 80, 0, 80, 80, 80, 80, 80, 80, 80, 80, 80, 0, 80, 80, 0, 80, 0, 0, 80, 80, 80, 0, 0, 80, 0, 0, 0, 0, 0, 150, 80, 80};

	public final Class[] CLASS_TYPES = {Long.class, Long.class, Long.class, Long.class, Boolean.class, String.class, String.class, String.class, String.class, java.sql.Date.class, Integer.class, Boolean.class, String.class, String.class, Long.class, Boolean.class, String.class, String.class, String.class, String.class, java.sql.Date.class, Integer.class, Integer.class, Long.class, String.class, String.class, java.sql.Date.class, java.sql.Date.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, Long.class, String.class, Long.class, Boolean.class, Long.class, String.class, String.class, String.class, java.sql.Timestamp.class, Integer.class, Boolean.class, Double.class, Integer.class, Object.class, Boolean.class, Object.class, Integer.class, String.class, String.class, Double.class};

	/** columns that can be edited in the grid: quantity and reference */
	public final int[] EDITABLE_COLUMNS = {10, 13};

	/** first sorted by delivery date, then product and size */
	public final int[] INITIAL_SORT_COLUMNS = {9, 5, 7};

	/** The headers of the columns in the user's language. */
	public String[] getColumnNames() {
		ABSResourceBundle res = ABSResourceBundle.getBundle("DeliveryVariations_Res");
		String[] names = new String[COLUMN_KEYS.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = res.getString(COLUMN_KEYS[i]);
		}
		return names;
	}
}
