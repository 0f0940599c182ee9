/*
 * The static entry point builds an instance and calls run. run inserts the header, looks up the
 * status, stay, flag and size IDs and two settings (-1 when absent), runs the passes in a fixed
 * order, and then sums TOTALCIRCINV onto the header. The passes share the items map, keyed by
 * distribution point, wearer employment (0 when null), product, size and finishing method. store
 * inserts an unseen item and registers it, so a later pass with the same key adds to that row and
 * updates it. productListTotals must come last because it reads the rows already written for the
 * header.
 */
package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the database package PACK_SQITEMSINCIRCULATION of the Oracle schema, for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS in the schema PACK_SQITEMSINCIRCULATION).
 *
 * createSQItemsInCirculation(headerID out, processBU, invoiceBU, sqDate, year, week, month, subType, sysUserID,
 * checkInvoiceBU, rentOnStock, inactivePLPC, plantID, invoiceReplacements, invoiceSubstitutes, sqOnWearerLevel,
 * rentBasedOnReturnWeeks, settlementActive, chargeReplacedProduct, logProcessJobID): the status quo of the items in
 * circulation of the business units at the date (process 89), the count that the server makes itself for process 1
 * (StatusQuoScheduledProcess.createSQItemsInCirculation), done in the database. It creates the status quo header
 * (type 1) and its SQITEMINCIRCULATION rows: the garments of the wearers' inventories (NONUNIQUEITEM), the unique
 * garments issued to wearers, the pool garments kept at the customer beyond the weeks of the product list and those of
 * the dummy pool wearers; then adds the totals to the product lists (TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED) and
 * puts the total on the header. It returns the header's ID (the call's first parameter), on which the server then works
 * out the variations against the previous status quo (the items gone since then are added to it). The rent on stock and the return rent of process 1 belong to the
 * licence modules RENTONSTOCK and RENTBASEDONRETURNWEEKS, whose flags (rentOnStock, rentBasedOnReturnWeeks,
 * settlementActive) this stand-in does not act on; chargeReplacedProduct has no rule in process 1.
 */
public class PackSQItemsInCirculation
{
	private static final String EMPTY_DATE = "to_date('01/01/0001','dd/mm/yyyy')";
	/** the wearer's inventory line is not in a temporary rent stop at the date (two dates) */
	private static final String NOT_STOPPED = "((? < wi.temporaryrentstopstartdate or ? > wi.temporaryrentstopenddate) or (nvl(wi.temporaryrentstopstartdate, "
			+ EMPTY_DATE + ") = " + EMPTY_DATE + " and nvl(wi.temporaryrentstopenddate, " + EMPTY_DATE + ") = " + EMPTY_DATE + "))";
	/** the inventory line has no season or the week is in its season (the week) */
	private static final String IN_SEASON = "(nvl(wi.season_id, 0) = 0 or exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?))";

	/** A row of SQITEMINCIRCULATION. */
	private static final class Item
	{
		long id = -1, customer, department, distributionPoint, product, size, finishingMethod;
		Long wearerEmployment, emblemTemplate;
		long maxInv, totalCircInv, changesPerWeek, maxFreeInv, qtyRentedPerPiece, qtyRentedOther, freeIssuedCircInv, cogCircInv, freeSeasonCircInv,
				beyondLifeTimeCirc, qtyCustomerRentStop, qtyRentStop, qtyRentEmblem, qtyReplacement, qtyAssigned, qtyRentedDepositStock, qtySubstitute,
				qtyRentedPerPiecePool, qtyFullyAmortized;
		boolean chargeAfterDepreciation;
	}

	/** The product list of the customer for the product, size and finishing method at the date (getActivePLPC). */
	private static final class ProductList
	{
		int billingMethod, percentageAfterDepreciation, inventoryBillingType, seasonalRent;
		long seasonTypeID = -999, emblemTemplateID = -999;
		boolean depositStockAllowed, active;
	}

	public static Long createSQItemsInCirculation(Connection conn, Long headerID, Long processBU, Long invoiceBU, Date sqDate, Integer year, Integer week,
			Integer month, Integer subType, Long sysUserID, Integer checkInvoiceBU, Integer rentOnStock, Integer inactivePLPC, Long plantID,
			Long invoiceReplacements, Long invoiceSubstitutes, Long sqOnWearerLevel, Long rentBasedOnReturnWeeks, Long settlementActive,
			Long chargeReplacedProduct, Long logProcessJobID) throws SQLException
	{
		return new PackSQItemsInCirculation(conn, processBU, invoiceBU, sqDate, year, week, sysUserID, checkInvoiceBU == 1, inactivePLPC, plantID,
				invoiceReplacements == 1, invoiceSubstitutes == 1, sqOnWearerLevel == 1).run(month, subType, logProcessJobID);
	}

	private final Connection conn;
	private final long processBU, invoiceBU, sysUserID, plantID;
	private final Date sqDate;
	private final int year, week, inactivePLPC;
	private final boolean checkInvoiceBU, invoiceReplacements, invoiceSubstitutes, wearerLevel;
	private long headerID;
	private final Map<String, Item> items = new HashMap<>();

	private PackSQItemsInCirculation(Connection conn, long processBU, long invoiceBU, Date sqDate, int year, int week, long sysUserID, boolean checkInvoiceBU,
			int inactivePLPC, long plantID, boolean invoiceReplacements, boolean invoiceSubstitutes, boolean wearerLevel)
	{
		this.conn = conn;
		this.processBU = processBU;
		this.invoiceBU = invoiceBU;
		this.sqDate = sqDate;
		this.year = year;
		this.week = week;
		this.sysUserID = sysUserID;
		this.checkInvoiceBU = checkInvoiceBU;
		this.inactivePLPC = inactivePLPC;
		this.plantID = plantID;
		this.invoiceReplacements = invoiceReplacements;
		this.invoiceSubstitutes = invoiceSubstitutes;
		this.wearerLevel = wearerLevel;
	}

