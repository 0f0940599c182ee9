/*
 * Describes a flag as placed on one unique item: the general flag's ID, code and descriptions,
 * plus this placement's start date, remark, treatment type and item ID.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;

public class UniqueItemFlag extends Flag
{
	private static final long serialVersionUID = 1L;

	private String freeText;
	private Date startDate;
	private TreatmentType treatmentType;
	private long uniqueItemID;

	public UniqueItemFlag()
	{
		super();
	}

	public UniqueItemFlag(long id)
	{
		super(id);
	}

	/**
	 * The flag put on an item from the given date, with its remark.
	 */
	public UniqueItemFlag(Flag flag, Date startDate, String freeText)
	{
		// Taking the flag's ID means this object shares it rather than having one of its own. A
		// null flag throws here. Treatment type and item ID stay unset until their setters run.
		super(flag.getID());
		setCode(flag.getCode());
		setAllDescriptions(flag.getAllDescriptions());
		this.startDate = startDate;
		this.freeText = freeText;
	}

	public String getFreeText()
	{
		return freeText;
	}

	public void setFreeText(String freeText)
	{
		this.freeText = freeText;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}

	public long getUniqueItemID()
	{
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID)
	{
		this.uniqueItemID = uniqueItemID;
	}
}
