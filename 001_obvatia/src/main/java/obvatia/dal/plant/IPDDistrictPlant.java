package obvatia.dal.plant;

import obvatia.bl.plant.DistrictPlant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of DistrictPlant (table DISTRICTPLANT).
 */
public interface IPDDistrictPlant extends IPersistenceDelegate<DistrictPlant>
{
}
