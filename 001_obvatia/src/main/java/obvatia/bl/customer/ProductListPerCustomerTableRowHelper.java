package obvatia.bl.customer;

public class ProductListPerCustomerTableRowHelper
{
}
