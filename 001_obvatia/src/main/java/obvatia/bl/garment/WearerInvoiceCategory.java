/*
 * Holds a code and a description for one wearer invoice category as a persistent object, with
 * plain accessors and no checks; both strings are null until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Wearer Invoice Category, a persistent object of the garment area.
 */
public class WearerInvoiceCategory extends PersistentObject {

	private static final long serialVersionUID = 1L;
	private String code;
	private String description;


	public WearerInvoiceCategory() {
		super();
	}

	public WearerInvoiceCategory(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

}
