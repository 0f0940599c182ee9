/*
 * Persistent link between a client category and an inventory category, with an invoiceTo code and
 * a capped amount for that pair. Both links are references held as given. The id constructor runs
 * the no-argument constructor and then setID.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientCategoryInventory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientCategoryInventory() {
		super();
	}

	public ClientCategoryInventory(long id) {
		this();
		setID(id);
	}

	private ClientCategory clientCategory;
	private InventoryCategory inventoryCategory;
	private int invoiceTo;
	/**
	 * A double, so the cap is subject to binary rounding, and it reads 0 until set.
	 */
	private double cappedAmount;

	public InventoryCategory getInventoryCategory() {
		return inventoryCategory;
	}

	public void setInventoryCategory(InventoryCategory inventoryCategory) {
		this.inventoryCategory = inventoryCategory;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

	public double getCappedAmount() {
		return cappedAmount;
	}

	public void setCappedAmount(double cappedAmount) {
		this.cappedAmount = cappedAmount;
	}

	public ClientCategory getClientCategory() {
		return clientCategory;
	}

	public void setClientCategory(ClientCategory clientCategory) {
		this.clientCategory = clientCategory;
	}
}
