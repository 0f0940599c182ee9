package obvatia.dal.scan;

import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {

    @Override
    public DeliveryScan getOldestDSnotOnDN(Transaction trans, String workstationCode, long buID, Date deliveryDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryScan ds = null;
        
        try {
            // The rownum < 2 clause limits the view to one row, and the query has no order by, so
            // which row comes back is left to the view. The deliveryDate argument is not used.
            String sqlStatement = "select * from V_TSPACKING v\n" +
                                  " where v.scanstation = ?\n" +       
                                  "   and v.businessunit_id = ?\n" +                                           
                                  "   and rownum < 2 "; 
            
            // The plant-department filter is added only when the workstation is not set to cover
            // all plant departments; the same condition must gate the extra bind below or
            // parameter counts drift.
            if (getSession().getWorkstation().getDelNoteAllPlantDepartments()==0) {
                sqlStatement += "   and v.plantdepartment_id = ? ";
            }                        
                                           
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, workstationCode);
            stmt.setLong(index++, buID);
            // Binding order must match the placeholders appended above: scan station, business
            // unit, then plant department only when the filter was added.
            if (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 0) {
                stmt.setLong(index++, getSession().getWorkstation().getPlantDepartment().getID());
            }                                                 
            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // The first view column feeds both the scan ID and the unique item link; columns 2
                // to 4 are read by position, so the view's column order is part of this mapping.
                ds = new DeliveryScan(rs.getLong(1));
                ds.setUniqueItemLink(new UniqueItemLink(rs.getLong(1)));
                ds.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                ds.setScanTimeStamp(rs.getTimestamp(3));
                ds.setDepartmentLink(new DepartmentLink(rs.getLong(4)));
            }
            else {
                // Returning here still runs the finally block, which closes the result set;
                // loadInfo is skipped because ds is still null.
                return null;
            }
        }
        catch(Exception e) {
            // Failures are passed to the server handler; if it does not throw, the method falls
            // through and returns whatever ds holds, possibly null.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(rs, stmt);
                // loadInfo runs after the statement and result set are closed, so it can issue its
                // own queries on the same transaction connection.
                if (ds != null) {
                    loadInfo(trans, ds);
                }                
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }               
        }
        
        return ds;
        
    }
    
    @Override
    public void updateDS_Outscannodelivery(Transaction trans, long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtUpd = null; 
        
        try {

            // The row is matched by business unit, unique item and exact scan timestamp together;
            // a timestamp that differs in precision matches no row and the update changes nothing.
            String sqlStatement = "update deliveryscan ds set \n" +
                                  "ds.outscannodelivery = ?\n" +
                                  "where ds.businessunit_id = ? and ds.uniqueitem_link_id = ? and ds.scantimestamp = ?";            
                        
            stmtUpd = con.prepareStatement(sqlStatement);
            int index = 1;
            stmtUpd.setInt(index++, value);
            stmtUpd.setLong(index++, buID);
            stmtUpd.setLong(index++, dsID);               
            stmtUpd.setTimestamp(index++, scanTimestamp);                   
            stmtUpd.executeUpdate();
            
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            try {
                if (stmtUpd != null) {
                    stmtUpd.close();
                }
            }
            catch(Exception e) {
                ExceptionHandlerServer.handle(e);
            }                
        }        
        
    }
    
    @Override
    public boolean existsDeliveryScanForPackingNoteAndUniqueItem(Transaction trans, long packingNoteID, String IDCode) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;

        try {
            String sqlStatement = "select count(ds.uniqueitem_link_id) from deliveryscan ds, packingnote pn, uniqueitem ui\n" +
                                  "where ds.packingnote_id = pn.packingnote_id\n" +
                                  "and ds.uniqueitem_link_id = ui.uniqueitem_id\n" +
                                  "and pn.packingnote_id = ? \n" +
                                  "and ui.primaryid = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, packingNoteID);
            stmt.setString(2, IDCode);
            
            ArrayList deliveryscans = new ArrayList();

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // count() always yields one row, so exists becomes true only when at least one
                // scan links this packing note to an item with that primary ID.
                if (rs.getLong(1) > 0) {
                    exists = true;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return exists;
    }    
    
    @Override
    public boolean existsDeliveryScanForFreeCleanChange(Transaction trans, long uniqueItemID, Timestamp scanTimestamp) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // A uniqueItemID of -1 or less drops the item filter, so earlier scans of any item
            // count. Only scans with OUTSCANNODELIVERY 0 or 2 are considered.
            String sqlStatement = "select DS.SCANTIMESTAMP from DELIVERYSCAN DS WHERE " + 
                                  (uniqueItemID > -1 ? "DS.UNIQUEITEM_LINK_ID = ? AND \n " : "") +
                                  " DS.SCANTIMESTAMP < ? AND \n " +
                                  " DS.OUTSCANNODELIVERY in ( 0, 2 ) ";
            
            int index = 1;           

            stmt = con.prepareStatement(sqlStatement);

            if (uniqueItemID > -1) {
                stmt.setLong(index++, uniqueItemID);
            }
            stmt.setTimestamp(index++, scanTimestamp);

            rs = stmt.executeQuery();

            Timestamp scanTime = null;
            
            while (rs.next()) {
                scanTime = rs.getTimestamp(1);
                
                // A match needs both the week-based year and the week number to agree; comparing
                // week numbers alone would match the same week in another year, and around New
                // Year the calendar year and week-based year can differ.
                if (ABSUtil.getYearNumberOfWeek(scanTime) == ABSUtil.getYearNumberOfWeek(scanTimestamp)
                        && ABSUtil.getWeekNumber(scanTime) == ABSUtil.getWeekNumber(scanTimestamp)) {
                    return true;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public boolean isFromStock(Transaction trans, long uniqueitemID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean isFromStock = false;

        try {
            // max over the item's latest scan without a packing note, with nvl defaulting to 'N',
            // so the query returns exactly one row even when no scan matches and the next() call
            // below always finds it.
            String sqlStatement = "select nvl(max(ds.FROMSTOCK),'N')\n" +
                                  "from   DELIVERYSCAN ds\n" +
                                  "where  ds.UNIQUEITEM_LINK_ID = ?\n" +
                                  "and    ds.PACKINGNOTE_ID is null\n" +
                                  "and    ds.SCANTIMESTAMP = (select max(ds2.SCANTIMESTAMP) from DELIVERYSCAN ds2 where ds2.UNIQUEITEM_LINK_ID = ds.UNIQUEITEM_LINK_ID)";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, uniqueitemID);

            rs = stmt.executeQuery();
            rs.next();

            isFromStock = ("Y".equals(rs.getString(1)));
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return isFromStock;
    }

    @Override
    public boolean existsWearerEmploymentForDeliveryScan(Transaction trans, long uniqueItemID, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;

        try {
            // The order by is appended only in the branch without a packing note, as the ternary
            // binds it to the second string; with a packing note the first row returned is in no
            // set order.
            String sqlStatement = "select ds.weareremployment_link_id " +
                                  "  from deliveryscan ds\n" +
                                  " where uniqueitem_link_id = ? " +
                                  (packingNoteID > 0 ? 
                                  "   and nvl(packingnote_id, 0) = ? " :
                                  "   and nvl(packingnote_id, 0) = 0 " +
                                  " order by ds.scantimestamp desc ");

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            if (packingNoteID > 0) {
                stmt.setLong(index++, packingNoteID);   
            }

            rs = stmt.executeQuery();
            
            if (rs.next()) {
                // The value is read only so wasNull can report whether the first row carries a
                // wearer employment link.
                rs.getLong(1);
                result = !rs.wasNull();
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void deleteAllDeliveryScansForCancelPackingNote(Transaction trans, long packingNoteID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Scans that carry a wearer employment link are kept when a packing note is cancelled;
            // only unlinked scans are deleted.
            String sqlStatement = "DELETE from deliveryscan WHERE packingnote_id = ? AND weareremployment_link_id IS NULL ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingNoteID);

            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }

    }
    
    
    @Override
    public void batchInsertDeliveryScans( Transaction trans, ArrayList<DeliveryScan> deliveryScans ) throws ServerArchipelException {
    	
    	Connection con = trans.getConnection();    	
        PreparedStatement stmt = null;
        
        try {          	
        	
        	// Use stmt.executeBatch to write delivery scans to database
            //
            // States of Stmt :
            // 1. Prepared statement 
            // 2. Statement filled with values
            // 3. Statement send and cleared 
            
            stmt= con.prepareStatement(CREATE);
            
            // Statements are sent every 100 rows to bound the batch held in memory; e.g. 250 scans
            // go out as 100, 100, then the final 50.
            int count = 0;
            int batchSize = 100;
            
            for (DeliveryScan ds: deliveryScans ) {
            	
            	// Each scan is stamped with the current session user's ID.
            	createStatament(stmt, getSession().getSysUserProfile().getID(), true, ds);
    	        stmt.addBatch();
            	count++;
                                
               if (count % batchSize == 0) {
                  stmt.executeBatch();
                  stmt.clearBatch();
               }
            }	
            
            // Sends the rows left after the last full batch; when the count is an exact multiple
            // of 100 this batch is empty.
            stmt.executeBatch();
     
          
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
 
        }
        finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }               
            } catch (Exception e) { 
              ExceptionHandlerServer.handle(e);
            }

        }    	
    
    }

	@Override
	public ArrayList<DeliveryScan> getAllDeliveryScansForBatchAndDistributionPoint(Transaction trans,
			long batchNumber, long distributionPointLinkId) throws ServerArchipelException {
		
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DeliveryScan> deliveryScanList = new ArrayList();

        try {
        	String sqlStatement = "";
        	
        	// Column order here is what setDeliveryScansFields reads, so adding or moving a column
        	// must be matched there.
        	sqlStatement = "SELECT " + 
    				"DS.BUSINESSUNIT_ID, DS.SCANTIMESTAMP, DS.UNIQUEITEM_LINK_ID, DS.CUSTOMER_LINK_ID, DS.WEAREREMPLOYMENT_LINK_ID,        " + 
    				"DS.DISTRIBUTIONPOINT_LINK_ID, DS.DELIVERYPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID,        " + 
    				"DS.ROUTECONTROL_ID, DS.PACKINGNOTE_ID, DS.FROMSTOCK, DS.PREVIOUSSTAY_ID,        " + 
    				"DS.SYSTEMUSER_ID, DS.TIMESTAMP, DS.REASONCODE_ID,  DS.PLANTDEPARTMENT_ID, " +
    				"\t\t\t\tDS.CHARGEWASHING, DS.LOCKER_ID, DS.BATCHNUMBER, DS.OUTSCANNODELIVERY, DS.INTERNALPROCESSINGBU_ID, DS.PLANNEDDELIVERYDATE " + 
    				" from DELIVERYSCAN DS where " +
    		        " DS.BATCHNUMBER = ? and DS.DISTRIBUTIONPOINT_LINK_ID = ? " + 
					" and DS.PACKINGNOTE_ID is null " +
    				" order by DS.DISTRIBUTIONPOINT_LINK_ID, DS.PRODUCT_LINK_ID, DS.SIZEDEFINITION_LINK_ID, DS.FINISHINGMETHOD_ID";

    		
        	stmt = con.prepareStatement(sqlStatement);
    		int idx = 1;
    		stmt.setLong(idx++, batchNumber);
    		stmt.setLong(idx++, distributionPointLinkId);
    		
    		rs = stmt.executeQuery(); 


    		 setDeliveryScansFields(rs, deliveryScanList);
        } 
        catch (Exception e) {
        	// On failure the caller gets null rather than a partial list, unless the handler
        	// throws first.
        	deliveryScanList = null;
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        
        
        
        return deliveryScanList;
		
	}   
    
}
