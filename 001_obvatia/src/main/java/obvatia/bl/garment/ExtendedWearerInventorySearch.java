package obvatia.bl.garment;

import java.io.Serializable;

/**
 * Extended Wearer Inventory Search, a persistent object of the garment area.
 */
public class ExtendedWearerInventorySearch implements Serializable {

	private static final long serialVersionUID = 1L;

	private ExtendedWearerSearch extendedWearerSearch;

	public void setExtendedWearerSearch(ExtendedWearerSearch extendedWearerSearch) {
		this.extendedWearerSearch = extendedWearerSearch;
	}

}
