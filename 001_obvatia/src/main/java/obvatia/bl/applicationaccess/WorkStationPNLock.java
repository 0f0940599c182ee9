/*
 * Persistent pairing of one workstation with one packing note. It only holds the two references
 * and checks neither of them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.delivery.PackingNote;

import obvatia.bl.PersistentObject;

public class WorkStationPNLock extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public WorkStationPNLock() {
		super();
	}

	public WorkStationPNLock(long id) {
		this();
		setID(id);
	}

	private Workstation workstation;

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	private PackingNote packingNote;

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Workstation getWorkstation() {
		return workstation;
	}
	public PackingNote getPackingNote() {
		return packingNote;
	}
}