	private long run(int month, int subType, Long logProcessJobID) throws SQLException
	{
		headerID = ((Number) first("select SEQ_STATUSQUOHEADER.nextval from dual")).longValue();
		update("insert into STATUSQUOHEADER (STATUSQUOHEADER_ID, ABSLOGPROCESSJOB_ID, INVOICEBUSINESSUNIT_ID, MONTH, PROCESSBUSINESSUNIT_ID, STATUSQUODATE, "
				+ "STATUSQUOTYPE, SUBTYPE, TOTALQUANTITY, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 1, ?, 0, ?, ?, ?, ?)", headerID,
				logProcessJobID == null || logProcessJobID == 0 ? null : logProcessJobID, invoiceBU, month, processBU, sqDate, subType, week, year, sysUserID,
				new Timestamp(System.currentTimeMillis()));

		long inCirculation = id("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20'");
		long assigned = id("select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '30'");
		long stayDepositStock = id("select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 37");
		long stayAtCustomer = id("select STAY_ID from STAY where STAYTYPE = 1 and STAYNR = 20");
		long flagReplacement = id("select FLAG_ID from AUTOMATICFLAG where EVENT = '4' and PLANT_ID = ? order by AUTOMATICFLAG_ID", plantID);
		long flagSubstitute = id("select FLAG_ID from AUTOMATICFLAG where EVENT = '12' and PLANT_ID = ? order by AUTOMATICFLAG_ID", plantID);
		long sizeStar = id("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'");
		int underUseMethod = setting("UNDERUSEMETHOD");
		int bm3MaxInvReduceDeposit = setting("BM3MAXINVREDUCEDEPOSIT");

		wearerInventories(sizeStar, underUseMethod, flagReplacement, flagSubstitute);
		uniqueItems(sizeStar, underUseMethod, bm3MaxInvReduceDeposit, inCirculation, assigned, stayDepositStock, flagReplacement, flagSubstitute);
		poolItems(sizeStar, inCirculation, assigned, stayAtCustomer);
		dummyPoolItems(sizeStar, inCirculation, assigned, stayAtCustomer);
		productListTotals(sizeStar);

		Number total = (Number) first("select sum(TOTALCIRCINV) from SQITEMINCIRCULATION where STATUSQUOHEADER_ID = ?", headerID);
		update("update STATUSQUOHEADER set TOTALQUANTITY = ? where STATUSQUOHEADER_ID = ?", total == null ? 0 : total.longValue(), headerID);
		return headerID;
	}

