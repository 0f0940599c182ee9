package obvatia.dal.delivery;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop>  implements IPDRouteStop {
    private IPDAddress pdAddress;
   
    /**
     * Loads the route stops whose customers are to be invoiced for the given
     * business unit and route control.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToInvoice(Transaction trans, 
            RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                //note: if invoicing all at once: invoicebusinessunit_id is retrieved by select max of the ids of all the business units
                //attached to the customeractivities
                String sqlStatement = "select STOP.ROUTESTOP_ID, " +
                    "STOP.STOPNUMBER, ' ' , STOP.CUSTOMER_LINK_ID, CUST.CUSTOMERNUMBER, " +
                    "CUST.NAME, CUST.GARMENTRENTSPECIFICATION, " +
                    "CUST.TAXABLE, CUST.CURRENCY_ID, " +
                    "CUST.PAYMENTMETHOD, CUST.INVOICECOPIES, " +
                    "CUST.MINIMUMINVOICEAMOUNT, CUST.INVOICEADDRESS_ID, " +
                    "CUST.DEBTOR_ID, DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, " +
                    "DEBTOR.INVOICEADDRESS_ID, " +
                    "CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS, " +
                    "ROUTESTOP.STOPTYPE, " +
                    "CUST.CHARGERESIDUALVALUE, CUST.GARMENTINSURANCE, " +
                    "CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE, " +
                    "CUST.LEGALNAME, DEBTOR.LEGALNAME, " +
                    "CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS, " +
                    "CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, " +
                    "CUST.DIRECTINVMINIMUMAMOUNT, CUST.SPLITINVOICES, " +
                    "PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, " +
                    "CUST.VISITADDRESS_ID, CBI.CREDITSQUEEZEPERC, STOP.STOP_ID, " +
                    "CUST.EXTRANAME1, CUST.EXTRANAME2, DEBTOR.EXTRANAME1, DEBTOR.EXTRANAME2, " +
                    "CUST.CHARGEREPAIRS, CUST.DIRECTINVSALESNOTES, CUST.chargelosscharge, " +
                    "CURRENCY.DECIMALS, CUST.DEFAULTBUSINESSUNIT_ID, CUST.VARIABLESERVICES, " +
                    "CUST.INVOICEFREQUENCY_ID, CUST.DIRECTINVALLSERVICES " +
                    ", DEBTOR.EMAIL, " +

"case "+
"when CUST.DIRECTINVALLSERVICES = 'Y' then " +
"(select max( CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) from CUSTOMERACTIVITIES " +  
"where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
"and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " +
"or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " +
"or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? " +
")) " +
"else " +
"0 " +
"end " +
"INVOICEBUSINESSUNIT,\n" +

"       case " +
"         when CUST.DIRECTINVALLSERVICES = 'Y' then " +
"          (select count ( distinct CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) " +
"             from CUSTOMERACTIVITIES " +
"            where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
"              and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or " +
"                  CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
"                  CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ) ) " +
"          else " +
"          0 " +
"       end COUNT_INVOICEBU " +
                    "from STOP " +
                    "left outer join ROUTESTOP on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID, " +
                    "CUSTOMER CUST, " +
                    "CUSTOMER DEBTOR, " +
                    "CURRENCY, " +
                    "CUSTOMERBILLINGINFO CBI, " +
                    "PAYMENTTERMS PT " +
                    "where STOP.ROUTECONTROL_ID = ? " +
                    "and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
                    "and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID " +
                    "and CUST.DEBTOR_ID = CBI.CUSTOMER_ID " +
                    "and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID " +
                    "and CUST.ACTIVE = 'Y' " +
                    "and (CUST.DIRECTINVDELIVERIES = 'Y' " +
                    "or CUST.DIRECTINVCLEANWEIGHTS = 'Y' " +
                    "or CUST.DIRECTINVSOILWEIGHTS = 'Y' " +
                    "or CUST.DIRECTINVSALESNOTES = 'Y' " +
                    "or CUST.DIRECTINVALLSERVICES = 'Y') "+
                    "and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID " +
                    "and exists " +
                    "(select * from CUSTOMERACTIVITIES " +
                    "where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                    "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " +
                    "or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? " +
                    "or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)) " +
                    "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";
                // The direction applies only to CUST.CUSTOMERNUMBER; STOP.STOPNUMBER before it
                // always sorts ascending, so the flag only reorders customers that share a stop
                // number.
                sqlStatement += (sortAsc? "ASC" : "DESC");
                stmt = con.prepareStatement(sqlStatement);
                // Parameters are bound strictly by position: three BU ids for the
                // INVOICEBUSINESSUNIT subselect, three for the COUNT_INVOICEBU subselect, then the
                // route control id, then three for the EXISTS clause. Adding or moving a
                // placeholder in the SQL text means reordering these calls to match.
                int idx = 1;
                //preparing inner select on invoicebusinessunit_id
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                //preparing inner select on count invoicebusinessunit_id
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                
                // The route control id is the seventh placeholder because both select-list
                // subqueries come before the WHERE clause in the statement text.
                stmt.setLong(idx++, routeControl.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                rs = stmt.executeQuery();
                // getFetchSize is only a driver hint and may be zero, so it serves purely as an
                // initial capacity; the list still grows as rows are added.
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setRoute(routeControl.getRoute());
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(4)));
                    routeStop.getCustomer().setNumber(rs.getLong(5));
                    routeStop.getCustomer().setName(rs.getString(6));
                    routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(7));
                    // The Y/N columns read with equals on the fetched string would throw
                    // NullPointerException on a NULL value; only column 54 uses the null-tolerant
                    // "Y".equals form.
                    routeStop.getCustomer().setTaxable(rs.getString(8).equals("Y") ? true : false);
                    routeStop.getCustomer().setCurrency(new Currency(rs.getLong(9)));
                    routeStop.getCustomer().setPaymentMethod(rs.getInt(10));
                    routeStop.getCustomer().setInvoiceCopies(rs.getInt(11));
                    routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(12));
                    long id = rs.getLong(13);
                    // wasNull must be checked straight after getLong, because getLong returns 0
                    // for SQL NULL and the flag refers only to the last column read.
                    routeStop.getCustomer().setInvoiceAddress((rs.wasNull() ? null : new Address(id)));
                    // Each address lookup runs on the same transaction while this result set is
                    // still open, so the driver must allow a second statement on the connection
                    // during iteration.
                    if (routeStop.getCustomer().getInvoiceAddress() != null)
                    {
                        //if there is an invoiceaddress, retrieve that information
                        pdAddress.loadInfo(trans, routeStop.getCustomer().getInvoiceAddress());
                    }
                    // The debtor is itself a CUSTOMER row joined through CUST.DEBTOR_ID; its
                    // billing info and payment terms come from that debtor's CUSTOMERBILLINGINFO,
                    // not from the customer's own.
                    routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(14)));
                    routeStop.getCustomer().getDebtor().setNumber(rs.getLong(15));
                    routeStop.getCustomer().getDebtor().setName(rs.getString(16));
                    //debtor billing info
                    routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
                    id = rs.getLong(17);
                    // Column 17 is read a second time here; the earlier read into id is what sets
                    // wasNull.
                    routeStop.getCustomer().getDebtor().setInvoiceAddress((rs.wasNull() ? null : new Address(rs.getLong(17))));

                    if (routeStop.getCustomer().getDebtor().getInvoiceAddress() != null)
                    {
                        //if there is an invoiceaddress, retrieve that information
                        pdAddress.loadInfo(trans, routeStop.getCustomer().getDebtor().getInvoiceAddress());
                    }
                    routeStop.getCustomer().setLanguage(new Language(rs.getLong(18)));
                    routeStop.getCustomer().setCountry(new Country(rs.getLong(19)));
                    routeStop.getCustomer().getCurrency().setCode(rs.getString(20));
                    routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(21));
                    routeStop.setStopType(rs.getInt(22));
                    routeStop.getCustomer().setChargeResidualValue(rs.getString(23).equals("Y") ? true : false);
                    routeStop.getCustomer().setGarmentInsurance(rs.getInt(24));
                    routeStop.getCustomer().setEmblemSpecification(rs.getInt(25));
                    routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(26));
                    routeStop.getCustomer().setDateActive(rs.getDate(27));
                    routeStop.getCustomer().setLegalName(rs.getString(28));
                    routeStop.getCustomer().getDebtor().setLegalName(rs.getString(29));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(30));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(31));
                    routeStop.getCustomer().setDirectInvDeliveries(rs.getString(32).equals("Y") ? true : false);
                    routeStop.getCustomer().setDirectInvCleanWeights(rs.getString(33).equals("Y") ? true : false);
                    routeStop.getCustomer().setDirectInvSoilWeights(rs.getString(34).equals("Y") ? true : false);
                    routeStop.getCustomer().setDirectInvMinimumAmount(rs.getDouble(35));
                    routeStop.getCustomer().setSplitInvoices(rs.getInt(36));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(37)));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(38));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(39));
                    // The visit address follows the same NULL rule as the invoice addresses: no
                    // Address object is created when the column is NULL, so callers must check for
                    // null.
                    id = rs.getLong(40);
                    if (rs.wasNull()) {
                        routeStop.getCustomer().setVisitAddress(null);
                    } else {
                        routeStop.getCustomer().setVisitAddress(new Address(id));
                        pdAddress.loadInfo(trans, routeStop.getCustomer().getVisitAddress());
                    }
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(41));
                    // Column 42 is STOP.STOP_ID in the select list, stored here as the system user
                    // id.
                    routeStop.setSystemUserID(rs.getLong(42));
                    routeStop.getCustomer().setExtraname1(rs.getString(43));
                    routeStop.getCustomer().setExtraname2(rs.getString(44));
                    routeStop.getCustomer().getDebtor().setExtraname1(rs.getString(45));
                    routeStop.getCustomer().getDebtor().setExtraname2(rs.getString(46));
                    routeStop.getCustomer().setChargeRepairs(rs.getInt(47));
                    routeStop.getCustomer().setDirectInvSalesNotes(rs.getString(48).equals("Y") ? true : false);
                    routeStop.getCustomer().setChargeLossCharge(rs.getString(49).equals("Y") ? true : false);
                    routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(50));
                    routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(51)));
                    routeStop.getCustomer().setVariableServices(rs.getInt(52));
                    routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(53)));
                    routeStop.getCustomer().setDirectInvAllServices("Y".equals(rs.getString(54)));
                    routeStop.getCustomer().getDebtor().setEMail(rs.getString(55));
                    // The activities list is always replaced with a fresh empty list, so callers
                    // never see null; it gets one entry only for customers invoiced on all
                    // services.
                    routeStop.getCustomer().setAllCustomerActivities(new ArrayList<CustomerActivities>());
                    if (routeStop.getCustomer().isDirectInvAllServices()) {
                        CustomerActivities ca = new CustomerActivities();
                        // Column 56 is the highest invoice business unit id among this customer's
                        // activities tied to invoiceBU. Because the count check below rejects more
                        // than one distinct value, max here is that single invoice BU.
                        ca.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(56)));
                        routeStop.getCustomer().getAllCustomerActivities().add(ca);
                    }
                    // A customer on all-services invoicing whose matching activities point to two
                    // or more distinct invoice business units cannot be invoiced as a single unit,
                    // so the whole load stops. For example, activities with invoice BUs 4 and 7
                    // give a count of 2 and abort the load. For other customers the column is 0
                    // and the check never fires.
                    if (rs.getInt(57) > 1) {
                        // Closing the statement here is harmless because the finally block closes
                        // the result set and statement again on this path as well.
                        DbUtils.close(stmt);
                        throw new ServerArchipelException(" " + getResourceBundle().getString("msgCustInvoiceBU1") +
                            " " + routeStop.getCustomer().getNumber() + " " + routeStop.getCustomer().getName() + " " +
                            getResourceBundle().getString("msgCustInvoiceBU2"));
                    }
                    
                    al.add(routeStop);
                }
                return al;
            } catch (SQLException ex) {
                // Whether control comes back here depends on the handler. If it returns instead of
                // throwing, the method falls through and returns null rather than a list.
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the SQLException handler returns normally; a successful query always
        // returns a list, possibly empty.
        return null;
    }


}
