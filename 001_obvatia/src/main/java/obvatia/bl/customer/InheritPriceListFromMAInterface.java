package obvatia.bl.customer;

public class InheritPriceListFromMAInterface
{
}
