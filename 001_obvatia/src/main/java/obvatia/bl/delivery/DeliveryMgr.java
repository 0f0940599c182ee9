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
import obvatia.bl.HelperService;
import obvatia.callback.CallbackObject;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.Iterator;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import java.sql.Timestamp;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.ProductSize;
import obvatia.dto.product.DTOProductConversion;
import obvatia.bl.AmountPerDay;
import obvatia.bl.scan.BatchJobContent;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.HashMap;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import java.sql.Time;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.scan.ScanProcedures;
import obvatia.exceptions.WarningException;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.util.ABSResourceBundle;
import java.sql.SQLException;
import java.util.Map;
import obvatia.bl.IPOChild;
import obvatia.bl.customer.Day;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.IntegrityConstraintException;
import java.util.Locale;
import obvatia.bl.POUpdateInfo;
import obvatia.dal.PersistenceDelegate;
import java.util.Comparator;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownload;
import obvatia.bl.webservice.LinenAssist.LinenAssistantDownloadReturnParam;
import obvatia.bl.webservice.LinenAssist.Upload;
import obvatia.bl.webservice.LinenAssist.UploadInfoParam;
import obvatia.bl.webservice.process.WebServiceProcess;
import java.util.Collections;
import java.util.List;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.SortingColor;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.webservice.LinenAssist.ContainerStruct;
import obvatia.bl.webservice.LinenAssist.InputProcessContainer;
import obvatia.bl.webservice.LinenAssist.PlantStruct;
import java.util.Hashtable;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.garment.VStockRoomPerRoute;
import java.sql.Types;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.scan.CGPSortBox;
import obvatia.dto.DTONumber;
import java.io.IOException;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dto.DTONumber2;
import obvatia.util.SendReportsFromServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.plant.Employee;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;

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
	
	public Status getStatus(String type, String code)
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


    /**
     * Cancels every packing note that matches the given criteria, in one transaction. selectionOn
     * picks the extra filter: 2 adds route numbers, 3 adds customer and distribution point
     * numbers, and 1 and 4 filter on date and the common criteria only. Notes with an invoiced
     * line, or that fail the depot and department check, are skipped. A failure on one note is
     * logged and the run moves on. Route controls are updated after all notes, then the work is
     * committed.
     */
    @Override
    public void cancelPackingNotes(
            CallbackObject progress,
            int selectionOn,
            long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
            String maxDepotCode,
            long minRouteNo, long maxRouteNo, long minCustomerNo,
            long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointNo, long maxDistributionPointNo,
            long minNoteNo, long maxNoteNo,
            String minPackDepCode, String maxPackDepCode,
            boolean bStandardPN, boolean bCleanReturnNotes,
            boolean bDeliveryNotesInPrg,
            boolean restoreDV,
            long businessunitID) throws ServerArchipelException {

         // A null maxDeliveryDate means a single delivery date; otherwise the two dates bound a
         // range. Both the log text and the query branch on that null.
         Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
         Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
                progress);

        Transaction trans = null;
        ArrayList packingNotes = null;
        PackingNote pn;
        PackingNoteLine pnl;

        // Counts every note that reaches the cancel step, including ones whose cancel threw. The
        // final and cancelled messages report this number.
        int nrRecords = 0;
        try {


            DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(
                    getSession());

            proxyPL.startProcess();

            proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) +
                               " " +
                               getResourceBundle().
                               getString(" proxyPL_Message1") + " " +
                               getSession().getSysUserProfile().getName() + " " +
                               getResourceBundle().getString("started_Canceling"));
            proxyPL.setMessage(" ");

            // Collects each distinct route control touched, so each one is updated once after the
            // loop rather than once per note.
            ArrayList routeControls = new ArrayList();

            // SELECTION
            if (selectionOn == 1) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message2"));

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }
            }
            if (selectionOn == 2) {
                proxyPL.setMessage(getResourceBundle().
                                   getString("proxyPL_Message6"));

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }

                proxyPL.setMessage(getResourceBundle().
                                   getString("proxyPL_Message7") + " " +
                                   minDepotCode);
                proxyPL.setMessage(getResourceBundle().
                                   getString("proxyPL_Message8") + " " +
                                   maxDepotCode);

                // For route, customer and distribution point numbers, -1 means no bound, so that
                // bound is neither logged nor added as a condition.
                if (minRouteNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message9") + " " +
                                       String.valueOf(minRouteNo));
                }
                if (maxRouteNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message10") +
                                       " " +
                                       String.valueOf(maxRouteNo));
                }
            }
            if (selectionOn == 3) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message11"));

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }

                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message12") + " " +
                                   String.valueOf(minCustomerNo));
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message13") + " " +
                                   String.valueOf(maxCustomerNo));

                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message14") + " " +
                                   minDepartmentCode);
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message15") + " " +
                                   maxDepartmentCode);

                if (minDistributionPointNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message16") +
                                       " " +
                                       String.valueOf(minDistributionPointNo));

                }
                if (maxDistributionPointNo != -1) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message17") +
                                       " " +
                                       String.valueOf(maxDistributionPointNo));
                }

            }
            if (selectionOn == 4) {
                proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));          

                if (maxDeliveryDate == null) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString(" proxyPL_Message3") +
                                       " " +
                                       String.valueOf(deliveryDate));
                } else {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("proxyPL_Message4") +
                                       " " +
                                       String.valueOf(deliveryDate) +
                                       " " +
                                       getResourceBundle().
                                       getString("proxyPL_Message5") +
                                       " " +
                                       String.valueOf(maxDeliveryDate));
                }
            }

            // For note numbers, zero means no bound. This is a different sentinel from the -1 used
            // for route and customer numbers.
            if (minNoteNo != 0) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message19") + " " +
                                   String.valueOf(minNoteNo));
            }
            if (maxNoteNo != 0) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message20") + " " +
                                   String.valueOf(maxNoteNo));
            }

            proxyPL.setMessage(getResourceBundle().
                               getString(" proxyPL_Message21") + " " +
                               minPackDepCode);
            proxyPL.setMessage(getResourceBundle().
                               getString(" proxyPL_Message22") + " " +
                               maxPackDepCode);

            if (bStandardPN) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message23"));
            }
            if (bCleanReturnNotes) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message24"));
            }

            
            if (bDeliveryNotesInPrg) {
                 proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message25_1"));
           }

            if (!restoreDV) {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message26"));
            } else {
                proxyPL.setMessage(getResourceBundle().
                                   getString(" proxyPL_Message27"));
            }

            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // The second argument to addCondition is a comparison code: 1 is used for a single
            // exact value, and 4 and 5 for the lower and upper bounds of a range. Every condition
            // passes 9 as the last argument.
            if (maxDeliveryDate == null) {
                sc.addCondition("deliverydate", 1,
                                deliveryDate,
                                9);
            } else {
                sc.addCondition("deliverydate", 4,
                                deliveryDate,
                                9);
                sc.addCondition("deliverydate", 5,
                                maxDeliveryDate,
                                9);
            }
            if (minNoteNo != 0) {
                sc.addCondition("notenumber", 4, minNoteNo,
                                9);
            }
            if (maxNoteNo != 0) {
                sc.addCondition("notenumber", 5, maxNoteNo,
                                9);
            }

                // The three status blocks are mutually exclusive. Notes in progress only gives
                // status 20. Standard or clean return notes only gives status 10. Both kinds give
                // the range 10 to 20. If none of the flags is set, no status condition is added.
                if (bDeliveryNotesInPrg && !bStandardPN && !bCleanReturnNotes) {
                    // Delivery notes in progress only
                    sc.addCondition(
                        "statuscode",
                        1,
                        "20",
                        9
                    );
               }
                if ((bStandardPN || bCleanReturnNotes) && !bDeliveryNotesInPrg) {
                    // Standard or clean return notes only
                    sc.addCondition(
                        "statuscode",
                        1,
                        "10",
                        9
                    );
                }
                
                if(bDeliveryNotesInPrg && (bStandardPN || bCleanReturnNotes)){
                    sc.addCondition(
                        "statuscode",
                        4,
                        "10",
                        9
                    );
                    sc.addCondition(
                        "statuscode",
                        5,
                        "20",
                        9
                    );
                }
             
                
            // The clean-return filter applies only when exactly one of the two kinds is chosen.
            // With both or neither chosen, clean and standard notes are both selected.
            if (!bCleanReturnNotes && bStandardPN) {
                sc.addCondition("cleanreturn", 1, "N",
                                9);
            }
            if (bCleanReturnNotes && !bStandardPN) {
                sc.addCondition("cleanreturn", 1, "Y",
                                9);
            }

            sc.addCondition( "statustype",  1,  "PN",  9);   
        
            // The route bounds are added only for selectionOn 2, even though they are passed in
            // every mode.
            if (selectionOn == 2) {
                if (minRouteNo != -1) {
                    sc.addCondition("routenumber", 4,
                                     minRouteNo,
                                     9);
                }
                if (maxRouteNo != -1) {
                    sc.addCondition("routenumber", 5, maxRouteNo,
                                     9);
                }
            }

            // Customer and distribution point bounds apply only for selectionOn 3. The department
            // bounds shown in the log for this mode are not added here; they go to
            // checkPackingNote instead.
            if (selectionOn == 3) {
                if (minCustomerNo != -1) {
                    sc.addCondition("customernumber", 4,
                                     minCustomerNo,
                                     9);
                }
                if (maxCustomerNo != -1) {
                    sc.addCondition("customernumber", 5, maxCustomerNo,
                                     9);
                }
                if (minDistributionPointNo != -1) {
                    sc.addCondition("distributionpointnumber", 4,
                                     minDistributionPointNo,
                                     9);
                }
                if (maxDistributionPointNo != -1) {
                    sc.addCondition("distributionpointnumber", 5, maxDistributionPointNo,
                                     9);
                }

            }

            // The ID of packing-note status code 40 is looked up once and passed to every
            // cancelPackingNote call.
            long status_id = 0;

            // Load the packing notes to cancel
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try {
                packingNotes = pdPackingNote.getCollectionForCancel(
                        trans,
                        sc,true);
            }  catch (Exception e) {
                 // On a load failure the method ends the progress and returns without committing.
                 // The finally block still releases the transaction and calls endProcess again.
                 proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
                 proxyPL.endProcess(getSession());
                 ExceptionHandlerServer.handle(e);
                 return;
            }

             try {
                 status_id = HelperService.getIDByCode(
                         trans, "STATUS", "STATUS_ID", "STATUSTYPE",
                         "PN", "CODE", "40");
             } catch (Exception e){
                 proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message101"));
                 proxyPL.endProcess(getSession());
                 ExceptionHandlerServer.handle(e);
                 return;
             }

             // The status lookup runs before this empty check, so an empty selection still needs
             // status 40 to resolve.
             if(packingNotes == null || packingNotes.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
                proxyPL.endProcess(getSession());
                return;
            }

            // Builds a separator of 90 dashes: the loop adds one dash until the length reaches 90.
            StringBuilder result = new StringBuilder("-");
            while (result.length() < 90) {
                ABSUtil.concatenateStringsToStringBuilder(result, "-");
            }
            String line = result.toString();
            proxyPL.setMessage(line);
            proxyPL.setMessage(getResourceBundle().
                               getString("proxyPL_Message103"));
            proxyPL.setMessage(line);


            for (Iterator it = packingNotes.iterator(); it.hasNext(); ) {
                pn = (PackingNote) it.next();

                // Check for invoiced packingnotelines
                try {
                    ArrayList pnlArray = pdPackingNoteLine.loadAll(
                            trans, pn.getID());
                    boolean pnAlreadyInvoiced = false;

                    // One invoiced line is enough to skip the whole note, so the scan stops at the
                    // first line that has an invoice header.
                    if (pnlArray != null && pnlArray.size() > 0) {
                        for (Iterator pnlines = pnlArray.iterator();
                                       pnlines.hasNext(); ) {

                            pnl = (PackingNoteLine) pnlines.next();
                            if (pnl.getInvoiceHeader() != null) {
                                proxyPL.setMessage(
                                        ABSUtil.LeftPad(
                                                String.valueOf(pnl.
                                                getPackingNote().getNoteNumber()),
                                                19) +
                                        " " +
                                        getResourceBundle().getString("msgPackingnote_already_invoiced"));

                                pnAlreadyInvoiced = true;
                                break;
                            }
                        }
                    }
                    if (!pnAlreadyInvoiced) {

                        // Check depot/department/packdepartment criteria
                        if (!deliveryService.checkPackingNote(trans, pn,
                                selectionOn,
                                minDepotCode,
                                maxDepotCode,
                                minDepartmentCode, maxDepartmentCode,
                                minPackDepCode,
                                maxPackDepCode, businessunitID)) {
                            // Depot, department and pack department are checked per note here
                            // rather than in the query; a note that fails is skipped without a
                            // message.
                            continue;
                        }

                    } else {
                        continue;
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    // An error while checking a note is handled, and the note is skipped without
                    // being counted.
                    continue;
                }

                // Process Packingnote
                try {
                    // cancelPackingNote shares the outer transaction, so a note whose cancel
                    // throws is not rolled back on its own. Its earlier changes are committed
                    // together with the rest.
                    deliveryNoteProcessing.cancelPackingNote(
                            trans,
                            proxyPL,
                            pn,
                            status_id,
                            restoreDV
                            );
                    // The route control is recorded only after a successful cancel, so a failed
                    // note does not trigger an update to its route control.
                    if(pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) {
                        routeControls.add(pn.getRouteControl());
                    }
                } catch (Exception e) {
                    proxyPL.setMessage(getResourceBundle().
                                       getString("msgFailedToCancell") +
                                       " " + pn.getNoteNumber());
                    ExceptionHandlerServer.handleWithLogOnly(e,getResourceBundle().
                                       getString("msgFailedToCancell"));
                }

                nrRecords++;

            }
            // update routecontrol record
            for (Iterator it = routeControls.iterator(); it.hasNext(); ) {
                RouteControl rc = (RouteControl)it.next();
                pdRouteControl.updateRouteControlPackingStatus(trans,rc);
            }

            proxyPL.setMessage(line);
            proxyPL.setMessage(nrRecords + " " +
                               getResourceBundle().
                               getString("proxyPL_Message111"));

            trans.commit();


        } catch (ProcessCancelledException pce) {

            // If the user cancels, the work done so far is committed, so notes already cancelled
            // stay cancelled.
            proxyPL.setCancelledMessage(nrRecords + " " +
                                        getResourceBundle().
                                        getString("proxyPL_CancelledMessage"));

            if (trans != null) {
                trans.commit();
            }

        } catch (Exception e) {

            // Any other exception is handled without a commit. Whether the releaseTransaction call
            // in finally undoes the uncommitted work is decided by the transaction manager.
            ExceptionHandlerServer.handle(e);

        } finally {

            // Always runs, including after the early returns, so the transaction is released on
            // every path. trans may still be null if the failure came before it was obtained.
            TransactionManager.getInstance().releaseTransaction(trans);

            proxyPL.endProcess(getSession());
        }
    }

	/**
	 * Collects packing notes for reprint. Returns null when the search fails, is cancelled, or
	 * finds nothing, and an empty or partial list when a later step throws, so callers must handle
	 * both null and a short list.
	 */
	public ArrayList reprintPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
			String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode,
			String maxPackDepCode, boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		// Both dates come from long values. A null maxDeliveryDate selects a single delivery date;
		// otherwise the two dates form a range.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		ArrayList packingNotes = null;
		try {

			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + this.getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " "
					+ this.getResourceBundle().getString("started_Reprint"));

			proxyPL.setMessage(" ");
			if (selectionOn == 1) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			// selection by Geographics
			if (selectionOn == 2) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				// -1 marks an unset route bound; it is neither printed nor added as a condition.
				// Customer and distribution point bounds use -1 the same way. Note number bounds
				// instead use 0 as unset.
				if (minRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				}
				if (maxRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
				}
			}
			// selection by clients
			if (selectionOn == 3) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				// Customer and department bounds are printed unconditionally, even when they hold
				// the -1 unset value. The criteria below skip customer bounds at -1.
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				}
				if (maxDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
				}
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// note ranges
			if (minNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			}
			if (maxNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			}
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			if (maxDeliveryDate == null) {
				// A single date uses operator 1. A range uses 4 for the lower bound and 5 for the
				// upper bound, the same pairing used for every min/max condition below.
				sc.addCondition("deliverydate", 1, deliveryDate,
						9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate,
						9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if (minNoteNo != 0L) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0L) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			// Only notes with status type "PN" and status code "10" are selected at first.
			sc.addCondition("statustype", 1, "PN",
					9);
			sc.addCondition("statuscode", 1, "10",
					9);
			if (selectionOn == 2) {
				if (minRouteNo != -1L) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo),
							9);
				}
				if (maxRouteNo != -1L) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			if (selectionOn == 3) {
				if (minCustomerNo != -1L) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1L) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo), 9);
				}
				if (minDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 4,
							Long.valueOf(minDistributionPointNo), 9);
				}
				if (maxDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// Cancellation is checked before opening the transaction and after each query, so a
			// cancel never starts the next database step.
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				// A failure here reports to the progress listener, ends the process and returns
				// null. The transaction is still released by the finally block.
				packingNotes = pdPackingNote.getCollectionForCancel(trans, sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// The criteria are reused for a second query. Swapping status code "10" for "20" keeps
			// every other condition, so the second query only differs in status.
			if (alsoReprintInProgress) {
				ArrayList additPackingNotes = null;
				// The removal must match the added condition exactly (field, operator, value and
				// the trailing 9). Otherwise both status codes stay in the criteria and the second
				// query combines them.
				sc.removeCondition("statuscode", 1, "10",
						9);
				sc.addCondition("statuscode", 1, "20",
						9);
				try {
					additPackingNotes = pdPackingNote.getCollectionForCancel(trans, sc, false);
					if (additPackingNotes != null) {
						if (additPackingNotes.size() > 0) {
							// packingNotes can only be null here if the first query returned null.
							// In that case addAll throws, and the outer catch returns the
							// still-empty result list.
							packingNotes.addAll(additPackingNotes);
						}
					}
				} catch (Exception e) {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// A null or empty search result returns null, not an empty list, even though nothing
			// failed.
			if (packingNotes == null) {
				return null;
			}
			if (packingNotes.size() == 0) {
				return null;
			}
			Iterator it = packingNotes.iterator();
			while (it.hasNext()) {
				// Cancellation is checked before each note, so a cancel stops the loop within one
				// item. Notes already accepted are dropped, because the cancel path returns null.
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				PackingNote pn = (PackingNote) it.next();
				try {
					// Only notes that pass the depot, department and pack-department range checks
					// are kept. These ranges are applied here per note, not in the query criteria.
					if (deliveryService.checkPackingNote(trans, pn, selectionOn, minDepotCode, maxDepotCode, minDepartmentCode, maxDepartmentCode,
							minPackDepCode, maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					// A failure on one note is handled and the loop moves on. That note is only
					// left out of the result.
					ExceptionHandlerServer.handle(e);
				}

			}
		} catch (ProcessCancelledException pce) {
			// On cancellation only the raw progress object is ended, not proxyPL. This differs
			// from the query-failure paths above.
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
			// After an unexpected error, notes accepted so far are still returned, not null.
			return returnPackingNotes;
		} finally {
			// Runs on every exit, including the early returns inside the try. trans may still be
			// null if the failure came before it was obtained.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return returnPackingNotes;
	}

	/**
	 * Same flow as reprintPackingNotes but for status code "30". There is no in-progress second
	 * pass, and the query is further limited by business unit and origin. The return rules are the
	 * same: null on failure, cancellation or no match, and a partial list on an unexpected error.
	 */
	public ArrayList reprintDeliveryNotes(CallbackObject progress, int selectionOn, long ldeliveryDate, long lmaxDeliveryDate, String minDepotCode,
			String maxDepotCode, long minRouteNo, long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, long minNoteNo, long maxNoteNo, String minPackDepCode,
			String maxPackDepCode, boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSUtil.fromLongToDate(lmaxDeliveryDate);
		ArrayList returnPackingNotes = new ArrayList();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		ArrayList packingNotes = null;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis()) + " " + this.getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " "
					+ this.getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");
			if (selectionOn == 1) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}

			// selection by Geographics
			if (selectionOn == 2) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				if (minRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message9") + " " + minRouteNo);
				}
				if (maxRouteNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message10") + " " + maxRouteNo);
				}
			}
			// selection by clients
			if (selectionOn == 3) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message12") + " " + minCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message13") + " " + maxCustomerNo);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message16") + " " + minDistributionPointNo);
				}
				if (maxDistributionPointNo != -1L) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message17") + " " + maxDistributionPointNo);
				}
			}
			if (selectionOn == 4) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ this.getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// note ranges
			if (minNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message19") + " " + minNoteNo);
			}
			if (maxNoteNo != 0L) {
				proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message20") + " " + maxNoteNo);
			}
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(this.getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate,
						9);
			} else {
				sc.addCondition("deliverydate", 4, deliveryDate,
						9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if (minNoteNo != 0L) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0L) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			sc.addCondition("statustype", 1, "PN",
					9);
			// A single status code, "30", is selected here; it is never widened to other codes.
			sc.addCondition("statuscode", 1, "30",
					9);
			if (selectionOn == 2) {
				if (minRouteNo != -1L) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo),
							9);
				}
				if (maxRouteNo != -1L) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			// customer
			if (selectionOn == 3) {
				if (minCustomerNo != -1L) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1L) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo), 9);
				}
				if (minDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 4,
							Long.valueOf(minDistributionPointNo), 9);
				}
				if (maxDistributionPointNo != -1L) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// The business unit filters the query here, and it is also passed on to
			// checkPackingNote for each note.
			sc.addCondition("processBU", 1, Long.valueOf(businessunitID), 9);
			// Operator 2 is used with origin 3. That is the only condition using that operator in
			// this class.
			sc.addCondition("origin", 2, Long.valueOf(3L),
					9);
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				packingNotes = pdPackingNote.getCollectionForCancel(trans, sc, false);

			} catch (Exception e) {
				proxyPL.setMessage(this.getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			if (packingNotes == null) {
				return null;
			}
			if (packingNotes.size() == 0) {
				return null;
			}
			Iterator it = packingNotes.iterator();
			while (it.hasNext()) {
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				PackingNote pn = (PackingNote) it.next();
				try {
					if (deliveryService.checkPackingNote(trans, pn, selectionOn, minDepotCode, maxDepotCode, minDepartmentCode, maxDepartmentCode,
							minPackDepCode, maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}

			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
			return returnPackingNotes;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return returnPackingNotes;

	}

	/**
	 * Returns false both when nothing qualifies and when the lookup throws, because the exception
	 * is handled and the initial false is kept.
	 */
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate)
			throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdPackingNote.isAnyBulkOrBinForCleanUp(trans, origin, processed, inProgress, cancelled, deliveryDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;
	}

	

	/**
	 * Deletes packing notes matching the status flags and delivery date, together with their
	 * delivery variations, scans and related records, reporting progress through the callback. The
	 * date arrives as a long and is converted first.
	 */
	@Override
	public void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled,
			long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		Transaction trans = null;
		ArrayList packingNotes = null;
		SelectionCriteria sc = new SelectionCriteria();
		int deleted = 0;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " "
					+ getResourceBundle().getString(" proxyPL_Message1") + " "
					+ getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message31") + " " + (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " "
					+ (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " " + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message35") + " " + deliveryDate);
			proxyPL.setMessage(" ");

			trans = TransactionManager.getInstance().getTransaction(getSession());

			// A failure while selecting notes ends the run before anything is changed.
			try {
				packingNotes = pdPackingNote.getCollectionForCleanUp(trans, processed, inProgress, cancelled, deliveryDate,
						deleteBulk, deleteBin);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message100"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}
			// No matching notes is reported as a normal end, not an error.
			if (packingNotes == null || packingNotes.size() == 0) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message102"));
				proxyPL.endProcess(getSession());
				return;
			}
			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message115"));
			proxyPL.setMessage("--------------------------------------------------");
			Iterator it = packingNotes.iterator();

			ArrayList deliveryVariations = null;

			// -999 marks "no bulk group" here, both for the bulk ID on a note and for these two
			// trackers; a real ID of -999 would break the grouping.
			long processCancelledForBulkID = -999;
			long prevBulkID = -999;
			boolean commit = false;
			while (it.hasNext()) {
				PackingNote pn = (PackingNote) it.next();
				// A note commits on its own when it has no bulk parent (-999), or when it starts a
				// new bulk group; notes of one bulk group share one unit of work until the group
				// changes.
				commit = pn.getBulkPackingNoteID() == -999 || pn.getBulkPackingNoteID() != -999 && prevBulkID != -999
						&& prevBulkID != pn.getBulkPackingNoteID();
				// Closes the previous bulk group before touching the next one, so a cancel inside
				// a group never leaves an earlier group half committed.
				if (prevBulkID != -999 && commit)
					trans.commit();

				prevBulkID = pn.getBulkPackingNoteID();

				// After a cancel is raised while a bulk group is running, the rest of that group
				// is still cleaned up; the stop happens at the first note of a different group, so
				// a group is never split across the cancel.
				if (processCancelledForBulkID != -999 && pn.getBulkPackingNoteID() != processCancelledForBulkID) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message153"));
					throw new ProcessCancelledException();
				}
				// Notes with outstanding straight even return records are skipped and kept; they
				// do not count towards the deleted total.
				if (pdStraightEvenReturn.checkForOutstandingRecords(trans, pn.getID())) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message143") + " " + pn.getNoteNumber()
							+ " " + getResourceBundle().getString("proxyPL_Message144"));
					continue;
				}

				sc.resetConditions();
				sc.addCondition("causenote_id", 1, Long.valueOf(pn.getID()), 9);
				deliveryVariations = null;
				try {
					deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans, sc);
				} catch (Exception e) {
					try {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message116") + " " + pn.getNoteNumber());
					} catch (ProcessCancelledException pce) {
						// A cancel on a stand-alone note stops at once; within a bulk group it is
						// deferred by remembering the group ID, and the group is finished first.
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				if (deliveryVariations != null) {
					Iterator it1 = deliveryVariations.iterator();
					while (it1.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations) it1.next();
						// Detaches variations caused by this note so that the note can be deleted
						// without leaving a reference to it.
						dv.setCauseNote(null);
						try {
							pdDeliveryVariations.store(trans, dv, false);
						} catch (UniqueConstrainedException ex) {
							DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
									dv.getDistributionPoint().getID(), dv.getProduct().getID(), dv.getSizeDefinition()
											.getID(), dv.getFinishingMethod().getID(), dv.getPackingNote() != null ? dv
											.getPackingNote().getID() : -1, dv.isProcessed(), dv.getDeliveryDate(), dv
											.getOrigin(), dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1, dv
											.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(),
									dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID(), dv.getID(), dv
											.getReasonCode() != null ? dv.getReasonCode().getID() : -1, dv
											.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1);

							if (delVarTemp != null) {
								delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
								pdDeliveryVariations.storeInfo(trans, delVarTemp);
							} else
								throw ex;
						}
					}
				}
				sc.resetConditions();
				sc.addCondition("packingnote_id", 1, Long.valueOf(pn.getID()), 9);
				deliveryVariations = null;
				try {
					deliveryVariations = pdDeliveryVariations.getAllWithPackingNote(trans, sc);
				} catch (Exception e) {
					try {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message117") + " " + pn.getNoteNumber());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				if (deliveryVariations != null) {
					Iterator it1 = deliveryVariations.iterator();
					while (it1.hasNext()) {
						DeliveryVariations dv = (DeliveryVariations) it1.next();
						// Rent quantity is updated from the variation before the variation itself
						// is removed, since the update reads it by ID.
						deliveryService.updateRQA(trans, dv.getID());
						//prvo updateaj rentqty pa onda brisi delvar
						pdDeliveryVariations.remove(trans, dv.getID());
					}
				}
				// Straight even return records are adjusted before the note row goes, while the
				// note ID can still be resolved.
				pdStraightEvenReturn.updateRecordsForDeletedPackingNote(trans, pn.getID());

				// Linked notes first lose their bulk parent reference, so removing this note does
				// not depend on the parent's state.
				if (pn.getBulkPackingNoteID() != -999)
					try {
						pdPackingNote.setToNullBulkPackingNote(trans, pn);
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex);
					}
				try {
					pdDeliveryScan.removeAllForPackingNote(trans, pn.getID());
				} catch (Exception e) {
					try {
						proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message150") + " " + pn.getNoteNumber());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				try {
					pdPackingNote.remove(trans, pn.getID(), false);
					deleted++;
					try {
						proxyPL.setMessage("  " + pn.getNoteNumber() + "    " + pn.getDeliveryDate());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
				} catch (NoDataFoundException e) {
				} catch (Exception e) {
					try {
						proxyPL.setErrorMessage(getResourceBundle().getString("proxyPL_Message142") + " "
								+ pn.getNoteNumber() + " " + e.getMessage());
					} catch (ProcessCancelledException pce) {
						if (pn.getBulkPackingNoteID() == -999)
							throw pce;
						processCancelledForBulkID = pn.getBulkPackingNoteID();
					}
					ExceptionHandlerServer.handle(e);
				}
				if (commit)
					trans.commit();
			}
			// Commits the trailing bulk group, which the loop only commits when a new group
			// starts.
			trans.commit();
			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message36"));
		} catch (ProcessCancelledException pce) {
			// A cancel keeps the work done so far: it commits rather than rolls back, and reports
			// how many notes were deleted.
			if (trans != null)
				trans.commit();
			proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage1"));
			return;
		} catch (Exception e) {
			// Any other error rolls back everything since the last commit; groups committed
			// earlier stay deleted.
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
	}

	public ArrayList<PackingNote> getAllPackingNotesForSearchField(CallbackObject pl, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/** The delivery scans not yet processed into a delivery note, grouped as the table type shows them. */
	public ArrayList getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria conditions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryScan.getAllNotProcessedDeliveryScans(trans, tableType, conditions);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getNextNoteNumber(trans, noteNumber, plantDepartmentID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns the planned delivery date as a long, converted from the SQL date.
	 */
	@Override
	public long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date date = pdBatchJobContent.getPlannedDeliveryDate(trans, batchID, departmentID, customerID);
			return ABSUtil.fromDateToLong(date);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date date = pdUniqueItem.getPlannedDeliveryDate(trans, uniqueItemID);

			return ABSUtil.fromDateToLong(date);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * The search result is registered under a fixed name, so a new search replaces the previous
	 * container of this session's server; destroy removes it by the same name.
	 */
	public DTORemoteDataContainerInfo getDeliveryNoteSRCDataContainer(CallbackObject pl, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		ITableRowHelper tableRowHelper = new DeliveryNoteSRCTableRowHelper(
				getSession().getCurrentLanguage());
		RemoteDataContainer deliveryNoteSearchDataContainer = new RemoteDataContainer(getAllPackingNotesForSearchField(pl,
				sc, possibleStatuses, possibleOrigins), tableRowHelper, false);
		AppServer.registerRemoteDataContainer("deliveryNoteSearchDataContainer", deliveryNoteSearchDataContainer);
		return deliveryNoteSearchDataContainer.getDTORemoteDataContainerInfo("deliveryNoteSearchDataContainer");
	}

	public void destroyDeliveryNoteSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("deliveryNoteSearchDataContainer");
	}

	/**
	 * Runs without a transaction from this manager, unlike the other lookups.
	 */
	public boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException {
		return pdPackingNote.hasLines(idPackingNote);
	}

	
	/**
	 * Adds a line after checking that the packing note has not changed since it was read; a
	 * changed note is reported as locked. The line always gets put up type 1.
	 */
	public long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		long id = 0;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				pdPackingNote.checkTimestamp(trans, ((PackingNoteLine) obj).getPackingNote());
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(), 
					getResourceBundle().getString("Packingnote_is_locked"));
			}
			PackingNoteLine pnl = ((PackingNoteLine) obj);
			pnl.setPutUpType(1);
			pdProduct.loadInfo(trans, pnl.getProduct());
			deliveryService
					.createPackingNoteLinePerDeliveryScheme(trans, pnl, ((PackingNoteLine) obj).getPackingNote());
			deliveryService.createPackingNoteLinePerDeliverySchemeNoSER(trans, pnl, ((PackingNoteLine) obj)
					.getPackingNote());

			// The returned ID is that of the line on this note, not the bulk copy.
			id = pdPackingNoteLine.create(trans, pnl);
			// For a note linked to a bulk note, the bulk note gets the same line: an existing line
			// for the same product and size has its delivered quantity updated, otherwise a copy
			// is created on the bulk note.
			if (pdPackingNote.isLinkedNote(trans, pnl.getPackingNote().getID())) {
				PackingNoteLine pnlCopy = (PackingNoteLine) pnl.makeCopy();
				pnlCopy.setPackingNote(new PackingNote(pnl.getPackingNote().getBulkPackingNoteID()));
				long pnlID = pdPackingNoteLine.getPackingNoteLine(trans, pnl.getPackingNote().getBulkPackingNoteID(), pnl
						.getProduct().getID(), pnl.getSizeDefinition().getID());
				if (pnlID > 0) {
					pdPackingNoteLine.updateDeliveredQy(trans, pnl.getDeliveredCogQty() <= 0, pnl
							.getDeliveredAmount(), pnlID, true);
				} else {
					pdPackingNoteLine.create(trans, pnlCopy);
				}
			}
			// The line and its bulk copy are committed together; any failure rolls both back.
			trans.commit();
			return id;
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Stores a line only when the parent note's timestamp still matches; a mismatch is reported as
	 * a locked note.
	 */
	public void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				pdPackingNote.checkTimestamp(trans, obj.getPackingNote());
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(), 
					getResourceBundle().getString("Packingnote_is_locked"));
			}			
			pdPackingNoteLine.store(trans, obj);
			trans.commit();
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			try {
				pdPackingNote.checkTimestamp(trans, ((PackingNoteLine) obj).getPackingNote());
			} catch (RecordChangedException ex) {
				throw new RecordChangedException(ex.getPOUpdateInfo(), 
					getResourceBundle().getString("Packingnote_is_locked"));
			}
			PackingNoteLine pnl = (PackingNoteLine) obj;
			PackingNote pn = pnl.getPackingNote();
			
		
			// With the customer packing note module, a note that belongs to a different bulk note
			// needs the full line loaded before removal, so the customer line can be adjusted from
			// its values afterwards.
			if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0
				&& pn.getBulkPackingNoteID() != pn.getID()) {
				pdPackingNoteLine.loadInfo(trans, pnl);
				// Loading the line may replace its packing note reference; the caller's note is
				// put back so the later update uses it.
				pnl.setPackingNote(pn);
				}
			pdPackingNoteLine.remove(trans, obj.getID());
			if (AppServer.getInstance().hasModule("CUSTOMERPACKINGNOTE") && pn.getBulkPackingNoteID() > 0
					&& pn.getBulkPackingNoteID() != pn.getID()) {	
				pdPackingNoteLine.updateCustomerPNline(trans, pnl);
			}
			trans.commit();

			
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Errors are handled here and not rethrown; the caller then gets null instead of a list.
	 */
	public ArrayList addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID,
			int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate,
			int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU,
			boolean addRQA) throws ServerArchipelException {

		Transaction trans = null;
		ArrayList pnlList = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pnlList = this.deliveryService.addDeliveryNoteLinesForCounting(trans, packingNoteID, customerID,
					distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, ts, ABSUtil
							.fromLongToDate(deliveryDate), origin, processBusinessUnitID, internalProcBusinessUnitID,
					checkInvoiceBU, addRQA);
			trans.commit();
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return pnlList;
	}

		
	public int hasPackingNoteLineUniqueItems(long packingNoteLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteLine.hasPackingNoteLineUniqueItems(trans, packingNoteLineID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteLine.hasPackingNoteLineUniqueItemsForDeliveryNote(trans, packingNoteLineID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Returns whether other incomplete notes exist; found notes may be added to the given list.
	 */
	public boolean existOtherPNNotCompleted(long packingNoteID, ArrayList PNforConsignmentFound)  
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.existOtherPNNotCompleted(trans, packingNoteID, PNforConsignmentFound);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	/**
	 * Dates are passed as longs and converted to SQL dates before the lookup.
	 */
	public int getAllDeliveryVariationsProductSum(long date, long customer_id, long department_id, 
			long route_id, long product_id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryVariations.getAllDeliveryVariationsProductSum(trans, ABSUtil
					.fromLongToDate(date), customer_id, department_id, route_id, product_id);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Persists a delivery variation. When checkLoan is set and the customer has no product-list
	 * entry for that product, size and finishing method on the delivery date, an unrelated loan
	 * for the delivered amount is created first, within the same transaction. Both writes commit
	 * together or are rolled back together.
	 */
	@Override
	public long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customer_id, boolean checkLoan)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (checkLoan) {
				DeliveryVariations dv = obj;
				ProductListPerCustomer plpc = pdProductListPerCustomer
						.getProductListPerCustomer(trans, dv.getDeliveryDate(), customer_id, dv.getProduct().getID(),
								dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
				// No product-list entry means the goods are outside the customer's agreed list, so
				// they are recorded as a loan with nothing returned yet.
				if (plpc == null) {
					UnrelatedLoan ul = new UnrelatedLoan();
					ul.setCustomer(new Customer(customer_id));
					ul.setProduct(dv.getProduct());
					ul.setSizeDefinition(dv.getSizeDefinition());
					ul.setStartDate(dv.getDeliveryDate());
					ul.setReferenceNumber(dv.getReference());
					ul.setDeliveredQty(dv.getAmount());
					ul.setExpectedReturnDate(dv.getEndDate());
					ul.setReturnedQty(0);
					ul.setCorrectedReturnedQty(0);
					ul.setBilledForLossQty(0);
					ul.setPackingNoteLineID(null);
					this.pdUnrelatedLoan.create(trans, ul);
				}
			}
			long id = this.pdDeliveryVariations.create(trans, obj);
			trans.commit();
			return id;
		} catch (ServerArchipelException ex) {
			if (trans != null)
				trans.rollback();
			throw ex;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3) throws ServerArchipelException {
		return addZeroLines(progressBar, distributionpoint_id, ldate, reference, fixedAmount, businessunit_id,
				customer_id, from_delivery_standard, excludeTM3, 0);

	}

	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped) throws ServerArchipelException {
		return addZeroLines(progressBar, distributionpoint_id, ldate, reference, fixedAmount, businessunit_id,
				customer_id, from_delivery_standard, excludeTM3, plpcToBeSkipped, null);
	}

	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode) throws ServerArchipelException {
		return addZeroLines(progressBar, distributionpoint_id, ldate, reference, fixedAmount, businessunit_id,
				customer_id, from_delivery_standard, excludeTM3, plpcToBeSkipped, reasonCode, false);
	}

	/**
	 * Builds, but does not save, zero-amount delivery variations for a distribution point on one
	 * date, sourced either from delivery standards or from the customer's active product list.
	 * Products under a temporary delivery stop are left out.
	 */
	@Override
	public ArrayList addZeroLines(CallbackObject progressBar, long distributionpoint_id, long ldate, String reference,
			boolean fixedAmount, long businessunit_id, long customer_id, boolean from_delivery_standard,
			boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA)
			throws ServerArchipelException {

		Date date = ABSUtil.fromLongToDate(ldate);
		Transaction trans = null;
		ArrayList deliveryVariations = null;
		ArrayList standardDeliveries = null;
		ArrayList plpc = null;
		boolean calculateAvgQty = false;
		Customer customer = null;
		int billingMethod = -1;

		// A failure reading the average-quantity setting is only logged; average quantities are
		// then left unset.
		try {
			calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
		try {

			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customer_id > 0) {
				customer = new Customer(customer_id);
				pdCustomer.loadInfo(trans, customer);
			}

			if (from_delivery_standard) {
				standardDeliveries = pdStandardDelivery.retrieveAllDeliveryStandards(trans, distributionpoint_id, date,
						businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			} else {
				plpc = pdProductListPerCustomer.getAllActiveProductListPerCustomerPerDate(trans, customer_id, date,
						businessunit_id, distributionpoint_id, excludeTM3, plpcToBeSkipped, addRQA);
			}

			// A null result from the lookup ends the method with null rather than an empty list.
			// The finally block still releases the transaction and ends the progress bar.
			if (from_delivery_standard == true && standardDeliveries == null) {
				return null;
			}

			if (from_delivery_standard == false && plpc == null) {
				return null;
			}

			if (from_delivery_standard) {

				// The bar is sized from the count of standard deliveries, not lines, and it
				// advances once per delivery, even when that delivery's lines are null.
				proxyPL.setNoOfUnitsBar(standardDeliveries.size());

				Iterator it = standardDeliveries.iterator();
				while (it.hasNext()) {

					StandardDelivery sd = (StandardDelivery) it.next();
					ArrayList standardDeliveryLines = sd.getAllStandardDeliveryHistories();

					if (standardDeliveryLines == null)
						continue;

					Iterator itLines = standardDeliveryLines.iterator();
					while (itLines.hasNext()) {
						StandardDeliveryLine sdh = (StandardDeliveryLine) itLines.next();
						// Only lines whose active window contains the date take part. Both bounds
						// are inclusive, so a line that starts or ends on that date still counts.
						if ((ABSUtil.compareSQLDates(sdh.getDateActive(), date) <= 0)
								&& (ABSUtil.compareSQLDates(sdh.getDateInactive(), date) >= 0)) {
							// A standard line with product-list-per-customer ID -1 has no customer
							// product list, so it is skipped before any prices are looked up.
							if (sdh.getProductListPerCustomerID() == -1)
								continue;

							boolean exists = existsTemporaryDeliveryStop(date, customer_id, distributionpoint_id,
									sdh.getProductListPerDistrPoint().getProduct().getID(),
									sdh.getProductListPerDistrPoint().getSizeDefinition().getID(),
									sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
							if (exists) {
								continue;
							}

							DeliveryVariations dv = new DeliveryVariations();
							dv.setID(0);
							dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
							dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());

							ProductSize ps = new ProductSize(
									sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
							ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
							ps.setAllDescriptions(
									sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
							// The size's sequence number is reused to carry the standard line's
							// active week, narrowed to short. In the product-list branch it
							// carries the custom bundle size instead.
							ps.setSequenceNumber((short) sdh.getDateActiveWeek());
							dv.setSizeDefinition(ps);

							dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
							dv.setDeliveryDate(date);
							dv.setOrigin(3);
							dv.setAmount(0);

							dv.setFixedAmount(fixedAmount);
							dv.setReference(reference);

							long deliveryDate = ABSUtil.fromDateToLong(date);
							if (sdh.getProductListPerDistrPoint() != null
									&& sdh.getProductListPerDistrPoint().getProduct() != null
									&& sdh.getProductListPerDistrPoint().getSizeDefinition() != null
									&& sdh.getProductListPerDistrPoint().getFinishingMethod() != null) {
								// billingMethod is declared outside the loops and only reassigned
								// when product, size and finishing method are all non-null, so a
								// line with a missing part inherits the billing method of the
								// previous line (or -1 if none came before).
								billingMethod = deliveryService.calculateBillingMethodForDelVar(trans, customer_id,
										sdh.getProductListPerDistrPoint().getProduct(),
										sdh.getProductListPerDistrPoint().getSizeDefinition(),
										sdh.getProductListPerDistrPoint().getFinishingMethod(), deliveryDate);
							}
							dv.setBillingMethod(billingMethod);

							if (deliveryVariations == null) {
								deliveryVariations = new ArrayList();
							}

							Iterator it1 = deliveryVariations.iterator();
							boolean found = false;
							while (it1.hasNext()) {
								DeliveryVariations dv1 = (DeliveryVariations) it1.next();
								if ((dv1.getProduct().getID() == dv.getProduct().getID())
										&& (dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID()) && (dv1
												.getFinishingMethod().getID() == dv.getFinishingMethod().getID())) {
									found = true;
									break;
								}
							}

							if (found == false) {
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));

								if (calculateAvgQty == true) {
									dv.setAvgDeliveredQty(sdh.getNoShifts());
								}

								ArrayList prices = pdProductListPerCustomer.getPrices(trans,
										sdh.getProductListPerCustomerID(), dv.getProduct().getID(),
										dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), date);

								int chargeWashes = pdProductListPerCustomer
										.getPLPCChargeWashOnlyForCog(trans, sdh.getProductListPerCustomerID());
								// getPrices is read as two Doubles where -1.0 means that price
								// category is not set. Index 0 is price category 1 and index 1 is
								// price category 2. If both are -1.0, no price is stored at all
								// (null), which differs from storing -1.0.
								if (((Double) prices.get(0)).doubleValue() == -1.0
										&& ((Double) prices.get(1)).doubleValue() == -1.0) {
									dv.setPrice(null);
								} else if (chargeWashes == 1) {
									if (((Double) prices.get(0)).doubleValue() != -1.0
											&& ((Double) prices.get(1)).doubleValue() != -1.0) {
										dv.setPrice(-1.0); // -1.0: not set // Both price categories are set
									} else if (((Double) prices.get(0)).doubleValue() != -1.0)
										dv.setPrice(((Double) prices.get(0))); // Only price category 1 is set
									else
										dv.setPrice((Double) prices.get(1)); // Only price category 2 is set
								} else if (chargeWashes == 3) {
									dv.setPrice(((Double) prices.get(0)));
								} else if (chargeWashes == 2) {
									dv.setPrice(((Double) prices.get(1)));
								} else if (chargeWashes == 0) {
									dv.setPrice(((Double) prices.get(1)));
								}

								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// Scrutiny status is 0 when the scrutiny module is absent.
								// Otherwise it is 10 when the reason code or the customer opts out
								// of the check, and 11 in all other cases. The product-list branch
								// never sets this field.
								if (!hasScrutiny()) {
									dv.setScrutinyStatus(0);
								} else {
									if (reasonCode != null && reasonCode.isExcludeScrutinyCheck() || (customer != null
											&& customer.getScrutinyExcludeCheckDV() == 1)) {
										dv.setScrutinyStatus(10);
									} else {
										dv.setScrutinyStatus(11);
									}
								}

								if (addRQA) {
									dv.setRqaDTO(sdh.getRqaDTO());
								}

								deliveryVariations.add(dv);
							}

						}
					}

					progressBar.incrementBar();

				}
			} else { // NOT from delivery standards but from product list per customer

				progressBar.setNoOfUnitsBar(plpc.size());

				Iterator it = plpc.iterator();
				while (it.hasNext()) {

					ProductListPerCustomer pl = (ProductListPerCustomer) it.next();

					// This overload of the delivery-stop check has no distribution point argument,
					// unlike the one in the standard-delivery branch.
					boolean exists = existsTemporaryDeliveryStop(date, customer_id, pl.getProduct().getID(),
							pl.getSizeDefinition().getID(), pl.getFinishingMethod().getID());
					if (exists) {
						continue;
					}
					// A product with a conversion entry for this customer and distribution point
					// gets no zero line. customer is only loaded when customer_id > 0, so this
					// branch needs a positive customer_id.
					DTOProductConversion dtopc = pdProductConversion.getProductConversionDTO(trans, customer.getID(),
							pl.getProduct().getID(), false, distributionpoint_id);
					if (dtopc != null) {
						continue;
					}

					DeliveryVariations dv = new DeliveryVariations();
					dv.setID(0);
					dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
					dv.setProduct(pl.getProduct());

					ProductSize ps = new ProductSize(pl.getSizeDefinition().getID());
					ps.setCode(pl.getSizeDefinition().getCode());
					ps.setAllDescriptions(pl.getSizeDefinition().getAllDescriptions());
					ps.setSequenceNumber((short) pl.getCustomBundleSize());
					dv.setSizeDefinition(ps);

					dv.setFinishingMethod(pl.getFinishingMethod());
					dv.setDeliveryDate(date);
					dv.setOrigin(3);
					dv.setAmount(0);

					dv.setFixedAmount(fixedAmount);
					dv.setReference(reference);
					long deliveryDate = ABSUtil.fromDateToLong(date);
					if (pl.getProduct() != null && pl.getSizeDefinition() != null
							&& pl.getFinishingMethod() != null) {
						// As in the standard-delivery branch, billingMethod carries over from the
						// previous product when any of the three parts is null, and stays -1 if no
						// product has set it yet.
						billingMethod = deliveryService.calculateBillingMethodForDelVar(trans, customer_id,
								pl.getProduct(), pl.getSizeDefinition(), pl.getFinishingMethod(), deliveryDate);
					}
					dv.setBillingMethod(billingMethod);

					if (deliveryVariations == null) {
						deliveryVariations = new ArrayList();
					}

					Iterator it1 = deliveryVariations.iterator();
					boolean found = false;
					while (it1.hasNext()) {
						DeliveryVariations dv1 = (DeliveryVariations) it1.next();
						if ((dv1.getProduct().getID() == dv.getProduct().getID())
								&& (dv1.getSizeDefinition().getID() == dv.getSizeDefinition().getID())
								&& (dv1.getFinishingMethod().getID() == dv.getFinishingMethod().getID())) {
							found = true;
							break;
						}
					}

					if (found == false) {
						dv.setSystemUserID(getSession().getSysUserProfile().getID());
						dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
						if (calculateAvgQty == true) {
							dv.setAvgDeliveredQty(pl.getWearerGarmentsBudgetValue());
						}

						ArrayList prices = pdProductListPerCustomer.getPrices(trans, pl.getID(),
								dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
								date);

						int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, pl.getID());
						if (((Double) prices.get(0)).doubleValue() == -1.0
								&& ((Double) prices.get(1)).doubleValue() == -1.0) { // if price is -1.0: not set
							dv.setPrice(null);
						} else if (chargeWashes == 1) {
							if (((Double) prices.get(0)).doubleValue() != -1.0
									&& ((Double) prices.get(1)).doubleValue() != -1.0) {
								dv.setPrice(-1.0); // -1.0: not set // Both price categories are set
							} else if (((Double) prices.get(0)).doubleValue() != -1.0) {
								dv.setPrice(((Double) prices.get(0))); // Only price category 1 is set
							} else {
								dv.setPrice((Double) prices.get(1)); // Only price category 2 is set
							}

						} else if (chargeWashes == 3) {
							dv.setPrice(((Double) prices.get(0)));
						} else if (chargeWashes == 2) {
							dv.setPrice(((Double) prices.get(1)));
						} else if (chargeWashes == 0) {
							dv.setPrice(((Double) prices.get(1)));
						}

						dv.setCountSequence(pl.getLastPLPDP().getCountSequence());
						if (addRQA) {
							dv.setRqaDTO(pl.getTotalInCirculation());
						}
						deliveryVariations.add(dv);
					}

					progressBar.incrementBar();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			progressBar.endProcess();
		}

		// The result is null when no line qualified, because the list is only created when the
		// first candidate is built.
		return deliveryVariations;
	}

	/**
	 * A failed module lookup is logged and treated as no scrutiny.
	 */
	private Boolean hasScrutiny() {

		Boolean hasScrutiny = false;
		try {

			hasScrutiny = AppServer.getInstance().hasModule("SCRUTINY");

		} catch (Exception e) {

			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

		}
		return hasScrutiny;
	}

	@Override
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id,
			int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount,
			long businessunit_id, boolean excludeTM3) throws ServerArchipelException {
		return copyDeliveryStandard(progress, customerID, distributionpoint_id, sequence, day, multiplier, ldate,
				reference, fixedAmount, businessunit_id, excludeTM3, 0);
	}

	@Override
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id,
			int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount,
			long businessunit_id, boolean excludeTM3, int plpcToBeSkipped) throws ServerArchipelException {

		return copyDeliveryStandard(progress, customerID, distributionpoint_id, sequence, day, multiplier, ldate,
				reference, fixedAmount, businessunit_id, excludeTM3, plpcToBeSkipped, null);
	}

	@Override 
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id,
			int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount,
			long businessunit_id, boolean excludeTM3, int plpcToBeSkipped, ReasonCode reasonCode)
			throws ServerArchipelException {
		return copyDeliveryStandard(progress, customerID, distributionpoint_id, sequence, day, multiplier, ldate,
				reference, fixedAmount, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, false);
	}

	
	
	/**
	 * Copies according to respective standard delivery 
	 * 
	 * @param customerID
	 * @param distributionpoint_id
	 * @param day
	 * @param multiplier
	 * @param ldate
	 * @param fixedAmount
	 * @param businessunit_id
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList copyDeliveryStandard(CallbackObject progress, long customerID, long distributionpoint_id, int sequence, int day, int multiplier, long ldate, String reference, boolean fixedAmount, long businessunit_id, boolean excludeTM3,int plpcToBeSkipped, ReasonCode reasonCode, boolean addRQA) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
				
		//initialise
		Transaction trans = null;
		ArrayList deliveryVariations = null;
		DeliveryVariations dv; 
		StandardDelivery sd;
		StandardDeliveryLine sdh;
		AmountPerDay sda;
		Iterator it, itLines, itAmounts;
		int qty;
		ArrayList standardDeliveryLines;
		ArrayList standardDeliveries;
		ArrayList standardDeliveryAmounts;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener( progress);
		boolean calculateAvgQty = false;
		boolean exists;
		Customer customer = null;
		try {
			// The settings are optional. If reading one fails, it is logged and the feature stays
			// off.
			calculateAvgQty = AppServer.getBooleanSettingValue("SHOWAVGDELQTY");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		try {
			proxyPL.startProcess();
			
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customerID > 0L) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(trans, customer);
			}
			boolean checkOnSiteInv = false;
			try {
				checkOnSiteInv = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			boolean checkOnSiteInv3 = false;
			try {
				checkOnSiteInv3 = AppServer.getBooleanSettingValue("CHECKONSITEINVLIMIT3");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}

			standardDeliveries = pdStandardDelivery.getAllDeliveryStandardsFor(trans, distributionpoint_id, sequence,date, businessunit_id, excludeTM3, plpcToBeSkipped, reasonCode, addRQA);
			// Returning here still runs the finally block, so the transaction is released and
			// progress is ended.
			if (standardDeliveries == null)
				return null;
			progress.setNoOfUnitsBar(standardDeliveries.size());
			
			it = standardDeliveries.iterator();
			while (it.hasNext()) {
				sd = (StandardDelivery) it.next();
				standardDeliveryLines = sd.getAllStandardDeliveryHistories();
				if (standardDeliveryLines == null) {
					progress.incrementBar();
					continue;
				}
				
				itLines = standardDeliveryLines.iterator();
				while (itLines.hasNext()) {
					sdh = (StandardDeliveryLine) itLines.next();
				
					// A line counts only if the date falls within its active range, inclusive at
					// both ends, and it is linked to a customer product list (not -1). If it has a
					// season, the date's week must be in that season.
					if (ABSUtil.compareSQLDates(sdh.getDateActive(), date) <= 0 &&
								ABSUtil.compareSQLDates(sdh.getDateInactive(), date) >= 0 &&
								sdh.getProductListPerCustomerID() != -1 &&
								(sdh.getSeason() == null || sdh.getSeason().containsWeek(ABSUtil.getWeekNumber(date)) )) {
				
						standardDeliveryAmounts = sdh.getAllAmounts();
						if (standardDeliveryAmounts == null) {
							progress.incrementBar();
							continue;
						}
						itAmounts = standardDeliveryAmounts.iterator();
						while (itAmounts.hasNext()) {
							sda = (AmountPerDay) itAmounts.next();
							// Only the amount for the requested day number produces a variation.
							// Amounts for other days are ignored.
							if (sda.getDayNumber() == day) {
								// The standard amount is scaled by a percentage multiplier and
								// rounded to a whole quantity. For example, amount 12 with
								// multiplier 150 gives 12 * 150 / 100 = 18.
								qty = (int) ABSUtil.round((sda.getAmount() * multiplier) / 100.0,0);
								// If the on-site inventory limit is exceeded, an error message is
								// recorded and only this amount is skipped. The remaining lines
								// and standard deliveries are still processed.
								if ( checkOnSiteInv ) {
									try {
										deliveryService.checkOnSiteInvLimit(trans, customerID, sdh.getProductListPerDistrPoint().getProduct().getID(), sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " + sdh.getProductListPerDistrPoint().getProduct().getCode() + " "+ getResourceBundle().getString("msgExceedOnSiteInv"));
										progress.incrementBar();
										continue;
									}									
								}
								if ( checkOnSiteInv3 ) {
									try {
										deliveryService.checkOnSiteInvLimitCircInventory(trans, customerID, sdh.getProductListPerDistrPoint().getProduct().getID(), sdh.getProductListPerDistrPoint().getSizeDefinition().getID(), sdh.getProductListPerDistrPoint().getFinishingMethod().getID(), qty, date);
									} catch (Exception e) {
										proxyPL.setErrorMessage(getResourceBundle().getString("Product") + " " + sdh.getProductListPerDistrPoint().getProduct().getCode() + " "+ getResourceBundle().getString("msgExceedOnSiteInvCircInv"));
										progress.incrementBar();
										continue;
									}									
								}
								// An active temporary delivery stop for this product, size and
								// finishing method suppresses the variation without any message.
								exists=existsTemporaryDeliveryStop(date,customerID,distributionpoint_id,sdh.getProductListPerDistrPoint().getProduct().getID(),sdh.getProductListPerDistrPoint().getSizeDefinition().getID(),sdh.getProductListPerDistrPoint().getFinishingMethod().getID());
								if (exists)
									continue;
								dv = new DeliveryVariations();
								dv.setID(0);
								dv.setDistributionPoint(new DistributionPoint(distributionpoint_id));
								dv.setProduct(sdh.getProductListPerDistrPoint().getProduct());
								ProductSize ps = new ProductSize(sdh.getProductListPerDistrPoint().getSizeDefinition().getID());
								ps.setCode(sdh.getProductListPerDistrPoint().getSizeDefinition().getCode());
								ps.setAllDescriptions(sdh.getProductListPerDistrPoint().getSizeDefinition().getAllDescriptions());
								// The size's sequence number is reused to carry the week in which
								// the line became active.
								ps.setSequenceNumber((short) sdh.getDateActiveWeek());
								dv.setSizeDefinition(ps);
								dv.setFinishingMethod(sdh.getProductListPerDistrPoint().getFinishingMethod());
								dv.setDeliveryDate(date);
								dv.setOrigin(3);
								dv.setAmount(qty);
								dv.setFixedAmount(fixedAmount);
								dv.setReference(reference);
								
								// The list is created lazily. The method therefore returns null,
								// not an empty list, when nothing qualifies or when no standard
								// deliveries were found.
								if (deliveryVariations == null)
									deliveryVariations = new ArrayList();
								
								dv.setSystemUserID(getSession().getSysUserProfile().getID());
								dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
								if (calculateAvgQty) {
									dv.setAvgDeliveredQty(sdh.getNoShifts());
								}
								ArrayList prices = pdProductListPerCustomer.getPrices(trans, sdh.getProductListPerCustomerID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), date);
								
								// the price to use depends on the charge-wash setting of the product list line
								int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, sdh.getProductListPerCustomerID());
								// A slot value of -1 means no price there. When both slots are -1
								// the variation gets a null price, whatever the charge-wash
								// setting is.
								if ( ((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1 ) {								
									dv.setPrice((Double) null);
								}
								else if ( chargeWashes == 1 ) {
									// With charge-wash setting 1, two real prices give a -1 price.
									// If only one slot is set, that one is used.
									if ( ((Double) prices.get(0)).doubleValue() != -1 && ((Double) prices.get(1)).doubleValue() != -1  ) {
										dv.setPrice(-1D);
									}
									else if ( ((Double) prices.get(0)).doubleValue() != -1 ) {
										dv.setPrice((Double) prices.get(0));
									}
									else {
										dv.setPrice((Double) prices.get(1));
									}
								}
								else if ( chargeWashes == 3 ) {
									dv.setPrice((Double) prices.get(0));
								}
								else if ( chargeWashes == 2 ) {
									dv.setPrice((Double) prices.get(1));
								}
								else if ( chargeWashes == 0 ) {
									dv.setPrice((Double) prices.get(1));
								}
								dv.setCountSequence(sdh.getProductListPerDistrPoint().getCountSequence());
								// Without scrutiny the status is 0. An exclusion on the reason
								// code or on the customer gives 10. Otherwise the status is 11.
								// The customer rule applies only when a customer ID above zero was
								// passed and loaded.
								if (! hasScrutiny()) {
									dv.setScrutinyStatus(0);
								} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) || (customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
									dv.setScrutinyStatus(10);
								} else {
									dv.setScrutinyStatus(11);
								}
								dv.setRqaDTO(sdh.getRqaDTO());
								deliveryVariations.add(dv);
							}
						}
					}
				}
				progress.incrementBar();
				
			}
		} finally {
			// Runs on every exit path, including exceptions thrown to the caller, so the
			// transaction is always handed back.
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
		// Exceptions from this method are not caught here. They propagate as
		// ServerArchipelException or runtime exceptions after cleanup.
		return deliveryVariations;
	}

	/** Adds average amount orders for the standard delivery lines of a distribution point.
	 * The order has the average amount; if that amount is not positive, no order is added.
	 * @param distributionPointID
	 * @param destinationDate
	 * @return the list of created order delivery variations
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, final long distributionPointID, final long destinationDate, ReasonCode reasonCode, String reference) throws ServerArchipelException {
		// A customer ID of -1 means no customer is loaded, so the customer scrutiny exclusion
		// never applies.
		return addAverageOrders(progress, distributionPointID, destinationDate, reasonCode, reference, -1);
	}

	
	/** Adds average amount orders for the standard delivery lines of a distribution point.
	 * The order has the average amount; if that amount is not positive, no order is added.
	 * @param distributionPointID
	 * @param destinationDate
	 * @return the list of created order delivery variations
	 */
	public ArrayList<DeliveryVariations> addAverageOrders(CallbackObject progress, final long distributionPointID, final long destinationDate, ReasonCode reasonCode, String reference, long customerID) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(destinationDate);
		int plpcToBeSkipped = 0;
		Customer customer = null;
		// Reason codes with inventory trigger 9 make the line query skip product-list-per-customer
		// entries (flag 1). Any other reason code, or none, passes 0.
		if (reasonCode != null && reasonCode.getInventoryTrigger() == 9) {
			plpcToBeSkipped = 1;
		}
		Transaction trans = null;
		// Unlike copyDeliveryStandard, the result here starts as an empty list. Having no lines
		// gives an empty list, not null.
		ArrayList<DeliveryVariations> result = new ArrayList<DeliveryVariations>();
		ArrayList<StandardDeliveryLine> lines;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			proxyPL.startProcess();
			trans = TransactionManager.getInstance().getTransaction(getSession());
			if (customerID > 0L) {
				customer = new Customer(customerID);
				pdCustomer.loadInfo(trans, customer);
			}
			lines = pdStandardDeliveryLine.getLinesForAddAverageOrders(trans, date, distributionPointID, plpcToBeSkipped);
			if ((lines != null) && (lines.size() > 0)) {
				proxyPL.setNoOfUnitsBar(lines.size());
				for (StandardDeliveryLine line : lines) {
					// The setting gives how many past deliveries the average is taken over. It is
					// read again for every line.
					int amount = pdDeliveryHistory.getAverageAmount(trans, distributionPointID, line.getProductListPerDistrPoint().getProduct().getID(), line.getProductListPerDistrPoint().getSizeDefinition().getID(), line.getProductListPerDistrPoint().getFinishingMethod().getID(), AppServer.getIntSettingValue("DELIVERIESFORAVGDELVAR")); 
					// Zero or negative averages yield no order. The progress bar still advances
					// for the line.
					if (amount > 0) {
						DeliveryVariations dv = new DeliveryVariations(0L);
						dv.setDistributionPoint(new DistributionPoint(distributionPointID));
						dv.setProduct(line.getProductListPerDistrPoint().getProduct());
						dv.setSizeDefinition(new ProductSize(line.getProductListPerDistrPoint().getSizeDefinition().getID()));
						dv.getSizeDefinition().setCode(line.getProductListPerDistrPoint().getSizeDefinition().getCode());
						dv.setFinishingMethod(line.getProductListPerDistrPoint().getFinishingMethod());
						dv.setDeliveryDate(date);
						dv.setPackingNote(null);
						dv.setCauseNote(null);
						 
						dv.setOrigin(3);
						dv.setAmount(amount);
						// Average orders are always fixed amounts and never update the rent
						// quantity.
						dv.setFixedAmount(Boolean.TRUE);
						dv.setReference(reference);
						dv.setReasonCode(reasonCode);
						dv.setAdjustmentReason(null);
						dv.setUpdateRentQty(Boolean.FALSE);
						dv.setEndDate(null);
						dv.setSystemUserID(getSession().getSysUserProfile().getID());
						dv.setTimestamp(new Timestamp(System.currentTimeMillis()));
						if (! hasScrutiny()) {
							dv.setScrutinyStatus(0);
						} else if ((reasonCode != null && reasonCode.isExcludeScrutinyCheck()) || (customer != null && customer.getScrutinyExcludeCheckDV() == 1)) {
							dv.setScrutinyStatus(10);
						} else {
							dv.setScrutinyStatus(11);
						}
						result.add(dv);
					}
					progress.incrementBar();
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			trans.rollback();
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
		return result;
	}

	public void cleanUpDeliveryVariations(CallbackObject progress, long lfromDeliveryDate, long ltoDeliveryDate,
			long lfromCreationDate, long ltoCreationDate, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
			long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, int status, int quantity,
			int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5,
			boolean origin6, boolean origin7, boolean origin8, boolean origin9, boolean origin10, int action,
			boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer, boolean excludeRental)
			throws ServerArchipelException {

		// The long arguments are converted to SQL dates before use. The log lines below call
		// toString on each of them.
		Date fromDeliveryDate = ABSUtil.fromLongToDate(lfromDeliveryDate);
		Date toDeliveryDate = ABSUtil.fromLongToDate(ltoDeliveryDate);
		Date fromCreationDate = ABSUtil.fromLongToDate(lfromCreationDate);
		Date toCreationDate = ABSUtil.fromLongToDate(ltoCreationDate);
		// start process
		Transaction trans = null;
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(
				progress, "CleanUpDeliveryVariations", "CleanUpDeliveryVariations", this.getSession(), true);
		int nrRecords = 0;
		try {
			// Start logging
			proxyPL.startProcess();
			proxyPL.setMessage(new java.util.Date(System.currentTimeMillis())
					+ " " + getResourceBundle().getString(" proxyPL_Message1") + " "
					+ this.getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up1"));
			proxyPL.setMessage(" ");
			if (onlyCurrentBUForDataHistory) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
			}
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " "
					+ fromDeliveryDate.toString() + " "
					+ getResourceBundle().getString("proxyPL_Message5")+ " " + toDeliveryDate.toString());
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " "
					+ fromCreationDate.toString() + " "
					+ getResourceBundle().getString("proxyPL_Message5")+ " " + toCreationDate.toString());
			// A bound of -1 means the customer range is open. It is shown as 0 or 999999999.
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120")+ " "
					+ String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo)+ " "
					+ getResourceBundle().getString("proxyPL_Message5") + " " + String.valueOf(maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
					+ (onlyCurrentBUForCustomer ? " "+ getResourceBundle().getString("proxyPL_Message155") : ""));
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121")+ " " + String.valueOf(minDepartmentCode)
			+ " " +getResourceBundle().getString("proxyPL_Message5") + " " + String.valueOf(maxDepartmentCode));
			// A bound of -1 means the distribution point range is open. It is shown as 0 or
			// 999999.
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122")+ " " + String.valueOf((minDistributionPointNo == -1 ? 0
					: minDistributionPointNo))+ " " 
					+ getResourceBundle().getString("proxyPL_Message5")+ " "+ String.valueOf((maxDistributionPointNo == -1 ? 999999
							: maxDistributionPointNo)));
			// Status, quantity and type are logged as 1, 2, or any other value. Each block below
			// maps its choice to one message key.
			if (status == 1)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
			else if (status == 2)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
			else
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
			if (quantity == 1)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
			else if (quantity == 2)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
			else
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
			if (type == 1)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
			else if (type == 2)
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
			else
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));

			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132")+ 
					" "
							+ (origin1 ? getResourceBundle().getString("proxyPL_Message133")
									: "")
									+ " "
									+ (origin2 ? getResourceBundle().getString("proxyPL_Message134")
											: "")
											+ " "
											+ (origin3 ? getResourceBundle().getString("proxyPL_Message135")
													: "") + (origin4 ? getResourceBundle().getString("packingnote") : "")
															+ " " + (origin5 ? getResourceBundle().getString("deliverynote") : "") + " "
															+ (origin6 ? getResourceBundle().getString("electronic_order") : "")
															+ (origin7 ? getResourceBundle().getString("replacement") : "") + " "
															+ (origin8 ? getResourceBundle().getString("settlement") : "") + " "
															+ (origin9 ? getResourceBundle().getString("lblShortage") : "") + " "
															+ (origin10 ? getResourceBundle().getString("lblRejected") : ""));
			// line
			StringBuilder result = new StringBuilder("-");
			// Builds a run of 110 dashes, used as a separator in the log.
			while (result.length() < 110) {
				ABSUtil.concatenateStringsToStringBuilder(result, "-");
			}
			String line = result.toString();
			proxyPL.setMessage(line);
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
			proxyPL.setMessage(line);
			// execute the correction
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			// first get the delivery variations
			ArrayList listDV = pdDeliveryVariations.getCleanUpCollection(trans, fromDeliveryDate, toDeliveryDate,
					fromCreationDate, toCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode,
					minDistributionPointNo, maxDistributionPointNo, status, quantity, type, origin1, origin2, origin3,
					origin4, origin5, origin6, origin7, origin8, origin9, origin10, onlyCurrentBUForDataHistory,
					onlyCurrentBUForCustomer);
			// A null list skips processing and also skips the closing summary lines.
			if (listDV != null) {
				// now process each delivery variation
				Iterator it = listDV.iterator();
				while (it.hasNext()) {
					long dvID = ((Long) it.next()).longValue();
					// Loads the full variation, then its distribution point, department, customer
					// and product. This order is needed because each step reads an object filled
					// in by the step before it.
					DeliveryVariations dv = new DeliveryVariations(dvID);
					pdDeliveryVariations.load(trans, dv);
					// Variations flagged to update the rent quantity are skipped when rental is
					// excluded. They are not counted in nrRecords, but the closing total uses
					// listDV.size(), so that total still includes them.
					if ((excludeRental) && (dv.isUpdateRentQty())) {
						continue;
					}
					pdDistributionPoint.loadInfo(trans, dv.getDistributionPoint());
					pdDepartment.loadInfo(trans, dv.getDistributionPoint().getDepartment());
					pdCustomer.loadInfo(trans, dv.getDistributionPoint().getDepartment().getCustomer());
					pdProduct.loadInfo(trans, dv.getProduct());

					// log the record
					String customerNr = String.valueOf(dv.getDistributionPoint().getDepartment().getCustomer()
							.getNumber());
					// Pads the customer number to 9 characters so the log columns line up. Longer
					// values are left as they are.
					while (customerNr.length() < 9) {
						customerNr = " " + customerNr;
					}
					String dpNr = String.valueOf(dv.getDistributionPoint().getDistributionPointNumber());
					while (dpNr.length() < 6) {
						dpNr = " " + dpNr;
					}

					String amount = String.valueOf(dv.getAmount());
					while (amount.length() < 6) {
						amount = " " + amount;
					}

					// Action 1 marks each variation as processed and keeps it. Any other action
					// value deletes it. Both paths count it in nrRecords and log it.
					if (action == 1) {
						dv.setProcessed(true);
						// Storing with processed set to true can collide with the unique index of
						// an already-processed row for the same key. In that case this amount is
						// added onto that existing row.
						try {
							pdDeliveryVariations.store(trans, dv);
						} catch (UniqueConstrainedException ex) {
							// update existing dv
							DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(
									trans, dv.getDistributionPoint().getID(), dv.getProduct().getID(),
									dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
									(dv.getPackingNote() != null ? dv.getPackingNote().getID() : -1),
									dv.isProcessed(), dv.getDeliveryDate(), dv.getOrigin(),
									(dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1),
									dv.isUpdateRentQty(), dv.getSoilCountSubType(), dv.getReference(),
									(dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID()), dv.getID(),
									(dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1),
									(dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1));
							// No matching row means the unique-constraint failure has another
							// cause, so it is rethrown to the outer handler.
							if (delVarTemp == null) {
								// unknown error
								throw ex;
							} else {
								// set the new amount
								delVarTemp.setAmount(delVarTemp.getAmount() + dv.getAmount());
								// Only the merged row is written. The variation itself is neither
								// stored nor removed in this branch.
								pdDeliveryVariations.storeInfo(trans, delVarTemp);
							}
						}
					} else {
						pdDeliveryVariations.remove(trans, dv.getID());
					}
					nrRecords++;
					proxyPL.setMessage(dv.getDeliveryDate() + "   " + dv.getTimestamp() + " "
							+ ABSUtil.LeftPad(String.valueOf(customerNr), 12)
							+ "   "
							+ ABSUtil.LeftPad(String
									.valueOf(dv.getDistributionPoint().getDepartment().getNumber()), 6) + "     "
							+ ABSUtil.LeftPad(String.valueOf(dpNr), 6) + "  "
							+ ABSUtil.LeftPad(dv.getProduct().getCode(), 12) + "   "
							+ ABSUtil.LeftPad(String.valueOf(amount), 8));

				}
				proxyPL.setMessage(line);
				proxyPL.setMessage(listDV.size() + " " + getResourceBundle().getString(" proxyPL_Message37"));
			}
		} catch (ProcessCancelledException pce) {
			// On cancel, the work done so far is committed, not rolled back. The finally block
			// runs after this return and calls commit on the same transaction a second time.
			proxyPL.setCancelledMessage(nrRecords + " "
					+ getResourceBundle().getString("proxyPL_CancelledMessage100"));
			if (trans != null) {
				trans.commit();
			}
			return;
		} catch (Exception e) {
			// Other failures are passed to the handler here. The finally block still commits
			// whatever was written before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				trans.commit();
			}
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(this.getSession());
		}
	}

	/**
	 * Runs and commits the delivery note processing in its own transaction. It then re-reads the
	 * packing note to check its status.
	 */
	public void processDeliveryNote(PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			this.deliveryService.processDeliveryNote(trans, null, pn, plant, correctionTicket, onSiteInventory);
			trans.commit();
			try {
				PackingNote pnProcessed = this.getPackingNote(pn.getID());
				// After the commit, the note is expected to have status code "30". If not, this is
				// logged, the code waits one second and reads once more, and it only logs again if
				// the status is still wrong.
				if(pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")){
					ExceptionHandlerServer.addToLog("packing note "+pnProcessed.getNoteNumber() + " has not a corect status "+pnProcessed.getStatus().getCode()+" delay and reload !!!");
					try{
						Thread.sleep(1000); //wait 1 sec
					}catch(InterruptedException ie){
						//ignore exception
					}
					pnProcessed = this.getPackingNote(pn.getID());
					if(pnProcessed.getStatus() != null && !pnProcessed.getStatus().getCode().equals("30")){
						ExceptionHandlerServer.addToLog("packing note after second try still not ok !!! note = "+pnProcessed.getNoteNumber()+" status "+pnProcessed.getStatus().getCode());
					}
				}
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}				
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId, long internalPlantDepartmentId, 
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed, 
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {
		// Only the dialog code "BatchDeliveryNote", matched regardless of case, sets the batch
		// flag. A null dialog code leaves it false.
		boolean fromBatchDeliveryNote = false;
		if (dialogCode != null) {
			fromBatchDeliveryNote = "BatchDeliveryNote"
					.equalsIgnoreCase(dialogCode);
		}
		return generateDeliveryNotesFromDeliveryScans(progress, employeeID,
				routeControls, customers, departments, distributionPoints,
				ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
				fromBatchDeliveryNote, false, processingBusinessUnitId,
				dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, 
				deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, 
				deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli);
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, String dialogCode) throws ServerArchipelException {
		// Fills defaults for the remaining parameters: no business unit or plant department (-1),
		// no delivery point maps, date selection mode 1, packing notes finalized, a null reference
		// date, and 1 colli.
		return generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers,
				departments, distributionPoints, ldeliveryDate, plantDepartmentID,
				deliveryScans, bjc, fromBatchDeliveryNote, false, -1, dialogCode, -1, -1, null, 1, true, 0, 
				ABSUtil.fromDateToLong(null), null, 1);
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU) throws ServerArchipelException {
		return generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments,
				distributionPoints, ldeliveryDate, plantDepartmentID,
				deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, dialogCode, processBU, true);		
	}

	public ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, String dialogCode, long processBU, boolean finalizePackingNotes) throws ServerArchipelException {

		return generateDeliveryNotesFromDeliveryScans(progress, employeeID,
				routeControls, customers, departments, distributionPoints,
				ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
				fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode,
				-1, -1, null, 1, finalizePackingNotes, 0, ABSUtil.fromDateToLong(null), null, 1);

	}

	/**
	 * Every public overload ends here. The delivery service and the batch job status updates share
	 * one transaction.
	 */
	private ArrayList generateDeliveryNotesFromDeliveryScans(CallbackObject progress, long employeeID, ArrayList routeControls,
			ArrayList customers, ArrayList departments, ArrayList distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			boolean fromBatchDeliveryNote, boolean showAllInOutscanSort, long processBU, String dialogCode, 
			long internalBusinessUnitId, long internalPlantDepartmentId, 
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes, int plantDepartmentSelection, 
			long deliveryScansReferenceDateL, HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, int noOfColli) throws ServerArchipelException {

		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate); 
		Date deliveryScansReferenceDate = ABSUtil.fromLongToDate(deliveryScansReferenceDateL); 
		
		ArrayList errors = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					this.getSession());

			errors = this.deliveryService.generateDeliveryNotesFromDeliveryScans(trans, progress, employeeID,
					routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID,
					deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, 
					internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, 
					deliveryDateSelectionMode, finalizePackingNotes,
					plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, noOfColli);
			// The batch job content is marked status 4 only when it is persisted (ID > 0) and
			// generation returned no errors.
			if (bjc != null && bjc.getID() > 0
					&& (errors == null || errors.size() == 0)) {
				// update the status of the batch job content
				bjc.setStatus(4);
				pdBatchJobContent.updateColumn(trans, "BATCHJOBCONTENT",
						"STATUS",
						bjc.getID(),
						4,
						2);
				// The parent batch job is set to status 3 once no other batch job content remains,
				// unless it already has status 3.
				if (bjc.getBatchJob() != null
						&& bjc.getBatchJob().getStatus() != 3) {
					if (!this.pdBatchJobContent.hasAnotherBatchJobContent(trans,
							bjc.getBatchJob().getID())) {
						this.pdBatchJobContent.updateColumn(trans, "BATCHJOB",
								"STATUS",
								bjc.getBatchJob().getID(),
								3,
								2);
					}
				}
			}
			trans.commit();
        } catch (Exception e) {
            // Any failure rolls back the generated notes together with the status updates. A null
            // error list is then returned.
            if (trans != null)
                trans.rollback();
            ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return errors;
	}

    ///////////////////////////////////////////////////////////////
    // business methods
    ///////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////////
    // DELIVERY NOTE GENERATION
    //////////////////////////////////////////////////////////////////////////////////////
    public ArrayList generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject progress, long employeeID,
            ArrayList vectorRouteControls, ArrayList<GarmentBatchCustDep> customerDepartments,
            long plantDepartmentID, BatchJobContent bjc, boolean showAllInOutscanSort, 
            long processBU) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        Transaction trans = null;
        ArrayList errors = null;

        ArrayList customers = null;
        ArrayList departments = null;
        ArrayList distributionPoints = null;

        distributionPoints = new ArrayList();
        distributionPoints.add(new DistributionPointLink(-1));
        customers = new ArrayList();
        departments = new ArrayList();

        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(
                    progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch", getSession());
        }

        try {
            if (progress != null) {
                proxyPL.startProcess();
            }
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), false, trans, null);

            GarmentBatchCustDep batch = null;
            for (int i = 0; i < customerDepartments.size(); i++) {
                batch = customerDepartments.get(i);
                customers.clear();
                departments.clear();
                customers.add(new CustomerLink(batch.getCustomerID()));
                departments.add(new DepartmentLink(batch.getDepartmentID()));

                //create deliverynotes for this batch
                if (errors == null) {
                    errors = new ArrayList();
                }

                // Every batch reuses the same customer, department and distribution point lists,
                // so they are cleared before the next batch fills them. The single
                // DistributionPointLink(-1) is never cleared and goes into every call for every
                // batch. The results of every batch accumulate into one list, which holds
                // generated packing notes as well as error entries.
                errors.addAll(dnp.generateDeliveryNotesFromDeliveryScans(proxyPL, trans, employeeID, vectorRouteControls,
                        customers, departments, distributionPoints,batch.getDeliveryDate(), plantDepartmentID,
                        bjc, showAllInOutscanSort, processBU,-1,-1,null,
                        1,true, 0, null, null,
                        batch.getID(), null,1));
                // The commit happens once per batch, inside the loop. If a later batch throws, the
                // batches before it stay committed. Only the error message is added, and no
                // rollback is issued here.
                trans.commit();
            }

            // If customerDepartments is empty, the loop never runs and errors stays null. In that
            // case this line throws a NullPointerException, which the catch block below turns into
            // an error entry in the returned list.
            Iterator it = errors.iterator();
            Object obj = null;
            int nrDN=0;
            // Only PackingNote entries are counted as created delivery notes. Any other object in
            // the list, such as an error string, is left out of the total reported to the progress
            // listener.
            while (it.hasNext()){
                obj = it.next();
                if (obj instanceof PackingNote) {
                    nrDN++;
                }
            }
            if (proxyPL != null) {
                // This sends a blank spacer message before the summary line, so the total stands
                // apart from the per-batch messages in the progress log.
                proxyPL.setMessage("   ");
                proxyPL.setMessage(getResourceBundle().getString("msgTotalOf") +" "+nrDN+" "+
                        getResourceBundle().getString("msgDeliverynotesCreated"));
            }

        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setMessage("Error: " + e.getMessage());
            }
            // This catch block can be reached before the first batch creates the list, so it
            // creates the list if needed. The caller therefore always gets a non-null list that
            // carries the error text.
            if (errors == null) {
                errors = new ArrayList();
            }
            errors.add("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
            return errors;
        } finally {
            // proxyPL is only built when progress is non-null, and this same check guards
            // endProcess. The transaction is released whether the work succeeded or failed.
            if (progress != null) {
                proxyPL.endProcess(getSession());
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return errors;
    }

   

    /**
     * The caller passes a business unit, but stops are looked up by plant, so the business unit is
     * first resolved to its plant. If anything fails, the exception is handled here and the method
     * returns null instead of throwing.
     */
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingBusinessUnitId, long routeId, long customerId, 
            long dateL, long deliverypointId) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList<RouteStop> data = null;
        Date date = ABSUtil.fromLongToDate(dateL);

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitId);

            data = pdStop.getStopListOfCustomerAndDeliveryPoint(trans, processingPlantID,
                    routeId, customerId, date, deliverypointId);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    //--------------------------------------------------------------------------
    // Completeness checkscans
    //--------------------------------------------------------------------------
    public ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, ArrayList routeControls,
            ArrayList customers, ArrayList departments, ArrayList distributionPoints,long processingBusinessUnitId,
            long internalBusinessUnitId, PlantDepartment processingPlantDepartment,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList<PackingNote> data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            Session dummySession =getSession();
            // A positive processing business unit means the work is done under a session built for
            // that unit. Otherwise the caller's own session is used.
            if (processingBusinessUnitId > 0){
                dummySession = deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);
            }

            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(dummySession, false, trans, "ComplenenessCheckScansAndCounts");
            Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
            CustomerLink cust = null;
            RouteControl rcOrig = null;
            ArrayList<DistributionPoint> distributionPointsList = null;
            PackingNote pn = null;
            long distributionPointID = -1;
            long delPointID = -1;
            DistributionPoint distribPoint = null;
            
            long packingNoteId = -1;

            Iterator itCust = null;
            Iterator<DistributionPoint> itDip2 = null;
            Customer customer = null;
            Iterator itRC = routeControls.iterator();
            while (itRC.hasNext()) {
                rcOrig = (RouteControl) itRC.next();
                long routeControlID = rcOrig.getID();

                itCust = customers.iterator();
                while (itCust.hasNext()) {
                    cust = (CustomerLink) itCust.next();
                    
                    //get the distinct distributionPoints of this customer for the route control
                    distributionPointsList = dnp.getDistinctDistributionPoints(trans, cust.getID(), deliveryDate, routeControlID,
                            customerDeliverypointsToBeProcessed, departments, distributionPoints,processingBusinessUnitId);

                    // A customer with no distribution points for this route control contributes
                    // nothing to the result.
                    if ((distributionPointsList != null) && (distributionPointsList.size() > 0)) {
                        // The Customer object is created once per customer and shared by every
                        // placeholder note built from that customer's distribution points.
                        customer = new Customer(cust.getID());
                        customer.setNumber(cust.getCustomerNumber());
                        customer.setName(cust.getName());
                        itDip2 = distributionPointsList.iterator();
                        while (itDip2.hasNext()) {
                            distribPoint = itDip2.next();
                            distributionPointID = distribPoint.getID();
                            distributionPointID = distribPoint.getID();
                            // A distribution point with no delivery point is passed on with
                            // delivery point ID -1.
                            delPointID = distribPoint.getDeliveryPoint()!=null?distribPoint.getDeliveryPoint().getID():-1;

                            packingNoteId = pdPackingNote.getPackingNoteInProgress(trans,
                            distributionPointID, delPointID, processingBusinessUnitId, deliveryDate,
                            processingPlantDepartment.getID(),internalBusinessUnitId, true);

                            // Only IDs greater than zero count as an existing note in progress.
                            // Zero and negative results both produce a placeholder.
                            if (packingNoteId > 0) {
                                pn = pdPackingNote.loadInfoForErerorMessage(trans, packingNoteId);
                            } else {
                                pn = new PackingNote(-1);
                                // This sets the customer on the distribution point's department,
                                // which changes the object held in distributionPointsList, so the
                                // placeholder can show which customer the note belongs to.
                                distribPoint.getDepartment().setCustomer(customer);
                                pn.setDistributionPoint(distribPoint);
                            }
                            if (data == null)
                                data = new ArrayList<PackingNote>();
                            data.add(pn);
                        }
                    }
                }
            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }

    /**
     * This is the same as the full overload, with -1 for both the internal business unit and the
     * invoice business unit.
     */
    public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID,
            long deliveryPointID, long routeControlID, long plantDepartmentID) throws ServerArchipelException {
        return addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID,
                deliveryPointID, routeControlID, plantDepartmentID, -1, -1);
    }

    public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID,
            long deliveryPointID, long routeControlID, long plantDepartmentID, 
            long internalBusinessUnitId, long invoiceBU_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList returnedList = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(),
                    trans);
            returnedList = dnp.addScansToDeliveryNote(trans, packingNoteID, businessUnitID,
                    	distributionPointID,
                    deliveryPointID, routeControlID, plantDepartmentID, 
                    internalBusinessUnitId, invoiceBU_ID);
            // The commit only happens if adding the scans succeeds. Any exception rolls the
            // transaction back and is handled here, so the caller then gets null instead of an
            // exception.
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return returnedList;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // PACKINGNOTE GENERATION
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Generates packing notes for the given distribution points through a
     * PackingNoteGenerator
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
            ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate) throws ServerArchipelException {
        // Defaults: not called from a PDA, and ssRestrictGeneratePN is -1.
        return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, ldeliveryDate, lproductionDate, lpackDeadlineDate, false, -1);
    }

    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, int ssRestrictGeneratePN) throws ServerArchipelException {
        // This routes to the overload that takes isCalledFromPDA, with isCalledFromPDA set to
        // false.
        return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints,
                ldeliveryDate, lproductionDate, lpackDeadlineDate, isCalledFromDeliveryVarForm, false, ssRestrictGeneratePN);
    }

    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress) throws ServerArchipelException {
        // The packing department range "" to "ZZZZZZZZZZ" is passed as the widest string range, so
        // no packing department is filtered out. Pre-packing notes are not generated.
        return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints,
                ldeliveryDate, lproductionDate, lpackDeadlineDate, isCalledFromDeliveryVarForm, false, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, "", "ZZZZZZZZZZ", false);

    }

    

    /**
     * Generates packing notes for the given distribution points within the
     * given packing department range
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN,int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes) throws ServerArchipelException {
        // Every generatePackingNotes overload turns the long values into java.sql Date and Time
        // before handing them to a new PackingNoteGenerator. Each call gets its own generator,
        // bound to the current session.
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        // The literal null and 1 arguments are passed through to the generator unchanged. Their
        // meaning is defined by PackingNoteGenerator.
        return packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID,
                distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null,null, minPackingDepartmentCode, maxPackingDepartmentCode);
    }

    /**
     * Generates packing notes for the given distribution points through a
     * PackingNoteGenerator
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, 
            ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm,boolean isCalledFromPDA, int ssRestrictGeneratePN) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        // This overload never calls setGeneratePrePackingNotes, so the generator keeps its own
        // default setting for pre-packing notes.
        return packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID,
                distributionPoints, deliveryDate, productionDate, packDeadlineDate, 
                isCalledFromDeliveryVarForm, isCalledFromPDA, ssRestrictGeneratePN);
    }

    /**
     * Generates packing notes for the given distribution points with the
     * given dialog code, deliveries type, reference and remarks
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        // The -1 here fills the ssRestrictGeneratePN position, and isCalledFromPDA is always
        // false.
        return packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID, distributionPoints,
                deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, false, deliveriesType, reference, -1, pnRemark, dnRemark);
    }

    public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID,
            long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly,
            String minDepotCode, String maxDepotCode,
            int minRouteNumber, int maxRouteNumber,
            long minCustomerNumber, long maxCustomerNumber,
            long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointNo, long maxDistributionPointNo,
            String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor) throws ServerArchipelException {
        // Defaults: no dialog code, ssRestrictGeneratePN of -1, and no pre-packing notes.
        generatePackingNotes(pl, selectionType, sortingType, plantID, businessUnitID,
                ldeliveryDate, skipDepartments, stdDelOnly,
                minDepotCode, maxDepotCode,
                minRouteNumber, maxRouteNumber,
                minCustomerNumber, maxCustomerNumber,
                minDepartmentCode, maxDepartmentCode,
                minDistributionPointNo, maxDistributionPointNo,
                minPackingDepartmentCode, maxPackingDepartmentCode, lproductionDate, lpackDeadlineDate, includeHolidayUsageFactor, null, -1, false);

    }

    public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID,
            long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly,
            String minDepotCode, String maxDepotCode,
            int minRouteNumber, int maxRouteNumber,
            long minCustomerNumber, long maxCustomerNumber,
            long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointNo, long maxDistributionPointNo,
            String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        packingNoteGenerator.generatePackingNotes(pl, selectionType, sortingType, plantID, businessUnitID,
                deliveryDate, skipDepartments, stdDelOnly, minDepotCode, maxDepotCode,
                minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
                minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
                minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate, includeHolidayUsageFactor, dialogCode, ssRestrictGeneratePN);
    }

    /**
     * Generates packingnotes for routes passing in collection routeControls
     *
     */
    public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
            long ldeliveryDate, ArrayList routeControls,
            String fromPackDepartment, String toPackDepartment, long lproductionDate, long lpackDeadlineDate, boolean skipDepartments, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID, deliveryDate,
                routeControls, fromPackDepartment, toPackDepartment, productionDate, packDeadlineDate, skipDepartments, dialogCode, ssRestrictGeneratePN);
    }

    /**
     * Generates consignment notes for the given customer within the given
     * department and delivery point ranges
     *
     */
    public void generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID,
            long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber) throws ServerArchipelException {
        // This overload drops the result and does not limit the search to the delivery date only.
        generateConsignmentNoteForCustomer(pl, ldeliveryDate, customerID,
                minDepartmentNr, maxDepartmentNr,minDelPoint, maxDelPoint, externalOrderNumber, false);
    }

    public ArrayList generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID,
            long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber, boolean onDeliveryDateOnly) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        ArrayList consNotes = null;

        Transaction trans = null;
        // Unlike the delivery note method above, this one always wraps pl, even when it is null.
        // The progress calls and endProcess are not guarded.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // The progress bar has one unit, and it is advanced only after a successful commit.
            proxyPL.setNoOfUnitsBar(1);

            TransactionManager tm = TransactionManager.getInstance();
            trans = tm.getTransaction(getSession());

            Customer customer = new Customer(customerID);
            // The customer and its communication method are loaded before generation, so the
            // generator works with a fully populated customer. The communication method is only
            // loaded when the customer has one.
            pdCustomer.loadInfo(trans, customer);
            if (customer.getCommunicationMethod() != null) {
                pdCommunicationMethod.loadInfo(trans, customer.getCommunicationMethod());
            }

            consNotes = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, deliveryDate,
                    customer, null, null, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint, externalOrderNumber, onDeliveryDateOnly);
            trans.commit();
            proxyPL.incrementBar();
        } catch (Exception e) {
            // If the transaction could not be obtained, it is null and there is nothing to roll
            // back. On failure the error goes to the progress listener and the method returns
            // null.
            if (trans != null) {
                trans.rollback();
            }
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e, "", "", false, true, getSession(), null);
        } finally {
            // The transaction is released before the progress process is ended.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
        return consNotes;
    }

    @Override
    public ArrayList generateConsignmentNoteForRoute(CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        ArrayList notes = new ArrayList();
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        ArrayList notesGenCons;
        try {
            Route route = new Route(routeID);
            proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // Stops are turned into route stops that keep the stop number, customer and, when set,
            // the delivery point.
            ArrayList routeStopList = (ArrayList) fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(trans, routeID, deliveryDate));

            // With no stops for the route on this date, the method returns null rather than an
            // empty list, and the finally block still releases the transaction and ends progress.
            if (routeStopList == null || routeStopList.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("No_Customer_Found_"));
                return null;
            }
            // The progress bar gets one unit per stop and is advanced after each stop's commit.
            proxyPL.setNoOfUnitsBar(routeStopList.size());

            Iterator<RouteStop> it = routeStopList.iterator();

            while (it.hasNext()) {
                RouteStop routeStop = it.next();

                // The -1 and null arguments are passed the same way for every stop on the route;
                // only the customer and the route stop change.
                notesGenCons = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, deliveryDate, routeStop.getCustomer(), route, routeStop, -1, -1, null, null, externalOrderNumber, false);
                if (notesGenCons != null) {
                    notes.addAll(notesGenCons);
                }
                // Committing inside the loop makes each stop's notes durable on their own, so a
                // failure on a later stop rolls back only the work since the last commit; notes
                // already committed for earlier stops stay in the database even though the method
                // then returns null.
                trans.commit();
                proxyPL.incrementBar();
            }
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            // On any failure the caller gets null rather than a partial list, so a null result
            // does not mean nothing was written for the route.
            notes = null;
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e, "", "", false, true, getSession(), null);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
        return notes;
    }

    /**
     * Expects a non-null list: a null stop list throws in the for-each loop, and that exception is
     * caught by the caller's generic handler.
     */
    private ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stopList) {
        ArrayList<RouteStop> routeStopList = new ArrayList<RouteStop>();
        for (Stop stop : stopList) {
            RouteStop routeStop = new RouteStop();
            routeStop.setStopNumber(stop.getStopNumber());
            routeStop.setCustomer(stop.getCustomer());
            // The delivery point is copied only when the stop has one, so the route stop keeps
            // whatever default it was created with otherwise.
            if (stop.getDeliveryPoint() != null) {
                routeStop.setDeliveryPoint(stop.getDeliveryPoint());
            }
            routeStopList.add(routeStop);
        }
        return routeStopList;
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a route and a
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param routeID route of the consignment notes
     * @return collection of ConsignmentNotes for a given delivery date and
     * route
     */
    @Override
    public ArrayList getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID) throws ServerArchipelException {
        // Null bounds are passed through, so the business unit range is handled by the data layer;
        // no range is applied here.
        return getConsignmentNotesForRouteAndDate(ldeliveryDate, routeID, null, null);
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a route and a
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param routeID route of the consignment notes
     * @param minBU business unit from which BU on
     * @param maxBU business unit to which BU
     * @return collection of ConsignmentNotes for a given delivery date, route
     * and business unit range
     */
    @Override
    public ArrayList getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdConsignmentNote.getConsignmentNotesForRouteAndDate(trans, deliveryDate, routeID, minBU, maxBU);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a customer and
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param customerID customer of the consignment notes
     * @return collection of ConsignmentNotes for a given delivery date and
     * customer
     */
    @Override
    public ArrayList getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID) throws ServerArchipelException {
        // Null bounds are passed through, so the business unit range is handled by the data layer;
        // no range is applied here.
        return getConsignmentNotesForCustomerAndDate(ldeliveryDate, customerID, null, null);
    }

    /**
     * @brief returns a collection of ConsignmentNotes based on a customer and
     * date
     * @param ldeliveryDate delivery date of the consignment notes
     * @param customerID customer of the consignment notes
     * @param minBU business unit from which BU on
     * @param maxBU business unit to which BU
     * @return collection of ConsignmentNotes for a given delivery date,
     * customer and business unit range
     */
    @Override
    public ArrayList getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(trans, deliveryDate, customerID, minBU, maxBU);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @brief Add a WeighingTicket to the DB and returns the ID of the
     * WeighingTicket
     * @return The ID of the WeighingTicket just inserted
     */
    @Override
    public long addWeighingTicket(WeighingTicket obj) throws ServerArchipelException {
        Transaction trans = null;
        try {
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            trans = TransactionManager.getInstance().getTransaction(getSession());
            WeighingTicket wt = obj;

            boolean chargeSoilWeightOnDeliveryDate = AppServer.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");
            // Only applied when the setting is on, the ticket is a soil ticket and no delivery
            // date was given; an explicit delivery date is never overwritten.
            if (chargeSoilWeightOnDeliveryDate && wt.isSoilTicket() && wt.getDeliveryDate() == null) // soil ticket
            {
                // The search for the next delivery date starts the day after weighing, so a ticket
                // weighed on the 10th is charged on the customer's first delivery day from the
                // 11th onward.
                wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(wt.getWeighingDate(), 1), wt.getCustomer().getID(), -1, 1, true));
            }
            // The same object is passed in and changed, so the caller's ticket also carries the
            // computed delivery date.
            long id = pdWeighingTicket.create(trans, obj);
            trans.commit();
            return id;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @param pl is the callback object which the method should report to
     * @param sc is the selection criteria which will be used in the search
     * @return returns an ArrayList (associated with SelectionCriteria object)
     * containing all WeighingTicket objects matching the search criteria
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getAllWeighingTicketsForSearchField(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingTicket.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins);
        } finally {
            // The transaction is released only when one was obtained.
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * @param weighingTicketID
     * @return boolean indicating if the weighing ticket with given ID is a
     * transfer ticket
     * @throws ServerArchipelException
     */
    @Override
    public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingTicket.isTransferTicket(trans, weighingTicketID);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    @Override
    public DTORemoteDataContainerInfo getWeighingTicketSRCDataContainer(CallbackObject pl, SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        ITableRowHelper tableRowHelper = new WeighingTicketSRCTableRowHelper(getSession().getCurrentLanguage());
        RemoteDataContainer weighingTicketSearchDataContainer = new RemoteDataContainer(getAllWeighingTicketsForSearchField(pl, sc, possibleStatuses, possibleOrigins), tableRowHelper, false);
        // The container is registered under a fixed name, so a new search replaces the earlier one
        // under that key; destroyWeighingTicketSRCDataContainer removes it by the same name.
        AppServer.registerRemoteDataContainer("weighingTicketSearchDataContainer", weighingTicketSearchDataContainer);
        return weighingTicketSearchDataContainer.getDTORemoteDataContainerInfo("weighingTicketSearchDataContainer");
    }

    @Override
    public void destroyWeighingTicketSRCDataContainer() {
        AppServer.destroyRemoteDataContainer("weighingTicketSearchDataContainer");
    }

    @Override
    public ArrayList getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, ArrayList possibleStatuses) throws ServerArchipelException {
        // This query runs without a transaction from this manager.
        return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
    }

    /**
     * The goal of this method is to remove weighing tickets en masse.
     *
     * @param progress
     * @param soil
     * @param clean
     * @param processed
     * @param inProgress
     * @param cancelled
     * @param ldate
     * @throws ServerArchipelException
     */
    @Override
    public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        ArrayList weighingTickets = null;
        int deleted = 0;
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Clean_Up2"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : "") + " " + (clean ? getResourceBundle().getString(" proxyPL_Message40") : "") + (processed ? getResourceBundle().getString(" proxyPL_Message32") : "") + " " + (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " " + (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date);
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // With both soil and clean selected, or neither, no soil condition is added. This
            // criteria object is built here but not passed to the clean-up query, which receives
            // the flags directly.
            if (soil && !clean) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            }
            if (!soil && clean) {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try {
                weighingTickets = pdWeighingTicket.getCollectionForCleanUp(trans, soil, clean, processed, inProgress, cancelled, date);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                // The finally block calls endProcess again after this early return, so the
                // listener receives endProcess twice on this path.
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            if (weighingTickets == null || weighingTickets.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                // The finally block also ends the process, so on an empty selection endProcess is
                // called twice.
                proxyPL.endProcess(getSession());
                return;
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            WeighingTicket wt = null;
            Iterator it = weighingTickets.iterator();
            while (it.hasNext()) {
                wt = (WeighingTicket) it.next();
                // Each ticket is removed in the shared transaction and is committed only at the
                // end, or on a cancel or an error.
                pdWeighingTicket.remove(trans, wt.getID());
                deleted++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(deleted + " " + getResourceBundle().getString(" proxyPL_Message42"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage2"));
            if (trans != null) {
                // A user cancel keeps the tickets deleted so far: the transaction is committed,
                // not rolled back, and the deleted count reported is the number actually removed
                // before the cancel.
                trans.commit();
            }
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            if (trans != null) {
                // This commit runs on every exit once a transaction exists, including the early
                // returns for a failed lookup or an empty result and the generic exception path,
                // so any removals already done are committed even after an error.
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * The goal of this method is to cancel selected weighing tickets en masse
     * directly.
     *
     * @param progress
     * @param soil
     * @param lminDate
     * @param lmaxDate
     * @param minCustomerNr
     * @param maxCustomerNr
     * @param minTicketNr
     * @param maxTicketNr
     * @param onlyZeroWeights
     * @throws ServerArchipelException
     */
    @Override
    public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        ArrayList weighingTickets = null;
        int cancelled = 0;

        try {
            proxyPL.startProcess();
            proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_Cancel"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")) + (onlyZeroWeights ? getResourceBundle().getString(" proxyPL_Message47") : ""));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            // Exactly one of soil or clean tickets is cancelled per run; there is no option to
            // cover both kinds at once.
            if (soil) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            } else {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            // The bounds use two operator codes on the same field, which together limit date,
            // ticket number and customer number to the given ranges.
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, Long.valueOf(minTicketNr), 9);
            sc.addCondition("ticketNumber", 5, Long.valueOf(maxTicketNr), 9);
            sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNr), 9);
            sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNr), 9);

            trans = TransactionManager.getInstance().getTransaction(getSession());
            long status_id = 0;
            try {
                // The status ID is resolved before any ticket is loaded; if it cannot be found,
                // nothing is changed and the process ends early.
                status_id = HelperService.getIDByCode(trans, "STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40"); // status CANCELLED
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
                // The finally block calls endProcess again after this return, so the listener
                // receives endProcess twice on this path.
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }

            try {
                weighingTickets = pdWeighingTicket.getCollectionForCancel(trans, sc, onlyZeroWeights);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                proxyPL.endProcess(getSession());
                ExceptionHandlerServer.handle(e);
                return;
            }
            if (weighingTickets == null || weighingTickets.size() == 0) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
                // The finally block also ends the process, so on an empty selection endProcess is
                // called twice.
                proxyPL.endProcess(getSession());
                return;
            }

            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
            proxyPL.setMessage("--------------------------------------------------");
            WeighingTicket wt = null;
            Iterator it = weighingTickets.iterator();
            while (it.hasNext()) {
                wt = (WeighingTicket) it.next();
                // Setting the status and storing the ticket cancels it; tickets stay in the
                // database, unlike clean-up, which removes them.
                wt.setStatus(new Status(status_id));
                pdWeighingTicket.store(trans, wt);
                cancelled++;
                proxyPL.setMessage("  " + ABSUtil.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + wt.getWeighingDate());
            }
            proxyPL.setMessage("--------------------------------------------------");
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString(" proxyPL_Message48"));
        } catch (ProcessCancelledException pce) {
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("proxyPL_Message141"));
            if (trans != null) {
                // As with clean-up, cancelling the process keeps the tickets already set to the
                // cancelled status; the count in the message matches what was stored.
                trans.commit();
            }
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            if (trans != null) {
                // Runs on every exit with an open transaction, so tickets stored before an
                // unexpected exception are still committed rather than rolled back.
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * The goal of this method is to reprint selected weighing tickets en masse
     * directly.
     *
     * @param progress
     * @param soil
     * @param lminDate
     * @param lmaxDate
     * @param minCustomerNr
     * @param maxCustomerNr
     * @param minTicketNr
     * @param maxTicketNr
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, long minTicketNr, long maxTicketNr) throws ServerArchipelException {
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        Transaction trans = null;
        ArrayList weighingTickets = null;
        try {
            proxyPL.startProcess();
            proxyPL.setMessage(String.valueOf(new java.util.Date(System.currentTimeMillis())) + " " + getResourceBundle().getString(" proxyPL_Message1") + " " + getSession().getSysUserProfile().getName() + " " + getResourceBundle().getString("started_reprint"));
            proxyPL.setMessage(" ");
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + String.valueOf(minDate) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxDate));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
            proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
            proxyPL.setMessage(" ");

            SelectionCriteria sc = new SelectionCriteria();
            if (soil) {
                sc.addCondition("soilTicket", 1, "Y", 9);
            } else {
                sc.addCondition("soilTicket", 1, "N", 9);
            }
            sc.addCondition("weighingDate", 4, minDate, 9);
            sc.addCondition("weighingDate", 5, maxDate, 9);
            sc.addCondition("ticketNumber", 4, Long.valueOf(minTicketNr), 9);
            sc.addCondition("ticketNumber", 5, Long.valueOf(maxTicketNr), 9);
            sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNr), 9);
            sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNr), 9);
            trans = TransactionManager.getInstance().getTransaction(getSession());
            try {
                weighingTickets = pdWeighingTicket.getCollectionForReprint(trans, sc);
            } catch (Exception e) {
                proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
                ExceptionHandlerServer.handle(e);
                // The finally block still releases the transaction on this early return.
                // Reprinting only reads data, so nothing is committed.
                return null;
            }
        } catch (ProcessCancelledException e) {
            // cancelled by the user: return what has been loaded so far
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return weighingTickets;
    }

    /**
     * @brief processes a single weighingticket within its own transaction
     * @param wt the weighing ticket to process
     * @throws ServerArchipelException
     */
    @Override
    public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The ticket's processing and the commit share one transaction; on failure it is
            // rolled back and the error goes to the handler instead of being rethrown here.
            deliveryService.processWeighingTicketWithinTrans(trans, wt);
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException {
        // An empty or null array returns before any transaction is opened.
        if (weighingTicketIds == null || weighingTicketIds.length == 0) {
            return;
        }
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            WeighingTicket wt = null;
            // All tickets are processed in a single transaction, so one failure rolls back every
            // ticket in the batch, unlike processWeighingTicket, which handles one ticket per
            // transaction.
            for (int i = 0; i < weighingTicketIds.length; i++) {
                wt = new WeighingTicket(weighingTicketIds[i]);
                deliveryService.processWeighingTicketWithinTrans(trans, wt);
            }
            trans.commit();
        } catch (Exception ex) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllWeighingTicketLines(SelectionCriteria sc) throws ServerArchipelException {
        // This overload always returns null and ignores the criteria.
        return null;
    }

    @Override
    public ArrayList getAllWeighingTicketLines(long weighingTicketID) throws ServerArchipelException {
        // Lines are loaded by ticket ID without a transaction from this manager.
        return pdWeighingTicketLine.loadAll(weighingTicketID);
    }

    @Override
    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine obj) throws ServerArchipelException {
        return addWeighingTicketLineRetObj(obj, null);
    }

    public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdWeighingTicketLine.create(trans, obj);
            // The commit comes before loadInfo and the export, so the line is stored even if
            // reloading or the CSV export fails afterwards.
            trans.commit();
            pdWeighingTicketLine.loadInfo(trans, obj);
            // Export is skipped when the path is null or empty. Added lines are marked "+".
            if (exportPath != null && !exportPath.equals(""))
                new ExportWeighingLinesToCSV(getSession(), exportPath).addLine(trans, "+", obj.getID());
            return obj;
        }
        finally
        {
                // releaseTransaction is called without a null check here, unlike most methods
                // below, so it is also reached when getTransaction threw.
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delegates with a null path, so no CSV export happens.
     */
    public java.sql.Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj) throws ServerArchipelException
        {
            return updateWeighingTicketLineRetTimestamp(obj, null);
        }

    public java.sql.Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException
        {
            Transaction trans = null;
            try
            {
                trans = TransactionManager.getInstance().getTransaction(getSession());
                pdWeighingTicketLine.store(trans, obj);
                trans.commit();
                pdWeighingTicketLine.loadInfo(trans, obj);
                // Export is skipped when the path is null or empty. Updated lines are marked "*",
                // and the returned timestamp is the one reloaded after the commit.
                if (exportPath != null && !exportPath.equals(""))
                    new ExportWeighingLinesToCSV(getSession(), exportPath).addLine(trans, "*", obj.getID());
                return obj.getTimestamp();
            }
            finally
            {
                    TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

        public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException
            {
                // The "-" export line is written before the removal, with no transaction, so it is
                // written even if the removal then fails.
                if (exportPath != null && !exportPath.equals(""))
                    new ExportWeighingLinesToCSV(getSession(), exportPath).addLine(null, "-", id);
                deleteWeighingTicketLine(id);
            }

        public void deleteWeighingTicketLine(long id) throws ServerArchipelException
            {
                // No transaction is passed, so the removal does not share a transaction with the
                // export above.
                pdWeighingTicketLine.remove(id);
            }

    public java.util.ArrayList getFutureAdjustments(long pnDistributionPointID, long pnProductID, long pnSizeDefinitionID, long pnFinishingMethodID, int pnPopulateShowOption) throws ServerArchipelException
    {
        return pdDeliveryVariations.getFutureAdjustments(pnDistributionPointID, pnProductID, pnSizeDefinitionID, pnFinishingMethodID, pnPopulateShowOption);
    }

    public java.util.ArrayList getAllUnrelatedLoans(long customerID, boolean pbIsPendingOnly, long lfromdate, String txt) throws ServerArchipelException
    {
        Date pdDate = ABSUtil.fromLongToDate(lfromdate);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdUnrelatedLoan.getCollection(trans, customerID, pbIsPendingOnly, pdDate, txt);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void saveAllUnrelatedLoans(java.util.ArrayList pdUnrelatedLoans) throws ServerArchipelException
    {
        Transaction trans = null;
        // A null list returns before any transaction is opened. An empty list still opens and
        // commits one.
        if (pdUnrelatedLoans == null)
            return; // nothing to save
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            for(java.util.Iterator<UnrelatedLoan> it = pdUnrelatedLoans.iterator(); it.hasNext();)
            {
                UnrelatedLoan ul = it.next();
                pdUnrelatedLoan.storeInfo(trans, ul);
            }
            // All loans are committed together after the loop, so they are stored in a single
            // transaction.
            trans.commit();
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesFromRouteControls(trans, sc);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException
    {
        Transaction trans = null;
        java.sql.Date drivingDate = ABSUtil.fromLongToDate(pnDrivingDate);
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForCustomerForDay(trans, customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, drivingDate);
        }
        finally
        {
                if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Get all Delivery Schemes and associated routes for the customer screen
     * @param dayID driving day
     * @param dScheme delivery scheme to get the routes for
     * @return list of delivery schemes and routes, empty when dScheme is null
     * @throws ServerArchipelException
     */
    public java.util.ArrayList getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme) throws ServerArchipelException
    {
        // A null scheme returns an empty list without opening a transaction.
        if(dScheme == null)
        {
            return new ArrayList<RouteStop>();
        }

        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(trans, dayID, dScheme);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID) throws ServerArchipelException
    {
            return getAllRoutesForDay(dayID, null);
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, String isActive) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDay(trans, dayID, isActive);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive) throws ServerArchipelException
    {
        // -999 is passed on as the notByOwnerFlagID.
        return getAllRoutesForDay(dayID, pnPlantID, psIsActive, -999);
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive, long notByOwnerFlagID) throws ServerArchipelException
    {
        // notByOwnerFlagID is converted with fromLongToDate and passed on as a date, so the value
        // is used as a date.
        java.sql.Date pdDate = ABSUtil.fromLongToDate(notByOwnerFlagID);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDay(trans, dayID, pnPlantID, psIsActive, pdDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDay(long dayID, long pnPlantID, String psIsActive, boolean sortByDriverProgram) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDay(trans, dayID, pnPlantID, psIsActive, sortByDriverProgram);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDayAndSystemUser(long dayID, long sysUserId, String psIsActive) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDayAndSystemUser(trans, dayID, sysUserId, psIsActive);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllActiveRoutesForTSPWB(long dayID, long customerID, long activeDate) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.getAllActiveRoutesForTSPWB(trans, dayID, customerID, activeDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long activeDate) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.getAllActiveRoutesForTS(trans, plantID, dayID, customerID, activeDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForDayDistrictRouteManager(long dayID, long pnPlantID, String psIsActive, long notByOwnerFlagID, String districtFrom, String districtTo, long routeManagerFrom, long routeManagerTo) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesForDayDistrictRouteManager(trans, dayID, pnPlantID, psIsActive, ABSUtil.fromLongToDate(notByOwnerFlagID), districtFrom, districtTo, routeManagerFrom, routeManagerTo);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesValidForDay(long dayID, long plantID, String psIsActive, long ldrivingdate)throws ServerArchipelException
    {
        Transaction trans = null;
        Date drivingdate = ABSUtil.fromLongToDate(ldrivingdate);
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllRoutesValidForDay(trans, dayID, plantID, psIsActive, drivingdate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRoutesForCombo(long pnPlantID, String psIsActive, boolean pbDistinctRouteNumbers) throws ServerArchipelException
    {
        // Neither branch opens a transaction.
        if (!pbDistinctRouteNumbers)
            return pdRoute.getAllRoutesForCombo(pnPlantID, psIsActive);
        else
            return pdRoute.getAllUniqueRoutesForCombo(pnPlantID, psIsActive);
    }

    public java.util.ArrayList getAllActiveCustomersForRoute(long lRouteID, long clearedPricesOrdersOwnerShipFlagID, long pnLongDrivingDate)throws ServerArchipelException
    {
        java.sql.Date pnDrivingDate = ABSUtil.fromLongToDate(pnLongDrivingDate);
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRoute.getAllActiveCustomersForRoute(trans, lRouteID, clearedPricesOrdersOwnerShipFlagID, pnDrivingDate);
        }
        finally
        {
            if (trans!=null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PersistentObject getFirstRouteForCustomer(long plantID, long customerID, long deliveryPointID, byte dayNumber)throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The transaction is opened and released but not passed to the route lookup.
            return pdRoute.getFirstRouteForCustomer(plantID, customerID, deliveryPointID, dayNumber);
        }
        finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public RouteStop getRouteStopForCustomerForDate(long customerID, long pnDateStop, long deliveryPointID) throws ServerArchipelException
    {
        Date dateStop = ABSUtil.fromLongToDate(pnDateStop);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // -1 is passed as the last argument of the lookup.
            return deliveryService.getRouteStopForCustomerForDate(trans, customerID, dateStop, deliveryPointID, -1l);
            
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public RouteStop getRouteStopForCustomerForRoute_WithSetOutgoingRoute(long pnUnitIDScannedParam, long customerID, long routeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Runs on the same transaction as the lookup below. It is never committed here, so
            // whether the change persists depends on how the transaction is released.
            try{
                ScanProcedures sp = new ScanProcedures(getSession(),trans);
                sp.setOutgoingRouteAsPlannedOutRoute(pnUnitIDScannedParam);
            }catch(Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            return pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Passing a null date is the only difference from the dated overload below.
            return pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID,null);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long longActiveDate) throws ServerArchipelException
    {
        Date activeDate = ABSUtil.fromLongToDate(longActiveDate);
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.getRouteStopForCustomerForRoute(trans, customerID, routeID, activeDate);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Performs the complete deletion of a Route stop
     * Restrictions:
        The stop cannot be deleted while an active stop exists for it.
        When routes are obligated and the customer has no other stop on the driving day, the stop cannot be deleted
        if the customer has garment delivery days and no other stop with garment delivery days.
        When routes are obligated, the Delivery Schemes of the stop are collected and, if the customer has no other stop
        on the driving day, deleted.
        Afterwards Customer Delivery Schemes without RouteStop for the driving day are removed and the delivery days cleaned.
     *
     * @param pnRouteStopID ID of the RouteStop
     * @throws ServerArchipelException
     */
    public void deleteRouteStop(long pnRouteStopID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // This check runs before anything is read or changed. A stop with an active stop
            // aborts the whole deletion, and the catch below turns that into a WarningException.
            if (pdStop.existsActiveStop(trans,pnRouteStopID))
                throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in") + getResourceBundle().getString("msgfor_a_future_date"));
            // The ROUTEOBLIGATED setting decides whether the garment-day check, scheme deletion
            // and scheme cleanup run at all.
            boolean isRouteObligated = AppServer.getBooleanSettingValue("ROUTEOBLIGATED");
            RouteStop rs = new RouteStop(pnRouteStopID);
            pdRouteStop.loadInfo(trans, rs);
            // The route is loaded only for its driving day. The stop count and the cleanup both
            // need that day ID, so this load must stay after the RouteStop load and before those
            // calls.
            pdRoute.loadInfo(trans, rs.getRoute()); //only load to get driving day

            // The count includes the stop being deleted, so "other stops" holds only when the query
            // reports more than one stop for this customer and driving day. That flag controls both
            // the garment-day restriction and whether schemes are deleted.
            boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(trans, rs.getCustomer().getID(), rs.getRoute().getDrivingDay().getID()) > 1;

            // Seeded with "-1" so the ID list is never empty even when no schemes are found; each
            // scheme adds ",<id>", so schemes 12 and 15 give "-1,12,15". This string is what the
            // later cleanup is given.
            StringBuilder result = new StringBuilder("-1");//seed value

            if (isRouteObligated)
            {
                if (!otherStops)
                {
                    // Delivery days of type 2 are only checked when routes are obligated and the
                    // customer has no other stop that day. If any exist, the deletion is allowed
                    // only while another stop still carries garment delivery days.
                    boolean storeEDI = (pdCustomer.getAllDeliveryDays(trans, rs.getCustomer().getID(), 2).size() > 0);
                    if (storeEDI)
                    {
                        //Check whether customer still has other routestops that have garment delivery days
                        boolean otherStopsWithDays = pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(trans, rs.getCustomer().getID(), pnRouteStopID);
                        if (!otherStopsWithDays)
                            throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other"));
                    }
                }
                //Get schemes
                java.util.ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(trans, rs.getID());
                if (deliverySchemesPerStop != null)
                {
                    for(java.util.Iterator it = deliverySchemesPerStop.iterator();it.hasNext();)
                    {
                        DeliverySchemesPerStop dsps = (DeliverySchemesPerStop)it.next();
                        //Create list
                        ABSUtil.concatenateStringsToStringBuilder(result, new String[]{",", dsps.getDeliveryscheme().getID() + ""});
                        //And delete the delivery scheme if the customer has no other stop
                        if (!otherStops)
                            deliveryService.deleteDeliveryScheme(trans, rs.getCustomer().getID(), dsps.getDeliveryscheme().getID(), dsps.getDay().getID(), rs.getDeliveryPoint() == null ? -1 : rs.getDeliveryPoint().getID(), false);
                    }
                }
            }
            String sCustomerSchemeIDs = result.toString();
            // A NoDataFoundException on removal is swallowed, so a stop that is already gone does
            // not stop the cleanup and commit.
            try
            {
                pdRouteStop.remove(trans, pnRouteStopID);
            }
            catch(NoDataFoundException nde)
            {// nothing left to remove
            }
            //Cleanup
            if (isRouteObligated)
                pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(trans, rs.getCustomer().getID(), rs.getRoute().getDrivingDay().getID(), sCustomerSchemeIDs);//Cleanup
            // Runs whether or not routes are obligated, and always after the removal.
            pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(trans, rs.getCustomer().getID());//Cleanup

            trans.commit();
        }catch (Exception ex)
        {
            ExceptionHandlerServer.addToLog(ex.getMessage());
            if (trans != null) trans.rollback();
            throw new WarningException(ex.getMessage(),ex.getMessage());
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllRouteStops(long routeID) throws ServerArchipelException
    {
        return pdRouteStop.loadAll(routeID);
    }

    public java.util.ArrayList getAllRouteStops(long routeID, boolean excludeDeactivated) throws ServerArchipelException
    {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.loadAll(trans, routeID, excludeDeactivated);
        }
        finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getFutureRouteStops(RouteStop rs) throws ServerArchipelException
    {
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.getFutureStops(trans, rs);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateAllRouteStops(long routeID, java.util.ArrayList routeStops) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteStop.storeAll(trans, routeID, routeStops);
            trans.commit();
        }
        catch(ServerArchipelException sae)
        {
            ExceptionHandlerServer.handle(sae);
            if (trans != null) trans.rollback();
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * isAllowedStopNumber returns whether the stop number of the given RouteStop is allowed in the given period.
     * @param rs RouteStop for which a check is needed
     * @param ldateactive date at which the stop should become active
     * @param ldateinactive date at which the stop should become inactive
     * @param checkCustomer whether the customer is part of the check
     * @return boolean true if the RouteStop can be created or updated or the check failed, false otherwise
     * @throws ServerArchipelException
     */
    public boolean isAllowedStopNumber(RouteStop rs, long ldateactive, long ldateinactive, boolean checkCustomer) throws ServerArchipelException
    {
        Date dateactive = ABSUtil.fromLongToDate(ldateactive);
        Date dateinactive = ABSUtil.fromLongToDate(ldateinactive);
        Transaction trans = null;
        boolean allowed = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allowed = pdRouteStop.isAllowedStopNumber(trans, rs, dateactive, dateinactive,checkCustomer);
        }catch (ServerArchipelException sae)
        {
            ExceptionHandlerServer.handle(sae);
        }finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return allowed;
    }

    public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdRouteStop.hasRouteStopsForCustomerAndRoute(trans, customerID, routeID);
        }
        finally
        {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public java.util.ArrayList getAllSortBatchDefinitionsContents(long lBatchID) throws ServerArchipelException
    {
        return pdRouteStop.getAllSortBatchDefinitionsContents(lBatchID);
    }

    public java.util.ArrayList getContentsPerSortBatch(long lSortBatchDefinitionID) throws ServerArchipelException
    {
        return pdRouteStop.getContentsPerSortBatch(lSortBatchDefinitionID);
    }

    public java.util.ArrayList getAllSoilCountRoutesFromRouteControls(long ldate, long plantid, String isactive)throws ServerArchipelException
    {
        Date date = ABSUtil.fromLongToDate(ldate);
        return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantid, isactive);
    }

    public java.util.ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID) throws ServerArchipelException
    {
        ArrayList infoRoute = null;
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.getFirstRouteForGarmentsFromToday(trans, customerID, deliveryPointID);
        }finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	/**
	 * Creates a correction packing note with status code 20 of type PN and fills the defaults that
	 * are not set. Returns the new ID, or 0 when a ServerArchipelException causes a rollback.
	 */
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNote pn = obj;
			pn.setStatus(deliveryService.getStatus(trans, "PN", "20")); 
			
			if (getSession().getWorkstation().getPlantDepartment() != null) {
				pn.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
			}else{				
				// Without a workstation department, the first department of the current plant is
				// used. When the plant holds none in memory, they are loaded from the database,
				// and that list must not be empty.
				ArrayList<PlantDepartment> deps = getSession().getCurrentBusinessUnit().getPlant().getAllPlantDepartments();
				if (deps == null || deps.isEmpty()) {
					long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
					deps = pdPlantDepartment.loadAll(trans, plantID);			
				}
				pn.setPlantDepartment(deps.get(0));			
			}
			if (pn.getProcessBU() == null) {
				pn.setProcessBU(getSession().getCurrentBusinessUnit());
			}
			if (pn.getProcessBU().getPlant() == null){
				// Look up the plant of the process business unit when it is missing.
				long idPlant = HelperService.getIDByCode(trans, "BUSINESSUNIT", "BUSINESSUNIT_ID", "PLANT_ID", Long.valueOf(pn.getProcessBU().getID()));
				pn.getProcessBU().setPlant(new Plant(idPlant));
			}
			if (hasInternalCalcAndOverallUniqueID && pn.getInternalProcessingBU() == null){
				pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
			}
			// The invoice business unit is only derived when there is no corrected note number or
			// no invoice BU. It comes from the product of the first line, so the first line
			// decides for the whole note. A note without lines falls back to the current business
			// unit.
			if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU()==null){
				PackingNoteLine pnl;
				if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0){
					pnl = pn.getAllPackingNoteLines().get(0);
					Product product = pnl.getProduct();
					pn.setInvoiceBU(
							pdProduct.getInvoiceBusinessUnit(trans, pn.getCustomer().getID(), product.getID(), hasInternalCalcAndOverallUniqueID));
					
					ArrayList contents;
					for (Iterator it = pn.getAllPackingNoteLines().iterator(); it.hasNext();) {
						pnl = (PackingNoteLine) it.next();
						// A failure to load pack contents for one line is handled and skipped.
						// That line keeps its product as it was, and the other lines and the note
						// creation still go ahead.
						try {
							contents = pdPackContent.getAggregateContent(trans, pnl.getProduct().getID(), pn.getDeliveryDate());
							if (contents != null) {
								pnl.getProduct().setAllPackContents(contents);
								pnl.getProduct().setPack(true);
							}

						} catch (Exception ex) {
							ExceptionHandlerServer.handle(ex, "", "", false, true, getSession(), null);
						}
					}		
				}else {
							pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
				}
			}
			pn.setTransportArticle(new TransportArticle(AppServer.getInstance().getDefaultForTable(trans,
					"TRANSPORTARTICLE", getSession().getLocale())));
			// The distribution point must be set, because its delivery point is read here without
			// a null check. The route stop lookup below depends on this value.
			pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
			pn.setSequenceNumber((byte)1);
			pn.setOccupancy((short)100);
			pn.setCleanReturn(false);
			pn.setOrigin(3);
			pn.setOriginalDate(pn.getDeliveryDate());
			pn.setEndDateForUse(pn.getDeliveryDate());
			pn.setProductionDate(pn.getDeliveryDate());
			RouteStop routeStop = null;
			DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
			RouteControl rc=null;
			// Finding the route, route control and stop is best effort. Any failure here is
			// handled and the note is still created, possibly without a route, with rc left null.
			try {
				routeStop=deliverySchemesProcedures.getRouteStopForCustomer(trans,pn.getDeliveryDate(), pn.getCustomer().getID(), pn.getDeliveryPoint().getID(), pn.getProcessBU().getPlant(), 0L);
				if (routeStop != null) {
					pn.setRoute(routeStop.getRoute());							
					rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, pn.getRoute().getID(), pn.getDeliveryDate());
					if (rc != null) {
						deliveryService.determineAndFillStop(trans, null , pn, rc, false);	
					}
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, "", "", false, true, getSession(), null);
			}
			long id = pdPackingNote.create(trans, obj);	
			
			// rc can still be null at this point, when no route stop or route control was found.
			// It is passed to the update as it is.
			pdRouteControl.updateRouteControlPackingStatus(trans, rc);
			trans.commit();
			return id;
		} catch (ServerArchipelException e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}

		}
	}

	
	/**
	 * Cancels the note through DeliveryNoteProcessing, using the ID of status code 40 of type PN.
	 * On any exception the work is rolled back and the error is handled, not thrown.
	 */
	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Status status=deliveryService.getStatus(trans,"PN", "40");
			DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(this.getSession(),trans); 
			deliveryNoteProcessing.cancelPackingNote(trans,null,pn,status.getID(), false);		
			
			trans.commit();
		} catch (Exception e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return;
		}finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routestop_id)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(trans, customerID,
					dayID, routestop_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getPackingNotesForRouteControls(ArrayList routes, String minPlantDep, String maxPlantDep,
			boolean fromGeneration) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getPackingNotesForRouteControls(trans, routes, minPlantDep, maxPlantDep,
					fromGeneration);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when loading fails, because the exception is handled and st has not been
	 * assigned yet.
	 */
	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException {
		Transaction trans = null;
		Stop st = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			st = pdStraightEvenReturn.getStopMinInfo(trans, stopID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return st;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return st;
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControl, false);
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, boolean onlySoilCounted)
			throws ServerArchipelException {
		// A stop_id and distributionPoint_id of -1 are passed to mean no filter on stop or
		// distribution point.
		return getAllDeliveriesAndPickUps(routeControl, onlySoilCounted, -1L, -1L);
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted)
			throws ServerArchipelException {
		return getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, -1L, -1L);
	}

	
	/**
	 * Get all deliveries and pick up information for the routecontrol.
	 * 
	 * @param routeControl
	 * @param onlySoilCounted
	 *            true for only the packing notes with soil
	 * @param stop_id
	 *            id of the stop by which the resultset should be filtered
	 * @param distributionPoint_id
	 *            id of the distributionPoint by which the resultset should be filtered
	 * @return ArrayList
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, boolean onlySoilCounted, long stop_id, long distributionPoint_id)
	throws ServerArchipelException{
		
		// A single route control is wrapped in a one-element RouteControlsArray, so there is only
		// one implementation to serve both cases.
		ArrayList data = new ArrayList(1);
		data.add(routeControl);
		RouteControlsArray routeControls = new RouteControlsArray(data);
		return getAllDeliveriesAndPickUps(routeControls,onlySoilCounted,stop_id, distributionPoint_id);
	}

	/**
	 * Get all deliveries and pick up information for all routecontrols in the routeControls.
	 * 
	 * @param routeControls
	 * @param onlySoilCounted
	 *            true for only the packing notes with soil
	 * @param stop_id
	 *            id of the stop by which the resultset should be filtered
	 * @param distributionPoint_id
	 *            id of the distributionPoint by which the resultset should be filtered
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id)
			throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.getAllDeliveriesAndPickUps(trans, routeControls, onlySoilCounted, stop_id, distributionPoint_id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id,
			boolean checkOnPLPCEndDate) throws ServerArchipelException {

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.getAllDeliveriesAndPickUps(trans, routeControls, onlySoilCounted, stop_id, distributionPoint_id,
					checkOnPLPCEndDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * ldate is converted to a java.sql.Date before the transaction is opened. It is used as the
	 * invoice date of the pick-up query, and 0 is returned on failure.
	 */
	public long getQtyToPick(long custID, long stopID, long productID, long sizeDefID, long finMethodID, long ldate)
			throws ServerArchipelException {
		Transaction trans = null;
		Date invoiceDate = ABSUtil.fromLongToDate(ldate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStraightEvenReturn.getQtyToPick(trans, custID, stopID, productID, sizeDefID, finMethodID, invoiceDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateAllDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControl,allDeliveriesAndPickUps);
	}

	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls,allDeliveriesAndPickUps);
	}

	public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		ArrayList data = new ArrayList(1);
		data.add(routeControl);
		RouteControlsArray rca = new RouteControlsArray(data); 		
		processDeliveriesAndPickUps(rca,allDeliveriesAndPickUps);
		
	}

	public void processDeliveriesAndPickUps(RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.processDeliveriesAndPickUps(trans, routeControls, allDeliveriesAndPickUps);
			trans.commit();
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), this.getResourceBundle().getString(
					"Packingnote_is_locked"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateStraightEvenReturnRecords(RouteControl rc) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
				new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateStraightEvenReturnRecords(rc);
	}

	public void updateStraightEvenReturnRecordsForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}

	public int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID,
			long sizeID, long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException {
		// Returns how many units exceed the weekly free-of-charge allowance for one product, size
		// and finishing. Outstanding delivery variations, packing note lines and orderedQty are
		// summed over the calendar week of the delivery date. Example: free 10, variations 4,
		// lines 3, ordered 5 gives 12, so 2 is returned; a sum of 10 or less returns 0.
		int amDV;
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date startDate = ABSUtil.getDateFirstDayOfWeek(deliveryDate);
			Date endDate = ABSUtil.getDateLastDayOfWeek(deliveryDate);
			int qtyFreeOfCharge = 0;
			int freeFrequency = 0;
			int splitinvoices = pdCustomer.getCustomerSplitInvoices(trans, customerID);
			// A split-invoices value of 2 takes the free quantity from the standard delivery line
			// of the distribution point; every other value takes it from the product list per
			// customer. When neither record exists, both values stay 0 and the result is 0.
			if (splitinvoices == 2) {
				StandardDeliveryLine sdl = pdStandardDeliveryLine.getStandardDeliveryLine(trans, distributionPointID,
						productID, sizeID, finishingID, deliveryDate);
				if (sdl != null) {
					qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
					freeFrequency = sdl.getFreeQtyFrequency();
				}
			} else {
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, deliveryDate,
						customerID, productID, sizeID, finishingID);
				if (plpc != null) {
					qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
					freeFrequency = plpc.getFreeQtyFrequency();
				}
			}
			// The excess is only counted when a free quantity is set and no free frequency is set.
			// Any other combination returns 0 without querying variations or lines.
			if (qtyFreeOfCharge != 0 && freeFrequency == 0) {
				// The id is handed to the variation query together with the week range, so the
				// count can treat that variation record apart from the others.
				amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(trans, customerID, productID,
						sizeID, finishingID, startDate, endDate, id);
				int amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(trans, customerID, productID, sizeID,
						finishingID, startDate, endDate);
				if (amDV + amPNL + orderedQty <= qtyFreeOfCharge)
					return 0;
				return amDV + amPNL + orderedQty - qtyFreeOfCharge;
			} else
				return 0;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void cleanUpPickUpQuantities(CallbackObject progress, long lfromPickUpDate, long ltoPickUpDate, long minCustomerNo,
			long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo, long minDistributionPointNo,
			long maxDistributionPointNo, String statusCode, int action) throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = 
			new StraightEvenReturnProcessing(this.getSession(), new DeliverySchemeProcedures());
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress, lfromPickUpDate, ltoPickUpDate, minCustomerNo,
				maxCustomerNo, minDepartmentNo, maxDepartmentNo, minDistributionPointNo, maxDistributionPointNo, statusCode, action);

	}

	/**
	 * By default this does not restrict the result to schemes active today or in the future.
	 */
	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active) throws ServerArchipelException {
		return geAllDeliverySchemesPerStop(customerID,active,false);
	}

	
	/**
	 * Unlike most read methods here, exceptions are not handled and pass on to the caller. The
	 * transaction is still released.
	 */
	/**
	 * The stops of the plant's routes on the driving date (all routes, or those numbered from
	 * minRouteNumber to maxRouteNumber) that an external route optimizer may order.
	 */
	public ArrayList getAllStopsForExternalRouteOptimization(long ldrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStop.getAllStopsForExternalRouteOptimization(trans, ABSUtil.fromLongToDate(ldrivingDate), minRouteNumber, maxRouteNumber, allRoutes, plantID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList geAllDeliverySchemesPerStop(long customerID, boolean active, boolean activeTodayAndFuture) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(trans, customerID, active, activeTodayAndFuture);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * 	Checks whether the route stop is defined for the customer or for another customer.
	 * @throws ServerArchipelException 
	 * 	 
	 */
	public int isRouteStopDefined(long customerID, long routeID,int stopNumber, long deliveryPointID, long endDateL) throws ServerArchipelException {
		Date endDate = ABSUtil.fromLongToDate(endDateL);
		
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// A result of -1 means the route and stop number are not defined for this customer. In
			// that case only the check for another customer can separate result 1 from result 0.
			long id=pdRouteStop.isRouteStopDefinedForCustomer(trans, customerID,routeID,stopNumber);
			if (id!=-1){
				RouteStop rs=new RouteStop(id);
				pdRouteStop.loadInfo(trans, rs);
				boolean isActiveAtEndDate=false;
				if (rs.isActive()){
					// The end date counts as active when it lies on or after the active date and
					// strictly before the inactive date. It is only checked for an active route
					// stop; an inactive one returns 5 straight away.
					isActiveAtEndDate=(ABSUtil.compareSQLDates(rs.getActiveDate(), endDate)<=0)&&
									(ABSUtil.compareSQLDates(endDate, rs.getInactiveDate())<0);
					// When either side has a delivery point, both must have one with the same ID
					// to reach 2 or 4. A delivery point on only one side, or two different ones,
					// returns 3 whatever the active state.
					if ((deliveryPointID!=-1)||(rs.getDeliveryPoint()!=null)){
						if ((deliveryPointID!=-1)&&(rs.getDeliveryPoint()!=null)&&(rs.getDeliveryPoint().getID()==deliveryPointID))
							return (isActiveAtEndDate)?4:2; //same delivery point on this routestop
						else return 3; //delivery point is different on this routestop
					}else{
						return (isActiveAtEndDate)?4:2; //there is no deliverypoint defined. only active state to check
					}
				}else return 5; //route stop is inactive
			}else if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(trans, customerID, routeID,stopNumber))
				return 1; //routestop is defined for another customer
			else{ 
				return 0; //routestop is not defined
			}							
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method calls the IPDRouteStop-method isRouteStopDefinedForRoute()
	 * @param routeID
	 */
	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteStop.isRouteStopDefinedForRoute(trans, routeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    
    /**
     * Returns 1 when the customer uses standard quantity definition 1 and a standard delivery
     * exists for this scheme, otherwise 0; blocking conditions are thrown as
     * ServerArchipelException instead of returned.
     */
    public int canDeleteDeliveryScheme(long customerID, long deliverySchemeID) throws ServerArchipelException
    {
    	Transaction trans = null;        
    	try
    	{
    		trans = TransactionManager.getInstance().getTransaction(getSession());
            
            boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
            
            ArrayList activePLPC = pdProductListPerCustomer.getActivePLPCForCustomer(trans, customerID);
            // Each check blocks the delete only when no other scheme covers that delivery type and
            // the customer still has active product list entries; with none active, the type
            // checks are skipped.
            if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(trans, customerID, deliverySchemeID, 1)
            	&&(activePLPC != null) && (activePLPC.size() > 0))
            {
            	throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only"));
            }
            else if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(trans, customerID, deliverySchemeID, 5)
                    &&(activePLPC != null) && (activePLPC.size() > 0))
            {
                throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
            }
            else if (deliveryDaysUS)
            {
                if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(trans, customerID, deliverySchemeID, 2)
                    &&(activePLPC != null) && (activePLPC.size() > 0))
                {
                    throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
                }

                //check if all Products with a BillingDelivery=true is available on other delivery days for the Customer
                ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(trans, customerID, deliverySchemeID);
                if (al != null && al.size() != 0)
                {
                    ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
                    // Only the first product lacking another billing delivery day is named in the
                    // message.
                    throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other1")
                                                      + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(this.getSession().getCurrentLanguage()));
                }
            }

    		Customer customer = new Customer(customerID);
    		pdCustomer.loadInfo(trans, customer);
    		if (customer.getStandardQtyDefinition() == 1)
    		{
    			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(trans, customerID, deliverySchemeID, -1L))
    				return 1;
    		}
    		return 0;
    	}
    	finally
    	{
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}
    }

    /**
     * The number of route stops for the customer and day does not depend on the loop, so either
     * every scheme on the stop is checked or none is.
     */
    public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException
    {
        Transaction trans = null;
        int result = 0;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            RouteStop rs = new RouteStop(routeStopID);
            pdRouteStop.loadInfo(trans, rs);

            ArrayList deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(trans, routeStopID);
            if (deliverySchemesPerStop != null)
            {
                Iterator it = deliverySchemesPerStop.iterator();
                while (it.hasNext())
                {
                    DeliverySchemesPerStop dsps = (DeliverySchemesPerStop) it.next();
                    // A day check is needed only when this is the customer's last route stop on
                    // that day.
                    if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(trans, customerID, dayID) <= 1)
                        result += canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(),dayID);
                }
            }
            // Any positive sum from the per-scheme checks is reduced to 1.
            if (result <= 0)
                return 0;
            else
                return 1;
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            boolean deliveryDaysUS = AppServer.getBooleanSettingValue("DELIVERYDAYS_US");
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Types 1 and 5 return distinct codes instead of throwing, and these take priority
            // over the US checks; the last-garment check applies only if the customer has any type
            // 2 delivery days.
            if (pdCustomer.getAllDeliveryDays(trans, customerID, 2).size() > 0 && !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(trans, customerID, dayID, 1))
                return CustomerDeliveryScheme.LAST_DAY_FOR_GARMENTS;
            else if (pdCustomer.getAllDeliveryDays(trans, customerID, 5).size() > 0 && !pdCustomerDeliveryScheme.existsOtherDayWithDelivery(trans, customerID, dayID, 5))
                return CustomerDeliveryScheme.LAST_DAY_FOR_RESIDENTIAL;
            else
            {
                Customer customer = new Customer(customerID);
                pdCustomer.loadInfo(trans, customer);

                if (deliveryDaysUS)
                {
                    // Only an active customer is blocked from removing the last type 2 day.
                    if (!pdCustomerDeliveryScheme.existsOtherDayWithDelivery(trans, customerID, dayID, 2) && customer.isActive())
                        throw new ServerArchipelException (getResourceBundle().getString("msgThis_is_the_only3"));

                    //check if all Products with a BillingDelivery=true is available on other delivery days for the Customer
                    ArrayList al =  pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(trans, customerID, dayID);
                    if (al != null && al.size() != 0)
                    {
                        ProductListPerCustomer plpc = (ProductListPerCustomer) al.get(0);
                        throw new ServerArchipelException (getResourceBundle().getString("msgThere_is_no_other") + " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(this.getSession().getCurrentLanguage()));
                    }
                }

                if (customer.getStandardQtyDefinition() == 1)
                {
                    if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(trans, customerID, deliverySchemeID, dayID, -1L))
                        return 1;
                    else
                        return 0;
                }
                else
                    return 0;
            }
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delete Delivery Scheme taking good care of all independent dependent objects
     * @param customerID long
     * @param deliveryPointID long
     * @throws ServerArchipelException
     */
    public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException
    {
        Transaction trans = null;
		java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
		// Lines are closed as of yesterday so that they are no longer active today.
		java.sql.Date yesterday = ABSUtil.getDatePlusDays(currentDate,-1);

        try
        {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliveryScheme (trans, customerID, deliverySchemeID, deliveryPointID);
            if (standardDeliveries != null && standardDeliveries.size() != 0)
            {
            	Iterator it = standardDeliveries.iterator();
            	while (it.hasNext())
            	{
            		StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                	// Only lines active strictly between their start and end dates, compared with
                	// today, are closed; future and expired lines are left unchanged.
                	if (ABSUtil.compareSQLDates(currentDate, sdl.getDateActive()) > 0 && ABSUtil.compareSQLDates(currentDate, sdl.getDateInactive()) < 0)
                	{
                		sdl.setDateInactive(yesterday);
                        pdStandardDeliveryLine.store(trans, sdl);
                	}
            	}
            }

            // Schemes, days and route stops for this scheme are removed in the same transaction,
            // after the standard lines are closed.
            pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(trans, customerID, deliverySchemeID);
            pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(trans, customerID, deliverySchemeID);
            pdCustomerDeliveryScheme.deleteRouteStops(trans, customerID, deliverySchemeID);
            // The commit comes before the outstanding-item checks, so the deletion stays in place
            // even when the warning below is thrown; the warning informs the user and does not
            // block the delete.
            trans.commit();

            /*---------------------------------------------------------------------------------------------------------------------------
            If there are any Delivery Variations, Straight or Even Returns or Unrelated Loans remaining at this point for the Customer
            we throw a warning to inform the user
            ---------------------------------------------------------------------------------------------------------------------------*/
            boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(trans, customerID);
            boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(trans, customerID);
            boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(trans, customerID);

            if (bdv||bStraight||bUnrelated)
            {
                // The separator literal is repeated for unrelated loans; both must match if it
                // changes.
                String Del = ",  ";
                boolean first = true;
                String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
                if (bdv)
                {
                    msg += getResourceBundle().getString("msgdelivery_variations1");
                    first = false;
                }

                if (bStraight)
                {
                    String strDelim = "";
                    if (!first)
                        strDelim = Del;
                    msg += strDelim + getResourceBundle().getString("msgpick_up_quantities");
                    first = false;
                }

                if (bUnrelated)
                {
                    String strDelim = "";
                    if (!first)
                        strDelim = ",  ";
                    msg += strDelim + getResourceBundle().getString("msgunrelated_loans");
                    first = false;
                }

                msg += " " + getResourceBundle().getString("msgfor_this_Customer");
                // The WarningException thrown here is itself caught by the catch block below,
                // which rolls back and rethrows it with "for this Customer" appended a second
                // time.
                throw new WarningException (msg, msg);
            }
        }
        catch (ServerArchipelException ex)
        {
            ExceptionHandlerServer.addToLog(ex.getMessage());
            // Rollback here undoes only work after the commit, since the scheme, day and route
            // stop deletes are already committed; any ServerArchipelException, including one from
            // the outstanding-item checks, reaches the caller as a WarningException with the
            // customer suffix appended.
            trans.rollback();
            throw new WarningException(ex.getMessage(), ex.getMessage() +" "+ getResourceBundle().getString("msgfor_this_Customer"));
        }
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delete Delivery Scheme taking good care of all independent dependent objects
     * @param customerID long
     * @param dayID long
     * @throws ServerArchipelException
     */
    public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
        	trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.deleteDeliveryScheme(trans, customerID, deliverySchemeID, dayID, deliveryPointID, true);
            trans.commit();
        }
        catch (Exception ex)
        {
            // Every exception is logged and rethrown after rollback, so the caller learns that
            // the delete failed.
            ExceptionHandlerServer.addToLog(ex.getMessage());
            trans.rollback();
            ExceptionHandlerServer.handle(ex, false, getSession());
        }
        finally
        {
        	TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /*------------------------------------------------------------------
    Method: moveRouteStopProcedure
    Purpose: This method is used to make Absolut control
    the changes in different routes.
    -------------------------------------------------------------------*/
    public void moveRouteStopProcedure(CallbackObject pl,
    		long startDateL,
    		long oldStartDateL,
    		long customerNumber,
    		String deliveryPointCode,
    		int drivingDay,
    		long routeNumber,
    		String depotCode,
    		int stopNumber,
    		String delScheme,
    		int newDrivingDay,
    		long newRouteNumber,
    		int newStopNumber,
    		String newDelScheme)
    	throws ServerArchipelException
    {
        ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
        java.sql.Date oldStartDate = ABSUtil.fromLongToDate(oldStartDateL);
    	java.sql.Date startDate = ABSUtil.fromLongToDate(startDateL);
        Transaction trans = null;
        String sqlStatement = null;
        ProxyCallbackProgressListener proxyPL = null;
        if(pl != null)
        	proxyPL = new ProxyCallbackProgressListener(pl);
        try
        {
        	if(proxyPL != null)
        		proxyPL.startProcess();
        	// The bar has a single unit, which is incremented once after the route change call
        	// whatever its result.
        	if(proxyPL != null)
        		proxyPL.setNoOfUnitsBar(1);
            trans = TransactionManager.getInstance().getTransaction(getSession());

            //The move stop logging is only done for delivery determination algorithm 1
            int deliveryDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
            // Move-stop log messages are collected only when DELIVERYDETERMINATION is 1; the route
            // change call below runs for every setting.
            if (deliveryDetermination == 1)
            {
            	//search for 'MI' stops (moved Out to and In from the Move Stop date) for startDate
            	ArrayList logMessagesForMIStopsFound = new ArrayList();
                /*The new Move Stop date */
            	ArrayList stopsForLogging1 =  pdStop.getStopsForMoveStopLogging(trans, startDate, customerNumber, deliveryPointCode, 3, false);
            	// Stops found for the new date are paired with the stop they were originally moved
            	// out of, written as "moved-out <---> current".
            	for(int i=0; i< stopsForLogging1.size(); i++)
            	{
            		long mostopid = pdStop.getOriginalMovedOutStop(trans, (Long)stopsForLogging1.get(i));
            		String logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(trans, mostopid)
            						  + "<--->"
            						  + pdStop.getRouteDescAndRCDrivingDateForStop(trans, ((Long)stopsForLogging1.get(i)).longValue());
            		logMessagesForMIStopsFound.add(logMessage);
            	}

            	/*The old Move Stop date*/
            	ArrayList stopsForLogging2 =  pdStop.getStopsForMoveStopLogging(trans, oldStartDate, customerNumber, deliveryPointCode, 2, true);
            	// Stops found for the old date are paired the other way round, as "current <--->
            	// final moved-in stop".
            	for(int i=0; i< stopsForLogging2.size(); i++)
            	{
            		long mostopid = pdStop.getFinalMovedInStop(trans, (Long)stopsForLogging2.get(i));
            		String logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(trans, ((Long)stopsForLogging2.get(i)).longValue())
    						  		  + "<--->"
            						  + pdStop.getRouteDescAndRCDrivingDateForStop(trans, mostopid);
            		logMessagesForMIStopsFound.add(logMessage);
            	}

            	if(proxyPL != null)
            	{
            		proxyPL.setMessage(res.getString("msgOldDelivDate")+ " " + oldStartDate + " / "
            				+ res.getString("lblRoute_Text") + " " + routeNumber + " / "
            				+ res.getString("lblStop_Text") + " " + stopNumber + " / "
            				+ res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " "
            				+ customerNumber + " & " + deliveryPointCode);

            		Iterator it = logMessagesForMIStopsFound.iterator();
            		// The "moved out/in" heading is shown only when at least one pair was found.
            		if(it.hasNext()) {
            			proxyPL.setMessage(res.getString("msgMovedOutIn"));
            		}
            		for(int i = 0; i < logMessagesForMIStopsFound.size(); i++)
            		{
            			proxyPL.setMessage((String)logMessagesForMIStopsFound.get(i));
            		}
            	}
            }

            Map map = pdRouteStop.callOnlineRouteChange(trans, startDate, oldStartDate, customerNumber, deliveryPointCode, drivingDay, routeNumber, depotCode, stopNumber, delScheme, newDrivingDay, newRouteNumber, newStopNumber, newDelScheme);
            // The routine's result is read from key 17 of the returned map and its message from
            // key 16; a result of 1 means the move succeeded, and any other value shows the
            // routine's message instead.
            int result = ((Integer)map.get(17)).intValue();
            if(result == 1) {
            	if(proxyPL != null) {
	            	proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
	            	// An empty RouteStop is added only so the progress listener counts one
	            	// processed object; its fields carry no data.
	            	RouteStop rs = new RouteStop();
	            	proxyPL.addProcessedObject(rs);
            	}
            } else {
            	if(proxyPL != null) {
            		proxyPL.setMessage((String)map.get(16));
            	}
            }

            if(proxyPL != null)
            	proxyPL.incrementBar();
        }
        catch (SQLException e)
        {
            // Only SQLException is handled here; ServerArchipelException and runtime exceptions
            // pass through the finally block and propagate to the caller.
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            // endProcess is guarded separately so a failure there is handled and still lets the
            // transaction be released.
            try
            {
            	if(proxyPL != null)
            		proxyPL.endProcess(this.getSession());
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Moves a route stop to another route and stop number as of moveDate, then ends the old stop
     * on endDate. All reads and writes share one transaction, which is committed only after every
     * step succeeds and is always released in the finally block. A null callbackObject runs the
     * move without progress reporting.
     */
    public void moveRouteStop(CallbackObject callbackObject, long routeStopID, long newRouteID, int newStopNumber, long moveDate, long endDate) throws ServerArchipelException
    {
        Date dateEnd=ABSUtil.fromLongToDate(endDate);
        Date date=ABSUtil.fromLongToDate(moveDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;
        if(callbackObject!=null)
        {    
            proxyPL = new ProxyCallbackProgressListener( callbackObject);
        }    
        try                                                                                                                                     
        {
            if(proxyPL!=null)
            {    
                proxyPL.startProcess();
            }
            trans = TransactionManager.getInstance().getTransaction(this.getSession());                                                                                         
            
            RouteStop routeStopFrom =new RouteStop(routeStopID);
            this.pdRouteStop.loadInfo(trans,routeStopFrom);
            routeStopFrom.setRoutListInstructions(pdRouteStop.getRouteListInstructions(trans,routeStopID));
            this.pdRoute.loadInfo(trans,routeStopFrom.getRoute());
            this.pdDay.loadInfo(trans,routeStopFrom.getRoute().getDrivingDay());
            routeStopFrom.getCustomer().setVisitAddress(this.pdCustomer.getVisitAddress(trans,routeStopFrom.getCustomer().getID()));
            
            // This check runs before anything is written, so a move the sort batch rules forbid
            // fails without partial changes.
            this.deliveryService.checkCanChangeRouteStopSortBatch(trans, routeStopFrom, getResourceBundle().getString("msgMoveSDNotPossibble"));
           
            Route newRoute=new Route(newRouteID);
            pdRoute.loadInfo(trans,newRoute);
            this.pdDay.loadInfo(trans,newRoute.getDrivingDay());
            // The -1 result means the customer has no stop at this route and stop number, so one
            // is copied from the source. Otherwise the existing target stop is reused and only its
            // route fields are updated.
            long routeStopID1=pdRouteStop.isRouteStopDefinedForCustomer(trans,routeStopFrom.getCustomer().getID(),newRouteID,newStopNumber,true);
            RouteStop routeStopTo=null;
            if (routeStopID1==-1)
            {
                routeStopTo =(RouteStop)routeStopFrom.makeCopy();
                // The copy must not carry the source's specific sort batch definition over to the
                // new stop.
                routeStopTo.setSpecificSortBatchDefinition(null);
                routeStopTo.setRoute(newRoute);
                routeStopTo.setStopNumber(newStopNumber);
                // The return route follows the move only when it was the same as the outbound
                // route. A distinct return route is kept unchanged.
                if(routeStopFrom.getReturnRoute().getID()==routeStopFrom.getRoute().getID())
                {
                    routeStopTo.setReturnRoute(newRoute);
                }
                routeStopTo.setActiveDate(date);
                // The new stop becomes active on the move date and stays open until the maximum
                // date, so the source stop's dates are not reused.
                routeStopTo.setInactiveDate(ABSUtil.getABSMaxDate());
                pdRouteStop.createInfo(trans,routeStopTo);    
                routeStopTo.setRoute(newRoute);  
            }   
            else
            {
                 routeStopTo = new RouteStop(routeStopID1);
                 pdRouteStop.loadInfo(trans,routeStopTo);
                 routeStopTo.setRoutListInstructions(pdRouteStop.getRouteListInstructions(trans,routeStopID1));
                routeStopTo.setRoute(newRoute);                 
                if(routeStopFrom.getReturnRoute().getID()==routeStopFrom.getRoute().getID())
                {
                    routeStopTo.setReturnRoute(newRoute);
                }
                pdRouteStop.store(trans,routeStopTo);
                routeStopTo.setRoute(newRoute);
            }
          
            //add delivery schemes to new routeStop (RouteStop.class)
            ArrayList delSchemesPerStop=pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(trans,routeStopFrom.getID());
            if (delSchemesPerStop!=null) 
            {    
                if(proxyPL!=null)
                {    
                    // The progress bar is given 2 units, while the increments below can exceed
                    // that number.
                    proxyPL.setNoOfUnitsBar(2);
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString("Move_delivery_schemes"));
                }
                for (int i=0;i<delSchemesPerStop.size();i++)
                {
                    if(proxyPL!=null)
                    {    
                        proxyPL.incrementBar();
                    }
                    DeliverySchemesPerStop dsps=(DeliverySchemesPerStop)delSchemesPerStop.get(i);
                    // A driving day that differs between the old and new route means the
                    // customer's delivery scheme must also exist for the new day. The old stop
                    // link is removed and the scheme is created for the new day before the link is
                    // re-created below.
                    if (routeStopFrom.getRoute().getDrivingDay().getID()!=routeStopTo.getRoute().getDrivingDay().getID())
                    {    //if ne day, create new deliveryschemes + lines
                        CustomerDeliveryScheme cds=new CustomerDeliveryScheme(dsps.getDeliveryscheme().getID());
                        cds.setCustomerID(routeStopTo.getCustomer().getID());
                        cds.setDay(newRoute.getDrivingDay());
                        try 
                        {
                            dsps.setRouteStop(routeStopFrom);
                            dsps.setCustomer(routeStopFrom.getCustomer().getID());
                            pdDeliverySchemesPerStop.removeOldStop(trans,dsps);
                            // The false flag keeps the existing scheme lines. Any failure in this
                            // block is swallowed, so a scheme that already exists for the new day
                            // does not stop the move.
                            pdCustomerDeliveryScheme.create(trans,cds,false);// do not delete the lines!
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // The scheme link is always re-created on the target stop, whether or not the
                    // day changed. Failures such as an existing link are ignored, so duplicates
                    // never abort the loop.
                    dsps.setCustomer(routeStopFrom.getCustomer().getID());
                    dsps.setRouteStop(routeStopTo);
                    dsps.setDay(newRoute.getDrivingDay());
                    try
                    {    
                        pdDeliverySchemesPerStop.createInfo(trans,dsps);
                    }
                    catch(Exception e)// errors are ignored
                    {
                    }
                }//for
            }//if
           
            //moved to another driving day?
            if (routeStopFrom.getRoute().getDrivingDay().getID()!=routeStopTo.getRoute().getDrivingDay().getID())
            {    
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message105"));
                }
                //yes->copy the productlist for the new day
                pdCustomer.copyDeliveryDay(trans,routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID(),routeStopTo.getRoute().getDrivingDay().getID());
                pdProductListPerCustomer.copyDeliveryDay(trans,routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID(),routeStopTo.getRoute().getDrivingDay().getID());
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message108"));
                }
                // This check runs after the scheme links were moved, so it sees what is left on
                // the old day. An empty list means the old day can be dropped for the customer.
                ArrayList al=pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(trans,routeStopFrom.getCustomer().getID(), (int)routeStopFrom.getRoute().getDrivingDay().getID(),true);
                //if no more deliveryschemes for customer for this day->delete day
                if (al==null || al.size()==0)
                {    
                    pdCustomer.deleteDeliveryDay(trans, routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID());
                    pdProductListPerCustomer.deleteDeliveryDay(trans, routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID());
                }
                if(proxyPL!=null)
                {    
                    proxyPL.incrementBar();
                }
                if(proxyPL!=null)
                {    
                    proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message109"));
                }
                //also if other deliveryschemepersroutestop exists for the old day->create new delivery schemes for the new day
                if (delSchemesPerStop!=null&&delSchemesPerStop.size()!=0)
                {
                    for(Iterator it=delSchemesPerStop.iterator();it.hasNext();)
                    {
                        DeliverySchemesPerStop dsps=(DeliverySchemesPerStop)it.next();
                        //does the route stop for the old day exist for this delivery scheme?
                        if (!pdDeliverySchemesPerStop.existsRouteStops(trans,routeStopFrom.getCustomer().getID(), routeStopFrom.getRoute().getDrivingDay().getID(),dsps.getDeliveryscheme().getID(),(routeStopFrom.getDeliveryPoint()==null?-1:routeStopFrom.getDeliveryPoint().getID()),routeStopFrom.getID()))
                        {
                            if(proxyPL!=null)
                            {    
                                proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message111")+dsps.getDeliveryscheme().getCode());
                            }
                            //not->move the standard delivery lines to the new day
                            Date dateNow=new Date(System.currentTimeMillis());
                            Date dateNowMinusOneDay=ABSUtil.getDatePlusDays(dateNow,-1);
                            ArrayList standardDeliveries=pdStandardDeliveryLine.getStandardDeliveriesForDeliverySchemeAndDay(trans,
                                     routeStopFrom.getCustomer().getID(),dsps.getDeliveryscheme().getID(),routeStopFrom.getRoute().getDrivingDay().getID(),routeStopFrom.getDeliveryPoint()==null?-1:routeStopFrom.getDeliveryPoint().getID(),true);
                            if (standardDeliveries!=null&&standardDeliveries.size()!=0)
                            {
                                Iterator itLines=standardDeliveries.iterator();
                                while(itLines.hasNext())
                                {
                                    StandardDeliveryLine sdl=(StandardDeliveryLine)itLines.next();
                                    // A line that becomes active today or later is edited in
                                    // place. One already running is split, with the old copy
                                    // ending yesterday and a new copy starting today. A line whose
                                    // inactive date is today or earlier is left as it is.
                                    if (ABSUtil.compareSQLDates(dateNow, sdl.getDateActive())<=0)
                                    {
                                        //active in future-change route
                                        if (sdl.getAllAmounts()!=null)
                                        {
                                            // The old day's amount is relabelled to the new day,
                                            // or added into the new day's amount when that day is
                                            // already present. For example, 3 on the old day and 5
                                            // on the new day leave one entry of 8.
                                            int indFrom=sdl.getAllAmounts().indexOf(new Day(routeStopFrom.getRoute().getDrivingDay().getID()));
                                            int indTo=sdl.getAllAmounts().indexOf(new Day(routeStopTo.getRoute().getDrivingDay().getID()));
                                            if (indFrom!=-1)
                                            {
                                                if (indTo==-1)
                                                {
                                                    AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                    ad.setID(routeStopTo.getRoute().getDrivingDay().getID());
                                                } else
                                                {
                                                    AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                    AmountPerDay result=(AmountPerDay)sdl.getAllAmounts().get(indTo);
                                                    sdl.getAllAmounts().remove(indFrom);
                                                    result.setAmount(result.getAmount()+ad.getAmount());
                                                }
                                            }
                                        }
                                        pdStandardDeliveryLine.store(trans,sdl);    
                                    }else
                                    {    
                                        if (ABSUtil.compareSQLDates(dateNow, sdl.getDateInactive())<0)
                                        {
                                            // The old copy is stored with its inactive date set to
                                            // yesterday. The same object then gets today as its
                                            // active date and its original end date back, so it
                                            // can be inserted as a new line.
                                            Date savDateInactive=sdl.getDateInactive();
                                            sdl.setDateInactive(dateNowMinusOneDay);
                                            pdStandardDeliveryLine.store(trans,sdl);    
                                            sdl.setDateActive(dateNow);
                                            sdl.setDateInactive(savDateInactive);
                                            if (sdl.getAllAmounts()!=null) 
                                            {
                                                int indFrom=sdl.getAllAmounts().indexOf(new Day(routeStopFrom.getRoute().getDrivingDay().getID()));
                                                int indTo=sdl.getAllAmounts().indexOf(new Day(routeStopTo.getRoute().getDrivingDay().getID()));
                                                if (indFrom!=-1)
                                                {
                                                    if (indTo==-1)
                                                    {
                                                        AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                        ad.setID(routeStopTo.getRoute().getDrivingDay().getID());
                                                    } else
                                                    {
                                                        AmountPerDay ad=(AmountPerDay)sdl.getAllAmounts().get(indFrom);
                                                        AmountPerDay result=(AmountPerDay)sdl.getAllAmounts().get(indTo);
                                                        sdl.getAllAmounts().remove(indFrom);
                                                        result.setAmount(result.getAmount()+ad.getAmount());
                                                    }
                                                }
                                            }
                                            ArrayList temporaryDeliveryStops=sdl.getTemporaryDeliveryStops();
                                            ArrayList tempDeliveryStops=new ArrayList();
                                            if (temporaryDeliveryStops!=null)
                                            {
                                                Iterator iterator=temporaryDeliveryStops.iterator();
                                                while(iterator.hasNext())
                                                {
                                                    IPOChild tds=(IPOChild)iterator.next();
                                                    // Every temporary delivery stop is flagged 'I' so
                                                    // that it is inserted along with the new line
                                                    // instead of updating the old line's children.
                                                    tds.setDbFlag('I');
                                                    tempDeliveryStops.add(tds);
                                                }
                                            }    
                                            sdl.setTemporaryDeliveryStops(tempDeliveryStops);
                                            pdStandardDeliveryLine.create(trans,sdl);
                                        }
                                        // active in past-these don't have to be changed
                                    }
                                }
                            }    
                        }else
                        {//exists-continue
                            if(proxyPL!=null)
                            {    
                                proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message1110"));
                            }
                        }
                    }//for
                }//if
            }   
            
            // Work orders are moved to the new route only when the customer has no other stop on
            // the old route. This holds when the list is empty or when its only entry is the stop
            // being moved.
            ArrayList routeStops=pdRouteStop.getRouteStopsForCustomerAndRoute(trans,routeStopFrom.getCustomer().getID(),routeStopFrom.getRoute().getID());
            if (routeStops==null||routeStops.size()<=1)
            {
                boolean found=false;
                if (routeStops==null||routeStops.size()==0)
                {
                    found=true;
                }
                if (routeStops!=null&&routeStops.size()==1)
                {
                    RouteStop rss=(RouteStop)routeStops.get(0);
                    if (rss.getID()==routeStopFrom.getID())
                    {
                        found=true;
                    }
                }
                if (found)
                {
                    pdWorkOrder.updateRouteForMovedRouteStop(trans,routeStopFrom.getRoute().getID(),newRouteID,routeStopFrom.getCustomer().getID(),date);
                }
            }
            
            if(proxyPL!=null)
            {    
                proxyPL.incrementBar();
            }
            // Sort batch contents are moved only when the sorting system module is installed.
            if (AppServer.getInstance().hasModule("SORTINGSYSTEM"))
            {
                this.deliveryService.moveSortBatchContents(trans, routeStopFrom, routeStopTo, true);
            }    
            if(proxyPL!=null)
            {    
                proxyPL.setMessage(getResourceBundle().getString("Route_Stop_moved"));
            }    
            if(proxyPL!=null)
            {    
                proxyPL.incrementBar();
            }    
            // The following stops are adjusted before the source stop is closed. The source stop
            // ends on endDate, which may differ from the move date.
            pdRouteStop.moveStopsOfTheMovedRouteStop(trans,routeStopFrom,routeStopTo,newRouteID,newStopNumber,date);
            routeStopFrom.setInactiveDate(dateEnd);
            pdRouteStop.store(trans,routeStopFrom);
            trans.commit();
            if(proxyPL!=null)
            {    
                proxyPL.addProcessedObject(routeStopTo);
            }
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);      
            if(proxyPL!=null)
            {    
                proxyPL.endProcess(this.getSession());
            }
        }
    }

    /**
     * Same as printBundleTags( CallbackObject, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) without a dialog code
     */
    public void printBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant) throws ServerArchipelException
    {
        this.printBundleTags(callbackObject, routeIDs, minPlant, maxPlant, null);
    }

    /**
     * Any exception from printing goes to the server exception handler instead of being propagated
     * as it is.
     */
    public void printBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant, String dialogCode) throws ServerArchipelException
    {
        try                                                                                                                                     
        {
            new PrintBundleTagsToTextFile(this.getSession()).printBundleTags(callbackObject, routeIDs, minPlant, maxPlant, dialogCode);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    /**
     * Same as printGarmentBundleTags( CallbackObject, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) without a dialog code
     */
    public void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant) throws ServerArchipelException
    {
        this.printGarmentBundleTags(callbackObject, routeIDs, minPlant, maxPlant, null);
    }

    
    public void printGarmentBundleTags(CallbackObject callbackObject, ArrayList routeIDs, String minPlant, String maxPlant, String dialogCode) throws ServerArchipelException
    {
        try                                                                                                                                     
        {
            new PrintBundleTagsToTextFile(this.getSession()).printGarmentBundleTags(callbackObject, routeIDs, minPlant, maxPlant, dialogCode);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
    }

    
    /**
     * Same as processDeliveryNotes( CallbackObject pl, ArrayList packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode) without a dialog code
     * @return ArrayList of object ConsignmentNote
     */    
    public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, ArrayList packingNotes, Plant plant, boolean correctOnSiteInventory) throws ServerArchipelException
    {
        return this.processDeliveryNotes(pl, packingNotes, plant, correctOnSiteInventory, null);
    }

    
    /** 
     * Method to process delivery notes
     * @param	
     * 		packingNotes : list of packing notes to process, could be of types PackingNote, PackingNoteVO or DTOPackingNote
     * @param	
     * 		plant : Plant
     * @param
     * 		correctOnSiteInventory : on-site inventory correction flag, passed on for notes of origin 3
     * @exception	
     * 		ServerArchipelException
     */
    public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, ArrayList packingNotes, 
    		Plant plant, boolean correctOnSiteInventory, String dialogCode) throws ServerArchipelException {
        // Stays null until a transaction is obtained, so the outer catch rolls back only when one
        // exists, and the finally block may release null.
        Transaction trans = null;
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ProcessDeliveryNotes", getSession(), true);
        ArrayList rcList = new ArrayList();
        ArrayList<ConsignmentNote> consNotesToBePrinted = new ArrayList<ConsignmentNote>();

        // Cut-off rule mode: 0 means no check, 1 logs, 2 skips the note, and 3 skips it unless the
        // customer has direct invoice deliveries. If the setting cannot be read, the error is only
        // logged and the mode stays 0.
        int allowDeliveryBeforeCutOff = 0;
        try {
            allowDeliveryBeforeCutOff = AppServer.getIntSettingValue("ALLOWDELIVERYBEFORECUTOFF");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        // Decides whether the shared transaction is committed at the end. Any note that fails in
        // the origin 14 branch stops the commit.
        boolean doCommit = true;

        // All notes share one transaction. Per-note errors are caught inside the loop, so the
        // rollback in the outer catch only runs on failures outside the per-note handling.
        try {
        	proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(packingNotes.size());
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // This status is loaded up front and assigned to every successfully processed note
            // before its value object is reported.
            Status statusPrinted = deliveryService.getStatus(trans, "PN", "30");
            pdStatus.loadInfo(trans, statusPrinted);
            Status statusCancelled = deliveryService.getStatus(trans, "PN", "40");

            // Column widths 20, 25, 10, 10, 20, 20 and 20 here must match the padding of every
            // per-note row written below, or the log columns will not line up.
            proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));

            Iterator it = packingNotes.iterator();
            int processed = 0;
            int errors = 0;
            PackingNote pn = null;
            String statusCode = "";
            Object pnObj = null;
            ExportDeliveryNoteToCSV exporter = null;
            ArrayList notesToExport = null;
            ArrayList consNote = new ArrayList();
            boolean hasExportDelNoteInfo = hasExportDelNoteInfo();

            // A one-element list is reused for every export. The slot is overwritten with the
            // current note ID before each call, so the exporter always receives exactly one ID.
            if (hasExportDelNoteInfo) {
                exporter = new ExportDeliveryNoteToCSV(getSession(), null, proxyPL);
                notesToExport = new ArrayList();
                notesToExport.add(null);
            }
            
            
            
            ExportLCTTransactions exportLCTTrans = null;
            boolean hasLCTTransactions = hasExportLCTTransactions();

            if (hasLCTTransactions) {
                exportLCTTrans = new ExportLCTTransactions(getSession());
            }

            // Truncated to the 20-character column width used for the old-status column of
            // cancelled notes.
            String statusPN = getResourceBundle().getString("Packingnote1");
            if (statusPN.length() > 20) {
                statusPN = statusPN.substring(0, 20);
            }

            // Each note is handled in two stages. The first normalises the input type and handles
            // cancellations; the second runs the cut-off check, processes the note, exports it and
            // builds consignment notes.
            while (it.hasNext()) {
                pnObj = it.next();
                try {
                    // Accepted element types are DTOPackingNote, PackingNoteVO and PackingNote.
                    // The two value types are turned into a new PackingNote that carries only the
                    // ID, origin, status code and timestamp.
                    if (pnObj instanceof DTOPackingNote) {
                    	pn = new PackingNote(((DTOPackingNote) pnObj).getID());
                        pn.setOrigin(((DTOPackingNote) pnObj).getOrigin());
                        statusCode = ((DTOPackingNote) pnObj).getStatusCode();
                        pn.setTimestamp(((DTOPackingNote) pnObj).getTimestamp());
                    } else if (pnObj instanceof PackingNoteVO) {
                        pn = new PackingNote(((PackingNoteVO) pnObj).getID());
                        pn.setOrigin(((PackingNoteVO) pnObj).getOrigin());
                        statusCode = ((PackingNoteVO) pnObj).getStatusCode();
                        pn.setTimestamp(((PackingNoteVO) pnObj).getTimestamp());
                    } else if (pnObj instanceof PackingNote) {
                        pn = (PackingNote) pnObj;
                        statusCode = ((PackingNote) pnObj).getStatus().getCode();
                        pn.setOrigin(((PackingNote) pnObj).getOrigin());
                        pn.setTimestamp(((PackingNote) pnObj).getTimestamp());
                        pn.setNoteNumber(((PackingNote) pnObj).getNoteNumber());
                    }

                    // Notes of origin 11 or 12 never take part in delivery note info export or LCT
                    // export. For all other origins, both module checks are read again.
                    if (pn.getOrigin() != 12 && pn.getOrigin() != 11) {
                        hasExportDelNoteInfo = hasExportDelNoteInfo();
                        hasLCTTransactions = hasExportLCTTransactions();
                    } else {
                        hasExportDelNoteInfo = false;
                        hasLCTTransactions = false;
                    }

                    // Notes with status code 40 are only moved to the cancelled status and counted
                    // as processed. They skip the cut-off check, the processing step and the
                    // export stage.
                    if (statusCode.equals("40")) {
                    	pdPackingNote.updatePackingNoteStatus(trans, pn.getID(), statusCancelled.getID());
                        proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName()), 25, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') + ABSUtil.rightPad(statusPN, 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"), 20, ' '));
                        // The bar is moved here because `continue` skips the increment at the end
                        // of the loop.
                        proxyPL.incrementBar();
                        processed++;                      
                        // Route control is not updated for cancelled notes of origin 3.
                        if(pn.getOrigin() != 3){
                        	pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(trans, pn);
                        }
                        
                        // Consignment notes are built only when the caller passed full PackingNote
                        // objects; DTO and VO inputs never produce them.
                        if (pnObj instanceof PackingNote) {
                        	if (((PackingNote) pnObj).isPrintConsignmentNote()) {
                        		// The communication method is loaded only when the bag transfer
                        		// module is present and the method has a positive ID.
                        		if (hasBagTransfer()) {
                        			if (pn.getCustomer() != null && pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0) {
										pdCommunicationMethod.loadInfo(trans, pn.getCustomer().getCommunicationMethod());
                        			}
                        		}
                                consNote = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true);
                                consNotesToBePrinted.addAll(consNote);
                        	}
                        }
                        continue;
                    }
                    // When delivery note info can be exported, log the note
                    // number and timestamp and repeat the column header.
                    if (hasExportDelNoteInfo) {
                        proxyPL.setMessage("packing note no = " + ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ", timestamp of the packingnote = " + ABSUtil.rightPad(String.valueOf(pn.getTimestamp()), 20, ' '));

                        proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 25, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Old_Status"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("New_Status"), 20, ' '));
                    }
                } catch (ServerArchipelException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailLoadPN"));
                } catch (ProcessCancelledException pce){
                	ExceptionHandlerServer.handleWithLogOnly(pce, getResourceBundle().getString("msgFailLoadPN"));
                }

                // Label for the old status: code 10 maps to the packing note label, and every
                // other code maps to in progress.
                String status = statusCode.equals("10") ? getResourceBundle().getString("Packingnote1") : getResourceBundle().getString("In_Progress");

                // Process the Packing note
                try {

                	/******* Cut-off date check: 1: log a message, 2: error and skip the note, 3: error and skip the note unless the customer has direct invoice deliveries *******/
                	if (pnObj instanceof PackingNote) { 	                		
	                	// The cut-off check runs only for full PackingNote inputs, only when more
	                	// than one note is submitted, and only when the mode is not 0. A single
	                	// note is never checked against the cut-off date.
	                	if (packingNotes.size() > 1 && allowDeliveryBeforeCutOff > 0) {
	                		// check if period is with cutoff period
	                    	Date oldestCutoffDate = ABSUtil.fromLongToDate(getOldestCutoffDate(pn.getID()));
	                    	// A note is affected when its delivery date falls on or before the
	                    	// oldest cut-off date. A null cut-off date disables the check for that
	                    	// note.
	                    	if((allowDeliveryBeforeCutOff > 0) && (oldestCutoffDate != null) && (ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0)) {
	                    		// In mode 1, customers with direct invoice deliveries get no log
	                    		// line.
	                    		if ((allowDeliveryBeforeCutOff == 1) && (!pn.getCustomer().isDirectInvDeliveries())) {	// log the oldest cutoff date
                    				if (proxyPL != null) {
                    					proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateLog2"));
                    				}
        	                	} else if ((allowDeliveryBeforeCutOff == 2) && (!pn.getCustomer().isDirectInvDeliveries())) {	// give error and ignore delivery note
                    				if (proxyPL != null) {
                    					proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("msgCutOffDateErrorLog") + " " + 
                    							ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateErrorLog2"));
                    					
                    					proxyPL.incrementBar();
                    				}
        	                    		// The bar was already incremented above, so `continue`
        	                    		// bypasses the increment at the loop end; the note is
        	                    		// neither processed nor counted as an error.
        	                    		continue;
        	                	} else if (allowDeliveryBeforeCutOff == 3) {	
        		                	// only direct invoice customers are delivered
                                	if ((!pn.getCustomer().isDirectInvDeliveries())) { // give error and ignore delivery note
                        				if (proxyPL != null) {
                        					proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("msgCutOffDateErrorLog") + " " + 
                        							ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateErrorLog2"));
                        					
                        					proxyPL.incrementBar();
                        				}
            	                    		continue;
                	                }else{
                	                	if (proxyPL != null) {
                					proxyPL.setMessage(getResourceBundle().getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + getResourceBundle().getString("msgCutOffDateLog2"));
                				}
                	                }
        	                    }
	                    	}
	                	}
                	}
                    // -------------- PROCESS POS ------------------
                    if (pn.getOrigin() == 14) {
                    	// A failure here clears doCommit and is then counted and shown as the
                    	// note's error.
                    	try {
                    		deliveryService.processCustomerDeliveryNote(trans, pn, plant, false, true);	                    		
                    	} catch (Exception e) {
                    		// don't commit the transaction
                    		doCommit = false;
                    		throw e;
                    	}
                    } else {
                    	// --------------- PROCESS PN  ------------------
                    	pn = deliveryService.processDeliveryNote(trans, proxyPL, pn, plant, (pn.getOrigin() == 3), 
                            (pn.getOrigin() == 3 ? correctOnSiteInventory : true));
                    }
                    // Route control IDs are collected without duplicates so that the packing
                    // status update after the loop runs once per route control.
                    if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && !rcList.contains(pn.getRouteControl().getID())) {
                        rcList.add(pn.getRouteControl().getID());
                    }

                    pn.setStatus(statusPrinted);
                    proxyPL.addProcessedObject(pn.createVO());
                    // Keeps the old-status column within its 20-character width.
                    if (status.length() > 20) {
                        status = status.substring(0, 20);
                    }
                    proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? pn.getCustomer().getName().substring(0, 25) : pn.getCustomer().getName()), 25, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()), 20, ' ') + ABSUtil.rightPad(status, 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Processed"), 20, ' '));

                    processed++;
                    
                    if (pnObj instanceof PackingNote) {
                    	if (((PackingNote) pnObj).isPrintConsignmentNote()) {
                    		if (hasBagTransfer()) {
                    			if (pn.getCustomer() != null && pn.getCustomer().getCommunicationMethod() != null && pn.getCustomer().getCommunicationMethod().getID() > 0) {
									pdCommunicationMethod.loadInfo(trans, pn.getCustomer().getCommunicationMethod());
                    			}
                    		}
                            consNote = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1, -1, null, null, null, true);
                            consNotesToBePrinted.addAll(consNote);
                    	}
                    }

                    // Export is per note and runs inside the shared transaction, only for
                    // customers flagged for delivery note info export.
                    if (hasExportDelNoteInfo) {
                        if (pn.getCustomer().isExportDelNoteInfo()) {
                            notesToExport.set(0, pn.getID());
                            exporter.setPackingNoteIDs(notesToExport);
                            exporter.startExport(trans);
                        }
                    }

                    if (hasLCTTransactions) {
                        // LCT export is limited to customers whose search name equals "KLM",
                        // ignoring case.
                        if (pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
                            exportLCTTrans.setPackingNoteIDToExport(pn.getID());
                            exportLCTTrans.setProxyPL(proxyPL);
                            exportLCTTrans.export(trans);
                        }
                    }
                } catch (Exception e) {
                    // Exact class comparison is used, so subclasses of these exceptions fall
                    // through to the generic message.
                    if (e.getClass() == RecordChangedException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
                    } else if (e.getClass() == IntegrityConstraintException.class){
                    	String errOriginalMessage = ((IntegrityConstraintException) e).getOriginalMessage();	 
                    	// Only constraint violations whose message contains one of these two
                    	// constraint names get a specific message; other integrity errors write no
                    	// error line here.
                    	if( errOriginalMessage != null && ( errOriginalMessage.indexOf("RENTQTYADJ_PRODUCTLISTPERDISTR") != -1
                    											|| errOriginalMessage.indexOf("STDDELLINE_PRODUCTLISTPERDISTR") != -1) ){
                    		proxyPL.setErrorMessage(getResourceBundle().getString("Error") + "\n" + getResourceBundle().getString("msgPackingnote_ProductNotInCPL"));
                    	}
                    } else {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + e.getMessage());
                    }
                    PackingNote pnMsg = null;
                    // If the note already holds its distribution point, department and customer,
                    // it is used for the error row. Otherwise a reload is attempted, and a failed
                    // reload only suppresses that row.
                    if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment() != null && pn.getCustomer() != null) {
                        pnMsg = pn;
                    } else {
                        try {
                            pnMsg = pdPackingNote.loadInfoForErerorMessage(trans, pn.getID());
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "");
                            pnMsg = null;
                        }
                    }
                    if (pnMsg != null) {
                        proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pnMsg.getNoteNumber()), 20, ' ') + ABSUtil.rightPad((pnMsg.getCustomer().getName().length() > 25 ? pnMsg.getCustomer().getName().substring(0, 25) : pnMsg.getCustomer().getName()), 25, ' ') + ABSUtil.rightPad(String.valueOf(pnMsg.getDepartment().getNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pnMsg.getDistributionPoint().getDistributionPointNumber()), 10, ' ') + ABSUtil.rightPad(String.valueOf(pnMsg.getDeliveryDate()), 20, ' ') + ABSUtil.rightPad(status, 20, ' ') + ABSUtil.rightPad(status, 20, ' '));
                    }
                    errors++;
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailed_to_process_note"));
                }
                // Increments the step
                proxyPL.incrementBar();
            }
            // Runs once, after all notes, for the route controls gathered from processed notes.
            if (rcList.size() > 0) {
                pdRouteControl.updatePackingStatusAfterPNProcessing(trans, rcList);
            }
            proxyPL.setMessage(processed + " " + getResourceBundle().getString("notes_processed") + "," + errors + " " + getResourceBundle().getString("errors") + ".");
            
            // When doCommit is false, the transaction is neither committed nor rolled back here;
            // it is only released in the finally block.
            if(doCommit) {
            	trans.commit();
            }

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            proxyPL.setMessage(getResourceBundle().getString("msgFailed_to_process_deliverynotes") + " " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            // Runs on every path, including after a rollback, and also closes the progress
            // listener.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
        return consNotesToBePrinted;
    }

    /**
     * Returns false when the module lookup fails, after handing the exception to the server
     * handler.
     */
    private boolean hasExportDelNoteInfo() throws ServerArchipelException {
        boolean ret = false;
        try {
            ret = AppServer.getInstance().hasModule("EXPORTDELNOTEINFO");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    /**
     * Returns false when the module lookup fails, after handing the exception to the server
     * handler.
     */
    private boolean hasExportLCTTransactions() throws ServerArchipelException {
        boolean ret = false;
        try {
            ret = AppServer.getInstance().hasModule("LCTTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return ret;
    }

    /**
     * Checks if a packingnote contains soil count products
     * 
     * @param packingNoteID
     * @return true/false
     * @throws ServerArchipelException
     */
    public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.hasPackingnoteSoilCountProducts(trans, packingNoteID, customerID, deliveryDate);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Checks if a list of packingnotes contain soilcount products
     * 
     * @param packingnotes
     *            : list of packing note objects, could be DTOPackingNote or PackingNote
     * @return true/false
     * @throws ServerArchipelException
     */
    public boolean havePackingnotesSoilCountProducts(ArrayList packingnotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = packingnotes.iterator();
            boolean ret;
            Object pn;
            long id;
            long custID;
            Date pnDate;
            // Stops at the first note that has soil count products. Any element that is not a
            // DTOPackingNote is cast to PackingNote.
            while (it.hasNext()) {
                pn = it.next();

                if (pn instanceof DTOPackingNote) {
                    id = ((DTOPackingNote) pn).getID();
                    custID = ((DTOPackingNote) pn).getCustomerID();
                    pnDate = ((DTOPackingNote) pn).getDeliveryDate();
                } else {
                    id = ((PackingNote) pn).getID();
                    custID = ((PackingNote) pn).getCustomer().getID();
                    pnDate = ((PackingNote) pn).getDeliveryDate();
                }

                ret = deliveryService.hasPackingnoteSoilCountProducts(trans, id, custID, pnDate);

                if (ret) {
                    return true;
                }
            }
            // An empty list yields false.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Gets the On Site Inventory quantity on a date for a plp dp
     * 
     * @param plpdpID
     * @param ldate
     * @return quantity
     * @throws ServerArchipelException
     */
    public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(trans, plpdpID, date);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Gets the On Site Inventory quantity on a date for a plp c
     * 
     * @param plpcID
     * @param ldate
     * @return quantity
     * @throws ServerArchipelException
     */
    public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(trans, plpcID, date);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Checks if a PLPDP could be deleted
     * 
     * @param plpdpID
     * @return true/false
     * @throws ServerArchipelException
     */
    public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Check if the PLPDP is used in more than one standard delivery line
            if (pdStandardDeliveryLine.getLineCountPerPLPDP(trans, plpdpID) > 1) {
                return true;
            }
            // Check if the PLPDP is used in any on site inventory adjust line
            if (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(trans, plpdpID) > 0) {
                return false;
            }
            return true;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Cancels packing notes passed in the list
     * @param pl
     * @param packingNotes
     * @param restoreDV
     * @throws ServerArchipelException
     */
    public void cancelPackingNotes(CallbackObject pl, ArrayList packingNotes, boolean restoreDV) throws ServerArchipelException {
        // Delegates with null as the fourth argument.
        cancelPackingNotes(pl, packingNotes, restoreDV, null);
    }

    
    @Override
    public void cancelPackingNotes(CallbackObject pl, ArrayList selectedPackingNotes, 
                                   boolean restoreDV, String dialogCode) 
                                                throws ServerArchipelException {                                                
        Transaction trans = null;                                        
        ProxyCallbackProgressListenerWithLogger proxyPL = 
                            new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, 
                                                                        "CancelPackingNotes", 
                                                                        getSession(),
                                                                        true);        
        try {                            
            proxyPL.startProcess();  
            ArrayList packingNotes = new ArrayList();
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator itSelectedPN = selectedPackingNotes.iterator();
            while (itSelectedPN.hasNext()) {
                PackingNote pn = new PackingNote();
                // A note that fails to load is silently dropped from the batch. It is neither
                // counted as an error nor reported to the progress listener.
                try {
                    DTOPackingNote dtoPN = (DTOPackingNote) itSelectedPN.next();
                    pn.setID(dtoPN.getID());
                    pdPackingNote.load(trans, pn);
                    // The timestamp and user come from the client's copy, not from the fresh load.
                    // This lets the cancel step detect a record changed since the client read it,
                    // which shows up as RecordChangedException below.
                    pn.setTimestamp(dtoPN.getTimestamp());
                    pn.setSystemUserID(dtoPN.getSystemUserID());
                    // Origin 14 pulls in every linked note as well, so cancelling one of these
                    // cancels the whole group. The contains checks keep a note that is reached
                    // both directly and through a link from being processed twice.
                    if (pn.getOrigin() == 14) { //all linked packing notes will be cancelled as well
                        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(trans, dtoPN.getID());
                        
                        for (PackingNote linkedNote: allLinkedNotes) {
                            // Linked notes are loaded in full before being queued, so the message
                            // row later in the loop can read their customer, department and
                            // distribution point.
                            pdPackingNote.load(trans, linkedNote);
                            if (!packingNotes.contains(linkedNote))
                                packingNotes.add(linkedNote);
                        }
                    }                    
                    if (!packingNotes.contains(pn)) 
                        packingNotes.add(pn);
                        
                } catch (ServerArchipelException e) {
                }
            }
            // The bar length is the de-duplicated note count. Notes skipped because they are
            // invoiced still advance the bar, through the incrementBar call at the end of each
            // loop pass.
            proxyPL.setNoOfUnitsBar(packingNotes.size());
            
             // Header row for the per-note report. The column widths 20, 25, 10, 10, 20, 20 and 20
             // match the padding used for each data row below.
             proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"),20,' ') +                                   
                               ABSUtil.rightPad(getResourceBundle().getString("Customer"),25,' ') +
                               ABSUtil.rightPad(getResourceBundle().getString("Deptnr"),10,' ') +                                                                                                                                                                                  
                               ABSUtil.rightPad(getResourceBundle().getString("CPnr"),10,' ') +                                   
                               ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"),20,' ') +      
                               ABSUtil.rightPad(getResourceBundle().getString("Old_Status"),20,' ') + 
                               ABSUtil.rightPad(getResourceBundle().getString("New_Status"),20,' '));
                               
            Iterator it = packingNotes.iterator(); 
            // Status code "40" in group "PN" is the target status for every cancelled note. It is
            // also used by cancelBinPackingNote.
            Status statusCancelled = deliveryService.getStatus(trans, "PN", "40");                        
            pdStatus.loadInfo(trans,statusCancelled);
            DeliveryNoteProcessing deliveryNoteProcessing = 
                     new DeliveryNoteProcessing(getSession(),trans);            
            int cancelled = 0;
            int errors = 0;     
            
            // Route controls are only collected here and updated after the loop, so each one is
            // recalculated once, after all of its notes have changed status.
            ArrayList routeControls = new ArrayList(); //for updating packing status after moving to cancelled
            ArrayList customerPNs = new ArrayList(); //for updating packing status after all linked notes cancelled
            
            while (it.hasNext()) {
                PackingNote pn = (PackingNote) it.next();
                ArrayList pnlines = pdPackingNoteLine.loadAll(trans, pn.getID());
                boolean pnAlreadyInvoiced = false;
                
                // A single invoiced line is enough to skip the whole note. The loop breaks at the
                // first line that has an invoice header.
                if (pnlines != null && pnlines.size() > 0) {
                    Iterator pnlinesIt = pnlines.iterator();
                    while (pnlinesIt.hasNext()) {
                        PackingNoteLine pnl = (PackingNoteLine)pnlinesIt.next();
                        if (pnl.getInvoiceHeader() != null) {
                            proxyPL.setMessage(ABSUtil.LeftPad(String.valueOf(pnl.getPackingNote().getNoteNumber()),19) + " " 
                                               + getResourceBundle().getString("msgPackingnote_already_invoiced"));
                            pnAlreadyInvoiced = true;
                            break;
                        }
                    }                   
                }
                
                // The bulk note is recorded before the invoiced check. Its status is therefore
                // re-evaluated even when this linked note itself could not be cancelled.
                if (pn.isLinkedNote() && !customerPNs.contains(pn.getBulkPackingNoteID()))
                    customerPNs.add(pn.getBulkPackingNoteID());
                
                if (pnAlreadyInvoiced) continue;
            
                // This label is shown in both the old-status and new-status error columns. It is
                // cut to 20 characters to fit the column.
                String status = getResourceBundle().getString("Packingnote1");
                try {                                        
                    deliveryNoteProcessing.cancelPackingNote(trans, proxyPL, pn, statusCancelled.getID(), restoreDV);
                    pn.setStatus(statusCancelled);
                    proxyPL.addProcessedObject(pn); 
                                        
                    if (status.length() > 20) status = status.substring(0, 20);
                    
                    proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()),20,' ') +
                                               ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? 
                                                                 pn.getCustomer().getName().substring(0,25) : 
                                                                     pn.getCustomer().getName()),
                                                                25,' ') +
                                               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()),10,' ') +                                                                                                                                                                    
                                               ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()),10,' ') +                                   
                                               ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()),20,' ') +      
                                               ABSUtil.rightPad(status,20,' ') + 
                                               ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"),20,' '));
                    // The count only includes notes whose cancellation did not throw. Skipped
                    // invoiced notes are counted in neither this total nor the error total.
                    cancelled++;
                                    
                    if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) 
                        routeControls.add(pn.getRouteControl());                        
                                      
                } catch (Exception e) {
                    // The class is compared exactly, so subclasses of RecordChangedException fall
                    // through to the generic message.
                    if(e.getClass() == RecordChangedException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
                    } else {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error")+e.getMessage());                                                                                                                        
                    }
                    proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()),20,' ') +
                                               ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? 
                                                                 pn.getCustomer().getName().substring(0,25) : 
                                                                     pn.getCustomer().getName()),
                                                                25,' ') +
                                               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()),10,' ') +                                                                                                                                                                    
                                               ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()),10,' ') +                                   
                                               ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()),20,' ') + 
                                               ABSUtil.rightPad(status,20,' ') + 
                                               ABSUtil.rightPad(status,20,' '));
                                                                                                                     
                    errors++;
                    // A failure on one note is logged and the batch continues. All notes still
                    // share one transaction, which is committed at the end.
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancelled"));                    
                }        
                
                proxyPL.incrementBar();
            }
            
            //update routecontrol packingstatus after deleting (moving to cancel) all the packingnotes
            it = routeControls.iterator();
            while (it.hasNext()) {
                RouteControl rc = (RouteControl)it.next();
                pdRouteControl.updateRouteControlPackingStatus(trans, rc);
            }
            
            //update bulkPN status when all linked PNs are cancelled
            if (customerPNs.size() > 0)
                pdPackingNote.updateStatusCustomerPackingNoteWhenAllLinkedCancelled(trans, customerPNs);
                
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("notes_cancelled")
                               + "," 
                               + errors + " " + getResourceBundle().getString("errors") + ".");                                   
            // The commit covers the successful cancellations and the follow-up status updates
            // together. If an exception reaches the outer catch, nothing is committed.
            trans.commit();        
        } catch (Exception e) {
            proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancelled")+" "+e.getMessage());            
            ExceptionHandlerServer.handle(e);
        } finally {
            // The transaction is released in every path, including when it was never obtained and
            // is still null.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
    }

    
    @Override
    public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdOnSiteInventoryAdjustment.
                                  getAllOnSiteInventoryAdjustmentsPerDP(trans, date, distribPointID);            
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            try {
                pdOnSiteInventoryAdjustment.updateOnSiteInventories(trans, lines); 
            } catch(RecordChangedException ex) {
                // The exception is rethrown with the same update info so the outer catch rolls
                // back before it propagates.
                throw new RecordChangedException(ex.getPOUpdateInfo());
            }
            trans.commit();
        } catch (ServerArchipelException ex) {
            // Rollback is only possible once the transaction exists. If obtaining it failed, trans
            // is still null.
            if (trans != null) trans.rollback();
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStraightEvenReturn.
                                    existsOutstandingStraightEvenReturns(trans, routeStopID, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }

    
    @Override
    public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, 
                                                        long productID,long sizeID,
                                                        long finMethID, long deliverySchemeID)
                                                        throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStraightEvenReturn.
                                    existsOutstandingStraightEvenReturns(trans, businessUnitID,
                                                                         dipID, productID,sizeID,
                                                                         finMethID, deliverySchemeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStraightEvenReturn.
                                    existsStraightEvenReturnsForRouteControl(trans, routeControlID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStop.existsMovedStopsForRouteControl(trans, routeControlID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override 
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getNotAssignedDelNotes(trans, routeControl);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public void assignPackingNotesToRC(RouteControl routeControl, ArrayList packingNotes) throws ServerArchipelException {
        Transaction trans = null;
        // The module check is done once per call, not once per note.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            Iterator it = packingNotes.iterator();
            while (it.hasNext()) {
                PackingNote packingNote = (PackingNote)it.next();
                pdStop.loadInfo(trans, packingNote.getStop());                
                packingNote.getStop().setRouteControl(routeControl);
                
                //if stop services = 1, reset them to 0 before updating the packingnote with the stop
                if (packingNote.getStop().getServices() == 1) {
                    packingNote.getStop().setServices(0);
                    pdStop.store(trans, packingNote.getStop());
                }
                
                pdPackingNote.updatePackingNoteWithStopForDelivery(trans, packingNote.getID(), packingNote.getStop());  
                if (hasRESIDENTDELNOTE) {
                    long origin = HelperService.getIDByCode(trans, "PACKINGNOTE",
                                                              "PACKINGNOTE_ID",
                                                              "ORIGIN",                                                         
                                                              Long.valueOf(packingNote.getID()));
                    // Only notes with origin 13 have client delivery notes that must follow them
                    // to the new stop.
                    if (origin == 13L) {                                                                
                        pdClientDeliveryNote.updateAllCDNsBelongingToPN(trans, packingNote.getStop(),
                                                                        packingNote.getID());
                    }                          
                }
            }
            // The route control is reloaded after all stops are reassigned, so the packing-status
            // update works from its current state.
            pdRouteControl.loadInfo(trans, routeControl);
            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans,routeControl,true);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep,
                                         String minWCat, String maxWCat, long lminDate, 
                                         long lmaxDate, boolean showDepartments) throws ServerArchipelException{
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingHistory.
                                    getWeightsForReport(trans, minCust, maxCust, minDep, maxDep,
                                                        minWCat, maxWCat, minDate, maxDate,
                                                        showDepartments);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            return pdRouteStop.getRouteListInstructions(trans, routeStopID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Reached only when an exception was handled without being rethrown. The caller then gets
        // an empty string.
        return "";
    }

    
    /**
     * Orders packing notes by delivery point ID, in ascending order. Both notes must have a
     * delivery point, because null is not handled.
     */
    private static class MyPNComparator implements Comparator {
        MyPNComparator() {
        }
        public int compare(Object o1, Object o2) {
            DeliveryPoint delPoint1 = ((PackingNote)o1).getDeliveryPoint();
            DeliveryPoint delPoint2 = ((PackingNote)o2).getDeliveryPoint();
            return Long.compare(delPoint1.getID(), delPoint2.getID());
        }
    }

    
    @Override
    public ArrayList getBulkPackingNotesForCustomer(long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdPackingNote.getBulkPackingNotesForCustomer(trans, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdPackingNote.existsBulkPackingNotes(trans, customerID, departmentID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // The fallback result when the exception handler returns normally.
        return false;
    }

    
    @Override
    public void checkOnSiteInvLimit(long customerID, long productID, long sizeID,
                                    long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);                            
        Transaction trans = null;
        try {
            trans = 
                TransactionManager.getInstance().getTransaction(this.getSession());
            deliveryService.checkOnSiteInvLimit(trans, customerID,
                                                productID, sizeID, 
                                                finishingMethodID, qty,
                                                date);
        } finally { 
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }

    
    @Override
    public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            return pdPackingNote.getCollectionForCombo(trans,sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }

    
    @Override
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            PackingNote pnTmp = new PackingNote(bulkNoteID);
            pdPackingNote.loadInfo(trans, pnTmp);
            pdStatus.loadInfo(trans,pnTmp.getStatus());
            // The bin note starts as a copy of the bulk note, then gets a link back to it, origin
            // 7, status "20" and note number 0. The email flag is turned off.
            PackingNote binNote = (PackingNote)pnTmp.makeCopy();
            binNote.setBulkPackingNoteID(pnTmp.getID());
            binNote.setOrigin(7);
            binNote.setStatus(deliveryService.getStatus(trans,"PN","20"));
            binNote.setNoteNumber(0L);
            binNote.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
            binNote.setEmailMayBeSent(false);
            
            ArrayList lines = pdPackingNoteLine.loadAll(trans, bulkNoteID);
            if (lines != null) {
                Iterator it = lines.iterator();
                while(it.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    // The lines are taken from the bulk note, with all amounts set to zero and
                    // flagged 'I'. They are then inserted under the new bin note instead of
                    // updating the originals.
                    pnl.setToBeDeliveredAmount(0);
                    pnl.setDeliveredAmount(0);
                    pnl.setStandardAmount(0);
                    pnl.setVariationAmount(0);
                    pnl.setDbFlag('I');
                }
            }
            binNote.setAllPackingNoteLines(lines);         
            binNote.setID(pdPackingNote.create(trans, binNote));
            // The timestamp is read back after creation so the returned note can pass the change
            // check on a later update.
            POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo(trans, "PACKINGNOTE", binNote.getID(), 
                                                                  getSession().getLocale());
            binNote.setTimestamp(po.getTimestamp());
            // A bulk note still in status "10" moves to the bin note's status "20" once its first
            // bin note exists.
            if (pnTmp.getStatus().getCode().equals("10")) {
                pnTmp.setStatus(binNote.getStatus());
                pdPackingNote.store(trans, pnTmp);
            }
            trans.commit();
            return binNote;            
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Status status = deliveryService.getStatus(trans, "PN", "40");
            PackingNote pn = new PackingNote(packingnoteID);
            pdPackingNote.loadInfo(trans, pn);
            // The bulk ID is read before cancelling, so the bulk lines can be synchronized
            // afterwards.
            long bulkNoteID = pn.getBulkPackingNoteID();
            new DeliveryNoteProcessing(getSession(),trans).
                                                           cancelPackingNote(trans,null,pn,status.getID(),false);
            ArrayList lines = pdPackingNoteLine.loadAll(trans, packingnoteID);
            if (lines != null) {
                Iterator it = lines.iterator();
                while(it.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    // Each bin line triggers a resync of the matching bulk line, keyed by product,
                    // size and finishing method.
                    pdPackingNoteLine.
                                                   synchronizeBulkPackingNoteLine(trans, bulkNoteID,
                                                                                  pnl.getProduct().getID(), 
                                                                                  pnl.getSizeDefinition().getID(),
                                                                                  pnl.getFinishingMethod().getID());
                }
            }
            trans.commit();
        } catch (Exception e) {
             if (trans != null) trans.rollback();
             ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    @Override
    public long addContainer(Container obj) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            
            Container container = obj;
            container.setID(pdContainer.create(trans, obj));
            
            /*Create containerscan - 550*/
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("550", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
            
            return container.getID();
         } catch (Exception e) {     
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // A value of -1 is returned only when the exception handler did not rethrow.
        return -1;
    }

    
    @Override
    public void updateContainer(Container container) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            pdContainer.store(trans, container);
            
            /*Create containerscan - 580*/
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("580", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	/**
	 * Stores the container's current state and records a "560" scan in the same transaction, so
	 * the state change and its scan are committed together.
	 */
	public void inactivateContainer(PersistentObject obj) throws ServerArchipelException
    {
        Transaction trans = null;
    	try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());;
        	Container container = (Container)obj;
           	pdContainer.store(trans, container);
            // The scan is made from the container after it has been stored, so it reflects the
            // stored state.
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(),
            		AppServer.getInstance().getTransactionTypeID("560", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
		}
        catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
            TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

 // end inactivateContainer

    public ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ConsignmentNote cn = new DeliveryNoteProcessing(getSession(), trans).
            		processBulkPackingNote(trans, packingnoteID, consignmentNote);
            trans.commit();
            return cn;
        }
        catch (Exception e)
        {
        	// trans is null when getTransaction itself threw, so there is nothing to roll back.
        	if (trans != null)
        		trans.rollback();
            ExceptionHandlerServer.handle(e);
            // Reached only if ExceptionHandlerServer.handle returns instead of throwing; the
            // caller then receives null.
            return null;
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
	public List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote)
			throws ServerArchipelException {
    	Transaction trans = null;
        try
        {
        	// Sized to the number of IDs, since exactly one consignment note is added per ID.
        	List<ConsignmentNote> consignmentNotes = new ArrayList<>(packingNoteIDs.size());
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // All packing notes are processed in one transaction. If any one of them fails,
            // everything is rolled back and an empty list is returned instead of a partial result.
            for (Long id : packingNoteIDs)
            { 
            	consignmentNotes.add(new DeliveryNoteProcessing(getSession(), trans).
                		processBulkPackingNote(trans, id, consignmentNote));
            }
            trans.commit();
            return consignmentNotes;
        }
        catch (Exception e)
        {
        	if (trans != null)
        		trans.rollback();
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
		return Collections.emptyList();
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getContainer(java.lang.String)
     * @param idCode the Primary or Secondary ID.
     */
    public Container getContainer(String idCode) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
        	return pdContainer.getContainer(trans, idCode);
	    }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public long getContainerID(SelectionCriteria sc) throws ServerArchipelException
    {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdContainer.getContainerID(trans, sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getNumberOfAdditionalDeliveryNotes(long pnID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getNumberOfAdditionalDeliveryNotes(trans, pnID);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public long addPackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException
    {
        // These packing note container calls pass no transaction, so each call runs on its own,
        // outside any transaction managed by this class.
        return pdPackingNoteContainer.create(obj);
    }

    @Override
    public void updatePackingNoteContainer(PackingNoteContainer obj) throws ServerArchipelException
    {
        pdPackingNoteContainer.store(obj);
    }

    @Override
    public PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException
    {
        // Loads into a new object identified only by its ID. Everything else comes from the store.
        PackingNoteContainer pnc = new PackingNoteContainer(id);
        pdPackingNoteContainer.load(pnc);
        return pnc;
    }

    @Override
    public void deletePackingNoteContainer(long id) throws ServerArchipelException
    {
        pdPackingNoteContainer.remove(id);
    }

    @Override
    public ArrayList getAllPackingNoteContainerForPN(long id) throws ServerArchipelException
    {
        return pdPackingNoteContainer.loadAll(id);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#changeContainerIDCode(obvatia.bl.delivery.Container, java.lang.String, boolean)
     */
    public void changeContainerIDCode(Container container, String newIDCode, boolean isPrimary) throws ServerArchipelException
    {
        Transaction trans = null;
		String errorMessage = "";
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Locks the container row before its ID is changed, so two concurrent ID changes on
            // the same container run one after the other.
            pdContainer.lockAndGetUpdateInfo(trans, container);
            pdContainer.changeIDCode(trans, container.getID(), newIDCode, isPrimary);
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(),
                    AppServer.getInstance().getTransactionTypeID("590", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            // The in-memory container is changed only after the "590" scan is made, so that scan
            // still carries the old ID. Swapping this step with the first makeScan would record
            // the new ID twice.
            if (isPrimary)
            	container.setPrimaryID(newIDCode);
            else
            	container.setSecondaryID(newIDCode);
            ContainerScan newContainerScan = container.makeScan(getSession().toUserSession(),
                    AppServer.getInstance().getTransactionTypeID("591", getSession().getLocale()));
            // Both scans are made from the same container, so without this shift the "591" scan
            // (new ID) could share a timestamp with the "590" scan (old ID). Adding 1000 ms puts
            // the new-ID scan strictly after the old-ID scan when scans are ordered by time. For
            // example, if the first scan is stamped at 12:00:00.000, this one gets 12:00:01.000.
            newContainerScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000)); // +1000 ms, so this scan is later than the previous one
            pdContainerScan.create(trans, newContainerScan);
            trans.commit();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#addContainerSecondaryID(obvatia.bl.delivery.Container, java.lang.String)
     */
    public void addContainerSecondaryID(Container container, String newIDCode) throws ServerArchipelException
    {
        Transaction trans = null;
		String errorMessage = "";
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdContainer.lockAndGetUpdateInfo(trans, container);
            // The in-memory container is updated before makeScan, so the "580" scan carries the
            // new secondary ID.
            pdContainer.addSecondaryID(trans, container.getID(), newIDCode);
            container.setSecondaryID(newIDCode);
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(),
                    AppServer.getInstance().getTransactionTypeID("580", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.bl.delivery.IDeliveryMgr#getContainerPrimaryOrSecondaryID(long, boolean)
     */
    public String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException
    {
        Transaction trans = null;
    	try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (primary)
                return pdContainer.getPrimaryID(trans, id);
            else
                return pdContainer.getSecondaryID(trans, id);
		}
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
		}
		finally
		{
            // The null check skips the release when getTransaction itself failed.
            if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

 // end getContainerPrimaryOrSecondaryID

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getDeliveriesToAllocate(long, long, long)
     */
    public ArrayList getDeliveriesToAllocate(long customerID, long date, long languageID)
        throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // date is interpreted as epoch milliseconds.
            return pdDeliveryHistory.getDeliveriesToAllocate(trans, customerID, new Date(date), languageID);
        }
        finally
        {
            if (trans != null)
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList getDeliveriesToAllocate(long customerID, long productID, long sizeDefinitionID,
    		long finishingMethodID, long date)
    	throws ServerArchipelException
    {
    	// Delegates with web user ID -1, so the query that is not tied to a web user is always
    	// used.
    	return getDeliveriesToAllocate(-1, customerID, productID, sizeDefinitionID,
    								   finishingMethodID, date);
    }

    public ArrayList getDeliveriesToAllocate(long webUserID, long customerID, long productID, long sizeDefinitionID,
    		long finishingMethodID, long date)
        	throws ServerArchipelException
    {
        Transaction trans = null;
    	try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // A web user ID of 0 or less, including the -1 passed by the shorter overload, selects
            // the query that is not tied to a web user.
            if (webUserID > 0)
            	return pdDeliveryHistory.getDeliveriesToAllocate(trans, webUserID, customerID, productID, sizeDefinitionID,
            			                                         finishingMethodID, new Date(date));
            else            
            	return pdDeliveryHistory.getDeliveriesToAllocate(trans, customerID, productID, sizeDefinitionID,
                		                                         finishingMethodID, new Date(date));
		}
        finally
		{
            if (trans != null)
            	TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

 // end getDeliveriesToAllocate

    public ArrayList getDeliveriesToAllocatePerDepartment(long custID,
                                                          long languageID, long date, long fromDipID, long toDipID, long replenishmentScheduleID, boolean isFromNewWeb)
        throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The new web front end sends the date in the encoding that ABSUtil.fromLongToDate
            // expects. Other callers send epoch milliseconds.
            if (isFromNewWeb)
            	return pdDeliveryHistory.getDeliveriesToAllocate(trans,custID, languageID,
            			ABSUtil.fromLongToDate(date), fromDipID, toDipID, replenishmentScheduleID, isFromNewWeb);
            else
	            return pdDeliveryHistory.getDeliveriesToAllocate(trans,custID, languageID,
	            		new Date(date), fromDipID, toDipID, replenishmentScheduleID, isFromNewWeb);
        }
        finally
        {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateRellocatedDeliveries(long customerID, long date, long productID, long sizeDefinitionID,
        								   long finishingMethodID, ArrayList deliveryHistories)
    	throws ServerArchipelException
    {
    	// A null or empty list returns at once, without opening a transaction.
    	if (deliveryHistories == null || deliveryHistories.size() == 0)
    		return;

    	// The setting is read once, before the loop, so every row in this call follows the same
    	// rule.
    	boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = deliveryHistories.iterator();
            while (it.hasNext())
            {
            	DeliveryHistory dh = (DeliveryHistory)it.next();
            	
            	// An ID of -1 marks a row that has not been stored yet. A zeroed copy is created
            	// first so that updateRellocatedDelivery below has a persistent ID to update.
            	if (dh.getID() == -1)
            	{ // newly allocated to a department
            		DeliveryHistory dhCopy = (DeliveryHistory)dh.makeCopy();
					dhCopy.setDayNumber(ABSUtil.getABSDayOfWeek(dhCopy.getDeliveryDate()));
					dhCopy.setAmountStandard(0);
					dhCopy.setAmountDelivered(0);
					dhCopy.setAmountOrdered(0);
					dhCopy.setAmountShortage(0);
					long dhid = pdDeliveryHistory.create(trans, dhCopy);
					// The new ID is written back into the caller's object, so after this call the
					// list entries no longer carry -1.
					dh.setID(dhid);
            	}
            	// The shortage amount is read before the update and is used as the quantity added
            	// to on-site inventory. The cast to int drops any fractional part.
            	int qtyOnSite = (int)dh.getAmountShortage();
            	pdDeliveryHistory.updateRellocatedDelivery(trans, dh);
            	if (recordOnSiteInventory)
            	{ // When a rellocated order is inserted, the amount rellocated needs to be added to the on-site inventory,
            	  // which will result for this specific record in (what will be considered as) an adjustment.
	              pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, new Date(date), customerID,
                        dh.getDistributionPointLink().getID(), productID, sizeDefinitionID, finishingMethodID,
	        			2, null, qtyOnSite);
            	}
            }
        	trans.commit();
		}
        finally
		{
            if (trans != null)
            	TransactionManager.getInstance().releaseTransaction(trans);
		}
    }

	public void updateRellocatedDeliveries(long customerID, long date, long depID, long dipID,
										   ArrayList deliveryHistories)
		throws ServerArchipelException
	{
		// A null or empty list returns at once, without opening a transaction.
		if (deliveryHistories == null || deliveryHistories.size() == 0)
			return;
        boolean recordOnSiteInventory = AppServer.getBooleanSettingValue("RECORDONSITEINVENTORY");
        Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Iterator it = deliveryHistories.iterator();
			while (it.hasNext())
			{
				DeliveryHistory dh = (DeliveryHistory)it.next();
				long bulkDhID = -1;
				// Update Bulk deliveryHistory (if existing)
				bulkDhID = pdDeliveryHistory.updateBulkDeliveries(trans, customerID, new Date(date),
						dh.getProductLink().getID(), dh.getSizeDefinitionLink().getID(),
						dh.getFinishingMethod().getID(), -1 * dh.getAmountStandard());
				if (dh.getID() == -1)
				{ // newly allocated to a department
					// A new department row is copied from the bulk row, with its amounts set to
					// zero and its distribution point and department replaced, so product, size
					// and date come from the bulk row.
					DeliveryHistory dhBulk = new DeliveryHistory(bulkDhID);
					pdDeliveryHistory.loadInfo(trans, dhBulk);
					DeliveryHistory dhCopy = (DeliveryHistory)dhBulk.makeCopy();
					dhCopy.setAmountStandard(0);
					dhCopy.setAmountDelivered(0);
					dhCopy.setAmountOrdered(0);
					dhCopy.setAmountShortage(0);
					dhCopy.setDistributionPointLink(new DistributionPointLink(dipID));
					dhCopy.setDepartmentLink(new DepartmentLink(depID));
					long dhid = pdDeliveryHistory.create(trans, dhCopy);
					dh.setID(dhid);
				}
				else
				{
					dh.setDayNumber(ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
				}
            	// Here the standard amount, not the shortage, is the quantity added to on-site
            	// inventory. The cast to int drops any fractional part.
            	int qtyOnSite = (int)dh.getAmountStandard();
				// The final argument tells the update whether a bulk row was found and adjusted.
				pdDeliveryHistory.updateRellocatedDeliveryDepartment(trans, dh, bulkDhID == -1);
            	// When a rellocated order is inserted, the amount rellocated needs to be added to the on-site inventory,
            	// which will result for this specific record in (what will be considered as) an adjustment.
	            if (recordOnSiteInventory)
	            {
	            	pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, new Date(date), customerID,
	            			dh.getDistributionPointLink().getID(), dh.getProductLink().getID(),
	            			dh.getSizeDefinitionLink().getID(), dh.getFinishingMethod().getID(),
							2, null, qtyOnSite);
	            }
			}
			trans.commit();
		}
		finally
		{
            if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

 // end updateRellocatedDeliveries

    public void updateRellocatedDeliveries(long customerID, long delDate, long depID, long dipID,
			   ArrayList deliveryHistories, long fromDepID) throws ServerArchipelException{
    	// All work is delegated to AllocationProcessor. This method only supplies the transaction
    	// and commits it; it does not roll back on failure.
    	Transaction trans = null;
    	try{
		  	trans = TransactionManager.getInstance().getTransaction(getSession());
		  	AllocationProcessor allocationProcessor = new AllocationProcessor(getSession());
		  	allocationProcessor.updateRellocatedDeliveries(trans, customerID, delDate, depID, dipID, deliveryHistories, fromDepID);
	  		trans.commit();
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    /* (non-Javadoc)
     * @see obvatia.bl.delivery.IDeliveryMgr#getAllPackingDeliveryNotes(obvatia.util.SelectionCriteria, boolean)
     */
    public ArrayList getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getDetailsCollection(trans, sc, bulk);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /* (non-Javadoc)
     * @see obvatia.bl.delivery.IDeliveryMgr#getNumberOfContainersPerDeliveryNote(long)
     */
    public int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNote(trans, packingnoteID);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
	 * @see obvatia.bl.delivery.IDeliveryMgr#getAllDistinctRouteNumbersForCombo(long)
	 */
	public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException
	{
		return pdRoute.getAllDistinctRouteNumbersForCombo(plantID);
	}

    public LinenAssistantDownloadReturnParam linenAssistantDownload(String plantCode, String pdaCode, String version) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).exportData(plantCode, pdaCode, version);
    }

    public long linenAssistantUpload(String plantCode, String pdaCode, String version, UploadInfoParam uploadInfo) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).importData(plantCode, pdaCode, version, uploadInfo);
    }

    public LinenAssistantDownloadReturnParam linenAssistantTransferFixedInfo2(String plantCode, String pdaCode, String version) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).exportData(plantCode, pdaCode, version);
    }

    public long linenAssistantTransferCounts2(String plantCode, String pdaCode, String version, String confirmYN, UploadInfoParam uploadInfo) throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).importData2(plantCode, pdaCode, version, confirmYN, uploadInfo);
    }

    public LinenAssistantDownload linenAssistantTransferFixedInfo3(String plantCode, String pdaCode, String version)
    	throws ServerArchipelException
    {
    	return new LinenAssistantPDA(getSession()).exportData3(plantCode, pdaCode, version);
    }

    /**
     * Shared body of linenAssistantTransferFixedInfo4 and linenAssistantTransferFixedInfo5. The
     * export runs inside a nested web service session with its own transaction. Any versionMethod
     * other than 4 selects exportData5.
     */
    private LinenAssistantDownload linenAssistantTransferFixedInfo(String plantCode, String pdaCode, String version, int versionMethod)
    	throws ServerArchipelException
    {
		Transaction trans = null;
		Transaction trans2 = null;
		Session webServiceSession = null;
		boolean nestedSessionStarted = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			webServiceSession = WebServiceProcess.createWebServiceSession(trans, getSession(), getSession().getWorkstation().getCode());
			AppServer.startNestedSession(webServiceSession);
			nestedSessionStarted = true;
			// The caller's transaction is needed only to create the web service session. It is
			// released here, before the nested session's own transaction is opened, so that each
			// session holds at most one transaction at a time.
			getSession().releaseTransaction(trans);
			trans2 = TransactionManager.getInstance().getTransaction(webServiceSession);
			// The export runs under the web service session's system user, so the transaction is
			// tagged with that user's ID rather than the caller's.
			trans2.setSysUserID(webServiceSession.getSysUserProfile().getID());
	    	if (versionMethod == 4)
	    		return new LinenAssistantPDA(webServiceSession).exportData4(plantCode, pdaCode, version, trans2);
	    	else
	    		return new LinenAssistantPDA(webServiceSession).exportData5(plantCode, pdaCode, version, trans2);
		} finally {
			// The nested try makes endNestedSession run even when releasing trans2 throws. If
			// createWebServiceSession throws, webServiceSession is still null at this point and
			// the release call itself fails.
			try {
				webServiceSession.releaseTransaction(trans2);
			} finally {
				// Guards against ending a nested session that was never started, for example when
				// createWebServiceSession or startNestedSession throws.
				if (nestedSessionStarted)
					AppServer.endNestedSession();
			}
			webServiceSession = null;
		}
    }

  //end linenAssistantTransferFixedInfo

    public LinenAssistantDownload linenAssistantTransferFixedInfo4(String plantCode, String pdaCode, String version)
	    throws ServerArchipelException
	{
    	return linenAssistantTransferFixedInfo(plantCode, pdaCode, version, 4);
	}

    public LinenAssistantDownload linenAssistantTransferFixedInfo5(String plantCode, String pdaCode, String version)
	    throws ServerArchipelException
	{
    	return linenAssistantTransferFixedInfo(plantCode, pdaCode, version, 5);
	}

   	public long linenAssistantTransferCounts3(String plantCode, String pdaCode, String version, String confirmYN,
   											  Upload uploadInfo)
   		throws ServerArchipelException
   	{
   		return new LinenAssistantPDA(getSession()).importData3(plantCode, pdaCode, version, confirmYN, uploadInfo);
   	}

   	/**
   	 * Shared body of linenAssistantTransferCounts4 and linenAssistantTransferCounts5. The import
   	 * runs inside a nested web service session with its own transaction. Any versNrMethod other
   	 * than 4 selects importData5.
   	 */
   	private long linenAssistantTransferCounts(String plantCode, String pdaCode, String version, String confirmYN,
    										  Upload uploadInfo, int versNrMethod)
    	throws ServerArchipelException
    {
		Transaction trans = null;
		Transaction trans2 = null;
		Session webServiceSession = null;
		boolean nestedSessionStarted = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			webServiceSession = WebServiceProcess.createWebServiceSession(trans, getSession(), getSession().getWorkstation().getCode());
			AppServer.startNestedSession(webServiceSession);
			nestedSessionStarted = true;
			// The caller's transaction is released once the web service session exists; the import
			// then runs entirely in trans2, which belongs to that session.
			getSession().releaseTransaction(trans);
			trans2 = TransactionManager.getInstance().getTransaction(webServiceSession);
			trans2.setSysUserID(webServiceSession.getSysUserProfile().getID());
	    	if (versNrMethod == 4)
	    		return new LinenAssistantPDA(webServiceSession).importData4(plantCode, pdaCode, version, confirmYN, uploadInfo, trans2);
	    	else
	    		return new LinenAssistantPDA(webServiceSession).importData5(plantCode, pdaCode, version, confirmYN, uploadInfo, trans2);
		} finally {
			// The nested try makes sure the nested session is ended even when releasing trans2
			// throws.
			try {
				webServiceSession.releaseTransaction(trans2);
			} finally {
				if (nestedSessionStarted)
					AppServer.endNestedSession();
			}
			webServiceSession = null;
		}
    }

 //end linenAssistantTransferCounts

    public long linenAssistantTransferCounts4(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo)
    	throws ServerArchipelException
    {
    	return linenAssistantTransferCounts(plantCode, pdaCode, version, confirmYN, uploadInfo, 4);
    }

    public long linenAssistantTransferCounts5(String plantCode, String pdaCode, String version, String confirmYN, Upload uploadInfo)
    	throws ServerArchipelException
    {
    	return linenAssistantTransferCounts(plantCode, pdaCode, version, confirmYN, uploadInfo, 5);
    }

    /**
     * @see obvatia.bl.delivery.IDeliveryMgr#getTheoreticalWeightOfPackingNote(long, boolean)
     */
    public double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getTheoreticalWeightOfPackingNote(trans, packingnoteID, size);
        }
        finally
        {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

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
			
			return pdSortBatch.isSortBatchSorted(trans, routeStopID, sortBatchDefinitionID);
			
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

	public ArrayList generateDeliveryNotesFromWorkOrder(CallbackObject progress, long employeeID, long ldeliveryDate,
			long plantDepartmentID, WorkOrder workOrder) throws ServerArchipelException {

		// The delivery date arrives as a long and is converted to a java.sql.Date before use.
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		ArrayList errors = null;

		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			errors = deliveryService.generateDeliveryNotesFromWorkOrder(trans, progress, employeeID, deliveryDate,
					plantDepartmentID, workOrder);
			trans.commit();
			// The error list from the service is returned after a successful commit; on failure
			// the transaction is rolled back and errors keeps whatever value it had, null if the
			// service call threw.
			return errors;
		} catch (Exception e) {
			if (trans != null)
				trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return errors;
	}

	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList al = pdDeliveryScan.getDeliveryScansForWorkOrder(trans,
					getSession().getCurrentBusinessUnit().getID(), workOrderID, true);
			// Only the existence of at least one scan matters; an empty or null list both count as
			// no scans.
			return al != null && al.size() >= 1;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID)
			throws ServerArchipelException {
		// a note not stored yet has no delivery scans
		if (pnID < 0)
			return false;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryScan.existsDeliveryScanforProduct(trans, productID, sizeDefID, finMethID, pnID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			String companyShortName = AppServer.getInstance().getCompanyShortName();
			// A missing company short name is treated as empty, so the case-insensitive comparison
			// below simply yields false instead of throwing.
			if (companyShortName == null)
				companyShortName = "";
			// Only CustomerCode.BDE changes the wiper-box check; every other company uses the
			// default rule.
			boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
			return pdPackingNote.containsWiperBox(trans, packingNoteID, isBDE);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getPackingNotesForWiperSticker(ArrayList packingNoteIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			String companyShortName = AppServer.getInstance().getCompanyShortName();
			if (companyShortName == null)
				companyShortName = "";
			// The same company check as in packingNoteContainsWiperBox chooses the query: BDE for
			// a match, BNL for every other company, including an empty name.
			boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
			if (isBDE)
				return pdPackingNote.getPackingNotesForWiperStickerBDE(trans, packingNoteIDs);
			else
				return pdPackingNote.getPackingNotesForWiperStickerBNL(trans, packingNoteIDs);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		Transaction trans = null;
		BusinessUnit bu = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bu = pdRoute.getBusinessUnitForRoute(trans, routeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return bu;
	}

	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID, long drivingDate)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getBusinessUnitIDForRouteControl(trans, routeID, customerID,
					ABSUtil.fromLongToDate(drivingDate));
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		Transaction trans = null;
		BusinessUnit bu = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bu = pdRoute.getInvoiceBusinessUnitForRoute(trans, routeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return bu;
	}

	public void relinkOutStandingDelScans(RouteControl rc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The relinking runs inside one transaction and is committed only if every step
			// succeeds.
			new ScanProcedures(getSession(), trans).relinkOutStandingDelScans(trans, rc);
			trans.commit();
		} finally {
			if (trans != null)
				trans.rollback();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void relinkOutStandingDelScansForAllRoutes(ArrayList routeControls) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			RouteControl rc;
			Iterator it = routeControls.iterator();
			// One ScanProcedures instance and one transaction serve all route controls, so the
			// whole list is committed as a single unit.
			ScanProcedures scan = new ScanProcedures(getSession(), trans);
			while (it.hasNext()) {
				rc = (RouteControl) it.next();
				scan.relinkOutStandingDelScans(trans, rc);
			}

			trans.commit();
		} finally {
			if (trans != null)
				trans.rollback();
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber,
			int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException {
		Transaction trans = null;
		Date drivingDate = ABSUtil.fromLongToDate(lDrivingDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new ExternalRouteOptimizingProcedures(getSession(), trans).doExport(pl, drivingDate, minRouteNumber,
					maxRouteNumber, allRoutes);
			if (!testRun) {
				trans.commit();
			}
		} catch (Exception e) {
			// Failures are passed to the central exception handler instead of being rethrown
			// directly; no commit happens on that path.
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new ExternalRouteOptimizingProcedures(getSession(), trans).doImportRouteStopChanges(pl, testRun);
			// Same rule as the export: a test run leaves the imported route and stop changes
			// uncommitted. testRun is also passed into the import itself, so it can change
			// behaviour there as well.
			if (!testRun) {
				trans.commit();
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/*
	 * Collects the delivered amounts per week for every standard delivery line
	 * matching the given customer, department, product, size and distribution
	 * point, accumulated into one Hashtable.
	 */
	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode,
			long distribPointID, int year) throws ServerArchipelException {
		Transaction trans = null;
		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			ArrayList listSDL = pdStandardDeliveryLine.getStandardDeliveriesLines(trans, customerID, deptID, prodCode,
					sizeCode, distribPointID);

			Hashtable weekAmounts = new Hashtable();

			if (listSDL != null && listSDL.size() > 0) {

				StandardDeliveryLine sdl;

				for (Iterator itList = listSDL.iterator(); itList.hasNext();) {
					sdl = (StandardDeliveryLine) itList.next();

					// The same table is passed in and reassigned on every pass, so amounts from
					// every matching line are summed into one result instead of the last line
					// overwriting earlier ones.
					weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(trans, year, sdl, true,
							customerID, true, weekAmounts);
				}
			}

			return weekAmounts;

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getPackingNoteForContainerStickerLST(trans, packingNoteID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNoteIDs) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getPackingNotesForContainerStickerLST(trans, packingNoteIDs);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIContainerStickerLST(long packingNoteID, int noOfColli) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This overload prints from a single packing note and does not commit, so any database
			// changes made while printing are not kept.
			PrintASCIIContainerStickerLST pLst = new PrintASCIIContainerStickerLST(getSession());
			pLst.printStickers(trans, packingNoteID, noOfColli);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void printASCIIContainerStickerLST(ArrayList packingNoteIDs, int noOfColli) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PrintASCIIContainerStickerLST pLst = new PrintASCIIContainerStickerLST(getSession());
			pLst.printStickers(trans, packingNoteIDs, noOfColli);
			// The list and free-text overloads commit after printing; both roll back and hand the
			// error to the central handler on failure.
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	public void printASCIIContainerStickerLST(String regionCode, int routeNumber, int stopNumber, String customerName,
			String customerExtraName1, long customerNumber, String customerStreet, String customerStreet2,
			String customerCity, long departmentNumber, int noOfColli, long pnlID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PrintASCIIContainerStickerLST pLst = new PrintASCIIContainerStickerLST(getSession());
			pLst.printStickers(trans, regionCode, routeNumber, stopNumber, customerName, customerExtraName1,
					customerNumber, customerStreet, customerStreet2, customerCity, departmentNumber, noOfColli, pnlID);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.hasLinesWithPutup(trans, packingNotesID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void automaticReplacementUnitex(ArrayList rcList) throws ServerArchipelException {

		Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The replacement runs inside a transaction that this method never commits.
			pdPackingNote.automaticReplacementUnitex(trans, rcList);

		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList deliverySchemes = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(trans, routeStopID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return deliverySchemes;
	}

	public boolean verifyFinishedPacking(long packingNoteId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.verifyFinishedPacking(trans, packingNoteId);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public PlantStruct exchangeCartAssistTestConnection(String plantCode, String version)
			throws ServerArchipelException {

		return new LinenAssistantPDA(this.getSession()).exchangeCartAssistTestConnection(plantCode, version);
	}

	public ContainerStruct getContainerStockInfo(String plantCode, String containerIDCode, int countDayID, String version)
			throws ServerArchipelException {

		return new LinenAssistantPDA(this.getSession()).getContainerStockInfo(plantCode, containerIDCode, countDayID,
				version);
	}

	public ContainerStruct processContainerCounts(InputProcessContainer processContainer)
			throws ServerArchipelException {

		Transaction trans = null;
		Transaction callerTrans = null;
		Session webServiceSession = null;
		boolean nestedSessionStarted = false;

		try {
			// The current session's transaction is obtained before the nested web service session
			// is built, so that session is created against the caller's transaction rather than a
			// fresh one; it is released in the finally block.
			callerTrans = TransactionManager.getInstance().getTransaction(this.getSession());

			// create a nested web service session
			webServiceSession = WebServiceProcess.createWebServiceSession(
					callerTrans, this.getSession(),
					this.getSession().getWorkstation().getCode());
			// The flag is set only after the nested session object exists, so the inner finally
			// ends a nested session only when this call reached the point of starting one.
			nestedSessionStarted = true;

			// From here until endNestedSession in the finally block, the web service session is
			// the active one; the counts are processed under it, not under the caller's session.
			AppServer.startNestedSession(webServiceSession);

			// the web service session runs under the current user's profile
			webServiceSession.setSysUserProfile(this.getSession().getSysUserProfile());

			// This transaction belongs to the web service session and is released through that
			// session in the finally block, not through the TransactionManager.
			trans = TransactionManager.getInstance().getTransaction(webServiceSession);

			return new LinenAssistantPDA(webServiceSession).processContainerCounts(processContainer);

		} finally {
			// The nested try makes sure endNestedSession still runs when releasing the web service
			// transaction throws.
			try {
				webServiceSession.releaseTransaction(trans);
			} finally {
				if (nestedSessionStarted)
					AppServer.endNestedSession();
				this.getSession().releaseTransaction(callerTrans);
			}
		}
	}

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.packingNoteHasDeliverableLine(trans, packingNoteID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.hasAnyLinesNotBulk(trans, packingNotesID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean hasMoreBU() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContainer.hasMoreBU(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

	public void recalculateTruckLoad(CallbackObject pl, ArrayList routes) throws ServerArchipelException {

		// A null callback leaves the proxy null, and RecalculateTruckLoad then receives null as
		// its listener.
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			new RecalculateTruckLoad(getSession()).recalculateTruckLoad(trans, proxyPL, routes);

		} catch (Exception e) {
			// Errors are only logged; the caller gets no exception. Nothing in this method commits
			// the transaction.
			ExceptionHandlerServer.handleWithLogOnly(e, "");

		} finally {
			// The null check covers a failure while obtaining the transaction, when there is
			// nothing to release.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/*
	 * For each stop: unlinks its packing notes, cancelled work orders, soil
	 * tickets, proof of visit history and contacts, then removes the stop.
	 */
	public void deleteNotVisitedStops(CallbackObject pl, ArrayList notVisitedStops) throws ServerArchipelException {
		Transaction trans = null;
		// The progress proxy is created before the transaction is obtained, so endProcess in the
		// finally block always has a listener to close.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The bar is sized to the number of stops; the bar advances once per stop, after that
			// stop is fully removed.
			proxyPL.setNoOfUnitsBar(notVisitedStops.size());

			Iterator it = notVisitedStops.iterator();
			while (it.hasNext()) {
				StopVO stopVO = null;
				Stop stop = null;

				// The list can hold StopVO or Stop objects; anything that is not a StopVO is cast
				// to Stop. Every later step takes the ID and display fields from whichever of the
				// two is set.
				Object obj = it.next();
				if (obj instanceof StopVO)
					stopVO = (StopVO) obj;
				else
					stop = (Stop) obj;

				proxyPL.setMessage((stopVO != null ? stopVO.getStopNo() : stop.getStopNumber()) + "\t\t"
						+ (stopVO != null ? stopVO.getCustomerNo() : stop.getCustomer().getNumber()) + " "
						+ (stopVO != null ? stopVO.getCustomerName() : stop.getCustomer().getName()));

				// Rows that refer to the stop are unlinked first, and the stop itself is removed
				// only after them.
				pdPackingNote.unlinkPNFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID());

				pdWorkOrder.unlinkCancelledWOFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID());

				pdStop.unlinkFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID(), "SOILTICKET");
				pdStop.unlinkFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID(), "PROOFOFVISITHISTORY");
				pdStop.unlinkFromStop(trans, stopVO != null ? stopVO.getID() : stop.getID(), "CONTACT");
				pdStop.remove(trans, stopVO != null ? stopVO.getID() : stop.getID());

				proxyPL.incrementBar();
			}
			// All stops are committed together, so a failure or cancellation on any stop keeps
			// none of the deletions.
			trans.commit();

		} catch (ProcessCancelledException e) {
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			// Other errors are logged only and reported through the progress listener instead of
			// being thrown to the caller.
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(getSession());
		}
	}

	public void linkOrdersToRouteStatusControl(CallbackObject pl, ArrayList routeStatusControlIDs, String dialogCode)
			throws ServerArchipelException {

		// The process handles its own transactions and progress reporting; this method only starts
		// it.
		new LinkOrdersToRouteStatusControlProcess(getSession()).startProcess(pl, routeStatusControlIDs, dialogCode);
	}

	public ArrayList getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdContainersPerStop.getAllContainersPerStopForGrid(trans, distributionPointID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryVariations.getCollection(trans, sc, bIntcalculateAvgQty, true, true);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList addToDeliveryNote(final PackingNote pn, final ArrayList delVarID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The generator adds the given delivery variation IDs to the packing note inside this
			// transaction; this method does not commit it.
			return new PackingNoteGenerator(getSession()).addToDeliveryNote(trans, pn, delVarID);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek)
			throws ServerArchipelException {
		Transaction trans = null;
		// The driving date is converted before the transaction is opened; checkOnlyWeek is passed
		// through unchanged to the route query.
		Date date = ABSUtil.fromLongToDate(drivingDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRoute.getAllRoutesForCustomerAndDrivingDate(trans, customerID, date, checkOnlyWeek);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

	}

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
			return pdSortBatchDefinition.existsSortBatchDefinitions(trans);			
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

    /**
     * Closes each given sort batch: sets status 2 and the export time, and splits its contents
     * into numbered sub-batches by customer and by the maximum number of wearers. Progress
     * messages form a printable list of batch, position, customer and wearer.
     */
    public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException {
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;
        trans = null;
        long noOfWearers = 0;
        long noOfGarments = 0;

        long prevWearerID = -1;
        long prevCustomerID = -1;
        int batchseq = 1;
        long nextAvailableBatchNumber = -1;

        int maxWearers = AppServer.getIntSettingValue("MAXMANUALSORTBATCHSIZE");

        try {
            if (progress != null) {
                proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch",
                        getSession(), true);
                proxyPL.startProcess();
            }

            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(sortbatches.size());
                proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));

            }

            // export connected sort batches
            Iterator it = sortbatches.iterator();
            while (it.hasNext()) {
                SortBatch sortbatch = (SortBatch) it.next();
                // re initialization
                noOfWearers = 0;
                noOfGarments = 0;

                prevWearerID = -1;
                prevCustomerID = -1;
                batchseq = 1;

                if (proxyPL != null) {
                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
                    proxyPL.setMessage(getResourceBundle().getString("BatchDate") + sortbatch.getBatchDate());
                    proxyPL.setMessage(getResourceBundle().getString("ClosedBy")
                            + getSession().getSysUserProfile().getName());
                    proxyPL.setMessage("");

                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t"
                            + getResourceBundle().getString("Position") + "\t"
                            + getResourceBundle().getString("Customer") + "\t" + getResourceBundle().getString("Bank")
                            + "\t" + getResourceBundle().getString("Locker") + "\t"
                            + getResourceBundle().getString("Wearer"));
                    proxyPL.setMessage("-------------------------------------------------------------------------------");
                }

                // the status is set to 2 and the last 2 places in the batch
                // number hold the sequence of the split batches
                long originalBatchNo = sortbatch.getBatchNumber();
                // Batch numbers are widened by two decimal digits so split batches keep the
                // original number as prefix; e.g. batch 4711 becomes 471101, then 471102, 471103.
                // A batch split into 100 or more parts would carry into the original number's last
                // digit.
                nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
                sortbatch.setBatchNumber(nextAvailableBatchNumber);
                sortbatch.setStatus(2);
                sortbatch.setExportTime(new Timestamp(System.currentTimeMillis()));
                pdSortBatch.store(trans, sortbatch);

                // Find the sort batch contents to this sort batch
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("sortBatch", 1, Long.valueOf(sortbatch.getID()), 9);
                // Two conditions on the same batch ID: the second is used to order the contents by
                // customer and wearer, which the split logic depends on, since a customer change
                // or wearer count is only detected between consecutive rows.
                sc.addCondition("changeOrderByCustomerWearer", 1, Long.valueOf(sortbatch.getID()), 9);

                ArrayList contents = pdSortBatchContents.getCollection(trans, sc);

                Iterator ite = contents.iterator();
                boolean firstIteration = true;
                java.util.ArrayList wearersList = new java.util.ArrayList();
                while (ite.hasNext()) {
                    SortBatchContents sbc = (SortBatchContents) ite.next();

                    // count wearers
                    if (!wearersList.contains(sbc.getWearer().getID())) {
                        wearersList.add(Long.valueOf(sbc.getWearer().getID()));
                        noOfWearers++;

                        // skip limitation for first iteration
                        if (!firstIteration
                                && (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID)) {
                            sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                            pdSortBatch.storeInfo(trans, sortbatch);
                            batchseq++;
                            nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
                            sortbatch.setBatchNumber(nextAvailableBatchNumber);
                            sortbatch.setStatus(2);
                            sortbatch.setExportTime(new Timestamp(System.currentTimeMillis()));
                            // create returns the new ID, which replaces the ID on the same
                            // SortBatch object; the following contents are attached to the new row
                            // while the previous row keeps the garment count stored just above.
                            sortbatch.setID(pdSortBatch.create(trans, sortbatch));
                            // first position for the new batch
                            noOfWearers = 1;
                            noOfGarments = 0;
                        }
                    }

                    firstIteration = false;

                    sbc.setSortBatch(sortbatch);
                    // The position is the wearer's ordinal within the current batch, so every
                    // garment of one wearer gets the same position.
                    sbc.setPosition(noOfWearers);
                    pdSortBatchContents.storeInfo(trans, sbc);

                    // count garments
                    noOfGarments++;

                    if (proxyPL != null) {
                        proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t" + sbc.getPosition() + "\t"
                                + sbc.getCustomer().getNumber() + "\t"
                                + (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "")
                                + "\t"
                                + (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "")
                                + "\t" + sbc.getWearer().getWearerNumber());
                    }

                    // Updated after each row so the next new wearer is compared with the customer
                    // of the row just before it.
                    prevCustomerID = sbc.getCustomer().getID();
                }

                // Stores the garment count of the last, possibly only, part of the batch.
                sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                pdSortBatch.storeInfo(trans, sortbatch);

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }

            }

            // All batches are committed together in one transaction; an exception on any batch
            // skips the commit so no batch is stored closed.
            if (trans != null) {
                trans.commit();
            }
        } catch (ProcessCancelledException pce) {
            // proxyPL is non-null here only when progress was given; a cancellation without a
            // progress object would fail at this line.
            proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    // This method returns the id of the state of the consignment note
    public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdConsignmentNote.getConsignmentStateFroNoteNumber(trans,
                    noteNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void cancelConsignmentNote(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            pdConsignmentNote.cancelConsignmentNote(trans, id);
            // After the DAL cancel, the STATUS column of the consignment note is changed from 1 to
            // 2 in the same transaction.
            pdConsignmentNote.updateColumn(trans, "CONSIGNMENTNOTE",
                    "STATUS", id, 1, 2);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DeliveryVariations loadAdditionalInfoDeliveryVariations(
            long deliveryVariationsID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return (pdDeliveryVariations.loadAdditionalInfoDeliveryVariations(
                    trans, deliveryVariationsID));
        } finally {
            // Transactions are released only when obtained; getTransaction may fail before trans
            // is assigned.
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return (pdPackingNoteLine
                    .loadAdditionalInfoPackingNoteLine(trans, pnlID));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getStopsSatusBring(ArrayList routeList)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return (pdRouteStop.getStopsSatusBring(trans, routeList, false));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getWearerCountPerSortBatch(long sortBatchID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdSortBatch.getWearerCountPerSortBatch(trans, sortBatchID);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate)
            throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdPackingNote.existsNewPackingNoteforDistribPoint(trans,
                    distributionID, ABSUtil.fromLongToDate(deliveryDate));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID,
            int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays)
            throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return ABSUtil
                    .fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(trans, lfutureDate, customerID,
                            departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, stockRoomID, addNrDays));

        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

    /**
     * Call SendReportsByEmail to send the delivery notes as e-mails, with
     * grouping used
     */
    public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // writeError is overridden to throw, so any error reported while sending aborts the
            // whole send and reaches the rollback below.
            SendReportsByEmail sendReportsByEmail = new SendDeliveryNotesByEmail(getSession()) {
                @Override
                protected void writeError(String msg) throws Exception {
                    throw new ServerArchipelException(msg);
                }
            };
            sendReportsByEmail.setGrouppingUsed(true);
            if (sendReportsByEmail != null) {
                sendReportsByEmail.sendReportsByEmail(trans, getSession().getCurrentBusinessUnit().getPlant(), null,
                        deliveryNotes);
            }

            // Commit only after all notes are handled; any failure rolls back everything written
            // during the send.
            trans.commit();
        } catch (ProcessCancelledException pce) {
            if (trans != null)
                trans.rollback();
            return;
        } catch (Exception e) {
            if (trans != null)
                trans.rollback();
            try {
                // The error is reported to the callback before being passed to the central
                // handler.
                pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
            } catch (ProcessCancelledException e1) {
                throw new RuntimeException(e1);
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            // pl is dereferenced unconditionally here and in the error path, so a callback object
            // is required.
            pl.endProcess();
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException {
        Transaction trans = null;
        PackingNote pn = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The column is updated first and the packing note is then loaded inside the same
            // transaction, so the returned object reflects the new invoice business unit.
            pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, Long.valueOf(invBuID));
            pn = new PackingNote(id);
            pdPackingNote.load(trans, pn);
            trans.commit();

        } catch (Exception e) {
            if (trans != null)
                trans.rollback();
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
            // the packing note is returned on every path
            return pn;
        }

    }

    /**
     * Returns the customer price for a delivery variation as of today. In each price pair -1 means
     * "not set"; the result is 0.0 when no product list entry exists or neither price is set.
     */
    public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        Transaction trans = null;
        double price = 0.0;
        try {
            Date today = new Date(System.currentTimeMillis());
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                    new Date(System.currentTimeMillis()), customerID, productID, sizeID, finishingMethodID);

            if (plpc != null) {
                ArrayList prices = pdProductListPerCustomer.getPrices(trans, plpc.getID(), productID, sizeID,
                        finishingMethodID, today);
                int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, plpc.getID());
                // prices is expected to hold at least two Double entries; index 0 and index 1 are
                // the two alternative prices.
                if (((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1) {
                    price = 0.0;
                } else {
                    // take the price that is set, -1 if both prices are set
                    if (chargeWashes == 1) {
                        if (((Double) prices.get(0)).doubleValue() != -1
                                && ((Double) prices.get(1)).doubleValue() != -1)
                            price = -1;
                        else {
                            if (((Double) prices.get(0)).doubleValue() != -1)
                                price = ((Double) prices.get(0)).doubleValue();
                            else
                                price = ((Double) prices.get(1)).doubleValue();
                        }
                    } else {
                        // Mode 3 uses price 0, modes 2 and 0 use price 1; any other mode leaves
                        // 0.0. The chosen price may itself be -1 when only the other one is set.
                        if (chargeWashes == 3)
                            price = ((Double) prices.get(0)).doubleValue();
                        else if (chargeWashes == 2)
                            price = ((Double) prices.get(1)).doubleValue();
                        else if (chargeWashes == 0)
                            price = ((Double) prices.get(1)).doubleValue();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
        return price;
    }

    public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPrices(trans, plpcID, productID, sizeID, finishingMethodID,
                    ABSUtil.fromLongToDate(date));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns null if the query fails.
     */
    public ArrayList getAllDTOContainers(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            result = pdContainer.dynamicGetCollection(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;
    }

    /**
     * Returns null when the lookup fails, after the error has been handled.
     */
    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdRouteStop.getRouteStopForReturnRoute(trans, routeStop);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * The copy is created and the old stop deactivated in one transaction, so either both happen
     * or neither does.
     */
    public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteStop.create(trans, rs);
            pdRouteStop.inactivateRouteStop(trans, routeStopID);
            trans.commit();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.loadPackingNoteForContainerShipping(trans, packingNoteNumber);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(trans, packingNotes);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Loads the container into the line's own container object, then finds or creates the weighing
     * ticket and line; the returned line replaces the one passed in. If an error occurs, the
     * argument is returned unchanged and nothing is committed.
     */
    public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl)
            throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // load the container
            Container container = wtl.getContainer();
            pdContainer.load(trans, container);

            // find the weighing ticket and its line, or create them if they
            // do not exist
            wtl = pdWeighingTicket.existOrCreateWeighingTicketAndLine(trans, wtl);

            trans.commit();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return wtl;
    }

    /**
     * Issues the non-unique sales items of a packing note line through an
     * IssueNonUniqueSalesItemsJob
     */
    public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations,
            PackingNoteLine pnl) throws ServerArchipelException {
        // The job runs synchronously within this call; progress is reported through the given
        // callback object.
        IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = new IssueNonUniqueSalesItemsJob(getSession(), co,
                srpg, stockRoomLocations, pnl);
        issueNonUniqueSalesItemsJob.issueItems();
    }

    public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID) throws ServerArchipelException {

        Date date = ABSUtil.fromLongToDate(dateL);
        // -1 as distribution point means no restriction to a single distribution point.
        return existsTemporaryDeliveryStop(date, customerID, -1, productID, sizeDefinitionID, finishingMethodID);
    }

    /**
     * Looks for temporary delivery stops
     */
    public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

        Date date = ABSUtil.fromLongToDate(dateL);
        return existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID, sizeDefinitionID,
                finishingMethodID);
    }

    private boolean existsTemporaryDeliveryStop(Date date, long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID) throws ServerArchipelException {
        return existsTemporaryDeliveryStop(date, customerID, -1, productID, sizeDefinitionID, finishingMethodID);
    }

    /**
     * All public variants end here; errors are passed to the central handler and the result is
     * then false.
     */
    private boolean existsTemporaryDeliveryStop(Date date, long customerID, long onlyDistributionPointId,
            long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return deliveryService.existsTemporaryDeliveryStop(trans,
                    date, customerID, onlyDistributionPointId, productID,
                    sizeDefinitionID, finishingMethodID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return ABSUtil.fromDateToLong(pdPackingNote.getOldestCutoffDate(trans, packingNoteID));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryHistory.findLastDelivery(trans, customerID, departmentID, dipID, productID,
                    sizeDefinitionID, finishingMethodID);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	// Marks every packing note of the route control as signed or unsigned in one committed
	// transaction; on failure nothing is committed and the error goes to the server exception
	// handler.
	@Override
	public void setPackingNotesForRouteToSigned(long routeControlID,
			boolean signed) throws ServerArchipelException {
		// Every method follows the same pattern: take a transaction from the session, call the
		// data layer, commit only after writes, and always release the transaction in finally.
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());

			pdPackingNote.setPackingNotesForRouteToSigned(trans,
					routeControlID, signed);

			/**********   BEGIN COMMIT  ***********/
			trans.commit();
			/********** END COMMIT  ***********/
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	// The delivery date arrives as a long and is turned into a SQL date before the query.
	@Override
	public ArrayList getRouteControlForSelectedDeliveryDate(long deliveryDate,
			ArrayList customers) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdPackingNote.getRouteControlForSelectedDeliveryDate(trans,
					ABSUtil.fromLongToDate(deliveryDate), customers);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public Stop getStopForCustomerForRoute(long customerID, long routeID,
			long drivingDate) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			return pdStop.getStopForCustomerForRoute(trans, customerID, routeID,
					ABSUtil.fromLongToDate(drivingDate));
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	@Override
	public ArrayList getCollectionForSalesOrders(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getCollectionForSalesOrders(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/* (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getAllShipmentTypes(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getAllShipmentTypes(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdShipmentType.getCollection(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/* (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getAllDeliveryTerms(obvatia.util.SelectionCriteria)
	 */
	@Override
	public ArrayList getAllDeliveryTerms(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;	
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryTerm.getCollection(trans, sc);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	@Override
	public DeliverySchemesPerStop getDeliverySchemeRouteStopForCustomerRouteStopNr(
			long customerID, long routeID, long dayId, int stopNr)
			throws ServerArchipelException {
		Transaction trans = null;	
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliverySchemesPerStop.getDeliverySchemeRouteStopForCustomerRouteStopNr(trans, customerID, routeID, dayId, stopNr);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	// The SQL date from the data layer is turned back into a long for the caller.
	@Override
	public long getLastVisitedOnDate(long routeStopID)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(
					getSession());
			java.sql.Date date = pdRouteControl.getLastVisitedOnDate(trans,
					routeStopID);
			return ABSUtil.fromDateToLong(date);

		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	@Override
	public PersistentObject getBagTag(String primaryId)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getBagTag(trans, primaryId);
		} finally {
			// Unlike the methods above, release runs without a null check, so it is reached with
			// null when getting the transaction fails.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Reports whether the BAGTAGS module is present; any error while asking the application server
	// counts as absent.
	private boolean hasBagTags() {
		boolean hasBagTags = false;
		try {
			hasBagTags = AppServer.getInstance().hasModule("BAGTAGS");
		} catch (Exception ex) {
			hasBagTags = false;
		}
		return hasBagTags;
	}

	
	// Reports whether the BAGTRANSFER module is present; any error counts as absent.
	private boolean hasBagTransfer() {
		boolean hasBagTransfer = false;
		try {
			hasBagTransfer = AppServer.getInstance().hasModule("BAGTRANSFER");
		} catch (Exception ex) {
			hasBagTransfer = false;
		}
		return hasBagTransfer;
	}

	// Moves the bag tags of one customer to a distribution point and returns how many were moved;
	// the count is only meaningful once the commit has succeeded.
	@Override
	public int moveBagTags(long fromCustomerId, long toDistributionPointId) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			int moved = pdBagTag.moveBagTags(trans, fromCustomerId, toDistributionPointId);
			// Without this commit the moved bag tags would be lost when the transaction is
			// released.
			trans.commit();
			return moved;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getAllForBagTagStatusControl(SelectionCriteria sc)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getAllForBagTagStatusControl(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public PersistentObject getBagTagDetail(long bagTagId) throws ServerArchipelException {
		// Starts as an empty bag tag, so a failure handled by the exception handler still returns
		// a non-null object rather than null.
		BagTag bagTag = new BagTag();
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bagTag = pdBagTag.getBagTagDetail(trans, bagTagId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return bagTag;
	}

	
	@Override
	public ArrayList getCollectionForPrint(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getCollectionForPrint(trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public int getBundleSize(long customerID, long productID, long sizeID,
			long finMethID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdProductListPerCustomer.getBundleSize(trans, customerID, productID, sizeID, finMethID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	@Override
	public boolean existsDeliveryDay(long customerID, long dayID, boolean other) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDeliveryScheme.existsDeliveryDay(trans, customerID, dayID, other);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getBagTagsForRouteControls(ArrayList routes,String minPlantDep,String maxPlantDep)
			throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getBagTagsForRouteControls(trans, routes, minPlantDep, maxPlantDep);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// When the exception handler does not rethrow, callers get null instead of a list and
			// must check for it.
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList getBagTagsForPackingNotes(ArrayList packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getBagTagsForPackingNotes(trans, packingNoteIDs, fromGeneration);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	@Override
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdBagTag.getLastBagTagForPrint(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}	
	}

	
	@Override
	public int verifyCorrectedTicket(long correctionTicketId, long correctedTicketId, boolean isCorrectionForDeliveryNote)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The invoiced check goes to the packing notes when correcting a delivery note and to
			// the weighing tickets otherwise; the already-corrected check below always goes to the
			// weighing tickets, with the flag passed along.
			boolean isInvoiced = isCorrectionForDeliveryNote ? pdPackingNote.isNoteInvoiced(trans, correctedTicketId)
                    : pdWeighingTicket.isTicketInvoiced(trans, correctedTicketId);
			// Result codes: -1 means the corrected ticket is already invoiced, -2 means another
			// correction already exists, 0 means the correction may proceed. The invoiced check
			// wins when both apply.
			if(isInvoiced) return -1;
			boolean isAlreadyCorrected = pdWeighingTicket.isTicketAlreadyCorrected(trans, correctedTicketId, correctionTicketId, isCorrectionForDeliveryNote);
			if(!isAlreadyCorrected) return 0;
			return -2;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failure reports 0, the same code as "may proceed", unless the exception handler
			// rethrows.
			return 0;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	
	@Override
	public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			boolean isInvoiced = pdPackingNote.isNoteInvoiced(trans, correctedNoteId);
			// Same codes as verifyCorrectedTicket: -1 invoiced, -2 already corrected, 0 free to
			// correct.
			if(isInvoiced) return -1;
			boolean isAlreadyCorrected = pdPackingNote.isNoteAlreadyCorrected(trans, correctedNoteId, correctionNoteId);
			if(!isAlreadyCorrected) return 0;
			return -2;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	@Override
	public ArrayList<Long> getAllStatusesNotIncluded(SelectionCriteria sc)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStatus.getAllStatusesNotIncluded(trans, sc);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	
	@Override
	public ArrayList getAllDeliveryVariationssLoadOpt(SelectionCriteria sc, boolean bIntcalculateAvgQty, boolean filterPNnull,boolean filterProcessed)throws ServerArchipelException{
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryVariations.getAllDeliveryVariationssLoadOpt(trans, sc, bIntcalculateAvgQty, filterPNnull, filterProcessed);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	@Override
	public Timestamp getOrderDeadLine(long plantID, long ldeliveryDate)throws ServerArchipelException{
		Transaction trans = null;
		// The date is converted before the transaction is opened, so a conversion failure is not
		// passed to the exception handler.
		java.sql.Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdOrderDeadLine.getOrderDeadLine(trans, plantID, deliveryDate);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;			
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}			
	}

	@Override
	public RouteStop getRouteForCustomerAndDistributionPoint(long lDeliveryDate,long customerID, long deliveryPointID) throws ServerArchipelException{
		Transaction trans = null;
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The route stop is found by the customer delivery scheme procedures, running inside
			// this manager's transaction.
			DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
			java.sql.Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);
			return deliverySchemesProcedures.getRouteStopForCustomer(trans, deliveryDate, customerID, deliveryPointID);			
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Checks whether standard delivery lines exist for the given customer, route stop and driving
	// day between the previous and the new active date, both passed as longs.
	@Override
	public boolean existsDeliveryStandardLinesStartDate(long customerID,
			long routeStopID, long drivingDayID, long newActiveDate ,long prevDateActive)throws ServerArchipelException{
		Transaction trans = null;	
		try{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdStandardDeliveryLine.existsDeliveryStandardLinesStartDate(trans, customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate), ABSUtil.fromLongToDate(prevDateActive));
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	// Moves the start date of all matching standard delivery lines from the previous to the new
	// active date; the commit makes the change permanent.
	@Override
	public void updateAllDeliveryStandardLinesStartDate(long customerID,
			long routeStopID, long drivingDayID, long newActiveDate,long prevDateActive)throws ServerArchipelException{
		Transaction trans = null;	
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdStandardDeliveryLine.updateAllDeliveryStandardLinesStartDate(trans, customerID, routeStopID, drivingDayID, ABSUtil.fromLongToDate(newActiveDate),ABSUtil.fromLongToDate(prevDateActive));
			trans.commit();
		}finally{
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	@Override
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions) throws ServerArchipelException {
		// -1 for both day bounds is passed to the data layer as its no-window value.
		return getRouteControlForBagTransferStatusControl(conditions, -1, -1);
	}

	// daysBefore and daysAfter are handed on unchanged to bound the route-control selection around
	// the date in the criteria.
	@Override
	public ArrayList<RouteControl> getRouteControlForBagTransferStatusControl(SelectionCriteria conditions, int daysBefore, int daysAfter) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getRouteControlForBagTransferStatusControl(trans, conditions, daysBefore, daysAfter);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public ArrayList confirmBagTagTransfer(BagTagScanInfo bagTagInfo) throws ServerArchipelException {
		Transaction trans = null;
		ArrayList consNote = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNote pn = null;
			// A packing note is processed here only when the scan names one (ID above zero) and
			// the workstation's delivery-note print-and-processing setting is 1 or 2; any other
			// setting just records the scan below.
			if ((bagTagInfo.getPackingNoteID() > 0)
					&& (getSession().getWorkstation().getDelNotePrintAndProcessing() == 1
					|| getSession().getWorkstation().getDelNotePrintAndProcessing() == 2)) {
				pn = new PackingNote(bagTagInfo.getPackingNoteID());
				pdPackingNote.loadPackingNoteStatus(trans, pn);
				// Only notes whose status code is "10" or "20" are processed; notes in any other
				// status are left as they are and the scan is still confirmed.
				if (pn.getStatus().getCode().equals("10") || pn.getStatus().getCode().equals("20")) {
					pn = deliveryService.processDeliveryNote(trans, null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
					// A consignment note is generated only for customers with a consignment note
					// level above zero, and only once no other packing note of that customer is
					// left incomplete, so the last scanned note of the set triggers it.
					if (pn.getCustomer().getConsignmentNoteLevel() > 0 && (!pdPackingNote.existOtherPNNotCompleted(trans, pn.getID(), null))) {
						consNote = deliveryService.generateConsignmentNoteForCustomer(trans, null, pn.getDeliveryDate(), pn.getCustomer(), null, null, -1L, -1L, null, null, null, true);
					}
				}
			}
			// The scan is recorded after the note processing, in the same transaction, so one
			// commit covers both the processed note and the confirmed bag tag.
			pdBagTag.processScanConfirmBagTag(trans, bagTagInfo);
			trans.commit();
			return consNote;

		} catch (Exception e) {
			// On failure the consignment notes built so far are still returned, but the
			// transaction was never committed, so they may describe work that was not saved.
			ExceptionHandlerServer.handle(e);
			return consNote;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	// Approves the scrutiny of delivery variations for one distribution point and delivery date,
	// optionally only those with the given reference; errors go to the exception handler and
	// nothing is committed.
	@Override
	public void approveScrutiny(DistributionPoint dp, long deliveryDate, boolean onlyWithReference, String reference) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			pdDeliveryVariations.approveScrutiny(trans, dp, ABSUtil.fromLongToDate(deliveryDate), onlyWithReference, reference);

			trans.commit();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Walks the circulating inventory in date order and returns the date (as
	 * long) at which the quantity turns negative, or -999 if it never does.
	 */
	public long checkCirculatingInvLimit(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int qty, long lAdjustmentDate, long lDeliveryDate, boolean isRQA,
			DTONumber typeOfActionDTO, int typeOfFieldChecked, Boolean sampleItem) throws ServerArchipelException {
		Date adjustmentDate = ABSUtil.fromLongToDate(lAdjustmentDate);
		Date deliveryDate = ABSUtil.fromLongToDate(lDeliveryDate);

		Date date = null;
		// Returned unchanged when no date is found to go negative.
		long wrongDate = -999;
		int circQty = 0;
		int circQtyFree = 0;
		DeliveryVariations dv = null;
		RentalQuantityAdjustment rqa = null;
		Iterator it = null;
		Object obj = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(trans, distributionPointID, productID, sizeDefinitionID, finishingMethodID, typeOfFieldChecked);
			ArrayList rqaList = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(trans, distributionPointID, productID, sizeDefinitionID, finishingMethodID, null, typeOfFieldChecked);
			ArrayList circInv = new ArrayList();
			circInv.addAll(rqaList);
			circInv.addAll(deliveryVars);
			// Action number 2 with an ID edits an existing adjustment in place, so the check sees
			// the new quantity and date instead of adding a second entry; otherwise a new
			// adjustment or delivery variation is added.
			if (typeOfActionDTO != null && typeOfActionDTO.getNumber() == 2 && rqaList != null && rqaList.size() > 0) {
				for (Object rqaCRT : circInv) {
					if (rqaCRT instanceof RentalQuantityAdjustment && ((RentalQuantityAdjustment) rqaCRT).getID() == typeOfActionDTO.getID()) {
						((RentalQuantityAdjustment) rqaCRT).setQuantity(qty);
						((RentalQuantityAdjustment) rqaCRT).setAdjustmentDate(adjustmentDate);
					}
				}
			} else if (isRQA) {
				rqa = new RentalQuantityAdjustment();
				rqa.setAdjustmentDate(adjustmentDate);
				rqa.setQuantity(qty);
				// A null sampleItem counts as a charged quantity.
				rqa.setSampleItem(sampleItem != null ? sampleItem : false);
				circInv.add(rqa);
			} else {
				dv = new DeliveryVariations();
				dv.setChargeStartDate(adjustmentDate);
				dv.setDeliveryDate(deliveryDate);
				dv.setReasonCode(new ReasonCode());
				dv.getReasonCode().setSampleIssue(sampleItem != null ? sampleItem : false);
				dv.setAmount(qty);
				circInv.add(dv);
			}
			// The walk needs date order; within one date larger quantities come first, so
			// additions are summed before removals and a same-day drop is less likely to show a
			// false deficit.
			Collections.sort(circInv, new MyCircInvDateComparator());
			it = circInv.iterator();
			long sumAmount = 0;
			long sumAmountFree = 0;

			boolean qtyNegativeForPreviousDate = false;
			Date previousDate = null;
			while (it.hasNext() && !qtyNegativeForPreviousDate) {
				obj = it.next();
				// Each entry adds to only one of the two totals, so both are reset per entry.
				circQty = 0;
				circQtyFree = 0;
				if (obj instanceof RentalQuantityAdjustment) {
					rqa = (RentalQuantityAdjustment) obj;
					date = rqa.getAdjustmentDate();
					if (!rqa.isSampleItem()) {
						circQty = rqa.getQuantity();
					} else {
						circQtyFree = rqa.getQuantity();
					}
				} else {
					dv = (DeliveryVariations) obj;
					date = (dv.getChargeStartDate() != null ? dv.getChargeStartDate() : dv.getDeliveryDate());
					// The pending entry is built with a ReasonCode, so its sample flag always
					// decides; a stored variation counts as free only when the caller passed a
					// sampleItem, otherwise it goes to the charged total.
					if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue() && sampleItem != null) {
						if (dv.getReasonCode() != null && dv.getReasonCode().isSampleIssue()) {
							circQtyFree = dv.getAmount();
						}
					} else {
						circQty = dv.getAmount();
					}
				}
				// The check runs on arrival of the next entry, so a total that is negative only
				// partway through a date's entries is not reported; only a deficit still standing
				// when the date changes counts.
				qtyNegativeForPreviousDate = (sumAmount < 0 && previousDate != null && ABSUtil.compareSQLDates(previousDate, date) != 0);
				// Free quantities may cover a shortfall in charged ones: charged -3 with free +5
				// passes here, while charged -3 with free +2 gives -1 and fails.
				qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (sumAmountFree + sumAmount < 0 && previousDate != null && ABSUtil.compareSQLDates(previousDate, date) != 0);
				if (!qtyNegativeForPreviousDate) {
					// previousDate stays null for entries dated before the reference date
					// (adjustment date for an RQA, delivery date otherwise), so history before it
					// is summed but never reported; only a deficit on or after the reference date
					// yields a date.
					previousDate = ABSUtil.compareSQLDates((isRQA ? adjustmentDate : deliveryDate), date) <= 0 ? date : null;
					sumAmount += circQty;
					sumAmountFree += circQtyFree;
					if (previousDate != null) {
						// From the reference date on, a negative total stops the walk at once,
						// even if a later entry on the same date would have brought it back.
						qtyNegativeForPreviousDate = (sumAmount < 0);
						qtyNegativeForPreviousDate = qtyNegativeForPreviousDate || (sumAmountFree + sumAmount < 0);
					}
				}
			}
			if (qtyNegativeForPreviousDate && previousDate != null) {
				wrongDate = ABSUtil.fromDateToLong(previousDate);
			}
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return wrongDate;
	}

	/**
	 * @param plantId
	 *            The ID of the Plant. If it is negative, the plant of the
	 *            current business unit is used.
	 * @return the ID of the log process job
	 */
	public long processScrutiny(long[] stopIds, long plantId, long plantProcessId, long dialogId, boolean fromProcess) throws ServerArchipelException {
		Transaction trans = null;

		long abslogprocessjobId = 0;

		// A negative plantId selects the plant of the session's current business unit.
		if (plantId < 0) {
			plantId = getSession().getCurrentBusinessUnit().getPlant().getID();
		}

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			abslogprocessjobId = pdPlantProcess.processScrutiny(trans, stopIds, plantId, plantProcessId, dialogId, fromProcess);
		} finally {
			try {
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return abslogprocessjobId;
	}

	public void addDeliveryVariationsToExistingPackingNote(CallbackObject pl, ArrayList dvList, long customerNumber, long workstationID) throws ServerArchipelException {
		Transaction trans = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			proxyPL.startProcess();
			// POSSIBLE LOG FILES
			ABSResourceBundle resDV = ABSResourceBundle.getBundle("DeliveryVariations_Res", getSession().getLocale());

			long absLogProcessJobPartID = -1;
			long absLogProcessJobID = -1;
			int settingLogDestination = -1;
			ScheduledProcessLogFile logProcessing = null;

			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

			long systemUser_ID = (getSession().getSysUserProfile() != null) ? getSession().getSysUserProfile().getID() : -1;
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("AddDeliveryVariationsToExistingPackingNote", getSession().getCurrentBusinessUnit().getPlant()
					.getID(), workstationID, systemUser_ID);

			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
			try {
				logProcessing = new ScheduledProcessLogFile("AddDeliveryVariationsToExistingPN", "", null, 0, absLogProcessJobID, settingLogDestination, null);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// If creating the log file failed, logProcessing is still null here.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

			// POSSIBLE LOG FILES ENDS
			proxyPL.setNoOfUnitsBar(dvList.size());
			Iterator it = dvList.iterator();
			DeliveryVariations dv = null;
			while (it.hasNext()) {
				// dvList holds Long IDs of delivery variations, one processed per entry.
				dv = new DeliveryVariations(((Long) it.next()).longValue());
				pdDeliveryVariations.load(trans, dv);
				long noteNumber = 0;
				String message = "";
				long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, dv.getDistributionPoint().getID());
				BusinessUnit processingBU = pdProduct.getProcessBusinessUnit(trans, customerID, dv.getProduct().getID());
				boolean hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
				long internalBUID = 0;

				if (hasInternalCalc) {
					BusinessUnit internalProcessingBU = pdProduct.getInternalProcessingBusinessUnitForProduct(trans, processingBU.getID(), customerID, dv.getProduct().getID());
					internalBUID = internalProcessingBU.getID();

				}

				// Without an active standard delivery line the variation is not added; its
				// add-to-existing flag is cleared and stored so it is not picked up again.
				if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(trans, customerID, dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv
						.getDistributionPoint().getID(), dv.getDeliveryDate())) {
					dv.setAddToExistingPN(false);
					pdDeliveryVariations.store(trans, dv);
					message = getResourceBundle().getString("msgNotAdded");
				} else {
					long pnID = pdDeliveryVariations.getPNForAddToExisting(trans, dv.getDistributionPoint().getID(), processingBU.getID(), internalBUID, dv.getDeliveryDate());
					// A result of 0 means no packing note matched the distribution point, business
					// units and delivery date.
					if (pnID == 0) {
						dv.setAddToExistingPN(false);
						pdDeliveryVariations.store(trans, dv);
						message = resDV.getString("msgNoPackingNoteFound");
					} else {
						PackingNote pn = new PackingNote(pnID);
						pdPackingNote.load(trans, pn);
						// The note gets all its current lines before the variation is added to it.
						ArrayList pnlLines = pdPackingNoteLine.loadAll(trans, pn.getID());
						pn.setAllPackingNoteLines(pnlLines);
						ArrayList dvToAdd = new ArrayList();
						dvToAdd.add(Long.valueOf(dv.getID()));
						new PackingNoteGenerator(getSession()).addToDeliveryNote(trans, pn, dvToAdd, true);
						noteNumber = pn.getNoteNumber();
						message = resDV.getString("msgNoteNumber") + " - " + noteNumber;
					}
				}

				// Each variation gets one progress and log line with customer, product, size,
				// date, optional reference and the outcome.
				showMessage(proxyPL, logProcessing, resDV.getString("msgCustomerNumber") + " - " + customerNumber + "/" + resDV.getString("msgProductCode") + " - " + dv.getProduct().getCode()
						+ "/" + resDV.getString("msgSizeDefinition") + " - " + dv.getSizeDefinition().getCode() + "/" + resDV.getString("msgDeliveryDate1") + " - " + dv.getDeliveryDate() + "/"
						+ (dv.getReference() != null ? (resDV.getString("msgReference") + " - " + dv.getReference()) : "") + "/" + message + "\r\n");
				proxyPL.incrementBar();

			}
			// All variations share one transaction; a ServerArchipelException in any of them rolls
			// back the whole batch, including flags already cleared.
			trans.commit();
		} catch (ServerArchipelException e) {
			if (trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Ends the progress display even when processing failed.
				proxyPL.endProcess(getSession());
				if (trans != null) {
					TransactionManager.getInstance().releaseTransaction(trans);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

	}

	protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}

		// Writing to the log is skipped when there is no log file; an IO failure is only logged
		// and does not stop the caller.
		if (fw != null) {
			try {
				addToLog(fw, message, 1);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}

	protected void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {

		// Priority -1 is passed when the caller gives none; showMessage uses 1.
		addToLog(fw, message, -1);
	}

	protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
		if (logger.isInfoEnabled()) {
			logger.info(message);
		}
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	public String findNotDeliveredDepartmentsOnDay(long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException {
		Transaction trans = null;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDepartment.findNotDeliveredDepartmentsOnDay(trans, dayNo, customerID, deliveryPointID);

		} catch (Exception e) {
			// On failure the exception goes to the handler and null is returned if the handler
			// does not rethrow.
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	private static class MyCircInvDateComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			Date date1, date2;
			int qty1, qty2;
			if (o1 instanceof RentalQuantityAdjustment) {
				RentalQuantityAdjustment rqa1 = (RentalQuantityAdjustment) o1;
				date1 = rqa1.getAdjustmentDate();
				qty1 = rqa1.getQuantity();
			} else {
				DeliveryVariations dv1 = (DeliveryVariations) o1;
				// A variation's date is its charge start date, falling back to the delivery date;
				// this must match the date taken in the walk or the sort order and the date test
				// disagree.
				date1 = dv1.getChargeStartDate() != null ? dv1.getChargeStartDate() : dv1.getDeliveryDate();
				qty1 = dv1.getAmount();
			}
			if (o2 instanceof RentalQuantityAdjustment) {
				RentalQuantityAdjustment rqa2 = (RentalQuantityAdjustment) o2;
				date2 = rqa2.getAdjustmentDate();
				qty2 = rqa2.getQuantity();
			} else {
				DeliveryVariations dv2 = (DeliveryVariations) o2;
				date2 = dv2.getChargeStartDate() != null ? dv2.getChargeStartDate() : dv2.getDeliveryDate();
				qty2 = dv2.getAmount();
			}
			if (date1.before(date2)) {
				return -1;
			}
			if (date2.before(date1)) {
				return 1;
			}
			// Sorts descending by quantity within a date: quantities 5 and -2 on one day give 5
			// first.
			return (int) Math.signum(qty2 - qty1);
		}
	}

	public boolean existsDeliveryDayForMovedInRoute(long customerID, long ldeliveryDate, boolean other) throws ServerArchipelException {
		Transaction trans = null;
		Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdCustomerDeliveryScheme.existsDeliveryDayForMovedInRoute(trans, customerID, deliveryDate, other);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public void updateDeliveryVariationsForLoadOptimizer(int amountToAdd, long deliveryDateL, long deliverySchemeID, long deliveryVariationsID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
			// The load comes after the update so the amount is added to the stored row, and both
			// changes commit together.
			pdDeliveryVariations.updateDeliveryVariationsForLoadOptimizer(trans, deliveryDate, deliverySchemeID, deliveryVariationsID);
			DeliveryVariations dv = new DeliveryVariations(deliveryVariationsID);
			pdDeliveryVariations.load(trans, dv);
			// amountToAdd may be negative to reduce the amount.
			dv.setAmount(dv.getAmount() + amountToAdd);
			pdDeliveryVariations.store(trans, dv);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public boolean checkBUForUserGroup(long processBU, long internalBU) throws ServerArchipelException {
		Transaction trans = null;
		boolean result = false;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			result = pdBusinessUnit.checkBUForUserGroup(trans, processBU, internalBU);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return result;

	}

	public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRoute.getRouteByRouteStop(trans, routeStopID);
		} finally {
			// Released only if obtaining the transaction succeeded.
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.loadAllDeliveryBoxesForDeliveryNote(trans, packingNoteID, boxNumber, conditions);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return null;
	}

	public int getNextBoxLabelNumber(long packingNoteID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return deliveryService.getNextBoxLabelNumber(trans, packingNoteID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public String getRouteControlCollectWorkstationForPackingScreenSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.getRouteControlCollectWorkstationForPackingScreenSortBox(trans, cgpSortBox);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	public boolean isStoreSortBox(CGPSortBox cgpSortBox) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdRouteControl.isStoreSortBox(trans, cgpSortBox);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

    /**
     * Generates and stores the delivery notes for the delivery scans of a CGP sort box batch
     *
     * @return ArrayList of the created packing notes
     * @throws ServerArchipelException
     */
    public ArrayList generateDeliveryNoteCGP(CGPSortBox cgpSortBox, long batchID, boolean store) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList deliveryNotes = new ArrayList();
        long routeID = cgpSortBox.getRoute().getID();
        java.sql.Date deliveryDate = cgpSortBox.getDeliveryDate();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("batchnumber", 1, batchID, 9);
            // Every delivery scan of the batch is loaded; scans already on a packing note are
            // dropped below so they are not put on a second note.
            ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getCollection(trans, sc);
            if (deliveryScans != null) {
                Iterator<DeliveryScan> it = deliveryScans.iterator();
                while (it.hasNext()) {
                    DeliveryScan ds = it.next();
                    if (ds.getPackingNote() != null) {
                        // Removal goes through the iterator because the list is being walked;
                        // removing from the list directly would throw
                        // ConcurrentModificationException.
                        it.remove();
                    } else {
                        // The scan's distribution point link carries only an ID, so the point is
                        // loaded to get its number and department before the link is rebuilt.
                        DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
                        pdDistributionPoint.load(trans, dp);
                        DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
                        dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
                        DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
                        depLink.setDepartmentNumber(dp.getDepartment().getNumber());
                        // The customer comes from the sort box, not from the loaded distribution
                        // point, so every scan in the batch is tied to the sort box customer.
                        CustomerLink custLink = new CustomerLink(cgpSortBox.getCustomer().getID());
                        custLink.setCustomerNumber(cgpSortBox.getCustomerNumber());
                        depLink.setCustomerLink(custLink);
                        dpl.setDepartmentLink(depLink);
                        // The rebuilt link is set back on the scan so that
                        // processDeliveryScansToPN sees distribution point, department and
                        // customer numbers.
                        ds.setDistributionPointLink(dpl);
                    }
                }
            }
            // One route control is looked up for the sort box route and delivery date, and all
            // scans of the batch share it.
            RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
            PlantDepartment processPlantDepartment =getSession().getWorkstation().getPlantDepartment();
            long processPlantDepartmentID = processPlantDepartment.getID();
            long processBU = getSession().getCurrentBusinessUnit().getID();
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), trans);
            // If deliveryScans is null, it is passed on as null; the list can also be empty when
            // every scan already had a packing note.
            ArrayList notes = dnp.processDeliveryScansToPN(trans, deliveryScans, proxyPL, -1, deliveryDate, processPlantDepartment, rc,
                processPlantDepartmentID, null, new ArrayList() , false, false, processBU, -1, false, -1, false,1 , -1);
            if (notes != null && notes.size()>0 ) {
                Iterator<PackingNote> pnIt = notes.iterator();
                while (pnIt.hasNext()) {
                    PackingNote pn = pnIt.next();
                    if (pn != null) {
                        ArrayList packingNoteLines = pn.getAllPackingNoteLines();
                        if (packingNoteLines == null) {
                            packingNoteLines = new ArrayList();
                        }
                        Iterator<PackingNoteLine> iterator = packingNoteLines.iterator();
                        while (iterator.hasNext()) {
                            PackingNoteLine pnl = iterator.next();
                            // Existing lines are flagged 'X' before clean count lines are added,
                            // so only lines produced from the scans carry this flag.
                            pnl.setDbFlag('X');
                        }
                        // -1 is passed when the note has no distribution point, so the lookup runs
                        // with that value instead of failing on null.
                        List<CleanCountDelivery> cleanCountDeliveries = pdCleanCountDelivery.getCleanCountDeliveriesForWorkstation(trans, pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1l, getSession().getWorkstation().getID(), deliveryDate);
                        if (cleanCountDeliveries != null && cleanCountDeliveries.size() > 0) {
                            ArrayList ccdPackingNoteLines = dnp.createPackingNoteLinesForCCD(trans, pn, cleanCountDeliveries, null);
                            // A null result means no clean count lines; a non-null list is
                            // appended line by line to the same note.
                            if (ccdPackingNoteLines != null) { // new lines found
                                Iterator iter = ccdPackingNoteLines.iterator();
                                while (iter.hasNext()) {
                                    PackingNoteLine pnl = (PackingNoteLine) iter.next();
                                    pn.addPackingNoteLine(pnl);
                                }
                            }
                        }
                        // The origin, store flag and CGP workstation are set before store so they
                        // are saved with the note.
                        pn.setOrigin(2);
                        pn.setStore(store);
                        pn.setCgpWorkstation(getSession().getWorkstation());
                        pdPackingNote.store(trans, pn);
                        // Runs after store because it works from the stored note ID; the same
                        // transaction is used, so a later failure rolls back every note of the
                        // batch.
                        dnp.processDeliveryNote(trans, pn.getID(), getSession().getWorkstation().getPlant(), false ,false);
                        deliveryNotes.add(pn);
                    }
                }
            }
           // One commit covers all notes. On an exception the rollback runs, the handler is
           // called, and whatever was added to deliveryNotes before the failure is still returned.
           trans.commit();
        }  catch (Exception ex) {
            if (trans != null) trans.rollback();
            ExceptionHandlerServer.handle(ex);
        }finally {
          if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return deliveryNotes;
    }

    /**
     * Removes the sort box from the database if it exists
     *
     * @param cgpSortBoxID
     * @throws ServerArchipelException
     */
    public void removeSortBox(long cgpSortBoxID) throws ServerArchipelException {
       Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The commit only runs when the box exists; a missing ID leaves the database as it is,
            // and no error is raised.
            if (pdCGPSortBox.existsCGPSortBox(trans, cgpSortBoxID)) {
                pdCGPSortBox.remove(trans, cgpSortBoxID);
                trans.commit();
            }
        }  catch (Exception ex) {
            if (trans != null) trans.rollback();
            ExceptionHandlerServer.handle(ex);
        }finally {
          if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DTONumber2 getNeededAdditionalDaysForWOrkOrderGeneration (long customerID, long stockRoomID, long businessUnitID) throws ServerArchipelException {
        Transaction trans = null;
        // Stays null on every path; callers always receive null, and serviceDays, addDays and
        // defaultRequestedDeliveryDays are computed but never returned.
        DTONumber2 dto = null;
        int serviceDays = 0;
        int addDays = 0;
        int defaultRequestedDeliveryDays = 0;
        try {
           defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
        }
        catch (Exception e) {
          ExceptionHandlerServer.handleWithLogOnly(e, "");
          defaultRequestedDeliveryDays = 0;
        }
        try {
           trans = TransactionManager.getInstance().getTransaction(getSession());
           // A serviceDays value for the stockroom and business unit pair overrides the default; a
           // missing or non-numeric value counts as 0.
           serviceDays = ABSUtil.toInt(helperService.getObjectByCode(trans, "STOCKROOMSSERVICINGBU", "serviceDays", 2, new String[] {"stockroom_id", "businessunit_id"}, new Long[] {stockRoomID, businessUnitID}), 0);
           if (serviceDays == 0) {
              int custNumberofPreWashDays = ABSUtil.toInt(helperService.getObjectByCode(trans, "CUSTOMER", "NUMBEROFPREWASHDAYS", 1, new String[] {"CUSTOMER_id"}, new Long[] {customerID}), 0);
              // Example: a setting of 2 and 1 prewash day gives addDays 3. If the setting cannot
              // be read, only the prewash days count.
              addDays = defaultRequestedDeliveryDays + custNumberofPreWashDays;
           } else {
              addDays = serviceDays;
           }
        } catch (Exception ex) {
           if (trans != null) trans.rollback();
           ExceptionHandlerServer.handle(ex);
        } finally {
           if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return dto;
    }

    public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer ) throws ServerArchipelException {
       Transaction trans = null;
       try {
          trans = TransactionManager.getInstance().getTransaction(getSession());
          // A coli of zero or less creates no containers but still commits an empty transaction.
          for (int i=0; i<coli; i++) {
             PackingNoteContainer pnc = new PackingNoteContainer();
             pnc.setPackingNoteID(packingNoteID);
             // The next sequence number is read inside the loop, within the same transaction, so
             // each container of this call gets a new number.
             pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(trans,packingNoteID));
             pnc.setContainerType(new ContainerType(idPackingNoteContainer));
             pnc.setContainer(null);
             pnc.setWeighingCategory(null);
             pnc.setTareWeight(0.0);
             pnc.setGrossWeight(0.0);
             pnc.setSoilPortion(0.0);
             pnc.setWeightDecimals(0);
             // Each container gets its own bag label code generated through the database.
             String newBagLabelIDCode = scanService.generateIdCodeDatabase(trans , 3);
             pnc.setBagLabelIDCode(newBagLabelIDCode);
             // The timestamp set here is overwritten with null on the next line, so containers are
             // stored without a delivery scan timestamp.
             pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
             pnc.setDeliveryScanTimestamp(null);
             pdPackingNoteContainer.create(trans, pnc);
          }
          trans.commit();
       } catch (Exception ex) {
           if (trans != null) trans.rollback();
           ExceptionHandlerServer.handle(ex);
       } finally {
           if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
       }
    }

    public ArrayList getAllPackingNoteLinesCRBL(PackingNote pn) throws ServerArchipelException {
       Transaction trans = null;
       try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return  pdPackingNoteLine.loadAll(trans, pn.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null on failure, not an empty list.
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException {
       Transaction trans = null;
       try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
             // There is no catch here: exceptions reach the caller after the transaction is
             // released.
             return pdPackingNoteContainer.getNrOfBaglabelsColiForPackingNote(trans, packingNoteID);
       } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

     public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
             trans= TransactionManager.getInstance().getTransaction(getSession());
             return pdPackingNote.getPackingNoteByNumber(trans, noteNumber);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Calculates the rent amount of a product on a PLP dip at the current date
     *
     * @return the rent amount
     * @throws ServerArchipelException
     */
    public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
       Transaction trans = null;
       try {
          trans = TransactionManager.getInstance().getTransaction(getSession());
          // The rent amount uses the current server date, not a delivery date passed in.
          return deliveryService.getRentAmountPerPLPDip(trans, dipID, productID, sizeDefinitionID, finishingMethodID, new Date(System.currentTimeMillis()));
       } finally {
          if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
       }
    }

    public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate) throws ServerArchipelException {
       Transaction trans = null;
       try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // -1 is returned on failure, so callers must tell it apart from a real amount.
            return pdRentalQuantityAdjustment.getRentAmountForProduct(trans, dipID, productID, sizeDefinitionID, finishingMethodID, ABSUtil.fromLongToDate(deliveryDate));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode) throws ServerArchipelException {
        SendReportsFromServer srfr = new SendReportsFromServer(getSession(), pdfExportPath, false);
        srfr.exportConsignmentNote(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, corrections, minBU, maxBU, minDep, maxDep, minDp, maxDp, externalOrderNr, languageCode, pdfExportPath);
    }

   public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode) throws ServerArchipelException {
        SendReportsFromServer srfr = new SendReportsFromServer(getSession(),pdfExportPath, false);
        srfr.exportOrderForm(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, minBU, maxBU, minDep, maxDep, languageCode, pdfExportPath);
    }

    public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getLatestPNForPackingTS(trans, workstationCode, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // -1 means failure or, depending on the data layer, no packing note.
            return -1;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

     public void updateDS_Outscannodelivery(long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException {
         Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdDeliveryScan.updateDS_Outscannodelivery(trans, buID, dsID, scanTimestamp, value);
            trans.commit();
        } catch (Exception e) {
            // There is no rollback on failure; the transaction is only released.
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNoteLine.getPNLforPackingTS(trans, pnID, languageID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null on failure.
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException {
        boolean dnCreated = false;
        long currentPNid = -1;
        ArrayList routeControls = new ArrayList();
        ArrayList customers = new ArrayList();
        ArrayList departments = new ArrayList();
        ArrayList distributionPoints = new ArrayList();

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
           // When currentPN is given, the oldest open scan is searched with that note's delivery
           // date; otherwise null is passed.
           DeliveryScan ds = pdDeliveryScan.getOldestDSnotOnDN(trans, getSession().getWorkstationCode(), getSession().getWorkstation().getBusinessUnit().getID(), currentPN != null ? currentPN.getDeliveryDate() : null);
           // No open scan: null is returned without commit, and the finally block still releases
           // the transaction.
           if (ds == null) return null;
           pdDeliveryScan.loadInfo(trans, ds);
           // keep track of the route,customerlink, dep and dp, to be used when
            // the PN needs to be created
            if (ds.getRouteControl() == null) {
               // A RouteControl with ID -1 stands in for a missing route, so the lists passed to
               // generateDeliveryNotesForPackingTS all keep one entry.
               routeControls.add(new RouteControl(-1));
            } else {
               routeControls.add(ds.getRouteControl());
            }
            customers.add(ds.getCustomerLink());
            departments.add(ds.getDepartmentLink());
            distributionPoints.add(ds.getDistributionPointLink());
            if (ds.getDistributionPointLink() != null) {
                // The department link is attached to the distribution point link before note
                // creation.
                ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());
            }
           DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(),false, trans, "TSPacking");
           Date deliveryDate = ds.getPlannedDeliveryDate();
           // The scan goes on the current note only when its distribution point matches; a
           // currentPN without a distribution point would throw here.
           if ((currentPN != null) && (currentPN.getDistributionPoint().getID() == ds.getDistributionPointLink().getID())) {
              currentPNid = currentPN.getID();
               // -1 as the plant department means the workstation creates notes for all plant
               // departments.
               dnp.addScansToDeliveryNote(trans, currentPNid, ds.getBusinessUnit().getID(),ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), (ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID()), -1,-1, true);
           } else {// PN needs to be created or PN doesn't exist
              // When the setting is 2, no search is made for an existing note and a new one is
              // always generated.
              if (sysSetting_TsPackingUsage != 2) {
               // See if an existing DN can be added
                long param_plant_id = getSession().getCurrentBusinessUnit().getPlant().getID();
                long param_customer_id = ds.getCustomerLink().getID();
                long param_delpoint_id = ds.getDeliveryPointLink().getID();
                long param_department_id = ds.getDepartmentLink().getID();
                int param_typeofmerch = pdProduct.getTypeOfMerchandise(trans,  ds.getProductLink().getID());
                // The route and product list lookups use tomorrow's date.
                Date param_date = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 1);
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, param_date, param_customer_id, ds.getProductLink().getID(), ds.getSizeDefinitionLink().getID(), ds.getFinishingMethod().getID(), -1, false, true);
                    long param_plpc_id = (plpc != null ? plpc.getID() : -1);

                    long param_distributionpoint_id = ds.getDistributionPointLink().getID();
                    String param_log = "N";

               UniqueItemRoute uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);

                   if ((uniqueItemRoute != null) && (uniqueItemRoute.getPlannedOutDate() != null)) {
                      // The planned out date of the route replaces the scan's planned delivery
                      // date only when one is found.
                      deliveryDate = uniqueItemRoute.getPlannedOutDate();
                   }

                currentPNid = pdPackingNote.getExistingPackingNoteforPackingTS(trans, getSession().getWorkstation().getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), (ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), deliveryDate);
                // Only a positive ID counts as an existing note; otherwise currentPNid stays -1
                // and a new note is generated below.
                if (currentPNid > 0) {
                    dnp.addScansToDeliveryNote(trans, currentPNid, ds.getBusinessUnit().getID(),ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), (ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID()), -1,-1, true);
                }
               }
               if (currentPNid < 0) { // New Packing note needs to be created
                   dnCreated = deliveryService.generateDeliveryNotesForPackingTS(trans, dnp, false, ds, routeControls, customers, departments, distributionPoints, deliveryDate);
                // Check to see if the DN was created, then fetch the PackingNote ID
                  if (!dnCreated) return null;
                  // The new note ID is read back from the scan row, found by business unit, unique
                  // item and scan time.
                  currentPNid =  helperService.getIDByCode(trans, "deliveryscan", "packingnote_id", 3, new String[]{"businessunit_id", "uniqueitem_link_id", "scantimestamp"}, new Object[] {ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp()});

              }
           }
           if (currentPNid > 0) {
              currentPN = new PackingNote(currentPNid);
              pdPackingNote.load(trans, currentPN);
              // Setting value 1 loads the lines in the TS packing view in the session language;
              // any other value loads the plain lines.
              if (sysSetting_TsPackingUsage == 1) {
                  currentPN.setAllPackingNoteLines(pdPackingNoteLine.getPNLforPackingTS(trans, currentPNid, getSession().getCurrentLanguage().getID()));
              } else {
                  currentPN.setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, currentPNid));
              }
           }
           trans.commit();
        } catch (Exception ex) {
           if (trans != null) trans.rollback();
           ExceptionHandlerServer.handle(ex);
       } finally {
           if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
       }
        // On an exception this returns the currentPN that was passed in, or the freshly loaded
        // note if the failure came after loading.
        return currentPN;
    }

  /**
   * Clears the stop link of one straight even return record by setting its STOP_ID column to null,
   * and commits. Errors go to the server exception handler instead of propagating directly.
   */
  public void disconnectSERfromStop(long straightEvenReturnID) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());

			// clean up stop link from SER
			pdStraightEvenReturn.updateColumn(trans, "STRAIGHTEVENRETURN", "STOP_ID", straightEvenReturnID, null, 2);
			
			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * Loads a packing note line by id using the given selection criteria. If loading fails, the
	 * handler is invoked and the unfilled line object created at the start is returned, or null if
	 * creation itself failed.
	 */
	public PackingNoteLine getPackingNoteLine(long pnlID, SelectionCriteria sc) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		PackingNoteLine pnl = null;
    	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pnl = new PackingNoteLine(pnlID);
			pdPackingNoteLine.load(trans,pnl,sc,true);
			return pnl;
    } catch (Exception e) {
       ExceptionHandlerServer.handle(e);
       return pnl;
    } finally {
        if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
    }
	}

	
	/**
	 * Builds a packing note line carrying only its id and the packing note number from the DTO,
	 * then delegates the disconnect to the delivery service. Commit happens only when the delegate
	 * returns normally.
	 */
	public void disconnectORPack (DTONumber packingNoteLine, Long uniqueItemID, int undoMode, String chargeNumber)
	throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;

    	try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
			packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
			
			deliveryService.disconnectORPack(trans, packingNoteLineObject, uniqueItemID, undoMode, chargeNumber);
						
			trans.commit();
			
		} catch (ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    } 
	}

 

	/**
	 * Same id-only packing note line set-up as disconnectORPack, delegating the outscan undo.
	 * Commit happens only after the delegate succeeds.
	 */
	public void undoOutscan (DTONumber packingNoteLine, Long uniqueItemID)
	throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;

    	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			PackingNoteLine packingNoteLineObject = new PackingNoteLine(packingNoteLine.getID());
			packingNoteLineObject.setPackingNote(new PackingNote(packingNoteLine.getNumber()));
			
			deliveryService.undoOutscan(trans, packingNoteLineObject, uniqueItemID);
			trans.commit();
		} catch (ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      TransactionManager.getInstance().releaseTransaction(trans);
    }     
	}

  
	public ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		ReasonCode reasonCode = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			reasonCode = pdReasonCode.getReasonCodeForCancelORPacksForDN(trans, loadInfo);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
		}
		return reasonCode;
	}

	/**
	 * Returns -1 when no route id could be read, because the default is kept when the lookup
	 * throws. The driving date arrives as a long and is converted to a date before the query.
	 */
	public long getRouteIDByDateAndPlant(int routeNumber, long drivingDate, long plantID) throws ServerArchipelException {
    	//--- Declare implementation object
    	obvatia.dal.Transaction trans = null;
    	long routeID = -1; 
    	//--- Try to execute the service
    	try {
    		trans = TransactionManager.getInstance().getTransaction(getSession());
    		routeID = pdRoute.getRouteIDByDateAndPlant(trans, routeNumber, ABSUtil.fromLongToDate(drivingDate), plantID);
       	//--- Catch the eventual exception, and roll back
    		}catch(Exception ex){
    			if(trans != null) {trans.rollback();}
    			ExceptionHandlerServer.handle(ex);
    		}finally{
    			//--- Release the transaction
    			if(trans!=null){TransactionManager.getInstance().releaseTransaction(trans);}
    		}
    		return routeID;
    	}

	/**
	 * Unlike most methods here, a ServerArchipelException is rolled back and rethrown to the
	 * caller rather than passed to the handler.
	 */
	public Workstation updateInProcessAtWorkstation(long pnID, long workstationID, boolean inProcess) throws ServerArchipelException {
    	//--- Declare implementation object
    	obvatia.dal.Transaction trans = null;
		try {
			//--- Get a transaction 
    		trans = TransactionManager.getInstance().getTransaction(getSession());
			Workstation workstation = pdPackingNote.updateInProcessAtWorkstation(trans, pnID, workstationID, inProcess);
			//--- Commit the transaction
			trans.commit();
			return workstation;
    	//--- Catch the eventual exception, and roll back
		}catch(ServerArchipelException ex){
			if(trans != null) {trans.rollback();}
			throw ex;
		}finally{
			//--- Release the transaction
			TransactionManager.getInstance().releaseTransaction(trans);
		}
  	}

	/***********************************************************************************
	 * Move a Client Delivery Note from one client to another
	 * @throws ServerArchipelException
	 ***********************************************************************************/
	public void moveClientDeliveryNote(ClientDeliveryNote cdn, long toClientID, long flagID, String workstationCode) throws ServerArchipelException {

		//--- Declare implementation object
		obvatia.dal.Transaction trans = null;

		try {
			//--- Get a transaction 
			trans = TransactionManager.getInstance().getTransaction(getSession());
			Timestamp today = new Timestamp(System.currentTimeMillis());
			Date curretDate = new Date(System.currentTimeMillis());

			// Load all related residential items
			SelectionCriteria sc = new SelectionCriteria();
			// Restricts the scan lookup to the lines of this one client delivery note.
			sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, Long.valueOf(cdn.getID()), 9);
			ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(trans,sc);
			// Stays null when the note has no scans. It is then filled from the note itself
			// further down.
			Client fromClient = null;
			// For each residential item scan of the note
			if(scans != null) {
				for (Iterator it4 = scans.iterator(); it4.hasNext();) {
					ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) it4.next();
					UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
					pdUniqueResidentialItem.loadInfo(trans,uri);
					// Overwritten on every scan, so the last scanned item decides the source
					// client type used below.
					fromClient = uri.getClient();
					uri.setClient(new Client(toClientID));
					pdUniqueResidentialItem.store(trans,uri);

					ResidentialItemScan ris = new ResidentialItemScan();
					ris.setScanTimestamp(today);
					ris.setUniqueResidentialItem(uri);
					ris.setBusinessUnit(uri.getBusinessunit());
					ris.setPrimaryID(uri.getPrimaryid());
					ris.setCustomer(cdn.getCustomer());
					ris.setClient(new Client(toClientID));
					// Sets the department room from the new scan itself, so it keeps whatever
					// value the new object already has.
					ris.setDepartmentRoom(ris.getDepartmentRoom());
					
					UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
					// A missing product record is tolerated. Product, size and finishing method
					// are then taken from the unloaded object.
					try {
						pdUniqueResidentialItemProduct.loadInfo(trans,urip);
					} catch (NoDataFoundException e) {}
					ris.setProduct(urip.getProduct());
					ris.setSizeDefinition(urip.getSizeDefinition());
					ris.setFinishingMethod(urip.getFinishingMethod());
					
					ris.setStatus(uri.getStatus());
					ris.setStay(uri.getStay());
					ris.setScanStation(workstationCode);
					ris.setRoute(cdn.getRoute());
					ris.setYear(ABSUtil.getYearNumber(today));
					ris.setWeek(ABSUtil.getWeekNumber(today));
					ris.setDayNo(ABSUtil.getABSDayOfWeek(today));
					// Moves are recorded with employee number 0, as they do not come from a
					// scanning employee.
					ris.setEmployeeNumber(Long.valueOf(0));
					ris.setTransactionType(new TransactionType(AppServer.getInstance().getTransactionTypeID("83", this.getSession().getLocale())));
					ris.setBatch(cdn.getBatch());
					ris.setBatchNumber(cdn.getBatch()==null ? null:Long.valueOf(cdn.getBatch().getBatchNumber()));
					ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());

					ClientDeliveryNoteLine cdl = new ClientDeliveryNoteLine();
					// Prefers the outscan line when it belongs to this note, and otherwise copies
					// the inscan line. A copy is stored so the new scan does not share the line
					// object with the existing scan.
					if(cdnls.getOutscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID()==cdn.getID())
						cdl = (ClientDeliveryNoteLine) cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
					else
						cdl = (ClientDeliveryNoteLine) cdnls.getInscanClientDeliveryNoteLine().makeCopy();
					ris.setClientDeliveryNoteLine(cdl);
					
					pdResidentialItemScan.create(trans,ris);
					
					// A flagID of -1 or lower means no flag is attached to the moved items.
					if (flagID > -1) {
						// Now pick up the residential item flag to be moved with the residential item !!!
						UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
						urif.setStartDate(new Date(System.currentTimeMillis()));
						urif.setFreeText(null);
						urif.setDbFlag('I');
						ArrayList list = new ArrayList();
						list.add(urif);
						// A failure to attach the flag is only logged. It does not stop the move
						// or roll back the transaction.
						try {
							pdUniqueResidentialItemFlag.storeAll(trans,uri.getID(), list);
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
						}
					}
				}
				
				// With no scans, the note's current client is treated as the source client.
				if(fromClient == null) {
					fromClient = cdn.getClient();
				}
				boolean exists = false;
				// if the source client is of type 1 and the client delivery note is not invoiced, check whether
				// any of its lines has already been billed; such a note is not moved to the other client
				if (fromClient.getClientType() == 1  && cdn.getInvoiceLine() == null) {
					ArrayList<ClientDeliveryNoteLine> cdlList = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID(), false);
					for (ClientDeliveryNoteLine cdl: cdlList) {
						if (cdl.getInvoiceLine() != null) {
							exists = true;
							break;
						}
					}
				}
				String clientName = "";
				try
				{
					// If the name lookup fails, the handler is called and the method goes on with
					// the initial client name.
					Object obj = HelperService.getObjectByCode(trans, "CLIENT", "NAME", 1, new String[]{"CLIENT_ID"}, new Long[]{toClientID});
					clientName = obj.toString();
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				}
				// Non-type-1 source client: only notes without a closing date are moved to the new
				// client. Closed notes fall through to the final branch.
				if(fromClient.getClientType()!=1 && cdn.getClosingDate() == null) {
					cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
					// Only a note that already has a name gets renamed to the target client's
					// name.
					if(cdn.getName()!=null)
						cdn.setName(clientName);
					cdn.setClient(new Client(toClientID));
					cdn.setMovedDate(curretDate);
					pdClientDeliveryNote.store(trans,cdn);
				} else if(fromClient.getClientType()==1 && cdn.getInvoiceLine() == null && !exists) {
					// For closed notes, history is written before the client is switched, with the
					// last flag set to true, while the note still points to the source client.
					if(cdn.getClosingDate() != null) {
						ClientDeliveryNoteProcessing cdnp = new ClientDeliveryNoteProcessing(getSession());
						long idCust = cdn.getCustomer().getID();
						DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, cdn.getID());
						long idDept = dp.getDepartment().getID();
						long idDP = dp.getID();
						ArrayList lines = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID()); 
						if(lines != null && lines.size() > 0) {
							pdCustomer.loadInfo(trans, cdn.getCustomer());

							for (Iterator it3 = lines.iterator(); it3.hasNext();) {
								ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
								// One delivery history record per line. The date comes from the
								// same timestamp used for the scans.
								cdnp.createDeliveryHistory(trans, cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), true);
							}

						}
						// Weighing history is written once per note, even when it has no lines.
						cdnp.createWeighigHistory(trans, cdn, cdn.getBatch(), idCust, idDept, idDP);
					}
					cdn.setMovedFromClient(new ClientLink(cdn.getClient().getID()));
					if(cdn.getName() != null)
						cdn.setName(clientName);
					cdn.setClient(new Client(toClientID));
					cdn.setMovedDate(curretDate);
					pdClientDeliveryNote.store(trans,cdn);
					
					// After the store, history is written again with the flag set to false, now
					// against the target client. This pair must keep its order around the store.
					if(cdn.getClosingDate() != null) {
						ClientDeliveryNoteProcessing cdnp = new ClientDeliveryNoteProcessing(getSession());
						long idCust = cdn.getCustomer().getID();
						DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, cdn.getID());
						long idDept = dp.getDepartment().getID();
						long idDP = dp.getID();
						ArrayList lines = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID()); 
						if(lines != null && lines.size() > 0) {
							pdCustomer.loadInfo(trans, cdn.getCustomer());

							for (Iterator it3 = lines.iterator(); it3.hasNext();) {
								ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
								cdnp.createDeliveryHistory(trans, cdn, null, cdn.getBatch(), cdnl, idCust, idDept, idDP, ABSUtil.fromTimestampToDate(today), false);
							}

						}
						cdnp.createWeighigHistory(trans, cdn, cdn.getBatch(), idCust, idDept, idDP);
					}
				} else {
					// The note keeps its client in this branch; only the moved date is stored.
					cdn.setMovedDate(curretDate);
					pdClientDeliveryNote.store(trans,cdn);
				}
			}
			//--- Commit the transaction
			trans.commit();
			//--- Catch the eventual exception, and roll back
		}catch(ServerArchipelException ex){
			// Rollback and rethrow cover only ServerArchipelException. Commit is reached only when
			// every scan and the note were processed.
			if(trans != null) {trans.rollback();}
			throw ex;
		}
		finally{
			//--- Release the transaction
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
/**
 * Returns true if exist negative delivery variation linked to a packing note
 * 
 * @param pnID the packing note id
 * @return TRUE if exist negative delivery variation linked to a packing note, otherwise FALSE
 * @throws ServerArchipelException
    */
	public boolean isNegativeDeliveryVariationLinkedToPN(long pnID) throws ServerArchipelException {

    	obvatia.dal.Transaction trans = null;
    	// Stays false when the query throws and the handler does not rethrow.
    	Boolean result = false;

		try 
		{	
			trans = TransactionManager.getInstance().getTransaction(getSession());

			result = pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(trans, pnID);

		} catch (ServerArchipelException ex) 	{
			ExceptionHandlerServer.handle(ex);
		} finally {
			//--- Release the transaction
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		
		return result.booleanValue();
	}

	
	/**
	 * The unlock flag is passed straight to the data layer, which sets or clears the workstation
	 * lock on the route control.
	 */
	public void updateRouteControlWorkstationLock(long routeControlID, boolean unlock) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			pdRouteControl.updateRouteControlWorkstationLock(trans, routeControlID, unlock);
			trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	
	/**
	 * Returns null when loading fails and the handler does not rethrow.
	 */
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdClientDeliveryNote.getNotAssignedCDNs(trans, rc);

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@SuppressWarnings("unchecked")
	public void assignClientDeliveryNotesToRC(RouteControl rc, ArrayList<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			// Each note is linked to the stop resolved for it on this route control. Commit
			// happens only after every note is linked, so a failure part-way commits none of them.
			for (Iterator<ClientDeliveryNote> it = allCDNs.iterator(); it.hasNext();) {
				ClientDeliveryNote cdn = it.next();
				Stop stop = pdStop.getStopForCDN(trans, rc, cdn);
				pdClientDeliveryNote.linkCNDToRC(trans, rc, cdn, stop);
			}
			
			trans.commit();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	
	/**
	 * check if exist garment sales history for the work order
	 *  
	 * @param wo_id the work order id
	 * @return true or false
	 * @throws ServerArchipelException
	 */	
	public boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		Status status = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdGarmentSalesHistory.existsGarmentSalesHistory(trans, wo_id);
		} catch ( Exception e ){
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * check if exist ProductListPerCustomer linked to deliveryScheme
	 * @param customerID
	 * @param deliverySchemeID
	 * @return true or false
	 * @throws ServerArchipelException
	 */
	public boolean existsPLPCWithDeeSchemeDelivery (long customerID, long deliverySchemeID) throws ServerArchipelException {
		// There is no catch here, so any exception from the lookup reaches the caller directly.
		obvatia.dal.Transaction trans = null;

		boolean exists = false;

		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());	
			exists = pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(trans, customerID, deliverySchemeID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return exists;
	}

	
	/**
	 * Update the invoice business unit of the work order and return its update info
	 * @param invoiceBusinessUnitId
	 * @param workorderId
	 * @return the POUpdateInfo
	 */
	public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {

		obvatia.dal.Transaction trans = null;
		try {

			trans = TransactionManager.getInstance().getTransaction(getSession());
			//update the WorkOrder
			pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(trans, invoiceBusinessUnitId, workorderId);
			//get the returned info
			return pdWorkOrder.getPOUpdateInfo(trans, workorderId);

		} catch (Exception e) {
			if ( trans != null) {
				trans.rollback();
			}
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// This runs on every exit path while a transaction exists, including after the
			// rollback in the catch block.
			if (trans != null) {
				trans.commit();
			} 
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * check if there are delivery history linked with finishingMethod
	 * @param finMethodID
	 * @return true or false
	 * @throws ServerArchipelException
	 */
	public boolean existsDHForFinMethod (long finMethodID) throws ServerArchipelException {
		obvatia.dal.Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdDeliveryHistory.existsDHForFinMethod(trans, finMethodID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Returns null when loading fails and the handler does not rethrow.
	 */
	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteId) throws ServerArchipelException {
	   	obvatia.dal.Transaction trans = null;

    	try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getAllLinkedNotes(trans, packingNoteId);
    } catch (Exception e) {
       ExceptionHandlerServer.handle(e);
       return null;
    } finally {
        TransactionManager.getInstance().releaseTransaction(trans);
    }
	}

	/**
	 * (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#processCustomerDeliveryNote(obvatia.bl.delivery.PackingNote, obvatia.bl.plant.Plant, boolean, boolean)
	 */
	public void processCustomerDeliveryNote(PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.processCustomerDeliveryNote(trans, pn, plant, correctionTicket, onSiteInventory);
		// The commit runs only after the service call has succeeded. The finally block releases
		// the transaction either way.
		trans.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The transaction is released on every path, including when getTransaction failed and
			// trans is null.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public ArrayList getAllPackingNoteContainers(long packingNoteId) throws ServerArchipelException
	{
		Transaction transaction = null;
		try
		{
			transaction = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNoteContainer.loadAll(transaction, packingNoteId);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(transaction);
		}
		// This is reached only when the handler does not throw, and the caller then receives null.
		return null;
	}

	/**
	 * (non-Javadoc)
	 * @see obvatia.bl.delivery.IDeliveryMgr#getPackingNoteFromDeliveryVariations(long, long, long, long, long, String)
	 */
	public PackingNote getPackingNoteFromDeliveryVariations(long distributionpoint_id, long product_id, long sizedefinition_id,long finishingmethod_id, long deliverydate, String processed) throws ServerArchipelException
	{
		String[] fields = {"DISTRIBUTIONPOINT_ID","PRODUCT_ID","SIZEDEFINITION_ID","FINISHINGMETHOD_ID","DELIVERYDATE","PROCESSED"};
		Object[] values = {	distributionpoint_id, product_id,sizedefinition_id,finishingmethod_id,	ABSUtil.fromLongToDate(deliverydate),processed};
		Transaction trans = null;
		PackingNote packingNote = new PackingNote();
		// -1 stays as the ID when no lookup result is set, so the returned note may be unloaded.
		long id = -1;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This looks up the packing note ID on DELIVERYVARIATIONS by matching all 6 fields.
			// The field count must equal the length of fields and values.
			id = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
			// a variation processed without being added to a packing note (no note, or -1) has none either
			if (id <= 0)
				throw new ExhaustedResultSetException("No data found !");
			packingNote.setID(id);
			pdPackingNote.load(trans, packingNote);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		// A new, non-null PackingNote is always returned, even after a handled failure.
		return packingNote;
	}

	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPackingNote.getPrePackingNotesForLinenSmoothener(trans, sc);
		} catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return null;
	}

	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> packingNotesIDs, SelectionCriteria parentSc) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			return pdPackingNote.getReduceQuantitiesForLinenSmoothener(trans, packingNotesIDs, parentSc);
		} catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		return null;
	}

	public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder,	boolean exportToFolder) throws ServerArchipelException
	{
		ABSResourceBundle.getBundle("SendIncidentalInventory_Res");
		Transaction trans = null;
		String sqlStatement = null;
		// -1 is returned when no log process job could be created.
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;

		try
		{
			Plant plant = getSession().getCurrentBusinessUnit().getPlant();
			// This is fetched before the transaction is opened. A failure here leaves trans null,
			// which the finally block allows for.
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);

			/* Create the LogProcessJob */
			long workstationID = getSession().getWorkstation()!=null?getSession().getWorkstation().getID():-1;
			long systemUserID = getSession().getSysUserProfile()!=null ? getSession().getSysUserProfile().getID():-1;
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("SendIncidentalInventory", plant.getID(), workstationID, systemUserID);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			trans = TransactionManager.getInstance().getTransaction(getSession());
			// The job ID is passed along so the export can log under the created process job.
			pdPackingNoteLine.sendIncidentalInventory(trans, fromCustomerNo, toCustomerNo, emailReceiver.getID(), sortOrder, absLogProcessJobID, exportToFolder);
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if ( trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}

		// The caller gets the job ID to follow the process log.
		return absLogProcessJobID;
	}

	public void reduceQuantitiesForLinenSmoothener(CallbackObject pl, ArrayList<Long> packingNotesIDs, ArrayList<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException
	{
		Transaction trans = null;
		// Progress messages are reported to the client callback and also logged under dialogCode.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "ReduceQuantitiesForLinenSmoothener", getSession(), true);
		try
		{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(enteredQuantities.size());
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// This is read once for the whole run and used both for the message and for the setup
			// check.
			int ssDefaultReduceFactor = AppServer.getIntSettingValue("DEFAULTREDUCEFACTOR");
			proxyPL.setMessage("\n");
			// A DEFAULTREDUCEFACTOR of 4 or less is reported as using factors, and anything higher
			// as without factors.
			proxyPL.setMessage(getResourceBundle().getString("msgReducingQuantities") + " " + getResourceBundle().getString(ssDefaultReduceFactor <= 4 ? "msgUsingFactors" : "msgWithoutFactors"));
			proxyPL.setMessage(getResourceBundle().getString("msgForSelectedPNs") + ": " + pdPackingNote.getNoteNumbers(trans, packingNotesIDs));

			String customerWithWrongSetup = pdPackingNote.getCustomerWithWrongReduceFactor(trans, packingNotesIDs, ssDefaultReduceFactor);
			if (customerWithWrongSetup != null)
			{
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor1"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor2"));
				proxyPL.setErrorMessage(getResourceBundle().getString("msgCustomerSetupAndSSDefaultReduceFactor3") + " " + customerWithWrongSetup);
				// The run is stopped before any line is changed, because a customer's reduce
				// factor setup conflicts with the DEFAULTREDUCEFACTOR setting.
				trans.rollback();
				return;
			}

			/*
			 * Get the values of setting REDUCEFACTORA,B and C
			 */
			float ssReduceFactorA = AppServer.getFloatSettingValue("REDUCEFACTORA");
			float ssReduceFactorB = AppServer.getFloatSettingValue("REDUCEFACTORB");
			float ssReduceFactorC = AppServer.getFloatSettingValue("REDUCEFACTORC");

			//reference for the client selected value
			float[] factor = {0,ssReduceFactorA, ssReduceFactorB, ssReduceFactorC,1};

			// Each quantity row is handled in turn, and any failed check rolls back the whole
			// transaction, so rows already updated are undone as well.
			for (DTOLinenSmoothenerQuantities dto : enteredQuantities)
			{
				// A value of -999 means no available quantity was entered. The row is then treated
				// as fully available, so nothing is printed and no line is reduced for it.
				if (dto.getQtyAvailable() == -999)
					dto.setQtyAvailable(dto.getQtyToDeliver());

				// Printing is suppressed when the available quantity covers the quantity to
				// deliver. In that case sum stays 0 and no line is reduced.
				boolean supressPrinting = dto.getQtyAvailable() >= dto.getQtyToDeliver();
				if (! supressPrinting)
				{
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message110") + " " + dto.getProductCode() + ", " + getResourceBundle().getString(" proxyPL_Message113") + " " + dto.getSizeCode());
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyToBeDelivered"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(dto.getQtyToDeliver()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyAvailable"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(dto.getQtyAvailable()), 5));
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("qtyNotReducible"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(dto.getQtyNotReducible()), 5));
				}

				dto.setPackingNoteLines(pdPackingNoteLine.getLinesForLinenReduction(trans, dto.getProductID(), dto.getSizeID(), packingNotesIDs));
				double sum = 0;

				if (dto.getQtyAvailable() < dto.getQtyToDeliver())
				{
					for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
						// The weight of each line is its to-be-delivered amount times the factor
						// picked by its packing note's reduce factor. That reduce factor must be
						// an index from 0 to 4 into factor, or the lookup throws.
						sum += pnl.getToBeDeliveredAmount() * factor[pnl.getPackingNote().getReduceFactor()];
					}
				}

				// This is the percentage of the weighted total that must be taken off. For
				// example, to deliver 100 with 80 available and a weighted sum of 200 gives
				// (100-80)*100/200 = 10.0. A zero sum yields 0, so no division by zero happens.
				double reducePercentage = ABSUtil.round(sum == 0 ? 0 : ((dto.getQtyToDeliver() - dto.getQtyAvailable()) * 100)/sum, 2);

				if (! supressPrinting)
				{
					proxyPL.setMessage("\t" + ABSUtil.rightPad(getResourceBundle().getString("ReducePercentage"), 30, ' ') + " = " + ABSUtil.LeftPad(String.valueOf(reducePercentage), 5));
					proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"), 15, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Customer"), 15, ' ') +	ABSUtil.rightPad(getResourceBundle().getString("Deptnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("CPnr"), 10, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("Old_ToBeDel"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("New_ToBeDel"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("ReduceQty"), 20, ' ') + ABSUtil.rightPad(getResourceBundle().getString("ReduceFactor"), 20, ' '));
				}

				int qtyToBeDeliveredNew = 0;
				proxyPL.setNoOfSubunitsBar(dto.getPackingNoteLines().size());

				for (PackingNoteLine pnl : dto.getPackingNoteLines()) {
					// Rounding up means each line gives up at least its exact share. For example,
					// 37 * 10% * 0.5 = 1.85 becomes 2.
					pnl.setReduceQuantity((int)ABSUtil.roundUp(pnl.getToBeDeliveredAmount() * reducePercentage * factor[pnl.getPackingNote().getReduceFactor()] / 100.0));

					if (pnl.getBundleQty() > 1 && pnl.getPackingNote().getDepartment().isStandardPackAmount())
					{
						//reduced qty must be multiple of the bundle quantity
						pnl.setReduceQuantity((int)(ABSUtil.getMultipleOfBiggerThan(pnl.getBundleQty(), pnl.getReduceQuantity())));
					}

					//check that the new to bedelivered amount is positive
					if (pnl.getReduceQuantity() > pnl.getToBeDeliveredAmount())
						pnl.setReduceQuantity(pnl.getToBeDeliveredAmount());

					if (! supressPrinting)
					{
						proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getNoteNumber()), 15, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getCustomer().getNumber()), 15, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDepartment().getNumber()), 10, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDistributionPoint().getDistributionPointNumber()), 10, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getPackingNote().getDeliveryDate()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getToBeDeliveredAmount()-pnl.getReduceQuantity()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(pnl.getReduceQuantity()), 20, ' ') +
								ABSUtil.rightPad(String.valueOf(factor[pnl.getPackingNote().getReduceFactor()]), 20, ' '));
					}

					// The amount is lowered before the update below, so the stored line holds the
					// reduced quantity.
					pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount()-pnl.getReduceQuantity());
					qtyToBeDeliveredNew = qtyToBeDeliveredNew + pnl.getToBeDeliveredAmount();

					/* Update the pnl */
					pdPackingNoteLine.updatePNLForLinenSmoothener(trans, pnl);
					proxyPL.incrementSubUnitsBar();
				}

				//to make sure that we are not be cleaning more than the available qty in the facility:
				//see after rounding amounts to be delivered are not grater than we have in facility
				if (Math.floor((dto.getQtyAvailable() * 1.1)) < qtyToBeDeliveredNew)
				{
					proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailedBecauseOfRounding3") + " " + dto.getProductCode());
					proxyPL.setErrorMessage(getResourceBundle().getString("New_ToBeDel") + " = " + qtyToBeDeliveredNew + ", " + getResourceBundle().getString("qtyAvailable") + " = " + dto.getQtyAvailable());

					// Lines updated so far in this run are not kept.
					trans.rollback();
					return;
				}

				if (! supressPrinting)
					proxyPL.setMessage("\n");

				proxyPL.incrementBar();
			}

			// This is a copy, so the bulk note IDs added below reach the route control update but
			// not updatePrePackingNotes.
			ArrayList<Long> pnIDs = new ArrayList<Long>();
			pnIDs.addAll(packingNotesIDs);

			pdPackingNote.updatePrePackingNotes(trans, packingNotesIDs);
			List<DTONumber> bulkNotesIDs = pdPackingNote.getBulkPackingNotes(trans, packingNotesIDs);
			if (! bulkNotesIDs.isEmpty())
			{
				// Bulk notes are given the PN status with code "10" after their lines are updated.
				long statusID = AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale());
				for (DTONumber bulkPN : bulkNotesIDs) {
					pdPackingNoteLine.updateBulkPNLForLinenSmoothener(trans, bulkPN.getID());
					pdPackingNote.updatePackingNoteStatus(trans, bulkPN.getID(), statusID);
					pnIDs.add(bulkPN.getID());
					proxyPL.setMessage(getResourceBundle().getString("msgUpdatedBulkPrePN") + " " + bulkPN.getNumber());
				}
			}

			// This runs after the bulk notes have been added, so their route packing status is
			// updated too.
			pdRouteControl.updatePackingStatusAfterPNReduce(trans, pnIDs);

			trans.commit();
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(getResourceBundle().getString("msgProcessingFailed"));
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
			// The progress run is closed even on failure or early return, after the transaction
			// has been released.
			proxyPL.endProcess(getSession());
		}
	}

	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException
	{
		Transaction trans = null;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			ArrayList<Long> pnIDs = new ArrayList<Long>();
			pnIDs.addAll(packingNotesIDs);
			// The bulk notes are looked up after the selected notes have been updated, within the
			// same transaction.
			pdPackingNote.updatePrePackingNotes(trans, packingNotesIDs);

			List<DTONumber> bulkNotes = pdPackingNote.getBulkPackingNotes(trans, packingNotesIDs);

			if (! bulkNotes.isEmpty())
			{
				ArrayList<Long> bulkNotesIDs = new ArrayList<Long>(bulkNotes.size());
				for (DTONumber bulkPN : bulkNotes) {
					bulkNotesIDs.add(bulkPN.getID());
				}

				// Bulk notes get the same pre-packing-note update as the selected notes here. The
				// reducing path instead updates their lines and sets their status.
				pdPackingNote.updatePrePackingNotes(trans, bulkNotesIDs);
				pnIDs.addAll(bulkNotesIDs);
			}

			pdRouteControl.updatePackingStatusAfterPNReduce(trans, pnIDs);

			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException
	{
		Transaction trans = null;
		long absLogProcessJobID = -1;

		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			long workstationID = getSession().getWorkstation()!=null?getSession().getWorkstation().getID():-1;
			long systemUserID = getSession().getSysUserProfile()!=null ? getSession().getSysUserProfile().getID():-1;

			Date inventoryDate = ABSUtil.fromLongToDate(lInventoryDate);

			// The job is created before the import runs so that its ID can be handed to it.
			AbsLogProcessJob absLogProcessJob = AppServer.getInstance().createAbsLogProcessJobObject("ReceiveIncidentalInventory", getSession().getCurrentBusinessUnit().getPlant().getID(), workstationID, systemUserID);

			if (absLogProcessJob != null)
				absLogProcessJobID = absLogProcessJob.getID();

			// This method has no commit here, and exceptions pass straight to the caller.
			pdTemporaryDeliveryStop.processReceiveIncidentalInventory(trans, fileContents, customerID, inventoryDate, factor, testRun, absLogProcessJobID, getSession().getCurrentBusinessUnit().getID());
		} finally {
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return absLogProcessJobID;
	}

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return pdPackingNote.getChildNotesForBulkPackingNotes(trans, bulkNotesForSelectedRows);
		} catch(ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}

		// On a handled failure this returns an empty list instead of null.
		return Collections.emptyList();
	}

	
	@Override
	public PackingNote createBulkPakingNoteForOutscanMultiRead(List<PackingNote> packingNotes) throws ServerArchipelException {
		Transaction trans = null;
		PackingNote bulkPackingNoteID = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			bulkPackingNoteID = deliveryService.createBulkPackingNoteForMultiReadOutscan(trans, packingNotes);
			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		// This is null if the creation failed and the handler did not throw.
		return bulkPackingNoteID;
	}

	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());

			deliveryService.processPackingNotesLinkedToBulkDeliveryNote(trans, bulkPackingNote, copyContainer);

			trans.commit();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	@Override
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			deliveryService.refreshLinesOnBulkPackingNote(trans, bulkPackingNote, packingNotes);
			trans.commit();
		} catch (ServerArchipelException | SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

    public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The packing note must be loaded before processing, because the caller's object may
            // lack the fields that processing reads.
            pdPackingNote.loadInfo(trans, packingNote);
            // Only for the company whose short name matches the ELI code (case-insensitive),
            // delivered quantities are set equal to ordered quantities before processing, so the
            // processing works on those quantities.
            if (CustomerCode.ELI.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
                pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(trans, packingNote);
            }
            deliveryService.processDeliveryNote(trans, null, packingNote,
                    getSession().getCurrentBusinessUnit().getPlant(), false, false);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
        Transaction trans = null;
        // -999 is returned when the lookup fails and the exception handler does not rethrow, so
        // callers can tell it apart from a real sequence.
        int packingSequence = -999;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            packingSequence = deliveryService.getPackingSequenceForDeliveryVariations(trans, productID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return packingSequence;
    }

    public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes)
            throws ServerArchipelException {
        Transaction trans = null;
        // Stays null if the lookup fails and the handler does not rethrow.
        List<PackingNoteLine> packingNoteLines = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            packingNoteLines = deliveryService.findPackingNoteLinesFromMultiplePackingNotes(trans, packingNotes);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return packingNoteLines;
    }

    public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // All lines are stored in one transaction and committed together; an empty list
            // commits nothing.
            for (PackingNoteLine pnl : packingNoteLines) {
                pdPackingNoteLine.store(trans, pnl);
            }
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote,
            List<PackingNote> packingNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.updateContainersForMultiReadPackingNotes(trans, container, bulkPackingNote, packingNotes);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.hasScanProductsOnPackingNoteLines(trans, packingNote);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failed check reports no scan products instead of propagating, unless the handler
            // rethrows.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(trans, packingNotes);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote,
            List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Same single-transaction rule: lines and the processing they feed are committed
            // together or not at all.
            for (PackingNoteLine pnl : packingNoteLines) {
                pdPackingNoteLine.store(trans, pnl);
            }
            // Origin 14 routes the note through the bulk delivery note processing instead of the
            // single delivery note processing; the stored lines are written first so either path
            // sees them.
            if (packingNote.getOrigin() == 14) {
                deliveryService.processPackingNotesLinkedToBulkDeliveryNote(trans, packingNote);
            } else {
                deliveryService.processDeliveryNote(trans, null, packingNote,
                        getSession().getCurrentBusinessUnit().getPlant(), false, false);
            }
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Looks up the packing note ("PN") status with code "20" once and applies it to every
            // note in the list within a single commit.
            Status statusInProgress = deliveryService.getStatus(trans, "PN", "20");
            for (PackingNote pn : packingNotes) {
                // A failure partway through skips the commit, so no status change from this call
                // is committed.
                pdPackingNote.updatePackingNoteStatus(trans, pn.getID(), statusInProgress.getID());
            }
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPackingNoteLine.updateOrderedQuantitiesOnPNL(trans, quantity, pnlID);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // More than one standard delivery line for this ID means deleting one still leaves
            // another, so rental quantity adjustments need not be checked.
            if (pdStandardDeliveryLine.getLineCountPerPLPDP(trans, plpdpID) > 1) {
                return true;
            }
            // When this is the last standard delivery line, any rental quantity adjustment on the
            // same ID blocks the delete; with none left, deleting is allowed.
            if (pdRentalQuantityAdjustment.getLineCountPerPLPDP(trans, plpdpID) > 0) {
                return false;
            }
            return true;
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            // A lookup failure answers false, so the delete is refused rather than allowed.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * These methods have no catch, so a ServerArchipelException reaches the caller directly; the
     * finally still releases the transaction.
     */
    public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.findAllCustomersForRouteControl(trans, routeControl);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.findPickedUpContainersForCustomer(trans, routeControl, customer);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.findPickedUpContainersForRouteControl(trans, routeControl);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.addContainerPickedUpsIfNeededAtInitialization(trans, routeControl);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The trailing true is passed through to the stop query; only the first stop returned
            // is loaded.
            List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(trans, customer.getID(), routeControl.getID(), true);
            // No stop for this customer on the route control gives null, not an exception.
            if (stops.isEmpty()) {
                return null;
            }
            Stop stop = stops.get(0);
            // The stop from the list is loaded with full details before it is returned.
            pdStop.load(trans, stop);
            return stop;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPickedUpContainers.updatePickedUpContainersQuantity(trans, pickedUpContainers, quantity);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.canPrintPackingNote(trans, packingNoteID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            // A failed check reports that printing is not allowed.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(trans, deliveryNoteRemarkID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long deliveryNoteRemarkID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Converts the epoch-style long to a date before the DAL call; the remark with the
            // given ID is passed along with the plant and the new inactive date.
            pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(trans, 
                    plantID, ABSUtil.fromLongToDate(newDateInactive), deliveryNoteRemarkID);
            trans.commit();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive,
            long dnrID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(trans, plantID,
                    ABSUtil.fromLongToDate(dateActive), dateInactive != -1 ? ABSUtil.fromLongToDate(dateInactive) : null, dnrID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.arePrePackingNotes(trans, packingNoteIDs);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria sc)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDistributionPoint.getCollectionForSearchField(trans, sc);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Reached only when the search failed and the handler did not rethrow; an immutable empty
        // list is returned.
        return Collections.emptyList();
    }

    public List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject progress, long cleanroomBatchID, long cleanroomBatchNumber)
            throws ServerArchipelException {
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;
        // Starts as an empty list so a handled failure returns an empty result rather than null,
        // unless the handler rethrows.
        List<PackingNote> packingNotes = new ArrayList<>();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            proxyPL = new ProxyCallbackProgressListener(progress);
            proxyPL.startProcess();
            packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(trans, proxyPL, cleanroomBatchID, cleanroomBatchNumber);
            trans.commit();
        } catch (Exception ex) {
            // Only this method rolls back explicitly on failure; the others rely on
            // releaseTransaction after an uncommitted transaction.
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            // If getTransaction throws before line 385, proxyPL is still null here and this call
            // throws a NullPointerException that replaces the original exception.
            proxyPL.endProcess(getSession());
        }
        return packingNotes;
    }

    public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // An existing variation matching this one and its origin is found first, so repeated
            // calls accumulate into one row instead of creating duplicates. A positive ID means a
            // match; zero or less means none.
            long existingDVID = pdDeliveryVariations.getDeliveryVariationID(trans, deliveryVariation, ((DeliveryVariations) deliveryVariation).getOrigin());
            if (existingDVID > 0) {
                DeliveryVariations dv = new DeliveryVariations(existingDVID);
                pdDeliveryVariations.loadInfo(trans, dv);
                // Amounts add up: an existing amount of 3 plus an incoming 2 is stored as 5. The
                // caller's object is not stored in this branch.
                dv.setAmount(dv.getAmount() + ((DeliveryVariations) deliveryVariation).getAmount());
                pdDeliveryVariations.store(trans, dv);
            } else {
                pdDeliveryVariations.create(trans, (DeliveryVariations) deliveryVariation);
            }
            trans.commit();
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getPLPCChargeWashOnlyForCog(long chargeDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, ABSUtil.fromLongToDate(chargeDate), customerID, productID, sizeDefinitionID, finishingMethodID);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            // Zero is returned as the charge when the lookup fails.
            return 0;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean doPackingNotesHaveDeliveryVariations(List<Long> packingNoteIDs) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(trans, packingNoteIDs);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNoteLine.existOutstandingLines(trans, packingNoteID);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
