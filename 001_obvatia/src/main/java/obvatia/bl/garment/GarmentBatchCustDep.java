/*
 * Pairs a customer ID and a department ID, held as plain longs rather than linked objects, with a
 * delivery date. Only getters are declared, so callers can read these values but cannot set them
 * through this class.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Garment Batch Cust Dep, a persistent object of the garment area.
 */
public class GarmentBatchCustDep extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private Date deliveryDate;
	private long departmentID;

	public GarmentBatchCustDep() {
		super();
	}

	public GarmentBatchCustDep(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public long getDepartmentID() {
		return departmentID;
	}

}
