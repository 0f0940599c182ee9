package obvatia.bl;

public class AmountPerDay
{
}
