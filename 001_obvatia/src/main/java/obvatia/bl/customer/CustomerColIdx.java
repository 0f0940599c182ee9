package obvatia.bl.customer;

public class CustomerColIdx
{
}
