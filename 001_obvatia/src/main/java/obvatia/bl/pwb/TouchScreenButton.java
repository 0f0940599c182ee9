package obvatia.bl.pwb;

import obvatia.bl.product.FinishingMethod;

import obvatia.bl.PersistentObject;

public class TouchScreenButton extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public TouchScreenButton() {
		super();
	}

	public TouchScreenButton(long id) {
		this();
		setID(id);
	}

	private int count;
	private FinishingMethod finishingMethod;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

}
