package obvatia.dal.garment;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomService;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade {

	 private StockRoomService stockRoomService;
	 private IPDStockQuantity pdStockQuantity;
	 private IPDSupplier pdSupplier;
	 private IPDProductSize pdProductSize;
	 private IPDQualityGrade pdQualityGrade;
	
	 /** Constructor*/
    	 public PDStockReservationPerGrade(){
		     // Column order here sets the read positions used when a row is loaded; keep them in
		     // step.
		     LOAD = "select stockreservationpergrade_id, stockdefinitionperitem_id, qualitygrade_id, qtyuniquereserved, qtynonuniquereserved, qtyuniquewiithmodifreserved "+		
								 "	, qtynonunique, qtyuniqueordered, qtynonuniqueordered, systemuser_id, timestamp, qtyuniqueordereddirectissue "+				 								
								"	, qtynonuniqueordereddirectissue from STOCKRESERVATIONPERGRADE where stockreservationpergrade_id = ? ";				
				
					 // Thirteen placeholders, one per listed column; the column list and getParams
					 // count must change together.
					 CREATE = "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID,STOCKDEFINITIONPERITEM_ID,QUALITYGRADE_ID,QTYUNIQUERESERVED, QTYNONUNIQUERESERVED,QTYUNIQUEWIITHMODIFRESERVED,QTYNONUNIQUE,QTYUNIQUEORDERED, QTYNONUNIQUEORDERED,SYSTEMUSER_ID,TIMESTAMP,QTYUNIQUEORDEREDDIRECTISSUE,QTYNONUNIQUEORDEREDDIRECTISSUE) values ("+getParams(13)+")";             
					 	// The id is the last parameter, after the twelve set columns.
					 	STORE = "update STOCKRESERVATIONPERGRADE set STOCKDEFINITIONPERITEM_ID=?,QUALITYGRADE_ID=?,QTYUNIQUERESERVED=?,QTYNONUNIQUERESERVED=?, QTYUNIQUEWIITHMODIFRESERVED=?,QTYNONUNIQUE=?,QTYUNIQUEORDERED=?,QTYNONUNIQUEORDERED=?, SYSTEMUSER_ID=?,TIMESTAMP=?,QTYUNIQUEORDEREDDIRECTISSUE=?,QTYNONUNIQUEORDEREDDIRECTISSUE=? where STOCKRESERVATIONPERGRADE_ID = ? ";              
					 	REMOVE = "delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID=? ";                
					// Oracle takes the row lock with "for update"; the other branch uses SQL
					// Server table hints (holdlock, rowlock), which hold the row lock until the
					// transaction ends.
					if (isOracleServer()) {
						LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID=? for update ";
					} else {
						LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE with (holdlock,rowlock) where STOCKRESERVATIONPERGRADE_ID=? ";
					}
				
				
    	}
    	 
		public void checkTimestampNoLocking(Transaction trans, PersistentObject obj) throws ServerArchipelException {
				POUpdateInfo poUpdateInfo = null;
				Connection conn = null;          
				PreparedStatement stmt = null;  
				ResultSet rs = null;            
				try{    
					conn = trans.getConnection();
					// Unlike LOCK_AND_GET_UPD_INFO, this query takes no row lock, so the row can
					// still change after the check passes.
					stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?");
					stmt.setLong(1, obj.getID());
					rs = stmt.executeQuery();
					// A missing row is raised as NO_DATA_FOUND, so a row deleted by another user
					// is reported instead of being read as a null update info.
					if (!rs.next())
					 	throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
					poUpdateInfo = new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
					// Optimistic check: a stored timestamp that differs from the one the object
					// was loaded with means another user changed the row, so
					// RecordChangedException is raised, carrying the current user id and
					// timestamp.
					if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp()))
							throw new RecordChangedException(poUpdateInfo);
				}
				catch (Exception ex){
					ExceptionHandlerServer.handle(ex);
					poUpdateInfo = null;
				}
				finally{
					// Only the result set and statement are closed; the connection belongs to the
					// transaction and stays open.
					try{
						DbUtils.close(rs, stmt);
					} catch (Exception ex){
						ExceptionHandlerServer.handle(ex);
				}
			}
		}
     /**
     *   load all StockReservationPerGrade
     */
     @Override
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
         // Defaults: all matching records, all stock quantities loaded.
         return getCollection(trans, sc, false, true);
     }
	 
     /**
     *   load StockReservationPerGrade
     */
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc, boolean justFirstRecord) throws ServerArchipelException {
         return getCollection(trans, sc, justFirstRecord, true);
     }

     /**
     *   load StockReservationPerGrade
     */
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc, 
     								boolean justFirstRecord, boolean loadAllStockQuantities) throws ServerArchipelException {
     	// Defaults to entities rather than DTOs.
     	return getCollection(trans, sc, justFirstRecord, loadAllStockQuantities, false);
     }

     /**
     *   load StockReservationPerGrade, as DTOs only when useDTO is set.
     */
     public ArrayList getCollection(Transaction trans, SelectionCriteria sc, 
     								boolean justFirstRecord, boolean loadAllStockQuantities, boolean useDTO) 
    		 						throws ServerArchipelException {
        // The last argument is passed as null.
        return getCollection(trans, sc, justFirstRecord, loadAllStockQuantities, useDTO, null);
     }
    
}
