/*
 * Links a customer product line and a reason code to the residual value scheme that applies to
 * that pair, as a persistent record of the three references. It does no lookup itself. Each
 * reference is stored as given and stays null until it is set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

public class ResValSchemePerPLPCReasonCode extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ProductListPerCustomer productListPerCustomer;
	private ReasonCode reasonCode;
	private ResidualValueScheme residualValueScheme;

	public ResValSchemePerPLPCReasonCode()
	{
	}

	public ResValSchemePerPLPCReasonCode(long id)
	{
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}
}
