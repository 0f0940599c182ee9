package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralRentDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private double discount;
	private GeneralDiscountList generalDiscountList;
	private byte typeOfRent;
	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralRentDiscount()
	{
	}

	public GeneralRentDiscount(long id)
	{
		super(id);
	}

	public void setDiscount(double discount)
	{
		this.discount = discount;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
	}

	public void setTypeOfRent(byte typeOfRent)
	{
		this.typeOfRent = typeOfRent;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}
}
