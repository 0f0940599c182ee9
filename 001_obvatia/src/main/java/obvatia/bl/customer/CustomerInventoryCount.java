/*
 * Holds one inventory count of a product, in a size and finishing method, at a distribution point
 * on a count date, together with the counted figure, the adjustments and the quantities that go
 * with it. Every getter returns the field exactly as the last setter left it, and nothing here
 * derives one quantity from another. As a PersistentObject it takes its key through the long
 * constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerInventoryCount extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private boolean processed;
	/**
	 * A plain int whose values this class neither checks nor limits; actionInCombo below is stored
	 * apart from it.
	 */
	private int action;
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private DistributionPoint distributionPoint;
	/**
	 * count and the quantity fields below are longs kept as given, negative values included; no
	 * setter checks one against another.
	 */
	private long count;
	private long adjustmentDV;
	/**
	 * The setter stores the reference it is given, null included, and the getter returns that same
	 * object.
	 */
	private Date countDate;
	/**
	 * A raw ArrayList, so its element type is fixed only by the code that fills it; the getter
	 * returns the stored list itself, so a caller's changes to it show here.
	 */
	private ArrayList checkedDates;
	private long adjustmentCPL;
	private long circulatingQty;
	private long chargeableInvQty;
	private long loansQty;
	private long shortage;
	private long deliveryQty;
	/**
	 * Also a raw list held by reference like checkedDates, although the other quantity fields
	 * around it are single longs.
	 */
	private ArrayList pickUpQty;
	/**
	 * Product, size definition and finishing method are three separate references, and nothing
	 * here checks that they fit together.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private boolean circInvProcessed;
	private String difference;
	private int actionInCombo;

	/**
	 * Leaves every field at its Java default: false for the flags, 0 for the numbers and null for
	 * the objects, lists, date and text.
	 */
	public CustomerInventoryCount()
	{
	}

	/**
	 * Hands the key to PersistentObject; the other fields stay at their defaults until set.
	 */
	public CustomerInventoryCount(long id)
	{
		super(id);
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint()
	{
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint)
	{
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public long getCount()
	{
		return count;
	}

	public void setCount(long count)
	{
		this.count = count;
	}

	public long getAdjustmentDV()
	{
		return adjustmentDV;
	}

	public void setAdjustmentDV(long adjustmentDV)
	{
		this.adjustmentDV = adjustmentDV;
	}

	public Date getCountDate()
	{
		return countDate;
	}

	public void setCountDate(Date countDate)
	{
		this.countDate = countDate;
	}

	public ArrayList getCheckedDates()
	{
		return checkedDates;
	}

	public void setCheckedDates(ArrayList checkedDates)
	{
		this.checkedDates = checkedDates;
	}

	public long getAdjustmentCPL()
	{
		return adjustmentCPL;
	}

	public void setAdjustmentCPL(long adjustmentCPL)
	{
		this.adjustmentCPL = adjustmentCPL;
	}

	public long getCirculatingQty()
	{
		return circulatingQty;
	}

	public void setCirculatingQty(long circulatingQty)
	{
		this.circulatingQty = circulatingQty;
	}

	public long getChargeableInvQty()
	{
		return chargeableInvQty;
	}

	public void setChargeableInvQty(long chargeableInvQty)
	{
		this.chargeableInvQty = chargeableInvQty;
	}

	public long getLoansQty()
	{
		return loansQty;
	}

	public void setLoansQty(long loansQty)
	{
		this.loansQty = loansQty;
	}

	public long getShortage()
	{
		return shortage;
	}

	public void setShortage(long shortage)
	{
		this.shortage = shortage;
	}

	public long getDeliveryQty()
	{
		return deliveryQty;
	}

	public void setDeliveryQty(long deliveryQty)
	{
		this.deliveryQty = deliveryQty;
	}

	public ArrayList getPickUpQty()
	{
		return pickUpQty;
	}

	public void setPickUpQty(ArrayList pickUpQty)
	{
		this.pickUpQty = pickUpQty;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public void setCircInvProcessed(boolean circInvProcessed)
	{
		this.circInvProcessed = circInvProcessed;
	}

	public String getDifference()
	{
		return difference;
	}

	public int getActionInCombo()
	{
		return actionInCombo;
	}
}
