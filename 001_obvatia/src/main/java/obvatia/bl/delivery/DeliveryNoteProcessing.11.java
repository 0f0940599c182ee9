package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DeliveryNoteProcessing extends MethodObject
{
	private Session session;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDCustomer pdCustomer;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDTransportArticle pdTransportArticle;
	private ScanProcedures scanProcedures;
	private IPDStop pdStop;
	private IPDWorkOrder pdWorkOrder;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDPlantProcess pdPlantProcess;
	private ABSResourceBundle res;
	private boolean bDelayInCirc;

	public boolean areDeliveryScansAvailable(Transaction trans, long packingNoteID,
			long businessUnitID, long customerID, long distributionPointID,
			long deliveryPointID, long routeControlID, long stopID,
			long plantDepartmentID, Date deliveryDate, long invoiceBU_ID) throws ServerArchipelException
	{
		int weekno = ABSUtil.getWeekNumber(deliveryDate);
		// When the stop has status 3 and a move-out stop exists, scans are looked up under the
		// move-out stop's route control instead of the given one.
		long originalRouteControlID = routeControlID;
		if (stopID > 0)
		{
			//find the move-out stop of the stop if it exists and take its route control
			Stop stop = new Stop(stopID);
			pdStop.loadInfo(trans, stop);
			if (stop.getStatus() == 3)
			{
				Stop stop2 = pdStop.getMoveOutStop(trans, stopID);
				if (stop2 != null)
					originalRouteControlID = stop2.getRouteControl().getID();
			}
		}
		
		ArrayList linesForDeliveryScans = pdPackingNoteLine.getLinesFromDeliveryScans(trans, businessUnitID, distributionPointID, deliveryPointID, originalRouteControlID, packingNoteID, plantDepartmentID, customerID, weekno, deliveryDate, true, -1, invoiceBU_ID, false);
		if (linesForDeliveryScans != null && linesForDeliveryScans.size() > 0)
			return true;
		else
			return false;
	}
	
	private boolean isProcessActivatedForCurrPlant(Transaction trans)throws ServerArchipelException
	{
		return pdPlantProcess.isProcessActivatedForCurrPlant(trans);
	}
	
	public ArrayList generateDeliveryNotesFromWorkOrder(
			ProxyCallbackProgressListener proxyPL, Transaction trans,
			long employeeID, Date deliveryDate, long plantDepartmentID,
			WorkOrder workOrder) throws Exception
	{
		bDelayInCirc = false;
		Date currentDate = new Date(System.currentTimeMillis());
		boolean isProcessActivated = isProcessActivatedForCurrPlant(trans);
		int allowDeliveryBeforeCutOff = 0;
		ArrayList notes = new ArrayList();
		TransportArticle ta = null;
		try	{ta = (TransportArticle) pdTransportArticle.getDefaultTransportArticle(trans);}
		catch(Exception e){ExceptionHandlerServer.handle(e, res.getString("msgTransportArticle"), session);}
		// Without a default transport article no note can be created, so the method stops before
		// taking the sequence lock.
		if(ta==null)
			throw new Exception(res.getString("msgTransportArticle"));
		try	{allowDeliveryBeforeCutOff = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDELIVERYBEFORECUTOFF");}
		catch(Exception e){ExceptionHandlerServer.handleWithLogOnly(e, "");}
		PlantDepartment plantDepartment = new PlantDepartment(plantDepartmentID);

		// A department ID of -1 means the last plant department is used instead.
		if(plantDepartmentID == -1)
			plantDepartment = getLastPlantDepartment(proxyPL, trans);

		try
		{
			// The sequence lock is taken before any note is built and released in the finally
			// block, so it is freed whether the work order succeeds, fails or is rolled back.
			PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
			pdWorkOrder.loadDetails(trans, workOrder);
			if(proxyPL!=null)
				proxyPL.setNoOfUnitsBar(3 + workOrder.getAllWorkOrderLines().size());
			// Assumes the work order has at least one line; an empty list throws here, which is
			// caught below and rolls back the transaction.
			long firstProductID = ((WorkOrderLine)workOrder.getAllWorkOrderLines().get(0)).getProduct().getID();
			long statusPN_ProgressID = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
			//Sort the work order lines
			Collections.sort(workOrder.getAllWorkOrderLines(), new MyWorkOrderLineComparator());
			Iterator it = workOrder.getAllWorkOrderLines().iterator();
			ArrayList deliveryScans = pdDeliveryScan.getDeliveryScansForWorkOrder(trans, session.getCurrentBusinessUnit().getID(), workOrder.getID(), false);
			
			DeliveryPoint delPoint = workOrder.getWearerEmployment() != null && workOrder.getWearerEmployment().getDistributionPoint() != null ? workOrder.getWearerEmployment().getDistributionPoint().getDeliveryPoint(): null;			
			if (workOrder.getWearerEmployment().getLocker() != null)
				delPoint = workOrder.getWearerEmployment().getLocker().getDeliveryPoint();
			else if (workOrder.getWearerEmployment().getGarmentDispenser() != null)
				delPoint = workOrder.getWearerEmployment().getGarmentDispenser().getDeliveryPoint();			
			else if (workOrder.getWearerEmployment().getDeliveryPoint() != null)
				delPoint = workOrder.getWearerEmployment().getDeliveryPoint();	             
			PackingNote pn = createPackingNote(proxyPL, trans, employeeID, deliveryDate, 
					workOrder.getWearerEmployment().getDistributionPoint().getRemarkOnDeliveryNote(deliveryDate),
					workOrder.getWearerEmployment().getDistributionPoint().getRemarkOnPackingNote(deliveryDate),
					workOrder.getWearerEmployment().getDistributionPoint().getID(), workOrder.getWearerEmployment().getDistributionPoint().getDistributionPointNumber(),
					workOrder.getDepartment().getNumber(), workOrder.getWearerEmployment().getWearer().getCustomer().getNumber(),
					delPoint.getID(), plantDepartment, ta,	workOrder.getWearerEmployment().getWearer().getCustomer().getID(), 
					new Status(statusPN_ProgressID), new Date(System.currentTimeMillis()), firstProductID, true, -1);
			// Notes and lines created from a work order are all marked with origin 4.
			pn.setOrigin(4);
			
			long productID = -1, sizeDefinitionID = -1, finishingMethodID = -1;
			int packSeq = 0;
			boolean isCodeUniquely = false;
			int qtyFilled = 0;
			WorkOrderLine workOrderLine = null;
			while(it.hasNext())
			{
				workOrderLine = (WorkOrderLine)it.next();
				if(proxyPL!=null)
					proxyPL.incrementBar();
				// A line is written only when the product, size or finishing method changes from
				// the previous work order line, so consecutive lines with the same combination
				// collapse into one packing note line. The -1 checks skip the very first
				// iteration, when nothing is pending yet.
				if((productID != workOrderLine.getProduct().getID() || sizeDefinitionID != workOrderLine.getSizeDefinition().getID() || finishingMethodID != workOrderLine.getFinishingMethod().getID()) && productID != -1 && sizeDefinitionID != -1 && finishingMethodID != -1)
				{
					int counterWash = 0, counterWashCog = 0, counterCog = 0, deliveredAmount = 0, counterNoDelivery = 0;
					if(isCodeUniquely)
					{
						// If there are no delivery scans at all, counters is null and all amounts
						// stay zero for a uniquely coded line.
						ArrayList counters = getCounterQtys(deliveryScans, productID, sizeDefinitionID, finishingMethodID);
						if(counters != null)
						{
							counterWash = ((Integer)counters.get(0)).intValue();
							counterWashCog = ((Integer)counters.get(1)).intValue();
							counterCog = ((Integer)counters.get(2)).intValue();
							deliveredAmount = ((Integer)counters.get(3)).intValue();
							counterNoDelivery = ((Integer)counters.get(4)).intValue();
						}
					}
					else
						deliveredAmount = qtyFilled;
					
					PackingNoteLine pnl = createPackingNoteLine(trans, pn, productID, packSeq, finishingMethodID, sizeDefinitionID, deliveredAmount, counterWash, counterWashCog, counterCog, counterNoDelivery, null, null, null, true);
					pnl.setOrigin(4);
					pn.addPackingNoteLine(pnl);
				}
				// These values describe the line just read and are flushed only when the next
				// combination differs or after the loop ends, so the last group is always written
				// separately below.
				productID = workOrderLine.getProduct().getID();
				sizeDefinitionID = workOrderLine.getSizeDefinition().getID();
				finishingMethodID = workOrderLine.getFinishingMethod().getID();
				packSeq = workOrderLine.getProduct().getPackingSequence();
				isCodeUniquely = workOrderLine.isCodeUniquely();
				qtyFilled = workOrderLine.getQuantityFilled();
			}				
			
			int counterWash = 0, counterWashCog = 0, counterCog = 0, counterNoDelivery = 0, deliveredAmount = 0;
			
			// workOrderLine is the last line read by the loop; it is null only when there were no
			// lines, which the get(0) call above already rules out.
			if(workOrderLine.isCodeUniquely())
			{
				ArrayList counters = getCounterQtys(deliveryScans, workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getFinishingMethod().getID());
				if(counters != null)
				{
					counterWash = ((Integer)counters.get(0)).intValue();
					counterWashCog = ((Integer)counters.get(1)).intValue();
					counterCog = ((Integer)counters.get(2)).intValue();
					deliveredAmount = ((Integer)counters.get(3)).intValue();
					counterNoDelivery = ((Integer)counters.get(4)).intValue();
				}
			}
			else
				deliveredAmount = workOrderLine.getQuantityFilled();
			
			//Add last order line
			PackingNoteLine pnl = createPackingNoteLine(trans, pn, productID, packSeq, finishingMethodID, sizeDefinitionID, deliveredAmount, counterWash, counterWashCog, counterCog, counterNoDelivery, null, null, null, true);
			pnl.setOrigin(4);
			pn.addPackingNoteLine(pnl);

			long pnID = pdPackingNote.create(trans, pn);
			if(proxyPL!=null)
				proxyPL.setMessage(res.getString("msgCreated_delivery_note") + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + ".");
			
			//If the delivery date lies after today and the process is activated, the units are put in circulation delayed.
			if(proxyPL!=null)
			{
				proxyPL.incrementBar();
				proxyPL.setMessage(res.getString("msgPutAssignInCirc"));
			}
			// The delay flag is set only when the delivery date is strictly after today and the
			// plant process is active; on or before today it stays false from the reset at the
			// start.
			if (ABSUtil.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0)
			{
				if (isProcessActivated)
					bDelayInCirc = true;
				else
					bDelayInCirc = false;
			}
			if(proxyPL!=null && bDelayInCirc)
			{
				proxyPL.incrementBar();
				proxyPL.setMessage(res.getString("msgRemainAssigned"));
			}

			long statusAssigned = AppServer.getInstance().getStatusID("UI", "30", session.getLocale());
			if(deliveryScans!=null && deliveryScans.size()>0)
			{
				Iterator itd = deliveryScans.iterator();
				while(itd.hasNext())
				{
					DeliveryScan ds = (DeliveryScan)itd.next();
					long uniqueItemID = ds.getUniqueItemLink().getID();
					long statusID = ds.getPreviousStay().getID();
					// Only items whose previous stay was the assigned status are put into
					// circulation; other scanned items are left as they are.
					if(statusID == statusAssigned)
						scanProcedures.putAssignedInCirculationOnDeliveryNote(trans, uniqueItemID, pn.getDeliveryDate(), false, bDelayInCirc);
				}
			}			
			if(proxyPL!=null)
				proxyPL.incrementBar();
			if(proxyPL!=null)
				proxyPL.setMessage(res.getString("msgSetDelScanToPro"));
			pdDeliveryScan.setDeliveryScansToProcess(trans, session.getCurrentBusinessUnit().getID(), pnID, workOrder.getID());
			if(proxyPL!=null)
				proxyPL.incrementBar();
			if(proxyPL!=null)
				proxyPL.setMessage(res.getString("msgProcessPN"));
			boolean allowProcessDeliveryNote = true;
			// A setting of 0, or a failed read of it, skips the cut-off check and the note is
			// always processed.
			if(allowDeliveryBeforeCutOff>0)
			{
				// get the minimal invoice cut off date for this packing note.
				// If this delivery date is not after this date, handle as specified in the settings.
				pdCustomer.loadCustomerInfoForPackingNote(trans, pn.getCustomer());
				Date oldestCutoffDate = null;
				try{	oldestCutoffDate = pdCustomerActivities.getMinCutOffDateForPackingNote(trans, pn.getAllPackingNoteLines(), pn.getCustomer().getID());}
				catch(Exception e)	{ExceptionHandlerServer.handleWithLogOnly(e, "");}
				// The check applies only when the delivery date is on or before the oldest cut-off
				// date; a missing cut-off date allows processing.
				if(oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0)
				{
					// Because && binds tighter than ||, an invoice frequency ID of 5 satisfies
					// this branch regardless of the setting value, so the later branches are
					// reached only for other frequencies.
					if(allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries() || pn.getCustomer().getInvoiceFrequency().getID() == 5L)
					{
						//1 = write to log, but allow
						if(proxyPL!=null)
							proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
					}
					else if(allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries() || pn.getCustomer().getInvoiceFrequency().getID() == 5L)
					{
						//2 = write to log, do not process pn
						if(proxyPL!=null)
							proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
						// The note stays created and committed but is not processed.
						allowProcessDeliveryNote = false;
					}
					else if(allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer())
					{
						//3 = only process direct customers
						if(proxyPL!=null)
							proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
						allowProcessDeliveryNote = false;
					}
					else if(allowDeliveryBeforeCutOff == 4 && pn.getCustomer().isInvoiceFrequencyDirectCustomer() && proxyPL!=null)
					{
						//4 = write to log for direct customers
						proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
					}
				}
			}
			if(allowProcessDeliveryNote)
				processDeliveryNote(trans, pnID, session.getCurrentBusinessUnit().getPlant(), false, true);
			
			// Commit happens only after processing, so a failure anywhere above rolls back the
			// note, its lines and the scan updates together.
			trans.commit();
			if(proxyPL!=null) proxyPL.addProcessedObject(pn);
			notes.add(pn);			
		}
		catch(Exception e)
		{
			// Errors are logged and reported to the listener but not rethrown; the caller sees an
			// empty list for a failed work order.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			trans.rollback();
			if(proxyPL!=null)
				proxyPL.setErrorMessage(	"\t  " + res.getString("msgFailWO") + " " + workOrder.getWorkOrderNumber() + "; " + e.getMessage());		}
		finally
		{
			PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
		}
		return notes;
	}

	/**
	 * Returns five counts in fixed order: index 0 scans not charged for washing, 1 scans both not
	 * charged for washing and customer owned, 2 customer-owned scans, 3 all matching scans, 4
	 * scans with a non-zero no-delivery mark. For example three matching scans, one customer owned
	 * and not charged, give [1, 1, 1, 3, 0]. Returns null rather than zeros when the list is null
	 * or empty.
	 */
	protected ArrayList getCounterQtys(ArrayList deliveryScans, long prodID, long sizeID, long finMethID)
	{
		if(deliveryScans == null || deliveryScans.size() == 0)
			return null;

		int counterWash = 0, counterWashCog = 0, counterCog = 0, deliveredAmt = 0, counterNoDeliveredAmt = 0;
		Iterator it = deliveryScans.iterator();
		while(it.hasNext())
		{
			DeliveryScan deliveryScan = (DeliveryScan)it.next();
			if(deliveryScan.getProductLink().getID() == prodID && deliveryScan.getSizeDefinitionLink().getID() == sizeID && deliveryScan.getFinishingMethod().getID() == finMethID)
			{
				if(deliveryScan.isChargeWashing() == false)
					counterWash++;
				if(deliveryScan.getUniqueItemLink().isCustomerOwned() == true)
					counterCog++;
				if(deliveryScan.isChargeWashing() == false && deliveryScan.getUniqueItemLink().isCustomerOwned() == true)
					counterWashCog++;	
				deliveredAmt++;
				if(deliveryScan.getOutScanNoDelivery() != 0)
					counterNoDeliveredAmt++;
			}
		}
		ArrayList counters = new ArrayList();
		counters.add(Integer.valueOf(counterWash));
		counters.add(Integer.valueOf(counterWashCog));
		counters.add(Integer.valueOf(counterCog));
		counters.add(Integer.valueOf(deliveredAmt));
		counters.add(Integer.valueOf(counterNoDeliveredAmt));
		return counters;
	}

	/**
	 * Returns true as soon as one scan has a zero no-delivery mark; an empty list gives false.
	 */
	private boolean atLeastOneScanNormal(ArrayList scans) throws Exception
	{
		Iterator it = scans.iterator();
		DeliveryScan ds = null;
		while(it.hasNext())
		{
			ds = (DeliveryScan) it.next();
			if(ds.getOutScanNoDelivery()==0)
				return true;
		}
		return false;
	}
	

	/**
	 * Returns true when no existing line has the same product, size and finishing method, and also
	 * when the list is null or empty.
	 */
	public boolean checkPNLFlagForAdding(ArrayList pnls, long productID, long finMethID, long sizeID) throws Exception
	{
		if(pnls == null || pnls.size() == 0)
			return true;
		
		Iterator it = pnls.iterator();
		PackingNoteLine pnl = null;
		while(it.hasNext())
		{
			pnl = (PackingNoteLine)it.next();
			if(pnl.getProduct().getID() == productID && pnl.getSizeDefinition().getID() == sizeID && pnl.getFinishingMethod().getID() == finMethID)
				return false;			
		}
		
		return true;
	}
	
	/**
	 * Returns the first line matching the combination, or null when none matches or the list is
	 * null or empty.
	 */
	public PackingNoteLine checkIfPnlExistForCombination(List<PackingNoteLine> allPackingNoteLines, long productID, long sizeID, long finMethID) throws Exception{
		if(allPackingNoteLines == null || allPackingNoteLines.isEmpty())
			return null;
		for(PackingNoteLine pnl: allPackingNoteLines){
			if(pnl.getProduct().getID() == productID && pnl.getSizeDefinition().getID() == sizeID && pnl.getFinishingMethod().getID() == finMethID)
				return pnl;
		}
		return null;
	}
	
	/**
	 * Copies the delivered and variation amounts onto every existing line with the same
	 * combination and marks it 'U' for update; no line is added when none matches.
	 */
	public void updatePNL(PackingNote pn, PackingNoteLine newPnl) throws ServerArchipelException, Exception{
		if(pn.getAllPackingNoteLines() == null || pn.getAllPackingNoteLines().isEmpty())
			return;
		for(PackingNoteLine pnl: pn.getAllPackingNoteLines()){
			if(pnl.getProduct().getID() == newPnl.getProduct().getID() && 
					pnl.getSizeDefinition().getID() == newPnl.getSizeDefinition().getID() && 
					pnl.getFinishingMethod().getID() == newPnl.getFinishingMethod().getID()){
				pnl.setDeliveredAmount(newPnl.getDeliveredAmount());
				pnl.setVariationAmount(newPnl.getVariationAmount());
				pnl.setDbFlag('U');
			}
		}
	}
}
