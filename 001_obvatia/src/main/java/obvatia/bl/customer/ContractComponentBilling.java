package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractComponentBilling extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private boolean sendStatementByFax;
	private boolean sendStatementByEmail;
	private String sendStatement;
	private String statementFrequency;
	private boolean attachInvoiceCopies;
	private boolean statementPerCustomer;

	public ContractComponentBilling()
	{
	}

	public ContractComponentBilling(long id)
	{
		super(id);
	}

	public boolean isSendStatementByFax()
	{
		return sendStatementByFax;
	}

	public boolean isSendStatementByEmail()
	{
		return sendStatementByEmail;
	}

	public String getSendStatement()
	{
		return sendStatement;
	}

	public String getStatementFrequency()
	{
		return statementFrequency;
	}

	public boolean isAttachInvoiceCopies()
	{
		return attachInvoiceCopies;
	}

	public boolean isStatementPerCustomer()
	{
		return statementPerCustomer;
	}
}
