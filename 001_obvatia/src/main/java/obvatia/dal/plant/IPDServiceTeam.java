package obvatia.dal.plant;

import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of ServiceTeam (table SERVICETEAM).
 */
public interface IPDServiceTeam extends IPersistenceDelegate<ServiceTeam>
{
}
