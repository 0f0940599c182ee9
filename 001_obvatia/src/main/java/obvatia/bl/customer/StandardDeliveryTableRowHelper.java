package obvatia.bl.customer;

public class StandardDeliveryTableRowHelper
{
}
