/*
 * Records the scans of one unique residential item: the note line and timestamp of its inscan, the
 * note line and timestamp of its outscan, and a delayed flag. Both line links use
 * ClientDeliveryNoteLine, so one record can tie an item's arrival on one note line to its
 * departure on another. Fields start null or false and are stored and returned unchanged, and
 * nothing checks that the outscan follows the inscan.
 */
package obvatia.bl.pwb;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteLineScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientDeliveryNoteLineScan() {
		super();
	}

	public ClientDeliveryNoteLineScan(long id) {
		this();
		setID(id);
	}

	private UniqueResidentialItem uniqueResidentialItem;
	private ClientDeliveryNoteLine inscanClientDeliveryNoteLine;
	/**
	 * A null outscan timestamp or line means that no outscan value has been set on this object.
	 */
	private Timestamp outscanTimestamp;
	private ClientDeliveryNoteLine outscanClientDeliveryNoteLine;
	private Timestamp inscanTimestamp;
	/**
	 * The delayed flag is kept independent of the timestamps, and nothing here derives it from
	 * them.
	 */
	private boolean delayed;

	public UniqueResidentialItem getUniqueResidentialItem() {
		return uniqueResidentialItem;
	}

	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
		this.uniqueResidentialItem = uniqueResidentialItem;
	}

	public ClientDeliveryNoteLine getInscanClientDeliveryNoteLine() {
		return inscanClientDeliveryNoteLine;
	}

	public void setInscanClientDeliveryNoteLine(ClientDeliveryNoteLine inscanClientDeliveryNoteLine) {
		this.inscanClientDeliveryNoteLine = inscanClientDeliveryNoteLine;
	}

	public Timestamp getOutscanTimestamp() {
		return outscanTimestamp;
	}

	public void setOutscanTimestamp(Timestamp outscanTimestamp) {
		this.outscanTimestamp = outscanTimestamp;
	}

	public ClientDeliveryNoteLine getOutscanClientDeliveryNoteLine() {
		return outscanClientDeliveryNoteLine;
	}

	public void setOutscanClientDeliveryNoteLine(ClientDeliveryNoteLine outscanClientDeliveryNoteLine) {
		this.outscanClientDeliveryNoteLine = outscanClientDeliveryNoteLine;
	}

	public Timestamp getInscanTimestamp() {
		return inscanTimestamp;
	}

	public void setInscanTimestamp(Timestamp inscanTimestamp) {
		this.inscanTimestamp = inscanTimestamp;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

}
