package obvatia.forms.garment;

/**
 * Codes of the system settings of the work order screens.
 */
public class Work_Order_Consts {

	/** The number of days a date of a work order may lie in the past. */
	public static final String DAYS_OF_ALLOWED_BACK_DATE = "DAYSOFALLOWEDBACKDATE";
}
