/*
 * Holds a single confirmed-completely flag under its own persistent id; the flag is false until
 * set. It keeps no reference to a PickList or a PickListLine.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick List Line AS, a persistent object of the garment area.
 */
public class PickListLineAS extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean confirmedCompletely;

	public PickListLineAS() {
		super();
	}

	public PickListLineAS(long id) {
		super(id);
	}

	public void setConfirmedCompletely(boolean confirmedCompletely) {
		this.confirmedCompletely = confirmedCompletely;
	}

	public boolean isConfirmedCompletely() {
		return confirmedCompletely;
	}

}
