package obvatia.dal.ors;

import obvatia.bl.ors.SterilizerProcess;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSterilizerProcess extends IPersistenceDelegate<SterilizerProcess> {

}
