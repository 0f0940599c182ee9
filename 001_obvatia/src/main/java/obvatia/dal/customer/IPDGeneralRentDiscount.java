package obvatia.dal.customer;

import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.dal.IPersistenceDelegate;

public interface IPDGeneralRentDiscount extends IPersistenceDelegate<GeneralRentDiscount>
{
}
