/*
 * Persistent pairing of a ContractAttribute with a compliancy rule held as text.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CompliancyTemplateLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ContractAttribute contractAttribute;
	/**
	 * The rule is stored as text exactly as given. Nothing here parses or checks it, unlike the
	 * Integer rule carried by ComplianceRuleDTO.
	 */
	private String compliancyRule;

	public CompliancyTemplateLine()
	{
	}

	public CompliancyTemplateLine(long id)
	{
		super(id);
	}

	public ContractAttribute getContractAttribute()
	{
		return contractAttribute;
	}

	public void setContractAttribute(ContractAttribute contractAttribute)
	{
		this.contractAttribute = contractAttribute;
	}

	public String getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(String compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}
}
