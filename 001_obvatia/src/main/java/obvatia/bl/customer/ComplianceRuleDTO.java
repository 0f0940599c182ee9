package obvatia.bl.customer;

public class ComplianceRuleDTO
{
}
