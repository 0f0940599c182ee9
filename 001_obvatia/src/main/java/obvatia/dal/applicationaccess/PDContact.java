/*
 * Persists contacts. Single contacts are created, loaded, stored and removed through the CREATE,
 * LOAD, STORE and REMOVE statements built in the constructor, and read and createOrStore map the
 * 27 columns of FIELDS in one shared order. LOAD and getContacts use SELECT, whose subqueries add
 * the user names and the contact person's name after those columns. The other methods run their
 * own statements on the transaction's connection: bulk updates when a stop is cancelled or a
 * contact person is replaced, the counters of the session user's pending contacts, and the contact
 * manager grid. The grid's SQL is assembled by the helper from GRID_COLUMNS, GRID_FROM and the
 * criteria's where clause, sort and row range.
 */
package obvatia.dal.applicationaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of Contact: the calls of the contact manager (table CONTACT), numbered per business
 * unit, for a customer (and department, contact person), with their follow-up. Status: 1 new, 2
 * follow-up, 3 in progress, 4 closed. The user names (created by, follow-up by, in progress by,
 * closed by) and the contact person's name are read from their tables, not stored.
 */
@Repository
public class PDContact extends PersistenceDelegate<Contact> implements IPDContact
{
	/**
	 * The order of these 27 columns is also the order of the insert's placeholders, of read and of
	 * createOrStore. CONTACT_ID must stay first, because STORE cuts it off by the length of
	 * "CONTACT_ID, ".
	 */
	private static final String FIELDS = "CONTACT_ID, CALLNUMBER, STATUS, NEWDATE, PRIORITY, FOLLOWUPDATE, CREATEDBYUSER_ID, CUSTOMER_LINK_ID, "
			+ "FOLLOWUPBYUSER_ID, INPROGRESSDATE, CLOSEDATE, SHOWONROUTELIST, CONTACTPERSON_ID, CONTACTCATEGORY_ID, CONTACTNOTES, "
			+ "DEPARTMENT_LINK_ID, ATTACHMENT, FOLLOWUPNOTES, CONTACTWAV_ID, CONTACTCAUSE_ID, CONTACTRESOLUTION_ID, STOP_ID, "
			+ "INPROGRESSBYUSER_ID, CLOSEDBYUSER_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";

	/** The columns of FIELDS on alias C, then the user names and the contact person's name. */
	private static final String SELECT = "select C." + FIELDS.replace(", ", ", C.")
			+ ", (select U.USERNAME from SYSTEMUSER U where U.SYSTEMUSER_ID = C.CREATEDBYUSER_ID)"
			+ ", (select U.USERNAME from SYSTEMUSER U where U.SYSTEMUSER_ID = C.FOLLOWUPBYUSER_ID)"
			+ ", (select U.USERNAME from SYSTEMUSER U where U.SYSTEMUSER_ID = C.INPROGRESSBYUSER_ID)"
			+ ", (select U.USERNAME from SYSTEMUSER U where U.SYSTEMUSER_ID = C.CLOSEDBYUSER_ID)"
			+ ", (select CP.NAME from CONTACTPERSON CP where CP.CONTACTPERSON_ID = C.CONTACTPERSON_ID) from CONTACT C ";

