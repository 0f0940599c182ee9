package obvatia.bl.webservices.ra;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactPersonDTO;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Exports contacts, contact persons, reason codes, stops and invoices for the mobile
 * route assistant.
 */
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{
	// number of invoices loaded for the exported stops
	public int noOfInv;

    /**
     * Returns null instead of an empty list when no customer has contact persons, so callers must
     * check for null.
     */
    public ArrayList<ContactPersonDTO> exportAllContactPersonsData(Transaction trans,List<Customer> customerList) throws WebServicesException,Exception
	{
		ArrayList<ContactPersonDTO> contactPersonsDTOList=new ArrayList<ContactPersonDTO>();
		ContactPersonDTO cpDTO=null;
		for(Customer customer:customerList)
		{
			ArrayList<ContactPerson> contactPersons=pdContactPerson.getContactPersons(trans,customer.getID());
			for(ContactPerson cp:contactPersons)
			{
				cpDTO=new ContactPersonDTO();
				cpDTO.setNumber(cp.getContactPersonNumber());
				cpDTO.setCustomerID(cp.getCustomer().getID());
				cpDTO.setName(cp.getName());
				cpDTO.setPhoneNumber(cp.getPhone());
				cpDTO.setMobileNumber(cp.getMobilePhone());
				cpDTO.setEmail(cp.getEMail());
				cpDTO.setContactPersonFunctionID(cp.getContactPersonFunction().getID());
				cpDTO.setOriginalID(cp.getID());
				cpDTO.setActive(cp.isActive());
				
				contactPersonsDTOList.add(cpDTO);
			}
		}
		return contactPersonsDTOList.size()>=1?contactPersonsDTOList:null;
	}
    
    /**
     * Returns null instead of an empty list when no customer has contacts. Every contact is
     * exported as not yet replied.
     */
    public ArrayList<ContactDTO> exportAllContactsData(Transaction trans,List<Customer> customerList) throws WebServicesException,Exception
	{
		ArrayList<ContactDTO> contactsDTOList=new ArrayList<ContactDTO>();
		ContactDTO contactDTO=null;
		for(Customer customer:customerList)
		{
			ArrayList<Contact> contacts=pdContact.getContacts(trans, customer.getID());
			for(Contact contact:contacts)
			{
				contactDTO=new ContactDTO();

				contactDTO.setCustomerID(contact.getCustomerLink().getID());
				contactDTO.setOriginalID(contact.getID());
				
				contactDTO.setNumber(contact.getCallNumber());
				contactDTO.setNewDate(ABSUtil.fromDateToLong(contact.getNewDate()));
				contactDTO.setContactPerson_ID(contact.getContactPerson().getID());
							
				contactDTO.setCategory_ID(contact.getContactCategory().getID());
				contactDTO.setCause_ID(contact.getContactCause().getID());
				contactDTO.setResolution_ID(contact.getContactResolution().getID());
				
				contactDTO.setContactNotes(contact.getContactNotes());
				contactDTO.setFollowUpNotes(contact.getFollowUpNotes());
				
				contactDTO.setStatus(contact.getStatus());
				contactDTO.setPrioriy(contact.getPriority());
				contactDTO.setReplied(false);
				
				contactsDTOList.add(contactDTO);
			}
		}
		return contactsDTOList.size()>=1?contactsDTOList:null;
	}

	public List<ReasonCodeDTO> exportAllReasonCodesData(Transaction trans)
    {
		List<ReasonCodeDTO> adjustmentReasonDTOList=new ArrayList<ReasonCodeDTO>();
		List<ReasonCode> reasonCodes=new ArrayList<ReasonCode>();
		// A load failure is logged and the loop then runs over the empty list, so the method
		// returns an empty list, never null.
		try
        {
			reasonCodes = pdReasonCode.getAllReasonCodesForPDA(trans);

		} 
        catch (Exception ex)
        {
			writeError("Error on loading Reason Codes",ex);
		}
		for(ReasonCode rc:reasonCodes)
		{
            ReasonCodeDTO reasonCode = new ReasonCodeDTO();
            boolean undelivReason = false;

            // With settlement active, only an invoice adjustment of 1 marks an undeliverable
            // reason; otherwise the customer-undelivered flag decides.
            if (getSettlementActive())
            {
                undelivReason = rc.getInvoiceAdjustment() == 1;
            }
            else
            {
                undelivReason = rc.isCustomerUndelivered();
            }
            
            reasonCode.setReasonCode_ID(rc.getID());
            reasonCode.setCode(rc.getCode());
			reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
            reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
            reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
            reasonCode.setLossChargeReason(String.valueOf(false));
            /*
             * Billing Reason code is one that affects the Current Invoice.
             */
            reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
            reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
            // The cancel-invoice option is only passed on for adjustment-type codes (adjustment
            // 1); every other code sends 0.
            reasonCode.setUndeliverableOption(rc.getInvoiceAdjustment() == 1 ? rc.getCancelInvoice() : 0);
            
            adjustmentReasonDTOList.add(reasonCode);
        }
        
        return adjustmentReasonDTOList;
	}

	/**
	 * Builds one StopDTO per stop of a route and adds each stop's invoice count to noOfInv.
	 * Returns null when the stop list is empty, and also when any stop throws, so a single failing
	 * stop discards the whole route's export.
	 */
	private List<StopDTO> exportAllStopsPerRoute(Transaction trans, List stopsPerRoute, RouteControl rc)
	{
		List<StopDTO> stopDTOList=null;
		ListIterator<Stop> stopIt=stopsPerRoute.listIterator();
		List invoicesPerStop=null;
		StopDTO stopDTO=null;
		Stop stop=null;
		
		try
		{
			while(stopIt.hasNext())
			{
				stop=stopIt.next();
				writeMessage("Start loading stop "+stop.getStopNumber(),6);
				
				stop.setRouteControl(rc);
				stopDTO=new StopDTO();
				stopDTO.setOriginalID(stop.getID());
				
				stopDTO.setStopNumber(stop.getStopNumber());
				stopDTO.setCustomerName(stop.getCustomer().getName()); 
				stopDTO.setStopNumber(stop.getStopNumber());
				
				stopDTO.setCustomerNumber(stop.getCustomer().getNumber());
                stopDTO.setCustomerID(stop.getCustomer().getID());
				
				// The address comes from the delivery point when there is one, otherwise from the
				// customer's visit address.
				if(stop.getDeliveryPoint()!=null)
				{
					stopDTO.setCustomerAddress1(stop.getDeliveryPoint().getDeliveryAddress().getStreet());
					stopDTO.setCustomerAddress2(stop.getDeliveryPoint().getDeliveryAddress().getStreet2());
					stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity());
					stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState());
					stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode());
				}
				else
				{
					stopDTO.setCustomerAddress1(stop.getCustomer().getVisitAddress().getStreet());
					stopDTO.setCustomerAddress2(stop.getCustomer().getVisitAddress().getStreet2());
					stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity());
					stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState());
					stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode());
				}
				if(stop.getContactPerson()!=null)
				{
					stopDTO.setContactPersonName(stop.getContactPerson().getName());
				
					stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone());
					stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone());
				}
				DeliveryPoint dp=null;
				RouteStop rs=null;
				// The delivery point is reloaded by ID so its description and signature barcode
				// are filled. Without one, the route stop's delivery point is used if present.
				if(stop.getDeliveryPoint()!=null)
				{
					dp=new DeliveryPoint(stop.getDeliveryPoint().getID());
					pdDeliveryPoint.loadInfo(trans, dp);
					stopDTO.setDeliveryPointDesc(dp.getDescription());
					stopDTO.setPovBarcode(dp.getSignatureBarcode());
				}
				else if(stop.getRouteStop()!=null)
				{
					rs=new RouteStop(stop.getRouteStop().getID());
					pdRouteStop.loadInfo(trans, rs);
					if(rs.getDeliveryPoint()!=null)
					{
						stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
						stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
					}
				}
				// Cancelled invoices are looked up by status so they are excluded from the stop's
				// invoice list.
				long statusInvoiceCancelled=AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
				invoicesPerStop=pdInvoiceHeader.getInvoiceDTOsForPDAStop(trans, stop,statusInvoiceCancelled);

				// noOfInv counts all non-cancelled invoices loaded, including those later skipped
				// for too many special charges, and it keeps growing across calls because it is
				// never reset here.
				noOfInv += (invoicesPerStop != null ? invoicesPerStop.size() : 0);

				// Status precedence: a reason code gives 2, else a departure time gives 1, else no
				// invoices gives 3, else 0. A stop with a reason code stays 2 even if it has
				// departed or has invoices.
				if(stop.getReasonCode()!=null)
					stopDTO.setStatus(2);
				
				else if(stop.getDepartureTime()!=null)
					stopDTO.setStatus(1);
				
				else if(invoicesPerStop==null||invoicesPerStop.size()==0)
					stopDTO.setStatus(3);
				
				else
					stopDTO.setStatus(0);
				
				String daysList=pdRoute.getAllDrivingsDaysForCustAndPlant(trans, stop.getCustomer().getID(), rc.getPlant().getID());
				stopDTO.setRouteDays(daysList);
				
				long delPointID = -1;
				if (stop.getDeliveryPoint() != null)
                {
					delPointID = stop.getDeliveryPoint().getID();
                }
				// -1 stands for "no delivery point" when the stop has none, so the lookup is by
				// customer alone.
				DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(trans, delPointID, stop.getCustomer().getID(), true);
				
				// With no earlier delivery signature the GPS fields are sent as empty strings, not
				// null.
				stopDTO.setGPSWidth(delSignature != null ? delSignature.getGpsWidth() : "");
                stopDTO.setGPSLength(delSignature != null ? delSignature.getGpsLength() : "");
				
				stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
				stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
                stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
                stopDTO.setNavigationHouseNr(stop.getHouseNav());
                stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());
                
                if (stop.getCustomer().isChargeLossCharge())
                {
                    stopDTO.setChargeForLoss("Y");
                }
                
                stopDTO.setLossChargeTaxType(getTaxTypeForLoss(trans, stop));
				
				if(stopDTOList==null)
					stopDTOList=new ArrayList<StopDTO>();
				
				// Stays 0 unless the RAS module and settlement are both active. Otherwise it is
				// the sum of the prebilled amounts of the exported invoices, for example 40.00 +
				// 12.50 = 52.50.
				double payAmount = 0;                
				if(hasRASModule && settlementActive)
				{
					writeMessage("Start loading invoices",6);
					
					List<InvoiceDTO> invoiceDTOList=exportAllInvoicesPerStop(trans, invoicesPerStop);
					
					if(invoiceDTOList!=null && invoiceDTOList.size()>0)
					{
						stopDTO.setInvoiceList(invoiceDTOList);
						
						Iterator itInvoices = invoiceDTOList.iterator();
						InvoiceDTO invoice = null;
						
						while(itInvoices.hasNext())
						{
							invoice = (InvoiceDTO)itInvoices.next();
							payAmount += invoice.getPrebilledAmount();
						}
					}
					
					writeMessage("End loading invoices",6);
				}
				
				writeMessage("Start loading business hours for stop",6);
				
				stopDTO.setBusinessHoursDTO(exportAllBusinessHoursData(trans, stop));
				
				writeMessage("End loading business hours for stop",6);
				
				if(hasKNTModuleActive && hasRAContainerModule && containerRecordingActive)
				{
					writeMessage("Start loading packing note containers",6);
					
					stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(trans, stop.getID()));
					
					writeMessage("End loading packing note containers",6);
				}
				
				writeMessage("Start loading packing notes for stop",6);
				
				stopDTO.setDeliveryNoteList(exportAllDeliveryNotesPerStop(trans, stop));
				
				writeMessage("End loading packing notes stop",6);

				StopDataDTO stopDataDTO = new StopDataDTO();
                
                stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());
				
				writeMessage("Start loading financial info for stop",6);
				
				stopDataDTO.setPayThisAmount(payAmount);
				stopDataDTO.setTotalCashCollected(0);
                stopDataDTO.setSatisfactionSurvey
                    (pdCustomerSurveyType.hasCustSurveyTypeforCustomer(trans, stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true));
                stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired());
                stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());
                
				// Aging covers open transactions of this customer and leaves out consolidation
				// children, so amounts are not counted twice.
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("open", 1, "null", 9);
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
                sc.addCondition("not_child_consolid", 1, "null", 9);
				
				ArrayList<ARTransaction> data = null;
				ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(trans, sc);
				
				stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
				stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
				stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
				stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
				stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
				stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());                
				
				Date lastPaymentDate = null;
				double lastPaymentAmount = 0;
				String lastPaymentNumber = null;
				
				// Payments are credit transactions of type 5 for the customer. A load failure is
				// only logged and leaves no last payment.
				sc = new SelectionCriteria();
				sc.addCondition("customer", 1, Long.valueOf(stop.getCustomer().getID()), 9);
				sc.addCondition("ARTransactionType", 1, Integer.valueOf(5), 9);
				sc.addCondition("DebitCredit", 1, "C", 9);
				
				try
				{
					data = pdARTransaction.getCollection(trans, sc);
				}
				catch(Exception ex)
				{
					writeError(ex.getMessage());
				}
				
				if(data != null && data.size() != 0)
				{
					Iterator<ARTransaction> itAg = data.iterator();
					while (itAg.hasNext())
					{
						ARTransaction at = itAg.next();
						
						// Keeps the payment with the latest transaction date. lastPaymentDate
						// starts null, so the first payment is compared against null. The number
						// is only overwritten when the new payment has a remit identification, so
						// it can belong to an older payment than the date and amount.
						if(ABSUtil.compareSQLDates(lastPaymentDate, at.getArtransactionDate()) < 0)
						{
							lastPaymentDate = at.getArtransactionDate();
							if (at.getRemitIdentification() != null)
							{
								lastPaymentNumber = at.getRemitIdentification();
							}
							lastPaymentAmount = at.getAmount();
						}
					}
				}
				
				stopDataDTO.setLastPaymentDate(ABSUtil.fromDateToLong(lastPaymentDate));
				stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
				stopDataDTO.setLastPaymentAmount(lastPaymentAmount);
				
				writeMessage("End loading financial info for stop",6);
                
                stopDataDTO.setLockerManagement((stop.getCustomer() != null) ? stop.getCustomer().isLockerManagement() : false);
                stopDataDTO.setEmergency(true);
                stopDataDTO.setCustomerRanking(((stop.getCustomer() != null) && (stop.getCustomer().getCustomerRanking() != null)) ? stop.getCustomer().getCustomerRanking().getRanking() : null);
                // A stop without a route stop is sent with stop type 3.
                stopDataDTO.setStopType((stop.getRouteStop() != null) ? stop.getRouteStop().getStopType() : 3);
                stopDataDTO.setdeliveryNote((stop.getCustomer() != null) ? !stop.getCustomer().isSuppressPrintDelNote() : null);
				
				stopDTO.setStopData(stopDataDTO);
				
				stopDTOList.add(stopDTO);
				writeMessage("End loading stop "+stop.getStopNumber(),6);
			}
		}
		catch(Exception ex)
		{
			writeError("Error exportAllStopsPerRoute from ABSSolute ! ",ex);
			stopDTOList=null;
		}
		return stopDTOList;
	}

	/**
	 * Converts the stop's invoice DTOs, attaching minimum invoice amount and lines. Returns null
	 * when the input is null or empty, or when every invoice was skipped. An invoice with more
	 * than 5 special charges is skipped and logged, not exported. Any exception stops the loop,
	 * but invoices already added are still returned.
	 */
	private List<InvoiceDTO> exportAllInvoicesPerStop(
			Transaction trans, List invoicesPerStop)
	{
		if(invoicesPerStop==null || invoicesPerStop.size()==0)
			return null;
		
		InvoiceDTO invoiceDTO=null;
		List<InvoiceDTO> invoiceDTOList=null;
		ListIterator<InvoiceDTO> invoiceItr=null;
		List<InvoiceLineDTO> invoiceLineDTOList=null;
		Customer customer=null;
		ArrayList allSpecialCharges=null;
		try
		{
			invoiceItr=invoicesPerStop.listIterator();
			while(invoiceItr.hasNext())
			{
				invoiceDTO=(InvoiceDTO)invoiceItr.next();
				
				// get the special charges for invoice
				try
				{
					allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(trans, invoiceDTO.getOriginal_id());
				}
				catch(Exception ex)
				{
					writeError("Error retrieving special charges for invoice# "+invoiceDTO.getInvoiceNumber()+" "+ex.getMessage(),ex);
				}
				// If loading the special charges threw, this reuses the previous invoice's list,
				// or null for the first invoice.
				if(allSpecialCharges.size()>5)
				{
					writeMessage("Invoice not exported!  There are more than 5 special charges.");
					continue;
				}
				
				customer=new Customer();
				customer.setID(invoiceDTO.getCustomerID());
				//get the minimum invoice amount for the customer
				try
				{
					customer = pdCustomer.getCustomerMinimalInfoForPDA(trans, invoiceDTO.getCustomerID());
				}
				catch(Exception ex)
				{
					writeError("Error retrieving customer information for customer id "+invoiceDTO.getCustomerID()+" "+ex.getMessage(),ex);
				}
				// If the customer load threw, customer is the bare object with only the ID set.
				invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());
				
				writeMessage("Start loading invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(),6);
				
				invoiceLineDTOList=exportAllInvoiceLinesPerInvoice(trans, invoiceDTO, allSpecialCharges);
				
				if(invoiceLineDTOList!=null && invoiceLineDTOList.size()>0)
					invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
				
				writeMessage("End loading invoice lines for invoice# "+invoiceDTO.getInvoiceNumber(),6);
				
				if(invoiceDTOList==null)
					invoiceDTOList=new ArrayList<InvoiceDTO>();
				
				invoiceDTOList.add(invoiceDTO);
				
				writeMessage("Invoice "+invoiceDTO.getInvoiceNumber()+" is exported",2);
			}
		}
		catch(Exception ex)
		{
			writeError("Error while exporting invoices list!  "+ex.getMessage(),ex);
		}
		return invoiceDTOList;
	}
}
