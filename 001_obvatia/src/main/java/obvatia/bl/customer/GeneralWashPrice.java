/*
 * Ties a general washing price to a product, size and finishing method. The price type,
 * ratification and creation data and end date come from GenericWashPrice. The price, start date,
 * list and priority come from GenericPrice.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralWashPrice extends GenericWashPrice
{
	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public GeneralWashPrice()
	{
	}

	public GeneralWashPrice(long id)
	{
		super(id);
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

	/**
	 * Sets the price, start date and list through the inherited setters, and the three links
	 * through its own. The price type, end date, priority and the creation and ratification fields
	 * keep their defaults of 0 or null.
	 */
	public GeneralWashPrice(long id, double price, Date startDate, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod,
			GeneralPriceList generalPriceList)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		setProduct(product);
		setSizeDefinition(sizeDefinition);
		setFinishingMethod(finishingMethod);
		setGeneralPriceList(generalPriceList);
	}
}
