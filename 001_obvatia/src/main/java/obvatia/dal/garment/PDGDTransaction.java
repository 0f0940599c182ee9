/*
 * Reads and writes garment dispenser transactions in GDTRANSACTION and moves them through their
 * status codes. create, store and loadInfo map all 42 columns of the SQL set in the constructor,
 * in that order. createGDTransactionSendToGD makes new transactions (status 10) from the garments
 * scanned on a packing note, and getCollectionToExport selects them for export. The status updates
 * and setNAGDTransactionsExported then record what became of them. Status IDs are looked up from
 * their codes through statusID on every call, and ad hoc statements go through the private loadIDs
 * and update helpers.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.garment.GarmentDispenserMessage;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import obvatia.bl.session.AppServer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.GarmentDispenser;

/**
 * Persistence of gdtransaction (table GDTRANSACTION).
 */
@Repository
public final class PDGDTransaction extends PersistenceDelegate<GDTransaction> implements IPDGDTransaction {

	public PDGDTransaction() {
		CREATE = "insert into GDTRANSACTION (GDTRANSACTION_ID, ADMINNR, BUSINESSUNIT_ID, CARDNUMBER, CHANGESPERWEEK, COSTCENTERCODE, CREATIONDATE, CREDIT, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENTNUMBER, DUMMYFORPOOL, FUNCTIONCODE, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, GRADECODE, LASTISSUEDATE, NUMBEROFWASHINGS, OLDADMINNUMBER, PERSONALIZEDITEM, PRIMARYID, PRODUCTCODE, PRODUCTDESCRIPTION, SECONDARYID, SEX, SIZECODE, WEARERDATEACTIVE, WEARERDATEINACTIVE, WEARERFIRSTNAME, WEARERNAME, WEARERNUMBER, ACCEPTDATE, BATCHDATE, BATCHNUMBER, EXPORTDATE, GARMENTDISPENSERMESSAGE_ID, OLDGDCODE, OLDGDNUMBER, PRODUCTTRANSACTIONDATE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GDTRANSACTION set ADMINNR = ?, BUSINESSUNIT_ID = ?, CARDNUMBER = ?, CHANGESPERWEEK = ?, COSTCENTERCODE = ?, CREATIONDATE = ?, CREDIT = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEPARTMENTNUMBER = ?, DUMMYFORPOOL = ?, FUNCTIONCODE = ?, GARMENTDISPENSERCODE = ?, GDTRANSACTIONTYPE = ?, GRADECODE = ?, LASTISSUEDATE = ?, NUMBEROFWASHINGS = ?, OLDADMINNUMBER = ?, PERSONALIZEDITEM = ?, PRIMARYID = ?, PRODUCTCODE = ?, PRODUCTDESCRIPTION = ?, SECONDARYID = ?, SEX = ?, SIZECODE = ?, WEARERDATEACTIVE = ?, WEARERDATEINACTIVE = ?, WEARERFIRSTNAME = ?, WEARERNAME = ?, WEARERNUMBER = ?, ACCEPTDATE = ?, BATCHDATE = ?, BATCHNUMBER = ?, EXPORTDATE = ?, GARMENTDISPENSERMESSAGE_ID = ?, OLDGDCODE = ?, OLDGDNUMBER = ?, PRODUCTTRANSACTIONDATE = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?";
		LOAD = "select GDTRANSACTION_ID, ADMINNR, BUSINESSUNIT_ID, CARDNUMBER, CHANGESPERWEEK, COSTCENTERCODE, CREATIONDATE, CREDIT, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENTNUMBER, DUMMYFORPOOL, FUNCTIONCODE, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, GRADECODE, LASTISSUEDATE, NUMBEROFWASHINGS, OLDADMINNUMBER, PERSONALIZEDITEM, PRIMARYID, PRODUCTCODE, PRODUCTDESCRIPTION, SECONDARYID, SEX, SIZECODE, WEARERDATEACTIVE, WEARERDATEINACTIVE, WEARERFIRSTNAME, WEARERNAME, WEARERNUMBER, ACCEPTDATE, BATCHDATE, BATCHNUMBER, EXPORTDATE, GARMENTDISPENSERMESSAGE_ID, OLDGDCODE, OLDGDNUMBER, PRODUCTTRANSACTIONDATE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP from GDTRANSACTION where GDTRANSACTION_ID = ?";
		REMOVE = "delete from GDTRANSACTION where GDTRANSACTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GDTransaction obj, long sysUserID) throws Exception {
		// The key is taken before binding, and the values then follow CREATE column by column.
		// Adding a column means editing CREATE, STORE, LOAD and all three methods in step.
		long id = getTableNextID(conn, "GDTRANSACTION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getAdminNr());
		// Business unit, customer, dispenser message and status are nullable references: a null
		// object is bound as a NULL NUMERIC.
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		stmt.setString(col++, obj.getCardNumber());
		stmt.setInt(col++, obj.getChangesPerWeek());
		stmt.setString(col++, obj.getCostCenterCode());
		// The creation date keeps the object's full timestamp, while the audit TIMESTAMP below is
		// always the time of the write.
		stmt.setTimestamp(col++, obj.getCreationDate());
		stmt.setInt(col++, obj.getCredit());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setLong(col++, obj.getDepartmentNumber());
		// Boolean.TRUE.equals writes "Y" only for true, and "N" for both false and null.
		stmt.setString(col++, Boolean.TRUE.equals(obj.isDummyForPool()) ? "Y" : "N");
		stmt.setString(col++, obj.getFunctionCode());
		stmt.setString(col++, obj.getGarmentDispenserCode());
		stmt.setInt(col++, obj.getGdTransactionType());
		stmt.setString(col++, obj.getGradeCode());
		stmt.setDate(col++, obj.getLastIssueDate());
		stmt.setLong(col++, obj.getNumberOfWashings());
		stmt.setString(col++, obj.getOldAdminNumber());
		stmt.setString(col++, obj.isPersonalizedItem() ? "Y" : "N");
		stmt.setString(col++, obj.getPrimaryID());
		stmt.setString(col++, obj.getProductCode());
		stmt.setString(col++, obj.getProductDescription());
		stmt.setString(col++, obj.getSecondaryID());
		stmt.setString(col++, obj.getSex());
		stmt.setString(col++, obj.getSizeCode());
		stmt.setDate(col++, obj.getWearerDateActive());
		stmt.setDate(col++, obj.getWearerDateInactive());
		stmt.setString(col++, obj.getWearerFirstName());
		stmt.setString(col++, obj.getWearerName());
		stmt.setLong(col++, obj.getWearerNumber());
		stmt.setDate(col++, obj.getAcceptDate());
		stmt.setDate(col++, obj.getBatchDate());
		stmt.setString(col++, obj.getBatchNumber());
		stmt.setDate(col++, obj.getExportDate());
		if (obj.getGarmentDispenserMessage() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getGarmentDispenserMessage().getID());
		}
		stmt.setString(col++, obj.getOldGDCode());
		stmt.setString(col++, obj.getOldGDNumber());
		stmt.setDate(col++, obj.getProductTransactionDate());
		if (obj.getStatus() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatus().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GDTransaction obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getAdminNr());
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		stmt.setString(col++, obj.getCardNumber());
		stmt.setInt(col++, obj.getChangesPerWeek());
		stmt.setString(col++, obj.getCostCenterCode());
		stmt.setTimestamp(col++, obj.getCreationDate());
		stmt.setInt(col++, obj.getCredit());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setLong(col++, obj.getDepartmentNumber());
		stmt.setString(col++, Boolean.TRUE.equals(obj.isDummyForPool()) ? "Y" : "N");
		stmt.setString(col++, obj.getFunctionCode());
		stmt.setString(col++, obj.getGarmentDispenserCode());
		stmt.setInt(col++, obj.getGdTransactionType());
		stmt.setString(col++, obj.getGradeCode());
		stmt.setDate(col++, obj.getLastIssueDate());
		stmt.setLong(col++, obj.getNumberOfWashings());
		stmt.setString(col++, obj.getOldAdminNumber());
		stmt.setString(col++, obj.isPersonalizedItem() ? "Y" : "N");
		stmt.setString(col++, obj.getPrimaryID());
		stmt.setString(col++, obj.getProductCode());
		stmt.setString(col++, obj.getProductDescription());
		stmt.setString(col++, obj.getSecondaryID());
		stmt.setString(col++, obj.getSex());
		stmt.setString(col++, obj.getSizeCode());
		stmt.setDate(col++, obj.getWearerDateActive());
		stmt.setDate(col++, obj.getWearerDateInactive());
		stmt.setString(col++, obj.getWearerFirstName());
		stmt.setString(col++, obj.getWearerName());
		stmt.setLong(col++, obj.getWearerNumber());
		stmt.setDate(col++, obj.getAcceptDate());
		stmt.setDate(col++, obj.getBatchDate());
		stmt.setString(col++, obj.getBatchNumber());
		stmt.setDate(col++, obj.getExportDate());
		if (obj.getGarmentDispenserMessage() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getGarmentDispenserMessage().getID());
		}
		stmt.setString(col++, obj.getOldGDCode());
		stmt.setString(col++, obj.getOldGDNumber());
		stmt.setDate(col++, obj.getProductTransactionDate());
		if (obj.getStatus() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatus().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID goes last, into the where clause of STORE.
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID no longer exists, which is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GDTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already holds, so values are read from column 2 in
			// LOAD order.
			int col = 2;
			obj.setAdminNr(rs.getString(col++));
			long businessUnitID = rs.getLong(col++);
			// For business unit and customer, an ID of 0 counts as absent just like NULL.
			// Dispenser message and status below treat only NULL as absent.
			obj.setBusinessUnit((rs.wasNull() || businessUnitID == 0) ? null : new BusinessUnit(businessUnitID));
			obj.setCardNumber(rs.getString(col++));
			obj.setChangesPerWeek(rs.getInt(col++));
			obj.setCostCenterCode(rs.getString(col++));
			obj.setCreationDate(rs.getTimestamp(col++));
			obj.setCredit(rs.getInt(col++));
			long customerID = rs.getLong(col++);
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			obj.setCustomerOwned("Y".equals(rs.getString(col++)));
			obj.setDepartmentNumber(rs.getLong(col++));
			// Only "Y" reads as true; NULL and "N" both load as false.
			obj.setDummyForPool(Boolean.valueOf("Y".equals(rs.getString(col++))));
			obj.setFunctionCode(rs.getString(col++));
			obj.setGarmentDispenserCode(rs.getString(col++));
			obj.setGdTransactionType(rs.getInt(col++));
			obj.setGradeCode(rs.getString(col++));
			obj.setLastIssueDate(rs.getDate(col++));
			obj.setNumberOfWashings(rs.getLong(col++));
			obj.setOldAdminNumber(rs.getString(col++));
			obj.setPersonalizedItem("Y".equals(rs.getString(col++)));
			obj.setPrimaryID(rs.getString(col++));
			obj.setProductCode(rs.getString(col++));
			obj.setProductDescription(rs.getString(col++));
			obj.setSecondaryID(rs.getString(col++));
			obj.setSex(rs.getString(col++));
			obj.setSizeCode(rs.getString(col++));
			obj.setWearerDateActive(rs.getDate(col++));
			obj.setWearerDateInactive(rs.getDate(col++));
			obj.setWearerFirstName(rs.getString(col++));
			obj.setWearerName(rs.getString(col++));
			obj.setWearerNumber(rs.getLong(col++));
			obj.setAcceptDate(rs.getDate(col++));
			obj.setBatchDate(rs.getDate(col++));
			obj.setBatchNumber(rs.getString(col++));
			obj.setExportDate(rs.getDate(col++));
			long garmentDispenserMessageID = rs.getLong(col++);
			// wasNull must be asked right after getLong, because getLong returns 0 for NULL.
			obj.setGarmentDispenserMessage(rs.wasNull() ? null : new GarmentDispenserMessage(garmentDispenserMessageID));
			obj.setOldGDCode(rs.getString(col++));
			obj.setOldGDNumber(rs.getString(col++));
			obj.setProductTransactionDate(rs.getDate(col++));
			long statusID = rs.getLong(col++);
			obj.setStatus(rs.wasNull() ? null : new Status(statusID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The customer number and the product, size and grade codes for a garment dispenser
	 * transaction of the customer; null when the customer exports no transactions to its
	 * garment dispensers.
	 */
	@Override
	public GDTransaction loadCodesForGDTransaction(Transaction trans, long customerID, long productID, long sizeID, long gradeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GDTransaction gdTransaction = null;
		try {
			// Product, size and grade are joined without any link to each other. A row therefore
			// exists only when all four IDs are found and the customer has a dispenser row with
			// EXPORTTOGD = 'Y'. Several such dispenser rows give identical rows, and only the
			// first is used.
			stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, P.CODE, SD.CODE, QG.CODE "
					+ "from CUSTOMER C, CUSTOMERGARMENTDISPENSER CGD, PRODUCT P, SIZEDEFINITION SD, QUALITYGRADE QG "
					+ "where C.CUSTOMER_ID = ? and CGD.CUSTOMER_ID = C.CUSTOMER_ID and CGD.EXPORTTOGD = 'Y' "
					+ "and P.PRODUCT_ID = ? and SD.SIZEDEFINITION_ID = ? and QG.QUALITYGRADE_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, gradeID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only the customer, its number and the three codes are filled in; the transaction
				// has no ID and is not written here.
				gdTransaction = new GDTransaction();
				gdTransaction.setCustomer(new Customer(customerID));
				gdTransaction.getCustomer().setNumber(rs.getLong(1));
				gdTransaction.setProductCode(rs.getString(2));
				gdTransaction.setSizeCode(rs.getString(3));
				gdTransaction.setGradeCode(rs.getString(4));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The result is null when no row matched, or when ExceptionHandlerServer.handle returns
		// instead of throwing.
		return gdTransaction;
	}


	/**
	 * Resolves a status code of the "GD" group to its status ID through the application server,
	 * for the session's locale. Each call to a method that needs a status repeats this lookup.
	 */
	private long statusID(String code) throws ServerArchipelException {
		return AppServer.getInstance().getStatusID("GD", code, getSession().getLocale());
	}

	/**
	 * Runs an ID query with params bound in order by setObject; for example, params (5, 7, 3) fill
	 * placeholders 1 to 3. All IDs are collected first, so the result set and statement are closed
	 * before each GDTransaction is loaded through the inherited loadInfo.
	 */
	private ArrayList loadIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			GDTransaction gdt = new GDTransaction(((Long) id).longValue());
			loadInfo(trans, gdt);
			result.add(gdt);
		}
		return result;
	}

	/**
	 * Runs one data-changing statement and returns its row count. Null params are bound with
	 * setNull as VARCHAR, and all others with setObject, in placeholder order.
	 */
	private int update(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					stmt.setNull(i + 1, Types.VARCHAR);
				} else {
					stmt.setObject(i + 1, params[i]);
				}
			}
			return stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns, so callers then see 0 rows.
		return 0;
	}

