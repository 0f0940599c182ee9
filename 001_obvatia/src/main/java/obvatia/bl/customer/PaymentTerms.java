/*
 * Payment terms with a code and description. They hold net payment in days and in months, a first
 * discount with its days, a second discount with its days kept as text, and a term type. Values
 * are stored as given, without checks.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;

public class PaymentTerms extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private int netPaymentDays;
	private int discountDays;
	private double paymentDiscount;
	/**
	 * The second discount and its days are Strings while the first pair is numeric, so callers
	 * parse them themselves.
	 */
	private String paymentDiscount2;
	private String discountDays2;
	/**
	 * An int code with no range check; this class does not decide whether days or months apply.
	 */
	private int paymentTermType;
	/**
	 * Defaults to 0 on a new object.
	 */
	private int netPaymentMonths;

	public PaymentTerms()
	{
	}

	public PaymentTerms(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getNetPaymentDays()
	{
		return netPaymentDays;
	}

	public void setNetPaymentDays(int netPaymentDays)
	{
		this.netPaymentDays = netPaymentDays;
	}

	public int getDiscountDays()
	{
		return discountDays;
	}

	public void setDiscountDays(int discountDays)
	{
		this.discountDays = discountDays;
	}

	public double getPaymentDiscount()
	{
		return paymentDiscount;
	}

	public void setPaymentDiscount(double paymentDiscount)
	{
		this.paymentDiscount = paymentDiscount;
	}

	public String getPaymentDiscount2()
	{
		return paymentDiscount2;
	}

	public void setPaymentDiscount2(String paymentDiscount2)
	{
		this.paymentDiscount2 = paymentDiscount2;
	}

	public String getDiscountDays2()
	{
		return discountDays2;
	}

	public void setDiscountDays2(String discountDays2)
	{
		this.discountDays2 = discountDays2;
	}

	public int getPaymentTermType()
	{
		return paymentTermType;
	}

	public void setPaymentTermType(int paymentTermType)
	{
		this.paymentTermType = paymentTermType;
	}

	public int getNetPaymentMonths()
	{
		return netPaymentMonths;
	}
}
