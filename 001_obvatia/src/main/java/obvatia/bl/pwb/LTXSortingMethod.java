/*
 * A described persistent sort method that extends PersistentObjectDesc rather than
 * PersistentObject and adds only a code and a sort type, both unchecked.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObjectDesc;

public class LTXSortingMethod extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public LTXSortingMethod() {
		super();
	}

	public LTXSortingMethod(long id) {
		this();
		setID(id);
	}

	private String code;
	private int sortType;

	public void setCode(String code) {
		this.code = code;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public String getCode() {
		return code;
	}

	public int getSortType() {
		return sortType;
	}
}