	/**
	 * The new transactions (status 10) of the customer for the garment dispensers of the interface
	 * type (and those without a dispenser), in the order they were made.
	 */
	@Override
	public ArrayList getCollectionToExport(Transaction trans, long customerID, int interfaceType) throws ServerArchipelException {
		// A transaction is kept when it has no dispenser code or no dispenser of the customer has
		// that code. It is also kept when that dispenser has a null interface type or the one
		// asked for. Only a known dispenser of another interface type excludes it. Ordering by
		// creation date, then ID, fixes the order even for equal dates. Parameters follow the
		// placeholders: customer, status 10, interface type.
		return loadIDs(trans, "select GDT.GDTRANSACTION_ID from GDTRANSACTION GDT where GDT.CUSTOMER_ID = ? and GDT.STATUS_ID = ? "
				+ "and (GDT.GARMENTDISPENSERCODE is null or not exists (select 1 from GARMENTDISPENSER GD where GD.CUSTOMER_ID = GDT.CUSTOMER_ID and GD.CODE = GDT.GARMENTDISPENSERCODE "
				+ "and GD.INTERFACETYPE is not null and GD.INTERFACETYPE <> ?)) order by GDT.CREATIONDATE, GDT.GDTRANSACTION_ID",
				Long.valueOf(customerID), Long.valueOf(statusID("10")), Integer.valueOf(interfaceType));
	}

