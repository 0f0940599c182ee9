/*
 * Billing back-end service that loads invoices, finds or creates delivery stops, ages open
 * receivables, imports route data sent back from handheld devices, cancels and credits invoices,
 * applies cash, merges soil counts and cancels stops. Most methods take the caller's Transaction
 * and hand it to the pd* data-access fields, so the caller decides when work is committed;
 * getStopForRouteControlAndCustomer, uploadRouteControlsFromPocketPC and processWorkOrderToMove
 * commit themselves. Plant-dependent invoice rules come from a fresh InvoiceManualMaintenance
 * refreshed by refreshDBInfoForManualIH before each use. The session from getSession is shared
 * state: route import may switch its business unit and soil count processing sets its current
 * batch job.
 */
package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactWav;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.stereotype.Service;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactWav;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.util.ProxyCallbackProgressListener;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.NoDataFoundException;
import java.util.Calendar;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.HashMap;
import java.util.List;
import java.sql.SQLException;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.CGPCountButtonDTO;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.util.ABSResourceBundle;
import java.util.Comparator;
import java.util.Locale;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ProcessCancelledException;
import java.io.File;
import java.io.IOException;

/**
 * Spring registers this class as a service bean. getSession, getResourceBundle and the other
 * helpers called below are not declared in this class and come from GenericService. The pd* fields
 * are the data-access objects every method delegates to; none of them is assigned in this class,
 * and the static sdf formatter is only used to name the log of getCustomerActivitiesNotInvoced.
 */
@Service
public class BillingService extends GenericService {

    /**
     * DP for IPDStates.
     */
    private IPDStates pdStates;

    /**
     * DP for IPDCityCounty.
     */
    private IPDCityCounty pdCityCounty;

    /**
     * DP for IPDTaxGroup.
     */
    private IPDTaxGroup pdTaxGroup;

    /**
     * DP for CustomerSpecialCharge.
     */
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;

    /**
     * DP for IPDCustomerBillingComment.
     */
    private IPDCustomerBillingComment pdCustomerBillingComment;

    /**
     * DP for IPDInvoiceLineType.
     */
    private IPDInvoiceLineType pdInvoiceLineType;

    /**
     * DP for IPDProductFinishingMethod.
     */
    private IPDProductFinishingMethod pdProductFinishingMethod;

    /**
     * DP for RouteControl.
     */
    private IPDRouteControl pdRouteControl;

    /**
     * DP for RouteStop.
     */
    private IPDRouteStop pdRouteStop;

    /**
     * DP for Status.
     */
    private IPDStatus pdStatus;

    /**
     * DP for InvoiceHeader.
     */
    private IPDInvoiceHeader pdInvoiceHeader;

    /**
     * DP for InvoiceLine.
     */
    private IPDInvoiceLine pdInvoiceLine;

    /**
     * DP for InvoiceLineAdjust.
     */
    private IPDInvoiceLineAdjust pdInvoiceLineAdjust;

    /**
     * DP for ARTransaction.
     */
    private IPDARTransaction pdARTransaction;

    /**
     * DP for Customer.
     */
    private IPDCustomer pdCustomer;

    /**
     * DP for ProductListPerCustomer.
     */
    private IPDProductListPerCustomer pdProductListPerCustomer;

    /**
     * DP for StatementLine.
     */
    private IPDStatementLine pdStatementLine;

    /**
     * DP for SoilTicket.
     */
    private IPDSoilTicket pdSoilTicket;

    /**
     * DP for SoilTicketLine.
     */
    private IPDSoilTicketLine pdSoilTicketLine;

    /**
     * DP for SoilCount.
     */
    private IPDSoilCount pdSoilCount;

    /**
     * DP for SoilCountLine.
     */
    private IPDSoilCountLine pdSoilCountLine;

    /**
     * DP for Language.
     */
    private IPDLanguage pdLanguage;

    /**
     * DP for DPAddress.
     */
    private IPDAddress pdAddress;

    /**
     * DP for DPCountry.
     */
    private IPDCountry pdCountry;

    /**
     * DP for CustomerDeliveryScheme.
     */
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    /**
     * DP for DPClient.
     */
    private IPDClient pdClient;

    /**
     * DP for DPClientBillingInfo.
     */
    private IPDClientBillingInfo pdClientBillingInfo;

    /**
     * DP for ClientInvoiceCategory.
     */
    private IPDClientInvoiceCategory pdClientInvoiceCategory;

    /**
     * DP for IPDInvoiceAppendix.
     */
    private IPDInvoiceAppendix pdInvoiceAppendix;

    /**
     * DP for IPDBankInstitution.
     */
    private IPDBankInstitution pdBankInstitution;

    /**
     * DP for IPDStop.
     */
    private IPDStop pdStop;

    /**
     * DP for IPDUnrelatedLoan.
     */
    private IPDUnrelatedLoan pdUnrelatedLoan;

    /**
     * DP for IPDPaymentTerms.
     */
    private IPDPaymentTerms pdPaymentTerms;

    /**
     * DP for IPDPlant.
     */
    private IPDPlant pdPlant;

    /**
     * DP for IPDRoute.
     */
    private IPDRoute pdRoute;

    /**
     * DP for IPDStraightEvenReturn.
     */
    private IPDStraightEvenReturn pdStraightEvenReturn;

    /**
     * DP for IPDPackingNote.
     */
    private IPDPackingNote pdPackingNote;

    /**
     * DP for Delivery Scan.
     */
    private IPDDeliveryScan pdDeliveryScan;

    /**
     * DP for UniqueItemRoute.
     */
    private IPDUniqueItemRoute pdUniqueItemRoute;

    /**
     * DP for SafetyCheckPerTruck.
     */
    private IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;

    /**
     * DP for Product.
     */
    private IPDProduct pdProduct;

    /**
     * DP for IPDContactWav.
     */
    private IPDContactWav pdContactWav;

    /**
     * DP for IPDContact.
     */
    private IPDContact pdContact;

    /**
     * DP for IPDSafetyCheckHistory.
     */
    private IPDSafetyCheckHistory pdSafetyCheckHistory;

    /**
     * DP for ReasonCode.
     */
    private IPDReasonCode pdReasonCode;

    /**
     * DP for IPDContactPerson.
     */
    private IPDContactPerson pdContactPerson;

    /**
     * DP for CustomerBillingInfo.
     */
    private IPDCustomerBillingInfo pdCustomerBillingInfo;

    /**
     * DP for BatchJobContent.
     */
    private IPDBatchJobContent pdBatchJobContent;

    /**
     * DP for BatchJob.
     */
    private IPDBatchJob pdBatchJob;

    /**
     * DP for BusinessUnit.
     */
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * DP for WorkOrder.
     */
    private IPDWorkOrder pdWorkOrder;

    /**
     * DP for StockQuantity.
     */
    private IPDStockQuantity pdStockQuantity;

    /**
     * DP for Truck.
     */
    private IPDTruck pdTruck;

    /**
     * DP for IPDDistributionPoint.
     */
    private IPDDistributionPoint pdDistributionPoint;

    /**
     * DP for IPDDeliveryScheme.
     */
    private IPDDeliveryScheme pdDeliveryScheme;

    /**
     * DP for IPDCashApplication.
     */
    private IPDCashApplication pdCashApplication;

    /**
     * DP for IPDBagTag.
     */
    private IPDBagTag pdBagTag;

    /**
     * DP for IPDWearerInventory.
     */
    private IPDWearerInventory pdWearerInventory;

    /**
     * DP for IPDDeliveryVariations.
     */
    private IPDDeliveryVariations pdDeliveryVariations;

    /**
     * DP for IPDImage.
     */
    private IPDImage pdImage;

    /**
     * DP for IPDClientDeliveryNote.
     */
    private IPDClientDeliveryNote pdClientDeliveryNote;

    /**
     * DP for IPDCreditCardTransaction.
     */
    private IPDCreditCardTransaction pdCreditCardTransaction;

    /**
     * DP for IPDCustomerActivity.
     */
    private IPDCustomerActivities pdCustomerActivities;

    /**
     * SimpleDateFormat with pattern yyyyMMdd_HHhmm.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

    /**
     * Method used to put just InvoiceHeader in session without lines, statement lines, garments, printed voucher.
     *
     * @param trans - Transaction (necessary in case that something is not committed)
     * @param id - long - database id for InvoiceHeader.
     * @return PersistentObject of type InvoiceHeader, or null if loading failed.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public PersistentObject getInvoiceHeader(final Transaction trans, final long id) throws ServerArchipelException {
        // Stays null until construction succeeds. Any exception thrown while loading is passed to
        // ExceptionHandlerServer.handle and, if that call returns, the method returns null rather
        // than a partly filled header, so callers must check for null.
        InvoiceHeader invoiceHeader = null;
        Client clientFromIH;
        Client client;
        InvoiceManualMaintenance invoiceManualMaintenance;

        try {
            invoiceHeader = new InvoiceHeader(id);
            // Refresh info
            invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            // The refreshed InvoiceManualMaintenance is kept for refreshTaxableCountry at the end
            // of the try block, so this refresh has to run before that call and must not be moved
            // after it.
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
            // Load info
            pdInvoiceHeader.load(trans, invoiceHeader);
            pdCustomer.loadCustomerInfoForInvoice(trans, invoiceHeader.getCustomer());
            // Set PaymentTerm for Customer/Debtor on CustomerBillingInfo.
            if (invoiceHeader.getCustomer().getDebtor() != null
                    && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                // Payment terms are loaded only when the customer has a debtor with billing info;
                // otherwise they stay as the header load left them and no query is made.
                pdPaymentTerms.loadInfo(trans,
                        invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }
            // The debtor reference gets its own load, independent of the customer object loaded
            // two steps earlier, even when both point at the same record.
            pdCustomer.loadDebtorInfoForInvoice(trans, invoiceHeader.getDebtor());
            // The customer's special charges and invoice comment are attached to the customer
            // object held by the header, so a caller gets them together with the header; the four
            // boolean flags go to the loader as they are.
            invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans,
                    invoiceHeader.getCustomer().getID(), false, false, false, true));
            invoiceHeader.getCustomer().setInvoiceComment(
                    pdCustomerBillingComment.loadInvoiceComment(trans, invoiceHeader.getCustomer().getID()));
            // State, city tax authority and county tax authority are each loaded only when the
            // customer refers to one, so customers without them keep null references and no query
            // is made for them.
            if (invoiceHeader.getCustomer().getStates() != null) {
                pdStates.load(trans, invoiceHeader.getCustomer().getStates());
            }
            if (invoiceHeader.getCustomer().getCityTaxAuthority() != null) {
                pdCityCounty.load(trans, invoiceHeader.getCustomer().getCityTaxAuthority());
            }
            if (invoiceHeader.getCustomer().getCountyTaxAuthority() != null) {
                pdCityCounty.load(trans, invoiceHeader.getCustomer().getCountyTaxAuthority());
            }
            // Load client data, when the IH belongs to a client.
            if (invoiceHeader.getInvoiceHeaderClient() != null) {
                // Load info about CustomerResidentialSetting
                pdCustomer.loadCustomerResidentialSettings(trans, invoiceHeader.getCustomer());
                // The client is read again by its ID, then its name and client number are
                // overwritten with the values stored on the invoice, so the returned client shows
                // what was invoiced even when the client record has changed since.
                clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
                client = pdClient.getClientByID(trans, clientFromIH.getID());
                // Update the name of the client with the one from IH
                client.setName(clientFromIH.getName());
                // Update the ClientNumber with one from IH
                client.setClientNumber(clientFromIH.getClientNumber());
                // Load ClientBillingInfo
                client.setBillingInfo(new ClientBillingInfo(client.getID()));
                // A new ClientBillingInfo keyed by the client ID replaces any billing info the
                // loaded client had, and its invoice category is loaded only when one is set.
                pdClientBillingInfo.loadInfo(trans, client.getBillingInfo());
                if (client.getBillingInfo().getInvoiceCategory() != null) {
                    pdClientInvoiceCategory.loadInfo(trans, client.getBillingInfo().getInvoiceCategory());
                }
                // The invoice date is copied onto the client and the rebuilt client replaces the
                // one on the invoice's client link, which is the object callers then see.
                client.setInvDate(invoiceHeader.getInvoiceDate());
                invoiceHeader.getInvoiceHeaderClient().setClient(client);

            }

            // Set TaxableCountry on IH.
            invoiceManualMaintenance.refreshTaxableCountry(trans, invoiceHeader.getCustomer().getID());

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        return invoiceHeader;
    }

    /**
     * InvoiceHeader will be refreshed for Export, with only needed info.
     *
     * @param trans - Transaction.
     * @param obj - PersistentObject - InvoiceHeader.
     * @return PersistentObject - InvoiceHeader refreshed.
     * @throws ServerArchipelException - ServerArchipelException.
     */
    public PersistentObject getInvoiceInfoForExport(final Transaction trans, final PersistentObject obj)
            throws ServerArchipelException {
        // Pure delegation; the data-access layer decides which fields are refreshed for export and
        // returns the object it fills.
        return pdInvoiceHeader.getInvoiceInfoForExport(trans, obj);
    }

    /**
     * Method used to return a stop for a customer and RC, creating one if there is none.
     *
     * @param trans - Transaction.
     * @param customer - customer needed.
     * @param rc - RC needed.
     * @return a Stop for a customer and RC. Null, in case customer or RC is null.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public Stop getStopForRouteControlAndCustomer(final Transaction trans, final Customer customer,
                                                  final RouteControl rc) throws ServerArchipelException {
        // Passing null here selects the RouteStop overload, because null cannot be a boolean. The
        // chain ends in the six-argument method with no RouteStop, no invoice date and
        // isSpecialOrder false.
        return getStopForRouteControlAndCustomer(trans, customer, rc, null);
    }

    /**
     * Method used to return a stop for a customer and RC, creating one if there is none.
     *
     * @param trans - Transaction.
     * @param customer - customer needed.
     * @param rc - RC needed.
     * @param isSpecialOrder - if true and settlement is active, a newly created Stop gets the Services property set.
     * @return a Stop for a customer and RC. Null, in case customer or RC is null.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public Stop getStopForRouteControlAndCustomer(final Transaction trans, final Customer customer,
                                                  final RouteControl rc, boolean isSpecialOrder) throws ServerArchipelException {
        // Skips the RouteStop and date overloads and calls the full method with both null, so no
        // active-date check is made and the route stop is looked up only if a new stop has to be
        // created.
        return getStopForRouteControlAndCustomer(trans, customer, rc, null, null, isSpecialOrder);
    }

    /**
     * Method used to return a stop for a customer and RC, creating one if there is none.
     *
     * @param trans - Transaction.
     * @param customer - customer needed.
     * @param rc - RC needed.
     * @param rs - RouteStop for the Stop needed.
     * @return a Stop for a customer and RC. Null, in case customer or RC is null.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public Stop getStopForRouteControlAndCustomer(final Transaction trans, final Customer customer,
                                                  final RouteControl rc, final RouteStop rs) throws ServerArchipelException {
        // Adds a null invoice date, so the found stop's route stop is never checked against its
        // active and inactive dates.
        return getStopForRouteControlAndCustomer(trans, customer, rc, rs, null);
    }

    /**
     * Method used to return a stop for a customer and RC, creating one if there is none.
     *
     * @param trans - Transaction.
     * @param customer - customer needed.
     * @param rc - RC needed.
     * @param rs - RouteStop for the Stop needed.
     * @param invoiceDate - needed for checking if RouteStop is still active.
     * @return a Stop for a customer and RC. Null, in case customer or RC is null, or the RouteStop is not active.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public Stop getStopForRouteControlAndCustomer(final Transaction trans, final Customer customer,
                                                  final RouteControl rc, final RouteStop rs, final Date invoiceDate)
            throws ServerArchipelException {
        // Fixes isSpecialOrder to false, so a newly created stop never gets the Services flag
        // through this overload.
        return getStopForRouteControlAndCustomer(trans, customer, rc, rs, invoiceDate, false);
    }

    /**
     * Method used to return a stop for a customer and RC, creating one if there is none.
     *
     * @param trans - Transaction.
     * @param customer - customer needed.
     * @param rc - RC needed.
     * @param rs - RouteStop for the Stop needed.
     * @param invoiceDate - needed for checking if RouteStop is still active.
     * @param isSpecialOrder - if true and settlement is active, a newly created Stop gets the Services property set.
     * @return a Stop for a customer and RC. Null, in case customer or RC is null, or the RouteStop is not active.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public Stop getStopForRouteControlAndCustomer(final Transaction trans, final Customer customer,
                                                  final RouteControl rc, RouteStop rs, final Date invoiceDate, final boolean isSpecialOrder)
            throws ServerArchipelException {
        // Without both a route control and a customer nothing is queried or created and null is
        // returned.
        if (rc != null && customer != null) {
            // Find the stop, and if there is no one, create it.
            Stop stop = null;
            ArrayList allStops;
            SelectionCriteria sc = new SelectionCriteria();
            // The first query narrows by route control, customer and, when a route stop is given,
            // that route stop too.
            sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
            sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
            if (rs != null) {
                sc.addCondition("routeStop", 1, Long.valueOf(rs.getID()), 9);
            }
            allStops = pdStop.getCollection(trans, sc);
            // if there is no Stop for that routeStop created, or there is no RouteStop, just look for any stop for RC and Customer.
            if (allStops == null || allStops.size() <= 0) {
                sc = new SelectionCriteria();
                sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
                sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
                allStops = pdStop.getCollection(trans, sc);
            }
            if (allStops != null && allStops.size() > 0) {
                // we return the first one.
                Collections.sort(allStops, new Stop.MyStopComparator());
                stop = (Stop) allStops.get(0);
                // A stop whose route stop is not active on the invoice date gives null: a route
                // stop whose inactive date equals the invoice date counts as inactive, while one
                // whose active date equals it counts as active. The check needs both a route stop
                // on the stop and an invoice date; without either it is skipped.
                if (stop != null && stop.getRouteStop() != null && invoiceDate != null
                        && (ABSUtil.compareSQLDates(stop.getRouteStop().getActiveDate(), invoiceDate) > 0
                        || ABSUtil.compareSQLDates(stop.getRouteStop().getInactiveDate(), invoiceDate) <= 0)) {
                    return null;
                }
                // A stop in status 2 must have a move-to stop; without one an exception is thrown
                // with localized text, stop number, route number, driving date and customer
                // number. With one, the target stop, its route control and route are loaded, but
                // the first stop is still what is returned.
                if (stop != null && stop.getStatus() == 2) {
                    if (stop.getMoveToStop() == null) {
                        // Route control and route are loaded first because the exception text
                        // reads the route number and driving date from them.
                        pdRouteControl.loadInfo(trans, stop.getRouteControl());
                        pdRoute.loadInfo(trans, stop.getRouteControl().getRoute());
                        throw new ServerArchipelException(getResourceBundle().getString("msgBilling4") + " " + stop.getStopNumber()
                                + " " + getResourceBundle().getString("msgBilling5") + " "
                                + stop.getRouteControl().getRoute().getRouteNumber() + "/"
                                + stop.getRouteControl().getDrivingDate() + " " + getResourceBundle().getString("msgBilling6") + " "
                                + stop.getCustomer().getNumber() + " " + getResourceBundle().getString("msgBilling7"));
                    }
                    pdStop.loadInfo(trans, stop.getMoveToStop());
                    pdRouteControl.loadInfo(trans, stop.getMoveToStop().getRouteControl());
                    pdRoute.loadInfo(trans, stop.getMoveToStop().getRouteControl().getRoute());
                }
            } else {
                // if there is no stop for the customer, we will create a new one.
                // if the rs is null, we will look for the RS.
                if (rs == null) {
                    // With no route stop given, the customer's route stop on this route control's
                    // route is looked up; a null invoice date is passed on as it is, and a null
                    // result still lets the stop be created.
                    rs = pdRouteStop.getRouteStopForCustomerForRoute(trans, customer.getID(),
                            rc.getRoute().getID(), null, invoiceDate);
                }
                // if there is no RS, we will just create a new Stop.
                stop = new Stop();
                stop.setRouteControl(rc);
                stop.setRouteStop(rs);
                stop.setCustomer(customer);
                // A route stop supplies stop number, delivery point, contact person, stop type and
                // delivery fee; without one the new stop gets stop type 4 and keeps its default
                // number.
                if (rs != null) {
                    stop.setStopNumber(rs.getStopNumber());
                    stop.setDeliveryPoint(rs.getDeliveryPoint());
                    stop.setContactPerson(rs.getContactPerson());
                    stop.setStopType(rs.getStopType());
                    stop.setDeliveryFee(rs.getDeliveryFee());
                } else {
                    stop.setStopType(4);
                }
                // if we create a new Stop for settlement, we need to select Service property.
                if (isSpecialOrder && AppServer.getInstance().isSettlementActive(this.getSession())) {
                    stop.setServices(1);
                }
                // create returns the database ID, which is put on the in-memory stop so the caller
                // can use it straight away.
                stop.setID(pdStop.create(trans, stop, false));
                // when we create a Stop, we want always to hide the exception related to contact person.
                stop.setHasContact(true);
                // Commits the caller's transaction, including any uncommitted work the caller did
                // before this call, so the new stop is saved whatever happens afterwards.
                trans.commit();
            }
            return stop;
        }
        return null;
    }

    /**
     * Verify if it's necessary to print garments appendix.
     *
     * @param trans - Transaction.
     * @param invHeaderID - InvoiceHeader's ID.
     * @return true if we need to print garments appendix, otherwise false.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public boolean checkAppendixGarmentCharges(final Transaction trans, final long invHeaderID) throws ServerArchipelException {
        // Delegates the check to the invoice appendix data access without further processing.
        return pdInvoiceAppendix.checkAppendixGarmentCharges(trans, invHeaderID);
    }

    /**
     * Verify if it's necessary to print garments appendix.
     *
     * @param trans - Transaction.
     * @param invHeaderID - InvoiceHeader's ID.
     * @param languageCode - Language Code.
     * @return ArrayList of garment charges for the appendix.
     * @throws ServerArchipelException in case the method caught a ServerArchipelException.
     */
    public ArrayList checkAppendixGarmentCharges(final Transaction trans, final long invHeaderID, final String languageCode)
            throws ServerArchipelException {
        // Same appendix check with a language code; the data access returns the appendix garment
        // charges themselves instead of a flag.
        return pdInvoiceAppendix.checkAppendixGarmentCharges(trans, invHeaderID, languageCode);
    }

