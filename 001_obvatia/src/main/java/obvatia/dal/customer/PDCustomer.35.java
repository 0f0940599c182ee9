package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Customer lookups run on the connection of the given transaction. Apart from
 * getAllCustomersWithWebPlannedData, a failure is passed to ExceptionHandlerServer and a fallback
 * value is returned: null for lists and objects, false for checks.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /**
     * Used by addCustomerSpecialPriceList to store the new price list.
     */
    private IPDPriceListPerCustomer pdPriceListPerCustomer;

    /**
     * Returns an empty list when no customer has the SIC code, and null after an error.
     */
    @Override
    public ArrayList getCustomersPerSicCode(Transaction trans, long sicCodeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.customer_id, c.customernumber, c.name, c.searchname, c.systemuser_id from customer c where c.siccode_id = ?";
            stmtLoadAll = con.prepareStatement(sqlStatement);
            stmtLoadAll.setLong(1, sicCodeID);
            rs = stmtLoadAll.executeQuery();
            ArrayList customers = new ArrayList();
            int idx = 1;
            Customer c;
            while (rs.next()) {
                idx = 1;
                c = new Customer(rs.getLong(idx++));
                c.setNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setSearchName(rs.getString(idx++));
                c.setSystemUserID((rs.getLong(idx++)));

                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            try {
                // The statement is closed before the result set here. Other methods close both
                // through DbUtils in result-set-first order.
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public boolean isWearerGarmentBudget(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.usewearergarmentsbudget from customer c where c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            int idx = 1;
            if (rs.next()) {
                // Only "Y" counts. A null column or an unknown customer id both give false.
                return "Y".equals(rs.getString(idx));
            }
            return false;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void addCustomerSpecialPriceList(Transaction trans, long customerID) throws ServerArchipelException {
        // Creates a customer-specific price list with price type 10, no general list behind it and
        // priority 1. It is active from now until the ABS maximum date.
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short) 10);
        plpc.setGeneralPriceList(null);
        plpc.setPriority((short) 1);
        // Built from currentTimeMillis, so the value carries the current time of day as well as
        // the date.
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSUtil.getABSMaxDate());
        pdPriceListPerCustomer.create(trans, plpc);
    }

    /**
     * One Customer per customer linked to the batch through a delivery note, limited to those with
     * items in a special-scan stay inside the time window.
     */
    @Override
    public ArrayList getCustomersWithSpecialScan(Transaction trans, long batchID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        // If either setting cannot be read, both fall back to 0, so the query still runs with a
        // zero-hour delay and a zero-day window.
        try {
            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            // The two settings are ints, so only digits are pasted into the SQL text. With
            // SHOWSPECIALSCANSAFTER = 24 and SPECIALSCANSEXPIRATION = 7, an item counts when its
            // timestamp is more than 24 hours old and getdateonly of it is later than sysdate - 7.
            String sqlStatement = "" +
                    "select c.customer_id, c.name, c.customernumber , count(uri.primaryid)\n" +
                    "from uniqueresidentialitem uri,customer_link c, client cl , specialscans ss\n" +
                    "where uri.client_id = cl.client_id\n" +
                    "and cl.customer_id = c.customer_id\n" +
                    "and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?)\n" +
                    "and uri.stay_id = ss.stay_id and uri.timestamp < sysdate - numtodsinterval(" + showSpecialScansAfter + " ,'hour')\n" +
                    "and getdateonly(uri.timestamp) > sysdate - (" + specialScansExpiration + ")\n" +
                    "group by c.customer_id, c.name, c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, batchID);
            rs = stmt.executeQuery();
            ArrayList customers = new ArrayList();
            int idx = 1;
            Customer c;
            while (rs.next()) {
                idx = 1;
                c = new Customer(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                c.setNumber(rs.getLong(idx++));
                // Column four is the per-customer item count from the group by. It is carried in
                // the allocation method field.
                c.setAllocationMethod(rs.getInt(idx++));

                customers.add(c);
            }
            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID) throws ServerArchipelException {
        // -1 for both client and presort number leaves both filters out of the query.
        return getCustomersWithSpecialScanInfo(trans, batchID, -1, -1);
    }

    @Override
    public ArrayList getCustomersWithSpecialScanInfo(Transaction trans, long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int showSpecialScansAfter = 0;
        int specialScansExpiration = 0;
        // Same fallback as getCustomersWithSpecialScan: both values become 0 when a setting cannot
        // be read.
        try {
            showSpecialScansAfter = AppServer.getIntSettingValue("SHOWSPECIALSCANSAFTER");
            specialScansExpiration = AppServer.getIntSettingValue("SPECIALSCANSEXPIRATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            showSpecialScansAfter = 0;
            specialScansExpiration = 0;
        }

        try {
            // The settings are pasted in as in getCustomersWithSpecialScan. The presort and client
            // filters are added to the text only when their argument is above zero, and the binds
            // below must follow the same rule.
            String sqlStatement = "" +
                    "select uri.primaryid, " +
                    " c.customernumber, cl.clientnumber, p.code,\n" +
                    getCFsDescriptionSubSelect("p.product_id", "product", "" + getSession().getCurrentLanguage().getID()) + ", " +
                    getCFsDescriptionSubSelect("s.stay_id", "stay", "" + getSession().getCurrentLanguage().getID()) +
                    ",(select Max (RIS.Timestamp) from residentialitemscan RIS where RIS.UNIQUERESIDENTIALITEM_LINK_ID = URI.UniqueResidentialItem_ID and RIS.TransactionType_ID = ss.TransactionType_ID )\n" +
                    "from uniqueresidentialitem uri,customer_link c, client cl , specialscans ss, product_link p, uniqueresidentialitemproduct up, stay s \n" +
                    "where uri.client_id = cl.client_id\n" +
                    "and cl.customer_id = c.customer_id\n" +
                    "and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?" +
                            (presortNumber > 0 ? " and cdn.presortnumber = ? " : "") + " )\n" +
                    "and uri.stay_id = ss.stay_id\n" +
                    "and uri.uniqueresidentialitem_id = up.uniqueresidentialitem_id\n" +
                    "and up.product_id = p.product_id and s.stay_id = ss.stay_id \n" +
                    "and uri.timestamp < sysdate - numtodsinterval(" + showSpecialScansAfter + " , 'hour')\n" +
                    "and getdateonly(uri.timestamp) > sysdate - (" + specialScansExpiration + ")\n" +
                    (clientID > 0? "and cl.client_id = ?\n" : "") +
                    "order by c.CustomerNumber, cl.ClientNumber, p.Code";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must match placeholder order: batch first, then presort number, then
            // client. A skipped filter takes no slot, so with presortNumber -1 and clientID 5 the
            // client goes to index 2.
            int index = 1;
            stmt.setLong(index++, batchID);
                    if(presortNumber > 0){
                        stmt.setInt(index++, presortNumber);
                     }
                    if(clientID > 0){
                        stmt.setLong(index++, clientID);
                     }

            rs = stmt.executeQuery();
            ArrayList customers = new ArrayList();
            int idx = 1;
            while (rs.next()) {
                // One row as a list, in select order: primary id, customer number, client number,
                // product code, product description, stay description, and the latest scan
                // timestamp whose transaction type matches the special scan.
                ArrayList AL = new ArrayList();
                idx = 1;
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getTimestamp(idx++));
                customers.add(AL);
            }

            return customers;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public ArrayList<Customer> getAllCustomersWithWebPlannedData(Transaction trans, long webUserID) throws
            ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Customer> result = new ArrayList<Customer>();
        try {
            // Only customers linked to the web user through WEBUSERCUSTOMER are returned, ordered
            // by customer number.
            String sqlStatement = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.ALLOWRECALCPLANNEDDATA from WEBUSERCUSTOMER, CUSTOMER where WEBUSERCUSTOMER.WEBUSER_ID = ? and WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID order by CUSTOMER.CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, webUserID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                cust.setNumber(rs.getLong(2));
                cust.setName(rs.getString(3));
                cust.setAllowRecalcPlannedData(rs.getInt(4));
                result.add(cust);
            }
            return result;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Unlike the other lookups, an error yields the rows read so far, never null.
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getCustomerInfoForAspect4(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The max() in each subselect gives one value even when several contracts are active
            // today. With no active contract the column is null.
            String sqlStatement =
                    "select c.active, c.dateactive, c.dateinactive, " +
                    "      (select max(glr.description) " +
                    "        from   contractspercustomer cc " +
                    "        join   gainlostreason_desc glr " +
                    "        on     glr.gainlostreason_id = cc.gainreason_id " +
                    "        where  sysdate between cc.dateactive and cc.dateinactive " +
                    "        and    cc.customer_id = c.customer_id " +
                    "        and    glr.language_id = ?) gainreasondesc, " +
                    "      (select max(lcp.name) " +
                    "        from   contractspercustomer cc " +
                    "        join   competitor lcp " +
                    "        on     lcp.competitor_id = cc.lostcompetitor_id " +
                    "        where  sysdate between cc.dateactive and cc.dateinactive " +
                    "        and    cc.customer_id = c.customer_id) lostcompetitorname, " +
                    "      (select max(glr.description) " +
                    "        from   contractspercustomer cc " +
                    "        join   gainlostreason_desc glr " +
                    "        on     glr.gainlostreason_id = cc.lostreason_id " +
                    "        where  sysdate between cc.dateactive and cc.dateinactive " +
                    "        and    cc.customer_id = c.customer_id " +
                    "        and    glr.language_id = ?) lostreasondesc, " +
                    "      c.masteraccount masteraccount, " +
                    "      se.employeenumber salesemployeenumber, coalesce(scc.code, c.siccode) siccode, " +
                    "      scc.description siccodedesc, " +
                    "      decode(c.paymenttype, 0, 'Cash', 1, 'Check', 2, 'Credit Card', 3, 'EFT', 4, 'EDI', " +
                    "             5, 'Accept Giro', 6, 'Automatic Collection', '7', 'Via Pay by Customer', " +
                    "             'Unknown') paymenttype, c.ilnnumber, cedi.requisitionnumber, " +
                    "      cedi.accountingstring, c.customernumber, c.name customername, " +
                    "      (select ac.employeenumber " +
                    "        from   employee ac " +
                    "        where  ac.employee_id = x.accountmanager_id) accountmanagernumber, " +
                    "      (select ac.name from employee ac where ac.employee_id = x.accountmanager_id) accountmanagername, " +
                    "      se.name salesemployeename, " +
                    "      c.legacycustomernumber " +
                    "from customer c " +
                    "left outer join customerediinfo cedi " +
                    "on cedi.customer_id = c.customer_id " +
                    "left outer join (select max(cc.accountmanager_id) accountmanager_id, cc.customer_id " +
                    "                 from   contractspercustomer cc " +
                    "                 where  sysdate between cc.dateactive and cc.dateinactive " +
                    "                 group  by cc.customer_id) x " +
                    "on x.customer_id = c.customer_id " +
                    "left outer join siccode scc " +
                    "on to_char(scc.siccode_id) = c.siccode " +
                    "left outer join employee se " +
                    "on se.employee_id = c.salesemployee1_id " +
                    "where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            // The language id is bound twice, once for each reason-description subselect. The
            // customer id takes the third slot.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            // Twenty values in select column order. The list is empty when the customer does not
            // exist. Numeric columns read with getLong come back as 0 when the database value is
            // null.
            ArrayList AL = new ArrayList();
            int idx = 1;
            if (rs.next()) {
                AL.add(rs.getString(idx++));
                AL.add(rs.getDate(idx++));
                AL.add(rs.getDate(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getLong(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
                AL.add(rs.getString(idx++));
            }
            return AL;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerInfo(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select SCANSONDELIVERYNOTE, chargerestockingfee from CUSTOMER where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // When no row matches, the customer carries only its id, and the two flags stay at
            // their defaults.
            Customer cust = new Customer(id);
            if (rs.next()) {
                cust.setScansOnDeliveryNote(rs.getInt(1));
                // Only "Y" sets the flag; null or any other value leaves it false.
                cust.setChargeRestockingFee("Y".equals(rs.getString(2)));
            }
            return cust;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when at least one other customer uses this customer as its sort customer.
     */
    @Override
    public boolean existsCustomersForLockerMainCustomer(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            // Rows whose sort customer is themselves are excluded, so a main customer does not
            // count itself.
            sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> SORTCUSTOMER_ID AND SORTCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);

            rs = stmt.executeQuery();

            // Any one matching row is enough.
            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the sub customer has a delivery point whose main delivery point belongs to the
     * main customer.
     */
    @Override
    public boolean existsCustomersForLockerSubCustomer(Transaction trans, long mainCustomerID, long subCustomerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select dp.deliverypoint_id from deliverypoint dp\n"
                             + "where dp.customer_id = ?\n"
                             + "and dp.maincustomerdeliverypoint_id in (\n"
                             + "    select dpl.deliverypoint_id from deliverypoint_link dpl where dpl.customer_link_id = ?\n"
                             + ") ";

            stmt = con.prepareStatement(sqlStatement);
            // The sub customer fills the first placeholder and the main customer the second,
            // matching the order in the query.
            stmt.setLong(1, subCustomerID);
            stmt.setLong(2, mainCustomerID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList existsRoutesForLockerSubCustomer(Transaction trans, long subCustomerID) throws ServerArchipelException {
        // -1 means no route id is bound.
        return existsRoutesForLockerSubCustomer(trans, subCustomerID, -1);
    }

    @Override
    public ArrayList existsRoutesForLockerSubCustomer(Transaction trans, long subCustomerID, long routeID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ArrayList a = new ArrayList();

        try {
            // The inner query is ordered by route id before rownum is applied. This keeps the cap
            // on the first rows by route id, not on arbitrary rows.
            sqlStatement = "select dynamicsql.*, rownum rnum\n"
                    + "          from (\n\n" 
                    + "select  x.route_id, x.dpcode, r.routenumber, r.description, mc.customernumber, mc.name, x.maindp \n"
                    + "        from (select c.sortcustomer_id maincustomer_id, dp.code dpcode, rs.route_id ,maindp.code maindp\n"
                    + "                from customer c, deliverypoint dp, routestop rs , customer mainc, deliverypoint maindp\n"
                    + "               where dp.customer_id = c.customer_id \n"
                    + "                 and dp.deliverypoint_id = rs.deliverypoint_id \n"
                    + "                 and c.customer_id = ?\n"
                    + "                 and c.maincustomertype = ?\n"
                    + "                 and c.sortcustomer_id=mainc.customer_id\n"
                    + "                 and mainc.maincustomertype=?\n"
                    + "                 and dp.maincustomerdeliverypoint_id=maindp.deliverypoint_id\n"
                    + "                 and maindp.customer_id=mainc.customer_id \n"
                    + "               group by c.sortcustomer_id, rs.route_id,dp.code,maindp.code) x, \n"
                    + "             route r, \n"
                    + "             customer mc \n"
                    + "       where r.route_id = x.route_id \n"
                    + "         and mc.customer_id = x.maincustomer_id \n"
                    + "         and not exists \n"
                    + "       (select 1 \n"
                    + "                from customer c2, deliverypoint dp2, routestop rs2 \n"
                    + "               where dp2.customer_id = c2.customer_id \n"
                    + "                 and rs2.deliverypoint_id = dp2.deliverypoint_id \n"
                    + "                 and c2.customer_id = x.maincustomer_id \n"
                    + "                 and rs2.route_id = x.route_id) \n" 
                    + "               \n"
                    + "       order by 1)dynamicsql\n"
                    + "         where rownum <= ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The sub customer must have maincustomertype 3 and its sort customer maincustomertype
            // 2.
            stmt.setLong(idx++, subCustomerID);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 2L);
            if(routeID>0)
                stmt.setLong(idx++, routeID);
            // Maximum number of rows returned.
            stmt.setLong(idx++, 15);

            rs = stmt.executeQuery();
            DTORoute route = null;

            // Only routes that stop at the sub customer's delivery points but not at any of the
            // main customer's are listed.
            while (rs.next()) {

                idx = 1;
                
                // DTORoute fields are reused: the delivery scheme code holds the delivery point
                // code, the driving day holds the main customer's number and name, and the
                // scheme's user-language description holds the main delivery point code.
                route = new DTORoute(rs.getLong(idx++));
                route.setDeliveryScheme(new DeliveryScheme());
                route.getDeliveryScheme().setCode(rs.getString(idx++));
                route.setNumber(rs.getInt(idx++));
                route.setDescription(rs.getString(idx++));
                route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));
                route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));
                
                a.add(route);
            }
            return a;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
