/*
 * Describes one non-uniquely coded item in a wearer inventory: a possible substitute product and
 * size, replacement and substitute work order lines, a flag with its start date, a reason code,
 * issue and rent-start dates, and loss-charge data. All state sits in plain fields behind setters
 * with no checks; identity comes from PersistentObject.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class NonUniqueItem extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * flag and flagStartDate are set separately, and clearing the flag does not clear the date, so
	 * callers must keep the pair consistent.
	 */
	private Flag flag;
	private Date flagStartDate;
	private Date issueDate;
	/**
	 * Independent of chargedForLoss; setting one never updates the other.
	 */
	private InvoiceLineProduct lossChargeInvoiceLine;
	private ReasonCode reasonCode;
	/**
	 * The replacement and substitute work order lines are separate fields, and each setter changes
	 * only its own field.
	 */
	private WorkOrderLine replacementWorkOrderLine;
	/**
	 * An int starting at 0; no uniqueness is checked here.
	 */
	private int sequenceNumber;
	private Date startRentDate;
	/**
	 * substituteProduct and substituteSizeDefinition are separate references, and nothing here
	 * checks the size against the product.
	 */
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WorkOrderLine substituteWorkOrderLine;
	private WearerInventory wearerInventory;
	/**
	 * The booleans default to false, so a new item counts as not charged, not free and not
	 * selected until set.
	 */
	private boolean chargedForLoss;
	private boolean freeItem;
	private boolean selected;
	private boolean allowToReplaceInActivePLPC;
	private boolean canBeUniquelyCoded;
	private long custID;

	public NonUniqueItem()
	{
		super();
	}

	public NonUniqueItem(long id)
	{
		super(id);
	}

	public Flag getFlag()
	{
		return flag;
	}

	public void setFlag(Flag flag)
	{
		this.flag = flag;
	}

	public Date getFlagStartDate()
	{
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate)
	{
		this.flagStartDate = flagStartDate;
	}

	public Date getIssueDate()
	{
		return issueDate;
	}

	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine()
	{
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine)
	{
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public WorkOrderLine getReplacementWorkOrderLine()
	{
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(WorkOrderLine replacementWorkOrderLine)
	{
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public Date getStartRentDate()
	{
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate)
	{
		this.startRentDate = startRentDate;
	}

	public Product getSubstituteProduct()
	{
		return substituteProduct;
	}

	public void setSubstituteProduct(Product substituteProduct)
	{
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition()
	{
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(SizeDefinition substituteSizeDefinition)
	{
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WorkOrderLine getSubstituteWorkOrderLine()
	{
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(WorkOrderLine substituteWorkOrderLine)
	{
		this.substituteWorkOrderLine = substituteWorkOrderLine;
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

	public boolean isFreeItem()
	{
		return freeItem;
	}

	public void setFreeItem(boolean freeItem)
	{
		this.freeItem = freeItem;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC)
	{
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public void setCanBeUniquelyCoded(boolean canBeUniquelyCoded)
	{
		this.canBeUniquelyCoded = canBeUniquelyCoded;
	}

	public void setCustID(long custID)
	{
		this.custID = custID;
	}
}
