/*
 * Maps a source size definition to a destination size definition, together with the id of a
 * destination finishing method, within one product conversion. All values are stored and returned
 * as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

public class ProductConversionSize extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Back reference to the owning conversion; it is set apart from that conversion's size list.
	 */
	private ProductConversion productConversion;
	private SizeDefinition destinationSizeDefinition;
	/**
	 * A plain long id, not a FinishingMethod object. It reads 0 until set, and nothing here looks
	 * the method up or checks that the id exists.
	 */
	private long destinationFinishingMethodID;
	private SizeDefinition sourceSizeDefinition;

	public ProductConversionSize()
	{
	}

	public ProductConversionSize(long id)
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

	public SizeDefinition getDestinationSizeDefinition()
	{
		return destinationSizeDefinition;
	}

	public void setDestinationSizeDefinition(SizeDefinition destinationSizeDefinition)
	{
		this.destinationSizeDefinition = destinationSizeDefinition;
	}

	public long getDestinationFinishingMethodID()
	{
		return destinationFinishingMethodID;
	}

	public void setDestinationFinishingMethodID(long destinationFinishingMethodID)
	{
		this.destinationFinishingMethodID = destinationFinishingMethodID;
	}

	public SizeDefinition getSourceSizeDefinition()
	{
		return sourceSizeDefinition;
	}

	public void setSourceSizeDefinition(SizeDefinition sourceSizeDefinition)
	{
		this.sourceSizeDefinition = sourceSizeDefinition;
	}
}