    /**
     * This method is used to return an ARAgingControl Object.
     *
     * @param trans - Transaction
     * @param sc - criteria used to filter AR
     * @return ARAgingControlDTO
     * @throws ServerArchipelException - ServerArchipelException
     */
    public ARAgingControlDTO getFinancialAggingInformation(final Transaction trans, final SelectionCriteria sc) throws ServerArchipelException {

        ArrayList data = null;
        Date refferenceDate = null;

        try {
            // from_date_report_delinquency_letter is not used as a query filter: its Long value
            // becomes the aging reference date and the condition is removed from the caller's
            // criteria object, which is changed in place.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSUtil.fromLongToDate((Long) co.value);
                sc.removeCondition(co);
            }

            // A failed query comes back as null from getARTransForAragingControl and is treated
            // like an empty result.
            data = getARTransForAragingControl(trans, sc);

            if (data == null || data.size() == 0) {
                // No open transactions gives a DTO whose amounts are left at their defaults.
                return new ARAgingControlDTO();
            } else {
                return populateAgeAmounts(trans, data, refferenceDate);
            }
        } catch (ServerArchipelException e) {
            // Only ServerArchipelException is caught; if the handler returns, the method falls
            // through to null, unlike the empty case, which returns a DTO.
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * This method is used to return the ages amounts.
     *
     * @param trans - Transaction
     * @param data - a list of contain all ARTransactions which will be populated
     * @param refferenceDate This date is used for reference. If this date is null the current date will be used.
     * @return ARAgingControlDTO
     * @throws ServerArchipelException - ServerArchipelException
     */
    public ARAgingControlDTO populateAgeAmounts(final Transaction trans, ArrayList data, Date refferenceDate)
            throws ServerArchipelException {
        // Null or empty data gives an empty DTO. Otherwise each transaction's open amount goes
        // into one age bucket, using one of three methods chosen by the ARAGINGMETHOD setting, and
        // credits are summed separately as unapplied.
        if (data != null && data.size() != 0) {
            // Without a reference date, ages are measured against the moment of the call.
            Date currentDate = refferenceDate == null ? new Date(System.currentTimeMillis()) : refferenceDate;
            Date dueDateMin = null;
            // Read once before the loop, because the AMM check consults the company short name and
            // the due-date method needs the answer for every transaction.
            final boolean isAMM = isAMM();
            double am_current = 0.0, am_30days = 0.0, am_60days = 0.0, am_90days = 0.0, am_unapplied = 0.0, am_120days = 0.0;

            Date startDate = null;
            Date startDate30 = null;
            Date startDate60 = null;
            Date startDate90 = null;

            int currentMonth = ABSUtil.getMonthNumber(currentDate);
            int currentYear = ABSUtil.getYearNumber(currentDate);

            // The initial 1 is replaced by getARAggingMethod, which itself returns 1 when the
            // setting cannot be read. 1 ages by whole days since the transaction date, 2 by
            // calendar month boundaries, and any other value by days past the due date.
            int settingAragingMethod = 1;

            settingAragingMethod = getARAggingMethod();

            // The four boundaries are only computed for method 2; they come from getStartDate with
            // offsets 1 to 4 from the reference month and day 1.
            if (settingAragingMethod == 2) {
                startDate = getStartDate(1, currentMonth, currentYear);
                startDate30 = getStartDate(2, currentMonth, currentYear);
                startDate60 = getStartDate(3, currentMonth, currentYear);
                startDate90 = getStartDate(4, currentMonth, currentYear);
            }

            for (Iterator it = data.iterator(); it.hasNext(); ) {
                final ARTransaction at = (ARTransaction) it.next();
                // The open amount is the transaction amount minus what has already been applied to
                // it: 100.00 with 40.00 applied gives 60.00 in whichever bucket is chosen.
                final double amount = at.getAmount() - at.getTotalAppliedAmount();
                long age = 0;

                if (settingAragingMethod == 1) {

                    if (currentDate != null && at.getArtransactionDate() != null) {
                        // Age is whole days by integer division of the millisecond difference, so
                        // a transaction 29 days and 23 hours old still has age 29.
                        age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / (1000 * 60 * 60 * 24);
                    } else {
                        age = 0;
                    }

                    // Only debits are bucketed here: ages below 30 go to current, 30 to 59 to the
                    // 30-day bucket, 60 to 89 to 60, 90 to 119 to 90, and 120 or more to 120. A
                    // transaction without a date gets age 0 and lands in current.
                    if (at.getDebitCredit().equals("D")) {
                        am_current += age < 30 ? amount : 0;
                        am_30days += age >= 30 && age < 60 ? amount : 0;
                        am_60days += age >= 60 && age < 90 ? amount : 0;
                        am_90days += age >= 90 && age < 120 ? amount : 0;
                        am_120days += age >= 120 ? amount : 0;
                    }
                } else if (settingAragingMethod == 2) {
                    if (at.getDebitCredit().equals("D")) {
                        // Buckets by the month boundary the transaction date falls after: strictly
                        // after startDate is current, after startDate30 up to and including
                        // startDate is the 30-day bucket, and so on down; on or before startDate90
                        // goes to the 120-day bucket.
                        if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate) > 0) {
                            am_current += amount;
                        } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate30) > 0
                                && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate) <= 0) {
                            am_30days += amount;
                        } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate60) > 0
                                && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0) {
                            am_60days += amount;
                        } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate90) > 0
                                && ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0) {
                            am_90days += amount;
                        } else if (ABSUtil.compareSQLDates(at.getArtransactionDate(), startDate90) <= 0) {
                            am_120days += amount;
                        }
                    }
                } else {
                    Date dueDate = null;
                    // Without an invoice header the transaction date serves as the due date;
                    // otherwise the header's payment terms due date is used.
                    if (at.getInvoiceHeader() == null) {
                        dueDate = at.getArtransactionDate();
                    } else {
                        dueDate = at.getInvoiceHeader() != null
                                ? at.getInvoiceHeader().getPaymentTermsDueDate() : null;
                    }
                    // In the due-date method a transaction without a due date is skipped entirely,
                    // so neither a debit bucket nor the unapplied credit total below receives its
                    // amount.
                    if (dueDate == null) {
                        continue;
                    }
                    // For AMM the earliest due date among the examined transactions is tracked;
                    // failures while converting or comparing are ignored and leave the previous
                    // minimum.
                    if (isAMM) {
                        try {
                            final Date dueDateSql = new java.sql.Date(dueDate.getTime());
                            dueDateMin = dueDateMin == null ? dueDateSql : ABSUtil.getMinDate(dueDateMin, dueDateSql);
                        } catch (Exception e) {
                        }
                    }

                    // A due date on or after the reference date counts as current. Past due, the
                    // day count picks the bucket: up to 30 goes to the 30-day bucket, 31 to 60 to
                    // 60, 61 to 90 to 90, above 90 to 120. So a count of 45 lands in the 60-day
                    // bucket here, while method 1 puts an age of 45 in the 30-day bucket.
                    final long days = ABSUtil.getNoDaysInBetween(currentDate, dueDate);
                    final boolean currentDayMinor = ABSUtil.compareSQLDates(currentDate, dueDate) <= 0;
                    if (at.getDebitCredit().equals("D")) {
                        am_current += currentDayMinor ? amount : 0;
                        am_30days += !currentDayMinor && days <= 30 ? amount : 0;
                        am_60days += !currentDayMinor && days > 30 && days <= 60 ? amount : 0;
                        am_90days += !currentDayMinor && days > 60 && days <= 90 ? amount : 0;
                        am_120days += !currentDayMinor && days > 90 ? amount : 0;
                    }
                }

                // Credits go to the unapplied total under every method, using the same open
                // amount; a debit/credit value other than D or C is counted nowhere.
                if (at.getDebitCredit().equals("C")) {
                    am_unapplied += amount;

                }

            }

            // The DTO takes the six sums as they are, without rounding.
            final ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
            arAgingControlDTO.setAmountCurrent(am_current);
            arAgingControlDTO.setAmount30(am_30days);
            arAgingControlDTO.setAmount60(am_60days);
            arAgingControlDTO.setAmount90(am_90days);
            arAgingControlDTO.setAmount120(am_120days);
            arAgingControlDTO.setAmountUnapplied(am_unapplied);
            // Only AMM gets the earliest due date, and it can only be non-null when the due-date
            // method ran.
            if (isAMM) {
                arAgingControlDTO.setDueDateMin(dueDateMin);
            }
            return arAgingControlDTO;
        } else {
            return new ARAgingControlDTO();
        }
    }


    /**
     * Thin wrapper around the data access: a failure is handled and turned into a null result,
     * which both aging entry points treat as no data.
     */
    public ArrayList getARTransForAragingControl(Transaction trans,
                                                 SelectionCriteria sc) throws ServerArchipelException {
        ArrayList data = null;
        try {
            data = pdARTransaction.getARTransForAragingControl(trans, sc);
        } catch (ServerArchipelException e) {
            data = null;
            ExceptionHandlerServer.handle(e);
        }

        return data;
    }

    /**
     * Compares the company short name with the AMM customer code ignoring case; any failure is
     * handled and counts as false.
     */
    public boolean isAMM() throws ServerArchipelException {
        boolean isAMM = false;

        try {
            isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        } catch (Exception ex) {
            isAMM = false;
            ExceptionHandlerServer.handle(ex);
        }

        return isAMM;
    }

    /**
     * Reads the ARAGINGMETHOD system setting; when that fails the error is reported with the
     * session and 1, the day-count method, is used.
     */
    public int getARAggingMethod() throws ServerArchipelException {
        try {
            return AppServer.getIntSettingValue("ARAGINGMETHOD");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Error getting ARAGINGMETHOD System setting",
                    this.getSession()
            );
        }

        return 1;
    }

    /**
     * Month arithmetic with a single wrap into the previous year: for current month 2 and minus 3,
     * month becomes -1, then 11 of the previous year, and 10 is passed on with day 1. One wrap
     * covers the offsets 1 to 4 used by populateAgeAmounts for any month from 1 to 12.
     */
    public java.sql.Date getStartDate(int minus, int currentMonth,
                                      int currentYear) {

        int month = currentMonth - minus;
        int year = currentYear;
        if (month <= 0) {
            month = 12 + month;
            year = currentYear - 1;
        }
        return ABSUtil.getDateFromYearMonthDay(year, month - 1, 1);
    }

    /**
     * Only the first invoice of the stop decides the stop's reason code; the other invoices' codes
     * are ignored here. An empty list or a null first entry gives null.
     */
    public ReasonCode getAdjustmentReasonForStop(Transaction trans,
                                                 ArrayList invoiceList) throws Exception {
        if (invoiceList != null && invoiceList.size() != 0) {
            InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML) invoiceList.get(0);
            if (invoiceXML == null) {
                return null;
            }
            return getAdjustmentReason(trans, invoiceXML.getAdjustmentReasonCode());

        } else {
            return null;
        }
    }

    /**
     * A blank code means no reason and gives null. A non-blank code that matches nothing throws a
     * plain Exception, which in importRouteControl aborts the route import; several matches take
     * the first one returned.
     */
    public ReasonCode getAdjustmentReason(Transaction trans,
                                          String reasonCode) throws Exception {
        SelectionCriteria sc;
        if (reasonCode == null || reasonCode.trim().equals("")) {
            return null;
        } else {
            sc = new SelectionCriteria();
            sc.addCondition("code", 1,
                    reasonCode, 9);
            ArrayList reasonCodes = pdReasonCode.getCollection(trans, sc);
            if (reasonCodes != null && reasonCodes.size() > 0) {
                // take the first one, should more than one match
                return (ReasonCode) reasonCodes.get(0);
            } else {
                throw new Exception("Reason code " + reasonCode + " "
                        + "not found !");
            }
        }
    }

    /**
     * Imports one route control's handheld data: status guards, optional garment ordering, then
     * per stop its times and invoices, per invoice its lines, minimum amount and totals, then the
     * stop's calls, and finally safety checks and route control totals. Everything runs in the
     * caller's transaction, so a thrown exception leaves committing or discarding to the caller.
     * Early returns hand back the route control without storing it.
     */
    public RouteControl importRouteControl(ProxyCallbackProgressListener proxyPL,
                                           Transaction trans, RouteControlXML routeControlXML, ArrayList safety,
                                           String configVersion, ArrayList garmentFlagsPerCust,
                                           ArrayList garmToReplacePerCust, ArrayList invTransPerCust,
                                           ArrayList invTransContractPerCust, String directory,
                                           RALogFile log, String plantCode, String pdaCode)
            throws Exception {
        // Only used in log lines; it is taken again before the closing success message.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        // Formats sums for the debug log with two to three decimals, rounding half up: 12.3456
        // prints as 12.346 and 5 as 5.00.
        DecimalFormat floatFormat = new DecimalFormat("###0.00#");
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);
        double vers;
        String msgError = "";

        RouteControl routeControl = new RouteControl(routeControlXML.getID());
        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(this.getSession());
        // This single refreshed instance is reused for every invoice's minimum amount and tax
        // update further down.
        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);

        // The stored route control, not the XML, supplies the statuses that are checked before any
        // import work starts.
        pdRouteControl.load(trans, routeControl);
        int debugLevel = 0;
        // Defaults to the session business unit's plant; a plant code from the caller replaces it
        // and is also the only way the plant's debug level gets read.
        Plant plant = this.getSession().getCurrentBusinessUnit().getPlant();
        if (plantCode != null && !plantCode.equals("")) {

            SelectionCriteria sc = new SelectionCriteria();
            ArrayList plants = null;
            try {
                sc.resetConditions();
                sc.addCondition("code",
                        1,
                        plantCode,
                        9);
                // The first plant with this code is used. No match, a null collection or a load
                // failure is logged and the route control is returned without importing anything.
                plants = pdPlant.getCollection(trans, sc);

                plant = (Plant) plants.get(0);
                pdPlant.load(trans, plant);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                return routeControl;
            }

            try {
                // DEBUG_LEVEL stays 0 when it cannot be read; levels of 1 and up add progress
                // lines at log priority 5, and 6 and up add amount details.
                debugLevel = AppServer.getInstance().getIntSettingValue(plant,
                        "DEBUG_LEVEL");
            } catch (Exception e) {
                ExceptionHandlerServer.addToLogOnly("Could not get "
                        + "debug Level");
            }

        }
        AppServer appServer = AppServer.getInstance();
        SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy");
        writeInLog(log,
                "Start Import Route  "
                        + routeControl.getRoute().getRouteNumber()
                        + " "
                        + sdftLog.format(today),
                1);

        // Status with type IN and code 2 marks invoices this import must skip; its ID is resolved
        // once for the session locale and compared with each loaded invoice's status.
        long statusSettledInvoiceID = appServer.getStatusID("IN", "2",
                this.getSession().getLocale());
        Status statusSettledInvoice = new Status(statusSettledInvoiceID);

        int settlementStatus = routeControl.getSettlementstatus();
        // A route control whose settlement status is above 1 is not imported: 2 gets the
        // in-progress warning and any higher value the completed one. A pocket PC status of 2
        // means the route was already imported. Each case logs, tells the listener when there is
        // one, and returns without storing anything.
        if (settlementStatus > 1) {
            if (routeControl.getSettlementstatus()
                    == 2) {
                writeInLog(log, "Route " + 
                                routeControl.getRoute().getRouteNumber()
                                + " not imported. Settlement is in progress!",
                        1);
                if (proxyPL != null) {
                    proxyPL.setWarningMessage("Route " 
                                    + routeControl.getRoute().getRouteNumber()
                                    + " not imported. Settlement is in progress!");
                }
                return routeControl;
            } else {
                writeInLog(log, "Route "
                                + routeControl.getRoute().getRouteNumber()
                                + " not imported."
                                + "Settlement in complete!",
                        1);
                if (proxyPL != null) {
                    proxyPL.setWarningMessage("Route " 
                                    + routeControl.getRoute().getRouteNumber()
                                    + " not imported. Settlement is completed!");
                }
                return routeControl;
            }
        } else if (routeControl.getSettlementstatus()
                == 3) {
            if (proxyPL != null) {
                proxyPL.setMessage("Route "
                        + routeControl.getRoute().getRouteNumber()
                        + " it is already completed!");
            }
            writeInLog(log, "Route "
                            + routeControl.getRoute().getRouteNumber()
                            + " it is already completed!",
                    1);
            return routeControl;
        } else if (routeControl.getPocketPCStatus()
                == 2) {
            if (proxyPL != null) {
                proxyPL.setMessage("Route "
                        + routeControl.getRoute().getRouteNumber()
                        + " it is already imported!");
            }
            writeInLog(log, "Route " 
                            + routeControl.getRoute().getRouteNumber()
                            + " it is already imported!",
                    1);
            return routeControl;
        }
        // Marked imported on the in-memory object only; it reaches the database through storeInfo
        // at the end, together with the other route control changes.
        routeControl.setPocketPCStatus(2);

        if (proxyPL != null) {
            proxyPL.setMessage("Import Route " 
                    + routeControl.getRoute().getRouteNumber());
        }

        // Voucher amount, times and mileage always come from the XML; safety remarks only
        // overwrite the stored ones when the XML has them.
        routeControl.setVoucherAmount(routeControlXML.getVoucherAmount());
        routeControl.setStartTime(routeControlXML.getStartTime());
        routeControl.setReturnTime(routeControlXML.getEndTime());
        routeControl.setStartMileage(routeControlXML.getStartMileage());
        routeControl.setEndMileage(routeControlXML.getEndMileage());
        if (routeControlXML.getSafetyRemarks() != null) {
            routeControl.setSafetyRemarks(routeControlXML.getSafetyRemarks());
        }
        if (debugLevel >= 1) {
            writeInLog(log, "Import separate garment ordering part!",
                    5);
        }
        ImportPDAGarmentOrdering importPDAGarmentOrdering = null;
        boolean BKLModuleActive = false;
        try {
            // A failed module check counts as the BKLBASIS module being absent.
            BKLModuleActive = AppServer.getInstance().hasModule(plant.getCode(),
                    "BKLBASIS");
        } catch (Exception ex) {
            BKLModuleActive = false;
        }
        // configVersion is parsed as a number; a non-numeric value throws and aborts the import.
        // Garment ordering needs version 6.0 or later and the module, so 5.9 skips this whole
        // block.
        vers = Double.parseDouble(configVersion);
        if ((vers >= 6.0) && BKLModuleActive) {
            importPDAGarmentOrdering = new ImportPDAGarmentOrdering(this.getSession(),
                    routeControl.getDrivingDate()
            );
            importPDAGarmentOrdering.setPlantLogFile(plant,
                    pdaCode,
                    log,
                    debugLevel
            );
            // Each of the four garment lists is imported only when non-empty. A false result from
            // any of them is logged and thrown as an Exception, which aborts the whole route and
            // leaves the lists after it unimported.
            if ((garmentFlagsPerCust != null) && (garmentFlagsPerCust.size()
                    > 0)) {
                if (!importPDAGarmentOrdering.importGarmFlags(
                        proxyPL,
                        garmentFlagsPerCust,
                        directory)
                ) {

                    writeInLog(log, "Import Garment Flags aborted !",
                            3);

                    msgError =
                            "Import Garment Flags aborted!";

                    throw new Exception(msgError);
                }
            }
            if ((garmToReplacePerCust != null) && (garmToReplacePerCust.size()
                    > 0)) {
                if (!importPDAGarmentOrdering.importGarmToReplace(proxyPL,
                        garmToReplacePerCust,
                        routeControl.getDrivingDate(),
                        directory
                )) {

                    writeInLog(log, "Import Garments To Replace aborted!",
                            3);

                    msgError =
                            "Import Garments To Replace aborted!";
                    throw new Exception(msgError);
                }
            }
            if ((invTransPerCust != null) && (invTransPerCust.size() > 0)) {
                if (!importPDAGarmentOrdering.importInvTrans(proxyPL,
                        invTransPerCust,
                        routeControl.getDrivingDate(),
                        directory)) {
                    writeInLog(log, "Import Inventory Transaction aborted!",
                            3);
                    msgError =
                            "Import Inventory Transaction aborted!";
                    throw new Exception(msgError);
                }
            }
        
            if ((invTransContractPerCust != null)
                    && (invTransContractPerCust.size() > 0)) {
                if (!importPDAGarmentOrdering.importInvContractTrans(proxyPL,
                        invTransContractPerCust,
                        directory)) {
                    writeInLog(log, "Import Inventory Transaction aborted!",
                            3);
                    msgError =
                            "Import Inventory Transaction aborted!";
                    throw new Exception(msgError);
                }
            }
        }
        // Set once any straight-even-return record is updated in the stop loop, and turned into
        // straightEvenReturnStatus 1 on the route control at the end.
        boolean updateSTRAIGHTEVENRETURNSTATUS = false;

        // read stops for the route
        Iterator itStop = routeControlXML.getAllStops().iterator();
        if (proxyPL != null) {
            // The sub-progress bar counts stops; it is advanced once per stop at the end of the
            // loop.
            proxyPL.setNoOfSubunitsBar(routeControlXML.getAllStops().size());
        }
        while (itStop.hasNext()) {

            StopXML stopXML = (StopXML) itStop.next();
            Stop stop = new Stop(stopXML.getID());
            pdStop.loadInfo(trans, stop);
            // Without a progress listener, a stop whose customer has a default business unit
            // switches the session business unit to it. The switch is not undone, so later stops,
            // later routes, the contact sequence name and the calls' business unit follow the last
            // switch. Failures are only logged.
            if (proxyPL == null && stop.getCustomer() != null) {
                try {
                    Customer cust
                            = pdCustomer.getCustomerMinimalInfo(
                                    trans, 
                                    stop.getCustomer().getID()
                            );
                    if (cust != null && (cust.getDefaultBU() != null)) {
                        if (!this.getSession().getCurrentBusinessUnit().
                                equals(cust.getDefaultBU())) {
                            pdBusinessUnit.loadInfo(trans, cust.getDefaultBU());
                            pdPlant.loadInfo(trans,
                                    cust.getDefaultBU().getPlant());
                            this.getSession().setBusinessUnit(cust.
                                    getDefaultBU());
                        }
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex,
                            "Error BusinessUnit can not be set !");
                }
            }

            if (proxyPL != null) {
                proxyPL.setMessage("\tImport Stop " 
                        + stop.getStopNumber());
            }
            if (debugLevel >= 1) {
                writeInLog(log, "Start import stop "
                                + stop.getStopNumber(),
                        5);
            }
            // Stop times come from the XML; the reason code comes from the first invoice of the
            // stop, and an unknown code there aborts the import.
            stop.setArrivalTime(stopXML.getArrivalTime());
            stop.setDepartureTime(stopXML.getDepartureTime());
            stop.setTravelMinutes(stopXML.getTravelMinutes());
            stop.setVisitMinutes(stopXML.getVisitMinutes());
            stop.setReasonCode(getAdjustmentReasonForStop(trans,
                    stopXML.getAllInvoices()));

            // The stop is stored before its invoices are processed.
            pdStop.storeInfo(trans, stop);
            Iterator itInvoice = stopXML.getAllInvoices().iterator();
            // read invoices for the stop
            while (itInvoice.hasNext()) {
                InvoiceHeaderXML invoiceXML = (InvoiceHeaderXML) itInvoice.next();

                InvoiceHeader invoice = new InvoiceHeader(invoiceXML.getID());
                // A load failure is logged and then stops the route import, so nothing is stored
                // over an invoice that was not loaded.
                try {
                    // loadDetails brings in the invoice lines that are later updated in memory and
                    // used for the minimum amount and tax calculations.
                    pdInvoiceHeader.loadInfo(trans, invoice);
                    pdInvoiceHeader.loadDetails(trans, invoice);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    throw ex;
                }
                // Settled invoices are skipped whole, lines and signature included, and processing
                // goes on with the next invoice.
                if (invoice.getStatus().equals(statusSettledInvoice)) {
                    if (proxyPL != null) {
                        proxyPL.setMessage("Invoice header is already settled, "
                                + "import is not done for it !! "
                                + invoice.getInvoiceNumber());
                    }
                    writeInLog(log, "Invoice header is already settled, "
                            + "import is not done for it !! "
                            + invoice.getInvoiceNumber(), 1);
                    continue; // skip to the next invoice

                }
                // updates invoice with the values sent via the pocket pc
                invoice.setTotalPlusAdjustment(invoiceXML.getTotalPlusAdjustment());
                invoice.setTotalMinusAdjustment(invoiceXML.getTotalMinusAdjustment());
                // With a header-level adjustment reason code, pay-this and cash collected are set
                // to 0 instead of the XML values, and no line amounts are summed for the checks
                // further down.
                boolean notadjreasoncode = (invoiceXML.getAdjustmentReasonCode()
                        == null
                        || "".equals(invoiceXML.getAdjustmentReasonCode()));
                if (notadjreasoncode) {
                    invoice.setPayThisAmount(invoiceXML.getPayThisAmount());
                    invoice.setCashCollected(invoiceXML.getCashCollected());

                } else {
                    invoice.setPayThisAmount(0.0);
                    invoice.setCashCollected(0.0);
                }

                // A blank code clears the reason; an unknown one throws and aborts the route.
                invoice.setAdjustmentReason(getAdjustmentReason(
                        trans,
                        invoiceXML.getAdjustmentReasonCode())
                );

                invoice.setCheckNumber(invoiceXML.getCheckNumber());

                Iterator itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();

                double sumPayThisAmount = 0d;
                double sumTotalPlusAdjustments = 0d;
                double sumTotalMinusAdjustments = 0d;

                // the last reason code given on a line is used for lines adjusted without one
                String invoicereasonCode = "B";
                // For codes blank, X, blank, Y on four lines the fallback becomes Y; with no line
                // code at all it stays B.
                while (itInvoiceLine.hasNext()) {
                    InvoiceLineXML invoiceLineXML
                            = (InvoiceLineXML) itInvoiceLine.next();
                    if (invoiceLineXML.getAdjustmentReasonCode() == null
                            || "".equals(invoiceLineXML.getAdjustmentReasonCode().trim())) {
                    } else {
                        invoicereasonCode = (invoiceLineXML.
                                getAdjustmentReasonCode());
                    }
                }
                itInvoiceLine = invoiceXML.getAllInvoiceLines().iterator();
                // read invoice lines for
                // an invoice header
                while (itInvoiceLine.hasNext()) {
                    long prodID = -1;
                    long finID = -1;
                    long sizeID = -1;
                    InvoiceLineXML invoiceLineXML
                            = (InvoiceLineXML) itInvoiceLine.next();

                    // Each XML line is matched to its stored line by ID; a missing line is logged
                    // and thrown, aborting the whole route import.
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition(
                            "invoiceLine_id",
                            1,
                            Long.valueOf(invoiceLineXML.getID()),
                            9);
                    ArrayList result = pdInvoiceLine.getCollection(trans, sc, false);
                    if (result.size() == 0) {

                        writeInLog(log, "Invoice Line "
                                        + invoiceLineXML.getID() + " "
                                        + "not found. Import interrupted",
                                1);
                        if (proxyPL != null) {
                            proxyPL.setMessage("Invoice Line "
                                    + invoiceLineXML.getID() + " "
                                    + "not found. Import interrupted");
                        }
                        throw new Exception("Invoice Line "
                                + invoiceLineXML.getID()
                                + " "
                                + "not found."
                        );
                    }
                    InvoiceLine invoiceLine = (InvoiceLine) result.get(0);

                    // The billed-quantity adjustment applies to every line type, the
                    // delivered-quantity adjustment only to product lines.
                    invoiceLine.setAdjustmentBilledQty(invoiceLineXML.getAdjustmentBilledQty());
                    if (invoiceLine instanceof InvoiceLineProduct) {
                        ((InvoiceLineProduct) invoiceLine).setAdjustmentDeliveredQty(
                                invoiceLineXML.
                                        getAdjustmentDeliveredQty());

                    }
                    // A line with a non-zero adjustment but no code of its own takes the fallback
                    // code, and the XML line is given that code too, so the next step treats it as
                    // adjusted.
                    if (invoiceLineXML.getAdjustmentAmount() != 0.0
                            && (invoiceLineXML.getAdjustmentReasonCode() == null
                            || "".equals(invoiceLineXML.
                                    getAdjustmentReasonCode().trim()))) {
                        invoiceLine.setAdjustmentReason(getAdjustmentReason(
                                trans,
                                invoicereasonCode));
                        invoiceLineXML.setAdjustmentReasonCode(invoicereasonCode);
                    } else {
                        invoiceLine.setAdjustmentReason(getAdjustmentReason(
                                trans,
                                invoiceLineXML.getAdjustmentReasonCode()));
                    }
                    // Any non-null code, even an empty one, takes this branch: the adjusted amount
                    // is the line amount plus the handheld adjustment, rounded to two decimals. A
                    // line of 50.00 with -12.50 gets 37.50; with an empty code and no adjustment
                    // it gets 50.00. A null code sets both values to 0.
                    if (invoiceLineXML.getAdjustmentReasonCode() != null) {
                        invoiceLine.setAdjustmentPDAAmount(ABSUtil.round(
                                invoiceLineXML.getAdjustmentAmount(),
                                2));
                        invoiceLine.setAdjustmentAmount(invoiceLine.getAmount()
                                + invoiceLineXML.getAdjustmentAmount());
                        invoiceLine.setAdjustmentAmount(ABSUtil.round(
                                invoiceLine.getAdjustmentAmount(),
                                2));
                    } else {
                        invoiceLine.setAdjustmentAmount(0);
                        invoiceLine.setAdjustmentPDAAmount(0);
                    }

                    // Various lines also take the over amount sent by the handheld.
                    if (invoiceLine instanceof InvoiceLineVarious) {
                        ((InvoiceLineVarious) invoiceLine).setOverAmount(invoiceLineXML.getOverAmount());
                    }

                    // Only extended lines count toward the expected pay-this total, and only when
                    // the header has no reason code. For lines of 20.00 and 30.00 with -5.00 on
                    // the second, the sum is 20.00 + 25.00 = 45.00; plus adjustments stay 0 and
                    // minus adjustments become 5.00, since the negative value is subtracted.
                    if (invoiceLine.isExtend() && notadjreasoncode) {// add invoice
                        // line
                        // amount to
						// payThisAmount

                        if (invoiceLineXML.getAdjustmentAmount()
                                == 0) {
                            sumPayThisAmount += invoiceLine.getAmount();
                        } else {
                            sumPayThisAmount += invoiceLine.getAdjustmentAmount();

                            if (invoiceLineXML.getAdjustmentAmount() >= 0) {
                                sumTotalPlusAdjustments += invoiceLineXML.getAdjustmentAmount();
                            } else {
                                sumTotalMinusAdjustments -= invoiceLineXML.getAdjustmentAmount();
                            }
                        }
                    }

                    // The line is stored before the code lookups and order adjustments, which read
                    // its values but do not change it.
                    pdInvoiceLine.storeInfo(trans, invoiceLine);

                    vers = Double.parseDouble(configVersion);
                    // From config version 4.0 product lines resolve product, size and finishing
                    // method IDs from their codes; each failed lookup leaves -1. Only the product
                    // failure is logged conditionally, at debug level 6. The IDs feed the
                    // straight-even-return lookup further down.
                    if (vers >= 4.0) {
                        if (invoiceLine instanceof InvoiceLineProduct) {
                            prodID = -1;
                            if (!(invoiceLineXML.getCode() == null || invoiceLineXML.
                                    getCode().equals(""))) {
                                try {
                                    prodID = HelperService.getIDByCode(trans,
                                            "PRODUCT",
                                            "CODE",
                                            "PRODUCT_ID",
                                            invoiceLineXML.getCode());
                                } catch (Exception e) {
                                    if (debugLevel >= 6) {
                                        writeInLog(log,
                                                "Error when determine product "
                                                        + invoiceLineXML.getCode()
                                                        + " for invoice "
                                                        + invoice.getInvoiceNumber(),
                                                3);
                                    }

                                }

                            }
                            sizeID = -1;
                            try {
                                if (!(invoiceLineXML.getSizeCode() == null
                                        || invoiceLineXML.getSizeCode().
                                                equals(""))) {
                                    sizeID = HelperService.getIDByCode(trans,
                                            "SIZEDEFINITION",
                                            "CODE",
                                            "SIZEDEFINITION_ID",
                                            invoiceLineXML.getSizeCode());
                                }
                            } catch (Exception e) {
                                writeInLog(log,
                                        "Error when determine sizedefinition "
                                                + invoiceLineXML.getSizeCode()
                                                + " for invoice "
                                                + invoice.getInvoiceNumber(),
                                        3);
                            }
                            finID = -1;
                            try {
                                if (!(invoiceLineXML.getFinCode() == null
                                        || invoiceLineXML.getFinCode().equals(""
                                        ))) {
                                    finID = HelperService.getIDByCode(trans,
                                            "FINISHINGMETHOD", "CODE",
                                            "FINISHINGMETHOD_ID",
                                            invoiceLineXML.getFinCode()
                                    );
                                }
                            } catch (Exception e) {
                                writeInLog(log,
                                        "Error when determine finishing method "
                                                + invoiceLineXML.getFinCode()
                                                + " for invoice "
                                                + invoice.getInvoiceNumber(),
                                        3);
                            }
                        }
                    }
                    // A non-blank ordering reason code with a non-zero order quantity records an
                    // order adjustment keyed by the invoice line ID; failures in this block are
                    // logged and do not abort the import.
                    if (!(invoiceLineXML.getOrderingReasonCode()
                            == null
                            || "".equals(invoiceLineXML.
                                            getOrderingReasonCode().trim()))
                            && invoiceLineXML.getOrderQty() != 0) {
                        if (debugLevel >= 1) {
                            if (proxyPL != null) {
                                proxyPL.setMessage("Create invoiceline adjustment"
                                        + " for "
                                        + invoiceLine.getInvoiceHeader().
                                                getInvoiceNumber()
                                        + " "
                                        + invoiceLine.getLineNumber()
                                );
                            }
                            writeInLog(log,
                                    "Create invoiceline adjustment"
                                            + " for "
                                            + invoiceLine.getInvoiceHeader().
                                                    getInvoiceNumber()
                                            + " "
                                            + invoiceLine.getLineNumber(),
                                    5);
                        }
                        InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(
                                invoiceLineXML.getID());

                        invoiceLineAdjust.setID(invoiceLineXML.getID());
                        invoiceLineAdjust.setQuantity(invoiceLineXML.getOrderQty());
                        ReasonCode reasoncode = null;
                        try {
                            // The reason code is looked up by its ordering code and loaded, since
                            // its inventory trigger decides whether the adjustment gets an end
                            // date.
                            long id = HelperService.getIDByCode(trans,
                                    "REASONCODE",
                                    "CODE",
                                    "REASONCODE_ID",
                                    invoiceLineXML.getOrderingReasonCode()
                            );

                            reasoncode = new ReasonCode(id);
                            pdReasonCode.loadInfo(trans, reasoncode);

                          
                            invoiceLineAdjust.setReasonCode(reasoncode);

                            try {
                                // The start date is the next delivery date computed for the line
                                // by getDefaultStartDateForInvoiceLineAdjust; trigger 3 adds an
                                // end date 7 days after that start.
                                invoiceLineAdjust.setStartDate(getDefaultStartDateForInvoiceLineAdjust(trans,
                                        invoiceLineAdjust.getID()));
                                if (reasoncode.getInventoryTrigger()
                                        == 3) {
                                    invoiceLineAdjust.setEndDate(ABSUtil.
                                            getDatePlusDays(invoiceLineAdjust.
                                                            getStartDate(),
                                                    7));
                                }
                            } catch (ServerArchipelException ex) {
                                // A failed start-date calculation is written to the route log when
                                // there is one, otherwise to the server log; the adjustment is
                                // still saved.
                                if (log != null) {
                                    writeInLog(log,
                                            "Error customer has no visit days "
                                            + "or No delivery scheme found "
                                            + "for customer!",
                                            1);
                                } else {
                                    ExceptionHandlerServer.
                                            handleWithLogOnly(ex,
                                                    "Error customer has no visit days "
                                                    + "or No delivery scheme found "
                                                    + "for customer!");

                                }
                            }

                            try {
                                // With no computed start date, the adjustment starts 7 days after
                                // the invoice date.
                                if (invoiceLineAdjust.getStartDate() == null) {
                                    java.sql.Date nextSQLWeek = ABSUtil.getDatePlusDays(
                                            invoice.getInvoiceDate(), 7);
                                    invoiceLineAdjust.setStartDate(nextSQLWeek);

                                }
                                // An adjustment for this line may already exist, so a failed
                                // insert is retried as an update; if that fails too it is only
                                // logged.
                                pdInvoiceLineAdjust.create(trans, invoiceLineAdjust, false);
                            } catch (Exception e1) {
                                try {
                                    pdInvoiceLineAdjust.store(trans, invoiceLineAdjust);
                                } catch (Exception e2) {

                                    writeInLog(log,
                                            e2.getMessage(),
                                            3);
                                    ExceptionHandlerServer
                                            .handleWithLogOnly(e2,
                                                    e2.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            writeInLog(log,
                                    e.getMessage(),
                                    3);
                            ExceptionHandlerServer
                                    .handleWithLogOnly(e,
                                            e.getMessage());

                        }
                    }
                    if (debugLevel >= 1) {
                        writeInLog(log,
                                " import from PDA invoice line number "
                                        + invoiceLine.getLineNumber(),
                                5);
                    }

                    vers = Double.parseDouble(configVersion);
                    if (vers >= 7.0) {
                        // From config version 7.0, a non-zero pick-up quantity on a line with SER
                        // 1 or 2 updates the matching delivery and pick-up records for this
                        // customer, stop, product, size, finishing method and invoice date; IDs
                        // left at -1 are passed as they are. Errors are only logged.
                        try {
                            // if there is something to be picked up
                            if ((invoiceLineXML.getPickUpQty() != 0)
                                    && ((invoiceLineXML.getSER() == 1L)
                                    || (invoiceLineXML.getSER() == 2L))) {
                                // get all deliveries and pick ups for this customer, stop, product, size, finishing method and invoice date
                                ArrayList aStraightEvenReturn = pdStraightEvenReturn.getAllDeliveriesAndPickUpsForRAImport(trans,
                                        stop.getCustomer().getID(),
                                        stop.getID(),
                                        prodID,
                                        sizeID,
                                        finID,
                                        invoice.getInvoiceDate(),
                                        invoiceLineXML.getPickUpQty());
                                if (aStraightEvenReturn != null && aStraightEvenReturn.size() > 0) {
                                    pdStraightEvenReturn.updateAllDeliveriesAndPickUps(trans, routeControl, aStraightEvenReturn);
                                    updateSTRAIGHTEVENRETURNSTATUS = true;
                                }
                            }
                        } catch (Exception e1) {
                            writeInLog(log, e1.getMessage(), 3);
                            ExceptionHandlerServer.handleWithLogOnly(e1, e1.getMessage());
                        }
                    }

                    // The handheld values are copied onto the matching line of the invoice loaded
                    // at the top, matched by ID, so the minimum amount and tax steps below work
                    // with the updated lines.
                    Iterator it = invoice.getInvoiceLines().iterator();
                    while (it.hasNext()) {
                        InvoiceLine il = (InvoiceLine) it.next();
                        if (il.getID() == invoiceLine.getID()) {
                            il.setAdjustmentPDAAmount(invoiceLine.getAdjustmentPDAAmount());
                            il.setTaxType(invoiceLine.getTaxType());
                            il.setTaxGroup(invoiceLine.getTaxGroup());
                            il.setAmount(invoiceLine.getAmount());
                            il.setAdjustmentReason(invoiceLine.getAdjustmentReason());
                            il.setExtend(invoiceLine.isExtend());
                            il.setInvoiceLineType(invoiceLine.getInvoiceLineType());
                            il.setAdjustmentAmount(invoiceLine.getAdjustmentAmount());
                        }

                    }
                }

                // The customer is loaded because its minimum invoice amount for this invoice is
                // read next.
                pdCustomer.loadInfo(trans, invoice.getCustomer());

                double minInvoiceAmountPerCustomer = invoice.getCustomer().getMinimumInvoiceAmount(invoice);
                boolean createMinInvAmount = invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans);
                // a minimum invoice amount line is only needed when the invoice stays below the customer's minimum
                if (sumPayThisAmount <= 0
                        || minInvoiceAmountPerCustomer <= 0
                        || sumPayThisAmount >= minInvoiceAmountPerCustomer) {
                    // With a minimum of 25.00, a line sum of 18.00 keeps the flag and adds a
                    // minimum line, while 30.00, 0 or a minimum of 0 clears it. The flag also
                    // needs the plant to define the minimum-amount line type.
                    createMinInvAmount = false;
                }

                if (createMinInvAmount) {
                    // The shared instance is refreshed for this customer, and its state with tax
                    // group, city and county tax data are loaded before minimum lines and taxes
                    // are recalculated.
                    invoiceManualMaintenance.refreshDBInfoForManualIH(trans,
                            invoice.getCustomer().getID()
                    );
                    if (invoice.getCustomer().getStates() != null) {
                        pdStates.load(trans, invoice.getCustomer().getStates());
                        invoiceManualMaintenance.loadStatesTaxGroup(trans,
                                invoice.getCustomer().getStates());
                    }
                    if (invoice.getCustomer().getCityTaxAuthority() != null) {
                        pdCityCounty.load(trans, invoice.getCustomer().getCityTaxAuthority());
                    }
                    if (invoice.getCustomer().getCountyTaxAuthority() != null) {
                        pdCityCounty.load(trans, invoice.getCustomer().getCountyTaxAuthority());
                    }

                    // Adds or updates the minimum invoice amount line on the in-memory invoice;
                    // taxes are then recalculated by RouteAssistantMergeWS with the same
                    // maintenance instance.
                    invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans,
                            invoice,
                            createMinInvAmount,
                            true,
                            true);

                    RouteAssistantMergeWS ra = new RouteAssistantMergeWS(this.getSession(), plant);
                    ra.updateTaxes(trans, invoice, invoiceManualMaintenance);

                    // now calculate the pay this amount!
                    double invoicePayThisAmount = 0.0;
                    // Pay-this is recomputed from the updated lines: lines with an adjustment
                    // reason contribute their adjustment amount, the others their amount.
                    double amounts = 0.0;
                    double adjAmounts = 0.0;
                    Iterator it = invoice.getInvoiceLines().iterator();
                    ReasonCode lastReasonCodeFromList = null;
                    while (it.hasNext()) {
                        InvoiceLine il = (InvoiceLine) it.next();
                        // The last reason seen in line order is remembered, so a type 17 line that
                        // follows an adjusted line inherits that reason.
                        if (il.getAdjustmentReason() != null) {
                            lastReasonCodeFromList = il.getAdjustmentReason();
                        }
                        // With line A adjusted to 10.00, line B of 8.00 unadjusted and then a type
                        // 17 line of 7.00, the type 17 line becomes adjustment 7.00 with amount 0
                        // and is stored, and pay-this is 10.00 + 8.00 + 7.00 = 25.00.
                        if ((il.getInvoiceLineType().getType() == 17)
                                && (lastReasonCodeFromList != null)) {
                            double minAmount = il.getAmount();
                            il.setAdjustmentAmount(minAmount);
                            il.setAdjustmentReason(lastReasonCodeFromList);
                            il.setAmount(0d);
                            pdInvoiceLine.storeInfo(trans, il);
                        }
                        if (il.getAdjustmentReason() != null) {
                            adjAmounts += il.getAdjustmentAmount();
                        } else {
                            amounts += il.getAmount();
                        }
                    }
                    invoicePayThisAmount = amounts + adjAmounts;
                    // The recomputed value replaces both the header's pay-this and the line sum
                    // used by the checks below, and the header is stored.
                    invoice.setPayThisAmount(invoicePayThisAmount);
                    sumPayThisAmount = invoicePayThisAmount;
                    pdInvoiceHeader.storeInfo(trans, invoice);
                }
                // What is the actual 'Pay this amount' that I should have?
                sumPayThisAmount = ABSUtil.round(sumPayThisAmount,
                        2);
                // Sums are rounded to two decimals before they are compared with the header
                // values.
                sumTotalPlusAdjustments = ABSUtil.round(
                        sumTotalPlusAdjustments,
                        2);
                sumTotalMinusAdjustments = ABSUtil.round(
                        sumTotalMinusAdjustments,
                        2);

                if (debugLevel >= 6) {
                    writeInLog(log,
                            "invoice " + " "
                                    + invoice.getInvoiceNumber()
                                    + " payThisAmount = "
                                    + " "
                                    + invoice.getPayThisAmount(),
                            5);
                    writeInLog(log,
                            "sumPAyThisAmount=" + floatFormat.format(sumPayThisAmount),
                            5);
                }
                // The checks only write priority 3 log lines asking for correction in the
                // settlement form; the import goes on either way. The last one expects prebilled =
                // pay-this − plus + minus: pay-this 45.00, plus 0 and minus 5.00 expect prebilled
                // 50.00.
                if (notadjreasoncode) {
                    // validate the payment against the 'pay this amount' that I should have
                    if (invoice.getPayThisAmount() != sumPayThisAmount) {
                        writeInLog(log,
                                "Sum of invoicelines (=" + sumPayThisAmount 
                                        + ") does not match payThisAmount"
                                        + " invoice "
                                        + invoice.getPayThisAmount()
                                        + " for invoice "
                                        + invoice.getInvoiceNumber()
                                        + ", please solve this problem"
                                        + " in settlement form.",
                                3);
                    }
                    if (invoice.getTotalPlusAdjustment()
                            != sumTotalPlusAdjustments) {
                        writeInLog(
                                log,
                                "Sum of invoiceline plus adjustments "
                                        + "(=" + sumTotalPlusAdjustments + ")"
                                        + " does not match total invoice plus adjustment "
                                + invoice.getTotalPlusAdjustment()
                                        + "for invoice "
                                        + invoice.getInvoiceNumber(),
                                3
                        );
                    }
                    if (invoice.getTotalMinusAdjustment() != sumTotalMinusAdjustments) {
                        writeInLog(
                                log,
                                "Sum of invoiceline minus adjustments "
                                        + "(=" 
                                        + sumTotalMinusAdjustments + ")"
                                        + " does not match total invoice minus adjustment "
                                        + invoice.getTotalMinusAdjustment()
                                        + " for invoice "
                                        + invoice.getInvoiceNumber(),
                                3);
                    }
                    if (ABSUtil.round(invoice.getPreBilledAmount(), 2)
                            != ABSUtil.round((invoice.getPayThisAmount()
                                    - invoice.getTotalPlusAdjustment()
                                    + invoice.getTotalMinusAdjustment()), 2)) {
                        writeInLog(log,
                                "Invoice " + invoice.getInvoiceNumber() 
                                        + " " 
                                        + "pay this amount != prebilled + plus - minus"
                                        + " invoice.getPayThisAmount()=" 
                                        + invoice.getPayThisAmount()
                                        + " invoice.getTotalPlusAdjustment() ="
                                        + invoice.getTotalPlusAdjustment()
                                        + " invoice.getTotalMinusAdjustment() ="
                                        + invoice.getTotalMinusAdjustment()
                                        + " invoice.getPreBilledAmount() = "
                                        + invoice.getPreBilledAmount(),
                                3);
                        writeInLog(log, 
                                "Please solve this problem in settlement form!", 
                                3
                        );
                    }
                }

                // Sums line amounts or adjustments of this invoice with extend Y and two
                // invoiceLineType_id conditions for 18 and 14, each passed with second argument 2;
                // the rounded sum becomes the total excluding VAT.
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition(
                        "invoiceHeader",
                        1,
                        Long.valueOf(invoice.getID()),
                        9);
                sc.addCondition(
                        "invoiceLineType_id",
                        2,
                        Long.valueOf(18L),
                        9);
                sc.addCondition(
                        "extend",
                        1,
                        "Y",
                        9);
                sc.addCondition(
                        "invoiceLineType_id",
                        2,
                        Integer.valueOf(14),
                        9);

                double totalAmtExclVAT = ABSUtil.round(pdInvoiceLine.
                        getSumOfAmountsOrAdjustments(trans, sc), 2);
                invoice.setTotalAmountExclVAT(totalAmtExclVAT);
                pdInvoiceHeader.storeInfo(trans, invoice);

                // The check number is written by its own update, separately from the header store.
                pdInvoiceHeader.updateInvoiceCheckNumber(trans,
                        invoice.getID(), invoice.getCheckNumber());

                // Captured before the recalculation so the debug line can show old and new plus
                // and minus adjustments; the new values are read from the invoice object after the
                // update.
                String oldValues = "|"
                        + " old values plusAdj = "
                        + invoice.getTotalPlusAdjustment()
                        + ", minAdj = " + invoice.getTotalMinusAdjustment();
                if (pdInvoiceHeader.updateTotalPlusTotalMinusAdj(trans, invoice)) {
                    if (debugLevel >= 1) {
                        writeInLog(log,
                                "invoiceHeader totalMinusAdjustment/"
                                        + " totalPlusAdjustment has been recalculated "
                                        + invoice.getInvoiceNumber()
                                        + oldValues
                                        + " | new values plusAdj = "
                                        + invoice.getTotalPlusAdjustment()
                                        + ", minAdj = " + invoice.getTotalMinusAdjustment(),
                                5);
                    }
                }
                if (debugLevel >= 1) {
                    writeInLog(log,
                            "import invoice number "
                                    + invoice.getInvoiceNumber(),
                            5);
                }
                // write signature for the invoice
                if (invoiceXML.getSignature() != null) {
                    // The person identification is cut to its first six characters, so ABCDEFGH is
                    // stored as ABCDEF; shorter or null values pass unchanged.
                    String personIdentification
                            = invoiceXML.getPersonIdentification();
                    if (personIdentification != null && personIdentification.length() > 6) {
                        personIdentification = invoiceXML.
                                getPersonIdentification().substring(0, 6);
                    }

                    pdInvoiceHeader.createInvoiceSignature(trans, invoice.getID(), personIdentification,
                            invoiceXML.getSignature());
                    if (debugLevel >= 1) {
                        writeInLog(log, "create signature for invoice "
                                        + invoice.getInvoiceNumber(),
                                5);
                    }
                }
            } // iteration through invoices ends

            if (stopXML.getAllCalls() != null) {
                if (debugLevel >= 1) {
                    writeInLog(log, "start process cals", 5);
                }
                // import calls for the stops
                Iterator itCall = stopXML.getAllCalls().iterator();
                // Calls are processed in order; a null entry ends the loop, so calls after it are
                // not imported.
                while (itCall.hasNext()) {
                    long id;
                    CallXML callXML = (CallXML) itCall.next();
                    Contact call;
                    if (callXML == null) {
                        break;
                    }
                    int status = callXML.getStatus();
                    String contactCategory = callXML.getContactCategory();
                    int cp = callXML.getContactPerson();
                    ContactCategory ccateg = null;
                    ContactPerson cpers = null;
                    try {
                        // An unknown category is logged and leaves the call without a category.
                        id = HelperService.getIDByCode(trans,
                                "CONTACTCATEGORY", "CODE",
                                "CONTACTCATEGORY_ID",
                                contactCategory
                        );
                        ccateg = new ContactCategory(id);
                    } catch (Exception e) {
                        writeInLog(log,
                                "Contact Category with code " + contactCategory 
                                        + " " 
                                        + "not found !",
                                5);
                    }
                    try {
                        // msgError is updated before each step so the log line names the step that
                        // failed: finding the contact person by customer and number, or loading
                        // it.
                        msgError = "Fail to find contact person number = " + 
                                cp;
                        long contactPersonID
                                = HelperService.getIDByCode(trans,
                                        "CONTACTPERSON", "CONTACTPERSON_ID",
                                        "CUSTOMER_ID",
                                        Long.valueOf(stop.getCustomer().getID()),
                                        "CONTACTPERSONNUMBER",
                                        Integer.valueOf(cp));
                        msgError = "Fail to load contact personID = " + 
                                contactPersonID;
                        cpers = new ContactPerson(contactPersonID);

                        pdContactPerson.loadInfo(trans, cpers);
                    } catch (Exception e) {
                        writeInLog(log, msgError, 5);
                    }

                    // a call number of 20 or more characters is a new call made on the PDA,
                    // a shorter one refers to an existing call
                    if (callXML.getCallNumber().length() >= 20) {
                        // New calls take the next value of the sequence named after the session
                        // business unit's code, which may have been switched at the start of the
                        // stop.
                        call = new Contact();
                        long callNumber = pdContact.getSequenceNextVal(trans,
                                "SEQ_CONTACTMGR_"
                                        + this.getSession().
                                                getCurrentBusinessUnit().getCode()
                        );
                        call.setCallNumber(callNumber);
                        call.setCustomerLink(new CustomerLink(stop.
                                getCustomer().getID()));
                        call.setNewDate(routeControl.getDrivingDate());
                        call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
                        // Status 3 sets the in-progress date and status 4 the close date to the
                        // route's driving date; otherwise both get the maximum date, and the
                        // follow-up date always gets the maximum timestamp.
                        call.setInprogressDate((status == 3
                                ? routeControl.getDrivingDate()
                                : ABSUtil.getABSMaxDate()));
                        call.setCloseDate((status == 4
                                ? routeControl.getDrivingDate()
                                : ABSUtil.getABSMaxDate()));
                        call.setStatus(status);
                        call.setContactCategory(ccateg);
                        if (cpers != null) {
                            call.setContactPerson(cpers);
                            call.setContactPersonName(cpers.getName());
                        }
                        call.setCreatedByUser(this.getSession().
                                getSysUserProfile());
                        call.setCreatedByUserName(
                                routeControl.getDriver().getName());

                        call.setBusinessUnit(this.getSession().getCurrentBusinessUnit());
                        // Notes and follow-up notes longer than 500 characters keep only the first
                        // 500, so a 620-character note loses its last 120.
                        String notes = callXML.getNotes();
                        if (notes != null && notes.length() > 500) {
                            notes = notes.substring(0, 500);
                        }
                        String followupNotes = callXML.getFollowUpNotes();
                        if (followupNotes != null && followupNotes.length() > 500) {
                            followupNotes = followupNotes.substring(0, 500);
                        }
                        call.setContactNotes(notes);
                        call.setFollowUpNotes(followupNotes);
                        call.setShowOnRouteList(true);
                        call.setStop(new Stop(stop.getID()));
                        // The ID from create keys the voice message, so the recording is only
                        // stored after the call exists.
                        id = pdContact.create(trans, call);
                        if (callXML.getVoiceMessage() != null) {
                            ContactWav wav = new ContactWav(id);
                            wav.setContactWav(callXML.getVoiceMessage());
                            pdContactWav.create(trans, wav);
                            if (debugLevel >= 1) {
                                writeInLog(log,
                                        "create wav contact for "
                                                + " contact wav ID "
                                                + id,
                                        5);
                            }
                        }
                        if (debugLevel >= 1) {
                            writeInLog(log,
                                    "create call " + callNumber,
                                    5);
                        }
                    } else {
                        // Existing calls are found by numeric call number; a non-numeric or
                        // unknown number leaves the ID at 0, is logged and warned about, and the
                        // call is skipped.
                        id = 0L;
                        try {
                            id = HelperService.getIDByCode(trans,
                                    "CONTACT", "CALLNUMBER", "CONTACT_ID",
                                    Long.valueOf(callXML.getCallNumber()));

                        } catch (Exception e) {
                            writeInLog(log,
                                    "Contact with call number "
                                            + callXML.getCallNumber() + " "
                                            + "not found !",
                                    5);
                            writeInLog(log,
                                    "Import Contact not finished!",
                                    5);
                            if (proxyPL != null) {
                                proxyPL.setWarningMessage(
                                        "Contact with call number "
                                                + callXML.getCallNumber()
                                                + " " 
                                                + "not found, please check it can not be imported!"
                                );
                            }
                        }
                        if (id > 0) {
                            call = new Contact(id);
                            pdContact.load(trans, call);
                            // Dates and follow-up user change only when the status moves into 2, 3
                            // or 4 from a different status; repeating the stored status keeps its
                            // dates. Follow-up gets the driving date with the time built from 0.
                            if ((status == 2) && (call.getStatus() 
                                    != 2)) {
                                call.setFollowUpdate(ABSUtil.getSQLTimestamp(
                                                routeControl.getDrivingDate(),
                                                ABSUtil.fromLongToTime(0L)
                                        )
                                );
                                call.setFollowUpByUser(this.getSession().
                                        getSysUserProfile());
                                call.setFollowUpByUserName(this.getSession().getSysUserProfile().getName());
                            }
                            if ((status == 3) 
                                    && (call.getStatus() 
                                            != 3)) {
                                call.setInprogressDate(routeControl.
                                        getDrivingDate());
                            }
                            if ((status == 4) && (call.getStatus() 
                                    != 4)) {
                                call.setCloseDate(routeControl.getDrivingDate());
                            }
                            call.setStatus(status);
                            // The category is always overwritten, with null when its lookup
                            // failed; the contact person only when one was found.
                            call.setContactCategory(ccateg);
                            if (cpers != null) {
                                call.setContactPerson(cpers);
                                call.setContactPersonName(cpers.getName());
                            }
                            String notes = callXML.getNotes();
                            if (notes != null && notes.length() > 500) {
                                notes = notes.substring(0, 500);
                            }
                            String followupNotes = callXML.getFollowUpNotes();
                            if (followupNotes != null && followupNotes.length() > 500) {
                                followupNotes = followupNotes.substring(0, 500);
                            }
                            call.setContactNotes(notes);
                            call.setFollowUpNotes(followupNotes);
                            // A call keeps the stop it is already linked to; only unlinked calls
                            // are tied to this stop.
                            if (call.getStop() == null) {
                                call.setStop(new Stop(stop.getID()));
                            }
                            pdContact.store(trans, call);
                            if (callXML.getVoiceMessage() != null) {
                                // An existing recording is updated, otherwise a new one is created
                                // under the call's ID.
                                ContactWav wav = call.getContactWav();
                                if (wav == null) {
                                    wav = new ContactWav(call.getID());
                                }
                                wav.setContactWav(callXML.getVoiceMessage());
                                if (call.getContactWav() == null) {
                                    pdContactWav.create(trans, wav);
                                } else {
                                    pdContactWav.store(trans, wav);
                                }
                                if (debugLevel >= 1) {
                                    writeInLog(log,
                                            "create/store wav contact for "
                                                    + " contact wav ID "
                                                    + call.getID(),
                                            5);
                                }
                            }
                        }
                    }
                    if (debugLevel >= 1) {
                        writeInLog(log,
                                "store call " + callXML.getCallNumber(),
                                5);
                    }
                }
                if (debugLevel >= 1) {
                    writeInLog(log, "end start process cals", 5);
                }
            }

            if (proxyPL != null) {
                // Advanced once per stop, matching the size set before the loop.
                proxyPL.incrementSubUnitsBar();
            }
        } // iteration through stops ends
        // Safety results are only recorded for a route control whose truck has a non-empty code,
        // and only when a safety list was sent.
        if (routeControl.getTruck().getCode()
                != null && !routeControl.getTruck().getCode().equals("")) {
            if (safety != null) {
                if (debugLevel >= 1) {
                    writeInLog(log,
                            "  import safety ",
                            5);
                }
                Iterator it = safety.iterator();
                while (it.hasNext()) {
                    SafetyXML safetyXML = (SafetyXML) it.next();
                    // Items that are neither OK nor needing maintenance are ignored. Each matching
                    // per-truck check, found by safety code, plant and truck code, gets the
                    // driving date as last check date and a history row recording whether
                    // maintenance is needed.
                    if (safetyXML.isOk() || safetyXML.isNeedsMaintenance()) {
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("safetycheck_code",
                                1,
                                safetyXML.getCode(),
                                9);
                        sc.addCondition("plant",
                                1,
                                Long.valueOf(routeControl.getPlant().getID()),
                                9);
                        sc.addCondition("code",
                                1,
                                routeControl.getTruck().getCode(),
                                9);
                        ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(trans,sc);
                        if (safetyChecks != null && safetyChecks.size() > 0) {
                            Iterator it2 = safetyChecks.iterator();
                            while (it2.hasNext()) {
                                SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it2.next();
                                sct.setLastCheckDate(routeControl.getDrivingDate());
                                pdSafetyCheckPerTruck.store(trans, sct.getTruck().getID(), sct);
                                SafetyCheckHistory sch = new SafetyCheckHistory();
                                sch.setCheckDate(routeControl.getDrivingDate());
                                sch.setTruck(sct.getTruck());
                                sch.setSafetyCheck(sct.getSafetyCheck());
                                sch.setNeedsMaintenance(safetyXML.isNeedsMaintenance());
                                pdSafetyCheckHistory.create(trans, sch);
                            }
                        }

                    }
                }
            }
        }
        if (updateSTRAIGHTEVENRETURNSTATUS) {
            // Only set when at least one pick-up updated straight-even-return records.
            routeControl.setStraightEvenReturnStatus(1);
        }
        // Route control totals are rebuilt from its invoice headers, which by now hold the
        // imported values, and the route control is stored with all changes made above.
        pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans,
                routeControl
        );
        pdRouteControl.storeInfo(trans, routeControl);
        today = new Timestamp(System.currentTimeMillis());
        writeInLog(log,
                "Route "
                        + routeControl.getRoute().getRouteNumber()
                        + " for "
                        + sdftLog.format(today)
                        + " is successfully imported!",
                1);

        return routeControl;
    }

    // for auxiliary messages
    public void writeInLog(RALogFile log, String msg, int priority)
    {
        // A null log is ignored, so callers may pass null everywhere.
        if (log != null)
            log.write(msg, priority);
    }

