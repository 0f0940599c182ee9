/*
 * Reads and writes NONUNIQUEITEM rows, each tied to a wearer inventory line by a sequence number,
 * and runs the bulk flag, loss-charge and rag updates over them. The constructor sets the CREATE,
 * STORE, LOAD and REMOVE texts, and createOrStore and loadInfo bind and read their columns in
 * exactly that order. The other methods build their own SQL on the connection of the given
 * Transaction and pass most failures to ExceptionHandlerServer. Several methods fetch an automatic
 * flag (types 4, 7 and 12) for the session's plant and match items on that flag and its start
 * date. Items whose substitute flag start date equals ABSUtil.getABSMaxDate() are the ones the
 * activation methods move to today. Rag processing loads each item and its inventory, then hands
 * it with residual-value figures to ScanProcedures.
 */
package obvatia.dal.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.CostPriceListPerPlant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean. Its parameter binding and column reading are tied to the SQL texts
 * assigned in the constructor.
 */
@Repository
public final class PDNonUniqueItem extends PersistenceDelegate<NonUniqueItem> implements IPDNonUniqueItem {

    /**
     * These collaborators are used as follows: pdReasonCode and pdFlag fill in reason-code and
     * flag details in getCollection. pdWearerInventory loads the inventory in ragInBatch and
     * records loss invoice lines in updateChargedForLoss.
     */
    private IPDReasonCode pdReasonCode;
    private IPDFlag pdFlag;
    private IPDWearerInventory pdWearerInventory;

    /**
     * Values of the flagType criterion read by getNonUniqueItemsToRag. 1 matches the flag on the
     * item itself, 2 the flag on the wearer or the wearer employment, and 3 a flag on any of the
     * three.
     */
    public static final int FLAG_TYPE_GARMENT = 1;
    public static final int FLAG_TYPE_WEARER = 2;
    public static final int FLAG_TYPE_ALL = 3;

    public static final int maxRecordsLoad = 20000;