	/** The garments without own ID on the wearers' inventory lines, per line or per distribution point. */
	private void wearerInventories(long sizeStar, int underUseMethod, long flagReplacement, long flagSubstitute) throws SQLException
	{
		String s1 = wearerLevel ? "" : "sum(", s2 = wearerLevel ? "" : ")";
		String ofLine = "from wearerinventory wi, nonuniqueitem x where wi.wearerinventory_id = a.wearerinventory_id and wi.wearerinventory_id = x.wearerinventory_id and x.startrentdate <= ? ";
		String sql = "select d.department_id, c.distributionpoint_id, " + (wearerLevel ? "b.weareremployment_id, " : "null, ")
				+ "a.product_id, a.sizedefinition_id, a.finishingmethod_id, d.customer_id, " + (wearerLevel ? "a.emblemtemplate_id, " : "null, ")
				+ s1 + "coalesce((select wi.maxinventory from wearerinventory wi, weareremployment we, wearer w where a.wearerinventory_id = wi.wearerinventory_id and "
				+ "wi.weareremployment_id = we.weareremployment_id and we.wearer_id = w.wearer_id and wi.circinventory > 0 and ? between wi.dateactive and wi.dateinactive and "
				+ "? between w.dateactive and w.dateinactive), 0)" + s2 + ", "
				+ s1 + "a.changesperweek" + s2 + ", " + s1 + "a.maxfreeofcharge" + s2 + ", "
				+ s1 + "(select count(x.wearerinventory_id) from nonuniqueitem x where x.wearerinventory_id = a.wearerinventory_id)" + s2 + ", "
				+ s1 + "(select count(x.wearerinventory_id) from nonuniqueitem x where x.wearerinventory_id = a.wearerinventory_id and x.startrentdate > ?)" + s2 + ", "
				+ s1 + "(select count(x.nonuniqueitem_id) " + ofLine + "and x.freeitem = 'Y')" + s2 + ", "
				+ s1 + "(select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t where t.customer_id = d.customer_id and "
				+ "f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)" + s2 + ", "
				+ s1 + "(select count(x.nonuniqueitem_id) " + ofLine + "and not (x.freeitem = 'Y') and ? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)" + s2 + ", "
				+ s1 + "(select count(x.nonuniqueitem_id) " + ofLine + "and not (x.freeitem = 'Y') and " + NOT_STOPPED + " and wi.season_id is not null and "
				+ "not exists (select sw.season_id from seasonweek sw where sw.season_id = wi.season_id and sw.weeknumber = ?))" + s2 + ", "
				+ s1 + "(select count(x.nonuniqueitem_id) " + ofLine + "and not (x.freeitem = 'Y') and " + NOT_STOPPED + " and " + IN_SEASON
				+ " and x.flag_id = ? and x.flagstartdate <= ?)" + s2 + ", "
				+ s1 + "(select count(x.nonuniqueitem_id) " + ofLine + "and not (x.freeitem = 'Y') and " + NOT_STOPPED + " and " + IN_SEASON
				+ " and x.flag_id = ? and x.flagstartdate <= ?)" + s2
				+ " from wearerinventory a, weareremployment b, distributionpoint c, department d, product e, productgroup f, customeractivities g, customer i, "
				+ "sizedefinition j, finishingmethod k where a.weareremployment_id = b.weareremployment_id and b.distributionpoint_id = c.distributionpoint_id and "
				+ "c.department_id = d.department_id and a.product_id = e.product_id and e.productgroup_id = f.productgroup_id and f.activity_id = g.activity_id and "
				+ "d.customer_id = g.customer_id and d.customer_id = i.customer_id and a.sizedefinition_id = j.sizedefinition_id and a.finishingmethod_id = k.finishingmethod_id and "
				+ "g.processbusinessunit_id = ? " + (checkInvoiceBU ? "and g.invoicebusinessunit_id = ? " : "")
				+ (wearerLevel ? "" : "group by d.customer_id, c.distributionpoint_id, a.product_id, a.sizedefinition_id, a.finishingmethod_id, d.department_id");
		List<Object> params = list(sqDate, sqDate, sqDate, sqDate, year, week, sqDate, sqDate, sqDate, sqDate, sqDate, week, sqDate, sqDate, sqDate, week,
				flagReplacement, sqDate, sqDate, sqDate, sqDate, week, flagSubstitute, sqDate, processBU);
		if (checkInvoiceBU)
			params.add(invoiceBU);
		for (long[] r : rows(sql, params, 2, 7))
		{
			Item item = new Item();
			item.department = r[0];
			item.distributionPoint = r[1];
			item.wearerEmployment = r[2] < 0 ? null : r[2];
			item.product = r[3];
			item.size = r[4];
			item.finishingMethod = r[5];
			item.customer = r[6];
			long emblem = r[7] < 0 ? -999 : r[7];
			item.maxInv = r[8];
			item.changesPerWeek = r[9];
			item.maxFreeInv = r[10];
			long countNUI = r[11], countAssigned = r[12], countFree = r[13], countCustomerRentStop = r[14], countRentStop = r[15], countFreeSeason = r[16],
					countReplacement = r[17], countSubstitute = r[18];
			ProductList plpc = productList(item, sizeStar);
			if (plpc == null)
				continue;
			if (!wearerLevel)
				emblem = plpc.emblemTemplateID;
			item.emblemTemplate = emblem == -999 ? null : emblem;
			if (plpc.active || inactivePLPC != 2)
				item.totalCircInv += countNUI;
			item.qtyAssigned = countAssigned;
			item.freeIssuedCircInv = countFree;
			if (countCustomerRentStop > 0)
			{
				item.qtyCustomerRentStop = countNUI;
				item.maxInv = 0;
			}
			else
			{
				item.qtyRentStop = countRentStop;
				if (item.qtyRentStop > 0)
					item.maxInv = 0;
				if (!(plpc.seasonTypeID > 0) || plpc.seasonalRent == 0 || plpc.seasonalRent == 1)
					item.freeSeasonCircInv = countFreeSeason;
				long rented = countNUI - countAssigned - countFree - countRentStop - countFreeSeason;
				if ((plpc.billingMethod == 3 || (underUseMethod == 4 && plpc.billingMethod == 2)) && (plpc.active || inactivePLPC == 0))
				{
					item.qtyReplacement = countReplacement;
					item.qtySubstitute = countSubstitute;
					item.qtyRentedPerPiece = rented - (invoiceReplacements ? 0 : countReplacement) - (invoiceSubstitutes ? 0 : countSubstitute);
					if (item.emblemTemplate != null)
						item.qtyRentEmblem = rented;
				}
				else if (plpc.active || inactivePLPC == 1)
				{
					item.qtyRentedOther = rented;
					if (item.emblemTemplate != null)
						item.qtyRentEmblem = rented;
				}
			}
			item.chargeAfterDepreciation = plpc.billingMethod == 3 && plpc.percentageAfterDepreciation > 0;
			store(item);
		}
	}