// writeInLog;

    /**
     * Returns the default start date for the invoice_line adjustment in settlement (the next delivery date)
     * @param trans
     * @param invoiceLineID
     * @return
     * @throws ServerArchipelException
     */
    public Date getDefaultStartDateForInvoiceLineAdjust(Transaction trans, long invoiceLineID) throws ServerArchipelException
    {
        // The date is chosen by the delayed-even-exchange method of the customer's product list
        // entry for the line's product, size and finishing method. Any exception, including the
        // one thrown for method 4, is handled and gives null, which importRouteControl replaces
        // with the invoice date plus 7 days.
        try
        {
            Date nextDeliveryDate = null;
            InvoiceLineProduct ilp = pdInvoiceLine.getInvoiceLineProductForAdjustInSettlement(trans, invoiceLineID);
            // When no matching product line is found, null is returned before anything else is
            // looked up.
            if (ilp == null)
                return null;
            // Product, size and finishing method of the line must all be set; their IDs select the
            // customer's product list entry.
            long customerID = ilp.getInvoiceHeader().getCustomer().getID();
            long productID = ilp.getProduct().getID();
            long sideDefinitionID = ilp.getSizeDefinition().getID();
            long finishingMethodID = ilp.getFinishingMethod().getID();
            Date drivingDate = ilp.getInvoiceHeader().getRouteControl().getDrivingDate();

            Calendar cal = Calendar.getInstance();
            long delPointID = -1;
            long departmentID = -1;
            long dipID = -1;
            Date lastVisitDate = null;
            Route lastInRoute = null;

            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, ilp.getInvoiceHeader().getInvoiceDate(), customerID, productID,
                    sideDefinitionID, finishingMethodID);

            // Without a product list entry the method is -1, no case runs, and the driving date is
            // returned.
            int delayedEvenExchange = (plpc != null) ? plpc.getDelayedEvenExchange() : -1;

            /* department and delivery point of the customer's last distribution point */

            dipID = pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
            // The customer's last distribution point gives the department and delivery point used
            // by method 1 and by the last-route lookup.
            DistributionPoint dp = new DistributionPoint(dipID);
            pdDistributionPoint.loadInfo(trans, dp);
            departmentID = dp.getDepartment().getID();
            delPointID = dp.getDeliveryPoint().getID();
            ArrayList al = null;
            if (plpc != null && plpc.getProduct() != null)
            {
                // The result holds the last route at position 0 and the last visit date at
                // position 1; both stay null when there is no entry with a product.
                al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, drivingDate, plpc.getProduct().getTypeOfMerchandise(), delPointID);
                lastInRoute = (Route) al.get(0);
                lastVisitDate = (Date) al.get(1);
            }
            int maxDayNumber = -1;
            int actualDayNumber = -1;
            // Day of week in ABS numbering; method 3 compares delivery day IDs with it.
            int dayNumber = ABSUtil.getABSDayOfWeek(drivingDate); // day of week of the driving date
            if (plpc != null)
            {

                DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
                switch (delayedEvenExchange)
                {
                case 0:// standard
                {

                    // The entry and product are loaded fully because the type of merchandise and
                    // the delivery scheme lookups depend on them.
                    plpc.setProduct(new Product(productID));
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    pdProduct.loadInfo(trans, plpc.getProduct());
                    // Without a standard delivery line the base date moves 7 days forward; without
                    // its scheme the customer's first distinct delivery scheme is used, and no
                    // scheme at all returns null.
                    StandardDeliveryLine sdl = pdProductListPerCustomer.getMinFrequencyPerPLPC(trans, plpc.getID(), drivingDate);
                    DeliveryScheme ds = (sdl != null) ? sdl.getDeliveryScheme() : null;

                    if (sdl == null)
                    {
                        drivingDate = ABSUtil.getDatePlusDays(drivingDate, 7);
                    }
                    if (ds == null)
                    {
                        // fall back to the customer's first delivery scheme
                        ArrayList deliverySchemesPerCust = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(trans, customerID);
                        if (deliverySchemesPerCust == null || deliverySchemesPerCust.size() == 0)
                            return null;
                        ds = (DeliveryScheme) deliverySchemesPerCust.get(0);
                    }
                    // Delivery days of the chosen scheme are set on the entry before the next
                    // delivery date is computed from the base date.
                    plpc.setDeliveryDays(pdProductListPerCustomer.loadDeliveryDaysPerDeliveryScheme(trans, plpc.getID(), ds.getID(), customerID));
                    nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, ds, getSession().getCurrentBusinessUnit().getPlant(),
                            customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);
                }
                    break;
                case 1: // next delivery date after the last visit
                    try
                    {
                        plpc.setProduct(new Product(productID));

                        pdProductListPerCustomer.loadInfo(trans, plpc);
                        pdProduct.loadInfo(trans, plpc.getProduct());
                        // Searches from the day after the last visit for the department's next
                        // delivery date; if this fails, the error is handled and the raw last
                        // visit date is used.
                        lastVisitDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(lastVisitDate, 1), customerID, departmentID, 0, true);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandlerServer.handle(ex);
                    }
                    nextDeliveryDate = lastVisitDate;
                    break;
                case 2: // last visit date + 7 days
                {
                    // Last visit date plus 7 days.
                    nextDeliveryDate = ABSUtil.getDatePlusDays(lastVisitDate, 7);
                    break;
                }

                case 3:
                {

                    plpc.setProduct(new Product(productID));
                    pdProductListPerCustomer.loadInfo(trans, plpc);
                    pdProduct.loadInfo(trans, plpc.getProduct());
                    // Scans the customer's delivery days for this merchandise type: maxDayNumber
                    // becomes the highest day ID and actualDayNumber the highest ID below the
                    // driving day.
                    ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(trans, customerID, plpc.getProduct().getTypeOfMerchandise());
                    Iterator it = customerDeliveryDays.iterator();
                    while (it.hasNext())
                    {
                        Day day = (Day) it.next();
                        if (day.getID() > maxDayNumber)
                            maxDayNumber = (int) day.getID();

                        if (day.getID() < dayNumber && actualDayNumber <= day.getID())
                            actualDayNumber = (int) day.getID();

                    }

                    // With days 1, 3 and 5 and driving day 4, actual is 3: the calendar moves to
                    // day 3 of the driving date's week and adds 14 days. With driving day 1 no day
                    // lies below it, so day 5 of that week plus 7 days is used.
                    if (actualDayNumber < dayNumber && actualDayNumber > -1)
                    {
                        /* latest delivery day before the driving day, two weeks later */
                        cal.setTime(drivingDate);
                        // Setting DAY_OF_WEEK keeps the calendar in the week around the driving
                        // date, so the chosen day can lie before it.
                        cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(actualDayNumber));
                        nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 14);
                    }
                    else
                    {
                        /* last delivery day of the week, one week later */
                        cal.setTime(drivingDate);
                        cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(maxDayNumber));
                        nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 7);
                    }

                }
                    break;

                case 4:
                {
                    long routeID = ilp.getInvoiceHeader().getRouteControl().getID();
                    // routeID holds the route control ID; -999 throws a localized message with
                    // customer number and driving date, and the outer catch turns it into a null
                    // result.
                    if (routeID == -999)
                    {
                        Customer customer = new Customer(customerID);
                        pdCustomer.loadInfo(trans, customer);
                        throw new ServerArchipelException(getResourceBundle().getString("msgCompleteSoilTicket_16") + " " + customer.getNumber() + "/" + drivingDate);
                    }
                    nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(trans, routeID, customerID, drivingDate, cal);
                }

                    break;

                case 5: // = 14 days
                    // Methods 5 and 6 are fixed offsets of 14 and 28 days from the driving date.
                    nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 14);
                    break;
                case 6: // = 28 days
                    nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 28);
                    break;
                case 7:
                    // Method 7 uses the scheme from getDeeDeliveryScheme; without one no date is
                    // set and the driving date is returned.
                    if (plpc.getDeeDeliveryScheme() != null)
                    {
                        plpc.setProduct(new Product(productID));
                        pdProductListPerCustomer.loadInfo(trans, plpc);
                        pdProduct.loadInfo(trans, plpc.getProduct());
                        nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), getSession()
                                .getCurrentBusinessUnit().getPlant(), customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);

                    }
                    break;
                default:
                    break;
                }
            }

            // Falls back to the driving date, which method 0 may already have moved 7 days
            // forward.
            if (nextDeliveryDate != null)
                return nextDeliveryDate;
            else
                return drivingDate;
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }

