package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database functions F_GETCUSTCOSTSPECCODE and F_GETCUSTCOSTSPECDESC of the
 * Oracle schema, for the H2 stand-in (db/zz-functions.sql registers them with CREATE ALIAS).
 *
 * f_getcustcostspeccode(productID, sizeDefinitionID, finishingMethodID, date, weighingCategoryID,
 * customerID, type) and f_getcustcostspecdesc(same): the code (description) of the customer cost
 * specification that the customer's line carries (PDCustomer counts the same two places): type 2
 * the product list line of the product, size and finishing method active on the date (a line of
 * the star size "*" stands for every size, a line of the size itself goes first), type 3 the
 * customer's weighing category line active on the date. null when the line carries none.
 */
public class CostSpecifications
{
	public static String getCustCostSpecCode(Connection conn, Long productID, Long sizeDefinitionID, Long finishingMethodID, Date date,
			Long weighingCategoryID, Long customerID, Integer type) throws SQLException
	{
		return find(conn, "CCS.CODE", productID, sizeDefinitionID, finishingMethodID, date, weighingCategoryID, customerID, type);
	}

	public static String getCustCostSpecDesc(Connection conn, Long productID, Long sizeDefinitionID, Long finishingMethodID, Date date,
			Long weighingCategoryID, Long customerID, Integer type) throws SQLException
	{
		return find(conn, "CCS.DESCRIPTION", productID, sizeDefinitionID, finishingMethodID, date, weighingCategoryID, customerID, type);
	}

	private static String find(Connection conn, String column, Long productID, Long sizeDefinitionID, Long finishingMethodID, Date date,
			Long weighingCategoryID, Long customerID, Integer type) throws SQLException
	{
		if (customerID == null || date == null || type == null)
			return null;
		if (type == 2)
		{
			if (productID == null || sizeDefinitionID == null || finishingMethodID == null)
				return null;
			try (PreparedStatement stmt = conn.prepareStatement("select " + column + " from PRODUCTLISTPERCUSTOMER PLPC "
					+ "join CUSTOMERCOSTSPECIFICATION CCS on CCS.CUSTOMERCOSTSPECIFICATION_ID = PLPC.CUSTOMERCOSTSPECIFICATION_ID "
					+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID "
					+ "where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.FINISHINGMETHOD_ID = ? "
					+ "and (PLPC.SIZEDEFINITION_ID = ? or SD.CODE = '*') and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? "
					+ "order by case when PLPC.SIZEDEFINITION_ID = ? then 0 else 1 end"))
			{
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
				stmt.setLong(3, finishingMethodID);
				stmt.setLong(4, sizeDefinitionID);
				stmt.setDate(5, date);
				stmt.setDate(6, date);
				stmt.setLong(7, sizeDefinitionID);
				return first(stmt);
			}
		}
		if (type == 3)
		{
			if (weighingCategoryID == null)
				return null;
			try (PreparedStatement stmt = conn.prepareStatement("select " + column + " from WEIGHINGCATEGPERCUSTOMER WCPC "
					+ "join CUSTOMERCOSTSPECIFICATION CCS on CCS.CUSTOMERCOSTSPECIFICATION_ID = WCPC.CUSTOMERCOSTSPECIFICATION_ID "
					+ "where WCPC.CUSTOMER_ID = ? and WCPC.WEIGHINGCATEGORY_ID = ? and WCPC.DATEACTIVE <= ? and WCPC.DATEINACTIVE > ?"))
			{
				stmt.setLong(1, customerID);
				stmt.setLong(2, weighingCategoryID);
				stmt.setDate(3, date);
				stmt.setDate(4, date);
				return first(stmt);
			}
		}
		return null;
	}

	private static String first(PreparedStatement stmt) throws SQLException
	{
		try (ResultSet rs = stmt.executeQuery())
		{
			return rs.next() ? rs.getString(1) : null;
		}
	}
}
