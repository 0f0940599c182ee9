package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Scheduled status-quo process. The SQL helpers here read status-quo set snapshots and garment
 * history tables, and every history query is filtered on a start timestamp.
 */
public class StatusQuoScheduledProcess extends MethodObject {

	/**
	 * When true, the previous-run lookup also matches on invoice business unit. This changes how
	 * many placeholders that query has.
	 */
	private boolean checkInvoicedBU = true; //default

	/**
	 * Pairs status-quo sets that exist under both headers and returns each counter as the first
	 * header's value minus the second's. Bind the first parameter to the header to compare and the
	 * second to the one it is compared against; swapping them flips every sign. For example, 12
	 * charged employments against 10 gives 2.
	 */
	private PreparedStatement prepareVariationSQSetsCurrentAndPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement(""+
				"select a.sqsetincirculation_id, "+
				"\t\t\t\ta.NUMBEREMPLOYMENTSCHARGE - b.NUMBEREMPLOYMENTSCHARGE, a.NUMBEREMPLOYMENTSFREE - b.NUMBEREMPLOYMENTSFREE, "+
				"\t\t\t\ta.MAXINV - b.MAXINV, a.TOTALCIRCINV - b.TOTALCIRCINV, "+
				"\t\t\t\ta.FREEMAXINV - b.FREEMAXINV , a.FREECIRCINV - b.FREECIRCINV,"+
				"        a.numberemplcustrentstop - b.numberemplcustrentstop,"+
				"        a.numberemploymentsrentstop - b.numberemploymentsrentstop " +
				"\tfrom sqsetincirculation a, sqsetincirculation b "+
				"\twhere a.statusquoheader_id = ? and b.statusquoheader_id = ? and "+
				"\t\t\t\ta.CUSTOMER_LINK_ID = b.CUSTOMER_LINK_ID and "+
				"\t\t\t\ta.department_link_id = b.department_link_id and "+
				"\t\t\t\ta.distributionpoint_link_id = b.distributionpoint_link_id and "+
				" "+ (sqSetOnWearerLevel ? " a.weareremployment_link_id = b.weareremployment_link_id and " :
						" nvl(a.weareremployment_link_id, 0) = 0 and nvl(b.weareremployment_link_id, 0) = 0 and ") +
				"\t\t\t\ta.product_link_id = b.product_link_id and "+
				"\t\t\t\ta.sizedefinition_link_id = b.sizedefinition_link_id and "+
				"\t\t\t\ta.finishingmethod_id = b.finishingmethod_id and "+
				"\t\t\t\ta.changesperweek = b.changesperweek");
	}

	/**
	 * Returns sets under the first header (the older snapshot) that have no matching set under the
	 * second header. Sets whose counters are all zero are skipped, so a set that was already empty
	 * does not show up as a drop.
	 */
	private PreparedStatement prepareVariationSQSetsPrevious(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement(""+
				"select oldsq.sqsetincirculation_id "+
				"\tfrom sqsetincirculation oldsq "+
				"\twhere oldsq.statusquoheader_id = ? and "+
				" \t\t\t\t( oldsq.NUMBEREMPLOYMENTSCHARGE != 0 or oldsq.NUMBEREMPLOYMENTSFREE != 0 or oldsq.MAXINV != 0 or "+
				"\t\t\t\t  oldsq.TOTALCIRCINV != 0 or oldsq.FREEMAXINV != 0 or oldsq.FREECIRCINV != 0 or          oldsq.numberemplcustrentstop != 0 or oldsq.numberemploymentsrentstop != 0) and "+
				"\t\t\t\t0 = (select count(newsq.sqsetincirculation_id) from sqsetincirculation newsq "+
				" \t\t\t\t\t\t\t\t\t\twhere newsq.statusquoheader_id = ? and "+
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and "+
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and "+
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and "+
				" "+ (sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " :
				" nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and "+
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and "+
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id and "+
				"\t\t\t\t                  newsq.changesperweek = oldsq.changesperweek)");
	}

	/**
	 * Returns sets under the first header (the new snapshot) with their absolute counters, where
	 * no set with the same key exists under the second header. Unlike the dropped-set query,
	 * all-zero new sets are still returned.
	 */
	private PreparedStatement prepareVariationSQSetsCurrent(Connection conn, boolean sqSetOnWearerLevel) throws Exception {
		return conn.prepareStatement(""+
				"select newsq.SQSETINCIRCULATION_ID, "+
				"\t\t\t\tnewsq.NUMBEREMPLOYMENTSCHARGE, newsq.NUMBEREMPLOYMENTSFREE, "+
				"\t\t\t\tnewsq.MAXINV, newsq.TOTALCIRCINV, "+
				"\t\t\t\tnewsq.FREEMAXINV, newsq.FREECIRCINV,        newsq.numberemplcustrentstop, newsq.numberemploymentsrentstop "+
				"\tfrom SQSETINCIRCULATION newsq "+
				"\twhere newsq.statusquoheader_id = ? and "+
				" \t\t\t\t0 = (select count(oldsq.SQSETINCIRCULATION_ID) from SQSETINCIRCULATION oldsq "+
				" \t\t\t\t\t\t\t\t\t\twhere\toldsq.statusquoheader_id = ? and "+
				"\t\t\t\t                  newsq.CUSTOMER_LINK_ID = oldsq.CUSTOMER_LINK_ID and "+
				"\t\t\t\t                  newsq.department_link_id = oldsq.department_link_id and "+
				"\t\t\t\t                  newsq.distributionpoint_link_id = oldsq.distributionpoint_link_id and "+
				" "+ (sqSetOnWearerLevel ? " newsq.weareremployment_link_id = oldsq.weareremployment_link_id and " :
				" nvl(newsq.weareremployment_link_id, 0) = 0 and nvl(oldsq.weareremployment_link_id, 0) = 0 and ") +
				"\t\t\t\t                  newsq.product_link_id = oldsq.product_link_id and "+
				"\t\t\t\t                  newsq.sizedefinition_link_id = oldsq.sizedefinition_link_id and "+
				"\t\t\t\t                  newsq.finishingmethod_id = oldsq.finishingmethod_id and "+
				"\t\t\t\t                  newsq.changesperweek = oldsq.changesperweek)");
	}

	/**
	 * Returns the timestamp of the latest status-quo header for this business unit and type, or
	 * null if there is none. Only the first row is read, and the descending order makes it the
	 * newest.
	 */
	private Timestamp getPreviousSQRun(Transaction trans, long processBU_id, long invoiceBU_id, int sqType) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "SELECT timestamp FROM statusquoheader" +
			" WHERE processbusinessunit_id = ? and " +
					(checkInvoicedBU ? " invoicebusinessunit_id = ? and " : "" ) +
			" statusquotype = ? order by timestamp desc ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, processBU_id);
			// The placeholder position of the type depends on the flag: it is 3 when the invoice
			// unit is bound and 2 when it is not.
			int idx = 2;
			if (checkInvoicedBU)
				stmt.setLong(idx++, invoiceBU_id);
			stmt.setInt(idx++, sqType);
			rs = stmt.executeQuery();

			if (!rs.next())
				return null;
			return rs.getTimestamp(1);

		}
		catch (Exception e) {
			// If the handler returns without throwing, the method falls through and returns null,
			// just as when no earlier run exists.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	private long getQuantityIssueHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantityIssueHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Sums issued quantity since the given run for one stock definition. The used flag maps to
	 * newgarment, so used means 'N'. When defectItem is non-null, it restricts the quality grade.
	 */
	private long getQuantityIssueHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from issuehistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.assigndate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and " +
			"a.customerowned = b.customerowned and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) and " +
			"a.issuegrade_id = d.qualitygrade_id and d.newgarment = ? ";
			// The unique clause adds no placeholder, which is why defectItem is always bound at
			// index 4.
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			// prevRun is compared with a strict greater-than. A null prevRun matches no rows in
			// SQL, so the sum comes back as null.
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			// An aggregate with no matching rows still returns one row holding SQL NULL. getLong
			// turns that into 0, so an empty period yields 0.
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			// If the handler returns, the method returns 0. A failure then looks the same as
			// having no quantity.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Sums emblem quantity issued since prevRun for the stock definition. Customer matching treats
	 * a null or zero id on both sides as the non-customer case. This query has no grade or
	 * uniqueness filter.
	 */
	private long getQuantityEmblemHistory(Transaction trans, long stockDefinitionID, Timestamp prevRun) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from emblemhistory a,stockdefinitionperitem b, stockroom c " +
			"where a.issuedate > ? and a.businessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and " +
			"b.stockroom_id = c.stockroom_id and a.product_link_id = b.product_id and " +
			"a.sizedefinition_link_id = b.sizedefinition_id and ((a.customer_link_id = b.customer_id) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) and b.stockdefinitionperitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private long getQuantitySalesHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantitySalesHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Same contract as the issue-history sum, but over sales history keyed on sales date. Unlike
	 * issue history, it does not match on customerowned.
	 */
	private long getQuantitySalesHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from garmentsaleshistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.salesdate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or  (a.customerrelated = 'Y' and b.customer_id is not null)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private long getQuantityReceivedHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantityReceivedHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Sums received quantity since prevRun. Customer matching here is by id equality, or by both
	 * ids being null or zero, rather than by the customerrelated flag.
	 */
	private long getQuantityReceivedHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from receiveinstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.receivedate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and ((a.customer_link_id = b.customer_id ) or (nvl(a.customer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	private long getQuantityOutOfCircHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun) throws ServerArchipelException {
		return getQuantityOutOfCircHistory(trans, stockDefinitionID, used, unique, prevRun, null);
	}

	/**
	 * Sums out-of-circulation quantity since prevRun. Rows with a rag reason are excluded, so
	 * those quantities are counted only by the rag variant of the out-of-stock sum.
	 */
	private long getQuantityOutOfCircHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from outofcirculationhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.outofcircdate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and " +
			"a.customerowned = b.customerowned and ((a.customerrelated = 'N' and nvl(b.customer_id, 0) = 0) or (a.customerrelated = 'Y' and b.customer_id is not null)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? and nvl(a.ragreason_id, 0) = 0 ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * rag selects rows with a rag reason. Otherwise it selects rows with a supplier. Rows that
	 * have neither are never counted.
	 */
	private long getQuantityOutOfStockHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, boolean rag) throws ServerArchipelException {
		return getQuantityOutOfStockHistory(trans, stockDefinitionID, used, unique, prevRun, rag, null);
	}

	private long getQuantityOutOfStockHistory(Transaction trans, long stockDefinitionID, boolean used, boolean unique, Timestamp prevRun, boolean rag, String defectItem) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			String sqlStatement = "select sum(a.quantity) from outofstockhistory a,stockdefinitionperitem b, stockroom c, qualitygrade d where a.outofstockdate > ? and b.stockdefinitionperitem_id = ? and " +
			"a.processbusinessunit_id = c.managedbybu_id and a.stockroom_id = c.stockroom_id and b.stockroom_id = c.stockroom_id and " +
			"a.product_link_id = b.product_id and a.sizedefinition_link_id = b.sizedefinition_id and " +
			"a.customerowned = b.customerowned and ((a.relatedcustomer_link_id = b.customer_id) or  (nvl(a.relatedcustomer_link_id, 0) = 0 and nvl(b.customer_id, 0) = 0)) and " +
			"a.qualitygrade_id = d.qualitygrade_id and d.newgarment = ? ";
			if (unique)
				sqlStatement += " and a.uniqueitem_link_id is not null";
			else
				sqlStatement += " and nvl(a.uniqueitem_link_id, 0) = 0";
			// These two branches are exclusive filters, not a sign. Adding the results together
			// counts a row twice only if it carries both a rag reason and a supplier.
			if (rag)
				sqlStatement += " and a.ragreason_id is not null ";
			else
				sqlStatement += " and a.supplier_id is not null ";
			if (defectItem != null)
				sqlStatement += " and d.defectitem = ? ";

			// Placeholder order is prevRun, stock definition, newgarment flag, then the optional
			// defect item. The rag and unique clauses add no parameters.
			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, prevRun);
			stmt.setLong(2, stockDefinitionID);
			stmt.setString(3, used ? "N" : "Y");
			if (defectItem != null)
				stmt.setString(4, defectItem);

			rs = stmt.executeQuery();
			if (!rs.next())
				return 0;
			else
				return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
