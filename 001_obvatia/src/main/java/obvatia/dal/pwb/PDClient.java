package obvatia.dal.pwb;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.garment.IPDFlag;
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

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    private IPDAddress pdAddress;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    private IPDDepartmentRoom pdDepartmentRoom;
    private IPDClientCategory pdClientCategory;
    private IPDClientContactPerson pdClientContactPerson;
    private IPDClientFinishingMethod pdClientFinishingMethod;
   private IPDClientBillingInfo pdClientBillingInfo;
    private IPDFlag pdFlag;

    private IPDLTXSortingScheme pdLTXSortingScheme;
    private IPDBankInstitution pdBankInstitution;
    private IPDClientRentAdjustment pdClientRentAdjustment;
    private IPDNoBudgetClient pdNoBudgetClient;

    private IPDCustomer pdCustomer;

    private IPDDialogFlexFields pdDialogFlexFields;

    private static final String LOAD_CLIENT_LINK = "select CLIENTNUMBER, NAME from CLIENT_LINK "
                + "where CLIENT_LINK_ID = ?";

    public PDClient() {
        this.CREATE = getSQLInsert();
        this.STORE = getSQLUpdate();
        this.REMOVE = getSQLDelete();
        this.LOAD = getSQLSelectOneRecord();
        this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    @Override
    public ArrayList<Client> getCollectionForSearchField(CallbackObject pl, Transaction trans,
            SelectionCriteria sc) throws ServerArchipelException {

	Connection con = trans.getConnection();

	PreparedStatement stmt = null;

	ResultSet rs = null;

	ArrayList<Client> al = null;

        ProxyCallbackProgressListener proxyPL = null;

        Date currentDate = new Date(System.currentTimeMillis());

        Long bu_id = -1l;

        boolean hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");


        try {

            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage("");
            }

	    String sqlStatement = "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, " +
                                  "C.CLIENTNUMBER, C.SEARCHNAME, C.NAME, C.CUSTOMER_ID, " +
                                  "CUST.CUSTOMERNUMBER, C.ADMINNUMBER, C.CLIENTTYPE, " +
                                  "CR.DEPARTMENTROOM_ID, DR.ROOMNUMBER, DR.Department_Id, " +
                                  "DEP1.DEPARTMENTNUMBER, CPP.Distributionpoint_Id, " +
                                  "DIP.Department_Id, DEP.DEPARTMENTNUMBER, " +
                                  "CR.deceaseddate, C.DATEINACTIVE, c.presortnumber from ";

            sqlStatement += "CLIENT" + " C left outer join ("
                         + "CLIENTRESIDENT" + " CR left outer join ("
                         + "DEPARTMENTROOM" + " DR left outer join "
                         + "DEPARTMENT" + " DEP1 on DR.Department_Id = DEP1.Department_Id)"
                         + "on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) "
                         + "on C.CLIENT_ID = CR.CLIENT_ID left outer join ("
                         + "CLIENTPRIVATEPERSON" + " CPP left outer join ("
                         + "DISTRIBUTIONPOINT" + " DIP left outer join "
                         + "DEPARTMENT"
                         + " DEP on DIP.Department_Id = DEP.Department_Id) on CPP.DISTRIBUTIONPOINT_ID = DIP.Distributionpoint_Id) "
                         + "on C.CLIENT_ID = CPP.CLIENT_ID, " + "CUSTOMER" + " CUST "
                         + "where C.CUSTOMER_ID = CUST.CUSTOMER_ID ";


            //Filter Stops if its the case
            boolean bRemoveResNoStop = false;
            // The residentsWithNoStops condition is removed from sc so getSQLWhere does not turn
            // it into SQL; it is applied in Java per row instead. This mutates the caller's
            // criteria.
            if (sc != null && sc.getConditionForField("residentsWithNoStops") != null) {
                bRemoveResNoStop = true;
                sc.removeCondition(sc.getConditionForField("residentsWithNoStops"));
            }

            SelectionCriteria.ConditionObject co = null;

            long filterForProcessingOrInvoiceingBU = -1;
            // sc is dereferenced here without a null check, unlike the checks above and below, so
            // a null sc fails here.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {
                // Only positive ids enable the filter; the condition is removed either way so it
                // never reaches getSQLWhere.
                if (((Long)co.value) > 0) {
                    filterForProcessingOrInvoiceingBU = (Long)co.value;
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingBU > 0) {

                // Three placeholders, all bound to the same business unit id: the default unit,
                // then the processing or invoicing unit in CUSTOMERACTIVITIES.
                sqlStatement += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
                "     OR \n" +
                "     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
                "             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?))) \n" +
                "";

            }


            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
                if (co.value != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long)co.value;
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {


                // Four placeholders, as above plus the internal processing unit, all bound to the
                // same id.
                sqlStatement += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
                "     OR \n" +
                "     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
                "             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ? OR CA.INTERNALPROCESSINGBU_ID = ?))) \n" +
                "";

            }

            // This condition is always removed from sc, but its SQL is only added when neither
            // explicit BU filter is active, because those filters already restrict by business
            // unit.
            if (sc != null && sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice") != null) {
                bu_id = ((Long)sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice").value).longValue();
                String sqlInternalCalc = "";
                // The extra placeholder exists only with the INTERNALCALC module, which changes
                // the parameter count bound later.
                if (hasINTERNALCALC) {
                    sqlInternalCalc = " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ";
                }
                
                String additionalSQL =
                "(cust.defaultbusinessunit_id = ? or " +
                        "exists (select 1 from " + "CUSTOMERACTIVITIES" + " " +
                        " where " + "CUSTOMERACTIVITIES" + ".CUSTOMER_ID = CUST.CUSTOMER_ID" +
                        " and (" + "CUSTOMERACTIVITIES" + ".PROCESSBUSINESSUNIT_ID = ?" +
                        " or " + "CUSTOMERACTIVITIES" + ".Invoicebusinessunit_Id = ? " + sqlInternalCalc +")))";
                
                sc.removeCondition(sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice"));
                //If FILTERFORPROCESSINGORINVOICEINGBU or FILTERFORPROCESSINGORINVOICEINGORINTERNALBU exist, skip placing additionalSQL
                if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0) {
                    sqlStatement = sqlStatement.concat(" AND " + additionalSQL);
                }
            }

            // Built after all special conditions are removed, so it holds only plain property
            // conditions.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            }

            // Scroll-insensitive so the progress bar can jump to the last row to count rows and
            // then rewind with beforeFirst; a forward-only cursor would fail on last().
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Bind order must follow the order the fragments were appended to the SQL: the
            // three-parameter BU filter, then the four-parameter BU filter, then the default-BU
            // fragment, then the generic where clause. Changing the append order without changing
            // this order binds values to the wrong placeholders.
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

            //If FILTERFORPROCESSINGORINVOICEINGBU or FILTERFORPROCESSINGORINVOICEINGORINTERNALBU exist, skip placing additionalSQL
            if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0 && bu_id > -1) {

                // The INTERNALCALC placeholder sits last in the fragment, but all four values are
                // the same bu_id, so binding it first still fills the right count: four with the
                // module, three without.
                if (hasINTERNALCALC) {
                    stmt.setLong(index++, bu_id);
                }

                    stmt.setLong(index++, bu_id);
                    stmt.setLong(index++, bu_id);
                    stmt.setLong(index++, bu_id);
                }

            // doBindVariables starts at the next free index, after all business unit placeholders.
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint; the list still grows as rows are added.
            al = new ArrayList<Client>(rs.getFetchSize());
            boolean bAddClient = true;
            ClientResident cr = null;

            // Counts rows only when a listener exists; rs.last() returns false on an empty result,
            // and then the bar keeps its 100 units.
            if (proxyPL != null && rs.last()) {

                int unitsBar = rs.getRow();
                if (unitsBar > 0)
                    proxyPL.setNoOfUnitsBar(unitsBar);
                rs.beforeFirst();
            }

            while (rs.next()) {

                Client client = null;

                long id = rs.getLong(1);

                // The subtype is decided by which outer-joined id is non-null: a resident row wins
                // over a private person row. A client in neither table is logged and skipped
                // rather than failing the whole search.
                long idTemp = rs.getLong(2);
                if (!rs.wasNull()) {
                    client = new ClientResident(id);
                } else {
                    idTemp = rs.getLong(3);
                    if (rs.wasNull()) {
                        String inconsistentClientUserMessage=String.format("Inconsistent CLIENT table: No matching found in RESIDENT or PRIVATEPERSON for the Client with ID = %d.", id);
                        Exception InconsistentClientEx=new RuntimeException(inconsistentClientUserMessage);
                        ExceptionHandlerServer.handleWithLogOnly(InconsistentClientEx, "");
                        continue;
                    }

                    client = new ClientPrivatePerson(id);
                }

                client.setClientNumber(rs.getLong(4));

                client.setSearchName(rs.getString(5));

                client.setName(rs.getString(6));

                client.setCustomer(new Customer(rs.getLong(7)));

                client.getCustomer().setNumber(rs.getLong(8));

                client.setAdminNumber(rs.getString(9));
                client.setClientType(rs.getInt(10));

                bAddClient = true;

                if (client instanceof ClientResident) {

                    cr = (ClientResident) client;

                    cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(11)));

                    cr.getDepartmentRoom().setRoomNumber(rs.getString(12));

                    cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(13)));

                    cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(14));

                    // Column 18 is only read for residents; for private persons it is null from
                    // the outer join.
                    cr.setDeceseadDate(rs.getDate(18));

                    // With residentsWithNoStops requested, residents whose deceased date is today
                    // or earlier are dropped. For example, with today as the current date, a
                    // deceased date of yesterday gives a comparison of 0 or less and the client is
                    // left out.
                    if ((bRemoveResNoStop) && (cr.getDeceseadDate() != null) && (
                                ABSUtil.compareSQLDates(cr.getDeceseadDate(), currentDate)
                                    <= 0)) {
                        bAddClient = false;
                    }


                } else {

                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;

                    cpp.setDistributionPoint(new DistributionPoint(rs.getLong(15)));

                    cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(16)));

                    cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(17));

                }

                client.setDateInactive(rs.getDate(19));
                client.setPresortNumber(rs.getInt(20));

                if (bAddClient) {
                    al.add(client);
                }
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }

            }
            
            // Runs only when an exact client number search found nothing. It re-queries the client
            // by number alone and explains which other condition excluded it, reported through a
            // WarningException instead of an empty list.
            if (al.isEmpty() && sqlWhere != null && sqlWhere.indexOf("C.CLIENTNUMBER = ?") >= 0) {
                //find out what conditions didn't match
                String errorMsg = "";
                
                StringBuffer newSqlBuff = new StringBuffer("select distinct C.CLIENTNUMBER ");
                int noOfCond = sc.getNoConditions();
                int saveIndexClientNumber = -1;
                int saveIndexCustomerID = -1;
                // Collects one select column per remaining condition. The column order here must
                // match the posToTakeObject walk below, which skips the same two fields.
                for (int i=0; i<noOfCond; i++) {
                    //don't evaluate these fields - same as client Number
                    if (sc.getField(i).equals("customer")) {
                        saveIndexCustomerID = i;
                        continue;
                    }
                    if (sc.getField(i).equals("clientNumber")) {
                        saveIndexClientNumber = i;
                        continue;
                    }
                    
                    newSqlBuff.append("," + getDBColumnByProperty(sc.getField(i)));
                }

                String newSql = newSqlBuff.toString();
                String newSqlTables = " from CLIENT C ";
                String newSqlWhere = " where C.CLIENTNUMBER = ? ";
                // sc.getValue(saveIndexClientNumber) below assumes a clientNumber condition
                // exists. The sqlWhere check above implies it, but an index of -1 would fail
                // there.
                if (saveIndexCustomerID != -1) {
                    newSqlWhere += " and C.CUSTOMER_ID = ? ";
                }
                newSql = newSql + newSqlTables + newSqlWhere;
                
                // Closes the first result set before reuse so the finally block closes only the
                // second statement.
                DbUtils.close(rs, stmt);//close rs and stmt from statement above and reuse these variables
                stmt = con.prepareStatement(newSql);
                stmt.setObject(1, sc.getValue(saveIndexClientNumber));
                if (saveIndexCustomerID != -1) {
                    stmt.setObject(2, sc.getValue(saveIndexCustomerID));
                }

                rs = stmt.executeQuery();
                if (rs.next()) {
                    // Position 1 is CLIENTNUMBER, so condition columns start at 2 and advance once
                    // per evaluated condition.
                    int posToTakeObject = 2;
                    for (int i=0; i<noOfCond; i++) {
                        //don't evaluate these fields - same as client Number
                        if (sc.getField(i).equals("customer") || sc.getField(i).equals("clientNumber")) {
                            continue;
                        }
                        
                        if (sc.getField(i).equals("dateActive")) {
                            Date dbObj = rs.getDate(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDClient1") + " " 
                                        + ABSUtil.getDefaultDateFormat().format(dbObj);
                            }
                        } else if (sc.getField(i).equals("dateInactive")) {
                            Date dbObj = rs.getDate(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDClient2Inactive") + " " 
                                        + ABSUtil.getDefaultDateFormat().format(dbObj);
                            }
                        } else if (sc.getField(i).equals("presortNumber")) {
                            int dbObj = rs.getInt(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDClient4") + " " + dbObj;
                            }
                        } else {
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) {
                                errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " 
                                        + getDBColumnByProperty(sc.getField(i))
                                        + ":" + rs.getObject(posToTakeObject);
                            }
                        }
                        posToTakeObject++;
                    }
                    // cr and bAddClient hold the last row read in the main loop. Since the list is
                    // empty, any rows read were all dropped deceased residents, so this reports
                    // the stopped service date.
                    if (!bAddClient && cr != null) {
                        errorMsg += "\n - " + getResourceBundle().getString("msgServiceStopped") + " " 
                                                        + ABSUtil.getDefaultDateFormat().format(cr.getDeceseadDate());
                    }
                } else {
                    // No client exists with this number (and customer, when given) at all.
                    errorMsg = "\n - " + getResourceBundle().getString("msgPDClient3");
                }
                // The warning is caught by the generic handler below, so the caller gets null
                // after it is handled.
                throw new WarningException(errorMsg, "");
            }
            
	} catch (ProcessCancelledException pce) {

	} catch (Exception e) {

            // On any other failure the partial list is discarded and null is returned.
            ExceptionHandlerServer.handle(e);

            return null;

	} finally {

            // Cleanup errors are handled separately so they do not replace the return value;
            // endProcess always runs when a listener was created.
            try {
                    DbUtils.close(rs, stmt);

                if (proxyPL != null) {
                    proxyPL.endProcess(this.getSession());
                }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
            }

	}

	return al;

    }

}
