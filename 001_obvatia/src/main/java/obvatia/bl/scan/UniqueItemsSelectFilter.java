/*
 * Holds the selection criteria for a batch that puts or removes flags on unique items, as public
 * mutable fields that callers set directly. Most criteria come in from/to pairs of domain objects,
 * numbers or dates. The remaining int fields pick options for how items are filtered and flagged.
 * The string helpers turn each bound into report text: an unset object or date gives an empty
 * string, while a number always prints, so an unset bound still shows as "0".
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * The selection of unique items for putting or removing flags in a batch. Each range applies
 * only when both of its bounds are set (objects not null, numbers at or above their lowest value).
 * The toString... methods give the bounds as the batch report prints them.
 */
public class UniqueItemsSelectFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each range is held as a pair of fields, and nothing here checks that the from value is at or
	 * below the to value.
	 */
	public Customer fromCustomer;
	public Customer toCustomer;
	public Department fromDepartment;
	public Department toDepartment;
	public Wearer fromWearer;
	public Wearer toWearer;
	/**
	 * Primitive numbers cannot be null, so an unset bound stays 0 and only the range rule in the
	 * class comment tells it apart from a set one.
	 */
	public long fromEmployment;
	public long toEmployment;
	public WearerFunction fromFunction;
	public WearerFunction toFunction;
	public Product fromProduct;
	public Product toProduct;
	public SizeDefinition fromSize;
	public SizeDefinition toSize;
	public FinishingMethod fromFinishingMethod;
	public FinishingMethod toFinishingMethod;
	public int fromNrOfWashes;
	public int toNrOfWashes;
	public Date notScannedFrom;
	public Date notScannedTo;
	public Date issueDateFrom;
	public Date issueDateTo;
	public Date flagDateFrom;
	public Date flagDateTo;
	public Date dateInactiveFrom;
	public Date dateInactiveTo;
	/**
	 * Neither this field nor the int option fields below have a matching toString helper, so the
	 * report cannot print them through this class.
	 */
	public Flag flagToBeRemoved;
	/**
	 * These option values are stored as given, with no check against a set of allowed values.
	 */
	public int filterType;
	public int poolItemsType;
	public int flagFilterType;
	public int processFlagType;
	public int flagFilterItemsPerWearer;
	public int flagFilterItemsUnFlagged;
	public int onlyInvLinesWithMaxInventory;
	/**
	 * A plain boolean that defaults to false, so a caller that never sets it gets false.
	 */
	public boolean personalizedGarments;

	public String toStringFromCustomer()
	{
		// Joins the customer number and name with one space; for example, number 12 and name
		// "Smith" give "12 Smith".
		return fromCustomer == null ? "" : fromCustomer.getNumber() + " " + fromCustomer.getName();
	}

	public String toStringToCustomer()
	{
		return toCustomer == null ? "" : toCustomer.getNumber() + " " + toCustomer.getName();
	}

	public String toStringFromDepartment()
	{
		// Only the department number is printed, with no name, unlike the customer helpers above.
		return fromDepartment == null ? "" : String.valueOf(fromDepartment.getNumber());
	}

	public String toStringToDepartment()
	{
		return toDepartment == null ? "" : String.valueOf(toDepartment.getNumber());
	}

	public String toStringFromWearer()
	{
		return fromWearer == null ? "" : String.valueOf(fromWearer.getWearerNumber());
	}

	public String toStringToWearer()
	{
		return toWearer == null ? "" : String.valueOf(toWearer.getWearerNumber());
	}

	public String toStringFromEmployment()
	{
		// The value is printed even when the bound is unset, so 0 appears as "0" and not as an
		// empty string.
		return String.valueOf(fromEmployment);
	}

	public String toStringToEmployment()
	{
		return String.valueOf(toEmployment);
	}

	public String toStringFromFunction()
	{
		return fromFunction == null ? "" : fromFunction.getCode();
	}

	public String toStringToFunction()
	{
		return toFunction == null ? "" : toFunction.getCode();
	}

	public String toStringFromProduct()
	{
		return fromProduct == null ? "" : fromProduct.getCode();
	}

	public String toStringToProduct()
	{
		return toProduct == null ? "" : toProduct.getCode();
	}

	public String toStringFromSize()
	{
		return fromSize == null ? "" : fromSize.getCode();
	}

	public String toStringToSize()
	{
		return toSize == null ? "" : toSize.getCode();
	}

	public String toStringFromFinishingMethod()
	{
		return fromFinishingMethod == null ? "" : fromFinishingMethod.getCode();
	}

	public String toStringToFinishingMethod()
	{
		return toFinishingMethod == null ? "" : toFinishingMethod.getCode();
	}

	public String toStringFromNrOfWashes()
	{
		return String.valueOf(fromNrOfWashes);
	}

	public String toStringToNrOfWashes()
	{
		return String.valueOf(toNrOfWashes);
	}

	public String toStringNotScannedFrom()
	{
		return dateToString(notScannedFrom);
	}

	public String toStringNotScannedTo()
	{
		return dateToString(notScannedTo);
	}

	public String toStringIssueDateFrom()
	{
		return dateToString(issueDateFrom);
	}

	public String toStringIssueDateTo()
	{
		return dateToString(issueDateTo);
	}

	public String toStringFlagDateFrom()
	{
		return dateToString(flagDateFrom);
	}

	public String toStringFlagDateTo()
	{
		return dateToString(flagDateTo);
	}

	/**
	 * The name is spelled differently from its partner toStringdateInactiveTo, so callers must use
	 * each name exactly as it stands.
	 */
	public String toStringdateInactivFrom()
	{
		return dateToString(dateInactiveFrom);
	}

	public String toStringdateInactiveTo()
	{
		return dateToString(dateInactiveTo);
	}

	public String toStringFlagFilterItemsPerWearer()
	{
		return String.valueOf(flagFilterItemsPerWearer);
	}

	public String toStringFlagFilterItemsUnFlagged()
	{
		return String.valueOf(flagFilterItemsUnFlagged);
	}

	public String toStringOnlyInvLinesWithMaxInventory()
	{
		return String.valueOf(onlyInvLinesWithMaxInventory);
	}

	/**
	 * A null date gives an empty string; otherwise java.sql.Date.toString gives the yyyy-mm-dd
	 * form, so every date bound prints in that one pattern.
	 */
	private static String dateToString(Date date)
	{
		return date == null ? "" : date.toString();
	}
}
