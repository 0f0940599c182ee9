package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.LocationTypePerStockroom;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Database access for stock rooms and their location types.
 */
@Repository
public final class PDStockRoom extends  PersistenceDelegate<StockRoom> implements IPDStockRoom {

	private final static String INSERT_LOCTYPE = "insert into LOCATIONTYPEPERSTOCKROOM (stockroom_id, locationtype_id, defaultlocation, "
		+ "pickinglocation, valuecontribution, priority, systemuser_id, timestamp, useforpurchreqcalculation) values ("+ getParams(9) + ")";
	   
	private final DescriptionObjectPDHelper pdDescriptionObject;

 // This function returns all the stockreservation for this stockroomlocation
	@Override
	public ArrayList getStockResForProcessNonUniqueStock(Transaction trans,long fromStockRoomID, long toStockRoomID,
			long minLocationID,long maxLocationTo, String minProductCode, String maxProductCode, String minSizeCode,
			String maxSizeCode, int stockGrade, boolean bStockCustRelated, boolean bStockCustOwned,long stockCustomerNo,
			boolean bOverflowLocation, boolean bChangeStockCustRelated,
			boolean bChangeStockCustOwned, long changeCustomerNo, boolean isStoreNonUniqueQtyPerLocation)       throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList aResult = new ArrayList();

