/*
 * Describes a purchase order split criterion type by a code and a list of loaded descriptions, and
 * derives a display text from them that falls back to the code.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * POSplit Criterion Type, a persistent object of the garment area.
 */
public class POSplitCriterionType extends PersistentObject {

	private static final long serialVersionUID = 1L;
	/**
	 * A raw ArrayList, so its elements are not type-checked; getDescription uses only the first
	 * element, and only when it is a DescriptionObject.
	 */
	private ArrayList allDescriptions;
	private String code;


	public POSplitCriterionType() {
		super();
	}

	public POSplitCriterionType(long id) {
		super(id);
	}

	public void setAllDescriptions(ArrayList allDescriptions) {
		this.allDescriptions = allDescriptions;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ArrayList getAllDescriptions() {
		return allDescriptions;
	}

	public String getCode() {
		return code;
	}

	/** The (first) description loaded with the type, else its code. */
	public String getDescription() {
		// If the first element is a DescriptionObject with null text, or is any other kind of
		// object, the code is returned, because later elements are never tried.
		if (allDescriptions != null && !allDescriptions.isEmpty() && allDescriptions.get(0) instanceof obvatia.bl.DescriptionObject) {
			String d = ((obvatia.bl.DescriptionObject) allDescriptions.get(0)).getDescription();
			if (d != null) {
				return d;
			}
		}
		return code;
	}
}
