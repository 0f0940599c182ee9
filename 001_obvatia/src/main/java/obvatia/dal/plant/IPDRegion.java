package obvatia.dal.plant;

import obvatia.bl.plant.Region;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of Region (table REGION).
 */
public interface IPDRegion extends IPersistenceDelegate<Region>
{
}
