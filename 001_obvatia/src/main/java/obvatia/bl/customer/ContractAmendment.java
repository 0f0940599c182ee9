/*
 * Persistent amendment row whose only state of its own is the Contract it belongs to, null until
 * setContract is called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractAmendment extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Contract contract;

	public ContractAmendment()
	{
	}

	public ContractAmendment(long id)
	{
		super(id);
	}

	public Contract getContract()
	{
		return contract;
	}

	public void setContract(Contract contract)
	{
		this.contract = contract;
	}
}
