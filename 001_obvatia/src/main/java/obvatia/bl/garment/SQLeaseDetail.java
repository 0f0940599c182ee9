/*
 * Links one UniqueItem to an SQLease and records a residual value for it; the fields can only be
 * written here, through unchecked setters, and they start as null and 0.0.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

/**
 * SQLease Detail, a persistent object of the garment area.
 */
public class SQLeaseDetail extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private double residualValue;
	private SQLease sQLease;
	private UniqueItem uniqueItem;

	public SQLeaseDetail() {
		super();
	}

	public SQLeaseDetail(long id) {
		super(id);
	}

	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public void setSQLease(SQLease sQLease) {
		this.sQLease = sQLease;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

}
