/*
 * A persistent record with a code, a description and a link back to its supplier; the supplier is
 * held by reference and is read and set through its accessors.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SupplierModel extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private Supplier supplier;

	public SupplierModel()
	{
		super();
	}

	public SupplierModel(long id)
	{
		super(id);
	}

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

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}
}
