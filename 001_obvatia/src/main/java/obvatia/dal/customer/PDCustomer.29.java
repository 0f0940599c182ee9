package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private HelperService helperService;


    /**
     * Loads the customers of the session's current business unit, whether as default or as
     * invoicing business unit, for export to Proteus, ordered by customer number. custMin and
     * custMax bound the customer number inclusively, but only when neither is -1. valueSelected 1
     * keeps never-exported customers, 2 also keeps those changed after their last export, and any
     * other value applies no export filter.
     */
    public ArrayList exportCustomerToProteus(Transaction trans, long custMin, long custMax, int valueSelected) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCP1 = null;
        PreparedStatement stmtCP2 = null;
        PreparedStatement stmtIBU = null;
        PreparedStatement stmtCPC = null;
        PreparedStatement stmtPaymentTerm = null;
        ResultSet rs = null;
        ResultSet rsCP1 = null;
        ResultSet rsCP2 = null;
        ResultSet rsIBU = null;
        ResultSet rsCPC = null;
        ResultSet paymentTermRS = null;
        ArrayList customers = null;
        try {
            // Visit address, country, sales area, currency, language, default business unit and
            // debtor are inner-joined, so a customer missing any of them is not exported. Cluster,
            // billing info, service team, invoice address, employee, national account and chain
            // are optional. The trailing numbers count result columns, e.g. 51 is c.siccode and 55
            // deb.legalname.
            String sqlStatement = " " +
                " select  c.customer_id, c.customernumber, c.name, bu.code, bu.proteuslaundrycode, c.searchname,    \n" +
                "                 c.salesarea_id,  sa.code, c.visitaddress_id, c.legalname, a.street, a.zipcode, a.city, \n" +
                "                 ct.description, c.phoneno, c.faxno, c.priceconcerncode,  \n" +
                "                 cc.cluster_id, cc.code, c.invoicecouplingcode, c.remark,   \n" +
                "                 cbi.customer_id, cbi_deb.customer_id, cr.code,  \n" +
                "                 c.paymentmethod, c.vatnumber, ct.code, \n" +
                "                 c.minimuminvoiceamount, c.extraname1 , l.code ,  l.legacylanguagecode , " +
                "                  c.serviceemployee_id, e.employeenumber, c.serviceteam_id, st.code , \n" +
                "                 ad.address_id, ad.street, ad.zipcode, ad.city , deb.invoiceaddress_id ,  \n" +
                "                 ad_deb.zipcode, ad_deb.street, ad_deb.city , deb.customernumber , c.taxable, " +
                "                 c.exportdatefin , na.nationalaccount_id,  na.code , ch.chain_id, ch.code, " +
                "                  c.siccode, l.description, c.priceconcerncode, " +                          //--       51,      52,     53      
                " (select e.searchname from contractspercustomer cpc,employee e where cpc.accountmanager_id=e.employee_id " +
                " and c.customer_id=cpc.customer_id and rownum=1 ),deb.legalname " +                          // 54       55
                " " +
                "          from   customer c  	\n" +
                "                 left outer join ( customerbillinginfo cbi  \n" +
                "                       left outer join bankinstitution bi on bi.bankinstitution_id = cbi.bankinstitution_id) \n" +
                "                       on cbi.customer_id = c.customer_id \n" +
                "                 left outer join customerbillinginfo cbi_deb on  c.debtor_id = cbi_deb.customer_id  \n" +
                "                 left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = c.customer_id " +
                "                 left outer join serviceteam st on st.serviceteam_id = c.serviceteam_id  \n" +
                "                 left outer join address ad on ad.address_id = c.invoiceaddress_id \n" +
                "                 left outer join employee e on e.employee_id = c.serviceemployee_id  \n" +
                "                 left outer join nationalaccount na on na.nationalaccount_id = c.nationalaccount_id  \n" +
                "                 left outer join chain ch on ch.chain_id = c.chain_id ,  \n" +
                "                 customer deb \n" +                                                                       
                "                 left outer join address ad_deb on ad_deb.address_id = deb.invoiceaddress_id ,\n" +
                "                 businessunit bu , \n" +
                "                 address a , country ct , salesarea sa , currency cr  , languages l    \n" +
                "       where\n " +
                "    (c.defaultbusinessunit_id = ? or \n" +        //-- vestigingnr
                "     exists (select * from customeractivities ca where ca.invoicebusinessunit_id = ? \n" +
                "                            and  ca.customer_id=c.customer_id))\n" +
                "     and bu.businessunit_id = c.defaultbusinessunit_id \n" +
                "     and a.address_id = c.visitaddress_id \n" +
                "     and ct.country_id = c.country_id \n" +
                "     and sa.salesarea_id = c.salesarea_id\n" +
                "     and cr.currency_id = c.currency_id \n" +
                "     and l.language_id = c.language_id \n " +
                "      and  deb.customer_id = c.debtor_id \n";

            if ( custMin != -1 && custMax != -1 )
                sqlStatement += " and c.customernumber >= ? and c.customernumber <= ? ";
            // A null exportDateFin and the date 01/01/0001 both mean never exported; nvl maps null
            // to that date so one comparison covers both.
            if (valueSelected == 1) { // Alleen nieuwe klanten, dit zijn klanten die nog niet zijn gekopieerd naar Proteus, dit is gebaseerd op 1 januari van het jaar 0 (dus zonder datum)
                sqlStatement += " and nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            }
            // Alle klanten; gewijzigde en nieuwe
            if (valueSelected == 2) {   //nieuwgewijzigd
                // cbi comes from a left join. For a customer without billing info cbi.timestamp is
                // null, that comparison is unknown, and only the other two conditions can select
                // the row.
                sqlStatement += " and (nvl(c.exportDateFin, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " +
                        "or c.exportDateFin < c.timestamp " +
                        "or c.exportDateFin < cbi.timestamp ) ";
            }
            
            sqlStatement += " order by c.customernumber";
            stmt = con.prepareStatement(sqlStatement);
            // Placeholders 1 and 2 are the two business unit checks. Placeholders 3 and 4 exist
            // only when the range clause was appended, so this condition must stay identical to
            // the one that appends it.
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            if ( custMin != -1 && custMax != -1) {
                stmt.setLong(3, custMin);
                stmt.setLong(4, custMax);
            }
            int idx = 1;
            rs = stmt.executeQuery();
            // The fetch size is a driver hint, not the row count, so it only sets the list's
            // starting capacity.
            customers = new ArrayList(rs.getFetchSize());
            Customer cust = null;

            stmtCP1 = con.prepareStatement(" select cp.phone from contactperson cp  where cp.customer_id = ? and\n" +
                    " cp.invoicecontactperson = 'Y' order by cp.contactpersonnumber ");
            stmtCP2 = con.prepareStatement(" select cp.name from contactperson cp  where cp.customer_id = ? \n" +
                    " order by cp.contactpersonnumber ");
            stmtIBU = con.prepareStatement(" select bu.proteuslaundrycode from customer c, customeractivities ca, businessunit bu\n" +
                " where c.customer_id = ca.customer_id and\n" +
                " ca.invoicebusinessunit_id  = bu.businessunit_id and c.customer_id = ? ");
            stmtCPC = con.prepareStatement("select cc.contractspercustomer_id, e1.employeenumber, e2.employeenumber  \n" +
                "            from contractspercustomer cc  \n" +
                "            left outer join employee e1 on cc.salesemployee_id = e1.employee_id \n" +
                "            left outer join employee e2 on cc.accountmanager_id = e2.employee_id  \n" +
                "            where cc.customer_id = ? and \n" +
                "            cc.dateactive <= ? and cc.dateinactive >= ?   \n" +
                "            order by cc.dateactive desc");

             stmtPaymentTerm = con.prepareStatement("select pt.code, pt.netpaymentdays\n" +
                " from paymentterms pt where pt.paymentterms_id = ?");
             Date today = new Date(java.util.Calendar.getInstance().getTimeInMillis());

            while (rs.next()) {
                idx = 1;
                long idCust = rs.getLong(idx++);
                cust = new Customer(idCust);


                // Telefoonnummer van de debiteur
                stmtCP1.setLong(1, idCust);
                // Each per-customer statement is prepared once before the loop and re-executed for
                // every customer, closing the previous ResultSet first.
                if (rsCP1 != null)
                    rsCP1.close();
                rsCP1 = stmtCP1.executeQuery();
                if (rsCP1.next())
                    cust.setABSDelToCustomer(rsCP1.getString(1));

                // Eerste 2 contactpersonen
                stmtCP2.setLong(1, idCust);
                if (rsCP2 != null)
                    rsCP2.close();
                rsCP2 = stmtCP2.executeQuery();
                // Only the first two contact persons by contactpersonnumber are used. A null name
                // becomes empty, a longer one is cut to 15 characters, and each is right-padded to
                // 25. So "Jansen" then "De Vries" give a 50-character extraname2, with the second
                // name starting at position 26.
                int firstTwo = 1;
                while (rsCP2.next() ) {
                    String contactPers = rsCP2.getString(1);
                    if (contactPers == null)
                        contactPers = "";
                    else if (contactPers.length() > 15)
                        contactPers = contactPers.substring(0, 15);

                    // plak de contactpersonen in de extra naam 2
                    if (cust.getExtraname2() != null) {
                        cust.setExtraname2(cust.getExtraname2() + ABSUtil.rightPad(contactPers, 25, ' '));
                    } else {
                        cust.setExtraname2(ABSUtil.rightPad(contactPers, 25, ' '));
                    }
                    firstTwo++;
                    // firstTwo starts at 1 and reaches 3 after the second row.
                    if (firstTwo >= 3)
                        break;
                }

                // Haal de eerste invoice bu op
                stmtIBU.setLong(1, idCust);
                if (rsIBU != null)
                    rsIBU.close();
                // This query has no ORDER BY, so with several invoicing business units the prefix
                // comes from whichever row the database returns first.
                rsIBU = stmtIBU.executeQuery();
                cust.setDefaultBU(getSession().getCurrentBusinessUnit());
                if (rsIBU.next())
                    cust.getDefaultBU().setClientInvoiceNumberPrefix(rsIBU.getString(1));

                // Haal de laatste contractlengte op
                stmtCPC.setLong(1, idCust);
                // The same date bounds both ends, so a contract counts only if today lies between
                // dateactive and dateinactive inclusive.
                stmtCPC.setDate(2, today);
                stmtCPC.setDate(3, today);
                if (rsCPC != null)
                    rsCPC.close();
                rsCPC = stmtCPC.executeQuery();
                // Only the first row is used, the active contract with the latest dateactive.
                // Column 2 is the sales employee's number and column 3 the account manager's; each
                // is null when that employee is not set.
                if (rsCPC.next()) {
                    cust.setContractWeeksLeft(rsCPC.getLong(2));
                    cust.setCocNumber(rsCPC.getString(3));
                }

                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.getDefaultBU().setCode(rs.getString(idx++));
                cust.getDefaultBU().setProteusLaundryCode(rs.getString(idx++));
                cust.setSearchName(rs.getString(idx++));
                cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
                cust.getSalesArea().setCode(rs.getString(idx++));
                cust.setVisitAddress(new Address(rs.getLong(idx++)));
                cust.setLegalName(rs.getString(idx++));
                cust.getVisitAddress().setStreet(rs.getString(idx++));
                cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                cust.getVisitAddress().setCity(rs.getString(idx++));
                cust.setCountry(new Country());
                cust.getCountry().setDescription(rs.getString(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setFaxNo(rs.getString(idx++));
                cust.setPriceConcernCode(rs.getString(idx++));
                // Each optional id/code pair must still use up two columns when the id is null,
                // hence the idx++ in the else branch; without it every later idx read shifts by
                // one.
                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setInvoiceCluster(new Cluster(id));
                    cust.getInvoiceCluster().setCode(rs.getString(idx++));
                }
                else
                    idx++;
                cust.setInvoiceCouplingCode(rs.getString(idx++));
                cust.setRemark(rs.getString(idx++));
                // Column 22 is the customer's own billing info and column 23 the debtor's. When
                // the customer's own billing info exists, column 23 is skipped, so the debtor's is
                // only a fallback; either way idx ends at 24.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    pdCustomerBillingInfo.load(trans, cust.getCustomerBillingInfo());
                    idx++;
                }
                else {
                    // maar er kan nog een debiteurenadres aan zijn gekoppeld
                    id = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        try {
                            // The billing info is attached before loading. If loading the debtor's
                            // billing info fails, the customer keeps an object holding only its ID
                            // and the export goes on. A failure in the customer's own load above
                            // is not caught there and leaves the loop.
                            cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                            pdCustomerBillingInfo.load(trans, cust.getCustomerBillingInfo());

                        }
                        catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }
                }
                if (cust.getCustomerBillingInfo() != null &&
                        cust.getCustomerBillingInfo().getPaymentTerms() != null) {
                    // Hier halen we de payment terms op
                    stmtPaymentTerm.setLong(1, cust.getCustomerBillingInfo().getPaymentTerms().getID());
                    if (paymentTermRS != null)
                        paymentTermRS.close();
                    paymentTermRS = stmtPaymentTerm.executeQuery();
                    // Looked up by ID; if several rows came back, the last row's code and days
                    // would remain.
                    while (paymentTermRS.next()) {
                        cust.getCustomerBillingInfo().getPaymentTerms().setCode(paymentTermRS.getString(1));
                        cust.getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(paymentTermRS.getInt(2));
                    }
                }


                cust.setCurrency(new Currency());
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.setPaymentMethod(rs.getInt(idx++));
                cust.setVatNumber(rs.getString(idx++));
                cust.getCountry().setCode(rs.getString(idx++));
                cust.setMinimumInvoiceAmount(rs.getDouble(idx++));
                cust.setExtraname1(rs.getString(idx++));
                cust.setLanguage(new Language());
                cust.getLanguage().setCode(rs.getString(idx++));
                cust.getLanguage().setLegacyLanguageCode(rs.getString(idx++));

                // Servicemedewerker dat bij deze klant werkzaam is
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceEmployee(new Employee());
                    cust.getServiceEmployee().setEmployeeNumber(rs.getLong(idx++));
                }
                else {
                    cust.setServiceEmployee(null);
                    idx++;
                }
                // Serviceteam van deze klant
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam());
                    cust.getServiceTeam().setCode(rs.getString(idx++));
                }
                else {
                    cust.setServiceTeam(null);
                    idx++;
                }

                // From column 36 on, columns are read by absolute position instead of idx. idx
                // equals 36 here only because each read above advances it once per column, so
                // adding or removing a column before 36 means shifting both the idx reads and
                // these numbers.
                id = rs.getLong(36); // bevindt zich het dezelfde resultset
                if (!rs.wasNull()) {
                    cust.setInvoiceAddress(new Address(id));
                    cust.getInvoiceAddress().setStreet(rs.getString(37));
                    cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(38));
                    cust.getInvoiceAddress().setCity(rs.getString(39));
                }
                else {
                    // haal het factuuradres van de debiteur op
                    id = rs.getLong(40);
                    if (!rs.wasNull()) {
                        cust.setInvoiceAddress(new Address(id));
                        cust.getInvoiceAddress().setZipCodeNotNull(rs.getString(41));
                        cust.getInvoiceAddress().setStreet(rs.getString(42));
                        cust.getInvoiceAddress().setCity(rs.getString(43));
                    }
                }

                // A debtor row is always present, because the query inner-joins it.
                cust.setDebtor(new Debtor());
                cust.getDebtor().setNumber(rs.getLong(44));
                // Only the exact value "Y" marks the customer as taxable.
                cust.setTaxable(rs.getString(45).equals("Y")?true:false);
                cust.setExportDateFin(rs.getTimestamp(46));

                long idNA = rs.getLong(47);
                if (!rs.wasNull()) {
                    cust.setNationalAccount(new NationalAccount(idNA));
                    cust.getNationalAccount().setCode(rs.getString(48));
                }
                else
                    cust.setNationalAccount(null);

                long idCH = rs.getLong(49);
                if (!rs.wasNull()) {
                    cust.setChain(new Chain(idCH));
                    cust.getChain().setCode(rs.getString(50));
                }
                else
                    cust.setChain(null);

                if (!rs.wasNull()) {
                    cust.setSicCode(rs.getString(51));

                    cust.getLanguage().setDescription(rs.getString(52));
                    cust.setPriceConcernCode(rs.getString(53));
                    cust.setLoadingProgram(rs.getString(54));
                    cust.getDebtor().setLegalName(rs.getString(55));

                }
                else {
                    cust.setSicCode(null);
                    cust.getLanguage().setDescription(null);
                    cust.setPriceConcernCode(null);
                    cust.setLoadingProgram(null);
                    cust.getDebtor().setLegalName("");
                }

                customers.add(cust);
            }
        } catch (IllegalArgumentException | SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if (rsCP1 != null)
                    rsCP1.close();
                if (stmtCP1 != null)
                    stmtCP1.close();
                if (rsCP2 != null)
                    rsCP2.close();
                if (stmtCP2 != null)
                    stmtCP2.close();
                if (rsIBU != null)
                    rsIBU.close();
                if (stmtIBU != null)
                    stmtIBU.close();
                if (stmtCPC != null)
                    stmtCPC.close();
                if (rsCPC != null)
                    rsCPC.close();
                if (paymentTermRS != null)
                    paymentTermRS.close();
                if (stmtPaymentTerm != null)
                    stmtPaymentTerm.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return customers;
    }
            
    
    /**
     * The value is compared by its string form, and only "Y" gives true.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNote(Transaction trans, long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"};
        Object[] colValues = {customerID};
        Object result = helperService.getObjectByCode(trans, "CUSTOMER", "SUPPRESSPRINTDELNOTE", 1, colNames, colValues);
        return result.toString().equals("Y");
    }


    /**
     * Same rule as the single variant: only "Y" gives true.
     */
    @Override
    public boolean isCustomerSuppressPrintDelNoteBatch(Transaction trans, long customerID) throws ServerArchipelException {
        String[] colNames = {"CUSTOMER_ID"};
        Object[] colValues = {customerID};
        Object result = helperService.getObjectByCode(trans, "CUSTOMER", "SUPPRESSPRINTDELNOTEBATCH", 1, colNames, colValues);
        return result.toString().equals("Y");
    }


    /**
     * True when the user group holds at least one business unit that is the customer's default
     * business unit. When the flags ask for it, the customer's invoicing or processing business
     * units in customeractivities also count.
     */
    @Override
    public boolean isCustomerAccesibleForUserGroup(Transaction trans, long customerID, long userGroupID, boolean checkInvoiced, boolean checkProcessed) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
                
        try{
            String sqlStatement = "" +
                "  select count(1) " +   
                "  from businessunitsperusergroup buug " +  
                "  where buug.usergroup_id = ? " +
                "  and buug.businessunit_id in (" +
                "       select c.defaultbusinessunit_id from customer c where c.customer_id = ? ";
             // Each enabled flag appends a union branch with one more placeholder; the binds below
             // must follow the same order: default, invoiced, processed.
             if (checkInvoiced) {
                 sqlStatement += "" +
                "    union " +
                "    select distinct ca.invoicebusinessunit_id from customeractivities ca where ca.customer_id = ? ";
             }
             if (checkProcessed) {
                 sqlStatement += "" +
                "    union " +
                "    select distinct ca.processbusinessunit_id from customeractivities ca where ca.customer_id = ? ";
             }
                
             sqlStatement += "" +
                "  )";
             
             stmt = con.prepareStatement(sqlStatement);
             int idx = 0;
             stmt.setLong(++idx, userGroupID);
             stmt.setLong(++idx, customerID);
             if (checkInvoiced) {
                 stmt.setLong(++idx, customerID);
             }
             if (checkProcessed) {
                 stmt.setLong(++idx, customerID);
             }
                           
             rs = stmt.executeQuery();
                
             if (rs.next())
                 return (rs.getInt(1) > 0);
             else
                 return false;
        }
        catch (Exception ex) {
            // Any failure, including an error in the statement, counts as not accessible.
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
}
