/*
 * Read-only accessors for an item's purchase, supplier and issue data: purchase price and
 * currency, supplier, delivery note number, order line, issuing work order, first and last issue
 * dates, number of issues and day counts. Its dates are java.sql.Date values, which hold a day
 * without a time.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;

/**
 * What the unique item screens read from an item, whether it is in circulation or ragged.
 */
public interface IUniqueItemFixedInfo
{
	public Currency getCurrency();

	public int getDaysInCircPrevIssue();

	public int getDaysInStockPrevious();

	public Date getEndDateFullRent();

	public Date getFirstIssueDate();

	public WorkOrder getIssuedByWorkOrder();

	public Date getLastIssueDate();

	public Date getLastOnStockDate();

	public int getNumberOfIssues();

	public Date getPurchaseDate();

	public PurchaseOrderLine getPurchaseOrderLine();

	public double getPurchasePrice();

	public ReasonCode getReasonCode();

	public Supplier getSupplier();

	public String getSupplierDelNoteNumber();
}
