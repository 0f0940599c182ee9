/*
 * Persistent link between one web user and one customer, carrying that user's rights for that
 * customer: stock counts with or without negative counts, inventory, orders of garments, linen and
 * sales, ordering by date, reallocation, laundry send and receive scans, and occupancy recording.
 * Each right is a plain boolean that stays false until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class WEBUserCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The user side of the link; WEBUser keeps its own allCustomers list, which this class never
	 * updates.
	 */
	private WEBUser webUser;
	private Customer customer;
	/**
	 * Kept independent of stockCount, so this flag can be true while stockCount is false.
	 */
	private boolean allowNegStockCount;
	private boolean inventory;
	private boolean orderByDate;
	/**
	 * One order right per kind of goods, so a user can order garments for a customer without being
	 * allowed to order linen or sales items.
	 */
	private boolean orderGarments;
	private boolean orderLinen;
	private boolean orderSales;
	private boolean reallocation;
	/**
	 * The laundry scan rights for the two directions are separate flags, so a user may be allowed
	 * to send without being allowed to receive.
	 */
	private boolean receiveFromLaundryScan;
	private boolean recordOccupancy;
	private boolean sendToLaundryScan;
	private boolean stockCount;

	public WEBUserCustomer()
	{
	}

	public WEBUserCustomer(long id)
	{
		super(id);
	}

	public WEBUser getWebUser()
	{
		return webUser;
	}

	public void setWebUser(WEBUser webUser)
	{
		this.webUser = webUser;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public boolean isAllowNegStockCount()
	{
		return allowNegStockCount;
	}

	public void setAllowNegStockCount(boolean allowNegStockCount)
	{
		this.allowNegStockCount = allowNegStockCount;
	}

	public boolean isInventory()
	{
		return inventory;
	}

	public void setInventory(boolean inventory)
	{
		this.inventory = inventory;
	}

	public boolean isOrderByDate()
	{
		return orderByDate;
	}

	public void setOrderByDate(boolean orderByDate)
	{
		this.orderByDate = orderByDate;
	}

	public boolean isOrderGarments()
	{
		return orderGarments;
	}

	public void setOrderGarments(boolean orderGarments)
	{
		this.orderGarments = orderGarments;
	}

	public boolean isOrderLinen()
	{
		return orderLinen;
	}

	public void setOrderLinen(boolean orderLinen)
	{
		this.orderLinen = orderLinen;
	}

	public boolean isOrderSales()
	{
		return orderSales;
	}

	public void setOrderSales(boolean orderSales)
	{
		this.orderSales = orderSales;
	}

	public boolean isReallocation()
	{
		return reallocation;
	}

	public void setReallocation(boolean reallocation)
	{
		this.reallocation = reallocation;
	}

	public boolean isReceiveFromLaundryScan()
	{
		return receiveFromLaundryScan;
	}

	public void setReceiveFromLaundryScan(boolean receiveFromLaundryScan)
	{
		this.receiveFromLaundryScan = receiveFromLaundryScan;
	}

	public boolean isRecordOccupancy()
	{
		return recordOccupancy;
	}

	public void setRecordOccupancy(boolean recordOccupancy)
	{
		this.recordOccupancy = recordOccupancy;
	}

	public boolean isSendToLaundryScan()
	{
		return sendToLaundryScan;
	}

	public void setSendToLaundryScan(boolean sendToLaundryScan)
	{
		this.sendToLaundryScan = sendToLaundryScan;
	}

	public boolean isStockCount()
	{
		return stockCount;
	}

	public void setStockCount(boolean stockCount)
	{
		this.stockCount = stockCount;
	}
}
