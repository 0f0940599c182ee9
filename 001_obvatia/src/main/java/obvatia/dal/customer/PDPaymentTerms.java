/*
 * Persists payment terms in PAYMENTTERMS together with their descriptions per language in
 * PAYMENTTERMS_DESC. createOrStore binds the row's columns and then writes the descriptions under
 * the same key. loadInfo reads the columns and then the descriptions, and actionsBeforeRemovePO
 * deletes the descriptions before the row itself is removed. The SQL set in the constructor drives
 * the PersistenceDelegate steps for single rows.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDPaymentTerms extends PersistenceDelegate<PaymentTerms> implements IPDPaymentTerms
{
	// the descriptions per language of the rows, in PAYMENTTERMS_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("PAYMENTTERMS_DESC");

	public PDPaymentTerms()
	{
		TABLENAME = "PAYMENTTERMS";
		TABLENAME_ID = "PAYMENTTERMS_ID";
		// Unlike STORE, CREATE has the key first, which is why createOrStore binds the key first
		// only when creating.
		CREATE = "insert into PAYMENTTERMS (" +
				"PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTDISCOUNT2, " +
				"DISCOUNTDAYS2, PAYMENTTERMTYPE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		STORE = "update PAYMENTTERMS set " +
				"CODE = ?, NETPAYMENTDAYS = ?, DISCOUNTDAYS = ?, PAYMENTDISCOUNT = ?, PAYMENTDISCOUNT2 = ?, " +
				"DISCOUNTDAYS2 = ?, PAYMENTTERMTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PAYMENTTERMS_ID = ?";
		LOAD = "select " +
				"CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, PAYMENTDISCOUNT2, DISCOUNTDAYS2, " +
				"PAYMENTTERMTYPE, SYSTEMUSER_ID, TIMESTAMP " +
				"from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
		REMOVE = "delete from PAYMENTTERMS where PAYMENTTERMS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PAYMENTTERMS where PAYMENTTERMS_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PaymentTerms obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is set on the object before binding, so the descriptions below are
			// stored under it.
			id = getTableNextID(conn, "PAYMENTTERMS");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setInt(idx++, obj.getNetPaymentDays());
		stmt.setInt(idx++, obj.getDiscountDays());
		stmt.setDouble(idx++, obj.getPaymentDiscount());
		// The second discount and its days are bound as text, and loadInfo reads them back as
		// text.
		stmt.setString(idx++, obj.getPaymentDiscount2());
		stmt.setString(idx++, obj.getDiscountDays2());
		stmt.setInt(idx++, obj.getPaymentTermType());
		// The placeholders from idx on, after PAYMENTTERMTYPE, are left to StatementPDHelper,
		// which also runs the statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions are written after the row, on the same connection and under the row's key,
		// on both create and store.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PaymentTerms obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PaymentTerms obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PaymentTerms obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setNetPaymentDays(rs.getInt(idx++));
			obj.setDiscountDays(rs.getInt(idx++));
			obj.setPaymentDiscount(rs.getDouble(idx++));
			obj.setPaymentDiscount2(rs.getString(idx++));
			obj.setDiscountDays2(rs.getString(idx++));
			obj.setPaymentTermType(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// Descriptions are loaded last, by the object's key, after all the columns are read.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Runs before the row's delete, so every description of the key goes first; for a row
			// with no descriptions this deletes nothing.
			stmt = trans.getConnection().prepareStatement("delete from PAYMENTTERMS_DESC where PAYMENTTERMS_ID = ?");
			stmt.setLong(1, id);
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
