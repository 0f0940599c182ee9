package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionFM extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductConversion productConversion;
	private String destinationFM;
	private String sourceFM;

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

	public String getDestinationFM()
	{
		return destinationFM;
	}

	public void setDestinationFM(String destinationFM)
	{
		this.destinationFM = destinationFM;
	}

	public String getSourceFM()
	{
		return sourceFM;
	}
}
