package obvatia.bl.product;

import java.io.Serializable;

public class ProductInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String fileName;

	public ProductInfo()
	{
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
}
