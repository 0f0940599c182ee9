package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfAntennaModel extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UhfAntennaModel() {
		super();
	}

	public UhfAntennaModel(long id) {
		this();
		setID(id);
	}

	private Object gain;

	public Object getGain() {
		return gain;
	}

	public void setGain(Object gain) {
		this.gain = gain;
	}

}
