package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * POSplit Criterion Type, a persistent object of the garment area.
 */
public class POSplitCriterionType extends PersistentObject {

	private static final long serialVersionUID = 1L;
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

}
