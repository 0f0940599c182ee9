package obvatia.dal.customer;

import obvatia.bl.customer.Chain;
import obvatia.dal.IPersistenceDelegate;

public interface IPDChain extends IPersistenceDelegate<Chain>
{
}
