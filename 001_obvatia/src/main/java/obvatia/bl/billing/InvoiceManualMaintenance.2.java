package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContractCustomer;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContractCustomer;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.Date;
import java.util.Calendar;

public class InvoiceManualMaintenance extends MethodObject {
    private IPDCustomer pdCustomer;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDContactPerson pdContactPerson;
    private IPDContractsPerCustomer pdContractsPerCustomer;

    protected IPDClientContactPerson pdClientContactPerson;

    protected IPDClient pdClient;
    protected IPDClientBillingInfo pdClientBillingInfo;
    protected IPDClientInvoiceCategory pdClientInvoiceCategory;

    protected IPDDeliveryPoint pdDeliveryPoint;

    private IPDAddress pdAddress;
    private IPDCustomerActivities pdCustomerActivities;
    protected IPDPaymentTerms pdPaymentTerms;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDContractCustomer pdContractCustomer;

    private Session session;


    protected boolean useLegalNameBillTo = true;

    public void fillManualInvoiceHeaderInfo(Transaction trans, InvoiceHeader invoiceHeader, BusinessUnit invoiceBU) throws ServerArchipelException {
        Customer customer = invoiceHeader.getCustomer();
        // The debtor is reloaded with minimal info, and only the email, number, legal name and
        // payment type are copied onto the debtor object the customer already holds. The rest of
        // that object keeps whatever it had before.
        Customer debtor = pdCustomer.getCustomerMinimalInfo(trans, customer.getDebtor().getID());  //debtor mail
        customer.getDebtor().setEMail(debtor.getEMail());
        customer.getDebtor().setNumber(debtor.getNumber());
        // When useLegalNameBillTo is false, the debtor's plain name goes into the legal name
        // field.
        customer.getDebtor().setLegalName(useLegalNameBillTo ? debtor.getLegalName() : debtor.getName());
        customer.getDebtor().setPaymentType(debtor.getPaymentType());


        CustomerBillingInfo cbi = null;
        // If the customer is its own debtor, the debtor's existing billing info object is loaded
        // in place, so later reads of customer.getDebtor().getCustomerBillingInfo() see the loaded
        // values. Otherwise a fresh object keyed by the debtor ID is loaded, and the debtor's own
        // billing info object is left as it was.
        if (customer.getID() == customer.getDebtor().getID())
            cbi = customer.getDebtor().getCustomerBillingInfo();
        else
            cbi = new CustomerBillingInfo(customer.getDebtor().getID());

        pdCustomerBillingInfo.load(trans, cbi);

        // Today's date as a java.sql.Date, used only for the billing comment date window below.
        Date sqlToday = new Date(Calendar.getInstance().getTime().getTime());

        invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
        invoiceHeader.setExported(false);
        invoiceHeader.setEmailStatus(0);
        invoiceHeader.setInvoiceType(2);

        // Invoice business unit priority: the unit passed in, then the debtor's activity business
        // unit, then the debtor's default business unit.
        if (invoiceBU == null) {
            long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(trans, customer.getDebtor().getID());
            // A result of -1 means no activity business unit was found for the debtor.
            if (invoiceBUID != -1)
                invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(trans, invoiceBUID));
            else
                invoiceHeader.setInvoiceBusinessUnit(pdBusinessUnit.loadMinimalInfo(trans, customer.getDebtor().getDefaultBU().getID()));
        } else {
            invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        }

        invoiceHeader.setDebtor(customer.getDebtor());

        Address invAddress = customer.getInvoiceAddress();
        // The customer's own invoice address wins; otherwise the debtor's invoice address is used,
        // and that may also be null.
        if (invAddress == null) invAddress = customer.getDebtor().getInvoiceAddress();

