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
        // Loads only the header and the customer, debtor, tax and client data it needs, not its
        // lines.
        InvoiceHeader invoiceHeader = null;
        Client clientFromIH;
        Client client;
        InvoiceManualMaintenance invoiceManualMaintenance;

        try {
            // Manual invoice info is refreshed before the header is loaded, so the load reads the
            // refreshed state.
            invoiceHeader = new InvoiceHeader(id);
            // Refresh info
            invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans);
            // Load info
            pdInvoiceHeader.load(trans, invoiceHeader);
            pdCustomer.loadCustomerInfoForInvoice(trans, invoiceHeader.getCustomer());
            // Set PaymentTerm for Customer/Debtor on CustomerBillingInfo.
            if (invoiceHeader.getCustomer().getDebtor() != null
                    && invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                pdPaymentTerms.loadInfo(trans,
                        invoiceHeader.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms());
            }
            // Customer info is loaded before anything reads its debtor, states or tax authorities,
            // because those references come from that load.
            pdCustomer.loadDebtorInfoForInvoice(trans, invoiceHeader.getDebtor());
            invoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(trans,
                    invoiceHeader.getCustomer().getID(), false, false, false, true));
            invoiceHeader.getCustomer().setInvoiceComment(
                    pdCustomerBillingComment.loadInvoiceComment(trans, invoiceHeader.getCustomer().getID()));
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
                clientFromIH = invoiceHeader.getInvoiceHeaderClient().getClient();
                // The client is reloaded in full by ID, then its name and client number are
                // replaced with those saved on the header. The invoice therefore shows the client
                // as it stood when invoiced, and the loaded client replaces the one on the header.
                client = pdClient.getClientByID(trans, clientFromIH.getID());
                // Update the name of the client with the one from IH
                client.setName(clientFromIH.getName());
                // Update the ClientNumber with one from IH
                client.setClientNumber(clientFromIH.getClientNumber());
                // Load ClientBillingInfo
                client.setBillingInfo(new ClientBillingInfo(client.getID()));
                pdClientBillingInfo.loadInfo(trans, client.getBillingInfo());
                if (client.getBillingInfo().getInvoiceCategory() != null) {
                    pdClientInvoiceCategory.loadInfo(trans, client.getBillingInfo().getInvoiceCategory());
                }
                client.setInvDate(invoiceHeader.getInvoiceDate());
                invoiceHeader.getInvoiceHeaderClient().setClient(client);

            }

            // Set TaxableCountry on IH.
            invoiceManualMaintenance.refreshTaxableCountry(trans, invoiceHeader.getCustomer().getID());

        } catch (Exception e) {
            // Any failure, checked or not, is passed to the handler and gives null, so callers
            // must check for null rather than catch.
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
        // A null RouteControl or customer gives null without any lookup.
        if (rc != null && customer != null) {
            // Find the stop, and if there is no one, create it.
            Stop stop = null;
            ArrayList allStops;
            SelectionCriteria sc = new SelectionCriteria();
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
                if (stop != null && stop.getRouteStop() != null && invoiceDate != null
                        && (ABSUtil.compareSQLDates(stop.getRouteStop().getActiveDate(), invoiceDate) > 0
                        || ABSUtil.compareSQLDates(stop.getRouteStop().getInactiveDate(), invoiceDate) <= 0)) {
                    // A Stop is rejected when its RouteStop starts after the invoice date, or ends
                    // on or before it; the inactive date itself counts as inactive. With an active
                    // date of the 1st, an inactive date of the 10th and an invoice date of the
                    // 10th, null is returned.
                    return null;
                }
                // A stop with status 2 must have a move-to stop. Without one, the call fails with
                // a message naming the stop number, route, driving date and customer. When the
                // move-to stop exists, it and its route info are loaded, but the original stop is
                // what is returned.
                if (stop != null && stop.getStatus() == 2) {
                    if (stop.getMoveToStop() == null) {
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
                    // Without a RouteStop, one is looked up for this customer on the
                    // RouteControl's route as of the invoice date. The lookup may still give null,
                    // and the Stop is created anyway.
                    rs = pdRouteStop.getRouteStopForCustomerForRoute(trans, customer.getID(),
                            rc.getRoute().getID(), null, invoiceDate);
                }
                // if there is no RS, we will just create a new Stop.
                stop = new Stop();
                stop.setRouteControl(rc);
                stop.setRouteStop(rs);
                stop.setCustomer(customer);
                if (rs != null) {
                    stop.setStopNumber(rs.getStopNumber());
                    stop.setDeliveryPoint(rs.getDeliveryPoint());
                    stop.setContactPerson(rs.getContactPerson());
                    stop.setStopType(rs.getStopType());
                    stop.setDeliveryFee(rs.getDeliveryFee());
                } else {
                    // A Stop created without a RouteStop gets stop type 4 and no stop number,
                    // delivery point, contact or fee.
                    stop.setStopType(4);
                }
                // if we create a new Stop for settlement, we need to select Service property.
                if (isSpecialOrder && AppServer.getInstance().isSettlementActive(this.getSession())) {
                    stop.setServices(1);
                }
                // The new Stop is created and then committed on the caller's transaction right
                // away, so other work pending in that transaction is committed with it.
                stop.setID(pdStop.create(trans, stop, false));
                // when we create a Stop, we want always to hide the exception related to contact person.
                stop.setHasContact(true);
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
            // The delinquency-letter date is not an AR filter. It is taken out of the criteria
            // before the query and used instead as the aging reference date. Its value must be a
            // Long holding the date.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("from_date_report_delinquency_letter");
            if (co != null) {
                refferenceDate = ABSUtil.fromLongToDate((Long) co.value);
                sc.removeCondition(co);
            }

            data = getARTransForAragingControl(trans, sc);

            if (data == null || data.size() == 0) {
                return new ARAgingControlDTO();
            } else {
                return populateAgeAmounts(trans, data, refferenceDate);
            }
        } catch (ServerArchipelException e) {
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
        // An empty or null list gives an empty DTO rather than null, matching what
        // getFinancialAggingInformation returns when it finds no data.
        if (data != null && data.size() != 0) {
            // With no reference date, aging is measured against the current system time.
            Date currentDate = refferenceDate == null ? new Date(System.currentTimeMillis()) : refferenceDate;
            Date dueDateMin = null;
            final boolean isAMM = isAMM();
            double am_current = 0.0, am_30days = 0.0, am_60days = 0.0, am_90days = 0.0, am_unapplied = 0.0, am_120days = 0.0;

            Date startDate = null;
            Date startDate30 = null;
            Date startDate60 = null;
            Date startDate90 = null;

            int currentMonth = ABSUtil.getMonthNumber(currentDate);
            int currentYear = ABSUtil.getYearNumber(currentDate);

            int settingAragingMethod = 1;

            // The default of 1 is always replaced by the configured method. Any value other than 1
            // or 2 falls through to due-date aging.
            settingAragingMethod = getARAggingMethod();

            // The period start dates are computed only for method 2. The other methods never read
            // them, so they stay null there.
            if (settingAragingMethod == 2) {
                startDate = getStartDate(1, currentMonth, currentYear);
                startDate30 = getStartDate(2, currentMonth, currentYear);
                startDate60 = getStartDate(3, currentMonth, currentYear);
                startDate90 = getStartDate(4, currentMonth, currentYear);
            }

            for (Iterator it = data.iterator(); it.hasNext(); ) {
                final ARTransaction at = (ARTransaction) it.next();
                // The open amount is the full amount minus what has already been applied, so a
                // fully applied transaction adds zero to whichever bucket it lands in.
                final double amount = at.getAmount() - at.getTotalAppliedAmount();
                long age = 0;

                if (settingAragingMethod == 1) {

                    if (currentDate != null && at.getArtransactionDate() != null) {
                        // Age is whole days between the reference date and the transaction date,
                        // with any remainder dropped. A transaction 29.9 days old counts as 29, so
                        // it stays in the current bucket. Because each bucket's limits are closed
                        // below and open above, every debit falls in exactly one of the five.
                        age = (currentDate.getTime() - at.getArtransactionDate().getTime()) / (1000 * 60 * 60 * 24);
                    } else {
                        age = 0;
                    }

                    if (at.getDebitCredit().equals("D")) {
                        am_current += age < 30 ? amount : 0;
                        am_30days += age >= 30 && age < 60 ? amount : 0;
                        am_60days += age >= 60 && age < 90 ? amount : 0;
                        am_90days += age >= 90 && age < 120 ? amount : 0;
                        am_120days += age >= 120 ? amount : 0;
                    }
                } else if (settingAragingMethod == 2) {
                    if (at.getDebitCredit().equals("D")) {
                        // Month-based aging compares the transaction date against four period
                        // start dates from getStartDate. A date after the first start is current.
                        // Each older period takes dates after its own start and up to the next
                        // newer start. Anything on or before the fourth start goes to the 120-day
                        // bucket.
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
                    // With no invoice header, the transaction date acts as the due date. A header
                    // with no payment-terms due date makes the transaction skip aging entirely,
                    // even when it is a credit, because the loop continues before the unapplied
                    // step.
                    if (at.getInvoiceHeader() == null) {
                        dueDate = at.getArtransactionDate();
                    } else {
                        dueDate = at.getInvoiceHeader() != null
                                ? at.getInvoiceHeader().getPaymentTermsDueDate() : null;
                    }
                    if (dueDate == null) {
                        continue;
                    }
                    // The earliest due date is tracked only when isAMM holds, and it is placed on
                    // the result only then too. A failure while converting the date is ignored, so
                    // that transaction simply does not count toward the minimum.
                    if (isAMM) {
                        try {
                            final Date dueDateSql = new java.sql.Date(dueDate.getTime());
                            dueDateMin = dueDateMin == null ? dueDateSql : ABSUtil.getMinDate(dueDateMin, dueDateSql);
                        } catch (Exception e) {
                        }
                    }

                    // Due-date aging counts a debit as current while the reference date is on or
                    // before its due date. Once overdue, it moves by days past due: 1 to 30, 31 to
                    // 60, 61 to 90, then over 90. For example, 45 days past due goes to the 60-day
                    // bucket.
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

                // Credits are never aged by any of the three methods. Their open amount always
                // goes to the unapplied total, whatever their date.
                if (at.getDebitCredit().equals("C")) {
                    am_unapplied += amount;

                }

            }

            final ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
            arAgingControlDTO.setAmountCurrent(am_current);
            arAgingControlDTO.setAmount30(am_30days);
            arAgingControlDTO.setAmount60(am_60days);
            arAgingControlDTO.setAmount90(am_90days);
            arAgingControlDTO.setAmount120(am_120days);
            arAgingControlDTO.setAmountUnapplied(am_unapplied);
            if (isAMM) {
                arAgingControlDTO.setDueDateMin(dueDateMin);
            }
            return arAgingControlDTO;
        } else {
            return new ARAgingControlDTO();
        }
    }

}
