package obvatia.dal.customer;

import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.dal.IPersistenceDelegate;

public interface IPDGeneralWashDiscount extends IPersistenceDelegate<GeneralWashDiscount>
{
}
