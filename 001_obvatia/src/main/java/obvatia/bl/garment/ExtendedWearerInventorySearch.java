/*
 * Holds a search row built from a wearer inventory line, together with the extended wearer search
 * it belongs to and a language. The search is set separately through its setter.
 * fillFromWearerInventory only stores the inventory and the language as given, without copying or
 * deriving anything.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import obvatia.bl.customer.Language;

/**
 * Extended Wearer Inventory Search, a persistent object of the garment area.
 */
public class ExtendedWearerInventorySearch implements Serializable {

	private static final long serialVersionUID = 1L;

	private ExtendedWearerSearch extendedWearerSearch;
	private WearerInventory wearerInventory;
	private Language language;

	public void setExtendedWearerSearch(ExtendedWearerSearch extendedWearerSearch) {
		this.extendedWearerSearch = extendedWearerSearch;
	}

	public ExtendedWearerSearch getExtendedWearerSearch() {
		return extendedWearerSearch;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	/**
	 * Takes the row of the search from the inventory line (descriptions in the language given).
	 */
	public void fillFromWearerInventory(WearerInventory wearerInventory, Language language, boolean flag) {
		this.wearerInventory = wearerInventory;
		this.language = language;
	}

}
