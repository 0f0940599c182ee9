/*
 * Reads and writes client records of a customer, where each CLIENT row is paired with either a
 * CLIENTRESIDENT row (a resident placed in a department room) or a CLIENTPRIVATEPERSON row (a
 * person attached to a distribution point). Searches build SQL from a SelectionCriteria: they
 * first take out special keys and turn them into hand-written clauses, then bind placeholders in
 * the same order the clauses were appended. Rows are mapped by fixed column positions through
 * small loader helpers, each of which returns the next free column index. Inserts and updates
 * write the CLIENT row first and the subtype row second, and the hooks around them save contact
 * persons, billing info and flex fields. createInfo, storeInfo and remove keep a CLIENT_LINK row
 * in step with the client.
 */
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
import obvatia.bl.customer.Address;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.exceptions.NoDataFoundException;
import java.sql.SQLException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.ClientInvoiceCategory;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExhaustedResultSetException;
import java.sql.Types;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.exceptions.DelPointAlreadyExistsException;
import java.util.Iterator;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.customer.BenchmarkCategory;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.pwb.DTOSelectClient;
import java.util.List;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dto.DTOSortBatchQuantities;
import java.sql.CallableStatement;

/**
 * No column stores the subtype. Readers tell ClientResident from ClientPrivatePerson by which
 * outer-joined subtype ID is non-null. A CLIENT row that matches neither table is logged and
 * skipped in searches, and getClientFromRS rejects it with a RuntimeException.
 */
