package obvatia.dal.plant;

import obvatia.bl.plant.PlantCompany;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of PlantCompany (table PLANTCOMPANY).
 */
public interface IPDPlantCompany extends IPersistenceDelegate<PlantCompany>
{
}
