package obvatia.dal.database;

public interface IPDDatabaseScript
{
}
