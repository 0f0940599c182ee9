/*
 * Persistent per-plant settings of one Product: a fill percentage, a packing sequence, a put-up
 * type, a treatment check scheme, a washing process, an active flag and a changed-for-update flag.
 * fillPercentage and packingSequence are Integer, so null stays distinct from 0, while putUpType
 * is a plain int starting at 0. Product.addPlantsProductSetting collects these rows on the
 * product.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.Plant;

public class PlantProductSettings extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Unboxing a null getFillPercentage() into an int throws NullPointerException, so callers test
	 * for null first; the same holds for packingSequence.
	 */
	private Integer fillPercentage;
	private Integer packingSequence;
	private Plant plant;
	private Product product;
	private int putUpType;
	private TreatmentCheckScheme treatmentCheckScheme;
	private WashingProcess washProcess;
	private boolean active;
	/**
	 * Only a flag: setting it triggers nothing in this class.
	 */
	private boolean changedForUpdate;
	private Object fulfillmentGroup;
	private Object maxCartQty;

	public PlantProductSettings()
	{
		super();
	}

	public PlantProductSettings(long id)
	{
		super(id);
	}

	public Integer getFillPercentage()
	{
		return fillPercentage;
	}

	public Integer getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(Integer packingSequence)
	{
		this.packingSequence = packingSequence;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public int getPutUpType()
	{
		return putUpType;
	}

	public TreatmentCheckScheme getTreatmentCheckScheme()
	{
		return treatmentCheckScheme;
	}

	public WashingProcess getWashProcess()
	{
		return washProcess;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isChangedForUpdate()
	{
		return changedForUpdate;
	}

	public void setFulfillmentGroup(Object fulfillmentGroup)
	{
		this.fulfillmentGroup = fulfillmentGroup;
	}

	public void setMaxCartQty(Object maxCartQty)
	{
		this.maxCartQty = maxCartQty;
	}

	public void setFillPercentage(Integer fillPercentage)
	{
		this.fillPercentage = fillPercentage;
	}

	public void setPutUpType(int putUpType)
	{
		this.putUpType = putUpType;
	}

	public void setTreatmentCheckScheme(TreatmentCheckScheme treatmentCheckScheme)
	{
		this.treatmentCheckScheme = treatmentCheckScheme;
	}

	public void setWashProcess(WashingProcess washProcess)
	{
		this.washProcess = washProcess;
	}

	public void setChangedForUpdate(boolean changedForUpdate)
	{
		this.changedForUpdate = changedForUpdate;
	}
}
