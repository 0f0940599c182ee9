/*
 * Reads and writes accounts-receivable balance periods in the ARBALANCE table, and runs the
 * queries over AR transactions and route controls that feed and check those balances. The
 * constructor's SQL strings give the parameter and column positions that create, store and
 * loadInfo bind and read. getCollection lists balances, newest end date first, optionally cut to a
 * number of periods. Every other query is scoped to the session's current business unit, or to its
 * plant for route controls. Amounts not yet tied to a balance are summed while arbalance_id is
 * empty, and updateAllTransactions then stamps those rows, so the sums must be read before the
 * stamping.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Spring repository. The CREATE, STORE, LOAD and REMOVE strings are fields of PersistenceDelegate,
 * filled in by the constructor.
 */
@Repository
public final class PDARBalance extends PersistenceDelegate<ARBalance> implements IPDARBalance{
    
	/**
	 * CREATE and STORE list the same 13 columns in the same order, so createOrStore can bind
	 * positions 1 to 13 for both. LOAD returns the columns in that order too, which loadInfo reads
	 * by index.
	 */
	public PDARBalance() {
        CREATE = "insert into ARBALANCE (arbalance_id, businessunit_id, enddate, startdate, startbalance, endbalance "
                + "	, invoiceamount, paymentamount, discountamount, miscplusamount, miscminusamount, systemuser_id "
                + "	, timestamp) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? "
                + "	, ?)";
        
        // The row's ID is both set at position 1 and matched at position 14. createOrStore binds
        // the object's own ID to both, so the key keeps its value.
        STORE = "update ARBALANCE set arbalance_id = ?, businessunit_id = ?, enddate = ?, startdate = ?, startbalance = ?,  "
                + "	endbalance = ?, invoiceamount = ?, paymentamount = ?, discountamount = ?, miscplusamount = ?, miscminusamount = ?,  "
                + "	systemuser_id = ?, timestamp = ?"
                + "   where arbalance_id = ?";
        
        LOAD = "select arbalance_id, businessunit_id, enddate, startdate, startbalance, endbalance "
                + "	, invoiceamount, paymentamount, discountamount, miscplusamount, miscminusamount, systemuser_id "
                + "	, timestamp from ARBALANCE"
                + " where arbalance_id = ? ";
        
        REMOVE = "delete from ARBALANCE where arbalance_id = ?";
    }
    
     /**
      * Builds a select of every column, adds any conditions left in the criteria, orders by newest
      * end date and maps each row to an ARBalance. The business unit is filled with an object that
      * carries only its ID.
      */
     public ArrayList getCollection(Transaction trans,SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        ArrayList al = null;
        String sqlStatement;
        long id;
        ARBalance arbalance;
        
        try{
            
            sqlStatement = "SELECT " +
                        "ARBALANCE_ID"+
                        ",BUSINESSUNIT_ID"+
                        ",ENDDATE"+
                        ",STARTDATE"+
                        ",STARTBALANCE"+
                        ",ENDBALANCE"+
                        ",INVOICEAMOUNT"+
                        ",PAYMENTAMOUNT"+
                        ",DISCOUNTAMOUNT"+
                        ",MISCPLUSAMOUNT"+
                        ",MISCMINUSAMOUNT"+
                        ",SYSTEMUSER_ID"+
                        ",TIMESTAMP"+ 
                        " FROM ARBalance WHERE 0=0 " ;
         // a leading "periods" condition limits the number of returned balances and is not part of the SQL
         int nr_periods =0;
           // A "periods" condition is only recognised when it is the first one. Its value becomes
           // the row limit and it is taken out before the WHERE text is built. For example,
           // periods = 3 returns the three balances with the latest end dates.
           if(sc!=null && sc.getField(0).equals("periods")) { 
                nr_periods = (int) sc.getValue(0);
  
               sc.removeCondition("periods", 1, nr_periods, 9);
                
          }         

             // Any remaining criteria are appended after the "WHERE 0=0" prefix, which lets the
             // text always start with " AND ". With no remaining conditions getSQLWhere yields
             // null, and then nothing is appended or bound.
             String sqlWhere = getSQLWhere(sc);
              if(sqlWhere!=null)
                  sqlStatement = sqlStatement.concat(" AND " + sqlWhere); 
              
             // Descending end date makes a period limit keep the most recent balances.
             sqlStatement += " ORDER BY ENDDATE DESC";
             
            stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere!=null) 
                doBindVariables(stmt, sc);
            
            rs = stmt.executeQuery();
            
            // The fetch size only sets the list's starting capacity. The list still grows for
            // every row read.
            al = new ArrayList(rs.getFetchSize());
            
            while(rs.next()){
            id = rs.getLong(1);
             
            arbalance = new ARBalance(id); 
              arbalance.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
              arbalance.setEndDate(rs.getDate(3));
              arbalance.setStartDate(rs.getDate(4)); 
              arbalance.setStartBalance(rs.getDouble(5));
              arbalance.setEndBalance(rs.getDouble(6));
              arbalance.setInvoiceAmount(rs.getDouble(7));
              arbalance.setPaymentsAmount(rs.getDouble(8));
              arbalance.setDiscountsAmount(rs.getDouble(9)); 
              arbalance.setMiscPlusAmount(rs.getDouble(10)); 
              arbalance.setMiscMinAmount(rs.getDouble(11));
              arbalance.setSystemUserID(rs.getLong(12));
              arbalance.setTimestamp(rs.getTimestamp(13));
                
            al.add(arbalance);
            // A limit of 0 means no limit. Otherwise the loop returns as soon as the list holds
            // exactly that many balances, and the finally block still closes the result set and
            // statement.
            if( nr_periods > 0) {
             if( al.size() == nr_periods)return al;
          }   
            } 
        } catch (Exception e) {
            // If the handler returns rather than throwing, the method falls through and returns
            // al. That is null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);           
        }
        
