package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

	protected void checkNotProcessedNotes( ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches, Transaction trans, Customer customer, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients, boolean directEU, boolean customerChanged)
	throws ServerArchipelException, IOException {
		// Nothing is checked unless the customer differs from the previous call, so each
		// customer's open notes are logged only once.
		if (customerChanged) {
			// Set once client delivery notes have been logged for a PWB customer, so the
			// pwbClients pass below does not list the same notes and batches again.
			boolean isCDNAlreadyAdded = false;
			if (pwbCustomers) {
				if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4)) {
					ArrayList statuses = new ArrayList();
					statuses.add(statusPackingNote);
					statuses.add(statusDelNoteInProgress);
					// When checkInvoicedBU is off, -1 is passed instead of the invoice business
					// unit ID.
					ArrayList notInvoicedNotes = pdPackingNote.getNotesInfo(trans, customer.getID(), statuses, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);		
					if (notInvoicedNotes != null) {
						Iterator it = notInvoicedNotes.iterator();
						while (it.hasNext()) {
							PackingNote packingNote = (PackingNote)it.next();
							// For packing notes, origin 3 marks a correction; for weighing tickets
							// below, origin 2 does.
							String noteType = packingNote.getOrigin() == 3 ? "CORRECTION" : "DELIVERY"; 
							DescriptionObject dObj = packingNote.getStatus().getDescription(session.getCurrentLanguage());
							String statusDescr =""; 
							if (dObj != null) statusDescr = dObj.getDescription(); 
							// Packing note rows are separated by semicolons, while weighing ticket
							// rows below use comma and space.
							addToLog(logNotProcessedNotes,  noteType+";"+packingNote.getNoteNumber()+";"+customer.getNumber()+";"+ABSUtil.getDefaultDateFormat().format(packingNote.getDeliveryDate())+";"+statusDescr, 3);
							noOfNotProcessedNotes++;
						}
					}
				}
				if (isInvoiceLineTypeDefined(3)) {
					ArrayList notInvoicedNotes = pdWeighingTicket.getNotInvoicedTickets(trans, customer.getID(), statusWNoteInProgress.getID(), true, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);	
					if (notInvoicedNotes != null) {
						Iterator it = notInvoicedNotes.iterator();
						while (it.hasNext()) {
							WeighingTicket weighingTicket = (WeighingTicket)it.next();
							String noteType = weighingTicket.getOrigin() == 2 ? "CORRECTION" : "SOIL";
							addToLog(logNotProcessedNotes, noteType+", "+weighingTicket.getTicketNumber()+", "+customer.getNumber()+", "+ABSUtil.getDefaultDateFormat().format(weighingTicket.getWeighingDate())+", "+statusWNoteInProgress.getDescription(session.getCurrentLanguage()),3);
							noOfNotProcessedNotes++;
						}
					}
				}
				if (isInvoiceLineTypeDefined(4)) {
					ArrayList notInvoicedNotes = pdWeighingTicket.getNotInvoicedTickets(trans, customer.getID(), statusWNoteInProgress.getID(), false, checkInvoicedBU ? invoiceBU.getID() : -1, startDate, endDate, directEU);
					if (notInvoicedNotes != null) {
						Iterator it = notInvoicedNotes.iterator();
						while (it.hasNext()) {
							WeighingTicket weighingTicket = (WeighingTicket)it.next();
							String noteType = weighingTicket.getOrigin() == 2 ? "CORRECTION" : "CLEAN";
							addToLog(logNotProcessedNotes, noteType+", "+weighingTicket.getTicketNumber()+", "+customer.getNumber()+", "+ABSUtil.getDefaultDateFormat().format(weighingTicket.getWeighingDate())+", "+statusWNoteInProgress.getDescription(session.getCurrentLanguage()),3);
							noOfNotProcessedNotes++;
						}
					}
				}
				if (customer.getCustomerResidentialSettings() != null &&
						(isInvoiceLineTypeDefined(3) || 
								isInvoiceLineTypeDefined(26) || 
								isInvoiceLineTypeDefined(5) || 
								isInvoiceLineTypeDefined(27))){

					ArrayList notClosedClientDeliveryNotes = pdClientDeliveryNote.getNotesInfo(trans, checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), startDate, endDate);
					if (notClosedClientDeliveryNotes != null){
						Iterator it = notClosedClientDeliveryNotes.iterator();
						long batch_id = -1;
						int numberNotes = 0;
						boolean firstTime = true;
						ClientDeliveryNote cdn;
						ClientDeliveryNote prevClientDN = null;
						String msg = "";
						while (it.hasNext()){
							cdn = (ClientDeliveryNote)it.next();
							// Notes arrive grouped by batch, so a change of batch ID (after the
							// first note) closes the previous batch: its summary row is written
							// with the count gathered so far, and the count restarts at 1 for the
							// current note.
							if (batch_id != cdn.getBatch().getID() && !firstTime) {
								// Fixed-width row: business unit code 16, year 6, week 5, batch
								// number 10, weekday 12, customer number 30 and note count 10
								// characters, so the columns line up in the not-closed-batches
								// log.
								msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
								+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
								+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
								+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
								+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
								+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
								+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
								addToLog(logNotClosedBatches, msg, 3);
								numberNotes = 1;
								noOfNotClosedBatches++;
							} else {
								numberNotes++;
							}
							// The first note opens the first batch; later batches are counted when
							// the previous one is closed, so each distinct batch adds exactly one
							// to noOfNotClosedBatches.
							if (firstTime) {
								noOfNotClosedBatches++;
							}
							String noteType = "Client delivery note, "+getOriginForCDN(cdn.getOrigin());
							addToLog(logNotProcessedNotes, noteType+";"+cdn.getNoteNumber()+";"+customer.getNumber()+";"+ABSUtil.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
							noOfNotProcessedNotes++;
							isCDNAlreadyAdded = true;
							firstTime = false;
							prevClientDN = cdn;
							batch_id = cdn.getBatch().getID();
						}
						// The loop only writes a batch row when the next batch starts, so the last
						// batch is written here; prevClientDN stays null when the list is empty,
						// and then no row is written.
						if (prevClientDN != null) {
							msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
							+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
							+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
							+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
							addToLog(logNotClosedBatches, msg, 3);								
						}
					}
				}
			}
			// Runs the same batch grouping as the PWB-customer branch, but only when that branch
			// did not already log the client delivery notes of this customer.
			if (pwbClients && !isCDNAlreadyAdded) {
				ArrayList notClosedClientDeliveryNotes = pdClientDeliveryNote.getNotesInfo(trans, checkInvoicedBU ? invoiceBU.getID() : -1, customer.getID(), startDate, endDate);
				if (notClosedClientDeliveryNotes != null){
					Iterator it = notClosedClientDeliveryNotes.iterator();
					long batch_id = -1;
					int numberNotes = 0;
					boolean firstTime = true;
					ClientDeliveryNote cdn;
					String msg = "";
					ClientDeliveryNote prevClientDN = null;
					while (it.hasNext()){
						cdn = (ClientDeliveryNote)it.next();
						if (batch_id != cdn.getBatch().getID() && !firstTime) {
							msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
							+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
							+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
							+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
							+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
							addToLog(logNotClosedBatches, msg, 3);
							numberNotes = 1;
							noOfNotClosedBatches++;
						} else {
							numberNotes++;
						}
						if (firstTime) {
							noOfNotClosedBatches++;
						}
						String noteType = "Client delivery note, "+getOriginForCDN(cdn.getOrigin());
						addToLog(logNotProcessedNotes, noteType+";"+cdn.getNoteNumber()+";"+customer.getNumber()+";"+ABSUtil.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
						noOfNotProcessedNotes++;
						firstTime = false;
						prevClientDN = cdn;
						batch_id = cdn.getBatch().getID();
					}
					if (prevClientDN != null) {
						msg = ABSUtil.rightPad(prevClientDN.getBatch().getBusinessUnit().getCode(), 16, ' ') 
						+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getYear()), 6, ' ') 
						+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getWeek()), 5, ' ') 
						+ ABSUtil.rightPad(String.valueOf(prevClientDN.getBatch().getBatchNumber()), 10, ' ') 
						+ ABSUtil.rightPad(String.valueOf(ABSUtil.getDayOfTheWeek((int)prevClientDN.getBatch().getDay().getID())), 12, ' ') 
						+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ') 
						+ ABSUtil.rightPad(String.valueOf(numberNotes), 10, ' ');
						addToLog(logNotClosedBatches, msg, 3);								
					}
				}

			}

		}
	}
	/**
	 * Maps a client delivery note origin code to a label used in the not-processed-notes log;
	 * codes outside 1 to 6 give "unknown origin".
	 */
	protected String getOriginForCDN(int origin) {
		switch (origin) {
		case 1: return "ORIGIN_MANUAL";
		case 2: return "ORIGIN_SOIL_RECEIVING_SCAN_WASH";
		case 3: return "ORIGIN_SOIL_RECEIVING_SCAN_BULK";
		case 4: return "ORIGIN_OUTSCAN";
		case 5: return "ORIGIN_CONVERSION";
		case 6: return "ORIGIN_SOIL_RECEIVING_RETURN_TO_OWNER";
		}
		return "unknown origin";
	}

	/**
	 * Initializes the general data that will not be overridden whenever there is passed over to a new header.
	 *
	 * @param proxyPL The progress listener.
	 * @param logProcessing The scheduled process log file.
	 * @param trans The open transaction.
	 * @param alsoAdditional If true, also some additional data will be fetched.
	 * @return If false, the process must be quitted directly.
	 * @throws ServerArchipelException
	 */
	protected boolean initializeGeneralData(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, boolean alsoAdditional)
	throws ServerArchipelException {
		pdPlant.loadInfo(trans, session.getCurrentBusinessUnit().getPlant());
		plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
		pdCountry.loadInfo(trans, plantCountry);
		plantCurrency = plantCountry.getDefaultCurrency();
		// Returns false without loading statuses or logging settings when the plant's invoice line
		// types cannot be retrieved; the caller must then quit.
		if (!retrievePlantInvoiceLineTypes(proxyPL, trans)) return false;
		retrieveStatuses(trans);
		if (alsoAdditional) {
			ArrayList invoiceLineTypes = pdInvoiceLineType.getCollection(trans, null);
			// Both arrays are indexed directly by invoice line type ID, so they get one slot more
			// than the number of types. Example: with 5 types, IDs 1 to 5 fit in indexes 0 to 5.
			// An ID equal to or above the array length would throw ArrayIndexOutOfBoundsException.
			turnoverGroups = new TurnoverGroup[invoiceLineTypes.size() + 1];
			taxTypes = new int[invoiceLineTypes.size() + 1];
			// Types without an entry keep a null turnover group and tax type 0.
			for (int i = 0; i < turnoverGroups.length; i++) {
				turnoverGroups[i] = null;
				taxTypes[i] = 0;
			}
			if (invoiceLineTypes != null) {
				Iterator it = invoiceLineTypes.iterator();
				while (it.hasNext()) {
					InvoiceLineType invoiceLineType = (InvoiceLineType)it.next();
					turnoverGroups[(int)invoiceLineType.getID()] = invoiceLineType.getTurnoverGroup();
					taxTypes[(int)invoiceLineType.getID()] = invoiceLineType.getTaxType();					
				}
			}
			// Credit squeeze amounts need their own turnover group, so a missing one stops the run
			// with an exception.
			if (useTurnoverGroup && creditSqueezeToAR) {
				tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(trans, session.getCurrentBusinessUnit().getID());
				if (tgCreditSqueeze == null) {
					throw new ServerArchipelException(res.getString("Turnover_Group_for"), res.getString("Turnover_Group_for"));
				}
			}
			// Rounding the invoice total needs a turnover group for the rounding amount, so a
			// missing one stops the run with an exception.
			if (useTurnoverGroup && roundTotalAmntInvoice > 0) {
				tgRoundInvoiceAmnt = session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
				if (tgRoundInvoiceAmnt == null) {
					throw new ServerArchipelException(res.getString("Turnover_Group_for_round"), res.getString("Turnover_Group_for_round"));
				}
			}
			invARTransactionType = (ARTransactionType)pdARTransactionType.getARTransactionType(trans, "D", 1);
		}
		logSystemSettingsAndModules(proxyPL, logProcessing);
		logStatusIDs(proxyPL, logProcessing);
		return true;
	}

	/**
	 * Fills the route information for a header in STE.
	 *
	 * @param proxyPL The progress listener.
	 * @param logProcessing The scheduled process log file.
	 * @param trans The open transaction.
	 * @param invoiceHeader The invoice header.
	 * @throws ServerArchipelException
	 */
	protected void fillRouteInfoForSTE(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader)
	throws ServerArchipelException {
		try {
			// Without any route stop for this customer in the plant, the header keeps no route,
			// stop or route control.
			boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(
					trans, invoiceHeader.getCustomer().getID(),
					-1,
					session.getCurrentBusinessUnit().getPlant().getID()) > 0;
			if (!hasStops) {
				showDebugMessage(proxyPL, logProcessing, 4, "Customer has no route stop!");
				return;
			}
			RouteStop visitedRouteStop = null;
			Date visitedDate = invoiceHeader.getInvoiceDate();
			boolean isCustomerVisitedOnInvDate = false;
			// Any failure while checking the visit counts as not visited, so the fallback to the
			// next delivery date is used instead of aborting.
			try {
				isCustomerVisitedOnInvDate = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(trans, visitedDate, invoiceHeader.getCustomer().getID(), false);
			} catch (Exception e) {
				isCustomerVisitedOnInvDate = false;
			}
			if (!isCustomerVisitedOnInvDate) {
				showDebugMessage(proxyPL, logProcessing, 4, "Customer is not visited on invoicedate!");
			}
			if (isCustomerVisitedOnInvDate) {
				visitedRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, visitedDate, invoiceHeader.getCustomer().getID(), -1);
				if (visitedRouteStop != null) {
					showDebugMessage(proxyPL, logProcessing, 4, "Customer is visited on invoicedate, route/stop: "+visitedRouteStop.getRoute().getRouteNumber()+"/"+visitedRouteStop.getStopNumber());
				}
			}
			// Not visited on the invoice date: fall back to the next delivery date after it
			if (visitedRouteStop == null) {
				showDebugMessage(proxyPL, logProcessing, 4, "Customer has no route stop on invoicedate!");
				// The search starts the day after the invoice date, because the invoice date
				// itself has already been checked.
				visitedDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), 1), invoiceHeader.getCustomer().getID(), -1, -1, false);
				if (visitedDate != null) {
					showDebugMessage(proxyPL, logProcessing, 4, "Next delivery date for the customer is "+visitedDate);
				}
				// visitedDate can be null here when no next delivery date is found; the lookup
				// runs with that value.
				visitedRouteStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, visitedDate, invoiceHeader.getCustomer().getID(), -1);
				if (visitedRouteStop != null) {
					showDebugMessage(proxyPL, logProcessing, 4, "Customer is visited on "+visitedDate+", route nr/stop nr: "+visitedRouteStop.getRoute().getRouteNumber()+"/"+visitedRouteStop.getStopNumber());
				} else {
					showDebugMessage(proxyPL, logProcessing, 4, "Customer has no route stop on "+visitedDate);
				}
			}
			// From here on, visitedDate is the date the stop was found on, either the invoice date
			// or the next delivery date, and the route control is looked up for that date.
			if (visitedRouteStop == null) return;
			RouteControl routeControl = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, visitedRouteStop.getRoute().getID(), visitedDate);
			if (routeControl != null) {
				invoiceHeader.setRouteControl(routeControl);
				Stop stop = billingService.getStopForRouteControlAndCustomer(trans, invoiceHeader.getCustomer(), routeControl, visitedRouteStop);
				showDebugMessage(proxyPL, logProcessing, 4, "Found route control for customer on date/route nr "+visitedDate+"/"+visitedRouteStop.getRoute().getRouteNumber()+": "+routeControl.getID()+", and the stop is "+stop.getStopNumber());
				invoiceHeader.setStop(stop);
			} else {
				// Without a route control, a placeholder stop with ID -1 carries only the stop
				// number of the route stop.
				Stop stop = new Stop(-1);
				stop.setStopNumber(visitedRouteStop.getStopNumber());
				showDebugMessage(proxyPL, logProcessing, 4, "No route control found for customer on date/route "+visitedDate+"/"+visitedRouteStop.getRoute().getRouteNumber());
				invoiceHeader.setStop(stop);
			}
			showDebugMessage(proxyPL, logProcessing, 4, "So, route stop found "+visitedRouteStop);
			invoiceHeader.setRouteStop(visitedRouteStop);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

}
