package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.bl.customer.CustomerInsurancePrice;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Customer. It keeps the customer_link row in step with the customer and,
 * after each store, writes the records that hang off the customer.
 */
@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private IPDBusinessUnit pdBusinessUnit;
    private IPDMarketSegment pdMarketSegment;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDCustomerEnvInfo pdCustomerEnvInfo;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
    private IPDCustomerInsurancePrice pdCustomerInsurancePrice;
    private IPDCustomerRouteInfo pdCustomerRouteInfo;
    private IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private IPDCustomerLockerManagement pdCustomerLockerManagement;
    private IPDCustomerStockChargePrice pdCustomerStockChargePrice;
    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private IPDCustomerInterface pdCustomerInterface;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDVisitingMonth pdVisitingMonth;
    private IPDCustomersPerCluster pdCustomersPerCluster;
    private IPDCustomerServiceCostsPrice pdCustomerServiceCostsPrice;
    private IPDCustomerTransportArticle pdCustomerTransportArticle;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDDialogFlexFields pdDialogFlexFields;
    private IPDCustomerContainerType pdCustomerContainerType;

    public void createLink(Transaction trans, Customer customer) throws ServerArchipelException {
        createLink(trans.getConnection(), customer, trans.getSysUserID());
    }

    /**
     * Reads the language code from the stored customer row, so the customer must already exist.
     * With no row, ExhaustedResultSetException is passed to ExceptionHandlerServer and no link is
     * inserted.
     */
    public void createLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt =
                    con.prepareStatement(
                            "select l.code from customer c, languages l "
                                    + "where c.language_id = l.language_id and c.customer_id = ?");
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                String languageCode = rs.getString(1);
                // The lookup statement and result set are closed before stmt is reused, so the
                // finally block only closes the insert statement.
                stmt.close();
                rs.close();
                stmt =
                        con.prepareStatement(
                                "insert into customer_link ( "
                                        + "\t\tcustomer_link_id, "
                                        + "\t\tcustomer_id, "
                                        + "\t\tcustomernumber, "
                                        + "\t\tname, "
                                        + "\t\tlegacycustomernumber, "
                                        + "\t\tlanguagecode, "
                                        + "\t\tsystemuser_id, "
                                        + "\t\ttimestamp) "
                                        + "\tvalues ( ?, ?, ?, ?, ?, ?, ?, ?) ");
                createLink(stmt, customer, sysUserID, languageCode);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Parameters follow the insert column order. The customer ID fills both customer_link_id and
     * customer_id. The statement is closed here after the insert.
     */
    public void createLink(PreparedStatement stmt, Customer customer, long sysUserID, String languageCode)
            throws SQLException {
        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getID());
        stmt.setLong(3, customer.getNumber());
        stmt.setString(4, customer.getName());
        stmt.setString(5, customer.getLegacyCustomerNumber());
        stmt.setString(6, languageCode);
        stmt.setLong(7, sysUserID);
        stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
        stmt.close();
    }

    public void storeLink(Transaction trans, Customer customer) throws ServerArchipelException {
        storeLink(trans.getConnection(), customer, trans.getSysUserID());
    }

    /**
     * The language code comes from a subquery on the customer row, so the customer must be stored
     * first. The update count is not checked, so a missing link row changes nothing and raises no
     * error.
     */
    public void storeLink(Connection con, Customer customer, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt =
                    con.prepareStatement(
                            "update customer_link set customernumber = ? , name = ? , "
                                    + "\t\tlanguagecode = (select l.code from customer c, languages l"
                                    + "                    where c.language_id = l.language_id and"
                                    + "                           c.customer_id = ?), "
                                    + "\t\tlegacycustomernumber = ?,    systemuser_id = ?, timestamp = ? where customer_id = ? ");
            storeLink(stmt, customer, sysUserID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ee) {
                ExceptionHandlerServer.handle(ee);
            }
        }
    }

    /**
     * Index 3 feeds the language subquery and index 7 the where clause; both take the customer ID.
     * The statement is closed here after the update.
     */
    public void storeLink(PreparedStatement stmt, Customer customer, long sysUserID) throws SQLException {
        stmt.setLong(1, customer.getNumber());
        stmt.setString(2, customer.getName());
        stmt.setLong(3, customer.getID());
        stmt.setString(4, customer.getLegacyCustomerNumber());
        stmt.setLong(5, sysUserID);
        stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(7, customer.getID());
        stmt.executeUpdate();
        stmt.close();
    }

    // Saves the data linked to the customer once the customer itself is stored.
    @Override
    protected void actionsAfterStorePO(Transaction trans, Customer obj) throws ServerArchipelException {
        // Runs after the customer row is stored, so the customer ID is assigned; every dependent
        // record below is keyed on that ID. Order matters: steps that return early skip all steps
        // after them.
        Customer customer = obj;
        CustomerInternetOptions cio = obj.getCustomerInternetOptions();
        if (cio != null) {
            cio.setID(customer.getID());
            boolean result = pdCustomerInternetOptions.existsInternetOptionsForCustomer(trans, cio.getID());
            if (result) {
                pdCustomerInternetOptions.store(trans, cio);
            } else {
                pdCustomerInternetOptions.create(trans, cio);
            }
        } else {
            // With no internet options, any stored options are removed. A missing row and any
            // other failure are swallowed, so the rest of the save continues.
            try {
                pdCustomerInternetOptions.remove(trans, customer.getID(), false);
            } catch (NoDataFoundException e) {
                cio = null;
            } catch (Exception e) {
            }
        }

        CustomerEnvInfo cei = obj.getCustomerEnvInfo();
        if (cei != null) {
            // Store is tried first. A NoDataFoundException means no row exists yet, so the env
            // info is created instead.
            try {
                cei.setID(customer.getID());
                pdCustomerEnvInfo.store(trans, cei, false);
            } catch (NoDataFoundException nfe) {
                pdCustomerEnvInfo.create(trans, cei);
            }
        }
        // Each delivery day set is written only when its save flag is set; otherwise the stored
        // days stay unchanged.
        if (customer.isSaveLinenDeliveryDays()) {
            storeDeliveryDays(
                    trans,
                    customer.getID(),
                    1,
                    customer.getLinenDeliveryDays());
        }
        if (customer.isSaveGarmentDeliveryDays()) {
            storeDeliveryDays(
                    trans,
                    customer.getID(),
                    2,
                    customer.getGarmentDeliveryDays());
        }
        if (customer.isSavePwbDeliveryDays()) {
            storeDeliveryDays(
                    trans,
                    customer.getID(),
                    5,
                    customer.getPwbDeliveryDays());
        }
        CustomerBillingInfo cbi = customer.getCustomerBillingInfo();
        if (cbi != null) {
            // The statement comment is saved only for a customer that is its own debtor (debtor ID
            // equals customer ID) and has billing info. A null or empty description writes
            // nothing.
            if (customer.getDebtor().getID() == customer.getID()) {
                cbi.setID(obj.getID());
                if (customer.getStatementComment() != null
                        && customer.getStatementComment().getDescription() != null
                        && !(customer.getStatementComment().getDescription().equals(""))) {
                    customer.getStatementComment().setID(customer.getID());
                    if (customer.getStatementComment().getDbFlag() == 'I') {
                        pdCustomerBillingComment.create(trans, customer.getStatementComment());
                    } else {
                        pdCustomerBillingComment.store(trans, customer.getStatementComment());
                    }
                }
            }
        }
        // The invoice comment is saved whatever the debtor. Flag 'I' creates it; any other flag
        // updates it.
        if (customer.getInvoiceComment() != null
                && customer.getInvoiceComment().getDescription() != null
                && !(customer.getInvoiceComment().getDescription().equals(""))) {
            customer.getInvoiceComment().setID(customer.getID());
            if (customer.getInvoiceComment().getDbFlag() == 'I') {
                pdCustomerBillingComment.create(trans, customer.getInvoiceComment());
            } else {
                pdCustomerBillingComment.store(trans, customer.getInvoiceComment());
            }
        }
        // With the pre-charge flag off, all stored pre-charge prices are removed; otherwise the
        // current list is saved.
        if (customer.isChargePreCharge() == false) {
            pdCustomerPrepCharge.removeAll(trans, customer.getID(), false);
        } else {
            pdCustomerPrepCharge.storeAll(trans, customer.getID(), customer.getAllPrepChargePrices());
        }
        pdCustomerLabelLayoutPrice.storeAll(
                trans,
                customer.getID(),
                customer.getAllCodeLabelLayoutPrices());
        pdCustomerLabelLayoutPrice.storeAll(
                trans,
                customer.getID(),
                customer.getAllNameLabelLayoutPrices());
        pdCustomersPerCluster.storeAll(trans, customer.getID(), customer.getAllCustomersPerCluster());
        pdCustomerTransportArticle.storeAll(trans, customer.getID(), customer.getTransportArticles());
        // storeAll always gets a fresh list; null container types become an empty list.
        pdCustomerContainerType.storeAll(
                trans,
                customer.getID(),
                customer.getCustomerContainerTypes() != null ? customer.getCustomerContainerTypes().stream()
                        .collect(Collectors.toCollection(ArrayList::new)) : new ArrayList<>());
        // With garment insurance 0 or insurance price type 1, the in-memory insurance prices are
        // replaced by the stored ones, all flagged 'D', so the storeAll call below deletes every
        // stored insurance price instead of saving edits.
        if ((customer.getGarmentInsurance() == 0)
                || (customer.getInsurancePriceType() == 1)) {
            customer.setAllInsurancePrices(pdCustomerInsurancePrice.loadAll(trans, customer.getID()));
            if (customer.getAllInsurancePrices() != null) {
                Iterator<CustomerInsurancePrice> it = customer.getAllInsurancePrices().iterator();
                while (it.hasNext()) {
                    CustomerInsurancePrice price = it.next();
                    price.setDbFlag('D');
                }
            }
        }
        pdCustomerInsurancePrice.storeAll(trans, customer.getID(), customer.getAllInsurancePrices());
        if (customer.isChargeRestockingFee() == false) {
            pdCustomerRestockingFeePrice.removeAll(trans, customer.getID(), false);
        } else {
            pdCustomerRestockingFeePrice.storeAll(
                    trans,
                    customer.getID(),
                    customer.getAllRestockingFeePrices());
        }
        if (customer.isChargeStockCharge() == false) {
            pdCustomerStockChargePrice.removeAll(trans, customer.getID(), false);
        } else {
            pdCustomerStockChargePrice.storeAll(
                    trans,
                    customer.getID(),
                    customer.getAllStockChargePrices());
        }
        // Only flags 'I' and 'U' write route info; any other flag, or an empty description, leaves
        // it untouched.
        if ((customer.getCustomerRouteInfo() != null)
                && (customer.getCustomerRouteInfo().getRouteDescription() != null)
                && !(customer.getCustomerRouteInfo().getRouteDescription().equals(""))) {
            if (customer.getCustomerRouteInfo().getDbFlag() == 'I') {
                pdCustomerRouteInfo.create(trans, customer.getCustomerRouteInfo());
            } else if (customer.getCustomerRouteInfo().getDbFlag() == 'U') {
                pdCustomerRouteInfo.store(trans, customer.getCustomerRouteInfo());
            }
        }
        // The standard pack amount is updated only when the bundle setting changed and the
        // customer has exactly one active department.
        if ((customer.isPreviousUsesBundles() != customer.isUsesBundles())
                && getNrActiveDepartments(trans, customer.getID()) == 1) {
            updateStandardPackAmount(trans, customer.getID(), customer.isUsesBundles());
        }
        int billingtab = AppServer.getIntSettingValue("BILLINGTAB");
        // With BILLINGTAB set to 2 and invoice frequency ID 0, every invoice appendix of the
        // customer is removed one by one.
        if (billingtab == 2 && customer.getInvoiceFrequency().getID() == 0) {
            ArrayList appendixes = pdCustomerInvoiceAppendix.loadAllCustomerInvoiceAppendixes(
                    trans,
                    customer.getID(),
                    false);
            if (appendixes != null) {
                Iterator it = appendixes.iterator();
                while (it.hasNext()) {
                    PersistentObject po = (PersistentObject) it.next();
                    pdCustomerInvoiceAppendix.remove(trans, customer.getID(), po.getID());
                }
            }
        }
        // Locker management is removed when the flag is off. A later object with a flag other than
        // 'I' is stored only if a row still exists, so it is not brought back after this removal.
        if (customer.isLockerManagement() == false && existsCustomerLockerManagement(trans, customer.getID())) {
            pdCustomerLockerManagement.remove(trans, customer.getID());
        }
        if (customer.getCustomerLockerManagement() != null) {
            customer.getCustomerLockerManagement().setID(customer.getID());
            if (customer.getCustomerLockerManagement().getDBFlag() == 'I') {
                pdCustomerLockerManagement.create(trans, customer.getCustomerLockerManagement());
            } else {
                if (existsCustomerLockerManagement(trans, customer.getID())) {
                    pdCustomerLockerManagement.store(trans, customer.getCustomerLockerManagement());
                }
            }
        }
        if (hasPWBBASSIS() == true) {
            if (customer.getCustomerResidentialSettings() != null) {
                customer.getCustomerResidentialSettings().setID(customer.getID());
                // Flags other than 'D', 'I' and 'U' leave the residential settings untouched.
                switch (customer.getCustomerResidentialSettings().getDbFlag()) {
                case 'D':
                    pdCustomerResidentialSettings.remove(trans, customer.getID());
                    break;
                case 'I':
                    pdCustomerResidentialSettings.create(trans, customer.getCustomerResidentialSettings());
                    break;
                case 'U':
                    pdCustomerResidentialSettings.store(trans, customer.getCustomerResidentialSettings());
                    break;
                }
            }
        }
        if (hasCRM()) {
            try {
                int r = pdCustomerInterface.updateBillCust(trans, customer.getNumber(), customer.getDebtor()
                        .getNumber());
                // No updated row raises a warning, which the catch below passes to
                // ExceptionHandlerServer with any other failure from this call.
                if (r == 0) {
                    throw new WarningException(getResourceBundle().getString("msgPDCustomerInterface") + " " + customer
                            .getNumber(), "");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (hasCRM() && customer.isInformationChanged()) {
            // The market segment is loaded when its code is missing, so it has one before the
            // customer is exported.
            if (customer.getMarketSegment().getCode() == null) {
                pdMarketSegment.loadInfo(trans, customer.getMarketSegment());
            }
            // The last argument is "N" for the new CRM interface and "C" otherwise.
            if (customer.isNewCRMInterface()) {
                pdCustomerInterface.exportCustomerInterface(
                        trans,
                        getSession().getCurrentBusinessUnit().getPlant(),
                        customer,
                        null,
                        "N");
            } else {
                pdCustomerInterface.exportCustomerInterface(
                        trans,
                        getSession().getCurrentBusinessUnit().getPlant(),
                        customer,
                        null,
                        "C");
            }
        }
        if (customer.addCogPrice()) {
            createCogPriceListPerCustomer(trans, customer.getID());
        }
        if (hasBDE()) {
            pdVisitingMonth.storeAll(trans, customer.getID(), customer.getAllVisitingMonths());
        }
        if (hasCRM()) {
            // The default business unit is loaded first so its plant code is available.
            pdBusinessUnit.load(trans, customer.getDefaultBU());
            pdCustomerInterface.updatePlantForCustomer(
                    trans,
                    customer.getDefaultBU().getPlant().getCode(),
                    customer.getNumber());
        }
        if (!customer.isChargeServiceCosts()) {
            pdCustomerServiceCostsPrice.storeAll(
                    trans,
                    customer.getID(),
                    customer.getAllCustomerServiceCostsPrices());
        }
        export_AxaptaDK(trans, customer, null);

        // Returning anywhere inside this EasyCare block ends the whole method, so the KNT usage
        // report and flex field steps below are skipped when no default general price list exists
        // or the customer's price list is left as it is.
        if (hasEasyCare()) {
            pdProductListPerCustomer.updateImageCare(trans, customer.getID(), customer.getGarmentInsurance());
            if (customer.getGarmentInsurance() != 0) {
                SelectionCriteria sc = new SelectionCriteria();
                // Looks for general price lists with price type 9 that are marked as default; the
                // first one found is used.
                sc.addCondition("pricetype", 1, Long.valueOf(9L), 9);
                sc.addCondition("defaultpricelist", 1, "Y", 9);
                ArrayList<GeneralPriceList> gpls = pdGeneralPriceList.getCollection(trans, sc);
                if (gpls == null || gpls.size() == 0) {
                    return;
                }
                GeneralPriceList defaultGeneralPriceList = gpls.get(0);
                sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1, Long.valueOf(customer.getID()), 9);
                sc.addCondition("generalPriceListID", 1, Long.valueOf(defaultGeneralPriceList.getID()), 9);
                ArrayList<PriceListPerCustomer> plcs = pdPriceListPerCustomer.getCollection(trans, sc);
                if (plcs == null || plcs.size() == 0) {
                    pdPriceListPerCustomer.addPriceListPerCustomer(trans, customer, 9L, 99L,
                            defaultGeneralPriceList.getID());
                } else {
                    PriceListPerCustomer plc = plcs.get(0);
                    if (plc.getDateInactive() == ABSUtil.getABSMaxDate()) {
                        return;
                    }
                    Date currentDate = new Date(System.currentTimeMillis());
                    // The price list becomes active on the later of today and the insurance start
                    // date, going by a result of 1 meaning the first date is later. A start date
                    // in the past gives today; one in the future gives the start date.
                    if (ABSUtil.compareSQLDates(currentDate, customer.getInsuranceStartDate()) == 1) {
                        plc.setDateActive(currentDate);
                    } else {
                        plc.setDateActive(customer.getInsuranceStartDate());
                    }
                    plc.setDateInactive(ABSUtil.getABSMaxDate());
                    pdPriceListPerCustomer.store(plc);
                }

            } else {
                pdPriceListPerCustomer.inactivateAllPlcsEasyCare(trans, customer.getID());
            }
        }
        if (hasKNT() && !customer.iscNTUsageReportToEmail()) {
            pdDeliveryPoint.inactivateAllContainerUsageReportsByEmail(trans, customer.getID());
        }
        if (hasFlexFields()) {
            // Flex fields are rewritten in full: all rows for this customer and the Customer
            // dialog are removed, then every field in the list is reflagged 'I' and inserted. An
            // empty or null list leaves the customer with no flex fields.
            long dialogID = HelperService.getIDByCode(trans, "DIALOGS", "CODE", "DIALOG_ID", "Customer");
            pdDialogFlexFields.removeAll(trans, obj.getID(), dialogID);
            if (obj.getAllDialogFlexFields() != null && obj.getAllDialogFlexFields().size() > 0) {
                Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
                while (it.hasNext()) {
                    DialogFlexFields dff = it.next();
                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                }
                pdDialogFlexFields.storeAll(trans, obj.getID(), obj.getAllDialogFlexFields());
            }
        }
    }

}