	/** The unique garments in circulation or assigned on the wearers' inventory lines. */
	private void uniqueItems(long sizeStar, int underUseMethod, int bm3MaxInvReduceDeposit, long inCirculation, long assigned, long stayDepositStock,
			long flagReplacement, long flagSubstitute) throws SQLException
	{
		String freeExtraX = "(x.freeextragarment = 'Y' and (x.enddatefreeextra > ? or nvl(x.enddatefreeextra, " + EMPTY_DATE + ") = " + EMPTY_DATE + "))";
		String freeExtraY = freeExtraX.replace("x.", "y.");
		String ofGarment = "from uniqueitem x, uniqueitemnonpool y, uniqueitemfixedinfo z, wearerinventory wi where x.uniqueitem_id = b.uniqueitem_id and "
				+ "x.uniqueitem_id = y.uniqueitem_id and x.uniqueitem_id = z.uniqueitem_id and y.wearerinventory_id = wi.wearerinventory_id and nvl(x.leaseweeks, 0) = 0 and ";
		String flagged = "exists (select r.uniqueitem_id from uniqueitemflag r where r.uniqueitem_id = x.uniqueitem_id and r.flag_id = ? and r.startdate <= ?)";
		String renting = "x.status_id = ? and not " + freeExtraY + " and not (x.customerowned = 'Y') and not (z.enddatefullrent < ?) and " + NOT_STOPPED + " and "
				+ IN_SEASON + " and ";
		String sql = "select e.department_id, d.distributionpoint_id, " + (wearerLevel ? "c.weareremployment_id, " : "null, ")
				+ "wi.product_id, wi.sizedefinition_id, wi.finishingmethod_id, e.customer_id, " + (wearerLevel ? "wi.emblemtemplate_id, " : "null, ")
				+ "sum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id)), "
				+ "sum((select count(*) from uniqueitem x, uniqueitemnonpool y where x.uniqueitem_id = b.uniqueitem_id and x.uniqueitem_id = y.uniqueitem_id and "
				+ "x.status_id = ? and x.customerowned = 'Y')), "
				+ "sum((select count(*) from uniqueitem x, uniqueitemnonpool y where x.uniqueitem_id = b.uniqueitem_id and x.uniqueitem_id = y.uniqueitem_id and "
				+ "nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and y.freeextragarment = 'Y' and (y.enddatefreeextra > ? or nvl(y.enddatefreeextra, " + EMPTY_DATE
				+ ") = " + EMPTY_DATE + ") and not (x.customerowned = 'Y'))), "
				+ "sum((select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t where t.customer_id = e.customer_id and "
				+ "f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)), "
				+ "sum((select count(x.uniqueitem_id) from uniqueitemnonpool x, wearerinventory wi, uniqueitem z, uniqueitemfixedinfo zfi where "
				+ "x.wearerinventory_id = wi.wearerinventory_id and x.uniqueitem_id = b.uniqueitem_id and x.uniqueitem_id = z.uniqueitem_id and zfi.uniqueitem_id = z.uniqueitem_id and nvl(z.leaseweeks, 0) = 0 and z.status_id = ? and not " + freeExtraX
				+ " and not (z.customerowned = 'Y') and ? between wi.temporaryrentstopstartdate and wi.temporaryrentstopenddate)), "
				+ "sum((select count(*) from uniqueitem x, uniqueitemnonpool y, wearerinventory wi where x.uniqueitem_id = b.uniqueitem_id and x.uniqueitem_id = y.uniqueitem_id and "
				+ "y.wearerinventory_id = wi.wearerinventory_id and wi.season_id is not null and not exists (select sw.season_id from seasonweek sw where "
				+ "sw.season_id = wi.season_id and sw.weeknumber = ?) and nvl(x.leaseweeks, 0) = 0 and x.status_id = ? and not " + freeExtraY + " and " + NOT_STOPPED
				+ " and not (x.customerowned = 'Y'))), "
				+ "sum((select count(*) " + ofGarment + "x.status_id = ? and z.enddatefullrent < ? and not " + freeExtraY + " and " + NOT_STOPPED + " and " + IN_SEASON
				+ " and not (x.customerowned = 'Y'))), "
				+ "sum((select count(*) " + ofGarment + "x.status_id = ? and z.enddatefullrent >= ? and not " + freeExtraY + " and " + NOT_STOPPED + " and " + IN_SEASON
				+ " and not (x.customerowned = 'Y') and i.chargeamortizeduniqueitems = 0 and x.residualvalueamount = 0)), "
				+ "sum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id and x.status_id = ?)), "
				+ "sum((select count(*) from uniqueitem x where x.uniqueitem_id = b.uniqueitem_id and x.leaseweeks is not null and x.status_id = ?)), "
				+ "sum((select count(*) " + ofGarment + renting + flagged + ")), "
				+ "sum((select count(*) " + ofGarment + renting + "not " + flagged + " and " + flagged + ")), "
				+ "sum((select count(*) " + ofGarment + "x.stay_id = ? and " + renting + "not " + flagged + " and not " + flagged + ")) "
				+ "from uniqueitem a, uniqueitemnonpool b, weareremployment c, distributionpoint d, department e, product f, productgroup g, customeractivities h, "
				+ "customer i, sizedefinition j, finishingmethod k, wearerinventory wi where wi.sizedefinition_id = j.sizedefinition_id and "
				+ "wi.finishingmethod_id = k.finishingmethod_id and a.uniqueitem_id = b.uniqueitem_id and b.weareremployment_id = c.weareremployment_id and "
				+ "c.distributionpoint_id = d.distributionpoint_id and d.department_id = e.department_id and wi.product_id = f.product_id and "
				+ "f.productgroup_id = g.productgroup_id and g.activity_id = h.activity_id and e.customer_id = h.customer_id and e.customer_id = i.customer_id and "
				+ "b.wearerinventory_id = wi.wearerinventory_id and h.processbusinessunit_id = ? and " + (checkInvoiceBU ? "h.invoicebusinessunit_id = ? and " : "")
				+ "h.processbusinessunit_id = a.businessunit_id and a.status_id in (?, ?) "
				+ "group by e.customer_id, " + (wearerLevel ? "c.weareremployment_id, " : "") + "d.distributionpoint_id, e.department_id, wi.product_id, "
				+ "wi.sizedefinition_id, wi.finishingmethod_id" + (wearerLevel ? ", wi.emblemtemplate_id" : "");
		List<Object> params = list(inCirculation, inCirculation, sqDate, year, week, inCirculation, sqDate, sqDate, week, inCirculation, sqDate, sqDate, sqDate,
				inCirculation, sqDate, sqDate, sqDate, sqDate, week, inCirculation, sqDate, sqDate, sqDate, sqDate, week, assigned, inCirculation,
				inCirculation, sqDate, sqDate, sqDate, sqDate, week, flagReplacement, sqDate,
				inCirculation, sqDate, sqDate, sqDate, sqDate, week, flagReplacement, sqDate, flagSubstitute, sqDate,
				stayDepositStock, inCirculation, sqDate, sqDate, sqDate, sqDate, week, flagReplacement, sqDate, flagSubstitute, sqDate, processBU);
		if (checkInvoiceBU)
			params.add(invoiceBU);
		params.add(inCirculation);
		params.add(assigned);
		for (long[] r : rows(sql, params, 2, 7))
		{
			Long wearerEmployment = wearerLevel ? r[2] : null;
			Item item = items.get(key(r[1], wearerEmployment, r[3], r[4], r[5]));
			boolean found = item != null;
			if (!found)
			{
				item = new Item();
				item.department = r[0];
				item.distributionPoint = r[1];
				item.wearerEmployment = wearerEmployment;
				item.product = r[3];
				item.size = r[4];
				item.finishingMethod = r[5];
				item.customer = r[6];
			}
			long emblem = r[7] < 0 ? -999 : r[7];
			long countUI = r[8], countCustomerOwned = r[9], countExtraGarment = r[10], countCustomerRentStop = r[11], countRentStop = r[12],
					countFreeSeason = r[13], countFullRent = r[14], countFullyAmortized = r[15], countAssigned = r[16], countLease = r[17],
					countReplacement = r[18], countSubstitute = r[19], countDepositStock = r[20];
			ProductList plpc = productList(item, sizeStar);
			boolean foundPLPC = plpc != null;
			if (plpc == null)
				plpc = new ProductList();
			else if (!wearerLevel)
				emblem = plpc.emblemTemplateID;
			if (!found)
				item.emblemTemplate = emblem == -999 ? null : emblem;
			if (plpc.active || inactivePLPC != 2)
				item.totalCircInv += countUI;
			item.qtyAssigned += countAssigned;
			item.cogCircInv = countCustomerOwned;
			item.qtyRentedOther += countLease;
			item.freeIssuedCircInv += countExtraGarment;
			long diff = countUI - countAssigned - countCustomerOwned - countLease - countExtraGarment - countFullyAmortized;
			if (countCustomerRentStop > 0)
			{
				item.qtyCustomerRentStop += diff;
				item.maxInv = 0;
			}
			else
			{
				item.qtyRentStop += countRentStop;
				if (plpc.seasonTypeID > 0 && plpc.seasonalRent != 0 && plpc.seasonalRent != 1)
					countFreeSeason = 0;
				else
					item.freeSeasonCircInv += countFreeSeason;
				item.qtyFullyAmortized += countFullyAmortized;
				item.qtyReplacement += countReplacement;
				if (!invoiceReplacements && plpc.billingMethod == 3 && plpc.inventoryBillingType == 2)
					item.maxInv = Math.max(item.maxInv - countReplacement, 0);
				if (invoiceReplacements)
					countReplacement = 0;
				item.qtySubstitute += countSubstitute;
				if (invoiceSubstitutes)
					countSubstitute = 0;
				diff = diff - countRentStop - countFreeSeason;
				if (foundPLPC && (plpc.billingMethod == 3 || (underUseMethod == 4 && plpc.billingMethod == 2)) && (plpc.active || inactivePLPC == 0))
				{
					diff -= countFullRent;
					item.beyondLifeTimeCirc = countFullRent;
					if (plpc.depositStockAllowed)
					{
						item.qtyRentedDepositStock = countDepositStock;
						item.qtyRentedPerPiece += diff - countReplacement - countSubstitute - countDepositStock;
						if (bm3MaxInvReduceDeposit == 1 && plpc.inventoryBillingType == 2)
							item.maxInv = Math.max(item.maxInv - countDepositStock, 0);
					}
					else
					{
						item.qtyRentedDepositStock = 0;
						item.qtyRentedPerPiece += diff - countReplacement - countSubstitute;
					}
					if (item.emblemTemplate != null)
						item.qtyRentEmblem += diff;
				}
				else if (plpc.active || inactivePLPC == 1)
				{
					item.beyondLifeTimeCirc = 0;
					item.qtyRentedOther += diff;
					if (item.emblemTemplate != null)
						item.qtyRentEmblem += diff;
				}
				if (item.qtyRentStop > 0)
					item.maxInv = 0;
			}
			if (plpc.billingMethod == 3 && plpc.percentageAfterDepreciation > 0)
				item.chargeAfterDepreciation = true;
			store(item);
		}
	}

