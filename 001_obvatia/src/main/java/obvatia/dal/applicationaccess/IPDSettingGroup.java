/*
 * Generic persistence delegate for SettingGroup with no operations of its own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SettingGroup;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSettingGroup extends IPersistenceDelegate<SettingGroup> {

}
