/*
 * A described size type with a code and a raw list of SizeTypeSizeDefinition entries, which
 * getSizeDefinitions returns either whole or without its "*" entry.
 */
package obvatia.bl.product;

import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObjectDesc;

public class SizeType extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private ArrayList sizeDefinitions;

	public SizeType()
	{
		super();
	}

	public SizeType(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * The size definitions of the type; withoutStar leaves out the "*" entry.
	 */
	public ArrayList getSizeDefinitions(boolean withoutStar)
	{
		// Without filtering, or when there is no list, the stored list itself comes back, null
		// included.
		if (!withoutStar || sizeDefinitions == null)
			return sizeDefinitions;
		// Filtering builds a new list, so the stored one keeps its "*" entry. Example: codes S, *,
		// M give a result holding S and M.
		ArrayList result = new ArrayList();
		for (Iterator it = sizeDefinitions.iterator(); it.hasNext();)
		{
			SizeTypeSizeDefinition sd = (SizeTypeSizeDefinition) it.next();
			if (!"*".equals(sd.getCode()))
				result.add(sd);
		}
		return result;
	}

	public void setSizeDefinitions(ArrayList sizeDefinitions)
	{
		this.sizeDefinitions = sizeDefinitions;
	}
}
