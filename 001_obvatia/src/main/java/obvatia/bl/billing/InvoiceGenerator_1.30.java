package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Finds the notes and weighing tickets still to invoice and saves an invoice header with its
 * lines.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {
	protected boolean isRunFromInvoiceJob;

	protected ArrayList findDeliveryNotesToInvoice(Transaction trans,
			Customer customer,
			int invoiceType, Date startDate, Date endDate,
			BusinessUnit invoiceBU, boolean TGForecastGen,
			ArrayList custActivities) throws ServerArchipelException {
		//find all not yet invoiced deliverynotes between the given dates
		ArrayList deliveryNotes = null;
		// When line types 2 and 5 are both undefined, correction notes are added only for normal
		// invoices; otherwise the query takes an extra true flag and no correction notes are read
		// here.
		if (!(isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))) {
			// A non-null activity list limits the notes to those activities.
			if(custActivities != null)
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
																  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
																  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
																  startDate,  //from date
																  endDate,   //to date
																  (directInvoiceAllServices?false:customer.isDirectInvDeliveries()), //exclude direct invoice deliveries (EU) if there is an invoice only for the DIRECT EU deliveries
																  true,
																  Integer.valueOf(invoiceType),
																  TGForecastGen,custActivities);	
			else
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
						  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
						  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
						  startDate,  //from date
						  endDate,   //to date
						  (directInvoiceAllServices?false:customer.isDirectInvDeliveries()), //exclude direct invoice deliveries (EU) if there is an invoice only for the DIRECT EU deliveries
						  true,
						  Integer.valueOf(invoiceType),
						  TGForecastGen);	
			
			// Correction notes only take a from date and no end date, so every older correction
			// note not yet invoiced is taken.
			if (invoiceType == 1 && !TGForecastGen) { //for INVOICE, normal invoice, also take the negative packingnotes (correction tickets) for the customer
				ArrayList correctionTickets;
				if(custActivities != null)
					correctionTickets = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
																		  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
																		  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
																		  startDate,  //from date
																		  3, //package_note_type
																		  true,custActivities);
				else
					correctionTickets = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
							  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
							  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
							  startDate,  //from date
							  3, //package_note_type
							  true);
				
				// The note query may return null; then the correction list is used as is.
				if (deliveryNotes==null)
					deliveryNotes=correctionTickets;
				else
					deliveryNotes.addAll(correctionTickets);
			}
		} else {
			if(custActivities != null)
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans,
						Long.valueOf(customer.getID()),
						Long.valueOf(statusDelNotePrinted.getID()), // only notes
													// printed but
													// not yet
													// invoiced
						(checkInvoicedBU ? Long.valueOf(invoiceBU.getID())
								: -1L), // only notes from the same BU as the
										// invoice
						startDate, // from date
						endDate, // to date
						(directInvoiceAllServices ? false : customer
								.isDirectInvDeliveries()), // exclude direct
															// invoice
															// deliveries (EU) if
															// there is an
															// invoice only for
															// the DIRECT EU
															// deliveries
						true, Integer.valueOf(invoiceType), TGForecastGen,
						true,custActivities);
			else
				deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans,
						  Long.valueOf(customer.getID()),
						  Long.valueOf(statusDelNotePrinted.getID()),  //only notes printed but not yet invoiced  
						  (checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L),  // only notes from the same BU as the invoice
						  startDate,  //from date
						  endDate,   //to date
						  (directInvoiceAllServices?false:customer.isDirectInvDeliveries()), //exclude direct invoice deliveries (EU) if there is an invoice only for the DIRECT EU deliveries
						  true,
						  Integer.valueOf(invoiceType),
						  TGForecastGen,true); 
		}

		return deliveryNotes;
	}
	
	protected ArrayList findDeliveryNotesToInvoiceDirectEU(
			Transaction trans, Customer customer, RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU) throws ServerArchipelException {
		ArrayList deliveryNotes = null;
		// This query takes a list of statuses; here the list holds only the printed status.
		ArrayList statuses = new ArrayList();
		statuses.add(statusDelNotePrinted);
		deliveryNotes = pdPackingNote.getNotInvoicedNotes(trans, Long.valueOf(customer.getID()),
				statuses, // only notes printed but not yet invoiced
				Long.valueOf(invoiceBU.getID()), // only notes from the invoice BU
				Long.valueOf(routeControl.getID()), // only notes of the route
				invoiceDate, // from date
				false, // exclude direct invoice deliveries (EU) if there is an invoice
						// only for the DIRECT EU deliveries
				false, true, true);

        // Correction notes are always added for direct EU invoicing, from the invoice date on.
        ArrayList correctionTickets = pdPackingNote.getNotInvoicedNotes(trans,
				Long.valueOf(customer.getID()),
				Long.valueOf(statusDelNotePrinted.getID()), // only notes printed but not yet invoiced
				Long.valueOf(invoiceBU.getID()), // only notes from the invoice BU
				invoiceDate, // from date
						3, // package_note_type
				false);

        if (deliveryNotes==null)
        	deliveryNotes = correctionTickets;
        else
        	deliveryNotes.addAll(correctionTickets);
		
        // Lines are only filled when line type 2 or 5 is defined.
        if ((isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))) {
			pdPackingNoteLine.fillLinesToInvoice(trans, deliveryNotes);
		}
	
		return deliveryNotes;
	}

	
	protected ArrayList findWeighingTicketsToInvoice(Transaction trans,
			Customer customer, int invoiceType, boolean isSoil, 
			Date startDate, Date endDate, BusinessUnit invoiceBU, boolean TGForecastGen) throws ServerArchipelException {
		
		return findWeighingTicketsToInvoice(trans, customer, invoiceType, isSoil,startDate, endDate, invoiceBU, TGForecastGen, null);
	}
	
	protected ArrayList findWeighingTicketsToInvoice(Transaction trans,
			Customer customer, int invoiceType, boolean isSoil, 
			Date startDate, Date endDate, BusinessUnit invoiceBU, boolean TGForecastGen,
			ArrayList customerActivities) throws ServerArchipelException {
		//find all not yet invoiced ticketnotes
		ArrayList tickets = null;
		// An empty activity list is treated the same as null, so no activity filter applies.
		if(customerActivities != null && customerActivities.size() > 0)
			tickets = pdWeighingTicket.getNotInvoicedTickets(trans, 
				Long.valueOf(customer.getID()),
				Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
				isSoil, //is this a soil invoice (true) or not
				(checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L), //only notes from the same BU as the invoice
				startDate, endDate, TGForecastGen, customerActivities);	
		else
			tickets = pdWeighingTicket.getNotInvoicedTickets(trans, 
					Long.valueOf(customer.getID()),
					Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
					isSoil, //is this a soil invoice (true) or not
					(checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L), //only notes from the same BU as the invoice
					startDate, endDate, TGForecastGen);	

		//correction tickets/notes (negative amounts)
		if (invoiceType == 1 && !TGForecastGen) { //for INVOICE, normal invoice, also take the negative weighingtickets (correction tickets) for the customer
			// Weighing correction tickets use ticket note type 2, while packing notes use type 3.
			ArrayList correctionTickets = pdWeighingTicket.getOldNotInvoicedTickets(trans, 
					Long.valueOf(customer.getID()),
					Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
					isSoil, //is this a soil invoice (true) or not
					(checkInvoicedBU?Long.valueOf(invoiceBU.getID()):-1L), //only notes from the same BU as the invoice
					startDate,  //from date
					2); //ticket_note_type
			
			if (tickets==null)
				tickets=correctionTickets;
			else
				tickets.addAll(correctionTickets);
		}
	

		// Lines are filled after the correction tickets are added, so those get their lines too.
		if(customerActivities != null && customerActivities.size() > 0)
			pdWeighingTicketLine.fillLinesToInvoice(trans, tickets,customerActivities);
		else
			pdWeighingTicketLine.fillLinesToInvoice(trans, tickets);
		return tickets;
	}
	
	protected ArrayList findWeighingTicketsToInvoiceDirectEU(Transaction trans,
			Customer customer, boolean isSoil,
			Date invoiceDate, BusinessUnit invoiceBU, boolean isDIRECTinvoiceGeneration) throws ServerArchipelException {
		//find all not yet invoiced ticketnotes
		ArrayList tickets = null;

		tickets = pdWeighingTicket.getNotInvoicedTickets(trans, 
				Long.valueOf(customer.getID()),
				Long.valueOf(statusWNotePrinted.getID()), //only notes printed but not yet invoiced
				isSoil, //is this a soil invoice (true) or not
				Long.valueOf(invoiceBU.getID()), //only notes from the same BU as the invoice
				invoiceDate, isDIRECTinvoiceGeneration);	
	

		pdWeighingTicketLine.fillLinesToInvoice(trans, tickets);
		return tickets;
	}

	public void saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob)
			throws ServerArchipelException, IOException {
		// Saves a new header without update; the return value of the full save is dropped.
		saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans,
				invoiceHeader, codeSP, simulationJob, settingStoreTestInvoiceJob,false);
	}

	public void saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean update)
			throws ServerArchipelException, IOException {

	saveInvoiceHeader(proxyPL, logProcessing,
			logMissingPrices, trans,
			invoiceHeader, codeSP, simulationJob, settingStoreTestInvoiceJob, update, false);
	}
	
	public long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean update, boolean isUsedForCreditInv)
			throws ServerArchipelException, IOException {
		return saveInvoiceHeader(proxyPL, logProcessing,
				logMissingPrices, trans,
				invoiceHeader, codeSP, simulationJob, settingStoreTestInvoiceJob, update, isUsedForCreditInv, false, false);
		}
	
	public long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, Transaction trans,
			InvoiceHeader invoiceHeader, String codeSP, boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean update, boolean isUsedForCreditInv, boolean createTaxInvoiceLines, boolean generateRevenueInvoices)
			throws ServerArchipelException, IOException {
			
		// Lines are sorted by the configured line sequences before numbering, so the number order
		// follows the sort; credit invoices keep their given order and numbers.
		if (!isUsedForCreditInv)
			Collections.sort(invoiceHeader.getInvoiceLines(),new MyInvoiceLineComparator(invoiceLineSequences,codeSP));
		long newIHcreated_ID = -1;
		double amount = 0, amountWithoutTax = 0, amountUnderuse = 0;
		InvoiceLine invoiceLine;
		int lineNo = 0;
		
		//POST PROCESSING AND SAVE INVOICE LINES
		Iterator it=invoiceHeader.getInvoiceLines().iterator();
		while (it.hasNext()) {
			invoiceLine = (InvoiceLine) it.next();	
			
			if (!isUsedForCreditInv){
				// The number is given before a line without a type is dropped, so dropped lines
				// still use up a number and the numbering can have gaps.
				lineNo++;
				invoiceLine.setLineNumber(lineNo);
				if (invoiceLine.getInvoiceLineType()==null) {
					//lines without a line type are dropped
					it.remove();
					continue;
				}
				//invoice lines of type 18 get line number >= 9500 so that they are displayed last on the invoice
				if (invoiceLine.getInvoiceLineType().getID()==18L && invoiceLine.getLineNumber() < 9500) {
					invoiceLine.setLineNumber(9500);
					lineNo = 9500;
				}
				//invoice lines of type 17 and 16 are numbered from 8000 / 9000 on, ordered by their sequences, so that they stay in their own groups
				int startMin = 0;
				int startSpecial = 0;
				// Whichever of types 16 and 17 has the lower sequence gets the 8000 block and the
				// other gets 9000, so the two groups keep their sequence order after the
				// numbering.
				if (invoiceLineSequences[17]<invoiceLineSequences[16]){
					startMin = 8000;
					startSpecial = 9000;
				} else {
					startMin = 9000;
					startSpecial = 8000;
				}
				// Only the first line of the group jumps to the block start; lineNo is moved with
				// it, so the following lines of the group count on as 8001, 8002 and so on.
				if (invoiceLine.getInvoiceLineType().getID()==17L && invoiceLine.getLineNumber() < startMin) {
					invoiceLine.setLineNumber(startMin);
					lineNo = startMin;
				}
				if (invoiceLine.getInvoiceLineType().getID()==16L && invoiceLine.getLineNumber() < startSpecial) {
					invoiceLine.setLineNumber(startSpecial);
					lineNo = startSpecial;
				}
				
				if (isRunFromInvoiceJob) {
					writeLogMissingPricesInvoiceJob(logMissingPrices,invoiceHeader,invoiceLine);
				}else{
					writeLogMissingPrices(logMissingPrices,invoiceHeader,invoiceLine);
				}
					
				//clear the remark, except on the line types and subtypes that keep it
				if (invoiceLine.getInvoiceLineType().getID()!=9L && 
					invoiceLine.getInvoiceLineSubType()!=41L && 
					(invoiceLine.getInvoiceLineType().getID()!=16L || invoiceLine.getInvoiceLineSubType()!=2L) &&
					invoiceLine.getInvoiceLineType().getID()!=32L && 
					invoiceLine.getInvoiceLineSubType()!=1L) {
					invoiceLine.setRemark(null); 
				}
			}		
			
			if (invoiceLine.isExtend())
				amount+=invoiceLine.getAmount();
			// Only extended lines count; type 18 lines never add to the amount excluding tax,
			// while they do add to the total amount.
			if (invoiceLine.getInvoiceLineType().getID() != 18L &&
					(invoiceLine.getInvoiceLineType().getID() != 9L
					|| invoiceLine.isExtend()) &&
					invoiceLine.isExtend()) {
				amountWithoutTax+=invoiceLine.getAmount();
			}
			// Under use is only summed for method 2, from lines of type 1 with subtype 6.
			if (hasUnderUse && underUseMethod==2 && invoiceLine.getInvoiceLineType().getID()==1L && invoiceLine.getInvoiceLineSubType()==6L)
				amountUnderuse += invoiceLine.getAmount();	
		}
		//round the amounts to the invoice decimals of the currency
		amount=ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		amountWithoutTax=ABSUtil.round(amountWithoutTax,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		amountUnderuse=ABSUtil.round(amountUnderuse,invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		invoiceHeader.setUnderUseAmount(amountUnderuse);
		// Debtors without billing info, or with consolidated invoices, keep the credit limit
		// amount already on the header.
		if (invoiceHeader.getDebtor().getCustomerBillingInfo()!=null && !invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
			// For a debtor with country code BE the credit limit is taken on the amount excluding
			// tax, for others on the full amount; e.g. 1210.00 at 2 percent gives 24.20, against
			// 1000.00 excluding tax giving 20.00.
			if (invoiceHeader.getDebtor().getCountry()!=null && "BE".equals(invoiceHeader.getDebtor().getCountry().getCode()))
				invoiceHeader.setCreditLimitAmount(ABSUtil.round(amountWithoutTax*invoiceHeader.getCreditLimitPerc()/100.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			else
				invoiceHeader.setCreditLimitAmount(ABSUtil.round(invoiceHeader.getPreBilledAmount()*invoiceHeader.getCreditLimitPerc()/100.0,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			// With credit squeeze type 2 the credit limit is stored as a negative amount.
			if (creditSqueezeType==2)
				invoiceHeader.setCreditLimitAmount(-invoiceHeader.getCreditLimitAmount());
		}
		invoiceHeader.setCashCollected(0);
		invoiceHeader.setTotalAmountExclVAT(amountWithoutTax);
		
		
		// Type 3 rounds the amounts even for consolidated invoices; the other positive types only
		// for non-consolidated ones.
		if (roundTotalAmntInvoice > 0 && invoiceHeader.getDebtor().getCustomerBillingInfo()!=null && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || roundTotalAmntInvoice == 3)){			
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);
		}
		
		//the extra info is saved when the invoice header has client data
		boolean withExtraInfoSet = false;
		if(invoiceHeader.getInvoiceHeaderClient() != null){
			withExtraInfoSet = true;
		}
		
		//POST PROCESSING SAVE INVOICE HEADER ON DATABASE (skip this when running from SimulationJob)
		if (!simulationJob || settingStoreTestInvoiceJob) {
				if (update){
					pdInvoiceHeader.store(trans,invoiceHeader,withExtraInfoSet);
				}else
					newIHcreated_ID = pdInvoiceHeader.create(trans,invoiceHeader.getInvoiceType()==8,invoiceHeader);
				
				// For credit invoices only the header is created and its new ID returned; lines
				// and cost center history are left to the caller.
				if (isUsedForCreditInv)
					return newIHcreated_ID;
				
				showDebugMessage(proxyPL,logProcessing,1,"createInvoice="+invoiceHeader.getID());
				
				Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
				InvoiceLine invLine = null;
				ArrayList invoiceLinesExcessAmount = null;
				while(itInvLines.hasNext()){
					invLine = (InvoiceLine)itInvLines.next();
					
					// Only for invoice type 7 are the adjustments read; they are written with the
					// ID of the line just created, so the create must come first.
					if(invoiceHeader.getInvoiceType() == 7)
						invoiceLinesExcessAmount = invLine.getAllAdjustments();
					
					//when updating, only the lines of type 17 (and of type 18 when tax lines are created) are saved
					if(update && (update && invLine.getInvoiceLineType().getID()==17L) || (update && createTaxInvoiceLines && invLine.getInvoiceLineType().getID()==18L)){
						pdInvoiceLine.create(trans,invLine);
						
						if(invoiceHeader.getInvoiceType() == 7){
							if(invoiceLinesExcessAmount != null && invoiceLinesExcessAmount.size() > 0)
								pdInvoiceLine.updateInvoiceLineExcessAmount(trans, invoiceLinesExcessAmount,invLine.getID());
						}
						
						if(invLine.getAllCostCenterInvoiceLines() != null && invLine.getAllCostCenterInvoiceLines().size() >= 1)
							pdInvoiceLine.createCostCenterInvoiceLines(trans,invLine.getID(),invLine.getAllCostCenterInvoiceLines());
						
						if(invLine.getAllCostCenterReportLines() != null && invLine.getAllCostCenterReportLines().size() >= 1)
							pdInvoiceLine.createCostCenterReport(trans,invLine.getID(),invLine.getAllCostCenterReportLines());
						
						if(invLine.getAllInvoiceLineAdditions() != null && invLine.getAllInvoiceLineAdditions().size() >= 1)
							pdInvoiceLine.createInvoiceLineAddition(trans,invLine.getID(),invLine.getAllInvoiceLineAdditions());
						
						if(invLine.getAllInvoiceLineDetails() != null && invLine.getAllInvoiceLineDetails().size() >= 1)
							pdInvoiceLine.createInvoiceLineDetail(trans,invLine,invLine.getAllInvoiceLineDetails());
						if(invLine.getAllCostReportExtraInfoLines() != null && invLine.getAllCostReportExtraInfoLines().size() >= 1)
							pdInvoiceLine.createCostReportExtraInfo(trans,invLine.getID(),invLine.getAllCostReportExtraInfoLines());
						if(invLine.getAllInvoiceLineClientRents() != null && invLine.getAllInvoiceLineClientRents().size() >= 1)
							pdInvoiceLine.createInvoiceLineClientRents(trans,invLine.getID(),invLine.getAllInvoiceLineClientRents());
						if(invLine.getAllInvoiceLineActivities() != null && invLine.getAllInvoiceLineActivities().size() >= 1)
							pdInvoiceLine.createInvoiceLineActivitiesPerProcBU(trans,invLine.getID(),invLine.getAllInvoiceLineActivities());
					}else if (!update) {//normal creation
						pdInvoiceLine.create(trans,invLine);						
						if(invoiceHeader.getInvoiceType() == 7){
							if(invoiceLinesExcessAmount != null && invoiceLinesExcessAmount.size() > 0)						
								pdInvoiceLine.updateInvoiceLineExcessAmount(trans, invoiceLinesExcessAmount,invLine.getID());
						}
						
						if(invLine.getAllCostCenterInvoiceLines() != null && invLine.getAllCostCenterInvoiceLines().size() >= 1)
							pdInvoiceLine.createCostCenterInvoiceLines(trans,invLine.getID(),invLine.getAllCostCenterInvoiceLines());
						if(invLine.getAllCostCenterReportLines() != null && invLine.getAllCostCenterReportLines().size() >= 1)
							pdInvoiceLine.createCostCenterReport(trans,invLine.getID(),invLine.getAllCostCenterReportLines());
						if(invLine.getAllInvoiceLineAdditions() != null && invLine.getAllInvoiceLineAdditions().size() >= 1)
							pdInvoiceLine.createInvoiceLineAddition(trans,invLine.getID(),invLine.getAllInvoiceLineAdditions());
						if(invLine.getAllInvoiceLineDetails() != null && invLine.getAllInvoiceLineDetails().size() >= 1)
							pdInvoiceLine.createInvoiceLineDetail(trans,invLine,invLine.getAllInvoiceLineDetails());					
						if(invLine.getAllCostReportExtraInfoLines() != null && invLine.getAllCostReportExtraInfoLines().size() >= 1)
							pdInvoiceLine.createCostReportExtraInfo(trans,invLine.getID(),invLine.getAllCostReportExtraInfoLines());
						if(invLine.getAllInvoiceLineClientRents() != null && invLine.getAllInvoiceLineClientRents().size() >= 1)
							pdInvoiceLine.createInvoiceLineClientRents(trans,invLine.getID(),invLine.getAllInvoiceLineClientRents());
						if(invLine.getAllInvoiceLineActivities() != null && invLine.getAllInvoiceLineActivities().size() >= 1)
							pdInvoiceLine.createInvoiceLineActivitiesPerProcBU(trans,invLine.getID(),invLine.getAllInvoiceLineActivities());
					}
				}
				
				//save the cost centers history data
				if(!update && invoiceHeader.getAllCostCenterHistInvData() != null){					
					Iterator itCCHID = invoiceHeader.getAllCostCenterHistInvData().iterator();
					CostCenterHistInvData costCenterHistInvData = null;
					while(itCCHID.hasNext()){
						costCenterHistInvData = (CostCenterHistInvData)itCCHID.next();

						// Records of origin 9, and records with any actual or calculated value
						// missing, are skipped without being saved.
						if(costCenterHistInvData.getOrigin()==9 ||
						   costCenterHistInvData.getCc_actualquantity() == null||
						   costCenterHistInvData.getCc_actualsampleqty() ==null||
						   costCenterHistInvData.getCc_actualprice()==null||
						   costCenterHistInvData.getCc_actualdiscount()==null||
						   costCenterHistInvData.getCc_rentstop() ==null||
						   costCenterHistInvData.getCc_calcprice()==null
						    )
							continue;
						costCenterHistInvData.setInvoiceHeader(invoiceHeader);	
						try{
							pdCostCenterHistInvData.create(trans,costCenterHistInvData);
						} catch (UniqueConstrainedException uce) {
							ExceptionHandlerServer.handleWithLogOnly(
									uce,
									res.getString("Error")
											+ " costCenterHistInvData has duplicate value in invoiceHeader.getAllCostCenterHistInvData() - because there are two or more plpcs invoiced with the same size/fm/product:"
											+ " costCenterHistInvData.getInvoiceHeader().getID()"
											+ costCenterHistInvData
													.getInvoiceHeader().getID()
											+ " costCenterHistInvData.getProduct().getCode()"
											+ costCenterHistInvData.getProduct()
													.getCode()
											+ " costCenterHistInvData.getFinishingMethod().getCode()"
											+ costCenterHistInvData
													.getFinishingMethod()
													.getCode()
											+ " costCenterHistInvData.getSizedefinition().getCode()"
											+ costCenterHistInvData
													.getSizedefinition()
													.getCode()
											+ " costCenterHistInvData.getDistributionPoint().getID()"
											+ costCenterHistInvData
													.getDistributionPoint()
													.getID()
											+ " costCenterHistInvData.getCc_actualquantity()"
											+ costCenterHistInvData
													.getCc_actualquantity()
											+ " costCenterHistInvData.getCostCenter().getID()"
											+ costCenterHistInvData.getCostCenter().getID());
						}	
					}
				}
		}
		// The new header ID is only returned for credit invoices; all other paths return -1.
		return -1;
	}
	
	protected void checkNotProcessedNotes(
			ScheduledProcessLogFile logNotProcessedNotes,
			ScheduledProcessLogFile logNotClosedBatches, Transaction trans,
			Customer customer, BusinessUnit invoiceBU, Date endDate, boolean directEU) throws ServerArchipelException, IOException{
		// Defaults to customers only and not clients, and the next overload starts from the
		// minimum ABS date.
		checkNotProcessedNotes(logNotProcessedNotes,logNotClosedBatches,trans,customer,invoiceBU,endDate,true,false,directEU);
	}
	
	protected void checkNotProcessedNotes(
			ScheduledProcessLogFile logNotProcessedNotes,
			ScheduledProcessLogFile logNotClosedBatches, Transaction trans,
			Customer customer, BusinessUnit invoiceBU, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU) throws ServerArchipelException, IOException {
		checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches,
				trans, customer, invoiceBU, ABSUtil.getABSMinDate(), endDate, pwbCustomers, pwbClients, directEU);
	}
	
	protected void checkNotProcessedNotes(
			ScheduledProcessLogFile logNotProcessedNotes,
			ScheduledProcessLogFile logNotClosedBatches, Transaction trans,
			Customer customer, BusinessUnit invoiceBU,Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU) throws ServerArchipelException, IOException {
		// The last flag is always passed as true by these overloads.
		checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches,
				trans, customer, invoiceBU,startDate, endDate,pwbCustomers, pwbClients, directEU, true);
	}
	
}
