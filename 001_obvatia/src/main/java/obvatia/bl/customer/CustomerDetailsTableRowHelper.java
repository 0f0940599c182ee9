package obvatia.bl.customer;

public class CustomerDetailsTableRowHelper
{
}
