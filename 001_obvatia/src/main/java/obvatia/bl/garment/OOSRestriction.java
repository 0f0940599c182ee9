/*
 * Describes one out-of-stock restriction with two texts, a factory description and an optional
 * override, and picks which one to show when the description is read.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObjectDesc;

/**
 * OOSRestriction, a persistent object of the garment area.
 */
public class OOSRestriction extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String factoryDescription;
	private String description;

	public OOSRestriction() {
		super();
	}

	public OOSRestriction(long id) {
		super(id);
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	/** The description set on this restriction (else its factory description). */
	public String getDescription() {
		// An empty string counts as set and wins over the factory text, because only null falls
		// back; clearing the override means setting it to null.
		return description != null ? description : factoryDescription;
	}

}
