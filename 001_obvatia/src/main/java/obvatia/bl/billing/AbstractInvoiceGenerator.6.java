package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.customer.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;

/**
 * Base for invoice generators: builds an InvoiceHeader for a client, then fills in the client
 * address and delivery address for it. The flags below are set by subclasses and steer which
 * names, periods and cluster end up on the header.
 */
public class AbstractInvoiceGenerator extends MethodObject {

    // ***************************************************************************************************************************
    // Class members 
    protected ABSResourceBundle res = null;
    
    protected Session session = null;
    
    protected Status statusInvoice; // Status of Newly Generated Invoices Header
    
	protected boolean isCustomerBNL; // If enabled, invoice periods are based on the customer rent period
		
	protected boolean useLegalNameBillTo = true;
	protected boolean useLegalNameDelTo = true;
    
    // Persistent Data classes used.
    protected IPDClientDeliveryNote pdClientDeliveryNote;
    protected IPDCustomerBillingComment pdCustomerBillingComment;
    protected IPDContractsPerCustomer pdContractsPerCustomer;
    protected IPDDeliveryPoint pdDeliveryPoint;

    private boolean fillCluster = false;
    
	protected boolean directInvoiceAllServices;
    
    // ---------------------------------------------------------------------------------------------------------------------------
    // Method createClientInvoiceHeader
    
