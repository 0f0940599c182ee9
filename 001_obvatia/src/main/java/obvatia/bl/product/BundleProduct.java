/*
 * Descriptive product record with a code, a short description and a pack flag, plus two lists that
 * only grow through add methods. There is no list setter, so items are appended one at a time.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class BundleProduct extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both lists stay null until their first add, so getAllProductSizes returns null for a bundle
	 * that has never had a size added.
	 */
	private ArrayList allProductSizes;
	private String code;
	private String shortDescription;
	private boolean pack;
	private ArrayList allProductFinishingMethods;

	public BundleProduct()
	{
		super();
	}

	public BundleProduct(long id)
	{
		super(id);
	}

	public ArrayList getAllProductSizes()
	{
		return allProductSizes;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public boolean isPack()
	{
		return pack;
	}

	public void setPack(boolean pack)
	{
		this.pack = pack;
	}

	public void addProductSize(ProductSize productSize)
	{
		// Created on the first call; each later call appends, with no check for duplicates or
		// null, so adding the same ProductSize twice stores it twice.
		if (allProductSizes == null)
			allProductSizes = new ArrayList();
		allProductSizes.add(productSize);
	}

	public void addProductFinishingMethod(ProductFinishingMethod productFinishingMethod)
	{
		// Lazy creation works the same way as for sizes; nothing here reads this list back.
		if (allProductFinishingMethods == null)
			allProductFinishingMethods = new ArrayList();
		allProductFinishingMethods.add(productFinishingMethod);
	}
}
