package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.log4j.Logger;

public class PackingNoteGenerator extends MethodObject {
	
	protected Logger 	logger = Logger.getLogger(getClass());
	
	private IPDStandardDeliveryLine			pdStandardDeliveryLine;
	private IPDProductListPerCustomer		pdProductListPerCustomer;
	private IPDPackingNoteLine				pdPackingNoteLine;

	private boolean	createPnlLinePerDelScheme;
	private boolean	hasROUTEOPTTCS;
	private int		settingALWAYSCONSIDERDELSTOPCPL;
	private boolean isCalledFromDeliveryVarForm = false;
	
	private boolean hasPackers;
	private ABSUtil.MyBoolean hasSDLTemporaryStop = new ABSUtil.MyBoolean();
	
	/**
	 * Builds packing note lines from standard delivery lines, then from the remaining delivery
	 * variations, then for plpcCreator. Returns every delivery variation processed. stdDelLines is
	 * emptied and delVarLines is filtered as a side effect.
	 */
	private ArrayList addLinesToPackingNote(ProxyCallbackProgressListener pl, Transaction trans, PackingNote packingNote,
			PackingNote packingNoteStr,
			ArrayList stdDelLines, ArrayList delVarLines, boolean generateZeroLines, ArrayList helperDates,
			boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, boolean includeHolidayUsageFactor,
			ProductListPerCustomer plpcCreator, long stdDeliveryID, int deliveriesType) throws ServerArchipelException{
		
		ArrayList processedDelVars = new ArrayList();
		PackingNoteLinePerDelScheme pnlds = null;
		PnLinePerDelSchemeNonSee	pnldsNonSee = null;
		
		boolean statusMovedIn = false;
		
		HashMap shouldIgnorePLPC = new HashMap();
		HashMap shouldIgnorePLPCforDV = new HashMap();
		
		if (packingNote.getStop() != null && packingNote.getStop().getStatus() == 3) {
			statusMovedIn = true;
		}
			
		logger.debug("-addLinesToPackingNote. stdDelLines="+ stdDelLines);
		
		if (stdDelLines != null) {
			// The list is consumed from the front, and the merge loop below also removes every
			// later line with the same product, size and finishing method, so each product
			// combination yields one packing note line and the caller's list is empty afterwards.
			while(stdDelLines.size() > 0) {
				StandardDeliveryLine stdDelHistLine = (StandardDeliveryLine)stdDelLines.get(0);
				stdDelLines.remove(0);
				
				logger.debug("--addLinesToPackingNote.stdDelHistLine.getTemporaryDeliveryStops()=" + stdDelHistLine.getTemporaryDeliveryStops());
					
				// An ignored line records its customer product list ID with the temporary-stop
				// flag, so cleanDVForStoppedSDL can later drop delivery variations for that
				// product. A later active line for the same ID removes the entry again, which
				// means the last line seen for an ID decides.
				if (shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
					logger.debug("---addLinesToPackingNote.shouldIgnoreSDL=" + stdDelHistLine);
					shouldIgnorePLPC.put(new Long(stdDelHistLine.getProductListPerCustomerID()), hasSDLTemporaryStop());
					continue;
				} else {
					if (shouldIgnorePLPC.containsKey(stdDelHistLine.getProductListPerCustomerID()) &&
								!shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
						shouldIgnorePLPC.remove(new Long(stdDelHistLine.getProductListPerCustomerID()));
					}
				}
				
				PackingNoteLine packNoteLine = new PackingNoteLine();
				packNoteLine.setDetPlantProductSettings(false);
				packNoteLine.setProduct(stdDelHistLine.getProductListPerDistrPoint().getProduct());
				packNoteLine.setSizeDefinition(stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition());
				packNoteLine.setFinishingMethod(stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
				packNoteLine.setLocation(stdDelHistLine.getLocation());
				packNoteLine.setRemarkForPackingInstructions(stdDelHistLine.getRemarkForPackingInstructions());
				// Plant-specific product settings are loaded for the distribution point before the
				// cart quantity and amounts are set.
				packNoteLine = pdPackingNoteLine.getProductPlantSettings(trans, packNoteLine, packingNote.getDistributionPoint().getID());
				
				setMaxCartQty(trans, packNoteLine, packingNote);
				
				ProductListPerCustomer plpc = stdDelHistLine.getProductListPerCustomer();
				// When the stop has status 3, the amounts and the weekday use the original date
				// instead of the current delivery date.
				final java.sql.Date dataDelivery = statusMovedIn ? 
						packingNote.getOriginalDate(): packingNote.getDeliveryDate();
				
				boolean delSchemeOk = calculateStdAmounts(trans, packNoteLine, stdDelHistLine,
						dataDelivery,
						packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
				
				int totalAmount = packNoteLine.getStandardAmount();
				
				int dayNR = ABSUtil.getABSDayOfWeek(dataDelivery);
				createPackingNoteLineDetails(packNoteLine, stdDelHistLine, dayNR);
				
				if (hasROUTEOPTTCS) {
					packNoteLine.addStandardDeliveryLine(stdDelHistLine);
				}
				
				// Straight even exchange lines get one scheme record per standard line, with
				// delivered and to-be-delivered set to that line's amount and flagged 'I' for
				// insert.
				if (plpc.isStraightEvenExchange()) {
					pnlds = new PackingNoteLinePerDelScheme();
					pnlds.setPackingNoteLine(packNoteLine);
					pnlds.setDeliveryScheme(stdDelHistLine.getDeliveryScheme());
					pnlds.setStartDate(stdDelHistLine.getDateActive());
					pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
					pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
					pnlds.setDbFlag('I');
					packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
				} else if (createPnlLinePerDelScheme) {
					// A line without a delivery scheme gets no non-exchange scheme record, and
					// only a log entry is written.
					if (stdDelHistLine.getDeliveryScheme()==null) {
						ExceptionHandlerServer.addToLog("PnLinePerDelSchemeNonSee not created because DeliveryScheme is null");
					} else {	
						pnldsNonSee = new PnLinePerDelSchemeNonSee();
						pnldsNonSee.setPackingNoteLine(packNoteLine);
						pnldsNonSee.setDeliveryScheme(stdDelHistLine.getDeliveryScheme());
						pnldsNonSee.setStartDate(stdDelHistLine.getDateActive());
						pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
						pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
						pnldsNonSee.setDbFlag('I');
						packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
					}
				}
				
				// Merge the remaining standard lines for the same product, size and finishing method into this line
				Iterator it = stdDelLines.iterator();
				while(it.hasNext()) {
					StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
					
					if (
							(sdl.getProductListPerDistrPoint().getProduct().getID() == stdDelHistLine.getProductListPerDistrPoint().getProduct().getID() && 
							sdl.getProductListPerDistrPoint().getSizeDefinition().getID() == stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition().getID() && 
							sdl.getProductListPerDistrPoint().getFinishingMethod().getID() == stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod().getID()) 
					) {
							if (shouldIgnoreSDL(sdl, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
								shouldIgnorePLPC.put(new Long(stdDelHistLine.getProductListPerCustomerID()), hasSDLTemporaryStop());
								logger.debug("----addLinesToPackingNote shouldIgnoreSDL=" + stdDelHistLine);
							} else {
								if (packNoteLine.getLocation() == null) {
									packNoteLine.setLocation(sdl.getLocation());
								}
								if (packNoteLine.getRemarkForPackingInstructions() == null) {
									packNoteLine.setRemarkForPackingInstructions(sdl.getRemarkForPackingInstructions());
								}
								// calculateStdAmounts leaves its result in the line's standard
								// amount, so it is reset before each merged line and the result is
								// added to totalAmount; the line only gets the combined total at
								// the end. For example, two schemes giving 12 and 8 set the final
								// standard amount to 20.
								packNoteLine.setStandardAmount(0);
								boolean delSchemeOk1 = calculateStdAmounts(trans, packNoteLine, sdl, dataDelivery,
										packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
								// A zero line is allowed when any of the merged lines has a valid
								// delivery scheme.
								delSchemeOk = delSchemeOk || delSchemeOk1;
								totalAmount += packNoteLine.getStandardAmount();
								
								createPackingNoteLineDetails(packNoteLine, sdl, dayNR);
								if (hasROUTEOPTTCS) {
									packNoteLine.addStandardDeliveryLine(sdl);
								};
								if (plpc.isStraightEvenExchange()) {
									pnlds = new PackingNoteLinePerDelScheme();
									pnlds.setPackingNoteLine(packNoteLine);
									pnlds.setDeliveryScheme(sdl.getDeliveryScheme());
									pnlds.setStartDate(sdl.getDateActive());
									// The per-scheme record takes the amount of this one merged
									// line only, not the running total.
									pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
									pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
									pnlds.setDbFlag('I');
									packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
								} else if (createPnlLinePerDelScheme) {
									pnldsNonSee = new PnLinePerDelSchemeNonSee();
									pnldsNonSee.setPackingNoteLine(packNoteLine);
									pnldsNonSee.setDeliveryScheme(sdl.getDeliveryScheme());
									pnldsNonSee.setStartDate(sdl.getDateActive());
									pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
									pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
									pnldsNonSee.setDbFlag('I');
									packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
								}
							}
							// Merged lines are removed whether they were ignored or used, so a
							// stopped duplicate is never processed again as a line of its own.
							it.remove();
					}
				}
				
				packNoteLine.setStandardAmount(totalAmount);
				// When packers exist and the call comes from the delivery variation form, put-up
				// type 3 is forced. Otherwise it comes from the customer product list.
				if (hasPackers && isCalledFromDeliveryVarForm){
					packNoteLine.setPutUpType(3);
				} else {
					packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, plpc, packNoteLine.getProduct().getID()));
				}
				
				// Straight even exchange, or put-up types 2, 4 and 5, go to packingNoteStr.
				// Everything else goes to packingNote.
				final PackingNote pn = (
						plpc.isStraightEvenExchange() ||
								packNoteLine.getPutUpType() == 2 ||
								packNoteLine.getPutUpType() == 4 ||
								packNoteLine.getPutUpType() == 5)
					? packingNoteStr 
					: packingNote;
				
				// Delivery variations are filtered again for each line because shouldIgnorePLPC
				// grows as lines are read. The result replaces the list that later lines and the
				// variation-only pass use.
				delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPC, delVarLines, packingNote, stdDeliveryID);
				
				// The RQA is read before the line is added so that the stand reduction check can
				// compare it with the value after the add.
				final int previousRQA = getRQA(trans, packNoteLine, pn);
				
				ArrayList currProcessedDelVars = addLineToPackNote(pl, trans, 
						pn, 
						packNoteLine, 
						delVarLines, 
						(delSchemeOk && generateZeroLines), 
						stdDelHistLine.getProductListPerDistrPoint().getRentalQuantity(), 
						firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, false);
				
				checkAndProcessStandReductionForPNL(pl, trans, packNoteLine, pn, previousRQA);
				
				if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
					processedDelVars.addAll(currProcessedDelVars);
					logger.debug("------addLinesToPackingNote processedDelVars="+ processedDelVars);
					
					// Add a delivery scheme line for each processed variation of origin 3 that has a delivery scheme
					Iterator ite = processedDelVars.iterator();
					while (ite.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations)ite.next();
						
						// Only variations of origin 3 with a delivery scheme count. A reason code
						// is accepted when it is absent or when its inventory trigger is not 11.
						if (
								dv.getOrigin() == 3 
								&& (
										(dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11)
											||
										dv.getReasonCode() == null
								)
								&& dv.getDeliveryScheme() != null
						) {
							pnlds = new PackingNoteLinePerDelScheme();
							pnlds.setPackingNoteLine(packNoteLine);
							pnlds.setDeliveryScheme(dv.getDeliveryScheme());
							pnlds.setStartDate(dv.getDeliveryDate());
							pnlds.setDeliveredQty(dv.getAmount());
							pnlds.setToBeDeliveredQty(dv.getAmount());
							pnlds.setDbFlag('I');
							
							logger.debug("---.addLinesToPackingNote dv=" + dv);
							packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);									
						}
					}
				}
				
				checkCOGandSetDelCOGQty(trans, packNoteLine, plpc);
				
			}
		}
		
		// After the standard lines, the delivery variations left over get lines of their own. This
		// part runs only if at least one of them is not a rent quantity update or has an amount of
		// zero or more.
		if (delVarLines != null && delVarLines.size() > 0) {
			//Check if there are rentals to create lines for
			boolean delVarLinesAvailable = false;
			for (Object dv : delVarLines){
				if (!((DeliveryVariations)dv).isUpdateRentQty() || ((DeliveryVariations)dv).getAmount() >= 0){
					delVarLinesAvailable = true;
					break;
				}
			}
			if (delVarLinesAvailable) {
				DeliveryVariations delVarLine = null;
				PackingNoteLine packNoteLine = null;
				ProductListPerCustomer plpc = null;
				
				// With the setting at 1, stopped lines are looked up again for the whole customer,
				// so that variations of stopped products are dropped even when the caller passed
				// no standard lines for them.
				if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
					ArrayList stdDelLinesForStoppedDV = pdStandardDeliveryLine.loadAllActive(trans, stdDeliveryID, packingNote.getDeliveryDate(), packingNote.getCustomer().getID(), true, true );
	
					if (stdDelLinesForStoppedDV != null && stdDelLinesForStoppedDV.size() > 0) {
						Iterator itStoppedDV = stdDelLinesForStoppedDV.iterator();
						
						while (itStoppedDV.hasNext()) {
							StandardDeliveryLine stdDelHistLineStoppedDV = (StandardDeliveryLine)itStoppedDV.next();
							
							if (shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
								logger.debug("--- deliveryVar only.  addLinesToPackingNote.shouldIgnoreSDL=" + stdDelHistLineStoppedDV);
								shouldIgnorePLPCforDV.put(new Long(stdDelHistLineStoppedDV.getProductListPerCustomerID()), hasSDLTemporaryStop());
								continue;
							} else {
								if (shouldIgnorePLPCforDV.containsKey(stdDelHistLineStoppedDV.getProductListPerCustomerID()) &&
											!shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
									shouldIgnorePLPCforDV.remove(new Long(stdDelHistLineStoppedDV.getProductListPerCustomerID()));
								}
							}
						}
					}
					
					delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
				}
				
				logger.debug("-.addLinesToPackingNote.delVarLines="+ delVarLines);
				
				String reference = null;
				// The loop does not remove the head itself. It relies on addLineToPackNote or
				// cleanDVForStoppedSDL taking variations out of delVarLines, and the loop ends
				// only when the list is empty.
				while (delVarLines.size() > 0) {
					delVarLine = (DeliveryVariations)delVarLines.get(0);
					
					packNoteLine = new PackingNoteLine();
					packNoteLine.setDetPlantProductSettings(false);
					packNoteLine.setProduct(delVarLine.getProduct());
					packNoteLine.setSizeDefinition(delVarLine.getSizeDefinition());
					packNoteLine.setFinishingMethod(delVarLine.getFinishingMethod());
					packNoteLine.setLocation(null);
					packNoteLine.setRemarkForPackingInstructions(null);
					packNoteLine = pdPackingNoteLine.getProductPlantSettings(trans, packNoteLine, packingNote.getDistributionPoint().getID());
					
					setMaxCartQty(trans, packNoteLine, packingNote);
					
					packNoteLine.setStandardAmount(0);
					packNoteLine.setDeliveredAmount(0);
					packNoteLine.setReasonCode(delVarLine.getReasonCode());
					
					reference = delVarLine.getReference();

					// plpc may be null here, which is why the straight even exchange check below
					// is guarded.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
							packingNote.getDeliveryDate(),
							packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), 
							packNoteLine.getProduct().getID(), 
							packNoteLine.getSizeDefinition().getID(),
			        		packNoteLine.getFinishingMethod().getID());
					
					logger.debug("-.addLinesToPackingNote.plpc="+ plpc);

					if (hasPackers && isCalledFromDeliveryVarForm){
						packNoteLine.setPutUpType(3);
					} else {
						packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, plpc, packNoteLine.getProduct().getID()));
					}

					final PackingNote pn = ((plpc != null && plpc.isStraightEvenExchange()) || 
							packNoteLine.getPutUpType() == 2 ||
							packNoteLine.getPutUpType() == 4 ||
							packNoteLine.getPutUpType() == 5)
						? packingNoteStr 
						: packingNote;

					delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
					
					final int previousRQA = getRQA(trans, packNoteLine, pn);
					ArrayList currProcessedDelVars = addLineToPackNote(pl, trans,
							pn, 
							packNoteLine, 
							delVarLines, 
							generateZeroLines, 
							getAllRentalQtyFromAllPLPDForPLPC(trans, plpc), 
							firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, true);
					
					checkAndProcessStandReductionForPNL(pl, trans, packNoteLine, pn, previousRQA);
					
					if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
						processedDelVars.addAll(currProcessedDelVars);
						
						logger.debug("--.addLinesToPackingNoteprocessedDelVars="+ processedDelVars);

						// Add a delivery scheme line for each processed variation of origin 3 that has a delivery scheme
						Iterator ite = processedDelVars.iterator();
						while (ite.hasNext()) {
							DeliveryVariations dv = (DeliveryVariations)ite.next();
							
							if (
									dv.getOrigin() == 3 
									&& (
											(dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11)
												||
											dv.getReasonCode() == null
									)
									&& dv.getDeliveryScheme() != null
							) {
								pnlds = new PackingNoteLinePerDelScheme();
								pnlds.setPackingNoteLine(packNoteLine);
								pnlds.setDeliveryScheme(dv.getDeliveryScheme());
								pnlds.setStartDate(dv.getDeliveryDate());
								pnlds.setDeliveredQty(dv.getAmount());
								pnlds.setToBeDeliveredQty(dv.getAmount());
								pnlds.setDbFlag('I');
								
								logger.debug("---.addLinesToPackingNote dv=" + dv);
								packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);									
							}
						}
					}
				}
			}
		}
		
		
		// Add a line for the product of plpcCreator
		if (plpcCreator != null) {
			DeliveryVariations delVarLine = null;
			
			PackingNoteLine packNoteLine = null;
			packNoteLine = new PackingNoteLine();
			packNoteLine.setDetPlantProductSettings(false);
			packNoteLine.setProduct(plpcCreator.getProduct());
			packNoteLine.setSizeDefinition(plpcCreator.getSizeDefinition());
			packNoteLine.setFinishingMethod(plpcCreator.getFinishingMethod());
			packNoteLine.setLocation(null);
			packNoteLine.setRemarkForPackingInstructions(null);
			packNoteLine = pdPackingNoteLine.getProductPlantSettings(trans, packNoteLine, packingNote.getDistributionPoint().getID());
			
			setMaxCartQty(trans, packNoteLine, packingNote);
			
			packNoteLine.setStandardAmount(0);
			packNoteLine.setDeliveredAmount(0);

			if (hasPackers && isCalledFromDeliveryVarForm){
				packNoteLine.setPutUpType(3);
			} else {
				packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, plpcCreator, packNoteLine.getProduct().getID()));
			}
			
			// This is the same routing as above, written with the condition negated.
			final PackingNote pn = (!plpcCreator.isStraightEvenExchange() && 
					packNoteLine.getPutUpType() != 2 &&
					packNoteLine.getPutUpType() != 4 && 
					packNoteLine.getPutUpType() != 5)
				? packingNote
				: packingNoteStr;

			delVarLines = cleanDVForStoppedSDL(trans, shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
			
			final int previousRQA = getRQA(trans, packNoteLine, pn);
			ArrayList currProcessedDelVars = addLineToPackNote(pl, trans,
					pn, 
					packNoteLine, 
					delVarLines, 
					generateZeroLines, 
					getAllRentalQtyFromAllPLPDForPLPC(trans, plpcCreator), 
					firstDeliveryOfWeek, lastDeliveryOfWeek, plpcCreator, true);
			
			checkAndProcessStandReductionForPNL(pl, trans, packNoteLine, pn, previousRQA);
			
			if (currProcessedDelVars != null && currProcessedDelVars.size() > 0) {
				processedDelVars.addAll(currProcessedDelVars);
			}
			
		};
		
		
		
		logger.debug("----.addLinesToPackingNote processedDelVars="+ processedDelVars);
		return processedDelVars;
	}
	
}
