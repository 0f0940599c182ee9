package obvatia.bl.garment;

import java.io.Serializable;

/**
 * Extended Wearer Search, a persistent object of the garment area.
 */
public class ExtendedWearerSearch implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean changeAllowed;
	private long noOfWorkOrdersPerWearer;
	private long wearerID;

	public void setChangeAllowed(boolean changeAllowed) {
		this.changeAllowed = changeAllowed;
	}

	public void setNoOfWorkOrdersPerWearer(long noOfWorkOrdersPerWearer) {
		this.noOfWorkOrdersPerWearer = noOfWorkOrdersPerWearer;
	}

	public long getWearerID() {
		return wearerID;
	}

}
