/*
 * Holds one row of the extended wearer search: a wearer employment, the wearer id taken from it,
 * and two values set from outside, whether changes are allowed and the number of work orders per
 * wearer. fillFromWearerEmployment must run before getWearerID returns a wearer. The static
 * getSelectionCriteriaFieldName maps a numeric search field option to its criteria field name.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import obvatia.bl.customer.Language;

/**
 * Extended Wearer Search, a persistent object of the garment area.
 */
public class ExtendedWearerSearch implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean changeAllowed;
	private long noOfWorkOrdersPerWearer;
	/**
	 * -1 when the employment has no wearer; 0 until fillFromWearerEmployment runs.
	 */
	private long wearerID;
	private WearerEmployment wearerEmployment;
	private Language language;

	public void setChangeAllowed(boolean changeAllowed) {
		this.changeAllowed = changeAllowed;
	}

	public void setNoOfWorkOrdersPerWearer(long noOfWorkOrdersPerWearer) {
		this.noOfWorkOrdersPerWearer = noOfWorkOrdersPerWearer;
	}

	public long getWearerID() {
		return wearerID;
	}

	public boolean isChangeAllowed() {
		return changeAllowed;
	}

	public long getNoOfWorkOrdersPerWearer() {
		return noOfWorkOrdersPerWearer;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	/**
	 * Takes the row of the search from the employment, with its wearer (descriptions in the
	 * language given).
	 */
	public void fillFromWearerEmployment(WearerEmployment wearerEmployment, Language language) {
		this.wearerEmployment = wearerEmployment;
		this.language = language;
		// The employment itself must not be null; only its wearer may be missing.
		this.wearerID = (wearerEmployment.getWearer() != null) ? wearerEmployment.getWearer().getID() : -1;
	}

	/**
	 * The criteria field (of the extended search naming space of the wearer employment delegate)
	 * that a search field option of the extended wearer search selects on; 2 is the wearer
	 * number, 9 the date active. Null for an unknown option.
	 */
	public static String getSelectionCriteriaFieldName(int searchField) {
		// Options 1 to 13 map one to one, e.g. 7 gives EXTSRCH_COSTCENTRE and 13 gives
		// EXTSRCH_SEX. Zero, negative values and 14 upwards fall to default and give null, which
		// callers must check.
		switch (searchField) {
		case 1:
			return "EXTSRCH_SEARCHNAME";
		case 2:
			return "EXTSRCH_WEARERNUMBER";
		case 3:
			return "EXTSRCH_WEARERFULLNAME";
		case 4:
			return "EXTSRCH_ADMINNUMBER";
		case 5:
			return "EXTSRCH_CONSPOINTCODE";
		case 6:
			return "EXTSRCH_CONSPOINTDESC";
		case 7:
			return "EXTSRCH_COSTCENTRE";
		case 8:
			return "EXTSRCH_FUNCTIONCODE";
		case 9:
			return "EXTSRCH_DATEACTIVE";
		case 10:
			return "EXTSRCH_FUNCTIONDESC";
		case 11:
			return "EXTSRCH_LOCKER";
		case 12:
			return "EXTSRCH_BANK";
		case 13:
			return "EXTSRCH_SEX";
		default:
			return null;
		}
	}
}
