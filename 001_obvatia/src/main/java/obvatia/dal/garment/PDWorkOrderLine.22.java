package obvatia.dal.garment;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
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
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Data access for WORKORDERLINE rows. Every write also stamps the current time and the session
 * user's ID.
 */
@Repository
@SuppressWarnings(value = { 
		"PMD.LongVariable"
	  , "PMD.ShortVariable"
	  , "PMD.OnlyOneReturn"
})
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
	
	@Override
	public int getMaxReplenishmentSeq(
			Transaction trans
	      , long workOrderID) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// When the work order has no lines, MAX returns NULL, which getInt reads as 0.
		final String sqlStatement = " SELECT MAX(A.REPLENISHMENTSEQUENCENUMBER) "
				  + " FROM WORKORDERLINE A "
				  + " WHERE A.WORKORDER_ID = ? ";
		int replSeq = 0;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				replSeq = rs.getInt(1); 
			}
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return replSeq;
	}

	public int getMaxPolSeq(
			Transaction trans
	      , WorkOrderLine wol) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The key here is work order, product, size, requested grade, reason code and the
		// unique-item flag. The finishing method and prewash are not part of it. When no line
		// matches, MAX yields NULL, getInt returns 0, and the next sequence starts at 1.
		final String sqlStatement = " SELECT MAX(WOL.POLSEQUENCENUMBER)\r\n" + 
				"  FROM WORKORDERLINE WOL\r\n" + 
				" WHERE WOL.WORKORDER_ID = ?\r\n" + 
				"   AND WOL.PRODUCT_LINK_ID = ?\r\n" + 
				"   AND WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
				"   AND WOL.REQUESTEDGRADE_ID = ?\r\n" + 
				"   AND WOL.REASONCODE_ID = ?\r\n" + 
				"   AND WOL.CODEUNIQUELY = ? ";
		int replSeq = 0;
		try {
			stmt = con.prepareStatement(sqlStatement); 
			int index = 1;
			stmt.setLong(index++, wol.getWorkOrder().getID());
			stmt.setLong(index++, wol.getProduct().getID());
			stmt.setLong(index++, wol.getSizeDefinition().getID());
			stmt.setLong(index++, wol.getRequestedGrade().getID());
			// getReasonCode() is dereferenced without a check, so a line built without a reason
			// code makes this throw. The exception handler then receives the error.
			stmt.setLong(index++, wol.getReasonCode().getID());
			stmt.setString(index++, wol.isCodeUniquely() ? "Y" : "N");
			rs = stmt.executeQuery();
			if (rs.next()) {
				replSeq = rs.getInt(1); 
			}
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return replSeq;
	}
	
	
	@Override
	public WorkOrderLine loadWOLForReplenishment(Transaction trans, long workOrderID, long productID, long sizeID) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
    	PreparedStatement stmtLoad = null;
        ResultSet rs = null;
        WorkOrderLine workorderline = null;
        // Only lines not yet tied to a backorder requisition or backorder purchase order are
        // candidates. The descending order makes the first row the one with the highest
        // replenishment sequence number. Only that row is loaded, and null is returned if there is
        // none.
        final String sqlStatement = "SELECT A.WORKORDERLINE_ID, A.PRODUCT_LINK_ID, A.SIZEDEFINITION_LINK_ID, A.REQUESTEDGRADE_ID, "
        + " A.QUANTITYORDERED, A.QUANTITYFILLED, A.QUANTITYCANCELLED, A.REPLENISHMENTSEQUENCENUMBER, "
        + " A.SYSTEMUSER_ID, A.TIMESTAMP "
        + " FROM WORKORDERLINE A "
        // exclude workorderlines which are already connected to backorders
        + " WHERE NOT EXISTS\n"
        + " (SELECT 1\n"
        + "          FROM BACKORDERREQUISITIONWOL BR,\n"
        + "               BACKORDEREXECUTIONWOL   BOE,\n"
        + "               BACKORDERWOL            BW\n"
        + "         WHERE BR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n"
        + "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n"
        + "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n"
        + "   AND NOT EXISTS\n"
        + " (SELECT 1\n"
        + "          FROM BACKORDERPURCHASEORDERWOL BP,\n"
        + "               BACKORDEREXECUTIONWOL     BOE,\n"
        + "               BACKORDERWOL              BW\n"
        + "         WHERE BP.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n"
        + "           AND BOE.BACKORDERWOL_ID = BW.BACKORDERWOL_ID\n"
        + "           AND BW.WORKORDERLINE_ID = A.WORKORDERLINE_ID)\n"
        + " AND A.PRODUCT_LINK_ID = ? " 
        + " AND A.SIZEDEFINITION_LINK_ID = ? " 
        + " AND A.WORKORDER_ID = ? " ;
       
        // the highest replenishment sequence number wins
        final String orderByPred = "\tORDER BY A.REPLENISHMENTSEQUENCENUMBER DESC";
        try {
        	stmtLoad = con.prepareStatement(sqlStatement + orderByPred);
        	int i = 1;
            stmtLoad.setLong(i++, productID);
            stmtLoad.setLong(i++, sizeID);
            stmtLoad.setLong(i++, workOrderID);
            rs = stmtLoad.executeQuery();
            if (rs.next()) {
            	int idx = 1;
                long workOrderLineID = rs.getLong(idx++);
                workorderline = new WorkOrderLine(workOrderLineID);
                workorderline.setProduct(new Product(rs.getLong(idx++)));
                workorderline.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                workorderline.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
                workorderline.setQuantityOrdered(rs.getInt(idx++));
                workorderline.setQuantityFilled(rs.getInt(idx++));
                workorderline.setQuantityCancelled(rs.getInt(idx++));
                workorderline.setReplenishmentSequenceNumber(rs.getInt(idx++));
                workorderline.setSystemUserID(rs.getLong(idx++));
                workorderline.setTimestamp(rs.getTimestamp(idx++));
            }
        } catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
    		try {
    			DbUtils.close(rs);
                if (stmtLoad != null) {
                    stmtLoad.close();
                }
    		} catch(final Exception e) {
    			ExceptionHandlerServer.handle(e);
    		}
        }
        return workorderline;
    }
	
	@Override
	public void updateQuantityOrdered(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException {
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// quantity is added to the stored value, not assigned. A negative value reduces the
			// ordered quantity.
			final String sqlStatement = " UPDATE WORKORDERLINE SET WORKORDERLINE.QUANTITYORDERED = WORKORDERLINE.QUANTITYORDERED + ?,"
					 + "  WORKORDERLINE.TIMESTAMP = ?, WORKORDERLINE.SYSTEMUSER_ID = ? " 
					 + " WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, quantity);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderLineID);
			stmt.execute();
		} catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch(final Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
    
    // creates the modification records of a work order line
    // returns false if a problem occurs; the problem is passed to the exception handler
    @Override
    public boolean createWorkOrderLineModifications(
			Transaction trans
          , long woID
          , long wolID
          , long modification1ID
          , long modification2ID
          , long modification3ID) throws ServerArchipelException {
    	// Errors are reported to the handler and turned into false instead of propagating. Callers
    	// must check the result.
    	boolean result = true;
        try {
            // construct temp modification array
            final ArrayList modifications = new ArrayList();
            // Only positive IDs are stored. Each slot keeps its own sequence number, 1 to 3, even
            // if an earlier slot is empty, so getWorkOrderLineForPOL can match by slot.
            if (modification1ID > 0) {
                final WorkOrderLineModification wolm = new WorkOrderLineModification(modification1ID);
                wolm.setSequenceNumber((short)1);
                modifications.add(wolm);
            }
            if (modification2ID > 0) {
                final WorkOrderLineModification wolm = new WorkOrderLineModification(modification2ID);
                wolm.setSequenceNumber((short)2);
                modifications.add(wolm);
            }
            if (modification3ID > 0) {
                final WorkOrderLineModification wolm = new WorkOrderLineModification(modification3ID);
                wolm.setSequenceNumber((short)3);
                modifications.add(wolm);
            }
            // When all three IDs are zero or negative, nothing is written and true is returned.
            if (modifications.size() > 0){ 
                // store the modifications in the database
                storeAllModifications(trans, wolID, modifications);
            }
        } catch(final Exception ex) {
            result = false;
            ExceptionHandlerServer.handle(ex, " ",null,Locale.getDefault());
        }
        return result;
    }
    
    @Override
    public WorkOrderLine createWOLForInternalPO(
    		Transaction trans
    	  , long            woID
          , long            prodID
          , long            sizeID
          , long            fmID
          , long            reqGradeID
          , long            reasonCodeID
          , String          uniqueItem
          , int             qrtOrdered
          , String          instructions
          , int             prewash) throws ServerArchipelException {
        final WorkOrderLine wol = new  WorkOrderLine();
        wol.setWorkOrder(new WorkOrder(woID));
        wol.setProduct(new Product(prodID));
        wol.setSizeDefinition(new SizeDefinition(sizeID));
        wol.setFinishingMethod(new FinishingMethod(fmID));
        wol.setRequestedGrade(new QualityGrade(reqGradeID));
        // A reasonCodeID of -1 leaves the reason code unset. Because getMaxPolSeq below reads it
        // unconditionally, that case reaches the exception handler during the sequence lookup.
        if (reasonCodeID != -1){
            wol.setReasonCode(new ReasonCode(reasonCodeID));
            
        }
        // uniqueItem must not be null. Any value other than "Y" counts as not unique.
        wol.setCodeUniquely(uniqueItem.equals("Y"));
        // The completion date starts at the maximum date and is only moved to the real date once
        // the line is fully filled or cancelled (see updateQuantityFilledAndCompletionDate).
        wol.setCompletionDate(ABSUtil.getABSMaxDate());
        wol.setQuantityOrdered(qrtOrdered);
        wol.setInstructions(instructions);
        wol.setPrewash(prewash);
        
        // The sequence number is read and then written in two separate statements. Two concurrent
        // inserts with the same key can therefore get the same number, unless the transaction or
        // the database prevents it.
        final int maxPolSeq = getMaxPolSeq(trans, wol);
        wol.setPolSequenceNumber(maxPolSeq + 1);
        wol.setID(create(trans, wol));
        return wol;
    }
       
    @Override
    public WorkOrderLine getWorkOrderLineForPOL(
    		Transaction trans
          , long workOrderID, long finMethodID, long reasonCodeID, PurchaseOrderLine pol) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
    	PreparedStatement stmtLoad = null;
        ResultSet rs = null;
        WorkOrderLine workorderline = null;
        final StringBuffer sqlStatement = new StringBuffer("SELECT WOL.WORKORDERLINE_ID, WOL.QUANTITYORDERED \n")
	        .append("  FROM WORKORDERLINE WOL \n")
	        .append(" WHERE WOL.WORKORDER_ID = ? \n")
	        .append("   AND WOL.PRODUCT_LINK_ID = ? \n")
	        .append("   AND WOL.SIZEDEFINITION_LINK_ID = ? \n")
	        .append("   AND WOL.FINISHINGMETHOD_ID = ? \n")
	        .append("   AND WOL.REQUESTEDGRADE_ID = ? \n")
	        .append("   AND WOL.REASONCODE_ID = ? \n")
	        .append("   AND WOL.CODEUNIQUELY = ? \n")
	        .append("   AND WOL.PREWASH = ? \n")
	        .append("   AND WOL.RENTALQTYADJUSTMENT_ID IS NULL \n")
	        .append("   AND WOL.REPLENISHMENTSEQUENCENUMBER IS NULL \n");
        
        // The line to reuse must carry exactly the purchase order line's modifications. With none,
        // any line that has modification rows is excluded. Otherwise each given slot must match
        // its modification at that sequence number. A slot that is null on the purchase order line
        // is not checked, so a line with an extra modification in that slot can still match.
        if(pol.getModification1() == null && pol.getModification2() == null && pol.getModification3() == null){
            sqlStatement.append(" AND NOT EXISTS (SELECT 1 \n")
            .append("             FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("            WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID) \n");
        } else {
            if(pol.getModification1() != null){
            sqlStatement.append(" AND EXISTS (SELECT 1 \n")
            .append("           FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n")
            .append("            AND WOLM.MODIFICATION_ID = ? \n")
            .append("            AND WOLM.SEQUENCENUMBER = 1) \n");
            }
            if(pol.getModification2() != null){
            sqlStatement.append(" AND EXISTS (SELECT 1 \n")
            .append("           FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n")
            .append("            AND WOLM.MODIFICATION_ID = ? \n")
            .append("            AND WOLM.SEQUENCENUMBER = 2) \n");
            }
            if(pol.getModification3() != null){
            sqlStatement.append(" AND EXISTS (SELECT 1 \n")
            .append("           FROM WORKORDERLINEMODIFICATION WOLM \n")
            .append("          WHERE WOLM.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n")
            .append("            AND WOLM.MODIFICATION_ID = ? \n")
            .append("            AND WOLM.SEQUENCENUMBER = 3) \n");
            }
        }
        
        
        try {
        	stmtLoad = con.prepareStatement(sqlStatement.toString());
            
            int index = 1;
            stmtLoad.setLong(index++, workOrderID);
            stmtLoad.setLong(index++, pol.getProduct().getID());
            stmtLoad.setLong(index++, pol.getSizeDefinition().getID());
            stmtLoad.setLong(index++, finMethodID);
            stmtLoad.setLong(index++, pol.getQualityGrade().getID());
            stmtLoad.setLong(index++, reasonCodeID);
            stmtLoad.setString(index++, (pol.isUniqueitem() ? "Y":"N") );
            stmtLoad.setInt(index++, pol.getPrewashBySupplier());
            
            // These binds must be added in the same order, and under the same null tests, as the
            // EXISTS clauses above. Otherwise the placeholder indexes shift.
            if(pol.getModification1() != null){
                stmtLoad.setLong(index++, pol.getModification1().getID());
            }
            if(pol.getModification2() != null){
                stmtLoad.setLong(index++, pol.getModification2().getID());
            }
            if(pol.getModification3() != null){
                stmtLoad.setLong(index++, pol.getModification3().getID());
            }
            
            rs = stmtLoad.executeQuery();
            // Only the first matching row is read, and no ORDER BY is given, so if several lines
            // match, which one is returned is not fixed.
            if (rs.next()) {
            	int idx = 1;
                long workOrderLineID = rs.getLong(idx++);
                workorderline = new WorkOrderLine(workOrderLineID);
                workorderline.setQuantityOrdered(rs.getInt(idx));
            }
            
        } catch(final Exception e) {
			ExceptionHandlerServer.handle(e);
        } finally {
    		DbUtils.close(rs, stmtLoad);
        }
        return workorderline;
    }

    
    @Override
    public void updateQuantityFilledAndCompletionDate(
    		Transaction trans
          , long workOrderLineID, int quantity) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 try {
			 // The CASE reads WOL.QUANTITYFILLED before this update adds to it, so the new
			 // quantity is subtracted again explicitly. For example, ordered 100, filled 60,
			 // cancelled 10, quantity 30 gives 100 - 60 - 30 - 10 = 0, so the completion date is
			 // set to the database time; with quantity 20 the result is 10 and the date stays as
			 // it was.
			 final String sqlStatement = 
					 "update workorderline wol\r\n" + 
					 "   set wol.quantityfilled = wol.quantityfilled + ?,\r\n" + 
					 "       wol.completiondate = case\r\n" + 
					 "                              when wol.quantityordered - wol.quantityfilled - ? -\r\n" + 
					 "                                   wol.quantitycancelled <= 0 then\r\n" + 
					 "                               sysdate\r\n" + 
					 "                              else\r\n" + 
					 "                               wol.completiondate\r\n" + 
					 "                            end,\r\n" + 
					 "       wol.systemuser_id  = ?,\r\n" + 
					 "       wol.timestamp      = ? \r\n" + 
					 " where wol.workorderline_id = ? ";
			 stmt = con.prepareStatement(sqlStatement);
			 int index = 1;
			 // The same quantity is bound twice: once for the increment and once for the
			 // remaining-quantity check in the CASE.
			 stmt.setInt(index++, quantity);
			 stmt.setInt(index++, quantity);
			 stmt.setLong(index++, getSession().getSysUserProfile().getID());
			 stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			 stmt.setLong(index++, workOrderLineID);
			 stmt.execute();
		 } catch(final Exception e) {
			 ExceptionHandlerServer.handle(e);
		 } finally {
			 try {
				 DbUtils.close(stmt);
			 } catch(final Exception e) {
	    			ExceptionHandlerServer.handle(e);
			 }
		 }
     }
    
    @Override
    public void updateExpectedDateForAdvancedPurchasing(Transaction trans, long workOrderLineID, Date expectedDeliveryDate) throws ServerArchipelException {
    	final Connection con = trans.getConnection();
    	PreparedStatement stmt = null;
    	try {
    		final String sqlStatement = " UPDATE WORKORDERLINE WOL \n"
    				+ "   SET WOL.EXPECTEDDATE = ?, WOL.TIMESTAMP = ?, WOL.SYSTEMUSER_ID = ? \n"
    				+ " WHERE WOL.WORKORDERLINE_ID = ? ";
    		stmt = con.prepareStatement(sqlStatement);
    		int index = 1;
    		// A null expectedDeliveryDate is bound as SQL NULL, which clears the expected date.
    		stmt.setDate(index++, expectedDeliveryDate);
    		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    		stmt.setLong(index++, getSession().getSysUserProfile().getID());
    		stmt.setLong(index++, workOrderLineID);
    		stmt.execute();
    	} catch(final Exception e) {
    		ExceptionHandlerServer.handle(e);
 		} finally {
			 try {
				 DbUtils.close(stmt);
			 } catch(final Exception e) {
	    			ExceptionHandlerServer.handle(e);
			 }
		 }
    }
}
