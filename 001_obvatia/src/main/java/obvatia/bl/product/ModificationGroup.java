package obvatia.bl.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

public class ModificationGroup extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	private ArrayList modifications;

	public ModificationGroup()
	{
		super();
	}

	public ModificationGroup(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public ArrayList getModifications()
	{
		return modifications;
	}
}
