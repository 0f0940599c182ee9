/*
 * Holds one inventory category as a plain data bean: a code, a raw product list, an int for
 * invoicing use, the owning customer and an int invoice-to value, each read and written only
 * through its own getter and setter with no checks. The id constructor runs the no-argument one
 * first, then sets the id through the inherited setID.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.Customer;

import obvatia.bl.PersistentObjectDesc;

public class InventoryCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public InventoryCategory() {
		super();
	}

	public InventoryCategory(long id) {
		this();
		setID(id);
	}

	/** Per invoicing option, whether another category of the customer uses it already (set for the screens). */
	public Boolean[] usedForOptionSelected;
	private String categoryCode;
	/**
	 * Raw ArrayList with no element type; the getter returns the same list the setter stored, so
	 * every caller shares and can change it.
	 */
	private java.util.ArrayList allProducts;
	private int useForInvoicing;
	private Customer customer;
	private int clientCategoryInventoryInvoiceTo;

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public java.util.ArrayList getAllProducts() {
		return allProducts;
	}

	public void setAllProducts(java.util.ArrayList allProducts) {
		this.allProducts = allProducts;
	}

	public int getUseForInvoicing() {
		return useForInvoicing;
	}

	public void setUseForInvoicing(int useForInvoicing) {
		this.useForInvoicing = useForInvoicing;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getClientCategoryInventoryInvoiceTo() {
		return clientCategoryInventoryInvoiceTo;
	}

	public void setClientCategoryInventoryInvoiceTo(int clientCategoryInventoryInvoiceTo) {
		this.clientCategoryInventoryInvoiceTo = clientCategoryInventoryInvoiceTo;
	}

	public Customer getCustomer() {
		return customer;
	}

}
