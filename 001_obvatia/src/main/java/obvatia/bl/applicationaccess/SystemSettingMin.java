package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class SystemSettingMin implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	private boolean usedAsDefault;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isUsedAsDefault() {
		return usedAsDefault;
	}

	public void setUsedAsDefault(boolean usedAsDefault) {
		this.usedAsDefault = usedAsDefault;
	}

}
