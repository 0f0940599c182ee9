package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customers: lookups by business unit, language and
 * invoicing criteria.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDLanguage pdLanguage;

    @SuppressWarnings("rawtypes")
    public ArrayList getInUseByCustomerCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();           
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // deal with extra prepare for filtering on Customer Cluster
            SelectionCriteria.ConditionObject co =  sc.getConditionForField("customercluster");
            long filterForCluster = -1;
            boolean isCustomerCluster = false;
            if (co != null) {
                isCustomerCluster = true;
                // The condition value must be a Long. Any other type throws ClassCastException,
                // and a null value throws NullPointerException; neither is caught below.
                filterForCluster = (Long) co.value;
                // The cluster condition is removed from the criteria before the WHERE text is
                // built, so it is bound once, as the last parameter. This changes the caller's
                // criteria object.
                sc.removeCondition(co);
            }

            String whereClause = getSQLWhere(sc);
            String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP";
            String sqlTables = " from CUSTOMER ";
            String sqlWhere = "";
            if (whereClause != null) {
                sqlWhere = " where " + whereClause;
                // A joined table is added only when the generated WHERE text names its alias.
                // Otherwise the query would produce a cross product.
                if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
                    sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
                    sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
                if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
                if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
                }
            }
            if (isCustomerCluster) {
                // With no criteria there is no WHERE yet, so the cluster filter has to open it.
                sqlWhere = sqlWhere.concat(whereClause != null ? " AND " : " WHERE ");
                sqlWhere = sqlWhere.concat(" CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERSPERCLUSTER CPC WHERE  CPC.CLUSTER_ID = ?) ");
            }
            
            String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";
            
            stmt = con.prepareStatement(sqlStatement);           
           
            int index = 1;
            if (whereClause != null) {
                doBindVariables(stmt, sc);
                // The cluster parameter follows all criteria parameters. With three conditions,
                // for example, it binds at position 4.
                index = sc.getNoConditions() + 1;
            }
            // if filtered on customer cluster, bind the filter-value for the customercluster
            if (isCustomerCluster) {
                stmt.setLong(index++, filterForCluster);
            }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity. A value of 0 still works.
            dataArray = new ArrayList(rs.getFetchSize());
            // Only a row whose ID matches the previous row is skipped. This relies on the ordering
            // by customer number keeping each customer's rows adjacent.
            long prev_id = -1;
            while (rs.next()) {
                if (prev_id == rs.getLong(1)) {
                    continue;
                }
                prev_id = rs.getLong(1);
                Customer customer = new Customer();
                customer.setID(prev_id);
                customer.setNumber(rs.getLong(2));
                customer.setName(rs.getString(3));
                customer.setDateActive(rs.getDate(4));
                customer.setDateInactive(rs.getDate(5));
                // ACTIVE must not be null. Only "Y" maps to true.
                customer.setActive(rs.getString(6).equals("Y"));
                customer.setSystemUserID(rs.getLong(7));
                customer.setTimestamp(rs.getTimestamp(8));
                dataArray.add(customer);
            }
        } catch (IllegalArgumentException | SQLException e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dataArray;
    }

    /*
    Verify if customer is processed by business unit
     */
    @Override
    public boolean isCustomerProcessedByBusinessUnit(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException {
        // Only the process business unit is checked; the invoice unit is ignored.
        return isCustomerProcessedOrInvoicedByBU(trans, customerID, businessUnitID, true, false);
    }

    @Override
    public boolean isCustomerProcessedOrInvoicedByBU(Transaction trans, long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Parameters are bound in the same order the clauses are appended. With both flags
            // false, any activity of the customer counts. With both true, one activity row must
            // have the unit as both its process and its invoice unit.
            String sqlStatement = "select COUNT(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?";
            if (processed) {
                sqlStatement += " and PROCESSBUSINESSUNIT_ID = ?";
            }
            if (invoiced) {
                sqlStatement += " and INVOICEBUSINESSUNIT_ID = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, customerID);
            if (processed) {
                stmt.setLong(i++, businessUnitID);
            }
            if (invoiced) {
                stmt.setLong(i++, businessUnitID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public Language getCustomerLanguage(Transaction trans, long customerNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Language lang = null;
        try {
            // The lookup is by customer number, not by ID. If no customer matches, the result is
            // null. A NULL language_id reads as 0 through getLong, giving Language(0).
            String sqlStatement = "select language_id from CUSTOMER where CUSTOMERNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long langID = rs.getLong(1);
                lang = new Language(langID);
                pdLanguage.loadInfo(trans, lang);
            }
            return lang;
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
            return lang;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            }
        }

    }

    @Override
    public boolean isCustomerProcessedOrInvoicedByBUPerUserGroup(Transaction trans, long customerID, long businessUnitID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "";
            // A business unit ID of zero or less means any business unit of the session user's
            // group. A positive ID must itself belong to that group.
            if (businessUnitID <= 0) {
                // The inner join with customeractivities means a customer with no activity rows
                // yields false, even when its default business unit matches.
                sqlStatement = "SELECT 1 \n"
                        + "FROM customeractivities ca, customer c \n"
                        + "WHERE c.customer_id = ca.customer_id \n"
                        + "      AND c.customer_id = ? \n"
                        + "      AND \n"
                        + "      ( c.defaultbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n"
                        + "       OR \n"
                        + "       ca.processbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n"
                        + "       OR \n"
                        + "       ca.invoicebusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n"
                        + "      ) \n";
            } else {

                sqlStatement = "SELECT 1 \n"
                        + "FROM customeractivities ca, customer c \n"
                        + "WHERE c.customer_id = ca.customer_id \n"
                        + "      AND c.customer_id = ? \n"
                        + "      AND (c.defaultbusinessunit_id = ? OR ca.processbusinessunit_id = ? OR ca.invoicebusinessunit_id = ?) \n"
                        + "      AND EXISTS (SELECT 1 FROM businessunitsperusergroup buug WHERE buug.businessunit_id = ? AND buug.usergroup_id = ?) \n";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (businessUnitID <= 0) {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
                // The group ID is bound three times, once for each subquery, in text order.
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
            } else {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                // The business unit is bound four times: three times in the OR and once in the
                // EXISTS check.
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
            return false;
        } catch (Exception ex) {
        	ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            	ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public Customer getMinInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        // Flags in order: min, not processed, invoiced unit, not debtors only, no default BU,
        // active only, not consolidated only. This overload leaves defaultOrInvoicedBU false.
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
    }

    @Override
    public Customer getMaxInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        // Same flags as the min variant, except min is false.
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
    }

    @Override
    public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        // Here the debtors-only, consolidated-only and defaultOrInvoicedBU flags are true, and
        // there is no null-cluster filter.
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
    }

    @Override
    public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
    }

    public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
    }

    public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
    }

    @Override
    public Customer getMinInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
    }

    @Override
    public Customer getMaxInvCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
    }

    @Override
    public Customer getMinInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(trans, true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
    }

    @Override
    public Customer getMaxInvConsolidatedCustomer(Transaction trans, long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(trans, false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
    }

    /**
     * Each overload passes false for the one extra flag it lacks, then hands off to the next
     * longer overload.
     */
    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
            boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, SelectionCriteria sc) throws ServerArchipelException {
        return getMinMaxCustomer(trans, min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, false, sc);
    }

    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
            boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMinMaxCustomer(trans, min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, false);
    }

    @Override
    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
            boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        // The trailing null is passed through unchanged.
        return getMinMaxCustomer(trans, min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA, null);
    }
    
}