	/**
	 * The pool garments at the customer's distribution points, not brought back within the weeks of the product list
	 * (billing method 3, inventory billing type 4), less the rent stops of their standard deliveries in the week.
	 */
	private void poolItems(long sizeStar, long inCirculation, long assigned, long stayAtCustomer) throws SQLException
	{
		String ofDelivery = "y.productlistperdistribpoint_id = plpdp.productlistperdistribpoint_id and plpdp.distributionpoint_id = dip.distributionpoint_id and "
				+ "y.productlistpercustomer_id = plpc.productlistpercustomer_id and plpdp.product_id = p.product_id";
		String weekStop = "exists (select tds.standarddeliveryline_id from temporarydeliverystop tds where tds.standarddeliveryline_id = y.standarddeliveryline_id and "
				+ "((tds.tempstoprentforweek = 'Y' and (? between tds.temporarystopstartweek and tds.temporarystopendweek) or "
				+ "(tds.temporarystopstartweek > tds.temporarystopendweek and ((? <= tds.temporarystopendweek and 0 < ?) or (tds.temporarystopstartweek <= ? and ? <= 53)))) or "
				+ "(tds.tempstoprentforyearweek = 'Y' and f_isinyearweeklifespan(tds.temporarystopstartyear, tds.tempstopstartweekforyear, ?, ?, "
				+ "tds.temporarystopendyear, tds.tempstopendweekforyear) = 1)))";
		String sql = "select count(distinct ui.uniqueitem_id), dt.department_id, dip.distributionpoint_id, p.product_id, sz.sizedefinition_id, ui.finishingmethod_id, "
				+ "dt.customer_id, sum(coalesce((select 1 from standarddeliveryline y, productlistperdistribpoint plpdp where " + ofDelivery + " and " + weekStop
				+ "), 0)) + sum(coalesce((select 1 * F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) / 7 from standarddeliveryline y, temporarydeliverystop tds, "
				+ "productlistperdistribpoint plpdp where " + ofDelivery + " and tds.standarddeliveryline_id = y.standarddeliveryline_id and tds.tempstoprentfordate = 'Y' and "
				+ "F_GetNoDaysOverlap(tds.startdate, tds.enddate, ?, ?) > 0 and not " + weekStop + "), 0)) "
				+ "from uniqueitem ui, product p, productgroup pg, distributionpoint dip, department dt, productlistpercustomer plpc, sizedefinition sz, "
				+ "customeractivities ca, customer c, finishingmethod fm where nvl(ui.substituteforproduct_id, ui.product_id) = p.product_id and "
				+ "sz.sizedefinition_id = nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) and fm.finishingmethod_id = ui.finishingmethod_id and "
				+ "dt.customer_id = c.customer_id and ui.businessunit_id = ? and "
				+ "ui.status_id in (?, ?) and ui.stay_id = ? and ui.poolitem = 1 and p.uniquepoolitem = 'Y' and p.productgroup_id = pg.productgroup_id and "
				+ "ui.distributionpoint_id = dip.distributionpoint_id and dip.department_id = dt.department_id and plpc.product_id = ui.product_id and "
				+ "(plpc.sizedefinition_id = nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) or plpc.sizedefinition_id = ?) and "
				+ "plpc.finishingmethod_id = ui.finishingmethod_id and plpc.customer_id = dt.customer_id and plpc.billingmethod = 3 and plpc.inventorybillingtype = 4 and "
				+ "plpc.chargerentnoreturnpoolafterwks > 0 and trunc(ui.lastoutscandate) < trunc(sysdate) - plpc.chargerentnoreturnpoolafterwks * 7 and "
				+ "ca.customer_id = dt.customer_id and ca.activity_id = pg.activity_id and ca.processbusinessunit_id = ? "
				+ (checkInvoiceBU ? "and ca.invoicebusinessunit_id = ? " : "") + "and plpc.dateactive < sysdate "
				+ "group by dt.customer_id, dt.department_id, dip.distributionpoint_id, p.product_id, sz.sizedefinition_id, ui.finishingmethod_id";
		Date firstDay = firstDayOfWeek();
		Date lastDay = new Date(firstDay.getTime() + 6L * 24 * 60 * 60 * 1000);
		List<Object> params = list(week, week, week, week, week, year, week, firstDay, lastDay, firstDay, lastDay, week, week, week, week, week, year, week,
				processBU, inCirculation, assigned, stayAtCustomer, sizeStar, processBU);
		if (checkInvoiceBU)
			params.add(invoiceBU);
		for (long[] r : rows(sql, params))
		{
			Item item = items.get(key(r[2], null, r[3], r[4], r[5]));
			if (item == null)
			{
				item = new Item();
				item.department = r[1];
				item.distributionPoint = r[2];
				item.product = r[3];
				item.size = r[4];
				item.finishingMethod = r[5];
				item.customer = r[6];
			}
			if (r[7] > 0)
				item.qtyRentStop = r[0];
			else
				item.qtyRentedPerPiecePool += r[0];
			store(item);
		}
	}

