/*
 * Models a personal unique item issued to a wearer. Its wearer employment is the pivot from which
 * the department, the distribution point ID and the fallback customer are derived. It is also
 * copied into the scans, issue history lines and garment dispenser transactions built here.
 * Per-issue counters, the original wearer employment and inventory, the deposit stock location and
 * the free-extra and loss flags are plain fields that callers set. makeScan calls the buildScan
 * override, which adds the wearer link to the base scan, and the two make methods return new
 * objects without storing anything on the item.
 */
package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.UserSession;

public class UniqueItemNonPool extends UniqueItem implements IUniqueItemNonPool
{
	private static final long serialVersionUID = 1L;

	private String depositStockLocation;
	private Date endDateFreeExtra;
	private int garmentSequenceNumber;
	private Date movedDate;
	/**
	 * The original pair sits beside the current wearerEmployment and wearerInventory. All four are
	 * set independently, and nothing here copies one pair into the other.
	 */
	private WearerEmployment originalWearerEmployment;
	private WearerInventory originalWearerInventory;
	/**
	 * Counters for the current issue are plain ints written by callers; no method here increments
	 * or resets them.
	 */
	private int repairsThisIssue;
	private WorkOrderLine replacementWorkOrderLine;
	private int rewashThisIssue;
	private int washesThisIssue;
	/**
	 * Null is allowed: getDepartment, getDistributionPointID and getCustomer fall back, and
	 * buildScan then adds no wearer link.
	 */
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;
	private boolean chargedForLoss;
	private boolean freeExtraGarment;
	private ArrayList allEmblems;

	public UniqueItemNonPool()
	{
		super();
	}

	public UniqueItemNonPool(long id)
	{
		super(id);
	}

	/**
	 * The unique item as a personal (non-pool) item: its unique item fields are taken over.
	 */
	public UniqueItemNonPool(UniqueItem uniqueItem)
	{
		super(uniqueItem);
	}

	public String getDepositStockLocation()
	{
		return depositStockLocation;
	}

	public void setDepositStockLocation(String depositStockLocation)
	{
		this.depositStockLocation = depositStockLocation;
	}

	public Date getEndDateFreeExtra()
	{
		return endDateFreeExtra;
	}

	public void setEndDateFreeExtra(Date endDateFreeExtra)
	{
		this.endDateFreeExtra = endDateFreeExtra;
	}

