/*
 * A Flag subclass that also refers to another Flag, tied to a plant ID and an event string, with
 * deletable, selectable and transferable switches. The static getEvent gives the event text for an
 * int automatic flag type.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.Flag;

public class AutomaticFlag extends Flag
{
	private static final long serialVersionUID = 1L;

	/**
	 * A separate Flag reference, distinct from the Flag data this object inherits.
	 */
	private Flag flag;
	private boolean deletable;
	private String event;
	private long plantID;
	private boolean selectable;
	private boolean transferable;

	public AutomaticFlag()
	{
		super();
	}

	public AutomaticFlag(long id)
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

	public void setDeletable(boolean deletable)
	{
		this.deletable = deletable;
	}

	public void setEvent(String event)
	{
		this.event = event;
	}

	public void setPlantID(long plantID)
	{
		this.plantID = plantID;
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}

	public void setTransferable(boolean transferable)
	{
		this.transferable = transferable;
	}

	public boolean isDeletable()
	{
		return deletable;
	}

	public String getEvent()
	{
		return event;
	}

	public long getPlantID()
	{
		return plantID;
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	public boolean isTransferable()
	{
		return transferable;
	}

	/**
	 * The event under which the automatic flag of the given type is stored.
	 */
	public static String getEvent(int autoFlagType)
	{
		// Converts the type to its decimal text, so type 12 gives "12". This static overload takes
		// an int, unlike the instance getEvent, which returns the stored event field.
		return String.valueOf(autoFlagType);
	}
}
