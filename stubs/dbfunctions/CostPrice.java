package dbfunctions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stands in for the database function F_COSTPRICE of the Oracle schema, for the H2 stand-in
 * (db/01-core-schema.sql registers it with CREATE ALIAS).
 *
 * f_costprice(businessUnitID, priceType, productID, sizeDefinitionID, sizeStarID, finishingMethodID, date):
 * the cost price of the product in the size with the finishing method, from the cost price list
 * of the kind priceType (1: merchandise, 2: processing) that the plant of the business unit uses
 * on the date. A detail of the size itself goes before one of the star size (sizeStarID), one of
 * the finishing method before one for every finishing method (none given). -1 when there is no
 * such price (the status quo logs a negative price as missing and stores 0).
 */
public class CostPrice
{
	public static double costPrice(Connection conn, Long businessUnitID, Integer priceType, Long productID, Long sizeDefinitionID, Long sizeStarID,
			Long finishingMethodID, Date date) throws SQLException
	{
		if (businessUnitID == null || priceType == null || productID == null || date == null)
			return -1;
		try (PreparedStatement stmt = conn.prepareStatement(
				"select D.PRICE from COSTPRICELISTDETAIL D "
						+ "join COSTPRICELISTPERPLANT CPP on CPP.COSTPRICELIST_ID = D.COSTPRICELIST_ID "
						+ "join BUSINESSUNIT B on B.PLANT_ID = CPP.PLANT_ID "
						+ "where B.BUSINESSUNIT_ID = ? and CPP.PRICETYPE = ? and ? between CPP.STARTDATE and CPP.ENDDATE "
						+ "and D.PRODUCT_ID = ? and (D.SIZEDEFINITION_ID = ? or D.SIZEDEFINITION_ID = ?) "
						+ "and (D.FINISHINGMETHOD_ID = ? or D.FINISHINGMETHOD_ID is null) "
						+ "order by case when D.SIZEDEFINITION_ID = ? then 0 else 1 end, case when D.FINISHINGMETHOD_ID is null then 1 else 0 end"))
		{
			stmt.setLong(1, businessUnitID);
			stmt.setInt(2, priceType);
			stmt.setDate(3, date);
			stmt.setLong(4, productID);
			stmt.setObject(5, sizeDefinitionID);
			stmt.setObject(6, sizeStarID);
			stmt.setObject(7, finishingMethodID);
			stmt.setObject(8, sizeDefinitionID);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (!rs.next())
					return -1;
				double price = rs.getDouble(1);
				return rs.wasNull() ? -1 : price;
			}
		}
	}
}
