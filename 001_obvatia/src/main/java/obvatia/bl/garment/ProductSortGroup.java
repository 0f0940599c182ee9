/*
 * Holds the code and description of one product sort group as two plain properties.
 */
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

	/**
	 * Declared after the constructors but initialised like any other field: both start as null
	 * until their setters run.
	 */
	private String code;
	private String description;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
