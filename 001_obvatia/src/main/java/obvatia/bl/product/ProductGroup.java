/*
 * Holds the settings of a product group as a PersistentObjectDesc: a code, a legacy code, a
 * description string, an Activity, two plant departments, eight TurnoverGroup references and three
 * boolean flags. Every field is a plain reference or primitive reached through its own getter and
 * setter, with no validation, defaults or links between fields, so callers must fill each one they
 * later read. The two constructors only hand off to the superclass, one of them with an id.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.PlantDepartment;

public class ProductGroup extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Object fields start null, so getters such as getActivity return null for a group whose
	 * fields were never set.
	 */
	private Activity activity;
	/**
	 * Each TurnoverGroup field is an independent reference and none falls back to another;
	 * getRentTurnoverGroup stays null even when salesTurnoverGroup is set.
	 */
	private TurnoverGroup advanceTurnoverGroup;
	private String code;
	private TurnoverGroup correctionsTurnoverGroup;
	private String legacyProductGroupCode;
	private TurnoverGroup lossTurnoverGroup;
	private PlantDepartment plantDepartment;
	private TurnoverGroup rentTurnoverGroup;
	private TurnoverGroup replacementTurnoverGroup;
	private TurnoverGroup salesTurnoverGroup;
	/**
	 * Same type as plantDepartment, written with its full package name; the two departments are
	 * stored separately and may differ or both be null.
	 */
	private obvatia.bl.plant.PlantDepartment soilReceivingPlantDepartment;
	/**
	 * getStrDescription returns this field alone, and setStrDescription writes only here, touching
	 * nothing held by PersistentObjectDesc.
	 */
	private String strDescription;
	private TurnoverGroup washCOGTurnoverGroup;
	private TurnoverGroup washTurnoverGroup;
	/**
	 * The three flags read false until their setters are called.
	 */
	private boolean allowBundleSort;
	private boolean correctionOverDeliveries;
	private boolean correctionShortages;

	public ProductGroup()
	{
		super();
	}

	/**
	 * Hands the id to PersistentObjectDesc; no field of this class is set from it.
	 */
	public ProductGroup(long id)
	{
		super(id);
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public TurnoverGroup getAdvanceTurnoverGroup()
	{
		return advanceTurnoverGroup;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public TurnoverGroup getCorrectionsTurnoverGroup()
	{
		return correctionsTurnoverGroup;
	}

	public String getLegacyProductGroupCode()
	{
		return legacyProductGroupCode;
	}

	public void setLegacyProductGroupCode(String legacyProductGroupCode)
	{
		this.legacyProductGroupCode = legacyProductGroupCode;
	}

	public TurnoverGroup getLossTurnoverGroup()
	{
		return lossTurnoverGroup;
	}

	public PlantDepartment getPlantDepartment()
	{
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment)
	{
		this.plantDepartment = plantDepartment;
	}

	public TurnoverGroup getRentTurnoverGroup()
	{
		return rentTurnoverGroup;
	}

	public TurnoverGroup getReplacementTurnoverGroup()
	{
		return replacementTurnoverGroup;
	}

	public TurnoverGroup getSalesTurnoverGroup()
	{
		return salesTurnoverGroup;
	}

	public obvatia.bl.plant.PlantDepartment getSoilReceivingPlantDepartment()
	{
		return soilReceivingPlantDepartment;
	}

	public String getStrDescription()
	{
		return strDescription;
	}

	public TurnoverGroup getWashCOGTurnoverGroup()
	{
		return washCOGTurnoverGroup;
	}

	public TurnoverGroup getWashTurnoverGroup()
	{
		return washTurnoverGroup;
	}

	public boolean isAllowBundleSort()
	{
		return allowBundleSort;
	}

	public boolean isCorrectionOverDeliveries()
	{
		return correctionOverDeliveries;
	}

	public boolean isCorrectionShortages()
	{
		return correctionShortages;
	}

	public void setAdvanceTurnoverGroup(TurnoverGroup advanceTurnoverGroup)
	{
		this.advanceTurnoverGroup = advanceTurnoverGroup;
	}

	public void setCorrectionsTurnoverGroup(TurnoverGroup correctionsTurnoverGroup)
	{
		this.correctionsTurnoverGroup = correctionsTurnoverGroup;
	}

	public void setLossTurnoverGroup(TurnoverGroup lossTurnoverGroup)
	{
		this.lossTurnoverGroup = lossTurnoverGroup;
	}

	public void setRentTurnoverGroup(TurnoverGroup rentTurnoverGroup)
	{
		this.rentTurnoverGroup = rentTurnoverGroup;
	}

	public void setReplacementTurnoverGroup(TurnoverGroup replacementTurnoverGroup)
	{
		this.replacementTurnoverGroup = replacementTurnoverGroup;
	}

	public void setSalesTurnoverGroup(TurnoverGroup salesTurnoverGroup)
	{
		this.salesTurnoverGroup = salesTurnoverGroup;
	}

	/**
	 * Accepts null or any department, including the one already held in plantDepartment, since no
	 * check ties the two together.
	 */
	public void setSoilReceivingPlantDepartment(PlantDepartment soilReceivingPlantDepartment)
	{
		this.soilReceivingPlantDepartment = soilReceivingPlantDepartment;
	}

	public void setStrDescription(String strDescription)
	{
		this.strDescription = strDescription;
	}

	public void setWashCOGTurnoverGroup(TurnoverGroup washCOGTurnoverGroup)
	{
		this.washCOGTurnoverGroup = washCOGTurnoverGroup;
	}

	public void setWashTurnoverGroup(TurnoverGroup washTurnoverGroup)
	{
		this.washTurnoverGroup = washTurnoverGroup;
	}

	public void setAllowBundleSort(boolean allowBundleSort)
	{
		this.allowBundleSort = allowBundleSort;
	}

	public void setCorrectionOverDeliveries(boolean correctionOverDeliveries)
	{
		this.correctionOverDeliveries = correctionOverDeliveries;
	}

	/**
	 * Like the other flag setters it only stores the value, so correctionOverDeliveries and
	 * correctionShortages may both be true at once.
	 */
	public void setCorrectionShortages(boolean correctionShortages)
	{
		this.correctionShortages = correctionShortages;
	}
}
