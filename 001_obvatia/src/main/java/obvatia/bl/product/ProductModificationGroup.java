/*
 * Extends ModificationGroup with the position that a product gives the group.
 */
package obvatia.bl.product;

/**
 * A modification group as a product holds it: the group (same ID) at its position 1 to 3 on the
 * product.
 */
public class ProductModificationGroup extends ModificationGroup
{
	private static final long serialVersionUID = 1L;

	/**
	 * The setter checks no range, so keeping the value between 1 and 3 is up to the caller.
	 */
	private short sequenceNumber;

	public ProductModificationGroup()
	{
		super();
	}

	public ProductModificationGroup(long id)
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
