/*
 * Carries one row of a multi-read stack check. It holds the read id code, the customer, product
 * and size ids it resolved to, an exception id, the stack size and a time in milliseconds. It also
 * holds a language id, a message, a batch id and a sub-batch number. A static list of getter names
 * lets other code address the shown values by position, and getMethodNamesAsList returns that list
 * as a new array on every call.
 */
package obvatia.bl.scan;

public class MultiReadStackCheckStackContents implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private String idCode;
	private long multiReadExceptionID;
	private long productID;
	private long sizeDefinitionID;
	/**
	 * An unchecked int; nothing here ties it to a number of rows.
	 */
	private int stackSize;
	private long languageID;
	private String message;
	private long multiReadScanBatchID;
	/**
	 * Held as text, so it must be parsed before it can be compared with an int sub-batch number.
	 */
	private String subBatchNumber;
	/** When the stack check last saw the item (millis). */
	private long timestamp;

	/**
	 * Numeric fields start at 0 and strings at null.
	 */
	public MultiReadStackCheckStackContents()
	{
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getIDCode()
	{
		return idCode;
	}

	public void setIDCode(String idCode)
	{
		this.idCode = idCode;
	}

	public long getMultiReadExceptionID()
	{
		return multiReadExceptionID;
	}

	public void setMultiReadExceptionID(long multiReadExceptionID)
	{
		this.multiReadExceptionID = multiReadExceptionID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public int getStackSize()
	{
		return stackSize;
	}

	public void setStackSize(int stackSize)
	{
		this.stackSize = stackSize;
	}

	public void setLanguageID(long languageID)
	{
		this.languageID = languageID;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setMultiReadScanBatchID(long multiReadScanBatchID)
	{
		this.multiReadScanBatchID = multiReadScanBatchID;
	}

	public void setSubBatchNumber(String subBatchNumber)
	{
		this.subBatchNumber = subBatchNumber;
	}

	/** The names of the getters of the stack contents, in the order of the columns that show them. */
	private static final String[] METHOD_NAMES = { "getCustomerID", "getIDCode", "getMultiReadExceptionID", "getProductID", "getSizeDefinitionID", "getStackSize" };

	/** The getter names of the stack contents by column (a copy). */
	public static String[] getMethodNamesAsList()
	{
		// clone hands the caller a new array, so writes to it never reach the shared static one;
		// the elements are immutable Strings, so a shallow copy is enough.
		return METHOD_NAMES.clone();
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/** The time of the row as milliseconds (the stack check marks a validated item with the current time). */
	public void setTimestamp(long millis)
	{
		this.timestamp = millis;
	}
}
