/*
 * Records which unique items have been scanned into a sterilization run, together with each item's
 * product, size and finishing method, and keeps a per-workstation label counter in
 * orlabelsperworkstation in step with those links. The constructor hands the insert, update,
 * delete and single-row select statements to PersistenceDelegate, and the overridden create and
 * store both bind their parameters through createOrStore. storeIDCodePerSterilizationRun resolves
 * a scanned code, validates the product, rejects a second scan into the same run, writes the link
 * and raises the counter. disconnectUniqueItem deletes a link and lowers the counter.
 * getCollection and getQtyIDCodesPerSterilizationRun read the table back.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.UniqueItemsPerSterilizationRun;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDUniqueItemsPerSterilizationRun extends PersistenceDelegate< UniqueItemsPerSterilizationRun > 
										implements IPDUniqueItemsPerSterilizationRun
{
	/**
	 * Label counter delegate, used by storeIDCodePerSterilizationRun to load, store or create the
	 * orlabelsperworkstation row for a run, workstation, product, size and finishing method.
	 */
	private IPDOrLabelsPerWorkstation pdOrLabelsPerWorkstation;
	/**
	 * Unique item delegate, used by getCollection to fill in each row's unique item with a further
	 * load per row.
	 */
	private IPDUniqueItem pdUniqueItem;

	/**
	 * The four statements use different column orders: the insert binds run, product, size,
	 * finishing method, then unique item, while the update binds run and unique item first.
	 * createOrStore must bind in exactly these orders, so any change to a statement needs the
	 * matching change there.
	 */
	public PDUniqueItemsPerSterilizationRun()
	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	
	/**
	 * Intentionally does nothing.
	 */
	public void removeObject ( Transaction trans, PersistentObject obj ) throws ServerArchipelException {}

	
	/**
	 * This function will return me a collection of UniqueItemsPerSterilizationRun objects based on the
	 * given selection criteria.
	 * @param trans The Transaction object.
	 * @param sc The selection criteria.
	 * @return All the retrieved UniqueItemsPerSterilizationRun objects as an ArrayList object
	 * @exception ServerArchipelException
	 */
	public ArrayList getCollection ( Transaction trans, SelectionCriteria sc ) throws ServerArchipelException
	{
		// No statement-level transaction handling happens here; the query runs on the
		// Transaction's connection as it stands.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
			
		try
		{
			String sqlStatement = " select US.STERILIZATIONRUN_ID, US.PRODUCT_ID, US.SIZEDEFINITION_ID, US.FINISHINGMETHOD_ID, US.UNIQUEITEM_ID, US.TIMESTAMP,  US.SYSTEMUSER_ID from UNIQUEITEMSPERSTERILIZATIONRUN US ";
			// When getSQLWhere returns null, no WHERE clause is added and no variables are bound,
			// so every row of the table is returned.
			String sqlWhere = getSQLWhere ( sc );
			if (sqlWhere!=null)
				sqlStatement = sqlStatement.concat ( "WHERE "+sqlWhere );
			stmt = con.prepareStatement ( sqlStatement );
			if (sqlWhere!=null) doBindVariables ( stmt, sc );
			rs = stmt.executeQuery ();
			// The fetch size is only an initial capacity for the list; it does not limit how many
			// rows are read.
			al = new ArrayList ( rs.getFetchSize() );
			int idx = 1;
			while ( rs.next() )
			{
				// The column index restarts at 1 for each row and follows the select list order,
				// so reordering the select columns requires reordering these reads.
				idx = 1;
				UniqueItemsPerSterilizationRun uniqueItemsPerSterilizationRun = new UniqueItemsPerSterilizationRun();
				uniqueItemsPerSterilizationRun.setSterilizationRun ( new SterilizationRun(rs.getLong(idx++)) );
				uniqueItemsPerSterilizationRun.setProduct ( new Product(rs.getLong(idx++)) );
				uniqueItemsPerSterilizationRun.setSizeDefinition ( new SizeDefinition(rs.getLong(idx++)) );
				uniqueItemsPerSterilizationRun.setFinishingMethod ( new FinishingMethod(rs.getLong(idx++)) );
				// Every row's unique item is built as a UniqueItemPool, whatever the item's pool
				// flag is, and is then filled by loadInfo. The run, product, size and finishing
				// method stay as ID-only objects.
				UniqueItemPool uniqueitem = new UniqueItemPool(rs.getLong(idx++));
				pdUniqueItem.loadInfo(trans, uniqueitem);
				uniqueItemsPerSterilizationRun.setUniqueItem(uniqueitem);
				uniqueItemsPerSterilizationRun.setTimestamp ( rs.getTimestamp( idx++ ) );
				uniqueItemsPerSterilizationRun.setSystemUserID ( rs.getLong ( idx++ ) );
				al.add ( uniqueItemsPerSterilizationRun );
			}
		}
		catch ( SQLException e ) { ExceptionHandlerServer.handle(e); }
		finally { DbUtils.close(rs, stmt); }
		return al; 
	}

	/**
	 * @see PersistenceDelegate.create
	 * @see obvatia.bl.PersistentObject
	 */
	@Override
	public long create ( Connection conn, PreparedStatement stmt, UniqueItemsPerSterilizationRun po, long sysUserID ) throws Exception
	{
		// createOrStore returns 0 on both paths, so create always yields 0 rather than a generated
		// key.
		return createOrStore ( conn, stmt, po, sysUserID, true );
	}

	/**
	 * @see PersistenceDelegate.store
	 * @see obvatia.bl.ors.UniqueItemsPerSterilizationRun
	 */
	@Override
	public void store ( Connection conn, PreparedStatement stmt, UniqueItemsPerSterilizationRun po, long sysUserID ) throws Exception
	{
		createOrStore ( conn, stmt, po, sysUserID, false );
	}

	/**
	 * Selects one link by its composite key of sterilization run and unique item; the same pair is
	 * the key of the update and delete statements.
	 */
	private static String getSQLSelectOneRecord ()
	{
		return "select sterilizationrun_id, uniqueitem_id, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,  timestamp, systemuser_id " + " from uniqueitemspersterilizationrun where sterilizationrun_id = ? " + "  and uniqueitem_id = ?";
	}

	private static String getSQLInsert ()
	{
		// getParams(7) supplies the placeholders for the seven listed columns, bound by the create
		// branch of createOrStore in this column order.
		return "INSERT INTO UNIQUEITEMSPERSTERILIZATIONRUN (STERILIZATIONRUN_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID,  UNIQUEITEM_ID, TIMESTAMP, SYSTEMUSER_ID) values ( "+getParams(7)+" )"; 
	}

	private static String getSQLUpdate ()
	{
		return "update uniqueitemspersterilizationrun " + "  set sterilizationrun_id = ?, " + "      uniqueitem_id       = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, "
				+ " FINISHINGMETHOD_ID = ?, " + "       timestamp           = ?, " + "      systemuser_id       = ?"
				+ " where sterilizationrun_id = ? and uniqueitem_id = ?";
	}

	private static String getSQLDelete ()
	{
		return "delete from uniqueitemspersterilizationrun where sterilizationrun_id = ? and uniqueitem_id = ?";
	}

	/**
	 * @see obvatia.dal.PersistenceDelegate#getDBColumnByProperty(java.lang.String)
	 */
	public String getDBColumnByProperty ( String property )
	{
		// Only these four property names map to columns, compared case-sensitively; any other
		// name, including the unique item or timestamp, raises IllegalArgumentException, and a
		// null property raises NullPointerException from equals.
		if ( property.equals ( "sterilizationrun" ) ) return "STERILIZATIONRUN_ID";
		else if (property.equals ( "product" )) return "PRODUCT_ID";
		else if (property.equals ( "sizedefinition" )) return "SIZEDEFINITION_ID";
		else if (property.equals ( "finishingmethod" )) return "FINISHINGMETHOD_ID";
		throw new IllegalArgumentException ( "Wrong property : "+property  );
	}

	/*
	 * This function will be generic for both "create" and "store"
	 */
	public long createOrStore ( Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation ) throws Exception
	{
		long id = 0;
		int index = 1;
		// The cast assumes the delegate is only ever given UniqueItemsPerSterilizationRun objects;
		// another PersistentObject type raises ClassCastException.
		UniqueItemsPerSterilizationRun uniqueItemsPerSterilizationRun = ( UniqueItemsPerSterilizationRun ) po;
		if ( createOperation )
		{
			index = 1;
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getSterilizationRun().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getProduct().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getSizeDefinition().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getFinishingMethod().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getUniqueItem().getID() );
			// The stored timestamp is the server clock at insert time; any timestamp already on
			// the object is ignored.
			stmt.setTimestamp ( index++, new Timestamp ( System.currentTimeMillis () ) );
			stmt.setLong ( index++, sysUserID );
		}
		else
		{
			// For the update path all seven columns are bound in update order, followed by the run
			// and unique item of the WHERE clause. The timestamp is taken from the server clock, not from the object.
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getSterilizationRun().getID() );
			// The new key values and the WHERE key both come from the same object, so an update
			// cannot move a link to another run or unique item; it only rewrites product, size,
			// finishing method, timestamp and user.
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getUniqueItem().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getProduct().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getSizeDefinition().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getFinishingMethod().getID() );
			stmt.setTimestamp ( index++, new Timestamp ( System.currentTimeMillis () ) );
			stmt.setLong ( index++, sysUserID );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getSterilizationRun().getID() );
			stmt.setLong ( index++, uniqueItemsPerSterilizationRun.getUniqueItem().getID() );
		}
		int rows = stmt.executeUpdate ();
		// A zero row count is an error only for updates, turned into an SQLException carrying the
		// NO_DATA_FOUND code. An insert that affects no rows is not checked.
		if ( !createOperation && rows == 0 )
		{
			throw new SQLException ( "", "", ExceptionHandlerServer.NO_DATA_FOUND );
		}
		return id;
	}
    
    /**
     * Counts the unique items connected to the given SterilizationRun for the given
     * product, size and finishing method.
     * 
     * @param trans
     * @param sr a SterilizationRun Object
     * @return the count, or -1 if nothing was returned or an error occurred
     */
    @Override
    public int getQtyIDCodesPerSterilizationRun(Transaction trans, SterilizationRun sr,long productID, long sizeID, long fmID) throws ServerArchipelException{
        Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;       

		// The four filters match how the label counter is keyed, minus the workstation, so the
		// count covers scans from every workstation for that product, size and finishing method.
		String sqlUnique = "select count(1) from uniqueitemspersterilizationrun ur where ur.sterilizationrun_id = ? and ur.product_id = ? and ur.sizedefinition_id = ? and ur.finishingmethod_id = ?";

		try
		{
			stmt = con.prepareStatement ( sqlUnique );

			stmt.setLong( 1, sr.getID() );
			stmt.setLong( 2, productID );
                        stmt.setLong( 3, sizeID );
                        stmt.setLong( 4, fmID );
			rs = stmt.executeQuery ();

			// An aggregate without GROUP BY yields one row, so a successful query returns 0 or
			// more; -1 is returned when an exception is passed to the handler and it returns
			// normally.
			if ( rs.next() ) return rs.getInt( 1 ); 
			else 
				return -1;
		}
		catch( Exception e ) { ExceptionHandlerServer.handle(e, false, getSession());return -1; }
		finally { DbUtils.close(rs, stmt); }
    }


	/**
	 * This function will look up the unique item for the given ID code, connect it to the
	 * given SterilizationRun and update the label quantity for the given Workstation.
	 * 
	 * @param trans
	 * @param IDCode a String
	 * @param sr a SterilizationRun Object
	 * @param ws a Workstation Object
	 */
	@Override
	public UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(Transaction trans, String IDCode, SterilizationRun sr, Workstation ws) throws ServerArchipelException{
		long id;
		int type;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		UniqueItemsPerSterilizationRun uniqueItemsPerSterilizationRun = null;
		UniqueItem uniqueItem = null;

		// The scanned code is first matched against the primary ID, joined to product to obtain
		// its pack type.
		String sqlUnique = "select u.uniqueitem_id, u.poolitem, p.product_id, u.sizedefinition_id, u.finishingmethod_id, p.packtype from uniqueitem u, product p where u.primaryid = ? and p.product_id = u.product_id";
		uniqueItemsPerSterilizationRun = new UniqueItemsPerSterilizationRun();
                int packType;
                
		try
		{
			DbUtils.close( stmt );
			stmt = con.prepareStatement ( sqlUnique );
			stmt.setString( 1, IDCode );
			rs = stmt.executeQuery ();

			// When no primary ID matches, the secondary ID table is searched with the same select
			// list, so the column reads below work for either query. A code found in neither
			// raises IDDoesNotExist.
			if( !rs.next() )
            {
                //The Id code was not found as a primaryid so will look in secondaryid list:                
                sqlUnique =  "select u.uniqueitem_id,\r\n" + 
                    "       u.poolitem,\r\n" + 
                    "       p.product_id,\r\n" + 
                    "       u.sizedefinition_id,\r\n" + 
                    "       u.finishingmethod_id,\r\n" + 
                    "       p.packtype\r\n" + 
                    "  from uniqueitem u, secondaryuniqueitem su, product p\r\n" + 
                    " where su.secondaryid = ? \r\n" + 
                    "   and u.uniqueitem_id = su.uniqueitem_id\r\n" + 
                    "   and p.product_id = u.product_id";
                
                DbUtils.close( stmt );
                stmt = con.prepareStatement ( sqlUnique );
                stmt.setString(1, IDCode);
                rs = stmt.executeQuery ();                                  
                if( !rs.next() )
                    throw new ServerArchipelException("IDDoesNotExist");
			}

			id = rs.getLong( 1 );
			type = rs.getInt( 2 );
            long productID = rs.getLong( 3 );
            long sizeID = rs.getLong( 4 );            
            long fmID = rs.getLong( 5 );
            packType = rs.getInt( 6 );
            // A product whose pack type is anything other than 3 is rejected with
            // noCleanRoomProduct before any row is written.
            if(packType != 3)
                throw new ServerArchipelException("noCleanRoomProduct");                        
            sqlUnique = "SELECT p.sterile FROM productorpack p WHERE p.product_id = ?";
            DbUtils.close( stmt );
            stmt = con.prepareStatement ( sqlUnique );
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();            
            // The sterile check applies only when productorpack holds a row for the product; with
            // no row the scan continues, and a row whose sterile value is not 1 raises
            // noSterileProduct.
            if(rs.next()) {
                int sterile = rs.getInt(1); 
                if(sterile != 1)
                    throw new ServerArchipelException("noSterileProduct");
            }                        
            // A pool flag of 1 or 3 yields a UniqueItemPool and any other value a
            // UniqueItemNonPool; the raw flag is also kept on the item through setPoolItem.
            if ( type != 1 && type != 3 )
			{
				uniqueItem = new UniqueItemNonPool ( id );
			}
			else
			{
				uniqueItem = new UniqueItemPool ( id );
			}
			uniqueItem.setIdCodeSequenceNumber ( 1 );
			uniqueItem.setPoolItem ( type );
			Product product = new Product(productID);
			SizeDefinition size = new SizeDefinition(sizeID);
			FinishingMethod fm = new FinishingMethod(fmID);
			// The duplicate check matches on the unique item found above, so an item scanned by its
			// primary or its secondary ID is detected alike.
			sqlUnique = "select usr.uniqueitem_id from uniqueitemspersterilizationrun usr where usr.uniqueitem_id = ? and usr.sterilizationrun_id = ?";
			DbUtils.close( stmt );
			stmt = con.prepareStatement ( sqlUnique );
			stmt.setLong( 1, id );
			stmt.setLong( 2, sr.getID() );
			rs = stmt.executeQuery ();
			// Any existing row for this item and run raises IDAlreadyConnected, so an item can be
			// linked to a run at most once.
			if( rs.next() )
                throw new ServerArchipelException("IDAlreadyConnected");                
			uniqueItemsPerSterilizationRun.setUniqueItem ( uniqueItem );
			uniqueItemsPerSterilizationRun.setSterilizationRun(sr);
			uniqueItemsPerSterilizationRun.setProduct(product);
			uniqueItemsPerSterilizationRun.setSizeDefinition(size);
			uniqueItemsPerSterilizationRun.setFinishingMethod(fm);
			// The link row is written before the counter is touched, and both changes are
			// committed together at the end of the try block.
			createInfo ( trans, uniqueItemsPerSterilizationRun );
			// The counter row is keyed by run, workstation, product, size and finishing method;
			// only its existence is checked here, and the current quantity is read through
			// loadInfo.
			sqlUnique = "select ows.quantity from orlabelsperworkstation ows where ows.sterilizationrun_id = ? " + 
				"and ows.workstation_id = ? " + 
				"and ows.product_id = ? " + 
				"and ows.sizedefinition_id = ? " + 
				"and ows.finishingmethod_id = ?\r\n";
			DbUtils.close( stmt );
			stmt = con.prepareStatement ( sqlUnique );

			stmt.setLong( 1, sr.getID() );
			stmt.setLong( 2, ws.getID() );
			stmt.setLong( 3, productID );
			stmt.setLong( 4, sizeID );
			stmt.setLong( 5, fmID);
			rs = stmt.executeQuery ();
			OrLabelsPerWorkstation orLabelsPerWorkstation = new OrLabelsPerWorkstation();           
			orLabelsPerWorkstation.setSterilizationRun(sr);
			orLabelsPerWorkstation.setWorkstation(ws);
			orLabelsPerWorkstation.setProduct(product);
			orLabelsPerWorkstation.setSize(size);
			orLabelsPerWorkstation.setFinishingMethod(fm);

			// An existing counter is read, raised by one and stored, so a quantity of 4 becomes 5;
			// a missing counter is created with quantity 1 for this first scan.
			if ( rs.next() )
			{
				//It is not the first time a label is printed for this SterilizationRun and Workstation and product and size and finishingMethod combination:
				pdOrLabelsPerWorkstation.loadInfo(trans,orLabelsPerWorkstation);
				int qty = orLabelsPerWorkstation.getQuantity();
				qty++;
				orLabelsPerWorkstation.setQuantity(qty);
				pdOrLabelsPerWorkstation.store(orLabelsPerWorkstation);
			}else{
				orLabelsPerWorkstation.setQuantity(1);
				pdOrLabelsPerWorkstation.createInfo(trans,orLabelsPerWorkstation);
			}
			// The commit is reached only if every check and write above succeeded. Any exception
			// skips it and goes to the handler with the session.
			trans.commit();
		}
		catch( Exception e ) { ExceptionHandlerServer.handle(e, false, getSession());
			} 
        
		finally { DbUtils.close(rs, stmt); }
		// The returned object carries the sterilization run, product, size, finishing method and
		// unique item; its timestamp and user are not read back after the insert.
		return uniqueItemsPerSterilizationRun;
	}
    
    /**
     * This function will disconnect a given barcode from a SterilizationRun.
     * @param trans The Transaction object.
     * @param sterilizationRunID
     * @param uniqueItemID
     * @throws ServerArchipelException
     */
    @Override
    public void disconnectUniqueItem(Transaction trans, long sterilizationRunID, long uniqueItemID, long productID, long sizeID, long fmID) throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The link is deleted by its composite key of run and unique item. Product, size and
		// finishing method are used only to locate the label counter.
		String sqlString = "delete from uniqueitemspersterilizationrun ur where ur.sterilizationrun_id = ? and ur.uniqueitem_id = ?";

		try
		{
			DbUtils.close( stmt );
			stmt = con.prepareStatement( sqlString );
			stmt.setLong( 1, sterilizationRunID );
			stmt.setLong( 2, uniqueItemID );
			stmt.executeQuery ();
			
			//Let's decrement the quantity on the table orlabelsperworkstation.
			sqlString = "select ow.quantity from orlabelsperworkstation ow where ow.sterilizationrun_id = ? " + 
                        "        \t\t  and ow.workstation_id = ? \r\n" +
                        "        \t\t  and ow.product_id = ? \r\n" +
						"        \t\t  and ow.sizedefinition_id = ? \r\n" + 
						"        \t\t  and ow.finishingmethod_id = ?";
			
			DbUtils.close( stmt );
			stmt = con.prepareStatement( sqlString );
			stmt.setLong( 1, sterilizationRunID );
			// The workstation comes from the current session rather than from a parameter, so only
			// the counter of the workstation performing the disconnect is adjusted.
			stmt.setLong( 2, getSession().getWorkstation().getID() );
			stmt.setLong( 3, productID );
			stmt.setLong( 4, sizeID);
            stmt.setLong( 5, fmID);
			rs = stmt.executeQuery ();
            // When no counter row exists for this combination, the link is still deleted and no
            // counter change is made.
            if(rs.next()){
                int qty = rs.getInt(1);
                // Only a quantity above 1 is decremented, so 3 becomes 2, while a quantity of 1 is
                // left as it is; the subtraction runs in SQL against the stored value.
                if(qty > 1){                    
                    sqlString = "update orlabelsperworkstation ow\r\n" + 
                                "   set ow.quantity = ow.quantity - 1\r\n" + 
                                " where ow.sterilizationrun_id = ?\r\n" + 
                                "   and ow.workstation_id = ?\r\n" + 
                                "   and ow.product_id = ?\r\n" + 
                                "   and ow.sizedefinition_id = ?\r\n" + 
                                "   and ow.finishingmethod_id = ?";
                    DbUtils.close( stmt );
                    stmt = con.prepareStatement( sqlString );
                    stmt.setLong( 1, sterilizationRunID );
                    stmt.setLong( 2, getSession().getWorkstation().getID() );
                    stmt.setLong( 3, productID );
                    stmt.setLong( 4, sizeID);
            		stmt.setLong( 5, fmID);
                    stmt.executeQuery ();
                }
            }
			
		}
		catch( Exception e ) { ExceptionHandlerServer.handle(e, false, getSession()); }
		finally { DbUtils.close(rs, stmt); }
    }

}
