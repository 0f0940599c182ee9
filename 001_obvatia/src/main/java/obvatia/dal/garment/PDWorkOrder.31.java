package obvatia.dal.garment;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Clasa pentru operatiile cu baza de date pentru
 * clasa de WorkOrder.
 * The class PDWorkOrder reprezinta clasa de acces la date
 * pentru acces la baza de date pentru clasa WorkOrder.
 * pentru fiecare clasa de business business exista una
 * de acest tip specializat dupa operatiile necesare.
 */


@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
    private ContractService contractService;

    private DeliveryService deliveryService;

    private IPDStatus pdStatus;

    private IPDNonBusinessDay pdNonBusinessDay;

    private IPDStockRoom pdStockRoom;

    private IPDStockRoomServicingBU pdStockRoomServicingBU;

    private IPDBusinessUnit pdBusinessUnit;

    @Override
    public WorkOrder getWOForShipmentList(Transaction trans, long woNumber, long businessUnitId, long stockRoomId) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {

            String supplementaryCheckOnBU =
                "       CASE\n" +
                "         WHEN WO.BUSINESSUNIT_ID IN\n" +
                "              (SELECT SRBU.BUSINESSUNIT_ID\n" +
                "                 FROM STOCKROOMSSERVICINGBU SRBU\n" +
                "                WHERE SRBU.STOCKROOM_ID = ?) THEN\n" +
                "          'Y'\n" +
                "         ELSE\n" +
                "          'N'\n" +
                "       END CASE,";


            String sqlStatement =
                "SELECT WO.WORKORDER_ID,\n" +
                "       WO.BUSINESSUNIT_ID,\n" +  // 2

                (businessUnitId == -2 ? supplementaryCheckOnBU : "'Y', ") +  // 3

                "       (SELECT BU.CODE\n" + // 4
                "          FROM BUSINESSUNIT BU\n" +
                "         WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID),\n" +
                "       WO.ALLOWPHASEDELIVERY,\n" + // 5
                "       WO.ORIGIN,\n" +
                "       WO.STATUS_ID\n" +
                "  FROM WORKORDER WO\n" +
                " WHERE WO.WORKORDERNUMBER = ? ";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // The stock room placeholder sits in the CASE subquery, before the WHERE clause, so it
            // must be bound first. Only then does the work order number take the next index.
            if(businessUnitId == -2){
                stmt.setLong(idx++, stockRoomId);
            }
            stmt.setLong(idx++, woNumber);
            rs = stmt.executeQuery();


            String wrongBUCode = null; //not the right business unit code

            while (rs.next()) {

                // A row matches in two ways: in stock room mode (-2) its unit must be serviced by
                // the stock room, or its business unit must equal businessUnitId. The first
                // matching row is returned right away.
                if(businessUnitId == -2 && "Y".equals(rs.getString(3))
                      || rs.getLong(2) == businessUnitId ){ //ok business


                    wo = new WorkOrder(rs.getLong(1));

                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                    // Columns 4 to 7 are read in order (unit code, phased delivery flag, origin,
                    // status id), so idx restarts at 4 whatever idx was used for binding.
                    idx = 4;
                    wo.getBusinessUnit().setCode(rs.getString(idx++));
                    wo.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
                    wo.setOrigin(rs.getInt(idx++));

                    wo.setStatus(new Status(rs.getLong(idx++)));


                    pdStatus.loadInfo(trans, wo.getStatus());
                    return wo;
                }
                else {
                    // Only the code of the last non-matching row is kept, and it is used only if
                    // no row matches.
                    wrongBUCode = rs.getString(4);
                }

            }
            // Rows were found for the number, but none belongs to an accepted business unit. The
            // caller gets a WorkOrder with id -1 that carries only the other unit's code. Null
            // means no work order has this number.
            if(wrongBUCode != null){ //another code => error
                wo = new WorkOrder(-1);
                wo.setBusinessUnit(new BusinessUnit());
                wo.getBusinessUnit().setCode(wrongBUCode);
                return wo;
            }

            return null;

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
     * Metoda serverside pentru a actualiza WorkOrder.executedby fara a lua in considerare statusul
     * Aceasta metoda este folosita initial in FillManager.aprovalAction -
     * in vederea actualizarii campului workorder.executedby inainte de a face validarea.
     * @param trans - tranzactia bazei de date.
     * @param workOrderID - workOrderID.
     * @throws ServerArchipelException - se produce atunci cand apare o eroare in operatiile pe baza de date.
     */
    @Override
    public void updateWorkOrderExecutedBy(Transaction trans, long workOrderID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {

            String sqlStatement =
                    " update workorder woupd" +
                    "    set woupd.executedby =" +
                    "        (select nvl(max(wol.executedby), 1)" +
                    "           from workorderline wol" +
                    "          where wol.workorder_id = woupd.workorder_id)" +
                    "  where woupd.workorder_id = ?  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            stmt.execute();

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

    @Deprecated
    public Date getExpectedDateFOrCustomerService_OLD(Transaction trans, long purchaseOrderLineID, long workorderID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Date expectedWOLDate = null;
        int settingNUMBEROFDAYSFORPREWASH = 0;

        try {
            // If the setting cannot be read, pre-wash days stay 0 and the error is only logged.
            settingNUMBEROFDAYSFORPREWASH = AppServer.getIntSettingValue("NUMBEROFDAYSFORPREWASH");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        try {

            String sqlStatement = "" +
                "  select c.prewashforgarments," +
                "        srbu.servicedays, " +
                "        decode (getabsdaynumber (wol.expecteddate) ," +
                "        1, srbu.logicaldays_day1," +
                "        2, srbu.logicaldays_day2," +
                "        3, srbu.logicaldays_day3," +
                "        4, srbu.logicaldays_day4," +
                "        5, srbu.logicaldays_day5," +
                "        6, srbu.logicaldays_day6," +
                "        7, srbu.logicaldays_day7" +
                "        )," +
                "        c.customer_id," +
                "\t \t\t\twol.expecteddate , "  +
                " \t\t\twe.wearer_id, " +
                " \t\t\ts.stockroom_id," +
                "        wo.workordernumber, " +
                "\t\t\ts.podeliveryterm,\t" +
                "       c.customernumber," +
                "  srbu.logicaldays_day1," +
                "  srbu.logicaldays_day2," +
                "  srbu.logicaldays_day3," +
                "  srbu.logicaldays_day4," +
                "  srbu.logicaldays_day5," +
                "  srbu.logicaldays_day6," +
                "  srbu.logicaldays_day7" +
                "   from purchaseorderline     pol," +
                "        workorderline         wol," +
                "        workorder             wo," +
                "        customer              c," +
                "        stockroom             s," +
                "        stockroomsservicingbu srbu, " +
                "\t\t  weareremployment we," +
                "\t\t\t\tstatus st" +
                "  where pol.purchaseorderline_id = wol.purchaseorderline_id" +
                "    and pol.purchaseorderline_id = ?" + //1
                "    and wo.workorder_id = ?" + //2
                "    and wo.workorder_id = wol.workorder_id" +
                "    and wo.processingstockroom_id = s.stockroom_id" +
                "    and wo.customer_link_id = c.customer_id" +
                "    and srbu.businessunit_id = wo.businessunit_id" +
                "    and srbu.stockroom_id = wo.processingstockroom_id" +
                "    and wo.weareremployment_link_id=we.weareremployment_id " +
                "    and wol.expecteddate <> getabsmaxdate" +
                "    and wo.status_id = st.status_id" +
                "    and st.code <> '30'" +
                "   and st.code <> '40'";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,purchaseOrderLineID);
            stmt.setLong(2,workorderID);


            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                int preWashDays = 0;
                // Pre-wash days count only when the customer's prewashforgarments is 1.
                if (rs.getInt(1) == 1) {
                    preWashDays = settingNUMBEROFDAYSFORPREWASH;
                }

                int serviceDays = rs.getInt(2);
                // This value comes from the weekday of the line's expected date. The switch below
                // replaces it with the value for the weekday the computed date lands on.
                int logisticalDays = rs.getInt(3);
                long customerID = rs.getLong(4);
                long wearerID = rs.getLong(6);
                long stockroomID = rs.getLong(7);
                int poDeliveryTerm = rs.getInt(9);

                Date today = new Date(System.currentTimeMillis());
                int nonBusinessDays = 0;
                int addDays = serviceDays + poDeliveryTerm + preWashDays;

                ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(trans, customerID, ABSUtil.getYearNumber(today), today);
                if (dates != null) {

                    for (Date nbd : (ArrayList<Date>) dates) {
                        // A non-business day counts when it lies between today and today +
                        // addDays, both ends included.
                        if (ABSUtil.compareSQLDates(today, nbd) <= 0 &&
                                ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(today, addDays)) <= 0) { //am depasit today && nu am depasit date+addDays
                            nonBusinessDays++;
                        }
                    }

                    addDays += nonBusinessDays;
                }

                // we calculate today + addDays
                // we take the right logical days.. belonging to the day when we land with  today plus addDays
                Date dateTemp = ABSUtil.getDatePlusDays(today, addDays);
                int dayNo = ABSUtil.getABSDayOfWeek(dateTemp);

                // Columns 11 to 17 hold the logistical days for weekdays 1 to 7. Any other dayNo
                // keeps the column 3 value.
                switch (dayNo) { //find the logical days to be added
                    case 1:
                        logisticalDays = rs.getInt(11);
                        break;
                    case 2:
                        logisticalDays = rs.getInt(12);
                        break;
                    case 3:
                        logisticalDays = rs.getInt(13);
                        break;
                    case 4:
                        logisticalDays = rs.getInt(14);
                        break;
                    case 5:
                        logisticalDays = rs.getInt(15);
                        break;
                    case 6:
                        logisticalDays = rs.getInt(16);
                        break;
                    case 7:
                        logisticalDays = rs.getInt(17);
                        break;
                } // end switch

                addDays += logisticalDays; // add logistical days for the expected sbu

                Date crtExpectedWOLDate = null;
                try{
                    crtExpectedWOLDate = contractService.getNextDeliveryDate(trans, new DeliverySchemeProcedures(),
                                                                             wearerID ,
                                                                             ABSUtil.getDatePlusDays(today, addDays),
                                                                             customerID,
                                                                             -1,
                                                                             2, true);
                } // end try
                catch (ServerArchipelException sae){
                    // A failed lookup for one row leaves that row with no date and is only logged,
                    // so the other rows still count.
                    crtExpectedWOLDate = null;
                    ExceptionHandlerServer.addToLogOnly("Error on getExpectedDateFOrCustomerService" + sae.getMessage());
                } // end catch
                // Across all matching rows, the latest delivery date is kept.
                expectedWOLDate = ABSUtil.getMaxDateAcceptNull(expectedWOLDate, crtExpectedWOLDate);

            } //end while
        } //end try
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return expectedWOLDate;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return expectedWOLDate;

    }


    @Override
    public long getQuantityFilledForWO(Transaction trans, ArrayList workOrderIDs) throws ServerArchipelException {

        long quantityFilled = 0;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            // The condition has one placeholder per id, so the ids bound below must fill them all
            // in list order.
            String sqlStatement = " SELECT SUM (WOL.QUANTITYFILLED)" +
                " FROM WORKORDERLINE WOL" + " WHERE   " +
                ABSUtil.prepareConditionsForSqlInSplitted("WOL.WORKORDER_ID",
                workOrderIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if (workOrderIDs != null &&
                workOrderIDs.size() > 0) {
                for (Iterator itSLL = workOrderIDs.iterator(); itSLL.hasNext(); ) {
                    stmt.setLong(index++, ((Long) (itSLL.next())).longValue());
                }

            }

            rs = stmt.executeQuery();

            if (rs.next()) {

                // SUM over no matching lines is SQL NULL, which getInt reads as 0.
                quantityFilled = rs.getInt(1);


            }


        } //end try
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return quantityFilled;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return quantityFilled;


    }


    @Override
    public boolean checkPurchaseOrderForCancel(Transaction trans, ArrayList sdoIDs) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp = null;
        String sqlStatement = null;
        try {

            // The placeholders come in this order: the work order numbers, four status ids for the
            // IN list, then one status id and the picked flag. The binding below follows that
            // order.
            sqlStatement = " select 1" + "   from workorder wo" +
                           "  where " +
                           ABSUtil.prepareConditionsForSqlInSplitted("wo.workordernumber", sdoIDs.size()) +
                           "       " +
                           "   and (wo.status_id in (" + getParams(4) + ") or " +
                           "       (wo.status_id = ? and wo.workorderpicked = ? ) " +
                           "       )  ";
            int idx = 1;

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if (sdoIDs != null && sdoIDs.size() > 0) {
                for (Iterator it = sdoIDs.iterator(); it.hasNext(); ) {
                    stmt.setLong(index++, ((Long) it.next()).longValue());
                }
            }

            long statusPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());
            long statusInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
            long statusInProgressWithPrio = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());
            long statusCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
            long statusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());

            // Picked, in progress, in progress with priority and completed fill the four IN
            // placeholders. New is bound next and only counts when the order is already picked
            // ('Y').
            stmt.setLong(index++, statusPicked);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusInProgressWithPrio);
            stmt.setLong(index++, statusCompleted);
            stmt.setLong(index++, statusNew);
            stmt.setString(index++, "Y");
            rs = stmt.executeQuery();
            // One matching work order is enough for true.
            if (!rs.next()) { // no matching work order found
                return false;
            }
            return true;

        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(Transaction trans, long stockRoomID, long customerID, long wearerID, long businessUnitID,
                                                             long lminimumFutureDate) throws ServerArchipelException {
        // The short form includes PO delivery terms and uses -1 for the department.
        return calculateDefaultDeliveryDate(trans, stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate,true, -1);

    } // end calculateDefaultDeliveryDate



    /**
     * params: we need next delivery date via the wearer and customer.
     * explanation:
     * what is the minimum date (minimumFutureDate) from which we add first the service days + pre-wash days.
     * In this way we find the last day before the day from which we add the service days.  minimumFutureDate + dservice + nbd
     * after that we add the logistic days for this day ( any specific day in the week).
     * */
    @Override
    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(Transaction trans, long stockRoomID, long customerID, long wearerID, long businessUnitID,
                                                             long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID) throws ServerArchipelException {

        // lminimumFutureDate may be -999, the default from the server side. When it converts to no
        // date, today is used as the base.
        Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumFutureDate);
        // this may contain -999 for default pattern from the server side.
        Date today = new Date(System.currentTimeMillis());
        minimumFutureDate = minimumFutureDate != null ? minimumFutureDate : today;
        Date defaultDeliveryDate = null; //used if possible
        int settingNUMBEROFPREWASHDAYS = 0;

        long addDays = 0; //the number of days to be added to get the date.

        int serviceDays = 0;
        int custPreWashForGarments = 0;
        int poDeliveryTerm = 0;
        int nonBusinessDays = 0;
        int dayNo = 0;
        int logisticalDays = 0;
        int defaultRequestedDeliveryDays = 0;

        // When the module check fails, the extended customer service shift below is skipped.
        boolean hasEXTENDEDCUSTOMERSERVICE = false;
        try {

            hasEXTENDEDCUSTOMERSERVICE = (AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE"));
        } catch (Exception ex) {
            hasEXTENDEDCUSTOMERSERVICE = false;
            // should not throw error here
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } // end catch


            try {

            long plantOfStockRoom = pdStockRoom.getPlantForStockroom(trans, stockRoomID);

            try {
                // If the setting is missing, defaultRequestedDeliveryDays stays 0.
                defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
            } catch (ServerArchipelException ignored) {
                //still nothing
            }

            settingNUMBEROFPREWASHDAYS = AppServer.getInstance().getIntSettingValue(new Plant(plantOfStockRoom), "NUMBEROFDAYSFORPREWASH");

            StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(trans, stockRoomID, businessUnitID);

            serviceDays = srbu != null ? srbu.getServiceDays() : 0;
            // The PO delivery term is added only when the caller asks for it and a stock room
            // servicing row exists.
            poDeliveryTerm = includePODeliveryTerms && srbu != null ? srbu.getPoDeliveryTerm() : 0;

            custPreWashForGarments = ABSUtil.toInt(HelperService.getObjectByCode(trans, "CUSTOMER", "PREWASHFORGARMENTS", 1, new String[] {"CUSTOMER_id"}, new Long[] {customerID}), 0);


            // With no service days, the default requested days are used unchanged: non-business
            // days and logistical days are not added.
            if (serviceDays == 0) {
                addDays = defaultRequestedDeliveryDays;
            } else { //serviceDays != 0
                // is not bad to check nbd's..

                addDays = (long)serviceDays + (long)poDeliveryTerm + (custPreWashForGarments == 1 ? settingNUMBEROFPREWASHDAYS : 0);
                long plantOfBu = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, businessUnitID);


                ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(trans,
                        customerID, ABSUtil.getYearNumber(minimumFutureDate), minimumFutureDate,plantOfBu);

                    // Only days minimumFutureDate+1 through minimumFutureDate+addDays are checked,
                    // so a non-business day on the base date itself is not counted. Days found are
                    // counted once, and the extra days they add are not checked again.
                    for (int k = 1; k <= addDays; k++) {
                        for (Date nbd : (ArrayList<Date>) dates) {

                            // the date has to be after minimumFutureDate and before addDays
                            // minimumFutureDate nu va fi afectat.

                            if (ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(minimumFutureDate, k)) == 0) {
                                nonBusinessDays++;
                            }
                        }
                    }
                    // Example: addDays 5, with one non-business day at base+3, gives 6.
                    addDays += nonBusinessDays;

                    // we calculate minimumFutureDate + addDays
                    // we take the right logical days.. belonging to the day when we land with  minimumFutureDate plus addDays

                Date dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, (int)addDays);
                dayNo = ABSUtil.getABSDayOfWeek(dateTemp);
                logisticalDays = 0;
                // Logistical days depend on the weekday of the date reached after the non-business
                // day shift. With no servicing row, they are 0.
                switch (dayNo) { //find the logical days to be added
                    case 1:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0;
                        break;
                    case 2:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0;
                        break;
                    case 3:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0;
                        break;
                    case 4:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0;
                        break;
                    case 5:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0;
                        break;
                    case 6:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0;
                        break;
                    case 7:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0;
                        break;
                } // end switch

                addDays += logisticalDays; // add logistical days for the expected sbu


            } //else no way to calculate serviceDays . we use then the default scheme by getNextDeliveryDate
        } //end try
        catch (ServerArchipelException e) {
            // Any error here is only logged. addDays keeps whatever was summed up to that point,
            // and the delivery date is still looked up below.
            ExceptionHandler.addToLog("Err. on calculateDefaultDeliveryDate: " + e.getMessage() + ABSUtil.getPrintStackTrace(0, -1));
        }

        try {
                // With the extended module, the base date moves forward by addDays before the
                // delivery scheme lookup. The -999 default is passed on as it is.
                if (hasEXTENDEDCUSTOMERSERVICE && lminimumFutureDate != -999){
                    lminimumFutureDate = ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lminimumFutureDate), (int) addDays));

                } // addDays comes from the service days plus logical days.

            DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

            // Without PO terms, the next delivery date of the wearer's scheme is taken from the
            // (possibly shifted) base. With PO terms, addDays is passed along as well.
            if (!includePODeliveryTerms) {
                defaultDeliveryDate = contractService.getNextDeliveryDate(trans, deliverySchemeProcedures,
                        wearerID,
                        ABSUtil.fromLongToDate(lminimumFutureDate), //take default from server-side or the beginning of client transaction
                        customerID, departmentID, 2, true);

            } else { // include po delivery terms
                defaultDeliveryDate = deliveryService.getNeededDateForWOrkOrderGeneration(trans, lminimumFutureDate, customerID, departmentID, 2, true, wearerID, stockRoomID, (int)addDays);
            }


        } catch (Exception e) {
            //we do not consider an exception here, even if rare
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        logger.debug("calculateDefaultDeliveryDate: crt BU = " + getSession().getCurrentBusinessUnit() + ", input params: stockRoomID / customerID / wearerID /  businessUnitID / lminimumFutureDate / departmentID =" +
                stockRoomID + " / " + customerID + " / " + wearerID + " / " + businessUnitID + " / " + lminimumFutureDate + " / " + departmentID + "/n" +
                " defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays =  " +
                defaultDeliveryDate + " / " + poDeliveryTerm + " / " + serviceDays + " / " + custPreWashForGarments + " / " + settingNUMBEROFPREWASHDAYS + " / " + dayNo + " / " + logisticalDays);

        // The id is always -1. If both lookups failed, the date is null, and the other fields show
        // how the date was derived.
        return new DTOWorkOrderDelivery(-1, defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);
    }


}
