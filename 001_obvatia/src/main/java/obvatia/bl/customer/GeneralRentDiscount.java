/*
 * Holds a discount of a general discount list on renting a product in a given size and finishing
 * method. The start date, priority and discount value come from GenericDiscount. Every link is set
 * one by one through a setter after either constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralRentDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private GeneralDiscountList generalDiscountList;
	/**
	 * This field is a byte, while GenericRentPrice keeps its type of rent as an int, so a value
	 * copied from there must fit in a byte.
	 */
	private byte typeOfRent;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public GeneralRentDiscount()
	{
	}

	/**
	 * Passes the key to PersistentObject; every link stays null and the type of rent stays 0 until
	 * set.
	 */
	public GeneralRentDiscount(long id)
	{
		super(id);
	}

	public GeneralDiscountList getGeneralDiscountList()
	{
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
	}

	public byte getTypeOfRent()
	{
		return typeOfRent;
	}

	public void setTypeOfRent(byte typeOfRent)
	{
		this.typeOfRent = typeOfRent;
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

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}
}
