/*
 * A persistent cart type with a category number and a maximum volume typed as Object, so callers
 * must cast the volume and get null when it was never set.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class CartType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CartType() {
		super();
	}

	public CartType(long id) {
		this();
		setID(id);
	}

	private Object maxVolume;
	private int category;

	public Object getMaxVolume() {
		return maxVolume;
	}

	public void setMaxVolume(Object maxVolume) {
		this.maxVolume = maxVolume;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

}