// getDefaultStartDateForInvoiceLineAdjust;

    /**
     * Returns RouteControl for the specified route and delivery date.
     * 
     * @param trans
     * @param routeID
     * @param deliveryDate
     * @return
     * @throws ServerArchipelException
     */
    public RouteControl getRouteControlForRouteAndDate(Transaction trans, long routeID, Date deliveryDate) throws ServerArchipelException
    {
        // A route control found for the route and date gets its total amounts filled from its
        // invoice headers; none found gives null.
        RouteControl routecontrol = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
        if (routecontrol != null)
            routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans.getConnection(), routecontrol);
        return routecontrol;
    }

// getRouteControlForRouteAndDate;

    /**
     * Returns corresponding InvoiceLine for the specified InvoiceLine ID; type of the returned invoice line (for example InvoiceLineProduct)
     * depends on the type of the specified invoice line.
     * 
     * @param trans
     * @param id
     * @return
     * @throws ServerArchipelException
     */
    public PersistentObject getInvoiceLine(Transaction trans, long id) throws ServerArchipelException
    {
        // The line type decides the subclass: type 29 is loaded as InvoiceLineExcessAmount,
        // non-product types as InvoiceLineVarious, all others as InvoiceLineProduct. An unknown ID
        // throws NoDataFoundException.
        InvoiceLineType invoiceLineType = pdInvoiceLine.getInvoiceLineTypeForInvoiceLine(trans, id);
        if (invoiceLineType == null)
            throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");

        InvoiceLine obj;
        if (invoiceLineType.getType() == 29)
        {
            obj = new InvoiceLineExcessAmount(id);
        }
        else if (!InvoiceLine.isInvoiceLineProduct(invoiceLineType.getType()))
        {
            obj = new InvoiceLineVarious(id);
        }
        else
            obj = new InvoiceLineProduct(id);

        pdInvoiceLine.load(trans, obj);

        // A missing subtype description is fetched separately by line ID.
        if (obj.getInvoicelineSubTypeDescription() == null)
            obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(trans, obj.getID()));

        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
        // The cost center is only attached when settlement is not active.
        if (!invoiceManualMaintenance.isSettlementActive())
        {
            obj.setCostCenter(pdInvoiceLine.getCostCenter(trans, obj.getID()));
        }

        boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
        // Outside the US tax definition, the line's tax group is replaced by the group with the
        // same code for the taxable country when both exist; otherwise the loaded group stays.
        if (obj.getTaxGroup() != null && !isTaxDefinitionUS)
        {
            Country country = pdCountry.getTaxableCountry(trans);
            if (country != null)
            {
                TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(trans, obj.getTaxGroup().getCode(), country.getID());
                if (taxGroup != null)
                {
                    obj.setTaxGroup(taxGroup);
                }
            }
        }
        return obj;
    }

// getInvoiceLine;

    /**
     * Returns true if special charge, minimum invoice amount or tax invoice line type is defined for the current business unit plant; otherwise false.
     * 
     * @param trans
     * @return
     * @throws ServerArchipelException
     */
    public boolean isInvoiceLineTypeDefinedForPlant(Transaction trans, int type) throws ServerArchipelException
    {
        // Type 17 asks about the minimum invoice amount line type, 16 about special charges and 18
        // about tax; any other type throws with the type in the message.
        InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
        invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
        if (type == 17)
            return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans);
        else if (type == 16)
            return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant(trans);
        else if (type == 18)
            return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans);
        else
            throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
    }