    protected InvoiceHeader createClientInvoiceHeader(final Transaction trans, final Customer customer, final Address address,
													  final InvoiceFrequency invoiceFrequency, final BusinessUnit invoiceBU,
													  final int invoiceType, final Date startDate, final Date endDate,
													  final Date invoiceDate, final String extraName1, final String extraName2, final ClientContactPerson clientContactPerson,
													  final Client client, final Cluster cluster, final boolean generateRevenueInvoices,
													  final int clientInvoiceType) throws ServerArchipelException {

        // if use of the invoice name is checked use the invoice name 
    	if (!useLegalNameBillTo){
    		customer.getDebtor().setLegalName(customer.getDebtor().getName());
    	}
    	
    	if (!useLegalNameDelTo){
    		customer.setLegalName(customer.getName());
    	}
        
        
    	CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(trans, customer.getID());
        final ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(trans, customer.getID(), invoiceDate);
        
        final InvoiceHeader invoiceHeader = new InvoiceHeader();
        invoiceHeader.setDocumentType((generateRevenueInvoices ? 5 : 3));
        
        invoiceHeader.setInvoiceNumber(-999L);
        invoiceHeader.setInvoiceDate(invoiceDate);
        invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
        invoiceHeader.setDebtor(customer.getDebtor());
        invoiceHeader.setCustomer(customer);
        invoiceHeader.setHouseNumber(0L); // Backward compatability
        invoiceHeader.setHouseNumberExt(address.getHouseNrExt()); 
        invoiceHeader.setAddress(address);
        invoiceHeader.setInvoiceFrequency(invoiceFrequency);
                                    
        // Set start/end year/month/week:
        if (invoiceFrequency.getID() == 0L && // No need to determine the periods related to the invoice
        !this.directInvoiceAllServices) {   
            invoiceHeader.setStartYear(0);
            invoiceHeader.setEndYear(0);
            invoiceHeader.setStartMonth(0);
            invoiceHeader.setEndMonth(0);
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            
        } else {     
            // Frequency IDs below 100 are week based: month fields stay 0 and the year is the year
            // of the week, so a start date in a week counted in the next year gets that next year.
            if (customer.getInvoiceFrequency().getID() < 100L) { // Set weeknumbers        	
                invoiceHeader.setStartMonth(0);
                invoiceHeader.setEndMonth(0);
                invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
                invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
                invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
                invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
            } else {

                // if payments are based on client rent period
                // calculate the period in months or weeks based on the customer's rent
                // periods and not on the invoice frequency
                if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110L && customer.getInvoiceFrequency().getID() <= 170L && customer.getInvoiceFrequency().getID() != 115L
                		&& !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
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
            }
        }   
                 
        invoiceHeader.setRouteControl(null);
        invoiceHeader.setRouteStop(null);
        invoiceHeader.setStop(null);
        
        ContactPerson dummyContactPerson = null;
        
        if (clientContactPerson != null) {
        	dummyContactPerson = new ContactPerson();
            dummyContactPerson.setName(clientContactPerson.getName());
            dummyContactPerson.setEMail(clientContactPerson.getEmail());     
            dummyContactPerson.setPhone(clientContactPerson.getPhone());
        }

        invoiceHeader.setContactPerson(dummyContactPerson);
        invoiceHeader.setEmailStatus(0);
       
        invoiceHeader.setInvoiceType(invoiceType);
                  
     	invoiceHeader.setOriginalCollectionType(client.getBillingInfo().getPaymentType());
        invoiceHeader.setRealCollectionType(client.getBillingInfo().getPaymentType());
         
        invoiceHeader.setStatus(statusInvoice); 
        
        invoiceHeader.setAdjustmentReason(null);
        invoiceHeader.setTotalMinusAdjustment(0.0D);
        invoiceHeader.setTotalPlusAdjustment(0.0D);
        invoiceHeader.setExported(false);
        
        // Currency
        invoiceHeader.setCurrency(customer.getCurrency());
                
		if (custBillingComment != null) {
			// The comment applies only if the invoice date falls inside its start and end dates,
			// both ends included; a comment loaded but out of range leaves the header comment
			// null.
			if (( ABSUtil.compareSQLDates( custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()  ) <= 0 ) && 
		    ( ABSUtil.compareSQLDates( custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()  ) >= 0 ))
					invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
			else
				invoiceHeader.setInvoiceComments(null);
		}
		else
			invoiceHeader.setInvoiceComments(null);
		
        if (custContract != null) {
        	
            // The contract is looked up for the invoice date, but shown only if it is still active
            // today, so re-running for a past date can drop the contract code. Its dates are set
            // only in the active case.
            if (custContract.isActive(new Date(System.currentTimeMillis()))) { // If contract is still active show Contract Code
                invoiceHeader.setContractCode(custContract.getCode()); 
                invoiceHeader.setContractStartDate(custContract.getDateActive()); 
                invoiceHeader.setContractEndDate(custContract.getDateInactive());
            } else
                invoiceHeader.setContractCode(null);  // If Contract expired do not show contractcode
            
            invoiceHeader.setPurchaseOrder(null); 
        } else {
            invoiceHeader.setPurchaseOrder(null); 
            invoiceHeader.setContractCode(null); // If no active contract exists set contractcode to null
        }
	                
        // Credit limit percentage comes from the first positive squeeze: client invoice category,
        // then customer debtor. Failing both, the payment discount of the category's payment terms
        // is used, or the debtor's terms when the category has none. The debtor's payment terms
        // must then be non-null.
        if (client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0D)
            invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()); // If client has a credit squeeze set the perc.
        else if (customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0D)
            invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()); // The Customer has a credit squeeze set the perc.
        else if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount()); // There is no credite squeeze perc, set the payment discount %
		else
			invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
        
        invoiceHeader.setConvertedFromLegacy(false);
        
        // The debtor's invoice cluster is used only when fillCluster is set and no cluster was
        // passed; a passed cluster always wins.
        if (fillCluster && cluster == null)
        	invoiceHeader.setCluster(customer.getDebtor().getInvoiceCluster());
        else
        	invoiceHeader.setCluster(cluster);
        
        invoiceHeader.setStartDate(startDate);
        invoiceHeader.setEndDate(endDate);
        
        invoiceHeader.setExtraName1(extraName1);
        invoiceHeader.setExtraName2(extraName2);
        
        invoiceHeader.setParentInvoiceHeaderID(-999L); 
		
		// set the discount days
        if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null)
			invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
        else
			invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
        
		// Net payment days always come from the debtor's terms, even when discount days and the
		// other terms come from the client's invoice category.
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
		
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());
				
        invoiceHeader.setContainResidentialService(1);
        
        //Set payment terms ID and description to invoice header
		if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null) {
			invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());
			// The description is taken in the session language and passed through
			// changePaymentTermsDescValues with the partly built header, so header fields read
			// there must already be set above. A missing translation gives an empty string, not
			// null.
			if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null) 
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else 
				invoiceHeader.setPaymentTermsDescription("");
			invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());  
			invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2()); 
			invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2()); 
			
		} else {
			invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());
			if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null) 
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else 
				invoiceHeader.setPaymentTermsDescription("");
			invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());    					
		}
		
		//Set payment type to invoice header
		invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());

        final InvoiceHeaderClient invoiceHeaderClient = new InvoiceHeaderClient();
        invoiceHeaderClient.setClient(client);        
        invoiceHeaderClient.setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
        
        // Only type 1 is stored; other values leave the field at its default.
        if (clientInvoiceType == 1) 
		    invoiceHeaderClient.setClientInvoiceType(clientInvoiceType);
        
        // Client type 0 is resident, 1 a private person with a delivery point, 2 a private person
        // without one. Other client kinds leave the type unset.
        if (client instanceof ClientResident)
          invoiceHeaderClient.setClientType(0);
        else if (client instanceof ClientPrivatePerson)
          if (((ClientPrivatePerson)client).getDeliveryPoint()!=null) 
          	invoiceHeaderClient.setClientType(1);  
          else
            invoiceHeaderClient.setClientType(2); 

        invoiceHeader.setInvoiceHeaderClient(invoiceHeaderClient);
        
        return invoiceHeader;
    }
    
    // ---------------------------------------------------------------------------------------------------------------------------
    // Method fillClientInvoiceHeaderInfo
    
    protected void fillClientInvoiceHeaderInfo(final Transaction trans, final InvoiceHeader invoiceHeader, 
    										   final ClientDeliveryNote latestClientDeliveryNote, final Client client, 
    										   final Customer customer, final ClientContactPerson clientContactPerson) throws ServerArchipelException {
    	    	
    	// Load ClientDeliveryNote in order to set info on nota
                
        if (latestClientDeliveryNote != null)  { // There exist even variable Customer services which has generated a Client Delivery Note       	
			// loadInfo may replace the note's invoice line, so the line is saved first and put
			// back afterwards.
			final InvoiceLine invLine = latestClientDeliveryNote.getInvoiceLine();
			pdClientDeliveryNote.loadInfo(trans, latestClientDeliveryNote);
			latestClientDeliveryNote.setInvoiceLine(invLine);            
        }
        
        Address address = null;
        Address deliveryAddress = null;
        
        // A private person without a delivery point, at a customer with customer clients 1, is
        // billed to the address on the latest delivery note. Blank zip code and city become "-",
        // and the delivery address is blanked out.
        if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson && 
        	((ClientPrivatePerson)client).getDeliveryPoint() == null && latestClientDeliveryNote != null) { // Then show The address which is marked on Delivery Note
            address = new Address();
        	
            address.setStreet(latestClientDeliveryNote.getStreet()); 
            address.setStreet2(null);

            address.setZipCode((latestClientDeliveryNote.getZipCode() != null) ? latestClientDeliveryNote.getZipCode() : "");
            
            if (address.getZipCode() == null || address.getZipCode().trim().equals(""))                 		
                address.setZipCode("-");
            
            address.setCity(latestClientDeliveryNote.getCity());
            
            if (address.getCity() == null || address.getCity().trim().equals(""))                 		
                address.setCity("-");
            
            address.setState(latestClientDeliveryNote.getState());
            address.setCounty(null);
            
            // Don't show the delivery address
            deliveryAddress = new Address();
            deliveryAddress.setStreet(null);
            deliveryAddress.setStreet2(null);
            
             deliveryAddress.setZipCode("-");
             deliveryAddress.setCity("-");
             deliveryAddress.setState(null);
             deliveryAddress.setCounty(null);
            
             invoiceHeader.setDeliveryAddress(deliveryAddress);
            
        } else if (client.getBillingInfo().getSendInvoiceTo() == 0)
            address = invoiceHeader.getAddress();
        else if (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null && clientContactPerson.getAddress() != null) {
            address = clientContactPerson.getAddress();

        	// The delivery point is set only for a resident at a customer with customer clients 0;
        	// it is still passed to load and dereferenced whatever the client type.
        	DeliveryPoint deliveryPoint = null;
            if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
            	deliveryPoint = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();

            pdDeliveryPoint.load(trans, deliveryPoint);

            deliveryAddress = deliveryPoint.getDeliveryAddress();
            // A null delivery address leaves the header's delivery address as set at creation, the
            // customer's visit address.
            if (deliveryAddress!=null)
            	invoiceHeader.setDeliveryAddress(deliveryAddress);
        }
        else if (client.getBillingInfo().getSendInvoiceTo() == 2 || 
                 client.getBillingInfo().getSendInvoiceTo() == 1 && (clientContactPerson == null || clientContactPerson.getAddress() == null))
        {
            
        	DeliveryPoint deliveryPoint = null;
            if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
            	deliveryPoint = ((ClientResident)client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
            
            if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson)
            	deliveryPoint = ((ClientPrivatePerson)client).getDeliveryPoint();
            
            pdDeliveryPoint.load(trans, deliveryPoint);                        

            // Address and delivery address are the same object here, so the house number reset
            // below also clears it on the delivery address.
            address = deliveryPoint.getDeliveryAddress();            
            
            deliveryAddress = deliveryPoint.getDeliveryAddress();
            if (deliveryAddress!=null)
            	invoiceHeader.setDeliveryAddress(deliveryAddress);
        }
            
        // The house number is reset on the Address object itself, which may be the contact
        // person's or delivery point's own instance.
        if (address != null) {             
            address.setHouseNr(0L); // Invoice does not need to show the housenumber
            address.setHouseNrExt(null);
        }    

        invoiceHeader.setAddress(address);
        
        // Renames the client object held by the header to the name on the latest delivery note;
        // this changes that shared Client object as well.
        if (latestClientDeliveryNote != null)
        	invoiceHeader.getInvoiceHeaderClient().getClient().setName(latestClientDeliveryNote.getName());
        	
        if (client instanceof ClientResident)
            invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident)client).getDepartmentRoom().getRoomNumber());
    }
    
    // ***************************************************************************************************************************
    // Method for getting System settings   
	
    protected String getStringSystemSetting(final String settingName) throws ServerArchipelException {
        // On failure the error is passed to the server exception handler and null is returned, so
        // callers must allow for a missing value.
        try {
            return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
            
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true, session, null);
            return null;
        }
    }
    
    /**
     * On failure the error is handled and false is returned, the same result as a setting switched
     * off.
     */
    protected boolean getBooleanSystemSetting(final String settingName) throws ServerArchipelException {
        try {
            return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
            
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true, session, null);
            return false;
        }
    }
    
    /**
     * On failure the error is handled and 0 is returned, which cannot be told apart from a stored
     * 0.
     */
    protected int getIntSystemSetting(final String settingName) throws ServerArchipelException {
        try {
            return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
            
        } catch (final Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true, session, null);
            return 0;
        }
    }
}
