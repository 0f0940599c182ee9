package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class AbstractInvoiceGenerator extends MethodObject {

    protected ABSResourceBundle res;

    protected Session session;

    protected IPDCustomerActivities pdCustomerActivities;
    protected IPDCustomerBillingComment pdCustomerBillingComment;
    protected IPDContactPerson pdContactPerson;
    protected IPDContractsPerCustomer pdContractsPerCustomer;
    protected IPDContractCustomer pdContractCustomer;
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPricesPDHelper pdPrices;

    protected Status statusInvoice;
    protected String taxDefinition;

    protected boolean useLegalNameBillTo = Boolean.TRUE;
    protected boolean useLegalNameDelTo = Boolean.TRUE;

    protected boolean hasUnderUse;
    protected boolean isCustomerBNL;
    protected boolean forCompanyLLG;
    protected boolean ssCogEnabled = false;
    protected boolean ssChargeWashChangesWeek = false;
    protected boolean hasModuleMasterAccountManagement;

    private boolean fillCluster = Boolean.FALSE;
    protected int clusterSelection;

    protected boolean hasModuleCUSTOMERAUDITREPORTS;

    protected boolean directInvoiceAllServices;

    private boolean hasExportInvoicesSMG;

    /**
     * Builds a priced product list per customer entry for the first billable line of the given
     * delivery notes. Lines that cannot be invoiced are removed from their packing note.
     *
     * @return the entry for the first billable line, or null if there is none
     * @throws ServerArchipelException
     */
    protected ProductListPerCustomer getDummyPLPC(Transaction trans, ArrayList deliveryNotes, Customer customer, Date date, ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, boolean directInvoiceAllServices, ArrayList plpclistdummy) throws ServerArchipelException {

        // This takes the first delivery note line that can be billed and prices it, so the caller
        // gets one example list entry. The caller's lists are changed: lines that cannot be
        // invoiced are removed from their packing notes while searching.
        if (deliveryNotes == null) {
            return null;
        }

        ProductListPerCustomer plpc;

        for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
            PackingNote packingNote = (PackingNote) it.next();
            if (packingNote.getAllPackingNoteLines() == null) {
                continue;
            }
            // Free of charge notes are skipped whole, and their lines are not removed.
            if (packingNote.getFreeOfChargeReason() != null) {
                continue;
            }

            for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator(); itLines.hasNext();) {
                PackingNoteLine pnLine = (PackingNoteLine) itLines.next();

                plpc = new ProductListPerCustomer();
                plpc.setCustomerID(customer.getID());
                // Billing method 4 is set only for the existence lookup. It is reset to 0 once the
                // prices are known.
                plpc.setBillingMethod(4);

                plpc.setProduct(pnLine.getProduct());
                plpc.setSizeDefinition(pnLine.getSizeDefinition());
                plpc.setFinishingMethod(pnLine.getFinishingMethod());

                int isPLPC = 0;
                // The lookup result 1 or 2 means an entry exists, and 0 means none. With direct
                // invoicing of all services, the extended lookup is used.
                if (directInvoiceAllServices) {
                    isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc, true, true);
                } else {
                    isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(trans, plpc);
                }

                loadProductFromList(trans, plpc.getProduct());
                loadSizeDefinitionFromList(trans, plpc.getSizeDefinition());
                loadFinishingMethodFromList(trans, plpc.getFinishingMethod());

                // Merchandise type 3 is priced as a service. Every other type is priced as a wash
                // with discount.
                if (plpc.getProduct().getTypeOfMerchandise() == 3) {

                    // The line is dropped both from the line list and from the note's line ID list
                    // when its invoice line type is not defined.
                    if (!isInvoiceLineTypeDefined(5)) {
                        packingNote.getPackingNoteLinesIds().remove(Long.valueOf(pnLine.getID()));
                        itLines.remove();
                        continue;
                    }

                    // set service prices
                    plpc.setCurrentPrice(4, pdPrices.findPrice(trans, 4, sPriceLists, plpc, date));

                } else {

                    if (!isInvoiceLineTypeDefined(2)) {
                        packingNote.getPackingNoteLinesIds().remove(Long.valueOf(pnLine.getID()));
                        itLines.remove();
                        continue;
                    }

                    // An existing entry that is not invoiced for washes, or that is invoiced as
                    // type 5, only drops the line itself. Its ID stays in the note's ID list.
                    if ((isPLPC == 2 || isPLPC == 1) && (!plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) || plpc.shouldInvoice(5, 0))) {
                        itLines.remove();
                        continue;
                    }
                    if (isPLPC == 0) {
                        // For LLG, a customer without an entry is charged for the whole product,
                        // not only for COG washes.
                        if (forCompanyLLG) {
                            plpc.setChargeWashesOnlyForCOG(0); //Charge all the product
                        }
                    }
                    // set wash prices
                    plpc.setCurrentPrice(1, pdPrices.findPrice(trans, 1, wPriceLists, plpc, date));
                    plpc.setCurrentDiscount(1, pdPrices.findDiscount(trans, 1, wDiscountLists, plpc, date));

                }

                plpc.setBillingMethod(0);

                updateStrDescription(plpc.getProduct(), customer.getLanguage());
                updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
                updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

                boolean found = Boolean.FALSE;

                // A custom code for the product group overrides the group code and adds an 'X'
                // description with the custom text. A missing group per customer row is not an
                // error: the group then comes from the list.
                try {
                    ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                    pgpc.setCustomer(customer);
                    pgpc.setProductGroup(plpc.getProduct().getProductGroup());

                    pdProductGroupPerCustomer.loadInfo(trans, pgpc, false);

                    plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), plpc.getProduct().getID()));

                    if (pgpc.getCustomCode() != null) {
                        plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                        plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                        found = Boolean.TRUE;
                    }
                } catch (NoDataFoundException e) {
                }

                if (!found) {
                    getProductGroupFromList(trans, plpc.getProduct().getProductGroup());
                    updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
                }

                if (plpclistdummy != null) {
                    for (Iterator itDummy = plpclistdummy.iterator(); itDummy.hasNext();) {
                        ProductListPerCustomer plpcDumy = (ProductListPerCustomer) itDummy.next();
                        if ((plpcDumy.getProduct() != null && plpc.getProduct() != null && plpcDumy.getProduct().getID() == plpc.getProduct().getID()) && (plpcDumy.getSizeDefinition() != null && plpc.getSizeDefinition() != null && plpcDumy.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()) && (plpcDumy.getFinishingMethod() != null && plpc.getFinishingMethod() != null && plpcDumy.getFinishingMethod().getID() == plpc.getFinishingMethod().getID())) {
                            continue;
                        }

                    }
                }

                // The first line that survives is returned, so later lines and notes are not
                // looked at or trimmed.
                return plpc;

            }
        }

        // null is returned when there are no notes, or when every line was skipped or removed.
        return null;
    }

    /**
     * Creates an invoice header filled with the customer related data: document type, invoice number,
     * invoice date and business unit, debtor, customer, address, invoice frequency and period,
     * route data, contact person, collection types, status, adjustments, currency, invoice comments,
     * external print date, contract data, credit limit percent, cluster, start and end date,
     * extra names, payment terms data and due date, delivery address and US tax data.
     *
     * @param trans the transaction to use
     * @param customer the customer to create the header for
     * @param address the invoicing address for the customer
     * @param invoiceFrequency invoice is to be generated for this frequency
     * @param routeControl the route control from whose execution this invoice is generated (inv. on route execution), or null if no route
     * @param routeStop the routestop that invoice is generated for (inv. on route stop execution), or null if no route
     * @param stop if invoice on stop is generated then this represent the route stop for the stop that this invoice is generated for; null otherwise
     * @param invoiceBU Invoice Business Unit
     * @param invoiceType the invoice type
     * @param startDate the start date of the period
     * @param endDate   the end date of the period
     * @param invoiceDate specific invoice date
     * @param cluster the invoice cluster to be set on invoiceHeader
     * @return an invoice  filled with customer related data
     */
    protected InvoiceHeader createInvoiceHeader(Transaction trans, Customer customer, Address address, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop, Stop stop, BusinessUnit invoiceBU, int invoiceType, Date startDate, Date endDate, Date invoiceDate, Cluster cluster, String extraName1, String extraName2) throws ServerArchipelException {
        // The revenue invoice flag defaults to false here, so the document type becomes 1. With
        // true it becomes 4.
        return createInvoiceHeader(trans, customer, address, invoiceFrequency, routeControl, routeStop, stop, invoiceBU, invoiceType, startDate, endDate, invoiceDate, cluster, extraName1, extraName2, false);
    }

    protected InvoiceHeader createInvoiceHeader(Transaction trans, Customer customer, Address address, InvoiceFrequency invoiceFrequency, RouteControl routeControl, RouteStop routeStop, Stop stop, BusinessUnit invoiceBU, int invoiceType, Date startDate, Date endDate, Date invoiceDate, Cluster cluster, String extraName1, String extraName2, boolean generateRevenueInvoices) throws ServerArchipelException {

        // The start date may be moved back so the period begins at the previous Billing ('B')
        // garment delivery day. Only delivery days of type 'B' take part. Lists that are null or
        // empty leave the start date unchanged.
        if (hasModuleCUSTOMERAUDITREPORTS) {
            ArrayList deliveryDaysG = customer.getGarmentDeliveryDays();
            int day = ABSUtil.getABSDayOfWeek(startDate);

            if ((deliveryDaysG != null) && (deliveryDaysG.size() > 0)) {
                DeliveryDay dd;
                Iterator it = deliveryDaysG.iterator();
                byte previousday = -1;
                // This is set when the start date falls on a Billing delivery day. It is cleared
                // again when an earlier Billing day in the list already fixed the shift.
                boolean startdateShouldBeChanged = false;

                while (it.hasNext()) {
                    dd = (DeliveryDay) it.next();
                    if (dd.getDeliveryType() != 'B') {
                        continue;
                    }

                    if (dd.getDayNumber() == day) {
                        startdateShouldBeChanged = true;
                        if (previousday != -1) {
                            // A Billing delivery day earlier in the list matches, so the start
                            // moves back to it. With day 5 and previousday 2, the start moves back
                            // 5 - 2 = 3 days.
                            startDate = ABSUtil.getDatePlusDays(startDate, -(day - previousday));
                            startdateShouldBeChanged = false;
                        }
                    } else {
                        // Only Billing days other than the start day are remembered. After the
                        // loop this holds the last such day in list order.
                        previousday = dd.getDayNumber();
                    }

                }
                // The start day was matched, but no Billing day came before it in the list. The
                // start is then moved into the previous week: to the last remembered day, or a
                // full week back if there is none. With day 2 and previousday 5, the shift is 7 -
                // 5 + 2 = 4 days.
                if (startdateShouldBeChanged) {
                    Date startDateForSetting = null;
                    if (previousday == -1) {
                        startDateForSetting = ABSUtil.getDatePlusDays(startDate, -7);
                    } else {
                        startDateForSetting = ABSUtil.getDatePlusDays(startDate, -(7 - previousday + day));
                    }
                    // The earlier start is used only when the customer's inactive date is not
                    // before it. Otherwise the original start date is kept.
                    if (ABSUtil.compareSQLDates(customer.getDateInactive(), startDateForSetting) >= 0) {
                        startDate = startDateForSetting;
                    }

                }
            }
        }

        // This check runs after the start date adjustment, so nothing on the customer has been
        // changed yet when it throws.
        if (address == null) {
            throw new ServerArchipelException(res.getString("Customer1") + " " + customer.getDebtor().getNumber() + " " + res.getString("has_no_invoice_address"));
        }

        // This writes into the shared debtor object, not only into the header. The debtor's legal
        // name is replaced by its plain name for everything that uses this object afterwards.
        if (!useLegalNameBillTo) {
            customer.getDebtor().setLegalName(customer.getDebtor().getName());
        }
        // This also replaces the customer's own legal name on the passed-in object.
        if (!useLegalNameDelTo) {
            customer.setLegalName(customer.getName());
        }
        CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID());

        ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceDate);
        ContractCustomer custContractMasterAcc = null;
        if (hasModuleMasterAccountManagement) {
            custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(trans, customer.getID(), invoiceDate);
        }

        InvoiceHeader invoiceHeader = new InvoiceHeader();

        invoiceHeader.setDocumentType(generateRevenueInvoices ? 4 : 1);
        invoiceHeader.setInvoiceNumber(-999L);
        invoiceHeader.setInvoiceDate(invoiceDate);
        invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        invoiceHeader.setDebtor(customer.getDebtor());
        invoiceHeader.setCustomer(customer);
        invoiceHeader.setHouseNumber(address.getHouseNr());
        invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
        invoiceHeader.setAddress(address);
        invoiceHeader.setInvoiceFrequency(invoiceFrequency);

        // Frequency 0 without direct invoicing of all services gets no period fields: year, month
        // and week are all 0. The customer's frequency, not the passed one, decides the weekly and
        // monthly branches below.
        if (invoiceFrequency.getID() == 0L && !directInvoiceAllServices) {
            invoiceHeader.setStartYear(0);
            invoiceHeader.setEndYear(0);
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
        } else if (customer.getInvoiceFrequency().getID() < 100) {
            // it is a weekly customer - set also the weeks and year
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
            invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
        } //monthly customer with rent period 1 or 2: set also the weeks
        else if (isCustomerBNL && (customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170) && customer.getInvoiceFrequency().getID() != 115L && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
            invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
            invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
            invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
            invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        } else {
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
            invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }

        invoiceHeader.setRouteControl(routeControl);
        invoiceHeader.setRouteStop(routeStop);
        invoiceHeader.setStop(stop); //can be null
        // When the customer sends invoices to the debtor (value 1), the debtor's invoice contact
        // is used. Otherwise the customer's own contact is used.
        invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(trans, customer.getSendInvoiceTo() == 1 ? customer.getDebtor().getID() : customer.getID()));
        invoiceHeader.setEmailStatus(0);
        invoiceHeader.setInvoiceType(invoiceType);
        invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
        invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
        invoiceHeader.setStatus(statusInvoice);
        invoiceHeader.setAdjustmentReason(null);
        invoiceHeader.setTotalMinusAdjustment(0);
        invoiceHeader.setTotalPlusAdjustment(0);
        invoiceHeader.setExported(Boolean.FALSE);
        invoiceHeader.setCurrency(customer.getCurrency());

        /* check, if the invoice comment from the customer is in this timeframe. If yes then copy the invoice comment to
         * invoiceHeader.*/
        if ((custBillingComment != null) && (ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate())) <= 0 && (ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)) {
            invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
        } else {
            invoiceHeader.setInvoiceComments(null);
        }

        /* invoices with frequency 0 or 5 are marked for external printing */
        if (hasExportInvoicesSMG && invoiceFrequency != null && (invoiceFrequency.getID() == 0L || invoiceFrequency.getID() == 5L)) {
            invoiceHeader.setExternalPrintDate(new Date(System.currentTimeMillis()));
        } else {
            invoiceHeader.setExternalPrintDate(null);
        }

        // For master account customers with contract usage 1, the contract data comes from the
        // master account contract. The end date is the earlier of that contract's end and the
        // customer contract's inactive date.
        if (hasModuleMasterAccountManagement && customer.getContractUsage() == 1) {
            if (custContractMasterAcc != null) {
                invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
                invoiceHeader.setContractCode(custContractMasterAcc.getCode());
                invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
                if (custContract != null) {
                    invoiceHeader.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());
                } else {
                    invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
                }
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
                invoiceHeader.setContractStartDate(null);
                invoiceHeader.setContractEndDate(null);
            }
        } else {
            if (custContract != null) {
                invoiceHeader.setContractCode(custContract.getCode());
                invoiceHeader.setContractStartDate(custContract.getDateActive());
                invoiceHeader.setContractEndDate(custContract.getDateInactive());
                invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
                invoiceHeader.setContractStartDate(null);
                invoiceHeader.setContractEndDate(null);
            }
        }

        // A positive credit squeeze percentage takes precedence. Otherwise the payment discount of
        // the payment terms is used as the credit limit percentage.
        if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0) {
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
        } else {
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        }
        invoiceHeader.setConvertedFromLegacy(Boolean.FALSE);
        // An explicitly passed cluster always wins. Only when none is given and filling is enabled
        // is it taken from the customer (selection 1) or otherwise from the debtor.
        if (fillCluster && cluster == null) {
            invoiceHeader.setCluster(clusterSelection == 1 ? customer.getInvoiceCluster() : customer.getDebtor().getInvoiceCluster()); // add the cluster to invoiceheader
        } else {
            invoiceHeader.setCluster(cluster);
        }
        invoiceHeader.setStartDate(startDate);
        invoiceHeader.setEndDate(endDate);
        invoiceHeader.setExtraName1(extraName1);
        invoiceHeader.setExtraName2(extraName2);
        invoiceHeader.setParentInvoiceHeaderID(-999);

        // set the required data from payment terms
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
        // The description is in the session language, not the customer language. A missing
        // description becomes an empty string, never null.
        if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null) {
            invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
        } else {
            invoiceHeader.setPaymentTermsDescription("");
        }
        invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
        invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

        // set the delivery address from the main visit address if available
        invoiceHeader.setDeliveryAddress(customer.getVisitAddress());

        if ("US".equals(taxDefinition)) {
            InvoiceHeaderUS invoiceHeaderUS = new InvoiceHeaderUS();
            invoiceHeaderUS.setTaxStates(customer.getStates());
            invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
            invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());

            invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
        }

        // The due date is counted from the invoice date, not from the period end. Type 1 adds the
        // net days. Type 2 adds them to the last day of the invoice month. Type 3 adds the months
        // first and then the days. Any other type goes to month end, adds the months, goes to
        // month end again and then adds the days. For example, day 10 of a 31-day month with 1
        // month and 14 net days becomes the last day of the next month plus 14 days. Taking the
        // month end a second time keeps a 31st from rolling into a shorter month.
        Date referenceDate = invoiceHeader.getInvoiceDate();
        int netPaymentMonths = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentMonths();
        int paymentTermsType = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType();

        /*
         Document type 2 with a negative prebilled amount, payment term type 0 and
         negative amounts to pay are due on the invoice date.
         */
        if (invoiceHeader.getDocumentType() == 2 && invoiceHeader.getPreBilledAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
        } else if (paymentTermsType == 0 || invoiceHeader.getPayThisAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
        } else if (paymentTermsType == 1) /* Classical */ {
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(referenceDate, invoiceHeader.getNetPaymentDays()));
        } else if (paymentTermsType == 2) /* last day of month */ {
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(referenceDate), invoiceHeader.getNetPaymentDays()));
        } else if (paymentTermsType == 3) /* date + months */ {
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDatePlusMonths(referenceDate, netPaymentMonths), invoiceHeader.getNetPaymentDays()));
        } else /* last day of month + months */ {
            invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusMonths(ABSUtil.getDateLastDayOfMonth(referenceDate), netPaymentMonths)), invoiceHeader.getNetPaymentDays()));
        }

        // Invoice type 7 marks the header as containing a residential service.
        if (invoiceType == 7) {
            invoiceHeader.setContainResidentialService(1);
        }

        return invoiceHeader;
    }

}