@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    /**
     * Delegates for related tables, used to load or save the objects attached to a client. The
     * constructor does not set them, so each one must be supplied before any method that calls it
     * runs.
     */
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

    /**
     * Used only by the sort-device scan, to turn a client's sort fields into a sort string.
     */
    private IPDLTXSortingScheme pdLTXSortingScheme;
    /**
     * Used only by getAllResidentsForWeb, and only when the billing info names a bank institution
     * with an ID above -1.
     */
    private IPDBankInstitution pdBankInstitution;
    /**
     * Written after create and after store, from the client's rent adjustments.
     */
    private IPDClientRentAdjustment pdClientRentAdjustment;
    /**
     * Written after create and after store, from the client's no-budget entries.
     */
    private IPDNoBudgetClient pdNoBudgetClient;

    /**
     * Used only by loadDetails, to replace the customer's default business unit.
     */
    private IPDCustomer pdCustomer;

    /**
     * Used only when the FLEXFIELDS module is present (see hasFlexFields).
     */
    private IPDDialogFlexFields pdDialogFlexFields;

    /**
     * The same SELECT that loadInfoLink builds inline: the client number and name of one
     * CLIENT_LINK row, found by its ID.
     */
    private static final String LOAD_CLIENT_LINK = "select CLIENTNUMBER, NAME from CLIENT_LINK "
                + "where CLIENT_LINK_ID = ?";

    /**
     * Fills the inherited SQL slots once per instance. The lock query picks its syntax from the
     * server type, so that choice is fixed when the delegate is constructed.
     */
    public PDClient() {
        this.CREATE = getSQLInsert();
        this.STORE = getSQLUpdate();
        this.REMOVE = getSQLDelete();
        this.LOAD = getSQLSelectOneRecord();
        this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Runs the main client search. It joins CLIENT to both subtype tables and to CUSTOMER, adds
     * business-unit clauses for special keys that it removes from sc, appends the remaining
     * criteria, and maps each row to a ClientResident or ClientPrivatePerson with only the
     * search-list fields filled. pl may be null, in which case no progress is reported. The
     * caller's sc is changed by this call.
     */
    @Override
    public ArrayList<Client> getCollectionForSearchField(CallbackObject pl, Transaction trans,
            SelectionCriteria sc) throws ServerArchipelException {

	Connection con = trans.getConnection();

	PreparedStatement stmt = null;

	ResultSet rs = null;

	ArrayList<Client> al = null;

        ProxyCallbackProgressListener proxyPL = null;

        // Today's date. It is used to drop residents whose deceased date has already passed when
        // residentsWithNoStops is requested.
        Date currentDate = new Date(System.currentTimeMillis());

        // -1 means there is no DefaultBusinessUnitAndProcessingAndInvoice key. Any value above -1
        // triggers the matching placeholder binding further down.
        Long bu_id = -1l;

        // Read once, so that the clause built for DefaultBusinessUnitAndProcessingAndInvoice and
        // its binding agree on whether a fourth placeholder exists.
        boolean hasINTERNALCALC = AppServer.getInstance().hasModule("INTERNALCALC");


        try {

            // The proxy starts with 100 units and is resized to the real row count once the query
            // has run.
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage("");
            }

	    // Columns 1 to 3 are the CLIENT, CLIENTRESIDENT and CLIENTPRIVATEPERSON IDs. The loop
	    // picks the subtype from whether columns 2 and 3 are NULL, then reads everything else by
	    // fixed position up to column 20, so this column order must not change.
	    String sqlStatement = "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, " +
                                  "C.CLIENTNUMBER, C.SEARCHNAME, C.NAME, C.CUSTOMER_ID, " +
                                  "CUST.CUSTOMERNUMBER, C.ADMINNUMBER, C.CLIENTTYPE, " +
                                  "CR.DEPARTMENTROOM_ID, DR.ROOMNUMBER, DR.Department_Id, " +
                                  "DEP1.DEPARTMENTNUMBER, CPP.Distributionpoint_Id, " +
                                  "DIP.Department_Id, DEP.DEPARTMENTNUMBER, " +
                                  "CR.deceaseddate, C.DATEINACTIVE, c.presortnumber from ";

            // Both subtype branches are outer joins, so a row comes back whichever subtype the
            // client has. The department is joined twice: as DEP1 through the resident's room, and
            // as DEP through the private person's distribution point.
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
            // residentsWithNoStops is a marker, not a column. It is taken out of sc so that
            // getSQLWhere never sees it, and its only effect is to switch on the deceased-date
            // filter applied in Java while reading rows.
            if (sc != null && sc.getConditionForField("residentsWithNoStops") != null) {
                bRemoveResNoStop = true;
                sc.removeCondition(sc.getConditionForField("residentsWithNoStops"));
            }

            SelectionCriteria.ConditionObject co = null;

            // Stays -1 unless the key carries a positive value.
            long filterForProcessingOrInvoiceingBU = -1;
            // The key is removed from sc whether or not its value is positive, so it is never
            // passed on to getSQLWhere.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGBU");
            if (co != null) {
                if (((Long)co.value) > 0) {
                    filterForProcessingOrInvoiceingBU = (Long)co.value;
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingBU > 0) {

                // Three placeholders, all bound to the same business-unit ID below. A customer
                // matches if that unit is its default unit, or if any of its activity rows
                // processes or invoices for it.
                sqlStatement += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
                "     OR \n" +
                "     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
                "             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?))) \n" +
                "";

            }


            long filterForProcessingOrInvoiceingOrInternalBU = -1;
            // Works like the key above, but accepts any non-null value; the filter is still
            // applied only when the value is positive.
            co = sc.getConditionForField("FILTERFORPROCESSINGORINVOICEINGORINTERNALBU");
            if (co != null) {
                if (co.value != null) {
                    filterForProcessingOrInvoiceingOrInternalBU = (Long)co.value;
                }
                sc.removeCondition(co);
            }

            if (filterForProcessingOrInvoiceingOrInternalBU > 0) {


                // Four placeholders this time, adding the internal processing unit; all four take
                // the same ID.
                sqlStatement += " AND (cust.DEFAULTBUSINESSUNIT_ID = ? \n" +
                "     OR \n" +
                "     EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES CA WHERE CA.CUSTOMER_ID = cust.CUSTOMER_ID \n" +
                "             AND (CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ? OR CA.INTERNALPROCESSINGBU_ID = ?))) \n" +
                "";

            }

            // bu_id is set whenever this key exists, but its clause is only added when neither
            // FILTER key was positive. The binding step repeats the same test, so the clause and
            // its values stay matched.
            if (sc != null && sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice") != null) {
                bu_id = ((Long)sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice").value).longValue();
                String sqlInternalCalc = "";
                if (hasINTERNALCALC) {
                    // With the INTERNALCALC module present, the clause gains a fourth placeholder
                    // for the internal processing unit.
                    sqlInternalCalc = " OR CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ";
                }
                
                // A clause with three or four placeholders for the same unit: the customer's
                // default unit, or an activity row for processing, invoicing and, optionally,
                // internal processing.
                String additionalSQL =
                "(cust.defaultbusinessunit_id = ? or " +
                        "exists (select 1 from " + "CUSTOMERACTIVITIES" + " " +
                        " where " + "CUSTOMERACTIVITIES" + ".CUSTOMER_ID = CUST.CUSTOMER_ID" +
                        " and (" + "CUSTOMERACTIVITIES" + ".PROCESSBUSINESSUNIT_ID = ?" +
                        " or " + "CUSTOMERACTIVITIES" + ".Invoicebusinessunit_Id = ? " + sqlInternalCalc +")))";
                
                // Removed before getSQLWhere runs, so the key itself is never turned into a column
                // condition.
                sc.removeCondition(sc.getConditionForField("DefaultBusinessUnitAndProcessingAndInvoice"));
                //If FILTERFORPROCESSINGORINVOICEINGBU or FILTERFORPROCESSINGORINVOICEINGORINTERNALBU exist, skip placing additionalSQL
                if (filterForProcessingOrInvoiceingBU <= 0 && filterForProcessingOrInvoiceingOrInternalBU <= 0) {
                    sqlStatement = sqlStatement.concat(" AND " + additionalSQL);
                }
            }

            // Built from whatever is left in sc after the special keys were removed. Null means
            // there are no further conditions.
            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            }

            // A scroll-insensitive result set is needed because, when a progress listener is
            // present, the code jumps to the last row to count the rows and then rewinds.
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Placeholders are bound in exactly the order their clauses were appended: the first
            // FILTER key, then the second FILTER key, then the default-unit clause, then the sc
            // conditions.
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

                // Every placeholder of the default-unit clause takes bu_id, so only their count
                // matters: four with INTERNALCALC, otherwise three. That is why the extra bind can
                // come first without breaking the order.
                if (hasINTERNALCALC) {
                    stmt.setLong(index++, bu_id);
                }

                    stmt.setLong(index++, bu_id);
                    stmt.setLong(index++, bu_id);
                    stmt.setLong(index++, bu_id);
                }

            if (sqlWhere != null) {
                // doBindVariables continues from the next free index. For example, with only
                // FILTERFORPROCESSINGORINVOICEINGBU set, index is 4 here and the first sc value
                // goes to placeholder 4.
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size only sets the list's starting capacity.
            al = new ArrayList<Client>(rs.getFetchSize());
            boolean bAddClient = true;
            ClientResident cr = null;

            // rs.last() is false for an empty result, so an empty search keeps the initial bar of
            // 100 units.
            if (proxyPL != null && rs.last()) {

                int unitsBar = rs.getRow();
                if (unitsBar > 0)
                    proxyPL.setNoOfUnitsBar(unitsBar);
                rs.beforeFirst();
            }

            while (rs.next()) {

                Client client = null;

                // Column 1 always holds the CLIENT ID. Columns 2 and 3 are read only to test for
                // NULL.
                long id = rs.getLong(1);

                long idTemp = rs.getLong(2);
                if (!rs.wasNull()) {
                    client = new ClientResident(id);
                } else {
                    idTemp = rs.getLong(3);
                    // A CLIENT row with neither subtype row is logged and left out of the result,
                    // without failing the search.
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

                // The customer is created from its ID, and only its number is set.
                client.setCustomer(new Customer(rs.getLong(7)));

                client.getCustomer().setNumber(rs.getLong(8));

                client.setAdminNumber(rs.getString(9));
                client.setClientType(rs.getInt(10));

                // Reset for each row. After the loop it holds the last row's value, which the
                // no-result diagnostics below rely on.
                bAddClient = true;

                if (client instanceof ClientResident) {

                    cr = (ClientResident) client;

                    // The room, its number and its department come from the DEP1 branch of the
                    // join.
                    cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(11)));

                    cr.getDepartmentRoom().setRoomNumber(rs.getString(12));

                    cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(13)));

                    cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(14));

                    // The deceased date comes from column 18. Columns 15 to 17 belong to the
                    // private-person branch and are not read for residents.
                    cr.setDeceseadDate(rs.getDate(18));

                    // A resident whose deceased date is on or before today is dropped, but only
                    // when residentsWithNoStops was requested. cr still refers to that resident
                    // afterwards.
                    if ((bRemoveResNoStop) && (cr.getDeceseadDate() != null) && (
                                ABSUtil.compareSQLDates(cr.getDeceseadDate(), currentDate)
                                    <= 0)) {
                        bAddClient = false;
                    }


                } else {

                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;

                    // For private persons the distribution point and its department come from
                    // columns 15 to 17.
                    cpp.setDistributionPoint(new DistributionPoint(rs.getLong(15)));

                    cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(16)));

                    cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(17));

                }

                // Columns 19 and 20 are read for both subtypes.
                client.setDateInactive(rs.getDate(19));
                client.setPresortNumber(rs.getInt(20));

                if (bAddClient) {
                    al.add(client);
                }
                // Progress advances for every row that was mapped, including residents dropped by
                // the deceased-date test. Rows skipped for a missing subtype never reach this
                // point.
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }

            }
            
            // When a search by client number finds nothing, a second query works out which
            // condition failed. This depends on getSQLWhere producing the exact text
            // 'C.CLIENTNUMBER = ?' for a clientNumber condition.
            if (al.isEmpty() && sqlWhere != null && sqlWhere.indexOf("C.CLIENTNUMBER = ?") >= 0) {
                //find out what conditions didn't match
                String errorMsg = "";
                
                // The follow-up query selects the client number plus the column of every condition
                // except customer and clientNumber, in condition order. Those two conditions go
                // into its WHERE clause instead.
                StringBuffer newSqlBuff = new StringBuffer("select distinct C.CLIENTNUMBER ");
                int noOfCond = sc.getNoConditions();
                // The positions in sc of the clientNumber and customer conditions; -1 when a
                // condition is absent.
                int saveIndexClientNumber = -1;
                int saveIndexCustomerID = -1;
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
                // Only CLIENT is queried, looking the client up by its number and, if a customer
                // condition was given, by customer as well.
                String newSqlTables = " from CLIENT C ";
                String newSqlWhere = " where C.CLIENTNUMBER = ? ";
                if (saveIndexCustomerID != -1) {
                    newSqlWhere += " and C.CUSTOMER_ID = ? ";
                }
                newSql = newSql + newSqlTables + newSqlWhere;
                
                // The first query's statement is closed before both variables are reused; the
                // finally block closes the second one.
                DbUtils.close(rs, stmt);//close rs and stmt from statement above and reuse these variables
                stmt = con.prepareStatement(newSql);
                // Bound from the value of the clientNumber condition found in the loop above.
                stmt.setObject(1, sc.getValue(saveIndexClientNumber));
                if (saveIndexCustomerID != -1) {
                    stmt.setObject(2, sc.getValue(saveIndexCustomerID));
                }

                rs = stmt.executeQuery();
                // A row means the number exists, so each remaining condition is checked against
                // the stored value, and a message line is added for every mismatch. No row means
                // the number itself is unknown.
                if (rs.next()) {
                    // Column 1 is the client number, so condition columns start at 2. The position
                    // advances once per evaluated condition, skipping the same two fields as when
                    // the column list was built.
                    int posToTakeObject = 2;
                    for (int i=0; i<noOfCond; i++) {
                        //don't evaluate these fields - same as client Number
                        if (sc.getField(i).equals("customer") || sc.getField(i).equals("clientNumber")) {
                            continue;
                        }
                        
                        // Dates are shown in the default date format. For example, a failing
                        // dateActive condition adds a line with the text under msgPDClient1
                        // followed by the stored date.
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
                            // The presort number is read as an int, so it is compared and printed
                            // as a number.
                            int dbObj = rs.getInt(posToTakeObject);
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbObj)) {
                                errorMsg += "\n - " + getResourceBundle().getString("msgPDClient4") + " " + dbObj;
                            }
                        } else {
                            // Any other condition is compared as a plain object, and reported with
                            // its column name and stored value.
                            if (!realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), rs.getObject(posToTakeObject))) {
                                errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " 
                                        + getDBColumnByProperty(sc.getField(i))
                                        + ":" + rs.getObject(posToTakeObject);
                            }
                        }
                        posToTakeObject++;
                    }
                    // When the last row read was a resident dropped for its deceased date, that
                    // date is added to the message.
                    if (!bAddClient && cr != null) {
                        errorMsg += "\n - " + getResourceBundle().getString("msgServiceStopped") + " " 
                                                        + ABSUtil.getDefaultDateFormat().format(cr.getDeceseadDate());
                    }
                } else {
                    // No CLIENT row with that number (and customer, if given) exists, so the text
                    // under msgPDClient3 becomes the whole message.
                    errorMsg = "\n - " + getResourceBundle().getString("msgPDClient3");
                }
                // The collected text is raised as a WarningException. getCollection catches this
                // type and returns null.
                throw new WarningException(errorMsg, "");
            }
            
	} catch (ProcessCancelledException pce) {

	} catch (Exception e) {

            // Any other failure goes to the central handler, and null is returned once control
            // comes back from it.
            ExceptionHandlerServer.handle(e);

            return null;

	} finally {

            try {
                    // The result set and statement are closed before the progress bar is ended. A
                    // failure during cleanup is passed to the handler rather than replacing the
                    // return value.
                    DbUtils.close(rs, stmt);

                if (proxyPL != null) {
                    proxyPL.endProcess(this.getSession());
                }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
            }

	}

	// After a cancellation, this returns the list as collected so far, or null if the query had
	// not run yet.
	return al;

    }


	/**
	 * Runs the search for the switchboard list. It returns clients with their customer and the
	 * customer's default business unit, and for residents also the room, department, category and
	 * one contact person with address. SRCH_ filter keys are turned into SQL by hand and removed
	 * from sc, and a null sc is treated as empty. Business unit, customer and flag IDs are written
	 * into the SQL as literals, while dates and the remaining criteria use placeholders.
	 */
	@Override
	public ArrayList getCollectionForSwitchBoard(Transaction trans, SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SelectionCriteria.ConditionObject co = null;
		Client client;
		Date currentDate = new Date(System.currentTimeMillis());
		ArrayList al = null;
		String sql1 = "";
		String sqlWhere = "";
		String sqlFrom = "";
		try {
			try {
				// Reads the customer's customerclients setting. It decides whether a department
				// filter applies to the resident's room or to the private person's distribution
				// point.
				String sql =
						"select crs.customerclients from customerresidentialsettings crs\n" +
								"where crs.customer_id = ? ";
				// Columns are read by position in the loop. The invoice-header join adds no
				// columns; it only serves as a target for criteria such as SRCH_INVOICE_NUMBER,
				// and distinct folds away the duplicate rows it produces.
				String sqlStatement = "select distinct cl.client_id, cr.client_id,\n" +
						"\t\t\t cl.clientnumber,\n" +
						"\t\t\t cl.searchname,\n" +
						"      cl.firstname, \t\t\t cl.name,\n" +
						"\t\t\t cust.customer_id,\n" +
						"\t\t\t cust.customernumber,\n" +
						"\t\t\t cust.name,\n" +
						"\t\t\t bu.businessunit_id,\n" +
						"\t\t\t bu.code,\n" +
						"      bu.description,       cl.gender,\n" +
						"      cl.dateactive,\n" +
						"      cl.dateinactive," +
						"      cl.adminnumber,\n" +
						"\t\t\t dr.departmentroom_id,\n" +
						"\t\t\t dr.roomnumber,\n" +
						"      dep.department_id, \n" +
						"      dep.description, \t\t\t cat.clientcategory_id,\n" +
						"\t\t\t cat.categorycode,\n" +
						"\t\t\t cat.description,\n" +
						"      ccp.clientcontactperson_id, " +
						"     ccp.name,\n" +
						"\t\t\t ccp.phone,\t\t\t a.address_id,\n" +
						"\t\t\t a.street,\n" +
						"\t\t\t a.zipcode,\n" +
						"\t\t\t a.city \n";
				// Inside each outer-joined group the joins are inner. So a resident is matched
				// only together with its room and that room's department, and a contact person
				// only together with its address.
				sqlFrom = "\tfrom customer cust, businessunit bu, client cl \n" +
						"\tleft outer join(clientresident cr\n" +
						"\tleft outer join clientcategory cat on cr.clientcategory_id = cat.clientcategory_id\n" +
						"\tjoin (departmentroom dr join department dep on dep.department_id = dr.department_id ) on cr.departmentroom_id = dr.departmentroom_id) on cl.client_id = cr.client_id\n" +
						"\tleft outer join(clientcontactperson ccp\n" +
						"\tjoin address a on a.address_id = ccp.address_id) on ccp.client_id = cl.client_id \n" +
						" left outer join (invoiceheaderclient ihc  left outer join invoiceheader ih" +
						" on ihc.invoiceheader_id = ih.invoiceheader_id and ih.documenttype = ?) on cl.client_id = ihc.client_link_id ";
				sqlWhere = " where cust.customer_id = cl.customer_id\n" +
						"\t and cust.defaultbusinessunit_id = bu.businessunit_id";
				long buID = -1;
				// A null sc is replaced by an empty one, so the marker lookups below need no null
				// checks.
				if (sc == null) {
					sc = new SelectionCriteria();
				}
				co = sc.getConditionForField("SRCH_BUSINESSUNIT");
				if (co != null) {
					buID = ((Long) co.value).longValue();
					sc.removeCondition(co);
				}
				// Matches clients whose customer has buID as its default unit, or has an activity
				// processed by that unit.
				if (buID > 0) {
					sql1 = sql1 + " and ( bu.businessunit_id = " + buID + "      or exists " +
							"(select 1 from customeractivities ca " +
							"where ca.customer_id = cust.customer_id and ca.processbusinessunit_id = " + buID + ") " +
							")\n";
				}

				long customerID = -1;
				int customerFunction = -1;
				co = sc.getConditionForField("SRCH_CUSTOMER");
				// SRCH_CUSTOMER is expected to come together with SRCH_CUSTOMER_FUNCTION, which
				// chooses the customer column compared with the ID.
				if (co != null) {
					customerID = ((Long) co.value).longValue();
					sc.removeCondition(co);
					co = sc.getConditionForField("SRCH_CUSTOMER_FUNCTION");
					customerFunction = ((Integer) co.value).intValue();
					sc.removeCondition(co);
				}
				if (customerID > 0) {
					// sql1 is reset here, so a customer filter replaces any business-unit clause
					// built above.
					sql1 = "";
					// 0 compares customer_id, 1 compares debtor_id and 2 compares
					// masteraccount_id. Any other value adds no customer clause.
					switch (customerFunction) {
						case 0:
							sql1 = sql1 + " and cust.customer_id = " + customerID + " \n";
							break;
						case 1:
							sql1 = sql1 + " and cust.debtor_id = " + customerID + " \n";
							break;
						case 2:
							sql1 = sql1 + " and cust.masteraccount_id = " + customerID + " \n";
							break;
					}
				}

				boolean filterDepartment = false;
				co = sc.getConditionForField("SRCH_DEPARTMENT");
				if (co != null) {
					long departmentID = ((Long) co.value).longValue();
					int customerClients = 0;
					// The setting is looked up only when both the customer and the department are
					// positive. Otherwise customerClients stays 0 and the room's department is
					// used.
					if (customerID > 0 && departmentID > 0) {
						stmt = con.prepareStatement(sql);
						stmt.setLong(1, customerID);
						rs = stmt.executeQuery();
						if (rs.next()) {
							customerClients = rs.getInt(1);
						}
					}
					// customerClients 0 filters on the resident's room department. Any other value
					// filters on the distribution point, whose join is appended to the FROM part
					// just below.
					sql1 = sql1 + (customerClients == 0 ? " and dr.department_id = " : "and dp.department_id = ") + departmentID + " \n";
					sqlFrom = sqlFrom + "left outer join (clientprivateperson cpp \n" +
							"\t                 join distributionpoint dp on dp.distributionpoint_id = cpp.distributionpoint_id) on cl.client_id = cpp.client_id ";
                    filterDepartment = true;
                    sc.removeCondition(co);
				}

				boolean filterForActiveClients = false;
				co = sc.getConditionForField("SRCH_ACTIVECLIENTS");
				if (co != null) {
					// Active means dateactive is on or before today and dateinactive is after it;
					// both placeholders get currentDate.
					sql1 = sql1 + " and cl.dateactive <= ? and cl.dateinactive > ? \n";
                    filterForActiveClients = true;
                    sc.removeCondition(co);
				}

				boolean filterForClientFlag = false;
				co = sc.getConditionForField("SRCH_CLIENTRFLAG");
				if (co != null) {
					long flagID = ((Long) co.value).longValue();
					sql1 = sql1 + " and cl.flag_id = " + flagID + " \n";
                    filterForClientFlag = true;
                    sc.removeCondition(co);
				}
                // All hand-written clauses follow the fixed joins, and the remaining sc conditions
                // are appended last, so their placeholders come after the date pair.
                sqlWhere = sqlWhere + (sql1);
                String sqlWhereSc = getSQLWhere(sc);
                if (sqlWhereSc != null) {
                        sqlWhere = sqlWhere.concat(" AND " + sqlWhereSc);
                }
                sqlStatement = sqlStatement+sqlFrom + sqlWhere;

				// Closes the setting lookup, if it ran, before the variables are reused for the
				// main query.
				DbUtils.close(rs, stmt);

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// document type of the joined invoice headers
				stmt.setLong(index++, 3L);
				if (filterForActiveClients) {
					stmt.setDate(index++, currentDate);
					stmt.setDate(index++, currentDate);
				}
				if (sqlWhereSc != null) {
					// For example, with active clients and two sc conditions, the sc values go to
					// placeholders 4 and 5.
					doBindVariables(index, stmt, sc);
				}
				rs = stmt.executeQuery();
				al = new ArrayList(rs.getFetchSize());
				boolean bAddClient = true;
				ClientResident cr = null;
				// Client-Values
				int idx;
                idx = 1;
				// Each row builds a new Client: a ClientResident when the second column is
				// non-null, otherwise a plain Client, not a ClientPrivatePerson.
				while (rs.next()) {
					client = null;
                    idx = 1;
					long id = rs.getLong(idx++);
					// Read only to test for NULL.
					rs.getLong(idx++);
					// Resident
					if (!rs.wasNull()) {
						client = new ClientResident(id);
					}
					// Private Person
					else {
						client = new Client(id);
					}
					// Client
					client.setClientNumber(rs.getLong(idx++));
					client.setSearchName(rs.getString(idx++));
					client.setFirstName(rs.getString(idx++));
					client.setName(rs.getString(idx++));
					client.setCustomer(new Customer(rs.getLong(idx++)));
					client.getCustomer().setNumber(rs.getLong(idx++));
					client.getCustomer().setName(rs.getString(idx++));
					// Defaultbusinessunit
                    BusinessUnit bu = new BusinessUnit(rs.getLong(idx++));
                    bu.setCode(rs.getString(idx++));
                    bu.setDescription(rs.getString(idx++));
                    client.getCustomer().setDefaultBU(bu);
					// Gender is read as a single byte, the same type that createOrStore writes.
					client.setGender(rs.getByte(idx++));
					client.setDateActive(rs.getDate(idx++));
					client.setDateInactive(rs.getDate(idx++));
					client.setAdminNumber(rs.getString(idx++));
					// Always true here, since nothing in this method filters rows in Java.
					bAddClient = true;
					// Columns from the room onwards are read only for residents. For other clients
					// they stay unread, which is harmless because nothing after them is read.
					if (client instanceof ClientResident) {
						cr = (ClientResident) client;
                        cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
						// dr.departmentroom_id, roomnumber,
						cr.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
						// dep. department_id, description
						cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(idx++)));
						cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
						// clientcategory_id, categorycode, description
                        ClientCategory cat = new ClientCategory(rs.getLong(idx++));
						cat.setCategoryCode(rs.getString(idx++));
						cat.setDescription(rs.getString(idx++));
                        cr.setClientCategory(cat);
						// clientcontactperson_id	ccp.name, ccp.phone
						id = rs.getLong(idx++);
						if (!rs.wasNull()) {
							ClientContactPerson ccp = new ClientContactPerson(id);
							ccp.setName(rs.getString(idx++));
							ccp.setPhone(rs.getString(idx++));
                            Address a = new Address(rs.getLong(idx++));
							a.setStreet(rs.getString(idx++));
							a.setZipCodeNotNull(rs.getString(idx++));
							a.setCity(rs.getString(idx++));
							ccp.setAddress(a);
							// Each row holds at most one contact person, so a resident with
							// several contact persons comes back once per contact person, each
							// copy holding one of them.
							ArrayList array = new ArrayList();
							array.add(ccp);
							cr.setAllContactPersons(array);
						} else {
							// Skips the six contact-person columns so that idx stays aligned with
							// the SELECT list.
							idx++; idx++; idx++;
							idx++; idx++; idx++;
						}
					}

					if (bAddClient) {
						al.add(client);
					}
				}
				return al;
			} catch (SQLException e) {
				// SQL errors go to the handler and null is returned; the outer finally block
				// closes whatever statement is open.
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same as the four-argument form, without the deceased-date test.
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(Transaction trans, long customerID, Date delDate) throws ServerArchipelException {
		return getActiveClientNumberIfOnlyOne(trans, customerID, delDate, false);
	}

	/**
	 * Returns the client number of the customer's only matching client. It returns -1 when there
	 * are no matching clients, when there is more than one, or after an error that happens before
	 * any client number was read. With delDate, a client must be active on that date: dateactive
	 * <= delDate < dateinactive.
	 */
	@Override
	public long getActiveClientNumberIfOnlyOne(Transaction trans,
			long customerID, Date delDate, boolean onlyResidentsWithNoStops)
			throws ServerArchipelException{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long clientNumber = -1;
		boolean firstIteration;
		try {
			String sqlStatement = "SELECT C.CLIENTNUMBER \n";
			if (onlyResidentsWithNoStops) {
				// A scalar sub-select adds the resident's deceased date as column 2; it is NULL
				// for private persons.
				sqlStatement += " , (select cr.deceaseddate from clientresident cr where cr.client_id = c.client_id) ";
			}
			sqlStatement += "FROM CLIENT C \n";
			sqlStatement += "WHERE C.CUSTOMER_ID = ? \n";
			if (delDate != null) {
				sqlStatement = sqlStatement + "      AND C.DATEACTIVE <= ? AND ? < C.DATEINACTIVE ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (delDate != null) {
				stmt.setDate(idx++, delDate);
				stmt.setDate(idx++, delDate);
			}
			rs = stmt.executeQuery();
			firstIteration = true;
			boolean validClient;
			while (rs.next()) {
				validClient = true;
				if (onlyResidentsWithNoStops) {
					Date deceasedDate = rs.getDate(2);
					// A resident whose deceased date is on or before delDate does not count. For
					// example, with delDate 10 May, a deceased date of 10 May excludes the
					// resident and 11 May keeps them.
					if (deceasedDate != null && ABSUtil.compareSQLDates(deceasedDate, delDate) <= 0) {
						validClient = false;
					}
				}

				if (validClient) {
					// The second valid row ends the search with -1. For example, if rows 101 and
					// 102 are both valid the result is -1; if 101 is valid and 102 has a passed
					// deceased date, the result is 101.
					if (!firstIteration) {
						clientNumber = -1;
						break;
					}
					clientNumber = rs.getLong(1);
					firstIteration = false;
				}

			}
		} catch (Exception e) {
			// On failure clientNumber keeps whatever it was set to last, so the result reflects
			// only the rows read before the error.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return clientNumber;
	}

	// ### Private Person ###

	@Override
	public ArrayList getCollectionPrivatePersons(Transaction trans, SelectionCriteria sc, boolean onlyActive, Date deliveryDate) throws ServerArchipelException {
		// Loads private persons in full from one query: CLIENT and subtype columns, flag,
		// distribution point and its department, delivery point, and invoice category. Billing
		// info and flex fields are then loaded per client with separate calls.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		ClientPrivatePerson cpp;
		int index;
		try {
			// Only clients that have a private-person row, a distribution point, a department and
			// a billing-info row are returned, because all of those are inner joins.
			String sqlStatement = getSQLSelectAllPrivatePersons();
			if (onlyActive) {
				// Both ends are inclusive here: dateactive <= date and dateinactive >= date.
				sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE >= ?");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			// Placeholder 1 sits in the flag-description sub-select, the only part of the column
			// list that contains one. It takes the session's language ID, which is also the
			// language given to the flag description when reading.
			stmt = con.prepareStatement(sqlStatement);
			// sprache
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// aktiv
			if (onlyActive) {
				// Without a delivery date, the activity test uses today.
				if (deliveryDate == null) {
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
				}
				else {
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
				}
			}

			// where condition
			if (sqlWhere != null) {
				// sc values start after the language placeholder and, when onlyActive is set,
				// after the two dates: at 4 with onlyActive, otherwise at 2.
				doBindVariables(onlyActive?4:2, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				cpp = new ClientPrivatePerson(rs.getLong(1));
				// Each loader returns the next column index, so these calls must stay in this
				// order to follow the SELECT list. The client starts at 2, the private person at
				// 25, the flag at 29, points and department at 31, and the invoice category at 38.
				index = loadClientFromRS(rs, cpp, 2);
				index = loadPrivatePersonFromRS(rs, cpp, index);
				index = loadClientFKFromRS(rs, cpp, index);
				index = loadPrivatePersonFKFromRS(rs, cpp, index);
				// billing info
				cpp.setBillingInfo(new ClientBillingInfo(cpp.getID()));
				// One extra lookup per client. A client without billing data gets null here.
				try {
					pdClientBillingInfo.loadInfo(trans, cpp.getBillingInfo());
				}
				catch (NoDataFoundException ndfe) {
					cpp.setBillingInfo(null);
				}
				// invoice category info
				index = loadClientInvoiceCategoryInfoFromRS(rs, cpp, index);
				// Flexfields laden
				if (hasFlexFields()) {
					// Flex fields are looked up under the Client class's simple name.
					cpp.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, cpp.getID(), Client.class.getSimpleName()));
				}
				al.add(cpp);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The resident counterpart of getCollectionPrivatePersons, with room, department and category
	 * instead of the distribution point.
	 */
	@Override
	public ArrayList getCollectionResidents(
			Transaction trans,
			SelectionCriteria sc,
			boolean onlyActive,
			Date deliveryDate) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		ClientResident cr;
		int index;
		try {
			String sqlStatement = getSQLSelectAllResidents();
			if (onlyActive) {
				// When a resident has a deceased date, it replaces dateinactive as the end of
				// activity. For example, a resident with deceased date 1 March and a later
				// dateinactive counts as active only on dates before 1 March.
				sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND  (" +
						"((CR.DECEASEDDATE IS NOT NULL) AND (CR.DECEASEDDATE > ?)) " +
						"OR ((CR.DECEASEDDATE IS NULL) AND (C.DATEINACTIVE > ?))) ");
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// sprache
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			// aktiv
			if (onlyActive) {
				if (deliveryDate == null) {
					Date today = new Date(System.currentTimeMillis());
					stmt.setDate(2, today);
					stmt.setDate(3, today);
					stmt.setDate(4, today);
				}
				else {
					stmt.setDate(2, deliveryDate);
					stmt.setDate(3, deliveryDate);
					stmt.setDate(4, deliveryDate);
				}
			}
			// where condition
			if (sqlWhere != null) {
				// After the language placeholder come three date placeholders when onlyActive is
				// set, so sc starts at 5; otherwise it starts at 2.
				doBindVariables(onlyActive?5:2, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				cr = new ClientResident(rs.getLong(1));
				// Positions follow getSQLSelectAllResidents: the client starts at 2, the resident
				// at 25, the flag at 34, room, department and category at 36, and the invoice
				// category at 43.
				index = loadClientFromRS(rs, cr, 2);
				index = loadResidentFromRS(rs, cr, index);
				index = loadClientFKFromRS(rs, cr, index);
				index = loadResidentFKFromRS(rs, cr, index);
				// billing info
				cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
				try {
					pdClientBillingInfo.loadInfo(trans, cr.getBillingInfo());
				}
				catch (NoDataFoundException ndfe) {
					cr.setBillingInfo(null);
				}
				// invoice category info
				index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);
				// Flexfields laden
				if (hasFlexFields()) {
					cr.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, cr.getID(), Client.class.getSimpleName()));
				}
				al.add(cr);
			}
			return al;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

   /**
    * Lists residents for the web, or only their count when countOnly is true. Marker keys in sc
    * select an activity filter and a client-type exclusion, and are removed from sc; filters can
    * add a department list. The result holds ClientResident objects, or a single Integer holding
    * the count.
    */
   @Override
   public ArrayList getAllResidentsForWeb(Transaction trans, SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      int selectCriteria = 0; // 0 = ALL; 2 = ACTIVE CLIENTS; 3 = INACTIVE CLIENTS; 4 = PAUSED CLIENTS
      boolean selectCriteriaClientType = false; // when set, clients of type RESIDENT (1) are excluded
      try {
         String sqlStatement = countOnly ? getSQLSelectAllResidentsCountOnly() : getSQLSelectAllResidents();
         // Each marker is tested in turn, so if several are given the last one tested wins:
         // calledForMoveClientItem over clientInactive over clientActive.
         if (sc != null && sc.getConditionForField("clientActive") != null) {
            selectCriteria = 2;
            sc.removeCondition(sc.getConditionForField("clientActive"));
         }
         if (sc != null && sc.getConditionForField("clientInactive") != null) {
            selectCriteria = 3;
            sc.removeCondition(sc.getConditionForField("clientInactive"));
         }
         if (sc != null && sc.getConditionForField("calledForMoveClientItem") != null) {
            selectCriteria = 4;
            sc.removeCondition(sc.getConditionForField("calledForMoveClientItem"));
         }
         if (sc != null && sc.getConditionForField("clientType") != null) {
            selectCriteriaClientType = true;
            sc.removeCondition(sc.getConditionForField("clientType"));
         }

         if (selectCriteria == 2) {
            // Active means started on or before today and ending after it; inactive is the exact
            // opposite.
            sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE > ?\n");
         } else if (selectCriteria == 3) {
            sqlStatement = sqlStatement.concat(" AND (C.DATEACTIVE > ? OR C.DATEINACTIVE <= ?)\n");
         } else if (selectCriteria == 4) {
            // Both placeholders take today; together they keep clients whose dateinactive lies
            // after today.
            sqlStatement = sqlStatement.concat(" AND C.DATEINACTIVE > ? AND NOT C.DATEINACTIVE <= ? \n");
         }
         if (selectCriteriaClientType) {
            // The clientType condition's own value is dropped, and the clause always excludes the
            // value bound below.
            sqlStatement = sqlStatement.concat(" AND C.CLIENTTYPE != ? \n");
         }

         ArrayList<Long> departmentIds = null;
         // filters is read as [Integer type, String of comma-separated IDs], and only type 1, for
         // department IDs, is used. For example, [1, "4, 8"] adds 'DEP.DEPARTMENT_ID in (?, ?)'
         // with 4 and 8 bound. A non-numeric part makes Long.valueOf throw, and the method ends in
         // the catch block.
         if (filters != null && filters.size() == 2) {
            int type = (Integer) filters.get(0);
            String values = (String) filters.get(1);
            if (type == 1) { // if only departments are passed
               departmentIds = new ArrayList<Long>();
               StringBuilder placeholders = new StringBuilder();
               for (String value : values.split(",")) {
                  departmentIds.add(Long.valueOf(value.trim()));
                  placeholders.append(placeholders.length() == 0 ? "?" : ", ?");
               }
               sqlStatement = sqlStatement.concat(" AND DEP.DEPARTMENT_ID in (" + placeholders + ")\n");
            }
         }
         String sqlWhere = getSQLWhere(sc);

         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

         }
         if (!countOnly) {
            sqlStatement = sqlStatement.concat(" ORDER BY C.CLIENTNUMBER ");
         }
         stmt = con.prepareStatement(sqlStatement);
         int startIndex = 1;
         // Only the full query contains the flag-description sub-select, so only it binds the
         // language first.
         if (!countOnly) {
            stmt.setLong(startIndex++, getSession().getCurrentLanguage().getID());
         }
         // Binding order mirrors the order of the clauses: language, dates, client type,
         // department IDs, then sc.
         if (selectCriteria == 2 || selectCriteria == 3) {
            Date today = new Date(System.currentTimeMillis());
            stmt.setDate(startIndex++, today);
            stmt.setDate(startIndex++, today);
         }
         if (selectCriteria == 4) {
            Date today = new Date(System.currentTimeMillis());
            stmt.setDate(startIndex++, today);
            stmt.setDate(startIndex++, today);
         }
         if (selectCriteriaClientType) {// the selectCriteriaClientType can only be 'RESIDENT'=1
            stmt.setInt(startIndex++, 1);
         }
         if (departmentIds != null) {
            for (Long departmentId : departmentIds) {
               stmt.setLong(startIndex++, departmentId);
            }
         }
         if (sqlWhere != null) {
            doBindVariables(startIndex, stmt, sc);
         }
         rs = stmt.executeQuery();
         al = new ArrayList(rs.getFetchSize());

         while (rs.next()) {
            // The count query returns a single row, so the list holds a single Integer.
            if (countOnly) {
               int count = rs.getInt(1);
               al.add(Integer.valueOf(count));
            } else {
               ClientResident cr = new ClientResident(rs.getLong(1));
               int index = loadClientFromRS(rs, cr, 2);
               index = loadResidentFromRS(rs, cr, index);
               index = loadClientFKFromRS(rs, cr, index);
               index = loadResidentFKFromRS(rs, cr, index);

               //load billing address
               cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
               try {
                  pdClientBillingInfo.loadInfo(trans, cr.getBillingInfo());
                  // The bank institution is loaded only when the billing info names one with an ID
                  // above -1.
                  if (cr.getBillingInfo().getBankInstitution() != null) {
                     if (cr.getBillingInfo().getBankInstitution().getID() > -1) {
                        pdBankInstitution.loadInfo(trans, (cr.getBillingInfo().getBankInstitution()));
                     }
                  }
               } catch (NoDataFoundException ndfe) {
                  // A missing billing row leaves billing null, but the invoice-category loader
                  // below then creates a new ClientBillingInfo to hold the category.
                  cr.setBillingInfo(null);
               }
               //load ClientInvoiceCategory 
               index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);
               al.add(cr);
            }
         }
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return null;
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;
   }

   /**
    * A plain search without progress reporting. A WarningException from the no-match diagnostics
    * turns into a null result.
    */
   @Override
   public ArrayList<Client> getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {

      try {
         return getCollectionForSearchField(null, trans, sc);
      } catch (WarningException we) {
         return null;
      }
   }

   /**
    * Light list for combo boxes: ID, customer, number and name from CLIENT only, returned as plain
    * Client objects. Criteria must refer to columns under the alias C.
    */
   @Override
   public ArrayList getCollectionForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      int idx;
      try {
         // 'where 0 = 0' lets sc conditions always be appended with AND.
         String sqlStatement = "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME from CLIENT C where 0 = 0 ";
         String sqlWhere = getSQLWhere(sc);
         if (sqlWhere != null) {
            sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
         }
         stmt = con.prepareStatement(sqlStatement);
         if (sqlWhere != null) {
            doBindVariables(stmt, sc);
         }
         rs = stmt.executeQuery();
         al = new ArrayList(rs.getFetchSize());
         //Load Client specific fields
         while (rs.next()) {
            idx = 1;
            long id = rs.getLong(idx++); // id
            Client c = new Client(id);
            c.setCustomer(new Customer(rs.getLong(idx++)));
            c.setClientNumber(rs.getLong(idx++));
            c.setName(rs.getString(idx++));
            al.add(c);
         }
      } catch (Exception e) {
         // On failure this returns the list built so far, or null if the query did not run.
         ExceptionHandlerServer.handle(e);
      } finally {
         DbUtils.close(rs, stmt);
      }
      return al;

   }

   /**
    * Loads one client with its CLIENT and subtype columns but without related objects; loadDetails
    * fills those in.
    */
   @Override
   public Client getClientByID(Transaction trans, long id) throws ServerArchipelException {
      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         String sqlStatement = getSQLSelectOneRecord();
         stmt = con.prepareStatement(sqlStatement);
         stmt.setLong(1, id);
         rs = stmt.executeQuery();
         // An unknown ID raises an SQLException carrying the NO_DATA_FOUND state, which goes to
         // the handler like any other failure.
         if (!rs.next()) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
         }
         return getClientFromRS(rs);
      } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
         return null;
      } finally {
         DbUtils.close(rs, stmt);
      }
   }

   /**
    * Reads the 23 CLIENT columns shared by every full select, starting at index, and returns the
    * index after them. The column order in getSQLSelectOneRecord, getSQLSelectAllResidents,
    * getSQLSelectAllPrivatePersons and getClientsToInvoice must match this read order. For
    * example, a start of 4 returns 27, and a start of 2 returns 25.
    */
   private int loadClientFromRS(ResultSet rs, Client client, int index) throws SQLException {
      // load general Client attributes
      client.setCustomer(new Customer(rs.getLong(index++)));// Customer_ID
      client.setClientNumber(rs.getLong(index++));
      client.setLegacyCode(rs.getString(index++));
      client.setName(rs.getString(index++));
      client.setSearchName(rs.getString(index++));
      client.setFirstName(rs.getString(index++));
      client.setGender(rs.getByte(index++));
      client.setEmail(rs.getString(index++));
      client.setPhoneNumber(rs.getString(index++));
      client.setMobilePhoneNumber(rs.getString(index++));

      // A NULL FLAG_ID gives no Flag object, and loadClientFKFromRS uses that to decide whether to
      // read the flag's code and description.
      long id2 = rs.getLong(index++);
      if (rs.wasNull()) {
         client.setFlag(null);
      } else {
         client.setFlag(new Flag(id2));
      }

      client.setFlagStartDate(rs.getDate(index++));
      client.setDateActive(rs.getDate(index++));
      client.setDateInactive(rs.getDate(index++));

      client.setRemark(rs.getString(index++));
      client.setClientType(rs.getInt(index++));
      client.setPresortNumber(rs.getInt(index++));
      client.setShortCountCode(rs.getString(index++));
      client.setPublicServiceNumber(rs.getString(index++));
      // The read order is ALLOWONETIMECHARGE, ONETIMECHARGED, budgetclient, which matches the
      // SELECT lists but not the order used when writing.
      client.setAllowOneTimeCharge(rs.getInt(index++));
      client.setOneTimeCharge(rs.getInt(index++));
      client.setBudgetClient(rs.getInt(index++));
      client.setAdminNumber(rs.getString(index++));
      return index;
   }

   /**
    * Reads the nine CLIENTRESIDENT columns and returns the index after them.
    */
   private int loadResidentFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
      cr.setLabelName(rs.getString(index++));
      cr.setBirthDate(rs.getDate(index++));
      cr.setDeceseadDate(rs.getDate(index++));
      // The room is created from its ID alone; its number and department are filled in by
      // loadResidentFKFromRS or loadDetails.
      cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));

      long id = rs.getLong(index++);

      if (rs.wasNull()) {
         cr.setClientCategory(null);
      } else {
         cr.setClientCategory(new ClientCategory(id));
      }
      cr.setSystemUserID(rs.getLong(index++));
      cr.setTimestamp(rs.getTimestamp(index++));
      // Stored as 'Y' or 'N' (see createOrStoreResident); any value other than 'Y' reads as false.
      cr.setLaundryServicesParticipant(rs.getString(index++).equals("Y"));
      cr.setNumberOfLocations(rs.getInt(index++));

      return index;
   }

   /**
    * Reads the four CLIENTPRIVATEPERSON columns. A NULL delivery-point ID gives a null
    * DeliveryPoint, which loadPrivatePersonFKFromRS checks for.
    */
   private int loadPrivatePersonFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
      cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
      long id = rs.getLong(index++);
      if (rs.wasNull()) {
         cpp.setDeliveryPoint(null);
      } else {
         cpp.setDeliveryPoint(new DeliveryPoint(id));
      }
      cpp.setSystemUserID(rs.getLong(index++));
      cpp.setTimestamp(rs.getTimestamp(index++));
      return index;
   }

   /**
    * Reads the flag's code and its description in the session language. Both columns are skipped
    * when the client has no flag, so the index advances by two either way.
    */
   private int loadClientFKFromRS(ResultSet rs, Client client, int index) throws SQLException {
      // load FK relationships (optionals):
      // flag
      if (client.getFlag() != null) {
         client.getFlag().setCode(rs.getString(index++));

         DescriptionObject flagDesc = new DescriptionObject();
         flagDesc.setLanguage(getSession().getCurrentLanguage());
         flagDesc.setDescription(rs.getString(index++));
         client.getFlag().addDescription(flagDesc);
      } else {
         index++;
         index++;
      }
      return index;
   }

   /**
    * Fills the room created by loadResidentFromRS with its number, active flag and department,
    * then sets the category's code and description. The category's two columns are skipped when it
    * is null, so the index always advances by seven.
    */
   private int loadResidentFKFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
      cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
      cr.getDepartmentRoom().setActive(("Y".equals(rs.getString(index++))));
      cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
      cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++)); // department number
      cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++)); // department description

      // ClientCategory
      if (cr.getClientCategory() != null) {
         cr.getClientCategory().setCategoryCode(rs.getString(index++));
         cr.getClientCategory().setDescription(rs.getString(index++));
      } else {
         index++;
         index++;
      }
      return index;
   }

   /**
    * Reads the invoice-category ID and, when it is present, the category's code, description and
    * active flag, always advancing four columns. If the client has no ClientBillingInfo, one is
    * created here, so a client whose billing row was missing still ends up with one.
    */
   private int loadClientInvoiceCategoryInfoFromRS(ResultSet rs, Client cr, int index) throws SQLException {
      if (cr.getBillingInfo() == null) {
         cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
      }

      long id = rs.getLong(index++); // ClientInvoiceCategory id

      if (rs.wasNull()) {
         cr.getBillingInfo().setInvoiceCategory(null);
         index++;
         index++;
         index++;
      } else {
         cr.getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(id));
         cr.getBillingInfo().getInvoiceCategory().setCode(rs.getString(index++));
         cr.getBillingInfo().getInvoiceCategory().setDescription(rs.getString(index++));
         cr.getBillingInfo().getInvoiceCategory().setActive("Y".equals(rs.getString(index++)));
      }
      return index;
   }

   /**
    * Fills the distribution point's number and description, the delivery point's code and
    * description when there is one, and the distribution point's department. Always advances seven
    * columns.
    */
   private int loadPrivatePersonFKFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
      cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
      cpp.getDistributionPoint().setDescription(rs.getString(index++));
      if (cpp.getDeliveryPoint() != null) {
         cpp.getDeliveryPoint().setCode(rs.getString(index++));
         cpp.getDeliveryPoint().setDescription(rs.getString(index++));
      } else {
         index++;
         index++;
      }
      cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
      cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++)); // department number
      cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++)); // department description
      return index;
   }

   /**
    * Maps a row laid out like getSQLSelectOneRecord, which getClientsToInvoice also uses. The
    * subtype columns sit at fixed positions, resident data at 27 to 35 and private-person data
    * from 36, so the index is set explicitly rather than carried on.
    */
   private Client getClientFromRS(ResultSet rs) throws SQLException {
      Client client = null;
      // assign concrete client by checking if id is present in RESIDENT or
      // PRIVATEPERSON table;
      // (id itself is always a fixed attribute for identifying the rows in
      // the CLIENT table)
      long id = rs.getLong(1);// CLIENT.CLIENT_ID
      // Read only to test for NULL.
      rs.getLong(2);// RESIDENT.CLIENT_ID
      if (!rs.wasNull()) {
         client = new ClientResident(id);
      } else {
         id = rs.getLong(3);// PRIVATEPERSON.CLIENT_ID
         if (rs.wasNull()) {
            throw new RuntimeException("Inconsistent table CLIENT: no pair found in RESIDENT or PRIVATEPERSON; ID=" + id);
         }
         client = new ClientPrivatePerson(id);
      }
      // attribute position in rs: (attributes are extracted by fixed indexes -
      // not by SQL column name)
      int index = 4; // start index after client.ID,resident.ID,....
      index = loadClientFromRS(rs, client, index);
      if (client instanceof ClientResident) {
         // Equal to what loadClientFromRS returned for a row of this layout.
         index = 27;
         ClientResident cr = (ClientResident) client;
         index = loadResidentFromRS(rs, cr, index);
      }
      if (client instanceof ClientPrivatePerson) {
         // A private person has nothing in the resident columns, so reading jumps past columns 27
         // to 35 and starts at 36.
         index = 36;
         ClientPrivatePerson cpp = (ClientPrivatePerson) client;
         index = loadPrivatePersonFromRS(rs, cpp, index);
      }
      return client;
   }

   /**
    * Generic loading through the superclass is refused for clients; getClientByID must be used
    * instead.
    */
   @Override
   public void loadInfo(Connection conn, PreparedStatement stmt, Client po)
           throws Exception {
      throw new UnsupportedOperationException("Call getClientByID instead !!!");
   }

   /**
    * Completes a client that was read by getClientByID or a search. Through their own delegates it
    * loads the subtype's related objects, the billing info and its details, finishing methods, the
    * flag, the customer's default business unit and flex fields. The room or distribution point
    * object must already be set, as the loaders do.
    */
   @Override
   public void loadDetails(Transaction trans, Client po) throws ServerArchipelException {
      Client client = po;
      // ClientResident (with ClientCategory)
      // ----------------
      if (client instanceof ClientResident) {
         ClientResident cr = (ClientResident) client;
         // The department is taken from the room only after the room itself has been loaded.
         pdDepartmentRoom.loadInfo(trans, cr.getDepartmentRoom());
         pdDepartment.loadInfo(trans, cr.getDepartmentRoom().getDepartment());
         if (cr.getClientCategory() != null) {
            pdClientCategory.loadInfo(trans, cr.getClientCategory());
         }
         // The resident's contact persons are replaced by the full list loaded for its ID.
         cr.setAllContactPersons(pdClientContactPerson.loadAll(trans, cr.getID()));
      }
      // ----------------
      // ClientPrivatePerson
      // ----------------
      if (client instanceof ClientPrivatePerson) {
         ClientPrivatePerson cpp = (ClientPrivatePerson) client;
         pdDistributionPoint.loadInfo(trans, cpp.getDistributionPoint());
         pdDepartment.loadInfo(trans, cpp.getDistributionPoint().getDepartment());
         if (cpp.getDeliveryPoint() != null) {
            pdDeliveryPoint.loadInfo(trans, cpp.getDeliveryPoint());
            // The delivery address is loaded only when a delivery point is set.
            pdAddress.loadInfo(trans, cpp.getDeliveryPoint().getDeliveryAddress());
         }
      }
      // Client
      // -------
      // Billing Address
      client.setBillingInfo(new ClientBillingInfo(client.getID()));
      // The billing info shares the client's ID. When no billing row exists, the client's billing
      // info ends up null.
      try {
         pdClientBillingInfo.loadInfo(trans, client.getBillingInfo());
         pdClientBillingInfo.loadDetails(trans, client.getBillingInfo());
      } catch (NoDataFoundException ndfe) {
         client.setBillingInfo(null);
      }
      // Finishing Methods
      client.setAllFinishingMethods(pdClientFinishingMethod.loadAll(trans, client.getID()));

      if (client.getFlag() != null) {
         pdFlag.loadInfo(trans, client.getFlag());
      }
      if (client.getCustomer() != null) {
         // Replaces the customer's default business unit with the one looked up by the customer's
         // ID.
         client.getCustomer().setDefaultBU(pdCustomer.getCustomerDefalutBU(trans, client.getCustomer().getID()));
      }     
      // Flex dialog fields
      if (hasFlexFields()) {
         // Flex fields use the literal 'Client', the same name the collection loaders get from the
         // class.
         client.setAllDialogFlexFields(pdDialogFlexFields.loadAll(trans, client.getID(), "Client"));
      }      
   }

   /**
    * Inserts the client through the superclass, then writes its CLIENT_LINK row. createLink reads
    * obj.getID(), so it has to run after the insert has assigned the ID.
    */
   @Override
   public long createInfo(Transaction trans, Client obj) throws ServerArchipelException {
      long id = super.createInfo(trans, obj);
      // insert row(s) in the some link table(s)
      createLink(trans, obj);
      return id;
   }

   /**
    * Updates the client, then copies its number, name, customer and location fields into its
    * CLIENT_LINK row.
    */
   @Override
   public void storeInfo(Transaction trans, Client obj) throws ServerArchipelException {
      super.storeInfo(trans, obj);
      // store row(s) in the some link table(s)
      storeLink(trans, obj);
   }

   /**
    * First detaches the CLIENT_LINK row, setting its client_id to NULL but keeping the row, then
    * deletes the client.
    */
   @Override
   public void remove(Transaction trans, long id) throws ServerArchipelException {
      // remove row(s) in the some link table(s)
      removeLink(trans, id);
      super.remove(trans, id);
   }

   /**
    * Inserts the CLIENT row with the caller's statement, then the subtype row with a statement of
    * its own. The subtype row is written with the ID and timestamp that createOrStore has just set
    * on the object.
    */
   @Override
   public long create(Connection conn, PreparedStatement stmt, Client po, long sysUserID) throws Exception {
      long id = createOrStore(conn, stmt, po, sysUserID, true);

      PreparedStatement stmt1 = null;
      new Timestamp(System.currentTimeMillis());
      try {
         // inherited client specific inserts ....
         //
         // ClientResident
         if (po instanceof ClientResident) {
            // A statement separate from stmt, which the caller prepared for the CLIENT row.
            stmt1 = conn.prepareStatement(getSQLInsertResident());
            createOrStoreResident(conn, stmt1, po, sysUserID, true);
         }
         // ClientPrivatePerson
         if (po instanceof ClientPrivatePerson) {
            stmt1 = conn.prepareStatement(getSQLInsertPrivatePerson());
            createOrStorePrivatePerson(conn, stmt1, po, sysUserID, true);
         }
      } catch (Exception ex) {
         ExceptionHandlerServer.handle(ex);
      } finally {
         if (stmt1 != null) {
            // Only the subtype statement is closed here, since stmt belongs to the caller.
            stmt1.close();
         }
      }
      return id;
   }

	/**
	 * The update counterpart of create: the CLIENT row first, then the subtype row. Only the table
	 * matching the object's class is updated, so the object's subtype must match the row already
	 * stored.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, Client po, long sysUserID) throws Exception 
	{
		this.createOrStore(conn, stmt, po, sysUserID, false);
		
		PreparedStatement stmt1 = null;
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		
		try 
		{
			if (po instanceof ClientResident)
			{
				stmt1 = conn.prepareStatement(PDClient.getSQLUpdateResident());
				this.createOrStoreResident(conn, stmt1, po, sysUserID, false);		
			}
			if (po instanceof ClientPrivatePerson)
			{
				stmt1 = conn.prepareStatement(PDClient.getSQLUpdatePrivatePerson());
				this.createOrStorePrivatePerson(conn, stmt1, po, sysUserID, false);		
			}			
		} 
		catch (Exception ex) 
		{
			ExceptionHandlerServer.handle(ex);
			return;
		} 
		finally 
		{
			if (stmt1 != null) stmt1.close();
		}
	}

	
	/**
	 * Binds all CLIENT columns and runs the statement for both insert and update. The two differ
	 * only in where the ID goes: first for an insert, and after the 25 data columns for an update,
	 * giving 26 placeholders in both cases. On create it gets the next ID through getTableNextID,
	 * sets it on the object and returns it; on store it returns 0. It stamps the object with the
	 * current time, which the subtype writers then reuse.
	 */
	public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		
		// Note that pointing to a specific parameter in a prepared statement can be done 
		// specifying a number, here the integer 'index' is used as the parameter number.
		// Every time this parameter is used to set a value, its value has to be incremented
		// to set the exact location of the parameter in the statement.
		int index = 1;
		
		Client client = (Client) po;
		
		if (createOperation)
		{
			try
			{
				id = this.getTableNextID(conn, "CLIENT");
			}
			catch (Exception ex)
			{
				// Any failure getting the next ID is reported as an SQLException with a localized
				// message.
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			client.setID(id);					
			stmt.setLong(index++, client.getID());
		}

		// The subtype writers read this same timestamp from the object, so they must run after
		// this method.
		client.setTimestamp(new Timestamp(System.currentTimeMillis()));

		stmt.setLong(index++, client.getCustomer().getID());
		stmt.setLong(index++, client.getClientNumber());
		stmt.setString(index++, client.getLegacyCode());
		stmt.setString(index++, client.getName());
		stmt.setString(index++, client.getSearchName());
		stmt.setString(index++, client.getFirstName());
		stmt.setByte(index++, client.getGender());
		stmt.setString(index++, client.getEmail());
		stmt.setString(index++, client.getPhoneNumber());
		stmt.setString(index++, client.getMobilePhoneNumber());
		// A client without a flag stores NULL; index is advanced once, after either branch.
		if (client.getFlag() == null)
		{
			stmt.setNull(index, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index, client.getFlag().getID());
		}
		index++;
		stmt.setDate(index++, client.getFlagStartDate());
		stmt.setDate(index++, client.getDateActive());
		stmt.setDate(index++, client.getDateInactive());
		stmt.setString(index++, client.getRemark());
		stmt.setInt(index++, client.getClientType());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, client.getTimestamp());
        stmt.setInt(index++, client.getPresortNumber());
        stmt.setString(index++, client.getShortCountCode());
        stmt.setString(index++, client.getPublicServiceNumber());

        // The write order is budgetclient, ALLOWONETIMECHARGE, ONETIMECHARGED, which matches
        // getSQLInsert and getSQLUpdate.
        stmt.setInt(index++, client.getBudgetClient());
        stmt.setInt(index++, client.getAllowOneTimeCharge());
        stmt.setInt(index++, client.getOneTimeCharge());
        
        stmt.setString(index++, client.getAdminNumber());

        // For an update the ID fills the WHERE placeholder, which comes after all data columns.
        if (!createOperation) 
		{
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touched no row means the client no longer exists, and is reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	/**
	 * Writes the CLIENTRESIDENT row: 10 placeholders on insert with the ID first, or 9 data
	 * columns plus the ID last on update. The timestamp is the one createOrStore set, so both rows
	 * carry the same value.
	 */
	private long createOrStoreResident(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		// Note that pointing to a specific parameter in a prepared statement can be done 
		// specifying a number, here the integer 'index' is used as the parameter number.
		// Every time this parameter is used to set a value, its value has to be incremented
		// to set the exact location of the parameter in the statement.
		int index = 1;
		
		ClientResident clientresident = (ClientResident) po;

		// On insert the ID takes placeholder 1 and the data starts at 2.
		if (createOperation)
		{
			stmt.setLong(1, clientresident.getID());					
			index++;
		}
		
		stmt.setString(index++, clientresident.getLabelName());
		stmt.setDate(index++, clientresident.getBirthDate());
		stmt.setDate(index++, clientresident.getDeceseadDate());
		stmt.setLong(index++, clientresident.getDepartmentRoom().getID());
		if (clientresident.getClientCategory() == null)
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		else
		{
			stmt.setLong(index++, clientresident.getClientCategory().getID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, clientresident.getTimestamp());
		
		// The boolean is stored as 'Y' or 'N', which loadResidentFromRS reads back.
		if (clientresident.isLaundryServicesParticipant())
		{
			stmt.setString(index++, "Y");
		}
		else
		{
			stmt.setString(index++, "N");
		}
		
		stmt.setInt(index++, clientresident.getNumberOfLocations());
		if (!createOperation) 
		{
				stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return clientresident.getID();
	}

	
	/**
	 * Writes the CLIENTPRIVATEPERSON row: 5 placeholders on insert, or 4 data columns plus the ID
	 * on update. A missing delivery point is stored as NULL.
	 */
	private long createOrStorePrivatePerson(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception
	{
		// Note that pointing to a specific parameter in a prepared statement can be done 
		// specifying a number, here the integer 'index' is used as the parameter number.
		// Every time this parameter is used to set a value, its value has to be incremented
		// to set the exact location of the parameter in the statement.
		int index = 1;
		
		ClientPrivatePerson clientprivateperson = (ClientPrivatePerson) po;

		if (createOperation)
		{
			stmt.setLong(1, clientprivateperson.getID());					
			index++;
		}
		stmt.setLong(index++, clientprivateperson.getDistributionPoint().getID());
		if (clientprivateperson.getDeliveryPoint() != null)
		{
			stmt.setLong(index++, clientprivateperson.getDeliveryPoint().getID());
		}
		else
		{
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, clientprivateperson.getTimestamp());
		if (!createOperation) 
		{
				stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return clientprivateperson.getID();
	}

	
	
	/**
	 * Opens its own transaction and always releases it, so it can be called without one. Returns
	 * the client with the lowest number for one customer, or across all customers when customer_id
	 * is -1.
	 */
	@Override
	public PersistentObject getMinClient(long customer_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.getMinMaxClient(trans, true, customer_id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Like getMinClient, but returns the client with the highest number.
	 */
	@Override
	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.getMinMaxClient(trans, false, customer_id);
		}
		finally
		{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Finds the ID of the client with the smallest or largest number and loads it with
	 * getClientByID. For customer 7 and min, the SQL becomes 'select CLIENT.CLIENT_ID from CLIENT
	 * where CLIENTNUMBER = (select min(CLIENT.CLIENTNUMBER) from CLIENT where CLIENT.CUSTOMER_ID =
	 * ?) and CUSTOMER_ID = ?', with 7 bound to both placeholders.
	 */
	public Client getMinMaxClient(Transaction trans, boolean min, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int idx = 1;
		
		try 
		{
			// Make the select
	        String sqlStatement = "select CLIENT.CLIENT_ID from CLIENT where CLIENTNUMBER = ";
	        String sqlAddit = "";
	        if (min)
	        	sqlAddit = "select min(CLIENT.CLIENTNUMBER) ";
	        else
	        	sqlAddit = "select max(CLIENT.CLIENTNUMBER) ";
			String sqlWhere2 = "";
	        String sqlTables = "from CLIENT ";
			String sqlWhere = null;
			
			// Parameters
			if (customerID!=-1) 
			{
			
				sqlWhere = "where ";
				sqlWhere = sqlWhere.concat(" CLIENT.CUSTOMER_ID = ? ");
				// The outer filter repeats the customer, because the same client number can also
				// exist for other customers.
				sqlWhere2 = sqlWhere2.concat(" and CUSTOMER_ID = ? ");
			}

			// Without a customer, the number is compared across all customers and can match
			// several rows; the first one is used.
			if (sqlWhere != null)
				sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + sqlWhere + ")" + sqlWhere2;
			else
				sqlStatement = sqlStatement + "(" + sqlAddit + sqlTables + ")";
			
			stmt = con.prepareStatement(sqlStatement);

			if (customerID!=-1) 
			{
				stmt.setLong(idx++, customerID);
				stmt.setLong(idx++, customerID);
			}
			int i = 1;
			rs = stmt.executeQuery();

			// Extract row(s) retrieved
			if (!rs.next())
			{
				// If there are no clients at all, the result is empty and an
				// ExhaustedResultSetException is passed to the handler.
				throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
			}
			
			long id = rs.getLong(1);
			return this.getClientByID(trans, id);
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return null;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Returns the number of another client of the same customer that already uses shortCountCode,
	 * or -1 if there is none or on failure. clientID is excluded so that a client does not clash
	 * with itself. The comparison is exact, unlike the upper-case matching in the short-code
	 * lookups.
	 */
	@Override
	public long getClientSameShortCountCode(Transaction trans, long customerID, long clientID, String shortCountCode) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			// Make the select
	        String sqlStatement = "select cl.clientnumber\n" + 
	        		              "from client cl\n" + 
	        		              "where cl.client_id <> ? \n" + 
	        		              "and cl.customer_id =  ? \n" + 
	        		              "and cl.shortcountcode = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, clientID);
			stmt.setLong(index++, customerID);
			stmt.setString(index++, shortCountCode);
			
			rs = stmt.executeQuery();

			// Extract row(s) retrieved
			if (!rs.next())
			{
				return -1;
			}
			
			return rs.getLong(1);
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Returns the customer's highest client number. With no clients, max() yields NULL, which
	 * getLong returns as 0, the same value as on failure.
	 */
	@Override
	public long getMaxClientNumber(Transaction trans, long customerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try 
		{
			// Make the select
	        String sqlStatement = "select max(clientnumber) from client where customer_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			
			rs = stmt.executeQuery();

			// Extract row(s) retrieved
			rs.next();
			
			return rs.getLong(1);
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
			return 0L;
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
	}

	

	/**
	 * A wide select of every client, with both subtype branches outer-joined. 'where 0 = 0' lets
	 * callers append conditions with AND.
	 */
	private static String getSQLSelectAll()
	{
	    return "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE," +
	    " C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER," +
	    " C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.presortnumber," +
	    " c.budgetclient, C.ADMINNUMBER, CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID," +
	    " CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP," +
	    " CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP," +
	    " F.CODE, DR.ROOMNUMBER, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION," +
		" CC.CATEGORYCODE, CC.DESCRIPTION," +
		" DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION" +
		" from CLIENT C left outer join" +
		" (CLIENTRESIDENT CR left outer join" +
		" (DEPARTMENTROOM DR left outer join DEPARTMENT DEP on DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID)" +
		" on CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID" +
		" left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID)" +
	    " on C.CLIENT_ID = CR.CLIENT_ID left outer join" +
		" (CLIENTPRIVATEPERSON CPP left outer join DISTRIBUTIONPOINT DIP on CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID" +
		" left outer join DELIVERYPOINT DELP on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID)" +
		" on C.CLIENT_ID = CPP.CLIENT_ID" +
		" left outer join FLAG F on C.FLAG_ID = F.FLAG_ID" +
		" where 0 = 0";
	}

	/**
	 * The column order is fixed and read by position, as traced in the loaders. The flag
	 * description comes from a sub-select built by PersistenceDelegate that holds the language
	 * placeholder. CLIENTBILLINGINFO is an inner join, so private persons without a billing row
	 * are not listed.
	 */
	private static String getSQLSelectAllPrivatePersons()
	{
	    return "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE," +
	    " C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER," +
	    " C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber,C.SHORTCOUNTCODE," +
	    " C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER," +
	    " CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, CPP.SYSTEMUSER_ID, CPP.TIMESTAMP," +
	    " F.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG") + ", " +
		"DIP.DISTRIBUTIONPOINTNUMBER, DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION, " +
		"DIP.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION " +
        ", CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION, CIC.ACTIVE " +
		"from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, " +
		"CLIENTPRIVATEPERSON CPP left outer join DELIVERYPOINT DELP on CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID, " +
		"DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
		", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON " + 
		"                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID " +
		"where C.CLIENT_ID = CPP.CLIENT_ID and " +
		"CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
		"DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		"CB.CLIENT_ID = C.CLIENT_ID ";
	}

	
	/**
	 * Same shape as the private-person select, with resident, room, department and category
	 * columns. The WHERE clause ends without a trailing AND, so callers append ' AND ...'.
	 */
	private static String getSQLSelectAllResidents()
	{
	    return "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE," +
	    " C.NAME, C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, C.MOBILEPHONENUMBER," +
	    " C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE," +
	    " C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ONETIMECHARGED, C.budgetclient,C.ADMINNUMBER, CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE," +
	    " CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, CR.SYSTEMUSER_ID, CR.TIMESTAMP, CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS," +
	    " F.CODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG") + ", " +
		"DR.ROOMNUMBER,DR.ACTIVE, DR.DEPARTMENT_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, CC.CATEGORYCODE, CC.DESCRIPTION  " +
        ", CB.CLIENTINVOICECATEGORY_ID, CIC.CODE, CIC.DESCRIPTION,CIC.ACTIVE " +
		"from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID, " +
	    "CLIENTRESIDENT CR left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID," +
		" DEPARTMENTROOM DR, DEPARTMENT DEP " +
	    ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON " + 
		"                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID " +
		"where C.CLIENT_ID = CR.CLIENT_ID and " +
		"CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID and " +
		"DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		"CB.CLIENT_ID = C.CLIENT_ID ";
	}

	
	/**
	 * Has the same FROM and WHERE as getSQLSelectAllResidents, so under the same filters the count
	 * equals the number of rows the full query returns. There is no sub-select, and so no language
	 * placeholder.
	 */
	private static String getSQLSelectAllResidentsCountOnly()
	{
	    return "select count(C.CLIENT_ID)" +
	    "from CLIENT C left outer join FLAG F on C.FLAG_ID = F.FLAG_ID," +
	    " CLIENTRESIDENT CR left outer join CLIENTCATEGORY CC on CR.CLIENTCATEGORY_ID = CC.CLIENTCATEGORY_ID," +
		" DEPARTMENTROOM DR, DEPARTMENT DEP " +
	    ", CLIENTBILLINGINFO CB LEFT OUTER JOIN CLIENTINVOICECATEGORY CIC ON " + 
		"                     CIC.CLIENTINVOICECATEGORY_ID = CB.CLIENTINVOICECATEGORY_ID " +
		"where C.CLIENT_ID = CR.CLIENT_ID and " +
		"CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID and " +
		"DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
		"CB.CLIENT_ID = C.CLIENT_ID ";
	}

	/**
	 * The layout read by getClientFromRS: IDs at 1 to 3, CLIENT columns at 4 to 26, resident
	 * columns at 27 to 35 and private-person columns at 36 to 39. Both subtype tables are
	 * outer-joined, so one side is NULL for each client.
	 */
	private static String getSQLSelectOneRecord() {
		return "select "
				+ "C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, "
				+ "C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, C.NAME, "
				+ "C.SEARCHNAME, C.FIRSTNAME, C.GENDER, C.EMAIL, C.PHONENUMBER, "
				+ "C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, C.DATEACTIVE, "
				+ " C.DATEINACTIVE, C.REMARK, C.CLIENTTYPE, C.presortnumber, "
				+ "C.SHORTCOUNTCODE, C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, C.ONETIMECHARGED, "
				+ "C.budgetclient,C.ADMINNUMBER, CR.LABELNAME, CR.BIRTHDATE, "
				+ "CR.DECEASEDDATE, CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, "
				+ "CR.SYSTEMUSER_ID, C.TIMESTAMP, "
				+ " CR.LAUNDRYSERVICESPARTICIPANT, "
				+ "CR.NUMBEROFLOCATIONS, "
				+ "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, "
				+ "CPP.SYSTEMUSER_ID, C.TIMESTAMP from CLIENT C "
				+ "left outer join CLIENTRESIDENT CR "
				+ "on C.CLIENT_ID = CR.CLIENT_ID "
				+ "left outer join CLIENTPRIVATEPERSON CPP "
				+ "on C.CLIENT_ID = CPP.CLIENT_ID "
				+ "where C.CLIENT_ID = ?";
	}

	/**
	 * 26 columns, which createOrStore binds in exactly this order with the ID first.
	 */
	private static String getSQLInsert() {
		return "insert into CLIENT "
				+ "(CLIENT_ID, CUSTOMER_ID, CLIENTNUMBER, LEGACYCODE, NAME, SEARCHNAME, FIRSTNAME, GENDER, EMAIL, "
				+ "PHONENUMBER, MOBILEPHONENUMBER, FLAG_ID, FLAGSTARTDATE, DATEACTIVE, DATEINACTIVE, REMARK, "
				+ "CLIENTTYPE, SYSTEMUSER_ID, TIMESTAMP, presortnumber, SHORTCOUNTCODE, PUBLICSERVICENUMBER, "
				+ "budgetclient,"
				+ " ALLOWONETIMECHARGE, ONETIMECHARGED, ADMINNUMBER) " +
				"values ( " + getParams(26) + " )";
	}

	/**
	 * 25 columns followed by the ID, bound by createOrStore in the same order with the ID last.
	 */
	private static String getSQLUpdate() {
		return "update CLIENT set "
				+ "CUSTOMER_ID = ?, CLIENTNUMBER = ?, LEGACYCODE = ?, "
				+ "NAME = ?, SEARCHNAME = ?, FIRSTNAME = ?, GENDER = ?, "
				+ "EMAIL = ?, PHONENUMBER = ?, MOBILEPHONENUMBER = ?, "
				+ "FLAG_ID = ?, FLAGSTARTDATE = ?, DATEACTIVE = ?, "
				+ "DATEINACTIVE = ?, REMARK = ?, CLIENTTYPE = ?, "
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ?, presortnumber = ?, "
				+ "SHORTCOUNTCODE = ?, PUBLICSERVICENUMBER = ?, budgetclient = ?, "
				+ "ALLOWONETIMECHARGE = ?, ONETIMECHARGED = ?, ADMINNUMBER = ? "
				+ " where CLIENT_ID = ? ";
	}

	/**
	 * 10 columns, bound by createOrStoreResident with the ID first.
	 */
	private static String getSQLInsertResident() {
		return "insert into CLIENTRESIDENT "
				+ "(CLIENT_ID, LABELNAME, BIRTHDATE, DECEASEDDATE, "
				+ "DEPARTMENTROOM_ID, "
				+ "CLIENTCATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS ) " +
				"values ( " + getParams(10) + " )";
	}

	/**
	 * 9 columns followed by the ID in the WHERE clause.
	 */
	private static String getSQLUpdateResident() {
		return "update CLIENTRESIDENT set "
				+ "LABELNAME = ?, BIRTHDATE = ?, DECEASEDDATE = ?, "
				+ "DEPARTMENTROOM_ID = ?, CLIENTCATEGORY_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? , LAUNDRYSERVICESPARTICIPANT = ?, NUMBEROFLOCATIONS = ? "
				+ "where CLIENT_ID = ? ";
	}

	/**
	 * 5 columns, bound by createOrStorePrivatePerson with the ID first.
	 */
	private static String getSQLInsertPrivatePerson() {
		return "insert into CLIENTPRIVATEPERSON "
				+ "(CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP ) "
				+ "values ( " + getParams(5) + " )";
	}

	/**
	 * 4 columns followed by the ID in the WHERE clause.
	 */
	private static String getSQLUpdatePrivatePerson() {
		return "update CLIENTPRIVATEPERSON set "
				+ "DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where CLIENT_ID = ? ";
	}

	/**
	 * Deletes only the CLIENT row; subtype and link rows are handled outside this statement.
	 */
	private static String getSQLDelete() {
		return "delete from CLIENT where CLIENT_ID = ? ";
	}

	// The row lock syntax differs between Oracle and other database servers.
	private static String getLockAndGetUpdateInfo() {
		// Both forms return the last writer and the timestamp of the row while holding a lock on
		// it.
		if (isOracleServer()) {
			return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update ";
		} else {
			return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT with (holdlock,rowlock) where CLIENT_ID = ? ";
		}
	}

	/**
	 * Maps a SelectionCriteria field name to the SQL column it filters on. Plain names use the
	 * aliases of the search queries (C, DR, DIP, F), while SRCH_ names use the aliases of the
	 * switchboard query (cl, dr, ccp, a, cat, ih). The no-match diagnostics also use it to build
	 * their column list. Unknown names throw IllegalArgumentException, so a new criterion must be
	 * added here before it can be used.
	 */
	public String getDBColumnByProperty(String property) {
		if (property.equals("customer")) {
			return "C.CUSTOMER_ID";
		} else if (property.equals("client_ID")) {
			return "C.CLIENT_ID";
		} else if (property.equals("clientNumber")) {
			return "C.CLIENTNUMBER";
		} else if (property.equals("searchName")) {
			return "C.SEARCHNAME";
		} else if (property.equals("name")) {
			return "C.NAME";
		} else if (property.equals("adminNumber")) {
			return "C.ADMINNUMBER";
		} else if (property.equals("departmentRoomNo")) {
			return "DR.ROOMNUMBER";
		} else if (property.equals("crdepartment")) {
			return "DR.DEPARTMENT_ID";
		} else if (property.equals("cppdepartment")) {
			return "DIP.DEPARTMENT_ID";
		} else if (property.equals("departmentRoom")) {
			return "DR.DEPARTMENTROOM_ID";
		} else if (property.equals("dateActive")) {
			return "C.DATEACTIVE";
		} else if (property.equals("dateInactive")) {
			return "C.DATEINACTIVE";
		} else if (property.equals("legacyCode")) {
			return "C.LEGACYCODE";
		} else if (property.equals("firstName")) {
			return "C.FIRSTNAME";
		} else if (property.equals("gender")) {
			return "C.GENDER";
		} else if (property.equals("email")) {
			return "C.EMAIL";
		} else if (property.equals("phoneNumber")) {
			return "C.PHONENUMBER";
		} else if (property.equals("mobilePhoneNumber")) {
			return "C.MOBILEPHONENUMBER";
		} else if (property.equals("flagStartDate")) {
			return "C.FLAGSTARTDATE";
		} else if (property.equals("remark")) {
			return "C.REMARK";
		} else if (property.equals("flag.code")) {
			return "F.CODE";

		} else if (property.equals("presortNumber")) {
			return "C.PRESORTNUMBER";
		} else if (property.equals("residentsWithNoStops")) {
			// dummy column
			return "residentsWithNoStops";
		} else if (property.equals("SRCH_SEARCHNAME")) {
			return "cl.searchname";
		} else if (property.equals("SRCH_CLIENTNUMBER")) {
			return "cl.clientnumber";
		} else if (property.equals("SRCH_CLIENTNAME")) {
			return "cl.name";
		} else if (property.equals("SRCH_ADMINNUMBER")) {
			return "c.adminnumber";
		} else if (property.equals("SRCH_ROOMNUMBER")) {
			return "dr.roomnumber";
		} else if (property.equals("SRCH_CONTACTPERSON_NAME")) {
			return "ccp.name";
		} else if (property.equals("SRCH_CONTACTPERSON_ZIPCODE")) {
			return "a.zipcode";
		} else if (property.equals("SRCH_CONTACTPERSON_PHONE")) {
			return "ccp.phone";
		} else if (property.equals("SRCH_INVOICECATEGORY")) {
			return "cat.categorycode";
		} else if (property.equals("SRCH_INVOICE_NUMBER")) {
			return "ih.invoicenumber";
		} else if (property.equals("calledForMoveClientItem")) {
			// No column; getAllResidentsForWeb removes this key before the criteria become SQL.
			return "";
		} else if (property.equals("clientType")) {
			// getPoolClient passes clientType criteria that reach the SQL through this column.
			return "c.clienttype";
		} else if (property.equals("departmentroom_id")) {
			return "DR.DEPARTMENTROOM_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Saves everything attached to a new client once its ID exists: contact persons for residents,
	 * finishing methods, billing info under the client's ID, rent adjustments and no-budget
	 * entries. Billing info must already be set on the object.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		obvatia.bl.pwb.Client c = obj;
		if (obj instanceof obvatia.bl.pwb.ClientResident) {
			obvatia.bl.pwb.ClientResident cr = (obvatia.bl.pwb.ClientResident)obj;
			pdClientContactPerson.storeAll(trans, cr.getID(), cr.getAllContactPersons());
		}
		pdClientFinishingMethod.storeAll(trans, c.getID(), c.getAllFinishingMethods());
		// The billing info takes the client's ID as its own ID.
		c.getBillingInfo().setID(obj.getID());
		pdClientBillingInfo.create(trans, c.getBillingInfo());
		pdClientRentAdjustment.storeAll(trans, c.getID(), c.getAllClientRentAdjustments());
		pdNoBudgetClient.storeAll(trans, c.getID(), c.getAllNoBudgetClients());

		//PWB_FLEX_FIELDS
		if (hasFlexFields() && obj.getAllDialogFlexFields() != null) {
			// Flex fields are replaced, not merged. The rows stored for this client and the Client
			// dialog are removed, then every field is marked 'I', given the dialog and client ID,
			// and stored.
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Client");
			pdDialogFlexFields.removeAll(trans, obj.getID(), dialogID);

			Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
			while (it.hasNext()) {
				DialogFlexFields dff = it.next();
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(obj.getID());
				dff.setDbFlag('I');
			}
			pdDialogFlexFields.storeAll(trans, obj.getID(), obj.getAllDialogFlexFields());
		}
	}

	@Override
	protected void actionsBeforeCreatePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		// Prepares a private person's delivery point before the client rows are inserted, so that
		// its ID can be written into CLIENTPRIVATEPERSON.
		if (obj instanceof obvatia.bl.pwb.ClientPrivatePerson) {
			obvatia.bl.pwb.ClientPrivatePerson cpp = (obvatia.bl.pwb.ClientPrivatePerson)obj;
			try {
				if (cpp.getDeliveryPoint() != null) {
					// When the customer already has a delivery point with this code, its ID is
					// reused, but a new address row is still created. Otherwise both the address
					// and the delivery point are created.
					long dpID = pdDeliveryPoint.ExistsDeliveryPoint(trans, cpp.getCustomer().getID(), cpp.getDeliveryPoint().getCode());
					if (dpID > 0) {
						cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
						cpp.getDeliveryPoint().getDeliveryAddress().setID(pdAddress.create(trans, cpp.getDeliveryPoint().getDeliveryAddress()));
						cpp.getDeliveryPoint().setID(dpID);
					} else {
						cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
						cpp.getDeliveryPoint().getDeliveryAddress().setID(pdAddress.create(trans, cpp.getDeliveryPoint().getDeliveryAddress()));
						cpp.getDeliveryPoint().setID(pdDeliveryPoint.create(trans, cpp.getDeliveryPoint()));
					}
				}
			} catch (DelPointAlreadyExistsException dpe) {
				// A duplicate delivery point is reported again with a message that names the
				// client number, keeping the original message.
				throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber() + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage());
			}
		}
	}

	/**
	 * Like the create hook, but billing info is created only while its ID is still -1 and updated
	 * otherwise. Finishing methods are not written here, and flex fields are replaced only when
	 * the list is non-empty, so an empty list leaves the stored fields untouched.
	 */
	@Override
	protected void actionsAfterStorePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		obvatia.bl.pwb.Client c = obj;
		if (obj instanceof obvatia.bl.pwb.ClientResident) {
			obvatia.bl.pwb.ClientResident cr = (obvatia.bl.pwb.ClientResident)obj;
			pdClientContactPerson.storeAll(trans, cr.getID(), cr.getAllContactPersons());
		}
		// -1 means the billing info was never stored, so it takes the client's ID and is inserted.
		if (obj.getBillingInfo().getID() == -1) {
			obj.getBillingInfo().setID(obj.getID());
			pdClientBillingInfo.create(trans, obj.getBillingInfo());
		} else {
			pdClientBillingInfo.store(trans, obj.getBillingInfo());
		}
		pdClientRentAdjustment.storeAll(trans, c.getID(), c.getAllClientRentAdjustments());
		pdNoBudgetClient.storeAll(trans, c.getID(), c.getAllNoBudgetClients());

		if (hasFlexFields() && c.getAllDialogFlexFields() != null && c.getAllDialogFlexFields().size() > 0) {
			long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Client");
			pdDialogFlexFields.removeAll(trans, c.getID(), dialogID);
			Iterator<DialogFlexFields> it = c.getAllDialogFlexFields().iterator();
			while (it.hasNext()) {
				DialogFlexFields dff = it.next();
				dff.setDialog(new Dialogs(dialogID));
				dff.setEntityID(c.getID());
				dff.setDbFlag('I');
			}
			pdDialogFlexFields.storeAll(trans, c.getID(), c.getAllDialogFlexFields());
		}
	}

	/**
	 * A private person's new delivery point (ID -1) is created together with a new address; for an
	 * existing delivery point only its address is updated.
	 */
	@Override
	protected void actionsBeforeStorePO(Transaction trans, obvatia.bl.pwb.Client obj) throws ServerArchipelException {
		if (obj instanceof obvatia.bl.pwb.ClientPrivatePerson) {
			obvatia.bl.pwb.ClientPrivatePerson cpp = (obvatia.bl.pwb.ClientPrivatePerson)obj;
			try {
				if (cpp.getDeliveryPoint() != null) {
					if (cpp.getDeliveryPoint().getID() == -1) {
						cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
						cpp.getDeliveryPoint().getDeliveryAddress().setID(pdAddress.create(trans, cpp.getDeliveryPoint().getDeliveryAddress()));
						cpp.getDeliveryPoint().setID(pdDeliveryPoint.create(trans, cpp.getDeliveryPoint()));
					} else {
						pdAddress.store(trans, cpp.getDeliveryPoint().getDeliveryAddress());
					}
				}
			} catch (DelPointAlreadyExistsException dpe) {
				throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber() + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"), dpe.getOriginalMessage());
			}
		}
	}

	/**
	 * Inserts the CLIENT_LINK row for a new client. Residents store their room and private persons
	 * their delivery point, and the other column is NULL. The user comes from the transaction and
	 * the time from the clock, not from the client object.
	 */
	private void createLink(Transaction trans, obvatia.bl.pwb.Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement;
		int pos;

		try {
			sqlStatement =
					"insert into client_link"
							+ " (client_link_id, client_id, customer_link_id, deliverypoint_link_id, clientnumber, name, departmentroom_id, systemuser_id, timestamp)"
							+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?) "
					;

			stmt = con.prepareStatement(sqlStatement);
			pos = 1;
			// client_link_id and client_id both take the client's ID, so later link lookups use
			// the client ID.
			stmt.setLong(pos++, client.getID());
			stmt.setLong(pos++, client.getID());
			stmt.setLong(pos++, client.getCustomer().getID());
			if (client instanceof obvatia.bl.pwb.ClientPrivatePerson) {
				if (((ClientPrivatePerson)client).getDeliveryPoint() != null) {
					stmt.setLong(pos++, ((ClientPrivatePerson)client).getDeliveryPoint().getID());
				} else {
					stmt.setNull(pos++, java.sql.Types.NUMERIC);
				}
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, client.getClientNumber());
			stmt.setString(pos++, client.getName());
			if (client instanceof obvatia.bl.pwb.ClientResident) {
				stmt.setLong(pos++, ((ClientResident)client).getDepartmentRoom().getID());
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, trans.getSysUserID());
			stmt.setTimestamp(pos++, new java.sql.Timestamp(System.currentTimeMillis()));


			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Rewrites the link row whose ID equals the client ID with the client's current values, in the
	 * same layout as createLink. If no link row exists, nothing is updated and no error is raised.
	 */
	private void storeLink(Transaction trans, obvatia.bl.pwb.Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement;
		int pos;

		try {
			sqlStatement =
					"update client_link"
							+ " set client_id = ?, customer_link_id = ?, deliverypoint_link_id = ?, clientnumber = ?, name = ?, departmentroom_id = ?, systemuser_id = ?, timestamp = ?"
							+ " where client_link_id = ? "
					;

			stmt = con.prepareStatement(sqlStatement);
			pos = 1;
			stmt.setLong(pos++, client.getID());
			stmt.setLong(pos++, client.getCustomer().getID());
			if (client instanceof obvatia.bl.pwb.ClientPrivatePerson) {
				if (((ClientPrivatePerson)client).getDeliveryPoint() != null) {
					stmt.setLong(pos++, ((ClientPrivatePerson)client).getDeliveryPoint().getID());
				} else {
					stmt.setNull(pos++, java.sql.Types.NUMERIC);
				}
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, client.getClientNumber());
			stmt.setString(pos++, client.getName());
			if (client instanceof obvatia.bl.pwb.ClientResident) {
				stmt.setLong(pos++, ((ClientResident)client).getDepartmentRoom().getID());
			} else {
				stmt.setNull(pos++, java.sql.Types.NUMERIC);
			}
			stmt.setLong(pos++, trans.getSysUserID());
			stmt.setTimestamp(pos++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(pos++, client.getID());


			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e1) {
				ExceptionHandlerServer.handle(e1);
			}
		}
	}

	/**
	 * Fills a ClientLink's number and name from CLIENT_LINK. An unknown ID raises NO_DATA_FOUND,
	 * which goes to the handler.
	 */
	@Override
	public void loadInfoLink(Transaction trans, PersistentObject po) throws ServerArchipelException {
		ClientLink clientLink = (ClientLink) po;
		Connection con = trans.getConnection();
		PreparedStatement stmtLoadLink = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement =
			        "select CLIENTNUMBER, NAME "
			                + "from CLIENT_LINK "
			                + "where CLIENT_LINK_ID = ?";
			stmtLoadLink = con.prepareStatement(sqlStatement);
			stmtLoadLink.setLong(1, clientLink.getID());
			rs = stmtLoadLink.executeQuery();
			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int idx = 1;
			clientLink.setClientNumber(rs.getLong(idx++));
			clientLink.setClientName(rs.getString(idx++));
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLoadLink != null) {
					stmtLoadLink.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Keeps the CLIENT_LINK row but clears its client_id and stamps the user and time. getDipAndCC
	 * and getDefaultCostCenter can still resolve the old ID through that row.
	 */
	private void removeLink(Transaction trans, long id) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";
		try {
			sqlStatement = "update client_link set client_id = null, "
			        + "systemuser_id = ?, "
			        + "timestamp = ? "
			        + "where client_link_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, id);

			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	/**
	 * Adds the customer's name and number, the department, the currency and the flag to a client
	 * read earlier. The query is chosen by subtype; for private persons the room column is NULL.
	 * Nothing changes when no row matches, and the client's room or distribution point object must
	 * already exist.
	 */
	@Override
	public void loadClientExtraInfoForMaintainScreen(Transaction trans, Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		// A null client is ignored without any query.
		if (client == null) {
			return;
		}
		try {
			if (client instanceof ClientResident) {
				sqlStatement =
				        "select c.customernumber, c.name, "
				                + "       dr.roomnumber, "
				                + "       d.department_id, d.departmentnumber, d.description ,"
				                + "       c.customernumber, c.name, "
				                + "       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals "
				                + "       , cl.FLAG_ID "
				                + "from client cl, clientresident cr, customer c, department d, departmentroom dr, currency crr "
				                + "where cl.client_id = ? and "
				                + "      cl.client_id = cr.client_id "
				                + "      and cl.customer_id = c.customer_id "
				                + "      and cr.departmentroom_id = dr.departmentroom_id "
				                + "      and dr.department_id = d.department_id "
				                + "      and c.currency_id = crr.currency_id";
			} else {
				sqlStatement =
				        "select c.customernumber, c.name, "
				                + "       null, "
				                + "       d.department_id, d.departmentnumber, d.description, "
				                + "       c.customernumber, c.name, "
				                + "       crr.currency_id, crr.code, crr.description, crr.decimals, crr.invoiceamountdecimals "
				                + "       , cl.FLAG_ID "
				                + "from client cl, clientprivateperson cpp, customer c, department d, distributionpoint dp, currency crr "
				                + "where cl.client_id = ? and "
				                + "      cl.client_id = cpp.client_id "
				                + "      and cl.customer_id = c.customer_id "
				                + "      and cpp.distributionpoint_id = dp.distributionpoint_id "
				                + "      and dp.department_id = d.department_id "
				                + "      and c.currency_id = crr.currency_id";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			if (rs.next()) {
				client.getCustomer().setNumber(rs.getLong(1));
				client.getCustomer().setName(rs.getString(2));

				// department
				if (client instanceof ClientResident) {
					((ClientResident) client).getDepartmentRoom().setRoomNumber(rs.getString(3));
					((ClientResident) client).getDepartmentRoom().setDepartment(new Department(rs.getLong(4)));
					((ClientResident) client).getDepartmentRoom().getDepartment().setNumber(rs.getLong(5));
					((ClientResident) client).getDepartmentRoom().getDepartment().setDescription(rs.getString(6));
				} else if (client instanceof ClientPrivatePerson) {
					((ClientPrivatePerson) client).getDistributionPoint()
					        .setDepartment(new Department(rs.getLong(4)));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment().setNumber(rs.getLong(5));
					((ClientPrivatePerson) client).getDistributionPoint().getDepartment()
					        .setDescription(rs.getString(6));
				}

				// Columns 7 and 8 repeat columns 1 and 2, so the customer is set twice with the
				// same values.
				client.getCustomer().setNumber(rs.getLong(7));
				client.getCustomer().setName(rs.getString(8));
				client.getCustomer().setCurrency(new obvatia.bl.customer.Currency(rs.getLong(9)));
				client.getCustomer().getCurrency().setCode(rs.getString(10));
				client.getCustomer().getCurrency().setDescription(rs.getString(11));
				client.getCustomer().getCurrency().setDecimals(rs.getInt(12));
				client.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(13));
				// The flag is replaced from the current row and, when set, loaded in full through
				// pdFlag.
				long id = rs.getLong(14);
				if (rs.wasNull()) {
					client.setFlag(null);
				} else {
					client.setFlag(new Flag(id));
					pdFlag.loadInfo(trans, client.getFlag());
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Adds location data for printing. Residents get their room, department, the room's
	 * distribution point and that point's delivery point. These are all inner joins, so any
	 * missing link gives no row and NO_DATA_FOUND.
	 */
	@Override
	public void loadClientExtraInfoForPrintQueue(Transaction trans, Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null) {
			return;
		}
		try {
			if (client instanceof ClientResident) {
				sqlStatement =
				        "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
				                + "       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
				                + "       dip.deliverypoint_id, delp.code, delp.description "
				                + "from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
				                + "where cr.client_id = ? "
				                + "      and cr.departmentroom_id = dr.departmentroom_id "
				                + "      and dr.department_id = d.department_id "
				                + "      and dr.distributionpoint_id = dip.distributionpoint_id "
				                + "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				// For private persons their own delivery point is outer-joined, while the
				// distribution point's delivery point must exist.
				sqlStatement =
				        "select dip.distributionpointnumber, dip.description, "
				                + "       cpp.deliverypoint_id, delp.code, delp.description, "
				                + "       dip.deliverypoint_id, delPointLinkedToDIP.code, delPointLinkedToDIP.description from clientprivateperson cpp "
				                + "left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
				                + "     distributionpoint dip, DELIVERYPOINT delPointLinkedToDIP "
				                + "where cpp.client_id = ? "
				                + "      and cpp.distributionpoint_id = dip.distributionpoint_id and delPointLinkedToDIP.deliverypoint_id = dip.deliverypoint_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			if (client instanceof ClientResident) {
				ClientResident cr = (ClientResident) client;
				cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
				cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
				cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
				cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
				cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
				cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
				cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
				cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));
			} else if (client instanceof ClientPrivatePerson) {
				ClientPrivatePerson cpp = (ClientPrivatePerson) client;
				cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
				cpp.getDistributionPoint().setDescription(rs.getString(2));

				// read only to test the client's own delivery point for null
				rs.getLong(3);
				// When the client has its own delivery point, its code and description go on that
				// object, which must already be set. Otherwise the distribution point's delivery
				// point is attached to the distribution point instead.
				if (rs.wasNull() == false) {
					cpp.getDeliveryPoint().setCode(rs.getString(4));
					cpp.getDeliveryPoint().setDescription(rs.getString(5));
				} else {
					cpp.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
					cpp.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(7));
					cpp.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(8));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Uses the same resident query as the print queue. Private persons get the distribution
	 * point's number, description and department, plus their own delivery point's code and
	 * description when they have one.
	 */
	@Override
	public void loadClientExtraInfoForInvoicing(Transaction trans, Client client) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		if (client == null) {
			return;
		}

		try {
			if (client instanceof ClientResident) {
				sqlStatement =
				        "select dr.roomnumber, dr.department_id, d.departmentnumber, d.description, "
				                + "       dr.distributionpoint_id, dip.distributionpointnumber, dip.description, "
				                + "       dip.deliverypoint_id, delp.code, delp.description "
				                + "from clientresident cr, departmentroom dr, department d, distributionpoint dip, deliverypoint delp "
				                + "where cr.client_id = ? "
				                + "      and cr.departmentroom_id = dr.departmentroom_id "
				                + "      and dr.department_id = d.department_id "
				                + "      and dr.distributionpoint_id = dip.distributionpoint_id "
				                + "      and dip.deliverypoint_id = delp.deliverypoint_id ";
			} else {
				sqlStatement =
				        "select dip.distributionpointnumber, dip.description, "
				                + "       dip.department_id, dep.departmentnumber, "
				                + "       delp.code, delp.description from clientprivateperson cpp "
				                + "left outer join deliverypoint delp on cpp.deliverypoint_id = delp.deliverypoint_id, "
				                + "distributionpoint dip, department dep "
				                + "where cpp.client_id = ? "
				                + "      and cpp.distributionpoint_id = dip.distributionpoint_id "
				                + "      and dip.department_id = dep.department_id ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, client.getID());
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}

			if (client instanceof ClientResident) {
				ClientResident cr = (ClientResident) client;
				cr.getDepartmentRoom().setRoomNumber(rs.getString(1));
				cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(2)));
				cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(3));
				cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(4));
				cr.getDepartmentRoom().setDistributionPoint(new DistributionPoint(rs.getLong(5)));
				cr.getDepartmentRoom().getDistributionPoint().setDistributionPointNumber(rs.getLong(6));
				cr.getDepartmentRoom().getDistributionPoint().setDescription(rs.getString(7));
				cr.getDepartmentRoom().getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(8)));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setCode(rs.getString(9));
				cr.getDepartmentRoom().getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(10));
			} else if (client instanceof ClientPrivatePerson) {
				ClientPrivatePerson cpp = (ClientPrivatePerson) client;

				cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(1));
				cpp.getDistributionPoint().setDescription(rs.getString(2));
				cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(3)));
				cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(4));
				if (cpp.getDeliveryPoint() != null) {
					cpp.getDeliveryPoint().setCode(rs.getString(5));
					cpp.getDeliveryPoint().setDescription(rs.getString(6));
				} // deliverypoint can be empty (left outer join)
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Counts the customer's other clients that share presortNumber, with excludeClientID left out
	 * of the count. Returns 0 on failure.
	 */
	@Override
	public int getPresortSize(Transaction trans, int presortNumber, long customerID, long excludeClientID)
	        throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement =
			        "select count(*) from client c "
			                + "where c.presortnumber = ? and c.customer_id = ? and c.client_id != ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, presortNumber);
			stmt.setLong(2, customerID);
			stmt.setLong(3, excludeClientID);

			rs = stmt.executeQuery();

			if (rs.next() == false) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Picks a presort number for a new client: the lowest positive number used by fewer than limit
	 * clients, or else one above the highest. With limit 10 and counts {1: 10, 2: 4} it returns 2,
	 * and with {1: 10, 2: 10} it returns 3. For a customer without clients, max() is NULL and
	 * reads as 0, so the result is 1.
	 */
	@Override
	public int getDefaultPresortNumber(Transaction trans, long customerID, int limit)
	        throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "";

		try {
			sqlStatement =
			        "select c.presortnumber, count(*) from client c "
			                + "where c.customer_id = ? and c.presortnumber > 0 "
			                + "group by c.presortnumber "
			                + "having count(*) < ? "
			                + "order by c.presortnumber";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setInt(2, limit);

			rs = stmt.executeQuery();

			if (rs.next() == false) {
				// The first result set and statement are closed by hand because the variables are
				// reassigned; the finally block closes the second pair.
				rs.close();
				stmt.close();
				sqlStatement =
				        "select max(c.presortnumber) from client c "
				                + "where c.customer_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				rs = stmt.executeQuery();
				rs.next();
				return rs.getInt(1) + 1;
			}
			return rs.getInt(1);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds a client's distribution point, its cost center and its department through four
	 * branches joined by union: resident room, private person, link room and link delivery point.
	 * The same ID is bound to all four placeholders. Only the first row is read, and null is
	 * returned when nothing matches.
	 */
	@Override
	public DistributionPoint getDipAndCC(Transaction trans, long clientID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DistributionPoint dip;
		String sqlStatement;

		try {

			// For both resident and privateperson!!

			sqlStatement =
			        "select dr.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc "
			                + "where cr.client_id = ? "
			                + "and cr.departmentroom_id = dr.departmentroom_id "
			                + "and dr.distributionpoint_id = dip.distributionpoint_id "
			                + "and dip.costcenter_id = cc.costcenter_id "
			                + "union "
			                + " select cpp.distributionpoint_id, cc.costcenter_id, cc.code, dip.department_id from clientprivateperson cpp, distributionpoint dip, costcenter cc "
			                + "where cpp.client_id = ? "
			                + "and cpp.distributionpoint_id = dip.distributionpoint_id "
			                + "and dip.costcenter_id = cc.costcenter_id "
			                + "union "
			                + " SELECT dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc "
			                + "where cr.client_link_id = ? "
			                + "and cr.departmentroom_id = dr.departmentroom_id "
			                + "and dr.distributionpoint_id = dip.distributionpoint_id "
			                + "and dip.costcenter_id = cc.costcenter_id "
			                + " union"
			                + " SELECT  dip.distributionpoint_id, cc.COSTCENTER_ID, cc.CODE, dip.department_id   from client_link    cpp,  distributionpoint dip,  costcenter        cc,   deliverypoint     dp\n"
			                + " where cpp.client_link_id = ? \n"
			                + "   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n"
			                + "   and dip.deliverypoint_id = dp.deliverypoint_id\n"
			                + "   and dip.costcenter_id = cc.costcenter_id ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, clientID);
			stmt.setLong(2, clientID);
			stmt.setLong(3, clientID);
			stmt.setLong(4, clientID);
			rs = stmt.executeQuery();

			if (rs.next() == false) {
				return null;
			}

			dip = new DistributionPoint(rs.getLong(1));
			dip.setCostCenter(new CostCenter(rs.getLong(2)));
			dip.getCostCenter().setCode(rs.getString(3));
			dip.setDepartment(new Department(rs.getLong(4)));
			return dip;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

    /**
     * Lists a customer's clients that have a billing row whose invoice category has
     * CLIENTINVOICETYPE 0, ordered by number. Rows are read with getClientFromRS, so the column
     * list must keep the getSQLSelectOneRecord layout.
     */
    @Override
    public ArrayList getClientsToInvoice(final Transaction trans,
                                         final long customerID,
                                         final long minClientNo,
                                         final long maxClientNo,
                                         final boolean cappedClientInvoice)
        throws ServerArchipelException
    {

        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        ArrayList al              = null;

        try
        {
            String sqlStatement = "select C.CLIENT_ID, CR.CLIENT_ID, CPP.CLIENT_ID, " +
                                  "C.CUSTOMER_ID, C.CLIENTNUMBER, C.LEGACYCODE, " +
                                  "C.NAME, C.SEARCHNAME, C.FIRSTNAME, " +
                                  "C.GENDER, C.EMAIL, C.PHONENUMBER, " +
                                  "C.MOBILEPHONENUMBER, C.FLAG_ID, C.FLAGSTARTDATE, " +
                                  "C.DATEACTIVE, C.DATEINACTIVE, C.REMARK, " +
                                  "C.CLIENTTYPE, C.presortnumber, C.SHORTCOUNTCODE, " +
                                  "C.PUBLICSERVICENUMBER, C.ALLOWONETIMECHARGE, " +
                                  "C.ONETIMECHARGED, C.budgetclient, C.ADMINNUMBER, " +
                                  "CR.LABELNAME, CR.BIRTHDATE, CR.DECEASEDDATE, " +
                                  "CR.DEPARTMENTROOM_ID, CR.CLIENTCATEGORY_ID, " +
                                  "CR.SYSTEMUSER_ID, CR.TIMESTAMP, " +
                                  " CR.LAUNDRYSERVICESPARTICIPANT, CR.NUMBEROFLOCATIONS, " +
                                  "CPP.DISTRIBUTIONPOINT_ID, CPP.DELIVERYPOINT_ID, " +
                                  "CPP.SYSTEMUSER_ID, CPP.TIMESTAMP " +
                                  "from CLIENT C " +
                                  "left outer join CLIENTRESIDENT CR on C.CLIENT_ID = CR.CLIENT_ID " +
                                  "left outer join CLIENTPRIVATEPERSON CPP on C.CLIENT_ID = CPP.CLIENT_ID, " +
                                  "CLIENTBILLINGINFO CBI, " +
                                  "CLIENTINVOICECATEGORY CIG " +
                                  "where C.CUSTOMER_ID = ? " +
                                  "AND CBI.CLIENT_ID = C.CLIENT_ID " +
                                  "AND CBI.CLIENTINVOICECATEGORY_ID = CIG.CLIENTINVOICECATEGORY_ID " +
                                  "AND CIG.CLIENTINVOICETYPE = 0 ";
            // The number range applies only when both bounds are above -1, and is inclusive at
            // both ends.
            if (minClientNo > -1 && maxClientNo > -1)
            {
                sqlStatement += " AND C.CLIENTNUMBER >= ? and C.CLIENTNUMBER <= ? ";
            }
            sqlStatement += " ORDER BY C.CLIENTNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            if (minClientNo > -1 && maxClientNo > -1)
            {
                stmt.setLong(index++, minClientNo);
                stmt.setLong(index++, maxClientNo);
            }
            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            while (rs.next())
            {
                Client client = getClientFromRS(rs);
                if (client instanceof ClientResident)
                {
                    // Residents also get their room loaded, and then that room's distribution
                    // point.
                    pdDepartmentRoom.loadInfo(trans, ((ClientResident)client).getDepartmentRoom());
                    pdDistributionPoint.loadInfo(trans, ((ClientResident)client).getDepartmentRoom().getDistributionPoint());
                    //capped clients invoice
                    if(cappedClientInvoice && ((ClientResident)client).getClientCategory() != null )
                    {
                      //load the ClientCategory
                      pdClientCategory.load(trans, ((ClientResident)client).getClientCategory());
                      //load the used for options for this client
                      ((ClientResident)client).usedForOptionSelected = pdClientCategory.getAllUsedForOptionSelectedPerClientCategory(trans, customerID, ((ClientResident)client).getClientCategory().getID(),false);
                    }
                }
                al.add(client);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Resolves a customer and number to an ID, then loads the client by that ID. Returns null when
     * no client matches.
     */
    @Override
    public Client getClientByNumber(final Transaction trans,
                                    final long customerID,
                                    final long clientNumber)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        Client cl               = null;

        try
        {
            String sqlStatement = " select c.client_id from client c " +
                                  "where c.customer_id = ? " +
                                  "and c.clientnumber = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, clientNumber);

            //executing the query
            rs = stmt.executeQuery();

            if (rs.next())
            {
                long id = rs.getLong(1);
                cl = getClientByID(trans, id);
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return cl;
    }

    /**
     * Moves a resident to another room by updating only DEPARTMENTROOM_ID, the user and the
     * timestamp. Other fields and the CLIENT_LINK row are left unchanged.
     */
    @Override
    public void updateForHL7DepartmentRoom(final Transaction trans,
                                           final long clientID,
                                           final long departmentRoomID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENTRESIDENT set " +
                           "DEPARTMENTROOM_ID = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "     TIMESTAMP = ? " +
                           "where CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, departmentRoomID);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets a private person's distribution point and delivery point in one update.
     */
    @Override
    public void updateForHL7DistributionPoint(final Transaction trans,
                                              final long clientID,
                                              final long distribPointID,
                                              final long deliveryPointID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENTPRIVATEPERSON set " +
                           "DISTRIBUTIONPOINT_ID = ?, " +
                           "DELIVERYPOINT_ID = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "     TIMESTAMP = ? " +
                           "where CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distribPointID);
            // A deliveryPointID of 0 or below is stored as NULL.
            if (deliveryPointID > 0)
            {
                stmt.setLong(2, deliveryPointID);
            }
            else
            {
                stmt.setNull(2, Types.NUMERIC);
            }
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets dateinactive on CLIENT and, when deceasedDate is given, the deceased date on
     * CLIENTRESIDENT, both with the same timestamp.
     */
    @Override
    public void updateForHL7ClientEndDate(final Transaction trans,
                                          final long clientID,
                                          final Date endDate,
                                          final Date deceasedDate)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENT set " +
                           "DATEINACTIVE = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "     TIMESTAMP = ? " +
                           "where CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, endDate);
            stmt.setLong(2, trans.getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, clientID);

            stmt.executeUpdate();

            // For a client without a resident row, this second update matches no row.
            if (deceasedDate != null)
            {
                DbUtils.close(stmt);
                sqlStatement = "update CLIENTRESIDENT set " +
                               "DECEASEDDATE = ?, " +
                               "    SYSTEMUSER_ID = ?, " +
                               "     TIMESTAMP = ? " +
                               "where CLIENT_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);

                stmt.setDate(1, deceasedDate);
                stmt.setLong(2, trans.getSysUserID());
                stmt.setTimestamp(3, timestamp);
                stmt.setLong(4, clientID);

                stmt.executeUpdate();
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets dateinactive and overwrites the remark in a single update.
     */
    @Override
    public void updateForHL7EndDateAndRemark(final Transaction trans,
                                             final long clientID,
                                             final Date endDate,
                                             final String remark)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        Timestamp timestamp       = new Timestamp(System.currentTimeMillis());

        try
        {
            String sqlStatement = "update CLIENT set DATEINACTIVE = ?, REMARK = ?, " +
                           "    SYSTEMUSER_ID = ?, " +
                           "    TIMESTAMP = ? " +
                           "where CLIENT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, endDate);
            stmt.setString(2, remark);
            stmt.setLong(3, trans.getSysUserID());
            stmt.setTimestamp(4, timestamp);
            stmt.setLong(5, clientID);

            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns one sort value for a client, chosen by sortingType: 1 and 7 give the resident's
     * department number as text, 2 the room number, 4 the delivery point code, and 5 the
     * customer's service team code. A client with no matching row gives null.
     */
    @Override
    public String getClientSortingInfo(final Transaction trans,
                                       final int sortingType,
                                       final long clientID,
                                       final boolean isPrivatePerson)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        String ret                = null;

        try
        {
            String sqlStatement = "";
            switch (sortingType)
            {
                case 1:
                case 2:
                case 7:
                    // Types 1, 2 and 7 share this query; the second switch picks column 2 or
                    // column 1 from it.
                    sqlStatement =
                        "select dr.roomnumber, d.departmentnumber \n" +
                        " from clientresident cr, departmentroom dr, department d \n" +
                        " where cr.client_id = ? and \n" +
                        "      cr.departmentroom_id = dr.departmentroom_id \n" +
                        "       and dr.department_id = d.department_id ";
                    break;
                case 4:
                    // Private persons use their own delivery point, while residents go through
                    // their room and its distribution point.
                    if (isPrivatePerson)
                    {
                        sqlStatement =
                            "select dp.code \n" +
                            " from clientprivateperson cp, deliverypoint dp \n" +
                            " where cp.client_id = ? and \n" +
                            "       cp.deliverypoint_id = dp.deliverypoint_id ";
                    }
                    else
                    {
                        sqlStatement =
                            "select dp.code \n" +
                            " from clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp \n" +
                            " where cr.client_id = ? and \n" +
                            "       cr.departmentroom_id = dr.departmentroom_id \n" +
                            "       and dr.distributionpoint_id = dip.distributionpoint_id \n" +
                            "       and dip.deliverypoint_id = dp.deliverypoint_id ";
                    }
                    break;
                case 5:
                    sqlStatement =
                        "select st.code \n" +
                        " from client c, customer cust, serviceteam st \n" +
                        " where c.client_id = ? \n" +
                        "       and c.customer_id = cust.customer_id \n" +
                        "       and cust.serviceteam_id = st.serviceteam_id ";
                    break;
                // Other types return null without running a query.
                default:
                    return null;
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);

            String str1 = null;
            String str2 = null;
            long nr     = 0;

            //executing the query
            rs = stmt.executeQuery();
            if (rs.next())
            {
                switch (sortingType)
                {
                    case 1:
                    case 7:
                        // A department number of 12 comes back as "12".
                        ret = "" + rs.getLong(2);
                        break;
                    case 2:
                    case 4:
                    case 5:
                        ret = rs.getString(1);
                        break;
                    default:
                        ret = null;
                        break;
                }
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return ret;
    }

    /**
     * Returns a private person's own delivery point, or a resident's delivery point reached
     * through room and distribution point. The first row is used, and null is returned when there
     * is none.
     */
    @Override
    public DeliveryPoint getClientDeliveryPoint(final Transaction trans,
                                                final long clientID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        DeliveryPoint dp          = null;
        try
        {
            String sqlStatement =
                "select dp.deliverypoint_id, dp.code, dp.description \n" +
                "from client c, clientprivateperson cp, deliverypoint dp \n" +
                "where c.client_id = ? and " +
                "      c.client_id = cp.client_id \n" +
                "      and cp.deliverypoint_id = dp.deliverypoint_id \n" +
                "union \n" +
                "select dp.deliverypoint_id, dp.code, dp.description \n" +
                "from client c, clientresident cr, departmentroom dr, distributionpoint dip, deliverypoint dp \n" +
                "where c.client_id = ? and " +
                "      c.client_id = cr.client_id \n" +
                "      and cr.departmentroom_id = dr.departmentroom_id \n" +
                "      and dr.distributionpoint_id = dip.distributionpoint_id \n" +
                "      and dip.deliverypoint_id = dp.deliverypoint_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, clientID);

            rs = stmt.executeQuery();
            if (rs.next())
            {
                dp = new DeliveryPoint(rs.getLong(1));
                dp.setCode(rs.getString(2));
                dp.setDescription(rs.getString(3));
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return dp;
    }

    /**
     * Loads each ID in the list, which must hold Long values, with getClientByID, and loads room
     * and distribution point for residents. Runs one set of queries per ID and keeps the list
     * order.
     */
    @Override
    public ArrayList getClientsByID(final Transaction trans,
                                    final ArrayList clientsID)
        throws ServerArchipelException
    {
        ArrayList al = new ArrayList();
        try
        {
            Iterator itClient = clientsID.iterator();
            while (itClient.hasNext())
            {
                long id = ((Long)itClient.next()).longValue();
                Client client = getClientByID(trans, id);
                if (client instanceof ClientResident)
                {
                    pdDepartmentRoom.loadInfo(trans, ((ClientResident)client).getDepartmentRoom());
                    pdDistributionPoint.loadInfo(trans, ((ClientResident)client).getDepartmentRoom().getDistributionPoint());
                }
                al.add(client);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        return al;
    }

    /**
     * Looks up the customer's customerclients setting, then finds the cost center through the
     * matching path. 0 uses the resident's room or a CLIENT_LINK room; 1 uses the private person's
     * distribution point or a CLIENT_LINK delivery point. Only the first row is read.
     */
    @Override
    public CostCenter getDefaultCostCenter(final Transaction trans,
                                           final long customerID,
                                           final long clientID)
        throws ServerArchipelException
    {
        Connection con            = trans.getConnection();
        PreparedStatement stmt    = null;
        ResultSet rs              = null;
        CostCenter cc          = null;

        try
        {
            // Stays 0 when the customer has no residential settings row.
            int custClients = 0;
            String sqlStatement =
                " select crs.customerclients, c.customer_id \n" +
                "  from customer c, customerresidentialsettings crs\n" +
                "   where c.customer_id=crs.customer_id\n" +
                "     and c.customer_id = ? \n " ;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            //executing the query
            rs = stmt.executeQuery();
            if (rs.next())
                custClients = rs.getInt(1);

            // Closed before the variables are reused for the cost-center query.
            DbUtils.close(stmt);
            DbUtils.close(rs);

            if(custClients == 0)
               {
              // union all adds the CLIENT_LINK path, which can still resolve the ID after the
              // client row is gone, because removeLink keeps the link row.
              sqlStatement =
                "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, cc.INVOICEADDRESS_ID, " +
                "cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, " +
                "cc.budgetRelevant,  cc.EXPORTEDI, " +
                "cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER " +
                "from clientresident cr, departmentroom dr, distributionpoint dip, costcenter cc " +
                "where cr.client_id = ? " +
                "and cr.departmentroom_id = dr.departmentroom_id " +
                "and dr.distributionpoint_id = dip.distributionpoint_id " +
                "and dip.costcenter_id = cc.costcenter_id " +
                   "           union all " +
                   "          SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, cc.INVOICEADDRESS_ID, " +
                   "cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, " +
                   "cc.budgetRelevant,  cc.EXPORTEDI, " +
                   "cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER " +
                   "from client_link cr, departmentroom dr, distributionpoint dip, costcenter cc " +
                   "where cr.client_link_id = ? " +
                   "and cr.departmentroom_id = dr.departmentroom_id " +
                   "and dr.distributionpoint_id = dip.distributionpoint_id " +
                   "and dip.costcenter_id = cc.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
                 stmt.setLong(2, clientID);
                 //executing the query
            rs = stmt.executeQuery();
            }
            else if(custClients == 1)
               {
              // The private-person version, with the link path following the link's delivery point
              // to a distribution point.
              sqlStatement =
                   "SELECT cc.COSTCENTER_ID, cc.CODE, cc.DESCRIPTION, cc.INVOICEADDRESS_ID, " +
                   "cc.CONTACTPERSON_ID, cc.BENCHMARKCATEGORY_ID, " +
                   "cc.budgetRelevant,  cc.EXPORTEDI, " +
                   "cc.REQUISITIONNUMBER, cc.ACCOUNTINGSTRING, cc.EANNUMBER " +
                   "from clientprivateperson cpp, distributionpoint dip, costcenter cc " +
                   "where cpp.client_id = ? " +
                   "and cpp.distributionpoint_id = dip.distributionpoint_id " +
                   "and dip.costcenter_id = cc.costcenter_id " +
                   "union all " +
                   "SELECT cc.COSTCENTER_ID,  cc.CODE, cc.DESCRIPTION,  cc.INVOICEADDRESS_ID, cc.CONTACTPERSON_ID,  cc.BENCHMARKCATEGORY_ID,  cc.budgetRelevant,  cc.EXPORTEDI,  cc.REQUISITIONNUMBER,\n" +
                   "       cc.ACCOUNTINGSTRING, cc.EANNUMBER\n" +
                   "  from client_link       cpp,  distributionpoint dip,  costcenter        cc,   deliverypoint     dp\n" +
                   " where cpp.client_link_id = ?\n" +
                   "   and cpp.deliverypoint_link_id = dp.deliverypoint_id\n" +
                   "   and dip.deliverypoint_id = dp.deliverypoint_id\n" +
                   "   and dip.costcenter_id = cc.costcenter_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, clientID);
            //executing the query
            rs = stmt.executeQuery();
            }

            if (rs.next())
            {
              cc = new CostCenter(rs.getLong(1));

              cc.setCode(rs.getString(2));
              cc.setDescription(rs.getString(3));
              // Invoice address, contact person and benchmark category are each left null when
              // their ID column is NULL; otherwise each is set as an object holding only its ID.
              long id4 = rs.getLong(4);
              if (rs.wasNull())
              {
                  cc.setInvoiceAddress(null);
              }
              else
              {
                  Address invAddress = new Address(id4);
                  cc.setInvoiceAddress(invAddress);
              }
              long id5 = rs.getLong(5);
              if (rs.wasNull())
              {
                  cc.setContactPerson(null);
              }
              else
              {
                  ContactPerson cp = new ContactPerson(id5);
                  cc.setContactPerson(cp);
              }
              long id6 = rs.getLong(6);
              if (rs.wasNull())
              {
                  cc.setBenchmarkCategory(null);
              }
              else
              {
                  BenchmarkCategory bm = new BenchmarkCategory(id6);
                  cc.setBenchmarkCategory(bm );
              }
              // budgetRelevant is true only for 'Y'.
              cc.setBudgetRelevant(rs.getString(7).equals("Y"));
              cc.setExportEdi(rs.getInt(8));
              cc.setRequisitionNumber(rs.getString(9));
              cc.setAccountingString(rs.getString(10));
              cc.setEanNumber(rs.getString(11));
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return cc;
    }

    /**
     * <dt>Purpose:
     * <dd>gets a client record for exact matching of short code.
     * <dt>Assumptions:
     * <dd>
     * <dt>Effects:
     * <dd>reads one or more records from the datdabase
     * @param trans is the DAO transaction
     * @param customerID is the id of the customer we are searching within
     * @param code is the short code
     * @return a DTOSelectClient for the scanned client
     */
    @Override
    public DTOSelectClient getClientForExactMatchingShortCode(Transaction trans, long customerID, String code) throws ServerArchipelException {
        // A null or empty code returns null without any query.
        if (code == null || code.length() == 0) {
            return null;
        }
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
// Build a WHERE clause that will identify the client for a short code
        // taken at any hierarchical level down to the full short code.
        int i;
        StringBuffer condition = new StringBuffer();
        i = code.length();
        // Adds one OR clause per leading part of the code, longest first. For "AB12" this adds
        // four clauses, bound below to "AB12", "AB1", "AB" and "A".
        do {
            condition.append(" or upper(c.shortcountcode) = ?");
        } while (--i > 0); // We test to 0 because we just did the full short code on the first cycle.
        // Only residents active today qualify. Ordering by the stored code's length puts the
        // longest match first, so "AB1" wins over "A" when both exist. NVL falls back to the room
        // number when the room has no sort order.
        String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name, c.flag_id, cr.laundryservicesparticipant" +
                "\n, DR.DEPARTMENTROOM_ID, DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION \t" +
                ",NVL (DR.SORTORDER, DR.ROOMNUMBER ) ,c.shortcountcode" +
                " FROM client c, clientresident cr ,DEPARTMENT DEP, DEPARTMENTROOM DR" +
                " WHERE c.client_id = cr.client_id and c.customer_id = ?" +
                " and c.dateactive <= ? and c.dateinactive > ? and (upper(c.shortcountcode) = ? " + condition.toString() + ")\n" +
                "      AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID " +
                "      AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
                "ORDER BY length(c.shortcountcode) desc";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            // The full code is bound twice: once for the leading equality and once as the first
            // prefix.
            stmt.setString(index++, code.toUpperCase());
            // Bind each leading part of the short code, longest first
            for (i = code.length(); i > 0; i--) {
                stmt.setString(index++, code.substring(0, i).toUpperCase());
            }
            rs = stmt.executeQuery();
            DTOSelectClient client = null;
            if (rs.next()) {
                index = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(index++));
                client.setClientNumber(rs.getLong(index++));
                client.setClientName(rs.getString(index++));
                // The flag is attached only when FLAG_ID is not NULL, after being loaded in full.
                Flag flag = new Flag(rs.getLong(index++));
                if (!rs.wasNull()) {
                    pdFlag.loadInfo(trans, flag);
                    client.setFlag(flag);
                }
                client.setClientResidentServicesParticipant("Y".equalsIgnoreCase(rs.getString(index++)));
                // The room ID is read only to test for NULL before the department number,
                // description and room sort value are taken.
                rs.getLong(index++);
                if (!rs.wasNull()) {
                    client.setDepartmentNo(rs.getLong(index++));
                    client.setDepartmentDescription(rs.getString(index++));
                    // Holds the room's sort order, or its room number when it has none.
                    client.setRoomNo(rs.getString(index++));
                } else {
                    index++;
                    index++;
                    index++;
                }
                client.setShortCountCode(rs.getString(index++));
            }
// Close off the main resultset
            DbUtils.close(rs, stmt);
// Bail out now if there was no client matched
            if (client == null)
                return null;
            // The client's place in a sort session: the first row code and position code under
            // which it is stored, if any.
            stmt = con.prepareStatement("select lssl.rowcode, lssl.positioncode from ltxsortsessionlocation lssl, ltxsortsessionloccontents lsslc where lssl.ltxsortsessionlocation_id = lsslc.ltxsortsessionlocation_id and lsslc.client_id = ? order by lssl.rowcode, lssl.positioncode asc");
            stmt.setLong(1, client.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                client.setRowCode(rs.getString(1));
                client.setPositionCode(rs.getString(2));
            }
// We successfully found the client, so hand it back.
            return client;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
// We get here if the lookup failed.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * <dt>Purpose:
     * <dd>gets a list of client records which has the leading characters of
     * the short code.
     * <dt>Assumptions:
     * <dd>
     * <dt>Effects:
     * <dd>reads one or more records from the datdabase
     * @param trans is the DAO transaction
     * @param customerID is the customer to search within
     * @param code is the leading characters of the short code to find
     * @param showParticipantsOnly should only include the laundry services
     *                             participants?
     * @return an ArrayList of one or more DTOSelectClients for clients with
     * this short code
     */
    @Override
    public ArrayList getAllClientsForShortCode(Transaction trans, long customerID,
                                               String code, boolean showParticipantsOnly) throws ServerArchipelException {
        // Matches every active resident whose upper-cased short code starts with code. The
        // department fields come from scalar sub-selects on the room's department.
        if (code == null || code.length() == 0)
            return null;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "SELECT c.client_id,\n" +
                "       c.shortcountcode,\n" +
                "       c.clientnumber,\n" +
                "       c.name,\n" +
                "       (select dd.departmentnumber\n" +
                "          from department dd\n" +
                "         where dd.department_id = dr.department_id),\n" +
                "       (select dd.description\n" +
                "          from department dd\n" +
                "         where dd.department_id = dr.department_id),\n" +
                "       dr.roomnumber\t\t\t\t,cr.laundryservicesparticipant " +
                "  FROM client c, clientresident cr, departmentroom dr\n" +
                " WHERE c.customer_id = ?\n" +
                "   and upper(c.shortcountcode) like ? \n" +
                "   and c.client_id = cr.client_id\n" +
                "   and c.dateactive <= ? and c.dateinactive > ?\n" +
                "   and cr.departmentroom_id = dr.departmentroom_id\n";
        // Optionally restricts the list to laundry-service participants.
        if (showParticipantsOnly) {
            sqlStatement += " and cr.laundryservicesparticipant = 'Y'";
        }
        ArrayList result = new ArrayList();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // For "ab" the pattern is "AB%". A % or _ inside code also acts as a wildcard.
            stmt.setString(2, (code + "%").toUpperCase());
            stmt.setDate(3, new Date(System.currentTimeMillis()));
            stmt.setDate(4, new Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            DTOSelectClient client = null;
            int idx;
            while (rs.next()) {
                idx = 1;
                client = new DTOSelectClient();
                client.setID(rs.getLong(idx++));
                client.setShortCountCode(rs.getString(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setClientName(rs.getString(idx++));
                client.setDepartmentNo(rs.getLong(idx++));
                client.setDepartmentDescription(rs.getString(idx++));
                client.setRoomNo(rs.getString(idx++));
                client.setClientResidentServicesParticipant("Y".equals(rs.getString(idx++)));
                result.add(client);
            }
// We successfully read the clients, so hand them back.
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
// We get here if the lookup failed.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * <dt>Purpose:<dd>Get the client list for the specific departments and customerId
     * <dt>Assumptions:<dd>
     * <dt>Effects:<dd>reads one or more records from the database
     *
     * @param trans         is the DAO transaction
     * @param customerId    is the identifier for the customer
     * @param departmentIds are the identifiers for the departments
     * @return client List object collections
     */
    @Override
    public ArrayList<Client> getAllClientsForWebReporting(Transaction trans, long customerId, List<Long> departmentIds) throws ServerArchipelException {
        // Joins the IDs into a comma list for the String overload; for example, [3, 7] becomes
        // "3,7".
        String departments = "";
        for (final Long l : departmentIds) {
            final long d = l;
            if (!"".equals(departments)) {
                departments += ",";
            }
            departments += String.valueOf(d);
        }
        return getAllClientsForWebReporting(trans, customerId, departments);

    }

    @Override
    public ArrayList<Client> getAllClientsForWebReporting(Transaction trans, long customerId, String departments) throws ServerArchipelException {

        // Lists a customer's residents as ClientResident objects holding ID, number and name,
        // ordered by number. A null departments string means no department filter. Otherwise the
        // comma-separated IDs are bound as placeholders and blank parts are skipped, so " 3, ,7"
        // binds 3 and 7.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clientList = new ArrayList<Client>();

        try {
            List<Long> departmentIds = new ArrayList<Long>();
            StringBuilder placeholders = new StringBuilder();
            if (departments != null) {
                for (String part : departments.split(",")) {
                    String id = part.trim();
                    if (id.length() > 0) {
                        departmentIds.add(Long.valueOf(id));
                        if (placeholders.length() > 0) {
                            placeholders.append(",");
                        }
                        placeholders.append("?");
                    }
                }
            }
            // The department must also belong to the client's own customer.
            String sqlStatement = " SELECT cl.client_id, cl.clientnumber, cl.name \n" +
                    " FROM client cl, clientresident cr \n" +
                    " WHERE cl.customer_id = ? \n" +
                    "       AND cl.client_id = cr.client_id \n" +
                    ((departments != null) ?
                            ("       AND cr.departmentroom_id IN ( \n"
                                    + "           SELECT dr.departmentroom_id \n"
                                    + "           FROM departmentroom dr, department d \n"
                                    + "           WHERE dr.department_id = d.department_id \n"
                                    + "                 AND d.customer_id = cl.customer_id \n"
                                    + "                 AND d.department_id IN (" + placeholders.toString() + ") ) \n")
                            : " ")
                    + " ORDER BY cl.clientnumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            for (Long departmentId : departmentIds) {
                stmt.setLong(idx++, departmentId);
            }
            Client client = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));
                clientList.add(client);

            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);

        }
        return clientList;
    }

    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(Transaction trans, long batchID, long customerID) throws ServerArchipelException {
        return this.getClientsInBatchForSortDeviceScan(trans, batchID, customerID, -1L);
    }

    /**
     * Builds the client list for a sort device. Both queries share one 18-column layout that is
     * read by position.
     */
    @Override
    public ArrayList getClientsInBatchForSortDeviceScan(Transaction trans, long batchID, long customerID, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList clientList = new ArrayList();
        Date currentDate = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = "";
            // With batchID and clientID both -1, it lists the customer's laundry-service residents
            // who are active today. Columns 1 to 3 all hold the client ID, so every row reads as a
            // resident with no delivery note, distribution point or delivery point code. DECODE
            // turns 0 locations into 1.
            if (batchID == -1 && clientID == -1)
// We are just loading the resident list.
                sqlStatement = " SELECT CLI.CLIENT_ID," +
                        " CLI.CLIENT_ID," +
                        " CLI.CLIENT_ID," +
                        " null, " +
                        " C.CUSTOMER_ID," +
                        " C.CUSTOMERNUMBER," +
                        " C.NAME, " +
                        " DECODE(CR.NUMBEROFLOCATIONS, " +
                        " 0 , 1, CR.NUMBEROFLOCATIONS )," +
                        " CLI.CLIENTNUMBER," +
                        " CLI.SEARCHNAME, " +
                        " -1, /*CPP.DISTRIBUTIONPOINT_ID,*/" +
                        " DEP.DEPARTMENT_ID," +
                        " DEP.DEPARTMENTNUMBER," +
                        " DEP.DESCRIPTION " +
                        " ,NVL (DR.SORTORDER, DR.ROOMNUMBER )" +
                        ", null " +
                        "\t,(SELECT SM.LTXSORTINGSCHEME_ID FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                        "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND C.CUSTOMER_ID=CRS.CUSTOMER_ID) " +
                        " , CR.LAUNDRYSERVICESPARTICIPANT " +
                        " FROM CLIENT CLI, CLIENTRESIDENT CR, CUSTOMER C, " +
                        "DEPARTMENT DEP, DEPARTMENTROOM DR, CURRENCY CRR " +
                        "WHERE C.CUSTOMER_ID = ? AND  " +
                        "\t\t CLI.DATEACTIVE <= ?" +
                        "        AND CLI.DATEINACTIVE > ?" +
                        "       AND CLI.CLIENT_ID = CR.CLIENT_ID" +
                        "       AND CLI.CUSTOMER_ID = C.CUSTOMER_ID" +
                        "       AND CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID" +
                        "       AND DR.DEPARTMENT_ID = DEP.DEPARTMENT_ID" +
                        "       AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                        "      AND C.CURRENCY_ID = CRR.CURRENCY_ID" +
                        "\t\t\t AND CR.LAUNDRYSERVICESPARTICIPANT='Y'";
            else
// There is some delivery History to be looked up, so we use outer joins
// ...to pick them up.
                sqlStatement = " SELECT   CR.CLIENT_ID," +
                        " CPP.CLIENT_ID, " +
                        " CLI.CLIENT_ID, " +
                        "CDN.CLIENTDELIVERYNOTE_ID, " +
                        " CUST.CUSTOMER_ID, " +
                        "CUST.CUSTOMERNUMBER, " +
                        "CUST.NAME, " +
                        " DECODE(CR.NUMBEROFLOCATIONS, " +
                        " 0 , 1, CR.NUMBEROFLOCATIONS )," +

                        "        CLI.CLIENTNUMBER," +
                        "        CLI.SEARCHNAME," +
                        "        CPP.DISTRIBUTIONPOINT_ID," +
                        "        NVL(DEP1.DEPARTMENT_ID,DEP.DEPARTMENT_ID)," +
                        "        NVL(DEP1.DEPARTMENTNUMBER, DEP.DEPARTMENTNUMBER)" +
                        "       , NVL(DEP1.DESCRIPTION, DEP.DESCRIPTION) " +

                        " \t\t, NVL (DR.SORTORDER, DR.ROOMNUMBER ) " +
                        "\t\t\t, DELP.CODE" +
                        "\t\t\t, (SELECT SM.LTXSORTINGSCHEME_ID FROM LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS " +
                        "WHERE CRS.LTXSORTINGMETHOD_ID= SM.LTXSORTINGMETHOD_ID AND CUST.CUSTOMER_ID=CRS.CUSTOMER_ID)" +
                        "       " +
                        ", CR.LAUNDRYSERVICESPARTICIPANT " +
                        " FROM CLIENTDELIVERYNOTE CDN, " +
                        "CLIENT CLI " +
                        "  LEFT OUTER JOIN(CLIENTRESIDENT CR " +
                        "  LEFT OUTER JOIN(DEPARTMENTROOM DR " +
                        "  LEFT OUTER JOIN DEPARTMENT DEP1 ON DR.DEPARTMENT_ID = DEP1.DEPARTMENT_ID) ON CR.DEPARTMENTROOM_ID = DR.DEPARTMENTROOM_ID) ON CLI.CLIENT_ID = CR.CLIENT_ID " +
                        "  LEFT OUTER JOIN(CLIENTPRIVATEPERSON CPP " +
                        "  LEFT OUTER JOIN(DISTRIBUTIONPOINT DIP " +
                        "  LEFT OUTER JOIN DEPARTMENT DEP ON DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID) ON CPP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID) ON CLI.CLIENT_ID = CPP.CLIENT_ID " +
                        " LEFT OUTER JOIN DELIVERYPOINT DELP ON CPP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID " +
                        " ,CUSTOMER CUST " +
                        " WHERE CLI.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        " AND CDN.CLIENT_LINK_ID=CLI.CLIENT_ID " +
                        (clientID > -1 ? " AND CLI.CLIENT_ID = ? " : " AND CDN.BATCH_ID= ?  ") +

                        " ORDER BY CR.LAUNDRYSERVICESPARTICIPANT DESC, CR.CLIENT_ID ";
            // Otherwise it lists clients from CLIENTDELIVERYNOTE. NVL prefers the room's
            // department over the distribution point's, and laundry-service participants ('Y')
            // come first, then rows are ordered by resident ID.
            stmt = con.prepareStatement(sqlStatement);
            // Only the resident list binds customer and dates. The delivery-note query has a
            // single placeholder: the client ID when clientID > -1, else the batch ID.
            if (batchID == -1 && clientID == -1) {
                stmt.setLong(1, customerID);
                stmt.setDate(2, currentDate);
                stmt.setDate(3, currentDate);
            } else
                stmt.setLong(1, (clientID > -1 ? clientID : batchID));

            rs = stmt.executeQuery();
            Client client;
            int idx;
            boolean isResident;
            long dpID;
            long departmentNumber;
            long departID;
            long depID;
            int numberOfLocations;
            long sortingShemeID;
            // Each row becomes a ClientResident when column 1 is non-null, otherwise a
            // ClientPrivatePerson. The ID is taken from column 3.
            while (rs.next()) {
                idx = 1;
                isResident = false;
                departmentNumber = 0;
                // a resident row has a CLIENTRESIDENT id in the first column
                rs.getLong(idx++);
                if (!rs.wasNull()) {
                    isResident = true;
                }
                idx++;
                client = null;
                if (!isResident) {
                    client = new ClientPrivatePerson(rs.getLong(idx++));
                } else {
                    client = new ClientResident(rs.getLong(idx++));
                }


                // A NULL delivery-note ID becomes -1.
                long cdnID = rs.getLong(idx++);
                client.setClientDeliveryNoteID((!rs.wasNull() ? cdnID : -1L));

                client.setCustomer(new Customer(rs.getLong(idx++)));
                client.getCustomer().setNumber(rs.getLong(idx++));
                client.getCustomer().setName(rs.getString(idx++));
                // DECODE has already turned 0 locations into 1; the value is kept only for
                // residents.
                numberOfLocations = rs.getInt(idx++);
                if (isResident)
                    ((ClientResident) client).setNumberOfLocations(numberOfLocations);

                client.setClientNumber(rs.getLong(idx++));
                client.setSearchName(rs.getString(idx++));

                // for distributionPoint
                dpID = rs.getLong(idx++);
                // A NULL distribution point becomes -1; residents ignore it.
                dpID = (rs.wasNull() ? -1L : dpID);
                if (isResident) {
                    ClientResident cr = (ClientResident) client;
                    cr = (ClientResident) client;
                    // For a resident, a non-null department creates a room with ID -1 that holds
                    // the department. The department number is kept for the sort string.
                    departID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cr.setDepartmentRoom(new DepartmentRoom(-1L));
                        cr.getDepartmentRoom().setDepartment(new Department(departID));
                        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(idx++));
                        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cr.getDepartmentRoom().getDepartment().getNumber();
                    }
                } else {
                    ClientPrivatePerson cpp = (ClientPrivatePerson) client;
                    cpp.setDistributionPoint(new DistributionPoint(dpID));
                    depID = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        cpp.getDistributionPoint().setDepartment(new Department(depID));
                        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(idx++));
                        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(idx++));
                        departmentNumber = cpp.getDistributionPoint().getDepartment().getNumber();
                    }
                }

                // For residents, column 15 is the room's sort value. Column 16, the delivery point
                // code, is read only for private persons, into a delivery point with ID -1.
                if (isResident) {
                    ((ClientResident) client).getDepartmentRoom().setSortOrder(rs.getString(idx++));
                    // delivery point code, not used for residents
                    idx++;
                } else {
                    idx++;
                    ((ClientPrivatePerson) client).setDeliveryPoint(new DeliveryPoint(-1L));
                    ((ClientPrivatePerson) client).getDeliveryPoint().setCode(rs.getString(idx++));
                }

                // When the customer has a sorting scheme, a sort string is built from the customer
                // number, department number, sort order or delivery point code, client number and
                // search name. It is stored in the client's legacy code.
                sortingShemeID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    client.setLegacyCode(pdLTXSortingScheme.makeSortSTring(trans, client.getCustomer().getNumber(), departmentNumber,
                            (isResident ? ((ClientResident) client).getDepartmentRoom().getSortOrder() : "")
                            , client.getClientNumber(),
                            client.getSearchName(), (isResident ? "" : ((ClientPrivatePerson) client).getDeliveryPoint().getCode()), sortingShemeID));
                }
                // The last column is read only for residents.
                if (isResident)
                    ((ClientResident) client).setLaundryServicesParticipant(rs.getString(idx++).equals("Y"));
                else
                    idx++;
                clientList.add(client);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clientList;
    }

    /**
     * Gathers location counts for a sort station and its work station: the station's active
     * locations, the locations already used by sort sessions at the work station, their difference
     * as available, and the locations the customer's active participants need. For example, 40
     * locations with 12 used gives 28 available.
     */
    @Override
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(Transaction trans, long ltxSortingStationID, long customerID, long workStationID)
            throws ServerArchipelException {
        DTOSortBatchQuantities dtoSortBatchQuantities = new DTOSortBatchQuantities();

        String sqlString = " SELECT COUNT(1) FROM LTXSORTINGSTATIONLOCATION LSTL WHERE LSTL.ACTIVE='Y' ";

        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the location count to the given station ID.
        sc.addCondition("LSTL.LTXSORTINGSTATION_ID", 1, Long.valueOf(ltxSortingStationID), 9);

        // A missing count becomes 0 for locations and -1 for used.
        long qtyLocations = ABSUtil.toLong(selectOneColumnGeneric(trans, sqlString, sc), 0L);
        // The work-station ID is written into the SQL text, so this count takes no criteria.
        sqlString = " SELECT count(0) FROM LTXSORTINGSTATION T, WORKSTATION W, LTXSORTSESSION LSS, LTXSORTSESSIONLOCATION LSSL" +
                " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID" +
                " AND LSS.LTXSORTINGSTATION_ID = T.LTXSORTINGSTATION_ID" +
                " AND LSSL.LTXSORTSESSION_ID =  lss.ltxsortsession_id" +
                " AND W.WORKSTATION_ID =  " + workStationID;

        long qtyUsed = ABSUtil.toLong(selectOneColumnGeneric(trans, sqlString), -1L);

        long qtyNeeded = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try {

            // The customer's sorting method decides the need. Sort type 0 sums each participant's
            // locations, counting at least 1 each; type 1 counts one per client. Only the first
            // row is read.
            String sqlStatement =
                    "SELECT DECODE( SM.SORTTYPE, 0, SUM ( GREATEST(1, CR.NUMBEROFLOCATIONS) ), 1, SUM( DECODE( CL.CLIENT_ID, 0, 0, CL.CLIENT_ID, 1 )  ) ) "
                            + " FROM CUSTOMER C, CLIENT CL, CLIENTRESIDENT CR, LTXSORTINGMETHOD SM, CUSTOMERRESIDENTIALSETTINGS CRS "
                            + " WHERE C.CUSTOMER_ID=CL.CUSTOMER_ID "
                            + " AND CL.CLIENT_ID=CR.CLIENT_ID "
                            + " AND CR.LAUNDRYSERVICESPARTICIPANT='Y' "
                            + " AND CRS.CUSTOMER_ID=C.CUSTOMER_ID "
                            + " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID "
                            + " AND CL.DATEACTIVE <= ? "
                            + " AND CL.DATEINACTIVE > ? "
                            + " AND C.CUSTOMER_ID = ? "
                            + " GROUP BY SM.SORTTYPE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, currentDate);
            stmt.setDate(2, currentDate);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                qtyNeeded = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failure here returns null rather than a partly filled DTO.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        dtoSortBatchQuantities.setQtyLocations(qtyLocations);
        dtoSortBatchQuantities.setQtyUsed(qtyUsed);
        dtoSortBatchQuantities.setQtyAvailable(qtyLocations - qtyUsed);
        dtoSortBatchQuantities.setQtyNeeded(qtyNeeded);
        return dtoSortBatchQuantities;
    }

    /**
     * Uses today as the activity date.
     */
    @Override
    public ArrayList getCollectionResidents(Transaction trans, SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
        return getCollectionResidents(trans, sc, onlyActive, null);
    }

    /**
     * Uses today as the activity date.
     */
    @Override
    public ArrayList getCollectionPrivatePersons(Transaction trans, SelectionCriteria sc, boolean onlyActive)
            throws ServerArchipelException {
        return getCollectionPrivatePersons(trans, sc, onlyActive, null);
    }

    /**
     * @param trans
     * @param clientID
     * @return 0 if clientID not found, 1 if client is resident, 2 if client is private person
     * @throws ServerArchipelException
     */
    @Override
    public int isClientResidentOrPrivatePerson(Transaction trans, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            StringBuffer sqlStatement = new StringBuffer("select c.client_id, cr.client_id, cpp.client_id\n" +
                    "  from CLIENT C\n" +
                    "  left outer join CLIENTRESIDENT CR\n" +
                    "    on C.CLIENT_ID = CR.CLIENT_ID\n" +
                    "  left outer join CLIENTPRIVATEPERSON CPP\n" +
                    "    on C.CLIENT_ID = CPP.CLIENT_ID\n" +
                    " where C.CLIENT_ID = ?");

            stmt = con.prepareStatement(sqlStatement.toString());
            stmt.setLong(1, clientID);

            rs = stmt.executeQuery();

            long foundID = 0;
            if (!rs.next())
                return 0; // we didn't find client
            else {
                // A client with both subtype rows reports 1, because the resident column is
                // checked first.
                foundID = rs.getLong(2);
                if (!rs.wasNull()) {
                    return 1; // this is resident
                }
                foundID = rs.getLong(3);
                if (!rs.wasNull()) {
                    return 2; // this is private person
                }
                return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Calls the database function getLastClientRentdate using JDBC escape syntax: placeholder 1 is
     * the DATE result and placeholder 2 the client ID. Returns null on failure.
     */
    @Override
    public Date getLastClientRentdate(Transaction trans, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        CallableStatement stmt1 = null;
        Date lastClientRentdate = null;
        try {
            String sqlLastClientRentdate = "{? = call getLastClientRentdate(?)} ";

            stmt1 = con.prepareCall(sqlLastClientRentdate);

            stmt1.registerOutParameter(1, Types.DATE);

            stmt1.setLong(2, clientID);

            stmt1.execute();
            lastClientRentdate = stmt1.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return lastClientRentdate;
    }

    /**
     * Uses a case-insensitive LIKE on the name, so the caller can pass % wildcards. Returns only
     * the first matching resident, with room ID and room number, or null.
     */
    @Override
    public ClientResident getClientByName(Transaction trans, long customerId, String name) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ClientResident client = null;
        try {
            String sqlStatement = "SELECT c.client_id, c.clientnumber, c.name, dr.departmentroom_id, dr.roomnumber \n" +
                    "FROM client c, clientresident cr, departmentroom dr \n" +
                    "WHERE c.customer_id = ? \n" +
                    "      AND c.client_id = cr.client_id \n" +
                    "      AND cr.departmentroom_id = dr.departmentroom_id \n" +
                    "      AND LOWER(c.name) LIKE LOWER(?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerId);
            stmt.setString(idx++, name);

            rs = stmt.executeQuery();

            if (rs.next()) {
                idx = 1;
                client = new ClientResident(rs.getLong(idx++));
                client.setClientNumber(rs.getLong(idx++));
                client.setName(rs.getString(idx++));
                client.setDepartmentRoom(new DepartmentRoom(rs.getLong(idx++)));
                client.getDepartmentRoom().setRoomNumber(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return client;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return client;
    }

    /**
     * Returns the department of a private person's distribution point or of a resident's room; -1
     * when the client has neither, or on failure.
     */
    @Override
    public long getClientDepartmentID(Transaction trans, long clientID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryPoint dp = null;
        try {
            String sqlStatement = "select dip.department_id \n" +
                    "  from clientprivateperson cp, distributionpoint dip \n" +
                    " where cp.client_id = ? " +
                    "   and cp.distributionpoint_id = dip.distributionpoint_id \n" +
                    "union \n" +
                    "select dr.department_id \n" +
                    "  from clientresident cr, departmentroom dr \n" +
                    " where cr.client_id = ? " +
                    "   and cr.departmentroom_id = dr.departmentroom_id \n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            stmt.setLong(2, clientID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * Tells whether the clients of the given delivery notes all sit in one department, counting
     * both resident rooms and private-person distribution points.
     */
    @Override
    public boolean clientsHaveSameDepartment(Transaction trans, ArrayList<Long> cdnIDs) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DeliveryPoint dp = null;
        try {
            StringBuilder sqlStatement = new StringBuilder("SELECT COUNT(DISTINCT(dep_id))\n" +
                    "  FROM (" +
                    "SELECT de.department_id dep_id\n" +
                    "          FROM clientresident     cr,\n" +
                    "               departmentroom     de,\n" +
                    "               distributionpoint  dp,\n" +
                    "               clientdeliverynote cdn\n" +
                    "         WHERE cr.departmentroom_id = de.departmentroom_id\n" +
                    "           AND de.distributionpoint_id = dp.distributionpoint_id\n" +
                    "           AND cdn.client_link_id = cr.client_id\n" +
                    "           AND cdn.clientdeliverynote_id IN (");

            // One placeholder per note ID. The trailing -1 closes the list after the last comma
            // and keeps it non-empty when cdnIDs is empty.
            for (int i=0; i<cdnIDs.size(); i++)
                sqlStatement.append("?,");
            sqlStatement.append("-1) ");


            // UNION merges the department ids of both branches, and the outer count takes each
            // distinct department once.
            sqlStatement.append("UNION\n" +
                    "\n" +
                    "        SELECT dp.department_id dep_id\n" +
                    "          FROM clientprivateperson cp,\n" +
                    "               distributionpoint   dp,\n" +
                    "               clientdeliverynote  cdn\n" +
                    "         WHERE cp.distributionpoint_id = dp.distributionpoint_id\n" +
                    "           AND cdn.client_link_id = cp.client_id\n" +
                    "           AND cdn.clientdeliverynote_id IN (");
            for (int i=0; i<cdnIDs.size(); i++)
                sqlStatement.append("?,");
            sqlStatement.append("-1)) ");

            stmt = con.prepareStatement(sqlStatement.toString());
            Iterator<Long> it = cdnIDs.iterator();
            int idx = 1;
            // Each ID fills the same slot in both IN lists. With IDs [5, 9], 5 goes to
            // placeholders 1 and 3, and 9 to placeholders 2 and 4.
            while (it.hasNext()) {
                long id = it.next();
                stmt.setLong(idx, id);
                stmt.setLong(idx+cdnIDs.size(), id);
                idx++;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                // The number of distinct departments over both branches must be exactly 1. Zero
                // (no matching notes) or 2 and more gives false.
                return rs.getLong(1) == 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * True when the FLEXFIELDS module is present; any failure asking AppServer counts as absent.
     * The collection loaders check it once per client.
     */
    private boolean hasFlexFields(){
        boolean hasFlexFields = false;
        try {
            hasFlexFields = AppServer.getInstance()
                    .hasModule("FLEXFIELDS");
        } catch (Exception ex ){
            hasFlexFields = false;
        }

        return hasFlexFields;

    }

    /**
     * Finds a pool client for the client's customer. When crs.getAllowPoolClients() is 2, it first
     * searches the customer's active residents using the client-type, client-ID and room
     * conditions, with the operator codes passed to SelectionCriteria as they are. If that finds
     * nothing, it falls back to the first client of type 3 from the combo query. Returns the first
     * hit, or null.
     */
    @Override
    public Client getPoolClient(Transaction trans, CustomerResidentialSettings crs, Client client) throws ServerArchipelException {
        ArrayList<Client> allClients = new ArrayList<>();
        Client poolClient = null;
        if (crs.getAllowPoolClients() == 2) {
            try {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer", 1, Long.valueOf(client.getCustomer().getID()), 9);
                sc.addCondition("clientType", 1, Integer.valueOf(2), 9);
                sc.addCondition("client_ID", 2, Long.valueOf(client.getID()), 9);
                sc.addCondition("departmentroom_id", 1, Integer.valueOf(-1), 9);
                allClients = getCollectionResidents(trans, sc, true);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        // Also runs when crs holds another value, or when the resident lookup failed or found
        // nothing.
        if (allClients.isEmpty()) {
            try {
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer", 1, Long.valueOf(client.getCustomer().getID()), 9);
                sc.addCondition("clientType", 1, Integer.valueOf(3), 9);
                allClients = getCollectionForCombo(trans, sc);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (!allClients.isEmpty()) {
            poolClient = allClients.get(0);
        }
        return poolClient;
    }

    /**
     * Returns every client of the customer as a plain Client with ID, number and name, whatever
     * its subtype or dates. On failure the clients read so far are returned.
     */
    @Override
    public ArrayList<Client> getAllClientsForCustomer(Transaction trans, long cust_id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Client> clients = new ArrayList<Client>();
        try {
            String sql = "SELECT c.client_id, c.clientnumber, c.name FROM client c WHERE c.customer_id = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, cust_id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                Client c = new Client(rs.getLong(idx++));
                c.setClientNumber(rs.getInt(idx++));
                c.setName(rs.getString(idx++));
                clients.add(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return clients;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return clients;
    }
}
