package obvatia.dal.customer;

public class PDProductListPerCustomer
{
}
