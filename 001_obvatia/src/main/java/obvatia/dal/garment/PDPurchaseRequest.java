/*
 * Maps purchase requests between the PURCHASEREQUEST table and PurchaseRequest objects, as a
 * PersistenceDelegate whose constructor fixes the insert, update, delete, single-row load and lock
 * SQL. getCollection runs one wide join that also brings in supplier, product, size, customer,
 * ranking and stock-definition data, and reads its columns by position. For each row it may also
 * load quality grade and currency details through the two delegate fields, look up a supplier
 * product, and run the external-order check. create and store share createOrStore, which binds
 * values in the column order of the insert and update strings, while loadInfo reads the single-row
 * select by position. getUnique finds an existing request by product, size, stock room, customer,
 * supplier and priority, and deleteRecords and actionsBeforeRemovePO clear work order references
 * to the requests they affect.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.PurchaseRequest;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.MRPCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductRanking;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

 /**
  * Spring registers this class as a repository bean, so it can be injected where
  * IPDPurchaseRequest is needed.
  */
 @Repository
public final class PDPurchaseRequest 
	extends PersistenceDelegate<PurchaseRequest>
	implements IPDPurchaseRequest
{
	/**
	 * Used in getCollection to load currency details for every row that has a supplier, so it must
	 * be set before getCollection reads such a row.
	 */
	private IPDCurrency pdCurrency;
	/**
	 * Used in getCollection to fill in the requested grade of every row whose REQUESTEDGRADE_ID is
	 * not null, so it must be set before such a row is read.
	 */
	private IPDQualityGrade pdQualityGrade;


/**
 * Builds the inherited statement strings once per instance; their placeholder order must match the
 * bind order in createOrStore and their column order must match the read order in loadInfo.
 */
public PDPurchaseRequest()
	{
		CREATE		 = getSQLInsert();
		STORE		 = getSQLUpdate();
		REMOVE		 = getSQLDelete();
		LOAD		 = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/* ----------------------------------------------------------
	 * --------------- PersistenceDelegate methods --------------
	 * ---------------- The ones to be implemented --------------
	 * ---------------------------------------------------------- */
	public ArrayList getCollection( Transaction trans, SelectionCriteria sc ) throws ServerArchipelException
	{
		// Reads purchase requests matching the criteria into a list, ordered by supplier name,
		// product code and size code. It builds each request from the columns of getSQLSelectAll
		// by position, and for each row it may run further queries for quality grade, currency,
		// supplier product and the external-order flag.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtSPbyID = null;
		PreparedStatement stmtSPbyCalculation = null;
		ResultSet rs = null;
		ResultSet rsSP = null;
		ArrayList al = null;
		long id;
		// Stays false unless the criteria carry the selectAlsoSupplierProduct pseudo-condition.
		boolean selectAlsoSupplierProduct = false;
		try
		{
			SelectionCriteria.ConditionObject co;
			// The flag travels as a condition with a Boolean value; it is removed from the
			// caller's criteria so getSQLWhere does not turn it into SQL, which means the passed
			// SelectionCriteria is changed by this call.
			co = sc.getConditionForField("selectAlsoSupplierProduct");
			if(co != null)
			{
				selectAlsoSupplierProduct = ((Boolean)co.value).booleanValue();
				sc.removeCondition(co);
				
				// Looks up a supplier product by its own ID, for requests that already reference
				// one.
				stmtSPbyID = con.prepareStatement(
								"select sp.SUPPLIERPRODUCT_ID, sp.MINORDERQTY, sp.BOXQUANTITY, sp.SUPPLIERPRODUCTCODE "
								+ "from SUPPLIERPRODUCT sp "
								+ "where sp.SUPPLIERPRODUCT_ID = ? "
								); 
				// Looks up a supplier product through the product-size mapping, matching the
				// request's product, size and supplier, for requests without a stored supplier
				// product.
				stmtSPbyCalculation = con.prepareStatement(
								"select sp.SUPPLIERPRODUCT_ID, sp.MINORDERQTY, sp.BOXQUANTITY, sp.SUPPLIERPRODUCTCODE "
								+ "from PRODUCTSIZEPERSUPPRODUCT pspsp, SUPPLIERPRODUCT sp "
								+ "where sp.SUPPLIERPRODUCT_ID = pspsp.SUPPLIERPRODUCT_ID "
								+ "and   pspsp.PRODUCT_ID = ? "
								+ "and   pspsp.SIZEDEFINITION_ID = ? "
								+ "and   sp.SUPPLIER_ID = ? "
								); 
			}
			
			String sqlStatement = getSQLSelectAll();
			// getSQLSelectAll already ends in a WHERE clause, so the criteria are appended with
			// AND rather than WHERE.
			String sqlWhere = getSQLWhere( sc );
			if ( sqlWhere != null )
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );
			
			sqlStatement = sqlStatement.concat(" ORDER BY SUPPLIER.NAME, PRODUCT.CODE, SIZEDEFINITION.CODE ");
			stmt = con.prepareStatement( sqlStatement );
			// The literal text of getSQLSelectAll has no placeholders, so these first two come
			// from the getCFsDescription joins; both receive the session's current language ID.
			stmt.setLong( 1, getSession().getCurrentLanguage().getID() );
			stmt.setLong( 2, getSession().getCurrentLanguage().getID() );
			if ( sqlWhere != null )
				doBindVariables( 3, stmt, sc );
			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity; the list grows as rows are added, and it
			// is empty but not null when no row matches.
			al = new ArrayList( rs.getFetchSize() );

			while ( rs.next() )
			{
				// Column numbers follow the select list of getSQLSelectAll: 1 to 17 are
				// PURCHASEREQUEST columns, and 18 to 50 come from joined tables and subqueries.
				id = rs.getLong(1);
				PurchaseRequest purchaserequest = new PurchaseRequest( id );
				purchaserequest.setStockRoom( new StockRoom( rs.getLong(2) ) );
				
				id = rs.getLong(3);
				// SUPPLIER_ID may be null, and SUPPLIER is outer-joined, so wasNull decides
				// whether a Supplier is attached at all.
				if (!rs.wasNull()) purchaserequest.setSupplier( new Supplier( id ) );
				else purchaserequest.setSupplier( null );
				
				purchaserequest.setProduct( new Product( rs.getLong(4) ) );
				purchaserequest.setSizeDefinition( new SizeDefinition( rs.getLong(5) ) );
				
				id = rs.getLong(6);
				if (!rs.wasNull()) purchaserequest.setCustomer( new Customer( id ) );
				else purchaserequest.setCustomer( null );

				purchaserequest.setRequestedStock( rs.getLong(7) );
				purchaserequest.setRequestedDirectIssue( rs.getLong(8) );
				purchaserequest.setCalculatedOrder( rs.getLong(9) );
				purchaserequest.setQuantityOrder( rs.getLong(10) );
				purchaserequest.setRequestedDate( rs.getDate(11) );
				purchaserequest.setExpectedDeliveryDate( rs.getDate(12) );
				
				// Only the exact string Y gives true; N, any other value and null give false.
				purchaserequest.setBestPrice( "Y".equals( rs.getString(13) ) );
				purchaserequest.setBestTerms( "Y".equals( rs.getString(14) ) );
				purchaserequest.setPurchasePrice( rs.getDouble(15) );
				purchaserequest.setSystemUserID( rs.getLong(16) );
				purchaserequest.setTimestamp( rs.getTimestamp(17) );

				// read name of supplier, if supplier is not null (otherwise, goes wrong!)
				if (purchaserequest.getSupplier() != null)
				{
					// Columns 18 and 19 come from the outer-joined SUPPLIER and are read only when
					// a supplier exists.
					purchaserequest.getSupplier().setName(rs.getString(18));
					purchaserequest.getSupplier().setSupplierNumber(rs.getInt(19));
					
				}
				
				// read codes and descr of product & sizedefinition
				purchaserequest.getProduct().setCode( rs.getString(20) );
				// Attaches the description in the current language, the same language bound to the
				// first two placeholders.
				purchaserequest.getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(21)));
				purchaserequest.getSizeDefinition().setCode( rs.getString(22) );
				purchaserequest.getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(23)));
				
				if (purchaserequest.getCustomer() != null)
				{
					// Customer number is column 24 and name is column 26; column 25 is the
					// supplier currency, read further down.
					purchaserequest.getCustomer().setNumber(rs.getLong(24));
					purchaserequest.getCustomer().setName(rs.getString(26));
				}

				// get QualityGrade - null-able
				long id27 = rs.getLong(27);
				if (rs.wasNull())
				{
					purchaserequest.setRequestedGrade(null);
				} else {
					QualityGrade qualityGrade = new QualityGrade(id27);
					pdQualityGrade.loadInfo(trans, qualityGrade);
					purchaserequest.setRequestedGrade(qualityGrade);
				}

				if (purchaserequest.getSupplier() != null)
				{
					purchaserequest.getSupplier().setSupplierType(rs.getInt(28));
					long id29 = rs.getLong(29);
					if(rs.wasNull())
					{
						purchaserequest.getSupplier().setSupplyingStockroom(null);
					}
					else
					{
						purchaserequest.getSupplier().setSupplyingStockroom(new StockRoom(id29));
					}
					// Column 25 is SUPPLIER.CURRENCY_ID; pdCurrency then fills in the currency
					// details with one more lookup per row that has a supplier.
					purchaserequest.getSupplier().setCurrency( new Currency( rs.getLong(25) ) );
					pdCurrency.loadInfo( trans, purchaserequest.getSupplier().getCurrency() );

					// Column 50, PURCHASEREQUEST.SUPPLIERPRODUCT_ID, is the last column and is
					// read out of sequence here because it only matters when a supplier is
					// present.
					long supplierproductID = rs.getLong(50);
					if(rs.wasNull())
					{
						purchaserequest.setSupplierProduct(null);
					}
					else
					{
						purchaserequest.setSupplierProduct(new SupplierProduct(supplierproductID));
					}
					
					// Both lookup statements are prepared together, and only when the flag
					// condition was present, so this test holds exactly when the flag was
					// supplied.
					if(selectAlsoSupplierProduct && (stmtSPbyID != null || stmtSPbyCalculation != null))
					{
						if(purchaserequest.getSupplierProduct() != null)
						{
							// retrieve the supplierproductcode with the set supplierproduct
							stmtSPbyID.setLong(1, purchaserequest.getSupplierProduct().getID());
							rsSP = stmtSPbyID.executeQuery();
						}
						else
						{
							// retrieve the supplierproductcode via the product size of a supplierproduct of the supplier
							stmtSPbyCalculation.setLong(1, purchaserequest.getProduct().getID());
							stmtSPbyCalculation.setLong(2, purchaserequest.getSizeDefinition().getID());
							stmtSPbyCalculation.setLong(3, purchaserequest.getSupplier().getID());
							rsSP = stmtSPbyCalculation.executeQuery();
						}
						// Only the first row is used. If no row matches, the request keeps the
						// ID-only supplier product or null that was set above.
						if(rsSP.next())
						{
							SupplierProduct supplierProduct = new SupplierProduct(rsSP.getLong(1));
							supplierProduct.setMinOrderQty(rsSP.getLong(2));
							supplierProduct.setBoxQuantity(rsSP.getLong(3));
							supplierProduct.setSupplierProductCode(rsSP.getString(4));
							purchaserequest.setSupplierProduct(supplierProduct);
						}
					}
				}
				// priority
				int index = 30;
				purchaserequest.setPriority(rs.getInt(index++));
				purchaserequest.setRequestType(rs.getInt(index++));
				purchaserequest.setPoApprovalType(rs.getInt(index++));

				// Ranking
				long anotherId = rs.getLong(index++);
				if (!rs.wasNull())
				{
				    ProductRanking pr = new ProductRanking(anotherId);
				    pr.setRanking(rs.getString(index++));
				    purchaserequest.getProduct().setProductRanking(pr);
				} else {
					// When the ranking ID is null, its label column is skipped so the index still
					// lands on the next pair.
					index++;
				}
				anotherId = rs.getLong(index++);
				if (!rs.wasNull())
				{
				    MRPCode mrp = new MRPCode(anotherId);
				    mrp.setCode(rs.getString(index++));
				    purchaserequest.getProduct().setMrpCode(mrp);
				} else {
					index++;
				}
				anotherId = rs.getLong(index++);
				// The customer test comes first. When there is no customer, wasNull is never
				// called, and the label column is still skipped.
				if (purchaserequest.getCustomer() != null && !rs.wasNull())
				{
				    CustomerRanking cr = new CustomerRanking(anotherId);
				    cr.setRanking(rs.getString(index++));
				    purchaserequest.getCustomer().setCustomerRanking(cr);
				} else {
					index++;
				}

				// The list holds this same object, so the fields set after this point still appear
				// in the returned list.
				al.add( purchaserequest );
				purchaserequest.getProduct().setShortDescription(rs.getString(index++));
				// Column 40, the stock definition ID, is not mapped onto the request; the index
				// simply moves past it.
				index++; // Skip StockDefinitionPerItemID
				// Column 41 is Y when any WORKORDERLINE or WORKORDERLINEEMBLEM row points at this
				// request.
				purchaserequest.setWorkOrderConnected(
						"Y".equals(rs.getString(index++)));
				// Columns 42 and 43 are the summed new and usable used stock. They are null when
				// no stock definition or grade rows match, and getLong then returns 0.
				purchaserequest.setQuantityStockNew(rs.getLong(index++));
				purchaserequest.setQuantityStockUsed(rs.getLong(index++));
				if (purchaserequest.getSupplier() != null) {
					// The order form remark, column 44, is read only when a supplier exists;
					// otherwise the index still advances past it.
					purchaserequest.getSupplier().setOrderFormRemark(rs.getString(index++));
				} else {
					index++;
				}
				// Column 45 is always read so the index advances, but the shipment type is applied
				// only to an existing supplier.
				anotherId = rs.getLong(index++);
				if (purchaserequest.getSupplier() != null)
				{
					if (rs.wasNull())
					{
						purchaserequest.getSupplier().setShipmentType(null);
					}
					else
					{
						purchaserequest.getSupplier().setShipmentType(new ShipmentType(anotherId));
					}
				}
				// Columns 46 to 49 come from the outer-joined stock definition and read as 0 when
				// no definition matches.
				purchaserequest.setQtyMinStockNew(rs.getLong(index++));
				purchaserequest.setQtyMaxStockNew(rs.getLong(index++));
				purchaserequest.setQtyMinStockUsed(rs.getLong(index++));
				purchaserequest.setQtyMaxStockUsed(rs.getLong(index++));
				// This runs one more query for every row returned.
				purchaserequest.setExternalOrderMakeUp(isExternalOrderMakeUp(trans, purchaserequest.getID()));
			}

		}
	catch ( SQLException e )
			{
				// SQL errors go to the shared handler; whatever al holds at that point is returned
				// if the handler does not throw.
				ExceptionHandlerServer.handle( e );
			}
		finally
			{
				// All four statement and result resources are closed here, including the supplier
				// product ones that exist only when the flag was given.
				try {
					DbUtils.close(rs, stmt);
					if (rsSP != null) rsSP.close();
					if (stmtSPbyID != null) stmtSPbyID.close(); 
					if (stmtSPbyCalculation != null) stmtSPbyCalculation.close(); 
				} catch ( Exception e ) {
					ExceptionHandlerServer.handle( e );
				}
			}
		return al;
	}
	
	/**
	 * Reports whether any work order line with a default supplier is linked to the request, either
	 * directly or through WORKORDERLINEPURCHREQ.
	 */
	private boolean isExternalOrderMakeUp(Transaction trans,
			long purchaseRequestId) throws ServerArchipelException

	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// Each branch yields one count row, and UNION merges equal rows, but the sum is zero
			// only when both counts are zero. For example, counts 0 and 0 give N, while counts 2
			// and 2 merge into a single 2 and give Y.
			String sqlStatement = "select decode(sum(jj.aantal), 0, 'N', 'Y') result\n"
					+ "  from (select count(1) aantal\n"
					+ "          from workorderline wol\n"
					+ "         where wol.purchaserequest_id = ? "
					+ "          and wol.defaultsupplier_id is not null\n"
					+ "        union (select count(1) aantal\n"
					+ "                from workorderline wol, workorderlinepurchreq wolp\n"
					+ "               where wolp.workorderline_id = wol.workorderline_id\n"
					+ "                 and wolp.purchaserequest_id = ? "
					+ "                and wol.defaultsupplier_id is not null)) jj";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, purchaseRequestId);
			stmt.setLong(index++, purchaseRequestId);

			rs = stmt.executeQuery();
			// An aggregate query returns one row, so this branch is taken only if no row comes
			// back at all.
			if (!rs.next()) {
				return false;
			}
			return "Y".equals(rs.getString(1));

		} catch (Exception ex) {
			// Any failure is passed to the handler and then counted as false if the handler
			// returns.
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

	}
	
	@Override
	public void loadInfo( Connection conn, PreparedStatement stmt, PurchaseRequest po ) throws Exception
	{
		// Fills an existing request from the single-row select of getSQLSelectOneRecord, binding
		// the request's ID as the only parameter.
		int index = 1;
		PurchaseRequest purchaserequest = po;
		stmt.setLong( index, purchaserequest.getID() );
		ResultSet rs = null;
		try
			{
				rs = stmt.executeQuery();
				// A missing row is reported as an SQLException whose vendor code is NO_DATA_FOUND.
				if ( !rs.next() ) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

				// Column 1 is the ID already on the object, so reading starts at column 2 and
				// follows the column order of the select.
				index = 2;

				long id6 = rs.getLong(index++);
				if (rs.wasNull())
				{
					purchaserequest.setStockRoom( null );
				}
				else
				{
					purchaserequest.setStockRoom( new StockRoom( id6 ) );
				}

				long id7 = rs.getLong(index++);
				if (rs.wasNull())
				{
					purchaserequest.setSupplier( null );
				}
				else
				{
					purchaserequest.setSupplier( new Supplier( id7 ) );
				}

				long id8 = rs.getLong(index++);
				if (rs.wasNull())
				{
					purchaserequest.setProduct( null );
				}
				else
				{
					purchaserequest.setProduct( new Product( id8 ) );
				}

				long id9 = rs.getLong(index++);
				if (rs.wasNull())
				{
					purchaserequest.setSizeDefinition( null );
				}
				else
				{
					purchaserequest.setSizeDefinition( new SizeDefinition( id9 ) );
				}

				long id10 = rs.getLong(index++);
				if (rs.wasNull())
				{
					purchaserequest.setCustomer( null );
				}
				else
				{
					purchaserequest.setCustomer( new Customer( id10 ) );
				}

				purchaserequest.setRequestedStock( rs.getLong(index++) );
				purchaserequest.setRequestedDirectIssue( rs.getLong(index++) );
				purchaserequest.setCalculatedOrder( rs.getLong(index++) );
				purchaserequest.setQuantityOrder( rs.getLong(index++) );
				purchaserequest.setRequestedDate( rs.getDate(index++) );
				purchaserequest.setExpectedDeliveryDate( rs.getDate(index++) );
				
				purchaserequest.setBestPrice( "Y".equals( rs.getString(index++) ) );
				purchaserequest.setBestTerms( "Y".equals( rs.getString(index++) ) );
				purchaserequest.setPurchasePrice( rs.getDouble(index++) );
				purchaserequest.setSystemUserID( rs.getLong(index++) );
				purchaserequest.setTimestamp( rs.getTimestamp(index++) );
				// Column 18 is REQUESTEDGRADE_ID; only the ID is attached here, whereas
				// getCollection also loads the grade's details.
				long id18 = rs.getLong(index++);
				if (rs.wasNull())
				{
					purchaserequest.setRequestedGrade( null );
				}
				else
				{
					purchaserequest.setRequestedGrade( new QualityGrade( id18 ) );
				}
				purchaserequest.setPriority(rs.getInt(index++));
				purchaserequest.setRequestType(rs.getInt(index++));
				purchaserequest.setPoApprovalType(rs.getInt(index++));
			}
			finally
			{
				DbUtils.close(rs);
			}
		}

	/**
	 * Binds a request into the insert or update statement and executes it. On create it first
	 * draws a new ID and binds it first; on update the ID is bound last, in the WHERE clause. It
	 * returns the new ID on create and 0 on update.
	 */
	public long createOrStore( Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
	{
		long id = 0;
		int index = 1;
		PurchaseRequest purchaserequest = (PurchaseRequest) po;
		if (createOperation)
		{
			// Any failure to get the next ID is rethrown as an SQLException carrying the
			// msgFail_to_get_nextID resource message.
			try {id = getTableNextID( conn, "PURCHASEREQUEST" );}
			catch (Exception ex) {throw new SQLException( getResourceBundle().getString("msgFail_to_get_nextID"));}

			// The new ID is written onto the object before the insert runs, so the caller's object
			// carries it even if the insert later fails.
			purchaserequest.setID( id );

			stmt.setLong( index, purchaserequest.getID() );
			index++;
		}
		if (purchaserequest.getStockRoom() == null)
		{
			// Each optional foreign key is bound as a NUMERIC null when its object is absent.
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index, purchaserequest.getStockRoom().getID() );
		}
		index++;

		if (purchaserequest.getSupplier() == null)
		{
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index, purchaserequest.getSupplier().getID() );
		}
		index++;
		if (purchaserequest.getProduct() == null)
		{
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index, purchaserequest.getProduct().getID() );
		}
		index++;
		if (purchaserequest.getSizeDefinition() == null)
		{
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index, purchaserequest.getSizeDefinition().getID() );
		}
		index++;
		if (purchaserequest.getCustomer() == null)
		{
			stmt.setNull(index, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index, purchaserequest.getCustomer().getID() );
		}
		index++;
		
		stmt.setLong( index++, purchaserequest.getRequestedStock() );
		stmt.setLong( index++, purchaserequest.getRequestedDirectIssue() );
		stmt.setLong( index++, purchaserequest.getCalculatedOrder() );
		stmt.setLong( index++, purchaserequest.getQuantityOrder() );
		stmt.setDate( index++, purchaserequest.getRequestedDate() );
		stmt.setDate( index++, purchaserequest.getExpectedDeliveryDate() );
		stmt.setString( index++, purchaserequest.isBestPrice() ? "Y" : "N" );
		stmt.setString( index++, purchaserequest.isBestTerms() ? "Y" : "N" );
		stmt.setDouble( index++, purchaserequest.getPurchasePrice() );
		// The audit user comes from the sysUserID argument, not from the object, and the timestamp
		// is always the current time.
		stmt.setLong( index++, sysUserID );
		stmt.setTimestamp( index++, new java.sql.Timestamp (System.currentTimeMillis()) );
		// Priority, request type, requested grade, approval type and supplier product follow the
		// insert and update column order, which differs from the select order used by loadInfo.
		stmt.setInt( index++, purchaserequest.getPriority() );
		stmt.setInt( index++, purchaserequest.getRequestType() );
		if (purchaserequest.getRequestedGrade() == null)
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index++, purchaserequest.getRequestedGrade().getID() );
		}
		stmt.setInt( index++, purchaserequest.getPoApprovalType());
		if (purchaserequest.getSupplierProduct() == null)
		{
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		else
		{
			stmt.setLong( index++, purchaserequest.getSupplierProduct().getID());
		}
		
		if( !createOperation )
		{
			// The update's WHERE placeholder is the 22nd and last one.
			stmt.setLong( index++, po.getID() );
		}
		int rows = stmt.executeUpdate();

		if( !createOperation )
		{
		// An update that matches no row is reported as NO_DATA_FOUND; an insert's row count is not
		// checked.
		if ( rows == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		
		return id;
	}

	@Override
	public long create( Connection conn, PreparedStatement stmt, PurchaseRequest po, long sysUserID ) throws Exception
	{
		return createOrStore( conn, stmt, po, sysUserID, true );
	}

	@Override
	public void store( Connection conn, PreparedStatement stmt, PurchaseRequest po, long sysUserID ) throws Exception
	{
		createOrStore( conn, stmt, po, sysUserID, false );
	}


	/* ---------------- PersistenceDelegate methods ---------------- */
	private static String getSQLSelectAll()
	{
		// The column order here is what getCollection reads by number, so any column added or
		// moved must be matched there. The two subqueries sum reserved and stocked quantities for
		// the matched stock definition, over new grades and over used grades that are not defects.
		// Because nvl wraps the whole sum of the three stockquantity columns, a null in any one of
		// them counts that whole part as zero.
		String sqlStatement =
            "select PURCHASEREQUEST_ID, PURCHASEREQUEST.STOCKROOM_ID, PURCHASEREQUEST.SUPPLIER_ID,  PURCHASEREQUEST.PRODUCT_ID, PURCHASEREQUEST.SIZEDEFINITION_ID,  PURCHASEREQUEST.CUSTOMER_ID, REQUESTEDSTOCK,  REQUESTEDDIRECTISSUE,  CALCULATEDORDER, QUANTITYTOORDER, REQUESTEDDATE, EXPECTEDDELIVERYDATE, BESTPRICE, BESTTERMS, PURCHASEPRICE,  PURCHASEREQUEST.SYSTEMUSER_ID, PURCHASEREQUEST.TIMESTAMP,  SUPPLIER.NAME, SUPPLIER.SUPPLIERNUMBER,  PRODUCT.CODE, PRODUCT_DESC.DESCRIPTION,  SIZEDEFINITION.CODE, SIZEDEFINITION_DESC.DESCRIPTION,  CUSTOMER.CUSTOMERNUMBER, SUPPLIER.CURRENCY_ID, CUSTOMER.NAME, REQUESTEDGRADE_ID, SUPPLIER.SUPPLIERTYPE, SUPPLIER.SUPPLYINGSTOCKROOM_ID " +
            " ,PURCHASEREQUEST.PRIORITY, PURCHASEREQUEST.REQUESTTYPE, PURCHASEREQUEST.POAPPROVALTYPE, PRODUCTRANKING.PRODUCTRANKING_ID, PRODUCTRANKING.RANKING, MRPCODE.MRPCODE_ID, MRPCODE.CODE, CUSTOMERRANKING.CUSTOMERRANKING_ID, CUSTOMERRANKING.RANKING " +
            " ,PRODUCT.SHORTDESCRIPTION, SDI.STOCKDEFINITIONPERITEM_ID " +
            " , CASE  " + 
				"				WHEN (SELECT COUNT(1) " + 
				"           FROM WORKORDERLINE WOL " +
				"          WHERE WOL.PURCHASEREQUEST_ID = PURCHASEREQUEST.PURCHASEREQUEST_ID)" +
				"        +" +
				"        (SELECT COUNT(1)" + 
				"           FROM WORKORDERLINEEMBLEM WOLE " +
				"          WHERE WOLE.PURCHASEREQUEST_ID = PURCHASEREQUEST.PURCHASEREQUEST_ID) = 0" +
				"						THEN 'N' ELSE 'Y' END," +
				"(\n" + 
				"select sum( nvl(srg.qtynonunique, 0) + nvl (sq.QtyNonUnique + sq.QtyUnique + sq.qtyuniquewithmodifications, 0 ) )  from stockreservationpergrade  srg \n" + 
				"left outer join stockquantity sq on sq.stockreservationpergrade_id=srg.stockreservationpergrade_id\n" + 
				", qualitygrade qg\n" + 
				"where srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id\n" + 
				"and srg.qualitygrade_id=qg.qualitygrade_id\n" + 
				"and qg.newgarment='Y'\n" + 
				")," + 
				"("+// only non-defect used stock is counted
				"select sum( nvl(srg.qtynonunique, 0) + nvl (sq.QtyNonUnique + sq.QtyUnique + sq.qtyuniquewithmodifications, 0) ) " + 
				"from stockreservationpergrade  srg \n" + 
				"left outer join stockquantity sq on sq.stockreservationpergrade_id=srg.stockreservationpergrade_id\n" + 
				", qualitygrade qg\n" + 
				"where srg.stockdefinitionperitem_id=sdi.stockdefinitionperitem_id\n" + 
				"and srg.qualitygrade_id=qg.qualitygrade_id\n" + 
				"and qg.newgarment='N' and qg.defectitem='N'\n" +
				")," + 
				" SUPPLIER.ORDERFORMREMARK , SUPPLIER.SHIPMENTTYPE_ID" +
				", SDI.MINQTYNEW, SDI.MAXQTYNEW, SDI.MINQTYUSED, SDI.MAXQTYUSED" +
				", PURCHASEREQUEST.SUPPLIERPRODUCT_ID ";
		// The stock definition is matched on product, stock room, size and customer, with NVL
		// mapping a null customer to 0 so that a request without a customer matches a definition
		// without one. SUPPLIER, CUSTOMER, QUALITYGRADE and the rankings are outer joins, while
		// PRODUCT, SIZEDEFINITION and PRODUCTSIZE are inner joins, so a request is returned only
		// if its product-size pair exists in PRODUCTSIZE.
		sqlStatement += "from PURCHASEREQUEST " 
            + getCFsDescription("PURCHASEREQUEST.PRODUCT_ID", "PRODUCT")
            + getCFsDescription("PURCHASEREQUEST.SIZEDEFINITION_ID", "SIZEDEFINITION") 
            + "LEFT OUTER JOIN STOCKDEFINITIONPERITEM SDI " 
            + "  ON SDI.PRODUCT_ID = PURCHASEREQUEST.PRODUCT_ID " 
            + "  AND   SDI.STOCKROOM_ID=PURCHASEREQUEST.STOCKROOM_ID "
            + "  AND SDI.SIZEDEFINITION_ID=PURCHASEREQUEST.SIZEDEFINITION_ID "
            + "  AND NVL(SDI.CUSTOMER_ID, 0)=NVL(PURCHASEREQUEST.CUSTOMER_ID, 0)"				 
			+ "left outer join SUPPLIER on PURCHASEREQUEST.SUPPLIER_ID = SUPPLIER.SUPPLIER_ID " 
            + "left outer join (CUSTOMER left outer join CUSTOMERRANKING on CUSTOMER.CUSTOMERRANKING_ID = CUSTOMERRANKING.CUSTOMERRANKING_ID) on PURCHASEREQUEST.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " 
            + "left outer join QUALITYGRADE on PURCHASEREQUEST.REQUESTEDGRADE_ID = QUALITYGRADE.QUALITYGRADE_ID "  
            + ", SIZEDEFINITION, PRODUCT "
            + " left outer join PRODUCTRANKING on PRODUCT.PRODUCTRANKING_ID = PRODUCTRANKING.PRODUCTRANKING_ID "
            + " left outer join MRPCODE on PRODUCT.MRPCODE_ID = MRPCODE.MRPCODE_ID "
            + ", PRODUCTSIZE PS "
            + "where PRODUCT.PRODUCT_ID = PURCHASEREQUEST.PRODUCT_ID AND " 
            + " SIZEDEFINITION.SIZEDEFINITION_ID = PURCHASEREQUEST.SIZEDEFINITION_ID " 			
			+ " and PS.PRODUCT_ID = PRODUCT.PRODUCT_ID \r\n"+
			" and PS.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID \r\n" +
			"";

		return sqlStatement;
	}
	private static String getSQLSelectOneRecord()
		{
			// loadInfo relies on this column order, reading from STOCKROOM_ID at column 2 through
			// POAPPROVALTYPE at column 21.
			return "select PURCHASEREQUEST_ID, STOCKROOM_ID, SUPPLIER_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, CALCULATEDORDER, QUANTITYTOORDER, REQUESTEDDATE, EXPECTEDDELIVERYDATE, BESTPRICE, BESTTERMS, PURCHASEPRICE, SYSTEMUSER_ID, TIMESTAMP, REQUESTEDGRADE_ID, PRIORITY, REQUESTTYPE, POAPPROVALTYPE, SUPPLIERPRODUCT_ID from PURCHASEREQUEST where PURCHASEREQUEST_ID = ?";
		}
	private static String getSQLInsert()
		{
			// There are 22 placeholders, one for each listed column, matching the 22 values bound
			// by createOrStore on create.
			return "insert into PURCHASEREQUEST (PURCHASEREQUEST_ID, STOCKROOM_ID, SUPPLIER_ID, PRODUCT_ID, SIZEDEFINITION_ID, CUSTOMER_ID, REQUESTEDSTOCK, REQUESTEDDIRECTISSUE, CALCULATEDORDER, QUANTITYTOORDER, REQUESTEDDATE, EXPECTEDDELIVERYDATE, BESTPRICE, BESTTERMS, PURCHASEPRICE, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, REQUESTTYPE, REQUESTEDGRADE_ID, POAPPROVALTYPE, SUPPLIERPRODUCT_ID ) values ( " 
				+ getParams(22) 
				+ ")";		
		}
	private static String getSQLUpdate()
		{
			// There are 21 SET placeholders followed by the ID in the WHERE clause, 22 in all,
			// matching createOrStore on update.
			return "update PURCHASEREQUEST set STOCKROOM_ID = ?, SUPPLIER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, CUSTOMER_ID = ?, REQUESTEDSTOCK = ?, REQUESTEDDIRECTISSUE = ?, CALCULATEDORDER = ?, QUANTITYTOORDER = ?, REQUESTEDDATE = ?, EXPECTEDDELIVERYDATE = ?, BESTPRICE = ?, BESTTERMS = ?, PURCHASEPRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? , PRIORITY = ?, REQUESTTYPE = ?, REQUESTEDGRADE_ID = ?, POAPPROVALTYPE = ?, SUPPLIERPRODUCT_ID = ?  where PURCHASEREQUEST_ID = ? ";
		}
	private static String getSQLDelete()
		{
			return "delete from PURCHASEREQUEST where PURCHASEREQUEST_ID = ? ";
		}
	private static String getLockAndGetUpdateInfo()
		{
			// Locks the row and reads its audit user and timestamp: Oracle uses FOR UPDATE, and
			// other servers use the holdlock and rowlock table hints.
			if ( isOracleServer() )
				return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUEST where PURCHASEREQUEST_ID = ? for update ";
			else
				return "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEREQUEST with (holdlock,rowlock) where PURCHASEREQUEST_ID = ? ";
			}

	/**
	 * Maps a property name to the SQL column or expression used for it; the names are
	 * case-sensitive, and an unknown name gives null. The expressions use tables and aliases
	 * joined in getSQLSelectAll, such as SDI, PRODUCTRANKING and MRPCODE.
	 */
	public String getDBColumnByProperty( String property )
	{	
		if( property.equals( "stockRoom" ) )
			return "PURCHASEREQUEST.STOCKROOM_ID";
		if( property.equals( "requestedStock" ) )
			return "PURCHASEREQUEST.REQUESTEDSTOCK";
		if( property.equals( "calculatedOrder" ) )
			return "PURCHASEREQUEST.CALCULATEDORDER";
		if( property.equals( "quantityOrder" ) )
			return "PURCHASEREQUEST.QUANTITYTOORDER";
		if( property.equals( "requestedDate" ) )
			return "PURCHASEREQUEST.REQUESTEDDATE";
		if( property.equals( "expectedDeliveryDate" ) )
			return "PURCHASEREQUEST.EXPECTEDDELIVERYDATE";
		if( property.equals( "bestPrice" ) )
			return "PURCHASEREQUEST.BESTPRICE";
		if( property.equals( "bestTerms" ) )
			return "PURCHASEREQUEST.BESTTERMS";
		if( property.equals( "purchasePrice" ) )
			return "PURCHASEREQUEST.PURCHASEPRICE";
		if( property.equals( "requestedDirectIssue" ) )
			return "PURCHASEREQUEST.REQUESTEDDIRECTISSUE";
		if( property.equals( "priority" ) )
			return "PURCHASEREQUEST.PRIORITY";
		if( property.equals( "requestType" ) )
			return "PURCHASEREQUEST.REQUESTTYPE";
		if( property.equals( "product_ranking" ) )
			return "PRODUCTRANKING.RANKING";
		if( property.equals( "product_mrp_code" ) )
			return "MRPCODE.CODE";
		if( property.equals( "customer_ranking" ) )
			return "CUSTOMERRANKING.RANKING";
		// Gives Y when SUPPLIERTYPE is 1 and N otherwise, so this property compares against a
		// flag, not a supplier ID.
		if( property.equals( "supplier" ) )
			return "decode(SUPPLIER.SUPPLIERTYPE, 1, 'Y', 'N' )";
		// Gives the text New or Used from the grade's NEWGARMENT flag.
		if( property.equals( "requestedGrade" ) )
			return "decode(QUALITYGRADE.NEWGARMENT, 'Y', 'New', 'Used' )";
		if( property.equals( "requestedGradeCode" ) )
			return "QUALITYGRADE.CODE";
		if( property.equals( "minstockqtynew" ) )
			return "SDI.MINQTYNEW";
		if( property.equals( "maxstockqtynew" ) )
			return "SDI.MAXQTYNEW";
		if( property.equals( "minstockqtyused" ) )
			return "SDI.MINQTYUSED";
		if( property.equals( "maxstockqtyused" ) )
			return "SDI.MAXQTYUSED";
		if( property.equals( "poApprovalType" ) )
			return "PURCHASEREQUEST.POAPPROVALTYPE";
		if(property.equals("SupplierProduct"))
			return "PURCHASEREQUEST.SUPPLIERPRODUCT_ID";
		
		return null;
	}
	/**
	 * Delete all records in the DB meeting the SelectionCriteria
	 * @return void
	 */
	@Override
	public void deleteRecords(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		// Deletes every request matching the criteria, or every request when sc is null. It first
		// clears WORKORDERLINEEMBLEM references to those requests, stamping them with the
		// transaction's user and the current time, and then deletes the requests.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = trans.getConnection();
		try
		{
			
			// First check, if we actually are going to delete anything!
			String sqlTestForData =	"select min(purchaserequest_id) from PURCHASEREQUEST "
								+ "WHERE "
								+ " 0 = 0 ";
			// The 0 = 0 clause lets the criteria always be appended with AND, and leaves the query
			// unrestricted when there are no criteria.
			if (sc!=null)
			{
				sqlTestForData += " AND " + getSQLWhere( sc );
			}
			stmt = con.prepareStatement( sqlTestForData );
			if (sc!=null)
			{
				doBindVariables( stmt, sc );
			}

			rs = stmt.executeQuery();

			if ( !rs.next() )
				return;
			
			DbUtils.close(stmt);
			DbUtils.close(rs);

			
			// First we set to null the work order line emblem references to the records
			String sqlUpdateForNull = "update workorderlineemblem " 
								 + " set purchaserequest_id = null, "
								 + "    systemuser_id = ?, timestamp = ? "
								 + "where purchaserequest_id in " 
								 + "(select purchaserequest_id from PURCHASEREQUEST " 
								 + "WHERE "
								 + " 0 = 0 ";
			if (sc!=null)
			{
				sqlUpdateForNull += " AND " + getSQLWhere( sc );
			}
			sqlUpdateForNull += " ) ";
			// The user and timestamp take placeholders 1 and 2, so the criteria placeholders
			// inside the subquery start at 3.
			stmt = con.prepareStatement( sqlUpdateForNull );
			stmt.setLong( 1, trans.getSysUserID() );
			stmt.setTimestamp( 2, new java.sql.Timestamp (System.currentTimeMillis()) );
			if (sc!=null)
			{
				doBindVariables( 3, stmt, sc );
			}
			stmt.execute();
			DbUtils.close(stmt);

			// Now we can delete the specified records
			String sqlStatement = "DELETE PURCHASEREQUEST "
						+ "WHERE "
						+ " 0 = 0 ";
			if (sc!=null)
			{
				sqlStatement += " AND " + getSQLWhere( sc );
			}
			// No placeholder comes before the criteria in this DELETE, so they fill the statement
			// from the first position.
			stmt = con.prepareStatement( sqlStatement );
			if (sc!=null)
			{
				doBindVariables( stmt, sc );
			}
			stmt.execute();
		}
		catch( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{	
		 	DbUtils.close(rs,stmt);
		}
	}

	@Override
	public long getUnique(Transaction trans, PurchaseRequest po) throws ServerArchipelException
	{
		// Finds the ID of a request with the same product, size, stock room, customer, supplier
		// and priority. Product, size and stock room must be set on the object.
		PurchaseRequest purchaseRequest = po;

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
        	String sqlStatement = "select PURCHASEREQUEST_ID from PURCHASEREQUEST where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and STOCKROOM_ID = ? ";

        	// A missing customer or supplier is matched as a null or 0 column without a
        	// placeholder, so the number of placeholders varies. For example, with no customer and
        	// supplier 12 there are five: product, size, stock room, supplier and priority.
        	if (purchaseRequest.getCustomer() ==  null)
        	{
        		sqlStatement += "and nvl(CUSTOMER_ID, 0) = 0 ";
        	}
        	else
        	{
        		sqlStatement += "and CUSTOMER_ID = ? ";
        	}

        	if (purchaseRequest.getSupplier() ==  null)
        	{
        		sqlStatement += "and nvl(SUPPLIER_ID, 0) = 0  ";
        	}
        	else 
        	{
        		sqlStatement += "and SUPPLIER_ID = ? ";
        	}

        	sqlStatement += "and PRIORITY = ? ";
        	
        	stmt = con.prepareStatement( sqlStatement );
        	
        	int index = 1;
			stmt.setLong( index++, purchaseRequest.getProduct().getID() );
			stmt.setLong( index++, purchaseRequest.getSizeDefinition().getID() );
			stmt.setLong( index++, purchaseRequest.getStockRoom().getID() );
			
			if (purchaseRequest.getCustomer() !=  null)
			{
				stmt.setLong( index++, purchaseRequest.getCustomer().getID() );
			}
			
			if (purchaseRequest.getSupplier() !=  null)
			{
				stmt.setLong( index++, purchaseRequest.getSupplier().getID() );
			}
			stmt.setInt(index++, purchaseRequest.getPriority());
			
			rs = stmt.executeQuery();

			// When several rows match, the first one returned is used; when none match, the result
			// is -1.
			if ( !rs.next() ) return -1;
				
			return rs.getLong(1);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Reached only when the handler returns without throwing, so -1 also stands for a failed
		// lookup.
		return -1;
	}

	protected void actionsBeforeRemovePO(Transaction trans, long id)
			throws ServerArchipelException {
		// Clears the references from WORKORDERLINEEMBLEM and then from WORKORDERLINE to the given
		// request, stamping each changed row with the transaction's user and the current time, so
		// that no work order row still points at the request being removed.
		PreparedStatement stmt = null;
		Connection con = trans.getConnection();
		try
		{
			// First we set to null all foreign keys pointing to the record
			String sqlStatement = "update workorderlineemblem " 
								 + " set purchaserequest_id = null, "
								 + "    systemuser_id = ?, timestamp = ? "
								 + "where purchaserequest_id = ? "; 
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, trans.getSysUserID() );
			stmt.setTimestamp( 2, new java.sql.Timestamp (System.currentTimeMillis()) );
			stmt.setLong(3, id);
			stmt.execute();
			DbUtils.close(stmt);
			sqlStatement = "update workorderline " 
				 + " set purchaserequest_id = null, "
				 + "    systemuser_id = ?, timestamp = ? "
				 + "where purchaserequest_id = ? "; 
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, trans.getSysUserID() );
			stmt.setTimestamp( 2, new java.sql.Timestamp (System.currentTimeMillis()) );
			stmt.setLong(3, id);
			stmt.execute();
		}
		catch( Exception e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{	
			DbUtils.close(stmt);
		}
	}
	/* ---------------- setLockAndGetUpdateInfo ---------------- */
	@Override
	public void setLockAndGetUpdateInfo( boolean notNull )
	{
		// Passing false sets the lock query to null, and passing true rebuilds it for the current
		// server type.
		if (!notNull)
		{
			LOCK_AND_GET_UPD_INFO = null;
		}
		else
		{
			LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		}
	}
}
