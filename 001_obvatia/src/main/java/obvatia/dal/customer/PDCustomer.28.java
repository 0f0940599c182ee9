package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Customer persistence for export and lookup queries. Every method runs on the connection of the
 * given transaction and closes only its own statement and result set, never the connection.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDCurrency pdCurrency;

    private IPDAddress pdAddress;

    @Override
    public ArrayList getAllCustomersForPosExport(Transaction trans, Date cDate, Language lang) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx;
        Customer cust = null;

        String sqlStatement = null;
        ArrayList result = null;

        try
        {
            // Only customers never exported (EXPORTDATEFIN null or 01/01/0001) or whose billing
            // info timestamp is later than the last export are picked up. Customers whose
            // DATEINACTIVE is before cDate are dropped. The inner joins also drop customers
            // without billing info, business unit, plant or country.
            sqlStatement =
                    "select c.customer_id, c.customernumber, c.phoneno, c.legalname, \n" +
                    "       c.exportdatefin, c.dateactive, c.dateinactive, c.remark, \n" +
                    "       c.mailaddress_id, \n" +
                    "       cbi.district, cbi.statementflagcode, \n" +
                    "       cbi.paymentterms_id, (select pyd.description from paymentterms_desc pyd where pyd.paymentterms_id = cbi.paymentterms_id and pyd.language_id = ?), \n" +
                    "       c.country_id, country.code, \n" +
                    "       c.defaultbusinessunit_id, bu.code, plant.plant_id, plant.code, plant.name \n" +
                    "from customer c, customerbillinginfo cbi, businessunit bu, plant, country \n" +
                    "where c.customer_id = cbi.customer_id AND \n" +
                    "      c.defaultbusinessunit_id = bu.businessunit_id AND \n" +
                    "      c.country_id = country.country_id AND \n" +
                    "      bu.plant_id = plant.plant_id and \n" +
                    "      (nvl(c.exportdatefin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') or (c.exportdatefin is not null and c.exportdatefin < cbi.timestamp)) AND \n" +
                    "      c.dateinactive >= ? \n" +
                    "order by c.customernumber ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
			// Bind order follows the placeholders: first the language of the payment terms
			// description subquery, then the inactive cutoff date.
			stmt.setLong(idx++, lang.getID());
            stmt.setDate(idx++, cDate);

            result = new ArrayList();

            rs = stmt.executeQuery();
			while (rs.next())
			{
                // Columns are read by position, so this sequence must match the select list
                // exactly; adding a column means updating both.
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
				cust.setExportDateFin(rs.getTimestamp(idx++));
				cust.setDateActive(rs.getDate(idx++));
				cust.setDateInactive(rs.getDate(idx++));
				cust.setRemark(rs.getString(idx++));

                //mail address
                cust.setMailAddress(new Address(rs.getLong(idx++)));
                // This loads the address with a further query per row while this result set is
                // still open on the same connection.
                pdAddress.loadInfo(trans, cust.getMailAddress());

                //billing info, keyed by the customer ID
				cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
		        cust.getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
                cust.getCustomerBillingInfo().setStatementFlagCode(rs.getInt(idx++));
				cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                // The scalar subquery yields null when the payment terms have no description in
                // this language, so the description text may be null.
                cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

                //country
                cust.setCountry(new Country(rs.getLong(idx++)));
                cust.getCountry().setCode(rs.getString(idx++));

                //bu and plant
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
                cust.getDefaultBU().getPlant().setName(rs.getString(idx++));

                result.add(cust);
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            // If the handler returns, the caller gets null rather than the rows read before the
            // failure.
            result = null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public void updateCustomerForPosExport(Transaction trans, long custID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        // The user is read outside the try, so a failure here reaches the caller instead of the
        // exception handler.
        long sysUserID = getSession().getSysUserProfile().getID();
		// One instant is written to both EXPORTDATEFIN and TIMESTAMP. The export query compares
		// EXPORTDATEFIN with the billing info timestamp, not this one, so the customer stays out
		// of the next export until its billing info changes.
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try
        {
            sqlStatement =
				    "UPDATE CUSTOMER SET EXPORTDATEFIN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				    " WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, custID);

            // The row count is not checked; an unknown custID updates nothing and raises no error.
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(stmt);
        }
    }

    /**
     * 
     * Counts how many customers are affected by an EDI check in the following cases:
     *  case 1 - customers of debtor X, other than the debtor itself, that have no EDI info
     *  case 2 - customers paid by customer X that have no EDI info
     *  case 3 - customers of debtor X other than the debtor itself
     * Any other type gives -1.
     * 
     **/
    @Override
    public int getCustForEDIFAKTOIO(Transaction trans, long id, int type) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        try
        {
            // Each branch returns straight from the try; the finally still closes the statement
            // and result set.
            if (type == 1) 
			{      
				sqlStatement = "SELECT count(C.CUSTOMER_ID)\n" +
                               "  from CUSTOMER C " +
                               " where C.DEBTOR_ID = ? and c.customer_id != c.debtor_id" +
                               "    and not exists (SELECT cei.CUSTOMER_ID " +
                               "           FROM CUSTOMEREDIINFO cei " +
                               "          WHERE C.CUSTOMER_ID = CEI.CUSTOMER_ID) ";

				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, id);
				rs = stmt.executeQuery();
			    
                if (rs.next())
                {
					return rs.getInt(1);
			    }
                else
				{
				    // A count query always returns one row, so this branch is only a guard.
				    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
				}
		   }
           else if (type == 2) 
		   {
               sqlStatement = "select count(*) from customerbillinginfo cbi where cbi.paybycustomer_link_id = ? and " +
                              "      not exists (SELECT cei.CUSTOMER_ID " +
                              "           FROM CUSTOMEREDIINFO cei " +
                              "          WHERE Cbi.CUSTOMER_ID = CEI.CUSTOMER_ID)";

			   stmt = con.prepareStatement(sqlStatement);
			   stmt.setLong(1, id);
			   rs = stmt.executeQuery();
               
               if (rs.next())
			   {
                   return rs.getInt(1);
			   }
               else
			   {
                   throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			   }
		   }            
           else if (type == 3) // other customers belonging to the debtor besides the debtor's own customer
           {
               sqlStatement = "SELECT count(C.CUSTOMER_ID) from CUSTOMER C " +
                              " where C.DEBTOR_ID = ? and C.customer_id != C.debtor_id";

               stmt = con.prepareStatement(sqlStatement);
               stmt.setLong(1, id);
               rs = stmt.executeQuery();

               if (rs.next())
               {
                   return rs.getInt(1);
               }
               else
               {
                   throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
               }
           }
           else
		   {
                // An unknown type gives -1, the same value as a failed query, so callers cannot
                // tell the two apart.
                return -1;
		   }		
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
     * Returns null when no customer has this number. If several do, the first row returned is
     * used.
     */
    public Customer getCustomerAndCurrencyByCustomerNumber(Transaction trans, long customerNumber) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        Customer cust = null;

        try {

            sqlStatement =
                    " select c.customer_id from customer c where c.customernumber = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerNumber);

            rs = stmt.executeQuery();
            if (rs.next()) {
                cust = new Customer(rs.getLong(1));
                loadInfo(trans, cust);
                // The currency is loaded after loadInfo because it is the customer's own currency
                // object that gets filled.
                pdCurrency.loadInfo(trans, cust.getCurrency());
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }

    /**
     * Get all Delto customers whose debtor is the given customer, or, when searchForMasterAccount is set,
     * whose master account is the given customer. The given customer itself is excluded and, unless allBu
     * is set, only customers of the current business unit are returned.
     * <br>It fills in only: customer id, customer code, customer name, visit address, system user, timestamp, default business unit
     *
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getDeltoCustomersForDebtorMasterAccount(Transaction trans, long customerID, boolean searchForMasterAccount, boolean allBu) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        ArrayList customers;
        Customer cust;
        int idx = 0;
        // -1 means there is no current business unit. In that case no business unit filter is
        // applied even when allBu is false.
        long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;

        try {
            // The optional placeholders here are bound below under the same two conditions and in
            // the same order. For example, with searchForMasterAccount and a business unit filter
            // there are four parameters: the id three times, then the unit. The joins on business
            // unit and visit address leave out customers lacking either.
            sqlStatement =
                    " select c.customer_id, c.customernumber, c.name," +
                    "        c.visitaddress_id, a.street, a.zipcode, a.city, " +
                    "        c.systemuser_id, c.timestamp, \n" +
                    "         c.defaultbusinessunit_id, bu.code, bu.description \n" +
                    "  from customer c, businessunit bu, address a \n" +
                    "  where c.customer_id <> ? and \n" +
                    "        c.defaultbusinessunit_id = bu.businessunit_id and" +
                    "        a.address_id = c.visitaddress_id and \n" +
                    "       (c.debtor_id = ? " + (searchForMasterAccount ? " or c.masteraccount_id = ? " : " ") + " ) " +
                    (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ") +
                    " order by c.customernumber "
                    ;

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, customerID);

            if (searchForMasterAccount)
            {
                stmt.setLong(idx++, customerID);
            }
            
            if (!allBu && businessUnitId != -1)
            {
                stmt.setLong(idx++, businessUnitId);
            }



            rs = stmt.executeQuery();
            // The fetch size only sizes the initial list capacity; a value of 0 is valid.
            customers = new ArrayList(rs.getFetchSize());
            cust = null;

            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));

                //visit address
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));

                cust.setSystemUserID(rs.getLong(idx++));
                cust.setTimestamp(rs.getTimestamp(idx++));

                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setDescription(rs.getString(idx++));

                customers.add(cust);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure the caller gets null, not the rows read so far.
            customers = null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

    /**
     * Get the number of customers related to Pay By customer.
     *
     * @throws ServerArchipelException
     */
    @Override
    public int getNumberOfCustomersConnectedToPayBy(Transaction trans, long customerID) throws ServerArchipelException{
       
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        int idx;
        int nr = 0;

        try {

            sqlStatement =
                    " select count(cb.customer_id) from customerbillinginfo cb where cb.paybycustomer_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx, customerID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                nr = rs.getInt(1);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns 0 both when no customer pays through this one and when the query fails.
        return nr;
    }

    /**
     * Get Debtor, master account info.
     */
    @Override
    public Customer getCustomerInfoMasterAcc(Transaction trans, long custID) throws ServerArchipelException{
                
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        int idx;
        Customer c = null;

        try {

                // The MASTERACCOUNT column is read as an int flag, separate from MASTERACCOUNT_ID.
                sqlStatement =
                        " select c.customer_id, c.customernumber, c.name, c.debtor_id, c.masteraccount_id, c.masteraccount\n" +
                        "from customer c\n" +
                        "where c.customer_id = ? ";

              stmt = con.prepareStatement(sqlStatement);
              idx = 1;
              stmt.setLong(1, custID);

              rs = stmt.executeQuery();
              if (rs.next()) {

                  idx = 1;
                  c = new Customer(rs.getLong(idx++));
                  c.setNumber(rs.getLong(idx++));
                  c.setName(rs.getString(idx++));
                  // getLong returns 0 for SQL NULL, so a customer without a debtor or master
                  // account gets a Debtor or MasterAccount with ID 0 rather than null.
                  c.setDebtor(new Debtor(rs.getLong(idx++)));
                  c.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                  c.setUseMasterAccount(rs.getInt(idx++));

              }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }


    /**
     * Get the customer with the given customer number.
     */
    @Override
    public Customer getCustomerInfoByNumber(Transaction trans, long customerNumber) throws ServerArchipelException{

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        Customer c = null;

        try {

                sqlStatement =
                        " select c.customer_id from customer c where c.customernumber = ? ";

              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, customerNumber);

              rs = stmt.executeQuery();
              // Returns null when the number is unknown; with duplicate numbers the first row
              // returned is used.
              if (rs.next()) {

                c = new Customer(rs.getLong(1));

                loadInfo(trans, c);
              }

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    public Customer getFirstCustomerByName(Transaction trans, String customerName) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";
        Customer c = null;

        try {

            // The match ignores case, and with no ORDER BY the customer picked among same-named
            // ones is not defined.
            sqlStatement =
                    " select c.customer_id from customer c where UPPER(c.name) = UPPER(?) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, customerName);

            rs = stmt.executeQuery();
            if (rs.next()) {

                c = new Customer(rs.getLong(1));

                loadInfo(trans, c);

                // Residential settings are loaded after the general info, into the same customer
                // object.
                loadCustomerResidentialSettings(trans, c);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return c;
    }

    /**
     * Get the active customers which should be exported to Route Planning module.
     *
     * <p>Search for customers: id, no, name, dateact, dateinact, mkt seg, mkt segcode, salesarea, sales area code
     *              filters when isMer is true:
     *                  -  the customer's cluster code must be between 40 and 49
     *                  -  the customer must have product group = 30
     *                  -  the customer cannot be on routes 0-39 or on route 42 of driving day 1
     * <p>The charge repairs field receives the number of delivery days with merchandise type 1.
     *              
     * @param isMer true if we search for Mer customers
     */

    public ArrayList getCustomersForRoutePlanningExport(Transaction trans, boolean isMer) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";
        ArrayList customers = null;
        Customer cust;
        int idx = 0;

        try {
            // No bind parameters are used; isMer only adds the cluster join and its filters. The
            // cluster code bounds compare strings, so for example '400' and '4A' also pass. Both
            // route number ranges are inclusive, so routes 0 and 39 are excluded. Only customers
            // with ACTIVE = 'Y' and with both a market segment and a sales area are returned.
            sqlStatement =

                    " select c.customer_id, c.customernumber, c.name, c.dateactive, c.dateinactive, \n" +
                    "         c.marketsegment_id, m.code, \n" +
                    "         c.salesarea_id, s.code \n" +
                    "         , (Select count(cdd.day_id) from CustomerDeliveryDay cdd where cdd.Typeofmerchadise = 1 and cdd.customer_id = c.customer_id) \n" +
                    "  from customer c, marketsegment m, salesarea s \n " +
                    (isMer ? "     , customercluster cc \n " : " ") +
                    " where c.active = 'Y' \n " +
                    "      and c.marketsegment_id = m.marketsegment_id \n " +
                    "      and c.salesarea_id = s.salesarea_id \n " +
                    (isMer ? 
                    "      and c.cluster_id = cc.cluster_id and cc.code >= '40' and cc.code <= '49' \n" + 
                    "       and exists (select pg.productgroup_id from productgrouppercustomer pgc, productgroup pg where pgc.customer_id = c.customer_id \n " +
                        "                   and pgc.productgroup_id = pg.productgroup_id and pg.code = '30') \n " +
                    "       and not exists (select 1 from routestop rs, route r \n " +
                    "                      where rs.customer_id = c.customer_id \n " +
                    "                            and rs.route_id = r.route_id \n " +
                    "                            and ((r.routenumber = 42 and r.drivingday_id = 1) or (r.routenumber between 0 and 39))) " 
                    : " ") +
                    " order by c.customernumber ";


            stmt = con.prepareStatement(sqlStatement);
            idx = 1;



            rs = stmt.executeQuery();
            customers = new ArrayList(rs.getFetchSize());
            cust = null;

            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                cust.getMarketSegment().setCode(rs.getString(idx++));

                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                // The delivery day count subquery yields 0 for customers without merchandise type
                // 1 days, never null.
                cust.setChargeRepairs(rs.getInt(idx++));

                customers.add(cust);
            }

        } catch (Exception e) {
            // Unlike the other list queries, the list is not reset here. A failure during the loop
            // returns the rows read so far, and a failure before it returns null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customers;
    }

}
