/*
 * A persistent treatment scan that holds the Scan it belongs to, the treatment type and date, free
 * notes and a list of characteristics; TreatmentScanCharacteristic records point back to one
 * through setTreatmentScan.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.TreatmentType;

public class TreatmentScan extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A raw ArrayList, so element types are not checked, and it stays null until set: callers need
	 * casts and a null check.
	 */
	private ArrayList allTreatmentScanCharacteristics;
	private String notes;
	private Scan scan;
	private Date treatmentDate;
	private TreatmentType treatmentType;

	public TreatmentScan()
	{
		super();
	}

	public TreatmentScan(long id)
	{
		super(id);
	}

	public ArrayList getAllTreatmentScanCharacteristics()
	{
		return allTreatmentScanCharacteristics;
	}

	public void setAllTreatmentScanCharacteristics(ArrayList allTreatmentScanCharacteristics)
	{
		this.allTreatmentScanCharacteristics = allTreatmentScanCharacteristics;
	}

	public String getNotes()
	{
		return notes;
	}

	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	public Scan getScan()
	{
		return scan;
	}

	public void setScan(Scan scan)
	{
		this.scan = scan;
	}

	public Date getTreatmentDate()
	{
		return treatmentDate;
	}

	public void setTreatmentDate(Date treatmentDate)
	{
		this.treatmentDate = treatmentDate;
	}

	public TreatmentType getTreatmentType()
	{
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType)
	{
		this.treatmentType = treatmentType;
	}
}
