package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryDay;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers and their delivery days. Every method works on the
 * transaction's connection and closes only the statements and result sets it opens.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    /**
     * The column order fixes the setter indexes 1 to 6 in storeDeliveryDays.
     */
    private static final String ADD_DELIVERYDAY =
        "insert into CUSTOMERDELIVERYDAY(" +
        "  CUSTOMER_ID,DAY_ID,TYPEOFMERCHADISE,DELIVERYTYPE,SYSTEMUSER_ID,TIMESTAMP) " +
        " values (" + getParams(6) + ") ";

    private IPDAddress pdAddress;
    private IPDContactPerson pdContactPerson;
    private IPDDay pdDay;

    private IPDCustomerBillingComment pdCustomerBillingComment;

    /**
     * Loads all delivery days for a customer. In this case type of merchandise is really important
     *
     * @param trans (Transaction)
     * @param customerID (long)
     * @param typeOfMerchandise (int)
     * @throws ServerArchipelException ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList loadDeliveryDays(Transaction trans, long customerID, int typeOfMerchandise) throws
        ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = con.prepareStatement(
                "select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID," +
                "TIMESTAMP from CUSTOMERDELIVERYDAY where " +
                "CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ");
            stmtLoadAll.setLong(1, customerID);
            stmtLoadAll.setInt(2, typeOfMerchandise);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            while (rs.next()) {
                int idx = 1;
                Day day = new Day(rs.getLong(idx++));
                // Each row costs an extra day lookup on the same transaction.
                pdDay.loadInfo(trans, day);
                DeliveryDay deliveryDay = new DeliveryDay(day);
                // A null or empty DELIVERYTYPE throws here. The catch passes it to the handler,
                // and no partial list is returned.
                deliveryDay.setDeliveryType(rs.getString(idx++).charAt(0));
                deliveryDays.add(deliveryDay);
            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            try {
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Returns the days in the customer's delivery scheme, once each, in ascending day_id order,
     * with day details loaded.
     */
    @Override
    public ArrayList getSchemeDeliveryDaysOnCustomer(Transaction trans,
        long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select distinct d.day_id , d.customer_id "
                + " from customerdeliveryscheme d"
                + " where d.customer_id = ? order by d.day_id asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // getFetchSize is only a capacity hint; the list grows past it.
            ArrayList days = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Day day = new Day(rs.getLong(1));
                pdDay.loadInfo(trans, day);
                days.add(day);
            }
            return days;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Store the actual delivery days
     *
     * @param trans (Transaction)
     * @param customerID (long)
     * @param typeOfMerchandise (int)
     * @param deliveryDays (ArrayList)
     * @throws ServerArchipelException ServerArchipelException
     */
    public void storeDeliveryDays(Transaction trans, long customerID,
                                  int typeOfMerchandise,
                                  ArrayList deliveryDays) throws
        ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        // Taken once, so every inserted row carries the same timestamp.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        try {
            // The set for one customer and merchandise type is replaced as a whole: existing rows
            // are deleted first, then the list is inserted. Nothing is committed here; that is
            // left to the transaction.
            stmt = con.prepareStatement(
                "delete from CUSTOMERDELIVERYDAY " +
                " where CUSTOMER_ID=? and TYPEOFMERCHADISE=? ");
            stmt.setLong(1, customerID);
            stmt.setLong(2, typeOfMerchandise);
            stmt.execute();
            // Closed before stmt is reused for the inserts, so the delete statement is not left
            // open.
            DbUtils.close(stmt);
            // A null or empty list leaves the customer with no delivery days for this type.
            if ( (deliveryDays == null) || (deliveryDays.size() == 0)) {
                return;
            }
            stmt = con.prepareStatement(ADD_DELIVERYDAY);
            Iterator it = deliveryDays.iterator();
            while (it.hasNext()) {
                // An element that is not a DeliveryDay throws ClassCastException, which the
                // SQLException handler does not catch.
                DeliveryDay deliveryDay = (DeliveryDay) it.next();
                stmt.setLong(1, customerID);
                stmt.setLong(2, deliveryDay.getID());
                stmt.setInt(3, typeOfMerchandise);
                stmt.setString(4, String.valueOf(deliveryDay.getDeliveryType()));
                stmt.setLong(5, trans.getSysUserID());
                stmt.setTimestamp(6, sysDate);
                stmt.execute();
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param trans Transaction
     * @param customerID long
     * @param typeOfMerchandise int
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getAllDeliveryDays(Transaction trans, long customerID,
                                        int typeOfMerchandise) throws
        ServerArchipelException {
        return loadDeliveryDays(trans, customerID, typeOfMerchandise);
    }

    /**
     * Passes no plant and false, so only regular delivery days count and incidental stops are
     * ignored.
     */
    public ArrayList getAllActiveCustomersProcessedByBU(Transaction trans,
        Date deliveryDate, long businessUnitID, long minCustomerNumber,
        long maxCustomerNumber) throws ServerArchipelException {
        return getAllActiveCustomersProcessedByBU(trans, deliveryDate,
            businessUnitID, minCustomerNumber, maxCustomerNumber, -1, false);
    }

    /**
     * Returns a list of customers which are active and
     * which deliveries are processed by the business unit
     * with the given id. The customers are limited by
     * their customer numbers.
     *
     * @param trans Transaction
     * @param deliveryDate Date
     * @param businessUnitID BusinessUnit ID
     * @param minCustomerNumber long
     * @param maxCustomerNumber long
     * @return ArrayList
     * @throws ServerArchipelException ServerArchipelException
     */
    @Override
    public ArrayList getAllActiveCustomersProcessedByBU(Transaction trans,
        Date deliveryDate, long businessUnitID, long minCustomerNumber,
        long maxCustomerNumber, long plantID, boolean alsoIncidentalStops) throws
        ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customers = null;
        try {
            Connection con = trans.getConnection();
            // The inner join on ma drops customers whose masteraccount_id matches no customer row.
            // The last parenthesis wraps the delivery-day test and, with alsoIncidentalStops, the
            // stop test. A customer then qualifies through either one, while the number range,
            // active flag and business unit still apply to both.
            String sqlStatement = "select c.customer_id, " +
                getTableFields(true) +
                " from CUSTOMER C " +
                " ,CUSTOMER ma " +
                " where C.CUSTOMERNUMBER >= ? and " +
                " C.CUSTOMERNUMBER <= ? and " +
                " C.ACTIVE = 'Y' and " +
                "   c.masteraccount_id = ma.customer_id " +
                " and exists (select 1 from CUSTOMERACTIVITIES "
                + "where CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID and " +
                "CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) " +
                " and (exists (select 1 from CUSTOMERDELIVERYDAY, DAY "
                + "where CUSTOMERDELIVERYDAY.CUSTOMER_ID = C.CUSTOMER_ID and "
                +
                "CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and "
                + "DAY.DAYNUMBER = ?) " +
                (alsoIncidentalStops ?
                 " or exists (select 1 from ROUTECONTROL RC, STOP S "
                 + " where RC.DRIVINGDATE = ? "
                 + "  and RC.PLANT_ID = ? "
                 + " and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                 + " and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID "
                 + " and S.STATUS NOT IN (?, ?)) " : "")
                + ")";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, minCustomerNumber);
            stmt.setLong(index++, maxCustomerNumber);
            stmt.setLong(index++, businessUnitID);
            // Regular delivery days match on the day number that ABSUtil.getABSDayOfWeek gives for
            // deliveryDate.
            stmt.setInt(index++, ABSUtil.getABSDayOfWeek(deliveryDate));
            if (alsoIncidentalStops) {
                stmt.setDate(index++, deliveryDate);
                stmt.setLong(index++, plantID);
                // stop statuses that are excluded
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 2);
            }

            rs = stmt.executeQuery();
            customers = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                // Column 1 is customer_id, so the getTableFields(true) columns begin at 2, which
                // is the offset passed here.
                readDataIntoObject(rs, cust, 2, true);
                customers.add(cust);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Stays null when an exception is handled without being rethrown.
        return customers;
    }

    /**
     * Fetch the list of distinct customers deliveries processed by a processingBU and invoiced by the invoicingBU.
     * @param trans Transaction
     * @param processBUID long
     * @param invoiceBUID long
     * @throws ServerArchipelException
     * @return ArrayList
     */
    @Override
    public ArrayList getAllCustomersProcessedAndInvoicedByBU(Transaction trans,
        long processBUID, long invoiceBUID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customers = null;
        try {
            Connection con = trans.getConnection();
            // An invoiceBUID of 0 or less drops the invoicing filter and its placeholder. The
            // group by yields one row per customer, and the returned Customer objects carry only
            // their id.
            String sqlStatement =
                "\tselect g.customer_id\n" +
                "        from   customeractivities g\n" +
                "        where  g.processbusinessunit_id = ?\n" +
                (invoiceBUID > 0 ?
                 "        and    g.invoicebusinessunit_id = ?\n" : "") +
                "        group by g.customer_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, processBUID);
            if (invoiceBUID > 0) {
                stmt.setLong(2, invoiceBUID);
            }
            rs = stmt.executeQuery();
            customers = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                customers.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customers;
    }

    /**
     * Returns customer ids of type Long, not Customer objects. A defaultBUId of -1 drops the
     * business-unit filter, and a frequencyID below 0 drops the frequency filter. A null
     * minChainCode drops the chain range, and formLayoutID filters only when it is above 0.
     */
    public ArrayList getSelectedCustomersForStatement(Transaction trans,
        int sortOn, long minCustNo, long maxCustNo,
        long frequencyID, String minChainCode, String maxChainCode, long formLayoutID,
        long defaultBUId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customerIds = null;
        try {
            // Four branches are joined by UNION ALL: debtors without route stops, debtors with one
            // row per route stop, and the same two again for customers whose debtor has
            // statementpercustomer = 'Y'. The branches without route stops fill stop number, route
            // number and driving day with -1 so that every branch has the same columns. In the
            // last two branches the customer-number and business-unit limits apply to the debtor
            // (c1), and neither the frequency nor the sendstatement condition is checked.
            String sqlStatement =
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1 "
                + (sortOn == 5 ?
                   ", ch.code " : "")
                + " from customer c" +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", invoicefrequency i, customerbillinginfo b, address a "
                + "where " +
                " c.customernumber >= ? and " +
                " c.customernumber <= ? and " +
                ( (defaultBUId == -1) ? "" :
                 " c.defaultbusinessunit_id = ? and ") +
                " c.mailaddress_id = a.address_id and " +
                " c.debtor_id = c.customer_id and " +
                " c.customer_id = b.customer_id  " +
                (formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
                + (minChainCode == null ? "" :
                    " and ch.code >= ? and ch.code <= ? ")
                + " and ((b.statementfrequency_id = i.invoicefrequency_id ";
            // The frequency row is pinned only when a frequency is given. Rows with sendstatement
            // = 2 pass the OR regardless, and for them i is not tied to b, so distinct folds the
            // repeated rows this causes.
            if (frequencyID > -1) {
                sqlStatement += "   and i.invoicefrequency_id = ?  ";
            }
            sqlStatement += "  )or( " +
                "   b.sendstatement = 2  " +
                " )) " +
                "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) " +
                "union all   " +
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id " +
                (sortOn == 5 ?
                 ", ch.code " : "")
                + " from customer c " +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", invoicefrequency i, customerbillinginfo b, address a, routestop rs, route r " +
                "where " +
                " c.customernumber >= ? and " +
                " c.customernumber <= ? and " +
                ( (defaultBUId == -1) ? "" :
                 " c.defaultbusinessunit_id = ? and ") +
                " c.mailaddress_id = a.address_id and " +
                " c.debtor_id = c.customer_id and " +
                " c.customer_id = b.customer_id  " +
                (formLayoutID > 0 ? " and b.statementlayout_id = " + formLayoutID + " " : "")
                + " and ((b.statementfrequency_id = i.invoicefrequency_id ";
            if (frequencyID > -1) {
                sqlStatement += "   and i.invoicefrequency_id = ?  ";
            }
            sqlStatement += "  )or( " +
                "   b.sendstatement = 2  " +
                " )) " +
                "and c.customer_id = rs.customer_id " +
                "and rs.route_id = r.route_id " +
                ( (minChainCode == null) ? "" :
                 " and ch.code >= ? and ch.code <= ? ") +
                "union all   " +
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1" +
                (sortOn == 5 ?
                 ", ch.code " : "")
                + " from customer c " +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", address a " +
                "where   " +
                "  c.mailaddress_id = a.address_id  " +
                "  and c.customer_id in ( " +
                "    select c.customer_id " +
                "    from customer c, customer c1, customerbillinginfo b " +
                "    where c.customer_id != c.debtor_id and " +
                "    c.debtor_id = c1.customer_id and " +
                "    c1.customer_id = b.customer_id and " +
                (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "") +
                "    c1.customernumber >= ? and " +
                "    c1.customernumber <= ?  and " +
                ( (defaultBUId == -1) ? "" :
                 " c1.defaultbusinessunit_id = ? and ") +
                "    b.statementpercustomer = 'Y' " +
                "  )  " +
                "and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) " +
                ( (minChainCode == null) ? "" :
                 " and ch.code >= ? and ch.code <= ? ") +

                "union all   " +
                "select distinct c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id " +
                (sortOn == 5 ?
                 ", ch.code " : "")
                + " from customer c" +
                (minChainCode == null && sortOn != 5 ? "" :
                 " left outer join chain ch on c.chain_id = ch.chain_id ") +
                ", address a, routestop rs, route r " +
                "where   " +
                "  c.mailaddress_id = a.address_id and " +
                "  c.customer_id in ( " +
                "    select c.customer_id " +
                "    from customer c, customer c1, customerbillinginfo b " +
                "    where c.customer_id != c.debtor_id and " +
                "    c.debtor_id = c1.customer_id and " +
                "    c1.customer_id = b.customer_id and " +
                (formLayoutID > 0 ? " b.statementlayout_id = " + formLayoutID + " and " : "") +
                "    b.statementpercustomer = 'Y' and " +
                "    c1.customernumber >= ? and " +
                "    c1.customernumber <= ? " +
                ( (defaultBUId == -1) ? "" : " and c1.defaultbusinessunit_id = ? ") +
                "  )  " +
                "and c.customer_id = rs.customer_id " +
                "and rs.route_id = r.route_id " +
                ( (minChainCode == null) ? "" :
                    " and ch.code >= ? and ch.code <= ? ");

            // The sort keys are column positions: 2 is customer number, 3 is name and 4 is zip
            // code. Column 8 is the chain code, and 6, 7, 5, 2 are route number, driving day, stop
            // number and customer number. Column 8 exists only when sortOn is 5, which is also
            // when the chain join is added even without a chain range.
            if (sortOn == 1) {
                sqlStatement += " order by 2 ";
            } else if (sortOn == 2) {
                sqlStatement += " order by 3 ";
            } else if (sortOn == 3) {
                sqlStatement += " order by 4 ";
            } else if (sortOn == 5) {
                sqlStatement += " order by 8, 2 ";
            } else {
                sqlStatement += " order by 6,7,5,2 "; //sort of route
            }
            // The setters below must follow the placeholder order of the four branches exactly.
            // Branch 1 binds its customer-number range, business unit and chain codes before its
            // frequency, so that frequency value sits between branch 1's chain codes and branch
            // 2's customer numbers. Branch 2 binds its frequency before its chain codes.
            // formLayoutID is written into the text and takes no placeholder.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, minCustNo);
            stmt.setLong(index++, maxCustNo);
            if (defaultBUId != -1) {
                stmt.setLong(index++, defaultBUId);
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }
            if (frequencyID > -1) {
                stmt.setLong(index++, frequencyID);
                stmt.setLong(index++, minCustNo);
                stmt.setLong(index++, maxCustNo);
                if (defaultBUId != -1) {
                    stmt.setLong(index++, defaultBUId);
                }

                stmt.setLong(index++, frequencyID);
            } else {
                stmt.setLong(index++, minCustNo);
                stmt.setLong(index++, maxCustNo);
                if (defaultBUId != -1) {
                    stmt.setLong(index++, defaultBUId);
                }
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }
            stmt.setLong(index++, minCustNo);
            stmt.setLong(index++, maxCustNo);
            if (defaultBUId != -1) {
                stmt.setLong(index++, defaultBUId);
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }
            stmt.setLong(index++, minCustNo);
            stmt.setLong(index++, maxCustNo);
            if (defaultBUId != -1) {
                stmt.setLong(index++, defaultBUId);
            }
            if (minChainCode != null) {
                stmt.setString(index++, minChainCode);
                stmt.setString(index++, maxChainCode);
            }

            rs = stmt.executeQuery();
            customerIds = new ArrayList(rs.getFetchSize());
            // A customer can come back once per route stop or from several branches. Only its
            // first row is kept, so the list holds distinct customer ids as Long, in sort order.
            while (rs.next()) {
                Long id = rs.getLong(1);
                if (customerIds.contains(id) == false) {
                    customerIds.add(id);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerIds;
    }

    public PersistentObject getCustomerForStatement(Transaction trans, long customerID)
        throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            // The debtor d is the row named by debtor_id and can be the customer itself. Without
            // billing info or a currency row for the debtor, no row comes back and null is
            // returned. The invoice address is optional through the outer join.
            String sqlStatement =
                "select c.customernumber, c.name,  c.paymentmethod, d.customer_id, d.customernumber, d.name, d.currency_id, "
                + " d.paymentmethod, d.paymenttype, a.address_id, a.county, a.city, a.state, a.zipcode, a.street, a.street2, " +
                " b.statementfrequency_id, b.financechargeputon, b.financechargedays, b.generatepayment, b.profilenumber,"+
                "r.invoiceamountdecimals, c.legalname, d.legalname, c.visitaddress_id, c.active, b.statementpercustomer, b.statementcutoffdate "
                + "from customer c, customer d left outer join address a on d.invoiceaddress_id = a.address_id, customerbillinginfo b, currency r "
                + "where c.customer_id = ? and c.debtor_id = d.customer_id and b.customer_id = d.customer_id "
                + "and d.currency_id = r.currency_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cust = new Customer(customerID);
                int idx = 1;
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setPaymentMethod(rs.getInt(idx++));
                Debtor debtor = new Debtor(rs.getLong(idx++));
                debtor.setNumber(rs.getLong(idx++));
                debtor.setName(rs.getString(idx++));
                Currency currency = new Currency(rs.getLong(idx++));
                debtor.setCurrency(currency);
                debtor.setPaymentMethod(rs.getInt(idx++));
                debtor.setPaymentType(rs.getInt(idx++));
                // With no invoice address these columns are null, so the Address gets id 0 and
                // null fields. The debtor's invoice address becomes the customer's mail address.
                Address address = new Address(rs.getLong(idx++));
                address.setCounty(rs.getString(idx++));
                address.setCity(rs.getString(idx++));
                address.setState(rs.getString(idx++));
                address.setZipCodeNotNull(rs.getString(idx++));
                address.setStreet(rs.getString(idx++));
                address.setStreet2(rs.getString(idx++));
                cust.setMailAddress(address);
                CustomerBillingInfo cb = new CustomerBillingInfo(debtor.getID());
                cb.setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                // This reads no column, so it can sit between the frequency and finance-charge
                // columns without shifting idx.
                cb.setContactPerson(pdContactPerson.getInvoiceContactPerson(
                    trans, debtor.getID()));
                cb.setFinanceChargePutOn(rs.getInt(idx++));
                cb.setFinanceChargeDays(rs.getInt(idx++));
                cb.setGeneratePayment(rs.getInt(idx++));
                // The profile number is stored encrypted and decrypted on load.
                cb.setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
                currency.setInvoiceAmountDecimals(rs.getInt(idx++));
                cust.setLegalName(rs.getString(idx++));
                debtor.setLegalName(rs.getString(idx++));
                // Only the id comes from this row; the rest of the visit address is loaded
                // separately.
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                pdAddress.loadInfo(trans, cust.getVisitAddress());
                debtor.setCustomerBillingInfo(cb);
                debtor.setStatementComment(pdCustomerBillingComment.loadStatementComment(trans, debtor.getID()));
                cust.setDebtor(debtor);
                // A null ACTIVE value throws here.
                cust.setActive(rs.getString(idx++).equals("Y"));
                if (debtor.getCustomerBillingInfo() != null){
                    debtor.getCustomerBillingInfo().setStatementPerCustomer(rs.getString(idx++).equals("Y"));
                    debtor.getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
                }
                else{
                    idx += 2;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

}
