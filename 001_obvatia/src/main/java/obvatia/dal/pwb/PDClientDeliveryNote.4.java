package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for client delivery notes.
 */
@Repository
public final class PDClientDeliveryNote extends PersistenceDelegate<ClientDeliveryNote> implements IPDClientDeliveryNote{
    
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        ProxyCallbackProgressListener proxyPL = null;
        boolean hasINTERNALCALC = false;
        try{
            hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");
        }catch(Exception ex){
            ExceptionHandler.handle(ex);
        }
        boolean hasRESIDENTDELNOTE = false;
        try{
            hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        }catch(Exception ex){
            ExceptionHandler.handle(ex);
        }
        try{
            final String sqlStatementBegin = 
                    "select CDN.CLIENTDELIVERYNOTE_ID, CDN.CLIENTDELIVERYNOTENUMBER, B.BATCH_ID, B.YEAR, B.WEEK, B.BATCHNUMBER, " +
                    " CU.CUSTOMER_ID, CU.NAME, CL.CLIENT_ID, CL.NAME, CDN.NAME, CDN.CREATIONDATE, CDN.CLOSINGDATE, " +
                    "CDN.DELIVERYDATE, CL.CLIENTNUMBER, CDN.PRESORTNUMBER, PROC_BU.BUSINESSUNIT_ID, PROC_BU.CODE, PROC_BU.DESCRIPTION ";
            final String sqlStatementBegin1 = hasINTERNALCALC ? ", INTERNAL_PROC_BU.BUSINESSUNIT_ID, INTERNAL_PROC_BU.CODE, INTERNAL_PROC_BU.DESCRIPTION " : "";
            final String sqlStatementBegin2 = hasRESIDENTDELNOTE ? ", RESIDENTIAL_DN.PACKINGNOTE_ID, RESIDENTIAL_DN.NOTENUMBER " : "";
            final String sqlStatementMiddle = 
                    ", CDN.INVOICEBUSINESSUNIT_ID "+
                    "from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL, BUSINESSUNIT PROC_BU " +
                    (hasINTERNALCALC ?  ", BUSINESSUNIT INTERNAL_PROC_BU " : "") +
                    (hasRESIDENTDELNOTE ?  ", PACKINGNOTE RESIDENTIAL_DN " : "") +
                    " where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                    " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID " +
                    " and CDN.PROCESSBUSINESSUNIT_ID = PROC_BU.BUSINESSUNIT_ID ";
            // The (+) marks make these two joins outer joins, so notes without an internal
            // processing unit or a packing note are still returned, with nulls in those columns.
            final String sqlStatementEnd = (hasINTERNALCALC ?  " and CDN.INTERNALPROCESSINGBU_ID = INTERNAL_PROC_BU.BUSINESSUNIT_ID (+) " : "") +
                                            (hasRESIDENTDELNOTE ?  " and CDN.PACKINGNOTE_ID = RESIDENTIAL_DN.PACKINGNOTE_ID (+) " : "");
            
            SelectionCriteria.ConditionObject co = null;
            long filterForProcessingOrInvoiceingBU = -1;
            // The two special fields are taken out of the criteria before getSQLWhere runs, so
            // they are never turned into plain column conditions. The first filter counts only
            // when its value is above zero; the second is read whenever it is not null, but it is
            // only applied when it is above zero.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {                
                if (((Long) co.value) > 0) {
                    filterForProcessingOrInvoiceingBU = (Long) co.value;
                }    
                sc.removeCondition(co);
            }
            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {                
                if (co.value != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long) co.value;
                }   
                sc.removeCondition(co);
            }            
            if(pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();    
                proxyPL.setMessage("");      
            }
            // The SELECT list and the FROM list grow together with each module flag, so the extra
            // columns exist only when the matching join is present, and the reading loop must test
            // the same flags in the same order.
            String sqlStatement = sqlStatementBegin + sqlStatementBegin1 + sqlStatementBegin2 + sqlStatementMiddle + sqlStatementEnd;
            boolean addProcBuFilter = true;
            // A positive value for either filter replaces the default filter on the session's
            // business unit. If both are set, both blocks are added and joined with AND.
            if (filterForProcessingOrInvoiceingBU > 0) {
                sqlStatement = sqlStatement + " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                               "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                               "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?)) \n" +
                               "";
                addProcBuFilter = false;
            }
            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                sqlStatement = sqlStatement + " AND (CDN.PROCESSBUSINESSUNIT_ID = ? OR \n" +
                               "      CDN.INVOICEBUSINESSUNIT_ID = ? OR \n" +
                               "      CDN.INTERNALPROCESSINGBU_ID = ? OR \n" +
                               "      EXISTS (SELECT 1 FROM clientdeliverynoteline cdnl WHERE cdnl.clientdeliverinote_id = cdn.clientdeliverynote_id AND cdnl.invoicebusinessunit_id = ?) \n" +
                               "     ) \n"; 
                addProcBuFilter = false;
            }            
            if (addProcBuFilter) {
                sqlStatement = sqlStatement + (hasINTERNALCALC ? " and (CDN.PROCESSBUSINESSUNIT_ID = ? or CDN.INTERNALPROCESSINGBU_ID = ?) " : " and CDN.PROCESSBUSINESSUNIT_ID = ? ");
            }
            String sqlCritValue = getSQLWhere(sc);
            if(sqlCritValue != null){
                sqlStatement = sqlStatement.concat(" AND " + sqlCritValue);
            }
            // The bind order below must match the order the placeholders were appended above:
            // three for the first filter, four for the second, then one or two for the default
            // filter, then the generic criteria starting at the current index.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            int index = 1;
            if (filterForProcessingOrInvoiceingBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingBU);
            }
            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);
                stmt.setLong(index++, filterForProcessingOrInvoiceingOrInternalBU);                
            }
            if (addProcBuFilter) {
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                if (hasINTERNALCALC) {
                    stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
                }
            }
            if(sqlCritValue != null){
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            if (proxyPL != null){
                // If the result is empty, last() returns false and the bar keeps the 100 units set
                // when it was started.
                if (rs.last()) {
                    final int unitsBar = rs.getRow();
                    if (unitsBar > 0) {
                        proxyPL.setNoOfUnitsBar(unitsBar);
                    }
                    rs.beforeFirst();
                }
            }
            while(rs.next()){
                // Columns are read strictly by position, so every null branch must still advance
                // the index by the number of columns it skips, or every later column shifts by one
                // or more.
                index = 1;
                final long id = rs.getLong(index++);
                final ClientDeliveryNote cdn = new ClientDeliveryNote(id);
                cdn.setNoteNumber(rs.getLong(index++));
                long iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setBatch(null);
                    index++;
                    index++;
                    index++;
                } else {
                    cdn.setBatch(new Batch(iid));
                    cdn.getBatch().setYear(rs.getInt(index++));
                    cdn.getBatch().setWeek(rs.getInt(index++));
                    cdn.getBatch().setBatchNumber(rs.getLong(index++));
                }
                iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setCustomer(null);
                    index++;
                } else {
                    cdn.setCustomer(new Customer(iid));
                    cdn.getCustomer().setName(rs.getString(index++));
                }
                iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    cdn.setClient(null);
                    index++;
                } else {
                    cdn.setClient(new Client(iid));
                    cdn.getClient().setName(rs.getString(index++));
                }
                cdn.setName(rs.getString(index++));
                cdn.setCreationDate(rs.getTimestamp(index++));
                cdn.setClosingDate(rs.getTimestamp(index++));
                cdn.setDeliveryDate(rs.getDate(index++));
                // The client number column is always present, so it must be skipped when no client
                // was read, to stay aligned.
                if (cdn.getClient() != null) {
                    cdn.getClient().setClientNumber(rs.getLong(index++));
                } else {
                    index++;
                }
                cdn.setPresortNumber(rs.getInt(index++));
                iid = rs.getLong(index++);
                if (rs.wasNull()) {
                    index++;
                    index++;
                    index++;
                } else {
                    cdn.setProcessBU(new BusinessUnit(iid));
                    cdn.getProcessBU().setCode(rs.getString(index++));
                    cdn.getProcessBU().setDescription(rs.getString(index++));
                }
                // When the internal unit's id is null, its code and description columns are not
                // skipped here. That is harmless only because each later read first reads an id
                // that is then tested with wasNull; any new column added after this point has to
                // account for it.
                if (hasINTERNALCALC) {
                    iid = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        cdn.setInternalProcessingBU(new BusinessUnit(iid));
                        cdn.getInternalProcessingBU().setCode(rs.getString(index++));
                        cdn.getInternalProcessingBU().setDescription(rs.getString(index++));
                    }
                }
                if (hasRESIDENTDELNOTE) {
                    iid = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        cdn.setPackingNote(new PackingNote(iid));
                        cdn.getPackingNote().setNoteNumber(rs.getLong(index++));
                    }
                }
                iid = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cdn.setInvoiceBU(new BusinessUnit(iid));
                }
                al.add(cdn);
                if (proxyPL != null){
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }
            }//end while(rs.next())
            
            // if no records were found, look up the CDN number to give the client a more precise message
            boolean noRecordsFound = false;
            if(al == null || al.size() == 0){
                noRecordsFound = true;
            }
            // When the main query returns nothing, a second query tells the user why: it looks up
            // the note by number within the current business unit and compares the remaining
            // criteria one by one. This path always ends in a WarningException and never returns
            // an empty list.
            if(noRecordsFound){
                String errorMsg = "";
                String newSqlStatement = "select distinct CDN.CLIENTDELIVERYNOTE_ID";
                String newSqlTable = "";
                // now loop thro' all restrictions and add each of them
                int noOfCond = sc.getNoConditions();
                // If no condition is on noteNumber, this stays 0, so the first condition's value
                // is used as the note number and that condition is also left out of the
                // comparison.
                int saveIndexCdnNumber = 0;
                StringBuilder builder = new StringBuilder(newSqlStatement);
                // The extra columns are selected in the same order as the conditions, with the
                // note number left out, so the result column for condition i is 2 plus the number
                // of non-number conditions before it. Example: with conditions origin, noteNumber,
                // closingDate, origin is read from column 2 and closingDate from column 3.
                for (int i = 0; i < noOfCond; i++) {
                    if(sc.getField(i).equals("noteNumber")){
                        saveIndexCdnNumber = i;
                    }else{
                        ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ", getDBColumnByProperty(sc.getField(i))});
                    }
                }
                newSqlStatement = builder.toString();
                newSqlTable  = " from CLIENTDELIVERYNOTE CDN, BATCH B, CUSTOMER_LINK CU, CLIENT_LINK CL " +
                                "  where CDN.BATCH_ID = B.BATCH_ID and CDN.CLIENT_LINK_ID = CL.CLIENT_LINK_ID and " +
                                " CDN.CUSTOMER_LINK_ID = CU.CUSTOMER_LINK_ID and CDN.PROCESSBUSINESSUNIT_ID = ? AND ";

                newSqlTable = newSqlTable + getDBColumnByProperty("noteNumber") + " = ? ";
                newSqlStatement = newSqlStatement + newSqlTable;
                DbUtils.close(stmt);
                stmt = con.prepareStatement(newSqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
                stmt.setObject(2, sc.getValue(saveIndexCdnNumber));
                rs = stmt.executeQuery();
                if(rs.next()){
                    int posToTakeObject = 2;
                    // posToTakeObject advances for every non-number condition, even for fields
                    // that are not checked here, because each one still has its own column in the
                    // query.
                    for (int i = 0; i < noOfCond; i++) {
                        if(i != saveIndexCdnNumber){
                            if(sc.getField(i).equals("origin")){
                                final int wanted_origin = (Integer)sc.getValue(i);
                                final long real_origin = rs.getInt(posToTakeObject);
                                // Relational operator 1 is treated as "must equal" and 2 as "must
                                // differ"; an origin that breaks either rule adds the origin
                                // message.
                                if((wanted_origin != real_origin && sc.getRelOperator(i) == 1) ||
                                    (wanted_origin == real_origin && sc.getRelOperator(i) == 2)){
                                        errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgCDNOrigin");
                                    }
                            }else if(sc.getField(i).equals("closingDate")){
                                // check whether current object is as needed
                                final Date wantedDate = (Date)sc.getValue(i);
                                final Date realDate = rs.getDate(posToTakeObject);
                                if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)){
                                    errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgCDNClosingDate");
                                }
                            }else if(sc.getField(i).equals("deliveryDate")){
                                // check whether current object is as needed
                                final Date wantedDate = (Date)sc.getValue(i);
                                final Date realDate = rs.getDate(posToTakeObject);
                                if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedDate, realDate)){
                                    errorMsg = errorMsg + "\n -  " + getResourceBundle().getString("msgCDNDeliveryDate");
                                }
                            }
                            posToTakeObject++;
                        }
                    }
                }else{
                    // No note with this number exists in the current business unit, so only the
                    // "does not exist" message is shown.
                    errorMsg = "\n - "+getResourceBundle().getString("msgCDNnotxists");
                }
                throw new WarningException(errorMsg, "");
            }
            return al;
        }catch(ProcessCancelledException pce){
            return al;
        }catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            // Statements are closed and the progress bar is ended on every path, including the
            // warning thrown above.
            try{
                DbUtils.close(rs, stmt);
                if (proxyPL != null){
                    proxyPL.endProcess(getSession());  
                } 
            }catch(Exception e){
                ExceptionHandlerServer.handle(e);
            }
        }
    }
        
    /**
     * return the number of client delivery notes that are associated to the batch as origin
     * @param trans
     * @param batchID
     * @param cdnOrigin
     * @return the number of client delivery notes that are associated to the batch as origin
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public int getNumberOfClientDelNotesInBatch(Transaction trans, long batchID, int cdnOrigin) throws ServerArchipelException{       
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            String sqlStatement = 
                    " SELECT COUNT(CDN.CLIENTDELIVERYNOTE_ID) \n"+
                    " FROM CLIENTDELIVERYNOTE CDN \n"+
                    " WHERE CDN.BATCH_ID = ? ";
            // A value of -1 for the origin means no filter on origin, so all notes in the batch
            // are counted.
            if(cdnOrigin != -1){
                sqlStatement = sqlStatement + " AND CDN.ORIGIN = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, batchID);
            if(cdnOrigin != -1){
                stmt.setInt(idx++, cdnOrigin);
            }
            rs = stmt.executeQuery();
            // COUNT always returns one row, so -1 from this method means a handled error, not "no
            // notes".
            if(!rs.next()){
                return -1;
            }
            return rs.getInt(1);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return -1;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * return the ID of a client delivery note that is associated to a client in the batch
     * even its origin is not the batch
     * @param trans
     * @param clientID
     * @param batchID
     * @param origin
     * @return client delivery note ID that corresponds to client in the specified batch
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatch(Transaction trans, long clientID, long batchID, int origin) throws ServerArchipelException{
        // Same lookup, including notes that are already closed.
        return getClientDelNoteIDInBatch(trans, clientID, batchID, origin, false);
    }
    
    /**
     * return the ID of a client delivery note that is associated to a client in the batch
     * even its origin is not the batch
     * @param trans
     * @param clientID
     * @param batchID
     * @param origin
     * @param onlyOpenCDNs
     * @return client delivery note ID that corresponds to client in the specified batch
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatch(Transaction trans, long clientID, long batchID, int origin, boolean onlyOpenCDNs) throws ServerArchipelException{
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // Only main notes are considered; notes with AdditionalToNote_ID set are left out. If
            // several notes match, the first row the database returns is used, since no order is
            // given.
            String sqlStatement = 
                    " select CDN.CLIENTDELIVERYNOTE_ID from CLIENTDELIVERYNOTE CDN " +
                    "  where CDN.Client_Link_Id = ? and CDN.Batch_Id = ? and "+ 
                    "        CDN.AdditionalToNote_ID is null ";
            if(origin != -1){
                sqlStatement = sqlStatement + " and CDN.ORIGIN = ? ";
            }
            if (onlyOpenCDNs) {
                sqlStatement = sqlStatement.concat(" and CDN.CLOSINGDATE is null ");
            }
            stmt = con.prepareStatement(sqlStatement);
            // The placeholders are bound by fixed position, so the origin must stay the third
            // placeholder: the open-notes condition adds none.
            stmt.setLong(1, clientID);
            stmt.setLong(2, batchID);
            if(origin != -1){
                stmt.setInt(3, origin);
            }
            rs = stmt.executeQuery();
            if(! rs.next()){
                return -1;
            }
            return rs.getLong(1);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return -1;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }
    
    /**
     * return the ID of an open client delivery note in the batch that holds the
     * outscan of the given unique residential item
     * @param trans
     * @param batchID
     * @param uniqueResidentialItemLinkID
     * @return client delivery note ID, or -1 if none is found
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public long getClientDelNoteIDInBatchFromOutscan(Transaction trans, long batchID, long uniqueResidentialItemLinkID) throws ServerArchipelException{
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try{
            // The note is found through the line that holds the item's outscan. Only open notes
            // count, and -1 is returned both when nothing is found and when an error is handled.
            String sqlStatement = 
                    " select cdn.clientdeliverynote_id "+
                    " from clientdeliverynote cdn, clientdeliverynoteline cdnl, clientdelnotelinescan cds "+
                    " where cdn.clientdeliverynote_id = cdnl.clientdeliverinote_id " +
                    " and cdnl.clientdeliverynoteline_id = cds.outscanclientdelnoteline_id "+
                    " and cdn.batch_id = ? " +
                    " and cds.uniqueresidentialitem_link_id = ? " +
                    " and cdn.closingdate is null ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            stmt.setLong(2, uniqueResidentialItemLinkID);
            rs = stmt.executeQuery();
            if(! rs.next()){
                return -1;
            }
            return rs.getLong(1);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return -1;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }
}
