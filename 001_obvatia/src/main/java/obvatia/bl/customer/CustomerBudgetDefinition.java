/*
 * Holds one budget definition of a customer: its unit, validity dates, code and description,
 * whether it is used for invoicing or reporting, and the lists of departments without budget,
 * linked line types and fee prices. Fields are read and written only through plain accessors with
 * no validation. The order of the dates and the link between currentPrice and the price list are
 * left to callers.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.garment.BudgetUnit;

public class CustomerBudgetDefinition extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private BudgetUnit budgetUnit;
	private boolean usedForInvoicing;
	private boolean usedForReporting;
	private CustomerBudgetPrice currentPrice;
	/**
	 * The lists are stored and returned by reference, so a caller adding to a returned list
	 * changes this definition; each is null until set.
	 */
	private ArrayList<NoBudgetDepartment> allNoBudgetDepartments;
	private Date endDate;
	private String code;
	private String description;
	/**
	 * startDate and endDate are never compared, so an end before the start, or either date null,
	 * is stored as given.
	 */
	private Date startDate;
	private int budgetType;
	private Customer customer;
	/**
	 * allCustomerBudgetLineTypes is a raw list, so the compiler checks nothing about its elements
	 * and readers must cast them.
	 */
	private ArrayList allCustomerBudgetLineTypes;
	/** The fee prices of the budget (the current one is currentPrice). */
	private ArrayList prices;

	public CustomerBudgetDefinition()
	{
	}

	public CustomerBudgetDefinition(long id)
	{
		super(id);
	}

	public BudgetUnit getBudgetUnit()
	{
		return budgetUnit;
	}

	public void setBudgetUnit(BudgetUnit budgetUnit)
	{
		this.budgetUnit = budgetUnit;
	}

	public boolean isUsedForInvoicing()
	{
		return usedForInvoicing;
	}

	public void setUsedForInvoicing(boolean usedForInvoicing)
	{
		this.usedForInvoicing = usedForInvoicing;
	}

	public boolean isUsedForReporting()
	{
		return usedForReporting;
	}

	public void setUsedForReporting(boolean usedForReporting)
	{
		this.usedForReporting = usedForReporting;
	}

	public void setPrices(ArrayList prices)
	{
		this.prices = prices;
	}

	public CustomerBudgetPrice getCurrentPrice()
	{
		return currentPrice;
	}

	/**
	 * Only assigns currentPrice; it is not added to prices, and nothing checks that it is one of
	 * them.
	 */
	public void setCurrentPrice(CustomerBudgetPrice currentPrice)
	{
		this.currentPrice = currentPrice;
	}

	public ArrayList<NoBudgetDepartment> getAllNoBudgetDepartments()
	{
		return allNoBudgetDepartments;
	}

	public void setAllNoBudgetDepartments(ArrayList<NoBudgetDepartment> allNoBudgetDepartments)
	{
		this.allNoBudgetDepartments = allNoBudgetDepartments;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public int getBudgetType()
	{
		return budgetType;
	}

	public void setBudgetType(int budgetType)
	{
		this.budgetType = budgetType;
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public ArrayList getAllCustomerBudgetLineTypes()
	{
		return allCustomerBudgetLineTypes;
	}

	public void setAllCustomerBudgetLineTypes(ArrayList allCustomerBudgetLineTypes)
	{
		this.allCustomerBudgetLineTypes = allCustomerBudgetLineTypes;
	}
}
