package obvatia.bl.customer;

public class InterfaceAutomaticBilling
{
}