        int useBillToAddress = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "USBILLTOADDRESS");

        // With settlement active, the USBILLTOADDRESS setting decides the address. A value of 1
        // takes the customer's visit address; any other value takes the debtor's invoice address
        // without the customer-level fallback above.
        if (isSettlementActive()) {
            invoiceHeader.setAddress(useBillToAddress == 1 ? customer.getVisitAddress() : customer.getDebtor().getInvoiceAddress());
        } else invoiceHeader.setAddress(invAddress);

        invoiceHeader.setInvoiceFrequency(new InvoiceFrequency(200L));

        // A comment already on the header is kept. The customer comment is copied only when both
        // of its dates are set and today falls strictly between them, so the start day and end day
        // themselves are excluded.
        if (invoiceHeader.getInvoiceComments() == null || invoiceHeader.getInvoiceComments().trim().equals("")) {
            CustomerBillingComment customerBillingComment = customer.getInvoiceComment();
            if (customerBillingComment != null) {
                if (customerBillingComment.getStartDate() != null && customerBillingComment.getEndDate() != null
                        && customerBillingComment.getStartDate().before(sqlToday) && sqlToday.before(customerBillingComment.getEndDate())) {
                    invoiceHeader.setInvoiceComments(customerBillingComment.getDescription());
                }
            }
        }

        long statusID = AppServer.getInstance().getStatusID("IN", "1", this.session.getLocale());
        invoiceHeader.setStatus(new Status(statusID));
        invoiceHeader.setCurrency(customer.getCurrency());

        // Only a positive credit squeeze percentage is used; zero or a negative value falls back
        // to the payment discount of the loaded billing info's terms.
        if (cbi.getCreditSqueezePerc() > 0.0)
            invoiceHeader.setCreditLimitPerc(cbi.getCreditSqueezePerc());
        else invoiceHeader.setCreditLimitPerc(cbi.getPaymentTerms().getPaymentDiscount());

        invoiceHeader.setConvertedFromLegacy(false);
        // The cluster is cleared whenever settlement is active.
        invoiceHeader.setCluster(isSettlementActive() ? null : customer.getInvoiceCluster());

        // Both contract lookups use the header's invoice date, so it has to be set before this
        // method runs.
        ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceHeader.getInvoiceDate());
        ContractCustomer custContractMasterAcc = pdContractCustomer.getActiveContractCustomer(trans, customer.getID(), invoiceHeader.getInvoiceDate());
        // With contract usage 1, the master account contract drives the header. Its end date is
        // capped by the per-customer contract's inactive date when one exists; on equal dates the
        // master end date is taken. With no master contract, all four contract fields are cleared
        // even if a per-customer contract exists.
        if (customer.getContractUsage() == 1) {
            if (custContractMasterAcc != null) {
                invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
                invoiceHeader.setContractCode(custContractMasterAcc.getCode());
                invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
                if (custContract != null) {
                    invoiceHeader.setContractEndDate(ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive()) <= 0 ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());
                } else invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
            } else {
                invoiceHeader.setPurchaseOrder(null);
                invoiceHeader.setContractCode(null);
                invoiceHeader.setContractStartDate(null);
                invoiceHeader.setContractEndDate(null);
            }
        } else //CONTRACT
        if (custContract != null) {
            invoiceHeader.setContractCode(custContract.getCode());
            invoiceHeader.setContractStartDate(custContract.getDateActive());
            invoiceHeader.setContractEndDate(custContract.getDateInactive());
            invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());  //po nomer na dogovor
        } else {
            invoiceHeader.setPurchaseOrder(null);
            invoiceHeader.setContractCode(null);
            invoiceHeader.setContractStartDate(null);
            invoiceHeader.setContractEndDate(null);
        }

        // The extra names follow the same source as the invoice address: the debtor's when the
        // customer has no invoice address of its own.
        if (customer.getInvoiceAddress() == null) {
            invoiceHeader.setExtraName1(customer.getDebtor().getExtraname1());
            invoiceHeader.setExtraName2(customer.getDebtor().getExtraname2());
        } else {
            invoiceHeader.setExtraName1(customer.getExtraname1());
            invoiceHeader.setExtraName2(customer.getExtraname2());
        }

        invoiceHeader.setParentInvoiceHeaderID(-999);
        // These payment term fields come from the debtor's billing info object, not from cbi. The
        // two are the same object only when the customer is its own debtor.
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
        invoiceHeader.setDeliveryAddress(customer.getVisitAddress());  //delivery
        invoiceHeader.setPaymentType(customer.getDebtor().getPaymentType());
        invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());

        // The description is taken in the customer's language first, then in the session language,
        // otherwise it is left empty.
        if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()) != null) {
            invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(customer.getLanguage()).toString(), invoiceHeader));
        } else if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(this.session.getCurrentLanguage()) != null) {
            invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(this.session.getCurrentLanguage()).toString(), invoiceHeader));
        } else invoiceHeader.setPaymentTermsDescription("");

        invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
        invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

        if (isTaxDefinitionUS()) {
            InvoiceHeaderUS ihUS = new InvoiceHeaderUS();
            ihUS.setTaxStates(customer.getStates());
            ihUS.setTaxCity(customer.getCityTaxAuthority());
            ihUS.setTaxCounty(customer.getCountyTaxAuthority());
            invoiceHeader.setInvoiceHeaderUS(ihUS);
        }

        // For a client invoice, this block runs after the general defaults above and overwrites
        // the address, credit limit, payment terms and payment type that were set there.
        if (invoiceHeader.getInvoiceHeaderClient() != null) {
            invoiceHeader.setDocumentType(3);
            Client client = invoiceHeader.getInvoiceHeaderClient().getClient();
            Address address = null;

            pdClient.loadClientExtraInfoForInvoicing(trans, client);

            pdCustomer.loadCustomerResidentialSettings(trans, customer);

            ClientContactPerson clientContactPerson = null;

            clientContactPerson = pdClientContactPerson.getInvoiceContactPerson(trans, client.getID());

            // When the customer bills its clients and a private person has no delivery point, a
            // placeholder address with "-" as city and zip is used.
            if ((customer.getCustomerResidentialSettings().getCustomerClients() == 1) && client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() == null) {
                address = new Address();
                address.setCity("-");
                address.setZipCode("-");
            } else


                //send invoice to
                if (client.getBillingInfo().getSendInvoiceTo() == 0) {
                    address = invAddress;
                } else if ((client.getBillingInfo().getSendInvoiceTo() == 1) && clientContactPerson != null) {
                    invoiceHeader.setContactPerson(new ContactPerson());
                    invoiceHeader.getContactPerson().setName(clientContactPerson.getName());
                    invoiceHeader.getContactPerson().setPhone(clientContactPerson.getPhone());
                    invoiceHeader.getContactPerson().setFax(clientContactPerson.getFax());

                    address = clientContactPerson.getAddress();
                    if (address == null) address = invAddress;
                } else if (client.getBillingInfo().getSendInvoiceTo() == 2
                        || (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson == null)) {
                    DeliveryPoint deliveryPoint = null;
                    // Which delivery point applies depends on the customer clients setting
                    // matching the client subtype; for any other combination none is chosen.
                    if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident) {
                        deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
                    }

                    if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson) {
                        deliveryPoint = ((ClientPrivatePerson) client).getDeliveryPoint();
                    }
                    if (deliveryPoint != null) {
                        pdDeliveryPoint.load(trans, deliveryPoint);
                        pdAddress.loadInfo(trans, deliveryPoint.getDeliveryAddress());
                        address = deliveryPoint.getDeliveryAddress();
                    }
                }

            invoiceHeader.setAddress(address);

            pdClientBillingInfo.loadInfo(trans, client.getBillingInfo());

            if (client.getBillingInfo().getInvoiceCategory() != null) {
                pdClientInvoiceCategory.loadInfo(trans, client.getBillingInfo().getInvoiceCategory());
                if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
                    pdPaymentTerms.loadInfo(trans, client.getBillingInfo().getInvoiceCategory().getPaymentTerms());
            }

            // Credit limit priority: a positive category squeeze, then a positive debtor squeeze,
            // then the category terms' discount, then the debtor terms' discount. If none applies,
            // the value set earlier stays.
            if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0.0)
                invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
            else if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0.0)
                invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
            else if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
                invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
            else if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms() != null)
                invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());

            // Category payment terms replace the debtor terms field by field. Here the description
            // uses only the session language, not the customer's.
            if (client.getBillingInfo().getInvoiceCategory() != null && client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null) {
                invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
                invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());

                if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(this.session.getCurrentLanguage()) != null) {
                    invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(this.session.getCurrentLanguage()).toString(), invoiceHeader));
                } else invoiceHeader.setPaymentTermsDescription("");

                invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
                invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
                invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
            }

            invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());

            invoiceHeader.getInvoiceHeaderClient().setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());

            if (client instanceof ClientResident) {
                invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
            }

            // Client type is 0 for a resident, 1 for a private person with a delivery point and 2
            // for one without. Other client subtypes keep whatever type they already had.
            if (client instanceof ClientResident) {
                invoiceHeader.getInvoiceHeaderClient().setClientType(0);
            } else if (client instanceof ClientPrivatePerson) {
                if (((ClientPrivatePerson) client).getDeliveryPoint() != null) {
                    invoiceHeader.getInvoiceHeaderClient().setClientType(1);
                } else {
                    invoiceHeader.getInvoiceHeaderClient().setClientType(2);
                }
            }

            invoiceHeader.getInvoiceHeaderClient().getClient().setName(client.getName());

            // Determine E-mail addresses
            String eMail = null;

            // 1) Primary address - the person who is billed
            if (invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getSendInvoiceBy() == 1) {
                Client cl = pdClient.getClientByID(trans, invoiceHeader.getInvoiceHeaderClient().getClient().getID());

                eMail = cl.getEmail();
            }

            // 2) Secondary address - the Contact Person (if any)
            if ((clientContactPerson != null) && (clientContactPerson.getSendInvoiceBy() == 1)) {
                // When both addresses apply they are joined with ";". If the client email is null
                // or empty, the contact person's email is used alone.
                eMail = (eMail != null && !eMail.isEmpty()) ? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();
            }

            // 3) Store in the invoice header
            invoiceHeader.setEmaiAddress(eMail);
            // The contact person created above for send-to 1 also receives the combined email.
            if (invoiceHeader.getContactPerson() != null)
                invoiceHeader.getContactPerson().setEMail(eMail);
        } else if (invoiceHeader.getCostCenter() != null && invoiceHeader.getCostCenter().getContactPerson() != null) {
            invoiceHeader.setContactPerson(invoiceHeader.getCostCenter().getContactPerson());
        } else {
            // Send-to 1 takes the debtor's invoice contact person; any other value takes the
            // customer's own.
            invoiceHeader.setContactPerson(pdContactPerson.getInvoiceContactPerson(trans, (customer.getSendInvoiceTo() == 1 ? customer.getDebtor().getID() : customer.getID())));
        }

        // The invoice number is set only when settlement is inactive; otherwise the existing value
        // is kept.
        if (!this.isSettlementActive()) invoiceHeader.setInvoiceNumber(-999);
        // Pay-by customer is copied only when present, so a value already on the header is not
        // overwritten with null.
        if (cbi.getPayByCustomer() != null) invoiceHeader.setPayByCustomer(cbi.getPayByCustomer());
    }

}
