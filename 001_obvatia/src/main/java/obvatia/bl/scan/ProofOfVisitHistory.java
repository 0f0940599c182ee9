/*
 * Records one proof-of-visit entry for persistence: a barcode, whether it was scanned, and the
 * visit's date and time, each stored and returned as given with no validation.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class ProofOfVisitHistory extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String barcode;
	/**
	 * Primitive flag, so a new record reads false until setScanned is called.
	 */
	private boolean scanned;
	private Timestamp visitDateTime;

	public ProofOfVisitHistory()
	{
		super();
	}

	public ProofOfVisitHistory(long id)
	{
		super(id);
	}

	public void setBarcode(String barcode)
	{
		this.barcode = barcode;
	}

	public void setScanned(boolean scanned)
	{
		this.scanned = scanned;
	}

	public void setVisitDateTime(Timestamp visitDateTime)
	{
		this.visitDateTime = visitDateTime;
	}

	public String getBarcode()
	{
		return barcode;
	}

	public boolean isScanned()
	{
		return scanned;
	}

	public Timestamp getVisitDateTime()
	{
		return visitDateTime;
	}
}
