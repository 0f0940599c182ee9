package obvatia.bl.pwb;

import obvatia.bl.PersistentObjectDesc;

public class BatchColor extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public BatchColor() {
		super();
	}

	public BatchColor(long id) {
		this();
		setID(id);
	}

	private int batchColorNumber;
	private String screenColor;

	public void setBatchColorNumber(int batchColorNumber) {
		this.batchColorNumber = batchColorNumber;
	}

	public void setScreenColor(String screenColor) {
		this.screenColor = screenColor;
	}

	public int getBatchColorNumber() {
		return batchColorNumber;
	}

	public String getScreenColor() {
		return screenColor;
	}

}
