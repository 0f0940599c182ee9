/*
 * Records one temporary assignment that ties a unique item link to a wearer employment at a
 * distribution point. It holds an issue-to-wearer timestamp, a return-from-wearer timestamp, an
 * rfwTransactionType and an int origin. All members are plain accessors with no checks. The
 * callers decide the order of the two timestamps and when the transaction type is present.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;

/**
 * Wearer Temp Assignment, a persistent object of the garment area.
 */
public class WearerTempAssignment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private DistributionPoint distributionPoint;
	/**
	 * Both values are Timestamps, so they keep the time of day. Nothing here checks that the
	 * return timestamp comes after the issue timestamp, or that either one is set before the
	 * other.
	 */
	private Timestamp issueToWearerDate;
	/**
	 * A plain int code that is 0 until set; the setter accepts any value.
	 */
	private int origin;
	private Timestamp returnFromWearerDate;
	private TransactionType rfwTransactionType;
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

	public Timestamp getIssueToWearerDate() {
		return issueToWearerDate;
	}

	public void setIssueToWearerDate(Timestamp issueToWearerDate) {
		this.issueToWearerDate = issueToWearerDate;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Timestamp getReturnFromWearerDate() {
		return returnFromWearerDate;
	}

	public void setReturnFromWearerDate(Timestamp returnFromWearerDate) {
		this.returnFromWearerDate = returnFromWearerDate;
	}

	public void setRfwTransactionType(TransactionType rfwTransactionType) {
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

	public TransactionType getRfwTransactionType() {
		return rfwTransactionType;
	}

}
