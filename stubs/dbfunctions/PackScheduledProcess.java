package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the procedure ADDORDVTOEXISTINGPN of the database package PACK_SCHEDULEDPROCESS of the
 * Oracle schema (plant process 122, PDPlantProcess.processAddORDVToExistingPN), for the H2 stand-in
 * (db/zz-functions.sql registers it with CREATE ALIAS in the schema PACK_SCHEDULEDPROCESS).
 *
 * addOrDvToExistingPN(plantID): the delivery variations left to be added to an existing packing note
 * (ADDTOEXISTINGPN 'Y', not processed: the OR pack scans, stock counts and garment dispensers leave them so, and
 * the packing note generation skips them) of the customers whose product is processed in a business unit of the
 * plant are added the way the client's "add to existing packing note" adds the variations chosen
 * (DeliveryMgr.addDeliveryVariationsToExistingPackingNote with PackingNoteGenerator.addToDeliveryNote):
 * without an active standard delivery line of the product at the distribution point (while it has any), or
 * without a finalized packing note (PN 10) of the point for the variation's delivery date from a business unit
 * that the processing unit delivers to (ORDELIVERBUSINESSUNIT), the variation loses its flag. Otherwise the
 * note's line of the product, size and finishing method gets the amount to be delivered and as variation, and as
 * rent update when the variation updates the rent quantity (else the line takes its adjustment reason); a
 * variation of no line makes a new line of at least the customer's minimum (billing method 2: the minimum
 * quantity, else the minimum turnaround percentage of the rent quantity), in whole bundles where the department
 * delivers standard pack amounts; a pack's contents missing on the line are added. The variation is then
 * processed on that note, as a row of its own (the client merges it into a processed variation of the same key,
 * which this stand-in does not). A negative variation of no line stays as it is (the client's add refuses it). The
 * note is looked up as without the licence module INTERNALCALC (no internal processing unit).
 */
public class PackScheduledProcess
{
	public static void addOrDvToExistingPN(Connection conn, Long plantID) throws SQLException
	{
		long finalized = selectLong(conn, "select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10'");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Object[]> variations = new ArrayList<Object[]>();
		try (PreparedStatement stmt = conn.prepareStatement("select DV.DELIVERYVARIATIONS_ID, DV.DISTRIBUTIONPOINT_ID, DV.PRODUCT_ID, DV.SIZEDEFINITION_ID, "
				+ "DV.FINISHINGMETHOD_ID, DV.DELIVERYDATE, DV.AMOUNT, DV.UPDATERENTQTY, DV.ADJUSTMENTREASON_ID, D.CUSTOMER_ID, "
				+ "(select min(CA.PROCESSBUSINESSUNIT_ID) from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG, PRODUCT P where CA.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "and CA.ACTIVITY_ID = PG.ACTIVITY_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID and P.PRODUCT_ID = DV.PRODUCT_ID), D.STANDARDPACKAMOUNT, DV.SYSTEMUSER_ID "
				+ "from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D where DV.ADDTOEXISTINGPN = 'Y' and nvl(DV.PROCESSED, 'N') = 'N' "
				+ "and DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID order by DV.DELIVERYVARIATIONS_ID"))
		{
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					Object[] row = new Object[13];
					for (int i = 0; i < row.length; i++)
						row[i] = i == 5 ? rs.getDate(i + 1) : rs.getObject(i + 1);
					variations.add(row);
				}
			}
		}
		for (Object[] dv : variations)
		{
			long dvID = number(dv[0]), dipID = number(dv[1]), productID = number(dv[2]), sizeID = number(dv[3]), finishingID = number(dv[4]);
			Date deliveryDate = (Date) dv[5];
			int amount = (int) number(dv[6]);
			long customerID = number(dv[9]), processingBU = number(dv[10]);
			if (dv[10] == null || selectLong(conn, "select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?", processingBU) != plantID)
				continue;
			// the client's check (PDStandardDeliveryLine.checkActiveSDLForPNGeneration)
			long[] lines = selectLongs(conn, "select nvl(sum(case when SDL.DATEINACTIVE >= ? then 1 else 0 end), 0), count(SDL.STANDARDDELIVERYLINE_ID) "
					+ "from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ "where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and PLPD.DISTRIBUTIONPOINT_ID = ? "
					+ "and PLPD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? "
					+ "and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ?", 2, deliveryDate, dipID, customerID, productID, sizeID, finishingID);
			// the client's look-up of the note (PDDeliveryVariations.getPNForAddToExisting)
			long pnID = selectLong(conn, "select PN.PACKINGNOTE_ID from PACKINGNOTE PN, ORDELIVERBUSINESSUNIT ORBU where PN.PROCESSBUSINESSUNIT_ID = ORBU.DELIVERTOBUSINESSUNIT_ID "
					+ "and PN.PROCESSBUSINESSUNIT_ID = ? and PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PN.STATUS_ID = ? "
					+ "and PN.PLANTDEPARTMENT_ID = nvl(ORBU.ORPLANTDEPARTMENT_ID, PN.PLANTDEPARTMENT_ID) order by PN.PACKINGNOTE_ID", processingBU, dipID, deliveryDate, finalized);
			if ((lines[0] == 0 && lines[1] > 0) || pnID <= 0)
			{
				update(conn, "update DELIVERYVARIATIONS set ADDTOEXISTINGPN = 'N', TIMESTAMP = ? where DELIVERYVARIATIONS_ID = ?", now, dvID);
				continue;
			}
			long lineID = selectLong(conn, "select PACKINGNOTELINE_ID from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
					+ "and FINISHINGMETHOD_ID = ? order by PACKINGNOTELINE_ID", pnID, productID, sizeID, finishingID);
			int contentExtra = amount;
			if (lineID > 0)
			{
				if ("Y".equals(dv[7]))
					update(conn, "update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = nvl(TOBEDELIVEREDAMOUNT, 0) + ?, VARIATIONAMOUNT = nvl(VARIATIONAMOUNT, 0) + ?, "
							+ "UPDATERENTQTY = nvl(UPDATERENTQTY, 0) + ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?", amount, amount, amount, now, lineID);
				else
					update(conn, "update PACKINGNOTELINE set TOBEDELIVEREDAMOUNT = nvl(TOBEDELIVEREDAMOUNT, 0) + ?, VARIATIONAMOUNT = nvl(VARIATIONAMOUNT, 0) + ?, "
							+ "ADJUSTMENTREASON_ID = ?, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?", amount, amount, dv[8], now, lineID);
			}
			else
			{
				if (amount < 0)
					continue;
				amount = Math.max(amount, minimumQuantity(conn, customerID, productID, sizeID, finishingID, deliveryDate));
				long[] settings = packingSettings(conn, plantID, dipID, customerID, productID, sizeID, finishingID, deliveryDate);
				if (settings[1] > 1 && "Y".equals(dv[11]))
					amount = (int) (((amount + settings[1] - 1) / settings[1]) * settings[1]);
				lineID = selectLong(conn, "select SEQ_PACKINGNOTELINE.NEXTVAL from DUAL");
				update(conn, "insert into PACKINGNOTELINE (PACKINGNOTELINE_ID, PACKINGNOTE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PACKINGSEQUENCE, BUNDLEQTY, "
						+ "STANDARDAMOUNT, DELIVEREDAMOUNT, TOBEDELIVEREDAMOUNT, VARIATIONAMOUNT, UPDATERENTQTY, SYSTEMUSER_ID, TIMESTAMP, CREATIONTIMESTAMP, CREATIONSYSTEMUSER_ID) "
						+ "values (?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ?, 0, ?, ?, ?, ?)", lineID, pnID, productID, sizeID, finishingID, settings[0], settings[1], amount, amount,
						dv[12], now, now, dv[12]);
				contentExtra = 0;
			}
			// a pack's contents (PDPackContents.getAggregateContent) missing on the line
			try (PreparedStatement stmt = conn.prepareStatement("select PC.PRODUCT_ID, PC.SIZEDEFINITION_ID, PC.FINISHINGMETHOD_ID, sum(PC.AMOUNT) from PACKCONTENTS PC "
					+ "where PC.PACK_ID = ? and PC.DATEACTIVE <= ? and PC.DATEINACTIVE > ? and not exists (select 1 from PACKINGNOTELINECONTENT C where C.PACKINGNOTELINE_ID = ? "
					+ "and C.PRODUCT_ID = PC.PRODUCT_ID and C.SIZEDEFINITION_ID = PC.SIZEDEFINITION_ID and C.FINISHINGMETHOD_ID = PC.FINISHINGMETHOD_ID) "
					+ "group by PC.PRODUCT_ID, PC.SIZEDEFINITION_ID, PC.FINISHINGMETHOD_ID"))
			{
				bind(stmt, productID, deliveryDate, deliveryDate, lineID);
				List<long[]> contents = new ArrayList<long[]>();
				try (ResultSet rs = stmt.executeQuery())
				{
					while (rs.next())
						contents.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) });
				}
				for (long[] c : contents)
					update(conn, "insert into PACKINGNOTELINECONTENT (PACKINGNOTELINE_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) "
							+ "values (?, ?, ?, ?, ?, ?, ?)", lineID, c[0], c[1], c[2], c[3] + contentExtra, dv[12], now);
			}
			update(conn, "update DELIVERYVARIATIONS set PACKINGNOTE_ID = ?, PROCESSED = 'Y', TIMESTAMP = ? where DELIVERYVARIATIONS_ID = ?", pnID, now, dvID);
		}
	}

	/**
	 * The least a new line delivers of a product the customer rents by minimum (billing method 2): its minimum
	 * quantity, else its minimum turnaround percentage of the rent quantity on the date, rounded up.
	 */
	private static int minimumQuantity(Connection conn, long customerID, long productID, long sizeID, long finishingID, Date date) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement("select nvl(MINIMUMQUANTITY, 0), nvl(MINIMUMTURNAROUND, 0) from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? "
				+ "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE >= ? and BILLINGMETHOD = 2"))
		{
			bind(stmt, customerID, productID, sizeID, finishingID, date, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return 0;
				if (rs.getInt(1) > 0)
					return rs.getInt(1);
				long rent = selectLong(conn, "select nvl(sum(R.QUANTITY), 0) from RENTALQTYADJUSTMENT R, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DIP, DEPARTMENT D "
						+ "where R.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID and PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
						+ "and DIP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? "
						+ "and PLPD.FINISHINGMETHOD_ID = ? and R.ADJUSTMENTDATE <= ?", customerID, productID, sizeID, finishingID, date);
				return (int) Math.ceil(rs.getDouble(2) * rent / 100.0 - 1e-9);
			}
		}
	}

	/**
	 * The packing sequence and bundle quantity of a new line (PDPackingNoteLine.getProductPlantSettings): one
	 * piece for a customer that uses no bundles, else the customer's bundle size, the plant's packing amount of
	 * the size, the size's packing amount above one, or the product's.
	 */
	private static long[] packingSettings(Connection conn, long plantID, long dipID, long customerID, long productID, long sizeID, long finishingID, Date date)
			throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement("select coalesce((select S.PACKINGSEQUENCE from PLANTPRODUCTSETTINGS S where S.PLANT_ID = ? "
				+ "and S.PRODUCT_ID = P.PRODUCT_ID), P.PACKINGSEQUENCE), (select C.USESBUNDLES from CUSTOMER C where C.CUSTOMER_ID = ?), "
				+ "(select max(L.CUSTOMBUNDLESIZE) from PRODUCTLISTPERCUSTOMER L where L.CUSTOMER_ID = ? and L.PRODUCT_ID = P.PRODUCT_ID and L.SIZEDEFINITION_ID = ? "
				+ "and L.FINISHINGMETHOD_ID = ? and L.DATEACTIVE <= ? and L.DATEINACTIVE >= ?), "
				+ "coalesce((select S.PACKINGAMOUNT from PLANTPRODUCTSIZESETTINGS S where S.PLANT_ID = ? and S.PRODUCT_ID = P.PRODUCT_ID and S.SIZEDEFINITION_ID = ?), -1), "
				+ "(select S.PACKINGAMOUNT from PRODUCTSIZE S where S.PRODUCT_ID = P.PRODUCT_ID and S.SIZEDEFINITION_ID = ?), P.PACKINGAMOUNT "
				+ "from PRODUCT P where P.PRODUCT_ID = ?"))
		{
			bind(stmt, plantID, customerID, customerID, sizeID, finishingID, date, date, plantID, sizeID, sizeID, productID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return new long[] { 0, 1 };
				long bundle;
				if ("N".equals(rs.getString(2)))
					bundle = 1;
				else if (rs.getLong(3) > 0)
					bundle = rs.getLong(3);
				else if (rs.getLong(4) >= 0)
					bundle = rs.getLong(4);
				else if (rs.getLong(5) > 1)
					bundle = rs.getLong(5);
				else
					bundle = rs.getLong(6);
				return new long[] { rs.getLong(1), bundle };
			}
		}
	}

	private static long number(Object value)
	{
		return value == null ? 0 : ((Number) value).longValue();
	}

	private static void bind(PreparedStatement stmt, Object... values) throws SQLException
	{
		for (int i = 0; i < values.length; i++)
			stmt.setObject(i + 1, values[i]);
	}

	private static void update(Connection conn, String sql, Object... values) throws SQLException
	{
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			bind(stmt, values);
			stmt.executeUpdate();
		}
	}

	/** The first column of the first row; 0 without one. */
	private static long selectLong(Connection conn, String sql, Object... values) throws SQLException
	{
		return selectLongs(conn, sql, 1, values)[0];
	}

	/** The first columns of the first row. */
	private static long[] selectLongs(Connection conn, String sql, int count, Object... values) throws SQLException
	{
		long[] result = new long[count];
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			bind(stmt, values);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
					for (int i = 0; i < count; i++)
						result[i] = rs.getLong(i + 1);
			}
		}
		return result;
	}
}
