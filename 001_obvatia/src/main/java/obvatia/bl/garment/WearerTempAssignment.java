package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.UniqueItemLink;

/**
 * Wearer Temp Assignment, a persistent object of the garment area.
 */
public class WearerTempAssignment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	private Date issueToWearerDate;
	private int origin;
	private Date returnFromWearerDate;
	private int rfwTransactionType;
	private UniqueItemLink uniqueItemLink;
	private WearerEmployment wearerEmployment;

	public WearerTempAssignment() {
		super();
	}

	public WearerTempAssignment(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Date getIssueToWearerDate() {
		return issueToWearerDate;
	}

	public void setIssueToWearerDate(Date issueToWearerDate) {
		this.issueToWearerDate = issueToWearerDate;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Date getReturnFromWearerDate() {
		return returnFromWearerDate;
	}

	public void setReturnFromWearerDate(Date returnFromWearerDate) {
		this.returnFromWearerDate = returnFromWearerDate;
	}

	public void setRfwTransactionType(int rfwTransactionType) {
		this.rfwTransactionType = rfwTransactionType;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public int getOrigin() {
		return origin;
	}

	public int getRfwTransactionType() {
		return rfwTransactionType;
	}

}
