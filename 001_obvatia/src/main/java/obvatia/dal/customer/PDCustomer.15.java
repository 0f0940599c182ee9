package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDCustomerInternetOptions pdCustomerInternetOptions;

    public Customer getMinMaxCustomer(Transaction trans, boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = trans.getConnection();
        SelectionCriteria.ConditionObject co = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // When both default and processed business unit are asked for, one OR clause replaces the
        // two separate clauses: the default unit, or an activity processed by it.
        // defaultOrInvoicedBU plays the same role for invoiced units.
        boolean defaultOrProcessedBU = defaultBU && processedbusinessunit;

        try {
            // The outer query fetches the customer whose number equals the min or max found by the
            // inner query built below. It also fetches that customer's residential settings id,
            // which is null when there is no settings row. For example, with min and onlyDebtors
            // the text ends in "where CUSTOMERNUMBER = (select min(CUSTOMER.CUSTOMERNUMBER) from
            // CUSTOMER  where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID )".
            String sqlStatement = "select CUSTOMER.CUSTOMER_ID, "
                    + " (select CRS.CUSTOMER_ID from CustomerResidentialSettings CRS where   CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) from CUSTOMER where CUSTOMERNUMBER = ";
            String sqlAddit = "";
            if (min) {
                sqlAddit = "select min(CUSTOMER.CUSTOMERNUMBER) ";
            } else {
                sqlAddit = "select max(CUSTOMER.CUSTOMERNUMBER) ";
            }
            String sqlTables = "from CUSTOMER ";
            String sqlWhere = null;
            if (onlyDebtors) {
                sqlWhere = " where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
            }
            if (onlyActive) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                // The date is bound to today's server time. Because of "between", both DATEACTIVE
                // and DATEINACTIVE are inclusive, and a null bound matches nothing.
                sqlWhere += " CUSTOMER.ACTIVE = 'Y' and ? between CUSTOMER.DATEACTIVE and CUSTOMER.DATEINACTIVE ";
            }
            if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere += " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? ";
            }
            if (invoicedbusinessunit && !defaultOrInvoicedBU) {
                // Joining CUSTOMERACTIVITIES can repeat a customer once per activity, which does
                // not change the min or max. The indexOf check keeps the table from being listed
                // twice when both the invoiced and processed filters apply.
                if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
                }
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? ");
            }
            if (defaultOrInvoicedBU) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or exists "
                        + "(    select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
            }
            if (processedbusinessunit && !defaultOrProcessedBU) {
                if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
                }
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ");
            }
            if (defaultOrProcessedBU) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or exists "
                        + "(    select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.PROCESSBUSINESSUNIT_ID = ?)) ");
            }
            if (onlyConsolidatedInvoice) {
                sqlTables = sqlTables.concat(", CUSTOMERBILLINGINFO ");
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                sqlWhere = sqlWhere.concat(" CUSTOMERBILLINGINFO.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERBILLINGINFO.CONSOLIDATEDINVOICE = 'Y' ");
            }
            // -1 means no frequency filter. The id is written into the SQL text rather than bound,
            // so it takes no parameter slot below.
            if (invoiceFrequencyID != -1) { // INVOICEFREQUENCY FILTER
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                boolean hasInvoicePerActivity = AppServer.getInstance().hasModule("INVOICEPERACTIVITY");
                // With the INVOICEPERACTIVITY module, customers that split invoices per activity
                // are matched on the frequency of any of their activities rather than their own.
                if (hasInvoicePerActivity) {
                    sqlWhere = sqlWhere.concat("  ( (CUSTOMER.SPLITINVOICESPERACTIVITY = 'N' AND CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + ") \n "
                            + "  OR \n"
                            + "   (CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES \n"
                            + "                                         WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n"
                            + "                                         AND CUSTOMERACTIVITIES.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + ")) "
                            + " ) ");
                } else {
                    sqlWhere = sqlWhere.concat(" CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + " ");
                }
            }
            if (filterForNullCluster) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                // nvl makes a null cluster count as 0, so customers with no cluster and customers
                // with cluster 0 both match.
                sqlWhere = sqlWhere.concat(" nvl(CUSTOMER.CLUSTER_ID, 0) = 0");
            }
            if (filterInvBUOrNotCA) {
                if (sqlWhere == null) {
                    sqlWhere = "where ";
                } else {
                    sqlWhere += " and ";
                }
                // This matches customers of the default unit that have no activities at all, or
                // any customer with an activity invoiced by the unit. Both "?" take
                // businessunit_id.
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? and not exists( select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where \n" +
                        "    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) " +
                        " or exists (select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
            }
            // Insurance values are taken to lie in 0 to 7. An empty list, or one with eight or
            // more values, adds no filter. One value uses "=", seven use "<>" against the one
            // value left out, and two to six use IN.
            if (allowedGarmentInsurances != null && allowedGarmentInsurances.size() > 0 && allowedGarmentInsurances.size() < 8) {
                if (allowedGarmentInsurances.size() == 1) {
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE = ? ";
                } else if (allowedGarmentInsurances.size() == 7) {
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE <> ? ";
                } else {
                    // This writes one placeholder per value. Three values give "IN (?, ?, ?)": the
                    // loop writes two "?, " and the last "?) " closes the list.
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE IN (";
                    StringBuilder result = new StringBuilder(sqlWhere);
                    for (int i = 0; i < allowedGarmentInsurances.size() - 1; i++) {
                        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{"?, "});
                    }
                    sqlWhere = result.toString();
                    sqlWhere += "?) ";
                }
            }

            String sqlAdditionalWhere = getSQLWhere(sc);

            // The criteria text may come back as the literal string "null", which is treated the
            // same as no criteria.
            if (sqlAdditionalWhere != null && !sqlAdditionalWhere.equals("null")) {
                sqlWhere = sqlWhere.concat(" AND " + sqlAdditionalWhere);
            }

            if (sqlWhere != null) {
                sqlStatement += "(" + sqlAddit + sqlTables + sqlWhere + ")";
            } else {
                sqlStatement += "(" + sqlAddit + sqlTables + ")";
            }
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound in the same order the clauses were appended above. A new clause
            // with a "?" must be bound at the matching position here, before the garment insurance
            // values and the selection criteria. For example, onlyActive with defaultBU and
            // processedbusinessunit binds the date at 1 and the business unit at 2 and 3.
            int i = 1;
            if (onlyActive) {
                stmt.setDate(i++, new java.sql.Date(System.currentTimeMillis()));
            }
            if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (invoicedbusinessunit && !defaultOrInvoicedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (defaultOrInvoicedBU) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }
            if (processedbusinessunit && !defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }
            if (filterInvBUOrNotCA) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }

            if (allowedGarmentInsurances != null && allowedGarmentInsurances.size() > 0 && allowedGarmentInsurances.size() < 8) {
                // The checks run from 0 upward and bind the first value missing from the list. For
                // example, a list holding 0, 1, 2, 4, 5, 6 and 7 binds 3. contains only matches if
                // the elements are Integer, since the int literals box to Integer.
                if (allowedGarmentInsurances.size() == 7) {
                    // bind the single insurance value that is not allowed
                    if (!allowedGarmentInsurances.contains(0)) {
                        stmt.setInt(i++, 0);
                    } else if (!allowedGarmentInsurances.contains(1)) {
                        stmt.setInt(i++, 1);
                    } else if (!allowedGarmentInsurances.contains(2)) {
                        stmt.setInt(i++, 2);
                    } else if (!allowedGarmentInsurances.contains(3)) {
                        stmt.setInt(i++, 3);
                    } else if (!allowedGarmentInsurances.contains(4)) {
                        stmt.setInt(i++, 4);
                    } else if (!allowedGarmentInsurances.contains(5)) {
                        stmt.setInt(i++, 5);
                    } else if (!allowedGarmentInsurances.contains(6)) {
                        stmt.setInt(i++, 6);
                    } else if (!allowedGarmentInsurances.contains(7)) {
                        stmt.setInt(i++, 7);
                    }
                } else {
                    Iterator it = allowedGarmentInsurances.iterator();
                    while (it.hasNext()) {
                        Object obj = it.next();
                        // Each element is cast to int, so the list must hold Integer values.
                        // Values are bound in iteration order, one per placeholder written above.
                        stmt.setInt(i++, (int) obj);
                    }
                }
            }

            // The selection criteria variables are bound last, starting at the next free position
            // i.
            doBindVariables(i, stmt, sc);

            rs = stmt.executeQuery();
            // Only the first row is read. If several customers share the min or max number, which
            // one comes first is up to the database.
            if (rs.next()) { // daca are date in cursor

                long id = rs.getLong(1);
                Customer cust = new Customer(id);
                long crsID = rs.getLong(2);
                // A null settings id becomes -1, and only a positive id attaches a
                // CustomerResidentialSettings.
                if (rs.wasNull()) {
                    crsID = -1;
                }
                loadInfo(trans, cust);
                if (crsID > 0) {
                    cust.setCustomerResidentialSettings(new CustomerResidentialSettings(crsID));
                }
                return cust;
            } else {
                // A missing customer raises this inside the try, so it goes through the same
                // handler as SQL errors. If the handler returns, the method returns null.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Transaction trans = null;
        try {
            // The transaction is released in finally whether the lookup returns or throws. The
            // other filters are passed as false, and -1 means no invoice frequency filter.
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, true, processedbusinessunit, invoicedbusinessunit,
                    businessunit_id, false, defaultBU, onlyActive, -1, false, false, null);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit,
                                           long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getMinMaxCustomer(trans, false, processedbusinessunit, invoicedbusinessunit,
                    businessunit_id, false, defaultBU, onlyActive, -1, false, false, null);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public Customer findByInternetLoginInfo(String userName, String password) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return findByInternetLoginInfo(trans, userName, password);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Finds the customer by internet login name and password and loads its internet options.
     */
    public Customer findByInternetLoginInfo(Transaction trans, String userName, String password) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select CUSTOMER_ID from CUSTOMERINTERNETOPTIONS where LOGINNAME = ? and PASSWORD = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, userName);
            // The PASSWORD column is compared in encrypted form, so the plain password is
            // encrypted before binding.
            stmt.setString(2, ABSCripto.encryptPassword(password));

            rs = stmt.executeQuery();
            if (rs.next()) {
                Customer cust = new Customer(rs.getLong(1));
                loadInfo(trans, cust);
                // The internet options share the customer's id. The id is set before load so the
                // delegate reads the matching row.
                CustomerInternetOptions cio = new CustomerInternetOptions();
                cio.setID(cust.getID());
                cust.setCustomerInternetOptions(cio);
                pdCustomerInternetOptions.load(trans, cust.getCustomerInternetOptions());
                return cust;
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, java.sql.Date date) throws ServerArchipelException {
        return isCustomerDeliveredOnDate(trans, customerID, date, 0);
    }

    public boolean isCustomerDeliveredOnDate(Transaction trans, long customerID, java.sql.Date date, int closeStatus) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            // Returns true when the customer exists and has no customer-wide non-business day on
            // the date. A row whose department id is other than 0 does not count. closeStatus 4
            // checks only status 4. Any other value, including the default 0, checks statuses 1
            // and 2. An unknown customer id gives false.
            sqlStatement = "select c.customer_id  from customer c where c.customer_id = ? and not exists (select 1 from  nonbusinessday  where nonbusinessday = ? and nonbusinessday.customer_id = c.customer_id and nvl(nonbusinessday.department_id, 0) = 0 and " +
                    ((closeStatus == 4) ?
                            "nonbusinessday.closestatus = 4) " :
                            "(nonbusinessday.closestatus = 1 or nonbusinessday.closestatus = 2)) "
                    );

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setDate(2, date);

            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return isAnotherCustomerWithSameLoginName(trans, loginName, password, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean isAnotherCustomerWithSameLoginName(Transaction trans, String loginName, String password, long customerID) throws ServerArchipelException {
        long nr = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            // Counts other customers with the same login name and password. The customer itself is
            // excluded so it can keep its own credentials.
            sqlStatement = "SELECT COUNT(*) FROM CUSTOMERINTERNETOPTIONS WHERE LOGINNAME = ? AND PASSWORD = ? AND CUSTOMER_ID != ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, loginName);
            // The password is bound exactly as passed. No encryption is applied here, unlike in
            // findByInternetLoginInfo.
            stmt.setString(2, password);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                nr = rs.getLong(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return nr > 0;
    }

    @Override
    public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return getNoCustomersUsingGarmentDispenser(trans);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getNoCustomersUsingGarmentDispenser(Transaction trans) throws ServerArchipelException {
        long nr = 0;
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            // Counts dispenser customers of the current session's business unit, either by default
            // unit or through a processing activity. The exists clause keeps a customer with
            // several activities counted once. Both parameters take the same unit id.
            sqlStatement = "select count(*) from customer a where a.usesgarmentdispenser = 'Y' and (a.defaultbusinessunit_id = ? or exists (select customer_id from CUSTOMERACTIVITIES where CUSTOMER_ID = a.customer_id and PROCESSBUSINESSUNIT_ID = ?))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                nr = rs.getLong(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return nr;
    }

}
