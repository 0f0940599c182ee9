/*
 * For one product list entry and cost center from a start date on, stores the number of fixed
 * wearers and the changes per week.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class PlpcFixedWearers extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	/**
	 * May be null; this class does not require a cost center.
	 */
	private CostCenter costCenter;
	private Date startDate;
	/**
	 * Plain ints with no lower bound enforced; both are 0 on a new row.
	 */
	private int nrOfWearers;
	private int nrOfChanges;

	public PlpcFixedWearers()
	{
	}

	public PlpcFixedWearers(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	/** The number of fixed wearers. */
	public int getNrOfWearers()
	{
		return nrOfWearers;
	}

	public void setNrOfWearers(int nrOfWearers)
	{
		this.nrOfWearers = nrOfWearers;
	}

	/** The number of changes per week. */
	public int getNrOfChanges()
	{
		return nrOfChanges;
	}

	public void setNrOfChanges(int nrOfChanges)
	{
		this.nrOfChanges = nrOfChanges;
	}
}
