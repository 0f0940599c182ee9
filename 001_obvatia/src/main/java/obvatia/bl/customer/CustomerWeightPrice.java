/*
 * A customer's weight price for one weighing category per customer, built on GenericPrice, with a
 * soil flag and the creation and ratification details. The seven-argument constructor sets the
 * price, start date, category, soil flag, creation user and creation time. The ten-argument
 * constructor delegates to it and then sets the three ratification fields. The no-argument and id
 * constructors leave every field declared here at its default: null references, 0 user IDs and
 * soil false.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.Timestamp;

public class CustomerWeightPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private WeighingCategoryPerCustomer weighingCategPercustomer;
	/**
	 * Read back through isSoil; false unless a constructor or setSoil sets it.
	 */
	private boolean soil;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public CustomerWeightPrice()
	{
	}

	public CustomerWeightPrice(long id)
	{
		super(id);
	}

	public void setWeighingCategPercustomer(WeighingCategoryPerCustomer weighingCategPercustomer)
	{
		this.weighingCategPercustomer = weighingCategPercustomer;
	}

	public boolean isSoil()
	{
		return soil;
	}

	public void setSoil(boolean soil)
	{
		this.soil = soil;
	}

	public void setCreationUserID(long creationUserID)
	{
		this.creationUserID = creationUserID;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp)
	{
		this.creationTimestamp = creationTimestamp;
	}

	public void setRatificationStartDate(Date ratificationStartDate)
	{
		this.ratificationStartDate = ratificationStartDate;
	}

	public void setRatificationUserID(long ratificationUserID)
	{
		this.ratificationUserID = ratificationUserID;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp)
	{
		this.ratificationTimestamp = ratificationTimestamp;
	}

	/**
	 * setPrice and setStartDate are not declared here, so GenericPrice stores those values. The
	 * remaining values go to this class's own setters, in the order of the parameters.
	 */
	public CustomerWeightPrice(long id, double price, Date startDate, WeighingCategoryPerCustomer weighingCategoryPerCustomer, boolean soil,
			long creationUserID, Timestamp creationTimestamp)
	{
		super(id);
		setPrice(price);
		setStartDate(startDate);
		setWeighingCategPercustomer(weighingCategoryPerCustomer);
		setSoil(soil);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	/**
	 * Example: new CustomerWeightPrice(3, 0.8, d, cat, true, 7, t, rd, 8, rt) builds the price
	 * through the seven-argument constructor, then sets rd, 8 and rt as the ratification start
	 * date, user and time.
	 */
	public CustomerWeightPrice(long id, double price, Date startDate, WeighingCategoryPerCustomer weighingCategoryPerCustomer, boolean soil,
			long creationUserID, Timestamp creationTimestamp, Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp)
	{
		this(id, price, startDate, weighingCategoryPerCustomer, soil, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}
}
