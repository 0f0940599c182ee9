/*
 * Builds the product list for a search field. Fixed filter arguments become " and …" conditions,
 * each with its values in a parameter list, and the conditions built from the selection criteria
 * follow them. The session's language is bound first for the description join, then the parameter
 * list in order, then the criteria variables, which matches the placeholders from left to right.
 * Each row becomes a Product with code, one description, product group, type of merchandise, soil
 * count method and pack type.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Loads the products for the table of the product search field: code, description in the
 * language of the session, product group, type of merchandise and soil count method of the
 * products that meet the criteria (fields are columns of PRODUCT) and the filters.
 */
public class ProductTablePDHelper extends MethodObject {

	/**
	 * The description outer join needs the language ID as the first placeholder. PACKTYPE is the
	 * column that the productType argument filters.
	 */
	private static final String SQL_SELECT = "select PRODUCT.PRODUCT_ID, PRODUCT.CODE, PD.DESCRIPTION, PRODUCT.PRODUCTGROUP_ID,"
			+ " PRODUCT.TYPEOFMERCHANDISE, PRODUCT.SOILCOUNTMETHOD, PRODUCT.PACKTYPE"
			+ " from PRODUCT left outer join PRODUCT_DESC PD on PD.PRODUCT_ID = PRODUCT.PRODUCT_ID and PD.LANGUAGE_ID = ?";

	private PDProduct pdProduct;

	public ProductTablePDHelper() {
		super();
	}

	/**
	 * The products that meet the criteria, of the product group (> 0) and pack type (>= 0), with one
	 * of the allowed types of merchandise and soil count methods (when given); with a customer
	 * (> 0) those on its product lines (all products with alsoNotExisting), with a processing or an
	 * invoicing business unit (> 0) those on product lines of customers of that business unit.
	 * Ordered by code (orderByCondition 0) or description (1).
	 */
	public ArrayList dynamicGetCollectionForSearchField(Transaction trans, SelectionCriteria sc, long processedBUID, long customerID,
			long invoicedBUID, long productGroupID, int productType, int orderByCondition, ArrayList allowedTypesOfMerchandize,
			ArrayList allowedSoilMethods, boolean alsoNotExisting) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		StringBuilder where = new StringBuilder();
		// Every condition starts with " and " and adds its value to params in the same order, so
		// placeholders and values stay paired.
		if (productGroupID > 0) {
			where.append(" and PRODUCT.PRODUCTGROUP_ID = ?");
			params.add(Long.valueOf(productGroupID));
		}
		if (productType >= 0) {
			where.append(" and PRODUCT.PACKTYPE = ?");
			params.add(Integer.valueOf(productType));
		}
		appendIn(where, params, "PRODUCT.TYPEOFMERCHANDISE", allowedTypesOfMerchandize);
		appendIn(where, params, "PRODUCT.SOILCOUNTMETHOD", allowedSoilMethods);
		// With alsoNotExisting, the customer is ignored and all products remain, not only those on
		// the customer's product lines.
		if (customerID > 0 && !alsoNotExisting) {
			where.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID and PLPC.CUSTOMER_ID = ?)");
			params.add(Long.valueOf(customerID));
		}
		if (processedBUID > 0) {
			where.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID"
					+ " and C.CUSTOMER_ID = PLPC.CUSTOMER_ID and C.DEFAULTBUSINESSUNIT_ID = ?)");
			params.add(Long.valueOf(processedBUID));
		}
		if (invoicedBUID > 0) {
			where.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID"
					+ " and C.CUSTOMER_ID = PLPC.CUSTOMER_ID and C.DEFAULTINVOICEBUSINESSUNIT_ID = ?)");
			params.add(Long.valueOf(invoicedBUID));
		}
		// the conditions of the criteria come last, their values are bound last
		String scWhere = pdProduct.getSQLWhere(sc);
		if (scWhere != null)
			where.append(" and ").append(scWhere);
		// substring(5) drops the leading " and " of the first condition. Any orderByCondition
		// other than 1 sorts by code.
		String sql = SQL_SELECT + (where.length() > 0 ? " where " + where.substring(5) : "")
				+ (orderByCondition == 1 ? " order by PD.DESCRIPTION, PRODUCT.CODE" : " order by PRODUCT.CODE");

		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, AppServer.getCurrentSession().getCurrentLanguage().getID());
			for (Object param : params)
				stmt.setObject(idx++, param);
			// Criteria variables continue at the index after the fixed values; for example, a
			// product group and two merchandise types take 2 to 4, so criteria start at 5.
			if (scWhere != null)
				pdProduct.doBindVariables(idx, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				Product product = new Product(rs.getLong(col++));
				product.setCode(rs.getString(col++));
				product.addDescription(new DescriptionObject(' ', AppServer.getCurrentSession().getCurrentLanguage(), rs.getString(col++)));
				long groupID = rs.getLong(col++);
				// A null product group gives a null reference; the int columns that follow read
				// null as 0.
				product.setProductGroup(rs.wasNull() ? null : new ProductGroup(groupID));
				product.setTypeOfMerchandise(rs.getInt(col++));
				product.setSoilCountMethod(rs.getInt(col++));
				product.setPackType(rs.getInt(col++));
				result.add(product);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** " and column in (?, ...)" for the values of the list, when it holds any. */
	private static void appendIn(StringBuilder where, ArrayList<Object> params, String column, ArrayList values) {
		// A null or empty list adds no condition, so it filters nothing rather than everything.
		if (values == null || values.isEmpty())
			return;
		where.append(" and ").append(column).append(" in (");
		// For example, values [1, 3] give " and PRODUCT.TYPEOFMERCHANDISE in (?, ?)" and add 1 and
		// 3 to params.
		for (int i = 0; i < values.size(); i++) {
			where.append(i == 0 ? "?" : ", ?");
			params.add(values.get(i));
		}
		where.append(")");
	}
}
