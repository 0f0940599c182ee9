/*
 * Reads and writes wearers and answers the wearer queries that other parts of the program need:
 * number allocation, counts of active wearers, lookups by number or by item, and the line card
 * export. The constructor sets the SQL that the inherited create, store, load and remove use;
 * those call back into create, store and loadInfo here to bind or read the 32 columns by position.
 * After a wearer is created or stored, its employments are written through pdWearerEmployment in
 * the same transaction. Lookups that return a Wearer first find the ID with their own query, close
 * it, and then fill the object through the inherited loadInfo.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import obvatia.bl.garment.WearerEmployment;
import obvatia.util.ABSUtil;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import org.springframework.stereotype.Repository;
import obvatia.util.ABSResourceBundle;
import java.util.TreeSet;

/**
 * Persistence of wearer (table WEARER).
 */
@Repository
public final class PDWearer extends PersistenceDelegate<Wearer> implements IPDWearer {

	/**
	 * Writes the employments that come with a wearer and settles their garment budget when a
	 * wearer quits.
	 */
	private IPDWearerEmployment pdWearerEmployment;

	/**
	 * Loads the wearer's customer row in loadDetails.
	 */
	private IPDCustomer pdCustomer;

	public PDWearer() {
		// The 32 columns appear in the same order in CREATE, STORE and LOAD, and create, store and
		// loadInfo bind and read them by position, so a column must be added at the same place in
		// all six.
		CREATE = "insert into WEARER (WEARER_ID, CHANGEDATEINACTIVE, CONVERTEDPASSWORD, CUSTOMER_ID, CUSTOMEREMPLOYEENUMBER, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL, EMBLEMNAME, EMBLEMNAMEOPTION, FIRSTNAME, FLAG_ID, FLAGSTARTDATE, FULLNAME, PASSWORD, PREVCUSTOMEREMPLOYEENUMBER, REMARK, REMOVERESVALUEFROMUI, SEARCHNAME, SEX, WEARERNUMBER, WEBWEARER, MAXWEAREREMPLOYMENTSEQ, ALLOWORDERINGVIAWEB, CHANGEWEARERGD, EMAILADDRESS, EMAILSTATUS, GARMENTSBUDGETCHANGEDATE, LANGUAGE_ID, PREVDUMMYFORPOOL, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEARER set CHANGEDATEINACTIVE = ?, CONVERTEDPASSWORD = ?, CUSTOMER_ID = ?, CUSTOMEREMPLOYEENUMBER = ?, DATEACTIVE = ?, DATEINACTIVE = ?, DUMMYFORPOOL = ?, EMBLEMNAME = ?, EMBLEMNAMEOPTION = ?, FIRSTNAME = ?, FLAG_ID = ?, FLAGSTARTDATE = ?, FULLNAME = ?, PASSWORD = ?, PREVCUSTOMEREMPLOYEENUMBER = ?, REMARK = ?, REMOVERESVALUEFROMUI = ?, SEARCHNAME = ?, SEX = ?, WEARERNUMBER = ?, WEBWEARER = ?, MAXWEAREREMPLOYMENTSEQ = ?, ALLOWORDERINGVIAWEB = ?, CHANGEWEARERGD = ?, EMAILADDRESS = ?, EMAILSTATUS = ?, GARMENTSBUDGETCHANGEDATE = ?, LANGUAGE_ID = ?, PREVDUMMYFORPOOL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARER_ID = ?";
		LOAD = "select WEARER_ID, CHANGEDATEINACTIVE, CONVERTEDPASSWORD, CUSTOMER_ID, CUSTOMEREMPLOYEENUMBER, DATEACTIVE, DATEINACTIVE, DUMMYFORPOOL, EMBLEMNAME, EMBLEMNAMEOPTION, FIRSTNAME, FLAG_ID, FLAGSTARTDATE, FULLNAME, PASSWORD, PREVCUSTOMEREMPLOYEENUMBER, REMARK, REMOVERESVALUEFROMUI, SEARCHNAME, SEX, WEARERNUMBER, WEBWEARER, MAXWEAREREMPLOYMENTSEQ, ALLOWORDERINGVIAWEB, CHANGEWEARERGD, EMAILADDRESS, EMAILSTATUS, GARMENTSBUDGETCHANGEDATE, LANGUAGE_ID, PREVDUMMYFORPOOL, SYSTEMUSER_ID, TIMESTAMP from WEARER where WEARER_ID = ?";
		REMOVE = "delete from WEARER where WEARER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Wearer obj, long sysUserID) throws Exception {
		// The new key from getTableNextID is bound as parameter 1 and returned; the other 31
		// parameters follow CREATE's column list.
		long id = getTableNextID(conn, "WEARER");
		int col = 1;
		stmt.setLong(col++, id);
		// Boolean fields are written as Y or N; loadInfo reads only Y as true.
		stmt.setString(col++, obj.isChangeDateInactive() ? "Y" : "N");
		stmt.setString(col++, obj.getConvertedPassword());
		// A missing customer or flag is written as SQL NULL rather than ID 0.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.getCustomerEmployeeNumber());
		stmt.setDate(col++, obj.getDateActive());
		stmt.setDate(col++, obj.getDateInactive());
		stmt.setString(col++, obj.isDummyForPool() ? "Y" : "N");
		stmt.setString(col++, obj.getEmblemName());
		stmt.setInt(col++, obj.getEmblemNameOption());
		stmt.setString(col++, obj.getFirstName());
		if (obj.getFlag() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFlag().getID());
		}
		stmt.setDate(col++, obj.getFlagStartDate());
		stmt.setString(col++, obj.getFullName());
		stmt.setString(col++, obj.getPassword());
		stmt.setString(col++, obj.getPrevCustomerEmployeeNumber());
		stmt.setString(col++, obj.getRemark());
		stmt.setString(col++, obj.isRemoveResValueFromUI() ? "Y" : "N");
		stmt.setString(col++, obj.getSearchName());
		// The sex char is stored as a one-character string; loadInfo reads its first character
		// back.
		stmt.setString(col++, String.valueOf(obj.getSex()));
		stmt.setLong(col++, obj.getWearerNumber());
		stmt.setString(col++, obj.isWebWearer() ? "Y" : "N");
		stmt.setInt(col++, obj.getMaxWearerEmploymentSeq());
		stmt.setLong(col++, obj.getAllowOrderingViaWeb());
		stmt.setString(col++, obj.isChangeWearerGD() ? "Y" : "N");
		stmt.setString(col++, obj.getEmailAddress());
		stmt.setLong(col++, obj.getEmailStatus());
		stmt.setDate(col++, obj.getGarmentsBudgetChangeDate());
		stmt.setLong(col++, obj.getLanguageID());
		stmt.setString(col++, obj.isPrevDummyForPool() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	/** The employments come with the wearer; each is written as its flag says. */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, Wearer obj) throws ServerArchipelException {
		// The same employment list is written after both create and store, so each employment's
		// own flag, not the wearer's, decides what happens to it.
		pdWearerEmployment.storeAll(trans, obj.getID(), obj.getWearerEmployments());
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Wearer obj) throws ServerArchipelException {
		pdWearerEmployment.storeAll(trans, obj.getID(), obj.getWearerEmployments());
	}

