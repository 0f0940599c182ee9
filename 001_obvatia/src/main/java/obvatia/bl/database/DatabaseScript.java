/*
 * Persistent database script identified by a code, with a name, a description, an active flag and
 * the script text. Every field is a plain value set and read through its accessors.
 */
package obvatia.bl.database;

import obvatia.bl.PersistentObject;

public class DatabaseScript extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * DatabaseScriptExecution has its own script field, so replacing this text later leaves the
	 * text stored on past executions unchanged.
	 */
	private String script;

	private String name;
	private String description;
	private boolean active;

	public DatabaseScript()
	{
	}

	public DatabaseScript(long id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getScript()
	{
		return script;
	}

	public void setScript(String script)
	{
		this.script = script;
	}
}
