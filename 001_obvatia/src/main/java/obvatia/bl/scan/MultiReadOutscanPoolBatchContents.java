/*
 * Summarises one product and size line of a pool outscan batch: ordered, delivered, actual
 * delivery, scanned and approved counts, two balances, and the descriptive texts. The object only
 * stores what its setters receive. No count is derived from another here, so the code that fills
 * the row decides how balance and balanceBasedOnActualDelivery relate to the other counts.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class MultiReadOutscanPoolBatchContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Not computed from quantityOrdered, quantityDelivered or quantityScanned in this class;
	 * changing one of those through its setter leaves the balance as it was.
	 */
	private long balance;
	private long quantityOrdered;
	private long actualDelivery;
	private long approvedQuantity;
	/**
	 * Kept apart from balance and also never recomputed here, so a row can carry two balances
	 * worked out from different delivery figures.
	 */
	private long balanceBasedOnActualDelivery;
	/**
	 * The description fields are null until set, unlike the counts, which start at 0.
	 */
	private String finishingMethodDescription;
	private String productCode;
	private String productDescription;
	/**
	 * quantityDelivered and actualDelivery are separate fields with separate setters; a value
	 * written to one never reaches the other.
	 */
	private long quantityDelivered;
	private long quantityScanned;
	private String sizeDescription;

	public MultiReadOutscanPoolBatchContents()
	{
	}

	public long getBalance()
	{
		return balance;
	}

	public void setBalance(long balance)
	{
		this.balance = balance;
	}

	public long getQuantityOrdered()
	{
		return quantityOrdered;
	}

	public void setQuantityOrdered(long quantityOrdered)
	{
		this.quantityOrdered = quantityOrdered;
	}

	public void setActualDelivery(long actualDelivery)
	{
		this.actualDelivery = actualDelivery;
	}

	public void setApprovedQuantity(long approvedQuantity)
	{
		this.approvedQuantity = approvedQuantity;
	}

	public void setBalanceBasedOnActualDelivery(long balanceBasedOnActualDelivery)
	{
		this.balanceBasedOnActualDelivery = balanceBasedOnActualDelivery;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription)
	{
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public void setQuantityDelivered(long quantityDelivered)
	{
		this.quantityDelivered = quantityDelivered;
	}

	public void setQuantityScanned(long quantityScanned)
	{
		this.quantityScanned = quantityScanned;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public long getActualDelivery()
	{
		return actualDelivery;
	}

	public long getApprovedQuantity()
	{
		return approvedQuantity;
	}

	public long getBalanceBasedOnActualDelivery()
	{
		return balanceBasedOnActualDelivery;
	}

	public String getFinishingMethodDescription()
	{
		return finishingMethodDescription;
	}

	public String getProductCode()
	{
		return productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public long getQuantityDelivered()
	{
		return quantityDelivered;
	}

	public long getQuantityScanned()
	{
		return quantityScanned;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}
}
