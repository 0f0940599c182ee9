/*
 * Maps unique bundles to and from UNIQUEBUNDLE with one shared column list, FIELDS, which fixes
 * the order of the insert and load and therefore the order in which loadInfo reads and
 * createOrStore binds. Loading turns each nullable foreign key into an ID-only stub, while numeric
 * columns read as primitives come back as 0 when NULL. createOrStore serves both insert and
 * update, which differ only in where the key is bound. Two further queries run on the
 * transaction's connection: one finds a bundle by business unit and printed code and then loads it
 * fully, the other moves every bundle on one delivery note number to another.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueBundle: the rows of UNIQUEBUNDLE, a bundle (by its printed primary ID, per business unit) of pool items of one product and size, either unique items (contents type U) or a quantity of non-unique items (N), and the delivery note it went out on.
 */
@Repository
public class PDUniqueBundle extends PersistenceDelegate<UniqueBundle> implements IPDUniqueBundle
{
	/**
	 * Eighteen columns, key first; CREATE binds them in this order and loadInfo reads them from
	 * index 2 on.
	 */
	private static final String FIELDS = "UNIQUEBUNDLE_ID, PRIMARYID, BUSINESSUNIT_ID, CONTENTSTYPE, CREATIONDATE, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, DELIVERYNOTENUMBER, FINISHINGMETHOD_ID, MAXQUANTITY, OUTSCANDATE, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STATUS_ID, STAY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueBundle()
	{
		TABLENAME = "UNIQUEBUNDLE";
		TABLENAME_ID = "UNIQUEBUNDLE_ID";
		CREATE = "insert into UNIQUEBUNDLE (" + FIELDS + ") values (" + getParams(18) + ")";
		LOAD = "select " + FIELDS + " from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
		// Seventeen values, then the key in the where clause.
		STORE = "update UNIQUEBUNDLE set PRIMARYID = ?, BUSINESSUNIT_ID = ?, CONTENTSTYPE = ?, CREATIONDATE = ?, CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYNOTENUMBER = ?, FINISHINGMETHOD_ID = ?, MAXQUANTITY = ?, OUTSCANDATE = ?, PRODUCT_ID = ?, QUANTITY = ?, SIZEDEFINITION_ID = ?, STATUS_ID = ?, STAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLE_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLE where UNIQUEBUNDLE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueBundle obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key obj already holds.
			int index = 2;
			obj.setPrimaryID(rs.getString(index++));
			{ long id = rs.getLong(index++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setContentsType(rs.getString(index++));
			obj.setCreationDate(rs.getDate(index++));
			{ long id = rs.getLong(index++); obj.setCustomer(rs.wasNull() ? null : new Customer(id)); }
			{ long id = rs.getLong(index++); obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id)); }
			// DELIVERYNOTENUMBER, MAXQUANTITY and QUANTITY are read as primitives, so NULL becomes
			// 0.
			obj.setDeliveryNoteNumber(rs.getLong(index++));
			{ long id = rs.getLong(index++); obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id)); }
			obj.setMaxQuantity(rs.getInt(index++));
			obj.setOutscanDate(rs.getDate(index++));
			{ long id = rs.getLong(index++); obj.setProduct(rs.wasNull() ? null : new Product(id)); }
			obj.setQuantity(rs.getInt(index++));
			{ long id = rs.getLong(index++); obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id)); }
			{ long id = rs.getLong(index++); obj.setStatus(rs.wasNull() ? null : new Status(id)); }
			{ long id = rs.getLong(index++); obj.setStay(rs.wasNull() ? null : new Stay(id)); }
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueBundle obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueBundle obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, UniqueBundle obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// Key from the UNIQUEBUNDLE counter, set on obj before the insert.
			id = getTableNextID(conn, "UNIQUEBUNDLE");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// Values bind in FIELDS order, so a column added to FIELDS needs a bind here at the same
		// position and a read in loadInfo.
		stmt.setString(index++, obj.getPrimaryID());
		if (obj.getBusinessUnit() != null) stmt.setLong(index++, obj.getBusinessUnit().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.getContentsType());
		stmt.setDate(index++, obj.getCreationDate());
		if (obj.getCustomer() != null) stmt.setLong(index++, obj.getCustomer().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getDistributionPoint() != null) stmt.setLong(index++, obj.getDistributionPoint().getID()); else stmt.setNull(index++, Types.NUMERIC);
		// Bound with setLong, so this column never receives NULL from here.
		stmt.setLong(index++, obj.getDeliveryNoteNumber());
		if (obj.getFinishingMethod() != null) stmt.setLong(index++, obj.getFinishingMethod().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getMaxQuantity());
		stmt.setDate(index++, obj.getOutscanDate());
		if (obj.getProduct() != null) stmt.setLong(index++, obj.getProduct().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getQuantity());
		if (obj.getSizeDefinition() != null) stmt.setLong(index++, obj.getSizeDefinition().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getStatus() != null) stmt.setLong(index++, obj.getStatus().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getStay() != null) stmt.setLong(index++, obj.getStay().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// One clock reading for the row and for obj.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row raises NO_DATA_FOUND, like a failed load.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The bundle of the business unit with the printed ID code; a code no bundle has is a
	 * no-data-found error.
	 */
	@Override
	public UniqueBundle getUniqueBundleIDCode(Transaction trans, long businessUnitID, String idCode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueBundle bundle = null;
		try
		{
			// Only the key is looked up here; the full row is read afterwards through loadInfo.
			stmt = trans.getConnection().prepareStatement("select UNIQUEBUNDLE_ID from UNIQUEBUNDLE where BUSINESSUNIT_ID = ? and PRIMARYID = ?");
			stmt.setLong(1, businessUnitID);
			stmt.setString(2, idCode);
			rs = stmt.executeQuery();
			// An unknown code is raised as NO_DATA_FOUND and passed to the handler like any other
			// SQL error.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			bundle = new UniqueBundle(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Runs after the lookup's statement and result set are closed, on the same transaction, to
		// fill the bundle from LOAD.
		loadInfo(trans, bundle);
		return bundle;
	}

	/**
	 * Moves the bundles that went out on a delivery note to the note's new number (a note that is
	 * given its final number).
	 */
	@Override
	public void updateDeliveryNoteNumberOnUniqueBundles(Transaction trans, long oldNoteNumber, long newNoteNumber) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Matches on the note number alone, across all business units; e.g. old 900 and new
			// 1200 move every bundle on note 900 to 1200 and set their user and timestamp to the
			// transaction's. A number no bundle has updates nothing and raises no error.
			stmt = trans.getConnection().prepareStatement("update UNIQUEBUNDLE set DELIVERYNOTENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYNOTENUMBER = ?");
			stmt.setLong(1, newNoteNumber);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, oldNoteNumber);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
