package obvatia.bl;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The configuration of the installation for the clients.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigurationMgr extends GenericManager implements IConfigurationMgr
{
	public String getCompanyShortName() throws ServerArchipelException
	{
		return AppServer.getInstance().getCompanyShortName();
	}

	public String getDBSid() throws ServerArchipelException
	{
		return Main.settings.getProperty("DBSID", "");
	}

	public POUpdateInfo getPOUpdateInfo(String table, long id) throws ServerArchipelException
	{
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			stmt = trans.getConnection().prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + table + " where " + table + "_ID = ?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public Workstation getWorkstation(String stationNumber, boolean searchSettingsByComputerName) throws ServerArchipelException
	{
		return AppServer.getInstance().getWsInfoForLogin(stationNumber, searchSettingsByComputerName);
	}

	public long addWorkstation(Workstation workstation) throws ServerArchipelException
	{
		return AppServer.getInstance().addWorkstationForLogin(workstation);
	}

	public void updateWorkstation(Workstation workstation) throws ServerArchipelException
	{
		AppServer.getInstance().updateWorkstationForLogin(workstation);
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getAllUniqueIdConfigurations(SelectionCriteria sc) throws ServerArchipelException
	{
		return genericGetAll(sc, UniqueIdConfiguration.class);
	}
}
