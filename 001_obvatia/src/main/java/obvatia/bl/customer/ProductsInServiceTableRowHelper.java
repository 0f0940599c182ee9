package obvatia.bl.customer;

public class ProductsInServiceTableRowHelper
{
}
