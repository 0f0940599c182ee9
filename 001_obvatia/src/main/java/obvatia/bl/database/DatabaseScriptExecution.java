/*
 * Persistent record of one run of a DatabaseScript: an integer result, a comment and a reference,
 * plus its own copy of the script text next to the link to the script record.
 */
package obvatia.bl.database;

import obvatia.bl.PersistentObject;

public class DatabaseScriptExecution extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * A bare int set by the caller; no result codes are defined in this class.
	 */
	private int result;
	private String comment;
	/**
	 * The script record that was run; its text field and the script field of this record are
	 * separate strings.
	 */
	private DatabaseScript databaseScript;
	private String reference;
	private String script;

	public DatabaseScriptExecution()
	{
	}

	public DatabaseScriptExecution(long id)
	{
		super(id);
	}

	public int getResult()
	{
		return result;
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public DatabaseScript getDatabaseScript()
	{
		return databaseScript;
	}

	public void setDatabaseScript(DatabaseScript databaseScript)
	{
		this.databaseScript = databaseScript;
	}

	public String getReference()
	{
		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	/** The text of the script as it was run. */
	public String getScript()
	{
		return script;
	}

	public void setScript(String script)
	{
		this.script = script;
	}
}
