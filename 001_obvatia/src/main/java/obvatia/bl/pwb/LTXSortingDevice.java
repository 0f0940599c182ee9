/*
 * A persistent sorting device with an IO type and a maximum of locations; the maximum is held as
 * an untyped Object, so callers must cast it back to whatever type they stored.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingDevice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public LTXSortingDevice() {
		super();
	}

	public LTXSortingDevice(long id) {
		this();
		setID(id);
	}

	private Object maxLocations;
	private int ioType;

	public Object getMaxLocations() {
		return maxLocations;
	}

	public void setMaxLocations(Object maxLocations) {
		this.maxLocations = maxLocations;
	}

	public int getIOType() {
		return ioType;
	}

	public void setIOType(int ioType) {
		this.ioType = ioType;
	}

}
