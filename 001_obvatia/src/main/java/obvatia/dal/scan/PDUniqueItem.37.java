package obvatia.dal.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.webservice.IPDWebServiceTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
final public class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
	private IPDWebServiceTransaction pdWebServiceTransaction;
	
	private final static Timestamp DEFAULT_TIMESTAMP = Timestamp.valueOf("1900-01-01 12:00:00");
	
    @Override
    public ArrayList getInfoForMoveStockWithinStockRoom(Transaction trans, long fromLocationID, String minProductCode, String maxProductCode, 
    		String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock,
    		boolean customerOwnedStock, long relatedCustomerID, ArrayList uniqueItemIDs, long minStockroomID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList data = new ArrayList();
        
        try {
            con = trans.getConnection();
            
            String sqlStatement = "select ui.uniqueitem_id, ui.primaryid, b.SECONDARYID, ui.businessunit_id, ui.customerowned, ui.relatedcustomer_id, ui.stay_id, ui.prevstay_id, ui.status_id, \n" + 
							      "       uif.stockroomlocation_id, \n" +
							      "       ui.product_id, p.code, p.volumeunits, p.supplier_id, p.typeofmerchandise, ui.sizedefinition_id, s.code, \n" +
							      "       uif.qualitygrade_id, qg.code, qg.newgarment, qg.defectitem, \n" +
							      "       (select count(*) from uniqueitemmodification uim , modification m where uim.uniqueitem_id = ui.uniqueitem_id and \n" + 
							      "           m.modification_id = uim.modification_id and m.stockwithstandardsize = 'N') \n" +
							
							      " from uniqueitem ui left outer join SECONDARYUNIQUEITEM b on ui.uniqueitem_id = b.uniqueitem_id " + 
							      "     , uniqueitemfixedinfo uif, status st, qualitygrade qg \n" + 
							      "     , product p \n" +
							      "     , sizedefinition s \n" + 
							      "where ui.uniqueitem_id = uif.uniqueitem_id \n" + 
							      "      and ui.status_id = st.status_id \n" + 
							      "      and st.statustype = 'UI' and st.code = '10' \n" + 
							      "      and ui.product_id = p.product_id \n" + 
							      "      and ui.sizedefinition_id = s.sizedefinition_id \n" + 
							      "      and uif.qualitygrade_id = qg.qualitygrade_id \n" ;
            
            if (uniqueItemIDs != null && uniqueItemIDs.size() != 0){
                // When IDs are supplied they replace all location, range, grade and customer
                // filters; only the status and join conditions still apply. Each ID must be a
                // Long, because the binding below casts it.
                sqlStatement += " AND (" + ABSUtil.prepareConditionsForSqlInSplitted("ui.uniqueitem_id", uniqueItemIDs.size()) + ") ";
            }
            else {
                // Filter mode, used only when no explicit item IDs are given: the location is
                // always bound, while the product and size ranges are added only when both bounds
                // are non-null. The binding below must follow this exact order and these same
                // conditions, or parameters shift.
                sqlStatement += "      and uif.stockroomlocation_id = ? \n" + 
                                ((minProductCode != null && maxProductCode != null) ? "      and p.code >= ? and p.code <= ? \n" : "") +
                                ((minSizeCode != null && maxSizeCode != null) ? "      and s.code >= ? and s.code <= ? \n" : "");

                // stock grade: 1 = new, 2 = used, 3 = new and used, 4 = defect
                String sqlStockGrade = "";
                if (stockGradeType == 1)
                	sqlStockGrade = "      and qg.newgarment = 'Y' and qg.defectitem = 'N'";	
                if (stockGradeType == 2)
                	sqlStockGrade = "      and qg.newgarment = 'N' and qg.defectitem = 'N'";
                if (stockGradeType == 3)
                	sqlStockGrade = "      and (qg.newgarment = 'Y' or (qg.newgarment = 'N' and qg.defectitem = 'N'))";
                if (stockGradeType == 4)
                	sqlStockGrade = "      and qg.newgarment = 'N' and qg.defectitem = 'Y'";
                sqlStatement += sqlStockGrade + " \n";
                // relatedCustomerID is concatenated into the SQL rather than bound, so it takes no
                // placeholder and leaves the parameter index unchanged.
                if (customerRelatedStock) { //if customerrelated
                    sqlStatement += "      and ui.relatedcustomer_id = " + relatedCustomerID + "      and ui.customerowned = '" + (customerOwnedStock ? "Y" : "N") + "' \n";
                }
                else {
                    // Non-customer stock means no related customer (null or 0) and not customer
                    // owned.
                    sqlStatement += "      and nvl(ui.relatedcustomer_id, 0) = 0 and ui.customerowned = 'N' \n";
                }
            }
            // Rows come back sorted by product code, size code and primary ID, and the result list
            // keeps that order.
            sqlStatement += " order by p.code, s.code, ui.primaryid ";
            stmt = con.prepareStatement(sqlStatement);
            
            // Parameters are bound in the same order the placeholders were appended above: either
            // one per unique item ID, or location, then product range, then size range.
            int idx = 1;
            if (uniqueItemIDs != null && uniqueItemIDs.size() != 0){
                for (int i=0; i<uniqueItemIDs.size(); i++) {
                    stmt.setLong(idx++, ((Long)uniqueItemIDs.get(i)).longValue());
                }
            }
            else {
                stmt.setLong(idx++, fromLocationID);       
                if (minProductCode != null && maxProductCode != null) {
                    stmt.setString(idx++, minProductCode);
                    stmt.setString(idx++, maxProductCode);
                }        
                if (minSizeCode != null && maxSizeCode != null) {
                    stmt.setString(idx++, minSizeCode);
                    stmt.setString(idx++, maxSizeCode);
                }                
            }            
            UniqueItem ui = null;
            rs = stmt.executeQuery();
            long id = 0, modificationID;
        
            while (rs.next()) {
                // Columns are read positionally and must match the select list order; adding a
                // column to the query means inserting a read at the same position here.
                idx = 1;
                ui = new UniqueItemNonPool(rs.getLong(idx++)); //uniqueitem_id
                ui.setPrimaryID(rs.getString(idx++));
                ui.setSecondaryID(rs.getString(idx++));
                ui.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ui.setCustomerOwned("Y".equals(rs.getString(idx++)));
                
                // A null relatedcustomer_id reads as 0, so wasNull() is what separates "no
                // customer" from an ID of 0.
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    ui.setRelatedCustomer(new Customer(id));
                else
                    ui.setRelatedCustomer(null);
                
                ui.setStay(new Stay(rs.getLong(idx++)));
                
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    ui.setPrevStay(new Stay(id));        
                else
                    ui.setPrevStay(null);
                
                
                ui.setStatus(new Status(rs.getLong(idx++)));
                // Every row matched status type "UI" with code "10" in the query, so these fields
                // are set without being read back.
                ui.getStatus().setStatusType("UI");
                ui.getStatus().setCode("10");
                
                ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                ui.getUniqueItemFixedInfo().setStockRoomLocation(new StockRoomLocation(rs.getLong(idx++)));
                // The stock room is not selected; every location gets the caller's minStockroomID.
                ui.getUniqueItemFixedInfo().getStockRoomLocation().setStockRoom(new StockRoom(minStockroomID));
                
                ui.setProduct(new Product(rs.getLong(idx++)));
                ui.getProduct().setCode(rs.getString(idx++));
                ui.getProduct().setVolumeUnits(rs.getFloat(idx++));
                ui.getProduct().setSupplier(new Supplier(rs.getLong(idx++)));
                ui.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
                
                ui.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                ui.getSizeDefinition().setCode(rs.getString(idx++));
                
                ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(idx++)));
                ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(idx++));
                ui.getUniqueItemFixedInfo().getQualityGrade().setNewGarment("Y".equals(rs.getString(idx++)));
                ui.getUniqueItemFixedInfo().getQualityGrade().setDefectItem("Y".equals(rs.getString(idx++)));
                
                // The subquery only returns a count of non-standard-size modifications. When that
                // count is positive, the item gets a single placeholder modification with sequence
                // 1, so callers can only tell whether any exist, not how many.
                ui.setAllUniqueItemModifications(null);
                modificationID = rs.getLong(idx++);
                if (!rs.wasNull() && modificationID > 0){
                    ArrayList uiModifications = new ArrayList();
                    UniqueItemModification uim = null;
                    uim = new UniqueItemModification();
                    uim.setSequenceNumber((short)1);
                    uiModifications.add(uim);
                    ui.setAllUniqueItemModifications(uiModifications);
                } 

                // This runs one extra lookup per row inside the open result set loop.
                this.loadStandardLocation(trans, ui, minStockroomID);
                                
                data.add(ui);
                
            } // while 
                          
        } catch(Exception e) {
            // Errors are passed to the handler; if it does not throw, the rows read so far are
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
           DbUtils.close(rs, stmt);
        }
        
        return data;
    }

	@Override
	public long createWebServiceTransaction(Transaction trans, UniqueItem uniqueItem, String action, long scanID) throws ServerArchipelException {
        Connection con = null;        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
        	con = trans.getConnection();        
        
	    	String sqlStatement = "";
	    	// true when rs is already positioned on a row that has not been checked yet
	    	boolean onRow = false;
	        // With no customer on the item, the customer is resolved through the item itself. A
	        // non-pool item goes through its wearer; a pool item goes through its distribution
	        // point's department and falls back to its related customer. Any other subtype leaves
	        // rs null.
	        if (uniqueItem.getCustomer() == null) {
	            if (uniqueItem instanceof UniqueItemNonPool) { 
	                    sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitemnonpool uip, weareremployment we, wearer w where we.weareremployment_id=uip.weareremployment_id and we.wearer_id=w.wearer_id and cio.customer_id=w.customer_id and uip.uniqueitem_id = ?" ;
	                stmt = con.prepareStatement(sqlStatement);
	                stmt.setLong(1, uniqueItem.getID());
	                
	                rs = stmt.executeQuery();
	            }
	            else if (uniqueItem instanceof UniqueItemPool) { 
	                    sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitem ui, distributionpoint dip, department dept where ui.distributionpoint_id=dip.distributionpoint_id and dip.department_id=dept.department_id and dept.customer_id=cio.customer_id and ui.uniqueitem_id = ?" ;
	                stmt = con.prepareStatement(sqlStatement);
	                stmt.setLong(1, uniqueItem.getID());
	                
	                rs = stmt.executeQuery();
	                if (!rs.next()) {
                        // Only the statement is closed before it is reassigned, which also closes
                        // its result set under JDBC.
                        DbUtils.close(stmt);                                                
	                    sqlStatement = "select cio.ordergarments from customerinternetoptions cio, uniqueitem ui where ui.relatedcustomer_id=cio.customer_id and ui.uniqueitem_id = ?" ;
	                    stmt = con.prepareStatement(sqlStatement);
	                    stmt.setLong(1, uniqueItem.getID());
	                    
	                    rs = stmt.executeQuery();
	                }
	                else {
	                    onRow = true;
	                }
	            }            	
	        }
	        else {            
	            sqlStatement = "select cio.ordergarments from customerinternetoptions cio where cio.customer_id= ?";
	            stmt = con.prepareStatement(sqlStatement);
	            stmt.setLong(1, uniqueItem.getCustomer().getID());
	            
	            rs = stmt.executeQuery();
	        }            
            
	        // onRow lets the first row already read by the pool department lookup be checked
	        // without calling next() again, which would skip it. Only the first customer option
	        // row whose ordergarments is "Y" creates a transaction; the method returns from inside
	        // the loop.
	        while (onRow || rs.next()) {
	            onRow = false;
	            if (rs.getString(1).equals("Y")) { 
	                uniqueItem.createWebServiceTransaction(action, scanID);
	                return pdWebServiceTransaction.create(trans, uniqueItem.getWebServiceTransaction());
	            }
	        }
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
           DbUtils.close(rs, stmt);
        }
        
        // -1 means no web service transaction was created: no matching option row, no "Y", or a
        // handled exception.
        return -1;
    }
	
	@Override
	public int getNumberOfModifications(Transaction trans, long uniqueItemID, boolean checkOnStockWithStandardSize) throws ServerArchipelException {
        Connection con = null;        
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int numberOfModifications = 0;
        try {
            con = trans.getConnection();   
            
            // When checkOnStockWithStandardSize is false, all modifications are counted; when
            // true, only those not flagged stockwithstandardsize.
            String sqlStatement = "select count(*) from uniqueitemmodification uim, modification m where uim.uniqueitem_id = ? "+ 
                                  "      and m.modification_id = uim.modification_id " + (checkOnStockWithStandardSize ? " and m.stockwithstandardsize = 'N' " : " ") +" "; 
            
            stmt = con.prepareStatement(sqlStatement);            

            stmt.setLong(1, uniqueItemID);
            rs = stmt.executeQuery();
            // count(*) always yields one row; the null check is defensive.
            if(rs.next()){
            	numberOfModifications = rs.getInt(1);
            	if(rs.wasNull())numberOfModifications = 0;
            }
            
        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return numberOfModifications;
    }
	
	/**
	 * If the last scan date and the last in-scan date from the session fall on the same date, that
	 * in-scan date is used. Otherwise the cached return date is used, or DEFAULT_TIMESTAMP if none
	 * is cached. The trans and uniqueitemId parameters are not used here.
	 */
	private Timestamp getReturnFromCustomerDate(Transaction trans, long uniqueitemId) throws ServerArchipelException {			
        Timestamp lastScanDateOld = (Timestamp)getSessionVariable("lastScanDateOld");
        Timestamp lastInScanDateOld = (Timestamp)getSessionVariable("lastInScanDateOld");
        
        Timestamp returnFromCustomerDateOld = null;
        if (lastScanDateOld != null && lastInScanDateOld != null && ABSUtil.compareSQLDates(lastScanDateOld, lastInScanDateOld) == 0)
        	returnFromCustomerDateOld = lastInScanDateOld;
        else
        	returnFromCustomerDateOld = (Timestamp)getSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);
        
        return returnFromCustomerDateOld;
	}
	
	private Timestamp getReturnFromCustomerDateOld(Transaction trans, long uniqueitemId, Timestamp StatusChangeDateOld) throws ServerArchipelException {
	    Connection conn = null; 
	    PreparedStatement stmt = null;
	    ResultSet rs = null;	   		    	 
	 
		try {
			conn = trans.getConnection();
			
			// This returns the latest driving date before StatusChangeDateOld on a route stop for
			// the wearer's customer whose stop status is 0, 3 or 4. The stop must either have no
			// route stop, have a route stop with no delivery point, or match the distribution
			// point's delivery point.
			String statement = "SELECT MAX(RC.DRIVINGDATE)\n" +
					"FROM ROUTECONTROL RC, UNIQUEITEMNONPOOL U, DISTRIBUTIONPOINT DIS,\n" +
					"     STOP S LEFT OUTER JOIN (ROUTESTOP RS LEFT OUTER JOIN DELIVERYPOINT DP \n" +
					"                                          ON RS.DELIVERYPOINT_ID=DP.DELIVERYPOINT_ID)\n" +
					"            ON S.ROUTESTOP_ID=RS.ROUTESTOP_ID, \n" +
					"     WEAREREMPLOYMENT WE, WEARER W\n" +
					"WHERE U.WEAREREMPLOYMENT_ID=WE.WEAREREMPLOYMENT_ID\n" +
					"AND WE.WEARER_ID=W.WEARER_ID\n" +
					"AND W.CUSTOMER_ID=S.CUSTOMER_LINK_ID\n" +
					"AND S.STATUS in (0,3,4 ) \n" +
					"AND WE.DISTRIBUTIONPOINT_ID=DIS.DISTRIBUTIONPOINT_ID\n" +
					"AND S.ROUTECONTROL_ID=RC.ROUTECONTROL_ID\n" +
					"AND (nvl(S.ROUTESTOP_ID, 0) = 0 \n" +
					"     OR\n" +
					"     nvl(RS.DELIVERYPOINT_ID, 0) = 0\n" +
					"     OR\n" +
					"     DIS.DELIVERYPOINT_ID=RS.DELIVERYPOINT_ID)\n" +
					"AND U.UNIQUEITEM_ID = ? \n" + 
					"AND RC.DRIVINGDATE < ? ";			
			
			stmt = conn.prepareStatement(statement);
			
			int idx = 1;			
			stmt.setLong(idx++, uniqueitemId);
			stmt.setTimestamp(idx++, StatusChangeDateOld);
			
			rs = stmt.executeQuery();
			
			// MAX always returns one row, and a null result is stored as DEFAULT_TIMESTAMP. This
			// overwrites any earlier cached value for the session.
			if (rs.next())
				setSessionVariable("returnFromCustomerDateOld", rs.getTimestamp(1) != null ? rs.getTimestamp(1) : DEFAULT_TIMESTAMP);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}		
		// The value is read back from the session, so after an exception the previously cached
		// value or DEFAULT_TIMESTAMP is returned.
		return (Timestamp)getSessionVariable("returnFromCustomerDateOld", DEFAULT_TIMESTAMP);		
	}	
}
