/*
 * A persistent record of one changed row: the ID of the record, the action code of the change and
 * the ID of the scan behind it, built empty or with all three values at once.
 */
package obvatia.bl.webservice;

import obvatia.bl.PersistentObject;

/**
 * A change of a unique item (action "A" added, "U" updated, "D" deleted) that the web services
 * hand on to the customer's garment ordering; the scan that made it is linked once it is stored.
 */
public class WebServiceTransaction extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * ID of the changed record; as a primitive long it is 0 until it is set.
	 */
	private long recordID;
	private String action;
	/**
	 * Stays 0 until a scan is linked, because the field is a primitive long.
	 */
	private long scanID;

	public WebServiceTransaction()
	{
		super();
	}

	public WebServiceTransaction(long recordID, String action, long scanID)
	{
		super();
		this.recordID = recordID;
		this.action = action;
		this.scanID = scanID;
	}

	public long getRecordID()
	{
		return recordID;
	}

	public void setRecordID(long recordID)
	{
		this.recordID = recordID;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public long getScanID()
	{
		return scanID;
	}

	public void setScanID(long scanID)
	{
		this.scanID = scanID;
	}
}
