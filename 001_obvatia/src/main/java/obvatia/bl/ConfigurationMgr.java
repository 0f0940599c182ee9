/*
 * Serves the configuration requests of clients by passing each one to the AppServer singleton, to
 * the startup settings, or to a persistence delegate inside a transaction of the caller's session.
 * Database calls all follow the same order: take a transaction from TransactionManager, run the
 * query or the delegate call, commit only in the calls that may write, and release the transaction
 * in a finally block whatever happened. Failures of the JDBC query, the mail sending and the
 * licence parsing go to ExceptionHandlerServer, after which the method returns null or zero if the
 * handler returns.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDCountInfo;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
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
	/**
	 * The delegates for counts, system settings and unique-ID configurations; transient, so they
	 * are not serialized with the manager.
	 */
	private transient IPDCountInfo pdCountInfo;
	private transient IPDSystemSetting pdSystemSetting;
	private transient IPDUniqueIdConfiguration pdUniqueIdConfiguration;

	public String getCompanyShortName() throws ServerArchipelException
	{
		return AppServer.getInstance().getCompanyShortName();
	}

	public String getDBSid() throws ServerArchipelException
	{
		// Read from the server's startup settings under the key DBSID, not from the database.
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
			// The key column is derived from the table name: for a table X the query filters on
			// X_ID, so only tables named that way can be asked.
			stmt = trans.getConnection().prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + table + " where " + table + "_ID = ?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// A missing row is turned into an SQLException carrying the NO_DATA_FOUND code, so it
			// reaches the handler the same way a database error does.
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
			// Result set and statement are closed before the transaction that owns their
			// connection is released.
			DbUtils.close(rs, stmt);
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only when the handler returns instead of throwing.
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
		// Goes through the generic path, which finds the delegate by the naming rule and replaces
		// null criteria with empty ones.
		return genericGetAll(sc, UniqueIdConfiguration.class);
	}

	/**
	 * The running counts of a workstation in a scan screen (dialog type); a workstation that has
	 * none yet for the screen gets them, started today.
	 */
	public CountInfo getCountInfo(long workstationID, int dialogType) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The delegate may create the counts for a new workstation and screen, which is why
			// the transaction is committed even though the caller only reads.
			CountInfo countInfo = pdCountInfo.getCountInfo(trans, workstationID, dialogType);
			trans.commit();
			return countInfo;
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateCountInfo(CountInfo countInfo) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// Stores the counts as the client changed them; if store throws, the commit is skipped
			// and the transaction is only released.
			pdCountInfo.store(trans, countInfo);
			trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The system settings of the plant (server: the settings of the installation, which belong
	 * to no plant), of one setting group (null: all groups), whose names contain the search text
	 * (null: all).
	 */
	public ArrayList<SystemSetting> getAllSystemSettings(long plantID, String groupName, String searchText, boolean server) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A pure read, so nothing is committed.
			return pdSystemSetting.getAllSystemSettings(trans, plantID, groupName, searchText, server);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void sendTestEmail(long plantID, String toAddress) throws ServerArchipelException
	{
		try
		{
			AppServer appServer = AppServer.getInstance();
			// The plant is built from its key alone, to serve as the argument of the setting
			// look-ups below.
			obvatia.bl.plant.Plant plant = new obvatia.bl.plant.Plant(plantID);
			obvatia.mail.MailSender mailSender = new obvatia.mail.MailSender();
			mailSender.setSmtpServer(appServer.getStringSettingValue(plant, "SMTPSERVERNAME"));
			mailSender.setMailPort(appServer.getIntSettingValue(plant, "MAILPORT"));
			mailSender.setUserName(appServer.getStringSettingValue(plant, "MAILUSERNAME"));
			mailSender.setPassword(appServer.getStringSettingValue(plant, "MAILUSERPASSWORD"));
			// The timestamp in the text tells one test mail from another.
			String text = "Test mail of the application server (" + new java.sql.Timestamp(System.currentTimeMillis()) + ")";
			mailSender.sendEmail(toAddress, appServer.getStringSettingValue(plant, "MAILUSERNAME"), text, text);
		}
		catch (Exception e)
		{
			// Any exception from reading the settings or sending the mail is passed to the
			// handler.
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The lengths, each once, that the ID codes of the given type have in the plant.
	 */
	public ArrayList<Integer> getAllDistinctIDLengths(long plantID, int type) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdUniqueIdConfiguration.getAllDistinctIDLengths(trans, plantID, type);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The number of garment dispensers that the licence of the plant allows (the value of its
	 * module GARMENTDISPENSER); none without the module.
	 */
	public long getGarmentDispenserLicenses(String plantCode) throws ServerArchipelException
	{
		String value = ServerMgr.getInstance().getModuleValue(plantCode, "GARMENTDISPENSER");
		// Zero when the value is missing or blank, or when hasModule gives anything but 0; for
		// example a value "5" with hasModule 0 gives 5, but the same value with hasModule 1 gives
		// 0.
		if (value == null || value.trim().length() == 0 || ServerMgr.getInstance().hasModule(plantCode, "GARMENTDISPENSER") != 0)
			return 0;
		try
		{
			// Surrounding spaces are trimmed, so " 12 " yields 12.
			return Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			// A value that is not a whole number, such as "ten", is reported to the handler, and
			// zero follows if the handler returns.
			ExceptionHandlerServer.handle(e);
		}
		return 0;
	}
}
