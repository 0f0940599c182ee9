package obvatia.bl.customer;

public class PriceListCodeChangedException
{
}
