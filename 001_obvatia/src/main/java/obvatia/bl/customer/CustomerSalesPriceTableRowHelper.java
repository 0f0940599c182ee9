package obvatia.bl.customer;

public class CustomerSalesPriceTableRowHelper
{
}
