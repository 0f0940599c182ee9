package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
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
 * This DAO is for WearerEmployment rows as children of a Wearer. It maps search properties to SQL
 * columns and builds the search-field list, explaining failed wearer-number lookups condition by
 * condition.
 */
@Repository
public final class PDWearerEmployment extends PDPOChild<WearerEmployment> implements IPDWearerEmployment {

    /**
     * This method gets the corresponding DB column name for
     * a property.
     *
     * @param property <code>String</code> containing the property name.
     *
     * @return <code>String</code> with the corresponding DB column name.
     */
    public String getDBColumnByProperty(String property) {

        if(property.equals("wearer_id")) return "WEAREREMPLOYMENT.WEARER_ID";
        if(property.equals("wearerNumber")) return "WEARER.WEARERNUMBER";
        if(property.equals("searchName")) return "WEARER.SEARCHNAME";
        if(property.equals("fullName")) return "WEARER.FULLNAME";
        if(property.equals("emblemName")) return "WEARER.EMBLEMNAME";
        if(property.equals("wearer.customeremployeenumber")) return "WEARER.CUSTOMEREMPLOYEENUMBER";
        if(property.equals("wearer.sex")) return "WEARER.SEX";
        if(property.equals("wearer.dummyforpool")) return "WEARER.DUMMYFORPOOL";
        if(property.equals("dateActive")) return "WEARER.DATEACTIVE";
        if(property.equals("dateInactive")) return "WEARER.DATEINACTIVE";
        if(property.equals("wearer.remark")) return "WEARER.REMARK";
        if(property.equals("wearer.flag_id")) return "WEARER.FLAG_ID";
        if(property.equals("flag.code")) return "FLAG.CODE";

        if(property.equals("weareremployment_id")) return "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID";
        if(property.equals("sequenceNumber")) return "WEAREREMPLOYMENT.SEQUENCENUMBER";
        if(property.equals("department.department_id")) return "DEPARTMENT.DEPARTMENT_ID";
        if(property.equals("department.departmentnumber")) return "DEPARTMENT.DEPARTMENTNUMBER";
        if(property.equals("department.description")) return "DEPARTMENT.DESCRIPTION";
        if(property.equals("locker_id")) return "LOCKER.LOCKER_ID";
        if(property.equals("bank")) return "LOCKER.BANK";
        if(property.equals("locker")) return "LOCKER.LOCKER";
        if(property.equals("garmentdispenser.garmentdispenser_id")) return "WEAREREMPLOYMENT.GARMENTDISPENSER_ID";
        if(property.equals("garmentdispenser.code")) return "GARMENTDISPENSER.CODE";
        if(property.equals("garmentdispenser.description")) return "GARMENTDISPENSER.DESCRIPTION";
        if(property.equals("wearerfunction.wearerfunction_id")) return "WEARERFUNCTION.WEARERFUNCTION_ID";
        if(property.equals("wearerfunction.code")) return "WEARERFUNCTION.CODE";
        if(property.equals("wearerfunction.description")) return "WEARERFUNCTION.DESCRIPTION";
        if(property.equals("weareremployment.distributionpoint_id")) return "WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID";
        if(property.equals("weareremployment.deliverypoint_id")) return "WEAREREMPLOYMENT.DELIVERYPOINT_ID";
        if(property.equals("deliverypoint.code")) return "DELIVERYPOINT.Code";
        if(property.equals("deliverypoint.description")) return "DELIVERYPOINT.DESCRIPTION";
        if(property.equals("dispenseCredit")) return "WEAREREMPLOYMENT.DISPENSECREDIT";    
        
        
       
        // Both "customer" and "customerEmployeeNumber" resolve to WEARER columns even though this
        // DAO queries employments.
        if (property.equals("customer")) return  "WEARER.CUSTOMER_ID";;
        if(property.equals("customerEmployeeNumber")) return "WEARER.CUSTOMEREMPLOYEENUMBER";
        if(property.equals("WEGarmentsBudgetChangeDate")) return  "WEAREREMPLOYMENT.GARMENTSBUDGETCHANGEDATE";
        if(property.equals("WGarmentsBudgetChangeDate")) return "WEARER.GARMENTSBUDGETCHANGEDATE";

        /** EXTERNAL SEARCH NAMING SPACE */
        if (property.equals("EXTSRCH_ADMINNUMBER")) return "w.customeremployeenumber";;
        if (property.equals("EXTSRCH_BANK")) return "l.bank";;
        if (property.equals("EXTSRCH_CONSPOINTCODE")) return "dip.distributionpointnumber";
        if (property.equals("EXTSRCH_CONSPOINTDESC")) return "dip.description";
        if (property.equals("EXTSRCH_COSTCENTRE")) return "cc.code";
        if (property.equals("EXTSRCH_DATEACTIVE")) return "w.dateactive";
        if (property.equals("EXTSRCH_WEARERFULLNAME")) return "w.fullname";
        if (property.equals("EXTSRCH_FUNCTIONCODE")) return "wf.code";
        if (property.equals("EXTSRCH_FUNCTIONDESC")) return "wf.description";
        if (property.equals("EXTSRCH_LOCKER")) return "l.locker";
        if (property.equals("EXTSRCH_SEARCHNAME")) return "w.searchname";
        if (property.equals("EXTSRCH_SEX")) return "w.sex";
        if (property.equals("EXTSRCH_WEARERNUMBER")) return "w.wearernumber";
        if (property.equals("EXTSRCH_CUSTOMER_ID")) return "c.customer_id";
        if (property.equals("EXTSRCH_WEARER_ID")) return "w.wearer_id";
        if (property.equals("EXTSRCH_WEAREREMPLOYMENT_ID")) return "we.weareremployment_id";
        if (property.equals("EWIS_WearerInventory_ID")) return "wy.wearerinventory_id";

        // Any property without a mapping is rejected, and the diagnostic path in
        // getCollectionForSearchField relies on every criteria field being mappable.
        throw new IllegalArgumentException("Wrong property : "+property);
    }

