package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Product Sort Group, a persistent object of the garment area.
 */
public class ProductSortGroup extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public ProductSortGroup() {
		super();
	}

	public ProductSortGroup(long id) {
		super(id);
	}

}
