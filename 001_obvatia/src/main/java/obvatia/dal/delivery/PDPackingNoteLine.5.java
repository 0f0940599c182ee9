package obvatia.dal.delivery;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PackContents;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNoteLine extends PDPOChild<PackingNoteLine> implements IPDPackingNoteLine {
    private IPDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;
    private IPDPnLinePerDelSchemeNonSee pdPnLinePerDelSchemeNonSee;

    /**
     * Maps a property name to its column, qualified with alias A. Only PACKINGNOTE_ID is matched
     * without regard to case; the other names must match exactly, and any unknown name throws.
     */
    public String getDBColumnByProperty(String property) {
        if(property.equalsIgnoreCase("PACKINGNOTE_ID")) {
            return "A.PACKINGNOTE_ID"; 
        } else if(property.equals("PRODUCT_ID")) {
            return "A.PRODUCT_ID";
        } else if(property.equals("SIZEDEFINITION_ID")) {
            return "A.SIZEDEFINITION_ID";
        } else if(property.equals("FINISHINGMETHOD_ID")) {
            return "A.FINISHINGMETHOD_ID";
        } else if(property.equals("INVOICEHEADER_ID")) {
            return "A.INVOICEHEADER_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
    
    /**
     * Returns lines of packing notes (as a "virtual" packing note (line) which is made up from all the ordinary packing note lines) to invoice
     * @param customerID the customer
     * @param invoiceBU THE BusinessUnit which will invoice
     * @return list of packing note lines
     */
    @Override
    public ArrayList getLinesToInvoice(Transaction trans, long customerID, ArrayList statuses, long invoiceBU, long routeControlID, Date date) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement;
            Iterator it;
            Status status;
            StringBuilder inClauseSB;
            PackingNoteLine pnl;
            
            it = statuses.iterator();
            inClauseSB = new StringBuilder();
            while(it.hasNext()) {
                status = (Status)it.next();
                // Builds a comma-separated list of status IDs for the IN clause, for example
                // statuses 3, 5 and 7 give "3,5,7". An empty list leaves the clause as "in ()",
                // which the database rejects; the error is then handled below and null is
                // returned.
                if(inClauseSB.toString().equals("")) {
                    inClauseSB.append(status.getID());
                } else {
                    inClauseSB.append(",");
                    inClauseSB.append(status.getID());
                }
            }
            
            // Sums delivered, replacement and auto-replacement quantities per product, size and
            // finishing method over all uninvoiced lines of the customer's packing notes up to the
            // given date. A note with no route control (NULL or 0) matches any routeControlID.
            sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) "
                    + "from PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT "
                    + "where PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID and "
                    + "PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and "
                    + "DEPARTMENT.CUSTOMER_ID = ? and "
                    + "PACKINGNOTE.STATUS_ID in (" + inClauseSB.toString() + ") and "
                    + "PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and "
                    + "PACKINGNOTE.DELIVERYDATE <= ? and "
                    + "nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 and "
                    + "((PACKINGNOTE.ROUTECONTROL_ID = ?) or (nvl(PACKINGNOTE.ROUTECONTROL_ID, 0) = 0)) "
                    + "group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, invoiceBU);
            stmt.setDate(3, date);
            stmt.setLong(4, routeControlID);
        
            ArrayList al = new ArrayList();
        
            rs = stmt.executeQuery();
        
            while(rs.next()) {
                // Each aggregated row becomes a "virtual" line with no line ID of its own; it
                // stands for the sum of all matching real lines.
                pnl = new PackingNoteLine();
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                // Sums are read with getInt, so totals beyond the int range do not fit.
                pnl.setDeliveredAmount(rs.getInt(4));
                pnl.setReplacementQty(rs.getInt(5));
                pnl.setAutoReplacementQty(rs.getInt(6));
                al.add(pnl);
            }
        
            return(al);
        }
        catch (Exception e) { 
            ExceptionHandlerServer.handle(e);
            // Any failure, including SQL errors, is handed to the exception handler, and null is
            // returned instead of a list, so callers must tell null apart from an empty list.
            return(null);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Returns lines of packing notes (as a "virtual" packing note (line) which is made up from all the ordinary packing note lines) to invoice
     * @param customerID the customer
     * @param invoiceBU THE BusinessUnit which will invoice
     * @return list of packing note lines
     */
    @Override
    public ArrayList getLinesToInvoice(Transaction trans, long customerID, long statusID, long invoiceBU, Date fromDate, Date toDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement;
            PackingNoteLine pnl;
            
            // Like the status-list variant, but for a single status and an inclusive date range,
            // with no route control filter. It also groups by the distribution point's cost
            // center, so one product, size and finishing method can give one row per cost center.
            sqlStatement = "select PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID, sum(PACKINGNOTELINE.DELIVEREDAMOUNT), sum(PACKINGNOTELINE.REPLACEMENTQTY), sum(PACKINGNOTELINE.AUTOREPLACEMENTQTY) "
                    + "from PACKINGNOTELINE, PACKINGNOTE, DISTRIBUTIONPOINT, DEPARTMENT "
                    + "where PACKINGNOTELINE.PACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID and "
                    + "PACKINGNOTE.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and "
                    + "DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and "
                    + "DEPARTMENT.CUSTOMER_ID = ? and "
                    + "PACKINGNOTE.STATUS_ID = ? and "
                    + "PACKINGNOTE.INVOICEBUSINESSUNIT_ID = ? and "
                    + "PACKINGNOTE.DELIVERYDATE >= ? and "
                    + "PACKINGNOTE.DELIVERYDATE <= ? and "
                    + "nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0 "
                    + "group by PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, DISTRIBUTIONPOINT.COSTCENTER_ID "
                    + "order by 1, 2, 3, 4 ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusID);
            stmt.setLong(3, invoiceBU);
            stmt.setDate(4, fromDate);
            stmt.setDate(5, toDate);
        
            ArrayList al = new ArrayList();
        
            rs = stmt.executeQuery();
        
            while(rs.next()) {
                // The ID set on each virtual line is the cost center ID, not a packing note line
                // ID.
                pnl = new PackingNoteLine(rs.getLong(4));
                pnl.setProduct(new Product(rs.getLong(1)));
                pnl.setSizeDefinition(new SizeDefinition(rs.getLong(2)));
                pnl.setFinishingMethod(new FinishingMethod(rs.getLong(3)));
                pnl.setDeliveredAmount(rs.getInt(5));
                pnl.setReplacementQty(rs.getInt(6));
                pnl.setAutoReplacementQty(rs.getInt(7));
                al.add(pnl);
            }
        
            // Rows are ordered by product, size, finishing method and cost center, so lines for
            // the same item come out next to each other.
            return(al);
        }
        catch (Exception e) { 
            ExceptionHandlerServer.handle(e);
            return(null);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * Finds lines to invoice for all packing notes in a list
     * @param deliveryNotes packing notes to fill in with lines
     */
    @Override
    public void fillLinesToInvoice(Transaction trans, ArrayList deliveryNotes) throws ServerArchipelException {
    	// Without customer activities, lines are not filtered by activity.
    	fillLinesToInvoice(trans, deliveryNotes, null);
    }
    
    @Override
    public void fillLinesToInvoice(Transaction trans, ArrayList deliveryNotes, ArrayList customerActivities) throws ServerArchipelException {   
        // A null or empty list is a no-op; it returns before any connection or statement is used.
        if (deliveryNotes == null || deliveryNotes.size() == 0)
        {
            return;
        }
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        int index;
        PackingNote dn;
        ArrayList al, contents, pnlIDs;
        PackingNoteLine pnl;
        PackContents pc;
        // Activity filtering applies only when at least one customer activity is given; an empty
        // list behaves like null.
        boolean isInvoicedPerActivity = customerActivities != null && customerActivities.size() > 0;
                
        try {
            // The left outer joins to DELIVERYSCAN and UNIQUEITEM can yield several rows per line
            // when several scans match; DISTINCT collapses identical rows, but lines with
            // differing substitute data can still appear more than once.
            String sqlStatement = "select distinct PACKINGNOTELINE.PACKINGNOTELINE_ID, PACKINGNOTELINE.PRODUCT_ID, PACKINGNOTELINE.SIZEDEFINITION_ID, PACKINGNOTELINE.FINISHINGMETHOD_ID, PACKINGNOTELINE.DELIVEREDAMOUNT, PACKINGNOTELINE.REPLACEMENTQTY, PACKINGNOTELINE.AUTOREPLACEMENTQTY, PACKINGNOTELINE.NOCHARGEFIRSTISSUE, PACKINGNOTELINE.NOCHARGEACTIVESEASON, PACKINGNOTELINE.deliveredCogQty, PACKINGNOTELINE.NOCHARGEFIRSTISSUECOG, "
            					+ "PACKINGNOTELINE.NODELIVERYAMOUNT, UI.SUBSTITUTEFORPRODUCT_ID, UI.SUBSTITUTEFORSIZEDEFINITION_ID, PACKINGNOTELINE.REPLACEMENTLOSSQTY \n"
            					+ "from PACKINGNOTELINE "
            					+ " left outer join DELIVERYSCAN DS on (PACKINGNOTELINE.PACKINGNOTE_ID = DS.PACKINGNOTE_ID and\n"
            					+ "                                      PACKINGNOTELINE.PRODUCT_ID = DS.PRODUCT_LINK_ID and\n"
            					+ "                                      PACKINGNOTELINE.SIZEDEFINITION_ID = DS.SIZEDEFINITION_LINK_ID and\n"
            					+ "                                      PACKINGNOTELINE.FINISHINGMETHOD_ID = DS.FINISHINGMETHOD_ID)\n"
            					+ "                                      left outer join UNIQUEITEM UI on DS.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID\n"
            					
            					+(isInvoicedPerActivity ? " ,PRODUCT P ,PRODUCTGROUP PG " : " ")
            					+ "where PACKINGNOTELINE.PACKINGNOTE_ID = ? and "
                                + "\t\t\t nvl(PACKINGNOTELINE.INVOICEHEADER_ID, 0) = 0"
                                + (isInvoicedPerActivity ? " and PACKINGNOTELINE.PRODUCT  = P.PRODUCT_ID and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID \n and PG.ACTIVITY_ID in " + ABSUtil.addMarksInSQLStatement(customerActivities.size()) : " ");
            
            stmt = con.prepareStatement(sqlStatement);
            
            String sqlStatement1 = "select PNLC.PRODUCT_ID, PNLC.SIZEDEFINITION_ID, PNLC.FINISHINGMETHOD_ID, PNLC.QUANTITY "
                    + "from PACKINGNOTELINECONTENT PNLC "
                    + "where PNLC.PACKINGNOTELINE_ID = ? ";
            
            stmt1 = con.prepareStatement(sqlStatement1);  
            
            Iterator it = deliveryNotes.iterator();
            // for each packing note find lines
            while(it.hasNext()) {
                index = 1;
                dn = (PackingNote)it.next();
                pnlIDs = new ArrayList();
                // The parameter index restarts at 1 for every packing note, so the same prepared
                // statement is reused with fresh bindings: position 1 is the packing note ID,
                // positions 2..n+1 are the n activity IDs.
                stmt.setLong(index++, dn.getID());
                
                // one parameter per customer activity for the activity filter
                if (isInvoicedPerActivity){
                	Iterator cua_iterator = customerActivities.iterator();
                	while (cua_iterator.hasNext()){
                        
                		stmt.setLong(index++, ((CustomerActivities) cua_iterator.next()).getActivity().getID());
                    }
                }
                    
                rs = stmt.executeQuery();
                
                al = new ArrayList();
                while(rs.next()) {
                    pnl = new PackingNoteLine(rs.getLong(1));
                    pnl.setProduct(new Product(rs.getLong(2)));
                    pnl.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
                    pnl.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
                    pnl.setDeliveredAmount(rs.getInt(5));
                    pnl.setReplacementQty(rs.getInt(6));
                    pnl.setAutoReplacementQty(rs.getInt(7));
                    pnl.setNoChargeFirstIssue(rs.getInt(8));
                    pnl.setNoChargeActiveSeason(rs.getInt(9));
                    pnl.setDeliveredCogQty(rs.getInt(10));
                    pnl.setNoChargeFirstIssueCog(rs.getInt(11));
                    pnl.setNoDeliveryAmount(rs.getInt(12));
                    // getLong returns 0 for a NULL column, so wasNull is checked right after the
                    // read to tell a missing substitute product (stored as -1) from a real ID.
                    long substituteProductID = rs.getLong(13);
                    if (!rs.wasNull()) {
                    	pnl.setSubstituteProductID(substituteProductID);
                    }
                    else {
                    	pnl.setSubstituteProductID(-1L);
                    }
                    long substituteSizeID = rs.getLong(14);
                    // The substitute size is kept only when it is present and differs from the
                    // line's own size; a NULL or an equal size both become -1, so -1 means "no
                    // different substitute size".
                    if (!rs.wasNull() && substituteSizeID != pnl.getSizeDefinition().getID()) {
                    	pnl.setSubstituteSizeID(substituteSizeID);
                    }
                    else {
                    	pnl.setSubstituteSizeID(-1L);
                    }
                    pnl.setReplacementLossQty(rs.getInt(15));
                    
                    pnlIDs.add(Long.valueOf(pnl.getID()));

                    // retrieve the line contents
                    stmt1.clearParameters();
                    
                    stmt1.setLong(1, pnl.getID());
                    
                    rs1 = stmt1.executeQuery();
                    
                    contents = new ArrayList();
                    while(rs1.next()) {
                        pc = new PackContents();
                        pc.setProduct(new Product(rs1.getLong(1)));
                        pc.setSizeDefinition(new SizeDefinition(rs1.getLong(2)));
                        pc.setFinishingMethod(new FinishingMethod(rs1.getLong(3)));
                        pc.setAmount(rs1.getInt(4));
                        contents.add(pc);
                    }
                    // A line counts as a pack only when it has content rows; with none, the
                    // product is explicitly marked as not a pack, so no earlier pack flag
                    // survives.
                    if(contents.size() != 0) {
                        pnl.getProduct().setPack(true);
                        pnl.getProduct().setAllPackContents(contents);
                    }
                    else 
                    {
                        pnl.getProduct().setPack(false);
                    }
                    rs1.close(); // don't pool rs1 because
                    rs1 = null;  // it will be reused to get
                                 // contents for other packing
                                 // note lines
                    
                    // retrieve the line delivery schemes
                    pnl.setAllDeliverySchemes(pdPackingNoteLinePerDelScheme.loadAll(trans, pnl.getID()));
                    pnl.setAllDeliverySchemesNonSee(pdPnLinePerDelSchemeNonSee.loadAll(trans, pnl.getID()));
                    
                    al.add(pnl);
                }
                
                // The lines and their IDs are set on the note even when no line matched, so a note
                // without uninvoiced lines ends up with empty lists.
                dn.setAllPackingNoteLines(al);
                dn.setPackingNoteLinesIds(pnlIDs);
                
                rs.close(); // don't pool rs because
                rs = null;  // it will be reused to get
                            // contents for other delivery notes
            }
        }
        catch (Exception e) {
            // Errors are handled here and not passed on, so notes already processed keep their
            // lines while later notes may be left without them.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // The cleanup has its own try so that a failure while closing the content statement
            // still reaches the handler rather than escaping from finally.
            try
            {
                if(rs1 != null)
                {
                    rs1.close(); 
                }
                if(stmt1 != null)
                {
                    stmt1.close();
                }
                DbUtils.close(rs, stmt);
            }
            catch (Exception e)
            {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, int weekNo, Date deliveryDate) throws ServerArchipelException {
        // Delegates with onlyCount set to false.
        return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, false);
    }
    
    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, int weekNo, Date deliveryDate, boolean onlyCount) throws ServerArchipelException {
        // Delegates with -1 for both internalBUID and invoiceBU_ID, and checkFirstDS set to false.
        return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, -1, -1, false);
    }
    
    @Override
    public ArrayList getLinesFromDeliveryScans(Transaction trans, long businessUnitID, long distributionPointID, long deliveryPointID, long routeControlID, long packingNoteID, long plantDepartmentID, long customerID, int weekNo, Date deliveryDate, boolean onlyCount, long internalBUID, long invoiceBU_ID, boolean checkFirstDS) throws ServerArchipelException {
    	// Delegates to the fullest overload with the final flag set to false.
    	return getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, routeControlID, packingNoteID, plantDepartmentID, customerID, weekNo, deliveryDate, onlyCount, internalBUID, invoiceBU_ID, checkFirstDS, false);
    }
}
