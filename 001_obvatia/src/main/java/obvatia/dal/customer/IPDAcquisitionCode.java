package obvatia.dal.customer;

import obvatia.bl.customer.AcquisitionCode;
import obvatia.dal.IPersistenceDelegate;

public interface IPDAcquisitionCode extends IPersistenceDelegate<AcquisitionCode>
{
}