	/**
	 * Whether an issue transaction (type 20) of the product code has been exported.
	 */
	@Override
	public boolean isFoundTransaction(Transaction trans, String productCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The count covers all customers; statuses 20 and 30 both count.
			stmt = trans.getConnection().prepareStatement("select count(*) from GDTRANSACTION where GDTRANSACTIONTYPE = 20 and PRODUCTCODE = ? and STATUS_ID in (?, ?)");
			stmt.setString(1, productCode);
			stmt.setLong(2, statusID("20"));
			stmt.setLong(3, statusID("30"));
			rs = stmt.executeQuery();
			// An empty result and a count of 0 both give false.
			return rs.next() && rs.getLong(1) > 0;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing.
		return false;
	}

	/**
	 * The transactions of the customer that are not for the interface get the status "not
	 * exported" (60), with today as export date.
	 */
	@Override
	public void setNAGDTransactionsExported(Transaction trans, long customerID, ArrayList gdNATransactions, int interfaceType) throws ServerArchipelException {
		if (gdNATransactions == null) {
			return;
		}
		// The status is resolved once and today's date is shared by all rows, but each row gets
		// its own update statement and its own write time.
		long statusNotExported = statusID("60");
		Date today = new Date(System.currentTimeMillis());
		for (Object o : gdNATransactions) {
			// Elements may be GDTransaction objects or numeric IDs; any other type fails on the
			// cast.
			long id = (o instanceof GDTransaction) ? ((GDTransaction) o).getID() : ((Number) o).longValue();
			// Because of the CUSTOMER_ID condition, an ID that belongs to another customer updates
			// nothing, and no error is raised for it.
			update(trans, "update GDTRANSACTION set STATUS_ID = ?, EXPORTDATE = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ? and CUSTOMER_ID = ?", Long.valueOf(statusNotExported),
					today, new Timestamp(System.currentTimeMillis()), Long.valueOf(id), Long.valueOf(customerID));
		}
	}

