package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientInvoiceCategory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientInvoiceCategory() {
		super();
	}

	public ClientInvoiceCategory(long id) {
		this();
		setID(id);
	}

	private int minimumInvoiceWeight;
	private int invoiceTo;

	public int getMinimumInvoiceWeight() {
		return minimumInvoiceWeight;
	}

	public void setMinimumInvoiceWeight(int minimumInvoiceWeight) {
		this.minimumInvoiceWeight = minimumInvoiceWeight;
	}

	public int getInvoiceTo() {
		return invoiceTo;
	}

	public void setInvoiceTo(int invoiceTo) {
		this.invoiceTo = invoiceTo;
	}

}
