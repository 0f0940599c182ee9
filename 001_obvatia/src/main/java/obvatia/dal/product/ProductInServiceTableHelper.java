/*
 * Builds table rows of the product lines customers have in service. One joined query reads each
 * line with its product, localized description, size and finishing method into
 * ProductListPerCustomer objects. A second pass, run after the result set is closed, adds today's
 * prices and the fixed rent quantity through PDProductListPerCustomer, each when its constructor
 * flag asks for it. Each line then goes through tableRowHelper.mapObjectToRow. The flags are fixed
 * at construction, so one instance always loads the same extras.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Loads the products in service of customers (their product lines, PRODUCTLISTPERCUSTOMER) that
 * meet the selection criteria, as the rows of ProductsInServiceTableRowHelper: with the prices
 * valid today when prices are loaded, with the fixed rent quantity in circulation as the items in
 * circulation when the rental quantity is loaded, with the on site inventory when it is recorded.
 */
public class ProductInServiceTableHelper extends MethodObject {

	/**
	 * The product description is joined in the session language, which is bound as parameter 1, so
	 * selection criteria variables start at 2. Size and finishing method are outer joins, so their
	 * columns may be null.
	 */
	private static final String SQL_SELECT = "select PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.CUSTOMER_ID,"
			+ " P.PRODUCT_ID, P.CODE, PD.DESCRIPTION, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE,"
			+ " PRODUCTLISTPERCUSTOMER.BILLINGMETHOD, PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION, PRODUCTLISTPERCUSTOMER.ONSITEINVENTORYCOUNT,"
			+ " PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG"
			+ " from PRODUCTLISTPERCUSTOMER"
			+ " join PRODUCT P on P.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID"
			+ " left outer join PRODUCT_DESC PD on PD.PRODUCT_ID = P.PRODUCT_ID and PD.LANGUAGE_ID = ?"
			+ " left outer join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID"
			+ " left outer join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID";

	/**
	 * Rows come sorted by product code, then size code, then finishing method code.
	 */
	private static final String SQL_ORDER = " order by P.CODE, SD.CODE, FM.CODE";

	private final ProductsInServiceTableRowHelper tableRowHelper;
	private final boolean loadPrices;
	private final boolean loadRentalQuantity;
	/**
	 * Only when this is set does the ONSITEINVENTORYCOUNT column reach the line.
	 */
	private final boolean recordOnSite;

	private PDProductListPerCustomer pdProductListPerCustomer;

	public ProductInServiceTableHelper(ProductsInServiceTableRowHelper tableRowHelper, boolean loadPrices, boolean loadRentalQuantity,
			boolean recordOnSite) {
		super();
		this.tableRowHelper = tableRowHelper;
		this.loadPrices = loadPrices;
		this.loadRentalQuantity = loadRentalQuantity;
		this.recordOnSite = recordOnSite;
	}

	/**
	 * The rows of the product lines that meet the criteria (their fields are columns of
	 * PRODUCTLISTPERCUSTOMER and the joined tables).
	 */
	public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList rows = new ArrayList();
		ArrayList<ProductListPerCustomer> plpcs = new ArrayList<ProductListPerCustomer>();
		long languageID = AppServer.getCurrentSession().getCurrentLanguage().getID();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = pdProductListPerCustomer.getSQLWhere(sc);
			// Criteria conditions come from the product-line delegate, so their fields are
			// PRODUCTLISTPERCUSTOMER columns.
			stmt = trans.getConnection().prepareStatement(SQL_SELECT + (where == null ? "" : " where " + where) + SQL_ORDER);
			stmt.setLong(1, languageID);
			pdProductListPerCustomer.doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(idx++));
				plpc.setCustomer(new Customer(rs.getLong(idx++)));
				Product product = new Product(rs.getLong(idx++));
				product.setCode(rs.getString(idx++));
				product.addDescription(new DescriptionObject(' ', AppServer.getCurrentSession().getCurrentLanguage(), rs.getString(idx++)));
				plpc.setProduct(product);
				long sizeID = rs.getLong(idx++);
				// The size code is read only when the size ID is not null, but the index still
				// moves past it afterwards. For example, size ID is at column 6, its code at 7,
				// and the finishing method ID at 8 either way.
				if (!rs.wasNull()) {
					SizeDefinition size = new SizeDefinition(sizeID);
					size.setCode(rs.getString(idx));
					plpc.setSizeDefinition(size);
				}
				idx++;
				long fmID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					FinishingMethod fm = new FinishingMethod(fmID);
					fm.setCode(rs.getString(idx));
					plpc.setFinishingMethod(fm);
				}
				idx++;
				plpc.setBillingMethod(rs.getInt(idx++));
				plpc.setTotalInCirculation(rs.getInt(idx++));
				// The column is always read, so that the index keeps advancing, but it is kept
				// only when recordOnSite is set.
				int onSite = rs.getInt(idx++);
				if (recordOnSite)
					plpc.setOnSiteInventory(onSite);
				plpc.setChargeWashesOnlyForCOG(rs.getInt(idx++));
				plpcs.add(plpc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Prices and rent quantities are taken as of today, and once the result set is closed, so
		// these further queries don't run while it is being read.
		Date today = new Date(System.currentTimeMillis());
		for (ProductListPerCustomer plpc : plpcs) {
			if (loadPrices)
				pdProductListPerCustomer.getAllPricesForPlpc(trans, plpc, today, 0);
			// The fixed rent quantity overwrites TOTALINCIRCULATION read from the row. A missing
			// size or finishing method is passed as -1.
			if (loadRentalQuantity)
				plpc.setTotalInCirculation(pdProductListPerCustomer.getFixedRentQuantity(trans, today, plpc.getCustomer().getID(), plpc.getProduct().getID(),
						plpc.getSizeDefinition() == null ? -1L : plpc.getSizeDefinition().getID(),
						plpc.getFinishingMethod() == null ? -1L : plpc.getFinishingMethod().getID(), true));
			rows.add(tableRowHelper.mapObjectToRow(plpc));
		}
		return rows;
	}
}
