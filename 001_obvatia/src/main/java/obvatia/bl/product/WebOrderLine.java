/*
 * One line of a web order: which product, in which size definition and finishing method, how many,
 * for which distribution point, and with what status. The line points back to its WebOrder through
 * a plain setter that does not add the line to that order's list. The caller must set both sides
 * to keep them consistent.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

public class WebOrderLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * An int, so the quantity reads 0 until set, and nothing here rejects negative values.
	 */
	private int quantityOrdered;
	private SizeDefinition sizeDefinition;
	private long status;
	private WebOrder webOrder;

	public WebOrderLine()
	{
		super();
	}

	public WebOrderLine(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getQuantityOrdered()
	{
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered)
	{
		this.quantityOrdered = quantityOrdered;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public long getStatus()
	{
		return status;
	}

	public void setStatus(long status)
	{
		this.status = status;
	}

	public WebOrder getWebOrder()
	{
		return webOrder;
	}

	public void setWebOrder(WebOrder webOrder)
	{
		this.webOrder = webOrder;
	}
}
