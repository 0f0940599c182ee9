package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.dal.IPersistenceDelegate;

public interface IPDEmailSetting extends IPersistenceDelegate<EmailSetting> {

}
