package obvatia.bl.customer;

public class DeliverySchemeProcedures
{
}