	/**
	 * The exported transactions (status 20) of the customer, of the business units of the plants
	 * given when there are any, count as sent and taken over: status 30.
	 */
	@Override
	public void updateExportCreatedToSent(Transaction trans, long customerID, ArrayList plantCodesWithKUAModule) throws ServerArchipelException {
		// params must be filled in placeholder order: new status, time, customer, old status, then
		// one plant code per IN placeholder.
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(statusID("30")));
		params.add(new Timestamp(System.currentTimeMillis()));
		params.add(Long.valueOf(customerID));
		params.add(Long.valueOf(statusID("20")));
		StringBuilder sql = new StringBuilder("update GDTRANSACTION set STATUS_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? and STATUS_ID = ?");
		// Without plant codes, every business unit of the customer is updated. With codes "A" and
		// "B", the SQL gains P.CODE in (?, ?) and params gets "A" and "B" after the four fixed
		// values.
		if (plantCodesWithKUAModule != null && !plantCodesWithKUAModule.isEmpty()) {
			sql.append(" and BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU, PLANT P where BU.PLANT_ID = P.PLANT_ID and P.CODE in (");
			for (int i = 0; i < plantCodesWithKUAModule.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
				// String.valueOf compares each code by its text, and a null element becomes the
				// string "null".
				params.add(String.valueOf(plantCodesWithKUAModule.get(i)));
			}
			sql.append("))");
		}
		update(trans, sql.toString(), params.toArray());
	}

	/**
	 * The exported transactions (status 20) of the customer that the dispenser's process log did
	 * not name are taken over: status 30, accepted today.
	 */
	@Override
	public void updateGDTTransactionNotInImportTransactionsFile(Transaction trans, long customerNumber) throws ServerArchipelException {
		// The customer is matched by CUSTOMERNUMBER, not by ID, so every customer row with that
		// number is covered. A row whose GARMENTDISPENSERMESSAGE_ID is still null is one that
		// updateGDTransactionForABSExport gave no message.
		update(trans, "update GDTRANSACTION set STATUS_ID = ?, ACCEPTDATE = ?, TIMESTAMP = ? where STATUS_ID = ? and GARMENTDISPENSERMESSAGE_ID is null "
				+ "and CUSTOMER_ID in (select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?)", Long.valueOf(statusID("30")), new Date(System.currentTimeMillis()),
				new Timestamp(System.currentTimeMillis()), Long.valueOf(statusID("20")), Long.valueOf(customerNumber));
	}

	/**
	 * Records what the dispenser's process log says of the transaction: its priority, message,
	 * the index of the field concerned and the remark.
	 */
	@Override
	public void updateGDTransactionForABSExport(Transaction trans, long transactionID, int priority, long garmentDispenserMessageID, long fieldIndex, String gdtremark)
			throws ServerArchipelException {
		// A message ID of 0 or less is stored as NULL. That leaves the row open to
		// updateGDTTransactionNotInImportTransactionsFile while its status is still 20. A negative
		// field index and a null remark are stored as NULL too.
		update(trans, "update GDTRANSACTION set PRIORITY = ?, GARMENTDISPENSERMESSAGE_ID = ?, FIELDINDEX = ?, GDTREMARK = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?",
				Integer.valueOf(priority), garmentDispenserMessageID > 0 ? Long.valueOf(garmentDispenserMessageID) : null, fieldIndex >= 0 ? Long.valueOf(fieldIndex) : null,
				gdtremark, new Timestamp(System.currentTimeMillis()), Long.valueOf(transactionID));
	}


	/**
	 * The garments scanned for delivery on the delivery note go to the garment dispenser: one new
	 * transaction of type 20 (issued to the dispenser) per garment, for the pool when the
	 * dispenser serves the general pool. With interface type 3 or 4 the secondary ID goes along.
	 */
	@Override
	public void createGDTransactionSendToGD(Transaction trans, PackingNote pn, GarmentDispenser gd, int interfaceType, boolean isGeneralPool) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList transactions = new ArrayList();
		try {
			// Each delivery scan of the packing note gives one row, and the legacy size code is
			// used when it is set. The outer join keeps garments without a secondary unique item,
			// whose secondary ID is then null. Garments with no fixed info, product, size or grade
			// row drop out of the inner joins.
			stmt = trans.getConnection().prepareStatement("select UI.PRIMARYID, UIFI.LASTISSUEDATE, P.CODE, nvl(S.LEGACYSIZECODE, S.CODE), Q.CODE, UI.WASHESTOTAL, SU.SECONDARYID, "
					+ "UI.CUSTOMEROWNED from DELIVERYSCAN DS, UNIQUEITEM UI left outer join SECONDARYUNIQUEITEM SU on UI.UNIQUEITEM_ID = SU.UNIQUEITEM_ID, "
					+ "UNIQUEITEMFIXEDINFO UIFI, PRODUCT P, SIZEDEFINITION S, QUALITYGRADE Q where DS.PACKINGNOTE_ID = ? and DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID "
					+ "and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID and S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
					+ "and Q.QUALITYGRADE_ID = UIFI.QUALITYGRADE_ID order by UI.PRIMARYID");
			stmt.setLong(1, pn.getID());
			rs = stmt.executeQuery();
			// All transactions of one call share this status object and creation time, so
			// getCollectionToExport returns them together, ordered by ID.
			Status statusNew = new Status(statusID("10"));
			Timestamp now = new Timestamp(System.currentTimeMillis());
			while (rs.next()) {
				GDTransaction gdt = new GDTransaction();
				gdt.setBusinessUnit(pn.getProcessBU());
				gdt.setCustomer(pn.getCustomer());
				gdt.setGdTransactionType(20);
				gdt.setCreationDate(now);
				gdt.setStatus(statusNew);
				gdt.setGarmentDispenserCode(gd.getCode());
				gdt.setPrimaryID(rs.getString(1));
				gdt.setLastIssueDate(rs.getDate(2));
				gdt.setProductCode(rs.getString(3));
				gdt.setSizeCode(rs.getString(4));
				gdt.setGradeCode(rs.getString(5));
				gdt.setNumberOfWashings(rs.getLong(6));
				// With any other interface type the secondary ID is left unset.
				if (interfaceType == 3 || interfaceType == 4) {
					gdt.setSecondaryID(rs.getString(7));
				}
				gdt.setCustomerOwned("Y".equals(rs.getString(8)));
				gdt.setDummyForPool(Boolean.valueOf(isGeneralPool));
				transactions.add(gdt);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Rows are written only after the scan query is closed, each through the inherited create.
		// If the handler returns after a failure, the transactions read up to that point are still
		// created.
		for (Object gdt : transactions) {
			create(trans, (GDTransaction) gdt);
		}
	}
}
