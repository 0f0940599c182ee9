package obvatia.bl.customer;

public class ProcessInactivateCustomerDeliverySchemes
{
}
