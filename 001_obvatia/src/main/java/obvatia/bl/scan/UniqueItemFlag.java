package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.product.Color;
import obvatia.bl.product.TreatmentType;

public class UniqueItemFlag extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private Color color;
	private String exportGDCode;
	private String freeText;
	private Date startDate;
	private TreatmentType treatmentType;
	private long uniqueItemID;
	private boolean assignFlagCancelScan;
	private boolean exportToGarmentDispenser;
	private boolean autoFlag;
	private boolean autoNotSelectableFlag;
	private short flagType;

	public UniqueItemFlag()
	{
		super();
	}

	public UniqueItemFlag(long id)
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

	public Color getColor()
	{
		return color;
	}

	public String getExportGDCode()
	{
		return exportGDCode;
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

	public boolean isAssignFlagCancelScan()
	{
		return assignFlagCancelScan;
	}

	public boolean isExportToGarmentDispenser()
	{
		return exportToGarmentDispenser;
	}

	public void setAutoFlag(boolean autoFlag)
	{
		this.autoFlag = autoFlag;
	}

	public void setAutoNotSelectableFlag(boolean autoNotSelectableFlag)
	{
		this.autoNotSelectableFlag = autoNotSelectableFlag;
	}

	public void setFlagType(short flagType)
	{
		this.flagType = flagType;
	}
}