	public PDContact()
	{
		TABLENAME = "CONTACT";
		TABLENAME_ID = "CONTACT_ID";
		// There are 27 placeholders, one per column of FIELDS.
		CREATE = "insert into CONTACT (" + FIELDS + ") values (" + getParams(27) + ")";
		LOAD = SELECT + "where C.CONTACT_ID = ?";
		// Each comma becomes " = ?," and the appended " = ?" completes the last column. For
		// example, "CALLNUMBER, STATUS" turns into "CALLNUMBER = ?, STATUS = ?". That gives 26 set
		// values, with the key as parameter 27.
		STORE = "update CONTACT set " + FIELDS.substring("CONTACT_ID, ".length()).replace(",", " = ?,") + " = ? where CONTACT_ID = ?";
		REMOVE = "delete from CONTACT where CONTACT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Contact obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An empty result becomes a NO_DATA_FOUND SQLException rather than leaving the contact
			// unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** A row of SELECT into the contact (its ID included). */
	private static void read(ResultSet rs, Contact obj) throws SQLException
	{
		// Columns 1 to 27 follow FIELDS, and columns 28 to 32 are the five name subqueries of
		// SELECT.
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setCallNumber(rs.getLong(index++));
		obj.setStatus(rs.getInt(index++));
		obj.setNewDate(rs.getDate(index++));
		obj.setPriority(rs.getInt(index++));
		obj.setFollowUpdate(rs.getTimestamp(index++));
		// Calling wasNull after getLong tells a NULL foreign key apart from a stored 0, so a
		// missing reference becomes null rather than an object with ID 0.
		long id = rs.getLong(index++);
		obj.setCreatedByUser(rs.wasNull() ? null : new SysUserProfile(id));
		id = rs.getLong(index++);
		obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(id));
		id = rs.getLong(index++);
		obj.setFollowUpByUser(rs.wasNull() ? null : new SysUserProfile(id));
		obj.setInprogressDate(rs.getDate(index++));
		obj.setCloseDate(rs.getDate(index++));
		// Any value other than "Y", NULL included, reads as false.
		obj.setShowOnRouteList("Y".equals(rs.getString(index++)));
		id = rs.getLong(index++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(id));
		id = rs.getLong(index++);
		obj.setContactCategory(rs.wasNull() ? null : new ContactCategory(id));
		obj.setContactNotes(rs.getString(index++));
		id = rs.getLong(index++);
		obj.setDepartmentLink(rs.wasNull() ? null : new DepartmentLink(id));
		obj.setAttachment(rs.getString(index++));
		obj.setFollowUpNotes(rs.getString(index++));
		id = rs.getLong(index++);
		obj.setContactWav(rs.wasNull() ? null : new ContactWav(id));
		id = rs.getLong(index++);
		obj.setContactCause(rs.wasNull() ? null : new ContactCause(id));
		id = rs.getLong(index++);
		obj.setContactResolution(rs.wasNull() ? null : new ContactResolution(id));
		id = rs.getLong(index++);
		obj.setStop(rs.wasNull() ? null : new Stop(id));
		id = rs.getLong(index++);
		obj.setInProgressByUser(rs.wasNull() ? null : new SysUserProfile(id));
		id = rs.getLong(index++);
		obj.setClosedByUser(rs.wasNull() ? null : new SysUserProfile(id));
		id = rs.getLong(index++);
		obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index++));
		obj.setCreatedByUserName(rs.getString(index++));
		obj.setFollowUpByUserName(rs.getString(index++));
		obj.setInProgressByUserName(rs.getString(index++));
		obj.setClosedByUserName(rs.getString(index++));
		obj.setContactPersonName(rs.getString(index++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Contact obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Contact obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, Contact obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Stays 0 on store, so store's return value carries no ID.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The new ID is put on the object before any binding, so the object keeps it even if
			// the insert then fails.
			id = getTableNextID(conn, "CONTACT");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, obj.getCallNumber());
		stmt.setInt(index++, obj.getStatus());
		stmt.setDate(index++, obj.getNewDate());
		stmt.setInt(index++, obj.getPriority());
		stmt.setTimestamp(index++, obj.getFollowUpdate());
		// setID binds one parameter and returns the next index, so each call advances the index by
		// one, as index++ does.
		index = setID(stmt, index, obj.getCreatedByUser());
		index = setID(stmt, index, obj.getCustomerLink());
		index = setID(stmt, index, obj.getFollowUpByUser());
		stmt.setDate(index++, obj.getInprogressDate());
		stmt.setDate(index++, obj.getCloseDate());
		// The flag is written as "Y" or "N", which read turns back into a boolean.
		stmt.setString(index++, obj.isShowOnRouteList() ? "Y" : "N");
		index = setID(stmt, index, obj.getContactPerson());
		index = setID(stmt, index, obj.getContactCategory());
		stmt.setString(index++, obj.getContactNotes());
		index = setID(stmt, index, obj.getDepartmentLink());
		stmt.setString(index++, obj.getAttachment());
		stmt.setString(index++, obj.getFollowUpNotes());
		index = setID(stmt, index, obj.getContactWav());
		index = setID(stmt, index, obj.getContactCause());
		index = setID(stmt, index, obj.getContactResolution());
		index = setID(stmt, index, obj.getStop());
		index = setID(stmt, index, obj.getInProgressByUser());
		index = setID(stmt, index, obj.getClosedByUser());
		index = setID(stmt, index, obj.getBusinessUnit());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// On store the key is bound last, as parameter 27, after the 26 set columns; on create it
		// was parameter 1.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row means the contact is not stored. A create is not checked
		// this way.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The written timestamp is put on the object only after the statement ran without error.
		obj.setTimestamp(now);
		return id;
	}

	private static int setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		// A missing reference, or one with an ID of 0 or less, is written as NULL. This is how the
		// ID 0 placeholders made by getContacts are stored again as NULL.
		if (po != null && po.getID() > 0)
			stmt.setLong(index, po.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
		return index + 1;
	}

	/** Detaches the contacts from the stops that are about to be deleted (a cancelled stop). */
	@Override
	public void updateContactForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException
	{
		// Returning here avoids building "in ()", which has no values to compare.
		if (stopList == null || stopList.isEmpty())
			return;
		PreparedStatement stmt = null;
		try
		{
			// The stop IDs fill the in list after two leading placeholders for the user and the
			// timestamp.
			stmt = trans.getConnection().prepareStatement("update CONTACT set STOP_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID in ("
					+ getParams(stopList.size()) + ")");
			// The writing user is the session user here, whereas updateContactForReplacedPerson
			// takes trans.getSysUserID().
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// Stop IDs start at parameter 3; with two stops they take parameters 3 and 4. Each
			// element must be a Stop, or the cast fails.
			for (int i = 0; i < stopList.size(); i++)
				stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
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

	/**
	 * The session user's pending contacts (created by, to follow up by or in progress by the user),
	 * in three counters that do not overlap: in progress (status 3); follow-up needed (not in
	 * progress, not closed, the follow-up moment reached); open (the other contacts that are not
	 * closed).
	 */
	@Override
	public ArrayList<Integer> getCountersPendingContacts(Transaction trans) throws ServerArchipelException
	{
		ArrayList<Integer> counters = new ArrayList<>(3);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select "
					+ "sum(case when C.STATUS = 3 then 1 else 0 end), "
					+ "sum(case when C.STATUS <> 3 and C.FOLLOWUPDATE is not null and C.FOLLOWUPDATE <= ? then 1 else 0 end), "
					+ "sum(case when C.STATUS <> 3 and (C.FOLLOWUPDATE is null or C.FOLLOWUPDATE > ?) then 1 else 0 end) "
					+ "from CONTACT C where C.STATUS <> 4 and ? in (C.CREATEDBYUSER_ID, C.FOLLOWUPBYUSER_ID, C.INPROGRESSBYUSER_ID)");
			// The same moment is bound to both comparisons, so every contact that is not in
			// progress falls into exactly one of the last two counters. A status 2 contact with a
			// follow-up yesterday counts as follow-up needed, and one with no follow-up counts as
			// open. A status 3 contact counts as in progress whatever its follow-up.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setTimestamp(1, now);
			stmt.setTimestamp(2, now);
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			rs = stmt.executeQuery();
			// An aggregate without group by gives one row even when no contact matches. Its sums
			// are then NULL, which getInt reads as 0, so the list holds three zeros; a missing row
			// gives zeros as well.
			boolean found = rs.next();
			for (int i = 1; i <= 3; i++)
				counters.add(Integer.valueOf(found ? rs.getInt(i) : 0));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return counters;
	}

	/**
	 * The contacts of the customer that are not closed, oldest first. The route assistant reads the
	 * IDs of their contact person, category, cause and resolution, so a contact without one gets an
	 * object with ID 0 there.
	 */
	@Override
	public ArrayList<Contact> getContacts(Transaction trans, long customerID) throws ServerArchipelException
	{
		ArrayList<Contact> contacts = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// customerID is compared with CUSTOMER_LINK_ID. Closed contacts (status 4) are left
			// out, and ties on NEWDATE are ordered by call number.
			stmt = trans.getConnection().prepareStatement(SELECT + "where C.CUSTOMER_LINK_ID = ? and C.STATUS <> 4 order by C.NEWDATE, C.CALLNUMBER");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Contact contact = new Contact();
				read(rs, contact);
				// These ID 0 objects go back to the database as NULL through setID if the contact
				// is stored.
				if (contact.getContactPerson() == null)
					contact.setContactPerson(new ContactPerson(0));
				if (contact.getContactCategory() == null)
					contact.setContactCategory(new ContactCategory(0));
				if (contact.getContactCause() == null)
					contact.setContactCause(new ContactCause(0));
				if (contact.getContactResolution() == null)
					contact.setContactResolution(new ContactResolution(0));
				contacts.add(contact);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return contacts;
	}

	/** Moves the contacts of a removed contact person to the person replacing it. */
	@Override
	public void updateContactForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("update CONTACT set CONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTPERSON_ID = ?");
			// An ID of 0 or less writes NULL, which detaches the contacts from any person.
			if (newContactPersonID > 0)
				stmt.setLong(1, newContactPersonID);
			else
				stmt.setNull(1, Types.NUMERIC);
			stmt.setLong(2, trans.getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, contactPersonID);
			// Every contact of the old person is updated, whatever its status.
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

	// ------------------------------------------------------------------------------------------
	// the contact manager grid

	/**
	 * The columns of the contact manager grid, by model index; each row of getDetailsContacts is an
	 * ArrayList of these values. Index 7 is the contact person itself (ID, name, e-mail), 8 the name
	 * of the user who created the contact (the rights check of the grid), 14 the follow-up notes.
	 */
	private static final String[] GRID_COLUMNS = {
			"C.CONTACT_ID", // 0 Long
			"C.CALLNUMBER", // 1 Long
			"C.NEWDATE", // 2 Date
			"BU.CODE", // 3 business unit
			"CU.NAME", // 4 customer
			"CP.NAME", // 5 contact person name
			"CC.DESCRIPTION", // 6 category
			"CP.CONTACTPERSON_ID", // 7 ContactPerson (with CP.NAME, CP.EMAIL)
			"UC.USERNAME", // 8 created by
			"C.STATUS", // 9 Integer
			"C.PRIORITY", // 10 Integer
			"C.FOLLOWUPDATE", // 11 Timestamp
			"UF.USERNAME", // 12 follow-up by
			"C.CONTACTNOTES", // 13
			"C.FOLLOWUPNOTES", // 14
			"DEP.DESCRIPTION", // 15 department
			"C.INPROGRESSDATE", // 16 Date
			"C.CLOSEDATE", // 17 Date
			"C.SHOWONROUTELIST", // 18 Boolean
			"C.ATTACHMENT", // 19
			"CCA.DESCRIPTION", // 20 cause
			"CR.CODE", // 21 resolution
			"UI.USERNAME", // 22 in progress by
			"UX.USERNAME", // 23 closed by
			"CU.CUSTOMERNUMBER", // 24 Long
			"DEP.DEPARTMENTNUMBER", // 25 Long
			"CP.PHONE", // 26 contact person phone
			"CP.EMAIL", // 27 contact person e-mail
			"C.STOP_ID" // 28 Long, the stop the contact is shown on
	};

	/**
	 * The outer joins keep contacts whose references are missing or unset; the joined columns then
	 * come back NULL.
	 */
	private static final String GRID_FROM = "from CONTACT C "
			+ "left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = C.BUSINESSUNIT_ID "
			+ "left outer join CUSTOMER CU on CU.CUSTOMER_ID = C.CUSTOMER_LINK_ID "
			+ "left outer join CONTACTPERSON CP on CP.CONTACTPERSON_ID = C.CONTACTPERSON_ID "
			+ "left outer join CONTACTCATEGORY CC on CC.CONTACTCATEGORY_ID = C.CONTACTCATEGORY_ID "
			+ "left outer join SYSTEMUSER UC on UC.SYSTEMUSER_ID = C.CREATEDBYUSER_ID "
			+ "left outer join SYSTEMUSER UF on UF.SYSTEMUSER_ID = C.FOLLOWUPBYUSER_ID "
			+ "left outer join SYSTEMUSER UI on UI.SYSTEMUSER_ID = C.INPROGRESSBYUSER_ID "
			+ "left outer join SYSTEMUSER UX on UX.SYSTEMUSER_ID = C.CLOSEDBYUSER_ID "
			+ "left outer join DEPARTMENT DEP on DEP.DEPARTMENT_ID = C.DEPARTMENT_LINK_ID "
			+ "left outer join CONTACTCAUSE CCA on CCA.CONTACTCAUSE_ID = C.CONTACTCAUSE_ID "
			+ "left outer join CONTACTRESOLUTION CR on CR.CONTACTRESOLUTION_ID = C.CONTACTRESOLUTION_ID ";

	/**
	 * The rows of the contact manager grid that the criteria select (sorted and cut to the asked row
	 * range), each an ArrayList laid out as GRID_COLUMNS; for a count select, the number of rows
	 * alone. USERID_OR_CONDITION limits the rows to the contacts of a user (created, to follow up or
	 * in progress by).
	 */
	@Override
	public ArrayList getDetailsContacts(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String where = getSQLWhere(sc);
			// A null where means no condition, and then no criteria values are bound below.
			String fromWhere = GRID_FROM + (where != null ? "where " + where : "");
			StringBuilder fixed = new StringBuilder();
			for (int i = 0; i < GRID_COLUMNS.length; i++)
				fixed.append(i > 0 ? ", " : "").append(GRID_COLUMNS[i]);
			// CP.EMAIL is added once more after the 29 grid columns, as column 30
			// (GRID_COLUMNS.length + 1), where case 7 reads the e-mail.
			fixed.append(", CP.EMAIL");
			// The reading loop below takes column i + 1 to be GRID_COLUMNS[i], so the generated
			// select must keep this list in its order.
			String sql = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, fixed.toString(), "C.CONTACT_ID", this);
			stmt = trans.getConnection().prepareStatement(sql);
			if (where != null)
				doBindVariables(stmt, sc);
			// The criteria values are bound before the row range values.
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			if (isCountSelect(sc))
			{
				// A count select yields a single number; an empty result counts as 0.
				result.add(Long.valueOf(rs.next() ? rs.getLong(1) : 0));
				return result;
			}
			while (rs.next())
			{
				ArrayList<Object> row = new ArrayList<>(GRID_COLUMNS.length);
				for (int i = 0; i < GRID_COLUMNS.length; i++)
				{
					int col = i + 1;
					Object value;
					switch (i)
					{
						case 0:
						case 1:
						case 24:
						case 25:
						case 28:
						{
							// wasNull keeps NULL IDs and numbers as null in the row instead of 0.
							long l = rs.getLong(col);
							value = rs.wasNull() ? null : Long.valueOf(l);
							break;
						}
						case 2:
						case 16:
						case 17:
							value = rs.getDate(col);
							break;
						case 11:
							value = rs.getTimestamp(col);
							break;
						case 9:
						case 10:
							// NULL status or priority reads as 0.
							value = Integer.valueOf(rs.getInt(col));
							break;
						case 18:
							// NULL or any value other than "Y" gives false.
							value = Boolean.valueOf("Y".equals(rs.getString(col)));
							break;
						case 7:
						{
							// A contact without a person gets null at index 7. Otherwise the
							// person is filled with its name from column 6 (CP.NAME, index 5) and
							// its e-mail from column 30.
							long personID = rs.getLong(col);
							if (rs.wasNull())
								value = null;
							else
							{
								ContactPerson person = new ContactPerson(personID);
								person.setName(rs.getString(6));
								person.setEMail(rs.getString(GRID_COLUMNS.length + 1));
								value = person;
							}
							break;
						}
						default:
							value = rs.getString(col);
					}
					row.add(value);
				}
				result.add(row);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The column of a grid model index, to sort by. */
	@Override
	public String getDBColumnNameByIndex(int index)
	{
		// An index outside the grid gives an empty string.
		return (index >= 0 && index < GRID_COLUMNS.length) ? GRID_COLUMNS[index] : "";
	}

	/** The column of a criteria field of the contact manager; other fields are named as the columns of CONTACT. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch (property)
		{
			case "customerLink":
				return "C.CUSTOMER_LINK_ID";
			case "departmentLink":
				return "C.DEPARTMENT_LINK_ID";
			case "status":
				return "C.STATUS";
			case "newDate":
				return "C.NEWDATE";
			case "callNumber":
				return "C.CALLNUMBER";
			case "priority":
				return "C.PRIORITY";
			case "followUpdate":
				return "C.FOLLOWUPDATE";
			case "contactCategory":
				return "C.CONTACTCATEGORY_ID";
			case "contactPerson":
				return "C.CONTACTPERSON_ID";
			case "createdByUser":
				return "C.CREATEDBYUSER_ID";
			case "followUpByUser":
				return "C.FOLLOWUPBYUSER_ID";
			case "businessUnit":
				return "C.BUSINESSUNIT_ID";
			case "stop":
				return "C.STOP_ID";
			default:
				// For example, "attachment" becomes "C.attachment".
				return "C." + property;
		}
	}

	/** USERID_OR_CONDITION: the user created the contact, follows it up or has it in progress (one value). */
	@Override
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator)
	{
		if ("USERID_OR_CONDITION".equals(fieldName))
			return "? in (C.CREATEDBYUSER_ID, C.FOLLOWUPBYUSER_ID, C.INPROGRESSBYUSER_ID)";
		return super.getOneWhereClause(fieldName, propertyName, relOperator);
	}
}