// isInvoiceLineTypeDefinedForPlant;

    /**
     * Fills the default data of a new automatic replacement invoice line from the given source product invoice line.
     * 
     * @param trans
     * @param invLine
     * @param newInvoiceLine
     * @throws ServerArchipelException
     */
    public void fillPSFMInfoForInvoiceLine(Transaction trans, InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException
    {

        // invLine must be an InvoiceLineProduct with a product list entry, and newInvoiceLine must
        // be an InvoiceLineProduct too, since both are cast below. The new line gets line type 8,
        // subtype 0 and the same header.
        newInvoiceLine.setInvoiceHeader(invLine.getInvoiceHeader());
        newInvoiceLine.setInvoiceLineType(pdInvoiceLineType.getInvoiceLineTypeForType(trans, 8));
        newInvoiceLine.setInvoiceLineSubType(0);
        // The entry's custom code and description win over the product's own; a product
        // description missing for the session language causes one product load first.
        newInvoiceLine.setCode((((InvoiceLineProduct) invLine).getPLPC().getCustomCode() != null) ? ((InvoiceLineProduct) invLine).getPLPC().getCustomCode() : ((InvoiceLineProduct) invLine)
                .getPLPC().getProduct().getCode());

        if (((InvoiceLineProduct) invLine).getPLPC().getCustomDescription() != null)
            newInvoiceLine.setDescription(((InvoiceLineProduct) invLine).getPLPC().getCustomDescription());
        else
        {
            if (((InvoiceLineProduct) invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()) == null)
                pdProduct.load(trans, ((InvoiceLineProduct) invLine).getPLPC().getProduct());
            newInvoiceLine.setDescription(((InvoiceLineProduct) invLine).getPLPC().getProduct().getDescription(getSession().getCurrentLanguage()).getDescription());
        }

        newInvoiceLine.setExtend(true);

        newInvoiceLine.setDiscountPercentage(0);// default

        PricesPDHelper pdPrices = new PricesPDHelper();
        // Price type 3 valid today for the entry; when none is found the new line keeps its
        // current price.
        GenericPrice genericPrice = pdPrices.findPrice(trans, 3, ((InvoiceLineProduct) invLine).getPLPC(), new Date(System.currentTimeMillis()));
        if (genericPrice != null)
            newInvoiceLine.setPrice(genericPrice.getPrice());

        // The header's customer is loaded; state, city and county are reloaded only when their
        // code is still the empty string.
        pdCustomer.load(newInvoiceLine.getInvoiceHeader().getCustomer());
        if (newInvoiceLine.getInvoiceHeader().getCustomer().getStates() != null && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getStates().getCode()))
            pdStates.load(newInvoiceLine.getInvoiceHeader().getCustomer().getStates());
        if (newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority() != null
                && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority().getTaxAuthorityCode()))
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCityTaxAuthority());

        if (newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority() != null
                && "".equals(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority().getTaxAuthorityCode()))
            pdCityCounty.load(newInvoiceLine.getInvoiceHeader().getCustomer().getCountyTaxAuthority());

        ((InvoiceLineProduct) invLine).getPLPC().setCustomer(newInvoiceLine.getInvoiceHeader().getCustomer());
        // Billed quantity is the source's billed quantity times the entry's percentage, passed
        // through ABSUtil.roundUpAutoReplQty: 43 × 5 / 100 = 2.15 before that call. The amount is
        // quantity times price, rounded to the currency's invoice decimals, so 3 at 1.25 gives
        // 3.75.
        newInvoiceLine.setBilledQty(ABSUtil.roundUpAutoReplQty(invLine.getBilledQty() * ((InvoiceLineProduct) invLine).getPLPC().getSrcPercentageBilledQty() / 100.00));
        newInvoiceLine.setAmount(
                ABSUtil.round(newInvoiceLine.getBilledQty() * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader().getCustomer().getCurrency().getInvoiceAmountDecimals()));

        newInvoiceLine.setAdjustmentReason(invLine.getAdjustmentReason());
        // An adjusted source makes the new line adjusted too: remaining items are billed plus
        // adjustment quantity, for instance 40 − 10 = 30, times the percentage gives the target
        // quantity, and the adjustment quantity is that minus the new billed quantity. The
        // adjustment amount prices billed plus adjustment quantity.
        if (invLine.getAdjustmentReason() != null)
        {
            // ongoing invoice line was adjusted; replacement invoice line is adjusted too; adjustment qty and amount are calculated as reduction of
            // adjusted remaining items in %, where no = old number of items
            double noRemainingItems = ((InvoiceLineProduct) invLine).getBilledQty() + ((InvoiceLineProduct) invLine).getAdjustmentBilledQty();
            long noSrcItems = ABSUtil.roundUpAutoReplQty(noRemainingItems * ((InvoiceLineProduct) invLine).getPLPC().getSrcPercentageBilledQty() / 100.00);
            newInvoiceLine.setAdjustmentBilledQty(noSrcItems - newInvoiceLine.getBilledQty());

            newInvoiceLine.setAdjustmentAmount(
                    ABSUtil.round((newInvoiceLine.getBilledQty() + newInvoiceLine.getAdjustmentBilledQty()) * newInvoiceLine.getPrice(), newInvoiceLine.getInvoiceHeader()
                            .getCustomer().getCurrency().getInvoiceAmountDecimals()));
        }
        else
        {
            newInvoiceLine.setAdjustmentBilledQty(0);
            newInvoiceLine.setAdjustmentAmount(0);
        }

        newInvoiceLine.setAdjustmentPermitted(true);

        // The tax group is the one related to the auto-replacement line type for this customer,
        // product and customer country.
        newInvoiceLine.setTaxGroup(pdTaxGroup.getRelatedTaxGroupForAutoReplacementInvoiceLineType(trans, newInvoiceLine.getInvoiceHeader().getCustomer().getID(),
                ((InvoiceLineProduct) invLine).getPLPC().getProduct().getID(), newInvoiceLine.getInvoiceHeader().getCustomer().getCountry().getID(), newInvoiceLine
                        .getInvoiceLineType().getID()));

        String taxDefinition = "";
        taxDefinition = AppServer.getStringSettingValue("TAXDEFINITION");
        // EU tax definition, or US with a non-taxable customer, gives tax type 0; otherwise the
        // line type's tax type applies.
        if (taxDefinition.equals("EU") || (taxDefinition.equals("US") && !newInvoiceLine.getInvoiceHeader().getCustomer().isTaxable()))
            newInvoiceLine.setTaxType(0);
        else
            newInvoiceLine.setTaxType(newInvoiceLine.getInvoiceLineType().getTaxType());

        // Inclusion in the minimum calculation follows the source line's type.
        newInvoiceLine.setSubjectToMinimum(invLine.getInvoiceLineType().isIncludeInMinimumCalc());

        newInvoiceLine.setRemark(null);
        newInvoiceLine.setProcessingBusinessUnit(invLine.getProcessingBusinessUnit());

        newInvoiceLine.setTurnoverGroup(((InvoiceLineProduct) invLine).getProduct().getReplacementTurnoverGroup());

        // Special charges are computed after header, type, price and tax are set, since the line
        // itself is passed to the calculation.
        newInvoiceLine.setAllSpecialCharges(getSpecialChargeCollection(trans, newInvoiceLine));
        // The remaining product fields copy the entry's product, finishing method and size plus
        // the source's product group, price factor and billing method, and reset quantities and
        // counts to 0.
        InvoiceLineProduct invLineProduct = (InvoiceLineProduct)invLine;
        
        // Set other attributes
        ((InvoiceLineProduct) newInvoiceLine).setPLPC(invLineProduct.getPLPC());
        ((InvoiceLineProduct) newInvoiceLine).setProduct(invLineProduct.getPLPC().getProduct());
        ((InvoiceLineProduct) newInvoiceLine).setFinishingMethod(invLineProduct.getPLPC().getFinishingMethod());
        ((InvoiceLineProduct) newInvoiceLine).setSizeDefinition(invLineProduct.getPLPC().getSizeDefinition());
        ((InvoiceLineProduct) newInvoiceLine).setProductListPerCustomer(new ProductListPerCustomer(invLineProduct.getPLPC().getID()));
        ((InvoiceLineProduct) newInvoiceLine).setWeighingCategory(null);
        ((InvoiceLineProduct) newInvoiceLine).setWearerEmployment(null);
        ((InvoiceLineProduct) newInvoiceLine).setInventoryQty(0);
        ((InvoiceLineProduct) newInvoiceLine).setInvoiceQtyColumn(0);
        ((InvoiceLineProduct) newInvoiceLine).setDeliveredQty(0);
        ((InvoiceLineProduct) newInvoiceLine).setProductGroup(invLineProduct.getProductGroup());//from src
        ((InvoiceLineProduct) newInvoiceLine).setAbusedQuantity(0);
        ((InvoiceLineProduct) newInvoiceLine).setSoilQuantity(0);
        ((InvoiceLineProduct) newInvoiceLine).setSoilCountMethod(0);
        ((InvoiceLineProduct) newInvoiceLine).setDelayedEvenExchange(0);
        ((InvoiceLineProduct) newInvoiceLine).setReplacementPrice(0);
        ((InvoiceLineProduct) newInvoiceLine).setQtyOverUnderUse(0);
        ((InvoiceLineProduct) newInvoiceLine).setPriceFactor(invLineProduct.getPriceFactor());
        ((InvoiceLineProduct) newInvoiceLine).setBillingMethod(invLineProduct.getBillingMethod());
        // Audit fields: current time and the session user's ID.
        newInvoiceLine.setTimestamp(new Timestamp(System.currentTimeMillis()));
        newInvoiceLine.setSystemUserID(getSession().getSysUserProfile().getID());
    }
