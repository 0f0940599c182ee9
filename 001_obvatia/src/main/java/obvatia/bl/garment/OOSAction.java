/*
 * Holds one out-of-stock action as a persistent object that adds only a free-text description to
 * the id handled by PersistentObject. The constants name the fixed action ids, so callers can
 * compare an action's id against them instead of reading its description.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * OOSAction, a persistent object of the garment area.
 */
public class OOSAction extends PersistentObject {

	private static final long serialVersionUID = 1L;
	private String description;

	/** IDs of the out-of-stock actions (rows of OOSACTION). */
	public static final long ACTION_RESERVE_ITEMS_FROM_STOCKROOM = 1;
	public static final long ACTION_ALLOCATE_ITEMS_FOR_BACKORDERS = 2;
	public static final long ORDER_ITEMS_FOR_STOCK_REPLENISHMENT = 3;
	public static final long ACTION_RECEIVE_ITEMS_ON_STOCK = 4;
	public static final long ACTION_MUI_CHANGE_STOCK_LOCATION = 5;
	public static final long ACTION_MUI_CHANGE_PROD_SIZE_GRADE = 6;


	public OOSAction() {
		super();
	}

	public OOSAction(long id) {
		super(id);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

}
