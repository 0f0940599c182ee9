/*
 * Persistent record holding one AggSupplierProductSize reference, which is null until set and
 * returned as stored.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProdSizeAggSupplProdSize extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private AggSupplierProductSize aggSupplierProductSize;

	public ProdSizeAggSupplProdSize()
	{
		super();
	}

	public ProdSizeAggSupplProdSize(long id)
	{
		super(id);
	}

	public AggSupplierProductSize getAggSupplierProductSize()
	{
		return aggSupplierProductSize;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize)
	{
		this.aggSupplierProductSize = aggSupplierProductSize;
	}
}
