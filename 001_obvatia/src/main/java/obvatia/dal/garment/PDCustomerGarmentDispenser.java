package obvatia.dal.garment;

import obvatia.bl.garment.ReasonCode;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.scan.RagReason;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of customer garment dispenser (table CUSTOMERGARMENTDISPENSER).
 */
@Repository
public final class PDCustomerGarmentDispenser extends PersistenceDelegate<CustomerGarmentDispenser> implements IPDCustomerGarmentDispenser {

	public PDCustomerGarmentDispenser() {
		CREATE = "insert into CUSTOMERGARMENTDISPENSER (CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, CUSTOMERRELATEDPOOL, ENHANCED, EXPORTTOGD, GENERALPOOL, GENERALPOOLORDERING, IMPORTGARMTRANS, IMPORTIDCODELENGTH, IMPORTRAGREASON_ID, IMPORTREASONCODE_ID, IMPORTWEARERTRANS, INTERFACEI, LASTEXPORT, LASTIMPORT, NOREGULAROUTSCAN, NUMBERERRORS, NUMBERTRANSEXPORTED, NUMBERTRANSIMPORTED, PROCESSINSCAN, PROCESSOUTSCAN, USEWEARERIDFIELD, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update CUSTOMERGARMENTDISPENSER set CUSTOMER_ID = ?, CUSTOMERRELATEDPOOL = ?, ENHANCED = ?, EXPORTTOGD = ?, GENERALPOOL = ?, GENERALPOOLORDERING = ?, IMPORTGARMTRANS = ?, IMPORTIDCODELENGTH = ?, IMPORTRAGREASON_ID = ?, IMPORTREASONCODE_ID = ?, IMPORTWEARERTRANS = ?, INTERFACEI = ?, LASTEXPORT = ?, LASTIMPORT = ?, NOREGULAROUTSCAN = ?, NUMBERERRORS = ?, NUMBERTRANSEXPORTED = ?, NUMBERTRANSIMPORTED = ?, PROCESSINSCAN = ?, PROCESSOUTSCAN = ?, USEWEARERIDFIELD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERGARMENTDISPENSER_ID = ?";
		LOAD = "select CUSTOMERGARMENTDISPENSER_ID, CUSTOMER_ID, CUSTOMERRELATEDPOOL, ENHANCED, EXPORTTOGD, GENERALPOOL, GENERALPOOLORDERING, IMPORTGARMTRANS, IMPORTIDCODELENGTH, IMPORTRAGREASON_ID, IMPORTREASONCODE_ID, IMPORTWEARERTRANS, INTERFACEI, LASTEXPORT, LASTIMPORT, NOREGULAROUTSCAN, NUMBERERRORS, NUMBERTRANSEXPORTED, NUMBERTRANSIMPORTED, PROCESSINSCAN, PROCESSOUTSCAN, USEWEARERIDFIELD, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERGARMENTDISPENSER where CUSTOMERGARMENTDISPENSER_ID = ?";
		REMOVE = "delete from CUSTOMERGARMENTDISPENSER where CUSTOMERGARMENTDISPENSER_ID = ?";
	}

	private int bindFields(PreparedStatement stmt, int col, CustomerGarmentDispenser obj, long sysUserID) throws SQLException {
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isCustomerRelatedPool() ? "Y" : "N");
		stmt.setString(col++, obj.isEnhanced() ? "Y" : "N");
		stmt.setString(col++, obj.isExportToGD() ? "Y" : "N");
		stmt.setString(col++, obj.isGeneralPool() ? "Y" : "N");
		stmt.setInt(col++, obj.getGeneralPoolOrdering());
		stmt.setString(col++, obj.isImportGarmTrans() ? "Y" : "N");
		stmt.setInt(col++, obj.getImportIDCodeLength());
		if (obj.getImportRagReason() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getImportRagReason().getID());
		}
		if (obj.getImportReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getImportReasonCode().getID());
		}
		stmt.setString(col++, obj.isImportWearerTrans() ? "Y" : "N");
		stmt.setInt(col++, obj.getInterfaceI());
		stmt.setDate(col++, obj.getLastExport());
		stmt.setDate(col++, obj.getLastImport());
		stmt.setLong(col++, obj.getNoRegularOutscan());
		stmt.setInt(col++, obj.getNumberErrors());
		stmt.setInt(col++, obj.getNumberTransExported());
		stmt.setInt(col++, obj.getNumberTransImported());
		stmt.setString(col++, obj.isProcessInscan() ? "Y" : "N");
		stmt.setString(col++, obj.isProcessOutscan() ? "Y" : "N");
		stmt.setInt(col++, obj.getUseWearerIDField());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerGarmentDispenser obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "CUSTOMERGARMENTDISPENSER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerGarmentDispenser obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerGarmentDispenser obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long customerID = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setCustomerRelatedPool("Y".equals(rs.getString(col++)));
			obj.setEnhanced("Y".equals(rs.getString(col++)));
			obj.setExportToGD("Y".equals(rs.getString(col++)));
			obj.setGeneralPool("Y".equals(rs.getString(col++)));
			obj.setGeneralPoolOrdering(rs.getInt(col++));
			obj.setImportGarmTrans("Y".equals(rs.getString(col++)));
			obj.setImportIDCodeLength(rs.getInt(col++));
			long importRagReasonID = rs.getLong(col++);
			obj.setImportRagReason(rs.wasNull() ? null : new RagReason(importRagReasonID));
			long importReasonCodeID = rs.getLong(col++);
			obj.setImportReasonCode(rs.wasNull() ? null : new ReasonCode(importReasonCodeID));
			obj.setImportWearerTrans("Y".equals(rs.getString(col++)));
			obj.setInterfaceI(rs.getInt(col++));
			obj.setLastExport(rs.getDate(col++));
			obj.setLastImport(rs.getDate(col++));
			obj.setNoRegularOutscan(rs.getLong(col++));
			obj.setNumberErrors(rs.getInt(col++));
			obj.setNumberTransExported(rs.getInt(col++));
			obj.setNumberTransImported(rs.getInt(col++));
			obj.setProcessInscan("Y".equals(rs.getString(col++)));
			obj.setProcessOutscan("Y".equals(rs.getString(col++)));
			obj.setUseWearerIDField(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether garment transactions of the customer's garment dispenser are imported.
	 */
	@Override
	public boolean isGDImportRelevant(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from CUSTOMERGARMENTDISPENSER where CUSTOMER_ID = ? and IMPORTGARMTRANS = 'Y'");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the garment dispenser of the wearer employment belongs to a customer garment dispenser
	 * set up with no regular outscan.
	 */
	@Override
	public boolean isNoRegularOutscan(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from WEAREREMPLOYMENT WE, GARMENTDISPENSER GD, CUSTOMERGARMENTDISPENSER CGD "
					+ "where WE.WEAREREMPLOYMENT_ID = ? and GD.GARMENTDISPENSER_ID = WE.GARMENTDISPENSER_ID "
					+ "and CGD.CUSTOMER_ID = GD.CUSTOMER_ID and CGD.NOREGULAROUTSCAN > 0");
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
