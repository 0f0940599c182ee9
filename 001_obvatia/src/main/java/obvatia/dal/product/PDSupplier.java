/*
 * Maps Supplier objects to and from rows of SUPPLIER, and answers lookups that join suppliers with
 * stock rooms, stock definitions, supplier products and customers. One column list, COLUMNS, is
 * shared by the insert, the update, the load and every query, so bind and readRow must walk it in
 * the same order. The key always comes first in a select, so readRow starts at column 2. After a
 * create or store, the contact persons of the object are linked to the supplier, and loadDetails
 * reads them back together with the currency. The query helpers all go through select, which
 * qualifies the columns for joins and builds one Supplier per row.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCurrency;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of Supplier: the rows of table SUPPLIER. An internal supplier (type 1) is a stock
 * room of the company (its supplying stock room); the link of a stock room to the suppliers it
 * buys from is table STOCKROOMSUPPLIER.
 */
@Repository
public class PDSupplier extends PersistenceDelegate<Supplier> implements IPDSupplier
{
	/**
	 * Eighteen columns in this order; bind, readRow, CREATE's getParams(19) (key plus 18) and
	 * column 20 of LOAD all depend on this count and order.
	 */
	private static final String COLUMNS = "SUPPLIERNUMBER, NAME, SUPPLIERTYPE, SUPPLYINGSTOCKROOM_ID, CURRENCY_ID, DATEACTIVE, DATEINACTIVE, DEFAULTDELIVERYDAYS, "
			+ "FILELAYOUT, PAYMENTTERMS, SENDPURCHASEORDER, BUYERCODE, EMAIL, MODIFICATIONSBYSUPPLIER, ORDERFORMREMARK, SHIPMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDSupplier()
	{
		TABLENAME = "SUPPLIER";
		TABLENAME_ID = "SUPPLIER_ID";
		// The key is placeholder 1 and COLUMNS follow it, which is why create binds the key first
		// and then calls bind from index 2.
		CREATE = "insert into SUPPLIER (SUPPLIER_ID, " + COLUMNS + ") values (" + getParams(19) + ")";
		STORE = "update SUPPLIER set SUPPLIERNUMBER = ?, NAME = ?, SUPPLIERTYPE = ?, SUPPLYINGSTOCKROOM_ID = ?, CURRENCY_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, "
				+ "DEFAULTDELIVERYDAYS = ?, FILELAYOUT = ?, PAYMENTTERMS = ?, SENDPURCHASEORDER = ?, BUYERCODE = ?, EMAIL = ?, MODIFICATIONSBYSUPPLIER = ?, ORDERFORMREMARK = ?, "
				+ "SHIPMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIER_ID = ?";
		// The trailing subquery adds the currency code as column 20: column 1 is SUPPLIER_ID and
		// columns 2 to 19 are COLUMNS.
		LOAD = "select SUPPLIER_ID, " + COLUMNS + ", (select CODE from CURRENCY C where C.CURRENCY_ID = SUPPLIER.CURRENCY_ID) from SUPPLIER where SUPPLIER_ID = ?";
		REMOVE = "delete from SUPPLIER where SUPPLIER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Supplier obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "SUPPLIER");
		obj.setID(id);
		stmt.setLong(1, id);
		// bind fills placeholders 2 to 19 and returns 20, which an insert does not use.
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Supplier obj, long sysUserID) throws Exception
	{
		// From index 1, bind fills 1 to 18 and returns 19, the placeholder of SUPPLIER_ID in
		// STORE's where clause.
		int index = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(index, obj.getID());
		// Zero updated rows means the supplier's row no longer exists, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, Supplier obj) throws ServerArchipelException
	{
		// Linking runs after both create and store; setting SUPPLIER_ID again to the same value
		// leaves persons that are already linked unchanged.
		linkContactPersons(trans, obj);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Supplier obj) throws ServerArchipelException
	{
		linkContactPersons(trans, obj);
	}

	/**
	 * Used to create new contact persons when linking and to load each contact person in
	 * loadDetails.
	 */
	private IPDContactPerson pdContactPerson;

	/**
	 * Used by loadDetails to fill the currency that readRow left holding only its key.
	 */
	private IPDCurrency pdCurrency;

	/**
	 * The contact persons of a stored supplier's screen are stored on their own (customer manager); those
	 * entered while the supplier was new are stored here. The supplier makes them its own.
	 */
	private void linkContactPersons(Transaction trans, Supplier obj) throws ServerArchipelException
	{
		// A null list skips linking entirely, so persons already linked in the database are not
		// touched; an empty list does the same with no updates.
		if (obj.getAllContactPersons() == null)
			return;
		PreparedStatement link = null;
		try
		{
			// One prepared update is reused for every person and closed in finally, even when a
			// create or an update fails partway.
			link = trans.getConnection().prepareStatement("update CONTACTPERSON set SUPPLIER_ID = ? where CONTACTPERSON_ID = ?");
			for (Object o : obj.getAllContactPersons())
			{
				// A person whose ID is zero or below is created first, so that it has a row before
				// its SUPPLIER_ID is set.
				if (((ContactPerson) o).getID() <= 0)
					pdContactPerson.create(trans, (ContactPerson) o);
				link.setLong(1, obj.getID());
				link.setLong(2, ((ContactPerson) o).getID());
				link.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(link);
		}
	}

	/** The supplier's currency with its decimals (a new purchase order's amounts), and its contact persons, by number. */
	@Override
	public void loadDetails(Transaction trans, Supplier obj) throws ServerArchipelException
	{
		// A supplier without currency skips the currency load; readRow sets the currency to null
		// when CURRENCY_ID is NULL.
		if (obj.getCurrency() != null)
			pdCurrency.loadInfo(trans, obj.getCurrency());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContactPerson> persons = new ArrayList<ContactPerson>();
		try
		{
			// Only the IDs are read here; the statement and result set are closed before the
			// persons are loaded, so each load issues its own query with nothing of this one still
			// open.
			stmt = trans.getConnection().prepareStatement("select CONTACTPERSON_ID from CONTACTPERSON where SUPPLIER_ID = ? order by CONTACTPERSONNUMBER");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
				persons.add(new ContactPerson(rs.getLong(1)));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (ContactPerson person : persons)
			pdContactPerson.load(trans, person);
		// The list replaces the object's previous contact persons; a supplier with none gets an
		// empty list, not null.
		obj.setAllContactPersons(persons);
	}

	/** Binds the columns of COLUMNS from the given index on; gives the next index. */
	private int bind(PreparedStatement stmt, int index, Supplier obj, long sysUserID) throws SQLException
	{
		stmt.setInt(index++, obj.getSupplierNumber());
		stmt.setString(index++, obj.getName());
		stmt.setInt(index++, obj.getSupplierType());
		// A missing stock room, currency or shipment type, or one whose ID is 0 or below, is
		// written as NULL through setKey.
		setKey(stmt, index++, obj.getSupplyingStockroom() == null ? 0 : obj.getSupplyingStockroom().getID());
		setKey(stmt, index++, obj.getCurrency() == null ? 0 : obj.getCurrency().getID());
		stmt.setDate(index++, obj.getDateactive());
		stmt.setDate(index++, obj.getDateinactive());
		stmt.setInt(index++, obj.getDefaultDeliveryDays());
		stmt.setInt(index++, obj.getFileLayout());
		stmt.setString(index++, obj.getPaymentTerms());
		stmt.setInt(index++, obj.getSendPurchaseOrder());
		stmt.setString(index++, obj.getBuyerCode());
		stmt.setString(index++, obj.getEMail());
		stmt.setLong(index++, obj.getModificationsBySupplier());
		stmt.setString(index++, obj.getOrderFormRemark());
		setKey(stmt, index++, obj.getShipmentType() == null ? 0 : obj.getShipmentType().getID());
		stmt.setLong(index++, sysUserID);
		// One timestamp is written to the row and set on the object, so the object matches what
		// was stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		obj.setTimestamp(now);
		return index;
	}

	private static void setKey(PreparedStatement stmt, int index, long id) throws SQLException
	{
		// Keys of 0 or below become SQL NULL; for example a currency with ID 0 is stored as no
		// currency and comes back from readRow as null.
		if (id > 0)
			stmt.setLong(index, id);
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Supplier obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readRow(rs, obj);
			// The code is read from column 20 only when CURRENCY_ID was not NULL; the subquery
			// gives NULL there anyway when no currency is linked.
			if (obj.getCurrency() != null)
				obj.getCurrency().setCode(rs.getString(20));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Fills the supplier from a row of SUPPLIER_ID and COLUMNS. */
	private void readRow(ResultSet rs, Supplier obj) throws SQLException
	{
		int index = 2;
		obj.setSupplierNumber(rs.getInt(index++));
		obj.setName(rs.getString(index++));
		obj.setSupplierType(rs.getInt(index++));
		long stockRoomID = rs.getLong(index++);
		// wasNull must follow getLong at once, because getLong gives 0 for NULL; a NULL key thus
		// becomes a null reference, not an object with ID 0.
		obj.setSupplyingStockroom(rs.wasNull() ? null : new StockRoom(stockRoomID));
		long currencyID = rs.getLong(index++);
		obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		obj.setDateactive(rs.getDate(index++));
		obj.setDateinactive(rs.getDate(index++));
		obj.setDefaultDeliveryDays(rs.getInt(index++));
		obj.setFileLayout(rs.getInt(index++));
		obj.setPaymentTerms(rs.getString(index++));
		obj.setSendPurchaseOrder(rs.getInt(index++));
		obj.setBuyerCode(rs.getString(index++));
		obj.setEMail(rs.getString(index++));
		obj.setModificationsBySupplier(rs.getLong(index++));
		obj.setOrderFormRemark(rs.getString(index++));
		long shipmentTypeID = rs.getLong(index++);
		obj.setShipmentType(rs.wasNull() ? null : new ShipmentType(shipmentTypeID));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
	}

	/** The suppliers of the query's rows (SUPPLIER_ID and COLUMNS of table S), with its parameters. */
	private ArrayList<Supplier> select(Transaction trans, String fromWhere, Object... params) throws ServerArchipelException
	{
		ArrayList<Supplier> suppliers = new ArrayList<Supplier>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Every column gets the alias S, because the joined tables share column names such as
			// SUPPLIER_ID and BUYERCODE; for example "SUPPLIERNUMBER, NAME" becomes
			// "S.SUPPLIERNUMBER, S.NAME". The caller's fromWhere must therefore use S as the alias
			// of SUPPLIER.
			stmt = trans.getConnection().prepareStatement("select S.SUPPLIER_ID, S." + COLUMNS.replace(", ", ", S.") + " " + fromWhere);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Supplier supplier = new Supplier(rs.getLong(1));
				readRow(rs, supplier);
				suppliers.add(supplier);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return suppliers;
	}

	/**
	 * Whether the stock room buys from the supplier.
	 */
	public boolean existsStockRoomSupplier(Transaction trans, long stockRoomID, long id) throws ServerArchipelException
	{
		// Full rows are read only to test whether any came back; one link row of this stock room
		// and supplier makes the result true.
		return !select(trans, "from SUPPLIER S, STOCKROOMSUPPLIER SRS where SRS.SUPPLIER_ID = S.SUPPLIER_ID and SRS.STOCKROOM_ID = ? and S.SUPPLIER_ID = ?",
				Long.valueOf(stockRoomID), Long.valueOf(id)).isEmpty();
	}

	/**
	 * The suppliers the criteria (on SUPPLIER columns) select, by name.
	 */
	public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList<Supplier> suppliers = new ArrayList<Supplier>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A null criteria object leaves out the where clause and its bindings, so every
			// supplier is returned.
			String sqlWhere = (sc == null) ? null : getSQLWhere(sc);
			stmt = trans.getConnection().prepareStatement("select SUPPLIER_ID, " + COLUMNS + " from SUPPLIER" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by NAME");
			// The criteria are bound only when they produced a where clause, keeping the
			// placeholders and bindings in step.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Supplier supplier = new Supplier(rs.getLong(1));
				readRow(rs, supplier);
				suppliers.add(supplier);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return suppliers;
	}

	/**
	 * The external suppliers (type 0) the stock room buys from that have a supplier product for
	 * the laundry's product (in the size, when given), by name.
	 */
	public List getExternalSuppliersWithLinkedSupplierProducts(Transaction trans, long stockroomID, long laundryProductID, long laundrySizeID) throws ServerArchipelException
	{
		// With a size, a supplier product counts only when it has a PRODUCTSIZEPERSUPPRODUCT row
		// for that size. A NULL SUPPLIERTYPE counts as external through nvl, and exists gives each
		// linked supplier once however many supplier products match.
		if (laundrySizeID > 0)
			return select(trans, "from SUPPLIER S, STOCKROOMSUPPLIER SRS where SRS.SUPPLIER_ID = S.SUPPLIER_ID and SRS.STOCKROOM_ID = ? and nvl(S.SUPPLIERTYPE, 0) = 0 "
					+ "and exists (select 1 from SUPPLIERPRODUCT SP, PRODUCTSIZEPERSUPPRODUCT PSS where SP.SUPPLIER_ID = S.SUPPLIER_ID and SP.PRODUCT_ID = ? "
					+ "and PSS.SUPPLIERPRODUCT_ID = SP.SUPPLIERPRODUCT_ID and PSS.SIZEDEFINITION_ID = ?) order by S.NAME",
					Long.valueOf(stockroomID), Long.valueOf(laundryProductID), Long.valueOf(laundrySizeID));
		// Without a size (zero or below), any supplier product for the product is enough.
		return select(trans, "from SUPPLIER S, STOCKROOMSUPPLIER SRS where SRS.SUPPLIER_ID = S.SUPPLIER_ID and SRS.STOCKROOM_ID = ? and nvl(S.SUPPLIERTYPE, 0) = 0 "
				+ "and exists (select 1 from SUPPLIERPRODUCT SP where SP.SUPPLIER_ID = S.SUPPLIER_ID and SP.PRODUCT_ID = ?) order by S.NAME",
				Long.valueOf(stockroomID), Long.valueOf(laundryProductID));
	}

	/**
	 * The internal supplier (type 1) whose supplying stock room has the code; null when there is
	 * none.
	 */
	public Supplier getInternalSupplierForStockroomCode(Transaction trans, String stockroomCode) throws ServerArchipelException
	{
		ArrayList<Supplier> suppliers = select(trans, "from SUPPLIER S, STOCKROOM SR where SR.STOCKROOM_ID = S.SUPPLYINGSTOCKROOM_ID and S.SUPPLIERTYPE = 1 and SR.CODE = ? "
				+ "order by S.SUPPLIER_ID", stockroomCode);
		// When several internal suppliers share the code, the ordering by SUPPLIER_ID makes the
		// one with the lowest key the result.
		return suppliers.isEmpty() ? null : suppliers.get(0);
	}

	/**
	 * The number of the supplier of the type that the stock room supplies as and the number of the
	 * internal customer that orders for it; both or nothing.
	 */
	public ArrayList getSupplierAndCustomerForStockRoom(Transaction trans, long stockroomID, int type) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Selecting from DUAL always gives exactly one row, and each min subquery yields NULL
			// when nothing matches, so an empty match shows as NULL, not as a missing row.
			stmt = trans.getConnection().prepareStatement("select (select min(S.SUPPLIERNUMBER) from SUPPLIER S where S.SUPPLYINGSTOCKROOM_ID = ? and S.SUPPLIERTYPE = ?), "
					+ "(select min(C.CUSTOMERNUMBER) from CUSTOMER C where C.ORDERINGSTOCKROOM_ID = ?) from DUAL");
			stmt.setLong(1, stockroomID);
			stmt.setInt(2, type);
			stmt.setLong(3, stockroomID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long supplierNumber = rs.getLong(1);
				// The supplier's NULL test is stored before column 2 is read, because wasNull only
				// reports on the last column read.
				boolean supplierFound = !rs.wasNull();
				long customerNumber = rs.getLong(2);
				// Only when both numbers exist is the list filled, as supplier number then
				// customer number; otherwise it stays empty.
				if (supplierFound && !rs.wasNull())
				{
					result.add(Long.valueOf(supplierNumber));
					result.add(Long.valueOf(customerNumber));
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The stock room supplier with buyer code "AC" (the apparel center); null when there is none.
	 */
	public StockRoomSupplier getSupplierForApparelCenter(Transaction trans) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Only the two keys and the buyer code are read; the stock room and supplier of the
			// result hold nothing but their IDs.
			stmt = trans.getConnection().prepareStatement("select STOCKROOM_ID, SUPPLIER_ID, BUYERCODE from STOCKROOMSUPPLIER where BUYERCODE = ? order by STOCKROOM_ID, SUPPLIER_ID");
			stmt.setString(1, "AC");
			rs = stmt.executeQuery();
			if (rs.next())
			{
				StockRoomSupplier srs = new StockRoomSupplier();
				// When several rows have the code, the lowest STOCKROOM_ID, then SUPPLIER_ID, is
				// used.
				srs.setStockroom(new StockRoom(rs.getLong(1)));
				srs.setSupplier(new Supplier(rs.getLong(2)));
				srs.setBuyercode(rs.getString(3));
				return srs;
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The suppliers the stock room buys from, by name.
	 */
	public ArrayList getSupplierForCombo(Transaction trans, long stockRoomID) throws ServerArchipelException
	{
		return select(trans, "from SUPPLIER S, STOCKROOMSUPPLIER SRS where SRS.SUPPLIER_ID = S.SUPPLIER_ID and SRS.STOCKROOM_ID = ? order by S.NAME", Long.valueOf(stockRoomID));
	}

	/**
	 * The default supplier of the stock definition of the product and size in the stock room (owned
	 * by the customer or not, for the customer or general stock with -1); null when there is none.
	 */
	public Supplier getSupplierForWorkOrderLine(Transaction trans, long stockRoomID, long productID, boolean customerOwned, long customerID, long sizeID) throws ServerArchipelException
	{
		// The bindings follow the placeholders: stock room, product, size, 'Y' or 'N' for customer
		// ownership, then the customer. A customer ID of 0 or below is bound as -1, which matches
		// rows whose CUSTOMER_ID is NULL through nvl; the result is the first row returned when
		// several match.
		ArrayList<Supplier> suppliers = select(trans, "from SUPPLIER S, STOCKDEFINITIONPERITEM SDI where SDI.DEFAULTSUPPLIER_ID = S.SUPPLIER_ID and SDI.STOCKROOM_ID = ? "
				+ "and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SDI.CUSTOMEROWNED = ? and nvl(SDI.CUSTOMER_ID, -1) = ?", Long.valueOf(stockRoomID), Long.valueOf(productID),
				Long.valueOf(sizeID), customerOwned ? "Y" : "N", Long.valueOf(customerID > 0 ? customerID : -1));
		return suppliers.isEmpty() ? null : suppliers.get(0);
	}

	/**
	 * The supplying stock room of the (internal) supplier, or -1.
	 */
	public long getSupplyingStockroomForSupplier(Transaction trans, long supplierID) throws ServerArchipelException
	{
		ArrayList<Supplier> suppliers = select(trans, "from SUPPLIER S where S.SUPPLIER_ID = ?", Long.valueOf(supplierID));
		// -1 covers both an unknown supplier and a supplier whose supplying stock room is NULL.
		if (suppliers.isEmpty() || suppliers.get(0).getSupplyingStockroom() == null)
			return -1;
		return suppliers.get(0).getSupplyingStockroom().getID();
	}

	/**
	 * The supplier screen's "only active" (field onlyactive, 'Y' or 'N'): with 'Y' the suppliers
	 * active today (from DATEACTIVE, until DATEINACTIVE if any), with 'N' all. Other fields are
	 * columns.
	 */
	@Override
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator)
	{
		if (fieldName.equals("onlyactive"))
			return "(? = 'N' or (nvl(DATEACTIVE, SYSDATE) <= SYSDATE and (DATEINACTIVE is null or DATEINACTIVE > SYSDATE)))";
		return super.getOneWhereClause(fieldName, propertyName, relOperator);
	}
}
