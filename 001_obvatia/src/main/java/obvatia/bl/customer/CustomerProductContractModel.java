/*
 * A persisted bundle for one customer and product, which refers to both by numeric ID, holds three
 * untyped lists set only by the full constructor.
 */
package obvatia.bl.customer;

import java.util.ArrayList;

import obvatia.bl.PersistentObject;

/**
 * What a customer may get of a product under contract: the valid contract combinations, the
 * sizes of the product (without the size star) and its finishing methods.
 */
public class CustomerProductContractModel extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private long productID;
	private ArrayList validCombinations;
	private ArrayList sizeDefinitions;
	private ArrayList finishingMethods;

	public CustomerProductContractModel()
	{
	}

	public CustomerProductContractModel(long id)
	{
		super(id);
	}

	/**
	 * Stores the given list references as they are, so later changes a caller makes to those lists
	 * show through this object, and null lists stay null.
	 */
	public CustomerProductContractModel(long customerID, long productID, ArrayList validCombinations, ArrayList sizeDefinitions, ArrayList finishingMethods)
	{
		this.customerID = customerID;
		this.productID = productID;
		this.validCombinations = validCombinations;
		this.sizeDefinitions = sizeDefinitions;
		this.finishingMethods = finishingMethods;
	}
}
