/*
 * Pairs a source ProductListPerCustomer line with the destination line that replaces it in one
 * product conversion, and keeps a back reference to the conversion. Nothing checks that the two
 * lines differ or belong to the same customer; values are stored and returned as given.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer sourcePLPC;
	private ProductListPerCustomer destinationPLPC;
	private ProductConversion productConversion;

	public ProductConversionLine()
	{
	}

	public ProductConversionLine(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getSourcePLPC()
	{
		return sourcePLPC;
	}

	public void setSourcePLPC(ProductListPerCustomer sourcePLPC)
	{
		this.sourcePLPC = sourcePLPC;
	}

	public ProductListPerCustomer getDestinationPLPC()
	{
		return destinationPLPC;
	}

	public void setDestinationPLPC(ProductListPerCustomer destinationPLPC)
	{
		this.destinationPLPC = destinationPLPC;
	}

	public ProductConversion getProductConversion()
	{
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion)
	{
		this.productConversion = productConversion;
	}
}
