package obvatia.bl.customer;

public class SettleSubcontractorRoutesProcessing
{
}
