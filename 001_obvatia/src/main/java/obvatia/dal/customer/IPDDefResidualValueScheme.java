package obvatia.dal.customer;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;

public interface IPDDefResidualValueScheme extends IPersistenceDelegate<DefResidualValueScheme>
{
}
