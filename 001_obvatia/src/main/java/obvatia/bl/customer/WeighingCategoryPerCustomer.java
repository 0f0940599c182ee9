/*
 * Persistent pricing setup of one weighing category for one customer: invoice method, soil
 * percentage, price, budget and cost links, an EAN number and the weighings that apply. It also
 * holds an activity window and in-memory maps of the current price and discount per price type.
 * Those maps are filled with setCurrentPrice and setCurrentDiscount and read back either as
 * objects or as plain values that fall back to zero. isActive compares a date with the window,
 * both ends included.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.HashMap;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.WeighingCategory;

public class WeighingCategoryPerCustomer extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Customer customer;
	private int invoiceMethod;
	private WeighingCategory weighingCategory;
	private int soilPercentage;
	private CustomerWeightPrice price;
	private int budgetUsage;
	private CustomerBudgetDefinition customerBudgetDef;
	/**
	 * Held as a long, so leading zeros of a printed EAN code are not kept.
	 */
	private long eANNumber;
	private boolean weightClean;
	private boolean weightSoiled;
	private boolean referenceWeighing;
	private boolean referenceWeighingSoil;
	private CustomerCostSpecification customerCostSpecification;

	public WeighingCategoryPerCustomer()
	{
	}

	public WeighingCategoryPerCustomer(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getInvoiceMethod()
	{
		return invoiceMethod;
	}

	public void setInvoiceMethod(int invoiceMethod)
	{
		this.invoiceMethod = invoiceMethod;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public int getSoilPercentage()
	{
		return soilPercentage;
	}

	public void setSoilPercentage(int soilPercentage)
	{
		this.soilPercentage = soilPercentage;
	}

	public CustomerWeightPrice getPrice()
	{
		return price;
	}

	public void setPrice(CustomerWeightPrice price)
	{
		this.price = price;
	}

	public int getBudgetUsage()
	{
		return budgetUsage;
	}

	public void setBudgetUsage(int budgetUsage)
	{
		this.budgetUsage = budgetUsage;
	}

	public CustomerBudgetDefinition getCustomerBudgetDef()
	{
		return customerBudgetDef;
	}

	public void setCustomerBudgetDef(CustomerBudgetDefinition customerBudgetDef)
	{
		this.customerBudgetDef = customerBudgetDef;
	}

	public long getEANNumber()
	{
		return eANNumber;
	}

	public void setEANNumber(long eANNumber)
	{
		this.eANNumber = eANNumber;
	}

	public boolean isWeightClean()
	{
		return weightClean;
	}

	public void setWeightClean(boolean weightClean)
	{
		this.weightClean = weightClean;
	}

	public boolean isWeightSoiled()
	{
		return weightSoiled;
	}

	public void setWeightSoiled(boolean weightSoiled)
	{
		this.weightSoiled = weightSoiled;
	}

	public boolean isReferenceWeighing()
	{
		return referenceWeighing;
	}

	public void setReferenceWeighing(boolean referenceWeighing)
	{
		this.referenceWeighing = referenceWeighing;
	}

	public boolean isReferenceWeighingSoil()
	{
		return referenceWeighingSoil;
	}

	public void setReferenceWeighingSoil(boolean referenceWeighingSoil)
	{
		this.referenceWeighingSoil = referenceWeighingSoil;
	}

	public CustomerCostSpecification getCustomerCostSpecification()
	{
		return customerCostSpecification;
	}

	public void setCustomerCostSpecification(CustomerCostSpecification customerCostSpecification)
	{
		this.customerCostSpecification = customerCostSpecification;
	}

	/**
	 * Either date may be null, which leaves the window open on that side; see isActive.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * Keyed by price type with one entry per type, so a second setCurrentPrice for the same type
	 * replaces the first. Both maps start empty, and nothing in this class fills them from the
	 * stored fields.
	 */
	private HashMap<Integer, GenericPrice> currentPricePerType = new HashMap<Integer, GenericPrice>();
	private HashMap<Integer, GenericDiscount> currentDiscountPerType = new HashMap<Integer, GenericDiscount>();

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	/**
	 * Null when no price was set for the type.
	 */
	public GenericPrice getCurrentPrice(int type)
	{
		return currentPricePerType.get(Integer.valueOf(type));
	}

	public void setCurrentPrice(int type, GenericPrice price)
	{
		currentPricePerType.put(Integer.valueOf(type), price);
	}

	public GenericDiscount getCurrentDiscount(int type)
	{
		return currentDiscountPerType.get(Integer.valueOf(type));
	}

	public void setCurrentDiscount(int type, GenericDiscount discount)
	{
		currentDiscountPerType.put(Integer.valueOf(type), discount);
	}

	/**
	 * Zero both when no price is set for the type and when the set price is zero; callers that
	 * must tell the two apart should use getCurrentPrice.
	 */
	public double getCurrentPriceValue(int type)
	{
		GenericPrice p = getCurrentPrice(type);
		return (p == null) ? 0 : p.getPrice();
	}

	public double getCurrentDiscountValue(int type)
	{
		GenericDiscount d = getCurrentDiscount(type);
		return (d == null) ? 0 : d.getDiscount();
	}

	/**
	 * True exactly when a current price object is set for the type, whatever its value.
	 */
	public boolean isPriceApplicable(int type, boolean hasUnderUse, boolean ssCogEnabled)
	{
		return getCurrentPrice(type) != null;
	}

	/**
	 * Example: with dateActive on day 5 and dateInactive on day 10, days 5 and 10 are active while
	 * days 4 and 11 are not. A null date is never active.
	 */
	public boolean isActive(Date date)
	{
		if (date == null)
			return false;
		if (dateActive != null && dateActive.after(date))
			return false;
		// Using !before keeps the inactive day itself inside the window; a null end date means the
		// window has no end.
		return dateInactive == null || !dateInactive.before(date);
	}
}
