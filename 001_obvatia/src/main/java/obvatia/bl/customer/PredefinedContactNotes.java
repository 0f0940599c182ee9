/*
 * A predefined contact note: the description fields of PersistentObjectDesc plus a sequence
 * number.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class PredefinedContactNotes extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	/**
	 * Held as a String, so comparing it as text puts "10" before "9".
	 */
	private String sequenceNumber;

	public PredefinedContactNotes()
	{
	}

	public PredefinedContactNotes(long id)
	{
		super(id);
	}

	public String getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
