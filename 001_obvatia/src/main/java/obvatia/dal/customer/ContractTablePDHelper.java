package obvatia.dal.customer;

public class ContractTablePDHelper
{
}
