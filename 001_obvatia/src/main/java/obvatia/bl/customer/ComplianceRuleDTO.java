/*
 * Immutable serializable value: the constructor fixes the rule, the same-user-group flag and the
 * tooltip, and no setters follow.
 */
package obvatia.bl.customer;

import java.io.Serializable;

/**
 * The compliance rule of a contract attribute for one field of a screen: 0 the field may be
 * changed, 1 only by the same user group; with the tooltip shown when the field is locked.
 */
public class ComplianceRuleDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * An Integer rather than an int, so it may be null; a caller must check for null before
	 * unboxing it.
	 */
	private final Integer complianceRule;
	private final boolean sameUserGroup;
	private final String complianceRuleToolTip;

	public ComplianceRuleDTO(Integer complianceRule, boolean sameUserGroup, String complianceRuleToolTip)
	{
		this.complianceRule = complianceRule;
		this.sameUserGroup = sameUserGroup;
		this.complianceRuleToolTip = complianceRuleToolTip;
	}

	public Integer getComplianceRule()
	{
		return complianceRule;
	}

	public boolean isSameUserGroup()
	{
		return sameUserGroup;
	}

	public String getComplianceRuleToolTip()
	{
		return complianceRuleToolTip;
	}
}
