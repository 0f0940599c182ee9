package obvatia.dal.billing;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostReportExtraInfo;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExcessAmount;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> implements IPDInvoiceLine{

    
    private IPDCustomer pdCustomer;
    
    
    @Override
    public void updateCostCenterInvLines(Transaction trans, long invoiceHeaderID, long costCenterID)
            throws ServerArchipelException {
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        try{
            // Moves every cost-center invoice line of the given header to the new cost center in a
            // single statement.
            String sqlStatement = " UPDATE Costcenterinvoiceline ccil \n" +
                                " SET ccil.costcenter_link_id = ? \n" +
                                " WHERE ccil.invoiceline_id IN (SELECT il.invoiceline_id \n" +
                                                               " FROM invoiceline il,invoiceheader ih \n" +
                                                               " WHERE il.invoiceheader_id=ih.invoiceheader_id \n" +
                                                               " AND ih.invoiceheader_id = ? ) ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            
            // The cost center is bound first, because its placeholder comes before the header id
            // in the text.
            int idx = 1;
            stmt.setLong(idx++, costCenterID);
            stmt.setLong(idx++, invoiceHeaderID);
                    
            stmt.execute();
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            try{
                DbUtils.close(stmt);
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    @Override
    public String getInvoiceLineSubTypeDescription(Transaction trans, long invoiceLineID) 
        throws ServerArchipelException{
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = -1; String invoiceLineSubTypeDescription = null;
        try{
            String sqlStatement = " SELECT ils_d.description\n" +
                                " FROM invoicelinesubtype_desc ils_d, invoicelinesubtype ils,invoiceline il\n" +
                                " WHERE ils_d.invoicelinesubtype_id = ils.invoicelinesubtype_id\n" +
                                "   AND ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                                "   AND ils.subtype = il.invoicelinesubtype\n" +
                                "   AND ils_d.language_id = ? \n" +
                                "   AND il.invoiceline_id = ?";
        
            
            stmt = con.prepareStatement(sqlStatement);          
            index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, invoiceLineID);
            
            rs = stmt.executeQuery();
            // The translated description for the session language is preferred.
            if(rs.next()){                
                invoiceLineSubTypeDescription = rs.getString(1);
            }
            else{
                // No translation for the current language: fall back to the factory description
                rs.close();
                // The first statement is closed before its variable is reused. The finally block
                // only closes the second one.
                stmt.close();
                sqlStatement = " SELECT ils.factorydescription\n" +
                                " FROM invoicelinesubtype ils,invoiceline il\n" +
                                " WHERE ils.invoicelinetype_id = il.invoicelinetype_id\n" +
                                "   AND ils.subtype = il.invoicelinesubtype\n" +
                                "   AND il.invoiceline_id = ?";
                stmt = con.prepareStatement(sqlStatement);          
                index = 1;
                stmt.setLong(index++, invoiceLineID);
                
                rs = stmt.executeQuery();
                if(rs.next()){                
                    invoiceLineSubTypeDescription = rs.getString(1);
                }
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        // This returns null when neither the translation nor the factory description exists, or
        // after a handled error.
        return invoiceLineSubTypeDescription;
    }
    
    
    @Override
    public InvoiceLineProduct getInvoiceLineProductForAdjustInSettlement(Transaction trans, long invoiceLineID) 
        throws ServerArchipelException {
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineProduct ilp = null;
        
        try{
          

            // Inner joins through the header and route control: a line with no route control
            // yields no row and gives null.
            String sqlStatement = " SELECT IH.DELTOCUSTOMER_LINK_ID, ILP.PRODUCT_LINK_ID, ILP.SIZEDEFINITION_LINK_ID, ILP.FINISHINGMETHOD_ID, \n"+
 "                        RC.DRIVINGDATE \n"+
 "                        FROM INVOICELINEPRODUCT ILP, INVOICELINE IL, INVOICEHEADER IH, ROUTECONTROL RC\n"+
 "                       WHERE ILP.INVOICELINE_ID = IL.INVOICELINE_ID  \n"+
 "                       AND IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n"+
 "                       AND IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n"+
 "                       AND ILP.INVOICELINE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);          
            stmt.setLong(1, invoiceLineID);
            
            rs = stmt.executeQuery();
            
            if (!rs.next()){
                return null;
            }
            // Only ids are filled in. The referenced objects are not loaded.
            ilp = new InvoiceLineProduct(invoiceLineID);
            ilp.setInvoiceHeader(new InvoiceHeader());
            ilp.getInvoiceHeader().setCustomer(new Customer(rs.getLong(1)));
            ilp.setProduct(new Product(rs.getLong(2)));
            ilp.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
            ilp.setFinishingMethod(new FinishingMethod(rs.getLong(4)));
            ilp.getInvoiceHeader().setRouteControl(new RouteControl());
            ilp.getInvoiceHeader().getRouteControl().setDrivingDate(rs.getDate(5));
            
        }
        catch(SQLException sqle){
            ExceptionHandlerServer.handle(sqle);
            // After a handled SQLException the method returns null, the same as not found.
            return null;
        }
        finally{
            DbUtils.close(rs,stmt);
        }
        return ilp;    
    }
    
        @Override
    public void updateCreditInvoiceLine(Transaction trans, long origInvLineID, long creditInvLineID)
            throws ServerArchipelException {
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        try{
            // The original line is marked with the id of the line that credits it. This is what
            // isInvoiceLineCredited queries.
            String sqlStatement = " update invoiceline set creditinvoiceline_id = ? where invoiceline_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            
            int idx = 1;
            stmt.setLong(idx++, creditInvLineID);
            stmt.setLong(idx++, origInvLineID);
            
                    
            stmt.execute();
            
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            try{
                DbUtils.close(stmt);
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    
    @Override
    public boolean isInvoiceLineCredited(Transaction trans, long invLineID)
        throws ServerArchipelException{
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // A line counts as credited when some other invoice line points to it through
            // creditinvoiceline_id.
            String sqlStatement = " select 1\n" +
                                " from invoiceline il\n" +
                                " where il.creditinvoiceline_id = ?";
        
            stmt = con.prepareStatement(sqlStatement);          
            int idx=1;
            stmt.setLong(idx++, invLineID);
            
            rs = stmt.executeQuery();
            if(!rs.next()){       
                return false;
            }
            else{
                return true;
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        // This is reached only after a handled exception, which is then reported as not credited.
        return false;
    }
    
    
    @Override
    public void createCostReportExtraInfo(Transaction trans, long invoiceLineID, ArrayList costReportExtraInfoLines)
            throws ServerArchipelException {
        
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        CostReportExtraInfo cri;

        // One timestamp is taken before the loop, so all rows of the batch share it.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        try{
            String sqlStatement = "insert into COSTREPORTEXTRAINFO(INVOICELINE_ID, COSTCENTER_LINK_ID, WEEK, YEAR, STANDARDQUANTITY, SYSTEMUSER_ID, " +
                            "TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?) ";
        
            stmt = con.prepareStatement(sqlStatement);
            
            Iterator it = costReportExtraInfoLines.iterator();
            
            while (it.hasNext()) {
            
                // Every element must be a CostReportExtraInfo. Its getID() is written as the cost
                // center link.
                cri = (CostReportExtraInfo) it.next();
                
               // The same statement is reused for every element, so the previous row's values are
               // cleared first.
               stmt.clearParameters();
                
               stmt.setLong(1, invoiceLineID);
               stmt.setLong(2, cri.getID());
               stmt.setLong(3, cri.getWeek());
               stmt.setLong(4, cri.getYear());
               stmt.setDouble(5, cri.getStandardQuantity());
               
               stmt.setLong(6, trans.getSysUserID());
   
               stmt.setTimestamp(7, timestamp);
               
               stmt.execute();
            }
    
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(stmt);
        }
    }   
    
   
    /**
     * Binds parameters in a fixed order that the caller's INSERT or UPDATE text must match: id,
     * invoice-to, customer, policy, customer line, flag, capped amount, user, timestamp, and the
     * key only for updates.
     */
    public long createOrStoreExcessAmountInfo(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) 
        throws Exception {
        
        long id = 0;
        int index = 1;
        InvoiceLineExcessAmount ilea = (InvoiceLineExcessAmount)po;
               
        stmt.setLong(index++, ilea.getID());
        stmt.setByte(index++, ilea.getInvoiceTo());
        stmt.setLong(index++, ilea.getInvoiceCustomer().getID());
        stmt.setString(index++, ilea.getInsurancePolicyNumber());
        // -999 marks an excess amount without a customer invoice line
        if (ilea.getCustomerInvoiceLineID() == -999){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }
        else{                       
            stmt.setLong(index++,ilea.getCustomerInvoiceLineID());
        }
        stmt.setString(index++, ilea.isInvoicedToCustomer()?"Y":"N");
        stmt.setDouble(index++, ilea.getCappedAmount());
        
        stmt.setLong(index++,sysUserID);
        stmt.setTimestamp(index++,new Timestamp(System.currentTimeMillis()));
        
        // For an update, the trailing WHERE key is bound last, after the audit columns.
        if(!createOperation){
            stmt.setLong(index++, po.getID());
        }
        
        int rows = stmt.executeUpdate();
        // An update that touches no row is reported as NO_DATA_FOUND. A create with zero rows is
        // not checked.
        if(!createOperation){
            if (rows == 0){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);            
            }
        }        
        // The returned id is always 0.
        return id;                

    }    

    /**
     * Column 1 of the caller's SELECT is skipped. Reading starts at column 2, in the same order
     * that storing binds them.
     */
    private void loadExcesssAmountInfo(Transaction trans, PreparedStatement stmt, PersistentObject po) throws Exception {
        ResultSet rs = null;
        try{
            int index = 1;
            InvoiceLineExcessAmount ilea = (InvoiceLineExcessAmount)po;
            
            stmt.setLong(1, ilea.getID());
                                    
            rs = stmt.executeQuery();
            if (!rs.next()){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
            index = 2;
            ilea.setInvoiceTo(rs.getByte(index++));
            ilea.setInvoiceCustomer(new Customer(rs.getLong(index++)));
            // The Customer built from the id is replaced at once by a full lookup of that id.
            ilea.setInvoiceCustomer(getCustomerForInvoiceLineExcessAmount(trans,ilea.getInvoiceCustomer().getID()));
            ilea.setInsurancePolicyNumber(rs.getString(index++));
            long id = rs.getLong(index++);
            // A NULL customer invoice line is kept in memory as -1.
            if (rs.wasNull()){
                ilea.setCustomerInvoiceLineID(-1);
            }
            else{
                ilea.setCustomerInvoiceLineID(id);
            }
            ilea.setInvoicedToCustomer("Y".equals(rs.getString(index++)));
            ilea.setCappedAmount(rs.getDouble(index++));
            
            ilea.setSystemUserID(rs.getLong(index++));
            ilea.setTimestamp(rs.getTimestamp(index++));
        }
        finally{
            DbUtils.close(rs);
        }
    }
    
    
    @Override
    public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(Transaction trans, long ihID)
            throws ServerArchipelException {
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        InvoiceLineExcessAmount ilea = null;
        try{
            // Aggregates all uncredited excess-amount lines of a single header into one row. The
            // negated sum becomes the adjustment price, e.g. lines of -30 and -20 give 50.
            String sqlStatement = " select "+
            " min(ilea.invoiceline_id), min(ilea.insurancepolicynumber) , "+
            " min(ilea.systemuser_id), min(ilea.timestamp) , (-1) * sum (il.amount)" +
            " from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n" +
            "where ilea.invoiceline_id = il.invoiceline_id\n" +
            "and ih.invoiceheader_id = il.invoiceheader_id\n" +
            "and ihc.invoiceheader_id = ih.invoiceheader_id\n"+
            "and ilea.customerinvoiceline_id is null \n"+
            "and ih.invoiceheader_id =  ?";
        
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, ihID);

            rs = stmt.executeQuery();
            // Because of the aggregates, a row usually comes back even when nothing matches, with
            // null or zero values, so a non-null result does not prove that excess amounts exist.
            if(rs.next()){
                idx = 1;
                ilea = new InvoiceLineExcessAmount(rs.getLong(idx++));
                ilea.setInsurancePolicyNumber(rs.getString(idx++));
                ilea.setSystemUserID(rs.getLong(idx++));
                ilea.setTimestamp(rs.getTimestamp(idx++));
                ilea.setAdjustmentPrice(rs.getDouble(idx++));

            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return ilea;
    }
    
    @Override
    public ArrayList getCollectionForClientRestExcessAmounts(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try{
            // Rows are grouped by invoice number, so each min() picks one representative value per
            // invoice. The sum is negated, so lines of -50 and -25 give 75.
            String sqlStatement = " select min(ih.invoiceheader_id), ih.invoicenumber, min(ih.invoicedate), min(ih.deltocustomer_link_id) , min(ih.deltocustomername), min(ih.deltocustomernumber),(-1) * sum (il.amount), min(ihc.client_link_id), min(ihc.clientnumber), min(ihc.name), min(ihc.roomnumber), \n"+
"min(ilea.invoiceline_id), min(ilea.insurancepolicynumber) ,  min(ilea.systemuser_id), min(ilea.timestamp)\n"+
"from invoicelineexcessamount ilea, invoiceheader ih, invoiceline il, invoiceheaderclient ihc \n"+
"where ilea.invoiceline_id = il.invoiceline_id\n"+
"and ih.invoiceheader_id = il.invoiceheader_id\n"+
"and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
"and ilea.customerinvoiceline_id is null and ih.status_id = ? \n";
        
            // Extra filters from the selection criteria are appended after the fixed status
            // filter, so their bind values start at index 2.
            String sqlWhere = getSQLWhere(sc);
        
            if (sqlWhere != null){
                sqlStatement += " and " + sqlWhere;
            }
        
            // The GROUP BY must come after every appended WHERE condition.
            sqlStatement = sqlStatement.concat(" group by ih.invoicenumber ");
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // The status placeholder is bound first, because it comes before any criteria
            // placeholder in the text.
            stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()));
           
            if (sqlWhere != null){
                doBindVariables(index, stmt, sc);
            }
             
            
            rs = stmt.executeQuery();
            
            // The fetch size only sets the initial capacity. A value of 0 still gives a list that
            // grows.
            al = new ArrayList(rs.getFetchSize());
            
            while (rs.next()){
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                ih.setInvoiceNumber(rs.getLong(index++));
                ih.setInvoiceDate(rs.getDate(index++));
                ih.setCustomer(new Customer(rs.getLong(index++)));
                ih.getCustomer().setName(rs.getString(index++));
                ih.getCustomer().setNumber(rs.getLong(index++));
                // This runs one extra customer lookup per row, inside the same transaction.
                ih.getCustomer().setDefaultBU(pdCustomer.getCustomerDefalutBU(trans, ih.getCustomer().getID()));
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                
                InvoiceHeaderClient ihc = new InvoiceHeaderClient();
                Client client = new Client(rs.getLong(index++));
                client.setClientNumber(rs.getLong(index++));
                client.setName(rs.getString(index++));
                ihc.setClient(client);
                ihc.setRoomNumber(rs.getString(index++));
                ih.setInvoiceHeaderClient(ihc);
                
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                ilea.setInsurancePolicyNumber(rs.getString(index++));
                ilea.setSystemUserID(rs.getLong(index++));
                ilea.setTimestamp(rs.getTimestamp(index++));
                ih.setInvoicelineExcess(ilea);
                al.add(ih);
            }
        }catch(SQLException e){
            // Only SQLException is handled here. If an earlier handled error leaves al unset, null
            // is returned.
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void updateInvoiceLineExcessAmount(Transaction trans, ArrayList invoiceLines, long invoiceLineID)
            throws ServerArchipelException {
       Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        try{
            // One placeholder per element of invoiceLines follows the two SET values. An empty
            // list yields "in ()", which the database rejects.
            String sqlStatement = " update invoicelineexcessamount ilea set ilea.customerinvoiceline_id = ? , ilea.invoicedtocustomer_yn = ? where ilea.invoiceline_id  in (" +
                                    getParams(invoiceLines.size()) + ") ";
            stmt = con.prepareStatement(sqlStatement);
            
            int idx = 1;
            stmt.setLong(idx++, invoiceLineID);
            stmt.setString(idx++, "Y");
                    
            // Each element is unboxed as a Long, so the list must hold only non-null Long ids.
            for (int i = 0 ; i < invoiceLines.size(); ++i){
                stmt.setLong(idx++, (Long)invoiceLines.get(i));
            }      
            stmt.execute();
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(stmt);
        }        
    }
    

    @Override
    public ArrayList getCollectionInvoiceLineExcessAmount(Transaction trans, SelectionCriteria sc)
            throws ServerArchipelException {
        Connection con = ((Connection)trans.getConnection());
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // The business unit is read before the try block, so a failure here is not passed to
        // ExceptionHandlerServer.
        long buID = getSession().getCurrentBusinessUnit().getID();
        try{
            // Groups open excess amounts per customer number: only lines with no customer invoice
            // line, not yet invoiced to the customer ('N'), in the current business unit and in
            // status ("IN", "2"). The index hint names XIE1INVOICEEXCESSAMOUNT and must still
            // match that index's name.
            String sqlStatement = " select /*+index(i XIE1INVOICEEXCESSAMOUNT)*/ min(i.invoiceline_id), min(c.customer_id), c.customernumber, min(c.name), (-1) * sum(il.amount) ,count(distinct(ih.invoiceheader_id))  \n"+
                    "                    from invoicelineexcessamount i, customer c, invoiceline il, invoiceheader ih\n"+
                    "                    where c.customer_id = i.invoicecustomer_link_id\n"+
                    "                    and il.invoiceline_id = i.invoiceline_id\n"+
                    "                    and ih.invoiceheader_id = il.invoiceheader_id\n"+
                    "                    and i.customerinvoiceline_id is null\n"+
                    "                    and i.invoicedtocustomer_yn = ? \n" + 
                    "                    and ih.invoicebusinessunit_id = ? \n"+
                    "                    and ih.status_id = ? \n"+
                    "                    group by c.customernumber \n"+
                    "                    order by c.customernumber\n"+
                    "                    ";
        
            stmt = con.prepareStatement(sqlStatement);
            
            int index = 1;
            // Bind order follows the placeholders: invoiced flag, business unit, status.
            stmt.setString(index++, "N");
            stmt.setLong(index++, buID);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("IN", "2", getSession().getLocale()));
           
            rs = stmt.executeQuery();
            
            al = new ArrayList(rs.getFetchSize());
            
            // Columns are read in select order: id, customer id, number, name, then the negated
            // sum and the distinct header count.
            while (rs.next()){
                index = 1;
                InvoiceLineExcessAmount ilea = new InvoiceLineExcessAmount(rs.getLong(index++));
                Customer cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                cust.setAllocationMethod(rs.getInt(index++));
                ilea.setInvoiceCustomer(cust);
                al.add(ilea);
            }
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return al;
    }
   
}
