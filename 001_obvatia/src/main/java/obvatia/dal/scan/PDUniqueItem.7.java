package obvatia.dal.scan;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {



private ContractService contractService;



@Override
public ArrayList getScansAndCountsPerCustomer(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {

	Connection con = trans.getConnection();

    PreparedStatement stmt = null;

    ResultSet rs = null;



    long customerID = -1;

    long distributionPointID = -1;

    long deliveryPointID = -1;

    Date dateOfNextDelivery = null;

    DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();



    // session settings

    boolean hasInternalCalc = false;

    try {

        // Each setting read below falls back to its initial value when it fails, so a read error
        // changes the filtering silently instead of aborting the query.
        hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");

    } catch (Exception e) {

        ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module INTERNALCALC");

    }



    boolean scanByRoute = false;

    try {

        scanByRoute = AppServer.getBooleanSettingValue("SCANBYROUTE");

    } catch (Exception e) {

        ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting SCANBYROUTE");

    }



    int maxCompletenessDays = 0;

    try {

        maxCompletenessDays = AppServer.getIntSettingValue("MAXCOMPLETENESSDAYS");

    } catch (Exception e) {

        ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting MAXCOMPLETENESSDAYS");

    }



    int depositStockInCc = -1;

    try {

        depositStockInCc = AppServer.getIntSettingValue("DEPOSITSTOCKINCC");

    } catch (Exception e) {

        ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DEPOSITSTOCKINCC");

    }



    int deliveryDateDetermination = -1;

    try {

        deliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");

    } catch (Exception e) {

        ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");

    }



    long statusPackingNoteInProgress = -1;

    try {

        // packing note status group, status "in progress"
        statusPackingNoteInProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());

    } catch (Exception e) {

        ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");

    }



    // The setting value 1 means deposit stock items are skipped. DELIVERYDETERMINATION equal to 1
    // disables the customer delivery-scheme check; any other value, including -1 when the read
    // fails, keeps it.
    boolean skipDepositStockItems = depositStockInCc == 1;

    boolean checkOnCustomerDeliveryScheme = (deliveryDateDetermination != 1);



    // initialize selection criteria

    long processingPlantID = -1;

    long processingBusinessUnitID = -1;

    long processingPlantDepartmentID = -1;



    long internalPlantID = -1;

    long internalBusinessUnitID = -1;

    long internalPlantDepartmentID = -1;



    int plantDepartmentSelection = 0;



    if (conditions != null) {

        SelectionCriteria.ConditionObject co = null;

        co = conditions.getConditionForField("CUSTOMER_ID");

        if (co != null) {

            // Condition values are cast directly, so a criteria value of another type throws
            // ClassCastException, which the SQLException handler does not catch.
            customerID = ((Long) co.value).longValue();

        }

        co = conditions.getConditionForField("DELIVERY_POINT_ID");

        if (co != null) {

            deliveryPointID = ((Long) co.value).longValue();

        }

        co = conditions.getConditionForField("DISTRIBUTION_POINT_ID");

        if (co != null) {

            distributionPointID = ((Long) co.value).longValue();

        }

        co = conditions.getConditionForField("NEXT_DELIVERY_DATE");

        if (co != null) {

            dateOfNextDelivery = (Date) ((Date) co.value);

        }

        co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");

        if (co != null) {

            processingBusinessUnitID = ((Long) co.value).longValue();

        }



        co = conditions.getConditionForField("PROCESSING_PLANT_ID");

        if (co != null) {

            processingPlantID = ((Long) co.value).longValue();

        }



        // The internal plant, business unit and department filters are read only when the
        // INTERNALCALC module is licensed; otherwise they stay -1.
        if (hasInternalCalc) {

            co = conditions.getConditionForField("INTERNAL_PLANT_ID");

            if (co != null) {

                internalPlantID = ((Long) co.value).longValue();

            }



            co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");

            if (co != null) {

                internalBusinessUnitID = ((Long) co.value).longValue();

            }



            co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");

            if (co != null) {

                internalPlantDepartmentID = ((Long) co.value).longValue();

            }



            // internal plant given without a plant department: filter on the whole internal plant
            plantDepartmentSelection = (internalPlantID != -1 && internalPlantDepartmentID == -1 ? 4

                    : plantDepartmentSelection);



        }



    }



	Date today = new Date(System.currentTimeMillis());

    Date minimumInscanDate = ABSUtil.getDatePlusDays(today, -maxCompletenessDays);



    // Without an explicit NEXT_DELIVERY_DATE the date is derived from today for the customer and
    // delivery point. If no date can be found the method returns null, not an empty list.
    if (dateOfNextDelivery == null) {

        dateOfNextDelivery = deliverySchemesProcedures.getNextDeliveryDateInclMovedInStops(trans, today, customerID, -1L, -1, false, -1L, deliveryPointID);

    }



    if (dateOfNextDelivery == null) {

        return null;

    }



	// dayNo is bound only when checking against the customer delivery scheme.
	int dayNo = ABSUtil.getABSDayOfWeek(dateOfNextDelivery);



    ArrayList al = null;

    HashMap<Long, DTORouteDeliveryDateInfo> nextDeliveryDatePerDeliveryPoint = null;



    try {



        String statementScansIN = getSqlScansIn(true, hasInternalCalc, skipDepositStockItems, deliveryPointID, checkOnCustomerDeliveryScheme);

        String statementScansOUT = getSqlScansOut(true, hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, false);

        String statementCountsIn = getSqlCountsIn(true, hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, "DEP");

        String statementCountsOut = getSqlCountsOut(true, hasInternalCalc, "DEP");

        String statementScansOUTAndIN = getSqlScansOut(true, hasInternalCalc, scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection, true);

        String statementScansOUTPool = getSqlScansOutPool(hasInternalCalc, processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection);



        // Counts distinct items scanned for this delivery point but against a distribution point
        // that belongs to another delivery point. Packing note id 0 (no packing note) is always
        // included through "select 0 from dual"; otherwise the packing note must be in the bound
        // status and on the bound delivery date. Delp refers to the outer query's DELIVERYPOINT
        // alias, so this text only works as a correlated subquery.
        String statementOtherDepartment = new StringBuilder(" SELECT COUNT(distinct DELIVERYSCAN.uniqueitem_link_id) \n")

                .append(" FROM DELIVERYSCAN, distributionpoint dip2 \n")

                .append(" WHERE ( NVL(DELIVERYSCAN.PACKINGNOTE_ID, 0) IN \n")

                .append("         (select 0 from dual \n")

                .append("           UNION ALL \n")

                .append("          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n")

                .append("          WHERE PN2.STATUS_ID = ? \n")

                .append("                AND PN2.").append("ORIGIN").append(" = ")

                .append(2).append(" \n")

                .append("                AND PN2.").append("DISTRIBUTIONPOINT_ID").append(" = ")

                .append("DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID").append(" \n")

                .append("                AND PN2.").append("DELIVERYPOINT_ID").append(" = ")

                .append("DELIVERYSCAN.DELIVERYPOINT_LINK_ID").append(" \n")

                .append("                AND PN2.").append("DELIVERYDATE").append(" = ?) \n")

                .append("        )\n")

                .append("       AND deliveryscan.deliverypoint_link_id = Delp.DELIVERYPOINT_ID \n")

                .append("       AND DELIVERYSCAN.DISTRIBUTIONPOINT_LINK_ID = dip2.distributionpoint_id \n")

                .append("       AND dip2.deliverypoint_id <> Delp.DELIVERYPOINT_ID \n").toString();

        statementOtherDepartment += getSqlForPlantDepartmentFilter("DELIVERYSCAN.PLANTDEPARTMENT_ID", hasInternalCalc,

                internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection);

        statementOtherDepartment += "       AND DELIVERYSCAN.BUSINESSUNIT_ID = ? \n";

        if (hasInternalCalc) {

            statementOtherDepartment += "       AND DELIVERYSCAN.INTERNALPROCESSINGBU_ID = ? \n";

        }



        String sqlStatement = new StringBuilder(" SELECT DELP.DELIVERYPOINT_ID, DIP.DISTRIBUTIONPOINT_ID, DEP.DEPARTMENT_ID, \n")

                .append("        DEP.DEPARTMENTNUMBER, DEP.DESCRIPTION, DIP.DISTRIBUTIONPOINTNUMBER, \n")

                .append("        DIP.DESCRIPTION, DELP.CODE, DELP.DESCRIPTION ").append(" , \n ").append(

				" (").append(statementCountsIn).append(") countsIN \n").append(" , \n ").append(

				" (").append(statementCountsOut).append(") countsOUT \n").append(" , \n ").append(

				" (").append(statementScansOUT).append(") scansOUT \n").append(" , \n ").append(

				" (").append(statementScansOUTAndIN).append(") scansOUTANDIN \n").append(" , \n ").append(

				" (").append(statementScansOUTPool).append(") scansOUTPOOL \n").append(" , \n ").append(

				" (").append(statementOtherDepartment).append(") scansOUT_OTHER_DEP \n").append(" ").append(

				" FROM DEPARTMENT DEP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DELP \n").append(" WHERE DEP.CUSTOMER_ID = ? \n").append(

                "       AND DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n").append("       AND DIP.DELIVERYPOINT_ID = DELP.DELIVERYPOINT_ID \n")

                .append("       AND DELP.CUSTOMER_ID = DEP.CUSTOMER_ID \n").append(

                        (distributionPointID > 0 ? " AND DIP.DISTRIBUTIONPOINT_ID = ? \n" : " ")).append((deliveryPointID > 0 ? " AND DIP.DELIVERYPOINT_ID = ? \n" : " ")).toString();



        // Every "?" in the subqueries is bound positionally, in the order the subqueries appear in
        // the SELECT list: countsIN, countsOUT, scansOUT, scansOUTANDIN, scansOUTPOOL,
        // scansOUT_OTHER_DEP, then the outer WHERE. Reordering the select list, or changing any
        // get...Sql helper's placeholders, shifts every later binding.
        stmt = con.prepareStatement(sqlStatement);

        int index = 1;

        // The binds from here up to the first plant-department block belong to the countsIN
        // subquery built by getSqlCountsIn; their number and order must match that helper's SQL.
        stmt.setLong(index++, statusPackingNoteInProgress);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setInt(index++, 1);

        stmt.setInt(index++, 5);



        // With INTERNALCALC the processing and internal business units are both bound, otherwise
        // neither is; only one plant or department id follows, chosen by which calculation mode is
        // active.
        if (hasInternalCalc) {

            stmt.setLong(index++, processingBusinessUnitID);

            stmt.setLong(index++, internalBusinessUnitID);

        }

        if (!hasInternalCalc) {

            if (processingPlantDepartmentID > 0) {

                stmt.setLong(index++, processingPlantDepartmentID);

            } else {

                stmt.setLong(index++, processingPlantID);

            }

        } else {

            if (internalPlantDepartmentID > 0) {

                stmt.setLong(index++, internalPlantDepartmentID);

            } else {

                stmt.setLong(index++, internalPlantID);

            }

        }



        // The status, two dates and business unit(s) from here on feed the countsOUT subquery.
        stmt.setLong(index++, statusPackingNoteInProgress);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);



        stmt.setLong(index++, processingBusinessUnitID);

        if (hasInternalCalc) {

            stmt.setLong(index++, internalBusinessUnitID);

        }



        // scansOUT subquery: status, three delivery dates, then whatever the shared
        // plant-department filter binds, then the business unit(s).
        stmt.setLong(index++, statusPackingNoteInProgress);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);



        // The helper returns the next free index because the number of values it binds depends on
        // plantDepartmentSelection and hasInternalCalc.
        index = bindVariablesForPlantDepartmentFilter(stmt, index,

                plantDepartmentSelection, hasInternalCalc,

                internalPlantDepartmentID, processingPlantDepartmentID,

                processingPlantID, internalPlantID, getSession()

                .getCurrentBusinessUnit().getPlant().getID());



        stmt.setLong(index++, processingBusinessUnitID);

        if (hasInternalCalc) {

            stmt.setLong(index++, internalBusinessUnitID);

        }



        // Same bind sequence again for the scansOUTANDIN subquery, which is built by the same
        // helper with its last flag set to true.
        stmt.setLong(index++, statusPackingNoteInProgress);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);



        index = bindVariablesForPlantDepartmentFilter(stmt, index,

                plantDepartmentSelection, hasInternalCalc,

                internalPlantDepartmentID, processingPlantDepartmentID,

                processingPlantID, internalPlantID, getSession()

                .getCurrentBusinessUnit().getPlant().getID());



        stmt.setLong(index++, processingBusinessUnitID);

        if (hasInternalCalc) {

            stmt.setLong(index++, internalBusinessUnitID);

        }



        // Same bind sequence for the scansOUTPOOL subquery.
        stmt.setLong(index++, statusPackingNoteInProgress);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);



        index = bindVariablesForPlantDepartmentFilter(stmt, index,

                plantDepartmentSelection, hasInternalCalc,

                internalPlantDepartmentID, processingPlantDepartmentID,

                processingPlantID, internalPlantID, getSession()

                .getCurrentBusinessUnit().getPlant().getID());



        stmt.setLong(index++, processingBusinessUnitID);

        if (hasInternalCalc) {

            stmt.setLong(index++, internalBusinessUnitID);

        }



        // scansOUT_OTHER_DEP subquery (statementOtherDepartment): one status and one delivery
        // date, then the plant-department filter and business unit(s), matching the clauses
        // appended to it above.
        stmt.setLong(index++, statusPackingNoteInProgress);

        stmt.setDate(index++, dateOfNextDelivery);



        index = bindVariablesForPlantDepartmentFilter(stmt, index,

                plantDepartmentSelection, hasInternalCalc,

                internalPlantDepartmentID, processingPlantDepartmentID,

                processingPlantID, internalPlantID, getSession()

                .getCurrentBusinessUnit().getPlant().getID());



        stmt.setLong(index++, processingBusinessUnitID);

        if (hasInternalCalc) {

            stmt.setLong(index++, internalBusinessUnitID);

        }

        // Outer query binds: customer, then distribution point and delivery point only when they
        // are positive, mirroring the optional clauses in sqlStatement.
        stmt.setLong(index++, customerID);

        if (distributionPointID > 0) {

            stmt.setLong(index++, distributionPointID);

        }

        if (deliveryPointID > 0) {

            stmt.setLong(index++, deliveryPointID);

        }

        rs = stmt.executeQuery();



        ScanAndCount scanAndCount = null;

        Customer cust = new Customer(customerID);

        nextDeliveryDatePerDeliveryPoint = new HashMap<Long, DTORouteDeliveryDateInfo>();

        DTORouteDeliveryDateInfo dto = null;

        ArrayList scansAndCountsPerCustomerOtherDep = null;

        DistributionPoint distributionPoint = null;



        long countsIn = 0;

        long countsOut = 0;

        long scansOut = 0;

        long scansOutAndIn = 0;

        long scansOutOtherDep = 0;

        long scansOutPool = 0;

        al = new ArrayList(rs.getFetchSize());

        while (rs.next()) {



            index = 1;

            distributionPoint = new DistributionPoint();



            distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));

            distributionPoint.setID(rs.getLong(index++));

            distributionPoint.setDepartment(new Department(rs.getLong(index++)));

            distributionPoint.getDepartment().setNumber(rs.getLong(index++));

            distributionPoint.getDepartment().setDescription(rs.getString(index++));

            distributionPoint.setDistributionPointNumber(rs.getLong(index++));

            distributionPoint.setDescription(rs.getString(index++));

            distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));

            distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));



            countsIn = rs.getLong(index++);

            countsOut = rs.getLong(index++);

            scansOut = rs.getLong(index++);

            scansOutAndIn = rs.getLong(index++);

            scansOutPool = rs.getLong(index++);



            distributionPoint.getDepartment().setCustomer(cust);



            java.sql.Date dDate = dateOfNextDelivery;



            // The next delivery date and route stop are looked up once per delivery point and
            // cached, including a null result, so repeated rows for the same point make no further
            // calls. A failed lookup is swallowed and falls back to dateOfNextDelivery.
            dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());

            if (dto == null)

            {

                try {



                    dto = contractService.getNextDeliveryDateAndRouteStop(trans,

                            dateOfNextDelivery, processingPlantID, customerID,

                            2, true,

                            distributionPoint.getDeliveryPoint().getID());



                } catch (ServerArchipelException e) {

                }



                nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);

            }

            dDate = (dto == null ? dateOfNextDelivery : dto.getDeliveryDate());

            // Items scanned out that are neither back in nor in the pool are taken to be still
            // outstanding. Example: 10 out, 4 out-and-in, 3 pool gives 3. It is clamped at 0
            // because the subqueries count independently and can overlap.
            long scansIN = scansOut - scansOutAndIn - scansOutPool;

            if (scansIN < 0) {

                scansIN = 0;

            }



            scanAndCount = new ScanAndCount(distributionPoint, countsIn, countsOut, scansOutAndIn + scansIN, scansOut,

                    dDate, dto);



            // ScanAndCount equality decides replacement here; a later row that is equal replaces
            // the earlier one instead of being added twice.
            if (al.contains(scanAndCount)) {

                al.remove(scanAndCount);

            }

            al.add(scanAndCount);



            // scansOUT_OTHER_DEP is the last column, read after the row is stored; index still
            // points to it because the select list has exactly this order.
            scansOutOtherDep = rs.getLong(index++);

            if (scansOutOtherDep > 0) {

                scansAndCountsPerCustomerOtherDep = getScansAndCountsPerCustomerOtherDep(trans, customerID,

                        dateOfNextDelivery, distributionPoint.getDeliveryPoint().getID(),

                        distributionPoint.getID(), statusPackingNoteInProgress, hasInternalCalc,

                        scanByRoute, processingPlantDepartmentID, internalPlantDepartmentID,

                        processingPlantID, processingBusinessUnitID,

                        internalPlantID, internalBusinessUnitID,

                        nextDeliveryDatePerDeliveryPoint);

                if (scansAndCountsPerCustomerOtherDep != null && scansAndCountsPerCustomerOtherDep.size() > 0)

                {

                    for (ScanAndCount scOther : (ArrayList<ScanAndCount>) scansAndCountsPerCustomerOtherDep)

                    {

                        // Rows already present for another department take precedence over the
                        // ones found through the other-department lookup.
                        if (!al.contains(scOther)) {

                            al.add(scOther);

                        }

                    }

                }

            }



        } // while (rs.next())

        // The first result set and statement must be closed before stmt and rs are reused for the
        // scans-in query; the finally block only closes the last pair.
        DbUtils.close(rs, stmt);



        //------Now we fill the scansIn------------------------------------------------------------------------------------------



        long scansIn = 0;



        stmt = con.prepareStatement(statementScansIN);

        index = 1;

        // Binds must follow the placeholder order produced by getSqlScansIn for the same flags.
        // The customer and day-of-week pair is present only when checkOnCustomerDeliveryScheme is
        // true, and the delivery point only when it is positive.
        stmt.setLong(index++, customerID);

        if (hasInternalCalc) {

            stmt.setLong(index++, processingBusinessUnitID);

            stmt.setLong(index++, internalBusinessUnitID);

        } else {

            stmt.setLong(index++, processingBusinessUnitID);

        }

        stmt.setInt(index++, 1);

        stmt.setLong(index++, getStatusInCirculationID());

        stmt.setLong(index++, getStatusAssignedID());

        stmt.setLong(index++, getStayLateID());

        stmt.setDate(index++, dateOfNextDelivery);

        // Scans-in older than MAXCOMPLETENESSDAYS before today are excluded. Example: 7 gives
        // today minus 7 days; with the setting unreadable it stays 0, which means today.
        stmt.setDate(index++, minimumInscanDate);



        if (checkOnCustomerDeliveryScheme) {

            stmt.setLong(index++, customerID);

            stmt.setInt(index++, dayNo);

        }



        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);

        stmt.setDate(index++, dateOfNextDelivery);



        if (deliveryPointID > 0) {

            stmt.setLong(index++, deliveryPointID);

        }



        rs = stmt.executeQuery();



        while (rs.next()) {



            index = 1;

            distributionPoint = new DistributionPoint();



            distributionPoint.setID(rs.getLong(index++));

            distributionPoint.setDistributionPointNumber(rs.getLong(index++));

            distributionPoint.setDescription(rs.getString(index++));

            distributionPoint.setDepartment(new Department(rs.getLong(index++)));

            distributionPoint.getDepartment().setNumber(rs.getLong(index++));

            distributionPoint.getDepartment().setDescription(rs.getString(index++));

            distributionPoint.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));

            distributionPoint.getDeliveryPoint().setCode(rs.getString(index++));

            distributionPoint.getDeliveryPoint().setDescription(rs.getString(index++));

            scansIn = rs.getLong(index++);

            distributionPoint.getDepartment().setCustomer(cust);



            java.sql.Date dDate = dateOfNextDelivery;

            dto = nextDeliveryDatePerDeliveryPoint.get(distributionPoint.getDeliveryPoint().getID());



            if (dto == null) {

                try {

                    dto = contractService

                            .getNextDeliveryDateAndRouteStop(trans,

                                    dateOfNextDelivery, processingPlantID,

                                    customerID,

                                    2, true,

                                    distributionPoint.getDeliveryPoint()

                                    .getID());

                } catch (ServerArchipelException e) {

                }



                nextDeliveryDatePerDeliveryPoint.put(distributionPoint.getDeliveryPoint().getID(), dto);



            }

            dDate = (dto == null ? dateOfNextDelivery : dto.getDeliveryDate());

            scanAndCount = new ScanAndCount(distributionPoint, 0, 0, scansIn, 0, dDate, dto);



            // Merges scans-in into an existing equal entry by summing all four totals, so each
            // distribution point appears once. Points that have only scans-in are added as new
            // entries with zero counts.
            int idx = al.indexOf(scanAndCount);

            if (idx >= 0) {



                ScanAndCount sc2 = (ScanAndCount) al.get(idx);

                al.remove(sc2);

                scanAndCount.setCountsIN(sc2.getCountsIN()

                        + scanAndCount.getCountsIN());

                scanAndCount.setCountsOUT(sc2.getCountsOUT()

                        + scanAndCount.getCountsOUT());

                scanAndCount.setScansIN(sc2.getScansIN()

                        + scanAndCount.getScansIN());

                scanAndCount.setScansOUT(sc2.getScansOUT()

                        + scanAndCount.getScansOUT());



            }

            al.add(scanAndCount);

        }

    } catch (SQLException e) {

        // On an SQL error the exception is handed to the handler and null is returned; callers
        // must treat null as "no result".
        al = null;

        ExceptionHandlerServer.handle(e);

        return al;

    } finally {

        DbUtils.close(rs, stmt);

    }

	return al;

}

}