// fillPSFMInfoForInvoiceLine;



	
    
    /**
     * Returns an ArrayList of SpecialCharge objects that wil contain a preloaded  
     * SpecialChargePrice arrayList.
     * @param trans Transaction objects fot DB connection
     * @param invoiceLine  InvoiceLine object along with InvoiceHeader parents
     */
    public ArrayList getSpecialChargeCollection(Transaction trans, InvoiceLine invoiceLine) throws ServerArchipelException{
    	// A fresh maintenance instance is refreshed before use, as elsewhere in this class.
    	InvoiceManualMaintenance invoiceManualMaintenance =new InvoiceManualMaintenance(getSession());
    	invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
    	return invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine);
    }

    /**
     * When this method is invoked, the passed InvoiceHeader and all its
     * children will be cancelled in back office soft.
     *
     * @param trans
     * @param invoiceHeaderToCancel
     * @throws ServerArchipelException
     */
    public void cancelInvoiceHeader(Transaction trans, InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException{
        ArrayList routeControls                     = new ArrayList();
        ArrayList addInvoices                       = null;

        // First search for any child invoices of the header to cancel.
        if (invoiceHeaderToCancel.getSplitUpCode() != null && invoiceHeaderToCancel.getCustomer() != null) {
            // Split-up children are only searched when the header has a split-up code and a
            // customer; the header itself is appended after them, so it is always in the list.
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
                    trans,
                    invoiceHeaderToCancel.getID(),
                    invoiceHeaderToCancel.getCustomer().getID(),
                    invoiceHeaderToCancel.getInvoiceDate(),
                    invoiceHeaderToCancel.getInvoiceFrequency().getID(),
                    invoiceHeaderToCancel.getInvoiceBusinessUnit().getID());
        }
        if (addInvoices == null) {
            addInvoices = new ArrayList();
        }
        addInvoices.add(invoiceHeaderToCancel);

        // First get all packingNotes that contained invoice lines on the invoices that are going to be cancelled.
        ArrayList packingNotesIDs = pdPackingNote.getPackingNotesForDeletedTestInvoices(trans, addInvoices);

        // Packing notes holding lines of any of these invoices are looked up first and updated
        // through updateInvoiceStatus with true.
        pdPackingNote.updateInvoiceStatus(trans, packingNotesIDs, true);

        // Delete unrelated loan transactions
        Iterator it = addInvoices.iterator();
        // Per invoice, unrelated loans are deleted for its packing note of origin 5, if it has
        // one.
        while (it.hasNext()) {
            InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();

            if (invoiceHeader.getRouteControl() != null) {
                if (!routeControls.contains(invoiceHeader.getRouteControl())) {
                    routeControls.add(invoiceHeader.getRouteControl());
                }
            }

            long packingNoteID = -1;

            try {
                // ExhaustedResultSetException means no such packing note; the ID stays -1 and the
                // invoice is skipped.
                packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(trans, invoiceHeader.getID(), 5);
            } catch (ExhaustedResultSetException e) {
            }

            if (packingNoteID > 0) {
                PackingNote packingNote = new PackingNote(packingNoteID);
                pdPackingNote.loadInfo(trans, packingNote);
                
                // Loans are found by delivery date, reference number and customer; a blank packing
                // note reference falls back to the invoice number.
                String referenceNumber = packingNote.getReferenceNumber();
                if (referenceNumber == null || referenceNumber.trim().equals("")) {
                    referenceNumber = String.valueOf(invoiceHeader.getInvoiceNumber());
                }

                if (invoiceHeader.getCustomer()!=null) {
                    pdUnrelatedLoan.deleteUnrelatedLoans(trans, packingNote.getDeliveryDate(), referenceNumber, invoiceHeader.getCustomer().getID());
                }
            }
        }

        // Set the new status
        long cancelledStatusID = AppServer.getInstance().getStatusID("IN", "3", getSession().getLocale());
        // Reset some additional information that was set during invoice generation
        pdInvoiceHeader.cleanAdditionalInfo(trans, addInvoices);
        // Status IN with code 3 is the cancelled status. Additional information is cleaned before
        // the headers get that status, and route control prebill and pay-this amounts are updated
        // afterwards.
        pdInvoiceHeader.cancelInvoiceHeader(trans, addInvoices, cancelledStatusID);
        // Update prebill history for all route controls
        pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, addInvoices);

        // Delete the created soil tickets for this invoice number
        pdSoilTicket.deleteSoilTickets(trans, invoiceHeaderToCancel.getInvoiceNumber());

        // Restore finance charge lines of the main invoice header
        if ( pdInvoiceHeader.existsInvoiceLinesFinanceCharge(trans, invoiceHeaderToCancel.getID())) {
            // Soil tickets, finance charges and wearer inventory are handled for the main invoice
            // only, not its split-up children, while route control invoice status is reset for all
            // of them.
            pdInvoiceHeader.updateFinanceChargeForCancel(trans, invoiceHeaderToCancel);
        }
        
        // Update route control status
        pdInvoiceHeader.resetRCInvoiceStatus(trans, addInvoices);
        
	    // Update the wearer inventory for the swing suit garments       
        pdWearerInventory.updateWearerInventoryForSwingSuitInvoicing(trans, invoiceHeaderToCancel.getID());
    }

    /**
     * This method will generate for the passed invoice a credit copy with its lines and
     * also for all the child invoices if they exist.
     *
     * @param trans database transaction
     * @param originalInvoiceHeader invoice to be credited.
     * @param restoreCutOff
     * @param createCreditInvoice
     * @return
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeaderAndAddInvoices(Transaction trans, InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException{
        // When a credit invoice is to be created for an invoice that has a parent ID of 0 or more
        // or is itself a credit of another invoice, split-up children are not included.
        ArrayList addInvoices = new ArrayList();
        boolean addSplitUp = true;
        if (createCreditInvoice && (originalInvoiceHeader.getParentInvoiceHeaderID() >= 0 ||
             originalInvoiceHeader.getCreditedInvoiceHeader() != null)) {
            // The invoice is already a child of some other invoice so we will not create credit for its additional invoices.
            addSplitUp = false;
        }

        if (originalInvoiceHeader.getSplitUpCode() != null && originalInvoiceHeader.getCustomer() != null && addSplitUp) {
            addInvoices = pdInvoiceHeader.getAddSplitUpInvoices(
                trans,
                originalInvoiceHeader.getID(),
                originalInvoiceHeader.getCustomer().getID(),
                originalInvoiceHeader.getInvoiceDate(),
                originalInvoiceHeader.getInvoiceFrequency().getID(),
                originalInvoiceHeader.getInvoiceBusinessUnit().getID(),
                0,
                "2");
        }

        if (addInvoices == null) {
            addInvoices = new ArrayList();
        }
        // The main invoice goes first so its comment becomes the pattern for the children: with
        // comment Credit for 1001 on invoice 1001 the pattern is Credit for XXX, and child 1002
        // gets Credit for 1002.
        addInvoices.add(0, originalInvoiceHeader);

        long idIH = -1L;

        Iterator it = addInvoices.iterator();
        String commentPattern = null;
        String comment = null;

        while (it.hasNext()) {
            InvoiceHeader ih = (InvoiceHeader)it.next();
            pdInvoiceHeader.load(trans, ih);

            // Comments are only rewritten for a split-up invoice whose children are included and
            // whose first comment is present; the list entry is replaced in place, so the caller's
            // list holds the last comment afterwards.
            if (originalInvoiceHeader.getSplitUpCode() != null && addSplitUp && invoiceComments!=null && invoiceComments.get(0) != null) {
                // Original credited invoice
                if (originalInvoiceHeader.getInvoiceNumber() == ih.getInvoiceNumber()) {
                    commentPattern = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), "XXX");
                    comment = ((String)invoiceComments.get(0)).replace(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(ih.getInvoiceNumber()));
                } else {
                    if (commentPattern != null) {
                        comment = commentPattern.replace("XXX", String.valueOf(ih.getInvoiceNumber()));
                    }
                }
                // Set the correct comment
                invoiceComments.set(0, comment);
            }

            // Each invoice is credited separately; the returned ID is that of the last credit
            // created, which is the main invoice's only when it has no children.
            idIH = addManualCreditInvoiceHeader(
                    trans,
                    ih,
                    restoreCutOff,
                    createCreditInvoice,
                    invoiceComments);
        }

        return idIH;
    }

    /**
     * This method will generate for the passed invoice a credit copy with its lines.
     *
     * @param trans database transaction
     * @param originalInvoiceHeader invoice to be credited.
     * @param restoreCutOff
     * @param createCreditInvoice
     * @return
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeader(Transaction trans, InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments) throws ServerArchipelException{
    	// isPartlyCredited false: a full credit, without the partial-credit tax and special charge
    	// recalculation.
    	return addManualCreditInvoiceHeader(trans, originalInvoiceHeader, restoreCutOff, createCreditInvoice, invoiceComments, false);
    }

    /**
     * This method will generate for the passed invoice a credit copy with its lines.
     *
     * @param trans database transaction
     * @param originalInvoiceHeader invoice to be credited.
     * @param restoreCutOff
     * @param createCreditInvoice
     * @param isPartlyCredited
     * @return
     * @throws ServerArchipelException
     */
    protected long addManualCreditInvoiceHeader(Transaction trans, InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice, ArrayList invoiceComments,
    		boolean isPartlyCredited) throws ServerArchipelException{
        // Stays -1 when no credit invoice is wanted; the credited flag is still written at the
        // end.
        long creditInvoiceHeaderID = -1;
        if (createCreditInvoice) {
            // Status for the credit invoice
            Status status = new Status();
            status.setStatusType("IN");
            status.setCode("1");
            // Status IN with code 1 is loaded by its unique index for the new credit invoice.
            pdStatus.loadByUniqueIndex(trans, status);
    
            // The list of invoice lines was not loaded, but we need to load the cost center information along with the
            // cost center report and cost report extra info lines.

            if (originalInvoiceHeader.getInvoiceLines() != null) {
                // Cost center, cost report, addition and extra info lines are loaded onto each
                // line before the copy is made; the credit lines write these lists again under
                // their new IDs below.
                Iterator itInvLines = originalInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine)itInvLines.next();
                    invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(trans, invLine.getID()));
                    invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(trans, invLine.getID()));
                    invLine.setAllCostReportExtraInfoLines(pdInvoiceLine.getCostReportExtraInfoLines(trans, invLine.getID()));
                    invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(trans, invLine.getID()));
                }
            }
            boolean hasBDE;
    
            try {
                // A failed module lookup counts as no BDE; the module changes how special charge
                // amounts are computed below.
                hasBDE = AppServer.getInstance().hasModule("BDE");
            } catch (Exception ex) {
                hasBDE = false;
            }
            //making the creditorder
            InvoiceHeader creditInvoiceHeader = originalInvoiceHeader.makeCreditCopy();
    
            // The copy gets the status loaded above, invoice type 2 and reset web visibility
            // fields.
            creditInvoiceHeader.setStatus(status);
            creditInvoiceHeader.setInvoiceType(2);
    
            creditInvoiceHeader.setShowOnWeb(0);
            creditInvoiceHeader.setShowOnWebSystemUserId(0);
            creditInvoiceHeader.setShowOnWebTimestamp(null);   	
    
    		// When comments are passed, entry 0 is the invoice comment and entry 1 the internal
    		// remark; both positions must exist.
    		if (invoiceComments != null){
    			creditInvoiceHeader.setInvoiceComments((String) invoiceComments.get(0));
    			creditInvoiceHeader.setInternalRemark((String) invoiceComments.get(1));
    		}
            
    		// Fill the customer address from settlement if the customer is a settlement customer.
    		Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
    		pdCustomer.loadInfo(trans, customer);
    		pdAddress.loadInfo(trans, customer.getVisitAddress());
	
    		InvoiceManualMaintenance invoiceManualMaintenance =new InvoiceManualMaintenance(getSession());
	    	invoiceManualMaintenance.refreshDBInfoForManualIH(trans, creditInvoiceHeader .getCustomer().getID());
	    	if (invoiceManualMaintenance.isSettlementActive()){
	    		creditInvoiceHeader.setAddress(customer.getVisitAddress());
	    	} else {
	            Address invAddress = customer.getInvoiceAddress();
	            if (invAddress == null) {
	                Customer debtor = new Customer(originalInvoiceHeader.getDebtor().getID());
	                pdCustomer.loadInfo(trans, debtor);
	                invAddress = debtor.getInvoiceAddress();
	            }
	                                   
	            if (invAddress != null) {
	                pdAddress.loadInfo(trans, invAddress);
	            }
	
	            creditInvoiceHeader.setAddress(invAddress);
	    	}
            
            // Reset specific information
            creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
            
            // Cash collected and external print date are reset, and the delivery address is the
            // customer's visit address.
            creditInvoiceHeader.setCashCollected(0);
            creditInvoiceHeader.setExternalPrintDate(null);
    
            // A debtor without billing info gets an empty one keyed by its ID before minimal
            // billing info is loaded.
            if (creditInvoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
                creditInvoiceHeader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(creditInvoiceHeader.getDebtor().getID()));
            }
    
            pdCustomerBillingInfo.loadMinimalInfo(trans, creditInvoiceHeader.getDebtor().getCustomerBillingInfo());
    
            // Any parent ID other than -999 marks the credit as added to a consolidated invoice.
            if (originalInvoiceHeader.getParentInvoiceHeaderID() != -999) {
                // Mark the credit invoice as added to a consolidated invoice.
                creditInvoiceHeader.setAddtoConsolidatedInv(true);
            }
    		// When settlement is activated, this doesn't assign the special number -999 to the invoice
    		if (!invoiceManualMaintenance.isSettlementActive()){
    			creditInvoiceHeader.setInvoiceNumber(-999);
            }
    
            // Save the credit invoice header and invoice lines in DB
            if (creditInvoiceHeader.getInvoiceLines() != null && creditInvoiceHeader.getInvoiceLines().size() != 0) {
                // With lines, InvoiceGenerator saves the header; a failure is only logged and
                // leaves the ID at -1.
                try {
                	creditInvoiceHeaderID =  (new InvoiceGenerator(getSession())).saveInvoiceHeader(
                            null, 
                            null, 
                            null, 
                            trans,
                            creditInvoiceHeader, 
                            "", 
                            false, 
                            false,
                            false,                            
                            true);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
                }
            }
            
            // Create the header if it was not saved above.
            if (creditInvoiceHeaderID == - 1 ) {
              // When nothing was saved, the header is created here; the credit lines are inserted
              // by pdInvoiceLine.create in the loop below.
              creditInvoiceHeaderID = pdInvoiceHeader.create(trans, creditInvoiceHeader);              
            }
    		creditInvoiceHeader.setID(creditInvoiceHeaderID);
    		
    		// HPL is recognised by the database code. Two maps cache, per prefixed tax group code,
    		// whether it exists for the customer's country and its description, so each code is
    		// queried once per credit.
    		boolean isCustomerHPL = AppServer.getInstance().getDatabaseCode() != null && AppServer.getInstance().getDatabaseCode().equals("HPL");
    		HashMap taxCodesPerCustomer = new HashMap();
    		HashMap taxDescrPerTaxGroupCode = new HashMap();
    		HashMap overAmountPerSpecialCharge = new HashMap();
            if (creditInvoiceHeader.getInvoiceLines() != null) {
    			
                Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine)itInvLines.next();
                    
                	if (isCustomerHPL){
    				   // For HPL, the credit lines use the tax group code prefixed with "-"
    				   // when such a tax group exists for the customer's country.
    					String newTaxGroupCode = null;
                    	// Tax lines (type 18) prefix their own code, other lines their tax group's
                    	// code, with a minus: a group code V21 becomes -V21. Only when -V21 exists
                    	// for the customer's country is the line changed.
                    	if (invLine.getInvoiceLineType().getType() == 18){ 
                    		newTaxGroupCode = "-" + invLine.getCode();
    					} else if (invLine.getTaxGroup() != null && invLine.getTaxGroup().getCode() != null && !invLine.getTaxGroup().getCode().trim().equals("")){
    						newTaxGroupCode = "-" + invLine.getTaxGroup().getCode();
    					}

    					if (newTaxGroupCode != null){
    								boolean changeTaxCode = false;
    						Boolean isDefinedPerCustomer = (Boolean) taxCodesPerCustomer.get(newTaxGroupCode);
    						if (isDefinedPerCustomer != null){
    							if (isDefinedPerCustomer.booleanValue())
    								changeTaxCode = true;
    						} else {
    							TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(trans, newTaxGroupCode, originalInvoiceHeader.getCustomer().getCountry().getID());
    							
    							taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
    							if (newTaxGroup != null)
    								taxDescrPerTaxGroupCode.put(newTaxGroupCode, newTaxGroup.getDescription());
    							if (newTaxGroup != null)
    								changeTaxCode = true;
    						}
    						if (changeTaxCode){
    							String newTaxGroupDescr = (String) taxDescrPerTaxGroupCode.get(newTaxGroupCode);
    							if (invLine.getInvoiceLineType().getType() == 18){ 
    								invLine.setCode(newTaxGroupCode);
    								if (newTaxGroupDescr != null)
    									invLine.setDescription(newTaxGroupDescr);
    							} else {
    								invLine.getTaxGroup().setCode(newTaxGroupCode);
    							}
    						}
    					}
    			   }
                    
                   // Get all SpecialCharge Lines, but save them last
                   if ( invLine.getInvoiceLineType().getID() == 16L) {
                	   // Lines of type ID 16 are left for the second loop, after the amounts they
                	   // are charged on have been summed.
                	   continue;
                   }
                   invLine.setInvoiceHeader( creditInvoiceHeader);
                   if (invLine.getProcessingBusinessUnit() == null) {
                       invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
                   }
                   
                   // Each credit line is inserted with a new ID and linked to the line it copies;
                   // its cost center, cost report, addition and extra info lists are recreated
                   // under the new ID.
                   long origInvoiceLineID = invLine.getID();
                   invLine.setID(pdInvoiceLine.create(trans, invLine));
                   pdInvoiceLine.updateCreditInvoiceLine(trans, origInvoiceLineID, invLine.getID());
                   pdInvoiceLine.createCostCenterInvoiceLines(trans, invLine.getID(), invLine.getAllCostCenterInvoiceLines());
                   pdInvoiceLine.createCostCenterReport(trans, invLine.getID(), invLine.getAllCostCenterReportLines());
                   pdInvoiceLine.createInvoiceLineAddition(trans, invLine.getID(), invLine.getAllInvoiceLineAdditions());
                   pdInvoiceLine.createCostReportExtraInfo(trans, invLine.getID(), invLine.getAllCostReportExtraInfoLines());

                   // If a line that applied a tax or special charge was credited, then also credit the tax or special charge
                   if (isPartlyCredited && ! isCustomerHPL && 
         				(originalInvoiceHeader.getParentInvoiceHeaderID() == -999 
         	            || originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())){
                	   // For a partial credit of a non-HPL invoice that is not a child (parent
                	   // -999 or itself), the tax lines are updated for this line and the header
                	   // is stored after every line.
                	   invoiceManualMaintenance.updateTaxGroupLines(trans, invLine, true, true);
                	   pdInvoiceHeader.storeUS(trans, creditInvoiceHeader);
                   }
                   
                   if (invLine.getAllSpecialCharges() != null) {
                	   Iterator itSpecialCharge = invLine.getAllSpecialCharges().iterator();
   			
                	   while(itSpecialCharge.hasNext()) {	
   					
                		   SpecialCharge specialCharge = (SpecialCharge)itSpecialCharge.next();
                		   // Fixed-amount charges are skipped; for the others the line amount is
                		   // added under the charge code, so lines of 100.00 and 50.00 carrying
                		   // charge SC give 150.00 for SC.
                		   if (specialCharge.isFixedAmount()) continue;
   						
                		   overAmountPerSpecialCharge.put(specialCharge.getCode(), 
                				   		(overAmountPerSpecialCharge.get(specialCharge.getCode()) != null ? 
                	    				 ((Double)overAmountPerSpecialCharge.get(specialCharge.getCode())).doubleValue() : 0)
                	    				+ invLine.getAmount());													
   					}   						
                   }                                                                   
                }

           		PricesPDHelper pdPrices = new PricesPDHelper();
                Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
                while (itSCInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine)itSCInvLines.next();
                    if (invLine.getInvoiceLineType().getID() != 16L){
                    	continue;
                    }
                    invLine.setInvoiceHeader(creditInvoiceHeader);
                    invLine.setProcessingBusinessUnit(getSession().getCurrentBusinessUnit());
    				// Get data for special charge invoice lines		
    				double amount = 0;	
    				if (overAmountPerSpecialCharge != null &&
    					overAmountPerSpecialCharge.get(invLine.getCode()) != null){
    					// A charge code with a summed base gets base × percentage / 100, rounded
    					// to the currency's decimals: 150.00 at 4 gives 6.00.
    					amount = ABSUtil.round(((Double)overAmountPerSpecialCharge.get(invLine.getCode())).doubleValue()*
    										((InvoiceLineVarious)invLine).getPercentage()/100,
    										invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
    				} else {
                    	// Otherwise, without BDE and not partly credited, the value is 1 ×
                    	// percentage / 100, rounded, plus the line amount when the percentage is
                    	// 0, so 4 gives 0.04. With BDE or a partial credit the line's own amount
                    	// is rounded.
                    	if (!hasBDE && !isPartlyCredited) {
    						amount = ABSUtil.round(1 * ((InvoiceLineVarious)invLine).getPercentage()/100,
    											   invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals()) +
    								(((InvoiceLineVarious)invLine).getPercentage() == 0 ? invLine.getAmount() : 0);
    					} else {
    						// Keep the line's own amount, rounded
    						amount = ABSUtil.round(invLine.getAmount(), invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                    	}
                    }        
                    // The computed amount only replaces the line amount for a partial credit; a
                    // full credit keeps the copied amount.
                    if (isPartlyCredited) {
                    	invLine.setAmount(amount);
                    }
                    invLine.setID(pdInvoiceLine.create(trans, invLine));
                    
                    // If a line that applied a tax or special charge was credited, then also credit the tax or special charge
                    if (isPartlyCredited && ! isCustomerHPL	        					
                			&& (	originalInvoiceHeader.getParentInvoiceHeaderID() == -999 
                					|| originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()))
                	{
                        // Reload the special charges of the customer.
                    	creditInvoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans, creditInvoiceHeader.getCustomer().getID()));
             	   
 				   		// Partial credit only: the customer's special charges are reloaded, and
 				   		// price lists of type 10 active at the header's end date are passed to the
 				   		// recalculation of special charge lines before the header is stored.
 				   		ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(
 						   trans, creditInvoiceHeader.getCustomer(), 10, 
								invLine.getInvoiceHeader().getEndDate(), true);

                	   invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, creditInvoiceHeader, true, true, specialChargePriceLists);
                	   pdInvoiceHeader.storeUS(trans, creditInvoiceHeader);
                	}
                }
                
                if (isPartlyCredited && ! isCustomerHPL	){
            	   // A partial non-HPL credit finishes by recomputing the header amounts from its
            	   // lines.
            	   pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, creditInvoiceHeader, true, false, true, false);
                }
            }
        }
        if (restoreCutOff) {
            // Credited becomes 2 with restoreCutOff and 1 without, and 3 for any partial credit
            // regardless of restoreCutOff; it is written with updateCredited whether or not a
            // credit was created.
            originalInvoiceHeader.setCredited(2);
        } else {
            originalInvoiceHeader.setCredited(1);
        }
        if (isPartlyCredited) originalInvoiceHeader.setCredited(3);
        
        // Set the 'Credited' flag on the original invoice header
        pdInvoiceHeader.updateCredited(trans, originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());

        return creditInvoiceHeaderID;
    }

    
    /**
     * Applies with the current date; see the six-argument version.
     */
    public void applyCash(Transaction trans, List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount) throws ServerArchipelException {
    	applyCash(trans, debits, parentTransactionID, difference, discount, null);
	}

	
	/**
	 * For each debit the credit is recorded against it, then a write-off for an open remainder and
	 * a discount credit may be created; with discount set, a new debit for the difference is
	 * created against the credit. All work stays in the caller's transaction, apart from a
	 * rollback on a non-duplicate create failure.
	 */
	public void applyCash(Transaction trans, List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Date applyDate) throws ServerArchipelException{
		Iterator<ARTransaction> i = debits.iterator();
		
		// Type IDs are resolved by debit/credit flag and type number: debit 2 marks debits applied
		// through their original transaction, debit 4 is used for the overpayment debit, credit 4
		// for discounts.
		long typeDebit2_id = HelperService.getIDByCode(trans, "ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 2);
		long typeDebit4_id = HelperService.getIDByCode(trans, "ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "D", "TYPENUMBER", 4);
		long typeCredit4_id = HelperService.getIDByCode(trans, "ARTRANSACTIONTYPE", "ARTRANSACTIONTYPE_ID", "DEBITCREDIT", "C", "TYPENUMBER", 4);

		// Apply date and timestamp come from applyDate when given, otherwise from the current
		// time; a missing session user is recorded as -1.
		Timestamp applyTimestampToday = (applyDate != null ? new Timestamp(applyDate.getTime()) : new Timestamp(System.currentTimeMillis()));
		long currentSystemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
		Date applyDateToday = applyDate != null ? applyDate : new Date(System.currentTimeMillis());

		ArrayList debitIDs = new ArrayList();

		ARTransaction creditTransaction = new ARTransaction(parentTransactionID);
		pdARTransaction.load(trans, creditTransaction);

		// tolerance of one unit beyond the currency's invoice amount decimals
		int decimals = creditTransaction.getCurrency().getInvoiceAmountDecimals();
		// Tolerance is one tenth of the smallest invoice unit: with 2 decimals the limit is 0.001.
		// Its sign follows the credit's amount; the comparison below uses its magnitude, so the
		// band is the same for negative credits.
		double limit = Math.pow(10.0D, -(decimals + 1));
		if (creditTransaction.getAmount() < 0) limit = -limit;

		while (i.hasNext()) {
			ARTransaction debitTransaction = i.next();
			
			// reload the debit transaction, its data is needed in the following lines
			pdARTransaction.load(trans, debitTransaction);
			// IDs of all debits are kept to choose the overpayment's invoice number after the
			// loop.
			debitIDs.add(debitTransaction.getID());

			CashApplication cashApplication = null;
			// Type-2 debits are applied against their original transaction. An existing
			// application for the same pair is increased by the debit's applied amount instead of
			// a second one being created.
			cashApplication = pdCashApplication.getExistingCashApplication(trans,
					debitTransaction.getARTransactionType().getID() == typeDebit2_id ? debitTransaction.getOriginalArtransaction() : debitTransaction.getID(), 
					creditTransaction.getID());
			if (cashApplication == null) {
				cashApplication = new CashApplication();
				cashApplication.setCreditARTransaction(creditTransaction);
				if (debitTransaction.getARTransactionType().getID() == typeDebit2_id) cashApplication.setDebitARTransaction(new ARTransaction(debitTransaction.getOriginalArtransaction()));
				else cashApplication.setDebitARTransaction(debitTransaction);
				cashApplication.setApplyDate(applyDateToday);
				cashApplication.setApplyTimestamp(applyTimestampToday);
				cashApplication.setApplySystemUserID(currentSystemUserID);
				cashApplication.setAmount(debitTransaction.getAppliedAmount());
				cashApplication.setUnapplyDate(null);
				cashApplication.setUnapplyTimestamp(null);
				cashApplication.setUnapplySystemUserID(-1);
				cashApplication.setUnapplied_YN(false);
				cashApplication.setOrigin((byte) 1);
				pdCashApplication.create(trans, cashApplication);
			} else {
				cashApplication.setAmount(cashApplication.getAmount() + debitTransaction.getAppliedAmount());
				pdCashApplication.store(trans, cashApplication);
			}

			// The debit is reloaded after the application so its total applied amount includes it,
			// then the credit's remit batch is stored on it.
			pdARTransaction.load(trans, debitTransaction);
			
			// remittance batch is set here
			debitTransaction.setRemitBatch(creditTransaction.getRemitBatch());
			pdARTransaction.store(trans, debitTransaction);

			pdARTransaction.loadInfo(trans, creditTransaction);
			
			double appliedAmount = debitTransaction.getTotalAppliedAmount();
			
			// An open remainder beyond the tolerance is written off when the debit has a write-off
			// type: amount 100.00 with 99.50 applied and no discount leaves 0.50. A negative
			// remainder only qualifies for a negative debit, such as −50.00 with −49.00 applied,
			// giving −1.00.
			if(Math.abs(debitTransaction.getAmount() - (appliedAmount + debitTransaction.getDiscount())) > Math.abs(limit)){
				double openDiff = (ABSUtil.round(debitTransaction.getAmount(), decimals) - (appliedAmount + debitTransaction.getDiscount()));
				if (((openDiff > 0) || (openDiff < 0 && debitTransaction.getAmount() < 0)) && debitTransaction.getWriteOff() != null){//propose a write off for this difference
					// The write-off copies the debit as a credit of the write-off type with origin
					// 6, dated like the credit transaction and in its remit batch, and is applied
					// to the debit for the remainder.
					ARTransaction arWriteOff = (ARTransaction) debitTransaction.makeCopy();
					arWriteOff.setDebitCredit("C");
					arWriteOff.setRemitIdentification(creditTransaction.getRemitIdentification());
					arWriteOff.setARTransactionType(debitTransaction.getWriteOff());
					arWriteOff.setAmount(openDiff);
					arWriteOff.setOrigin(6);
					arWriteOff.setOriginalArtransaction(debitTransaction.getOriginalArtransaction());
					arWriteOff.setARBalance(null);
					arWriteOff.setParentARTransaction(null);
					arWriteOff.setTotalAppliedAmount(0);
					arWriteOff.setRemitBatch(creditTransaction.getRemitBatch());
					
					arWriteOff.setArtransactionDate(creditTransaction.getArtransactionDate());
					
					pdARTransaction.create(trans, arWriteOff);

					CashApplication caWriteOff = new CashApplication();
					caWriteOff.setCreditARTransaction(arWriteOff);
					if (debitTransaction.getARTransactionType().getID() == typeDebit2_id) caWriteOff.setDebitARTransaction(new ARTransaction(debitTransaction.getOriginalArtransaction()));
					else caWriteOff.setDebitARTransaction(debitTransaction);
					caWriteOff.setApplyDate(applyDateToday);
					caWriteOff.setApplyTimestamp(applyTimestampToday);
					caWriteOff.setApplySystemUserID(currentSystemUserID);
					caWriteOff.setAmount(openDiff);
					caWriteOff.setUnapplyDate(null);
					caWriteOff.setUnapplyTimestamp(null);
					caWriteOff.setUnapplySystemUserID(-1);
					caWriteOff.setUnapplied_YN(false);
					caWriteOff.setOrigin((byte) 1);
					pdCashApplication.create(trans, caWriteOff);

					pdARTransaction.loadInfo(trans, debitTransaction);
					pdARTransaction.loadInfo(trans, arWriteOff);
				}
			}

			// A discount whose sign matches the credit's amount, positive for credits of 0 or more
			// and negative for negative credits, becomes a credit of type credit 4 for the rounded
			// discount, applied to the debit.
			if ((creditTransaction.getAmount() >= 0 && debitTransaction.getDiscount() > 0) || (creditTransaction.getAmount() < 0 && debitTransaction.getDiscount() < 0)){//propose a discount for this debit
				
				ARTransaction arDiscount = (ARTransaction) debitTransaction.makeCopy();
				arDiscount.setDebitCredit("C");
				arDiscount.setARTransactionType(new ARTransactionType(typeCredit4_id));
				arDiscount.setAmount(ABSUtil.round(debitTransaction.getDiscount(), decimals));
				arDiscount.setRemitBatch(creditTransaction.getRemitBatch());
				arDiscount.setARBalance(null);
				arDiscount.setParentARTransaction(null);
				arDiscount.setTotalAppliedAmount(0);

				arDiscount.setRemitIdentification(creditTransaction.getRemitIdentification());
				pdARTransaction.create(trans, arDiscount);

				CashApplication caDiscount = new CashApplication();
				caDiscount.setCreditARTransaction(arDiscount);
				if (debitTransaction.getARTransactionType().getID() == typeDebit2_id) caDiscount.setDebitARTransaction(new ARTransaction(debitTransaction.getOriginalArtransaction()));
				else caDiscount.setDebitARTransaction(debitTransaction);
				caDiscount.setApplyDate(applyDateToday);
				caDiscount.setApplyTimestamp(applyTimestampToday);
				caDiscount.setApplySystemUserID(currentSystemUserID);
				caDiscount.setAmount(ABSUtil.round(debitTransaction.getDiscount(), decimals));
				caDiscount.setUnapplyDate(null);
				caDiscount.setUnapplyTimestamp(null);
				caDiscount.setUnapplySystemUserID(-1);
				caDiscount.setUnapplied_YN(false);
				caDiscount.setOrigin((byte) 1);
				pdCashApplication.create(trans, caDiscount);

				pdARTransaction.loadInfo(trans, debitTransaction);
				pdARTransaction.loadInfo(trans, arDiscount);
			}
		}

		if (discount) {// if a new debit must be proposed due to the difference between the creditTransaction.amount and the amount(s) to apply, propose this 
			// The overpayment is a debit of type debit 4 copied from the credit, for the rounded
			// difference, and is applied against the credit.
			ARTransaction arOverpayment = (ARTransaction) creditTransaction.makeCopy();
			arOverpayment.setDebitCredit("D");
			arOverpayment.setAmount(ABSUtil.round(difference, decimals));
			arOverpayment.setARTransactionType(new ARTransactionType(typeDebit4_id));
			arOverpayment.setARBalance(null);
			arOverpayment.setTotalAppliedAmount(0);
			arOverpayment.setParentARTransaction(null);

			if (debitIDs!=null && debitIDs.size()>0){
				// It takes the highest invoice number among the applied debits.
				long maxInvoiceNumber = pdARTransaction.getMaxInvNumberForDebitsInApplyCash(trans, debitIDs);
				arOverpayment.setInvoiceNumber(maxInvoiceNumber);
			}
			
			// on a duplicate remittance identification, add or increase its "__" suffix and create again
			try{
				// On a duplicate index error the remit identification gets a __ suffix and one
				// retry: R100 becomes R100__1, R100__1 becomes R100__2, and a null one becomes
				// __1. A second failure propagates; other errors roll back the transaction and are
				// handled.
				pdARTransaction.create(trans, arOverpayment);
			}catch(Exception ex){
				if(ex instanceof SQLException && ((SQLException)ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX){
					int itemNo  = 1;
					String remitIdentif = null;
					if(arOverpayment.getRemitIdentification() != null){
						String ri = arOverpayment.getRemitIdentification();
						if(ri.lastIndexOf("__") != -1){
							int separator = ri.lastIndexOf("__");
							String suffix = ri.substring(separator + 2, ri.length());
							itemNo = Integer.parseInt(suffix) + 1;
							remitIdentif = ri.substring(0, separator + 2) + itemNo;
							arOverpayment.setRemitIdentification(remitIdentif);
						}else{
							ri = ri + "__" + itemNo;
							remitIdentif = ""+ri;
							arOverpayment.setRemitIdentification(remitIdentif);
						}
					}else{
						remitIdentif = "__" + itemNo;
						arOverpayment.setRemitIdentification(remitIdentif);
					}
					pdARTransaction.create(trans, arOverpayment);
				}else{
					if (trans != null)
						trans.rollback();
					ExceptionHandlerServer.handle(ex);
				}
			}

			CashApplication caOverpayment = new CashApplication();
			caOverpayment.setCreditARTransaction(creditTransaction);
			caOverpayment.setDebitARTransaction(arOverpayment);
			caOverpayment.setApplyDate(applyDateToday);
			caOverpayment.setApplyTimestamp(applyTimestampToday);
			caOverpayment.setApplySystemUserID(currentSystemUserID);
			caOverpayment.setAmount(ABSUtil.round(difference, decimals));
			caOverpayment.setUnapplyDate(null);
			caOverpayment.setUnapplyTimestamp(null);
			caOverpayment.setUnapplySystemUserID(-1);
			caOverpayment.setUnapplied_YN(false);
			caOverpayment.setOrigin((byte) 1);
			pdCashApplication.create(trans, caOverpayment);

			pdARTransaction.loadInfo(trans, creditTransaction);
			pdARTransaction.loadInfo(trans, arOverpayment);
		}
	}

	
	 /**
	  * Statement lines give invoice numbers, each turned into a document header of type 1; numbers
	  * that cannot be loaded are skipped. The result is null when no numbers were found and can be
	  * an empty list when none could be loaded.
	  */
	 public ArrayList getInvoicesToPrintForStatement(Transaction trans, ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException {
	        ArrayList result = null;
	        
	        result = pdStatementLine.getInvoicesToPrintForStatement(trans, statements, printStatementCutOffDateList);
	        
	        ArrayList invoices = null;
	        if(result != null && result.size() > 0){
	            invoices = new ArrayList();
	            Iterator it = result.iterator();
	            while (it.hasNext()){
	                Long invoiceNumberRef = (Long) it.next();
	                if(invoiceNumberRef != null){
	                    long invNr = invoiceNumberRef.longValue();
	                    InvoiceHeader h = null;
	                    try {
	                        h = pdInvoiceHeader.getDocumentHeaderByNumber(trans, invNr, 1);
	                    } catch (Exception ex) {
	                        h = null;
	                    }
	                    if(h != null){
	                        invoices.add(h);
	                    }
	                }
	            }
	        }
	        return invoices;
	    }

	
	/**
	 * Record-changed retry entry without bag tag handling.
	 */
	public void reloadSoilQuantities(Transaction trans, SoilHeader soilHeader, int countMode) throws ServerArchipelException{
		reloadSoilQuantities(trans, soilHeader, countMode, false);
	}

	/**
	 * Reloads the header of the same subtype; when the caller's header has lines, the database
	 * lines are reloaded and merged into the caller's lines. The caller's header then takes the
	 * stored timestamp and user, so the store the callers repeat is made against the current
	 * record.
	 */
	public void reloadSoilQuantities(Transaction trans, SoilHeader soilHeader, int countMode, boolean forBagTags) throws ServerArchipelException{
		SoilHeader newSoilHeader = null;
		if(soilHeader instanceof SoilCount){
			newSoilHeader = new SoilCount(soilHeader.getID());
			pdSoilCount.loadInfo(trans, (SoilCount) newSoilHeader);
		} else{
			newSoilHeader = new SoilTicket(soilHeader.getID());
			pdSoilTicket.loadInfo(trans, (SoilTicket) newSoilHeader);
		}

		if(soilHeader.getAllSoilLines() != null && soilHeader.getAllSoilLines().size() > 0){
			if(newSoilHeader instanceof SoilCount){
				newSoilHeader.setAllSoilLines(pdSoilCountLine.loadAll(trans, newSoilHeader.getID()));
			} else {
				newSoilHeader.setAllSoilLines(pdSoilTicketLine.loadAll(trans, newSoilHeader.getID()));
			}
			reloadSoilLines(newSoilHeader.getAllSoilLines(), soilHeader.getAllSoilLines(), newSoilHeader, countMode, forBagTags);
		}
		
		soilHeader.setTimestamp(newSoilHeader.getTimestamp());
		soilHeader.setSystemUserID(newSoilHeader.getSystemUserID());
	}

	
	/**
	 * Merges database counts into the caller's lines after a concurrent change. Only lines flagged
	 * U are merged; each is matched by ID, and a matched database line is removed so it cannot
	 * match again. A -999 on either side counts as 0 in the sums.
	 */
	public static void reloadSoilLines(ArrayList newSoilLines, ArrayList oldSoilLines, SoilHeader newSoilHeader, int countMode, boolean forBagTags){
    	if(newSoilLines != null && newSoilLines.size() > 0){
    		SoilLine scl = null;
    		SoilLine newScl = null;
    		Iterator it = oldSoilLines.iterator();
    		boolean found;
    		while (it.hasNext()){
    			scl = (SoilLine) it.next();
    			if(scl.getDbFlag() != 'U'){
    				continue;
    			}
    			found = false;
    			Iterator newIt = newSoilLines.iterator();
    			while (newIt.hasNext() && !found){
    				newScl = (SoilLine) newIt.next();
    				found = newScl.getID() == scl.getID();
    				if(found){
    					newIt.remove();
    				}
    			}
    			if(found){
					scl.setSystemUserID(newScl.getSystemUserID());
					scl.setTimestamp(newScl.getTimestamp());
					if(newSoilHeader instanceof SoilCount){
						// Count mode 1 takes abused and key pad counts from the database as they
						// are.
						if(countMode == 1){
							scl.setCountAbused(newScl.getCountAbused());
							scl.setCountKeyPad(newScl.getCountKeyPad());
						} else{
							// -999 marks an empty quantity
							if(scl.getAbused() != -999 && scl.getAbused() != 0){
								// Otherwise a local entry is added to the database count: database
								// key pad 10 plus locally counted 3 gives 13. Light frame and
								// converted counts are taken from the database when they differ,
								// heavy soil and clean return are added when locally non-zero.
								scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
							}
							if(scl.getCounted() != -999 && scl.getCounted() != 0){
								scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
							} else if (forBagTags){
								scl.setCountKeyPad(newScl.getCountKeyPad());
							}
							if(scl.getCountLightFrame() != newScl.getCountLightFrame()){
								scl.setCountLightFrame(newScl.getCountLightFrame());
							}
							if(scl.getCountConverted() != newScl.getCountConverted()){
								scl.setCountConverted(newScl.getCountConverted());
							}
							if(scl.getHeavySoil() != 0){
								scl.setCountHeavySoil(newScl.getCountHeavySoil() + scl.getHeavySoil());
							}
							if(scl.getCleanReturn() != 0){
								scl.setCountCleanReturn(newScl.getCountCleanReturn() + scl.getCleanReturn());
							}
						}
					} else{
						// Soil tickets add local abused and counted values the same way, but take
						// the database counts when there is no local value.
						if(scl.getAbused() != -999 && scl.getAbused() != 0){
							scl.setCountAbused((newScl.getCountAbused() != -999 ? newScl.getCountAbused() : 0) + (scl.getAbused() != -999 ? scl.getAbused() : 0));
						} else {
							scl.setCountAbused(newScl.getCountAbused());
						}
						if(scl.getCounted() != -999 && scl.getCounted() != 0){
							scl.setCountKeyPad((newScl.getCountKeyPad() != -999 ? newScl.getCountKeyPad() : 0) + (scl.getCounted() != -999 ? scl.getCounted() : 0));
						} else{
							scl.setCountKeyPad(newScl.getCountKeyPad());
						}
						if(scl.getCountLightFrame() != newScl.getCountLightFrame()){
							scl.setCountLightFrame(newScl.getCountLightFrame());
						}
						if(scl.getCountConverted() != newScl.getCountConverted()){
							scl.setCountConverted(newScl.getCountConverted());
						}
					}
				}
			}
    	}
	}

	
    /**
     * Stores a completed soil count, runs settlement and soil count processing and, with batch
     * jobs, records the count's department in the session's current batch job.
     */
    public void processCompleteSoilCount(Transaction trans, SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer) throws ServerArchipelException
    {
    	Date today = new Date(System.currentTimeMillis());
    	
        try
        {
        	// Count mode comes from the COUNTMODE setting only for client calls; other callers use
        	// 0.
        	int countMode=0;
        	
        	if (fromClient)
			{
				countMode = AppServer.getIntSettingValue("COUNTMODE");
			}
        	
        	// Without the INTERNALCALC module the whole count is stored at once, retrying after a
        	// merge when another user changed it; in count mode 1 it is only merged and not stored
        	// here.
        	if (!hasInternalCalcModule(trans))
            {
             	if (countMode != 1) 
             	{ 
             		try 
             		{
             			pdSoilCount.store(trans, soilCount); 
             		} 
             		catch (RecordChangedException rce)
				    {
						reloadSoilQuantities(trans, soilCount, countMode);
	            		pdSoilCount.store(trans, soilCount);
				    }
             	}
            	else
            	{
            		reloadSoilQuantities(trans, soilCount, countMode);
            	}
            }
            else
            {
            	// With the module, lines are grouped by their soil count ID in list order; each
            	// change of ID stores the previous group under a freshly loaded SoilCount. Lines
            	// must be ordered by soil count, since IDs A, B, A produce two separate groups for
            	// A.
            	ArrayList allLines = soilCount.getAllSoilLines();
				
				if (allLines != null && allLines.size() > 0)
				{
					long soilCountID = -1;
					ArrayList soilLinesTemp = new ArrayList();
					SoilCount soilCountTemp = null;
					for (int j = 0; j < allLines.size(); j++)
					{
					    SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
					    if (sclTemp.getSoilCount().getID() != soilCountID)
					    {
					        soilCountID = sclTemp.getSoilCount().getID();
					        
					        if (soilCountTemp != null)
							{
								if (countMode != 1) 
				             	{ 
				             		try 
				             		{
				             			pdSoilCount.store(trans, soilCountTemp); 
				             		} 
				             		catch (RecordChangedException rce)
								    {
										reloadSoilQuantities(trans, soilCountTemp, countMode);
					            		pdSoilCount.store(trans, soilCountTemp);
								    }
				             	}
				            	else
				            	{
				            		reloadSoilQuantities(trans, soilCountTemp, countMode);
				            	}
							}
					        
							soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
							pdSoilCount.loadInfo(trans, soilCountTemp);
							soilLinesTemp = new ArrayList();
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							soilLinesTemp.add(sclTemp);
						}
						else
						{
						    soilLinesTemp.add(sclTemp);
						}
					}
			
					// The last group is stored without the record-changed retry used for the
					// earlier groups.
					if (countMode != 1) { pdSoilCount.store(trans, soilCountTemp); } else{reloadSoilQuantities(trans, soilCountTemp, countMode);}
				}
            }
            
            SettlementAndSoilCountProcessing proc = new SettlementAndSoilCountProcessing(getSession());
            // The batch job flag is only passed on for client calls; the returned date may become
            // the planned delivery date below.
            Date date = proc.processCompleteSoilCount(trans, soilCount, (useBatchJob && fromClient) , cleanroomBatchID, customerContainer);
            
            boolean useWsp = false;
            try
            {
            	useWsp = AppServer.getInstance().hasModule("WSP");
            }
            catch (Exception e)
            {
            	ExceptionHandlerServer.handle(e);
            }

            
            // With batch jobs and WSP, the first free job for the department is taken; if none and
            // the session has no job, one for this workstation is tried. No job at all throws; a
            // job without workstation gets the session's workstation and is stored.
            if (useBatchJob && useWsp)
            {
            	BatchJob bj = pdBatchJob.getFirstFreeBatchJob(trans, getSession().getCurrentPlantDepartmentID(), -1);

            	if (bj != null)
            	{
            		getSession().setCurrentBatchJob(bj);
            	}
            	
            	if (bj == null && getSession().getCurrentBatchJob() == null)
            	{
            		bj = pdBatchJob.getFirstFreeBatchJob(trans, getSession().getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
            		getSession().setCurrentBatchJob(bj);
            	}
            	
            	if (getSession().getCurrentBatchJob() == null)
            	{
            		throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));
            	}

            	if (getSession().getCurrentBatchJob().getWorkstation() == null)
            	{
            		getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
            		pdBatchJob.store(trans, getSession().getCurrentBatchJob());
            	}
            }

            if (useBatchJob && getSession().getCurrentBatchJob() != null)
            {
            	pdBatchJob.loadInfo(trans, getSession().getCurrentBatchJob());
            	
            	// A job in status 3 is closed and only logged.
            	if (getSession().getCurrentBatchJob().getStatus() != 3)
				{
            		long id = 0;
            		try
	            	{
	            		// Looks up the job's content line for the count's department; a failed
	            		// lookup is logged and leaves 0, which leads to creating a new one.
	            		id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(getSession().getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(soilCount.getDistributionPoint().getDepartment().getID()));
	            	}
            		catch(Exception e)
            		{
            			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            		}
            		
					BatchJobContent bjc = new BatchJobContent(id);
					
					
					if (id > 0)
					{
						pdBatchJobContent.load(trans, bjc);
						bjc.setBulk(true);
						pdBatchJobContent.store(trans, bjc);
					}
					else
					{
						// A new content line is bulk with status 1 and the processing date as
						// planned date; a client date on or before today is dropped, and the next
						// delivery date from tomorrow for the department and delivery point is
						// used instead.
						bjc.setBatchJob(getSession().getCurrentBatchJob());
						bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
						bjc.setBulk(true);
						
						// date from a client must be later than today
						if (date != null && fromClient && ABSUtil.compareSQLDates(date, today) <= 0) 
						{
							date = null;
						}
									
						bjc.setPlannedDeliveryDate(date != null ? date : contractService.getNextDeliveryDateWithRouteStop(trans,  ABSUtil.getDatePlusDays(today, 1), soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID()));
						bjc.setStatus(1);
						pdBatchJobContent.create(trans, bjc);
					}
				}
				else
				{
					ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchnumber() + " has status closed, please check it ! ");
				}
			}
        }
        catch (ServerArchipelException ex)
        {
            // Only ServerArchipelException rolls back the caller's transaction before handling;
            // other exceptions propagate without rollback.
            if (trans != null)
            {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Completes a bag-tag soil count: store with bag tag merging on conflict, mark the bag tag
     * sorted, process the scanned bag tag on stops, set the route control's soil count status to 2
     * and run settlement processing with -999. Any exception rolls back and is handled.
     */
    public void processCompleteSoilCountBagTag(Transaction trans, SoilCount soilCount, long customerID) throws ServerArchipelException
    {
        try
        {
            // soilcount
			try { pdSoilCount.store(trans, soilCount); } catch (RecordChangedException rce){reloadSoilQuantities(trans, soilCount, 0, true); pdSoilCount.store(trans, soilCount);}
            pdBagTag.updateSortedBagTag(trans, soilCount.getBagTag().getID());

            // stops (scan bagtag)
            pdStop.processScanBagTag(trans, soilCount.getBagTag().getID());

            // routecontrol			
            RouteControl rc = pdBagTag.getBagTagRouteControl(trans, soilCount.getBagTag().getID());
            if (rc != null)
            {
                // update routecontrol - soilCountStatus = 2
                pdRouteControl.updateColumn(trans, "ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), Integer.valueOf(2));
            }

            boolean recordOnSiteInventory = false;
        	try
        	{
        		// A failed RECORDONSITEINVENTORY read is handled and counts as false.
        		recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
        	}
        	catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
            
        	// process settlement
            new SettlementAndSoilCountProcessing(getSession()).processCompleteSoilHeaderBagTag(trans, -999, soilCount, recordOnSiteInventory, customerID);
        }
        catch (Exception ex)
        {
            if (trans != null)
            {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        }
    }

	public boolean hasInternalCalcModule(Transaction trans) throws ServerArchipelException
	{
		boolean hasInternalCalcModule = false;
		
        try
		{
        	// The plant code falls back to a lookup by business unit when the session plant has
        	// none; any failure counts as no INTERNALCALC module.
        	String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
        	
        	if (plantCode == null)
        	{
        		plantCode = pdPlant.getPlantCodeForBusinessUnit(trans, getSession().getCurrentBusinessUnit().getID());		
        	}
        	
			hasInternalCalcModule = AppServer.getInstance().hasModule(plantCode, "INTERNALCALC");
		}
        catch (Exception e)
        {
            hasInternalCalcModule = false;
            ExceptionHandlerServer.handle(e);
		}

		return hasInternalCalcModule;
	}

	public void deleteOneInvoice(Transaction trans, int actionType, long invoiceID, boolean restore) throws ServerArchipelException
	{
		// Action 1 to 3 chooses which additional information is cleaned first; any other value
		// skips cleaning, and the header is removed in every case.
		switch(actionType)
		{
			case 1:
				pdInvoiceHeader.cleanAdditionalInfo(trans, invoiceID);
				break;
			case 2:
				pdInvoiceHeader.cleanAdditionalInfoFinal(trans, invoiceID, restore);
				break;
			case 3:
				pdInvoiceHeader.cleanAdditionalInfoOldFinal(trans, invoiceID);
				break;
			default:
				break;
		}
		
		pdInvoiceHeader.remove(trans, invoiceID);
		
	}

	
	/**
	 * Cancels a stop. A stop moved in from another (status not 0 or 4) is deleted after that other
	 * stop is either released with status 1 or reactivated with the moved records returned to it;
	 * any other stop just gets status 1. Bag tags of the stop are then moved to the customer's
	 * next stop.
	 */
	public void cancelStop(Transaction trans, long stopID, boolean reactivateStop) throws ServerArchipelException 
	{
		Stop stop = new Stop(stopID);
		pdStop.loadInfo(trans, stop);
		// check the type of DELIVERYDATEDETERMINATION being used
		int sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
		// Settings are read once: DELIVERYDETERMINATION 1 also updates unique item records, and
		// PWBBASIS with PWBSCANBYROUTE also updates client delivery notes.
		boolean hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
		boolean ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
		
		// if stop status is not 0 or 4 the stop it was moved out of has to be changed too
		if (stop.getStatus() != 0 && stop.getStatus() != 4)
		{
			// The stop this one was moved out of; when there is none, no record is changed in this
			// branch and the stop is not removed.
			stop.setMoveOutStop(pdStop.getMoveOutStop(trans, stopID));
			Stop originalStop = stop.getMoveOutStop();
			if (originalStop != null)
			{
			if(!reactivateStop)
			{	// field moveToStop of the original stop must be set to null
				// Releasing: the other stop loses its move target and gets status 1, and records
				// pointing at this stop are updated as cancelled before this stop is removed.
				originalStop.setMoveToStop(null);
				originalStop.setStatus(1);
				pdStop.store(trans, originalStop); 
				pdStraightEvenReturn.updateRecordsForCancelStop(trans, stopID);
				pdPackingNote.updatePackingNotesForCancelStop(trans, stopID);
				pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopID, -1);
				if (hasPWBBasis && ssPWBScanByRoute)
				{
					pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(trans, stopID);
				}
				
				// using the IPDUniqueItemRoute table to determine the date when the item was delivered
				if (sysSettingDeliveryDateDetermination == 1)
				{
					pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopID, false, -1, -1, null, false);
				}
				pdWorkOrder.updateWorkOrdersForCancelStop(trans, stopID);
				// delete stop
				pdStop.remove(trans, stopID);
				}
			else
			{
				// reactivate original stop
				Stop movedOutOriginal = pdStop.getMoveOutStop(trans, originalStop.getID());
				// Reactivating: a stop that was itself moved out of another goes back to status 3
				// with that link, otherwise to 0.
				if (movedOutOriginal != null)
				{
					originalStop.setStatus(3);
					originalStop.setMoveOutStop(movedOutOriginal);
				}
				else
				{
					originalStop.setStatus(0);
				}
				originalStop.setMoveToStop(null);
				pdStop.store(trans, originalStop);
				pdRouteControl.loadInfo(trans, originalStop.getRouteControl());
				// Straight-even-return records, delivery scans, unique items, processed delivery
				// variations, packing notes and client delivery notes move from this stop back to
				// the reactivated stop and its route control's driving date.
				pdStraightEvenReturn.updateRecordsForMoveStop(trans, stopID, originalStop.getID());
				pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopID, originalStop.getRouteControl().getID());
				if (sysSettingDeliveryDateDetermination == 1)
				{	
					pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopID, true, originalStop.getRouteControl().getRoute().getID(), originalStop.getID(), originalStop.getRouteControl().getDrivingDate(), true);
					pdUniqueItemRoute.updateUniqueItemsForMoveStop(trans, stopID, -1, originalStop.getRouteControl().getRoute().getID(), originalStop.getID(), originalStop.getRouteControl().getDrivingDate());
				}

				pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(trans, stopID, originalStop.getRouteControl().getDrivingDate());
				pdPackingNote.updatePackingNotesForMoveStop(trans, stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate()); 
				if (hasPWBBasis && ssPWBScanByRoute)
				{
					pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(trans, stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());					
				}
				
				boolean hasWashRoom = false;
				try
				{
					// A failed WASHROOM lookup is handled and treated as no module.
					hasWashRoom = AppServer.getInstance().hasModule("WASHROOM");
				} catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
		
				if (hasWashRoom)
				{
					// With WASHROOM, work orders and packing notes are moved as stock between the
					// two trucks' stockroom locations, packing notes with origin 90. Each move
					// runs in its own committed transaction through processWorkOrderToMove.
					pdRouteControl.loadDetails(trans, originalStop.getRouteControl());
					pdRouteControl.load(trans, stop.getRouteControl());

					ArrayList pnIDs = pdPackingNote.getPackingNotesToMove(trans, originalStop.getID());
					ArrayList woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(trans, stop.getRouteControl().getID(), stop.getID(), originalStop.getRouteControl(), originalStop.getID());

					pdTruck.loadInfo(trans, stop.getRouteControl().getTruck());
					pdTruck.loadInfo(trans, originalStop.getRouteControl().getTruck());

					if (woIDs.size() > 0 || pnIDs.size() > 0)
					{
						Iterator itWo = woIDs.iterator();
						while (itWo.hasNext()) 
						{
							ArrayList woData = (ArrayList) itWo.next();
							long woID = ((Long)woData.get(0)).longValue();
							int origin = ((Integer)woData.get(1)).intValue();
							processWorkOrderToMove(woID,
									 origin,
									 stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 false, originalStop.getRouteControl().getDrivingDate());
						}

						Iterator itPn = pnIDs.iterator();
						while (itPn.hasNext()) {
							long woID = ((Long)itPn.next()).longValue();
							processWorkOrderToMove(woID,
									 90,
									 stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 true, originalStop.getRouteControl().getDrivingDate());
						}
					}
				}
				else
				{
					// Without WASHROOM, work orders are moved back to the reactivated stop,
					// passing -1 when it has no route stop.
					pdWorkOrder.updateWorkOrdersForMoveStop(trans, stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteStop() == null ? -1 : originalStop.getRouteStop().getID());
				}
				
				// The driving date of this stop's route control is read again directly from the
				// table, as Timestamp or Date; when it differs from the reactivated stop's,
				// unprocessed delivery variations are moved between the dates.
				Object drivingDateObject = pdRouteControl.selectOneColumnGeneric(trans, "select drivingDate from routeControl where routeControl_id = " + stop.getRouteControl().getID()); 
				stop.getRouteControl().setDrivingDate(drivingDateObject instanceof Timestamp ? ABSUtil.fromTimestampToDate((Timestamp)drivingDateObject) : (Date)drivingDateObject);
				
				if (ABSUtil.compareSQLDates(originalStop.getRouteControl().getDrivingDate(),stop.getRouteControl().getDrivingDate()) != 0)
				{
					pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(trans, stop.getID(), originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate());	
				}
				// Packing status is updated for the reactivated stop's route control before this
				// stop is removed.
				pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, originalStop.getRouteControl(), true);
				// delete stop
				pdStop.remove(trans, stopID);
			  }
			  // After either path this stop's route control gets packing status 0 and is updated.
			  stop.getRouteControl().setPackingstatus(0);
			  pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, stop.getRouteControl(), false);
			}
		}
		else
		{
			// update stop status to cancelled
			stop.setStatus(1);
			// A stop not moved in is kept and marked cancelled; its packing notes, scans, unique
			// items, client notes and work orders are updated for cancellation.
			pdStop.store(trans, stop);
			pdStraightEvenReturn.updateRecordsForCancelStop(trans, stopID);
			pdPackingNote.updatePackingNotesForCancelStop(trans, stopID);
			pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopID, -1);
			if (hasPWBBasis && ssPWBScanByRoute)
			{
				pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(trans, stopID);
			}
			// using the IPDUniqueItemRoute table to determine the date when the item was delivered
			if (sysSettingDeliveryDateDetermination == 1)
			{
				pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopID, false, -1, -1, null, false);	
			}
			pdWorkOrder.updateWorkOrdersForCancelStop(trans, stopID);
			
		    stop.getRouteControl().setPackingstatus(0);
			pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, stop.getRouteControl(), false);
		}
		// With BAGTAGS, each bag tag of the stop moves to the customer's next available stop for
		// its delivery point from the driving date; a next stop with ID 0 means none, and the
		// tag's route, stop and planned date are cleared.
		if (AppServer.getInstance().hasModule("BAGTAGS"))
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STOP", 1, Long.valueOf(stop.getID()), 9);
			ArrayList bagTags = pdBagTag.getCollection(trans, sc);
			Iterator it = bagTags.iterator();
			while(it.hasNext())
	        {
	            BagTag bt = (BagTag) it.next();
				pdDistributionPoint.loadRelatedInfo(trans, bt.getDistributionPoint());
				pdRouteControl.loadInfo(trans, stop.getRouteControl());
				Stop nextStop = pdStop.getNextAvailableStopForCustomerForDate(trans, stop.getCustomer().getID(), stop.getRouteControl().getDrivingDate(), bt.getDistributionPoint().getDeliveryPoint().getID());
				if (nextStop.getID() == 0)
				{
	                // remove route and stop from found bagtags
	                bt.setRoute(null);
	                bt.setStop(null);
	                bt.setPlannedDeliveryDate(null);
	                pdBagTag.store(trans, bt);			
				}
				else
				{
	                // set route and stop from found bagtags
	                bt.setRoute(nextStop.getRouteControl().getRoute());
	                bt.setStop(nextStop);
	                bt.setPlannedDeliveryDate(nextStop.getRouteControl().getDrivingDate());
	                pdBagTag.store(trans, bt);
				}
	        }
		}
	}

	public void processWorkOrderToMove(long woID, int origin, long sourceStockroomLocID, long targetStockromLocID, boolean packingNote, Date destDate)  throws ServerArchipelException	   
	{
		// Uses its own transaction, committed on success and always released, so the move is kept
		// even if the caller's transaction is rolled back; errors are handled, not rethrown here.
		Transaction trans = null;
		try
		{
			//	create/open transaction
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockQuantity.processWorkOrderToMove(trans, woID, origin, sourceStockroomLocID, targetStockromLocID, packingNote, destDate);
			trans.commit();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);		
		}
		finally
		{
			if (trans != null)
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	
	public boolean checkAppendixToBeReturnedGarments(Transaction trans, long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException
	{
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(trans, customerNumber, languageCode, invHeaderId);
	}

    public boolean checkAppendixInvoiceAdditions(Transaction trans, long invHeaderID,String languageCode) throws ServerArchipelException {
        // Companies with the BNL customer code use the language-aware check; the others ignore the
        // language code.
        String companyShortName= AppServer.getInstance().getCompanyShortName();
        if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyShortName))
            return pdInvoiceAppendix.checkAppendixInvoiceAdditionsBNL(trans, invHeaderID,languageCode);
        else
            return pdInvoiceAppendix.checkAppendixInvoiceAdditions(trans, invHeaderID);
    }

    public ARTransaction getLastCollectedARTransaction(Transaction trans, long customerID, boolean isWMU) throws ServerArchipelException{
        // Pure delegation to the AR data access with the isWMU flag passed on.
        return  pdARTransaction.getLastCollectedARTransaction(trans, customerID,isWMU);
    }

    public ArrayList getAdditionalPwbDataForInvoiceAppendix(Transaction trans, long invoiceID) throws ServerArchipelException {
        // Pure delegation to the invoice header data access.
        return pdInvoiceHeader.getAdditionalPwbDataForInvoiceAppendix(trans, invoiceID);
    }

    /**
     * Creates and inserts a contact for a soil count or inscan. usedInDifferentForms 0 expects obj
     * to be a DistributionPoint and 1 a Customer; other values leave the customer link unset and
     * add neither identity lines nor closing message to the notes.
     */
    public Contact createContactForSoilCount(Transaction trans, BusinessUnit bu, PersistentObject obj,
                                             Date date, String productCode,String sizeCode,
                                             String finishingMethodCode, int quantity,int usedInDifferentForms) throws Exception {
        Contact call = new Contact();
        // The call number comes from the sequence named after the given business unit's code.
        long callNumber = pdContact.getSequenceNextVal(trans, "SEQ_CONTACTMGR_" + bu.getCode());
        call.setCallNumber(callNumber);
        if (usedInDifferentForms == 0){
            DistributionPoint dip = (DistributionPoint) obj;
            call.setCustomerLink(new CustomerLink(dip.getDepartment().getCustomer().getID()));
            call.setDepartmentLink(new DepartmentLink(dip.getDepartment().getID()));
        }else if(usedInDifferentForms == 1) {
            Customer customer = (Customer)obj;
            call.setCustomerLink(new CustomerLink(customer.getID()));
            call.setDepartmentLink(null);
        }
        call.setBusinessUnit(bu);
        call.setContactCategory(bu.getContactCategory());

        call.setCreatedByUser(getSession().getSysUserProfile());
        call.setFollowUpByUser(bu.getFollowUpUser());

        call.setNewDate(new Date(System.currentTimeMillis()));
        call.setFollowUpdate(ABSUtil.getABSMaxTimestamp());
        call.setInprogressDate(ABSUtil.getABSMaxDate());
        call.setCloseDate(ABSUtil.getABSMaxDate());

        // New contacts get status 2 and priority 2, the business unit's contact category and
        // follow-up user, and maximum follow-up, in-progress and close dates.
        call.setStatus(2);

        call.setContactPersonName(null);
        call.setContactPerson(null);

        call.setFollowUpByUserName(null);
        call.setCreatedByUserName(getSession().getSysUserProfile().getName());

        call.setFollowUpNotes(null);
        call.setAttachment(null);
        call.setShowOnRouteList(false);

        call.setInProgressByUser(null);
        call.setClosedByUser(null);

        call.setPriority(2);

        // Notes are written in the language of the business unit's plant
        pdPlant.loadInfo(trans, bu.getPlant());
        pdLanguage.loadInfo(trans, bu.getPlant().getLanguage());
        // The plant language code needs at least five characters: characters 1–2 give the
        // language, 4–5 the country, so en-us gives en and US.
        String langCode = bu.getPlant().getLanguage().getCode().substring(0, 2).toLowerCase();
        String country = bu.getPlant().getLanguage().getCode().substring(3, 5).toUpperCase();
        ABSResourceBundle myResources = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(langCode, country));
        // Create Notes
        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("dd-MM-yyyy");
        // Notes start with the date in dd-MM-yyyy, then the identity lines, product, size and
        // finishing method, each on its own line.
        String notes =myResources.getString("contactNotesDate")
                +
                " "
                +
                df.format(date)
                +
                "\n";
        if (usedInDifferentForms == 0){
            DistributionPoint dip = (DistributionPoint) obj;
            notes+=myResources.getString("contactNotesCustomer")
            +
            " "
            +
            dip.getDepartment().getCustomer().getNumber()
            +
            "\n"
            +
            myResources.getString("contactNotesDepartment")
            +
            " "
            +
            dip.getDepartment().getNumber()
            +
            "\n"
            +
            myResources.getString("contactNotesConsumptionPoint")
            +
            " "
            +
            dip.getDistributionPointNumber()
            +
            "\n";
        }else if(usedInDifferentForms == 1){
            Customer customer = (Customer)obj;
            notes+=myResources.getString("contactNotesCustomer")
                    +
                    " "
                    +
                    customer.getNumber()
                    +
                    "\n";
        }
        notes+=myResources.getString("contactNotesProduct")
                +
                " "
                +
                productCode
                +
                "\n"
                + myResources.getString("contactNotesSize")
                +
                " "
                +
                sizeCode
                +
                "\n"
                +
                myResources.getString("contactNotesFinishingMethod")
                +
                " "
                +
                finishingMethodCode
                +
                "\n";
        if (usedInDifferentForms == 0){
            // Quantity -999 omits the quantity line; the closing message differs for soil counts
            // and inscans.
            notes+=
                    (quantity == -999 ?
                    "" :
                            myResources.getString("contactNotesQuantity")
                            +
                            " "
                            +
                            (quantity)
                            +
                            "\n")
                    +
                    myResources.getString("contactNotesMessageForSoilCount");
        }else if (usedInDifferentForms == 1){
            notes+=myResources.getString("contactNotesMessageForInscan");
        }
        call.setContactNotes(notes);
        // Done with Notes
        call.setID(pdContact.create(trans, call));
        return call;
    }

    public ArrayList getAllBankInstitutionsForCombo(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
    	return pdBankInstitution.getCollectionForCombo(trans, sc);
    }

    public Date getARAgingDueDate(Transaction trans, long invoiceHeaderID ) throws ServerArchipelException {
        Date dueDate =null;
        // Any data-access failure is handled and gives null.
        try {
            dueDate = pdInvoiceHeader.getPaymentTermsDueDate(trans, invoiceHeaderID);
        }catch(ServerArchipelException e) {
            dueDate =  null;
            ExceptionHandlerServer.handle(e);
        }
        return dueDate;
    }

    /**
     * Builds a customer for the debtor ID with its billing info; missing billing info leaves null,
     * which makes the aging filter on customer instead of debtor or paying customer.
     */
    public ArrayList getFinancialAmounts(Transaction trans, long debtorID) throws ServerArchipelException {
        Customer cust = new Customer(debtorID);
        CustomerBillingInfo cbi = null;
        try {
            cbi = new CustomerBillingInfo();
            cbi.setID(debtorID);
            pdCustomerBillingInfo.loadInfo(trans,cbi,false);
        }catch(NoDataFoundException e) {
            cbi = null;
        }
        cust.setCustomerBillingInfo(cbi);
        return getFinancialAmounts(trans, cust);
    }

    /**
     * Returns four aging amounts: index 0 current, 1 the 30-day bucket, 2 the 60-day bucket, 3 the
     * 90 and 120-day buckets added together. Amounts of 10, 20, 30, 15 and 5 give [10, 20, 30,
     * 20]. On error the list may hold fewer entries.
     */
    public ArrayList getFinancialAmounts(Transaction trans, Customer cust) {
        ArrayList arr = new ArrayList(4);
        ARAgingControlDTO arAgingControlDTO = null;
        ArrayList data = new ArrayList();

        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Open transactions only, excluding consolidated children; the value strings are
            // passed as they are.
            sc.addCondition("open", 1, "null", 9);
            sc.addCondition("not_child_consolid", 1, "null", 9);
            long customerId = cust == null ? -1 : cust.getID();

            CustomerBillingInfo cbi = cust == null ? null : cust.getCustomerBillingInfo();
            // A non-zero pay-by-customer type filters by debtor or paying customer, otherwise by
            // customer; a null customer filters by ID -1.
            if (cbi != null && cbi.getPayByCustomerType() != 0) {
                sc.addCondition("debtorOrPayByCust", 1, Long.valueOf(customerId), 9);
            } else {
                sc.addCondition("customer", 1, Long.valueOf(customerId), 9);
            }

            Date refferenceDate = null;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (sc != null && co != null) {
                refferenceDate = ABSUtil.fromLongToDate((Long) co.value);
                //Remove the from date condition before loading the AR transactions
                sc.removeCondition(co);
            }
            data = getARTransForAragingControl(trans, sc);
            if ((data != null) && (data.size() != 0)) {
                arAgingControlDTO = populateAgeAmounts(trans, data, refferenceDate);
            } else {
                arAgingControlDTO = new ARAgingControlDTO();// All amounts are zero
            }

            arr.add(0, Double.valueOf(arAgingControlDTO.getAmountCurrent()));
            arr.add(1, Double.valueOf(arAgingControlDTO.getAmount30()));
            arr.add(2, Double.valueOf(arAgingControlDTO.getAmount60()));
            arr.add(3, Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
            data = null;
        } catch (Exception ex) {
            // Errors are logged only; the partly filled or empty list is still returned.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error Printing Direct Invoice");
            data = null;
        } finally {
            data = null;
        }
        return arr;
    }

    //Soil Count
    public void calculateSoilCountLines(Transaction trans, SoilCount soilCount, long customerID) throws ServerArchipelException {
        // Sorting by MySoilCountLinesComparator puts lines of the same product and finishing
        // method next to each other, which the grouping below relies on.
        try {
            // code for sorting the lines
            Collections.sort(soilCount.getAllSoilLines(), new MySoilCountLinesComparator());

            ArrayList allSoilCountLines = soilCount.getAllSoilLines();
            //Break down lines to size and no size
            ArrayList allLinesSizeBreakDown = new ArrayList();
            // Lines of size-breakdown products are moved out into their own list; the rest stay in
            // allSoilCountLines and are appended again after the ratio calculation.
            Iterator itLines = allSoilCountLines.iterator();
            while (itLines.hasNext()) {
                SoilCountLine scl = (SoilCountLine) itLines.next();
                if (scl.getProduct().isSizeBreakDown()) {
                    allLinesSizeBreakDown.add(scl);
                    //Remove element
                    itLines.remove();
                }
            }
            //Check if we have any sizes breakDown
            if (allLinesSizeBreakDown.size() > 0) {
                //Do until find a diferent product
                //Scroll all Sizes for this Product
                ArrayList newLines = new ArrayList();
                ProductSize ps = null;
                Iterator itLinesSZ = allLinesSizeBreakDown.iterator();
                long productID = -1;
                long fmID = -1;
                while (itLinesSZ.hasNext()) {
                    SoilCountLine scl = (SoilCountLine) itLinesSZ.next();
                    if ((productID != scl.getProduct().getID()) || (fmID != scl.getFinishingMethod().getID())) {
                        productID = scl.getProduct().getID();
                        fmID = scl.getFinishingMethod().getID();
                        ArrayList allSizes = pdSoilCount.getSizeRatioLines(trans, soilCount, scl.getProduct().getID());
                        Iterator itSize = allSizes.iterator();
                        while (itSize.hasNext()) {
                            ps = (ProductSize) itSize.next();
                            //Check if size exist in current list
                            Iterator itLinesSZ1 = allLinesSizeBreakDown.iterator();
                            boolean sizeFound = false;
                            while (itLinesSZ1.hasNext() && !sizeFound) {
                                SoilCountLine lineSize = (SoilCountLine) itLinesSZ1.next();
                                if (lineSize.getProduct().getID() == scl.getProduct().getID() && lineSize.getFinishingMethod().getID() == scl.getFinishingMethod().getID()) {
                                    //Finishing Method and Product are the same check is there are any sizes
                                    if (lineSize.getSizeDefinition() != null && ps.getID() == lineSize.getSizeDefinition().getID()) {
                                        //Found size
                                        sizeFound = true;
                                        break;
                                    }
                                }
                            }
                            //Define here if size exist or not
                            if (!sizeFound) {
                                SoilCountLine newLine = (SoilCountLine) scl.makeCopy();
                                scl.setCountKeyPad(0);
                                scl.setProcessedSoilCount(0);
                                scl.setCountCleanReturn(0);
                                scl.setCleanReturn(0);
                                scl.setProcessedCleanReturn(0);
                                scl.setCountHeavySoil(0);
                                scl.setCountHeavySoil(0);
                                scl.setProcessedHeavySoil(0);

                                newLine.setSizeDefinition(new SizeDefinition(ps.getID()));
                                newLine.getSizeDefinition().setCode(ps.getCode());
                                newLine.setDelayedEvenExchange(-1);
                                newLine.setDbFlag('I');
                                newLine.setID(-1);
                                newLines.add(newLine); //adding new line for lines without size
                            }
                        }
                        //Check if breakdown line contains size, if not this is not part of size-Ratio
                        if (scl.getSizeDefinition() == null) {
                            // A line without a size is dropped from the breakdown list after its
                            // missing sizes are added.
                            itLinesSZ.remove();
                        }
                    }
                }
                allLinesSizeBreakDown.addAll(newLines); //adding new line to the list
                Collections.sort(allLinesSizeBreakDown, new MySoilCountLinesComparator());//sorting list again

                // The breakdown lines, new ones included, are sorted again and their size ratios
                // estimated; the other lines are then appended to the result.
                soilCount.setAllSoilLines(allLinesSizeBreakDown);

                //At last, Calculate estimated ratios
                if (allLinesSizeBreakDown.size() > 0 )
                soilCount = pdSoilCount.getSoilLinesSizeRatio(trans, soilCount, customerID);
                soilCount.getAllSoilLines().addAll(allSoilCountLines);
            }
            int sumcountKeyPad = 0;
            SoilCountLine prevSCL = null;
            //Save Lines
            Iterator it = soilCount.getAllSoilLines().iterator();
            while (it.hasNext()) {
                SoilCountLine scl = (SoilCountLine) it.next();
                if (scl.getDbFlag() == 'I') {
                    if (scl.getDelayedEvenExchange() == -1) {
                        int delayedEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(trans, customerID, scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID(), false);
                        scl.setDelayedEvenExchange(delayedEvenExchange == -1 ? 0 : delayedEvenExchange);
                    }
                    try{
                        // A failed insert is treated as an existing line: its ID is found with
                        // getUnique and the line updated; then the flag becomes X.
                        scl.setID(pdSoilCountLine.create(trans, scl));
                    }catch (Exception e){
                        // Line already exists: update the existing one instead
                        scl.getCountKeyPad();
                        scl.getCountHeavySoil();
                        scl.getCountCleanReturn();
                        long id = pdSoilCountLine.getUnique(trans,scl);
                        scl.setID(id);
                        pdSoilCountLine.store(trans,scl);
                    }
                    scl.setDbFlag('X');
                }
            }
        } catch (Exception ex) {
            // Any exception is handled; lines saved before it stay in the caller's transaction.
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Orders soil count lines by product code, finishing method code, whether a quantity is set,
     * then size code.
     */
    private static class MySoilCountLinesComparator implements Comparator<SoilCountLine>{

        @Override
        public int compare(SoilCountLine o1, SoilCountLine o2) {

            Product prod1 = o1.getProduct();
            Product prod2 = o2.getProduct();
            int val = prod1.getCode().compareTo(prod2.getCode());
            if(val != 0){
                return val;
            }

            FinishingMethod fm1 = o1.getFinishingMethod();
            FinishingMethod fm2 = o2.getFinishingMethod();
            val = fm1.getCode().compareTo(fm2.getCode());
            if(val != 0){
                return val;
            }
            // Lines with a quantity set come first, checked per kind of count
            int qty1 = o1.getCounted();
            int qty2 = o2.getCounted();
            // Each count is checked in the order counted, key pad, heavy soil, clean return. The
            // first line with a value that is neither 0 nor -999 is placed first, whichever
            // argument it is. If both lines have such a value, they count as equal.
            if (qty1 != 0 && qty1 != -999)
                return (qty2 != 0 && qty2 != -999) ? 0 : -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            qty1 = o1.getCountKeyPad();
            qty2 = o2.getCountKeyPad();

            if (qty1 != 0 && qty1 != -999)
                return (qty2 != 0 && qty2 != -999) ? 0 : -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            qty1 = o1.getCountHeavySoil();
            qty2 = o2.getCountHeavySoil();

            if (qty1 != 0 && qty1 != -999)
                return (qty2 != 0 && qty2 != -999) ? 0 : -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            qty1 = o1.getCountCleanReturn();
            qty2 = o2.getCountCleanReturn();

            if (qty1 != 0 && qty1 != -999)
                return (qty2 != 0 && qty2 != -999) ? 0 : -1;
            else if (qty2 != 0 && qty2 != -999)
                return 1;
            // Size codes decide only when neither line has any of the four counts set; both lines
            // then need a size definition.
            SizeDefinition sz1 = o1.getSizeDefinition();
            SizeDefinition sz2 = o2.getSizeDefinition();
            return sz1.getCode().compareTo(sz2.getCode());
        }

        private int compareNumbers(long n1, long n2) {
            if (n1 == n2){
                return 0;
            } else if (n1 < n2){
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Builds count buttons for the distribution point's product list entries valid today in the
     * current business unit, each with its product description in the session language and image
     * details; unrelated loans are added only on request.
     */
    public List<CGPCountButtonDTO> loadCGPCountButtonsBase(Transaction trans, long customerId, long distributionPointId, boolean includeUnrelatedLoans) throws ServerArchipelException {
        List<CGPCountButtonDTO> buttonDTOs = new ArrayList<CGPCountButtonDTO>();
        Date date = new Date(System.currentTimeMillis());

        ArrayList allPLPC = pdProductListPerCustomer.getCollectionForSoilCount(trans, distributionPointId, customerId, date, -1L, false, getSession().getCurrentBusinessUnit().getID(), false, -1L);
        if (allPLPC != null) {
            for (Iterator it = allPLPC.iterator(); it.hasNext();) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                Product product = plpc.getProduct();
                String desc = DescriptionObjectPDHelper.getDescription(trans.getConnection(), "PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                if (desc != null) {
                    // The description is added with flag X in the session language.
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                }
                pdProduct.loadInfo(trans, product);
                if(product.getImage() != null){
                    pdImage.loadDetails(trans, product.getImage());
                }
                CGPCountButtonDTO cb = new CGPCountButtonDTO(product, plpc.getSizeDefinition(), plpc.getFinishingMethod());
                cb.setUnrelatedLoan(false);
                cb.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                buttonDTOs.add(cb);
            }
        }
        if (!includeUnrelatedLoans) {
            return buttonDTOs;
        }
        ArrayList allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(trans, customerId, date, false);
        if (allUnrelatedLoans != null) {
            for (Iterator it = allUnrelatedLoans.iterator(); it.hasNext();) {
                UnrelatedLoan unrelatedLoan = (UnrelatedLoan) it.next();
                // An unrelated loan only becomes a button when its product has finishing methods;
                // the first one returned is used.
                ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, unrelatedLoan.getProduct().getID(), true, false);
                if (prodFinMeths != null && prodFinMeths.size() != 0) {
                    Product product = unrelatedLoan.getProduct();
                    String desc = DescriptionObjectPDHelper.getDescription(trans.getConnection(), "PRODUCT", product.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                    if (desc != null) {
                        product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), desc));
                    }
                    CGPCountButtonDTO cb = new CGPCountButtonDTO(product, unrelatedLoan.getSizeDefinition(), (FinishingMethod) prodFinMeths.get(0));
                    cb.setUnrelatedLoan(true);
                    buttonDTOs.add(cb);
                }
            }
        }
        return buttonDTOs;
    }

    /**
     * Builds a MailSender from four plant settings; each missing setting throws an Exception with
     * a localized message naming the setting and plant.
     */
    public MailSender getMailSender(Transaction trans, long plantID) throws Exception
    {
        Plant plant = new Plant(plantID);
        pdPlant.load(trans, plant);

        MailSender mailSender = new MailSender();
        String smtpServerName = null;
        int mailPort = 0;
        String mailUserName = null;
        String mailUserPass = null;

        ABSResourceBundle bundle = getResourceBundle("SendInvoice_Res");

        String msg = bundle.getString("System_Setting") + " " + "SMTPSERVERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");

        //smtp server name;
        smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
        if (smtpServerName == null)
        {
            throw new Exception(msg);
        }
        //mail user name
        msg = bundle.getString("System_Setting") + " " + "MAILUSERNAME" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
        if (mailUserName == null)
        {
            throw new Exception(msg);
        }
        //mail user pass
        msg = bundle.getString("System_Setting") + " " + "MAILUSERPASSWORD" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
        if (mailUserPass == null)
        {
            throw new Exception(msg);
        }

        //mail port
        msg = bundle.getString("System_Setting") + " " + "MAILPORT" + " " + bundle.getString("for_plant") + " " + plant.getCode() + " " + bundle.getString("not_defined_process");
        mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
        // A port of 0 counts as not defined.
        if (mailPort == 0)
        {
            throw new Exception(msg);
        }

        mailSender.setSmtpServer(smtpServerName);
        mailSender.setMailPort(mailPort);
        mailSender.setUserName(mailUserName);
        mailSender.setPassword(mailUserPass);

        return mailSender;
    }

    public void prepareCSVExport(Transaction trans, InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals,
            int appendixCsvType)
            throws ServerArchipelException
    {
        ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = new ExportInvoiceAppendixToCSV(getSession());
        // Appendix type 30 exports the invoice, 36 the client data and 37, only with
        // WEARERINVOICECATEGORY, costs per wearer; any other type exports nothing.
        if (appendixCsvType == 30)
        {
            exportInvoiceAppendixToCSV.prepareInvoiceExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
        } else if (appendixCsvType == 36)
        {
            exportInvoiceAppendixToCSV.prepareClientCSVExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
        } else if (AppServer.getInstance().hasModule("WEARERINVOICECATEGORY") && appendixCsvType == 37)
        {
            exportInvoiceAppendixToCSV.prepareCostsPerWearerCSVExportWithinTrans(trans, invoiceHeader, csvExportSessionNo, decimals);
        }
    }

    public CreditCardTransaction findCreditCardTransaction(Transaction trans,
            long arTransactionID)
            throws ServerArchipelException
    {
        // The credit card transaction is found by its AR transaction ID and loaded.
        long id = HelperService.getIDByCode(trans, "CREDITCARDTRANSACTION", "ARTRANSACTION_ID", "CREDITCARDTRANSACTION_ID", arTransactionID);
        CreditCardTransaction obj = new CreditCardTransaction(id);
        pdCreditCardTransaction.loadInfo(trans, obj);
        return obj;
    }

    /**
     * Imports each route control with importRouteControl and commits after each route, so routes
     * imported before a failure stay committed. Returns the imported route controls, or null on a
     * cancelled or failed run.
     */
    public ArrayList uploadRouteControlsFromPocketPC(Transaction trans, CallbackObject pl, Employee employee, ArrayList routeControls,
            ArrayList safety, String directory, String configVersion, ArrayList garmentFlagsPerCust, ArrayList garmToReplacePerCust,
            ArrayList invTransPerCust, ArrayList invTransContractPerCust, RALogFile log, String plantCode, String pdaCode) throws ServerArchipelException
    {
        ProxyCallbackProgressListener proxyPL = null;

        if (pl != null)
        {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }

        try
        {
            if (proxyPL != null)
            {
                proxyPL.startProcess();
            }

            if (proxyPL != null)
            {
                proxyPL.setNoOfUnitsBar(routeControls.size());

                {
                    // From config version 12, a listener run without a log creates one for the
                    // employee's PDA number and uses the session plant's code.
                    double vers = Double.parseDouble(configVersion);
                    if (vers >= 12)
                    {
                        if (log == null)
                        {
                            RouteAssistantWebServices ra = new RouteAssistantWebServices(this.getSession());
                            log = ra.createLogFile(this.getSession().getCurrentBusinessUnit().getPlant(), String.valueOf(employee.getPDANumber()), "Create log files for active Aync",
                                    this.getSession(), "RouteAssistant", "Upload from PDA");

                            plantCode = this.getSession().getCurrentBusinessUnit().getPlant().getCode();
                        }
                    }
                }

            }

            Iterator it = routeControls.iterator();
            ArrayList result = new ArrayList();

            while (it.hasNext())
            {
                RouteControlXML routeControl = (RouteControlXML) it.next();
                RouteControl rcimported = importRouteControl(proxyPL, trans, routeControl, safety, configVersion, garmentFlagsPerCust, garmToReplacePerCust, invTransPerCust, invTransContractPerCust, directory, log, plantCode, pdaCode);
                if (rcimported != null)
                {
                    result.add(rcimported);
                }
                // Each route's work is committed before the next route starts.
                trans.commit();

                if (proxyPL != null)
                {
                    proxyPL.incrementBar();
                }
            }

            return result;
        } catch (ProcessCancelledException pce)
        {
            // Do nothing
        } catch (Exception ex)
        {
            // Other errors are reported to the listener and logs and give null; a cancellation
            // also returns null, without messages.
            if (proxyPL != null)
            {
                proxyPL.setErrorMessage(ex.getMessage());
            }
            
            writeInLog(log, ex.getMessage(), 3);
            
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());

            return null;
        } finally
        {
            // The closing log line, listener end and log close run on every exit, so a log passed
            // in by the caller is closed here too.
            Timestamp today = new java.sql.Timestamp(System.currentTimeMillis());
            SimpleDateFormat sdftLog = new SimpleDateFormat("MM-dd-yyyy");

            writeInLog(log, "END import " + sdftLog.format(today), 1);

            if (proxyPL != null)
            {
                proxyPL.endProcess(getSession());
            }
            
            if(log != null)
            {
                log.close();
            }
        }

        return null;
    }

    /**
     * Writes one log line per customer activity not invoiced up to the close date for the business
     * unit.
     */
    public void getCustomerActivitiesNotInvoced(Transaction trans, long buId, Date invoicePeriodCloseDate)
    {
        ArrayList<CustomerActivities> custActiv = null;

        long absLogProcessJobID = -1L;

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();

        //destination where to write the logs
        int settingLogDestination = 1;
        // Log destination is fixed at 1; the log goes under the INVOICE folder, inside the
        // configured log folder when there is one, and a process job is registered when 1 is not
        // the file destination.
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
        {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        } else
        {
            folder = "INVOICE";
        }
        if (settingLogDestination > -1 && settingLogDestination != ScheduledProcessLogFile.LOG_DESTINATION_FILE)
        {
            long workstation_id = this.getSession().getWorkstation() != null ? this.getSession().getWorkstation().getID() : -1L;
            long systemUser_ID = this.getSession().getSysUserProfile() != null ? this.getSession().getSysUserProfile().getID() : -1L;
            AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("MaintainInvoices", this.getSession().getCurrentBusinessUnit().getPlant().getID(), workstation_id, systemUser_ID);
            if (absLogProcessJob != null)
            {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        try
        {
            // The log name gets a timestamp in the class's yyyyMMdd_HHhmm format.
            ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities", sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination, folder);

            //getting the list with CustomerActivities that has not been invoiced
            custActiv = pdCustomerActivities.getCustomerActivitiesNotInvoced(trans, buId, invoicePeriodCloseDate);

            // Each line holds customer number and name, activity code and cut-off date; a write
            // failure is logged and the next activity continues.
            if (!custActiv.isEmpty())
            {
                custActiv.forEach((x)
                        ->
                {
                    String msg;
                    try
                    {
                        msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName() + "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: " + x.getCutOffDate().toString();
                        addToLog(proxyPL, logProcessing, msg, 1);
                    } catch (IOException ex)
                    {
                        ExceptionHandlerServer.addToLog(ex.getMessage());
                    }
                });

            }
        } catch (ServerArchipelException ex)
        {
            ex.printStackTrace();
            ExceptionHandlerServer.addToLog(ex.getMessage());
        }
    }

    /**
     * Shows the message on the listener when there is one and writes it to the log file;
     * ServerArchipelException is logged only, IOException reaches the caller.
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority) throws IOException
    {
        try
        {
            if (proxyPL != null)
            {
                proxyPL.setMessage(message);
            }
            fw.addMessageLine(message, priority, true);
        } catch (ServerArchipelException ex)
        {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
}
