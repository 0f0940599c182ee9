package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class SystemSetting extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SystemSetting() {
		super();
	}

	public SystemSetting(long id) {
		this();
		setID(id);
	}

	private boolean plant;
	private String name;
	private String value;
	private int maxValue;

	public boolean getPlant() {
		return plant;
	}

	public void setPlant(boolean plant) {
		this.plant = plant;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

}
