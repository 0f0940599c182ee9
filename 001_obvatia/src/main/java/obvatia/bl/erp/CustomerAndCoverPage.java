package obvatia.bl.erp;

public class CustomerAndCoverPage
{
}
