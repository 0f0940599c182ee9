package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.applicationaccess.IPDOptimaNorm;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainersPerStop;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteBoxQuantity;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPackingNoteLineDetails;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCGPSortBox;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private transient IPDStatus pdStatus;
	private transient IPDConsignmentNote pdConsignmentNote;
	private transient IPDPackingNote pdPackingNote;
	private transient IPDPackingNoteLine pdPackingNoteLine;
	private transient IPDDeliveryVariations pdDeliveryVariations;
	private transient IPDDeliveryHistory pdDeliveryHistory;
	private transient IPDStandardDelivery pdStandardDelivery;
	private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
	private transient IPDDeliveryScheme pdDeliveryScheme;
	private transient IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private transient IPDWeighingTicket pdWeighingTicket;
	private transient IPDWeighingTicketLine pdWeighingTicketLine;
	private transient IPDWeighingHistory pdWeighingHistory;
	private transient IPDProduct pdProduct;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDCustomer pdCustomer;
	private transient IPDDepartment pdDepartment;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private transient IPDUnrelatedLoan pdUnrelatedLoan;
	private transient IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private transient IPDRoute pdRoute;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDStop pdStop;
	private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private transient IPDStraightEvenReturn pdStraightEvenReturn;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDReasonCode pdReasonCode;
	private transient IPDDay pdDay;
	private transient IPDContainer pdContainer;
	private transient IPDPackingNoteContainer pdPackingNoteContainer;
	private transient IPDContainerScan pdContainerScan;
	private transient IPDDeliveryScan pdDeliveryScan;
	private transient IPDSortBatchDefinition pdSortBatchDefinition;
	private transient IPDSortBatch pdSortBatch;
	private transient IPDSortBatchContents pdSortBatchContents;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDCleanCountDelivery pdCleanCountDelivery;
	private transient IPDBatchJobContent pdBatchJobContent;
	private transient IPDOptimaHistory pdOptimaHistory;
	private transient IPDOptimaNorm pdOptimaNorm;
	private transient IPDWorkOrder pdWorkOrder;
	private transient IPDContainersPerStop pdContainersPerStop;
	private transient IPDPackContents pdPackContent;
	private transient IPDPlantDepartment pdPlantDepartment;
	private transient IPDPackingNoteLineDetails pdPackingNoteLineDetails;
	private transient IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	private transient IPDUniqueItem pdUniqueItem;
	private transient IPDUniqueItemRoute pdUniqueItemRoute;
	private transient IPDCustomerWashPrice pdCustomerWashPrice;
	private transient IPDShipmentType pdShipmentType;
	private transient IPDDeliveryTerm pdDeliveryTerm;
	private transient IPDBagTag pdBagTag;
	private transient IPDUniqueBundle pdUniqueBundle;
	private transient IPDCommunicationMethod pdCommunicationMethod;
	private transient IPDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
	private transient IPDPackingNoteBox pdPackingNoteBox;
	private transient IPDCGPSortBox pdCGPSortBox;
	private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private transient IPDProductConversion pdProductConversion;
	private transient IPDOrderDeadLine pdOrderDeadLine;
	private transient IPDGarmentSalesHistory pdGarmentSalesHistory;
	private transient IPDPlantProcess pdPlantProcess;
	private transient IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private transient IPDPickedUpContainers pdPickedUpContainers;
	private transient IPDDeliveryNoteRemark pdDeliveryNoteRemark;
	private transient IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private transient IPDTransportArticle pdTransportArticle;
	
	public PersistentObject getStatus(String type, String code)
	throws ServerArchipelException {
		Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			status = deliveryService.getStatusWithinTrans(trans, type, code);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
		return status;
	}

	public PackingNote getPackingNote(long id)
	throws ServerArchipelException{
		return this.getPackingNote(id, false);
	}
	
	public PackingNote getPackingNote(long id, boolean fillInvoiceHeader)
	throws ServerArchipelException{
		return this.getPackingNote(id, fillInvoiceHeader, false);
	}
	
	public PackingNote getPackingNote(long id, boolean fillInvoiceHeader, boolean loadMaxCutoffDate)
	throws ServerArchipelException{
		return this.getPackingNote(id, fillInvoiceHeader, loadMaxCutoffDate, false);
	}
	
	public PersistentObject getPNWithCacheAndRemovePrevPNFromCache(long idToBeLoaded, 
			long idToBeRemovedFromCache, 
			boolean fillInvoiceHeader, 
			boolean loadMaxCutoffDate) 
	throws ServerArchipelException {
		// remove the previously cached packing note from the scan cache
		if (idToBeRemovedFromCache > 0) {
			scanService.getScanProcedures().removePN(idToBeRemovedFromCache);
		}
		return getPackingNote(idToBeLoaded, fillInvoiceHeader, loadMaxCutoffDate, true);
	}
	
	/**
	 * Without the invoice header flag the note is loaded outside a transaction and its lines are
	 * not loaded; with it, lines and, for invoiced notes, the invoice header shortcut are filled
	 * in as well.
	 */
	private PackingNote getPackingNote(long id, boolean fillInvoiceHeader, boolean loadMaxCutoffDate, boolean cachePNForScanning)
	throws ServerArchipelException{
		PackingNote packingNote = new PackingNote();
		packingNote.setID(id);
		Transaction trans = null;
		if(!fillInvoiceHeader) {
			this.pdPackingNote.load(packingNote);
			if(cachePNForScanning){
				scanService.getScanProcedures().addPN(packingNote);
			}
			return packingNote;
		}
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());

			this.pdPackingNote.load(trans, packingNote);
			if(loadMaxCutoffDate) {
				// The customer's maximum cut-off date is stored in its add-flag start date field.
				packingNote.getDistributionPoint().getDepartment().getCustomer().setAddFlagStartDate(this.pdCustomerActivities.getMaxCutOffDate(trans, packingNote.getCustomer().getID()));
			}	
			ArrayList pnlLines = this.pdPackingNoteLine.loadAll(trans, packingNote.getID());
			packingNote.setAllPackingNoteLines(pnlLines);
			/*
			 * For an invoiced packing note, attach the invoice header of
			 * its first line as a shortcut on the packing note.
			 */
			if(packingNote.getInvoiceStatus() == 2 && pnlLines != null && pnlLines.size() > 0) {
				PackingNoteLine pnLine = (PackingNoteLine)pnlLines.get(0);
				if(pnLine.getInvoiceHeader() != null) {
					InvoiceHeader invoiceHeader = pnLine.getInvoiceHeader();
					packingNote.setInvoiceHeaderShortCut(invoiceHeader);
				}
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
		// The note is added to the scan cache even when loading failed and the exception handler
		// returned, so a partly filled note can be cached.
		if(cachePNForScanning){
			scanService.getScanProcedures().addPN(packingNote);
		}
		return packingNote;
	}

	public PackingNote getLastPackingNote(long distributionPointID)
	throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			
			// Unlike the other readers, errors here propagate to the caller instead of going
			// through the exception handler.
			return this.pdPackingNote.getLastNote(trans, distributionPointID);
		} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/* 
	 * Returns the object itself when it was created, otherwise null.
	 */	
	public PersistentObject addPackingNote(PersistentObject obj, boolean returnPO)
	throws ServerArchipelException {
		// The returnPO flag is not read; the object is returned only when creation produced a
		// positive ID.
		if(addPackingNote(obj) > 0)
			return obj;
		return null;
	}
	
	public long addPackingNote(PersistentObject obj)
	throws ServerArchipelException {
		Transaction trans = null;
		long id = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			PackingNote pn = (PackingNote)obj;
			// Without a route no stop is determined; with a route but no route control for that
			// date the note is created without a stop.
			if(pn.getRoute() != null) {
				RouteControl rc = (RouteControl)this.pdRouteControl.getRouteControlForRouteAndDate(trans, pn.getRoute().getID(), pn.getDeliveryDate());
				if(rc != null)
					this.deliveryService.determineAndFillStop(trans, null, pn, rc, true);
			}

			// If anything before the commit throws, the returned ID stays 0, which callers read as
			// failure.
			id = this.pdPackingNote.create(trans, pn);
			trans.commit();
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return id;
	}
	
	public Stop calculateStopForCDN(long routeID, long deliveryDate,long custID, long plantID, long deliveryPointID) throws ServerArchipelException{
		Transaction trans = null;
		Stop stop = new Stop();
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ClientDeliveryNote cdn = new ClientDeliveryNote();
			Customer cust = new Customer(custID);
			cdn.setCustomer(cust);
			BusinessUnit processBU = new BusinessUnit();
			Plant plant = new Plant(plantID);
			processBU.setPlant(plant);
			cdn.setProcessBU(processBU);
			DeliveryPoint deliveryPoint = new DeliveryPoint(deliveryPointID);
			cdn.setDeliveryPoint(deliveryPoint);
			cdn.setDeliveryDate(ABSUtil.fromLongToDate(deliveryDate));
			RouteControl rc = new RouteControl();
			// Returns null when the route has no route control on that date or when any step
			// fails, rather than reporting an error.
			rc = (RouteControl)this.pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, ABSUtil.fromLongToDate(deliveryDate));
			if(rc == null){
				return null;
			}
			// The client delivery note is built only to carry customer, plant, delivery point and
			// date for stop determination and is never stored.
			stop = deliveryService.determineStop(trans, null, cdn, rc, false);
			pdStop.load(stop);
		}catch(Exception ex){
			return null;
		}finally{
			 if(trans != null)
				 TransactionManager.getInstance().releaseTransaction(trans);	
		}
		return stop;
	}
	
	public PackingNote updateStopAndRouteControl(PackingNote pn, long customerID, long ldeliveryDate)
	throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// The stop and route control are updated before the note is stored so the stored note
			// refers to them.
			this.deliveryService.updateStopAndRouteControl(trans, pn);
			this.pdPackingNote.store(trans, pn);
			Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
			// The line loader is given only the line IDs of this packing note, together with the
			// customer and delivery date.
			String LOAD_ALL = 
            						"select" +
            						" packingnoteline_id " +
            						"   from packingnoteline " +
            						" where packingnote_id = ?";
			pn.setAllPackingNoteLines(this.pdPackingNoteLine.loadAll(trans, pn.getID(), LOAD_ALL, true, customerID, deliveryDate));			
			trans.commit();
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);	
		}
		return pn;
	}
	
	public long updatePackingNote(PersistentObject obj, boolean updateRouteControl) throws ServerArchipelException {
		Transaction trans = null;
		PackingNote pn = (PackingNote)obj;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());

			Date prevDeliveryDate = this.pdPackingNote.getDeliveryDate(trans, pn.getID());
			long prevRouteID = this.pdPackingNote.getRouteID(trans, pn.getID());
			long prevDeliveryPointID = this.pdPackingNote.getDeliveryPointID(trans, pn.getID());
			
			long routeID = pn.getRoute() == null ? 0 : pn.getRoute().getID();
			
			// The stop and route control are recomputed only when the delivery date, route or
			// delivery point differ from the stored values; a missing route counts as route 0, so
			// removing the route also triggers this. The delivery point must not be null here.
			if(ABSUtil.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0 ||
					prevRouteID != routeID ||
					prevDeliveryPointID != pn.getDeliveryPoint().getID()) {
				// update the stop and route control
				this.deliveryService.updateStopAndRouteControl(trans, pn);
				// update the packing status of the previous route control
				if(prevRouteID > 0 && pn.getID() > 0) {
					RouteControl rcPrev = (RouteControl)this.pdRouteControl.getRouteControlForRouteAndDate(trans, prevRouteID, prevDeliveryDate);
					if( rcPrev != null ){
						ArrayList<Long> rcForUpd = new ArrayList<Long>();
						rcForUpd.add(rcPrev.getID());
						this.pdRouteControl.updatePackingStatusAfterPNProcessing(trans, rcForUpd, pn.getID());
					}
				}
			}
			
			
			// A note number of zero or less means the packing note has no final number yet, so one
			// is drawn from the process business unit here; the process business unit must already
			// be set, because the null check further down comes too late for this call.
			if(pn.getNoteNumber() <= 0) {
				if(AppServer.getInstance().hasModule("INTERNALCALC")) {
					// with internal calculation the stop and route control are updated again
					this.deliveryService.updateStopAndRouteControl(trans, pn);
				}	
				long noteNumber = this.pdPackingNote.getNoteNumber(trans, pn.getProcessBU().getCode());
				//If packingnote has bagtags attach the number to the bagtags
				if(this.hasBagTags()) {
					// Bag tags are keyed by the note number followed by "00", so the tag found
					// under the old number is renamed to the new number, for example old 0 becomes
					// "000" and new 51234 becomes "5123400".
					BagTag bagTag = (BagTag) getBagTag(pn.getNoteNumber() + "00");
					this.pdBagTag.loadInfo(trans, bagTag);
					bagTag.setPrimaryID(noteNumber + "00");
					this.pdBagTag.store(trans, bagTag);
				}
				//If packingnote has unique bundles attach the number
				this.pdUniqueBundle.updateDeliveryNoteNumberOnUniqueBundles(trans, pn.getNoteNumber(), noteNumber);
				pn.setNoteNumber(noteNumber);
			} else {
				if(this.hasBagTags()) {
					// When the note already has a number, bag tags only need their delivery date
					// refreshed, and only if the date actually changed.
					if (ABSUtil.compareSQLDates(prevDeliveryDate, pn.getDeliveryDate()) != 0) {
						this.pdBagTag.updateBagTagsDeliveryDate(trans, pn);
					}
				}
				
			}

			if(pn.getProcessBU() == null)
				pn.setProcessBU(getSession().getCurrentBusinessUnit());
			// For a customer packing note, update the linked notes as well.
			if(pn.getOrigin() == 14)
				this.pdPackingNote.updateLinkedNotes(trans, pn);
			
			this.pdPackingNote.store(trans, pn);
			if(AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE")) {
				// A line is copied onto the bulk packing note only when the bulk note has no line
				// yet for the same product and size, so storing the same note twice does not
				// create duplicate bulk lines.
				if(pn.getBulkPackingNoteID()> 0 && pn.getOrigin() != 14) {
					ArrayList<PackingNoteLine> lines = pn.getAllPackingNoteLines();
					for (PackingNoteLine pnl: lines) {
						// copy the line onto the bulk packing note
						PackingNoteLine pnlCopy = (PackingNoteLine)pnl.makeCopy();
						pnlCopy.setPackingNote(new PackingNote(pn.getBulkPackingNoteID()));
						long pnlID = this.pdPackingNoteLine.getPackingNoteLine(trans, pn.getBulkPackingNoteID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID());
						
						if(pnlID < 1){
							this.pdPackingNoteLine.create(trans, pnlCopy);
						}
					}
					this.pdPackingNote.updateCustomerPN(trans, pn);
				}
			}
			
			// The route control packing status is refreshed only on request and only for status
			// codes "40" and "20"; a packing note with no status or no route control is skipped.
			if( updateRouteControl
			 && pn.getRouteControl() != null
			 && (pn.getStatus() != null)
			 && ("40".equals(pn.getStatus().getCode())
				 || "20".equals(pn.getStatus().getCode()))							
			 )
			{
				this.pdRouteControl.updateRouteControlPackingStatus(trans, pn.getRouteControl());			
			}
			
			trans.commit();
		} catch(Exception e) {
			// Any failure rolls back every step above, so note number, bag tags, bundles and bulk
			// lines are never left half updated; the exception is then passed to the shared
			// handler.
			if(trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if(trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		// The returned value is the note number, which may be newly assigned above, not the
		// packing note ID.
		return pn.getNoteNumber();
	}

}
