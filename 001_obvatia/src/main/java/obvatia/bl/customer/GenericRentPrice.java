/*
 * Adds rent terms to a price: changes per week, an invoice frequency number and a type of rent.
 * All three are ints that default to 0.
 */
package obvatia.bl.customer;


public class GenericRentPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private int changesPerWeek;
	private int invoiceFrequencyNumber;
	/**
	 * This field is an int, while GeneralRentDiscount keeps its type of rent as a byte, so passing
	 * this value to that setter needs a cast.
	 */
	private int typeOfRent;

	public GenericRentPrice()
	{
	}

	public GenericRentPrice(long id)
	{
		super(id);
	}

	public int getChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public int getInvoiceFrequencyNumber()
	{
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber)
	{
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public int getTypeOfRent()
	{
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent)
	{
		this.typeOfRent = typeOfRent;
	}
}
