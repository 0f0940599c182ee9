/*
 * One characteristic value of a treatment scan: the Characteristic, a date, number or string
 * value, and the TreatmentScan it belongs to, which can be set but has no getter here.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Characteristic;

public class TreatmentScanCharacteristic extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Characteristic characteristic;
	/**
	 * The three value fields of different types sit side by side, and nothing here makes them
	 * exclusive; each is null until set, and numberValue is a boxed Double so that it can be.
	 */
	private Date dateValue;
	private Double numberValue;
	private String stringValue;
	private TreatmentScan treatmentScan;

	public TreatmentScanCharacteristic()
	{
		super();
	}

	public TreatmentScanCharacteristic(long id)
	{
		super(id);
	}

	public Characteristic getCharacteristic()
	{
		return characteristic;
	}

	public void setCharacteristic(Characteristic characteristic)
	{
		this.characteristic = characteristic;
	}

	public Date getDateValue()
	{
		return dateValue;
	}

	public void setDateValue(Date dateValue)
	{
		this.dateValue = dateValue;
	}

	public Double getNumberValue()
	{
		return numberValue;
	}

	public void setNumberValue(Double numberValue)
	{
		this.numberValue = numberValue;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	public void setTreatmentScan(TreatmentScan treatmentScan)
	{
		this.treatmentScan = treatmentScan;
	}
}
