package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Time;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generates packing notes for deliveries: builds a packing note, adds its lines,
 * saves it and reports the outcome.
 */
public class PackingNoteGenerator extends MethodObject
{
//	***************************************************************************
//	INNER TYPES
//	***************************************************************************

	public static class HelperDay
	{
		public Date date;
		public int closeStatus;

		HelperDay(Date date, int closeStatus)
		{
			this.date = date;
			this.closeStatus = closeStatus;
		}
	}

//	***************************************************************************
//	DATAMEMBERS
//	***************************************************************************

	ABSResourceBundle res;

	private Session session;
	private Status genPackingNoteStatus;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDPackingNote pdPackingNote;
	private IPDProduct pdProduct;
	private IPDTransportArticle pdTransportArticle;
	private int settingALWAYSCONSIDERDELSTOPCPL;

	private boolean hasInternalcalc;
	private boolean hasORS;
	private boolean hasFixedDeliveryAdjustCirc;
	boolean generatePrePackingNotes;

	@SuppressWarnings({ "MagicNumber", "AssignmentToForLoopParameter", "BooleanMethodIsAlwaysInverted", "AssignmentToMethodParameter" })
	private ArrayList createPackingNote(ProxyCallbackProgressListener proxyPL, Transaction trans, StandardDelivery stdDelivery,
		RouteControl routeControl, Route route, RouteStop rs, Stop stop,
		BusinessUnit processBU, Date deliveryDate, Time packDeadlineDate,
		Date productionDate, boolean stdDelOnly, ArrayList helperDates,
		boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
		PlantDepartment plantDepartment, ArrayList stdDelLines, ArrayList delVarLines, boolean packNoteFound,
		PackingNote bulkPackingNote, boolean includeHolidayUsageFactor,
		ProductListPerCustomer plpc, DistributionPoint distributionPoint,
		int deliveriesType, String pnRemark, String dnRemark) throws Exception
	{
		// Only the result of the company check is computed; it is not stored or used, so this line
		// has no effect on the generated packing notes.
		CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

		ArrayList generatePackNotes = new ArrayList();
		// Starts at -1 and is never updated in this method, so the department message below is
		// written whenever the department number differs from -1.
		long prevDepartmentID = -1L;

		// no product list per customer when a packing note was already found
		if(packNoteFound){
			plpc = null;
		}

		boolean writeLogMessageForDepartment = false;
		writeLogMessageForDepartment = (prevDepartmentID !=(stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() :
		distributionPoint.getDepartment().getNumber()));
		if(proxyPL != null) {
			if(writeLogMessageForDepartment) {
				proxyPL.setMessage("\t" + res.getString("Processing_department") + " " +
					(stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber() :
						distributionPoint.getDepartment().getNumber()) + " " + res.getString("_Consumption_Point") + " " +
					(stdDelivery != null ? stdDelivery.getDistributionPoint().getDistributionPointNumber() :
						distributionPoint.getDistributionPointNumber()) + " " + res.getString("msgPNGen2")
					+ " " + plantDepartment.getCode());
			}
		}

		// A stop with services equal to 1 is not linked: the route data is dropped and the note is
		// generated without a route, route control, route stop or stop.
		boolean linkToStop = ((stop != null) ? stop.getServices() != 1 : true);
		if(!linkToStop){
			routeControl = null;
			route = null;
			rs = null;
			stop = null;
			if(proxyPL != null) {
				proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_Services_2"));
			}
		}

		// the packing note data is filled
		PackingNote packNote = new PackingNote();
		packNote.setNoteNumber(0);
		packNote.setProductionDate(productionDate);

		// Only a stop with status 3 that has a route control takes the driving date of the route
		// control as delivery date; otherwise the requested delivery date is kept.
		if(stop != null && stop.getStatus() == 3 &&
			routeControl != null)
		{
			packNote.setDeliveryDate(routeControl.getDrivingDate());
		}
		else
		{
			packNote.setDeliveryDate(deliveryDate);
		}

		// When the standard quantity is defined until the next delivery day,
		// the end date for use is the date of the last helper day.
		packNote.setEndDateForUse(deliveryDate);

		// The second clause needs distributionPoint to be set whenever plpc is set; it is only
		// reached when stdDelivery is present.
		if(stdDelivery != null && (stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2 ||
			(plpc != null && distributionPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)))
		{
			// Takes the last helper day as end date for use, so helperDates must not be empty when
			// the standard quantity definition is 2.
			HelperDay helperDay = (HelperDay)helperDates.get(helperDates.size() - 1);
			packNote.setEndDateForUse(helperDay.date);
		}
		// Save the original date of the packing note, as the delivery date
		// of a packing note can be moved during the generation process.
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(genPackingNoteStatus);
		packNote.setDistributionPoint((stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint);
		packNote.setDeliveryPoint(stdDelivery != null ? stdDelivery.getDistributionPoint().getDeliveryPoint() :
			distributionPoint.getDeliveryPoint());
		packNote.setPlantDepartment(plantDepartment);
		packNote.setTransportArticle((stdDelivery != null) ? stdDelivery.
			getTransportArticle() : (TransportArticle)pdTransportArticle.
				getDefaultTransportArticle(trans));
		packNote.setEmployee(null);
		// Set the processing BU
		packNote.setProcessBU(processBU);
		// The invoice BU defaults to the processing BU
		packNote.setInvoiceBU(processBU);
		// Check if the customer has its own invoice BU
		BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(trans, packNote.getDistributionPoint().getDepartment().getCustomer().getID(), -1);
		if(invBU != null)
		{
			// Set the invoice BU
			packNote.setInvoiceBU(invBU);
		}

		// The internal processing BU is only set when the internal calculation is enabled
		packNote.setInternalProcessingBU(hasInternalcalc ? processBU : null);
		packNote.setRoute(route);
		packNote.setRouteControl(routeControl);
		packNote.setDeadline(packDeadlineDate);
		// Use the given remarks, or the remarks of the distribution point when none are given
		DistributionPoint dipForRemark = (stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint;
		packNote.setRemark(dnRemark == null ? dipForRemark.getRemarkOnDeliveryNote(deliveryDate) : dnRemark);
		packNote.setPnRemark(pnRemark == null ? dipForRemark.getRemarkOnPackingNote(deliveryDate) : pnRemark);

		// reset the clean return flag
		packNote.setCleanReturn(false);
		// fill the occupancy, sequence number, origin, straight even return and
		// stop number.
		packNote.setOccupancy((stdDelivery != null) ? stdDelivery.getDistributionPoint().getDepartment().
			getOccupancy() :
			distributionPoint.getDepartment().getOccupancy());
		// Set the sequence number
		packNote.setSequenceNumber(stdDelivery != null ? stdDelivery.getSequenceNumber() : (byte) 0);
		// Set the origin
		packNote.setOrigin(0);
		// no consignment note
		packNote.setConsignmentNoteID(-1);
		// this is not the straight even return note
		packNote.setStraightEvenReturn(false);
		// Set the stop and stopnumber when available
		packNote.setStop(stop);
		// Set the stopnumber based on the stop or routestop
		if(stop != null) {
			packNote.setStopNumber(stop.getStopNumber());
		} else {
			packNote.setStopNumber(rs == null ? 0 : rs.getStopNumber());
		}
		// Set the combined transport Nr
		packNote.setCombinedTransportationNr(stdDelivery != null ? stdDelivery.getCombinedTransportationNr()
			: -999);

		if(generatePrePackingNotes) {
			// Get the linen reduction of the standard delivery
			int standardDeliveryLinenReduction = stdDelivery != null ? stdDelivery.getLinenReduction() :
				pdStandardDelivery.getLinenReduction(trans, distributionPoint.getID(), 1);
			// Get the customer linen reduce factor
			int customerLinenReduceFactor = 0;
			if(stdDelivery != null)
			{
				customerLinenReduceFactor = stdDelivery.getDistributionPoint().getDepartment().
					getCustomer().getLinenReduceFactor();
			}
			else if(plpc != null)
			{
				customerLinenReduceFactor = distributionPoint.getDepartment().
					getCustomer().getLinenReduceFactor();
			}

			computeStatusAndReduceFactorForPrePackingNotes(trans,packNote,customerLinenReduceFactor,standardDeliveryLinenReduction);
		}

		// Copy of the packing note for the straight even return lines
		PackingNote packNoteStr = (PackingNote)packNote.makeCopy();
		packNoteStr.setStraightEvenReturn(true);

		// Reset the packing note lines (no lines added yet)
		packNoteStr.setAllPackingNoteLines(new ArrayList());

		// Add the lines to the packing notes
		ArrayList processedDelVars = addLinesToPackingNote(proxyPL, trans, packNote, packNoteStr,
			stdDelLines, delVarLines,
			stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : true,
			helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, includeHolidayUsageFactor,
			plpc, settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1, deliveriesType);

		boolean pnCreated = false;
		boolean pnToCancel = false;
		boolean pnNoRouteToMatch = false;

		// In case the deliveries are based on stops, check if the delivery points of the std delivery and
		// the stop are matching. Otherwise, remove the delivery lines and raise as message on the ProxyPL
		if(!ABSUtil.isEmpty(processedDelVars) && stdDelivery != null && stdDelivery.getDistributionPoint().getDeliveryPoint() != null)
		{
			long stdDeliveryPointID = stdDelivery.getDistributionPoint().getDeliveryPoint().getID();
			if((stop != null && stop.getDeliveryPoint() != null && (stop.getDeliveryPoint().getID() != stdDeliveryPointID)) ||
				(rs != null && rs.getDeliveryPoint() != null && (rs.getDeliveryPoint().getID() != stdDeliveryPointID)))
			{
				pnNoRouteToMatch = true;
				// Stop and std delivery don't have the same delivery point => remove lines
				ABSUtil.removeAll(processedDelVars);
				ABSUtil.removeAll(packNote.getAllPackingNoteLines());
				ABSUtil.removeAll(packNoteStr.getAllPackingNoteLines());
			}
		}

		// With the adjust circulation for fixed deliveries, the packing note
		// is cancelled when there are no products to be delivered
		if(hasFixedDeliveryAdjustCirc)
		{
			if(packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0)
			{
				// The note is marked for cancellation when its lines have a total to-be-delivered
				// amount of 0; an empty note is not marked.
				pnToCancel = (getToBeDeliveredAmount(packNote) == 0);
			}
		}

		// both the straight even return note and the other note have lines
		boolean bothPNHaveLines = (packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0)
			&& (packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0 && !pnToCancel);

		// Split up the delivery variations into non-straight-even-return delivery variations
		// and straight-even-return delivery variations
		ArrayList delVarsSER = new ArrayList();
		Iterator itDelVarsSER = processedDelVars.iterator();
		while(bothPNHaveLines && itDelVarsSER.hasNext())
		{
			DeliveryVariations dvSER = (DeliveryVariations)itDelVarsSER.next();
			Iterator itPNLinesSER = packNoteStr.getAllPackingNoteLines().iterator();
			while(itPNLinesSER.hasNext())
			{
				PackingNoteLine pnLineSER = (PackingNoteLine)itPNLinesSER.next();
				// A variation moves to the straight even return list only when it already has a
				// database ID and its product, size and finishing method match a line on that
				// note.
				if(dvSER.getID() > 0 && pnLineSER.getProduct().getID() ==
					dvSER.getProduct().getID() &&
					pnLineSER.getSizeDefinition().getID() ==
					dvSER.getSizeDefinition().getID() &&
					pnLineSER.getFinishingMethod().getID() ==
					dvSER.getFinishingMethod().getID())
				{
					delVarsSER.add(dvSER);
					// After a match this removes the current variation, but the inner loop keeps
					// checking further lines against it; a second match would call remove again on
					// the same element.
					itDelVarsSER.remove();
				}
			}
		}

		// Save the straight even return note, only if
		// there are lines on it
		if(packNoteStr.getAllPackingNoteLines() != null && packNoteStr.getAllPackingNoteLines().size() != 0)
		{
			pnCreated = true;
			// The flag passed after the number of transport articles is true when the other note
			// has no lines, so this save is the final one.
			generatePackNotes.addAll(savePackingNote(proxyPL, trans, packNoteStr, routeControl, rs,
				(bothPNHaveLines ? delVarsSER : processedDelVars),
				// number of transport articles
				(int) (stdDelivery != null ? stdDelivery.
					getNumberOfTransportArticles() : 1),
				// true when the other packing note has no lines
				(packNote.getAllPackingNoteLines() == null ||
					packNote.getAllPackingNoteLines() != null &&
					packNote.getAllPackingNoteLines().size() == 0),
				bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false));

			// Only store the last packing date here when no other
			// packing note is saved afterwards
			if(packNote.getAllPackingNoteLines() == null || (packNote.getAllPackingNoteLines() != null &&
				packNote.getAllPackingNoteLines().size() == 0))
			{
				if(stdDelivery != null)
				{
					stdDelivery.setLastPackingDate(deliveryDate);
					pdStandardDelivery.storeInfo(trans, stdDelivery);
				}
				// Each saved note is committed separately, so a failure later in this method does
				// not undo notes already saved.
				trans.commit();
			}
		}

		// Now create a packing note for this packNote object
		// In case there are no lines available don't save this one !
		if(packNote.getAllPackingNoteLines() != null && packNote.getAllPackingNoteLines().size() != 0 && !pnToCancel)
		{
			pnCreated = true;
			generatePackNotes.addAll(savePackingNote(proxyPL, trans, packNote, routeControl, rs, processedDelVars,
				(int) (stdDelivery != null ? stdDelivery.getNumberOfTransportArticles() : 1),
				true, bulkPackingNote, stdDelivery != null ? stdDelivery.isGeneratingZeroLines() : false));

			// Store the last package date
			if(stdDelivery != null)
			{
				stdDelivery.setLastPackingDate(deliveryDate);
				pdStandardDelivery.storeInfo(trans, stdDelivery);
			}
			trans.commit();
		}

		// With internal calculation, move the production date back by the service days,
		// skipping non business days and weekends
		if(hasORS && hasInternalcalc && deliveryDate != null)
		{
			// The note ID from the save above is used; when no note was saved this ID may not
			// refer to a stored note.
			int serviceDays = pdPackingNote.getServiceDaysForPackingNoteProdDate(trans, packNote.getID());
			if(serviceDays > 0)
			{
				Date newProductionDate = ABSUtil.getDatePlusDays(deliveryDate, -serviceDays);
				Date currentDate = new Date(System.currentTimeMillis());
				// days to decrease
				int daysToDecrease = 0;
				Date dateCheck = newProductionDate;
				// Counts the non business days of the plant, customer and department and the
				// weekend days (6 and 7) from the first computed production date up to the
				// delivery date. For example, delivery on Monday with 2 service days starts on
				// Saturday; Saturday and Sunday count as 2, so the date moves back 2 more days to
				// Thursday.
				while(ABSUtil.compareSQLDates(dateCheck, deliveryDate) <= 0)
				{
					if(pdNonBusinessDay.isNonBusinessDay(trans, 1, packNote.getPlantDepartment().getPlant().getID(), dateCheck) ||
						pdNonBusinessDay.isNonBusinessDay(trans, 2, packNote.getCustomer().getID(), dateCheck) ||
						pdNonBusinessDay.isNonBusinessDay(trans, 3, packNote.getDepartment().getID(), dateCheck) ||
						ABSUtil.getABSDayOfWeek(dateCheck) == 6 ||
						ABSUtil.getABSDayOfWeek(dateCheck) == 7)
					{
						daysToDecrease++;
					}
					dateCheck = ABSUtil.getDatePlusDays(dateCheck, 1);
				}
				newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -daysToDecrease);
				// Moving back can end on a weekend: Saturday moves back to Friday, and Sunday
				// moves back 2 days to Friday.
				if(ABSUtil.getABSDayOfWeek(newProductionDate) == 6)
				{
					newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -1);
				}
				if(ABSUtil.getABSDayOfWeek(newProductionDate) == 7)
				{
					newProductionDate = ABSUtil.getDatePlusDays(newProductionDate, -2);
				}

				// Set back the production date to the current date if the production date is before current date
				if(ABSUtil.compareSQLDates(newProductionDate, new java.sql.Date(System.currentTimeMillis())) < 0)
				{
					newProductionDate = currentDate;
				}

				packNote.setProductionDate(newProductionDate);
				pdPackingNote.updatePNProductionDate(trans, packNote.getID(), newProductionDate);
				trans.commit();
				// Write the information message to the PL
				if(proxyPL != null)
				{
					proxyPL.setWarningMessage(res.getString("msgChangeProductionDate") + " " + newProductionDate);
				}
			}
		}

		if(processedDelVars != null && processedDelVars.size() != 0)
		{
			boolean found = false;
			Iterator itDelVars = processedDelVars.iterator();
			// Check if there is a delivery variations line which doesn't
			// have the processed flag to true, create a cancel packing note
			while(itDelVars.hasNext() && !found)
			{
				DeliveryVariations delVars = (DeliveryVariations)itDelVars.next();
				// Any variation that is not only processed means a cancel packing note is needed.
				if(!delVars.isOnlyProcessed())
				{
					found = true;
				}
			}
			if(found ||	pnToCancel)
			{
				pnCreated = true;
				// PackNote must be recreated
				packNote.setNoteNumber(0);
				// The cancel note reuses the same packNote object with status PN 40, sequence
				// number 2 and a new note number.
				packNote.setStatus(new Status(AppServer.
					getInstance().getStatusID("PN", "40", session.getLocale())));
				packNote.setSequenceNumber((byte) 2);
				pdPackingNote.create(trans, packNote);
				if(proxyPL != null)
				{
					proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") +
						" " + packNote.getNoteNumber());
				}
			}

			itDelVars = processedDelVars.iterator();
			// Variations are only linked while packNote has a database ID; with ID -1 none of them
			// are updated.
			while(itDelVars.hasNext() && packNote.getID() != -1)
			{
				// Set proper delivery variations to chosen processed
				DeliveryVariations delVars = (DeliveryVariations)itDelVars.next();

				if(delVars.isOnlyProcessed())
				{
					delVars.setPackingNote(null);
					delVars.setProcessed(true);
					if(proxyPL != null)
					{
						proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " " +
							delVars.getProduct().getCode() + " " +
							res.getString("having") + res.getString("msgSPSize") +
							" " + delVars.getSizeDefinition().getCode() + " " +
							res.getString("and") + res.getString("Finishing_Method") +
							" " + delVars.getFinishingMethod().getCode() + " " +
							res.getString("not_active_counted_and_processed"));

					}
				}
				// New variations (ID -1) are created with this note as their cause note; existing
				// ones are linked to the note as their packing note.
				if(delVars.getID() == -1)
				{
					delVars.setCauseNote(packNote);

					try
					{
						pdDeliveryVariations.create(trans, delVars);

					}
					catch(UniqueConstrainedException ex)
					{
						// On a unique index conflict the existing variation is looked up with the
						// same key values and the amount is added to it; if none is found, the
						// original exception is thrown again.
						DeliveryVariations delVarTemp =
							pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
								delVars.getDistributionPoint().getID(),
								delVars.getProduct().getID(),
								delVars.getSizeDefinition().getID(),
								delVars.getFinishingMethod().getID(),
								delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1,
								delVars.isProcessed(),
								delVars.getDeliveryDate(),
								delVars.getOrigin(),
								delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1,
								delVars.isUpdateRentQty(),
								delVars.getSoilCountSubType(),
								delVars.getReference(),
								delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(),
								delVars.getID(),
								delVars.getReasonCode() != null ? delVars.getReasonCode().getID() : -1,
								delVars.getAdjustmentReason() != null ? delVars.getAdjustmentReason().getID() : -1
								);

						if(delVarTemp != null)
						{
							// Add the difference to the totals
							delVarTemp.setAmount(delVarTemp.getAmount() + delVars.getAmount());
							pdDeliveryVariations.storeInfo(trans, delVarTemp);
							// Skips to the next variation once the amount has been added to the
							// existing record.
							continue;
						}
						else
						{
							throw ex;
						}
					}
				}
				else
				{
					delVars.setPackingNote(packNote);
					pdDeliveryVariations.storeInfo(trans, delVars);
				}
			}

			// One commit covers the cancel note and all variation updates above.
			trans.commit();
		}

		if(!pnCreated){
			String messageStr = "\t\t"+ res.getString("_No_products_to_be");
			if(pnNoRouteToMatch){
				messageStr += " " + res.getString("msgStopDeliveryPointNotMatch");
			}
			else if(packNoteFound){
				// Looks up the packing note that already exists for this distribution point, date,
				// plant department and bulk note, so its number can be shown in the message.
				PackingNote packingNote = pdPackingNote.getPackingNote(trans, (stdDelivery != null ? stdDelivery.getDistributionPoint().getID() : distributionPoint.getID()),deliveryDate,0,plantDepartment != null ? plantDepartment.getID() : -1,bulkPackingNote != null ? bulkPackingNote.getID() : -1);
				if(packingNote == null){
					messageStr += " " + res.getString("because_a_packing");
				} else {
					String pattern = res.getString("because_a_packing_note_number");
					MessageFormat messageFormat = new MessageFormat("");
					messageFormat.applyPattern(pattern);
					String message = messageFormat.format(new String[]{String.valueOf(packingNote.getNoteNumber())});
					messageStr += " " + message;
					// When the existing note was moved, both its original and its current delivery
					// date are added to the message.
					if(ABSUtil.compareSQLDates(packingNote.getOriginalDate(),packingNote.getDeliveryDate()) != 0)
					{
						pattern = res.getString("msgDeliveryDateChanged");
						messageFormat = new MessageFormat("");
						messageFormat.applyPattern(pattern);
						message = messageFormat.format(new String[]{String.valueOf(packingNote.getOriginalDate()),String.valueOf(packingNote.getDeliveryDate())});
						messageStr += " " + message;
					}
				}
			}
			if(proxyPL != null){
				proxyPL.setMessage(messageStr);
			}
		}

		return generatePackNotes;
	}
}