	/** The pool garments of the customer's dummy pool wearers not brought back within the weeks of the product list. */
	private void dummyPoolItems(long sizeStar, long inCirculation, long assigned, long stayAtCustomer) throws SQLException
	{
		String sql = "select count(distinct ui.uniqueitem_id), dt.department_id, dip.distributionpoint_id, we.weareremployment_id, p.product_id, sz.sizedefinition_id, "
				+ "ui.finishingmethod_id, dt.customer_id, sum((select count(t.temporarygarmentrentstop_id) from temporarygarmentrentstop t where t.customer_id = dt.customer_id and "
				+ "f_isinyearweeklifespan(startyear, startweek, ?, ?, endyear, endweek) = 1)) "
				+ "from uniqueitem ui, uniqueitemnonpool uinp, weareremployment we, wearer w, distributionpoint dip, department dt, product p, productgroup pg, "
				+ "customeractivities ca, customer c, sizedefinition sz, finishingmethod fm, productlistpercustomer plpc where ui.uniqueitem_id = uinp.uniqueitem_id and "
				+ "ui.businessunit_id = ? and dt.customer_id = c.customer_id and ui.finishingmethod_id = fm.finishingmethod_id and "
				+ "uinp.weareremployment_id = we.weareremployment_id and we.wearer_id = w.wearer_id and w.dummyforpool = 'Y' and "
				+ "we.distributionpoint_id = dip.distributionpoint_id and dip.department_id = dt.department_id and p.product_id = nvl(ui.substituteforproduct_id, ui.product_id) and "
				+ "p.productgroup_id = pg.productgroup_id and pg.activity_id = ca.activity_id and dt.customer_id = ca.customer_id and "
				+ "sz.sizedefinition_id = nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) and plpc.finishingmethod_id = ui.finishingmethod_id and "
				+ "(plpc.sizedefinition_id = nvl(ui.substituteforsizedefinition_id, ui.sizedefinition_id) or plpc.sizedefinition_id = ?) and "
				+ "plpc.product_id = ui.product_id and plpc.customer_id = dt.customer_id and plpc.billingmethod = 3 and plpc.inventorybillingtype = 4 and "
				+ "plpc.chargerentnoreturnpoolafterwks > 0 and ui.status_id in (?, ?) and ui.stay_id = ? and ca.processbusinessunit_id = ? and "
				+ (checkInvoiceBU ? "ca.invoicebusinessunit_id = ? and " : "") + "ui.lastoutscandate < sysdate - plpc.chargerentnoreturnpoolafterwks * 7 and "
				+ "ui.poolitem = 2 and p.uniquepoolitem = 'Y' and plpc.dateactive < sysdate "
				+ "group by dt.customer_id, dt.department_id, dip.distributionpoint_id, we.weareremployment_id, p.product_id, sz.sizedefinition_id, ui.finishingmethod_id";
		List<Object> params = list(year, week, processBU, sizeStar, inCirculation, assigned, stayAtCustomer, processBU);
		if (checkInvoiceBU)
			params.add(invoiceBU);
		for (long[] r : rows(sql, params))
		{
			Item item = items.get(key(r[2], null, r[4], r[5], r[6]));
			if (item == null)
			{
				item = new Item();
				item.department = r[1];
				item.distributionPoint = r[2];
				item.wearerEmployment = r[3];
				item.product = r[4];
				item.size = r[5];
				item.finishingMethod = r[6];
				item.customer = r[7];
			}
			if (r[8] > 0)
				item.qtyCustomerRentStop = r[0];
			else
				item.qtyRentedPerPiecePool += r[0];
			store(item);
		}
	}

