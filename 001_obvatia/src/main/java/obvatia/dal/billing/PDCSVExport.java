/*
 * Maps CSVExport objects to rows of the CSVEXPORT table and assembles the rows that feed
 * invoice-appendix CSV files. The constructor stores the insert, update, delete, load and lock
 * texts in inherited fields; create and store both bind through createOrStore, so column order in
 * the SQL builders, the binder and the readers must stay in step. Three generators build unsaved
 * CSVExport lists for an invoice: one reads a view, one unions four delivery-note queries, and one
 * folds wearer rows into per-wearer totals. Other methods draw a session number, delete a
 * session's rows per customer, and stream stored rows to a CSV writer.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CSVExport;
import obvatia.bl.billing.ExportInvoiceAppendixToCSV;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this final delegate as a repository bean. Apart from the inherited single-row
 * operations, each query method takes either a caller's Transaction, which it uses without
 * committing or releasing, or obtains its own from TransactionManager and releases it in a finally
 * block. Both patterns send every failure to ExceptionHandlerServer instead of rethrowing
 * directly.
 */
@Repository
public final class PDCSVExport extends PersistenceDelegate<CSVExport> implements IPDCSVExport {

    /**
     * Invoice-header delegate used only by getClientDeliveryNotesAppendixCSV, which calls its
     * loadInfo without a null check before binding any parameter, so it must be set before that
     * method runs.
     */
    private IPDInvoiceHeader pdInvoiceHeader;

    /**
     * Fills the statement texts inherited from PersistenceDelegate once per instance. create,
     * store and loadInfo receive PreparedStatements whose placeholders and select lists must match
     * these texts, so a column added to one builder has to be added to the matching binder in
     * createOrStore and to the reader in loadInfo, in the same position.
     */
    public PDCSVExport(){
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        // The lock statement is chosen per database dialect at construction, so the choice made by
        // isOracleServer at that moment holds for the life of the instance.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    // =========================== SELECT A SET OF CSVExport RECORDS ================
    public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException{
        // Returns every CSVEXPORT row matching the criteria as fully populated CSVExport objects
        // with their IDs, sorted so rows of one bill-to customer and invoice sit together. The
        // caller's transaction connection is used as is; nothing is committed and the connection
        // stays open for the caller.
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        try{
            // getSQLSelectAll ends with "where 0=0", an always-true condition, so the criteria
            // clause can be joined with " AND " without checking whether a WHERE clause already
            // exists.
            String sqlStatement = getSQLSelectAll();
            // getSQLWhere yields null when the criteria produce no clause; in that case the
            // statement has no placeholders, which is why doBindVariables is skipped further down
            // under the same test.
            String sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND "  + sqlWhere);

            // export type 2: costs per wearer
            if (((Byte) sc.getConditionForField("CSVEXPORTTYPE").value).byteValue() == 2) {
                // Export type 2 rows are per wearer, so they are sorted by wearer within each
                // invoice. The test casts the CSVEXPORTTYPE condition value to Byte, so the
                // criteria must carry that condition with a Byte value; any exception raised by
                // the lookup or cast falls to the catch below and no query runs.
                sqlStatement = sqlStatement.concat(" order by BILLTOCUSTOMERNO, INVOICENO, WEARERNUMBER");
            } else {
                // Every other export type is sorted by invoice, then delivery customer, cost
                // center, cost specification, activity, line type, article code, size, finishing
                // method, year and week, which keeps the detail lines of one invoice together and
                // in a stable order for the file writer.
                sqlStatement = sqlStatement.concat(" order by BILLTOCUSTOMERNO, INVOICENO, DELTOCUSTOMERNO, COSTCENTERCODE, COSTSPECIFICATIONCODE, ACTIVITYCODE, INVOICELINETYPECODE, CODE, SIZEDESCRIPTION, FINISHINGMETHODDESCRIPTION, YEAR, WEEK ");
            }
            // The ORDER BY is appended before preparing, and the criteria values are bound only
            // after preparation, in the order doBindVariables derives from the same criteria that
            // produced the clause.
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere != null) doBindVariables(stmt, sc);
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint and may be 0; it serves as the initial capacity
            // and the list grows as rows are added, so any value is harmless here.
            result = new ArrayList(rs.getFetchSize());
            while(rs.next()){
                // Column 1 holds the key and is read separately; index starts at 1 and is bumped
                // to 2 before the first sequential read, so the getters below begin at
                // INVOICEHEADER_ID. Their order must follow the select list of getSQLSelectAll
                // exactly, because columns are read by position, not by name.
                long id = rs.getLong(1);
                int index = 1;

                index++;
                CSVExport csvexport = new CSVExport(id);
                // InvoiceHeader and BusinessUnit are created holding only their ID. getLong
                // returns 0 for SQL NULL, so a row with no header or business unit gives objects
                // with ID 0 rather than null references.
                csvexport.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                csvexport.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                csvexport.setCreationTimestamp(rs.getTimestamp(index++));
                csvexport.setExportTimestamp(rs.getTimestamp(index++));
                // createOrStore writes EXPORTED as "Y" or "N"; here only "Y" reads as true, so
                // "N", NULL or any other value all become false.
                csvexport.setExported("Y".equals(rs.getString(index++)));
                csvexport.setInvoiceNo(rs.getString(index++));  
                csvexport.setBillToCustomerNo(rs.getString(index++));
                csvexport.setDelToCustomerNo(rs.getString(index++));
                csvexport.setDelToCustomerName(rs.getString(index++));
                csvexport.setYear(rs.getString(index++));
                csvexport.setWeek(rs.getString(index++));
                csvexport.setCostcenterCode(rs.getString(index++));
                csvexport.setCostcenterName(rs.getString(index++));
                csvexport.setCostspecificationCode(rs.getString(index++));
                csvexport.setCostspecificationDescription(rs.getString(index++));
                csvexport.setInvoiceLineTypeCode(rs.getString(index++));
                csvexport.setInvoiceLineTypeDesc(rs.getString(index++));
                csvexport.setActivityCode(rs.getString(index++));
                csvexport.setActivityDesc(rs.getString(index++));
                csvexport.setCode(rs.getString(index++));
                csvexport.setSizeDescription(rs.getString(index++));
                csvexport.setFinishingmethodDescription(rs.getString(index++));
                // Quantity, price, amount, tax and discount are stored and read as text, so their
                // formatting is whatever the generator wrote into the object, for example the
                // rounded amount string from the appendix methods.
                csvexport.setQuantity(rs.getString(index++));
                csvexport.setRegistrationunitCode(rs.getString(index++));
                csvexport.setPrice(rs.getString(index++));
                csvexport.setAmount(rs.getString(index++));
                csvexport.setDescription(rs.getString(index++));
                csvexport.setTaxpercentage(rs.getString(index++)); 
                csvexport.setDiscountpercentage(rs.getString(index++));
                // Numeric columns read with getLong or getInt turn SQL NULL into 0, so a missing
                // system user, session number, client number, delivery note number,
                // price-in-between value or wearer number appears as 0 on the object.
                csvexport.setSystemUserID(rs.getLong(index++));
                csvexport.setTimestamp(rs.getTimestamp(index++));
                csvexport.setCsvExportSessionNo(rs.getLong(index++));
                csvexport.setAdminNumber(rs.getString(index++));
                csvexport.setClientNumber(rs.getLong(index++));
                csvexport.setClientName(rs.getString(index++));
                csvexport.setClientCategoryCode(rs.getString(index++));
                csvexport.setClientInvoiceCategoryCode(rs.getString(index++));
                csvexport.setClientRemark(rs.getString(index++));
                csvexport.setClientSignal(rs.getString(index++));
                csvexport.setClientDeliveryNoteNumber(rs.getLong(index++));
                csvexport.setPriceInBetweenTable(rs.getLong(index++));
                csvexport.setPublicServiceNumber(rs.getString(index++));
                // CSVEXPORTTYPE separates kinds of export held in the same table; rows produced by
                // getCostsPerWearerAppendixCSV carry 2, the same value that selects the per-wearer
                // ORDER BY above.
                csvexport.setCsvExportType(rs.getInt(index++));
                csvexport.setWearerNumber(rs.getLong(index++));
                csvexport.setWearerName(rs.getString(index++));
                // Start and end dates are set only by the per-wearer generator from the rent
                // period; for other export types they are read back as whatever was stored,
                // usually NULL.
                csvexport.setStartDate(rs.getDate(index++));
                csvexport.setEndDate(rs.getDate(index++));
                result.add(csvexport);
            }
        } catch(Exception e){
            // Any failure, including the criteria cast and every column read, is passed to
            // ExceptionHandlerServer.handle. result is created only after the query has run, so if
            // the handler returns normally the method may return null or a partly filled list.
            ExceptionHandlerServer.handle(e);
        } finally{
            try{
                // Closing sits in finally so the result set and statement are released whether
                // reading succeeds or not; a close failure goes through the handler as well. The
                // connection belongs to the transaction and stays open.
                DbUtils.close(rs, stmt);
            } catch(Exception e1){
                ExceptionHandlerServer.handle(e1);
            }
        }
        return result;
    }

