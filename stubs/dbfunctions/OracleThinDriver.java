package dbfunctions;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Part of the database stand-in (H2 in Oracle mode served over TCP, see
 * obvatia.dal.database.DatabaseServer): a JDBC driver for the Oracle thin URLs that the report
 * server builds from its settings (crystalclear.properties names it as oracle.driver),
 *   jdbc:oracle:thin:@host:port:sid            user and password from the connection properties
 *   jdbc:oracle:thin:user/password@host:port:sid
 * Each opens the H2 database sid of the TCP server at host:port in Oracle mode, with the URL
 * options of the server's DBThinUrl.
 *
 * DriverManager asks its drivers in the order they were registered, and Oracle's own driver (on
 * the class path too) takes the same URLs: this driver puts itself before every driver that
 * takes them.
 */
public class OracleThinDriver implements Driver
{
	private static final String PREFIX = "jdbc:oracle:thin:";

	private static final String H2_OPTIONS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=MONTH,DAY,YEAR,VALUE";

	private static final OracleThinDriver INSTANCE = new OracleThinDriver();

	static
	{
		try
		{
			List<Driver> before = new ArrayList<Driver>();
			for (Driver d : Collections.list(DriverManager.getDrivers()))
			{
				if (!(d instanceof OracleThinDriver) && d.acceptsURL(PREFIX + "@localhost:1521:sid"))
					before.add(d);
			}
			for (Driver d : before)
				DriverManager.deregisterDriver(d);
			DriverManager.registerDriver(INSTANCE);
			for (Driver d : before)
				DriverManager.registerDriver(d);
		}
		catch (SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(PREFIX) && url.indexOf('@') > 0;
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		String credentials = url.substring(PREFIX.length(), url.indexOf('@'));
		String[] address = url.substring(url.indexOf('@') + 1).split(":");
		if (address.length != 3)
			throw new SQLException("Not an Oracle thin URL host:port:sid: " + url);
		Properties props = new Properties();
		if (info != null)
			props.putAll(info);
		if (credentials.length() > 0)
		{
			int slash = credentials.indexOf('/');
			props.setProperty("user", slash < 0 ? credentials : credentials.substring(0, slash));
			if (slash >= 0)
				props.setProperty("password", credentials.substring(slash + 1));
		}
		String h2Url = "jdbc:h2:tcp://" + address[0] + ":" + address[1] + "/" + address[2] + H2_OPTIONS;
		return org.h2.Driver.load().connect(h2Url, props);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}
