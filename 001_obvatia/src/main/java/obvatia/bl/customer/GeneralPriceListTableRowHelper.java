package obvatia.bl.customer;

public class GeneralPriceListTableRowHelper
{
}
