/*
 * Extends SpecialCharge for one client invoice category, keeping an old amount, a new amount and
 * the start date from which the new one applies. getActiveAmount picks between the two for a given
 * date; the other members store or return their fields unchanged.
 */
package obvatia.bl.pwb;

import java.sql.Date;

import obvatia.bl.billing.SpecialCharge;

public class ClientInvoiceCategoryCharge extends SpecialCharge {

	private static final long serialVersionUID = 1L;

	public ClientInvoiceCategoryCharge() {
		super();
	}

	public ClientInvoiceCategoryCharge(long id) {
		this();
		setID(id);
	}

	private boolean fixedAmount;
	/**
	 * An int whose values are not interpreted in this class.
	 */
	private int frequency;
	private Date startDate;
	private double newAmount;
	private double oldAmount;
	/**
	 * Nullable, like the priceOnDelNote fields of the note line and the special charge record.
	 */
	private Double priceondelnote;
	private ClientInvoiceCategory clientInvoiceCategory;

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getNewAmount() {
		return newAmount;
	}

	public void setNewAmount(double newAmount) {
		this.newAmount = newAmount;
	}

	public double getOldAmount() {
		return oldAmount;
	}

	public void setOldAmount(double oldAmount) {
		this.oldAmount = oldAmount;
	}

	public Double getPriceondelnote() {
		return priceondelnote;
	}

	public void setPriceondelnote(Double priceondelnote) {
		this.priceondelnote = priceondelnote;
	}

	public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
		this.clientInvoiceCategory = clientInvoiceCategory;
	}

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The amount that applies on the date: the new amount from the start date on, the old one
	 * before it.
	 */
	public double getActiveAmount(java.util.Date date) {
		// A missing start date or a missing date falls back to newAmount. With the start on day
		// 10, a date on day 9 gives oldAmount, while day 10 itself gives newAmount because the
		// before comparison is strict. The comparison works on milliseconds, so a date later on
		// the start day is not before it.
		if (startDate == null || date == null || !date.before(startDate))
			return newAmount;
		return oldAmount;
	}

	public ClientInvoiceCategory getClientInvoiceCategory() {
		return clientInvoiceCategory;
	}
}
