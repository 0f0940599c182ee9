/*
 * Reads and writes ACTIVESTOCKDELIVERY rows and answers the queries that drive delivering from
 * active stock per route control. The constructor builds the statements the PersistenceDelegate
 * superclass runs, and loadInfo and createOrStore read and bind columns in the order FIELDS fixes.
 * The queries join each delivery to its PACKINGNOTELINE as pnl and compare quantities with
 * REQUIRED, so a row without a line never counts as short. Only getDeliveryByProductForPackers,
 * which picks by stop -1, skips that join. Single-delivery lookups go through getFirstDelivery,
 * which takes the first ID and then loads the whole object.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.bl.scan.ActiveStockDeliveryDetail;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ActiveStockDelivery: the rows of ACTIVESTOCKDELIVERY, what a route control delivers from active stock (pool items on active stock locations) per packing note line (customer, product, size) with the quantities delivered and substituted so far; the packers' full-load rows have no line and stop -1. Deliver from 4: full load.
 */
@Repository
public class PDActiveStockDelivery extends PersistenceDelegate<ActiveStockDelivery> implements IPDActiveStockDelivery
{
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;

	/**
	 * Column order matters: createOrStore binds the insert in this order, ID first. loadInfo reads
	 * the LOAD result in it from column 2, since column 1 is the ID the object already holds.
	 * There are 14 names, matching getParams(14) in CREATE.
	 */
	private static final String FIELDS = "ACTIVESTOCKDELIVERY_ID, ROUTECONTROL_ID, CUSTOMER_ID, PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITYDELIVERED, QUANTITYSUBSTITUTED, BUSINESSUNIT_ID, DELIVERFROM, STOPNUMBER, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockDelivery()
	{
		TABLENAME = "ACTIVESTOCKDELIVERY";
		TABLENAME_ID = "ACTIVESTOCKDELIVERY_ID";
		CREATE = "insert into ACTIVESTOCKDELIVERY (" + FIELDS + ") values (" + getParams(14) + ")";
		LOAD = "select " + FIELDS + " from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
		// The same 13 columns without the ID, which becomes the 14th parameter in the where
		// clause; createOrStore binds it last on update.
		STORE = "update ACTIVESTOCKDELIVERY set ROUTECONTROL_ID = ?, CUSTOMER_ID = ?, PACKINGNOTELINE_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QUANTITYDELIVERED = ?, QUANTITYSUBSTITUTED = ?, BUSINESSUNIT_ID = ?, DELIVERFROM = ?, STOPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERY_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ActiveStockDelivery obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// No row gives an SQLException with the NO_DATA_FOUND code, the same signal
			// createOrStore raises when an update touches nothing.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// getLong gives 0 for SQL NULL, so each reference is checked with wasNull. NULL keeps
			// the reference null; any other value becomes an object holding only the ID, and
			// loadDetails later fills the route control and packing note line.
			int index = 2;
			{ long id = rs.getLong(index++); obj.setRouteControl(rs.wasNull() ? null : new RouteControl(id)); }
			{ long id = rs.getLong(index++); obj.setCustomer(rs.wasNull() ? null : new Customer(id)); }
			{ long id = rs.getLong(index++); obj.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(id)); }
			{ long id = rs.getLong(index++); obj.setProduct(rs.wasNull() ? null : new Product(id)); }
			{ long id = rs.getLong(index++); obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id)); }
			{ long id = rs.getLong(index++); obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id)); }
			// Quantities, deliver-from, stop number and system user have no NULL check, so NULL is
			// read as 0.
			obj.setQuantityDelivered(rs.getLong(index++));
			obj.setQuantitySubstituted(rs.getLong(index++));
			{ long id = rs.getLong(index++); obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
			obj.setDeliverFrom(rs.getInt(index++));
			obj.setStopNumber(rs.getInt(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Binds FIELDS in order for either statement. On insert, parameter 1 is a fresh ID from
	 * getTableNextID, set on the object before the statement runs, and the other 13 columns follow
	 * at 2 to 14. On update the 13 columns fill 1 to 13 and the ID goes to 14. A null reference
	 * binds as a NUMERIC NULL, which loadInfo turns back into null. The method gives the new ID on
	 * insert and 0 on update, which store discards.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ActiveStockDelivery obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "ACTIVESTOCKDELIVERY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getRouteControl() != null) stmt.setLong(index++, obj.getRouteControl().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getCustomer() != null) stmt.setLong(index++, obj.getCustomer().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getPackingNoteLine() != null) stmt.setLong(index++, obj.getPackingNoteLine().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProduct() != null) stmt.setLong(index++, obj.getProduct().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getSizeDefinition() != null) stmt.setLong(index++, obj.getSizeDefinition().getID()); else stmt.setNull(index++, Types.NUMERIC);
		if (obj.getFinishingMethod() != null) stmt.setLong(index++, obj.getFinishingMethod().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, obj.getQuantityDelivered());
		stmt.setLong(index++, obj.getQuantitySubstituted());
		if (obj.getBusinessUnit() != null) stmt.setLong(index++, obj.getBusinessUnit().getID()); else stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getDeliverFrom());
		stmt.setInt(index++, obj.getStopNumber());
		// The system user comes from the caller and the timestamp is the current time; the
		// object's own systemUserID and timestamp are never bound.
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row raises NO_DATA_FOUND; an insert is not checked this way.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after executeUpdate returned, and with the very value that was bound, so the
		// object's timestamp matches the row.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The route control (its packing state is updated with the delivery) and the packing note line with its note
	 * (consumption point, delivery point, plant department, status), which the delivery's outscans book on.
	 */
	@Override
	public void loadDetails(Transaction trans, ActiveStockDelivery obj) throws ServerArchipelException
	{
		// The route control is loaded through a fresh PDRouteControl, not a field. A row without a
		// packing note line, such as a packers' full-load row, stops after this step.
		if (obj.getRouteControl() != null)
			new PDRouteControl().loadInfo(trans, obj.getRouteControl());
		if (obj.getPackingNoteLine() == null)
			return;
		// The line must be loaded first: the packing note is reached through getPackingNote() of
		// the loaded line, and only its info is then loaded.
		pdPackingNoteLine.load(trans, obj.getPackingNoteLine(), false);
		pdPackingNote.loadInfo(trans, obj.getPackingNoteLine().getPackingNote());
	}

	/** What the packing note line of a delivery asks for: its standard plus its variation amount. */
	private static final String REQUIRED = "(nvl(pnl.STANDARDAMOUNT, 0) + nvl(pnl.VARIATIONAMOUNT, 0))";

	/** The first delivery (lowest stop, then oldest) the query with its parameters gives, loaded; or null. */
	private ActiveStockDelivery getFirstDelivery(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ActiveStockDelivery asd = null;
		try
		{
			// Every parameter is bound with setLong after a cast to Long, so callers must pass
			// Long values in placeholder order; any other type fails with ClassCastException.
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, ((Long) params[i]).longValue());
			rs = stmt.executeQuery();
			// Only the first row is read, so the caller's order by decides which delivery wins.
			if (rs.next())
				asd = new ActiveStockDelivery(rs.getLong(1));
		}
		catch (SQLException e)
		{
			// If the handler returns instead of throwing, asd stays null and the method gives null
			// as if nothing matched.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (asd != null)
			load(trans, asd);
		return asd;
	}

	/**
	 * A delivery of the route that an item of another product or size can stand in for: the first
	 * one (by stop) whose line is not yet filled by delivered and substituted items together.
	 */
	@Override
	public ActiveStockDelivery getActiveStockForSubstitute(Transaction trans, long routeControlID) throws ServerArchipelException
	{
		// REQUIRED counts a NULL amount as 0: standard 10 with variation NULL asks for 10. With 7
		// delivered and 2 substituted, 9 < 10 and the delivery qualifies; with 8 and 2 it is full
		// and skipped.
		return getFirstDelivery(trans, "select asd.ACTIVESTOCKDELIVERY_ID from ACTIVESTOCKDELIVERY asd, PACKINGNOTELINE pnl "
				+ "where asd.ROUTECONTROL_ID = ? and pnl.PACKINGNOTELINE_ID = asd.PACKINGNOTELINE_ID "
				+ "and asd.QUANTITYDELIVERED + asd.QUANTITYSUBSTITUTED < " + REQUIRED + " "
				+ "order by asd.STOPNUMBER, asd.ACTIVESTOCKDELIVERY_ID", Long.valueOf(routeControlID));
	}

	/**
	 * The items the alternative procedure delivers without scanning them: for each delivery of the
	 * route still short of its line, that many customer items of its product and size lying on an
	 * active stock location (best priority first) and not yet taken for a route that is not
	 * completed. Each comes as an unsaved detail holding the delivery (by ID), the item's primary ID
	 * and its location.
	 */
	@Override
	public ArrayList getAllForActiveOutscanAlternativeProcedure(Transaction trans, long routeControlID) throws ServerArchipelException
	{
		ArrayList<ActiveStockDeliveryDetail> details = new ArrayList<>();
		PreparedStatement stmt = null;
		PreparedStatement stmtItems = null;
		ResultSet rs = null;
		ResultSet rsItems = null;
		// Primary IDs handed out during this call. The details built here are not saved, so the
		// item query's not-exists check cannot see them; this set keeps one item from going to two
		// deliveries of the route.
		HashSet<String> taken = new HashSet<>();
		try
		{
			Connection con = trans.getConnection();
			// Column 2 falls back to the session's current business unit when the delivery has
			// none. Column 6 is how many items are still missing: REQUIRED minus delivered minus
			// substituted. Deliveries lacking customer, product or size are left out, since the
			// item query needs all three.
			stmt = con.prepareStatement("select asd.ACTIVESTOCKDELIVERY_ID, nvl(asd.BUSINESSUNIT_ID, ?), asd.CUSTOMER_ID, asd.PRODUCT_ID, asd.SIZEDEFINITION_ID, "
					+ REQUIRED + " - asd.QUANTITYDELIVERED - asd.QUANTITYSUBSTITUTED "
					+ "from ACTIVESTOCKDELIVERY asd, PACKINGNOTELINE pnl "
					+ "where asd.ROUTECONTROL_ID = ? and pnl.PACKINGNOTELINE_ID = asd.PACKINGNOTELINE_ID "
					+ "and asd.CUSTOMER_ID is not null and asd.PRODUCT_ID is not null and asd.SIZEDEFINITION_ID is not null "
					+ "and asd.QUANTITYDELIVERED + asd.QUANTITYSUBSTITUTED < " + REQUIRED + " "
					+ "order by asd.STOPNUMBER, asd.ACTIVESTOCKDELIVERY_ID");
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(2, routeControlID);
			// One statement is reused for every delivery. It takes items of the business unit,
			// customer (RELATEDCUSTOMER_ID), product and size that lie on an existing active stock
			// location. It drops any item already recorded at the same location in a detail of a
			// route whose ACTIVESTOCKCOMPLETED is not 'Y', where NULL counts as not completed.
			// Best priority comes first, then section and location.
			stmtItems = con.prepareStatement("select a.PRIMARYID, a.ACTIVESTOCKLOCATION_ID from UNIQUEITEM a, ACTIVESTOCKLOCATION loc "
					+ "where a.BUSINESSUNIT_ID = ? and a.RELATEDCUSTOMER_ID = ? and a.PRODUCT_ID = ? and a.SIZEDEFINITION_ID = ? "
					+ "and a.ACTIVESTOCKLOCATION_ID = loc.ACTIVESTOCKLOCATION_ID "
					+ "and not exists (select * from ACTIVESTOCKDELIVERYDETAIL asdd, ACTIVESTOCKDELIVERY asd2, ROUTECONTROL rc "
					+ "where asdd.UNIQUEID = a.PRIMARYID and asdd.ACTIVESTOCKLOCATION_ID = a.ACTIVESTOCKLOCATION_ID "
					+ "and asdd.ACTIVESTOCKDELIVERY_ID = asd2.ACTIVESTOCKDELIVERY_ID and asd2.ROUTECONTROL_ID = rc.ROUTECONTROL_ID "
					+ "and nvl(rc.ACTIVESTOCKCOMPLETED, 'N') <> 'Y') "
					+ "order by loc.PRIORITY, loc.SECTION, loc.LOCATION");
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ActiveStockDelivery asd = new ActiveStockDelivery(rs.getLong(1));
				// Example: a line asking for 5 with 2 delivered and 1 substituted gives missing 2,
				// so at most two items are taken for this delivery.
				long missing = rs.getLong(6);
				stmtItems.setLong(1, rs.getLong(2));
				stmtItems.setLong(2, rs.getLong(3));
				stmtItems.setLong(3, rs.getLong(4));
				stmtItems.setLong(4, rs.getLong(5));
				rsItems = stmtItems.executeQuery();
				// Stops when missing reaches 0 or the items run out; too few items leave the
				// delivery short without any error.
				while (missing > 0 && rsItems.next())
				{
					// A skipped duplicate does not count down missing, so the next item in
					// location order is tried. Example: delivery A, missing 2, takes X and Y;
					// delivery B of the same customer, product and size, missing 1, sees X, Y and
					// Z and takes Z.
					String primaryID = rsItems.getString(1);
					// two deliveries of the route may ask for the same customer, product and size
					if (!taken.add(primaryID))
						continue;
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(asd);
					asdd.setUniqueID(primaryID);
					asdd.setActiveStockLocation(new ActiveStockLocation(rsItems.getLong(2)));
					details.add(asdd);
					missing--;
				}
				// Each delivery's result set is closed before the statement runs again, and set to
				// null so the finally block does not close it a second time.
				DbUtils.close(rsItems);
				rsItems = null;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rsItems, stmtItems);
			DbUtils.close(rs, stmt);
		}
		return details;
	}

	/** The packers' (full load) delivery of the route for the product and size: the one without a stop (-1); or null. */
	@Override
	public ActiveStockDelivery getDeliveryByProductForPackers(Transaction trans, long productID, long sizeID, long routeControlID) throws ServerArchipelException
	{
		// No join to PACKINGNOTELINE here, so line-less full-load rows are found; among several,
		// the lowest ID wins.
		return getFirstDelivery(trans, "select ACTIVESTOCKDELIVERY_ID from ACTIVESTOCKDELIVERY "
				+ "where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and ROUTECONTROL_ID = ? and STOPNUMBER = -1 order by ACTIVESTOCKDELIVERY_ID",
				Long.valueOf(productID), Long.valueOf(sizeID), Long.valueOf(routeControlID));
	}

	/**
	 * The delivery on one of the route controls (Long IDs) that still needs an item of the product
	 * and size for the customer (any customer when customerID is -1): the first by stop whose
	 * delivered quantity is below its line; or null.
	 */
	@Override
	public ActiveStockDelivery getDeliveryByProductSizeRoute(Transaction trans, long productID, long sizeID, long customerID, ArrayList routeControls) throws ServerArchipelException
	{
		// Null or empty gives null without a query; an empty list would also leave the in clause
		// with no placeholders.
		if (routeControls == null || routeControls.isEmpty())
			return null;
		ArrayList<Object> params = new ArrayList<>();
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(sizeID));
		// Any customerID of 0 or below drops the customer condition, not only -1. The parameters
		// are added in placeholder order: product, size, the optional customer, then the route
		// control IDs, which may come as any Number.
		if (customerID > 0)
			params.add(Long.valueOf(customerID));
		for (Object rc : routeControls)
			params.add(Long.valueOf(((Number) rc).longValue()));
		// Only the delivered quantity is compared. A line asking for 10 with 8 delivered and 2
		// substituted still qualifies here, but not in getActiveStockForSubstitute.
		return getFirstDelivery(trans, "select asd.ACTIVESTOCKDELIVERY_ID from ACTIVESTOCKDELIVERY asd, PACKINGNOTELINE pnl "
				+ "where asd.PRODUCT_ID = ? and asd.SIZEDEFINITION_ID = ? " + (customerID > 0 ? "and asd.CUSTOMER_ID = ? " : "")
				+ "and asd.ROUTECONTROL_ID in (" + getParams(routeControls.size()) + ") "
				+ "and pnl.PACKINGNOTELINE_ID = asd.PACKINGNOTELINE_ID and asd.QUANTITYDELIVERED < " + REQUIRED + " "
				+ "order by asd.STOPNUMBER, asd.ACTIVESTOCKDELIVERY_ID", params.toArray());
	}

	/**
	 * The 15 fields of a mat label for the customer's item of the product and size on the packing
	 * note, as text: customer number and name, consumption point number and description, route
	 * number and description, driving date, stop number, delivery note number, product code and
	 * description, size code and description, the quantity of the note's line and the department
	 * description. Empty when the note has no line for the product and size.
	 */
	@Override
	public ArrayList getInfoForMatLabel(Transaction trans, long customerID, long productID, long sizeID, long packingNoteID) throws ServerArchipelException
	{
		ArrayList<String> info = new ArrayList<>(15);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Inner joins mean a missing note, line, product, size or customer gives no row and so
			// an empty list. The left outer joins let a note without distribution point,
			// department, route control or route still give a row with empty fields. The customer
			// is joined by its ID alone, not through the note.
			stmt = trans.getConnection().prepareStatement("select c.CUSTOMERNUMBER, c.NAME, dp.DISTRIBUTIONPOINTNUMBER, dp.DESCRIPTION, "
					+ "r.ROUTENUMBER, r.DESCRIPTION, rc.DRIVINGDATE, pn.STOPNUMBER, pn.NOTENUMBER, "
					+ "p.CODE, " + getCFsDescriptionSubSelect("p.PRODUCT_ID", "product") + ", "
					+ "sd.CODE, " + getCFsDescriptionSubSelect("sd.SIZEDEFINITION_ID", "sizedefinition") + ", "
					+ REQUIRED + ", dep.DESCRIPTION "
					+ "from PACKINGNOTE pn "
					+ "join PACKINGNOTELINE pnl on pnl.PACKINGNOTE_ID = pn.PACKINGNOTE_ID and pnl.PRODUCT_ID = ? and pnl.SIZEDEFINITION_ID = ? "
					+ "join PRODUCT p on p.PRODUCT_ID = pnl.PRODUCT_ID "
					+ "join SIZEDEFINITION sd on sd.SIZEDEFINITION_ID = pnl.SIZEDEFINITION_ID "
					+ "join CUSTOMER c on c.CUSTOMER_ID = ? "
					+ "left outer join DISTRIBUTIONPOINT dp on dp.DISTRIBUTIONPOINT_ID = pn.DISTRIBUTIONPOINT_ID "
					+ "left outer join DEPARTMENT dep on dep.DEPARTMENT_ID = dp.DEPARTMENT_ID "
					+ "left outer join ROUTECONTROL rc on rc.ROUTECONTROL_ID = pn.ROUTECONTROL_ID "
					+ "left outer join ROUTE r on r.ROUTE_ID = rc.ROUTE_ID "
					+ "where pn.PACKINGNOTE_ID = ?");
			long languageID = getSession().getCurrentLanguage().getID();
			int index = 1;
			// The first two placeholders sit in the description sub-selects, which come before the
			// join conditions in the text. Both take the current language; product, size, customer
			// and packing note follow.
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, packingNoteID);
			rs = stmt.executeQuery();
			// Only the first row is used; with several lines for the product and size on the note,
			// the database picks which one, as there is no order by.
			if (rs.next())
			{
				for (int i = 1; i <= 15; i++)
				{
					// Column 7, the driving date, is read with getDate, so its text is the
					// java.sql.Date form yyyy-mm-dd. NULL becomes an empty string, so a found row
					// always gives 15 entries.
					Object value = i == 7 ? rs.getDate(i) : rs.getObject(i);
					info.add(value == null ? "" : value.toString());
				}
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
		return info;
	}

	/** Whether every delivery of the route has all its line asks for, delivered or substituted. */
	@Override
	public boolean isRouteCompleted(Transaction trans, long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counts the deliveries still short. A route with no deliveries, or only line-less
			// ones, counts 0 and is completed. Example: lines of 10 and 6 with 10+0 and 4+1 leave
			// one short, so the result is false.
			stmt = trans.getConnection().prepareStatement("select count(*) from ACTIVESTOCKDELIVERY asd, PACKINGNOTELINE pnl "
					+ "where asd.ROUTECONTROL_ID = ? and pnl.PACKINGNOTELINE_ID = asd.PACKINGNOTELINE_ID "
					+ "and asd.QUANTITYDELIVERED + asd.QUANTITYSUBSTITUTED < " + REQUIRED);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) == 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an SQLException; the route is then reported
		// as not completed.
		return false;
	}
}
