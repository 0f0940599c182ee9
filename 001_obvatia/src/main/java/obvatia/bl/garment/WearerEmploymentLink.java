/*
 * Holds a compact record of a wearer employment: the wearer's name, number and search name next to
 * a DistributionPointLink and the WearerEmployment itself. The wearer values are separate copies,
 * so they do not follow later changes to the Wearer unless they are set again. Each method reads
 * or replaces one field.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.PersistentObject;

/**
 * Wearer Employment Link, a persistent object of the garment area.
 */
public class WearerEmploymentLink extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String wearerName;
	/**
	 * A long like Wearer.wearerNumber, so the value passes across without conversion.
	 */
	private long wearerNumber;
	private String wearerSearchName;
	/**
	 * A DistributionPointLink rather than the DistributionPoint that WearerEmployment holds; the
	 * two are not kept in step here.
	 */
	private DistributionPointLink distributionPoint;
	/**
	 * The full employment object; setting it does not refresh the copied name, number or search
	 * name.
	 */
	private WearerEmployment wearerEmployment;

	public WearerEmploymentLink() {
		super();
	}

	public WearerEmploymentLink(long id) {
		// Builds the link for a given ID; all other fields start as null or 0.
		super(id);
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getWearerSearchName() {
		return wearerSearchName;
	}

	public DistributionPointLink getDistributionPoint() {
		return distributionPoint;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setDistributionPoint(DistributionPointLink distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public void setWearerSearchName(String wearerSearchName) {
		this.wearerSearchName = wearerSearchName;
	}
}