	public int getGarmentSequenceNumber()
	{
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber)
	{
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public Date getMovedDate()
	{
		return movedDate;
	}

	public void setMovedDate(Date movedDate)
	{
		this.movedDate = movedDate;
	}

	public WearerEmployment getOriginalWearerEmployment()
	{
		return originalWearerEmployment;
	}

	public void setOriginalWearerEmployment(WearerEmployment originalWearerEmployment)
	{
		this.originalWearerEmployment = originalWearerEmployment;
	}

	public WearerInventory getOriginalWearerInventory()
	{
		return originalWearerInventory;
	}

	public void setOriginalWearerInventory(WearerInventory originalWearerInventory)
	{
		this.originalWearerInventory = originalWearerInventory;
	}

	public int getRepairsThisIssue()
	{
		return repairsThisIssue;
	}

	public void setRepairsThisIssue(int repairsThisIssue)
	{
		this.repairsThisIssue = repairsThisIssue;
	}

	public WorkOrderLine getReplacementWorkOrderLine()
	{
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine)
	{
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getRewashThisIssue()
	{
		return rewashThisIssue;
	}

	public void setRewashThisIssue(int rewashThisIssue)
	{
		this.rewashThisIssue = rewashThisIssue;
	}

	public int getWashesThisIssue()
	{
		return washesThisIssue;
	}

	public void setWashesThisIssue(int washesThisIssue)
	{
		this.washesThisIssue = washesThisIssue;
	}

	/**
	 * The department of the wearer's distribution point.
	 */
	public Department getDepartment()
	{
		// A null employment or a null distribution point both give null rather than an exception.
		if (wearerEmployment == null || wearerEmployment.getDistributionPoint() == null)
			return null;
		return wearerEmployment.getDistributionPoint().getDepartment();
	}

	/**
	 * The customer of the wearer's department, else of the wearer.
	 */
	public Customer getCustomer()
	{
		// The superclass customer wins whenever it is non-null. The wearer's customer is used only
		// when it is null, and null stays null if there is no employment or wearer. Example: super
		// gives null and the wearer's customer is C, so the result is C; super gives D, so the
		// result is D even if the wearer has C.
		Customer customer = super.getCustomer();
		if (customer == null && wearerEmployment != null && wearerEmployment.getWearer() != null)
			customer = wearerEmployment.getWearer().getCustomer();
		return customer;
	}

	public long getDistributionPointID()
	{
		// -1 means no distribution point, the same value the pool item returns, so callers test
		// for -1 rather than null.
		if (wearerEmployment == null || wearerEmployment.getDistributionPoint() == null)
			return -1L;
		return wearerEmployment.getDistributionPoint().getID();
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInventory getWearerInventory()
	{
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory)
	{
		this.wearerInventory = wearerInventory;
	}

	public boolean isChargedForLoss()
	{
		return chargedForLoss;
	}

	public void setChargedForLoss(boolean chargedForLoss)
	{
		this.chargedForLoss = chargedForLoss;
	}

	public boolean isFreeExtraGarment()
	{
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(boolean freeExtraGarment)
	{
		this.freeExtraGarment = freeExtraGarment;
	}

	public void setAllEmblems(ArrayList allEmblems)
	{
		this.allEmblems = allEmblems;
	}

	/**
	 * The issue history line of this item issued to its wearer for the customer, in the item's own
	 * grade, with the grade the wearer asked for. A free of charge item is issued without an amount.
	 */
	public IssueHistory makeIssueHistory(UserSession session, Date inCircDate, Customer customer, long requestedGradeID, boolean itemFreeOfCharge)
	{
		// Passes the item's own quality grade ID to the inherited overload, with true when no
		// related customer is set. A null fixed info or grade throws NullPointerException here.
		// The setters below run after that call, so their values replace whatever it put in those
		// fields.
		IssueHistory history = makeIssueHistory(session, inCircDate, getUniqueItemFixedInfo().getQualityGrade().getID(), getRelatedCustomer() == null);
		history.setUniqueItem(this);
		history.setCustomer(customer);
		history.setWearerEmployment(wearerEmployment);
		history.setRequestedGrade(new QualityGrade(requestedGradeID));
		// Zeroing comes last, so a free-of-charge item ends with amount 0 whatever amount was set
		// before.
		if (itemFreeOfCharge)
			history.setAmount(0);
		return history;
	}

	/**
	 * A new scan of this item; the caller sets its transaction type.
	 */
	public Scan makeScan()
	{
		return buildScan();
	}

	/**
	 * The scan of the item with its wearer.
	 */
	protected Scan buildScan()
	{
		// The base scan is built first, and the wearer link is added only when an employment is
		// set.
		Scan scan = super.buildScan();
		if (wearerEmployment != null)
			scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmployment.getID()));
		return scan;
	}

	/**
	 * The garment dispenser transaction that tells the dispenser of this item's issue.
	 */
	public GDTransaction makeGDTransactionForIssue(long gdTransactionStatusID)
	{
		// Each call builds a fresh transaction stamped with the current time. Nothing is stored on
		// the item, so repeated calls give separate transactions.
		GDTransaction gdTransaction = new GDTransaction();
		gdTransaction.setStatus(new Status(gdTransactionStatusID));
		gdTransaction.setBusinessUnit(getBusinessUnit());
		// Uses this class's getCustomer, so the wearer's customer fills in when the superclass has
		// none.
		gdTransaction.setCustomer(getCustomer());
		gdTransaction.setPrimaryID(getPrimaryID());
		gdTransaction.setSecondaryID(getSecondaryID());
		gdTransaction.setCustomerOwned(isCustomerOwned());
		gdTransaction.setNumberOfWashings(getWashesTotal());
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		// Product and size are optional; when either is absent, its code is simply left unset.
		if (getProduct() != null)
			gdTransaction.setProductCode(getProduct().getCode());
		if (getSizeDefinition() != null)
			gdTransaction.setSizeCode(getSizeDefinition().getLegacySizeCode());
		return gdTransaction;
	}
}
