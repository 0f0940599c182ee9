package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * POSplit Criterion Type, a persistent object of the garment area.
 */
public class POSplitCriterionType extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public POSplitCriterionType() {
		super();
	}

	public POSplitCriterionType(long id) {
		super(id);
	}

}
