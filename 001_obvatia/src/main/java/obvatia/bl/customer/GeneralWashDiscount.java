/*
 * Holds a washing discount of a general discount list for a product, size and finishing method.
 * The discount value, start date and priority come from GenericDiscount. An object is built empty,
 * with only an id, or completely through the seven-argument constructor.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralWashDiscount extends GenericDiscount
{
	private static final long serialVersionUID = 1L;

	private SizeDefinition sizeDefinition;
	private Product product;
	private FinishingMethod finishingMethod;
	private GeneralDiscountList generalDiscountList;

	public GeneralWashDiscount()
	{
	}

	public GeneralWashDiscount(long id)
	{
		super(id);
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public GeneralDiscountList getGeneralDiscountList()
	{
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList)
	{
		this.generalDiscountList = generalDiscountList;
	}

	/**
	 * Fills the object through the same setters a caller would use, so anything those setters do
	 * also runs here. The priority is not among the arguments and stays 0.
	 */
	public GeneralWashDiscount(long id, double discount, Date startDate, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, GeneralDiscountList generalDiscountList)
	{
		super(id);
		// setDiscount and setStartDate are inherited from GenericDiscount; the remaining setters
		// belong to this class.
		setDiscount(discount);
		setStartDate(startDate);
		setProduct(product);
		setSizeDefinition(sizeDefinition);
		setFinishingMethod(finishingMethod);
		setGeneralDiscountList(generalDiscountList);
	}
}
