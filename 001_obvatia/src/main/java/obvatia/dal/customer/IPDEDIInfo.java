package obvatia.dal.customer;

import obvatia.bl.customer.EDIInfo;
import obvatia.dal.IPersistenceDelegate;

public interface IPDEDIInfo extends IPersistenceDelegate<EDIInfo>
{
}
