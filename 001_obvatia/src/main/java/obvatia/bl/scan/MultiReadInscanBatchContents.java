/*
 * One summary line of an inscan batch: product code, product and size descriptions, and a count.
 * All of them are set through setters after the no-arg constructor and returned unchanged.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class MultiReadInscanBatchContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String productCode;
	private String productDescription;
	/**
	 * A long count with no lower-bound check; it reads 0 until setQuantity runs, and the strings
	 * read null until set.
	 */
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

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public long getQuantity()
	{
		return quantity;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}
}
