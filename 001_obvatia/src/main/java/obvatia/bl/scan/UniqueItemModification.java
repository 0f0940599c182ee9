/*
 * Only the sequence number is added; the ID and all other data come from Modification.
 */
package obvatia.bl.scan;

import obvatia.bl.product.Modification;

/**
 * A modification as made on a unique item (its ID is the modification's), with its place in the
 * item's sequence.
 */
public class UniqueItemModification extends Modification
{
	private static final long serialVersionUID = 1L;

	/**
	 * A short, so values run from -32768 to 32767; a new object reads 0.
	 */
	private short sequenceNumber;

	public UniqueItemModification()
	{
		super();
	}

	public UniqueItemModification(long id)
	{
		super(id);
	}

	public short getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

}
