/*
 * Describes one plant named by the licence; ServerMgr looks plants up here by code or by ID and
 * walks moduleList to answer module and screen questions.
 */
package obvatia.bl;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A plant as a licence names it, with the modules it grants the plant.
 */
public class PlantInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Compared with ==, so it must equal the plant ID that callers of ServerMgr.getModulesPerPlant
	 * pass in.
	 */
	private long id;
	private String code;
	private String name;
	private ArrayList<Module> moduleList = new ArrayList<Module>();

	public PlantInfo()
	{
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ArrayList<Module> getModuleList()
	{
		return moduleList;
	}

	public Module getModule(int index)
	{
		return moduleList.get(index);
	}
}
