package obvatia.dal.database;

public interface IPDDatabaseScriptExecution
{
}
