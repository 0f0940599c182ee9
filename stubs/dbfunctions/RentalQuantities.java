package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database functions F_GET_RQA, F_GET_RQA_PLPD, F_GET_RQA_FORRELLOANBILLING,
 * F_GET_RQA_FORRELLOANBILL_PLPD, F_GET_OSIA and F_GET_OSIA_PLPD of the Oracle schema, for the H2
 * stand-in (db/zz-functions.sql registers them with CREATE ALIAS).
 *
 * The rental quantity of a distribution point's product line (plpd) on a date is the sum of its
 * rental quantity adjustments up to the date, its on-site inventory the sum of its on-site
 * inventory adjustments up to the date (as PDRentalQuantityAdjustment and PDStandardDeliveryLine
 * sum them). The _forRelLoanBill(ing) forms (module RELATEDLOANBILLING) date an adjustment made by
 * a delivery variation by the variation's delivery date. The forms without _plpd take a customer's
 * product line (plpc) and add up the lines of the customer's distribution points for the same
 * product, size and finishing method.
 * f_get_rqa_plpd(plpd, date, firstDelivery): firstDelivery 1 sums the quantities of the first
 * delivery (QUANTITYFIRSTDELIVERY) instead.
 */
public class RentalQuantities
{
	private static final String PLPD_OF_PLPC = "select PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID from PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, "
			+ "DEPARTMENT DEP, PRODUCTLISTPERCUSTOMER PLPC where PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
			+ "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID "
			+ "and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID "
			+ "and PLPC.PRODUCTLISTPERCUSTOMER_ID = ?";

	private static final String RQA_DATE = "RQA.ADJUSTMENTDATE <= ?";

	private static final String RQA_DATE_RELLOAN = "decode(nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE, "
			+ "(select DV.DELIVERYDATE from DELIVERYVARIATIONS DV where DV.DELIVERYVARIATIONS_ID = RQA.DELIVERYVARIATIONS_ID)) <= ?";

	private static int sum(Connection conn, String sql, Long id, Date date) throws SQLException
	{
		if (id == null || date == null)
			return 0;
		try (PreparedStatement stmt = conn.prepareStatement(sql))
		{
			stmt.setLong(1, id);
			stmt.setDate(2, date);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	public static int getRqa(Connection conn, Long plpcID, Date date) throws SQLException
	{
		return sum(conn, "select nvl(sum(RQA.QUANTITY), 0) from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID in (" + PLPD_OF_PLPC
				+ ") and " + RQA_DATE, plpcID, date);
	}

	public static int getRqaForRelLoanBilling(Connection conn, Long plpcID, Date date) throws SQLException
	{
		return sum(conn, "select nvl(sum(RQA.QUANTITY), 0) from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID in (" + PLPD_OF_PLPC
				+ ") and " + RQA_DATE_RELLOAN, plpcID, date);
	}

	public static int getRqaPlpd(Connection conn, Long plpdID, Date date, Integer firstDelivery) throws SQLException
	{
		String column = (firstDelivery != null && firstDelivery == 1) ? "RQA.QUANTITYFIRSTDELIVERY" : "RQA.QUANTITY";
		return sum(conn, "select nvl(sum(" + column + "), 0) from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and " + RQA_DATE,
				plpdID, date);
	}

	public static int getRqaForRelLoanBillPlpd(Connection conn, Long plpdID, Date date) throws SQLException
	{
		return sum(conn, "select nvl(sum(RQA.QUANTITY), 0) from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? and "
				+ RQA_DATE_RELLOAN, plpdID, date);
	}

	public static int getOsia(Connection conn, Long plpcID, Date date) throws SQLException
	{
		return sum(conn, "select nvl(sum(OSIA.QUANTITY), 0) from ONSITEINVENTORYADJUSTMENT OSIA where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID in ("
				+ PLPD_OF_PLPC + ") and OSIA.INVENTORYDATE <= ?", plpcID, date);
	}

	public static int getOsiaPlpd(Connection conn, Long plpdID, Date date) throws SQLException
	{
		return sum(conn, "select nvl(sum(OSIA.QUANTITY), 0) from ONSITEINVENTORYADJUSTMENT OSIA where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and OSIA.INVENTORYDATE <= ?", plpdID, date);
	}
}
