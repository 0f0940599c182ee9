/*
 * Persistent link from a customer's product list entry to a double factor, with plain accessors
 * only. The factor defaults to 0.0 and is taken as given, with no range check, and no scheme
 * object is referenced here.
 */
package obvatia.bl.ors;

import obvatia.bl.customer.ProductListPerCustomer;

import obvatia.bl.PersistentObject;

public class PLPCTreatmentCheckScheme extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public PLPCTreatmentCheckScheme() {
		super();
	}

	public PLPCTreatmentCheckScheme(long id) {
		this();
		setID(id);
	}

	private ProductListPerCustomer productListPerCustomer;
	private double factor;

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

}
