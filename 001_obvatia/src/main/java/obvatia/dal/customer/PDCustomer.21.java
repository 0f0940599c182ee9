package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements
        IPDCustomer {

    private IPDLanguage pdLanguage;

    private IPDAddress pdAddress;

    /**
     * Returns the latest of the earliest cut-off dates of the customers selected
     * for invoicing, or null when none of them has a cut-off date.
     */
    @Override
    public Date getLastCustomerCutOffDate(Transaction trans,
            Cluster cluster,
            InvoiceFrequency invoiceFrequency,
            long minCustomerNo,
            long maxCustomerNo,
            boolean onlyConsolidated,
            boolean excludeCustomersInCluster, ArrayList allowedCustomerRentPeriods, BusinessUnit invoicedBU,
            boolean onlyGenerateCorectionInv, boolean filterOnDefaultOrProcessedBU, boolean onlyPWBCustomers)
            throws ServerArchipelException {
        // The connection belongs to the transaction, so only the result set and statement are
        // closed below.
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Taken once so that all six date binds for the correction-invoice filter use the same
        // instant.
        Date dateActive = new Date(System.currentTimeMillis());

        try {
            // -1 marks "not given". The binds below skip a placeholder when its value is -1, so
            // the generated customer subquery must leave out the same clauses.
            long invoiceFrequencyID = -1;
            if (invoiceFrequency != null){
                invoiceFrequencyID = invoiceFrequency.getID();
            }
            long clusterID = -1;
            if (cluster != null){
                clusterID = cluster.getID();
            }

            // A customer number of 0 is treated as no bound. If only one bound is given, both
            // placeholders are still bound and the other one carries -1.
            if (minCustomerNo == 0){
                minCustomerNo = -1;
            }
            if (maxCustomerNo == 0){
                maxCustomerNo = -1;
            }

            String sqlSelectCustomers = getStatementCustomersToInvoice(
                    invoiceFrequencyID,
                    minCustomerNo,
                    maxCustomerNo,
                    onlyConsolidated,
                    excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv,
                    filterOnDefaultOrProcessedBU, onlyPWBCustomers,
                    true, clusterID, false, false, false);

            // The customer subquery is placed inline, so its placeholders come before the
            // INVOICEBUSINESSUNIT_ID placeholder. Sorting the per-customer minimum cut-off dates
            // descending puts the latest of them in the first row.
            String sqlStatement = "select min(CUSTOMERACTIVITIES.CUTOFFDATE), CUSTOMER_ID \n" 
            	+ "from CUSTOMERACTIVITIES \n"
                + "where CUSTOMER_ID in ( "
            	+ sqlSelectCustomers 
            	+ ") and INVOICEBUSINESSUNIT_ID = ? and CUTOFFDATE is not null \n"
                + "group by CUSTOMER_ID \n"
            	+ "order by min(CUSTOMERACTIVITIES.CUTOFFDATE) desc";

            stmt = con.prepareStatement(sqlStatement);

            // The binding order must match the order of the placeholders in the generated SQL
            // exactly. Adding or moving a clause there means changing this sequence as well.
            int bind = 1;

            // With invoicing per activity, the frequency ID is bound to two extra placeholders,
            // even when it is -1.
            if (hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
            }

            if (clusterID != -1) {
                stmt.setLong(bind, clusterID);
                ++bind;
            }

            if ((minCustomerNo != -1) || (maxCustomerNo != -1)) {
                stmt.setLong(bind, minCustomerNo);
                ++bind;
                stmt.setLong(bind, maxCustomerNo);
                ++bind;
            }

            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity()) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    ++bind;
                }
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
            }

            // This is bound even when the frequency ID is -1.
            if (excludeCustomersInCluster && hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                ++bind;
            }

            if (invoicedBU != null) {
                // This flag makes the subquery compare the business unit twice, so the ID is bound
                // twice.
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                }
                else {
                    stmt.setLong(bind, invoicedBU.getID());
                    ++bind;
                }
            }

            if (onlyGenerateCorectionInv) {
                // The correction-invoice filter takes a flag of 1 followed by six dates, all set
                // to the current instant.
                stmt.setInt(bind++, 1);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
                stmt.setDate(bind++, dateActive);
            }

            // The final placeholder is INVOICEBUSINESSUNIT_ID in the outer query. It is bound to
            // the session's business unit, not to invoicedBU.
            stmt.setLong(bind, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();

            // Only the first row is read. With the descending sort, that row holds the latest
            // earliest date.
            if (rs.next()) {
                return rs.getDate(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            // A failure is handled here and also returns null, so a caller cannot tell it apart
            // from "no cut-off date".
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds one Customer per row from fixed column positions, so the select list and these
     * indexes must change together. Each wasNull() check must directly follow the read it refers
     * to.
     */
    private ArrayList getCustomersToInvoiceFromRS(Transaction trans, ResultSet rs)
            throws SQLException, ServerArchipelException {
        // The fetch size is only a capacity hint; a value of 0 still gives a usable list.
        ArrayList result = new ArrayList(rs.getFetchSize());

        while (rs.next()) {
            Customer cust = new Customer(rs.getLong(1));
            
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            cust.setPaymentMethod(rs.getInt(4));
            cust.setDateActive(rs.getDate(5));
            cust.setDateInactive(rs.getDate(6));
            cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));

            cust.setCurrency(new Currency(rs.getLong(8)));
            cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));

            cust.setDebtor(new Debtor(rs.getLong(10)));

            cust.getDebtor().setNumber(rs.getLong(11));
            cust.getDebtor().setName(rs.getString(12));
            cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
            cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(13));
            cust.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt("printinvoice"));
            long cpi = rs.getLong("paybycustomer_link_id");
            // The pay-by customer is set only when the link column is non-null.
            if (!rs.wasNull()) {
            	cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(cpi));
            }

            long id = rs.getLong(14);
            if (rs.wasNull()) {
            	cust.getDebtor().setInvoiceAddress(null);
            }
            else {
            	cust.getDebtor().setInvoiceAddress(new Address(id));
            }

            id = rs.getLong(15);
            if (rs.wasNull()) {
                cust.setStates(null);
            }
            else {
                cust.setStates(new States(id));
            }

            id = rs.getLong(16);
            if (rs.wasNull()) {
                cust.setCityTaxAuthority(null);
            }
            else {
                cust.setCityTaxAuthority(new CityCounty(id));
            }

            id = rs.getLong(17);
            if (rs.wasNull()) {
                cust.setCountyTaxAuthority(null);
            }
            else {
                cust.setCountyTaxAuthority(new CityCounty(id));
            }

            // language
            Language lang = new Language(rs.getLong(18));
            pdLanguage.load(lang);
            cust.setLanguage(lang);

            cust.setMinimumInvoiceAmount(rs.getDouble(19));

            // Columns 20, 36-39, 56, 60, 73 and 78-79 must not be null here. Columns 22 and 85-87
            // treat null as "not Y".
            cust.setTaxable(rs.getString(20).equals("Y"));
            cust.setChargeRepairs(rs.getInt(21));
            cust.setChargeResidualValue("Y".equals(rs.getString(22)));
            cust.setDaysNoPrepCharge(rs.getShort(23));

            // Debtor Country
            cust.getDebtor().setCountry(new Country(rs.getLong(24)));

            cust.setSplitInvoices(rs.getInt(25));

            // Customer Country
            cust.setCountry(new Country(rs.getLong(26)));

            cust.setGarmentRentSpecification(rs.getInt(27));

            cust.setLegalName(rs.getString(28));
            cust.getDebtor().setLegalName(rs.getString(29));

            id = rs.getLong(30);
            if (rs.wasNull()){
                cust.setInvoiceAddress(null);
            }else{
                cust.setInvoiceAddress(new Address(id));
            }

            // The debtor and customer invoice addresses are loaded only when their IDs were
            // non-null.
            if (cust.getDebtor().getInvoiceAddress() != null){
                pdAddress.loadInfo(trans, cust.getDebtor().getInvoiceAddress());
            }

            if (cust.getInvoiceAddress() != null){
                pdAddress.loadInfo(trans, cust.getInvoiceAddress());
            }

            cust.setExtraname1(rs.getString(31));
            cust.setExtraname2(rs.getString(32));
            cust.getDebtor().setExtraname1(rs.getString(33));
            cust.getDebtor().setExtraname2(rs.getString(34));
            cust.getCurrency().setExchangeRate(rs.getDouble(35));
            cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice(
                    rs.getString(36).equals("Y"));

            cust.setDirectInvDeliveries(rs.getString(37).equals("Y"));
            cust.setDirectInvCleanWeights(rs.getString(38).equals("Y"));
            cust.setDirectInvSoilWeights(rs.getString(39).equals("Y"));
            cust.setDirectInvMinimumAmount(rs.getDouble(40));

            cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(41)));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(42));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(43));

            id = rs.getLong(44);
            if (rs.wasNull()) {
                cust.setVisitAddress(null);
            } else {
                cust.setVisitAddress(new Address(id));
                pdAddress.loadInfo(trans, cust.getVisitAddress());
            }

            // Column 45 only signals that locker settings exist. If it is null, columns 46-48 are
            // ignored.
            id = rs.getLong(45);
            if (!rs.wasNull()) {
                cust.setCustomerLockerManagement(new CustomerLockerManagement());
                cust.getCustomerLockerManagement().setChargeRent(rs.getInt(46));
                cust.getCustomerLockerManagement().setChargeService(rs.getInt(47));
                cust.getCustomerLockerManagement().setFixedNumberBank(rs.getInt(48));
            }

            cust.setGarmentRentSpecification(rs.getInt(49));
            cust.setRentPeriod(rs.getInt(50));
            // getLong(51) is the last read before wasNull(). A null column therefore discards the
            // layout that was just created.
            cust.setCodeLabelLayout(new LabelLayout(rs.getLong(51)));
            if(rs.wasNull()) {
                cust.setCodeLabelLayout(null);
            }else {
                cust.getCodeLabelLayout().setCode(rs.getString(53));
            }

            // Same pattern for the name label layout, whose code comes from column 54.
            cust.setNameLabelLayout(new LabelLayout(rs.getLong(52)));
            if(rs.wasNull()) {
                cust.setNameLabelLayout(null);
            }else {
                cust.getNameLabelLayout().setCode(rs.getString(54));
            }

            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(55));
            cust.setWeeklyMinInvAmount(rs.getString(56).equals("Y"));

            cust.getCurrency().setCode(rs.getString(57));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(58));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(59));

            cust.setChargeLossCharge(rs.getString(60).equals("Y"));
            cust.setGarmentInsurance(rs.getInt(61));
            cust.setInsurancePriceType(rs.getInt(62));
            cust.setChargeRepairCog(rs.getInt(63));
            cust.setEmblemSpecification(rs.getInt(64));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(65)));
            cust.getCurrency().setDecimals(rs.getInt(66));

            // Built only when the pay-by link was non-null; its type is taken from column 69.
            if (cust.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().setCustomerBillingInfo(
                        new CustomerBillingInfo(cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID()));
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo()
                        .setPayByCustomerType(rs.getInt(69));
            }

            // Only the presence of column 70 matters; the settings object is created empty.
            id = rs.getLong(70);
            if (!rs.wasNull()) {
                cust.setCustomerResidentialSettings(new CustomerResidentialSettings());
            }

            cust.setContractUsage(rs.getInt(71));

            // The debtor cluster is always created. A null column gives ID 0, because getLong
            // returns 0 for SQL NULL.
            cust.getDebtor().setInvoiceCluster(new Cluster(rs.getLong(72)));
            cust.setSplitInvoicesPerActivity(rs.getString(73).equals("Y"));
            cust.setMinInvoiceAmountToBeReached(rs.getDouble(74));
            // Unlike the debtor cluster, the customer's invoice cluster is set only when the
            // column is non-null.
            long clustId = rs.getLong(75);
            if(!rs.wasNull()) {
                cust.setInvoiceCluster(new Cluster(clustId));
            }
            cust.getDebtor().getCountry().setCode(rs.getString(76));
            cust.setVariableServices(rs.getInt(77));
            cust.setChargeServiceCosts(rs.getString(78).equals("Y"));
            cust.setMinInvoicePerSplitGroup(rs.getString(79).equals("Y"));
            cust.getDebtor().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(80));
            cust.setChargeLossForPoolItems(rs.getInt(81));
            cust.getDebtor().setEMail(rs.getString(82));
            cust.setSendInvoiceTo(rs.getInt(83));
            cust.setEMail(rs.getString(84));
            cust.setDepreciationLossCharge("Y".equals(rs.getString(85)));
            cust.setReceiveFromLaundryScan("Y".equals(rs.getString(86)));
            cust.setSendToLaundryScan("Y".equals(rs.getString(87)));
            cust.setRepairSpecifOnInvoice(rs.getInt(88));
            cust.setContractCoefficient(rs.getDouble(89));
            
            result.add(cust);
        }

        return result;
    }

}
