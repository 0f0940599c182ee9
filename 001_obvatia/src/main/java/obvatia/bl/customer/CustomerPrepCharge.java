/*
 * A persisted price entry that adds an optional reason code to GenericPrice, so one customer can
 * hold a general preparation charge alongside reason-specific ones.
 */
package obvatia.bl.customer;

import obvatia.bl.garment.ReasonCode;

/**
 * A preparation charge price of a customer, for the issues of a reason code or (without reason
 * code) for all issues.
 */
public class CustomerPrepCharge extends GenericPrice
{
	private static final long serialVersionUID = 1L;

	private ReasonCode reasonCode;

	public CustomerPrepCharge()
	{
	}

	public CustomerPrepCharge(long id)
	{
		super(id);
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}
}
