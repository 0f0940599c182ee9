package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.scan.BatchJob;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService
{
    private IPDRouteControl pdRouteControl;
    private IPDInvoiceHeader pdInvoiceHeader;
	private IPDSoilCount pdSoilCount;
	private IPDInvoiceAppendix pdInvoiceAppendix;
	private IPDStop pdStop;
	private IPDPlant pdPlant;
	private IPDStraightEvenReturn pdStraightEvenReturn;
	private IPDPackingNote pdPackingNote;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDBatchJobContent pdBatchJobContent;
	private IPDBatchJob pdBatchJob;
	private IPDWorkOrder pdWorkOrder;
	private IPDStockQuantity pdStockQuantity;
	private IPDTruck pdTruck;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDBagTag pdBagTag;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	
    public void processCompleteSoilCount(Transaction trans, SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer) throws ServerArchipelException
    {
    	Date today = new Date(System.currentTimeMillis());
    	
        try
        {
        	int countMode=0;
        	
        	if (fromClient)
			{
				countMode = AppServer.getIntSettingValue("COUNTMODE");
			}
        	
        	if (!hasInternalCalcModule(trans))
            {
             	// With count mode 1 nothing is stored; only the quantities are reloaded. Count
             	// mode is read from settings only for client calls, so server calls always use
             	// mode 0 and store.
             	if (countMode != 1) 
             	{ 
             		try 
             		{
             			pdSoilCount.store(trans, soilCount); 
             		} 
             		catch (RecordChangedException rce)
				    {
						// On a concurrent change the quantities are reloaded and the store is
						// tried once more; a second RecordChangedException is not caught here.
						reloadSoilQuantities(trans, soilCount, countMode);
	            		pdSoilCount.store(trans, soilCount);
				    }
             	}
            	else
            	{
            		reloadSoilQuantities(trans, soilCount, countMode);
            	}
            }
            else
            {
            	ArrayList allLines = soilCount.getAllSoilLines();
				
				if (allLines != null && allLines.size() > 0)
				{
					long soilCountID = -1;
					ArrayList soilLinesTemp = new ArrayList();
					SoilCount soilCountTemp = null;
					for (int j = 0; j < allLines.size(); j++)
					{
					    SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
					    // Lines are grouped by consecutive soil count ID, so lines of one count
					    // must be adjacent; a count whose lines are split reappears as a second
					    // group and is stored twice.
					    if (sclTemp.getSoilCount().getID() != soilCountID)
					    {
					        soilCountID = sclTemp.getSoilCount().getID();
					        
					        // The previous group is stored only when a new ID starts; the first
					        // line has no earlier group, so nothing is stored then.
					        if (soilCountTemp != null)
							{
								if (countMode != 1) 
				             	{ 
				             		try 
				             		{
				             			pdSoilCount.store(trans, soilCountTemp); 
				             		} 
				             		catch (RecordChangedException rce)
								    {
										reloadSoilQuantities(trans, soilCountTemp, countMode);
					            		pdSoilCount.store(trans, soilCountTemp);
								    }
				             	}
				            	else
				            	{
				            		reloadSoilQuantities(trans, soilCountTemp, countMode);
				            	}
							}
					        
							// A fresh SoilCount is loaded for each group so that store() writes
							// only the lines of that count, not every line of the incoming soil
							// count.
							soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
							pdSoilCount.loadInfo(trans, soilCountTemp);
							soilLinesTemp = new ArrayList();
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							soilLinesTemp.add(sclTemp);
						}
						else
						{
						    soilLinesTemp.add(sclTemp);
						}
					}
			
					// After the loop the last grouped soil count has not been stored yet, so it is
					// handled here; unlike the in-loop path, a RecordChangedException is not
					// retried and propagates.
					if (countMode != 1) { pdSoilCount.store(trans, soilCountTemp); } else{reloadSoilQuantities(trans, soilCountTemp, countMode);}
				}
            }
            
            SettlementAndSoilCountProcessing proc = new SettlementAndSoilCountProcessing(getSession());
            // The settlement step gets the batch-job flag only when the call also comes from a
            // client; the returned date is used below as the planned delivery date of a new batch
            // job content.
            Date date = proc.processCompleteSoilCount(trans, soilCount, (useBatchJob && fromClient) , cleanroomBatchID, customerContainer);
            
            boolean useWsp = false;
            try
            {
            	useWsp = AppServer.getInstance().hasModule("WSP");
            }
            catch (Exception e)
            {
            	ExceptionHandlerServer.handle(e);
            }

            
            if (useBatchJob && useWsp)
            {
            	// A free batch job without a workstation filter (-1) is tried first; the
            	// workstation-specific search runs only when that finds nothing and the session
            	// has no current batch job yet.
            	BatchJob bj = pdBatchJob.getFirstFreeBatchJob(trans, getSession().getCurrentPlantDepartmentID(), -1);

            	if (bj != null)
            	{
            		getSession().setCurrentBatchJob(bj);
            	}
            	
            	if (bj == null && getSession().getCurrentBatchJob() == null)
            	{
            		bj = pdBatchJob.getFirstFreeBatchJob(trans, getSession().getCurrentPlantDepartmentID(), getSession().getWorkstation().getID());
            		getSession().setCurrentBatchJob(bj);
            	}
            	
            	if (getSession().getCurrentBatchJob() == null)
            	{
            		throw new ServerArchipelException(getResourceBundle().getString("msgNoBatchFound"));
            	}

            	// A batch job taken without a workstation is bound to this session's workstation
            	// and stored.
            	if (getSession().getCurrentBatchJob().getWorkstation() == null)
            	{
            		getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
            		pdBatchJob.store(trans, getSession().getCurrentBatchJob());
            	}
            }

            if (useBatchJob && getSession().getCurrentBatchJob() != null)
            {
            	pdBatchJob.loadInfo(trans, getSession().getCurrentBatchJob());
            	
            	// Status 3 is treated as closed: no content is added and the case is only logged.
            	if (getSession().getCurrentBatchJob().getStatus() != 3)
				{
            		long id = 0;
            		try
	            	{
	            		// Any lookup failure is logged only; id then stays 0 and a new content
	            		// record is created instead of updating an existing one.
	            		id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(getSession().getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(soilCount.getDistributionPoint().getDepartment().getID()));
	            	}
            		catch(Exception e)
            		{
            			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            		}
            		
					BatchJobContent bjc = new BatchJobContent(id);
					
					
					// An existing content row for this batch job and department is only flagged as
					// bulk; its planned date and status stay unchanged.
					if (id > 0)
					{
						pdBatchJobContent.load(trans, bjc);
						bjc.setBulk(true);
						pdBatchJobContent.store(trans, bjc);
					}
					else
					{
						bjc.setBatchJob(getSession().getCurrentBatchJob());
						bjc.setDepartment(soilCount.getDistributionPoint().getDepartment());
						bjc.setBulk(true);
						
						// date from a client must be later than today
						if (date != null && fromClient && ABSUtil.compareSQLDates(date, today) <= 0) 
						{
							date = null;
						}
									
						bjc.setPlannedDeliveryDate(date != null ? date : contractService.getNextDeliveryDateWithRouteStop(trans,  ABSUtil.getDatePlusDays(today, 1), soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID()));
						bjc.setStatus(1);
						pdBatchJobContent.create(trans, bjc);
					}
				}
				else
				{
					ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchnumber() + " has status closed, please check it ! ");
				}
			}
        }
        catch (ServerArchipelException ex)
        {
            if (trans != null)
            {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        }
    }

    public void processCompleteSoilCountBagTag(Transaction trans, SoilCount soilCount, long customerID) throws ServerArchipelException
    {
        try
        {
            // soilcount
			try { pdSoilCount.store(trans, soilCount); } catch (RecordChangedException rce){reloadSoilQuantities(trans, soilCount, 0, true); pdSoilCount.store(trans, soilCount);}
            pdBagTag.updateSortedBagTag(trans, soilCount.getBagTag().getID());

            // stops (scan bagtag)
            pdStop.processScanBagTag(trans, soilCount.getBagTag().getID());

            // routecontrol			
            RouteControl rc = pdBagTag.getBagTagRouteControl(trans, soilCount.getBagTag().getID());
            if (rc != null)
            {
                // update routecontrol - soilCountStatus = 2
                pdRouteControl.updateColumn(trans, "ROUTECONTROL", "SOILCOUNTSTATUS", rc.getID(), Integer.valueOf(2));
            }

            boolean recordOnSiteInventory = false;
        	try
        	{
        		recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
        	}
        	catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
            
        	// process settlement
            new SettlementAndSoilCountProcessing(getSession()).processCompleteSoilHeaderBagTag(trans, -999, soilCount, recordOnSiteInventory, customerID);
        }
        catch (Exception ex)
        {
            if (trans != null)
            {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        }
    }


	/**
	 * The plant code from the session is used when set, otherwise it is looked up for the business
	 * unit. Any failure counts as not having the module, so callers fall back to the non-internal
	 * path.
	 */
	public boolean hasInternalCalcModule(Transaction trans) throws ServerArchipelException
	{
		boolean hasInternalCalcModule = false;
		
        try
		{
        	String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
        	
        	if (plantCode == null)
        	{
        		plantCode = pdPlant.getPlantCodeForBusinessUnit(trans, getSession().getCurrentBusinessUnit().getID());		
        	}
        	
			hasInternalCalcModule = AppServer.getInstance().hasModule(plantCode, "INTERNALCALC");
		}
        catch (Exception e)
        {
            hasInternalCalcModule = false;
            ExceptionHandlerServer.handle(e);
		}

		return hasInternalCalcModule;
	}

	public void deleteOneInvoice(Transaction trans, int actionType, long invoiceID, boolean restore) throws ServerArchipelException
	{
		// Action types 1 to 3 pick which additional invoice data is cleaned first; any other value
		// removes only the header. The restore flag only matters for type 2.
		switch(actionType)
		{
			case 1:
				pdInvoiceHeader.cleanAdditionalInfo(trans, invoiceID);
				break;
			case 2:
				pdInvoiceHeader.cleanAdditionalInfoFinal(trans, invoiceID, restore);
				break;
			case 3:
				pdInvoiceHeader.cleanAdditionalInfoOldFinal(trans, invoiceID);
				break;
			default:
				break;
		}
		
		pdInvoiceHeader.remove(trans, invoiceID);
		
	}
	
	/**
	 * Stops with status 0 or 4 are simply marked cancelled (status 1). Any other status means the
	 * stop was moved in from another stop, which must be reset or reactivated too.
	 */
	public void cancelStop(Transaction trans, long stopID, boolean reactivateStop) throws ServerArchipelException 
	{
		Stop stop = new Stop(stopID);
		pdStop.loadInfo(trans, stop);
		// check the type of DELIVERYDATEDETERMINATION being used
		int sysSettingDeliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
		boolean hasPWBBasis = AppServer.getInstance().hasModule("PWBBASIS");
		boolean ssPWBScanByRoute = AppServer.getBooleanSettingValue("PWBSCANBYROUTE");
		
		// if stop status is not 0 or 4 the stop it was moved out of has to be changed too
		if (stop.getStatus() != 0 && stop.getStatus() != 4)
		{
			stop.setMoveOutStop(pdStop.getMoveOutStop(trans, stopID));
			Stop originalStop = stop.getMoveOutStop();
			// If no move-out stop is found, nothing is changed or removed except the packing
			// status reset below.
			if (originalStop != null)
			{
			// Without reactivation the original stop is marked cancelled and all records of this
			// stop are detached before the stop is deleted.
			if(!reactivateStop)
			{	// field moveToStop of the original stop must be set to null
				originalStop.setMoveToStop(null);
				originalStop.setStatus(1);
				pdStop.store(trans, originalStop); 
				pdStraightEvenReturn.updateRecordsForCancelStop(trans, stopID);
				pdPackingNote.updatePackingNotesForCancelStop(trans, stopID);
				pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopID, -1);
				if (hasPWBBasis && ssPWBScanByRoute)
				{
					pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(trans, stopID);
				}
				
				// using the IPDUniqueItemRoute table to determine the date when the item was delivered
				if (sysSettingDeliveryDateDetermination == 1)
				{
					pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopID, false, -1, -1, null, false);
				}
				pdWorkOrder.updateWorkOrdersForCancelStop(trans, stopID);
				// delete stop
				pdStop.remove(trans, stopID);
				}
			else
			{
				// reactivate original stop
				Stop movedOutOriginal = pdStop.getMoveOutStop(trans, originalStop.getID());
				// If the original stop was itself moved out of another stop, it goes back to
				// status 3 and keeps that link; otherwise it returns to status 0.
				if (movedOutOriginal != null)
				{
					originalStop.setStatus(3);
					originalStop.setMoveOutStop(movedOutOriginal);
				}
				else
				{
					originalStop.setStatus(0);
				}
				originalStop.setMoveToStop(null);
				pdStop.store(trans, originalStop);
				// The route control is loaded here because its route, driving date and ID are
				// needed by the updates that follow.
				pdRouteControl.loadInfo(trans, originalStop.getRouteControl());
				pdStraightEvenReturn.updateRecordsForMoveStop(trans, stopID, originalStop.getID());
				pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopID, originalStop.getRouteControl().getID());
				if (sysSettingDeliveryDateDetermination == 1)
				{	
					pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopID, true, originalStop.getRouteControl().getRoute().getID(), originalStop.getID(), originalStop.getRouteControl().getDrivingDate(), true);
					pdUniqueItemRoute.updateUniqueItemsForMoveStop(trans, stopID, -1, originalStop.getRouteControl().getRoute().getID(), originalStop.getID(), originalStop.getRouteControl().getDrivingDate());
				}

				pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(trans, stopID, originalStop.getRouteControl().getDrivingDate());
				pdPackingNote.updatePackingNotesForMoveStop(trans, stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate()); 
				if (hasPWBBasis && ssPWBScanByRoute)
				{
					pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(trans, stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteControl().getDrivingDate());					
				}
				
				boolean hasWashRoom = false;
				try
				{
					hasWashRoom = AppServer.getInstance().hasModule("WASHROOM");
				} catch (Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
		
				if (hasWashRoom)
				{
					// With the washroom module, stock is moved between the two trucks' stockroom
					// locations one work order at a time, each in its own transaction.
					pdRouteControl.loadDetails(trans, originalStop.getRouteControl());
					pdRouteControl.load(trans, stop.getRouteControl());

					ArrayList pnIDs = pdPackingNote.getPackingNotesToMove(trans, originalStop.getID());
					ArrayList woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(trans, stop.getRouteControl().getID(), stop.getID(), originalStop.getRouteControl(), originalStop.getID());

					pdTruck.loadInfo(trans, stop.getRouteControl().getTruck());
					pdTruck.loadInfo(trans, originalStop.getRouteControl().getTruck());

					if (woIDs.size() > 0 || pnIDs.size() > 0)
					{
						Iterator itWo = woIDs.iterator();
						while (itWo.hasNext()) 
						{
							ArrayList woData = (ArrayList) itWo.next();
							long woID = ((Long)woData.get(0)).longValue();
							int origin = ((Integer)woData.get(1)).intValue();
							processWorkOrderToMove(woID,
									 origin,
									 stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 false, originalStop.getRouteControl().getDrivingDate());
						}

						Iterator itPn = pnIDs.iterator();
						while (itPn.hasNext()) {
							long woID = ((Long)itPn.next()).longValue();
							// Packing note work orders use origin 90 and the packing note flag.
							processWorkOrderToMove(woID,
									 90,
									 stop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 originalStop.getRouteControl().getTruck().getStockRoomLocation().getID(),
									 true, originalStop.getRouteControl().getDrivingDate());
						}
					}
				}
				else
				{
					pdWorkOrder.updateWorkOrdersForMoveStop(trans, stopID, originalStop.getID(), originalStop.getRouteControl(), originalStop.getStopNumber(), originalStop.getRouteStop() == null ? -1 : originalStop.getRouteStop().getID());
				}
				
				// The driving date is read fresh from the database; the driver may return a
				// Timestamp, which is converted to a Date.
				Object drivingDateObject = pdRouteControl.selectOneColumnGeneric(trans, "select drivingDate from routeControl where routeControl_id = " + stop.getRouteControl().getID()); 
				stop.getRouteControl().setDrivingDate(drivingDateObject instanceof Timestamp ? ABSUtil.fromTimestampToDate((Timestamp)drivingDateObject) : (Date)drivingDateObject);
				
				// Delivery variations that are not yet processed are moved only when the two
				// driving dates differ.
				if (ABSUtil.compareSQLDates(originalStop.getRouteControl().getDrivingDate(),stop.getRouteControl().getDrivingDate()) != 0)
				{
					pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(trans, stop.getID(), originalStop.getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate());	
				}
				pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, originalStop.getRouteControl(), true);
				// delete stop
				pdStop.remove(trans, stopID);
			  }
			  // The packing status is reset so that it is recalculated for the route control of
			  // the cancelled stop.
			  stop.getRouteControl().setPackingstatus(0);
			  pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, stop.getRouteControl(), false);
			}
		}
		else
		{
			// update stop status to cancelled
			stop.setStatus(1);
			pdStop.store(trans, stop);
			pdStraightEvenReturn.updateRecordsForCancelStop(trans, stopID);
			pdPackingNote.updatePackingNotesForCancelStop(trans, stopID);
			pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(trans, stopID, -1);
			if (hasPWBBasis && ssPWBScanByRoute)
			{
				pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(trans, stopID);
			}
			// using the IPDUniqueItemRoute table to determine the date when the item was delivered
			if (sysSettingDeliveryDateDetermination == 1)
			{
				pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(trans, stopID, false, -1, -1, null, false);	
			}
			pdWorkOrder.updateWorkOrdersForCancelStop(trans, stopID);
			
		    stop.getRouteControl().setPackingstatus(0);
			pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans, stop.getRouteControl(), false);
		}
		// Bag tags on the cancelled stop are moved to the customer's next available stop from the
		// same driving date, or unplanned when none exists.
		if (AppServer.getInstance().hasModule("BAGTAGS"))
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("STOP", 1, Long.valueOf(stop.getID()), 9);
			ArrayList bagTags = pdBagTag.getCollection(trans, sc);
			Iterator it = bagTags.iterator();
			while(it.hasNext())
	        {
	            BagTag bt = (BagTag) it.next();
				pdDistributionPoint.loadRelatedInfo(trans, bt.getDistributionPoint());
				pdRouteControl.loadInfo(trans, stop.getRouteControl());
				Stop nextStop = pdStop.getNextAvailableStopForCustomerForDate(trans, stop.getCustomer().getID(), stop.getRouteControl().getDrivingDate(), bt.getDistributionPoint().getDeliveryPoint().getID());
				// An ID of 0 means no next stop was found; the code expects a non-null stop here.
				if (nextStop.getID() == 0)
				{
	                // remove route and stop from found bagtags
	                bt.setRoute(null);
	                bt.setStop(null);
	                bt.setPlannedDeliveryDate(null);
	                pdBagTag.store(trans, bt);			
				}
				else
				{
	                // set route and stop from found bagtags
	                bt.setRoute(nextStop.getRouteControl().getRoute());
	                bt.setStop(nextStop);
	                bt.setPlannedDeliveryDate(nextStop.getRouteControl().getDrivingDate());
	                pdBagTag.store(trans, bt);
				}
	        }
		}
	}	

	/**
	 * This runs in its own transaction, separate from the caller's, so stock moves already
	 * committed stay even if the caller later rolls back. Errors are passed to the handler and the
	 * transaction is always released.
	 */
	public void processWorkOrderToMove(long woID, int origin, long sourceStockroomLocID, long targetStockromLocID, boolean packingNote, Date destDate)  throws ServerArchipelException	   
	{
		Transaction trans = null;
		try
		{
			//	create/open transaction
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStockQuantity.processWorkOrderToMove(trans, woID, origin, sourceStockroomLocID, targetStockromLocID, packingNote, destDate);
			trans.commit();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);		
		}
		finally
		{
			if (trans != null)
			{
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}
	
	
	public boolean checkAppendixToBeReturnedGarments(Transaction trans, long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException
	{
		return pdInvoiceAppendix.checkAppendixToBeReturnedGarments(trans, customerNumber, languageCode, invHeaderId);
	}
}
