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

	/**
	 * Takes the row of the search from the employment, with its wearer (descriptions in the
	 * language given).
	 */
	public void fillFromWearerEmployment(WearerEmployment wearerEmployment, Language language) {
		this.wearerEmployment = wearerEmployment;
		this.language = language;
		this.wearerID = (wearerEmployment.getWearer() != null) ? wearerEmployment.getWearer().getID() : -1;
	}

}
