/*
 * Holds one untyped value with an int data type beside it; nothing here checks that the value's
 * class matches the data type.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class FlexObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private Object value;
	private int datatype;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}


	public int getDatatype() {
		return datatype;
	}

}
