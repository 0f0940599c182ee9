package obvatia.dal.customer;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.pwb.Client;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for customers. Every method runs on the connection of the passed transaction and
 * closes only its own statement and result set.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private IPDMarketSegment pdMarketSegment;
    private IPDSalesArea pdSalesArea;
    private IPDCountry pdCountry;
    private IPDAddress pdAddress;
    private IPDServiceTeam pdServiceTeam;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDCustomerRanking pdCustomerRanking;
    private IPDBankInstitution pdBankInstitution;
    private IPDDeliveryTerm pdDeliveryTerm;

    /**
     * Builds one invoice header per unlinked excess-amount invoice line (customerinvoiceline_id is
     * null) for the given customers. Rows come sorted by customer number, delivered-to customer
     * number, client number, line subtype and tax group code.
     */
    @Override
    public ArrayList getCustomersForClientExcessAmountInvoice(Transaction trans, ArrayList customers) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // The status id is looked up on every call with the session locale. Only headers in
            // that status are returned.
            long finalisedStatusID = AppServer.getInstance().getStatusID("IN", "2", this.getSession().getLocale());
            String sqlStatement =
                    "select ih.invoiceheader_id,\n" +
                    "       c.customer_id, c.customernumber, c.name, c.legalname, c.invoicefrequency_id, c.taxable, ih.deltocustomer_link_id,ih.deltocustomernumber, ih.deltocustomername, \n" +
                    "       c.invoiceaddress_id, c.visitaddress_id, c.paymentmethod,\n" +
                    "       c.currency_id,  c.country_id, c.contractusage, c.states_id, c.citytaxauthority_id, c.countytaxauthority_id,\n" +
                    "       cbi.paymentterms_id, cbi.creditsqueezeperc, pt.paymentdiscount,\n" +
                    "       ih.deltostreet, ih.deltostreet2, ih.deltozipcode, ih.deltocity, ih.deltostate, ih.deltocounty,\n" +
                    "       il.amount,\n" +
                    "       ihc.client_link_id,\n" +
                    "       ihc.clientnumber,\n" +
                    "       ihc.name,\n" +
                    "       ilt.subtype, ilea.invoiceline_id, il.taxgroupcode, ih.startdate, ih.enddate \n" +
                    "from invoicelineexcessamount ilea,\n" +
                    "       invoiceheader           ih,\n" +
                    "       invoiceline             il,\n" +
                    "       invoiceheaderclient     ihc, customer c, invoicelinesubtype ilt, customerbillinginfo cbi, paymentterms pt\n" +
                    " where ilea.invoiceline_id = il.invoiceline_id\n" +
                    "   and ih.invoiceheader_id = il.invoiceheader_id\n" +
                    "   and ihc.invoiceheader_id = ih.invoiceheader_id\n" +
                    "   and ilea.customerinvoiceline_id is null \n";
            // The customer ids are bound by position before the status, in list order. The
            // condition text must expose exactly customers.size() placeholders ahead of the status
            // placeholder, or every later bind shifts.
            sqlStatement += "   and (" + ABSUtil.prepareConditionsForSqlInSplitted("ilea.invoicecustomer_link_id", customers.size()) + ")";
            sqlStatement += "   and  c.customer_id = ilea.invoicecustomer_link_id\n";
            sqlStatement += "   and il.invoicelinetype_id = ilt.invoicelinesubtype_id\n";
            sqlStatement += "   and ih.billtocustomer_link_id = cbi.customer_id\n";
            sqlStatement += "   and pt.paymentterms_id = cbi.paymentterms_id\n";
            sqlStatement +=
                    "   and ih.status_id = ? \n" +
                            " order by c.customernumber, ih.deltocustomernumber, ihc.clientnumber, ilt.subtype, il.taxgroupcode";
            stmt = con.prepareStatement(sqlStatement);
            int i = 0;
            int index = 1;
            // After this loop index holds the last customer position, so the status parameter goes
            // at the next one. For example, with three customers the ids bind to positions 1 to 3
            // and the status binds to position 4.
            for (i = 0; i < customers.size(); i++) {
                stmt.setLong(i + 1, ((Customer) customers.get(i)).getID());
                index = i + 1;
            }
            index++;
            stmt.setLong(index++, finalisedStatusID);
            rs = stmt.executeQuery();
            // getFetchSize is only an initial capacity here; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Each row is read strictly in select-list order. Adding, removing or reordering a
                // column in the SQL means changing this sequence at the same spot.
                index = 1;
                InvoiceHeader ih = new InvoiceHeader(rs.getLong(index++));
                Debtor billToCust = new Debtor(rs.getLong(index++));
                billToCust.setNumber(rs.getLong(index++));
                billToCust.setName(rs.getString(index++));
                billToCust.setLegalName(rs.getString(index++));
                billToCust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                billToCust.setTaxable("Y".equals(rs.getString(index++)));
                Customer delToCust = new Customer(rs.getLong(index++));
                delToCust.setNumber(rs.getLong(index++));
                delToCust.setName(rs.getString(index++));
                // The two reads above still matter because they advance the column index. The
                // object itself is replaced by a freshly loaded customer.
                delToCust = this.getCustomerMinimalInfo(trans, delToCust.getID());
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setInvoiceAddress(null);
                } else {
                    billToCust.setInvoiceAddress(new Address(id));
                    // Only the invoice address is loaded in full; the visit address below carries
                    // just its id.
                    pdAddress.loadInfo(trans, billToCust.getInvoiceAddress());
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setVisitAddress(null);
                } else {
                    billToCust.setVisitAddress(new Address(id));
                }
                billToCust.setPaymentMethod(rs.getInt((index++)));
                billToCust.setCurrency(new Currency(rs.getLong(index++)));
                billToCust.setCountry(new Country(rs.getLong(index++)));
                billToCust.setContractUsage(rs.getInt(index++));
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setStates(null);
                } else {
                    billToCust.setStates(new States(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setCityTaxAuthority(null);
                } else {
                    billToCust.setCityTaxAuthority(new CityCounty(id));
                }
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    billToCust.setCountyTaxAuthority(null);
                } else {
                    billToCust.setCountyTaxAuthority(new CityCounty(id));
                }
                delToCust.setDebtor(billToCust);
                // The billing info is keyed by the debtor's id, not the delivered-to customer's.
                delToCust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(delToCust.getDebtor().getID()));
                delToCust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                delToCust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(index++));
                delToCust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(index++));
                // The delivered-to customer shares the same invoice address object as the bill-to
                // debtor.
                delToCust.setInvoiceAddress(billToCust.getInvoiceAddress());
                // The delivery address has no id. It is assembled only from the delivery fields
                // stored on the invoice header.
                Address deliveryAddress = new Address();
                deliveryAddress.setStreet(rs.getString(index++));
                deliveryAddress.setStreet2(rs.getString(index++));
                deliveryAddress.setZipCode(rs.getString(index++));
                deliveryAddress.setCity(rs.getString(index++));
                deliveryAddress.setState(rs.getString(index++));
                deliveryAddress.setCounty(rs.getString(index++));
                delToCust.setVisitAddress(deliveryAddress);
                ih.setCustomer(delToCust);
                // Each row is one excess-amount invoice line, so this "sum" holds that single
                // line's amount.
                ih.setSumInvoiceLineAmounts(rs.getDouble(index++));
                ih.setInvoiceHeaderClient(new InvoiceHeaderClient(ih.getID()));
                ih.getInvoiceHeaderClient().setClient(new Client(rs.getLong(index++)));
                ih.getInvoiceHeaderClient().getClient().setClientNumber(rs.getLong(index++));
                ih.getInvoiceHeaderClient().getClient().setName(rs.getString(index++));
                // these header fields carry the line subtype, the invoice line id and the tax group code
                ih.setEDIMethod(rs.getInt(index++));
                ih.setSystemUserID(rs.getLong(index++));
                ih.setAccountingString(rs.getString(index++));
                ih.setDebtor(delToCust.getDebtor());
                // The customer's states is reset to a new States before the capped-invoice info is
                // loaded for it.
                ih.getCustomer().setStates(new States());
                ih.setStartDate(rs.getDate(index++));
                ih.setEndDate(rs.getDate(index++));
                loadCustomerInfoForCappedInvoice(trans, ih.getCustomer());
                al.add(ih);
            }

        } catch (IllegalArgumentException | SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * Returns the debtor recorded on the given customer, with id, number and name. Returns null
     * when the customer is missing or has no debtor, since the self-join then finds no row.
     */
    @Override
    public Customer getDebtorForCustomer(Transaction trans, long custID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        Customer customer = null;
        try {
            String sqlStatement = "select b.customer_id, b.customernumber, b.name from customer a,customer b where a.customer_id = ? and a.debtor_id = b.customer_id";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customer = new Customer(rs.getLong(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setName(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
    }

    /**
     * Returns the customer's default business unit, or null when none is set or the customer is
     * missing.
     */
    @Override
    public BusinessUnit getCustomerDefalutBU(Transaction trans, long custID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int idx = 1;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n" +
                    "                                  from customer c, businessunit bu\n" +
                    "                                  where c.defaultbusinessunit_id = bu.businessunit_id\n" +
                    "                                  and c.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(idx++));
                bu.setCode(rs.getString(idx++));
                bu.setDescription(rs.getString(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    /**
     * Loads the customer with its related lookups. A missing customer throws
     * ExhaustedResultSetException inside the try, so the handler decides what the caller sees;
     * null is returned if it does not rethrow.
     */
    @Override
    public Customer getCustomerMinimalInfoForWO(Transaction trans, long id) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT C.CUSTOMERNUMBER,\n" +
                    "       C.NAME,\n" +
                    "       C.PAYMENTTYPE,\n" +
                    "       C.SEARCHNAME,\n" +
                    "       C.LEGALNAME,\n" +
                    "       C.GARMENTINSURANCE,\n" +
                    "       C.EDIMETHOD,\n" +
                    "       C.OWNEDCONTAINER,\n" +
                    "       C.INSCANBASEDFORECAST,\n" +
                    "       C.MASTERACCOUNT_ID,\n" +
                    "       C.DEFAULTBUSINESSUNIT_ID,\n" +
                    "       P.PLANTDEPARTMENT_ID,\n" +
                    "       P.CODE,\n" +
                    "       P.DESCRIPTION,\n" +
                    "       C.USEWEARERGARMENTSBUDGET,\n" +
                    "       C.ORDERINGSTOCKROOM_ID,\n" +
                    "       C.DEBTOR_ID,\n" +
                    "       C.COMMONCUSTOMER_ID,\n" +
                    "       C.OTHERCUSTOMER_ID,\n" +
                    "       C.CUSTOMERRELATED,\n" +
                    "       C.ACTIVE,\n" +
                    "       C.DATEACTIVE,\n" +
                    "       C.DATEINACTIVE,\n" +
                    "       C.SERVICETEAM_ID,\n" +
                    "       C.CUSTOMERRANKING_ID, \n" +
                    "       C.CURRENCY_ID,\n" +
                    "       CC.DECIMALS,\n" +
                    "       CC.CODE,\n" +
                    "       C.INOUTSCANCONFIRMDEPTCHANGE,\n" +
                    "       C.INVOICEFREQUENCY_ID,\n" +
                    "       C.EMAIL, C.VISITADDRESS_ID, C.COUNTRY_ID, C.MARKETSEGMENT_ID, C.SALESAREA_ID, C.REMARK, C.DELIVERYTERM_ID, C.CUSTOMERTYPE, \n" +
                    "       CBI.CUSTOMER_ID, CBI.BANKINSTITUTION_ID, CBI.LAUNDRYBANKINSTITUTION_ID,\n" +
                    "       C.DEFAULTINVOICEBUSINESSUNIT_ID, C.DIRECTINVSALESNOTES\n" +
                    "  FROM CUSTOMER C\n" +
                    "  LEFT OUTER JOIN PLANTDEPARTMENT P\n" +
                    "    ON C.PLANTDEPARTMENT_ID = P.PLANTDEPARTMENT_ID\n" +
                    "  JOIN CURRENCY CC\n" +
                    "    ON CC.CURRENCY_ID = C.CURRENCY_ID\n" +
                    "LEFT OUTER JOIN CUSTOMERBILLINGINFO CBI ON C.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
                    " WHERE C.CUSTOMER_ID = ?\n";
            // Currency uses an inner join, so a customer without a currency yields no row and ends
            // in the not-found branch. Plant department and billing info are optional.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // idx is bound here without being advanced, so the column reads below start at
            // position 1 as well.
            stmt.setLong(idx, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                Customer cust = new Customer(id);
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setPaymentType(rs.getInt(idx++));
                cust.setSearchName(rs.getString(idx++));
                cust.setLegalName(rs.getString(idx++));
                cust.setGarmentInsurance(rs.getInt(idx++));
                cust.setEdiMethod(rs.getInt(idx++));
                cust.setOwnedContainer(rs.getInt(idx++));
                cust.setInscanBasedForecast(rs.getString(idx++).equals("Y"));
                cust.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                // With no plant department, the two columns holding its code and description are
                // skipped with idx++ so that every later read stays aligned with the select list.
                long id101 = rs.getLong(idx++);
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                    idx++;
                    idx++;
                } else {
                    cust.setPlantDepartment(new PlantDepartment(id101));
                    cust.getPlantDepartment().setCode(rs.getString(idx++));
                    cust.getPlantDepartment().setDescription(rs.getString(idx++));
                }
                cust.setWearerGarmentsBudget(rs.getString(idx++).equals("Y"));
                long idStockroom = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }
                long idDebtor = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setDebtor(new Debtor(idDebtor));
                }
                long idCommonCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }

                long idOtherCust = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }
                cust.setCustomerRelated(rs.getInt(idx++));
                // The active flag is compared case-insensitively, unlike the "Y" checks on other
                // flags.
                cust.setActive(rs.getString(idx++).equalsIgnoreCase("Y"));
                cust.setDateActive(rs.getDate(idx++));
                cust.setDateInactive(rs.getDate(idx++));
                // From here on the id parameter is reused for the nullable foreign keys. The
                // customer object already holds the real customer id.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam(id));
                    this.pdServiceTeam.load(trans, cust.getServiceTeam());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerRanking(new CustomerRanking(id));
                    pdCustomerRanking.loadInfo(trans, cust.getCustomerRanking());
                }
                cust.setCurrency(new Currency(rs.getLong(idx++)));
                cust.getCurrency().setDecimals(rs.getInt(idx++));
                cust.getCurrency().setCode(rs.getString(idx++));
                cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(idx++)));
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                cust.setEMail(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setVisitAddress(new Address(id));
                    pdAddress.loadInfo(trans, cust.getVisitAddress());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCountry(new Country(id));
                    pdCountry.loadInfo(trans, cust.getCountry());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setMarketSegment(new MarketSegment(id));
                    pdMarketSegment.loadInfo(trans, cust.getMarketSegment());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setSalesArea(new SalesArea(id));
                    pdSalesArea.loadInfo(trans, cust.getSalesArea());
                }
                cust.setRemark(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setDeliveryTerm(new DeliveryTerm(id));
                    pdDeliveryTerm.loadInfo(trans, cust.getDeliveryTerm());
                }
                cust.setCustomerType(rs.getInt(idx++));
                // CBI.CUSTOMER_ID is null when the customer has no billing info row, because of
                // the left outer join. In that case no billing info is set.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    cust.setCustomerBillingInfo(new CustomerBillingInfo(id));
                    pdCustomerBillingInfo.load(trans, cust.getCustomerBillingInfo());
                }
                // The bank ids are applied only when billing info was loaded above. Otherwise they
                // are read and dropped to keep the columns aligned.
                id = rs.getLong(idx++);
                if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                    cust.getCustomerBillingInfo().setBankInstitution(new BankInstitution(id));
                    pdBankInstitution.load(trans, cust.getCustomerBillingInfo().getBankInstitution());
                }
                id = rs.getLong(idx++);
                if (!rs.wasNull() && cust.getCustomerBillingInfo() != null) {
                    cust.getCustomerBillingInfo().setLaundryBankInstitution(new BankInstitution(id));
                    pdBankInstitution.load(trans, cust.getCustomerBillingInfo().getLaundryBankInstitution());
                }
                // The default invoice business unit is always set, even when the column is null,
                // since getLong then returns 0.
                cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(idx++)));
                cust.setDirectInvSalesNotes(rs.getString(idx++).equals("Y"));
                return cust;
            } else {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            }
        } catch (SQLException | ServerArchipelException | IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;

    }//getCustomerMinimalInfoForWO


    /**
     * Returns false when the work order is not found. Any nonzero customerrelated value counts as
     * set up, and a SQL null reads as 0, so it gives false.
     */
    @Override
    public boolean isCustomerRelatedSetUpForWorkorder(Transaction trans, long workorderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        String sqlStatement = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            sqlStatement = "select cu.customerrelated\n" +
                    "  from customer cu, workorder wo\n" +
                    " where cu.customer_id = wo.customer_link_id\n" +
                    "   and wo.workorder_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx, workorderID);
            rs = stmt.executeQuery();
            // A work order with no matching customer row is treated as not set up.
            if (!rs.next()) return false;

            int customerrelated = rs.getInt(1);
            if (customerrelated != 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }//isCustomerRelatedSetUpForWorkorder

    /**
     * Only an exact upper-case "Y" gives true. A missing customer or a null value gives false.
     */
    @Override
    public boolean getCleanReturnFreeOfCharge(Transaction trans, long customerID) throws ServerArchipelException {
        String sqlStatement = "select cleanReturnFreeOfCharge  from customer where customer_id = ? ";
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            String cleanReturnFreeOfCharge = rs.getString(1);
            if (rs.wasNull()) return false;
            return "Y".equals(cleanReturnFreeOfCharge);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }//getCleanReturnFreeOfCharge


    /**
     * Ranks a customer by how many visit days it has. A null list counts as zero days.
     */
    @Override
    public int getCustomerSortingPriority(Transaction trans, long customerID) throws ServerArchipelException {
        ArrayList visitDays = this.getVisitDaysOfCustomer(trans, customerID, 0L, 0);
        int priority = 0;
        priority = visitDays != null ? visitDays.size() : 0;
        // map the number of visit days to a sorting priority
        switch (priority) {
            case 1:
                priority = 4;
                break;
            case 5:
                priority = 1;
                break;
            case 6:
            case 7:
                priority = 2;
                break;
            // Counts of 0, 2, 3 and 4, and anything above 7, all land here with priority 3. For
            // example, 5 days gives 1, 6 or 7 give 2, and 1 gives 4.
            default:
                priority = 3;
        }//switch
        return priority;

    }//getCustomerSortingPriority

}//class
