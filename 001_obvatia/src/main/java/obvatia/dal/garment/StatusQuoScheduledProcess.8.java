package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.StatusQuoHeader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatusQuoScheduledProcess extends MethodObject {

	private String absBEGIN = "abs(";
	private String absEND = ")";

	private boolean checkInvoicedBU = true;

	/**
	 * Builds the status quo from wearer inventory. With sqOnWearerLevel true, it returns one
	 * unaggregated row per inventory line, including wearer and emblem ids. Otherwise it sums over
	 * the GROUP BY keys and returns nulls in those two columns, so both shapes keep the same
	 * column positions. Placeholder order is the maxInv dates, then the quantity parameters, then
	 * the process business unit. The invoice business unit follows only when checkInvoicedBU is
	 * set, so the bind count depends on that flag.
	 */
	private PreparedStatement prepareSQItemInCircOnWearerInventory(Connection connectionGarment, boolean sqOnWearerLevel) throws Exception
	{
		// Aggregate the quantities unless the status quo is built per wearer
		String s1 = sqOnWearerLevel ? "" : "sum(";
		// s1 and s2 must both be empty or form a matching pair. They wrap every quantity
		// expression, and an unmatched one breaks the SQL.
		String s2 = sqOnWearerLevel ? "" : ")";

		String sqlSelect = "select d.department_id, c.distributionpoint_id, "
				+ (sqOnWearerLevel ? "b.weareremployment_id, " : "null, ") + "\n"
				+ "\t\ta.product_id, a.sizedefinition_id, a.finishingmethod_id, \n"
				+ "\t\td.customer_id, i.customernumber, e.code, j.code, k.code, \n"
				+ (sqOnWearerLevel ? "a.emblemtemplate_id, " : "null, ") + "\n"
				// getSQItemInCircOnWearerInventory...MaxInventory
				+ (ServerMgr.getInstance().getServerType() == 0 ? getSQItemInCircOnWearerInventoryOracleMaxInventory(s1, s2) : getSQItemInCircOnWearerInventoryMSSqlMaxInventory(s1, s2))
				+ "\t\t" + s1 + "a.changesperweek" + s2 + ", " + s1 + "a.maxfreeofcharge" + s2 + ", \n"
				// getSQItemInCircOnWearerInventory...
				+ (ServerMgr.getInstance().getServerType() == 0 ? getSQItemInCircOnWearerInventoryOracle(s1, s2) : getSQItemInCircOnWearerInventoryMSSql(s1, s2))
				+ " from wearerinventory a, weareremployment b, distributionpoint c, department d, \n"
				+ "\t\tproduct e, productgroup f, customeractivities g, customer i, sizedefinition j, finishingmethod k \n"
				+ " where a.weareremployment_id = b.weareremployment_id and \n"
				+ "    \t\tb.distributionpoint_id = c.distributionpoint_id and \n"
				+ "\t\t\t\tc.department_id = d.department_id and \n"
				+ "\t\t\t\ta.product_id = e.product_id and \n"
				+ "\t\t\t\te.productgroup_id = f.productgroup_id and \n"
				+ "\t\t\t\t" + absBEGIN + "f.activity_id" + absEND + " = " + absBEGIN + "g.activity_id" + absEND + " and \n"
				+ "\t\t\t\td.customer_id = g.customer_id and \n"
				+ "\t\t\t\td.customer_id = i.customer_id and \n"
				+ "\t\t\t\ta.sizedefinition_id = j.sizedefinition_id and \n"
				+ "\t\t\t\ta.finishingmethod_id = k.finishingmethod_id and \n"
				+ "\t\t\t\tg.processbusinessunit_id = ? " + (checkInvoicedBU ? "\tand\tg.invoicebusinessunit_id = ? " : "") + "\n"
				+ (sqOnWearerLevel ? "" : "group by d.customer_id, c.distributionpoint_id, \na.product_id, "
				+ "a.sizedefinition_id, a.finishingmethod_id, \nd.department_id, i.customernumber, e.code, j.code, k.code");

		return connectionGarment.prepareStatement(sqlSelect);
	}


	private String getSQItemInCircOnWearerInventoryOracleMaxInventory(String s1, String s2)
	{
		// Coalesce turns "no active wearer inventory with items in circulation" into 0 rather than
		// null. Null would also drop out of the sum in the aggregated form.
		return "\t\t" + s1 + "coalesce((select wi.maxinventory "
			+ "        from wearerinventory wi, weareremployment we, wearer w "
			+ "\t\t\t\twhere a.wearerinventory_id = wi.wearerinventory_id and "
			+ "\t\t\t\t\t\t\twi.weareremployment_id = we.weareremployment_id and "
			+ "\t\t\t\t\t\t\twe.wearer_id = w.wearer_id and "
			+ "              wi.circinventory > 0 and "
			+ "\t\t\t\t\t\t\t? between wi.dateactive and wi.dateinactive and "
			+ "\t\t\t\t\t\t\t? between w.dateactive and w.dateinactive)" + ", 0)" + s2
			+ " maxInv, \n";
	}

	private String getSQItemInCircOnWearerInventoryOracle(String s1, String s2)
	{
		// qtyTotal counts all items of the inventory line and takes no parameter. The first bound
		// date therefore belongs to qtyAssigned.
		return "\t\t" + s1 + "(select count(x.wearerinventory_id) from nonuniqueitem x where x.wearerinventory_id = a.wearerinventory_id)" + s2 + " qtyTotal, \n"

		+ "\t\t" + s1 + "(select count(x.wearerinventory_id) from nonuniqueitem x \n"
			+ "  \t\t\t\t\t\twhere x.wearerinventory_id = a.wearerinventory_id and x.startrentdate > ?)" + s2 + " qtyAssigned, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n"
			+ "  \t\t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n"
			+ "                    x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and x.freeitem = 'Y')" + s2 + " qtyFree, \n"

		+ "  \t" + s1 + "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t \n"
			+ "  \t\t\t\t\twhere t.customer_id = i.customer_id and \n"
			+ "\t\t\t\t\t\t\t\t\tf_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)" + s2 + " qtyCustRentStop, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n"
			+ "\t\t\t\t\t\t\t\t\t? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)" + s2 + " qtyRentStop, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and \n"
			+ "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or \n"
			+ "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and \n"
			+ "\t\t\t\t\t\t\t\t\twi.season_id is not null and \n"
			+ "\t\t\t\t\t\t\t\t\tnot exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?))" + s2 + " qtyFreeSeason, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n"
			+ "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n"
			+ "\t\t\t\t\t\t\t\t\t(nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n"
			+ "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n"
			+ "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + s2 + " qtyReplacement, \n"

		+ "  \t" + s1 + "(select count(x.nonuniqueitem_id) from wearerinventory wi, nonuniqueitem x  \n"
			+ "  \t\t\t\t\twhere wi.wearerinventory_id = a.wearerinventory_id and  \n"
			+ "\t\t\t\t\t\t\t\t\twi.wearerinventory_id = x.wearerinventory_id and  \n"
			+ "                  x.startrentdate <= ? and \n"
			+ "\t\t\t\t\t\t\t\t\tnot (x.freeitem = 'Y') and  \n"
			+ "\t\t\t\t\t\t\t\t\t( (? < wi.temporaryrentstopstartdate or ? > temporaryrentstopenddate) or  \n"
			+ "\t\t\t\t\t\t\t\t\t  (nvl(wi.temporaryrentstopstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') and nvl(wi.temporaryrentstopenddate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy'))) and  \n"
			+ "                  (nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?)) and  \n"
			+ "\t\t\t\t\t\t\t\t\tx.flag_id = ? and x.flagstartdate <= ?)" + s2 + " qtySubstitute \n";
	}

	/**
	 * Binds the 24 Oracle placeholders in the exact order they appear in the text built by the two
	 * Oracle getters: 2 for maxInv, then 22 for the quantity subqueries. Any placeholder added,
	 * removed or moved in that SQL needs the same change here, or values silently shift into the
	 * wrong columns. It returns the next free index, so binding can continue with the business
	 * unit parameters that follow in the WHERE clause.
	 */
	private int getBindSQItemInCircOnWearerInventoryOracle(PreparedStatement preparedStatement, int bindParamIndex, StatusQuoHeader sqHeader,
		long flagReplacementID, long flagSubstituteID) throws SQLException
	{
		// maxInv
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// The second date serves the wearer's active range in the maxInv subquery; the first
		// serves the wearer inventory range.
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtyAssigned, qtyFree
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtyCustRentStop
		preparedStatement.setInt(bindParamIndex++, sqHeader.getYear());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		// qtyRentStop
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtyFreeSeason
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		// qtyReplacement
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		// The replacement flag goes between the week and the flag start date, matching "x.flag_id
		// = ? and x.flagstartdate <= ?".
		preparedStatement.setLong(bindParamIndex++, flagReplacementID);
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		// qtySubstitute
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setLong(bindParamIndex++, flagSubstituteID);
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());

		return bindParamIndex;
	}


	private String getSQItemInCircOnWearerInventoryMSSqlMaxInventory(String s1, String s2) {

		return "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_MAXINVENTORY(a.wearerinventory_id, ?))" + s2 + " maxInv, \n";
	}

	private String getSQItemInCircOnWearerInventoryMSSql(String s1, String s2)
	{
		return "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYTOTAL(a.wearerinventory_id))" + s2 + " qtyTotal, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYASSIGNED(a.wearerinventory_id, ?))" + s2 + " qtyFree, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYFREE(a.wearerinventory_id, ?))" + s2 + " qtyFree, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_QTYCUSTRENTSTOP(i.customer_id, ?, ?))" + s2 + " qtyCustomerRentStop, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYRENTSTOP(a.wearerinventory_id, ?))" + s2 + " qtyRentStop, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYFREESEASON(a.wearerinventory_id, ?, ?))" + s2 + " qtyFreeSeason, \n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYREPLACEMENT_OR_SUBSTITUTE(a.wearerinventory_id, ?, ?, ?))" + s2 + " qtyReplacement,\n"
			+ "\t\t" + s1 + "(dbo.SQITEMSINCIRCULATION_NUI_QTYREPLACEMENT_OR_SUBSTITUTE(a.wearerinventory_id, ?, ?, ?))" + s2 + " qtySubstitute \n";
	}


	/**
	 * Binds the 14 SQL Server placeholders: 1 for maxInv plus 13 for the function calls, in SQL
	 * order. The Oracle text has 24 placeholders, so the binder must match the branch chosen by
	 * the server type. Mixing them leaves parameters unset or overflows the index.
	 */
	private int getBindSQItemInCircOnWearerInventoryMSSql(PreparedStatement preparedStatement, int bindParamIndex, StatusQuoHeader sqHeader,
		long flagReplacementID, long flagSubstituteID) throws SQLException
	{
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getYear());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());

		// Each replacement/substitute function takes three parameters: date, week and flag id.
		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setLong(bindParamIndex++, flagReplacementID);

		preparedStatement.setDate(bindParamIndex++, sqHeader.getStatusQuoDate());
		preparedStatement.setInt(bindParamIndex++, sqHeader.getWeek());
		preparedStatement.setLong(bindParamIndex++, flagSubstituteID);

		return bindParamIndex;
	}


	/**
	 * Builds the same column layout from unique items, so both result sets can be read alike. This
	 * query always groups. At wearer level, the wearer and emblem ids join the GROUP BY keys.
	 * Placeholders follow the SELECT order: first those inside the getsqitemincirculation text and
	 * the server-specific text, then the process business unit, then the optional invoice business
	 * unit, and finally two status ids.
	 */
	private PreparedStatement prepareSQItemInCircOnUniqueItem(Connection connectionGarment, boolean sqOnWearerLevel) throws Exception
	{
		String sqlSelect = "select e.department_id, d.distributionpoint_id, "
			+ (sqOnWearerLevel ? "c.weareremployment_id, " : "null, ") + "\n"
			+ "        wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id,  \n"
			+ "\t\t\t\te.customer_id, i.customernumber, f.code, j.code, k.code,\n"
			// getsqitemincirculation
			+ "(" + getsqitemincirculation("d.distributionpoint_id", (sqOnWearerLevel ? "c.weareremployment_id" : "null"),
				"wi.product_id", "wi.sizedefinition_id", "wi.finishingmethod_id") + "), "
			+ (sqOnWearerLevel ? "wi.emblemtemplate_id, " : "null, ") + "\n"
			// getSQItemInCircOnUniqueItem...
			+ (ServerMgr.getInstance().getServerType() == 0 ? getSQItemInCircOnUniqueItemOracle() : getSQItemInCircOnUniqueItemMSSql()) +
				"\tfrom  uniqueitem a, uniqueitemnonpool b, weareremployment c, distributionpoint d, department e, \n" +
				"\t\t\t\tproduct f, productgroup g, customeractivities h, customer i, sizedefinition j, finishingmethod k, \n" +
				"        wearerinventory wi \n" +
				"\twhere a.uniqueitem_id = b.uniqueitem_id and \n" +
				"\t\t\t\tb.weareremployment_id = c.weareremployment_id and \n" +
				"\t\t\t\tc.distributionpoint_id = d.distributionpoint_id and \n" +
				"\t\t\t\td.department_id = e.department_id and \n" +
				"\t\t\t\twi.product_id = f.product_id and \n" +
				"\t\t\t\tf.productgroup_id = g.productgroup_id and \n" +
				"\t\t\t\t" + absBEGIN + "g.activity_id" + absEND + " = " + absBEGIN + "h.activity_id" + absEND + " and \n" +
				"\t\t\t\te.customer_id = h.customer_id and \n" +
				"\t\t\t\te.customer_id = i.customer_id and \n" +
				"\t\t\t\twi.sizedefinition_id = j.sizedefinition_id and \n" +
				"\t\t\t\twi.finishingmethod_id = k.finishingmethod_id and \n" +
				"        b.wearerinventory_id = wi.wearerinventory_id and \n" +
				"\t\t\t\th.processbusinessunit_id = ? and \n" +
				(checkInvoicedBU ? "\t \th.invoicebusinessunit_id = ? and " : "") + "\n" +
				"\t\t\t\t" + absBEGIN + "h.processbusinessunit_id" + absEND + " = " + absBEGIN + "a.businessunit_id" + absEND + " and \n" +
				"        a.status_id in (?, ?)  \n" +
				"\tgroup by e.customer_id, " + (sqOnWearerLevel ? "c.weareremployment_id, " : "") + "\n" +
				"            d.distributionpoint_id, e.department_id,  \n" +
				"            wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, \n" +
				(sqOnWearerLevel ? "wi.emblemtemplate_id, " : "") +
				"            i.customernumber, f.code, j.code, k.code";

		return connectionGarment.prepareStatement(sqlSelect);
	}

}
