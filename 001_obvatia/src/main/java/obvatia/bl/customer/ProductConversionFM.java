/*
 * Pairs a source finishing method with the destination finishing method it becomes under one
 * product conversion, plus a back reference to that conversion. Values are stored as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;

public class ProductConversionFM extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductConversion productConversion;
	/**
	 * Held as a FinishingMethod object, whereas ProductConversionSize keeps its destination
	 * finishing method only as an id.
	 */
	private FinishingMethod destinationFM;
	private FinishingMethod sourceFM;

	public ProductConversionFM()
	{
	}

	public ProductConversionFM(long id)
	{
		super(id);
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}

	public FinishingMethod getDestinationFM()
	{
		return destinationFM;
	}

	public void setDestinationFM(FinishingMethod destinationFM)
	{
		this.destinationFM = destinationFM;
	}

	public FinishingMethod getSourceFM()
	{
		return sourceFM;
	}

	public void setSourceFM(FinishingMethod sourceFM)
	{
		this.sourceFM = sourceFM;
	}
}
