package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.PersistentObject;

public class BatchPickUp extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Batch batch;
	private Date pickUpDate;

	public BatchPickUp() {
		super();
	}

	public BatchPickUp(long id) {
		this();
		setID(id);
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}
}
