package obvatia.bl.customer;

public class CGPCountButtonDTO
{
}