	/** Adds the header's items to the circulation totals of the product lists active at the date (garments only). */
	private void productListTotals(long sizeStar) throws SQLException
	{
		String ofList = "sqi.statusquoheader_id = ? and sqi.customer_link_id = plpc.customer_id and sqi.product_link_id = plpc.product_id and "
				+ "sqi.finishingmethod_id = plpc.finishingmethod_id and (sqi.sizedefinition_link_id = plpc.sizedefinition_id or (plpc.sizedefinition_id = ? and "
				+ "not exists (select 1 from productlistpercustomer plpc2 where sqi.customer_link_id = plpc2.customer_id and sqi.product_link_id = plpc2.product_id and "
				+ "sqi.sizedefinition_link_id = plpc2.sizedefinition_id and sqi.finishingmethod_id = plpc2.finishingmethod_id and plpc2.dateactive <= ? and "
				+ "plpc2.dateinactive > ?)))";
		update("update productlistpercustomer plpc set plpc.totalincirculation = nvl(plpc.totalincirculation, 0) + (select nvl(sum(sqi.totalcircinv), 0) "
				+ "from sqitemincirculation sqi where " + ofList + "), plpc.totalincirculationcharged = nvl(plpc.totalincirculationcharged, 0) + "
				+ "(select nvl(sum(sqi.qtyrentedperpiece + sqi.qtyrentedother + sqi.qtyrenteddepositstock + decode(sqi.chargeafterdepreciation, 'Y', sqi.beyondlifetimecirc, 0)), 0) "
				+ "from sqitemincirculation sqi where " + ofList + ") where plpc.dateactive <= ? and plpc.dateinactive > ? and "
				+ "2 = (select p.typeofmerchandise from product p where plpc.product_id = p.product_id)",
				headerID, sizeStar, sqDate, sqDate, headerID, sizeStar, sqDate, sqDate, sqDate, sqDate);
	}

	/** The product list of the item's customer, product, size and finishing method, else of the star size; null when none. */
	private ProductList productList(Item item, long sizeStar) throws SQLException
	{
		String sql = "select x.billingmethod, (select a.seasontype_id from seasontype a where a.seasontype_id = x.seasontype_id and a.active = 'Y'), "
				+ "x.emblemtemplate_id, x.depositstockallowed, x.percentageafterdepreciation, x.dateinactive, x.inventorybillingtype, x.seasonalrent "
				+ "from productlistpercustomer x where x.customer_id = ? and x.product_id = ? and x.sizedefinition_id = ? and x.finishingmethod_id = ? and "
				+ "x.dateactive <= ? " + (inactivePLPC == 2 ? "and x.dateinactive >= ? " : "") + "order by x.dateinactive desc";
		for (long size : item.size == sizeStar ? new long[] { item.size } : new long[] { item.size, sizeStar })
		{
			try (PreparedStatement stmt = conn.prepareStatement(sql))
			{
				int i = 1;
				stmt.setLong(i++, item.customer);
				stmt.setLong(i++, item.product);
				stmt.setLong(i++, size);
				stmt.setLong(i++, item.finishingMethod);
				stmt.setDate(i++, sqDate);
				if (inactivePLPC == 2)
					stmt.setDate(i++, sqDate);
				try (ResultSet rs = stmt.executeQuery())
				{
					if (!rs.next())
						continue;
					ProductList plpc = new ProductList();
					plpc.billingMethod = rs.getInt(1);
					long seasonType = rs.getLong(2);
					plpc.seasonTypeID = rs.wasNull() ? -999 : seasonType;
					long emblem = rs.getLong(3);
					plpc.emblemTemplateID = rs.wasNull() ? -999 : emblem;
					plpc.depositStockAllowed = "Y".equals(rs.getString(4));
					plpc.percentageAfterDepreciation = rs.getInt(5);
					Date dateInactive = rs.getDate(6);
					plpc.active = dateInactive != null && dateInactive.toLocalDate().isAfter(java.time.LocalDate.now());
					plpc.inventoryBillingType = rs.getInt(7);
					plpc.seasonalRent = rs.getInt(8);
					return plpc;
				}
			}
		}
		return null;
	}

