package obvatia.bl.customer;

public class SettleWebCatalogRoutesProcessing
{
}
