/*
 * Maps UHFANTENNACONFIGURATION rows, each an antenna of one reader configuration, to
 * UhfAntennaConfiguration objects. It builds on PDPOChild: the constructor passes the insert,
 * update and delete SQL to the parent class and sets LOAD and REMOVE_ALL itself, and the child
 * create and store receive the parent key as an argument rather than reading it from the object.
 * loadAll lists a configuration's antennas by first collecting their keys and then loading each
 * one. Every binder and reader follows the column order of its SQL string.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfAntennaConfiguration;
import obvatia.bl.uhf.UhfAntennaModel;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The antennas of the UHF reader configurations, children of the configuration.
 */
@Repository
public class PDUhfAntennaConfiguration extends PDPOChild<UhfAntennaConfiguration> implements IPDUhfAntennaConfiguration {

	public PDUhfAntennaConfiguration() {
		// getParams(13) must give one placeholder for each of the thirteen listed columns; adding
		// a column means changing both the list and the count.
		super("insert into UHFANTENNACONFIGURATION (UHFANTENNACONFIGURATION_ID, UHFREADERCONFIGURATION_ID, ANTENNANUMBER, ACTIVE, UHFANTENNAMODEL_ID, CABLELOSS, TXPOWERACTUAL, TXPOWERCALCULATED, RXSENSITIVITY, TXPOWERINDEX, RXSENSITIVITYINDEX, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")",
				"update UHFANTENNACONFIGURATION set UHFREADERCONFIGURATION_ID = ?, ANTENNANUMBER = ?, ACTIVE = ?, UHFANTENNAMODEL_ID = ?, CABLELOSS = ?, TXPOWERACTUAL = ?, TXPOWERCALCULATED = ?, RXSENSITIVITY = ?, TXPOWERINDEX = ?, RXSENSITIVITYINDEX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFANTENNACONFIGURATION_ID = ? ",
				"delete from UHFANTENNACONFIGURATION where UHFANTENNACONFIGURATION_ID = ? ");
		LOAD = "select UHFREADERCONFIGURATION_ID, ANTENNANUMBER, ACTIVE, UHFANTENNAMODEL_ID, CABLELOSS, TXPOWERACTUAL, TXPOWERCALCULATED, RXSENSITIVITY, TXPOWERINDEX, RXSENSITIVITYINDEX, SYSTEMUSER_ID, TIMESTAMP from UHFANTENNACONFIGURATION where UHFANTENNACONFIGURATION_ID = ? ";
		// REMOVE_ALL deletes every antenna of one reader configuration by its key, unlike the
		// per-row delete passed to super.
		REMOVE_ALL = "delete from UHFANTENNACONFIGURATION where UHFREADERCONFIGURATION_ID = ? ";
		TABLENAME = "UHFANTENNACONFIGURATION";
		TABLENAME_ID = "UHFANTENNACONFIGURATION_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		UhfAntennaConfiguration child = (UhfAntennaConfiguration) po;
		// An antenna with no configuration reports -1 as its parent key.
		return child.getUhfReaderConfiguration() == null ? -1 : child.getUhfReaderConfiguration().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		// For example, an antenna with ID 42 gives UhfAntennaConfiguration 42.
		return "UhfAntennaConfiguration " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UhfAntennaConfiguration po, long sysUserID) throws Exception {
		// The statement's own connection supplies the new key, since this overload gets no
		// connection argument.
		long id = getTableNextID(stmt.getConnection(), "UHFANTENNACONFIGURATION");
		int idx = 1;
		stmt.setLong(idx++, id);
		// The parent column takes the parentID argument, not the configuration held by po;
		// loadInfo rebuilds po's configuration from this column.
		stmt.setLong(idx++, parentID);
		stmt.setInt(idx++, po.getAntennaNumber());
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		// A missing antenna model binds SQL NULL, which loadInfo reads back as a null model.
		if (po.getUhfAntennaModel() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, po.getUhfAntennaModel().getID());
		stmt.setInt(idx++, po.getCableLoss());
		stmt.setInt(idx++, po.getTxPowerActual());
		stmt.setInt(idx++, po.getTxPowerCalculated());
		stmt.setInt(idx++, po.getRxSensitivity());
		stmt.setInt(idx++, po.getTxPowerIndex());
		stmt.setInt(idx++, po.getRxSensitivityIndex());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UhfAntennaConfiguration po, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setLong(idx++, parentID);
		stmt.setInt(idx++, po.getAntennaNumber());
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		if (po.getUhfAntennaModel() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, po.getUhfAntennaModel().getID());
		stmt.setInt(idx++, po.getCableLoss());
		stmt.setInt(idx++, po.getTxPowerActual());
		stmt.setInt(idx++, po.getTxPowerCalculated());
		stmt.setInt(idx++, po.getRxSensitivity());
		stmt.setInt(idx++, po.getTxPowerIndex());
		stmt.setInt(idx++, po.getRxSensitivityIndex());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is the thirteenth placeholder, filling the where clause.
		stmt.setLong(idx++, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UhfAntennaConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setUhfReaderConfiguration(rs.wasNull() ? null : new UhfReaderConfiguration(id)); }
			obj.setAntennaNumber(rs.getInt(idx++));
			// Only exactly Y reads as active; NULL or any other text gives false.
			obj.setActive("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setUhfAntennaModel(rs.wasNull() ? null : new UhfAntennaModel(id)); }
			obj.setCableLoss(rs.getInt(idx++));
			obj.setTxPowerActual(rs.getInt(idx++));
			obj.setTxPowerCalculated(rs.getInt(idx++));
			obj.setRxSensitivity(rs.getInt(idx++));
			obj.setTxPowerIndex(rs.getInt(idx++));
			obj.setRxSensitivityIndex(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList<UhfAntennaConfiguration> loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The keys are collected first, and the statement and result set are closed before any
			// child loads, so only one query is open at a time; ordering by key keeps the list
			// order repeatable.
			stmt = trans.getConnection().prepareStatement("select UHFANTENNACONFIGURATION_ID from UHFANTENNACONFIGURATION where UHFREADERCONFIGURATION_ID = ? order by UHFANTENNACONFIGURATION_ID");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A configuration with no antennas yields an empty list, never null.
		ArrayList<UhfAntennaConfiguration> children = new ArrayList<UhfAntennaConfiguration>();
		for (Long id : ids) {
			UhfAntennaConfiguration child = new UhfAntennaConfiguration(id.longValue());
			// The inherited overload taking the transaction fills each child by its key.
			loadInfo(trans, child);
			children.add(child);
		}
		return children;
	}

}
