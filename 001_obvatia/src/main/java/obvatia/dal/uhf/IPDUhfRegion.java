package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfRegion;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUhfRegion extends IPersistenceDelegate<UhfRegion> {

}
