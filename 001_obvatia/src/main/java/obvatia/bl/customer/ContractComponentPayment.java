/*
 * Persistent payment settings made of a PaymentTerms reference and two int finance-charge values,
 * all defaulting to null or 0.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractComponentPayment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private PaymentTerms paymentTerms;
	/**
	 * A plain int count of days, 0 until set; negative values are not rejected here.
	 */
	private int financeChargeDays;
	/**
	 * An int code that this class does not interpret; it reads 0 until set.
	 */
	private int putFinanceChargeOn;

	public ContractComponentPayment()
	{
	}

	public ContractComponentPayment(long id)
	{
		super(id);
	}

	public PaymentTerms getPaymentTerms()
	{
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms)
	{
		this.paymentTerms = paymentTerms;
	}

	public int getFinanceChargeDays()
	{
		return financeChargeDays;
	}

	public void setFinanceChargeDays(int financeChargeDays)
	{
		this.financeChargeDays = financeChargeDays;
	}

	public int getPutFinanceChargeOn()
	{
		return putFinanceChargeOn;
	}

	public void setPutFinanceChargeOn(int putFinanceChargeOn)
	{
		this.putFinanceChargeOn = putFinanceChargeOn;
	}
}
