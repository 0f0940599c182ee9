package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class PlpcFixedWearers extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ArrayList nrOfWearers;
	private ArrayList nrOfChanges;

	public PlpcFixedWearers()
	{
	}

	public PlpcFixedWearers(long id)
	{
		super(id);
	}

	public ArrayList getNrOfWearers()
	{
		return nrOfWearers;
	}

	public ArrayList getNrOfChanges()
	{
		return nrOfChanges;
	}
}
