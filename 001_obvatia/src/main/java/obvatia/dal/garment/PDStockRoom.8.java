package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom
{
    private final static String INSERT_SUPPL  = "insert into STOCKROOMSUPPLIER( STOCKROOM_ID, SUPPLIER_ID, BUYERCODE, SYSTEMUSER_ID,TIMESTAMP ) values ("+ getParams( 5 ) +") ";
    private final static String UPDATE_SUPPL  = "update STOCKROOMSUPPLIER set STOCKROOM_ID=?, SUPPLIER_ID=?, BUYERCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOM_ID = ? and SUPPLIER_ID = ? ";
    
    @Override
    public ArrayList getAllSuppliers( Transaction trans, long stockroomID ) throws ServerArchipelException 
    {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try
        {
            String sqlStatement = "select A.STOCKROOM_ID,A.SUPPLIER_ID,A.BUYERCODE,A.SYSTEMUSER_ID,A.TIMESTAMP, B.SUPPLIERNUMBER,B.NAME," +
                                                                                                                 "B.sendpurchaseorder,B.SUPPLIERTYPE, B.DATEACTIVE, B.DATEINACTIVE "+
                                  " from STOCKROOMSUPPLIER A,SUPPLIER B" +
                                  " where STOCKROOM_ID =  ?" +
                                  " AND A.SUPPLIER_ID = B.SUPPLIER_ID ";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong( 1, stockroomID );
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint; the list grows as rows are read.
            al = new ArrayList( rs.getFetchSize() );
            while( rs.next() )
            {
                StockRoomSupplier srs = new StockRoomSupplier();
                srs.setStockroom( new StockRoom(stockroomID) );
                srs.setSupplier( new Supplier( rs.getLong(2)) );
                srs.setBuyercode(  rs.getString(3));
                srs.setSystemUserID( rs.getLong(4) );
                srs.setTimestamp( rs.getTimestamp(5));
                srs.getSupplier().setSupplierNumber(rs.getInt(6));
                srs.getSupplier().setName(rs.getString(7));
                srs.getSupplier().setSendPurchaseOrder(rs.getInt(8));
                srs.getSupplier().setSupplierType(rs.getInt(9));
                srs.getSupplier().setDateactive(rs.getDate(10));
                srs.getSupplier().setDateinactive(rs.getDate(11));
                // wasNull refers to the last column read, DATEINACTIVE; when it is null the
                // supplier type is set to -1.
                if( rs.wasNull() )
                    srs.getSupplier().setSupplierType(-1);

                al.add( srs );
            }
        }catch( Exception e ){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close( rs, stmt );
        }
        // Stays null if the query fails before the list is created and the handler does not throw.
        return al;
    }
    
    public void insertUpdateSupplier( Transaction trans, PersistentObject po, long parentID, boolean insert ) throws ServerArchipelException
    {
        StockRoomSupplier srs = (StockRoomSupplier) po;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = trans.getConnection();
            long sysUserID = trans.getSysUserID();
            // Both statements bind the same first five values; only the update adds the key pair
            // at positions 6 and 7.
            stmt = conn.prepareStatement( (insert ? INSERT_SUPPL : UPDATE_SUPPL) );
            stmt.setLong(1, parentID);
            stmt.setLong(2, srs.getSupplier().getID());
            stmt.setString(3, srs.getBuyercode());
            // The user id comes from the transaction, not from the StockRoomSupplier.
            stmt.setLong(4, sysUserID);
            // The timestamp is always the server's current time, not the value held by the object.
            stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            if (insert == false)
            {
                stmt.setLong(6, parentID);
                stmt.setLong(7, srs.getSupplier().getID());
            }
            stmt.execute();
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close( stmt );
        }

    }
    
    @Override
    public void removeSupplier( Transaction trans, long stockRoomID, long supplierID ) throws ServerArchipelException 
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = trans.getConnection();
            stmt = conn.prepareStatement("delete from STOCKROOMSUPPLIER where STOCKROOM_ID=? and SUPPLIER_ID=? ");
            stmt.setLong(1, stockRoomID);
            stmt.setLong(2, supplierID);
            int rows = stmt.executeUpdate();
            // Deleting a missing link is reported as NO_DATA_FOUND through the handler rather than
            // ignored.
            if (rows == 0)
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }catch( Exception ex ){
            ExceptionHandlerServer.handle(ex);
        }finally{
            DbUtils.close( stmt );
        }

    }
    
    /**
     * Deletes, inserts or updates each supplier of the stock room according to its db flag.
     */
    protected void storeAllSuppliers(Transaction trans, PersistentObject po) throws ServerArchipelException
    {
        final StockRoom stockroom = (StockRoom) po;
        // A null supplier list means nothing to store.
        if ( stockroom.getAllSuppliers() != null)
        {
            for ( Iterator it = stockroom.getAllSuppliers().iterator(); it.hasNext(); )
            {
                StockRoomSupplier srs = (StockRoomSupplier) it.next();
                // Flags are checked independently; any flag other than 'D', 'I' or 'U' leaves the
                // supplier untouched. The stockroom's own id is used as the parent key, not the
                // one stored on each supplier.
                if (srs.getDbFlag() == 'D')
                    removeSupplier( trans, stockroom.getID(), srs.getSupplier().getID() );
                if (srs.getDbFlag() == 'I')
                    insertUpdateSupplier(  trans, srs, stockroom.getID(), true );
                if (srs.getDbFlag() == 'U')
                    insertUpdateSupplier(  trans, srs, stockroom.getID(), false );
             }
        }
    	}
		
	/**
	 *
	 * @param trans - the passed in Transaction
	 * @return       0 if the supplier can be removed from the stock room, otherwise the code of the first usage found
	 * @throws ServerArchipelException
	 */
	@Override
	public int canDeleteStockRoomSupplier ( Transaction trans, long stockRoomID, long supplierID )
		throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Open purchase orders are those whose status code is neither of the two bound codes.
			String sqlStatement = "select a.stockroom_id from purchaseorderheader a ,status s where a.stockroom_id = ? and a.supplier_id = ? and a.status_id = s.status_id and s.code <> ? and s.code <> ? ";
			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setString( 3, "40" );
			stmt.setString( 4, "50" );
			rs = stmt.executeQuery ();
			// Each check returns its own code at the first match, so the number tells the caller
			// which kind of usage blocks the removal; 0 is returned only after all eleven checks
			// find nothing.
			if ( rs.next() )
				return 1;
			// The previous result set and statement are closed before reuse, since the finally
			// block only closes the last ones held.
			rs.close();
			stmt.close();

			sqlStatement = "select a.customer_id from stockdefinitionperitem a where a.stockroom_id = ? and a.defaultsupplier_id = ? ";
			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 2;
			rs.close();
			stmt.close();

			// Checks 3 to 5 cover the preferred external supplier at definition levels 1, 2 and 3;
			// level 1 rules carry the stockroom directly, levels 2 and 3 reach it through a
			// stockroom product or stock definition.
			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR " +
										 "WHERE SCR.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDEXTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 1 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 3;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKROOMPRODUCT SRP " +
										 "WHERE SCR.STOCKROOMPRODUCT_ID = SRP.STOCKROOMPRODUCT_ID  " +
											 " AND SRP.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDEXTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 2 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 4;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKDEFINITIONPERITEM SDPI " +
										 "WHERE SCR.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID  " +
											 " AND SDPI.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDEXTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 3 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 5;
			rs.close();
			stmt.close();

			// Checks 6 to 8 repeat the three levels for the preferred internal supplier.
			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR " +
										 "WHERE SCR.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDINTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 1 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 6;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKROOMPRODUCT SRP " +
										 "WHERE SCR.STOCKROOMPRODUCT_ID = SRP.STOCKROOMPRODUCT_ID  " +
											 " AND SRP.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDINTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 2 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 7;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM SUPPLYCHAINRULES SCR, STOCKDEFINITIONPERITEM SDPI " +
										 "WHERE SCR.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID  " +
											 " AND SDPI.STOCKROOM_ID = ?  " +
											 " AND SCR.PREFERREDINTERNALSUPPLIER_ID = ?  " +
											 " AND SCR.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 3 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 8;
			rs.close();
			stmt.close();

			// Checks 9 to 11 repeat the three levels for the internal supply chain.
			sqlStatement = "SELECT 1 " +
										 " FROM INTERNALSUPPLYCHAIN ISC " +
										 "WHERE ISC.STOCKROOM_ID = ?  " +
											 " AND ISC.SUPPLIER_ID = ?  " +
											 " AND ISC.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 1 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 9;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM INTERNALSUPPLYCHAIN ISC, STOCKROOMPRODUCT SRP " +
										 "WHERE ISC.STOCKROOMPRODUCT_ID = SRP.STOCKROOMPRODUCT_ID  " +
											 " AND SRP.STOCKROOM_ID = ?  " +
											 " AND ISC.SUPPLIER_ID = ?  " +
											 " AND ISC.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 2 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 10;
			rs.close();
			stmt.close();

			sqlStatement = "SELECT 1 " +
										 " FROM INTERNALSUPPLYCHAIN ISC, STOCKDEFINITIONPERITEM SDPI " +
										 "WHERE ISC.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID  " +
											 " AND SDPI.STOCKROOM_ID = ?  " +
											 " AND ISC.SUPPLIER_ID = ?  " +
											 " AND ISC.DEFINITIONLEVEL = ?";

			stmt = con.prepareStatement ( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, supplierID );
			stmt.setInt  ( 3, 3 );
			rs = stmt.executeQuery ();
			if ( rs.next() )
				return 11;
			rs.close();
			stmt.close();
		}
		catch( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}

		return 0;
	}

	@Override
	public ArrayList getStockRoomSuppliersPerProduct( Transaction trans, long stockRoomID, long productID ) throws ServerArchipelException
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try
		{
			// Only the stockroom and product are filtered; supplier c is not joined to a or b in
			// the where clause.
			String sqlStatement = "select c.supplier_id,c.suppliernumber, c.name from stockroomsupplier a, supplierproduct b, supplier c where a.stockroom_id = ? and a.supplier_id = b.supplier_id and b.product_id = ? ";
			stmt = con.prepareStatement( sqlStatement );
			stmt.setLong( 1, stockRoomID );
			stmt.setLong( 2, productID );
			rs = stmt.executeQuery();
			al = new ArrayList( rs.getFetchSize() );
			while( rs.next() )
			{
				Supplier supplier = new Supplier( rs.getLong( 1 ) );
				supplier.setSupplierNumber( rs.getInt( 2 ) );
				supplier.setName( rs.getString( 3 ) );
				al.add( supplier );
			}
		}
		catch( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}

		return al;
	}

	/**
	 * Get All Available Products, in a StockRoom/Customer, as product Per Stock
	 */
	public ArrayList getAllAvailableProducts( Transaction trans, long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc ) throws ServerArchipelException
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final ArrayList al = new ArrayList();
		// The result is discarded; the language id is fetched again for each binding below.
		getSession().getCurrentLanguage().getID();
		boolean hasAdvancedPurchasing = false;

		// A failure here is passed to the handler; if it does not throw, the query is built as if
		// advanced purchasing were off.
		try
		{
			hasAdvancedPurchasing = AppServer.getInstance().hasModule ( "ADVANCEDPURCHASING" );
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}

		try
		{
			String sqlStatement = "select product.product_id, product.code," +
																									PersistenceDelegate.getCFsDescriptionSubSelect( "product.PRODUCT_ID", "PRODUCT" ) + ", " +
																								  "product.model,fabric.code, color.code," +
																									PersistenceDelegate.getCFsDescriptionSubSelect( "COLOR.COLOR_ID", "COLOR" ) + ", " +
																									PersistenceDelegate.getCFsDescriptionSubSelect( "FABRIC.FABRIC_ID", "FABRIC" );
			if ( !hasAdvancedPurchasing )
				sqlStatement += ", supplier.supplier_id, supplier.name ";
			sqlStatement += "from  product";
			if ( !hasAdvancedPurchasing )
				sqlStatement += " join supplier on product.supplier_id = supplier.supplier_id ";
			sqlStatement += " , fabric, color ";
			// The stockroom and ownership flag are bound before any customer parameters, so every
			// optional clause below must keep its placeholders in the same order as the binding
			// block.
			sqlStatement += " where product.recordpassivestock = 'Y' and product.fabric_id = fabric.fabric_id and product.color_id = color.color_id and not exists (select 1 from stockdefinitionperitem a where a.stockroom_id = ? and a.customerowned = ? and a.product_id = product.product_id ";
			// With a customer, the not-exists subquery is closed after a customer filter and the
			// product must also be on that customer's active product list for today; without one,
			// the subquery is closed bare.
			if ( customerRelatedID > 0 )
				sqlStatement = sqlStatement + " and a.customer_id = ? ) and exists (select 1 from productlistpercustomer b where b.customer_id = ? and b.product_id = product.product_id " +
                                              " and b.dateactive <= ? and b.dateinactive >= ? and b.customerrelated = 'Y') ";
			else
				sqlStatement = sqlStatement + ")";

			// The typeofmerchandise 4 filter is skipped only for a laundry-owned query without a
			// customer whose stock room has service emblems; every other path adds it.
			if ( customerRelatedID <= 0 )
			{
				if ( laundryOwned )
				{
					boolean serviceEmblems = ( isStockRoomServiceEmblems ( trans, stockroomID ) );

					/* add this filter only if the stock room has no service emblems */
					if ( !serviceEmblems )
						sqlStatement += " and product.typeofmerchandise <> 4";
				}
				else
					sqlStatement += " and product.typeofmerchandise <> 4";
			}
			else
				sqlStatement += " and product.typeofmerchandise <> 4";

			final String sqlWhere = getSQLWhere( sc );
			if( sqlWhere != null )
				sqlStatement = sqlStatement.concat( " AND " + sqlWhere );

			sqlStatement += " order by product.code";

			// Bind order: three language ids for the description subselects in the select list,
			// then stockroom, ownership flag, the four customer values if a customer is given,
			// then the selection criteria.
			stmt = con.prepareStatement( sqlStatement );
      int i = 1;
			stmt.setLong( i++, getSession().getCurrentLanguage().getID() );
			stmt.setLong( i++, getSession().getCurrentLanguage().getID() );
			stmt.setLong( i++, getSession().getCurrentLanguage().getID() );
      stmt.setLong( i++, stockroomID );
			// A laundry-owned query looks for definitions with customerowned 'N', otherwise 'Y'.
			stmt.setString( i++, (laundryOwned?"N":"Y") );
			if( customerRelatedID > 0 )
			{
				stmt.setLong( i++, customerRelatedID );
				stmt.setLong( i++, customerRelatedID );
				stmt.setDate( i++, new Date( System.currentTimeMillis() ) );
				stmt.setDate( i++, new Date( System.currentTimeMillis() ) );
			}
      // Criteria binding starts at the next free index, so it must stay last.
      if( sqlWhere != null )
				this.doBindVariables( i, stmt, sc );

			rs = stmt.executeQuery();

			// Rows are folded into one ProductPerStock per product id, which relies on rows of the
			// same product arriving next to each other under the order by product.code. A product
			// id of 0 counts as no previous product.
			long prevProductID = 0;
			long productID = 0;
			ProductPerStock pps = null;
			int idx = 0;
			while( rs.next() )
			{
				idx = 1;
				productID = rs.getLong(idx++);
				if ( prevProductID != productID )
				{
					// The finished previous product is added when a new id starts; the last one is
					// added after the loop.
					if ( prevProductID != 0 )
					{
						pps.setCustomerID( customerRelatedID );
						al.add( pps );
					}
					// New product
					pps = new ProductPerStock();
					pps.setAssignedProduct( false );
          prevProductID = productID;
				}
				pps.setProductID( productID );
				pps.setProductCode( rs.getString( idx++ ) );
				pps.setProductDescription( rs.getString( idx++ ) );
				pps.setModel( "Y".equals( rs.getString( idx++ ) ) );
				pps.setFabricCode( rs.getString( idx++ ) );
				pps.setColorCode( rs.getString( idx++ ) );
				pps.setColorDescription( rs.getString( idx++ ) );
				pps.setFabricDescription( rs.getString( idx++ ) );
				// Supplier columns exist only without advanced purchasing, so reading them must
				// follow the same flag as building the query.
				if ( !hasAdvancedPurchasing )
				{
					pps.setSupplier( new Supplier( rs.getLong( idx++ ) ) );
					pps.setSupplierName( rs.getString( idx++ ) );
				}
				else
				{
					pps.setSupplier( null );
				}
			}
			// Null only when the query returned no rows, leaving the list empty.
			if ( pps != null )
			{
				pps.setCustomerID( customerRelatedID );
				al.add( pps );
			}
		}
		catch( SQLException e )
		{
			ExceptionHandlerServer.handle( e );
		}
		finally
		{
			DbUtils.close( rs, stmt );
		}

    return al;
	}
  
	/**
	 * Get Available Stock
	 */
	public long getAvailableStock( Transaction trans, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer, long prefferedStockroomID ) throws ServerArchipelException
	{
		// The preferred stockroom is passed on with -999 and true as the two extra arguments.
		return getAvailableStock(trans, customerID, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique, addModif, isBillToCustomer,
				prefferedStockroomID, -999, true);
	}

}
