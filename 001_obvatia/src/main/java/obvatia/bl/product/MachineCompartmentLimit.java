package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MachineCompartmentLimit extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Color color;
	private long lowerWeightLimit;
	private MachineCompartment compartment;

	public MachineCompartmentLimit()
	{
		super();
	}

	public Color getColor()
	{
		return color;
	}

	public long getLowerWeightLimit()
	{
		return lowerWeightLimit;
	}

	public void setCompartment(MachineCompartment compartment)
	{
		this.compartment = compartment;
	}
}
