/*
 * Links a Product to a Contract together with an EAN number and an nANNumber, each stored as a
 * long.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

public class ContractProduct extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Contract contract;
	private Product product;
	/**
	 * As longs these numbers keep no leading zeros and read 0 until set, so a code such as "0123"
	 * parsed to a long comes back as 123.
	 */
	private long eANNumber;
	private long nANNumber;

	public ContractProduct()
	{
	}

	public ContractProduct(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public long getEANNumber()
	{
		return eANNumber;
	}

	public void setEANNumber(long eANNumber)
	{
		this.eANNumber = eANNumber;
	}

	public long getNANNumber()
	{
		return nANNumber;
	}

	public void setNANNumber(long nANNumber)
	{
		this.nANNumber = nANNumber;
	}
}
