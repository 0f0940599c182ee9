/*
 * Persists supplier products in the AGGSUPPLIERPRODUCT table and answers the lookups built on
 * them. It uses SQL templates that the constructor hands to the PersistenceDelegate base, plus
 * hand-built queries. Inserts and updates both go through createOrStore, and the after-create and
 * after-store hooks then save the product's ordering terms, price terms and sizes through their
 * own delegates; loadDetails reads those related objects back. The listing methods pull special
 * fields out of the caller's SelectionCriteria, let the inherited getSQLWhere render what remains,
 * and bind their own parameters after those conditions. The largest query resolves, for one
 * laundry product size, each linked supplier size with its current ordering and price terms, then
 * fills one DTO per row by loading every referenced object.
 */
package obvatia.dal.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.ProdSizeAggSupplProdSize;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierModel;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this as a repository bean; it implements IPDAggSupplierProduct on top of the
 * generic PersistenceDelegate for AggSupplierProduct.
 */
@Repository
public class PDAggSupplierProduct extends PersistenceDelegate<AggSupplierProduct> implements IPDAggSupplierProduct {
	
	/**
	 * Delegates for the supplier, its model, the two term tables, product sizes and currency, used
	 * by loadDetails, the after-write hooks and the product-size lookup.
	 */
	private IPDSupplier pdSupplier;

	private IPDSupplierModel pdSupplierModel;
	
	private IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
	
	private IPDAggSupplierPriceTerms pdAggSupplierPricingTerms;
	
	private IPDAggSupplierProductSize pdAggSupplierProductSize;
	
	private IPDCurrency pdCurrency;
	
	/**
	 * Used only by getAllAggSupplierProductsForProductSize, like the size definition and
	 * self-typed delegates below.
	 */
	private PDProdSizeAggSupplProdSize pdProdSizeAggSupplProdSize;
	
	private PDAggSupplierProduct pdAggSupplierProduct;
	
	private PDSizeDefinition pdSizeDefinition;
	

	/**
	 * Sets the SQL templates the base class holds for create, load, store, remove and row locking.
	 */
	public PDAggSupplierProduct(){
		
		// Column list shared by CREATE and LOAD. On insert its order is the bind order in
		// createOrStore, and it is the read order in loadInfo. The trailing space keeps TIMESTAMP
		// apart from the FROM that LOAD appends.
		TABLE_FIELDS = "AGGSUPPLIERPRODUCT_ID, " +
				"SUPPLIER_ID, " +
				"CODE, " +
				"DESCRIPTION, " +
				"REMARK, " +
				"DATEACTIVE, " +
				"DATEINACTIVE, " +
				"ORDERTERMSLEVEL, " +
				"PRICETERMSLEVEL, " +
				"SUPPLIERMODEL_ID, " +
				"SIZETYPE_ID, " +
				"PREWASH, " +
				"CODEUNIQUELY, " +
				"ALLOWSUPPLIERMODIFICATIONS, " +
				"SYSTEMUSER_ID, " +
				"TIMESTAMP ";
		
		// 16 placeholders, one per column in TABLE_FIELDS; createOrStore binds the new ID first
		// and then the other fifteen.
		CREATE = "INSERT INTO AGGSUPPLIERPRODUCT (" +
				TABLE_FIELDS +
				") VALUES (" +
				getParams(16)+")";
				
		LOAD = "SELECT "+ TABLE_FIELDS +
		"FROM AGGSUPPLIERPRODUCT "+
		"WHERE AGGSUPPLIERPRODUCT_ID = ? ";
		
		// The fifteen SET columns come first and the ID comes last, which is why createOrStore
		// binds the ID at position 16 on update.
		STORE = "UPDATE AGGSUPPLIERPRODUCT " +
				"SET SUPPLIER_ID = ?, " +
				"CODE = ?, " +
				"DESCRIPTION = ?, " +
				"REMARK = ?, " +
				"DATEACTIVE = ?, " +
				"DATEINACTIVE = ?, " +
				"ORDERTERMSLEVEL = ?," +
				"PRICETERMSLEVEL = ?, " +
				"SUPPLIERMODEL_ID = ?, " +
				"SIZETYPE_ID = ?, " +
				"PREWASH = ?, " +
				"CODEUNIQUELY = ?, " +
				"ALLOWSUPPLIERMODIFICATIONS = ?, " +
				"SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"WHERE AGGSUPPLIERPRODUCT_ID  = ? ";
		
		REMOVE = "DELETE FROM AGGSUPPLIERPRODUCT WHERE AGGSUPPLIERPRODUCT_ID = ? ";
		
		// Locks the row with FOR UPDATE and returns the last writer and write time, the two audit
		// columns that createOrStore stamps on every write.
		LOCK_AND_GET_UPD_INFO = "SELECT SYSTEMUSER_ID, TIMESTAMP "+
		"FROM AGGSUPPLIERPRODUCT "+
		"WHERE AGGSUPPLIERPRODUCT_ID = ? FOR UPDATE ";
		
		// Pairs visible-column indices 4 and 5 with their SQL columns, matching
		// getDBColumnNameByIndex and the columns[4] and columns[5] checks in dynamicGetCollection.
		additionalColumnsByRowNum = new Object[][] {{Integer.valueOf(4), "ASP.SYSTEMUSER_ID"},
														 {Integer.valueOf(5), "ASP.TIMESTAMP"}
														};
	}
	

