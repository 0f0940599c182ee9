package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Generates the special-charge invoice lines for one invoice header, on top of the lines the base
 * generator has already built.
 */
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance{
	
	protected Hashtable invLinesCharged;
	protected SpecialCharge spChargeAppliedToSpecialCharge;

	/**
	 * Returns the code of spChargeAppliedToSpecialCharge when its line was considered for this
	 * invoice, otherwise null. Fixed charges add one various line each; percentage charges are
	 * computed over the lines stored for them in invLinesCharged.
	 */
	protected String createSPECIALInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, CostCenter defaultCostCenter, 
			ArrayList helperDates, int noOfDeliveries, boolean direct, HashSet deliveryDates, ArrayList restrictedCustSpecialCharges, ArrayList deliveryNotes, ArrayList visitDates, boolean forNoInvoiceLines, HashMap deliveryDatesNoCorrTickets) throws ServerArchipelException{
		
		// A null charge list means there is nothing to price, so no line is built and null is
		// returned.
		if (restrictedCustSpecialCharges == null){
			return null;
		}
		// When forNoInvoiceLines is true, the method runs even if the header has no lines yet, so
		// that charges can stand on their own.
		if(!forNoInvoiceLines){// se verifica daca s-a format vreo linie pt linii de factura
			if ( invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size()==0 )
					return null;
		}
		
		
		// Per-activity splitting needs both the customer flag and the generator-wide
		// hasInvoicePerActivity; if either is off, every activity is treated as one invoice.
		boolean isInvoicePerActivity = invoiceHeader.getCustomer().isSplitInvoicesPerActivity() && hasInvoicePerActivity;
		boolean existActivityWithNotRelatedCharge = false;
		long processingBUWithNotRelatedCharge = -1; 
		boolean addFixedSpecialCharge = true; 

		// If several activities include not-related charges, the last one in iteration order sets
		// processingBUWithNotRelatedCharge.
		if (isInvoicePerActivity && invoiceHeader.getCustomerActivitiesInvoiced() != null && invoiceHeader.getCustomerActivitiesInvoiced().size() > 0){
			Iterator it = invoiceHeader.getCustomerActivitiesInvoiced().iterator();
			while (it.hasNext()) {
				CustomerActivities cua = (CustomerActivities) it.next();
				if(cua.isIncludeNotActivityRelCharges()){
					existActivityWithNotRelatedCharge = true;
					processingBUWithNotRelatedCharge = cua.getProcessBusinessUnit().getID();
				}
			}
		}
		
		ArrayList costCenterSpecialCharges = new ArrayList();
		if(defaultCostCenter != null){
			// This list is only read when the cost center has specific special charges, to decide
			// whether a charge belongs on it.
			costCenterSpecialCharges = pdCostCenterSpecialCharge.loadAll(trans, null, defaultCostCenter.getID());		
			// lastInvoicedCostCenter persists across calls. The first non-specific cost center
			// seen becomes the one that receives the once-only fixed charges.
			if(lastInvoicedCostCenter == null && !defaultCostCenter.isSpecificSpecialCharge())
				lastInvoicedCostCenter = new CostCenter(defaultCostCenter.getID());//1st invoice is for 1st cc		
		}
		
		// An invoice with no lines under BDE or URM stops the quantity-driven charges below
		// (frequencies 1, 5, 6, 10, 2), so they cannot bill on an empty invoice.
		boolean emptyBDEinvoice = (hasBDE || databasecodeURM) && (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size()==0);

		ArrayList specialChargePriceLists = pdPrices.getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(), true);
		showDebugMessage(proxyPL, logProcessing, 2, "Number of SPECIAL CHARGE Price Lists " + (specialChargePriceLists == null ? -1 : specialChargePriceLists.size()));
		
		// Sorting puts the charges in a set order, using the charge that applies to other charges
		// as a reference. The percentage lines added to invLinesCharged during the loop therefore
		// depend on this order.
		Collections.sort(restrictedCustSpecialCharges, new AbstractInvoiceGenerator.MySpecialChargeComparator(spChargeAppliedToSpecialCharge));

		String descrSC;
		GenericSpecialChargePrice currentPrice;
		boolean shouldInvoiceOnCostCenter;
		//divide special charges into percentage and fixed amount
		Iterator it = restrictedCustSpecialCharges.iterator();
		BusinessUnit processBU_forInvoiceLine = null;
		
		while (it.hasNext()) {
			CustomerSpecialCharge specialCharge = (CustomerSpecialCharge) it.next();
			// The charge applied to special charges is skipped here and priced once after the
			// loop, over the lines collected for it.
			if (spChargeAppliedToSpecialCharge != null && spChargeAppliedToSpecialCharge.equals(specialCharge))
				continue;
			
			descrSC = null;
			// The description falls back from the customer's language to the plant language. If
			// neither exists, descrSC stays null.
			DescriptionObject dObjSC = specialCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
			if (dObjSC == null)
				dObjSC = specialCharge.getDescription(plantLanguage);
			if (dObjSC != null)
				descrSC = dObjSC.getDescription();
			
			// A price-list price overrides the charge's own amount or percentage when one is
			// found; it may be null.
			currentPrice = pdPrices.findSpecialChargePrice(trans, specialChargePriceLists, specialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
			
			/************ Split Invoice Level *****************/
			shouldInvoiceOnCostCenter = false;
			if (defaultCostCenter != null){
				// A cost center with specific special charges bills only the charges linked to it.
				if(defaultCostCenter.isSpecificSpecialCharge()){
					if(costCenterSpecialCharges.contains(specialCharge))
						shouldInvoiceOnCostCenter = true;
				}
				else{
					boolean onLastCostCenterOnly = false;
					// Fixed charges of frequency 1, 2, 7 or 8 are billed on the last invoiced cost
					// center only. This keeps them from repeating on every cost-center invoice
					// when the invoice is split.
					if (specialCharge.isFixedAmount() && (
					    (specialCharge.getFrequency() == 1 || specialCharge.getFrequency() == 2) 
					    || specialCharge.getFrequency() == 7|| specialCharge.getFrequency() == 8))
					    	onLastCostCenterOnly = true;
					
					if (!onLastCostCenterOnly || ( lastInvoicedCostCenter != null && defaultCostCenter.getID() == lastInvoicedCostCenter.getID()))
						shouldInvoiceOnCostCenter = true;
				}
			}
			
			// if split by departament is ON and should invoice on this cost center OR split by departement is OFF			
			if ( (invoiceHeader.getSplitLevel() == 2 && shouldInvoiceOnCostCenter) || invoiceHeader.getSplitLevel() != 2){
				
				if (specialCharge.isFixedAmount()){
					
					//********************* FIXED AMOUNT SP CHARGES ******************************
					processBU_forInvoiceLine = new BusinessUnit();
					
					// Fixed frequency-1 charges are left off a per-activity invoice when no
					// activity takes not-related charges. The warning is shown only once per call,
					// and a missing such activity stops the run with an exception.
					if(isInvoicePerActivity && !existActivityWithNotRelatedCharge && specialCharge.getFrequency() == 1){
						if(addFixedSpecialCharge){
							addFixedSpecialCharge = false;
							CustomerActivities activityWithNotRelatedCharge = pdCustomerActivities.getCustomerActivityIncludeNotRelated(trans, invoiceHeader.getCustomer().getID());
							if(activityWithNotRelatedCharge == null)
								throw new ServerArchipelException("Fixed WEEKLY special charges not added because no activity that should include 'not related charges' was found");
							showWarningMessage(proxyPL, logProcessing, "Fixed WEEKLY special charges will be added on a different invoice, separate or with frequency " + activityWithNotRelatedCharge.getInvoiceFrequency().getID());
						}
						continue;
					}

					InvoiceLineVarious invoiceLine = null;
					long billedQty = 0;
					// For fixed charges, factor is the unit price. A price-list price takes
					// precedence over the charge's active amount on the invoice end date.
					double factor = (currentPrice != null ? currentPrice.getPrice() : specialCharge.getActiveAmount(invoiceHeader.getEndDate()));
					boolean acceptSpecialCharge = false;					
					ArrayList costCenterReportLines = new ArrayList();
					ArrayList costCenterInvoiceLines = new ArrayList();
					ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
					// For invoice type 1, frequency 2 bills once per delivery and frequencies 3
					// and 4 bill once. Other frequencies are accepted here but keep quantity 0
					// unless a later block sets it.
					if (invoiceHeader.getInvoiceType() == 1 && 
						specialCharge.getFrequency() != 5 && 
						specialCharge.getFrequency() != 6 && specialCharge.getFrequency() != 1) {
						acceptSpecialCharge = true;
						if (specialCharge.getFrequency() == 2)
							billedQty = noOfDeliveries;
						else if (specialCharge.getFrequency() == 3 || specialCharge.getFrequency() == 4)
							billedQty = 1;
					}
					
					// For invoice type 4, only frequency 4 is billed, and only when direct.
					if (invoiceHeader.getInvoiceType() == 4 && direct && (specialCharge.getFrequency() == 4)){
						acceptSpecialCharge = true;
						billedQty = 1;
					}
		
					if (specialCharge.getFrequency() == 1 && shouldInvoiceOnCostCenter && !emptyBDEinvoice && helperDates != null && helperDates.size() >= 1){
						acceptSpecialCharge = true;
							// The quantity is the number of days split per week over helperDates.
							// The same call fills the cost-center report and invoice lists, which
							// are then priced with factor.
							billedQty = splitDaysPerWeek(helperDates, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty != 0 && (factor != 0d)){
								// Report lines carry two more decimals than the invoice currency,
								// so they can be rounded later without drift.
								processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1 );
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
					}
					
					Hashtable processBUccr = new Hashtable();
					Hashtable processBUcci = new Hashtable();
					Hashtable billedQtyForProcessBU = new Hashtable();
					// Frequencies 5 and 10 bill per delivered piece, taken from the lines recorded
					// for this charge in invLinesCharged.
					if ( ((specialCharge.getFrequency() == 10) ||
						(specialCharge.getFrequency() == 5)) && !emptyBDEinvoice){
						acceptSpecialCharge = true;
						ArrayList invLines = (ArrayList) invLinesCharged.get(specialCharge);
						// Delivery notes and their line lists are copied before processing, so the
						// per-piece pass cannot change the caller's deliveryNotes. Only the list
						// is cloned, not the lines it holds.
						if(specialChargeDelPerPieceRent && specialCharge.getFrequency() != 10){
							ArrayList deliveryNotesCopyForSP = null;
							if(deliveryNotes != null && deliveryNotes.size() != 0){
								deliveryNotesCopyForSP = new ArrayList();
								Iterator deliveryNotesIt = deliveryNotes.iterator();
							    while (deliveryNotesIt.hasNext()) {
							        PackingNote oldDN = (PackingNote) deliveryNotesIt.next();
							        PackingNote dn = (PackingNote) oldDN.makeCopy();
							        if(oldDN.getAllPackingNoteLines() != null)
							        	dn.setAllPackingNoteLines((ArrayList) oldDN.getAllPackingNoteLines().clone());
							        deliveryNotesCopyForSP.add(dn);
							    }
							}
							billedQtyForProcessBU = processDeliveryNotesForSpecialChargePerDeliveredPieces(trans, proxyPL, logProcessing, deliveryNotesCopyForSP, invLines, specialCharge.getID());
							deliveryNotesCopyForSP = null;
							if (billedQtyForProcessBU !=  null && (factor != 0d)){								
								Enumeration enumProcessBU = billedQtyForProcessBU.keys();
								while(enumProcessBU.hasMoreElements()){
									long processBU_ID = (Long)enumProcessBU.nextElement();
									// billedQty is set again for each business unit, so after the
									// loop it holds only the last unit's quantity. The cost-center
									// lists are shared by every unit.
									billedQty = (Long)billedQtyForProcessBU.get(processBU_ID);
									if(billedQty != 0 && (factor != 0d) ){
										insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, invoiceHeader.getEndDate(), billedQty);								
										// Dividing by 1d has no effect; the amount is factor ×
										// billedQty rounded to the currency's invoice decimals.
										// For example, 2.5 × 3 at 2 decimals gives 7.50.
										insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, billedQty, ABSUtil.round( ((double)factor/1d) * (double)billedQty, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) , billedQty, true);
									}
									processBUccr.put(processBU_ID, costCenterReportLines);
									processBUcci.put(processBU_ID, costCenterInvoiceLines);
									processBU_forInvoiceLine = new BusinessUnit(processBU_ID);
								}
							}
						}
						else{
							processPerDelPieceChargedInvLines(invLines, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, processBU_forInvoiceLine);
						}
					}
					
					// Frequency 6 bills per delivery date, grouped by business unit and then by
					// cost-center ID.
					if (deliveryDatesNoCorrTickets!=null && (specialCharge.getFrequency() == 6) && !emptyBDEinvoice){ //per deli date
						acceptSpecialCharge = true;
						if(deliveryDatesNoCorrTickets.keySet()!= null){
							Iterator itBu = deliveryDatesNoCorrTickets.keySet().iterator();
							while(itBu.hasNext()){
								BusinessUnit bu = (BusinessUnit)itBu.next();
								HashMap deliveryDatesSP = (HashMap)deliveryDatesNoCorrTickets.get(bu);
								// With customer split mode 2, dates are counted per cost center.
								// In any other mode all dates are merged into one set and charged
								// at customer level.
								if(invoiceHeader.getCustomer().getSplitInvoices() == 2){
									long billedQtyBU = processPerDelDateChargedInvLines(deliveryDatesSP, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
									showDebugMessage(proxyPL, logProcessing, 2, "Billed qty = " + billedQtyBU + " for BUid: " + bu.getID() + " (for split up per cc)");
									// billedQty accumulates across business units. The value
									// stored for each unit below is therefore a running total, not
									// that unit's own count.
									billedQty+= billedQtyBU;
								}
								else{
									//we accept no correction ticket and they will be charged here at cust level (and not at cost center level - no split up per cc)
									HashSet deliveryDatesNoCorrectionTicket = new HashSet();
									Iterator itd = deliveryDatesSP.keySet().iterator();
									while(itd.hasNext()){
										long costCenterID = (Long)itd.next();
										HashSet deliveryDays = (HashSet)deliveryDatesSP.get(costCenterID);
										deliveryDatesNoCorrectionTicket.addAll(deliveryDays);
									}
									long billedQtyBU = processPerDelDateChargedInvLinesNoSplitUp(deliveryDatesSP, deliveryDatesNoCorrectionTicket, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
									showDebugMessage(proxyPL, logProcessing, 2, "Billed qty = " + billedQtyBU + " for BU: " + bu.getID() + " (no split up)" );
									billedQty+= billedQtyBU;
								}
								
								
								
								if (billedQty != 0 && (factor != 0d)){
									processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 , true, 1);
									processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
								}
								// A null unit, or one with ID -1, falls back to the session's
								// current business unit.
								processBUccr.put(bu!=null && bu.getID()!=-1? bu.getID():session.getCurrentBusinessUnit().getID(), costCenterReportLines);
								processBUcci.put(bu!=null && bu.getID()!=-1? bu.getID():session.getCurrentBusinessUnit().getID(), costCenterInvoiceLines);
								
								billedQtyForProcessBU.put(bu!=null && bu.getID()!=-1? bu.getID():session.getCurrentBusinessUnit().getID(), billedQty);
								processBU_forInvoiceLine = bu!=null && bu.getID()!=-1? bu:session.getCurrentBusinessUnit();
							}
						}
						
					}

					if (deliveryNotes != null && (specialCharge.getFrequency() == 2) && !emptyBDEinvoice && shouldInvoiceOnCostCenter){
						acceptSpecialCharge = true;
							// Frequency 2 bills per visit date: visitDates are split per week in
							// the same way as frequency 1.
							billedQty = splitDaysPerWeek(visitDates, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty != 0 && (factor != 0d)){
								processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1);
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
					}
					
					// Per-stop charges (7 and 8) and the once-only charges (3 and 4) are billed
					// here only with BDE, and never on invoice types 4 or 6.
					if(hasBDE && invoiceHeader.getInvoiceType() != 4 && invoiceHeader.getInvoiceType() != 6){
						if (specialCharge.getFrequency() == 7 && shouldInvoiceOnCostCenter){
							acceptSpecialCharge = true;
							// The stop type passed (1 or 2) matches the frequency, 7 or 8.
							ArrayList stops = pdStop.getStopsForCustomer(trans, invoiceHeader.getCustomer().getID(), 1, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
							billedQty = processPerStopInvLines(stops, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty!=0 && (factor!=0d) ){
								processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1 );
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
						}
						if (specialCharge.getFrequency() == 8 && shouldInvoiceOnCostCenter){
							acceptSpecialCharge = true;
							ArrayList stops = pdStop.getStopsForCustomer(trans, invoiceHeader.getCustomer().getID(), 2, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
							billedQty = processPerStopInvLines(stops, defaultCostCenter, costCenterReportLines, costCenterInvoiceLines);
							if (billedQty!=0 && (factor!=0d) ){
								processCostCenterReport(costCenterReportLines, factor, 0,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2 , true, 1 );
								processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
							}
						}
						if ((specialCharge.getFrequency() == 3 || specialCharge.getFrequency() == 4)){
							acceptSpecialCharge = true;
							billedQty = 1;
						}
					}
					
					if (specialCharge.getFrequency() == 9){
						acceptSpecialCharge = true;
						// Frequency 9 bills per active wearer on the invoice date. With URM and
						// split mode 2 the count is limited to the default cost center, which must
						// then be non-null. Passing -1 counts the whole customer.
						if(databasecodeURM && invoiceHeader.getCustomer().getSplitInvoices() == 2)
							//count only the wearers with current cost center = defaultCostCenter 
							billedQty = pdWearer.getCountActiveWearersPerCustomer(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), defaultCostCenter.getID());
						else
							billedQty = pdWearer.getCountActiveWearersPerCustomer(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), -1);
					}
					if ( ((specialCharge.getFrequency() == 10) ||
							(specialCharge.getFrequency() == 5)) && (costCenterReportLines!=null && costCenterReportLines.size()!=0) ){
						// For per-piece charges, the final quantity is the total returned by the
						// report processing, cast to long, so any fraction is dropped.
						billedQty = (long)processCostCenterReport(costCenterReportLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
						processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, factor, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1 );
					}
					
					if(acceptSpecialCharge){
						showDebugMessage(proxyPL, logProcessing, 4, "Fixed amt specialCharge: " + specialCharge.getCode() + ", " + 
																						"frequency=" + specialCharge.getFrequency() + ", " +
																						"factor=" + factor + ", " +
																						"billQty=" + billedQty + 
																						(specialCharge.getMinInvoiceAmount() == -999 ? "" : ", MinInvAmt=" + specialCharge.getMinInvoiceAmount()) +
																						(specialCharge.getMaxInvoiceAmount() == -999 ? "" : ", MaxInvAmt=" + specialCharge.getMaxInvoiceAmount()));
						
						// The min and max invoice amounts of the charge can stop the line. The
						// value -999 means that limit is not set.
						boolean shouldCreate = shouldCreateSpChargeInvoiceLine(specialCharge, invoiceHeader.getInvoiceLines());
						if (!shouldCreate){
							String strMsgg ="";
							strMsgg = "\t\tSpecialCharge inv line will not be created because the over amount ";
							if(specialCharge.getMinInvoiceAmount() != -999)
								strMsgg +=" is smaller than " + specialCharge.getMinInvoiceAmount() + "(MinInvAmt)";
							if(specialCharge.getMaxInvoiceAmount() != -999){
								if(specialCharge.getMinInvoiceAmount() != -999)
									strMsgg += " or ";
								strMsgg +=" is bigger than " + specialCharge.getMaxInvoiceAmount() + "(MaxInvAmt)";
							}
							showDebugMessage(proxyPL, logProcessing, 4, strMsgg);
						}
						
						// An empty BDE invoice with no stops gets no per-stop line.
						if (emptyBDEinvoice && (specialCharge.getFrequency() == 7 || specialCharge.getFrequency() == 8) 
								&& billedQty == 0 && invoiceHeader.getInvoiceType() != 4 && invoiceHeader.getInvoiceType() != 6){
							shouldCreate = false;
						}

						if ( (specialCharge.getFrequency() == 2) || 
							 (specialCharge.getFrequency() == 1 )||
							 (specialCharge.getFrequency() == 7)|| 
							 (specialCharge.getFrequency() == 8) ||
							 (specialCharge.getFrequency() == 3) ||
							 (specialCharge.getFrequency() == 9)){
							// These frequencies post to the charge's own business unit, or to the
							// invoice's business unit if the charge has none.
							processBU_forInvoiceLine = specialCharge.getBusinessUnit();
							if(processBU_forInvoiceLine == null)
								processBU_forInvoiceLine = invoiceHeader.getInvoiceBusinessUnit();
							billedQtyForProcessBU.put(processBU_forInvoiceLine.getID(), billedQty);
						}
							
					
						// Lines with a zero price are built only when zeroLines is set. Document
						// types 4 and 5 also allow a zero quantity.
						if (processBU_forInvoiceLine != null && (factor != 0d || zeroLines) ){
							boolean zeroLinesOrRevenue = zeroLines || invoiceHeader.getDocumentType() == 4 || invoiceHeader.getDocumentType() == 5;
						if ( ((billedQty != 0) && (factor != 0d)) || (zeroLinesOrRevenue )){
							if(shouldCreate){
								// The line amount is billedQty × factor before rounding. For
								// example, 4 × 12.5 gives 50.0.
								invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(), descrSC, billedQty, 0, 0, billedQty * factor, processBU_forInvoiceLine.getID());
								invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && specialCharge.isIncludeInInvoiceMinimum());
								invoiceLine.setPrice(factor);
								if (invoiceHeader.getCustomer().isTaxable() && taxableCountry != null ){
									TaxGroup tg = getApplicableTaxGroup(5, trans, specialCharge.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), 0, null);
									invoiceLine.setTaxGroup(tg);
								}
								
								// A line from a charge that is itself charged is recorded under
								// spChargeAppliedToSpecialCharge, so the pass after the loop can
								// price it.
								if(invLinesCharged != null && spChargeAppliedToSpecialCharge != null){
									invoiceLine.setAllSpecialCharges(new ArrayList());
									invoiceLine.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);
									ArrayList invLinesSC = (ArrayList) invLinesCharged.get(spChargeAppliedToSpecialCharge);
									if(invLinesSC == null){
										invLinesSC = new ArrayList();
										invLinesCharged.put(spChargeAppliedToSpecialCharge, invLinesSC);
									}
									invLinesSC.add(invoiceLine);
								}
								// Frequencies without a cost-center breakdown go wholly to the
								// default cost center. Frequencies 5, 6, 2, 1 and 10 keep the
								// breakdown built above.
								if ((invoiceHeader.getInvoiceType() == 1) && (specialCharge.getFrequency() != 5) && (specialCharge.getFrequency() != 6) && (specialCharge.getFrequency() != 2) && (specialCharge.getFrequency() != 1)&& (specialCharge.getFrequency() != 10)) {
									createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
								}
								if ((specialCharge.getFrequency() == 5) || (specialCharge.getFrequency() == 6) || (specialCharge.getFrequency() == 2) || (specialCharge.getFrequency() == 1)|| (specialCharge.getFrequency() == 10)) {
									invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
									invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
								}
							}
							}
							
						// invoiceLine may still be null here when no line was created.
						boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
						if(hasMoreBU)
							createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invoiceLine);
						}
					}
					/*********************** END FIXED AMOUNT*****************************************************/
				}
				else{
					
					/*********************** PERCENTAGE SP CHARGE ********************************/
					double spMinAmount = 0;
					double spMaxAmount = 0;
					
					// Percentage charges are applied over the lines recorded for them. The over
					// amount is rounded to 6 decimals to avoid floating-point noise.
					ArrayList invLines = (ArrayList) invLinesCharged.get(specialCharge);
					ArrayList costCenterReportLines = new ArrayList();
					ArrayList costCenterInvoiceLines = new ArrayList();
					ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
					
					double overAmount = processTaxOrChargedInvLines(invLines, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);	
					overAmount = ABSUtil.round(overAmount, 6);
					double factor = (currentPrice != null ? currentPrice.getPercentage() : specialCharge.getActivePercentage(invoiceHeader.getEndDate()));
					// For example, an over amount of 200 at 5% gives 10.
					double amount = overAmount * factor / 100d;

					// Price-list limits win unless they are -999. Otherwise the charge's own limit
					// is used when it has one. -999 means there is no limit.
					spMinAmount = (currentPrice != null && currentPrice.getMinimumAmount() != -999) ? currentPrice.getMinimumAmount() : (specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : -999);
			 		spMaxAmount = (currentPrice != null && currentPrice.getMaximumAmount() != -999) ? currentPrice.getMaximumAmount() : (specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : -999);
				
			 		// Clamping to the minimum sets factor back as the effective percentage. For
			 		// example, a minimum of 15 over 200 gives 7.5%.
			 		if (amount < spMinAmount && overAmount > 0 && specialCharge.isHasMinim()) {
						amount = spMinAmount;
						factor = amount / overAmount * 100d;
					}
			 				
					// The maximum is applied only when it is above the minimum, so with
					// conflicting limits the minimum is kept.
					if (amount > spMaxAmount && overAmount > 0 && spMaxAmount > spMinAmount && specialCharge.isHasMaxim()) {
						amount = spMaxAmount;
						factor = amount / overAmount * 100d;
					}	
					
					amount = ABSUtil.round(amount, 6);
					showDebugMessage(proxyPL, logProcessing, 4, "Percentage specialCharge: " + specialCharge.getCode() + ", " + 
																						"overAmount=" + ABSUtil.round(overAmount, 6) + ", " +	
																						"factor=" + factor + ", " +
																						"amount=" + ABSUtil.round(amount, 6));
			
					
					if (overAmount != 0 && (factor != 0d) ){
						double amountInvoiceLine = amount;
						// Rounding mode 3 rounds the line amount to whole units.
						if(roundTotalAmntInvoice == 3){
							amountInvoiceLine = ABSUtil.round(amountInvoiceLine, 0);
						}
						long processBU = invoiceHeader.getInvoiceBusinessUnit().getID();
						// On a per-activity invoice, the line goes to the business unit of the
						// activity that takes not-related charges.
						if(existActivityWithNotRelatedCharge && processingBUWithNotRelatedCharge > 0)
							processBU = processingBUWithNotRelatedCharge;
						
						InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(), descrSC, 0, overAmount, factor, amountInvoiceLine, processBU, spMinAmount, spMaxAmount);
						invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && specialCharge.isIncludeInInvoiceMinimum());
						if (invoiceHeader.getCustomer().isTaxable() && taxableCountry != null ){
							TaxGroup tg = getApplicableTaxGroup(5, trans, specialCharge.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), 0, null);
							invoiceLine.setTaxGroup(tg);
						}
												
						// The breakdowns take factor/100 as a plain rate. For example, 5% is
						// passed as 0.05.
						processCostCenterReport(costCenterReportLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, roundTotalAmntInvoice == 3, null, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, 1, roundTotalAmntInvoice == 3, null, 1 );
						processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, true, null, 1 );
						invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
						invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
						
						boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
						if(hasMoreBU)
							createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invoiceLine);
						
						// Only percentage lines that do not depend on the invoice amount are fed
						// to the charge applied to special charges.
						if(spChargeAppliedToSpecialCharge != null && !specialCharge.dependsOnInvoiceAmount()){
							invoiceLine.setAllSpecialCharges(new ArrayList());
							invoiceLine.getAllSpecialCharges().add(spChargeAppliedToSpecialCharge);
							ArrayList invLinesSC = (ArrayList) invLinesCharged.get(spChargeAppliedToSpecialCharge);
							if(invLinesSC == null){
								invLinesSC = new ArrayList();
								invLinesCharged.put(spChargeAppliedToSpecialCharge, invLinesSC);
							}
							invLinesSC.add(invoiceLine);
						}
					}						
					/*********************** END SP CHARGE PERCENTAGE ********************************/
				}
			}
		}
		
		/****************** SpCharge Applied To SpecialCharge (percentage) *******************************/
		shouldInvoiceOnCostCenter = false;
		// This pass prices the charge applied to special charges over every line recorded for it
		// during the loop. It uses the same cost-center rule as the loop.
		if(spChargeAppliedToSpecialCharge != null){
			if (defaultCostCenter != null){
				if(defaultCostCenter.isSpecificSpecialCharge()){
					if(costCenterSpecialCharges.contains(spChargeAppliedToSpecialCharge))
						shouldInvoiceOnCostCenter = true;
				}
				else{
					boolean onLastCostCenterOnly = false;
					if (spChargeAppliedToSpecialCharge.isFixedAmount() && (
					    (spChargeAppliedToSpecialCharge.getFrequency() == 1 || spChargeAppliedToSpecialCharge.getFrequency() == 2) 
					    || spChargeAppliedToSpecialCharge.getFrequency() == 7|| spChargeAppliedToSpecialCharge.getFrequency() == 8))
					    	onLastCostCenterOnly = true;
					
					if (!onLastCostCenterOnly || ( lastInvoicedCostCenter != null && defaultCostCenter.getID() == lastInvoicedCostCenter.getID()))
						shouldInvoiceOnCostCenter = true;
				}
			}
			if ( (invoiceHeader.getSplitLevel() == 2 && shouldInvoiceOnCostCenter) || invoiceHeader.getSplitLevel() != 2){
				ArrayList invLinesSC = (ArrayList) invLinesCharged.get(spChargeAppliedToSpecialCharge);
				if(invLinesSC != null && invLinesSC.size() >= 1){
					descrSC = null;
					DescriptionObject dObjSC = spChargeAppliedToSpecialCharge.getDescription(invoiceHeader.getCustomer().getLanguage());
					if (dObjSC == null)
						dObjSC = spChargeAppliedToSpecialCharge.getDescription(plantLanguage);
					if (dObjSC != null)
						descrSC = dObjSC.getDescription();
					
					currentPrice = pdPrices.findSpecialChargePrice(trans, specialChargePriceLists, spChargeAppliedToSpecialCharge, invoiceHeader.getCustomer(), invoiceHeader.getEndDate());
					
					ArrayList costCenterReportLines = new ArrayList();
					ArrayList costCenterInvoiceLines = new ArrayList();
					ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
					
					double overAmount = processTaxOrChargedInvLines(invLinesSC, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
					
					boolean fixed =  spChargeAppliedToSpecialCharge.isFixedAmount();
					// A price-list percentage is used only when the charge is not fixed. Otherwise
					// the charge's own active percentage applies.
					double factor = (currentPrice != null && !fixed? currentPrice.getPercentage() : spChargeAppliedToSpecialCharge.getActivePercentage(invoiceHeader.getEndDate()));
					double amount =overAmount * factor / 100d;

					// Unlike the loop, these limits take the price-list values even when they are
					// -999. They then rely on the isHasMinim and isHasMaxim checks.
					double spMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : spChargeAppliedToSpecialCharge.getMinimumAmount();
					double spMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : spChargeAppliedToSpecialCharge.getMaximumAmount();
						
					if (amount < spMinAmount && overAmount > 0 && spChargeAppliedToSpecialCharge.isHasMinim()) {
						amount = spMinAmount;
						factor = amount / overAmount * 100d;
					}
				
				 	if (amount > spMaxAmount && overAmount > 0 && spMaxAmount > spMinAmount && spChargeAppliedToSpecialCharge.isHasMaxim()) {
				 		amount = spMaxAmount;
				 		factor = amount / overAmount * 100d;
				 	}
					
				   	showDebugMessage(proxyPL, logProcessing, 3, "SpecialCharge applied to special charge invoice line: " + spChargeAppliedToSpecialCharge.getCode() + ", " + 
							"overAmount=" + ABSUtil.round(overAmount, 6) + ", " +	
							"factor=" + factor + ", " +
							"amount=" + ABSUtil.round(amount, 6));
							
					if (zeroLines || (overAmount != 0 && (factor != 0d)) ){
						double amountInvoiceLine = amount;
						
						// The breakdown is processed twice, once before and once after the line is
						// created. The boolean argument differs between the two calls.
						processCostCenterReportWithPriceCoefficient(costCenterReportLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, false, null, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
						processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, true, null, 1 );
						InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, spChargeAppliedToSpecialCharge.getCode(), descrSC, 0, overAmount, factor, amountInvoiceLine, invoiceHeader.getInvoiceBusinessUnit().getID(), spMinAmount, spMaxAmount);
						invoiceLine.setSubjectToMinimum(invoiceLine.isSubjectToMinimum() && spChargeAppliedToSpecialCharge.isIncludeInInvoiceMinimum());
						if (invoiceHeader.getCustomer().isTaxable() && taxableCountry != null ){
							TaxGroup tg = getApplicableTaxGroup(5, trans, spChargeAppliedToSpecialCharge.getID(), taxableCountry.getID(), invoiceHeader.getCustomer().getID(), 0, null);
							invoiceLine.setTaxGroup(tg);
						}
						processCostCenterReportWithPriceCoefficient(costCenterReportLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, true, 1, true, null, 1 );
						processCostCenterInvoice(costCenterInvoiceLines, factor/100, 0, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2);
					
						
						
						invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
						invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
						
						boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
						if(hasMoreBU)
							createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invoiceLine);
					}
				}
			}
		}
		
		// The code is returned whenever the applied charge passed the split-level check, even if
		// no line was created for it.
		if(spChargeAppliedToSpecialCharge != null && invoiceHeader.getSplitLevel() == 2 && shouldInvoiceOnCostCenter || 	
				spChargeAppliedToSpecialCharge != null && invoiceHeader.getSplitLevel() != 2)
			return spChargeAppliedToSpecialCharge.getCode();
		
		return null;
	}
	
	
}
