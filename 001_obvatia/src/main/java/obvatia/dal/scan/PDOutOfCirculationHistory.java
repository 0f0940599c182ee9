/*
 * Maps OutOfCirculationHistory objects to rows of OUTOFCIRCULATIONHISTORY and serves the invoicing
 * of those rows. The column lists of CREATE, LOAD and STORE share one order, which loadInfo reads
 * and createOrStore binds position by position, so a column added or moved must be changed in all
 * five places together. References to other objects are written as NULL when absent and read back
 * as key-only objects or null, and flags are stored as Y or N. The two getLinesToInvoice variants
 * collect the keys of a customer's lines that have no invoice yet and then load each line;
 * setLinesToInvoiced later writes the invoice key onto those lines.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

/**
 * Persistence of OutOfCirculationHistory: the rows of table OUTOFCIRCULATIONHISTORY.
 */
@Repository
public class PDOutOfCirculationHistory extends PersistenceDelegate<OutOfCirculationHistory> implements IPDOutOfCirculationHistory
{
	public PDOutOfCirculationHistory()
	{
		TABLENAME = "OUTOFCIRCULATIONHISTORY";
		TABLENAME_ID = "OUTOFCIRCULATIONHISTORY_ID";
		// 45 placeholders: the key plus the 44 columns STORE sets, in the same order createOrStore
		// binds them.
		CREATE = "insert into OUTOFCIRCULATIONHISTORY (OUTOFCIRCULATIONHISTORY_ID, AMOUNT, AREACODE, CHARGETYPE, CURRENCY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DUMMYFINISHINGMETHOD_ID, DUMMYNANNUMBER, ENTEREDPERCENTAGE, INVOICEHEADER_ID, INVOICENUMBER, LOCATIONCODE, NORMLIFETIME, OUTOFCIRCDATE, OUTOFCIRCDAY, OUTOFCIRCWEEK, OUTOFCIRCYEAR, PACKINGNOTE_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUALITYGRADE_ID, QUANTITY, RAGREASON_ID, REASONCODE_ID, RESIDUALVALUE, ROWCODE, SIZEDEFINITION_ID, STATUS, STOCKROOM_ID, THEORETICALPERCENTAGE, TOBECHARGEPERCENTAGE, UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEEKSINUSEPREVISSUE, WEEKSINUSETHISISSUE, WORKSTATIONCODE, CUSTOMEROWNED, CUSTOMERRELATED, MINIMUMAMOUNTCHARGED, INCIRCDATE, INVOICEDBUSINESSUNIT_ID, PRIMARYID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(45) + ")";
		LOAD = "select OUTOFCIRCULATIONHISTORY_ID, AMOUNT, AREACODE, CHARGETYPE, CURRENCY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DUMMYFINISHINGMETHOD_ID, DUMMYNANNUMBER, ENTEREDPERCENTAGE, INVOICEHEADER_ID, INVOICENUMBER, LOCATIONCODE, NORMLIFETIME, OUTOFCIRCDATE, OUTOFCIRCDAY, OUTOFCIRCWEEK, OUTOFCIRCYEAR, PACKINGNOTE_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUALITYGRADE_ID, QUANTITY, RAGREASON_ID, REASONCODE_ID, RESIDUALVALUE, ROWCODE, SIZEDEFINITION_ID, STATUS, STOCKROOM_ID, THEORETICALPERCENTAGE, TOBECHARGEPERCENTAGE, UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, WEEKSINUSEPREVISSUE, WEEKSINUSETHISISSUE, WORKSTATIONCODE, CUSTOMEROWNED, CUSTOMERRELATED, MINIMUMAMOUNTCHARGED, INCIRCDATE, INVOICEDBUSINESSUNIT_ID, PRIMARYID, SYSTEMUSER_ID, TIMESTAMP from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = ?";
		// Here the key is the 45th parameter, in the where clause, so on update createOrStore
		// binds it after TIMESTAMP.
		STORE = "update OUTOFCIRCULATIONHISTORY set AMOUNT = ?, AREACODE = ?, CHARGETYPE = ?, CURRENCY_ID = ?, CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, DUMMYFINISHINGMETHOD_ID = ?, DUMMYNANNUMBER = ?, ENTEREDPERCENTAGE = ?, INVOICEHEADER_ID = ?, INVOICENUMBER = ?, LOCATIONCODE = ?, NORMLIFETIME = ?, OUTOFCIRCDATE = ?, OUTOFCIRCDAY = ?, OUTOFCIRCWEEK = ?, OUTOFCIRCYEAR = ?, PACKINGNOTE_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, QUALITYGRADE_ID = ?, QUANTITY = ?, RAGREASON_ID = ?, REASONCODE_ID = ?, RESIDUALVALUE = ?, ROWCODE = ?, SIZEDEFINITION_ID = ?, STATUS = ?, STOCKROOM_ID = ?, THEORETICALPERCENTAGE = ?, TOBECHARGEPERCENTAGE = ?, UNIQUEITEM_ID = ?, WEAREREMPLOYMENT_ID = ?, WEEKSINUSEPREVISSUE = ?, WEEKSINUSETHISISSUE = ?, WORKSTATIONCODE = ?, CUSTOMEROWNED = ?, CUSTOMERRELATED = ?, MINIMUMAMOUNTCHARGED = ?, INCIRCDATE = ?, INVOICEDBUSINESSUNIT_ID = ?, PRIMARYID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFCIRCULATIONHISTORY_ID = ?";
		REMOVE = "delete from OUTOFCIRCULATIONHISTORY where OUTOFCIRCULATIONHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OutOfCirculationHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// Indices follow the LOAD column list; getDouble, getInt and getLong read NULL as 0,
			// so only the columns checked with wasNull can come back as null.
			obj.setAmount(rs.getDouble(index++));
			obj.setAreaCode(rs.getString(index++));
			// CHARGETYPE is the value both getLinesToInvoice variants filter on.
			obj.setChargeType(rs.getInt(index++));
			long currencyID = rs.getLong(index++);
			// wasNull refers to the getLong just before it; asked later, it would report on a
			// different column.
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			long customerID = rs.getLong(index++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long distributionPointID = rs.getLong(index++);
			obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
			// These keys are kept as plain numbers, not objects: NULL loads as 0, and
			// createOrStore writes 0 back as 0, not NULL.
			obj.setDummyFinishingMethodID(rs.getLong(index++));
			obj.setDummyNANNumber(rs.getLong(index++));
			obj.setEnteredPercentage(rs.getDouble(index++));
			obj.setInvoiceHeaderID(rs.getInt(index++));
			obj.setInvoiceNumber(rs.getLong(index++));
			obj.setLocationCode(rs.getString(index++));
			obj.setNormLifeTime(rs.getInt(index++));
			// OUTOFCIRCDATE keeps the time of day; INCIRCDATE further down is read as a date only.
			obj.setOutOfCircDate(rs.getTimestamp(index++));
			obj.setOutOfCircDay(rs.getInt(index++));
			obj.setOutOfCircWeek(rs.getInt(index++));
			obj.setOutOfCircYear(rs.getInt(index++));
			obj.setPackingNoteID(rs.getLong(index++));
			long processBusinessUnitID = rs.getLong(index++);
			obj.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
			long productID = rs.getLong(index++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long qualityGradeID = rs.getLong(index++);
			obj.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
			obj.setQuantity(rs.getInt(index++));
			long ragReasonID = rs.getLong(index++);
			obj.setRagReason(rs.wasNull() ? null : new RagReason(ragReasonID));
			long reasonCodeID = rs.getLong(index++);
			obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			obj.setResidualValue(rs.getDouble(index++));
			obj.setRowCode(rs.getString(index++));
			long sizeDefinitionID = rs.getLong(index++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setStatus(rs.getInt(index++));
			long stockRoomID = rs.getLong(index++);
			obj.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
			obj.setTheoreticalPercentage(rs.getDouble(index++));
			obj.setToBeChargePercentage(rs.getDouble(index++));
			long uniqueItemID = rs.getLong(index++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(uniqueItemID));
			long wearerEmploymentID = rs.getLong(index++);
			obj.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
			obj.setWeeksInUsePrevIssue(rs.getInt(index++));
			obj.setWeeksInUseThisIssue(rs.getInt(index++));
			obj.setWorkstationCode(rs.getString(index++));
			// Only the exact text Y reads as true; N, NULL or any other value reads as false.
			obj.setCustomerOwned("Y".equals(rs.getString(index++)));
			obj.setCustomerRelated("Y".equals(rs.getString(index++)));
			obj.setMinimumAmountCharged("Y".equals(rs.getString(index++)));
			obj.setInCircDate(rs.getDate(index++));
			long invoicedBusinessUnitID = rs.getLong(index++);
			obj.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoicedBusinessUnitID));
			obj.setPrimaryID(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OutOfCirculationHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OutOfCirculationHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, OutOfCirculationHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key is set on obj before any binding and is also the return value; store returns
			// 0.
			id = getTableNextID(conn, "OUTOFCIRCULATIONHISTORY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setDouble(index++, obj.getAmount());
		stmt.setString(index++, obj.getAreaCode());
		stmt.setInt(index++, obj.getChargeType());
		// Each optional reference is bound as NULL when absent, matching the wasNull reads in
		// loadInfo, so null survives a store and a reload.
		if (obj.getCurrency() != null)
			stmt.setLong(index++, obj.getCurrency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getCustomer() != null)
			stmt.setLong(index++, obj.getCustomer().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDistributionPoint() != null)
			stmt.setLong(index++, obj.getDistributionPoint().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getDummyFinishingMethodID());
		stmt.setLong(index++, obj.getDummyNANNumber());
		stmt.setDouble(index++, obj.getEnteredPercentage());
		stmt.setInt(index++, obj.getInvoiceHeaderID());
		stmt.setLong(index++, obj.getInvoiceNumber());
		stmt.setString(index++, obj.getLocationCode());
		stmt.setInt(index++, obj.getNormLifeTime());
		stmt.setTimestamp(index++, obj.getOutOfCircDate());
		stmt.setInt(index++, obj.getOutOfCircDay());
		stmt.setInt(index++, obj.getOutOfCircWeek());
		stmt.setInt(index++, obj.getOutOfCircYear());
		stmt.setLong(index++, obj.getPackingNoteID());
		if (obj.getProcessBusinessUnit() != null)
			stmt.setLong(index++, obj.getProcessBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProduct() != null)
			stmt.setLong(index++, obj.getProduct().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getQualityGrade() != null)
			stmt.setLong(index++, obj.getQualityGrade().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// Quantity sits between the quality grade and rag reason references because that is its
		// position in the column lists; binding order must follow them exactly.
		stmt.setInt(index++, obj.getQuantity());
		if (obj.getRagReason() != null)
			stmt.setLong(index++, obj.getRagReason().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getReasonCode() != null)
			stmt.setLong(index++, obj.getReasonCode().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getResidualValue());
		stmt.setString(index++, obj.getRowCode());
		if (obj.getSizeDefinition() != null)
			stmt.setLong(index++, obj.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getStatus());
		if (obj.getStockRoom() != null)
			stmt.setLong(index++, obj.getStockRoom().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getTheoreticalPercentage());
		stmt.setDouble(index++, obj.getToBeChargePercentage());
		if (obj.getUniqueItem() != null)
			stmt.setLong(index++, obj.getUniqueItem().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWearerEmployment() != null)
			stmt.setLong(index++, obj.getWearerEmployment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getWeeksInUsePrevIssue());
		stmt.setInt(index++, obj.getWeeksInUseThisIssue());
		stmt.setString(index++, obj.getWorkstationCode());
		// Flags are written as Y or N, the pair loadInfo reads back.
		stmt.setString(index++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setString(index++, obj.isCustomerRelated() ? "Y" : "N");
		stmt.setString(index++, obj.isMinimumAmountCharged() ? "Y" : "N");
		stmt.setDate(index++, obj.getInCircDate());
		if (obj.getInvoicedBusinessUnit() != null)
			stmt.setLong(index++, obj.getInvoicedBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getPrimaryID());
		stmt.setLong(index++, sysUserID);
		// The stored TIMESTAMP is the time of this write by the given user; obj's own value is
		// ignored and is replaced only after the update succeeds.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update of a missing key raises NO_DATA_FOUND; an insert's row count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		// id is still 0 here for a store.
		return id;
	}

	/**
	 * Records the invoice on every given line (none when null: the direct invoice run passes the
	 * lines it did not load as null).
	 */
	@Override
	public void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if (lines == null)
			return;
		PreparedStatement stmt = null;
		try
		{
			// One statement is prepared and run once per line, all with the same invoice key.
			stmt = trans.getConnection().prepareStatement("update OUTOFCIRCULATIONHISTORY set INVOICEHEADER_ID = ? where OUTOFCIRCULATIONHISTORY_ID = ?");
			for (Iterator it = lines.iterator(); it.hasNext();)
			{
				// invoiceHeader is read only inside the loop, so with an empty list it is never
				// touched, even when null.
				stmt.setLong(1, invoiceHeader.getID());
				// Each element must be a PersistentObject; any other type throws
				// ClassCastException, which reaches the error handler after the earlier lines were
				// already updated in this transaction.
				stmt.setLong(2, ((PersistentObject) it.next()).getID());
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The lines of the customer up to the date that are not invoiced yet of the charge type, each loaded.
	 */
	@Override
	public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate, int chargeType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// nvl(..., 0) = 0 counts both NULL and 0 as not yet invoiced; trunc drops the time so
			// that every line on endDate itself is included, such as one at 15:30 that day.
			String sql = "select OUTOFCIRCULATIONHISTORY_ID from OUTOFCIRCULATIONHISTORY where nvl(INVOICEHEADER_ID, 0) = 0 and CUSTOMER_ID = ? and trunc(OUTOFCIRCDATE) <= ?"
					+ (invoiceBU != null ? " and INVOICEDBUSINESSUNIT_ID = ?" : "") + " and CHARGETYPE = ?" + " order by OUTOFCIRCULATIONHISTORY_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, endDate);
			// The business unit filter is in the SQL only when invoiceBU is given and is bound
			// only then, which moves chargeType from parameter 3 to parameter 4.
			if (invoiceBU != null)
				stmt.setLong(index++, invoiceBU.getID());
			stmt.setInt(index++, chargeType);
			rs = stmt.executeQuery();
			// Only keys are collected, in key order, and the result set and statement are closed
			// before the loads below, so no cursor stays open while each line runs its own LOAD.
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the keys read so far are still loaded
			// and returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		ArrayList lines = new ArrayList();
		for (Long id : ids)
		{
			OutOfCirculationHistory line = new OutOfCirculationHistory(id);
			// One LOAD per line, in the same transaction, which fills every column through
			// loadInfo.
			load(trans, line);
			lines.add(line);
		}
		// Empty when nothing matched; this method never returns null.
		return lines;
	}

	/**
	 * The lines of the customer up to the date that are not invoiced yet of the allowed charge types, each loaded.
	 */
	@Override
	public ArrayList getLinesToInvoice(Transaction trans, BusinessUnit invoiceBU, Customer customer, Date endDate, ArrayList allowedChargeTypes) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// The in list is sized from allowedChargeTypes.size() and filled by the loop below
			// with one value per element; with invoiceBU given and three types, those are
			// parameters 4 to 6.
			String sql = "select OUTOFCIRCULATIONHISTORY_ID from OUTOFCIRCULATIONHISTORY where nvl(INVOICEHEADER_ID, 0) = 0 and CUSTOMER_ID = ? and trunc(OUTOFCIRCDATE) <= ?"
					+ (invoiceBU != null ? " and INVOICEDBUSINESSUNIT_ID = ?" : "") + " and CHARGETYPE in " + ABSUtil.addMarksInSQLStatement(allowedChargeTypes.size()) + " order by OUTOFCIRCULATIONHISTORY_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, customer.getID());
			stmt.setDate(index++, endDate);
			if (invoiceBU != null)
				stmt.setLong(index++, invoiceBU.getID());
			for (Object chargeType : allowedChargeTypes)
				stmt.setInt(index++, ((Number) chargeType).intValue());
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The same keys-then-load steps as the single charge type variant, with the same result
		// when the handler returns.
		ArrayList lines = new ArrayList();
		for (Long id : ids)
		{
			OutOfCirculationHistory line = new OutOfCirculationHistory(id);
			load(trans, line);
			lines.add(line);
		}
		return lines;
	}
}
