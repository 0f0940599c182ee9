package obvatia.bl.customer;


public class GenericRepairPrice extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private String pricePerMinute;

	public GenericRepairPrice()
	{
	}

	public GenericRepairPrice(long id)
	{
		super(id);
	}

	public String getPricePerMinute()
	{
		return pricePerMinute;
	}

	public void setPricePerMinute(String pricePerMinute)
	{
		this.pricePerMinute = pricePerMinute;
	}
}
