/*
 * Describable client category with a category code and a list of inventories set from outside. The
 * list is a raw ArrayList held and returned by reference, so edits made through the getter change
 * the category's own list.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObjectDesc;

public class ClientCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public ClientCategory() {
		super();
	}

	public ClientCategory(long id) {
		this();
		setID(id);
	}

	private String categoryCode;

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	private java.util.ArrayList allInventories;

	public java.util.ArrayList getAllInventories() {
		return allInventories;
	}

	public void setAllInventories(java.util.ArrayList allInventories) {
		this.allInventories = allInventories;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

}
