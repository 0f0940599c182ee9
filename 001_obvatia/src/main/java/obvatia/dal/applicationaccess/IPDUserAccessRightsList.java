package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GeneralAccessRightsList;
import obvatia.dal.IPDPOChild;

/**
 * The general access rights of a system user, stored as children of the user.
 */
public interface IPDUserAccessRightsList extends IPDPOChild<GeneralAccessRightsList> {

}
