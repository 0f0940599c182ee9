/*
 * Holds one presort batch as a persistent object: the batch it belongs to, its presort number, a
 * closed flag, a delivery date and an rdnCreated count. Each property is a plain field behind an
 * accessor pair, with no checks or derived values.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.PersistentObject;

public class PresortBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public PresortBatch() {
		super();
	}

	/**
	 * Runs the no-argument constructor first so any setup done there comes before the inherited
	 * setID stores the key.
	 */
	public PresortBatch(long id) {
		this();
		setID(id);
	}

	private Batch batch;
	private int presortNumber;
	private boolean closed;
	private Date deliveryDate;
	private int rdnCreated;

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public int getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(int presortNumber) {
		this.presortNumber = presortNumber;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getRdnCreated() {
		return rdnCreated;
	}

	public void setRdnCreated(int rdnCreated) {
		this.rdnCreated = rdnCreated;
	}

}
