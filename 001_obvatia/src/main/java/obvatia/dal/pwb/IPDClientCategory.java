package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientCategory;
import obvatia.dal.IPersistenceDelegate;

public interface IPDClientCategory extends IPersistenceDelegate<ClientCategory> {

}
