package obvatia.dal.customer;

public class PDLanguage
{
}
