/*
 * Supplies the consignment note mail run with its packing notes: those of a plant, or of chosen
 * IDs, that have a consignment note, an email status of null or 0, and a customer or department
 * that takes consignment notes by email. Each row becomes a POEmailEntity, and a sent note gets
 * status 1, which the query's status test then excludes from later runs.
 */
package obvatia.bl.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;

/**
 * Sends the consignment notes of the packing notes of the plant, or of those the client chose,
 * by email to the consignment note contact of the customers (or departments) that take their
 * consignment notes by email.
 */
public class SendConsignmentNotesByEmail extends SendReportsByEmail
{
	/** The consignment note email status of a packing note whose note went out by email. */
	private static final int EMAILSTATUS_SENT = 1;

	/**
	 * Ends with a space so the plant or ID condition the callers append joins the where clause;
	 * the outer join keeps notes whose customer has no consignment contact person, with null
	 * contact columns.
	 */
	private static final String SELECT = "select pn.PACKINGNOTE_ID, pn.NOTENUMBER, c.CUSTOMERNUMBER, c.NAME, cp.CONTACTPERSONNUMBER, cp.NAME, cp.EMAIL, pn.ORIGIN "
			+ "from PACKINGNOTE pn "
			+ "join DISTRIBUTIONPOINT dip on pn.DISTRIBUTIONPOINT_ID = dip.DISTRIBUTIONPOINT_ID "
			+ "join DEPARTMENT d on dip.DEPARTMENT_ID = d.DEPARTMENT_ID "
			+ "join CUSTOMER c on d.CUSTOMER_ID = c.CUSTOMER_ID "
			+ "left outer join CONTACTPERSON cp on c.CONSIGNMENTCONTACTPERSON_ID = cp.CONTACTPERSON_ID "
			+ "join BUSINESSUNIT bu on pn.PROCESSBUSINESSUNIT_ID = bu.BUSINESSUNIT_ID "
			+ "where pn.CONSIGNMENTNOTE_ID is not null and nvl(pn.CONSIGNMENTEMAILSTATUS, 0) = 0 "
			+ "and (c.CONSIGNMENTNOTETOEMAIL = 'Y' or d.CONSIGNMENTNOTETOEMAIL = 'Y') ";

	private transient IPDPackingNote pdPackingNote;

	public SendConsignmentNotesByEmail(Session session)
	{
		super(session, REPORTTYPE_CONSIGNMENTNOTE);
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(Transaction trans, long plantID) throws Exception
	{
		PreparedStatement stmt = null;
		try
		{
			// Results come ordered by customer number, then note number.
			stmt = trans.getConnection().prepareStatement(SELECT + "and bu.PLANT_ID = ? order by c.CUSTOMERNUMBER, pn.NOTENUMBER");
			stmt.setLong(1, plantID);
			return read(stmt);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(Transaction trans, ArrayList aListPackingNoteID) throws Exception
	{
		ArrayList<POEmailEntity> data = new ArrayList<POEmailEntity>();
		PreparedStatement stmt = null;
		try
		{
			// One statement is reused for every chosen ID; each element must be a Number, an ID
			// failing the filters adds nothing, and a repeated ID adds its note again.
			stmt = trans.getConnection().prepareStatement(SELECT + "and pn.PACKINGNOTE_ID = ?");
			for (Object id : aListPackingNoteID)
			{
				stmt.setLong(1, ((Number) id).longValue());
				data.addAll(read(stmt));
			}
			return data;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Reads columns by position, so their order must follow the SELECT list; it closes only the
	 * result set, and the caller closes the statement.
	 */
	private static ArrayList<POEmailEntity> read(PreparedStatement stmt) throws Exception
	{
		ArrayList<POEmailEntity> data = new ArrayList<POEmailEntity>();
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int idx = 1;
				long id = rs.getLong(idx++);
				long noteNumber = rs.getLong(idx++);
				long customerNumber = rs.getLong(idx++);
				String customerName = rs.getString(idx++);
				long contactPersonNumber = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull is checked to mark a note without a
				// contact person with -999.
				if (rs.wasNull())
					contactPersonNumber = -999L;
				String contactPersonName = rs.getString(idx++);
				String email = rs.getString(idx++);
				int origin = rs.getInt(idx++);
				// Email is allowed only when the contact person has an address, so a note without
				// a contact person never allows it.
				data.add(new POEmailEntity(id, noteNumber, customerNumber, customerName, contactPersonNumber, contactPersonName, email, email != null, origin));
			}
			return data;
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	protected void updateEmailStatusToSent(Transaction trans, long entityID) throws Exception
	{
		pdPackingNote.updateColumn(trans, "PACKINGNOTE", "CONSIGNMENTEMAILSTATUS", entityID, Integer.valueOf(EMAILSTATUS_SENT));
	}
}
