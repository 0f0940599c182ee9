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
	 * The definition whose range holds the age (in weeks), else the last one.
	 */
	public ResValSchemeDefinition getProperDefinition(int age)
	{
		if (definitions == null || definitions.isEmpty())
			return null;
		ResValSchemeDefinition last = null;
		for (Object o : definitions)
		{
			ResValSchemeDefinition d = (ResValSchemeDefinition) o;
			if (age >= d.getRangeStart() && age <= d.getRangeEnd())
				return d;
			last = d;
		}
		return last;
	}

	/**
	 * The residual value of an item issued on issueDate (and already aged issueAge weeks then)
	 * at referenceDate: [age in weeks, percentage]. The weeks used count from calculationWeeks.
	 */
	public ArrayList determineResidualValue(Date issueDate, int issueAge, Date referenceDate, int extraWeeks)
	{
		ArrayList ret = new ArrayList();
		int age = issueAge + extraWeeks;
		if (issueDate != null && referenceDate != null)
			age += (int) (ABSUtil.diffInDays(issueDate, referenceDate) / 7);
		if (age < 0)
			age = 0;
		ResValSchemeDefinition def = getProperDefinition(age);
		ret.add(Integer.valueOf(age));
		ret.add(Double.valueOf(def == null ? 0 : def.getCalculatedValue(age)));
		return ret;
	}
}
