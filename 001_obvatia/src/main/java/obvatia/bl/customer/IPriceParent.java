package obvatia.bl.customer;

public interface IPriceParent
{
}
