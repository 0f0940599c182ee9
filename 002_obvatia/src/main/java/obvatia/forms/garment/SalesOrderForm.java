/*
 * Work order screen for sales orders: it reuses WorkOrderForm, sets the sales order title and
 * supplies a JSalesOrder started from the sales order entry.
 */
package obvatia.forms.garment;

import obvatia.swing.JABSPresentationObjectGeneric;

import java.awt.Frame;

/**
 * The sales order screen of the menu: the work order screen showing sales orders (JSalesOrder).
 */
public class SalesOrderForm extends WorkOrderForm {

	public SalesOrderForm(Frame f) {
		// Uses access type 0 when none is given.
		this(0, f);
	}

	public SalesOrderForm(int accessType, Frame f) {
		super(accessType, f);
		setTitle(res.getString("titleSalesOrder"));
	}

	protected JABSPresentationObjectGeneric createPresentationObject() {
		return new JSalesOrder(JWorkOrder.STARTED_FROM_SO);
	}
}
