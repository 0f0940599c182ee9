/*
 * Extends Modification with one extra value, a short sequence number; every other piece of state
 * comes from Modification.
 */
package obvatia.bl.garment;

import obvatia.bl.product.Modification;

/**
 * A modification on a wearer inventory line, with its place (1 to 3) on the line.
 */
public class WearerInventoryModification extends Modification {

	private static final long serialVersionUID = 1L;

	private short sequenceNumber;

	public WearerInventoryModification() {
		super();
	}

	public WearerInventoryModification(long id) {
		super(id);
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Stores any short exactly as given, because the setter checks no range; the value is 0 until
	 * it is set.
	 */
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