	/**
	 * Lists supplier products joined with their supplier, filtered by the caller's criteria and,
	 * optionally, by a laundry product and size.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		ArrayList<AggSupplierProduct> al = null;
		
		try {
			
			SelectionCriteria.ConditionObject co = null;
			
			// LAUNDRYPRODUCT and LAUNDRYPRODUCTSIZE are taken out of the criteria before
			// getSQLWhere runs, so they are neither rendered in the generic WHERE nor counted by
			// getNoConditions; -1 means not given. Removing them changes the caller's
			// SelectionCriteria object.
			long laundryProductID = -1;
			co = sc.getConditionForField("LAUNDRYPRODUCT");		
			if (sc != null && co != null) {			
				laundryProductID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			long laundryProductSizeID = -1;
			co = sc.getConditionForField("LAUNDRYPRODUCTSIZE");		
			if (sc != null && co != null) {			
				laundryProductSizeID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			// The join with SUPPLIER adds supplier number and name, giving 18 columns in all; the
			// loop below reads them back in exactly this order.
			sqlStatement = "SELECT "+
								   "ASP.AGGSUPPLIERPRODUCT_ID, "+
								   "ASP.SUPPLIER_ID, "+
								   "S.SUPPLIERNUMBER, "+
								   "S.NAME, "+
								   "ASP.CODE, "+
								   "ASP.DESCRIPTION, "+
								   "ASP.REMARK, "+
								   "ASP.DATEACTIVE, "+
								   "ASP.DATEINACTIVE, "+
								   "ASP.ORDERTERMSLEVEL, "+
								   "+ASP.PRICETERMSLEVEL, "+
								   "ASP.SUPPLIERMODEL_ID, "+
								   "ASP.SIZETYPE_ID, "+
								   "ASP.PREWASH, "+
								   "ASP.CODEUNIQUELY, "+
								   "ASP.ALLOWSUPPLIERMODIFICATIONS, "+
								   "ASP.SYSTEMUSER_ID, "+
								   "ASP.TIMESTAMP "+
							"FROM AGGSUPPLIERPRODUCT ASP, "+
								 "SUPPLIER S "+
							"WHERE ASP.SUPPLIER_ID = S.SUPPLIER_ID";
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null){
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);	
			}
			
			// The EXISTS keeps a product once if any of its sizes links to the laundry product
			// (and to the size, when given), so a product with several matching sizes still
			// appears once. The size filter only takes effect together with a product filter.
			if (laundryProductID > 0) {
				sqlStatement = sqlStatement.concat(" AND EXISTS " +
													 " (SELECT 1 "+
													  " FROM AGGSUPPLIERPRODUCTSIZE AGGSPS, PRODSIZEAGGSUPPLPRODSIZE PS " +
												     " WHERE AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID = PS.AGGSUPPLIERPRODUCTSIZE_ID " +
													 " AND PS.PRODUCT_ID = ? "+
													 (laundryProductSizeID > 0?"AND PS.SIZEDEFINITION_ID = ? ":"")+
													 " AND AGGSPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID)");
			}
			
			stmt = con.prepareStatement(sqlStatement);
			// doBindVariables receives index by value, so the position after the generic
			// conditions is computed here from getNoConditions. The laundry IDs follow in the
			// order their placeholders were appended. Example: with 2 generic conditions, the
			// product goes to 3 and the size to 4.
			index = 1;
			if (sqlWhere != null){
				doBindVariables(index, stmt, sc);
			}
			index = index + sc.getNoConditions();
			if (laundryProductID > 0) {
				stmt.setLong(index++, laundryProductID);
				if (laundryProductSizeID > 0) {
					stmt.setLong(index++, laundryProductSizeID);
				}
			}
			
			//execute
			rs = stmt.executeQuery();
			al = new ArrayList<>();
			AggSupplierProduct supplierProduct;
			while(rs.next()) {
				long id = 0;
				index = 1;
				supplierProduct = new AggSupplierProduct(rs.getLong(index++));
				
				supplierProduct.setSupplier(new Supplier(rs.getLong(index++)));
				supplierProduct.getSupplier().setSupplierNumber(rs.getInt(index++));
				supplierProduct.getSupplier().setName(rs.getString(index++));
				supplierProduct.setCode(rs.getString(index++));
				supplierProduct.setDescription(rs.getString(index++));
				supplierProduct.setRemark(rs.getString(index++));
				supplierProduct.setDateActive(rs.getDate(index++));
				supplierProduct.setDateInactive(rs.getDate(index++));
				supplierProduct.setOrderTermsLevel(rs.getInt(index++));
				supplierProduct.setPriceTermsLevel(rs.getInt(index++));
				// getLong returns 0 for NULL, so wasNull decides whether a supplier model is
				// attached; for NULL the setter is not called at all.
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					supplierProduct.setSupplierModel(new SupplierModel(id));
				}
				supplierProduct.setSizeType(new SizeType(rs.getLong(index++)));
				supplierProduct.setPreWash(rs.getInt(index++));
				supplierProduct.setCodeUniquely(rs.getInt(index++));
				supplierProduct.setAllowSupplierModifications(rs.getInt(index++));
				supplierProduct.setSystemUserID(rs.getLong(index++));
				supplierProduct.setTimestamp(rs.getTimestamp(index++));
				
				al.add(supplierProduct);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// If the handler returns instead of throwing, al is still null when the failure came
		// before the list was created.
		return al;
	}
	
	
	/**
	 * Builds the grid query for supplier products. It selects the fixed ID, code, description and
	 * date columns plus any visible audit columns, applies filters taken from the criteria, and
	 * fills each row's supplier and supplier model with one extra query each.
	 */
	@Override
	public ArrayList<AggSupplierProduct> dynamicGetCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AggSupplierProduct> al = null;
		
		AppServer.getCurrentSession().getCurrentLanguage().getID();
		
