package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MachineCompartmentLimit extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Color color;
	private MachineCompartment compartment;
	private long lowerWeightLimit;

	public MachineCompartmentLimit()
	{
		super();
	}

	public MachineCompartmentLimit(long id)
	{
		super(id);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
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

	public long getLowerWeightLimit()
	{
		return lowerWeightLimit;
	}

	public void setLowerWeightLimit(long lowerWeightLimit)
	{
		this.lowerWeightLimit = lowerWeightLimit;
	}
}
