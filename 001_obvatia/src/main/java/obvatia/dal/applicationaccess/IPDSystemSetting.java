package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.dal.IPersistenceDelegate;

public interface IPDSystemSetting extends IPersistenceDelegate<SystemSetting> {

	public int getNumberOfHoursForGraphDisplay(Transaction trans, long plantID) throws ServerArchipelException;
	public Object getSystemSettingList(Transaction trans) throws ServerArchipelException;

}
