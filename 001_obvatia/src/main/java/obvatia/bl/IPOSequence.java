/*
 * Adds a short position number to a stored child, so that its siblings keep their order.
 */
package obvatia.bl;

/**
 * A child entity kept in an order of its own among the children of its parent.
 */
public interface IPOSequence extends IPOChild
{
	public short getSequenceNumber();

	public void setSequenceNumber(short sequenceNumber);
}