    /**
     * This method gets the errormessage for <parentpo>_ID(s) not found (in update or delete
     * statements)
     *
     * @param po PersistentObject whose class is <ClassName>
     *
     * @return <code>String</code> with the error message.
     */
    protected String getErrorMessage(PersistentObject po) {
        WearerEmployment weareremployment = (WearerEmployment) po;
        // The sequence number identifies which of the wearer's employments the message refers to.
        return getResourceBundle().getString("WearerEmployment") + " " + weareremployment.getSequenceNumber();
    }

    /**
     * This method gets retrieves the parent objects' ID.
     *
     * @param po PersistentObject whose class is <ClassName>
     *
     * @return <code>long</code> with the parent id.
     */
    protected long getParentID(PersistentObject po) {
        WearerEmployment weareremployment = (WearerEmployment) po;
        // The parent is the wearer, so a WearerEmployment without a wearer fails here.
        return weareremployment.getWearer().getID();       
    }

    /**
     * This method gets a collection of zero or more PersistentObjects from the database,
     * only loading fields needed for the associated search list and search field.
     *
     * @param pl CallbackObject that will receive progress
     * notification
     * @param trans Transaction
     * @param sc SelectionCriteria with the properties the collection must match.
     *
     * @return <code>ArrayList</code> with zero or more persistent objects.
     *
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtSeq = null;
        ResultSet rs = null;
        ResultSet rsSeq = null;
        ArrayList al = null;

        // This call's result is discarded.
        getSession().getCurrentLanguage().getID();
        ProxyCallbackProgressListener proxyPL = null;

        try {
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage("");
            }

            con = trans.getConnection();

            String sqlStatement = "SELECT " +
                                               "WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID, " +
                                               "WEAREREMPLOYMENT.WEARER_ID, " +
                                               "WEAREREMPLOYMENT.SEQUENCENUMBER, " +
                                               "WEARER.WEARERNUMBER, " +
                                               "WEARER.SEARCHNAME, " +
                                               "WEARER.FULLNAME, " +
                                               "WEARER.CUSTOMEREMPLOYEENUMBER, " +
                                               "WEAREREMPLOYMENT.LOCKER_ID, " + 
                                               "LOCKER.LOCKER, " + 
                                               "LOCKER.BANK, "  +
                                               "DEPARTMENT.DESCRIPTION " +
                               "FROM WEAREREMPLOYMENT " +
                               "       left outer join LOCKER on LOCKER.LOCKER_ID = WEAREREMPLOYMENT.LOCKER_ID " +
                               ", WEARER, " +
                               "DISTRIBUTIONPOINT, " +
                               "DEPARTMENT " +

                               "WHERE WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID " +
                               "AND WEAREREMPLOYMENT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                               "and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " ;

            // The extra conditions are appended after the fixed joins with AND. Variables are
            // bound only when a WHERE fragment exists, so its placeholders must come from the same
            // SelectionCriteria.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            // Results are ordered by wearer number and then by employment sequence.
            sqlStatement = sqlStatement.concat(" ORDER BY WEARER.WEARERNUMBER, WEAREREMPLOYMENT.SEQUENCENUMBER");

            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmtSeq = con.prepareStatement(" SELECT MIN(WEAREREMPLOYMENT.SEQUENCENUMBER), MAX(WEAREREMPLOYMENT.SEQUENCENUMBER) " +
                                           " FROM WEAREREMPLOYMENT " +
                                           " WHERE WEAREREMPLOYMENT.WEARER_ID = ? " );

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, so the list may still grow beyond this initial
            // capacity.
            al = new ArrayList(rs.getFetchSize());

            boolean oneRecordFound = false;

            if (proxyPL != null) {
                int unitsBar;
                // The scroll-insensitive statement allows jumping to the last row to count the
                // results for the progress bar. The cursor must be rewound with beforeFirst, or
                // the loop below would read nothing.
                if (rs.last()) {
                    unitsBar = rs.getRow();

                    // When the count is not positive, the progress bar keeps the initial 100
                    // units.
                    if (unitsBar > 0) {
                        proxyPL.setNoOfUnitsBar(unitsBar);
                    }

                    rs.beforeFirst();
                }
            }

            WearerEmployment weareremployment;
            Wearer wearer;

            while (rs.next()) {
                oneRecordFound = true;

                weareremployment = new WearerEmployment(rs.getLong(1));

                long wearerId = rs.getLong(2);
                wearer = new Wearer(wearerId);
                wearer.setWearerNumber(rs.getLong(4));
                wearer.setSearchName(rs.getString(5));
                wearer.setFullName(rs.getString(6));
                wearer.setCustomerEmployeeNumber(rs.getString(7));

                weareremployment.setWearer(wearer);

                weareremployment.setSequenceNumber(rs.getShort(3));

                //if Locker not null
                long lockerID = rs.getLong(8);
                if (rs.wasNull()) {
                    weareremployment.setLocker(null);
                }
                else{
                    Locker locker = new Locker(lockerID);
                    locker.setLocker(rs.getString(9));
                    locker.setBank(rs.getString(10));
                    weareremployment.setLocker(locker);
                }

                // Only the department description is loaded for the search list; the distribution
                // point and department carry no IDs.
                DistributionPoint dp = new DistributionPoint();
                Department department = new Department();
                department.setDescription(rs.getString(11));
                dp.setDepartment(department);
                weareremployment.setDistributionPoint(dp);

                /**
                 * Get the min and max sequence numbers from the database
                 */
                stmtSeq.setLong(1, wearerId);
                rsSeq = stmtSeq.executeQuery();
                if (rsSeq.next()) {
                    // getInt maps the NULL aggregates to 0, but every row here has at least its
                    // own employment, so MIN and MAX are present.
                    weareremployment.getWearer().setMinWearerEmploymentSeq(rsSeq.getInt(1));
                    weareremployment.getWearer().setMaxWearerEmploymentSeq(rsSeq.getInt(2));
                }

