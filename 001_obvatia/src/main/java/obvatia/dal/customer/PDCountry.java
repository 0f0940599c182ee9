package obvatia.dal.customer;

public class PDCountry
{
}