 		try{
       // get all stockres for stockroomlocation
			String sqlStatement = " select srg.stockdefinitionperitem_id, srg.stockreservationpergrade_id, sdi.product_id, "
					 +"sdi.sizedefinition_id,srg.qtynonunique, srg.qtyuniquewiithmodifreserved,  srg.qualitygrade_id, sdi.defaultsupplier_id "
					 + ((isStoreNonUniqueQtyPerLocation)?", sq.qtynonunique ":", 0 ")
					 ;

		String sqlTables = "  from stockreservationpergrade srg, stockquantity sq " 
			+ ", stockdefinitionperitem sdi, qualitygrade q, product p, sizedefinition s ";
            
		String sqlWhere = "  where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id "
			+ "and   p.product_id = sdi.product_id "
			+ "and srg.qualitygrade_id = q.qualitygrade_id   "
			+ "and s.sizedefinition_id = sdi.sizedefinition_id "
		    + "and sq.stockreservationpergrade_id = srg.stockreservationpergrade_id "
            + "and  sq.stockroomlocation_id = " + minLocationID
		    + " and"  
			+"  sdi.stockroom_id =  " + fromStockRoomID;

        // product and size code bounds are bound as parameters in this order
        ArrayList<String> codeParams = new ArrayList<>();
                   
        // A single space in minProductCode means no product range; only then is the range filter
        // added, and maxProductCode is read only in that case. The two codes are bound in the
        // order they are added to codeParams, which the loop after prepareStatement relies on.
        if(!minProductCode.equals(" ")){
		sqlWhere += " and  p.code >= ? and p.code <= ?";
		codeParams.add(minProductCode);
		codeParams.add(maxProductCode);
        }
        // The size range works the same way as the product range, and its two codes are bound
        // after the product codes when both filters are present.
        if(!minSizeCode.equals(" ")){
		sqlWhere += " and s.code >= ? and s.code <= ?";
		codeParams.add(minSizeCode);
		codeParams.add(maxSizeCode);
        }
        // stockGrade 3 adds no grade filter, 1 keeps only grades with newgarment 'Y', and every
        // other value keeps only 'N'.
        if (stockGrade != 3) {
            if (stockGrade == 1) {
        		sqlWhere += " and q.newgarment  ='Y'";
            } else {
        		sqlWhere += " and q.newgarment  ='N'";

            }
        }
        // Customer-related stock is matched on the customer number and the owned flag. Otherwise
        // only rows with no customer (null or 0), not customer-owned, and with a positive total
        // quantity are kept, where the total is taken per location or per reservation depending on
        // isStoreNonUniqueQtyPerLocation.
        if (bStockCustRelated){
          sqlWhere += " and sdi.customer_id  = " + stockCustomerNo;
          String stockCustOwned = "N";
          if (bStockCustOwned){
            stockCustOwned = "Y"; 
          }
          sqlWhere += " and sdi.customerowned = '" + stockCustOwned + "'";
        } else {
          sqlWhere += " and nvl(sdi.customer_id, 0) = 0"
			+ " and sdi.customerowned = 'N' "
			  + ((isStoreNonUniqueQtyPerLocation)?
				  " and (sq.qtynonunique+sq.qtyuniquewithmodifications)>0 "
				  :" and( ( srg.qtynonunique + srg.qtyuniquewiithmodifreserved )> 0)");
        } 

       
		sqlStatement += sqlTables + sqlWhere; 
       
        stmt = con.prepareStatement(sqlStatement);
        for (int i = 0; i < codeParams.size(); i++) {
          stmt.setString(i + 1, codeParams.get(i));
        }
        rs = stmt.executeQuery();

        while (rs.next()) {
          // Each row becomes a StockReservationPerGrade with its item, product, size, grade and
          // default supplier attached. The select list is srg.stockdefinitionperitem_id,
          // srg.stockreservationpergrade_id, sdi.product_id, sdi.sizedefinition_id, quantities,
          // grade id, supplier id and a stock quantity, in that order, so reordering it changes
          // which value each getter below reads.
          StockReservationPerGrade srg = new StockReservationPerGrade(rs.getLong(2));
          StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(1));
          Product p = new Product(rs.getLong(1));
          p.setCode(rs.getString(2));
          sdi.setProduct(p);
          SizeDefinition s = new SizeDefinition(rs.getLong(3));
          s.setCode(rs.getString(4));
          sdi.setSizeDefinition(s);
          srg.setStockDefinitionPerItem(sdi);
          srg.setQtyNonUnique(rs.getLong(5));
          srg.setQtyUniqueWithModifReserved(rs.getLong(6));
          srg.setQualityGrade(new QualityGrade(rs.getLong(7)));
          sdi.setDefaultSupplier(new Supplier(rs.getLong(8)));
		  // Column 9 is sq.qtynonunique when isStoreNonUniqueQtyPerLocation is true and the
		  // literal 0 otherwise, so with the flag off every result reports zero stock on hand.
		  srg.setQtyOnStock( rs.getLong(9));
          aResult.add(srg);
        }


 		}
 		 catch(Exception e)
        {
            // On any failure the error is handed to ExceptionHandlerServer and null is returned,
            // so callers must tell null (error) from an empty list (no matches).
            ExceptionHandlerServer.handle(e);
            return null;
        }
 		finally{
 			DbUtils.close(rs, stmt);

 		}

        return aResult;
	}  


	/*
	 * Returns all stockrooms which are managed by or serviced by <bu>
	 */
	@Override
	public ArrayList getAllStockRoomsServicedByOrManagedByBU (Transaction trans,long userID, BusinessUnit bu)   throws ServerArchipelException { 

		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null; 
 		try{
 			
 		ArrayList stockrooms = new ArrayList();
	
		// A stockroom qualifies if bu manages it, or if it services bu and the given user's user
		// group has bu among its business units. Placeholders 1, 2 and 4 all take bu's ID and 3
		// takes the user ID.
		String sqlStatement = " SELECT * FROM STOCKROOM SR WHERE  SR.MANAGEDBYBU_ID = ? OR ( " +
				" SR.STOCKROOM_ID in (  SELECT SBU.STOCKROOM_ID  FROM STOCKROOMSSERVICINGBU SBU, BUSINESSUNIT BU  " +
				"WHERE BU.BUSINESSUNIT_ID = SBU.BUSINESSUNIT_ID  " +
				"       AND BU.BUSINESSUNIT_ID=? )"+ 
				"   AND EXISTS  " + 
				" (SELECT BUUG.BUSINESSUNIT_ID FROM BUSINESSUNITSPERUSERGROUP BUUG,"+  
				"   USERGROUP UG, SYSTEMUSER S WHERE BUUG.USERGROUP_ID = S.USERGROUP_ID AND " + 
				"    S.USERGROUP_ID = UG.USERGROUP_ID " +
				"    AND S.SYSTEMUSER_ID = ? "+
				"   AND BUUG.BUSINESSUNIT_ID=?)" +
				" )  " +
				"  ";
   
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, bu.getID());
        stmt.setLong(2, bu.getID());
        stmt.setLong(3, userID);
        stmt.setLong(4, bu.getID());
        
        rs = stmt.executeQuery();

        while (rs.next()) {
          StockRoom sr = new StockRoom(rs.getLong(1));
          sr.setCode(rs.getString(2));
          sr.setName(rs.getString(3));
          sr.setManagedByBU(new BusinessUnit(rs.getLong(4)));
          // SELECT * makes these column positions follow the table's column order. Column 5 must
          // not be null here, while column 6 is compared null-tolerantly.
          sr.setServiceToOtherBU(rs.getString(5).equals("Y"));
          sr.setUseGradecategoryDefect("Y".equalsIgnoreCase(rs.getString(6)));
                  
          stockrooms.add(sr);
        }
 
 		 return stockrooms;
 		 }
 		 catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
 		finally{
 			DbUtils.close(rs, stmt); 
 		} 
 		// This is reached only when an exception was handled, because a successful run returns
 		// inside the try.
 		return null;
	}      

	/*
	 * Returns all stockrooms wich are managed by the businessunit
	 */
	@Override
	public ArrayList getAllStockRoomsManagedByBU (Transaction trans,BusinessUnit bu)   throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

 		try{
 			
 		ArrayList stockrooms = new ArrayList();
	
		String sqlStatement = " SELECT DISTINCT SR.STOCKROOM_ID, SR.CODE, SR.NAME FROM STOCKROOM SR WHERE SR.MANAGEDBYBU_ID = ?"; 
   
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, bu.getID());
        
        rs = stmt.executeQuery();

        while (rs.next()) {
          StockRoom sr = new StockRoom(rs.getLong(1));
          sr.setCode(rs.getString(2));
          sr.setName(rs.getString(3));
          // The caller's bu instance is shared by every returned stockroom instead of a new
          // BusinessUnit being built for each row.
          sr.setManagedByBU(bu);
          stockrooms.add(sr);
        }
 
 		 return stockrooms;
 		 }
 		 catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
 		finally{
 			DbUtils.close(rs, stmt);

 		} 
 		return null;
	}    
 
	@Override
	public ArrayList getAllLocationTypesStockroom(Transaction trans,long stockroomID) throws ServerArchipelException { 
		
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
		 try{
         String sqlStatement = "select  A.STOCKROOM_ID,A.LOCATIONTYPE_ID ,A.PICKINGLOCATION,A.PRIORITY, A.DEFAULTLOCATION,"
               + "B.CODE,B.ACTIVE, B.FACTORYDESCRIPTION, A.USEFORPURCHREQCALCULATION "
               + " from LOCATIONTYPEPERSTOCKROOM A,LOCATIONTYPE B where A.STOCKROOM_ID =  ? "
               + "AND A.LOCATIONTYPE_ID=B.LOCATIONTYPE_ID ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, stockroomID);
         rs = stmt.executeQuery();
         //Set the capacity/size of the arraylist to the result set's fetch size
         al = new ArrayList(rs.getFetchSize());
         while (rs.next()) {
         	// Column reading starts at 2 because column 1 is the stockroom ID, which is already
         	// known from the argument. Each ii++ must follow the select list order exactly.
         	int ii = 2;
           LocationTypePerStockroom lts = new LocationTypePerStockroom();
           lts.setStockroom(new StockRoom(stockroomID));
           lts.setLocationType (new LocationType(rs.getLong(ii++)));
           lts.setPickingLocation (("Y").equals(rs.getString(ii++)));
           lts.setPriority(rs.getInt(ii++));
           lts.setDefaultLocation (("Y").equals(rs.getString(ii++)));
           lts.getLocationType().setCode(rs.getString(ii++));
           lts.getLocationType().setActive("Y".equals(rs.getString(ii++)));
           // Descriptions are fetched with a separate query per row inside the result loop.
           lts.getLocationType().setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,lts.getID()));
           lts.getLocationType().setFactoryDescription(rs.getString(ii++));
           lts.setUseForPurchReqCalculation(rs.getInt(ii++));

           al.add(lts);
         }
         
		 return al;
		 }
		 catch(Exception e)
	        {
	            ExceptionHandlerServer.handle(e);
	        }
	 		finally{
	 			DbUtils.close(rs, stmt);
	 		} 
	 		// After an exception, al may be null if the query failed before allocation, or it may
	 		// hold the rows read so far.
	 		return al;
	}

	
	@Override
	public long insertUpdateLocationType(Transaction trans,PersistentObject po, long parentID, boolean insert, boolean stockStore) throws ServerArchipelException 
	{
	       LocationTypePerStockroom lts = (LocationTypePerStockroom)po;

	        Connection conn = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;

	        boolean hasDefault = false;
            // Keep the former defaultlocationID
            long idDefaultLocation = 0;
           
	        long id = 0;
			try {
				conn = trans.getConnection();
				long sysUserID = trans.getSysUserID();
                id = lts.getLocationType().getID();
				// For an update, placeholders 9 and 10 are overwritten with the key values after
				// the nine insert values are set, so UPDATE_LOCTYPE must expect the stockroom ID
				// at 9 and the location type ID at 10, and no useforpurchreqcalculation value in
				// position 9.
				stmt = conn.prepareStatement((insert)?INSERT_LOCTYPE:UPDATE_LOCTYPE);
				stmt.setLong(1,parentID);
				stmt.setLong(2,lts.getLocationType().getID());
				stmt.setString(3,(lts.isDefaultLocation()?"Y":"N"));
				stmt.setString(4,(lts.isPickingLocation() ?"Y":"N"));
				stmt.setString(5,(lts.isValueContribution() ?"Y":"N"));
				stmt.setInt(6,lts.getPriority());
				stmt.setLong(7,sysUserID);
				stmt.setTimestamp(8,new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.setInt(9, lts.isUseForPurchReqCalculation());
				
				if (!insert) {
					stmt.setLong(9, parentID);
					stmt.setLong(10,lts.getLocationType().getID()); 
				}
				stmt.execute();
				stmt.close();
								
                
               // If the location is the default location, remove previous default location. 
               if (!stockStore){  // stockroom location.... 
               if (lts.isDefaultLocation()) {
                   
                   String sqlStatement = "select LOCATIONTYPE_ID from LOCATIONTYPEPERSTOCKROOM A where A.STOCKROOM_ID =  ? "
                                   + "AND A.LOCATIONTYPE_ID<> ? AND A.DEFAULTLOCATION = 'Y'  ";
                   stmt = conn.prepareStatement(sqlStatement);
                   stmt.setLong(1, parentID);
                   stmt.setLong(2, lts.getLocationType().getID());
                   rs = stmt.executeQuery();
                   // Only the first other default found is cleared; if more than one already
                   // exists, the rest stay set to 'Y'.
                   if (rs.next()){
                       idDefaultLocation = rs.getLong(1);
                       hasDefault = true;
                   }
                   rs.close();
                   stmt.close();
                   
                   if (idDefaultLocation != 0 && idDefaultLocation != lts.getLocationType().getID()){
                       // Remove default status for current locationtype
                        sqlStatement = "update LOCATIONTYPEPERSTOCKROOM A set A.DEFAULTLOCATION = 'N' where A.STOCKROOM_ID =  ? "
                        + "AND A.LOCATIONTYPE_ID= ?  ";
                        stmt = conn.prepareStatement(sqlStatement);
                        stmt.setLong(1, parentID);
                        stmt.setLong(2, idDefaultLocation);
                        stmt.executeUpdate();
                        stmt.close();
                       
                   }
                                   
                   
               }
               }

	        } catch (Exception ex) {
	            ExceptionHandlerServer.handle(ex);
	        } finally {
	        	try{
	            DbUtils.close(rs, stmt);
	        	} catch(Exception ex) {
		            ExceptionHandlerServer.handle(ex);
	        	}
	        }
			// The return value is the location type ID of the row written, not a generated key,
			// and it is returned even when an error was handled.
			return id;
	}

	@Override
	public void removeLocationTypeStockroom(Transaction trans,long stockRoomID,long locationTypeID) throws ServerArchipelException {
		 Connection conn = null;
	        PreparedStatement stmt = null;
	        ResultSet rs = null;
	        try {
	            conn = trans.getConnection();
	            stmt = conn.prepareStatement("delete from LOCATIONTYPEPERSTOCKROOM where stockroom_id = ? and locationtype_id = ?");
	            stmt.setLong(1,stockRoomID);
	            stmt.setLong(2,locationTypeID);
	            
	            int rows = stmt.executeUpdate();
	            // Deleting a row that does not exist is reported as NO_DATA_FOUND through the
	            // shared exception handler.
	            if (rows==0){
	                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	            }
	            
	            // if there was a default location, now make sure that another is selected as a default
	            stmt.close();
	            
	            String sqlStatement = "select LOCATIONTYPE_ID from LOCATIONTYPEPERSTOCKROOM A where A.STOCKROOM_ID =  ? "
	            + "AND A.DEFAULTLOCATION = 'Y'  ";
	            stmt = conn.prepareStatement(sqlStatement);
	            stmt.setLong(1, stockRoomID);
	            rs = stmt.executeQuery();
	            // If no default is left after the delete, one arbitrary remaining row is promoted
	            // using Oracle's ROWNUM. If the stockroom has no rows left, the update changes
	            // nothing.
	            if (!rs.next()){

	            stmt.close();
                
                // Make any of the locationtypes the default
            	sqlStatement = "update LOCATIONTYPEPERSTOCKROOM A set A.DEFAULTLOCATION = 'Y' where A.STOCKROOM_ID =  ? "
                        + "AND ROWNUM = 1  ";
	            stmt = conn.prepareStatement(sqlStatement);
                stmt.setLong(1, stockRoomID);
            	stmt.executeUpdate();
	            }

	        } catch (Exception ex) {
	            ExceptionHandlerServer.handle(ex);
	        }finally{
	            DbUtils.close(rs, stmt);
	        }
	}
	
	/**
	 * Every location type of the stockroom is written as an insert, so existing rows for the same
	 * stockroom and type are not updated by this path.
	 */
	protected void storeAllLocationTypes(Transaction trans,PersistentObject po) throws ServerArchipelException {
		StockRoom stockroom = (StockRoom)po;
		Iterator it;
		if (stockroom.getAllLocationTypes() != null) {
		    it =  stockroom.getAllLocationTypes().iterator();
		    while (it.hasNext()) {
		        LocationTypePerStockroom lts = (LocationTypePerStockroom)it.next();
		        insertUpdateLocationType(trans,lts, stockroom.getID(), true, true);
		    }
		}
	}

	@Override
	public LocationTypePerStockroom getLocationTypeStockroom(Transaction trans,long stockroomID, long locationtypeID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LocationTypePerStockroom lts = null;

		 try{

         String sqlStatement = "SELECT DISTINCT A.STOCKROOM_ID, A.LOCATIONTYPE_ID , A.PICKINGLOCATION, A.PRIORITY, A.DEFAULTLOCATION, A.VALUECONTRIBUTION,"
			 + " B.CODE, B.FACTORYDESCRIPTION, C.CODE, C.NAME, C.MANAGEDBYBU_ID, D.CODE, D.DESCRIPTION, A.USEFORPURCHREQCALCULATION "
			 + "FROM LOCATIONTYPEPERSTOCKROOM A, LOCATIONTYPE B, STOCKROOM C, BUSINESSUNIT D WHERE A.LOCATIONTYPE_ID = B.LOCATIONTYPE_ID "
			 + "AND A.STOCKROOM_ID = C.STOCKROOM_ID "
			 + "AND C.MANAGEDBYBU_ID = D.BUSINESSUNIT_ID "
			 + "AND A.STOCKROOM_ID =  ? AND A.LOCATIONTYPE_ID = ? ";
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, stockroomID);
         stmt.setLong(2, locationtypeID);
         rs = stmt.executeQuery();

         if (rs.next()) {

         	// Columns are read from 2 onward in select order. The header fields come from
         	// STOCKROOM and BUSINESSUNIT, which are joined only to fill the returned stockroom.
         	int ii = 2;
            lts = new LocationTypePerStockroom();
            lts.setStockroom(new StockRoom(stockroomID));
            lts.setLocationType (new LocationType(rs.getLong(ii++)));
            lts.setPickingLocation (("Y").equals(rs.getString(ii++)));
            lts.setPriority(rs.getInt(ii++));
            lts.setDefaultLocation (("Y").equals(rs.getString(ii++)));
            lts.setValueContribution (("Y").equals(rs.getString(ii++)));
            lts.getLocationType().setCode(rs.getString(ii++));
            lts.getLocationType().setFactoryDescription(rs.getString(ii++));
            lts.getLocationType().setAllDescriptions(pdDescriptionObject.loadDescriptions(trans,lts.getID()));
 
            // Header information
            lts.getStockroom().setCode(rs.getString(ii++));
            lts.getStockroom().setName(rs.getString(ii++));
            lts.getStockroom().setManagedByBU(new BusinessUnit(rs.getLong(ii++)));
            lts.getStockroom().getManagedByBU().setCode(rs.getString(ii++));
            lts.getStockroom().getManagedByBU().setDescription(rs.getString(ii++));

            lts.setUseForPurchReqCalculation(rs.getInt(ii++));
         }
         
         rs.close();
        stmt.close();
		 }
		 catch(Exception e)
	     {
	            ExceptionHandlerServer.handle(e);
	     }
	 	finally
	 	{
	 		DbUtils.close(rs, stmt);
	 	} 
		// The result is null when no row matches or when an error was handled.
		return lts;
	}

}