	/** Writes the item (new: inserted and kept for the later passes; else updated); negative rented quantities are 0. */
	private void store(Item item) throws SQLException
	{
		item.qtyRentedPerPiece = Math.max(item.qtyRentedPerPiece, 0);
		item.qtyRentedOther = Math.max(item.qtyRentedOther, 0);
		Object[] values = { item.customer, item.department, item.distributionPoint, item.wearerEmployment, item.product, item.size, item.finishingMethod,
				item.maxInv, item.totalCircInv, item.changesPerWeek, item.maxFreeInv, item.qtyRentedPerPiece, item.qtyRentedOther, item.freeIssuedCircInv,
				item.cogCircInv, item.freeSeasonCircInv, item.beyondLifeTimeCirc, item.qtyCustomerRentStop, item.qtyRentStop, item.emblemTemplate,
				item.qtyRentEmblem, item.qtyReplacement, item.qtyAssigned, item.qtyRentedDepositStock, item.qtySubstitute, item.chargeAfterDepreciation ? "Y" : "N",
				year * 100 + week, item.qtyRentedPerPiecePool, item.qtyFullyAmortized, sysUserID, new Timestamp(System.currentTimeMillis()) };
		String columns = "CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, "
				+ "FINISHINGMETHOD_ID, MAXINV, TOTALCIRCINV, CHANGESPERWEEK, MAXFREEINV, QTYRENTEDPERPIECE, QTYRENTEDOTHER, FREEISSUEDCIRCINV, COGCIRCINV, "
				+ "FREESEASONCIRCINV, BEYONDLIFETIMECIRC, QTYCUSTOMERRENTSTOP, QTYRENTSTOP, EMBLEMTEMPLATE_ID, QTYRENTEMBLEM, QTYREPLACEMENT, QTYASSIGNED, "
				+ "QTYRENTEDDEPOSITSTOCK, QTYSUBSTITUTE, CHARGEAFTERDEPRECIATION, YEARWEEK, QTYRENTEDPERPIECEPOOL, QTYFULLYAMORTIZED, SYSTEMUSER_ID, TIMESTAMP";
		List<Object> params = list(values);
		if (item.id < 0)
		{
			item.id = ((Number) first("select SEQ_SQITEMINCIRCULATION.nextval from dual")).longValue();
			params.add(0, item.id);
			params.add(1, headerID);
			update("insert into SQITEMINCIRCULATION (SQITEMINCIRCULATION_ID, STATUSQUOHEADER_ID, " + columns + ", VARIATIONMAXINV, VARIATIONTOTALCIRCINV, "
					+ "VARIATIONCHANGESPERWEEK, VARIATIONMAXFREEINV, VARIATIONRENTEDPERPIECE, VARIATIONRENTEDOTHER, VARIATIONFREEISSUEDCIRCINV, VARIATIONCOGCIRCINV, "
					+ "VARIATIONFREESEASONCIRCINV, VARIATIONBEYONDLIFETIMECIRC, VARIATIONQTYCUSTOMERRENTSTOP, VARIATIONQTYRENTSTOP, VARIATIONQTYRENTEMBLEM, "
					+ "VARIATIONQTYREPLACEMENT, VARIATIONQTYASSIGNED, VARIATIONRENTEDDEPOSITSTOCK, VARIATIONQTYSUBSTITUTE, VARIATIONRENTEDPERPIECEPOOL, "
					+ "QTYRENTEDRETURNRENT, VARIATIONQTYRENTEDRETURNRENT, QTYRENTEDMINRENT, VARIATIONQTYRENTEDMINRENT, VARIATIONQTYFULLYAMORTIZED) values ("
					+ "?, ?" + ", ?".repeat(values.length) + ", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)", params.toArray());
			items.putIfAbsent(key(item.distributionPoint, item.wearerEmployment, item.product, item.size, item.finishingMethod), item);
		}
		else
		{
			params.add(item.id);
			update("update SQITEMINCIRCULATION set " + columns.replace(",", " = ?,") + " = ? where SQITEMINCIRCULATION_ID = ?", params.toArray());
		}
	}

	/** The first day of the status quo's week, as the server's process 1 takes it. */
	private Date firstDayOfWeek()
	{
		Calendar cal = new GregorianCalendar();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(4);
		cal.clear();
		int absDay = Calendar.getInstance().getFirstDayOfWeek();
		cal.setWeekDate(year, week, absDay == 7 ? Calendar.SUNDAY : absDay + 1);
		return new Date(cal.getTimeInMillis());
	}

	private static String key(long distributionPoint, Long wearerEmployment, long product, long size, long finishingMethod)
	{
		return distributionPoint + "/" + (wearerEmployment == null ? 0 : wearerEmployment) + "/" + product + "/" + size + "/" + finishingMethod;
	}

	private int setting(String name) throws SQLException
	{
		Object value = first("select VALUE from SYSTEMSETTING where NAME = ? and (PLANT_ID = ? or PLANT_ID is null) order by PLANT_ID nulls last", name, plantID);
		try
		{
			return value == null ? -1 : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private long id(String sql, Object... params) throws SQLException
	{
		Number id = (Number) first(sql, params);
		return id == null ? -1 : id.longValue();
	}

	private static List<Object> list(Object... values)
	{
		List<Object> list = new ArrayList<>();
		for (Object value : values)
			list.add(value);
		return list;
	}

	/** The rows of the query as numbers: null is 0, in the nullable columns (ID columns, from 0) -1. */
	private List<long[]> rows(String sql, List<Object> params, int... nullableColumns) throws SQLException
	{
		List<long[]> rows = new ArrayList<>();
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			try (ResultSet rs = stmt.executeQuery())
			{
				int columns = rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					long[] row = new long[columns];
					for (int i = 0; i < columns; i++)
					{
						row[i] = (long) rs.getDouble(i + 1);
						if (rs.wasNull())
							for (int nullable : nullableColumns)
								if (nullable == i)
									row[i] = -1;
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private Object first(String sql, Object... params) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	private int update(String sql, Object... params) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
	}
}
