/*
 * Holds one tax entry of a client delivery note: a tax group, the amount the tax applies over, the
 * percentage and the resulting tax amount. The four values are set independently and returned
 * unchanged. The tax amount is not computed from the other two here, so a caller that changes
 * either of them must also update the tax amount to keep them consistent.
 */
package obvatia.bl.pwb;

import obvatia.bl.billing.TaxGroup;

import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteTax extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public ClientDeliveryNoteTax() {
		super();
	}

	public ClientDeliveryNoteTax(long id) {
		this();
		setID(id);
	}

	private TaxGroup taxgroup;
	private double overamount;
	private double taxpercentage;

	public TaxGroup getTaxgroup() {
		return taxgroup;
	}

	public void setTaxgroup(TaxGroup taxgroup) {
		this.taxgroup = taxgroup;
	}

	public double getOveramount() {
		return overamount;
	}

	public void setOveramount(double overamount) {
		this.overamount = overamount;
	}

	public double getTaxpercentage() {
		return taxpercentage;
	}

	public void setTaxpercentage(double taxpercentage) {
		this.taxpercentage = taxpercentage;
	}

	private double taxamount;

	public double getTaxamount() {
		return taxamount;
	}

	public void setTaxamount(double taxamount) {
		this.taxamount = taxamount;
	}

}