	/** The wearer's customer with its number and name (the work order screen shows it with the wearer). */
	@Override
	public void loadDetails(Transaction trans, Wearer obj) throws ServerArchipelException {
		// Only the customer object the wearer already holds is filled; a wearer without customer
		// is left as it is.
		if (obj.getCustomer() != null) {
			pdCustomer.loadInfo(trans, obj.getCustomer());
		}
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Wearer obj, long sysUserID) throws Exception {
		// STORE has no key in its set list, so binding starts at CHANGEDATEINACTIVE, and the key
		// goes last, as parameter 32.
		int col = 1;
		stmt.setString(col++, obj.isChangeDateInactive() ? "Y" : "N");
		stmt.setString(col++, obj.getConvertedPassword());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.getCustomerEmployeeNumber());
		stmt.setDate(col++, obj.getDateActive());
		stmt.setDate(col++, obj.getDateInactive());
		stmt.setString(col++, obj.isDummyForPool() ? "Y" : "N");
		stmt.setString(col++, obj.getEmblemName());
		stmt.setInt(col++, obj.getEmblemNameOption());
		stmt.setString(col++, obj.getFirstName());
		if (obj.getFlag() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFlag().getID());
		}
		stmt.setDate(col++, obj.getFlagStartDate());
		stmt.setString(col++, obj.getFullName());
		stmt.setString(col++, obj.getPassword());
		stmt.setString(col++, obj.getPrevCustomerEmployeeNumber());
		stmt.setString(col++, obj.getRemark());
		stmt.setString(col++, obj.isRemoveResValueFromUI() ? "Y" : "N");
		stmt.setString(col++, obj.getSearchName());
		stmt.setString(col++, String.valueOf(obj.getSex()));
		stmt.setLong(col++, obj.getWearerNumber());
		stmt.setString(col++, obj.isWebWearer() ? "Y" : "N");
		stmt.setInt(col++, obj.getMaxWearerEmploymentSeq());
		stmt.setLong(col++, obj.getAllowOrderingViaWeb());
		stmt.setString(col++, obj.isChangeWearerGD() ? "Y" : "N");
		stmt.setString(col++, obj.getEmailAddress());
		stmt.setLong(col++, obj.getEmailStatus());
		stmt.setDate(col++, obj.getGarmentsBudgetChangeDate());
		stmt.setLong(col++, obj.getLanguageID());
		stmt.setString(col++, obj.isPrevDummyForPool() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means the wearer ID is gone, which is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Wearer obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds, so reading starts at column 2.
			int col = 2;
			obj.setChangeDateInactive("Y".equals(rs.getString(col++)));
			obj.setConvertedPassword(rs.getString(col++));
			long customerID = rs.getLong(col++);
			// SQL NULL and ID 0 both give no customer; the flag is read the same way.
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			obj.setCustomerEmployeeNumber(rs.getString(col++));
			obj.setDateActive(rs.getDate(col++));
			obj.setDateInactive(rs.getDate(col++));
			obj.setDummyForPool("Y".equals(rs.getString(col++)));
			obj.setEmblemName(rs.getString(col++));
			obj.setEmblemNameOption(rs.getInt(col++));
			obj.setFirstName(rs.getString(col++));
			long flagID = rs.getLong(col++);
			obj.setFlag((rs.wasNull() || flagID == 0) ? null : new Flag(flagID));
			obj.setFlagStartDate(rs.getDate(col++));
			obj.setFullName(rs.getString(col++));
			obj.setPassword(rs.getString(col++));
			obj.setPrevCustomerEmployeeNumber(rs.getString(col++));
			obj.setRemark(rs.getString(col++));
			obj.setRemoveResValueFromUI("Y".equals(rs.getString(col++)));
			obj.setSearchName(rs.getString(col++));
			String sexValue = rs.getString(col++);
			// A NULL or empty sex becomes a blank character, so the field is never left unset.
			obj.setSex((sexValue == null || sexValue.length() == 0) ? ' ' : sexValue.charAt(0));
			obj.setWearerNumber(rs.getLong(col++));
			obj.setWebWearer("Y".equals(rs.getString(col++)));
			obj.setMaxWearerEmploymentSeq(rs.getInt(col++));
			obj.setAllowOrderingViaWeb(rs.getLong(col++));
			obj.setChangeWearerGD("Y".equals(rs.getString(col++)));
			obj.setEmailAddress(rs.getString(col++));
			obj.setEmailStatus(rs.getLong(col++));
			obj.setGarmentsBudgetChangeDate(rs.getDate(col++));
			obj.setLanguageID(rs.getLong(col++));
			obj.setPrevDummyForPool("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The line cards of the plant (process 17): one line per employment of each wearer active today
	 * of the customers of the plant's business units (customer number, customer name, wearer number,
	 * employment sequence, name, first name, employee number of the customer, department number,
	 * distribution point number, locker, wearer function code, card number) in the file
	 * LineCards_<timestamp>.txt in the folder of the plant setting LINECARDEXPORTDIR.
	 */
	@Override
	public void exportForLineCards(Transaction trans, PlantProcess plantprocess) throws ServerArchipelException {
		// When the plant process has no log job, -1 is passed as the job ID to the log file.
		long absLogProcessJobID = plantprocess.getAbsLogProcessJob() != null ? plantprocess.getAbsLogProcessJob().getID() : -1L;
		// The process's own log file name is used when it has one, and ExportForLineCards
		// otherwise.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantprocess.getProcess() != null ? plantprocess.getProcess().getLogFileName() : "ExportForLineCards",
				ABSUtil.getTimestampToString(plantprocess.getLastRun()), absLogProcessJobID, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Writer writer = null;
		try {
			String exportDir = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "LINECARDEXPORTDIR");
			// A missing or blank folder setting stops the export with a ServerArchipelException,
			// which the first catch writes to the log and throws on.
			if (exportDir == null || exportDir.trim().length() == 0) {
				throw new ServerArchipelException("System setting LINECARDEXPORTDIR is not set");
			}
			File dir = new File(exportDir.trim());
			// A folder that does not exist yet is created with its parents; a failure to create it
			// stops the export.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new ServerArchipelException("Folder " + dir.getPath() + " of system setting LINECARDEXPORTDIR cannot be created");
			}
			// The file name carries the current time to the second, so each run writes a new file
			// unless two runs fall in the same second.
			File file = new File(dir, "LineCards_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".txt");
			String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET"));
			// One date is bound to all three date tests, so the wearer and the employment are
			// judged active on the same day.
			Date today = new Date(System.currentTimeMillis());
			// Wearers are picked through their customer's default business unit belonging to the
			// plant. Pool dummies are skipped, and a NULL in DUMMYFORPOOL counts as N. A wearer is
			// active when DATEACTIVE is NULL or today or earlier and DATEINACTIVE is NULL or later
			// than today; an employment must likewise have no DATEINACTIVE or a later one. The
			// outer joins keep employments without distribution point, department, locker or
			// function.
			stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, C.NAME, W.WEARERNUMBER, WE.SEQUENCENUMBER, W.FULLNAME, W.FIRSTNAME, W.CUSTOMEREMPLOYEENUMBER, "
					+ "D.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, L.LOCKER, WF.CODE, WE.CARDNUMBER "
					+ "from WEARER W "
					+ "join CUSTOMER C on C.CUSTOMER_ID = W.CUSTOMER_ID "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID "
					+ "join WEAREREMPLOYMENT WE on WE.WEARER_ID = W.WEARER_ID "
					+ "left outer join DISTRIBUTIONPOINT DIP on DIP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID "
					+ "left outer join DEPARTMENT D on D.DEPARTMENT_ID = DIP.DEPARTMENT_ID "
					+ "left outer join LOCKER L on L.LOCKER_ID = WE.LOCKER_ID "
					+ "left outer join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID "
					+ "where BU.PLANT_ID = ? and nvl(W.DUMMYFORPOOL, 'N') = 'N' "
					+ "and (W.DATEACTIVE is null or W.DATEACTIVE <= ?) and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?) "
					+ "and (WE.DATEINACTIVE is null or WE.DATEINACTIVE > ?) "
					+ "order by C.CUSTOMERNUMBER, W.WEARERNUMBER, WE.SEQUENCENUMBER");
			stmt.setLong(1, plantprocess.getPlant().getID());
			stmt.setDate(2, today);
			stmt.setDate(3, today);
			stmt.setDate(4, today);
			rs = stmt.executeQuery();
			// The file is opened only after the query has run, so a failing query leaves no empty
			// file behind.
			writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
			int lines = 0;
			while (rs.next()) {
				StringBuilder line = new StringBuilder();
				// Each line has twelve fields joined by semicolons and ends with CR LF; text
				// fields go through lineCardField so that a value cannot add a field or a line.
				line.append(rs.getLong(1)).append(';');
				line.append(lineCardField(rs.getString(2))).append(';');
				line.append(rs.getLong(3)).append(';');
				line.append(rs.getInt(4)).append(';');
				line.append(lineCardField(rs.getString(5))).append(';');
				line.append(lineCardField(rs.getString(6))).append(';');
				line.append(lineCardField(rs.getString(7))).append(';');
				long departmentNumber = rs.getLong(8);
				// A NULL department, distribution point or card number is written as an empty
				// field, not as 0.
				line.append(rs.wasNull() ? "" : String.valueOf(departmentNumber)).append(';');
				long distributionPointNumber = rs.getLong(9);
				line.append(rs.wasNull() ? "" : String.valueOf(distributionPointNumber)).append(';');
				line.append(lineCardField(rs.getString(10))).append(';');
				line.append(lineCardField(rs.getString(11))).append(';');
				long cardNumber = rs.getLong(12);
				line.append(rs.wasNull() ? "" : String.valueOf(cardNumber)).append("\r\n");
				writer.write(line.toString());
				lines++;
			}
			log.addMessageLinePlusNewLine(lines + " line cards exported to " + file.getPath());
		} catch (ServerArchipelException e) {
			log.addMessageLinePlusNewLine(e.getMessage());
			throw e;
		} catch (Exception e) {
			log.addMessageLinePlusNewLine(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The statement, result set, writer and log are closed even after a failure; a failure
			// while closing the writer is only logged, so it cannot replace the original error.
			DbUtils.close(rs, stmt);
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			log.end();
		}
	}

	/** A text field of a line card: no separators or line ends inside. */
	private static String lineCardField(String value) {
		// Semicolons become commas and CR or LF become spaces, so A;B CR LF C gives A,B  C; null
		// gives an empty field.
		return value == null ? "" : value.replace(';', ',').replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * The lowest wearer number of the customer that is still free: 1, or the first gap after a used number.
	 */
	@Override
	public long getFirstFreeWearerNumber(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 1;
		try {
			// A wearer number n is a candidate when n plus 1 is unused for the customer, and the
			// smallest such n plus 1 is taken. The whole query gives NULL unless number 1 is in
			// use. For numbers 1, 2, 3 and 5 the candidates are 4 and 6, so 4 is returned; for
			// numbers 2 and 3 only, number 1 is missing and 1 is returned.
			stmt = trans.getConnection().prepareStatement("select min(w.WEARERNUMBER + 1) from WEARER w where w.CUSTOMER_ID = ? and not exists (select 1 from WEARER w2 where w2.CUSTOMER_ID = w.CUSTOMER_ID and w2.WEARERNUMBER = w.WEARERNUMBER + 1) "
					+ "and exists (select 1 from WEARER w1 where w1.CUSTOMER_ID = w.CUSTOMER_ID and w1.WEARERNUMBER = 1)");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
				// min over no rows is NULL, which happens when the customer has no wearers or has
				// no wearer 1, and 1 is returned in that case.
				if (rs.wasNull()) {
					result = 1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long getMaxWearerNumber(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			// nvl turns the NULL of max over no rows into 0, so a customer without wearers gives
			// 0.
			stmt = trans.getConnection().prepareStatement("select nvl(max(WEARERNUMBER), 0) from WEARER where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The ID of the customer's wearer with the given number, or -1.
	 */
	@Override
	public long getWearerByNumber(Transaction trans, long customerID, Long wearerNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select WEARER_ID from WEARER where CUSTOMER_ID = ? and WEARERNUMBER = ?");
			stmt.setLong(1, customerID);
			// The Long is unboxed before binding, so a null wearerNumber throws inside the try and
			// goes to the exception handler.
			stmt.setLong(2, wearerNumber.longValue());
			rs = stmt.executeQuery();
			// Only the first matching row is used; with no match, -1 is returned.
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The dispense credits of all employments of the wearer together.
	 */
	@Override
	public long getSumDispensCredit(Transaction trans, long wearerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			// nvl turns the NULL sum of a wearer without employments into 0.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(DISPENSECREDIT), 0) from WEAREREMPLOYMENT where WEARER_ID = ?");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The delivery point of the wearer's employment with the given sequence number, or -1.
	 */
	@Override
	public long getDeliveryPointOfEmployment(Transaction trans, long wearerID, int seqNr) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEARER_ID = ? and SEQUENCENUMBER = ?");
			stmt.setLong(1, wearerID);
			stmt.setInt(2, seqNr);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A NULL delivery point on a found employment is read as 0; -1 is returned only
				// when no employment has that sequence number.
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The number of the customer's wearers active today.
	 */
	@Override
	public long getMaxWearerActive(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			// A wearer counts when DATEACTIVE is today or earlier and DATEINACTIVE is later than
			// today.
			stmt = trans.getConnection().prepareStatement("select count(*) from WEARER where CUSTOMER_ID = ? and DATEACTIVE <= ? and DATEINACTIVE > ?");
			stmt.setLong(1, customerID);
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the wearer (one employment, or all when the employment is -1) has garments in circulation.
	 */
	@Override
	public boolean hasWearerInvetoriesInCirc(Transaction trans, long wearerID, long wearerEmploymentID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// The employment ID is bound twice: with -1 the first test is true and all of the
			// wearer's employments count, otherwise only that employment does. A garment counts
			// when its CIRCINVENTORY is above 0.
			stmt = trans.getConnection().prepareStatement("select count(*) from WEARERINVENTORY wi, WEAREREMPLOYMENT we where wi.WEAREREMPLOYMENT_ID = we.WEAREREMPLOYMENT_ID and we.WEARER_ID = ? "
					+ "and (? = -1 or we.WEAREREMPLOYMENT_ID = ?) and wi.CIRCINVENTORY > 0");
			stmt.setLong(1, wearerID);
			stmt.setLong(2, wearerEmploymentID);
			stmt.setLong(3, wearerEmploymentID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The wearer of the employment, with its own row loaded.
	 */
	@Override
	public Wearer getWearerInfoFromWearerEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;
		try {
			stmt = trans.getConnection().prepareStatement("select WEARER_ID from WEAREREMPLOYMENT where WEAREREMPLOYMENT_ID = ?");
			stmt.setLong(1, wearerEmploymentID);
			rs = stmt.executeQuery();
			// An employment that does not exist leaves wearer null, and null is returned without
			// loading anything.
			if (rs.next()) {
				wearer = new Wearer(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (wearer != null) {
			// The full row is loaded only after the lookup statement is closed; a wearer row that
			// is missing then fails in loadInfo with NO_DATA_FOUND.
			loadInfo(trans, wearer);
		}
		return wearer;
	}

	/**
	 * Ends every wearer of the customer that is still active after the date.
	 */
	@Override
	public void setWearerInactive(Transaction trans, Customer customer, Date inactiveDate) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only wearers with no inactive date or one after the given date get the new date; a
			// wearer that already went inactive on or before it keeps its earlier date.
			stmt = trans.getConnection().prepareStatement("update WEARER set DATEINACTIVE = ? where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)");
			stmt.setDate(1, inactiveDate);
			stmt.setLong(2, customer.getID());
			stmt.setDate(3, inactiveDate);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * When the wearer's inactive date was changed, the budget of each employment is settled.
	 */
	@Override
	public void checkGarmentBudgetTransaction(Transaction trans, Wearer wearer, long webUserID) throws ServerArchipelException {
		// Nothing is settled unless the inactive date was marked as changed, there are
		// employments, and the new inactive date is set and not the ABS maximum date, which stands
		// for no end.
		if (!wearer.isChangeDateInactive() || wearer.getWearerEmployments() == null || wearer.getDateInactive() == null
				|| ABSUtil.compareSQLDates(wearer.getDateInactive(), ABSUtil.getABSMaxDate()) == 0) {
			return;
		}
		for (Object o : wearer.getWearerEmployments()) {
			// Each element of the employment list must be a WearerEmployment, or the cast fails.
			pdWearerEmployment.storeGarmentBudgetTransactionForQuitWearer(trans, (WearerEmployment) o, webUserID);
		}
	}

	/**
	 * Removes the wearer; without actions (withActions false) only its row goes, for a caller that
	 * already did the work around it. A missing row is logged only with logNoDataFoundException.
	 */
	@Override
	public void remove(Transaction trans, long id, boolean logNoDataFoundException, boolean withActions) throws ServerArchipelException {
		if (withActions) {
			// With actions, the inherited remove does the work, including whatever it runs around
			// the delete.
			remove(trans, id, logNoDataFoundException);
			return;
		}
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(REMOVE);
			stmt.setLong(1, id);
			// No deleted row means the wearer was already gone; this is reported as a SQLException
			// with NO_DATA_FOUND.
			if (stmt.executeUpdate() == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		} catch (Exception e) {
			// When the handler turns that into a NoDataFoundException, it is logged with the class
			// name and ID only if logNoDataFoundException is set, and it is thrown on in both
			// cases.
			try {
				ExceptionHandlerServer.handle(e);
			} catch (NoDataFoundException ndfe) {
				if (logNoDataFoundException)
					ExceptionHandlerServer.handleWithLogOnly(ndfe, getClass().getSimpleName() + ".remove " + id);
				throw ndfe;
			}
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The wearer of the customer (by customer number) that the garment dispenser knows by the
	 * personal number (a Long or a String): its wearer number (useWearerIDField 0) or its
	 * employee number of the customer. Null when there is none.
	 */
	@Override
	public Wearer getWearerByNumberGD(Transaction trans, long customerNumber, Object personalNumber, int useWearerIDField) throws ServerArchipelException {
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the column name comes from useWearerIDField and is added to the SQL text; the
			// number itself is always bound as a parameter. Ordering by WEARER_ID makes the first
			// row the lowest ID when several wearers match.
			stmt = trans.getConnection().prepareStatement("select W.WEARER_ID from WEARER W, CUSTOMER C where C.CUSTOMER_ID = W.CUSTOMER_ID and C.CUSTOMERNUMBER = ? and "
					+ (useWearerIDField == 0 ? "W.WEARERNUMBER = ?" : "W.CUSTOMEREMPLOYEENUMBER = ?") + " order by W.WEARER_ID");
			stmt.setLong(1, customerNumber);
			// A Long is bound as a number and anything else is cast to String; a value of another
			// type fails that cast inside the try and goes to the exception handler.
			if (personalNumber instanceof Long) {
				stmt.setLong(2, ((Long) personalNumber).longValue());
			} else {
				stmt.setString(2, (String) personalNumber);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// With no match the ID stays -1 and null is returned; otherwise the full row is loaded
		// after the query is closed.
		if (id < 0) {
			return null;
		}
		Wearer wearer = new Wearer(id);
		loadInfo(trans, wearer);
		return wearer;
	}

	/**
	 * The codes of the wearer functions of the employments (by sequence number) of the wearer of
	 * the customer with the wearer number given; null for an employment without function.
	 */
	@Override
	public List<String> getWearerFunctionForGarmentDispenserExport(Transaction trans, long customerID, long wearerNumber) throws ServerArchipelException {
		List<String> result = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The outer join keeps employments without a wearer function, and these give a null
			// entry; a customer or number without wearer gives an empty list.
			stmt = trans.getConnection().prepareStatement("select WF.CODE from WEARER W, WEAREREMPLOYMENT WE left outer join WEARERFUNCTION WF on WE.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID "
					+ "where WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ? and W.WEARERNUMBER = ? order by WE.SEQUENCENUMBER");
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The wearer the scanned item is issued to, for the issue bag contents scan; the wearer's
	 * search name is shown for the bag. Null when the ID code is no item of a wearer.
	 */
	@Override
	public Wearer validateItemForIssueBagContentsScan(Transaction trans, ABSResourceBundle res, String IDCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Wearer wearer = null;
		try {
			// The ID code is matched against the item's PRIMARYID, and only items linked to a
			// wearer's employment through UNIQUEITEMNONPOOL match; only the first row is used.
			stmt = trans.getConnection().prepareStatement("select W.WEARER_ID, W.SEARCHNAME from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W "
					+ "where UI.PRIMARYID = ? and UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
					+ "and WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID");
			stmt.setString(1, IDCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				wearer = new Wearer(rs.getLong(1));
				// Only the ID and search name are filled, and the rest of the wearer is not
				// loaded.
				wearer.setSearchName(rs.getString(2));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return wearer;
	}

	/**
	 * The number of unique garments issued to the employments of the wearer.
	 */
	@Override
	public int getNoOfUniqueGarmentsPerWearer(Transaction trans, long wearerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Every UNIQUEITEMNONPOOL row linked to any of the wearer's employments is counted,
			// whatever its state.
			stmt = trans.getConnection().prepareStatement("select count(*) from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE "
					+ "where WE.WEARER_ID = ? and UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The number of wearers of the customer active on the date (of the cost center's distribution
	 * points when one is given).
	 */
	@Override
	public int getCountActiveWearersPerCustomer(Transaction trans, long customerID, Date date, long costCenterID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Unlike getMaxWearerActive, a NULL start or end date counts as open here. The
			// distinct count keeps a wearer with several employments at one cost center from
			// counting twice.
			stmt = trans.getConnection().prepareStatement("select count(distinct W.WEARER_ID) from WEARER W where W.CUSTOMER_ID = ? "
					+ "and (W.DATEACTIVE is null or W.DATEACTIVE <= ?) and (W.DATEINACTIVE is null or W.DATEINACTIVE > ?)"
					+ (costCenterID > 0 ? " and exists (select 1 from WEAREREMPLOYMENT WE, DISTRIBUTIONPOINT DIP where WE.WEARER_ID = W.WEARER_ID "
							+ "and DIP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID and DIP.COSTCENTER_ID = ?)" : ""));
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			// Parameter 4 exists only when the cost center clause was added to the SQL above, so
			// this test must stay the same as the one that built the text.
			if (costCenterID > 0) {
				stmt.setLong(4, costCenterID);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The number requested when no other wearer of the customer has it, else the first number
	 * from firstNumber on that no wearer of the customer has (the wearer excluded, when given,
	 * does not count).
	 */
	@Override
	public long getFirstFreeWearerPerCustomerNumber(Transaction trans, long customerID, long requestedNumber, int firstNumber, Long excludeWearerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		TreeSet<Long> used = new TreeSet<Long>();
		try {
			stmt = trans.getConnection().prepareStatement("select WEARERNUMBER from WEARER where CUSTOMER_ID = ? and WEARER_ID <> ?");
			stmt.setLong(1, customerID);
			// A null excludeWearerID is bound as -1, so every wearer of the customer counts as
			// used.
			stmt.setLong(2, excludeWearerID == null ? -1L : excludeWearerID.longValue());
			rs = stmt.executeQuery();
			while (rs.next()) {
				used.add(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A requested number of 0 or less is never returned as such; the search then starts at
		// firstNumber.
		if (requestedNumber > 0 && !used.contains(requestedNumber)) {
			return requestedNumber;
		}
		long number = firstNumber;
		// Counts upward past every used number. With numbers 1, 2 and 4 used, request 2 and
		// firstNumber 1 give 3; request 5 gives 5.
		while (used.contains(number)) {
			number++;
		}
		return number;
	}
}
