package obvatia.dal.ors;

import obvatia.bl.ors.UniqueORPackCart;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueORPackCart extends IPersistenceDelegate<UniqueORPackCart> {

}
