/*
 * Holds a customer's web ordering options: an e-mail address and password for web wearers, an
 * auto-approve setting held as an int, and boolean switches for what may be ordered or maintained
 * online and which web portals are enabled. The five-argument constructor sets only the ordering
 * and maintenance switches; every other switch starts false and both strings start null until set.
 * Each field has its own getter and setter and none affects another.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInternetOptions extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String webWearersEmailAddress;
	private String webWearersPassword;
	/**
	 * An int rather than a boolean, so it can hold more than two values; no named values are given
	 * in this class, and it is 0 until set.
	 */
	private int autoApproveWebWorkOrder;
	private boolean orderSalesItems;
	private boolean orderGarments;
	private boolean orderLinen;
	private boolean maintainStockLevels;
	private boolean maintainStdDeliv;
	private boolean garmentsUseFunctions;
	private boolean wearerWebPortal;
	/**
	 * The five portal switches are independent booleans: setting one never changes another, so any
	 * mix can be stored, including all off.
	 */
	private boolean garmentsWebPortal;
	private boolean orderByDateWebPortal;
	private boolean residentialWebPortal;
	private boolean stockCountWebPortal;
	private boolean workOrderSupApprovalReq;

	public CustomerInternetOptions()
	{
	}

	/**
	 * Only the id is passed on to PersistentObject; every option keeps its default of false, 0 or
	 * null.
	 */
	public CustomerInternetOptions(long id)
	{
		super(id);
	}

	/**
	 * Sets the same five flags that isOrderSalesItems through isMaintainStdDeliv read back. The
	 * portal switches, garmentsUseFunctions, workOrderSupApprovalReq and both strings keep their
	 * defaults. No id constructor is called, so the object keeps whatever id PersistentObject's
	 * no-argument constructor leaves.
	 */
	public CustomerInternetOptions(boolean orderSalesItems, boolean orderGarments, boolean orderLinen, boolean maintainStockLevels,
			boolean maintainStdDeliv)
	{
		this.orderSalesItems = orderSalesItems;
		this.orderGarments = orderGarments;
		this.orderLinen = orderLinen;
		this.maintainStockLevels = maintainStockLevels;
		this.maintainStdDeliv = maintainStdDeliv;
	}

	public String getWebWearersEmailAddress()
	{
		return webWearersEmailAddress;
	}

	public void setWebWearersEmailAddress(String webWearersEmailAddress)
	{
		this.webWearersEmailAddress = webWearersEmailAddress;
	}

	public String getWebWearersPassword()
	{
		return webWearersPassword;
	}

	public void setWebWearersPassword(String webWearersPassword)
	{
		this.webWearersPassword = webWearersPassword;
	}

	public int getAutoApproveWebWorkOrder()
	{
		return autoApproveWebWorkOrder;
	}

	public void setAutoApproveWebWorkOrder(int autoApproveWebWorkOrder)
	{
		this.autoApproveWebWorkOrder = autoApproveWebWorkOrder;
	}

	public boolean isOrderSalesItems()
	{
		return orderSalesItems;
	}

	public void setOrderSalesItems(boolean orderSalesItems)
	{
		this.orderSalesItems = orderSalesItems;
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

	public boolean isMaintainStockLevels()
	{
		return maintainStockLevels;
	}

	public void setMaintainStockLevels(boolean maintainStockLevels)
	{
		this.maintainStockLevels = maintainStockLevels;
	}

	public boolean isMaintainStdDeliv()
	{
		return maintainStdDeliv;
	}

	public void setMaintainStdDeliv(boolean maintainStdDeliv)
	{
		this.maintainStdDeliv = maintainStdDeliv;
	}

	public boolean isGarmentsUseFunctions()
	{
		return garmentsUseFunctions;
	}

	public void setGarmentsUseFunctions(boolean garmentsUseFunctions)
	{
		this.garmentsUseFunctions = garmentsUseFunctions;
	}

	public boolean isWearerWebPortal()
	{
		return wearerWebPortal;
	}

	public void setWearerWebPortal(boolean wearerWebPortal)
	{
		this.wearerWebPortal = wearerWebPortal;
	}

	public boolean isGarmentsWebPortal()
	{
		return garmentsWebPortal;
	}

	public void setGarmentsWebPortal(boolean garmentsWebPortal)
	{
		this.garmentsWebPortal = garmentsWebPortal;
	}

	public boolean isOrderByDateWebPortal()
	{
		return orderByDateWebPortal;
	}

	public void setOrderByDateWebPortal(boolean orderByDateWebPortal)
	{
		this.orderByDateWebPortal = orderByDateWebPortal;
	}

	public boolean isResidentialWebPortal()
	{
		return residentialWebPortal;
	}

	public void setResidentialWebPortal(boolean residentialWebPortal)
	{
		this.residentialWebPortal = residentialWebPortal;
	}

	public boolean isStockCountWebPortal()
	{
		return stockCountWebPortal;
	}

	public void setStockCountWebPortal(boolean stockCountWebPortal)
	{
		this.stockCountWebPortal = stockCountWebPortal;
	}

	public boolean isWorkOrderSupApprovalReq()
	{
		return workOrderSupApprovalReq;
	}

	public void setWorkOrderSupApprovalReq(boolean workOrderSupApprovalReq)
	{
		this.workOrderSupApprovalReq = workOrderSupApprovalReq;
	}
}
