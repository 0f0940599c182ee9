/*
 * Serializable carrier built around a fixed product, size and finishing method, with count data
 * set on it afterwards. Those three values identify the button and cannot change once it is
 * constructed. The ids, counts and flags start at zero or false until a loader assigns them
 * through the setters.
 */
package obvatia.bl.customer;

import java.io.Serializable;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * One count button of the CGP count screen: the product, size and finishing method it counts,
 * and the soil, processed and clean counts recorded for it.
 */
public class CGPCountButtonDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Final fields, so a button's product, size and finishing method are fixed at construction; a
	 * different combination needs a new object.
	 */
	private final Product product;
	private final SizeDefinition sizeDefinition;
	private final FinishingMethod finishingMethod;
	/**
	 * unrelatedLoan defaults to false and delayedEvenExchange to 0 when never set.
	 */
	private boolean unrelatedLoan;
	private int delayedEvenExchange;
	/**
	 * Ids of the soil count and of its line; both read 0 until a setter assigns them.
	 */
	private long soilCountId;
	private long soilCountLineId;
	/**
	 * The soil, processed and clean values are separate ints, each 0 until set; nothing here sums
	 * or compares them.
	 */
	private int soilCountValue;
	private int processedCountValue;
	private int cleanCountValue;
	/**
	 * Delivery id kept alongside the clean count value, 0 until set.
	 */
	private long cleanCountDeliveryId;

	/**
	 * Stores the three identifying values as given; a null argument is not rejected here.
	 */
	public CGPCountButtonDTO(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod)
	{
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct()
	{
		return product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public boolean isUnrelatedLoan()
	{
		return unrelatedLoan;
	}

	public void setUnrelatedLoan(boolean unrelatedLoan)
	{
		this.unrelatedLoan = unrelatedLoan;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public void setSoilCountId(long soilCountId)
	{
		this.soilCountId = soilCountId;
	}

	public void setSoilCountLineId(long soilCountLineId)
	{
		this.soilCountLineId = soilCountLineId;
	}

	public void setSoilCountValue(int soilCountValue)
	{
		this.soilCountValue = soilCountValue;
	}

	public void setProcessedCountValue(int processedCountValue)
	{
		this.processedCountValue = processedCountValue;
	}

	public void setCleanCountValue(int cleanCountValue)
	{
		this.cleanCountValue = cleanCountValue;
	}

	public void setCleanCountDeliveryId(long cleanCountDeliveryId)
	{
		this.cleanCountDeliveryId = cleanCountDeliveryId;
	}
}
