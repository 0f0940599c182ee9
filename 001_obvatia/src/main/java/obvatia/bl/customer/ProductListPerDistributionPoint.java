/*
 * Holds the per-distribution-point settings and quantities for one product, size and finishing
 * method, mostly as plain fields with getters and setters. Three query methods work on the stored
 * lists. isCounted checks whether any amount-per-day entry matches the weekday of a date. The two
 * getAllFreeOfChargeAdjustmentsPerWeeks overloads and getAllFreeOfChargeAdjustmentsPerMonth sum
 * adjustment quantities over a run of weeks or a calendar month. The lists are raw ArrayLists
 * whose elements are cast to AmountPerDay or FreeOfChargeAdjustment, so they must hold only those
 * types. A list that was never set counts as empty.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.AmountPerDay;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSUtil;

public class ProductListPerDistributionPoint extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	private byte orderingMethod;
	private int holydayUsageFactor;
	private short countSequence;
	private int delQtyPrevYear;
	private int prevYear;
	private int plannedDelQtyCurrentYear;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int rentalQuantity;
	private ArrayList allRentalQuantitiesAdjustment;
	private int adjustCircInventory;
	/**
	 * Must hold only AmountPerDay elements, because isCounted casts every entry.
	 */
	private ArrayList allAmounts;
	private int onSiteQuantity;
	private int freeOfChargeQuantity;
	private int freeQtyFrequency;
	private int contractPeriod;
	private int prolongationPeriod;
	private int cancelAdvancePeriod;
	private int freeQtyFrequencyFromCustomerActivities;
	/**
	 * Must hold only FreeOfChargeAdjustment elements. All three adjustment sums cast every entry
	 * and skip those without an adjustment date.
	 */
	private ArrayList allFreeOfChargeAdjustmentsPerWeeks;
	private PlantDepartment plantDepartment;
	private ArrayList allOnSiteInventories;
	private ArrayList freeQtyFrequencyDescriptionFromCustomerActivities;

	/**
	 * Leaves every list null. The query methods treat null lists as empty and return false or 0.
	 */
	public ProductListPerDistributionPoint()
	{
	}

	public ProductListPerDistributionPoint(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public byte getOrderingMethod()
	{
		return orderingMethod;
	}

	public void setOrderingMethod(byte orderingMethod)
	{
		this.orderingMethod = orderingMethod;
	}

	public int getHolydayUsageFactor()
	{
		return holydayUsageFactor;
	}

	public void setHolydayUsageFactor(int holydayUsageFactor)
	{
		this.holydayUsageFactor = holydayUsageFactor;
	}

	public short getCountSequence()
	{
		return countSequence;
	}

	public void setCountSequence(short countSequence)
	{
		this.countSequence = countSequence;
	}

	public int getDelQtyPrevYear()
	{
		return delQtyPrevYear;
	}

	public void setDelQtyPrevYear(int delQtyPrevYear)
	{
		this.delQtyPrevYear = delQtyPrevYear;
	}

	public int getPrevYear()
	{
		return prevYear;
	}

	public void setPrevYear(int prevYear)
	{
		this.prevYear = prevYear;
	}

	public int getPlannedDelQtyCurrentYear()
	{
		return plannedDelQtyCurrentYear;
	}

	public void setPlannedDelQtyCurrentYear(int plannedDelQtyCurrentYear)
	{
		this.plannedDelQtyCurrentYear = plannedDelQtyCurrentYear;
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

	public int getRentalQuantity()
	{
		return rentalQuantity;
	}

	public void setRentalQuantity(int rentalQuantity)
	{
		this.rentalQuantity = rentalQuantity;
	}

	public ArrayList getAllRentalQuantitiesAdjustment()
	{
		return allRentalQuantitiesAdjustment;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show here too. The same holds
	 * for the other list setters.
	 */
	public void setAllRentalQuantitiesAdjustment(ArrayList allRentalQuantitiesAdjustment)
	{
		this.allRentalQuantitiesAdjustment = allRentalQuantitiesAdjustment;
	}

	public int getAdjustCircInventory()
	{
		return adjustCircInventory;
	}

	public void setAdjustCircInventory(int adjustCircInventory)
	{
		this.adjustCircInventory = adjustCircInventory;
	}

	public ArrayList getAllAmounts()
	{
		return allAmounts;
	}

	public void setAllAmounts(ArrayList allAmounts)
	{
		this.allAmounts = allAmounts;
	}

	public void setOnSiteQuantity(int onSiteQuantity)
	{
		this.onSiteQuantity = onSiteQuantity;
	}

	public void setFreeOfChargeQuantity(int freeOfChargeQuantity)
	{
		this.freeOfChargeQuantity = freeOfChargeQuantity;
	}

	public int getFreeQtyFrequency()
	{
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(int freeQtyFrequency)
	{
		this.freeQtyFrequency = freeQtyFrequency;
	}

	public int getContractPeriod()
	{
		return contractPeriod;
	}

	public void setContractPeriod(int contractPeriod)
	{
		this.contractPeriod = contractPeriod;
	}

	public int getProlongationPeriod()
	{
		return prolongationPeriod;
	}

	public void setProlongationPeriod(int prolongationPeriod)
	{
		this.prolongationPeriod = prolongationPeriod;
	}

	public int getCancelAdvancePeriod()
	{
		return cancelAdvancePeriod;
	}

	public void setCancelAdvancePeriod(int cancelAdvancePeriod)
	{
		this.cancelAdvancePeriod = cancelAdvancePeriod;
	}

	public int getFreeQtyFrequencyFromCustomerActivities()
	{
		return freeQtyFrequencyFromCustomerActivities;
	}

	public void setFreeQtyFrequencyFromCustomerActivities(int freeQtyFrequencyFromCustomerActivities)
	{
		this.freeQtyFrequencyFromCustomerActivities = freeQtyFrequencyFromCustomerActivities;
	}

	public void setAllFreeOfChargeAdjustmentsPerWeeks(ArrayList allFreeOfChargeAdjustmentsPerWeeks)
	{
		this.allFreeOfChargeAdjustmentsPerWeeks = allFreeOfChargeAdjustmentsPerWeeks;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public ArrayList getAllOnSiteInventories()
	{
		return allOnSiteInventories;
	}

	public ArrayList getFreeQtyFrequencyDescriptionFromCustomerActivities()
	{
		return freeQtyFrequencyDescriptionFromCustomerActivities;
	}

	/**
	 * Whether the product is counted (has a norm stock amount) on the day of the week of the
	 * given date.
	 */
	public boolean isCounted(java.util.Date date)
	{
		// With no amounts at all, the product is never counted.
		if (allAmounts == null)
			return false;
		// The match assumes AmountPerDay day numbers use the same numbering as
		// ABSUtil.getABSDayOfWeek.
		int dayNumber = ABSUtil.getABSDayOfWeek(date);
		for (Object o : allAmounts)
		{
			if (((AmountPerDay) o).getDayNumber() == dayNumber)
				return true;
		}
		return false;
	}

	/**
	 * The quantity free of charge adjusted in the week of the given date.
	 */
	public int getAllFreeOfChargeAdjustmentsPerWeeks(java.util.Date date)
	{
		// A window of one week, so only adjustments in the date's own week and week-based year
		// count.
		return getAllFreeOfChargeAdjustmentsPerWeeks(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date), 1);
	}

	/**
	 * The quantity free of charge adjusted in the given number of weeks that end with the given
	 * week of the given year.
	 */
	public int getAllFreeOfChargeAdjustmentsPerWeeks(int year, int week, int numberOfWeeks)
	{
		if (allFreeOfChargeAdjustmentsPerWeeks == null)
			return 0;
		int quantity = 0;
		for (Object o : allFreeOfChargeAdjustmentsPerWeeks)
		{
			FreeOfChargeAdjustment fca = (FreeOfChargeAdjustment) o;
			if (fca.getAdjustmentDate() == null)
				continue;
			// Each adjustment walks back from the requested week afresh, so the range check never
			// carries over between adjustments.
			int y = year;
			int w = week;
			int adjYear = ABSUtil.getYearNumberOfWeek(fca.getAdjustmentDate());
			int adjWeek = ABSUtil.getWeekNumber(fca.getAdjustmentDate());
			// Example: year Y, week 2, three weeks checks week 2, then week 1, then the last week
			// of Y-1. With 52 weeks that year, that is week 52. The break adds each adjustment at
			// most once, and a count of zero or less adds nothing.
			for (int i = 0; i < numberOfWeeks; i++)
			{
				if (y == adjYear && w == adjWeek)
				{
					quantity += fca.getQuantity();
					break;
				}
				// one week back, into the last week of the year before at week 1
				w--;
				if (w < 1)
				{
					y--;
					// The week count of the previous year comes from ABSUtil, so years with a
					// different number of weeks wrap correctly.
					w = ABSUtil.getWeeksInYear(y);
				}
			}
		}
		return quantity;
	}

	/**
	 * The quantity free of charge adjusted in the month of the given date.
	 */
	public int getAllFreeOfChargeAdjustmentsPerMonth(java.util.Date date)
	{
		// Only the calendar year and month of the adjustment date are compared, not the weeks, so
		// an adjustment in a week spanning two months counts only in the month of its own date.
		if (allFreeOfChargeAdjustmentsPerWeeks == null)
			return 0;
		int quantity = 0;
		for (Object o : allFreeOfChargeAdjustmentsPerWeeks)
		{
			FreeOfChargeAdjustment fca = (FreeOfChargeAdjustment) o;
			if (fca.getAdjustmentDate() != null
					&& ABSUtil.getYearNumber(fca.getAdjustmentDate()) == ABSUtil.getYearNumber(date)
					&& ABSUtil.getMonthNumber(fca.getAdjustmentDate()) == ABSUtil.getMonthNumber(date))
				quantity += fca.getQuantity();
		}
		return quantity;
	}
}
