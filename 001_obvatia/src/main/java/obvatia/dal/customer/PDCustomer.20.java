package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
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
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /**
     * Builds the customer selection SQL from the flags. Each flag adds a condition, with or
     * without placeholders, in a fixed order that callers must bind in the same sequence.
     */
    public String getStatementCustomersToInvoice(
            long invoiceFrequencyID, 	long minCustomerNo, long maxCustomerNo,
            boolean onlyConsolidated, 	boolean excludeCustomersInCluster,
            ArrayList allowedCustomerRentPeriods,
            BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv,
            boolean filterOnDefaultOrProcessedBU,
            boolean onlyPWBCustomers,
            boolean onlyFirstColumn,
            long clusterID,
            boolean corectionsOnly,
            boolean fromConsolidatedInvoice,
            boolean finalizeRevenueInvoices ) throws ServerArchipelException {	
        String strSqlStatement = "select CUST.CUSTOMER_ID "
            + ((onlyFirstColumn) ? "" : ", CUST.CUSTOMERNUMBER, CUST.NAME, CUST.PAYMENTMETHOD, CUST.DATEACTIVE, CUST.DATEINACTIVE, CUST.INVOICEFREQUENCY_ID, CUST.CURRENCY_ID, CURRENCY.INVOICEAMOUNTDECIMALS, "
                    + "CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER, DEBT.NAME, CBI.CREDITSQUEEZEPERC, DEBT.INVOICEADDRESS_ID, CUST.STATES_ID, "
                    + "CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, CUST.LANGUAGE_ID, CUST.MINIMUMINVOICEAMOUNT, CUST.TAXABLE, CUST.CHARGEREPAIRS, "
                    + "CUST.CHARGERESIDUALVALUE, CUST.DAYSNOPREPCHARGE, DEBT.COUNTRY_ID, CUST.SPLITINVOICES, CUST.COUNTRY_ID, CUST.GARMENTRENTSPECIFICATION, "
                    + "CUST.LEGALNAME, DEBT.LEGALNAME, CUST.INVOICEADDRESS_ID, CUST.EXTRANAME1, CUST.EXTRANAME2, DEBT.EXTRANAME1, DEBT.EXTRANAME2, "
                    + "CURRENCY.EXCHANGERATE, CBI.CONSOLIDATEDINVOICE, CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, CUST.DIRECTINVMINIMUMAMOUNT, "
                    + "PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, "
                    + "CUST.VISITADDRESS_ID, CLM.CUSTOMER_ID, CLM.CHARGERENT, CLM.CHARGESERVICE, CLM.FIXEDNUMBERBANK, CUST.GARMENTRENTSPECIFICATION, CUST.RENTPERIOD, "
                    + "CUST.CODELABELLAYOUT_ID, CUST.NAMELABELLAYOUT_ID, LLCODE.CODE, LLNAME.CODE, PT.PAYMENTDISCOUNT, CUST.WEEKLYMININVAMOUNT, CURRENCY.CODE,  "
                    + " CBI.financechargeputon, CBI.financechargedays, CUST.chargelosscharge, CUST.garmentinsurance, CUST.INSURANCEPRICETYPE, "
                    + "CUST.chargerepaircog, CUST.emblemspecification, CUST.DEFAULTBUSINESSUNIT_ID, CURRENCY.DECIMALS "
                    + " , CBI.printinvoice,"
                    + "CBI.paybycustomer_link_id "
                    + " , (SELECT pCBI.PAYBYCUSTOMER FROM CUSTOMERBILLINGINFO pCBI WHERE pCBI.CUSTOMER_ID = CBI.paybycustomer_link_id) ")
            + " , CR.CUSTOMER_ID "
            + ", CUST.CONTRACTUSAGE "
            + " , clust.CLUSTER_ID, \n"
            + "CUST.SPLITINVOICESPERACTIVITY, cust.mininvamounttobereached, CC.CLUSTER_ID "
            + ", (select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID), "
            + "CUST.VARIABLESERVICES, CUST.CHARGESERVICECOSTS, CUST.MININVOICEPERSPLITGROUP "
            + ", CBI.sendinvoiceby, CUST.chargelossforpoolitems,  DEBT.EMAIL, CUST.sendinvoiceto, CUST.EMAIL,"
            + "CUST.DEPRECIATIONLOSSCHARGE, CUST.RECEIVEFROMLAUNDRYSCAN, "
            + "CUST.SENDTOLAUNDRYSCAN, CUST.REPAIRSPECIFICATIONONINVOICE, CUST.CONTRACTCOEFFICIENT ";
        // Only a positive invoiceFrequencyID limits the CC and clust derived tables to clusters
        // with that frequency. Otherwise they hold every cluster membership and add no
        // placeholder.
        strSqlStatement +=
            "from CUSTOMER CUST "
            + "left outer join CUSTOMERLOCKERMANAGEMENT CLM "
            + "on CUST.CUSTOMER_ID = CLM.CUSTOMER_ID "
            + " left outer join (select CC.CUSTOMER_ID,CC.CLUSTER_ID from CUSTOMERSPERCLUSTER CC "
            + (invoiceFrequencyID > 0
            ? ", \tCUSTOMERCLUSTER C                                  \t\t\t\twhere C.INVOICEFREQUENCY_ID = ? and                                       \tCC.CLUSTER_ID  = C.CLUSTER_ID ) " : ")")
            + " CC "
            + "\t\t\t\t\t\ton CC.CUSTOMER_ID = CUST.CUSTOMER_ID "
            + " left outer join LABELLAYOUT LLCODE "
            + "ON LLCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID "
            + " left outer join LABELLAYOUT LLNAME ON LLNAME.LABELLAYOUT_ID = CUST.NAMELABELLAYOUT_ID "
            + " left outer join CUSTOMERRESIDENTIALSETTINGS CR ON CR.CUSTOMER_ID = CUST.CUSTOMER_ID, "
            + " CUSTOMER DEBT "
            + "left outer join (select CC2.CUSTOMER_ID,CC2.CLUSTER_ID from CUSTOMERSPERCLUSTER CC2  "
            + (invoiceFrequencyID > 0
            ? ", CUSTOMERCLUSTER C2 \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere C2.INVOICEFREQUENCY_ID = ? and\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t    CC2.CLUSTER_ID  = C2.CLUSTER_ID ) " : ")")
            + " clust "
            + "\t\t\t\t\t\t\t on DEBT.CUSTOMER_ID = clust.CUSTOMER_ID "
            + ", CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT "
            + "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and "
            + ((clusterID > 0)
            ? " CC.CLUSTER_ID = ? and "
            : "")

            + "CUST.DEBTOR_ID = CBI.CUSTOMER_ID and "
            + "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and "
            + "CUST.ACTIVE = 'Y' and "
            + "CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID ";

        if (minCustomerNo > 0 || maxCustomerNo > 0) { //Ako se trazi za range of customers, minCustomerNo i maxCustomerNo nece biti -1
            if (finalizeRevenueInvoices) {
                // When finalizing, the range is matched on customer numbers of any customer and
                // mapped to their debtors. An out-of-range debtor is still returned if one of its
                // customers falls inside.
                strSqlStatement += "and CUST.CUSTOMER_ID in (select distinct CT.DEBTOR_ID from CUSTOMER CT where CT.CUSTOMERNUMBER >= ? and CT.CUSTOMERNUMBER <= ?)";
            } else {
                strSqlStatement += "and CUST.CUSTOMERNUMBER >= ? and CUST.CUSTOMERNUMBER <= ? ";
            }
        }

        // Any value except -1 adds this filter, including 0, which gets no cluster placeholders at
        // line 61 but is still bound here as a frequency.
        if (invoiceFrequencyID != -1) {
            // Split-per-activity customers match through any activity with the frequency. When
            // coming from a consolidated invoice, only the customer's own frequency counts.
            if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                strSqlStatement = strSqlStatement
                    + "  and ((CUST.SPLITINVOICESPERACTIVITY = 'N' and \n"
                    + "         \t\t\t\t\t\t\t\t\t\t\t\t\t\t CUST.INVOICEFREQUENCY_ID = ? ) \n"
                    + "         \t\t\t\t\t\t\t\t\t\t\t\t\t\t or \n"
                    + "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(CUST.SPLITINVOICESPERACTIVITY = 'Y' and \n"
                    + "        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t exists (select 1\n"
                    + "                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t from  CUSTOMERACTIVITIES CA \n"
                    + "                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t where CA.INVOICEFREQUENCY_ID = ? and \n"
                    + "                       \t\t\t\t\t\t\t\t\t\t\t\t\t\t CA.CUSTOMER_ID = CUST.CUSTOMER_ID)))";
            } else {
                strSqlStatement += "and CUST.INVOICEFREQUENCY_ID = ? ";
            }
        }

        // When finalizing revenue invoices over a customer range, line 93 already restricts CUST
        // to debtor ids, so the consolidated-debtor condition is left out.
        if (onlyConsolidated && !(finalizeRevenueInvoices && (minCustomerNo >= 1 || maxCustomerNo >= 1))) {
            strSqlStatement += "and CUST.CUSTOMER_ID = DEBT.CUSTOMER_ID and "
                + "CBI.CONSOLIDATEDINVOICE = 'Y' ";
        }

        if (excludeCustomersInCluster) {
            if (hasInvoicePerActivity()) {
                strSqlStatement =
                    strSqlStatement + " and not exists ( select 1 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC1, CUSTOMERCLUSTER C1 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC1.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t      CC1.CLUSTER_ID  = C1.CLUSTER_ID and \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  C1.INVOICEFREQUENCY_ID = ? )";
            } else {
                strSqlStatement =
                    strSqlStatement + " and not exists ( select 1 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC3 \n"
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC3.CUSTOMER_ID = CUST.CUSTOMER_ID) \n";
            }
        }

        // Rent periods are written into the SQL as integer literals, not bound. For example, [1,
        // 4] gives " and CUST.RENTPERIOD IN (1, 4 ) ". Each element must be an Integer or the cast
        // throws ClassCastException. An empty or null list adds no filter.
        if (allowedCustomerRentPeriods != null && allowedCustomerRentPeriods.size() >= 1) {
            Iterator itRentPeriods;
            StringBuilder sbSqlStatement;

            itRentPeriods = allowedCustomerRentPeriods.iterator();

            strSqlStatement += " and CUST.RENTPERIOD IN (";

            sbSqlStatement = new StringBuilder();

            ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{strSqlStatement});

            // Puts a separator before every element except the first.
            boolean flega = true;
            while (itRentPeriods.hasNext()) {
                if (!flega) {
                    ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{", "});
                }
                flega = false;

                ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{((Integer) itRentPeriods.next()).intValue() + ""});

            }

            ABSUtil.concatenateStringsToStringBuilder(sbSqlStatement, new String[]{" ) "});

            strSqlStatement = sbSqlStatement.toString();
        }

        if (invoicedBU != null) {
            if (filterOnDefaultOrProcessedBU) {
                // Matches debtors of any customer whose default business unit or an activity's
                // invoice business unit is the given one.
                if (finalizeRevenueInvoices && fromConsolidatedInvoice) {

                    strSqlStatement = strSqlStatement+"and CUST.CUSTOMER_ID in"+
                            " (select distinct CT.DEBTOR_ID"+
                            " from CUSTOMER CT where ((CT.DEFAULTBUSINESSUNIT_ID = ?) or exists"+
                            "  (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA"+
                            "   where CA.CUSTOMER_ID = CT.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?)))";

                } else {
                    strSqlStatement += "and ((CUST.DEFAULTBUSINESSUNIT_ID = ?) or (CUST.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA ";
                    strSqlStatement += "where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and ";
                    strSqlStatement += "CA.INVOICEBUSINESSUNIT_ID = ?)) ";
                }
            } else {
                // When finalizing or coming from a consolidated invoice without the default-BU
                // option, no BU condition is added. The bind at line 285 mirrors this.
                if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    strSqlStatement += "and exists (select 1 from CUSTOMERACTIVITIES CA ";
                    strSqlStatement += "where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and ";
                    strSqlStatement += "CA.INVOICEBUSINESSUNIT_ID = ?) ";
                }
            }
        }

        // Seven placeholders: billing method, then six dates, bound at line 291 as billing method
        // 1 and the current date.
        if (onlyGenerateCorectionInv) {
            strSqlStatement += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC \n"
                + "                      where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                + "                            PLPC.CHANGESPERWEEK = 'N' AND PLPC.BILLINGMETHOD = ? AND \n"
                + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or (PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or (PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }
        if (onlyPWBCustomers) {
            strSqlStatement += "and exists (select 1 from customerresidentialsettings crs "
                + "where crs.customer_id = CUST.customer_id)";
        }
        // Same seven placeholders as line 188, bound at line 298 with billing method 3.
        if (corectionsOnly) {
            strSqlStatement += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC "
                + "                      where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and "
                + "                            PLPC.INVOICEFREQRELATEDRENTPRICE = 'Y' AND PLPC.INVENTORYBILLINGTYPE = 0 AND "
                + "                            PLPC.BILLINGMETHOD = ? AND "
                + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or (PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or (PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }

        return strSqlStatement;
    }

    @Override
    public ArrayList getCustomersToInvoice(
            Transaction trans, long invoiceFrequencyID,
            long minCustomerNo, long maxCustomerNo,
            boolean onlyConsolidated, boolean excludeCustomersInCluster,
            ArrayList allowedCustomerRentPeriods,
            BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv,
            boolean filterOnDefaultOrProcessedBU,
            boolean onlyPWBCustomers,
            boolean corectionsOnly,
            boolean fromConsolidatedInvoice,
            boolean finalizeRevenueInvoices) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Taken once, so all six date comparisons of a correction filter use the same instant.
        java.sql.Date dateActive = new java.sql.Date(System.currentTimeMillis());

        try {
            String strSqlStatement = getStatementCustomersToInvoice(
                    invoiceFrequencyID, minCustomerNo, maxCustomerNo,
                    onlyConsolidated, excludeCustomersInCluster,
                    allowedCustomerRentPeriods, invoicedBU,
                    onlyGenerateCorectionInv,
                    filterOnDefaultOrProcessedBU,
                    onlyPWBCustomers,
                    false,
                    -1,
                    corectionsOnly,
                    fromConsolidatedInvoice,
                    finalizeRevenueInvoices);
            strSqlStatement += "order by CUST.CUSTOMERNUMBER ";

            // Each setXxx call below must follow the order in which the placeholders appear in the
            // built SQL: the two cluster subqueries, the customer number range, the invoice
            // frequency filter, the cluster exclusion, the business unit filter and then the
            // correction filters. A new condition in getStatementCustomersToInvoice needs its bind
            // added here at the same position.
            int bind = 1; //trenutna pozicija za setLong
            stmt = con.prepareStatement(strSqlStatement);

            // The first of two identical binds: the derived tables CC (joined to CUST) and clust
            // (joined to DEBT) each get a frequency placeholder when invoiceFrequencyID > 0.
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            if (minCustomerNo > 0 || maxCustomerNo > 0) { //Ako se trazi za range of customers, minCustomerNo i maxCustomerNo nece biti -1
                stmt.setLong(bind, minCustomerNo);
                bind++;
                stmt.setLong(bind, maxCustomerNo);
                bind++;
            }

            // The per-activity variant has two placeholders, one for the split 'N' branch and one
            // for the CUSTOMERACTIVITIES branch, so it binds the frequency twice. The other
            // variant binds it once.
            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    bind++;
                }
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            // Only the per-activity exclusion carries a frequency placeholder. The plain variant
            // excludes customers in any cluster and binds nothing.
            if (excludeCustomersInCluster && hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            if (invoicedBU != null) {
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                } else if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                }
            }

            if (onlyGenerateCorectionInv) {
                // Billing method 1 matches the onlyGenerateCorectionInv filter. The six dates that
                // follow fill its date comparisons in order.
                stmt.setInt(bind++, 1);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            if (corectionsOnly) {
                // Billing method 3 matches the corectionsOnly filter.
                stmt.setInt(bind++, 3);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            rs = stmt.executeQuery();

            return getCustomersToInvoiceFromRS(trans, rs);
        } catch (SQLException | ServerArchipelException e) {
            // Errors go to the handler and the method returns null, so callers must handle a null
            // list.
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the result set and statement are closed. The connection belongs to the
            // transaction.
            DbUtils.close(rs, stmt);
        }
    }

}
