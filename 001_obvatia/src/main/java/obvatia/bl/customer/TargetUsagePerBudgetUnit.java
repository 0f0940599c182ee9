/*
 * Holds a target usage for a department and budget unit, narrowed by product, size definition and
 * finishing method, and valid from a start date to an end date. Every value passes through plain
 * accessors without checks. The class does not compare its dates, does not require the end to
 * follow the start, and does not fill in missing references.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.BudgetUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class TargetUsagePerBudgetUnit extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Department department;
	/**
	 * Kept as a String, not a number, so any reading of it as a quantity is up to the code that
	 * uses it.
	 */
	private String targetUsage;
	private BudgetUnit budgetUnit;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Both dates may be null, and the class puts no bounds on them.
	 */
	private Date startDate;
	private Date endDate;

	public TargetUsagePerBudgetUnit()
	{
	}

	public TargetUsagePerBudgetUnit(long id)
	{
		super(id);
	}

	public Department getDepartment()
	{
		return department;
	}

	public void setDepartment(Department department)
	{
		this.department = department;
	}

	public String getTargetUsage()
	{
		return targetUsage;
	}

	public void setTargetUsage(String targetUsage)
	{
		this.targetUsage = targetUsage;
	}

	public BudgetUnit getBudgetUnit()
	{
		return budgetUnit;
	}

	public void setBudgetUnit(BudgetUnit budgetUnit)
	{
		this.budgetUnit = budgetUnit;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}
}
