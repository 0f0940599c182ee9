/*
 * Joins one pack contents line to one unique item; both references are stored and returned as
 * given, and nothing here stops several records from pointing to the same contents line.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

public class UniqueORPackUniqueContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private UniqueORPackContents uniqueORPackContents;
	private UniqueItem uniqueItem;

	public UniqueORPackUniqueContents() {
		super();
	}

	public UniqueORPackUniqueContents(long id) {
		this();
		setID(id);
	}

	public UniqueORPackContents getUniqueORPackContents() {
		return uniqueORPackContents;
	}

	public void setUniqueORPackContents(UniqueORPackContents uniqueORPackContents) {
		this.uniqueORPackContents = uniqueORPackContents;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
