/*
 * Maps WORKSTATION rows to Workstation objects and answers the lookups that workstation clients
 * need: by code or computer name, TCP listeners, label positions and numeric codes. create and
 * store bind one long fixed column list. loadInfo reads it back and then adds the HF reader
 * settings and the serial devices on each comport using the same connection. Several helpers first
 * collect IDs, close their cursor and then call loadInfo for each ID. Methods that take no
 * Transaction get one from TransactionManager and release it in a finally block. Booleans are
 * stored as Y and N, and optional references are stored as nullable numeric IDs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.SerialDevice;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.uhf.HFReaderConfiguration;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Workstations: the stations that log in, their devices and their settings.
 */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> implements IPDWorkstation {

	public PDWorkstation() {
		// Thirty-eight parameters: the new ID, thirty-five data columns, then SYSTEMUSER_ID and
		// TIMESTAMP. LOAD reads STARTCLIENTMAXIMIZED as a thirty-eighth column, which neither
		// create nor store writes.
		CREATE = "insert into WORKSTATION (WORKSTATION_ID, DESCRIPTION, BUSINESSUNIT_ID, CODE, LASTUSEDSPECIALSCAN_ID, IPADDRESS, PORTNUMBER, OUTSCANORPACKS, ADDOUTSCANS, OUTSCANPOOLITEMS, DELNOTERECORDWEIGHT, PLANTDEPARTMENT_ID, CONFIRMMULTIREADSCANS, MINIMUMTIMESTABLETAGCOUNT, TAGVALIDATIONINTERVAL, TAGVALIDATIONMAXBATCHSIZE, MULTIREADOPERATIONMODE, MULTIREADSCANNERATTACHED, SOCKETPROTOCOL, HFREADERCONFIGURATION_ID, DIGITALOUTPUTCARDNUMBER, DIGITALOUTPUTNUMBEROFCARDS, DIGITALOUTPUTPORTNUMBER, DIGITALOUTPUTCHANNELNUMBER, TIMEZONE, PRINTORDERFORM, ALLOWSCANCONTAINERS, DELNOTEPRINTANDPROCESSING, DELNOTEALLOWALLPRODUCTS, DELNOTEALLOWADDPRODUCTS, PLANT_ID, DELNOTEADDFROMDELSTD, DELNOTEALLPLANTDEPARTMENTS, PRINTCRSTICKER, CREATEDELSCANATINSCAN, DELCIRCULATINGINVENTORIES, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(38) + ")";
		LOAD = "select DESCRIPTION, BUSINESSUNIT_ID, CODE, LASTUSEDSPECIALSCAN_ID, IPADDRESS, PORTNUMBER, OUTSCANORPACKS, ADDOUTSCANS, OUTSCANPOOLITEMS, DELNOTERECORDWEIGHT, PLANTDEPARTMENT_ID, CONFIRMMULTIREADSCANS, MINIMUMTIMESTABLETAGCOUNT, TAGVALIDATIONINTERVAL, TAGVALIDATIONMAXBATCHSIZE, MULTIREADOPERATIONMODE, MULTIREADSCANNERATTACHED, SOCKETPROTOCOL, HFREADERCONFIGURATION_ID, DIGITALOUTPUTCARDNUMBER, DIGITALOUTPUTNUMBEROFCARDS, DIGITALOUTPUTPORTNUMBER, DIGITALOUTPUTCHANNELNUMBER, TIMEZONE, PRINTORDERFORM, ALLOWSCANCONTAINERS, DELNOTEPRINTANDPROCESSING, DELNOTEALLOWALLPRODUCTS, DELNOTEALLOWADDPRODUCTS, PLANT_ID, DELNOTEADDFROMDELSTD, DELNOTEALLPLANTDEPARTMENTS, PRINTCRSTICKER, CREATEDELSCANATINSCAN, DELCIRCULATINGINVENTORIES, SYSTEMUSER_ID, TIMESTAMP, STARTCLIENTMAXIMIZED from WORKSTATION where WORKSTATION_ID = ? ";
		STORE = "update WORKSTATION set DESCRIPTION = ?, BUSINESSUNIT_ID = ?, CODE = ?, LASTUSEDSPECIALSCAN_ID = ?, IPADDRESS = ?, PORTNUMBER = ?, OUTSCANORPACKS = ?, ADDOUTSCANS = ?, OUTSCANPOOLITEMS = ?, DELNOTERECORDWEIGHT = ?, PLANTDEPARTMENT_ID = ?, CONFIRMMULTIREADSCANS = ?, MINIMUMTIMESTABLETAGCOUNT = ?, TAGVALIDATIONINTERVAL = ?, TAGVALIDATIONMAXBATCHSIZE = ?, MULTIREADOPERATIONMODE = ?, MULTIREADSCANNERATTACHED = ?, SOCKETPROTOCOL = ?, HFREADERCONFIGURATION_ID = ?, DIGITALOUTPUTCARDNUMBER = ?, DIGITALOUTPUTNUMBEROFCARDS = ?, DIGITALOUTPUTPORTNUMBER = ?, DIGITALOUTPUTCHANNELNUMBER = ?, TIMEZONE = ?, PRINTORDERFORM = ?, ALLOWSCANCONTAINERS = ?, DELNOTEPRINTANDPROCESSING = ?, DELNOTEALLOWALLPRODUCTS = ?, DELNOTEALLOWADDPRODUCTS = ?, PLANT_ID = ?, DELNOTEADDFROMDELSTD = ?, DELNOTEALLPLANTDEPARTMENTS = ?, PRINTCRSTICKER = ?, CREATEDELSCANATINSCAN = ?, DELCIRCULATINGINVENTORIES = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ? ";
		REMOVE = "delete from WORKSTATION where WORKSTATION_ID = ? ";
		TABLENAME = "WORKSTATION";
		TABLENAME_ID = "WORKSTATION_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {
		int idx = 1;
		// The ID is fetched before binding and given to obj only after execute succeeds.
		long id = getTableNextID(con, "WORKSTATION");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		// Each optional reference is written as SQL NULL when absent and as the referenced
		// object's ID otherwise. loadInfo turns it back into a bare object holding only that ID.
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setString(idx++, obj.getCode());
		if (obj.getLastUsedSpecialScan() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLastUsedSpecialScan().getID());
		stmt.setString(idx++, obj.getIpAddress());
		stmt.setInt(idx++, obj.getPortNumber());
		stmt.setInt(idx++, obj.getOutscanORPacks());
		stmt.setInt(idx++, obj.getAddOutscans());
		stmt.setInt(idx++, obj.getOutscanPoolItems());
		// Boolean settings are written as Y or N. loadInfo treats anything but Y as false.
		stmt.setString(idx++, obj.isDelNoteRecordWeight() ? "Y" : "N");
		if (obj.getPlantDepartment() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlantDepartment().getID());
		stmt.setString(idx++, obj.isConfirmMultiReadScans() ? "Y" : "N");
		stmt.setInt(idx++, obj.getMinimumTimeStableTagCount());
		stmt.setLong(idx++, obj.getTagValidationInterval());
		stmt.setInt(idx++, obj.getTagValidationMaxBatchSize());
		stmt.setInt(idx++, obj.getMultiReadOperationMode());
		stmt.setString(idx++, obj.isMultiReadScannerAttached() ? "Y" : "N");
		stmt.setInt(idx++, obj.getSocketProtocol());
		if (obj.getHfReaderConfiguration() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getHfReaderConfiguration().getID());
		stmt.setInt(idx++, obj.getDigitalOutputCardNumber());
		stmt.setInt(idx++, obj.getDigitalOutputNumberOfCards());
		stmt.setInt(idx++, obj.getDigitalOutputPortNumber());
		stmt.setInt(idx++, obj.getDigitalOutputChannelNumber());
		stmt.setString(idx++, obj.getTimezone());
		stmt.setInt(idx++, obj.getPrintOrderForm());
		stmt.setString(idx++, obj.isAllowScanContainers() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelNotePrintAndProcessing());
		stmt.setString(idx++, obj.isDelNoteAllowAllProducts() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelNoteAllowAddProducts());
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setString(idx++, obj.isDelNoteAddFromDelStd() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelNoteAllPlantDepartments());
		stmt.setString(idx++, obj.isPrintCrSticker() ? "Y" : "N");
		stmt.setString(idx++, obj.isCreateDelScanAtInscan() ? "Y" : "N");
		stmt.setString(idx++, obj.isDelCirculatingInventories() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, Workstation obj, long sysUserID) throws Exception {
		// Binds the same columns in the same order as create but without the leading ID, so the
		// WORKSTATION_ID of the where clause lands on index 38.
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		if (obj.getBusinessUnit() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBusinessUnit().getID());
		stmt.setString(idx++, obj.getCode());
		if (obj.getLastUsedSpecialScan() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getLastUsedSpecialScan().getID());
		stmt.setString(idx++, obj.getIpAddress());
		stmt.setInt(idx++, obj.getPortNumber());
		stmt.setInt(idx++, obj.getOutscanORPacks());
		stmt.setInt(idx++, obj.getAddOutscans());
		stmt.setInt(idx++, obj.getOutscanPoolItems());
		stmt.setString(idx++, obj.isDelNoteRecordWeight() ? "Y" : "N");
		if (obj.getPlantDepartment() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlantDepartment().getID());
		stmt.setString(idx++, obj.isConfirmMultiReadScans() ? "Y" : "N");
		stmt.setInt(idx++, obj.getMinimumTimeStableTagCount());
		stmt.setLong(idx++, obj.getTagValidationInterval());
		stmt.setInt(idx++, obj.getTagValidationMaxBatchSize());
		stmt.setInt(idx++, obj.getMultiReadOperationMode());
		stmt.setString(idx++, obj.isMultiReadScannerAttached() ? "Y" : "N");
		stmt.setInt(idx++, obj.getSocketProtocol());
		if (obj.getHfReaderConfiguration() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getHfReaderConfiguration().getID());
		stmt.setInt(idx++, obj.getDigitalOutputCardNumber());
		stmt.setInt(idx++, obj.getDigitalOutputNumberOfCards());
		stmt.setInt(idx++, obj.getDigitalOutputPortNumber());
		stmt.setInt(idx++, obj.getDigitalOutputChannelNumber());
		stmt.setString(idx++, obj.getTimezone());
		stmt.setInt(idx++, obj.getPrintOrderForm());
		stmt.setString(idx++, obj.isAllowScanContainers() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelNotePrintAndProcessing());
		stmt.setString(idx++, obj.isDelNoteAllowAllProducts() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelNoteAllowAddProducts());
		if (obj.getPlant() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getPlant().getID());
		stmt.setString(idx++, obj.isDelNoteAddFromDelStd() ? "Y" : "N");
		stmt.setInt(idx++, obj.getDelNoteAllPlantDepartments());
		stmt.setString(idx++, obj.isPrintCrSticker() ? "Y" : "N");
		stmt.setString(idx++, obj.isCreateDelScanAtInscan() ? "Y" : "N");
		stmt.setString(idx++, obj.isDelCirculatingInventories() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// No updated row means no workstation has this ID, reported as a SQLException carrying
		// NO_DATA_FOUND.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, Workstation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setCode(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setLastUsedSpecialScan(rs.wasNull() ? null : new SpecialScan(id)); }
			obj.setIpAddress(rs.getString(idx++));
			obj.setPortNumber(rs.getInt(idx++));
			obj.setOutscanORPacks(rs.getInt(idx++));
			obj.setAddOutscans(rs.getInt(idx++));
			obj.setOutscanPoolItems(rs.getInt(idx++));
			obj.setDelNoteRecordWeight("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(id)); }
			obj.setConfirmMultiReadScans("Y".equals(rs.getString(idx++)));
			obj.setMinimumTimeStableTagCount(rs.getInt(idx++));
			obj.setTagValidationInterval(rs.getLong(idx++));
			obj.setTagValidationMaxBatchSize(rs.getInt(idx++));
			obj.setMultiReadOperationMode(rs.getInt(idx++));
			obj.setMultiReadScannerAttached("Y".equals(rs.getString(idx++)));
			obj.setSocketProtocol(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setHfReaderConfiguration(rs.wasNull() ? null : new HFReaderConfiguration(id)); }
			obj.setDigitalOutputCardNumber(rs.getInt(idx++));
			obj.setDigitalOutputNumberOfCards(rs.getInt(idx++));
			obj.setDigitalOutputPortNumber(rs.getInt(idx++));
			obj.setDigitalOutputChannelNumber(rs.getInt(idx++));
			obj.setTimezone(rs.getString(idx++));
			obj.setPrintOrderForm(rs.getInt(idx++));
			obj.setAllowScanContainers("Y".equals(rs.getString(idx++)));
			obj.setDelNotePrintAndProcessing(rs.getInt(idx++));
			obj.setDelNoteAllowAllProducts("Y".equals(rs.getString(idx++)));
			obj.setDelNoteAllowAddProducts(rs.getInt(idx++));
			{ long id = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(id)); }
			obj.setDelNoteAddFromDelStd("Y".equals(rs.getString(idx++)));
			obj.setDelNoteAllPlantDepartments(rs.getInt(idx++));
			obj.setPrintCrSticker("Y".equals(rs.getString(idx++)));
			obj.setCreateDelScanAtInscan("Y".equals(rs.getString(idx++)));
			obj.setDelCirculatingInventories("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setStartClientMaximized("Y".equals(rs.getString(idx++)));
		} finally {
			// The main result set is closed before the two follow-up queries run on the same
			// connection.
			DbUtils.close(rs);
		}
		// Only the ID of the HF reader configuration comes from the workstation row. Its other
		// settings are filled into that same object here.
		if (obj.getHfReaderConfiguration() != null) {
			loadHFReaderConfiguration(con, obj.getHfReaderConfiguration());
		}
		obj.setComportConfigurations(loadComportConfigurations(con, obj.getID()));
	}

	/**
	 * Inner join, so a comport configuration whose serial device row is missing is left out. Rows
	 * come back sorted by comport number.
	 */
	private static final String LOAD_COMPORT_CONFIGURATIONS = "select CC.COMPORTCONFIGURATION_ID, CC.COMPORT, SD.SERIALDEVICE_ID, SD.DEVICETYPE, SD.BRANDTYPE, SD.BAUDRATE, SD.PARITY, SD.DATABITS, SD.STOPBITS, SD.ENDCHAR1, SD.ENDCHAR2, SD.INITSTRING, SD.WEIGHTDECIMALS from COMPORTCONFIGURATION CC, SERIALDEVICE SD where SD.SERIALDEVICE_ID = CC.SERIALDEVICE_ID and CC.WORKSTATION_ID = ? order by CC.COMPORT ";

	/** The serial devices of the workstation, each on its comport (an empty list when it has none). */
	private ArrayList loadComportConfigurations(Connection con, long workstationID) throws SQLException {
		// Builds one ComportConfiguration per row, each with its own SerialDevice. Columns are
		// read in the select's order by the running idx.
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD_COMPORT_CONFIGURATIONS);
			stmt.setLong(1, workstationID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ComportConfiguration cc = new ComportConfiguration(rs.getLong(idx++));
				cc.setComport(rs.getInt(idx++));
				SerialDevice sd = new SerialDevice(rs.getLong(idx++));
				sd.setDevicetype(rs.getString(idx++));
				sd.setBrandtype(rs.getString(idx++));
				sd.setBaudrate(rs.getInt(idx++));
				sd.setParity(rs.getString(idx++));
				sd.setDatabits(rs.getInt(idx++));
				sd.setStopbits(rs.getInt(idx++));
				sd.setEndchar1(rs.getInt(idx++));
				sd.setEndchar2(rs.getInt(idx++));
				sd.setInitstring(rs.getString(idx++));
				sd.setWeightdecimals(rs.getInt(idx++));
				cc.setSerialDevice(sd);
				list.add(cc);
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private static final String LOAD_HF_READER_CONFIGURATION = "select USERNAME, PASSWORD, READERID, SENSOR from HFREADERCONFIGURATION where HFREADERCONFIGURATION_ID = ? ";

	/** The login and the sensor mode of the HF reader that a workstation names. */
	private void loadHFReaderConfiguration(Connection con, HFReaderConfiguration cfg) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD_HF_READER_CONFIGURATION);
			stmt.setLong(1, cfg.getID());
			rs = stmt.executeQuery();
			// With no matching row, the configuration keeps only its ID and the fields below are
			// not set.
			if (rs.next()) {
				cfg.setUsername(rs.getString(1));
				cfg.setPassword(rs.getString(2));
				cfg.setReaderId(rs.getLong(3));
				cfg.setSensor("Y".equals(rs.getString(4)));
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Both lookups compare upper-cased values, so matching ignores case.
	 */
	private static final String FIND_BY_CODE = "select WORKSTATION_ID from WORKSTATION where upper(CODE) = upper(?) ";
	private static final String FIND_BY_COMPUTERNAME = "select WORKSTATION_ID from WORKSTATION where upper(COMPUTERNAME) = upper(?) ";

	/**
	 * Business unit persistence, used only when a lookup asks for the business unit to be loaded.
	 * It is never assigned in this class, so it must be set before such a call.
	 */
	private IPDBusinessUnit pdBusinessUnit;

	/** The workstation with the code, with its business unit (and the plant of it) loaded; ExhaustedResultSetException when there is none. */
	public Workstation getWorkstation(Transaction trans, String wsCode) throws ServerArchipelException {
		// Searches by code and loads the business unit, turning a null result into an exception.
		Workstation ws = getWorkstation(trans, wsCode, false, true);
		if (ws == null)
			throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
		return ws;
	}

	/** The same lookup in a transaction of its own. */
	public Workstation getWorkstation(String code, boolean searchByComputerName) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// The transaction is released in the finally block even when the lookup throws.
			trans = TransactionManager.getInstance().getServerTransaction();
			return getWorkstation(trans, code, searchByComputerName);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Workstation getWorkstation(Transaction trans, String code, boolean searchByComputerName) throws ServerArchipelException {
		// Looks up without loading the business unit.
		return getWorkstation(trans, code, searchByComputerName, false);
	}

	/**
	 * The workstation with the code (or, searchByComputerName, the computer name); null when there
	 * is none. loadBusinessUnit also loads its business unit, with the plant of it.
	 */
	public Workstation getWorkstation(Transaction trans, String code, boolean searchByComputerName, boolean loadBusinessUnit) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(searchByComputerName ? FIND_BY_COMPUTERNAME : FIND_BY_CODE);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			// If several workstations match, only the first row is used. Which one comes first is
			// not fixed, since the query has no order by.
			if (!rs.next()) {
				return null;
			}
			Workstation ws = new Workstation(rs.getLong(1));
			// The lookup cursor is closed before loadInfo runs its own queries. The variables are
			// set to null so the finally block does not close them a second time.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			loadInfo(trans, ws);
			if (loadBusinessUnit && ws.getBusinessUnit() != null) {
				pdBusinessUnit.loadInfo(trans, ws.getBusinessUnit());
			}
			return ws;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	public long getPlantDepartmentIdForWorkstation(Transaction trans, long workstationId) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(workstationId), 9);
		Object id = selectOneColumnGeneric(trans, "select PLANTDEPARTMENT_ID from WORKSTATION where 1 = 1 ", sc);
		// Returns -1 when the query gives null, which covers both an unknown workstation and a
		// workstation without a plant department.
		return id == null ? -1 : ((Number) id).longValue();
	}

	/**
	 * Records that the workstation was used now.
	 */
	public void updateDateLastUsed(Transaction trans, long workstationID) throws ServerArchipelException {
		// Uses the current time of the application clock, not a database time.
		updateColumn(trans, "WORKSTATION", "DATELASTUSED", workstationID, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Releases the work orders that the workstation still holds in process.
	 */
	public void unblockAllWOinProcessAtWorkstation(Transaction trans, long workstationID) throws ServerArchipelException {
		// Clears the workstation from every work order that still names it as in process, whatever
		// the number of such orders.
		executeUpdate(trans, "update WORKORDER set INPROCESSWORKSTATION_ID = null where INPROCESSWORKSTATION_ID = ?", workstationID);
	}

	/**
	 * The label positions of a box of the workstation: position number to label ID.
	 */
	public HashMap getWorkstationBoxPosition(Transaction trans, long workstationID, int boxNumber) throws ServerArchipelException {
		HashMap positions = new HashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select POSITION, ORLABEL_ID from ORLABELSPERWORKSTATION where WORKSTATION_ID = ? and BOXNUMBER = ? ");
			stmt.setLong(1, workstationID);
			stmt.setInt(2, boxNumber);
			rs = stmt.executeQuery();
			// Keys are positions and values are label IDs. If a position appears twice, the later
			// row overwrites the earlier one. There are no rows when the box has no labels, giving
			// an empty map.
			while (rs.next()) {
				positions.put(Integer.valueOf(rs.getInt(1)), Long.valueOf(rs.getLong(2)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return positions;
	}

	public int getNoOfPrintingLabelsPerWorkstation(Transaction trans, long workstationID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(workstationID), 9);
		// Counts the rows of every box of the workstation, not just one.
		Object n = selectOneColumnGeneric(trans, "select count(*) from ORLABELSPERWORKSTATION where 1 = 1 ", sc);
		return n == null ? 0 : ((Number) n).intValue();
	}

	/**
	 * Stores the OR labels of the orders (their IDs) for the workstation of the session.
	 */
	public void updateORLabelsPerWorkstation(Transaction trans, ArrayList orders, long deliveryPointID) throws ServerArchipelException {
		// The workstation is taken from the session, not passed in. Its previous label rows are
		// all deleted first, so the list below replaces them.
		long workstationID = getSession().getWorkstation().getID();
		deleteOrLabelsPerWorkstation(trans, workstationID);
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, WORKSTATION_ID, ORLABEL_ID, DELIVERYPOINT_ID, POSITION, BOXNUMBER) values (?, ?, ?, ?, ?, ?)");
			// Positions run from 1 in list order, and every row goes into box 1. For example, an
			// order object with ID 7 and then the number 12 give label 7 at position 1 and label
			// 12 at position 2.
			int position = 1;
			for (Object order : orders) {
				stmt.setLong(1, getTableNextID(trans, "ORLABELSPERWORKSTATION"));
				stmt.setLong(2, workstationID);
				// An element may be a PersistentObject, whose ID is used, or a Number. Any other
				// type fails the cast and is passed to the exception handler.
				stmt.setLong(3, order instanceof PersistentObject ? ((PersistentObject) order).getID() : ((Number) order).longValue());
				stmt.setLong(4, deliveryPointID);
				stmt.setInt(5, position++);
				stmt.setInt(6, 1);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void deleteOrLabelsPerWorkstation(Transaction trans, long workstationID) throws ServerArchipelException {
		executeUpdate(trans, "delete from ORLABELSPERWORKSTATION where WORKSTATION_ID = ?", workstationID);
	}

	/**
	 * Workstations that a device talks to over TCP (an IP address and a port).
	 */
	public ArrayList<Workstation> getWorkstationsForTCPListen(Transaction trans) throws ServerArchipelException {
		// Workstations with an IP address and a positive port but no sterilizer, each fully loaded
		// through getWorkstations.
		return getWorkstations(trans, "select WORKSTATION_ID from WORKSTATION where IPADDRESS is not null and PORTNUMBER > 0 and STERILIZER_ID is null order by CODE");
	}

	/**
	 * Workstations of sterilizers that a device talks to over TCP.
	 */
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers(Transaction trans) throws ServerArchipelException {
		return getWorkstations(trans, "select WORKSTATION_ID from WORKSTATION where IPADDRESS is not null and PORTNUMBER > 0 and STERILIZER_ID is not null order by CODE");
	}

	/**
	 * How many workstations of the plant department (other than the given one) have a paternoster.
	 */
	public int getNoOfWorkstationsWithPaterNoster(Transaction trans, long plantDepartmentID, long workstationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The given workstation is excluded, so a caller can check the others in the
			// department before setting its own paternoster.
			stmt = trans.getConnection().prepareStatement("select count(*) from WORKSTATION where PLANTDEPARTMENT_ID = ? and WORKSTATION_ID <> ? and PATERNOSTER = 'Y' ");
			stmt.setLong(1, plantDepartmentID);
			stmt.setLong(2, workstationID);
			rs = stmt.executeQuery();
			// A count query always returns one row, so the 0 branch applies only if no row comes
			// back.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * The lowest workstation code of the plant.
	 */
	public String getFirstWorkstationCode(Transaction trans, long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("BU.PLANT_ID", 1, Long.valueOf(plantID), 9);
		// Only workstations whose business unit is in the plant are joined. The minimum follows
		// the database's ordering of CODE and is null when the plant has none.
		Object code = selectOneColumnGeneric(trans, "select min(WS.CODE) from WORKSTATION WS, BUSINESSUNIT BU where BU.BUSINESSUNIT_ID = WS.BUSINESSUNIT_ID ", sc);
		return code == null ? null : code.toString();
	}

	/**
	 * The highest numeric workstation code; the next new workstation is identified one above it.
	 */
	public static long getLastCandidateWorkstationIdentifier(Session session) throws ServerArchipelException {
		long last = 0;
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			stmt = trans.getConnection().prepareStatement("select CODE from WORKSTATION");
			rs = stmt.executeQuery();
			while (rs.next()) {
				String code = rs.getString(1);
				// Only codes that are one to eighteen digits after trimming are counted, so
				// parseLong cannot overflow. For example, the codes 12, space-padded 7, A3 and
				// 0042 give 12, 7 and 42, ignoring A3, so the result is 42. With no numeric code
				// the result is 0.
				if (code != null && code.trim().matches("[0-9]{1,18}")) {
					last = Math.max(last, Long.parseLong(code.trim()));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
		return last;
	}

	/**
	 * Whether a sorting system is attached to the workstation.
	 */
	public boolean isSortingSystemAtached(long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(workstationID), 9);
			// Only the exact value Y counts. A null column or a missing workstation gives false.
			return "Y".equals(selectOneColumnGeneric(trans, "select SORTINGSYSTEMATTACHED from WORKSTATION where 1 = 1 ", sc));
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Collects the IDs first and closes the cursor. Only then does it load each workstation in
	 * full, so loadInfo's queries never run while this cursor is open.
	 */
	private ArrayList<Workstation> getWorkstations(Transaction trans, String sql) throws ServerArchipelException {
		ArrayList<Workstation> list = new ArrayList<Workstation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new Workstation(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Workstation ws : list) {
			loadInfo(trans, ws);
		}
		return list;
	}

	/**
	 * Runs a statement whose only parameter is the single long bound to its first placeholder.
	 * Used for the update and delete helpers above.
	 */
	private void executeUpdate(Transaction trans, String sql, long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
