/*
 * Persistent limit belonging to a MachineCompartment, pairing a colour text with an integer lower
 * weight limit that is 0 until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MachineCompartmentLimit extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String color;
	private MachineCompartment compartment;
	private int lowerWeightLimit;

	public MachineCompartmentLimit()
	{
		super();
	}

	public MachineCompartmentLimit(long id)
	{
		super(id);
	}

	/** The colour of the limit as a hexadecimal RGB value. */
	public String getColor()
	{
		return color;
	}

	/**
	 * Stores the text as given, with no check of its form.
	 */
	public void setColor(String color)
	{
		this.color = color;
	}

	public MachineCompartment getCompartment()
	{
		return compartment;
	}

	public void setCompartment(MachineCompartment compartment)
	{
		this.compartment = compartment;
	}

	public int getLowerWeightLimit()
	{
		return lowerWeightLimit;
	}

	public void setLowerWeightLimit(int lowerWeightLimit)
	{
		this.lowerWeightLimit = lowerWeightLimit;
	}
}
