package obvatia.dal.customer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Customer reads over plain JDBC on the transaction's connection. Methods close only their own
 * ResultSet and PreparedStatement, never the connection. Every exception goes to
 * ExceptionHandlerServer.handle.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    /**
     * Always returns a non-null Customer carrying the given ID. The inner join with
     * CUSTOMERBILLINGINFO means a customer without a billing row gets only its ID.
     */
    public Customer loadCustInfoForCCT(Transaction trans, long customerID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Customer cust = new Customer(customerID);
        try {
            String sqlStatement = " select c.customernumber, c.name, cbi.profilenumber\n" +
                    "  from customer c, customerbillinginfo cbi\n" +
                    " where c.customer_id = cbi.customer_id\n" +
                    "   and c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cust.setNumber(rs.getLong(1));
                cust.setName(rs.getString(2));
                cust.setCustomerBillingInfo(new CustomerBillingInfo());
                // The profile number is stored encrypted and is decrypted before it is set.
                cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(3)));
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Close failures are caught here so they also go to the handler.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return cust;
    }


    /**
     * Must retrieve Customers sorting group field from CustomerResidentialSettings!
     */
    @Override
    public ArrayList getCustomersForNewSortSession(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Each filter is removed from sc once read, so the caller's criteria lose these three
        // conditions.
        SelectionCriteria.ConditionObject co = null;
        String filterSortGroup = null;
        String filterShortName = null;
        // With no workstation_id condition, -1 is bound, so the session count is taken for
        // workstation -1.
        long workstationId = -1;

        if (sc != null) {
            co = sc.getConditionForField("filterSortGroup");
            if (co != null) {
                filterSortGroup = (String) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("filterShortName");
            if (co != null) {
                filterShortName = (String) co.value;
                sc.removeCondition(co);
            }
            co = sc.getConditionForField("workstation_id");
            if (co != null) {
                workstationId = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }
        }


        try {
            // using sub query for the number of clients for the customer
            String sql = "SELECT C.CUSTOMER_ID, C.CUSTOMERNUMBER ,  C.NAME, upper(CRS.SORTGROUP),  " +
                    "SM.LTXSORTINGMETHOD_ID,  SM.CODE,  SM.DESCRIPTION,  SM.SORTTYPE,  " +
                    "(SELECT COUNT (0) FROM \t\tCLIENT CLI , CLIENTRESIDENT CLIR \t\tWHERE CLI.CUSTOMER_ID=C.CUSTOMER_ID \t\tAND CLI.CLIENT_ID=CLIR.CLIENT_ID \t\tAND CLI.DATEACTIVE <= SYSDATE \t\tAND CLI.DATEINACTIVE > SYSDATE \t\tAND CLIR.CLIENT_ID=CLI.CLIENT_ID \t\tAND CLIR.LAUNDRYSERVICESPARTICIPANT='Y'  ) AS NO_OF_CLIENTS  " +
                    ", (select count(0) " +
                    "          from LTXSortSession LSS, Ltxsortingstation LSST " +
                    "         where LSS.Customer_ID = c.Customer_ID " +
                    "           and LSS.LTXSORTINGSTATION_ID = lsst.ltxsortingstation_id " +
                    "           and lsst.workstation_id = ? ) " +
                    " FROM CUSTOMER C, CUSTOMERRESIDENTIALSETTINGS CRS, LTXSORTINGMETHOD SM " +
                    " WHERE C.CUSTOMER_ID=CRS.CUSTOMER_ID " +
                    " AND CRS.LTXSORTINGMETHOD_ID=SM.LTXSORTINGMETHOD_ID " +
                    (filterSortGroup != null ? " AND UPPER(CRS.SORTGROUP) LIKE UPPER(?)" : "") +
                    (filterShortName != null ? " AND UPPER(C.NAME) like UPPER(?)" : "") +
                    " AND CRS.CUSTOMERCLIENTS = 0 " +
                    "\tORDER BY C.CUSTOMERNUMBER";

            // The workstation placeholder sits in a subquery in the select list, ahead of both
            // optional filters, so it is always parameter 1. The filters follow from 2 in the
            // order they appear in the SQL.
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, workstationId);
            // filter values are bound as prefix patterns
            int param = 2;
            // The SQL and the binding must stay in step: each filter adds its placeholder only
            // when non-null. "ab" binds as "ab%", a case-insensitive prefix match through UPPER on
            // both sides.
            if (filterSortGroup != null) {
                stmt.setString(param++, filterSortGroup + "%");
            }
            if (filterShortName != null) {
                stmt.setString(param++, filterShortName + "%");
            }

            rs = stmt.executeQuery();
            ArrayList customerList = new ArrayList();
            while (rs.next()) {
                int idx = 1;

                // The column order is C.CUSTOMER_ID, CUSTOMERNUMBER, NAME, SORTGROUP, the four SM
                // columns, NO_OF_CLIENTS and then the session count. idx must advance by one per
                // column even when a value is skipped.
                Customer customer = new Customer(rs.getLong(idx++));  //C.CUSTOMER_ID, 
                customer.setNumber(rs.getLong(idx++));                //C.CUSTOMERNUMBER, 
                customer.setName(rs.getString(idx++));                //C.NAME,
                customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
                customer.getCustomerResidentialSettings().setSortGroup(rs.getString(idx++));  //SORTINGGROUP
                //SortingMethod
                long idSortingMethod = rs.getLong(idx++);  //SM.LTXSORTINGMETHOD_ID
                if (!rs.wasNull()) {
                    customer.getCustomerResidentialSettings().setLtxSortingMethod(new LTXSortingMethod(idSortingMethod));
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setCode(rs.getString(idx++)); //SM.CODE
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setDescription(rs.getString(idx++)); //SM.DESCRIPTION
                    customer.getCustomerResidentialSettings().getLtxSortingMethod().setSortType(rs.getInt(idx++));  //SM.SORTTYPE
                } else {
                    // Skips the three SM columns so the next two reads stay at 9 and 10.
                    idx++; //SM.CODE
                    idx++; //SM.DESCRIPTION
                    idx++; //SM.SORTTYPE
                }
                // Column 9 is the count of clients with a current active window that take part in
                // laundry services.
                customer.setOwnedContainer(rs.getInt(idx++));
                // Column 10 counts sort sessions for this customer at the workstation. The
                // customer is marked active only when that count is 0.
                customer.setActive(rs.getInt(idx++) == 0);
                customerList.add(customer);
            }
            return customerList;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns without throwing.
        return null;
    }

    @Override
    public void loadCustomerInfoForInvoiceHeader(Transaction trans, InvoiceHeader invoiceheader) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The customer columns and their joins are included only when the header's customer is
            // the debtor. That condition must match the one guarding the reads below, or the
            // column indexes shift. getDebtor() must be non-null here.
            String sqlStatement = "select " +
                    (invoiceheader.getCustomer() == null || invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID() ? "" : "CUSTOMER.ACTIVE, CUSTOMER.SERVICETEAM_ID, SERVICETEAM.CODE, SERVICETEAM.DESCRIPTION, " +
                    "CUSTOMER.DEFAULTBUSINESSUNIT_ID, defBU.CODE, defBU.DESCRIPTION, CUSTOMER.COUNTRY_ID, p.code, p.name, ") +
                    "cbi.consolidatedinvoice, CBI.PRINTINVOICE" +
                    ", ( select FL.CODE" +
                    "    from   FORMLAYOUT FL" +
                    "    where  FL.FORMLAYOUT_ID = cbi.CONSOLIDATEDINVOICELAYOUT_ID) " +
                    "from CUSTOMER " +
                    (invoiceheader.getCustomer() == null || invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID() ? "" : "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
                    "left outer join (BUSINESSUNIT defBU join plant p on p.plant_id = defbu.plant_id) on  " +
                    "    CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID  " +
                    "    ") +
                    "left outer join CUSTOMERBILLINGINFO cbi on CUSTOMER.CUSTOMER_ID = cbi.CUSTOMER_ID " +
                    "where CUSTOMER.CUSTOMER_ID = ?";


            stmt = con.prepareStatement(sqlStatement);
            // The row is always fetched by debtor ID, whichever customer the header holds.
            stmt.setLong(1, invoiceheader.getDebtor().getID());
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() == invoiceheader.getDebtor().getID()) {

                    String active = rs.getString(index++);
                    // The wasNull check guards the "Y" comparison against a NULL ACTIVE column.
                    // Any value other than "Y" counts as inactive.
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setActive(active.equals("Y"));
                    }
                    long serviceTeamID = rs.getLong(index++);  //SERVICETEAM_ID
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
                        invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++)); //CODE
                        invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));  //DESCRIPTION 
                    } else {
                        // Skips SERVICETEAM.CODE and DESCRIPTION to keep the index aligned.
                        index++;
                        index++;
                    }
                    // getLong returns 0 for SQL NULL, so a customer without a default business
                    // unit still gets a BusinessUnit with ID 0 and null code and description.
                    invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));       //CODE
                    invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));       //DESCRIPTION   
                    invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
                }

                // cbi.consolidatedinvoice, CBI.PRINTINVOICE
                invoiceheader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
                // This index is 1 or 11, depending on whether the customer columns were selected.
                String consolidatedInv = rs.getString(index++);
                // With a NULL CONSOLIDATEDINVOICE, the flag keeps CustomerBillingInfo's default.
                if (!rs.wasNull() && consolidatedInv != null) {
                    invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(consolidatedInv.equals("Y"));
                }
                if (invoiceheader.getDebtor() != null && invoiceheader.getDebtor().getCustomerBillingInfo() != null) {
                    invoiceheader.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt(index++));
                    invoiceheader.getDebtor().getCustomerBillingInfo().setConsolidatedInvoiceLayout(new FormLayout());
                    invoiceheader.getDebtor().getCustomerBillingInfo().getConsolidatedInvoiceLayout().setCode(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }
            }

            // When the customer differs from the debtor, its fields come from a second query keyed
            // by the customer's own ID. It reads the same ten columns in the same order as the
            // first branch.
            if (invoiceheader.getCustomer() != null && invoiceheader.getCustomer().getID() != invoiceheader.getDebtor().getID()) {
                sqlStatement = "select CUSTOMER.ACTIVE, CUSTOMER.SERVICETEAM_ID, SERVICETEAM.CODE, SERVICETEAM.DESCRIPTION, " +
                        "CUSTOMER.DEFAULTBUSINESSUNIT_ID, defBU.CODE, defBU.DESCRIPTION, CUSTOMER.COUNTRY_ID, p.code, p.name " +
                        "from CUSTOMER " +
                        "left outer join SERVICETEAM on CUSTOMER.SERVICETEAM_ID = SERVICETEAM.SERVICETEAM_ID " +
                        "left outer join (BUSINESSUNIT defBU join plant p on p.plant_id = defbu.plant_id) on  " +
                        "    CUSTOMER.DEFAULTBUSINESSUNIT_ID = defBU.BUSINESSUNIT_ID  " +
                        "    " +
                        "where CUSTOMER.CUSTOMER_ID = ?";

                // Both must be closed before the variables are reused, because the finally block
                // closes only the last pair.
                rs.close();
                stmt.close();
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, invoiceheader.getCustomer().getID());

                rs = stmt.executeQuery();
                index = 1;
                if (rs.next()) {
                    String active = rs.getString(index++);
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setActive(active.equals("Y"));
                    }
                    long serviceTeamID = rs.getLong(index++);  //SERVICETEAM_ID
                    if (!rs.wasNull()) {
                        invoiceheader.getCustomer().setServiceTeam(new ServiceTeam(serviceTeamID));
                        invoiceheader.getCustomer().getServiceTeam().setCode(rs.getString(index++)); //CODE
                        invoiceheader.getCustomer().getServiceTeam().setDescription(rs.getString(index++));  //DESCRIPTION 
                    } else {
                        index++;
                        index++;
                    }
                    invoiceheader.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setCode(rs.getString(index++));       //CODE
                    invoiceheader.getCustomer().getDefaultBU().setDescription(rs.getString(index++));       //DESCRIPTION   
                    invoiceheader.getCustomer().setCountry(new Country(rs.getLong(index++)));
                    invoiceheader.getCustomer().getDefaultBU().setPlant(new Plant());
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setCode(rs.getString(index++));
                    invoiceheader.getCustomer().getDefaultBU().getPlant().setName(rs.getString(index++));
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer loadCustomerGarmentDispenserAndLockerManagement(Transaction trans, Customer cu) throws ServerArchipelException {
        // A null customer is returned as is, without touching the connection.
        if (cu == null) {
            return cu;
        }

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT CGD.USEDISPENSEROBLIGATED, CGD.INTERFACE, CGD.USEWEARERIDFIELD, " +
                    "       CLM.USELOCKEROBLIGATED,  C.USEWEARERGARMENTSBUDGET, C.SORTCUSTOMER_ID, C.MAINCUSTOMERTYPE "
                    + "\n  FROM CUSTOMER C\n"
                    + "  LEFT OUTER JOIN CUSTOMERGARMENTDISPENSER CGD ON CGD.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "  LEFT OUTER JOIN  CUSTOMERLOCKERMANAGEMENT CLM ON CLM.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + " WHERE \n C.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cu.getID());
            rs = stmt.executeQuery();
            int i = 1;
            if (rs.next()) {
                // Outer joins can yield NULLs. "Y".equals maps NULL to false instead of throwing.
                cu.setUseDispenserObligated("Y".equals(rs.getString(i++)));
                // The second column (CGD.INTERFACE) fills chargeRepairs. A NULL value, including
                // when there is no CUSTOMERGARMENTDISPENSER row, is stored as -1.
                cu.setChargeRepairs(rs.getInt(i++));
                if (rs.wasNull()) {
                    cu.setChargeRepairs(-1);
                }
                // The third column (CGD.USEWEARERIDFIELD) is read as a short. A NULL becomes 0.
                cu.setDaysNoPrepCharge(rs.getShort(i++));
                cu.setUseLockerObligated("Y".equals(rs.getString(i++)));
                cu.setWearerGarmentsBudget("Y".equals(rs.getString(i++)));
                long id = rs.getLong(i++);
                // A NULL SORTCUSTOMER_ID clears any sort customer set earlier.
                if (!rs.wasNull()) {
                    cu.setSortCustomer(new Customer(id));
                } else {
                    cu.setSortCustomer(null);
                }
                cu.setMainCustomerType(rs.getInt(i++));
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cu;
    }

    @Override
    public int getOutstandingWOTypePerCustomer(Transaction trans, long customerId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Each branch yields exactly one row, because count(1) always returns a row. The
            // distinct checkNo keeps UNION from merging branches with equal counts. Branches 1 and
            // 2 use status type 'WO' with origins 6/7 and 8/9. Branch 3 uses type 'MO' with
            // origins 10/11. All three exclude codes '30' and '40'.
            String sqlStatement = "(select count(1), 1 checkNo\n"
                    + "from workorder wo, status s\n"
                    + "where s.status_id = wo.status_id\n"
                    + "and s.statustype = 'WO'\n"
                    + "and s.code not in ('30','40')\n"
                    + "and wo.customer_link_id = ?\n"
                    + "and wo.origin in (6,7)\n"
                    + ")\n"
                    + "UNION\n"
                    + "(\n"
                    + "select count(1), 2 checkNo\n"
                    + "from workorder wo, status s\n"
                    + "where s.status_id = wo.status_id\n"
                    + "and s.statustype = 'WO'\n"
                    + "and s.code not in ('30','40')\n"
                    + "and wo.customer_link_id = ?\n"
                    + "and wo.origin in (8,9)\n"
                    + ")\n"
                    + "UNION\n"
                    + "(\n"
                    + "select count(1), 3 checkNo\n"
                    + "from workorder wo, status s\n"
                    + "where s.status_id = wo.status_id\n"
                    + "and s.statustype = 'MO'\n"
                    + "and s.code not in ('30','40')\n"
                    + "and wo.customer_link_id = ?\n"
                    + "and wo.origin in (10,11)\n"
                    + ")\n"
                    + "order by checkNo";
            stmt = con.prepareStatement(sqlStatement);
            // The same customer ID fills the placeholder in each of the three branches.
            stmt.setLong(1, customerId);
            stmt.setLong(2, customerId);
            stmt.setLong(3, customerId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return rs.getInt(2);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public void loadCustomerInfoForPackingNote(Transaction trans, Customer cust) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.invoicefrequency_id, c.directinvdeliveries\n"
                    + "from customer c\n"
                    + "where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A NULL INVOICEFREQUENCY_ID becomes an InvoiceFrequency with ID 0.
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(1)));
                // Expects DIRECTINVDELIVERIES to be non-null. Only "Y" maps to true.
                cust.setDirectInvDeliveries(rs.getString(2).equals("Y"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void loadCustomerInfoForInsuranceCompany(Transaction trans, Customer cust) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.customernumber, c.name \n"
                    + "from customer c\n"
                    + "where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            // When no row matches, cust is left unchanged.
            if (rs.next()) {
                cust.setNumber(rs.getLong(1));
                cust.setName(rs.getString(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
