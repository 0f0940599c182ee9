package dbfunctions;

/**
 * Stands in for the database package PACK_SCRIPT of the Oracle schema, for the H2 stand-in
 * (db/01-core-schema.sql registers it with CREATE ALIAS in the schema PACK_SCRIPT).
 *
 * convertScriptNameToNumber(name): the number of an update script name, as the server's DBTool
 * makes it ("Script_08.03.12.5.sql" gives 80312005; a fourth part of 99 gives 999); -1 for a
 * name that carries no such number, so that a query over every script name goes on.
 */
public class PackScript
{
	public static long convertScriptNameToNumber(String scriptName)
	{
		if (scriptName == null)
			return -1;
		try
		{
			String[] parts = scriptName.split("_");
			String[] subparts = parts[1].split("\\.");
			if (subparts.length < 4)
				return -1;
			int no = Integer.parseInt(subparts[3]);
			String fourth = (no == 99) ? "999" : String.format("%3s", subparts[3]).replace(' ', '0');
			return Long.parseLong(subparts[0] + subparts[1] + subparts[2] + fourth);
		}
		catch (RuntimeException e)
		{
			return -1;
		}
	}
}
