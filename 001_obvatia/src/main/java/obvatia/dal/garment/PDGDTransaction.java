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

/**
 * Persistence of gdtransaction (table GDTRANSACTION).
 */
@Repository
public final class PDGDTransaction extends PersistenceDelegate<GDTransaction> implements IPDGDTransaction {

	public PDGDTransaction() {
		CREATE = "insert into GDTRANSACTION (GDTRANSACTION_ID, ADMINNR, BUSINESSUNIT_ID, CARDNUMBER, CHANGESPERWEEK, COSTCENTERCODE, CREATIONDATE, CREDIT, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENTNUMBER, DUMMYFORPOOL, FUNCTIONCODE, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, GRADECODE, LASTISSUEDATE, NUMBEROFWASHINGS, OLDADMINNUMBER, PERSONALIZEDITEM, PRIMARY_ID, PRODUCTCODE, PRODUCTDESCRIPTION, SECONDARY_ID, SEX, SIZECODE, WEARERDATEACTIVE, WEARERDATEINACTIVE, WEARERFIRSTNAME, WEARERNAME, WEARERNUMBER, ACCEPTDATE, BATCHDATE, BATCHNUMBER, EXPORTDATE, GARMENTDISPENSERMESSAGE_ID, OLDGDCODE, OLDGDNUMBER, PRODUCTTRANSACTIONDATE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GDTRANSACTION set ADMINNR = ?, BUSINESSUNIT_ID = ?, CARDNUMBER = ?, CHANGESPERWEEK = ?, COSTCENTERCODE = ?, CREATIONDATE = ?, CREDIT = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEPARTMENTNUMBER = ?, DUMMYFORPOOL = ?, FUNCTIONCODE = ?, GARMENTDISPENSERCODE = ?, GDTRANSACTIONTYPE = ?, GRADECODE = ?, LASTISSUEDATE = ?, NUMBEROFWASHINGS = ?, OLDADMINNUMBER = ?, PERSONALIZEDITEM = ?, PRIMARY_ID = ?, PRODUCTCODE = ?, PRODUCTDESCRIPTION = ?, SECONDARY_ID = ?, SEX = ?, SIZECODE = ?, WEARERDATEACTIVE = ?, WEARERDATEINACTIVE = ?, WEARERFIRSTNAME = ?, WEARERNAME = ?, WEARERNUMBER = ?, ACCEPTDATE = ?, BATCHDATE = ?, BATCHNUMBER = ?, EXPORTDATE = ?, GARMENTDISPENSERMESSAGE_ID = ?, OLDGDCODE = ?, OLDGDNUMBER = ?, PRODUCTTRANSACTIONDATE = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GDTRANSACTION_ID = ?";
		LOAD = "select GDTRANSACTION_ID, ADMINNR, BUSINESSUNIT_ID, CARDNUMBER, CHANGESPERWEEK, COSTCENTERCODE, CREATIONDATE, CREDIT, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENTNUMBER, DUMMYFORPOOL, FUNCTIONCODE, GARMENTDISPENSERCODE, GDTRANSACTIONTYPE, GRADECODE, LASTISSUEDATE, NUMBEROFWASHINGS, OLDADMINNUMBER, PERSONALIZEDITEM, PRIMARY_ID, PRODUCTCODE, PRODUCTDESCRIPTION, SECONDARY_ID, SEX, SIZECODE, WEARERDATEACTIVE, WEARERDATEINACTIVE, WEARERFIRSTNAME, WEARERNAME, WEARERNUMBER, ACCEPTDATE, BATCHDATE, BATCHNUMBER, EXPORTDATE, GARMENTDISPENSERMESSAGE_ID, OLDGDCODE, OLDGDNUMBER, PRODUCTTRANSACTIONDATE, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP from GDTRANSACTION where GDTRANSACTION_ID = ?";
		REMOVE = "delete from GDTRANSACTION where GDTRANSACTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GDTransaction obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GDTRANSACTION");
		int col = 1;
		stmt.setLong(col++, id);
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
		stmt.setLong(col++, obj.getID());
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
			int col = 2;
			obj.setAdminNr(rs.getString(col++));
			long businessUnitID = rs.getLong(col++);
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
		return gdTransaction;
	}
}
