/*
 * A purchase order line holding a line number, a price as a double and an int quantity. No line
 * total is computed here; a caller multiplying price by quantity gets a double, e.g. 2.5 × 4 =
 * 10.0.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContractPurchaseOrderLine extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private int lineNumber;
	private double price;
	private int quantity;

	public ContractPurchaseOrderLine()
	{
	}

	public ContractPurchaseOrderLine(long id)
	{
		super(id);
	}

	public int getLineNumber()
	{
		return lineNumber;
	}

	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}
}
