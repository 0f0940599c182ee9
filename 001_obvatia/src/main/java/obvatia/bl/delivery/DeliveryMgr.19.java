package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDContainersPerStop;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLineDetails;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Delivery manager. Its methods open a transaction, delegate to the per-entity data objects
 * (packing notes, routes, stops, containers, sort batches, washing prices) and release the
 * transaction afterwards.
 */
@SuppressWarnings("rawtypes")
@Service
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr{

    private transient IPDPackingNote pdPackingNote;
    private transient IPDStandardDelivery pdStandardDelivery;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDDeliveryScheme pdDeliveryScheme;
    private transient IPDRoute pdRoute;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDStop pdStop;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDSortBatchDefinition pdSortBatchDefinition;
    private transient IPDCleanCountDelivery pdCleanCountDelivery;
    private transient IPDContainersPerStop pdContainersPerStop;
    private transient IPDPackingNoteLineDetails pdPackingNoteLineDetails;
    private transient IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private transient IPDCustomerWashPrice pdCustomerWashPrice;

    /**
     * Both dates arrive as long values and are converted to java.sql.Date before the transaction
     * is opened, so a conversion failure never leaves a transaction to release.
     */
    @Override
	public boolean existsAnotherFinMethodForInvWashBasedOnSoil(long custID, long prodID, long sizeID, long finMethID, long startDatel, long endDatel, long plpcID) throws ServerArchipelException{
		Transaction trans = null;
		Date startDate = ABSUtil.fromLongToDate(startDatel);
		Date endDate = ABSUtil.fromLongToDate(endDatel);
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.existsAnotherFinMethodForInvWashBasedOnSoil(trans, custID, prodID, sizeID, finMethID, startDate, endDate, plpcID);			
		}
		finally{
			// The null check skips the release when no transaction was obtained.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	

	/**
	 * Creates one ContainersPerStop row per list element inside a single transaction and commits
	 * once after the loop, so all rows are written together. Every element must be a
	 * ContainersPerStop, or the cast throws before the commit. An empty list commits without
	 * creating anything.
	 */
	public void addAllContainersPerStop(ArrayList ar) throws ServerArchipelException{
		Transaction trans = null;
		Iterator it = ar.iterator();
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			while (it.hasNext()){
				ContainersPerStop cps = (ContainersPerStop)it.next();
				pdContainersPerStop.create(trans, cps);			
			}
			// Reached only when every create call returned normally; if one throws, this commit is
			// skipped and the transaction is released in the finally block.
			trans.commit();
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}		
	}
	
	public ArrayList getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdRoute.getAllScansByRoute(trans, sc);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	public DeliverySignature getMostRecentDelivSignature(long deliveryPointID, long customerID)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStop.getMostRecentDelivSignature(trans, deliveryPointID, customerID);
		}
		finally{
			// The release here is not guarded by a null check, unlike most methods in this class.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
	}
	
	/**
	 * Delegates with active set to false.
	 */
	@Override
	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID) throws ServerArchipelException{
		return getRouteStopForCustRouteDelPoint(customerID, routeID, delpID,false);
	}
	
	@Override
	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteStop.getRouteStopForCustRouteDelPoint(trans, customerID, routeID, delpID,active);			
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	/**
	 * Delegates with active set to false.
	 */
	@Override
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID) throws ServerArchipelException{
		return getStopNumberAndRouteForDelDateCustDelPoint(deliveryDate,  customerID,  delpID, false);
	}
	
	
	@Override
	public ArrayList getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The long delivery date is converted to java.sql.Date before the query.
			return pdStop.getStopNumberAndRouteForDelDateCustDelPoint(trans, ABSUtil.fromLongToDate(deliveryDate), customerID, delpID,active);			
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	
	@Override
	public void exportPDS(CallbackObject pl, ArrayList routeControlList)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The exporter gets both the session and the open transaction, so its work is part of
			// the single commit that follows.
			new ExportPDSProcedure(getSession(), trans).export(pl,routeControlList);
			trans.commit();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	@Override
	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return  pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(trans, distributionPointID);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	@Override
	public ArrayList getPackingNotesForPrintingPackers(ArrayList packingNotes) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return  pdPackingNote.getPackingNotesForPrintingPackers(trans, packingNotes);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}		
	}
	
	@Override
	public ArrayList getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long cust_id, long route_id) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return  pdRouteControl.getAllRouteControlsForSpecialOrders(trans,sc, cust_id, route_id);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}		
	}
		
	@Override
	public long getNextDelDateForPrintingStickers(long drivingDay) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return  pdRoute.getNextDelDateForPrintingStickers(trans, drivingDay);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}			
	}
	
	@Override
	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate) throws ServerArchipelException{
		Transaction trans = null;
		Date date = ABSUtil.fromLongToDate(deliveryDate);
		
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return  pdRouteControl.getRouteFromVStockRoomPerRoute(trans,routeID, date);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    @Override
	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getDeliveryNotesPerRouteControl(trans, routeControlID, sortAsc);
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// Reached only after an exception was handed to the handler, so callers may receive null
		// here.
		return null;
	}

    @Override
	public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The flag is stored as a single CHAR, "Y" for true and "N" for false, in the
			// DELIVERYNOTESPRINTED column of the ROUTECONTROL row with this id; the commit follows
			// so the update persists before the transaction is released.
			pdRouteControl.updateColumn(trans, "ROUTECONTROL", "DELIVERYNOTESPRINTED", routeControlID, delNotesPrinted ? "Y" : "N", Types.CHAR);
			trans.commit();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int getStandardDeliveryProductAmountSum(long customer_id, long department_id, long route_id, long product_id, long date) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDelivery.getStandardDelProductAmountSum(trans, customer_id, department_id, route_id, product_id, ABSUtil.fromLongToDate( date));
		}finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int getAllCleanCountSumForMakeDeliveryNote(long date, long department_id) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(trans, ABSUtil.fromLongToDate(date) , department_id);
		}finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distribution_id) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(trans, ABSUtil.fromLongToDate(date), distribution_id);
		}finally{
			if(trans!=null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    @Override
    public ArrayList getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The third argument false is passed through unchanged to the packing note collection
            // query.
            return pdPackingNote.dynamicGetCollection(trans, sc, false);

        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }	

    @Override
    public void endStandardDeliveries(RouteStop rs) throws ServerArchipelException{
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		pdRouteStop.endStandardDeliveries(trans, rs);
    		trans.commit();
    	}catch(Exception e){
    		ExceptionHandlerServer.handle(e);
    		trans.rollback();
    	}finally{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    @Override
    public ArrayList getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException{
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdRouteControl.getImportedRouteControls(trans, sc);    		
    	}finally{
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }
    
    @Override
    public RouteControl loadRouteControlMinInfo(long routecontrol_id) throws ServerArchipelException {
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdRouteControl.loadRouteControlMinInfo(trans, routecontrol_id);
    	}finally{
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }    

    @Override
    public RouteControl getImportedRouteControlInfo(long routecontrol_id) throws ServerArchipelException{
    	Transaction trans = null;
    	try{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		return pdRouteControl.getImportedRouteControlInfo(trans, routecontrol_id);    		
    	}finally{
    		if(trans!=null)
    			TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    /**
     * The cancellation runs in a transaction that this method releases without committing.
     */
    @Override
    public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException {
    	Transaction trans = null;
    	try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteAssistantTransaction.cancelRouteAssistantTransactions(trans, ratIDs);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}    	
    }    

    /**
     * The update runs in a transaction that this method releases without committing.
     */
    @Override
    public void updateRouteAssistantTransaction(long routeAssistantTrans_id, PersistentObject obj) throws ServerArchipelException{
    	Transaction trans = null;
    	try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteAssistantTransaction.updateRouteAssistantTransaction(trans, routeAssistantTrans_id, obj);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}    		    	
    }

    @Override
    public void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException{
    	Transaction trans = null;
    	try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(trans, routeAssistantTrans_id, newRatStatus);
			// The status change is committed before the transaction is released.
			trans.commit();
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}    		    	
    }    

    /**
     * Read-only lookup of the quantity for one packing note line.
     */
    public int getQuantity(long packingNoteLineID) throws ServerArchipelException{
    	Transaction trans = null;
    	try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteLineDetails.getQuantity(trans, packingNoteLineID);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
    }
    
	@Override
	public ArrayList getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			return pdDeliveryScheme.getDeliverySchemesThroughPLPDP(trans, distribPointID, prodID, sizeID, fmID);
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	@Override
	public boolean existsSortBatchDefinitions() throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());			
			// Read-only check; the transaction is released without a commit.
			boolean bOk = pdSortBatchDefinition.existsSortBatchDefinitions(trans);			
			return bOk;
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);			
		}
	}
	
	@Override
	public int getDelayedEvenExchangeFromPLCP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(trans, customerID, productID, sizeDefinitionID, finishingMethodID);			
		}
		finally{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}

	/**
	 * Read-only check; the result comes straight from the washing price data object.
	 */
	@Override
	public boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerWashPrice.isWashPriceType(trans, plpcID, priceType, productID, sizeID, finishingMethodID);			
		}
		finally{			
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	@Override
	public String exportDeliveryNotesToCSV(long noteID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The single note id is wrapped in a list because the exporter takes a list of ids;
			// the fourth constructor argument and the null callback select a run whose result is
			// read back as a string below.
			ArrayList list = new ArrayList();
			list.add(noteID);
			ExportDeliveryNoteToCSV exporter = new ExportDeliveryNoteToCSV(getSession(), list ,null,true);
			exporter.startExport(trans);
			// The CSV text is read from the exporter after startExport has finished, within the
			// same transaction.
			return exporter.getStrExportResult();
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}	
	
	@Override
	public void exportDeliveryNotesToCSV(CallbackObject co, ArrayList notes) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This variant reports through the callback object instead of returning the CSV text.
			ExportDeliveryNoteToCSV exporter = new ExportDeliveryNoteToCSV(getSession(), notes ,co);
			exporter.startExport(trans);
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	@Override
	public void exportLCTTransactions(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ExportLCTTransactions exporter = new ExportLCTTransactions(getSession());
			// The exporter works on this single packing note only, and it must be set before
			// export is called.
			exporter.setPackingNoteIDToExport(packingNoteID);
			exporter.export(trans);
			trans.commit();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
			trans.rollback();
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
		
	}
	
	@Override
	public boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID)throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.existsActiveSDLForDepartmentDistributionPoint(trans, departmentID, distributionPointID);
		}
		finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
}
