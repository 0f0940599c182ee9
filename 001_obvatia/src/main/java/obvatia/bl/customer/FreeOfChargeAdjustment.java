/*
 * A plain persistent record with a getter and setter per field and no logic or checks; it ties a
 * ProductListPerDistributionPoint to a date and a quantity.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * A quantity free of charge for a product list per distribution point, given on a date.
 */
public class FreeOfChargeAdjustment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The product list per distribution point that the free quantity applies to.
	 */
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private Date adjustmentDate;
	/**
	 * Any int is accepted, including zero or a negative value; nothing here checks the range.
	 */
	private int quantity;

	public FreeOfChargeAdjustment()
	{
	}

	public FreeOfChargeAdjustment(long id)
	{
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint()
	{
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint)
	{
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public Date getAdjustmentDate()
	{
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate)
	{
		this.adjustmentDate = adjustmentDate;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
}
