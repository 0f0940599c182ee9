/*
 * Serializable request that carries a conveyor belt id, an item count, a stack id and an RFID
 * flag. Each value has a getter and a setter, and the flag is read through hasRFID.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class WilgengroepInterfaceRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int conveyorBeltID;
	private int noOfItems;
	private long stackID;
	private boolean rfid;

	/**
	 * Leaves both ids and the item count at 0 and the RFID flag false until they are set.
	 */
	public WilgengroepInterfaceRequest()
	{
	}

	public int getConveyorBeltID()
	{
		return conveyorBeltID;
	}

	public void setConveyorBeltID(int conveyorBeltID)
	{
		this.conveyorBeltID = conveyorBeltID;
	}

	public int getNoOfItems()
	{
		return noOfItems;
	}

	public void setNoOfItems(int noOfItems)
	{
		this.noOfItems = noOfItems;
	}

	public long getStackID()
	{
		return stackID;
	}

	public void setStackID(long stackID)
	{
		this.stackID = stackID;
	}

	public boolean hasRFID()
	{
		return rfid;
	}

	public void setRFID(boolean rfid)
	{
		this.rfid = rfid;
	}
}