        return al;
    }


    /**
     * stmt is expected to be the prepared LOAD statement. Only the ID is bound. Column 1 is
     * skipped because po already holds that ID, and po is filled in place rather than copied.
     */
    public void loadInfo(Connection conn, PreparedStatement stmt, ARBalance po) throws Exception {
        ARBalance arbalance;
        ResultSet rs = null;
        
        try {
            arbalance = po;

            stmt.setLong(1,arbalance.getID());                

            rs = stmt.executeQuery();

            if (rs.next()) {
                arbalance.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                arbalance.setEndDate(rs.getDate(3));
                arbalance.setStartDate(rs.getDate(4));
                arbalance.setStartBalance(rs.getDouble(5));
                arbalance.setEndBalance(rs.getDouble(6));
                arbalance.setInvoiceAmount(rs.getDouble(7));
                arbalance.setPaymentsAmount(rs.getDouble(8));
                arbalance.setDiscountsAmount(rs.getDouble(9));
                arbalance.setMiscPlusAmount(rs.getDouble(10));
                arbalance.setMiscMinAmount(rs.getDouble(11));
                arbalance.setSystemUserID(rs.getLong(12));
                arbalance.setTimestamp(rs.getTimestamp(13));
            } else {
                // No matching row raises an SQLException that carries the handler's NO_DATA_FOUND
                // code.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally {
            // Only the result set is closed here, because the statement belongs to the caller. A
            // close failure is only logged, so it cannot replace an exception already thrown
            // above.
            if (rs != null) {
                try{ 
                    rs.close();
                }catch(Exception e){
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
        }
    }

    /**
     * Shared body of create and store. It returns the newly generated ID on insert and 0 on
     * update.
     */
    public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id=0;
        ARBalance arbalance = (ARBalance)po;

        if (createOperation) {
            // The new ID is taken from the table's sequence and put on po before the insert runs.
            // This means po carries that ID even if executeUpdate then throws.
            id = getTableNextID(conn, "ARBALANCE");
            stmt.setLong(1,id);
            po.setID(id);
        } else {
            stmt.setLong(1,arbalance.getID());
        }

        // The balance must have a business unit, or this dereference throws.
        stmt.setLong(2,arbalance.getBusinessUnit().getID());
        stmt.setDate(3,arbalance.getEndDate());
        stmt.setDate(4,arbalance.getStartDate());
        stmt.setDouble(5,arbalance.getStartBalance());
        stmt.setDouble(6,arbalance.getEndBalance());
        stmt.setDouble(7,arbalance.getInvoiceAmount());
        stmt.setDouble(8,arbalance.getPaymentsAmount());
        stmt.setDouble(9,arbalance.getDiscountsAmount());
        stmt.setDouble(10,arbalance.getMiscPlusAmount());
        stmt.setDouble(11,arbalance.getMiscMinAmount());
        // The user ID comes from the caller rather than from the object, and the timestamp is the
        // server's current time on every write.
        stmt.setLong(12,sysUserID);
        stmt.setTimestamp(13,new Timestamp(System.currentTimeMillis()));
        // Position 14 exists only in STORE's WHERE clause, so it is bound only for updates.
        if (!createOperation) stmt.setLong(14,po.getID());

        int rows = stmt.executeUpdate();

        // An update that matched no row is reported as NO_DATA_FOUND. Inserts are not checked this
        // way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        } 

        return id;
    }

    public long create(Connection conn, PreparedStatement stmt, ARBalance po, long sysUserID) throws Exception {
        return createOrStore(conn, stmt, po, sysUserID, true);        
    }

    public void store(Connection conn, PreparedStatement stmt, ARBalance po, long sysUserID) throws Exception {
        createOrStore(conn, stmt, po, sysUserID, false);        
    }
    
    /**
     * Only "businessUnit" has a column mapping. Any other name, including a differently cased one,
     * throws IllegalArgumentException.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("businessUnit"))
            return "BUSINESSUNIT_ID";
            
        throw new IllegalArgumentException("Wrong property : "+property);
    } 
    
    /**
     * Returns true when the current business unit has no ARBALANCE row yet. It also returns true
     * after a failure, if the handler does not rethrow.
     */
    public boolean isFirstRecord(Transaction trans) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        
        try{
            sqlStatement = "select arbalance_id from arbalance where businessunit_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            
            rs = stmt.executeQuery();
      
            if (rs.next())
                return false;
            else
                return true;
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return true;
        }
        finally{
            DbUtils.close(rs, stmt);        
        }
    }
    
    /**
     * Returns a balance holding only the ID of the row with the latest end date for the current
     * business unit, with its other fields left unset. It returns null when none exists. SQL
     * errors are thrown rather than handled.
     */
    public ARBalance getPreviousBalance(Transaction trans) throws ServerArchipelException, SQLException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        ARBalance arbalance=null;
        
        try{
            sqlStatement = "select arbalance_id from arbalance where businessunit_id = ? order by enddate desc ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            
            rs = stmt.executeQuery();
      
            if (rs.next())
                arbalance = new ARBalance(rs.getLong(1));
            
            return arbalance;
            
        }
       
        finally{
            DbUtils.close(rs, stmt);        
        }
    }
    
    /**
     * Sums debit transactions not yet closed, meaning closingtransaction_id is null or 0. Only
     * rows with no parent, or that are their own parent, are counted. With no matching rows SUM is
     * null, and getDouble turns that into 0.0.
     */
    public double getEndBalanceDebit(Transaction trans, int decimals) throws SQLException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        double debits = 0.0;
        
        try{
            sqlStatement = "select sum(a.amount)from artransaction a where a.debitcredit = 'D' and nvl(a.closingtransaction_id, 0) = 0 " +
                    "and a.businessunit_id = ? and (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            
            rs = stmt.executeQuery();
      
            if (rs.next())
                debits = ABSUtil.round(rs.getDouble(1), decimals);
            
            return debits;
            
        }
       
        finally{
            DbUtils.close(rs, stmt);        
        }
    }
    
    /**
     * Same as the debit sum but for 'C' rows. It has no parent filter, so child transactions are
     * included.
     */
    public double getEndBalanceCredit(Transaction trans, int decimals) throws SQLException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        double credits = 0.0;
        
        try{
            sqlStatement = "select sum(a.amount)from artransaction a where a.debitcredit = 'C' and nvl(a.closingtransaction_id, 0) = 0 " +
                    "and a.businessunit_id = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            
            rs = stmt.executeQuery();
      
            if (rs.next())
                credits = ABSUtil.round(rs.getDouble(1), decimals);
            
            return credits;
            
        }
       
        finally{
            DbUtils.close(rs, stmt);        
        }
    }
    
    /**
     * Sums transactions of one direction and one type number that are not yet assigned to a
     * balance. The transaction's direction must match its type's direction. The result is not
     * rounded, and a null sum reads as 0.0.
     */
    public double getAmountAR(Transaction trans, String debitCredit, int transactionType) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        
        try{
            sqlStatement = "select sum(a.amount)from artransaction a, artransactiontype b where a.debitcredit = ? and nvl(a.arbalance_id, 0) = 0 " +
                    "and a.businessunit_id = ? and b.debitcredit = a.debitcredit and b.artransactiontype_id = a.artransactiontype_id " +
                    "and b.typenumber = ? and (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, debitCredit);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            stmt.setInt(3, transactionType);
            
            rs = stmt.executeQuery();
      
            if (rs.next())
                return rs.getDouble(1);
            
            return 0.0;
            
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return 0.0;
        }
        finally{
            DbUtils.close(rs, stmt);        
        }
    }
    
    /**
     * plus selects unassigned debits whose type number is not 1, 2 or 4. Otherwise it selects
     * unassigned credits whose type number is not 2, 4 or 5. Parent filtering is the same as in
     * getAmountAR.
     */
    public double getMiscAmount(Transaction trans, boolean plus) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        
        try{
            sqlStatement = "select sum(a.amount)from artransaction a, artransactiontype b where a.debitcredit = ? and nvl(a.arbalance_id, 0) = 0 " +
                    "and a.businessunit_id = ? and b.debitcredit = a.debitcredit and b.artransactiontype_id = a.artransactiontype_id " +
                    "and (nvl(a.parentartransaction_id, 0) = 0 or a.parentartransaction_id = a.artransaction_id) ";
                    
            if(plus)
                sqlStatement += " and b.typenumber <> 1 and b.typenumber <> 2 and b.typenumber <> 4 ";
            else
                sqlStatement += " and b.typenumber <> 2 and b.typenumber <> 4 and b.typenumber <> 5";
            
            stmt = con.prepareStatement(sqlStatement);
        
            // The direction follows the same flag as the excluded type numbers, so the two parts
            // of the query stay paired.
            String debitCredit = "";
            if(plus)
                debitCredit = "D";
            else
                debitCredit = "C";
                
            stmt.setString(1, debitCredit);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            
            rs = stmt.executeQuery();
      
            if (rs.next())
                return rs.getDouble(1);
            
            return 0.0;
            
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return 0.0;
        }
        finally{
            DbUtils.close(rs, stmt);        
        }
    }
    
    /**
     * Stamps every unassigned parent-level transaction of the current business unit with balance
     * id. After this, getAmountAR and getMiscAmount no longer see those rows. Child rows pointing
     * to another parent are left unassigned.
     */
    public void updateAllTransactions(Transaction trans, long id) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement=null;
        
        try{
            sqlStatement = "update artransaction set arbalance_id = ? where nvl(arbalance_id, 0) = 0 and businessunit_id = ? " +
                            "and (nvl(parentartransaction_id, 0) = 0 or parentartransaction_id = artransaction_id) ";
                            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            
            stmt.executeUpdate();
        }
            
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally{
            DbUtils.close(stmt);   
        }
    }
    
    /**
     * Attaches the balance to every unassigned route control with settlementstatus 3. These rows
     * are selected by the business unit's plant, not by the business unit itself.
     */
    public void updateAllRouteControls(Transaction trans, long id) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement=null;
        
        try{
            sqlStatement = "update routecontrol set arbalance_id = ? where nvl(arbalance_id, 0) = 0 and plant_id = ? and settlementstatus = 3  ";
                            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
            
            stmt.executeUpdate();
        }
            
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally{
            DbUtils.close(stmt);   
        }
    }
    
    /**
     * Undoes updateAllTransactions for one balance. It has no parent filter, so any row carrying
     * that ID is cleared, including child rows.
     */
    public void updateAllTransactionsForReopen(Transaction trans, long id) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement=null;
        
        try{
            sqlStatement = "update artransaction set arbalance_id = null where arbalance_id = ? and businessunit_id = ? ";
                            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            
            stmt.executeUpdate();
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally{
            DbUtils.close(stmt);   
        }
    }
    
    /**
     * Only route controls still at settlementstatus 3 are detached. Ones whose status has changed
     * since keep the balance ID.
     */
    public void updateAllRouteControlsForReopen(Transaction trans, long id) throws ServerArchipelException{
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        String sqlStatement=null;
        
        try{
            sqlStatement = "update routecontrol set arbalance_id = null where arbalance_id = ? and plant_id = ? and settlementstatus = 3  ";
                            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.executeUpdate();
        }
            
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
            return;
        }
        finally{
            DbUtils.close(stmt);   
        }
    }
    
    // compares the route totals of settled, unbalanced route controls with the matching AR amounts
    public boolean checkAmounts1(Transaction trans, ProxyCallbackProgressListener proxyPL, int decimals) throws ServerArchipelException, SQLException{
        // One row per route control that has settlementstatus 3, is not yet in a balance and
        // belongs to the current plant. Each row pairs the route control's charge and COD totals
        // with sums of type-1 debit transactions on its invoices: paymenttype 1 for the charge
        // total and 0 for the COD total.
        Connection con = trans.getConnection();
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String sqlStatement = null;
        double totalChargeRoute=0.0;
        double totalChargeAR=0.0;
        double totalCODRoute=0.0;
        double totalCODAR=0.0;
        Date date = null;
        boolean checkOK=true;
        int routenr;
        
        try{
        sqlStatement = "select a.originaldrivingdate,d.routenumber,a.totalchargepaythisamnt," +
                "(select sum(b.amount) from artransaction b ,artransactiontype c,invoiceheader i where i.routecontrol_id = a.routecontrol_id and b.invoiceheader_id = i.invoiceheader_id and b.debitcredit = 'D' and b.artransactiontype_id =  c.artransactiontype_id and c.debitcredit = 'D' and c.typenumber = 1 and b.paymenttype = 1 and b.businessunit_id = ? and b.route_id = d.route_id " +
                "and (nvl(b.parentartransaction_id, 0) = 0 or b.parentartransaction_id = b.artransaction_id)),a.totalcodpaythisamnt," +
                "(select sum(e.amount) from artransaction e ,artransactiontype f,invoiceheader i2 where i2.routecontrol_id = a.routecontrol_id and e.invoiceheader_id = i2.invoiceheader_id and e.debitcredit = 'D' and e.artransactiontype_id =  f.artransactiontype_id and f.debitcredit = 'D' and f.typenumber = 1 and e.paymenttype = 0 and e.businessunit_id = ? and e.route_id = d.route_id " +
                "and (nvl(e.parentartransaction_id, 0) = 0 or e.parentartransaction_id = e.artransaction_id))" +
                " from routecontrol a,route d where a.settlementstatus=3 and nvl(a.arbalance_id, 0) = 0 and a.route_id = d.route_id and a.plant_id = ?";
        
        stmt = con.prepareStatement(sqlStatement);
        // Positions 1 and 2 scope the two subqueries to the business unit, and position 3 scopes
        // the outer query to the plant.
        stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
        stmt.setLong(3, getSession().getCurrentBusinessUnit().getPlant().getID());
        
            
        rs = stmt.executeQuery();
            
        
            // The loop keeps going after a mismatch, so every route control is reported to the
            // listener. A subquery with no rows gives null, which getDouble reads as 0.0.
            while(rs.next()){
                    date = rs.getDate(1);
                    routenr = rs.getInt(2);
                    totalChargeRoute = ABSUtil.round(rs.getDouble(3), decimals);
                    totalChargeAR = ABSUtil.round(rs.getDouble(4), decimals);
                    totalCODRoute = ABSUtil.round(rs.getDouble(5), decimals);
                    totalCODAR = ABSUtil.round(rs.getDouble(6), decimals);
                    // Fixed-width report line: the locale-default date padded to 14 and the route
                    // number to 8. It then shows COD route and AR totals right-aligned in 15 each,
                    // and charge route and AR totals in 18 each, with three spaces between
                    // amounts.
                    proxyPL.setMessage(ABSUtil.rightPad(DateFormat.getDateInstance().format(date),14, ' ') + ABSUtil.rightPad(String.valueOf(routenr),8, ' ') + ABSUtil.LeftPad(String.valueOf(totalCODRoute), 15, ' ') + "   " + ABSUtil.LeftPad(String.valueOf(totalCODAR), 15, ' ') + "   " +
                        ABSUtil.LeftPad(String.valueOf(totalChargeRoute),18, ' ') + "   " + ABSUtil.LeftPad(String.valueOf(totalChargeAR),18, ' '));
                    // Combined totals are compared after rounding. For example, charge 100.00 plus
                    // COD 50.00 on the route is 150.00, while 100.00 plus 49.99 in AR is 149.99,
                    // so the check fails.
                    if (ABSUtil.round(totalChargeRoute + totalCODRoute, decimals) != ABSUtil.round(totalChargeAR + totalCODAR, decimals))
                        checkOK = false;
                }     
        }
        finally{
            DbUtils.close(rs, stmt);        
        }
                    
        // True only when every row matched, and also true when there were no rows. SQL errors
        // propagate after the finally block closes the result set and statement.
        return checkOK;         
    }    
    
    
                        
}
