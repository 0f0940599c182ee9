package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOUniqueItemInfoForCorrection;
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
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    // Returns the lowest or highest primary/secondary ID of the customer's pool and non-pool items in a business unit
    @Override
	public String getMinMaxID(Transaction trans, long customerID, long fromBUID, boolean forPrimary, boolean min)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "Select "
					+ (min?"MIN":"MAX")
					+ "("
					+ (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID")
					+ ")  from UNIQUEITEM A "
					+ (forPrimary ? "" : ", SECONDARYUNIQUEITEM s ")
					+ "WHERE A.BUSINESSUNIT_ID = ? and A.RELATEDCUSTOMER_ID = ? AND A.POOLITEM = ? "
					+ (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID ")
					+ "UNION ALL Select "
					+ (min?"MIN":"MAX")
					+ "("
					+ (forPrimary ? "A.PRIMARYID " : "S.SECONDARYID")
					+ ") from UNIQUEITEM A, UNIQUEITEMNONPOOL C,WEAREREMPLOYMENT D, WEARER E "
					+ (forPrimary ? "" : ", SECONDARYUNIQUEITEM s ")
					+ "WHERE A.BUSINESSUNIT_ID = ? and A.UNIQUEITEM_ID = C.UNIQUEITEM_ID AND C.WEAREREMPLOYMENT_ID = D.WEAREREMPLOYMENT_ID AND D.WEARER_ID = E.WEARER_ID AND E.CUSTOMER_ID = ? AND POOLITEM  = ? "
					+ (forPrimary ? "" : " and A.UNIQUEITEM_ID = S.UNIQUEITEM_ID "); 
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, fromBUID);
			stmt.setLong(2, customerID);
			// POOLITEM 1 marks the pool branch and 2 the non-pool branch; parameters 1-3 bind the
			// first half of the UNION ALL and 4-6 the second, so the two halves must keep this
			// placeholder order.
			stmt.setInt(3, 1);
			
			stmt.setLong(4, fromBUID);
			stmt.setLong(5, customerID);
			stmt.setInt(6, 2);
			
			
			rs = stmt.executeQuery();
			String minOrMax1 = "";
			String minOrMax2 = ""; 
			// UNION ALL returns one row per branch, so the first row is the pool aggregate and the
			// second the non-pool one; an aggregate over no rows comes back as null, not as a
			// missing row.
			if (rs.next()) {
				minOrMax1 = rs.getString(1);
			}
			if (rs.next()) {
				minOrMax2 = rs.getString(1);
			}
			
			if(min){
				// The IDs are compared as strings, so "9" sorts after "10". A null branch is
				// skipped; if both are null, null is returned. Example: pool "A100", non-pool
				// "A050" gives "A050".
				if (minOrMax1 != null && (minOrMax2 == null || minOrMax1.compareTo(minOrMax2) < 0) ){
					return minOrMax1;
				}else {
					return minOrMax2;
				}
			}else{
				// For the maximum, equal values return the non-pool one, which is the same string.
				// With pool "A100" and non-pool null, "A100" is returned.
				if(minOrMax1 == null || (minOrMax2 != null && minOrMax1.compareTo(minOrMax2) <= 0 )){
					return minOrMax2;
				}else {
					return minOrMax1;
				}
			}
		} catch (Exception e) {
			// Any failure, including an SQL error, yields null, the same result as a business unit
			// with no matching items.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
 
	}

	// Transfers the customer's pool and non-pool unique items to another business unit
    @Override
	public void transferUniqueItemsToNewBU(Transaction trans, long customerID, long fromBUID, long toBUID)
			throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {

            // The secondary rows are moved first because their subselects find the items by the
            // old BUSINESSUNIT_ID on UNIQUEITEM. Once UNIQUEITEM is updated those subselects match
            // nothing, so these statements must stay ahead of the UNIQUEITEM updates.
            String sqlStatement = "UPDATE SECONDARYUNIQUEITEM SUI "
                    + "SET BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                    + "WHERE SUI.UNIQUEITEM_ID IN "
                    + "(       SELECT UI.UNIQUEITEM_ID      "
                    + "FROM UNIQUEITEM UI       WHERE BUSINESSUNIT_ID = ? "
                    + "AND RELATEDCUSTOMER_ID = ?       AND POOLITEM = ? "
                    + ") ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toBUID);
            stmt.setLong(2, trans.getSysUserID());
            // Each statement takes its own current time, so the four updates can carry slightly
            // different timestamps.
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, fromBUID);
            stmt.setLong(5, customerID);
            stmt.setInt(6, 1);
            stmt.executeUpdate();
            stmt.close();

            // Non-pool items are tied to the customer through wearer employment rather than
            // RELATEDCUSTOMER_ID. Note that parameter 5 is POOLITEM and parameter 6 is the
            // customer here, the reverse of the pool statement.
            sqlStatement = "UPDATE SECONDARYUNIQUEITEM SUI "
                    + "   SET SUI.BUSINESSUNIT_ID = ?, SUI.SYSTEMUSER_ID = ?, SUI.TIMESTAMP = ? "
                    + " WHERE SUI.UNIQUEITEM_ID IN "
                    + "       (SELECT UI.UNIQUEITEM_ID "
                    + "          FROM UNIQUEITEM UI "
                    + "         WHERE UI.BUSINESSUNIT_ID = ? "
                    + "           and UI.POOLITEM = ? "
                    + "           and UI.UNIQUEITEM_ID IN  "
                    + "               (SELECT UINP.UNIQUEITEM_ID "
                    + "                  FROM UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W "
                    + "                 WHERE UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
                    + "                   AND WE.WEARER_ID = W.WEARER_ID  "
                    + "                   AND W.CUSTOMER_ID = ? "
                    + "                ) "
                    + "        ) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toBUID);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, fromBUID);
            stmt.setInt(5, 2);
            stmt.setLong(6, customerID);
            stmt.executeUpdate();
            stmt.close();

            sqlStatement = "UPDATE UNIQUEITEM SET BUSINESSUNIT_ID = ?,SYSTEMUSER_ID = ? , TIMESTAMP = ? "
                    + "WHERE BUSINESSUNIT_ID = ? "
                    + "and RELATEDCUSTOMER_ID = ? "
                    + "and POOLITEM = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toBUID);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, fromBUID);
            stmt.setLong(5, customerID);
            stmt.setInt(6, 1);
            stmt.executeUpdate();
            stmt.close();

            // This is the last statement because the secondary update for non-pool items above
            // still relies on the old business unit of these rows.
            sqlStatement = "UPDATE UNIQUEITEM SET BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ? , TIMESTAMP = ? "
                    + "WHERE BUSINESSUNIT_ID = ? and POOLITEM = ? "
                    + "and UNIQUEITEM_ID IN "
                    + "(select UINP.UNIQUEITEM_ID FROM  UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE, WEARER W "
                    + "WHERE UINP.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID AND WE.WEARER_ID = W.WEARER_ID AND W.CUSTOMER_ID = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, toBUID);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, fromBUID);
            stmt.setInt(5, 2);
            stmt.setLong(6, customerID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    

    // Get list of unique items by product,size,customer,CustomerState,QualityGrade,StockRoomLocation
    @Override
	public ArrayList getUniqueItemsForCorrection(Transaction trans, long productID, long sizeID, long customerID, 
            Boolean customerOwned, long qualityGradeID,  long stockRoomLocationID, boolean hideScanned, 
            boolean excludeStockInventoryScan, boolean useDTO, long stockRoomId) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;                
        long languageID = getSession().getCurrentLanguage().getID();
        int settingCHECKSCANITEMSDAYS = 0;
        try {
            // The CHECKSCANITEMSDAYS setting widens the Oracle scan window to the last N days. If
            // it cannot be read, the window falls back to today only.
            settingCHECKSCANITEMSDAYS = AppServer.getIntSettingValue("CHECKSCANITEMSDAYS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error reading system setting CHECKSCANITEMSDAYS");
            settingCHECKSCANITEMSDAYS = 0;
        }
        
        try {
            con = trans.getConnection();

            // The select-list order fixes the column numbers read below: 7 is the scan count (a
            // constant 0 when hideScanned), 16 the last timestamp of a type-65 scan, and 17 the
            // out-of-service status.
            String sqlStatement =
                    "select a.uniqueitem_id,a.primaryid " +
                    " ,b.lastonstockdate, b.daysinstockprevious, b.daysincircprevissue, a.washestotal " +
                    (hideScanned ? ", 0 " :
                    ",(select count(*) from scan c where " +
                    (isOracleServer() ? "trunc(c.scantimestamp) >= ? - " + settingCHECKSCANITEMSDAYS : "CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,c.scantimestamp))) = ? ") + " and " +
                    (excludeStockInventoryScan ? " c.transactiontype_id =  65 and " : " c.systemuser_id = ? and c.transactiontype_id = 84 and ") +
                    " c.uniqueitem_link_id = a.uniqueitem_id ) ") + 
                    
                    ", d.secondaryid " +
                    
                    "  , a.product_id, p.CODE " +
                    " , " + getCFsDescriptionSubSelect("p.PRODUCT_ID", "PRODUCT", String.valueOf(languageID))+ " " +
                    " ,  a.sizedefinition_id, sd.CODE " +
                    " , b.qualitygrade_id,  q.CODE " +
                    ",(select max(c.scantimestamp) from scan c where "
                    + "   c.transactiontype_id =  65 and "
                    + " c.uniqueitem_link_id = a.uniqueitem_id ) "
                    
                    +" ,(select oosp.status\n" +
                    "   from outofserviceproduct oosp\n" +
                    "  where oosp.stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n" +
                    "           from stockreservationpergrade srpg\n" +
                    "          where srpg.stockdefinitionperitem_id =\n" +
                    "                (select sdi.stockdefinitionperitem_id\n" +
                    "                   from stockdefinitionperitem sdi\n" +
                    "                  where sdi.product_id = a.product_id\n" +
                    "                    and sdi.sizedefinition_id = a.sizedefinition_id\n" +
                    "                    and sdi.stockroom_id = ?" +
                    "\t\t\t\t\t\t\t\t\t\t and sdi.customerowned = a.customerowned\n" +
                    "                    and nvl(sdi.customer_id,0) = nvl(a.relatedcustomer_id,0))\n" +
                    "            and srpg.qualitygrade_id = b.qualitygrade_id)\n" +
                    "    and oosp.sequencenumber =\n" +
                    "        (select max(oosp.sequencenumber)\n" +
                    "           from outofserviceproduct oosp\n" +
                    "          where oosp.stockreservationpergrade_id = (select srpg.stockreservationpergrade_id\n" +
                    "           from stockreservationpergrade srpg\n" +
                    "          where srpg.stockdefinitionperitem_id =\n" +
                    "                (select sdi.stockdefinitionperitem_id\n" +
                    "                   from stockdefinitionperitem sdi\n" +
                    "                  where sdi.product_id = a.product_id\n" +
                    "                    and sdi.sizedefinition_id = a.sizedefinition_id\n" +
                    "                    and sdi.stockroom_id = ?" +
                    "\t\t\t\t\t\t\t\t\t\t and sdi.customerowned = a.customerowned\n" +
                    "                    and nvl(sdi.customer_id,0) = nvl(a.relatedcustomer_id,0))\n" +
                    "            and srpg.qualitygrade_id = b.qualitygrade_id))) " +
                    
                    "from uniqueitem a " +
                    "left outer join SECONDARYUNIQUEITEM D on A.UNIQUEITEM_ID = D.UNIQUEITEM_ID " +
                    ",uniqueitemfixedinfo b, product p, sizedefinition sd, qualitygrade q  " +
                    "where a.uniqueitem_id = b.uniqueitem_id "
                    //for Filters
                    + " and  " +
                    " a.product_id=p.product_id  " +
                    " and a.sizedefinition_id=sd.sizedefinition_id  " +
                    " and b.qualitygrade_id=q.qualitygrade_id " +
                    
                    (productID != -1 ? "and a.product_id = ? " : " ") +
                    (sizeID != -1 ? "and a.sizedefinition_id = ? " : " ") +
                    (qualityGradeID != -1 ? "and b.qualitygrade_id = ? " : " ") +
                    (customerOwned != null ? "and a.customerowned = ? " : " ") +
                    
                    "and b.stockroomlocation_id = ? ";
            // A customerID of 0 or less selects items with no related customer, and binds no
            // parameter.
            if (customerID > 0)
                sqlStatement += " and a.relatedcustomer_id = ? ";
            else
                sqlStatement += " and nvl(a.relatedcustomer_id, 0) = 0 ";
            // With hideScanned, the scan condition becomes a NOT EXISTS filter at the end of the
            // statement, so its date and user parameters are bound last instead of first.
            if(hideScanned){
                sqlStatement += 
                    "and not exists (select * from scan c where " +
                    (isOracleServer() ? "trunc(c.scantimestamp) >= ? - " + settingCHECKSCANITEMSDAYS : "CONVERT(DATETIME,FLOOR(CONVERT(FLOAT,c.scantimestamp))) = ? ") + " and " +
                    (excludeStockInventoryScan ? " c.transactiontype_id =  65 and " : " c.systemuser_id = ? and c.transactiontype_id = 84 and ") +
                    " c.uniqueitem_link_id = a.uniqueitem_id ) ";
            }
            stmt = con.prepareStatement(sqlStatement);
            // parameters are bound in the order of the placeholders in the statement
            int index = 1;
            // These bindings must follow the placeholder order built above. Moving any clause in
            // the SQL requires moving its setter to match.
            if(!hideScanned) {
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                if(!excludeStockInventoryScan){
                    stmt.setLong(index++, getSession().getSysUserProfile().getID());
                }
            }
            
            stmt.setLong(index++, stockRoomId);
            stmt.setLong(index++, stockRoomId);
       
        if (productID != -1)
            stmt.setLong(index++, productID);
        if (sizeID != -1)
            stmt.setLong(index++, sizeID);
        if (qualityGradeID != -1)
            stmt.setLong(index++, qualityGradeID);
        if (customerOwned != null)
            stmt.setString(index++, customerOwned ? "Y" : "N");
        
            stmt.setLong(index++, stockRoomLocationID);
        
            if (customerID > 0)
                stmt.setLong(index++, customerID);
            if(hideScanned) {
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                if(!excludeStockInventoryScan){
                    stmt.setLong(index++, getSession().getSysUserProfile().getID());
                }
            }
            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint for the list; the list grows as rows are
            // added.
            ArrayList al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                if (useDTO) {
                    // Rows are returned either as DTOs or as UniqueItemPool objects; both read the
                    // same column numbers.
                    DTOUniqueItemInfoForCorrection dto =
                            new DTOUniqueItemInfoForCorrection(rs.getLong(1), rs.getString(2),
                                                               rs.getDate(3), rs.getInt(4),
                                                               rs.getInt(5), rs.getInt(6),
                                                               !hideScanned ? (rs.getInt(7) > 0) : false,
                                                               rs.getString(8),
                                                               rs.getLong(9),
                                                               rs.getString(10),
                                                               rs.getString(11),
                                                               rs.getLong(12),
                                                               rs.getString(13),
                                                               rs.getLong(14),
                                                               rs.getString(15),
                                                               rs.getTimestamp(16), rs.getInt(17) == 1);
                    al.add(dto);
                } else
                {
                    UniqueItemPool ui = new UniqueItemPool(rs.getLong(1));
                    ui.setPrimaryID(rs.getString(2));
                    ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo(ui.getID()));
                    ui.getUniqueItemFixedInfo().setLastOnStockDate(rs.getDate(3));
                    ui.getUniqueItemFixedInfo().setDaysInStockPrevious(rs.getInt(4));
                    ui.getUniqueItemFixedInfo().setDaysInCircPrevIssue(rs.getInt(5));
                    ui.setWashesTotal(rs.getInt(6));
                    if(!hideScanned)
                        ui.setScannedCorrection(rs.getInt(7) > 0);
                    else
                        ui.setScannedCorrection(false);
                    ui.setSecondaryID(rs.getString(8));
                    ui.setProduct(new Product(rs.getLong(9)));
                    ui.getProduct().setCode(rs.getString(10));
                    // The description from column 11 is wrapped as the product's only description,
                    // in the session's current language.
                    DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(11));
                    ArrayList descr = new ArrayList();
                    descr.add(dob);
                    ui.getProduct().setAllDescriptions(descr);
                    ui.setSizeDefinition(new SizeDefinition(rs.getLong(12)));
                    ui.getSizeDefinition().setCode(rs.getString(13));
                    ui.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(rs.getLong(14)));
                    ui.getUniqueItemFixedInfo().getQualityGrade().setCode(rs.getString(15));
                    ui.setLastScanDate(rs.getTimestamp(16));
                    // A status column of null reads as 0, so an item with no out-of-service record
                    // is reported as not out of service.
                    ui.setOOS(rs.getInt(17) == 1);
                    al.add(ui);
                }
            }
            return al;
            
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This null is returned only after an exception was handled.
        return null;
    }
    @Override
    public ArrayList countGarmentsMarkedForReplacement(Transaction trans, long wearerInventoryID) throws ServerArchipelException{
        Flag flag = getAutoFlag(trans, 4);
        // null means auto flag 4 could not be found, which is distinct from a list holding two
        // zeros.
        if(flag == null)
            return null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        long marked = 0L;
        long flagged = 0L;
        try {
            stmt = con.prepareStatement("select b.startdate from uniqueitemnonpool a,uniqueitemflag b where a.wearerinventory_id = ? and a.uniqueitem_id = b.uniqueitem_id and b.flag_id = ? ");
            stmt.setLong(1, wearerInventoryID);
            stmt.setLong(2, flag.getID());
            rs = stmt.executeQuery();
            while(rs.next()){
                marked++;
                // A start date equal to the ABS max date counts as marked but not flagged. For
                // example, three rows with one max-date entry give [3, 2].
                if(ABSUtil.compareSQLDates(rs.getDate(1), ABSUtil.getABSMaxDate()) != 0)
                    flagged++;
            }
            rs.close();
            stmt.close();
            stmt = con.prepareStatement("select a.flagstartdate from nonuniqueitem a where a.wearerinventory_id = ? and a.flag_id = ? ");
            stmt.setLong(1, wearerInventoryID);
            stmt.setLong(2, flag.getID());
            rs = stmt.executeQuery();
            while(rs.next()){
                marked++;
                if(ABSUtil.compareSQLDates(rs.getDate(1), ABSUtil.getABSMaxDate()) != 0)
                    flagged++;
            }
        }catch (Exception e) {
            // After an error the counts gathered so far are still returned, so the result can be
            // partial rather than null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        ArrayList result = new ArrayList();
        result.add(marked);
        result.add(flagged);
        return result;
    }
}