                al.add(weareremployment);

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }
            }

            if(!oneRecordFound){

               /*
                * NOT oneRecordFound AND sqlWhere contains wearerNumber = ?
                */
                if(sqlWhere != null && sqlWhere.indexOf("WEARER.WEARERNUMBER = ?")>=0){

                    String errorMsg = "";

                    /**
                     * Select the employment by wearer number, customer and sequence number
                     * only, together with the columns of the other conditions. Then we
                     * execute this one and report which conditions did not match.
                     */
                    String newSql = "SELECT distinct WEAREREMPLOYMENT.WEAREREMPLOYMENT_ID ";
                    int noOfCond = sc.getNoConditions();
                    int saveIndexWearerNumber = -1;
                    int saveIndexCustomerID = -1;
                    int saveSequenceNumber = -1;
                    StringBuilder builder = new StringBuilder(newSql);

                    // This records where the wearer number, customer and sequence number
                    // conditions sit, because they are bound into the fixed WHERE of the
                    // diagnostic query. Every other condition becomes an extra selected column so
                    // its stored value can be compared afterwards. If the criteria lack customer
                    // or sequenceNumber, the saved index stays -1 and sc.getValue(-1) is called.
                    for(int i=0; i<noOfCond; i++){
                       if(sc.getField(i).equals("wearerNumber"))saveIndexWearerNumber = i;
                       else if (sc.getField(i).equals("customer")) saveIndexCustomerID = i;
                       else if (sc.getField(i).equals("sequenceNumber")) saveSequenceNumber = i;
                       else ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{", ",
                            getDBColumnByProperty(sc.getField(i))});
                     }

                    newSql = builder.toString();
                    String newSqlTables = " FROM WEAREREMPLOYMENT, WEARER ";
                    // Only the three key conditions are applied here, so the row is found even
                    // when the other conditions fail. That lets each failing condition be reported
                    // with the value actually stored.
                    String newSqlWhere = " where WEAREREMPLOYMENT.WEARER_ID = WEARER.WEARER_ID and " +
                                          " WEARER.WEARERNUMBER = ? and WEARER.CUSTOMER_ID = ? and " +
                                          " WEAREREMPLOYMENT.SEQUENCENUMBER = ? ";

                    newSql = newSql + newSqlTables + newSqlWhere;

                    // The first statement is closed before stmt is reassigned, because the finally
                    // block closes only the last statement held in stmt.
                    DbUtils.close(stmt);
                    stmt = con.prepareStatement(newSql);
                    stmt.setObject(1, sc.getValue(saveIndexWearerNumber));
                    stmt.setObject(2, sc.getValue(saveIndexCustomerID));
                    stmt.setObject(3, sc.getValue(saveSequenceNumber));
                    rs = stmt.executeQuery();

                    /**
                     * Analyze previous query
                     */
                    if(rs.next()){
                        // Column 1 of the diagnostic query is WEAREREMPLOYMENT_ID, so the extra
                        // condition columns start at 2 and are read in the same order in which the
                        // first loop appended them. The three key fields appended no column and
                        // are skipped here without advancing the position.
                        int posToTakeObject = 2;
                        Date dbObj;
                        for(int i=0; i<noOfCond; i++){
                            if(sc.getField(i).equals("wearerNumber")){}
                            else if(sc.getField(i).equals("customer")){}
                            else if(sc.getField(i).equals("sequenceNumber")){}
                            else{
                                if(sc.getField(i).equals("dateActive")){
                                    dbObj = rs.getDate(posToTakeObject);
                                    if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)){
                                        errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer1")+" " + dbObj;
                                    }
                                }else if(sc.getField(i).equals("wearer.dummyforpool")){

                                    String dbObj1 = rs.getString(posToTakeObject);
                                    if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj1)){
                                        errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer4");
                                    }
                                } else{
                                    if(sc.getField(i).equals("dateActive")){
                                        dbObj = rs.getDate(posToTakeObject);
                                        if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)){
                                            errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer1")+" " + dbObj;
                                        }
                                    }else if(sc.getField(i).equals("dateInactive")){
                                        dbObj = rs.getDate(posToTakeObject);
                                        if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)){
                                            errorMsg += "\n - "+ getResourceBundle().getString("msgPDWearer5")+" " +dbObj;
                                        }
                                    }else{
                                        if(!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15")+ " "+ getDBColumnByProperty(sc.getField(i))+":"+rs.getObject(posToTakeObject);
                                    }
                                }
                               // The position only advances for non-key conditions, which keeps it
                               // aligned with the column list built above. For example, with the
                               // conditions wearerNumber, dateActive, customer and sequenceNumber,
                               // dateActive is read from column 2.
                               posToTakeObject++;
                            }
                        }
                    }else {
                        // No employment exists for this wearer number, customer and sequence
                        // number at all, so a single message replaces the per-condition list.
                        errorMsg = "\n - " + getResourceBundle().getString("msgPDWearer3");
                    }
                    // The WarningException is thrown even when every extra condition matched and
                    // errorMsg is still empty. The outer catch hands it to ExceptionHandlerServer
                    // and the method returns null.
                    throw new WarningException(errorMsg,"");
                }
            }
        } catch (ProcessCancelledException pce) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            al = null;
        } finally {
            try {
                DbUtils.close(rs, stmt);

                if(rsSeq != null){
                   rsSeq.close();
                }

                if (stmtSeq != null) {
                   stmtSeq.close();
                }

                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

}
