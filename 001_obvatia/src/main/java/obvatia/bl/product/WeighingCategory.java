/*
 * Describable weighing category with a code, a legacy code, an EAN number, a registration unit, a
 * turnover group for billing, a process business-unit id and a weighting-use value. Besides the
 * descriptions kept by PersistentObjectDesc, it has its own strDescription string. All members are
 * plain accessors, and the long fields read 0 until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TurnoverGroup;

public class WeighingCategory extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * Held as a long, so any leading zeros of the number are not kept.
	 */
	private long eanNumber;
	private String legacyWeighingCategoryCode;
	/**
	 * The business unit is held by its id only, not as a BusinessUnit object, so the caller must
	 * resolve it.
	 */
	private long processBU_ID;
	private RegistrationUnit registrationUnit;
	private String strDescription;
	private TurnoverGroup turnoverGroup;
	private long weightingUse;

	public WeighingCategory()
	{
		super();
	}

	public WeighingCategory(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public long getEANNumber()
	{
		return eanNumber;
	}

	public String getLegacyWeighingCategoryCode()
	{
		return legacyWeighingCategoryCode;
	}

	public long getProcessBU_ID()
	{
		return processBU_ID;
	}

	public RegistrationUnit getRegistrationUnit()
	{
		return registrationUnit;
	}

	public String getStrDescription()
	{
		return strDescription;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public long getWeightingUse()
	{
		return weightingUse;
	}

	public void setEANNumber(long eanNumber)
	{
		this.eanNumber = eanNumber;
	}

	public void setLegacyWeighingCategoryCode(String legacyWeighingCategoryCode)
	{
		this.legacyWeighingCategoryCode = legacyWeighingCategoryCode;
	}

	public void setProcessBU_ID(long processBU_ID)
	{
		this.processBU_ID = processBU_ID;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit)
	{
		this.registrationUnit = registrationUnit;
	}

	public void setStrDescription(String strDescription)
	{
		this.strDescription = strDescription;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public void setWeightingUse(long weightingUse)
	{
		this.weightingUse = weightingUse;
	}
}
