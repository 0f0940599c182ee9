/*
 * Persistent group of statement and invoice-delivery settings, all plain fields with getters and
 * setters. The booleans default to false, sendStatement to 0 and the frequency to null until set.
 * No method here combines or validates the settings.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractComponentBilling extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * The fax and e-mail flags are independent, so both, either or neither may be on. Nothing here
	 * ties them to the sendStatement value.
	 */
	private boolean sendStatementByFax;
	private boolean sendStatementByEmail;
	private int sendStatement;
	/**
	 * The frequency is kept as free text and is not parsed or checked in this class.
	 */
	private String statementFrequency;
	private boolean attachInvoiceCopies;
	/**
	 * When left unset this reads false, the same as an explicit false.
	 */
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

	public void setSendStatementByFax(boolean sendStatementByFax)
	{
		this.sendStatementByFax = sendStatementByFax;
	}

	public boolean isSendStatementByEmail()
	{
		return sendStatementByEmail;
	}

	public void setSendStatementByEmail(boolean sendStatementByEmail)
	{
		this.sendStatementByEmail = sendStatementByEmail;
	}

	public int getSendStatement()
	{
		return sendStatement;
	}

	public void setSendStatement(int sendStatement)
	{
		this.sendStatement = sendStatement;
	}

	public String getStatementFrequency()
	{
		return statementFrequency;
	}

	public void setStatementFrequency(String statementFrequency)
	{
		this.statementFrequency = statementFrequency;
	}

	public boolean isAttachInvoiceCopies()
	{
		return attachInvoiceCopies;
	}

	public void setAttachInvoiceCopies(boolean attachInvoiceCopies)
	{
		this.attachInvoiceCopies = attachInvoiceCopies;
	}

	public boolean isStatementPerCustomer()
	{
		return statementPerCustomer;
	}

	public void setStatementPerCustomer(boolean statementPerCustomer)
	{
		this.statementPerCustomer = statementPerCustomer;
	}
}
