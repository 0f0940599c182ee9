/*
 * Persistent group with a code and a raw list of modifications, built on PersistentObjectDesc; the
 * list is null until setModifications runs.
 */
package obvatia.bl.product;

import java.util.ArrayList;

import obvatia.bl.PersistentObjectDesc;

/**
 * A group of modifications; a product has up to three of them (ProductModificationGroup).
 */
public class ModificationGroup extends PersistentObjectDesc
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

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * Returns the stored list itself, so changes made through it change the group.
	 */
	public ArrayList getModifications()
	{
		return modifications;
	}

	public void setModifications(ArrayList modifications)
	{
		this.modifications = modifications;
	}
}
