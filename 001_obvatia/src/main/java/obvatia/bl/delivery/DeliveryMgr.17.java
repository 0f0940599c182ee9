package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDOptimaNorm;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDPackingNote pdPackingNote;	
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDProduct pdProduct;
	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDContainer pdContainer;
	private transient IPDSortBatch pdSortBatch;
	private transient IPDSortBatchContents pdSortBatchContents;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDCleanCountDelivery pdCleanCountDelivery;
	private transient IPDOptimaHistory pdOptimaHistory;
	private transient IPDOptimaNorm pdOptimaNorm;

	/**
	 * All lines are stored in one transaction and committed together.
	 */
	public void storeAllPackingNotesLines(long packingNoteID, ArrayList lines) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());						
			pdPackingNoteLine.storeAll(trans, packingNoteID, lines);
			trans.commit();			
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}		

	public boolean hasShortagesForReport(long bulkPackingnoteID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.hasShortagesForReport(trans, bulkPackingnoteID);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	/**
	* Retrieves a list whose element at position 1 holds the last date, converted to a long.
	*/
	public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, long ldate, int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);

		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, date, typeOfMerchandise, deliveryPointID);
			// CONVERT DATE TO LONG
			al.set(1, ABSUtil.fromDateToLong((Date)al.get(1)));
			return al;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.checkOnSiteInvLimitCircInventory(trans, customerID, productID, sizeID, finishingMethodID, qty, date);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	/**
	 * The export path is chosen by the SORTBATCHINTERFACE setting. Only value 0 is handled; any
	 * other value exports nothing.
	 */
	public void exportSortBatches(ArrayList batches, SortBatch sortbatch, boolean alternatesorting) throws ServerArchipelException{								
		// get configurable setting
		int settingSortBatchInterface = AppServer.getIntSettingValue("SORTBATCHINTERFACE");
		
		switch(settingSortBatchInterface){
			case 0:	exportSortBatches_StandardInterface(batches, sortbatch, alternatesorting); break;			
		}
	}

	/**
	 * The contents are updated and the sort batch is stored before the exported batches' SORTBATCH
	 * records are removed, all in one transaction. A null or empty batch list skips the removal.
	 */
	private void exportSortBatches_StandardInterface(ArrayList batches, SortBatch sortbatch, boolean alternatesorting) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());						

			// Update the contents from the export, then store the SortBatch
			pdSortBatchContents.updateSortbatchContentsFromExport(trans, batches, sortbatch.getID(), alternatesorting);
			pdSortBatch.store(trans, sortbatch);

			// Remove the exported sort batches
			if(batches!=null && batches.size()>0){
				Iterator it = batches.iterator();
				SortBatch sb;
				while(it.hasNext()){
					sb = (SortBatch) it.next();
					pdSortBatch.removeRecords(trans, "SORTBATCH", "SORTBATCH_ID", sb.getID());
				}
			}
		}catch(Exception e){
			if(trans!=null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			if(trans!=null) trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	

	/**
	 * Returns the sort batch contents with their sort string and card number filled in. These
	 * values are only set on the returned objects; nothing is committed here.
	 */
	public ArrayList getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList result = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// The current date is used both for selecting the contents and for the product list
			// lookups, so all of them see the same day.
			Date cDate = new Date(System.currentTimeMillis());

			// Retrieve all SortBatchContents for the export
			result = pdSortBatchContents.getSortBatcheContentsForExportToLuumaki(
					trans, sortBatchID, cDate);

			if(result!=null && result.size()>0){
				SortBatchContents sbc = null;
				ArrayList flags = null;
				String sortAddress = null;

				Iterator it2 = null;
				Flag f = null;

				String hlp = "";

				Iterator it = result.iterator();
				while(it.hasNext()){
					sbc = (SortBatchContents) it.next();

					// Set sortstring: take the first SortAddress of the item's flags, otherwise
					// retrieve ProductListPerCustomer with finishingmethod and the relevant SortAddress from this
					flags = sbc.getUniqueItemNonPool().getAllUniqueItemFlags();
					sortAddress = null;
					if(flags!=null && flags.size()>0){
						it2 = flags.iterator();
						while(sortAddress==null && it2.hasNext()){
							f = (Flag) it2.next();
							sortAddress = f.getSortAddress();
							// Blank or whitespace-only addresses count as missing, so the loop
							// keeps trying the next flag.
							if(sortAddress!=null && sortAddress.trim().equalsIgnoreCase(""))
								sortAddress = null;
						}
					}
					if(sortAddress!=null && sortAddress.trim().equalsIgnoreCase(""))
						sortAddress = null;
					if(sortAddress==null){
						// -1 stands for "no finishing method" in the product list lookup; the
						// second lookup only runs when a real ID (> 0) was tried first.
						long finMethID = -1;
						if(sbc.getUniqueItemNonPool().getFinishingMethod()!=null){
							finMethID = sbc.getUniqueItemNonPool().getFinishingMethod().getID();
						}
						ProductListPerCustomer plpc =
							pdProductListPerCustomer.getProductListPerCustomer(
									trans, cDate, sbc.getCustomer().getID(),
									sbc.getUniqueItemNonPool().getProduct().getID(),
									sbc.getUniqueItemNonPool().getSizeDefinition().getID(), finMethID,-1,false);
						if(plpc!=null)
							sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(trans, plpc.getID(), sbc.getSortBatch().getPlant().getID());
						else if(finMethID>0){
							plpc = pdProductListPerCustomer.getProductListPerCustomer(
									trans, cDate, sbc.getCustomer().getID(),
									sbc.getUniqueItemNonPool().getProduct().getID(),
									sbc.getUniqueItemNonPool().getSizeDefinition().getID(), -1L,-1,false);
							if(plpc!=null)
								sortAddress = pdProductListPerCustomer.getSortAddressForPlpcIdAndPlantId(trans, plpc.getID(), sbc.getSortBatch().getPlant().getID());
						}
					}
					sbc.setSortString(sortAddress);

					// Retrieve the transport article for the export and store it as the CardNumber
					if(
							sbc.getUniqueItemNonPool().getWearerEmployment()!=null&&
							sbc.getUniqueItemNonPool().getFinishingMethod()!=null)
					{						
					
						hlp = pdStandardDelivery.getTransportArticleForLuumakiExport(
								trans,					
								sbc.getUniqueItemNonPool().getWearerEmployment().getDistributionPoint().getID(),
								sbc.getUniqueItemNonPool().getProduct().getID(), 
								sbc.getUniqueItemNonPool().getSizeDefinition().getID(),
								sbc.getUniqueItemNonPool().getFinishingMethod().getID());
					
						sbc.getUniqueItemNonPool().getWearerEmployment().setCardNumber(hlp);	
						
					}					
					
				}
			}
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return result;
	}

	/**
	 * A null or empty list returns at once without opening a transaction.
	 */
	public void resetSortBatchExportData(ArrayList batches) throws ServerArchipelException{
		
		if(batches==null||batches.size()==0) return;
		
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());						

			// Reset the export flag of the batches
			pdSortBatch.resetSortBatchExportFlag(trans, batches);
		}catch(Exception e){
			if(trans!=null) trans.rollback();
			ExceptionHandlerServer.handle(e);
		}finally{
			if(trans!=null) trans.commit();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());						
			
			boolean bOk = pdSortBatch.isSortBatchSorted(trans, routeStopID, sortBatchDefinitionID);
			
			return bOk;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIContainerStickers(CallbackObject pl, long packingNoteID, int noOfCopies) throws ServerArchipelException{
		Transaction trans = null;
		try {
		trans=TransactionManager.getInstance().getTransaction(getSession());
		(new PrintContainerStickerLavantex(getSession())).printStickers(pl, packingNoteID, noOfCopies);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);		
		}
	}	

	
	/**
	 * The long bounds are converted to dates before the export; no transaction is opened here.
	 */
	public void exportDeliveryInfoToPassePartout(CallbackObject pl, long minDate, long maxDate) throws ServerArchipelException{
		(new ExportDeliveryInfoToPassePartout(getSession())).exportDeliveryInfoToPassePartout(pl, ABSUtil.fromLongToDate(minDate), ABSUtil.fromLongToDate(maxDate)); 
	}	

	public long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException {
		Transaction trans = null;
		try{			
			trans=TransactionManager.getInstance().getTransaction(getSession());
			
			return pdWeighingCategory.getNoOfCustGDefTaxChangedForWeighingCategory(
					trans, weighingCategoryID, newTaxID);
		}catch(Exception e){
			// Errors are passed to the server exception handler, and 0 is returned if that handler
			// does not throw.
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long getInvoiceBUForSalesNote(long customerID, long productID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerActivities.getInvoiceBUForProduct(trans, customerID, productID);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIDeliveryNote(CallbackObject pl, ArrayList ids, int noOfCopies, boolean passNumbers) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans=TransactionManager.getInstance().getTransaction(getSession());
			(new PrintDeliveryNoteLavantex(getSession())).printDeliveryNotes(pl, ids, noOfCopies, passNumbers);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);		
		}
	}

	public boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID,
			long distributionPointID, long deliveryPointID, long routeControlID,
			long stopID, long plantDepartmentID, long deliveryDate, long invoiceBU_ID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return (new DeliveryNoteProcessing(getSession(), trans)).areDeliveryScansAvailable(
					trans, 
					packingNoteID, 
					businessUnitID, 
					customerID, 
					distributionPointID, 
					deliveryPointID, 
					routeControlID, 
					stopID, 
					plantDepartmentID, 
					ABSUtil.fromLongToDate(deliveryDate), 
					invoiceBU_ID
			);
		}catch(Exception e){
			// Errors go to the server exception handler; false is returned if the handler does not
			// throw.
			ExceptionHandlerServer.handle(e);
			return false;
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * The collection is read through the selection criteria alone; the transaction opened here is
	 * not passed on.
	 */
	public ArrayList getAllCleanCountDelivery(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession()); 
			return pdCleanCountDelivery.getCollection(sc);	
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException{
		Transaction trans = null;		
		Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession()); 
			return pdCleanCountDelivery.getAllDeliveryVariationsAndCleanCounts(trans, distributionPointID, deliveryDate, processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);	
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}		

	public ArrayList getAllRecordsForCleanCountTable(long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCleanCountDelivery.getAllRecordsForCleanCountTable(trans, distributionPointID, ABSUtil.fromLongToDate(deliveryDateLong), processingBusinessUnitId, internalBusinessUnitId, processingPlantDepartmentId, internalPlantDepartmentId);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Loads the product info first, so the optima history and the batch job content use complete
	 * product data. The generated ID is set on the object before the batch job content and CPL are
	 * created for it.
	 */
	public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession()); 
			CleanCountDelivery ccd = (CleanCountDelivery) obj;
			pdProduct.loadInfo(trans, ccd.getProduct());
			// Optima history is only recorded while the session has a current batch job.
			if(getSession().getCurrentBatchJob()!=null)
				(new ScanProcedures(getSession(), trans)).createOptimaHistory(
						trans, ccd.getProduct(), ccd.getQuantity(), true);
			
			ccd.setID(pdCleanCountDelivery.create(trans, ccd));
			// create the batch job content and CPL for the clean count
			deliveryService.createBatchJobContentAndCpl(trans, ccd, false);
			trans.commit();
			return ccd.getID();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Creates or updates the given clean counts for the given deliveryDate.<br />
	 * Also creates the associated batch job content and CPL for each of them.
	 */

	public SortingColor updateCleanCountDeliveries(long deliveryDate, ArrayList cleanCounts) throws ServerArchipelException{
		return updateCleanCountDeliveries(deliveryDate, cleanCounts, false);
	}
	
	/**
	 * Clean counts without an ID are created for the given delivery date. Those already stored are
	 * reloaded first; if their stored date is before the given date, a new record is created for
	 * the new date with only this delivery's amounts. Otherwise the delivered amounts are added to
	 * the stored quantities. Example: stored quantity 10, delivered 4 on the same date gives 14.
	 * The whole list commits once at the end, so an exception on any element commits none of them.
	 */
	public SortingColor updateCleanCountDeliveries(long deliveryDate, ArrayList cleanCounts, boolean manualDeliveryDate) throws ServerArchipelException{
		Transaction trans = null;
		SortingColor sc = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			CleanCountDelivery ccd;
			Iterator it = cleanCounts.iterator();
			while(it.hasNext()){
				ccd = (CleanCountDelivery) it.next();
				pdProduct.loadInfo(trans, ccd.getProduct());
				if(getSession().getCurrentBatchJob()!=null)
					deliveryService.createOptimaHistory(
							trans, ccd.getProduct(), ccd.getDelivered()+ccd.getDeliveredCOG(), true);
				if(ccd.getID()<=0){
					ccd.setQuantity(ccd.getDelivered());
					ccd.setQuantityCOG(ccd.getDeliveredCOG());
					ccd.setDeliveryDate(ABSUtil.fromLongToDate(deliveryDate));
					pdCleanCountDelivery.create(trans, ccd);
				}else{
					pdCleanCountDelivery.loadInfo(trans, ccd);
					// A negative comparison means the stored delivery date lies before the
					// requested one, so the counts start over on a new record instead of
					// accumulating.
					if(ABSUtil.compareSQLDates(ccd.getDeliveryDate(), ABSUtil.fromLongToDate(deliveryDate))<0){
						ccd.setDeliveryDate(ABSUtil.fromLongToDate(deliveryDate));
						ccd.setQuantity(ccd.getDelivered());
						ccd.setQuantityCOG(ccd.getDeliveredCOG());
						pdCleanCountDelivery.create(trans, ccd);
					}else{
						// On the same or a later stored date, the quantities accumulate: quantity
						// plus delivered, and COG quantity plus delivered COG.
						ccd.setQuantity(ccd.getQuantity()+ccd.getDelivered());
						ccd.setQuantityCOG(ccd.getQuantityCOG()+ccd.getDeliveredCOG());
						pdCleanCountDelivery.store(trans, ccd);
					}
				}
				// Only the result for the last clean count in the list is returned; with an empty
				// list the method returns null.
				sc = deliveryService.createBatchJobContentAndCpl(trans, ccd, manualDeliveryDate);
			}
			trans.commit();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return sc;
	}

	public ArrayList getAllOptimaHistoryPerDate(long plantID, long ldateSelected) throws ServerArchipelException{
		Date dateSelected = ABSUtil.fromLongToDate(ldateSelected);
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdOptimaHistory.getAllOptimaHistoryPerDate(trans, plantID, dateSelected);
		}catch(Exception ex){
			
			// Errors are passed to the handler, and null is returned if the handler does not
			// throw.
			ExceptionHandlerServer.handle(ex);
			
			return null;
		}finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdOptimaNorm.getAllOptimaNormOnDay(trans, plantID, dayID);
		}catch(Exception ex){
			
			// Errors are passed to the handler, and null is returned if the handler does not
			// throw.
			ExceptionHandlerServer.handle(ex);
			
			return null;
		}finally {
			if(trans != null) 		
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public Route getRouteByCustomerAndDeliveryDate(long customerID, long deliveryDate) throws ServerArchipelException{
		Transaction trans = null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRoute.getRouteByCustomerAndDeliveryDate(trans, customerID, ABSUtil.fromLongToDate(deliveryDate));
		}finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, long drivingDate) throws ServerArchipelException{
		Transaction trans = null;		
		Date ddrivingDate = ABSUtil.fromLongToDate(drivingDate);
		ArrayList al;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			al = pdRouteStop.getAllRouteStopsForCustomerForDay(trans, customerID, dayID, plantID, deliveryPointID, ddrivingDate);
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return al;
	}

	public ArrayList getContainersDifferenceForDeliveryNote(long customerID, ArrayList excludeContainers) throws ServerArchipelException {
		Transaction trans=null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());									

			return pdContainer.getContainersDifferenceForDeliveryNote(trans, customerID, excludeContainers);

		}finally{		

			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}		

	/**
	 * The update is committed before the list returned by the data layer is handed back.
	 */
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean newShowOnInvoiceAppendix) throws ServerArchipelException {
		Transaction trans=null;		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());								
			ArrayList al = pdPackingNote.updatePackingNoteForShowOnInvoiceAppendix(trans, packingNoteID, newShowOnInvoiceAppendix);
			trans.commit();
			return al;
		}finally{			
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
}