		try {
			
			// The body starts with WHERE 1 = 1 so every later condition can be appended with a
			// leading AND. prepareDynamicSql receives only this FROM/WHERE part and the fixed
			// columns.
			String sqlStatement = " FROM AGGSUPPLIERPRODUCT ASP "+
					 " WHERE 1 = 1 ";
			SelectionCriteria.ConditionObject co = null;
			
			// Each special field is moved out of the criteria, as in getCollection, so the generic
			// WHERE and getNoConditions cover only the rest. If both SUPPLIER and
			// filterForSupplier are present, filterForSupplier wins because it is read second.
			long supplierID = -1;
			co = sc.getConditionForField("SUPPLIER");		
			if (sc != null && co != null) {			
				supplierID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			co = sc.getConditionForField("filterForSupplier");		
			if (sc != null && co != null) {			
				supplierID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			long smID = -1;
			co = sc.getConditionForField("SUPPLIERMODEL");		
			if (sc != null && co != null) {			
				smID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			long aggSupplierProductID = -1;
			co = sc.getConditionForField("AGGSUPPLIERPRODUCT");		
			if (sc != null && co != null) {			
				aggSupplierProductID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			long laundryProductID = -1;
			co = sc.getConditionForField("LAUNDRYPRODUCT");		
			if (sc != null && co != null) {			
				laundryProductID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			long laundryProductSizeID = -1;
			co = sc.getConditionForField("LAUNDRYPRODUCTSIZE");		
			if (sc != null && co != null) {			
				laundryProductSizeID = ((Long)co.value).longValue();
				sc.removeCondition(co);			
			}
			
			// onlyactive carries a Boolean rather than a Long, and is also removed once read.
			boolean onlyActive = false;
			co = sc.getConditionForField("onlyactive");		
			if (co != null) {			
				onlyActive = ((Boolean)co.value).booleanValue();
				sc.removeCondition(co);			
			}
			
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null){
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);	
			}
			
			if (supplierID > 0) {
				sqlStatement = sqlStatement.concat(" AND ASP.SUPPLIER_ID = ? ");	
			}
			
			if (smID >= 0) {
				sqlStatement = sqlStatement.concat(" AND ASP.SUPPLIERMODEL_ID = ? ");
			}
			
			if (aggSupplierProductID > 0) {
				sqlStatement = sqlStatement.concat(" AND ASP.AGGSUPPLIERPRODUCT_ID = ? ");
			}
			
			if (laundryProductID > 0) {
				sqlStatement = sqlStatement.concat(" AND EXISTS " +
													 " (SELECT 1 "+
													  " FROM AGGSUPPLIERPRODUCTSIZE AGGSPS, PRODSIZEAGGSUPPLPRODSIZE PS " +
												     " WHERE AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID = PS.AGGSUPPLIERPRODUCTSIZE_ID " +
													 " AND PS.PRODUCT_ID = ? "+
													 (laundryProductSizeID > 0?"AND PS.SIZEDEFINITION_ID = ? ":"")+
													 " AND AGGSPS.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID)");
			}
			
			// Both placeholders receive the current time below, so a row passes when DATEACTIVE <=
			// now <= DATEINACTIVE.
			if (onlyActive) {
				sqlStatement = sqlStatement.concat(" AND ASP.DATEACTIVE <= ? AND ASP.DATEINACTIVE >= ?");
			}
			
			//the fixed columns are here indexed from 1
			//the visible columns are indexed from 0
			//take care when using the indexes of the columns
			
			//number of visible columns to display
			int nrCols = 10;
			// columns is indexed from 0 like getDBColumnNameByIndex; only entries 4 and 5 change
			// what is read per row.
			boolean[] columns = getVisibleColumns(sc, nrCols);
			getOrdereredColumns(sc, nrCols);
			getVisibleAdditionalColumns(sc);
			
			String fixedColumns = "ASP.AGGSUPPLIERPRODUCT_ID, ASP.CODE, ASP.DESCRIPTION, ASP.DATEACTIVE, ASP.DATEINACTIVE ";
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "ASP.AGGSUPPLIERPRODUCT_ID", this);
			
			stmt = con.prepareStatement(sqlToExecute);
			// Binding follows the order the conditions were appended: generic conditions,
			// supplier, supplier model, product ID, laundry product, laundry size, then the two
			// active-date bounds. Any change to the appends above must be mirrored here.
			int index = 1;
			
			if (sqlWhere != null){
				doBindVariables(index, stmt, sc);
			}
			index = index + sc.getNoConditions();
			
			if (supplierID > 0){
				stmt.setLong(index++, supplierID);
			}
			if (smID > 0) {
				stmt.setLong(index++, smID);
			}
			if (aggSupplierProductID > 0){
				stmt.setLong(index++, aggSupplierProductID);
			}
			if (laundryProductID > 0) {
				stmt.setLong(index++, laundryProductID);
			}
			if (laundryProductID > 0 && laundryProductSizeID > 0) {
				stmt.setLong(index++, laundryProductSizeID);
			}
			if (onlyActive) {
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			}
			
			doBindRowLoadVariables(stmt, sc);
			
			//execute
			rs = stmt.executeQuery();
			al = new ArrayList<>();
			
			while(rs.next()) {	
				
				long id = 0;
				index = 1;
				// The five fixed columns always come first. SYSTEMUSER_ID and TIMESTAMP follow
				// only when visible and are read in index order, so the generated select must list
				// them in that order.
				AggSupplierProduct supplierProduct = new AggSupplierProduct(rs.getLong(index++));
				
				supplierProduct.setCode(rs.getString(index++));
				supplierProduct.setDescription(rs.getString(index++));
				supplierProduct.setDateActive(rs.getDate(index++));
				supplierProduct.setDateInactive(rs.getDate(index++));
				
				if(columns[4]){
					supplierProduct.setSystemUserID(rs.getLong(index++));	
				} 
				if(columns[5]){
					supplierProduct.setTimestamp(rs.getTimestamp(index++));	
				} 
				
				// Each row issues two more queries, one for the supplier and one for the supplier
				// model, both keyed on the product ID; either result may be null.
				supplierProduct.setSupplier(getSupplierInfo(trans, supplierProduct.getID()));
				supplierProduct.setSupplierModel(getSupplierModelInfo(trans, supplierProduct.getID()));
				
				
				al.add(supplierProduct);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Maps a 0-based visible-column index to its SQL column; any index outside 0 to 5 gives an
	 * empty string.
	 */
	public String getDBColumnNameByIndex(int index) {
		switch (index) {
			case 0:
				return "ASP.CODE";
			case 1:
				return "ASP.DESCRIPTION";	
			case 2:
				return "ASP.DATEACTIVE";
			case 3:
				return "ASP.DATEINACTIVE";
			case 4:
				return "ASP.SYSTEMUSER_ID";
			case 5:
				return "ASP.TIMESTAMP";
			}
		return "";
	}
	
	/**
	 * Maps criteria property names to SQL columns. An unknown name throws
	 * IllegalArgumentException, and onlyactive maps to an empty string. The laundry entries name
	 * the PSAS alias, which only the purchase-order-line query in this class declares. The
	 * filterFor names share a column with their plain counterparts.
	 */
	public String getDBColumnByProperty(String property) {
		if(property.equals("PRODUCTCODE")){
			return "ASP.CODE";
		}
		else if(property.equals("PRODUCTDESCRIPTION")){
			return "ASP.DESCRIPTION";
		}
		else if(property.equals("PREWASH")){
			return "ASP.PREWASH";
		}
		else if(property.equals("CODEUNIQUELY")){
			return "ASP.CODEUNIQUELY";
		}
		else if(property.equals("DATEACTIVE")){
			return "ASP.DATEACTIVE";
		}
		else if(property.equals("DATEINACTIVE")){
			return "ASP.DATEINACTIVE";
		}
		else if (property.equals("SUPPLIERMODEL") || property.equals("filterForSupplierModel")){
			return "ASP.SUPPLIERMODEL_ID";
		}
		else if (property.equals("SUPPLIER") || property.equals("filterForSupplier")) {
			return "ASP.SUPPLIER_ID";
		}
		else if (property.equals("LAUNDRYPRODUCT")) {
			return "PSAS.PRODUCT_ID";
		}
		else if (property.equals("LAUNDRYPRODUCTSIZE")) {
			return "PSAS.SIZEDEFINITION_ID";
		}
		else if (property.equals("onlyactive")){
			return "";
		}
		else {
			throw new IllegalArgumentException("Wrong property : "+ property);
		}
	}
	
	/**
	 * Fills obj from one row of the given statement, which must select TABLE_FIELDS keyed on the
	 * ID, as LOAD does; its only parameter is the object's own ID.
	 */
	@Override
	@SuppressWarnings("all")
	public void loadInfo(Connection conn, PreparedStatement stmt, AggSupplierProduct obj) throws Exception{
		AggSupplierProduct supplierProduct = obj;
		
		ResultSet rs = null;
		int index = 1;
		try {
			stmt.setLong(1, supplierProduct.getID());
			
			rs = stmt.executeQuery();
			
			// Reads the 16 columns in TABLE_FIELDS order; the supplier model is set only when
			// SUPPLIERMODEL_ID is not NULL.
			if (rs.next()) {
				supplierProduct.setID(rs.getLong(index++));
				supplierProduct.setSupplier(new Supplier(rs.getLong(index++)));
				supplierProduct.setCode(rs.getString(index++));
				supplierProduct.setDescription(rs.getString(index++));
				supplierProduct.setRemark(rs.getString(index++));
				supplierProduct.setDateActive(rs.getDate(index++));
				supplierProduct.setDateInactive(rs.getDate(index++));
				supplierProduct.setOrderTermsLevel(rs.getInt(index++));
				supplierProduct.setPriceTermsLevel(rs.getInt(index++));
				
				long id = rs.getLong(index++);
				if (!rs.wasNull()){
					supplierProduct.setSupplierModel(new SupplierModel(id));
				}
				
				supplierProduct.setSizeType(new SizeType(rs.getLong(index++)));
				supplierProduct.setPreWash(rs.getInt(index++));
				supplierProduct.setCodeUniquely(rs.getInt(index++));
				supplierProduct.setAllowSupplierModifications(rs.getInt(index++));
				supplierProduct.setSystemUserID(rs.getLong(index++));
				supplierProduct.setTimestamp(rs.getTimestamp(index++));	
			} else {
				// No row means the ID does not exist. The SQLException carries NO_DATA_FOUND as
				// its vendor code, with an empty reason and state.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			// Only the result set is closed here; the statement is left to the caller.
			if (rs != null) rs.close();
		}
	}
	
	/**
	 * Loads the related objects of a product already read by loadInfo: supplier, the supplier's
	 * currency, the optional supplier model, ordering terms, price terms and sizes.
	 */
	@Override
	public void loadDetails(Transaction trans, AggSupplierProduct obj) throws ServerArchipelException{
		AggSupplierProduct supplierProduct = obj;
		
		//load supplier info
		Supplier supplier = supplierProduct.getSupplier();
		// The supplier must be set, as loadInfo does; the currency is taken from the supplier
		// after this load.
		pdSupplier.loadInfo(trans, supplier);
		
		//load currency
		pdCurrency.loadInfo(trans, supplierProduct.getSupplier().getCurrency());
		
		//load info for supplier model
		SupplierModel model = supplierProduct.getSupplierModel();
		if (model != null) {
			pdSupplierModel.loadInfo(trans, model);
		}
		
		//load ordering terms
		SelectionCriteria scOT = new SelectionCriteria();
		scOT.addCondition("AGGSUPPLIERPRODUCT", 1, Long.valueOf(supplierProduct.getID()), 9);
		supplierProduct.setAllSupplierOrderingTerms(pdAggSupplierOrderingTerms.getCollection(scOT));
		
		//load pricing terms
		SelectionCriteria scPT = new SelectionCriteria();
		scPT.addCondition("AGGSUPPLIERPRODUCT", 1, Long.valueOf(supplierProduct.getID()), 9);
		supplierProduct.setAllSupplierPricingTerms(pdAggSupplierPricingTerms.getCollection(scPT));
		
		//load product sizes
		ArrayList<AggSupplierProductSize> sizes = pdAggSupplierProductSize.loadAll(trans, supplierProduct.getID());
		supplierProduct.setAllSupplierProductSizes(sizes);
		
	}
	
	/**
	 * Inserts a new row through createOrStore and returns the ID allocated there.
	 */
	@Override
	@SuppressWarnings("all")
	public long create(Connection conn, PreparedStatement stmt, AggSupplierProduct po, long sysUserID) throws Exception{
		return createOrStore(conn, stmt, po, sysUserID, true);
	}

	/**
	 * Updates the row through createOrStore; the returned 0 is discarded.
	 */
	@Override
	@SuppressWarnings("all")
	public void store(Connection conn, PreparedStatement stmt, AggSupplierProduct po, long sysUserID) throws Exception{
		createOrStore(conn, stmt, po, sysUserID, false);
	}
	
	/**
	 * Binds the 15 data columns shared by CREATE and STORE. On insert a fresh ID from
	 * getTableNextID goes first; on update the existing ID goes last, matching each statement's
	 * placeholder layout. Supplier and size type must be set, since their IDs are read without a
	 * null check.
	 */
	@SuppressWarnings("all")
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		AggSupplierProduct supplierProduct = (AggSupplierProduct)po;
		
		int index = 1;	
		
		if (createOperation) {
			id = getTableNextID(conn, "AGGSUPPLIERPRODUCT");
			stmt.setLong(index++, id);
			
			// The new ID is written to the object before executing, so the after-create hook can
			// pass it on for the sizes.
			po.setID(id);
		}
		
			
		stmt.setLong(index++, supplierProduct.getSupplier().getID());
		stmt.setString(index++, supplierProduct.getCode());
		stmt.setString(index++, supplierProduct.getDescription());
		stmt.setString(index++, supplierProduct.getRemark());
		stmt.setDate(index++, supplierProduct.getDateActive());
		
		java.sql.Date inactiveDate = supplierProduct.getDateInactive();
		// A missing inactive date is stored as ABSUtil.getABSMaxDate(), so an open-ended product
		// still passes the DATEINACTIVE >= ? and > ? tests used by the queries here; a NULL would
		// fail those comparisons.
		stmt.setDate(index++, (inactiveDate!=null?inactiveDate:ABSUtil.getABSMaxDate()));
		
		stmt.setInt(index++, supplierProduct.getOrderTermsLevel());
		stmt.setInt(index++, supplierProduct.getPriceTermsLevel());
		if (supplierProduct.getSupplierModel() != null){
			stmt.setLong(index++, supplierProduct.getSupplierModel().getID());
		} else {
			// A missing supplier model is stored as SQL NULL, which the readers detect with
			// wasNull.
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, supplierProduct.getSizeType().getID());
		stmt.setInt(index++, supplierProduct.getPreWash());
		stmt.setInt(index++, supplierProduct.getCodeUniquely());
		stmt.setInt(index++, supplierProduct.getAllowSupplierModifications());
		// Audit columns: the acting user comes from the caller and the time is now, overwritten on
		// every create and store.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp (System.currentTimeMillis()));
		
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		
		int rows = stmt.executeUpdate();
		
		// An update that touched no row means the ID is gone; an insert does not check the count.
		if (!createOperation) {
			if (rows == 0) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}

		// Returns the new ID on insert and 0 on update.
		return id;
	}
	
	/**
	 * Runs after the product row is inserted, so child rows can refer to it. Saves ordering terms,
	 * pricing terms and sizes in that order, passing -1 as the parent for the two term lists and
	 * the product ID for the sizes.
	 */
	@Override protected void actionsAfterCreatePO(Transaction trans, AggSupplierProduct obj)  throws ServerArchipelException {
		//insert ordering terms
		AggSupplierProduct supplierProduct = obj;
		
		ArrayList<AggSupplierOrderingTerms> supplierOrderingTerms = supplierProduct.getAllSupplierOrderingTerms();
		pdAggSupplierOrderingTerms.storeAll(trans, -1, supplierOrderingTerms);
		
		//insert pricing terms
		ArrayList<AggSupplierPriceTerms> supplierPricingTerms = supplierProduct.getAllSupplierPricingTerms();
		pdAggSupplierPricingTerms.storeAll(trans, -1, supplierPricingTerms);
		
		//insert supplier product sizes
		ArrayList<AggSupplierProductSize> supplierProductSizes = supplierProduct.getAllSupplierProductSizes();
		pdAggSupplierProductSize.storeAll(trans, supplierProduct.getID(), supplierProductSizes);
	}
	
	/**
	 * After an update, saves the same three child lists in the same order, passing the product ID
	 * to each storeAll.
	 */
	@Override protected void actionsAfterStorePO(Transaction trans, AggSupplierProduct obj)  throws ServerArchipelException{
		//insert/modify/delete ordering terms
		AggSupplierProduct supplierProduct = obj;
		
		ArrayList<AggSupplierOrderingTerms> supplierOrderingTerms = supplierProduct.getAllSupplierOrderingTerms();
		pdAggSupplierOrderingTerms.storeAll(trans, supplierProduct.getID(), supplierOrderingTerms);
		
		//insert/modify/delete pricing terms
		ArrayList<AggSupplierPriceTerms> supplierPricingTerms = supplierProduct.getAllSupplierPricingTerms();
		pdAggSupplierPricingTerms.storeAll(trans, supplierProduct.getID(), supplierPricingTerms);
		
		//insert/modify/delete supplier product sizes
		ArrayList<AggSupplierProductSize> supplierProductSizes = supplierProduct.getAllSupplierProductSizes();
		pdAggSupplierProductSize.storeAll(trans, supplierProduct.getID(), supplierProductSizes);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see obvatia.dal.product.IPDAggSupplierProduct#existSupplierProductsForSupplierModel(obvatia.dal.Transaction, long)
	 * Method that return true if there are supplier products related to a supplier model
	 */
	@Override
	public boolean existSupplierProductsForSupplierModel(Transaction trans, long supplierModel_id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement;
			sqlStatement = "SELECT COUNT(ASP.AGGSUPPLIERPRODUCT_ID) FROM AGGSUPPLIERPRODUCT ASP "+
						   "WHERE ASP.SUPPLIERMODEL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierModel_id);
			
			rs = stmt.executeQuery();
			rs.next();
			
			result = (rs.getInt(1) > 0);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Convenience form without the external-supplier filter.
	 */
	@Override
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(Transaction trans,
																						 long productID, 		
			 																			 long sizeDefinitionID, 
	 																					 java.sql.Date referenceDate,
	 																					 boolean checkDate,
	 																					 long supplierID) throws ServerArchipelException  {
		return getAllAggSupplierProductsForProductSize(trans, productID, sizeDefinitionID, 
							referenceDate, checkDate, false, supplierID);
	}


	/**
	 * Convenience form without a supplier filter; -1 fails the supplierID > 0 test, so no
	 * SUPPLIER_ID condition is added.
	 */
	@Override
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(Transaction trans,
																						 long productID, 		
																						 long sizeDefinitionID, 
																						 java.sql.Date referenceDate,
																						 boolean checkDate,
																						 boolean forExternalSuppliers) throws ServerArchipelException {
		return getAllAggSupplierProductsForProductSize(trans, productID, sizeDefinitionID, 
				referenceDate, checkDate, forExternalSuppliers, -1);
	}
	
	/**
	 * Lists every supplier product size linked to one laundry product and size definition, with
	 * its current ordering term and single-unit price term, one DTO per row. With checkDate,
	 * supplier and supplier product must also be active on referenceDate, and that date is the
	 * cut-off for term start dates; otherwise today is used. forExternalSuppliers adds a
	 * SUPPLIERTYPE test, and a positive supplierID limits the result to one supplier.
	 */
	public ArrayList<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(Transaction trans,
	 																		 long productID, 		
	 																		 long sizeDefinitionID, 
	 																		 java.sql.Date referenceDate,
	 																		 boolean checkDate,
	 																		 boolean forExternalSuppliers,
	 																		 long supplierID) throws ServerArchipelException	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		DTOSupplierPerProductSizes dto;
		ArrayList<DTOSupplierPerProductSizes> al = new ArrayList<>();
		
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		
		try {
			// Each size names a level for its ordering and price terms: 1 takes the supplier
			// model's terms, 2 the supplier product's, 3 the size's own. The NVL(...,0) = 0 tests
			// require the other two owner columns to be empty, and the MAX(STARTDATE) subquery
			// keeps only the latest term starting on or before the cut-off. Price terms are
			// limited to ORDERQUANTITY 1. Both term tables are inner-joined, so a size without a
			// matching current term of either kind gives no row.
			sqlStatement = "SELECT PAGGSPS.PRODSIZEAGGSUPPLPRODSIZE_ID, "+
	       	       "AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID, "+
	       	       "AGGSP.AGGSUPPLIERPRODUCT_ID, "+
	       	       "SP.SUPPLIER_ID, "+
	       	       "AGGSOT.SUPPLIERORDERINGTERMS_ID, "+
	       	       "AGGSPT.SUPPLIERPRICETERMS_ID, "+
	       	       "SP.DATEINACTIVE, "+
	       	       "AGGSP.DATEINACTIVE "+
			"FROM PRODSIZEAGGSUPPLPRODSIZE PAGGSPS, " +
       		      	"AGGSUPPLIERPRODUCTSIZE AGGSPS, "+
       		      	"AGGSUPPLIERPRODUCT AGGSP, "+
       		      	"SUPPLIER SP, "+
       		      	"AGGSUPPLIERORDERINGTERMS AGGSOT, "+
       		      	"AGGSUPPLIERPRICETERMS AGGSPT "+
       	       "WHERE PAGGSPS.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID "+
       	       "AND AGGSPS.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID "+
       	       "AND PAGGSPS.SIZEDEFINITION_ID = ? "+
       	       "AND AGGSP.SUPPLIER_ID = SP.SUPPLIER_ID "+
       	       "AND PAGGSPS.PRODUCT_ID = ? " +
       	       (forExternalSuppliers ? "AND SP.SUPPLIERTYPE = ? " + "\n" : "") + 
       	       (supplierID > 0 ? "AND SP.SUPPLIER_ID = ? " + "\n" : "") + 
       	       (checkDate ? "AND SP.DATEACTIVE <= ? "+
       	       				"AND SP.DATEINACTIVE >= ? "+
       	       				"AND AGGSP.DATEACTIVE <= ? "+
	       	       			"AND AGGSP.DATEINACTIVE >= ? "+ "\n" : "")+
       	       	"AND (AGGSOT.STARTDATE <= ? AND "+
       	       			
       	       	"((AGGSPS.ORDERTERMSLEVEL = 1 AND "+
       	       	"AGGSOT.SUPPLIERMODEL_ID = AGGSP.SUPPLIERMODEL_ID AND "+
       	       	"NVL(AGGSOT.AGGSUPPLIERPRODUCT_ID, 0) = 0 AND "+
       	       	"NVL(AGGSOT.AGGSUPPLIERPRODUCTSIZE_ID, 0) = 0 AND "+
       	       	"AGGSOT.STARTDATE = "+
       	      				   	"(SELECT MAX(AOT.STARTDATE) "+ 
       	      					"FROM AGGSUPPLIERORDERINGTERMS AOT "+
       	      					"WHERE AOT.SUPPLIERMODEL_ID = AGGSOT.SUPPLIERMODEL_ID AND AOT.STARTDATE <= ?)) OR "+
       	      					
       	      	"(AGGSPS.ORDERTERMSLEVEL = 2 AND "+ 
       	      	"NVL(AGGSOT.SUPPLIERMODEL_ID, 0) = 0 AND "+
       	      	"AGGSOT.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID AND "+
       	      	"NVL(AGGSOT.AGGSUPPLIERPRODUCTSIZE_ID, 0) = 0 AND "+
       	      	"AGGSOT.STARTDATE = "+
       	      					"(SELECT MAX(AOT.STARTDATE) "+ 
       	      					"FROM AGGSUPPLIERORDERINGTERMS AOT "+
       	      					"WHERE AOT.AGGSUPPLIERPRODUCT_ID = AGGSOT.AGGSUPPLIERPRODUCT_ID AND AOT.STARTDATE <= ? )) OR "+
       	      	
       	      	"(AGGSPS.ORDERTERMSLEVEL = 3 AND "+ 
       	      	"NVL(AGGSOT.SUPPLIERMODEL_ID, 0) = 0 AND "+
       	      	"NVL(AGGSOT.AGGSUPPLIERPRODUCT_ID, 0) = 0 AND "+
       	      	"AGGSOT.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID AND "+
       	      	"AGGSOT.STARTDATE = "+
       	      					"(SELECT MAX(AOT.STARTDATE) "+ 
       	      					"FROM AGGSUPPLIERORDERINGTERMS AOT "+
       	      					"WHERE AOT.AGGSUPPLIERPRODUCTSIZE_ID = AGGSOT.AGGSUPPLIERPRODUCTSIZE_ID AND AOT.STARTDATE <= ? )))) "+
       	      					
       	      "AND (AGGSPT.STARTDATE <= ? AND AGGSPT.ORDERQUANTITY = 1 AND "+
       	      	
       	      "((AGGSPS.PRICETERMSLEVEL = 1 AND "+
       	      	"AGGSPT.SUPPLIERMODEL_ID = AGGSP.SUPPLIERMODEL_ID AND "+
       	      	"NVL(AGGSPT.AGGSUPPLIERPRODUCT_ID, 0) = 0 AND "+
       	      	"NVL(AGGSPT.AGGSUPPLIERPRODUCTSIZE_ID, 0) = 0 AND "+
       	      	"AGGSPT.STARTDATE = "+
       	    				"(SELECT MAX(APT.STARTDATE) "+ 
       	    				"FROM AGGSUPPLIERPRICETERMS APT "+
       	    				"WHERE APT.SUPPLIERMODEL_ID = AGGSPT.SUPPLIERMODEL_ID AND APT.ORDERQUANTITY = 1 AND APT.STARTDATE <= ? )) OR "+

       	      "(AGGSPS.PRICETERMSLEVEL = 2 AND "+
       	      	"NVL(AGGSPT.SUPPLIERMODEL_ID, 0) = 0 AND "+
       	      	"AGGSPT.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID AND "+
       	      	"NVL(AGGSPT.AGGSUPPLIERPRODUCTSIZE_ID, 0) = 0 AND "+
       	      	"AGGSPT.STARTDATE = "+
       	    				"(SELECT MAX(APT.STARTDATE) "+ 
       	    				"FROM AGGSUPPLIERPRICETERMS APT "+
       	    				"WHERE APT.AGGSUPPLIERPRODUCT_ID = AGGSPT.AGGSUPPLIERPRODUCT_ID AND APT.ORDERQUANTITY = 1 AND APT.STARTDATE <= ? )) OR "+

       	      "(AGGSPS.PRICETERMSLEVEL = 3 AND "+
       	      	"NVL(AGGSPT.SUPPLIERMODEL_ID, 0) = 0 AND "+ 
       	      	"NVL(AGGSPT.AGGSUPPLIERPRODUCT_ID, 0) = 0 AND "+
       	      	"AGGSPT.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID AND "+
       	      	"AGGSPT.STARTDATE = "+
       	    				"(SELECT MAX(APT.STARTDATE) "+ 
       	    				"FROM AGGSUPPLIERPRICETERMS APT "+
       	    				"WHERE APT.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPT.AGGSUPPLIERPRODUCTSIZE_ID AND APT.ORDERQUANTITY = 1 AND APT.STARTDATE <= ? ))))";
			
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// Placeholders follow the SQL order: size definition before product, then the optional
			// supplier type, supplier and four activity dates, then eight cut-off dates (four for
			// ordering terms, four for price terms). Example: external suppliers with checkDate
			// and no supplier make 2 + 1 + 4 + 8 = 15 parameters.
			stmt.setLong(index++, sizeDefinitionID);
			stmt.setLong(index++, productID);
			if (forExternalSuppliers) {
				// SUPPLIERTYPE is compared with 0 when external suppliers are requested.
				stmt.setInt(index++, 0);
			}
			if (supplierID > 0) {
				stmt.setLong(index++, supplierID);
			}
			if (checkDate) {
				stmt.setDate(index++, referenceDate);
				stmt.setDate(index++, referenceDate);
				stmt.setDate(index++, referenceDate);
				stmt.setDate(index++, referenceDate);
			}
			// Cut-off date for the eight start-date tests: referenceDate under checkDate,
			// otherwise the current date.
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));
			stmt.setDate(index++, (checkDate?referenceDate:currentDate));

			rs = stmt.executeQuery();
			
			while(rs.next()) {
				dto = new DTOSupplierPerProductSizes();
				long id = 0;
				index = 1;
				
				//get supplier size description
				ProdSizeAggSupplProdSize psaggsps = new ProdSizeAggSupplProdSize(rs.getLong(index++));
				// Each row triggers full loads of its link, size definition, supplier size,
				// supplier product, supplier and both terms, so the number of queries grows with
				// the number of rows.
				pdProdSizeAggSupplProdSize.load(trans, psaggsps);
				pdSizeDefinition.loadInfo(trans, psaggsps.getAggSupplierProductSize().getSize());
				// Uses the description in the session's current language, or an empty string when
				// none exists in it; the DTO's timestamp and user come from the link row.
				dto.setSupplierSizeDescription((psaggsps.getAggSupplierProductSize().getSize().getDescription(
						this.getSession().getCurrentLanguage()) != null ? 
								psaggsps.getAggSupplierProductSize().getSize().getDescription(this.getSession().getCurrentLanguage()).getDescription() : ""));
				dto.setTimestamp(psaggsps.getTimestamp());
				dto.setSystemUserID(psaggsps.getSystemUserID());
			
				//get supplier size code
				AggSupplierProductSize aggsps = new AggSupplierProductSize(rs.getLong(index++));
				pdAggSupplierProductSize.load(trans, aggsps);
				dto.setSupplierSizeCode(aggsps.getSize().getCode());
				// The DTO's ID is the supplier product size ID, not the link ID.
				dto.setId(aggsps.getID());
				
				//get supplier product code and description
				AggSupplierProduct aggsp = new AggSupplierProduct(rs.getLong(index++));
				pdAggSupplierProduct.load(trans, aggsp);
				dto.setSupplierProductCode(aggsp.getCode());
				dto.setSupplierProductDescription(aggsp.getDescription());
				
				//get supplier info
				Supplier supplier = new Supplier(rs.getLong(index++));
				pdSupplier.load(trans, supplier);
				dto.setSupplierID(supplier.getID());
				dto.setSupplierNumber(String.valueOf(supplier.getSupplierNumber()));
				dto.setSupplierName(supplier.getName());
				
				// Each term ID is loaded only when its column is not NULL.
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					AggSupplierOrderingTerms aggsot = new AggSupplierOrderingTerms(id);
					pdAggSupplierOrderingTerms.load(trans, aggsot);
					dto.setOtDeliveryDays(aggsot.getDeliveryDays());
					dto.setMinOrderQuantity(aggsot.getMinOrderQuantity());
					dto.setPackageQuantity(aggsot.getPackageQuantity());
					dto.setOtStartDate(aggsot.getStartDate());
					dto.setOtOrderTermsLevel(aggsot.getOrderTermsLevel());
				}
				
				id = rs.getLong(index++);
				if (!rs.wasNull()){
					AggSupplierPriceTerms aggspt = new AggSupplierPriceTerms(id);
					pdAggSupplierPricingTerms.load(trans, aggspt);
					dto.setOrderQuantity(aggspt.getOrderQuantity());
					dto.setPtDeliveryDays(aggspt.getDeliveryDays());
					dto.setCodeUniquely(aggspt.getCodeUniquely());
					dto.setPreWash(aggspt.getPreWash());
					dto.setPurchasePrice(aggspt.getPurchasePrice());
					dto.setPtStartDate(aggspt.getStartDate());	
					dto.setPtPriceTermsLevel(aggspt.getPriceTermsLevel());
				}
				dto.setSupplierDateInactive(rs.getDate(index++));
				dto.setSupplierProductDateInactive(rs.getDate(index++));
				
				// Picks the owner of the size's price terms by level: model ID for 1, product ID
				// for 2, size ID for 3, otherwise -1. Example: a level-2 size under supplier
				// product 57 passes 57. Level 1 reads the product's supplier model, and the
				// level-1 join requires the row's SUPPLIERMODEL_ID to be non-NULL.
				long parentID;
				switch (aggsps.getPriceTermsLevel()) {
					case 1 :
						parentID = aggsp.getSupplierModel().getID();
						break;
					case 2 : 
						parentID = aggsp.getID();
						break;
					case 3 :
						parentID = aggsps.getID();
						break;
					default:
						parentID = -1;
				}
				
				// Asks the price-terms delegate whether volume prices exist for that owner, at the
				// same cut-off date used in the query.
				boolean isVolumePriceDefined = pdAggSupplierPricingTerms.isVolumePriceDefinedForSupplierProductSize
												(trans, aggsps.getPriceTermsLevel(), parentID, (checkDate?referenceDate:currentDate));
				dto.setVolumePriceDefined(isVolumePriceDefined);
				
				al.add(dto);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Returns CODEUNIQUELY of a supplier product from the given supplier that links to the laundry
	 * product and size, or -1 when none does. With several matches the first row is taken, and the
	 * query has no ORDER BY.
	 */
	@Override
	public int getAggSuppProdCodeUniquelyPerSuppAndLaundryProd(Transaction trans, long supplierID, long laundryProductID, long laundrySizeID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		int result = -1;
		
		try {
			sqlStatement = "SELECT AGGSP.CODEUNIQUELY "+
						   "FROM PRODSIZEAGGSUPPLPRODSIZE PAGGSPS, "+ 
						        "AGGSUPPLIERPRODUCTSIZE   AGGSPS, "+
						        "AGGSUPPLIERPRODUCT       AGGSP "+
						   "WHERE PAGGSPS.AGGSUPPLIERPRODUCTSIZE_ID = AGGSPS.AGGSUPPLIERPRODUCTSIZE_ID "+
						   "AND AGGSPS.AGGSUPPLIERPRODUCT_ID = AGGSP.AGGSUPPLIERPRODUCT_ID "+ 
						   "AND PAGGSPS.SIZEDEFINITION_ID = ? "+
						   "AND PAGGSPS.PRODUCT_ID = ? "+ 
						   "AND AGGSP.SUPPLIER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			index = 1;
			// Bound in SQL order: size, product, supplier.
			stmt.setLong(index++, laundrySizeID);
			stmt.setLong(index++, laundryProductID);
			stmt.setLong(index++, supplierID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Reads ID, number and name of the product's supplier with one join; returns null when the
	 * product ID matches no row.
	 */
	public Supplier getSupplierInfo(Transaction trans, long supplierProductID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Supplier supplier = null;
		try {
			String sqlStatement;
			sqlStatement = " SELECT S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME " +
					       " FROM SUPPLIER S, AGGSUPPLIERPRODUCT SP " +
						   " WHERE S.SUPPLIER_ID = SP.SUPPLIER_ID " +
						   " AND SP.AGGSUPPLIERPRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierProductID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				supplier = new Supplier(rs.getLong(1));
				supplier.setSupplierNumber(rs.getInt(2));
				supplier.setName(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return supplier;
	}
	
	
	/**
	 * Reads ID, code and description of the product's supplier model. The inner join returns no
	 * row when SUPPLIERMODEL_ID is NULL, so the result is null for products without a model.
	 */
	public SupplierModel getSupplierModelInfo(Transaction trans, long supplierProductID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SupplierModel supplierModel = null;
		try {
			String sqlStatement;
			sqlStatement = " SELECT SM.SUPPLIERMODEL_ID, SM.CODE, SM.DESCRIPTION " +
					       " FROM SUPPLIERMODEL SM, AGGSUPPLIERPRODUCT SP " +
						   " WHERE SM.SUPPLIERMODEL_ID = SP.SUPPLIERMODEL_ID " +
						   " AND SP.AGGSUPPLIERPRODUCT_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, supplierProductID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				supplierModel = new SupplierModel(rs.getLong(1));
				supplierModel.setCode(rs.getString(2));
				supplierModel.setDescription(rs.getString(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return supplierModel;
	}
	
	
	/**
	 * Lists the supplier products of one supplier that are active today and link to a given
	 * laundry product and size. DISTINCT collapses the duplicates that the size and link join can
	 * produce for one product. DATEINACTIVE must be strictly after today, unlike the >= tests in
	 * the other queries.
	 */
	@Override
	public ArrayList<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(Transaction trans, SelectionCriteria condition) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AggSupplierProduct> result = new ArrayList<>();
		try {
			String sqlStatement = " SELECT DISTINCT ASP.AGGSUPPLIERPRODUCT_ID, "+
											"ASP.SUPPLIER_ID, "+
											"ASP.CODE, "+
											"ASP.DESCRIPTION, "+
											"ASP.REMARK, "+
											"ASP.DATEACTIVE, "+
											"ASP.DATEINACTIVE, "+
											"ASP.ORDERTERMSLEVEL, "+
											"ASP.PRICETERMSLEVEL, "+
											"ASP.SUPPLIERMODEL_ID, "+
											"ASP.SIZETYPE_ID, "+
											"ASP.PREWASH, "+
											"ASP.CODEUNIQUELY, "+
											"ASP.ALLOWSUPPLIERMODIFICATIONS, "+
											"ASP.SYSTEMUSER_ID, "+
											"ASP.TIMESTAMP "+
							  "FROM AGGSUPPLIERPRODUCT       ASP, "+
							       "AGGSUPPLIERPRODUCTSIZE   ASPS, "+
							       "PRODSIZEAGGSUPPLPRODSIZE PSAS "+
							  "WHERE ASP.SUPPLIER_ID = ? "+
							  "AND ASP.DATEACTIVE <= ? "+
							  "AND ASP.DATEINACTIVE > ? "+
							  "AND ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID "+
							  "AND ASPS.AGGSUPPLIERPRODUCTSIZE_ID = PSAS.AGGSUPPLIERPRODUCTSIZE_ID "+
							  "AND PSAS.PRODUCT_ID = ? " +
							  "AND PSAS.SIZEDEFINITION_ID = ? \n" ;
			
			
			// SUPPLIER, LAUNDRYPRODUCT and LAUNDRYPRODUCTSIZE are taken from the criteria and
			// removed from it. Any that is missing stays -1 and is still bound as -1.
			SelectionCriteria.ConditionObject co = null;
			long supplierID = -1;
			co = condition.getConditionForField("SUPPLIER");		
			if (condition != null && co != null) {			
				supplierID = ((Long)co.value).longValue();
				condition.removeCondition(co);			
			}
			
			long productID = -1;
			co = condition.getConditionForField("LAUNDRYPRODUCT");		
			if (condition != null && co != null) {			
				productID = ((Long)co.value).longValue();
				condition.removeCondition(co);			
			}
			
			long sizeID = -1;
			co = condition.getConditionForField("LAUNDRYPRODUCTSIZE");		
			if (condition != null && co != null) {			
				sizeID = ((Long)co.value).longValue();
				condition.removeCondition(co);			
			}

			
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, supplierID);
			// Both activity bounds use today's date.
			stmt.setDate(index++, (new java.sql.Date(System.currentTimeMillis())));
			stmt.setDate(index++, (new java.sql.Date(System.currentTimeMillis())));
			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			
			rs = stmt.executeQuery();
			
			while (rs.next()) {
				index = 1;
				// Columns are read in the same order as TABLE_FIELDS, with the supplier model set
				// only when its column is not NULL.
				AggSupplierProduct supplierProduct = new AggSupplierProduct(rs.getLong(index++));
				supplierProduct.setSupplier(new Supplier(rs.getLong(index++)));
				supplierProduct.setCode(rs.getString(index++));
				supplierProduct.setDescription(rs.getString(index++));
				supplierProduct.setRemark(rs.getString(index++));
				supplierProduct.setDateActive(rs.getDate(index++));
				supplierProduct.setDateInactive(rs.getDate(index++));
				supplierProduct.setOrderTermsLevel(rs.getInt(index++));
				supplierProduct.setPriceTermsLevel(rs.getInt(index++));
				long supplierModelID = rs.getLong(index++);
				if (!rs.wasNull()) {
					supplierProduct.setSupplierModel(new SupplierModel(supplierModelID));
				}
				supplierProduct.setSizeType(new SizeType(rs.getLong(index++)));
				supplierProduct.setPreWash(rs.getInt(index++));
				supplierProduct.setCodeUniquely(rs.getInt(index++));
				supplierProduct.setAllowSupplierModifications(rs.getInt(index++));
				supplierProduct.setSystemUserID(rs.getLong(index++));
				supplierProduct.setTimestamp(rs.getTimestamp(index++));
				result.add(supplierProduct);
			}	
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	/**
	 * True when at least one size of the product has ORDERTERMSLEVEL 2; the return inside try
	 * still runs the close in finally. Also returns false when the handler returns after a
	 * failure.
	 */
	@Override
	public boolean hasOrderingTermsLinkedToSupplierProductSizes(Transaction trans, long supplierProductID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = " SELECT 1\n"+
								  "  FROM AGGSUPPLIERPRODUCTSIZE AGSPS\n"+
								  " WHERE AGSPS.AGGSUPPLIERPRODUCT_ID = ?\n"+
								  "   AND AGSPS.ORDERTERMSLEVEL = ? ";
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, supplierProductID);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	
	/**
	 * Same test as the method above, on PRICETERMSLEVEL 2 instead of the ordering level.
	 */
	@Override
	public boolean hasPriceTermsLinkedToSupplierProductSizes(Transaction trans, long supplierProductID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = " SELECT 1\n"+
								  "  FROM AGGSUPPLIERPRODUCTSIZE AGSPS\n"+
								  " WHERE AGSPS.AGGSUPPLIERPRODUCT_ID = ?\n"+
								  "   AND AGSPS.PRICETERMSLEVEL = ? ";
		
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, supplierProductID);
			stmt.setInt(idx++, 2);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Counts the supplier's products with ALLOWSUPPLIERMODIFICATIONS 1 and DATEINACTIVE after
	 * today. DATEACTIVE is not tested, so products that start in the future also count.
	 */
	@Override
	public boolean existsActiveSuppProdWithModificationsForSupplier(Transaction trans, long supplier_id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement;
			sqlStatement = "select count(1)" +
						  "   from AGGSUPPLIERPRODUCT ASP " +
						  "  where ASP.SUPPLIER_ID = ? " +
						  "    and ASP.ALLOWSUPPLIERMODIFICATIONS = ? " +
						  "    and ASP.DATEINACTIVE > ?";
						
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, supplier_id);
			stmt.setInt(idx++, 1);
			// idx is 3 here; no parameter follows, so it is not incremented.
			stmt.setDate(idx, new java.sql.Date(System.currentTimeMillis()));
			
			rs = stmt.executeQuery();
			
			rs.next();
			result = (rs.getInt(1) > 0);
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
