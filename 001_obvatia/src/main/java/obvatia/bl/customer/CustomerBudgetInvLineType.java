/*
 * Links a customer budget definition to one invoice line type, one pair per record. Both
 * references start null and are set independently. Nothing here stops the same pair from being
 * recorded twice, and setCustomerBudgetDefinition does not add this record to the definition's
 * allCustomerBudgetLineTypes list.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;

public class CustomerBudgetInvLineType extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private CustomerBudgetDefinition customerBudgetDefinition;
	private InvoiceLineType invoiceLineType;

	public CustomerBudgetInvLineType()
	{
	}

	public CustomerBudgetInvLineType(long id)
	{
		super(id);
	}

	public CustomerBudgetDefinition getCustomerBudgetDefinition()
	{
		return customerBudgetDefinition;
	}

	public void setCustomerBudgetDefinition(CustomerBudgetDefinition customerBudgetDefinition)
	{
		this.customerBudgetDefinition = customerBudgetDefinition;
	}

	public InvoiceLineType getInvoiceLineType()
	{
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}
}
