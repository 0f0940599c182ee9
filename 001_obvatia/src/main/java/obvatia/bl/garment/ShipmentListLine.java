/*
 * Persistent shipment list line whose only own value is a transport unit number, an int that reads
 * 0 until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Shipment List Line, a persistent object of the garment area.
 */
public class ShipmentListLine extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public ShipmentListLine() {
		super();
	}

	public ShipmentListLine(long id) {
		super(id);
	}

	/**
	 * Declared below the constructors, yet an ordinary instance field like the others.
	 */
	private int transportUnitNumber;

	public int getTransportUnitNumber() {
		return transportUnitNumber;
	}

	public void setTransportUnitNumber(int transportUnitNumber) {
		this.transportUnitNumber = transportUnitNumber;
	}
}
