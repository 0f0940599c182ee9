/*
 * Persistent link of one Contract to one ContractAttribute, with the compliancy rule that applies,
 * held as text. It has the same shape as CompliancyTemplateLine but is bound to a specific
 * contract. All three fields are stored as given and are null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractCompliancy extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Contract contract;
	private String compliancyRule;
	private ContractAttribute contractAttribute;

	public ContractCompliancy()
	{
	}

	public ContractCompliancy(long id)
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

	public String getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(String compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public ContractAttribute getContractAttribute()
	{
		return contractAttribute;
	}

	public void setContractAttribute(ContractAttribute contractAttribute)
	{
		this.contractAttribute = contractAttribute;
	}
}
