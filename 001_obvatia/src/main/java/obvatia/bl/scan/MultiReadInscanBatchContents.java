package obvatia.bl.scan;

import java.io.Serializable;

public class MultiReadInscanBatchContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String productCode;
	private String productDescription;
	private long quantity;
	private String sizeDescription;

	public MultiReadInscanBatchContents()
	{
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setQuantity(long quantity)
	{
		this.quantity = quantity;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}
}
