package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class SystemSettingValue extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SystemSettingValue() {
		super();
	}

	public SystemSettingValue(long id) {
		this();
		setID(id);
	}

}