    // =================================== LOAD A CSVExport OBJECT =====================
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, CSVExport po) throws Exception{
        // Fills an existing CSVExport in place from the statement prepared from
        // getSQLSelectOneRecord. The caller owns and closes that statement; only the result set
        // opened here is closed, in the finally block, and exceptions propagate unchanged to the
        // caller.
        int index = 1;

        CSVExport csvexport = po;

        ResultSet rs = null;
        try{
            // The statement's only placeholder is CSVEXPORT_ID, taken from the object being
            // loaded, so the object must already carry its ID before loadInfo is called.
            stmt.setLong(1, csvexport.getID());
            rs = stmt.executeQuery();
            // A missing row raises an SQLException with ExceptionHandlerServer.NO_DATA_FOUND as
            // vendor code, the same code createOrStore uses when an update changes no row, so
            // callers can handle "not found" the same way for load and store.
            if(!rs.next()){
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Column 1 is the key the object already holds, so reading starts at column 2; the
            // order of getters below must match getSQLSelectOneRecord, which lists the same 48
            // columns in the same order as getSQLSelectAll.
            index = 2;
                csvexport.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                csvexport.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                csvexport.setCreationTimestamp(rs.getTimestamp(index++));
                csvexport.setExportTimestamp(rs.getTimestamp(index++));
                csvexport.setExported("Y".equals(rs.getString(index++)));
            csvexport.setInvoiceNo(rs.getString(index++));
            csvexport.setBillToCustomerNo(rs.getString(index++));
            csvexport.setDelToCustomerNo(rs.getString(index++));
            csvexport.setDelToCustomerName(rs.getString(index++));
            csvexport.setYear(rs.getString(index++));
            csvexport.setWeek(rs.getString(index++));
            csvexport.setCostcenterCode(rs.getString(index++));
            csvexport.setCostcenterName(rs.getString(index++));
            csvexport.setCostspecificationCode(rs.getString(index++));
            csvexport.setCostspecificationDescription(rs.getString(index++));
            csvexport.setInvoiceLineTypeCode(rs.getString(index++));
            csvexport.setInvoiceLineTypeDesc(rs.getString(index++));
            csvexport.setActivityCode(rs.getString(index++));
            csvexport.setActivityDesc(rs.getString(index++));
            csvexport.setCode(rs.getString(index++));
            csvexport.setSizeDescription(rs.getString(index++));
            csvexport.setFinishingmethodDescription(rs.getString(index++));
            csvexport.setQuantity(rs.getString(index++));
            csvexport.setRegistrationunitCode(rs.getString(index++));
            csvexport.setPrice(rs.getString(index++));
            csvexport.setAmount(rs.getString(index++));
            csvexport.setDescription(rs.getString(index++));
            csvexport.setTaxpercentage(rs.getString(index++));            
            csvexport.setDiscountpercentage(rs.getString(index++));
            
            // SYSTEMUSER_ID and TIMESTAMP record who last wrote the row and when; createOrStore
            // sets both on every insert and update, and the lock statement returns exactly this
            // pair.
            csvexport.setSystemUserID(rs.getLong(index++));
            csvexport.setTimestamp(rs.getTimestamp(index++)); 
            csvexport.setCsvExportSessionNo(rs.getLong(index++));
            
            csvexport.setAdminNumber(rs.getString(index++));
            csvexport.setClientNumber(rs.getLong(index++));
            csvexport.setClientName(rs.getString(index++));
            csvexport.setClientCategoryCode(rs.getString(index++));
            csvexport.setClientInvoiceCategoryCode(rs.getString(index++));
            csvexport.setClientRemark(rs.getString(index++));
            csvexport.setClientSignal(rs.getString(index++));
            csvexport.setClientDeliveryNoteNumber(rs.getLong(index++));   
            csvexport.setPriceInBetweenTable(rs.getLong(index++));             
            csvexport.setPublicServiceNumber(rs.getString(index++));
            csvexport.setCsvExportType(rs.getInt(index++));
            csvexport.setWearerNumber(rs.getLong(index++));
            csvexport.setWearerName(rs.getString(index++));
            csvexport.setStartDate(rs.getDate(index++));
            csvexport.setEndDate(rs.getDate(index++));
            
        } finally{
            DbUtils.close(rs);
        }
    }

    /**
     * Left empty: a CSVExport has no second load step in this delegate, so loading ends once
     * loadInfo has filled its columns.
     */
    @Override
    public void loadDetails(Transaction trans, CSVExport po) throws ServerArchipelException{
        // Nothing here
    }

    /**
     * Delegates with createOperation true, which draws a fresh ID from getTableNextID, writes it
     * into the object, binds it as parameter 1 and returns it to the caller.
     */
    @Override
    public long create(Connection conn, PreparedStatement stmt, CSVExport po, long sysUserID) throws Exception{
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    /**
     * Delegates with createOperation false; the value createOrStore returns on this path is always
     * 0 and is discarded here.
     */
    @Override
    public void store(Connection conn, PreparedStatement stmt, CSVExport po, long sysUserID) throws Exception{
        createOrStore(conn, stmt, po, sysUserID, false);
    }
    
    

    /**
     * Binds every CSVExport field to the insert or update statement in one shared column order and
     * executes it. Insert layout: the new ID at parameter 1, then 47 values at 2 to 48. Update
     * layout: the same 47 values at 1 to 47, then the ID for the WHERE clause at 48. Returns the
     * new ID on create and 0 on store.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt,
                                   PersistentObject po, long sysUserID,
                                   boolean createOperation) throws Exception{
        long id = 0L;
        int index = 1;

        CSVExport csvexport = (CSVExport)po;

        if(createOperation){
            try{
                // The key comes from getTableNextID for the CSVEXPORT table, so the object knows
                // its ID before the insert runs; any failure in fetching it is reported as an
                // SQLException carrying the localized msgFail_to_get_nextID text.
                id = getTableNextID(conn, "CSVEXPORT");
            } catch(Exception ex){
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }

            // The new ID is written into the object as well as bound, so a caller holding the
            // object sees its key after create; index moves to 2 so the shared bindings below line
            // up after the key.
            csvexport.setID(id);

            stmt.setLong(1, csvexport.getID());
            index++;
        }

        // One timestamp serves CREATIONTIMESTAMP and TIMESTAMP, so on insert both columns are
        // equal. The update statement also sets CREATIONTIMESTAMP, so a store replaces it with the
        // time of that store.
        java.sql.Timestamp currentTime = new java.sql.Timestamp(System.currentTimeMillis());

        // A missing invoice header or business unit is written as SQL NULL rather than calling
        // getID on a null reference; reading back through getLong then yields an object with ID 0.
        if(csvexport.getInvoiceHeader() != null){
            stmt.setLong(index++, csvexport.getInvoiceHeader().getID());
        } else{
            stmt.setNull(index++, Types.NUMERIC);
        }

        if(csvexport.getBusinessUnit() != null){
            stmt.setLong(index++, csvexport.getBusinessUnit().getID());
        } else{
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setTimestamp(index++, currentTime);
        stmt.setTimestamp(index++, csvexport.getExportTimestamp());
        // The boolean is stored as "Y" or "N"; the readers in this class treat only "Y" as true,
        // so the pair round-trips exactly.
        stmt.setString(index++, csvexport.isExported() ? "Y" : "N");
        
        stmt.setString(index++, csvexport.getInvoiceNo());
        stmt.setString(index++, csvexport.getBillToCustomerNo());
        stmt.setString(index++, csvexport.getDelToCustomerNo());
        stmt.setString(index++, csvexport.getDelToCustomerName());
        stmt.setString(index++, csvexport.getYear());
        stmt.setString(index++, csvexport.getWeek());
        stmt.setString(index++, csvexport.getCostcenterCode());
        stmt.setString(index++, csvexport.getCostcenterName());
        stmt.setString(index++, csvexport.getCostspecificationCode());
        stmt.setString(index++, csvexport.getCostspecificationDescription());
        
        stmt.setString(index++, csvexport.getInvoiceLineTypeCode());
        stmt.setString(index++, csvexport.getInvoiceLineTypeDesc());
        stmt.setString(index++, csvexport.getActivityCode());
        stmt.setString(index++, csvexport.getActivityDesc());
        stmt.setString(index++, csvexport.getCode());
        stmt.setString(index++, csvexport.getSizeDescription());
        stmt.setString(index++, csvexport.getFinishingmethodDescription());
        stmt.setString(index++, csvexport.getQuantity());
        stmt.setString(index++, csvexport.getRegistrationunitCode());
        stmt.setString(index++, csvexport.getPrice());
        stmt.setString(index++, csvexport.getAmount());
        stmt.setString(index++, csvexport.getDescription());
        stmt.setString(index++, csvexport.getTaxpercentage());
        stmt.setString(index++, csvexport.getDiscountpercentage());
        
        // The user ID comes from the caller, not from the object, so the stored SYSTEMUSER_ID is
        // always the user performing this write, whatever the object held before.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, currentTime);        
        // The session number ties rows to one export run; deleteExportedCSV removes rows by this
        // number together with bill-to customer and export type.
        stmt.setLong(index++, csvexport.getCsvExportSessionNo());
        
        stmt.setString(index++, csvexport.getAdminNumber());
        // These numbers are bound with setLong and setInt, which take primitives, so they are
        // never written as SQL NULL; an unset number reaches the table as the value the object
        // holds.
        stmt.setLong(index++, csvexport.getClientNumber());
        stmt.setString(index++, csvexport.getClientName());
        stmt.setString(index++, csvexport.getClientCategoryCode());
        stmt.setString(index++, csvexport.getClientInvoiceCategoryCode());
        stmt.setString(index++, csvexport.getClientRemark());
        stmt.setString(index++, csvexport.getClientSignal());  
        stmt.setLong(index++, csvexport.getClientDeliveryNoteNumber());    
        stmt.setLong(index++, csvexport.getPriceInBetweenTable());           
        stmt.setString(index++, csvexport.getPublicServiceNumber());
        stmt.setInt(index++, csvexport.getCsvExportType());
        stmt.setLong(index++, csvexport.getWearerNumber());
        stmt.setString(index++, csvexport.getWearerName());
        stmt.setDate(index++, csvexport.getStartDate());
        stmt.setDate(index++, csvexport.getEndDate());

        // Only the update statement has a trailing WHERE placeholder; the 47 shared values end at
        // index 47, so the ID lands at 48, the last placeholder of getSQLUpdate.
        if(!createOperation){
            stmt.setLong(index++, po.getID());
        }

        // executeUpdate returns the affected row count. On update, 0 rows means no row with that
        // ID exists and raises NO_DATA_FOUND; on insert the count is not checked.
        int rows = stmt.executeUpdate();
        if(!createOperation && rows == 0){ // Nothing is updated
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }
    
    /**
     * Select list shared by getCollection: 48 columns with CSVEXPORT_ID first, and these positions
     * are the contract with its sequential getters. The closing "where 0=0" lets callers append "
     * AND " conditions without checking whether a WHERE already exists.
     */
    private static String getSQLSelectAll(){
        return  " select CSVEXPORT_ID, " +
                        "INVOICEHEADER_ID, " +
                        "BUSINESSUNIT_ID, " +
                        "CREATIONTIMESTAMP, " +
                        "EXPORTTIMESTAMP, " +
                        "EXPORTED, " +     
                        "INVOICENO, " +
                        "BILLTOCUSTOMERNO, " +
                        "DELTOCUSTOMERNO, " +
                        "DELTOCUSTOMERNAME, " +
                        "YEAR, " +
                        "WEEK, " +
                        "COSTCENTERCODE, " +
                        "COSTCENTERNAME, " +
                        "COSTSPECIFICATIONCODE, " +
                        "COSTSPECIFICATIONDESCRIPTION, " +
                        "INVOICELINETYPECODE, " +
                        "INVOICELINETYPEDESC," +
                        "ACTIVITYCODE, " +
                        "ACTIVITYDESC, " +
                        "CODE, " +
                        "SIZEDESCRIPTION, " +
                        "FINISHINGMETHODDESCRIPTION, " +
                        "QUANTITY, " +
                        "REGISTRATIONUNITCODE, " +
                        "PRICE, " +
                        "AMOUNT, " +
                        "DESCRIPTION, " +
                        "TAXPERCENTAGE, " +
                        "DISCOUNTPERCENTAGE, " + 
                        "SYSTEMUSER_ID, " +
                        "TIMESTAMP, " +
                        "CSVEXPORTSESSIONNO, " +          
                        "ADMINNUMBER, " +
                        "CLIENTNUMBER, " +
                        "CLIENTNAME, " +
                        "CLIENTCATEGORYCODE, " +
                        "CLIENTINVOICECATEGORYCODE, " +
                        "CLIENTREMARK, " +
                        "CLIENTSIGNAL, " +
                        "CLIENTDELIVERYNOTENUMBER, " +
                        "PRICEINBETWEENTABLE, " +
                        "PUBLICSERVICENUMBER, " +
                        "CSVEXPORTTYPE, " +
                        "WEARERNUMBER, " +
                        "WEARERNAME, " +
                        "STARTDATE, " +
                        "ENDDATE  " +     
                " from CSVEXPORT " +
                " where 0=0";
    }

    /**
     * Same 48 columns in the same order as getSQLSelectAll, limited to one key; it becomes LOAD,
     * whose single placeholder loadInfo binds.
     */
    private static String getSQLSelectOneRecord(){
        return  " select CSVEXPORT_ID, " +
                        "INVOICEHEADER_ID, " +
                        "BUSINESSUNIT_ID, " +
                        "CREATIONTIMESTAMP, " +
                        "EXPORTTIMESTAMP, " +
                        "EXPORTED, " +      
                        "INVOICENO, " +
                        "BILLTOCUSTOMERNO," +
                        "DELTOCUSTOMERNO, " +
                        "DELTOCUSTOMERNAME, " +
                        "YEAR, " +
                        "WEEK, " +
                        "COSTCENTERCODE, " +
                        "COSTCENTERNAME, " +
                        "COSTSPECIFICATIONCODE, " +
                        "COSTSPECIFICATIONDESCRIPTION, " +
                        "INVOICELINETYPECODE, " +
                        "INVOICELINETYPEDESC, " +
                        "ACTIVITYCODE, " +
                        "ACTIVITYDESC, " +
                        "CODE, " +
                        "SIZEDESCRIPTION, " +
                        "FINISHINGMETHODDESCRIPTION, " +
                        "QUANTITY, " +
                        "REGISTRATIONUNITCODE, " +
                        "PRICE, " +
                        "AMOUNT, " +
                        "DESCRIPTION, " +
                        "TAXPERCENTAGE, " +
                        "DISCOUNTPERCENTAGE, " +   
                        "SYSTEMUSER_ID, " +
                        "TIMESTAMP, " +
                        "CSVEXPORTSESSIONNO, " + 
                        
                        "ADMINNUMBER, " +
                        "CLIENTNUMBER, " +
                        "CLIENTNAME, " +
                        "CLIENTCATEGORYCODE, " +
                        "CLIENTINVOICECATEGORYCODE, " +
                        "CLIENTREMARK, " +
                        "CLIENTSIGNAL, " +                        
                        "CLIENTDELIVERYNOTENUMBER, " +     
                        "PRICEINBETWEENTABLE, " +
                        "PUBLICSERVICENUMBER, " +
                        "CSVEXPORTTYPE, " +           
                        "WEARERNUMBER, " +
                        "WEARERNAME, " +
                        "STARTDATE, " +
                        "ENDDATE  " +                                  
                " from CSVEXPORT " +
                " where CSVEXPORT_ID = ? ";
    }

    /**
     * Lists the same 48 columns; the count passed to getParams equals that column count, so adding
     * a column means raising the number and adding a bind in createOrStore at the matching
     * position.
     */
    private static String getSQLInsert(){
        return " insert into CSVEXPORT " +
                " (CSVEXPORT_ID, " +
                "INVOICEHEADER_ID, " +
                "BUSINESSUNIT_ID, " +
                "CREATIONTIMESTAMP, " +
                "EXPORTTIMESTAMP, " +          
                "EXPORTED, " +
                "INVOICENO, " +
                "BILLTOCUSTOMERNO, " +
                "DELTOCUSTOMERNO, " +
                "DELTOCUSTOMERNAME, " +
                "YEAR, " +
                "WEEK, " +
                "COSTCENTERCODE, " +
                "COSTCENTERNAME, " +
                "COSTSPECIFICATIONCODE, " +
                "COSTSPECIFICATIONDESCRIPTION, " +
                "INVOICELINETYPECODE, " +
                "INVOICELINETYPEDESC, " +
                "ACTIVITYCODE, " +
                "ACTIVITYDESC, " +
                "CODE, " +
                "SIZEDESCRIPTION, " +
                "FINISHINGMETHODDESCRIPTION, " +
                "QUANTITY, " +
                "REGISTRATIONUNITCODE, " +
                "PRICE, " +
                "AMOUNT, " +
                "DESCRIPTION, " +
                "TAXPERCENTAGE, " +
                "DISCOUNTPERCENTAGE, " +
                "SYSTEMUSER_ID, " +
                "TIMESTAMP, " +
                "CSVEXPORTSESSIONNO, " +                                
                "ADMINNUMBER, " +
                "CLIENTNUMBER, " +
                "CLIENTNAME, " +
                "CLIENTCATEGORYCODE, " +
                "CLIENTINVOICECATEGORYCODE, " +
                "CLIENTREMARK, " +
                "CLIENTSIGNAL, " +
                "CLIENTDELIVERYNOTENUMBER, " +
                "PRICEINBETWEENTABLE, " +
                "PUBLICSERVICENUMBER, " +
                "CSVEXPORTTYPE, " +
                "WEARERNUMBER, " +
                "WEARERNAME, " +
                "STARTDATE, " +
                "ENDDATE)  values ( " +getParams(48)  +" )";
    }

    /**
     * 47 SET assignments followed by the key; the SET order equals the insert order without
     * CSVEXPORT_ID, which lets createOrStore use one binding sequence for both statements.
     */
    private static String getSQLUpdate(){
        return " update CSVEXPORT  set " +
                " INVOICEHEADER_ID = ?, " +
                "BUSINESSUNIT_ID = ?, " +
                "CREATIONTIMESTAMP = ?, " +
                "EXPORTTIMESTAMP = ?, " +
                "EXPORTED = ?, " +
                "INVOICENO = ?, " +
                "BILLTOCUSTOMERNO = ?, " +
                "DELTOCUSTOMERNO = ?, " +
                "DELTOCUSTOMERNAME = ?, " +
                "YEAR = ?, " +
                "WEEK = ?, " +
                "COSTCENTERCODE = ?, " +
                "COSTCENTERNAME = ?, " +
                "COSTSPECIFICATIONCODE = ?, " +
                "COSTSPECIFICATIONDESCRIPTION=?, " +
                "INVOICELINETYPECODE = ?, " +
                "INVOICELINETYPEDESC = ?, " +
                "ACTIVITYCODE = ?, " +
                "ACTIVITYDESC = ?, " +
                "CODE = ?, " +
                "SIZEDESCRIPTION = ?, " +
                "FINISHINGMETHODDESCRIPTION = ?, " +
                "QUANTITY = ?, " +
                "REGISTRATIONUNITCODE = ?, " +
                "PRICE = ?, " +
                "AMOUNT = ?, " +
                "DESCRIPTION = ?, " +
                "TAXPERCENTAGE = ?, " +
                "DISCOUNTPERCENTAGE = ?, " +  
                "SYSTEMUSER_ID = ?, " +
                "TIMESTAMP = ?, " +
                "CSVEXPORTSESSIONNO = ?, " +               
                "ADMINNUMBER = ?, " +
                "CLIENTNUMBER = ?, " +
                "CLIENTNAME = ?, " +
                "CLIENTCATEGORYCODE = ?, " +
                "CLIENTINVOICECATEGORYCODE = ?, " +
                "CLIENTREMARK = ?, " +
                "CLIENTSIGNAL = ?, " +
                "CLIENTDELIVERYNOTENUMBER = ?, " +                
                "PRICEINBETWEENTABLE = ?, " +                
                "PUBLICSERVICENUMBER = ?, " +
                "CSVEXPORTTYPE = ?, " +                
                "WEARERNUMBER = ?, " +
                "WEARERNAME = ?, " +
                "STARTDATE = ?, " +
                "ENDDATE = ? " +
                " where CSVEXPORT_ID = ? ";
    }

    /**
     * Deletes one row by key; stored as REMOVE for the inherited remove operation.
     */
    private static String getSQLDelete(){
        return " delete from CSVEXPORT where CSVEXPORT_ID = ? ";
    }


    /**
     * Reads the last-writer pair while taking a row lock held until the transaction ends: "for
     * update" when isOracleServer is true, otherwise the table-hint form with holdlock and
     * rowlock.
     */
    private static String getLockAndGetUpdateInfo(){
        if(isOracleServer()){
            return " select SYSTEMUSER_ID, TIMESTAMP from CSVEXPORT where CSVEXPORT_ID = ? for update ";
        } else{
            return " select SYSTEMUSER_ID, TIMESTAMP from CSVEXPORT with (holdlock,rowlock) where CSVEXPORT_ID = ? ";
        }
    }

    // =========================== SELECT A SET OF CSVExport RECORDS ================
        @Override
        public ArrayList getInvoiceAppendixCSV(Transaction trans, long invoiceHeaderID, int decimals) 
             throws ServerArchipelException{
            
          // Builds unsaved CSVExport rows for one invoice header from the view
          // v_invoiceappendixcsv, ordered by invoice number, line number and cost center. It uses
          // the caller's transaction without committing; the rows have no ID and only the
          // invoice-level and line-level columns of the view are filled.
          Connection con = trans.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          ArrayList result = null;
          try{
              // The view supplies 27 columns; the getters below read them by position in this
              // order, so the select list and the reading loop must change together.
              String sqlStatement = "select invoiceheader_id, " +
                                             "businessunit_id, " +
                                             "invoicenumber, " +
                                             "billtocustomerno, " +
                                             "deltocustomerno, " +
                                             "deltocustomername, " +    
                                             "year, " +
                                             "week, " +      
                                             "linenumber, " +        
                                             "costcentercode, " +
                                             "costcentername, " +   
                                             "costspecficationcode, " +
                                             "costspecficationdesc, " +
                                             "invoicelinetypecode, " +
                                             "invoicelinetypedesc, " +
                                             "activitycode, " +
                                             "activitydesc, " +
                                             "code, " +
                                             "sizedescription, " +
                                             "finishingmethoddescription, " +
                                             "quantity, " +
                                             "registrationunitcode, " +
                                             "price, " +
                                             "amount, " +
                                             "description, " +
                                             "taxpercentage, " +
                                             "discountpercentage " +
                                 "from v_invoiceappendixcsv " +
                                 "where invoiceheader_id = ? " +          
                                 "order by invoicenumber, linenumber, costcentercode";
                stmt = con.prepareStatement(sqlStatement);
                // The invoice header ID is the only placeholder.
                stmt.setLong(1, invoiceHeaderID);                 
                rs = stmt.executeQuery();
                result = new ArrayList(rs.getFetchSize());
                while(rs.next()){
                    int index = 1;
                    // These objects are built without an ID; create assigns one if a caller stores
                    // them later.
                    CSVExport csvexport = new CSVExport();
                    csvexport.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                    csvexport.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    csvexport.setInvoiceNo(rs.getString(index++)); 
                    csvexport.setBillToCustomerNo(rs.getString(index++)); 
                    csvexport.setDelToCustomerNo(rs.getString(index++));             
                    csvexport.setDelToCustomerName(rs.getString(index++));  
                    csvexport.setYear(rs.getString(index++));  
                    csvexport.setWeek(rs.getString(index++));    
                    // Line number is filled only by this method; the other generators leave it
                    // unset.
                    csvexport.setLineNumber(rs.getLong(index++));   
                    csvexport.setCostcenterCode(rs.getString(index++));  
                    csvexport.setCostcenterName(rs.getString(index++));   
                    csvexport.setCostspecificationCode(rs.getString(index++));  
                    csvexport.setCostspecificationDescription(rs.getString(index++));   
                    csvexport.setInvoiceLineTypeCode(rs.getString(index++));  
                    csvexport.setInvoiceLineTypeDesc(rs.getString(index++));   
                    csvexport.setActivityCode(rs.getString(index++));  
                    csvexport.setActivityDesc(rs.getString(index++)); 
                    csvexport.setCode(rs.getString(index++));  
                    csvexport.setSizeDescription(rs.getString(index++)); 
                    csvexport.setFinishingmethodDescription(rs.getString(index++));  
                    csvexport.setQuantity(rs.getString(index++)); 
                    csvexport.setRegistrationunitCode(rs.getString(index++));  
                    csvexport.setPrice(rs.getString(index++)); 
                    // AMOUNT is read as a double, passed through ABSUtil.round with the caller's
                    // decimals and turned into text by string concatenation, while price, quantity
                    // and percentages keep the text the driver returns for them.
                    csvexport.setAmount(ABSUtil.round(rs.getDouble(index++), decimals) + ""); 
                    csvexport.setDescription(rs.getString(index++)); 
                    csvexport.setTaxpercentage(rs.getString(index++)); 
                    csvexport.setDiscountpercentage(rs.getString(index++)); 
                    result.add(csvexport);
                }
           } catch(Exception e){
                // A failure goes to the handler; result is created after the query runs, so it may
                // still be null if the handler returns normally.
                ExceptionHandlerServer.handle(e);
           } finally{
                try{
                    DbUtils.close(rs, stmt);
                } catch(Exception e1){
                    ExceptionHandlerServer.handle(e1);
                }
           }
           return result;
      }    
           

    /**
     * Maps the three properties that may be filtered on to columns of the same name; any other
     * property throws IllegalArgumentException, so an unexpected filter stops the caller instead
     * of producing SQL with an unknown column.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("CSVEXPORTSESSIONNO")) {
            return "CSVEXPORTSESSIONNO";
        } else if (property.equals("EXPORTED")) {
            return "EXPORTED";
        } else if (property.equals("CSVEXPORTTYPE")) {
            return "CSVEXPORTTYPE";
        }

        // this should never happen
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
        
  // ===================== DELETE EXPORTED CSV BY CUSTOMER ============================   
     
    @Override
    public void deleteExportedCSV(String billtocustomerno, long csvExportSessionNo, byte csvExportType) throws ServerArchipelException{
        // Takes its own transaction from TransactionManager for the session, deletes every row of
        // one bill-to customer, export session and export type, commits, and releases the
        // transaction in finally. The deleted row count is ignored, so deleting nothing is not an
        // error.
        Transaction trans = TransactionManager.getInstance().getTransaction(getSession());
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // Three placeholders bound in the order customer number, session number and export
            // type; the type is bound as a byte, matching the Byte used for CSVEXPORTTYPE criteria
            // elsewhere.
            String sqlStatement = "delete from CSVEXPORT where billtocustomerno = ? and csvexportsessionno = ?  and csvexporttype = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, billtocustomerno);
            stmt.setLong(2, csvExportSessionNo);  
            stmt.setByte(3, csvExportType);               
            stmt.executeUpdate();
            stmt.close();
            // The commit is the last step of the try; if any earlier step throws, the commit is
            // skipped and the handler runs before the transaction is released.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The statement is closed before the transaction is released, and release has its own
            // try so a failure there also goes through the handler instead of escaping.
            DbUtils.close(stmt);
            try {
                TransactionManager.getInstance().releaseTransaction(trans);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }
    
    /**
     * Returns the next value of SEQ_CSVEXPORTSESSION. On a database where that sequence is
     * missing, the first call creates it starting at 1 with step 1 and retries, so that call
     * receives 1 unless another session drew from the new sequence first.
     */
    @Override
    public long getCsvExportSessionNo(Transaction trans) throws Exception {
        // -1 is returned when the sequence had to be created and creation or the retry failed
        // while the handler returned normally.
        long csvExportSessionNo = -1L;
        try {
            // Only SequenceNotFound is caught; every other failure of getSequenceNextVal leaves
            // the method through its throws clause.
            csvExportSessionNo = getSequenceNextVal(trans, "SEQ_CSVEXPORTSESSION");
        } catch (SequenceNotFound ndfex) {
            
            // create sequence and try again
            Connection con  = trans.getConnection();
            PreparedStatement stmt = null;
            try {            
                // Oracle-style DDL run on the caller's transaction connection; on Oracle a DDL
                // statement commits implicitly, so work already pending on that connection is
                // committed here as well.
                String sqlStatement = "create sequence SEQ_CSVEXPORTSESSION " +
                                      "minvalue 1 maxvalue 999999999999999999999999999 " + 
                                      "start with 1 increment by 1 cache 20";         
                stmt =  con.prepareStatement(sqlStatement);
                stmt.execute();
                // Retries on the same transaction now that the sequence exists.
                csvExportSessionNo = getSequenceNextVal(trans, "SEQ_CSVEXPORTSESSION"); 
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);    
            } finally {
                try {
                    // Closing has its own try so a close failure is handled without masking the
                    // value computed above.
                    DbUtils.close(stmt);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        return csvExportSessionNo;
    }  
    
    
// =========================== SELECT CLIENT DELIVERY NOTES APPENDIX CSV DATA ================
    @Override
    public ArrayList getClientDeliveryNotesAppendixCSV(Transaction trans, InvoiceHeader ih, int decimals) 
             throws ServerArchipelException{
            
        // Rebuilds appendix rows from closed client delivery notes for the customer and period of
        // one invoice header. Four SELECTs, one per line kind (wash, weight, label, special
        // charge), are joined with UNION and share one 31-column layout; invoice-level fields come
        // from the header object and line fields from the query. Uses the caller's transaction
        // without committing.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        // CLIENTINVOICEDBASEDON chooses how lines are counted and dated: 0 uses outgoing
        // quantities and the delivery date, any other value uses incoming quantities, joins batch
        // and filters on its batch date. If the setting cannot be read the error is only logged
        // and 0 applies.
        int clientInvoicedBasedOn = 0;
        try {
            clientInvoicedBasedOn = AppServer.getIntSettingValue("CLIENTINVOICEDBASEDON");
        } catch (Exception e) {            
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
            
        try {
            // Wash rows come from delivery note lines joined to product, size, finishing method
            // and the plant's language. The cost center is found through resident room and
            // distribution point when customerclients is 0, through the private person's
            // distribution point when it is 1, and is NULL for any other value because the CASE
            // has no ELSE. The line type is 5 when typeofmerchandise is 3 and 26 otherwise.
            String sqlProductWashLines = "--wash\n" +
                                    "select 1 linetype,\n" +                    
                                    "       (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
                                    "       (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +                        
                                    "       CASE\n" +
                                    "         WHEN crs.customerclients = 0 THEN --residents  \n" +   
                                    "          (select cc.code\n" +
                                    "             from costcenter        cc,\n" +   
                                    "                  clientresident    cr,\n" +
                                    "                  departmentroom    dr,\n" +
                                    "                  distributionpoint dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                    "              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                    "              and dr.departmentroom_id = cr.departmentroom_id\n" +
                                    "              and cr.client_id = cl.client_id)\n" +     
                                    "         WHEN crs.customerclients = 1 THEN --privatepersons\n" +  
                                    "          (select cc.code\n" +
                                    "             from costcenter          cc,\n" +   
                                    "                  clientprivateperson cpr,\n" +
                                    "                  distributionpoint   dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                    "              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                    "              and cpr.client_id = cl.client_id)\n" +         
                                    "       END costcentercode,\n" +
                                    "       CASE\n" +
                                    "         WHEN crs.customerclients = 0 THEN --residents  \n" +   
                                    "          (select cc.description\n" +
                                    "             from costcenter        cc,\n" +   
                                    "                  clientresident    cr,\n" +
                                    "                  departmentroom    dr,\n" +
                                    "                  distributionpoint dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                    "              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                    "              and dr.departmentroom_id = cr.departmentroom_id\n" +
                                    "              and cr.client_id = cl.client_id)\n" +     
                                    "         WHEN crs.customerclients = 1 THEN --privatepersons\n" +  
                                    "          (select cc.description\n" +
                                    "             from costcenter          cc,\n" +   
                                    "                  clientprivateperson cpr,\n" +
                                    "                  distributionpoint   dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                    "              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                    "              and cpr.client_id = cl.client_id)\n" +         
                                    "       END coscenterdescription,\n" +
                                    "       CASE\n" +
                                    "         WHEN pr.typeofmerchandise = 3 THEN\n" +
                                    "          5 --sales\n" +
                                    "         WHEN pr.typeofmerchandise <> 3 THEN\n" +
                                    "          26 --resindetial services wash\n" +
                                    "       END invoicelinetype,\n" +
                                    "       \n" +
                                    "       CASE\n" +
                                    "         WHEN pr.typeofmerchandise = 3 THEN\n" +
                                    "          (select iltd.description\n" +
                                    "             from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
                                    "            where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
                                    "              and iltd.language_id = lang.language_id\n" +
                                    "              and ilt.type = 5) --sales\n" +
                                    "         WHEN pr.typeofmerchandise <> 3 THEN\n" +
                                    "          (select iltd.description\n" +
                                    "             from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
                                    "            where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
                                    "              and iltd.language_id = lang.language_id\n" +
                                    "              and ilt.type = 26) --resindetial services wash\n" +
                                    "       END invoicelinetyepdesc,\n" +
                                    "       (select act.code\n" +
                                    "          from productgroup pg, activity act\n" +
                                    "         where pr.productgroup_id = pg.productgroup_id\n" +
                                    "           and act.activity_id = pg.activity_id) activitycode,\n" +
                                    "       (select ad.description\n" +
                                    "          from productgroup pg, activity act, activity_desc ad\n" +
                                    "         where pr.productgroup_id = pg.productgroup_id\n" +
                                    "           and ad.activity_id = act.activity_id\n" +
                                    "           and ad.language_id = lang.language_id\n" +
                                    "           and act.activity_id = pg.activity_id) activitydesc,\n" +
                                    "       pr.code code,\n" +
                                    "       (select pd.description\n" +
                                    "          from product_desc pd\n" +
                                    "         where pd.product_id = pr.product_id\n" +
                                    "           and pd.language_id = lang.language_id) description,\n" +
                                    "       (select sdesc.description\n" +
                                    "          from sizedefinition_desc sdesc\n" +
                                    "         where sd.sizedefinition_id = sdesc.sizedefinition_id\n" +
                                    "           and sdesc.language_id = lang.language_id) sizedescription,\n" +
                                    "       (select fmdesc.description\n" +
                                    "          from finishingmethod_desc fmdesc\n" +
                                    "         where fmdesc.finishingmethod_id = fm.finishingmethod_id\n" +
                                    "           and fmdesc.language_id = lang.language_id) finishingmethoddesc,\n";
            
            // Quantity is outgoing scanned plus counted when the setting is 0 and incoming scanned
            // plus counted otherwise. Price prefers the price stored on the line and falls back to
            // PACK_PRICE.Wash_Price evaluated at the bound date, which the binding code fills with
            // the invoice end date.
            sqlProductWashLines += ((clientInvoicedBasedOn == 0)
                                       ? "       (cdl.qtyscannedout + cdl.qtycountedout) as quantity,\n"
                                       : " (cdl.qtyscannedin + cdl.qtycountedin) as quantity,\n ") +
                                    "       (select ru.code\n" +
                                    "          from registrationunit ru\n" +
                                    "         where pr.registrationunit_id = ru.registrationunit_id) registrationunitcode,\n" +
                                    "       coalesce(cdl.price,\n" +
                                    "                PACK_PRICE.Wash_Price(cdn.customer_link_id,\n" +
                                    "                                      pr.product_id,\n" +
                                    "                                      sd.sizedefinition_id,\n" +
                                    "                                      fm.finishingmethod_id,\n" +
                                    "                                      ?,\n" +
                                    "                                      1)) as price,\n";
                                    
            // Amount repeats the quantity and price expressions and rounds to 2 decimals in SQL,
            // for example 3 x 1.333 = 3.999 becomes 4.00, before the Java side rounds again. Tax
            // uses taxrate when the group's start date is on or before the delivery date, else
            // oldtaxrate. Discount comes from the linked invoice line, else
            // PACK_PRICE.Wash_Discount. A line qualifies when its invoice line belongs to this
            // header, or when it is uninvoiced and the customer has the product's activity for the
            // same process and invoice business units.
            sqlProductWashLines += ((clientInvoicedBasedOn == 0)
                                           ? "      (round((cdl.qtyscannedout + cdl.qtycountedout) *\n" 
                                           : " (round((cdl.qtyscannedin + cdl.qtycountedin) *\n ") +
                                    "              coalesce(cdl.price,\n" +
                                    "                       PACK_PRICE.Wash_Price(cdn.customer_link_id,\n" +
                                    "                                             pr.product_id,\n" +
                                    "                                             sd.sizedefinition_id,\n" +
                                    "                                             fm.finishingmethod_id,\n" +
                                    "                                             ?,\n" +
                                    "                                             1)),\n" +
                                    "              2)) amount,\n" +
                                    "       \n" +
                                    "       (select CASE\n" +
                                    "                 WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
                                    "                  tg.taxrate\n" +
                                    "                 else\n" +
                                    "                  tg.oldtaxrate\n" +
                                    "               END\n" +
                                    "        \n" +
                                    "          from taxgroup tg\n" +
                                    "         where tg.taxgroup_id in\n" +
                                    "               coalesce((select cdf.taxgroup_id\n" +
                                    "                          from customerproducttaxdef cdf,\n" +
                                    "                               customer              c,\n" +
                                    "                               country               ct\n" +
                                    "                         where tg.taxgroup_id = cdf.taxgroup_id\n" +
                                    "                           and cdf.customer_id = cdn.customer_link_id\n" +
                                    "                           and cdf.product_id = pr.product_id\n" +
                                    "                           and tg.country_id = c.country_id\n" +
                                    "                           and cdf.type = 2 /*wash*/\n" +
                                    "                           and ct.definetax = 'Y'),\n" +
                                    "                        -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
                                    "                        -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
                                    "                        (select tg.taxgroup_id\n" +
                                    "                           from taxgroup tg\n" +
                                    "                          where tg.taxgroup_id in\n" +
                                    "                                (select pdtx.taxgroup_id\n" +
                                    "                                   from producttax pdtx, customer c, country ct\n" +
                                    "                                  where tg.taxgroup_id = pdtx.taxgroup_id\n" +
                                    "                                    and pdtx.product_id = pr.product_id\n" +
                                    "                                    and c.customer_id = cdn.customer_link_id\n" +
                                    "                                    and c.country_id = pdtx.country_id\n" +
                                    "                                    and ct.country_id = c.country_id\n" +
                                    "                                    and ct.definetax = 'Y')))) taxpercentage,\n" +
                                    "       \n" +
                                    "       CASE\n" +
                                    "         WHEN cdl.invoiceline_id is not null THEN\n" +
                                    "          (select il.discountpercentage\n" +
                                    "             from invoiceline il\n" +
                                    "            where il.invoiceline_id = cdl.invoiceline_id)\n" +
                                    "         ELSE\n" +
                                    "          PACK_PRICE.Wash_Discount(cdn.customer_link_id,\n" +
                                    "                                   pr.product_id,\n" +
                                    "                                   sd.sizedefinition_id,\n" +
                                    "                                   fm.finishingmethod_id,\n" +
                                    "                                   ?)\n" +
                                    "       END discountpercentage,\n" +            
                                    "   f_getcustcostspeccode(cdl.product_link_id,\n" +
                                    "                             cdl.sizedefinition_link_id,\n" +
                                    "                             cdl.finishingmethod_id,\n" +
                                    "                             ?,\n" +
                                    "                             NULL,\n" +
                                    "                             cdn.customer_link_id,\n" +
                                    "                             2) costspecificationcode,\n" +
                                    "   f_getcustcostspecdesc(cdl.product_link_id,\n" +
                                    "                             cdl.sizedefinition_link_id,\n" +
                                    "                             cdl.finishingmethod_id,\n" +
                                    "                             ?,\n" +
                                    "                             NULL,\n" +
                                    "                             cdn.customer_link_id,\n" +
                                    "                             2) costspecificationescription , \n " +
                                    "       cl.adminnumber, \n" +
                                    "       cl.clientnumber clientnumber,\n" +
                                    "       cl.name clientname,\n" +
                                    "       (select ccg.categorycode\n" +
                                    "          from clientresident cr, clientcategory ccg\n" +
                                    "         where cr.client_id = cl.client_id\n" +
                                    "           and ccg.clientcategory_id = cr.clientcategory_id\n" +
                                    "        \n" +
                                    "        ) clientcategorycode,\n" +
                                    "       (select civ.code\n" +
                                    "          from clientbillinginfo cbi\n" +
                                    "          left outer join clientinvoicecategory civ\n" +
                                    "            on cbi.clientinvoicecategory_id = civ.clientinvoicecategory_id\n" +
                                    "         where cbi.client_id = cl.client_id\n" +
                                    "        \n" +
                                    "        ) clientinvoicecategorycode,\n" +
                                    "       cl.remark clientremark,\n" +
                                    "       (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
                                    "       cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" + 
                                    "\t\t\t\t(select gpw.price\n" +
                                    "          from generalpricelist gpl, generalwashprice gpw, customer c\n" +
                                    "         where c.customer_id = cdn.customer_link_id\n" +
                                    "           and c.pnnumber = gpl.code\n" +
                                    "           and gpl.generalpricelist_id = gpw.generalpricelist_id\n" +
                                    "           and gpw.product_id = cdl.product_link_id\n" +
                                    "           and gpw.sizedefinition_id = cdl.sizedefinition_link_id\n" +
                                    "           and gpw.finishingmethod_id = cdl.finishingmethod_id\n" +
                                    "           and gpw.pricetype = 1\n" +
                                    "           and gpw.startdate <= cdn.deliverydate\n" +
                                    "           and gpw.startdate =\n" +
                                    "               (select max(gpw1.startdate)\n" +
                                    "                  from generalpricelist gpl1,\n" +
                                    "                       generalwashprice gpw1,\n" +
                                    "                       customer         c1\n" +
                                    "                 where c1.customer_id = cdn.customer_link_id\n" +
                                    "                   and c1.pnnumber = gpl1.code\n" +
                                    "                   and gpl1.generalpricelist_id = gpw1.generalpricelist_id\n" +
                                    "                   and gpw1.product_id = cdl.product_link_id\n" +
                                    "                   and gpw1.sizedefinition_id = cdl.sizedefinition_link_id\n" +
                                    "                   and gpw1.finishingmethod_id = cdl.finishingmethod_id\n" +
                                    "                   and gpw1.pricetype = 1\n" +
                                    "                   and gpw1.startdate <= cdn.deliverydate)) priceinbetweentable,\n" +
                                    "       cl.publicservicenumber publicservicenumber\n" +
                                    "  from clientdeliverynote          cdn,\n" +
                                    "       clientdeliverynoteline      cdl,\n" +
                                    "       customerresidentialsettings crs,\n" +
                                    "       client                      cl,\n" +
                                    "       product                     pr,\n" +
                                    "       sizedefinition              sd,\n" +
                                    "       finishingmethod             fm,\n" +
                                    "       businessunit                bu,\n" +
                                    "       plant                       pl,\n" +
                                    "       languages                   lang\n" +
                                    (clientInvoicedBasedOn == 0 ? "" : ", batch b ") +
                                    " where cdn.closingdate is not NULL\n" +
                                    "   and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n" +
                                    "   and cl.client_id = cdn.client_link_id\n" +
                                    "   and cdl.product_link_id = pr.product_id\n" +
                                    "   and cdl.sizedefinition_link_id = sd.sizedefinition_id\n" +
                                    "   and cdl.finishingmethod_id = fm.finishingmethod_id\n" +
                                    "   and bu.plant_id = pl.plant_id\n" +
                                    "   and pl.language_id = lang.language_id\n" +
                                    "   and cdn.customer_link_id = crs.customer_id\n" +
                                    "   and bu.businessunit_id = ?\n" +
                                    "   and cdn.customer_link_id = ?\n" +
                                     (clientInvoicedBasedOn == 0 ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" :
                                                                  "  and b.batch_id = cdn.batch_id " +
                                                                  "  and b.batchdate >= ?\n  and b.batchdate <= ?\n") +
                                    "  and cdl.invoicebusinessunit_id = ? \n" +
                                    "  and (((cdl.invoiceline_id is not null)\n" +
                                    "  and ((select ih.invoiceheader_id\n" +
                                    "          from invoiceheader ih, invoiceline il\n" +
                                    "        where il.invoiceheader_id = ih.invoiceheader_id\n" +
                                    "           and cdl.invoiceline_id = il.invoiceline_id) = ?)) or\n" +
                                    "    ((cdl.invoiceline_id is null)\n" +
                                    "\t\t\t\tand exists(select 1\n" +
                                    "         from customeractivities ca\n" +
                                    "        where ca.customer_id = cdn.customer_link_id\n" +
                                    "            and ca.activity_id =\n" +
                                    "             (select pg.activity_id \n" +
                                    "                 from product p, productgroup pg\n" +
                                    "                where p.productgroup_id = pg.productgroup_id\n" +
                                    "                  and cdl.product_link_id = p.product_id)\n" +
                                    "          and ca.processbusinessunit_id = cdn.processbusinessunit_id\n" +
                                    "          and ca.invoicebusinessunit_id = cdl.invoicebusinessunit_id)))\n";
                                    
            
             // Weight rows take one row per closed delivery note with non-zero gross weight,
             // without its lines. Quantity is gross minus tare weight, the unit is the plant's
             // "weightunit" system setting, and price is the note's weight price or
             // PACK_PRICE.Weight_Price for its weighing category, with amount rounded to 2
             // decimals. Invoiced notes must belong to this header; uninvoiced ones need a
             // customer activity matching the weighing category's activity and the note's business
             // units.
             String sqlWeightLines = "--weight lines\n" +
                                    "select 2 linetype,\n" +
                                    "       (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
                                    "       (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +
                                    "       CASE\n" +
                                    "         WHEN crs.customerclients = 0 THEN --residents  \n" +
                                    "          (select cc.code\n" +
                                    "             from costcenter        cc,\n" +
                                    "                  clientresident    cr,\n" +
                                    "                  departmentroom    dr,\n" +
                                    "                  distributionpoint dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +
                                    "              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                    "              and dr.departmentroom_id = cr.departmentroom_id\n" +
                                    "              and cr.client_id = cl.client_id)\n" +
                                    "         WHEN crs.customerclients = 1 THEN --privatepersons\n" +
                                    "          (select cc.code\n" +
                                    "             from costcenter          cc,\n" +
                                    "                  clientprivateperson cpr,\n" +
                                    "                  distributionpoint   dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +
                                    "              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                    "              and cpr.client_id = cl.client_id)\n" +
                                    "       END costcentercode,\n" +
                                    "       CASE\n" +
                                    "         WHEN crs.customerclients = 0 THEN --residents  \n" +
                                    "          (select cc.description\n" +
                                    "             from costcenter        cc,\n" +
                                    "                  clientresident    cr,\n" +
                                    "                  departmentroom    dr,\n" +
                                    "                  distributionpoint dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +
                                    "              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                    "              and dr.departmentroom_id = cr.departmentroom_id\n" +
                                    "              and cr.client_id = cl.client_id)\n" +
                                    "         WHEN crs.customerclients = 1 THEN --privatepersons\n" +
                                    "          (select cc.description\n" +
                                    "             from costcenter          cc,\n" +
                                    "                  clientprivateperson cpr,\n" +
                                    "                  distributionpoint   dp\n" +
                                    "            where cc.costcenter_id = dp.costcenter_id\n" +
                                    "              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                    "              and cpr.client_id = cl.client_id)\n" +
                                    "       END coscenterdescription,\n" +
                                    "       4 invoicelinetype,\n" +
                                    "       (select iltd.description\n" +
                                    "          from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
                                    "         where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
                                    "           and iltd.language_id = lang.language_id\n" +
                                    "           and ilt.type = 3) --soil weight\n" +
                                    "       invoicelinetyepdesc,\n" +
                                    "       (select act.code\n" +
                                    "          from weighingcategory we, activity act\n" +
                                    "         where we.activity_id = act.activity_id\n" +
                                    "           and cdn.weighingcategory_link_id = we.weighingcategory_id) activitycode,\n" +
                                    "       (select actd.description\n" +
                                    "          from weighingcategory we, activity act, activity_desc actd\n" +
                                    "         where actd.activity_id = act.activity_id\n" +
                                    "           and actd.language_id = lang.language_id\n" +
                                    "           and we.activity_id = act.activity_id\n" +
                                    "           and cdn.weighingcategory_link_id = we.weighingcategory_id) activitydesc,\n" +
                                    "       (select we.code\n" +
                                    "          from weighingcategory we\n" +
                                    "         where we.weighingcategory_id = cdn.weighingcategory_link_id) code,\n" +
                                    "       (select wd.description\n" +
                                    "          from weighingcategory we, weighingcategory_desc wd\n" +
                                    "         where we.weighingcategory_id = cdn.weighingcategory_link_id\n" +
                                    "           and wd.weighingcategory_id = we.weighingcategory_id\n" +
                                    "           and wd.language_id = lang.language_id) description,\n" +
                                    "       NULL sizedescription,\n" +
                                    "       NULL finishingmethoddesc,\n" +
                                    "       (cdn.grossweight - cdn.tareweight) as quantity,\n" +
                                    "       (select ss.value\n" +
                                    "          from systemsetting ss\n" +
                                    "         where ss.plant_id = bu.plant_id\n" +
                                    "           and upper(ss.name) = upper('weightunit')) registrationunitcode,\n" +
                                    "       coalesce(cdn.weightprice,\n" +
                                    "                PACK_PRICE.Weight_Price(cdn.customer_link_id,\n" +
                                    "                                        cdn.weighingcategory_link_id,\n" +
                                    "                                        'Y', --soil\n" +
                                    "                                        ?)) as price,\n" +
                                    "       (round((cdn.grossweight - cdn.tareweight) *\n" +
                                    "              coalesce(cdn.weightprice,\n" +
                                    "                       PACK_PRICE.Weight_Price(cdn.customer_link_id,\n" +
                                    "                                               cdn.weighingcategory_link_id,\n" +
                                    "                                               'Y', --soil\n" +
                                    "                                               ?)),\n" +
                                    "              2)) amount,\n" +
                                    "       \n" +
                                    "       (select CASE\n" +
                                    "                 WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
                                    "                  tg.taxrate\n" +
                                    "                 else\n" +
                                    "                  tg.oldtaxrate\n" +
                                    "               END\n" +
                                    "        \n" +
                                    "          from taxgroup tg\n" +
                                    "         where tg.taxgroup_id in\n" +
                                    "              -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
                                    "              -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
                                    "               (select tg.taxgroup_id\n" +
                                    "                  from taxgroup tg\n" +
                                    "                 where tg.taxgroup_id in\n" +
                                    "                       (select wcx.taxgroup_id\n" +
                                    "                          from weighingcategorytax wcx, customer c, country ct\n" +
                                    "                         where tg.taxgroup_id = wcx.taxgroup_id\n" +
                                    "                           and wcx.weighingcategory_id =\n" +
                                    "                               cdn.weighingcategory_link_id\n" +
                                    "                           and c.customer_id = cdn.customer_link_id\n" +
                                    "                           and c.country_id = wcx.country_id\n" +
                                    "                           and ct.country_id = c.country_id\n" +
                                    "                           and ct.definetax = 'Y'))) taxpercentage,\n" +
                                    "       \n" +
                                    "   /*    CASE\n" +
                                    "         WHEN cdl.invoiceline_id <> null THEN\n" +
                                    "          (select il.discountpercentage\n" +
                                    "             from invoiceline il\n" +
                                    "            where il.invoiceline_id = cdl.invoiceline_id)\n" +
                                    "         ELSE */ \n" +
                                    "          PACK_PRICE.Weight_Price(cdn.customer_link_id,\n" +
                                    "                                  cdn.weighingcategory_link_id,\n" +
                                    "                                  'Y', --soil\n" +
                                    "                                  ?)\n" +
                                    "       /*END */ discountpercentage,\n" +
                                    "      f_getcustcostspeccode(null,\n" +
                                    "                             null,\n" +
                                    "                             null,\n" +
                                    "                             ?,\n" +
                                    "                             cdn.weighingcategory_link_id,\n" +
                                    "                             cdn.customer_link_id,\n" +
                                    "                             3) costspecificationcode,\n" +
                                    "       f_getcustcostspecdesc(null,\n" +
                                    "                             null,\n" +
                                    "                             null,\n" +
                                    "                             ?,\n" +
                                    "                             cdn.weighingcategory_link_id,\n" +
                                    "                             cdn.customer_link_id,\n" +
                                    "                             3) costspecificationescription, \n" +
                                    "       cl.adminnumber, \n" +
                                    "       cl.clientnumber clientnumber,\n" +
                                    "       cl.name clientname,\n" +
                                    "       (select ccg.categorycode\n" +
                                    "          from clientresident cr, clientcategory ccg\n" +
                                    "         where cr.client_id = cl.client_id\n" +
                                    "           and ccg.clientcategory_id = cr.clientcategory_id\n" +
                                    "        \n" +
                                    "        ) clientcategorycode,\n" +
                                    "       (select civ.code\n" +
                                    "          from clientbillinginfo cbi\n" +
                                    "          left outer join clientinvoicecategory civ\n" +
                                    "            on cbi.clientinvoicecategory_id = civ.clientinvoicecategory_id\n" +
                                    "         where cbi.client_id = cl.client_id\n" +
                                    "        \n" +
                                    "        ) clientinvoicecategorycode,\n" +
                                    "       cl.remark clientremark,\n" +
                                    "       (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
                                    "       cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" +
                                    "       NULL priceinbetweentable,\n" +
                                    "       cl.publicservicenumber publicservicenumber\n" +
                                    "\n" +
                                    "  from clientdeliverynote          cdn,\n" +
                                    "   --  clientdeliverynoteline      cdl,\n" +
                                    "       customerresidentialsettings crs,\n" +
                                    "       client                      cl,\n" +
                                    "       businessunit                bu,\n" +
                                    "       plant                       pl,\n" +
                                    "       languages                   lang\n" +
                                    (clientInvoicedBasedOn == 0 ? "" : ", batch b ") +             
                                    " where cdn.closingdate is not NULL\n" +
                                    " --and cdl.clientdeliverinote_id = cdn.clientdeliverynote_id\n" +
                                    "   and cl.client_id = cdn.client_link_id\n" +
                                    "   and bu.plant_id = pl.plant_id\n" +
                                    "   and pl.language_id = lang.language_id\n" +
                                    "   and cdn.grossweight <> 0\n" +
                                    "   and cdn.customer_link_id = crs.customer_id\n" +
                                    "   and bu.businessunit_id = ?\n" +
                                    "   and cdn.customer_link_id = ?\n" +
                                     (clientInvoicedBasedOn == 0 ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" :
                                                                  "  and b.batch_id = cdn.batch_id " +
                                                                  "  and b.batchdate >= ?\n  and b.batchdate <= ?\n") +                                                  
                                    "  and cdn.invoicebusinessunit_id = ?\n" +
                                    " \t   and (((cdn.invoiceline_id is not null) and\n" +
                                    " \t       ((select ih.invoiceheader_id\n" +
                                    " \t             from invoiceheader ih, invoiceline il\n" +
                                    " \t            where il.invoiceheader_id = ih.invoiceheader_id\n" +
                                    " \t              and cdn.invoiceline_id = il.invoiceline_id) = ?)) or\n" +
                                    " \t       ((cdn.invoiceline_id is null) and exists\n" +
                                    "\t        (select 1\n" +
                                    " \t            from customeractivities ca\n" +
                                    " \t           where ca.customer_id = cdn.customer_link_id\n" +
                                    " \t             and ca.activity_id =\n" +
                                    " \t                 (select w.activity_id\n" +
                                    " \t                    from weighingcategory w\n" +
                                    " \t                   where cdn.weighingcategory_link_id = w.weighingcategory_id)\n" +
                                    " \t             and ca.processbusinessunit_id = cdn.processbusinessunit_id\n" +
                                    " \t             and ca.invoicebusinessunit_id = cdn.invoicebusinessunit_id)))\n"; 
                                                                                                            
            // Label rows come from print-queue items of the note. Quantity sums all items of that
            // note, label layout and chargeable flag, and amount is that sum times the item price,
            // rounded to 2 decimals; SELECT DISTINCT collapses the identical rows each item would
            // otherwise repeat. Activity, size, unit and cost specification are NULL and discount
            // is 0. Only items already linked to an invoice line of this header are included.
            String sqlLabelLines = "--label lines\n" +
                                                    "select distinct 3 linetype,\n" +
                                                    "                (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
                                                    "                (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +
                                                    "                CASE\n" +
                                                    "                  WHEN crs.customerclients = 0 THEN --residents  \n" +
                                                    "                   (select cc.code\n" +
                                                    "                      from costcenter        cc,\n" +
                                                    "                           clientresident    cr,\n" +
                                                    "                           departmentroom    dr,\n" +
                                                    "                           distributionpoint dp\n" +
                                                    "                     where cc.costcenter_id = dp.costcenter_id\n" +
                                                    "                       and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                                    "                       and dr.departmentroom_id = cr.departmentroom_id\n" +
                                                    "                       and cr.client_id = cl.client_id)\n" +
                                                    "                  WHEN crs.customerclients = 1 THEN --privatepersons\n" +
                                                    "                   (select cc.code\n" +
                                                    "                      from costcenter          cc,\n" +
                                                    "                           clientprivateperson cpr,\n" +
                                                    "                           distributionpoint   dp\n" +
                                                    "                     where cc.costcenter_id = dp.costcenter_id\n" +
                                                    "                       and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                                    "                       and cpr.client_id = cl.client_id)\n" +
                                                    "                END costcentercode,\n" +
                                                    "                CASE\n" +
                                                    "                  WHEN crs.customerclients = 0 THEN --residents  \n" +
                                                    "                   (select cc.description\n" +
                                                    "                      from costcenter        cc,\n" +
                                                    "                           clientresident    cr,\n" +
                                                    "                           departmentroom    dr,\n" +
                                                    "                           distributionpoint dp\n" +
                                                    "                     where cc.costcenter_id = dp.costcenter_id\n" +
                                                    "                       and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                                    "                       and dr.departmentroom_id = cr.departmentroom_id\n" +
                                                    "                       and cr.client_id = cl.client_id)\n" +
                                                    "                  WHEN crs.customerclients = 1 THEN --privatepersons\n" +
                                                    "                   (select cc.description\n" +
                                                    "                      from costcenter          cc,\n" +
                                                    "                           clientprivateperson cpr,\n" +
                                                    "                           distributionpoint   dp\n" +
                                                    "                     where cc.costcenter_id = dp.costcenter_id\n" +
                                                    "                       and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                                    "                       and cpr.client_id = cl.client_id)\n" +
                                                    "                END costcentercode,\n" +
                                                    "                27 invoicelinetype,\n" +
                                                    "                (select iltd.description\n" +
                                                    "                   from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
                                                    "                  where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
                                                    "                    and iltd.language_id = lang.language_id\n" +
                                                    "                    and ilt.type = 27) --residential labels\n" +
                                                    "                invoicelinetyepdesc,\n" +
                                                    "                NULL activitycode,\n" +
                                                    "                NULL activitydesc,\n" +
                                                    "                lbl.code code,\n" +
                                                    "                lbl.description description,\n" +
                                                    "                NULL sizedescription,\n" +
                                                    "                NULL finishingmethoddesc,\n" +
                                                    "                (select sum(a.quantity)\n" +
                                                    "                   from printqueueresidentialitem a\n" +
                                                    "                  where a.clientdeliverynote_id = cdn.clientdeliverynote_id\n" +
                                                    "\t\t\t\t\t\t\t\t\t and a.chargeable = pqri.chargeable\t                    and a.labellayout_id = lbl.labellayout_id) quantity,\n" +
                                                    "                NULL registrationunitcode,\n" +
                                                    "                pqri.price price,\n" +
                                                    "                (round((select sum(a.quantity)\n" +
                                                    "                          from printqueueresidentialitem a\n" +
                                                    "                         where a.clientdeliverynote_id =\n" +
                                                    "                               cdn.clientdeliverynote_id\n" +
                                                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tand a.chargeable = pqri.chargeable\t                           and a.labellayout_id = lbl.labellayout_id) *\n" +
                                                    "                       pqri.price,\n" +
                                                    "                       2)) amount,\n" +
                                                    "                (select CASE\n" +
                                                    "                          WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
                                                    "                           tg.taxrate\n" +
                                                    "                          else\n" +
                                                    "                           tg.oldtaxrate\n" +
                                                    "                        END\n" +
                                                    "                 \n" +
                                                    "                   from taxgroup tg\n" +
                                                    "                  where tg.taxgroup_id in\n" +
                                                    "                       -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
                                                    "                       -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
                                                    "                        (select tg.taxgroup_id\n" +
                                                    "                           from taxgroup tg\n" +
                                                    "                          where tg.taxgroup_id in\n" +
                                                    "                                (select iltx.taxgroup_id\n" +
                                                    "                                   from invoicelinetypetax iltx,\n" +
                                                    "                                        customer           c,\n" +
                                                    "                                        country            ct,\n" +
                                                    "                                        invoicelinetype    ilt\n" +
                                                    "                                  where tg.taxgroup_id = iltx.taxgroup_id\n" +
                                                    "                                    and c.customer_id = cdn.customer_link_id\n" +
                                                    "                                    and c.country_id = iltx.country_id\n" +
                                                    "                                    and ct.country_id = c.country_id\n" +
                                                    "                                    and iltx.invoicelinetype_id =\n" +
                                                    "                                        ilt.invoicelinetype_id\n" +
                                                    "                                    and ilt.type = 27 --residential labels\n" +
                                                    "                                    and ct.definetax = 'Y'))) taxpercentage,\n" +
                                                    "                \n" +
                                                    "                0    discountpercentage,\n" +
                                                    "                NULL costspecificationcode, \n" +
                                                    "                 NULL costspecificationdescription,\n" +
                                                    "                \n" +
                                                    "                cl.adminnumber, \n" +
                                                    "                cl.clientnumber clientnumber,\n" +
                                                    "                cl.name clientname,\n" +
                                                    "                (select ccg.categorycode\n" +
                                                    "                   from clientresident cr, clientcategory ccg\n" +
                                                    "                  where cr.client_id = cl.client_id\n" +
                                                    "                    and ccg.clientcategory_id = cr.clientcategory_id) clientcategorycode,\n" +
                                                    "                (select civ.code\n" +
                                                    "                   from clientbillinginfo cbi\n" +
                                                    "                   left outer join clientinvoicecategory civ\n" +
                                                    "                     on cbi.clientinvoicecategory_id =\n" +
                                                    "                        civ.clientinvoicecategory_id\n" +
                                                    "                  where cbi.client_id = cl.client_id) clientinvoicecategorycode,\n" +
                                                    "                cl.remark clientremark,\n" +
                                                    "                (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
                                                    "                cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" +
                                                    "                NULL priceinbetweentable,\n" +
                                                    "                cl.publicservicenumber publicservicenumber\n" +
                                                    "\n" +
                                                    "  from clientdeliverynote          cdn,\n" +
                                                    "       customerresidentialsettings crs,\n" +
                                                    "       client                      cl,\n" +
                                                    "       businessunit                bu,\n" +
                                                    "       plant                       pl,\n" +
                                                    "       languages                   lang,\n" +
                                                    "       printqueueresidentialitem   pqri,\n" +
                                                    "       labellayout                 lbl\n" +
                                                    (clientInvoicedBasedOn == 0 ? "" : ", batch b ") +            
                                                    " where cdn.closingdate is not NULL\n" +
                                                    "   and cl.client_id = cdn.client_link_id\n" +
                                                    "   and bu.plant_id = pl.plant_id\n" +
                                                    "   and pl.language_id = lang.language_id\n" +
                                                    "   and pqri.clientdeliverynote_id = cdn.clientdeliverynote_id\n" +
                                                    "   and pqri.labellayout_id = lbl.labellayout_id\n" +
                                                    "   and cdn.customer_link_id = crs.customer_id\n" +
                                                    "   and bu.businessunit_id = ?\n" +
                                                    "   and cdn.customer_link_id = ?\n" +
                                                     (clientInvoicedBasedOn == 0 ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" :
                                                                                  "  and b.batch_id = cdn.batch_id " +
                                                                                  "  and b.batchdate >= ?\n  and b.batchdate <= ?\n") +                                                       
                                                    "\t and pqri.invoiceline_id is not null\n" +
                                                    "  and ((select ih.invoiceheader_id\n" +
                                                    "        from invoiceheader ih, invoiceline il\n" +
                                                    "       where il.invoiceheader_id = ih.invoiceheader_id\n" +
                                                    "         and pqri.invoiceline_id = il.invoiceline_id) = ?)\n";

            // Special charge rows give one row per charge recorded on the note, using that
            // record's quantity and price; amount is price x quantity rounded to 2 decimals, so
            // 2.5 x 3 gives 7.50. Tax comes from the charge's tax group for the customer's
            // country, discount is 0, and only charges already linked to an invoice line of this
            // header are included.
            String sqlSpecialChargesLines = "--special charges lines\n" +
                                        "select 4 linetype,\n" +
                                        "       (select b.year from batch b where b.batch_id = cdn.batch_id) year,\n" +
                                        "       (select b.week from batch b where b.batch_id = cdn.batch_id) week,\n" +    
                                        "       CASE\n" +
                                        "         WHEN crs.customerclients = 0 THEN --residents  \n" +   
                                        "          (select cc.code\n" +
                                        "             from costcenter        cc,\n" +   
                                        "                  clientresident    cr,\n" +
                                        "                  departmentroom    dr,\n" +
                                        "                  distributionpoint dp\n" +
                                        "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                        "              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                        "              and dr.departmentroom_id = cr.departmentroom_id\n" +
                                        "              and cr.client_id = cl.client_id)\n" +     
                                        "         WHEN crs.customerclients = 1 THEN --privatepersons\n" +  
                                        "          (select cc.code\n" +
                                        "             from costcenter          cc,\n" +   
                                        "                  clientprivateperson cpr,\n" +
                                        "                  distributionpoint   dp\n" +
                                        "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                        "              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                        "              and cpr.client_id = cl.client_id)\n" +         
                                        "       END costcentercode,\n" +
                                        "       CASE\n" +
                                        "         WHEN crs.customerclients = 0 THEN --residents  \n" +   
                                        "          (select cc.description\n" +
                                        "             from costcenter        cc,\n" +   
                                        "                  clientresident    cr,\n" +
                                        "                  departmentroom    dr,\n" +
                                        "                  distributionpoint dp\n" +
                                        "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                        "              and dp.distributionpoint_id = dr.distributionpoint_id\n" +
                                        "              and dr.departmentroom_id = cr.departmentroom_id\n" +
                                        "              and cr.client_id = cl.client_id)\n" +     
                                        "         WHEN crs.customerclients = 1 THEN --privatepersons\n" +  
                                        "          (select cc.description\n" +
                                        "             from costcenter          cc,\n" +   
                                        "                  clientprivateperson cpr,\n" +
                                        "                  distributionpoint   dp\n" +
                                        "            where cc.costcenter_id = dp.costcenter_id\n" +    
                                        "              and dp.distributionpoint_id = cpr.distributionpoint_id\n" +
                                        "              and cpr.client_id = cl.client_id)\n" +         
                                        "       END costcentercode,\n" +
                                        "       16 invoicelinetype,\n" +
                                        "       (select iltd.description\n" +
                                        "          from invoicelinetype ilt, invoicelinetype_desc iltd\n" +
                                        "         where ilt.invoicelinetype_id = iltd.invoicelinetype_id\n" +
                                        "           and iltd.language_id = lang.language_id\n" +
                                        "           and ilt.type = 16) --special charge\n" +
                                        "       invoicelinetyepdesc,\n" +
                                        "       NULL activitycode,\n" +      
                                        "       NULL activitydesc,\n" +                                           
                                        "       sc.code code,\n" +        
                                        "       (select scd.description\n" +
                                        "          from specialcharge_desc scd\n" +
                                        "         where scd.language_id = lang.language_id\n" +
                                        "           and scd.specialcharge_id = sc.specialcharge_id) description,\n" +                                                                   
                                        "       NULL sizedescription,\n" +
                                        "       NULL finishingmethoddesc,\n" +
                                        "       cdns.quantity quantity,\n" +
                                        "       NULL registrationunitcode,\n" +
                                        "       cdns.price as price,\n" +
                                        "       (round(cdns.price * cdns.quantity, 2)) amount,\n" +
                                        "       (select CASE\n" +
                                        "                 WHEN tg.startdatetaxrate <= cdn.deliverydate then\n" +
                                        "                  tg.taxrate\n" +
                                        "                 else\n" +
                                        "                  tg.oldtaxrate\n" +
                                        "               END\n" +
                                        "        \n" +
                                        "          from taxgroup tg\n" +
                                        "         where tg.taxgroup_id in\n" +
                                        "              -- Tax percentage is different in the US and EU. In the EU there is only 1 country that is marked for taxes and this country is taken.\n" +
                                        "              -- In the US each country has separate tax groups. In this case it concerns the EU tax defintion.\n" +
                                        "               (select tg.taxgroup_id\n" +
                                        "                  from taxgroup tg\n" +
                                        "                 where tg.taxgroup_id in\n" +
                                        "                       (select sctx.taxgroup_id\n" +
                                        "                          from specialchargetax sctx,\n" +
                                        "                               customer           c,\n" +
                                        "                               country            ct,\n" +
                                        "                               invoicelinetype    ilt\n" +
                                        "                         where tg.taxgroup_id = sctx.taxgroup_id\n" +
                                        "                           and c.customer_id = cdn.customer_link_id\n" +
                                        "                           and c.country_id = sctx.country_id\n" +
                                        "                           and ct.country_id = c.country_id\n" +
                                        "                           and sctx.specialcharge_id = cdns.specialcharge_id\n" +
                                        "                           and ct.definetax = 'Y'))) taxpercentage,\n" +
                                        "       \n" +        
                                        "       0 discountpercentage,\n" +
                                        "       NULL costspecificationcode, \n" +
                                        "        NULL costspecificationdescription,\n" +                            
                                        "       \n" +
                                        "       cl.adminnumber, \n" +
                                        "       cl.clientnumber clientnumber,\n" +
                                        "       cl.name clientname,\n" +
                                        "       (select ccg.categorycode\n" +
                                        "          from clientresident cr, clientcategory ccg\n" +
                                        "         where cr.client_id = cl.client_id\n" +
                                        "           and ccg.clientcategory_id = cr.clientcategory_id) clientcategorycode,\n" +
                                        "       (select civ.code\n" +
                                        "          from clientbillinginfo cbi\n" +
                                        "          left outer join clientinvoicecategory civ\n" +
                                        "            on cbi.clientinvoicecategory_id = civ.clientinvoicecategory_id\n" +
                                        "         where cbi.client_id = cl.client_id) clientinvoicecategorycode,\n" +
                                        "       cl.remark clientremark,\n" +
                                        "       (select fg.code from flag fg where cl.flag_id = fg.flag_id) clientsignal,\n" +
                                        "       cdn.clientdeliverynotenumber clientdeliverynotenumber,\n" + 
                                        "       NULL priceinbetweentable,\n" +    
                                        "       cl.publicservicenumber publicservicenumber\n" +
                                        "\n" +                                                                    
                                        "\n" +
                                        "  from clientdeliverynote           cdn,\n" +
                                        "       clientdeliverynotespeccharge cdns,\n" +
                                        "       customerresidentialsettings  crs,\n" +
                                        "       client                       cl,\n" +
                                        "       businessunit                 bu,\n" +
                                        "       plant                        pl,\n" +
                                        "       languages                    lang,\n" +
                                        "       specialcharge                sc\n" +                                                   
                                        (clientInvoicedBasedOn == 0 ? "" : ", batch b ") +            
                                        "    where cdn.closingdate is not NULL\n" +
                                        "   and cdn.clientdeliverynote_id = cdns.clientdeliverinote_id\n" +
                                        "   and cdns.specialcharge_id = sc.specialcharge_id\n" +
                                        "   and cl.client_id = cdn.client_link_id\n" +
                                        "   and bu.plant_id = pl.plant_id\n" +
                                        "   and pl.language_id = lang.language_id\n" +
                                        "   and cdn.customer_link_id = crs.customer_id\n" +
                                        "   and bu.businessunit_id = ?\n" +
                                        "   and cdn.customer_link_id = ?\n" +                                                   
                                        (clientInvoicedBasedOn == 0 ? "  and cdn.deliverydate >= ?\n  and cdn.deliverydate <= ?\n" :
                                                                  "  and b.batch_id = cdn.batch_id " +
                                                                  "  and b.batchdate >= ?\n  and b.batchdate <= ?\n") +                                            
                                        "  and cdns.invoiceline_id is not null\n" +
                                        "  and ((select ih.invoiceheader_id\n" +
                                        "          from invoiceheader ih, invoiceline il\n" +
                                        "         where ih.invoiceheader_id = il.invoiceheader_id\n" +
                                        "           and cdns.invoiceline_id = il.invoiceline_id) = ?)\n";
            
            // UNION needs the four SELECTs to have the same number and order of columns, 31
            // starting with the linetype literal, and it drops rows that are identical across or
            // within them; the reader below relies on that shared order, not on the aliases.
            String sqlStatement = sqlProductWashLines + " UNION " + sqlWeightLines + " UNION " + sqlLabelLines + " UNION " + sqlSpecialChargesLines;
            // The statement text depends on the setting read above, so it is prepared per call;
            // the setting also changes which date column the period placeholders filter.
            stmt = con.prepareStatement(sqlStatement);
            // The header is reloaded first so its dates, customer, debtor and business units are
            // current; every bind below and the invoice-level fields of each row are read from it.
            pdInvoiceHeader.loadInfo(trans, ih);
            
            // Placeholders are numbered across the whole UNION: wash uses 1 to 11, weight 12 to
            // 22, label 23 to 27 and special charges 28 to 32, so any placeholder added to one
            // sub-query shifts every bind after it.
            int idx = 1;
            // wash lines: price, amount, discount and cost specification dates
            stmt.setDate(idx++, ih.getEndDate());
            // The five end-date binds feed, in order, Wash_Price in price, Wash_Price in amount,
            // Wash_Discount, f_getcustcostspeccode and f_getcustcostspecdesc, so prices, discounts
            // and cost specifications are all taken as of the invoice end date.
            stmt.setDate(idx++, ih.getEndDate()); 
            stmt.setDate(idx++, ih.getEndDate());
            stmt.setDate(idx++, ih.getEndDate());
            stmt.setDate(idx++, ih.getEndDate());

            // wash lines: business unit, customer, period, invoice business unit, invoice header
            stmt.setLong(idx++,  getSession().getCurrentBusinessUnit().getID());
            // The header's customer filters cdn.customer_link_id; the business unit bound just
            // before comes from the session and is joined only to plant and language, so it
            // selects the description language rather than limiting the notes.
            stmt.setLong(idx++, ih.getCustomer().getID());
            // With setting 0 these bound the delivery date, otherwise the batch date, both ends
            // inclusive; the start and end come from the reloaded header.
            stmt.setDate(idx++, ih.getStartDate());
            stmt.setDate(idx++, ih.getEndDate());     
            // The header's invoice business unit is compared with the line's invoice business unit
            // for wash rows.
            stmt.setLong(idx++, ih.getInvoiceBusinessUnit().getID());
            // The header ID is compared with the header of the line's invoice line, in the branch
            // for lines already invoiced.
            stmt.setLong(idx++, ih.getID());
            
            // weight lines: price, amount, discount and cost specification dates
            stmt.setDate(idx++, ih.getEndDate());
            // For weight rows the five end-date binds feed Weight_Price in price, Weight_Price in
            // amount, the Weight_Price call in the discount column and the two cost-specification
            // functions.
            stmt.setDate(idx++, ih.getEndDate());         
            stmt.setDate(idx++, ih.getEndDate());
            stmt.setDate(idx++, ih.getEndDate());
            stmt.setDate(idx++, ih.getEndDate());
            
            // weight lines: business unit, customer, period, invoice business unit, invoice header
            stmt.setLong(idx++,  getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, ih.getCustomer().getID());
            stmt.setDate(idx++, ih.getStartDate());
            stmt.setDate(idx++, ih.getEndDate());                 
            // Weight rows compare the invoice business unit with the note's own column,
            // cdn.invoicebusinessunit_id, since they are not joined to delivery note lines.
            stmt.setLong(idx++, ih.getInvoiceBusinessUnit().getID());
            stmt.setLong(idx++, ih.getID()); 
 
            // label lines: business unit, customer, period, invoice header
            stmt.setLong(idx++,  getSession().getCurrentBusinessUnit().getID());
            // Label and special charge parts take only five values each: no date-dependent
            // functions and no invoice business unit filter, and they accept only items already
            // linked to this header.
            stmt.setLong(idx++, ih.getCustomer().getID());
            stmt.setDate(idx++, ih.getStartDate());
            stmt.setDate(idx++, ih.getEndDate());                  
            stmt.setLong(idx++, ih.getID());    

            // special charge lines: business unit, customer, period, invoice header
            stmt.setLong(idx++,  getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(idx++, ih.getCustomer().getID());
            stmt.setDate(idx++, ih.getStartDate());
            stmt.setDate(idx++, ih.getEndDate());                  
            stmt.setLong(idx++, ih.getID());    
            
            rs = stmt.executeQuery();
            result = new ArrayList(rs.getFetchSize());
            while(rs.next()){
                // Column 1 is the linetype literal that keeps otherwise identical rows of
                // different parts apart under UNION, so reading starts at column 2; the getter
                // order follows the SELECT order, in which description comes right after code.
                int index = 2;
                CSVExport csvexport = new CSVExport();                  
                // Invoice-level fields come from the header object, not from the query, so every
                // row of this result carries the same invoice number, invoice business unit,
                // debtor number and delivery customer.
                csvexport.setInvoiceHeader(ih);            
                csvexport.setInvoiceNo(String.valueOf(ih.getInvoiceNumber()));
                csvexport.setBusinessUnit(ih.getInvoiceBusinessUnit());
                csvexport.setBillToCustomerNo(String.valueOf(ih.getDebtor().getNumber()));
                csvexport.setDelToCustomerNo(String.valueOf(ih.getCustomer().getNumber()));
                csvexport.setDelToCustomerName(ih.getCustomer().getName());
 
                csvexport.setYear(rs.getString(index++)); 
                csvexport.setWeek(rs.getString(index++));
                csvexport.setCostcenterCode(rs.getString(index++)); 
                csvexport.setCostcenterName(rs.getString(index++));                               
                // The line type code receives the numeric constant chosen in the query (5, 26, 4,
                // 27 or 16) as text.
                csvexport.setInvoiceLineTypeCode(rs.getString(index++)); 
                csvexport.setInvoiceLineTypeDesc(rs.getString(index++));                                                 
                csvexport.setActivityCode(rs.getString(index++)); 
                csvexport.setActivityDesc(rs.getString(index++));    
                csvexport.setCode(rs.getString(index++));    
                csvexport.setDescription(rs.getString(index++));  
                csvexport.setSizeDescription(rs.getString(index++));    
                csvexport.setFinishingmethodDescription(rs.getString(index++)); 
                csvexport.setQuantity(rs.getString(index++));                                                                        
                csvexport.setRegistrationunitCode(rs.getString(index++));
                csvexport.setPrice(rs.getString(index++)); 
                // The amount already rounded to 2 decimals in SQL is read as a double and passed
                // through ABSUtil.round with the caller's decimals before being turned into text;
                // price and quantity stay as driver text.
                csvexport.setAmount(ABSUtil.round(rs.getDouble(index++), decimals) + "");
                csvexport.setTaxpercentage(rs.getString(index++)); 
                csvexport.setDiscountpercentage(rs.getString(index++)); 
                csvexport.setCostspecificationCode(rs.getString(index++));   
                csvexport.setCostspecificationDescription(rs.getString(index++));   
                csvexport.setAdminNumber(rs.getString(index++));    
                csvexport.setClientNumber(rs.getLong(index++)); 
                csvexport.setClientName(rs.getString(index++)); 
                csvexport.setClientCategoryCode(rs.getString(index++));
                csvexport.setClientInvoiceCategoryCode(rs.getString(index++));                            
                csvexport.setClientRemark(rs.getString(index++));
                csvexport.setClientSignal(rs.getString(index++));      
                // getLong turns NULL into 0, so weight, label and special charge rows, which
                // select NULL for price-in-between, get 0.
                csvexport.setClientDeliveryNoteNumber(rs.getLong(index++));  
                csvexport.setPriceInBetweenTable(rs.getLong(index++));    
                csvexport.setPublicServiceNumber(rs.getString(index++));     
                // Rows are marked not exported and have no ID; year, week and cost fields are
                // filled, but session number, export type and dates are left for the caller.
                csvexport.setExported(false);
                
                result.add(csvexport);
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally{
            try{
                DbUtils.close(rs, stmt);
            } catch(Exception e1){
                ExceptionHandlerServer.handle(e1);
            }
        }
        return result;
    }


// =========================== SELECT COSTS PER WEARER APPENDIX CSV DATA ================
    @Override
    public ArrayList getCostsPerWearerAppendixCSV(Transaction trans, InvoiceHeader ih, int decimals) 
            throws ServerArchipelException{
        // Produces one CSVExport per wearer for an invoice, holding the wearer's part of the
        // invoice amount after the employer contribution. Rows of V_WEARERINVOICE and
        // V_WEARERINVOICE_AUX arrive ordered by wearer and invoice category, and the loop walks
        // them as a control break: net line amounts add up per category, and each category
        // subtotal becomes a wearer amount when the category or the wearer changes.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = null;
        // The formatter uses the server's default locale, so separators follow that locale, and it
        // always prints at least decimals fraction digits: with decimals 2, a total of 33 becomes
        // 33.00 in an English locale.
        NumberFormat numFormat2Decimals = NumberFormat.getInstance();
        numFormat2Decimals.setMinimumFractionDigits(decimals);
        try {
            // Joins the two views on business unit, line type, product, customer, size and
            // finishing method. Type 2 rows must belong to this invoice in both views; type 1 rows
            // match when the auxiliary status date falls within the rent period. The bill-to
            // number comes from invoiceheader, and ordering by wearer then category is what the
            // control break below depends on.
            String sqlStatement = "SELECT V_WEARERINVOICE_AUX.Wearer_ID,  \n" +
                                  "                                   V_WEARERINVOICE.InvoiceNumber, \n" +
                                  "                                   V_WEARERINVOICE.InvoiceBusinessUnit_ID, \n" + 
                                  "                                   ih.billtocustomernumber, \n" + 
                                  "                                   V_WEARERINVOICE.DelToCustomerNumber, \n" +             
                                  "                                   V_WEARERINVOICE.DelToCustomerName, \n" + 
                                  "                                   V_WEARERINVOICE_AUX.QTY, \n" +
                                  "                                   V_WEARERINVOICE.Price, \n" +
                                  "                                   V_WEARERINVOICE_AUX.EmployerPercentage, \n" +
                                  "                                   V_WEARERINVOICE_AUX.MaxEmployerAmount, \n" +
                                  "                                   V_WEARERINVOICE.DiscountPercentage, \n" +
                                  "                                   V_WEARERINVOICE_AUX.InvoiceCategoryCode, \n" +   
                                  "                                   V_WEARERINVOICE_AUX.WearerNumber, \n" +
                                  "                                   V_WEARERINVOICE_AUX.WearerName, \n" + 
                                  "                                   V_WEARERINVOICE.RentStartDate, \n" + 
                                  "                                   V_WEARERINVOICE.RentEndDate  \n" +
                                  "                              FROM V_WEARERINVOICE     V_WEARERINVOICE, \n" +
                                  "                                   V_WEARERINVOICE_AUX V_WEARERINVOICE_AUX,  \n" +
                                  "                                   invoiceheader ih \n" +                                  
                                  "                             WHERE V_WEARERINVOICE.INVOICEBUSINESSUNIT_ID = \n" +
                                  "                                   V_WEARERINVOICE_AUX.INVOICEBUSINESSUNIT_ID \n" +
                                  "                               and V_WEARERINVOICE.INVOICELINETYPE = \n" +
                                  "                                   V_WEARERINVOICE_AUX.INVOICELINETYPE \n" +
                                  "                               and V_WEARERINVOICE.PRODUCT_ID = V_WEARERINVOICE_AUX.PRODUCT_ID \n" +
                                  "                               and V_WEARERINVOICE.DelToCustomer_Link_ID = \n" +
                                  "                                   V_WEARERINVOICE_AUX.customer_link_id \n" +        
                                  "                             and (V_WEARERINVOICE.SIZEDEFINITION_LINK_ID = null or V_WEARERINVOICE.SIZECODE = '*' or V_WEARERINVOICE.SIZEDEFINITION_LINK_ID = V_WEARERINVOICE_AUX.SIZEDEFINITION_ID ) \n" +                                  
                                  "                             and (V_WEARERINVOICE.FINISHINGMETHOD_ID = null or V_WEARERINVOICE_AUX.FINISHINGMETHOD_ID = V_WEARERINVOICE.FINISHINGMETHOD_ID) \n" +                                   
                                  "                               and ((V_WEARERINVOICE.INVOICEHEADER_ID = ?) AND \n" +
                                  "                                   ((((V_WEARERINVOICE_AUX.INVOICELINETYPE = 2) AND \n" +
                                  "                                   (V_WEARERINVOICE_AUX.INVOICEHEADER_ID = \n" +
                                  "                                   V_WEARERINVOICE.INVOICEHEADER_ID)) OR \n" +
                                  "                                   (((V_WEARERINVOICE_AUX.INVOICELINETYPE = 1) AND \n" +
                                  "                                   (V_WEARERINVOICE_AUX.STATUSQUODATE >= \n" +
                                  "                                   V_WEARERINVOICE.RENTSTARTDATE)) AND (V_WEARERINVOICE_AUX.STATUSQUODATE <= \n" +
                                  "                                   V_WEARERINVOICE.RENTENDDATE))))) \n" +
                                  "                                   and V_WEARERINVOICE.INVOICEHEADER_ID = ih.invoiceheader_id\n" +
                                  "                                   order by V_WEARERINVOICE_AUX.wearer_id,  \n" +
                                  "                                   V_WEARERINVOICE_AUX.InvoiceCategoryCode  asc";
            stmt = con.prepareStatement(sqlStatement);
            // The invoice header ID is the only placeholder.
            stmt.setLong(1, ih.getID());
            rs = stmt.executeQuery();
            
            result = new ArrayList(rs.getFetchSize());
            // -1 means no wearer seen yet, so the first row starts a new wearer unless its ID is
            // itself -1.
            long previousWearerID = -1;
            CSVExport csvexport = null;
            // totalAmount sums the finished categories of the current wearer, partialAmount the
            // net amount of the open category, and the old values hold the percentage, cap and
            // code of the last row read, applied when that category closes.
            double totalAmount = 0.0;
            double partialAmount = 0.0;
            String oldInvoiceCategoryCode = null;
            double oldEmplPercentage = -1.0;
            double oldMaxEmplAmount = 0.0;
            while (rs.next()) {
                int index = 1;
                
                long wearerID = rs.getLong(index++);
                // A change of wearer ID closes the previous wearer and starts a new object; rows
                // of one wearer must be contiguous, which the ORDER BY guarantees.
                if (wearerID != previousWearerID) {
                    // new wearer
                    if (csvexport != null) {
                        // save previous csvexport
                        double emplToPay = partialAmount * oldEmplPercentage / 100.0;                                
                        double toBePayed = partialAmount - ((emplToPay > oldMaxEmplAmount) ? oldMaxEmplAmount : emplToPay);                                
                        totalAmount += toBePayed;
                        // The previous object was added to result on its first row; the list holds
                        // that reference, so setting the amount now updates the entry already in
                        // the list.
                        csvexport.setAmount(numFormat2Decimals.format(ABSUtil.round(totalAmount, decimals)));
                        // The percentage is reset to -1 but the category code is not, so a
                        // differing first category of the next wearer closes an empty subtotal;
                        // with partial 0 the share is 0, and a non-negative cap leaves 0 added.
                        totalAmount = 0.0;
                        partialAmount = 0.0;
                        oldEmplPercentage = -1.0;
                    }
                    csvexport = new CSVExport();                  
                    csvexport.setInvoiceHeader(ih);            
                    // Columns 2 to 6 carry invoice number, business unit, bill-to number, delivery
                    // customer number and name; they are read only on a wearer's first row, and
                    // later rows of the wearer skip them.
                    csvexport.setInvoiceNo(String.valueOf(rs.getLong(index++)));
                    csvexport.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    csvexport.setBillToCustomerNo(String.valueOf(rs.getLong(index++)));
                    csvexport.setDelToCustomerNo(String.valueOf(rs.getLong(index++)));
                    csvexport.setDelToCustomerName(rs.getString(index++));
                }
                
                else {
                    // skip invoice number, business unit, bill-to and delivery customer columns
                    index+=5;
                }
                // Columns 7 to 12, quantity, price, employer percentage, cap, discount and
                // category, are read on every row because each row adds to the category subtotal.
                long lQty = rs.getLong(index++);
                double price = rs.getDouble(index++);
                double emplPercentage = rs.getDouble(index++);
                double maxEmplAmount = rs.getDouble(index++);
                double discount = rs.getDouble(index++);
                String invoiceCategory = rs.getString(index++);
                // A change of category within the same wearer closes the open subtotal with the
                // previous row's percentage and cap, so the values that apply to a category are
                // those of its last row.
                if (oldInvoiceCategoryCode != null)
                    if (!(oldInvoiceCategoryCode.equals(invoiceCategory))) {
                        // new invoicecategory                                    
                        double emplToPay = partialAmount * oldEmplPercentage / 100.0;                                
                        double toBePayed = partialAmount - ((emplToPay > oldMaxEmplAmount) ? oldMaxEmplAmount : emplToPay);                                
                        totalAmount += toBePayed; 
                        partialAmount = 0.0;
                    }
                // These are updated only after the check above, so the closing step there still
                // used the previous category's values.
                oldMaxEmplAmount = maxEmplAmount;
                oldEmplPercentage = emplPercentage;   
                oldInvoiceCategoryCode = invoiceCategory; 
                // Net line amount is quantity x price x (100 - discount) / 100; for example 2 x 10
                // with a 10% discount adds 18.
                partialAmount += lQty * price * (100.0 - discount) / 100.0;
                // Columns 13 to 16, wearer number, name, rent start and rent end, are read only on
                // a wearer's first row, so the values of that row stand for the whole wearer.
                if (wearerID != previousWearerID) {
                    csvexport.setWearerNumber(rs.getLong(index++));
                    csvexport.setWearerName(rs.getString(index++));
                    csvexport.setStartDate(rs.getDate(index++));
                    csvexport.setEndDate(rs.getDate(index++));
                    csvexport.setExported(false);
                    // export type 2: costs per wearer
                    csvexport.setCsvExportType(2);
                    csvexport.setCsvExportSessionNo(csvexport.getCsvExportSessionNo());
                    // Each wearer object gets its own creation time as it is built; createOrStore
                    // replaces it with its own time when the row is stored.
                    csvexport.setCreationTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));                                       
                    // The object is added before its amount is known; the amount is set when the
                    // wearer closes. previousWearerID changes only here, after both checks of this
                    // row, so the two checks in one row agree.
                    result.add(csvexport);
                    previousWearerID = wearerID;
                }
            }
            // After the loop the last wearer's open category is closed the same way; with no rows
            // csvexport stays null and the list is returned empty.
            if (csvexport != null) {
                // save final csvexport
                double emplToPay = partialAmount * oldEmplPercentage / 100.0;                                
                double toBePayed = partialAmount - ((emplToPay > oldMaxEmplAmount) ? oldMaxEmplAmount : emplToPay);                                
                totalAmount += toBePayed;
                csvexport.setAmount(numFormat2Decimals.format(ABSUtil.round(totalAmount, decimals)));
            }
        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        } finally{
            try{
                DbUtils.close(rs, stmt);
            } catch(Exception e1){
                ExceptionHandlerServer.handle(e1);
            }
        }
        return result;
    }    

    // =========================== EXPORT A SET OF CSVExport RECORDS ================
        @Override
        public void exportCollectionForCostsPerWearerAppendixCSV(SelectionCriteria sc, 
                ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV) 
                 throws ServerArchipelException{
          // Streams stored rows matching the criteria to exportInvoiceAppendixToCSV one at a time,
          // in bill-to, invoice and wearer order, each joined to CUSTOMER for the bill-to
          // customer's CSV separator. It takes its own transaction from TransactionManager and
          // releases it in finally without committing, since it only reads.
          Transaction trans = TransactionManager.getInstance().getTransaction(getSession());
          Connection con = trans.getConnection();
          PreparedStatement stmt = null;
          ResultSet rs = null;
          long csvExportSessionNo = -1;          
          SelectionCriteria.ConditionObject co = sc.getConditionForField("CSVEXPORTSESSIONNO");
          if (co != null) {
              csvExportSessionNo = ((Long) co.value).longValue();
          }
          try{
                // The inner join on CUSTOMERNUMBER leaves out stored rows whose bill-to number has
                // no CUSTOMER row; the separator comes as a 49th column after the 48 CSVEXPORT
                // columns.
                String sqlStatement = " select CSVEXPORT.CSVEXPORT_ID, " +
                                         "CSVEXPORT.INVOICEHEADER_ID, " +
                                         "CSVEXPORT.BUSINESSUNIT_ID, " +
                                         "CSVEXPORT.CREATIONTIMESTAMP, " +
                                         "CSVEXPORT.EXPORTTIMESTAMP, " +
                                         "CSVEXPORT.EXPORTED,  " +
                                         "CSVEXPORT.INVOICENO, " +
                                         "CSVEXPORT.BILLTOCUSTOMERNO,  " +
                                         "CSVEXPORT.DELTOCUSTOMERNO, " +
                                         "CSVEXPORT.DELTOCUSTOMERNAME, " +
                                         "CSVEXPORT.YEAR, " +
                                         "CSVEXPORT.WEEK, " +
                                         "CSVEXPORT.COSTCENTERCODE, " +
                                         "CSVEXPORT.COSTCENTERNAME, " +
                                         "CSVEXPORT.COSTSPECIFICATIONCODE,  " +
                                         "CSVEXPORT.COSTSPECIFICATIONDESCRIPTION, " +
                                         "CSVEXPORT.INVOICELINETYPECODE, " +
                                         "CSVEXPORT.INVOICELINETYPEDESC, " +
                                         "CSVEXPORT.ACTIVITYCODE, " +
                                         "CSVEXPORT.ACTIVITYDESC, " +
                                         "CSVEXPORT.CODE, " +
                                         "CSVEXPORT.SIZEDESCRIPTION, " +
                                         "CSVEXPORT.FINISHINGMETHODDESCRIPTION, " +
                                         "CSVEXPORT.QUANTITY,  " +
                                         "CSVEXPORT.REGISTRATIONUNITCODE, " +
                                         "CSVEXPORT.PRICE, " +
                                         "CSVEXPORT.AMOUNT, " +
                                         "CSVEXPORT.DESCRIPTION, " +
                                         "CSVEXPORT.TAXPERCENTAGE,  " +
                                         "CSVEXPORT.DISCOUNTPERCENTAGE, " +
                                         "CSVEXPORT.SYSTEMUSER_ID, " +
                                         "CSVEXPORT.TIMESTAMP, " +
                                         "CSVEXPORT.CSVEXPORTSESSIONNO, " +                                                                
                                         "CSVEXPORT.ADMINNUMBER, " +
                                         "CSVEXPORT.CLIENTNUMBER,  " +
                                         "CSVEXPORT.CLIENTNAME, " +
                                         "CSVEXPORT.CLIENTCATEGORYCODE, " +
                                         "CSVEXPORT.CLIENTINVOICECATEGORYCODE, " +
                                         "CSVEXPORT.CLIENTREMARK,  " +
                                         "CSVEXPORT.CLIENTSIGNAL, " +
                                         "CSVEXPORT.CLIENTDELIVERYNOTENUMBER, " + 
                                         "CSVEXPORT.PRICEINBETWEENTABLE, " +                                               
                                         "CSVEXPORT.PUBLICSERVICENUMBER, " +
                                         "CSVEXPORT.CSVEXPORTTYPE, " +                                              
                                         "CSVEXPORT.WEARERNUMBER,  " +
                                         "CSVEXPORT.WEARERNAME, " +
                                         "CSVEXPORT.STARTDATE, " +
                                         "CSVEXPORT.ENDDATE, " +     
                                         "CUSTOMER.CSVFILESEPARATOR " +                                         
                                    " from CSVEXPORT CSVEXPORT, " +
                                         "CUSTOMER CUSTOMER" +                                          
                                    " where CSVEXPORT.BILLTOCUSTOMERNO = CUSTOMER.CUSTOMERNUMBER";
                String sqlWhere =   getSQLWhere(sc);
                // The base query already has a WHERE clause, so the criteria are appended with
                // AND; binding below is skipped when no clause was produced, as in getCollection.
                if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND "  + sqlWhere);                
                // Always the per-wearer order, whatever export type the criteria ask for.
                sqlStatement = sqlStatement.concat(" order by BILLTOCUSTOMERNO, INVOICENO, WEARERNUMBER");
                stmt = con.prepareStatement(sqlStatement);
                if(sqlWhere != null) doBindVariables(stmt, sc);
                rs = stmt.executeQuery();
                while(rs.next()){                    
                    // Column 1 is the key used to construct the object; index is moved to 2 so
                    // sequential reads start at INVOICEHEADER_ID.
                    long id = rs.getLong(1);
                    int index = 1;

                    index++;
                    CSVExport csvexport = new CSVExport(id);
                    csvexport.setInvoiceHeader(new InvoiceHeader(rs.getLong(index++)));
                    csvexport.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    csvexport.setCreationTimestamp(rs.getTimestamp(index++));
                    csvexport.setExportTimestamp(rs.getTimestamp(index++));
                    csvexport.setExported("Y".equals(rs.getString(index++)));
                    csvexport.setInvoiceNo(rs.getString(index++));  
                    csvexport.setBillToCustomerNo(rs.getString(index++));
                    csvexport.setDelToCustomerNo(rs.getString(index++));
                    csvexport.setDelToCustomerName(rs.getString(index++));
                    csvexport.setYear(rs.getString(index++));
                    csvexport.setWeek(rs.getString(index++));
                    csvexport.setCostcenterCode(rs.getString(index++));
                    csvexport.setCostcenterName(rs.getString(index++));
                    csvexport.setCostspecificationCode(rs.getString(index++));
                    csvexport.setCostspecificationDescription(rs.getString(index++));
                    csvexport.setInvoiceLineTypeCode(rs.getString(index++));
                    csvexport.setInvoiceLineTypeDesc(rs.getString(index++));
                    csvexport.setActivityCode(rs.getString(index++));
                    csvexport.setActivityDesc(rs.getString(index++));
                    csvexport.setCode(rs.getString(index++));
                    csvexport.setSizeDescription(rs.getString(index++));
                    csvexport.setFinishingmethodDescription(rs.getString(index++));
                    csvexport.setQuantity(rs.getString(index++));
                    csvexport.setRegistrationunitCode(rs.getString(index++));
                    csvexport.setPrice(rs.getString(index++));
                    csvexport.setAmount(rs.getString(index++));
                    csvexport.setDescription(rs.getString(index++));
                    csvexport.setTaxpercentage(rs.getString(index++)); 
                    csvexport.setDiscountpercentage(rs.getString(index++));
                    csvexport.setSystemUserID(rs.getLong(index++));
                    csvexport.setTimestamp(rs.getTimestamp(index++));
                    csvexport.setCsvExportSessionNo(rs.getLong(index++));
                    csvexport.setAdminNumber(rs.getString(index++));
                    csvexport.setClientNumber(rs.getLong(index++));
                    csvexport.setClientName(rs.getString(index++));
                    csvexport.setClientCategoryCode(rs.getString(index++));
                    csvexport.setClientInvoiceCategoryCode(rs.getString(index++));
                    csvexport.setClientRemark(rs.getString(index++));
                    csvexport.setClientSignal(rs.getString(index++));
                    csvexport.setClientDeliveryNoteNumber(rs.getLong(index++));
                    csvexport.setPriceInBetweenTable(rs.getLong(index++));                     
                    csvexport.setPublicServiceNumber(rs.getString(index++));
                    csvexport.setCsvExportType(rs.getInt(index++));
                    csvexport.setWearerNumber(rs.getLong(index++));
                    csvexport.setWearerName(rs.getString(index++));
                    csvexport.setStartDate(rs.getDate(index++));
                    csvexport.setEndDate(rs.getDate(index++));
                    // The separator is the 49th column and is read last, after the same 48 columns
                    // getCollection reads.
                    csvexport.setCsvFileSeparator(rs.getString(index++)); 
                    // Each row is handed to the writer as soon as it is read and nothing is
                    // collected, so the writer sees rows in query order and a failure partway
                    // leaves the earlier rows already handed over.
                    exportInvoiceAppendixToCSV.exportToCostsPerWearerCSV(csvexport);
                    
                }
           } catch(SQLException e){
               // Only SQLException is caught; anything else thrown by the writer or the reads
               // leaves the method after the finally block has released the transaction and closed
               // the result set and statement.
               ExceptionHandlerServer.handle(e);
           } finally {
               if (trans != null) {
                   // The transaction is released before the result set and statement are closed;
                   // the close failure, if any, is handled separately just below.
                   TransactionManager.getInstance().releaseTransaction(trans);
               }
               try{
                   DbUtils.close(rs, stmt);
               } catch(Exception e1){
                   ExceptionHandlerServer.handle(e1);
               }
           }
      }    

}
