package dbfunctions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * Stands in for the database procedures CLEANUPGARMENTSCANS, CLEANUPCONTAINERSCANS and
 * IMPORTSOILSCAN of the Oracle schema, for the H2 stand-in (db/zz-functions.sql registers them with
 * CREATE ALIAS).
 *
 * cleanUpGarmentScans(plantID, transactionTypeID, upToDate, minScans, OUT deleted): deletes at
 * most 5000 scans (SCAN, with their TREATMENTSCAN rows) of the transaction type made in the
 * business units of the plant before the date, keeping the latest minScans scans of the type of
 * each garment; the number deleted is the out parameter (PDScan.cleanUpScans calls again while
 * 5000 are deleted). cleanUpContainerScans: the same for the scans of containers (CONTAINERSCAN).
 * An out parameter of an H2 procedure is the column of its number in the result row, so the
 * procedures give one row holding their parameters.
 * importSoilScan(plantID, fileName): the soiled garments of a soil scan file come in: each line
 * holds a garment's primary id (the first field, fields separated by ';', ',' or a tab); they are
 * processed as a receive of a multi read scan batch of the plant's first business unit
 * (PACK_MULTIREAD: inscan of the known garments), and the batch is removed afterwards.
 */
public class ScanJobs
{
	private static final int MAX_DELETED = 5000;

	public static ResultSet cleanUpGarmentScans(Connection conn, Long plantID, Long transactionTypeID, Date upToDate, Integer minScans, Integer deleted)
			throws SQLException
	{
		SimpleResultSet result = outRow();
		if (isColumnList(conn))
			return result;
		String keep = "(select count(*) from SCAN N where N.UNIQUEITEM_LINK_ID = S.UNIQUEITEM_LINK_ID and N.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
				+ "and N.SCANTIMESTAMP > S.SCANTIMESTAMP) >= ?";
		String scans = "select S.SCAN_ID from SCAN S, BUSINESSUNIT B where B.BUSINESSUNIT_ID = S.BUSINESSUNIT_ID and B.PLANT_ID = ? "
				+ "and S.TRANSACTIONTYPE_ID = ? and S.SCANTIMESTAMP < ? and " + keep + " and rownum <= " + MAX_DELETED;
		int count = delete(conn, scans, new String[] { "delete from TREATMENTSCAN where SCAN_ID = ?", "delete from SCAN where SCAN_ID = ?" }, plantID,
				transactionTypeID, upToDate, minScans == null ? 0 : minScans);
		result.addRow(plantID, transactionTypeID, upToDate, minScans, count);
		return result;
	}

	public static ResultSet cleanUpContainerScans(Connection conn, Long plantID, Long transactionTypeID, Date upToDate, Integer minScans, Integer deleted)
			throws SQLException
	{
		SimpleResultSet result = outRow();
		if (isColumnList(conn))
			return result;
		String keep = "(select count(*) from CONTAINERSCAN N where N.CONTAINER_ID = S.CONTAINER_ID and N.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID "
				+ "and N.SCANTIMESTAMP > S.SCANTIMESTAMP) >= ?";
		String scans = "select S.CONTAINERSCAN_ID from CONTAINERSCAN S, BUSINESSUNIT B where B.BUSINESSUNIT_ID = S.BUSINESSUNIT_ID and B.PLANT_ID = ? "
				+ "and S.TRANSACTIONTYPE_ID = ? and S.SCANTIMESTAMP < ? and " + keep + " and rownum <= " + MAX_DELETED;
		int count = delete(conn, scans, new String[] { "delete from CONTAINERSCAN where CONTAINERSCAN_ID = ?" }, plantID, transactionTypeID, upToDate,
				minScans == null ? 0 : minScans);
		result.addRow(plantID, transactionTypeID, upToDate, minScans, count);
		return result;
	}

	public static void importSoilScan(Connection conn, Long plantID, String fileName) throws SQLException
	{
		List<String> lines;
		try
		{
			lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new SQLException("Soil scan file " + fileName + " cannot be read: " + e.getMessage(), "58030", e);
		}
		Long businessUnitID = null;
		try (PreparedStatement stmt = conn.prepareStatement("select min(BUSINESSUNIT_ID) from BUSINESSUNIT where PLANT_ID = ?"))
		{
			stmt.setLong(1, plantID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next() && rs.getObject(1) != null)
					businessUnitID = rs.getLong(1);
			}
		}
		long batchID = next(conn, "SEQ_MULTIREADSCANBATCH");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (PreparedStatement stmt = conn.prepareStatement("insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID, WORKSTATION_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, null, 1, ?)"))
		{
			stmt.setLong(1, batchID);
			stmt.setObject(2, businessUnitID);
			stmt.setTimestamp(3, now);
			stmt.executeUpdate();
		}
		try (PreparedStatement stmt = conn.prepareStatement("insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, MULTIREADSCANBATCH_ID, "
				+ "SUBBATCHNUMBER, IDCODE, SCANTIMESTAMP, VIRTUALYN, SYSTEMUSER_ID, TIMESTAMP) select ?, ?, 1, ?, ?, 'N', 1, ? from DUAL "
				+ "where not exists (select 1 from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = ?)"))
		{
			for (String line : lines)
			{
				String idCode = line.trim().split("[;,\t]", 2)[0].trim();
				if (idCode.isEmpty())
					continue;
				stmt.setLong(1, next(conn, "SEQ_MULTIREADSCANBATCHCONTENTS"));
				stmt.setLong(2, batchID);
				stmt.setString(3, idCode);
				stmt.setTimestamp(4, now);
				stmt.setTimestamp(5, now);
				stmt.setLong(6, batchID);
				stmt.setString(7, idCode);
				stmt.executeUpdate();
			}
		}
		// screen type 2: receive (inscan), operation 3: identify and process
		PackMultiRead.processBatch(conn, batchID, 2, 3, null, null, null, null, 1L, businessUnitID);
		try (PreparedStatement stmt = conn.prepareStatement("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ?"))
		{
			stmt.setLong(1, batchID);
			stmt.executeUpdate();
		}
		try (PreparedStatement stmt = conn.prepareStatement("delete from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?"))
		{
			stmt.setLong(1, batchID);
			stmt.executeUpdate();
		}
	}

	private static SimpleResultSet outRow()
	{
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("PLANT_ID", Types.BIGINT, 19, 0);
		result.addColumn("TRANSACTIONTYPE_ID", Types.BIGINT, 19, 0);
		result.addColumn("UPTODATE", Types.DATE, 10, 0);
		result.addColumn("MINSCANS", Types.INTEGER, 10, 0);
		result.addColumn("DELETED", Types.INTEGER, 10, 0);
		return result;
	}

	/** H2 calls a procedure giving a result set once when the statement is prepared, to learn its columns. */
	private static boolean isColumnList(Connection conn) throws SQLException
	{
		return "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
	}

	/** Runs the deletes (each with the id as parameter) for the ids the select gives; the number of ids. */
	private static int delete(Connection conn, String select, String[] deletes, Object... params) throws SQLException
	{
		int count = 0;
		try (PreparedStatement stmt = conn.prepareStatement(select))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					long id = rs.getLong(1);
					for (String sql : deletes)
						try (PreparedStatement del = conn.prepareStatement(sql))
						{
							del.setLong(1, id);
							del.executeUpdate();
						}
					count++;
				}
			}
		}
		return count;
	}

	private static long next(Connection conn, String sequence) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement("select " + sequence + ".nextval from dual"); ResultSet rs = stmt.executeQuery())
		{
			rs.next();
			return rs.getLong(1);
		}
	}
}
