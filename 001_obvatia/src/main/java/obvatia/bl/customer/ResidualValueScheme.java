/*
 * Holds a residual value scheme with its list of ResValSchemeDefinition bands and computes an
 * item's residual value. determineResidualValue derives an age from days or washes.
 * getProperDefinition then picks the band holding that age, and that band's getCalculatedValue
 * gives the percentage.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.util.ABSUtil;

public class ResidualValueScheme extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private int calculationBasis;
	private int internalValueMaxWeeks;
	private int calculationWeeks;
	private int replacementPriceType;
	private ArrayList definitions;
	private String code;

	public ResidualValueScheme()
	{
	}

	public ResidualValueScheme(long id)
	{
		super(id);
	}

	public int getCalculationBasis()
	{
		return calculationBasis;
	}

	public void setCalculationBasis(int calculationBasis)
	{
		this.calculationBasis = calculationBasis;
	}

	public int getInternalValueMaxWeeks()
	{
		return internalValueMaxWeeks;
	}

	public void setInternalValueMaxWeeks(int internalValueMaxWeeks)
	{
		this.internalValueMaxWeeks = internalValueMaxWeeks;
	}

	public int getCalculationWeeks()
	{
		return calculationWeeks;
	}

	public void setCalculationWeeks(int calculationWeeks)
	{
		this.calculationWeeks = calculationWeeks;
	}

	public int getReplacementPriceType()
	{
		return replacementPriceType;
	}

	public void setReplacementPriceType(int replacementPriceType)
	{
		this.replacementPriceType = replacementPriceType;
	}

	public ArrayList getDefinitions()
	{
		return definitions;
	}

	public void setDefinitions(ArrayList definitions)
	{
		this.definitions = definitions;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * The definition whose range holds the age (weeks or washes, by the calculation basis); null
	 * when none does.
	 */
	public ResValSchemeDefinition getProperDefinition(int age)
	{
		// No list means no band matches, which determineResidualValue reports as value 0 for any
		// age above 0.
		if (definitions == null)
			return null;
		for (Object o : definitions)
		{
			// The list is raw, so any element that is not a ResValSchemeDefinition throws
			// ClassCastException here.
			ResValSchemeDefinition d = (ResValSchemeDefinition) o;
			// Both range ends are inclusive and the list is scanned in order, so with overlapping
			// bands the first listed one wins. For example, bands 0 to 10 and 10 to 20 both hold
			// age 10, and the first is chosen.
			if (age >= d.getRangeStart() && age <= d.getRangeEnd())
				return d;
		}
		return null;
	}

	/**
	 * The residual value at referenceDate of an item last issued on lastIssueDate, that was in
	 * circulation daysInCircPrevIssue days before: [norm lifetime (the width of the range of the
	 * age), percentage]. The age is the weeks in circulation, or the washes on calculation basis 2;
	 * age 0 is the full value, an age that no range holds is 0.
	 */
	public ArrayList determineResidualValue(Date referenceDate, int daysInCircPrevIssue, Date lastIssueDate, int washesTotal)
	{
		ArrayList ret = new ArrayList();
		int days = daysInCircPrevIssue;
		if (lastIssueDate != null && referenceDate != null)
			days += ABSUtil.getDaysBetween(lastIssueDate, referenceDate);
		// Days round up to whole weeks: 8 days give ceil(8 / 7.0) = 2 weeks, 7 days give 1 and 0
		// days give 0.
		int age = calculationBasis == 2 ? washesTotal : (int) Math.ceil(days / 7.0);
		// Age 0 skips the lookup and is reported as 100 percent with norm lifetime 0, whatever
		// bands exist.
		ResValSchemeDefinition def = age == 0 ? null : getProperDefinition(age);
		// Norm lifetime is end minus start, so a band from 10 to 20 gives 10.
		ret.add(Integer.valueOf(def == null ? 0 : def.getRangeEnd() - def.getRangeStart()));
		ret.add(Double.valueOf(age == 0 ? 100 : def == null ? 0 : def.getCalculatedValue(age)));
		return ret;
	}
}
