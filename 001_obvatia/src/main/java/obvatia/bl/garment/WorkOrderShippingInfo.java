package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Shipping Info, a persistent object of the garment area.
 */
public class WorkOrderShippingInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public WorkOrderShippingInfo() {
		super();
	}

	public WorkOrderShippingInfo(long id) {
		super(id);
	}

}
