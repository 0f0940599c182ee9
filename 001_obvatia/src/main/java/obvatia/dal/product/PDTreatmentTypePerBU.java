/*
 * Reads and writes the rows that link a treatment type to a business unit, each with a flag for
 * registering it by default, and gathers for the treatment scan the unit's treatment types with
 * their characteristics templates fully loaded. loadInfo, create and store each work on a
 * statement already prepared from LOAD, CREATE or STORE and bind by position in the column order
 * those strings set; create and store share createOrStore, which differs only in where the key
 * goes. The scan query runs in three passes on the transaction's connection: the joined rows, then
 * each treatment type's descriptions, then the lines of each distinct template.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.dal.Transaction;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.CharacteristicsTemplate;
import obvatia.bl.garment.CharacteristicsTemplateLine;
import obvatia.dal.garment.IPDCharacteristic;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * Persistence of TreatmentTypePerBU: the rows of table TREATMENTTYPEPERBU.
 */
@Repository
public class PDTreatmentTypePerBU extends PersistenceDelegate<TreatmentTypePerBU> implements IPDTreatmentTypePerBU
{
	public PDTreatmentTypePerBU()
	{
		TABLENAME = "TREATMENTTYPEPERBU";
		TABLENAME_ID = "TREATMENTTYPEPERBU_ID";
		// The key is the first column here, so createOrStore binds it first on insert; STORE has
		// it last in its where clause, so it is bound last there.
		CREATE = "insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, REGISTERBYDEFAULT, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, REGISTERBYDEFAULT, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
		STORE = "update TREATMENTTYPEPERBU set TREATMENTTYPE_ID = ?, REGISTERBYDEFAULT = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPEPERBU_ID = ?";
		REMOVE = "delete from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row for the key is reported as an SQLException carrying NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			// getLong returns 0 for SQL NULL, so wasNull right after the read tells a missing
			// reference from key 0 and the object gets null instead.
			long treatmentTypeID = rs.getLong(index++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
			// Any value other than "Y", NULL included, reads as false.
			obj.setRegisterByDefault("Y".equals(rs.getString(index++)));
			long businessUnitID = rs.getLong(index++);
			obj.setBusinessUnit(rs.wasNull() ? null : new obvatia.bl.plant.BusinessUnit(businessUnitID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TreatmentTypePerBU obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		// Insert binds 1 key, 2 treatment type, 3 flag, 4 business unit, 5 user, 6 time; update
		// binds treatment type through time as 1 to 5 and the key as 6.
		int index = 1;
		if (createOperation)
		{
			// The new key is put on the object and returned by create; store gets 0 back and drops
			// it.
			id = getTableNextID(conn, "TREATMENTTYPEPERBU");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getTreatmentType() != null)
			stmt.setLong(index++, obj.getTreatmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.isRegisterByDefault() ? "Y" : "N");
		if (obj.getBusinessUnit() != null)
			stmt.setLong(index++, obj.getBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// One time value is written to the row and, once executeUpdate returns, put on the object,
		// so the two match.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the key is gone and is reported as NO_DATA_FOUND;
		// the count of an insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Used only by the scan query below, to fill in each template line's characteristic.
	 */
	private transient IPDCharacteristic pdCharacteristic;

	/**
	 * The treatment types of the business unit that the treatment scan registers (those with a
	 * characteristics template; those with the keys given, a list separated by commas, or all when
	 * none are given; only the active ones when onlyActive is true), each with its descriptions and
	 * the characteristics its template asks for, by code.
	 */
	@Override
	public ArrayList getAllTreatmentsAndCharacteristicsForTreatmentScan(Transaction trans, long businessUnitID, String treatmentTypeIDs, Boolean onlyActive)
			throws ServerArchipelException
	{
		// Splits the key list on commas, trims each part and skips empty ones, so " 3, ,7" gives
		// [3, 7]; a part that is not a number makes Long.valueOf throw, and the catch below passes
		// that to the handler.
		ArrayList<Long> ids = new ArrayList<Long>();
		if (treatmentTypeIDs != null)
			for (String part : treatmentTypeIDs.split(","))
				if (part.trim().length() > 0)
					ids.add(Long.valueOf(part.trim()));
		ArrayList result = new ArrayList();
		// Keyed by template ID so a template shared by several treatment types is one object whose
		// lines are loaded once.
		HashMap<Long, CharacteristicsTemplate> templates = new HashMap<Long, CharacteristicsTemplate>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The business unit is parameter 1 and the keys follow in list order, so the key
			// condition takes exactly ids.size() parameters; with no keys it is left out and every
			// treatment type of the unit comes back, in code order.
			stmt = trans.getConnection().prepareStatement("select TTBU.TREATMENTTYPEPERBU_ID, TTBU.REGISTERBYDEFAULT, TT.TREATMENTTYPE_ID, TT.CODE, TT.COLOR, TT.ACTIVE, "
					+ "TT.EXTERNAL, TT.CHARACTERISTICSTEMPLATE_ID from TREATMENTTYPEPERBU TTBU, TREATMENTTYPE TT where TTBU.BUSINESSUNIT_ID = ? "
					+ "and TT.TREATMENTTYPE_ID = TTBU.TREATMENTTYPE_ID and TT.CHARACTERISTICSTEMPLATE_ID is not null" + (Boolean.TRUE.equals(onlyActive) ? " and TT.ACTIVE = 'Y'" : "")
					+ (ids.isEmpty() ? "" : " and " + ABSUtil.prepareConditionsForSqlInSplitted("TT.TREATMENTTYPE_ID", ids.size())) + " order by TT.CODE");
			int index = 1;
			stmt.setLong(index++, businessUnitID);
			for (Long id : ids)
				stmt.setLong(index++, id.longValue());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				index = 1;
				TreatmentTypePerBU ttbu = new TreatmentTypePerBU(rs.getLong(index++));
				ttbu.setRegisterByDefault("Y".equals(rs.getString(index++)));
				TreatmentType tt = new TreatmentType(rs.getLong(index++));
				tt.setCode(rs.getString(index++));
				tt.setColor(rs.getString(index++));
				tt.setActive("Y".equals(rs.getString(index++)));
				tt.setExternal("Y".equals(rs.getString(index++)));
				long templateID = rs.getLong(index++);
				if (!rs.wasNull())
				{
					CharacteristicsTemplate template = templates.get(templateID);
					if (template == null)
					{
						template = new CharacteristicsTemplate(templateID);
						templates.put(templateID, template);
					}
					tt.setCharacteristicsTemplate(template);
				}
				ttbu.setTreatmentType(tt);
				result.add(ttbu);
			}
			// The first statement is closed and the variables cleared before reuse, so the finally
			// block closes only whatever is open at that point.
			DbUtils.close(rs, stmt);
			rs = null;
			stmt = null;
			DescriptionObjectPDHelper treatmentTypeDescriptions = new DescriptionObjectPDHelper("TREATMENTTYPE_DESC");
			// Each row has its own TreatmentType object, so descriptions are loaded once per row
			// even when two rows name the same type.
			for (Object o : result)
			{
				TreatmentType tt = ((TreatmentTypePerBU) o).getTreatmentType();
				for (DescriptionObject description : treatmentTypeDescriptions.loadDescriptions(trans.getConnection(), tt.getID()))
					tt.addDescription(description);
			}
			// Prepared once and run for each template with only parameter 1 rebound; lines come in
			// sequence number order, ties by characteristic.
			stmt = trans.getConnection().prepareStatement("select CHARACTERISTIC_ID, SEQUENCENUMBER from CHARACTERISTICSTEMPLATELINE "
					+ "where CHARACTERISTICSTEMPLATE_ID = ? order by SEQUENCENUMBER, CHARACTERISTIC_ID");
			DescriptionObjectPDHelper characteristicDescriptions = new DescriptionObjectPDHelper("CHARACTERISTIC_DESC");
			for (CharacteristicsTemplate template : templates.values())
			{
				ArrayList lines = new ArrayList();
				stmt.setLong(1, template.getID());
				rs = stmt.executeQuery();
				while (rs.next())
				{
					// The line takes CHARACTERISTIC_ID as its key, which both pdCharacteristic and
					// the CHARACTERISTIC_DESC descriptions look up by.
					CharacteristicsTemplateLine line = new CharacteristicsTemplateLine(rs.getLong(1));
					line.setSequenceNumber(rs.getInt(2));
					lines.add(line);
				}
				// The lines are all read and the result set closed before the per-line loads run
				// on the same connection.
				DbUtils.close(rs);
				rs = null;
				for (Object o : lines)
				{
					CharacteristicsTemplateLine line = (CharacteristicsTemplateLine) o;
					pdCharacteristic.loadInfo(trans, line);
					for (DescriptionObject description : characteristicDescriptions.loadDescriptions(trans.getConnection(), line.getID()))
						line.addDescription(description);
				}
				// Every treatment type holds the shared template object, so setting its lines here
				// fills them for all of them in the result.
				template.setCharacteristicsTemplateLines(lines);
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
}
