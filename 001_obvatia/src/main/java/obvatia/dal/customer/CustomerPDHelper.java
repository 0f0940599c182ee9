package obvatia.dal.customer;

public class CustomerPDHelper
{
}
