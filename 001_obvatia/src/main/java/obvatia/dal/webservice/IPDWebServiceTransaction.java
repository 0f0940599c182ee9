package obvatia.dal.webservice;

public interface IPDWebServiceTransaction
{
}
