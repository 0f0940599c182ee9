/*
 * Reads and writes a client's contact persons as rows of CLIENTCONTACTPERSON. The constructor
 * builds the inherited CREATE, LOAD, STORE, REMOVE and REMOVE_ALL statements from FIELDS, and
 * create, store and loadInfo fill their placeholders. bind and the two readers walk the columns in
 * the same FIELDS order, so each row and object line up field by field. The query methods all go
 * through select: it binds the client ID and, when the condition has a second placeholder, one
 * more value. Rows are read back with readFrom.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The contact persons of a client (CLIENTCONTACTPERSON), numbered per client; one of them can be
 * the one the invoices go to.
 */
@Repository
public class PDClientContactPerson extends PDPOChild<ClientContactPerson> implements IPDClientContactPerson {

	/**
	 * This column order is shared by bind, read and readFrom and by the generated SQL. Adding or
	 * moving a column means changing all of them and the placeholder count in CREATE.
	 */
	private static final String FIELDS = "CLIENT_ID, CPNUMBER, NAME, PHONE, MOBILEPHONE, FAX, EMAIL, ADDRESS_ID, INVOICECONTACTPERSON, SENDINVOICEBY";

	public PDClientContactPerson() {
		// The 13 placeholders are the key, the ten FIELDS, SYSTEMUSER_ID and TIMESTAMP. This is
		// the order create binds them in.
		CREATE = "insert into CLIENTCONTACTPERSON (CLIENTCONTACTPERSON_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ? ";
		// The replace turns "A, B" into "A = ?, B", and the appended " = ?" closes the last field.
		// That gives placeholders 1–10 for the fields, 11 for the user, 12 for the timestamp and
		// 13 for the key, as store binds them.
		STORE = "update CLIENTCONTACTPERSON set " + FIELDS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTCONTACTPERSON_ID = ? ";
		REMOVE = "delete from CLIENTCONTACTPERSON where CLIENTCONTACTPERSON_ID = ? ";
		// Deletes every contact person of one client, keyed by the same value getParentID returns.
		REMOVE_ALL = "delete from CLIENTCONTACTPERSON where CLIENT_ID = ? ";
		TABLENAME = "CLIENTCONTACTPERSON";
		TABLENAME_ID = "CLIENTCONTACTPERSON_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// The client ID is handed back to create and store as parentID and bound as the CLIENT_ID
		// column.
		return ((ClientContactPerson) po).getClientID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Contact person " + ((ClientContactPerson) po).getNumber() + " " + ((ClientContactPerson) po).getName();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientContactPerson po, long sysUserID) throws Exception {
		// The key is taken before the insert and set on the object only after execute returns. An
		// insert that fails therefore leaves the object's ID as it was.
		long id = getTableNextID(stmt.getConnection(), "CLIENTCONTACTPERSON");
		stmt.setLong(1, id);
		// Fields start at placeholder 2, after the key. bind returns 12, so the user goes to 12
		// and the timestamp to 13.
		int idx = bind(stmt, 2, parentID, po);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientContactPerson po, long sysUserID) throws Exception {
		// In the update the fields start at 1. The user, timestamp and key then take 11, 12 and
		// 13.
		int idx = bind(stmt, 1, parentID, po);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, po.getID());
		// No row updated means the key no longer exists. This is raised as an SQLException
		// carrying NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private int bind(PreparedStatement stmt, int idx, long parentID, ClientContactPerson po) throws SQLException {
		stmt.setLong(idx++, parentID);
		stmt.setInt(idx++, po.getNumber());
		stmt.setString(idx++, po.getName());
		stmt.setString(idx++, po.getPhone());
		stmt.setString(idx++, po.getMobilePhone());
		stmt.setString(idx++, po.getFax());
		stmt.setString(idx++, po.getEmail());
		// An address with no positive ID, or no address at all, is stored as NULL rather than as 0
		// or a negative key.
		if (po.getAddress() != null && po.getAddress().getID() > 0)
			stmt.setLong(idx++, po.getAddress().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		// The flag is stored as "Y" or "N". The readers treat any other value, including NULL, as
		// false.
		stmt.setString(idx++, po.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setInt(idx++, po.getSendInvoiceBy());
		return idx;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ClientContactPerson obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * LOAD does not select the key, so the columns start at 1. readFrom does the same work from
	 * column 2.
	 */
	private static void read(ResultSet rs, ClientContactPerson obj) throws SQLException {
		int idx = 1;
		obj.setClientID(rs.getLong(idx++));
		obj.setNumber(rs.getInt(idx++));
		obj.setName(rs.getString(idx++));
		obj.setPhone(rs.getString(idx++));
		obj.setMobilePhone(rs.getString(idx++));
		obj.setFax(rs.getString(idx++));
		obj.setEmail(rs.getString(idx++));
		// wasNull separates a NULL address from an ID of 0. Only a non-NULL value becomes an
		// Address, holding just its ID.
		long addressID = rs.getLong(idx++);
		obj.setAddress(rs.wasNull() ? null : new Address(addressID));
		obj.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
		obj.setSendInvoiceBy(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/** The contact persons of the client, by number. */
	public ArrayList<ClientContactPerson> loadAll(Transaction trans, long clientID) throws ServerArchipelException {
		// The -1 is never bound, because this condition has a single placeholder.
		return select(trans, "where CLIENT_ID = ? order by CPNUMBER", clientID, -1);
	}

	/** The highest contact person number of the client; 0 when it has none. */
	public int getMaxCPNumber(Transaction trans, long clientID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select max(CPNUMBER) from CLIENTCONTACTPERSON where CLIENT_ID = ? ");
			stmt.setLong(1, clientID);
			rs = stmt.executeQuery();
			// max over no rows still returns one row holding NULL, and getInt turns that into 0. A
			// client without contact persons therefore gives 0.
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns instead of throwing.
		return 0;
	}

	/** True when another contact person than the given one is the invoice contact of the client. */
	public boolean existsInvoiceContactPerson(Transaction trans, long clientID, long currentContactID) throws ServerArchipelException {
		// Excluding the given key lets a caller check whether marking this person as invoice
		// contact would make a second one.
		return !select(trans, "where CLIENT_ID = ? and INVOICECONTACTPERSON = 'Y' and CLIENTCONTACTPERSON_ID <> ? ", clientID, currentContactID).isEmpty();
	}

	/**
	 * The contact person of the client that the invoices are sent by the type (sendInvoiceBy); with
	 * type -1 the invoice contact person, else the first one. Null when there is none.
	 */
	public ClientContactPerson getContactPersonForType(Transaction trans, long clientID, int type) throws ServerArchipelException {
		// The "? = -1" placeholder exists only so select binds a second value; the -1 bound to it
		// makes it always true. Sorting INVOICECONTACTPERSON descending puts 'Y' before 'N', so
		// the invoice contact comes first, then the lowest number.
		ArrayList<ClientContactPerson> persons = type == -1
				? select(trans, "where CLIENT_ID = ? and ? = -1 order by INVOICECONTACTPERSON desc, CPNUMBER", clientID, -1)
				: select(trans, "where CLIENT_ID = ? and SENDINVOICEBY = ? order by CPNUMBER", clientID, type);
		return persons.isEmpty() ? null : persons.get(0);
	}

	/** The invoice contact person of the client; null when it has none. */
	public ClientContactPerson getInvoiceContactPerson(Transaction trans, long clientID) throws ServerArchipelException {
		// The "? = -1" term again only absorbs the second value select binds, and is always true.
		ArrayList<ClientContactPerson> persons = select(trans, "where CLIENT_ID = ? and INVOICECONTACTPERSON = 'Y' and ? = -1 order by CPNUMBER", clientID, -1);
		return persons.isEmpty() ? null : persons.get(0);
	}

	/** The contact persons of the condition (its parameters: the client, then the second value when used). */
	private ArrayList<ClientContactPerson> select(Transaction trans, String where, long clientID, long second) throws ServerArchipelException {
		ArrayList<ClientContactPerson> al = new ArrayList<ClientContactPerson>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select CLIENTCONTACTPERSON_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CLIENTCONTACTPERSON " + where);
			stmt.setLong(1, clientID);
			// The first and last '?' differ only when the condition has at least two placeholders.
			// Only then is the second value bound; with one, it is ignored.
			if (where.indexOf('?') != where.lastIndexOf('?'))
				stmt.setLong(2, second);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key, used to build the object before readFrom fills the rest.
				ClientContactPerson ccp = new ClientContactPerson(rs.getLong(1));
				readFrom(rs, ccp);
				al.add(ccp);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When the handler returns after an SQLException, the rows read up to the failure are
		// returned.
		return al;
	}

	/** As read, for a result set whose first column is the key. */
	private static void readFrom(ResultSet rs, ClientContactPerson obj) throws SQLException {
		// Starts at column 2 because select puts the key first; otherwise matches read column for
		// column.
		int idx = 2;
		obj.setClientID(rs.getLong(idx++));
		obj.setNumber(rs.getInt(idx++));
		obj.setName(rs.getString(idx++));
		obj.setPhone(rs.getString(idx++));
		obj.setMobilePhone(rs.getString(idx++));
		obj.setFax(rs.getString(idx++));
		obj.setEmail(rs.getString(idx++));
		long addressID = rs.getLong(idx++);
		obj.setAddress(rs.wasNull() ? null : new Address(addressID));
		obj.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
		obj.setSendInvoiceBy(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}
}
