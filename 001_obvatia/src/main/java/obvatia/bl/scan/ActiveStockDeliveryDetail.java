/*
 * One line under an ActiveStockDelivery: a single item identified by a unique ID string, the
 * active stock location it is tied to, an int detailInfo, and a substrProduct with a
 * substrSizedefinition. The detail points up to its delivery, but the delivery holds no list of
 * its details.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ActiveStockDeliveryDetail extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Holds the parent delivery object itself rather than its ID, so changes to that delivery are
	 * seen through every detail that shares it.
	 */
	private ActiveStockDelivery activeStockDelivery;
	private String uniqueID;
	private ActiveStockLocation activeStockLocation;
	/**
	 * An int that nothing here interprets; it is 0 until set.
	 */
	private int detailInfo;
	private Product substrProduct;
	private SizeDefinition substrSizedefinition;

	public ActiveStockDeliveryDetail()
	{
		super();
	}

	public ActiveStockDeliveryDetail(long id)
	{
		super(id);
	}

	public ActiveStockDelivery getActiveStockDelivery()
	{
		return activeStockDelivery;
	}

	public void setActiveStockDelivery(ActiveStockDelivery activeStockDelivery)
	{
		this.activeStockDelivery = activeStockDelivery;
	}

	public String getUniqueID()
	{
		return uniqueID;
	}

	public void setUniqueID(String uniqueID)
	{
		this.uniqueID = uniqueID;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation)
	{
		this.activeStockLocation = activeStockLocation;
	}

	public void setDetailInfo(int detailInfo)
	{
		this.detailInfo = detailInfo;
	}

	public void setSubstrProduct(Product substrProduct)
	{
		this.substrProduct = substrProduct;
	}

	public void setSubstrSizedefinition(SizeDefinition substrSizedefinition)
	{
		this.substrSizedefinition = substrSizedefinition;
	}

	public ActiveStockLocation getActiveStockLocation()
	{
		return activeStockLocation;
	}

	public int getDetailInfo()
	{
		return detailInfo;
	}

	public Product getSubstrProduct()
	{
		return substrProduct;
	}

	public SizeDefinition getSubstrSizedefinition()
	{
		return substrSizedefinition;
	}
}
