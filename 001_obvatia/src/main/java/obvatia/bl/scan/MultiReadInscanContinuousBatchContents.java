/*
 * One read of a continuous inscan batch: the id code, an info text, an approved item count, an
 * exception id and the scan time. Each value is written through its own setter and read back
 * unchanged, with no validation or derivation.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Timestamp;

public class MultiReadInscanContinuousBatchContents implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int approvedItems;
	private String idCode;
	private String info;
	/**
	 * A primitive long, so an unset value reads as 0 rather than null; the getter and setter use
	 * the same spelling as the field.
	 */
	private long multiReadEceptionID;
	/**
	 * The Timestamp reference is stored as given, not copied.
	 */
	private Timestamp scanTimestamp;

	public MultiReadInscanContinuousBatchContents()
	{
	}

	public void setApprovedItems(int approvedItems)
	{
		this.approvedItems = approvedItems;
	}

	public void setIDCode(String idCode)
	{
		this.idCode = idCode;
	}

	public void setInfo(String info)
	{
		this.info = info;
	}

	public void setMultiReadEceptionID(long multiReadEceptionID)
	{
		this.multiReadEceptionID = multiReadEceptionID;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}

	public int getApprovedItems()
	{
		return approvedItems;
	}

	public String getIDCode()
	{
		return idCode;
	}

	public String getInfo()
	{
		return info;
	}

	public long getMultiReadEceptionID()
	{
		return multiReadEceptionID;
	}

	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}
}
