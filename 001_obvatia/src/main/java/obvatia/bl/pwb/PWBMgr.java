package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDLabelPrinter;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDBatchColor;
import obvatia.dal.pwb.IPDBatchPickUp;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientCategoryInventory;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientFinishingMethod;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.pwb.IPDInventoryCategory;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dal.pwb.IPDLTXSortSession;
import obvatia.dal.pwb.IPDLTXSortSessionLocContents;
import obvatia.dal.pwb.IPDLTXSortSessionLocation;
import obvatia.dal.pwb.IPDLTXSortingDeviceMessage;
import obvatia.dal.pwb.IPDLTXSortingStation;
import obvatia.dal.pwb.IPDLTXSortingStationLocation;
import obvatia.dal.pwb.IPDNoBudgetClient;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDRaggedResidentialItem;
import obvatia.dal.pwb.IPDReserveBoxesInBatch;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDResidentialRent;
import obvatia.dal.pwb.IPDTouchScreenPage;
import obvatia.dal.pwb.IPDUniqueResidItemImage;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The manager is a Spring service behind a class-based scoped proxy. Callers hold the proxy, which
 * resolves the actual instance for the scope.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends obvatia.bl.GenericManager implements obvatia.bl.pwb.IPWBMgr{

	
	// DATA ACCESS LAYER INTERFACES
	private transient IPDAddress pdAddress;
	private transient IPDDeliveryPoint pdDeliveryPoint;
	
	/**
	 * The data access objects are transient, so they are not part of the serialized state of this
	 * manager.
	 */
	private transient IPDClient pdClient;
	private transient IPDDepartmentRoom pdDepartmentRoom;
	private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
	private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private transient IPDInventoryCategory pdInventoryCategory;
	private transient IPDClientCategoryInventory pdClientCategoryInventory;
	private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private transient IPDInventoryCategoryProduct pdInventoryCategoryProduct;
	private transient IPDClientContactPerson pdClientContactPerson;
	private transient IPDClientFinishingMethod pdClientFinishingMethod;
	private transient IPDCustomer pdCustomer;
	private transient IPDBusinessUnit pdBusinessUnit;
	private transient IPDRaggedResidentialItem pdRaggedResidentialItem;
	private transient IPDUniqueResidItemImage pdUniqueResidItemImage;
	private transient IPDResidentialItemScan pdResidentialItemScan;
	private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private transient IPDWorkstation pdWorkstation;
	private transient IPDBatchColor pdBatchColor;
	private transient IPDTouchScreenPage pdTouchScreenPage;
	private transient IPDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private transient IPDClientDeliveryNote pdClientDeliveryNote;
	private transient IPDBatch pdBatch;
	private transient IPDProduct pdProduct;
	private transient IPDRouteStop pdRouteStop;
	private transient IPDRouteControl pdRouteControl;
	private transient IPDWeighingCategory pdWeighingCategory;
	private transient IPDClientInvoiceCategory pdClientInvoiceCategory;
	private transient IPDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
	private transient IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private transient IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private transient IPDClientBillingInfo pdClientBillingInfo;
	private transient IPDLabelPrinter pdLabelPrinter;
	private transient IPDLabelLayout pdLabelLayout;
	private transient IPDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
	private transient IPDLTXSortingStationLocation pdLTXSortingStationLocation;
	private transient IPDLTXSortSession pdLTXSortSession;
	private transient IPDProductListPerCustomer pDProductListPerCustomer;
	private transient IPDLTXSortSessionLocation pdLTXSortSessionLocation;
	private transient IPDLTXSortSessionLocContents pdLTXSortSessionLocContents;
	private transient IPDLTXSortingStation pdLTXSortingStation;
	private transient IPDCustomerActivities pdCustomerActivities;
	private transient IPDPresortBatch pdPresortBatch;
	private transient IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private transient IPDResidentialRent pdResidentialRent;
	private transient IPDClientRentAdjustment pdClientRentAdjustment;
	private transient IPDNoBudgetClient pdNoBudgetClient;
	private transient IPDDeliveryHistory pdDeliveryHistory;
	private transient IPDWeighingHistory pdWeighingHistory;
	private transient IPDBatchPickUp pdBatchPickUp;
	private transient IPDDay pdDay;
	private transient IPDStop pdStop;
	private transient IPDFinishingMethod pdFinishingMethod;
	private transient IPDFlag pdFlag;
	private transient IPDReserveBoxesInBatch pdReserveBoxesInBatch;
	
	
	/**
	 * Each write method takes a transaction from the session, does its work through a new
	 * PWBProcedures, commits, and releases the transaction in finally. If an exception skips the
	 * commit, the release still runs.
	 */
	public void modifyProduct (long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			pwbProcedures.modifyProduct(trans, uiID, productID, sizeDefinitionID, finMethID, wpID, colorID, cdnID, outscan);
			trans.commit();
		}
		finally {
			// The release runs even when getting the transaction failed, so the release call can
			// receive null here.
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public void assignProduct (long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			pwbProcedures.assignProduct(trans, uiID, productID, sizeDefinitionID, finMethID, wpID, colorID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public ArrayList generateLabel (long labelPrinterID, long clientID, long productID, long sizeDefinitionID, long finMethID, long washProcessID, long colorID, long cdnID, boolean userSaysToInvoice, String IDCode, int dialogType) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			// The returned list holds the id code and the print queue entry produced by the
			// procedures. It is committed before being returned, so the label data is stored even
			// if the caller then fails.
			ArrayList IDCodeAndPrintQueue = pwbProcedures.generateLabel(trans, labelPrinterID, clientID, productID, sizeDefinitionID, finMethID, washProcessID, colorID, cdnID, userSaysToInvoice, IDCode, dialogType);
			trans.commit();
			return IDCodeAndPrintQueue;
		} catch (Exception e) {
			if (trans!=null) trans.rollback();
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException {
		// Overload that passes -1 as the new client id, meaning no client change.
		processURIforINSCANBulk (uriID, batchID, customerID, routeID, cdnID, scanFlags, updateLabel, -1);
	}
	
	
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			// Dialog 19 supplies the flags shown for inscan. The flag lookup uses the same
			// transaction as the processing.
			pwbProcedures.processURIforINSCANBulk(trans, uriID, batchID, customerID, routeID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel) throws ServerArchipelException {
		// Overload that passes -1 as the new client id, meaning no client change.
		processURIforINSCANClient (uriID, cdnID, scanFlags, updateLabel, -1);
	}


	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			pwbProcedures.processURIforINSCANClient(trans, uriID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			// Dialog 21 supplies the flags shown for presort. Special scans below use the same
			// dialog.
			pwbProcedures.processURIforPRESORT(trans, uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21));
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			pwbProcedures.processURIforSpecialScan(trans, uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21), specialScan);
			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public ClientDeliveryNote getClientDeliveryNoteForBulk (long clientID, long masterBatchID, long routeID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ClientDeliveryNote cdn = pwbProcedures.getClientDeliveryNoteForBulk(trans, clientID, masterBatchID, routeID);
			trans.commit();
			
			return cdn;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			// Read-only lookup: the transaction is released without a commit.
			return pwbProcedures.getURIforPRESORT(trans, idCode, scanProcedures.getShowFlagsPerDialog(21));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}
	
	
	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
		Transaction trans = null;
		URIScanInfo uri = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			uri = pwbProcedures.getURIforINSCAN(trans, idCode, batchID, bulkScan, scanProcedures.getShowFlagsPerDialog(19), shouldTriggerUnknownIDException);
			// The image count is only looked up when the IMAGEVIEWER module is installed;
			// otherwise the returned info keeps whatever count the procedures gave it. It is read
			// inside the same transaction, before that transaction is released.
			if (AppServer.getInstance().hasModule("IMAGEVIEWER")) uri.setNoOfImages(pdUniqueResidItemImage.getNumberOfImages(trans, uri.getId()));
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return uri;
	}

	
	
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
			// Dialog 20 supplies the flags for outscan at a sort device. The sort session id is
			// passed along unchanged.
			return pwbProcedures.getURIforOUTSCANSORTDEVICE(trans, idCode, batchID, bulkScan, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), sortSessionID);
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	
	public void updateClientDeliveryNote(long cdnID, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			
			ClientDeliveryNote cdn = new ClientDeliveryNote (cdnID);
			// The note is loaded and then locked in the same transaction, so the weight fields
			// below are set on the locked state.
			pdClientDeliveryNote.loadInfo(trans, cdn);
			pdClientDeliveryNote.lockAndGetUpdateInfo(trans, cdn);
			// A weighing category id of -1 clears both the category and the invoice business unit.
			// Any other id loads the category and derives the invoice business unit from it.
			cdn.setWeighingCategory (weighingCategoryID==-1 ? null : new WeighingCategory (weighingCategoryID));
			cdn.setGrossWeight(grossWeight);
			cdn.setTareWeight(tareWeight);
			cdn.setWeightDecimals(weightDecimals);
			cdn.setWeightSequenceNumber(weightSequenceNr);
			cdn.setWeighingTimestamp(weightTimestamp);
			if (weighingCategoryID!=-1) { 
				pdWeighingCategory.loadInfo(trans, cdn.getWeighingCategory());
				cdn.setInvoiceBU (pwbService.getInvoiceBusinessUnit(trans, cdn.getWeighingCategory()));
			}
			else {
				cdn.setInvoiceBU (null);
			}
			
			

			trans.commit();
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		


	}
	
	
	public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans=  TransactionManager.getInstance().getTransaction(getSession());
			
			Batch batch = new Batch (batchID);
			// The batch is loaded and then locked before anything else. This keeps concurrent
			// client selections on one batch from both seeing status 0 and both updating it.
			pdBatch.load(trans, batch);
			pdBatch.lockAndGetUpdateInfo(trans, batch);
			
			Client client = pdClient.getClientByID(trans, clientID);
	 		pdClient.loadClientExtraInfoForInvoicing(trans, client);
			Customer customer = client.getCustomer();
			pdCustomer.loadInfo(trans, customer);
			// The customer's delivery days and residential settings are loaded here because the
			// status check below reads the presort and outscan-bulk flags from them.
			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 5));
			customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
			pdCustomerResidentialSettings.loadInfo(trans, customer.getCustomerResidentialSettings());
			
			// -1 means no weighing category and no route stop. A null is passed on to note
			// creation in that case, and nothing is loaded.
			WeighingCategory wc = weighingCategoryID==-1 ? null : new WeighingCategory (weighingCategoryID);
			if (wc!=null) pdWeighingCategory.loadInfo(trans, wc);
	
			RouteStop rs =  routeStopID==-1 ? null : new RouteStop (routeStopID);
			if (rs!=null) pdRouteStop.loadInfo(trans, rs);
			
			PWBProcedures pwbProcedures = new PWBProcedures(getSession());
			
			ClientDeliveryNote cdn = null;
			// With an existing note id (not -1), that note is only loaded and the name, address,
			// remark, weight and route stop arguments are not applied to it. Only when the id is
			// -1 is a new note built from them.
			if (cdNoteID!=-1) {
				cdn = new ClientDeliveryNote (cdNoteID);
				pdClientDeliveryNote.loadInfo(trans, cdn);
			}				
			else				
				cdn = pwbProcedures.createClientDeliveryNote(trans, batch, client, name, address, remark, wc, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, rs, originCDN, false, false, false);

			// Only a batch still in status 0 is moved to status 1 and gets its customer and route
			// filled in. A batch already past status 0 is left as loaded, so repeated client
			// selections on the same batch do not overwrite its customer or route.
			if (batch.getStatus()==0) {
				batch.setStatus(1);
				CustomerResidentialSettings crs = client.getCustomer().getCustomerResidentialSettings();
				// The customer is tied to the batch only when a real customer id was passed (not
				// -1) and the customer's residential settings mark it as presort or outscan-bulk.
				if (customerID!=-1 && (crs.isPresortCustomer() || crs.isOutscanBulk()))
					batch.setCustomer(customer);
				// A route stop, when given, decides the batch route and always wins over an
				// existing route. Without one, a route is looked up only for a batch that has none
				// yet and meets the same customer and settings test as above.
				if (rs!=null){
					batch.setRoute(rs.getRoute());
				}
				else if (batch.getRoute()==null && customerID!=-1 && (crs.isPresortCustomer() || crs.isOutscanBulk())) {
					batch.setRoute(pwbService.getRouteForBatch(trans, batch));
				}
				
	
				pdBatch.storeInfo(trans, batch);
			}
			
			trans.commit();
			
			return cdn;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
		
	}
	
	
	/**
	 * Both calls go straight to the data layer without opening a transaction.
	 */
	public PersistentObject getMinClient(long customer_id) throws ServerArchipelException {
		return pdClient.getMinClient(customer_id);
	}


	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException {
		return pdClient.getMaxClient(customer_id);
	}
	
	
	public PersistentObject getClient(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// The client is loaded with its details, but no commit is made because nothing is
			// written.
			Client client = pdClient.getClientByID(trans, id);
			pdClient.loadDetails(trans, client);

			return client;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
	
	public PersistentObject getClientInfo(long id) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(getSession());
			
			// Only the basic client record is returned here. Its details are not loaded, unlike in
			// getClient.
			Client client = pdClient.getClientByID(trans, id);
			return client;
		}
		finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}		
	}
	
}
