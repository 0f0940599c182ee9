package obvatia.dal.delivery;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<PackingNoteLine> getLinesForLinenReduction(Transaction trans, long productID, long sizeID,
            ArrayList<Long> packingNotesIDs) throws ServerArchipelException {
        // An empty ID list would produce an IN condition with no placeholders, so it returns an
        // empty list instead of querying.
        if (ABSUtil.isEmpty(packingNotesIDs)) {
            return Collections.emptyList();
        }

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PackingNoteLine> lines = null;
        try {
            // FOR UPDATE OF PN.NOTENUMBER locks the selected rows until the transaction ends, so
            // the reduction that follows works on values that no concurrent writer can change.
            // PNL.PACKINGNOTE_ID is matched with a generated IN condition holding one placeholder
            // per ID; its split form keeps each list within the database's IN-list limit.
            String sqlStatement = new StringBuilder()
                    .append("SELECT PNL.PACKINGNOTELINE_ID, ")
                    .append("       PNL.TOBEDELIVEREDAMOUNT, ")
                    .append("       PNL.DELIVEREDAMOUNT, ")
                    .append("       PNL.ACTUALDELIVERY, ")
                    .append("       PNL.DELIVEREDCOGQTY, ")
                    .append("       PNL.BUNDLEQTY, ")
                    .append("       PNL.PACKINGNOTE_ID, ")
                    .append("       PN.NOTENUMBER, ")
                    .append("       PN.REDUCEFACTOR, ")
                    .append("       PN.DELIVERYDATE, ")
                    .append("\t\t\t\tDP.DISTRIBUTIONPOINTNUMBER, ")
                    .append("\t\t\t\tDEP.DEPARTMENTNUMBER, ")
                    .append("\t\t\t\tDEP.STANDARDPACKAMOUNT, ")
                    .append("\t\t\t\tC.CUSTOMERNUMBER ")
                    .append("  FROM PACKINGNOTELINE PNL, ")
                    .append("        PACKINGNOTE PN,  ")
                    .append("\t\t\t\tCUSTOMER C,")
                    .append("        DEPARTMENT DEP, ")
                    .append("        DISTRIBUTIONPOINT DP ")
                    .append(" WHERE PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID ")
                    .append("   AND PNL.PRODUCT_ID = ? ")
                    .append("   AND PNL.SIZEDEFINITION_ID = ? ")
                    .append("   AND ")
                    .append(ABSUtil.prepareConditionsForSqlInSplitted("PNL.PACKINGNOTE_ID",
                            packingNotesIDs.size()))
                    .append(" ")
                    .append("   AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID ")
                    .append("   AND DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID ")
                    .append("   AND DEP.CUSTOMER_ID = C.CUSTOMER_ID ")
                    .append(" FOR UPDATE OF PN.NOTENUMBER").toString();
            stmt = con.prepareStatement(sqlStatement);
            // Parameters must be bound in SQL order: product, size, then one ID for each entry in
            // packingNotesIDs, in list order.
            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeID);
            for (Long id : packingNotesIDs) {
                stmt.setLong(index++, id);
            }
            rs = stmt.executeQuery();
            lines = new ArrayList<PackingNoteLine>();
            while (rs.next()) {
                // Columns are read by position, so this order must match the SELECT list exactly.
                // STANDARDPACKAMOUNT is a 'Y'/'N' flag; anything other than "Y", NULL included,
                // reads as false.
                index = 1;
                PackingNoteLine line = new PackingNoteLine(rs.getLong(index++));
                line.setToBeDeliveredAmount(rs.getInt(index++));
                line.setDeliveredAmount(rs.getInt(index++));
                line.setActualDelivery(rs.getInt(index++));
                line.setDeliveredCogQty(rs.getInt(index++));
                line.setBundleQty(rs.getInt(index++));
                line.setPackingNote(new PackingNote(rs.getLong(index++)));
                line.getPackingNote().setNoteNumber(rs.getLong(index++));
                line.getPackingNote().setReduceFactor(rs.getInt(index++));
                line.getPackingNote().setDeliveryDate(rs.getDate(index++));
                line.getPackingNote().setDistributionPoint(new DistributionPoint());
                line.getPackingNote().getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().setDepartment(new Department());
                line.getPackingNote().getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
                line.getPackingNote().getDistributionPoint().getDepartment()
                        .setStandardPackAmount("Y".equals(rs.getString(index++)));
                line.getPackingNote().getDistributionPoint().getDepartment().setCustomer(new Customer());
                line.getPackingNote().getDistributionPoint().getDepartment().getCustomer().setNumber(rs.getLong(index++));
                lines.add(line);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays null if ExceptionHandlerServer.handle returns instead of throwing.
        return lines;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePNLForLinenSmoothener(Transaction trans, PackingNoteLine pnl) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;

        try {

            // DELIVEREDAMOUNT and ACTUALDELIVERY take the new to-be-delivered amount only when
            // they are already non-zero, so a line not yet delivered stays at 0. DELIVEREDCOGQTY
            // is cut by the reduce quantity but never goes below 0. For example, 10 cogs with a
            // reduction of 4 gives 6, and with a reduction of 12 gives 0.
            String sqlUpdate = "update PACKINGNOTELINE "
                               + "\t\t set REDUCEQUANTITY = ?, "
                               + "\t\t \t\t TOBEDELIVEREDAMOUNT = ?, "
                               + "\t\t \t\t DELIVEREDAMOUNT = (case                                when DELIVEREDAMOUNT <> 0 then                                 ?                                else                                 0                              end), "
                               + "\t\t \t\t ACTUALDELIVERY = (case                                when ACTUALDELIVERY <> 0 then                                 ?                                else                                 0                              end), "
                               + "\t\t \t\t DELIVEREDCOGQTY = (case                                when DELIVEREDCOGQTY <> 0 and DELIVEREDCOGQTY - ? > 0 then                                 DELIVEREDCOGQTY - ?                                else                                 0                              end), "
                               + "\t\t\t\t SYSTEMUSER_ID = ?, "
                               + "\t\t\t\t TIMESTAMP = ? "
                               + "  where PACKINGNOTELINE_ID = ? ";

            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            // The binding order follows the placeholders. The to-be-delivered amount is bound
            // three times (the plain column and both CASE branches), and the reduce quantity three
            // times (the column and twice in the cog CASE).
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getToBeDeliveredAmount());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setInt(idx++, pnl.getReduceQuantity());
            stmtUpdate.setLong(idx++, trans.getSysUserID());
            stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(idx++, pnl.getID());
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

	@Override
	public void updateBulkPNLForLinenSmoothener(Transaction trans, long bulkPNID) throws ServerArchipelException {
		Connection con = trans.getConnection();
         PreparedStatement stmtUpdate = null;
         ResultSet rs = null;
         
         
         try { 
             
        	 // Rebuilds the bulk note's own lines as the totals of the matching lines on its
        	 // member notes. A member line matches on product, size definition and finishing
        	 // method. The bulk note itself is left out of the sums by PACKINGNOTE_ID <>
        	 // BULKPACKINGNOTE_ID, so its old values never feed back into the new total.
        	 // Delivered, actual delivery and cog quantities are summed only where the bulk line
        	 // already holds a non-zero value; a zero stays zero. With no matching member line,
        	 // sum() yields NULL, so the column becomes NULL rather than 0.
        	 String sqlUpdate =  
        			"update PACKINGNOTELINE PNL\r\n" + 
        			"   set PNL.REDUCEQUANTITY      = (select sum(L.REDUCEQUANTITY)\r\n" + 
        			"                                    from PACKINGNOTELINE L, PACKINGNOTE P\r\n" + 
        			"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
        			"                                     and P.BULKPACKINGNOTE_ID = ?\r\n" + 
        			"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\r\n" + 
        			"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
        			"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\r\n" + 
        			"       PNL.TOBEDELIVEREDAMOUNT = (select sum(L.TOBEDELIVEREDAMOUNT)\r\n" + 
        			"                                    from PACKINGNOTELINE L, PACKINGNOTE P\r\n" + 
        			"                                   where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID\r\n" + 
        			"                                     and P.BULKPACKINGNOTE_ID = ?\r\n" + 
        			"                                     and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID\r\n" + 
        			"                                     and L.PRODUCT_ID = PNL.PRODUCT_ID\r\n" + 
        			"                                     and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID),\r\n" + 
        			"       PNL.DELIVEREDAMOUNT = (case\r\n" + 
        			"                           when PNL.DELIVEREDAMOUNT <> 0 then\r\n" + 
        			"                            (select sum(L.DELIVEREDAMOUNT)  \r\n" + 
        			"   \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTELINE L, PACKINGNOTE P  \r\n" + 
        			"  \t\t\t\t\t\t\t\t\t\t\t\t\t\t where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \r\n" + 
        			"    \t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.BULKPACKINGNOTE_ID = ?  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.PRODUCT_ID = PNL.PRODUCT_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + 
        			"                           else\r\n" + 
        			"                            0\r\n" + 
        			"                         end),\r\n" + 
        			"       PNL.ACTUALDELIVERY = (case\r\n" + 
        			"                           when PNL.ACTUALDELIVERY <> 0 then\r\n" + 
        			"                            (select sum(L.ACTUALDELIVERY)  \r\n" + 
        			"   \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTELINE L, PACKINGNOTE P  \r\n" + 
        			"  \t\t\t\t\t\t\t\t\t\t\t\t\t\t where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \r\n" + 
        			"    \t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.BULKPACKINGNOTE_ID = ?  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.PRODUCT_ID = PNL.PRODUCT_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + 
        			"                           else\r\n" + 
        			"                            0\r\n" + 
        			"                         end),\r\n" + 
        			"       PNL.DELIVEREDCOGQTY = (case\r\n" + 
        			"                           when PNL.DELIVEREDCOGQTY <> 0 then\r\n" + 
        			"                            (select sum(L.DELIVEREDCOGQTY)  \r\n" + 
        			"   \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTELINE L, PACKINGNOTE P  \r\n" + 
        			"  \t\t\t\t\t\t\t\t\t\t\t\t\t\t where L.PACKINGNOTE_ID = P.PACKINGNOTE_ID  \r\n" + 
        			"    \t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.BULKPACKINGNOTE_ID = ?  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and P.PACKINGNOTE_ID <> P.BULKPACKINGNOTE_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.PRODUCT_ID = PNL.PRODUCT_ID  \r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.SIZEDEFINITION_ID = PNL.SIZEDEFINITION_ID\r\n" + 
        			"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t and L.FINISHINGMETHOD_ID = PNL.FINISHINGMETHOD_ID)\r\n" + 
        			"                           else\r\n" + 
        			"                            0\r\n" + 
        			"                         end),\r\n" + 
        			"       PNL.SYSTEMUSER_ID       = ?,\r\n" + 
        			"       PNL.TIMESTAMP           = ?\r\n" + 
					" where PNL.PACKINGNOTE_ID = ?";

            stmtUpdate = con.prepareStatement(sqlUpdate);
            int idx = 1;
            // The bulk note ID fills all five subqueries and the final WHERE clause. The order
            // must follow the placeholders: five subqueries, user, timestamp, then the bulk note
            // ID again.
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.setLong(idx++, trans.getSysUserID());
            stmtUpdate.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmtUpdate.setLong(idx++, bulkPNID);
            stmtUpdate.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
		
	}
	
	 /**
     * {@inheritDoc}
     */
    @Override
    public void sendIncidentalInventory(Transaction trans, long fromCustomerNo, long toCustomerNo, long emailReceiverID, int sortOrder, 
        long absLogProcessJobID, boolean exportToFolder) throws SQLException{
        Connection conn = null;
        CallableStatement stmt = null;
        conn = trans.getConnection();
        try{
            // The procedure call takes seven arguments when exporting to a folder and eight
            // otherwise. In the second case the extra trailing argument is bound to NULL below,
            // and the placeholder count must stay in step with that.
            stmt = conn.prepareCall("{call pack_incidentalinventory.send_incidental_inv(?, ?, ?, ?, ?, ?, ?" 
                        + (exportToFolder ? ")}" : ", ?)}"));
            int idx = 1;
            stmt.setLong(idx++, fromCustomerNo);
            stmt.setLong(idx++, toCustomerNo);
            stmt.setLong(idx++, emailReceiverID);
            stmt.setInt(idx++, sortOrder);
            stmt.setLong(idx++, absLogProcessJobID);
            // Business unit and user profile come from the session, not from the transaction.
            stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            if(!exportToFolder){
                stmt.setNull(idx++, Types.VARCHAR);
            }
            stmt.execute();
        } finally{
            DbUtils.close(stmt);
        }
    }

    /**
     * Deletes the lines on bulk packing note
     * 
     * @param trans
     *            Transaction container containing connection and system user id
     * @param bulkPackingNote
     *            - the bulk packing note whose lines are to be deleted
     * 
     * 
     * @throws ServerArchipelException
     *             when there is an error
     */
	@Override
	public void deleteLinesOnBulkPackingNote(Transaction trans, PackingNote bulkPackingNote) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            String sql =  "DELETE FROM PACKINGNOTELINE PNL " 
						+ "WHERE PNL.PACKINGNOTE_ID = ?";

            stmt = con.prepareStatement(sql);
            stmt.setLong(1, bulkPackingNote.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}
	
	/**
     * Marks that all products of a packing note are already sent
     * 
     * @param trans
     *            - transaction
     * @param packingNote
     *            - the packing note
     * 
     * @throws ServerArchipelException
     *             - when an error occurs
     */
    @Override
	public void updateDeliveredWithOrderedAllPackingNoteLines(Transaction trans, PackingNote packingNote) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // Sets delivered equal to to-be-delivered only for lines whose product and finishing
            // method appear in the customer's product list active today, with CODEUNIQUELY = 'N'.
            // The size must match the list entry, unless the line's size definition has code '*',
            // which matches any size. Lines with no such entry are left unchanged.
            String sql = "UPDATE PACKINGNOTELINE PNL\r\n" + 
            		"   SET PNL.DELIVEREDAMOUNT = PNL.TOBEDELIVEREDAMOUNT\r\n" + 
            		" WHERE PNL.PACKINGNOTELINE_ID IN\r\n" + 
            		"       (SELECT PNL.PACKINGNOTELINE_ID\r\n" + 
            		"          FROM PACKINGNOTELINE        PNL,\r\n" + 
            		"               PRODUCTLISTPERCUSTOMER PLPC,\r\n" + 
            		"               PACKINGNOTE            PN,\r\n" + 
            		"               DISTRIBUTIONPOINT      DP,\r\n" + 
            		"               DEPARTMENT             D,\r\n" + 
            		"               SIZEDEFINITION         SD\r\n" + 
            		"         WHERE PNL.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" + 
            		"           AND PNL.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID\r\n" + 
            		"           AND PNL.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\r\n" + 
            		"           AND PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" + 
            		"           AND PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\r\n" + 
            		"           AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID\r\n" + 
            		"           AND D.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" + 
            		"           AND (PNL.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID OR\r\n" + 
            		"               SD.CODE = '*')\r\n" + 
            		"           AND PLPC.DATEACTIVE <= ?\r\n" + 
            		"           AND PLPC.DATEINACTIVE > ?\r\n" + 
            		"           AND PLPC.CODEUNIQUELY = 'N'\r\n" + 
            		"           AND PNL.PACKINGNOTE_ID = ?)\r\n";

            stmt = con.prepareStatement(sql);
            
            // Both bounds use today's date: active from on or before today, inactive only after
            // today.
            stmt.setDate(1, new Date(System.currentTimeMillis()));
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            stmt.setLong(3, packingNote.getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}

	/**
     * Updates the ordered quantities on packing note lines. Also calculates the variation
     * between the standard amount and the given quantity.
     * 
     * @param trans
     *            - transaction
     * @param quantity
     *            - the quantity to set, gotten from the order entry.
     * @param pnlID
     *            - the packing note line which gets the quantity
     * @throws ServerArchipelException
     *             when an error occurs
     */
	@Override
	public void updateOrderedQuantitiesOnPNL(Transaction trans, int quantity, long pnlID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // The variation is the new quantity minus the stored standard amount. For example, a
            // quantity of 12 against a standard of 10 stores 2, and a quantity of 7 stores -3.
            String sqlStatement = "UPDATE PACKINGNOTELINE PNL " 
							      + "   SET PNL.VARIATIONAMOUNT     = ? - PNL.STANDARDAMOUNT, "
							      + "       PNL.TOBEDELIVEREDAMOUNT = ?, "
							      + "       PNL.ORIGIN\t\t\t\t\t\t\t= ?, "
							      + "       PNL.TIMESTAMP           = ?, "
							      + "       PNL.SYSTEMUSER_ID       = ? "
							      + " WHERE PNL.PACKINGNOTELINE_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

	        int index = 1;		
		    // The quantity is bound twice, once for the variation and once for to-be-delivered.
		    stmt.setInt(index++, quantity);
	        stmt.setInt(index++, quantity);
	        stmt.setInt(index++, 1); // Origin
	        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(index++, trans.getSysUserID());
			stmt.setLong(index++, pnlID);
			stmt.executeUpdate();
			
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
	}

	/**
	 * Checks whether the packing note has lines with an amount still to be delivered
     * 
     * @param trans
     *            - transaction
	 * @param packingNoteID
	 * 			  - the packing note ID
	 * 
	 * @throws ServerArchipelException
     *             - when an error occurs
	 */
	@Override
	public boolean existOutstandingLines(Transaction trans, long packingNoteID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
		ResultSet rs = null;

        try {
            // A line is outstanding when to-be-delivered exceeds delivered. A line with either
            // value NULL never counts, because the comparison is not true.
            String sqlStatement = " select 1 from PACKINGNOTELINE PNL "
            				  + " where PNL.PACKINGNOTE_ID = ? "
            				  + " and (PNL.TOBEDELIVEREDAMOUNT - PNL.DELIVEREDAMOUNT > 0) ";

            stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
            // The first row is enough; the query does not need every outstanding line.
            if(rs.next()){
            	return true;
            }
        } catch (SQLException e){
        	ExceptionHandlerServer.handle(e);
        } finally{
            DbUtils.close(rs, stmt);
        }
		// Also reached after a handled SQLException, if the handler returns instead of throwing.
		return false;
	}
}