    /**
     * Placeholder order is a contract with createOrStore. CREATE has 17 parameters, starting with
     * the new ID. STORE binds the same 17 in the same order and takes the ID again as parameter 18
     * in its where clause. LOAD returns columns in the order loadInfo reads them: replacement work
     * order line at 10, system user at 11 and timestamp at 12.
     */
    public PDNonUniqueItem() {
        CREATE = 
"insert into NONUNIQUEITEM " +
" (nonuniqueitem_id, issuedate, sequencenumber, reasoncode_id, wearerinventory_id, flag_id "+
" 	, flagstartdate, startrentdate, freeitem, replacementworkorderline_id, systemuser_id, timestamp  "+
"  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, chargedforloss, losschargeinvoiceline_id "+
" ) values "+
" (?, ?, ?, ?, ?, ?"+
" , ?, ?, ?, ?, ?, ?"+
" , ?, ?, ?, ?, ?"+
" )"+
"";
        STORE =     
"update NONUNIQUEITEM set " +
" nonuniqueitem_id = ?, issuedate = ?, sequencenumber = ?, reasoncode_id = ?, wearerinventory_id = ?, "+
" 	flag_id = ?, flagstartdate = ?, startrentdate = ?, freeitem = ?, replacementworkorderline_id = ?, systemuser_id = ?, timestamp = ? "+
" ,  SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, SUBSTITUTEWORKORDERLINE_ID = ?, chargedforloss = ?, losschargeinvoiceline_id = ?   where nonuniqueitem_id = ?   "+
"";
        LOAD =
"select  " +
" nonuniqueitem_id, issuedate, sequencenumber, reasoncode_id, wearerinventory_id, flag_id "+
" 	, flagstartdate, startrentdate, freeitem, replacementworkorderline_id, systemuser_id, timestamp  "+
" , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, chargedforloss, losschargeinvoiceline_id from NONUNIQUEITEM where nonuniqueitem_id = ? " +
"";
        REMOVE = "delete from NONUNIQUEITEM where nonuniqueitem_id = ?";
        // The locking query depends on the database type, so it is chosen once per instance; see
        // getLockAndGetUpdateInfo.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

   /**
     * This function returns a the NonUniqueItems for the given filter
     * @param trans Transaction
     * @param sc SelectionCriteria
     * @throws ServerArchipelException Exception
     * @return ArrayList
     */
    public ArrayList<NonUniqueItem> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<NonUniqueItem> al = null;
        //ResultSet row data
        try {
          // Column order here differs from LOAD: system user and timestamp sit at 10 and 11 and
          // the replacement work order line at 12, so the index reads below must change along with
          // this list. WHERE 0=0 lets an optional filter be appended with a plain AND.
          String sqlStatement = "SELECT NONUNIQUEITEM_ID,ISSUEDATE,SEQUENCENUMBER,REASONCODE_ID,WEARERINVENTORY_ID,FLAG_ID,FLAGSTARTDATE,STARTRENTDATE, " +
                                "FREEITEM, SYSTEMUSER_ID,TIMESTAMP, replacementworkorderline_id  , SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, SUBSTITUTEWORKORDERLINE_ID, CHARGEDFORLOSS, losschargeinvoiceline_id  " +
                                "FROM NONUNIQUEITEM WHERE 0=0 ";

          // The fragment and its bindings both come from the same criteria, so placeholders are
          // bound only when a fragment exists. A null fragment means every row is returned.
          String sqlWhere = getSQLWhere(sc);
          if (sqlWhere != null) {
              sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
          }
          //Create statement and result set
          stmt = con.prepareStatement(sqlStatement);
          if (sqlWhere != null) {
              doBindVariables(stmt,sc);
          }
          rs = stmt.executeQuery();
          //Create ArrayList to return
          al = new ArrayList(rs.getFetchSize());
          while (rs.next()) {
              //Fill row data in object
              long id = rs.getLong(1);
              NonUniqueItem nonuniqueitem = new NonUniqueItem(id);
              nonuniqueitem.setIssueDate(rs.getDate(2));
              nonuniqueitem.setSequenceNumber(rs.getInt(3));
              // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing reference
              // as null rather than an object with ID 0.
              long id4 = rs.getLong(4);
              if (rs.wasNull()) {
                  nonuniqueitem.setReasonCode(null);
              }
              else {
                  nonuniqueitem.setReasonCode(new ReasonCode(id4));
              }
              long id5 = rs.getLong(5);
              if (rs.wasNull()) {
                  nonuniqueitem.setWearerInventory(null);
              }
              else {
                  nonuniqueitem.setWearerInventory(new WearerInventory(id5));
              }
              long id6 = rs.getLong(6);
              if (rs.wasNull()) {
                  nonuniqueitem.setFlag(null);
              }
              else {
                  nonuniqueitem.setFlag(new Flag(id6));
              }
              nonuniqueitem.setFlagStartDate(rs.getDate(7));
              nonuniqueitem.setStartRentDate(rs.getDate(8));
              // Boolean columns hold 'Y' or 'N'; any value other than 'Y' becomes false.
              nonuniqueitem.setFreeItem((rs.getString(9).equals("Y")));
              nonuniqueitem.setSystemUserID(rs.getLong(10));
              nonuniqueitem.setTimestamp(rs.getTimestamp(11));
              long id12 = rs.getLong(12);
              if (rs.wasNull()) {
                  nonuniqueitem.setReplacementWorkOrderLine(null);
              }
              else {
                  nonuniqueitem.setReplacementWorkOrderLine(new WorkOrderLine(id12));
              }
             long id13 = rs.getLong(13);
              if (rs.wasNull()) {
                  nonuniqueitem.setSubstituteProduct(null);
              }
              else {
                  nonuniqueitem.setSubstituteProduct(new Product(id13));
              }
              long id14 = rs.getLong(14);
              if (rs.wasNull()) {
                  nonuniqueitem.setSubstituteSizeDefinition(null);
              }
              else {
                  nonuniqueitem.setSubstituteSizeDefinition(new SizeDefinition(id14));
              }
              long id15 = rs.getLong(15);
              if (rs.wasNull()) {
                  nonuniqueitem.setSubstituteWorkOrderLine(null);
              }
              else {
                  nonuniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(id15));
              }
              // Only the flag and the reason code are filled in further, through their own
              // delegates on the same transaction. The other references stay as objects carrying
              // just an ID.
              if(nonuniqueitem.getFlag()!=null) {
                pdFlag.loadInfo(trans, nonuniqueitem.getFlag());
              }
              pdReasonCode.loadInfo(trans, nonuniqueitem.getReasonCode());
              nonuniqueitem.setChargedForLoss((rs.getString(16).equals("Y")));
              // Both 0 and NULL mean no loss invoice line here. getLong yields 0 for NULL, and
              // updateChargedForLossToNo writes 0, so any value not above 0 maps to null.
              long id17 = rs.getLong(17);
              nonuniqueitem.setLossChargeInvoiceLine((id17 > 0) ? new InvoiceLineProduct(id17) : null);

              //Filled object add to ArrayList
              al.add(nonuniqueitem);
          }
        }
        catch (Exception e) {
            // Any exception goes to the central handler. If the handler returns instead of
            // throwing, the caller gets the rows built so far, or null if the query never ran.
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Only the result set and the statement are closed; the connection belongs to the
            // transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        //Loaded object return
        return al;
    }
    /**
     * This function is responsible for loading a given NonUniqueItem
     * @param conn Connection
     * @param stmt PreparedStatement
     * @param po NonUniqueItem
     * @throws Exception An error of any SQL operation of data source loading
     */
    @Override
    public void loadInfo(Connection conn, PreparedStatement stmt, NonUniqueItem po) throws Exception {
        ResultSet rs = null;
        try {
            NonUniqueItem nonuniqueitem = po;
            // Only the ID is bound. The object passed in is filled in place by column position
            // against LOAD, and no new object is returned.
            stmt.setLong(1, nonuniqueitem.getID());
            rs = stmt.executeQuery();
            // Column 1 is the ID the object already holds, so reading starts at column 2.
            if (rs.next()) {
                nonuniqueitem.setIssueDate(rs.getDate(2));
                nonuniqueitem.setSequenceNumber(rs.getInt(3));
                long id4 = rs.getLong(4);
                if(rs.wasNull()) {
                    nonuniqueitem.setReasonCode(null);
                }
                else {
                    nonuniqueitem.setReasonCode(new ReasonCode(id4));
                }

                long id5 = rs.getLong(5);
                if(rs.wasNull()) {
                    nonuniqueitem.setWearerInventory(null);
                }
                else {
                    nonuniqueitem.setWearerInventory(new WearerInventory(id5));
                }

                long id6 = rs.getLong(6);
                if(rs.wasNull()) {
                    nonuniqueitem.setFlag(null);
                }
                else {
                    nonuniqueitem.setFlag(new Flag(id6));
                }

                nonuniqueitem.setFlagStartDate(rs.getDate(7));
                nonuniqueitem.setStartRentDate(rs.getDate(8));
                nonuniqueitem.setFreeItem((rs.getString(9).equals("Y")));
                long id10 = rs.getLong(10);
                if(rs.wasNull()) {
                    nonuniqueitem.setReplacementWorkOrderLine(null);
                }
                else {
                    nonuniqueitem.setReplacementWorkOrderLine(new WorkOrderLine(id10));
                }
                nonuniqueitem.setSystemUserID(rs.getLong(11));
                nonuniqueitem.setTimestamp(rs.getTimestamp(12));
                long id13 = rs.getLong(13);
                if (rs.wasNull()) {
                    nonuniqueitem.setSubstituteProduct(null);
                } else {
                    nonuniqueitem.setSubstituteProduct(new Product(id13));
                }
                long id14 = rs.getLong(14);
                if (rs.wasNull()) {
                    nonuniqueitem.setSubstituteSizeDefinition(null);
                } else {
                    nonuniqueitem.setSubstituteSizeDefinition(new SizeDefinition(id14));
                }
                long id15 = rs.getLong(15);
                if (rs.wasNull()) {
                    nonuniqueitem.setSubstituteWorkOrderLine(null);
                } else {
                    nonuniqueitem.setSubstituteWorkOrderLine(new WorkOrderLine(id15));
                }
                nonuniqueitem.setChargedForLoss((rs.getString(16).equals("Y")));
                long id17 = rs.getLong(17);
                nonuniqueitem.setLossChargeInvoiceLine((id17 > 0) ? new InvoiceLineProduct(id17) : null);
            }
            else {
                // A missing row is reported as an SQLException whose vendor code is
                // ExceptionHandlerServer.NO_DATA_FOUND, which separates it from other SQL errors.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        finally {
            DbUtils.close(rs);
        }
    }


    /**
     * Shared binder for CREATE and STORE. On create, a fresh ID comes from getTableNextID and is
     * returned. On store, parameter 1 is the existing ID, the ID is bound again as parameter 18
     * for the where clause, and 0 is returned. System user and timestamp always come from the
     * argument and the clock, not from the object.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0L;
        NonUniqueItem nonuniqueitem = (NonUniqueItem)po;

        if (createOperation) {
          // The new ID is not written onto the object here; the caller receives it only as the
          // return value.
          id = getTableNextID(conn, "NONUNIQUEITEM");
          stmt.setLong(1, id);
        }
        else {
          stmt.setLong(1, nonuniqueitem.getID());
        }
        stmt.setDate(2, nonuniqueitem.getIssueDate());
        stmt.setInt(3, nonuniqueitem.getSequenceNumber());
        // Each optional reference becomes SQL NULL when absent and its ID otherwise. The same
        // pattern repeats for the flag, replacement line, substitute product, size and line, and
        // loss invoice line.
        if(nonuniqueitem.getReasonCode()==null) {
            stmt.setNull(4, Types.NUMERIC);
        }
        else {
            stmt.setLong(4, nonuniqueitem.getReasonCode().getID());
        }
        if(nonuniqueitem.getWearerInventory()==null) {
            stmt.setNull(5, Types.NUMERIC);
        }
        else {
            stmt.setLong(5, nonuniqueitem.getWearerInventory().getID());
        }
        if(nonuniqueitem.getFlag()==null) {
            stmt.setNull(6, Types.NUMERIC);
        }
        else {
            stmt.setLong(6, nonuniqueitem.getFlag().getID());
        }
        stmt.setDate(7, nonuniqueitem.getFlagStartDate());
        stmt.setDate(8, nonuniqueitem.getStartRentDate());
        stmt.setString(9, (nonuniqueitem.isFreeItem()) ? "Y" : "N" );
        if(nonuniqueitem.getReplacementWorkOrderLine()==null) {
            stmt.setNull(10, Types.NUMERIC);
        }
        else {
            stmt.setLong(10, nonuniqueitem.getReplacementWorkOrderLine().getID());
        }
        stmt.setLong(11, sysUserID);
        stmt.setTimestamp(12, new Timestamp(System.currentTimeMillis()));
        if (nonuniqueitem.getSubstituteProduct() == null) {
            stmt.setNull(13, Types.NUMERIC);
        } else {
            stmt.setLong(13, nonuniqueitem.getSubstituteProduct().getID());
        }
        if (nonuniqueitem.getSubstituteSizeDefinition() == null) {
            stmt.setNull(14, Types.NUMERIC);
        } else {
            stmt.setLong(14, nonuniqueitem.getSubstituteSizeDefinition().getID());
        }
        if (nonuniqueitem.getSubstituteWorkOrderLine() == null) {
            stmt.setNull(15, Types.NUMERIC);
        } else {
            stmt.setLong(15, nonuniqueitem.getSubstituteWorkOrderLine().getID());
        }
        stmt.setString(16, (nonuniqueitem.isChargedForLoss()) ? "Y" : "N" );
        if (nonuniqueitem.getLossChargeInvoiceLine() != null) 
            stmt.setLong(17, nonuniqueitem.getLossChargeInvoiceLine().getID());
        else
            stmt.setNull(17, Types.NUMERIC);
        if (!createOperation) {
            stmt.setLong(18, po.getID());
        }
        int rows = stmt.executeUpdate();
        // On store, a row count of 0 means no row has that ID, and it is reported the same way as
        // a failed load.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;
    }

    @Override
    public long create(Connection conn, PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
        // The statement passed in must have been prepared from CREATE, because createOrStore binds
        // 17 parameters in this mode.
        return createOrStore(conn, stmt, po, sysUserID, true);
    }

    @Override
    public void store(Connection conn, PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
        // The statement must come from STORE, which takes an 18th parameter for the where clause.
        createOrStore(conn, stmt, po, sysUserID, false);
    }

    /**
     * Sets the flag and its start date on one item and stamps the user from the transaction with
     * the current time. The row count is not checked, so an unknown ID changes nothing without an
     * error.
     */
    public void updateFlag(Transaction trans, long id, long flagID, Date startDate ) throws ServerArchipelException{
        //Get connection with server
         Connection con = trans.getConnection();
         PreparedStatement stmt = null;
         try { 
           String sqlStatement = "update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ? ";
           //Create statement and result set
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, flagID);
           stmt.setDate(2, startDate);
           stmt.setLong(3, trans.getSysUserID());
           stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(5, id);
           stmt.executeUpdate();
         }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        } 
    }

    /**
     * Maps a criteria property to its qualified column. Only "wearerInventory" is known; any other
     * name, including one differing only in case, raises IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("wearerInventory"))
            return "NONUNIQUEITEM.WEARERINVENTORY_ID";

        throw new IllegalArgumentException("Wrong column property " + property);
    }

    /**
     * Returns, in ascending order, the number following each used sequence number whose successor
     * is unused, which is the first free number after each run. Example: used numbers 1, 2, 3 and
     * 5 give 4 and 6. A gap below the smallest used number is not reported, and an inventory
     * without items yields an empty list.
     */
    public ArrayList getAvailableSequencesWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //ResultSet row data
        try {
          String sqlStatement = "select NUI.SEQUENCENUMBER + 1 " +
                                  "from NONUNIQUEITEM NUI " +
                                 "where NUI.WEARERINVENTORY_ID = ? " +
                                   "and not exists (select * from NONUNIQUEITEM NUI1 where NUI1.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID and NUI1.SEQUENCENUMBER = (NUI.SEQUENCENUMBER + 1)) order by 1 ";

          //Create statement and result set
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, wearerInventoryID);
          rs = stmt.executeQuery();

          // The values are stored as Integer in an untyped list.
          ArrayList al = new ArrayList(rs.getFetchSize());
          while (rs.next()) {
              al.add(rs.getInt(1));
          }
          return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns after an error, so the caller then receives null
        // rather than an empty list.
        return null;
    }

    /**
     * Lists every sequence number of the inventory's items in ascending order, duplicates included
     * as stored.
     */
    @Override
    public ArrayList getUsedSequencesWI(Transaction trans, long wearerInventoryID) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //ResultSet row data
        try {
          String sqlStatement = "select NUI.SEQUENCENUMBER " +
                                  "from NONUNIQUEITEM NUI " +
                                 "where NUI.WEARERINVENTORY_ID = ? " +
                                 "order by 1 ";

          //Create statement and result set
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, wearerInventoryID);
          rs = stmt.executeQuery();

          ArrayList al = new ArrayList(rs.getFetchSize());
          while (rs.next()) {
              al.add(rs.getInt(1));
          }
          return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * This function retrieves first all NonUniqueItems squared with a given select criteria
     * @param trans Transaction
     * @param sc SelectionCriteria
     * @throws ServerArchipelException Error
     * @return ArrayList Collection of all NonUniqueItems squared
     */
    @Override
    public ArrayList getNonUniqueItemsToRag(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //ResultSet row data
        ArrayList al = new ArrayList();
        String sqlColumns = "";
        String sqlTables = "";
        String sqlWhere = "";

        SelectionCriteria.ConditionObject co = null;
        // testRun defaults to true, so rows are locked only when the criteria explicitly pass
        // testRun as false.
        boolean testRun = true;
        // -1 marks an unset numeric bound. A range is applied only when both ends are given, so a
        // lone minimum or maximum is ignored.
        long minCustomerNo = -1;
        long maxCustomerNo = -1;
        long minDepartmentNo = -1;
        long maxDepartmentNo = -1;

        long minWearerNo = -1;
        long maxWearerNo = -1;
        long minWearerEmpNo = -1;
        long maxWearerEmpNo = -1;

        String minProductCode = null;
        String maxProductCode = null;
        String minSizeCode = null;
        String maxSizeCode = null;
        Flag flag = null;
        Date flagStartDate_StartDate = null;
        Date flagStartDate_EndDate = null;
        int flagType = 0;

        try {
            // Every criterion is optional. The casts expect Long for numbers, String for codes, a
            // Flag, java.sql.Date for dates, and Boolean and Integer for testRun and flagType. A
            // value of another type fails with ClassCastException, which goes to the handler.
            co = sc.getConditionForField("minCustomerNo");
            if (co != null) {
                minCustomerNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("maxCustomerNo");
            if (co != null) {
                maxCustomerNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("minDepartmentNo");
            if (co != null) {
                minDepartmentNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("maxDepartmentNo");
            if (co != null) {
                maxDepartmentNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("minWearerNo");
            if (co != null) {
                minWearerNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("maxWearerNo");
            if (co != null) {
                maxWearerNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("minWearerEmpNo");
            if (co != null) {
                minWearerEmpNo = ((Long) co.value).longValue();
            }
            co = sc.getConditionForField("maxWearerEmpNo");
            if (co != null) {
                maxWearerEmpNo = ((Long) co.value).longValue();
            }

            co = sc.getConditionForField("minProductCode");
            if (co != null) {
                minProductCode = (String) co.value;
            }
            co = sc.getConditionForField("maxProductCode");
            if (co != null) {
                maxProductCode = (String) co.value;
            }
            co = sc.getConditionForField("minSizeCode");
            if (co != null) {
                minSizeCode = (String) co.value;
            }
            co = sc.getConditionForField("maxSizeCode");
            if (co != null) {
                maxSizeCode = (String) co.value;
            }
            co = sc.getConditionForField("flag");
            if (co != null) {
                flag = (Flag) co.value;
            }
            co = sc.getConditionForField("flagStartDate_StartDate");
            if (co != null) {
                flagStartDate_StartDate = (Date) co.value;
            }
            co = sc.getConditionForField("flagStartDate_EndDate");
            if (co != null) {
                flagStartDate_EndDate = (Date) co.value;
            }
            co = sc.getConditionForField("testRun");
            if (co != null) {
                testRun = ((Boolean) co.value).booleanValue();
            }
            co = sc.getConditionForField("flagType");
            if (co != null) {
                flagType = ((Integer) co.value).intValue();
            }


            // Each description sub-select carries one language placeholder, which is why binding
            // starts with two language IDs before any filter value.
            sqlColumns = "NONUNIQUEITEM.NONUNIQUEITEM_ID, CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, WEARERINVENTORY.WEARERINVENTORY_ID, WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, " + 
                         "WEARER.WEARER_ID, CUSTOMER.CUSTOMER_ID, PRODUCT.PRODUCT_ID, PRODUCT.CODE, " + getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", " + 
                         "SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " + getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " + 
                         "FREEITEM, ISSUEDATE, WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID, CUSTOMER.DEFAULTBUSINESSUNIT_ID, " + 
                         "CUSTOMER.NAME, WEARER.FULLNAME, WEARERINVENTORY.FINISHINGMETHOD_ID, NONUNIQUEITEM.FLAG_ID, NONUNIQUEITEM.FLAGSTARTDATE ";
            sqlTables = " NONUNIQUEITEM ";
            // For a real run the selected NONUNIQUEITEM rows are locked: SQL Server gets a table
            // hint here, and Oracle gets FOR UPDATE appended to the finished statement.
            if(!testRun && !isOracleServer())
                sqlTables += " with (holdlock,rowlock) ";
            sqlTables += ", WEARERINVENTORY, WEAREREMPLOYMENT, WEARER, CUSTOMER, CUSTOMERACTIVITIES, " +
                         " PRODUCT, PRODUCTGROUP, SIZEDEFINITION ";
            // Inner joins link the item to its inventory, employment, wearer and customer. They
            // keep only product groups whose activity the customer has for the session's current
            // business unit, whose ID is inlined as a literal.
            sqlWhere = " NONUNIQUEITEM.WEARERINVENTORY_ID = WEARERINVENTORY.WEARERINVENTORY_ID  " +
                       "AND WEARERINVENTORY.WEAREREMPLOYMENT_ID = WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID  " +
                       "AND WEAREREMPLOYMENT.WEARER_ID  = WEARER.WEARER_ID  " +
                       "AND WEARER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  " + 
                       "AND WEARERINVENTORY.PRODUCT_ID = PRODUCT.PRODUCT_ID  " +
                       "AND WEARERINVENTORY.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID  " +
                       "AND CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  " +
                       "AND PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID  " +
                       "AND CUSTOMERACTIVITIES.ACTIVITY_ID = PRODUCTGROUP.ACTIVITY_ID  " +
                       "AND CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = " + getSession().getCurrentBusinessUnit().getID() + " ";


            // Size codes narrow the result only together with a product code range. When given
            // alone they are ignored both here and in the binding below, which mirrors this
            // nesting.
            if (minProductCode != null && maxProductCode != null) {
                sqlWhere += " AND PRODUCT.CODE >= ? " +
                            "AND PRODUCT.CODE <= ? ";
                if (minSizeCode != null && maxSizeCode != null) {
                    sqlWhere += " AND SIZEDEFINITION.CODE >= ? " +
                                " AND SIZEDEFINITION.CODE <= ? ";
                }
            }

            // Numeric ranges are inlined as literals, so they add no placeholders, and both ends
            // are inclusive. Example: customers 100 to 199 add CUSTOMERNUMBER >= 100 AND
            // CUSTOMERNUMBER <= 199.
            if (minCustomerNo > -1 && maxCustomerNo > -1) {
                sqlWhere += " AND CUSTOMER.CUSTOMERNUMBER >= " + minCustomerNo +
                            " AND CUSTOMER.CUSTOMERNUMBER <= " + maxCustomerNo;
            }

            if (minWearerNo > -1 && maxWearerNo > -1) {
                sqlWhere += " AND WEARER.WEARERNUMBER >= " + minWearerNo + 
                            " AND WEARER.WEARERNUMBER <= " + maxWearerNo;
            }

            if (minWearerEmpNo > -1 && maxWearerEmpNo > -1) {
                sqlWhere += " AND WEAREREMPLOYMENT.SEQUENCENUMBER >= " + minWearerEmpNo + 
                            " AND WEAREREMPLOYMENT.SEQUENCENUMBER <= " + maxWearerEmpNo;
            }

            // A department range needs two extra tables, so they are joined only when this range
            // is used.
            if (minDepartmentNo > -1 && maxDepartmentNo > -1) {
                sqlTables +=  ", DEPARTMENT, DISTRIBUTIONPOINT ";
                sqlWhere += " AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID  " + 
                         " AND DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID  " +
                         " AND DEPARTMENT.DEPARTMENTNUMBER >= " + minDepartmentNo +
                         " AND DEPARTMENT.DEPARTMENTNUMBER <= " + maxDepartmentNo;
            }

            // Each flag match is a flag ID plus an inclusive start date window. GARMENT adds 3
            // placeholders, WEARER adds 6 (wearer or employment), and ALL adds 9 (item, wearer or
            // employment).
            if (flag != null) {
                if (flagType == PDNonUniqueItem.FLAG_TYPE_GARMENT) {
                     sqlWhere += " AND NONUNIQUEITEM.FLAG_ID = ? " +
                                 " AND NONUNIQUEITEM.FLAGSTARTDATE >= ? " + 
                                 " AND NONUNIQUEITEM.FLAGSTARTDATE <= ? ";
                }
                if (flagType == PDNonUniqueItem.FLAG_TYPE_WEARER) {
                    sqlWhere += " AND ((WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND " +
                                "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?)) ";
                }
                if (flagType == PDNonUniqueItem.FLAG_TYPE_ALL) {
                    sqlWhere += " AND ((NONUNIQUEITEM.FLAG_ID = ? " +
                                "     AND NONUNIQUEITEM.FLAGSTARTDATE >= ? " +
                                "     AND NONUNIQUEITEM.FLAGSTARTDATE <= ? ) OR " +
                                "       (WEARER.FLAG_ID = ? AND WEARER.FLAGSTARTDATE >= ? AND " +
                                "       WEARER.FLAGSTARTDATE <= ?) OR (WEAREREMPLOYMENT.FLAG_ID = ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE >= ? AND " +
                                "       WEAREREMPLOYMENT.FLAGSTARTDATE <= ?))";
                }
            }

            // Results are sorted by customer number, wearer number, product code and size code, so
            // each wearer's items arrive together.
            String sqlStatement = "SELECT " + sqlColumns + " from " + sqlTables + " where " + sqlWhere + " order by CUSTOMER.CUSTOMERNUMBER, WEARER.WEARERNUMBER, PRODUCT.CODE, SIZEDEFINITION.CODE ";
            if(!testRun && isOracleServer()) {
                sqlStatement += " for update ";
            }
            stmt = con.prepareStatement(sqlStatement);

            //Create statement and result set
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID()); // for product description CF query             
            stmt.setLong(index++, getSession().getCurrentLanguage().getID()); // for size definition description CF query 

            // product and size code ranges
            if (minProductCode != null && maxProductCode != null) {
                stmt.setString(index++, minProductCode);
                stmt.setString(index++, maxProductCode);
                if (minSizeCode != null && maxSizeCode != null) {
                    stmt.setString(index++, minSizeCode);
                    stmt.setString(index++, maxSizeCode);
                }
            }
            
            // The first triple is bound for any flag type, the second is added for WEARER and ALL,
            // and the third only for ALL. Example: ALL binds flag, start and end three times, 9
            // values in all, one triple per OR branch.
            if (flag != null) {
                 stmt.setLong(index++, flag.getID());
                stmt.setDate(index++, flagStartDate_StartDate);
                stmt.setDate(index++, flagStartDate_EndDate);
                if (flagType == PDNonUniqueItem.FLAG_TYPE_WEARER || flagType == PDNonUniqueItem.FLAG_TYPE_ALL) {
                    stmt.setLong(index++, flag.getID());
                    stmt.setDate(index++, flagStartDate_StartDate);
                    stmt.setDate(index++, flagStartDate_EndDate);
                }
                if (flagType == PDNonUniqueItem.FLAG_TYPE_ALL) {
                    stmt.setLong(index++, flag.getID());
                     stmt.setDate(index++, flagStartDate_StartDate);
                    stmt.setDate(index++, flagStartDate_EndDate);
                }
            }

            rs = stmt.executeQuery();

            // Builds a shallow object graph from each joined row: IDs, plus the numbers, codes,
            // names and descriptions needed downstream. Descriptions are tagged with the session
            // language.
            while (rs.next()) {
                NonUniqueItem nonUniqueItem = new NonUniqueItem(rs.getLong(1));
                nonUniqueItem.setWearerInventory(new WearerInventory(rs.getLong(4)));
                nonUniqueItem.getWearerInventory().setWearerEmployment(new WearerEmployment(rs.getLong(5)));
                nonUniqueItem.getWearerInventory().getWearerEmployment().setWearer(new Wearer(rs.getLong(6)));
                nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(7)));
                nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setNumber(rs.getLong(2));
                nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(3));
                nonUniqueItem.getWearerInventory().setProduct(new Product(rs.getLong(8)));
                nonUniqueItem.getWearerInventory().getProduct().setCode(rs.getString(9));
                nonUniqueItem.getWearerInventory().getProduct().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(10)));
                nonUniqueItem.getWearerInventory().setSizeDefinition(new SizeDefinition(rs.getLong(11)));
                nonUniqueItem.getWearerInventory().getSizeDefinition().setCode(rs.getString(12));
                nonUniqueItem.getWearerInventory().getSizeDefinition().addDescription(new DescriptionObject(' ', getSession().getCurrentLanguage(), rs.getString(13)));
                nonUniqueItem.setFreeItem(rs.getString(14).equals("Y"));
                nonUniqueItem.setIssueDate(rs.getDate(15));
                nonUniqueItem.getWearerInventory().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(16)));
                nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(17)));
                nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().getCustomer().setName(rs.getString(18));
                nonUniqueItem.getWearerInventory().getWearerEmployment().getWearer().setFullName(rs.getString(19));

                // Needed to determine the appropriate life time
                nonUniqueItem.getWearerInventory().setFinishingMethod(new FinishingMethod(rs.getLong(20)));

                // The item's flag may be NULL, unlike the joined IDs above, so only this column is
                // checked with wasNull.
                long id21 = rs.getLong(21);
                if (rs.wasNull())
                    nonUniqueItem.setFlag(null);
                else
                    nonUniqueItem.setFlag(new Flag(id21));
                nonUniqueItem.setFlagStartDate(rs.getDate(22));

                al.add(nonUniqueItem);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

        //Loaded collection return
        return al;
    }

    @Override
    public int updateNonUniqueItemFlagWhenReplaced(Transaction trans, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        // Convenience overload that takes the connection from the transaction.
        return updateNonUniqueItemFlagWhenReplaced(trans, con, replacementWorkOrderLineID, replacementWorkOrderID, quantity);
    }

    /**
     * Starts the automatic replacement flag (type 4) on items replaced by the given work order
     * line, or by any line of the work order when the line ID is -1. Only items whose flag start
     * date is still after today are taken, oldest issue date first. Each gets today as its start
     * date, and its inventory's QTYTOBERETURNEDREPLACEMENT rises by one. A quantity of -1 means
     * all items; the number updated is returned.
     */
    public int updateNonUniqueItemFlagWhenReplaced(Transaction trans, Connection con, long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        Flag autoReplacementFlag = null;
        try {
            // The plant comes from the session's current business unit, or -1 when any link in
            // that chain is missing. A lookup error is only logged.
            autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 4, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // Without a configured flag nothing is changed and 0 is returned.
        if (autoReplacementFlag == null) {
            return 0;
        }
        int noOfItemsReplaced = 0;

        try {
            // Example with line ID -1 and work order 7: the text reads FROM NONUNIQUEITEM,
            // WORKORDERLINE WHERE REPLACEMENTWORKORDERLINE_ID = WORKORDERLINE.WORKORDERLINE_ID AND
            // WORKORDERLINE.WORKORDER_ID = ?, and 7 fills that single placeholder.
            String sqlStatement =   "SELECT NONUNIQUEITEM_ID, WEARERINVENTORY_ID FROM NONUNIQUEITEM " +  
                                    ((replacementWorkOrderLineID == -1) ? ", WORKORDERLINE " : " ") +
                                    "WHERE REPLACEMENTWORKORDERLINE_ID = " + 
                                    ((replacementWorkOrderLineID == -1) ? " WORKORDERLINE.WORKORDERLINE_ID AND  WORKORDERLINE.WORKORDER_ID = " : " ") + 
                                    "? AND " + 
                                    " FLAG_ID = ? AND FLAGSTARTDATE > ? " + 
                                    "ORDER BY ISSUEDATE ";
            //Create statement and result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, (replacementWorkOrderLineID != -1) ? replacementWorkOrderLineID : replacementWorkOrderID);
            stmt.setLong(2, autoReplacementFlag.getID());
            // The comparison is strictly greater than today, so an item whose flag already starts
            // today is not picked again.
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();

            // Both updates are prepared once and rebound for every selected row.
            sqlStatement =  "UPDATE NONUNIQUEITEM SET FLAGSTARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " + 
                            " WHERE NONUNIQUEITEM_ID = ? ";
            stmt2 = con.prepareStatement(sqlStatement); 

            sqlStatement =  "UPDATE WEARERINVENTORY SET QTYTOBERETURNEDREPLACEMENT = QTYTOBERETURNEDREPLACEMENT + 1, TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
                            " WHERE WEARERINVENTORY_ID = ? ";
            stmt3 = con.prepareStatement(sqlStatement);

            // Example: quantity 2 with five matching items updates the two oldest and returns 2;
            // quantity -1 processes all five.
            while (rs.next() && (quantity == -1 || noOfItemsReplaced < quantity)) {
                long nonUniqueItemToBeReplacedID = rs.getLong(1);
                long wearerInventoryID = rs.getLong(2);

                stmt2.setDate(1, new Date(System.currentTimeMillis()));
                stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmt2.setLong(3, getSession().getSysUserProfile().getID());
                stmt2.setLong(4, nonUniqueItemToBeReplacedID);
                stmt2.execute();

                stmt3.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                stmt3.setLong(2, getSession().getSysUserProfile().getID());
                stmt3.setLong(3, wearerInventoryID);
                // The inventory counter rises once per item, so an inventory with two replaced
                // items gains 2.
                stmt3.execute();

                noOfItemsReplaced ++;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // Close errors also go to the handler; the count is still returned if the handler does
            // not throw.
            try {
                DbUtils.close(stmt);
                if ( stmt2 != null ) stmt2.close();
                if ( stmt3 != null ) stmt3.close();
                DbUtils.close(rs);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return noOfItemsReplaced;
    }

    /**
     * This function activates the automatic substitute flag on the NonUniqueItems of the given substitute work order (line)
     * @param trans Transaction
     * @param substituteWorkOrderID the ID of the WorkOrder, used when substituteWorkOrderLineID is -1
     * @param substituteWorkOrderLineID the ID of the WorkOrderLine
     * @param quantity number of items to activate, -1 for all
     * @throws ServerArchipelException Error
     */
    @Override
    public int activateNonUniqueItemFlagForSubstitute(Transaction trans, long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        String sqlStatement = null;
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        PreparedStatement stmt3 = null;
        ResultSet rs = null;
        Flag autoSubstituteFlag = null;
        try {
            // Looks up the automatic substitute flag (type 12) for the session's plant. Without
            // it, no item is touched and 0 is returned.
            autoSubstituteFlag = AppServer.getInstance().getAutoFlag(trans, 12, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        if (autoSubstituteFlag == null) {
            return 0;
        }
        int qtyActivated = 0;

        try {
            // With quantity -1, one set-based UPDATE activates every pending item, and the method
            // returns -1 rather than the number of rows changed.
            if (quantity == -1) {
                int line = 1;
                // The EXISTS sub-query ties each item's SUBSTITUTEWORKORDERLINE_ID to the given
                // line, or, with line ID -1, to any line of the given work order. Parameter order:
                // date, user, timestamp, line or order ID, flag, maximum date.
                sqlStatement =
                    "update nonuniqueitem set flagstartdate = ?, systemuser_id = ?, timestamp = ? " +
                    "where exists (select wol.workorderline_id from workorderline wol "  +
                                    ((substituteWorkOrderLineID == -1) ? ", workorder wo " : "") +
                                  "where nonuniqueitem.substituteworkorderline_id = wol.workorderline_id and " +
                                  ((substituteWorkOrderLineID == -1) ? "wol.workorder_id = wo.workorder_id and wo.workorder_id = ?) " :
                                    "wol.workorderline_id = ? ) ") +
                    " and flag_id = ? " + // = autoSubstitute
                    " and flagstartdate = ? ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(line++, new Date(System.currentTimeMillis()));
                stmt.setLong(line++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(line++, new Timestamp(System.currentTimeMillis()));
                if (substituteWorkOrderLineID == -1) stmt.setLong(line++, substituteWorkOrderID);
                else stmt.setLong(line++, substituteWorkOrderLineID);
                stmt.setLong(line++, autoSubstituteFlag.getID());
                // Only items whose substitute flag start date still equals ABSUtil.getABSMaxDate()
                // are moved to today.
                stmt.setDate(line++, ABSUtil.getABSMaxDate());
                stmt.execute();
                return -1;
            }

            // For a limited quantity, the pending items are listed oldest issue date first and
            // updated one at a time.
            sqlStatement =
                "select u.nonuniqueitem_id from nonuniqueitem u " +
                ((substituteWorkOrderLineID == -1) ? ", workorder wo, workorderline wol " : "") +
                "where u.flag_id =  ? " + // = autoSubstitute
                "and u.flagstartdate = ? " +
                "and u.substituteworkorderline_id =  " + 
                ((substituteWorkOrderLineID == -1) ? " wol.workorderline_id and wol.workorder_id = wo.workorder_id and wo.workorder_id = ? " : " ? ") + 
                "order by u.issuedate ";

            stmt2 = con.prepareStatement(sqlStatement);

            sqlStatement =
                "update nonuniqueitem " + 
                " set flagstartdate = ?, systemuser_id = ?, timestamp = ? " +
                "where nonuniqueitem_id = ? " +
                "and flag_id = ? ";

            // The single-row update repeats the flag check, so it only changes an item that still
            // carries the substitute flag.
            stmt3 = con.prepareStatement(sqlStatement);

            int line = 1;

            stmt2.setLong(line++, autoSubstituteFlag.getID());
            stmt2.setDate(line++, ABSUtil.getABSMaxDate());
            if (substituteWorkOrderLineID == -1) stmt2.setLong(line++, substituteWorkOrderID);
            else stmt2.setLong(line++, substituteWorkOrderLineID);
            rs = stmt2.executeQuery();

            long id = -1;
            // Here quantity acts as an upper bound: 0, or a negative value other than -1,
            // activates nothing. Example: quantity 3 with two pending items activates both and
            // returns 2.
            while (rs.next() && qtyActivated < quantity) {
                id = rs.getLong(1);

                line = 1;

                stmt3.setDate(line++, new Date(System.currentTimeMillis()));
                stmt3.setLong(line++, getSession().getSysUserProfile().getID());
                stmt3.setTimestamp(line++, new Timestamp(System.currentTimeMillis()));
                stmt3.setLong(line++, id);
                stmt3.setLong(line++, autoSubstituteFlag.getID());
                stmt3.execute();

                qtyActivated++;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
                if ( stmt2 != null ) stmt2.close();
                if ( stmt3 != null ) stmt3.close();
                DbUtils.close(rs);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return qtyActivated;
    }

    @Override
    public int updateNonUniqueItemFlagWhenSubstitute(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmt2 = null;
        Flag autoSubstituteFlag = null;
        try {
            autoSubstituteFlag = AppServer.getInstance().getAutoFlag(trans, 12, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        if (autoSubstituteFlag == null) {
            return 0;
        }
        int noOfItems = 0;

        try {
            // Pending items are those whose substitute flag start date is still the maximum date,
            // taken oldest issue date first.
            String sqlStatement =   "SELECT NONUNIQUEITEM_ID FROM NONUNIQUEITEM " +
                                    "WHERE SUBSTITUTEWORKORDERLINE_ID = ? AND " +
                                    " FLAG_ID = ? AND FLAGSTARTDATE = ? " +
                                    "ORDER BY ISSUEDATE ";
            //Create statement and result set
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineID);
            stmt.setLong(2, autoSubstituteFlag.getID());
            stmt.setDate(3, ABSUtil.getABSMaxDate());
            rs = stmt.executeQuery();

            sqlStatement =  "UPDATE NONUNIQUEITEM SET FLAGSTARTDATE = ?, TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
                            " WHERE NONUNIQUEITEM_ID = ? ";
            stmt2 = con.prepareStatement(sqlStatement);
            
            while (rs.next() && (quantity == -1 || noOfItems < quantity)) {
                long nonUniqueItemToBeReplacedID = rs.getLong(1);

                stmt2.setDate(1, new Date(System.currentTimeMillis()));
                stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                stmt2.setLong(3, getSession().getSysUserProfile().getID());
                stmt2.setLong(4, nonUniqueItemToBeReplacedID);
                stmt2.execute();

                noOfItems ++;
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
                if ( stmt2 != null ) stmt2.close();
                DbUtils.close(rs);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return noOfItems;
    }

    /* RAG. */
    /**
     * This method calls the squaring method for each NonUniqueItem separately
     * @param trans Transaction
     * @param wiList ArrayList
     * @param adjustmentReason ReasonCode
     * @param ragReason RagReason
     * @throws ServerArchipelException Error
     */
    @Override
    public void ragInBatch(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, RagReason ragReason)
        throws ServerArchipelException {
        // Rags every charged-for-loss item of each listed inventory, without the flag and date
        // filter.
        ragInBatch(trans, wiList, adjustmentReason, ragReason, false, null);
    }

    /**
     * If onlyReplacedItems is true and invoiceDate is given, only items with the automatic replacement or
     * decrease inventory flag started on or before invoiceDate are ragged.
     * This method calls the squaring method for each NonUniqueItem separately
     * @param trans Transaction
     * @param wiList ArrayList
     * @param adjustmentReason ReasonCode
     * @param ragReason RagReason
     * @param onlyReplacedItems  boolean
     * @param invoiceDate Date
     * @throws ServerArchipelException Error
     */
    @Override
    public void ragInBatch(Transaction trans, ArrayList wiList, ReasonCode adjustmentReason, RagReason ragReason,
                           boolean onlyReplacedItems, Date invoiceDate)
        throws ServerArchipelException {
        // A null or empty list does nothing. Elements must be Long wearer inventory IDs.
        if ((wiList != null) && (wiList.size() >= 1)) {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            // One NonUniqueItem and one WearerInventory instance are reused for every row. Their
            // IDs are reset and loadInfo refills them, so ragNonUniqueItem receives the same
            // objects each time with new contents.
            NonUniqueItem nonUniqueItem = new NonUniqueItem();
            WearerInventory wearerInventory = new WearerInventory();
            Flag autoReplacementFlag = null;
            Flag autoDECREASEFlag = null;
            try {
                // A single ScanProcedures bound to this session and transaction serves all items.
                ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
                conn = trans.getConnection();
                // Only charged-for-loss items are ragged. With onlyReplacedItems and an invoice
                // date, an item must also carry the automatic replacement flag (type 4) or
                // decrease flag (type 7), started on or before that date.
                if (onlyReplacedItems && (invoiceDate != null)) {
                    stmt = conn.prepareStatement("select nui.nonuniqueitem_id, c.customer_id, c.defaultbusinessunit_id, " +
                                                     "      we.weareremployment_id, we.distributionpoint_id " + 
                                                     " from nonuniqueitem nui, wearerinventory wi, weareremployment we, wearer w, customer c " +
                                                     " where nui.wearerinventory_id = ? and " + 
                                                     "         nui.wearerinventory_id = wi.wearerinventory_id and " +  
                                                     "         wi.weareremployment_id = we.weareremployment_id and " + 
                                                     "         we.wearer_id = w.wearer_id and " + 
                                                     "         w.customer_id = c.customer_id and " + 
                                                     "       nui.FLAG_ID in (?, ?) AND " + 
                                                     "       nui.FLAGSTARTDATE <= ? and " + 
                                                     "       nui.chargedforloss = 'Y' ");
                } else {
                    stmt = conn.prepareStatement("select nui.nonuniqueitem_id, c.customer_id, c.defaultbusinessunit_id, " +
                                                     "      we.weareremployment_id, we.distributionpoint_id " + 
                                                     " from nonuniqueitem nui, wearerinventory wi, weareremployment we, wearer w, customer c " +
                                                     " where nui.wearerinventory_id = ? and " + 
                                                     "         nui.wearerinventory_id = wi.wearerinventory_id and " +  
                                                     "         wi.weareremployment_id = we.weareremployment_id and " + 
                                                     "         we.wearer_id = w.wearer_id and " + 
                                                     "         w.customer_id = c.customer_id and " + 
                                                     "       nui.chargedforloss = 'Y' ");
                }
                // The flags are fetched whenever onlyReplacedItems is set, but bound only when an
                // invoice date is also given, in line with which statement was prepared.
                if (onlyReplacedItems) {
                    autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 4, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
                    autoDECREASEFlag = AppServer.getInstance().getAutoFlag(trans, 7, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
                }


                for (Iterator it = wiList.iterator(); it.hasNext(); ) {
                    long wiID = ((Long)it.next()).longValue();
                    int index = 1;
                    stmt.setLong(index++, wiID);
                    if (onlyReplacedItems && (invoiceDate != null)) {
                        stmt.setLong(index++, autoReplacementFlag.getID());
                        stmt.setLong(index++, autoDECREASEFlag.getID());
                        stmt.setDate(index++, invoiceDate);
                    }

                    rs = stmt.executeQuery();
                    // The inventory is loaded once per ID, before its items, so its product, size
                    // and finishing method are there for the residual value calculation.
                    wearerInventory.setID(wiID);
                    pdWearerInventory.loadInfo(trans, wearerInventory);
                    while (rs.next()) {
                        nonUniqueItem.setID(rs.getLong(1));
                        long customerID = rs.getLong(2);
                        long defBusinessUnitID = rs.getLong(3);
                        long weID = rs.getLong(4);
                        long dipID = rs.getLong(5);
                        // loadInfo replaces the item's wearer inventory with an ID-only object, so
                        // the fully loaded one is set back afterwards.
                        loadInfo(trans, nonUniqueItem);
                        nonUniqueItem.setWearerInventory(wearerInventory);
                        ragNonUniqueItem(trans, nonUniqueItem, adjustmentReason, ragReason, customerID, defBusinessUnitID,
                                         weID, dipID, scanProcedures);
                    }
                    // Closed before the next executeQuery on the same statement; the finally block
                    // closes whatever remains.
                    rs.close();
                }
            } catch (SQLException ex) {
                // Only SQLException is handled here; other exceptions from loading or ragging
                // leave the method directly.
                ExceptionHandlerServer.handle(ex);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }

    /**
     * Squaring for one WearerInventory item. Squaring is done for all its nonUniqueItems.
     *
     * @param trans          Transaction
     * @param wInv           WearerInventory
     * @param adjustmentReason ReasonCode
     * @param ragReason      RagReason
     * @param scanProcedures ScanProcedures
     * @throws ServerArchipelException Error
     * @return int
     */
    @Override
    public int ragInBatch(Transaction trans, WearerInventory wInv,
                          ReasonCode adjustmentReason, RagReason ragReason, ScanProcedures scanProcedures)
        throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;

        try {
            conn = trans.getConnection();

            // This variant has no charged-for-loss filter, so every item of the inventory is
            // ragged. The joins only require the whole chain up to the customer to exist.
            stmt = conn.prepareStatement("select nui.nonuniqueitem_id " +
                                             " from nonuniqueitem nui, wearerinventory wi, weareremployment we, wearer w, customer c " +
                                             " where nui.wearerinventory_id = ? and " + 
                                             "         nui.wearerinventory_id = wi.wearerinventory_id and " +  
                                             "         wi.weareremployment_id = we.weareremployment_id and " + 
                                             "         we.wearer_id = w.wearer_id and " + 
                                             "         w.customer_id = c.customer_id");
            stmt.setLong(1, wInv.getID());
            rs = stmt.executeQuery();
            // The caller must pass an inventory whose employment, wearer, customer, default
            // business unit and distribution point are set, because their IDs are read directly.
            Customer cust = wInv.getWearerEmployment().getWearer().getCustomer();
            BusinessUnit bu = wInv.getWearerEmployment().getWearer().getCustomer().getDefaultBU();
            WearerEmployment wemp = wInv.getWearerEmployment();
            DistributionPoint dip = wInv.getWearerEmployment().getDistributionPoint();

            while (rs.next()) {
                NonUniqueItem nonUniqueItem = new NonUniqueItem(rs.getLong(1));
                loadInfo(trans, nonUniqueItem);
                // Set after loadInfo for the same reason as in the list variant: loading replaces
                // the inventory with an ID-only object.
                nonUniqueItem.setWearerInventory(wInv);
                ragNonUniqueItem(trans, nonUniqueItem, adjustmentReason, ragReason, cust.getID(), bu.getID(),
                                 wemp.getID(), dip.getID(), scanProcedures);
                ++count;
            }
            return count;
            
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // After a handled error the running count is dropped and 0 is returned.
            return 0;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Rags a single item. determineResidualValue works from the issue date to today and returns
     * the norm life time at index 0 (Integer) and the residual percentage at index 1 (Double). The
     * item is then passed as a one-element list, with that percentage given for both percentage
     * arguments. The item's inventory needs product, size definition and finishing method.
     */
    private void ragNonUniqueItem(Transaction trans,
                                  NonUniqueItem nonUniqueItem, ReasonCode adjustmentReason, RagReason ragReason,
                                  long customerID, long defBusinessUnitID, long weID, long dipID,
                                  ScanProcedures sp)
        throws ServerArchipelException {
        ArrayList normValueAndResValue =
            sp.determineResidualValue(trans, customerID, nonUniqueItem.getWearerInventory().getProduct().getID(),
                                      nonUniqueItem.getWearerInventory().getSizeDefinition().getID(),
                                      nonUniqueItem.getWearerInventory().getFinishingMethod().getID(),
                                      nonUniqueItem.getIssueDate(), new Date(System.currentTimeMillis()));
        int normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
        double calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
        ArrayList nonUniqueItems = new ArrayList();
        nonUniqueItems.add(nonUniqueItem);
        sp.ragNonUniqueItem(trans, nonUniqueItems,
                            nonUniqueItem.getWearerInventory().getProduct().getID(),
                            nonUniqueItem.getWearerInventory().getSizeDefinition().getID(),
                            customerID, defBusinessUnitID, weID, dipID,
                            calculatedPercentage, calculatedPercentage,
                            adjustmentReason, ragReason, false,
                            normLifeTime, true);
    }

    /**
     * Sets the given flag, with the invoice date as flag start date, on all NonUniqueItems
     * charged for loss of the given wearer inventories.
     *
     * @param trans Transaction
     * @param wiList ArrayList of wearer inventory IDs
     * @param flagID long
     * @param invoiceDate Date
     * @throws ServerArchipelException Error
     */
    @Override
    public void updateNonUniqueItemFlagWhenMakeCOG(Transaction trans, ArrayList wiList, long flagID, Date invoiceDate)
        throws ServerArchipelException {
        // A null or empty list does nothing. Elements are Long inventory IDs, and one prepared
        // statement is rebound for each.
        if ((wiList != null) && (wiList.size() >= 1)) {
            Connection conn = trans.getConnection();
            PreparedStatement stmt = null;

            try {
                // Items not charged for loss keep their current flag and start date.
                String sqlStatement =   "update nonuniqueitem  " +
                                        "set flag_id = ?,  " + 
                                        "    flagstartdate = ?,  " + 
                                        "    systemuser_id = ?,  " + 
                                        "    timestamp = ?  " + 
                                        "where wearerinventory_id = ? and " + 
                                        "chargedforloss = 'Y' ";
                stmt = conn.prepareStatement(sqlStatement);
                for (Iterator it = wiList.iterator(); it.hasNext(); ) {
                    long wiID = ((Long)it.next()).longValue();
                    stmt.setLong(1, flagID);
                    stmt.setDate(2, invoiceDate);
                    stmt.setLong(3, getSession().getSysUserProfile().getID());
                    stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(5, wiID);
                    stmt.executeUpdate();
                }
            } catch (Exception e){
                ExceptionHandlerServer.handle(e);
            } finally {
                try {
                    DbUtils.close(stmt);
                }
                catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
    }

    /**
     * The flag, flagstartdate and systemuser_id is changed on all items related to the given wearer inventory item.
     *
     * @param trans Transaction
     * @param reasoncodeID updated only if > 0
     * @param wearerInvID long
     */
    @Override
    public void updateNonUniqueItemFlagWhenUpdWearerInv(Transaction trans, long flagID, long reasoncodeID, Date flagDate, long wearerInvID)
        throws ServerArchipelException {
        // Overload with removeFlag false, which sets the flag on every item of the inventory.
        updateNonUniqueItemFlagWhenUpdWearerInv(trans, flagID, reasoncodeID, flagDate, wearerInvID, false);
    }
    
    /**
     * The flag, flagstartdate and systemuser_id is changed on all items related to the given wearer inventory item.
     *
     * @param trans Transaction
     * @param reasoncodeID updated only if > 0
     * @param wearerInvID long
     * @param removeFlag if true, the flag is cleared on the items that have the given flag
     */
    @Override
    public void updateNonUniqueItemFlagWhenUpdWearerInv(Transaction trans, long flagID, long reasoncodeID, Date flagDate, long wearerInvID, boolean removeFlag)
        throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;

        try {
            // The statement text varies: the reason code assignment appears only for reasoncodeID
            // > 0. In remove mode, the where clause also requires the current flag to equal
            // flagID.
            stmt = conn.prepareStatement("update nonuniqueitem  " +
                                             "set flag_id = ?,     " + 
                                             "    flagstartdate = ?, " +
                                             ( reasoncodeID > 0?    
                                             "    reasoncode_id = ?, "  :  "")
                                             + 
                                             "    systemuser_id = ?, " + 
                                             "    timestamp = ? "   + 
                                             " where wearerinventory_id = ?" +
                                             ( removeFlag?    
                                             " and flag_id = ?"  :  ""));
            // The binding index follows those variants. Example: reasoncodeID 5 in set mode binds
            // flag, date, 5, user, time and inventory. reasoncodeID 0 in remove mode binds NULL,
            // NULL, user, time, inventory and flagID. flagDate is not used in remove mode.
            int i =1;
            if(!removeFlag)
                stmt.setLong(i++, flagID);
            else
                stmt.setNull(i++, Types.NUMERIC);
            if(!removeFlag)
            stmt.setDate(i++, flagDate);
            else
               stmt.setNull(i++, Types.DATE);
            if( reasoncodeID > 0)
              stmt.setLong(i++, reasoncodeID);
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(i++, wearerInvID);
            if(removeFlag)
                stmt.setLong(i++, flagID);
            
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Streams every item whose customer's default business unit belongs to the plant, ordered by
     * customer, product, size and finishing method. Each item is built as a shallow object, with
     * its customer ID set directly on it, and handed to internalValueCalculationProcess together
     * with the price lists and the log writer.
     */
    public void processAllNonUniqueItemsForInternalValue(OutputStreamWriter logProcessing, Transaction trans, long plantID, ArrayList<CostPriceListPerPlant> priceLists, InternalValueCalculationProcess internalValueCalculationProcess) throws ServerArchipelException {
        Connection conn = null;
        ResultSet rsNUI = null;
        PreparedStatement stmtNUI = null;
        try{
            conn = trans.getConnection();
            stmtNUI = conn.prepareStatement("select NU.NONUNIQUEITEM_ID, " +
                                                "       NU.ISSUEDATE, " +
                                                "       W.CUSTOMER_ID, " +
                                                "       NU.WEARERINVENTORY_ID, " +
                                                "       WINV.PRODUCT_ID, " +
                                                "       WINV.SIZEDEFINITION_ID, " +
                                                "       WINV.FINISHINGMETHOD_ID, " +
                                                "       P.CODE, " +
                                                "       S.CODE, " +
                                                "       WINV.WEAREREMPLOYMENT_ID, " +
                                                "       WEMP.WEARER_ID, " +
                                                "       W.WEARERNUMBER " +
                                                "  from NONUNIQUEITEM    NU, " +
                                                "       WEARERINVENTORY  WINV, " +
                                                "       WEAREREMPLOYMENT WEMP, " +
                                                "       WEARER           W, " +
                                                "       CUSTOMER         C, " +
                                                "       BUSINESSUNIT     BU, " +
                                                "       PRODUCT          P, " +
                                                "       SIZEDEFINITION   S " +
                                                " where NU.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID " +
                                                "   and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID " +
                                                "   and WEMP.WEARER_ID = W.WEARER_ID " +
                                                "   and W.CUSTOMER_ID = C.CUSTOMER_ID " +
                                                "   and C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                                                "   and BU.PLANT_ID = ? " +
                                                "   and WINV.PRODUCT_ID = P.PRODUCT_ID " +
                                                "   and WINV.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID " +
                                                " order by W.CUSTOMER_ID, " +
                                                "          WINV.PRODUCT_ID, " +
                                                "          WINV.SIZEDEFINITION_ID, " +
                                                "          WINV.FINISHINGMETHOD_ID");
                                                
            stmtNUI.setLong(1, plantID);
            rsNUI = stmtNUI.executeQuery();
            while (rsNUI.next()) {
                NonUniqueItem nu = new NonUniqueItem(rsNUI.getLong(1));
                nu.setIssueDate(rsNUI.getDate(2));
                nu.setCustID(rsNUI.getLong(3));
                nu.setWearerInventory(new WearerInventory(rsNUI.getLong(4)));
                nu.getWearerInventory().setProduct(new Product(rsNUI.getLong(5)));
                nu.getWearerInventory().setSizeDefinition(new SizeDefinition(rsNUI.getLong(6)));
                nu.getWearerInventory().setFinishingMethod(new FinishingMethod(rsNUI.getLong(7)));
                nu.getWearerInventory().getProduct().setCode(rsNUI.getString(8));
                nu.getWearerInventory().getSizeDefinition().setCode(rsNUI.getString(9));
                nu.getWearerInventory().setWearerEmployment(new WearerEmployment(rsNUI.getLong(10)));
                nu.getWearerInventory().getWearerEmployment().setWearer(new Wearer(rsNUI.getLong(11)));
                nu.getWearerInventory().getWearerEmployment().getWearer().setWearerNumber(rsNUI.getLong(12));
                // Each item is processed while the cursor is still open, on the same transaction.
                internalValueCalculationProcess.processNonUniqueItem(logProcessing, trans, nu, priceLists);
            }
        } catch (SQLException | IOException ex) {
            // Only SQL and I/O errors are handled here; other exceptions leave the method after
            // the statement and result set are closed.
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (stmtNUI != null)
                    stmtNUI.close();
                if (rsNUI != null)
                    rsNUI.close();
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns the fully loaded items of one inventory, optionally locking their rows: on SQL
     * Server through a table hint before WHERE, on Oracle through FOR UPDATE after it. Each item
     * is then loaded by its own query through loadInfo.
     */
    @Override
    public ArrayList getAllNonUniqueItemsPerWearerInv(Transaction trans, long wInvID, boolean lock) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //ResultSet row data
        try {
          String sqlStatement = "select NUI.NONUNIQUEITEM_ID from NONUNIQUEITEM NUI ";
          if(lock && !isOracleServer())
            sqlStatement += " with (holdlock,rowlock) ";
                
          sqlStatement += "where NUI.WEARERINVENTORY_ID = ? ";
          if(lock && isOracleServer())
            sqlStatement += " for update of NUI.NONUNIQUEITEM_ID ";

          //Create statement and result set
          stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, wInvID);
          rs = stmt.executeQuery();

          ArrayList al = new ArrayList(rs.getFetchSize());
          while (rs.next()) {
              NonUniqueItem ui = new NonUniqueItem(rs.getLong(1));
              loadInfo(trans, ui);
              al.add(ui);
          }
          return al;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Null after a handled error; an empty list when the inventory has no items.
        return null;
    } //End of method

    /**
     * Marks items as charged for loss and links them to an invoice line, in two passes: first the
     * listed inventories, then the replacement inventories. Only items still at 'N' are changed,
     * so repeating the call leaves items already charged untouched.
     */
    @Override
    public void updateChargedForLoss(Transaction trans, ArrayList wearerInventories, ArrayList wearerInventoriesReplacement, Date invoiceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // The first pass covers only items that are not free.
            String sqlStatementNUI = "update nonuniqueitem "+
                  "set chargedforloss = 'Y',\n"+
                  "losschargeinvoiceline_id = ?, \n"+
                  "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nonuniqueitem_id in ( select nonuniqueitem_id    FROM NONUNIQUEITEM A\n"+
                  "   WHERE A.chargedforloss = 'N'\n"+
                  "   AND A.freeitem = 'N'  and A.wearerinventory_id = ? )";
            stmt = con.prepareStatement(sqlStatementNUI);
            if (wearerInventories!=null && wearerInventories.size()!=0 ) {
                for (Iterator it = wearerInventories.iterator(); it.hasNext(); ) {
                    WearerInventory wInv = (WearerInventory)it.next();
                    if (wInv.getLossChargeInvoiceLine()!= null || (wInv.getDummyLossChargeInvoiceLine()!= null && !((wInv.getDummyFlagStartDate()== null || 
                       ABSUtil.compareSQLDates( wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate())== 0) && (wInv.getDummyFlagDecreaseStartDate()== null || 
                       ABSUtil.compareSQLDates( wInv.getDummyFlagDecreaseStartDate(), ABSUtil.getABSMaxDate() )== 0)))) {
                      // The real line takes precedence over the dummy line when both exist.
                      stmt.setLong(1, wInv.getLossChargeInvoiceLine()!=null? wInv.getLossChargeInvoiceLine().getID(): wInv.getDummyLossChargeInvoiceLine().getID());
                      stmt.setLong(2, trans.getSysUserID());
                      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                      stmt.setLong(4, wInv.getID());
                      stmt.executeUpdate();
                    }
                }
            }
            if (wearerInventoriesReplacement!=null && wearerInventoriesReplacement.size()!=0 ) {
                // The second pass ignores the free-item flag. Instead it requires the automatic
                // replacement flag (type 4) started on or before the invoice date.
                sqlStatementNUI = "update nonuniqueitem n set chargedforloss = 'Y', losschargeinvoiceline_id = ?, \n" +
                        "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nonuniqueitem_id in ( select a.nonuniqueitem_id from nonuniqueitem a "+
                        "         where a.flag_id = ? " +
                        "           and a.flagstartdate <= ? " +
                        "           and a.chargedforloss = 'N' and a.wearerinventory_id = ? )";
                // The first statement is closed before the variable is reused.
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatementNUI);
                Flag autoReplacementFlag = AppServer.getInstance().
                      getAutoFlag(trans, 4, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
                Iterator it = wearerInventoriesReplacement.iterator();
                ArrayList wearerInventoriesReplacementForUpdate = new ArrayList();
                while(it.hasNext()) {
                    WearerInventory wInv = (WearerInventory)it.next();
                    // Only inventories with a real loss charge line qualify, and any already in
                    // the first list are skipped; contains relies on WearerInventory.equals.
                    if(wInv.getLossChargeInvoiceLine()!= null && (wearerInventories == null || !wearerInventories.contains(wInv)) ) {
                        stmt.setLong(1, wInv.getLossChargeInvoiceLine()!=null? wInv.getLossChargeInvoiceLine().getID(): wInv.getDummyLossChargeInvoiceLine().getID());
                        stmt.setLong(2, trans.getSysUserID());
                        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                        stmt.setLong(4, autoReplacementFlag.getID());
                        stmt.setDate(5, invoiceDate);
                        stmt.setLong(6, wInv.getID());
                        stmt.executeUpdate();
                        wearerInventoriesReplacementForUpdate.add(wInv);
                    }
                }
                
                // Only the inventories updated in this pass are handed on, which may be an empty
                // list.
                pdWearerInventory.updateLossInvoiceLine(trans,wearerInventoriesReplacementForUpdate);
            }
        } catch (SQLException e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateChargedForLossDecreaseInv(Transaction trans, ArrayList wearerInventoriesReplacement, Date invoiceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatementNUI = null;
        try {
            if (wearerInventoriesReplacement!=null && wearerInventoriesReplacement.size()!=0 ) {
                sqlStatementNUI = "update nonuniqueitem n set chargedforloss = 'Y', losschargeinvoiceline_id = ?, \n" +
                        "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nonuniqueitem_id in ( select a.nonuniqueitem_id from nonuniqueitem a "+
                        "         where a.flag_id = ? " +
                        "           and a.flagstartdate <= ? " +
                        "           and a.chargedforloss = 'N' and a.wearerinventory_id = ? )";
                DbUtils.close(stmt);
                stmt = con.prepareStatement(sqlStatementNUI);
                Flag autoDecreaseMaxInvFlag = AppServer.getInstance().
                      getAutoFlag(trans, 7, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
                Iterator it = wearerInventoriesReplacement.iterator();
                
                while(it.hasNext()) {
                    WearerInventory wInv = (WearerInventory)it.next();
                    if(wInv.getLossChargeInvoiceLine()!= null ) {
                        stmt.setLong(1, wInv.getLossChargeInvoiceLine()!=null? wInv.getLossChargeInvoiceLine().getID(): wInv.getDummyLossChargeInvoiceLine().getID());
                        stmt.setLong(2, trans.getSysUserID());
                        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                        stmt.setLong(4, autoDecreaseMaxInvFlag.getID());
                        stmt.setDate(5, invoiceDate);
                        stmt.setLong(6, wInv.getID());
                        stmt.executeUpdate();
                    }
                }
            }
        } catch (SQLException e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public void updateChargedForLossToNo(Transaction trans, ArrayList wearerInventories, Date invoiceDate) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatementNUI = "update nonuniqueitem \n"+
            "set chargedforloss = 'N',\n" +
            "losschargeinvoiceline_id = 0, \n"+
              "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nonuniqueitem_id in ( select nonuniqueitem_id    FROM NONUNIQUEITEM A\n"+
               "   WHERE A.chargedforloss = 'Y'\n"+
               "   AND A.freeitem = 'N'  and A.wearerinventory_id = ? )";
            stmt = con.prepareStatement(sqlStatementNUI);
            if (wearerInventories!=null && wearerInventories.size()!=0 ) {
                for (Iterator it = wearerInventories.iterator(); it.hasNext(); ) {
                    WearerInventory wInv = (WearerInventory)it.next();
                    // Because && binds tighter than ||, an inventory is reset when it has a real
                    // loss line. Otherwise it is reset when its dummy flag start date is set and
                    // it is not the case that the date equals the maximum date with a decrease of
                    // 0 or less. Example: a start at the maximum date with decrease 2 is reset;
                    // the same with decrease 0 is not.
                    if (wInv.getLossChargeInvoiceLine()!= null || !(wInv.getDummyFlagStartDate()== null || ABSUtil.compareSQLDates( wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate())== 0 && wInv.getDecreaseInventory()<=0)) {

                        stmt.setLong(1, trans.getSysUserID());
                        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                        stmt.setLong(3, wInv.getID());
                        stmt.executeUpdate();
                    }
                }
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean existsAutomaticFlagForNonUnique(Transaction trans, int automaticFlag, long nonUniqueItem_ID) throws ServerArchipelException {
        //Get connection with server
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        //ResultSet row data
        try {
          String sqlStatement = "select af.flag_id\n" +
                  "  from nonuniqueitem nuiq, flag f, automaticflag af \n" +
                  " where nuiq.flag_id = f.flag_id \n" +
                  "   and af.flag_id = f.flag_id \n" +
                  "   and af.automaticflag_id = ? \n" +
                  "   and nuiq.nonuniqueitem_id = ? ";

          //Create statement and result set
          stmt = con.prepareStatement(sqlStatement);
          stmt.setInt(1, automaticFlag);
          stmt.setLong(2, nonUniqueItem_ID);
          rs = stmt.executeQuery();

          if (!rs.next()) {
              return false;
          }
          return true;
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        // Also returned after a handled error.
        return false;
    }

  @Override
  public Flag getAutoFlag(Transaction trans, int type) {
    Flag flag = null;
    try {
        flag = AppServer.getInstance().getAutoFlag(trans, type, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1);
    } catch (Exception e) {
        ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    return flag;
  }

    /**
     * Builds the row-locking read of user and timestamp in the current server's dialect: FOR
     * UPDATE on Oracle, and the holdlock,rowlock table hint otherwise.
     */
    private static String getLockAndGetUpdateInfo() {
        if (isOracleServer()) {
            return "select SYSTEMUSER_ID, TIMESTAMP from NONUNIQUEITEM where NONUNIQUEITEM_ID = ? for update ";
        }
        return "select SYSTEMUSER_ID, TIMESTAMP from NONUNIQUEITEM with (holdlock,rowlock) where NONUNIQUEITEM_ID = ? ";

    }

    @Override
    public POUpdateInfo lockAndGetUpdateInfo(Transaction trans, NonUniqueItem obj, String waitForLock) throws ServerArchipelException {
        if (LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " +
                    getClass().getName(), null);
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = trans.getConnection();
            if (waitForLock != null && !waitForLock.equals("")) {
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO + " " + waitForLock);
            } else {
                stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            }
            stmt.setLong(1, obj.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
            } else {
                // Raised inside the try, so it also passes through the handler; null is returned
                // if the handler does not throw.
                throw new ServerArchipelException("", "Item was already processed by another user.");
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return null;
    }
}
